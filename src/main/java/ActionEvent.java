/*
 * Runs a queue of scripted ActionEvents for a grid battle map and builds the short[] drawing and
 * effect commands that go with them. runEvent waits out each event's delay, then picks a handler
 * by kind. Most handlers move units, the camera or the selection, then finish the event by adding
 * it to doneEvents or removing it from activeEvents. completeEvent also pulls the delays of other
 * pending events forward. runTurn copies an event's units and flags into shared statics, then
 * steps one of three battle sequences that use count as a stage index and step as a wait counter.
 * Those sequences call showResult, queueHpChange and the start* helpers, which read the same
 * statics. Per-stage pickups and special tiles are tracked as bits in usedMask and claimedMask,
 * indexed by row. resolveCombat turns the shared units into an experience and level-up command.
 */
import java.util.Vector;

public final class ActionEvent {

    /**
     * Pending events. completeEvent and showSpeech scan it. Handlers either remove themselves from
     * it or are added to doneEvents.
     */
    public static Vector activeEvents = new Vector();
    /**
     * Finished events are collected here. This class only empties it in resetAll.
     */
    public static Vector doneEvents = new Vector();

    /**
     * Selects the handler in runEvent. Kind 14 and any kind without a case do nothing, so the
     * event stays queued.
     */
    public byte kind;
    /**
     * Number of runEvent calls to skip before the handler runs. completeEvent can lower it for
     * other events.
     */
    public short delay;
    /**
     * The constructor fills argE from its third argument. checkCondition reads argA to argD,
     * applyTimedEffect reads argA to argC and argE, and pointCursor reads argA and argB as grid
     * coordinates.
     */
    private short argE;
    private byte argA;
    private byte argB;
    private byte argC;
    private byte argD;

    /**
     * completeEvent subtracts this from every pending event whose delay lies in
     * groupDelay..groupDelay+99.
     */
    private int groupDelay;
    /**
     * The unit that stepAnimation moves, and the opponent in the battle sequences.
     */
    public Unit target = null;
    public Unit unit;

    /**
     * Rectangle tested by checkArea. The left and top edges are inside, the right and bottom edges
     * are outside.
     */
    public int areaX;
    public int areaY;
    public int areaHeight;
    public int areaWidth;

    /**
     * True while a speech event may still be queued. addSpeechEvent sets it and showSpeech clears
     * it.
     */
    public static boolean active;
    /**
     * Remaining repeats for toggle, select and countdown events. The runTurn sequences use it as
     * their stage index instead.
     */
    public int count;
    /**
     * Toggle phase in toggleFrame, position within a cycle in stepAnimation, and the wait counter
     * in runTurn.
     */
    public int step;
    /**
     * stepAnimation moves pixels by stepSize on every call, and moves the grid by stepDelta only
     * when step equals cycleStep. step wraps to 0 at cycleLength.
     */
    private int cycleLength;
    private byte mode;
    private boolean started;
    private int tick;
    private int cycleStep;
    private int stepSize;
    private int stepDelta;

    /**
     * Each entry is a short[] whose first element is a command code. Entries are appended in call
     * order.
     */
    public static Vector drawCommands = new Vector();
    /**
     * Copied from event.value by runTurn and used as the hit point change in showResult.
     */
    public static int savedValue;
    public int value = 0;
    public static String message;
    /**
     * Screen point used by startSwap. The second unit is mirrored across the screen width.
     */
    public static int pointX;
    public static int pointY;
    /**
     * short[] entries from queueEffect4 and queueEffect5. Adding one sets effectsPending.
     */
    public static Vector effects = new Vector();
    /**
     * Effect code passed to queueEffect4 by showResult. In runSpecialSequence any non-zero value
     * skips stages.
     */
    public byte kindCode;
    public boolean showFlag = false;
    public boolean playAudio = false;

    /**
     * runTurn sets targetUnit and actingUnit from the current event. showResult, queueHpChange,
     * queueAnnounce and resolveCombat read them, so they must be set before those calls.
     */
    public static Unit targetUnit;
    public static Unit actingUnit;
    public static boolean wasShown;
    public static boolean facesLeft;
    public static boolean audioOn;
    public static boolean suppressHud;
    public static boolean busy;
    /**
     * Only set to true here. Battle sequences stay at their waiting stage until it is false again.
     */
    public static boolean effectsPending;
    public static int frameCounter;
    public static int slotCount;
    public static boolean inputLocked;
    public static int pendingTicks;

    public static boolean battleContinues;
    public static boolean enemyDefeated;
    public static boolean levelUp;

    /**
     * One row per pickup spot, replaced by loadStageTable. Row i owns bit i of usedMask.
     */
    public static byte[][] pickupTable = new byte[][]{{0, -1, -1, 0}};
    /**
     * Bit i marks pickupTable row i as used. Java masks shift counts to 0..31, so only the first
     * 32 rows have distinct bits.
     */
    public static int usedMask;
    public static int doneMask;
    /**
     * {x, y} pairs of special tiles in row-major scan order, filled by buildTileList. Index i owns
     * bit i of claimedMask.
     */
    public static byte[][] specialTiles;
    public static int claimedMask;

    // Every method runs only while its key matches the loader's guard table.
    public static int integrityKeyA = 34773;
    public static int integrityKeyB = 33952;
    public static int integrityKeyC = 56637;
    public static int integrityKeyD = 131;

    public ActionEvent(byte kind) {
        this.kind = kind;
    }

    /**
     * a is cut to a byte and b to a short. For example, a = 300 is stored as 44.
     */
    public ActionEvent(byte kind, int a, int b) {
        this.kind = kind;
        argA = (byte) a;
        argE = (short) b;
    }

    /**
     * Assigns delay and count directly, so the event waits delay calls and then repeats according
     * to count.
     */
    public ActionEvent(byte kind, int delay, int count, Unit unit) {
        this.kind = kind;
        this.delay = (short) delay;
        this.count = count;
        this.unit = unit;
    }


