import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas that drives the scripted campaign. tickScript runs one step of the current
 * stage script per call. Each method returns without effect when its check value differs from the
 * matching entry of CheckTable.values.
 */
public final class GameScreen extends FullCanvas implements Runnable, CommandListener {

    public static short screenWidth;
    public static short screenHeight;
    public static short baseY;
    public static int bottomBarHeight;
    static Image backgroundImage;
    static Image borderImage;
    static Image[] mapImages;
    static Image[] effectImages;
    static Image cursorImage;
    static Image panelImage;
    static Image shadowImage;
    static Image[] tileImages;
    static Image[] buttonIcons;
    public static final byte[][] messageTable1;
    public static final byte[][] messageTable3;
    static Image[] bannerImages;
    static Image[] barImages;
    static Image[] bannerImages2;
    static Image[] arrowImages;
    public Image[] attack1Images = new Image[13];
    public Image[] armorImages = new Image[13];
    static Image[] dialogImages;
    static Image[] buttonImages2;
    public Image[] attack1EffectImages = new Image[13];

    public static int menuIndex;
    public static int animTick;
    public static final int lineHeight;
    public static int progress;
    public static boolean clearing;
    public static boolean dialogDone;
    public static byte campStage;
    public static byte phase;
    public static byte filterMode;
    public static boolean scriptBlocked;
    public static Vector pathCells;
    public static int fadeTimer;
    public static int itemOffset;
    public static int actionTimer;
    public static int coinCount;
    public static boolean enemyFlag;
    public static boolean pauseFlag;
    public static boolean restartPending;
    public static boolean replayPending;
    public static boolean battleEnded;

    // Integrity check values; each method only runs while its value matches CheckTable.values
    public static int checkValue0 = 56637;
    public static int checkValue1 = 19415;
    public static int checkValue2 = 37781;
    public static int checkValue3 = 8548;
    public static int checkValue4 = 36475;
    public static int checkValue6 = 55305;
    public static int checkValue7 = 13990;

    public final void setTarget(int offset, int fade) {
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
        Unit.init(unit);
        Unit.refreshPositions();
    }

    /**
     * Shows text 300 + value in a two-line panel at the bottom of the screen for the given unit
     * and selects that unit. Keys are cleared even when it returns early. Nothing is shown when
     * the id is not found, or when the unit is inactive and its typeId is not 19.
     */
    public final void openUnitMenu(int unitId, int value) {
        if (checkValue0 != CheckTable.values[0]) {
            return;
        }
        clearKeys();
        Unit.pendingUnit = Unit.findById(unitId);
        if(Unit.pendingUnit == null) {
            return;
        }
        if ((Unit.pendingUnit.typeId != 19)&&(!Unit.pendingUnit.active)) {
            return;
        }
        Unit.setSelectedUnit(Unit.pendingUnit);

        // The panel spans the screen width less 10, and 50 more when the unit's mark is not -1. A
        // 176 px screen gives 166, or 116 with a mark.
        int maxWidth = screenWidth - 10;
        if (Unit.pendingUnit.mark != -1) {
            maxWidth -= 50;
        }
        // h leaves 3 px at the bottom and y sits two lines above it. h - y is always 2 *
        // lineHeight, so the fade passed on equals lineHeight. With screenHeight 208 and
        // lineHeight 14 this gives h 205, y 177 and fade 14.
        int h = screenHeight - 3;
        int y = h - lineHeight * 2;
        // setTarget must run before setTextPanel so the panel gets this offset and fade. If
        // setTarget's own check fails, the previous values stay in place.
        setTarget(0, ((h - y) >> 1));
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
        showStageBanner(TextResources.getString(122 + campStage), screenWidth);
        pauseFlag = true;
        restartPending = true;
        progress = 0;
    }

    /**
     * Selects unit 0 and side 0, and also sets dialogDone and enemyFlag. The intro variant is 3 in
     * phase 2 and 2 in every other phase.
     */
    public final void endTurn() {
        if (checkValue7 != CheckTable.values[7]) {
            return;
        }
        dialogDone = true;
        enemyFlag = true;
        Unit.setSelectedUnit(Unit.findById(0));
        setActiveSide((byte) 0);
        if(phase == 2) {
            showIntro(3, 0);
        } else {
            showIntro(2, 0);
        }
    }

