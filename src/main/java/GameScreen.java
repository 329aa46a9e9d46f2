import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that runs its own frame loop on a separate thread, loads all assets at
 * startup and runs per-state update logic chosen by currentState. Most methods first compare an
 * integrity field with CheckTable.values and return without doing anything on a mismatch.
 */
public final class GameScreen extends FullCanvas implements Runnable, CommandListener {

    /**
     * These defaults hold until initScreenSize reads the real canvas size.
     */
    public static short screenWidth = 128;
    public static short screenHeight = 128;
    public static short centerX;
    public static short baseY;
    /**
     * initScreenSize raises this to 40 on screens taller than 240 pixels.
     */
    public static int frameCounter = 32;

    // Resource handles (images)
    static Image backgroundImage;
    static Image backgroundImage2;
    static Image[] bannerImages3;
    static Image[] iconImages2;
    static Image[] portraitImages = new Image[6];
    static Image cursorImage;
    static Image arrowStrip;
    static Image[] frameImages;
    static Image overlayImage;
    static Image attackImage;
    static Image bannerImage;
    static Image[] bubbleImages = new Image[2];
    static Image[] arrowImages2 = new Image[2];
    static Image[] effectSprites = new Image[2];
    static Image[] tabImages = new Image[2];
    static Image cornerImage2;
    static Image[] addhpImages = new Image[2]; // hp = health points
    public static final byte[][] tileFrames = new byte[][]{{3, 3, 1, 9}, {2, 2, 0, 8}, {7, 7, 5, 9}, {6, 6, 4, 8}, {14, 14, 10, 12}, {13, 13, 10, 11}};
    public static final byte[][] attackFrames = new byte[][]{{4, 15, 4, 16, 0, 1, 24, 6}, {3, 14, 4, 15, 0, 1, 26, 9}, {0, 9, 0, 10, 0, 0, 24, 4},
            {2, 16, 2, 17, 2, 3, 25, 7}};
    public static final byte[][] effectFrames = new byte[][]{{5, 0, 5, 1, 5, 2, 12, 2}, {4, 0, 4, 1, 5, 1, 4, 0}, {6, 0, 6, 1, 5, 1, 13, 2},
            {5, 0, 5, 1, 5, 0, 5, 0}, {8, 2, 8, 3, 5, 1, 5, 1}, {1, 0, 1, 1, 3, 0, 12, 2}, {1, 0, 1, 1, 1, 1, 0, 0}};
    static Image digitImage;
    static Image cornerImage;
    static Image campImage;
    static Image[] titleImages = new Image[5];
    static Image[] iconImages = new Image[16];
    static Image[] buttonImages = new Image[4];

    // Unit sprite arrays (13 units)
    static Image[] activeBodyImages = new Image[13];
    static Image[] bannerImages = new Image[13];
    static Image[] barImages = new Image[13];
    static Image[] bannerImages2 = new Image[13];
    static Image[] arrowImages = new Image[13];
    public Image[] attack1Images = new Image[13];
    public Image[] armorImages = new Image[13];
    static Image[] dialogImages = new Image[13];
    static Image[] buttonImages2 = new Image[13];
    static Image[] panelImages = new Image[13];
    public Image[] attack1EffectImages = new Image[13];
    public Image[] attack2EffectImages = new Image[13];

    // Menu strings
    public static String[] menuStrings = null;

    public static byte[][] dataBlocks = null;

    public int heldKeys;
    public int hitCount;
    public int lastKey;
    public long lastKeyTime;

    // State flags
    public static boolean hasItem;
    public static boolean paused;
    public static boolean firstRun = true;
    /**
     * Index of a track waiting for the frame loop to start it; -1 means none is pending.
     */
    public static int menuIndex = -1;
    public static int moveLimit;
    public static int listIndex;

    // Music track names
    public static final String[] menuLabels = {
            "main_theme", "bg_story", "bg_good", "bg_bad",
            "battle_good", "camp", "victory", "gameover"
    };