    /**
     * code is stored as a byte in argA and delay as a short in argE, not in the event's delay. The
     * speech therefore shows on the next runEvent call, with argE passed to showSpeech. atIndex -1
     * appends; any other value must lie in 0..size or Vector throws. active stays true until
     * showSpeech finds no kind-7 event left.
     */
    public static final void addSpeechEvent(int code, int delay, int atIndex) {
        if (integrityKeyA != CheckTable.values[14]) return;

        // Set before the event is queued, so active is already true while the speech waits out its
        // delay.
        active = true;

        ActionEvent event = new ActionEvent((byte) 7, code, delay);

        if (atIndex != -1) {
            activeEvents.insertElementAt(event, atIndex);

        } else activeEvents.addElement(event);
    }


    /**
     * x becomes the event's delay and y its count. Nothing is queued when Unit.findUnitAt returns
     * a unit for uid's own grid cell.
     */
    public static final void addSelectEvent(int x, int y, Unit uid) {
        if (integrityKeyC != CheckTable.values[16]) return;
        if (Unit.findUnitAt(uid.gridX, uid.gridY) != null) return;
        ActionEvent event = new ActionEvent((byte) 4, x, y, uid);
        activeEvents.addElement(event);
    }


    /**
     * hideDelay becomes the delay and hideCount the count. With hideCount 2 the unit is made
     * inactive on two calls before the event leaves the queue.
     */
    public static final void addDeselectEvent(int hideDelay, int hideCount, Unit uid) {
        if (integrityKeyD != CheckTable.values[17]) return;
        ActionEvent e = new ActionEvent((byte) 30, hideDelay, hideCount, uid);
        activeEvents.addElement(e);
    }

    public static final void runEvent(ActionEvent event) {
        if (integrityKeyD != CheckTable.values[17]) return;

        // A delay of 3 skips three calls, and the handler first runs on the fourth.
        if (event.delay > 0) {
            event.delay--;
            return;
        }

        switch (event.kind) {
            case 7:
                showSpeech(event);
                break;

            case 4:
                selectUnit(event);
                break;

            case 30:
                deselectUnit(event);
                break;

            case 31:
                cancelIfPhaseChanged(event);
                break;

            case 3:
                setFlagOn(event);
                break;

            case 2:
                stepAnimation(event);
                break;

            case 13:
                removeUnitEvent(event);
                break;

            case 16:
                checkCondition(event);
                break;

            case 17:
                applyTimedEffect(event);
                break;

            case 6:
                animateMove(event);
                break;

            case 20:
                checkArea(event);
                break;

            case 1:
                toggleFrame(event);
                break;

            case 5:
                pointCursor(event);
                break;

            case 22:
                checkThreshold(event);
                break;

            case 23:
                countdownDone(event);
                break;

            case 14:
                break;

            case 29:
                runTurn(event, true);
                break;

            case 28:
                runTurn(event, false);
                break;

            case 9:
                waitForUnits(event);
        }
    }

    /**
     * step alternates between 1 and 0. A unit with hitPoints is active on step 0, while one without
     * hitPoints keeps its flag. With count 3 there are three toggles (inactive, active, inactive), and
     * the fourth call finishes the event.
     */
    private static final void toggleFrame(ActionEvent e) {
        if (integrityKeyC != CheckTable.values[16]) return;
        e.count--;
        if (e.count < 0) {
            // doneEvents receives the event only after count drops below zero, so count n gives n
            // toggles plus one finishing call.
            doneEvents.addElement(e);
            return;
        }
        e.step = (e.step + 1) & 1;
        if (e.unit.hitPoints > 0)
            e.unit.active = (e.step == 0);
    }

    /**
     * Only sets started. The event does not finish, so it stays queued.
     */
    private static final void setFlagOn(ActionEvent e) {
        if (integrityKeyD != CheckTable.values[17]) return;
        if (!e.started)
            e.started = !e.started;
    }

    /**
     * Returns true on the call that removes the event. The caller uses this to run its finishing
     * work once. With cycleLength 4, cycleStep 0, stepSize 6, stepDelta 1 and count 8, the target
     * moves 48 pixels and 2 grid cells, on the first and fifth calls.
     */
    private static final boolean stepAnimation(ActionEvent e) {
        if (integrityKeyD != CheckTable.values[17]) return false;
        // An event that starts with count 0 or less is removed without moving.
        if (e.count <= 0) {
            activeEvents.removeElement(e);
            return true;
        }
        // Modes 0 and 1 change the y values (minus, plus), and modes 2 and 3 change the x values.
        // Any other mode moves nothing, but the call still counts down.
        switch (e.mode) {
            case 0:
                e.target.pixelY -= e.stepSize;

                if (e.step == e.cycleStep) e.target.gridY -= e.stepDelta;
                break;
            case 1:
                e.target.pixelY += e.stepSize;
                if (e.step == e.cycleStep) e.target.gridY += e.stepDelta;
                break;
            case 2:
                e.target.pixelX -= e.stepSize;
                if (e.step == e.cycleStep) e.target.gridX -= e.stepDelta;
                break;
            case 3:
                e.target.pixelX += e.stepSize;
                if (e.step == e.cycleStep) e.target.gridX += e.stepDelta;
        }

        // The camera follows the target on every step, including the last one.
        GameScreen.centerCamera(e.target.pixelX, e.target.pixelY);
        e.step++;

        if (e.step >= e.cycleLength) e.step = 0;
        e.count--;

        if (e.count <= 0) {
            activeEvents.removeElement(e);
            return true;
        }
        return false;
    }

    /**
     * Once the move ends, the target leaves Unit.allUnits and the unit slots are rebuilt.
     * stepAnimation has already removed the event from activeEvents.
     */
    private static final void removeUnitEvent(ActionEvent event) {
        if (integrityKeyC != CheckTable.values[16]) return;
        if (stepAnimation(event)) {
            Unit.allUnits.removeElement(event.target);
            Unit.rebuildUnitSlots();
        }
    }

    private static final void animateMove(ActionEvent e) {
        if (integrityKeyD != CheckTable.values[17]) return;
        // The first call only syncs the player position to Unit.activeUnit. started keeps this
        // from running again.
        if (!e.started) {
            Object targetUnit = null;
            if (Unit.activeUnit != null) Unit.setPlayerPosition(Unit.activeUnit.gridX, Unit.activeUnit.gridY);
            e.started = !e.started;
        }
        if (stepAnimation(e)) doneEvents.addElement(e);
    }


