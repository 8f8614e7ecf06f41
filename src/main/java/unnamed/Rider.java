/*
 * Runs the player rider each frame. handleEvent turns key bits into queued input bits in the
 * inherited flags field. update reads and clears those bits in a switch over single-bit state
 * constants. setState starts the matching animation and resizes the vertical hit box. Positions
 * and bounds are 16.16 fixed point, and tile lookups shift by 19 (16 plus 3) because tiles are 8
 * pixels. Jump and fall heights are recomputed each frame from restPos, stateTime and gravity, not
 * integrated. Attacks run in state 4096 and chain through stateCode, pendingAction and needsReset,
 * while onCollide picks a stun variant and push distance from the other actor's kind.
 */
package unnamed;

/**
 * Player-controlled rider: input flags, state machine, jump physics,
 * ledge handling and damage reactions.
 */
public final class Rider extends Actor2 implements KeyMap {

    /**
     * 1073741824 is 1 << 30, the highest single-bit state here. update enters it when the tackle
     * scan finds a target and returns to idle when its animation ends. handleEvent starts action
     * code 7 from it.
     */
    private static final int CrashedIntoVehicle = 1073741824;

    /** Fixed-point shift used for positions and bounds. */
    private static final int FP_SHIFT = 16;

    /**
     * Compared against the drop below the rider in whole tiles, (groundY() - posY) >> 19. A drop
     * of at most 4 tiles turns walking off an edge into a plain fall even while running or in a
     * combo.
     */
    private static final int FALL_TOLERANCE = 4;
    /**
     * Milliseconds cooldownTimer must reach before the tackle scan in update runs again.
     * handleEvent sets cooldownTimer straight to this value after a crash action, so the next scan
     * may run on the following update.
     */
    private static final int TACKLE_COOLDOWN = 4000;
    /**
     * An attack press with actionTimer in [200, 600) ms marks a chained follow-up; below 200 the
     * press is ignored.
     */
    private static final int COMBO_WINDOW_START = 200;
    /**
     * At 600 ms or more since the last action started, an attack press starts a fresh action with
     * pendingAction cleared instead of chaining.
     */
    private static final int COMBO_WINDOW_END = 600;

    /**
     * -129 is the same "no target" value lockedTarget is reset to. The tackle scan stores the
     * chosen actor's id here for handleEvent's crash strike.
     */
    private int lastTargetId = -129;
    // animation ids per pose
    private short[] animIds;
    private int restPos;           // Y at the start of the current jump/fall arc
    private int jumpStartPos;      // Y at jump launch
    /**
     * With jumpVelocity -10240 and gravity 32, the rise lasts 10240 / 32 = 320 stateTime units.
     * The peak is -10240*320 + 32*320*320/2 = -1638400, which is 25 pixels above the launch point.
     */
    private int jumpVelocity;      // initial vertical velocity of a jump
    private int gravity;           // gravity per tick

    /**
     * Values used: -1 none, 0, 1, 4 and 3 for the chained ground attacks, 5 for the crouch attack,
     * 6, 7 after a crash and 8 for the locked-target strike. getStateCode hides it outside state
     * 4096.
     */
    private byte stateCode;        // current action code while in state 4096
    /**
     * Read by the jump windup (state 65536) when its animation ends, to pick -dashSpeed,
     * +dashSpeed or 0. It is then reset to 2.
     */
    private byte facing;           // queued launch direction: 0 left, 1 right, 2 none
    /**
     * -1 means none. After the stun, 13 and 14 return to crouch state 256 and the others to idle.
     * isInTrick also counts the stun as a crouch state when this is 13 or 14.
     */
    private byte pendingState;     // knockback variant (11..14)
    /**
     * Each of the four timers below it is advanced by dt in update and masked to 15 bits, so it
     * wraps to 0 after 32767 ms. This one gates the tackle scan against TACKLE_COOLDOWN.
     */
    private int cooldownTimer;
    /**
     * Counts only while moveMode is 2, because setMoveMode zeroes it. After 1000 ms mode 2 ends.
     */
    private int phaseTimer;
    /**
     * Health regeneration step: every 800 ms of accumulation adds health, and the timer restarts
     * at 0.
     */
    private int pointsTimer;
    /**
     * Zeroed by setPendingState. The stun lasts until it reaches stunDuration, and onCollide only
     * starts a new stun once it reaches 1000 ms.
     */
    private int stateTimer;
    private int stunDuration;      // knockback stun duration
    /**
     * Zeroed when block (2048) or crash is entered. handleEvent allows a new block only once it
     * reaches 800 ms.
     */
    private int slideTimer;
    /**
     * Zeroed by sendStateAnim when an action starts. It is compared against the combo window
     * constants.
     */
    private int actionTimer;
    /**
     * Counts updates, not milliseconds, in 8 bits. 256 consecutive idle or crouch updates bring it
     * back to 0 and switch to the fidget pose.
     */
    private int frameCounter;
    /**
     * Extra downward step per update during the dive (state 131072). It is clamped between 0x20000
     * and 0x40000, which is 2 to 4 pixels.
     */
    private int speedBoost;
    /**
     * Set by setPushSpeed or by onCollide branches. Some onCollide branches push by whatever value
     * is left from an earlier hit.
     */
    private int pushSpeed;         // horizontal push on hit
    /**
     * Frame of animation 18 at which the pull-up last raised the rider 3 pixels, so each frame
     * raises only once. It starts at 0, or 4 when inverted.
     */
    private int pitchOffset = 0;
    /**
     * processPending chains from this value: 0 leads to 1, 1 to 4, and 4 to 3 once unlockedThird
     * is set.
     */
    private int lastState;         // last action code started

    /**
     * Grabbed or hung-from tile column and row in 8-pixel tiles. tryGrabLedge and the edge-hang
     * code in update write them, and the hang states snap to them while pendingJump is set.
     */
    private int tileX = -1;
    private int tileY = -1;

    /**
     * Inclusive horizontal limits used by isCornered only while boundsLocked is true. setBounds
     * writes both.
     */
    private int leftBound;
    private int rightBound;
    /**
     * 0 normal, 1 when health is below a quarter of the maximum, 2 for 1000 ms after
     * setPendingState.
     */
    private byte moveMode;

    /**
     * baseSpeed plus one eighth, 4352 + 544 = 4896. It is used as the horizontal air speed for
     * directed jumps and jumps off ledges.
     */
    private int dashSpeed;
    /**
     * Per-millisecond horizontal speed in 16.16. setState puts it back to 4352 for walk, run and
     * crawl states, and a landing that goes straight into a walk sets it to 8704.
     */
    private int baseSpeed;
    /**
     * Set by setState for the hang states. The first update in such a state snaps posX and posY
     * exactly onto tileX and tileY and clears it.
     */
    private boolean pendingJump = false;
    /**
     * Chooses which half of animation 18's frames the wall-climb states use: 0 and 1 when false, 4
     * and 5 when true.
     */
    private boolean inverted = false;
    /**
     * True when another attack press arrived inside the combo window. processPending consumes it
     * to start the next chained action.
     */
    private boolean pendingAction = false;
    /**
     * The three unlock flags latch true once GameCanvas.getEnergyLevel() reaches 3, 1 and 2
     * respectively. Only setKind clears them. First enables the tackle, second the locked strike,
     * third the last chain step.
     */
    private boolean unlockedThird;
    private boolean unlockedFirst;
    private boolean unlockedSecond;
    /**
     * Set by queueAttack. The next update calls sendStateAnim in place of running the timers and
     * the state switch, then clears it.
     */
    private boolean needsReset = false;
    /**
     * Animation frame whose hit box was last registered, so each frame registers its hit box once.
     * sendStateAnim resets it to -1.
     */
    public int lastSegment;
    /**
     * Frame at which the last forward lunge was applied during an action, so a lunge fires once
     * per frame.
     */
    private int lastTrack;
    /**
     * Raised by 5 when a -20 or -21 hit is blocked from the matching side. isMaxed compares it
     * with maxCount.
     */
    private int scoreCount = 0;
    /**
     * Despite the name, used as a horizontal speed: updateAirMotion shifts X by verticalSpeed *
     * dt, and the sign follows the jump direction.
     */
    public int verticalSpeed;
    private int maxCount = 100;
    /**
     * Set when the rider drops from a bar hang (4194304) with three or more tiles of empty space
     * below. Read through isLanded and cleared by clearLanded or by the landing and bar-hang
     * states.
     */
    private boolean landed = false;
    public boolean boundsLocked = false;
    /**
     * Static, so it is shared by all Rider instances. -129 marks no target, and isTargetInRange
     * resets it to that when the target is dead, dying or inactive.
     */
    public static int lockedTarget = -129; // lock-on target actor id

    // ────────────────────────────────────────────
    // Construction / reset
    // ────────────────────────────────────────────

    public Rider(SpriteSheet sheet) {
        super(sheet);
        // super.flags holds queued input: bit 1 moves toward dir 1, bit 2 toward dir 2, bit 8
        // starts jumps or climbs, and bit 4 crouches or drops.
        super.flags = 0;
    }

    /**
     * Must run before the first update or setState, because playAnim reads animIds, which is only
     * assigned here. Every timer, unlock and input bit starts over, and the id is stored as
     * typeCode.
     */
    public final void setKind(int id) {
        actionTimer = 0;
        stateTimer = 0;
        slideTimer = 0;
        cooldownTimer = 0;
        frameCounter = 0;
        verticalSpeed = 0;
        lastState = 0;
        scoreCount = 0;
        boundsLocked = false;
        landed = false;
        unlockedThird = false;
        unlockedFirst = false;
        unlockedSecond = false;
        super.flags = 0;
        // -1 means no stun variant pending.
        pendingState = -1;
        facing = 2;
        // contactMask, damage, spriteFlags and maxHealth are inherited fields set to fixed values
        // for every rider.
        contactMask = 14;
        damage = 1;
        spriteFlags = 1;
        maxHealth = 6000;

        baseSpeed = 4352;
        // 4352 >> 3 is 544, so dashSpeed is 4896.
        dashSpeed = baseSpeed + (baseSpeed >> 3);

        // The jump arc uses these two values with stateTime in the arc formula of updateAirMotion.
        jumpVelocity = -10240;
        gravity = 32;

        // The pixel bounds box is 16 wide and 3 tall at the origin, separate from the fixed-point
        // collision box below.
        boundsX = 0;
        boundsY = 0;
        boundsW = 16;
        boundsH = 3;

        // Fixed-point collision box: the left edge is 8 pixels left of posX, the top is 26 pixels
        // above posY, the width is 16 pixels and the height is 26 pixels. boundsRight and
        // boundsBottom are sizes, not edges.
        boundsLeft = -524288;
        boundsTop = -1703936;
        boundsRight = 1048576;
        boundsBottom = 1703936;

        // Pixel copies of the collision box. setState and queueAttack keep offsetY and sizeH in
        // step whenever the vertical box changes.
        offsetX = (boundsLeft >> FP_SHIFT);
        offsetY = (boundsTop >> FP_SHIFT);
        sizeW = (boundsRight >> FP_SHIFT);
        sizeH = (boundsBottom >> FP_SHIFT);

        animIds = KeyMap.riderFrames;

        phaseTimer = 0;
        pointsTimer = 0;
        // Also zeroes phaseTimer.
        setMoveMode((byte) 0);

        typeCode = (short) id;
        alive = true;
        active = true;
        health = maxHealth;
        // Called last so the idle animation, stateTime and vertical box are set up from the fields
        // assigned above.
        setState(1);
    }

    public final boolean isLanded() {
        return landed;
    }

    public final void clearLanded() {
        landed = false;
    }

    /**
     * Positive steps are clamped to Actor2.maxStep. A negative step larger than maxStep is split
     * into two halves, and the second half is skipped if the first changed state, for example by
     * bumping a ceiling. That way the rider never moves past the point where the state switched.
     */
    private void moveBy(int dy) {
        if (dy > Actor2.maxStep) {
            dy = Actor2.maxStep;
        }
        if (Math.abs(dy) > Actor2.maxStep) {
            int half = dy >> 1;
            int prevState = state;
            stepY(half);
            // Only take second half if state hasn't changed (e.g. no landing)
            if (prevState == state) {
                stepY(half);
            }
            return;
        }
        stepY(dy);
    }

