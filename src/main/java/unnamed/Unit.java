/*
 * Runs one pooled actor whose behaviour is picked by a type code: collectables, blocks that can
 * fall and spawn a unit when destroyed, a collapsing platform, projectiles, timed and swinging
 * hazards, beam emitters with the beams they spawn, a tile gate, switches, popups and camera
 * zones. setKind fills the per-type fields and then enters a first state through changeState.
 * update advances the animation and stateTime and moves a small state machine, while changeState
 * carries out the entry work: animations, tile flags, spawning and boxes. Units share the stage's
 * TileMap flags, its hit-box registry and the enemy array. reset undoes tile changes and camera
 * focus when a unit returns to the pool.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Table-driven actor whose behaviour comes from typeCode, chosen in setKind. Positions are 16.16
 * fixed point, so ">> 16" gives pixels and ">> 19" gives 8-pixel tile indices (16 + 3). The
 * spriteFlags bit groups 1024, 64, 256, 512 and 128 pick which branch of update and
 * changeState runs, tested in that order.
 */
public final class Unit extends Actor implements KeyMap {

    /**
     * -128 means "spawn nothing" when the unit finishes; setKind resets it before the switch so
     * a reused unit never carries over a previous spawn.
     */
    private int spawnType = -128;

    /**
     * Animation ids indexed by state role: the 64 group plays 0 and 1 on states 0 and 6, the 256
     * group plays 0 to 3 on states 0 to 3, and the 512 group plays 0, 1, 2 and 3 on states 0, 1, 3
     * and 6. Types 48 to 51 do not assign it, so it keeps the previous array; state 8 never draws
     * it.
     */
    private short[] frames;
    /**
     * Reach of a hazard in pixels from measureClearance. updateSliding uses it as the long side of
     * the 3-pixel-thick hit box.
     */
    private int clearance = 0;
    /**
     * Time a hazard or the swing waits in state 0 before moving on, in the same units as update's
     * i.
     */
    private int idleDelay = 100;
    /**
     * Time in state 1 before the hazard reaches state 3; setKind sets it per type.
     */
    private int warmupTime = 0;
    /**
     * Length of state 3 for the types that time out. It is also the end of state 2, counted from
     * the start of state 3, because entering state 2 keeps the timer.
     */
    private int activeTime = 1000;
    /**
     * Wait of the swing (type 28) in state 2 after a hit before it can hit again.
     */
    private int cooldownTime = 600;
    /**
     * Time spent in state 3 by an emitter or beam. Entering state 3 resets it, and beams cap it at
     * extendDuration.
     */
    private int extendTime = 0;
    /**
     * For emitters 29 to 31 this is how long state 3 lasts before state 6 spawns the beam.
     */
    private int extendDuration = 0;
    /**
     * Hazards 20 to 28 act only while this is true. A type 32 switch clears it for units in its
     * slot, and update then keeps them in state 0.
     */
    private boolean enabled = false;
    /**
     * Swing limits in 16.16 fixed point, read from slotBound of lockedSlot when that is not -1;
     * otherwise they keep their current values.
     */
    private int minX = 0;
    private int maxX = 0;
    /**
     * Swing heading, using the same codes as dir: 2 moves toward maxX and 1 toward minX.
     */
    private byte direction = 2;
    /**
     * Fixed-point speed per unit of i before updateSwing halves it. 2048 * 40 >> 1 = 40960, which
     * is 0.625 pixel for i = 40.
     */
    private int swingSpeed = 2048;
    /**
     * Aimed-shot endpoints, in whole pixels rather than 16.16, captured once in setKind.
     */
    private int startX = 0;
    private int startY = 0;
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Progress of an aimed shot along its horizontal span in pixels. It grows by i / 4 each
     * update.
     */
    private int travel = 0;
    private int travelDistance = 0;
    /**
     * Nearest qualifying unit that cut the beam short in findTarget, or null. blockerY keeps that
     * unit's fixed Y so update can see a falling block move.
     */
    private Unit blocker = null;
    private int blockerY = 0;
    /**
     * Pixel coordinate of the beam's far end: the top for upward types, the right end for
     * rightward ones and the left end for leftward ones. Entering state 3 captures it, and
     * adjustToBlocker and the spawned beam both use it.
     */
    private int edge = 0;

    public Unit(SpriteSheet sheet) {
        super(sheet);
    }