    /**
     * Each call selects the unit and makes it active. The event leaves only when count reaches
     * exactly 0.
     */
    private static final void selectUnit(ActionEvent event) {
        if (integrityKeyB != CheckTable.values[15]) return;
        if (event.unit == null) {
            activeEvents.removeElement(event);
            return;
        }

        // The selection is repeated on every call, so another selection made between calls is
        // replaced again.
        Unit.setSelectedUnit(event.unit);

        event.unit.active = true;

        event.count--;
        if (event.count == 0) activeEvents.removeElement(event);
    }


    private static final void deselectUnit(ActionEvent event) {
        if (integrityKeyD != CheckTable.values[17]) return;
        if (event.unit == null) {
            activeEvents.removeElement(event);
            return;
        }

        Unit.setSelectedUnit(event.unit);

        event.unit.active = false;

        event.count--;
        if (event.count == 0) activeEvents.removeElement(event);
    }


    /**
     * Stays queued while Unit.emptySlot equals 18, and is removed on the first call where it
     * differs.
     */
    private static final void cancelIfPhaseChanged(ActionEvent event) {
        if (integrityKeyB != CheckTable.values[15]) return;
        if (Unit.emptySlot == 18) return;

        activeEvents.removeElement(event);
    }

    /**
     * A one-shot event that moves the player position to grid (argA, argB).
     */
    private static final void pointCursor(ActionEvent event) {
        if (integrityKeyB != CheckTable.values[15]) return;
        Unit.setPlayerPosition(event.argA, event.argB);
        doneEvents.addElement(event);
    }

    /**
     * The event is removed before the scan, so the scan sees only other speech events. active drops
     * to false when none remain.
     */
    private static final void showSpeech(ActionEvent e) {
        if (integrityKeyB != CheckTable.values[15]) return;
        GameMIDlet.instance.showDialogue(e.argA, e.argE);
        activeEvents.removeElement(e);
        boolean noMoreSpeech = true;
        for (int i = 0; i < activeEvents.size(); i++) {
            ActionEvent e2;
            if ((e2 = (ActionEvent) activeEvents.elementAt(i)).kind == 7) {
                noMoreSpeech = false;
                break;
            }
        }

        if (noMoreSpeech) active = false;
    }

    /**
     * Finishes on the call where count reaches 0 or below. A count of 1 finishes on the first
     * call.
     */
    private static final void countdownDone(ActionEvent event) {
        if (integrityKeyC != CheckTable.values[16]) return;
        event.count--;
        if (event.count <= 0) {
            int result = 0;
            doneEvents.addElement(event);
        }
    }

    private static final void checkCondition(ActionEvent event) {
        if (integrityKeyD != CheckTable.values[17]) return;
        byte mapId = event.argA;
        byte unitFieldId = event.argB;
        byte fieldIdx = event.argC;
        byte compareValue = event.argD;

        int val;

        // When getUnitField returns 999, the event finishes through doneEvents without calling
        // completeEvent, so no delays are pulled forward.
        if ((val = Unit.getUnitField(mapId, unitFieldId)) == 999) {
            doneEvents.addElement(event);
            return;
        }
        boolean conditionMet = false;

        // fieldIdx selects the comparison, compareValue is the value compared against
        switch (fieldIdx) {
            // For example, fieldIdx 2 with compareValue 5 and val 7 meets the condition. An unmet
            // condition or an unknown selector leaves the event queued to be checked again on the
            // next call.
            case 0:
                if (val == compareValue) conditionMet = true;
                break;
            case 1:
                if (val != compareValue) conditionMet = true;
                break;
            case 2:
                if (val >= compareValue) conditionMet = true;
                break;
            case 3:
                if (val <= compareValue) conditionMet = true;
                break;
            case 4:
                if (val > compareValue) conditionMet = true;
                break;
            case 5:
                if (val < compareValue) conditionMet = true;
        }

        if (conditionMet) completeEvent(event);
    }

    private static final void applyTimedEffect(ActionEvent event) {
        if (integrityKeyC != CheckTable.values[16]) return;
        short value = event.argE;
        byte mapId = event.argA;
        byte nodeId = event.argB;
        byte fieldIdx = event.argC;

        // The field is written only when argB is 0. The event finishes either way.
        if (nodeId == 0) Unit.setUnitField(mapId, fieldIdx, value);
        doneEvents.addElement(event);
    }

    private static final void checkArea(ActionEvent event) {
        if (integrityKeyC != CheckTable.values[16]) return;

        // A null unit finishes the event without completeEvent, so no other delays change.
        if (event.unit == null) {
            doneEvents.addElement(event);
            return;
        }

        // With areaX 2 and areaWidth 3, columns 2, 3 and 4 count as inside. A unit outside keeps
        // the event queued for the next call.
        if (event.unit.gridX < event.areaX || event.unit.gridX >= event.areaX + event.areaWidth
                || event.unit.gridY < event.areaY || event.unit.gridY >= event.areaY + event.areaHeight)
            return;
        completeEvent(event);
    }

    private static final void checkThreshold(ActionEvent event) {
        if (integrityKeyD != CheckTable.values[17]) return;
        byte turnThreshold = event.argA;
        // Completes only when turnNumber is strictly greater than argA.
        if (GameScreen.turnNumber > turnThreshold) completeEvent(event);
    }

    private static final void waitForUnits(ActionEvent e) {
        if (integrityKeyA != CheckTable.values[14]) return;
        // Waits while any unit with kind 0, variant 2 and hitPoints above 0 remains.
        int size = Unit.allUnits.size();
        for (int i = 0; i < size; i++) {
            Unit unit;
            if ((unit = (Unit) Unit.allUnits.elementAt(i)).unitKind == 0 && unit.variant == 2 &&
                    unit.hitPoints > 0) return;
        }
        completeEvent(e);
    }