    // Audio
    public static Player musicPlayer;
    /**
     * One playable flag per menuLabels entry; initMusicFlags must create it before playMusic or
     * hideNotify read it.
     */
    public static boolean[] itemFlags;
    /**
     * -1 means no track is playing, so playMusic never skips the first request.
     */
    public static int currentMusic = -1;
    public static int lastMusic;
    /**
     * Loop count of the track last started; hideNotify only remembers a track for resuming when
     * this is -1.
     */
    public static int animTick;

    // Cheat code sequences
    public static String[] cheatCodes = {"1248124821", "18241824"};

    // Text input
    public StringBuffer textBuffer;
    public static TextResources textData;
    public static String[] menuItems;

    // Random number generator
    public static Random random = new Random();

    // Display calculations
    public static Font font = Font.getDefaultFont();
    /**
     * One pixel of spacing is added between text lines, e.g. a 12-pixel font gives 13.
     */
    public static final int lineHeight = font.getHeight() + 1;
    public static final int baselineOffset = font.getBaselinePosition() + 6;

    // Menu navigation
    public static int currentIndex;
    public static int scrollOffset;
    public static int clipBottom;
    public static int clipTop;
    public static int visibleLines;
    public static int scrollPos;
    public static int textWidth;

    // State machine fields
    public static boolean fadeEnabled;
    public static byte fadeAlpha;
    public static byte defaultAction;
    public static byte currentState;
    public static byte menuType = -1;
    public static byte modeFlag;
    public static byte selectedIndex;
    public static byte previousCursor;
    public static int progress;

    // Timing
    public static long tickCounter;
    public static long timerStart;
    public static long beatDuration;
    public static long blinkTime;
    public static boolean blinkOn;

    // Game state flags
    public static boolean allowAll;
    public static boolean flagA;
    public static boolean dialogDone;
    public static boolean cursorMoved;
    public static boolean needsRedraw;
    public static boolean autoTarget;
    public static boolean canInteract;
    public static byte savedSlot;
    public static byte campStage;
    public static byte phase;
    public static byte filterMode = 1;

    // Map state
    public static byte[][] mapGrid;
    public static int mapRows;
    public static int mapCols;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int originX;
    public static int originY;
    public static boolean shaking;
    public static Vector pathCells;
    public static Vector actors = new Vector();
    public static byte targetIndex = 0;
    public static Vector removedList = new Vector();

    public static boolean fadeOut;
    public static boolean blackout;
    public static int fadeWidth;
    public static int animFrame;
    public static int fadeTimer = 0;
    public static int itemOffset = 0;
    public static int cellOrigin;
    public static int viewHeight;
    public static int cellHeight;
    public static int contentHeight;
    public static boolean scrollUp;
    public static boolean scrollDown;
    public static int scrollDirection = 0;
    public static boolean busy;
    public static int scrollDistance;
    public static String[] labelsA;
    public static String[] labelsB;
    public static String[] itemInfo;
    public static String[] commandLabels;
    public static Vector itemList = new Vector();

    // Pending parameters
    public static byte pendingIndex;
    public static boolean actionBlocked;

    // Character mapping table
    public static final byte[] charMap = {
            0x00, 0x01, 0x0E, (byte) 0xFF, 0x05, 0x07, 0x09, 0x0B,
            0x0A, 0x02, 0x06, (byte) 0xFF, 0x08, 0x0D, 0x03, 0x04,
            0x0C, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            0x08, 0x02, 0x03, 0x0D, 0x0B, 0x08, 0x03, 0x0D, 0x0C, 0x0F
    };
    private static boolean commandPending;

    public static boolean cheatMode = false;

    // CMCC logo loaded before other assets
    private static Image cmccImage;

