/*
 * Drives one computer-controlled fighter in one of three configured kinds, so setKind must run
 * before any other call. It fills the tables, bounds and stage limits, then parks the actor in an
 * intro loop. After that, update runs each frame: it measures the gap to the player, refills the
 * gauge, sets a speed level from the remaining gauge, and tests distance windows to queue at most
 * one pendingAction. A queued action is applied through setAction; otherwise the handler for the
 * current state advances it. setAction records state and stage and picks the animation, while
 * moveBy clamps motion against solid tiles and a blocking player. onCollide applies the player's
 * hits and can push the actor into recoil or a fall.
 */
package unnamed;

/**
 * Position, box, gauge and state fields written through super or this belong to Actor2, and every
 * position here is 16.16 fixed point.
 */
public final class Controllable2 extends Actor2 {

  /**
   * One row per type, read by index in setKind: 0 max gauge, 1-3 wait thresholds, 4-7
   * distance windows, 8-11 speed and acceleration, 12-15 body box, 16-17 the raised box for type 0
   * stage 2, 18 the shot count.
   */
  private static final int[][] configs = {
      {8000, 1600, 1200, 800, 16384000, 2228224, 1638400, 917504, -1, 0, 20, 3, -655360, -2424832, 1310720, 2424832, -524288, 524288, 25},
      {6000, 1300, 1000, 500, 11796480, 1835008, 1441792, 1048576, -1, 0, 20, 3, -458752, -1900544, 917504, 1900544, -1048576, 1048576, 25},
      {8000, 1500, 1000, 1200, 11796480, 2883584, 1835008, 1179648, -1, 0, 20, 3, -458752, -1900544, 917504, 1900544, -1048576, 1048576, 25}};

  /**
   * Entry i of a row is the animation id that playFrame(i) starts for that type. Indices 0 to 20
   * are used: 0 idle, 1 walk, 2 or 16 stop, 3 step, 4 block, 5 to 11 attack codes 0 to 6, 12 and
   * 13 recoil, 14 and 15 fall, 17 turn, 18 warp in, 19 warp out and 20 the intro loop. That is why
   * each row has 21 entries.
   */
  private static final short[][] frameTable = {
      {5,
       12,
       13,
       6,
       3,
       8,
       7,
       9,
       -1,
       -1,
       -1,
       -1,
       4,
       -1,
       2,
       -1,
       10,
       11,
       -1,
       -1,
       5},
      {17,
       30,
       -1,
       26,
       18,
       29,
       28,
       16,
       27,
       23,
       25,
       24,
        21,
        -1,
       20,
       19,
       17,
        -1,
       -1,
        -1,
       22},
      {37,
        -1,
        -1,
       42,
        31,
       35,
       32,
       46,
       49,
       43,
       38,
        -1,
       36,
        -1,
       33,
       34,
        -1,
        -1,
        47,
        48,
       37}};

  /**
   * Set only by setKind to 0, 1 or 2; it picks the row used in configs, frameTable, the command
   * tables and walkSteps.
   */
  private byte type;


  /**
   * update reads this to keep type 2's repeat counter away from special-mode attacks.
   */
  public final boolean isSpecialMode() {
    return this.specialMode;
  }

  public final byte getType() {
    return this.type;
  }

  /**
   * The configs row for this type; setAction rereads entries 13, 15, 16 and 17 from it on every
   * state change.
   */
  private int[] params;

  /**
   * The frameTable row for this type, read by playFrame and by setKind for the recoil duration.
   */
  private short[] frames;

  /**
   * Only the sprite sheet is attached here, so setKind must run before update, because update
   * needs params, frames and the stage limits.
   */
  public Controllable2(final SpriteSheet sheet) {
    super(sheet);
    super.flags = 0;
  }

  /**
   * Resets every decision counter, loads the tables for cfgType, puts the actor on the ground in
   * the intro state and reads its walkable span from the tile map. Calling it again gives a fresh
   * fight, but specialUsed is not cleared here.
   */
  public final void setKind(final int cfgType) {
    // A stage of -1 means no attack code; setAction below writes -1 again for the intro action.
    this.stage = -1;

    this.speedLevel = 0;
    this.pendingAction = 1;
    this.contactMask = 1;
    this.damage = 2;
    this.spriteFlags = 1;
    this.command = -1;

    int[] cfg = null;
    // Every kind starts facing dir 1, the LEFT sprite set; baseDelay is the starting regen period
    // in milliseconds.
    switch (cfgType) {
      case 0:
        cfg = configs[0];
        this.frames = frameTable[0];

        this.dir = 1;
        this.type = 0;
        this.baseDelay = 800;
        break;

      case 1:
        cfg = configs[1];
        this.frames = frameTable[1];

        this.dir = 1;
        this.type = 1;
        this.baseDelay = 600;
        break;

      case 2:
        cfg = configs[2];
        this.frames = frameTable[2];
        this.dir = 1;
        this.type = 2;
        this.baseDelay = 800;
        break;

      // For any other value cfg stays null, so the first cfg read below throws a
      // NullPointerException.
      default:
        new StringBuffer().append("Unkown type for Controllable (").append(cfgType).append(")").toString();
        break;
    }

    this.params = cfg;

    this.maxHealth = cfg[0];
    this.holdLimitHigh = cfg[1];
    this.holdLimitMid = cfg[2];
    this.holdLimitLow = cfg[3];
    // The windows are 16.16 distances. For type 0, 917504 >> 16 is 14 px tight, 1638400 is 25 px
    // narrow, 2228224 is 34 px medium and 16384000 is 250 px wide.
    this.windowWide = cfg[4];
    this.windowMedium = cfg[5];
    this.windowNarrow = cfg[6];
    this.windowTight = cfg[7];
    this.boundsX = cfg[8];
    this.boundsY = cfg[9];
    this.boundsW = cfg[10];
    this.boundsH = cfg[11];
    // The box is fixed point: boundsLeft and boundsTop are offsets from posX and posY, and
    // boundsRight and boundsBottom are the width and height, as moveBy adds them.
    super.boundsLeft = cfg[12];
    super.boundsTop = cfg[13];
    super.boundsRight = cfg[14];
    super.boundsBottom = cfg[15];
    // Every row holds 25 shots; onCollide spends them, and regenDelay grows by 20 ms for each one
    // spent.
    this.maxShots = (byte) cfg[18];
    this.shotsLeft = this.maxShots;

    // These are pixel copies of the box. For type 0, -655360 >> 16 gives an offsetX of -10 and
    // 1310720 >> 16 gives a sizeW of 20, so the box starts 10 px left of posX and is 20 px wide.
    this.offsetX = this.boundsLeft >> 16;
    this.offsetY = this.boundsTop >> 16;
    this.sizeW = this.boundsRight >> 16;
    this.sizeH = this.boundsBottom >> 16;

    this.typeCode = (short) cfgType;

    this.alive = true;
    this.active = true;

    // This only seeds the value, because each update replaces timeoutLimit from the speed level.
    this.timeoutLimit = this.getAnimation().getDuration(this.frames[12]);
    this.waitTicks = 0;
    this.idleTicks = 0;
    this.health = this.maxHealth;

    this.seqIndexA = 0;
    this.seqIndexB = 0;
    this.seqIndexC = 0;

    // homePos keeps the ground height so that type 1 can snap back after attack code 2 lifts it
    // with deltaTable.
    this.posY = this.groundY();
    this.homePos = this.posY;
    // While in intro state 4194304 update makes no choice, because the state is inside mask
    // 0x40E000, so the fight starts only when setIdle is called.
    this.setAction(4194304, (byte) -1);

    // sections holds 10 shorts per stage: entry 0 is the left limit and entry 2 the right limit,
    // in pixels. Stage 1, for example, reads indices 10 and 12.
    final TileMap tileMap = super.stage.getTileMap();
    final int stageNo = GameScreen.getStage();
    final short[] tileData = tileMap.sections;
    this.maxPos = tileData[stageNo * 10 + 2];
    this.minPos = tileData[stageNo * 10];

    // The near and far limits sit 100 px inside each end for type 2 and 24 px inside for the
    // others. Type 2 uses them to trigger warps, and moveBy uses them to fence type 1.
    if (this.type == 2) {
      this.nearLimit = this.minPos + 100;
      this.farLimit = this.maxPos - 100;
    } else {
      this.nearLimit = this.minPos + 24;
      this.farLimit = this.maxPos - 24;
    }
  }