    // Pulls the delays of pending events in the same group forward by this event's group delay.
    private static final void completeEvent(ActionEvent event) {
        if (integrityKeyD != CheckTable.values[17]) return;
        Unit lockUnit = null;
        int size = activeEvents.size();
        for (int i = 0; i < size; i++) {
            ActionEvent event2;

            // With groupDelay 30, pending delays 30, 80, 130 and 10 become 0, 50, 130 and 10. The
            // event being completed already has delay 0 and is changed only when groupDelay is 0,
            // which subtracts nothing.
            if ((event2 = (ActionEvent) activeEvents.elementAt(i)).delay >= event.groupDelay && event2.delay < event.groupDelay + 100)
                event2.delay -= event.groupDelay;
        }
        doneEvents.addElement(event);
    }

    /**
     * Queues a four-value effect {f1, f2, y, delayFrames}. Each value is cut to a short.
     */
    public static final void queueEffect4(int f1, int f2, int y, int delayFrames) {
        if (integrityKeyA != CheckTable.values[14]) return;

        short[] a = new short[4];

        a[0] = (short) f1;
        a[1] = (short) f2;
        a[2] = (short) y;

        a[3] = (short) delayFrames;
        effects.addElement(a);

        effectsPending = true;
    }

    /**
     * Same as queueEffect4 with five values. queueAnnounce puts a unit typeId in the last slot.
     */
    public static final void queueEffect5(int f1, int f2, int y, int f4, int f5) {
        if (integrityKeyD != CheckTable.values[17]) return;

        short[] a = new short[5];

        a[0] = (short) f1;
        a[1] = (short) f2;
        a[2] = (short) y;
        a[3] = (short) f4;
        a[4] = (short) f5;
        effects.addElement(a);

        effectsPending = true;
    }


    /**
     * queueDrawCommand5, 6 and 7 differ only in array length. The code always comes first and the
     * remaining arguments follow in order, each cut to a short.
     */
    public static final void queueDrawCommand5(int code, int x, int y, int frame, int data) {
        if (integrityKeyB != CheckTable.values[15]) return;
        short[] a = new short[5];
        a[0] = (short) code;
        a[1] = (short) x;
        a[2] = (short) y;
        a[3] = (short) frame;
        a[4] = (short) data;
        drawCommands.addElement(a);
    }

    public static final void queueDrawCommand6(int code, int val1, int val2, int val3, int val4, int val5) {
        if (integrityKeyB != CheckTable.values[15]) return;
        short[] a = new short[6];
        a[0] = (short) code;
        a[1] = (short) val1;
        a[2] = (short) val2;
        a[3] = (short) val3;
        a[4] = (short) val4;
        a[5] = (short) val5;
        drawCommands.addElement(a);
    }

    public static final void queueDrawCommand7(int code, int val1, int val2, int val3, int val4, int val5, int val6) {
        if (integrityKeyB != CheckTable.values[15]) return;
        short[] a = new short[7];
        a[0] = (short) code;
        a[1] = (short) val1;
        a[2] = (short) val2;
        a[3] = (short) val3;
        a[4] = (short) val4;
        a[5] = (short) val5;
        a[6] = (short) val6;
        drawCommands.addElement(a);
    }


    /**
     * Shows hitPoints + delta clamped to 0..maxHitPoints, 24 pixels below targetUnit, without changing hitPoints.
     * With hitPoints 3 and maxHitPoints 10, delta -5 shows 0 and delta 9 shows 10. targetUnit must already
     * be set.
     */
    public static final void queueHpChange(int delta) {
        if (integrityKeyC != CheckTable.values[16]) return;
        int valueY = targetUnit.hitPoints + delta;
        if (valueY < 0) valueY = 0;
        if (valueY > targetUnit.maxHitPoints) valueY = targetUnit.maxHitPoints;

        queueDrawCommand7(8, targetUnit.pixelX, targetUnit.pixelY + 24, 0 + 0, delta, valueY, 0);
    }

    /**
     * Like queueHpChange, but it first replaces the shared targetUnit with Unit.selected and
     * stores targetValue in the last slot. With no selection it queues nothing and leaves
     * targetUnit null.
     */
    public static final void queueSelectedHpChange(int delta, int targetValue) {
        if (integrityKeyA != CheckTable.values[14]) return;
        targetUnit = Unit.selected;
        if (targetUnit == null) return;
        int valueY = targetUnit.hitPoints + delta;
        if (valueY < 0) valueY = 0;
        if (valueY > targetUnit.maxHitPoints) valueY = targetUnit.maxHitPoints;

        queueDrawCommand7(8, targetUnit.pixelX, targetUnit.pixelY + 24, 0 + 0, delta, valueY, targetValue);
    }

    /**
     * Stores the turn text in message for the drawer to read and queues {code, 0, 0, 0}.
     */
    public static final void queueTurnBanner(int code) {
        if (integrityKeyB != CheckTable.values[15]) return;
        message = TextResources.getStringWithArg(35, String.valueOf(GameScreen.turnNumber));

        short[] a = new short[4];
        a[0] = (short) code;

        a[1] = 0;
        a[2] = 0 + 0;
        a[3] = 0 + 0;
        drawCommands.addElement(a);
    }


    public static final void queueMessage(int msgType,
                                          String s, int x, int y, int textColor, int bgColor) {
        if (integrityKeyC != CheckTable.values[16]) return;

        // The caption text is set on the screen before the command is queued. Only the layout
        // numbers go into drawCommands.
        GameScreen.setCaptionText(s, GameScreen.screenWidth);

        short[] a = new short[6];
        a[0] = (short) msgType;
        // The command stores x plus 30, so x 2 is stored as 32.
        a[1] = (short) (x + 30);
        a[2] = (short) y;
        a[3] = (short) 0;
        a[4] = (short) textColor;
        a[5] = (short) bgColor;
        drawCommands.addElement(a);
    }

