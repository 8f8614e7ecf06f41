/*
 * Runs one level of a side-scrolling game on a MIDP canvas. While isActive() is false, update
 * loads the level in small steps, one step per 64 ms, and paint shows a briefing page with a
 * progress bar. Once active, the state number decides what update, updateInput and paint do: play,
 * cutscene, letterbox message, pause menus, dialog or closing pages. queueState stores nextState
 * and refreshes the soft keys, and applyQueuedState commits it and runs that state's entry work;
 * requestState instead waits for a canvas fade to finish. In play, each frame tests the hit boxes
 * that actors registered against all entities, updates the actors, eases the camera toward a focus
 * point clamped to the current map section, and fires map triggers that start cutscenes or
 * messages.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {
    /**
     * Screen metrics are static and set by the constructor. The play height excludes the 15-pixel
     * soft key strip at the bottom.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int halfWidth;
    /**
     * Vertical screen row where the camera point is drawn: three quarters of the play height. For
     * a 160-pixel display, the play height is 145 and the row is (145 >> 2) * 3 = 108.
     */
    private static int centerY;
    /**
     * Equal to centerY. setCameraTarget keeps the camera at least this far below a section's top
     * edge, so the section top lines up with the screen top.
     */
    private static int contentTop;
    /**
     * A quarter of the play height (36 for a play height of 145). The camera is kept this far
     * above a section's bottom edge.
     */
    private static int contentBottom;
    /**
     * Remaining time text shown in the HUD box, rebuilt from timeLimit - timeElapsed while the
     * section timer runs.
     */
    private static TextBuffer timerDisplay = null;
    /**
     * Current state. The values used are 1 briefing, 2 leave screen, 4 dialog, 5 restart section,
     * 6 play, 7 cutscene, 8 letterbox message, 9 level end, 10 to 12 sub-menus and 13 closing
     * pages.
     */
    private int state = 0;
    /**
     * Milliseconds spent in the current state. applyQueuedState resets it to zero.
     */
    private int elapsedTicks;
    /**
     * State to enter once a canvas fade completes; 0 means none. update queues it and starts the
     * fade out.
     */
    private int pendingState = 0;
    /**
     * Passed to switchScreen when state 2 is entered. scheduleExit sets both fields.
     */
    private int exitType = 0;
    private int exitArg = -1;
    /**
     * Set when the section timer reaches its limit. The next play frame turns it into the failure
     * dialog.
     */
    private boolean timeUp = false;
    /**
     * Counts startStage calls. start sets it to -1, so the first section load brings it to 0.
     */
    public static int loadCount = 0;
    /**
     * Set when the gauge reaches 10000 on the gauge level. This fails the run and blocks player
     * input.
     */
    private boolean exhausted = false;
    /**
     * Hits counted by recordHit. On the gauge level, more than 3 fails the run. When a section or
     * lap completes, the count is added to bonusCount.
     */
    private int comboCount;
    public static int bonusCount;
    /**
     * Amount the gauge rises per millisecond. increaseBoost raises it by one, and recordHit(true)
     * lowers it, never below zero.
     */
    private int boostRate;
    /**
     * Gauge level from 0 to 10000. It rises by delta * boostRate and otherwise drains 4 per
     * millisecond.
     */
    private int gauge;
    /**
     * Millisecond timers capped at 5000 and 3000 that drive blinking in the boost meter.
     * resetRunState and recordHit restart them.
     */
    private int lowGaugeTimer;
    private int comboBlinkTimer;
    /**
     * Set when the lap-end trigger (text 176) is hit with fewer than 6 turns. The next play frame
     * opens the failure dialog.
     */
    private boolean alerted;
    /**
     * Set when the lap-end trigger is hit with 6 or more turns. Dismissing the message then ends
     * the level.
     */
    private boolean finishedLap;
    /**
     * 4 restores the flags saved after section 1, and 8 clears all flags. drawRestoredFlags
     * applies it once while restoring is set.
     */
    private int restoreMode;
    private boolean restoring;
    /**
     * One row per level, indexed by the canvas menu index. The columns read here are: 0 title
     * text, 1 list id, 4 tileset image, 5 map id, 8 and 9 OR'd into the resource mask, 10 starting
     * direction, 11 description text, and 12 the frames loaded first.
     */
    private static int[][] levelTable = {{93, 116, -1, -1, 2, 50, -1, -1, 25358600, 4, 2, 125, 52436320},
            {68, 117, -1, -1, 0, 51, -1, -1, 29028616, 4, 2, 126, 120642912},
            {70, 119, -1, -1, 2, 52, -1, -1, 27226392, 4, 2, 127, 62453090},
            {195, 196, -1, -1, 3, 53, -1, -1, 25190688, 4, 2, 197, 50336612},
            {111, 120, -1, -1, 4, 54, -1, -1, 25325832, 4, 2, 129, 53482848},
            {112, 121, -1, -1, 1, 55, -1, -1, 27095320, 4, 2, 130, 66646370},
            {113, 122, -1, -1, 4, 56, -1, -1, 58745152, 4, 2, 131, 50401384},
            {114, 123, -1, -1, 1, 57, -1, -1, 64876824, 4, 2, 132, 66976098},
            {115, 124, -1, -1, 4, 58, -1, -1, 58745216, 4, 2, 133, 50401395}};
    /** Seconds allowed per section of the current level; -1 means no limit, -2 marks a vehicle section. */
    private static short[] stageTimes;
    /**
     * Per-section id of a sequence that is played when the timer runs out and compared with a
     * finished cutscene's id; -1 means none. loadStage takes the row for the level.
     */
    private byte[] stageFlags;
    /**
     * One row of section times per level; loadStage copies the row into stageTimes.
     */
    private static short[][] worldTimes = {{-1}, {180, 120}, {-1, -1}, {-2}, {-1, -2}, {-1, -1, -1}, {-2}, {180, 180}, {-2}};
    /**
     * One row of section flags per level, copied into stageFlags by loadStage.
     */
    private static byte[][] worldFlags = {{-1}, {4, 6}, {-1, -1, -1}, {-1}, {-1, -1}, {-1, -1, -1}, {-1, -1}, {-1, -1},
            {-1, -1}};
    private TileMap tileMap = null;
    private Rider player;
    private Controllable2 vehicle;
    /**
     * 34 slots; slot 33 holds the player's Rider. spawnActor and replaceEntity swap new objects
     * into a slot.
     */
    private Actor2[] actors;
    /**
     * All 84 actors and units in draw order. Each entry's getIndex() equals its position, and the
     * move helpers keep that true when they swap entries.
     */
    private Actor[] entities;
    /**
     * 50 unit slots, used for spawned units, props and hit effects.
     */
    private Unit[] enemies;
    /**
     * turnCounter counts turns shown in the lap result. stepCounter counts them only in section 0
     * of the race level, so a retry can set turnCounter back to that value.
     */
    private byte turnCounter;
    private byte stepCounter;
    /**
     * Snapshot of collectedFlags taken when the race level finishes section 1. Restore mode 4
     * copies it back.
     */
    private int savedFlags;
    /**
     * Current closing page (0 to 8) out of stageCount. stageTimer counts milliseconds toward
     * stageTimeout, and the page then advances on its own.
     */
    private int stageIndex = 0;
    private int stageCount = 9;
    private int stageTimeout = 3000;
    private int stageTimer = 0;
    /**
     * Set while a page step waits for its fade. On the next entry to state 13, applyQueuedState
     * then increments stageIndex instead of restarting at page 0.
     */
    private boolean stageAdvancing = false;
    private int pageTextId = -1;
    /**
     * Milliseconds until the next loading step: 64 between steps, and Integer.MAX_VALUE once
     * loading is done.
     */
    private int loadTimer;
    /**
     * Next entry of GameCanvas.resourceTable to consider while loading.
     */
    private int loadIndex;
    private Image tileImage;
    /**
     * State queued by queueState; -1 means none. update applies it at the start of the next frame.
     */
    private int nextState = -1;
    /**
     * Last camera target requested, before clamping, in 16.16 fixed point. playSequence uses it as
     * the cutscene origin.
     */
    private int targetX;
    private int targetY;
    /**
     * Camera centre in 16.16 world coordinates after clamping to the section. drawTileMap derives
     * the map scroll from it.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Point the camera eases toward, computed by computeCameraTarget.
     */
    private int focusX;
    private int focusY;
    /**
     * Camera velocity in 16.16 pixels per millisecond. prevVelX and prevVelY keep last frame's
     * values, so the easing can tell when the direction changes.
     */
    private int velX;
    private int velY;
    private int prevVelX;
    private int prevVelY;
    /**
     * Actor the camera follows instead of the player. Bit 1 of focusFlags takes its x, and bit 2
     * takes its y.
     */
    private Actor focusTarget;
    private int focusFlags;
    /** Hit boxes registered this frame, six ints each. */
    private int[] hitBoxes;
    /**
     * Owner of each registered hit box, at the same position as its box.
     */
    private Actor[] hitBoxOwners;
    private int hitBoxCount;
    /**
     * Cutscene being played, taken from tileMap.sequences.
     */
    private ActorSequence timeline;
    /**
     * Text id currently shown under the cutscene. When the sequence's current text id differs, the
     * text is reloaded.
     */
    private int subtitleId;
    /**
     * Icon animation drawn left of the cutscene subtitle.
     */
    private AnimationState indicator = null;
    private int firstTextLine = 0;
    /**
     * Cutscene asked for while one was playing. It starts when the letterbox finishes closing.
     */
    private int queuedSequence = -1;
    /**
     * Letterbox slide: fadeValue counts milliseconds up to fadeMax, and the height moves between
     * fadeFrom and fadeTo. fading stays true after an opening slide ends, and only a finished
     * closing slide clears it.
     */
    private boolean fading;
    private int fadeValue;
    private int fadeMax;
    private int fadeFrom;
    private int fadeTo;
    /**
     * Makes a finished cutscene frame call updateSoftKeys only once. It is cleared whenever the
     * player moves the cutscene on.
     */
    private boolean warned = false;
    /**
     * Copy of stageFlags for the current section, set by spawnEntities.
     */
    private byte stageFlag = 0;
    /**
     * Flash phase from 0 to 31 for the vehicle flash. It steps when flashTimer passes 100 ms.
     */
    private int flashPhase;
    private int flashTimer;
    /**
     * Current map section, static so the static helpers can read stageTimes[stage].
     */
    private static int stage;
    /**
     * Milliseconds since the section started. Below 100, setCameraTarget blends the previous
     * section's bounds into the new ones.
     */
    private int moveProgress;
    /**
     * Marks a level that has no item mask.
     */
    private static short noneValue = -32768;
    /**
     * Per level, a bit mask of sequence ids that play only when the canvas vibrate option is on;
     * noneValue means no mask.
     */
    private static short[] itemMasks = {21760, 38, 2, noneValue, 1, noneValue, noneValue, noneValue,
            noneValue};
    /**
     * HUD blink effects: -1 none, otherwise an effect number that blinks for 1000 ms on its timer.
     * sideState is -1 for the timer intro, 1 for counting down and 2 for expired.
     */
    private byte topEffect;
    private byte bottomEffect;
    private byte sideEffect;
    private byte sideState;
    /**
     * vehicleMode is set for sections whose time is -2. timedMode is set for other sections with a
     * time limit.
     */
    private boolean vehicleMode;
    private boolean timedMode;
    /**
     * Milliseconds counted against timeLimit. bonusTime is the time left over from the previous
     * section, added to the next limit.
     */
    private int timeElapsed;
    private int bonusTime;
    private int topTimer;
    private int bottomTimer;
    private int sideTimer;
    /**
     * Coins and score are counted per section, then added to the level totals by commitStageCoins
     * and commitStageScore.
     */
    public static int totalCoins;
    private static int stageCoins;
    public static int totalScore;
    private static int stageScore;
    private int timeLimit;
    /**
     * Bits 1 to 8 mark race flags collected by showMessage. lastFlagIndex is the most recent flag,
     * made to blink by drawFlags.
     */
    private int collectedFlags = 0;
    private int lastFlagIndex = 0;
    /**
     * Milliseconds since the last turn, capped at 2000 while the race level is played; below 2000
     * the last flag blinks.
     */
    private int hintTimer = 0;
    /**
     * Set while the pause menu or one of its sub-menus is open. Play stays in state 6 but does not
     * update.
     */
    private boolean inMenu;
    private short[] mainMenu;
    /**
     * menuAction picks the dialog and menuParam its text, which is loaded when state 4 is entered.
     */
    private short menuAction;
    private short menuParam;
    private short[] optionsMenu;
    private short[] soundMenu;
    /**
     * Dialog choice codes for the soft key and the fire key: 0 leaves the screen, 1 restarts the
     * level, and 2 continues or retries the section.
     */
    private byte softKeyCode;
    private byte fireKeyCode;

    /**
     * Number of rows in levelTable, so the number of levels.
     */
    public static final int levelCount() {
        return levelTable.length;
    }

    public final TileMap getTileMap() {
        return tileMap;
    }

    public final Rider getPlayer() {
        return player;
    }

    public final Controllable2 getVehicle() {
        return vehicle;
    }

    public final Actor2[] getActors() {
        return actors;
    }

    /**
     * Returns the slot from the 34-entry actors array, with no range check.
     */
    public final Actor2 getActor(int index) {
        return actors[index];
    }

    public final Unit[] getEnemies() {
        return enemies;
    }

    /**
     * stepCounter is only bumped in section 0 of the race level, so a retry can restore the turn
     * count reached there. Setting hintTimer to 0 starts the 2000 ms blink of the last flag.
     */
    public final void advanceTurn() {
        if (isRaceLevel() && stage == 0) {
            stepCounter++;
        }
        turnCounter++;
        hintTimer = 0;
    }

    /**
     * Reads the display size once. The bottom 15 pixels are kept for the soft key strip, so the
     * play area is 15 pixels shorter than the display.
     */
    public GameScreen(GameCanvas display, int id) {
        super(display, id);
        SpriteSheet atlas = display.getUiAtlas();
        screenHeight = ((Displayable) display).getHeight() - 15;
        screenWidth = ((Displayable) display).getWidth();
        // With a play height of 145, contentTop and centerY become 108 and contentBottom becomes
        // 36.
        contentTop = centerY = (screenHeight >> 2) * 3;
        contentBottom = screenHeight >> 2;
        halfWidth = screenWidth >> 1;
        // The subtitle icon animation uses the shared UI atlas.
        indicator = new AnimationState(atlas);
        turnCounter = 0;
        stepCounter = 0;
        alerted = false;
        finishedLap = false;
        collectedFlags = 0;
        // No flag restore is pending until a retry or level start sets one.
        restoreMode = -1;
        restoring = false;
    }

    /**
     * Resets the level on entry. The 96 ints hold 16 hit boxes of 6 ints. State 1 is applied at
     * once, so the scroll bars exist before the first paint.
     */
    public final void start() {
        super.progress = 0;
        hitBoxes = new int[96];
        hitBoxOwners = new Actor[16];
        queueState(1);
        applyQueuedState();
        // -1 so that the first startStage call brings the count to 0.
        loadCount = -1;
        bonusCount = 0;
        resetStageScore();
        resetStageCounters();
    }

    /**
     * Opens the pause menu only during play with no menu open. Other states keep their own screen.
     */
    public final void onPause() {
        if (state == 6 && !inMenu) {
            openMainMenu();
        }
    }

    /**
     * Stops all sounds and releases resources through the canvas when the screen is hidden.
     */
    public final void onHide() {
        super.canvas.stopSounds();
        super.canvas.releaseResources(-4, 67108864);
    }

    /**
     * The first branch draws the briefing page while loading, and the rest draws the active game
     * by state.
     */
    public final void paint(Graphics graphics) {
        if (!isActive()) {
            GameCanvas display = super.canvas;
            display.getUiAtlas().setColor(graphics, 0);
            graphics.fillRect(0, 0, ((Displayable) display).getWidth(), ((Displayable) display).getHeight());
            // The level row gives the title, the list and the description text.
            int[] level = levelTable[display.getMenuIndex()];
            int titleId = level[0];
            int listId = level[1];
            int descriptionId = level[11];
            int width = ((Displayable) display).getWidth();
            int height = ((Displayable) display).getHeight();
            int barWidth = width;
            int textWidth = width - 12;
            // left is 0 because the bar spans the full width. The text is indented 6 pixels on
            // each side through textWidth.
            int left = width - barWidth >> 1;
            int barY = height - 25 + 10;
            int bottomLine = height - 25;
            display.getUiAtlas().setColor(graphics, 8);
            graphics.fillRect(0, 5, ((Displayable) display).getWidth(), 10);
            display.drawBitmapText(titleId, display.getHalfWidth(), 10, 3);
            // loadText returns the number of wrapped lines. From it the divider line and the list
            // top are placed below the description.
            int lines = display.loadText(descriptionId, textWidth);
            display.drawLoadedText(left + 6, 20, 20);
            int textHeight = lines * MenuModel.getLineHeight();
            display.getUiAtlas().setColor(graphics, 8);
            graphics.drawLine(0, textHeight + 20, width, textHeight + 20);
            graphics.drawLine(0, bottomLine, width, bottomLine);
            int listTop = textHeight + 20 + 4;
            display.setListBounds(textWidth, bottomLine - listTop, listId);
            display.drawList(graphics, left + 6, listTop);
            // Once loading has reached 100 the soft keys replace the progress bar, so the player
            // can confirm.
            if (super.progress == 100) {
                super.canvas.drawSoftKeys(graphics, false);
                return;
            }
            display.drawBitmapText(8, width >> 1, barY + 5, 17);
            // Progress plus one, scaled to the bar width. At 50 percent on a 128-pixel display,
            // (51 * 128) / 100 = 65 pixels are filled.
            int filled = (super.progress + 1) * barWidth / 100;
            display.getUiAtlas().setColor(graphics, 1);
            graphics.drawLine(left, barY + 1, left + barWidth, barY + 1);
            display.getUiAtlas().setColor(graphics, 6);
            graphics.fillRect(left, barY, filled, 3);
            return;
        }
        GameCanvas display = super.canvas;
        // Clears the soft key strip before any state draws.
        int barTop = ((Displayable) super.canvas).getHeight() - 15;
        int screenW = ((Displayable) super.canvas).getWidth();
        graphics.setColor(0);
        graphics.fillRect(0, barTop, screenW, 15);
        switch (state) {
            case 4:
                // State 4: the frozen scene under a dimmed background with the dialog text.
                drawHud(graphics);
                MenuScreen.drawMessage(graphics, menuAction);
                super.canvas.drawSoftKeys(graphics, true);
                return;
            case 6:
            case 8: {
                drawTileMap(graphics);
                boolean flashing = false;
                // While the vehicle's action flag is 16384, even phases fill the screen with one
                // of three colours over a 10-phase cycle. Phases 0 to 3 give the first colour, 4
                // to 7 the second and 8 to 9 the third. Odd phases draw no fill. After that,
                // drawEntities draws only kinds -1, 0, 1 and 2.
                if (vehicleMode && !inMenu && vehicle != null && vehicle.getActionFlag() == 16384) {
                    if ((flashPhase & 1) == 0) {
                        if (flashPhase % 10 < 4) {
                            graphics.setColor(7004671);
                        } else if (flashPhase % 10 < 8) {
                            graphics.setColor(39321);
                        } else {
                            graphics.setColor(39423);
                        }
                        graphics.fillRect(0, 0, ((Displayable) super.canvas).getWidth(),
                                ((Displayable) super.canvas).getHeight());
                    }
                    flashing = true;
                }
                drawEntities(graphics, flashing);
                // State 8 draws the letterbox bar instead of the HUD. The message text appears
                // only once the slide has fully opened.
                if (state == 8) {
                    drawFadeBar(graphics);
                    if (isFadeFinished()) {
                        int textX = super.canvas.getHalfWidth();
                        super.canvas.drawLoadedText(textX, 29, 3);
                    }
                } else {
                    drawStatusBars(graphics);
                }
                // The pause menu is drawn over play, which stays in state 6 while inMenu is set.
                if (inMenu) {
                    display.drawFadeBackground(graphics);
                    MenuScreen.drawList(graphics, mainMenu);
                }
                super.canvas.drawSoftKeys(graphics, inMenu);
                return;
            }
            case 7: {
                // The cutscene draws in the strip between y 32 and the soft key bar.
                graphics.setClip(0, 32, ((Displayable) display).getWidth(), ((Displayable) display).getHeight() - 32 - 15);
                drawTileMap(graphics);
                Keyframes frame = timeline.currentFrame();
                // Each keyframe decides whether the entities and the player are drawn under the
                // cutscene sprites.
                if (frame.showEntities) {
                    drawEntities(graphics, false);
                }
                if (timeline.currentFrame().showPlayer) {
                    player.paint(graphics);
                }
                // Map scroll turned into a screen offset, so sprite positions given in world
                // pixels land on screen.
                int offsetX = -(tileMap.scrollX >> 16);
                int offsetY = -(tileMap.scrollY >> 16);
                ActorSequence sequence = timeline;
                // Time within the current frame, in milliseconds.
                int time = sequence.elapsed - sequence.elapsedBase;
                Keyframes keyframes = sequence.currentFrame();
                // Each sprite has 10 shorts. 2 and 3 are the start x and y, 4 and 5 the end x and
                // y, 6 the start time, 7 the move time and 8 the hold time. playSequence resets 9
                // to -1.
                for (int sprite = 0; sprite < keyframes.spriteCount; sprite++) {
                    boolean visible = false;
                    if (keyframes.isActive(sprite)) {
                        int base = sprite * 10;
                        short start = keyframes.spriteData[base + 6];
                        short move = keyframes.spriteData[base + 7];
                        short hold = keyframes.spriteData[base + 8];
                        int sinceStart = time - start;
                        // A sprite whose start, move and hold reach the frame length stays up
                        // until the frame ends. Any other sprite is shown while fewer than move +
                        // hold milliseconds have passed since its start.
                        if (start + move + hold >= keyframes.length) {
                            visible = true;
                        } else if (sinceStart < move + hold) {
                            visible = true;
                        }
                        new StringBuffer().append("showAnim: ").append(visible).append(", time= ").append(time).toString();
                    }
                    if (visible) {
                        int spriteX;
                        // Linear move from the from point to the to point over the move time, in
                        // 16.16. If inverseLerp yields 16384 (a quarter), fromX 10 and toX 50 give
                        // 10 * 0.75 + 50 * 0.25 = 20.
                        if (sprite >= 0 && sprite < keyframes.spriteCount) {
                            int base = sprite * 10;
                            short fromX = keyframes.spriteData[base + 2];
                            short toX = keyframes.spriteData[base + 4];
                            short start;
                            int end = (start = keyframes.spriteData[base + 6]) + keyframes.spriteData[base + 7];
                            int ratio = FixedMath.inverseLerp(start << 16, end << 16, time << 16);
                            spriteX = FixedMath.mul(fromX << 16, 65536 - ratio) + FixedMath.mul(toX << 16, ratio) >> 16;
                        } else {
                            spriteX = -1;
                        }
                        int spriteY;
                        // The same interpolation on the y pair.
                        if (sprite >= 0 && sprite < keyframes.spriteCount) {
                            int base = sprite * 10;
                            short fromY = keyframes.spriteData[base + 3];
                            short toY = keyframes.spriteData[base + 5];
                            short start;
                            int end = (start = keyframes.spriteData[base + 6]) + keyframes.spriteData[base + 7];
                            int ratio = FixedMath.inverseLerp(start << 16, end << 16, time << 16);
                            spriteY = FixedMath.mul(fromY << 16, 65536 - ratio) + FixedMath.mul(toY << 16, ratio) >> 16;
                        } else {
                            spriteY = -1;
                        }
                        // Positions are world pixels, so the scroll offset moves them onto the
                        // screen.
                        sequence.sprites[sprite].draw(graphics, spriteX + offsetX, spriteY + offsetY);
                    }
                }
                graphics.setClip(0, 0, ((Displayable) display).getWidth(), ((Displayable) display).getHeight());
                // Screen fades of the frame, 6 ints each: level, start, fade-in, hold, fade-out
                // and a disable flag. The first entry that covers the current time decides the
                // fade.
                int fadeTime = timeline.elapsed - timeline.elapsedBase;
                Keyframes current = timeline.currentFrame();
                int fade = 0;
                if (current.fadeCount > 0) {
                    for (int index = 0; index < current.fadeCount; index++) {
                        int base = index * 6;
                        int start = current.fadeData[base + 1];
                        int fadeIn = current.fadeData[base + 2];
                        int hold = current.fadeData[base + 3];
                        int fadeOut = current.fadeData[base + 4];
                        if (fadeTime >= start && fadeTime < start + fadeIn + hold + fadeOut) {
                            int disabled = current.fadeData[base + 5];
                            int level = current.fadeData[base];
                            if (disabled != 0) {
                                fade = 0;
                            } else if (fadeTime >= start + fadeIn + hold) {
                                // Fade-out ramp. With level 200, start 0, fade-in 100, hold 50 and
                                // fade-out 100, time 200 gives 200 - (50 * 200) / 100 = 100.
                                fade = level - (fadeTime - start - fadeIn - hold) * level / fadeOut;
                            } else if (fadeTime >= start + fadeIn) {
                                fade = level;
                            } else {
                                // Fade-in ramp. With the same numbers, time 50 gives (50 * 200) /
                                // 100 = 100.
                                fade = (fadeTime - start) * level / fadeIn;
                            }
                            break;
                        }
                    }
                }
                if (fade > 0) {
                    // Subtraction binds before the mask, so the grey is (255 - fade) & 0xff in all
                    // three channels. Fade 200 gives grey 55.
                    int shade = 255 - fade & 0xff;
                    display.drawFade(graphics, ((Displayable) display).getWidth(), ((Displayable) display).getHeight(),
                            shade << 16 | shade << 8 | shade);
                }
                if (fading) {
                    drawFadeBar(graphics);
                }
                // Subtitles appear only after the letterbox has fully opened, and only for a real
                // text id (neither -1 nor 0).
                if (state == 7 && isFadeFinished() && timeline.getCurrentTextId() != -1 && timeline.getCurrentTextId() != 0) {
                    int textY = 18 + MenuModel.getTextHeight() - 1;
                    int textX = display.getHalfWidth();
                    if (indicator.playing) {
                        // With an icon, the centred text moves right by half the icon width, and
                        // the icon sits at x = half its width + 8.
                        int halfIcon = display.getUiAtlas().spriteWidth(indicator.animId, 0) >> 1;
                        int iconX = halfIcon + 8;
                        textX += halfIcon;
                        indicator.draw(graphics, iconX, 20);
                    }
                    int lines;
                    // At most three lines of the loaded text are shown. firstTextLine is the first
                    // line shown; confirming moves it forward three lines at a time.
                    if ((lines = display.getLastResult() - firstTextLine) > 3) {
                        lines = 3;
                    }
                    display.drawLoadedTextRange(textX, textY, 3, firstTextLine, lines);
                }
                // The soft keys are drawn clipped to the bottom strip, then the full clip is
                // restored.
                graphics.setClip(0, ((Displayable) display).getHeight() - 15, ((Displayable) display).getWidth(), 15);
                display.drawSoftKeys(graphics, true);
                graphics.setClip(0, 0, ((Displayable) display).getWidth(), ((Displayable) display).getHeight());
                return;
            }
            case 10:
                // States 10 to 12 draw the frozen scene with the matching sub-menu over it.
                drawHud(graphics);
                display.drawSoftKeys(graphics, false);
                display.drawRightIcon(graphics);
                return;
            case 11:
                drawHud(graphics);
                MenuScreen.drawList(graphics, soundMenu);
                display.drawSoftKeys(graphics, false);
                return;
            case 12:
                drawHud(graphics);
                MenuScreen.drawListWithValues(graphics, optionsMenu, true, true);
                display.drawSoftKeys(graphics, false);
                break;
            case 13: {
                // Closing pages draw on black. The text is centred in the space below y 35: for a
                // 160-pixel display that is 35 + (125 >> 1) = 97.
                SpriteSheet atlas;
                (atlas = super.canvas.getUiAtlas()).setColor(graphics, 0);
                graphics.fillRect(0, 0, ((Displayable) super.canvas).getWidth(), ((Displayable) super.canvas).getHeight());
                int textY = 35 + (((Displayable) super.canvas).getHeight() - 35 >> 1);
                switch (stageIndex) {
                    case 0:
                        super.canvas.drawLoadedText(super.canvas.getHalfWidth(), textY, 3);
                        break;
                    case 1:
                    case 2:
                        // Pages 1 to 6 draw a 43-pixel band at y 5. Pages 5 and 6 also draw sprite
                        // 50 at the top centre, and page 5 shows no text.
                        atlas.setColor(graphics, 22);
                        graphics.fillRect(0, 5, ((Displayable) super.canvas).getWidth(), 43);
                        super.canvas.drawLoadedText(super.canvas.getHalfWidth(), textY, 3);
                        break;
                    case 3:
                    case 4:
                        atlas.setColor(graphics, 22);
                        graphics.fillRect(0, 5, ((Displayable) super.canvas).getWidth(), 43);
                        graphics.setClip(0, 0, ((Displayable) super.canvas).getWidth(),
                                ((Displayable) super.canvas).getHeight());
                        super.canvas.drawLoadedText(super.canvas.getHalfWidth(), textY, 3);
                        break;
                    case 5:
                        atlas.setColor(graphics, 22);
                        graphics.fillRect(0, 5, ((Displayable) super.canvas).getWidth(), 43);
                        atlas.drawSpriteAt(graphics, 50, 0, super.canvas.getHalfWidth(), 5);
                        graphics.setClip(0, 0, ((Displayable) super.canvas).getWidth(),
                                ((Displayable) super.canvas).getHeight());
                        break;
                    case 6:
                        atlas.setColor(graphics, 22);
                        graphics.fillRect(0, 5, ((Displayable) super.canvas).getWidth(), 43);
                        atlas.drawSpriteAt(graphics, 50, 0, super.canvas.getHalfWidth(), 5);
                        graphics.setClip(0, 0, ((Displayable) super.canvas).getWidth(),
                                ((Displayable) super.canvas).getHeight());
                        super.canvas.drawLoadedText(super.canvas.getHalfWidth(), textY, 3);
                        break;
                    case 7:
                    case 8:
                        // Pages 7 and 8 centre the text on the whole display.
                        super.canvas.drawLoadedText(super.canvas.getHalfWidth(), super.canvas.getHalfHeight(), 3);
                        break;
                    default:
                        break;
                }
                display.drawSoftKeys(graphics, false);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Frozen scene under a dimmed background, shared by the dialog and the sub-menus.
     */
    private void drawHud(Graphics graphics) {
        drawTileMap(graphics);
        drawEntities(graphics, false);
        drawStatusBars(graphics);
        super.canvas.drawFadeBackground(graphics);
    }

    /**
     * Moves to the next closing text page, with a fade for pages 1 to 8. When the last page is
     * passed it stops the sounds and queues state 9, which ends the level.
     */
    private void advancePage() {
        // Cleared first, so only a page step that actually waits for a fade sets it again.
        stageAdvancing = false;
        // With stageIndex from 0 to 7, the switch value runs from 1 to 8 and every case sets
        // faded. A step always fades the region for the next page.
        if (stageIndex < stageCount - 1) {
            boolean faded = false;
            switch (stageIndex + 1) {
                case 1:
                    faded = true;
                    // Odd pages fade the top band (y 5, 43 high), even pages the area below y 48,
                    // and pages 7 and 8 the whole display.
                    super.canvas.setFadeRegion(5, ((Displayable) super.canvas).getWidth(), 43);
                    break;
                case 2:
                    faded = true;
                    super.canvas.setFadeRegion(48, ((Displayable) super.canvas).getWidth(),
                            ((Displayable) super.canvas).getHeight() - 48);
                    break;
                case 3:
                    faded = true;
                    super.canvas.setFadeRegion(5, ((Displayable) super.canvas).getWidth(), 43);
                    break;
                case 4:
                    faded = true;
                    super.canvas.setFadeRegion(48, ((Displayable) super.canvas).getWidth(),
                            ((Displayable) super.canvas).getHeight() - 48);
                    break;
                case 5:
                    super.canvas.setFadeRegion(5, ((Displayable) super.canvas).getWidth(), 43);
                    faded = true;
                    break;
                case 6:
                    faded = true;
                    super.canvas.setFadeRegion(48, ((Displayable) super.canvas).getWidth(),
                            ((Displayable) super.canvas).getHeight() - 48);
                    break;
                case 7:
                    super.canvas.setFadeRegion(0, ((Displayable) super.canvas).getWidth(),
                            ((Displayable) super.canvas).getHeight());
                    faded = true;
                    break;
                case 8:
                    super.canvas.setFadeRegion(0, ((Displayable) super.canvas).getWidth(),
                            ((Displayable) super.canvas).getHeight());
                    faded = true;
                    break;
                default:
                    break;
            }
            // The page number is not bumped here. pendingState 13 makes update re-enter state 13
            // when the fade completes. applyQueuedState then sees stageAdvancing, increments
            // stageIndex and calls setupPage.
            if (faded) {
                stageAdvancing = true;
                pendingState = 13;
                if (!super.canvas.isFadingIn()) {
                    pendingState = 13;
                    super.canvas.startFadeIn();
                }
            } else {
                stageIndex++;
                setupPage();
            }
        } else {
            // Past the last page the music stops, and state 9 ends the level.
            super.canvas.stopSounds();
            queueState(9);
        }
        // Restarts the auto-advance count for the page that follows.
        stageTimer = 0;
    }

    /**
     * Sets the auto-advance time in milliseconds and the text for the current closing page. The
     * text id is stored in pageTextId.
     */
    private void setupPage() {
        // Each page gets its own auto-advance time. Pages 0 and 1 share text 219, and pages 5 and
        // 6 share text 223.
        stageTimer = 0;
        pageTextId = -1;
        GameCanvas display = super.canvas;
        // Calls resume on the canvas before the page text is loaded.
        display.resume();
        switch (stageIndex) {
            case 0:
                stageTimeout = 3000;
                pageTextId = 219;
                break;
            case 1:
                stageTimeout = 8000;
                pageTextId = 219;
                break;
            case 2:
                stageTimeout = 5000;
                pageTextId = 220;
                break;
            case 3:
                stageTimeout = 18000;
                pageTextId = 221;
                break;
            case 4:
                stageTimeout = 10000;
                pageTextId = 222;
                break;
            case 5:
                stageTimeout = 3000;
                pageTextId = 223;
                break;
            case 6:
                stageTimeout = 30000;
                pageTextId = 223;
                break;
            case 7:
                stageTimeout = 30000;
                pageTextId = 224;
                break;
            case 8:
                stageTimeout = 3000;
                pageTextId = 225;
                break;
            default:
                break;
        }
        // The text is wrapped to the display width less 20 pixels and drawn by paint in state 13.
        super.canvas.loadText(pageTextId, super.canvas.getWidth() - 20);
    }

    /**
     * Draws the live entities in entities order, so a lower index is drawn under a higher one.
     */
    private void drawEntities(Graphics graphics, boolean playersOnly) {
        Actor[] all = entities;
        int count = all.length;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Clips to the play area, so sprites stay out of the soft key strip. The caller's clip is
        // restored at the end.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int index = 0; index < count; index++) {
            Actor actor;
            if ((actor = all[index]).isAlive() && actor.isActive()) {
                int kind = actor.getKind();
                // During a cutscene whose frame hides the player, kinds -1 and -8 to -13 are
                // skipped. With playersOnly, only kinds -1, 0, 1 and 2 are drawn.
                if ((state != 7 || timeline.currentFrame().showPlayer
                        || kind != -1 && kind != -8 && kind != -9 && kind != -10 && kind != -11 && kind != -12 && kind != -13)
                        && (!playersOnly || kind == -1 || kind == 0 || kind == 1 || kind == 2)) {
                    actor.paint(graphics);
                }
            }
        }
        // A second pass draws actors of other kinds that are flagged with 8, plus the part a kind
        // -4 enemy carries, over the first pass.
        for (int index = 0; index < actors.length; index++) {
            Actor actor;
            int kind;
            if ((kind = (actor = actors[index]).getKind()) != -1 && kind != 0 && kind != 1 && kind != 2) {
                if (actor.isAlive() && actor.isActive() && actor.hasFlag(8)) {
                    actor.paint(graphics);
                }
                if (kind == -4) {
                    ((Door) actor).drawPart(graphics);
                }
            }
        }
        // Restores the clip the caller had.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws the visible part of the map from 8x8 tiles of the tileset. */
    private void drawTileMap(Graphics graphics) {
        // Draws the map from 8x8 tiles. The tileset image holds 8 tiles per row, so cell & 7 is
        // the source column and cell >> 3 the source row. For example, cell 19 is read at pixel
        // (24, 16).
        TileMap map = tileMap;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        super.canvas.getUiAtlas().setColor(graphics, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        try {
            // The scroll puts the camera point at screen position (halfWidth, centerY).
            map.scrollX = cameraX - (halfWidth << 16);
            map.scrollY = cameraY - (centerY << 16);
            int mapClipX = graphics.getClipX();
            int mapClipY = graphics.getClipY();
            int mapClipWidth = graphics.getClipWidth();
            int mapClipHeight = graphics.getClipHeight();
            int scrollX = map.scrollX >> 16;
            int scrollY = map.scrollY >> 16;
            int drawX = mapClipX;
            int drawY = mapClipY;
            int drawWidth = mapClipWidth;
            int drawHeight = mapClipHeight;
            // Intersects the current clip with the map view, measured from 0, 0.
            if (drawX < 0) {
                drawX = 0;
            }
            if (drawY < 0) {
                drawY = 0;
            }
            if (drawX + drawWidth > 0 + map.viewWidth) {
                drawWidth -= drawX + drawWidth - (0 + map.viewWidth);
            }
            if (drawY + drawHeight > 0 + map.viewHeight) {
                drawHeight -= drawY + drawHeight - (0 + map.viewHeight);
            }
            int fullColumns = 0;
            int restWidth = 0;
            int fullRows = 0;
            int restHeight = 0;
            // Pixel offset inside the first tile. With scrollX 21, offsetX is 5, so the first
            // column is 3 pixels wide. A 128-pixel width then has 125 left: 15 full columns and a
            // 5-pixel rest (3 + 120 + 5 = 128).
            int offsetX = scrollX & 7;
            int offsetY = scrollY & 7;
            int firstWidth = 0;
            if (offsetX > 0) {
                firstWidth = 8 - offsetX;
            }
            int firstHeight = 0;
            if (offsetY > 0) {
                firstHeight = 8 - offsetY;
            }
            // When the partial first column already covers the whole width, no full or rest
            // columns are drawn.
            if (firstWidth > drawWidth) {
                firstWidth = drawWidth;
            } else {
                int rest;
                fullColumns = (rest = drawWidth - firstWidth) >> 3;
                restWidth = rest & 7;
            }
            if (firstHeight > drawHeight) {
                firstHeight = drawHeight;
            } else {
                int rest;
                fullRows = (rest = drawHeight - firstHeight) >> 3;
                restHeight = rest & 7;
            }
            int tile;
            // Index of the top-left tile: its map row times the column count, plus its column.
            int rowStart = tile = (scrollY >> 3) * map.columns + (scrollX >> 3);
            int x = drawX;
            // Any tile index past the end of the map stops the drawing for this frame.
            int lastTile = map.tiles.length - 1;
            byte[] tiles = map.tiles;
            Image tileset = map.tileset;
            int y = drawY;
            // First, the partial top row, cut by offsetY.
            if (firstHeight > 0) {
                if (firstWidth > 0) {
                    if (tile >= 0) {
                        if (tile > lastTile) {
                            graphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            return;
                        }
                        int cell;
                        // The source x skips offsetX pixels of the first tile, so only its visible
                        // right part is drawn.
                        graphics.drawRegion(tileset, (((cell = tiles[tile++] & 0xff) & 7) << 3) + offsetX,
                                (cell >> 3 << 3) + offsetY, firstWidth, firstHeight, 0, x, y, 20);
                    }
                    x += firstWidth;
                }
                for (int column = 0; column < fullColumns; column++) {
                    if (tile >= 0) {
                        if (tile > lastTile) {
                            graphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            return;
                        }
                        int cell;
                        graphics.drawRegion(tileset, ((cell = tiles[tile++] & 0xff) & 7) << 3, (cell >> 3 << 3) + offsetY,
                                8, firstHeight, 0, x, y, 20);
                    }
                    x += 8;
                }
                // The rest column reads without advancing the tile index, because the row ends
                // there.
                if (restWidth > 0 && tile >= 0) {
                    if (tile > lastTile) {
                        graphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        return;
                    }
                    int cell;
                    int sourceX = ((cell = tiles[tile] & 0xff) & 7) << 3;
                    graphics.drawRegion(map.tileset, sourceX, (cell >> 3 << 3) + offsetY, restWidth, firstHeight, 0, x, y,
                            20);
                }
                y += firstHeight;
                // Starts the next map row from the saved row start, not from where the row scan
                // stopped.
                tile = rowStart += map.columns;
            }
            int row = 0;
            while (true) {
                // Full 8-pixel rows. Each has the same partial, full and rest columns as the top
                // row.
                if (row < fullRows) {
                    int rowX = drawX;
                    if (firstWidth > 0) {
                        if (tile >= 0) {
                            if (tile > lastTile) {
                                break;
                            }
                            int cell;
                            graphics.drawRegion(tileset, (((cell = tiles[tile++] & 0xff) & 7) << 3) + offsetX,
                                    cell >> 3 << 3, firstWidth, 8, 0, rowX, y, 20);
                        }
                        rowX += firstWidth;
                    }
                    for (int column = 0; column < fullColumns; column++) {
                        if (tile >= 0) {
                            if (tile > lastTile) {
                                graphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                return;
                            }
                            int cell;
                            graphics.drawRegion(tileset, ((cell = tiles[tile++] & 0xff) & 7) << 3, cell >> 3 << 3, 8, 8,
                                    0, rowX, y, 20);
                        }
                        rowX += 8;
                    }
                    if (restWidth > 0 && tile >= 0) {
                        if (tile > lastTile) {
                            break;
                        }
                        int cell;
                        graphics.drawRegion(tileset, ((cell = tiles[tile] & 0xff) & 7) << 3, cell >> 3 << 3, restWidth, 8,
                                0, rowX, y, 20);
                    }
                    y += 8;
                    tile = rowStart += map.columns;
                    row++;
                    continue;
                }
                // Last, the partial bottom row of restHeight pixels.
                if (restHeight > 0) {
                    int rowX = drawX;
                    if (firstWidth > 0) {
                        if (tile >= 0) {
                            if (tile > lastTile) {
                                break;
                            }
                            int cell;
                            graphics.drawRegion(tileset, (((cell = tiles[tile++] & 0xff) & 7) << 3) + offsetX,
                                    cell >> 3 << 3, firstWidth, restHeight, 0, rowX, y, 20);
                        }
                        rowX += firstWidth;
                    }
                    for (int column = 0; column < fullColumns; column++) {
                        if (tile >= 0) {
                            if (tile > lastTile) {
                                graphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                return;
                            }
                            int cell;
                            graphics.drawRegion(tileset, ((cell = tiles[tile++] & 0xff) & 7) << 3, cell >> 3 << 3, 8,
                                    restHeight, 0, rowX, y, 20);
                        }
                        rowX += 8;
                    }
                    if (restWidth > 0 && tile >= 0 && tile <= lastTile) {
                        int cell;
                        graphics.drawRegion(tileset, ((cell = tiles[tile] & 0xff) & 7) << 3, cell >> 3 << 3, restWidth,
                                restHeight, 0, rowX, y, 20);
                    }
                }
                break;
            }
            // Restores the map clip and then the caller's clip.
            graphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        } catch (Exception exception) {
            new StringBuffer().append("renderTileMap Exception = ").append(exception).toString();
            return;
        }
    }

    /**
     * Key handling is split by whether the pause menu is open. Key codes 1, 2, 4, 16, 64, 128, 256
     * and 4096 and the flag masks are canvas input codes set by updateSoftKeys.
     */
    public final void updateInput(int keyFlags, int key) {
        GameCanvas display = super.canvas;
        if (inMenu) {
            // In state 10, key 4 returns to the sound menu, and other keys scroll.
            if (state == 10) {
                if (key == 4) {
                    GameCanvas.clearActionState();
                    queueState(11);
                    return;
                }
                super.canvas.handleScrollKey(keyFlags);
                return;
            }
            if (state == 11) {
                // In the sound menu, key 4 alone returns to play. Key 16 or a fire flag runs the
                // chosen item and then enters state 10.
                if (key != 16 && (keyFlags & 0x1020) == 0) {
                    if (key == 4) {
                        GameCanvas.clearActionState();
                        queueState(6);
                    }
                } else {
                    GameCanvas.clearActionState();
                    GameCanvas.clearKeyFlags(4128);
                    switch (MenuScreen.currentItem(soundMenu)) {
                        case 28:
                            super.canvas.drawMenuItemAlt(58, 28);
                            break;
                        case 29:
                            super.canvas.drawMenuItemAlt(59, 29);
                            break;
                        default:
                            break;
                    }
                    queueState(10);
                }
                // 0x2004 is the "up" direction keys and 0x4100 the "down" ones. Each flag is
                // cleared so that one press moves the selection only once.
                if ((keyFlags & 0x2004) != 0) {
                    GameCanvas.clearKeyFlags(8196);
                    MenuScreen.previousSelection(soundMenu);
                }
                if ((keyFlags & 0x4100) != 0) {
                    GameCanvas.clearKeyFlags(16640);
                    MenuScreen.nextSelection(soundMenu);
                }
                return;
            }
            if (state == 12) {
                // The options menu toggles settings in place and stays open. Key 4 returns to
                // play.
                if (key != 16 && (keyFlags & 0x1020) == 0) {
                    if (key == 4) {
                        GameCanvas.clearActionState();
                        queueState(6);
                    }
                } else {
                    GameCanvas.clearActionState();
                    GameCanvas.clearKeyFlags(4128);
                    switch (MenuScreen.currentItem(optionsMenu)) {
                        case 30:
                            // Turning sound off also stops what plays. Turning it back on plays
                            // sound 3.
                            super.canvas.getSoundPlayer().setEnabled(!super.canvas.getSoundPlayer().isEnabled());
                            if (!super.canvas.getSoundPlayer().isEnabled()) {
                                super.canvas.stopSounds();
                                break;
                            }
                            super.canvas.playSound(3, 1);
                            break;
                        case 31:
                            // Toggling this option gives a 150 ms vibration.
                            super.canvas.setSoundOn(!super.canvas.isSoundOn());
                            super.canvas.vibrate(150);
                            break;
                        case 32:
                            super.canvas.setVibrateOn(!super.canvas.isVibrateOn());
                            break;
                        default:
                            break;
                    }
                }
                if ((keyFlags & 0x2004) != 0) {
                    GameCanvas.clearKeyFlags(8196);
                    MenuScreen.previousSelection(optionsMenu);
                }
                if ((keyFlags & 0x4100) != 0) {
                    GameCanvas.clearKeyFlags(16640);
                    MenuScreen.nextSelection(optionsMenu);
                }
                return;
            }
            // The main pause menu. Item 48 resumes, 25 opens the options and 26 opens state 11.
            // Items 49 and 50 open dialogs: 49 maps the soft key to continue and fire to restart
            // the level, and 50 maps the soft key to continue and fire to leave.
            if (state != 4) {
                if (key == 4) {
                    GameCanvas.clearActionState();
                    resumeGame();
                }
                if (key == 16 || (keyFlags & 0x1020) != 0) {
                    GameCanvas.clearActionState();
                    GameCanvas.clearKeyFlags(4128);
                    switch (MenuScreen.currentItem(mainMenu)) {
                        case 25:
                            queueState(12);
                            break;
                        case 26:
                            queueState(11);
                            break;
                        case 48:
                            resumeGame();
                            break;
                        case 49:
                            queueState(4);
                            softKeyCode = 2;
                            fireKeyCode = 1;
                            menuAction = 49;
                            menuParam = 42;
                            break;
                        case 50:
                            queueState(4);
                            softKeyCode = 2;
                            fireKeyCode = 0;
                            menuAction = 44;
                            menuParam = 45;
                            break;
                        default:
                            break;
                    }
                }
                if ((keyFlags & 0x2004) != 0) {
                    GameCanvas.clearKeyFlags(8196);
                    MenuScreen.previousSelection(mainMenu);
                }
                if ((keyFlags & 0x4100) != 0) {
                    GameCanvas.clearKeyFlags(16640);
                    MenuScreen.nextSelection(mainMenu);
                }
                return;
            }
        } else {
            switch (state) {
                // Briefing. Once loading reaches 100, confirming fades the display out and starts
                // the section's opening cutscene, or play when there is none. It then picks the
                // music by section type.
                case 1: {
                    GameCanvas loader;
                    (loader = super.canvas).handleScrollInput(keyFlags);
                    if (super.progress == 100 && ((keyFlags & 0x1020) != 0 || key == 2)) {
                        super.ready = true;
                        loader.setFadeRegion(0, ((Displayable) loader).getWidth(), ((Displayable) loader).getHeight());
                        loader.startFadeOut();
                        if (!playOpeningSequence()) {
                            queueState(6);
                        }
                        if (isVehicleStage()) {
                            super.canvas.playSound(5, 1);
                        } else if (hasTimeLimit()) {
                            super.canvas.playSound(19, 1);
                        } else {
                            super.canvas.playSound(14, 1);
                        }
                    }
                    // Input is cleared each frame, so keys pressed during loading do not carry
                    // into play.
                    GameCanvas.clearActionState();
                    GameCanvas.resetKeyFlags();
                    return;
                }
                case 4:
                    break;
                case 6:
                    // Keys 4 and 1 open the pause menu. Key 64 is ignored. On the gauge level,
                    // input is dropped once the gauge is exhausted or the combo passes 3, until
                    // the failure dialog appears.
                    if (key != 4 && key != 1) {
                        if (key != 64 && (!isGaugeLevel() || !exhausted && comboCount <= 3)) {
                            player.handleEvent(keyFlags);
                        }
                        return;
                    }
                    GameCanvas.clearActionState();
                    openMainMenu();
                    MenuScreen.resetSelection(mainMenu);
                    return;
                case 7:
                    // Key 4096 is the skip soft key. In cutscene 0 it jumps from frame 0 or 1
                    // straight to frame 2. For any other cutscene it runs checkLevelEnd as if the
                    // cutscene had ended.
                    if (key == 4096) {
                        int frameIndex = timeline.frameIndex;
                        if (timeline.id == 0 && frameIndex < 2) {
                            GameCanvas.clearActionState();
                            warned = false;
                            if (frameIndex == 0) {
                                timeline.nextFrame();
                            }
                            timeline.nextFrame();
                            updateSoftKeys();
                            return;
                        }
                        checkLevelEnd();
                        // Snaps the camera, so play resumes without easing from the cutscene's
                        // camera.
                        resetCamera();
                        // checkLevelEnd leaves state 7 when it ends the level. Play is only
                        // resumed if it has not.
                        if (state == 7) {
                            queueState(6);
                            applyQueuedState();
                        }
                        return;
                    }
                    if (key != 2 && (keyFlags & 0x1020) == 0) {
                        return;
                    }
                    GameCanvas.clearActionState();
                    GameCanvas.clearKeyFlags(4128);
                    warned = false;
                    // Confirming acts only on a finished frame. When more than 3 lines are left it
                    // pages the text; otherwise it goes to the next frame at normal speed.
                    if (timeline.isFinished()) {
                        if (display.getLastResult() - firstTextLine > 3) {
                            firstTextLine += 3;
                        } else {
                            timeline.speed = 1;
                            timeline.nextFrame();
                        }
                        updateSoftKeys();
                        return;
                    }
                    return;
                case 8:
                    // Key 8 or fire dismisses the letterbox message. Play resumes unless the lap
                    // is finished or a vehicle section's vehicle has action flag 32768; in those
                    // cases the level ends.
                    if (key != 8 && (keyFlags & 0x1020) == 0) {
                        return;
                    }
                    GameCanvas.clearActionState();
                    GameCanvas.clearKeyFlags(4128);
                    closeLetterbox();
                    if (!finishedLap && (!isVehicleStage() || vehicle.getActionFlag() != 32768)) {
                        queueState(6);
                        return;
                    }
                    // Sets the bonus count: a finished lap adds the hit count, vehicle variant 2
                    // gives 1, anything else gives 0.
                    if (finishedLap) {
                        bonusCount += comboCount;
                    } else if (vehicle.getType() == 2) {
                        bonusCount = 1;
                    } else {
                        bonusCount = 0;
                    }
                    // The section's score and coins are added to the level totals before the level
                    // ends.
                    commitStageScore();
                    commitStageCoins();
                    super.canvas.updateLastPage();
                    // Levels with closing pages show them after a fade. Others go to state 9.
                    if (super.canvas.isLastPage()) {
                        requestState(13);
                    } else {
                        queueState(9);
                    }
                    applyQueuedState();
                    return;
                case 13:
                    super.canvas.setSoftKeys(0, 2);
                    // Key 2 or fire advances a closing page early. The soft keys are set again
                    // each call.
                    if (key == 2 || (keyFlags & 0x1020) != 0) {
                        advancePage();
                    }
                    GameCanvas.clearActionState();
                    GameCanvas.clearKeyFlags(4128);
                    return;
                default:
                    return;
            }
        }
        // dialog shown in state 4
        GameCanvas dialogCanvas = super.canvas;
        // Keys 4 and 256 take softKeyCode, and key 128 or fire takes fireKeyCode. For example, the
        // time-up dialog sets soft 0 and fire 2, so the soft key leaves and fire retries the
        // section.
        if (key == 4 || key == 256 || key == 128 || (keyFlags & 0x1020) != 0) {
            // The failure dialogs, which update opens with sound 9, stop their sound when
            // answered.
            if (menuAction == 90 || menuAction == 91) {
                dialogCanvas.stopSounds();
            }
            byte choice = key != 256 && key != 4 ? fireKeyCode : softKeyCode;
            GameCanvas.clearActionState();
            GameCanvas.clearKeyFlags(4128);
            switch (choice) {
                case 0:
                    dialogCanvas.setSoftKeys(0, 0);
                    // Leaves the screen through a fade to state 2 with exit argument -1.
                    scheduleExit(-1);
                    break;
                case 1:
                    // Restarts the whole level from section 0 and restarts the music.
                    resumeGame();
                    loadStage();
                    restartLevelMusic();
                    return;
                case 2:
                    // Nothing failed, so the dialog came from the pause menu and play resumes. The
                    // exception is an alerted lap, which restores the race counters and restarts
                    // the section.
                    if (!player.isDeadAndGone() && !timeUp && !exhausted && (comboCount <= 3 || !isGaugeLevel())) {
                        if (alerted) {
                            // Returns the turn count to the value reached in section 0. Restore
                            // mode 4 brings back the flags saved after section 1, and mode 8
                            // clears them.
                            turnCounter = stepCounter;
                            if (stage == 1) {
                                restoreMode = 4;
                            } else if (stage == 0) {
                                restoreMode = 8;
                            }
                            restoring = true;
                            dialogCanvas.setSoftKeys(0, 0);
                            // State 5, entered after the fade, restarts the current section and
                            // then play.
                            requestState(5);
                            timeUp = false;
                            alerted = false;
                            restartLevelMusic();
                            return;
                        }
                        queueState(6);
                        return;
                    }
                    dialogCanvas.setSoftKeys(0, 0);
                    requestState(5);
                    timeUp = false;
                    // After a real failure the gauge and combo are cleared before the section
                    // restarts.
                    resetRunState();
                    if (isRaceLevel() && stage == 1) {
                        restoring = true;
                        restoreMode = 4;
                        turnCounter = stepCounter;
                    } else if (isRaceLevel() && stage == 0) {
                        restoring = true;
                        restoreMode = 8;
                        stepCounter = 0;
                        turnCounter = 0;
                    }
                    restartLevelMusic();
                    return;
                default:
                    break;
            }
        }
    }

    public final void update(int delta) {
        GameCanvas display = super.canvas;
        // Counts time in the current state.
        elapsedTicks += delta;
        // Loading runs one step each time loadTimer has run out, 64 ms apart. The progress ranges
        // are: below 5 frames, below 10 actors, below 15 tileset image, below 20 map, below 99
        // resources, and 99 finishes.
        if (!isActive()) {
            GameCanvas loader = super.canvas;
            SpriteSheet atlas = loader.getUiAtlas();
            if (loadTimer <= 0 && super.progress < 100) {
                int level = loader.getMenuIndex();
                GameCanvas.yieldFrame();
                if (super.progress < 5) {
                    // A failed frame load leaves progress below 5, so the step runs again after
                    // the next wait.
                    try {
                        atlas.loadFrames(loader.getRootLayer(), levelTable[level][12]);
                        super.progress = 5;
                    } catch (Exception exception) {}
                } else if (super.progress < 10) {
                    // Builds the 34 actor slots from the top down. Slot 33 holds the Rider used as
                    // the player, with kind -1.
                    Actor2[] newActors = new Actor2[34];
                    for (int index = 33; index >= 0; index--) {
                        Actor2 actor;
                        if (index == 33) {
                            actor = new Rider(atlas);
                        } else {
                            actor = new Actor2(atlas);
                        }
                        actor.setScreen(this);
                        newActors[index] = actor;
                    }
                    actors = newActors;
                    Rider rider = (Rider) actors[33];
                    player = rider;
                    rider.setKind(-1);
                    rider.setDirection((byte) levelTable[super.canvas.getMenuIndex()][10]);
                    Unit[] newEnemies = new Unit[50];
                    for (int index = 49; index >= 0; index--) {
                        Unit unit;
                        (unit = new Unit(atlas)).setScreen(this);
                        newEnemies[index] = unit;
                    }
                    enemies = newEnemies;
                    // Entities list the actors in 0 to 33 and the units in 34 to 83. setIndex
                    // stores each one's position, which the draw order and the move helpers rely
                    // on.
                    Actor[] all = new Actor[84];
                    System.arraycopy(newActors, 0, all, 0, 34);
                    System.arraycopy(newEnemies, 0, all, 34, 50);
                    for (int index = 83; index >= 0; index--) {
                        all[index].setIndex(index);
                    }
                    entities = all;
                    stage = 0;
                    super.progress = 10;
                } else if (super.progress < 15) {
                    tileImage = loader.getRootLayer().loadImage(levelTable[level][4]);
                    super.progress = 15;
                } else if (super.progress < 20) {
                    // The map view uses the screen size measured without the soft key strip.
                    TileMap map = new TileMap(levelTable[level][5], tileImage);
                    map.viewWidth = screenWidth;
                    map.viewHeight = screenHeight;
                    tileMap = map;
                    super.progress = 20;
                } else if (super.progress < 25) {
                    super.progress = 25;
                } else if (super.progress < 99) {
                    int loaded = 0;
                    // Loads at most one resource per tick. A resource that fails to load keeps the
                    // same loadIndex and is tried again on the next tick. Entries whose mask does
                    // not match this level are skipped.
                    while (loaded < 1 && loadIndex < GameCanvas.resourceTableSize) {
                        int entry = loadIndex << 1;
                        int resourceId = GameCanvas.resourceTable[entry];
                        int resourceMask = GameCanvas.resourceTable[entry + 1];
                        int extraMask = levelTable[level][9];
                        // Only resources whose mask shares a bit with the level's two mask columns
                        // are loaded.
                        int levelMask = levelTable[level][8] | extraMask;
                        boolean retry = false;
                        if ((resourceMask & levelMask) != 0) {
                            if (loader.getUiAtlas().loadImage(loader.getRootLayer(), resourceId)) {
                                retry = false;
                                loaded++;
                            } else {
                                retry = true;
                            }
                        }
                        if (!retry) {
                            loadIndex++;
                        } else {
                            break;
                        }
                        // Maps the resource scan onto 25 to 99. For example, 20 of 40 entries
                        // gives 25 + (74 * 20) / 40 = 62.
                        super.progress = 25 + 74 * loadIndex / GameCanvas.resourceTableSize;
                    }
                } else {
                    loader.getUiAtlas().finishLoading(loader.getRootLayer());
                    // With an exit target set, that state is queued instead of loading the first
                    // section.
                    if (super.exitTarget != -1) {
                        queueState(super.exitTarget);
                    } else {
                        loadStage();
                    }
                    // Snaps the camera to the start position before the first frame is drawn.
                    resetCamera();
                    super.progress = 100;
                    loader.setSoftKeys(0, 2);
                }
                if (super.progress < 100) {
                    loadTimer = 64;
                } else {
                    loadTimer = Integer.MAX_VALUE;
                }
            } else {
                loadTimer -= delta;
            }
            loader.updateScrollArrows(delta);
            return;
        }
        // Queued states take effect at the start of the frame, before anything reads state.
        if (nextState != -1) {
            applyQueuedState();
        }
        // After a requested fade has finished, the pending state is queued while the display is
        // covered, and the fade back out starts. That frame does nothing else.
        if (!display.isFading() && display.isFadeComplete() && this.pendingState != 0) {
            queueState(this.pendingState);
            display.startFadeOut();
            this.pendingState = 0;
            display.setSoftKeys(0, 0);
            return;
        }
        // The letterbox slide moves only while no canvas fade is running. When a closing slide
        // (fadeFrom 0) ends, fading is cleared and any cutscene queued meanwhile starts.
        if (fading && !super.canvas.isFading()) {
            if (fading && !isFadeFinished()) {
                fadeValue += delta;
                if (fadeValue >= fadeMax) {
                    fadeValue = fadeMax;
                    if (fadeFrom == 0) {
                        fading = false;
                        if (queuedSequence != -1) {
                            playSequence(queuedSequence);
                            queuedSequence = -1;
                        }
                    }
                }
            }
        }
        switch (state) {
            case 1:
                display.updateScrollArrows(delta);
                break;
            case 6: {
                if (!inMenu) {
                    // Failure checks in priority order: time up, gauge exhausted, combo over 3,
                    // player gone, lap too short. Each opens the dialog with soft key leave and
                    // fire retry, and plays sound 9.
                    if (timeUp) {
                        queueState(4);
                        softKeyCode = 0;
                        fireKeyCode = 2;
                        menuAction = 90;
                        menuParam = 87;
                        super.canvas.playSound(9, 1);
                    } else if (isGaugeLevel() && exhausted) {
                        queueState(4);
                        softKeyCode = 0;
                        fireKeyCode = 2;
                        menuAction = 91;
                        menuParam = 135;
                        super.canvas.playSound(9, 1);
                    } else if (isGaugeLevel() && comboCount > 3) {
                        queueState(4);
                        softKeyCode = 0;
                        fireKeyCode = 2;
                        menuAction = 91;
                        menuParam = 134;
                        super.canvas.playSound(9, 1);
                    } else if (player.isDeadAndGone()) {
                        queueState(4);
                        softKeyCode = 0;
                        fireKeyCode = 2;
                        menuAction = 91;
                        menuParam = 86;
                        super.canvas.playSound(9, 1);
                    } else if (alerted) {
                        queueState(4);
                        softKeyCode = 0;
                        fireKeyCode = 2;
                        menuAction = 91;
                        menuParam = 162;
                        super.canvas.playSound(9, 1);
                    }
                    // Test the registered hit boxes against all entities; the player's boxes only hit the nearest target.
                    Actor[] all = entities;
                    Actor[] boxOwners = hitBoxOwners;
                    Actor firstOwner = boxOwners[0];
                    int count = all.length;
                    int[] boxes = hitBoxes;
                    // Pass 0 handles boxes without mask bit 0x10. Pass 1 handles boxes with that
                    // bit whose owner is alive and neither hanging nor stuck. Boxes run newest
                    // first, and edges that touch count as overlap.
                    for (int pass = 0; pass < 2; pass++) {
                        for (int box = hitBoxCount - 1; box >= 0; box--) {
                            int base = box * 6;
                            Actor owner = boxOwners[box];
                            int mask = boxes[base + 4];
                            if (pass == 0 ? (mask & 0x10) == 0
                                    : (mask & 0x10) != 0 && owner.isAlive() && !owner.isHanging() && !owner.isStuck()) {
                                int left = boxes[base];
                                int top = boxes[base + 1];
                                int right = boxes[base + 2];
                                int bottom = boxes[base + 3];
                                int damage = boxes[base + 5];
                                Actor closest = null;
                                int closestDamage = 0;
                                int closestSpeed = 0;
                                int closestLeft = 0;
                                int closestTop = 0;
                                int closestRight = 0;
                                int closestBottom = 0;
                                for (int index = count - 1; index >= 0; index--) {
                                    Actor target;
                                    // A target must have flag 1 or 2048, accept the box's mask,
                                    // and not be the box's owner.
                                    if (((target = all[index]).hasFlag(1) || target.hasFlag(2048)) && target.isAllowedAction(mask)
                                            && target != owner) {
                                        int targetLeft = (target.getFixedX() >> 16) + target.getHitLeft();
                                        int targetTop = (target.getFixedY() >> 16) + target.getHitTop();
                                        int targetRight = targetLeft + target.getHitWidth();
                                        int targetBottom = targetTop + target.getHitHeight();
                                        if (left <= targetRight && right >= targetLeft && top <= targetBottom
                                                && bottom >= targetTop) {
                                            // For the player's boxes, only the overlapping target
                                            // with the lowest horizontal speed is kept, and it is
                                            // hit after the scan.
                                            if (owner.getKind() == -1) {
                                                if (closest == null) {
                                                    closestDamage = damage;
                                                    closest = target;
                                                    closestSpeed = Math.abs(target.getSpeedX() >> 16);
                                                    closestLeft = targetLeft;
                                                    closestTop = targetTop;
                                                    closestRight = targetRight;
                                                    closestBottom = targetBottom;
                                                } else {
                                                    int speed;
                                                    if ((speed = Math.abs(target.getSpeedX() >> 16)) < closestSpeed) {
                                                        closest = target;
                                                        closestSpeed = speed;
                                                        closestLeft = targetLeft;
                                                        closestTop = targetTop;
                                                        closestRight = targetRight;
                                                        closestBottom = targetBottom;
                                                    }
                                                }
                                            } else {
                                                target.onCollide(damage, owner);
                                                // Centre of the overlap in 16.16. Edges 10 and 20
                                                // give 30 << 15, which is 15 pixels.
                                                int hitX = Math.max(left, targetLeft) + Math.min(right, targetRight) << 15;
                                                int hitY = Math.max(top, targetTop) + Math.min(bottom, targetBottom) << 15;
                                                if (target.getKind() == -1) {
                                                    // The effect spawned on the player is chosen from
                                                    // the owner of box 0 and from whether the player is
                                                    // in a trick.
                                                    if (firstOwner.getKind() == -3) {
                                                        if (((Door) firstOwner).getVariant() == 0) {
                                                            if (((Rider) target).isInTrick()) {
                                                                spawnUnit(-19, target.posX,
                                                                        target.posY - (target.getHitHeight() << 16));
                                                            } else {
                                                                spawnUnit(-9, hitX, hitY);
                                                            }
                                                        } else if (((Rider) target).isInTrick()) {
                                                            spawnUnit(target.dir == 2 ? -10 : -11, target.posX, hitY);
                                                        } else {
                                                            spawnUnit(target.dir == 2 ? -12 : -13, target.posX, hitY);
                                                        }
                                                    } else if (firstOwner.getKind() != -4 && firstOwner.getKind() != -5) {
                                                        if (firstOwner.getKind() == -2) {
                                                            if (((Rider) target).isInTrick()) {
                                                                spawnUnit(-19, hitX, hitY);
                                                            } else {
                                                                spawnUnit(-9, hitX, hitY);
                                                            }
                                                        } else if (firstOwner.getKind() == 0 || firstOwner.getKind() == 1
                                                                || firstOwner.getKind() == 2) {
                                                            spawnUnit(-19, hitX, hitY);
                                                        }
                                                    } else if (((Door) firstOwner).getVariant() == 0) {
                                                        if (((Rider) target).isInTrick()) {
                                                            spawnUnit(-19, target.posX,
                                                                    target.posY - (target.getHitHeight() << 16));
                                                        } else {
                                                            // 655360 is 10 << 16, so the effect starts 10 pixels
                                                            // above the overlap centre.
                                                            spawnUnit(-9, hitX, hitY - 655360);
                                                        }
                                                    } else {
                                                        spawnUnit(target.dir == 2 ? -12 : -13, target.posX, hitY);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // The chosen target is hit only from box 0 in pass 0, with the
                                // player as the attacker. A kind 1 target in state 2048 gets a
                                // directional effect at its position.
                                if (box == 0 && pass == 0 && closest != null) {
                                    closest.onCollide(closestDamage, player);
                                    if (closest.getKind() == 1) {
                                        if (closest.state == 2048) {
                                            spawnUnit(closest.dir == 2 ? -25 : -24, closest.posX, closest.posY);
                                        } else {
                                            spawnUnit(-9, Math.max(left, closestLeft) + Math.min(right, closestRight) << 15,
                                                    Math.max(top, closestTop) + Math.min(bottom, closestBottom) << 15);
                                        }
                                    } else {
                                        spawnUnit(-9, Math.max(left, closestLeft) + Math.min(right, closestRight) << 15,
                                                Math.max(top, closestTop) + Math.min(bottom, closestBottom) << 15);
                                    }
                                }
                            }
                        }
                    }
                    // Boxes last one frame. Actors register new ones during their update.
                    hitBoxCount = 0;
                    Actor[] active = entities;
                    for (int index = 0; index < active.length; index++) {
                        Actor actor;
                        if ((actor = active[index]).isAlive()) {
                            actor.update(delta);
                        }
                    }
                    // Camera easing on each axis. Moving on in the same direction adds 65 per
                    // millisecond, and a new direction starts at plus or minus 1966. For delta 20
                    // the first step is about 0.6 pixels, and the caps of 13107 (x) and 26214 (y)
                    // allow about 4 and 8 pixels per frame.
                    int oldX = cameraX;
                    int oldY = cameraY;
                    computeCameraTarget();
                    int directionX = FixedMath.toInt(focusX - oldX);
                    int directionY = FixedMath.toInt(focusY - oldY);
                    if (directionX > 0 && prevVelX > 0) {
                        velX += delta * 65;
                    } else if (directionX > 0 && prevVelX <= 0) {
                        velX = 1966;
                    } else if (directionX < 0 && prevVelX < 0) {
                        velX -= delta * 65;
                    } else if (directionX < 0 && prevVelX >= 0) {
                        velX = -1966;
                    } else if (directionX == 0 && prevVelX > 0) {
                        velX = -1966;
                    } else if (directionX == 0 && prevVelX < 0) {
                        velX = 1966;
                    }
                    if (velX < -13107) {
                        velX = -13107;
                    }
                    if (velX > 13107) {
                        velX = 13107;
                    }
                    if (directionY > 0 && prevVelY > 0) {
                        velY += delta * 65;
                    } else if (directionY > 0 && prevVelY <= 0) {
                        velY = 1966;
                    } else if (directionY < 0 && prevVelY < 0) {
                        velY -= delta * 65;
                    } else if (directionY < 0 && prevVelY >= 0) {
                        velY = -1966;
                    } else if (directionY == 0 && prevVelY > 0) {
                        velY = -1966;
                    } else if (directionY == 0 && prevVelY < 0) {
                        velY = 1966;
                    }
                    if (velY < -26214) {
                        velY = -26214;
                    }
                    if (velY > 26214) {
                        velY = 26214;
                    }
                    int newX = oldX + velX * delta;
                    int newY = oldY + velY * delta;
                    // Never moves past the focus point. An overshoot lands exactly on it.
                    if (velX > 0 && newX > focusX || velX < 0 && newX < focusX) {
                        newX = focusX;
                    }
                    if (velY > 0 && newY > focusY || velY < 0 && newY < focusY) {
                        newY = focusY;
                    }
                    prevVelX = velX;
                    prevVelY = velY;
                    moveProgress += delta;
                    setCameraTarget(newX, newY);
                    Rider rider;
                    // Triggers fire only while the rider is on the ground. Each has 7 shorts:
                    // left, top, right, bottom, used flag, text id and sequence id.
                    if (!(rider = player).isHanging() && !rider.isStuck() && !rider.isJumpingOrFalling()) {
                        TileMap map;
                        for (int trigger = ((map = tileMap).triggers != null ? map.triggers.length / 7 : 0) - 1;
                                trigger >= 0; trigger--) {
                            if (!tileMap.isTriggerUsed(trigger) && hitsTile(rider, trigger)) {
                                short[] triggers = tileMap.triggers;
                                int base = trigger * 7;
                                short textId = triggers[base + 5];
                                short sequenceId = triggers[base + 6];
                                short[] sections = tileMap.sections;
                                int sectionBase = stage * 10;
                                // Sections have 10 shorts: left, top, right, bottom, start x,
                                // start y, end mode, end trigger, opening sequence and closing
                                // sequence.
                                short sectionEnd = sections[sectionBase + 6];
                                short sectionTrigger = sections[sectionBase + 7];
                                // In a vehicle section, triggers with sequence 0 wait until the
                                // vehicle's action flag is 32768.
                                if (!isVehicleStage() || vehicle.getActionFlag() == 32768 || sequenceId != 0) {
                                    if (isVehicleStage()) {
                                        if (super.canvas.getMenuIndex() == 6 && vehicle.getActionFlag() == 32768) {
                                            vehicle.setVisible(false);
                                            player.setVisible(false);
                                        }
                                    }
                                    // Marks the trigger used, so it fires once per section start.
                                    tileMap.triggers[trigger * 7 + 4] = 1;
                                    if (sequenceId != -1) {
                                        int level = super.canvas.getMenuIndex();
                                        // Sequences whose bit is set in the level's item mask play
                                        // only when the vibrate option is on. Others always play.
                                        if (!(itemMasks[level] != noneValue && (itemMasks[level] & 1 << sequenceId) != 0)) {
                                            playSequence(sequenceId);
                                        } else if (super.canvas.isVibrateOn()) {
                                            playSequence(sequenceId);
                                        }
                                    }
                                    // Text 176 ends a lap. Fewer than 6 turns raises the alert
                                    // failure; otherwise the result with the turn count is shown
                                    // and the lap is finished.
                                    if (textId == 176) {
                                        if (turnCounter < 6) {
                                            alerted = true;
                                        } else {
                                            showMessage(textId, true);
                                            finishedLap = true;
                                        }
                                    } else if (isVehicleStage() && textId == 204) {
                                        vehicle.setIdle();
                                    } else if (textId != 0) {
                                        // These hint texts appear only when the vibrate option is
                                        // on. Other non-zero texts always open the letterbox
                                        // message.
                                        boolean hint = textId == 95 || textId == 96 || textId == 97 || textId == 98
                                                || textId == 99 || textId == 100 || textId == 101 || textId == 102
                                                || textId == 103 || textId == 104 || textId == 105 || textId == 106
                                                || textId == 107 || textId == 65 || textId == 66 || textId == 147
                                                || textId == 148 || textId == 150 || textId == 151 || textId == 152
                                                || textId == 156 || textId == 157 || textId == 149;
                                        if (!hint || super.canvas.isVibrateOn()) {
                                            super.canvas.loadText(textId, ((Displayable) super.canvas).getWidth() - 10);
                                            openLetterbox();
                                            queueState(8);
                                        }
                                    }
                                    // End mode 0 finishes the section when its end trigger fires,
                                    // except in the last section.
                                    if (sectionEnd == 0 && trigger == sectionTrigger && stage != tileMap.sectionCount() - 1) {
                                        finishSection();
                                    }
                                }
                            }
                        }
                    }
                    // Below 25 percent health (24 of 100), effect 0 blinks the health bar. It
                    // restarts after each 1000 ms run, so it keeps blinking until health recovers.
                    if (topEffect != -1) {
                        if (topTimer < 1000) {
                            topTimer += delta;
                        } else {
                            topEffect = -1;
                            topTimer = 0;
                        }
                    } else if (player.getHealth() < 25 * player.getMaxHealth() / 100) {
                        setTopEffect((byte) 0);
                    }
                    if (vehicleMode) {
                        if (bottomEffect != -1) {
                            if (bottomTimer < 1000) {
                                bottomTimer += delta;
                            } else {
                                bottomEffect = -1;
                                bottomTimer = 0;
                            }
                        } else if (vehicle.getHealth() < 25 * vehicle.getMaxHealth() / 100) {
                            setBottomEffect((byte) 0);
                        }
                    }
                    // The timer first shows the full time for 2000 ms with effect 0, then counts
                    // down. In the last 20000 ms effect 1 blinks red with sound 20. At zero it
                    // sets timeUp and plays the section's flag sequence.
                    if (timedMode) {
                        if (sideState == -1) {
                            sideTimer += delta;
                            if (sideTimer >= 2000) {
                                setSideEffect((byte) -1);
                                sideState = 1;
                            }
                            timerDisplay = GameCanvas.formatTime((long) (timeLimit - timeElapsed));
                        } else if (sideState == 1) {
                            timeElapsed += delta;
                            if (timeElapsed >= timeLimit) {
                                sideState = 2;
                                setSideEffect((byte) -1);
                                timeElapsed = timeLimit;
                                timeUp = true;
                                if (stageFlag != -1) {
                                    playSequence(stageFlag);
                                }
                            } else if (sideEffect == -1) {
                                if (timeElapsed >= timeLimit - 20000) {
                                    setSideEffect((byte) 1);
                                }
                            } else if (sideEffect == 1) {
                                super.canvas.playSound(20, 1);
                                sideTimer += delta;
                                if (sideTimer >= 20000) {
                                    setSideEffect((byte) -1);
                                }
                            }
                            timerDisplay = GameCanvas.formatTime((long) (timeLimit - timeElapsed));
                        } else if (sideState == 2) {
                            timerDisplay = GameCanvas.formatTime(0L);
                        }
                    }
                    // With boostRate 2 and delta 50, the gauge gains 100 per frame and fills its
                    // 10000 in 5000 ms, which exhausts the run. Without boost it drains 4 per
                    // millisecond.
                    if (isGaugeLevel()) {
                        if (lowGaugeTimer < 5000) {
                            lowGaugeTimer += delta;
                        }
                        if (comboBlinkTimer < 3000) {
                            comboBlinkTimer += delta;
                        }
                        if (boostRate > 0) {
                            super.canvas.playSound(20, 1);
                            gauge += delta * boostRate;
                            if (gauge > 10000) {
                                gauge = 10000;
                                exhausted = true;
                            }
                        } else {
                            gauge -= delta << 2;
                            if (gauge < 0) {
                                gauge = 0;
                            }
                        }
                    } else if (isRaceLevel()) {
                        if (hintTimer < 2000) {
                            hintTimer += delta;
                        }
                    }
                    // Steps the flash phase, wrapping at 32, while the vehicle's action flag is
                    // 16384.
                    if (vehicleMode && !inMenu && vehicle != null && vehicle.getActionFlag() == 16384) {
                        flashTimer += delta;
                        if (flashTimer > 100) {
                            flashPhase = flashPhase + 1 & 0x1f;
                            flashTimer = 0;
                        }
                    }
                    int lastSection = tileMap.sectionCount() - 1;
                    int playerX = player.getFixedX() >> 16;
                    int playerY = player.getFixedY() >> 16;
                    // End mode -1 finishes the section when the player's pixel position enters the
                    // next section's rectangle.
                    if (stage < lastSection && tileMap.sections[stage * 10 + 6] == -1) {
                        int next = stage + 1;
                        boolean inside;
                        if (next < tileMap.sectionCount()) {
                            short[] sections = tileMap.sections;
                            int base = next * 10;
                            short top = sections[base + 1];
                            short left = sections[base];
                            short bottom = sections[base + 3];
                            short right = sections[base + 2];
                            inside = playerX >= left && playerX <= right && playerY >= top && playerY <= bottom;
                        } else {
                            inside = false;
                        }
                        if (inside) {
                            finishSection();
                        }
                    }
                }
                return;
            }
            case 7: {
                // Cutscene state: the icon animates, the sequence advances, and the camera follows
                // the frame or the player.
                indicator.advance(delta);
                ActorSequence sequence = timeline;
                if (!sequence.isLastFrame()) {
                    // speed scales how fast the cutscene runs. When a frame ends, the sequence
                    // only moves on if visible is not set.
                    int step = delta * sequence.speed;
                    if (sequence.isFinished()) {
                        if (!sequence.visible) {
                            sequence.nextFrame();
                        }
                    } else {
                        sequence.elapsed += step;
                    }
                    sequence.update(step);
                }
                if (sequence.isFinished() && state == 7) {
                    // At normal speed with subtitle text, the sequence waits on a finished frame
                    // for the player to confirm. updateSoftKeys is called only once, guarded by
                    // warned.
                    if (sequence.speed <= 1 && subtitleId != 0) {
                        if (!warned) {
                            updateSoftKeys();
                            warned = true;
                        }
                    } else {
                        sequence.speed = 1;
                        sequence.nextFrame();
                    }
                }
                // Restarts the icon only when it stopped or changed. -1 hides it.
                int iconId = sequence.getCurrentIconId();
                if (!indicator.playing || indicator.animId != iconId) {
                    if (iconId == -1) {
                        indicator.playing = false;
                    } else {
                        indicator.play(iconId, true);
                    }
                }
                if (subtitleId != sequence.getCurrentTextId()) {
                    subtitleId = sequence.getCurrentTextId();
                    if (subtitleId != -1) {
                        int textWidth = ((Displayable) super.canvas).getWidth() - 20;
                        if (iconId != -1) {
                            textWidth -= super.canvas.getUiAtlas().spriteWidth(iconId, 0);
                        }
                        super.canvas.loadText(subtitleId, textWidth);
                        firstTextLine = 0;
                        updateSoftKeys();
                    }
                }
                // tick comes from the letterbox height. The part above 15 counts up and the part
                // above 32 counts down. A height of 40 gives 25 - 8 = 17.
                int topOffset = 0;
                int height;
                if (fading && (height = getLetterboxHeight()) > 15) {
                    topOffset = 0 + (height - 15);
                }
                int bottomOffset = 0;
                if (fading && (height = getLetterboxHeight()) > 32) {
                    bottomOffset = 0 + (height - 32);
                }
                sequence.tick = topOffset - bottomOffset;
                int time = sequence.elapsed - sequence.elapsedBase;
                // Once the last frame is reached, its camera path is used.
                int x = sequence.isLastFrame() ? sequence.frames[sequence.frames.length - 1].getCameraX(time)
                        : sequence.frames[sequence.frameIndex].getCameraX(time);
                time = sequence.elapsed - sequence.elapsedBase;
                int y = sequence.isLastFrame() ? sequence.frames[sequence.frames.length - 1].getCameraY(time, sequence.tick)
                        : sequence.frames[sequence.frameIndex].getCameraY(time, sequence.tick);
                moveProgress += delta;
                // In vehicle sections of levels 3 and 8, some cutscenes keep the camera on the
                // player and vehicle instead of the frame's path.
                if (isVehicleStage() && super.canvas.getMenuIndex() == 3 && timeline.id == 0) {
                    focusCamera(true);
                } else if (isVehicleStage() && super.canvas.getMenuIndex() == 8) {
                    if (timeline.id == 0 && timeline.frameIndex < 2 || timeline.id == 1) {
                        focusCamera(true);
                    } else if (timeline.id == 2) {
                        focusCamera(false);
                    } else {
                        setCameraTarget(x << 16, y << 16);
                    }
                } else {
                    setCameraTarget(x << 16, y << 16);
                }
                // The cutscene ends at its last frame, or when its final frame finishes.
                // checkLevelEnd then decides what follows.
                boolean ended = sequence.isLastFrame()
                        || sequence.frameIndex >= sequence.frames.length - 1 && sequence.isFinished();
                if (ended && state == 7) {
                    checkLevelEnd();
                }
                return;
            }
            case 10:
                display.updateScrollArrows(delta);
                return;
            case 11:
                return;
            case 13:
                if (!super.canvas.getSoundPlayer().isPlaying(10)) {
                    super.canvas.playSound(10, -1);
                }
                stageTimer += delta;
                if (stageTimer >= stageTimeout) {
                    advancePage();
                }
                return;
            default:
                break;
        }
    }

    private void queueState(int newState) {
        // A repeat of the same state is dropped, except 13, which re-enters to show the next
        // closing page.
        if (state == newState && state != 13) {
            return;
        }
        nextState = newState;
        // updateSoftKeys reads nextState, so it must run after nextState is set.
        updateSoftKeys();
    }

    private void applyQueuedState() {
        GameCanvas display = super.canvas;
        state = nextState;
        elapsedTicks = 0;
        nextState = -1;
        // Input is cleared on every state change, so a press is not read again by the new state.
        GameCanvas.resetKeyFlags();
        GameCanvas.clearActionState();
        display.scrollOffset = 0;
        switch (state) {
            case 1:
                display.createScrollBars();
                inMenu = false;
                return;
            case 2:
                // Leaves this screen with the exit type and argument set by scheduleExit.
                display.switchScreen(exitType, exitArg);
                return;
            case 4:
                // Loads the dialog text chosen by the caller, wrapped to the menu width.
                display.loadText(menuParam, MenuScreen.getMenuX());
                return;
            case 5:
                // Restarts the current section with fresh entities, then queues play.
                startStage(stage);
                queueState(6);
                break;
            case 6:
                return;
            case 7:
            case 8:
                return;
            case 9:
                // tickCount 1 adds the level totals to the saved stats and unlocks the next level.
                // Level 0 then moves on to level 1 directly; other levels go back through a screen
                // change.
                if (super.canvas.tickCount == 1) {
                    GameCanvas.pendingGold += totalCoins;
                    GameCanvas.updatePendingGold();
                    GameCanvas.playerGold += totalScore;
                    display.updateLastPage();
                    if (display.getMenuIndex() == 0) {
                        int next = display.getMenuIndex() + 1;
                        display.setMenuIndex(next);
                        if (display.getDifficulty() < next) {
                            display.setDifficulty(next);
                        }
                        display.openScreen(2);
                    } else if (display.isLastPage()) {
                        super.canvas.setDifficulty(levelTable.length + 1);
                        scheduleExit(-1);
                    } else {
                        int next = display.getMenuIndex() + 1;
                        if (display.getDifficulty() < next) {
                            display.setDifficulty(next);
                        }
                        scheduleExit(16);
                    }
                    display.saveGameData();
                    return;
                }
                // Without tickCount 1, level 0 resets its counters and leaves. Other levels leave
                // with argument 16.
                if (display.getMenuIndex() == 0) {
                    resetStageScore();
                    resetStageCounters();
                    scheduleExit(-1);
                    return;
                }
                display.updateLastPage();
                scheduleExit(16);
                return;
            case 10:
                return;
            case 11: {
                short[] menu;
                // The sub-menus are rebuilt each time they are entered, so their selection starts
                // again.
                MenuScreen.initMenu(menu = MenuScreen.newMenuArray(2), 26);
                MenuScreen.appendItem(menu, 28);
                MenuScreen.appendItem(menu, 29);
                soundMenu = menu;
                return;
            }
            case 12: {
                short[] menu;
                MenuScreen.initMenu(menu = MenuScreen.newMenuArray(3), 25);
                MenuScreen.addItem(menu, 30, true);
                MenuScreen.addItem(menu, 31, true);
                MenuScreen.addItem(menu, 32, true);
                optionsMenu = menu;
                return;
            }
            case 13:
                // A page step after a fade moves to the next page. The first entry starts the
                // looping page music at page 0.
                if (stageAdvancing) {
                    stageIndex++;
                    stageAdvancing = false;
                } else {
                    super.canvas.playSound(10, -1);
                    stageIndex = 0;
                }
                setupPage();
                return;
            default:
                break;
        }
    }

    private void focusCamera(boolean followVehicle) {
        // Places the camera 27 pixels (1769472 is 27 << 16) above the player.
        int y = player.getFixedY() - 1769472;
        int playerX = player.getFixedX() >> 16;
        int vehicleX = vehicle.getFixedX() >> 16;
        int distance = vehicleX - playerX;
        if (!followVehicle) {
            distance = 0;
        }
        int x;
        // Aims between the player and the vehicle. Beyond 150 pixels it stays 75 pixels from the
        // player. With the player at x 100 and the vehicle at 300, the camera goes to 175; with
        // the vehicle at 200, to 150.
        if (Math.abs(distance) > 150) {
            x = playerX + (distance < 0 ? -75 : 75) << 16;
        } else {
            x = playerX + distance / 2 << 16;
        }
        setCameraTarget(x, y);
    }

    /**
     * Chooses where the camera should look, from the player's movement.
     */
    private void computeCameraTarget() {
        Rider rider;
        int x = (rider = player).getFixedX();
        // 851968 is 13 << 16, so the default focus is 13 pixels above the player.
        int y = rider.getFixedY() - 851968;
        if (focusTarget != null) {
            if ((focusFlags & 1) != 0) {
                x = focusTarget.getFixedX();
            }
            if ((focusFlags & 2) != 0) {
                y = focusTarget.getFixedY();
            }
        } else if (rider.isRunning()) {
            // Running looks ahead by 20 percent of the width on the side given by getSide (25
            // pixels on a 128-pixel display) and 15 percent of the height down.
            int lead = ((Displayable) super.canvas).getWidth() * 20 / 100 << 16;
            x += rider.getSide() == 1 ? -lead : lead;
            y += ((Displayable) super.canvas).getHeight() * 15 / 100 << 16;
        } else if (rider.isCrouching()) {
            y += ((Displayable) super.canvas).getHeight() * 40 / 100 << 16;
        } else if (rider.isDiving()) {
            y += ((Displayable) super.canvas).getHeight() * 55 / 100 << 16;
        } else if (rider.isSliding()) {
            y += ((Displayable) super.canvas).getHeight() * 30 / 100 << 16;
        } else if (!rider.isStill() && !rider.isTurning()) {
            int lead = ((Displayable) super.canvas).getWidth() * 20 / 100 << 16;
            x += rider.getSide() == 1 ? -lead : lead;
        }
        focusX = x;
        // The vertical focus stays put while the rider hangs or climbs.
        if (!rider.isHangingOrClimbing()) {
            focusY = y;
        }
    }

    /**
     * Stores the target, then clamps the camera so the view stays inside the current section.
     */
    private void setCameraTarget(int x, int y) {
        targetX = x;
        targetY = y;
        short[] sections = tileMap.sections;
        int base = stage * 10;
        int left = sections[base] << 16;
        int right = sections[base + 2] << 16;
        int top = sections[base + 1] << 16;
        int bottom = sections[base + 3] << 16;
        // Blend from the previous section's bounds while moving into a new one.
        if (stage > 0 && moveProgress < 100) {
            int previous = (stage - 1) * 10;
            int previousLeft = sections[previous] << 16;
            int previousRight = sections[previous + 2] << 16;
            int previousTop = sections[previous + 1] << 16;
            int previousBottom = sections[previous + 3] << 16;
            int ratio = FixedMath.div(moveProgress, 100);
            int inverse = 65536 - ratio;
            left = FixedMath.mul(previousLeft, inverse) + FixedMath.mul(left, ratio);
            right = FixedMath.mul(previousRight, inverse) + FixedMath.mul(right, ratio);
            top = FixedMath.mul(previousTop, inverse) + FixedMath.mul(top, ratio);
            bottom = FixedMath.mul(previousBottom, inverse) + FixedMath.mul(bottom, ratio);
        }
        // The centre keeps half a screen from the left and right edges, centerY from the top and
        // contentBottom from the bottom. With left 0 and halfWidth 64, the lowest x is 64.
        int minX = left + (halfWidth << 16);
        int maxX = right - (halfWidth << 16);
        int minY = top + (contentTop << 16);
        int maxY = bottom - (contentBottom << 16);
        if (x < minX) {
            x = minX;
        }
        if (x > maxX) {
            x = maxX;
        }
        if (y < minY) {
            y = minY;
        }
        if (y > maxY) {
            y = maxY;
        }
        cameraX = x;
        cameraY = y;
    }

    private void resetCamera() {
        computeCameraTarget();
        // Setting moveProgress to 100 skips the bound blend, so the camera lands inside the new
        // section at once.
        moveProgress = 100;
        setCameraTarget(focusX, focusY);
        // Keeps the last velocity as prevVel and zeroes velocity, so the next frame's easing
        // starts from the new direction.
        prevVelX = velX;
        prevVelY = velY;
        velX = 0;
        velY = 0;
    }

    public final Actor getFocusTarget() {
        return focusTarget;
    }

    public final void setFocusTarget(Actor target, int flags) {
        this.focusTarget = target;
        focusFlags = flags;
    }

    /**
     * Offset that turns a world x into a screen x. With the camera at 200 pixels and a 128-pixel
     * width, it is 64 - 200 = -136.
     */
    public final int getCameraScreenX() {
        return 0 + (screenWidth >> 1) - (cameraX >> 16);
    }

    public final int getCameraScreenY() {
        return 0 + centerY - (cameraY >> 16);
    }

    /**
     * Drops the 16 fraction bits of a 16.16 value. The shift rounds toward negative infinity.
     */
    public static int toPixelX(int value) {
        return value >> 16;
    }

    public static int toPixelY(int value) {
        return value >> 16;
    }

    /**
     * Sets which key codes the soft keys and fire key send for the screen that is next. updateInput
     * reads these same codes.
     */
    private void updateSoftKeys() {
        int fireKeys = 0;
        int softKeys = 0;
        // The pause menus use soft key 4 to go back. The dialog uses 256 for the soft key and 128
        // for fire, the codes updateInput maps to softKeyCode and fireKeyCode.
        if (inMenu) {
            if (nextState == 11) {
                softKeys = 4;
                fireKeys = 16;
            } else if (nextState == 12) {
                softKeys = 4;
                fireKeys = 16;
            } else if (nextState == 10) {
                softKeys = 4;
                fireKeys = 0;
            } else if (nextState != 4) {
                softKeys = 4;
                fireKeys = 16;
            } else {
                softKeys = 256;
                fireKeys = 128;
            }
        } else {
            switch (nextState) {
                case 4:
                    softKeys = 256;
                    fireKeys = 128;
                    break;
                case 6:
                    softKeys = 1;
                    fireKeys = 0;
                    break;
                // The skip soft key (4096) is offered unless this cutscene is the closing one of
                // the last section. Fire (2) is offered only once the frame has finished.
                case 7: {
                    short lastResult = tileMap.sections[stage * 10 + 9];
                    int lastSection = tileMap.sectionCount() - 1;
                    boolean levelEnds = timeline.id == lastResult && stage == lastSection;
                    softKeys = levelEnds ? 0 : 4096;
                    if (!levelEnds && timeline.isFinished()) {
                        fireKeys = 2;
                        break;
                    }
                    fireKeys = 0;
                    break;
                }
                case 8:
                    softKeys = 0;
                    fireKeys = 8;
                    break;
                case 13:
                    softKeys = 0;
                    fireKeys = 2;
                    break;
                default:
                    break;
            }
        }
        // With no state queued during a cutscene, the same rule runs on the current frame.
        if (state == 7 && nextState == -1) {
            short lastResult = tileMap.sections[stage * 10 + 9];
            int lastSection = tileMap.sectionCount() - 1;
            softKeys = timeline.id == lastResult && stage == lastSection ? 0 : 4096;
            if (timeline.isFinished()) {
                fireKeys = 2;
            } else {
                fireKeys = 0;
            }
        }
        GameCanvas display = super.canvas;
        GameCanvas.clearActionState();
        GameCanvas.resetKeyFlags();
        display.setSoftKeys(softKeys, fireKeys);
    }

    /** Registers a hit box for this frame; at most 16 are kept. */
    public final void registerHitBox(int[] box, int mask, int damage, Actor owner) {
        // Turns x, y, width and height into edges. Box [10, 20, 8, 4] is stored as 10, 20, 18, 24.
        // A seventeenth box in one frame is dropped.
        if (hitBoxCount < 16) {
            int base = hitBoxCount * 6;
            int[] boxes;
            (boxes = this.hitBoxes)[base] = box[0];
            boxes[base + 1] = box[1];
            boxes[base + 2] = box[0] + box[2];
            boxes[base + 3] = box[1] + box[3];
            boxes[base + 4] = mask;
            boxes[base + 5] = damage;
            hitBoxOwners[hitBoxCount] = owner;
            hitBoxCount++;
        }
    }

    /**
     * Starts the level over from section 0. The totals are reset, and the race flags and counters
     * are restored.
     */
    private void loadStage() {
        int level = super.canvas.getMenuIndex();
        stageTimes = worldTimes[level];
        stageFlags = worldFlags[level];
        stage = 0;
        bonusTime = 0;
        resetStageScore();
        resetStageCounters();
        startStage(stage);
        bonusCount = 0;
        if (isRaceLevel()) {
            collectedFlags = 0;
            if (stage == 1) {
                restoring = true;
                restoreMode = 4;
                turnCounter = stepCounter;
                return;
            }
            if (stage == 0) {
                restoring = true;
                restoreMode = 8;
                stepCounter = 0;
                turnCounter = 0;
            }
        }
    }

    /**
     * Puts the player at the section's start point with full health. It then clears every other
     * live entity, marks all triggers unused, spawns the section's entities and snaps the camera.
     */
    private void startStage(int section) {
        stage = section;
        bonusTime = 0;
        short[] sections = tileMap.sections;
        int base = stage * 10;
        Rider rider = this.player;
        short startX = sections[base + 4];
        short startY = sections[base + 5];
        rider.setPosX(startX << 16);
        rider.setPosY(startY << 16);
        rider.setDirection((byte) levelTable[super.canvas.getMenuIndex()][10]);
        rider.respawn(rider.getFixedX(), rider.getFixedY(), rider.getMaxHealth(), (byte) levelTable[super.canvas.getMenuIndex()][10]);
        rider.setVisible(true);
        focusTarget = null;
        Actor[] all;
        for (int index = (all = entities).length - 1; index >= 0; index--) {
            Actor actor;
            if ((actor = all[index]) != player && actor.isAlive()) {
                replaceEntity(actor);
            }
        }
        TileMap map;
        if ((map = tileMap).triggers != null) {
            // Slot 4 of each 7-short trigger is its used flag.
            for (int index = 4; index < map.triggers.length; index += 7) {
                map.triggers[index] = 0;
            }
        }
        spawnEntities(true);
        resetCamera();
        loadCount++;
    }

    private void spawnEntities(boolean firstSpawn) {
        // Resets the HUD effects, the timer and the section counters before spawning.
        setTopEffect((byte) -1);
        setBottomEffect((byte) -1);
        setSideEffect((byte) -1);
        timeElapsed = 0;
        timeLimit = 0;
        sideState = -1;
        setSideEffect((byte) -1);
        stageCoins = 0;
        stageScore = 0;
        vehicleMode = false;
        timedMode = false;
        vehicleMode = isVehicleStage();
        if (!vehicleMode) {
            timedMode = hasTimeLimit();
            if (timedMode) {
                // The limit is the leftover time plus the section's seconds. 120 seconds with
                // 15000 ms carried over gives 135000 ms.
                int limit = bonusTime + stageTimes[stage] * 1000;
                timeElapsed = 0;
                timeLimit = limit;
                sideState = -1;
                setSideEffect((byte) 0);
                timerDisplay = GameCanvas.formatTime((long) (timeLimit - timeElapsed));
            }
        }
        if (isRaceLevel()) {
            // Starts at 2000, so no flag blinks until the first turn.
            hintTimer = 2000;
        }
        stageFlag = stageFlags[stage];
        moveProgress = 0;
        timeUp = false;
        resetRunState();
        TileMap map;
        int spawnTotal = (map = tileMap).spawns != null ? map.spawns.length / 6 : 0;
        short[] spawns = tileMap.spawns;
        int propTotal = (map = tileMap).props != null ? map.props.length / 4 : 0;
        short[] props = tileMap.props;
        int section = stage;
        // Spawns have 6 shorts: kind, x, y, direction, param and section mask. When moving on from
        // a section, entries also marked for the previous section are skipped, since
        // advanceSection kept those entities alive.
        for (int index = 0; index < spawnTotal; index++) {
            int base = index * 6;
            short sectionMask = spawns[base + 5];
            boolean inPrevious = section != 0 && (sectionMask & 1 << section - 1) != 0;
            boolean inCurrent = (sectionMask & 1 << section) != 0;
            if ((!inPrevious || firstSpawn) && inCurrent) {
                short kind = spawns[base];
                short spawnX = spawns[base + 1];
                short spawnY = spawns[base + 2];
                short direction = spawns[base + 3];
                short stageMask = spawns[base + 5];
                short param = spawns[base + 4];
                int fixedY = spawnY << 16;
                int fixedX = spawnX << 16;
                Actor actor;
                if (Actor.isActorKind(kind)) {
                    // Adds half a pixel (32768) to the spawn point.
                    int slot = spawnActor((byte) kind, fixedX + 32768, fixedY + 32768, direction);
                    // Kind 11 spawns three actors at the same place. Only the first one gets the
                    // stage mask and param.
                    if (kind == 11) {
                        spawnActor((byte) kind, fixedX + 32768, fixedY + 32768, direction);
                        spawnActor((byte) kind, fixedX + 32768, fixedY + 32768, direction);
                    }
                    if (slot < 0) {
                        continue;
                    }
                    actor = actors[slot];
                } else {
                    byte unitKind = (byte) kind;
                    int slot;
                    if ((slot = findFreeSlot(enemies)) >= 0) {
                        Unit unit;
                        (unit = enemies[slot]).setPosX(fixedX + 32768);
                        unit.placeAt(fixedY + 32768, unitKind);
                        unit.setKind(unitKind);
                        unit.setId(slot);
                        unit.setDirection(direction);
                        // Kinds -8 to -13 go to the end of the draw order. Others go in front of
                        // the player with flag 8, to the start with flag 16, and behind the player
                        // otherwise.
                        if (unit.getKind() != -8 && unit.getKind() != -9 && unit.getKind() != -10 && unit.getKind() != -11
                                && unit.getKind() != -12 && unit.getKind() != -13) {
                            if (unit.hasFlag(8)) {
                                moveInFrontOfPlayer(unit);
                            } else if (unit.hasFlag(16)) {
                                moveToStart(unit);
                            } else {
                                moveBehindPlayer(unit);
                            }
                        } else {
                            moveToEnd(unit);
                        }
                    }
                    if (slot < 0) {
                        continue;
                    }
                    actor = enemies[slot];
                }
                actor.setStageMask(stageMask);
                actor.setParam(param);
            }
        }
        // Props have 4 shorts: animation, x, y and section mask. They become kind -26 units
        // playing their animation, drawn first.
        for (int index = 0; index < propTotal; index++) {
            int base = index << 2;
            short sectionMask = props[base + 3];
            if ((sectionMask & 1 << section) != 0) {
                short animId = props[base];
                short propX = props[base + 1];
                short propY = props[base + 2];
                short stageMask = props[base + 3];
                int slot;
                if ((slot = findFreeSlot(enemies)) >= 0) {
                    Unit unit;
                    (unit = enemies[slot]).setPosX(propX << 16);
                    unit.setPosY(propY << 16);
                    unit.setStageMask(stageMask);
                    unit.setKind(-26);
                    unit.setId(-1);
                    unit.getAnimation().play(animId, true);
                    moveToStart(unit);
                }
            }
        }
    }

    /**
     * Returns the first free slot, meaning one whose isAlive() is false, or -1 when every slot
     * is in use.
     */
    private static int findFreeSlot(Actor[] list) {
        for (int index = 0; index < list.length; index++) {
            // An entry that throws is reported and skipped.
            try {
                if (list[index].isAlive()) {
                    continue;
                }
                return index;
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("Exc in fnFo ").append(exception).toString());
            }
        }
        return -1;
    }

    /**
     * Puts a new Door, or for kinds 0 to 2 a new Controllable2, into the first free actor slot.
     * The new object keeps the slot's entity index. The last vehicle created becomes the vehicle.
     * Returns -1 when no slot is free.
     */
    private int spawnActor(int kind, int x, int y, int direction) {
        int slot;
        if ((slot = findFreeSlot(actors)) < 0) {
            return slot;
        }
        int index = actors[slot].getIndex();
        if (kind != 0 && kind != 1 && kind != 2) {
            actors[slot] = new Door(super.canvas.getUiAtlas());
        } else {
            actors[slot] = new Controllable2(super.canvas.getUiAtlas());
            vehicle = (Controllable2) actors[slot];
        }
        actors[slot].setScreen(this);
        actors[slot].setIndex(index);
        entities[index] = actors[slot];
        Actor2 actor;
        (actor = actors[slot]).setPosX(x);
        actor.setPosY(y);
        actor.setDirection(direction);
        actor.setId(slot);
        actor.setKind(kind);
        moveBehindPlayer(actor);
        return slot;
    }

    /**
     * Plays the section's opening sequence when its id is not negative, and returns whether one
     * started.
     */
    private boolean playOpeningSequence() {
        short sequenceId;
        if ((sequenceId = tileMap.sections[stage * 10 + 8]) >= 0) {
            playSequence(sequenceId);
            return true;
        }
        return false;
    }

    /**
     * A request during a cutscene waits until the letterbox closes.
     */
    public final void playSequence(int sequenceId) {
        if (state == 7) {
            queuedSequence = sequenceId;
            return;
        }
        this.player.resetToIdle();
        warned = false;
        // The sequence starts at the last camera target, with its x and y set to the current focus
        // point.
        this.timeline = tileMap.sequences[sequenceId];
        this.timeline.resources = super.canvas.getUiAtlas();
        this.timeline.setOrigin(targetX >> 16, targetY >> 16);
        computeCameraTarget();
        this.timeline.x = focusX >> 16;
        this.timeline.y = focusY >> 16;
        ActorSequence sequence;
        (sequence = this.timeline).visible = true;
        sequence.frameIndex = -1;
        sequence.elapsed = 0;
        // Marks every sprite and sound trigger as not yet fired, so a replayed sequence starts
        // fresh.
        for (int frame = 0; frame < sequence.frames.length; frame++) {
            Keyframes keyframes = sequence.frames[frame];
            for (int index = 0; index < keyframes.spriteCount; index++) {
                keyframes.spriteData[index * 10 + 9] = -1;
            }
            for (int index = 0; index < keyframes.soundCount; index++) {
                keyframes.soundData[index * 3 + 2] = -1;
            }
        }
        // frameIndex -1 followed by nextFrame moves the sequence onto its first frame.
        sequence.nextFrame();
        subtitleId = this.timeline.getCurrentTextId();
        this.indicator.playing = false;
        firstTextLine = 0;
        int iconId = this.timeline.getCurrentIconId();
        if (subtitleId != -1) {
            int textWidth = ((Displayable) super.canvas).getWidth() - 20;
            if (iconId != -1) {
                this.indicator.play(iconId, true);
                textWidth -= super.canvas.getUiAtlas().spriteWidth(iconId, 0);
            }
            super.canvas.loadText(subtitleId, textWidth);
        }
        openLetterbox();
        queueState(7);
        applyQueuedState();
    }

    /**
     * Runs when a cutscene ends or is skipped. The section's closing cutscene either ends the
     * level in the last section or moves on to the next section. Any other cutscene returns to
     * play.
     */
    private void checkLevelEnd() {
        closeLetterbox();
        short lastResult = tileMap.sections[stage * 10 + 9];
        int result;
        if ((result = timeline.id) == lastResult) {
            int lastSection = tileMap.sectionCount() - 1;
            if (stage == lastSection) {
                int level = super.canvas.getMenuIndex();
                // Level 0 adds no combo bonus and no score at the end, only coins.
                if (level != 0) {
                    bonusCount += comboCount;
                    commitStageScore();
                }
                commitStageCoins();
                super.canvas.updateLastPage();
                if (super.canvas.isLastPage()) {
                    requestState(13);
                } else {
                    queueState(9);
                }
                applyQueuedState();
            } else {
                advanceSection();
            }
        } else {
            queueState(6);
        }
        // Cutscene 0 releases images 79 and 81 from the atlas when it ends.
        if (result == 0) {
            super.canvas.getUiAtlas().releaseImage(79);
            super.canvas.getUiAtlas().releaseImage(81);
            return;
        }
        // When the ended cutscene matches the section's flag, kind 36 units in this section that
        // have flag 128 change to state 5.
        if (result == stageFlag) {
            Unit[] list = enemies;
            for (int index = 0; index < list.length; index++) {
                Unit unit;
                int bit;
                // When the result matches this section's flag, kind 36 units whose stage bits
                // include the current section are switched to state 5.
                if ((unit = list[index]).getKind() == 36 && result == stageFlag && ((bit = 1 << stage) & unit.stageMask) == bit) {
                    if (unit.hasFlag(128)) {
                        unit.changeState(5);
                    }
                }
            }
        }
    }

    private final boolean isFadeFinished() {
        if (fadeValue >= fadeMax) {
            return true;
        }
        return false;
    }

    /** Starts sliding the letterbox bars in. */
    private void openLetterbox() {
        if (!fading || fadeFrom != 58) {
            if (fading && fadeFrom == 0) {
                fadeValue = 300 - fadeValue;
            } else {
                fadeValue = 0;
            }
            fadeMax = 300;
            fadeTo = 0;
            fadeFrom = 58;
            fading = true;
        }
    }

    /** Starts sliding the letterbox bars out. */
    private void closeLetterbox() {
        // Slides from 36 down to 0 over 300 ms. A slide in progress is reversed: 100 ms into an
        // opening gives fadeValue 200 and a height of 36 - 24 = 12.
        if (fading && fadeFrom != 0) {
            if (fadeValue < 300) {
                fadeValue = 300 - fadeValue;
            } else {
                fadeValue = 0;
            }
            fadeMax = 300;
            fadeTo = 36;
            fadeFrom = 0;
            fading = true;
        }
    }

    /**
     * Only the top letterbox bar is drawn, at the current height.
     */
    private void drawFadeBar(Graphics graphics) {
        int height = getLetterboxHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, ((Displayable) super.canvas).getWidth(), height);
    }

    /**
     * Height at this point of the slide. Opening from 58 to 0 gives -(ratio * -58 >> 16), 29
     * halfway. Closing from 0 to 36 gives 36 - covered, 18 halfway.
     */
    private int getLetterboxHeight() {
        int ratio = FixedMath.div(fadeValue, fadeMax);
        int range = fadeTo - fadeFrom;
        int covered = ratio * range >> 16;
        int height;
        if (range > 0) {
            height = range - covered;
        } else {
            height = -covered;
        }
        return height;
    }

    public static int getStage() {
        return stage;
    }

    /**
     * -2 also counts as a limit here, so callers check isVehicleStage first.
     */
    private static boolean hasTimeLimit() {
        if (stageTimes[stage] != -1) {
            return true;
        }
        return false;
    }

    public static final boolean isVehicleStage() {
        if (stageTimes[stage] == -2) {
            return true;
        }
        return false;
    }

    /**
     * Plays the section's closing cutscene, which moves on when it ends, or moves on at once when
     * the section has none.
     */
    private void finishSection() {
        short sequenceId;
        if ((sequenceId = tileMap.sections[stage * 10 + 9]) != -1) {
            playSequence(sequenceId);
        } else {
            advanceSection();
        }
        if (isRaceLevel() && stage == 1) {
            // Saves the race flags reached after section 1 for a later retry.
            savedFlags = collectedFlags;
        }
    }

    private void advanceSection() {
        // Adds the combo and commits score and coins before the next section starts.
        bonusCount += comboCount;
        commitStageScore();
        commitStageCoins();
        if (++stage > 0) {
            // Time left on this section's clock carries over. A limit of 180000 with 150000 used
            // gives 30000. Untimed sections carry 0.
            bonusTime = timeLimit - timeElapsed;
        }
        Actor[] all;
        // Removes every entity whose stage mask lacks the new section. Entities shared with it
        // stay alive.
        for (int index = (all = entities).length - 1; index >= 0; index--) {
            Actor actor;
            if ((actor = all[index]) != player && actor.isAlive() && (actor.getStageMask() & 1 << stage) == 0) {
                replaceEntity(actor);
            }
        }
        spawnEntities(false);
        playOpeningSequence();
    }

    /**
     * Puts a fresh Actor2 or Unit into the slot that held this actor, at the same entity index,
     * then resets the old object.
     */
    public final void replaceEntity(Actor actor) {
        int index = actor.getIndex();
        if (Actor.isActorKind(actor.getKind())) {
            Actor2[] list = this.actors;
            int slot;
            for (slot = 0; slot < list.length && list[slot] != actor; slot++) {}
            int found = slot < list.length ? slot : -1;
            this.actors[found] = new Actor2(super.canvas.getUiAtlas());
            entities[index] = this.actors[found];
            entities[index].setIndex(index);
            entities[index].setScreen(this);
        } else {
            Unit[] list = this.enemies;
            int slot;
            for (slot = 0; slot < list.length && list[slot] != actor; slot++) {}
            int found = slot < list.length ? slot : -1;
            this.enemies[found] = new Unit(super.canvas.getUiAtlas());
            entities[index] = this.enemies[found];
            entities[index].setIndex(index);
            entities[index].setScreen(this);
        }
        actor.reset();
    }

    /**
     * The text is the message, plus text 174 unless completed, the turn count and text 175. Texts
     * 166 to 173 also mark race flags 1 to 8.
     */
    public final void showMessage(int textId, boolean completed) {
        TextBuffer text = GameCanvas.createFormattedText(textId);
        if (!completed) {
            text.append(MenuModel.loadTextById(174, null));
        }
        text.append(Integer.toString(turnCounter));
        text.append(MenuModel.loadTextById(175, null));
        super.canvas.loadTextBuffer(text, ((Displayable) super.canvas).getWidth() - 10);
        openLetterbox();
        queueState(8);
        if (textId == 166) {
            collectedFlags |= 2;
            lastFlagIndex = 1;
            return;
        }
        if (textId == 167) {
            collectedFlags |= 4;
            lastFlagIndex = 2;
            return;
        }
        if (textId == 168) {
            collectedFlags |= 8;
            lastFlagIndex = 3;
            return;
        }
        if (textId == 169) {
            collectedFlags |= 0x10;
            lastFlagIndex = 4;
            return;
        }
        if (textId == 170) {
            collectedFlags |= 0x20;
            lastFlagIndex = 5;
            return;
        }
        if (textId == 171) {
            collectedFlags |= 0x40;
            lastFlagIndex = 6;
            return;
        }
        if (textId == 172) {
            collectedFlags |= 0x80;
            lastFlagIndex = 7;
            return;
        }
        if (textId == 173) {
            collectedFlags |= 0x100;
            lastFlagIndex = 8;
        }
    }

    /**
     * The trigger's edges become x, y, width and height for the rider's intersects test.
     */
    public final boolean hitsTile(Rider rider, int trigger) {
        short[] triggers = tileMap.triggers;
        int base = trigger * 7;
        short top = triggers[base + 1];
        short left = triggers[base];
        int height = triggers[base + 3] - top;
        if (rider.intersects(left, top, triggers[base + 2] - left, height)) {
            return true;
        }
        return false;
    }

    /**
     * Takes the first free unit slot and places it using the same draw-order rules as
     * spawnEntities. Returns -1 when all 50 units are in use.
     */
    public final int spawnUnit(int kind, int x, int y) {
        int slot;
        if ((slot = findFreeSlot(enemies)) < 0) {
            return slot;
        }
        Unit unit;
        (unit = enemies[slot]).setPosX(x);
        unit.placeAt(y, kind);
        unit.setKind(kind);
        unit.setId(slot);
        if (unit.getKind() != -8 && unit.getKind() != -9 && unit.getKind() != -10 && unit.getKind() != -11
                && unit.getKind() != -12 && unit.getKind() != -13) {
            if (unit.hasFlag(8)) {
                moveInFrontOfPlayer(unit);
            } else if (unit.hasFlag(16)) {
                moveToStart(unit);
            } else {
                moveBehindPlayer(unit);
            }
        } else {
            moveToEnd(unit);
        }
        return slot;
    }

    /** Moves the actor to a free slot drawn after the player. */
    private void moveInFrontOfPlayer(Actor actor) {
        // Nothing changes when the actor already draws after the player. Otherwise it swaps places
        // with the first dead entity after the player, and stays put when there is none.
        int playerIndex = player.getIndex();
        int index;
        if ((index = actor.getIndex()) >= playerIndex) {
            return;
        }
        Actor[] all = this.entities;
        for (int slot = playerIndex + 1; slot < all.length; slot++) {
            Actor other;
            if (!(other = all[slot]).isAlive()) {
                all[slot] = actor;
                actor.setIndex(slot);
                other.setIndex(index);
                all[index] = other;
                return;
            }
        }
    }

    /** Moves the actor to a free slot drawn before the player. */
    private void moveBehindPlayer(Actor actor) {
        // Swaps with the nearest dead entity below the player. Failing that, it takes the player's
        // own slot when it is dead, and otherwise it stays.
        int playerIndex = player.getIndex();
        int index;
        if ((index = actor.getIndex()) <= playerIndex) {
            return;
        }
        Actor[] all = this.entities;
        for (int slot = playerIndex - 1; slot >= 0; slot--) {
            Actor other;
            if (!(other = all[slot]).isAlive()) {
                all[slot] = actor;
                actor.setIndex(slot);
                other.setIndex(index);
                all[index] = other;
                return;
            }
        }
        if (!all[playerIndex].isAlive()) {
            int current = actor.getIndex();
            Actor other = all[playerIndex];
            all[playerIndex] = actor;
            actor.setIndex(playerIndex);
            all[current] = other;
            other.setIndex(current);
            return;
        }
        new StringBuffer().append(" not possible to send bhind player ").append(actor.getKind()).append(" index ")
                .append(index).toString();
    }

    /** Moves the actor to the first slot, shifting active actors up. */
    private void moveToStart(Actor actor) {
        // When slot 0 is taken, every entry up to the first dead one, or up to the actor itself,
        // shifts up by one. That entry moves to slot 0, which keeps the order of the others. The
        // actor is then swapped into slot 0.
        int index;
        if ((index = actor.getIndex()) == 0) {
            return;
        }
        Actor[] all;
        if ((all = this.entities)[0].isAlive()) {
            int slot = 0;
            do {
                slot++;
            } while (slot < all.length && all[slot].isAlive() && all[slot] != actor);
            if (slot < all.length) {
                Actor free = all[slot];
                for (; slot > 0; slot--) {
                    all[slot] = all[slot - 1];
                    all[slot].setIndex(slot);
                }
                all[0] = free;
                all[0].setIndex(0);
                index = actor.getIndex();
            }
        }
        Actor first = all[0];
        all[0] = actor;
        actor.setIndex(0);
        all[index] = first;
        first.setIndex(index);
    }

    /** Moves the actor to the last slot, shifting active actors down. */
    private void moveToEnd(Actor actor) {
        // Mirror of moveToStart: frees the last slot by shifting the active entries down, then swaps
        // the actor into it.
        Actor[] all;
        // The same as moveToStart, working from the last slot down.
        int last = (all = this.entities).length - 1;
        int index;
        if ((index = actor.getIndex()) == last) {
            return;
        }
        if (all[last].isAlive()) {
            int slot = last;
            while (--slot >= 0 && all[slot].isAlive() && all[slot] != actor) {}
            Actor free = all[slot];
            for (; slot < last; slot++) {
                all[slot] = all[slot + 1];
                all[slot].setIndex(slot);
            }
            all[last] = free;
            all[last].setIndex(last);
            index = actor.getIndex();
        }
        Actor end = all[last];
        all[last] = actor;
        actor.setIndex(last);
        all[index] = end;
        end.setIndex(index);
    }

    /**
     * Exit type 1 with the given argument. The screen changes after the fade, through state 2.
     */
    private void scheduleExit(int arg) {
        exitType = 1;
        exitArg = arg;
        requestState(2);
    }

    /**
     * The state is entered only after the canvas fade in completes, in update.
     */
    private void requestState(int newState) {
        this.pendingState = newState;
        if (!super.canvas.isFadingIn()) {
            super.canvas.startFadeIn();
        }
    }

    /**
     * y is in 16.16 and is compared with the current section's bottom edge.
     */
    public final boolean isBelowBounds(int y) {
        if (y > tileMap.sections[stage * 10 + 3] << 16) {
            return true;
        }
        return false;
    }

    public final boolean isFirstLevel() {
        if (super.canvas.getMenuIndex() == 0) {
            return true;
        }
        return false;
    }

    public final boolean isSecondLevel() {
        if (super.canvas.getMenuIndex() == 1) {
            return true;
        }
        return false;
    }

    public final boolean isThirdLevel() {
        if (super.canvas.getMenuIndex() == 2) {
            return true;
        }
        return false;
    }

    /**
     * Level 4 uses the boost gauge and the three-hit combo. Level 7 is the race with flags and
     * turns.
     */
    public final boolean isGaugeLevel() {
        if (super.canvas.getMenuIndex() == 4) {
            return true;
        }
        return false;
    }

    public final boolean isRaceLevel() {
        if (super.canvas.getMenuIndex() == 7) {
            return true;
        }
        return false;
    }

    public final void increaseBoost() {
        boostRate++;
    }

    /**
     * Each hit counts toward the combo and restarts its blink. A relieving hit also lowers the
     * boost rate by one, never below zero.
     */
    public final void recordHit(boolean relieve) {
        comboCount++;
        if (relieve) {
            boostRate--;
            if (boostRate < 0) {
                boostRate = 0;
            }
        }
        comboBlinkTimer = 0;
    }

    /**
     * Setting any side effect restarts its blink timer.
     */
    private void setSideEffect(byte effect) {
        this.sideEffect = effect;
        sideTimer = 0;
    }

    /**
     * Gives back 10 seconds and restarts the 2000 ms timer intro with effect 0.
     */
    public final void rewindTimer() {
        timeElapsed -= 10000;
        sideState = -1;
        setSideEffect((byte) 0);
        timerDisplay = GameCanvas.formatTime((long) (timeLimit - timeElapsed));
        super.canvas.playSound(15, 1);
    }

    public final void collectCoin() {
        super.canvas.playSound(15, 1);
        stageCoins++;
    }

    /**
     * Used when a whole level restarts. commitStageCoins is used when a section ends.
     */
    private static void resetStageCounters() {
        stageCoins = 0;
        totalCoins = 0;
    }

    private static void commitStageCoins() {
        totalCoins += stageCoins;
        stageCoins = 0;
    }

    /**
     * Clears the gauge level's failure state, combo and timers, ready for a retry or a new
     * section.
     */
    private final void resetRunState() {
        exhausted = false;
        comboCount = 0;
        boostRate = 0;
        gauge = 0;
        lowGaugeTimer = 0;
        comboBlinkTimer = 0;
    }

    public final void setTopEffect(byte effect) {
        this.topEffect = effect;
        topTimer = 0;
    }

    private void setBottomEffect(byte effect) {
        this.bottomEffect = effect;
        bottomTimer = 0;
    }

    public final void collectScore() {
        super.canvas.playSound(15, 1);
        stageScore++;
    }

    private static void resetStageScore() {
        totalScore = 0;
        stageScore = 0;
    }

    private static void commitStageScore() {
        totalScore += stageScore;
        stageScore = 0;
    }

    /**
     * Draws the HUD: health, score, the vehicle bar, the timer or boost meter, the race flags, and
     * the special charge bar.
     */
    private void drawStatusBars(Graphics graphics) {
        GameCanvas display;
        SpriteSheet atlas;
        (atlas = (display = super.canvas).getUiAtlas()).drawSpriteAt(graphics, 62, 0, 0, 0);
        // Health bar up to 90 pixels: 50 of 100 health gives 45.
        int healthWidth = player.health * 90 / player.maxHealth;
        graphics.setColor(65280);
        graphics.fillRect(19, 1, healthWidth, 4);
        int score = totalScore + stageScore;
        // Scores under 100 get an extra space after the colon.
        display.drawStringWithFont(new StringBuffer().append(score < 100 ? ": " : ":").append(score).toString(), 26, 6, 20);
        // The vehicle bar shows while the vehicle is alive and neither state bit in 0xc000 is set.
        boolean showVehicle = vehicleMode && vehicle.alive && (vehicle.state & 0xc000) == 0;
        if (showVehicle) {
            if (vehicle.getType() == 0) {
                atlas.drawSpriteAt(graphics, 68, 0, 0, 0);
            } else if (vehicle.getType() == 1) {
                atlas.drawSpriteAt(graphics, 69, 0, 0, 0);
            } else {
                atlas.drawSpriteAt(graphics, 70, 0, 0, 0);
            }
            // Vehicle bar up to 60 pixels, growing leftward from x 109.
            int vehicleWidth = vehicle.health * 60 / vehicle.maxHealth;
            graphics.setColor(65280);
            graphics.fillRect(109 - vehicleWidth, 11, vehicleWidth, 4);
            // Effects blink every 125 ms: drawn when the timer's 125 ms count is even.
            if (bottomEffect != -1 && (bottomTimer / 125 & 1) == 0) {
                switch (bottomEffect) {
                    case 0:
                        graphics.setColor(16711680);
                        graphics.drawRect(49, 11, 59, 3);
                        break;
                    case 1:
                        graphics.setColor(16751616);
                        graphics.drawRect(109 - vehicleWidth, 11, vehicleWidth - 1, 3);
                        break;
                    default:
                        break;
                }
            }
        }
        if (topEffect != -1 && (topTimer / 125 & 1) == 0) {
            switch (topEffect) {
                case 0:
                    graphics.setColor(16711680);
                    graphics.drawRect(19, 1, 89, 3);
                    break;
                case 1:
                    graphics.setColor(16751616);
                    graphics.drawRect(19, 1, 89, 3);
                    break;
                default:
                    break;
            }
        }
        if (timedMode) {
            graphics.setColor(0);
            graphics.fillRect(110, 1, 17, 16);
            MenuModel.drawTextBlock(timerDisplay, 111, 9, 20);
            graphics.setColor(65280);
            graphics.drawRect(110, 1, 17, 16);
            // The timer box blinks every 250 ms while a side effect is active.
            if (sideEffect != -1 && (sideTimer / 250 & 1) == 0) {
                switch (sideEffect) {
                    case 0:
                        graphics.setColor(16776960);
                        graphics.drawRect(110, 1, 17, 16);
                        break;
                    case 1:
                        graphics.setColor(16711680);
                        graphics.drawRect(110, 1, 17, 16);
                        break;
                    default:
                        break;
                }
            }
        } else if (!vehicleMode && isGaugeLevel()) {
            drawBoostMeter(graphics);
        }
        if (isRaceLevel()) {
            drawFlags(graphics);
            if (restoring) {
                drawRestoredFlags(graphics);
                restoring = false;
            }
        }
        // For the type 2 vehicle in special mode, a bar shows the player's capped count against
        // its maximum.
        if (vehicle != null && vehicle.getType() == 2 && vehicle.isSpecialMode()) {
            int barY;
            int frameY = (barY = ((Displayable) super.canvas).getHeight() - 10) - 1;
            int frameWidth = ((Displayable) super.canvas).getWidth() - 41;
            int innerY = frameY + 2;
            int innerWidth = frameWidth - 4;
            SpriteSheet sheet;
            (sheet = super.canvas.getUiAtlas()).drawSpriteAt(graphics, 63, 0, 8, barY);
            sheet.setColor(graphics, 4);
            graphics.drawRect(19, frameY, frameWidth, 10);
            sheet.setColor(graphics, 23);
            graphics.fillRect(21, innerY, innerWidth, 6);
            int charge = player.getCountCapped() * innerWidth / player.getMaxCount();
            sheet.setColor(graphics, 26);
            graphics.fillRect(21, innerY, charge, 6);
        }
    }

    /**
     * Eight flag icons 13 pixels apart, starting at x 1. Flag 3 is at x 27. Flags 4 and 8 use
     * their own collected sprite.
     */
    private void drawFlags(Graphics graphics) {
        SpriteSheet atlas = super.canvas.getUiAtlas();
        int y = ((Displayable) super.canvas).getHeight() - 14;
        for (int flag = 1; flag <= 8; flag++) {
            if ((collectedFlags & 1 << flag) == 0) {
                atlas.drawSpriteAt(graphics, 64, 0, 1 + 13 * (flag - 1), y);
            } else if (flag == 8) {
                atlas.drawSpriteAt(graphics, 67, 0, 1 + 13 * (flag - 1), y);
            } else if (flag == 4) {
                atlas.drawSpriteAt(graphics, 66, 0, 1 + 13 * (flag - 1), y);
            } else {
                atlas.drawSpriteAt(graphics, 65, 0, 1 + 13 * (flag - 1), y);
            }
        }
        // During the hint time, the last flag blinks by drawing the empty icon over it every other
        // 250 ms.
        if (hintTimer < 2000 && (hintTimer / 250 & 1) == 0) {
            atlas.drawSpriteAt(graphics, 64, 0, 1 + 13 * (lastFlagIndex - 1), y);
        }
    }

    /**
     * Applies the pending restore once, since drawStatusBars clears restoring afterwards. Mode 4
     * brings back the saved flags and blanks icons 5 to 8. Mode 8 clears every flag.
     */
    private void drawRestoredFlags(Graphics graphics) {
        SpriteSheet atlas = super.canvas.getUiAtlas();
        int y = ((Displayable) super.canvas).getHeight() - 14;
        if (restoreMode > 0) {
            if (restoreMode == 4) {
                collectedFlags = savedFlags;
                for (byte flag = 1; flag <= 8; flag++) {
                    if (flag > 4) {
                        atlas.drawSpriteAt(graphics, 64, 0, 1 + 13 * (flag - 1), y);
                    }
                }
                return;
            }
            if (restoreMode == 8) {
                collectedFlags = 0;
                for (byte flag = 1; flag <= 8; flag++) {
                    atlas.drawSpriteAt(graphics, 64, 0, 1 + 13 * (flag - 1), y);
                }
            }
        }
    }

    private void drawBoostMeter(Graphics graphics) {
        int y = ((Displayable) super.canvas).getHeight() - 16;
        SpriteSheet atlas = super.canvas.getUiAtlas();
        int frameWidth;
        int barWidth;
        // The meter frame is the width less 37. With a 128-pixel display the bar is 89, the inside
        // 87 and each of the three combo segments 28.
        int innerWidth = (barWidth = (frameWidth = ((Displayable) super.canvas).getWidth() - 37) - 2) - 2;
        int segment = (barWidth - 4) / 3;
        // Gauge 5000 of 10000 fills 43 of 87 pixels.
        int filled = gauge * innerWidth / 10000;
        // The meter blinks every 625 ms during the first 5000 ms, and while the gauge is non-zero.
        boolean blink = lowGaugeTimer < 5000 && (lowGaugeTimer / 625 & 1) == 0 || gauge > 0 && (gauge / 625 & 1) == 0;
        atlas.setColor(graphics, 4);
        graphics.fillRect(16, y + 3, frameWidth, 10);
        graphics.fillRect(0, y, 16, 16);
        atlas.setColor(graphics, 24);
        graphics.fillRect(17, y + 9, barWidth, 5);
        atlas.setColor(graphics, 25);
        graphics.fillRect(18, y + 10, innerWidth, 4);
        for (int hit = 1; hit <= 3; hit++) {
            // Segments up to the combo count are lit. The newest one blinks for 3000 ms after a
            // hit.
            if (hit <= comboCount) {
                if (hit == comboCount && comboBlinkTimer < 3000 && (comboBlinkTimer / 625 & 1) == 0) {
                    atlas.setColor(graphics, 1);
                } else {
                    graphics.setColor(16724480);
                }
            } else {
                atlas.setColor(graphics, 1);
            }
            graphics.fillRect(17 + (hit - 1) * (segment + 2), y + 4, segment, 4);
        }
        if (blink) {
            graphics.setColor(4408131);
        } else {
            graphics.setColor(6250335);
        }
        graphics.drawRect(1, y + 1, 13, 13);
        graphics.drawRect(17, y + 9, innerWidth + 1, 5);
        // The fill and the gauge icon are drawn while the meter blinks, while the gauge is
        // non-zero, or after the first 5000 ms.
        if (lowGaugeTimer < 5000 && blink || gauge != 0 || lowGaugeTimer >= 5000) {
            graphics.setColor(16776960);
            graphics.fillRect(18, y + 10, innerWidth, 4);
            if (blink) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(16724480);
            }
            graphics.fillRect(7, y + 3, 3, 7);
            graphics.fillRect(7, y + 11, 3, 2);
            graphics.setColor(16724480);
            graphics.fillRect(18, y + 10, filled, 4);
        }
    }

    private void openMainMenu() {
        inMenu = true;
        // The pause menu is built once. Each opening selects item 48.
        if (mainMenu == null) {
            short[] menu;
            MenuScreen.initMenu(menu = MenuScreen.newMenuArray(10), 47);
            MenuScreen.appendItem(menu, 48);
            MenuScreen.appendItem(menu, 49);
            MenuScreen.appendItem(menu, 25);
            MenuScreen.appendItem(menu, 26);
            MenuScreen.appendItem(menu, 50);
            mainMenu = menu;
        }
        MenuScreen.selectItem(mainMenu, (short) 48);
        updateSoftKeys();
    }

    private void resumeGame() {
        inMenu = false;
        // Sets nextState directly, because queueState would drop a request for state 6 while play
        // is still state 6 under the menu.
        nextState = 6;
        updateSoftKeys();
    }

    /**
     * Only in the first section: pauses briefly, then plays the music for the kind of
     * section.
     */
    private void restartLevelMusic() {
        // Pauses 200 ms on the calling thread after stopping sounds, then starts the vehicle,
        // timed or default music. Sections after the first keep their music.
        if (stage == 0) {
            super.canvas.stopSounds();
            try {
                Thread.sleep(200L);
            } catch (Exception exception) {}
            if (isVehicleStage()) {
                super.canvas.playSound(5, 1);
                return;
            }
            if (hasTimeLimit()) {
                super.canvas.playSound(19, 1);
                return;
            }
            super.canvas.playSound(14, 1);
        }
    }
}