  private boolean specialMode = false;
  private boolean specialUsed = false;
  private int nearLimit = 0;
  private int farLimit = 0;
  /**
   * The number of extra block loops played while the player keeps attacking; at 3 the actor
   * counters.
   */
  private byte cycleCount = 0;


  /**
   * The number of recoil replays in state 8192; type 0 stops replaying after 1 and the others
   * after 2.
   */
  private byte cycleIndex = 0;
  /**
   * Despite its name, this holds the last animation frame already handled in the step, walk,
   * attack and fall states, so per-frame motion runs once each time the frame changes.
   */
  private byte lastCommand = 0;
  /**
   * Set once the current hit window has registered a hit, so each contiguous window hits only
   * once.
   */
  private boolean moved = false;
  /**
   * Set when the current attack has spawned its unit or landed a hit; onCollide reads it to decide
   * whether a counterable attack can take damage.
   */
  private boolean announced = false;
  /**
   * A signed pixel multiplier for the type 1 code 2 attack motion, set by chooseCommand and forced
   * to 3 from frame 8.
   */
  private int steerAmount = 0;
  /**
   * 0, 1 or 2, falling as the gauge drops; it sets the recoil timeout and the choice of stop
   * animation.
   */
  private byte speedLevel;
  /**
   * The code passed with the last setAction: an attack code 0 to 6, a recoil code 11 or 12, a fall
   * code 15 or 16, or -1.
   */
  private byte stage;
  /**
   * Milliseconds gathered toward the next gauge refill; only the remainder is kept after each
   * refill.
   */
  private int accumTime;
  private byte shotsLeft = 0;
  private int maxPos = 0;
  private int minPos = 0;
  /**
   * The refill period before shots are spent: 800 ms for types 0 and 2, 600 ms for type 1.
   */
  private short baseDelay = 0;
  /**
   * Counts type 2 attack choices made in a row while the player's action flag is 2048.
   */
  private byte repeatCount = 0;