    /**
     * Command layout is the code, one entry per stat, then 0 and the show flag. Without isShow, a
     * stat gets 1 when GameScreen.randomRange(1, 100) is at or below its gain rate and the stat is
     * below its Unit.statCaps cap. With isShow, the job route's rates are copied instead.
     */
    public static final void queueUnitStatus(int code, Unit unit, boolean isShow) {
        if (integrityKeyB != CheckTable.values[15]) return;
        byte[] gainRates = Unit.getGrowthRates(unit, unit.typeId, unit.jobType);
        byte[] growthRates;
        int i;
        // The command has one slot per stat plus three, so eight rates give an eleven-element
        // array.
        short[] a = new short[(i = gainRates.length) + 3];
        a[0] = (short) code;
        if (!isShow) {
            int index = 0;
            for (int idx = 0; idx < i; idx++) {
                int val;

                if ((val = GameScreen.randomRange(1, 100)) <= gainRates[idx]) {
                    a[idx + 1] = 1;

                    // no gain once the stat has reached its cap
                    switch (idx) {
                        case 0:
                            if (unit.attack >= Unit.statCaps[idx]) a[idx + 1] = 0;
                            break;
                        case 1:
                            if (unit.skillStat >= Unit.statCaps[idx]) a[idx + 1] = 0;
                            break;
                        case 2:
                            if (unit.speedStat >= Unit.statCaps[idx]) a[idx + 1] = 0;
                            break;
                        case 3:
                            if (unit.armor >= Unit.statCaps[idx]) a[idx + 1] = 0;
                            break;
                        case 4:
                            if (unit.magicStat >= Unit.statCaps[idx]) a[idx + 1] = 0;
                            break;
                        case 5:
                            if (unit.luckStat >= Unit.statCaps[idx]) a[idx + 1] = 0;
                            break;
                        case 6:
                            if (unit.maxHitPoints >= Unit.statCaps[idx]) a[idx + 1] = 0;
                            break;
                        case 7:
                            if (unit.movePoints >= Unit.statCaps[idx]) a[idx + 1] = 0;
                    }
                } else a[idx + 1] = 0;
            }
        } else {
            growthRates = Unit.getJobRoute(unit.jobType);
            for (int idx = 0; idx < i; idx++)
                a[idx + 1] = growthRates[idx];
        }
        // The slot after the stats is always 0, and the last slot is 1 only in the isShow case.
        a[i + 1] = 0;
        a[i + 2] = isShow ? (short) 1 : (short) 0;
        drawCommands.addElement(a);
    }

    /**
     * runTurn counts step down before running the next stage, so this sets how long the current
     * stage is held.
     */
    public static final void setStep(ActionEvent event, int stepSize) {
        if (integrityKeyD != CheckTable.values[17]) return;
        event.step = stepSize;
    }

    /**
     * For the first nine calls the statusCode follows GameScreen.blinkOn. The tenth call
     * increments count, which moves runSpecialSequence out of stage 0.
     */
    public static final void advanceTick(ActionEvent event) {
        if (integrityKeyD != CheckTable.values[17]) return;
        if (++event.tick < 10) {
            if (GameScreen.blinkOn) event.unit.statusCode = 0;
            else event.unit.statusCode = 1;
        } else event.count++;
    }


    public static final void startMoveTo(ActionEvent e, int stepSize) {
        if (integrityKeyC != CheckTable.values[16]) return;
        e.unit.statusCode = 2;
        setStep(e, stepSize);
    }

    public static final void startAttack(ActionEvent e, int stepSize) {
        if (integrityKeyA != CheckTable.values[14]) return;
        e.unit.statusCode = -1;
        setStep(e, stepSize);
    }

    /**
     * Places the unit 53 pixels from the target, on the left side when facesLeft is true and on
     * the right side otherwise.
     */
    public static final void startRetreat(ActionEvent e, int stepSize) {
        if (integrityKeyB != CheckTable.values[15]) return;
        e.unit.statusCode = 3;

        if (facesLeft) e.unit.pixelX = e.target.pixelX - 48 - 5;
        else e.unit.pixelX = e.target.pixelX + 48 + 5;
        setStep(e, stepSize);
    }

    /**
     * With screenWidth 240 and pointX 60, the unit and target are placed at x 60 and 180, swapped
     * according to facesLeft.
     */
    public static final void startSwap(ActionEvent e, int stepSize) {
        if (integrityKeyA != CheckTable.values[14]) return;
        e.unit.statusCode = 0;
        e.target.statusCode = 0;

        if (facesLeft) {
            e.unit.pixelX = pointX;
            e.unit.pixelY = pointY;
            e.target.pixelX = GameScreen.screenWidth - pointX;
            e.target.pixelY = pointY;
        } else {
            e.unit.pixelX = GameScreen.screenWidth - pointX;
            e.unit.pixelY = pointY;
            e.target.pixelX = pointX;
            e.target.pixelY = pointY;
        }
        setStep(e, stepSize);
    }


    /**
     * The effect sits 24 pixels below targetUnit. In state 12 it sits level with targetUnit
     * instead, shifted 24 pixels left when facesLeft is true.
     */
    public static final void showResult(ActionEvent e) {
        if (integrityKeyC != CheckTable.values[16]) return;

        int x = targetUnit.pixelX;
        int y = targetUnit.pixelY + 24;
        if (GameScreen.currentState == 12) {
            x = targetUnit.pixelX;
            if (facesLeft) x = targetUnit.pixelX - 24;
            y = targetUnit.pixelY;
        }

        queueEffect4(e.kindCode, x, y, 0);
        // Only kindCode 2 does more. With weapon 36 or 37 it queues the savedValue hit point
        // change and may jitter the screen. With any other weapon it holds the sequence for 25
        // steps instead.
        if (e.kindCode == 2) {



            if (actingUnit.weaponId == 36 || actingUnit.weaponId == 37) {
                queueHpChange(savedValue);
                if (audioOn)
                    GameScreen.startScreenJitter(5);
            } else setStep(e, 25);
        }
    }

    /**
     * Uses the same placement as showResult and passes targetUnit's typeId as the last effect
     * value.
     */
    public static final void queueAnnounce(byte code) {
        if (integrityKeyD != CheckTable.values[17]) return;

        int x = targetUnit.pixelX;
        int y = targetUnit.pixelY + 24;
        if (GameScreen.currentState == 12) {
            x = targetUnit.pixelX;
            if (facesLeft) x = targetUnit.pixelX - 24;
            y = targetUnit.pixelY;
        }

        queueEffect5(code, x, y, 0, targetUnit.typeId);
    }


