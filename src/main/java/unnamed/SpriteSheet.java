package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The one store of animations, images and palette colours. The animation tables are static, so
 * the static hitTest can read them; only one sheet exists. All of it is read by bind from one
 * number file, resource DEFINITIONS:
 *
 * <pre>
 * P  c0 .. c(P-1)              palette, 0xRRGGBB as decimal
 * A                            animation ids 0 .. A-1 may follow
 * id n dx dy k frames attacks  one record per animation id, to the end of the file
 * </pre>
 *
 * A frame is 4 values: image, width, height, duration in ms. It is cut from (0, 0) of the image,
 * drawn with its top-left at dx, dy from the anchor, and its body box is dx, dy, width, height;
 * image -1 draws nothing. n &lt; 0 gives one frame that stands for -n alike frames, and n == 0
 * ("same as the default") ends the record after n. An attack box is 5 values: frame, x, y, w, h,
 * relative to the anchor. The record of id -1 replaces the default animation that every id
 * without a record plays.
 */
public final class SpriteSheet {
    public static final int RIGHT = 0;
    /** Mirrors horizontally: drawn with Sprite.TRANS_MIRROR, boxes at x' = -(x + w). */
    public static final int LEFT = 1;
    public static final int defaultFlags = RIGHT;

    /** Resource id of the animation definitions and palette. */
    private static final int DEFINITIONS = 5;
    /**
     * Frame f starts at index 2 + f * ROW. Frame 3, for example, starts at index 26.
     */
    private static final int ROW = 8;

    /**
     * Per animation id: dx, dy, then ROW values per frame (image, width, height, ms, attack x, y, w,
     * h); null plays defaultAnimation.
     */
    private static int[][] animations = new int[0][];
    /** Four frames of 100 ms, 16x16 standing on the anchor, attack box on frame 1. */
    private static int[] defaultAnimation = {
        -8, -16,
        -1, 16, 16, 100, 0, 0, 0, 0,
        -1, 16, 16, 100, 0, -16, 16, 16,
        -1, 16, 16, 100, 0, 0, 0, 0,
        -1, 16, 16, 100, 0, 0, 0, 0
    };

    private int[] palette;
    /** Images by resource id; null when not loaded, released or missing. */
    private Image[] images = new Image[ResourceIndex.resourcePaths.length];

    public SpriteSheet() {
    }

    private static int[] animation(int animId) {
        if(animId >= 0 && animId < animations.length && animations[animId] != null) {
            return animations[animId];
        }
        return defaultAnimation;
    }

    public final int getFrameCount(int animId) {
        if(animId < 0) {
            return 0;
        }
        // The default animation has 34 values, giving (34 - 2) / 8 = 4 frames.
        return (animation(animId).length - 2) / ROW;
    }

    public final int getFrameDuration(int animId, int frame) {
        return animation(animId)[2 + frame * ROW + 3];
    }

    public final int spriteWidth(int animId, int frame) {
        return animation(animId)[2 + frame * ROW + 1];
    }

    public final int spriteHeight(int animId, int frame) {
        return animation(animId)[2 + frame * ROW + 2];
    }

    /**
     * The body box of a frame relative to the anchor. Right and Bottom give its width and height.
     */
    public final int getFrameLeft(int animId, int frame) {
        // dx and dy are stored once per animation, so every frame of an animation shares the same
        // left and top.
        return animation(animId)[0];
    }

    public final int getFrameTop(int animId, int frame) {
        return animation(animId)[1];
    }

    public final int getFrameRight(int animId, int frame) {
        return spriteWidth(animId, frame);
    }

    public final int getFrameBottom(int animId, int frame) {
        return spriteHeight(animId, frame);
    }

    /**
     * Fills out with the frame's attack box x, y, w, h relative to the anchor, mirrored for LEFT,
     * and tells whether the frame has one.
     */
    public static boolean hitTest(int[] out, int animId, int frame, int flags) {
        if(animId < 0) {
            return false;
        }
        int[] a = animation(animId);
        int row = 2 + frame * ROW;
        // An attack width of 0 is the mark for "no attack box", so a frame cannot have a box of
        // zero width.
        if(a[row + 6] == 0) {
            return false;
        }
        out[0] = a[row + 4];
        out[1] = a[row + 5];
        out[2] = a[row + 6];
        out[3] = a[row + 7];
        if((flags & LEFT) != 0) {
            // Mirroring around the anchor: a box at x 0 with w 16 becomes x -16.
            out[0] = -(out[0] + out[2]);
        }
        return true;
    }