    public static boolean introActive = false;
    public static byte counter = 0;
    public static short bonus = 0;
    public static int pendingMessage = -1;
    public static boolean flagB = true;
    public static int idleTimer;
    public static int coinCount;
    public static boolean enemyFlag;
    public static boolean pauseFlag;
    public static boolean restartPending;
    public static boolean flagC = true;
    public static boolean replayPending = false;
    public static boolean battleEnded = false;
    public static Vector movePathNodes = new Vector();
    public static boolean flashing = false;
    public static byte cursorX;
    public static int selectedRow;
    public static byte phase2;
    public static int lastTarget = -1;
    public static int prevTarget = -1;
    public static boolean keepHeader = false;
    public static boolean gameStarted = true;
    public static short contentTop = 70;
    public static byte cursorIndex;

    public static Unit cfg;
    public static int gridColumn;
    public static int gridRow;

    // Position lookup table (9 rows x 2 cols)
    public static final short[][] cellOffsets = new short[][]{{76, 55}, {45, 61}, {108, 61}, {8, 61}, {141, 61}, {37, 79}, {114, 79}, {25, 92}, {127, 92}};

    // Groups of indices into cellOffsets
    public static byte[][] gridLayout = new byte[][]
            {{3, 1, 0, 2, 4}, {5, 6}, {7, 8}};

    private static int itemCount = 0;
    private static short[] itemWidths;
    private static short[] itemOffsets;
    private static String[][] wrappedItems;
    private static byte[] itemCodes;
    private static int scrollOffset2 = 0;
    private static int contentWidth = 0;

    private static int wrapWidth;
    private static int viewWidth;
    private static int viewX;
    private static int viewY;

    private static String[][] hintLines = null;
    private static int hintWidth;
    private static int hintHeight;
    private static int hintX;
    private static int hintY;
    private static int hintScroll = 0;
    private static int hintContentHeight = 0;

    public static byte[][] colorTable = new byte[3][3];

    // Interface state
    private static Command leftCommand;
    private static Command rightCommand;
    public static boolean leftArrowOn;
    public static boolean rightArrowOn;
    public static byte leftScroll = 0;
    public static byte rightScroll = 0;

    /**
     * Each value must equal the CheckTable.values entry with the same index. On a mismatch the
     * guarded methods return at once, so changing either side disables them.
     */
    public static int integrityKey0 = 56637;
    public static int integrityKey1 = 19415;
    public static int integrityKey2 = 37781;
    public static int integrityKey3 = 8548;
    public static int integrityKey4 = 36475;
    public static int checkValue5 = 50282;
    public static int integrityKey6 = 55305;
    public static int integrityKey7 = 13990;

    /**
     * The screen size is read before the save record is loaded.
     */
    public GameScreen() {
        this.commandPending = false;
        this.dialogDone = true;
        this.paused = true;
        this.hasItem = true;
        this.heldKeys = 0;
        this.hitCount = 0;
        this.campStage = 0;
        initScreenSize();
        loadSettings();
    }

    /**
     * Sizes to screen.
     */
    public final void initScreenSize() {
        if (integrityKey7 != CheckTable.values[7]) {
            return;
        }
        this.screenWidth = (short) this.getWidth();
        this.screenHeight = (short) this.getHeight();
        // Half the canvas size, e.g. 176 x 208 gives 88 and 104.
        this.centerX = (short) (this.screenWidth >> 1);
        this.baseY = (short) (this.screenHeight >> 1);
        if (this.screenHeight > 240) {
            frameCounter = 40;
        }
    }

    public final void loadSettings() {
        if (integrityKey7 != CheckTable.values[7]) {
            return;
        }
        this.textBuffer = new StringBuffer();
        try {
            // Record "slg", slot 0, holds the saved state. Any failure, such as no record existing
            // yet, is ignored and the defaults stay.
            loadSaveData(readRecord("slg", 0));
        } catch (Exception ex) {
        }

    }

    @Override
    public final void showNotify() {
        if (checkValue5 != CheckTable.values[5]) {
            return;
        }
        ai();
    }