    public static final boolean runTurn(ActionEvent event, boolean isShow) {
        if (integrityKeyD != CheckTable.values[17]) return false;

        GameMIDlet.instance.onBattleTick();

        // showResult, queueHpChange, queueAnnounce and resolveCombat read these statics rather
        // than the event, so they are refreshed on every call, including idle ones.
        actingUnit = event.unit;
        targetUnit = event.target;
        wasShown = event.showFlag;
        audioOn = event.playAudio;
        savedValue = event.value;


        // facesLeft is true when the acting unit is left of the target. When they share an x, it
        // is true unless the acting unit's variant is 2.
        facesLeft = false;
        if (event.unit.pixelX < event.target.pixelX) {
            facesLeft = true;

        } else if (event.unit.pixelX == event.target.pixelX && event.unit.variant != 2) {
            facesLeft = true;
        }

        // The wait counts down before the stage runs. With step 3, the first two calls return and
        // the third runs the next stage. With step 1, the stage runs on the same call.
        if (event.step > 0) {
            if (--event.step > 0) {
                pendingTicks = event.step;
                return false;
            }
        }

        // State 12 uses the special sequence for kinds 28 and 29 alike. Otherwise kind 29 takes
        // the move sequence and kind 28 the attack sequence.
        if (GameScreen.currentState == 12) return runSpecialSequence(event);
        if (isShow) return runMoveSequence(event);
        else return runAttackSequence(event);
    }


    /**
     * count is the stage index. Stage 3 waits for effectsPending to clear. Reaching stage 6
     * removes the event and returns true without adding it to doneEvents.
     */
    public static final boolean runMoveSequence(ActionEvent event) {
        if (integrityKeyD != CheckTable.values[17]) return false;
        switch (event.count) {
            case 0:
                inputLocked = true;
                GameScreen.dialogDone = false;
                event.count++;
                break;
            case 1:
                event.count++;
                break;
            case 2:
                suppressHud = false;
                queueEffect4(12, targetUnit.pixelX, targetUnit.pixelY + 24, 0);
                event.count++;
                break;
            case 3:
                if (!effectsPending) event.count++;
                break;
            case 4:
                event.count++;
                break;
            case 5:
                event.unit.statusCode = 0;
                event.target.statusCode = 0;
                setStep(event, 2);
                event.count++;
                break;
            default:
                activeEvents.removeElement(event);
                return true;
        }
        return false;
    }


    /**
     * Moves in for five steps, shows the result effect, waits for effects to clear, holds three
     * steps, then resets both units' status and holds two more steps before removal.
     */
    public static final boolean runAttackSequence(ActionEvent event) {
        if (integrityKeyD != CheckTable.values[17]) return false;
        switch (event.count) {
            case 0:
                inputLocked = true;
                GameScreen.dialogDone = false;
                if (GameScreen.blinkOn) event.unit.statusCode = 0;
                else event.unit.statusCode = 1;
                event.count++;
                break;
            case 1:
                suppressHud = event.playAudio;
                startMoveTo(event, 5);
                event.count++;
                break;
            case 2:
                suppressHud = false;
                event.unit.statusCode = 3;
                showResult(event);
                event.count++;
                break;
            case 3:
                if (!effectsPending) event.count++;
                break;
            case 4:
                event.unit.statusCode = 2;
                setStep(event, 3);
                event.count++;
                break;
            case 5:
                event.unit.statusCode = 0;
                event.target.statusCode = 0;
                setStep(event, 2);
                event.count++;
                break;
            default:
                activeEvents.removeElement(event);
                return true;
        }
        return false;
    }


    public static final boolean runSpecialSequence(ActionEvent event) {
        if (integrityKeyB != CheckTable.values[15]) return false;
        // Stage 0 blinks for ten calls through advanceTick. A non-zero kindCode takes count from 1
        // to 4, which skips the attack and retreat stages. At stage 6 it takes count to 8, which
        // skips the second attack.
        switch (event.count) {
            case 0:
                advanceTick(event);
                break;
            case 1:
                suppressHud = event.playAudio;
                startMoveTo(event, 5);
                event.count++;

                if (event.kindCode != 0) event.count += 2;
                break;
            case 2:
                suppressHud = false;
                startAttack(event, 1);
                event.count++;
                break;
            case 3:
                suppressHud = false;
                startRetreat(event, 2);
                event.count++;
                break;
            case 4:
                suppressHud = false;
                event.unit.statusCode = 3;
                showResult(event);
                event.count++;

                break;
            case 5:
                if (!effectsPending) event.count++;
                break;
            case 6:
                event.unit.statusCode = 2;
                setStep(event, 3);
                event.count++;
                if (event.kindCode != 0) event.count++;
                break;

            case 7:
                startAttack(event, 1);
                event.count++;
                break;
            case 8:
                startSwap(event, 6);
                event.count++;
                break;
            default:
                activeEvents.removeElement(event);
                return true;
        }
        return false;
    }