    /**
     * Reconfigures this unit, which may be a reused one, as type i. posX and posY must already
     * hold the spawn point, because several cases read them for tile flags, aiming and clearance.
     * After the switch, spriteFlags is written before changeState, because changeState picks its
     * branch from those flags.
     */
    public final void setKind(int i) {
        GameCanvas canvas = GameCanvas.getInstance();
        SpriteSheet sheet = canvas.getUiAtlas();

        typeCode = (short) i;
        alive = true;
        active = true;
        travel = 0;
        // Stays all zero for types that never call loadSpriteBounds, which leaves the unit with an
        // empty box.
        int bounds[] = {
                0, 0, 0, 0
        };
        int flags = 0;
        int nextState = 0;
        spawnType = -128;

        switch (i) {
            case -25:
            case -24: {
                // Flag 64 with 8. Starting in state 6 makes these one-shot effects: changeState
                // plays frames[1] once and update removes the unit when it ends.
                flags = 72;
                frames = (i == -24 ? KeyMap.leftBlockFrames : KeyMap.rightBlockFrames);
                nextState = 6;
                animation.play(frames[1], false);
                break;
            }
            case -23:
            case -22: {
                // Straight-line projectile: start and target are captured once in pixels, then
                // update interpolates between them by travel / travelDistance.
                travel = 0;
                startX = posX >> 16;
                startY = posY >> 16;
                targetX = super.stage.getPlayer().getFixedX() >> 16;
                targetY = super.stage.getPlayer().getTargetY() >> 16;
                travelDistance = Math.abs(targetX - startX);
                // Forces at least 20 pixels of travel. This also keeps travelDistance nonzero,
                // because update divides by it. The target is placed 20 pixels to the side
                // away from the vehicle.
                if (travelDistance < 20) {
                    travelDistance = 20;
                    if (targetX < super.stage.getVehicle().getFixedX() >> 16)
                        targetX = startX - 20;
                    else
                        targetX = startX + 20;
                }
                flags = 72;
                frames = (i == -22 ? KeyMap.leftAimedShotFrames : KeyMap.rightAimedShotFrames);
                // State 0 makes changeState loop frames[0], which replaces the sequence started
                // two lines below.
                nextState = 0;
                damage = 2;
                animation.play(frames[1], false);
                break;
            }
            case -21:
            case -20: {
                // Bolts get twice the speed of types -17 and -18 in update. The box is taken from
                // frames[1], although state 0 then plays frames[0].
                flags = 72;
                frames = (i == -20 ? KeyMap.leftBoltFrames : KeyMap.rightBoltFrames);
                nextState = 0;
                short animId = frames[1];
                damage = 2;
                animation.play(animId, false);
                loadSpriteBounds(sheet, animId, bounds);
                break;
            }
            case -19:
            case -9:
            case -8: {
                flags = 72;
                // -8 picks spareHitFrames, -9 hitFrames and -19 trickHitFrames.
                frames = (i == -8 ? KeyMap.spareHitFrames : (i == -9 ? KeyMap.hitFrames : KeyMap.trickHitFrames));
                nextState = 6;
                animation.play(frames[1], false);
                break;
            }
            case -18:
            case -17: {
                flags = 72;
                damage = 2;
                frames = (i == -17 ? KeyMap.leftShotFrames : KeyMap.rightShotFrames);
                short animId = frames[0];
                animation.play(animId, false);
                loadSpriteBounds(sheet, animId, bounds);
                // Adds 3 to the last value that setBox receives.
                bounds[3] += 3;
                break;
            }
            case -16: {
                // Flags 520 put beams in the 512 group. They enter state 0 here, but the emitter
                // that spawns one sets its box and moves it to state 3 straight away.
                flags = 520;
                frames = KeyMap.rightBeamFrames;
                short animId = frames[0];
                animation.play(animId, true);
                damage = 4;
                loadSpriteBounds(sheet, animId, bounds);
                // extendDuration is the divisor for the extension in update state 3, so every
                // type that reaches that code needs a nonzero value here.
                extendDuration = 200;
                break;
            }
            case -15: {
                flags = 520;
                frames = KeyMap.leftBeamFrames;
                short animId = frames[0];
                animation.play(animId, true);
                damage = 4;
                loadSpriteBounds(sheet, animId, bounds);
                extendDuration = 200;
                break;
            }
            case -14: {
                flags = 520;
                frames = KeyMap.upBeamFrames;
                short animId = frames[0];
                animation.play(animId, true);
                damage = 4;
                loadSpriteBounds(sheet, animId, bounds);
                extendDuration = 200;
                break;
            }
            case -13:
            case -12: {
                flags = 72;
                frames = (i == -12 ? KeyMap.rightHitFrames : KeyMap.leftHitFrames);
                nextState = 6;
                animation.play(frames[1], false);
                break;
            }
            case -11:
            case -10: {
                flags = 72;
                frames = (i == -10 ? KeyMap.rightTrickHitFrames : KeyMap.leftTrickHitFrames);
                nextState = 6;
                animation.play(frames[1], false);
                break;
            }
            case -7: {
                // 84 is 64 | 16 | 4. Flag 4 makes update finish the unit on player contact, and
                // contactMask 1 is what isAllowedAction tests.
                flags = 84;
                frames = KeyMap.timePickupFrames;
                short animId = frames[0];
                animation.play(animId, true);
                contactMask = 1;
                loadSpriteBounds(sheet, animId, bounds);
                break;
            }
            case -6: {
                flags = 84;
                frames = KeyMap.scorePickupFrames;
                short animId = frames[0];
                animation.play(animId, true);
                contactMask = 1;
                loadSpriteBounds(sheet, animId, bounds);
                break;
            }
            case 16:
            case 17:
            case 18: {
                frames = KeyMap.crateFrames;
                // 16 spawns type -6 and 17 spawns type -7 when finished; 18 spawns nothing but
                // falls in update.
                if (i == 16)
                    spawnType = -6;
                else if (i == 17)
                    spawnType = -7;
                // 81 is 64 | 16 | 1. Flag 1 lets onCollide finish the unit once health reaches 0,
                // so 100 health takes, for example, thirteen hits of 8 (100 - 12 * 8 = 4, then 0).
                flags = 81;
                health = 100;
                short animId = frames[0];
                animation.play(animId, true);
                contactMask = 5;
                // Marks a 2x2 cell block with bits 1 and 4: the column left of the unit's tile
                // plus its own column, in rows tileY and tileY - 1.
                setTileFlags((posX >> 19) - 1, posY >> 19, 5, 2, 2);
                loadSpriteBounds(sheet, animId, bounds);
                break;
            }
            case 19: {
                flags = 84;
                frames = KeyMap.coinFrames;
                short animId = frames[0];
                animation.play(animId, true);
                contactMask = 1;
                loadSpriteBounds(sheet, animId, bounds);
                // Adds 5 to the last setBox value.
                bounds[3] += 5;
                break;
            }
            case 20:
            case 21:
            case 22:
            case 25: {
                // Warm-up by type: 20 gets 2000, 21 gets 1000, 22 gets 3000 and 25 gets 1000.
                warmupTime = (i == 20 ? 2000 : (i == 21 ? 1000 : (i == 22 ? 3000 : 1000)));
                flags = 264;
                enabled = true;
                // Types 25 to 27 enter state 3 directly. update never times them out of it, so
                // they stay dangerous.
                if (i == 25)
                    nextState = 3;
                frames = KeyMap.downHazardFrames;
                short animId = frames[0];
                // dir 4 makes measureClearance scan downward and updateSliding build a vertical
                // box.
                dir = 4;
                animation.play(animId, true);
                damage = 8;
                loadSpriteBounds(sheet, animId, bounds);
                // Measured before the final changeState call, because for type 25 entering state 3
                // builds the box from clearance at once.
                clearance = measureClearance(dir);
                break;
            }
            case 23:
            case 26: {
                warmupTime = 3000;
                flags = 264;
                enabled = true;
                if (i == 26)
                    nextState = 3;
                frames = KeyMap.leftHazardFrames;
                short animId = frames[0];
                dir = 1;
                animation.play(animId, true);
                damage = 8;
                loadSpriteBounds(sheet, animId, bounds);
                clearance = measureClearance(dir);
                break;
            }
            case 24:
            case 27: {
                warmupTime = 3000;
                flags = 264;
                enabled = true;
                if (i == 27)
                    nextState = 3;
                frames = KeyMap.rightHazardFrames;
                short animId = frames[0];
                dir = 2;
                animation.play(animId, true);
                damage = 8;
                loadSpriteBounds(sheet, animId, bounds);
                clearance = measureClearance(dir);
                break;
            }
            case 28: {
                // The swing skips measureClearance here; updateSwing measures it again after every
                // move.
                flags = 264;
                enabled = true;
                frames = KeyMap.downHazardFrames;
                short animId = frames[0];
                dir = 4;
                animation.play(animId, true);
                damage = 8;
                loadSpriteBounds(sheet, animId, bounds);
                break;
            }
            case 29: {
                // Emitter: after extendDuration in state 3, state 6 spawns a type -14 beam.
                flags = 520;
                frames = KeyMap.upEmitterFrames;
                short animId = frames[0];
                animation.play(animId, true);
                damage = 2;
                loadSpriteBounds(sheet, animId, bounds);
                spawnType = -14;
                extendDuration = 600;
                break;
            }
            case 30: {
                flags = 520;
                frames = KeyMap.rightEmitterFrames;
                short animId = frames[0];
                animation.play(animId, true);
                loadSpriteBounds(sheet, animId, bounds);
                spawnType = -16;
                extendDuration = 600;
                break;
            }
            case 31: {
                flags = 520;
                frames = KeyMap.leftEmitterFrames;
                short animId = frames[0];
                animation.play(animId, true);
                loadSpriteBounds(sheet, animId, bounds);
                spawnType = -15;
                extendDuration = 600;
                break;
            }
            case 32: {
                // 145 is 128 | 16 | 1. onCollide moves this switch to state 4 when health reaches
                // 0 in state 0.
                flags = 145;
                frames = KeyMap.switchFrames;
                short animId = frames[0];
                animation.play(animId, true);
                contactMask = 1;
                loadSpriteBounds(sheet, animId, bounds);
                break;
            }
            case 33: {
                // 85 is 64 | 16 | 4 | 1, so contact finishes it and onCollide can destroy it.
                // findTarget also accepts type 33 as a beam blocker.
                flags = 85;
                frames = KeyMap.obstacleFrames;
                short animId = frames[0];
                animation.play(animId, true);
                contactMask = 5;
                loadSpriteBounds(sheet, animId, bounds);
                break;
            }
            case 34: {
                // 2132 includes 64 and 4, but update finishes type 34 only while the player is
                // both landed and colliding.
                flags = 2132;
                frames = KeyMap.platformFrames;
                short animId = frames[0];
                animation.play(animId, true);
                contactMask = 4;
                TileMap tilemap = stage.getTileMap();
                int tileX = (posX >> 19) - 1;
                int tileY = posY >> 19;
                // Flags three cells, columns tileX - 1 to tileX + 1 in row tileY. clearTiles
                // clears exactly this row.
                for (int l = 0; l < 3; l++) {
                    int tile = tilemap.cellIndex(tileX + l, tileY);
                    tilemap.setTile(tile, tilemap.tileValue(tile, 1, 1) | 5);
                }
                loadSpriteBounds(sheet, animId, bounds);
                break;
            }
            case 35: {
                // 272 is 256 | 16. Entering state 0 at the end of setKind sets the gate's
                // five-tile column.
                flags = 272;
                frames = gateFrames;
                short animId = frames[0];
                animation.play(animId, true);
                loadSpriteBounds(sheet, animId, bounds);
                break;
            }
            case 36: {
                flags = 144;
                frames = markerFrames;
                animation.play(frames[0], true);
                break;
            }
            case 37: {
                flags = 144;
                frames = spentMarkerFrames;
                // changeState(5) does slot work only for type 32, so this type just loops
                // frames[2].
                nextState = 5;
                animation.play(frames[2], true);
                break;
            }
            case 38: {
                flags = 144;
                // A type 32 switch in the same slot moves this unit to state 4. When that
                // animation ends, update advances the turn and shows the slot's message.
                frames = raceSwitchFrames;
                short animId = frames[0];
                animation.play(animId, true);
                loadSpriteBounds(sheet, animId, bounds);
                break;
            }
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47: {
                // 1040 is 1024 | 16. These start in state 0, where changeState does nothing for
                // this group.
                flags = 1040;
                short as[] = {
                        -1, -1
                };
                // For i from 39 to 47 this reads popupFrames[8] down to popupFrames[0]; frames[0]
                // stays -1 and is never played by these types.
                as[1] = KeyMap.popupFrames[47 - i];
                frames = as;
                break;
            }
            case 48:
            case 49:
            case 50:
            case 51:
                // Flags 8 match none of the groups update tests, so the type-code branches at its
                // end handle these. State 8 makes paint skip drawing.
                flags = 8;
                nextState = 8;
                break;
        }
        // Must come before changeState, which branches on these bits.
        spriteFlags = (short) flags;
        setBox(bounds[0], bounds[1], bounds[2], bounds[3]);
        changeState(nextState);
    }

