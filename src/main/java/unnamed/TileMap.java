package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The level map: a visual tile layer and a collision-flag layer of 8x8 cells, the sections,
 * triggers, spawns, props and the cutscene sequences, all read from one number file (the format
 * is described at the top of the first map file, resource 50).
 * <p>
 * Collision flags per cell: 1 solid, 2 climbable wall, 4 floor top, 8 slide, 0x10 hang bar. Units
 * change single cells with setTile; the visual layer never changes.
 */
public final class TileMap {

    /**
     * Collision flags of each tile of the map file: 0 background, 1 solid, 2 ledge, 3 climbable
     * wall, 4 hang bar, 5 slide.
     */
    private static final byte[] TILE_FLAGS = {0, 5, 4, 7, 0x10, 8};

    public int columns;
    /** Tileset index of every cell, row by row. */
    public byte[] tiles;
    /** Collision flags of every cell, row by row. */
    private byte[] flags;
    public Image tileset;
    /** Play-area size in pixels. */
    public int viewWidth;
    public int viewHeight;
    /** Top-left of the view, 16.16. */
    public int scrollX;
    public int scrollY;
    /**
     * Ten shorts per section, in pixels: left, top, right, bottom, rider start x and feet y, end
     * mode (0 by trigger, -1 by entering the next section), end trigger, opening sequence, end
     * sequence.
     */
    public short[] sections;
    /** Seven shorts per trigger: left, top, right, bottom, used, text id, sequence id. */
    public short[] triggers;
    /** Six shorts per spawn: kind, x, y, direction, param, section mask. */
    public short[] spawns;
    /** Four shorts per prop: animation id, x, y, section mask. */
    public short[] props;
    /** The cutscenes; the index is the sequence id. */
    public ActorSequence[] sequences;

    /** Read position in the number file while loading. */
    private int next;

    public TileMap(int resourceId, Image tileset) {
        this.tileset = tileset;
        int[] data = new RootLayer().loadNumbers(resourceId);
        columns = data[0];
        // data[1] is the row count. Cell values start at index 2.
        int cells = columns * data[1];
        tiles = new byte[cells];
        flags = new byte[cells];
        for (int cell = 0; cell < cells; cell++) {
            tiles[cell] = (byte) data[cell + 2];
            flags[cell] = TILE_FLAGS[data[cell + 2]];
        }
        next = cells + 2;
        // The tables must be read in file order: sections, triggers, spawns, props, then
        // sequences.
        sections = readTable(data, 10, 10);
        triggers = readTable(data, 7, 7);
        spawns = readTable(data, 6, 6);
        props = readTable(data, 4, 4);
        sequences = new ActorSequence[data[next++]];
        for (int index = 0; index < sequences.length; index++) {
            ActorSequence sequence = new ActorSequence();
            sequence.id = index;
            sequence.frames = new Keyframes[data[next++]];
            // A sequence starts with all of its frames active.
            sequence.activeCount = sequence.frames.length;
            for (int frame = 0; frame < sequence.frames.length; frame++) {
                Keyframes keyframes = new Keyframes();
                keyframes.textId = data[next++];
                keyframes.iconId = data[next++];
                keyframes.length = data[next++];
                keyframes.showEntities = data[next++] != 0;
                keyframes.showPlayer = data[next++] != 0;
                keyframes.targetMode = data[next++];
                keyframes.targetX = data[next++];
                keyframes.targetY = data[next++];
                keyframes.moveStart = data[next++];
                keyframes.moveTime = data[next++];
                // Nine numbers per sprite are stored in 10 shorts, the tenth being the -1 marker.
                // Two sprites give 20 shorts, so spriteCount is 2.
                keyframes.spriteData = readTable(data, 9, 10);
                keyframes.spriteCount = keyframes.spriteData.length / 10;
                keyframes.fadeData = readTable(data, 6, 6);
                keyframes.fadeCount = keyframes.fadeData.length / 6;
                // Two numbers per sound, stored in 3 shorts.
                keyframes.soundData = readTable(data, 2, 3);
                keyframes.soundCount = keyframes.soundData.length / 3;
                sequence.frames[frame] = keyframes;
            }
            sequences[index] = sequence;
        }
    }

    /**
     * Reads a count, then that many entries of width numbers, each stored in stride shorts. The
     * shorts past the width are run markers, set to -1.
     */
    private short[] readTable(int[] data, int width, int stride) {
        int count = data[next++];
        short[] table = new short[count * stride];
        for (int entry = 0; entry < count; entry++) {
            for (int value = 0; value < stride; value++) {
                // Each value is cast to a short, so table values must lie between -32768 and
                // 32767.
                table[entry * stride + value] = (short) (value < width ? data[next++] : -1);
            }
        }
        return table;
    }

    public final int sectionCount() {
        return sections.length / 10;
    }

    public final boolean isTriggerUsed(int trigger) {
        // Offset 4 of a trigger is its used flag.
        return triggers[trigger * 7 + 4] != 0;
    }

    /** Left (side 0) or right (side 1) edge of a trigger rectangle, in pixels. */
    public final int slotBound(int trigger, int side) {
        // side << 1 picks offset 0 or 2. The right edge of trigger 3 is triggers[23].
        return triggers[trigger * 7 + (side << 1)];
    }

    /** Collision flags of a cell; 0 outside the map. */
    public final int tileAt(int column, int row) {
        return tileValue(cellIndex(column, row), 1, 1);
    }

    /** Index of a cell in the layers, or -1 outside the map. */
    public final int cellIndex(int column, int row) {
        // The row count is derived from the layer size, since it is not stored.
        if (column < 0 || row < 0 || column >= columns || row >= tiles.length / columns) {
            return -1;
        }
        return row * columns + column;
    }

    /** Collision flags at a cell index; 0 for -1. The last two arguments are not used. */
    public final int tileValue(int index, int a, int b) {
        return index < 0 ? 0 : flags[index];
    }

    /** Sets the collision flags at a cell index; -1 is ignored. The visual layer is unchanged. */
    public final void setTile(int index, int value) {
        if (index >= 0) {
            flags[index] = (byte) value;
        }
    }

    /** Whether a cell of pixel row y, from pixel x to x + w, has a flag of mask. */
    public final boolean tileAt(int x, int y, int w, int mask) {
        // + binds tighter than >>, so this is (x + w) >> 3, and both ends are included: x 5 with w
        // 10 covers columns 0 and 1. A negative x shifts to a negative column, which reads as 0.
        for (int column = x >> 3; column <= x + w >> 3; column++) {
            if ((tileAt(column, y >> 3) & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether there is ground (flags 1 or 4) under the box: a cell of pixel row y + h, from pixel x
     * to x + w.
     */
    public final boolean hasGround(int x, int y, int w, int h) {
        // Mask 5 is solid (1) or floor top (4), so ledges and climbable walls, whose flags include
        // 4, count as ground.
        return tileAt(x, y + h, w, 5);
    }

    /** Whether the box from (x, y) to (x + w, y + h) touches a cell with a flag of mask. */
    public final boolean touches(int x, int y, int w, int h, int mask) {
        for (int row = y >> 3; row <= y + h >> 3; row++) {
            // row << 3 is the top pixel of the row, which tileAt shifts back to the same row.
            if (tileAt(x, row << 3, w, mask)) {
                return true;
            }
        }
        return false;
    }
}