    // Rows are {type, x, y, reward}; type 1 pays money, otherwise reward is a skill or item id.
    public static final void loadStageTable(boolean useCache) {
        if (integrityKeyA != CheckTable.values[14]) return;
        // useCache false clears usedMask, so the new table's rows start unused. With useCache true
        // the bits carry over and apply to rows by index.
        if (!useCache) usedMask = 0;


        // Any campStage without a case keeps the previous table. Stages 0, 1, 2, 5 and 9 spawn a
        // monster on one of their pickup cells, and claimTile shows a dialogue for those same
        // cells.
        switch (GameScreen.campStage) {
            case 0:
                pickupTable = new byte[][]{
                                new byte[]{1, 2, 3, 3},
                                new byte[]{0, 7, 3, 25},
                                new byte[]{0, 15, 11, 29},
                                new byte[]{0, 15, 12, 52}
                        };
                Unit.spawnMonster(7, 3, (byte) 1);
                break;

            case 1:
                pickupTable = new byte[][]{
                        new byte[]{0, 3, 3, 9},
                        new byte[]{0, 4, 3, 51},
                        new byte[]{0, 8, 2, 37},
                        new byte[]{1, 14, 4, 5},
                        new byte[]{0, 16, 4, 19},
                        new byte[]{0, 8, 8, 54},
                        new byte[]{0, 1, 11, 43},
                        new byte[]{0, 2, 11, 47},
                        new byte[]{0, 17, 15, 53}
                };
                Unit.spawnMonster(16, 4, (byte) 1);
                break;

            case 2:
                pickupTable = new byte[][]{
                        new byte[]{0, 6, 9, 52},
                        new byte[]{0, 12, 14, 38},
                        new byte[]{0, 8, 15, 55},
                        new byte[]{0, 15, 14, 40},
                        new byte[]{0, 15, 5, 53}
                };
                Unit.spawnMonster(12, 14, (byte) 1);
                break;

            case 3:
                pickupTable = new byte[][]{
                        new byte[]{0, 3, 0, 53},
                        new byte[]{0, 7, 14, 44},
                        new byte[]{0, 22, 10, 50},
                        new byte[]{1, 21, 12, 5},
                        new byte[]{0, 23, 13, 56},
                        new byte[]{0, 8, 4, 48},
                        new byte[]{0, 14, 8, 49},
                        new byte[]{0, 0, 0, 39}
                };
                break;

            case 4:
                pickupTable = new byte[][]{
                        new byte[]{0, 10, 1, 20},
                        new byte[]{0, 3, 7, 51},
                        new byte[]{0, 16, 7, 47},
                        new byte[]{0, 17, 7, 48},
                        new byte[]{0, 16, 8, 49},
                        new byte[]{0, 18, 19, 46},
                        new byte[]{0, 19, 19, 45}
                };
                break;

            case 5:
                pickupTable = new byte[][]{
                        new byte[]{0, 14, 2, 7},
                        new byte[]{0, 0, 1, 34},
                        new byte[]{0, 7, 6, 45},
                        new byte[]{0, 7, 7, 44}
                };
                Unit.spawnMonster(14, 2, (byte) 1);
                break;

            case 6:
                pickupTable = new byte[][]{
                        new byte[]{0, 1, 16, 45},
                        new byte[]{0, 7, 16, 43}
                };
                break;

            case 7:
                pickupTable = new byte[][]{
                        new byte[]{1, 5, 3, 100}
                };
                break;

            case 8:
                pickupTable = new byte[][]{
                        new byte[]{0, 9, 13, 44}
                };
                break;

            case 9:
                pickupTable = new byte[][]{
                        new byte[]{0, 0, 7, 46},
                        new byte[]{0, 0, 18, 8},
                        new byte[]{0, 15, 15, 48},
                        new byte[]{0, 15, 17, 47}
                };
                Unit.spawnMonster(0, 18, (byte) 1);
        }
    }


    /**
     * Only the first row matching the unit's cell is considered. If that row is used, the scan
     * stops, so later rows for the same cell are never reached.
     */
    public static final void checkTriggers(Unit unit) {
        if (integrityKeyC != CheckTable.values[16]) return;
        byte type = 0;
        byte x = 0;
        byte y = 0;
        byte reward = 0;
        for (int i = 0; i < pickupTable.length; i++) {
            type = pickupTable[i][0];
            x = pickupTable[i][1];
            y = pickupTable[i][2];
            reward = pickupTable[i][3];
            if (unit.gridX == x && unit.gridY == y) {
                if (isTriggerFree(i)) {
                    if (type == 1) {
                        // Money rows pay reward times 1000, so reward 3 adds 3000.
                        int money = reward * 1000;
                        addMoney(money);
                        markTriggerUsed(i);
                        return;
                    }
                    boolean applied = false;
                    // Item rows are marked used only when grantReward succeeds, so a failed grant
                    // can be tried again on a later visit.
                    if (applied = grantReward(unit, reward)) markTriggerUsed(i);
                    return;
                }
                break;
            }
        }
    }

    private static final boolean isTriggerFree(int idx) {
        if (integrityKeyC != CheckTable.values[16]) return false;
        if ((usedMask & 1 << idx) == 0) return true;
        return false;
    }

    private static final void markTriggerUsed(int idx) {
        if (integrityKeyD != CheckTable.values[17]) return;
        usedMask |= 1 << idx;
    }

    public static final void addMoney(int amount) {
        if (integrityKeyB != CheckTable.values[15]) return;
        Unit.budget += amount;
        queueMessage(6, TextResources.getString(55) + String.valueOf(amount) +
                        TextResources.getString(56), 2, 0,
                16777215,
                16776960);
    }

    /**
     * Rewards of 41 and above try addPassive, and lower ones try addSkill. Storage is tried only
     * when learning fails, so learned and added are never both true. The reward name is text 166 +
     * reward.
     */
    public static final boolean grantReward(Unit unit, byte reward) {
        if (integrityKeyC != CheckTable.values[16]) return false;


        boolean added = false;
        boolean learned = false;

        if (reward >= 41) learned = unit.addPassive(reward);
        else
            learned = unit.addSkill(reward);
        if (!learned) added = Unit.addToStorage((int) reward);
        // When both fail, a message is shown and false is returned, which keeps the pickup unused.
        if (!learned && !added) {
            queueMessage(6, TextResources.getStringWithArg(59, TextResources.getString(45)), 2, 0,
                    16777215, 16777215);
            return false;
        }
        if (learned)
            queueMessage(6, TextResources.getString(55) + TextResources.getString(166 + reward), 2,
                    0,
                    16777215,
                    16776960);
        if (added)
            queueMessage(6,
                    TextResources.getString(55) + TextResources.getString(166 + reward) + "\n" +
                            TextResources.getString(57) +
                            "，" + TextResources.getStringWithArg(58, TextResources.getString(45)), 12, 0,
                    16777215,
                    16776960);
        return true;
    }


    public static final boolean isDone(int idx) {
        if (integrityKeyA != CheckTable.values[14]) return false;
        if ((doneMask & 1 << idx) != 0) return true;
        return false;
    }

    /**
     * pendingMessage is set only the first time an index is marked.
     */
    public static final void markDone(int idx) {
        if (integrityKeyC != CheckTable.values[16]) return;
        if (isDone(idx)) return;
        GameScreen.pendingMessage = idx;
        doneMask |= 1 << idx;
    }