    public final void draw(Graphics g, int animId, int frame, int x, int y, int flags) {
        int[] a = animation(animId);
        int row = 2 + frame * ROW;
        int imageId = a[row];
        // An image of -1, or one not loaded, draws nothing. Image ids must be below the number of
        // resource paths.
        if(imageId < 0 || images[imageId] == null) {
            return;
        }
        int w = a[row + 1];
        int dx = a[0];
        int transform = Sprite.TRANS_NONE;
        if((flags & LEFT) != 0) {
            // The default animation's dx of -8 with w 16 stays at -8, because it is centred on the
            // anchor.
            dx = -(dx + w);
            transform = Sprite.TRANS_MIRROR;
        }
        g.drawRegion(images[imageId], 0, 0, w, a[row + 2], transform, x + dx, y + a[1], Graphics.TOP | Graphics.LEFT);
    }

    public final void drawSpriteAt(Graphics g, int animId, int frame, int x, int y) {
        draw(g, animId, frame, x, y, defaultFlags);
    }

    public final void setColor(Graphics g, int index) {
        g.setColor(palette[index]);
    }

    /**
     * Loads image resId unless it is cached. Always true: a missing file leaves the slot empty, and
     * its frames draw nothing.
     */
    public final boolean loadImage(RootLayer r, int resId) {
        // Loaded images stay cached until releaseImage clears the slot; the next call then reads
        // the file again.
        if(images[resId] == null) {
            InputStream in = r.open(resId);
            if(in != null) {
                try {
                    images[resId] = Image.createImage(in);
                    in.close();
                } catch(IOException e) { }
            }
        }
        return true;
    }

    public final void releaseImage(int resId) {
        images[resId] = null;
    }

    /**
     * Every frame set is in the one definitions file that bind reads, so nothing is left to load.
     */
    public final void loadFrames(RootLayer r, int setMask) {
    }

    /**
     * Loading keeps no temporary data, so there is nothing to free.
     */
    public final void finishLoading(RootLayer r) {
    }

    /**
     * Reads the palette and the animation definitions.
     */
    public final void bind(RootLayer r) {
        int[] v = r.loadNumbers(DEFINITIONS);
        int p = 0;
        // The layout is read strictly in order: the palette count and colours, then the animation
        // id count A, then records up to the end of the file.
        palette = new int[v[p++]];
        for(int i = 0; i < palette.length; i++) {
            palette[i] = v[p++];
        }
        // Every record id from 0 upward must be below A.
        animations = new int[v[p++]][];
        while(p < v.length) {
            int id = v[p++];
            int n = v[p++];
            // An n == 0 record consists of id and n only, and leaves that id's entry as it was, so
            // it plays the default.
            if(n == 0) {
                continue;
            }
            int count = n < 0 ? -n : n;
            int[] a = new int[2 + count * ROW];
            a[0] = v[p++];
            a[1] = v[p++];
            int attacks = v[p++];
            for(int frame = 0; frame < count; frame++) {
                System.arraycopy(v, p, a, 2 + frame * ROW, 4);
                // For n < 0 the same four values are copied into every frame, and p moves past
                // them only once. n = -3 gives 3 frames from 4 numbers.
                if(n > 0 || frame == count - 1) {
                    p += 4;
                }
            }
            for(int i = 0; i < attacks; i++, p += 5) {
                // v[p] is the frame index, which must be below the record's frame count. Its x, y,
                // w and h go to offsets 4 to 7 of that frame's row.
                System.arraycopy(v, p + 1, a, 2 + v[p] * ROW + 4, 4);
            }
            // Any negative id replaces the default. animation reads defaultAnimation on every
            // call, so all ids without a record use the new one.
            if(id < 0) {
                defaultAnimation = a;
            } else {
                animations[id] = a;
            }
        }
    }

    public final AnimationState createState() {
        return new AnimationState(this);
    }

    /**
     * Each AnimationState keeps its own frame time, so the sheet has no clock to move.
     */
    public final void advance(int dt) {
    }
}