    /**
     * Stage 6 skips a stage unless clearing is set, so it goes 6 to 8, while any other stage goes
     * up by one. Reaching stage 10 switches to state 8 and every other stage to state 9.
     */
    public final void advanceStage() {
        if (checkValue3 != CheckTable.values[3]) {
            return;
        }
        if ((campStage == 6) && !clearing) {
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

        clearLevel();

        if(campStage == 0x0a) {
            changeState((byte) 8);
        } else {
            changeState((byte) 9);
        }
    }

    /**
     * Does the same purge as advanceStage but keeps campStage and reloads its pack. Any exception
     * from loadPack is swallowed, so the stage continues with whatever state the load left.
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
            loadPack((int) campStage);
        } catch(Exception exception) { }

        clearLevel();
        changeState((byte) 10);
    }

    /**
     * Clears Unit.cachedTable, marks the selected unit's reach using baseRange + 1, then stores
     * the cells for the range and limit in pathCells. It must run before the tryMoveUnit step that
     * reads pathCells.
     */
    public final void showMoveRange(int unitId, int range, int limit) {
        if (checkValue0 != CheckTable.values[0]) {
            return;
        }
        Unit.selected = Unit.findById(unitId);
        fillGrid(Unit.cachedTable, 0);
        markRange(Unit.cachedTable, Unit.selected.gridX, Unit.selected.gridY,
                        Unit.selected.baseRange + 1, -1, Unit.selected.jobType, false);
        pathCells = collectCells(Unit.selected.gridX, Unit.selected.gridY, range, limit);
    }

    /**
     * Moves a unit one slide per call and keeps the camera and the player cursor on it. Returns
     * true only when both isHostile and slideUnit report true. Both are called on every tick
     * because neither result is used until afterwards. pathCells must have been filled by
     * showMoveRange first.
     */
    public final boolean tryMoveUnit(int unitId) {
        if (checkValue3 != CheckTable.values[3]) {
            return false;
        }
        Unit unit = Unit.findById(unitId);
        boolean hasPath = isHostile(unit, pathCells);
        boolean reached = slideUnit(unit, unit.gridX, unit.gridY);
        centerCamera(unit.pixelX, unit.pixelY);
        Unit.player.gridX = unit.gridX;
        Unit.player.gridY = unit.gridY;
        Unit.player.pixelX = unit.pixelX;
        Unit.player.pixelY = unit.pixelY;
        if(!hasPath || !reached) {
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
        // A coinCount of -1 stops the script outright, and scriptBlocked pauses it. Both are
        // checked after the timer countdown, so the timer keeps running while the script is
        // paused.
        if((scriptBlocked)||(coinCount == -1)) {
            return;
        }
        if(Unit.screenWidth == 18) {
            return;
        }
        // replayPending is tested before battleEnded, so when both are set the stage advance wins
        // and battleEnded waits for a later tick. Only one of the two is handled per call. The
        // flag is cleared even if advanceStage returned early on its check value.
        if (replayPending) {
            advanceStage();
            replayPending = false;
            return;
        }
        if (battleEnded) {
            resetGame();
            battleEnded = false;
            changeState((byte) 24);
            return;
        }

        // In every stage block coinCount is the step index. A step that ends in return after
        // ++coinCount moves on by one step per tick. A step that breaks leaves coinCount
        // unchanged, so its condition is polled again on the next tick. A coinCount past the last
        // case does nothing.
        if(campStage == 0) {
            boolean b;
            switch(coinCount) {
                case 0:
                    // The stage opens by waiting for openUnitMenuCheck(12), then for
                    // isItemAvailable(12). Each is polled every tick until it is true.
                    if(b = openUnitMenuCheck(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 1:
                    if (isItemAvailable(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 2:
                    Unit.setSelectedUnit(Unit.findById(0));
                    setDelay(10);
                    ++coinCount;
                    return;

                case 3:
                    openUnitMenu(0, 0);
                    ++coinCount;
                    return;

                case 4:
                    openUnitMenu(1, 1);
                    ++coinCount;
                    return;

                case 5:
                    openUnitMenu(2, 2);
                    ++coinCount;
                    return;

                case 6:
                    panCamera(400);
                    setDelay(20);
                    ++coinCount;
                    return;

                case 7:
                    openUnitMenu(0, 3);
                    ++coinCount;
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
                    ++coinCount;
                    return;

                case 9:
                    openUnitMenu(2, 4);
                    ++coinCount;
                    return;

                case 10:
                    openUnitMenu(96, 5);
                    ++coinCount;
                    return;

                case 11:
                    openUnitMenu(0, 6);
                    ++coinCount;
                    return;

                case 12:
                    openUnitMenu(3, 7);
                    ++coinCount;
                    return;

                case 13:
                    openUnitMenu(1, 8);
                    ++coinCount;
                    return;

                case 14:
                    beginStage();
                    ++coinCount;
                    return;

                case 15:
                    endTurn();
                    ActionEvent.markDone(0);
                    ++coinCount;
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
                        ++coinCount;
                        return;
                    }
                    break;

                case 17:
                    openUnitMenu(0, 11);
                    ++coinCount;
                    return;

                case 18:
                    openUnitMenu(2, 12);
                    ++coinCount;
                    return;

                // coinCount is not advanced here. Moving on depends on the replayPending flag set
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
            switch(coinCount) {
                case 0:
                    openUnitMenu(4, 14);
                    ++coinCount;
                    return;

                case 1:
                    openUnitMenu(5, 15);
                    ++coinCount;
                    return;

                case 2:
                    boolean b;
                    if(b = trySelectCell(Unit.findById(0).gridX, Unit.findById(0).gridY, 10, false)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 3:
                    openUnitMenu(0, 16);
                    ++coinCount;
                    return;

                case 4:
                    openUnitMenu(4, 17);
                    ++coinCount;
                    return;

                case 5:
                    if(b = trySelectCell(Unit.findById(97).gridX, Unit.findById(97).gridY, 10, false)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 6:
                    openUnitMenu(97, 18);
                    ++coinCount;
                    return;

                case 7:
                    openUnitMenu(71, 19);
                    // The menu and the move range are set up in the same tick, so the next step
                    // can start tryMoveUnit on unit 71 straight away.
                    showMoveRange(71, 8, 19);
                    ++coinCount;
                    return;

                case 8:
                    if(tryMoveUnit(71)) {
                        // Once it arrives, unit 71 is marked inactive.
                        Unit.findById(71).active = false;
                        setDelay(15);
                        ++coinCount;
                        return;
                    }
                    break;

                case 9:
                    Unit.setSelectedUnit(Unit.findById(0));
                    beginStage();
                    ++coinCount;
                    return;

                case 10:
                    endTurn();
                    ++coinCount;
                    return;

                case 11:
                    if(anyUnitInactive(0, -1, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    if(isTileReachable(97)) {
                        showMessage();
                        return;
                    }
            }
            return;
        }
        else if(campStage == 2) {
            boolean b;
            switch(coinCount) {
                case 0:
                    Unit.findById(0).active = false;
                    Unit.findById(1).active = false;
                    Unit.findById(2).active = false;
                    Unit.findById(3).active = false;
                    Unit.findById(4).active = false;
                    Unit.findById(5).active = false;
                    if (b = openUnitMenuCheck(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 1:
                    if (isItemAvailable(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 2:
                    openUnitMenu(6, 29);
                    ++coinCount;
                    return;

                case 3:
                    openUnitMenu(50, 30);
                    ++coinCount;
                    return;

                case 4:
                    openUnitMenu(6, 31);
                    ++coinCount;
                    return;

                case 5:
                    openUnitMenu(50, 32);
                    ++coinCount;
                    return;

                case 6:
                    openUnitMenu(54, 33);
                    ++coinCount;
                    return;

                case 7:
                    openUnitMenu(50, 34);
                    ++coinCount;
                    return;

                case 8:
                    openUnitMenu(54, 35);
                    ++coinCount;
                    return;

                case 9:
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(0));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(1));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(2));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(3));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(4));
                    ActionEvent.addSelectEvent(0, 3, Unit.findById(5));
                    setDelay(10);
                    ++coinCount;
                    return;

                case 10:
                    openUnitMenu(0, 36);
                    ++coinCount;
                    return;

                case 11:
                    beginStage();
                    ++coinCount;
                    return;

                case 12:
                    endTurn();
                    ++coinCount;
                    return;

                case 13:
                    if(anyUnitInactive(0, 6, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    if(noEnemyUnitsLeft()) {
                        setDelay(10);
                        ++coinCount;
                        return;
                    }
                    break;

                case 14:
                    openUnitMenu(6, 37);
                    ++coinCount;
                    return;

                case 15:
                    openUnitMenu(0, 38);
                    ++coinCount;
                    return;

                case 16:
                    openUnitMenu(6, 39);
                    ++coinCount;
                    return;

                case 17:
                    openUnitMenu(0, 40);
                    ++coinCount;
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
            switch(coinCount) {
                case 0:
                    openUnitMenu(2, 47);
                    ++coinCount;
                    return;

                case 1:
                    panCamera(400);
                    setDelay(20);
                    ++coinCount;
                    return;

                case 2:
                    int size = Unit.allUnits.size();
                    for(int idx = 0; idx < size; ++idx) {
                        Unit u = (Unit) Unit.allUnits.elementAt(idx);
                        if(u.variant == 2) {
                            u.active = true;
                        }
                    }
                    ++coinCount;
                    return;

                case 3:
                    openUnitMenu(0, 48);
                    ++coinCount;
                    return;

                case 4:
                    openUnitMenu(6, 49);
                    ++coinCount;
                    return;

                case 5:
                    openUnitMenu(110, 50);
                    ++coinCount;
                    return;

                case 6:
                    openUnitMenu(0, 51);
                    ++coinCount;
                    return;

                case 7:
                    openUnitMenu(110, 52);
                    ++coinCount;
                    return;

                case 8:
                    openUnitMenu(0, 53);
                    ++coinCount;
                    return;

                case 9:
                    beginStage();
                    ++coinCount;
                    return;

                case 10:
                    endTurn();
                    ++coinCount;
                    return;

                case 11:
                    if(anyUnitInactive(0, -1, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    if(noEnemyUnitsLeft()) {
                        setDelay(20);
                        ++coinCount;
                        return;
                    }
                    break;

                case 12:
                    openUnitMenu(0, 56);
                    ++coinCount;
                    return;

                case 13:
                    openUnitMenu(6, 57);
                    ++coinCount;
                    return;

                case 14:
                    openUnitMenu(0, 58);
                    ++coinCount;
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
            switch(coinCount) {
                case 0:
                    if (b = openUnitMenuCheck(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 1:
                    if (isItemAvailable(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 2:
                    Unit.setSelectedUnit(Unit.findById(0));
                    setDelay(10);
                    ++coinCount;
                    return;

                case 3:
                    openUnitMenu(6, 59);
                    ++coinCount;
                    return;

                case 4:
                    openUnitMenu(0, 60);
                    ++coinCount;
                    return;

                case 5:
                    setUnitPosition(0, 10, 3);
                    setUnitPosition(2, 8, 3);
                    setUnitPosition(6, 9, 3);
                    ++coinCount;
                    return;

                case 6:
                    Unit.setSelectedUnit(Unit.findById(6));
                    setDelay(10);
                    ++coinCount;
                    return;

                case 7:
                    openUnitMenu(6, 61);
                    ++coinCount;
                    return;

                case 8:
                    openUnitMenu(0, 62);
                    setDelay(10);
                    ++coinCount;
                    return;

                case 9:
                    setUnitPosition(0, 10, 9);
                    setUnitPosition(2, 8, 9);
                    setUnitPosition(6, 9, 9);
                    setUnitPosition(7, 11, 9);
                    ++coinCount;
                    return;

                case 10:
                    openUnitMenu(7, 63);
                    ++coinCount;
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
                    ++coinCount;
                    return;

                case 12:
                    openUnitMenu(98, 64);
                    ++coinCount;
                    return;

                case 13:
                    openUnitMenu(0, 65);
                    ++coinCount;
                    return;

                case 14:
                    if(b = trySelectCell(1, 19, 10, true)) {
                        setDelay(20);
                        ++coinCount;
                        return;
                    }
                    break;

                case 15:
                    beginStage();
                    ++coinCount;
                    return;

                case 16:
                    endTurn();
                    ++coinCount;
                    return;

                case 17:
                    if(anyUnitInactive(0, 7, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    // Reaching the cell at row 1, column 19 with unit 0 ends the stage as well as
                    // clearing the enemies.
                    if((noEnemyUnitsLeft())||(hasUnitFromRow(0, 1, 19))) {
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
            switch(coinCount) {
                case 0:
                    openUnitMenu(4, 68);
                    ++coinCount;
                    return;

                case 1:
                    openUnitMenu(2, 69);
                    ++coinCount;
                    return;

                case 2:
                    openUnitMenu(0, 70);
                    ++coinCount;
                    return;

                case 3:
                    openUnitMenu(7, 71);
                    ++coinCount;
                    return;

                case 4:
                    openUnitMenu(0, 72);
                    ++coinCount;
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
                    // to match the showMoveRange calls.
                    showMoveRange(0, 7, 10);
                    setDelay(10);
                    ++coinCount;
                    return;

                case 6:
                    if(tryMoveUnit(0)) {
                        showMoveRange(98, 7, 7);
                        ++coinCount;
                        return;
                    }
                    break;

                case 7:
                    openUnitMenu(0, 73);
                    ++coinCount;
                    return;

                case 8:
                    if(tryMoveUnit(98)) {
                        showMoveRange(20, 6, 7);
                        ++coinCount;
                        return;
                    }
                    break;

                case 9:
                    if(tryMoveUnit(20)) {
                        showMoveRange(21, 8, 7);
                        ++coinCount;
                        return;
                    }
                    break;

                case 10:
                    if(tryMoveUnit(21)) {
                        showMoveRange(24, 7, 6);
                        ++coinCount;
                        return;
                    }
                    break;

                case 11:
                    if(tryMoveUnit(24)) {
                        showMoveRange(22, 7, 8);
                        ++coinCount;
                        return;
                    }
                    break;

                case 12:
                    if(tryMoveUnit(22)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 13:
                    openUnitMenu(98, 74);
                    ++coinCount;
                    return;

                case 14:
                    openUnitMenu(0, 75);
                    ++coinCount;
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
                    ++coinCount;
                    return;

                case 16:
                    openUnitMenu(98, 76);
                    ++coinCount;
                    return;

                case 17:
                    beginStage();
                    ++coinCount;
                    return;

                case 18:
                    endTurn();
                    ++coinCount;
                    return;

                case 19:
                    if(anyUnitInactive(0, -1, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    // Moves on when unit 0 has reached line 15 and tile 98 is reachable, or when
                    // no enemies remain.
                    if(((hasUnitReachedLine(0, 15))&&(isTileReachable(98)))||(noEnemyUnitsLeft())) {
                        setDelay(5);
                        ++coinCount;
                        return;
                    }
                    break;

                case 20:
                    openUnitMenu(0, 77);
                    ++coinCount;
                    return;

                case 21:
                    showMessage();
                    return;
            }
            return;
        }
        else if(campStage == 6) {

            boolean b;
            switch(coinCount) {
                case 0:
                    // Ids 0 to 7 must all exist, since each lookup is dereferenced. They are
                    // reactivated in step 5 once trySelectCell succeeds.
                    for(int i = 0; i < 8; ++i) {
                        Unit.findById(i).active = false;
                    }
                    ++coinCount;
                    return;

                case 1:
                    if (b = openUnitMenuCheck(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 2:
                    if (isItemAvailable(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 3:
                    openUnitMenu(10, 80);
                    ++coinCount;
                    return;

                case 4:
                    openUnitMenu(11, 81);
                    ++coinCount;
                    return;

                case 5:
                    if(b = trySelectCell(7, 18, 10, true)) {
                        for(int i = 0; i < 8; ++i) {
                            Unit.findById(i).active = true;
                        }
                        setDelay(20);
                        ++coinCount;
                        return;
                    }
                    break;

                case 6:
                    openUnitMenu(12, 82);
                    ++coinCount;
                    return;

                case 7:
                    openUnitMenu(8, 83);
                    ++coinCount;
                    return;

                case 8:
                    openUnitMenu(8, 84);
                    ++coinCount;
                    return;

                case 9:
                    openUnitMenu(31, 85);
                    ++coinCount;
                    return;

                case 10:
                    openUnitMenu(8, 86);
                    ++coinCount;
                    return;

                case 11:
                    // selected and its targetUnit are set before moveSelectionCheck, which
                    // receives both.
                    Unit.selected = Unit.findById(8);
                    Unit.selected.targetUnit = Unit.findById(31);
                    moveSelectionCheck(false, Unit.selected, Unit.selected.targetUnit);
                    ++coinCount;
                    return;

                case 12:
                    // The job change comes after the selection step of the previous tick.
                    Unit.findById(8).changeJob((byte) 7);
                    openUnitMenu(0, 88);
                    ++coinCount;
                    return;

                case 13:
                    beginStage();
                    ++coinCount;
                    return;

                case 14:
                    endTurn();
                    ++coinCount;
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
            switch(coinCount) {
                case 0:
                    openUnitMenu(24, 89);
                    ++coinCount;
                    return;

                case 1:
                    openUnitMenu(0, 90);
                    ++coinCount;
                    return;

                case 2:
                    openUnitMenu(24, 91);
                    ++coinCount;
                    return;

                case 3:
                    openUnitMenu(0, 92);
                    ++coinCount;
                    return;

                case 4:
                    beginStage();
                    ++coinCount;
                    return;

                case 5:
                    endTurn();
                    ++coinCount;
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
            switch(coinCount) {
                case 0:
                    boolean b;
                    if (b = openUnitMenuCheck(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 1:
                    if (isItemAvailable(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 2:
                    openUnitMenu(0, 94);
                    ++coinCount;
                    return;

                case 3:
                    openUnitMenu(100, 95);
                    ++coinCount;
                    return;

                case 4:
                    beginStage();
                    ++coinCount;
                    return;

                case 5:
                    endTurn();
                    ++coinCount;
                    return;

                case 6:
                    // In this stage a filterMode above 20 also ends the battle, on the same path
                    // as an inactive unit.
                    if((filterMode > 20)||(anyUnitInactive(0, -1, -1))) {
                        checkBattleEnd();
                        return;
                    }
                    if(isTileReachable(100)) {
                        setDelay(5);
                        ++coinCount;
                        return;
                    }
                    break;

                case 7:
                    openUnitMenu(0, 98);
                    ++coinCount;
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
            switch(coinCount) {
                case 0:
                    boolean b;
                    if (b = openUnitMenuCheck(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 1:
                    if (isItemAvailable(12)) {
                        ++coinCount;
                        return;
                    }
                    break;

                case 2:
                    openUnitMenu(100, 99);
                    ++coinCount;
                    return;

                case 3:
                    beginStage();
                    ++coinCount;
                    return;

                case 4:
                    endTurn();
                    ++coinCount;
                    return;

                case 5:
                    if(anyUnitInactive(0, -1, -1)) {
                        checkBattleEnd();
                        return;
                    }
                    if(isTileReachable(100)) {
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
        // Ends a stage script. Setting replayPending makes the next tickScript call run
        // advanceStage before any stage step, so this runs once per stage even though its caller
        // never moves coinCount past it.
        if (checkValue6 != CheckTable.values[6]) {
            return;
        }
        enemyFlag = false;
        replayPending = true;
        showIntro(6, 1);
        ActionEvent.addTextEvent(6, TextResources.getString(34), 60, 0, 16777215, -1);
    }

}