    /**
     * Sets Y, then snaps it for every type except the listed projectiles, beams, emitters and -6.
     * On a tile with bit 1 the bottom of the box moves to the last pixel of the row above it:
     * pixel Y 37 with offsetY -10 and sizeH 12 gives (39 >> 3) * 8 - 1 = 31. Otherwise Y moves to
     * the last pixel of the previous row when it lies in the upper half of its tile (34 becomes
     * 31), or to the last pixel of its own row (38 becomes 39).
     */
    public final void placeAt(int i, int j) {
        super.setPosY(i);
        if (j == 31 || j == 30 || j == 29 || j == -15 || j == -16 || j == -14 || j == -22 || j == -23 || j == -20 || j == -21
                || j == -17 || j == -18 || j == -6)
            return;
        // snap the position to the tile grid
        if ((super.stage.getTileMap().tileAt(posX >> 19, posY >> 19) & 1) != 0)
            posY = ((((posY >> 16) + offsetY + sizeH >> 3) << 3) - 1) << 16;
        else if ((posY >> 16 & 7) < 4)
            posY = (posY >> 19 << 3) - 1 << 16;
        else
            posY = (posY >> 19 << 3) + 7 << 16;
    }

    public final void tickTimer(int i) {
        super.tickTimer(i);
    }

    /**
     * Copies the four extents of frame 0 of animation i into bounds[0..3], in the order setKind
     * later passes to setBox.
     */
    private static void loadSpriteBounds(SpriteSheet sheet, int i, int bounds[]) {
        bounds[0] = sheet.getFrameLeft(i, 0);
        bounds[1] = sheet.getFrameTop(i, 0);
        bounds[2] = sheet.getFrameRight(i, 0);
        bounds[3] = sheet.getFrameBottom(i, 0);
    }