    @Override
    public final void hideNotify() {
        if (integrityKey2 != CheckTable.values[2]) {
            return;
        }
        ai();
        // Music is only stopped when playback is allowed (paused true) and the screen is not
        // already suspended (cheatMode false).
        if (this.paused && !this.cheatMode) {
            // A track started with loop count -1 is remembered in menuIndex and moveLimit so the
            // frame loop restarts it later. This has to happen before stopMusic, which resets
            // lastMusic to -1.
            if (musicPlayer != null && itemFlags[0] && animTick == -1) {
                menuIndex = lastMusic;
                moveLimit = animTick;
            }
            stopMusic();
        }

        // While cheatMode is true, the frame loop skips update and painting, and playMusic only
        // records requests instead of playing them.
        this.cheatMode = true;
    }

    /**
     * Main game loop.
     */
    @Override
    public final void run() {
        if (integrityKey0 != CheckTable.values[0]) {
            return;
        }
        try {
            // Startup runs in order: package data, then the logo, text and images. A repaint
            // follows each step so the current loading screen is shown.
            loadPackage("/1.pak", false, -1);
        } catch (Exception ex) {
        }
        try {
            this.cmccImage = Image.createImage("/cmcc.png");
        } catch (Exception ex) {
        }
        this.currentState = 1;
        this.requestRepaint();
        this.showLogo();
        this.requestRepaint();
        this.loadText();
        this.requestRepaint();
        this.loadImages();
        // The main menu's exit item clears this. The loop then finishes its current frame and
        // shuts down.
        commandPending = true;
        while (commandPending) {
            long frameStartTime = System.currentTimeMillis();
            if (!this.cheatMode) {
                // A deferred track is retried once listIndex counts down to zero, then on every
                // frame until its player reports STARTED.
                if (menuIndex >= 0) {
                    if (--listIndex <= 0) {
                        playMusic(menuIndex, moveLimit);
                        // 400 is Player.STARTED
                        if (musicPlayer != null && musicPlayer.getState() == 400) {
                            menuIndex = -1;
                        }
                    }
                }
                this.update();
                this.repaint();
                this.serviceRepaints();
            }
            // Frames target 65 ms with at least 5 ms of sleep. For example, 20 ms of work sleeps
            // 45 ms, and 80 ms of work still sleeps 5 ms.
            int frameTime = 65 - (int) (System.currentTimeMillis() - frameStartTime);
            if (frameTime < 5) {
                frameTime = 5;
            }
            if (frameTime > 0) {
                try {
                    Thread.sleep((long) frameTime);
                } catch (Exception ex) {
                }
            }
        }
        // Music is stopped before the MIDlet is destroyed.
        this.stopMusic();
        if (GameMIDlet.instance != null) {
            GameMIDlet.midlet.destroyApp(true);
        }
    }

    public static final void initMusicFlags() {
        if (integrityKey4 != CheckTable.values[4]) {
            return;
        }
        itemFlags = new boolean[menuLabels.length];
        // Mark every track as playable
        for (int i = 0; i < menuLabels.length; i++) {
            itemFlags[i] = true;
        }
    }

    public static final void createMusicPlayer(int index) {
        if (integrityKey0 != CheckTable.values[0]) {
            return;
        }
        try {
            // The flag is cleared before creation and set again only on success. A track whose
            // player cannot be created stays disabled, and playMusic skips it afterwards.
            itemFlags[index] = false;
            InputStream is;
            // The resource name is the track label plus ".mid", e.g. index 5 gives "camp.mid".
            musicPlayer = Manager.createPlayer(is = openResource(new StringBuffer().append(menuLabels[index]).append(".mid").toString()), "audio/midi");
            itemFlags[index] = true;
        } catch (Exception ex) {
        }
    }