  /**
   * Runs once per frame with the elapsed milliseconds. The decision part may leave pendingAction
   * and command set; then either that action starts, or the current state's handler runs. It never
   * does both in one call.
   */
  public final void update(final int dtMs) {
    final AnimationState anim = this.animation;
    anim.advance(dtMs);

    final boolean stillPlaying = anim.playing;
    // Player x minus own x, in fixed point: a positive value means the player is to the right.
    this.distanceDelta = super.stage.getPlayer().getFixedX() - this.posX;
    this.lateralDelta = super.stage.getPlayer().getBaseY() - this.posY;
    final int elapsed = dtMs;
    // Refill the gauge over time while shots remain and no hit reaction is running
    if (this.shotsLeft > 0 && (this.state & 0xC000) == 0) {
      // Example for type 0 with 5 shots spent: 800 + 5 * 20 = 900 ms. The gauge gains 200 at most
      // once per call, so with 1900 ms gathered it gains 200 and keeps 100.
      final int regenDelay = this.baseDelay + (this.maxShots - this.shotsLeft) * 20;
      this.accumTime += elapsed;
      if (this.accumTime >= regenDelay) {
        this.health += 200;
        this.accumTime %= regenDelay;
        if (this.health > this.maxHealth) {
          this.health = this.maxHealth;
        }
      }
    }

    // For type 0 with 8000 max, above 5600 is level 0, above 2400 is level 1, and 2400 or less is
    // level 2. The recoil timeout shrinks from 500 or 750 ms to 250 and then 150.
    if (super.health > this.maxHealth * 7 / 10) {
      this.speedLevel = 0;
      if (this.type == 0) {
        this.timeoutLimit = 500;
      } else {
        this.timeoutLimit = 750;
      }
    } else if (this.health > this.maxHealth * 3 / 10) {
      this.speedLevel = 1;
      this.timeoutLimit = 250;
    } else {
      this.speedLevel = 2;
      this.timeoutLimit = 150;
    }

    // Mask 0x40E000 covers the intro, 32768, fall and recoil states. In them nothing is chosen,
    // except that recoil can start type 2's special mode.
    if ((this.state & 0x40E000) != 0) {
      if (this.state == 8192) {
        // The trigger is a gauge below a quarter, or below a half once shots are exhausted, and
        // specialUsed limits it to once per setKind.
        if (!this.specialUsed && this.type == 2 && (this.health < this.maxHealth >> 2 || this.health < this.maxHealth >> 1 && this.shotsLeft == 0)) {
          this.specialUsed = true;
          this.specialMode = true;
          this.pendingAction = 2048;
          this.seqIndexA = 0;
          super.stage.playSequence(1);
        }
      }
    } else {
      if (this.state == 1) {
        this.waitTicks += elapsed;
      }
      // At speed level 0 the second test is true, so the wait is holdLimitMid (1200 ms for type
      // 0); any other level uses holdLimitHigh (1600 ms).
      int threshold;
      if (this.speedLevel != 0) {
        threshold = this.holdLimitHigh;
      } else if (this.speedLevel != 1) {
        threshold = this.holdLimitMid;
      } else {
        threshold = this.holdLimitLow;
      }
      final boolean waitedLongEnough = this.waitTicks >= threshold;
      // Both are cleared on each call, so a choice made now lasts only until the apply step below.
      this.pendingAction = 1;
      this.command = -1;
      final Rider player = super.stage.getPlayer();
      final int actionFlag;
      actionFlag = player.getActionFlag();
      // Type 2 enters its special mode once, when its gauge runs low
      if (!this.specialUsed && this.type == 2 && (this.health < this.maxHealth >> 2 || this.health < this.maxHealth >> 1 && this.shotsLeft == 0)) {
        this.specialMode = true;
        this.specialUsed = true;
        this.pendingAction = 2048;
        this.seqIndexA = 0;
        super.stage.playSequence(1);
      }

      // When idle in special mode, waitTicks also grew above, so it rises by twice the elapsed
      // time per call.
      if (this.specialMode) {
        this.waitTicks += elapsed;
        final boolean specialReady;
        if (this.waitTicks >= threshold) {
          specialReady = true;
        } else {
          specialReady = false;
        }

        // A new special command is chosen only when no attack or warp is running, or when the
        // current attack has finished and the wait threshold is met.
        if ((this.state & 0x301000) == 0 || this.state == 4096 && specialReady && !this.animation.playing) {
          // A player inside windowMedium makes the actor warp away; a player that reports isMaxed
          // ends special mode with a warp and sequence 2.
          if (this.matchesCondition(16)) {
            this.pendingAction = 2048;
          } else if (player.isMaxed()) {
            this.specialMode = false;
            this.seqIndexA = 0;
            this.pendingAction = 2048;
            super.stage.playSequence(2);
          } else {
            this.waitTicks = 0;
            this.pendingAction = 64;
            // commandsSpecial cycles by seqIndexA, and the modulo wraps it back to 0 after the
            // sixth entry.
            this.command = commandsSpecial[this.seqIndexA];
            ++this.seqIndexA;
            this.seqIndexA %= commandsSpecial.length;
          }
        }
      } else {
        this.matchesCondition(2);
        // The windows are tested from nearest outward: tight uses the primary commands, narrow the
        // secondary ones, medium steps in and wide walks or warps. Past windowWide nothing is
        // chosen. Condition 256 asks whether the actor faces the player.
        if (this.matchesCondition(4)) {
          if (this.matchesCondition(256)) {
            if (this.state == 1) {
              if (!this.shouldEnterSpecial()) {
                if (waitedLongEnough) {
                  // When the player's dir differs and its action flag is 4096, the actor blocks
                  // instead of attacking, even before the wait is over.
                  if (player.dir != this.dir && player.getActionFlag() == 4096) {
                    this.pendingAction = 128;
                  } else if (super.stage.getPlayer().isInTrick()) {
                    if (this.type != 0 && this.type != 2) {
                      if (this.type == 1) {
                        this.pendingAction = 64;
                        this.command = this.chooseCommand();
                        this.waitTicks = 0;
                      }
                    } else {
                      this.pendingAction = 64;
                      this.command = commandsTertiary[this.type][this.seqIndexC];
                      ++this.seqIndexC;
                      this.seqIndexC %= commandsTertiary[this.type].length;
                      this.waitTicks = 0;
                    }
                  } else {
                    this.pendingAction = 64;
                    // Type 1 swaps the dash code 0 for 1 when isPathClear finds the 32 px ahead
                    // blocked or outside the stage.
                    this.command = commandsPrimary[this.type][this.seqIndexA];
                    if (this.type == 1 && this.command == 0 && !this.isPathClear()) {
                      this.command = 1;
                    }
                    ++this.seqIndexA;
                    this.seqIndexA %= commandsPrimary[this.type].length;
                    this.waitTicks = 0;
                  }
                } else if (player.dir != this.dir && player.getActionFlag() == 4096) {
                  this.pendingAction = 128;
                }
              }
            } else if (this.state == 131072) {
              this.pendingAction = 16;
            }
          } else if (this.state == 1) {
            this.pendingAction = 2;
          }
        } else if (this.matchesCondition(8)) {
          if (this.matchesCondition(256)) {
            if (this.state == 1) {
              if (!this.shouldEnterSpecial()) {
                if (waitedLongEnough) {
                  if (player.dir != this.dir && player.getActionFlag() == 4096) {
                    this.pendingAction = 128;
                  } else if (super.stage.getPlayer().isInTrick()) {
                    if (this.type != 0 && this.type != 2) {
                      if (this.type == 1) {
                        this.pendingAction = 64;
                        this.command = this.chooseCommand();
                        this.waitTicks = 0;
                      }
                    } else {
                      this.pendingAction = 64;
                      this.command = commandsTertiary[this.type][this.seqIndexC];
                      ++this.seqIndexC;
                      this.seqIndexC %= commandsTertiary[this.type].length;
                      this.waitTicks = 0;
                    }
                  } else {
                    if (this.type != 0 && this.type != 2) {
                      if (this.type == 1) {
                        this.pendingAction = 64;
                        this.command = commandsSecondary[this.type][this.seqIndexB];
                        // For type 1, when the player's flag is 2048 and condition 4096 holds,
                        // codes 4 and 3 become 6 and 5, that is animations 11 and 10.
                        if (actionFlag == 2048 && this.matchesCondition(4096) && (this.command == 4 || this.command == 3)) {
                          this.command += 2;
                        }
                        if (this.command == 0 && !this.isPathClear()) {
                          this.command = 1;
                        }
                        ++this.seqIndexB;
                        this.seqIndexB %= commandsSecondary[this.type].length;
                      }
                    } else {
                      this.pendingAction = 64;
                      this.command = commandsSecondary[this.type][this.seqIndexB];
                      ++this.seqIndexB;
                      this.seqIndexB %= commandsSecondary[this.type].length;
                    }
                    this.waitTicks = 0;
                  }
                } else if (player.dir != this.dir && player.getActionFlag() == 4096) {
                  this.pendingAction = 128;
                }
              }
            } else if (this.state == 131072) {
              this.pendingAction = 16;
            }
          } else if (this.state == 1) {
            this.pendingAction = 2;
          }
        } else if (this.matchesCondition(16)) {
          if (this.matchesCondition(256)) {
            if (this.state == 1) {
              if (!this.shouldEnterSpecial()) {
                if (player.dir != this.dir && player.getActionFlag() == 4096) {
                  this.pendingAction = 128;
                } else {
                  this.pendingAction = 4;
                }
              }
            } else if (this.state == 131072) {
              // Walking continues until the walk loop reaches its last frame. flags gives the
              // heading, 2 for right and 1 for left, for the walk handler to use in this same
              // call.
              if (this.animation.frame == this.animation.getFrameCount() - 1) {
                this.pendingAction = 16;
              } else if (this.dir == 2) {
                this.flags = 2;
              } else {
                this.flags = 1;
              }
            } else if (this.state == 4) {
              if (!this.animation.playing) {
                this.pendingAction = 4;
              }
            }
          } else if (this.state == 1) {
            this.pendingAction = 2;
          } else if (this.state == 131072) {
            this.pendingAction = 16;
          } else if ((this.state & 0x4) != 0x0 && !this.animation.playing) {
            this.pendingAction = 2;
          }
        } else if (this.matchesCondition(32)) {
          if (this.matchesCondition(256)) {
            if ((this.state & 0x40005) != 0x0) {
              if (this.type == 2) {
                this.pendingAction = 2048;
              } else {
                this.pendingAction = 8;
              }
            } else if (this.state == 131072) {
              if (this.dir == 2) {
                this.flags = 2;
              } else {
                this.flags = 1;
              }
            }
          } else if (this.state == 1) {
            this.pendingAction = 2;
          } else if (this.state == 131072) {
            this.pendingAction = 16;
          } else if ((this.state & 0x4) != 0x0 && !this.animation.playing) {
            this.pendingAction = 2;
          }
        }
      }
    }

    // This applies the queued action; when none is queued, the state handler in the else branch
    // runs instead.
    if (this.pendingAction != 1) {
      switch (this.pendingAction) {
        // Type 0 plays a turn animation that flips dir when it ends. The others face the player at
        // once: dir 1 when the player is at or left of the actor.
        case 2:
          if (this.type == 0) {
            this.setAction(524288, (byte) -1);
          } else {
            this.dir = (matchesCondition(512) ? (byte) 1 : (byte) 2);
          }
          break;

        case 4:
          this.setAction(4, (byte) -1);
          break;

        case 8:
          if (this.type != 0 && this.type != 1) {
            break;
          }
          this.setAction(131072, (byte) -1);
          break;

        case 16:
          if (this.type == 0) {
            this.setAction(262144, (byte) -1);
          } else if (this.type == 1) {
            this.setAction(1, (byte) -1);
          }
          break;

        case 32:
          this.setAction(65536, (byte) -1);
          break;

        // On the fifth type 2 choice in a row while the player's flag is 2048, the count goes 1 to
        // 5, passes 4, and code 2 is forced.
        case 64:
          if (this.type == 2 && !this.isSpecialMode()) {
            if (super.stage.getPlayer().getActionFlag() == 2048) {
              ++this.repeatCount;
            } else {
              this.repeatCount = 0;
            }
            if (this.repeatCount > 4) {
              this.command = 2;
              this.repeatCount = 0;
            }
          }
          this.setAction(4096, this.command);
          break;

        // Resetting cycleCount lets the block handler count fresh loops.
        case 128:
          this.setAction(2048, (byte) -1);
          this.cycleCount = 0;
          break;

        case 256:
          this.setAction(8192, this.command);
          break;

        case 512:
          this.setAction(16384, this.command);
          break;

        case 1024:
          this.setAction(1048576, this.command);
          break;

        case 2048:
          this.setAction(2097152, this.command);
          break;

        default:
          break;
      }
      // The queue is cleared so the next call starts with no action.
      this.pendingAction = 1;
    } else {
      switch (this.state) {
        // The step state 4 moves on animation frames; once the animation stops the actor goes back
        // to idle.
        case 4: {
          if (anim.playing) {
            if (this.type == 0) {
              if (anim.frame == 2) {
                if (this.lastCommand != 2) {
                  this.lastCommand = 2;
                  this.moveBy(this.dir == 2 ? 327680 : -327680);
                }
                this.flags = 0;
              }
              break;
            }
            // startAction set lastCommand to 0, so frame 0 does not move; every later frame moves
            // type 1 by 2 px (131072).
            if (this.type == 1) {
              final short frame;
              if ((frame = anim.frame) != this.lastCommand) {
                this.lastCommand = (byte) frame;
                this.moveBy(this.dir == 2 ? 131072 : -131072);
                this.flags = 0;
              }
              break;
            }
            short frame;
            // The per-frame push comes from shiftTable, which has four entries, so the type 2 step
            // animation must stay within four frames.
            if (this.type == 2 && (frame = anim.frame) != this.lastCommand) {
              this.lastCommand = (byte) frame;
              this.moveBy(this.dir == 2 ? this.shiftTable[frame] << 16 : -(this.shiftTable[frame] << 16));
              this.flags = 0;
            }
            break;
          }
          this.setAction(1, (byte) -1);
          break;
        }

        // If the player still reports 4096 when a block ends, the block replays, so three block
        // animations play before the counter attack. The counter uses the last entry of a command
        // table for type 0, and code 1 for types 1 and 2.
        case 2048:
          if (!this.animation.playing) {
            if (super.stage.getPlayer().getActionFlag() == 4096) {
              ++this.cycleCount;
              if (this.cycleCount < 3) {
                this.setAction(2048, (byte) -1);
                break;
              }
              if (this.type == 0) {
                if (super.stage.getPlayer().isInTrick()) {
                  this.setAction(4096, commandsTertiary[this.type][commandsTertiary[this.type].length - 1]);
                  this.cycleCount = 0;
                  break;
                }
                this.setAction(4096, commandsPrimary[this.type][commandsPrimary[this.type].length - 1]);
                this.cycleCount = 0;
                break;
              }
              if (this.type == 1) {
                this.setAction(4096, (byte) 1);
                this.cycleCount = 0;
                break;
              }
              if (this.type == 2) {
                this.setAction(4096, (byte) 1);
                this.cycleCount = 0;
              }
              break;
            }
            this.setAction(1, (byte) -1);
          }
          break;

        // Recoil waits timeoutLimit ms, then replays or ends. After it ends, the sequence indices
        // sit at the last entry; for type 0 the next primary attack is code 0 and the one after
        // wraps to code 1.
        case 8192:
          this.idleTicks += elapsed;
          if (this.idleTicks >= this.timeoutLimit) {
            // When the player is not grounded the actor returns to idle. After the allowed replays
            // it blocks if it faces the player, and otherwise turns; for type 1 setAction maps the
            // turn to idle.
            if (!super.stage.getPlayer().isGrounded()) {
              this.setAction(1, (byte) -1);
              this.idleTicks = 0;
              this.cycleIndex = 0;
            } else if (this.type == 0 && this.cycleIndex >= 1 || this.type != 0 && this.cycleIndex >= 2) {
              if (this.matchesCondition(256)) {
                this.setAction(2048, (byte) -1);
                this.cycleCount = 0;
              } else {
                this.setAction(524288, (byte) -1);
              }
              this.cycleIndex = 0;
            } else {
              ++this.cycleIndex;
              this.setAction(8192, (byte) 11);
              this.idleTicks = 0;
            }
            this.seqIndexA = (byte) (commandsPrimary[this.type].length - 1);
            this.seqIndexB = (byte) (commandsSecondary[this.type].length - 1);
            this.seqIndexC = (byte) (commandsTertiary[this.type].length - 1);
          }
          break;

        case 4096: {
          if (anim.playing) {
            int frame;
            // Type 1 code 2 moves once per new frame: deltaTable row 0 times steerAmount
            // horizontally and row 1 in pixels vertically. deltaTable has 14 columns, so the
            // animation must stay within 14 frames.
            if (this.type == 1 && this.stage == 2 && this.lastCommand != (frame = this.animation.frame)) {
              this.lastCommand = (byte) frame;
              if (this.lastCommand > 7) {
                this.steerAmount = this.dir == 2 ? 3 : -3;
              }
              this.moveBy(this.deltaTable[0][frame] * this.steerAmount << 16);
              this.posY += this.deltaTable[1][frame] << 16;
            } else if (this.type == 2) {
              if (this.stage == 4) {
                if (anim.frame == 7 && !this.announced) {
                  this.announced = true;
                  if (this.dir == 2) {
                    super.stage.spawnUnit(-23, this.posX + 1769472, this.posY - 917504);
                  } else {
                    super.stage.spawnUnit(-22, this.posX - 1769472, this.posY - 917504);
                  }
                }
              } else if (this.stage == 5 && anim.frame == 7 && !this.announced) {
                this.announced = true;
                if (this.dir == 2) {
                  super.stage.spawnUnit(-21, this.posX + 1179648, this.posY - 1572864);
                } else {
                  super.stage.spawnUnit(-20, this.posX - 1179648, this.posY - 1572864);
                }
                GameCanvas.getInstance().playSound(11, 1);
              }
            }
            // hitTest fills the buffer with the attack box relative to the actor in pixels. The
            // buffer belongs to Actor, not to this object, so it is offset to world pixels before
            // use.
            final int[] tmpBox = Actor.boundsBuf;
            if (anim.hitTest(tmpBox)) {
              if (!this.moved) {
                tmpBox[0] += this.posX >> 16;
                tmpBox[1] += this.posY >> 16;
                if (this.stage == 2 && this.type == 0) {
                  GameCanvas.getInstance().playSound(16, 1);
                }
                // Damage of the hit depends on the type and the attack stage
                int damage = 0;
                if (this.type == 0) {
                  if (this.stage == 1) {
                    damage = 400;
                  } else if (this.stage == 0) {
                    damage = 800;
                  } else if (this.stage == 2) {
                    damage = 1600;
                  }
                } else if (this.type == 1) {
                  if (this.stage != 3 && this.stage != 4) {
                    if (this.stage == 2) {
                      damage = 800;
                    } else if (this.stage == 1) {
                      damage = 900;
                    } else if (this.stage == 0) {
                      damage = 1200;
                    }
                  } else {
                    damage = 400;
                  }
                } else if (this.type == 2) {
                  if (this.stage == 1) {
                    damage = 400;
                  } else if (this.stage == 0) {
                    damage = 600;
                  } else if (this.stage == 2) {
                    damage = 800;
                  } else if (this.stage == 3) {
                    damage = 1200;
                  }
                }
                // Damage per stage, for example type 0 code 2 deals 1600 and type 1 codes 3 and 4
                // deal 400; an unlisted stage passes 0.
                super.stage.registerHitBox(tmpBox, this.damage, damage, this);
                this.moved = true;
                this.announced = true;
              }
            } else {
              // Leaving the hit window rearms moved, so an animation with two separate windows can
              // hit twice.
              this.moved = false;
            }
          } else {
            // Finished type 2 codes 4 and 5 stay in state 4096, and the special-mode chooser
            // starts the next command once the wait has passed.
            if (this.type == 2 && (this.stage == 4 || this.stage == 5)) {
              break;
            }
            this.setAction(1, (byte) -1);
          }
          break;
        }

        // A type 1 fall pushes 8 px (524288) per new frame: forward along dir for code 15 and
        // backward for code 16.
        case 16384: {
          if (stillPlaying && this.type == 1) {
            int frame;
            if (this.lastCommand != (frame = this.animation.frame)) {
              this.lastCommand = (byte) frame;
              if (this.stage == 15) {
                this.moveBy(524288 * ((this.dir == 2) ? 1 : -1));
              } else if (this.stage == 16) {
                this.moveBy(524288 * ((this.dir == 2) ? -1 : 1));
              }
            }
          }
          // The fall ends in state 32768 when the animation stops or the stage reports posY below
          // its bounds; startAction starts no animation for 32768.
          if (!super.stage.isBelowBounds(this.posY) && stillPlaying) {
            break;
          }
          this.setAction(32768, (byte) -1);
          break;
        }

        case 65536:
          if (!this.animation.playing) {
            this.setAction(1, (byte) -1);
          }
          break;

        // Movement happens only when the frame changes and the decision step renewed flags in this
        // call, since flags is cleared at the end. A blocked move switches to the stop action.
        case 131072: {
          int frame;
          if ((frame = this.animation.frame) != this.lastCommand) {
            this.lastCommand = (byte) frame;
            if ((this.flags & 0x2) != 0) {
              // walkSteps is indexed by frame, so a type 0 or type 2 walk must stay within 8
              // frames and a type 1 walk within 10. A blocked move stops the walk.
              if (this.moveBy(walkSteps[this.type][frame] << 16)) {
                this.setAction(262144, (byte) -1);
              }
            } else if ((this.flags & 0x1) != 0 && this.moveBy(-(walkSteps[this.type][frame] << 16))) {
              this.setAction(262144, (byte) -1);
            }
          }
          this.flags = 0;
          break;
        }

        // The stop and turn animations play once and then return to idle, and the turn also flips
        // dir.
        case 262144:
          if (!this.animation.playing) {
            this.setAction(1, (byte) -1);
          }
          break;

        case 524288:
          if (!this.animation.playing) {
            this.dir = (this.dir == 1 ? (byte) 2 : (byte) 1);
            this.setAction(1, (byte) -1);
          }
          break;

        // After warping in, the actor faces the player; when the player is in the narrow or tight
        // window it attacks at once with code 3 and restarts the secondary sequence.
        case 1048576:
          if (!this.animation.playing) {
            this.dir = (matchesCondition(512) ? (byte) 1 : (byte) 2);
            if (this.matchesCondition(8) || this.matchesCondition(4)) {
              this.setAction(4096, (byte) 3);
              this.seqIndexB = 0;
            } else {
              this.setAction(1, (byte) -1);
            }
          }
          break;

        // When the warp-out animation ends, posX is set and the warp-in starts. Warps are queued
        // only for type 2, whose box is 14 px wide, so boundsRight >> 17 is a half width of 7 px.
        case 2097152: {
          if (!this.animation.playing) {
            final Actor target = super.stage.getPlayer();
            final int playerX = target.getFixedX() >> 16;
            if (this.specialMode) {
              // In special mode the actor jumps to the half of the stage away from the player.
              // With limits 0 and 400 and the player at 150, 150 <= 200, so posX becomes 393 px.
              if (playerX <= this.minPos + (this.maxPos - this.minPos >> 1)) {
                this.posX = this.maxPos - (this.boundsRight >> 17) << 16;
              } else {
                this.posX = this.minPos + (this.boundsRight >> 17) << 16;
              }
            } else if (playerX < this.nearLimit) {
              int newX;
              if ((newX = playerX - (8 + ((this.boundsRight >> 16) + target.getHitWidth() >> 1))) < this.minPos + (this.boundsRight >> 17)) {
                newX = this.minPos + (this.boundsRight >> 17);
              }
              this.posX = newX << 16;
            } else if (playerX > this.farLimit) {
              int newX;
              if ((newX = playerX + (8 + ((this.boundsRight >> 16) + target.getHitWidth() >> 1))) > this.maxPos - (this.boundsRight >> 17)) {
                newX = this.maxPos - (this.boundsRight >> 17);
              }
              this.posX = newX << 16;
            } else if (this.matchesCondition(512)) {
              this.posX = playerX - (8 + ((this.boundsRight >> 16) + target.getHitWidth() >> 1)) << 16;
            } else if (this.matchesCondition(1024)) {
              this.posX = playerX + (8 + ((this.boundsRight >> 16) + target.getHitWidth() >> 1)) << 16;
            }
            // distanceDelta is recomputed first, so the facing test on the next line uses the new
            // position.
            this.distanceDelta = target.getFixedX() - this.posX;
            this.dir = (matchesCondition(512) ? (byte) 1 : (byte) 2);
            this.setAction(1048576, (byte) -1);
          }
          break;
        }

        default:
          break;
      }
    }
    this.stateTime += dtMs;
  }