    /**
     * Moves vertically by one step, landing on solid ground when moving down
     * and bumping against the ceiling when moving up.
     */
    private void stepY(int dyFP) {
        // Writes posY once at the end: either the candidate position or a position snapped to a
        // tile edge when the box meets ground below or a ceiling above.
        int orig = posY;
        int candidateY = orig + dyFP;
        boolean downward = dyFP > 0;

        int stageIdx = GameScreen.getStage();
        TileMap map = stage.getTileMap();
        short topLimit;
        // Entry 1 of the per-stage block of 10 shorts in map.sections limits how high the rider can
        // go. An upward step that would put the head above it is dropped entirely rather than
        // clamped.
        if ((topLimit = map.sections[stageIdx * 10 + 1]) != 0) {
            int headY = candidateY + boundsTop >> FP_SHIFT;
            if (headY - topLimit < 0 && dyFP < 0) {
                return;
            }
        }

        int resolvedY = candidateY;
        TileMap tileMap = stage.getTileMap();
        // Only downward steps test for ground, and only upward steps (or zero) test the ceiling.
        if (downward) {
            if (tileMap.hasGround(
                    posX + boundsLeft >> FP_SHIFT,
                    candidateY + boundsTop >> FP_SHIFT,
                    boundsRight >> FP_SHIFT,
                    boundsBottom >> FP_SHIFT)) {
                // Rounds the foot pixel down to its tile's top, subtracts one pixel, then converts
                // back. For a foot at pixel 203 the tile top is 200, so posY becomes pixel 199.
                // The - 1 binds before << FP_SHIFT.
                resolvedY = (candidateY + boundsTop + boundsBottom >> FP_SHIFT >> 3 << 3) - 1 << FP_SHIFT;
                // Only a living rider switches to the landing state. Queued input is dropped so a
                // key pressed in the air does not act on touchdown.
                if (!isDead()) {
                    setState(262144); // hit ground
                    super.flags = 0;
                }
            }
        } else if (tileMap.tileAt(posX + boundsLeft >> FP_SHIFT, candidateY + boundsTop >> FP_SHIFT, boundsRight >> FP_SHIFT, 1)) {
            // Rounds the head pixel down to its tile row, moves to the next row's top, and adds
            // the box height so the head sits just below the ceiling. For a head at pixel 83 the
            // new head is at pixel 88.
            resolvedY = ((candidateY + boundsTop >> FP_SHIFT >> 3 << 3) + 8 << FP_SHIFT) + boundsBottom;
            // Turns a rising jump into a fall. setState(64) also rebases restPos at this height.
            if (state != 64) {
                setState(64);
            }
        }

        // posY takes the candidate first and is replaced only when a snap happened.
        posY = candidateY;
        if (resolvedY != candidateY) {
            posY = resolvedY;
        }
    }

    /**
     * Scans up to three columns ahead of the rider in the facing direction, in the tile row three
     * tiles above posY. It stops at the first grab and returns true. Bit 4 tiles with nothing
     * above give a ledge hang (524288). Bit 4 tiles with bit 2 next to a non-solid column give a
     * wall hang (67108864). Bit 0x10 tiles give a bar hang (4194304, or 8388608 when bit 4 is also
     * set).
     */
    public final boolean tryGrabLedge() {
        // range is the distance returned by the inherited groundY() below posY, in 8-pixel tiles.
        // Grabs that need bit 4 tiles only fire when that distance is at least 2 tiles (16
        // pixels).
        int dist = groundY() - posY >> FP_SHIFT;
        int range = dist >> 3;
        TileMap map = stage.getTileMap();
        // posX >> 19 is the pixel column shifted by 3, which is the tile column.
        int tileX0 = posX >> 19;
        int tileY0 = posY >> 19;
        for (int dx = 0; dx <= 2; dx++) {
            if (dir == 2) {
                // check right-side ledge
                int tx = tileX0 + dx;
                int ty = tileY0 - 3;
                // The ledge kinds are skipped in the rider's own column (dx 0) and when the ground
                // is less than 2 tiles below.
                if (dx >= 1 && range >= 2 && (map.tileAt(tx, ty) & 4) != 0 && (map.tileAt(tx, ty) & 0x10) == 0) {
                    if ((map.tileAt(tx, ty - 1) & 4) == 0) {
                        tileX = tx;
                        tileY = ty;
                        // 524288 is 8 pixels and 1703936 is 26 pixels, the box's half width and
                        // height. The rider is moved only halfway toward the tile's corner here.
                        // update's 524288 case finishes the snap on the next frame because
                        // setState sets pendingJump.
                        int snapX = (tx << 19) - (posX + 524288);
                        int snapY = ((ty << 3) - 1 << FP_SHIFT) - (posY - 1703936);
                        setPosX(posX + 524288 + snapX / 2);
                        posY += -1703936 + snapY / 2;
                        setState(524288);
                        super.flags = 0;
                        return true;
                    }
                    // Wall-hang target: bit 2 on the tile and no bit 1 on the column just behind
                    // it.
                    if ((map.tileAt(tx, ty) & 2) != 0 && (map.tileAt(tx - 1, ty) & 1) == 0) {
                        tileX = tx;
                        tileY = ty;
                        int snapX = (tx << 19) - posX;
                        // Adding boundsBottom aims posY 26 pixels lower than the ledge case,
                        // matching the snap in update's 67108864 case.
                        int snapY = ((ty << 3) - 1 << FP_SHIFT) - posY + boundsBottom;
                        setPosX(posX + snapX / 2);
                        posY += snapY / 2;
                        setState(67108864);
                        super.flags = 0;
                        return true;
                    }
                } else if ((map.tileAt(tx, ty) & 0x10) != 0) {
                    tileX = tx;
                    tileY = ty + 1;
                    int snapX = ((tileX << 3) + 4 << FP_SHIFT) - (posX + 524288);
                    int snapY = ((tileY << 3) - 1 << FP_SHIFT) - (posY - 1703936);
                    // In the rider's own column the snap is done in full, frame 1 is forced and
                    // pendingJump is cleared, so no second snap follows. Columns further away move
                    // only halfway, and update finishes the snap.
                    if (dx == 0) {
                        posX = posX + 524288 + snapX;
                        posY = posY - 1703936 + snapY;
                        if ((map.tileAt(tx, ty) & 4) != 0) {
                            setState(8388608);
                        } else {
                            setState(4194304);
                            // Only the plain bar clears those key flags. The bar that also has bit
                            // 4 leaves them.
                            GameCanvas.clearKeyFlags(98384);
                        }
                        animation.setFrame(1);
                        pendingJump = false;
                    } else {
                        posX = posX + 524288 + snapX / 2;
                        posY = posY - 1703936 + snapY / 2;
                        if ((map.tileAt(tx, ty) & 4) != 0) {
                            setState(8388608);
                        } else {
                            setState(4194304);
                            GameCanvas.clearKeyFlags(98384);
                        }
                    }
                    super.flags = 0;
                    return true;
                }
            } else {
                // check left-side ledge
                int tx = tileX0 - dx;
                int ty = tileY0 - 3;
                if (dx >= 1 && range >= 2 && (map.tileAt(tx, ty) & 4) != 0 && (map.tileAt(tx, ty) & 0x10) == 0) {
                    if ((map.tileAt(tx, ty - 1) & 4) == 0) {
                        tileX = tx;
                        tileY = ty;
                        int snapXLeft = ((tx << 3) + 7 << FP_SHIFT) - (posX - 524288);
                        int snapYLeft = ((ty << 3) - 1 << FP_SHIFT) - (posY - 1703936);
                        setPosX(posX - 524288 + snapXLeft / 2);
                        posY += -1703936 + snapYLeft / 2;
                        setState(524288);
                        super.flags = 0;
                        return true;
                    }
                    if ((map.tileAt(tx, ty) & 2) != 0 && (map.tileAt(tx + 1, ty) & 1) == 0) {
                        tileX = tx;
                        tileY = ty;
                        int stickXLeft = ((tx << 3) + 7 << FP_SHIFT) - posX;
                        int stickYLeft = ((ty << 3) - 1 << FP_SHIFT) - posY + boundsBottom;
                        setPosX(posX + stickXLeft / 2);
                        posY += stickYLeft / 2;
                        setState(67108864);
                        super.flags = 0;
                        return true;
                    }
                } else if ((map.tileAt(tx, ty) & 0x10) != 0) {
                    tileX = tx;
                    tileY = ty + 1;
                    int clingXLeft = ((tileX << 3) + 4 << FP_SHIFT) - (posX - 524288);
                    int clingYLeft = ((tileY << 3) - 1 << FP_SHIFT) - (posY - 1703936);
                    if (dx == 0) {
                        posX = posX - 524288 + clingXLeft;
                        posY = posY - 1703936 + clingYLeft;
                        if ((map.tileAt(tx, ty) & 4) != 0) {
                            setState(8388608);
                        } else {
                            setState(4194304);
                            GameCanvas.clearKeyFlags(98384);
                        }
                        animation.setFrame(1);
                        pendingJump = false;
                    } else {
                        posX = posX - 524288 + clingXLeft / 2;
                        posY = posY - 1703936 + clingYLeft / 2;
                        if ((map.tileAt(tx, ty) & 4) != 0) {
                            setState(8388608);
                        } else {
                            setState(4194304);
                            GameCanvas.clearKeyFlags(98384);
                        }
                    }
                    super.flags = 0;
                    return true;
                }
            }
        }
        // Nothing grabbable in the three columns, so the caller goes on to tryLand.
        return false;
    }

    /**
     * Handles the dive surface only. From a fall (64) over a bit 8 tile it starts the dive state
     * 131072 when three such tiles lie in a row. In the dive it returns to falling once the tile
     * under the feet loses bit 8. It returns true only when the state changed.
     */
    public final boolean tryLand() {
        int tx = posX >> 19;
        // The row of the tile under the feet: posY + boundsTop + boundsBottom is the foot Y, and
        // >> 19 turns it into a tile row.
        int ty = posY + boundsTop + boundsBottom >> 19;
        TileMap map = stage.getTileMap();
        int stageIdx = GameScreen.getStage();
        short[] data = map.sections;
        // Stage limits in map.sections are stored in pixels; the shift by 3 converts them to tile
        // columns.
        int maxTx = data[stageIdx * 10 + 2] >> 3;
        int minTx = data[stageIdx * 10] >> 3;
        // Landing on bit 8 tiles needs 3 such tiles in a row, counted outward from the centre tile
        // and limited by the stage's horizontal range in map.sections entries 0 and 2.
        if (state == 64 && (map.tileAt(tx, ty) & 8) != 0) {
            // need three adjacent tiles of this kind to land on
            int count = 1;
            int leftmost = tx;
            // Counts leftward first and remembers the leftmost tile, then fills the remaining
            // count to the right. With bit 8 on tx-1, tx and tx+1, the left loop reaches count 2
            // with leftmost tx-1 and the right loop reaches 3.
            for (int x = tx - 1; x >= minTx && count < 3 && (map.tileAt(x, ty) & 8) != 0; count++, x--) {
                leftmost = x;
            }
            // The empty body is intended: only the count matters on this side.
            for (int x = tx + 1; x <= maxTx && count < 3 && (map.tileAt(x, ty) & 8) != 0; count++, x++) {
            }
            if (count == 3) {
                // leftmost * 8 + 12 is the middle pixel of the 24-pixel run of three tiles, so the
                // dive starts centred over it.
                setPosX((leftmost << 3) + 12 << FP_SHIFT);
                setState(131072);
                return true;
            }
            // Fewer than three bit 8 tiles leaves the rider falling.
            return false;
        }
        if (state == 131072 && (map.tileAt(tx, ty) & 8) == 0) {
            // Leaving the dive surface starts a fall with no horizontal speed.
            verticalSpeed = 0;
            setState(64);
            return true;
        }
        return false;
    }

    // ────────────────────────────────────────────
    // Core update loop
    // ────────────────────────────────────────────

