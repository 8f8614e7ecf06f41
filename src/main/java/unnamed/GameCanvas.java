/*
 * Acts as the single game canvas. The constructor loads the UI sprite sheet, restores progress and
 * settings from two record stores, and reads the language header and font. It then blocks until
 * the first image group has loaded. Key events from the display thread are mapped to bit flags and
 * queued. update(delta) drains that queue into the shared static keyFlags and actionState,
 * advances any fade and drives the current Screen, while paint draws that screen and then the fade
 * overlay. switchScreen replaces the Screen. createInstance must run before getInstance returns
 * anything but null, and start() creates and starts a GameThread.
 */
package unnamed;

import com.ea.wolverine.WolverineApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas {
    private WolverineApp app;
    /**
     * Set true by start and cleared by stopAndSave or stopRunning; paint draws the screen only
     * while it is true.
     */
    private boolean running;
    private Screen screen;
    /**
     * Set by pause, and cleared by resume and openStartScreen.
     */
    private boolean paused;
    private RootLayer rootLayer = null;
    private SpriteSheet uiAtlas = null;
    public boolean visible = true;
    /**
     * Kept no higher than GameScreen.levelCount() - 1 by setMenuIndex.
     */
    private int menuIndex;
    public int tickCount;
    private static GameCanvas instance = null;
    private Thread gameThread = null;
    /**
     * Set by markPainting and cleared only at the end of paint.
     */
    private boolean painting = false;
    /**
     * Accumulates the raw frame delta before update clamps it, so it keeps real elapsed
     * milliseconds.
     */
    public static long totalTime = 0L;
    /**
     * Bitmask of keys currently held, using the bits produced by mapKeyCode; it is static so
     * screens can consume keys through clearKeyFlags.
     */
    private static int keyFlags = 0;
    /**
     * Becomes 4 while the 0x80000 key is down, or the soft key action stored for 0x40000 or
     * 0x20000; it is reset to 0 when any of those three is released.
     */
    private static int actionState = 0;
    /**
     * Holds up to 8 pending events: a positive entry is a press and a negative entry is a release
     * of that bit; events beyond 8 are dropped until update empties it.
     */
    private int[] keyQueue;
    private int keyQueueSize;
    public int lastKey = 0;
    private int softKeyLeft;
    private int softKeyRight;
    private Object fontData;
    private Image fontImage;
    /**
     * Shared scratch buffer for drawBitmapText and drawTextById; drawString replaces it with a new
     * buffer each call.
     */
    private static TextBuffer textBuffer = new TextBuffer();
    public int headerVersion;
    /**
     * Allocated with 2600 bytes only around loadResource calls and set back to null afterwards;
     * loadResource needs it to be non-null.
     */
    private static byte[] resourceBuffer;
    private int lastResult = 0;
    private static TextBuffer currentText;
    /**
     * Filled by MenuModel.layoutText; element 0 holds the row count that loadText returns, and
     * drawing passes row indexes starting at 1.
     */
    private static short[] resultBuffer = new short[255];
    // Pairs of resource id and group mask
    public static final int[] resourceTable;
    /**
     * The entry count is half the array length. A group mask selects an entry when the AND with
     * the entry's mask is non-zero. For example, the constructor's mask 0x1000001 matches 0x4E
     * (0x5000002 shares bit 24) and 0x31 (4097 = 0x1001 shares bit 0). The final 0, 0 pair matches
     * no mask.
     */
    public static final byte resourceTableSize = (byte)((resourceTable = new int[]{
        0x4E, 0x5000002, 0x3E, 2, 0x3F, 2, 0x3D, 2, 0x40, 2,
        0x3C, 2, 0x52, 4, 0x53, 4, 0x54, 4, 0x55, 4,
        0x56, 4, 0x57, 4, 0x58, 4, 0x59, 4, 0x5A, 4,
        0x5B, 4, 0x5C, 4, 0x5D, 4, 0x5E, 4, 0x5F, 4,
        0x60, 4, 0x61, 4, 0x62, 4, 0x63, 4, 0x64, 4,
        0x65, 4, 0x66, 4, 0x67, 4, 0x68, 4, 0x69, 4,
        0x6B, 4, 0x6C, 4, 0x6D, 4, 0x6E, 4, 0x6F, 4,
        0x15, 0x800000, 0x26, 256, 0x4F, 0x200000, 0x51, 0x200000,
        0x50, 0x200000, 0x31, 4097, 0x28, 4096, 0x24, 16384,
        0x2A, 0x20000, 0x2E, 1048576, 0x2F, 524288, 0x2D, 65536,
        0x2B, 32768, 0x2C, 8192, 0x41, 4194304, 0x42, 262144,
        7, 262272, 0x49, 8, 0x44, 8, 0x4A, 8,
        0x47, 8, 0x43, 8, 0x45, 8, 0x48, 8,
        0x46, 8, 0x4C, 8, 0x4B, 16, 0x29, 32,
        8, 32, 9, 32, 10, 32, 11, 32,
        12, 32, 13, 32, 14, 32, 15, 32,
        16, 32, 17, 32, 18, 32, 19, 32,
        20, 32, 0x70, 32, 0x1A, 64, 0x17, 64,
        0x1C, 64, 0x18, 64, 0x19, 64, 0x1B, 64,
        0x1D, 64, 0x1E, 128, 0x1F, 128, 0x20, 128,
        0x21, 128, 0x22, 128, 0x30, 0x2000000, 0x6A, 128,
        6, 128, 0, 0
    }).length >> 1);
    private FadeOverlay fadeOverlay = new FadeOverlay();
    private boolean fadeActive;
    /**
     * Used as the overlay colour, from 0 to 0xffffff; fadeDirection is +1 while it rises and -1
     * while it falls.
     */
    private int fadeLevel;
    private int fadeDirection;
    private int fadeSpeed;
    /**
     * While this is non-null and reports blocking, keyPressed stores raw key codes in lastKey
     * instead of queuing them.
     */
    public Overlay moreGamesScreen;
    private int panelStyle;
    /**
     * visibleRows, listTotal and scrollOffset are counted in text rows; the list fields are set by
     * setListBounds or setListBoundsNoText.
     */
    public int visibleRows;
    private int listWidth;
    public int listTotal;
    public int scrollOffset;
    private int listStartX;
    private int listHeight;
    private AnimationState upButton = null;
    private AnimationState downButton = null;
    /**
     * -1 means no language has been chosen yet, which makes openStartScreen open the menu with
     * subtype 4.
     */
    private byte languageIndex = -1;
    private boolean lastPage = false;
    private boolean vibrateOn;
    private boolean soundOn;
    private byte difficulty;
    /**
     * playerGold, playerEnergy and pendingGold are saved with writeByte and read back with
     * readByte, so only values from -128 to 127 survive a save and reload.
     */
    public static int playerGold;
    public static int pendingGold;
    public static int playerEnergy;
    public static int highScore;
    public static int totalKills;
    /**
     * -1 means the last updatePendingGold call raised no energy level.
     */
    public static int levelUpIndex = -1;
    private SoundPlayer soundPlayer;
    /**
     * Last id passed to playSound; -1 after stopSounds.
     */
    private int lastSoundId = -1;

    public final RootLayer getRootLayer() {
        return rootLayer;
    }

    public final SpriteSheet getUiAtlas() {
        return uiAtlas;
    }

    public final int getHalfWidth() {
        return getWidth() >> 1;
    }

    public final int getHalfHeight() {
        return getHeight() >> 1;
    }

    /**
     * Runs the whole constructor, including blocking resource loads, before getInstance can return
     * the canvas.
     */
    public static void createInstance(WolverineApp app) {
        instance = new GameCanvas(app);
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    private GameCanvas(WolverineApp app) {
        this.app = app;
        running = false;
        keyQueue = new int[8];
        keyQueueSize = 0;
        rootLayer = new RootLayer();
        uiAtlas = new SpriteSheet();
        soundPlayer = new SoundPlayer(rootLayer);
        // The atlas frames are loaded before anything else because the sound player,
        // waitForResources and every sprite draw use this sheet.
        uiAtlas.loadFrames(rootLayer, 0x10201C0);
        uiAtlas.bind(rootLayer);
        // Defaults are set first, so fields keep sensible values when the saved record is missing
        // or cannot be read.
        resetGameData();
        // saved progress
        RecordStore dataStore = null;
        ByteArrayInputStream dataBytes = null;
        DataInputStream dataIn = null;
        try {
            // Progress is always kept in record 1 of the store.
            byte[] record = (dataStore = RecordStore.openRecordStore("Wol_data", false)).getRecord(1);
            dataBytes = new ByteArrayInputStream(record);
            int version = (dataIn = new DataInputStream(dataBytes)).readInt();
            // Version 12 layout: byte difficulty, byte gold, byte energy, byte pending gold, int
            // high score, int kill count; it matches saveGameData field for field.
            if(version == 12) {
                difficulty = dataIn.readByte();
                playerGold = dataIn.readByte();
                playerEnergy = dataIn.readByte();
                pendingGold = dataIn.readByte();
                highScore = dataIn.readInt();
                totalKills = dataIn.readInt();
            } else {
                // A record with another version is replaced at once with the defaults.
                resetGameData();
                saveGameData();
            }
        }
        catch(RecordStoreNotFoundException notFound) {
            // With no store yet, defaults stay in memory and nothing is written until a save.
            resetGameData();
        }
        catch(Exception exception) { }
        try {
            // These close calls run even when opening failed; an exception from a null stream is
            // caught and ignored.
            dataIn.close();
        }
        catch(Exception exception) { }
        try {
            dataBytes.close();
        }
        catch(Exception exception) { }
        if(dataStore != null) {
            try {
                dataStore.closeRecordStore();
            }
            catch(Exception exception) { }
        }
        // settings
        RecordStore settingsStore = null;
        ByteArrayInputStream settingsBytes = null;
        DataInputStream settingsIn = null;
        try {
            byte[] record = (settingsStore = RecordStore.openRecordStore("Wol_sett", false)).getRecord(1);
            settingsBytes = new ByteArrayInputStream(record);
            int version = (settingsIn = new DataInputStream(settingsBytes)).readInt();
            // Version 12 layout: boolean vibrate, boolean sound, byte language index.
            if(version == 12) {
                vibrateOn = settingsIn.readBoolean();
                soundOn = settingsIn.readBoolean();
                languageIndex = settingsIn.readByte();
            } else {
                resetSettings();
                saveSettings();
            }
        }
        catch(RecordStoreNotFoundException notFound) {
            resetSettings();
        }
        catch(Exception exception) { }
        try {
            settingsIn.close();
        }
        catch(Exception exception) { }
        try {
            settingsBytes.close();
        }
        catch(Exception exception) { }
        if(settingsStore != null) {
            try {
                settingsStore.closeRecordStore();
            }
            catch(Exception exception) { }
        }
        // The buffer exists only while /hdr and the font are loaded, and is released again below.
        resourceBuffer = new byte[2600];
        headerVersion = MenuModel.loadLanguages(loadResource("/hdr"));
        byte validLang;
        // An invalid saved language still loads assets for language 0, but languageIndex stays -1
        // so the start screen asks for a language.
        if((validLang = (byte)MenuModel.validateLanguage(languageIndex)) >= 0)  {
            languageIndex = validLang;
        } else {
            validLang = 0;
            languageIndex = -1;
        }
        loadLanguageAssets(validLang);
        // The folder name is joined to the font file names with no separator added here.
        String resDir = (new StringBuffer()).append("/").append(MenuModel.languageFolder(validLang)).toString();
        byte[] fontData = loadResource((new StringBuffer()).append(resDir).append("font_s_1_k300i.rff").toString());
        try {
            fontImage = Image.createImage((new StringBuffer()).append(resDir).append("font_s_1_k300i.png").toString());
        }
        catch(Exception exception) { }
        this.fontData = MenuModel.createFont(fontImage, fontData);
        MenuModel.selectFont(this.fontData);
        MenuModel.setTextFlags(2);
        resourceBuffer = null;
        yieldFrame();
        // Blocks until every image in group bit 0 or bit 24 has loaded, before the atlas is
        // finalised and the scroll arrows are built from it.
        waitForResources(0x1000001);
        uiAtlas.finishLoading(rootLayer);
        createScrollBars();
    }

    /**
     * Input is cleared so a key held when the canvas was hidden does not stay pressed after it
     * returns.
     */
    public final void pause() {
        clearActionState();
        keyFlags = 0;
        soundPlayer.flushPending();
        if(screen != null) {
            screen.onPause();
        }
        paused = true;
    }

    public final void resume() {
        soundPlayer.restorePending();
        clearActionState();
        keyFlags = 0;
        // Events queued while paused are discarded, not replayed on resume.
        keyQueueSize = 0;
        paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final synchronized void openStartScreen() {
        if(languageIndex == -1) {
            switchScreen(1, 4);
        } else {
            switchScreen(1, -1);
        }
        paused = false;
    }

    /**
     * Polls every 20 ms until the screen reports it is ready, and any exception ends the wait. The
     * screen is then destroyed and both records are written. It runs once, whether Exit ended the
     * game thread's loop or the host called destroyApp; it returns whether this call did the work.
     */
    public final synchronized boolean stopAndSave() {
        boolean flag;
        if(gameThread == null) {
            return false;
        }
        // Clearing gameThread first is the guard that makes a second call return false.
        gameThread = null;
        running = false;
        if(screen != null) {
            flag = !screen.isReady();
            for(; flag;) {
                try {
                    // Object.wait releases the canvas lock while polling, so other synchronized
                    // methods such as keyPressed can still run.
                    wait(20L);
                    flag = !screen.isReady();
                }
                catch(Exception exception) {
                    flag = false;
                }
            }

            screen.destroy();
        }
        saveSettings();
        saveGameData();
        yieldFrame();
        return true;
    }

    /**
     * A Throwable from the screen is printed and swallowed, so the fade overlay is still drawn and
     * painting is still cleared.
     */
    public final synchronized void paint(Graphics g) {
        MenuModel.beginPaint(g);
        MenuModel.selectFont(fontData);
        if(screen != null && running) {
            try {
                screen.paint(g);
            }
            catch(Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        if(fadeActive) {
            // The overlay is drawn with alpha 96 and fadeLevel as its colour; once the fade
            // reaches its end, the fade is switched off here in paint.
            fadeOverlay.alpha = 96;
            fadeOverlay.setColor(fadeLevel);
            fadeOverlay.draw(g);
            if(isFadeComplete()) {
                fadeActive = false;
            }
        }
        painting = false;
    }

    public final void showNotify() {
        if(paused) {
            resume();
        }
    }

    public final void hideNotify() {
        pause();
    }

    public final void start() {
        // running is set before the thread starts, so its first checks already see it true.
        running = true;
        gameThread = new GameThread(this);
        gameThread.start();
    }

    /**
     * Example: a queue of [+32, -32] ('5' tapped within one frame). The release pass clears bit
     * 32, and the press pass sets it again, so the screen sees the key as held for this frame. The
     * collection pass then records 32 in releasedKeys, and clearKeyFlags(32) at the end removes it
     * after the screen has run.
     */
    public final void update(int delta) {
        try {
            // The key queue is filled on the event thread, so it is drained under the same lock.
            int releasedKeys = 0;
            synchronized(this) {
                for(int i = keyQueueSize - 1; i >= 0; i--) {
                    if(keyQueue[i] < 0) {
                        // XOR with 0xffffffff is a bitwise NOT, so this clears only the released
                        // bit.
                        keyFlags &= -keyQueue[i] ^ 0xffffffff;
                        if(-keyQueue[i] == 0x20000 || -keyQueue[i] == 0x40000 || -keyQueue[i] == 0x80000) {
                            actionState = 0;
                        }
                    }
                }

                // Presses are applied after releases, so a key pressed and released in the same
                // frame is still visible to the screen once.
                for(int i = keyQueueSize - 1; i >= 0; i--) {
                    if(keyQueue[i] > 0) {
                        keyFlags |= keyQueue[i];
                        if(keyQueue[i] == 0x80000) {
                            actionState = 4;
                        } else
                        if(keyQueue[i] == 0x40000) {
                            actionState = softKeyLeft;
                        } else
                        if(keyQueue[i] == 0x20000) {
                            actionState = softKeyRight;
                        }
                    }
                }

                for(int shift = 1; shift <= 18; shift++) {
                    for(int k = 0; k < keyQueueSize; k++) {
                        if(keyQueue[k] < 0) {
                            // Every release found is gathered here and cleared from keyFlags only
                            // after the screen has handled this frame; each entry is zeroed as it
                            // is read.
                            releasedKeys |= -keyQueue[k];
                        } else if(releasedKeys == 1 << shift && keyQueue[k] > 0) {
                            releasedKeys &= ~keyQueue[k];
                        }
                        keyQueue[k] = 0;
                    }
                }

                keyQueueSize = 0;
            }
            totalTime += delta;
            // The clamp applies after totalTime is updated, so a long stall advances game logic by
            // at most 100 ms.
            if(delta > 100) {
                delta = 100;
            }
            if(screen != null) {
                if(fadeActive) {
                    // Example: fadeSpeed 0x010101 and delta 64 give 64 >> 3 = 8, a step of
                    // 0x080808 per frame, so a fade-in goes from 0xffffff to 0xf7f7f7. A delta
                    // under 8 gives no step.
                    fadeLevel += fadeDirection * fadeSpeed * (delta >> 3);
                    if(fadeDirection > 0 && fadeLevel >= 0xffffff) {
                        fadeLevel = 0xffffff;
                    } else
                    if(fadeDirection < 0 && fadeLevel <= 0) {
                        fadeLevel = 0;
                    }
                } else {
                    // Input is withheld from the screen while a fade runs, but screen.update below
                    // still runs.
                    screen.updateInput(keyFlags, actionState);
                }
                // screen is read again because updateInput may have called switchScreen.
                if(screen != null) {
                    screen.update(delta);
                }
            }
            if(soundPlayer != null) {
                soundPlayer.updateDelay(delta);
            }
            clearKeyFlags(releasedKeys);
            return;
        }
        catch(Exception exception) {
            return;
        }
    }

    public final synchronized void keyPressed(int key) {
        int mapped;
        if(moreGamesScreen == null || !moreGamesScreen.isBlocking()) {
            // Unmapped keys (mapKeyCode returns 0) are ignored.
            if((mapped = mapKeyCode(key)) != 0 && keyQueueSize < keyQueue.length) {
                keyQueue[keyQueueSize++] = mapped;
            }
        } else {
            lastKey = key;
            return;
        }
    }

    public final synchronized void keyReleased(int key) {
        int mapped;
        // Releases are queued even while the more-games overlay blocks presses, so held flags can
        // still clear.
        if((mapped = mapKeyCode(key)) != 0 && keyQueueSize < keyQueue.length) {
            keyQueue[keyQueueSize++] = -mapped;
        }
    }

    public final void keyRepeated(int key) { }

    /**
     * The digit, '#' and '*' keys map to bits 1 through 2048, and codes -7, -6 and -11 map to
     * 0x40000, 0x20000 and 0x80000. Only other keys fall through to MIDP game actions: FIRE 4096,
     * UP 8192, LEFT 32768, RIGHT 65536, DOWN 16384. A key that is both '2' and UP therefore
     * reports only bit 4, which is why handleScrollKey tests 0x2004 (UP or '2') and 0x4100 (DOWN
     * or '8').
     */
    private int mapKeyCode(int key) {
        switch(key) {
        case 48: // '0'
            return 1;

        case 49: // '1'
            return 2;

        case 50: // '2'
            return 4;

        case 51: // '3'
            return 8;

        case 52: // '4'
            return 16;

        case 53: // '5'
            return 32;

        case 54: // '6'
            return 64;

        case 55: // '7'
            return 128;

        case 56: // '8'
            return 256;

        case 57: // '9'
            return 512;

        case 35: // '#'
            return 1024;

        case 42: // '*'
            return 2048;

        case -7:
            return 0x40000;

        case -6:
            return 0x20000;

        case -11:
            return 0x80000;
        }
        switch(getGameAction(key)) {
        default:
            break;

        case 8:
            return 4096;

        case 1:
            return 8192;

        case 2:
            return 32768;

        case 5:
            return 65536;

        case 6:
            return 16384;
        }
        return 0;
    }

    public static void clearKeyFlags(int mask) {
        keyFlags &= ~mask;
    }

    public static void resetKeyFlags() {
        keyFlags = 0;
    }

    /**
     * The 0x80000 bit is dropped as well, so the key that sets actionState to 4 cannot set it
     * again until pressed anew.
     */
    public static void clearActionState() {
        actionState = 0;
        clearKeyFlags(0x80000);
    }


    /**
     * Fills the triangle with legs 2 * percent of the sprite's width and height, clipped to the
     * sprite box. Example: a 40 by 20 sprite at 50 gives a base of 40 and a height of 20, covering
     * the lower-left half. At 100 the hypotenuse meets the top-right corner, so the box is filled.
     * The previous clip is restored afterwards.
     */
    public final void drawProgressTriangle(Graphics g, int percent) {
        SpriteSheet spriteSheet = uiAtlas;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int spriteW = spriteSheet.spriteWidth(219, 0);
        int spriteH = spriteSheet.spriteHeight(219, 0);
        int x = (getWidth() - spriteW) >> 1;
        int y = (getHeight() - spriteH) >> 1;
        g.setClip(x, y, spriteW, spriteH);
        g.setColor(30, 30, 30);
        g.fillRect(x, y, spriteW, spriteH);
        uiAtlas.setColor(g, 5);
        int halfH = ((percent * spriteH) / 100);
        g.fillTriangle(x, y + spriteH, x + ((percent * spriteW) / 100 << 1), y + spriteH, x, (y + spriteH) - (halfH << 1));
        spriteSheet.drawSpriteAt(g, 219, 0, x, y);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Runs between heavy loads, asking for garbage collection and giving other threads at least 10
     * ms.
     */
    public static final void yieldFrame() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(10L);
        }
        catch(InterruptedException interruptedexception) { }
    }

    public final void openScreen(int screenId) {
        switchScreen(screenId, -1);
    }

    /**
     * The old screen's sounds are stopped and the screen destroyed before the new one is built.
     * The fade is reset to full level, counting down, but left inactive until startFadeIn or
     * startFadeOut. Types other than 1 (MenuScreen) and 2 (GameScreen) create no screen. Keys are
     * cleared after start so presses from the old screen do not reach the new one.
     */
    public final void switchScreen(int screenType, int subType) {
        if(screen != null) {
            stopSounds();
            screen.destroy();
        }
        screen = null;
        fadeLevel = 0xffffff;
        fadeDirection = -1;
        fadeActive = false;
        yieldFrame();
        switch(screenType) {
        case 1:
            screen = new MenuScreen(this, subType);
            break;

        case 2:
            screen = new GameScreen(this, subType);
            break;
        }
        screen.start();
        keyFlags = 0;
        clearActionState();
        repaint();
    }

    /**
     * Negative ids draw nothing; flag bit 2 moves y up by half the text height to centre the text
     * vertically.
     */
    public final void drawBitmapText(int stringId, int x, int y, int flags) {
        if(stringId >= 0) {
            MenuModel.selectFont(fontData);
            MenuModel.loadTextById(stringId, textBuffer);
            drawTextBuffer(textBuffer, x, y, flags);
        }
    }

    private void drawTextBuffer(TextBuffer tb, int x, int y, int flags) {
        if(tb != null) {
            MenuModel.selectFont(fontData);
            if((flags & 2) != 0) {
                y -= MenuModel.getTextHeight() >> 1;
            }
            MenuModel.drawTextBlock(tb, x, y, flags);
        }
    }

    public final void drawTextById(int stringId, int x, int y, int flags) {
        if(stringId >= 0) {
            MenuModel.loadTextById(stringId, textBuffer);
            drawText(textBuffer, x, y, flags);
        }
    }

    public final void drawText(TextBuffer tb, int x, int y, int flags) {
        if(tb != null) {
            MenuModel.selectFont(fontData);
            if((flags & 2) != 0) {
                y -= MenuModel.getTextHeight() >> 1;
            }
            MenuModel.drawTextBlock(tb, x, y, flags);
        }
    }

    public final void drawString(String text, int x, int y, int flags) {
        // The shared textBuffer is replaced, so a buffer from an earlier drawTextById no longer
        // holds its text here.
        textBuffer = new TextBuffer(text);
        drawTextBuffer(textBuffer, x, y, flags);
    }

    public final void drawStringWithFont(String text, int x, int y, int flags) {
        MenuModel.selectFont(fontData);
        drawString(text, x, y, flags);
    }

    /**
     * Returns a new buffer the caller owns, unlike the shared textBuffer.
     */
    public static TextBuffer createFormattedText(int textId) {
        TextBuffer tb;
        (tb = new TextBuffer(100, 0)).append(MenuModel.loadTextById(textId, null));
        return tb;
    }

    public final void applyFont() {
        MenuModel.selectFont(fontData);
    }

    public static void loadLanguageAssets(int langIndex) {
        // The language must be set before the two resource sets load, since they are loaded for
        // the selected language.
        MenuModel.setLanguage(langIndex);
        MenuModel.loadResourceSet(2);
        MenuModel.loadResourceSet(1);
    }

    /**
     * Reads the whole resource into resourceBuffer, then copies exactly the bytes read into a new
     * array. At most 2600 bytes are kept: once the buffer is full, remaining is 0, read returns 0
     * and the loop stops. A missing resource or an IOException gives null, and an empty resource
     * gives a zero-length array.
     */
    private static byte[] loadResource(String path) {
        byte[] buf = null;
        try {
            InputStream stream;
            if((stream = "".getClass().getResourceAsStream(path)) != null) {
                int total = stream.read(resourceBuffer);
                int offset = 0;
                int remaining = 2600;
                for(; total > 0; total = stream.read(resourceBuffer, offset, remaining)) {
                    offset += total;
                    remaining -= total;
                }
                stream.close();

                buf = new byte[offset];
                System.arraycopy(resourceBuffer, 0, buf, 0, offset);
            }
        }
        catch(IOException ioexception) { }
        return buf;
    }

    /**
     * Converts milliseconds to minutes:seconds with two-digit seconds; negative times clamp to 0.
     * Example: 75500 gives 75 s, "1:15"; 9000 gives "0:09". Minutes are not capped at 59.
     */
    public static TextBuffer formatTime(long time) {
        int totalSec = Math.max(0, (int)(time / 1000L));
        int minutes = totalSec / 60;
        int seconds = totalSec % 60;
        return new TextBuffer((new StringBuffer()).append(minutes).append(":").append(seconds >= 10 ? "" : "0").append(seconds).toString());
    }

    public static String getLoadingText() {
        return MenuModel.loadTextById(4, null).toString();
    }

    public static int getTextWidth(int stringId) {
        return MenuModel.getLabelWidth(MenuModel.loadTextById(stringId, null));
    }

    public final int getLastResult() {
        return lastResult;
    }

    /**
     * Lays out a string into resultBuffer for wrap width maxWidth and returns its row count. Ids
     * of 0 or below return 0 and keep the previous currentText. Id 57 is formatted with the
     * MIDlet-Version application property before layout.
     */
    public final int loadText(int stringId, int maxWidth) {
        lastResult = 0;
        if(stringId <= 0) {
            return 0;
        }
        currentText = MenuModel.loadTextById(stringId, null);
        if(stringId == 57) {
            currentText = currentText.format(app.getAppProperty("MIDlet-Version"));
        }
        MenuModel.layoutText(currentText, resultBuffer, maxWidth, (short)124);
        lastResult = resultBuffer[0];
        return lastResult;
    }

    public final int loadTextBuffer(TextBuffer tb, int maxWidth) {
        lastResult = 0;
        if(tb == null) {
            return 0;
        }
        currentText = tb;
        MenuModel.layoutText(tb, resultBuffer, maxWidth, (short)124);
        lastResult = resultBuffer[0];
        return lastResult;
    }

    /**
     * Draws every row from the last loadText or loadTextBuffer call.
     */
    public final void drawLoadedText(int x, int y, int flags) {
        MenuModel.drawLayout(currentText, resultBuffer, 1, lastResult, x, y, flags);
    }

    /**
     * Vertical centring (flag bit 2) is done here over totalRows rows, and the bit is toggled off
     * so drawLayout does not centre again. Example: 12 laid-out rows, index 10 and totalRows 5
     * draw min(2, 5) = 2 rows, starting at entry 11.
     */
    public final void drawLoadedTextRange(int x, int y, int flags, int index, int totalRows) {
        if((flags & 2) != 0) {
            y -= (totalRows * (MenuModel.getRowHeight() + MenuModel.getBaselineOffset())) >> 1;
            flags ^= 2;
        }
        int count = Math.min(lastResult - index, totalRows);
        MenuModel.drawLayout(currentText, resultBuffer, index + 1, count, x, y, flags);
    }

    public final void setSoftKeys(int leftAction, int rightAction) {
        int newLeft = leftAction;
        int newRight = rightAction;
        int tmpLeft = newLeft;
        if(newLeft != softKeyLeft) {
            softKeyLeft = tmpLeft;
        }
        if(newRight != softKeyRight) {
            softKeyRight = newRight;
        }
    }

    /**
     * Turns a soft key action into a frame of sprite 222; 0 and any unlisted action give -1,
     * meaning no icon.
     */
    private static int getSoftKeyIcon(int keyAction) {
        switch(keyAction) {
        case 0:
        default:
            return -1;

        case 8:
            return 0;

        case 1:
            return 4;

        case 512:
            return 0;

        case 4:
            return 3;

        case 4096:
            return 5;

        case 256:
            return 1;

        case 64:
            return 1;

        case 2:
            return 2;

        case 128:
            return 0;

        case 16:
            return 0;

        case 1024:
            return 3;
        }
    }

    public final void drawSoftKeys(Graphics g, boolean drawBackground) {
        if(drawBackground) {
            uiAtlas.setColor(g, 0);
            // The soft key bar is 15 pixels high, the same strip drawFadeBackground leaves
            // uncovered.
            g.fillRect(0, getHeight() - 15, getWidth(), 15);
        }
        drawSoftKeyIcons(g);
    }

    public final void drawSoftKeyIcons(Graphics g) {
        // The icon for softKeyRight, the action of key code -6, is drawn at the left edge, and
        // softKeyLeft's at the right. Both are set in from the edges by half the button width plus
        // 2 and anchored at the bottom of the screen.
        int leftIcon = getSoftKeyIcon(softKeyRight);
        int rightIcon = getSoftKeyIcon(softKeyLeft);
        int screenW = getWidth();
        int screenH = getHeight();
        int spriteW = uiAtlas.spriteWidth(223, 0);
        int yPos = 0;
        int x2 = (spriteW >> 1) + 2;
        int x1 = screenW - x2;
        SpriteSheet atlas = uiAtlas;
        if(leftIcon != -1) {
            atlas.drawSpriteAt(g, 223, yPos, x2, screenH);
            atlas.drawSpriteAt(g, 222, leftIcon, x2, screenH);
        }
        if(rightIcon != -1) {
            atlas.drawSpriteAt(g, 224, yPos, x1, screenH);
            atlas.drawSpriteAt(g, 222, rightIcon, x1, screenH);
        }
    }

    /**
     * Loops with yieldFrame until loadImage returns true for each selected entry, so it does not
     * return while any matching image keeps failing to load.
     */
    private void waitForResources(int mask) {
        RootLayer root = rootLayer;
        SpriteSheet atlas = uiAtlas;
        for(int i = 0; i < resourceTableSize; i++) {
            if((resourceTable[(i << 1) + 1] & mask) != 0) {
                for(; !atlas.loadImage(root, resourceTable[i << 1]); yieldFrame()) { }
            }
        }
    }

    /**
     * keepMask wins over releaseMask. Example: entry 0x31 with mask 0x1001 is kept for releaseMask
     * 1 and keepMask 0x1000, but released if keepMask is 0.
     */
    public final void releaseResources(int releaseMask, int keepMask) {
        SpriteSheet atlas = uiAtlas;
        for(int i = 0; i < resourceTableSize; i++) {
            if((resourceTable[(i << 1) + 1] & keepMask) == 0 && (resourceTable[(i << 1) + 1] & releaseMask) != 0) {
                atlas.releaseImage(resourceTable[i << 1]);
            }
        }
        yieldFrame();
    }

    public final void stopRunning() {
        // paint stops drawing the screen but still draws any fade.
        running = false;
    }

    /**
     * Does nothing when vibration is off; any failure from the display is ignored.
     */
    public final void vibrate(int duration) {
        try {
            if(vibrateOn) {
                Display.getDisplay(app).vibrate(duration);
            }
        }
        catch(Exception exception) {
            return;
        }
    }

    /**
     * The fade-in counts the overlay colour down from 0xffffff to 0, and the fade-out counts it up
     * from 0.
     */
    public final void startFadeIn() {
        fadeLevel = 0xffffff;
        fadeDirection = -1;
        fadeActive = true;
    }

    public final void startFadeOut() {
        fadeLevel = 0;
        fadeDirection = 1;
        fadeActive = true;
    }

    /**
     * Also false while fadeDirection is still 0, before any fade or screen switch has set it.
     */
    public final boolean isFadeComplete() {
        if(fadeDirection > 0 && fadeLevel >= 0xffffff) {
            return true;
        }
        return fadeDirection < 0 && fadeLevel <= 0;
    }

    public final boolean isFading() {
        return fadeActive;
    }

    public final boolean isFadingIn() {
        return fadeActive && fadeDirection == -1;
    }

    public final void setFadeSpeed(int speed) {
        fadeSpeed = speed;
    }

    public final int getFadeSpeed() {
        return fadeSpeed;
    }

    public final void setFadeRegion(int x, int w, int h) {
        fadeOverlay.setRegion(x, w, h);
    }

    final void drawFade(Graphics g, int w, int h, int color) {
        fadeOverlay.setRegion(0, w, h);
        fadeOverlay.alpha = 96;
        fadeOverlay.setColor(color);
        fadeOverlay.draw(g);
    }

    final void drawFadeBackground(Graphics g) {
        fadeOverlay.setRegion(0, getWidth(), getHeight() - 15);
        fadeOverlay.alpha = 96;
        fadeOverlay.setColor(0x606060);
        fadeOverlay.draw(g);
    }

    public final void openMoreGames() {
        moreGamesScreen = new MoreGamesScreen(this, getWidth(), getHeight());
        // loadResource needs the shared buffer, so it is allocated just for this load and released
        // afterwards; all five font slots get the same font.
        resourceBuffer = new byte[2600];
        moreGamesScreen.load(loadResource("/moregames"));
        resourceBuffer = null;
        Object[] fonts = new Object[5];
        fonts[0] = fontData;
        fonts[2] = fontData;
        fonts[3] = fontData;
        fonts[4] = fontData;
        fonts[1] = fontData;
        moreGamesScreen.setFonts(fonts);
    }

    /**
     * setPanelLayout must run first because setListBounds reads MenuScreen.contentHeight. The list
     * wraps to the width minus 26, minus the 12 that setListBounds removes. The Alt variant
     * differs only in its layout numbers.
     */
    public final void drawMenuItem(int stringId, int style) {
        panelStyle = style;
        createScrollBars();
        int listX = getWidth() - 26;
        MenuScreen.setPanelLayout(panelStyle, 9, 13, 18);
        setListBounds(listX, MenuScreen.contentHeight, stringId);
    }

    public final void drawMenuItemAlt(int stringId, int style) {
        panelStyle = style;
        createScrollBars();
        int listX = getWidth() - 26;
        MenuScreen.setPanelLayout(panelStyle, 13, 13, 23);
        setListBounds(listX, MenuScreen.contentHeight, stringId);
    }

    public final void drawRightIcon(Graphics g) {
        MenuScreen.drawPanel(g, panelStyle, 13, 13, 8, 13, true);
        MenuModel.selectFont(fontData);
        // Offset 4 shortens the scrollbar track by 4 pixels at the top and the bottom.
        drawListItems(g, 13, MenuScreen.contentTop, 4);
    }

    public final void drawLeftIcon(Graphics g) {
        MenuScreen.drawPanel(g, panelStyle, 13, 13, 23, 13, true);
        MenuModel.selectFont(fontData);
        drawListItems(g, 13, MenuScreen.contentTop, 4);
    }

    public final void handleScrollInput(int flags) {
        handleScrollKey(flags);
    }

    public final void updateScrollArrows(int dt) {
        advanceScrollArrows(dt);
    }

    public final void createScrollBars() {
        downButton = new AnimationState(uiAtlas);
        upButton = new AnimationState(uiAtlas);
        upButton.play(208, false);
        downButton.play(202, false);
        scrollOffset = 0;
    }

    public final void setListBounds(int startX, int height, int stringId) {
        listStartX = startX;
        listHeight = height;
        listWidth = startX - 12;
        loadText(stringId, listWidth);
        // Example: height 112 and 10-pixel rows give (112 - 12) / 10 = 10 visible rows.
        visibleRows = (height - 12) / MenuModel.getRowHeight();
        listTotal = lastResult;
    }

    public final void setListBoundsNoText(int startX, int height, int total) {
        listStartX = startX;
        listHeight = height;
        listWidth = startX - 12;
        // Assumes 10-pixel rows instead of asking the font.
        visibleRows = (height - 12) / 10;
        listTotal = total;
    }

    public final void drawList(Graphics g, int x, int y) {
        drawListItems(g, x, y, 0);
    }

    private void drawListItems(Graphics g, int x, int y, int offset) {
        drawScrollbarTrack(g, x, y, offset);
        // Text starts 6 pixels below y; 20 is Graphics.TOP | LEFT, which has no bit 2, so no
        // centring is applied.
        drawLoadedTextRange(x, y + 6, 20, scrollOffset, visibleRows);
    }

    public final void drawScrollbar(Graphics g, int x, int y) {
        drawScrollbarTrack(g, x, y, 0);
    }

    /**
     * Draws nothing unless there are more rows than fit. The thumb's position and length are
     * proportional to scrollOffset and visibleRows over listTotal. Example: listTotal 20,
     * visibleRows 5, trackLen 60 and scrollOffset 15 give thumbY = trackY + 45 and size 15, ending
     * at the track bottom. The thumb is capped at the track length.
     */
    private void drawScrollbarTrack(Graphics g, int x, int y, int offset) {
        if(visibleRows < listTotal) {
            SpriteSheet s = uiAtlas;
            int trackBottom = y + listHeight - 4 - offset;
            int trackTop = y + offset;
            int arrowH = s.spriteHeight(208, 0);
            int arrowW = s.spriteWidth(208, 0);
            int trackX = x + listStartX;
            int trackY = trackTop + arrowH;
            int trackEnd;
            int trackLen = (trackEnd = trackBottom - arrowH) - trackY;
            int thumbY = trackY + (scrollOffset * trackLen) / listTotal;
            int thumbSize = 0;
            if((thumbSize = (visibleRows * trackLen) / listTotal) > trackLen) {
                thumbSize = trackLen;
            }
            s.setColor(g, 7);
            g.fillRect(trackX, thumbY, arrowW, thumbSize);
            g.drawRect(trackX, trackY, arrowW - 1, trackLen - 1);
            upButton.draw(g, trackX, trackY);
            downButton.draw(g, trackX, trackEnd + 1);
        }
    }

    /**
     * Up wins when both directions are set. The bits are consumed, so a held key scrolls one row
     * per press. scrollOffset stays within 0 to listTotal - visibleRows, and each move plays the
     * pressed-arrow animation once.
     */
    public final void handleScrollKey(int flags) {
        if((flags & 0x2004) != 0) {
            clearKeyFlags(0x2004);
            if(scrollOffset > 0) {
                scrollOffset--;
                upButton.play(209, false);
            }
        } else
        if((flags & 0x4100) != 0) {
            clearKeyFlags(0x4100);
            if(scrollOffset < listTotal - visibleRows) {
                scrollOffset++;
                downButton.play(203, false);
            }
        }
    }

    /**
     * Example: visibleRows 5, scrollOffset 0 and index 7 give scrollOffset 3, showing rows 3 to 7
     * with the target last.
     */
    public final void ensureVisible(int index) {
        if(scrollOffset > index) {
            scrollOffset = index;
            upButton.play(209, false);
        } else
        if(scrollOffset + visibleRows <= index) {
            scrollOffset = (index - visibleRows) + 1;
        }
    }

    /**
     * A one-shot pressed animation (209 or 203) that has finished is replaced by the looping idle
     * one (208 or 202).
     */
    public final void advanceScrollArrows(int dt) {
        if(!upButton.playing) {
            upButton.play(208, true);
        }
        if(!downButton.playing) {
            downButton.play(202, true);
        }
        upButton.advance(dt);
        downButton.advance(dt);
    }

    public final int getMenuIndex() {
        return menuIndex;
    }

    public final void setMenuIndex(int index) {
        // Only the upper bound is clamped; negative indexes are stored as given.
        if(index >= GameScreen.levelCount()) {
            menuIndex = GameScreen.levelCount() - 1;
        } else {
            menuIndex = index;
        }
    }

    public final void setLanguageIndex(byte lang) {
        languageIndex = lang;
    }

    public final byte getLanguageIndex() {
        return languageIndex;
    }

    public final boolean isLastPage() {
        return lastPage;
    }

    public final boolean isVibrateOn() {
        return vibrateOn;
    }

    public final boolean isSoundOn() {
        return soundOn;
    }

    public final void setVibrateOn(boolean enabled) {
        vibrateOn = enabled;
    }

    public final void setSoundOn(boolean enabled) {
        soundOn = enabled;
    }

    public final byte getDifficulty() {
        return difficulty;
    }

    public final void setDifficulty(int diff) {
        difficulty = (byte)diff;
    }

    private void resetSettings() {
        vibrateOn = true;
        soundOn = true;
        languageIndex = -1;
    }

    public final void resetGameData() {
        difficulty = 0;
        setMenuIndex(0);
        playerGold = 0;
        playerEnergy = 4;
        pendingGold = 0;
        highScore = 0;
        totalKills = 0;
    }

    /**
     * Creates the store if needed and writes record 1, adding it only when the store is empty. It
     * returns false if serialising, writing or any close step failed.
     */
    public final boolean saveSettings() {
        boolean error = false;
        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(12);
            dos.writeBoolean(vibrateOn);
            dos.writeBoolean(soundOn);
            dos.writeByte(languageIndex);
            byte[] data = baos.toByteArray();
            if((rs = RecordStore.openRecordStore("Wol_sett", true)).getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        }
        catch(Exception exception) {
            error = true;
        }
        {
            try {
                dos.close();
            }
            catch(Exception exception1) {
                error = true;
            }
            try {
                baos.close();
            }
            catch(Exception exception2) {
                error = true;
            }
            if(rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch(Exception exception3) {
                    error = true;
                }
            }
            if(!error) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Uses the same version-12 layout the constructor reads; the result follows the same rules as
     * saveSettings.
     */
    public final boolean saveGameData() {
        boolean error = false;
        RecordStore rs = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(12);
            dos.writeByte(difficulty);
            dos.writeByte(playerGold);
            dos.writeByte(playerEnergy);
            dos.writeByte(pendingGold);
            dos.writeInt(highScore);
            dos.writeInt(totalKills);
            byte[] data = baos.toByteArray();
            if((rs = RecordStore.openRecordStore("Wol_data", true)).getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        }
        catch(Exception exception) {
            error = true;
        }
        {
            try {
                dos.close();
            }
            catch(Exception exception1) {
                error = true;
            }
            try {
                baos.close();
            }
            catch(Exception exception2) {
                error = true;
            }
            if(rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch(Exception exception3) {
                    error = true;
                }
            }
            if(!error) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final void updateLastPage() {
        lastPage = menuIndex == GameScreen.levelCount() - 1;
    }

    public static int getHighScoreLevel() {
        // Integer division by 15; for example 44 gives 2.
        return highScore / 15;
    }

    public static int getKillLevel() {
        return totalKills / 15;
    }

    /**
     * Energy divided by 5, capped at 3; for example 4 gives 0 and 17 gives 3.
     */
    public static int getEnergyLevel() {
        int level;
        if((level = playerEnergy / 5) > 3) {
            level = 3;
        }
        return level;
    }

    public static int getGoldValue() {
        return playerGold;
    }

    /**
     * Moves pendingGold into playerEnergy and records a level rise. Example: energy 4 (level 0)
     * plus 6 pending gives 10, level 2, so levelUpIndex becomes 2; with no rise it stays -1.
     */
    public static void updatePendingGold() {
        levelUpIndex = -1;
        int oldEnergy = getEnergyLevel();
        playerEnergy += pendingGold;
        pendingGold = 0;
        if(oldEnergy < getEnergyLevel()) {
            levelUpIndex = getEnergyLevel();
        }
    }

    public final SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    public final void loadSounds() {
        // Loads one sound for each entry of MenuModel.soundResIds, by index.
        int soundCount = MenuModel.soundResIds.length;
        for(int i = 0; i < soundCount; i++) {
            soundPlayer.loadSound(i, 1);
        }
    }

    /**
     * A new sound is loaded if needed. Repeating the same sound requeues it only once it has
     * stopped, so it never overlaps itself.
     */
    public final void playSound(int soundId, int flags) {
        if(soundPlayer.isEnabled()) {
            if(soundId != lastSoundId) {
                lastSoundId = soundId;
                if(!soundPlayer.isLoaded(lastSoundId)) {
                    soundPlayer.loadSound(lastSoundId, 1);
                }
                if(!soundPlayer.isPlaying(lastSoundId)) {
                    soundPlayer.queueSound(lastSoundId, flags);
                }
            } else if(!soundPlayer.isPlaying(lastSoundId)) {
                soundPlayer.queueSound(lastSoundId, flags);
            }
        }
    }

    public final void stopSounds() {
        // Resetting lastSoundId makes the next playSound of any id go through the load check
        // again.
        lastSoundId = -1;
        soundPlayer.stopAll();
    }

    // Accessors used by the game thread
    static boolean isRunning(GameCanvas canvas) {
        return canvas.running;
    }

    static boolean checkPaused(GameCanvas canvas) {
        return canvas.paused;
    }

    static boolean isPainting(GameCanvas canvas) {
        return canvas.painting;
    }

    /**
     * Sets the flag that paint clears when it finishes, and always returns true.
     */
    static boolean markPainting(GameCanvas canvas) {
        canvas.painting = true;
        return true;
    }

    static WolverineApp getApp(GameCanvas canvas) {
        return canvas.app;
    }
}