  /**
   * The public way out of the intro loop set by setKind, and a reset to idle at any time.
   */
  public final void setIdle() {
    this.setAction(1, (byte) -1);
  }

  /**
   * Only for type 2: a player within 100 px of an end and on that side of the actor queues a warp
   * and returns true, so callers make no other choice.
   */
  private boolean shouldEnterSpecial() {
    boolean shouldEnter = false;
    if (this.type == 2) {
      final int playerX = super.stage.getPlayer().getFixedX() >> 16;
      if (playerX < this.nearLimit && this.matchesCondition(512)) {
        this.pendingAction = 2048;
        shouldEnter = true;
      } else if (playerX > this.farLimit && this.matchesCondition(1024)) {
        this.pendingAction = 2048;
        shouldEnter = true;
      }
    }
    return shouldEnter;
  }

  // Tests the first set condition bit against the player's distance, side and state
  private boolean matchesCondition(final int condition) {
    // Only the lowest set bit of the mask is tested, so a mask with two bits acts as its lower
    // one. The windows are inclusive fixed-point limits on the absolute gap.
    if ((condition & 0x2) != 0x0) {
      if (Math.abs(this.distanceDelta) <= (super.sizeW + super.stage.getPlayer().sizeW) >> 1) {
        return true;
      }
    } else if ((condition & 0x4) != 0x0) {
      if (Math.abs(this.distanceDelta) <= this.windowTight) {
        return true;
      }
    } else if ((condition & 0x8) != 0x0) {
      if (Math.abs(this.distanceDelta) <= this.windowNarrow) {
        return true;
      }
    } else if ((condition & 0x10) != 0x0) {
      if (Math.abs(this.distanceDelta) <= this.windowMedium) {
        return true;
      }
    } else if ((condition & 0x20) != 0x0) {
      if (Math.abs(this.distanceDelta) <= this.windowWide) {
        return true;
      }
    } else if ((condition & 0x40) != 0x0) {
      if (Math.abs(this.distanceDelta) > this.windowWide) {
        return true;
      }
    } else if ((condition & 0x80) != 0x0) {
      return super.stage.getPlayer().isGrounded();
    } else if ((condition & 0x100) != 0x0) {
      if (this.dir == 1 && this.distanceDelta < 0 || this.dir == 2 && this.distanceDelta > 0) {
        return true;
      }
    } else if ((condition & 0x200) != 0x0) {
      if (this.distanceDelta <= 0) {
        return true;
      }
    } else if ((condition & 0x400) != 0x0) {
      if (this.distanceDelta > 0) {
        return true;
      }
    } else if ((condition & 0x800) != 0x0) {
      // 6291456 >> 16 is 96 px of height difference.
      if (Math.abs(this.lateralDelta) > 6291456) {
        return true;
      }
    } else if ((condition & 0x1000) != 0x0) {
      // 4096 holds when the player's side differs from dir and the actor faces the player, by the
      // 256 test.
      final Rider player;
      if (this.dir != (player = super.stage.getPlayer()).getSide() && this.matchesCondition(256)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves posX by delta in fixed point and returns true when a tile, the player's block or, for
   * type 1, the stage limits stopped it. The box is checked against tiles whose bit 0 marks them
   * solid. distanceDelta is refreshed afterward.
   */
  private final boolean moveBy(final int delta) {
    boolean blocked = false;
    int targetX = this.posX + delta;
    final int left = this.posX + super.boundsLeft;
    final int right = left + super.boundsRight;
    final int top = this.posY + super.boundsTop;
    final int bottom = top + super.boundsBottom;
    final TileMap tileMap = super.stage.getTileMap();
    // Shifting by 19 turns 16.16 fixed point into an 8 px tile index: 16 fraction bits and 3 more
    // for the tile size. For example, 100 px gives column 12.
    final int tileLeft = left >> 19;
    final int tileRight = right >> 19;
    final int tileTop = top >> 19;
    final int tileBottom = bottom >> 19;
    int hitColumn = -1;
    // A type 1 target outside the near and far limits stays where it is and reports blocked.
    if (this.type == 1 && (this.nearLimit << 16 > targetX || this.farLimit << 16 < targetX)) {
      return true;
    }
    // If the box already overlaps a solid tile, no move is made.
    for (int col = tileLeft; col < tileRight; ++col) {
      for (int row = tileTop; row <= tileBottom; ++row) {
        if ((tileMap.tileAt(col, row) & 0x1) != 0x0) {
          return true;
        }
      }
    }
    // The columns from the box edge to the edge after the move are scanned, and the first solid
    // column found ends both loops.
    if (delta > 0) {
      final int lastColumn = (right + delta) >> 19;
      for (int col = tileRight; col <= lastColumn; ++col) {
        for (int row = tileTop; row <= tileBottom; ++row) {
          if ((tileMap.tileAt(col, row) & 0x1) != 0x0) {
            hitColumn = col;
            col = lastColumn + 1;
            row = tileBottom + 1;
          }
        }
      }
      if (hitColumn != -1) {
        // The actor stops just before the left edge of the hit column. Column 3, for example, is
        // 24 pixels, so the target is 23 pixels less half of the box width.
        targetX = ((hitColumn << 3) - 1 << 16) - (super.boundsRight >> 1);
        blocked = true;
      }
    } else {
      final int lastColumn = (left + delta) >> 19;
      for (int col = tileLeft; col >= lastColumn; --col) {
        for (int row = tileTop; row <= tileBottom; ++row) {
          if ((tileMap.tileAt(col, row) & 0x1) != 0x0) {
            hitColumn = col;
            col = lastColumn - 1;
            row = tileBottom + 1;
          }
        }
      }
      if (hitColumn != -1) {
        // Moving left, the actor stops just right of the hit column: column 3 ends at 32 px, so
        // the target is 32 px plus half the box width.
        targetX = (hitColumn + 1 << 3 << 16) + (super.boundsRight >> 1);
        blocked = true;
      }
    }
    int limitX = this.getFixedX() + delta;
    final Rider player = super.stage.getPlayer();
    // A blocking player acts as a wall only while neither is inactive, the player is not dead or
    // hanging, and its action flag is not 8192.
    if (player.getActionFlag() != 8192 && !player.isDead() && !player.isHanging() && player.active && this.active) {
      final int playerX = player.getFixedX();
      final int hitLeft = this.posX + delta + (this.offsetX << 16);
      final int hitRight = hitLeft + (super.sizeW << 16);
      final int playerLeft = playerX + (player.getHitLeft() << 16);
      final int playerRight = playerLeft + (player.getHitWidth() << 16);
      if (delta < 0) {
        // When the moved left edge would fall inside the blocking player's hit span, the actor
        // stops 1 px (65536) right of it, with its centre half a box width further on.
        if (player.isBlocking() && hitLeft < playerRight && hitLeft > playerLeft) {
          limitX = playerRight + 65536 + (super.boundsRight >> 1);
          blocked = true;
        }
      } else if (delta > 0 && player.isBlocking() && hitRight > playerLeft && hitRight < playerRight) {
        limitX = playerLeft - (super.boundsRight >> 1) - 65536;
        blocked = true;
      }
    }
    // The limit that moves less wins. Moving left from 100 px by 5 px with a tile limit of 97 and
    // a player limit of 95, posX becomes 97 px.
    if (delta < 0) {
      this.posX = ((targetX > limitX) ? targetX : limitX);
    } else {
      this.posX = ((targetX < limitX) ? targetX : limitX);
    }
    this.distanceDelta = super.stage.getPlayer().getFixedX() - this.posX;
    return blocked;
  }

  /**
   * Used by type 1 during a player trick. When both face the same dir and the path is clear it
   * picks code 1; otherwise code 2, with its push set from the actor's speed.
   */
  private byte chooseCommand() {
    if (super.stage.getPlayer().dir == this.dir && this.isPathClear()) {
      return 1;
    }
    // steerAmount is the speed in pixels divided by 14, with the sign of dir; a speed of 42 px
    // facing right gives +3.
    this.steerAmount = Math.abs((this.getSpeedX() >> 16) / 14) * ((this.dir == 2) ? 1 : -1);
    return 2;
  }

  /**
   * Probes 32 px (2097152) ahead along dir; the probe must stay within the stage limits in pixels.
   */
  private boolean isPathClear() {
    final int offset = (this.dir == 2) ? 2097152 : -2097152;
    final int column = this.posX + offset >> 19;
    // The probed tile is the row just above the one holding the base line.
    final int row = (this.getBaseY() >> 19) - 1;
    final TileMap tileMap = super.stage.getTileMap();
    return this.minPos <= this.posX + offset >> 16
      && this.maxPos >= this.posX + offset >> 16
      && (tileMap.tileAt(column, row) & 0x1) == 0x0;
  }


  /**
   * Starts the animation for actions that carry no code, chosen by frames index, on the sprite set
   * for dir. Walk and step set lastCommand to 0 so frame 0 causes no move.
   */
  public final void startAction(final int action) {
    final int spriteSet = (this.dir == 1) ? SpriteSheet.LEFT : SpriteSheet.RIGHT;
    switch (action) {
      case 1:
        this.playFrame(0, true, spriteSet);
        return;

      case 131072:
        this.playFrame(1, true, spriteSet);
        this.lastCommand = 0;
        return;

      case 4:
        this.playFrame(3, false, spriteSet);
        this.lastCommand = 0;
        return;

      case 262144:
        int animIndex;
        // Below 32% of the player's max gauge, (max << 5) / 100, and at speed level 0, the stop
        // uses animation 16; a max of 1000 gives a cut-off of 320.
        if (super.stage.getPlayer().getHealth() < (super.stage.getPlayer().getMaxHealth() << 5) / 100 && this.speedLevel == 0) {
          animIndex = 16;
        } else {
          animIndex = 2;
        }
        this.playFrame(animIndex, false, spriteSet);
        return;

      case 524288:
        this.playFrame(17, false, spriteSet);
        return;

      case 1048576:
        this.playFrame(18, false, spriteSet);
        return;

      case 2097152:
        this.playFrame(19, false, spriteSet);
        return;

      case 65536:
        this.playFrame(16, false, spriteSet);
        return;

      case 4194304:
        this.playFrame(20, true, spriteSet);
        return;

      case 2048:
        this.playFrame(4, false, spriteSet);
        return;

      default:
        return;
    }
  }

  private int homePos = 0;
  private byte maxShots = 0;
  /**
   * Each entry is an attack code for setAction. seqIndexA, seqIndexB and seqIndexC walk the
   * primary, secondary and tertiary rows and wrap with a modulo.
   */
  private static final byte[][] commandsPrimary = {{1, 0}, {0}, {0}};

  private static final byte[][] commandsSecondary = {{0, 1}, {4, 3, 0, 4, 3}, {0, 3}};

  private static final byte[][] commandsTertiary = {{2}, {2}, {2}};

  /**
   * The special-mode attack cycle, used only by type 2.
   */
  private static final byte[] commandsSpecial = {5, 5, 4, 5, 4, 4};

  /**
   * Pixels moved per walk frame; one type 0 loop covers 10 + 4 + 6 + 2 twice, which is 44 px.
   */
  private static final byte[][] walkSteps = {{10, 4, 6, 2, 10, 4, 6, 2}, {4, 2, 3, 3, 4, 4, 2, 4, 3, 2}, {10, 4, 6, 2, 10, 4, 6, 2}};

  /**
   * The only place that changes state and stage. It picks the animation and resets the per-attack
   * flags. It restores the body box from params, so a raised box never outlives its attack.
   */
  private void setAction(int action, byte code) {
    final int spriteSet = (this.dir == 1) ? SpriteSheet.LEFT : SpriteSheet.RIGHT;
    // Type 1 has no turn or stop animation, so both become idle. Any state change after the first
    // also returns posY to homePos, undoing the lift from deltaTable.
    if (this.type == 1) {
      if (this.state != -1 && this.posY != this.homePos) {
        this.posY = this.homePos;
      }
      if (action == 524288) {
        action = 1;
        code = -1;
      } else if (action == 262144) {
        action = 1;
        code = -1;
      }
      if (action == 4096) {
        this.command = code;
      }
    }
    switch (action) {

      case 4096:
        this.lastCommand = -1;
        this.moved = false;
        this.announced = false;
        int animIdx = 0;

        // Attack code c plays animation 5 + c, for example code 3 plays animation 8. lastCommand
        // of -1 lets frame 0 count as new.
        if (code == 0) {
          if (this.type == 0) {
            GameCanvas.getInstance().playSound(4, 1);
          }
          animIdx = 5;
        } else if (code == 1) {
          if (this.type == 0) {
            GameCanvas.getInstance().playSound(4, 1);
          }
          animIdx = 6;
        } else if (code == 2) {
          animIdx = 7;
        } else if (code == 3) {
          if (this.type == 1) {
            GameCanvas.getInstance().playSound(4, 1);
          }
          animIdx = 8;
        } else if (code == 4) {
          if (this.type == 1) {
            GameCanvas.getInstance().playSound(4, 1);
          }
          animIdx = 9;
        } else if (code == 5) {
          animIdx = 10;
        } else if (code == 6) {
          animIdx = 11;
        }

        this.playFrame(animIdx, false, spriteSet);
        break;

      // Recoil code 11 plays animation 12 and code 12 plays 13; idleTicks restarts the recoil
      // timeout.
      case 8192:
        GameCanvas.getInstance().playSound(0, 1);
        this.idleTicks = 0;
        int recoilAnim = 0;
        if (code == 11) {
          recoilAnim = 12;
        } else if (code == 12) {
          recoilAnim = 13;
        }
        this.playFrame(recoilAnim, false, spriteSet);
        break;

      // Fall code 15 plays animation 14 and code 16 plays 15.
      case 16384:
        int fallAnim = 0;
        if (code == 15) {
          fallAnim = 14;
        } else if (code == 16) {
          fallAnim = 15;
        }
        this.playFrame(fallAnim, false, spriteSet);
        this.lastCommand = 0;
        break;

      default:
        this.startAction(action);
        break;
    }
    // Handlers and onCollide read state and stage from here on; stateTime restarts at 0.
    this.state = action;
    this.stage = code;
    this.stateTime = 0;
    super.boundsTop = this.params[13];
    super.boundsBottom = this.params[15];

    // Type 0 code 2 swaps in the box from params 16 and 17. Its pixel copies use >> 15, so -524288
    // gives an offsetY of -16 and 524288 gives a sizeH of 16.
    if (this.type == 0) {
      final boolean raisedBox = this.state == 4096 && this.stage == 2;
      if (raisedBox) {
        this.boundsTop = this.params[16];
        this.boundsBottom = this.params[17];
        this.offsetY = this.boundsTop >> 15;
        this.sizeH = this.boundsBottom >> 15;
      } else {
        this.boundsTop = this.params[13];
        this.boundsBottom = this.params[15];
        this.offsetY = this.boundsTop >> 16;
        this.sizeH = this.boundsBottom >> 16;
      }
    }
  }

  /**
   * The index is a frameTable column, not an animation id.
   */
  private void playFrame(final int index, final boolean looping, final int spriteSet) {
    this.animation.start(this.frames[index], true, looping, spriteSet);
  }

  /**
   * Applies a player hit of the given damage, unless special mode is on or the player is on the
   * side the getSide test rejects. The outcome depends on the current state: it can spend shots,
   * lower the gauge, start a recoil or knockback, or start a fall once the gauge would reach the
   * floor.
   */
  public final void onCollide(int damage, final Actor actor) {
    if (this.specialMode) {
      return;
    }
    final int offset = super.stage.getPlayer().getFixedX() - this.getFixedX();
    if (!(super.stage.getPlayer().getSide() == 2 && offset <= 0 || super.stage.getPlayer().getSide() == 1 && offset >= 0)) {
      return;
    }
    final byte stateCode = super.stage.getPlayer().getStateCode();
    int floor = 0;
    int knockback = 0;
    // Type 1 never drops below a tenth of its max gauge, takes double damage when not facing the
    // player, and is knocked back 6 px, or 12 px for player states 3 and 4.
    if (this.type == 1) {
      floor = this.maxHealth / 10;
      if (!this.matchesCondition(256)) {
        damage <<= 1;
      }
      knockback = 393216;
      if (stateCode == 3 || stateCode == 4) {
        knockback = 786432;
      }
    }
    // A type 1 actor that is walking or stepping (mask 0x20004) blocks the hit and takes no
    // damage.
    if (this.type == 1 && (this.state & 0x20004) != 0x0) {
      this.setAction(2048, (byte) -1);
      this.cycleCount = 0;
      return;
    }
    // Mask 0x302800 covers warp out, warp in, recoil and block; outside them the hit takes full
    // effect.
    if ((this.state & 0x302800) == 0x0) {
      if (stateCode == 3) {
        // Player state 3 releases up to 3 shots and state 4 up to 2, while shots remain. They
        // alternate between the left and right edges of the box and rise 3 px each.
        for (int i = 0; i < 3 && this.shotsLeft > 0; ++i) {
          super.stage.spawnUnit(-6, this.posX + (this.offsetX + (i & 0x1) * super.sizeW << 16), this.posY + (super.offsetY + super.sizeH - i * 3 - 3 << 16));
          --this.shotsLeft;
        }
      } else if (stateCode == 4) {
        for (int i = 0; i < 2 && this.shotsLeft > 0; ++i) {
          super.stage.spawnUnit(-6, this.posX + (this.offsetX + (i & 0x1) * super.sizeW << 16), this.posY + (super.offsetY + super.sizeH - i * 3 - 3 << 16));
          --this.shotsLeft;
        }
      }
      if (this.state == 4096) {
        // Counterable attacks are codes 0 and 2 for type 0, 0 to 2 for type 1, and 1 and 3 for
        // type 2; these take damage only after announced is set.
        if ((0 | ((this.type == 0 && (this.stage == 0 || this.stage == 2)) ? 1 : 0) | ((this.type == 1 && (this.stage == 2 || this.stage == 1 || this.stage == 0)) ? 1 : 0) | ((this.type == 2 && (this.stage == 3 || this.stage == 1)) ? 1 : 0)) != 0x0) {
          if (this.announced) {
            if (!this.matchesCondition(256) && this.type == 0) {
              damage *= 3;
            }
            // Example for type 1 with 6000 max: the floor is 600; at 1500 a doubled 500 hit leaves
            // 500, which is at or below 600, so the gauge is set to 600 and the fall starts.
            if (floor >= super.health - damage) {
              if (this.type == 1) {
                super.health = this.maxHealth / 10;
              } else {
                super.health = 0;
              }
              if ((this.type == 1 || this.type == 2) && this.matchesCondition(256)) {
                this.setAction(16384, (byte) 16);
              } else {
                this.setAction(16384, (byte) 15);
              }
              return;
            }
            super.health -= damage;
            // A type 0 code 2 attack keeps going under hits until past frame 10, and only then
            // recoils.
            if (this.type == 0 && this.stage == 2) {
              if (this.animation.frame > 10) {
                this.setAction(8192, (byte) 11);
                this.cycleIndex = 0;
              }
            } else {
              this.setAction(8192, (byte) 11);
              this.cycleIndex = 0;
              if (this.type == 1) {
                this.moveBy((this.getFixedX() - super.stage.getPlayer().getFixedX() < 0) ? (-knockback) : knockback);
              }
            }
          }
        } else {
          // Outside the counterable attacks, an attacking actor takes double damage and recoils.
          damage <<= 1;
          if (floor >= super.health - damage) {
            if (this.type == 1) {
              super.health = this.maxHealth / 10;
            } else {
              super.health = 0;
            }
            if ((this.type == 1 || this.type == 2) && this.matchesCondition(256)) {
              this.setAction(16384, (byte) 16);
            } else {
              this.setAction(16384, (byte) 15);
            }
            return;
          }
          super.health -= damage;
          this.setAction(8192, (byte) 11);
          this.cycleIndex = 0;
          if (this.type == 1) {
            this.moveBy((this.getFixedX() - super.stage.getPlayer().getFixedX() < 0) ? (-knockback) : knockback);
          }
        }
      } else {
        // A type 0 actor ignores hits while its turn animation plays.
        if (this.type == 0 && this.state == 524288) {
          return;
        }
        damage <<= 1;
        if (floor >= super.health - damage) {
          if (this.type == 1) {
            super.health = this.maxHealth / 10;
          } else {
            super.health = 0;
          }
          if ((this.type == 1 || this.type == 2) && this.matchesCondition(256)) {
            this.setAction(16384, (byte) 16);
          } else {
            this.setAction(16384, (byte) 15);
          }
          return;
        }
        super.health -= damage;
        this.setAction(8192, (byte) 11);
        this.cycleIndex = 0;
        if (this.type == 1) {
          this.moveBy((this.getFixedX() - super.stage.getPlayer().getFixedX() < 0) ? (-knockback) : knockback);
        }
      }
    } else if (this.state == 8192) {
      // During recoil the hit still spends shots and lowers the gauge but starts no new recoil, so
      // timeoutLimit is not restarted.
      if (stateCode == 3) {
        for (int i = 0; i < 3 && this.shotsLeft > 0; ++i) {
          super.stage.spawnUnit(-6, this.posX + (this.offsetX + (i & 0x1) * super.sizeW << 16), this.posY + (super.offsetY + super.sizeH - i * 3 - 3 << 16));
          --this.shotsLeft;
        }
      } else if (stateCode == 4) {
        for (int i = 0; i < 2 && this.shotsLeft > 0; ++i) {
          super.stage.spawnUnit(-6, this.posX + (this.offsetX + (i & 0x1) * super.sizeW << 16), this.posY + (super.offsetY + super.sizeH - i * 3 - 3 << 16));
          --this.shotsLeft;
        }
      }
      if (floor >= super.health - damage) {
        if (this.type == 1) {
          super.health = this.maxHealth / 10;
        } else {
          super.health = 0;
        }
        if ((this.type == 1 || this.type == 2) && this.matchesCondition(256)) {
          this.setAction(16384, (byte) 16);
        } else {
          this.setAction(16384, (byte) 15);
        }
        return;
      }
      super.health -= damage;
      if (this.type == 1) {
        this.moveBy((this.getFixedX() - super.stage.getPlayer().getFixedX() < 0) ? (-knockback) : knockback);
      }
    } else if (this.state == 2048 && this.type == 2 && this.specialUsed && (stateCode == 3 || stateCode == 4)) {
      // A blocking type 2 actor is hurt only after its special mode has been used and only by
      // player states 3 and 4, at triple damage; other blocked hits do nothing.
      damage *= 3;
      if (floor >= super.health - damage) {
        if (this.type == 1) {
          super.health = this.maxHealth / 10;
        } else {
          super.health = 0;
        }
        if (this.matchesCondition(256)) {
          this.setAction(16384, (byte) 16);
        } else {
          this.setAction(16384, (byte) 15);
        }
        return;
      }
      super.health -= damage;
      this.setAction(8192, (byte) 11);
      this.cycleIndex = 0;
      if (this.type == 1) {
        this.moveBy((this.getFixedX() - super.stage.getPlayer().getFixedX() < 0) ? (-knockback) : knockback);
      }
    }
  }

  public final byte getStage() {
    return this.stage;
  }

  /**
   * Pixels per frame for the type 2 step, indexed by animation frame.
   */
  private final byte[] shiftTable = {2, 2, 3, 1};

  /**
   * Per-frame motion for type 1 attack code 2: row 0 is multiplied by steerAmount horizontally and
   * row 1 is added in pixels to posY.
   */
  private final byte[][] deltaTable = {{0, 1, 1, 1, 2, 2, 3, 7, 5, 1, 1, 1, 0, 0}, {0, -2, -3, -15, -3, -4, 6, 6, 6, 2, 3, 4, 0, 0}};

  /**
   * Milliseconds since the last choice, compared with the hold limits; a new attack or the special
   * chooser resets it.
   */
  private int waitTicks;

  /**
   * Milliseconds spent in the current recoil, compared with timeoutLimit.
   */
  private int idleTicks;

  /**
   * Waits in milliseconds from configs 1 to 3; only high and mid are ever chosen.
   */
  private int holdLimitHigh;
  private int holdLimitMid;
  private int holdLimitLow;

  /**
   * The action queued by the decision step; 1 means none, and it is cleared after each apply.
   */
  private int pendingAction;

  private byte seqIndexA;
  private byte seqIndexB;
  private byte seqIndexC;

  /**
   * The recoil length in milliseconds, reset on every update from the speed level.
   */
  private int timeoutLimit;

  /**
   * Inclusive fixed-point limits on the absolute horizontal gap, from configs 4 to 7.
   */
  private int windowWide;
  private int windowMedium;
  private int windowNarrow;
  private int windowTight;

  /**
   * Refreshed at the start of update, after each moveBy and after a warp, so matchesCondition sees
   * the current gap.
   */
  private int distanceDelta;
  private int lateralDelta;

  /**
   * The attack code handed to setAction for the queued action; -1 means no code.
   */
  private byte command;
}
