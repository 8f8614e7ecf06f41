package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Opens resource id i at ResourceIndex.resourcePaths[i]: images, sound streams and the number
 * files the data loaders read.
 */
public final class RootLayer {

    /**
     * Returns null for an id out of range or a missing file.
     */
    public final InputStream open(int resId) {
        if(resId < 0 || resId >= ResourceIndex.resourcePaths.length) {
            return null;
        }
        // Any class would do here. A path that starts with '/' is looked up from the root of the
        // jar, not from the class's package.
        return "".getClass().getResourceAsStream(ResourceIndex.resourcePaths[resId]);
    }

    public final InputStream openSound(int resId) throws IOException {
        InputStream in = open(resId);
        if(in == null) {
            throw new IOException(new StringBuffer().append("no sound ").append(resId).toString());
        }
        return in;
    }

    /**
     * Never null: a missing or broken file gives a blank 64x256 image, the size of a tileset.
     */
    public final Image loadImage(int resId) {
        Image img = null;
        InputStream in = open(resId);
        if(in != null) {
            try {
                img = Image.createImage(in);
            } catch(IOException e) { }
            close(in);
        }
        return img != null ? img : Image.createImage(64, 256);
    }

    /**
     * Reads a number file: whitespace-separated decimal integers, '#' starts a comment to the
     * end of the line. Returns null when the file is missing.
     */
    public final int[] loadNumbers(int resId) {
        InputStream in = open(resId);
        return in == null ? null : readNumbers(in);
    }

    public static int[] readNumbers(InputStream in) {
        int[] out = new int[256];
        int count = 0;
        try {
            int value = 0;
            boolean inNumber = false;
            boolean negative = false;
            boolean comment = false;
            // The loop ends only when read returns -1. That value goes through the non-digit
            // branch first, so a number at the very end of the file is still stored.
            for(int c = in.read(); ; c = in.read()) {
                // Digits inside a comment are ignored until the next newline.
                if(c >= '0' && c <= '9' && !comment) {
                    value = value * 10 + (c - '0');
                    inNumber = true;
                    continue;
                }
                if(inNumber) {
                    if(count == out.length) {
                        // Capacity doubles from 256 to 512, 1024 and so on, so there is no fixed
                        // limit on the number of values.
                        int[] grown = new int[count << 1];
                        System.arraycopy(out, 0, grown, 0, count);
                        out = grown;
                    }
                    out[count++] = negative ? -value : value;
                }
                value = 0;
                inNumber = false;
                // A minus sign counts only when it comes directly before the digits: "- 5" reads
                // as 5, and "3-4" reads as 3 and -4.
                negative = c == '-' && !comment;
                if(c < 0) {
                    break;
                }
                if(c == '#') {
                    comment = true;
                } else if(c == '\n') {
                    comment = false;
                }
            }
        } catch(IOException e) { }
        close(in);
        // The result is trimmed, so its length is exactly the number of values read.
        int[] result = new int[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch(IOException e) { }
    }
}
