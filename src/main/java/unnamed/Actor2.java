package unnamed;

/**
 * Actor with a body box and movement requests: the rider, the enemies and the bosses. A bare
 * Actor2 is the empty placeholder of a free slot.
 */
public class Actor2 extends Actor {

    /** Largest downward step per move, 16.16 (one 8-pixel tile). */
    public static int maxStep = 8 << 16;

    /** Movement request bits: 1 left, 2 right, 4 down, 8 up. */
    public int flags;
    /** Body box, 16.16: left and top offsets from (posX, posY), width and height. */
    public int boundsLeft;
    public int boundsTop;
    public int boundsRight;
    public int boundsBottom;
    /** Second small box, pixels. */
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;

    public Actor2(SpriteSheet sheet) {
        super(sheet);
    }

    /**
     * Returns the feet Y (16.16) of the first ground (tile flags 1 or 4) below the body, searched
     * down to the section bottom; the snap is the one of a landing, the pixel row above the tile.
     */
    public int groundY() {
        TileMap map = stage.getTileMap();
        // Each stage has 10 ints in sections: 0 is the left limit, 2 the right limit and 3 the
        // bottom, all in pixels.
        int bottom = map.sections[GameScreen.getStage() * 10 + 3];
        // Addition binds tighter than the shift, so this is (posX + boundsLeft) >> 19: 16.16 to an
        // 8-pixel tile. For example, 92 px gives column 11.
        int left = posX + boundsLeft >> 19;
        int right = posX + boundsLeft + boundsRight >> 19;
        // The search starts at the row holding the pixel below the feet. With feet at y = 79, the
        // row is 80 >> 3 = 10, and the result is 79 again, so an actor standing on ground stays
        // put.
        for (int row = (posY >> 16) + 1 >> 3; row << 3 <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                if ((map.tileAt(col, row) & 5) != 0) {
                    return (row << 3) - 1 << 16;
                }
            }
        }
        return bottom << 16;
    }

    /** Bottom of the body box, 16.16. */
    public int getBaseY() {
        return posY + boundsTop + boundsBottom;
    }

    /** Whether x is past a bound the actor may not cross. */
    public boolean isCornered(int x) {
        return false;
    }

    /**
     * Moves by dx (16.16) along X, stopping at solid tiles (flag bit 1) and with posX at the
     * section edges, so the position can still reach a section that starts where this one ends.
     * Returns true if the move was cut short or refused.
     */
    public boolean shiftBy(int dx) {
        // With dx of 0 neither branch runs, nothing moves and the result is false. isCornered sees
        // the unclamped target.
        int x = posX + dx;
        if (isCornered(x)) {
            return true;
        }
        boolean blocked = false;
        TileMap map = stage.getTileMap();
        int base = GameScreen.getStage() * 10;
        int top = posY + boundsTop >> 19;
        int bottom = posY + boundsTop + boundsBottom >> 19;
        if (dx > 0) {
            int edge = posX + boundsLeft + boundsRight >> 19;
            int last = x + boundsLeft + boundsRight >> 19;
            // Only columns the body newly enters are tested. The inner break ends the row loop,
            // and !blocked ends the column loop at the first solid column.
            for (int col = edge + 1; col <= last && !blocked; col++) {
                for (int row = top; row <= bottom; row++) {
                    if ((map.tileAt(col, row) & 1) != 0) {
                        // This puts the body's right edge one pixel left of the tile. For example,
                        // at col 20 with boundsLeft -8 and width 16, posX is 151 px and the body
                        // spans 143..159.
                        x = (col << 19) - 65536 - boundsLeft - boundsRight;
                        blocked = true;
                        break;
                    }
                }
            }
            // The limit applies to posX itself, not the body box, so the body may overhang the
            // section edge.
            int limit = map.sections[base + 2] << 16;
            if (x > limit) {
                x = limit;
                blocked = true;
            }
        } else if (dx < 0) {
            int edge = posX + boundsLeft >> 19;
            int last = x + boundsLeft >> 19;
            for (int col = edge - 1; col >= last && !blocked; col--) {
                for (int row = top; row <= bottom; row++) {
                    if ((map.tileAt(col, row) & 1) != 0) {
                        x = (col + 1 << 19) - boundsLeft;
                        blocked = true;
                        break;
                    }
                }
            }
            int limit = map.sections[base] << 16;
            if (x < limit) {
                x = limit;
                blocked = true;
            }
        }
        // A clamp never moves the actor backwards.
        if (dx > 0 ? x > posX : x < posX) {
            posX = x;
        }
        return blocked;
    }
}
