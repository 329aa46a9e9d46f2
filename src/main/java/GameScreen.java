import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;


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
    public static int bottomBarHeight = 32;

    // Resource handles (images)
    static Image backgroundImage;
    static Image backgroundImage2;
    static Image[] mapImages;
    static Image[] mapCursorImages;
    static Image[] portraitImages = new Image[6];
    static Image reachOverlayImage;
    static Image arrows;
    static Image[] weaponOverlayImages;
    static Image overlayImage;
    static Image battleBackground;
    static Image loadingIconImage;
    static Image[] cloudImages = new Image[2];
    static Image[] lightingImages = new Image[2];
    static Image[] bombImages = new Image[2];
    static Image[] fireImages = new Image[2];
    static Image smokeImage;
    static Image[] addhpImages = new Image[2]; // hp = health points
    public static final byte[][] weaponFrameTable = new byte[][]{{3, 3, 1, 9}, {2, 2, 0, 8}, {7, 7, 5, 9}, {6, 6, 4, 8}, {14, 14, 10, 12}, {13, 13, 10, 11}};
    public static final byte[][] weaponOffsetTable = new byte[][]{{4, 15, 4, 16, 0, 1, 24, 6}, {3, 14, 4, 15, 0, 1, 26, 9}, {0, 9, 0, 10, 0, 0, 24, 4},
            {2, 16, 2, 17, 2, 3, 25, 7}};
    public static final byte[][] headOffsetTable = new byte[][]{{5, 0, 5, 1, 5, 2, 12, 2}, {4, 0, 4, 1, 5, 1, 4, 0}, {6, 0, 6, 1, 5, 1, 13, 2},
            {5, 0, 5, 1, 5, 0, 5, 0}, {8, 2, 8, 3, 5, 1, 5, 1}, {1, 0, 1, 1, 3, 0, 12, 2}, {1, 0, 1, 1, 1, 1, 0, 0}};
    static Image digitFontImage;
    static Image cornerImage;
    static Image campBgImage;
    static Image[] titleImages = new Image[5];
    static Image[] iconImages = new Image[16];
    static Image[] arrowIconImages = new Image[4];

    // Unit sprite arrays (13 units)
    static Image[] headImages = new Image[13];
    static Image[] greyHeadImages = new Image[13];
    static Image[] barImages = new Image[13];
    static Image[] bannerImages2 = new Image[13];
    static Image[] arrowImages = new Image[13];
    public Image[] attack1Images = new Image[13];
    public Image[] attack2Images = new Image[13];
    static Image[] dialogImages = new Image[13];
    static Image[] buttonImages2 = new Image[13];
    static Image[] panelImages = new Image[13];
    public Image[] attack1EffectImages = new Image[13];
    public Image[] attack2EffectImages = new Image[13];

    // Menu strings
    public static String[] menuStrings = null;

    public static byte[][] dataBlocks = null;

    public int heldKeys;
    public int pendingPresses;
    public int lastPressedKey;
    public long lastPressTime;

    // State flags
    public static boolean battleScenesOn;
    public static boolean musicOn;
    public static boolean tutorialOn = true;
    /**
     * Index of a track waiting for the frame loop to start it; -1 means none is pending.
     */
    public static int pendingMusic = -1;
    public static int pendingLoopCount;
    public static int musicRetryDelay;

    // Music track names
    public static final String[] musicTrackNames = {
            "main_theme", "bg_story", "bg_good", "bg_bad",
            "battle_good", "camp", "victory", "gameover"
    };

    // Audio
    public static Player musicPlayer;
    /**
     * One playable flag per musicTrackNames entry; initMusicFlags must create it before playMusic or
     * hideNotify read it.
     */
    public static boolean[] trackPlayable;
    /**
     * -1 means no track is playing, so playMusic never skips the first request.
     */
    public static int currentMusic = -1;
    public static int lastMusic;
    /**
     * Loop count of the track last started; hideNotify only remembers a track for resuming when
     * this is -1.
     */
    public static int lastLoopCount;

    // Cheat code sequences
    public static String[] cheatCodes = {"1248124821", "18241824"};

    // Text input
    public StringBuffer cheatInput;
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
    public static final int itemLineHeight = font.getBaselinePosition() + 6;

    // Menu navigation
    public static int textScrollY;
    public static int scrollOffset;
    public static int clipBottom;
    public static int clipTop;
    public static int visibleLines;
    public static int scrollPos;
    public static int textWidth;

    // State machine fields
    public static boolean textFadeOn;
    public static byte textFadeValue;
    public static byte previousState;
    public static byte currentState;
    public static byte menuType = -1;
    public static byte previousScreen;
    public static byte selectedIndex;
    public static byte saveSlot;
    public static int progress;

    // Timing
    public static long tickCounter;
    public static long shakeStartTick;
    public static long shakeDuration;
    public static long blinkTime;
    public static boolean blinkOn;

    // Game state flags
    public static boolean allowAll;
    public static boolean hiddenTrailFound;
    public static boolean dialogDone;
    public static boolean cursorMoved;
    public static boolean mapInputEnabled;
    public static boolean autoTarget;
    public static boolean canInteract;
    public static byte savedSlot;
    public static byte campStage;
    public static byte phase;
    public static byte turnNumber = 1;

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
    public static Vector targetUnits = new Vector();
    public static byte targetIndex = 0;
    public static Vector removedList = new Vector();

    public static boolean fadeOut;
    public static boolean blackout;
    public static int slideOffset;
    public static int animFrame;
    public static int fadeTimer = 0;
    public static int itemOffset = 0;
    public static int listTop;
    public static int viewHeight;
    public static int pageWidth;
    public static int totalPageWidth;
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

    // Icon tile indices, drawn with drawTile
    public static final byte[] iconTiles = {
            0x00, 0x01, 0x0E, (byte) 0xFF, 0x05, 0x07, 0x09, 0x0B,
            0x0A, 0x02, 0x06, (byte) 0xFF, 0x08, 0x0D, 0x03, 0x04,
            0x0C, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            0x08, 0x02, 0x03, 0x0D, 0x0B, 0x08, 0x03, 0x0D, 0x0C, 0x0F
    };
    private static boolean loopRunning;

    public static boolean screenSuspended = false;

    // CMCC logo loaded before other assets
    private static Image cmccImage;

    public static boolean introActive = false;
    public static byte counter = 0;
    public static short bonus = 0;
    public static int pendingMessage = -1;
    public static boolean bossTalkPending = true;
    public static int actionTimer;
    public static int scriptStep;
    public static boolean battleActive;
    public static boolean objectiveShowing;
    public static boolean objectiveSkippable;
    public static boolean allConvertedTalkPending = true;
    public static boolean stageClearPending = false;
    public static boolean gameOverPending = false;
    public static Vector movePathNodes = new Vector();
    public static boolean frameShakeActive = false;
    public static byte cursorX;
    public static int selectedRow;
    public static byte phase2;
    public static int lastTarget = -1;
    public static int prevTarget = -1;
    public static boolean keepHeader = false;
    public static boolean prologuePending = true;
    public static short campBgTop = 70;
    public static byte campUnitId;

    public static Unit campUnit;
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

    public static byte[][] saveSlotInfo = new byte[3][3];

    // Interface state
    private static Command leftCommand;
    private static Command rightCommand;
    public static boolean leftArrowOn;
    public static boolean rightArrowOn;
    public static byte leftIconFrame = 0;
    public static byte rightIconFrame = 0;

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
        this.loopRunning = false;
        this.dialogDone = true;
        this.musicOn = true;
        this.battleScenesOn = true;
        this.heldKeys = 0;
        this.pendingPresses = 0;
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
            bottomBarHeight = 40;
        }
    }

    public final void loadSettings() {
        if (integrityKey7 != CheckTable.values[7]) {
            return;
        }
        this.cheatInput = new StringBuffer();
        try {
            // Record "slg", slot 0, holds the saved state. Any failure, such as no record existing
            // yet, is ignored and the defaults stay.
            loadSettings(readRecord("slg", 0));
        } catch (Exception ex) {
        }

    }

    @Override
    public final void showNotify() {
        if (checkValue5 != CheckTable.values[5]) {
            return;
        }
        clearKeys();
    }

    @Override
    public final void hideNotify() {
        if (integrityKey2 != CheckTable.values[2]) {
            return;
        }
        clearKeys();
        // Music is only stopped when playback is allowed (musicOn true) and the screen is not
        // already suspended (screenSuspended false).
        if (this.musicOn && !this.screenSuspended) {
            // A track started with loop count -1 is remembered in pendingMusic and pendingLoopCount so the
            // frame loop restarts it later. This has to happen before stopMusic, which resets
            // lastMusic to -1.
            if (musicPlayer != null && trackPlayable[0] && lastLoopCount == -1) {
                pendingMusic = lastMusic;
                pendingLoopCount = lastLoopCount;
            }
            stopMusic();
        }

        // While screenSuspended is true, the frame loop skips update and painting, and playMusic only
        // records requests instead of playing them.
        this.screenSuspended = true;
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
            loadResourceTable("/1.pak", false, -1);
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
        loopRunning = true;
        while (loopRunning) {
            long frameStartTime = System.currentTimeMillis();
            if (!this.screenSuspended) {
                // A deferred track is retried once musicRetryDelay counts down to zero, then on every
                // frame until its player reports STARTED.
                if (pendingMusic >= 0) {
                    if (--musicRetryDelay <= 0) {
                        playMusic(pendingMusic, pendingLoopCount);
                        // 400 is Player.STARTED
                        if (musicPlayer != null && musicPlayer.getState() == 400) {
                            pendingMusic = -1;
                        }
                    }
                }
                this.update();
                this.repaint();
                this.serviceRepaints();
            }
            // Frames target 65 ms with at least 5 ms of sleep. For example, 20 ms of work sleeps
            // 45 ms, and 80 ms of work still sleeps 5 ms.
            int sleepTime = 65 - (int) (System.currentTimeMillis() - frameStartTime);
            if (sleepTime < 5) {
                sleepTime = 5;
            }
            if (sleepTime > 0) {
                try {
                    Thread.sleep((long) sleepTime);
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
        trackPlayable = new boolean[musicTrackNames.length];
        // Mark every track as playable
        for (int i = 0; i < musicTrackNames.length; i++) {
            trackPlayable[i] = true;
        }
    }

    public static final void createMusicPlayer(int index) {
        if (integrityKey0 != CheckTable.values[0]) {
            return;
        }
        try {
            // The flag is cleared before creation and set again only on success. A track whose
            // player cannot be created stays disabled, and playMusic skips it afterwards.
            trackPlayable[index] = false;
            InputStream is;
            // The resource name is the track label plus ".mid", e.g. index 5 gives "camp.mid".
            musicPlayer = Manager.createPlayer(is = openResource(new StringBuffer().append(musicTrackNames[index]).append(".mid").toString()), "audio/midi");
            trackPlayable[index] = true;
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
        // Playback is allowed only while musicOn is true; other requests are dropped, not queued.
        if (!GameScreen.musicOn) {
            return;
        }
        // Asking for the track that is already playing does not restart it.
        if (currentMusic == musicIndex) {
            return;
        }
        if (!trackPlayable[musicIndex]) {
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
            if (GameScreen.screenSuspended) {
                pendingMusic = musicIndex;
                pendingLoopCount = loopCount;
            } else {
                // If creation failed, musicPlayer is null here. The resulting exception is
                // swallowed, and currentMusic keeps its old value.
                createMusicPlayer(musicIndex);
                musicPlayer.setLoopCount(loopCount);
                musicPlayer.start();
                currentMusic = musicIndex;
                lastMusic = musicIndex;
                lastLoopCount = loopCount;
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
            updateSlideIn();
            return;
        }
        if (blackout) {
            updateSlideOut();
            return;
        }

        // End shaking once its duration has passed
        if (shaking) {
            if (this.tickCounter - this.shakeStartTick >= shakeDuration) {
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
                this.updateCampMenu();
                break;
            case 8:
                this.updateStoryScroll();
                break;
            case 9:
                this.enterCampScreen();
                break;
            case 10:
                this.updateStageTitle();
                break;
            case 11:
                this.updateBattleMap();
                break;
            case 12:
                this.animateEvent();
                break;
            // States 13, 15 and 16 have no per-frame logic here.
            case 13:
            case 15:
            case 16:
                break;
            case 14:
                this.showCredits();
                break;
            case 17:
                this.updateUnitStatus();
                break;
            case 18:
                this.updateOptionsMenu();
                break;
            case 19:
                this.enterBattle();
                break;
            case 20:
                this.saveGameState();
                break;
            case 21:
                this.loadGameState();
                break;
            case 22:
            case 23:
                this.handleSaveMenuInput();
                break;
            case 24:
                this.showTitlescreen();
                break;
            case 25:
                this.waitForMessages();
                break;
            case 26:
                this.updateEndingScene();
                break;
            case 27:
                // State 27 falls through to default, which does nothing further.
                this.showFinalResults();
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
        for (int i = 0; i < fireImages.length; ++i) {
            fireImages[i] = loadImage(new StringBuffer().append("fire").append(i + 1).toString());
        }
        this.loadingIconImage = loadImage("loading_icon");
        // The battle scene's hit sparks draw the same picture under the name sparkImage.
        sparkImage = this.loadingIconImage;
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
        mapCursorImages = new Image[5];
        for (int i = 0; i < mapCursorImages.length; ++i) {
            mapCursorImages[i] = loadImage(new StringBuffer().append("cursor_0").append(i).toString());
        }
        setProgress(30);
        mapImages = new Image[37];
        for (int i = 0; i < 37; ++i) {
            mapImages[i] = loadImage(new StringBuffer().append("map-").append(i + 1).toString());
        }
        setProgress(40);
        this.reachOverlayImage = loadImage("alpha_00");
        setProgress(42);
        weaponOverlayImages = new Image[15];
        for (int i = 0; i < 15; ++i) {
            weaponOverlayImages[i] = loadImage(new StringBuffer().append("weapon_").append(i).toString());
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
                this.headImages[i] = loadImage(new StringBuffer().append("head_").append(i).toString());
            } else {
                switch (i) {
                    case 8:
                        this.headImages[i] = loadTintedImage("head_1", 2);
                        break;
                    case 9:
                        this.headImages[i] = loadTintedImage("head_1", 4);
                        break;
                    case 10:
                        this.headImages[i] = loadTintedImage("head_1", 6);
                        break;
                    case 11:
                        this.headImages[i] = loadTintedImage("head_1", 8);
                        break;
                    case 12:
                        this.headImages[i] = loadTintedImage("head_2", 10);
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
        len = this.attack2Images.length;
        for (int i = 0; i < len; ++i) {
            if (i != 2) {
                this.attack2Images[i] = loadImage(new StringBuffer().append("attack2_").append(i).toString());
            }
        }
        setProgress(64);
        barImages[2] = loadTintedImage("stand1_0", 0);
        bannerImages2[2] = loadTintedImage("stand2_0", 0);
        this.attack1Images[2] = loadTintedImage("attack1_0", 0);
        this.attack2Images[2] = loadTintedImage("attack2_0", 0);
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
        len = this.headImages.length;
        // Only the first eight heads get their own -1 tint. Entries 8 to 11 share the one for head
        // 1, and 12 shares the one for head 2.
        for (int i = 0; i < len && i < 8; ++i) {
            if (this.headImages[i] != null) {
                this.greyHeadImages[i] = loadTintedImage(new StringBuffer().append("head_").append(i).toString(), -1);
            }
        }
        this.greyHeadImages[8] = this.greyHeadImages[1];
        this.greyHeadImages[9] = this.greyHeadImages[1];
        this.greyHeadImages[10] = this.greyHeadImages[1];
        this.greyHeadImages[11] = this.greyHeadImages[1];
        this.greyHeadImages[12] = this.greyHeadImages[2];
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
        for (int i = 0; i < this.cloudImages.length; ++i) {
            // The second cloud image is never loaded and stays null.
            if (i != 1) {
                this.cloudImages[i] = loadImage(new StringBuffer().append("cloud").append(i + 1).toString());
            }
        }
        for (int i = 0; i < this.lightingImages.length; ++i) {
            this.lightingImages[i] = loadImage(new StringBuffer().append("lighting").append(i + 1).toString());
        }
        this.overlayImage = loadImage("fight_wind");
        this.smokeImage = loadImage("smoke");
        for (int i = 0; i < this.bombImages.length; ++i) {
            this.bombImages[i] = loadImage(new StringBuffer().append("bomb").append(i + 1).toString());
        }
        setProgress(96);
        for (int i = 0; i < this.addhpImages.length; ++i) {
            this.addhpImages[i] = loadImage(new StringBuffer().append("addhp").append(i + 1).toString());
        }

        len = iconImages.length;
        for (int i = 0; i < len; ++i) {
            iconImages[i] = loadImage(new StringBuffer().append("icon").append(i).toString());
        }
        len = arrowIconImages.length;
        for (int i = 0; i < len; ++i) {
            arrowIconImages[i] = loadImage(new StringBuffer().append("arrow").append(i).toString());
        }
        setProgress(100);
        this.cornerImage = loadImage("corner");
        this.digitFontImage = loadImage("font");
        this.arrows = loadImage("buttons");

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
            this.scrollMenu(-1);
        } else if (this.consumePressed(8)) {
            this.scrollMenu(1);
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
                this.loopRunning = false;
            }
        }

        // Idle timeout
        if (this.actionTimer > 0) {
            --this.actionTimer;
            if (this.actionTimer > 0) {
                return;
            }
        }
        ++this.animFrame;
        if (this.animFrame > 8) {
            this.animFrame = 6;
        }
        // Re-arms the counter before the next animation step.
        this.setDelay(2);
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
            // Mask 2048 returns to the state stored in previousState.
            this.changeState(this.previousState);
        }

    }

    /**
 * Canvas that drives the camp, shop, equipment and message screens. Almost all of its state is
 * static, so every instance shares one set of screen state.
 */

    























    
















    



























    // Each update returns early unless its key matches the check table



    
    public final void updateOptionsMenu() {
        if(integrityKey6 != CheckTable.values[6]) return;
        // Keys 4 and 8 both toggle the option under the cursor. On any other item the press is
        // used up and nothing changes.
        if (consumePressed(4) || consumePressed(8)) {
            if (matchesMenuItem(11)) {
                battleScenesOn = !battleScenesOn;
                return;
            } else if (matchesMenuItem(12)) {
                musicOn = !musicOn;
                stopMusic();
                return;
            } else if (matchesMenuItem(46)) {
                tutorialOn = !tutorialOn;
                return;
            } else {
                return;
            }
        }
        if (consumePressed(1)) {
            cycleMenuSelection(menuItems.length, -1);
            return;
        }
        if (consumePressed(2)) {
            cycleMenuSelection(menuItems.length, 1);
            return;
        }
        // Save settings and return to the default state
        if (consumePressed(2048)) {
            // A failed save is ignored, and the screen is left anyway.
            try {
                writeRecord("slg", 0, saveSettings());
            } catch (Exception ignored) {
            }
            changeState(previousState);
            // Returning to state 11 also needs menu mode 1 applied.
            if (currentState == 11) {
                setState((byte) 1);
            }
        }
    }
    
    public final void updateStoryScroll() {
        if (integrityKey3 != CheckTable.values[3]) return;
        // No text means there is nothing to scroll, so this leaves at once along the same three
        // routes as the normal end below.
        if (TextResources.nameStrings == null) {
            backgroundImage2 = null;
            System.gc();
            // A new game on stage 0 goes to state 9 and clears prologuePending so this route is taken
            // once. Stages 10 and up go to 26, and all others go to 10.
            if (prologuePending && campStage == 0) {
                changeState((byte) 9);
                prologuePending = false;
                return;
            } else if (campStage >= 10) {
                changeState((byte) 26);
                return;
            } else {
                changeState((byte) 10);
                return;
            }
        }
        textScrollY--;
        if (textScrollY < clipTop) {
            // Wraps the line cursor back by the amount it ran past clipTop and moves one line down
            // the text. For example, clipTop 10, lineHeight 20 and textScrollY 9 gives 30 - 1 =
            // 29, and scrollPos goes up by one.
            textScrollY = (clipTop + lineHeight) - (clipTop - textScrollY);
            scrollPos++;
        }
        // Either key skips the rest of the text. Because || stops early, key 16 is not consumed
        // when key 1024 is.
        if (scrollPos >= TextResources.nameStrings.length || consumePressed(1024) || consumePressed(16)) {
            backgroundImage2 = null;
            TextResources.nameStrings = null;
            System.gc();
            if (prologuePending && campStage == 0) {
                changeState((byte) 9);
                prologuePending = false;
                return;
            } else if (campStage >= 10) {
                changeState((byte) 26);
                return;
            } else {
                changeState((byte) 10);
                return;
            }
        }
    }
    
    public final void updateEndingScene() {
        if(integrityKey4 != CheckTable.values[4]) return;
        if (Unit.loaded) {
            // Input is ignored until the fade reaches 0, stepping 5 per frame and clamping at 0.
            if (fadeTimer > 0) {
                fadeTimer -= 5;
                if (fadeTimer < 0) {
                    fadeTimer = 0;
                    return;
                }
                return;
            }
            if (consumePressed(16)) {
                // Each press shows two more lines. When that would pass the end, loading is marked
                // done and the keys are cleared instead.
                if (scrollPos + 2 >= TextResources.nameStrings.length) {
                    Unit.loaded = false;
                    clearKeys();
                    return;
                }
                scrollPos += 2;
                return;
            }
            return;
        }
        if (processQueue()) {
            return;
        }
        // Leaves for state 27 only once processQueue has nothing left.
        if (!Unit.loaded) {
            backgroundImage2 = null;
            System.gc();
            changeState((byte) 27);
        }
    }
    
    /**
     * Displays level-up results and final rating
     */
    public final void showFinalResults() {
        if(integrityKey3 != CheckTable.values[3]) return;
        // Shows one unit every 60 frames for slot ids 0 to 8 (progress 0, 60, ..., 480).
        // selectedIndex counts the slot, so it must start at 0 for the first call.
        if (progress % 60 == 0 && progress < 540) {
            Unit.selected = Unit.findById((int) selectedIndex);
            selectedIndex++;
            if (Unit.selected == null) {
                // Together with the progress++ below, this lands on the next multiple of 60 on the
                // following frame, so an empty slot costs one frame instead of sixty. For example,
                // 120 becomes 179, then 180.
                progress += 59;
            } else {
                int totalStats = Unit.getTotalScore(Unit.selected);
                String msg = Unit.selected.name + "\nLv" + String.valueOf(Unit.selected.level + 1) + "\n" + TextResources.getString(73) + "  " + totalStats;
                ActionEvent.queueMessage(6, msg, 20, 0, 16777215, 16776960);
            }
        }
        if (progress == 540) {
            String rating = null;
            // Rating bands are checked from best to worst, and both counter and bonus must be
            // within a band to earn it.
            if (counter == 0 && bonus <= 100) {
                rating = "A";
            } else if (counter <= 5 && bonus <= 130) {
                rating = "B";
            } else if (counter <= 10 && bonus <= 200) {
                rating = "C";
            } else {
                rating = "D";
            }
            ActionEvent.queueMessage(6, TextResources.getString(74) + "\n" + rating, 60, 0, 16777215, 16776960);
        }
        progress++;
        // progress keeps counting while messages are shown, but the screen only moves on once the
        // queue is empty and frame 600 has passed.
        if (ActionEvent.drawCommands.size() > 0) {
            return;
        }
        if (progress >= 600) {
            resetGame();
            changeState((byte) 14);
        }
    }
    
    /**
     * Loads the stage data and enters the camp screen
     */
    public final void enterCampScreen() {
        if(integrityKey6 != CheckTable.values[6]) return;
        
        // The title images are dropped before the stage is loaded so their memory can be
        // reclaimed.
        int i = 0;
        while (i < titleImages.length) {
            titleImages[i] = null;
            i++;
        }
        System.gc();
        // A failed map or pack load is ignored, and the stage continues with whatever was loaded.
        try {
            loadMap(campStage);
        } catch (Exception e) {
        }
        try {
            loadPlacements(campStage);
        } catch (Exception e2) {
        }
        ActionEvent.loadStageTable(false);
        ActionEvent.buildTileList(false);
        // The camp image is loaded only once and then kept across stages.
        if (campBgImage == null) {
            System.gc();
            campBgImage = loadImage("camp");
        }
        // Stage 0 goes to state 25 with an opening message instead of the camp.
        if (campStage == 0) {
            changeState((byte) 25);
            ActionEvent.queueMessage(6, TextResources.getString(75), 2, 0, 16777215, -1);
            return;
        }
        changeState((byte) 7);
        setScreen((byte) 1);
    }
    
    /**
     * Waits for all messages to be consumed
     */
    public final void waitForMessages() {
        if(integrityKey3 != CheckTable.values[3]) return;
        if (ActionEvent.drawCommands.size() > 0) {
            return;
        }
        changeState((byte) 7);
        setScreen((byte) 1);
    }
    
    /**
     * Moves cursor in grid navigation
     */
    public final void moveSelection(int targetId) {
        if(integrityKey4 != CheckTable.values[4]) return;
        if (consumePressed(1)) {
            // Row 0 always breaks out on column 2, so the loop ends once it wraps to row 0 even if
            // no other row has an available unit.
            do {
                gridRow--;
                if (gridRow < 0) {
                    gridRow = gridLayout.length - 1;
                }
                if (gridRow == 0) {
                    gridColumn = 2;
                    break;
                } else if (Unit.findById((int) gridLayout[gridRow][0]) != null && isUnitAvailable(Unit.findById((int) gridLayout[gridRow][0]))) {
                    gridColumn = 0;
                    break;
                } else if (Unit.findById((int) gridLayout[gridRow][1]) != null && isUnitAvailable(Unit.findById((int) gridLayout[gridRow][1]))) {
                    gridColumn = 1;
                    break;
                }
            } while (true);
            campUnitId = gridLayout[gridRow][gridColumn];
        } else if (consumePressed(2)) {
            do {
                gridRow++;
                if (gridRow >= gridLayout.length) {
                    gridRow = 0;
                }
                if (gridRow == 0) {
                    gridColumn = 2;
                    break;
                } else if (Unit.findById((int) gridLayout[gridRow][0]) != null && isUnitAvailable(Unit.findById((int) gridLayout[gridRow][0]))) {
                    gridColumn = 0;
                    break;
                } else if (Unit.findById((int) gridLayout[gridRow][1]) != null && isUnitAvailable(Unit.findById((int) gridLayout[gridRow][1]))) {
                    gridColumn = 1;
                    break;
                }
            } while (true);
            campUnitId = gridLayout[gridRow][gridColumn];
        } else if (consumePressed(4)) {
            // The current row must hold at least one available unit, or this search keeps cycling.
            do {
                gridColumn--;
                if (gridColumn < 0) {
                    gridColumn = gridLayout[gridRow].length - 1;
                }
            } while (Unit.findById((int) gridLayout[gridRow][gridColumn]) == null || !isUnitAvailable(Unit.findById((int) gridLayout[gridRow][gridColumn])));
            campUnitId = gridLayout[gridRow][gridColumn];
        } else if (consumePressed(8)) {
            do {
                gridColumn++;
                if (gridColumn >= gridLayout[gridRow].length) {
                    gridColumn = 0;
                }
            } while (Unit.findById((int) gridLayout[gridRow][gridColumn]) == null || !isUnitAvailable(Unit.findById((int) gridLayout[gridRow][gridColumn])));
            campUnitId = gridLayout[gridRow][gridColumn];
        }
        // Refreshed on every call, even without a key press, so campUnit always follows the id under
        // the cursor.
        campUnit = Unit.findById((int) campUnitId);
    }
    
    public final void updateCampMenu() {
        if(integrityKey6 != CheckTable.values[6]) return;
        // Input waits until all effects and queued messages have finished.
        if (ActionEvent.effects.size() > 0) {
            return;
        }
        if (ActionEvent.drawCommands.size() > 0) {
            return;
        }
        if (actionBlocked && TextResources.nameStrings != null && keepHeader) {
            // The header advances one line per press while at least two lines remain after it.
            // After that keepHeader is cleared and the normal menu handling takes over.
            if (scrollPos + 2 < TextResources.nameStrings.length) {
                if (consumePressed(16) || consumePressed(2)) {
                    scrollPos++;
                    return;
                }
            } else {
                keepHeader = false;
            }
        }
        if (menuType == 1) {
            if (consumePressed(4)) {
                cycleMenuSelection(textData.campMenuOptions.length, -1);
                setTextPanel(TextResources.getString(96 + selectedIndex), screenWidth - 18, -1, -1, 2);
                return;
            } else if (consumePressed(8)) {
                cycleMenuSelection(textData.campMenuOptions.length, 1);
                setTextPanel(TextResources.getString(96 + selectedIndex), screenWidth - 18, -1, -1, 2);
                return;
            } else if (consumePressed(1024) || consumePressed(16)) {
                if (selectedIndex == 0) {
                    setScreen((byte) 13);
                    return;
                } else if (selectedIndex == 1) {
                    changeState((byte) 8);
                    return;
                } else if (selectedIndex == 2) {
                    setScreen((byte) 2);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        if (menuType == 4) {
            if (consumePressed(1024) || consumePressed(16)) {
                changeState((byte) 8);
                return;
            }
            return;
        }
        if (menuType == 3) {
            if (consumePressed(1)) {
                scrollListUp();
                return;
            }
            if (consumePressed(2)) {
                scrollListDown();
                return;
            }
            if (consumePressed(1024) || consumePressed(16)) {
                switch (selectedIndex) {
                    case 0:
                        Unit.selected = campUnit;
                        changeState((byte) 17);
                        break;
                    case 1:
                        Unit.selected = Unit.lastGenerated;
                        changeState((byte) 17);
                        break;
                    case 2:
                        // Only checks that the cost can be paid. The budget is reduced when screen
                        // 14 starts.
                        if (Unit.budget >= Unit.minCost) {
                            Unit.equipFirstUsableWeapon(campUnit, true);
                            setTextPanel(new StringBuffer().append(TextResources.getString(79)).append(String.valueOf(Unit.minCost)).append(TextResources.getString(56)).toString(), screenWidth - 18, -1, -1, 2);
                            setScreen((byte) 14);
                            break;
                        } else {
                            setTextPanel(TextResources.getString(101), screenWidth - 18, -1, -1, 2);
                            Unit.selected = null;
                            Unit.lastGenerated = null;
                            setScreen((byte) 16);
                            break;
                        }
                }
                return;
            } else if (consumePressed(2048)) {
                Unit.lastGenerated = null;
                setScreen((byte) 13);
                return;
            } else {
                return;
            }
        }
        if (menuType == 14) {
            progress++;
            if (progress == 1) {
                // The budget is taken only on the frame where progress reaches 1. This relies on
                // progress being 0 when the screen opens, so the cost is paid exactly once. Screen
                // 3 only checked that it could be afforded.
                Unit.budget -= Unit.minCost;
            }
            if (progress >= 10) {
                changeState((byte) 19);
                startSlideOut();
                finishAttack(true, campUnit, Unit.lastGenerated);
                return;
            }
            return;
        }
        if (menuType == 15) {
            if (Unit.turnCounter != Unit.budget) {
                // Counts the budget up by 100 a frame and caps it at the target. For example, from
                // 250 toward 420 it shows 350, then 420. A budget that starts above turnCounter is
                // clamped straight down on the first step.
                Unit.budget += 100;
                if (Unit.budget >= Unit.turnCounter) {
                    Unit.budget = Unit.turnCounter;
                }
                if (consumePressed(1024) || consumePressed(16)) {
                    Unit.budget = Unit.turnCounter;
                    return;
                }
                return;
            }
            progress++;
            if (progress >= 20) {
                setScreen((byte) 13);
                return;
            }
            return;
        }
        if (menuType == 13) {
            moveSelection(0);
            if (consumePressed(1024) || consumePressed(16)) {
                // Units with typeId 1 are refused with a message, and screen 16 then returns here.
                if (campUnit.typeId == 1) {
                    setTextPanel(TextResources.getString(80), screenWidth - 18, -1, -1, 2);
                    setScreen((byte) 16);
                    return;
                } else {
                    Unit.lastGenerated = Unit.generateUnit(campUnit);
                    setScreen((byte) 3);
                    return;
                }
            } else if (consumePressed(2048)) {
                setScreen((byte) 1);
                return;
            } else {
                return;
            }
        }
        if (menuType == 16) {
            progress++;
            // The message stays up until lastPressedKey is set or 30 frames pass. lastPressedKey is
            // cleared so the next visit starts at 0.
            if (lastPressedKey != 0 || progress >= 30) {
                setScreen((byte) 13);
                lastPressedKey = 0;
                return;
            }
            return;
        }
        if (menuType == 2) {
            if (consumePressed(1)) {
                scrollListUp();
                setTextPanel(TextResources.getString(99), screenWidth - 18, -1, -1, 2);
                return;
            }
            if (consumePressed(2)) {
                scrollListDown();
                setTextPanel(TextResources.getString(99), screenWidth - 18, -1, -1, 2);
                return;
            }
            if (consumePressed(1024) || consumePressed(16)) {
                switch (selectedIndex) {
                    case 0:
                        // The shop holds at most 40 entries. Buying and taking equipment off both
                        // check this limit.
                        if (Unit.storageItems.size() < 40) {
                            setScreen((byte) 5);
                            break;
                        } else {
                            setTextPanel(TextResources.getStringWithArg(59, TextResources.getString(45)), screenWidth - 18, -1, -1, 2);
                            break;
                        }
                    case 1:
                        if (Unit.storageItems.size() > 0) {
                            setScreen((byte) 6);
                            break;
                        } else {
                            setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
                            break;
                        }
                    case 2:
                        setScreen((byte) 7);
                        break;
                    case 3:
                        setScreen((byte) 1);
                        break;
                }
                return;
            } else if (consumePressed(2048)) {
                setScreen((byte) 1);
                return;
            } else {
                return;
            }
        }
        if (menuType == 5) {
            if (!busy) {
                if (consumePressed(1)) {
                    scrollListUp();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2)) {
                    scrollListDown();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2048)) {
                    setScreen((byte) 2);
                } else if (consumePressed(1024) || consumePressed(16)) {
                    if (Unit.budget >= Unit.getPrice(GameScreen.itemIdAt(selectedIndex))) {
                        if (Unit.storageItems.size() < 40) {
                            // Here pendingIndex holds the item code from itemIdAt. Screens 6,
                            // 11 and 12 store a list position instead, so what it means depends on
                            // which previousScreen opened the dialog.
                            pendingIndex = itemIdAt(selectedIndex);
                            setScreen((byte) 8);
                        } else {
                            actionBlocked = true;
                            setTextPanel(TextResources.getStringWithArg(59, TextResources.getString(45)), screenWidth - 18, -1, -1, 2);
                        }
                    } else {
                        actionBlocked = true;
                        setTextPanel(TextResources.getString(101), screenWidth - 18, -1, -1, 2);
                    }
                }
            }
            updateScroll();
            return;
        }
        if (menuType == 8) {
            if (consumePressed(1)) {
                scrollListUp();
                return;
            } else if (consumePressed(2)) {
                scrollListDown();
                return;
            } else if (consumePressed(2048)) {
                setScreen(previousScreen);
                return;
            } else if (consumePressed(1024) || consumePressed(16)) {
                if (previousScreen == 5) {
                    switch (selectedIndex) {
                        case 0:
                            Unit.addToStorage((int) pendingIndex);
                            Unit.budget -= Unit.getPrice(pendingIndex);
                            setScreen((byte) 5);
                            break;
                        case 1:
                            setScreen((byte) 5);
                            break;
                    }
                    return;
                } else if (previousScreen == 6) {
                    switch (selectedIndex) {
                        case 0:
                            byte[] shopItem = (byte[]) Unit.storageItems.elementAt(pendingIndex);
                            // The refund is half the price, rounded down by the shift. For
                            // example, a price of 150 refunds 75 and a price of 75 refunds 37.
                            Unit.budget += Unit.getPrice(shopItem[0]) >> 1;
                            Unit.storageItems.removeElementAt(pendingIndex);
                            setScreen((byte) 6);
                            break;
                        case 1:
                            setScreen(previousScreen);
                            break;
                    }
                    return;
                } else if (previousScreen == 12) {
                    switch (selectedIndex) {
                        case 0:
                            byte[] skillEntry = (byte[]) itemList.elementAt(pendingIndex);
                            Unit.selected = campUnit;
                            campUnit.removeSkillEntry(skillEntry);
                            // The returned value is the entry's new position in the shop list, or
                            // -1 for none. The cursor is stepped down that many times so it lands
                            // on the returned entry.
                            byte insertedIndex = Unit.insertStorageItem(skillEntry);
                            setScreen((byte) 11);
                            if (insertedIndex != -1) {
                                for (int s = 0; s < insertedIndex; s++) {
                                    scrollListDown();
                                }
                                layoutItemList();
                            }
                            break;
                        case 1:
                            setScreen(previousScreen);
                            break;
                    }
                    return;
                } else if (previousScreen == 11) {
                    switch (selectedIndex) {
                        case 0:
                            if (Unit.storageItems.size() > 0) {
                                byte[] shopEntry = (byte[]) Unit.storageItems.elementAt(pendingIndex);
                                int selectIndex = 0;
                                if (shopEntry[0] < 41) {
                                    campUnit.addSkillEntry(shopEntry);
                                    // The position follows where the entry lands in the combined
                                    // list: an item is the last of the items, and a skill is the
                                    // last of the whole list. This matches the cutoff at 41 used
                                    // on screen 11.
                                    selectIndex = (campUnit.skills.size() + campUnit.items.size()) - 1;
                                } else {
                                    campUnit.addPassiveEntry(shopEntry);
                                    selectIndex = campUnit.items.size() - 1;
                                }
                                // byte[] has identity equality, so this removes exactly the array
                                // object taken from the shop. It does not remove some other entry
                                // with equal bytes.
                                Unit.storageItems.removeElement(shopEntry);
                                setScreen((byte) 12);
                                Unit.equipFirstUsableWeapon(campUnit, false);
                                if (selectIndex >= 0 && selectIndex < campUnit.skills.size() + campUnit.items.size()) {
                                    int g = 0;
                                    while (g < selectIndex) {
                                        scrollListDown();
                                        g++;
                                    }
                                    layoutItemList();
                                    break;
                                }
                            }
                            break;
                        case 1:
                            setScreen(previousScreen);
                            break;
                    }
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        if (menuType == 6) {
            if (!busy) {
                // The key is consumed even while actionBlocked stops the scroll.
                if (consumePressed(1) && !actionBlocked) {
                    scrollListUp();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2) && !actionBlocked) {
                    scrollListDown();
                    layoutItemList();
                    actionBlocked = false;
                } else if (!consumePressed(1024) && !consumePressed(16)) {
                    if (consumePressed(2048)) {
                        setScreen((byte) 2);
                    }
                } else if (Unit.storageItems.size() > 0) {
                    pendingIndex = selectedIndex;
                    setScreen((byte) 8);
                } else {
                    actionBlocked = true;
                    setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
                }
            }
            updateScroll();
            return;
        }
        if (menuType == 7) {
            moveSelection(0);
            if (consumePressed(2048)) {
                setScreen((byte) 2);
                return;
            } else if (consumePressed(1024) || consumePressed(16)) {
                campUnit = Unit.findById((int) campUnitId);
                setScreen((byte) 10);
                return;
            } else {
                return;
            }
        }
        if (menuType == 10) {
            if (consumePressed(1)) {
                scrollListUp();
                if (selectedIndex == 0) {
                    setTextPanel(new StringBuffer().append(TextResources.strings[campUnitId + 132]).append(TextResources.getString(105)).toString(), screenWidth - 18, -1, -1, 2);
                    return;
                } else {
                    setTextPanel(new StringBuffer().append(TextResources.strings[campUnitId + 132]).append(TextResources.getString(100)).toString(), screenWidth - 18, -1, -1, 2);
                    return;
                }
            } else if (consumePressed(2)) {
                scrollListDown();
                if (selectedIndex == 0) {
                    // With selectedIndex 0, this is the same text as 105.
                    setTextPanel(new StringBuffer().append(TextResources.strings[campUnitId + 132]).append(TextResources.getString(105 + selectedIndex)).toString(), screenWidth - 18, -1, -1, 2);
                    return;
                } else {
                    setTextPanel(new StringBuffer().append(TextResources.strings[campUnitId + 132]).append(TextResources.getString(100)).toString(), screenWidth - 18, -1, -1, 2);
                    return;
                }
            } else if (consumePressed(2048)) {
                setScreen((byte) 7);
                return;
            } else if (!consumePressed(1024) && !consumePressed(16)) {
                return;
            } else {
                // Choice 0 equips from the shop and needs shop entries. Choice 1 removes equipment
                // and needs the unit to hold something.
                if (selectedIndex == 0) {
                    if (Unit.storageItems.size() > 0) {
                        setScreen((byte) 11);
                        return;
                    } else {
                        actionBlocked = true;
                        setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
                        return;
                    }
                }
                if (selectedIndex == 1) {
                    if (campUnit.items.size() > 0 || campUnit.skills.size() > 0) {
                        setScreen((byte) 12);
                        return;
                    } else {
                        actionBlocked = true;
                        setTextPanel(new StringBuffer().append(campUnit.name).append(TextResources.getString(106)).toString(), screenWidth - 18, -1, -1, 2);
                        return;
                    }
                }
                return;
            }
        }
        if (menuType == 11) {
            if (!busy) {
                if (consumePressed(1)) {
                    scrollListUp();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2)) {
                    scrollListDown();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2048)) {
                    setScreen((byte) 10);
                } else if ((consumePressed(1024) || consumePressed(16)) && itemList != null && itemList.size() > 0) {
                    // Codes below 41 are weapons and count against the skill limit of 3, and the
                    // others count against the item limit of 3.
                    if (GameScreen.itemIdAt(selectedIndex) < 41) {
                        if (campUnit.skills.size() >= 3) {
                            actionBlocked = true;
                            setTextPanel(TextResources.getString(108), screenWidth - 18, -1, -1, 2);
                        } else {
                            pendingIndex = selectedIndex;
                            setScreen((byte) 8);
                        }
                    } else if (campUnit.items.size() >= 3) {
                        actionBlocked = true;
                        setTextPanel(TextResources.getString(109), screenWidth - 18, -1, -1, 2);
                    } else {
                        pendingIndex = selectedIndex;
                        setScreen((byte) 8);
                    }
                }
            }
            updateScroll();
            return;
        }
        if (menuType == 12) {
            if (!busy) {
                if (consumePressed(1)) {
                    scrollListUp();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2)) {
                    scrollListDown();
                    layoutItemList();
                    actionBlocked = false;
                } else if (consumePressed(2048)) {
                    setScreen((byte) 10);
                } else if (consumePressed(1024) || consumePressed(16)) {
                    if (Unit.storageItems.size() < 40) {
                        pendingIndex = selectedIndex;
                        setScreen((byte) 8);
                    } else {
                        actionBlocked = true;
                        setTextPanel(TextResources.getStringWithArg(59, TextResources.getString(45)), screenWidth - 18, -1, -1, 2);
                    }
                }
            }
            updateScroll();
        }
    }
    
    public final void updateStageTitle() {
        if(integrityKey6 != CheckTable.values[6]) return;
        // While progress is 0 or less, the fade-out runs first, 3 per frame (30 takes 10 frames).
        // With no fade pending, the timeline starts at once.
        if (progress <= 0 && fadeTimer > 0) {
            fadeTimer -= 3;
            if (fadeTimer <= 0) {
                fadeTimer = 0;
                progress = 1;
            }
        } else {
            progress++;
            if (progress < 10) {
                return;
            }
            if (progress < 30) {
                // Timeline: the field is set up at frame 20 and the target is set at frame 40.
                // From frame 41 on, the fade runs and its end hands over to state 11.
                if (progress == 20) {
                    loadMapImages(true);
                    Unit.sortUnitSlots();
                    return;
                }
                return;
            } else if (progress < 40) {
                return;
            } else {
                if (progress < 41) {
                    setScrollOffsets(0, lineHeight >> 1);
                    return;
                } else if (fadeTimer > 0) {
                    fadeTimer -= 3;
                    if (fadeTimer <= 0) {
                        fadeTimer = 0;
                        // progress is reset to 0 so the next state starts its own count from zero.
                        progress = 0;
                        bossTalkPending = true;
                        allConvertedTalkPending = true;
                        dialogDone = false;
                        startSlideIn();
                        changeState((byte) 11);
                    }
                }
            }
        }
    }
    
    public final void switchPhase() {
        if(integrityKey3 != CheckTable.values[3]) return;
        Unit.setFlagForPlayerUnits(true);
        dialogDone = true;
        // Phase only flips between 0 and 2. Going back to 0 reselects unit 0 and returns before
        // the list is rebuilt. Any other phase value builds the list for itself without flipping.
        if (phase == 0) {
            phase = 2;
            playMusic(3, 0);
        } else if (phase == 2) {
            playMusic(2, 0);
            phase = 0;
            Unit.setSelectedUnit(Unit.findById(0));
            // The marker moves to unit 0 and the player's phase starts with it selected.
            Unit.selected = Unit.findById(0);
            return;
        }
        fillGrid(Unit.cachedTable, 0);
        removedList.removeAllElements();
        int count = Unit.allUnits.size();
        for (int i = 0; i < count; i++) {
            Unit u = (Unit) Unit.allUnits.elementAt(i);
            if (u.unitKind == 0 && u.active && u.variant == phase) {
                if (u.jobType == 1 || u.jobType == 4) {
                    // Units with jobType 1 or 4 go to the front. Because each is inserted at 0,
                    // they end up in reverse of their order in allUnits.
                    removedList.insertElementAt(u, 0);
                } else {
                    removedList.addElement(u);
                }
            }
        }
        releaseHeldUnits(removedList);
    }
    
    public final void releaseHeldUnits(Vector units) {
        if(integrityKey4 != CheckTable.values[4]) return;
        Unit u;
        boolean cond = false;
        if (campStage == 0) {
            boolean allConverted = true;
            // Every unit must have a nonzero aiBehavior for cond to hold. An empty list leaves cond
            // true.
            int i = 0;
            while (true) {
                if (i >= units.size()) {
                    break;
                }
                u = (Unit) units.elementAt(i);
                if (u.aiBehavior == 0) {
                    allConverted = false;
                    break;
                }
                i++;
            }
            cond = allConverted;
            // allConvertedTalkPending makes the unit menu open only once until updateStageTitle sets it again.
            if (cond && allConvertedTalkPending) {
                showDialogue(96, 10);
                allConvertedTalkPending = false;
            }
        } else if (campStage == 1) {
            u = Unit.findById(97);
            // True only when neither coordinate matches. A unit in column 8 on any row, or on row
            // 16 in any column, leaves cond false. Unit 97 must exist, or this line throws.
            cond = u.gridX != 8 && u.gridY != 16;
        }
        for (int j = 0; j < units.size(); j++) {
            u = (Unit) units.elementAt(j);
            // Flag 4 marks a unit already handled, so each unit's aiBehavior is cleared at most once.
            if (!u.hasFlag((byte) 4)) {
                if (campStage == 0) {
                    if (cond && u.aiBehavior != 0) {
                        u.aiBehavior = 0;
                        u.setFlag((byte) 4);
                    }
                } else if (campStage == 1) {
                    if (cond && (u.typeId == 51 || u.typeId == 52 || u.typeId == 22 || u.typeId == 23)) {
                        u.aiBehavior = 0;
                        u.setFlag((byte) 4);
                    }
                } else if (campStage == 3) {
                    if (turnNumber == 2 && u.aiBehavior != 0) {
                        u.aiBehavior = 0;
                        u.setFlag((byte) 4);
                    }
                } else if (campStage == 6 && turnNumber == 3 && u.aiBehavior != 0) {
                    u.aiBehavior = 0;
                    u.setFlag((byte) 4);
                }
            }
        }
    }

    /**
 * Main canvas. updateBattleMap advances the battle state machine once per frame; each state is stored
 * in Unit.emptySlot and switched with setState or changeState.
 */















































	/**
	 * fadeTimer has two uses. updateUnitStatus treats it as a page offset in multiples of viewHeight,
	 * and updateBattleMap counts it down by 5 as a delay.
	 */


















	// Check values compared against the shared table; a mismatch makes the methods do nothing.
	public static int CS0 = 56637;
	public static int CS3 = 8548;
	public static int CS6 = 55305;
	public static int CS7 = 13990;

	public final void updateUnitStatus() {
		if (CS0 != CheckTable.values[0]) {
			return;
		}
		if (!busy) {
			// Keys are read and cleared one at a time, so a single press triggers at most one
			// branch. Nothing new starts while an animation is running.
			if (consumePressed(4)) {
				if (itemOffset > 0) {
					scrollUp = true;
					scrollDirection = -1;
					busy = true;
				}
			} else if (consumePressed(8)) {
				if ((itemOffset + pageWidth) < totalPageWidth) {
					scrollUp = true;
					scrollDirection = 1;
					busy = true;
				}
			} else if (consumePressed(1)) {
				if (fadeTimer > 0 && itemOffset == 0) {
					// This is the page before the current one, clamped at 0. With viewHeight 100
					// and fadeTimer 100 it gives page 0.
					int pageIndex = ((fadeTimer / viewHeight) - 1);
					if (pageIndex < 0) {
						pageIndex = 0;
					}
					layoutScroll(-1, screenHeight - listTop, pageIndex);
					scrollDown = true;
					scrollDirection = -1;
					busy = true;
				}
			} else if (consumePressed(2)) {
				// This test is fadeTimer < 2 * viewHeight, so the page index stays within 0..2.
				// Paging is allowed only while the list sits at its top (itemOffset 0).
				if (fadeTimer + viewHeight < 3 * viewHeight && itemOffset == 0) {
					int pageIndex = ((fadeTimer / viewHeight) + 1);
					layoutScroll(-1, screenHeight - listTop, pageIndex);
					scrollDown = true;
					scrollDirection = 1;
					busy = true;
				}
			} else if (consumePressed(2048)) {
				// Leaving the list resets both offsets so that it reopens at its first item and
				// first page.
				itemOffset = 0;
				fadeTimer = 0;
				changeState(previousState);
				if (currentState == 7) {
					setSoftKeys(TextResources.getString(6), TextResources.getString(9));
				} else if (currentState == 11) {
					setState(Unit.emptySlot);
				}
				busy = false;
				return;
			}
		}
		// advance the running scroll animation a quarter step per frame
		if (scrollUp) {
			// Each frame moves a quarter of a cell, and the overshoot is taken back at the end.
			// With pageWidth 30 the step is 7, so five frames travel 35 and the last frame
			// subtracts 5, giving a net move of exactly 30.
			itemOffset += scrollDirection * (pageWidth >> 2);
			scrollDistance += pageWidth >> 2;
			if (scrollDistance >= pageWidth) {
				itemOffset += -scrollDirection * (scrollDistance - pageWidth);
				scrollDistance = 0;
				scrollUp = false;
				busy = false;
			}
		}
		if (scrollDown) {
			// Same quarter-step scheme as above, applied to whole pages of viewHeight. Both
			// animations share scrollDistance, and busy lets only one of them start at a time.
			fadeTimer += scrollDirection * (viewHeight >> 2);
			scrollDistance += viewHeight >> 2;
			if (scrollDistance >= viewHeight) {
				fadeTimer += -scrollDirection * (scrollDistance - viewHeight);
				scrollDistance = 0;
				scrollDown = false;
				busy = false;
			}
		}
	}

	/**
	 * Runs the first active event and returns true while any event remains. Once the queue drains,
	 * a locked input is released exactly once, combat is resolved and the selected unit's info is
	 * shown.
	 */
	public final boolean processQueue() {
		if (CS3 != CheckTable.values[3])
			return false;
		int i = ActionEvent.activeEvents.size();
		if (i <= 0) {
			if (ActionEvent.inputLocked) {
				ActionEvent.inputLocked = false;
				dialogDone = true;
				Unit.setSelectedUnit(Unit.selected);
				ActionEvent.resolveCombat();
				focusUnit(Unit.selected);
			}
			return false;
		}
		ActionEvent.runEvent((ActionEvent) ActionEvent.activeEvents.firstElement());
		return true;
	}

	/**
	 * Resets the unit roster and the campaign counters, then runs the stage reset as well.
	 */
	public final void resetGame() {
		if (CS0 != CheckTable.values[0]) {
			return;
		}
		Unit.clearAll(true);
		ActionEvent.doneMask = 0;
		prologuePending = true;
		campStage = 0;
		bonus = 0;
		counter = 0;
		hiddenTrailFound = false;
		resetStage();
	}

	/**
	 * Clears per-stage state and returns to state 0. It keeps portraitImages[0] and drops the
	 * other portraits before System.gc so that their memory can be reclaimed.
	 */
	public final void resetStage() {
		if (CS7 != CheckTable.values[7]) {
			return;
		}
		ActionEvent.resetAll();
		for (int i1 = 1; i1 < portraitImages.length; i1++) {
			portraitImages[i1] = null;
		}
		System.gc();
		scriptStep = 0;
		battleActive = false;
		turnNumber = 1;
		originX = 0;
		originY = 0;
		targetUnits.removeAllElements();
		targetIndex = 0;
		removedList.removeAllElements();
		cursorX = 0;
		selectedRow = 0;
		phase2 = 0;
		lastTarget = -1;
		prevTarget = -1;
		phase = 0;
		setState((byte) 0);
	}

	public final void showHint() {
		if (CS6 != CheckTable.values[6]) {
			return;
		}
		// hiddenTrailFound makes this hint appear only once while campStage is 6, until hiddenTrailFound is cleared.
		if (!hiddenTrailFound && campStage == 6) {
			hiddenTrailFound = true;
			ActionEvent.queueMessage(6, TextResources.getString(82), 2, 0, 16776960, 16776960);
			return;
		}
	}

	public final void updateBattleMap() {
		if (CS0 != CheckTable.values[0])
			return;
		if (Unit.loaded) {
			// While text is loaded, input waits until this delay runs out. For example, 12 goes to
			// 7, then 2, then 0 over three frames.
			if (fadeTimer > 0) {
				fadeTimer -= 5;
				if (fadeTimer < 0)
					fadeTimer = 0;
				return;
			}

			if (consumePressed(16)) {
				// Text advances two entries per press. With 5 entries, scrollPos takes the values
				// 0, 2 and 4, and the next press closes the panel.
				if (scrollPos + 2 >= TextResources.nameStrings.length) {
					Unit.loaded = false;
					clearKeys();
					return;
				}
				scrollPos += 2;
			}
			return;
		}
		// Only one queued event runs per frame. Pending effects and draw commands also hold back
		// all input and state handling.
		if (processQueue())
			return;
		int i;
		if ((i = ActionEvent.effects.size()) > 0)
			return;
		if ((i = ActionEvent.drawCommands.size()) > 0)
			return;
		if (objectiveShowing) {
			// A pause lasts 60 frames. Pressing the key while objectiveSkippable jumps progress to 50,
			// so about 10 frames remain.
			progress++;
			if (objectiveSkippable)
				if (consumePressed(16)) {
					progress = 50;
					objectiveSkippable = false;
				}
			if (progress >= 60) {
				objectiveShowing = false;
				progress = 0;
			}
			return;
		}
		tickScript();
		Unit unit;

		if (pendingMessage != -1) {
			if (tutorialOn) {
				Unit.speaker = null;
				String str;
				setScrollOffsets(0, lineHeight);
				// Message texts start at index 279 and are offset by pendingMessage.
				setTextPanel(str = TextResources.getResolvedString(279 + pendingMessage, true), screenWidth - 10, 0, 0, 2);
				Unit.loaded = true;
			}

			// Cleared even when tutorialOn is false, so the message is dropped rather than shown
			// later.
			pendingMessage = -1;
		}
		if (!battleActive || Unit.loaded) {
			return;
		}
		if (Unit.emptySlot == 0) {
			// Markers are checked from the highest stage down, so each frame advances at most one
			// step (2 to 5, 5 to 6, 6 to 7). Checking upward would let one frame cascade from 2
			// straight through to 7.
			if (ActionEvent.isDone(6)) {
				ActionEvent.markDone(7);
			}
			if (ActionEvent.isDone(5)) {
				ActionEvent.markDone(6);
			}
			if (ActionEvent.isDone(2)) {
				ActionEvent.markDone(5);
			}
			if (phase == 2) {
				runAiTurn();
				centerCamera(Unit.getActiveX(), Unit.getActiveY());
				return;
			} else {
				// Only active units with kind 0 and variant 0 are counted. If no such unit exists,
				// allActed stays true and the phase ends at once.
				boolean allActed = true;
				int unitCount = Unit.allUnits.size();
				for (int j = 0; j < unitCount; j++) {
					unit = (Unit) Unit.allUnits.elementAt(j);
					// Units already carrying flag 7 run their tile and trigger checks on every
					// frame this state is active, not just once.
					if (unit.unitKind == 0 && unit.active && unit.variant == 0)
						if (!unit.hasFlag((byte) 7))
							allActed = false;
						else {
							if (!isSpecialTile(unit.gridX, unit.gridY)) {
								if (unit.gridX == 13 && unit.gridY == 19) {
									showHint();
								}
								ActionEvent.checkTriggers(unit);
							} else {
								boolean claimed = ActionEvent.claimTile(unit.gridX, unit.gridY, true);
								if (!claimed)
									ActionEvent.checkTriggers(unit);
							}
							ActionEvent.markDone(2);
						}
				}

				if (allActed) {
					setState((byte) 13);
					ActionEvent.markDone(4);
					return;
				}

				boolean startMove = false;
				if (consumePressed(16)) {
					if (!canInteract) {
						setState((byte) 1);
					} else {
						Unit.selected = Unit.findUnitAt(Unit.player.gridX, Unit.player.gridY);
						startMove = true;
					}
				} else if (consumePressed(1024)) {
					setState((byte) 1);
				}

				else if (consumePressed(524288)) {
					if (canInteract) {
						Unit.selected = Unit.findUnitAt(Unit.player.gridX, Unit.player.gridY);
						changeState((byte) 17);
					}
				}

				else if (consumePressed(262144)) {
					selectNextUnit(true);
				}

				if (startMove && !Unit.selected.hasFlag((byte) 7)) {
					ActionEvent.markDone(1);
					fillGrid(Unit.cachedTable, 0);
					floodReach(Unit.cachedTable, Unit.player.gridX, Unit.player.gridY, Unit.selected.baseMove + 1, -1, Unit.selected.jobType, false);
					setState((byte) 10);
				}
			}
		} else if (Unit.emptySlot == 13) {
			switchPhase();
			setState((byte) 0);
			if (phase == 0) {
				// turnNumber and bonus advance only when phase 0 ends. Ending phase 0 clears
				// bonuses on every unit except variant 2, and ending phase 2 clears them on
				// variant 2 units only.
				turnNumber++;
				bonus++;
				for (int k1 = 0; k1 < Unit.allUnits.size(); k1++) {
					unit = (Unit) Unit.allUnits.elementAt(k1);
					if (unit.variant != 2)
						Unit.clearUnitBonus(unit);
				}

			} else if (phase == 2) {
				for (int l1 = 0; l1 < Unit.allUnits.size(); l1++) {
					unit = (Unit) Unit.allUnits.elementAt(l1);
					if (unit.variant == 2)
						Unit.clearUnitBonus(unit);
				}

			}
			ActionEvent.queueTurnBanner(1);
			return;
		} else if (Unit.emptySlot == 18) {
			if (consumePressed(1024) || consumePressed(16)) {
				Unit.selected.changeJob(true);
				setState((byte) 0);
			} else if (consumePressed(1)) {
				scrollListUp();
			} else if (consumePressed(2)) {
				scrollListDown();
			}
		} else if (Unit.emptySlot == 1) {
			if (consumePressed(1024) || consumePressed(16)) {
				if (matchesMenuItem(29)) {
					setState((byte) 13);
					ActionEvent.markDone(4);
				} else if (matchesMenuItem(33)) {
					beginStage();
					setState((byte) 0);
					return;
				} else if (matchesMenuItem(2))
					changeState((byte) 23);
				else if (matchesMenuItem(1))
					changeState((byte) 22);
				else if (matchesMenuItem(3))
					changeState((byte) 18);
				else if (matchesMenuItem(22)) {
					setState((byte) 9);
					return;
				}
			} else if (consumePressed(2048)) {
				setState((byte) 0);
			} else if (consumePressed(1)) {
				scrollListUp();
			} else if (consumePressed(2))
				scrollListDown();
		} else if (Unit.emptySlot == 19) {
			ActionEvent.claimTile(Unit.selected.gridX, Unit.selected.gridY, false);
			if (!Unit.loaded) {
				Unit.selected.setFlag((byte) 7);
				setState((byte) 0);
			}
		} else if (Unit.emptySlot == 2) {
			if (consumePressed(1)) {
				scrollListUp();
				actionBlocked = false;
			} else if (consumePressed(2)) {
				scrollListDown();
				actionBlocked = false;
			} else if (consumePressed(16) || consumePressed(1024)) {
				if (matchesMenuItem(24) || matchesMenuItem(41))
					setState((byte) 3);
				else if (matchesMenuItem(23))
					setState((byte) 19);
				else if (matchesMenuItem(25)) {
					if (canInteract) {
						Unit.selected = Unit.findUnitAt(Unit.player.gridX, Unit.player.gridY);
						if (Unit.selected != null)
							changeState((byte) 17);
					}
				} else if (matchesMenuItem(26))
					setState((byte) 4);
				else if (matchesMenuItem(27)) {
					Unit.selected.setFlag((byte) 7);
					setState((byte) 0);
				}
			} else if (consumePressed(2048)) {
				if (Unit.hasCursor()) {
					Unit.moveSelectedTo(Unit.selected);
				}
				setState((byte) 10);
			}
		} else if (Unit.emptySlot == 3) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					layoutItemList();
				} else if (consumePressed(2)) {
					scrollListDown();
					layoutItemList();
				} else if (consumePressed(2048)) {
					setState((byte) 2);
				} else if (consumePressed(1024) || consumePressed(16)) {
					unit = Unit.selected;
					if (Unit.equipWeaponEntry((byte[]) itemList.elementAt(selectedIndex), unit)) {
						if (unit.hasStarfallEquipped()) {
							targetUnits = findUnits(unit, true);
							applyToTargets(Unit.selected, targetUnits);
							setState((byte) 0);
						} else {
							setState((byte) 12);
						}
					}
				}
			}
			updateScroll();
		} else if (Unit.emptySlot == 17) {
			if (consumePressed(2048)) {
				setState((byte) 3);
				return;
			}
			if (consumePressed(1024) || consumePressed(16)) {
			}
		} else if (Unit.emptySlot == 4) {
			if (consumePressed(1)) {
				scrollListUp();
				actionBlocked = false;
			} else if (consumePressed(2)) {
				scrollListDown();
				actionBlocked = false;
			} else if (consumePressed(2048)) {
				setState((byte) 2);
			} else if (consumePressed(1024) || consumePressed(16)) {
				if (matchesMenuItem(17)) {
					itemList.removeAllElements();
					for (int i2 = 0; i2 < Unit.selected.skills.size(); i2++) {
						byte entry[] = (byte[]) Unit.selected.skills.elementAt(i2);
						if (Unit.selected.isUsableItem(entry[0])) {
							itemList.addElement(entry);
						}
					}

					for (int j2 = 0; j2 < Unit.selected.items.size(); j2++) {
						byte skill[];
						// Entries 51 to 53 need level 7 and the matching job skill. All other
						// entries only need to be attack skills.
						if ((skill = (byte[]) Unit.selected.items.elementAt(j2))[0] >= 51 && skill[0] <= 53) {
							if (Unit.selected.level >= 7 && Unit.selected.canUseCrest(skill[0])) {
								itemList.addElement(skill);
							}
						} else if (Unit.selected.isUsableItem(skill[0])) {
							itemList.addElement(skill);
						}
					}

					new StringBuffer().append("ST_MENU_GOODS=").append(itemList.size()).toString();
					if (itemList.size() <= 0) {
						actionBlocked = true;
						setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
					} else {
						setState((byte) 5);
					}
				} else if (matchesMenuItem(31)) {
					setState((byte) 20);
				} else if (matchesMenuItem(30)) {
					if (Unit.selected.skills.size() > 0) {
						setState((byte) 6);
					} else {
						actionBlocked = true;
						setTextPanel(TextResources.getString(111), screenWidth - 18, -1, -1, 2);
					}
				} else if (matchesMenuItem(32)) {
					if ((Unit.selected.items.size() + Unit.selected.skills.size()) > 0) {
						setState((byte) 8);
					} else {
						actionBlocked = true;
						setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
					}
				}
			}

		} else if (Unit.emptySlot == 8) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					layoutItemList();
				} else if (consumePressed(2)) {
					scrollListDown();
					layoutItemList();
				} else if (consumePressed(2048)) {
					setState((byte) 4);
				} else if (consumePressed(1024) || consumePressed(16)) {
					// Remembers the entry so that the confirmation in state 9 can discard it after
					// itemList has been rebuilt.
					pendingIndex = selectedIndex;
					setState((byte) 9);
				}
			}
			updateScroll();
		} else if (Unit.emptySlot == 7) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					layoutItemList();
				} else if (consumePressed(2)) {
					scrollListDown();
					layoutItemList();
				} else if (consumePressed(2048)) {
					setState((byte) 4);
				} else if (consumePressed(1024) || consumePressed(16)) {
					Unit receiver = Unit.selected.parent;
					if (receiver == null) {
						return;
					}
					if (itemList != null && itemList.size() > 0) {
						// Codes below 41 go to the receiver's items and the rest to its skills.
						// Each of those lists holds at most 3 entries, and a full list shows a
						// message while the turn is kept.
						if (itemIdAt(selectedIndex) < 41) {
							if (receiver.skills.size() >= 3) {
								ActionEvent.queueMessage(6, TextResources.getString(57), 2, 0, 16776960, 16776960);
								return;
							}
							byte entry[] = (byte[]) itemList.elementAt(selectedIndex);
							Unit.selected.removeSkillEntry(entry);
							receiver.addSkillEntry(entry);
							Unit.selected.setFlag((byte) 7);
							setState((byte) 0);
							Unit.setSelectedUnit(Unit.selected);
						} else {
							if (receiver.items.size() >= 3) {
								ActionEvent.queueMessage(6, TextResources.getString(57), 2, 0, 16776960, 16776960);
								return;
							}
							byte entry[] = (byte[]) itemList.elementAt(selectedIndex);
							Unit.selected.removeSkillEntry(entry);
							receiver.addPassiveEntry(entry);
							Unit.selected.setFlag((byte) 7);
							setState((byte) 0);
							Unit.setSelectedUnit(Unit.selected);
						}
					}
				}
			}
			updateScroll();
		} else if (Unit.emptySlot == 5) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					layoutItemList();
				} else if (consumePressed(2)) {
					scrollListDown();
					layoutItemList();
				} else if (consumePressed(2048)) {
					setState((byte) 4);
				} else if (consumePressed(1024) || consumePressed(16)) {
					if (Unit.selected.useItem((byte[]) itemList.elementAt(selectedIndex))) {
						Unit.selected.setFlag((byte) 7);
						setState((byte) 0);
					}
				}
			}
			updateScroll();
		} else if (Unit.emptySlot == 6) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					layoutItemList();
				} else if (consumePressed(2)) {
					scrollListDown();
					layoutItemList();
				} else if (consumePressed(2048)) {
					setState((byte) 4);
				} else if (consumePressed(1024) || consumePressed(16)) {
					if (Unit.equipWeaponEntry((byte[]) itemList.elementAt(selectedIndex), Unit.selected)) {
						Unit.selected.setFlag((byte) 7);
						setState((byte) 0);
					}
				}
			}
			updateScroll();
		} else if (Unit.emptySlot == 9) {
			if (consumePressed(1)) {
				scrollListUp();
			} else if (consumePressed(2)) {
				scrollListDown();
			} else if (consumePressed(2048)) {
				setState(Unit.lastSlot);
			} else if (consumePressed(1024) || consumePressed(16)) {
				if (matchesMenuItem(7)) {
					setState(Unit.lastSlot);
					return;
				}
				// The confirmation dialog reads lastSlot to decide what it is confirming. Slot 1
				// restarts the game and slot 8 discards the entry chosen in state 8.
				if (Unit.lastSlot == 1) {
					resetGame();
					changeState((byte) 24);
					return;
				}
				if (Unit.lastSlot == 8) {
					Unit.selected.removeSkillEntry((byte[]) itemList.elementAt(pendingIndex));
					setState((byte) 4);
				}
				return;
			}
		} else if (Unit.emptySlot == 10) {
			ActionEvent.markDone(3);
			if (consumePressed(16) || consumePressed(1024)) {
				Unit mover = Unit.selected;
				// Units with a nonzero variant cannot move. Confirming the unit's own tile skips
				// the path and goes straight to the action menu.
				if (mover.variant != 0) {
					fillGrid(Unit.cachedTable, 0);
					setState((byte) 0);
					return;
				}
				byte cursorGridX = Unit.player.gridX;
				byte cursorGridY = Unit.player.gridY;
				if (mover.gridX == cursorGridX && mover.gridY == cursorGridY) {
					Unit.clearCursor();
					setState((byte) 2);
				} else if (isTileReachable(cursorGridX, cursorGridY)) {
					Unit.setGridPosition(Unit.player, cursorGridX, cursorGridY);
					Unit.setCursor(Unit.selected.gridX, Unit.selected.gridY);
					pathCells = findPath(Unit.selected.gridX, Unit.selected.gridY, cursorGridX, cursorGridY);
					setState((byte) 11);
				}
			} else if (consumePressed(2048)) {
				setState((byte) 0);
				Unit.setSelectedUnit(Unit.selected);
			}
		} else if (Unit.emptySlot == 11) {
			boolean arrived = stepAlongPath(Unit.selected, pathCells);
			boolean settled = slideUnit(Unit.selected, Unit.selected.gridX, Unit.selected.gridY);
			// The action menu opens only after the path is finished and the sprite has settled on
			// its tile.
			if (arrived && settled) {
				setState((byte) 2);
			}
		} else if (Unit.emptySlot == 14) {
			if (screenHeight > 150) {
				ActionEvent.markDone(8);
			}
			if (consumePressed(1024) || consumePressed(16)) {
				if (battleScenesOn) {
					changeState((byte) 19);
					startSlideOut();
				} else {
					setState((byte) 0);
				}
				finishAttack(false, Unit.selected, Unit.selected.parent);
			} else if (consumePressed(2048)) {
				setState((byte) 12);
			}
			// Slides the panel in from a negative offset by a quarter of the screen width per
			// frame, so a full-width offset takes four frames. The return also skips the camera
			// update at the end.
			itemOffset += screenWidth >> 2;
			if (itemOffset > 0)
				itemOffset = 0;
			return;
		} else if (Unit.emptySlot == 12) {
			int count;
			if ((count = targetUnits.size()) > 1 && Unit.selected.jobType != 1 && Unit.selected.jobType != 4) {
				ActionEvent.markDone(9);
			}
			unit = Unit.selected;
			// The attacker and the current target are linked both ways on every frame, before any
			// key is read. Cycling the target therefore relinks them on the next frame.
			Unit picked = (Unit) targetUnits.elementAt(targetIndex);
			unit.parent = picked;
			Unit helped = picked;
			picked.parent = Unit.selected;
			Unit.setSelectedUnit(Unit.selected.parent);
			if (consumePressed(2) || consumePressed(8)) {
				// Adding count before the modulo keeps the step back non-negative. With count 3
				// and index 0, moving back gives (0 + 3 - 1) % 3 = 2.
				targetIndex = (byte) ((targetIndex + count + 1) % (count));
			} else if (consumePressed(4) || consumePressed(1)) {
				targetIndex = (byte) ((targetIndex + count - 1) % (count));
			} else if (consumePressed(1024) || consumePressed(16)) {
				if (Unit.selected != null && Unit.selected.getWeaponSlot() == 2) {
					switch (Unit.selected.weaponId) {
					case 36:
					case 37:
						setState((byte) 0);
						finishAttack(false, Unit.selected, Unit.selected.parent);
						return;
					case 38:
						finishAttack(false, Unit.selected, Unit.selected.parent);
						helped.bonusB = 10;
						helped.attack += helped.bonusB;
						ActionEvent.queueMessage(6, new StringBuffer().append(helped.name).append(TextResources.getString(83)).toString(), 2, 0,
								16777215, 16776960);
						setState((byte) 0);
						return;
					case 39:
						setState((byte) 15);
						return;
					case 40:
						setState((byte) 16);
						break;
					default:
						break;
					}
					return;
				} else if (Unit.selected.hasMeteorEquipped()) {
					targetUnits = findAdjacentUnits(Unit.selected, Unit.selected.parent.gridX, Unit.selected.parent.gridY);
					applyToTargets(Unit.selected, targetUnits);
					setState((byte) 0);
					return;
				} else {
					setState((byte) 14);
					return;
				}
			} else if (consumePressed(2048)) {
				Unit.setSelectedUnit(Unit.selected);
				setState((byte) 3);
			}
		} else if (Unit.emptySlot == 20) {
			int count = targetUnits.size();
			unit = Unit.selected;
			Unit picked = (Unit) targetUnits.elementAt(targetIndex);
			unit.parent = picked;
			picked.parent = Unit.selected;
			Unit.setSelectedUnit(Unit.selected.parent);
			if (consumePressed(2) || consumePressed(8)) {
				targetIndex = (byte) ((targetIndex + count + 1) % (count));
			} else if (consumePressed(4) || consumePressed(1)) {
				targetIndex = (byte) ((targetIndex + count - 1) % (count));
			} else if (consumePressed(1024) || consumePressed(16)) {
				setState((byte) 7);
				return;
			} else if (consumePressed(2048)) {
				Unit.setSelectedUnit(Unit.selected);
				setState((byte) 4);
			}
		} else if (Unit.emptySlot == 16) {
			if (consumePressed(2048)) {
				setState((byte) 12);
				return;
			}
			if (consumePressed(1024) || consumePressed(16))
				if (isTileWalkable(Unit.player.gridX, Unit.player.gridY)) {
					finishAttack(false, Unit.selected, Unit.selected.parent);
					setUnitPosition(Unit.selected.parent.typeId, Unit.player.gridX, Unit.player.gridY);
					// The cursor follows the warped ally; the staff user stays selected.
					Unit acting = Unit.selected;
					Unit.setPlayerPosition(Unit.selected.parent.gridX, Unit.selected.parent.gridY);
					Unit.selected = acting;
					setState((byte) 0);
				} else {
					ActionEvent.queueMessage(6, TextResources.getString(84), 2, 0, 16776960, 16776960);
				}
		} else if (Unit.emptySlot == 15) {
			if (!busy) {
				if (consumePressed(1)) {
					scrollListUp();
					layoutItemList();
				} else if (consumePressed(2)) {
					scrollListDown();
					layoutItemList();
				} else if (consumePressed(2048)) {
					setState((byte) 12);
				} else if (consumePressed(1024) || consumePressed(16)) {
					finishAttack(false, Unit.selected, Unit.selected.parent);
					byte entry[] = (byte[]) itemList.elementAt(selectedIndex);
					// The chosen entry's second byte is reset to its base cost.
					entry[1] = (byte) Unit.getMaxUses(entry[0]);
					// Entry names start at text index 166 and are offset by the entry code.
					ActionEvent.queueMessage(6, new StringBuffer().append(TextResources.getString(entry[0] + 166)).append("\n")
							.append(TextResources.getString(85)).toString(), 2, 0, 16776960, 16777215);
					setState((byte) 0);
				}
			}
			updateScroll();
		}
		if (mapInputEnabled) {
			moveCursor();
		}
		// Reached only when no state returned early. This keeps the cursor selection and the
		// camera following the active unit.
		selectUnitAtCursor();
		centerCamera(Unit.getActiveX(), Unit.getActiveY());
	}


    /**
 * A full-screen canvas that drives the scripted campaign. tickScript runs one step of the current
 * stage script per call. Each method returns without effect when its check value differs from the
 * matching entry of CheckTable.values.
 */







    static Image borderImage;

    static Image panelImage;
    static Image sparkImage;
    static Image[] tileImages;
    static Image[] buttonIcons;

































    // Integrity check values; each method only runs while its value matches CheckTable.values
    public static int checkValue0 = 56637;
    public static int checkValue1 = 19415;
    public static int checkValue2 = 37781;
    public static int checkValue3 = 8548;
    public static int checkValue4 = 36475;
    public static int checkValue6 = 55305;
    public static int checkValue7 = 13990;

    public final void setScrollOffsets(int offset, int fade) {
        if (checkValue4 != CheckTable.values[4]) {
            return;
        }
        itemOffset = offset;
        fadeTimer = fade;
    }

    /**
     * Moves a unit to a grid cell. unitId must name an existing unit, because the lookup result is
     * dereferenced without a check. Coordinates are narrowed to byte.
     */
    public final void setUnitPosition(int unitId, int x, int y) {
        if (checkValue7 != CheckTable.values[7]) {
            return;
        }
        Unit unit = Unit.findById(unitId);
        unit.gridX = (byte) x;
        unit.gridY = (byte) y;
        // This runs after gridX and gridY are written, so init and refreshPositions both see the
        // new cell.
        Unit.updatePixelPosition(unit);
        Unit.sortUnitSlots();
    }

    /**
     * Shows text 300 + value in a two-line panel at the bottom of the screen for the given unit
     * and selects that unit. Keys are cleared even when it returns early. Nothing is shown when
     * the id is not found, or when the unit is inactive and its typeId is not 19.
     */
    public final void showDialogue(int unitId, int value) {
        if (checkValue0 != CheckTable.values[0]) {
            return;
        }
        clearKeys();
        Unit.speaker = Unit.findById(unitId);
        if(Unit.speaker == null) {
            return;
        }
        if ((Unit.speaker.typeId != 19)&&(!Unit.speaker.active)) {
            return;
        }
        Unit.setSelectedUnit(Unit.speaker);

        // The panel spans the screen width less 10, and 50 more when the unit's mark is not -1. A
        // 176 px screen gives 166, or 116 with a mark.
        int maxWidth = screenWidth - 10;
        if (Unit.speaker.mark != -1) {
            maxWidth -= 50;
        }
        // h leaves 3 px at the bottom and y sits two lines above it. h - y is always 2 *
        // lineHeight, so the fade passed on equals lineHeight. With screenHeight 208 and
        // lineHeight 14 this gives h 205, y 177 and fade 14.
        int h = screenHeight - 3;
        int y = h - lineHeight * 2;
        // setScrollOffsets must run before setTextPanel so the panel gets this offset and fade. If
        // setScrollOffsets's own check fails, the previous values stay in place.
        setScrollOffsets(0, ((h - y) >> 1));
        setTextPanel(TextResources.getString(300 + value), maxWidth, h, y, 2);
        Unit.loaded = true;
        dialogDone = true;
    }

    /**
     * Puts the player cursor on (x, y) and asks moveUnitTo to use range for both limits. The
     * script repeats this step every tick until it returns true. keep is stored in dialogDone
     * before the attempt.
     */
    public final boolean trySelectCell(int x, int y, int range, boolean keep) {
        if (checkValue2 != CheckTable.values[2]) {
            return false;
        }
        dialogDone = keep;
        clearKeys();
        // Grid coordinates are stored as bytes, so values outside -128..127 wrap.
        Unit.player.gridX = (byte) x;
        Unit.player.gridY = (byte) y;
        return moveUnitTo(Unit.player, Unit.player.gridX, Unit.player.gridY, range, range);
    }

    /**
     * The banner text is string 122 + campStage. progress is reset to 0, and the pause and restart
     * flags are raised.
     */
    public final void beginStage() {
        if (checkValue1 != CheckTable.values[1]) {
            return;
        }
        setTextLines(TextResources.getString(122 + campStage), screenWidth);
        objectiveShowing = true;
        objectiveSkippable = true;
        progress = 0;
    }

    /**
     * Selects unit 0 and side 0, and also sets dialogDone and battleActive. The intro variant is 3 in
     * phase 2 and 2 in every other phase.
     */
    public final void endTurn() {
        if (checkValue7 != CheckTable.values[7]) {
            return;
        }
        dialogDone = true;
        battleActive = true;
        Unit.setSelectedUnit(Unit.findById(0));
        Unit.selected = Unit.findById(0);
        setState((byte) 0);
        if(phase == 2) {
            playMusic(3, 0);
        } else {
            playMusic(2, 0);
        }
    }

    /**
     * Stage 6 skips a stage unless hiddenTrailFound is set, so it goes 6 to 8, while any other stage goes
     * up by one. Reaching stage 10 switches to state 8 and every other stage to state 9.
     */
    public final void advanceStage() {
        if (checkValue3 != CheckTable.values[3]) {
            return;
        }
        if ((campStage == 6) && !hiddenTrailFound) {
            ++campStage;
        }
        ++campStage;

        Unit.clearAll(false);

        // The loop runs from the end because removeElement shifts later elements down. Walking
        // downward keeps the indices not yet visited valid. Only units with variant 0 are kept.
        for(int idx = Unit.allUnits.size()-1; idx >= 0; --idx) {
            Unit u = (Unit) Unit.allUnits.elementAt(idx);
            if(u.variant != 0) {
                Unit.allUnits.removeElement(u);
            }
        }
        // Slots are rebuilt after the purge so they match the shortened list.
        Unit.rebuildUnitSlots();

        // Every stage advance adds 1000 to the budget. retryStage does not.
        Unit.budget += 1000;

        resetStage();

        if(campStage == 0x0a) {
            changeState((byte) 8);
        } else {
            changeState((byte) 9);
        }
    }

    /**
     * Does the same purge as advanceStage but keeps campStage and reloads its pack. Any exception
     * from loadPlacements is swallowed, so the stage continues with whatever state the load left.
     */
    public final void retryStage() {
        if (checkValue4 != CheckTable.values[4]) {
            return;
        }
        Unit.clearAll(false);
        for(int idx = Unit.allUnits.size()-1; idx >= 0; --idx) {
            Unit u = (Unit) Unit.allUnits.elementAt(idx);
            if(u.variant != 0) {
                Unit.allUnits.removeElement(u);
            }
        }
        Unit.rebuildUnitSlots();

        try {
            loadPlacements((int) campStage);
        } catch(Exception exception) { }

        resetStage();
        changeState((byte) 10);
    }

    /**
     * Clears Unit.cachedTable, marks the selected unit's reach using baseMove + 1, then stores
     * the cells for the range and limit in pathCells. It must run before the tryMoveUnit step that
     * reads pathCells.
     */
    public final void planUnitPath(int unitId, int destX, int destY) {
        if (checkValue0 != CheckTable.values[0]) {
            return;
        }
        Unit.selected = Unit.findById(unitId);
        fillGrid(Unit.cachedTable, 0);
        floodReach(Unit.cachedTable, Unit.selected.gridX, Unit.selected.gridY,
                        Unit.selected.baseMove + 1, -1, Unit.selected.jobType, false);
        pathCells = findPath(Unit.selected.gridX, Unit.selected.gridY, destX, destY);
    }

    /**
     * Moves a unit one slide per call and keeps the camera and the player cursor on it. Returns
     * true only when both stepAlongPath and slideUnit report true. Both are called on every tick
     * because neither result is used until afterwards. pathCells must have been filled by
     * planUnitPath first.
     */
    public final boolean tryMoveUnit(int unitId) {
        if (checkValue3 != CheckTable.values[3]) {
            return false;
        }
        Unit unit = Unit.findById(unitId);
        boolean pathDone = stepAlongPath(unit, pathCells);
        boolean reached = slideUnit(unit, unit.gridX, unit.gridY);
        centerCamera(unit.pixelX, unit.pixelY);
        Unit.player.gridX = unit.gridX;
        Unit.player.gridY = unit.gridY;
        Unit.player.pixelX = unit.pixelX;
        Unit.player.pixelY = unit.pixelY;
        if(!pathDone || !reached) {
            return false;
        }
        return true;
    }

    public final void tickScript() {
        if (checkValue1 != CheckTable.values[1]) {
            return;
        }
        // A positive actionTimer is counted down once per call, and the script step is held until
        // it reaches 0. A timer of 1 expires in this call and the step runs at once. A timer of 3
        // holds the step for two calls and runs it on the third.
        if(actionTimer > 0) {
            --actionTimer;
            if(actionTimer > 0) {
                return;
            }
        }
        // A scriptStep of -1 stops the script outright, and shaking pauses it. Both are
        // checked after the timer countdown, so the timer keeps running while the script is
        // paused.
        if((shaking)||(scriptStep == -1)) {
            return;
        }
        if(Unit.emptySlot == 18) {
            return;
        }
        // stageClearPending is tested before gameOverPending, so when both are set the stage advance wins
        // and gameOverPending waits for a later tick. Only one of the two is handled per call. The
        // flag is cleared even if advanceStage returned early on its check value.
        if (stageClearPending) {
            advanceStage();
            stageClearPending = false;
            return;
        }
        if (gameOverPending) {
            resetGame();
            gameOverPending = false;
            changeState((byte) 24);
            return;
        }

        // In every stage block scriptStep is the step index. A step that ends in return after
        // ++scriptStep moves on by one step per tick. A step that breaks leaves scriptStep
        // unchanged, so its condition is polled again on the next tick. A scriptStep past the last
        // case does nothing.
        if(campStage == 0) {
            boolean b;
            switch(scriptStep) {
                case 0:
                    // The stage opens by waiting for scrollCameraToFarEdge(12), then for
                    // restoreCameraPosition(12). Each is polled every tick until it is true.
                    if(b = scrollCameraToFarEdge(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 1:
                    if (restoreCameraPosition(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 2:
                    Unit.setSelectedUnit(Unit.findById(0));
                    Unit.selected = Unit.findById(0);
                    setDelay(10);
                    ++scriptStep;
                    return;

                case 3:
                    showDialogue(0, 0);
                    ++scriptStep;
                    return;

                case 4:
                    showDialogue(1, 1);
                    ++scriptStep;
                    return;

                case 5:
                    showDialogue(2, 2);
                    ++scriptStep;
                    return;

                case 6:
                    shake(400);
                    setDelay(20);
                    ++scriptStep;
                    return;

                case 7:
                    showDialogue(0, 3);
                    ++scriptStep;
                    return;

                case 8:
                    // size is read once. The loop only queues events and never changes allUnits.
                    int size = Unit.allUnits.size();
                    for(int idx = 0; idx < size; ++idx) {
                        Unit u = (Unit) Unit.allUnits.elementAt(idx);
                        if(u.variant == 2) {
                            ActionEvent evt = new ActionEvent((byte) 4, 0, 3, u);
                            ActionEvent.activeEvents.addElement(evt);
                        }
                    }

                    setDelay(10);
                    ++scriptStep;
                    return;

                case 9:
                    showDialogue(2, 4);
                    ++scriptStep;
                    return;

                case 10:
                    showDialogue(96, 5);
                    ++scriptStep;
                    return;

                case 11:
                    showDialogue(0, 6);
                    ++scriptStep;
                    return;

                case 12:
                    showDialogue(3, 7);
                    ++scriptStep;
                    return;

                case 13:
                    showDialogue(1, 8);
                    ++scriptStep;
                    return;

                case 14:
                    beginStage();
                    ++scriptStep;
                    return;

                case 15:
                    endTurn();
                    ActionEvent.markDone(0);
                    ++scriptStep;
                    return;

                // While anyUnitInactive holds, checkBattleEnd is called on every tick and the step
                // never advances. Otherwise the step waits until no enemy units are left.
                case 16:
                    if(anyUnitInactive(0, -1, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    if(noEnemyUnitsLeft()) {
                        setDelay(10);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 17:
                    showDialogue(0, 11);
                    ++scriptStep;
                    return;

                case 18:
                    showDialogue(2, 12);
                    ++scriptStep;
                    return;

                // scriptStep is not advanced here. Moving on depends on the stageClearPending flag set
                // by showMessage, which the next tick handles before it reaches this switch.
                case 19:
                    showMessage();
                    return;

                default:
                    return;
            }
            return;
        }
        else if(campStage == 1) {
            switch(scriptStep) {
                case 0:
                    showDialogue(4, 14);
                    ++scriptStep;
                    return;

                case 1:
                    showDialogue(5, 15);
                    ++scriptStep;
                    return;

                case 2:
                    boolean b;
                    if(b = trySelectCell(Unit.findById(0).gridX, Unit.findById(0).gridY, 10, false)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 3:
                    showDialogue(0, 16);
                    ++scriptStep;
                    return;

                case 4:
                    showDialogue(4, 17);
                    ++scriptStep;
                    return;

                case 5:
                    if(b = trySelectCell(Unit.findById(97).gridX, Unit.findById(97).gridY, 10, false)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 6:
                    showDialogue(97, 18);
                    ++scriptStep;
                    return;

                case 7:
                    showDialogue(71, 19);
                    // The menu and the move range are set up in the same tick, so the next step
                    // can start tryMoveUnit on unit 71 straight away.
                    planUnitPath(71, 8, 19);
                    ++scriptStep;
                    return;

                case 8:
                    if(tryMoveUnit(71)) {
                        // Once it arrives, unit 71 is marked inactive.
                        Unit.findById(71).active = false;
                        setDelay(15);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 9:
                    Unit.setSelectedUnit(Unit.findById(0));
                    Unit.selected = Unit.findById(0);
                    beginStage();
                    ++scriptStep;
                    return;

                case 10:
                    endTurn();
                    ++scriptStep;
                    return;

                case 11:
                    if(anyUnitInactive(0, -1, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    if(isUnitGone(97)) {
                        showMessage();
                        return;
                    }
            }
            return;
        }
        else if(campStage == 2) {
            boolean b;
            switch(scriptStep) {
                case 0:
                    Unit.findById(0).active = false;
                    Unit.findById(1).active = false;
                    Unit.findById(2).active = false;
                    Unit.findById(3).active = false;
                    Unit.findById(4).active = false;
                    Unit.findById(5).active = false;
                    if (b = scrollCameraToFarEdge(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 1:
                    if (restoreCameraPosition(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 2:
                    showDialogue(6, 29);
                    ++scriptStep;
                    return;

                case 3:
                    showDialogue(50, 30);
                    ++scriptStep;
                    return;

                case 4:
                    showDialogue(6, 31);
                    ++scriptStep;
                    return;

                case 5:
                    showDialogue(50, 32);
                    ++scriptStep;
                    return;

                case 6:
                    showDialogue(54, 33);
                    ++scriptStep;
                    return;

                case 7:
                    showDialogue(50, 34);
                    ++scriptStep;
                    return;

                case 8:
                    showDialogue(54, 35);
                    ++scriptStep;
                    return;

                case 9:
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(0));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(1));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(2));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(3));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(4));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(5));
                    setDelay(10);
                    ++scriptStep;
                    return;

                case 10:
                    showDialogue(0, 36);
                    ++scriptStep;
                    return;

                case 11:
                    beginStage();
                    ++scriptStep;
                    return;

                case 12:
                    endTurn();
                    ++scriptStep;
                    return;

                case 13:
                    if(anyUnitInactive(0, 6, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    if(noEnemyUnitsLeft()) {
                        setDelay(10);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 14:
                    showDialogue(6, 37);
                    ++scriptStep;
                    return;

                case 15:
                    showDialogue(0, 38);
                    ++scriptStep;
                    return;

                case 16:
                    showDialogue(6, 39);
                    ++scriptStep;
                    return;

                case 17:
                    showDialogue(0, 40);
                    ++scriptStep;
                    return;

                case 18:
                    showMessage();
                    return;

                default:
                    return;
            }
            return;
        }
        else if(campStage == 3) {
            switch(scriptStep) {
                case 0:
                    showDialogue(2, 47);
                    ++scriptStep;
                    return;

                case 1:
                    shake(400);
                    setDelay(20);
                    ++scriptStep;
                    return;

                case 2:
                    int size = Unit.allUnits.size();
                    for(int idx = 0; idx < size; ++idx) {
                        Unit u = (Unit) Unit.allUnits.elementAt(idx);
                        if(u.variant == 2) {
                            u.active = true;
                        }
                    }
                    ++scriptStep;
                    return;

                case 3:
                    showDialogue(0, 48);
                    ++scriptStep;
                    return;

                case 4:
                    showDialogue(6, 49);
                    ++scriptStep;
                    return;

                case 5:
                    showDialogue(110, 50);
                    ++scriptStep;
                    return;

                case 6:
                    showDialogue(0, 51);
                    ++scriptStep;
                    return;

                case 7:
                    showDialogue(110, 52);
                    ++scriptStep;
                    return;

                case 8:
                    showDialogue(0, 53);
                    ++scriptStep;
                    return;

                case 9:
                    beginStage();
                    ++scriptStep;
                    return;

                case 10:
                    endTurn();
                    ++scriptStep;
                    return;

                case 11:
                    if(anyUnitInactive(0, -1, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    if(noEnemyUnitsLeft()) {
                        setDelay(20);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 12:
                    showDialogue(0, 56);
                    ++scriptStep;
                    return;

                case 13:
                    showDialogue(6, 57);
                    ++scriptStep;
                    return;

                case 14:
                    showDialogue(0, 58);
                    ++scriptStep;
                    return;

                case 15:
                    showMessage();
                    return;

                default:
                    return;
            }
            return;
        }
        else if(campStage == 4) {

            boolean b;
            switch(scriptStep) {
                case 0:
                    if (b = scrollCameraToFarEdge(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 1:
                    if (restoreCameraPosition(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 2:
                    Unit.setSelectedUnit(Unit.findById(0));
                    Unit.selected = Unit.findById(0);
                    setDelay(10);
                    ++scriptStep;
                    return;

                case 3:
                    showDialogue(6, 59);
                    ++scriptStep;
                    return;

                case 4:
                    showDialogue(0, 60);
                    ++scriptStep;
                    return;

                case 5:
                    setUnitPosition(0, 10, 3);
                    setUnitPosition(2, 8, 3);
                    setUnitPosition(6, 9, 3);
                    ++scriptStep;
                    return;

                case 6:
                    Unit.setSelectedUnit(Unit.findById(6));
                    Unit.selected = Unit.findById(6);
                    setDelay(10);
                    ++scriptStep;
                    return;

                case 7:
                    showDialogue(6, 61);
                    ++scriptStep;
                    return;

                case 8:
                    showDialogue(0, 62);
                    setDelay(10);
                    ++scriptStep;
                    return;

                case 9:
                    setUnitPosition(0, 10, 9);
                    setUnitPosition(2, 8, 9);
                    setUnitPosition(6, 9, 9);
                    setUnitPosition(7, 11, 9);
                    ++scriptStep;
                    return;

                case 10:
                    showDialogue(7, 63);
                    ++scriptStep;
                    return;

                case 11:
                    int size = Unit.allUnits.size();
                    for(int idx = 0; idx < size; ++idx) {
                        Unit u = (Unit) Unit.allUnits.elementAt(idx);
                        // Activates variant 2 units except those with typeId 70 or 71.
                        if((u.variant == 2)&&(u.typeId != 70)&&(u.typeId != 71)) {
                            u.active = true;
                        }
                    }
                    setDelay(10);
                    ++scriptStep;
                    return;

                case 12:
                    showDialogue(98, 64);
                    ++scriptStep;
                    return;

                case 13:
                    showDialogue(0, 65);
                    ++scriptStep;
                    return;

                case 14:
                    if(b = trySelectCell(1, 19, 10, true)) {
                        setDelay(20);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 15:
                    beginStage();
                    ++scriptStep;
                    return;

                case 16:
                    endTurn();
                    ++scriptStep;
                    return;

                case 17:
                    if(anyUnitInactive(0, 7, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    // Reaching the cell at row 1, column 19 with unit 0 ends the stage as well as
                    // clearing the enemies.
                    if((noEnemyUnitsLeft())||(isUnitAtTile(0, 1, 19))) {
                        showMessage();
                        return;
                    }
                    break;

                default:
                    return;
            }
            return;
        }
        else if(campStage == 5) {
            switch(scriptStep) {
                case 0:
                    showDialogue(4, 68);
                    ++scriptStep;
                    return;

                case 1:
                    showDialogue(2, 69);
                    ++scriptStep;
                    return;

                case 2:
                    showDialogue(0, 70);
                    ++scriptStep;
                    return;

                case 3:
                    showDialogue(7, 71);
                    ++scriptStep;
                    return;

                case 4:
                    showDialogue(0, 72);
                    ++scriptStep;
                    return;

                case 5:
                    Unit.findById(1).active = false;
                    Unit.findById(2).active = false;
                    Unit.findById(3).active = false;
                    Unit.findById(4).active = false;
                    Unit.findById(5).active = false;
                    Unit.findById(6).active = false;
                    Unit.findById(7).active = false;
                    setUnitPosition(1, 7, 11);
                    setUnitPosition(2, 6, 10);
                    setUnitPosition(3, 8, 10);
                    setUnitPosition(4, 5, 4);
                    setUnitPosition(5, 5, 5);
                    setUnitPosition(6, 9, 4);
                    setUnitPosition(7, 9, 5);
                    int size = Unit.allUnits.size();
                    for(int idx = 0; idx < size; ++idx) {
                        Unit u = (Unit) Unit.allUnits.elementAt(idx);
                        // Activates variant 2 units whose typeId falls outside 26..33.
                        if((u.variant == 2)&&((u.typeId < 26)||(u.typeId > 33))) {
                            u.active = true;
                        }
                    }
                    // This starts a chain. Each successful tryMoveUnit sets up the move range of
                    // the next unit, so the order 0, 98, 20, 21, 24, 22 in the following steps has
                    // to match the planUnitPath calls.
                    planUnitPath(0, 7, 10);
                    setDelay(10);
                    ++scriptStep;
                    return;

                case 6:
                    if(tryMoveUnit(0)) {
                        planUnitPath(98, 7, 7);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 7:
                    showDialogue(0, 73);
                    ++scriptStep;
                    return;

                case 8:
                    if(tryMoveUnit(98)) {
                        planUnitPath(20, 6, 7);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 9:
                    if(tryMoveUnit(20)) {
                        planUnitPath(21, 8, 7);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 10:
                    if(tryMoveUnit(21)) {
                        planUnitPath(24, 7, 6);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 11:
                    if(tryMoveUnit(24)) {
                        planUnitPath(22, 7, 8);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 12:
                    if(tryMoveUnit(22)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 13:
                    showDialogue(98, 74);
                    ++scriptStep;
                    return;

                case 14:
                    showDialogue(0, 75);
                    ++scriptStep;
                    return;

                case 15:
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(1));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(2));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(3));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(4));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(5));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(6));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(7));
                    setDelay(10);
                    ++scriptStep;
                    return;

                case 16:
                    showDialogue(98, 76);
                    ++scriptStep;
                    return;

                case 17:
                    beginStage();
                    ++scriptStep;
                    return;

                case 18:
                    endTurn();
                    ++scriptStep;
                    return;

                case 19:
                    if(anyUnitInactive(0, -1, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    // Moves on when unit 0 has reached line 15 and unit 98 is gone, or when
                    // no enemies remain.
                    if(((hasUnitFromRow(0, 15))&&(isUnitGone(98)))||(noEnemyUnitsLeft())) {
                        setDelay(5);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 20:
                    showDialogue(0, 77);
                    ++scriptStep;
                    return;

                case 21:
                    showMessage();
                    return;
            }
            return;
        }
        else if(campStage == 6) {

            boolean b;
            switch(scriptStep) {
                case 0:
                    // Ids 0 to 7 must all exist, since each lookup is dereferenced. They are
                    // reactivated in step 5 once trySelectCell succeeds.
                    for(int i = 0; i < 8; ++i) {
                        Unit.findById(i).active = false;
                    }
                    ++scriptStep;
                    return;

                case 1:
                    if (b = scrollCameraToFarEdge(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 2:
                    if (restoreCameraPosition(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 3:
                    showDialogue(10, 80);
                    ++scriptStep;
                    return;

                case 4:
                    showDialogue(11, 81);
                    ++scriptStep;
                    return;

                case 5:
                    if(b = trySelectCell(7, 18, 10, true)) {
                        for(int i = 0; i < 8; ++i) {
                            Unit.findById(i).active = true;
                        }
                        setDelay(20);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 6:
                    showDialogue(12, 82);
                    ++scriptStep;
                    return;

                case 7:
                    showDialogue(8, 83);
                    ++scriptStep;
                    return;

                case 8:
                    showDialogue(8, 84);
                    ++scriptStep;
                    return;

                case 9:
                    showDialogue(31, 85);
                    ++scriptStep;
                    return;

                case 10:
                    showDialogue(8, 86);
                    ++scriptStep;
                    return;

                case 11:
                    // selected and its targetUnit are set before finishAttack, which
                    // receives both.
                    Unit.selected = Unit.findById(8);
                    Unit.selected.parent = Unit.findById(31);
                    finishAttack(false, Unit.selected, Unit.selected.parent);
                    ++scriptStep;
                    return;

                case 12:
                    // The job change comes after the selection step of the previous tick.
                    Unit.findById(8).changeJob((byte) 7);
                    showDialogue(0, 88);
                    ++scriptStep;
                    return;

                case 13:
                    beginStage();
                    ++scriptStep;
                    return;

                case 14:
                    endTurn();
                    ++scriptStep;
                    return;

                case 15:
                    if(anyUnitInactive(0, 8, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    if(noEnemyUnitsLeft()) {
                        showMessage();
                        return;
                    }
                    break;

                default:
                    return;
            }
            return;
        }
        else if(campStage == 7) {
            switch(scriptStep) {
                case 0:
                    showDialogue(24, 89);
                    ++scriptStep;
                    return;

                case 1:
                    showDialogue(0, 90);
                    ++scriptStep;
                    return;

                case 2:
                    showDialogue(24, 91);
                    ++scriptStep;
                    return;

                case 3:
                    showDialogue(0, 92);
                    ++scriptStep;
                    return;

                case 4:
                    beginStage();
                    ++scriptStep;
                    return;

                case 5:
                    endTurn();
                    ++scriptStep;
                    return;

                case 6:
                    if(anyUnitInactive(0, -1, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    if(noEnemyUnitsLeft()) {
                        showMessage();
                        return;
                    }
                    break;

                default:
                    return;
            }
            return;
        }
        else if(campStage == 8) {
            switch(scriptStep) {
                case 0:
                    boolean b;
                    if (b = scrollCameraToFarEdge(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 1:
                    if (restoreCameraPosition(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 2:
                    showDialogue(0, 94);
                    ++scriptStep;
                    return;

                case 3:
                    showDialogue(100, 95);
                    ++scriptStep;
                    return;

                case 4:
                    beginStage();
                    ++scriptStep;
                    return;

                case 5:
                    endTurn();
                    ++scriptStep;
                    return;

                case 6:
                    // In this stage a turnNumber above 20 also ends the battle, on the same path
                    // as an inactive unit.
                    if((turnNumber > 20)||(anyUnitInactive(0, -1, -1))) {
                        checkBattleEnd();
                        return;
                    }
                    if(isUnitGone(100)) {
                        setDelay(5);
                        ++scriptStep;
                        return;
                    }
                    break;

                case 7:
                    showDialogue(0, 98);
                    ++scriptStep;
                    return;

                case 8:
                    showMessage();
                    return;

                default:
                    return;
            }
            return;
        }
        else if(campStage == 9) {
            switch(scriptStep) {
                case 0:
                    boolean b;
                    if (b = scrollCameraToFarEdge(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 1:
                    if (restoreCameraPosition(12)) {
                        ++scriptStep;
                        return;
                    }
                    break;

                case 2:
                    showDialogue(100, 99);
                    ++scriptStep;
                    return;

                case 3:
                    beginStage();
                    ++scriptStep;
                    return;

                case 4:
                    endTurn();
                    ++scriptStep;
                    return;

                case 5:
                    if(anyUnitInactive(0, -1, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    if(isUnitGone(100)) {
                        showMessage();
                        return;
                    }
                    break;

                default:
                    return;
            }
            return;
        }
    }

    public final void showMessage() {
        // Ends a stage script. Setting stageClearPending makes the next tickScript call run
        // advanceStage before any stage step, so this runs once per stage even though its caller
        // never moves scriptStep past it.
        if (checkValue6 != CheckTable.values[6]) {
            return;
        }
        battleActive = false;
        stageClearPending = true;
        playMusic(6, 1);
        ActionEvent.queueMessage(6, TextResources.getString(34), 60, 0, 16777215, -1);
    }


	private static final int TILE_SIZE = 24, MOVE_SPEED = 12;
	private static final byte SIDE_ALLY = 0, SIDE_NEUTRAL = 1, SIDE_ENEMY = 2;











	static Image[] fontImageSets;


























	public final void checkBattleEnd()
	{if(integrityKey6!=CheckTable.values[6])
		 return;
		boolean allDead = true;
		// Only ids 1 to 8 decide a retry; if any of them is active the battle ends instead.
		for (int i = 1; i < 9; i++) {
			Unit u = Unit.findById(i);
			if (u != null && u.active) {
				allDead = false;
				break;
			}
		}
		if (allDead) {
			retryStage();
			return;
		}
		gameOverPending = true;
		playMusic(7, 1);
		ActionEvent.queueMessage(6, TextResources.getString(19), 40, 0, 16777215, -1);
	}

	public final boolean isUnitAtTile(int unitId, int x, int y)
	{if(integrityKey1!=CheckTable.values[1])
		 return false;
		Unit u = Unit.findById(unitId);
		if (u == null)
			return false;
		// The unit counts only while it has flag 7.
		if (u.gridX == x && u.gridY == y && u.hasFlag((byte)7)) {
			return true;
		}
		return false;
	}

	public final boolean hasUnitFromRow(int unitId, int row)
	{if(integrityKey2!=CheckTable.values[2])
		 return false;
		Unit u = Unit.findById(unitId);
		if (u == null)
			return false;
		// Rows at or below the given row count.
		if (u.gridY >= row && u.hasFlag((byte)7)) {
			return true;
		}
		return false;
	}

	public final boolean anyUnitInactive(int id1, int id2, int id3)
	{if(integrityKey2!=CheckTable.values[2])
		 return false;
		boolean result = false;
		Unit u;
		// An id of -1 skips the slot. A missing or inactive unit, or one with no hitPoints, counts as
		// gone.
		if (id1 != -1) {
			u = Unit.findById(id1);
			if (u == null || !u.active || u.hitPoints <= 0) {
				result = true;
			}
		}
		if (id2 != -1) {
			u = Unit.findById(id2);
			if (u == null || !u.active || u.hitPoints <= 0) {
				result = true;
			}
		}
		if (id3 != -1) {
			u = Unit.findById(id3);
			if (u == null || !u.active || u.hitPoints <= 0) {
				result = true;
			}
		}
		return result;
	}

	public final boolean noEnemyUnitsLeft()
	{if(checkValue5!=CheckTable.values[5])
		 return false;
		for (int i = 0, count = Unit.allUnits.size(); i < count; i++) {
			Unit u = (Unit)Unit.allUnits.elementAt(i);
			if (u.active && u.variant == SIDE_ENEMY) {
				return false;
			}
		}
		// The flag is cleared only when no active enemy remains.
		battleActive = false;
		return true;
	}

	public final boolean isUnitGone(int unitId)
	{if(integrityKey2!=CheckTable.values[2])
		 return false;
		Unit u = Unit.findById(unitId);
		if (u == null || !u.active || u.hitPoints <= 0) {
			battleActive = false;
			return true;
		}
		return false;
	}

	public final boolean isTileReachable(int x, int y)
	{if(integrityKey3!=CheckTable.values[3])
		 return false;
		if (Unit.selected.gridX == x && Unit.selected.gridY == y)
			return true;
		// 127 marks attack-only tiles, and occupied tiles other than the selected unit's own tile
		// are excluded.
		if (Unit.cachedTable[y][x] > 0 && Unit.cachedTable[y][x] != 127 && Unit.findUnitAt(x, y) == null)
			return true;
		return false;
	}

	public final boolean isTileWalkable(int x, int y)
	{if(integrityKey0!=CheckTable.values[0])
		 return false;
		if (Unit.findUnitAt(x, y) != null || terrainAt(x, y) == 8)
			return false;
		return true;
	}

	public final void moveCursor()
	{if(integrityKey7!=CheckTable.values[7])
		 return;
		// Input is read only when the cursor is tile-aligned, so each press moves one tile. Up,
		// down, left and right are checked in that order.
		if (Unit.player.pixelX % TILE_SIZE == 0 && Unit.player.pixelY % TILE_SIZE == 0) {
			if (consumePressed(1) || isHeldLong(1)) {
				if (Unit.player.gridY > 0) {
					Unit.player.gridY--;
					cursorMoved = true;
				}
			} else if (consumePressed(2) || isHeldLong(2)) {
				if (Unit.player.gridY < mapRows - 1) {
					Unit.player.gridY++;
					cursorMoved = true;
				}
			} else if (consumePressed(4) || isHeldLong(4)) {
				if (Unit.player.gridX > 0) {
					Unit.player.gridX--;
					cursorMoved = true;
				}
			} else if (consumePressed(8) || isHeldLong(8)) {
				if (Unit.player.gridX < mapCols - 1) {
					Unit.player.gridX++;
					cursorMoved = true;
				}
			}
			if (cursorMoved) {
				cursorMoved = false;
				// In the free cursor nothing is acting: moving by coordinates drops the selection,
				// so the camera follows the cursor.
				if (Unit.emptySlot == 0) {
					Unit.selected = null;
				}
			}
		}
		slideUnit(Unit.player, Unit.player.gridX, Unit.player.gridY);
	}

	public final void selectUnitAtCursor()
	{if(integrityKey4!=CheckTable.values[4])
		 return;
		Unit u = Unit.findUnitAt(Unit.player.gridX, Unit.player.gridY);
		if (u != null) {
			Unit.spare = u;
			canInteract = true;
		} else {
			canInteract = false;
		}
	}

	public final boolean stepAlongPath(Unit unit, Vector path)
	{if(integrityKey4!=CheckTable.values[4])
		 return false;
		// A null or exhausted path counts as finished.
		if (path == null || path.size() == 0 || unit == null)
			return true;
		// A new step is taken only when the unit sits exactly on a tile. Its grid position jumps
		// ahead while its pixels catch up.
		if (unit.pixelX % TILE_SIZE == 0 && unit.pixelY % TILE_SIZE == 0) {
			short[] step = (short[])path.firstElement();
			unit.gridX = (byte)step[0];
			unit.gridY = (byte)step[1];
			path.removeElement(step);
			short[] arr = new short[3];
			// Adding 12 (half of 24) gives the tile centre: step (3, 5) becomes (84, 132).
			arr[0] = (short)(step[0] * TILE_SIZE + 12);
			arr[1] = (short)(step[1] * TILE_SIZE + 12);
			arr[2] = 0;
			movePathNodes.addElement(arr);
		}
		return false;
	}

	public final boolean slideUnit(Unit unit, int gridX, int gridY)
	{if(checkValue5!=CheckTable.values[5])
		 return false;
		int targetX = gridX * TILE_SIZE;
		int targetY = gridY * TILE_SIZE;
		boolean done = true;
		// Steps are 12 pixels with no clamping, so positions must stay multiples of 12 to land
		// exactly on 24-pixel targets. Both axes may move in one call.
		if (targetX != unit.pixelX) {
			if (targetX > unit.pixelX) {
				unit.pixelX += MOVE_SPEED;
			} else {
				unit.pixelX -= MOVE_SPEED;
			}
			Unit.activeUnit = unit;
			done = false;
		}
		if (targetY != unit.pixelY) {
			if (targetY > unit.pixelY) {
				unit.pixelY += MOVE_SPEED;
			} else {
				unit.pixelY -= MOVE_SPEED;
			}
			Unit.activeUnit = unit;
			done = false;
		}
		if (!done && unit.unitKind == 0) {
			Unit.sortUnitSlots();
		}
		return done;
	}

	public final boolean moveUnitTo(Unit unit, int gridX, int gridY, int speedX, int speedY)
	{if(integrityKey4!=CheckTable.values[4])
		 return false;
		int targetX, targetY;
		targetX = gridX * TILE_SIZE;
		targetY = gridY * TILE_SIZE;
		boolean done = true;
		// Speeds are arbitrary here, so each axis is clamped to avoid overshooting.
		if (targetX != unit.pixelX) {
			if (targetX > unit.pixelX) {
				unit.pixelX += speedX;
				if (unit.pixelX > targetX)
					unit.pixelX = targetX;
			} else {
				unit.pixelX -= speedX;
				if (unit.pixelX < targetX)
					unit.pixelX = targetX;
			}
			Unit.activeUnit = unit;
			done = false;
		}
		if (targetY != unit.pixelY) {
			if (targetY > unit.pixelY) {
				unit.pixelY += speedY;
				if (unit.pixelY > targetY)
					unit.pixelY = targetY;
			} else {
				unit.pixelY -= speedY;
				if (unit.pixelY < targetY)
					unit.pixelY = targetY;
			}
			Unit.activeUnit = unit;
			done = false;
		}
		centerCamera(unit.pixelX, unit.pixelY);
		return done;
	}

	public final void shake(int duration)
	{if(integrityKey7!=CheckTable.values[7])
		 return;
		shaking = true;
		// The tick at the start is recorded so the shake can be timed against shakeDuration.
		shakeStartTick = tickCounter;
		shakeDuration = duration;
	}

	public static final void startScreenJitter(int i)
	{if(integrityKey7!=CheckTable.values[7])
		 return;
		frameShakeActive = true;
		progress = i;
	}

	public static final int clampCameraX(int x)
	{if(integrityKey7!=CheckTable.values[7])
		 return 0;
		int result;
		// If the map is wider than the screen, x is placed at centerX and clamped between
		// screenWidth - mapPixelWidth and 0. With screen 176, map 480, centerX 88 and x 400, 88 -
		// 400 = -312 is raised to -304. A narrower map is centred: map 120 gives 28.
		if (mapPixelWidth > screenWidth) {
			result = centerX - x;
			if (result > 0) {
				result = 0;
			} else if (result < screenWidth - mapPixelWidth) {
				result = screenWidth - mapPixelWidth;
			}
		} else {
			result = (screenWidth - mapPixelWidth) / 2;
		}
		return result;
	}

	public static final int clampCameraY(int y)
	{if(integrityKey4!=CheckTable.values[4])
		 return 0;
		// The visible height excludes bottomBarHeight pixels, and the view is centred on half of what
		// remains.
		int viewH = screenHeight - bottomBarHeight;
		int result;
		if (mapPixelHeight > viewH) {
			result = (viewH >> 1) - y;
			if (result > 0) {
				result = 0;
			} else if (result < viewH - mapPixelHeight) {
				result = viewH - mapPixelHeight;
			}
		} else {
			result = (viewH - mapPixelHeight) / 2;
		}
		return result;
	}

	public static final void centerCamera(int x, int y)
	{if(integrityKey1!=CheckTable.values[1])
		 return;
		originX = clampCameraX(x);
		originY = clampCameraY(y);
	}

	public static final void fillGrid(byte[][] grid, int value)
	{if(integrityKey4!=CheckTable.values[4])
		 return;
		// Only the mapRows by mapCols region is filled.
		for (int y = 0; y < mapRows; y++) {
			for (int x = 0; x < mapCols; x++) {
				grid[y][x] = (byte)value;
			}
		}
	}

	public static final void clearReachMarks(byte[][] grid)
	{if(integrityKey3!=CheckTable.values[3])
		 return;
		for (int i = 0; i < mapRows; i++) {
			for (int j = 0; j < mapCols; j++) {
				// Only 127 attack marks are cleared; movement values stay.
				if (grid[i][j] == 127)
					grid[i][j] = 0;
			}
		}
	}

	// fromDir is the direction bit (1 up, 2 down, 4 left, 8 right) pointing back to the
	// tile the flood came from; that neighbour is not visited again.
	public static final boolean floodReach(byte[][] grid, int x, int y, int range, int fromDir, byte jobType, boolean attackMode)
	{if(integrityKey1!=CheckTable.values[1])
		 return false;
		// A tile is revisited only when reached with more range left than it already holds, so
		// every tile ends with its best remaining range and the recursion stops.
		if (range <= grid[y][x])
			return false;
		grid[y][x] = (byte)range;
		// In attack mode the flood stops at the first empty tile it reaches, and the true result
		// unwinds through every caller.
		if (attackMode && Unit.findUnitAt(x, y) == null) {
			return true;
		}
		int cost;
		// A neighbour is entered only if the range left after its cost is not negative. Costs of
		// 1000 and 10000 exceed any byte range, so such tiles are never entered.
		if (fromDir != 1 && (cost = range - moveCost(x, y - 1, jobType)) >= 0) {
			if (floodReach(grid, x, y - 1, cost, 2, jobType, attackMode) && attackMode) {
				return true;
			}
		}
		if (fromDir != 2 && (cost = range - moveCost(x, y + 1, jobType)) >= 0) {
			if (floodReach(grid, x, y + 1, cost, 1, jobType, attackMode) && attackMode) {
				return true;
			}
		}
		if (fromDir != 4 && (cost = range - moveCost(x - 1, y, jobType)) >= 0) {
			if (floodReach(grid, x - 1, y, cost, 8, jobType, attackMode) && attackMode) {
				return true;
			}
		}
		if (fromDir != 8 && (cost = range - moveCost(x + 1, y, jobType)) >= 0) {
			if (floodReach(grid, x + 1, y, cost, 4, jobType, attackMode) && attackMode) {
				return true;
			}
		}
		return false;
	}

	public static final int moveCost(int x, int y, byte jobType)
	{if(integrityKey3!=CheckTable.values[3])
		 return 0;
		// Bounds must be checked before terrainAt, which indexes mapGrid without checking.
		if (x < 0 || y < 0 || x >= mapCols || y >= mapRows)
			return 10000;
		Unit unit = Unit.findUnitAt(x, y);
		// A tile held by an enemy of the selected unit costs 1000, so it blocks movement. Friendly
		// units can be passed through.
		if (unit != null && isEnemy(Unit.selected, unit))
			return 1000;
		byte terrain = terrainAt(x, y);
		// Terrain 6 costs 3 for job types 8 and 12 and 1 for job types 7 and 11, instead of the
		// usual 2.
		switch (jobType) {
		case 8:
		case 12:
			if (terrain == 6)
				return 3;
			break;
		case 7:
		case 11:
			if (terrain == 6)
				return 1;
			break;
		}
		return terrainCost(terrain);
	}

	public static final boolean isSpecialTile(int x, int y)
	{if(integrityKey2!=CheckTable.values[2])
		 return false;
		byte terrain = terrainAt(x, y);
		if (terrain == 7)
			return true;
		return false;
	}

	public static final byte terrainAt(int x, int y)
	{if(integrityKey0!=CheckTable.values[0])
		 return 0;
		// Raw values map as: 0 to 4, 1-2 to 5, 3-4 to 6, 5 to 7, 6-20 to 8, 21-29 to 3, 30-31 to
		// 1, 32-34 to 2, everything else to 8. Negative bytes fall into the 5 branch.
		byte type = mapGrid[y][x];
		if (type == 0)
			return 4;
		if (type < 3)
			return 5;
		if (type < 5)
			return 6;
		if (type == 5)
			return 7;
		if (type < 10)
			return 8;
		if (type < 12)
			return 8;
		if (type < 21)
			return 8;
		if (type < 30)
			return 3;
		if (type < 32)
			return 1;
		if (type < 35)
			return 2;
		return 8;
	}

	public static final byte terrainFromValue(int type)
	{if(integrityKey1!=CheckTable.values[1])
		 return 0;
		if (type == 0)
			return 4;
		if (type < 3)
			return 5;
		if (type < 5)
			return 6;
		if (type == 5)
			return 7;
		if (type < 10)
			return 8;
		// This table differs from terrainAt only for 10-11, which give 2 here and 8 there.
		if (type < 12)
			return 2;
		if (type < 21)
			return 8;
		if (type < 30)
			return 3;
		if (type < 32)
			return 1;
		if (type < 35)
			return 2;
		return 8;
	}

	public static final int defenseBonus(int terrain)
	{if(integrityKey3!=CheckTable.values[3])
		 return 0;
		switch (terrain) {
		case 1:
		case 2:
		case 3:
			return 0;
		case 4:
			return 20;
		case 5:
			return 20;
		case 6:
			return 10;
		case 7:
			return 15;
		case 8:
			return 0;
		default:
			return 1;
		}
	}

	public static final int terrainCost(byte terrain)
	{if(checkValue5!=CheckTable.values[5])
		 return 0;
		switch (terrain) {
		case 1:
		case 2:
		case 3:
			return 1;
		case 4:
			return 2;
		case 5:
			return 3;
		case 6:
			return 2;
		case 7:
			return 2;
		case 8:
			return 1000;
		default:
			return 1;
		}
	}

	public static final boolean isSpecialMode()
	{if(integrityKey3!=CheckTable.values[3])
		 return false;
		if (campStage == 6 || campStage == 8) {
			return true;
		}
		return false;
	}

	// Walks back from the target along the highest neighbouring reach values to the start.
	public final Vector findPath(int startX, int startY, int targetX, int targetY)
	{if(integrityKey6!=CheckTable.values[6])
		 return null;
		Vector result = null;
		short[] arr = new short[2];
		short shortTargetX = (short)targetX;
		short shortTargetY = (short)targetY;
		arr[0] = shortTargetX;
		arr[1] = shortTargetY;
		// The start tile ends the recursion, so the result runs from start to target as {x, y}
		// pairs. Recursion depth equals path length.
		if (startX == targetX && startY == targetY) {
			result = new Vector();
			result.addElement(arr);
			return result;
		}
		int maxVal;
		// Neighbours outside the map count as 0. The walk relies on the reach table having been
		// flooded from the start, so values rise toward it.
		int northVal = 0, southVal = 0, westVal = 0, eastVal = 0;
		if (targetY > 0) {
			northVal = Unit.cachedTable[targetY - 1][targetX];
		}
		if (targetY < mapRows - 1) {
			southVal = Unit.cachedTable[targetY + 1][targetX];
		}
		if (targetX > 0) {
			westVal = Unit.cachedTable[targetY][targetX - 1];
		}
		if (targetX < mapCols - 1) {
			eastVal = Unit.cachedTable[targetY][targetX + 1];
		}
		int maxVal1, maxVal2;
		maxVal1 = Math.max(northVal, southVal);
		maxVal2 = Math.max(westVal, eastVal);
		// Ties go north, then south, west and east.
		if ((maxVal = Math.max(maxVal1, maxVal2)) == northVal) {
			result = findPath(startX, startY, targetX, targetY - 1);
		} else if (maxVal == southVal) {
			result = findPath(startX, startY, targetX, targetY + 1);
		} else if (maxVal == westVal) {
			result = findPath(startX, startY, targetX - 1, targetY);
		} else if (maxVal == eastVal) {
			result = findPath(startX, startY, targetX + 1, targetY);
		}
		result.addElement(arr);
		return result;
	}

	public final boolean hasReachableItems(Unit unit)
	{if(integrityKey1!=CheckTable.values[1])
		 return false;
		if (unit == null)
			return false;
		// Both lists are rebuilt. targetUnits ends up holding the targets found for the last non-shield
		// item checked.
		targetUnits.removeAllElements();
		itemList.removeAllElements();
		for (int i = 0; i < unit.skills.size(); i++) {
			byte[] goods = (byte[])unit.skills.elementAt(i);
			byte goodsType = goods[0];
			if (unit.canUseWeaponClass((int)Unit.getWeaponMask(goodsType))) {
				if (unit.isStarfallId(goodsType)) {
					// Shield items are listed only on a lucky roll.
					if (Unit.isEveryThirdTurn()) {
						itemList.addElement(goods);
					}
				} else {
					new StringBuffer().append("goodsList=").append(i).toString();
					int itemMinRange = Unit.getMinRange(goodsType);
					int itemMaxRange = Unit.getMaxRange(goodsType);
					// Weapon slot 2 searches units on the same side as the holder instead of
					// opposing ones.
					if (unit.getWeaponSlot() == 2) {
						targetUnits = findUnitsInRange(unit, itemMinRange, itemMaxRange, false);
					} else {
						targetUnits = findUnitsInRange(unit, itemMinRange, itemMaxRange, true);
					}
					if (targetUnits != null && targetUnits.size() > 0) {
						itemList.addElement(goods);
					}
				}
			}
		}
		if (itemList.size() > 0)
			return true;
		return false;
	}

	public final Vector findAdjacentUnits(Unit u, int x, int y)
	{if(integrityKey0!=CheckTable.values[0])
		 return null;
		Vector vector = new Vector();
		int count = Unit.allUnits.size();
		for (int i = 0; i < count; i++) {
			Unit unit = (Unit)Unit.allUnits.elementAt(i);
			// Units within one tile in any direction count, including diagonals and the tile
			// itself.
			if (matchesSide(u, unit, true) && unit.active && Math.abs(unit.gridX - x) <= 1 && Math.abs(unit.gridY - y) <= 1) {
				vector.addElement(unit);
			}
		}
		return vector;
	}

	public final Vector findUnitsInRange(Unit u, int minRange, int maxRange, boolean wantEnemies)
	{if(integrityKey1!=CheckTable.values[1])
		 return null;
		Vector vector = new Vector();
		for (int i = 0, count = Unit.allUnits.size(); i < count; i++) {
			Unit unit = (Unit)Unit.allUnits.elementAt(i);
			if (matchesSide(u, unit, wantEnemies) && unit.active) {
				// Distance is Manhattan. With minRange 0 and wantEnemies false, u itself is included.
				int dist = Math.abs(unit.gridX - u.gridX) + Math.abs(unit.gridY - u.gridY);
				if (dist >= minRange && dist <= maxRange) {
					vector.addElement(unit);
				}
			}
		}
		return vector;
	}

	public final boolean matchesSide(Unit a, Unit b, boolean wantEnemies)
	{if(integrityKey6!=CheckTable.values[6])
		 return false;
		// With wantEnemies true this matches isEnemy; with false it matches isAlly, which includes
		// the unit itself. Ally and neutral are one side. An unknown variant gives false.
		if (wantEnemies) {
			switch (a.variant) {
			case SIDE_ALLY:
				if (b.variant == SIDE_ENEMY)
					return true;
				return false;
			case SIDE_NEUTRAL:
				if (b.variant == SIDE_ENEMY)
					return true;
				return false;
			case SIDE_ENEMY:
				if (b.variant != SIDE_ENEMY)
					return true;
				return false;
			}
			return false;
		}
		switch (a.variant) {
		case SIDE_ALLY:
			if (b.variant != SIDE_ENEMY)
				return true;
			return false;
		case SIDE_NEUTRAL:
			if (b.variant != SIDE_ENEMY)
				return true;
			return false;
		case SIDE_ENEMY:
			if (b.variant == SIDE_ENEMY)
				return true;
			return false;
		}
		return false;
	}

	public static final boolean isEnemy(Unit a, Unit b)
	{if(integrityKey0!=CheckTable.values[0])
		 return false;
		switch (a.variant) {
		case SIDE_ALLY:
			if (b.variant == SIDE_ENEMY)
				return true;
			return false;
		case SIDE_NEUTRAL:
			if (b.variant == SIDE_ENEMY)
				return true;
			return false;
		case SIDE_ENEMY:
			if (b.variant != SIDE_ENEMY)
				return true;
			return false;
		}
		return false;
	}

	public static final boolean isAlly(Unit a, Unit b)
	{if(integrityKey4!=CheckTable.values[4])
		 return false;
		switch (a.variant) {
		case SIDE_ALLY:
			if (b.variant != SIDE_ENEMY)
				return true;
			return false;
		case SIDE_NEUTRAL:
			if (b.variant != SIDE_ENEMY)
				return true;
			return false;
		case SIDE_ENEMY:
			if (b.variant == SIDE_ENEMY)
				return true;
			return false;
		}
		return false;
	}

	public static final void markRange(byte[][] grid, int x, int y, int minRange, int maxRange)
	{if(integrityKey2!=CheckTable.values[2])
		 return;
		int startX = x - maxRange;
		if (startX < 0)
			startX = 0;
		int startY = y - maxRange;
		if (startY < 0)
			startY = 0;
		int endX = x + maxRange;
		if (endX >= mapCols)
			endX = mapCols - 1;
		int endY = y + maxRange;
		if (endY >= mapRows)
			endY = mapRows - 1;
		int xx, yy;
		for (xx = startX; xx <= endX; xx++) {
			for (yy = startY; yy <= endY; yy++) {
				int dist = Math.abs(xx - x) + Math.abs(yy - y);
				// Only tiles at 0 or below get the 127 mark, so movement values are never
				// overwritten. The test is Manhattan distance between minRange and maxRange.
				if (dist >= minRange && dist <= maxRange && grid[yy][xx] <= 0) {
					grid[yy][xx] = 127;
				}
			}
		}
	}

	public final void markUnitReach(byte[][] grid, Unit unit)
	{if(integrityKey3!=CheckTable.values[3])
		 return;
		int minRange = Unit.getMinRange(unit.weaponId);
		int maxRange = Unit.getMaxRange(unit.weaponId);
		// With aiBehavior 2 the unit does not move; only its own tile counts and attack range is
		// marked from there.
		if (unit.aiBehavior == 2) {
			grid[unit.gridY][unit.gridX] = unit.baseMove;
			markRange(grid, unit.gridX, unit.gridY, minRange, maxRange);
			return;
		}
		// Starting at baseMove + 1 makes reached tiles positive. With baseMove 3 the start holds
		// 4 and three plain steps (cost 1) leave 1. A fourth step would leave 0, which does not
		// beat an unmarked 0, so that tile stays unmarked.
		floodReach(grid, unit.gridX, unit.gridY, unit.baseMove + 1, -1, unit.jobType, false);
		// Tiles marked 127 by markRange during this loop fail the test, so new attack marks never
		// become origins. isTileReachable reads Unit.cachedTable rather than grid.
		for (int i = 0; i < mapCols; i++) {
			for (int j = 0; j < mapRows; j++) {
				if (grid[j][i] > 0 && grid[j][i] != 127 && isTileReachable(i, j)) {
					markRange(grid, i, j, minRange, maxRange);
				}
			}
		}
	}

	public final Vector findUnits(Unit u, boolean wantEnemies)
	{if(integrityKey2!=CheckTable.values[2])
		 return null;
		Vector vector = new Vector();
		int count = Unit.allUnits.size();
		for (int i = 0; i < count; i++) {
			Unit unit = (Unit)Unit.allUnits.elementAt(i);
			if (matchesSide(u, unit, wantEnemies) && unit.active) {
				vector.addElement(unit);
			}
		}
		return vector;
	}

	// Each helper runs only while its key still matches CheckTable.values.





    public static int animCounter;
    static Image ring3;
    static Image ring2;
    static Image[] crowds;
    static Image shield;
    static Image border1;
    static Image slash2;
    static Image footman;
    static Image archer;
    static Image[] tiles;
    static Image[] pikeman2;


    static Image[] knight;
    static Image[] star;

    public static String[] strResults;
    public static byte[][] stageData;
    public int buffSelection;
    public int cursor;
    public int scrollY;
    public long lastPointerDownTime;

    public static boolean viewTransWhiteout;
    public static boolean transitionPending;
    public static int oldViewTrans;
    public static int blockSize;




    // Height of one text line in the list panels


    public static boolean targetMode;













    public static int slideStep;








    public static String[] statValues;
    public static String[] combatValues;
    public static String[] skillLevels;
    public static String[] skillNames;
    public static byte aiUnitIndex;
    public static int aiDelay;
    public static byte aiStep;
    /**
     * -1 in both means no destination has been chosen.
     */
    public static int targetX;
    public static int targetY;
    // Integrity values; each method does nothing when its value differs from CheckTable.values
    public static int guard0 = 56637;
    public static int guard1 = 19415;
    public static int guard2 = 37781;
    public static int guard3 = 8548;
    public static int guard4 = 36475;
    public static int guard5 = 50282;
    public static int guard6 = 55305;
    public static int guard7 = 13990;

    public final void planTarget(Unit unit) {
        if (guard4 != CheckTable.values[4]) {
            return;
        }
        Unit.selected = unit;
        unit.parent = null;
        fillGrid(Unit.cachedTable, 0);
        markUnitReach(Unit.cachedTable, Unit.selected);
        Vector enemies = findUnits(unit, true);
        Vector allies = findUnits(unit, false);
        if (unit.getWeaponSlot() == 2) {
            // Pick the wounded ally with the lowest hp, preferring id 100
            int lowestHp = 10000;
            int size = allies.size();
            for (int i = 0; i < size; i++) {
                Unit ally;
                if ((ally = (Unit) allies.elementAt(i)).typeId != unit.typeId && ally.hitPoints != ally.maxHitPoints) {
                    if (ally.typeId == 100) {
                        unit.parent = ally;
                        break;
                    }
                    if (ally.hitPoints < lowestHp) {
                        lowestHp = ally.hitPoints;
                        unit.parent = ally;
                    }
                }
            }
        } else {
            int counter = 0;
            int bestPriority = 10000;
            if (!unit.hasStarfallEquipped()) {
                int size = enemies.size();
                for (int i = 0; i < size; i++) {
                    Unit enemy = (Unit) enemies.elementAt(i);
                    int priority;
                    // Only enemies standing on a marked cell count. The lowest targetPriority
                    // wins, and on a tie the first found stays. Support units get no target here.
                    if (Unit.cachedTable[enemy.gridY][enemy.gridX] > 0 && (priority = Unit.getTotalScore(enemy)) < bestPriority) {
                        bestPriority = priority;
                        unit.parent = enemy;
                    }
                }
            }
        }
        clearReachMarks(Unit.cachedTable);
        if (unit.aiBehavior == 2) {
            fillGrid(Unit.cachedTable, 0);
            // This runs from step 1, which adds one more afterwards, so 1 becomes 4. The path and
            // move steps are skipped and the unit acts from where it stands.
            aiStep += 2;
            if (unit.parent != null) {
                aiDelay = 6;
            }
            return;
        }
        if (unit.parent == null && unit.getWeaponSlot() != 2 && !unit.hasStarfallEquipped()) {
            // A unit whose aiMode is not 0 holds its position when no enemy is in reach.
            if (unit.aiBehavior != 0 || unit.getWeaponSlot() == 2 || unit.hasStarfallEquipped()) {
                fillGrid(Unit.cachedTable, 0);
                return;
            }
            // No enemy in reach: walk towards the nearest one
            int nearest = 10000;
            int size = enemies.size();
            for (int i = 0; i < size; i++) {
                Unit enemy;
                int distance;
                if ((distance = Math.abs((enemy = (Unit) enemies.elementAt(i)).gridX - unit.gridX) + Math.abs(enemy.gridY - unit.gridY)) < nearest) {
                    nearest = distance;
                    unit.parent = enemy;
                }
            }
            if (unit.parent == null) {
                return;
            }
            targetX = -1;
            targetY = -1;
            int bestDistance = 10000;
            for (int x = 0; x < mapCols; x++) {
                for (int y = 0; y < mapRows; y++) {
                    int distance;
                    // The unit's own cell is always allowed; other marked cells must pass
                    // isTileReachable. The cell nearest the enemy wins.
                    if (Unit.cachedTable[y][x] > 0 && (Unit.selected.gridX == x && Unit.selected.gridY == y || isTileReachable(x, y))
                            && (distance = Math.abs(unit.parent.gridX - x) + Math.abs(unit.parent.gridY - y)) < bestDistance) {
                        bestDistance = distance;
                        targetX = x;
                        targetY = y;
                    }
                }
            }
            // The nearest enemy only steers the walk. Clearing it makes step 4 finish the unit
            // without an attack.
            unit.parent = null;
        } else {
            // Choose the best scored cell within attack range of the target
            targetX = -1;
            targetY = -1;
            int minRange = Unit.getMinRange(unit.weaponId);
            int maxRange = Unit.getMaxRange(unit.weaponId);
            // Cells scoring -6666 or less can never be chosen. If no cell qualifies, targetX stays
            // -1 and step 2 goes straight to finishing.
            int bestScore = -6666;
            int considered = 0;
            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapCols; x++) {
                    int distance;
                    int score;
                    // With no target, any movable cell is scored. With a target, only cells whose
                    // grid distance to it lies within minRange..maxRange are scored.
                    if (isTileReachable(x, y) && (unit.parent == null
                            || (distance = Math.abs(x - unit.parent.gridX) + Math.abs(y - unit.parent.gridY)) <= maxRange && distance >= minRange)
                            && (score = Unit.calcAreaScore(unit, x, y)) > bestScore) {
                        bestScore = score;
                        targetX = x;
                        targetY = y;
                    }
                }
            }
            new StringBuffer().append("target_gx=").append(targetX).toString();
            new StringBuffer().append("target_gy=").append(targetY).toString();
        }
        aiDelay = 6;
    }

    public final boolean moveAlongPath() {
        if (guard1 != CheckTable.values[1]) {
            return false;
        }
        int stepX = 0;
        int stepY = 0;
        boolean stepped = stepAlongPath(Unit.selected, pathCells);
        boolean arrived = slideUnit(Unit.selected, Unit.selected.gridX, Unit.selected.gridY);
        // Both calls always run; arrival is checked after the step has moved the unit.
        if (stepped && arrived) {
            fillGrid(Unit.cachedTable, 0);
            return true;
        }
        return false;
    }

    public final void selectAiUnit(int delay) {
        if (guard3 != CheckTable.values[3]) {
            return;
        }
        // With no AI units the turn ends at once and the step counter resets. Otherwise
        // aiUnitIndex must be below removedList.size().
        if (removedList.size() <= 0) {
            setState((byte) 13);
            aiStep = 0;
            return;
        }
        Unit.selected = (Unit) removedList.elementAt(aiUnitIndex);
        Unit.setSelectedUnit(Unit.selected);
        aiDelay = delay;
    }

    public final boolean selectNextUnit(boolean apply) {
        if (guard4 != CheckTable.values[4]) {
            return false;
        }
        if (Unit.selected != null && Unit.selected.variant == 0) {
            // Search the following ids first, then wrap around to the lower ones
            byte currentId;
            int id = (currentId = Unit.selected.typeId) + 1;
            while (id < 9) {
                Unit candidate;
                if ((candidate = Unit.findById(id)) == null || !candidate.active || candidate == null || candidate.hasFlag((byte) 7)) {
                    id++;
                    continue;
                }
                // When apply is false this only reports whether another unit is available.
                if (apply) {
                    Unit.selected = candidate;
                    Unit.setSelectedUnit(Unit.selected);
                }
                return true;
            }
            int lowerId = 0;
            while (lowerId < currentId) {
                Unit candidate;
                if ((candidate = Unit.findById(lowerId)) == null || !candidate.active || candidate == null || candidate.hasFlag((byte) 7)) {
                    lowerId++;
                    continue;
                }
                if (apply) {
                    Unit.selected = candidate;
                    Unit.setSelectedUnit(Unit.selected);
                }
                return true;
            }
            return false;
        }
        // With no selection, or a selection outside team 0, id 0 is selected and true is returned
        // without checking it.
        Unit.selected = Unit.findById(0);
        Unit.setSelectedUnit(Unit.selected);
        return true;
    }

    // Advances the computer-controlled turn one step after the current delay has run out
    private void runAiTurn() {
        if (guard2 != CheckTable.values[2]) {
            return;
        }
        // A positive delay is counted down once per call, and the step runs on the call that
        // brings it to 0. A delay of 6 skips five calls; a zero delay runs at once.
        if (aiDelay > 0 && --aiDelay > 0) {
            return;
        }
        // Steps: 0 choose unit, 1 plan, 2 path, 3 move, 4 face target, 5 attack or skill, 6
        // finish. Each case sets the delay that must pass before the next step.
        switch (aiStep) {
            case 0:
                selectAiUnit(2);
                aiStep++;
                if (Unit.selected.aiBehavior == 3) {
                    aiDelay = 2;
                    aiStep = 6;
                    return;
                }
                break;
            case 1:
                planTarget(Unit.selected);
                aiStep++;
                return;
            case 2:
                // Move only when a destination was set and it is still marked as reachable;
                // otherwise finish the unit.
                if (targetX >= 0 && targetY >= 0 && Unit.cachedTable[targetY][targetX] > 0) {
                    Unit.setCursor(targetX, targetY);
                    pathCells = findPath(Unit.selected.gridX, Unit.selected.gridY, targetX, targetY);
                    aiDelay = 10;
                    aiStep++;
                    return;
                }
                aiDelay = 2;
                aiStep = 6;
                return;
            case 3:
                // Until the path is walked this step repeats on every call.
                if (moveAlongPath()) {
                    aiDelay = 5;
                    aiStep++;
                    // Support units apply their skill to the list planTarget treats as enemies,
                    // then finish without an attack.
                    if (Unit.selected.hasStarfallEquipped()) {
                        if (Unit.isEveryThirdTurn()) {
                            targetUnits = findUnits(Unit.selected, true);
                            applyToTargets(Unit.selected, targetUnits);
                        }
                        aiDelay = 4;
                        aiStep = 6;
                        return;
                    }
                    if (Unit.selected.parent == null) {
                        aiDelay = 6;
                        aiStep = 6;
                        return;
                    }
                }
                break;
            case 4:
                if (Unit.selected.parent == null) {
                    aiDelay = 4;
                    aiStep = 6;
                    return;
                }
                // Step 4 only runs with a non-null target, so step 5 can read target without a
                // check.
                targetMode = true;
                // The marker and camera go to the target; the attacker stays selected for step 5.
                Unit attacker = Unit.selected;
                Unit.setSelectedUnit(attacker.parent);
                Unit.selected = attacker;
                aiDelay = 10;
                aiStep++;
                return;
            case 5:
                targetMode = false;
                if (Unit.selected.hasMeteorEquipped()) {
                    targetUnits = findAdjacentUnits(Unit.selected, Unit.selected.parent.gridX, Unit.selected.parent.gridY);
                    applyToTargets(Unit.selected, targetUnits);
                } else {
                    if (battleScenesOn) {
                        changeState((byte) 19);
                        startSlideOut();
                    }
                    finishAttack(false, Unit.selected, Unit.selected.parent);
                }
                aiDelay = 4;
                aiStep++;
                return;
            case 6:
                aiDelay = 2;
                // State 7 marks the unit as done; selectNextUnit skips units in this state.
                Unit.selected.setFlag((byte) 7);
                finishAiUnit();
                break;
            default:
                break;
        }
    }

    public final void finishAiUnit() {
        if (guard7 != CheckTable.values[7]) {
            return;
        }
        targetX = -1;
        targetY = -1;
        aiStep = 0;
        aiUnitIndex++;
        // After the last AI unit the index wraps to 0, state 13 is entered and stage events for
        // the round run.
        if (aiUnitIndex == removedList.size()) {
            aiUnitIndex = 0;
            aiDelay = 0;
            setState((byte) 13);
            spawnReinforcements();
        }
    }

    // Places stage-specific units and events depending on the current round
    public final void spawnReinforcements() {
        if (guard4 != CheckTable.values[4]) {
            return;
        }
        if (campStage == 1) {
            // Rounds 6 to 8 each place the units, but the sound events are queued only in round 6.
            if (turnNumber >= 6 && turnNumber <= 8) {
                Unit.placeAt(Unit.findById(70), 5, 19);
                Unit.placeAt(Unit.findById(70), 14, 19);
                if (turnNumber == 6) {
                    ActionEvent.addSpeechEvent(74, 25, -1);
                    ActionEvent.addSpeechEvent(97, 26, -1);
                }
            }
        } else if (campStage == 2) {
            if (turnNumber == 4) {
                ActionEvent.addSelectEvent(0, 6, Unit.findById(100));
                ActionEvent.addSpeechEvent(100, 41, -1);
            }
            if (turnNumber == 8) {
                ActionEvent.addSelectEvent(0, 6, Unit.findById(70));
                ActionEvent.addSelectEvent(0, 6, Unit.findById(71));
                ActionEvent.addSelectEvent(0, 6, Unit.findById(72));
                ActionEvent.addSpeechEvent(70, 44, -1);
                ActionEvent.addSpeechEvent(100, 45, -1);
                ActionEvent.addDeselectEvent(0, 3, Unit.findById(100));
            }
        } else if (campStage == 4) {
            if (turnNumber == 3 || turnNumber == 4) {
                Unit.placeAt(Unit.findById(70), 8, 19);
                Unit.placeAt(Unit.findById(70), 9, 19);
            }
        } else if (campStage == 5) {
            if (turnNumber == 2 || turnNumber == 4 || turnNumber == 6) {
                Unit.placeAt(Unit.findById(26), 8, 1);
                Unit.placeAt(Unit.findById(27), 8, 2);
                Unit.placeAt(Unit.findById(28), 6, 2);
                Unit.placeAt(Unit.findById(29), 5, 2);
                Unit.placeAt(Unit.findById(30), 5, 14);
                Unit.placeAt(Unit.findById(31), 6, 14);
                Unit.placeAt(Unit.findById(32), 7, 14);
                Unit.placeAt(Unit.findById(33), 8, 14);
            }
        } else if (campStage == 6) {
            if (turnNumber >= 1 && turnNumber <= 2) {
                Unit.placeAt(Unit.findById(70), 19, 15);
                Unit.placeAt(Unit.findById(71), 19, 16);
                Unit.placeAt(Unit.findById(72), 19, 17);
            }
        } else if (campStage == 9 && turnNumber >= 10) {
            Unit.placeAt(Unit.findById(randomRange(20, 47)), 1, 1);
            Unit.placeAt(Unit.findById(randomRange(50, 58)), 1, 2);
            Unit.placeAt(Unit.findById(randomRange(20, 47)), 18, 1);
            Unit.placeAt(Unit.findById(randomRange(50, 58)), 18, 2);
        }
        // Both run on every call, even when no round condition matched.
        Unit.rebuildUnitSlots();
        Unit.sortUnitSlots();
    }

    public final void startSlideIn() {
        if (guard2 != CheckTable.values[2]) {
            return;
        }
        fadeOut = true;
        slideOffset = screenWidth;
        slideStep = 0;
    }

    public final void startSlideOut() {
        if (guard0 != CheckTable.values[0]) {
            return;
        }
        blackout = true;
        slideOffset = 0;
        slideStep = 0;
    }

    public final void updateSlideIn() {
        if (guard4 != CheckTable.values[4]) {
            return;
        }
        if (!fadeOut) {
            return;
        }
        int step = slideStep++;
        // 2 * step * step >> 1 groups as (2 * step * step) >> 1, which is step squared. The offset
        // drops by 0, 1, 4, 9, 16... per update, so 0, 1, 5, 14, 30, 55 in total. The slide ends
        // only once the offset goes below zero, and then it is pinned to 0.
        slideOffset -= 2 * step * step >> 1;
        if (slideOffset < 0) {
            fadeOut = false;
            slideOffset = 0;
            return;
        }
    }

    public final void updateSlideOut() {
        if (guard0 != CheckTable.values[0]) {
            return;
        }
        if (!blackout) {
            return;
        }
        int step = slideStep++;
        // Same squared step as the slide-in, but the offset grows. The slide ends only after the
        // offset passes screenWidth, and then it is pinned there.
        slideOffset += 2 * step * step >> 1;
        if (slideOffset > screenWidth) {
            blackout = false;
            slideOffset = screenWidth;
            return;
        }
    }

    public final void buildCommandMenu() {
        if (guard3 != CheckTable.values[3]) {
            return;
        }
        Unit unit;
        if ((unit = Unit.selected) == null) {
            return;
        }
        int startIndex = 0;
        // The panel is at least 43 pixels, or two text lines plus 18 pixels if that is taller.
        listTop = 43;
        if (listTop < lineHeight * 2 + 18) {
            listTop = lineHeight * 2 + 18;
        }
        itemOffset = 0;
        fadeTimer = 0;
        scrollUp = false;
        scrollDown = false;
        int elementCount = unit.items.size();
        int abilityCount = unit.skills.size();
        int total;
        skillNames = new String[total = elementCount + abilityCount + 1];
        // Entry 0 is a fixed heading, then elements, then abilities. skillLevels has no heading,
        // so skillLevels[i] belongs to skillNames[i + 1].
        skillNames[0] = TextResources.getString(26);
        for (int i = 0; i < elementCount; i++) {
            byte[] entry = (byte[]) unit.items.elementAt(i);
            skillNames[i + 1] = TextResources.strings[entry[0] + 166];
        }
        for (int i = 0; i < abilityCount; i++) {
            byte[] entry = (byte[]) unit.skills.elementAt(i);
            skillNames[i + 1 + elementCount] = TextResources.strings[entry[0] + 166];
        }
        buildInfoValues((byte) 1, Unit.selected);
        buildInfoValues((byte) 0, Unit.selected);
        buildInfoValues((byte) 2, Unit.selected);
        layoutScroll(-1, screenHeight - listTop, 0);
    }

    public final void buildInfoValues(byte kind, Unit unit) {
        if (guard5 != CheckTable.values[5]) {
            return;
        }
        if (unit == null) {
            return;
        }
        Vector vector = new Vector<>();
        if (kind == 1) {
            vector.addElement(String.valueOf(unit.attack));
            vector.addElement(String.valueOf(unit.magicStat));
            vector.addElement(String.valueOf(unit.skillStat));
            vector.addElement(String.valueOf(unit.speedStat));
            vector.addElement(String.valueOf(unit.luckStat));
            vector.addElement(String.valueOf(unit.armor));
            vector.addElement(String.valueOf(unit.movePoints));
            // Seven entries, in the order they were added.
            statValues = new String[vector.size()];
            vector.copyInto(statValues);
            return;
        }
        if (kind == 0) {
            byte rangeType = unit.weaponId;
            if (unit.getWeaponSlot() == 2) {
                vector.addElement("-");
                vector.addElement("-");
            } else {
                vector.addElement(String.valueOf(Unit.getDamage(unit, false)));
                vector.addElement(String.valueOf(Unit.getCritRate(unit)));
            }
            vector.addElement(String.valueOf(Unit.getEvadeValue(unit)));
            vector.addElement(String.valueOf(Unit.getHitScore(unit)));
            // A single number when both limits match, "-" when the upper limit is 100, otherwise
            // "min~max", such as "1~3".
            if (Unit.getMinRange(rangeType) == Unit.getMaxRange(rangeType)) {
                vector.addElement(String.valueOf(Unit.getMinRange(rangeType)));
            } else if (Unit.getMaxRange(rangeType) == 100) {
                vector.addElement("-");
            } else {
                vector.addElement(new StringBuffer().append(String.valueOf(Unit.getMinRange(rangeType))).append("~")
                        .append(String.valueOf(Unit.getMaxRange(rangeType))).toString());
            }
            combatValues = new String[vector.size()];
            vector.copyInto(combatValues);
            return;
        }
        if (kind == 2) {
            int elementCount = unit.items.size();
            int abilityCount = unit.skills.size();
            for (int i = 0; i < elementCount; i++) {
                vector.addElement(String.valueOf(((byte[]) unit.items.elementAt(i))[1]));
            }
            for (int i = 0; i < abilityCount; i++) {
                vector.addElement(String.valueOf(((byte[]) unit.skills.elementAt(i))[1]));
            }
            skillLevels = new String[vector.size()];
            vector.copyInto(skillLevels);
            return;
        }
        if (kind == 3 || kind == 4) {
            // Kinds 3 and 4 need a non-null target. They overwrite statValues and combatValues,
            // the arrays the info panel fills.
            Unit target = unit.parent;
            int firstValue = 0;
            int secondValue = 0;
            int thirdValue = 0;
            int fourthValue = 0;
            int fifthValue = 0;
            int targetType = target.getWeaponSlot();
            int damage = Unit.getHitDifference(unit, target);
            int defense;
            switch (targetType) {
                case 0:
                case 1:
                    defense = Unit.getArmorValue(unit);
                    break;
                case 2:
                    defense = 0;
                    break;
                default:
                    defense = Unit.getResistance(unit);
                    break;
            }
            int hit = Unit.getCritRate(unit);
            int unitType;
            int attack;
            switch (unitType = unit.getWeaponSlot()) {
                case 0:
                case 1:
                    attack = Unit.getAttackPower(unit, false);
                    break;
                case 2:
                    attack = Unit.getMagicAttackPower(unit, false);
                    break;
                default:
                    attack = Unit.getMagicAttackPower(unit, false);
                    break;
            }
            int counter = Unit.getSpeedValue(unit);
            vector.addElement(String.valueOf(attack));
            vector.addElement(String.valueOf(defense));
            vector.addElement(String.valueOf(damage));
            vector.addElement(String.valueOf(hit));
            vector.addElement(String.valueOf(counter));
            // Order: attack, defense, damage, hit, counter.
            if (kind == 3) {
                statValues = new String[vector.size()];
                vector.copyInto(statValues);
                return;
            }
            if (kind == 4) {
                combatValues = new String[vector.size()];
                vector.copyInto(combatValues);
            }
        }
    }

    // Sets the list size (-1 keeps the screen size) and the total width of all its pages
    public final void layoutScroll(int width, int height, int listType) {
        if (guard4 != CheckTable.values[4]) {
            return;
        }
        if (listType < 0) {
            return;
        }
        if (width == -1) {
            pageWidth = screenWidth;
        } else {
            pageWidth = width;
        }
        if (height == -1) {
            viewHeight = screenHeight;
        } else {
            viewHeight = height;
        }
        int count = 0;
        // A listType other than 0, 1 or 2 counts no entries and gives zero pages.
        if (listType == 0) {
            count = textData.combatLabels.length;
        } else if (listType == 1) {
            count = textData.statLabels.length;
        } else if (listType == 2) {
            count = skillNames.length;
        }
        int remainder;
        int pages;
        // Pages are the entry count divided by lines per page, rounded up. With viewHeight 100 and
        // lineHeight 14 a page holds (100 - 18) / 14 = 5 lines, so 12 entries make 3 pages.
        // viewHeight must be at least lineHeight + 18, or this divides by zero.
        if ((remainder = count % ((viewHeight - 18) / lineHeight)) != 0) {
            pages = count / ((viewHeight - 18) / lineHeight) + 1;
        } else {
            pages = count / ((viewHeight - 18) / lineHeight);
        }
        // Pages sit side by side, so the total width is one list width per page.
        totalPageWidth = pages * pageWidth;
    }

    public static final void loadMap(int mapId) throws Exception {
        if (guard2 != CheckTable.values[2]) {
            return;
        }
        DataInputStream stream;
        // The resource "m" + mapId holds a width byte, a height byte, then height * width tile
        // bytes, row by row. readByte is signed, so sizes above 127 read as negative.
        mapCols = (stream = new DataInputStream(openResource(new StringBuffer().append("m").append(mapId).toString()))).readByte();
        mapRows = stream.readByte();
        mapGrid = (byte[][]) null;
        mapGrid = new byte[mapRows][mapCols];
        // The board marks are reallocated to match the new map size.
        Unit.cachedTable = new byte[mapRows][mapCols];
        for (int row = 0; row < mapRows; row++) {
            for (int column = 0; column < mapCols; column++) {
                mapGrid[row][column] = stream.readByte();
            }
        }
        // Each tile is 24 pixels square, so a 20 x 15 map is 480 x 360 pixels.
        mapPixelWidth = mapCols * 24;
        mapPixelHeight = mapRows * 24;
        stream.close();
    }

    public static final void loadPlacements(int placementId) throws Exception {
        if (guard5 != CheckTable.values[5]) {
            return;
        }
        DataInputStream stream;
        // Units are read from the resource "p" + placementId.
        Unit.loadUnits(stream = new DataInputStream(openResource(new StringBuffer().append("p").append(placementId).toString())));
        stream.close();
    }

    public final boolean matchesMenuItem(int textId) {
        if (guard0 != CheckTable.values[0]) {
            return false;
        }
        // This compares texts, so it depends on the menu holding the same string as the text table
        // entry.
        return menuItems[selectedIndex].equals(TextResources.strings[textId]);
    }

    public final void cycleMenuSelection(int count, int delta) {
        if (guard7 != CheckTable.values[7]) {
            return;
        }
        // Adding count before the modulo keeps the result non-negative when stepping back. With 4
        // items, index 0 and delta -1 give (0 + 4 - 1) % 4 = 3. An empty menu divides by zero, and
        // the byte cast needs count to stay at or below 128.
        selectedIndex = (byte) ((selectedIndex + count + delta) % count);
    }

    public final void scrollMenu(int delta) {
        if (guard3 != CheckTable.values[3]) {
            return;
        }
        cycleMenuSelection(menuItems.length, delta);
    }

    public final void buildMenu(byte menuId, boolean show) {
        if (guard6 != CheckTable.values[6]) {
            return;
        }
        Vector vector = new Vector<>();
        // Only ids 1 and 4 add items. Any other id leaves the menu empty.
        switch (menuId) {
            case 1:
                {
                    int length = textData.menuItems.length;
                    for (int i = 0; i < length; i++) {
                        vector.addElement(textData.menuItems[i]);
                    }
                    break;
                }
            case 4:
                {
                    int length = textData.settingsOptions.length;
                    for (int i = 0; i < length; i++) {
                        vector.addElement(textData.settingsOptions[i]);
                    }
                    break;
                }
            default:
                break;
        }
        menuItems = new String[vector.size()];
        vector.copyInto(menuItems);
        if (show) {
            setupList(10, 10, 100, 100, menuItems, null, -1, -1, -1, -1, null);
        }
    }

    public final int menuWidth() {
        if (guard3 != CheckTable.values[3]) {
            return 0;
        }
        int widest = 0;
        int length = menuItems.length;
        for (int i = 0; i < length; i++) {
            int stringWidth;
            if ((stringWidth = font.stringWidth(menuItems[i])) > widest) {
                widest = stringWidth;
            }
        }
        // An empty menu gives 0.
        return widest;
    }

    /**
 * Full-screen canvas that runs the game's screens as one state machine: currentState picks the
 * painter and changeState() switches screens. Nearly all of its state is static. Most methods
 * first compare one of the integrityKey fields with the matching CheckTable.values entry and
 * return (or return 0) on a mismatch.
 */


























  static  Image extraImages[];
  static  Image extraImages2[];





































































  public  void buildTextItems() {
    if(GameScreen.integrityKey0 != CheckTable.values[0])
    return;
    // Build text item list based on the current menu mode
    Vector vector = new Vector();
    switch(Unit.emptySlot) {
      case 1:
        for(int i = 0; i < textData.mapMenuOptions.length; i++)
          vector.addElement(textData.mapMenuOptions[i]);

        break;

      case 2:
        for(int i = 0; i < textData.actionOptions.length; i++) {
          // Option string 24 is shown only if hasReachableItems() accepts the selected unit. With
          // weapon slot 2 it is replaced by string 41.
          if(textData.actionOptions[i].equals(TextResources.strings[24])) {
            if(!hasReachableItems(Unit.selected))
              continue;
            int j = Unit.selected.getWeaponSlot();
            if(j == 2) {
              vector.addElement(TextResources.strings[41]);
              continue;
            }
          }
          // Option string 23 needs a selected unit whose tile claimTile() accepts.
          if(textData.actionOptions[i].equals(TextResources.strings[23]) && (Unit.selected == null || !ActionEvent.claimTile(Unit.selected.gridX, Unit.selected.gridY, true)))
            continue;
          vector.addElement(textData.actionOptions[i]);
        }

        break;

      case 3:
        for(int i = 0; i < itemList.size(); i++) {
          byte entry[] = (byte[])itemList.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      case 4:
        for(int i = 0; i < textData.commandOptions.length; i++)
          if(textData.commandOptions[i].equals(TextResources.strings[31])) {
            if(Unit.selected.items.size() + Unit.selected.skills.size() > 0) {
              // This also stores the units in range in targetUnits for later use. The option is listed
              // only if at least one unit is in range.
              targetUnits = findUnitsInRange(Unit.selected, 1, 1, false);
              if(targetUnits != null && targetUnits.size() > 0)
                vector.addElement(textData.commandOptions[i]);
            }
          } else {
            vector.addElement(textData.commandOptions[i]);
          }

        break;

      case 5:
      case 7:
      case 8:
        for(int i = 0; i < itemList.size(); i++) {
          byte entry[] = (byte[])itemList.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      case 6:
        for(int i = 0; i < Unit.selected.skills.size(); i++) {
          byte entry[] = (byte[])Unit.selected.skills.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      case 9:
        for(int i = 0; i < textData.confirmOptions.length; i++)
          vector.addElement(textData.confirmOptions[i]);

        break;

      case 15:
        for(int i = 0; i < itemList.size(); i++) {
          byte entry[] = (byte[])itemList.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      case 18:
        for(int i = 0; i < textData.tabLabels.length; i++)
          vector.addElement(textData.tabLabels[i]);

        break;

      default:
        break;
    }
    // menuItems is always replaced with a new array. An unmatched mode leaves it empty.
    menuItems = new String[vector.size()];
    vector.copyInto(menuItems);
  }

  public  void buildOptionItems() {
    if(GameScreen.integrityKey6 != CheckTable.values[6])
    return;
    // Build option menu items for current menu state
    Vector vector = new Vector();
    switch(menuType) {
      case 2:
        for(int i = 0; i < textData.shopOptions.length; i++)
          vector.addElement(textData.shopOptions[i]);

        break;

      case 3:
        for(int i = 0; i < textData.arenaOptions.length; i++)
          vector.addElement(textData.arenaOptions[i]);

        break;

      case 5:
        itemList.removeAllElements();
        // The old list is emptied and then replaced by the skill vector. Labels come from
        // itemIdAt(), not from entry[0].
        itemList = Unit.buildSkillVector(campStage, allowAll);
        for(int i = 0; i < itemList.size(); i++)
          vector.addElement(TextResources.strings[itemIdAt(i) + 166]);

        break;

      case 6:
      case 11:
        for(int i = 0; i < Unit.storageItems.size(); i++) {
          byte entry[] = (byte[])Unit.storageItems.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      case 8:
        for(int i = 0; i < textData.confirmOptions.length; i++)
          vector.addElement(textData.confirmOptions[i]);

        break;

      case 10:
        vector.addElement(TextResources.getString(45));
        // Names for campUnitId are stored from string 132 on.
        vector.addElement(TextResources.strings[campUnitId + 132]);
        break;

      case 12: // Unit items + skills
        for(int i = 0; i < campUnit.items.size(); i++) {
          byte entry[] = (byte[])campUnit.items.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        for(int i = 0; i < campUnit.skills.size(); i++) {
          byte entry[] = (byte[])campUnit.skills.elementAt(i);
          vector.addElement(TextResources.strings[entry[0] + 166]);
        }

        break;

      default:
        break;
    }

    menuItems = new String[vector.size()];
    vector.copyInto(menuItems);
  }

  public void showIntro(int textIndex, int imageIndex) {
    if(GameScreen.integrityKey4 != CheckTable.values[4])
    return;
    // -1 means the stage has no intro text. The wrapped lines are dropped, and the clip window is
    // left as it was.
    if(textIndex == -1) {
      TextResources.nameStrings = null;
      return;
    }
    backgroundImage2 = null;
    if(imageIndex != -1)
      backgroundImage2 = loadImage(new StringBuffer().append("intro").append(imageIndex).toString());
    // Fit the text window around the intro picture, if there is one
    if(backgroundImage2 != null) {
      int areaHeight = backgroundImage2.getHeight() + 40;
      // The shift binds after the subtraction, so this is (screenHeight - areaHeight) / 2, which
      // centres the area. For example, a 208-pixel screen and a 100-pixel picture give areaHeight
      // 140 and clipTop 34. A negative result means the area is taller than the screen, so it is
      // pinned to the top.
      clipTop = screenHeight - areaHeight >> 1;
      if(clipTop < 0)
        clipTop = 0;
      // The last line must start one lineHeight above the area's bottom edge, and never below
      // screenHeight - lineHeight.
      clipBottom = clipTop + areaHeight - lineHeight;
      if(clipBottom > screenHeight - lineHeight)
        clipBottom = screenHeight - lineHeight;
      visibleLines = areaHeight / lineHeight;
      // When the area is taller than the screen, only a screenful of lines fits.
      if(areaHeight > screenHeight)
        visibleLines = screenHeight / lineHeight;
    } else {
      clipTop = 0;
      clipBottom = screenHeight - lineHeight;
      visibleLines = screenHeight / lineHeight;
    }
    // The text starts at the bottom line of the window with no scroll applied.
    textScrollY = clipBottom;
    scrollPos = 0;
    TextResources.nameStrings = null;
    TextResources.nameStrings = TextResources.wrapText(TextResources.strings[289 + textIndex], screenWidth, font);
  }

  public static void setTextPanel(String text, int width, int bottom, int top, int lines) {
  if(GameScreen.checkValue5 != CheckTable.values[5])
    return;
    // Initialize scrollable text panel with word wrapping
    clipTop = top;
    clipBottom = bottom;
    visibleLines = lines;
    textScrollY = clipBottom;
    scrollPos = 0;
    textWidth = width;
    TextResources.nameStrings = null;
    TextResources.nameStrings = TextResources.wrapText(text, width, font);
    // keepHeader is set only when the wrapped text needs more lines than the panel shows.
    if(TextResources.nameStrings.length > lines)
      keepHeader = true;
    else
      keepHeader = false;
  }

  public static void setTextLines(String text, int width) {
if(GameScreen.integrityKey2 != CheckTable.values[2])
    return;
    textScrollY = clipBottom;
    scrollPos = 0;
    textWidth = width;
    TextResources.nameStrings = null;
    TextResources.nameStrings = TextResources.wrapText(text, width, font);
    
  }

  public static void setCaptionText(String text, int width) {
  if(GameScreen.integrityKey4 != CheckTable.values[4])
    return;
    textScrollY = clipBottom;
    scrollPos = 0;
    textWidth = width;
    TextResources.extraStrings = null;
    TextResources.extraStrings = TextResources.wrapText(text, width, font);
  }

  public  void setScreen(byte screen) {
  if(GameScreen.integrityKey7 != CheckTable.values[7])
    return;
    clearKeys();
    clearSoftKeys();
    actionBlocked = true;
    // Keeps the screen being left. The confirmation dialog (case 8) uses it to choose its
    // question.
    previousScreen = menuType;
    menuType = screen;
    switch(screen) {
      case 1:
        setTextPanel(TextResources.getString(96), screenWidth - 18, -1, -1, 2);
        setSoftKeys(TextResources.getString(6), null);
        break;

      case 2:
        allowAll = false;
        campUnitId = 0;
        setTextPanel(TextResources.getString(99), screenWidth - 18, -1, -1, 2);
        layoutPanel(campBgTop, true);
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;
      case 3:
        layoutPanel(campBgTop, true);
        setTextPanel(TextResources.getStringWithArgs(18, new String[] {
          campUnit.name, Unit.lastGenerated.name, String.valueOf(Unit.minCost), String.valueOf(Unit.maxCost)
        }), screenWidth - 18, -1, -1, 2);

        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 4:
        changeState((byte)8);
        break;

      case 5:
        actionBlocked = false;
        layoutPanel(campBgTop, true);
        layoutItemList();
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 6:
        if(Unit.storageItems.size() <= 0) {
          actionBlocked = true;
          setTextPanel(TextResources.getString(106), screenWidth - 18, -1, -1, 2);
        } else {
          layoutPanel(campBgTop, true);
          actionBlocked = false;
          itemList.removeAllElements();
          for(int j = 0; j < Unit.storageItems.size(); j++) {
            byte entry[] = (byte[])Unit.storageItems.elementAt(j);
            itemList.addElement(entry);
          }

          layoutItemList();
        }
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 7:
        setTextPanel(TextResources.getString(104), screenWidth - 18, -1, -1, 2);
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        gridColumn = 2;
        gridRow = 0;
        // Reads row 0, column 2, so gridLayout needs at least one row of three entries.
        campUnitId = gridLayout[gridRow][gridColumn];
        break;

      case 8: // Confirmation dialog
        StringBuffer stringbuffer = new StringBuffer();
        // Coming from screen 5, the question names the pending entry (string 166 + pendingIndex)
        // and its price.
        if(previousScreen == 5) {
          stringbuffer.append(TextResources.strings[166 + pendingIndex]);
          stringbuffer.append(Unit.getPrice(pendingIndex));
          stringbuffer.append(TextResources.getString(102));
        } else if(previousScreen == 6)
          stringbuffer.append(TextResources.getString(103));
        else
        if(previousScreen == 12) {
          stringbuffer.append(TextResources.getStringWithArg(107, TextResources.getString(45)));
        } else {
          if(previousScreen == 11) {
            stringbuffer.append(TextResources.getString(110));
            stringbuffer.append(campUnit.name);
            stringbuffer.append("?");
          }
        }
        setTextPanel(stringbuffer.toString(), screenWidth - 18, -1, -1, 2);
        layoutPanel(campBgTop, false);
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 10:
        setTextPanel(new StringBuffer().append(TextResources.strings[campUnitId + 132]).append(TextResources.getString(105)).toString(), screenWidth - 18, -1, -1, 2);
        layoutPanel(campBgTop, true);
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 11:
        if(Unit.storageItems.size() > 0) {
          layoutPanel(campBgTop, false);
          actionBlocked = false;
          itemList.removeAllElements();
          for(int k = 0; k < Unit.storageItems.size(); k++) {
            byte entry[] = (byte[])Unit.storageItems.elementAt(k);
            itemList.addElement(entry);
          }

          layoutItemList();
        }
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 12: // Unit items + skills
        layoutPanel(campBgTop, false);
        actionBlocked = false;
        itemList.removeAllElements();
        for(int l = 0; l < campUnit.items.size(); l++) {
          byte entry[] = (byte[])campUnit.items.elementAt(l);
          itemList.addElement(entry);
        }

        for(int i1 = 0; i1 < campUnit.skills.size(); i1++) {
          byte entry[] = (byte[])campUnit.skills.elementAt(i1);
          itemList.addElement(entry);
        }

        layoutItemList();
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 13:
        setTextPanel(TextResources.getString(81), screenWidth - 18, -1, -1, 2);
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      default:
        break;
    }
    // Resets these after every case, so the new screen always opens with the first entry selected.
    progress = 0;
    selectedIndex = 0;
  }

  public  void layoutItemList() {
   if(GameScreen.integrityKey1 != CheckTable.values[1])
    return;
    if(itemList == null || itemList.size() == 0)
      return;
    // The description always follows the entry at selectedIndex. setScreen() resets selectedIndex
    // to 0 only after calling this.
    byte selectedItemId = itemIdAt(selectedIndex);
    itemOffset = 0;
    scrollOffset = 0;
    scrollDown = false;
    busy = false;
    scrollDistance = 0;
    // Pages are one screenWidth wide. updateScroll() steps by this amount and totalPageWidth is a
    // multiple of it.
    pageWidth = screenWidth;
    viewHeight = 2 * lineHeight + 2;
    TextResources.nameStrings = null;
    // Descriptions are stored from string 222 on, indexed by page code. Names of entries are
    // stored from 166 on.
    TextResources.nameStrings = TextResources.wrapText(TextResources.strings[222 + selectedItemId], screenWidth - 18, font);
    // Height of the description area for the selected entry
    if(TextResources.nameStrings[0].equals("")) {
      totalPageWidth = screenWidth;
      return;
    }
    // For these codes the first wrapped line is left out of the count. Zero or one line gives a
    // single cell.
    if(selectedItemId >= 41 || selectedItemId < 0) {
      if(TextResources.nameStrings.length <= 1) {
        totalPageWidth = pageWidth;
        return;
      }
      if((TextResources.nameStrings.length - 1) % 2 == 0) {
        totalPageWidth = screenWidth + (TextResources.nameStrings.length - 1) / 2 * screenWidth;
        return;
      } else {
        totalPageWidth = (screenWidth << 1) + (TextResources.nameStrings.length - 1) / 2 * screenWidth;
        return;
      }
    }
    // Gives screenWidth * (1 + ceil(n / 2)). For example, 3 or 4 lines both give 3 * screenWidth,
    // and 5 lines give 4 * screenWidth.
    if(TextResources.nameStrings.length % 2 == 0) {
      totalPageWidth = screenWidth + TextResources.nameStrings.length / 2 * screenWidth;
      return;
    } else {
      totalPageWidth = (screenWidth << 1) + TextResources.nameStrings.length / 2 * screenWidth;
      return;
    }
  }

  public  void updateScroll() {
    if(GameScreen.integrityKey1 != CheckTable.values[1])
    return;
    // Smooth scrolling for content/list area
    if(!busy) {
      if(consumePressed(4)) {
        if(scrollOffset > 0) {
          scrollDown = true;
          scrollDirection = -1;
          busy = true;
        }
      }
      else
       if(consumePressed(8) && scrollOffset + pageWidth < totalPageWidth) {
          scrollDown = true;
          scrollDirection = 1;
          busy = true;
        }
    }
    if(scrollDown) {
      // Each frame moves a quarter cell, so one step takes about four frames. For example, with
      // pageWidth 130 the step is 32. After four frames the distance is 128, still short. The
      // fifth makes 160, and the next line pulls back 30, so the net move is exactly 130.
      scrollOffset += scrollDirection * (pageWidth >> 2);
      scrollDistance += pageWidth >> 2;
      // Clears busy only once a full cell has been covered, so key presses are ignored until the
      // step ends.
      if(scrollDistance >= pageWidth) {
        scrollOffset += -scrollDirection * (scrollDistance - pageWidth);
        scrollDistance = 0;
        scrollDown = false;
        busy = false;
      }
    }
  }

  public  void changeState(byte state) {
    if(GameScreen.checkValue5 != CheckTable.values[5])
    return;
    // Re-entering the current state does nothing, so its music and resources are not reloaded.
    if(currentState == state)
    return;
    clearKeys();
    clearSoftKeys();
    // Frees images held by the state being left before the new state loads its own.
    switch(currentState) {
      case 7:
        campBgImage = null;
        allowAll = false;
        itemList.removeAllElements();
        System.gc();
        break;

      case 12:
        battleBackground = null;
        System.gc();
        break;

      default:
        break;
    }
    switch(state) {
      case 4:
        System.gc();
        for(int i = 0; i < titleImages.length; i++)
          if(titleImages[i] == null)
            titleImages[i] = loadImage(new StringBuffer().append("title").append(i).toString());

        // currentState still holds the old state here. Returning from state 5 keeps the title
        // music playing instead of restarting it.
        if(currentState != 5)
          playMusic(0, 0);
        buildMenu((byte)1, false);
        setSoftKeys(TextResources.getString(6), null);
        animFrame = 0;
        setDelay(1);
        break;

      case 5:
        setSoftKeys(null, TextResources.getString(9));
        setTextPanel(TextResources.getString(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
        break;

      case 6:
        setSoftKeys(null, TextResources.getString(9));
        setTextPanel(TextResources.getString(43), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
        break;

      case 7:
        introActive = true;
        if(campBgImage == null)
          campBgImage = loadImage("camp");
        // The same precedence as above: the camp picture is centred vertically.
        campBgTop = (short)(screenHeight - campBgImage.getHeight() >> 1);
        playMusic(5, 0);
        setSoftKeys(TextResources.getString(6), null);
        break;

      case 8:
        playMusic(1, 1);
        showIntro(getIntroTextIndex(), getIntroImageIndex());
        setSoftKeys(TextResources.getString(8), null);
        break;

      case 10:
        setScrollOffsets(0, lineHeight >> 1);
        Unit.setFlagForPlayerUnits(true);
        break;

      case 11:
        introActive = false;
        if(battleActive) {
          if(phase == 2)
            playMusic(3, 0);
          else
            playMusic(2, 0);
        }
        break;

      case 12:
        playMusic(4, 1);
        setScrollOffsets(0, 50);
        break;

      case 14:
        playMusic(5, 1);
        // Index chosen so that 289 + textIndex is the last entry of TextResources.strings.
        showIntro(TextResources.strings.length - 1 - 289, -1);
        break;

      case 17:
        buildCommandMenu();
        setSoftKeys(null, TextResources.getString(9));
        break;

      case 18:
        buildMenu((byte)4, false);
        setSoftKeys(null, TextResources.getString(9));
        break;

      case 19:
        releaseBattleBackground();
        break;

      case 22:
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 23:
        setSoftKeys(TextResources.getString(6), TextResources.getString(9));
        break;

      case 26:
        backgroundImage2 = null;
        backgroundImage2 = loadImage("intro4");
        Unit.spawnMonster(0, 0, (byte)2);
        ActionEvent.addSpeechEvent(19, 107, -1);
        ActionEvent.addSpeechEvent(19, 108, -1);
        ActionEvent.addSpeechEvent(0, 109, -1);
        break;

      case 27:
        playMusic(5, 0);
        break;

      case 28:
        setSoftKeys(null, TextResources.getString(9));
        setTextPanel(TextResources.getString(44), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
        break;

      default:
        break;
    }
    // The old selection is kept in saveSlot before the cursor is reset.
    saveSlot = selectedIndex;
    selectedIndex = 0;
    progress = 0;
    previousState = currentState;
    // Assigned last so that the cases above can still read the old state.
    currentState = state;
  }

  public  int getIntroTextIndex() {
    if(GameScreen.integrityKey4 != CheckTable.values[4])
    return 0;
    // Intro text index for the current stage
    switch(campStage) {
      case 0:
        if(prologuePending)
          return 0;
        return 1;
      case 1:
        return 2;
      case 2:
        return 3;
      case 3:
        return 4;
      case 4:
        return 5;
      case 5:
        return 6;
      case 6:
        return 7;
      // Stage 7 and unknown stages have no intro text, so showIntro() only clears the wrapped
      // lines.
      case 7:
        return -1;
      case 8:
        return 8;
      case 9:
        return 9;
      case 10:
        return 10;
      default:
        return -1;
    }
  }

  public  int getIntroImageIndex() {
    if(GameScreen.integrityKey4 != CheckTable.values[4])
    return 0;
    // Intro picture index for the current stage
    switch(campStage) {
      case 0:
        if(!prologuePending)
          return 1;
        return -1;
      case 1:
        return 2;
      case 10:
        return 3;
      default:
        return -1;
    }
  }

  public  void requestRepaint() {
    if(GameScreen.integrityKey7 != CheckTable.values[7])
    return;
    repaint();
    // Blocks until paint() has run, so the frame is on screen before the caller goes on.
    serviceRepaints();
  }

  public  void setProgress(int value) {
    if(GameScreen.checkValue5 != CheckTable.values[5])
    return;
    // Repaints at once, so progress shows even while the caller keeps the thread busy.
    progress = value;
    requestRepaint();
  }

  public  void paint(Graphics g) {
    if(GameScreen.integrityKey1 != CheckTable.values[1])
    return;
    // While suspended only a single message is drawn, on black.
    if(screenSuspended) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xffffff);
      g.drawString(TextResources.getString(16), centerX, baseY - 10, 17);
      return;
    }
    paintScreen(g);
    // Collects garbage after a frame once free heap falls below 10000 bytes.
    if(Runtime.getRuntime().freeMemory() < 10000L)
      System.gc();
    
  }

  public  void paintScreen(Graphics g) {
    if(GameScreen.integrityKey6 != CheckTable.values[6])
    return;
    // Blackout replaces the whole screen, and no state painter runs.
    if(blackout) {
      paintBlackout(g);
      return;
    }
    switch(currentState) {
      case 1:
        paintCover(g);
        break;

      case 2:
        paintFront(g);
        break;

      case 3:
        paintLoading(g);
        break;

      case 4:
        paintTitleMenu(g);
        break;

      case 5:
      case 6:
      case 28:
        paintPageInfo(g);
        break;

      case 7:
        paintMenu(g);
        break;

      case 8:
        paintScrollingText(g);
        break;

      case 9:
        paintLoading2(g);
        break;

      case 10:
        paintStageBanner(g);
        break;

      case 11:
        paintGame(g);
        break;

      case 12:
        drawBattleScene(g);
        break;

      case 14:
        paintEnding(g);
        break;

      case 17:
        paintScrollArea(g);
        break;

      case 18:
        paintOptionsMenu(g);
        break;

      case 19:
        drawMessage(g);
        break;

      case 20:
      case 21:
        paintLoadingBar(g);
        break;

      case 22:
      case 23:
        paintSaveSlotScreen(g);
        break;

      case 24:
        paintLoading2(g);
        break;

      case 25:
        paintIdle(g);
        break;

      case 26:
        paintDialog(g);
        break;

      case 27:
        paintInterlude(g);
        break;

      default:
        break;
    }

    if(!Unit.loaded) {
      if(currentState == 11) {
        if(canInteract) {
          // In state 11 the arrow rises with bottomBarHeight. When interaction is allowed it stops 32
          // pixels above the bottom.
          if(bottomBarHeight < 32)
            paintArrow(g, screenHeight - 32);
          else
            paintArrow(g, screenHeight - bottomBarHeight);
        } else {
          paintArrow(g, screenHeight - bottomBarHeight);
        }
      } else {
        paintArrow(g, screenHeight);
      }
    }
    // The fade is drawn last so that it covers everything painted before it.
    if(fadeOut) {
      paintFadeOut(g);
      return;
    }
  }

  public  void paintFadeOut(Graphics g) {
    if(GameScreen.integrityKey7 != CheckTable.values[7])
    return;
    if(!fadeOut)
      return;
    // The clip is reset because earlier painters may have narrowed it. Black fills from the left
    // edge slideOffset pixels wide.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, slideOffset, screenHeight);
  }

  public  void paintBlackout(Graphics g) {
    if(GameScreen.integrityKey2 != CheckTable.values[2])
    return;
    if(!blackout)
      return;
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, slideOffset, screenHeight);
  }

  public  void paintCover(Graphics g) {
    if(GameScreen.integrityKey6 != CheckTable.values[6])
    return;
    fillScreen(g, 0xffffff);
    // Anchor 3 is HCENTER | VCENTER, so the image is centred on (centerX, baseY).
    g.drawImage(cmccImage, centerX, baseY, 3);
  }

  public  void paintFront(Graphics g) {
    if(GameScreen.integrityKey4 != CheckTable.values[4])
    return;
    fillScreen(g, 0xffffff);
    g.drawImage(backgroundImage, centerX, baseY, 3);
  }

  public  void paintLoading(Graphics g) {
    if(GameScreen.integrityKey6 != CheckTable.values[6])
    return;
    // Loading screen with circle progress animation
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // Fades from black to orange as progress runs from 0 to 100.
    int i = blendColor(0, 0xf7941d, progress, 100);
    int iconWidth = loadingIconImage.getWidth();
    int iconHeight = loadingIconImage.getHeight();
    int iconLeft = screenWidth - iconWidth >> 1;
    // The banner is centred and then raised 20 pixels. The same shift precedence as above applies.
    int iconTop = (screenHeight - iconHeight >> 1) - 20;
    int arcX = iconLeft;
    int arcY = iconTop;
    int l1 = 0;
    int i2 = 0;
    g.setColor(i);
    g.fillArc(arcX + l1, arcY + i2, iconWidth - 0, iconHeight - 0, 0, 360);
    if(loadingIconImage != null)
      g.drawImage(loadingIconImage, arcX + l1, arcY + i2, 0);
    l1 = 0;
    i2 = 0;
    // For example, progress 50 on a 176-pixel screen gives an 88-pixel bar.
    int barWidth = progress * screenWidth / 100;
    g.setColor(0xf7941d);
    // Anchor 17 is TOP | HCENTER. The percentage sits 5 pixels below the banner, and the bar sits
    // one line lower.
    g.drawString(new StringBuffer().append("").append(progress).append("%").toString(), centerX, iconTop + iconHeight + 5, 17);
    g.fillRect(0, iconTop + iconHeight + 5 + lineHeight, barWidth, 2);
  }


    /**
 * Full-screen canvas that draws the game's menus, lists and item screens.
 */









    static Image[] unitImages;

    static Image titleImage;
    static Image menuImage;


    static Image frameImage;




    static Image[] cursorImages;





    static Image[] overlayImages;































    public static int checkKey1 = 19415;
    public static int checkKey2 = 37781;
    public static int checkKey3 = 8548;
    public static int checkKey4 = 36475;
    public static int checkKey5 = 50282;
    public static int checkKey6 = 55305;

    // Reveals the intro images step by step, then shows the selected menu entry between two arrows.
    public final void paintTitleMenu(Graphics graphics) {
        // Each paint method returns without drawing unless its checkKey field equals the matching
        // CheckTable.values entry. Here a mismatch leaves the previous frame on screen.
        if (checkKey5 != CheckTable.values[5]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The intro image is revealed in bands of 48 pixels per phase: phase 0 gives a zero-height
        // clip, phase 2 a 96-pixel one. From phase 3 the whole screen is open. The clip stays set
        // for the rest of this method, so the menu text is clipped too.
        if (animFrame >= 0 && animFrame <= 2) {
            graphics.setClip(0, centerX - (titleImages[0].getHeight() >> 3) * animFrame, screenWidth, 48 * animFrame);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        graphics.drawImage(titleImages[0], centerX, baseY, 3);
        if (animFrame >= 4) {
            graphics.drawImage(titleImages[1], centerX, baseY, 3);
        }
        if (animFrame >= 6) {
            // From phase 6 one further image is shown per phase: phase 6 draws titleImages[2] and
            // phase 7 draws titleImages[3]. titleImages must hold 2 + (last phase - 6) + 1
            // entries. Anchor 33 puts the image's bottom centre half of image 1's height below
            // baseY.
            graphics.drawImage(titleImages[2 + animFrame - 6], centerX, baseY + (titleImages[1].getHeight() >> 1), 33);
        }
        int titleY = screenHeight - itemLineHeight;
        graphics.setColor(16225309);
        graphics.drawString(menuItems[selectedIndex], centerX, titleY, 33);
        int titleWidth = font.stringWidth(menuItems[selectedIndex]);
        // The arrows sit 10 pixels outside the centred title. Anchors 10 and 6 align the left
        // arrow's right edge and the right arrow's left edge to these x values, both vertically
        // centred on the text line.
        int leftArrowX = centerX - (titleWidth >> 1) - 10;
        int arrowY = titleY - (lineHeight >> 1) - 1;
        graphics.drawImage(arrowIconImages[2], leftArrowX, arrowY, 10);
        int rightArrowX = centerX + (titleWidth >> 1) + 10;
        graphics.drawImage(arrowIconImages[3], rightArrowX, arrowY, 6);
    }

    public final void paintPageInfo(Graphics graphics) {
        if (checkKey4 != CheckTable.values[4]) {
            return;
        }
        // The page number is 1-based against a fixed total of 11, so selectedIndex 0 reads "1/11"
        // after string 4. Screens 6 and 28 replace this with a plain title.
        String title = new StringBuffer().append(TextResources.getString(4)).append(selectedIndex + 1).append("/11").toString();
        if (currentState == 6) {
            title = TextResources.getString(42);
        } else if (currentState == 28) {
            title = TextResources.getString(36);
        }
        clearScreen(graphics);
        graphics.setColor(16777215);
        graphics.drawString(title, centerX, 25, 33);
        int arrowY = 25 - (lineHeight >> 1) - 1;
        // Each side arrow is inset from its screen edge by the arrow's own width.
        graphics.drawImage(arrowIconImages[2], arrowIconImages[2].getWidth(), arrowY, 10);
        graphics.drawImage(arrowIconImages[3], screenWidth - arrowIconImages[3].getWidth(), arrowY, 6);
        if (scrollPos > 0) {
            // Anchors 40 and 36 place the up arrow just left of centre and the down arrow just
            // right of it, both resting on the bottom edge.
            graphics.drawImage(arrowIconImages[0], centerX, screenHeight, 40);
        }
        // The down arrow appears only while lines remain below the visible window.
        if (scrollPos < TextResources.nameStrings.length - visibleLines) {
            graphics.drawImage(arrowIconImages[1], centerX, screenHeight, 36);
        }
        int lineCount = TextResources.nameStrings.length;
        int lineY = 30;
        for (int lineIdx = scrollPos; lineIdx < scrollPos + visibleLines && lineIdx < lineCount; lineIdx++) {
            graphics.drawString(TextResources.nameStrings[lineIdx], centerX, lineY, 17);
            lineY += lineHeight;
        }
        arrowIconImages[2].getWidth();
        arrowIconImages[2].getHeight();
    }

    // Returns the first byte of the list entry at the given position, or -1 when there is none.
    public static final byte itemIdAt(int entryIndex) {
        if (checkKey3 != CheckTable.values[3]) {
            return 0;
        }
        if (itemList != null && itemList.size() > 0) {
            if (entryIndex >= itemList.size()) {
                return -1;
            }
            byte[] itemEntry = (byte[]) itemList.elementAt(entryIndex);
            return itemEntry[0];
        }
        return -1;
    }

    public final void paintMenu(Graphics graphics) {
        if (checkKey2 != CheckTable.values[2]) {
            return;
        }
        int panelHeight = 2 * lineHeight + 2;
        int listY;
        // The info panel sits just above the campBgTop band and is clamped to the top. With
        // campBgTop 20 and lineHeight 14: panelHeight 30, and 20 - 30 - 4 = -14 becomes 0.
        if ((listY = campBgTop - panelHeight - 4) < 0) {
            listY = 0;
        }
        clearScreen(graphics);
        graphics.setColor(13158);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int bgHeight;
        if (campBgImage == null) {
            bgHeight = baseY;
        } else {
            bgHeight = campBgImage.getHeight();
        }
        if (campBgImage != null) {
            graphics.drawImage(campBgImage, centerX, campBgTop, 17);
        } else {
            // Without a camp image, the band between the top and bottom campBgTop margins is
            // tiled with 24-pixel iconImages. The clip keeps partial iconImages inside the band and is reset
            // afterwards.
            graphics.setClip(0, campBgTop, screenWidth, screenHeight - (campBgTop << 1));
            for (int tileX = 0; tileX < screenWidth; tileX += 24) {
                for (int tileY = campBgTop; tileY < screenHeight - campBgTop; tileY += 24) {
                    if (mapImages[32] != null) {
                        graphics.drawImage(mapImages[32], tileX, tileY, 0);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        drawCampUnits(graphics);
        switch (menuType) {
            case 1:
                drawButtons(graphics);
                break;
            case 2:
            case 10:
                drawMenuFrame(graphics);
                break;
            case 3:
                {
                    if (!keepHeader) {
                        drawMenuFrame(graphics);
                    }
                    int valueY = bgHeight + campBgTop + 2;
                    drawButton(graphics, textData.campMenuOptions[0], 5, campBgTop + bgHeight + 2, font.stringWidth(textData.campMenuOptions[0]) + 2, lineHeight + 2, true);
                    drawNumber(graphics, screenWidth - textWidth(String.valueOf(Unit.budget)), valueY, String.valueOf(Unit.budget));
                    break;
                }
            case 5:
                {
                    drawMenuFrame(graphics);
                    // drawItemInfo draws its extra panels to the right of the screen. Shifting by
                    // -scrollOffset scrolls them into view. The shift must be undone before the
                    // gold values are drawn in screen coordinates.
                    graphics.translate(-scrollOffset, 0);
                    drawItemInfo(graphics, itemIdAt(selectedIndex), 0, listY, screenWidth, panelHeight);
                    graphics.translate(scrollOffset, 0);
                    // drawItemInfo widens the clip to 10000x10000, so it is restored here.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int valueY = bgHeight + campBgTop + 2;
                    drawNumber(graphics, screenWidth - textWidth(String.valueOf(Unit.budget)), valueY, String.valueOf(Unit.budget));
                    // The buy price comes from the selected list entry's code. itemIdAt gives
                    // -1 past the end of the list.
                    drawNumber(graphics, 0, valueY, String.valueOf(Unit.getPrice(itemIdAt(selectedIndex))));
                    break;
                }
            case 6:
                {
                    if (!actionBlocked) {
                        drawMenuFrame(graphics);
                    }
                    graphics.translate(-scrollOffset, 0);
                    drawItemInfo(graphics, itemIdAt(selectedIndex), 0, listY, screenWidth, panelHeight);
                    graphics.translate(scrollOffset, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int valueY = bgHeight + campBgTop + 2;
                    drawNumber(graphics, screenWidth - textWidth(String.valueOf(Unit.budget)), valueY, String.valueOf(Unit.budget));
                    // The sell price is read from the inventory at selectedIndex, so an empty
                    // inventory shows no price.
                    if (Unit.storageItems.size() > 0) {
                        drawNumber(graphics, 0, valueY, String.valueOf(Unit.getPrice(((byte[]) Unit.storageItems.elementAt(selectedIndex))[0])));
                    }
                    break;
                }
            case 8:
                drawMenuFrame(graphics);
                if (previousScreen == 5) {
                    int valueY = bgHeight + campBgTop + 2;
                    drawNumber(graphics, screenWidth - textWidth(String.valueOf(Unit.budget)), valueY, String.valueOf(Unit.budget));
                }
                break;
            case 11:
                drawMenuFrame(graphics);
                graphics.translate(-scrollOffset, 0);
                drawItemInfo(graphics, itemIdAt(selectedIndex), 0, listY, screenWidth, panelHeight);
                graphics.translate(scrollOffset, 0);
                // States 11 and 12 draw the same two buttons and differ only in which one is
                // highlighted. The right label is the string at 132 + campUnitId.
                drawButton(graphics, TextResources.getString(45), 0, campBgTop + bgHeight, 50, lineHeight + 2, true);
                drawButton(graphics, TextResources.strings[campUnitId + 132], screenWidth - 50, campBgTop + bgHeight, 50, lineHeight + 2, false);
                break;
            case 12:
                drawMenuFrame(graphics);
                graphics.translate(-scrollOffset, 0);
                drawItemInfo(graphics, itemIdAt(selectedIndex), 0, listY, screenWidth, panelHeight);
                graphics.translate(scrollOffset, 0);
                drawButton(graphics, TextResources.getString(45), 0, campBgTop + bgHeight, 50, lineHeight + 2, false);
                drawButton(graphics, TextResources.strings[campUnitId + 132], screenWidth - 50, campBgTop + bgHeight, 50, lineHeight + 2, true);
                break;
            case 13:
            case 14:
            case 15:
                {
                    int valueY = bgHeight + campBgTop + 2;
                    drawButton(graphics, textData.campMenuOptions[0], 5, campBgTop + bgHeight + 2, font.stringWidth(textData.campMenuOptions[0]) + 2, lineHeight + 2, true);
                    drawNumber(graphics, screenWidth - textWidth(String.valueOf(Unit.budget)), valueY, String.valueOf(Unit.budget));
                    break;
                }
            default:
                break;
        }
        // The detail panel is drawn over whatever the state drew. The HUD and overlay then go on
        // top of everything.
        if (actionBlocked) {
            drawTextPanel(graphics, 0, listY, screenWidth, panelHeight);
        }
        drawEffects(graphics);
        drawOverlay(graphics);
    }

    // Draws the stats of an item (ids below 41) or its count, followed by its description in columns.
    public final void drawItemInfo(Graphics graphics, byte itemId, int x, int y, int width, int height) {
        if (checkKey1 != CheckTable.values[1]) {
            return;
        }
        // Negative ids draw nothing, including the -1 that itemIdAt returns for a missing
        // entry.
        if (itemId < 0) {
            return;
        }
        // Three stat columns share the width minus a 9-pixel margin on each side. A width of 176
        // gives (176 - 18) / 3 = 52 pixels per column.
        int columnWidth = (width - 18) / 3;
        int firstLine = 0;
        String noValue = "-";
        drawPanel(graphics, x, y, width, height);
        int textX = x + 9;
        int textY = y + 1;
        int startX = textX;
        int startY = textY;
        int lineCount;
        // Ids 0 to 40 show attack, defense, speed, range and count. Higher ids show only the
        // count.
        if (itemId < 41 && itemId >= 0) {
            // A blinking right arrow at the panel's right edge marks that the description
            // continues on the next panel.
            if (!TextResources.nameStrings[0].equals("") && blinkOn) {
                graphics.drawImage(arrowIconImages[3], x + width, textY, 24);
            }
            drawTile(graphics, textX, textY, iconTiles[29]);
            textX += 11;
            // For type 32, attack, defense and speed show "-" instead of a number.
            if (Unit.getWeaponMask(itemId) == 32) {
                drawNumber(graphics, textX, textY + 2, noValue);
            } else {
                drawNumber(graphics, textX, textY + 2, String.valueOf(Unit.getBaseAttack(itemId)));
            }
            int defenseY = textY + lineHeight;
            int defenseX = startX;
            drawTile(graphics, defenseX, defenseY, iconTiles[30]);
            defenseX += 11;
            if (Unit.getWeaponMask(itemId) == 32) {
                drawNumber(graphics, defenseX, defenseY + 2, noValue);
            } else {
                drawNumber(graphics, defenseX, defenseY + 2, String.valueOf(Unit.getWeaponHit(itemId)));
            }
            int speedX = startX + columnWidth;
            int speedY = startY;
            drawTile(graphics, speedX, speedY, iconTiles[31]);
            speedX += 11;
            if (Unit.getWeaponMask(itemId) == 32) {
                drawNumber(graphics, speedX, speedY + 2, noValue);
            } else {
                drawNumber(graphics, speedX, speedY + 2, String.valueOf(Unit.getWeaponCrit(itemId)));
            }
            int rangeY = speedY + lineHeight;
            int rangeX = startX + columnWidth;
            drawTile(graphics, rangeX, rangeY, iconTiles[32]);
            rangeX += 11;
            // A maximum range of 100 shows "-". Equal bounds show one number; otherwise the range
            // reads like "1~3".
            if (Unit.getMaxRange(itemId) == 100) {
                drawNumber(graphics, rangeX, rangeY + 2, noValue);
            } else if (Unit.getMinRange(itemId) == Unit.getMaxRange(itemId)) {
                drawNumber(graphics, rangeX, rangeY + 2, String.valueOf(Unit.getMinRange(itemId)));
            } else {
                drawNumber(graphics, rangeX, rangeY + 2,
                        new StringBuffer().append(String.valueOf(Unit.getMinRange(itemId))).append("~").append(String.valueOf(Unit.getMaxRange(itemId)))
                        .toString());
            }
            int countX = startX + 2 * columnWidth;
            int countY = startY;
            drawTile(graphics, countX, countY, iconTiles[33]);
            countX += 11;
            // The count is byte 1 of the itemList entry at selectedIndex, so that entry must exist.
            drawNumber(graphics, countX, countY + 2, String.valueOf(((byte[]) itemList.elementAt(selectedIndex))[1]));
            textX = startX + width;
            textY = startY;
            // An empty first description line ends the drawing after the stats.
            if (TextResources.nameStrings[0].equals("")) {
                return;
            }
            lineCount = TextResources.nameStrings.length;
            firstLine = 0;
        } else {
            lineCount = TextResources.nameStrings.length;
            drawTile(graphics, textX, textY, iconTiles[33]);
            textX += 11;
            byte[] entry;
            // A count of zero or less is shown as "-".
            if ((entry = (byte[]) itemList.elementAt(selectedIndex))[1] <= 0) {
                drawNumber(graphics, textX, textY + 2, noValue);
            } else {
                drawNumber(graphics, textX, textY + 2, String.valueOf(entry[1]));
            }
            if (TextResources.nameStrings[0].equals("")) {
                return;
            }
            // A single description line fits under the count on the same panel.
            if (lineCount <= 1) {
                int lineX = startX;
                int lineY = startY + lineHeight;
                for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
                    graphics.drawString(TextResources.nameStrings[lineIdx], lineX, lineY, 0);
                }
                return;
            }
            // With more lines, the first goes under the count and the rest start on the next
            // panel, hence firstLine = 1.
            if (lineCount > 1) {
                if (blinkOn) {
                    graphics.drawImage(arrowIconImages[3], x + width, textY, 24);
                }
                int lineX = startX;
                int lineY = startY + lineHeight;
                if (TextResources.nameStrings[0] != null) {
                    graphics.drawString(TextResources.nameStrings[0], lineX, lineY, 0);
                }
                textX = startX + width;
                textY = startY;
                firstLine = 1;
            }
        }
        // The continuation panels lie at x + width and beyond, off screen until the caller
        // translates. A huge clip keeps them from being cut.
        graphics.setClip(0, 0, 10000, 10000);
        int drawnCount = 0;
        int rowInColumn = 0;
        drawPanel(graphics, x + width, y, width, height);
        if (blinkOn) {
            graphics.drawImage(arrowIconImages[2], x + width, textY, 20);
        }
        // Two lines per panel; a new panel starts to the right when one is full.
        for (int lineIdx = firstLine; lineIdx < lineCount; lineIdx++) {
            // When a panel holds two lines, the next panel starts further right. After drawnCount
            // lines it starts at x + (drawnCount / 2 + 1) * width: 2 lines gives x + 2w, 4 lines
            // gives x + 3w.
            if (lineCount - firstLine - drawnCount >= 1 && rowInColumn == 2) {
                int panelX = x + (drawnCount >> 1) * width + width;
                if (blinkOn) {
                    graphics.drawImage(arrowIconImages[3], panelX, startY, 24);
                }
                drawPanel(graphics, panelX, y, width, height);
                if (blinkOn) {
                    graphics.drawImage(arrowIconImages[2], panelX, startY, 20);
                }
                textX = panelX + 9;
                textY = startY;
                rowInColumn = 0;
            }
            graphics.drawString(TextResources.nameStrings[lineIdx], textX, textY, 0);
            textY += lineHeight;
            drawnCount++;
            rowInColumn++;
        }
    }

    public final void drawButtons(Graphics graphics) {
        if (checkKey1 != CheckTable.values[1]) {
            return;
        }
        int bgHeight;
        if (campBgImage == null) {
            bgHeight = baseY;
        } else {
            bgHeight = campBgImage.getHeight();
        }
        int buttonHeight = lineHeight + 2;
        int buttonY;
        // The button row follows the background image but is pushed up so it ends 2 pixels above
        // the bottom edge.
        if ((buttonY = campBgTop + bgHeight + 2) + buttonHeight + 2 > screenHeight) {
            buttonY = screenHeight - 2 - buttonHeight;
        }
        for (int buttonIdx = 0; buttonIdx < 3; buttonIdx++) {
            int labelWidth = font.stringWidth(textData.campMenuOptions[0]);
            int buttonX;
            if (buttonIdx == 0) {
                buttonX = 0;
            } else if (buttonIdx == 1) {
                buttonX = centerX - (labelWidth + 2 >> 1);
                // Layouts 128 pixels wide or narrower nudge the middle and right buttons by 5 and
                // 10 pixels.
                if (screenWidth <= 128) {
                    buttonX += 5;
                }
            } else {
                labelWidth = font.stringWidth(textData.campMenuOptions[0]);
                if (screenWidth <= 128) {
                    labelWidth -= 10;
                }
                buttonX = screenWidth - labelWidth - 2;
            }
            if (buttonIdx == selectedIndex) {
                drawButton(graphics, textData.campMenuOptions[buttonIdx], buttonX, buttonY, labelWidth + 2, buttonHeight + 2, true);
            } else {
                drawButton(graphics, textData.campMenuOptions[buttonIdx], buttonX, buttonY, labelWidth + 2, buttonHeight + 2, false);
            }
        }
    }

    // Some slots are hidden in certain scene modes.
    public final boolean isUnitAvailable(Unit item) {
        if (checkKey4 != CheckTable.values[4]) {
            return false;
        }
        // A null item means nothing is equipped there, so drawCampUnits skips it.
        if (item == null) {
            return false;
        }
        // Mode 1 hides slots 4 and 5, mode 2 hides slot 6, mode 4 hides slot 7, and mode 6 hides
        // slot 8. Other modes show every slot.
        if (campStage == 1) {
            if (item.typeId == 4 || item.typeId == 5) {
                return false;
            }
        } else if (campStage == 2) {
            if (item.typeId == 6) {
                return false;
            }
        } else if (campStage == 4) {
            if (item.typeId == 7) {
                return false;
            }
        } else if (campStage == 6 && item.typeId == 8) {
            return false;
        }
        return true;
    }

    public final void drawCampUnits(Graphics graphics) {
        if (checkKey6 != CheckTable.values[6]) {
            return;
        }
        int offsetX = 0;
        if (screenWidth > 176) {
            // Slot positions are laid out for a 176-pixel width and centred on wider screens. A
            // width of 240 gives an offset of 32.
            offsetX = screenWidth - 176 >> 1;
        }
        for (int slotIdx = 0; slotIdx < 9; slotIdx++) {
            Unit item = Unit.findById(slotIdx);
            if (isUnitAvailable(item)) {
                // Positions are looked up by item.typeId, not by the loop index.
                int slotX = cellOffsets[item.typeId][0] + offsetX;
                int slotY = cellOffsets[item.typeId][1] + campBgTop;
                // The selected slot alternates between frame 0 and frame 1 as blinkOn
                // toggles. Other slots always use frame 0.
                if (item.typeId != campUnitId) {
                    drawSlot(graphics, slotX, slotY, 0, item, false);
                } else if (blinkOn) {
                    drawSlot(graphics, slotX, slotY, 0, item, true);
                } else {
                    drawSlot(graphics, slotX, slotY, 1, item, true);
                }
            }
        }
    }

    public final void paintOptionsMenu(Graphics graphics) {
        if (checkKey2 != CheckTable.values[2]) {
            return;
        }
        if (menuItems == null) {
            return;
        }
        clearScreen(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, 0, 0, screenWidth, screenHeight);
        int rowHeight;
        // Four rows share the height less 26 pixels, at most 40 each. A height of 208 gives 45,
        // capped to 40; a height of 128 gives 25.
        if ((rowHeight = (screenHeight - 6 - 20) / 4) > 40) {
            rowHeight = 40;
        }
        int rowWidth = screenWidth - 12;
        // The header frame is drawn only on screens taller than 115 pixels.
        if (screenHeight > 115) {
            drawFrame(graphics, 6, 6, rowWidth, rowHeight);
        }
        graphics.setColor(16777215);
        String valueText = TextResources.strings[3];
        graphics.drawString(TextResources.strings[3], centerX, 6 + (rowHeight - lineHeight >> 1), 17);
        int rowGap;
        // The remaining space is split into three gaps, never negative. With height 208 and rows
        // of 40: (208 - 160 - 6) / 3 = 14.
        if ((rowGap = (screenHeight - rowHeight * 4 - 6) / 3) < 0) {
            rowGap = 0;
        }
        int rowY = 6 + rowHeight + rowGap;
        int leftArrowWidth = arrowIconImages[2].getWidth();
        int rightArrowWidth = arrowIconImages[3].getWidth();
        int arrowOffsetY = lineHeight - rightArrowWidth >> 1;
        for (int row = 0; row < menuItems.length; row++) {
            graphics.setColor(16777215);
            int rightX = screenWidth - 6;
            if (row == selectedIndex) {
                int highlightHeight = rowHeight;
                graphics.setColor(9151934);
                // The highlight is centred on the text line and is 2 pixels shorter than the row.
                graphics.fillRect(6, rowY - (highlightHeight - lineHeight >> 1) + 1, rowWidth, highlightHeight - 2);
                graphics.setColor(16777215);
            }
            graphics.drawString(menuItems[row], 6, rowY, 20);
            graphics.drawImage(arrowIconImages[3], rightX, rowY + arrowOffsetY, 24);
            int valueX = rightX - (leftArrowWidth + 2);
            if (row == 0) {
                if (battleScenesOn) {
                    valueText = TextResources.strings[13];
                } else {
                    valueText = TextResources.strings[14];
                }
                graphics.drawString(valueText, valueX, rowY, 24);
            } else if (row == 1) {
                if (musicOn) {
                    valueText = TextResources.strings[13];
                } else {
                    valueText = TextResources.strings[14];
                }
                graphics.drawString(valueText, valueX, rowY, 24);
            } else if (row == 2) {
                if (tutorialOn) {
                    valueText = TextResources.strings[13];
                } else {
                    valueText = TextResources.strings[14];
                }
                graphics.drawString(valueText, valueX, rowY, 24);
            }
            // The left arrow sits 2 pixels left of the value text, so it moves with that text's
            // width.
            int leftArrowX = valueX - (font.stringWidth(valueText) + 2);
            graphics.drawImage(arrowIconImages[2], leftArrowX, rowY + arrowOffsetY, 24);
            rowY += rowGap + rowHeight;
        }
    }

    public final void paintScrollingText(Graphics g) {
        if (checkKey6 != CheckTable.values[6]) {
            return;
        }
        
        fillScreen(g, 0);
        if (backgroundImage2 != null) {
            g.drawImage(backgroundImage2, centerX, baseY, 3);
        }
        // With no lines only the background is drawn.
        if (TextResources.nameStrings == null) {
            return;
        }
        int totalBlocks = TextResources.nameStrings.length;
        int y1 = textScrollY;
        // Drawing stops at the end of the lines, after visibleLines lines, or once a line
        // would start at clipBottom.
        for (int blockIdx = scrollPos; blockIdx < scrollPos + visibleLines && blockIdx < totalBlocks && y1 < clipBottom; blockIdx++) {
            int height = lineHeight;
            
            // Lines cut by the top or bottom edge fade out with how much of them is visible.
            if (y1 < clipTop + lineHeight) {
                // height is the visible part of a line cut by an edge. With lineHeight 14 and 5
                // pixels showing, the colour is blended 5 of 14 from black towards white.
                height = y1 - clipTop;
            } else if (y1 + lineHeight > clipBottom) {
                height = clipBottom - y1;
            }
            int clr;
            
            if (height < lineHeight) {
                clr = blendColor(0, 16777215, height, lineHeight);
            } else {
                clr = 16777215;
            }
            
            if (textFadeOn) {
                // textFadeValue runs on a scale of 16 and dims the whole block towards black.
                clr = blendColor(0, clr, textFadeValue, 16);
            }
            g.setColor(clr);
            g.drawString(TextResources.nameStrings[blockIdx], centerX, y1, 17);
            y1 += lineHeight;
        }
        
    }

    public final void paintDialog(Graphics g) {
        if (checkKey4 != CheckTable.values[4]) {
            return;
        }
        
        fillScreen(g, 0);
        if (backgroundImage2 != null) {
            g.drawImage(backgroundImage2, centerX, baseY, 3);
        }
        if (Unit.loaded) {
            drawDialogBox(g, 0, screenHeight, true);
        }
    }

    public final void paintInterlude(Graphics g) {
        if (checkKey5 != CheckTable.values[5]) {
            return;
        }
        
        fillScreen(g, 0);
        
        drawOverlay(g);
    }

    public final void paintLoading2(Graphics g) {
        if (checkKey5 != CheckTable.values[5]) {
            return;
        }
        
        clearScreen(g);
        g.setColor(16777215);
        g.drawString(TextResources.getString(20), 0, screenHeight, 36);
    }

    public final void paintIdle(Graphics g) {
        if (checkKey1 != CheckTable.values[1]) {
            return;
        }
        
        clearScreen(g);
        
        drawOverlay(g);
    }

    public final void paintStageBanner(Graphics g) {
        if (checkKey2 != CheckTable.values[2]) {
            return;
        }
        
        int y1;
        clearScreen(g);
        
        int bandHeight = (lineHeight + 6);
        
        // The band is lineHeight + 6 high and centred vertically. Height 208 and lineHeight 14
        // give a 20-pixel band starting at 91.
        y1 = ((screenHeight - bandHeight) >> 1) - 3;
        
        
        // fadeTimer shrinks the band equally from top and bottom, removing 2 * fadeTimer from its
        // height.
        int off = (lineHeight >> 1) - fadeTimer;
        if (progress > 0) {
            if (fadeTimer > 0) {
                drawBar(g, y1 + off, bandHeight - (off << 1));
            } else {
                drawBar(g, y1, bandHeight);
            }
        } else {
            drawBar(g, y1 + fadeTimer, bandHeight - (fadeTimer << 1));
        }
        // The banner text is drawn only once the band is fully open.
        if (fadeTimer != 0) {
            return;
        }
        // The banner text fades in over the first ten ticks and out between ticks 30 and 40.
        int color;
        if (progress <= 10) {
            color = blendColor(4879773, 16777215, progress, 10);
        } else if (progress > 30 && progress <= 40) {
            color = blendColor(16777215, 4879773, progress - 30, 10);
        } else {
            color = 16777215;
        }
        g.setColor(color);
        // The banner string is 112 + campStage, so each scene mode needs its own entry.
        g.drawString(TextResources.getString(112 + campStage), centerX, y1 + 3, 17);
        
    }

    public final void drawTile(Graphics graphics, int x, int y, int tileIndex) {
        if (checkKey4 != CheckTable.values[4]) return;
        // Indexes outside iconTiles's range draw nothing, and so does a null iconImages array.
        if (tileIndex >= 0 && tileIndex < iconTiles.length) {
            if (iconImages == null) {
                return;
            }
            graphics.drawImage(iconImages[tileIndex], x, y, 0);
        }
    }

    /**
 * Each paint routine first compares a field with its CheckTable.values entry and returns without
 * drawing on a mismatch.
 */





















































































































    // Expected entries of CheckTable.values; drawing is skipped when they differ
    public static int stateGate2 = 37781, stateGate4 = 36475;

    public final void paintScrollArea(Graphics graphics)
    {
	if (stateGate2 != CheckTable.values[2])
	{
	    return;
	}
	clearScreen(graphics);
	paintHeader(graphics);
	graphics.setClip(0, listTop, pageWidth, viewHeight);
	// The three lists are stacked vertically at 0, viewHeight and 2*viewHeight, and fadeTimer
	// scrolls between them. The translation is undone before the clip is widened again.
	graphics.translate(-itemOffset, listTop - fadeTimer);
	paintTextList(graphics, textData.combatLabels, combatValues, 11, true, true, false, 0, 0, pageWidth, viewHeight);
	paintTextList(graphics, textData.statLabels, statValues, 3, true, true, false, 0, viewHeight, pageWidth, viewHeight);
	paintTextList(graphics, skillNames, skillLevels, 0, false, true, true, 0, viewHeight << 1, pageWidth, viewHeight);
	graphics.translate(itemOffset, -listTop + fadeTimer);
	graphics.setClip(0, 0, screenWidth, screenHeight);
	// Scroll arrows appear only when there is no horizontal offset. The lower arrow (anchor
	// bottom|hcenter) shows until the last list is reached, and the upper arrow shows once
	// scrolled.
	if (blinkOn)
	{
	    if (itemOffset == 0 && fadeTimer < 2 * viewHeight)
	    {
		graphics.drawImage(arrowIconImages[1], centerX, screenHeight, 33);
	    }
	    if (itemOffset == 0 && fadeTimer > 0)
	    {
		graphics.drawImage(arrowIconImages[0], centerX, listTop + 9, 33);
	    }
	}
    }

    public final void paintHeader(Graphics graphics)
    {
	if (stateGate4 != CheckTable.values[4])
	{
	    return;
	}
	Unit unit;
	if ((unit = Unit.selected) == null)
	{
	    return;
	}
	graphics.setClip(0, 0, screenWidth, screenHeight);
	int headerX = 0;
	int headerY = 0;
	int headerZ = 0;
	drawBeveledBox(graphics,0, 0, screenWidth, listTop );
	int headerA = 0;
	int headerB = 0;
	int headerC = 0;
	int iconIndex;
	// Variant 2 uses a different icon. blinkOn alternates the frame between 0 and 1.
	if (unit.variant == 2)
	{
	    iconIndex = 27;
	}
	else
	{
	    iconIndex = 3;
	}
	if (blinkOn)
	{
	    paintUnit(graphics, iconIndex, 40, 0, unit, false);
	}
	else
	{
	    paintUnit(graphics, iconIndex, 40, 1, unit, false);
	}
	graphics.setColor(16777215);
	graphics.drawString(unit.name, 28, 3, 0);
	// Name, job and level icon are laid out left to right, each 1 px after the previous text. The
	// level number sits 12 px after its icon.
	int nameX = 28 + (font.stringWidth(unit.name) + 1);
	graphics.setColor(16776960);
	graphics.drawString(unit.jobName, nameX, 3, 0);
	graphics.setColor(16777215);
	int levelX = nameX + (font.stringWidth(unit.jobName) + 1);
	drawTile(graphics, levelX, 3, 0);
	levelX += 12;
	drawNumber(graphics, levelX, 5, String.valueOf(unit.level + 1));
	int rowY = 3 + lineHeight;
	drawHealthBar(graphics, 28, rowY,  1, 1, unit);
	// This is offset past the "hitPoints/max" text plus maxHitPoints extra pixels and a 15 px gap.
	int expX = 28 + (textWidth(new StringBuffer().append(unit.hitPoints).append("/").append(unit.maxHitPoints).toString()) + unit.maxHitPoints
		+ 11 + 4);
	drawTile(graphics, expX, rowY, iconTiles[2]);
	expX += 11;
	drawNumber(graphics, expX, rowY + 2, String.valueOf(unit.expPoints));
    }

    public final void paintTextList(Graphics graphics, String[] names, String[] values, int firstIndex, boolean hasBullets,
	    boolean hasHeader, boolean skipZeroValues, int listLeft, int top, int width, int height)
    {
	if (checkValue5 != CheckTable.values[5])
	{
	    return;
	}
	if (names == null || values == null)
	{
	    return;
	}
	int length = names.length;
	int column = 0;
	int rowOffset = 0;
	int align = 20;
	int rowY = top + 9;
	int columnX = listLeft + 9;
	drawBeveledBox(graphics,listLeft, top, width, height );
	if (blinkOn && totalPageWidth > pageWidth)
	{
	    graphics.drawImage(arrowIconImages[3], listLeft + pageWidth, top, 24);
	}
	graphics.setColor( 255,255,255 );
	for (int row = 0; row < length; row++)
	{
	    // When the next line would enter the bottom 18 px margin, a new column starts one width to
	    // the right. row-- retries the same row there. columnX is rebuilt from column * width
	    // only, so listLeft offsets the first column alone.
	    if (rowOffset + lineHeight > height - 18)
	    {
		rowOffset = 0;
		column++;
		columnX = column * width;
		row--;
		drawBeveledBox(graphics,columnX, top, width, height );
		graphics.setColor( 255,255,255 );
		columnX += 9;
		rowY = top + 9;
		if (blinkOn)
		{
		    graphics.drawImage(arrowIconImages[2], columnX - 9, top, 20);
		    if (columnX - 9 + pageWidth < totalPageWidth)
		    {
			graphics.drawImage(arrowIconImages[3], columnX - 9 + pageWidth, top, 24);
		    }
		}
	    }
	    else
	    {
		if (hasBullets)
		{
		    drawTile(graphics, columnX, rowY, iconTiles[row + firstIndex]);
		}
		if (hasHeader)
		{
		    // The header row is centered on screen in cyan and has no value. Later rows read
		    // values[row - 1].
		    if (row == 0)
		    {
			align = 17;
			graphics.setColor(0, 255, 255);
			graphics.drawString(names[row], centerX, rowY, 17);
		    }
		    else
		    {
			graphics.setColor(255, 255, 255);
			align = 20;
			graphics.drawString(names[row], columnX + 11, rowY, 20);
		    }
		}
		else
		{
		    graphics.drawString(names[row], columnX + 11, rowY, align);
		}
		int valueIndex;
		if (hasHeader)
		{
		    if (row == 0)
		    {
			rowY += lineHeight;
			rowOffset += lineHeight;
			continue;
		    }
		    valueIndex = row - 1;
		}
		else
		{
		    valueIndex = row;
		}
		// Each value must parse as an integer here, or parseInt throws. Zero values are left
		// blank.
		if (skipZeroValues)
		{
		    if (Integer.parseInt(values[valueIndex]) != 0)
		    {
			// Values are right-anchored 18 px inside the right edge, taking pageWidth as the
			// column width.
			graphics.drawString(values[valueIndex], columnX + pageWidth - 18, rowY, 24);
		    }
		}
		else
		{
		    graphics.drawString(values[valueIndex], columnX + pageWidth - 18, rowY, 24);
		}
		rowY += lineHeight;
		rowOffset += lineHeight;
	    }
	}
    }

    public final void paintGame(Graphics graphics)
    {
	if (stateGate4 != CheckTable.values[4])
	{
	    return;
	}
	clearScreen(graphics);
	graphics.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
	if (shaking)
	{
	    int shakeX = 0;
	    int shakeY = 0;
	    int offsetX;
	    int offsetY;
	    // While input is locked, the map only shakes vertically, by the remainder of randomInt()
	    // by 2.
	    if (ActionEvent.inputLocked)
	    {
		offsetX = 0;
		offsetY = randomInt() % 2;
	    }
	    else
	    {
		offsetX = randomInt() % 10;
		offsetY = randomInt() % 4;
	    }
	    graphics.translate(offsetX, offsetY);
	    paintMap(graphics);
	    graphics.translate(-offsetX, -offsetY);
	}
	else if (frameShakeActive)
	{
	    // progress counts down one per frame while frameShakeActive, and frameShakeActive ends when it reaches 0.
	    progress--;
	    if (progress == 0)
	    {
		frameShakeActive = false;
	    }
	    int flashX = randomInt() % 4;
	    int flashY = randomInt() % 6;
	    graphics.translate(flashX, flashY);
	    paintMap(graphics);
	    graphics.translate(-flashX, -flashY);
	}
	else
	{
	    paintMap(graphics);
	}
	drawUnits(graphics);
	// The loop walks backwards so that removeElement does not skip the next node. fx holds x, y
	// and a tick count. The tick count moves a 13 px strip frame every 2 ticks, showing frames 0
	// to 3, and the node is dropped at tick 8.
	for (int index = movePathNodes.size() - 1; index >= 0; index--)
	{
	    short[] fx = (short[]) movePathNodes.elementAt(index);
	    graphics.setClip(originX + fx[0], originY + fx[1], 13, 13);
	    graphics.drawImage(smokeImage, originX + fx[0] - (fx[2] >> 1) * 13, originY + fx[1], 0);
	    if (++fx[2] == 8)
	    {
		movePathNodes.removeElement(fx);
	    }
	}
	graphics.setClip(0, 0, screenWidth, screenHeight);
	if (dialogDone)
	{
	    drawCursor(graphics,originX + Unit.player.pixelX, originY + Unit.player.pixelY);
	}
	if (!battleActive)
	{
	    paintNamedPanel(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
	}
	else if (phase == 2)
	{
	    paintNamedPanel(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
	}
	else if (canInteract)
	{
	    if (Unit.spare != null)
	    {
		// The unit info box is never shorter than 32 px, even if the bar is.
		if (bottomBarHeight < 32)
		{
		    drawUnitInfo(graphics, 0, screenHeight - 32, screenWidth, 32, Unit.spare);
		}
		else
		{
		    drawUnitInfo(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight, Unit.spare);
		}
	    }
	}
	else
	{
	    paintTerrainPanel(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
	}
	if (Unit.loaded)
	{
	    drawDialogBox(graphics, 0, screenHeight, false);
	}
	// The panel is at least two text lines plus 2 px tall. For example, lineHeight 14 gives 30,
	// but a 32 px bottom bar wins.
	int panelHeight;
	if ((panelHeight = 2 * lineHeight + 2) < bottomBarHeight)
	{
	    panelHeight = bottomBarHeight;
	}
	int panelTop = screenHeight - panelHeight;
	switch (Unit.emptySlot)
	{
	case 1:
	case 9:
	case 18:
	    drawMenuFrame(graphics);
	    break;
	case 2:
	    drawMenuFrame(graphics);
	    if (actionBlocked)
	    {
		drawTextPanel(graphics, 0, panelTop, screenWidth, panelHeight);
	    }
	    break;
	case 3:
	case 6:
	case 15:
	    drawMenuFrame(graphics);
	    graphics.translate(-scrollOffset, 0);
	    drawItemInfo(graphics, itemIdAt(selectedIndex), 0, panelTop, screenWidth, panelHeight);
	    graphics.translate(scrollOffset, 0);
	    break;
	case 4:
	    drawMenuFrame(graphics);
	    if (actionBlocked)
	    {
		drawTextPanel(graphics, 0, panelTop, screenWidth, panelHeight);
	    }
	    break;
	case 5:
	case 7:
	case 8:
	    drawMenuFrame(graphics);
	    graphics.translate(-scrollOffset, 0);
	    drawItemInfo(graphics, itemIdAt(selectedIndex), 0, panelTop, screenWidth, panelHeight);
	    graphics.translate(scrollOffset, 0);
	    break;
	// Both translations are undone in between. The two rows slide in opposite directions by
	// itemOffset and fadeTimer.
	case 14:
	    graphics.translate(itemOffset, fadeTimer);
	    drawInfoRows(graphics, 0, baseY - 40 - 5, screenWidth, 40, Unit.selected, statValues);
	    graphics.translate(-itemOffset, -fadeTimer);
	    graphics.translate(-itemOffset, -fadeTimer);
	    drawInfoRows(graphics, 0, baseY + 5, screenWidth, 40, Unit.selected.parent, combatValues);
	    graphics.translate(itemOffset, fadeTimer);
	    break;
	default:
	    break;
	}
	if (objectiveShowing)
	{
	    paintObjective(graphics);
	}
	if (!Unit.loaded && !ActionEvent.active)
	{
	    drawEffects(graphics);
	    drawOverlay(graphics);
	}
    }

    public final boolean drawOverlay(Graphics graphics)
    {
	if (integrityKey6 != CheckTable.values[6])
	{
	    return false;
	}
	int queued = ActionEvent.drawCommands.size();
	int effectCount = ActionEvent.effects.size();
	// True means nothing is queued. False covers both a pending command and a failed check.
	if (queued <= 0)
	{
	    return true;
	}
	// Key state is cleared on every frame while commands are pending.
	clearKeys();
	short[] entry;
	short kind;
	// Only the head of the queue is drawn per call. Each handler advances or removes its own
	// entry, so later commands wait their turn.
	switch (kind = (entry = (short[]) ActionEvent.drawCommands.firstElement())[0])
	{
	case 1:
	    if (currentState != 12)
	    {
		drawPhaseBanner(graphics, entry);
	    }
	    break;
	case 2:
	    if (currentState != 12)
	    {
		paintLevelUpPanel(graphics, entry);
	    }
	    break;
	case 3:
	    if (currentState != 12)
	    {
		drawDefeatAnimation(graphics, entry, ActionEvent.drawCommands);
	    }
	    break;
	case 5:
	    if (currentState != 12)
	    {
		drawExperienceBar(graphics, entry);
	    }
	    break;
	case 6:
	    // A message waits until ActionEvent.effects is empty.
	    if (currentState != 12 && effectCount <= 0)
	    {
		paintMessageLines(graphics, entry);
	    }
	    break;
	// Kind 8 is the only kind still handled in state 12.
	case 8:
	    updateBarAnimation(graphics, entry);
	    break;
	default:
	    break;
	}
	return false;
    }

    public final void drawPhaseBanner(Graphics graphics, short[] entry)
    {
	if (stateGate4 != CheckTable.values[4])
	{
	    return;
	}
	int spareA = 0;
	int spareB = 0;
	int spareE = 0;
	Object unused = null;
	int spareF = 0;
	int spareG = 0;
	int barColorTop;
	int barColorMid;
	int barColorLow;
	String label;
	if (phase == 2)
	{
	    barColorTop = 16724736;
	    barColorMid = 13382400;
	    barColorLow = 10040064;
	    label = TextResources.getString(90);
	}
	else
	{
	    barColorTop = 26367;
	    barColorMid = 26316;
	    barColorLow = 13209;
	    label = TextResources.getString(89);
	}
	// Shifts bind looser than subtraction, so this is half the height of the area above the bottom
	// bar, not the screen height minus half the bar.
	int barY = screenHeight - bottomBarHeight >> 1;
	int spareC = 0;
	int spareD = 0;
	short progressValue = entry[3];
	// Bars grow 30 px per frame from both edges. For example, a 240 px screen gives segment 8, so
	// the bars meet at frame 8. The label then fades in over 10 frames, holds for 10, and fades
	// out over 10.
	int segment = screenWidth / 30;
	// The upper three bands grow from the left edge and the lower three from the right edge.
	if (progressValue < segment)
	{
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, progressValue * 30, 3);
	    graphics.fillRect(screenWidth - progressValue * 30, barY, progressValue * 30, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, progressValue * 30, 6);
	    graphics.fillRect(screenWidth - progressValue * 30, barY + 3, progressValue * 30, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, progressValue * 30, 6);
	    graphics.fillRect(screenWidth - progressValue * 30, barY + 3 + 6, progressValue * 30, 6);
	}
	else if (progressValue < segment + 10)
	{
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, screenWidth, 3);
	    graphics.fillRect(screenWidth - screenWidth, barY, screenWidth, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3, screenWidth, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3 + 6, screenWidth, 6);
	    graphics.setColor(blendColor(barColorTop, 16777215, progressValue - segment, 10));
	    graphics.drawString(label, centerX, barY - (font.getHeight() >> 1), 17);
	}
	else if (progressValue < segment + 20)
	{
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, screenWidth, 3);
	    graphics.fillRect(screenWidth - screenWidth, barY, screenWidth, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3, screenWidth, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3 + 6, screenWidth, 6);
	    graphics.setColor(16777215);
	    graphics.drawString(label, centerX, barY - (font.getHeight() >> 1), 17);
	}
	else if (progressValue < segment + 30)
	{
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, screenWidth, 3);
	    graphics.fillRect(screenWidth - screenWidth, barY, screenWidth, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3, screenWidth, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3 + 6, screenWidth, 6);
	    graphics.setColor(blendColor(16777215, barColorTop, progressValue - segment - 20, 10));
	    graphics.drawString(label, centerX, barY - (font.getHeight() >> 1), 17);
	}
	else if (phase == 2)
	{
	    if (progressValue < segment + 30 + segment)
	    {
		int shift = progressValue - segment - 30;
		graphics.setColor(barColorTop);
		graphics.fillRect(0, barY - 3, screenWidth - shift * 30, 3);
		graphics.fillRect(shift * 30, barY, screenWidth - shift * 30, 3);
		graphics.setColor(barColorMid);
		graphics.fillRect(0, barY - 3 - 6, screenWidth - shift * 30, 6);
		graphics.fillRect(shift * 30, barY + 3, screenWidth - shift * 30, 6);
		graphics.setColor(barColorLow);
		graphics.fillRect(0, barY - 3 - 12, screenWidth - shift * 30, 6);
		graphics.fillRect(shift * 30, barY + 3 + 6, screenWidth - shift * 30, 6);
	    }
	    else
	    {
		ActionEvent.drawCommands.removeElement(entry);
	    }
	}
	else if (progressValue < segment + 60)
	{
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, screenWidth, 3);
	    graphics.fillRect(screenWidth - screenWidth, barY, screenWidth, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3, screenWidth, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, screenWidth, 6);
	    graphics.fillRect(screenWidth - screenWidth, barY + 3 + 6, screenWidth, 6);
	    int shade = 16777215;
	    if (progressValue < segment + 40)
	    {
		shade = blendColor(barColorTop, 16777215, progressValue - segment - 30, 10);
	    }
	    else if (progressValue < segment + 50)
	    {
		shade = 16777215;
	    }
	    else if (progressValue < segment + 60)
	    {
		shade = blendColor(16777215, barColorTop, progressValue - segment - 50, 10);
	    }
	    graphics.setColor(shade);
	    if (ActionEvent.message != null)
	    {
		graphics.drawString(ActionEvent.message, centerX, barY - (font.getHeight() >> 1), 17);
	    }
	}
	else if (progressValue < segment + 60 + segment)
	{
	    int shift = progressValue - segment - 60;
	    graphics.setColor(barColorTop);
	    graphics.fillRect(0, barY - 3, screenWidth - shift * 30, 3);
	    graphics.fillRect(shift * 30, barY, screenWidth - shift * 30, 3);
	    graphics.setColor(barColorMid);
	    graphics.fillRect(0, barY - 3 - 6, screenWidth - shift * 30, 6);
	    graphics.fillRect(shift * 30, barY + 3, screenWidth - shift * 30, 6);
	    graphics.setColor(barColorLow);
	    graphics.fillRect(0, barY - 3 - 12, screenWidth - shift * 30, 6);
	    graphics.fillRect(shift * 30, barY + 3 + 6, screenWidth - shift * 30, 6);
	}
	else
	{
	    ActionEvent.drawCommands.removeElement(entry);
	}
	// Runs on every call, including the one that removes the entry.
	entry[3]++;
    }

    public final void drawDefeatAnimation(Graphics graphics, short[] entry, Vector queue)
    {
	if (checkValue5 != CheckTable.values[5])
	{
	    return;
	}
	// entry[1] and entry[2] are a position. In state 11 they are relative to the map origin.
	int baseX = entry[1];
	int markerBaseY = entry[2];
	if (currentState == 11)
	{
	    baseX = entry[1] + originX;
	    markerBaseY = entry[2] + originY;
	}
	short phaseValue = entry[3];
	int markerX = baseX + 12;
	int markerY = markerBaseY - 12;
	int spareH = 0;
	// Frames 0 and 1 deactivate the unit. counter rises only on frame 1, so once per marker for
	// variant 0.
	if (phaseValue < 2)
	{
	    if (currentState == 12)
	    {
		ActionEvent.targetUnit.active = false;
	    }
	    else
	    {
		Unit unit;
		(unit = Unit.findById(entry[4])).active = false;
		// The marker moves onto the fallen unit; the acting unit stays selected.
		Unit acting = Unit.selected;
		Unit.setPlayerPosition(unit.gridX, unit.gridY);
		Unit.selected = acting;
		if (unit.variant == 0 && phaseValue == 1)
		{
		    counter++;
		}
	    }
	}
	else if (phaseValue < 4)
	{
	    graphics.drawImage(bombImages[0], markerX, markerY, 3);
	}
	else if (phaseValue < 6)
	{
	    graphics.drawImage(bombImages[1], markerX, markerY, 3);
	    int clipX = markerX;
	    int clipY = markerY;
	    graphics.setClip(clipX, clipY, 13, 13);
	    graphics.drawImage(smokeImage, clipX - 0, clipY, 0);
	}
	else if (phaseValue < 8)
	{
	    int clipX = markerX;
	    int clipY = markerY;
	    graphics.setClip(clipX, clipY, 13, 13);
	    graphics.drawImage(smokeImage, clipX - 13, clipY, 0);
	}
	else if (phaseValue < 10)
	{
	    int clipX = markerX;
	    int clipY = markerY;
	    graphics.setClip(clipX, clipY, 13, 13);
	    graphics.drawImage(smokeImage, clipX - 26, clipY, 0);
	}
	else if (phaseValue < 12)
	{
	    int clipX = markerX;
	    int clipY = markerY;
	    graphics.setClip(clipX, clipY, 13, 13);
	    graphics.drawImage(smokeImage, clipX - 39, clipY, 0);
	}
	else
	{
	    queue.removeElement(entry);
	}
	// The clip is restored for every frame, even ones that drew nothing.
	graphics.setClip(0, 0, screenWidth, screenHeight);
	entry[3]++;
    }

    public final void drawExperienceBar(Graphics graphics, short[] entry)
    {
	if (integrityKey0 != CheckTable.values[0])
	{
	    return;
	}
	Unit actor;
	// For an acting unit of variant 2, the bar shows the target instead.
	if (ActionEvent.actingUnit.variant == 2)
	{
	    actor = ActionEvent.targetUnit;
	}
	else
	{
	    actor = ActionEvent.actingUnit;
	}
	Unit.setSelectedUnit(actor);
	short value = entry[1];
	int unusedB = 0;
	short step = entry[4];
	short frame = entry[3];
	int spareI = 0;
	int spareJ = 0;
	int spareK = 0;
	int barX = centerX - 50 - 2;
	int barY = (screenHeight - bottomBarHeight >> 1) - 4;
	int drawX = barX;
	int drawY = barY;
	// Frames 0 to 3 open the bar vertically around its centre line. For example, frame 1 gives
	// inset 3 and a 2 px tall outer box.
	if (frame < 4)
	{
	    int inset = 4 - frame;
	    graphics.setColor(28364);
	    graphics.fillRect(drawX, drawY + inset * 1, 104, 8 - (inset << 1) * 1);
	    graphics.setColor(15659249);
	    graphics.fillRect(drawX + 1, drawY + 1 + inset * 1, 102, 8 - (inset << 1) * 1 - 2);
	    entry[3]++;
	    return;
	}
	graphics.setColor(28364);
	graphics.fillRect(drawX, drawY, 104, 8);
	graphics.setColor(15659249);
	graphics.fillRect(drawX + 1, drawY + 1, 102, 6);
	// entry[2] is the amount still to add and entry[4] the step. The modulo keeps expPoints below
	// 100 while it climbs.
	if (entry[2] > 0)
	{
	    actor.expPoints = (byte) ((actor.expPoints + step) % 100);
	    entry[2] -= step;
	}
	// Once the amount is used up, the final value entry[1] is written. The entry then stays four
	// more frames, frame 4 to 7, and is removed at 8.
	if (entry[2] <= 0)
	{
	    entry[3]++;
	    actor.expPoints = (byte) value;
	    if (entry[3] == 8)
	    {
		ActionEvent.drawCommands.removeElement(entry);
	    }
	}
	graphics.setColor(28364);
	// The fill width equals expPoints in pixels, inside the 100 px interior.
	graphics.fillRect(drawX + 2, drawY + 2, actor.expPoints, 4);
    }

    public final void drawLabelledValue(Graphics graphics, int x, int y, int index, int value)
    {
	if (integrityKey0 != CheckTable.values[0])
	{
	    return;
	}
	// The icon is 11 px wide and the number follows directly.
	drawTile(graphics, x, y, iconTiles[index]);
	x += 11;
	drawNumber(graphics, x, y, String.valueOf(value));
    }

    /**
 * Full-screen canvas that draws the map, the units and the animated overlays held in
 * ActionEvent.drawCommands.
 */




	public static short centerY;

	static Image borderImage2;





















	
	public static int mapOffsetSteps;
	public static int cursorY;





	public static byte damageCounter;


	




	public static byte currentMessageType;
	
	/**
	 * Each of these methods returns at once, without drawing or changing state, unless its key
	 * equals the matching CheckTable.values entry.
	 */



	
		
	public final void paintLevelUpPanel(Graphics g, short[] animationData) 
	{
		
		if (integrityKey6 != CheckTable.values[6]) {
			return;
		}
		
		Unit targetUnit;
		if (ActionEvent.actingUnit.variant == 2) 
		{
			targetUnit = ActionEvent.targetUnit;
		} 
		else {
			targetUnit = ActionEvent.actingUnit;
		}
		
		short phase = animationData[9];
		int cursorOffset = 0;
		// Centres the 71-pixel panel above the bottom bar; the subtraction binds before the shift.
		// With height 208 and bar 30: (208 - 30 - 71) >> 1 = 53.
		int topY = screenHeight - bottomBarHeight - 71 >> 1;
		final int leftX = centerX - 11;
		
		// bar panel
		drawBar(g, topY, 71);
		
		// level is shown one-based
		drawLabelledValue(g, leftX, topY + 3, 0, targetUnit.level + 1);
		
		// first row; an entry of -1 marks a stat whose gain has already been shown
		int rowY = topY + 3 + 13;
		drawLabelledValue(g, 2, rowY, 1, targetUnit.maxHitPoints);
		
		if (animationData[7] == -1) 
		{
			drawTile(g, 25, rowY - 2, iconTiles[2]);
		}
		
		drawLabelledValue(g, centerX + 2, rowY, 4, targetUnit.attack);
		
		if (animationData[1] == -1)
		{
			drawTile(g, 25 + centerX, rowY - 2, iconTiles[2]);
		}
		
		// second row
		rowY = topY + 3 + 26;
		drawLabelledValue(g, 2, rowY, 6, targetUnit.skillStat);
		
		if (animationData[2] == -1) 
		{
			drawTile(g, 25, rowY - 2, iconTiles[2]);
		}
		
		drawLabelledValue(g, centerX + 2, rowY, 7, targetUnit.speedStat);
		
		if (animationData[3] == -1) 
		{
			drawTile(g, 25 + centerX, rowY - 2, iconTiles[2]);
		}
		
		// third row
		rowY = topY + 3 + 39;
		drawLabelledValue(g, 2, rowY, 9, targetUnit.armor);
		
		if (animationData[4] == -1) 
		{	
			drawTile(g, 25, rowY - 2, iconTiles[2]); 
		}
		
		drawLabelledValue(g, centerX + 2, rowY, 5, targetUnit.magicStat);
		
		if (animationData[5] == -1) 
		{
			drawTile(g, 25 + centerX, rowY - 2, iconTiles[2]);
		}
		
		// fourth row
		rowY = topY + 3 + 52;
		drawLabelledValue(g, 2, rowY, 8, targetUnit.luckStat);
		
		if (animationData[6] == -1) 
		{
			drawTile(g, 25, rowY - 2, iconTiles[2]); 
		}
		
		drawLabelledValue(g, centerX + 2, rowY, 10, targetUnit.movePoints);
		
		if (animationData[8] == -1) 
		{
			drawTile(g, 25 + centerX, rowY - 2, iconTiles[2]);
		}
		
		int tempAtkPower = 0;
		int tempAgility = 0;
		int tempMaxHP = 0;
		
		// each stat gets ten frames; a stat without a gain is skipped
		if (phase != 0) 
		{
			if (phase <= 10) 
			{
				int step = phase - 0;
				short delta;
				
				if ((delta = animationData[7]) != 0) 
				{
					int animY = topY + 3 + 13 - 2;
					
					if (step < 4) 
					{
						// The gain number rises one pixel per frame, from one pixel below the row
						// at step 1 to two pixels above it from step 4 on.
						animY = topY + 3 + 13 + 2 - step;
					}
					
					drawLabelledValue(g, 25, animY, 2, delta);
					
					if (step == 2) 
					{
						// The gain is added once, at step 2, while the number floats. Step 10 sets
						// the entry to -1, so the row then shows the marker tile drawn above.
						targetUnit.maxHitPoints += delta;
					}
					
					if (step == 10) 
					{
						animationData[7] = -1;
					}
				} 
				else 
				{
					// A zero gain jumps to this stat's last phase, and the increment at the end adds
					// one more, so phase 1 becomes 11 and the next stat starts at its step 1.
					animationData[9] += 10 - step;
				}
			} 
			else if (phase <= 20) 
			{
				int step = phase - 10;
				short delta;
				
				if ((delta = animationData[1]) != 0) 
				{
					int animX = 25 + centerX;
					int animY = topY + 3 + 13 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 13 + 2 - step;
					}
					
					drawLabelledValue(g, animX, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.attack += delta;
					}
					
					if (step == 10) 
					{
						animationData[1] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10 - step;
				}
			} 
			else if (phase <= 30) 
			{
				int step = phase - 20;
				short delta;
				
				if ((delta = animationData[2]) != 0) 
				{
					int animY = topY + 3 + 26 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 26 + 2 - step;
					}
					
					drawLabelledValue(g, 25, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.skillStat += delta;
					}
					
					if (step == 10) 
					{
						animationData[2] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10 - step;
				}
			} 
			else if (phase <= 40) 
			{
				int step = phase - 30;
				short delta;
				
				if ((delta = animationData[3]) != 0) 
				{
					int animX = 25 + centerX;
					int animY = topY + 3 + 26 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 26 + 2 - step;
					}
					
					drawLabelledValue(g, animX, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.speedStat += delta;
					}
					
					if (step == 10) 
					{
						animationData[3] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10 - step;
				}
			} 
			else if (phase <= 50) 
			{
				int step = phase - 40;
				short delta;
				
				if ((delta = animationData[4]) != 0) 
				{
					int animY = topY + 3 + 39 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 39 + 2 - step;
					}
					
					drawLabelledValue(g, 25, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.armor += delta;
					}
					
					if (step == 10) 
					{
						animationData[4] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10 - step;
				}
			} 
			else if (phase <= 60) 
			{
				int step = phase - 50;
				short delta;
				
				if ((delta = animationData[5]) != 0) 
				{
					int animX = 25 + centerX;
					int animY = topY + 3 + 39 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 39 + 2 - step;
					}
					
					drawLabelledValue(g, animX, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.magicStat += delta;
					}
					
					if (step == 10) 
					{
						animationData[5] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10 - step;
				}
			} 
			else if (phase <= 70) 
			{
				int step = phase - 60;
				short delta;
				
				if ((delta = animationData[6]) != 0) 
				{
					int animY = topY + 3 + 52 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 52 + 2 - step;
					}
					
					drawLabelledValue(g, 25, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.luckStat += delta;
					}
					
					if (step == 10) 
					{
						animationData[6] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10 - step;
				}
			} 
			else if (phase <= 80) 
			{
				int step = phase - 70;
				short delta;
				
				if ((delta = animationData[8]) != 0) 
				{
					int animX = 25 + centerX;
					int animY = topY + 3 + 52 - 2;
					
					if (step < 4) 
					{
						animY = topY + 3 + 52 + 2 - step;
					}
					
					drawLabelledValue(g, animX, animY, 2, delta);
					
					if (step == 2) 
					{
						targetUnit.movePoints += delta;
						// baseMove follows movePoints, so the gain also lands in the base value.
						targetUnit.baseMove = targetUnit.movePoints;
					}
					
					if (step == 10) 
					{
						animationData[8] = -1;
					}
				} 
				else 
				{
					animationData[9] += 10 - step;
				}
			} 
			else if (phase > 100) 
			{
				clearKeys();
				
				// The command is taken out of drawCommands before the follow-up message or skill
				// is queued.
				ActionEvent.drawCommands.removeElement(animationData);
				
				if (targetUnit.canChangeClass(true)) 
				{
					if (targetUnit.jobType == 2) 
					{
						ActionEvent.queueMessage(6, targetUnit.name + TextResources.getString(54), 2, 1, 0xFFFFFF, 0xFFFF00);
						Unit.selected = targetUnit;
					} 
					else
					{
						int skillIndex = targetUnit.findCrestIndex();
						targetUnit.useItem((byte[])targetUnit.items.elementAt(skillIndex));
					}
				}
			}
		}
		animationData[9]++;
	}


	/**
	 * Message box driven by args. [1] is the number of text frames, [2] nonzero switches to state
	 * 18 when done, and [3] is a frame counter advanced per call. [4] and [5] are the colours of
	 * the first and the other lines, with -1 meaning white. Frames 0 to 2 open the box, then the
	 * text frames run, then 3 closing frames, then the box is removed.
	 */
	public final void paintMessageLines(Graphics g, short[] args) 
	{
		if (integrityKey3 != CheckTable.values[3]) 
		{
			return;
		}
		
		byte messageId = (byte)0;
		byte voiceIndex = (byte)0;
		short duration = args[1];
		short progress = args[3];
		
		int color1 = 0xFFFFFF;
		int color2 = 0xFFFFFF;
		
		if (args[4] != -1) 
		{
			color1 = args[4];
		}
		
		if (args[5] != -1) 
		{
			color2 = args[5];
		}
		
		final int numLines = TextResources.extraStrings.length;
		final int boxHeight = (lineHeight * numLines) + 6;
		final int halfHeight = boxHeight >> 1;
		
		int sliceHeight = halfHeight / 3;
		int offset = 0;
		int startY = screenHeight - GameScreen.bottomBarHeight;
		int baseY = ((startY - boxHeight) >> 1);
		int y = baseY;
		
		if (progress < 3) 
		{
			offset = 3 - progress;
			// With two 15-pixel lines, boxHeight is 36 and sliceHeight is 6. Progress 0 gives
			// height 0; progress 1 gives height 12 starting 12 pixels lower; progress 2 gives
			// height 24.
			int height = boxHeight - ((offset << 1) * sliceHeight);
			drawBar(g, baseY + (offset * sliceHeight), height);
		} 
		else if (progress < 3 + duration) 
		{
			drawBar(g, y, boxHeight);
			
			// text fades in from the panel colour and back out at the end
			int firstColor;
			int otherColor;
			
			// Five frames fade in and five fade out. With a duration under ten they overlap, and
			// the fade-in wins because it is tested first.
			if (progress < 8) 
			{
				firstColor = blendColor(0x4A759D, color1, progress - 3, 5);
				otherColor = blendColor(0x4A759D, color2, progress - 3, 5);
			} 
			else if (progress < 3 + duration - 5) 
			{
				firstColor = color1;
				otherColor = color2;
			} 
			else 
			{
				firstColor = blendColor(color1, 0x4A759D, progress - 3 - duration + 5, 5);
				otherColor = blendColor(color2, 0x4A759D, progress - 3 - duration + 5, 5);
			}
			
			for (int i = 0; i < numLines; i++) 
			{
				if (i == 0) 
				{
					g.setColor(firstColor);
				} 
				else 
				{
					g.setColor(otherColor);
				}
				
				g.drawString(TextResources.extraStrings[i], centerX, y + 3, 17);
				y += lineHeight;
			}
		} 
		else if (progress < 3 + duration + 3) 
		{
			offset = progress - 3 - duration;
			int height = boxHeight - ((offset << 1) * sliceHeight);
			drawBar(g, baseY + (offset * sliceHeight), height);
		} 
		else 
		{
			if (args[2] != 0) 
			{
				GameMIDlet.instance.setState((byte)18);
			}
			
			ActionEvent.drawCommands.removeElement(args);
		}
		
		args[3]++;
	}
	

	
	/**
	 * Moves targetUnit.hitPoints toward animState[5] on a gauge one pixel wide per point. animState[1]
	 * and [2] are the position, made relative to the map origin in state 11. In state 12 the gauge
	 * is not drawn, but the value still moves.
	 */
	public final void updateBarAnimation(Graphics g, short[] animState) 
	{
		if (integrityKey6 != CheckTable.values[6]) 
		{
			return;
		}
		
		int posX = animState[1];
		int posY = animState[2];
		
		if (currentState == 11) 
		{
			posX = animState[1] + GameScreen.originX;
			posY = animState[2] + GameScreen.originY;
		}
		
		int textY = posY;
		final int totalWidth = 25;
		
		if (currentState != 12) 
		{
			Unit.setSelectedUnit(ActionEvent.targetUnit);
			
			int bgColor;
			
			if (ActionEvent.targetUnit.variant == 2) 
			{
				bgColor = 0xAB3434;
			} 
			else 
			{
				bgColor = 0x4A759D;
			}
			
			g.setColor(bgColor);
			g.fillRect(posX - 2, posY - 2, ActionEvent.targetUnit.maxHitPoints + totalWidth + 4, 12);
			posY += 4;
			g.setColor(0x780101);
			g.fillRect(posX - 1, posY - 1, ActionEvent.targetUnit.maxHitPoints + 2, 6);
			g.setColor(0x234779);
			g.fillRect(posX, posY, ActionEvent.targetUnit.maxHitPoints, 4);
			g.setColor(0xED1C24);
			g.fillRect(posX, posY, ActionEvent.targetUnit.hitPoints, 4);
			drawNumber(g, posX + (ActionEvent.targetUnit.maxHitPoints + 2), textY, ActionEvent.targetUnit.hitPoints + "/" + ActionEvent.targetUnit.maxHitPoints);
		}
		
		int direction = animState[4];
		int finalValue = animState[5];
		// Speed is a quarter of animState[4] with a magnitude of at least 1, unless animState[6]
		// sets it. For example, 10 gives 2, 3 gives 1, and -10 gives -2, since division truncates
		// toward zero.
		int step = direction / 4;
		
		if (direction > 0 && direction < 4) 
		{
			step = 1;
		}
		
		if (direction < 0 && direction > -4) 
		{
			step = -1;
		}
		
		if (animState[6] != 0) 
		{
			if (direction > 0) 
			{
				step = animState[6];
			} 
			else 
			{
				step = -animState[6];
			}
		}
		
		ActionEvent.targetUnit.hitPoints += step;
		
		if (step > 0) 
		{
			// Clamps so that an overshooting step lands exactly on the target.
			if (ActionEvent.targetUnit.hitPoints >= finalValue) 
			{
				ActionEvent.targetUnit.hitPoints = (byte)finalValue;
			}
		} 
		else if (ActionEvent.targetUnit.hitPoints <= finalValue) 
		{
			ActionEvent.targetUnit.hitPoints = (byte)finalValue;
		}
		
		if (ActionEvent.targetUnit.hitPoints == finalValue) 
		{
			// animState[3] counts frames spent at the target. The zero-value events fire on the
			// first frame and the bar is removed on the sixth, so it stays visible for five frames
			// after arriving.
			animState[3]++;
			
			if (animState[3] == 1) 
			{
				if (finalValue == 0) 
				{
					if (currentState == 11 && ActionEvent.targetUnit.variant == 2) 
					{
						runSpecialEvent(ActionEvent.targetUnit, ActionEvent.actingUnit);
					}
					
					ActionEvent.queueAnnounce((byte)10);
				}
			}
			
			if (animState[3] == 6) 
			{
				ActionEvent.drawCommands.removeElement(animState);
			}
		}
	}
	
	
	public final void runSpecialEvent(Unit targetUnit, Unit sourceUnit) 
	{
		if (integrityKey3 != CheckTable.values[3]) 
		{
			return;
		}
		
		// busy is cleared before any stage check, so it is reset even when no event matches the
		// stage or unit.
		ActionEvent.busy = false;
		
		if (campStage == 1) 
		{
			if (targetUnit.typeId != 97) 
			{
				return;
			}
			
			ActionEvent.addSpeechEvent(97, 20, 0);
			ActionEvent.addSpeechEvent(0, 21, 1);
			ActionEvent.addSpeechEvent(97, 22, 2);
			ActionEvent.addSpeechEvent(0, 23, 3);
			ActionEvent.addSpeechEvent(97, 24, 4);
			ActionEvent.grantReward(sourceUnit, (byte)15);
		} 
		else if (campStage == 2) 
		{
			if (targetUnit.typeId != 100) 
			{
				return;
			}
			
			showDialogue(100, 42);
			ActionEvent.grantReward(sourceUnit, (byte)27);
		} 
		else if (campStage == 3) 
		{
			byte typeId = 110;
			int count = 0;
			
			// Counts active variant-2 units. The event fires only when exactly one remains and
			// uses that unit's type, so the initial typeId never reaches showDialogue.
			for (int i = 0; i < Unit.allUnits.size(); i++)
			{
				Unit unit;
				
				if ((unit = (Unit)Unit.allUnits.elementAt(i)).variant != (byte)2 || !unit.active) continue;
				count++;
				typeId = unit.typeId;
			}
			
			if (count != 1) 
			{
				return;
			}
			
			showDialogue(typeId, 55);
			// Unlike the other stages, stage 3 queues no unit condition check.
			return;
		} 
		else if (campStage == 4) 
		{
			if (targetUnit.typeId != 98) 
			{
				return;
			}
			
			ActionEvent.grantReward(sourceUnit, (byte)52);
		} 
		else if (campStage == 6) 
		{
			if (targetUnit.typeId != 31) 
			{
				return;
			}
			
			showDialogue(31, 87);
		} 
		else if (campStage == 7) 
		{
			int count = 0;
			byte typeId = 24;
			
			for (int i = 0; i < Unit.allUnits.size(); i++) 
			{
				Unit unit;
				
				if ((unit = (Unit)Unit.allUnits.elementAt(i)).variant != (byte)2 || !unit.active) continue;
				count++;
				typeId = unit.typeId;
			}
			
			if (count != 1) 
			{
				return;
			}
			showDialogue(typeId, 93);
			ActionEvent.grantReward(sourceUnit, (byte)35);
		} 
		else if (campStage == 8) 
		{
			if (targetUnit.typeId != 100) 
			{
				return;
			}
			
			showDialogue(100, 96);
			ActionEvent.grantReward(sourceUnit, (byte)14);
		} 
		else if (campStage == 9) 
		{
			if (targetUnit.typeId != 100) 
			{
				return;
			}
			
			ActionEvent.addSpeechEvent(100, 100, 0);
			ActionEvent.addSpeechEvent(0, 101, 1);
			ActionEvent.addSpeechEvent(100, 102, 2);
			ActionEvent.addSpeechEvent(3, 103, 3);
			ActionEvent.addSpeechEvent(100, 104, 4);
		}
	}
	
	
	/**
	 * progress 0 to 9 fades the names in, 10 to 49 holds them white, and from 50 they fade out
	 * over ten steps. The bar reaches four pixels above and below the text.
	 */
	public final void paintObjective(Graphics g) 
	{
		if (integrityKey2 != CheckTable.values[2]) 
		{
			return;
		}
		
		int count = TextResources.nameStrings.length;
		int height = lineHeight * count;
		int startY = screenHeight - GameScreen.bottomBarHeight;
		int baseY = ((startY - height) >> 1);
		int y = baseY;
		
		drawBar(g, baseY - 4, height + 8);
		
		int color;
		
		if (progress < 10) 
		{
			color = blendColor(0x4A759D, 0xFFFFFF, progress, 10);
		} 
		else if (progress < 50) 
		{
			color = 0xFFFFFF;
		} 
		else 
		{
			int t = progress - 50;
			color = blendColor(0xFFFFFF, 0x4A759D, t, 10);
		}
		
		g.setColor(color);
		
		for (int i = 0; i < TextResources.nameStrings.length; i++)
		{
			g.drawString(TextResources.nameStrings[i], centerX, y, 17);
			y += lineHeight;
		}
	}
	
	
	public final void paintTerrainPanel(Graphics g, int x, int y, int width, int height) 
	{
		if (integrityKey3 != CheckTable.values[3]) 
		{
			return;
		}
		
		byte terrainId = 0;
		
		int iconY;
		int iconX = iconY = 0;
		
		drawPanel2(g, x, y, width, height, 1);
		
		// The terrain icon is anchored VCENTER|RIGHT (10), 12 pixels inside the panel's right
		// edge.
		iconX = x + width - 12;
		iconY = y + (height >> 1);
		// mapGrid is indexed by row, then column.
		terrainId = mapGrid[Unit.player.gridY][Unit.player.gridX];
		
		// Draw terrain next to the unit's position.
		g.drawImage(mapImages[terrainId], iconX, iconY, 10);
		int defense = defenseBonus(terrainAt(Unit.player.gridX, Unit.player.gridY));
		String str = String.valueOf(defense);
		// With a text width of 10, leftX = iconX - 38, and the tile sits 13 pixels further left.
		int leftX = iconX - (9 + 19 + textWidth(str));
		
		drawNumber(g, leftX, iconY - 1 + 2, str);
		
		drawTile(g, leftX - 13, iconY - 1, 4);
	}
	

	public final void paintNamedPanel(Graphics g, int xStart, int yStart, int width, int height) 
	{
		if (integrityKey2 != CheckTable.values[2]) 
		{
			return;
		}
		
		int x = xStart;
		int y = yStart;
		
		drawPanel2(g, x, y, width, height, 1);
		y = y + (height >> 1) - (lineHeight >> 1);
		g.setColor(0xFFFFFF);
		
		// The text index is 112 plus campStage.
		String stageName = TextResources.getString(112 + campStage);
		
		g.drawString(stageName, centerX, y, 17);
	}
	
	
	/**
	 * The move range is shown when emptySlot is 10, or when it is 0 with a nonzero damageCounter and a message
	 * type above 2.
	 */
	public final boolean isMoveRangeShown() 
	{
		if (integrityKey3 != CheckTable.values[3]) 
		{
			return false;
		}
		
		boolean v = false;
		
		if (Unit.emptySlot == 10) 
		{
			return true;
		}
		
		if (Unit.emptySlot == 0 && damageCounter != 0 && currentMessageType > 2) 
		{
			return true;
		}
		
		return false;
	}
	
	
	private final void paintMap(Graphics g) 
	{
		if (integrityKey3 != CheckTable.values[3]) 
		{
			return;
		}
		
		// Only tiles in view are drawn. With originX -50, startCol is 2 and x = -50 % 24 = -2,
		// since the remainder keeps the sign, so column 2 starts two pixels off the left edge.
		int startCol = -originX / 24;
		int endCol = (screenWidth - originX - 1) / 24;
		int startRow = -originY / 24;
		
		if (startRow < 0) 
		{
			startRow = 0;
		}
		
		int endRow = (screenHeight - bottomBarHeight - originY - 1) / 24;
		
		if (endRow >= mapRows) 
		{
			endRow = mapRows - 1;
		}
		
		int x = originX < 0 ? originX % 24 : originX;
		int y;
		y = originY < 0 ? originY % 24 : originY;
		
		boolean moveRangeShown = isMoveRangeShown();
		
		int xStart = x;
		
		for (int row = startRow; row <= endRow; row++) 
		{
			x = xStart;
			
			for (int col = startCol; col <= endCol; col++) 
			{
				byte tileID = mapGrid[row][col];
				g.drawImage(mapImages[tileID], x, y, 0);
				
				// While the move range is shown, reachOverlayImage is overlaid on every tile whose cachedTable entry is
				// positive.
				if (moveRangeShown && Unit.cachedTable[row][col] > 0) 
				{
					g.drawImage(reachOverlayImage, x, y, 0);
				}
				
				x += 24;
			}
			
			y += 24;
		}
		
		// Drawn after the tiles so the player's cell highlight covers them: blue if walkable, red
		// otherwise.
		if (Unit.emptySlot == 16) 
		{
			if (isTileWalkable(Unit.player.gridX, Unit.player.gridY)) 
			{
				g.setColor(0x1C82F5);
			} 
			else 
			{
				g.setColor(0xFF0000);
			}
			
			g.fillRect(Unit.player.pixelX + originX, Unit.player.pixelY + originY, 24, 24);
		}
	}
	
	
	/**
	 * x and y give the bottom corner of a 37-pixel-tall sprite: the right corner for variant 2,
	 * the left corner for others. Units entirely outside the area above the bottom bar are
	 * skipped.
	 */
	public final void paintUnit(Graphics g, int x, int y, int state, Unit unit, boolean showFlag) 
	{
		if (integrityKey6 != CheckTable.values[6]) 
		{
			return;
		}
		
		if (!unit.active) 
		{
			return;
		}
		
		if (unit.variant == 2) 
		{
			if (x - 24 >= screenWidth) 
			{
				return;
			}
			
			if (x <= 0) 
			{
				return;
			}
		} 
		else 
		{
			if (x >= screenWidth) 
			{
				return;
			}
			
			if (x + 24 <= 0) 
			{
				return;
			}
		}
		
		if (y - 37 >= screenHeight - bottomBarHeight) 
		{
			return;
		}
		
		if (y <= 0) 
		{
			return;
		}
		
		Image iconImage = null;
		Image flagImage = null;
		Image hairImage = null;
		
		int jobType = Unit.getJobCategory(unit);
		Image bodyImage;
		Image hatImage;
		int itemX = 0;
		int itemY = 0;
		
		// headOffsetTable[jobType] holds an (x, y) offset pair per state, so state 2 reads indices 4
		// and 5. The body sits 13 pixels below the sprite top plus that y offset.
		int offsetX = headOffsetTable[jobType][state << 1];
		int bodyY = y - 37 + 13 + headOffsetTable[jobType][(state << 1) + 1];
		
		if (unit.sprite != null) 
		{
			iconImage = weaponOverlayImages[unit.sprite[state]];
			itemX = unit.icon[state << 1];
			itemY = y - 37 + unit.icon[(state << 1) + 1];
		}
		
		int anchor;
		int bodyX;
		int iconAnchorX;
		
		// units with variant 2 are drawn anchored on their right edge
		if (unit.variant == 2) 
		{
			// Anchor 40 is BOTTOM|RIGHT and the x offsets are subtracted, mirroring the layout
			// drawn with anchor 36, BOTTOM|LEFT.
			anchor = 40;
			bodyX = x - offsetX;
			iconAnchorX = x - itemX;
			
			// With showFlag and flag 7, the horse body and a single hat image are used for every
			// state.
			if (showFlag && unit.hasFlag((byte)7)) 
			{
				bodyImage = greyHeadImages[unit.visualType];
				hatImage = dialogImages[unit.jobType];
			} 
			else 
			{
				bodyImage = headImages[unit.visualType];
				switch (state) 
				{
					// States outside 0 to 3 use the state 0 image.
					default:
					case 0:
						hatImage = buttonImages2[unit.jobType];
						break;
					case 1:
						hatImage = panelImages[unit.jobType];
						break;
					case 2:
						hatImage = attack1EffectImages[unit.jobType];
						break;
					case 3:
						hatImage = attack2EffectImages[unit.jobType];
						break;
				}
			}
		} 
		else 
		{
			anchor = 36;
			bodyX = x + offsetX;
			iconAnchorX = x + itemX;
			
			if (showFlag && unit.hasFlag((byte)7)) 
			{
				bodyImage = greyHeadImages[unit.visualType];
				hatImage = arrowImages[unit.jobType];
			} 
			else 
			{
				bodyImage = headImages[unit.visualType];
				switch (state) 
				{
					default:
					case 0:
						hatImage = barImages[unit.jobType];
						break;
					case 1:
						hatImage = bannerImages2[unit.jobType];
						break;
					case 2:
						hatImage = attack1Images[unit.jobType];
						break;
					case 3:
						hatImage = attack2Images[unit.jobType];
						break;
				}
			}
		}
		
		// Body first, then hat, then icon, so each covers the one before.
		g.drawImage(bodyImage, bodyX, bodyY, anchor);
		g.drawImage(hatImage, x, y, anchor);
		
		if (unit.sprite == null) 
		{
			return;
		}
		
		if (unit.variant == 2) 
		{
			// Here the icon hangs from its top-right corner; other units use its top-left corner.
			g.drawImage(iconImage, iconAnchorX, itemY, 24);
			return;
		}
		
		g.drawImage(iconImage, iconAnchorX, itemY, 20);
	}
	






























    /**
     * Indexed by unit.jobType, so jobType must stay below 13 for these two arrays.
     */
















    /**
     * Each draw method compares one of these with the matching CheckTable.values entry and
     * draws nothing when they differ.
     */





    public static int integrityKey5 = 50282;



    /**
     * @category Paint card sprites
     * @description Draws the character sprites on a status card.
     *              Returns early unless its integrity key matches.
     */

    public final void drawSlot(Graphics g, int cx, int cy, int slot,
                                  Unit unit, boolean isSelected) {
        if (integrityKey4 != CheckTable.values[4]) return;
        if (!unit.active)      return;

        int anchor   = 0;
        Image charImg  = null;
        Image itemImg  = null;
        Image horseImg = null;
        int type   = Unit.getJobCategory(unit);
        int px     = 0;
        int py     = 0;
        // headOffsetTable and unit.icon hold x,y pairs per slot: slot 2 reads indices 4 and 5.
        int charImgX = headOffsetTable[type][slot << 1];
        int charImgY = cy - 37 + 13 + headOffsetTable[type][(slot << 1) + 1];
        if (unit.sprite != null) {
            itemImg = weaponOverlayImages[unit.sprite[slot]];
            px      = unit.icon[slot << 1];
            py      = cy - 37 + unit.icon[(slot << 1) + 1];
        }
        if (unit.variant != 2) {
            // Anchor 36 is BOTTOM|LEFT, so the sprites hang from their given point.
            anchor = 36;
            charImgX += cx;
            px     += cx;
            if (!isSelected) {
                charImg  = greyHeadImages[unit.visualType];
                horseImg = arrowImages[unit.jobType];
            } else {
                charImg = headImages[unit.visualType];
                switch (slot) {
                    case 0:
                        horseImg = barImages[unit.jobType];
                        break;
                    case 1:
                        horseImg = bannerImages2[unit.jobType];
                        break;
                    case 2:
                        horseImg = attack1Images[unit.jobType];
                        break;
                    case 3:
                        horseImg = attack2Images[unit.jobType];
                        break;
                    default:
                        horseImg = barImages[unit.jobType];
                        break;
                }
            }
        }
        g.drawImage(charImg, charImgX, charImgY, anchor);
        g.drawImage(horseImg, cx,     cy,     anchor);
        if (unit.sprite == null) return;
        if (unit.variant == 2) {
            // 0x18 anchors at TOP|RIGHT and 0x14 at TOP|LEFT, mirroring the item sprite by
            // variant.
            g.drawImage(itemImg, px, py, 0x18);
        } else {
            g.drawImage(itemImg, px, py, 0x14);
        }
    }

    /**
     * @category Paint characters on map
     * @description Draws all active map units with appropriate
     *              animation states (selected, moving, idle).
     */

    public final void drawUnits(Graphics g) {
        if (integrityKey1 != CheckTable.values[1]) return;
        Unit unit   = null;
        if (Unit.unitSlots == null) return;
        int len = Unit.unitSlots.length;
        int x   = 0;
        int y   = 0;
        for (int i = 0; i < len; i++) {
            if ((unit = Unit.unitSlots[i]) == null) continue;
            if (unit.unitKind != 0) continue;
            if (unit.variant == 2) {
                // Variant 2 units sit 24 pixels further right than other units on the same tile.
                x = originX + unit.pixelX + 24;
                y = originY + unit.pixelY + 24;
            } else {
                x = originX + unit.pixelX;
                y = originY + unit.pixelY + 24;
            }
            if (ActionEvent.inputLocked) {
                if (unit.typeId == ActionEvent.targetUnit.typeId) {
                    if (ActionEvent.busy) {
                        int offsetX  = 0;
                        int offsetY  = 0;
                        // Before the action is shown, the target is nudged 6 pixels toward the
                        // attacker side and 4 up, and its statusCode is set to 2.
                        if (ActionEvent.wasShown) {
                            offsetX = randomInt() % 2;
                        } else {
                            offsetX = ActionEvent.facesLeft ? 6 : -6;
                            offsetY = -4;
                            unit.statusCode = 2;
                        }
                        // Graphics translation is cumulative, so it is reversed right after
                        // painting or every later unit would be drawn offset.
                        g.translate(offsetX, offsetY);
                        paintUnit(g, x, y, unit.statusCode, unit, false);
                        g.translate(-offsetX, -offsetY);
                    } else {
                        paintUnit(g, x, y, unit.statusCode, unit, false);
                    }
                    if (unit.typeId == Unit.selected.typeId) {
                        Unit.selected.setFlag((byte) 7);
                    }
                    continue;
                }
                if (unit.typeId == ActionEvent.actingUnit.typeId) {
                    paintUnit(g, x, y, unit.statusCode, unit, false);
                    if (ActionEvent.suppressHud) {
                        int hx  = originX + ActionEvent.actingUnit.pixelX;
                        int hy  = originY + ActionEvent.actingUnit.pixelY
                                  + 24 - 37 + 10;
                        int ind = ActionEvent.pendingTicks;
                        if (ind == 1 || ind == 2) {
                            g.drawImage(bombImages[1], hx, hy, 36);
                        } else {
                            g.drawImage(bombImages[0], hx, hy, 36);
                        }
                    }
                    if (unit.typeId == Unit.selected.typeId) {
                        Unit.selected.setFlag((byte) 7);
                    }
                    continue;
                }
            }
            // Units with flag 7 always use state 0; others alternate between 0 and 1 with blinkOn.
            if (unit.hasFlag((byte) 7)) {
                paintUnit(g, x, y, 0, unit, true);
            } else if (blinkOn) {
                paintUnit(g, x, y, 0, unit, true);
            } else {
                paintUnit(g, x, y, 1, unit, true);
            }
        }
    }

    /**
     * @category Paint message screen
     * @description Clears the screen and draws message 20
     *              from TextResources.
     */

    public final void drawMessage(Graphics g) {
        if (integrityKey5 != CheckTable.values[5]) return;
        clearScreen(g);
        g.setColor(0x00FFFFFF);
        // Anchor 36 is BOTTOM|LEFT, so the message sits on the bottom screen edge.
        g.drawString(TextResources.getString(20), 0, screenHeight, 36);
    }

    /**
     * @category Battle stats display
     * @description Draws the stats panel of a unit against its
     *              opponent during combat.
     */

    public final void drawBattleStats(Graphics g, int cardX, int cardY,
                                  int cw, int ch,
                                  Unit atkUnit, Unit defUnit) {
        if (integrityKey4 != CheckTable.values[4]) return;
        // A negative cardY is clamped so the top panel never starts above the screen.
        if (cardY < 0) cardY = 0;
        drawBeveledBox(g, cardX, cardY, cw, ch);
        int critChance       = 0;
        int al        = 0;
        int atk       = 0;
        int defWType  = defUnit.getWeaponSlot();
        if (atkUnit.variant == 2) {
            drawPanel2(g, cardX, cardY, cw, ch, 0);
        } else {
            drawPanel2(g, cardX, cardY, cw, ch, 1);
        }
        int hitChance  = Unit.getHitDifference(atkUnit, defUnit);
        // The defender's weapon slot decides which attacker value is shown second; slot 2 shows
        // zero.
        switch (defWType) {
            case 0:
            case 1:
                atk = Unit.getArmorValue(atkUnit);
                break;
            case 2:
                atk = 0;
                break;
            default:
                atk = Unit.getResistance(atkUnit);
                break;
        }
        critChance = Unit.getCritRate(atkUnit);
        switch (atkUnit.getWeaponSlot()) {
            case 0:
            case 1:
                al = Unit.getAttackPower(atkUnit, false);
                break;
            case 2:
                al = 0;
                break;
            default:
                al = Unit.getMagicAttackPower(atkUnit, false);
                break;
        }
        g.setColor(0x00FFFFFF);
        int x  = cardX + cornerImage.getWidth();
        int healthBarY = cardY + 4;
        drawHealthBar(g, x, healthBarY, 1, 1, atkUnit);
        // Despite its name, y is the horizontal cursor for the row; each stat takes an 11-pixel
        // icon, the number, then a 3-pixel gap.
        int y = cardX + cornerImage.getWidth();
        // Shift binds looser than minus, so this is ((ch - 2) >> 1) - 4; with ch = 40 that is 19 -
        // 4 = 15, putting the row 19 pixels below cardY.
        int dy = healthBarY + ((ch - 2 >> 1) - 4);
        drawTile(g, y, dy, iconTiles[24]);
        y += 11;
        String textW = String.valueOf(al);
        drawNumber(g, y, dy + 2, textW);
        y += textWidth(textW) + 3;
        drawTile(g, y, dy, iconTiles[25]);
        y += 11;
        textW = String.valueOf(atk);
        drawNumber(g, y, dy + 2, textW);
        y += textWidth(textW) + 3;
        drawTile(g, y, dy, iconTiles[26]);
        y += 11;
        textW = String.valueOf(hitChance);
        drawNumber(g, y, dy + 2, textW);
        y += textWidth(textW) + 3;
        drawTile(g, y, dy, iconTiles[27]);
        y += 11;
        textW = String.valueOf(critChance);
        drawNumber(g, y, dy + 2, textW);
    }

    /**
     * @category Info rows panel
     * @description Draws a panel with the unit's name, bar and
     *              the given text rows.
     */

    public final void drawInfoRows(Graphics g, int cardX, int cardY,
                               int cw, int ch,
                               Unit unit, String[] lines) {
        if (integrityKey6 != CheckTable.values[6]) return;
        if (lines == null || unit == null) return;
        // Resets the clip to the whole screen so a clip left by earlier painting cannot cut the
        // panel.
        g.setClip(0, 0, screenWidth, screenHeight);
        int i  = 0;
        int x  = cardX + cornerImage.getWidth();
        int y  = cardY + 4;
        if (unit.variant == 2) {
            drawPanel2(g, cardX, cardY, cw, ch, 0);
        } else {
            drawPanel2(g, cardX, cardY, cw, ch, 1);
        }
        g.setColor(0x00FFFFFF);
        drawNumber(g, x, y, unit.name);
        drawHealthBar(g, x, y, 1, 1, unit);
        y += ((ch - 2 >> 1) - 4);
        x  = cardX + cornerImage.getWidth();
        for (i = 0; i < lines.length; i++) {
            // Row i uses tile iconTiles[24 + i], so lines must not run past the end of iconTiles.
            drawTile(g, x, y, iconTiles[24 + i]);
            x += 11;
            drawNumber(g, x, y + 2, lines[i]);
            x += textWidth(lines[i]) + 3;
        }
    }

    /**
     * @category Unit info panel
     * @description Draws a unit's name, level and bar inside a panel.
     */

    public final void drawUnitInfo(Graphics g, int x, int y, int w, int h,
                               Unit unit) {
        if (integrityKey7 != CheckTable.values[7]) return;
        int lvX   = 0;
        int lvY   = 0;
        int hpX   = 0;
        int hpY   = 0;
        if (unit.variant == 2) {
            drawPanel2(g, x, y, w, h, 0);
        } else {
            drawPanel2(g, x, y, w, h, 1);
        }
        x += cornerImage.getWidth();
        y += 2;
        g.setColor(0x00FFFFFF);
        g.drawString(unit.name, x, y, 0);
        lvX = x + (font.stringWidth(unit.name) + 10);
        lvY = y;
        drawTile(g, lvX, lvY, 0);
        lvX += 14;
        lvY += 2;
        // Level is stored from zero and shown from one.
        drawNumber(g, lvX, lvY, String.valueOf(unit.level + 1));
        hpX = x;
        // y already carries +2, so the bar top lands h - 12 below the panel top: 28 pixels for h =
        // 40.
        hpY = y - 2 + h - 2 - 4 - 6;
        drawHealthBar(g, hpX, hpY, 1, 1, unit);
    }

    /**
     * @category HP bar
     * @description Draws a unit's bar with its current and maximum value.
     */

    public final void drawHealthBar(Graphics g, int x, int y, int fw, int fh,
                                Unit unit) {
        if (integrityKey0 != CheckTable.values[0]) return;
        drawTile(g, x, y, iconTiles[1]);
        x += 11;
        y += 4;
        g.setColor(0x00780101);
        // The dark rectangle is 2 pixels wider and taller than the bar and starts 1 pixel up-left,
        // giving a 1-pixel border; fh must not be zero.
        g.fillRect(x - 1, y - 1, (unit.maxHitPoints * fw / fh) + 2, 6);
        g.setColor(0x00234779);
        // Width is maxHitPoints * fw / fh, multiplied before dividing: maxHitPoints 30 with fw 1, fh 2 gives
        // 15 pixels, 17 with the border.
        g.fillRect(x, y, unit.maxHitPoints * fw / fh, 4);
        if (fh == 1) {
            g.setColor(0x00ED1C24);
        } else {
            g.setColor(0x00FF7139);
        }
        g.fillRect(x, y, unit.hitPoints * fw / fh, 4);
        // The value text starts past the border and back at the icon's top row.
        x += (unit.maxHitPoints * fw / fh) + 2;
        y -= 4;
        g.setColor(0x00FFFFFF);
        drawNumber(g, x, y,
            (new StringBuffer()).append(unit.hitPoints).append("/")
            .append(unit.maxHitPoints).toString());
    }

    /**
     * @category Panel
     * @description Fills a panel with a two-tone top band; without a
     *              battle background a 9-pixel strip is added at the bottom.
     */

    public final void drawPanel(Graphics g, int x, int y, int w, int h,
                             int topBandHeight) {
        if (integrityKey0 != CheckTable.values[0]) return;
        g.setColor(0x0088D7FF);
        // Fill order matters: the lighter band covers twice topBandHeight, then the darker band
        // overwrites its top half, leaving two stripes of equal height.
        g.fillRect(x, y, w, h);
        g.setColor(0x0088C2FF);
        g.fillRect(x, y, w, topBandHeight * 2);
        g.setColor(0x0065A9F8);
        g.fillRect(x, y, w, topBandHeight);
        // The green 9-pixel strip at the bottom is drawn only when no battle background will cover
        // it.
        if (battleBackground == null) {
            g.setColor(0x008DAC59);
            g.fillRect(x, (y + h) - 9, w, 9);
        }
    }

    /**
     * @category Menu frame
     * @description Draws a panel with an 8-pixel top band.
     */

    public final void drawFramedPanel(Graphics g, int x, int y, int w, int h) {
        if (integrityKey5 != CheckTable.values[5]) return;
        drawPanel(g, x, y, w, h, 8);
    }

    /**
     * @category Battle scene
     * @description Draws the first queued action: stat panels,
     *              background, both units and running effects.
     */

    public final void drawBattleScene(Graphics g) {
        if (integrityKey2 != CheckTable.values[2]) return;
        if (ActionEvent.activeEvents.size() == 0) return;
        // The queue head is only peeked, not removed; its units are copied into the ActionEvent
        // statics so drawUnits and the effect handlers see the same actor and target.
        ActionEvent event = (ActionEvent) ActionEvent.activeEvents.firstElement();
        ActionEvent.actingUnit = event.unit;
        ActionEvent.targetUnit = event.target;
        ActionEvent.wasShown = event.showFlag;
        Unit actor  = event.unit;
        Unit target = event.target;
        clearScreen(g);
        int boxHeight = 57;
        // Taller screens get 20 more pixels of box: 57 becomes 77 when screenHeight exceeds 240.
        if (screenHeight > 240) {
            boxHeight += 20;
        }
        int baseLine = ActionEvent.pointY + 3;
        int shakeY   = 0;
        int bgX      = 0;
        if (battleBackground != null && screenWidth > battleBackground.getWidth()) {
            // Centres a narrow background: screenWidth 240 with a 176-pixel image gives bgX 32,
            // and the frame panel is inset by that on both sides.
            bgX = screenWidth - battleBackground.getWidth() >> 1;
        }
        if (frameShakeActive) {
            // frameShakeActive ends on the frame where progress reaches zero, so a value of n shakes for
            // n frames.
            progress--;
            if (progress == 0) {
                frameShakeActive = false;
            }
            shakeY = randomInt() % 4;
        }
        // Shake is applied only to the frame panel, stat panels and background; it is undone
        // before the units are drawn, so units do not jitter with the ground.
        g.translate(0, shakeY);
        drawFramedPanel(g, bgX, baseLine - boxHeight, screenWidth - bgX * 2, boxHeight);
        if (!Unit.loaded) {
            // Which unit's stats go on top depends on the actor's variant; each drawBattleStats
            // call shows its first unit's values.
            if (ActionEvent.actingUnit.variant == 2) {
                g.translate(-itemOffset, -fadeTimer);
                drawBattleStats(g, 0, baseLine - boxHeight - 40, screenWidth, 40,
                        ActionEvent.targetUnit, ActionEvent.actingUnit);
                g.translate(itemOffset, fadeTimer);
                // The two translations net to +offset: the first undoes the upward shift used for
                // the top panel, the second pushes the bottom panel down by the same amount.
                g.translate(itemOffset, fadeTimer);
                drawBattleStats(g, 0, baseLine, screenWidth, 40,
                        ActionEvent.actingUnit, ActionEvent.targetUnit);
                g.translate(-itemOffset, -fadeTimer);
            } else {
                g.translate(-itemOffset, -fadeTimer);
                drawBattleStats(g, 0, baseLine - boxHeight - 40, screenWidth, 40,
                        ActionEvent.actingUnit, ActionEvent.targetUnit);
                g.translate(itemOffset, fadeTimer);
                g.translate(itemOffset, fadeTimer);
                drawBattleStats(g, 0, baseLine, screenWidth, 40,
                        ActionEvent.targetUnit, ActionEvent.actingUnit);
                g.translate(-itemOffset, -fadeTimer);
            }
        }
        if (battleBackground != null) {
            if (shaking) {
                int jitter = randomInt() % 2;
                g.translate(0, jitter);
                g.drawImage(battleBackground, centerX, baseLine, 33);
                g.translate(0, -jitter);
            } else {
                g.drawImage(battleBackground, centerX, baseLine, 33);
            }
        }
        g.translate(0, -shakeY);
        // statusCode -1 replaces that unit with overlayImage at groundY.
        if (target.statusCode != -1) {
            if (ActionEvent.busy) {
                int offsetX;
                int offsetY = 0;
                if (event.showFlag) {
                    offsetX = randomInt() % 2;
                } else {
                    offsetX = ActionEvent.facesLeft ? 6 : -6;
                    offsetY = -4;
                    target.statusCode = 2;
                }
                g.translate(offsetX, offsetY);
                paintUnit(g, target.pixelX, target.pixelY, target.statusCode, target, false);
                g.translate(-offsetX, -offsetY);
            } else {
                paintUnit(g, target.pixelX, target.pixelY, target.statusCode, target, false);
            }
        } else {
            g.drawImage(overlayImage, centerX, ActionEvent.pointY, 33);
        }
        if (actor.statusCode != -1) {
            paintUnit(g, actor.pixelX, actor.pixelY, actor.statusCode, actor, false);
            if (ActionEvent.suppressHud) {
                int hudX;
                if (!ActionEvent.facesLeft) {
                    hudX = ActionEvent.actingUnit.pixelX - 24;
                } else {
                    hudX = ActionEvent.actingUnit.pixelX;
                }
                // Phases 1 and 2 pick the second effect sprite, every other phase the first.
                if (event.step != 1 && event.step != 2) {
                    g.drawImage(bombImages[0], hudX, ActionEvent.actingUnit.pixelY - 37 + 10, 36);
                } else {
                    g.drawImage(bombImages[1], hudX, ActionEvent.actingUnit.pixelY - 37 + 10, 36);
                }
            }
        } else {
            g.drawImage(overlayImage, centerX, ActionEvent.pointY, 33);
        }
        if (Unit.loaded) {
            drawDialogBox(g, 0, baseLine + 6 + 2 * lineHeight, false);
        }
        // Effects and popup are painted last so they sit above both units.
        drawEffects(g);
        drawOverlay(g);
    }

    /**
     * @category Battle effects
     * @description Routes drawing to the correct effect type for each
     *              entry in ActionEvent.effects.
     */

    public final void drawEffects(Graphics g) {
        if (integrityKey2 != CheckTable.values[2]) return;
        short[] effect = null;
        int type = 0;
        int size = ActionEvent.effects.size();
        // An empty list is the only place effectsPending is cleared.
        if (size <= 0) {
            ActionEvent.effectsPending = false;
            return;
        }
        clearKeys();
        // Iterate from the end because handlers remove their own entry with removeElement while
        // the loop runs; walking backwards keeps the indices still to be visited valid after a
        // removal.
        for (int i = size - 1; i >= 0; i--) {
            effect = (short[]) ActionEvent.effects.elementAt(i);
            type   = effect[0];
            // Types 0 and 1 share the hit effect and 2 and 11 the spark effect; any other type is
            // skipped and stays in the list.
            switch (type) {
                case 0:
                    drawHitEffect(g, effect);
                    break;
                default:
                    break;
                case 11:
                case 2:
                    drawHealEffect(g, effect);
                    break;
                case 3:
                    drawImpactEffect(g, effect);
                    break;
                case 4:
                    drawHitSparks(g, effect);
                    break;
                case 5:
                    drawArrowShot(g, effect);
                    break;
                case 6:
                    drawArrowVolley(g, effect);
                    break;
                case 7:
                    drawSpikeRow(g, effect);
                    break;
                case 8:
                    drawSpikeRows(g, effect);
                    break;
                case 9:
                    drawScreenFlash(g, effect);
                    break;
                case 10:
                    drawDefeatAnimation(g, effect, ActionEvent.effects);
                    break;
                case 1:
                    drawHitEffect(g, effect);
                    break;
                case 12:
                    runTargetFocusEffect(g, effect);
                    break;
            }
        }
    }

    /**
     * @category Hit effect
     * @description Draws a hit burst on the target tile.
     */

    public final void drawHitEffect(Graphics g, short[] effect) {
        if (integrityKey6 != CheckTable.values[6]) return;
        int x = effect[1];
        int y = effect[2] - 10;
        // In state 11 effect coordinates are map-relative and need the scroll origin added.
        if (currentState == 11) {
            x += originX;
            y += originY;
        }
        // Frames 0-2 show the first burst and hold busy; frame 1 alone applies the scroll and
        // requests sound 5, so they fire once per effect. Frames 3-5 show the second burst, and
        // frame 6 clears busy and drops the effect.
        short id = effect[3];
        if (id < 3) {
            ActionEvent.busy = true;
            if (ActionEvent.wasShown) {
                if (id == 1) {
                    ActionEvent.queueHpChange(ActionEvent.savedValue);
                    if (ActionEvent.audioOn) startScreenJitter(5);
                }
                g.drawImage(bombImages[0], x, y, 36);
            }
        } else if (id < 6) {
            if (ActionEvent.wasShown) {
                g.drawImage(bombImages[1], x, y, 36);
            }
        } else {
            ActionEvent.busy = false;
            ActionEvent.effects.removeElement(effect);
        }
        // effect layout is {type, x, y, frame}; the frame counter advances once per paint,
        // including the final call after the entry has left the list.
        effect[3]++;
    }

    /**
     * @category Spark effect
     * @description Draws sparkle particles moving down over the tile.
     */

    public final void drawHealEffect(Graphics g, short[] effect) {
        if (integrityKey3 != CheckTable.values[3]) return;
        int x = effect[1];
        int y = effect[2];
        if (currentState == 11) {
            x += originX;
            y += originY;
        }
        // The particles start 12 pixels right of and 37 above the stored point.
        x += 12;
        y -= 37;
        // Four two-frame steps move the three particles down 4 pixels each; on frame 8 the effect
        // removes itself.
        short id = effect[3];
        if (id < 2) {
            g.drawImage(addhpImages[0], x,     y,     3);
            g.drawImage(addhpImages[1], x + 6, y + 6, 3);
            g.drawImage(addhpImages[0], x - 6, y + 6, 3);
        } else if (id < 4) {
            g.drawImage(addhpImages[1], x,     y + 4,  3);
            g.drawImage(addhpImages[0], x + 6, y + 10, 3);
            g.drawImage(addhpImages[1], x - 6, y + 10, 3);
        } else if (id < 6) {
            g.drawImage(addhpImages[0], x,     y + 8,  3);
            g.drawImage(addhpImages[1], x + 6, y + 14, 3);
            g.drawImage(addhpImages[0], x - 6, y + 14, 3);
        } else if (id < 8) {
            g.drawImage(addhpImages[1], x,     y + 12, 3);
            g.drawImage(addhpImages[0], x + 6, y + 18, 3);
            g.drawImage(addhpImages[1], x - 6, y + 18, 3);
        } else {
            ActionEvent.busy = false;
            ActionEvent.effects.removeElement(effect);
        }
        effect[3]++;
    }

    /**
     * @category Impact effect
     * @description Draws alternating impact marks on both sides of the tile.
     */

    public final void drawImpactEffect(Graphics g, short[] effect) {
        if (integrityKey3 != CheckTable.values[3]) return;
        int x = effect[1];
        int y = effect[2];
        if (currentState == 11) {
            x += originX;
            y += originY;
        }
        int cx = x;
        int cy = y;
        // Eighteen frames in pairs alternate marks left and right of the tile; the scroll and
        // sound fire only on frame 11, and busy is held from frame 0 until removal.
        short phase = effect[3];
        if (phase < 2) {
            ActionEvent.busy = true;
            g.drawImage(fireImages[0], cx - 3, cy - 37, 36);
        } else if (phase < 4) {
            g.drawImage(fireImages[1], cx - 3, cy - 18 + 9, 36);
        } else if (phase < 6) {
            if (ActionEvent.wasShown) {
                g.drawImage(bombImages[0], cx - 3, cy - 18 + 9, 36);
            }
            // Marks right of the tile use anchor 40 (BOTTOM|RIGHT) at cx + 27, mirroring those at
            // cx - 3 on the left.
            g.drawImage(fireImages[0], cx + 24 + 3, cy - 37, 40);
        } else if (phase < 8) {
            if (ActionEvent.wasShown) {
                g.drawImage(bombImages[1], cx - 3, cy - 18 + 9, 36);
            }
            g.drawImage(fireImages[1], cx + 24 + 3, cy - 18, 40);
        } else if (phase < 10) {
            if (ActionEvent.wasShown) {
                g.drawImage(bombImages[0], cx + 24 + 3, cy - 18, 40);
            }
        } else if (phase < 12) {
            if (ActionEvent.wasShown) {
                if (phase == 11) {
                    ActionEvent.queueHpChange(ActionEvent.savedValue);
                    if (ActionEvent.audioOn) startScreenJitter(5);
                }
                g.drawImage(bombImages[1], cx + 24 + 3, cy - 18, 40);
            }
            g.drawImage(fireImages[0], cx - 3, cy - 37 - 3, 36);
        } else if (phase < 14) {
            g.drawImage(fireImages[1], cx - 3, cy - 18 - 9, 36);
        } else if (phase < 16) {
            if (ActionEvent.wasShown) {
                g.drawImage(bombImages[0], cx + 12, cy - 18, 33);
            }
        } else if (phase < 18) {
            if (ActionEvent.wasShown) {
                g.drawImage(bombImages[1], cx + 12, cy - 18, 33);
            }
        } else {
            ActionEvent.busy = false;
            ActionEvent.effects.removeElement(effect);
        }
        effect[3]++;
    }




































	// Tamper-check keys; each drawing method returns early when its key
	// does not match the entry in CheckTable.values.






	// Effect state arrays: [1] = x, [2] = y, [3] = frame step.
	public final void drawHitSparks(Graphics graphics, short[] state) {
		// Anchor 3 is HCENTER|VCENTER, so every sprite here is centred on its point. In state 11,
		// state x and y are offsets from originX and originY; in other states they are used as
		// they stand.
		if (GameScreen.integrityKey0 != CheckTable.values[0])
			return;
		int x = state[1];
		int y = state[2];

		if (GameScreen.currentState == 11) {
			x += GameScreen.originX;
			y += GameScreen.originY;
		}

		int imgW = GameScreen.sparkImage.getWidth();
		int imgH = GameScreen.sparkImage.getHeight();
		int cx = x + 12;
		int cy = y - (imgH >> 1);
		int px = cx;
		int py = cy;

		short step = state[3];

		if (step < 2) {
			graphics.drawImage(GameScreen.sparkImage, px, py, 3);

		} else if (step < 4) {
			graphics.drawImage(GameScreen.sparkImage, px, py, 3);
			graphics.drawImage(GameScreen.fireImages[0], px, cy - (imgH >> 1),
					3);

		} else if (step < 6) {
			graphics.drawImage(GameScreen.sparkImage, px, py, 3);
			graphics.drawImage(GameScreen.fireImages[1], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.fireImages[0], cx + (imgW >> 1) - 5,
					cy - 10, 3);

		} else if (step < 8) {
			graphics.drawImage(GameScreen.sparkImage, px, py, 3);
			graphics.drawImage(GameScreen.fireImages[0], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.fireImages[1], cx + (imgW >> 1) - 5,
					cy - 10, 3);
			graphics.drawImage(GameScreen.fireImages[0], cx + (imgW >> 1) - 5,
					cy + 10, 3);

		} else if (step < 10) {
			graphics.drawImage(GameScreen.sparkImage, px, py, 3);
			graphics.drawImage(GameScreen.fireImages[1], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.fireImages[0], cx + (imgW >> 1) - 5,
					cy - 10, 3);
			graphics.drawImage(GameScreen.fireImages[1], cx + (imgW >> 1) - 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.fireImages[0], cx, cy + (imgH >> 1)
					- 3, 3);

		} else if (step < 12) {
			graphics.drawImage(GameScreen.sparkImage, px, py, 3);
			graphics.drawImage(GameScreen.fireImages[0], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.fireImages[1], cx + (imgW >> 1) - 5,
					cy - 10, 3);
			graphics.drawImage(GameScreen.fireImages[0], cx + (imgW >> 1) - 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.fireImages[1], cx, cy + (imgH >> 1)
					- 3, 3);
			graphics.drawImage(GameScreen.fireImages[0], cx - (imgW >> 1) + 5,
					cy + 10, 3);

		} else if (step < 14) {
			graphics.drawImage(GameScreen.sparkImage, px, py, 3);
			graphics.drawImage(GameScreen.fireImages[1], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.fireImages[0], cx + (imgW >> 1) - 5,
					cy - 10, 3);
			graphics.drawImage(GameScreen.fireImages[1], cx + (imgW >> 1) - 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.fireImages[0], cx, cy + (imgH >> 1)
					- 3, 3);
			graphics.drawImage(GameScreen.fireImages[1], cx - (imgW >> 1) + 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.fireImages[0], cx - (imgW >> 1) + 5,
					cy - 10, 3);

		} else if (step < 16) {
			graphics.drawImage(GameScreen.sparkImage, px, py, 3);
			graphics.drawImage(GameScreen.fireImages[0], px, cy - (imgH >> 1),
					3);
			graphics.drawImage(GameScreen.fireImages[1], cx + (imgW >> 1) - 5,
					cy - 10, 3);
			graphics.drawImage(GameScreen.fireImages[0], cx + (imgW >> 1) - 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.fireImages[1], cx, cy + (imgH >> 1)
					- 3, 3);
			graphics.drawImage(GameScreen.fireImages[0], cx - (imgW >> 1) + 5,
					cy + 10, 3);
			graphics.drawImage(GameScreen.fireImages[1], cx - (imgW >> 1) + 5,
					cy - 10, 3);

		} else if (step < 18) {
			graphics.drawImage(GameScreen.sparkImage, px, py, 3);
			graphics.drawImage(GameScreen.fireImages[1], px, cy - 5, 3);
			graphics.drawImage(GameScreen.fireImages[0], cx + 5, cy - 5, 3);
			graphics.drawImage(GameScreen.fireImages[1], cx + 5, cy + 5, 3);
			graphics.drawImage(GameScreen.fireImages[0], cx - 5, cy + 5, 3);

		} else if (step < 36) {
			ActionEvent.busy = true;
			// New random offsets are drawn only every fourth step, so each spark holds its place
			// for four frames before it jumps.
			if (step == 20 || step == 24 || step == 28 || step == 32) {
				ActionEvent.frameCounter = GameScreen.randomInt() % 12;
				ActionEvent.slotCount = GameScreen.randomInt() % 14;
			}

			if (ActionEvent.wasShown) {
				// Runs on exactly one step, so the scroll and the pending index 5 happen once per
				// effect, not once per frame.
				if (step == 24) {
					ActionEvent.queueHpChange(ActionEvent.savedValue);
					if (ActionEvent.audioOn)
						GameScreen.startScreenJitter(5);
				}

				int effX = cx + ActionEvent.frameCounter;
				int effY = cy + ActionEvent.slotCount;
				// Steps whose low two bits are 0 or 1 use sprite 0 and the rest use sprite 1, so
				// the sprite flips every two frames; steps 20 and 21 give sprite 0, 22 and 23 give
				// sprite 1.
				if ((step & 3) == 0 || (step & 3) == 1)
					graphics.drawImage(GameScreen.bombImages[0], effX, effY,
							3);
				else
					graphics.drawImage(GameScreen.bombImages[1], effX, effY,
							3);
			}

		} else {
			// Ends the effect. busy is cleared and this state array leaves the effect list, so
			// this method is no longer called with it.
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		// The step counter advances once per call, and each two-step band adds another tab sprite.
		// It still advances after the state has left ActionEvent.effects.
		state[3]++;
	}

	public final void drawArrowShot(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey1 != CheckTable.values[1])
			return;
		int x = state[1];

		int y = state[2];

		if (GameScreen.currentState == 11) {
			x += GameScreen.originX;
			y += GameScreen.originY;
		}

		short step = state[3];
		int cx = x + 12;
		int cy = y - 4;

		if (step < 2) {
			short left = GameScreen.centerX;
			graphics.drawImage(GameScreen.loadingIconImage, left, y, 33);
			// Anchor 36 is LEFT|BOTTOM and 33 is HCENTER|BOTTOM, so both images stand on y. The
			// clip lets only the first 13-pixel frame of smokeImage show; later steps pick other
			// frames by drawing further left.
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, left - 0, y, 36);

		} else if (step < 4) {
			short left = GameScreen.centerX;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, left - 13, y, 36);
			// The clip must be reset before the banner is drawn, or the banner would be cut to the
			// 13x13 frame window.
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.loadingIconImage, cx + 7, y, 33);

		} else if (step < 6) {
			short left = GameScreen.centerX;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, left - 26, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.loadingIconImage, cx - 7, y, 33);
			int shotX = cx;
			graphics.setClip(shotX - 6, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, shotX - 0, y, 36);

		} else if (step < 8) {
			short left = GameScreen.centerX;
			graphics.setClip(left - 6, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, left - 39, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.loadingIconImage, cx + 7, y, 33);
			int shotX = cx;
			graphics.setClip(shotX, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, shotX - 13, y, 36);

		} else if (step < 10) {
			graphics.drawImage(GameScreen.loadingIconImage, cx, y, 33);
			int shotX = cx;
			graphics.setClip(shotX, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, shotX - 26, y, 36);

		} else if (step < 12) {
			ActionEvent.busy = true;
			int shotX = cx;
			graphics.setClip(shotX, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, shotX - 39, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);

			int sx = cx;
			int sy = cy - 9;
			if (ActionEvent.wasShown) {
				if (step == 10) {
					ActionEvent.queueHpChange(ActionEvent.savedValue);
					if (ActionEvent.audioOn)
						GameScreen.startScreenJitter(5);
				}
				graphics.drawImage(GameScreen.bombImages[0], sx, sy, 3);
			}

		} else if (step < 14) {
			int sx = cx;
			int sy = cy - 9;
			if (ActionEvent.wasShown)
				graphics.drawImage(GameScreen.bombImages[1], sx, sy, 3);

		} else {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		// Reset on every path, including the final frame, so no sprite clip carries over into
		// later drawing on this Graphics.
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void drawArrowVolley(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey7 != CheckTable.values[7])
			return;
		int x = state[1];

		int y = state[2];

		if (GameScreen.currentState == 11) {
			x += GameScreen.originX;
			y += GameScreen.originY;
		}

		short step = state[3];

		// Stacked banners sit arrowH apart, which is 6 px less than the image height, so they
		// overlap; with a 20 px banner the upper two stand on cy-14 and cy-28.
		int arrowH = GameScreen.loadingIconImage.getHeight() - 6;

		int cx = x + 12;
		int cy = y - 4;

		if (step < 2) {

			// In the first two steps the volley is drawn only in state 12; other states show
			// nothing until step 2.
			if (GameScreen.currentState == 12) {
				int screenRight = GameScreen.centerX;
				int arrowY = y;
				graphics.drawImage(GameScreen.loadingIconImage, screenRight, arrowY,
						33);

				int ax = GameScreen.centerX - 3;
				arrowY = cy - arrowH;
				graphics.drawImage(GameScreen.loadingIconImage, ax, arrowY, 33);

				ax = GameScreen.centerX + 4;
				arrowY = cy - arrowH * 2;
				graphics.drawImage(GameScreen.loadingIconImage, ax, arrowY, 33);
				short left = GameScreen.centerX;

				int top = cy;
				graphics.setClip(left, top - 13, 13, 13);
				graphics.drawImage(GameScreen.smokeImage, left - 0, top, 36);
			}

		} else if (step < 4) {
			short left = GameScreen.centerX;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, left - 13, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.loadingIconImage, cx + 7, y, 33);
			graphics.drawImage(GameScreen.loadingIconImage, cx + 7 - 2, cy - arrowH,
					33);
			graphics.drawImage(GameScreen.loadingIconImage, cx + 7 - 4, cy - arrowH
					* 2, 33);

		} else if (step < 6) {
			short left = GameScreen.centerX;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, left - 26, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.loadingIconImage, cx - 7, y, 33);
			graphics.drawImage(GameScreen.loadingIconImage, cx - 7, cy - arrowH, 33);
			graphics
					.drawImage(GameScreen.loadingIconImage, cx - 7 + 3, cy - arrowH
							* 2, 33);

			int ax = cx;
			int ay = cy;
			graphics.setClip(ax - 6, ay - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, ax - 0, ay, 36);

		} else if (step < 8) {
			short left = GameScreen.centerX;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, left - 13, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.loadingIconImage, cx + 7, y, 33);
			graphics.drawImage(GameScreen.loadingIconImage, cx + 7 - 2, cy - arrowH,
					33);
			graphics.drawImage(GameScreen.loadingIconImage, cx + 7 - 4, cy - arrowH
					* 2, 33);

		} else if (step < 10) {
			short left = GameScreen.centerX;
			graphics.setClip(left, y - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, left - 26, y, 36);
			graphics.setClip(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(GameScreen.loadingIconImage, cx - 7, y, 33);
			graphics.drawImage(GameScreen.loadingIconImage, cx - 7, cy - arrowH, 33);
			graphics
					.drawImage(GameScreen.loadingIconImage, cx - 7 + 3, cy - arrowH
							* 2, 33);

			int ax = cx;
			int ay = cy;
			graphics.setClip(ax - 6, ay - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, ax - 0, ay, 36);

		} else if (step < 12) {
			ActionEvent.busy = true;
			int ax = cx;
			int ay = cy;

			// The clip starts at ax, not ax-6 as in earlier steps, so this frame sits 6 px right
			// of them.
			graphics.setClip(ax, ay - 13, 13, 13);
			graphics.drawImage(GameScreen.smokeImage, ax - 26, ay, 36);

		} else if (step < 26) {
			ActionEvent.busy = true;
			if (step == 14 || step == 18 || step == 22 || step == 26) {
				ActionEvent.frameCounter = GameScreen.randomInt() % 12;
				ActionEvent.slotCount = GameScreen.randomInt() % 14;
			}

			if (ActionEvent.wasShown) {
				if (step == 18) {
					ActionEvent.queueHpChange(ActionEvent.savedValue);
					if (ActionEvent.audioOn)
						GameScreen.startScreenJitter(5);
				}

				int effX = cx + ActionEvent.frameCounter;
				int effY = cy - 18 + ActionEvent.slotCount;

				if ((step & 3) == 0 || (step & 3) == 1)
					graphics.drawImage(GameScreen.bombImages[0], effX, effY,
							3);
				else
					graphics.drawImage(GameScreen.bombImages[1], effX, effY,
							3);
			}

		} else {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void drawSpikeRow(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey7 != CheckTable.values[7])
			return;
		int x = state[1];

		int y = state[2];

		if (GameScreen.currentState == 11) {
			x += GameScreen.originX;
			y += GameScreen.originY;
		}

		short step = state[3];
		int imgH = GameScreen.lightingImages[0].getHeight();

		int cx = x + 12;
		int cy = y;
		int px = cx;
		int py = cy;
		int idx = 0;

		if (step < 20) {
			ActionEvent.busy = true;
			// The shake is requested on each of the first 20 steps. Step 20 then sets shaking to
			// false.
			shake(400);

			if ((step & 3) != 0 && (step & 3) != 1) {
				graphics.drawImage(GameScreen.lightingImages[1], px, py, 33);
				graphics.drawImage(GameScreen.cloudImages[0], px, cy - imgH + 4,
						33);
			} else {
				graphics.drawImage(GameScreen.lightingImages[0], px, py, 33);
				graphics.drawImage(GameScreen.cloudImages[0], px, cy - imgH + 2,
						33);
			}

		} else if (step < 30) {
			GameScreen.shaking = false;
			int clipX = cx - 6;
			// Steps 20-23 show frame 0, 24-25 frame 1, 26-27 frame 2 and 28-29 frame 3.
			if (step < 24)
				idx = 0;
			else if (step < 26)
				idx = 1;
			else if (step < 28)
				idx = 2;
			else if (step < 30)
				idx = 3;

			graphics.setClip(clipX, py - 13, 13, 13);
			// The strip holds 13-pixel frames side by side. The 13x13 clip shows one frame, and
			// shifting the image left by idx*13 picks which one; idx 2 draws it 26 px left so its
			// third frame falls in the clip.
			graphics.drawImage(GameScreen.smokeImage, clipX - idx * 13, py, 36);

		} else if (step < 34) {
			if (ActionEvent.wasShown) {
				if (step == 30) {
					ActionEvent.queueHpChange(ActionEvent.savedValue);
					if (ActionEvent.audioOn)
						GameScreen.startScreenJitter(5);
				}

				int ex = cx;
				int ey = cy - 18;
				if ((step & 3) == 0 || (step & 3) == 1)
					graphics.drawImage(GameScreen.bombImages[0], ex, ey, 3);
				else
					graphics.drawImage(GameScreen.bombImages[1], ex, ey, 3);
			}

		} else {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void drawSpikeRows(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey2 != CheckTable.values[2])
			return;

		short step = state[3];
		int imgH = GameScreen.lightingImages[0].getHeight();

		int cx = 0;
		int cy = 0;
		int idx = 0;
		int effectStage = 0;

		if (step < 20) {
			shake(400);
			// Every element of targetUnits is cast to Unit, so anything else in the vector throws
			// ClassCastException. Inactive units are skipped.
			for (int i = 0; i < GameScreen.targetUnits.size(); i++) {
				Unit unit;
				unit = (Unit) GameScreen.targetUnits.elementAt(i);

				if (unit.active) {
					// Sprites stand on a point 12 px right of and 24 px below the unit's pixel
					// position, shifted by the current origin.
					cx = unit.pixelX + GameScreen.originX + 12;
					cy = unit.pixelY + GameScreen.originY + 24;

					if ((step & 3) != 0 && (step & 3) != 1) {
						graphics.drawImage(GameScreen.lightingImages[1], cx, cy,
								33);
						graphics.drawImage(GameScreen.cloudImages[0], cx, cy
								- imgH + 4, 33);

					} else {
						graphics.drawImage(GameScreen.lightingImages[0], cx, cy,
								33);
						graphics.drawImage(GameScreen.cloudImages[0], cx, cy
								- imgH + 2, 33);
					}
				}
			}

		} else if (step < 30) {
			GameScreen.shaking = false;
			for (int i = 0; i < GameScreen.targetUnits.size(); i++) {
				Unit unit;
				unit = (Unit) GameScreen.targetUnits.elementAt(i);

				if (unit.active) {
					// The extra -6 moves the 13-pixel clip window left so the frame is centred on
					// the unit's sprite column.
					cx = unit.pixelX + GameScreen.originX + 12 - 6;
					cy = unit.pixelY + GameScreen.originY + 24;

					if (step < 24)
						idx = 0;
					else if (step < 26)
						idx = 1;
					else if (step < 28)
						idx = 2;
					else if (step < 30)
						idx = 3;

					graphics.setClip(cx, cy - 13, 13, 13);
					graphics.drawImage(GameScreen.smokeImage, cx - idx * 13, cy,
							36);
				}
			}

		} else {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void drawScreenFlash(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey6 != CheckTable.values[6])
			return;

		short step = state[3];
		GameScreen.lightingImages[0].getHeight();

		int cx = 0;
		int cy = 0;
		int idx = 0;
		int effectStage = 0;

		// Blank the screen on alternate early frames to produce a flash
		if (step == 1 || step == 3 || step == 5) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
		}
		// Fires on exactly one step, after the third black fill; the effect keeps running until
		// step 36.
		if (step == 6) {
			GameScreen.startScreenJitter(10);
		}
		if (step == 36) {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void runTargetFocusEffect(Graphics graphics, short[] state) {
		if (GameScreen.integrityKey1 != CheckTable.values[1])
			return;

		short step = state[3];

		int cx = 0;
		int cy = 0;
		int idx = 0;
		int effectStage = 0;

		// The target unit becomes the selected unit on the first call only; the effect then just
		// counts frames until step 10 removes it.
		if (step == 0) {
			Unit.setSelectedUnit(ActionEvent.targetUnit);
			ActionEvent.busy = true;
			if (ActionEvent.wasShown)
				ActionEvent.queueHpChange(ActionEvent.savedValue);
		}

		if (step == 10) {
			ActionEvent.busy = false;
			ActionEvent.effects.removeElement(state);
		}

		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		state[3]++;
	}

	public final void paintEnding(Graphics graphics) {
		if (GameScreen.integrityKey6 != CheckTable.values[6])
			return;
		paintScrollingText(graphics);
	}

	public final void paintSaveSlotScreen(Graphics graphics) {
		if (GameScreen.integrityKey7 != CheckTable.values[7])
			return;
		clearScreen(graphics);
		int cx = 0;
		int cy = 0;

		Object unitData = null;

		String title;

		if (GameScreen.currentState == 22) {
			title = TextResources.getString(1);
		} else {
			title = TextResources.getString(2);
		}

		drawPanel2(graphics, cx, cy, GameScreen.screenWidth, GameScreen.itemLineHeight + 3, 1);

		graphics.setColor(0x00FFFFFF);
		graphics.drawString(title, GameScreen.centerX, cy + 3, Graphics.HCENTER
				| Graphics.TOP);

		int headerH = GameScreen.itemLineHeight + 5;
		// Leftover height after the header, four text lines and 20 px of padding is split in half
		// so the block sits centred. With screenHeight 208, itemLineHeight 15 and lineHeight 16,
		// headerH is 20, topSpace 104, and rows start at 72.
		int topSpace = GameScreen.screenHeight - headerH - GameScreen.lineHeight * 4 - 20;
		int extra = topSpace >> 1;

		// On screens too short for the block the rows start right under the header instead of
		// above it.
		if (extra < 0)
			extra = 0;
		int rowY = headerH + extra;

		// selectedIndex counts from 0 but is shown counting from 1. It also indexes saveSlotInfo, so
		// it must be a valid row.
		String header = TextResources.getStringWithArg(91, String
				.valueOf(GameScreen.selectedIndex + 1));
		graphics.drawString(header, GameScreen.centerX, rowY, Graphics.HCENTER
				| Graphics.TOP);

		graphics.drawImage(GameScreen.arrowIconImages[2], 5, rowY
				+ (GameScreen.lineHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
		graphics.drawImage(GameScreen.arrowIconImages[3], GameScreen.screenWidth - 5, rowY
				+ (GameScreen.lineHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);

		rowY += GameScreen.lineHeight + 3;

		drawPanel2(graphics, cx, rowY, GameScreen.screenWidth, GameScreen.lineHeight * 3 + 6, 1);

		graphics.setColor(0x00FFFFFF);
		// A nonzero entry [0] selects the two-line view. Entry [1] is added to string id 112 and
		// entry [2] fills string 35. A zero entry shows string 92 alone.
		if (GameScreen.saveSlotInfo[GameScreen.selectedIndex][0] != 0) {
			rowY += 3 + (GameScreen.lineHeight >> 1);
			graphics.drawString(TextResources
					.getString(112 + GameScreen.saveSlotInfo[GameScreen.selectedIndex][1]),
					GameScreen.centerX, rowY, Graphics.HCENTER
							| Graphics.TOP);

			rowY += GameScreen.lineHeight;
			String needText = TextResources.getStringWithArg(35, String
					.valueOf(GameScreen.saveSlotInfo[GameScreen.selectedIndex][2]));

			graphics.drawString(needText, GameScreen.centerX, rowY,
					Graphics.HCENTER | Graphics.TOP);

		} else {
			rowY += GameScreen.lineHeight;
			String needText = TextResources.getString(92);
			graphics.drawString(needText, GameScreen.centerX, rowY,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	public final void paintLoadingBar(Graphics graphics) {
		if (GameScreen.integrityKey7 != CheckTable.values[7])
			return;
		clearScreen(graphics);
		int w = 100;
		int h = 8;
		int startX = 0;

		int startY = 0;

		String title = TextResources.getString(20);

		if (GameScreen.currentState == 20)
			title = TextResources.getString(21);

		// Centres the 100 px bar horizontally; the label sits 10 px below baseY with its bottom on
		// the bar's top.
		startX = (GameScreen.screenWidth - w) >> 1;
		startY = GameScreen.baseY + 10;

		if (GameScreen.portraitImages[0] != null) {
			graphics.drawImage(GameScreen.portraitImages[0], startX, startY,
					Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor(0xffffff);
			// The label starts 53 px right of the bar's left edge, beside the image drawn at
			// startX.
			graphics.drawString(title, startX + 50 + 3, startY,
					Graphics.BOTTOM | Graphics.LEFT);

		} else {
			graphics.setColor(0xffffff);
			graphics.drawString(title, GameScreen.centerX, startY,
					Graphics.BOTTOM | Graphics.HCENTER);
		}

		startY += 2;
		graphics.setColor(0x6ecc);
		// Three nested fills: a 104x8 outer frame, a 102x6 light inner area, and the progress fill
		// inset by 2 on each side.
		graphics.fillRect(startX - 2, startY, w + 4, h);

		graphics.setColor(0xeef0f1);
		graphics.fillRect(startX - 1, startY + 1, w + 2, h - 2);

		graphics.setColor(0x6ecc);
		// progress is used directly as a pixel width, so 0 to 100 spans the inner bar; larger
		// values draw past its right end.
		graphics.fillRect(startX, startY + 2, GameScreen.progress, h - 4);
	}



    static Image empty2;



    static Image[] bannis;
    static Image[] cmdop;
    static Image puce2;
    static Image[] banpos;



    static Image cldownback;

    static Image[] MAP_LAYERS;



    public static int _cdwn;

















    public static boolean _vpad_sow;
    public static byte _subState;





    private static int _menuItemCount;
    private static short[] _itemHeights;
    private static short[] _itemTops;
    private static String[][] itemLines;
    private static byte[] itemNumbers;
    private static int _scrollY;
    private static int listContentHeight;
    private static int listBoxWidth;
    private static int _listHeight;
    private static int listBoxX;
    private static int _listY;
    private static String[][] descLines;
    private static int descBoxWidth;
    private static int descBoxHeight;
    private static int descBoxX;
    private static int descBoxY;
    private static int descScrollY;
    private static int descTextHeight;




    // each method returns early when its value differs from the matching CheckTable.values entry
    public static int _DD0 = 56637;
    public static int _DD1 = 19415;
    public static int _DD2 = 37781;
    public static int _DD3 = 8548;
    public static int _DD4 = 36475;
    public static int _DD5 = 50282;
    public static int _DD6 = 55305;
    public static int _DD7 = 13990;

    // ------------------------------------------------------------------
    // UI helpers: translate physical keycodes into GameScreen bitmasks and
    // provide query/consume methods.
    // ------------------------------------------------------------------

    private final int keyToMask(int keyCode) {
        if (_DD4 != CheckTable.values[4])
            return 0;
        switch (keyCode) {
            // The two soft key codes map to their own bits, apart from the direction and fire
            // bits.
            case -7: return 2048;
            case -6: return 1024;
            case KEY_POUND: return 524288;
            case KEY_STAR: return 262144;
            case KEY_NUM0: return 32;
            case KEY_NUM1: return 64;
            // Digit keys are tested before getGameAction, so 2, 8, 4, 6 and 5 set the same bits as
            // UP, DOWN, LEFT, RIGHT and FIRE.
            case KEY_NUM2: return 1;
            case KEY_NUM3: return 128;
            case KEY_NUM4: return 4;
            case KEY_NUM5: return 16;
            case KEY_NUM6: return 8;
            case KEY_NUM7: return 256;
            case KEY_NUM8: return 2;
            case KEY_NUM9: return 512;
            default: 
            {
                int game = getGameAction(keyCode);
                switch (game) {
                case UP: return 1;
                case LEFT: return 4;
                case RIGHT: return 8;
                case DOWN: return 2;
                case FIRE: return 16;
                default: return 0;
                }
            }
        }
    }

    public final String keyLabel(int mask) {
        if (_DD6 != CheckTable.values[6])
            return null;
        int kcode = 0;
        switch (mask) {
            case 1: kcode = KEY_NUM2; break;
            case 2: kcode = KEY_NUM8; break;
            case 4: kcode = KEY_NUM4; break;
            case 8: kcode = KEY_NUM6; break;
            case 16: kcode = KEY_NUM5; break;
            case 32: kcode = KEY_NUM0; break;
            case 64: kcode = KEY_NUM1; break;
            case 128: kcode = KEY_NUM3; break;
            case 256: kcode = KEY_NUM7; break;
            case 512: kcode = KEY_NUM9; break;
            // Masks with no number key, such as soft keys, star, pound or combined bits, pass 0 to
            // getKeyName.
            default: break;
        }
        return getKeyName(kcode);
    }

    public final void keyPressed(int keyCode) {
        if (_DD6 != CheckTable.values[6])
            return;
        // While waiting, only the star key is acted on: it ends the wait and sets musicRetryDelay to 60. Every
        // other key is dropped without being recorded.
        if (screenSuspended) {
            if (keyCode == KEY_STAR) {
                screenSuspended = false;
                musicRetryDelay = 60;
            }
            return;
        }
        int m = keyToMask(keyCode);
        registerPress(m);
        checkCheatInput(keyCode, m);
    }

    public final void registerPress(int mask) {
        if (_DD3 != CheckTable.values[3])
           return;
        // heldKeys holds keys while they are down. pendingPresses keeps each press until consumePressed consumes
        // it. lastPressedKey remembers only the latest press and its time, for isHeldLong.
        lastPressedKey = mask;
        lastPressTime = System.currentTimeMillis();
        heldKeys |= mask;
        pendingPresses |= mask;
    }

    public final void clearKeys() {
        if (_DD5 != CheckTable.values[5])
            return;
        pendingPresses = 0;
        heldKeys = 0;
        lastPressedKey = 0;
    }

    public final boolean consumePressed(int mask) {
        if (_DD7 != CheckTable.values[7])
            return false;
        // Reports a press once and clears it, even if the key was already released before this
        // poll.
        boolean ret = (pendingPresses & mask) != 0;
        pendingPresses &= ~mask;
        return ret;
    }

    public final boolean isHeldLong(int mask) {
        if (_DD6 != CheckTable.values[6])
            return false;
        boolean bRet;
        // A long press counts only for the most recently pressed mask, held at least 400 ms.
        // Pressing another key restarts the timing for that key.
        if (lastPressedKey == mask) {
            if (System.currentTimeMillis() - lastPressTime >= 400L) {
                bRet = true;
            } else
                bRet = false;
        } else
            bRet = false;

        return bRet;
    }

    public final void keyReleased(int keyCode) {
        if (_DD7 != CheckTable.values[7])
            return;
        registerRelease(keyToMask(keyCode));
    }

    public final void registerRelease(int mask) {
        if (_DD6 != CheckTable.values[6])
            return;
        // Releasing some other key leaves the latch alone. pendingPresses is not touched, so a short tap
        // is still seen by consumePressed.
        if (mask == lastPressedKey) {
            lastPressedKey = 0;
        }
        heldKeys &= ~mask;
    }

    // collects key masks and checks them against the cheat words in cheatCodes
    public final void checkCheatInput(int keyCode, int keyMask) 
    {
    if (_DD5 != CheckTable.values[5])
        return;
        // Appends the mask as decimal digits, so a word in cheatCodes is the digit strings of its key
        // masks run together: pressing 5 then 2 adds "16" then "1". Keys that map to no mask
        // append "0".
        cheatInput.append(keyMask);
        String typedKeys = cheatInput.toString();
        boolean keepBuffer = false;
        for (int n = 0; n < cheatCodes.length; n++) {
            if (typedKeys.equals(cheatCodes[n])) {
                switch (n) {
                    case 0:
                        if (currentState == 11 && Unit.emptySlot == 0) {
                            ActionEvent.queueMessage(
                                    6,
                                    TextResources.getString(93) + TextResources.getString(94), 2, 0, 16777215, 16776960);
                            int _n = Unit.allUnits.size();
                            Unit u;
                            for (int o = 0; o < _n; o++) {
                                if ((u = (Unit) Unit.allUnits.elementAt(o)).active && u.variant == 2) {
                                    ActionEvent.queueDrawCommand5(3, u.pixelX, u.pixelY + 24, 0, u.typeId);
                                }
                            }
                        }
                        break;
                    case 1:
                        if ((currentState == 7) && (menuType == 2)) {
                            ActionEvent.queueMessage(
                                    6,
                                    TextResources.getString(93) + TextResources.getString(95), 2, 0,
                                    16777215,
                                    16776960);
                            allowAll = true;
                        }
                        break;
                }
            } else if (cheatCodes[n].startsWith(typedKeys)) {
                keepBuffer = true;
            }
        }
        // The buffer survives only while some word still starts with it. After a full match it is
        // cleared unless a longer word shares that prefix.
        if (!keepBuffer)
            cheatInput = new StringBuffer();
    }

    // bottom info box with the scrolling text and the speaker's name tag or portrait
    public final void drawDialogBox(Graphics g, int x, int y, boolean wideLayout) 
    {
    if (_DD0 != CheckTable.values[0])
        return;
        // y is the box's bottom edge. The box is two text lines plus 10 pixels tall and is drawn
        // upward from there.
        int _n = 2 * lineHeight;
        _n += 10;
        y -= _n;
        if (Unit.speaker != null) {
            final boolean bluePanel = (Unit.speaker.variant == 2) ? false : true;
            // Speakers of variant 2 get palette 0, all others palette 1. While sliding, the box is
            // inset by fadeTimer on every side.
            drawPanel2(g, 0 + fadeTimer, y + fadeTimer, screenWidth - (fadeTimer << 1), _n - (fadeTimer << 1), bluePanel ? 1 : 0);
        } else {
            drawNestedBox(g, 0 + fadeTimer, y + fadeTimer, screenWidth - (fadeTimer << 1), _n - (fadeTimer << 1), 11711154, 16777164);
        }
        if (fadeTimer != 0) return;

        int xLeft = 0;
        int lineColor = 0;
        if (Unit.speaker == null) {
            xLeft = 5;
            lineColor = 6697728;
        } else {
            if (wideLayout) {
                xLeft = 5;
            } else if (Unit.speaker.variant == 2) {
                xLeft = 5;
            } else {
                xLeft = screenWidth - textWidth - 5;
            }
            lineColor = 16777215;
        }
        int length = TextResources.nameStrings.length;
        int textLineY = y + 5;
        if (textFadeOn)
            lineColor = blendColor(13158, lineColor, textFadeValue, 16);
        // Shows visibleLines lines from scrollPos, stopping early at the end of nameStrings.
        for (int n = scrollPos; n < scrollPos + visibleLines && n < length; n++) {
            g.setColor(lineColor);
            g.drawString(TextResources.nameStrings[n], xLeft, textLineY, Graphics.LEFT | Graphics.TOP);
            textLineY += lineHeight;
        }
        if (Unit.speaker == null)
            return;
        // no name tag or portrait in the wide layout
        if (wideLayout)
            return;
        // A mark of -1 means a name tag above the box instead of a portrait: on the right for
        // variant 2, on the left otherwise.
        if (Unit.speaker.mark == -1) {
            int cx, cy;
            int w = font.stringWidth(Unit.speaker.name);
            if (Unit.speaker.variant == 2) {
                cx = screenWidth - w - 2;
                cy = y - lineHeight - 2;
                g.setColor(15842492);
                g.fillRect(cx - 1, cy - 1, w + 2 + 2, lineHeight + 1 + 2);
                g.setColor(11220020);
                g.fillRect(cx, cy, w + 2, lineHeight + 1);
            } else {
                cx = 2;
                cy = y - lineHeight - 2;
                g.setColor(12245223);
                g.fillRect(cx - 1, cy - 1, w + 2 + 2, lineHeight + 1 + 2);
                g.setColor(4879773);
                g.fillRect(cx, cy, w + 2, lineHeight + 1);
            }
            g.setColor(16777215);
            g.drawString(Unit.speaker.name, cx + 1, cy + 1, 0);
        } else {
            int ptY = y + _n - 3;
            // Portraits are loaded on first use and cached in portraitImages by mark.
            if (portraitImages[Unit.speaker.mark] == null) {
                portraitImages[Unit.speaker.mark] = loadImage(
                        new StringBuffer().append("portraits").append(Unit.speaker.mark).toString());
            }
            if (Unit.speaker.variant == 2) {
                int ptX = screenWidth - 3;
                g.drawImage(portraitImages[Unit.speaker.mark],
                        ptX, ptY,
                        Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                g.drawImage(portraitImages[Unit.speaker.mark],
                        3, ptY,
                        Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }

    public final void drawCursor(Graphics g, int cx, int cy) {
         if (_DD0 != CheckTable.values[0])
             return;
        drawCursorImage(g, cx, cy, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawCursorImage(Graphics g, int x, int y, int flags) {
        if (_DD1 != CheckTable.values[1])
            return;
        // targetMode takes priority over _vpad_sow. Only images 0 and 1 use flags; the others are
        // always centred 12 pixels right of and below x, y.
        if (targetMode) {
            if (blinkOn) {
                g.drawImage(mapCursorImages[3],
                        x + 12,
                        y + 12, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(mapCursorImages[4],
                        x + 12,
                        y + 12, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            if (_vpad_sow) {
                g.drawImage(mapCursorImages[2], x + 12, y + 12, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                if (blinkOn) {
                    g.drawImage(mapCursorImages[0], x, y, flags);
                } else {
                    g.drawImage(mapCursorImages[1], x, y, flags);
                }
            }
        }
    }

    private static final void resetDialog() {
        if (_DD0 != CheckTable.values[0])
            return;
        _menuItemCount = 0;
        _itemHeights = null;
        _itemTops = null;
        itemLines = null;
        itemNumbers = null;
        _scrollY = 0;
        listContentHeight = 0;
        listBoxWidth = centerX;
        // Defaults: the list is centerX wide and centred in the remaining width. Example: width
        // 176 and centerX 120 give x 28.
        listBoxX = (screenWidth - listBoxWidth) >> 1;

        descLines = null;
        descBoxWidth = centerX - 4;
        // The description box defaults to a third of the screen height, 2 pixels above the bottom.
        // Example: height 208 gives a 69-high box at y 137.
        descBoxHeight = screenHeight / 3;
        descBoxX = 2;
        descBoxY = screenHeight - descBoxHeight - 2;
        descScrollY = 0;
        descTextHeight = 0;
        selectedIndex = 0;

    }

    // a negative argument keeps the default value
    private static final void setupList(
            int xMenu,
            int requestedY, int taw,
            int itH,
            String[] itemTexts,
            byte[] numbersPerItem,
            int requestedDescX, int requestedDescY,
            int descWidth,
            int descHeight,
            String[] descTexts) {
        if (_DD2 != CheckTable.values[2])
            return;
        resetDialog();

        // Example with screenHeight 208: without descriptions the list is 166 high at y 21; with
        // them it is 131 high at y 2, leaving room for the description box below.
        if (descTexts == null) {
            _listHeight = screenHeight * 4 / 5;
            _listY = (screenHeight - _listHeight) >> 1;
        } else {
            _listHeight = screenHeight * 2 / 3 - 7;
            _listY = 2;
        }
        if (taw >= 0)
            listBoxWidth = taw;

        if (itH >= 0)
            _listHeight = itH;

        if (xMenu >= 0)
            listBoxX = xMenu;

        if (requestedY >= 0)
            _listY = requestedY;

        if (descWidth >= 0)
            descBoxWidth = descWidth;

        if (descHeight >= 0)
            descBoxHeight = descHeight;

        if (requestedDescX >= 0)
            descBoxX = requestedDescX;

        if (requestedDescY >= 0)
            descBoxY = requestedDescY;

        // Must run after the overrides: items are wrapped to listBoxWidth, so a width passed
        // in as taw has to be set first.
        setListItems(itemTexts,
                numbersPerItem
        );

        // Clamp after the items are measured so the list box is never taller than its content.
        // listContentHeight holds the summed height in pixels.
        if (_listHeight > listContentHeight) {
            _listHeight = listContentHeight;

        }

        // Runs last because descriptions are wrapped to descBoxWidth, which may have been
        // overridden above.
        setDescriptions(descTexts);
    }

    private static final void setListItems(String[] itemTexts, byte[] numbersPerItem) {
        if (_DD3 != CheckTable.values[3])
            return;
        if (itemTexts == null) {
            itemLines = null;
            return;
        }
        _menuItemCount = itemTexts.length;
        _itemTops = new short[_menuItemCount];
        _itemHeights = new short[_menuItemCount];
        itemLines = new String[_menuItemCount][];

        short hauteur = 0;
        listContentHeight = 0;

        for (int n = 0; n < _menuItemCount; n++) {
            itemLines[n] = TextResources.wrapText(itemTexts[n], listBoxWidth, font);
            int _n = itemLines[n].length;
            // Heights and tops are running sums of wrapped line counts times itemLineHeight. With itemLineHeight
            // 12 and items of 2 and 3 lines, heights are 24 and 36, tops 0 and 24, total 60. The
            // sums are shorts, so they stay below 32768 pixels.
            _itemHeights[n] = (short) (_n * itemLineHeight);
            _itemTops[n] = hauteur;

            hauteur += _itemHeights[n];
        }

        listContentHeight = hauteur;

        // Flags are kept only when there is exactly one per item; otherwise none are drawn.
        if (numbersPerItem != null && numbersPerItem.length != itemTexts.length) {
            itemNumbers = null;
            return;
        }
        itemNumbers = numbersPerItem;

    }

    private static final void setDescriptions(String[] descTexts) {
        if (_DD7 != CheckTable.values[7])
            return;
        if (descTexts == null) {
            descTextHeight = 0;
            descLines = null;
            return;
        }

        descLines = new String[descTexts.length][];
        for (int n = 0; n < descTexts.length; n++) {
            // Wrapped 4 pixels narrower than the box, matching the 2-pixel inset the text is drawn
            // at.
            descLines[n] = TextResources.wrapText(
                    descTexts[n], descBoxWidth - 4, font);
        }
        resetDescriptionScroll();
    }

    private static void resetDescriptionScroll() {
        if (_DD3 != CheckTable.values[3])
            return;
        System.currentTimeMillis();

        if (descLines == null || descLines.length <= 0) {
            return;
        }

        descScrollY = 0;

        int _n = descLines[0].length;
        // Falls back to the first description when there is no list, only one description, or the
        // selection has no matching description.
        if (itemLines == null || descLines.length <= 1 || selectedIndex >= descLines.length) {
            // no entries or just one, use descLines[0]
            descTextHeight = (_n * itemLineHeight);
        } else {
            // use descLines[selectedIndex]
            _n = descLines[selectedIndex].length;
            descTextHeight = (_n * itemLineHeight);
        }
    }

    // moves the selection up, scrolling through entries taller than the list
    private static final void scrollListUp() {
        if (_DD3 != CheckTable.values[3])
            return;
        if (itemLines == null)
            return;
        // Going back from the first entry wraps to the last and scrolls so its bottom meets the
        // list's bottom edge.
        if (selectedIndex <= 0) {
            selectedIndex = (byte) (_menuItemCount - 1);
            if (_menuItemCount > 1) {
                _scrollY = _itemTops[selectedIndex] + _itemHeights[selectedIndex] - _listHeight;
            }
            return;
        }
        // A selected entry at least as tall as the list is scrolled up in 3-pixel steps until its
        // top is in the upper half; only then does the selection move.
        if (_itemHeights[selectedIndex] >= _listHeight && _itemTops[selectedIndex] < _scrollY + (_listHeight >> 1)) {
            _scrollY -= 3;
            return;
        }
        if (_itemHeights[selectedIndex - 1] > _listHeight) {
            if (_scrollY > _itemTops[selectedIndex - 1] - (_listHeight >> 1) - 3) {
                _scrollY = _itemTops[selectedIndex] - (_listHeight >> 1) - 3;
            }
        } else if (_itemTops[selectedIndex - 1] < _scrollY) {
            _scrollY = _itemTops[selectedIndex - 1];
        }
        selectedIndex--;
        resetDescriptionScroll();
    }

    // moves the selection down, scrolling through entries taller than the list
    private static final void scrollListDown() {
        if (_DD0 != CheckTable.values[0])
            return;
        if (itemLines == null)
            return;
        // A selected entry taller than the list is scrolled down in 3-pixel steps before the
        // selection moves to the next one.
        if (_itemHeights[selectedIndex] > _listHeight
                && _itemTops[selectedIndex] + _itemHeights[selectedIndex] > _scrollY + (_listHeight >> 1)) {
            _scrollY += 3;
            return;
        }
        // Going on from the last entry wraps to the first and jumps the scroll to its top.
        if (selectedIndex >= _menuItemCount - 1) {
            selectedIndex = 0;
            _scrollY = _itemTops[selectedIndex];
            return;
        }
        if (_itemHeights[selectedIndex + 1] >= _listHeight) {
            if (_scrollY < _itemTops[selectedIndex + 1] - (_listHeight >> 1) + 3) {
                _scrollY = _itemTops[selectedIndex + 1] - (_listHeight >> 1) + 3;
            }
        } else if (_itemTops[selectedIndex + 1] + _itemHeights[selectedIndex + 1] > _scrollY + _listHeight) {
            _scrollY = _itemTops[selectedIndex + 1] + _itemHeights[selectedIndex + 1] - _listHeight;
        }
        selectedIndex++;
        resetDescriptionScroll();
    }

    private static final void drawMenuFrame(Graphics g) {
    if (_DD4 != CheckTable.values[4])
        return;
        g.translate(-itemOffset, -fadeTimer);
        if (itemLines != null) {
            drawItemList(g, listBoxX, _listY, listBoxWidth, _listHeight);
        }
        if (descLines != null) {
            drawDescription(g, selectedIndex, descBoxX, descBoxY, descBoxWidth, descBoxHeight);
        }

        g.translate(itemOffset, fadeTimer);
        // Drawing the parts leaves the clip on the last box, so the full-screen clip is restored
        // here.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (fadeTimer > 0) {
            // Slide-in offsets shrink by 40 pixels per frame and stop at 0. Example: 100 becomes
            // 60, 20, 0. drawDialogBox skips its text while fadeTimer is nonzero.
            fadeTimer -= 40;
            if (fadeTimer < 0)
                fadeTimer = 0;
        }
        if (itemOffset > 0) {
            itemOffset -= 40;
            if (itemOffset < 0)
                itemOffset = 0;
        }
    }

    private static void drawDescription(
            Graphics g,
            int i,
            int x,
            int y,
            int w,
            int descAreaHeight) {
        if (_DD1 != CheckTable.values[1])
            return;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g,
                x - 1, y - 1, w + 1, descAreaHeight + 1);

        // The frame is drawn under the full-screen clip first, because it lies one pixel outside
        // the text area clipped here. descAreaHeight is the box height.
        g.setClip(x, y, w, descAreaHeight);

        if (descLines == null) {
            return;
        }
        if (i >= descLines.length)
            return;
        if (i < 0)
            return;

        String[] s;
        if ((s = descLines[i]) == null) {
            return;
        }

        g.setFont(font);
        g.setColor(16777215);
        y -= descScrollY;
        for (int n = 0; n < s.length; n++) {
            g.drawString(s[n], x + 2, y, Graphics.TOP | Graphics.LEFT);
            y += itemLineHeight;
        }
    }

    private static final void drawItemList(Graphics g,
            int xcoord,
            int ycoord,
            int listAreaWidth,
            int hauteur) {
        if (_DD3 != CheckTable.values[3])
               return;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g,
                xcoord - 1, ycoord - 1, listAreaWidth + 1, hauteur + 1);
        g.setClip(xcoord, ycoord, listAreaWidth, hauteur);

        int itemLineY = ycoord - _scrollY;
        int visibleBottom = _scrollY + hauteur;
        int xMenu = xcoord + 4;

        g.setColor(16777215);
        int itemTop = 0;

        g.setFont(font);
        int _n;

        for (int n = 0; n < _menuItemCount; n++) {
            _n = itemLines[n].length;
            int itemHeight = _itemHeights[n];
            // Entries wholly above the scroll offset are skipped, but itemLineY still advances so later
            // entries land in the right place.
            if (itemTop + itemHeight < _scrollY) {
                itemLineY += itemHeight;
                itemTop += itemHeight;
                continue;
            }
            // Stops once an entry starts below the visible window.
            if (itemTop > visibleBottom)
                break;
            if (n == selectedIndex) {
                g.setColor(15885602);
                g.fillRect(xcoord + 1, itemLineY, listAreaWidth - 2, itemHeight);
                g.setColor(16777215);
            } else {
                g.setColor(16777215);
            }
            if (menuType == 12 ||
                    Unit.emptySlot == 3 ||
                    Unit.emptySlot == 6) {
                // grey out entries whose bit the unit does not have
                Unit u = null;
                if (menuType == 12)
                    u = campUnit;
                if (Unit.emptySlot == 3 || Unit.emptySlot == 6)
                    u = Unit.selected;

                if (u != null) {
                    // itemIdAt(n) is used only when itemList has one entry per list item. Items
                    // whose weapon mask is 64 are never greyed. When both conditions hold,
                    // Unit.selected replaces campUnit.
                    if (itemList != null && itemList.size() == _menuItemCount) {
                        byte cc = itemIdAt(n);
                        if(!u.canUseWeaponClass(Unit.getWeaponMask(cc))) {
                            if(Unit.getWeaponMask(cc)!=64)
                                g.setColor(10526880);
                        }
                    }
                }
            }
            for (int o = 0; o < _n; o++) {
                if (o == 0 && itemNumbers != null) {
                    // The flag value is drawn right-aligned on the entry's first line only.
                    g.drawString("" + itemNumbers[n], xcoord + listAreaWidth - 3, 
                            itemLineY, Graphics.RIGHT | Graphics.TOP);
                }
                g.drawString(itemLines[n][o], xMenu, itemLineY, Graphics.TOP | Graphics.LEFT);
                itemLineY += itemLineHeight;
            }
            itemTop += itemHeight;
        }
        // The scroll bar appears only when the content is taller than the list box.
        if (hauteur < listContentHeight) {
            drawNarrowScrollBar(g, xcoord, ycoord, listAreaWidth, hauteur);
        }
    }

    private static final void drawNarrowScrollBar(Graphics g, int xcoord, int ycoord, int listAreaWidth, int visibleHeight) {
        if (_DD5 != CheckTable.values[5])
            return;
        if (listContentHeight == 0) return;

        final byte _scrollerBarWidth = 3;
        int offX = 0;
        int x = xcoord + listAreaWidth + 1 + offX;

        int y = ycoord;
        int hauteur = visibleHeight;
        g.setClip(x - 1, y - 2, _scrollerBarWidth + 2, hauteur + 4);
        drawFrame(g,
                x - 1, y - 1, _scrollerBarWidth, hauteur + 1);

        g.setClip(x, y, _scrollerBarWidth - 1, hauteur);

        // thumb position and length in proportion to the list's total height
        int thumbOffset = _scrollY * hauteur / listContentHeight;
        int thumbLength = (visibleHeight * hauteur / listContentHeight) + 1;
        y += thumbOffset;
        g.setColor(12245223);
        g.fillRect(x, y, _scrollerBarWidth - 1, thumbLength);
    }

    public static final void paintArrow(Graphics g, int y) {
        if (_DD6 != CheckTable.values[6])
            return;
        // _____________________________________
        // DRAW SELECT LARROW and RARROW
        // _____________________________________
        int cw = 0;
        int ch = 0;
        if (arrows != null) {
            // The arrow image is a strip of four equal frames. Clipping to one cell and shifting
            // the image left by frame * cw shows that frame. y is the arrows' bottom edge.
            cw = arrows.getWidth() / 4;
            ch = arrows.getHeight();
        }
        if (leftArrowOn) {
            g.setClip(0, y - ch, cw, ch);
            g.drawImage(arrows,
                    0 - leftIconFrame * cw,
                    y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightArrowOn) {
            g.setClip(screenWidth - cw, y - ch, cw, ch);
            g.drawImage(arrows,
                    screenWidth - cw - rightIconFrame * cw,
                    y, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // blends fromColor towards toColor by blendStep / max, channel by channel
    public static final int blendColor(int fromColor, int toColor, int blendStep, int max) {
        if (_DD0 != CheckTable.values[0])
            return 0;
        // 0 and max return the end colours exactly, without rounding.
        if (blendStep == 0) {
            return fromColor;
        }
        if (blendStep == max) {
            return toColor;
        }
        int red = fromColor & 0x00FF0000;
        int green = fromColor & 0x0000FF00;
        int blue = fromColor & 0x000000FF;
        // Each channel difference is scaled and then masked, dropping the fraction that division
        // leaves in the lower channel's bits. Example: blendColor(0x000000, 0xFFFFFF, 8, 16) gives
        // 0x7F7F7F.
        return ((((toColor & 0x00FF0000) - red) * blendStep / max & 0x00FF0000) + red)
                | ((((toColor & 0x0000FF00) - green) * blendStep / max & 0x0000FF00) + green)
                | (((toColor & 0x000000FF) - blue) * blendStep / max + blue);
    }


    // variant
    // 0 = red palette
    // 1 = blue palette
    public static final void drawPanel2(
            Graphics g, int x, int y, int w, int h, int variant) {
            if (_DD5 != CheckTable.values[5])
                return;
            int[] paletteColors = {
                    6820140,
                    9903427,
                    11220020,
                    15842492,
                    2642811,
                    3629705,
                    4879773,
                    12245223
            };
            // Four colours per palette, so only variants 0 and 1 index inside paletteColors.
            int paletteStart = variant * 4;

            int dox = x;
            int doy = y;
            // Example: h 40 gives 10 rows of colour 0, then 10 of colour 1, with colour 2 showing
            // below.
            final int quarterHeight = h >> 2;
            // middle look
            g.setColor(paletteColors[paletteStart + 2]);
            g.fillRect(dox, doy, w, h);
            // top quarter
            g.setColor(paletteColors[paletteStart]);
            g.fillRect(dox, doy, w, quarterHeight);
            // second quarter
            doy += quarterHeight;
            g.setColor(paletteColors[paletteStart + 1]);
            g.fillRect(dox, doy, w, quarterHeight);
            // double lines full length
            g.setColor(paletteColors[paletteStart + 3]);
            int xw = x + 1;
            int xy = y + 1;
            g.drawRect(xw, xy, w - 2, h - 3);
            xw++;
            xy++;
            g.drawRect(xw, xy, w - 4, h - 5);
            // corner image in each corner
            g.drawImage(cornerImage, x, y, 0);
            g.drawImage(cornerImage, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(cornerImage, x + w, y, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(cornerImage, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
        }





   // Each key has to match its entry in CheckTable.values, otherwise the guarded method does nothing.























   public static String[] pakNames;
   public static byte[][] pakData;














































   public final void drawTextPanel(Graphics graphics, int x, int y, int width, int height) {
      if (integrityKey0 != CheckTable.values[0]) return;
      int boxHeight = height;
      int boxX = x;
      int boxY = y;
      // The panel always spans screenWidth from boxX.
      drawPanel(graphics, boxX, boxY, screenWidth, boxHeight);
      
      if (keepHeader) {
         // Anchor 40 (BOTTOM|RIGHT) puts the image's bottom-right corner at the right screen edge
         // and the panel's bottom.
         graphics.drawImage(arrowIconImages[1], screenWidth, boxY + boxHeight, 40);
      }
      
      int textX = boxX + 9;
      int textY = boxY + 1;
      
      if (TextResources.nameStrings == null) return;
      
      int totalLines = TextResources.nameStrings.length;
      graphics.setColor(0xFFFFFF);
      
      // Draws at most visibleLines names starting at scrollPos, stopping after the last name.
      for (int i = scrollPos; i < scrollPos + visibleLines && i < totalLines; i++) {
         graphics.drawString(TextResources.nameStrings[i], textX, textY, 20);
         textY += lineHeight;
      }
   }

   public final void drawButton(Graphics graphics, String  label, int x, int y, int width, int height, boolean highlighted) {
      if (integrityKey3 != CheckTable.values[3]) return;
      if (y + height > screenHeight) {
         y = screenHeight - height;
      }

      int minWidth = font.stringWidth(label) + 2;
      // Widening happens before the x clamp so a button grown for its label is still pulled back
      // on screen.
      if (minWidth > width) {
         width = minWidth;
      }

      if (x + width > screenWidth) {
         x = screenWidth - width;
      }

      int fillColor;
      int borderColor;
      if (highlighted) {
         fillColor = 4879773;
         borderColor = 12245223;
      } else {
         fillColor = 3368550;
         borderColor = 10526884;
      }

      graphics.setColor(fillColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(borderColor);
      graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
      // Anchor 17 (TOP|HCENTER) centres the label, one pixel right of centre and one pixel down
      // from the top.
      graphics.drawString(label, x + (width >> 1) + 1, y + 1, 17);
   }

   public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      if (integrityKey7 != CheckTable.values[7]) return;
      graphics.setColor(4879773);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(12245223);
      graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
   }

   public static final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
      if (integrityKey4 != CheckTable.values[4]) return;
      graphics.setColor(4879773);
      // The fill reaches one pixel beyond the outline on every side. drawRect covers width + 1
      // pixels, hence width + 3.
      graphics.fillRect(x - 1, y - 1, width + 3, height + 3);
      graphics.setColor(12245223);
      graphics.drawRect(x, y, width, height);
   }

   public static final void drawBar(Graphics g, int y, int height) {
      if (integrityKey0 != CheckTable.values[0]) return;
      // Starting 5 pixels left and 10 pixels wider pushes the side bevels off screen, leaving only
      // the top and bottom edges.
      drawBeveledBox(g, -5, y, screenWidth + 10, height);
   }

   public static final void drawBeveledBox(Graphics graphics, int x, int y, int width, int height) {
      if (checkValue5 != CheckTable.values[5]) return;
      graphics.setColor(4879773);
      // Three layers: a 1-pixel outer edge, a 2-pixel ring in the second colour, then the first
      // colour inside. Boxes under 6 pixels lose the inner layers.
      graphics.fillRect(x, y, width, height);
      graphics.setColor(12245223);
      graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
      graphics.setColor(4879773);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
   }

   public static final void drawNestedBox(Graphics graphics, int x, int y, int width, int height, int innerColor, int outerColor) {
      if (integrityKey4 != CheckTable.values[4]) return;
      graphics.setColor(outerColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(innerColor);
      graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
      graphics.setColor(outerColor);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
   }

   public static final void fillScreen(Graphics graphics, int color) {
      if (integrityKey2 != CheckTable.values[2]) return;
      graphics.setColor(color);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   public static final void clearScreen(Graphics graphics) {
      if (integrityKey2 != CheckTable.values[2]) return;
      graphics.setColor(13158);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   public static final int randomRange(int min, int max) {
      if (integrityKey6 != CheckTable.values[6]) return 0;
      int value;
      if ((value = random.nextInt()) < 0) {
         value = -value;
      }

      // Requires max >= min. The result then lies in min..max inclusive, e.g. randomRange(2, 5)
      // takes value % 4 + 2.
      return value % (max - min + 1) + min;
   }

   public static final int randomInt() {
      if (integrityKey0 != CheckTable.values[0]) return 0;
      return random.nextInt();
   }

   public static final Image loadImage(String name) {
      if (integrityKey7 != CheckTable.values[7]) return null;
      Image image = null;

      try {
         byte data[];
         // Pak entries take precedence over JAR files of the same name. Any failure returns null.
         if ((data = findResource(new StringBuffer().append(name).append(".png").toString())) == null) {
            image = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
         } else {
            image = Image.createImage(data, 0, data.length);
         }
      } catch (Exception ex) {
         new StringBuffer().append("error  ").append(name).toString();
      }

      return image;
   }

   public static final Image loadTintedImage(String name, int colorIndex) {
      if (integrityKey0 != CheckTable.values[0]) return null;
      byte[] imageData = null;

      try {
         imageData = findResource(new StringBuffer().append(name).append(".png").toString());
      } catch (Exception ex) {
      }

      if (imageData == null) {
         imageData = readPngData(name);
      }

      // The palette is changed in a copy so the cached pak bytes stay untinted for later loads.
      byte[] copy = new byte[imageData.length];
      System.arraycopy(imageData, 0, copy, 0, imageData.length);
      TextResources.recolorPngPalette(copy, colorIndex);
      return Image.createImage(copy, 0, copy.length);
   }

   public static final void loadResourceTable(String name, boolean skip, int index) throws Exception {
      if (integrityKey3 != CheckTable.values[3]) return;
      if (skip) {
         return;
      } else {
         // /1.pak layout: a short count, then count pairs of UTF name and short size, then the
         // data blocks in the same order. It is loaded once; later calls return while pakNames is
         // set.
         if (pakNames == null) {
            pakNames = null;
            InputStream stream = GameMIDlet.instance.getClass().getResourceAsStream("/1.pak");
            DataInputStream in;
            short count;
            pakNames = new String[count = (in = new DataInputStream(stream)).readShort()];
            int i = 0;
            int[] sizes = new int[count];

            for(; i < count; ++i) {
               pakNames[i] = in.readUTF();
               sizes[i] = in.readShort();
            }

            pakData = (byte[][])null;
            pakData = new byte[pakNames.length][];

            for(i = 0; i < count; ++i) {
               pakData[i] = new byte[sizes[i]];
               in.readFully(pakData[i]);
            }

            in.close();
         }

      }
   }

   public static final byte[] findResource(String name) throws Exception {
      if (checkValue5 != CheckTable.values[5]) return null;
      if (pakNames == null) {
         return null;
      } else {
         int count = pakNames.length;

         for(int i = 0; i < count; ++i) {
            // Exact, case-sensitive match on the bare name without a leading slash. The cached
            // array itself is returned, not a copy.
            if (name.equals(pakNames[i])) {
               return pakData[i];
            }
         }

         return null;
      }
   }

   public static final InputStream openResource(String name) throws Exception {
      if (integrityKey0 != CheckTable.values[0]) return null;
      byte[] data;
      // Pak first, then the JAR path with a leading slash added.
      return (data = findResource(name)) == null ? GameMIDlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()) : new ByteArrayInputStream(data);
   }

   public static final int readFully(byte[] data, InputStream stream) throws Exception {
      if (integrityKey2 != CheckTable.values[2]) return 0;
      int bytesRead = 0;
      int remaining = data.length;

      byte[] buffer = new byte[512];
      // Reads chunks of at most 512 bytes until data is full or the stream ends. The return value
      // is below data.length only at end of stream.
      while (remaining > 0) {
         int chunkSize;
         if (remaining > 512) {
            chunkSize = 512;
         } else {
            chunkSize = remaining;
         }

         int read;
         if ((read = stream.read(buffer, 0, chunkSize)) < 0) {
            break;
         }

         System.arraycopy(buffer, 0, data, bytesRead, read);
         bytesRead += read;
         remaining -= read;
      }

      return bytesRead;
   }

   public static final byte[] readPngData(String name) {
      if (integrityKey0 != CheckTable.values[0]) return null;
      // Files larger than 10000 bytes are cut off at that size.
      byte[] buffer = new byte[10000];

      try {
         InputStream stream = GameMIDlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".png").toString());
         int bytesRead = readFully(buffer, stream);
         stream.close();
         byte[] result = new byte[bytesRead];
         System.arraycopy(buffer, 0, result, 0, bytesRead);
         buffer = result;
      } catch (Exception ex) {
      }

      return buffer;
   }
   
   public static final byte[] readRecord(String recordName, int recordId) throws Exception {
      if (integrityKey2 != CheckTable.values[2]) return null;
      RecordStore store;
      int count;
      if ((count = (store = RecordStore.openRecordStore(recordName, true)).getNumRecords()) == 0) {
         store.closeRecordStore();
         return null;
      } else {
         // Slot recordId is record ID recordId + 1. An ID not present makes getRecord throw.
         byte[] record;
         try {
            record = store.getRecord(recordId + 1);
         } finally {
            store.closeRecordStore();
         }
         return record;
      }
   }
   
   public static final void writeRecord(String recordName, int recordId, byte[] data) throws Exception {
      if (integrityKey4 != CheckTable.values[4]) return;
      RecordStore store;
      int count;
      // RMS record IDs start at 1, so slot n is stored as ID n+1. A short store is padded with
      // empty records so the data lands at that ID, e.g. 1 record and recordId 3 adds IDs 2 and 3
      // empty, then the data as ID 4. This relies on IDs being assigned in order with none
      // deleted.
      if ((count = (store = RecordStore.openRecordStore(recordName, true)).getNumRecords()) <= recordId) {
         for(int i = count; i < recordId; ++i) {
            store.addRecord((byte[])null, 0, 0);
         }

         store.addRecord(data, 0, data.length);
      } else {
         store.setRecord(recordId + 1, data, 0, data.length);
      }

      store.closeRecordStore();
   }
   
   /**
    * The write order here is the save format. loadState reads the same fields in the same order
    * and types, so any field added or moved must change both.
    */
   public final byte[] saveState() throws Exception {
      if (integrityKey4 != CheckTable.values[4]) return null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(bytes)).writeByte(Unit.player.gridX);
      out.writeByte(Unit.player.gridY);
      out.writeBoolean(hiddenTrailFound);
      out.writeBoolean(bossTalkPending);
      out.writeBoolean(allConvertedTalkPending);
      out.writeByte(counter);
      out.writeShort(bonus);
      // scriptStep is an int but stored as one byte, so values outside -128..127 do not survive a
      // save.
      out.writeByte(scriptStep);
      out.writeInt(ActionEvent.doneMask);
      out.writeByte(campStage);
      out.writeByte(turnNumber);
      out.writeInt(Unit.budget);
      out.writeInt(ActionEvent.usedMask);
      out.writeInt(ActionEvent.claimedMask);
      // Counts are single signed bytes. A list of 128 or more entries reads back negative, so
      // loadState skips its loop and parses the remaining bytes out of step. The same holds for
      // allUnits, items and skills.
      out.writeByte(Unit.storageItems.size());
      int i = 0;
      int count = Unit.storageItems.size();

      for(byte[] entry; i < count; out.writeByte(entry[1])) {
         entry = (byte[])Unit.storageItems.elementAt(i);
         out.writeByte(entry[0]);
         ++i;
      }

      out.writeByte(Unit.allUnits.size());
      i = 0;
      count = Unit.allUnits.size();

      while(true) {
         if (i >= count) {
            byte[] result = bytes.toByteArray();
            out.close();
            return result;
         }

         Unit unit = (Unit)Unit.allUnits.elementAt(i);
         out.writeByte(unit.typeId);
         out.writeByte(unit.jobType);
         out.writeByte(unit.level);
         out.writeByte(unit.expPoints);
         out.writeByte(unit.variant);
         out.writeByte(unit.attack);
         out.writeByte(unit.speedStat);
         out.writeByte(unit.armor);
         out.writeByte(unit.magicStat);
         out.writeByte(unit.maxHitPoints);
         out.writeByte(unit.hitPoints);
         out.writeByte(unit.luckStat);
         out.writeByte(unit.movePoints);
         out.writeByte(unit.weaponId);
         out.writeInt(unit.weaponClassMask);
         out.writeByte(unit.flags);
         out.writeBoolean(unit.active);
         out.writeByte(unit.gridX);
         out.writeByte(unit.gridY);
         out.writeByte(unit.bonusA);
         out.writeByte(unit.skillStat);
         out.writeByte(unit.bonusB);
         out.writeByte(unit.aiBehavior);
         out.writeShort(unit.attackCount);
         out.writeByte(unit.items.size());

         byte[] pair;
         int j;
         for(j = 0; j < unit.items.size(); ++j) {
            pair = (byte[])unit.items.elementAt(j);
            out.writeByte(pair[0]);
            out.writeByte(pair[1]);
         }

         out.writeByte(unit.skills.size());

         for(j = 0; j < unit.skills.size(); ++j) {
            pair = (byte[])unit.skills.elementAt(j);
            out.writeByte(pair[0]);
            out.writeByte(pair[1]);
         }

         ++i;
      }
   }

   public final void loadState(byte[] data) throws Exception {
      if (integrityKey4 != CheckTable.values[4]) return;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      // Existing units and lists are cleared before reading. If the data is short and a read
      // throws EOFException, whatever was loaded so far remains.
      Unit.clearAll(true);
      Unit.player.gridX = in.readByte();
      Unit.player.gridY = in.readByte();
      hiddenTrailFound = in.readBoolean();
      bossTalkPending = in.readBoolean();
      allConvertedTalkPending = in.readBoolean();
      counter = in.readByte();
      bonus = in.readShort();
      scriptStep = in.readByte();
      ActionEvent.doneMask = in.readInt();
      campStage = in.readByte();
      turnNumber = in.readByte();
      Unit.budget = in.readInt();
      ActionEvent.usedMask = in.readInt();
      ActionEvent.claimedMask = in.readInt();
      int shopCount = in.readByte();

      int count;
      for(count = 0; count < shopCount; ++count) {
         byte[] entry = new byte[]{in.readByte(), in.readByte()};
         Unit.storageItems.addElement(entry);
      }

      count = in.readByte();

      for(int x = 0; x < count; ++x) {
         Unit unit;
         (unit = new Unit((byte)0)).typeId = in.readByte();
         unit.jobType = in.readByte();
         unit.level = in.readByte();
         unit.expPoints = in.readByte();
         unit.variant = in.readByte();
         unit.attack = in.readByte();
         unit.speedStat = in.readByte();
         unit.armor = in.readByte();
         unit.magicStat = in.readByte();
         unit.maxHitPoints = in.readByte();
         unit.hitPoints = in.readByte();
         unit.luckStat = in.readByte();
         unit.movePoints = in.readByte();
         unit.weaponId = in.readByte();
         unit.weaponClassMask = in.readInt();
         unit.flags = in.readByte();
         unit.active = in.readBoolean();
         unit.gridX = in.readByte();
         unit.gridY = in.readByte();
         unit.bonusA = in.readByte();
         unit.skillStat = in.readByte();
         unit.bonusB = in.readByte();
         unit.aiBehavior = in.readByte();
         unit.attackCount = in.readShort();

         int j = in.readByte();

         int k;
         for(k = 0; k < j; ++k) {
            byte[] item = new byte[]{in.readByte(), in.readByte()};
            unit.items.addElement(item);
         }

         j = in.readByte();

         for(k = 0; k < j; ++k) {
            byte[] skill = new byte[]{in.readByte(), in.readByte()};
            unit.skills.addElement(skill);
         }

         // baseMove is not saved, so it is rebuilt from the stored movePoints.
         unit.baseMove = unit.movePoints;
         unit.updateName();
         unit.updateJobName(unit.jobType);
         Unit.assignVisualType(unit);
         // A stored weapon whose status bit the unit lacks is reset to 0.
         if (!unit.canUseWeaponClass(Unit.getWeaponMask(unit.weaponId))) {
            unit.weaponId = 0;
         }

         Unit.updateSprites(unit);
         Unit.updatePixelPosition(unit);
         Unit.allUnits.addElement(unit);
      }

      // Slots are rebuilt once, after every unit is in allUnits.
      Unit.rebuildUnitSlots();
      in.close();
   }

   public final byte[] saveSettings() throws Exception {
      if (checkValue5 != CheckTable.values[5]) return null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(bytes)).writeBoolean(battleScenesOn);
      out.writeBoolean(musicOn);
      out.writeBoolean(tutorialOn);

      byte[] row;
      for(int i = 0; i < 3; ++i) {
         out.writeByte((row = saveSlotInfo[i])[0]);
         out.writeByte(row[1]);
         out.writeByte(row[2]);
      }

      row = bytes.toByteArray();
      out.close();
      return row;
   }

   public final void loadSettings(byte[] data) throws Exception {
      if (integrityKey0 != CheckTable.values[0]) return;
      // Null means no saved settings, so current values stay.
      if (data == null) {
         return;
      } else {
         DataInputStream in;
         battleScenesOn = (in = new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
         musicOn = in.readBoolean();
         tutorialOn = in.readBoolean();

         // saveSlotInfo must already hold three rows of at least three bytes; they are filled in
         // place.
         for(byte i = 0; i < 3; ++i) {
            saveSlotInfo[i][0] = in.readByte();
            saveSlotInfo[i][1] = in.readByte();
            saveSlotInfo[i][2] = in.readByte();
         }

         in.close();
      }
   }

   public final byte commandCode(String label) {
      if (integrityKey1 != CheckTable.values[1]) return 0;
      // Maps the three known labels to 0, 1 and 2, and others to -1. A failed key check also
      // returns 0.
      if (label.equals(TextResources.strings[6])) return 0;
      if (label.equals(TextResources.strings[9])) return 1;
      if (label.equals(TextResources.strings[8])) return 2;
      return -1;
   }

   public final void clearSoftKeys() {
      if (integrityKey1 != CheckTable.values[1]) return;
      if (leftCommand != null) {this.removeCommand(leftCommand); leftCommand = null;}
      if (rightCommand != null) {this.removeCommand(rightCommand); rightCommand = null;}
      leftArrowOn = false;
      rightArrowOn = false;
   }

   public final void setSoftKeys(String leftLabel, String rightLabel) {
      if (integrityKey7 != CheckTable.values[7]) return;
      clearSoftKeys();
      // Only the flags and codes are set here. A null label leaves that side's arrow off and its
      // previous scroll code unchanged.
      if (leftLabel != null) {
         leftArrowOn = true;
         leftIconFrame = commandCode(leftLabel);
      }
      if (rightLabel != null) {
         rightArrowOn = true;
         rightIconFrame = commandCode(rightLabel);
      }
   }

   // -------------------- Digit drawing --------------------
   public static final void drawNumber(Graphics graphics, int x, int y, String text) {
      if (checkValue5 != CheckTable.values[5]) return;
      // Glyph index persists across characters; an unknown character repeats the previous glyph.
      int glyph = -1;
      if (text != null && !text.equals("")) {
         int drawX = x;
         int drawY = y;
         int length = text.length();

         for(int idx = 0; idx < length; ++idx) {
            // Subtracting '0' maps digits to 0-9. '/' gives -1 (glyph 10), '-' gives -3 (glyph 11)
            // and '~' gives 78 (glyph 12).
            int ch = text.charAt(idx) - 48;
            graphics.setClip(drawX, drawY, 5, 8);
            if (ch >= 0 && ch < 10) {
               glyph = ch;
            } else if (ch == -1) {
               glyph = 10;
            } else if (ch == -3) {
               glyph = 11;
            } else if (ch == 78) {
               glyph = 12;
            }

            // glyph stays -1 until a known character appears, so leading unknown characters are
            // skipped without advancing drawX.
            if (glyph >= 0) {
               // digitFontImage is a strip of 5-pixel cells. Shifting it left by glyph*5 under the 5x8
               // clip shows one cell, e.g. glyph 3 draws the image at drawX - 15.
               graphics.drawImage(digitFontImage, drawX - glyph * 5, drawY, 20);
               drawX += 5;
            }
         }

         // The clip stays on the Graphics after return, so it is reset to the full screen. Null or
         // empty text never changes the clip.
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   public final int textWidth(String text) {
      if (integrityKey1 != CheckTable.values[1]) return 0;
      // Matches the 5-pixel advance in drawNumber, but counts every character, including leading
      // ones drawNumber skips. Null or empty text gives -1, not 0.
      return text == null || text.equals("") ? -1 : text.length() * 5;
   }

   public final void commandAction(Command cmd, Displayable displayable) {
      if (integrityKey4 != CheckTable.values[4]) return;
      if (cmd == leftCommand) {
         registerPress(1024);
         return;
      }
      if (cmd == rightCommand) {
         registerPress(2048);
         return;
      }
      // Any command other than the two soft keys only clears loopRunning.
      loopRunning = false;
   }

















    static Image logoImage;


    static Image[] faceImages;




    static Image barImage;



    static Image[] weaponImages;
    static Image[] numberImages;

    static Image[] skillImages;
    static Image[] itemImages;
    static Image[] terrainImages;
    public Image[] leftFrames = new Image[13];
    public Image[] rightFrames = new Image[13];

    public Image[] hitFrames = new Image[13];


    public static boolean running;


    public static int offsetX;
    public static int offsetY;
    public static int blinkCounter;
























    public static boolean battleConfirmed;
    public static byte previousChapter;
















    /**
     * Per slot: byte 0 marks it as used, byte 1 is the campStage and byte 2 is the turn.
     */

    // Keys compared against CheckTable; on a mismatch the guarded methods do nothing.
    public static int checkKey0 = 56637;





    public static int checkKey7 = 13990;


    public final boolean rollHit(Unit attacker, Unit defender) {
        if (checkKey2 != CheckTable.values[2]) {
            return false;

        }
        boolean hit = false;
        int roll = randomRange(1, 100);
        // Weapon slot 2 never misses, whatever the roll.
        if (attacker.getWeaponSlot() == 2) {
            hit = true;

        } else if (roll <= Unit.getHitDifference(attacker, defender)) {
            hit = true;

        }

        return hit;
    }

    public final void focusUnit(Unit unit) {
        if (checkKey0 != CheckTable.values[0]) {
            return;

        }
        byte[] entry;
        if (unit != null && unit.skills.size() > 0) {
            Unit.selected = unit;
            // Only the first item entry is checked. When its count byte is zero or below, the
            // entry is announced and removed.
            if ((entry = (byte[]) unit.skills.elementAt(0)) != null && entry[1] <= 0) {
                ActionEvent.queueMessage(6, new StringBuffer().append(TextResources.getString(entry[0] + 166)).append(TextResources.getString(86)).toString(), 2, 0, 16777215, -1);
                unit.removeSkillEntry(entry);
            }
        }
        // Runs even when the unit is null or has no items: the marker and camera go to the unit.
        Unit.setSelectedUnit(unit);
    }

    public final boolean rollCritical(Unit unit) {
        if (checkKey4 != CheckTable.values[4]) {
            return false;

        }
        boolean critical = false;
        // Shield or siege equipment rules out a critical before any roll is made.
        if (unit.hasStarfallEquipped() || unit.hasMeteorEquipped()) {
            return false;

        } else {
            // While the player has no control (battleActive false, as in scripted fights), state 11
            // always counts as a critical.
            if (!battleActive) {
                if (currentState == 11) {
                    return true;

                }
            }

            int roll = this.randomRange(1, 100);
            // Weapon slot 2 rolls against critRate. Every other slot rolls against
            // Unit.getCritRate.
            if (unit.getWeaponSlot() == 2) {
                if (roll <= unit.skillStat) {
                    critical = true;

                }
            } else if (roll <= Unit.getCritRate(unit)) {
                critical = true;

            }

        }
        return critical;
    }

    public final void showBossEncounterDialog(Unit attacker, Unit defender) {
        if (checkKey1 != CheckTable.values[1]) {
            return;

        }
        // The flag is cleared for any boss encounter, so in chapters without a dialog here the
        // flag is used up silently.
        if (bossTalkPending) {
            if (attacker.isBossType() || defender.isBossType()) {
                if (campStage == 0) {
                    this.showDialogue(96, 9);
                }
                if (campStage == 1) {
                    this.showDialogue(97, 27);
                }
                if (campStage == 2) {
                    this.showDialogue(100, 43);
                }
                if (campStage == 4) {
                    this.showDialogue(98, 66);
                }
                if (campStage == 5) {
                    this.showDialogue(98, 78);
                }
                if (campStage == 8) {
                    this.showDialogue(100, 97);
                }
                if (campStage == 9) {
                    this.showDialogue(100, 105);
                }
                bossTalkPending = false;

            }
        }
    }

    public final boolean hasBattleEnded(Unit unit, int damageTotal) {
        if (checkKey1 != CheckTable.values[1]) {
            return false;

        }
        boolean ended = false;
        // The side effects on ActionEvent are the real result. A falling variant-2 unit keeps the
        // battle going and marks the enemy as defeated. Any other falling unit stops the battle
        // and leaves enemyDefeated as it was.
        if (unit.hitPoints + damageTotal <= 0) {
            if (unit.variant != 2) {
                ActionEvent.battleContinues = false;

            } else {
                ActionEvent.battleContinues = true;
                ActionEvent.enemyDefeated = true;
            }
            ended = true;

        } else {
            ActionEvent.battleContinues = true;
            ActionEvent.enemyDefeated = false;

        }

        return ended;
    }

    public final boolean isAttackValid(Unit attacker, Unit defender, boolean forced) {
        if (checkKey5 != CheckTable.values[5]) {
            return false;

        }
        boolean valid = false;
        // The forced flag bypasses all checks below, including the ally test.
        if (forced) {
            valid = true;

        } else if (isAlly(attacker, defender)) {
            valid = false;

        } else if (defender.getWeaponSlot() == 2) {
            return false;

        } else if (defender.hasMeteorEquipped() || defender.hasStarfallEquipped()) {
            return false;

        } else if (attacker.hasMeteorEquipped() || attacker.hasStarfallEquipped()) {
            return false;

        } else {
            // The two Unit lookups on defender.weaponId give the lower and upper bound for the
            // Manhattan distance. With bounds 1 and 2, a target one step across and one step down
            // (distance 2) is valid.
            int minRange = Unit.getMinRange(defender.weaponId);
            int maxRange = Unit.getMaxRange(defender.weaponId);
            int distanceX = Math.abs(attacker.gridX - defender.gridX);
            int distanceY = Math.abs(attacker.gridY - defender.gridY);
            if (distanceX + distanceY >= minRange && distanceX + distanceY <= maxRange) {
                valid = true;

            } else {
                valid = false;

            }

        }
        return valid;
    }

    public final void finishAttack(boolean autoBattle, Unit attacker, Unit defender) {
        if (checkKey3 != CheckTable.values[3]) {
            return;

        }
        int spare = 0;
        int eventX = 15;
        if (screenWidth > 176) {
            // Centres the event point on screens wider than 176. For a width of 240, eventX is 15
            // + (64 >> 1) = 47.
            eventX += screenWidth - 176 >> 1;
        }
        int eventY = baseY + 18;
        showBossEncounterDialog(attacker, defender);
        int attackerTotal = 0;
        int defenderTotal = 0;
        int rounds = 1;
        if (autoBattle) {
            rounds = 20;
        }
        int attackerHits = 1;
        int defenderHits = 1;
        if (attacker.hasDoubleStrikeEquipped()) {
            attackerHits = 2;
        }
        if (defender.hasDoubleStrikeEquipped()) {
            defenderHits = 2;
        }
        // Each round runs up to four strike groups in this order: attacker, defender counter,
        // attacker follow-up if faster, defender follow-up if faster. Reordering them changes who
        // can land the finishing blow.
        for (int round = 0; round < rounds; round++) {
            for (int hit = 0; hit < attackerHits; hit++) {
                attackerTotal += this.queueCombatEvent(attacker, defender, eventX, eventY, true);
                // A weapon-slot-2 attacker queues exactly one event and leaves the battle flagged
                // as continuing with no defeat, so no counter is ever queued.
                if (attacker.getWeaponSlot() == 2) {
                    ActionEvent.battleContinues = true;
                    ActionEvent.enemyDefeated = false;
                    return;

                }
                // The running total, not the single hit, is tested. The battle ends once unit.hitPoints
                // plus the total reaches zero or below: hitPoints 12 with a total of -12 ends it, while
                // -11 does not. Ammo itself is not changed here.
                if (this.hasBattleEnded(defender, attackerTotal)) {
                    return;

                }
            }
            // With autoBattle the forced flag skips every check in isAttackValid, so the defender
            // always counters, even an ally or an out-of-range one.
            if (this.isAttackValid(attacker, defender, autoBattle)) {
                for (int hit = 0; hit < defenderHits; hit++) {
                    defenderTotal += this.queueCombatEvent(defender, attacker, eventX, eventY, true);
                    if (this.hasBattleEnded(attacker, defenderTotal)) {
                        return;

                    }
                }
            }
            if (Unit.isFasterThan(attacker, defender)) {
                for (int hit = 0; hit < attackerHits; hit++) {
                    attackerTotal += this.queueCombatEvent(attacker, defender, eventX, eventY, true);
                    if (this.hasBattleEnded(defender, attackerTotal)) {
                        return;

                    }
                }
            }
            // The defender's follow-up also needs a valid counter. The attacker's follow-up above
            // needs only speed.
            if (Unit.isFasterThan(defender, attacker) && this.isAttackValid(attacker, defender, autoBattle)) {
                for (int hit = 0; hit < defenderHits; hit++) {
                    defenderTotal += this.queueCombatEvent(defender, attacker, eventX, eventY, true);
                    if (this.hasBattleEnded(attacker, defenderTotal)) {
                        return;

                    }
                }
            }
        }
    }

    public final void applyToTargets(Unit unit, Vector targets) {
        if (checkKey2 != CheckTable.values[2]) {
            return;

        }
        if (targets != null && targets.size() > 0) {
            // The main exchange always uses Unit.selected, not the unit passed in. If no parent is
            // set yet, the first target becomes the opponent.
            if (Unit.selected.parent == null) {
                Unit.selected.parent = (Unit) targets.elementAt(0);
            }
            this.finishAttack(false, Unit.selected, Unit.selected.parent);
            int spare = 0;
            int eventY = baseY + 18;
            Object spareTarget = null;
            // Every target then also gets a passive event at a fixed x of 15.
            for (int index = 0; index < targets.size(); index++) {
                this.queueCombatEvent(unit, (Unit) targets.elementAt(index), 15, eventY, false);
            }
            return;
        }
    }

    public final int queueCombatEvent(Unit attacker, Unit defender, int eventX, int eventY, boolean active) {
        if (checkKey0 != CheckTable.values[0]) {
            return 0;

        }
        // A unit with weaponId 0 queues no event at all, not even a miss.
        if (attacker.weaponId == 0) {
            return 0;

        }
        boolean critical = false;
        int spare = 0;
        if (active) {
            // A critical roll is only made for active events. A critical always counts as a hit,
            // and a miss yields damage 0.
            critical = this.rollCritical(attacker);
        }
        boolean hit;
        if (critical) {
            hit = true;

        } else {
            hit = this.rollHit(attacker, defender);
        }

        int damage = 0;
        if (hit) {
            damage = Unit.getNetDamage(attacker, defender, critical);
        }

        Object spareEvent = null;
        ActionEvent event;
        // Only active strikes consume skill slot 0 and use event type 28. Passive ones use type
        // 29.
        if (active) {
            attacker.consumeSkill(0);
            event = new ActionEvent((byte) 28);
        } else {
            event = new ActionEvent((byte) 29);
        }

        ActionEvent.activeEvents.addElement(event);
        event.value = damage;
        event.unit = attacker;
        event.target = defender;
        event.showFlag = hit;
        event.playAudio = critical;
        event.kindCode = (byte) attacker.getWeaponSlot();
        ActionEvent.pointX = eventX;
        ActionEvent.pointY = eventY;
        // In state 19 the two units face each other on one row. A variant-2 attacker takes the
        // right-hand side.
        if (currentState == 19) {
            if (attacker.variant == 2) {
                attacker.pixelX = screenWidth - eventX;
                defender.pixelX = eventX;
                attacker.pixelY = eventY;
                defender.pixelY = eventY;
            } else {
                attacker.pixelX = eventX;
                defender.pixelX = screenWidth - eventX;
                attacker.pixelY = eventY;
                defender.pixelY = eventY;
            }
        }
        return damage;
    }

    public final void setState(byte state) {
        if (checkKey1 != CheckTable.values[1]) {
            return;

        }
        targetMode = false;
        switch (Unit.emptySlot) {
            case 14:
                targetMode = false;
                break;
            default:
                break;
        }
        this.clearKeys();
        this.clearSoftKeys();
        // The previous state is saved before it is overwritten, and keys and soft keys are cleared
        // before the new state sets its own.
        Unit.lastSlot = Unit.emptySlot;
        Unit.emptySlot = state;
        switch (state) {
            case 0:
                mapInputEnabled = true;
                // In phase 0, state 0 shows only the left soft key. In other phases both stay
                // cleared.
                if (phase == 0) {
                    this.setSoftKeys(TextResources.getString(6), null);
                    return;

                }
                break;
            case 1:
            case 9:
                this.layoutMenu(10, 0);
                mapInputEnabled = false;
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 2:
                mapInputEnabled = false;
                actionBlocked = false;
                this.layoutMenu(0, 10);
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 3:
                mapInputEnabled = false;
                this.layoutMenu(0, 10);
                this.layoutItemList();
                actionBlocked = false;
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 4:
                mapInputEnabled = false;
                this.layoutMenu(0, 10);
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 5:
                selectedIndex = 0;
                this.layoutItemList();
                mapInputEnabled = false;
                this.layoutMenu(0, 10);
                actionBlocked = false;
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 6:
                mapInputEnabled = false;
                this.layoutMenu(0, 10);
                itemList.removeAllElements();
                for (int index = 0; index < Unit.selected.skills.size(); index++) {
                    byte[] entry = (byte[]) Unit.selected.skills.elementAt(index);
                    itemList.addElement(entry);
                }
                this.layoutItemList();
                actionBlocked = false;
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 7:
            case 8:
                itemList.removeAllElements();
                // Items are added before skills, so indexes below items.size() are items and the
                // rest are skills.
                for (int index = 0; index < Unit.selected.items.size(); index++) {
                    byte[] entry = (byte[]) Unit.selected.items.elementAt(index);
                    itemList.addElement(entry);
                }

                for (int index = 0; index < Unit.selected.skills.size(); index++) {
                    byte[] entry = (byte[]) Unit.selected.skills.elementAt(index);
                    itemList.addElement(entry);
                }
                new StringBuffer().append("ST_MENU_GOODS=").append(itemList.size()).toString();

                selectedIndex = 0;
                this.layoutItemList();

                mapInputEnabled = false;
                this.layoutMenu(0, 10);
                actionBlocked = false;
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 10:
            case 16:
            case 17:
                mapInputEnabled = true;
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 11:
                mapInputEnabled = false;
                return;
            case 12: {
                mapInputEnabled = false;
                targetMode = true;
                int minRange = Unit.getMinRange(Unit.selected.weaponId);
                int maxRange = Unit.getMaxRange(Unit.selected.weaponId);
                int weaponSlot;
                // A weapon-slot-2 unit searches with the last flag false. Every other unit
                // searches with it true. The first target found is preselected.
                if ((weaponSlot = Unit.selected.getWeaponSlot()) == 2) {
                    targetUnits = this.findUnitsInRange(Unit.selected, minRange, maxRange, false);

                } else {
                    targetUnits = this.findUnitsInRange(Unit.selected, minRange, maxRange, true);
                }

                if (targetUnits != null && targetUnits.size() > 0) {
                    Unit.selected.parent = (Unit) targetUnits.elementAt(0);
                    targetIndex = 0;
                }
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            }
            case 13:
                mapInputEnabled = false;
                dialogDone = false;
                return;
            case 14:
                mapInputEnabled = false;
                targetMode = true;
                battleConfirmed = false;
                this.setScrollOffsets(-centerX, 0);
                // Assumes Unit.selected.parent is set, since both info panels are filled from it.
                this.buildInfoValues((byte) 3, Unit.selected);
                this.buildInfoValues((byte) 4, Unit.selected.parent);
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 15:
                mapInputEnabled = false;
                itemList.removeAllElements();
                for (int index = 0; index < Unit.selected.parent.skills.size(); index++) {
                    byte[] entry = (byte[]) Unit.selected.parent.skills.elementAt(index);
                    itemList.addElement(entry);
                }
                selectedIndex = 0;
                this.layoutItemList();
                this.layoutMenu(0, 10);
                actionBlocked = false;
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 18:
                this.layoutMenu(10, 0);
                mapInputEnabled = false;
                this.setSoftKeys(TextResources.getString(6), null);
                return;
            case 20:
                mapInputEnabled = false;
                targetMode = true;
                // Only units at distance exactly 1 are listed.
                targetUnits = this.findUnitsInRange(Unit.selected, 1, 1, false);
                if (targetUnits != null && targetUnits.size() > 0) {
                    Unit.selected.parent = (Unit) targetUnits.elementAt(0);
                    targetIndex = 0;
                }
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            default:
                mapInputEnabled = false;
                break;

        }
    }

    public final void layoutMenu(int targetX, int targetY) {
        if (checkKey1 != CheckTable.values[1]) {
            return;

        }
        this.setScrollOffsets(targetX, targetY);
        this.buildTextItems();
        int menuWidth = this.menuWidth();
        // Adds 8 pixels of padding to the measured text width.
        menuWidth += 8;
        int spareX = 0;
        int spareY = 0;
        int spareWidth = 0;
        int spareHeight = 0;
        int listX;
        int listY;
        int listWidth;
        int listHeight;
        Unit unit = Unit.selected;
        switch (Unit.emptySlot) {
            case 1:
            case 9:
            case 15:
            case 18:
                // Centred menus are at least half the screen wide and only grow when the text fits
                // on screen. With width 176 and text 120, the menu is 120 wide at x 28.
                listWidth = centerX;
                if (menuWidth < screenWidth && menuWidth > listWidth) {
                    listWidth = menuWidth;
                }
                listHeight = baseY;
                listY = baseY >> 1;
                listX = screenWidth - listWidth >> 1;
                this.setupList(listX, listY, listWidth, listHeight, menuItems, null, -1, -1, -1, -1, null);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                listX = 5;
                listY = 5;
                listWidth = menuWidth;
                listHeight = baseY;
                // Compares the unit's on-screen x (pixelX plus the camera offset), so the menu
                // opens on the side away from the selected unit.
                if (unit.pixelX + originX > centerX) {
                    listX = screenWidth - menuWidth - 5;
                    listY = 5;
                    listWidth = menuWidth;
                    listHeight = baseY;
                }
                this.setupList(listX, listY, listWidth, listHeight, menuItems, null, -1, -1, -1, -1, null);
                break;
            default:
                break;

        }
    }

    public final void layoutPanel(int top, boolean alignLeft) {
        if (checkKey4 != CheckTable.values[4]) {
            return;

        }
        int shrink = 0;
        // The panel top is kept at least two lines plus 2 pixels down, and the same amount is
        // taken off the height. With lineHeight 14, a top of 20 becomes 30 and the height loses
        // 10.
        if (top < 2 * lineHeight + 2) {
            shrink = 2 * lineHeight + 2 - top;
            top = 2 * lineHeight + 2;

        }
        this.buildOptionItems();
        int panelWidth = this.menuWidth();
        panelWidth += 8;
        int spareX = 0;
        int spareY = 0;
        int spareWidth = 0;
        int spareHeight = 0;
        int listX;
        int listY;
        int listWidth;
        int listHeight;
        if (!alignLeft) {
            listX = screenWidth - panelWidth - 4;
            listY = top + 2;
            listWidth = panelWidth;
            if (campBgImage == null) {
                listHeight = baseY - 4;
            } else {
                listHeight = campBgImage.getHeight() - 4;
            }
        } else {
            listX = 4;
            listY = top + 2;
            listWidth = panelWidth;
            if (campBgImage == null) {
                listHeight = baseY - 4;
            } else {
                listHeight = campBgImage.getHeight() - 4;
            }
        }
        listHeight -= shrink;
        // Keeps the bottom above the last text line. This uses top, while the list itself starts
        // at top + 2.
        if (top + listHeight > screenHeight - lineHeight - 4) {
            listHeight = screenHeight - lineHeight - 4 - top;
        }
        switch (menuType) {
            case 2:
            case 8:
                this.setupList(listX, listY, listWidth, listHeight, menuItems, null, -1, -1, -1, -1, null);
                return;
            case 3:
                this.setupList(listX, listY, listWidth, listHeight, menuItems, null, -1, -1, -1, -1, null);
                return;
            case 5:
            case 6:
                if (listWidth < centerX) {
                    listWidth = centerX;
                }
                this.setupList(listX, listY, listWidth, listHeight, menuItems, null, -1, -1, -1, -1, null);
                return;
            case 10:
            case 11:
            case 12:
                this.setupList(screenWidth - panelWidth >> 1, listY, panelWidth, listHeight, menuItems, null, -1, -1, -1, -1, null);
                break;
            default:
                break;

        }
    }

    public final void enterBattle() {
        if (checkKey2 != CheckTable.values[2]) {
            return;

        }
        // Frees memory before a full-screen background is loaded.
        System.gc();
        if (previousState == 7) {
            battleBackground = loadImage("fight_bg2");
        } else {
            if (Unit.selected.parent != null) {
                byte terrain;
                // Terrain 2 under the target, or a return to state 7, selects the second
                // background. Special mode loads the first one with palette 14.
                if ((terrain = terrainAt(
                        Unit.selected.parent.gridX,
                        Unit.selected.parent.gridY)) == 2) {
                    battleBackground = loadImage("fight_bg2");
                } else if (isSpecialMode()) {
                    battleBackground = loadTintedImage("fight_bg1", 14);
                } else {
                    battleBackground = loadImage("fight_bg1");

                }
            } else {
                battleBackground = loadImage("fight_bg1");

            }
        }
        this.changeState((byte) 12);
        this.startSlideIn();
    }

    public final void animateEvent() {
        if (checkKey0 != CheckTable.values[0]) {
            return;

        }
        // Story text waits out the delay in steps of 10 per call. Key 16 then advances two lines,
        // and the text ends when no further pair remains.
        if (Unit.loaded) {
            if (fadeTimer > 0) {
                fadeTimer -= 10;
                if (fadeTimer < 0) {
                    fadeTimer = 0;
                }
                return;
            }
            if (this.consumePressed(16)) {
                if (scrollPos + 2 >= TextResources.nameStrings.length) {
                    Unit.loaded = false;
                    this.setScrollOffsets(0, 50);
                    return;
                }
                scrollPos += 2;
            }
            return;

        }
        if (fadeTimer > 0) {
            // Outside story text the delay drops by 12 per call.
            fadeTimer -= 12;
            if (fadeTimer < 0) {
                fadeTimer = 0;
            }
            return;
        }
        // Only one event is run per call. The wrap-up below starts once the queue is empty.
        int eventCount = ActionEvent.activeEvents.size();
        if (eventCount <= 0) {
            if (introActive) {
                Unit unit = Unit
                        .findById((int) campUnitId);
                Unit.setGridPosition(unit,
                        unit.gridX, unit.gridY);
                // Unit.paused records whether the unit still has hitPoints left. That choice sets the
                // turn budget and picks message 87 or 88.
                Unit.paused = unit.hitPoints > 0;
                Unit.resetUnit(unit);
                this.focusUnit(unit);
                this.changeState((byte) 7);
                this.setScreen((byte) 15);
                if (Unit.paused) {
                    Unit.turnCounter = Unit.budget
                            + Unit.maxCost;
                    this.setTextPanel(TextResources.getString(87)
                            + String.valueOf(Unit.maxCost), screenWidth - 18, -1, -1, 2);
                } else {
                    Unit.turnCounter = Unit.budget;
                    this.setTextPanel(TextResources.getString(88),
                            screenWidth - 18, -1, -1, 2);
                }
                return;
            }
            // Needs Unit.selected.parent to be non-null.
            Unit.setGridPosition(
                    Unit.selected,
                    Unit.selected.gridX,
                    Unit.selected.gridY);
            Unit.setGridPosition(
                    Unit.selected.parent,
                    Unit.selected.parent.gridX,
                    Unit.selected.parent.gridY);

            Unit.selected.setFlag((byte) 7);
            Unit.setSelectedUnit(Unit.selected);
            // A target at zero hitPoints or below is marked active, and a draw command is queued 24
            // pixels below it.
            if (ActionEvent.targetUnit.hitPoints <= 0) {
                ActionEvent.targetUnit.active = true;
                ActionEvent
                        .queueDrawCommand5(
                                3,
                                ActionEvent.targetUnit.pixelX,
                                ActionEvent.targetUnit.pixelY + 24, 0,
                                ActionEvent.targetUnit.typeId);
                if (ActionEvent.targetUnit.variant == 2) {
                    this.runSpecialEvent(ActionEvent.targetUnit, ActionEvent.actingUnit);
                }
            }
            ActionEvent.resolveCombat();
            this.focusUnit(Unit.selected);
            this.changeState((byte) 11);
            this.setState((byte) 0);
            return;
        }
        ActionEvent event = (ActionEvent) ActionEvent.activeEvents.firstElement();
        ActionEvent.runEvent(event);
    }

    public final void showCredits() {
        if (checkKey2 != CheckTable.values[2]) {
            return;

        }
        // Scrolls one pixel per call. On passing clipTop, the overshoot is carried into the
        // next line: with top 40, lineHeight 14 and scroll 39, the new scroll is 40 + 14 - 1 = 53.
        textScrollY--;
        if (textScrollY < clipTop) {
            textScrollY = clipTop + lineHeight - (clipTop - textScrollY);
            scrollPos++;

        }
        // After this, TextResources.nameStrings is null, so anything reading its length needs it
        // loaded again first.
        if (scrollPos >= TextResources.nameStrings.length) {
            backgroundImage2 = null;
            TextResources.nameStrings = null;
            System.gc();
            this.changeState((byte) 4);

        }
    }

    public final void handleSaveMenuInput() {
        if (checkKey2 != CheckTable.values[2]) {
            return;

        }
        if (this.consumePressed(1024) || this.consumePressed(16)) {
            if (currentState != 23) {
                this.changeState((byte) 20);

            } else {
                // In state 23, only a slot whose first byte is non-zero can be loaded. Empty slots
                // ignore the confirm key.
                byte slotUsed = saveSlotInfo[selectedIndex][0];

                if (slotUsed != 0) {
                    this.changeState((byte) 21);

                }
            }
        } else if (this.consumePressed(4)) {
            // Up and down keys cycle through the three slot entries.
            this.cycleMenuSelection(3, -1);
        } else if (this.consumePressed(8)) {
            this.cycleMenuSelection(3, 1);
        } else if (this.consumePressed(2048)) {
            // Backing out from state 22 returns to the map menu. Other states return to
            // previousState.
            if (currentState == 22) {
                this.changeState((byte) 11);
                this.setState((byte) 0);

            } else {
                this.changeState(previousState);
            }
        }

    }

    public final void saveGameState() {
        if (checkKey3 != CheckTable.values[3]) {
            return;

        }
        // The slot is kept so the cursor returns to it when the save screen closes.
        byte slot = saveSlot;
        // The work happens only at progress 10. Each call then adds 10, so the screen closes on
        // the tenth call after progress reaches 10.
        if (progress == 10) {
            try {
                byte[] data = this.saveState();
                // Record saveSlot + 1 holds the game, and record 0 holds the settings. The summary
                // row is updated only if the game write did not throw.
                this.writeRecord("slg", saveSlot + 1, data);
                saveSlotInfo[saveSlot][0] = 1;
                saveSlotInfo[saveSlot][1] = campStage;
                saveSlotInfo[saveSlot][2] = turnNumber;
                this.writeRecord("slg", 0, this.saveSettings());
            } catch (Exception ignored) {
            }
        }
        if (progress == 100) {
            this.changeState(previousState);
            selectedIndex = (byte) slot;

        } else {
            progress += 10;
            if (progress >= 100) {
                progress = 100;
            }
        }
    }

    public final void loadGameState() {
        if (checkKey0 != CheckTable.values[0]) {
            return;

        }
        if (progress == 10) {
            // The old campStage is recorded before loadState overwrites it, so the image reload at
            // 50 can tell whether the campStage changed.
            previousChapter = campStage;
            try {
                byte[] data = this.readRecord("slg", saveSlot + 1);
                this.loadState(data);
                loadMap(campStage);
                Unit.setPlayerPosition(Unit.player.gridX,
                        Unit.player.gridY);
                battleActive = true;
                dialogDone = true;
                targetMode = false;
            } catch (Exception ignored) {
            }

        }
        // The stages are 10 to read, 30 to drop stage images, 50 to reload map data, and 100 to
        // enter the map. Each one runs on its own call.
        if (progress == 30) {
            for (int index = 0; index < titleImages.length; index++) {
                titleImages[index] = null;
            }
            System.gc();
        }
        if (progress == 50) {
            if (previousChapter == campStage) {
                loadMapImages(false);
            } else {
                loadMapImages(true);
            }
            ActionEvent.loadStageTable(true);
            ActionEvent.buildTileList(true);
            Unit.sortUnitSlots();
        }
        if (progress == 100) {
            this.changeState((byte) 11);
            this.setState((byte) 0);

        } else {
            progress += 10;
            if (progress >= 100) {
                progress = 100;
            }
        }
    }

    public final void showTitlescreen() {
        if (checkKey7 != CheckTable.values[7]) {
            return;

        }
        System.gc();
        this.changeState((byte) 4);
    }

    public static final void loadMapImages(boolean reloadSpecial) {
        if (checkKey0 != CheckTable.values[0]) {
            return;

        }
        // Covers 37 tiles loaded from "map-1" to "map-37". Tiles are cached, and only terrain-3
        // tiles are reloaded, using palette 12 in special mode.
        for (int index = 0; index < 37; index++) {
            if (reloadSpecial && terrainFromValue(index) == 3) {
                if (isSpecialMode()) {
                    mapImages[index] = null;
                    mapImages[index] = loadTintedImage(new StringBuffer().append("map-").append(index + 1).toString(), 12);
                } else {
                    mapImages[index] = null;
                    mapImages[index] = loadImage(new StringBuffer().append("map-").append(index + 1).toString());
                }
            } else if (mapImages[index] == null) {
                mapImages[index] = loadImage(new StringBuffer().append("map-").append(index + 1).toString());

            }
        }
    }

    public final void setDelay(int delayTicks) {
        if (checkKey1 != CheckTable.values[1]) {
            return;

        }
        actionTimer = delayTicks;

    }

    // Scrolls the camera towards the far map edge; true once it is there.
    public final boolean scrollCameraToFarEdge(int step) {
        if (checkKey4 != CheckTable.values[4]) {
            return false;

        }
        // The limits are negative when the map is larger than the view. A 320-pixel map on a 176
        // screen gives limitX -144.
        int limitX = screenWidth - mapPixelWidth;
        int limitY = screenHeight - bottomBarHeight - mapPixelHeight;
        dialogDone = false;
        // Only one axis moves per call, x first, and each is clamped so it never goes past its
        // limit.
        if (originX > limitX) {
            originX -= step;
            if (originX < limitX) {
                originX = limitX;
            }
        } else if (originY > limitY) {
            originY -= step;
            if (originY < limitY) {
                originY = limitY;
            }
        } else {
            return true;

        }
        return false;
    }

    // Scrolls the camera back to the origin; true once it is there.
    public final boolean restoreCameraPosition(int step) {
        if (checkKey2 != CheckTable.values[2]) {
            return false;

        }
        dialogDone = false;
        // Like scrollCameraToFarEdge, x is settled first, then y, and each is clamped at 0.
        if (originX < 0) {
            originX += step;
            if (originX > 0) {
                originX = 0;
            }
        } else if (originY < 0) {
            originY += step;
            if (originY > 0) {
                originY = 0;
            }
        } else {
            return true;

        }
        return false;
    }

    /**
     * Called by changeState as the battle wipe starts: the previous battle background is released
     * before enterBattle loads the next one.
     */
    public final void releaseBattleBackground() {
        battleBackground = null;
        System.gc();
    }

    /**
     * Called by ActionEvent.runTurn on every tick of a combat event: keys pressed while the
     * exchange plays are dropped so they do not act on the screen that follows.
     */
    public final void onBattleTick() {
        clearKeys();
    }
}