    /**
     * ORs bits 1 and 4 (value 5) into columns i and i + 1 of rows j and j - 1. Shots, placeAt and
     * findTarget test bit 1, and measureClearance stops at bit 4.
     */
    private final void setTileFlags(int i, int j, int k, int l, int i1) {
        TileMap tilemap = super.stage.getTileMap();
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                int tile = tilemap.cellIndex(i + dx, j - dy);
                tilemap.setTile(tile, tilemap.tileValue(tile, 1, 1) | 5);
            }

        }

    }

    /**
     * Sets bits 1 and 4 in the unit's own tile column for rows tileY to tileY + 4; the gate uses
     * this to close.
     */
    private final void setVerticalTiles(int i, int j) {
        TileMap tilemap = super.stage.getTileMap();
        int tileX = posX >> 19;
        int tileY = posY >> 19;
        for (int n = 0; n < 5; n++) {
            int tile = tilemap.cellIndex(tileX, tileY + n);
            tilemap.setTile(tile, tilemap.tileValue(tile, 1, 1) | 5);
        }

    }

    /**
     * Clears bits 1 and 4 from the three cells that setKind marked for type 34.
     */
    private final void clearTiles(int i, int j) {
        TileMap tilemap = super.stage.getTileMap();
        int tileX = (posX >> 19) - 1;
        int tileY = posY >> 19;
        for (int n = 0; n < 3; n++) {
            int tile = tilemap.cellIndex(tileX + n, tileY);
            tilemap.setTile(tile, tilemap.tileValue(tile, 1, 1) & ~5);
        }

    }

    /**
     * Reverse of setTileFlags on the same 2x2 block.
     */
    private final void clearTileBlock(int i, int j, int k, int l, int i1) {
        TileMap tilemap = super.stage.getTileMap();
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                int tile = tilemap.cellIndex(i + dx, j - dy);
                tilemap.setTile(tile, tilemap.tileValue(tile, 1, 1) & ~5);
            }

        }

    }

    /**
     * Reverse of setVerticalTiles on the same five cells.
     */
    private final void clearVerticalTiles(int i, int j) {
        TileMap tilemap = super.stage.getTileMap();
        int tileX = posX >> 19;
        int tileY = posY >> 19;
        for (int n = 0; n < 5; n++) {
            int tile = tilemap.cellIndex(tileX, tileY + n);
            tilemap.setTile(tile, tilemap.tileValue(tile, 1, 1) & ~5);
        }

    }

    /**
     * Advances the unit by elapsed time i. After the animation and stateTime move on, at most one
     * branch runs: the first flag group that matches among 1024, 64, 256, 512 and 128, or else the
     * type-code branches for 48 to 51.
     */
    public final void update(int i) {
        animation.advance(i);
        stateTime += i;
        if (hasFlag(1024)) {
            if (state == 0) {
                // A popup shows (state 6) while hitsTile reports the player against its slot.
                // update removes it with state 7 once that stops.
                if (super.stage.hitsTile(super.stage.getPlayer(), super.slot)) {
                    changeState(6);
                }
            } else {
                if (!super.stage.hitsTile(super.stage.getPlayer(), super.slot)) {
                    changeState(7);
                }
            }
            return;
        }

        if (hasFlag(64)) {
            if (state == 0) {
                if (typeCode == 18) {
                    TileMap tilemap = super.stage.getTileMap();
                    int tileX = (posX >> 19) - 1;
                    int tileY = posY >> 19;
                    // The test row is the one 4 pixels below: Y 37 gives row (41 >> 3) = 5 against
                    // current row 4, while Y 32 gives 4 for both.
                    int tile = tilemap.cellIndex(tileX, (getFixedY() >> 16) + 4 >> 3);
                    boolean flag = true;
                    // A falling block stops only when the row below is flagged and the step would
                    // cross into it. Without the row comparison, the block's own flagged cells in
                    // its current row would stop it.
                    if ((tilemap.tileValue(tile, 1, 1) & 5) != 0
                            && (getFixedY() >> 16) + 4 >> 3 != (getFixedY() >> 16) >> 3)
                        flag = false;
                    else {
                        // Moves the 2x2 flag block down with the unit before the position changes.
                        clearTileBlock(tileX, tileY, 5, 2, 2);
                        setTileFlags(tileX, (getFixedY() >> 16) + 4 >> 3, 5, 2, 2);
                    }
                    // 8 << 15 is 4 pixels, added once per update whatever i is.
                    if (flag)
                        posY += 8 << 15;
                } else if (typeCode == -17 || typeCode == -18 || typeCode == -20 || typeCode == -21) {
                    // Speed in 16.16 per unit of i. For -17 and i = 40, -8192 * 40 = -327680, or 5
                    // pixels left per update.
                    int speed = (typeCode == -17 ? -8192 : (typeCode == -18 ? 8192 : (typeCode == -20 ? -16384 : 16384)));
                    int step = speed * i;
                    // Four quarter steps, so fast shots test the player and tiles every 1.25
                    // pixels in that example instead of once per 5.
                    for (int n = 0; n < 4; n++) {
                        posX += step >> 2;
                        if (super.stage.getPlayer().collidesWith(this)) {
                            int box[] = Actor.boundsBuf;
                            box[0] = (posX >> 16) + offsetX;
                            box[1] = (posY >> 16) + offsetY;
                            box[2] = sizeW;
                            box[3] = sizeH;
                            if (typeCode == -17 || typeCode == -18)
                                super.stage.registerHitBox(box, damage, 800, this);
                            else
                                super.stage.registerHitBox(box, damage, 600, this);
                            // Finishes at the player's X so the end animation plays on them.
                            posX = super.stage.getPlayer().getFixedX();
                            changeState(6);
                            break;
                        }
                        TileMap tilemap = super.stage.getTileMap();
                        // A tile with bit 1 at the new position also ends the shot.
                        if ((tilemap.tileAt(posX >> 19, posY >> 19) & 1) != 0) {
                            changeState(6);
                            break;
                        }
                    }

                } else if (typeCode == -22 || typeCode == -23) {
                    // Integer division, so an update with i below 4 adds nothing.
                    travel += i / 4;
                    // Linear interpolation in pixels. With start 100, target 160 and distance 60,
                    // travel 10 gives 100 + 10 * 60 / 60 = 110; Y moves in the same proportion.
                    posX = (startX + (travel * (targetX - startX)) / travelDistance) << 16;
                    posY = (startY + (travel * (targetY - startY)) / travelDistance) << 16;
                    if (travel >= travelDistance) {
                        travel = 0;
                        int box[] = Actor.boundsBuf;
                        // On arrival, X snaps to the target, and a 16x16 box centred there becomes
                        // both the unit's box and the registered hit.
                        posX = targetX << 16;
                        box[0] = (posX >> 16) - 8;
                        box[1] = (posY >> 16) - 8;
                        box[2] = 16;
                        box[3] = 16;
                        setBox(box[0], box[1], box[2], box[3]);
                        super.stage.registerHitBox(box, damage, 1200, this);
                        changeState(6);
                    } else if ((super.stage.getTileMap().tileAt(posX >> 19, posY >> 19) & 1) != 0)
                        changeState(6);
                }
                // Contact types (flag 4) finish on player overlap. The platform also needs
                // isLanded, and it returns early either way.
                if (hasFlag(4)) {
                    Rider player = super.stage.getPlayer();
                    if (typeCode == 34) {
                        if (player.isLanded() && player.collidesWith(this))
                            changeState(6);
                        return;
                    }
                    if (player.collidesWith(this))
                        changeState(6);
                }
            } else if (state == 6) {
                // In state 6, the unit is removed once the one-shot animation has finished.
                if (!animation.playing)
                    changeState(7);
            }
            return;
        }

        if (hasFlag(256)) {
            if (typeCode == 35) {
                TileMap tilemap;
                if ((tilemap = super.stage.getTileMap()).isTriggerUsed(super.slot) && !super.stage.hitsTile(super.stage.getPlayer(), super.slot)) {
                    // Each slot record in triggers is 7 shorts long. Field 4 is zeroed when the
                    // slot is used and hitsTile no longer reports the player on it.
                    tilemap.triggers[slot * 7 + 4] = 0;
                }
                // Gate cycle: state 0 has the column set; state 1 clears it and plays once, then
                // goes to 3 if the slot is still used, else 2; state 3 holds it clear until the
                // slot is free; state 2 sets it again, plays once, and returns to 0.
                if (state == 0) {
                    if (tilemap.isTriggerUsed(super.slot))
                        changeState(1);
                } else if (state == 1) {
                    if (!animation.playing)
                        if (tilemap.isTriggerUsed(super.slot))
                            changeState(3);
                        else
                            changeState(2);
                } else if (state == 2) {
                    if (!animation.playing)
                        changeState(0);
                } else if (state == 3 && !tilemap.isTriggerUsed(super.slot))
                    changeState(2);
            } else if (typeCode == 28) {
                if (enabled) {
                    if (state == 0) {
                        // The swing starts at the nearer limit. With minX 100, maxX 200 and X 130
                        // (pixels), 30 <= 70, so it starts at 100 heading right.
                        if (stateTime >= idleDelay) {
                            if (lockedSlot() != -1) {
                                minX = super.stage.getTileMap().slotBound(lockedSlot(), 0) << 16;
                                maxX = super.stage.getTileMap().slotBound(lockedSlot(), 1) << 16;
                            }
                            if (posX - minX <= maxX - posX) {
                                posX = minX;
                                direction = 2;
                            } else {
                                direction = 1;
                                posX = maxX;
                            }
                            changeState(3);
                        }
                    } else if (state == 3) {
                        updateSwing(i);
                        // A hit sends the swing to state 2. It keeps moving there but skips the
                        // player test until cooldownTime has passed.
                        if (super.stage.getPlayer().collidesWith(this)) {
                            int box[] = Actor.boundsBuf;
                            box[0] = (posX >> 16) + offsetX;
                            box[1] = (posY >> 16) + offsetY;
                            box[2] = sizeW;
                            box[3] = sizeH;
                            super.stage.registerHitBox(box, damage, 1600, this);
                            changeState(2);
                        }
                    } else if (state == 2) {
                        updateSwing(i);
                        if (stateTime >= cooldownTime)
                            changeState(3);
                    }
                } else if (state != 0)
                    changeState(0);
            } else if (enabled) {
                // Generic hazard cycle: 0 waits idleDelay, 1 waits warmupTime, 3 is active, and 2
                // follows a hit.
                if (state == 0) {
                    if (stateTime >= idleDelay) {
                        changeState(1);
                        return;
                    }
                } else if (state == 1) {
                    if (stateTime >= warmupTime)
                        changeState(3);
                } else if (state == 3) {
                    // Types 25 to 27 never leave state 3 on time; the other types return to 0
                    // after activeTime.
                    if (stateTime >= activeTime && typeCode != 25 && typeCode != 26 && typeCode != 27) {
                        changeState(0);
                        return;
                    }
                    if (super.stage.getPlayer().collidesWith(this)) {
                        int box[] = Actor.boundsBuf;
                        box[0] = (posX >> 16) + offsetX;
                        box[1] = (posY >> 16) + offsetY;
                        box[2] = sizeW;
                        box[3] = sizeH;
                        // The second argument passed with the damage depends on the type: 3200 for
                        // the persistent types, 800 otherwise.
                        if (typeCode == 25 || typeCode == 26 || typeCode == 27)
                            super.stage.registerHitBox(box, damage, 3200, this);
                        else
                            super.stage.registerHitBox(box, damage, 800, this);
                        changeState(2);
                    }
                } else if (state == 2 && stateTime >= activeTime) {
                    if (typeCode == 25 || typeCode == 26 || typeCode == 27)
                        changeState(3);
                    else
                        changeState(0);
                }
            } else if (state != 0)
                changeState(0);
        } else if (hasFlag(512)) {
            switch (state) {
                case 0:
                    // State 0 lasts one update. Entering state 1 computes the beam path through
                    // findTarget.
                    changeState(1);
                    break;
                case 1: {
                    // findTarget reruns when the blocker's getActionFlag is -1, 6, 7 or 8, or when
                    // a type 18 blocker's fixed Y no longer equals blockerY.
                    if (blocker != null) {
                        int phase = blocker.getActionFlag();
                        if (phase != -1 && phase != 6 && phase != 7 && phase != 8) {
                            if (blocker.getKind() == 18 && blockerY != blocker.getFixedY())
                                findTarget();
                        } else {
                            findTarget();
                        }
                    }
                    Actor player = super.stage.getPlayer();
                    int left = (posX >> 16) + offsetX;
                    int top = (posY >> 16) + offsetY;
                    int right = left + sizeW;
                    int bottom = top + sizeH;
                    int playerLeft = (player.getFixedX() >> 16) + player.getHitLeft();
                    int playerTop = (player.getFixedY() >> 16) + player.getHitTop();
                    int playerRight = playerLeft + player.getHitWidth();
                    int playerBottom = playerTop + player.getHitHeight();
                    // Inclusive overlap between the beam path and the player's hit box starts the
                    // firing state 3.
                    if (left <= playerRight && right >= playerLeft && top <= playerBottom && bottom >= playerTop) {
                        changeState(3);
                        return;
                    }
                    break;
                }
                case 3:
                    // Every update trims the box to the player before the timer advances.
                    adjustToBlocker();
                    extendTime += i;
                    // Each update moves a beam by its box length scaled by elapsed share: sizeH 40
                    // at extendTime 100 of 200 shifts it 20 pixels.
                    if (typeCode == -14 || typeCode == -16 || typeCode == -15) {
                        if (extendTime >= extendDuration)
                            extendTime = extendDuration;
                        if (typeCode == -14)
                            posY -= (sizeH * extendTime) / extendDuration << 16;
                        else if (typeCode == -16)
                            posX += (sizeW * extendTime) / extendDuration << 16;
                        else if (typeCode == -15)
                            posX -= (sizeW * extendTime) / extendDuration << 16;
                    }
                    // When extendTime reaches extendDuration, beams register a 20x24 hit centred
                    // on their position; both beams and emitters then enter state 6.
                    if (extendTime >= extendDuration) {
                        if (typeCode == -14 || typeCode == -16 || typeCode == -15) {
                            int box[] = Actor.boundsBuf;
                            box[0] = (posX >> 16) - 10;
                            box[1] = (posY >> 16) - 12;
                            box[2] = 20;
                            box[3] = 24;
                            setBox(-10, -12, 20, 24);
                            // The second argument of this hit is twice the player's getSpeedCap.
                            super.stage.registerHitBox(box, damage, super.stage.getPlayer().getSpeedCap() << 1, this);
                        }
                        changeState(6);
                        return;
                    }
                    break;
                case 6:
                    if (!animation.playing)
                        changeState(7);
                    break;
                default:
                    break;
            }
        } else if (hasFlag(128)) {
            // Switch 32 and type 38 in state 4 wait for the one-shot animation, then play sound
            // 18, turn spent and stop accepting contact through contactMask 0.
            if ((typeCode == 32 || typeCode == 38) && state == 4) {
                if (!animation.playing) {
                    GameCanvas.getInstance().playSound(18, 1);
                    changeState(5);
                    contactMask = 0;
                    if (typeCode == 38) {
                        // The slot's message id (field 5) is read before advanceTurn and then
                        // shown.
                        short s = super.stage.getTileMap().triggers[super.slot * 7 + 5];
                        super.stage.advanceTurn();
                        super.stage.showMessage(s, false);
                    }
                }
            }
        } else if (typeCode == 48 || typeCode == 49 || typeCode == 50) {
            // Camera zones act only with a slot and a positive Settings.cameraFollow.
            if (super.slot != -1 && Settings.cameraFollow > 0) {
                if (super.stage.hitsTile(super.stage.getPlayer(), super.slot)) {
                    // Focus flags by type: 48 gets 1, 49 gets 3 & ~1 = 2, and 50 gets 3.
                    int focusFlags = 3;
                    if (typeCode == 48)
                        focusFlags = 1;
                    if (typeCode == 49)
                        focusFlags &= ~1;
                    // Focus is taken only when none is set, and it is not released when the player
                    // leaves; reset releases it.
                    if (super.stage.getFocusTarget() == null)
                        super.stage.setFocusTarget(this, focusFlags);
                    if (!super.stage.getPlayer().boundsLocked) {
                        GameCanvas canvas = GameCanvas.getInstance();
                        int centerX = posX >> 16;
                        // Clamps the player to a screen-wide range centred on this unit: the half
                        // screen width minus half the player's hit width on each side.
                        int left = centerX - (canvas.getHalfWidth() - (super.stage.getPlayer().getHitWidth() >> 1));
                        int right = centerX + (canvas.getHalfWidth() - (super.stage.getPlayer().getHitWidth() >> 1));
                        super.stage.getPlayer().setBounds(left << 16, right << 16);
                    }
                    return;
                }
                if (super.stage.getFocusTarget() == this)
                    return;
            }
        } else if (typeCode == 51 && super.slot != -1 && super.stage.hitsTile(super.stage.getPlayer(), super.slot)
                && !super.stage.getPlayer().boundsLocked) {
            // Type 51 applies the same clamp once and then removes itself with state 7.
            GameCanvas canvas = GameCanvas.getInstance();
            int left = (posX >> 16) - (canvas.getHalfWidth() - (super.stage.getPlayer().getHitWidth() >> 1));
            int right = (posX >> 16) + (canvas.getHalfWidth() - (super.stage.getPlayer().getHitWidth() >> 1));
            super.stage.getPlayer().setBounds(left << 16, right << 16);
            changeState(7);
        }
    }

    /**
     * Builds the hazard's 3-pixel-thick box from clearance: rightward from X, leftward ending at
     * X, or downward from Y, with a -1 offset so the box is centred on the line.
     */
    private void updateSliding() {
        if (dir == 2)
            setBox(0, -1, clearance, 3);
        else if (dir == 1)
            setBox(-clearance, -1, clearance, 3);
        else if (dir == 4)
            setBox(-1, 0, 3, clearance);
    }

    /**
     * Moves toward the current limit, flipping direction once it is reached or passed. The guards
     * stop movement if the unit lies beyond the limit it is heading for.
     */
    private void updateSwing(int i) {
        if (direction == 2 && posX <= maxX) {
            posX += (swingSpeed * i) >> 1;
            if (posX >= maxX)
                direction = 1;
        } else if (direction == 1 && posX >= minX) {
            posX -= (swingSpeed * i) >> 1;
            if (posX <= minX)
                direction = 2;
        }
        // After the move, the reach is measured again from the new X, so the box follows the floor
        // below.
        clearance = measureClearance(dir);
        updateSliding();
    }

    /**
     * Empty box, used while hazards and emitters are idle or finishing.
     */
    private void resetBounds() {
        setBox(0, 0, 0, 0);
    }

    /**
     * Computes the beam box for emitter types 29 (up), 30 (right) and 31 (left). The beam stops at
     * a solid tile, the level limit from sections, 20 tiles, or the nearest live solid obstacle
     * unit, whichever comes first. blocker holds that obstacle, or null.
     */
    private void findTarget() {
        int box[] = new int[4];
        int px = posX >> 16;
        int py = posY >> 16;
        int tileX = px >> 3;
        int tileY = py >> 3;
        // The 10 section entries per stage are read as pixel limits: 0 left, 1 top, 2 right and 3
        // bottom (see measureClearance).
        int stageIndex = GameScreen.getStage();
        TileMap tilemap = super.stage.getTileMap();
        short params[] = tilemap.sections;
        blocker = null;
        if (typeCode == 29) {
            // extend upwards until a solid tile, the level edge or 20 tiles
            int reach = 1;
            int limit = params[stageIndex * 10 + 1] >> 3;
            boolean open = tileY - 1 >= limit;
            while (open && (tilemap.tileAt(tileX, tileY - reach) & 1) == 0)
                open &= (++reach <= 20) & (tileY - reach >= limit);

            // From tileY 30 with bit 1 at row 26, reach runs 1 to 4, endTile is 26 and reach
            // becomes 3. end is 27 * 8 = 216, the bottom edge of row 26. At the level limit or
            // after 20 rows, end is instead the top of the last row tested as free.
            int endTile = tileY - reach;
            reach--;
            int end = tileY - reach << 3;
            int start = py;
            int reachEnd = end;
            Unit units[] = super.stage.getEnemies();
            // Live units of types 16, 17, 18, 33 and 34 that are not in phase 6, 7 or 8 can cut
            // the beam.
            for (int n = 0; n < units.length; n++) {
                Unit other = units[n];
                boolean candidate = other != this & other.isAlive();
                int kind = other.getKind();
                candidate &= kind == 16 || kind == 18 || kind == 17 || kind == 33 || kind == 34;
                int phase = other.getActionFlag();
                candidate &= phase != 6 && phase != 7 && phase != 8;
                if (candidate) {
                    int left = (other.getFixedX() >> 16) + other.getHitLeft();
                    int top = (other.getFixedY() >> 16) + other.getHitTop();
                    int right = left + other.getHitWidth();
                    int bottom = top + other.getHitHeight();
                    // A unit that spans column px and reaches down to reachEnd moves reachEnd to
                    // its bottom. Because the test demands bottom >= reachEnd, each later match
                    // can only lower the end toward the emitter.
                    if (px <= right && px >= left && reachEnd <= bottom && start >= top) {
                        if (reachEnd <= bottom) {
                            reachEnd = bottom;
                            blocker = other;
                            blockerY = other.getFixedY();
                        }
                    } else {
                        // A unit that misses the column still counts if it overlaps the 8x8 cell
                        // where the scan stopped.
                        int cellX = tileX << 3;
                        int cellY = endTile << 3;
                        if (cellX <= right && cellX + 8 >= left && cellY <= bottom && cellY + 8 >= top) {
                            reachEnd = bottom;
                            blocker = other;
                            blockerY = other.getFixedY();
                        }
                    }
                }
            }

            // A found blocker always sets the end. Without one, reachEnd stays equal to end.
            if (end < reachEnd || blocker != null)
                end = reachEnd;
            // Three pixels wide, centred on X, running from end down to the emitter. With py 240
            // and end 216, the top is -24 and the height 24.
            box[0] = -1;
            box[1] = end - py;
            box[2] = 3;
            box[3] = start - end;
        } else if (typeCode == 30) {
            // extend to the right
            int reach = 1;
            // Rightward scan: tileX 10 with bit 1 at column 13 stops with reach 2, so end is 12 *
            // 8 = 96, the left edge of the last free column.
            int limit = params[stageIndex * 10 + 2] >> 3;
            boolean open = tileX + 1 <= limit;
            while (open && (tilemap.tileAt(tileX + reach, tileY) & 1) == 0)
                open &= (++reach <= 20) & (tileX + reach <= limit);

            int endTile = tileX + reach;
            reach--;
            int end = tileX + reach << 3;
            int start = px;
            int reachEnd = end;
            Unit units[] = super.stage.getEnemies();
            for (int n = 0; n < units.length; n++) {
                Unit other = units[n];
                boolean candidate = other != this & other.isAlive();
                int kind = other.getKind();
                candidate &= kind == 16 || kind == 18 || kind == 17 || kind == 33 || kind == 34;
                int phase = other.getActionFlag();
                candidate &= phase != 6 && phase != 7 && phase != 8;
                if (candidate) {
                    int left = (other.getFixedX() >> 16) + other.getHitLeft();
                    int top = (other.getFixedY() >> 16) + other.getHitTop();
                    int right = left + other.getHitWidth();
                    int bottom = top + other.getHitHeight();
                    // A unit overlapping the span start..end on row py pulls reachEnd back to its
                    // left edge; reachEnd only shrinks, so the nearest left edge wins.
                    if (start <= right && end >= left && py <= bottom && py >= top) {
                        if (reachEnd >= left) {
                            reachEnd = left;
                            blocker = other;
                            blockerY = other.getFixedY();
                        }
                    } else {
                        int cellX = endTile << 3;
                        int cellY = tileY << 3;
                        if (cellX <= right && cellX + 8 >= left && cellY <= bottom && cellY + 8 >= top) {
                            reachEnd = left;
                            blocker = other;
                            blockerY = other.getFixedY();
                        }
                    }
                }
            }

            if (end > reachEnd || blocker != null)
                end = reachEnd;
            box[0] = 0;
            box[1] = -1;
            box[2] = end - px;
            box[3] = 3;
        } else if (typeCode == 31) {
            // extend to the left
            int reach = 1;
            // Leftward scan: tileX 10 with bit 1 at column 7 stops with reach 2, so end is 8 * 8 =
            // 64, the right edge of column 7.
            int limit = params[stageIndex * 10] >> 3;
            boolean open = tileX - 1 >= limit;
            while (open && (tilemap.tileAt(tileX - reach, tileY) & 1) == 0)
                open &= (++reach <= 20) & (tileX - reach >= limit);

            int endTile = tileX - reach;
            reach--;
            int end = tileX - reach << 3;
            int start = px;
            int reachEnd = end;
            Unit units[] = super.stage.getEnemies();
            for (int n = 0; n < units.length; n++) {
                Unit other = units[n];
                boolean candidate = other != this & other.isAlive();
                int kind = other.getKind();
                candidate &= kind == 16 || kind == 18 || kind == 17 || kind == 33 || kind == 34;
                int phase = other.getActionFlag();
                candidate &= phase != 6 && phase != 7 && phase != 8;
                if (candidate) {
                    int left = (other.getFixedX() >> 16) + other.getHitLeft();
                    int top = (other.getFixedY() >> 16) + other.getHitTop();
                    int right = left + other.getHitWidth();
                    int bottom = top + other.getHitHeight();
                    // A unit overlapping end..start on row py pushes reachEnd to its right edge;
                    // reachEnd only grows, so the nearest right edge wins.
                    if (end <= right && start >= left && py <= bottom && py >= top) {
                        if (reachEnd <= right) {
                            reachEnd = right;
                            blocker = other;
                            blockerY = other.getFixedY();
                        }
                    } else {
                        int cellX = endTile << 3;
                        int cellY = tileY << 3;
                        if (cellX <= right && cellX + 8 >= left && cellY <= bottom && cellY + 8 >= top) {
                            reachEnd = right;
                            blocker = other;
                            blockerY = other.getFixedY();
                        }
                    }
                }
            }

            if (end < reachEnd || blocker != null)
                end = reachEnd;
            box[0] = 0;
            box[1] = -1;
            box[2] = end - px;
            box[3] = 3;
        }
        // A negative extent becomes a positive size with the offset at the far end. For the left
        // beam, px 80 and end 64 give box[2] -16, so offsetX is -16 and sizeW 16.
        if (box[2] < 0) {
            super.offsetX = box[0] + box[2];
            sizeW = -box[2];
        } else {
            super.offsetX = box[0];
            sizeW = box[2];
        }
        if (box[3] < 0) {
            offsetY = box[1] + box[3];
            sizeH = -box[3];
        } else {
            offsetY = box[1];
            sizeH = box[3];
        }
    }

    /**
     * Trims the beam box of emitters and beams to the player: while they overlap, the beam ends a
     * quarter of the way into the player's hit box; otherwise it stretches back to edge.
     */
    private void adjustToBlocker() {
        Actor actor;
        int playerLeft = ((actor = super.stage.getPlayer()).getFixedX() >> 16) + actor.getHitLeft();
        int playerTop = (actor.getFixedY() >> 16) + actor.getHitTop();
        int playerRight = playerLeft + actor.getHitWidth();
        int playerBottom = playerTop + actor.getHitHeight();
        if (typeCode == 29 || typeCode == -14) {
            int left = (posX >> 16) + super.offsetX;
            int top = (posY >> 16) + offsetY;
            int right = left + sizeW;
            int bottom = top + sizeH;
            if (left <= playerRight && right >= playerLeft && top <= playerBottom && bottom >= playerTop) {
                // With pixel Y 200, player top 150 and hit height 20, offsetY is 155 - 200 = -45
                // and sizeH is 45.
                offsetY = (playerTop + (actor.getHitHeight() >> 2)) - (posY >> 16);
                sizeH = -offsetY;
            } else {
                offsetY = edge - (posY >> 16);
                sizeH = -offsetY;
            }
        } else if (typeCode == 30 || typeCode == -16) {
            int left = (posX >> 16) + super.offsetX;
            int top = (posY >> 16) + offsetY;
            int right = left + sizeW;
            int bottom = top + sizeH;
            if (left <= playerRight && right >= playerLeft && top <= playerBottom && bottom >= playerTop) {
                super.offsetX = 0;
                // The right beam ends a quarter hit-width before the player's right edge: right
                // 130, width 16 and X 100 give sizeW 26.
                sizeW = (playerRight - (actor.getHitWidth() >> 2)) - (posX >> 16);
            } else {
                super.offsetX = 0;
                sizeW = edge - (posX >> 16);
            }
        } else if (typeCode == 31 || typeCode == -15) {
            int left = (posX >> 16) + super.offsetX;
            int top = (posY >> 16) + offsetY;
            int right = left + sizeW;
            int bottom = top + sizeH;
            if (left <= playerRight && right >= playerLeft && top <= playerBottom && bottom >= playerTop) {
                // The left beam starts a quarter hit-width inside the player's left edge, and its
                // size is the distance back to X.
                super.offsetX = (playerLeft + (actor.getHitWidth() >> 2)) - (posX >> 16);
                sizeW = -super.offsetX;
            } else {
                super.offsetX = edge - (posX >> 16);
                sizeW = -super.offsetX;
            }
        }
    }

    /**
     * Carries out the entry work of state i for the unit's flag group. It then resets stateTime
     * (with the exception below), stores the state, and on 7 hides the unit and hands it to
     * replaceEntity. isFinished reports state 6, isRemoved state 7, and paint skips drawing in
     * state 8.
     */
    public final void changeState(int i) {
        if (hasFlag(1024)) {
            switch (i) {
                case 6: {
                    // A popup loops frames[1] while shown.
                    animation.play(frames[1], true);
                    break;
                }
            }
        } else if (hasFlag(64)) {
            switch (i) {
                case 0: {
                    animation.play(frames[0], true);
                    break;
                }
                case 6: {
                    // A platform that collapses releases the player's landing and unflags its
                    // three cells.
                    if (typeCode == 34) {
                        super.stage.getPlayer().clearLanded();
                        clearTiles(5, 3);
                    } else if (typeCode == 16 || typeCode == 18 || typeCode == 17) {
                        // Uses the current position, so a block that has fallen clears the cells
                        // it occupies now.
                        clearTileBlock((posX >> 19) - 1, posY >> 19, 5, 2, 2);
                    } else if (typeCode == -6)
                        super.stage.collectScore();
                    else if (typeCode == -7)
                        super.stage.rewindTimer();
                    else if (typeCode == 19)
                        super.stage.collectCoin();
                    else if (typeCode == -22 || typeCode == -23)
                        GameCanvas.getInstance().playSound(6, 1);
                    // Spawns at the centre of the box: fixed X of 100 pixels with offsetX -8 and
                    // sizeW 16 gives 100.
                    if (spawnType != -128)
                        super.stage.spawnUnit(spawnType, getFixedX() + ((offsetX + (sizeW >> 1)) << 16), getFixedY() + ((offsetY + (sizeH >> 1)) << 16));
                    animation.play(frames[1], false);
                    break;
                }
            }
        } else if (hasFlag(256)) {
            switch (i) {
                case 0: {
                    animation.play(frames[0], true);
                    // Idle hazards have no box; the gate's column becomes solid.
                    resetBounds();
                    if (typeCode == 35) {
                        setVerticalTiles(5, 5);
                    }
                    break;
                }
                case 1: {
                    short animId = frames[1];
                    if (typeCode == 35) {
                        // The gate plays its opening sequence once, so update can wait for it to
                        // end.
                        clearVerticalTiles(5, 5);
                        animation.play(animId, false);
                    } else {
                        animation.play(animId, true);
                    }
                    resetBounds();
                    break;
                }
                case 2: {
                    short animId = frames[2];
                    if (typeCode == 35) {
                        setVerticalTiles(5, 5);
                        animation.play(animId, false);
                        resetBounds();
                    } else
                        animation.play(animId, true);
                    break;
                }
                case 3: {
                    animation.play(frames[3], true);
                    if (typeCode == 35) {
                        clearVerticalTiles(5, 5);
                    } else if (isAreaAction(typeCode) || isSideAction(typeCode))
                        updateSliding();
                    break;
                }
            }
        } else if (hasFlag(128)) {
            if (i == 0) {
                animation.play(frames[0], true);
            } else if (i == 4) {
                // Plays once; update moves to state 5 when it ends.
                animation.play(frames[1], false);
            } else if (i == 5) {
                // Spent switch of type 32 disables every hazard in the same slot and fires type 38
                // units there. In the sky level of stage 0, a hazard whose slot field 6 is not -1
                // also plays sequence 3.
                if (typeCode == 32) {
                    resetBounds();
                    int slotIndex = super.slot;
                    Unit units[] = super.stage.getEnemies();
                    for (int n = 0; n < units.length; n++) {
                        Unit other;
                        if (isAreaAction(((other = units[n]).typeCode)) || isSideAction(other.typeCode)) {
                            if (other.slot == slotIndex) {
                                // update then drops those hazards to state 0 and holds them there.
                                other.enabled = false;
                                if (super.stage.isSecondLevel() && GameScreen.getStage() == 0) {
                                    TileMap tilemap = super.stage.getTileMap();
                                    short next = tilemap.triggers[slotIndex * 7 + 6];
                                    if (next != -1)
                                        super.stage.playSequence(3);
                                }
                            }
                        } else if (other.typeCode == 38 && other.slot == slotIndex)
                            other.changeState(4);
                    }

                }
                animation.play(frames[2], true);
            }
        } else if (hasFlag(512)) {
            switch (i) {
                case 0:
                    animation.play(frames[0], true);
                    resetBounds();
                    break;
                case 1:
                    animation.play(frames[1], true);
                    // The box from findTarget is what paint shows, what update's state 1 tests,
                    // and what state 3 reads edge from.
                    findTarget();
                    break;
                case 3:
                    if (typeCode == 29 || typeCode == -14) {
                        // Upward example: Y 240 with offsetY -24 gives edge 216.
                        edge = (posY >> 16) + offsetY;
                    } else if (typeCode == 30 || typeCode == -16) {
                        edge = (posX >> 16) + sizeW;
                    } else if (typeCode == 31 || typeCode == -15) {
                        edge = (posX >> 16) + super.offsetX;
                    }
                    animation.play(frames[2], true);
                    extendTime = 0;
                    // Trims the box to the player at once, before the first state 3 update.
                    adjustToBlocker();
                    break;
                case 6: {
                    // frames[3] plays once; update removes the unit when it ends.
                    animation.play(frames[3], false);
                    int index;
                    Unit units[];
                    if (typeCode == 29) {
                        GameCanvas.getInstance().playSound(6, 1);
                        // The beam spawns 6 pixels above and gets a box from edge down to its Y.
                        // setBox comes before changeState(3) because state 3 takes the beam's own
                        // edge from that box.
                        index = super.stage.spawnUnit(spawnType, getFixedX(), getFixedY() - (6 << 16));
                        units = super.stage.getEnemies();
                        if (index >= 0 && index < units.length) {
                            units[index].setBox(super.offsetX, edge - (units[index].getFixedY() >> 16), sizeW, (units[index].getFixedY() >> 16) - edge);
                            units[index].changeState(3);
                        }
                        // The emitter's box is emptied while its end animation plays.
                        resetBounds();
                    } else if (typeCode == 30) {
                        GameCanvas.getInstance().playSound(6, 1);
                        index = super.stage.spawnUnit(spawnType, getFixedX() + (6 << 16), getFixedY());
                        units = super.stage.getEnemies();
                        if (index >= 0 && index < units.length) {
                            // The right beam starts at its X and runs to edge, keeping the
                            // emitter's offsetY and height.
                            units[index].setBox(0, offsetY, edge - (units[index].getFixedX() >> 16), sizeH);
                            units[index].changeState(3);
                        }
                        resetBounds();
                    } else if (typeCode == 31) {
                        GameCanvas.getInstance().playSound(6, 1);
                        index = super.stage.spawnUnit(spawnType, getFixedX() - (6 << 16), getFixedY());
                        units = super.stage.getEnemies();
                        if (index >= 0 && index < units.length) {
                            // The left beam starts at edge and runs back to its X.
                            units[index].setBox(edge - (units[index].getFixedX() >> 16), offsetY, (units[index].getFixedX() >> 16) - edge, sizeH);
                            units[index].changeState(3);
                        }
                        resetBounds();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Area and side hazards keep their timer when entering state 2, so the state 2 check in
        // update counts from the start of the active state. The swing (28) times its state 2
        // cooldown from the hit.
        if (!isAreaAction(typeCode) && !isSideAction(typeCode) || i != 2 || typeCode == 28) {
            stateTime = 0;
        }
        state = i;
        // Removal hides the unit before the stage replaces it.
        if (state == 7) {
            setVisible(false);
            super.stage.replaceEntity(this);
        }
    }

    public final void paint(Graphics g) {
        GameScreen screen = super.stage;
        // Screen position is the camera's screen origin plus the converted world position.
        int x = screen.getCameraScreenX() + GameScreen.toPixelX(posX);
        int y = screen.getCameraScreenY() + GameScreen.toPixelY(posY);
        // Hazards and emitters draw their box as a filled rectangle with a state-coloured outline:
        // emitters in states 1 and 3, hazards in states 2 and 3.
        if (hasFlag(256) || hasFlag(512)) {
            if (hasFlag(512)) {
                if (typeCode == 29 || typeCode == 30 || typeCode == 31) {
                    if (state == 1) {
                        g.setColor(0xffffff);
                        g.fillRect(x + offsetX, y + offsetY, sizeW - 1, sizeH - 1);
                        g.setColor(0xcc33);
                        g.drawRect(x + offsetX, y + offsetY, sizeW - 2, sizeH - 2);
                    } else if (state == 3) {
                        g.setColor(0xffffff);
                        g.fillRect(x + offsetX, y + offsetY, sizeW - 1, sizeH - 1);
                        g.setColor(0xff0000);
                        g.drawRect(x + offsetX, y + offsetY, sizeW - 2, sizeH - 2);
                    }
                }
            } else {
                if (state == 3) {
                    g.setColor(0xffffff);
                    g.fillRect(x + offsetX, y + offsetY, sizeW - 1, sizeH - 1);
                    g.setColor(0xff6600);
                    g.drawRect(x + offsetX, y + offsetY, sizeW - 2, sizeH - 2);
                } else if (state == 2) {
                    g.setColor(0xffffff);
                    g.fillRect(x + offsetX, y + offsetY, sizeW - 1, sizeH - 1);
                    g.setColor(0xff0000);
                    g.drawRect(x + offsetX, y + offsetY, sizeW - 2, sizeH - 2);
                }
            }
        }
        try {
            // The sprite is not drawn in state 8.
            if (state != 8)
                animation.draw(g, x, y);
        } catch (Exception exception) {
        }
    }

    public final boolean isRemoved() {
        if (state == 7)
            return true;
        return false;
    }

    public final boolean isFinished() {
        if (state == 6)
            return true;
        return false;
    }

    /**
     * Hazards with a downward or swinging box: 20, 21, 22, 25 and 28.
     */
    public static boolean isAreaAction(int i) {
        if (i == 28 || i == 25 || i == 21 || i == 22 || i == 20)
            return true;
        return false;
    }

    /**
     * Sideways hazards: 23, 26 (left) and 24, 27 (right).
     */
    private static boolean isSideAction(int i) {
        if (i == 26 || i == 27 || i == 23 || i == 24)
            return true;
        return false;
    }

    /**
     * Bitwise test against contactMask: a block with mask 5 accepts 4 and 1, a collectable with
     * mask 1 accepts only 1, and finished, removed or inactive units accept nothing.
     */
    public final boolean isAllowedAction(int i) {
        if (!isFinished() && !isRemoved() && isActive() && (contactMask & i) != 0)
            return true;
        return false;
    }

    /**
     * Subtracts damage i from health, flooring at 0. Units in the 128 group go to state 4 at 0
     * health; other units go to state 6 only with flag 1 or when the hitter's kind is -14, -15 or
     * -16, and both cases apply only from state 0.
     */
    public final void onCollide(int i, Actor actor) {
        int kind = actor.getKind();
        health -= i;
        if (health < 0)
            health = 0;
        if (hasFlag(128)) {
            if (state == 0) {
                if (health == 0)
                    changeState(4);
            }
        } else if (hasFlag(1) || kind == -14 || kind == -15 || kind == -16)
            if (state == 0) {
                if (health == 0)
                    changeState(6);
            }
    }

    /**
     * Scans 8 pixels at a time in direction i until a tile with bit 4, the section limit or about
     * 220 pixels. Downward example: Y 100 with bit 4 at row 15 tests rows 13, 14 and 15 (steps 8,
     * 16 and 24) and returns 24 - 8 = 16.
     */
    private final int measureClearance(int i) {
        int result = 0;
        int px = posX >> 16;
        int py = posY >> 16;
        TileMap tilemap = super.stage.getTileMap();
        int stageIndex = GameScreen.getStage();
        int bottomLimit = tilemap.sections[stageIndex * 10 + 3];
        int leftLimit = tilemap.sections[stageIndex * 10 + 0];
        int rightLimit = tilemap.sections[stageIndex * 10 + 2];
        boolean flag = true;
        if (i == 4) {
            int step;
            for (step = 8; flag && (tilemap.tileAt(px >> 3, (py + step) >> 3) & 4) == 0;) {
                flag &= (step < 220) & (py + step < bottomLimit);
                step += 8;
            }

            result = step - 8;
        } else if (i == 2) {
            int step;
            // The rightward scan starts at the unit's own tile (step 0) and returns step
            // unchanged. The down and left scans start one tile away and subtract 8.
            for (step = 0; flag && (tilemap.tileAt((px + step) >> 3, py >> 3) & 4) == 0;) {
                flag &= (step < 220) & (px + step < rightLimit);
                step += 8;
            }

            result = step;
        } else if (i == 1) {
            int step;
            for (step = 8; flag && (tilemap.tileAt((px - step) >> 3, py >> 3) & 4) == 0;) {
                flag &= (step < 220) & (px - step > leftLimit);
                step += 8;
            }

            result = step - 8;
        }
        return result;
    }

    /**
     * Returns the unit to the pool. It first undoes tile changes that are still in place, then
     * releases the camera focus, and the player's clamp, if this unit holds it.
     */
    public final void reset() {
        // Blocks in states other than 0 already cleared their cells on entering state 6.
        if (typeCode == 16 || typeCode == 17 || typeCode == 18) {
            if (state == 0)
                clearTileBlock((posX >> 19) - 1, posY >> 19, 5, 2, 2);
        } else if (typeCode == 34) {
            // The platform's cells and the player's landing are released whatever the state.
            clearTiles(5, 3);
            super.stage.getPlayer().clearLanded();
        } else if (typeCode == 35 && (state == 0 || state == 2)) {
            // The five-tile column is solid only in states 0 and 2.
            clearVerticalTiles(5, 5);
        }
        // typeCode -128 and state -1 mark an unused unit, which findTarget's phase test and
        // isAllowedAction's active check treat as out of play.
        alive = false;
        typeCode = -128;
        state = -1;
        active = false;
        super.offsetX = 0;
        offsetY = 0;
        sizeW = 0;
        sizeH = 0;
        contactMask = 0;
        damage = 0;
        if (super.stage.getFocusTarget() == this) {
            super.stage.setFocusTarget(null, 0);
            super.stage.getPlayer().clearBounds();
        }
    }
}
