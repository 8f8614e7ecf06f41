/*
 * Runs the front-end screens as a state machine. requestState queues a state. update applies it on
 * its next call, running exit cleanup and entry setup, and then does the per-state tick.
 * updateInput routes keys for the current state, and paint draws it. Before the screen is active,
 * update instead advances a staged loader through progress 0 to 100 and then picks the first
 * state. Menus are short arrays built by initMenu, appendItem and addItem, and all drawing helpers
 * share static panel fields that must be written before they are read.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class MenuScreen extends Screen {

    /**
     * Milliseconds counted in states 6 to 9. The splash states reset it on entry and leave once it
     * passes 3000; state 9 uses its low ten bits to blink the prompt.
     */
    private int timer = 0;
    /**
     * Only update changes this, by copying nextState, so paint and updateInput keep seeing the old
     * state until the update call after requestState.
     */
    private int state = 0;
    /**
     * Passed to openScreen when state 2 is entered; every shown path sets it to 2 just before
     * requesting state 2.
     */
    private int subState = 0;
    /**
     * State queued by scheduleExit while the fade runs; updateInput requests it once the fade is
     * complete and then resets it to 0, so 0 means nothing is pending.
     */
    private int pendingExit = 0;
    // menu layout: [0] item count, [1] title id, [2] value-item bit flags, [3] selection, [4..] item ids
    private short[] items;
    /**
     * Language names, built once by loadLabels with one entry per headerVersion.
     */
    private TextBuffer[] labels;

    /**
     * Milliseconds left before the next loading step; the inactive branch of update counts it down
     * by delta and only takes a step once it is no longer above 0.
     */
    private int delay;
    /**
     * Next entry of GameCanvas.resourceTable for the 80 to 95 loading stage; it persists across
     * calls, so an image that is not ready is retried at the same entry.
     */
    private int tableIndex;
    /**
     * -1 means no state change is queued.
     */
    private int nextState = -1;
    /**
     * Which confirmation dialog, 1 to 5, state 5 is showing; startChoice sets it and updateInput
     * reads it when an answer key arrives.
     */
    private int choice = 0;
    /**
     * Title text id for the message box; static because the static drawMessage path draws boxes
     * through the same helpers.
     */
    private static int messageId;
    /**
     * Set by state 5 once an answer key is seen, with keyAction 1 for keyCode 128 or mask bits
     * 4128 and 0 for keyCode 256 or 4; startChoice clears it so a new dialog waits for a fresh
     * key.
     */
    private boolean keyChanged = false;
    private byte keyAction;
    /**
     * Panel geometry shared by the static drawing helpers: drawPanel, setPanelLayout and the state
     * 20 and 22 paint code write these, and the rest of the same draw reads them.
     */
    private static int panelTop = 0;
    private static int panelLeft = 0;
    private static int panelHeight = 0;
    private static int panelWidth = 0;
    private static int textX = 0;
    /**
     * Area below the title bar of the last panel laid out; list and message drawing place their
     * first row at contentTop + 5.
     */
    public static int contentTop = 0, contentHeight = 0;
    /**
     * Set to 40 and 4 by resetScroll and copied into scrollX and scrollY when state 9 is left.
     */
    private short savedScrollX;
    private short savedScrollY;
    private static int scrollX;
    private static int scrollY;
    /**
     * Fade speed in effect before state 9 set a slower one; restored when state 9 is left.
     */
    private int savedFadeSpeed;

    /**
     * Selected slider row in state 20, kept at 0 or 1 by the wrapping in updateInput.
     */
    private int row = 0;
    /**
     * Working values for state 20, loaded from GameCanvas on entry and written back only when
     * choice 5 is answered yes; a no answer returns to state 20, whose entry setup reloads them
     * and drops the edits.
     */
    private int pointsLeft = 0;
    private int attributeB = 0;
    private int attributeA = 0;
    /**
     * Arrow animations for the state 20 sliders, created on entry to that state and advanced on
     * each tick in it; each replays when its key takes effect.
     */
    private AnimationState arrowLeft;
    private AnimationState arrowRight;
    private AnimationState arrowBlocked;
    /**
     * Recomputed on each state 20 tick for the selected row, and read by drawSlider to decide
     * which arrows to draw.
     */
    private boolean canDecrease = false;
    private boolean canIncrease = false;

    /**
     * exitTarget is the state scheduled once loading finishes; -1 selects the default path in
     * update.
     */
    public MenuScreen(GameCanvas canvas, int exitTarget) {
        super(canvas, exitTarget);
    }

    /**
     * Sets progress to 0 so the inactive branch of update starts loading from its first stage,
     * saves game data, and starts a fade out over the whole screen.
     */
    public final void start() {
        progress = 0;
        GameCanvas canvas;
        (canvas = super.canvas).saveGameData();
        canvas.setFadeSpeed(263172);
        canvas.setFadeRegion(0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
        canvas.startFadeOut();
    }

    /**
     * Builds the array only when it is still null, so later calls reuse the first list even if
     * headerVersion changes.
     */
    private void loadLabels() {
        if (labels == null) {
            TextBuffer[] texts;
            int count;
            // One label per language index, 0 to headerVersion - 1, matching the range the
            // language picker wraps over.
            texts = new TextBuffer[(count = super.canvas.headerVersion)];
            for (int i = 0; i < count; i++) {
                texts[i] = MenuModel.languageName(i, null);
            }
            labels = texts;
        }
    }

    public final void onPause() {
    }

    public final void onHide() {
        super.canvas.stopSounds();
        // Releases the resources held for this menu when the screen is left.
        super.canvas.releaseResources(2, 67108864);
    }

    /**
     * Fills the whole screen with atlas color 0; most states call this first so that nothing from
     * the previous frame stays visible.
     */
    private void drawBackground(Graphics graphics) {
        super.canvas.getUiAtlas().setColor(graphics, 0);
        graphics.fillRect(0, 0, ((Displayable) super.canvas).getWidth(), ((Displayable) super.canvas).getHeight());
    }

    /**
     * When inactive, draws a filled screen with the loading indicator for progress. When active,
     * draws the current state; states with no case here, such as 1 and 2, draw nothing. Any
     * exception thrown while drawing is caught here and not rethrown.
     */
    public final void paint(Graphics g) {
        try {
            if (isActive()) {
                GameCanvas root = super.canvas;
                switch (state) {
                    // Language picker shown after loading; state 12 draws the same picker when it
                    // is opened from the options.
                    case 4:
                        drawBackground(g);
                        drawMenuList(g, true);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    case 5:
                        drawBackground(g);
                        drawMessageBox(g);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    // States 6, 7 and 8 each show one centered sprite on a filled screen; update
                    // moves on to the next state after 3000 ms.
                    case 6: {
                        SpriteSheet spritesheet = root.getUiAtlas();
                        spritesheet.setColor(g, 0);
                        g.fillRect(0, 0, ((Displayable) root).getWidth(), ((Displayable) root).getHeight());
                        spritesheet.drawSpriteAt(g, 71, 0, root.getHalfWidth(), root.getHalfHeight());
                        break;
                    }
                    case 7: {
                        SpriteSheet spritesheet = root.getUiAtlas();
                        spritesheet.setColor(g, 0);
                        g.fillRect(0, 0, ((Displayable) root).getWidth(), ((Displayable) root).getHeight());
                        spritesheet.drawSpriteAt(g, 77, 0, root.getHalfWidth(), root.getHalfHeight());
                        break;
                    }
                    case 8: {
                        SpriteSheet spritesheet = root.getUiAtlas();
                        spritesheet.setColor(g, 0);
                        g.fillRect(0, 0, ((Displayable) root).getWidth(), ((Displayable) root).getHeight());
                        spritesheet.drawSpriteAt(g, 72, 0, root.getHalfWidth(), root.getHalfHeight());
                        break;
                    }
                    // Title screen with two layered sprites. The prompt shows while timer & 1023
                    // is under 512: at timer 1500 the test gives 476, so the prompt is drawn, and
                    // at 1600 it gives 576, so it is hidden.
                    case 9: {
                        SpriteSheet spritesheet = super.canvas.getUiAtlas();
                        g.setColor(0);
                        g.fillRect(0, 0, ((Displayable) root).getWidth(), ((Displayable) root).getHeight());
                        spritesheet.drawSpriteAt(g, 73, 0, root.getHalfWidth(), root.getHalfHeight());
                        spritesheet.drawSpriteAt(g, 74, 0, root.getHalfWidth(), root.getHalfHeight());
                        if ((this.timer & 1023) < 512) {
                            root.drawTextById(19, root.getHalfWidth(), ((Displayable) root).getHeight() - 9, 3);
                        }
                        break;
                    }
                    // Main menu list built by buildMenu; state 10 does not reset the scroll
                    // fields, unlike states 15, 19 and 21, which draw through drawListFromStart.
                    case 10:
                        drawBackground(g);
                        drawListBody(g, this.items, 500, true, false);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    // Options list; entries added with hasValue true also show their current on or
                    // off text.
                    case 11:
                        drawBackground(g);
                        drawListWithValues(g, this.items, false, true);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    case 12:
                        drawBackground(g);
                        drawMenuList(g, true);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    // States 13 and 14 show scrolling content prepared by drawMenuItem when the
                    // state was entered or chosen; updateInput passes keys to handleScrollInput.
                    case 13:
                        drawBackground(g);
                        super.canvas.drawLeftIcon(g);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    case 14:
                        drawBackground(g);
                        super.canvas.drawLeftIcon(g);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    case 15:
                        drawBackground(g);
                        drawListFromStart(g, this.items);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    // Result screen. Labels sit at x 15 and numbers at infoX = width - 25, for
                    // example 151 on a screen 176 wide. On a vehicle stage the coin and bonus rows
                    // are skipped, so the rows below move up one lineStep each.
                    case 16: {
                        drawBackground(g);
                        int lineStep = MenuModel.getLineHeight() + 10;
                        textX = (panelWidth >> 1) + panelLeft;
                        int infoX = 10 + ((Displayable) root).getWidth() - 30 - 5;
                        int y = 20;
                        root.drawTextById(80, root.getHalfWidth(), 20, 17);
                        if (!GameScreen.isVehicleStage()) {
                            y += lineStep;
                            root.drawTextById(189, 15, y, 20);
                            root.drawStringWithFont(String.valueOf(GameScreen.totalCoins), infoX, y, 24);
                        }
                        y += lineStep;
                        root.drawTextById(88, 15, y, 20);
                        root.drawStringWithFont(String.valueOf(GameScreen.totalScore), infoX, y, 24);
                        y += lineStep;
                        root.drawTextById(187, 15, y, 20);
                        root.drawStringWithFont(String.valueOf(GameScreen.loadCount), infoX, y, 24);
                        if (!GameScreen.isVehicleStage()) {
                            y += lineStep;
                            root.drawTextById(188, 15, y, 20);
                            root.drawStringWithFont(String.valueOf(GameScreen.bonusCount), infoX, y, 24);
                        }
                        // Soft keys are set again on every frame this screen is drawn.
                        root.setSoftKeys(0, 16);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    }
                    case 17:
                        drawBackground(g);
                        drawMessageBox(g);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    case 18:
                        super.canvas.moreGamesScreen.paint(g);
                        break;
                    case 19:
                        drawBackground(g);
                        drawListFromStart(g, this.items);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    // Point allocation screen. Layout statics are recomputed here because
                    // drawSlider and the text positions depend on them. Each vertical gap grows by
                    // (height - 128) / 4, which adds 20 pixels at a height of 208 and nothing at
                    // 128.
                    case 20: {
                        drawBackground(g);
                        GameCanvas instance = GameCanvas.getInstance();
                        SpriteSheet spritesheet = instance.getUiAtlas();
                        panelTop = 4;
                        panelLeft = 13;
                        panelHeight = ((Displayable) instance).getHeight() - 4 - 3 - 15;
                        panelWidth = ((Displayable) instance).getWidth() - 26;
                        int screenWidth = ((Displayable) instance).getWidth();
                        int barWidth = panelWidth;
                        int left = panelLeft;
                        // barWidth equals panelWidth, so barX comes out equal to panelLeft.
                        int barX = panelLeft + panelWidth - barWidth;
                        int yPos = panelTop;
                        instance.drawTextById(183, instance.getHalfWidth(), yPos, 17);
                        yPos += 18 + (((Displayable) instance).getHeight() - 128 >> 2);
                        instance.drawTextById(184, left - 5, yPos, 6);
                        int iconX = left + GameCanvas.getTextWidth(184) + 3;
                        spritesheet.drawSpriteAt(g, 221, 0, iconX, yPos - 1);
                        instance.drawStringWithFont(new StringBuffer().append("-  ").append(pointsLeft).toString(), iconX + 10, yPos, 6);
                        yPos += 12 + (((Displayable) instance).getHeight() - 128 >> 2);
                        boolean selected;
                        TextBuffer label;
                        // The selected row gets a 32-pixel highlight and loads its description
                        // text (186 for row 0, 185 for row 1); drawLoadedText further down shows
                        // whichever text was loaded last, so the description follows the
                        // selection.
                        if (selected = row == 0) {
                            spritesheet.setColor(g, 10);
                            g.fillRect(0, yPos, screenWidth, 32);
                            (label = GameCanvas.createFormattedText(178))
                                    .append(new StringBuffer().append(" : ").append(String.valueOf(attributeA)).toString());
                            instance.drawText(label, left, yPos + 3, 20);
                            instance.loadText(186, panelWidth);
                        }
                        else {
                            (label = GameCanvas.createFormattedText(178))
                                    .append(new StringBuffer().append(" : ").append(String.valueOf(attributeA)).toString());
                            instance.drawText(label, left, yPos + 3, 20);
                        }
                        // The committed totalKills is drawn as the base over the working
                        // attributeA, so only points added on this screen show in the second
                        // color; the range is 0 to 75 in 5 segments of 15.
                        drawSlider(g, barX, yPos + 15, barWidth, 10, GameCanvas.totalKills, attributeA, 75, 5, selected, 11, 12);
                        yPos += 32 + (((Displayable) instance).getHeight() - 128 >> 2);
                        if (selected = row == 1) {
                            spritesheet.setColor(g, 10);
                            g.fillRect(0, yPos, screenWidth, 32);
                            (label = GameCanvas.createFormattedText(179))
                                    .append(new StringBuffer().append(" : ").append(String.valueOf(attributeB)).toString());
                            instance.drawText(label, left, yPos + 3, 20);
                            instance.loadText(185, panelWidth);
                        }
                        else {
                            (label = GameCanvas.createFormattedText(179))
                                    .append(new StringBuffer().append(" : ").append(String.valueOf(attributeB)).toString());
                            instance.drawText(label, left, yPos + 3, 20);
                        }
                        // Second row, the same as above for highScore and attributeB, using its
                        // own pair of colors.
                        drawSlider(g, barX, yPos + 15, barWidth, 10, GameCanvas.highScore, attributeB, 75, 5, selected, 13, 18);
                        yPos += 42;
                        instance.applyFont();
                        instance.drawLoadedText(instance.getHalfWidth(), yPos, 3);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    }
                    case 21:
                        drawBackground(g);
                        drawListFromStart(g, this.items);
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    // Coin screen. The slider is filled to playerEnergy and then to playerEnergy -
                    // totalCoins in the base color on top, out of 15 in 3 segments of 5. The
                    // level-up text blinks on GameCanvas.totalTime, appearing only for
                    // levelUpIndex 2 or 3.
                    case 22: {
                        drawBackground(g);
                        GameCanvas instance = super.canvas;
                        SpriteSheet spritesheet = instance.getUiAtlas();
                        int halfWidth = instance.getHalfWidth();
                        panelTop = 4;
                        panelLeft = 13;
                        panelHeight = ((Displayable) instance).getHeight() - 4 - 3 - 15;
                        int barWidth = panelWidth = ((Displayable) instance).getWidth() - 26;
                        int barX = panelLeft + panelWidth - barWidth;
                        spritesheet.drawSpriteAt(g, 218, 0, halfWidth, 24);
                        TextBuffer label;
                        (label = GameCanvas.createFormattedText(189))
                                .append(new StringBuffer().append(" : ").append(String.valueOf(GameScreen.totalCoins)).toString());
                        instance.drawText(label, halfWidth, 44, 3);
                        drawSlider(g, barX, 64, barWidth, 10, GameCanvas.playerEnergy - GameScreen.totalCoins, GameCanvas.playerEnergy, 15, 3, false, 15, 16);
                        if ((GameCanvas.totalTime & 1023L) < 512L) {
                            if (GameCanvas.levelUpIndex == 2) {
                                instance.drawTextById(81, instance.getHalfWidth(), 84, 17);
                            }
                            else if (GameCanvas.levelUpIndex == 3) {
                                instance.drawTextById(82, instance.getHalfWidth(), 84, 17);
                            }
                        }
                        super.canvas.drawSoftKeyIcons(g);
                        break;
                    }
                }
            }
            else {
                GameCanvas root = super.canvas;
                root.getUiAtlas().setColor(g, 0);
                g.fillRect(0, 0, ((Displayable) root).getWidth(), ((Displayable) root).getHeight());
                root.drawProgressTriangle(g, progress);
            }
        }
        catch (Exception e) {
            new StringBuffer().append("Exception at render menu:").append(e).toString();
        }
    }

    /**
     * Routes keys by state. In the code, keyCode 16 and mask bits 4128 confirm, codes 4 and 64 go
     * back, bits 8196 move the selection back and bits 16640 move it forward. The handled bits are
     * cleared so that a single press acts only once.
     */
    public final void updateInput(int keyMask, int keyCode) {
        if (isActive()) {
            GameCanvas root = this.canvas;
            // A scheduled exit is taken only after the fade begun by scheduleExit has completed.
            // The queued state is requested, a fade out starts, and soft keys are cleared. No
            // other input is handled in this call.
            if (!root.isFading() && root.isFadeComplete()) {
                if (this.pendingExit != 0) {
                    requestState(this.pendingExit);
                    root.startFadeOut();
                    this.pendingExit = 0;
                    root.setSoftKeys(0, 0);
                    return;
                }
            }
            // Keys are dropped while any fade is running.
            if (root.isFading()) {
                return;
            }
            switch (state) {
                // Language picker. Moving the selection wraps: with 3 languages, going back from 0
                // gives 2 and going forward from 2 gives 0.
                case 4:
                case 12:
                    // Back reloads the assets of the language already stored on the canvas, which
                    // leaves the stored language unchanged. goBack then returns state 12 to the
                    // options; state 4 has no case in goBack.
                    if (keyCode == 4) {
                        GameCanvas.clearActionState();
                        GameCanvas.loadLanguageAssets(root.getLanguageIndex());
                        goBack();
                    }
                    else if (keyCode != 16 && (keyMask & 4128) == 0) {
                        if ((keyMask & 8196) != 0) {
                            GameCanvas.clearKeyFlags(8196);
                            int selected = MenuModel.getSelectedIndex() - 1;
                            if (selected < 0)
                                selected = root.headerVersion - 1;
                            MenuModel.setSelectedIndex(selected);
                        }
                        else if ((keyMask & 16640) != 0) {
                            GameCanvas.clearKeyFlags(16640);
                            int selected = MenuModel.getSelectedIndex() + 1;
                            if (selected >= root.headerVersion)
                                selected = 0;
                            MenuModel.setSelectedIndex(selected);
                        }
                    }
                    else {
                        // Confirm stores the highlighted language. From state 12 it loads that
                        // language's assets and returns to the options; from state 4 it opens
                        // confirmation 1.
                        GameCanvas.clearKeyFlags(4128);
                        root.setLanguageIndex((byte) MenuModel.getSelectedIndex());
                        if (state == 12) {
                            GameCanvas.loadLanguageAssets(MenuModel.getSelectedIndex());
                            requestState(11);
                        }
                        else {
                            startChoice(1);
                        }
                    }
                    break;
                case 5:
                    // Checked again on every call while state 5 is shown, so keyChanged stays true
                    // once any answer key has been seen.
                    if (keyCode == 128 || (keyMask & 4128) != 0) {
                        this.keyAction = 1;
                        this.keyChanged = true;
                    }
                    else if (keyCode == 256 || keyCode == 4) {
                        this.keyAction = 0;
                        this.keyChanged = true;
                    }
                    if (this.keyChanged) {
                        switch (this.choice) {
                            // Answer 1 turns the sound player on and 0 turns it off; both go on to
                            // the splash sequence starting at state 6.
                            case 1:
                                if (this.keyAction == 1) {
                                    root.getSoundPlayer().setEnabled(true);
                                }
                                else if (this.keyAction == 0) {
                                    root.getSoundPlayer().setEnabled(false);
                                }
                                requestState(6);
                                break;
                            // Yes calls stopRunning on the canvas; no returns to the main menu.
                            case 2:
                                if (this.keyAction == 1) {
                                    root.stopRunning();
                                }
                                else if (this.keyAction == 0) {
                                    requestState(10);
                                }
                                break;
                            // Yes resets and saves game data; either answer returns to the
                            // options.
                            case 3:
                                if (this.keyAction == 1) {
                                    root.resetGameData();
                                    root.saveGameData();
                                }
                                requestState(11);
                                break;
                            // Yes starts over: tickCount 1, data reset, difficulty 1, playerEnergy
                            // 5, saved, then screen 2 opened at menu index 1. No returns to menu
                            // 19.
                            case 4:
                                if (this.keyAction == 1) {
                                    this.canvas.tickCount = 1;
                                    root.resetGameData();
                                    this.canvas.setDifficulty(1);
                                    GameCanvas.playerEnergy = 5;
                                    root.saveGameData();
                                    this.canvas.setMenuIndex(1);
                                    subState = 2;
                                    requestState(2);
                                }
                                else if (this.keyAction == 0) {
                                    requestState(19);
                                }
                                break;
                            // Yes copies the state 20 working values into the GameCanvas statics,
                            // opens screen 2 at the current difficulty index and saves.
                            case 5:
                                if (this.keyAction == 1) {
                                    GameCanvas.playerGold = pointsLeft;
                                    GameCanvas.highScore = attributeB;
                                    GameCanvas.totalKills = attributeA;
                                    this.canvas.setMenuIndex(this.canvas.getDifficulty());
                                    subState = 2;
                                    requestState(2);
                                    root.saveGameData();
                                }
                                else if (this.keyAction == 0) {
                                    requestState(20);
                                }
                                break;
                        }
                    }
                    break;
                // Any key except keyCode 4 leaves the title for the main menu and restores the
                // saved scroll values; a call with mask and code both 0 changes nothing.
                case 9:
                    if (keyCode != 4 && (keyMask != 0 || keyCode != 0)) {
                        GameCanvas.clearActionState();
                        GameCanvas.clearKeyFlags(keyMask);
                        MenuScreen.scrollX = this.savedScrollX;
                        MenuScreen.scrollY = this.savedScrollY;
                        requestState(10);
                    }
                    break;
                case 10:
                    handleInput(keyMask, keyCode);
                    break;
                case 11:
                    handleInput(keyMask, keyCode);
                    break;
                // State 21 runs the list handling and then continues into the branch below, where
                // keyCode 4 requests state 10 and any other key is passed to handleScrollInput.
                case 21:
                    handleInput(keyMask, keyCode);
                case 13:
                case 14:
                    // Back from the item view 14 returns to its list, state 21; back from 13
                    // returns to the main menu.
                    if (keyCode == 4) {
                        if (state == 14) {
                            requestState(21);
                        }
                        else {
                            requestState(10);
                        }
                    }
                    else {
                        this.canvas.handleScrollInput(keyMask);
                    }
                    break;
                // Stage list, handled the same way as handleInput: back, then confirm or move,
                // then keeping the selected row on screen.
                case 15:
                    if (keyCode == 64 || keyCode == 4) {
                        GameCanvas.clearActionState();
                        goBack();
                    }
                    if (keyCode == 16 || (keyMask & 4128) != 0) {
                        GameCanvas.clearActionState();
                        GameCanvas.clearKeyFlags(4128);
                        handleAction(items[items[3] + 4]);
                    }
                    else if ((keyMask & 8196) != 0) {
                        GameCanvas.clearKeyFlags(8196);
                        previousSelection(items);
                    }
                    else if ((keyMask & 16640) != 0) {
                        GameCanvas.clearKeyFlags(16640);
                        nextSelection(items);
                    }
                    root.ensureVisible(items[3]);
                    break;
                // Confirming the results stops sounds. With tickCount 1 it goes to allocation
                // (state 20) on a vehicle stage and to the coin screen (state 22) otherwise; with
                // any other tickCount it goes to the stage list, state 15.
                case 16:
                    if (keyCode == 16 || (keyMask & 4128) != 0) {
                        this.canvas.stopSounds();
                        GameCanvas.clearActionState();
                        GameCanvas.clearKeyFlags(keyMask);
                        if (this.canvas.tickCount == 1) {
                            if (GameScreen.isVehicleStage()) {
                                requestState(20);
                            }
                            else {
                                requestState(22);
                            }
                        }
                        else {
                            requestState(15);
                        }
                    }
                    break;
                case 17:
                    if (keyCode == 16 || (keyMask & 4128) != 0) {
                        GameCanvas.clearActionState();
                        GameCanvas.resetKeyFlags();
                        resetScroll();
                        requestState(10);
                    }
                    break;
                // Passes the last key to the more-games screen and clears it, so each key is
                // delivered to it only once.
                case 18:
                    if (this.canvas.lastKey != 0) {
                        this.canvas.moreGamesScreen.keyPressed(this.canvas.lastKey);
                        this.canvas.lastKey = 0;
                    }
                    break;
                case 19:
                    handleInput(keyMask, keyCode);
                    break;
                // Confirm opens confirmation 5, which can commit the values.
                case 20:
                    if (keyCode == 16 || (keyMask & 4128) != 0) {
                        GameCanvas.clearActionState();
                        GameCanvas.clearKeyFlags(keyMask);
                        startChoice(5);
                    }
                    else if ((keyMask & 8196) != 0) {
                        // Row wraps between 0 and 1: from 0, -1 + 2 = 1 and 1 % 2 = 1; from 1, 0 +
                        // 2 = 2 and 2 % 2 = 0.
                        this.row = (--this.row + 2) % 2;
                        GameCanvas.clearKeyFlags(8196);
                    }
                    else if ((keyMask & 16640) != 0) {
                        this.row = ++this.row % 2;
                        GameCanvas.clearKeyFlags(16640);
                    }
                    else {
                        // Mask bits 32784 lower the selected value by one and refund one point,
                        // never going below the committed GameCanvas value.
                        if ((keyMask & 32784) != 0) {
                            switch (this.row) {
                                case 0:
                                    if (this.attributeA > GameCanvas.totalKills) {
                                        --this.attributeA;
                                        ++this.pointsLeft;
                                        arrowLeft.play(225, false);
                                    }
                                    break;
                                case 1:
                                    if (this.attributeB > GameCanvas.highScore) {
                                        --this.attributeB;
                                        ++this.pointsLeft;
                                        arrowLeft.play(225, false);
                                    }
                                    break;
                            }
                            GameCanvas.clearKeyFlags(32784);
                        }
                        else if ((keyMask & 65600) != 0) {
                            switch (this.row) {
                                case 0:
                                    if (this.pointsLeft > 0) {
                                        if (this.attributeA < 75) {
                                            ++this.attributeA;
                                            --this.pointsLeft;
                                            arrowRight.play(226, false);
                                        }
                                        else {
                                            arrowBlocked.play(220, false);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (this.pointsLeft > 0) {
                                        if (this.attributeB < 75) {
                                            ++this.attributeB;
                                            --this.pointsLeft;
                                            arrowRight.play(226, false);
                                        }
                                        else {
                                            arrowBlocked.play(220, false);
                                        }
                                    }
                                    break;
                            }
                            GameCanvas.clearKeyFlags(65600);
                        }
                    }
                    break;
                // Only a confirm key leaves the coin screen. With tickCount 1 it goes to
                // allocation, state 20; otherwise it goes to the stage list, state 15.
                case 22:
                    if (keyCode != 16 && (keyMask & 4128) == 0) {
                        break;
                    }
                    GameCanvas.clearActionState();
                    GameCanvas.clearKeyFlags(keyMask);
                    if (this.canvas.tickCount == 1) {
                        requestState(20);
                    }
                    else {
                        requestState(15);
                    }
                    break;
            }
        }
    }

    /**
     * When active, a queued state is applied first and then the per-state tick runs. When
     * inactive, one loading step is taken each time at least 64 ms of delta has built up.
     * Exceptions are caught here and not rethrown.
     */
    public final void update(int delta) {
        try {
            if (isActive()) {
                GameCanvas root;
                // Applies the queued state. Clearing key flags, action state and scrollOffset
                // means the new state starts with no leftover input and its list at the top.
                if (this.nextState != -1 && this.state != this.nextState) {
                    root = this.canvas;
                    int oldState = this.state;
                    this.state = this.nextState;
                    this.nextState = -1;
                    GameCanvas.resetKeyFlags();
                    GameCanvas.clearActionState();
                    root.scrollOffset = 0;
                    // Exit cleanup: leaving state 9 restores the scroll values and the fade speed.
                    // States 6 to 9 each release the image loaded for them during loading: 35, 59,
                    // 37 and 77.
                    if (oldState == 9) {
                        MenuScreen.scrollX = this.savedScrollX;
                        MenuScreen.scrollY = this.savedScrollY;
                        root.getUiAtlas().releaseImage(77);
                        this.canvas.setFadeSpeed(this.savedFadeSpeed);
                    }
                    else if (oldState == 6) {
                        root.getUiAtlas().releaseImage(35);
                    }
                    else if (oldState == 7) {
                        root.getUiAtlas().releaseImage(59);
                    }
                    else if (oldState == 8) {
                        root.getUiAtlas().releaseImage(37);
                    }
                    // Entry setup for the new state. Menu states rebuild their items array here,
                    // so the selection starts at index 0 each time they are entered.
                    switch (this.state) {
                        case 1:
                            root.setSoftKeys(0, 0);
                            break;
                        case 2:
                            root.openScreen(subState);
                            break;
                        case 4:
                            loadLabels();
                            root.setSoftKeys(0, 16);
                            break;
                        case 6:
                            this.timer = 0;
                            break;
                        case 7:
                            this.timer = 0;
                            break;
                        case 8:
                            this.timer = 0;
                            break;
                        // The title lowers the fade speed, saving the old one for the exit cleanup
                        // above, resets the scroll values and starts sound 23.
                        case 9:
                            this.savedFadeSpeed = this.canvas.getFadeSpeed();
                            this.canvas.setFadeSpeed(131586);
                            resetScroll();
                            this.canvas.playSound(23, -1);
                            break;
                        case 10:
                            if (!this.canvas.getSoundPlayer().isPlaying(23)) {
                                this.canvas.playSound(23, -1);
                            }
                            buildMenu();
                            break;
                        case 11: {
                            // Sized for the items added below: four entries, plus entry 35 when
                            // the difficulty is not 0.
                            short[] menu = new short[4 + ((this.canvas.getDifficulty() == 0) ? 4 : 5)];
                            initMenu(menu, 25);
                            addItem(menu, 30, true);
                            addItem(menu, 31, true);
                            addItem(menu, 32, true);
                            addItem(menu, 37, false);
                            if (this.canvas.getDifficulty() != 0) {
                                addItem(menu, 35, false);
                            }
                            items = menu;
                            break;
                        }
                        case 12:
                            loadLabels();
                            break;
                        case 13:
                            this.canvas.drawMenuItem(57, 24);
                            break;
                        // One stage entry for each step of getDifficulty(), with at least one; the
                        // array allows up to levelCount() entries, and entries are only defined
                        // for i from 0 to 8.
                        case 15: {
                            int stageCount = GameScreen.levelCount();
                            byte count = this.canvas.getDifficulty() <= 0 ? (byte) 1 : this.canvas.getDifficulty();
                            short[] menu = new short[4 + stageCount];
                            initMenu(menu, 79);
                            for (int i = 0; i < count; ++i) {
                                switch (i) {
                                    case 0:
                                        appendItem(menu, 93);
                                        break;
                                    case 1:
                                        appendItem(menu, 68);
                                        break;
                                    case 2:
                                        appendItem(menu, 70);
                                        break;
                                    case 3:
                                        appendItem(menu, 195);
                                        break;
                                    case 4:
                                        appendItem(menu, 111);
                                        break;
                                    case 5:
                                        appendItem(menu, 112);
                                        break;
                                    case 6:
                                        appendItem(menu, 113);
                                        break;
                                    case 7:
                                        appendItem(menu, 114);
                                        break;
                                    case 8:
                                        appendItem(menu, 115);
                                        break;
                                }
                            }
                            items = menu;
                            menu[3] = 0;
                            break;
                        }
                        case 16:
                            this.canvas.playSound(13, -1);
                            break;
                        case 17: {
                            int x = getMenuX();
                            messageId = 83;
                            this.canvas.loadText(60, x);
                            break;
                        }
                        // Entry 21 is added only when 0 < difficulty < levelCount(). For example,
                        // difficulty 2 with 5 levels gives count 3 and the entries 21, 22 and 79;
                        // difficulty 0 gives count 2 and the entries 22 and 79.
                        case 19: {
                            int count = 1;
                            byte difficulty;
                            if ((difficulty = this.canvas.getDifficulty()) > 0 && difficulty < GameScreen.levelCount()) {
                                ++count;
                            }
                            ++count;
                            short[] menu = new short[count + 4];
                            initMenu(menu, 78);
                            if (difficulty > 0 && difficulty < GameScreen.levelCount()) {
                                appendItem(menu, 21);
                            }
                            appendItem(menu, 22);
                            appendItem(menu, 79);
                            items = menu;
                            int x = getMenuX();
                            messageId = 83;
                            this.canvas.loadText(60, x);
                            break;
                        }
                        // Loads the working values from the committed statics and starts the three
                        // arrow animations.
                        case 20: {
                            GameCanvas instance = this.canvas;
                            SpriteSheet spritesheet = instance.getUiAtlas();
                            this.pointsLeft = GameCanvas.getGoldValue();
                            this.attributeB = GameCanvas.highScore;
                            this.attributeA = GameCanvas.totalKills;
                            this.arrowLeft = new AnimationState(spritesheet);
                            this.arrowRight = new AnimationState(spritesheet);
                            this.arrowBlocked = new AnimationState(spritesheet);
                            this.arrowLeft.play(225, false);
                            this.arrowRight.play(226, false);
                            this.arrowBlocked.play(220, false);
                            break;
                        }
                        // Two-item list: 4 header slots plus entries 28 and 29.
                        case 21: {
                            short[] menu = new short[6];
                            initMenu(menu, 26);
                            appendItem(menu, 28);
                            appendItem(menu, 29);
                            items = menu;
                            break;
                        }
                    }
                }
                root = this.canvas;
                // The UI atlas animations advance on every active tick, whatever the state.
                root.getUiAtlas().advance(delta);
                switch (state) {
                    // Each splash state stays at least 3000 ms and then calls scheduleExit on
                    // every tick until updateInput takes the pending state. scheduleExit only
                    // restarts the fade when one is not already fading in.
                    case 6:
                        root.visible = false;
                        timer += delta;
                        if (timer > 3000) {
                            scheduleExit(7);
                        }
                        break;
                    case 7:
                        timer += delta;
                        if (timer > 3000) {
                            scheduleExit(8);
                        }
                        break;
                    case 8:
                        timer += delta;
                        if (timer > 3000) {
                            scheduleExit(9);
                        }
                        break;
                    case 9:
                        timer += delta;
                        // Sound 23 is restarted whenever it has stopped while the title or the
                        // main menu is shown.
                        if (!this.canvas.getSoundPlayer().isPlaying(23)) {
                            this.canvas.playSound(23, -1);
                        }
                        break;
                    case 10:
                        if (!root.isFading() && root.isFadeComplete()) {
                            root.setSoftKeys(64, 16);
                        }
                        if (!this.canvas.getSoundPlayer().isPlaying(23)) {
                            this.canvas.playSound(23, -1);
                        }
                        break;
                    case 13:
                    case 14:
                        this.canvas.updateScrollArrows(delta);
                        break;
                    case 16:
                        if (!this.canvas.getSoundPlayer().isPlaying(13)) {
                            this.canvas.playSound(13, -1);
                        }
                        break;
                    // Keeps ticking the more-games screen while it runs, and returns to the main
                    // menu once it stops.
                    case 18:
                        if (this.canvas.moreGamesScreen.isRunning()) {
                            this.canvas.moreGamesScreen.tick();
                            break;
                        }
                        requestState(10);
                        break;
                    // For the selected row, decreasing is allowed only above the committed value,
                    // and increasing only with points left and the value under 75. drawSlider
                    // reads the results.
                    case 20:
                        arrowLeft.advance(delta);
                        arrowRight.advance(delta);
                        arrowBlocked.advance(delta);
                        switch (row) {
                            case 0:
                                if (attributeA <= GameCanvas.totalKills) {
                                    canDecrease = false;
                                }
                                else {
                                    canDecrease = true;
                                }
                                if (pointsLeft > 0 && attributeA < 75) {
                                    canIncrease = true;
                                }
                                else {
                                    canIncrease = false;
                                }
                                break;
                            case 1:
                                if (attributeB <= GameCanvas.highScore) {
                                    canDecrease = false;
                                }
                                else {
                                    canDecrease = true;
                                }
                                if (pointsLeft > 0 && attributeB < 75) {
                                    canIncrease = true;
                                }
                                else {
                                    canIncrease = false;
                                }
                                break;
                        }
                        break;
                }
            }
            else {
                // Waits while the delay is above 0, and stops taking steps once progress reaches
                // 100. After the last step the delay is Integer.MAX_VALUE, which holds this branch
                // as well.
                if (this.delay > 0 || this.progress >= 100) {
                    this.delay -= delta;
                    return;
                }
                GameCanvas root = this.canvas;
                // Stage 0 to 3: image 49 is retried on each step until loadImage reports success.
                if (this.progress < 3) {
                    if (root.getUiAtlas().loadImage(root.getRootLayer(), 49)) {
                        this.progress = 3;
                    }
                }
                else if (this.progress < 15) {
                    ++this.progress;
                }
                else if (this.progress < 20) {
                    root.openMoreGames();
                    if (root.visible) {
                        if (root.getUiAtlas().loadImage(root.getRootLayer(), 35)) {
                            this.progress = 20;
                        }
                    }
                    else {
                        root.getUiAtlas().loadFrames(root.getRootLayer(), 16908736);
                        this.progress = 20;
                    }
                }
                else if (this.progress < 25) {
                    if (root.visible) {
                        if (root.getUiAtlas().loadImage(root.getRootLayer(), 59)) {
                            this.progress = 25;
                        }
                    }
                    else {
                        this.progress = 25;
                    }
                }
                else if (this.progress < 30) {
                    if (root.visible) {
                        if (root.getUiAtlas().loadImage(root.getRootLayer(), 37)) {
                            this.progress = 30;
                        }
                    }
                    else {
                        this.progress = 30;
                    }
                }
                else if (this.progress < 40) {
                    if (root.visible) {
                        if (root.getUiAtlas().loadImage(root.getRootLayer(), 77)) {
                            this.progress = 40;
                        }
                    }
                    else {
                        this.progress = 40;
                    }
                }
                else if (this.progress < 50) {
                    this.progress = 50;
                }
                else if (this.progress < 60) {
                    this.progress = 60;
                }
                else if (this.progress < 70) {
                    this.progress = 70;
                }
                else if (this.progress < 80) {
                    this.progress = 80;
                }
                else if (this.progress < 95) {
                    // Loads at most one flagged image per step. Entries without flag bit 2 are
                    // passed over without counting, so several may be passed in one step. An image
                    // that is not ready stops the loop so it is retried on the next step.
                    int loaded = 0;
                    while (loaded < 1 && this.tableIndex < GameCanvas.resourceTableSize) {
                        int offset = this.tableIndex << 1;
                        int id = GameCanvas.resourceTable[offset];
                        int flags = GameCanvas.resourceTable[offset + 1];
                        boolean notReady = false;
                        if ((flags & 2) != 0) {
                            if (root.getUiAtlas().loadImage(root.getRootLayer(), id)) {
                                ++loaded;
                            }
                            else {
                                notReady = true;
                            }
                        }
                        if (!notReady) {
                            ++this.tableIndex;
                        }
                        else {
                            break;
                        }
                        // Maps table progress onto 80..95. For example, tableIndex 6 of 10 gives
                        // 80 + 15 * 6 / 10 = 89. When the table is done this reaches 95 and the
                        // finishing step runs. A table size of 0 would divide by zero.
                        this.progress = 80 + 15 * this.tableIndex / GameCanvas.resourceTableSize;
                    }
                }
                else {
                    // Finishing step. With exitTarget -1, a visible canvas opens confirmation 1
                    // and otherwise the main menu, state 10, is scheduled; any other exitTarget is
                    // scheduled directly. Then ready is set and a fade out starts.
                    root.getUiAtlas().finishLoading(root.getRootLayer());
                    this.canvas.loadSounds();
                    if (this.exitTarget == -1) {
                        if (root.visible) {
                            startChoice(1);
                        }
                        else {
                            scheduleExit(10);
                        }
                    }
                    else {
                        scheduleExit(this.exitTarget);
                    }
                    this.progress = 100;
                    this.ready = true;
                    root.setFadeRegion(0, ((Displayable) root).getWidth(), ((Displayable) root).getHeight());
                    root.startFadeOut();
                }
                // Sets the pause before the next step: 64 ms while loading continues, or the
                // largest int once it has finished.
                if (this.progress < 100) {
                    this.delay = 64;
                }
                else {
                    this.delay = Integer.MAX_VALUE;
                }
            }
        }
        catch (Exception e) {
            new StringBuffer().append("-----E1:").append(e).toString();
        }
    }

    /**
     * Queues a state for update and sets soft keys at once from the target. States with no case
     * here, such as 2, 6, 7, 8 and 18, pass 0 and 0. Requesting the current state does nothing,
     * and a second request before update runs replaces the first.
     */
    private void requestState(int i) {
        if (this.state != i) {
            this.nextState = i;
            GameCanvas root = this.canvas;
            int availableKeys = 0;
            int excludedKeys = 0;
            switch (this.nextState) {
                case 4:
                    availableKeys = 16;
                    excludedKeys = 0;
                    break;
                case 5:
                    availableKeys = 128;
                    excludedKeys = 256;
                    break;
                case 9:
                    availableKeys = 16;
                    excludedKeys = 64;
                    break;
                case 10:
                    availableKeys = 16;
                    excludedKeys = 64;
                    break;
                case 11:
                    availableKeys = 16;
                    excludedKeys = 4;
                    break;
                case 12:
                    availableKeys = 16;
                    excludedKeys = 4;
                    break;
                case 13:
                    availableKeys = 0;
                    excludedKeys = 4;
                    break;
                case 14:
                    availableKeys = 0;
                    excludedKeys = 4;
                    break;
                case 15:
                    availableKeys = 16;
                    excludedKeys = 4;
                    break;
                case 16:
                    availableKeys = 16;
                    excludedKeys = 0;
                    break;
                case 17:
                    availableKeys = 16;
                    excludedKeys = 0;
                    break;
                case 19:
                    availableKeys = 16;
                    excludedKeys = 4;
                    break;
                case 20:
                    availableKeys = 16;
                    excludedKeys = 0;
                    break;
                case 21:
                    availableKeys = 16;
                    excludedKeys = 4;
                    break;
                case 22:
                    availableKeys = 16;
                    excludedKeys = 0;
                    break;
            }
            root.setSoftKeys(excludedKeys, availableKeys);
        }
    }

    /**
     * Opens confirmation dialog n: messageId becomes the box title and loadText receives the body
     * id and getMenuX(), which is 10 larger for choice 4. It then records n and queues state 5. An
     * unknown n returns before anything changes.
     */
    private void startChoice(int n) {
        GameCanvas root = GameCanvas.getInstance();
        int menuX = getMenuX();
        switch (n) {
            case 1:
                // Only choice 1 clears root.visible.
                root.visible = false;
                messageId = 40;
                root.loadText(41, menuX);
                break;
            case 2:
                messageId = 43;
                root.loadText(46, menuX);
                break;
            case 3:
                messageId = 35;
                root.loadText(36, menuX);
                break;
            case 4:
                messageId = 38;
                root.loadText(39, menuX + 10);
                break;
            case 5:
                messageId = 182;
                root.loadText(181, menuX);
                break;
            default:
                return;
        }
        choice = n;
        requestState(5);
        keyChanged = false;
    }

    /**
     * Screen width minus 60; on a screen 176 wide this is 116, which is 24 less than the message
     * box width of 176 - 36 = 140.
     */
    public static int getMenuX() {
        return ((Displayable) GameCanvas.getInstance()).getWidth() - 36 - 24;
    }

    /**
     * Box height grows 11 pixels per getLastResult(), so 3 gives 38. The loaded text is drawn at
     * the horizontal centre of the panel and the vertical middle of its content area, both set by
     * drawPanel.
     */
    private static void drawMessageBox(Graphics graphics) {
        GameCanvas root = GameCanvas.getInstance();
        int boxWidth = ((Displayable) GameCanvas.getInstance()).getWidth() - 36;
        int boxHeight = 5 + 11 * root.getLastResult();
        drawCenteredRow(graphics, messageId, boxHeight, boxWidth, true);
        int ty = contentTop + (contentHeight >> 1);
        root.applyFont();
        root.drawLoadedText(textX, ty, 3);
    }

    /**
     * Lets other code draw a message box with a different title id. The id stays in messageId for
     * later boxes.
     */
    public static void drawMessage(Graphics graphics, int nextId) {
        messageId = nextId;
        drawMessageBox(graphics);
    }

    /**
     * Stores the panel derived from the margins and fills it when asked. With a title, a 10-pixel
     * bar and two lines are drawn, and the content area starts 11 pixels below panelTop and is 12
     * pixels shorter. For example, height 208 with topY 40 and bottomMargin 40 gives panelHeight
     * 128, a bottom line at 167, contentTop 51 and contentHeight 116.
     */
    public static void drawPanel(Graphics graphics, int titleId, int topY, int rightMargin, int bottomMargin, int leftX, boolean fillBg) {
        GameCanvas root;
        SpriteSheet spritesheet = (root = GameCanvas.getInstance()).getUiAtlas();
        MenuScreen.panelTop = topY;
        MenuScreen.panelLeft = leftX;
        MenuScreen.panelHeight = ((Displayable) root).getHeight() - topY - bottomMargin;
        MenuScreen.panelWidth = ((Displayable) root).getWidth() - rightMargin - leftX;
        MenuScreen.textX = (MenuScreen.panelWidth >> 1) + MenuScreen.panelLeft;
        if (fillBg) {
            spritesheet.setColor(graphics, 0);
            graphics.fillRect(0, MenuScreen.panelTop, ((Displayable) root).getWidth(), MenuScreen.panelHeight);
        }
        if (titleId != 0) {
            spritesheet.setColor(graphics, 8);
            graphics.fillRect(0, MenuScreen.panelTop, ((Displayable) root).getWidth(), 10);
            root.drawTextById(titleId, MenuScreen.textX, MenuScreen.panelTop + 10, 33);
            spritesheet.setColor(graphics, 8);
            graphics.drawLine(0, MenuScreen.panelTop, ((Displayable) root).getWidth(), MenuScreen.panelTop);
            int bottomY = MenuScreen.panelTop + MenuScreen.panelHeight - 2 + 1;
            // Keeps the bottom line at least 16 pixels above the bottom of the screen.
            if (bottomY > ((Displayable) root).getHeight() - 16) {
                bottomY = ((Displayable) root).getHeight() - 16;
            }
            graphics.drawLine(0, bottomY, ((Displayable) root).getWidth(), bottomY);
            contentTop = MenuScreen.panelTop + 10 + 1;
            contentHeight = MenuScreen.panelHeight - 10 - 2;
        }
        else {
            contentTop = MenuScreen.panelTop;
            contentHeight = MenuScreen.panelHeight;
        }
    }

    /**
     * Computes the same statics as drawPanel with fixed 13-pixel side margins, but draws nothing.
     */
    public static void setPanelLayout(int titleId, int baseOffset, int screenHeightOverride, int bottomOffset) {
        Displayable root = GameCanvas.getInstance();
        MenuScreen.panelTop = baseOffset;
        MenuScreen.panelLeft = 13;
        MenuScreen.panelHeight = root.getHeight() - baseOffset - bottomOffset;
        MenuScreen.panelWidth = root.getWidth() - 13 - 13;
        MenuScreen.textX = (MenuScreen.panelWidth >> 1) + MenuScreen.panelLeft;
        if (titleId != 0) {
            contentTop = MenuScreen.panelTop + 10 + 1;
            contentHeight = MenuScreen.panelHeight - 10 - 2;
        }
        else {
            contentTop = MenuScreen.panelTop;
            contentHeight = MenuScreen.panelHeight;
        }
    }

    /**
     * Centers the box in the screen height minus 15. On a screen 176 by 208 with bodyHeight 55 and
     * boxWidth 88, boxHeight is 67 and topY and bottomMargin are both (193 - 67) >> 1 = 63. The
     * side margins are 44, so panelWidth is 88 and textX is 88.
     */
    private static void drawCenteredRow(Graphics graphics, int titleId, int bodyHeight, int boxWidth, boolean fillBg) {
        Displayable root;
        int screenHeight = (root = GameCanvas.getInstance()).getHeight() - 15;
        int boxHeight = bodyHeight + 10 + 2;
        int topY = 0 + (screenHeight - boxHeight >> 1);
        int bottomMargin = screenHeight - boxHeight >> 1;
        int sideMargin = root.getWidth() - boxWidth >> 1;
        drawPanel(graphics, titleId, topY, sideMargin, bottomMargin, sideMargin, fillBg);
    }

    /**
     * Places the panel at the given left and top; the bottom margin is chosen so the panel height
     * comes out as bodyHeight + 12 + 15.
     */
    private static void drawCenteredBox(Graphics graphics, int titleId, int leftOffset, int topOffset, int bodyHeight, int boxWidth, boolean fillBg) {
        Displayable root;
        int bottomMargin = (root = GameCanvas.getInstance()).getHeight() - 15 - topOffset - (bodyHeight + 10 + 2);
        drawPanel(graphics, titleId, topOffset, root.getWidth() - (leftOffset + boxWidth), bottomMargin, leftOffset, fillBg);
    }

    /**
     * Box width is the widest label plus 30, with a minimum of 90. The height allows 10 pixels per
     * language plus 10. The highlighted language gets a frame 8 pixels wider than its label.
     */
    private void drawMenuList(Graphics graphics, boolean unusedFlag) {
        GameCanvas root = this.canvas;
        TextBuffer[] texts = this.labels;
        int count = texts.length;
        int maxWidth = 0;
        for (int i = count - 1; i >= 0; --i) {
            int width;
            if ((width = MenuModel.getLabelWidth(texts[i])) > maxWidth) {
                maxWidth = width;
            }
        }
        maxWidth += 30;
        int boxWidth = maxWidth < 90 ? 90 : maxWidth;
        int boxHeight = 10 + count * 10;
        drawCenteredBox(graphics, 37, ((Displayable) root).getWidth() - boxWidth >> 1, ((Displayable) root).getHeight() - boxHeight >> 1, boxHeight, boxWidth, false);
        int y = contentTop + 5;
        int x = textX;
        int selected = MenuModel.getSelectedIndex();
        for (int i = 0; i < count; i++) {
            if (selected == i) {
                int frameWidth = MenuModel.getLabelWidth(texts[i]) + 8;
                drawRoundedFrame(graphics, x - (frameWidth >> 1), y, frameWidth, 500, false);
                root.drawText(texts[i], x, y + 5, 3);
            }
            else {
                root.drawText(texts[i], x, y + 5, 3);
            }
            y += 10;
        }
    }

    /**
     * Back mapping: the stage list returns to menu 19, and menus 19, 21 and 11 return to the main
     * menu. Back from the main menu or the title opens the exit confirmation, and state 12 returns
     * to the options. Other states ignore back.
     */
    private void goBack() {
        switch (state) {
            case 15:
                GameCanvas.clearActionState();
                requestState(19);
                break;
            case 21:
                GameCanvas.clearActionState();
                requestState(10);
                break;
            case 19:
                GameCanvas.clearActionState();
                requestState(10);
                break;
            case 11:
                requestState(10);
                break;
            case 10:
            case 9:
                startChoice(2);
                break;
            case 12:
                requestState(11);
                break;
        }
    }

    /**
     * Acts on the selected entry id n, with a separate meaning for each state. In state 15 the
     * selected index itself is passed to setMenuIndex, so index 0 opens the first stage.
     */
    private void handleAction(int n) {
        switch (state) {
            case 15:
                this.canvas.tickCount = 0;
                this.canvas.setMenuIndex(items[3]);
                this.subState = 2;
                requestState(2);
                break;
            case 21:
                // Each entry prepares its content with drawMenuItem before the item view, state
                // 14, is shown.
                switch (n) {
                    case 28:
                        this.canvas.drawMenuItem(58, 28);
                        break;
                    case 29:
                        this.canvas.drawMenuItem(59, 29);
                        break;
                }
                requestState(14);
                break;
            case 19:
                switch (n) {
                    // Entry 21 continues at the current difficulty index. Entry 22 starts over,
                    // asking first through choice 4 when the difficulty is above 0 and otherwise
                    // opening menu index 0 directly. Entry 79 opens the stage list.
                    case 21:
                        this.canvas.tickCount = 1;
                        byte selectedDiff = this.canvas.getDifficulty();
                        this.canvas.setMenuIndex(selectedDiff);
                        this.subState = 2;
                        requestState(2);
                        break;
                    case 22:
                        if (this.canvas.getDifficulty() > 0) {
                            this.canvas.tickCount = 1;
                            startChoice(4);
                            break;
                        }
                        this.canvas.tickCount = 1;
                        this.canvas.setMenuIndex(0);
                        this.subState = 2;
                        requestState(2);
                        break;
                    case 79:
                        requestState(15);
                        break;
                }
                break;
            case 11:
                switch (n) {
                    // Toggles the sound player. Turning it off stops all sounds; turning it on
                    // plays sound 3.
                    case 30:
                        this.canvas.getSoundPlayer().setEnabled(!this.canvas.getSoundPlayer().isEnabled());
                        if (!this.canvas.getSoundPlayer().isEnabled()) {
                            this.canvas.stopSounds();
                            break;
                        }
                        this.canvas.playSound(3, 1);
                        break;
                    case 31:
                        this.canvas.setSoundOn(!this.canvas.isSoundOn());
                        this.canvas.vibrate(150);
                        break;
                    case 32:
                        this.canvas.setVibrateOn(!this.canvas.isVibrateOn());
                        break;
                    case 35:
                        startChoice(3);
                        break;
                    case 37:
                        requestState(12);
                        break;
                }
                break;
            case 10:
            case 9:
                // Main menu entries: each one either opens a submenu state or a confirmation.
                // Entry 27 saves settings and data and then hands control to the more-games screen
                // in state 18.
                switch (n) {
                    case 24:
                        requestState(13);
                        break;
                    case 26:
                        requestState(21);
                        break;
                    case 23:
                        requestState(19);
                        break;
                    case 25:
                        requestState(11);
                        break;
                    case 14:
                        startChoice(2);
                        break;
                    case 27:
                        this.canvas.stopSounds();
                        this.canvas.saveSettings();
                        this.canvas.saveGameData();
                        MenuModel.setMode(3);
                        this.canvas.moreGamesScreen.open();
                        requestState(18);
                        break;
                }
                break;
        }
    }

    /**
     * Requires items to hold at least one entry: the confirm path indexes items[items[3] + 4], and
     * the selection steps take a modulo by the count. Back and confirm are tested separately, so
     * one call can act on both.
     */
    private void handleInput(int keyMask, int keyCode) {
        GameCanvas canvas = this.canvas;
        if (keyCode == 64 || keyCode == 4) {
            GameCanvas.clearActionState();
            goBack();
        }
        if (keyCode == 16 || (keyMask & 4128) != 0) {
            GameCanvas.clearActionState();
            GameCanvas.clearKeyFlags(4128);
            handleAction(items[items[3] + 4]);
        }
        else if ((keyMask & 8196) != 0) {
            GameCanvas.clearKeyFlags(8196);
            previousSelection(items);
        }
        else if ((keyMask & 16640) != 0) {
            GameCanvas.clearKeyFlags(16640);
            nextSelection(items);
        }
        canvas.ensureVisible(items[3]);
    }

    /**
     * Builds the main menu with 5 entries, or 6 when more games is available; the optional entry
     * 27 comes just before entries 24 and 14.
     */
    private void buildMenu() {
        int n = 5 + (this.canvas.moreGamesScreen.isAvailable() ? 1 : 0);
        short[] array = newMenuArray(n);
        initMenu(array, 20);
        appendItem(array, 23);
        appendItem(array, 25);
        appendItem(array, 26);
        if (this.canvas.moreGamesScreen.isAvailable()) {
            appendItem(array, 27);
        }
        appendItem(array, 24);
        appendItem(array, 14);
        this.items = array;
    }

    /**
     * Restores the title scroll values and rebuilds the main menu, which also resets its selection
     * to 0.
     */
    private void resetScroll() {
        this.savedScrollX = 40;
        this.savedScrollY = 4;
        buildMenu();
    }

    /**
     * Adds the 4 header slots described at the items field.
     */
    public static short[] newMenuArray(int n) {
        return new short[4 + n];
    }

    /**
     * Empties the menu: count, selection and value flags go to 0. The caller must size the array
     * for every entry it will append.
     */
    public static void initMenu(short[] array, int titleId) {
        array[1] = (short) titleId;
        array[0] = 0;
        array[3] = 0;
        array[2] = 0;
    }

    /**
     * Stores the id in the next slot and clears that slot's value flag. Appending past the end of
     * the array throws ArrayIndexOutOfBoundsException before the count changes.
     */
    public static void appendItem(short[] array, int itemId) {
        short index = array[0];
        array[4 + index] = (short) itemId;
        array[0]++;
        array[2] &= 65535 ^ 1 << index;
    }

    /**
     * Sets or clears the value flag for the slot. The flags are a short, so only entries 0 to 15
     * can hold one.
     */
    public static void addItem(final short[] array, final int itemId, final boolean hasValue) {
        short index = array[0];
        array[4 + index] = (short) itemId;
        if (hasValue) {
            array[2] |= 1 << index;
        }
        else {
            array[2] &= 65535 ^ 1 << index;
        }
        array[0]++;
    }

    /**
     * Id of the selected entry.
     */
    public static short currentItem(final short[] array) {
        return array[4 + array[3]];
    }

    public static void resetSelection(final short[] array) {
        array[3] = 0;
    }

    /**
     * Searches from the last entry down and selects the last one whose id is 48, or index 0 when
     * none matches.
     */
    public static void selectItem(final short[] array, final short n) {
        for (int i = array[0] - 1; i >= 0; --i) {
            if (array[4 + i] == 48) {
                array[3] = (short) i;
                return;
            }
        }
        array[3] = 0;
    }

    /**
     * Wraps forward: with 5 entries, index 4 becomes 0. An empty menu would divide by zero.
     */
    public static void nextSelection(final short[] array) {
        array[3] = (short) ((array[3] + 1) % array[0]);
    }

    /**
     * Adding the count before subtracting keeps the value non-negative: with 5 entries, (0 + 5 -
     * 1) % 5 = 4.
     */
    public static void previousSelection(final short[] array) {
        array[3] = (short) ((array[3] + array[0] - 1) % array[0]);
    }

    /**
     * Draws a frame 10 pixels high and a line at its vertical middle from the left edge of the
     * screen. The line continues on the right to the panel's right edge when extendToPanel is
     * true, or to the screen edge otherwise.
     */
    private static void drawRoundedFrame(final Graphics graphics, final int x, final int y, final int width,
            final int unusedArg, final boolean extendToPanel) {
        final GameCanvas instance = GameCanvas.getInstance();
        final Displayable displayable = instance;
        instance.getUiAtlas().setColor(graphics, 9);
        graphics.drawRoundRect(x, y, width, 10, 3, 3);
        graphics.drawLine(0, y + 5, x, y + 5);
        if (extendToPanel) {
            graphics.drawLine(x + width, y + 5, MenuScreen.panelWidth + MenuScreen.panelLeft, y + 5);
        }
        else {
            graphics.drawLine(x + width, y + 5, displayable.getWidth(), y + 5);
        }
    }

    /**
     * Sets the scroll values to 40 and 4 and draws without filling the background.
     */
    private static void drawListFromStart(final Graphics graphics, final short[] array) {
        MenuScreen.scrollX = 40;
        MenuScreen.scrollY = 4;
        drawListBody(graphics, array, 500, true, false);
    }

    /**
     * Public entry that fills the panel background before drawing the list.
     */
    public static void drawList(final Graphics graphics, final short[] array) {
        drawListBody(graphics, array, 500, true, true);
    }

    /**
     * The box is half the screen wide and 10 pixels tall per entry. Rows outside scrollOffset to
     * scrollOffset + visibleRows are skipped without moving y, so the first visible row always
     * sits at contentTop + 5. The frame line extends to the panel only when not every row fits.
     */
    private static void drawListBody(final Graphics graphics, final short[] array, final int unusedArg, final boolean unusedFlag,
            final boolean fillBg) {
        final GameCanvas instance = GameCanvas.getInstance();
        final short count = array[0];
        final int halfWidth = ((Displayable) instance).getWidth() >> 1;
        drawCenteredRow(graphics, array[1], 5 + count * 10, halfWidth, fillBg);
        instance.setListBoundsNoText(MenuScreen.panelWidth, MenuScreen.contentHeight, count);
        instance.drawScrollbar(graphics, MenuScreen.panelLeft, MenuScreen.contentTop);
        int y = MenuScreen.contentTop + 5;
        final int x = MenuScreen.textX;
        final short selected = array[3];
        for (int i = 0; i < count; i++) {
            if (instance.scrollOffset <= i && i < instance.scrollOffset + instance.visibleRows) {
                short itemId = array[i + 4];
                if (selected == i) {
                    drawRoundedFrame(graphics, x - ((GameCanvas.getTextWidth(itemId) >> 1) + 4), y,
                            GameCanvas.getTextWidth(itemId) + 8, 500, instance.visibleRows < instance.listTotal);
                    instance.drawTextById(itemId, x, y + 5, 3);
                }
                else if (itemId == 27) {
                    instance.drawTextById(itemId, x, y + 5, 3);
                }
                else {
                    instance.drawTextById(itemId, x, y + 5, 3);
                }
                y += 10;
            }
        }
    }

    /**
     * Entries with a value flag show the label and the on or off text as one centered group. For a
     * label 40 wide and a value 20 wide, width becomes 48, labelX is x - 34 and valueX is x + 14,
     * and the selection frame starts at x - 38 and is 76 wide. An entry without a value uses a
     * frame 8 pixels wider than its label.
     */
    public static void drawListWithValues(final Graphics graphics, final short[] array, final boolean fillBg,
            final boolean unusedFlag) {
        final GameCanvas instance = GameCanvas.getInstance();
        final short count = array[0];
        int maxWidth = 0;
        for (int i = array[0] - 1; i >= 0; --i) {
            final int textWidth = GameCanvas.getTextWidth(array[i + 4]);
            if (textWidth > maxWidth) {
                maxWidth = textWidth;
            }
        }
        final int paddedWidth = maxWidth + 30;
        final int boxWidth = (paddedWidth < 90) ? 90 : paddedWidth;
        final int boxHeight = 5 + count * 10;
        final int left = ((Displayable) instance).getWidth() - boxWidth >> 1;
        // The box is centered and then raised by 15 pixels.
        final int top = (((Displayable) instance).getHeight() - boxHeight >> 1) - 15;
        drawCenteredBox(graphics, array[1], left, top, boxHeight, boxWidth, fillBg);
        final int x = MenuScreen.textX;
        int y = MenuScreen.contentTop + 5;
        final short selected = array[3];
        for (int j = 0; j < count; ++j) {
            final short itemId = array[j + 4];
            final boolean hasValue = (array[2] & 1 << j) != 0;
            int width = GameCanvas.getTextWidth(itemId);
            if (!hasValue) {
                if (selected == j) {
                    instance.drawTextById(itemId, x, y + 5, 3);
                }
                else {
                    instance.drawTextById(itemId, x, y + 5, 3);
                }
            }
            else {
                int valueId;
                switch (itemId) {
                    case 30:
                        valueId = (instance.getSoundPlayer().isEnabled() ? 33 : 34);
                        break;
                    case 31:
                        valueId = (instance.isSoundOn() ? 33 : 34);
                        break;
                    case 32:
                        valueId = (instance.isVibrateOn() ? 33 : 34);
                        break;
                    default:
                        valueId = -1;
                        break;
                }
                width += 8;
                final int valueWidth = GameCanvas.getTextWidth(valueId);
                final int labelX = x - (width + valueWidth >> 1);
                final int valueX = labelX + width;
                width += valueWidth;
                if (selected == j) {
                    instance.drawTextById(itemId, labelX, y + 5, 6);
                    instance.drawTextById(valueId, valueX, y + 5, 6);
                }
                else {
                    instance.drawTextById(itemId, labelX, y + 5, 6);
                    instance.drawTextById(valueId, valueX, y + 5, 6);
                }
            }
            if (selected == j) {
                final int frameX = x - ((width >> 1) + 4);
                width += 8;
                drawRoundedFrame(graphics, frameX, y, width, 500, false);
            }
            y += 10;
        }
    }

    /**
     * Records the target and starts a full-screen fade in unless one is already fading in.
     * updateInput takes pendingExit once that fade completes.
     */
    private void scheduleExit(int n) {
        this.pendingExit = n;
        if (!super.canvas.isFadingIn()) {
            super.canvas.setFadeRegion(0, ((Displayable) super.canvas).getWidth(), ((Displayable) super.canvas).getHeight());
            super.canvas.startFadeIn();
        }
    }

    // Segmented bar: currentValue is drawn first in currentColor, baseValue on top in baseColor.
    private void drawSlider(Graphics graphics, int x, int y, int width, int height, int baseValue, int currentValue,
            int maxValue, int segments, boolean selected, int baseColor, int currentColor) {
        // An arrow's width is reserved on each side of the bar. The frame, the inner fill and the
        // segment bar are each inset a little further inside.
        GameCanvas root = super.canvas;
        SpriteSheet spritesheet;
        int arrowWidth = (spritesheet = root.getUiAtlas()).spriteWidth(225, 0);
        int frameX = x + arrowWidth;
        int frameWidth = width - (arrowWidth << 1) - 1;
        int innerX = frameX + 2;
        int innerWidth = frameWidth - 3;
        int innerY = y + 2;
        int barX = innerX + 1;
        int barWidth = innerWidth - 1;
        int barY = innerY + 1;
        // maxValue must be at least segments, or perSegment becomes 0 and the divisions below
        // fail.
        int perSegment = maxValue / segments;
        if (selected) {
            spritesheet.setColor(graphics, 2);
            graphics.drawRect(frameX, y, frameWidth, 10);
            if (this.canDecrease) {
                this.arrowLeft.draw(graphics, x, y);
            }
            if (this.canIncrease) {
                this.arrowRight.draw(graphics, frameX + frameWidth + 1, y);
            }
        }
        spritesheet.setColor(graphics, 14);
        graphics.fillRect(innerX, innerY, innerWidth, 7);
        // Splits barWidth into equal segments with 1-pixel gaps and centers any leftover pixels.
        // With a barWidth of 100 and 5 segments, each segment is 19 wide and the margin is 0. A
        // value of 37 with perSegment 15 fills 2 segments and 19 * 7 / 15 = 8 pixels of the third.
        int segmentWidth = (barWidth - (segments - 1)) / segments;
        int margin = barWidth - (segmentWidth * segments + (segments - 1)) >> 1;
        int segmentX = barX + margin;
        int fullSegments = currentValue / perSegment;
        int partialWidth = segmentWidth * (currentValue % perSegment) / perSegment;
        for (int i = 0; i < segments; i++) {
            spritesheet.setColor(graphics, 17);
            graphics.fillRect(segmentX, barY, segmentWidth, 5);
            spritesheet.setColor(graphics, currentColor);
            if (fullSegments > i) {
                graphics.fillRect(segmentX, barY, segmentWidth, 5);
            }
            else if (fullSegments == i) {
                graphics.fillRect(segmentX, barY, partialWidth, 5);
            }
            segmentX += segmentWidth + 1;
        }
        // Second pass over the same segment positions, drawing baseValue in baseColor on top of
        // the current value.
        segmentX = barX + margin;
        fullSegments = baseValue / perSegment;
        partialWidth = segmentWidth * (baseValue % perSegment) / perSegment;
        for (int i = 0; i < segments; i++) {
            spritesheet.setColor(graphics, baseColor);
            if (fullSegments > i) {
                graphics.fillRect(segmentX, barY, segmentWidth, 5);
            }
            else if (fullSegments == i) {
                graphics.fillRect(segmentX, barY, partialWidth, 5);
            }
            segmentX += segmentWidth + 1;
        }
    }
}