    /**
     * Per-frame update: advances the animation, runs the state machine,
     * ground checks, tackle detection and health regeneration.
     *
     * @param dt delta time in milliseconds
     */
    public final void update(int dt) {
        // The animation advances before the switch, so the playing flag read below already
        // reflects an animation that finished this frame.
        animation.advance(dt);

        // Mode 2 outlasts the other checks for 1000 ms. Otherwise the mode follows health, and
        // with maxHealth 6000 mode 1 starts below 1500. setMoveMode zeroes phaseTimer, so that
        // timer only counts in mode 2.
        if (moveMode == 2) {
            phaseTimer += dt;
            if (phaseTimer >= 1000) {
                setMoveMode((byte) 0);
            }
        } else if (getHealth() < 25 * getMaxHealth() / 100) {
            setMoveMode((byte) 1);
        } else {
            setMoveMode((byte) 0);
        }

        // The unlocks only latch on here, so a later drop in energy does not remove them.
        if (GameCanvas.getEnergyLevel() >= 1) {
            unlockedFirst = true;
        }
        if (GameCanvas.getEnergyLevel() >= 2) {
            unlockedSecond = true;
        }
        if (GameCanvas.getEnergyLevel() >= 3) {
            unlockedThird = true;
        }

        // Captured before any setState in the switch restarts the animation, so the cases read the
        // value from the start of this update.
        boolean playing = animation.playing;
        // queueAttack sets needsReset to defer the action start until this update, and that update
        // skips the timers and the state switch.
        if (needsReset) {
            sendStateAnim();
            needsReset = false;
        } else {
            // Masking with 0x7FFF keeps each timer in 0..32767. For example, 32760 + 20 wraps to
            // 12.
            stateTimer += dt;
            slideTimer += dt;
            cooldownTimer += dt;
            actionTimer += dt;
            stateTimer &= 0x7FFF;
            slideTimer &= 0x7FFF;
            cooldownTimer &= 0x7FFF;
            actionTimer &= 0x7FFF;

            // Each case is one single-bit state. Input bits are consumed by clearing them, so a
            // held key must be set again by handleEvent before it acts again.
            switch (state) {
                // Idle. A direction matching dir either starts a jump windup (when bit 8 is also
                // set) or a walk start, if the box can shift 2 pixels. A direction opposite to dir
                // turns the rider: setState(1) replays idle with the new orientation. Bit 8 alone
                // jumps straight up and bit 4 crouches.
                case 1: {
                    if ((super.flags & 1) != 0) {
                        if (dir == 1) {
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 0;
                            } else if (canMoveBy(-2)) {
                                setState(4);
                            }
                        } else {
                            dir = 1;
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 0;
                            } else {
                                setState(1);
                            }
                        }
                        flags &= ~1;
                    } else if ((flags & 2) != 0) {
                        if (dir == 2) {
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 1;
                            } else if (canMoveBy(2)) {
                                setState(4);
                            }
                        } else {
                            dir = 2;
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 1;
                            } else {
                                setState(1);
                            }
                        }
                        flags &= ~2;
                    } else if ((flags & 8) != 0) {
                        setState(65536);
                        flags &= ~8;
                        facing = 2;
                    } else if ((flags & 4) != 0) {
                        setState(128);
                        flags &= ~4;
                    } else {
                        // After 256 idle updates with no input the counter wraps to 0 and the
                        // fidget pose (state 2) starts.
                        frameCounter = (frameCounter + 1) & 0xFF;
                        if (frameCounter == 0) {
                            setState(2);
                        }
                    }
                }
                break;
                // Fidget. It takes the same input as idle and drops back to idle when its
                // animation ends.
                case 2: {
                    if ((super.flags & 1) != 0) {
                        if (dir == 1) {
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 0;
                            } else if (canMoveBy(-2)) {
                                setState(4);
                            }
                        } else {
                            dir = 1;
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 0;
                            } else {
                                setState(1);
                            }
                        }
                        flags &= ~1;
                    } else if ((flags & 2) != 0) {
                        if (dir == 2) {
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 1;
                            } else if (canMoveBy(2)) {
                                setState(4);
                            }
                        } else {
                            dir = 2;
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 1;
                            } else {
                                setState(1);
                            }
                        }
                        flags &= ~2;
                    } else if ((flags & 8) != 0) {
                        setState(65536);
                        flags &= ~8;
                        facing = 2;
                    } else if ((flags & 4) != 0) {
                        setState(128);
                        flags &= ~4;
                    } else if (!playing) {
                        setState(1);
                    }
                }
                break;
                // Walk start. For dt 50 it moves 4352 * 50 >> 2 = 54400, about 0.83 pixels, per
                // update. Holding the same direction past frame 1 starts the run, bit 8 jumps with
                // horizontal speed, and the opposite direction turns back to idle.
                case 4: {
                    if (dir == 1) {
                        shiftBy(-(baseSpeed * dt >> 2));
                    } else {
                        shiftBy(baseSpeed * dt >> 2);
                    }

                    if ((flags & 1) != 0) {
                        if (dir == 1) {
                            if ((flags & 8) != 0) {
                                setState(32);
                                verticalSpeed = -dashSpeed;
                                flags &= ~8;
                            } else if (animation.frame > 1) {
                                setState(8);
                            }
                        } else {
                            dir = 1;
                            setState(1);
                        }
                        flags &= ~1;
                    } else if ((flags & 2) != 0) {
                        if (dir == 2) {
                            if ((flags & 8) != 0) {
                                setState(32);
                                verticalSpeed = dashSpeed;
                                flags &= ~8;
                            } else if (animation.frame > 1) {
                                setState(8);
                            }
                        } else {
                            dir = 2;
                            setState(1);
                        }
                        flags &= ~2;
                    } else if ((flags & 8) != 0) {
                        setState(32);
                        flags &= ~8;
                    } else if ((flags & 4) != 0) {
                        setState(128);
                        flags &= ~4;
                    } else if (!playing) {
                        setState(1);
                    }
                }
                break;

                // Run. canMoveBy takes pixels, so the probe is baseSpeed * dt >> 16, 3 pixels for
                // dt 50, while the shift is the full 217600 in 16.16. Direction bits are not
                // cleared here, but the mask check after the switch clears super.flags in this
                // state every update. The run therefore ends in state 16 once handleEvent stops
                // setting a direction bit.
                case 8: {
                    if ((super.flags & 1) != 0) {
                        if (dir == 1) {
                            if ((flags & 8) != 0) {
                                setState(32);
                                verticalSpeed = -dashSpeed;
                                flags &= ~8;
                            } else if (canMoveBy(-baseSpeed * dt >> 16)) {
                                shiftBy(-baseSpeed * dt);
                            } else {
                                setState(1);
                            }
                        } else {
                            dir = 1;
                            setState(1);
                        }
                    } else if ((flags & 2) != 0) {
                        if (dir == 2) {
                            if ((flags & 8) != 0) {
                                setState(32);
                                verticalSpeed = dashSpeed;
                                flags &= ~8;
                            } else if (canMoveBy(baseSpeed * dt >> 16)) {
                                shiftBy(baseSpeed * dt);
                            } else {
                                setState(1);
                            }
                        } else {
                            dir = 2;
                            setState(1);
                        }
                    } else if ((flags & 8) != 0) {
                        setState(32);
                        flags &= ~8;
                    } else if ((flags & 4) != 0) {
                        setState(128);
                        flags &= ~4;
                    } else {
                        setState(16);
                    }
                }
                break;
                // Stop animation. It returns to idle when the animation ends.
                case 16: {
                    if (!playing) {
                        setState(1);
                    }
                }
                break;
                // The jump and the fall share one handler. The state decides whether peak
                // detection runs.
                case 32:
                    updateAirMotion(dt);
                    break;
                case 64:
                    updateAirMotion(dt);
                    break;

                // Crouch-down animation. At its end the rider is crouched (256) and all queued
                // input is dropped.
                case 128: {
                    if (!playing) {
                        setState(256);
                        flags = 0;
                    }
                }
                break;
                // Crouched. Bit 8 with a direction asks for a jump windup, but setState refuses it
                // when the head is blocked. The state == 256 tests then let the crawl start only
                // if no windup began. Bit 8 alone stands up and bit 4 drops through a bar tile.
                case 256: {
                    if ((super.flags & 1) != 0) {
                        if (dir == 1) {
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 0;
                            }
                            if (state == 256 && canMoveBy(-2)) {
                                setState(268435456);
                            }
                        } else {
                            dir = 1;
                            setState(256);
                        }
                        flags &= ~1;
                    } else if ((flags & 2) != 0) {
                        if (dir == 2) {
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 1;
                            }
                            if (state == 256 && canMoveBy(2)) {
                                setState(268435456);
                            }
                        } else {
                            dir = 2;
                            setState(256);
                        }
                        flags &= ~2;
                    } else if ((flags & 8) != 0) {
                        setState(1024);
                        flags &= ~8;
                    } else if ((flags & 4) != 0) {
                        // drop through a thin platform if nothing solid is beside it
                        TileMap map = stage.getTileMap();
                        int tx = posX >> 19;
                        int ty = posY >> 19;
                        // The tile below must have bit 0x10 and none of the three tiles below
                        // (left, centre, right) may have bit 1.
                        boolean clear = (map.tileAt(tx, ty + 1) & 0x10) != 0;
                        for (int offset = -1; clear && offset < 2; offset++) {
                            clear = clear && (map.tileAt(tx + offset, ty + 1) & 1) == 0;
                        }
                        if (clear) {
                            verticalSpeed = 0;
                            // 8 << 17 is 16 pixels, two tile rows, so the fall starts below the
                            // thin tile instead of landing on it.
                            posY += 8 << 17;
                            setState(64);
                        }
                        flags &= ~4;
                    }

                    // The idle counter only runs if no transition happened above. After 256
                    // updates the crouch fidget (512) starts.
                    if (state == 256) {
                        frameCounter = (frameCounter + 1) & 0xFF;
                        if (frameCounter == 0) {
                            setState(512);
                        }
                    }
                }
                break;
                // Crouch fidget. Bit 8 stands up and the same direction starts a crawl. The
                // opposite direction turns back to 256, and the end of the animation also returns
                // to 256.
                case 512: {
                    if ((super.flags & 1) != 0) {
                        if (dir == 1) {
                            if ((flags & 8) != 0) {
                                setState(1024);
                                flags &= ~8;
                            }
                            if (state == 512 && canMoveBy(-2)) {
                                setState(268435456);
                            }
                        } else {
                            dir = 1;
                            setState(256);
                        }
                        flags &= ~1;
                    } else if ((flags & 2) != 0) {
                        if (dir == 2) {
                            if ((flags & 8) != 0) {
                                setState(1024);
                                flags &= ~8;
                            }
                            if (state == 512 && canMoveBy(2)) {
                                setState(268435456);
                            }
                        } else {
                            dir = 2;
                            setState(256);
                        }
                        flags &= ~2;
                    } else if ((flags & 8) != 0) {
                        setState(1024);
                        flags &= ~8;
                    }

                    if (state == 512 && !playing) {
                        setState(256);
                    }
                }
                break;
                // Stand-up animation, entered only when setState(1024) found no tile over the
                // head. It ends in idle with all input dropped.
                case 1024: {
                    if (!playing) {
                        setState(1);
                        flags = 0;
                    }
                }
                break;
                // Block. Input leaves it the same ways it leaves idle. Without input the rider
                // stays in block, since this case has no timeout.
                case 2048: {
                    if ((super.flags & 1) != 0) {
                        if (dir == 1) {
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 0;
                            } else {
                                setState(4);
                            }
                        } else {
                            dir = 1;
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 0;
                            } else {
                                setState(1);
                            }
                        }
                        flags &= ~1;
                    } else if ((flags & 2) != 0) {
                        if (dir == 2) {
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 1;
                            } else {
                                setState(4);
                            }
                        } else {
                            dir = 2;
                            if ((flags & 8) != 0) {
                                setState(65536);
                                flags &= ~8;
                                facing = 1;
                            } else {
                                setState(1);
                            }
                        }
                        flags &= ~2;
                    } else if ((flags & 8) != 0) {
                        setState(65536);
                        flags &= ~8;
                        facing = 2;
                    } else if ((flags & 4) != 0) {
                        setState(128);
                        flags &= ~4;
                    }
                }
                break;
                // Action state. While the animation plays, each frame's hit box is registered once
                // and some codes lunge forward. The inner break leaves the whole state switch.
                // When the animation ends, processPending either chains the next action or goes
                // back to idle or crouch.
                case 4096: {
                    if (animation.playing) {
                        int[] scratch = Actor.boundsBuf;
                        // hitTest fills scratch with a box relative to the rider. The rider's
                        // pixel position is added before the box is registered with both the flat
                        // damage and the action damage.
                        if (animation.hitTest(scratch) && this.lastSegment != this.animation.frame) {
                            this.lastSegment = this.animation.frame;
                            scratch[0] += this.posX >> 16;
                            scratch[1] += this.posY >> 16;
                            stage.registerHitBox(scratch, this.damage, this.getActionDamage(), this);
                        }

                        // forward lunge on the first frame of some actions
                        switch (this.stateCode) {
                            case 0: {
                                if (this.animation.frame == 1 && this.lastTrack != this.animation.frame) {
                                    this.lastTrack = this.animation.frame;
                                    this.shiftBy(this.dir == 2 ? 65536 : -65536);
                                }
                            } break;
                            case 1: {
                                if (this.animation.frame == 1 && this.lastTrack != this.animation.frame) {
                                    this.lastTrack = this.animation.frame;
                                    this.shiftBy(this.dir == 2 ? 65536 : -65536);
                                }
                            } break;
                            case 3: {
                                if (this.animation.frame == 1 && this.lastTrack != this.animation.frame) {
                                    this.lastTrack = this.animation.frame;
                                    this.shiftBy(this.dir == 2 ? 524288 : -524288);
                                }
                            } break;
                            case 4: {
                                if (this.animation.hitTest(scratch) && this.lastTrack != this.animation.frame) {
                                    this.lastTrack = this.animation.frame;
                                    if (this.animation.frame == 2 || this.animation.frame == 6) {
                                        this.shiftBy(this.dir == 2 ? 131072 : -131072);
                                    }
                                }
                            } break;
                            default:
                                break;
                        }

                        break;
                    } else {
                        processPending();
                    }
                }
                break;
                case 8192: {
                    // stunDuration is the stun length in ms set by setPendingState. stateTimer is
                    // the one setPendingState reset.
                    if (stateTimer >= stunDuration) {
                        // Stun variants 13 and 14 came from crouch states, so they return to
                        // crouch.
                        if (pendingState == 13 || pendingState == 14) {
                            setState(256);
                        } else {
                            setState(1);
                        }
                        pendingState = (byte) -1;
                    }
                }
                break;
                // Dying. Each update moves down 2 pixels through moveBy, so ground still stops the
                // body. When the animation ends the rider goes to state 32768.
                case 16384: {
                    if (!playing) {
                        setState(32768);
                    } else {
                        // drift off screen while dying
                        moveBy(2 << FP_SHIFT);
                    }
                }
                break;
                // Clearing active at the end of the final animation is what isDeadAndGone reports.
                case 32768:
                    if (!playing) {
                        active = false;
                    }
                    break;
                // Jump windup. Direction bits pressed during it change the launch direction. When
                // the animation ends, the rider jumps with -dashSpeed, +dashSpeed or no horizontal
                // speed, depending on facing.
                case 65536: {
                    if ((flags & 1) != 0) {
                        facing = 0;
                    } else if ((flags & 2) != 0) {
                        facing = 1;
                    }

                    if (!playing) {
                        setState(32);
                        if (facing == 0) {
                            verticalSpeed = -dashSpeed;
                        } else if (facing == 1) {
                            verticalSpeed = dashSpeed;
                        } else {
                            verticalSpeed = 0;
                        }
                        facing = 2;
                    }
                }
                break;
                // Dive. Holding bit 4 speeds the descent by 1 pixel per update up to 4. Otherwise
                // it slows by 1 pixel per update down to 2 and shows frame 0. tryLand ends the
                // dive once the surface under the feet loses bit 8.
                case 131072: {
                    if ((flags & 4) != 0) {
                        speedBoost += 0x0001_0000;
                        if (speedBoost > 0x0004_0000) {
                            speedBoost = 0x0004_0000;
                        }
                        flags &= ~4;
                    } else {
                        animation.setFrame(0);
                        speedBoost -= 0x0001_0000;
                        if (speedBoost < 0x0002_0000) {
                            speedBoost = 0x0002_0000;
                        }
                    }

                    posY += speedBoost;

                    tryLand();
                }
                break;
                // Landing. At zero health it goes to the dying state. When the landing animation
                // ends with bit 8 still set, the next jump starts at once with the held
                // direction's speed; otherwise the rider goes to idle with input dropped.
                case 262144: {
                    landed = false;

                    if (health == 0) {
                        setState(16384);
                    } else if (!playing) {
                        if ((flags & 8) != 0) {
                            setState(32);
                            if ((flags & 1) != 0) {
                                verticalSpeed = -dashSpeed;
                            } else if ((flags & 2) != 0) {
                                verticalSpeed = dashSpeed;
                            } else {
                                verticalSpeed = 0;
                            }
                            facing = 2;
                        } else {
                            setState(1);
                            flags = 0;
                        }
                    }
                }
                break;
                // Ledge hang. The first update completes the snap to the tile corner. Afterwards
                // frame 1 loops. Bit 8 pulls up only if isFalling finds the space ahead free.
                // Pressing away from the wall jumps off with dashSpeed, pressing toward it pulls
                // up, and bit 4 lets go backwards.
                case 524288: {
                    if (pendingJump) {
                        // snap to the grabbed ledge tile
                        pendingJump = false;
                        if (dir == 2) {
                            setPosX((tileX << 3) << 16);
                            posY = (((tileY << 3) - 1) << 16);
                        } else {
                            setPosX(((tileX << 3) + 7) << 16);
                            posY = (((tileY << 3) - 1) << 16);
                        }
                    } else {
                        if (!playing) {
                            animation.setFrame(1);
                            animation.playing = true;
                        }

                        if ((flags & 8) != 0) {
                            if (isFalling()) {
                                setState(1048576);
                            }
                            flags &= ~8;
                        } else if ((flags & 1) != 0) {
                            if (dir == 2) {
                                verticalSpeed = -dashSpeed;
                                setPosX(posX - (boundsRight >> 1));
                                // Adding 1703936 moves the rider down 26 pixels, the normal box
                                // height, before the fall starts.
                                setPosY(posY + 1703936);
                                dir = 1;
                                setState(64);
                            } else if (isFalling()) {
                                setState(1048576);
                            }
                            flags &= ~1;
                        } else if ((flags & 2) != 0) {
                            if (dir == 1) {
                                verticalSpeed = dashSpeed;
                                setPosX(posX + (boundsRight >> 1));
                                setPosY(posY + 1703936);
                                dir = 2;
                                setState(64);
                            } else if (isFalling()) {
                                setState(1048576);
                            }
                            flags &= ~2;
                        } else if ((flags & 0x4) != 0) {
                            if (dir == 1) {
                                verticalSpeed = dashSpeed;
                                setPosX(posX + (boundsRight >> 1));
                                dir = 2;
                            } else {
                                setPosX(posX - (boundsRight >> 1));
                                dir = 1;
                                verticalSpeed = -dashSpeed;
                            }
                            setPosY(posY + 1703936);
                            setState(64);
                            flags &= ~0x4;
                        }
                    }
                }
                break;

                // Pull-up. At its end the rider is moved 10 pixels (655360) forward onto the ledge
                // and goes to idle with input dropped.
                case 1048576: {
                    if (!playing) {
                        if (dir == 2) {
                            setPosX(posX + 655360);
                        } else {
                            setPosX(posX - 655360);
                        }
                        setState(1);
                        flags = 0;
                    }
                }
                break;

                // Hang reached by walking off an edge. When the animation ends, dir is reversed so
                // the rider faces the wall, and the rider becomes a ledge hang with pendingJump
                // cleared, since the edge code already placed it exactly.
                case 2097152: {
                    if (!playing) {
                        if (dir == 2) {
                            dir = (byte) 1;
                        } else {
                            dir = (byte) 2;
                        }
                        setState(524288);
                        pendingJump = false;
                        animation.setFrame(1);
                        flags = 0;
                    }
                }
                break;

                // Bar hang. The first update snaps to the tile centre (+4). Either direction jumps
                // away in the pressed direction with dashSpeed, turning first if needed. Bit 4
                // drops straight down.
                case 4194304: {
                    this.landed = false;

                    if (pendingJump) {
                        pendingJump = false;
                        posX = (((tileX << 3) + 4) << 16);
                        posY = (((tileY << 3) - 1) << 16);
                    } else {
                        if (!playing) {
                            animation.setFrame(1);
                            animation.playing = true;
                        }

                        if ((flags & 1) != 0) {
                            if (dir == 2) {
                                verticalSpeed = -dashSpeed;
                                setPosX(posX - (boundsRight >> 1));
                                setPosY(posY + 1703936);
                                dir = 1;
                                setState(64);
                            } else {
                                verticalSpeed = -dashSpeed;
                                setPosX(posX - (boundsRight >> 1));
                                setPosY(posY + 1703936);
                                setState(64);
                            }
                            flags &= ~1;
                        } else if ((flags & 2) != 0) {
                            if (dir == 1) {
                                verticalSpeed = dashSpeed;
                                setPosX(posX + (boundsRight >> 1));
                                setPosY(posY + 1703936);
                                dir = 2;
                                setState(64);
                            } else {
                                verticalSpeed = dashSpeed;
                                setPosX(posX + (boundsRight >> 1));
                                setPosY(posY + 1703936);
                                setState(64);
                            }
                            flags &= ~2;
                        } else if ((flags & 4) != 0) {
                            verticalSpeed = 0;
                            setPosY(posY + 1703936);
                            setState(64);
                            flags &= ~4;

                            // remember a drop of three or more tiles
                            if (groundY() - posY >> 19 >= 3) {
                                landed = true;
                            }
                        }
                    }
                }
                break;

                // Bar hang over a bit 4 tile. It works like 4194304, except that bit 8 starts
                // climbing (16777216).
                case 8388608: {
                    if (pendingJump) {
                        pendingJump = false;
                        posX = (((tileX << 3) + 4) << 16);
                        posY = (((tileY << 3) - 1) << 16);
                    } else {
                        if (!playing) {
                            animation.setFrame(1);
                            animation.playing = true;
                        }

                        if ((flags & 8) != 0) {
                            setState(16777216);
                            flags &= ~8;
                        } else if ((flags & 1) != 0) {
                            if (dir == 2) {
                                verticalSpeed = -dashSpeed;
                                setPosX(posX - (boundsRight >> 1));
                                setPosY(posY + 1703936);
                                dir = 1;
                                setState(64);
                            } else {
                                verticalSpeed = -dashSpeed;
                                setPosX(posX - (boundsRight >> 1));
                                setPosY(posY + 1703936);
                                setState(64);
                            }
                            flags &= ~1;
                        } else if ((flags & 2) != 0) {
                            if (dir == 1) {
                                verticalSpeed = dashSpeed;
                                setPosX(posX + (boundsRight >> 1));
                                setPosY(posY + 1703936);
                                dir = 2;
                                setState(64);
                            } else {
                                verticalSpeed = dashSpeed;
                                setPosX(posX + (boundsRight >> 1));
                                setPosY(posY + 1703936);
                                setState(64);
                            }
                            flags &= ~2;
                        } else if ((flags & 4) != 0) {
                            verticalSpeed = 0;
                            setPosY(posY + 1703936);
                            setState(64);
                            flags &= ~4;
                        }
                    }
                }
                break;

                // Climbing. Bit 4 reverses into climbing down. Bit 8 held after the animation ends
                // tries to finish the climb onto the level above.
                case 16777216: {
                    if ((flags & 4) != 0) {
                        verticalSpeed = 0;
                        short frame = animation.frame;
                        setState(33554432);
                        // The climb animation is reversed by mirroring the frame index it had
                        // before setState restarted it, so direction changes continue from the
                        // same pose.
                        animation.setFrame(animation.getFrameCount() - frame - 1);
                        flags &= ~4;
                    } else if ((flags & 8) != 0) {
                        if (!playing) {
                            // climb up if the four tiles above are free and below the stage top
                            TileMap map = stage.getTileMap();
                            int stageIdx = GameScreen.getStage();
                            short[] data = map.sections;
                            int px = posX >> 19;
                            int py = posY >> 19;
                            // The stage top row in tiles. A stored 0 lets every probe pass this
                            // test.
                            int floorTop = data[stageIdx * 10 + 1] >> 3;
                            boolean ok = true;
                            int probe = 1;
                            // Climbing needs each of the 4 tiles above to be at or below the stage
                            // top row (map.sections entry 1) and to have bits 1 and 4 clear.
                            while (ok && probe <= 4) {
                                ok = ok && py - probe >= floorTop;
                                ok = ok && (map.tileAt(px, py - probe) & 5) == 0;
                                probe++;
                            }
                            if (ok) {
                                // Moves up 8 pixels, one tile, then plays the pull-up, which adds
                                // the 10-pixel forward step when it ends.
                                setPosY(posY - (8 << FP_SHIFT));
                                setState(1048576);
                            }
                        }
                    }
                }
                break;

                // Climbing down. Bit 8 mirrors back into climbing. When the animation ends, the
                // rider hangs from the bar again with pendingJump cleared, so there is no snap.
                case 33554432: {
                    if ((flags & 8) != 0) {
                        verticalSpeed = 0;
                        short frame = animation.frame;
                        setState(16777216);
                        animation.setFrame(animation.getFrameCount() - frame - 1);
                        flags &= ~8;
                    }

                    if (!playing) {
                        setState(8388608);
                        animation.setFrame(1);
                        pendingJump = false;
                    }
                }
                break;

                // Wall hang. The first update snaps to the tile edge with the box hanging below it
                // (+ boundsBottom). Every path ends with flags = 0, so any input not acted on this
                // update is dropped.
                case 67108864: {
                    if (pendingJump) {
                        pendingJump = false;
                        if (dir == 2) {
                            setPosX((tileX << 3) << 16);
                            posY = (((tileY << 3) - 1) << 16) + boundsBottom;
                        } else {
                            setPosX(((tileX << 3) + 7) << 16);
                            posY = (((tileY << 3) - 1) << 16) + boundsBottom;
                        }
                    }

                    if ((flags & 8) != 0) {
                        TileMap map = stage.getTileMap();
                        int col = posX >> 19;
                        // The row 3 pixels above the head, where the next handhold would be.
                        int row = posY + boundsTop - (3 << FP_SHIFT) >> 19;
                        // Continuing the climb needs bit 2 there or an empty tile. pitchOffset
                        // starts at the first frame of the half of animation 18 in use.
                        if ((map.tileAt(col, row) & 2) != 0 || map.tileAt(col, row) == 0) {
                            setState(134217728);
                            pitchOffset = inverted ? 4 : 0;
                            flags &= ~8;
                        }
                    } else if ((flags & 1) != 0) {
                        if (dir == 2) {
                            verticalSpeed = -dashSpeed;
                            setPosX(posX - (boundsRight >> 1));
                            dir = 1;
                            setState(64);
                        }
                        flags &= ~1;
                    } else if ((flags & 2) != 0) {
                        if (dir == 1) {
                            verticalSpeed = dashSpeed;
                            setPosX(posX + (boundsRight >> 1));
                            dir = 2;
                            setState(64);
                        }
                        flags &= ~2;
                    } else if ((flags & 4) != 0) {
                        // Bit 4 also lets go, jumping away from the wall in the direction opposite
                        // to dir.
                        if (dir == 1) {
                            verticalSpeed = dashSpeed;
                            setPosX(posX + (boundsRight >> 1));
                            dir = 2;
                        } else {
                            setPosX(posX - (boundsRight >> 1));
                            dir = 1;
                            verticalSpeed = -dashSpeed;
                        }
                        setState(64);
                        flags &= ~4;
                    }

                    flags = 0;
                }
                break;

                // Wall climb. While the animation plays and the head is not above the stage top,
                // each new frame either raises the rider 3 pixels onto another bit 2 handhold or,
                // where bits 1 and 4 are clear, places the rider on that row and starts the
                // pull-up. When the animation ends, the rider goes back to the wall hang using the
                // first half of the frames.
                case 134217728: {
                    if (playing) {
                        TileMap map = stage.getTileMap();
                        int stageIdx = GameScreen.getStage();
                        int floorTop = map.sections[stageIdx * 10 + 1] >> 3;

                        if ((posY + boundsTop - (3 << FP_SHIFT)) >> 19 >= floorTop) {
                            short frame = animation.frame;
                            // True once the frame has left the half the climb started in: above 3
                            // when not inverted, 3 or below when inverted. The rider then returns
                            // to the wall hang using the second half of the frames.
                            if ((frame > 3 || inverted) && (frame <= 3 || !inverted)) {
                                inverted = true;
                                setState(67108864);
                                pendingJump = false;
                                flags = 0;
                            } else if (frame != pitchOffset) {
                                int col = posX >> 19;
                                int row = (posY + boundsTop - (3 << FP_SHIFT)) >> 19;
                                if ((map.tileAt(col, row) & 2) != 0) {
                                    posY -= (3 << FP_SHIFT);
                                    pitchOffset = frame;
                                } else if ((map.tileAt(col, row) & 5) == 0) {
                                    // (row << 3) + 7 is the bottom pixel of that tile row.
                                    setPosY(((row << 3) + 7) << FP_SHIFT);
                                    setState(1048576);
                                }
                            }
                        }
                    } else {
                        inverted = false;
                        setState(67108864);
                        pendingJump = false;
                        flags = 0;
                    }
                }
                break;

                // Crawl start. It moves like the walk start. The same direction past frame 1
                // enters the crawl loop, the opposite direction turns back to crouch, and bit 8
                // tries to stand up. On the left side 0x09 clears bits 1 and 8 together.
                case 268435456: {
                    if (dir == 1) {
                        shiftBy(-(baseSpeed * dt >> 2));
                    } else {
                        shiftBy(baseSpeed * dt >> 2);
                    }

                    if ((flags & 1) != 0) {
                        if (dir == 1) {
                            if ((flags & 8) != 0) {
                                setState(1024);
                                flags &= ~0x09;
                            }
                            if (state == 268435456) {
                                if (animation.frame > 1) {
                                    setState(536870912);
                                }
                            }
                        } else {
                            dir = 1;
                            setState(256);
                        }
                        flags &= ~1;
                    } else if ((flags & 2) != 0) {
                        if (dir == 2) {
                            if ((flags & 8) != 0) {
                                setState(1024);
                                flags &= ~8;
                            }
                            if (state == 268435456) {
                                if (animation.frame > 1) {
                                    setState(536870912);
                                }
                            }
                        } else {
                            dir = 2;
                            setState(256);
                        }
                        flags &= ~2;
                    } else if ((flags & 8) != 0) {
                        setState(1024);
                        flags &= ~8;
                    }

                    if (state == 268435456) {
                        if (!playing) {
                            setState(256);
                        }
                    }
                }
                break;

                // Crawl loop. It moves the full baseSpeed * dt while 2 pixels are free, stops at
                // walls or when the animation ends, and turns or stands on input. The state ==
                // 536870912 checks skip the move once a transition has happened.
                case 536870912: {
                    if (!playing) {
                        setState(256);
                        flags = 0;
                    } else if (dir == 1) {
                        if ((flags & 2) != 0) {
                            dir = 2;
                            setState(256);
                            flags = 0;
                        } else if ((flags & 8) != 0) {
                            setState(1024);
                            flags &= ~8;
                        }

                        if (state == 536870912) {
                            if (canMoveBy(-2)) {
                                shiftBy(-baseSpeed * dt);
                            } else {
                                setState(256);
                            }
                        }
                    } else {
                        if ((flags & 1) != 0) {
                            dir = 1;
                            setState(256);
                            flags = 0;
                        } else if ((flags & 8) != 0) {
                            setState(1024);
                            flags &= ~8;
                        }

                        if (state == 536870912) {
                            if (canMoveBy(2)) {
                                shiftBy(baseSpeed * dt);
                            } else {
                                setState(256);
                            }
                        }
                    }
                }
                break;
                // Crash. It plays out, then idle. handleEvent turns an attack press during it into
                // action 7.
                case 1073741824: {
                    if (!playing) {
                        setState(1);
                    }
                }
                break;
                default:
                    break;
            }
        }

        // ground and wall checks for walking and combo states
        if ((state & 0x3000210f) != 0) {
            TileMap map = stage.getTileMap();
            if (dir == 2) {
                // When hasGround reports nothing for the box moved 8 pixels ahead and 1 pixel
                // down, posX is snapped so the box's leading edge sits on that tile column's
                // boundary. posY goes one pixel above the row under the feet.
                if (!map.hasGround((posX + boundsLeft >> 16) + 8,
                        (posY + boundsTop >> 16) + 1,
                        boundsRight >> 16,
                        boundsBottom >> 16)) {
                    int wallTx = (posX + boundsLeft >> 16) + 8 >> 3;
                    int floorTy = 1 + (posY + boundsTop + boundsBottom >> 19);
                    setPosX((wallTx << 3 << 16) - boundsLeft);
                    posY = (floorTy << 3) - 1 << 16;
                }
            } else if (dir == 1
                    && !map.hasGround((posX + boundsLeft >> 16) - 8,
                            (posY + boundsTop >> 16) + 1,
                            boundsRight >> 16,
                            boundsBottom >> 16)) {
                // Mirror for dir 1. The wall column comes from the box's right edge minus 8
                // pixels, and X is set so the right edge ends at that tile's last pixel.
                int wallTx = (posX + boundsLeft + boundsRight >> 16) - 8 >> 3;
                int floorTy = 1 + (posY + boundsTop + boundsBottom >> 19);
                setPosX(((wallTx << 3) + 7 << 16) - (boundsLeft + boundsRight));
                setPosY((floorTy << 3) - 1 << 16);
            }

            boolean comboState = state == 256 || state == 512 || state == 268435456
                    || state == 536870912;

            if (!map.hasGround(
                    posX + boundsLeft >> 16,
                    (posY + boundsTop >> 16) + 1,
                    boundsRight >> 16,
                    boundsBottom >> 16)) {
                // Walking off an edge normally starts a fall. While running, starting or stopping
                // a run, or in a combo, a drop of more than FALL_TOLERANCE (4) tiles makes the
                // rider hang from the edge instead.
                if (state != 4 && !comboState && !isRunning() && !isStartingOrStopping()
                        || groundY() - posY >> 19 <= FALL_TOLERANCE) {
                    // Nudging down 1 pixel before falling makes the fall's first step start below
                    // the edge row.
                    posY += 0x10000;
                    setState(64);
                } else {
                    // hang from the edge that was walked off
                    tileY = 1 + (posY + boundsTop + boundsBottom >> 19);
                    tileX = dir == 2
                            ? posX + boundsLeft >> 19
                            : posX + boundsLeft + boundsRight >> 19;
                    if (dir == 2) {
                        setPosX(tileX << 3 << 16);
                        setPosY((tileY << 3) - 1 << 16);
                    } else {
                        setPosX((tileX << 3) + 7 << 16);
                        setPosY((tileY << 3) - 1 << 16);
                    }
                    flags = 0;
                    setState(2097152);
                }
            }
        }

        // tackle a nearby enemy in front while running
        if (unlockedFirst && cooldownTimer >= TACKLE_COOLDOWN && (isRunning() || isStartingOrStopping())) {
            Actor2[] actors = this.stage.getActors();
            boolean targetFound = false;
            for (int i = 0; i < actors.length; i++) {
                Actor target = actors[i];
                if ((target.getKind() == -2 || target.getKind() == -3 || target.getKind() == -4 || target.getKind() == -5)
                        && !((Door) target).isOpen()
                        && target != this && target.isAlive() && !target.isDead() && !target.isDying() && target.isActive()
                        && (target.getKind() != -2 && target.getKind() != -3 || target.getHealth() != target.getMaxHealth())) {
                    int dx = target.getFixedX() - posX;
                    if (Math.abs(target.getFixedY() - posY) >> 16 < 8
                            && (dir == 2 && target.getSide() == 1 && dx > 0 || dir == 1 && target.getSide() == 2 && dx < 0)
                            && Math.abs(dx) < 1245184) {
                        lastTargetId = target.getId();
                        targetFound = true;
                        break;
                    }
                }
            }
            if (targetFound) {
                // Zeroing the cooldown means another tackle cannot start for 4000 ms.
                cooldownTimer = 0;
                setState(CrashedIntoVehicle);
                ((Door) this.stage.getActor(this.lastTargetId)).stop();
            }
        }

        // 0x20002008 covers states 8, 8192 and 536870912. Input in these states lasts one update,
        // so running and crawling continue only while handleEvent keeps setting the bits.
        if ((state & 0x20002008) != 0) {
            super.flags = 0;
        }

        if (state != 16384 && this.state != 32768) {
            if (health <= 0) {
                // 0xfa0000 covers the dive and the hang and climb states 524288 to 8388608. At
                // zero health in those states the rider is not switched to dying here. onCollide
                // instead makes a hanging rider fall first.
                if ((state & 0xfa0000) == 0) {
                    setState(16384);
                }
            } else if (stage.getPlayer().getHealth() < stage.getPlayer().getMaxHealth()) {
                pointsTimer += dt;
                if (pointsTimer >= 800) {
                    health += 100 + GameCanvas.getHighScoreLevel() * 20;
                    pointsTimer = 0;
                    if (stage.getPlayer().getHealth() >= stage.getPlayer().getMaxHealth()) {
                        health = stage.getPlayer().getMaxHealth();
                        stage.setTopEffect((byte) 1);
                        setMoveMode((byte) 0);
                    }
                }
            }
        }

        // Milliseconds since the last setState. updateAirMotion builds the jump and fall heights
        // from it.
        stateTime += dt;
    }

    /** Returns whether the body can move horizontally by the given pixel step. */
    private final boolean canMoveBy(int step) {
        // Returns true when the shifted box touches no cell of layer 1, so a true
        // result here means free to move.
        return !stage.getTileMap().touches(
                (posX + boundsLeft >> 16) + step,
                posY + boundsTop >> 16,
                boundsRight >> 16,
                boundsBottom >> 16,
                1);
    }

    /**
     * Returns true if the box one body-height up and 10 px ahead touches no
     * solid tile along its outline.
     */
    private final boolean isFalling() {
        int y = posY;
        int x;
        if (dir == 2) {
            // 655360 is 10 pixels ahead in the facing direction, the same step the pull-up takes
            // when it ends.
            x = posX + 655360;
        } else {
            x = posX - 655360;
        }
        TileMap map = stage.getTileMap();
        int x1 = x + boundsLeft >> FP_SHIFT;
        // The probe box sits one body height higher, from 52 to 26 pixels above the shifted posY.
        int y1 = y + boundsTop - boundsBottom >> FP_SHIFT;
        int x2 = x1 + (boundsRight >> FP_SHIFT);
        int y2 = y1 + (boundsBottom >> FP_SHIFT);
        boolean solid = false;
        outline:
        {
            // Walks the outline clockwise in 4-pixel steps: top, right, bottom, left. It stops at
            // the first tile with bit 1.
            for (int px = x1; px < x2; px += 4) {
                if ((map.tileAt(px >> 3, y1 >> 3) & 1) != 0) {
                    solid = true;
                    break outline;
                }
            }
            for (int py = y1; py < y2; py += 4) {
                if ((map.tileAt(x2 >> 3, py >> 3) & 1) != 0) {
                    solid = true;
                    break outline;
                }
            }
            for (int px = x2; px > x1; px -= 4) {
                if ((map.tileAt(px >> 3, y2 >> 3) & 1) != 0) {
                    solid = true;
                    break outline;
                }
            }
            for (int py = y2; py > y1; py -= 4) {
                if ((map.tileAt(x1 >> 3, py >> 3) & 1) != 0) {
                    solid = true;
                    break outline;
                }
            }
        }
        // True when the outline found nothing solid. The hang states use this to allow a pull-up.
        return !solid;
    }

    /**
     * Jump and fall physics for states 32 and 64.
     */
    private final void updateAirMotion(int dt) {
        // The grab is tried before the landing, and either success ends this frame's air motion.
        if ((state & 0x60) != 0) {
            if (tryGrabLedge()) return;
            if (tryLand()) return;
        }

        // A direction press in the air only takes effect when there is no horizontal speed yet.
        // Turning restarts the same air animation at the saved frame, clamped to the last frame.
        if (verticalSpeed == 0) {
            if ((super.flags & 1) != 0) {
                AnimationState animState = this.animation;
                if (this.dir != 1) {
                    setDirection((byte) 1);
                    short savedFrame = animState.frame;
                    playAnim(this.state == 32 ? 6 : 7, false, false, SpriteSheet.LEFT);
                    int lastFrame = animState.getFrameCount() - 1;
                    animState.setFrame(lastFrame < savedFrame ? lastFrame : savedFrame);
                }

                if (this.verticalSpeed == 0) {
                    this.verticalSpeed = -this.dashSpeed;
                }

                // Clearing the direction and jump bits stops a still-set key from acting again
                // next frame.
                super.flags &= ~1;
                super.flags &= ~8;
            } else if ((super.flags & 2) != 0) {
                AnimationState animState = this.animation;
                if (this.dir != 2) {
                    setDirection((byte) 2);
                    short savedFrame = animState.frame;
                    playAnim(this.state == 32 ? 6 : 7, false, false, SpriteSheet.RIGHT);
                    int lastFrame = animState.getFrameCount() - 1;
                    animState.setFrame(lastFrame < savedFrame ? lastFrame : savedFrame);
                }

                if (this.verticalSpeed == 0) {
                    this.verticalSpeed = this.dashSpeed;
                }

                super.flags &= ~2;
                super.flags &= ~8;
            }
        }

        // Horizontal motion uses verticalSpeed as a speed per millisecond.
        if (verticalSpeed != 0) {
            shiftBy(verticalSpeed * dt);
        }

        boolean reachedPeak = false;
        int velocityTerm = 0;
        // g * t * t / 2 in 16.16. For example, 100 ms of falling gives 32 * 10000 / 2 = 160000,
        // about 2.4 pixels.
        int gravityTerm = this.gravity * this.stateTime * this.stateTime >> 1;

        // ── State 32: peak detection ──
        if (this.state == 32) {
            int vy = jumpVelocity;
            // The upward velocity vy + g*t turns positive after the peak. The rider is then moved
            // to the exact peak height and switched to falling, which rebases restPos there and
            // resets stateTime, so the fall starts from rest at the peak.
            if (vy + this.gravity * this.stateTime > 0) {
                int peakTicks = -vy / this.gravity;
                moveBy(restPos + vy * peakTicks + (this.gravity * peakTicks * peakTicks >> 1) - this.posY);
                reachedPeak = true;
                this.setState(64);
            } else {
                velocityTerm = vy * this.stateTime;
            }
        }

        if (!reachedPeak) {
            int saveY = this.posY;
            // Target height restPos + vy*t + g*t*t/2, minus the current posY. While falling,
            // velocityTerm is 0, so it is a drop from rest at restPos.
            int dyMove = restPos + velocityTerm + gravityTerm - this.posY;
            int prevTicks = this.stateTime;

            moveBy(dyMove);

            // The step just landed. This checks whether only one foot is supported.
            if (this.state == 262144) {
                TileMap map = stage.getTileMap();
                int quarter = boundsRight >> 2;
                // The probe is the middle half of the box: a quarter of the width, 4 pixels, is
                // trimmed from each side.
                if (!map.hasGround(posX + boundsLeft + quarter >> 16,
                        (this.posY + this.boundsTop >> 16) + 1,
                        boundsRight - (quarter << 1) >> 16,
                        boundsBottom >> 16)) {
                    // landed on an edge: slide off if only one foot is on ground
                    int footRow = ((this.posY + this.boundsTop + boundsBottom >> 16) + 1) >> 3;
                    boolean leftGround = (map.tileAt(posX + boundsLeft >> 19, footRow) & 5) != 0;
                    boolean rightGround = (map.tileAt(posX + boundsLeft + boundsRight >> 19, footRow) & 5) != 0;
                    // Exactly one foot tile with bit 1 or 4 means the landing was on an edge. The
                    // rider shifts a quarter width and restarts the fall from the pre-landing
                    // height, so it lands on the next step.
                    if (leftGround ^ rightGround) {
                        if (leftGround) {
                            if (!map.hasGround(posX + boundsLeft + quarter >> 16, (this.posY + this.boundsTop >> 16) + 1, boundsRight >> 16, boundsBottom >> 16)) {
                                shiftBy(quarter);
                            }
                        } else if (!map.hasGround(posX + boundsLeft - quarter >> 16, (this.posY + this.boundsTop >> 16) + 1, boundsRight >> 16, boundsBottom >> 16)) {
                            shiftBy(-quarter);
                        }
                        posY = saveY;
                        this.stateTime = prevTicks;
                        this.setState(64);
                        moveBy(dyMove);
                    }
                } else if ((map.tileAt((posX >> 16) + (this.dir == 2 ? -4 : 4) >> 3, (this.posY >> 19) + 1) & 5) == 0) {
                    this.setState(4);
                    this.baseSpeed = 8704;
                }
            }
        }

        // ── Falling onto other actors ──
        if (this.state == 64) {
            Actor2[] actors = this.stage.getActors();
            for (int scan = 0; scan < actors.length; scan++) {
                Actor2 other = actors[scan];
                // Only the first colliding actor is handled, and any non-enemy hit ends the scan.
                // Landing on type -2 kills it outright; other enemy types take 200 damage. An enemy
                // already beaten is passed to collide, which ignores it, so a stomp counts once.
                if (other != this && this.collidesWith(other)) {
                    if (other.getKind() != -3 && other.getKind() != -2 && other.getKind() != -4 && other.getKind() != -5) {
                        return;
                    }
                    if (other.getKind() == -2 && !other.isDead()) {
                        other.health = 0;
                        ((Door) other).setState(16384, 15);
                        this.stage.recordHit(this.stage.isGaugeLevel() && ((Door) other).alarmed);
                        return;
                    }
                    ((Door) other).collide(200, this, 1);
                    return;
                }
            }
            // Ends the stomp scan, which only runs while falling.
            return;
        }
    }

    /**
     * Chains a queued follow-up action, or finishes the current one.
     */
    private void processPending() {
        // Codes 5, 3 and 7 never chain.
        if (stateCode == 5 || stateCode == 3 || stateCode == 7) {
            finishAction();
            return;
        }
        if (!pendingAction) {
            finishAction();
            return;
        }
        pendingAction = false;
        // If lastState is 4 and unlockedThird is false, or any other value, nothing starts and
        // pendingAction is already false. The next update calls this again and ends with
        // finishAction.
        if (lastState == 0) {
            stateCode = (byte) 1;
            sendStateAnim();
        } else if (lastState == 1) {
            stateCode = (byte) 4;
            sendStateAnim();
        } else if (lastState == 4 && unlockedThird) {
            stateCode = (byte) 3;
            sendStateAnim();
        }
    }

    private final void finishAction() {
        // The crouch attack (code 5) returns to crouch, every other action to idle. stateCode -1
        // then hides the action from getStateCode.
        if (stateCode == 5) {
            setState(256);
        } else {
            setState(1);
        }
        stateCode = (byte) -1;
        pendingAction = false;
    }

    // ────────────────────────────────────────────
    // Input
    // ────────────────────────────────────────────

    private boolean isTargetInRange() {
        // Any exception while looking up or reading the locked target makes the answer false.
        try {
            Actor target = stage.getActor(lockedTarget);
            if (target.isDead() || target.isDying() || !target.isActive()) {
                lockedTarget = -129;
                return false;
            }
            int dx = target.getFixedX() - posX;
            // In range means within 8 pixels vertically and under 20 pixels (1310720) ahead, with
            // the target facing the rider. That is 1 pixel more than the tackle scan allows.
            if (Math.abs(target.getFixedY() - posY) >> 16 >= 8
                    || (dir != 2 || target.getSide() != 1 || dx <= 0) && (dir != 1 || target.getSide() != 2 || dx >= 0)
                    || Math.abs(dx) >= 1310720) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void handleEvent(int keys) {
        // On vehicle stages, input is ignored while stunned or while the vehicle reports action
        // flag 32768 or 16384.
        if (GameScreen.isVehicleStage() && state == 8192) {
            return;
        }
        if (GameScreen.isVehicleStage() && (stage.getVehicle().getActionFlag() == 32768 || stage.getVehicle().getActionFlag() == 16384)) {
            return;
        }
        // Attack keys. 0x81f covers idle, fidget, walk start, run, stop and block.
        if ((keys & 0x1020) != 0) {
            boolean grounded = (state & 0x81f) != 0;
            // A press during the crash starts action 7 and hits the tackled actor directly. The
            // cooldown is set to its limit, so the tackle scan can run again on the next update.
            if (state == CrashedIntoVehicle) {
                stateCode = (byte) 7;
                sendStateAnim();
                stage.getActor(lastTargetId).onCollide(getActionDamage(), this);
                cooldownTimer = TACKLE_COOLDOWN;
            }
            // The locked strike runs even right after the crash above, since code 7 is not 3. It
            // replaces action 7 with action 8 and releases the lock.
            if (unlockedSecond && isTargetInRange() && !isInTrick() && stateCode != 3) {
                stateCode = (byte) 8;
                sendStateAnim();
                stage.getActor(lockedTarget).onCollide(getActionDamage(), this);
                lockedTarget = -129;
            } else if (state != 4096) {
                if (isInTrick() || grounded) {
                    if (actionTimer >= COMBO_WINDOW_END) {
                        pendingAction = false;
                        queueAttack(isInTrick());
                    } else if (actionTimer >= COMBO_WINDOW_START) {
                        pendingAction = true;
                        queueAttack(isInTrick());
                    }
                }
            } else if (state == 4096 && actionTimer >= COMBO_WINDOW_START) {
                pendingAction = true;
            }
            // 4128 is 0x1020, the same attack key bits tested above.
            GameCanvas.clearKeyFlags(4128);
            return;
        }
        if ((keys & 0x400) != 0) {
            // Block can start only from states 1 to 16, and 800 ms after the last block or crash.
            if ((state & 0x1f) != 0 && state != 2048 && slideTimer >= 800) {
                setState(2048);
            }
            GameCanvas.clearKeyFlags(1024);
            return;
        }
        // Direction keys set one direction bit and clear the other and bit 4, but only in the
        // states in mask 0x3cce0b3f. During the crash, pressing toward dir is ignored.
        if ((keys & 0x8010) != 0) {
            if ((state & 0x3cce0b3f) != 0) {
                super.flags |= 1;
                super.flags &= ~2;
                super.flags &= ~4;
            }
            if (state == CrashedIntoVehicle && dir == 1) {
                super.flags &= ~1;
            }
        } else if ((keys & 0x10040) != 0) {
            if ((state & 0x3cce0b3f) != 0) {
                super.flags |= 2;
                super.flags &= ~1;
                super.flags &= ~4;
            }
            if (state == CrashedIntoVehicle && dir == 2) {
                super.flags &= ~2;
            }
        }
        // Jump keys 0x2004 set bit 8 and cancel bit 4. Crouch keys 0x4100 set bit 4 and cancel bit
        // 8, each only in states that read it.
        if ((keys & 0x2004) != 0) {
            if ((state & 0x3fc80b1f) != 0) {
                super.flags |= 8;
                super.flags &= ~4;
            }
        } else if ((keys & 0x4100) != 0 && (state & 0xdca091f) != 0) {
            super.flags |= 4;
            super.flags &= ~8;
        }
        // Keys 2 and 8 set a jump and a direction together. Key 2 returns early, so nothing after
        // it runs.
        if ((keys & 2) != 0) {
            if ((state & 0x30000B3F) != 0) {
                super.flags |= 8;
                super.flags |= 1;
                super.flags &= ~2;
                super.flags &= ~4;
                return;
            }
        } else if ((keys & 8) != 0 && (state & 0x30000B3F) != 0) {
            super.flags |= 8;
            super.flags |= 2;
            super.flags &= ~1;
            super.flags &= ~4;
        }
    }

    /**
     * Starts the animation for the given state, stores it and updates the
     * vertical hit bounds.
     *
     * @param newState the new state constant to apply
     */
    public final void setState(int newState) {
        // Only listed states play an animation. Any other value is just stored. Every call resets
        // stateTime and recomputes the vertical box for the new state.
        int orientation = dir == 1 ? SpriteSheet.LEFT : SpriteSheet.RIGHT;
        switch (newState) {
            case 1:
                playAnim(0, false, true, orientation);
                verticalSpeed = 0;
                frameCounter = 0;
                break;
            case 2:
                playAnim(1, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 4:
                playAnim(2, true, false, orientation);
                verticalSpeed = 0;
                baseSpeed = 4352;
                break;
            case 8:
                playAnim(3, true, true, orientation);
                verticalSpeed = 0;
                baseSpeed = 4352;
                break;
            case 16:
                playAnim(4, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 32:
                playAnim(6, true, false, orientation);
                // restPos and jumpStartPos both start at the launch height. isAboveJumpStart
                // compares posY against jumpStartPos to tell rising from falling.
                jumpStartPos = posY;
                restPos = posY;
                break;
            case 64:
                // Entering the fall straight from a jump keeps the launch height in jumpStartPos,
                // so isAboveJumpStart stays true until the rider drops below it.
                if (this.state != 32 && this.state != 64) {
                    jumpStartPos = posY;
                }
                restPos = posY;
                playAnim(7, true, false, orientation);
                break;
            case 128:
                playAnim(19, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 256: {
                playAnim(20, false, true, orientation);
                verticalSpeed = 0;
                break;
            }
            case 512:
                playAnim(21, true, false, orientation);
                verticalSpeed = 0;
                break;
            // Stand-up and jump windup look for a tile over a 16-pixel strip at the head, 8 pixels
            // left and 26 pixels up. If one is found, setState returns before storing the state,
            // so callers check state afterwards.
            case 1024: {
                int headX = posX - 524288 >> FP_SHIFT;
                int headY = posY - 1703936 >> FP_SHIFT;
                if (!stage.getTileMap().tileAt(headX, headY, 16, 1)) {
                    playAnim(19, true, false, orientation);
                    verticalSpeed = 0;
                    frameCounter = 0;
                    break;
                }
                return;
            }
            case 2048:
                slideTimer = 0;
                playAnim(34, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 16384:
                playAnim(35, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 65536: {
                int headX = posX - 524288 >> FP_SHIFT;
                int headY = posY - 1703936 >> FP_SHIFT;
                if (!stage.getTileMap().tileAt(headX, headY, 16, 1)) {
                    verticalSpeed = 0;
                    playAnim(5, true, false, orientation);
                    break;
                }
                return;
            }
            case 131072:
                GameCanvas.getInstance().playSound(22, 1);
                playAnim(8, true, true, orientation);
                verticalSpeed = 0;
                break;
            case 262144:
                playAnim(9, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 524288:
                // The three hang states set pendingJump so their first update completes the snap
                // to tileX and tileY.
                pendingJump = true;
                playAnim(10, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 1048576:
                playAnim(11, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 2097152:
                playAnim(12, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 4194304:
                pendingJump = true;
                playAnim(13, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 8388608:
                pendingJump = true;
                playAnim(14, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 16777216:
                playAnim(15, true, false, orientation);
                verticalSpeed = 0;
                break;
            case 33554432:
                playAnim(16, true, false, orientation);
                verticalSpeed = 0;
                break;
            // Wall hang shows a paused frame of animation 18: 0, or 4 when inverted.
            case 67108864: {
                pendingJump = true;
                playAnim(18, false, false, orientation);
                if (inverted) {
                    animation.setFrame(4);
                } else {
                    animation.setFrame(0);
                }
                animation.playing = false;
                verticalSpeed = 0;
                break;
            }
            case 134217728:
                playAnim(18, false, false, orientation);
                if (inverted) {
                    animation.setFrame(5);
                } else {
                    animation.setFrame(1);
                }
                verticalSpeed = 0;
                break;
            case 268435456:
                playAnim(22, true, false, orientation);
                verticalSpeed = 0;
                baseSpeed = 4352;
                break;
            case 536870912:
                playAnim(23, true, false, orientation);
                verticalSpeed = 0;
                baseSpeed = 4352;
                break;
            case 1073741824:
                slideTimer = 0;
                playAnim(36, true, false, orientation);
                verticalSpeed = 0;
                break;
            default:
                break;
        }

        // The state is stored after the animation starts, so the cases above still see the
        // previous state.
        state = newState;
        stateTime = 0;

        // Trick states use a 32-pixel-tall box centred on posY. Normal states span 26 pixels above
        // and below. Hang states shift the top down by 26 pixels, to posY. Rolling and climbing
        // states set boundsBottom to 0.
        if (isInTrick()) {
            // 1048576 is 16 pixels, so the crouch box spans 16 pixels up from posY with a height
            // of 16. The hang box starts at posY and is 33 pixels tall.
            boundsTop = -1048576;
            boundsBottom = 1048576;
        } else if (isHanging()) {
            this.boundsTop = 0;
            boundsBottom = 2162688;
        } else if ((this.state & 0x1000000) == 0 && (this.state & 0x2000000) == 0) {
            this.boundsTop = -1703936;
            boundsBottom = 1703936;
        } else {
            boundsBottom = 0;
        }
        // Keeps the pixel copies of the box in step with the fixed-point values.
        offsetY = this.boundsTop >> FP_SHIFT;
        sizeH = boundsBottom >> FP_SHIFT;
    }

    public final void resetToIdle() {
        setState(1);
    }

    /**
     * once and loop are passed straight to the animation start, along with the pose's id from
     * animIds.
     */
    private final void playAnim(int index, boolean once, boolean loop, int orientation) {
        animation.start(animIds[index], once, loop, orientation);
    }

    // ────────────────────────────────────────────
    // State machine
    // ────────────────────────────────────────────

    /**
     * Enters the knockback stun state; its length depends on the damage taken
     * and its animation on {@link #pendingState}.
     */
    private void setPendingState(int amount) {
        // For example, 600 damage gives a 500 ms stun. Callers double the damage for some blocked
        // hits, which can reach a longer tier.
        int orientation = dir == 1 ? SpriteSheet.LEFT : SpriteSheet.RIGHT;

        if (amount < 400) {
            stunDuration = 300;
        } else if (amount <= 800) {
            stunDuration = 500;
        } else {
            stunDuration = 800;
        }

        // The state is stored directly, so stateTime and the hit box are left as they were. A
        // pendingState outside 11 to 14 starts no animation and does not reset stateTime.
        state = 8192;
        setMoveMode((byte) 2);
        if (pendingState == 11) {
            stateTimer = 0;
            playAnim(30, true, false, orientation);
            verticalSpeed = 0;
        } else if (pendingState == 12) {
            stateTimer = 0;
            playAnim(31, true, false, orientation);
            verticalSpeed = 0;
        } else if (pendingState == 13) {
            stateTimer = 0;
            playAnim(32, true, false, orientation);
            verticalSpeed = 0;
        } else if (pendingState == 14) {
            stateTimer = 0;
            playAnim(33, true, false, orientation);
            verticalSpeed = 0;
        }
    }

    /**
     * Queues an attack for the next update and sets the matching hit bounds.
     */
    private void queueAttack(boolean trickMode) {
        // In a crouch state the attack is always code 5 and starts on the next update. Otherwise a
        // chained press calls processPending at once, and a fresh press queues code 0 for the next
        // update.
        if (trickMode) {
            needsReset = true;
            stateCode = (byte) 5;
            boundsTop = -1048576;
            boundsBottom = 1048576;
        } else {
            if (pendingAction) {
                processPending();
            } else {
                needsReset = true;
                stateCode = (byte) 0;
            }
            boundsTop = -1703936;
            boundsBottom = 1703936;
        }
        // queueAttack sets the box itself because sendStateAnim stores state 4096 without going
        // through setState.
        offsetY = boundsTop >> FP_SHIFT;
        sizeH = boundsBottom >> FP_SHIFT;
    }

    /**
     * Enters the action state 4096 and starts the animation for the current
     * action code.
     */
    private final void sendStateAnim() {
        // Entering an action resets the action timer and the hit and lunge trackers. The state is
        // set before the -1 check, so code -1 leaves the rider in state 4096 with the old
        // animation.
        actionTimer = 0;
        state = 4096;
        lastSegment = -1;
        lastTrack = -1;
        int orientation = dir == 1 ? SpriteSheet.LEFT : SpriteSheet.RIGHT;

        if (stateCode == -1) {
            return;
        }

        if (stateCode == 5) {
            GameCanvas.getInstance().playSound(2, 1);
            actionTimer = 0;
            playAnim(26, true, false, orientation);
            verticalSpeed = 0;
        } else if (stateCode == 0) {
            GameCanvas.getInstance().playSound(2, 1);
            actionTimer = 0;
            playAnim(24, true, false, orientation);
        } else if (stateCode == 1) {
            GameCanvas.getInstance().playSound(2, 1);
            actionTimer = 0;
            playAnim(25, true, false, orientation);
            verticalSpeed = 0;
        } else if (stateCode == 3) {
            GameCanvas.getInstance().playSound(17, 1);
            actionTimer = 0;
            playAnim(27, true, false, orientation);
            verticalSpeed = 0;
        } else if (stateCode == 4) {
            GameCanvas.getInstance().playSound(2, 1);
            actionTimer = 0;
            playAnim(28, true, false, orientation);
            verticalSpeed = 0;
        } else if (stateCode == 6) {
            actionTimer = 0;
            playAnim(37, true, false, orientation);
            verticalSpeed = 0;
        } else if (stateCode == 7) {
            GameCanvas.getInstance().playSound(17, 1);
            actionTimer = 0;
            playAnim(38, true, false, orientation);
            verticalSpeed = 0;
        } else if (stateCode == 8) {
            actionTimer = 0;
            playAnim(29, true, false, orientation);
            verticalSpeed = 0;
        }
        // Recorded for processPending to choose the next link in the chain.
        lastState = stateCode;
    }

    // ────────────────────────────────────────────
    // Collision handling
    // ────────────────────────────────────────────

    private void takeDamage(int damage) {
        // Damage equal to the remaining health kills too, for example 200 damage at 200 health.
        if (health <= damage) {
            health = 0;
            setState(16384);
        } else {
            health -= damage;
        }
    }

    /** Applies incoming damage from another actor to this Rider. */
    public final void onCollide(int damage, Actor other) {
        // Kinds 20 to 22, 25 and 28 are hazards. They and kinds 29 to 31 and -14 to -16 get
        // through a block.
        int otherType = other.getKind();
        boolean hazard = otherType == 25 || otherType == 28 || otherType == 20 || otherType == 21 || otherType == 22;
        boolean unblockable = hazard | (otherType == 31 || otherType == 30 || otherType == 29
                || otherType == -15 || otherType == -16 || otherType == -14);

        // While blocking, most hits are stopped or answered with a push. Enemy kinds -2 to -5 are
        // blocked unless they hit from 8 or more pixels below.
        if (state == 2048 && !unblockable) {
            // blocking
            if (other.getKind() != -3 && other.getKind() != -2
                    && other.getKind() != -4 && other.getKind() != -5) {
                if (other.getKind() == 0) {
                    // Kind 0 is stopped only when its getStage() is 1 and isFacingVehicle holds.
                    // Otherwise the stun length uses double damage.
                    if (((Controllable2) other).getStage() == 1 && isFacingVehicle()) {
                        GameCanvas.getInstance().playSound(21, 1);
                        return;
                    }
                    takeDamage(damage);
                    if (isInTrick()) {
                        pendingState = 13;
                    } else {
                        pendingState = 11;
                    }
                    pushSpeed = 655360;
                    moveHorizontal(other.dir == 2 ? pushSpeed : -pushSpeed);
                    setPendingState(damage << 1);
                    GameCanvas.getInstance().playSound(0, 1);
                    GameCanvas.getInstance().vibrate(100);
                    return;
                }
                if (other.getKind() == 1) {
                    if (((Controllable2) other).getStage() != 0 && isFacingVehicle()) {
                        GameCanvas.getInstance().playSound(21, 1);
                        return;
                    }
                    takeDamage(damage);
                    if (isInTrick()) {
                        pendingState = 13;
                    } else {
                        pendingState = 11;
                    }
                    if (((Controllable2) other).getStage() == 0) {
                        // For kind 1 at stage 0 the push is 28 pixels (1835008) or 33 pixels
                        // (2162688) minus the horizontal gap. For example, a 10-pixel gap while
                        // facing the vehicle gives an 18-pixel push.
                        pushSpeed = (isFacingVehicle() ? 1835008 : 2162688) - Math.abs(other.posX - posX);
                    } else {
                        pushSpeed = 458752;
                    }
                    moveHorizontal(other.dir == 2 ? pushSpeed : -pushSpeed);
                    setPendingState(damage);
                    GameCanvas.getInstance().playSound(0, 1);
                    GameCanvas.getInstance().vibrate(100);
                    return;
                }
                if (other.getKind() == 2) {
                    Controllable2 shooter = (Controllable2) other;
                    if (shooter.getStage() != 2 && isFacingVehicle()) {
                        GameCanvas.getInstance().playSound(21, 1);
                        return;
                    }
                    takeDamage(damage);
                    if (isInTrick()) {
                        pendingState = 13;
                    } else {
                        pendingState = 11;
                    }
                    pushSpeed = 655360;
                    moveHorizontal(other.dir == 2 ? pushSpeed : -pushSpeed);
                    setPendingState(damage);
                    GameCanvas.getInstance().playSound(0, 1);
                    GameCanvas.getInstance().vibrate(100);
                    return;
                }
                // Kinds -17/-18, -20/-21 and -22/-23 come in pairs pushing opposite ways. A block
                // holds against -17 while dir is 2 and against -18 while dir is 1. Any kind not
                // handled above is absorbed with no effect.
                if (other.getKind() != -20 && other.getKind() != -21) {
                    if (other.getKind() != -17 && other.getKind() != -18) {
                        if (other.getKind() == -22 || other.getKind() == -23) {
                            takeDamage(damage);
                            if (isInTrick()) {
                                pendingState = 13;
                            } else {
                                pendingState = 11;
                            }
                            pushSpeed = 655360;
                            moveHorizontal(other.getKind() == -22 ? -pushSpeed : pushSpeed);
                            setPendingState(damage);
                        }
                    } else if ((other.getKind() != -17 || dir != 2) && (other.getKind() != -18 || dir != 1)) {
                        takeDamage(damage);
                        pendingState = 11;
                        pushSpeed = 327680;
                        moveHorizontal(other.getKind() == -17 ? -pushSpeed : pushSpeed);
                        setPendingState(damage);
                        return;
                    }
                    return;
                }
                // Blocking -20 while dir is 2, or -21 while dir is 1, scores 5 in place of taking
                // damage.
                if (other.getKind() == -20 && dir == 2 || other.getKind() == -21 && dir == 1) {
                    scoreCount += 5;
                    return;
                }
                takeDamage(damage);
                pendingState = 11;
                pushSpeed = 327680;
                moveHorizontal(other.getKind() == -20 ? -pushSpeed : pushSpeed);
                setPendingState(damage);
                return;
            }
            // An enemy 8 or more pixels below gets through the block. The push uses whatever
            // pushSpeed was last stored.
            if ((other.posY - posY) >> FP_SHIFT >= 8) {
                takeDamage(damage);
                pendingState = 11;
                moveHorizontal(other.dir == 2 ? pushSpeed : -pushSpeed);
                setPendingState(damage << 1);
                GameCanvas.getInstance().playSound(0, 1);
                GameCanvas.getInstance().vibrate(100);
                return;
            }
            // turn to face the attacker
            if (other.getSide() == 1) {
                if (dir == 1) {
                    dir = 2;
                    setState(2048);
                } else {
                    dir = 2;
                }
                GameCanvas.getInstance().playSound(21, 1);
                return;
            }
            if (dir == 2) {
                dir = 1;
                setState(2048);
            } else {
                dir = 1;
            }
            GameCanvas.getInstance().playSound(21, 1);
            return;
        }

        // Unblocked hits lose health first. The reaction below depends on the attacker's kind and
        // the current state.
        GameCanvas.getInstance().playSound(0, 1);
        GameCanvas.getInstance().vibrate(100);
        if (health <= damage) {
            health = 0;
            // At zero health in a dive or hang state the rider starts falling. Since state 64 is
            // not excluded from the death check in update, the next update switches to dying.
            if ((state & 0xfa0000) != 0) {
                setState(64);
            } else {
                setState(16384);
            }
        } else {
            health -= damage;
        }

        int dx = this.posX - other.getFixedX();
        boolean inCombo = (state & 0x30000300) != 0;
        boolean onGround = (state & 0x1f) != 0;

        // An already stunned rider only loses health, with no new stun or push.
        if (state == 8192) {
            return;
        }
        try {
            if (otherType == 25 || otherType == 28 || otherType == 20 || otherType == 21 || otherType == 22) {
                GameCanvas.getInstance().playSound(12, 1);
                GameCanvas.getInstance().vibrate(100);
                // Hit by a hazard while airborne or in a hang state, the rider is thrown back at
                // half dash speed, but only on the first or third level.
                if (!inCombo && !onGround && state != 262144 && state != 65536 && state != 2048) {
                    if (!stage.isFirstLevel() && !stage.isThirdLevel()) {
                        return;
                    }
                    if (dir == 1) {
                        verticalSpeed = dashSpeed >> 1;
                    } else {
                        verticalSpeed = -(dashSpeed >> 1);
                    }
                    setState(64);
                    return;
                }
                // On the ground or crouched, a hazard stuns only once stateTimer shows 1000 ms
                // since the last stun.
                if (stateTimer >= 1000) {
                    if (inCombo) {
                        pendingState = 13;
                    } else {
                        pendingState = 11;
                    }
                    pushSpeed = 655360;
                    moveHorizontal(dx >= 0 ? pushSpeed : -pushSpeed);
                    setPendingState(damage);
                    return;
                }
                return;
            }
            if (otherType == 26 || otherType == 23) {
                GameCanvas.getInstance().playSound(12, 1);
                GameCanvas.getInstance().vibrate(100);
                // 0xc000000 covers the wall hang and wall climb. Kinds 26 and 23 throw the rider
                // off to the right, kinds 27 and 24 to the left.
                if ((state & 0xc000000) != 0) {
                    verticalSpeed = dashSpeed >> 1;
                    setPosX(posX + (boundsRight >> 1));
                    dir = 2;
                    setState(64);
                }
            } else if (otherType == 27 || otherType == 24) {
                GameCanvas.getInstance().playSound(12, 1);
                GameCanvas.getInstance().vibrate(100);
                if ((state & 0xc000000) != 0) {
                    verticalSpeed = -(dashSpeed >> 1);
                    setPosX(posX - (boundsRight >> 1));
                    dir = 1;
                    setState(64);
                }
            } else {
                if (other.getKind() == 0) {
                    if (state != 16384) {
                        // Kinds 0, 1 and 2 turn a jump into a fall. Otherwise they stun, with the
                        // push chosen by the attacker's getStage().
                        if ((state & 0x60) != 0) {
                            setState(64);
                            return;
                        }
                        if (isInTrick()) {
                            pendingState = 13;
                        } else {
                            pendingState = 11;
                        }
                        pushSpeed = 0;
                        moveHorizontal(other.dir == 2 ? pushSpeed : -pushSpeed);
                        setPendingState(damage);
                    }
                    return;
                }
                if (other.getKind() == 1) {
                    if (state != 16384) {
                        if ((state & 0x60) != 0) {
                            setState(64);
                            return;
                        }
                        // The local name hides the stage field for the rest of this block.
                        byte stage = ((Controllable2) other).getStage();
                        if (isInTrick()) {
                            pendingState = 13;
                        } else {
                            pendingState = 11;
                        }
                        if (stage == 0) {
                            pushSpeed = (isFacingVehicle() ? 1835008 : 2162688) - Math.abs(other.posX - posX);
                        } else if (stage == 1) {
                            pushSpeed = 458752;
                        } else if (stage == 2) {
                            pushSpeed = 327680;
                        } else if (stage == 3 || stage == 4) {
                            pushSpeed = 131072;
                        }
                        moveHorizontal(other.dir == 2 ? pushSpeed : -pushSpeed);
                        setPendingState(damage);
                    }
                    return;
                }
                if (other.getKind() == 2) {
                    if (state != 16384) {
                        if ((state & 0x60) != 0) {
                            setState(64);
                            return;
                        }
                        if (isInTrick()) {
                            pendingState = 13;
                        } else {
                            pendingState = 11;
                        }
                        pushSpeed = 0;
                        moveHorizontal(other.dir == 2 ? pushSpeed : -pushSpeed);
                        setPendingState(damage);
                    }
                    return;
                }
            }
        } catch (Exception e) {
        }

        // For the remaining attackers, a crouched rider hit 1000 ms or more after its last stun
        // uses variant 13 when facing the attacker's opposite way and 14 otherwise. Only kinds -2
        // to -5 push it back.
        if (inCombo && stateTimer >= 1000) {
            if (dir != other.dir) {
                pendingState = 13;
                if (other.getKind() == -3 || other.getKind() == -2 || other.getKind() == -4 || other.getKind() == -5) {
                    moveHorizontal(dx > 0 ? pushSpeed : -pushSpeed);
                }
            } else {
                pendingState = 14;
            }
            setPendingState(damage);
            return;
        }

        // Standing riders use 11 or 12, swapped for kinds -17, -20 and -22 and by whether the
        // rider and attacker face the same way.
        if (onGround && stateTimer >= 1000) {
            if (dir != other.dir) {
                if (other.getKind() != -17 && other.getKind() != -20 && other.getKind() != -22) {
                    pendingState = 11;
                } else {
                    pendingState = 12;
                }
                if (other.getKind() == -3 || other.getKind() == -2 || other.getKind() == -4 || other.getKind() == -5) {
                    moveHorizontal(dx > 0 ? pushSpeed : -pushSpeed);
                }
            } else if (other.getKind() != -17 && other.getKind() != -20 && other.getKind() != -22) {
                pendingState = 12;
            } else {
                pendingState = 11;
            }
            setPendingState(damage);
            return;
        }

        // While hanging from a ledge or bar, the hit sets the direction bit away from dir, which
        // the hang cases turn into a jump away from the wall.
        if ((state & 0xc80000) != 0) {
            if (dir == 1) {
                flags |= 2;
                flags &= ~1;
                return;
            }
            flags |= 1;
            flags &= ~2;
            return;
        }

        // Any other state just resets the stored push.
        pushSpeed = 0;
    }

    /**
     * Moves the entity horizontally; when the target spot is blocked the push
     * is extended by half the body width.
     */
    private void moveHorizontal(int step) {
        // The probe covers the middle half of the box at the target X. If hasGround reports
        // nothing there, the push grows by half the width in its own direction. For example, a
        // 10-pixel push becomes 18 pixels.
        int targetX = posX + step;
        TileMap map = this.stage.getTileMap();
        int halfW = boundsRight / 2;
        if (!map.hasGround(targetX + boundsLeft + halfW >> 16,
                (posY + boundsTop >> 16) + 1,
                boundsRight - (halfW << 1) >> 16,
                boundsBottom >> 16)) {
            if (step >= 0) {
                shiftBy(step + halfW);
                return;
            }
            shiftBy(step - halfW);
            return;
        }
        shiftBy(step);
    }

    /**
     * Returns true if the rider and the vehicle face different ways and the
     * vehicle is in front of the rider.
     */
    private boolean isFacingVehicle() {
        // getSide of the vehicle is compared with dir, and dx decides whether the vehicle is ahead
        // (dx >= 0 facing dir 2, dx < 0 facing dir 1).
        Actor vehicle = this.stage.getVehicle();
        int dx = vehicle.getFixedX() - this.getFixedX();
        if (this.dir != vehicle.getSide() && ((this.dir == 2 && dx >= 0) || (this.dir == 1 && dx < 0))) {
            return true;
        }
        return false;
    }

    /** Damage dealt by the current action. */
    private int getActionDamage() {
        // Each level adds 30. For example, code 3 at kill level 2 gives 800 + 60 = 860.
        int level = GameCanvas.getKillLevel();
        int amount;

        switch (this.stateCode) {
            case 0:
                amount = 200 + (level * 30);
                break;
            case 1:
                amount = 100 + (level * 30);
                break;
            case 3:
                amount = 800 + (level * 30);
                break;
            case 4:
                amount = 300 + (level * 30);
                break;
            case 5:
                amount = 200 + (level * 30);
                break;
            case 7:
                amount = 800 + (level * 30);
                break;
            case 8:
                amount = 800 + (level * 30);
                break;
            default:
                amount = 100 + (level * 30);
                break;
        }
        return amount;
    }

    public final byte getStateCode() {
        // Outside the action state the code is reported as -1 even if the stateCode field is still
        // set.
        return state == 4096 ? stateCode : (byte) -1;
    }

    public final void setPushSpeed(int step) {
        this.pushSpeed = step;
    }

    public final boolean isCornered(int x) {
        // Only the bound on the facing side is tested, and only while boundsLocked is set.
        if (boundsLocked && ((dir == 1 && x < leftBound) || (dir == 2 && x > rightBound))) {
            return true;
        }
        return false;
    }

    public final void setBounds(int left, int right) {
        // Stores both bounds and turns on the test in isCornered until clearBounds is called.
        leftBound = left;
        rightBound = right;
        boundsLocked = true;
    }

    public final void clearBounds() {
        boundsLocked = false;
    }

    private boolean isStartingOrStopping() {
        // 0x14 covers the walk start (4) and the stop (16).
        return (state & 0x14) != 0;
    }

    public final boolean isInTrick() {
        // 0x30000300 covers crouch (256), crouch fidget (512) and both crawl states. The stun also
        // counts when it came from a crouch (13 or 14), and so does the crouch attack. setState
        // reads this after storing the new state to choose the box.
        return (state & 0x30000300) != 0
                || (state == 8192 && (pendingState == 13 || pendingState == 14))
                || (isInAction() && getStateCode() == 5);
    }

    public final boolean isJumpingOrFalling() {
        // 0x60 covers the jump (32) and the fall (64).
        return (state & 0x60) != 0;
    }

    public final boolean isAboveJumpStart() {
        // A jump counts as above its start for its whole rise. A fall counts only while posY is
        // above the height where the airborne phase began.
        return state == 32 || (state == 64 && posY < jumpStartPos);
    }

    public final boolean isStuck() {
        // 0xc000000 covers the wall hang and the wall climb.
        return (state & 0xc000000) != 0;
    }

    public final boolean isHanging() {
        // 0xc80000 covers the ledge hang and both bar hangs.
        return (state & 0xc80000) != 0;
    }

    public final boolean isSkidding() {
        // 0x2c00000 covers both bar hangs and the climb down.
        return (state & 0x2c00000) != 0;
    }

    public final boolean isRolling() {
        return (state & 0x1000000) != 0;
    }

    public final boolean isHangingOrClimbing() {
        // 0x3c80000 covers the three hang states and both climb directions.
        return (state & 0x3c80000) != 0;
    }

    public final boolean isCrashed() {
        return state == CrashedIntoVehicle;
    }

    public final boolean isDeadAndGone() {
        // True only after the final death animation has ended and update cleared active.
        return state == 32768 && !active;
    }

    private void setMoveMode(byte mode) {
        // Every mode change restarts the mode-2 timer.
        this.moveMode = mode;
        phaseTimer = 0;
    }

    public final boolean isMaxed() {
        // maxCount is 100, so 100 or more counts as full.
        return scoreCount >= maxCount;
    }

    public final int getCountCapped() {
        // Reports at most maxCount even though scoreCount can pass it.
        return isMaxed() ? maxCount : scoreCount;
    }

    public final int getMaxCount() {
        return maxCount;
    }

    public final boolean isRunning() {
        return state == 8;
    }

    /** Ground states: idle, walk, run, stop and block. */
    public final boolean isGrounded() {
        return (state & 0x81f) != 0;
    }

    public final boolean isBlocking() {
        return state == 2048;
    }

    public final boolean isCrouching() {
        // Same mask as the first test in isInTrick, without the stun and attack cases.
        return (state & 0x30000300) != 0;
    }

    public final boolean isDiving() {
        return state == 131072;
    }

    public final boolean isSliding() {
        // 0x3000000 covers climbing up (16777216) and climbing down (33554432).
        return (state & 0x3000000) != 0;
    }

    public final boolean isStill() {
        // Bits 1 and 2: idle and fidget.
        return (state & 3) != 0;
    }

    public final boolean isTurning() {
        // The stop animation and the hang reached by walking off an edge.
        return state == 16 || state == 2097152;
    }

    private boolean isInAction() {
        return state == 4096;
    }

    /** Y (16.16) that shots aim at: the middle of the body box. */
    public final int getTargetY() {
        // With the normal box this is posY - 26 + 13, 13 pixels above posY. With the crouch box it
        // is posY - 8 pixels.
        return posY + boundsTop + (boundsBottom >> 1);
    }

    /** The top horizontal speed, the dash speed. */
    public final int getSpeedCap() {
        return dashSpeed;
    }

    /**
     * Puts the rider back at a section start: position, health, facing, no queued input,
     * standing and shown.
     */
    public final void respawn(int x, int y, int h, byte d) {
        // The position is taken as given in 16.16, and health is not clamped to maxHealth.
        posX = x;
        posY = y;
        health = h;
        dir = d;
        super.flags = 0;
        pendingState = -1;
        active = true;
        // setState runs last so the idle animation and box use the new dir.
        setState(1);
    }
}