    private static final boolean isClaimFree(int idx) {
        if (integrityKeyC != CheckTable.values[16]) return false;
        if ((claimedMask & 1 << idx) == 0) return true;
        return false;
    }



    /**
     * A free matching spot returns true even with autoMove, but only a call without autoMove shows
     * the stage dialogue and claims the spot. A claimed spot, or a map without special tiles,
     * returns false.
     */
    public static final boolean claimTile(int x, int y, boolean autoMove) {
        if (integrityKeyA != CheckTable.values[14]) return false;

        if (specialTiles == null) return false;

        if (!GameScreen.isSpecialTile(x, y))
            return false;

        int litFlags = 0;

        int num3 = 0;
        for (int i = 0; i < specialTiles.length; i++) {
            byte spotX = specialTiles[i][0];
            byte spotY = specialTiles[i][1];
            if (spotX == x && spotY == y && isClaimFree(i)) {
                if (!autoMove) {
                    if (GameScreen.campStage == 0 && spotX == 7 && spotY == 3) GameMIDlet.instance.showDialogue(19, 13);
                    if (GameScreen.campStage == 1 && spotX == 16 && spotY == 4) GameMIDlet.instance.showDialogue(19, 28);
                    if (GameScreen.campStage == 2 && spotX == 12 && spotY == 14) GameMIDlet.instance.showDialogue(19, 46);
                    if (GameScreen.campStage == 5 && spotX == 14 && spotY == 2) GameMIDlet.instance.showDialogue(19, 79);
                    if (GameScreen.campStage == 9 && spotX == 0 && spotY == 18) GameMIDlet.instance.showDialogue(19, 106);
                    claimSlot(i);
                }
                return true;
            }
        }
        return false;
    }

    private static final void claimSlot(int idx) {
        if (integrityKeyB != CheckTable.values[15]) return;
        claimedMask |= 1 << idx;
    }

    /**
     * useCache false clears claimedMask. With useCache true, old bits apply by index to the
     * rebuilt list, which follows row-major order.
     */
    public static final void buildTileList(boolean useCache) {
        if (integrityKeyB != CheckTable.values[15]) return;
        if (!useCache) claimedMask = 0;

        Vector temp = new Vector();
        for (int y = 0; y < GameScreen.mapRows; y++)
            for (int x = 0; x < GameScreen.mapCols; x++)
                if (GameScreen.isSpecialTile(x, y))
                    temp.addElement(new byte[]{(byte) x,
                            (byte) y});
        // A map with no special tiles leaves specialTiles null, so claimTile returns false for
        // every cell.
        if (temp.size() <= 0) {
            specialTiles = null;
            return;
        }
        specialTiles = new byte[temp.size()][];
        temp.copyInto(specialTiles);
        int i = 0;
    }

    /**
     * Empties all four queues and clears both shared units. The masks and the static flags keep
     * their values.
     */
    public static final void resetAll() {
        if (integrityKeyC != CheckTable.values[16]) return;
        activeEvents.removeAllElements();
        doneEvents.removeAllElements();
        drawCommands.removeAllElements();
        effects.removeAllElements();
        targetUnit = null;
        actingUnit = null;

        System.gc();
    }

    public static final void resolveCombat() {
        if (integrityKeyC != CheckTable.values[16]) return;
        Unit attacker = null;
        Unit defender = null;
        if (!battleContinues) return;

        // No experience is given when both units have variant 2. Otherwise the side without
        // variant 2, or actingUnit when neither has it, earns the experience.
        if (actingUnit.variant == 2 && targetUnit.variant == 2) return;

        if (actingUnit.variant == 2) {
            attacker = targetUnit;
            defender = actingUnit;
        } else if (targetUnit.variant == 2) {
            attacker = actingUnit;
            defender = targetUnit;
        } else {
            attacker = actingUnit;
            defender = targetUnit;
        }
        // An attacker at level 19 gains nothing.
        if (attacker.level == 19) return;
        int expGain = 0;
        boolean areaAttack = attacker.hasStarfallEquipped() || attacker.hasMeteorEquipped();
        if (areaAttack) {
            // area attack: sum over all targetUnits, half weight for those still holding hitPoints
            for (int num3 = 0; num3 < GameScreen.targetUnits.size(); num3++) {
                Unit u = (Unit) GameScreen.targetUnits.elementAt(num3);
                // Defeated targets count in full and survivors count half. Full gains of 30 and
                // 20, with the second target surviving, give 30 + 10 = 40.
                if (u.hitPoints <= 0) expGain += Unit.getExpGain(attacker, u, true);
                else expGain += Unit.getExpGain(attacker, u, false) / 2;
            }
            if (expGain >= 199) expGain = 199;
        } else expGain = Unit.getExpGain(attacker, defender, enemyDefeated);
        // damage is a quarter of expGain, floored at 1 for any non-zero rate: 3 gives 1 and 50
        // gives 12.
        int damage = expGain / 4;
        if (expGain != 0 && damage < 1) damage = 1;
        // A levelUp happens when expPoints + expGain reaches 100, and remainder keeps what lies
        // past the hundreds: 80 + 45 is levelUp with remainder 25.
        int remainder = (attacker.expPoints + expGain) % 100;
        if (attacker.expPoints + expGain >= 100) levelUp = true;
        else levelUp = false;
        Unit.setSelectedUnit(attacker);
        // Command layout is {5, remainder, expGain, 0, damage, typeId}. The attacker is selected
        // before the command is queued.
        queueDrawCommand6(5, remainder, expGain, 0, damage, attacker.typeId);
        // A levelUp raises level. An attacker of jobType 2 for which canChangeClass(true) holds
        // gets a message and is selected; any other gets a rolled status gain.
        if (levelUp) {
            // Level rises by one per call, even when expPoints + expGain reaches 200.
            attacker.level++;
            if (attacker.canChangeClass(true) && attacker.jobType == 2) {
                queueMessage(6,
                        attacker.name + TextResources.getString(54),
                        2,
                        1,
                        16777215,
                        16776960);
                Unit.selected = attacker;
            } else queueUnitStatus(2, attacker, false);
        }
    }
}