    public static final void stopMusic() {
        if (integrityKey7 != CheckTable.values[7]) {
            return;
        }
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                // 0 is Player.CLOSED, so a player that is already closed is not closed again.
                if (musicPlayer.getState() != 0) {
                    musicPlayer.close();
                }
                musicPlayer = null;
                // Resetting these lets the same track be requested again after a stop.
                currentMusic = -1;
                lastMusic = -1;
            }
        } catch (Exception ex) {
        }
    }

    public static final void playMusic(int musicIndex, int loopCount) {
        if (integrityKey0 != CheckTable.values[0]) {
            return;
        }
        // Playback is allowed only while paused is true; other requests are dropped, not queued.
        if (!GameScreen.paused) {
            return;
        }
        // Asking for the track that is already playing does not restart it.
        if (currentMusic == musicIndex) {
            return;
        }
        if (!itemFlags[musicIndex]) {
            return;
        }
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
            if (loopCount == 0) {
                loopCount = -1; // 0 means loop forever
            }
            // While suspended, the request is stored for the frame loop instead of being played.
            if (GameScreen.cheatMode) {
                menuIndex = musicIndex;
                moveLimit = loopCount;
            } else {
                // If creation failed, musicPlayer is null here. The resulting exception is
                // swallowed, and currentMusic keeps its old value.
                createMusicPlayer(musicIndex);
                musicPlayer.setLoopCount(loopCount);
                musicPlayer.start();
                currentMusic = musicIndex;
                lastMusic = musicIndex;
                animTick = loopCount;
            }
        } catch (Exception ex) {
        }
    }

    public final void update() {
        if (integrityKey2 != CheckTable.values[2]) {
            return;
        }
        // Game time advances a fixed 50 ms per update, whatever the real frame time, so all timers
        // below count updates.
        this.tickCounter += 50L;

        // A running gauge drain or fill takes over the whole update, including the blink and the
        // state logic.
        if (fadeOut) {
            tickGaugeDrain();
            return;
        }
        if (blackout) {
            tickGaugeFill();
            return;
        }

        // End shaking once its duration has passed
        if (shaking) {
            if (this.tickCounter - this.timerStart >= beatDuration) {
                shaking = false;
            }
        }

        // Toggle blink every 300 ms
        if (this.tickCounter - this.blinkTime >= 300L) {
            this.blinkTime = this.tickCounter;
            this.blinkOn = !this.blinkOn;
        }

        // State machine dispatch
        switch (this.currentState) {
            case 4:
                this.updateMainMenu();
                break;
            case 5:
            case 6:
            case 28:
                this.updateTextScreen();
                break;
            case 7:
                this.updateScreenState();
                break;
            case 8:
                this.checkCountdown();
                break;
            case 9:
                this.enterCampScreen();
                break;
            case 10:
                this.updatePhase();
                break;
            case 11:
                this.updateFrame();
                break;
            case 12:
                this.updateStageView();
                break;
            // States 13, 15 and 16 have no per-frame logic here.
            case 13:
            case 15:
            case 16:
                break;
            case 14:
                this.updateMenuNavigation();
                break;
            case 17:
                this.updateCursor();
                break;
            case 18:
                this.updateSettings();
                break;
            case 19:
                this.updateStageBanner();
                break;
            case 20:
                this.updateBattleResult();
                break;
            case 21:
                this.updateStageClear();
                break;
            case 22:
            case 23:
                this.updateTitleScroll();
                break;
            case 24:
                this.updateClearBanner();
                break;
            case 25:
                this.waitForMessages();
                break;
            case 26:
                this.updateScroll2();
                break;
            case 27:
                // State 27 falls through to default, which does nothing further.
                this.showLevelIntro();
            default:
                break;
        }
    }

    public final void showLogo() {
        if (integrityKey6 != CheckTable.values[6]) {
            return;
        }
        try {
            // Keeps the first logo on screen for 1.5 s before it is released and the next one is
            // loaded.
            Thread.sleep(1500L);
        } catch (Exception ex) {
        }
        // Dropping the reference before loading logo.png lets the collector reclaim the first
        // image first.
        this.cmccImage = null;
        System.gc();
        try {
            this.backgroundImage = Image.createImage("/logo.png");
        } catch (Exception ex) {
        }
        progress = 0;

        this.changeState((byte) 2);
    }

    public final void loadText() {
        if (integrityKey3 != CheckTable.values[3]) {
            return;
        }
        long startTime = System.currentTimeMillis();

        try {
            TextResources.loadStringTable("/lang.dat", false);
        } catch (Exception ex) {
        }
        textData = new TextResources();
        for (int i = 0; i < tabImages.length; ++i) {
            tabImages[i] = loadImage(new StringBuffer().append("fire").append(i + 1).toString());
        }
        this.bannerImage = loadImage("loading_icon");
        long loadTime = System.currentTimeMillis() - startTime;
        try {
            // Pads the loading screen to at least 1.5 s, e.g. a 400 ms load sleeps 1100 ms. If
            // loading took longer, the argument is negative, Thread.sleep throws, and the catch
            // skips the wait.
            Thread.sleep(1500L - loadTime);
        } catch (Exception ex) {
        }

        this.backgroundImage = null;
        System.gc();
        progress = 0;

        this.changeState((byte) 3);
    }

    public final void loadImages() {
        if (integrityKey4 != CheckTable.values[4]) {
            return;
        }
        // Progress values only increase during the load.
        setProgress(18);

        initMusicFlags();
        iconImages2 = new Image[5];
        for (int i = 0; i < iconImages2.length; ++i) {
            iconImages2[i] = loadImage(new StringBuffer().append("cursor_0").append(i).toString());
        }
        setProgress(30);
        bannerImages3 = new Image[37];
        for (int i = 0; i < 37; ++i) {
            bannerImages3[i] = loadImage(new StringBuffer().append("map-").append(i + 1).toString());
        }
        setProgress(40);
        this.cursorImage = loadImage("alpha_00");
        setProgress(42);
        frameImages = new Image[15];
        for (int i = 0; i < 15; ++i) {
            frameImages[i] = loadImage(new StringBuffer().append("weapon_").append(i).toString());
        }
        setProgress(44);
        int len = titleImages.length;
        for (int i = 0; i < len; ++i) {
            titleImages[i] = loadImage(new StringBuffer().append("title").append(i).toString());
        }
        setProgress(48);
        // Heads 8 to 12 are tinted versions of head_1 and head_2 rather than separate files.
        for (int i = 0; i < 13; ++i) {
            if (i < 8) {
                this.activeBodyImages[i] = loadImage(new StringBuffer().append("head_").append(i).toString());
            } else {
                switch (i) {
                    case 8:
                        this.activeBodyImages[i] = loadTintedImage("head_1", 2);
                        break;
                    case 9:
                        this.activeBodyImages[i] = loadTintedImage("head_1", 4);
                        break;
                    case 10:
                        this.activeBodyImages[i] = loadTintedImage("head_1", 6);
                        break;
                    case 11:
                        this.activeBodyImages[i] = loadTintedImage("head_1", 8);
                        break;
                    case 12:
                        this.activeBodyImages[i] = loadTintedImage("head_2", 10);
                }
            }
        }
        setProgress(50);
        len = barImages.length;
        for (int i = 0; i < len; ++i) {
            // These four loops skip index 2. It is filled afterwards with tinted copies of the
            // index 0 images.
            if (i != 2) {
                barImages[i] = loadImage(new StringBuffer().append("stand1_").append(i).toString());
            }
        }
        setProgress(54);
        len = bannerImages2.length;
        for (int i = 0; i < len; ++i) {
            if (i != 2) {
                bannerImages2[i] = loadImage(new StringBuffer().append("stand2_").append(i).toString());
            }
        }
        setProgress(56);
        len = this.attack1Images.length;
        for (int i = 0; i < len; ++i) {
            if (i != 2) {
                this.attack1Images[i] = loadImage(new StringBuffer().append("attack1_").append(i).toString());
            }
        }
        setProgress(60);
        len = this.armorImages.length;
        for (int i = 0; i < len; ++i) {
            if (i != 2) {
                this.armorImages[i] = loadImage(new StringBuffer().append("attack2_").append(i).toString());
            }
        }
        setProgress(64);
        barImages[2] = loadTintedImage("stand1_0", 0);
        bannerImages2[2] = loadTintedImage("stand2_0", 0);
        this.attack1Images[2] = loadTintedImage("attack1_0", 0);
        this.armorImages[2] = loadTintedImage("attack2_0", 0);
        setProgress(66);
        len = this.buttonImages2.length;
        for (int i = 0; i < len; ++i) {
            // Effect frames are loaded only for indices other than 0, 1 and 3; those entries stay
            // null.
            if (i != 0 && i != 1 && i != 3) {
                this.buttonImages2[i] = loadImage(new StringBuffer().append("stand1_").append(i).append("_e").toString());
            }
        }
        setProgress(70);
        len = this.panelImages.length;
        for (int i = 0; i < len; ++i) {
            if (i != 0 && i != 1 && i != 3) {
                this.panelImages[i] = loadImage(new StringBuffer().append("stand2_").append(i).append("_e").toString());
            }
        }
        setProgress(74);
        len = this.attack1EffectImages.length;
        for (int i = 0; i < len; ++i) {
            if (i != 0 && i != 1 && i != 3) {
                this.attack1EffectImages[i] = loadImage(new StringBuffer().append("attack1_").append(i).append("_e").toString());
            }
        }
        setProgress(78);
        len = this.attack2EffectImages.length;
        for (int i = 0; i < len; ++i) {
            if (i != 0 && i != 1 && i != 3) {
                this.attack2EffectImages[i] = loadImage(new StringBuffer().append("attack2_").append(i).append("_e").toString());
            }
        }
        setProgress(81);
        len = this.activeBodyImages.length;
        // Only the first eight heads get their own -1 tint. Entries 8 to 11 share the one for head
        // 1, and 12 shares the one for head 2.
        for (int i = 0; i < len && i < 8; ++i) {
            if (this.activeBodyImages[i] != null) {
                this.bannerImages[i] = loadTintedImage(new StringBuffer().append("head_").append(i).toString(), -1);
            }
        }
        this.bannerImages[8] = this.bannerImages[1];
        this.bannerImages[9] = this.bannerImages[1];
        this.bannerImages[10] = this.bannerImages[1];
        this.bannerImages[11] = this.bannerImages[1];
        this.bannerImages[12] = this.bannerImages[2];
        setProgress(83);
        len = barImages.length;
        for (int i = 0; i < len; ++i) {
            if (barImages[i] != null) {
                // Index 2 reuses index 0's image, which the ascending loop has already set.
                if (i == 2) {
                    arrowImages[i] = arrowImages[0];
                } else {
                    arrowImages[i] = loadTintedImage(new StringBuffer().append("stand1_").append(i).toString(), -1);
                }
            }
        }
        setProgress(86);
        len = this.buttonImages2.length;
        for (int i = 0; i < len; ++i) {
            // Dialog images are made only where an effect frame was loaded.
            if (this.buttonImages2[i] != null) {
                this.dialogImages[i] = loadTintedImage(new StringBuffer().append("stand1_").append(i).append("_e").toString(), -1);
            }
        }
        setProgress(90);
        this.portraitImages[0] = loadImage("portraits0");
        setProgress(92);
        for (int i = 0; i < this.bubbleImages.length; ++i) {
            // The second cloud image is never loaded and stays null.
            if (i != 1) {
                this.bubbleImages[i] = loadImage(new StringBuffer().append("cloud").append(i + 1).toString());
            }
        }
        for (int i = 0; i < this.arrowImages2.length; ++i) {
            this.arrowImages2[i] = loadImage(new StringBuffer().append("lighting").append(i + 1).toString());
        }
        this.overlayImage = loadImage("fight_wind");
        this.cornerImage2 = loadImage("smoke");
        for (int i = 0; i < this.effectSprites.length; ++i) {
            this.effectSprites[i] = loadImage(new StringBuffer().append("bomb").append(i + 1).toString());
        }
        setProgress(96);
        for (int i = 0; i < this.addhpImages.length; ++i) {
            this.addhpImages[i] = loadImage(new StringBuffer().append("addhp").append(i + 1).toString());
        }

        len = iconImages.length;
        for (int i = 0; i < len; ++i) {
            iconImages[i] = loadImage(new StringBuffer().append("icon").append(i).toString());
        }
        len = buttonImages.length;
        for (int i = 0; i < len; ++i) {
            buttonImages[i] = loadImage(new StringBuffer().append("arrow").append(i).toString());
        }
        setProgress(100);
        this.cornerImage = loadImage("corner");
        this.digitImage = loadImage("font");
        this.arrowStrip = loadImage("buttons");

        // All assets are in memory before the main menu state is entered.
        this.changeState((byte) 4);
    }

    /* -----------------------------------------------------------------------
     *  Title Screen / Main Menu
     *  --------------------------------------------------------------------- */
    public final void updateMainMenu() {
        if (integrityKey2 != CheckTable.values[2]) {
            return;
        }
        // Masks 4 and 8 move the menu selection; 1024 or 16 activate the chosen item.
        if (this.consumePressed(4)) {
            this.moveMenuSelection(-1);
        } else if (this.consumePressed(8)) {
            this.moveMenuSelection(1);
        } else if (this.consumePressed(1024) || this.consumePressed(16)) {
            if (this.matchesMenuItem(2)) {
                this.changeState((byte) 23);
            } else if (this.matchesMenuItem(0)) {
                this.changeState((byte) 8);
            } else if (this.matchesMenuItem(4)) {
                this.changeState((byte) 5);
            } else if (this.matchesMenuItem(3)) {
                this.changeState((byte) 18);
            } else if (this.matchesMenuItem(42)) {
                this.changeState((byte) 6);
            } else if (this.matchesMenuItem(36)) {
                this.changeState((byte) 28);
            } else if (this.matchesMenuItem(5)) {
                // Ends the frame loop in run, which then stops the music and destroys the MIDlet.
                this.commandPending = false;
            }
        }

        // Idle timeout
        if (this.idleTimer > 0) {
            --this.idleTimer;
            if (this.idleTimer > 0) {
                return;
            }
        }
        ++this.animFrame;
        if (this.animFrame > 8) {
            this.animFrame = 6;
        }
        // Re-arms the counter before the next animation step.
        this.setIdleTimer(2);
    }

    /* -----------------------------------------------------------------------
     *  Text Scroll Screen
     *  --------------------------------------------------------------------- */
    public final void updateTextScreen() {
        if (integrityKey7 != CheckTable.values[7]) {
            return;
        }
        if (this.consumePressed(4)) {
            // The entry can only be changed in state 5; states 6 and 28 only scroll and go back.
            if (this.currentState == 5) {
                this.cycleMenuSelection(11, -1);
                if (selectedIndex == 0) {
                    // Entry 0 shows string 10, and entry n shows resolved string 278 + n, e.g.
                    // entry 3 gives 281. The panel fits (screenHeight - 40) / lineHeight lines,
                    // e.g. 168 / 13 = 12 on a 208-pixel screen.
                    this.setTextPanel(TextResources.getString(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                } else {
                    this.setTextPanel(TextResources.getResolvedString(279 + selectedIndex - 1, true), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                }
            }
        } else if (this.consumePressed(8)) {
            if (this.currentState == 5) {
                this.cycleMenuSelection(11, 1);
                if (selectedIndex == 0) {
                    this.setTextPanel(TextResources.getString(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                } else {
                    this.setTextPanel(TextResources.getResolvedString(279 + selectedIndex - 1, true), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
                }
            }
        } else if (this.consumePressed(2)) {
            // scrollPos stays within 0 to nameStrings.length - visibleLines.
            if (this.scrollPos < TextResources.nameStrings.length - this.visibleLines) {
                ++this.scrollPos;
            }
        } else if (this.consumePressed(1)) {
            if (this.scrollPos > 0) {
                --this.scrollPos;
            }
        } else if (this.consumePressed(2048)) {
            // Mask 2048 returns to the state stored in defaultAction.
            this.changeState(this.defaultAction);
        }

    }
}
