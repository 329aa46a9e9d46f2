import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable, CommandListener {
    public static short screenWidth;
    public static short screenHeight;
    public static short baseY;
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
    static Image[] effectSprites;
    public static final byte[][] frameTable;
    static Image[] knight;
    static Image[] star;
    public Image[] iconImages = new Image[13];
    public static String[] strResults;
    public static byte[][] stageData;
    public int buffSelection;
    public int cursor;
    public int scrollY;
    public long lastPointerDownTime;
    public static boolean isViewTransTask;
    public static boolean viewTransWhiteout;
    public static boolean transitionPending;
    public static int oldViewTrans;
    public static int blockSize;
    public static TextResources snd;
    public static String[] menuItems;
    public static Random rnd;
    public static Font font;
    // Height of one text line in the list panels
    public static final int lineHeight;
    public static byte menuIndex;
    public static boolean isCombat;
    public static byte stageNumber;
    public static byte roundCount;
    public static byte[][] mapData;
    public static int mapHeight;
    public static int mapWidth;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static Vector movePath;
    public static Vector affectedUnits;
    public static Vector aiUnits;
    public static boolean slidingIn;
    public static boolean slidingOut;
    public static int slideOffset;
    public static int slideStep;
    public static int lineIndex;
    public static int pageIndex;
    public static int panelHeight;
    public static int listHeight;
    public static int listWidth;
    public static int listTotalWidth;
    public static boolean detailShown;
    public static boolean skillShown;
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
    // Integrity values; each method does nothing when its value differs from Guard.keys
    public static int guard0 = 56637;
    public static int guard1 = 19415;
    public static int guard2 = 37781;
    public static int guard3 = 8548;
    public static int guard4 = 36475;
    public static int guard5 = 50282;
    public static int guard6 = 55305;
    public static int guard7 = 13990;

    public final void planTarget(Unit unit) {
        if (guard4 != Guard.keys[4]) {
            return;
        }
        Unit.selected = unit;
        unit.target = null;
        fillMarks(Unit.boardMarks, 0);
        markReachable(Unit.boardMarks, Unit.selected);
        Vector enemies = findUnits(unit, true);
        Vector allies = findUnits(unit, false);
        if (unit.getUnitType() == 2) {
            // Pick the wounded ally with the lowest hp, preferring id 100
            int lowestHp = 10000;
            int size = allies.size();
            for (int i = 0; i < size; i++) {
                Unit ally;
                if ((ally = (Unit) allies.elementAt(i)).id != unit.id && ally.hp != ally.maxHp) {
                    if (ally.id == 100) {
                        unit.target = ally;
                        break;
                    }
                    if (ally.hp < lowestHp) {
                        lowestHp = ally.hp;
                        unit.target = ally;
                    }
                }
            }
        } else {
            int counter = 0;
            int bestPriority = 10000;
            if (!unit.isSupportUnit()) {
                int size = enemies.size();
                for (int i = 0; i < size; i++) {
                    Unit enemy = (Unit) enemies.elementAt(i);
                    int priority;
                    // Only enemies standing on a marked cell count. The lowest targetPriority
                    // wins, and on a tie the first found stays. Support units get no target here.
                    if (Unit.boardMarks[enemy.gridY][enemy.gridX] > 0 && (priority = Unit.targetPriority(enemy)) < bestPriority) {
                        bestPriority = priority;
                        unit.target = enemy;
                    }
                }
            }
        }
        refreshMarks(Unit.boardMarks);
        if (unit.aiMode == 2) {
            fillMarks(Unit.boardMarks, 0);
            // This runs from step 1, which adds one more afterwards, so 1 becomes 4. The path and
            // move steps are skipped and the unit acts from where it stands.
            aiStep += 2;
            if (unit.target != null) {
                aiDelay = 6;
            }
            return;
        }
        if (unit.target == null && unit.getUnitType() != 2 && !unit.isSupportUnit()) {
            // A unit whose aiMode is not 0 holds its position when no enemy is in reach.
            if (unit.aiMode != 0 || unit.getUnitType() == 2 || unit.isSupportUnit()) {
                fillMarks(Unit.boardMarks, 0);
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
                    unit.target = enemy;
                }
            }
            if (unit.target == null) {
                return;
            }
            targetX = -1;
            targetY = -1;
            int bestDistance = 10000;
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    int distance;
                    // The unit's own cell is always allowed; other marked cells must pass
                    // canMoveTo. The cell nearest the enemy wins.
                    if (Unit.boardMarks[y][x] > 0 && (Unit.selected.gridX == x && Unit.selected.gridY == y || canMoveTo(x, y))
                            && (distance = Math.abs(unit.target.gridX - x) + Math.abs(unit.target.gridY - y)) < bestDistance) {
                        bestDistance = distance;
                        targetX = x;
                        targetY = y;
                    }
                }
            }
            // The nearest enemy only steers the walk. Clearing it makes step 4 finish the unit
            // without an attack.
            unit.target = null;
        } else {
            // Choose the best scored cell within attack range of the target
            targetX = -1;
            targetY = -1;
            int minRange = Unit.minRange(unit.rangeType);
            int maxRange = Unit.maxRange(unit.rangeType);
            // Cells scoring -6666 or less can never be chosen. If no cell qualifies, targetX stays
            // -1 and step 2 goes straight to finishing.
            int bestScore = -6666;
            int considered = 0;
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    int distance;
                    int score;
                    // With no target, any movable cell is scored. With a target, only cells whose
                    // grid distance to it lies within minRange..maxRange are scored.
                    if (canMoveTo(x, y) && (unit.target == null
                            || (distance = Math.abs(x - unit.target.gridX) + Math.abs(y - unit.target.gridY)) <= maxRange && distance >= minRange)
                            && (score = Unit.positionScore(unit, x, y)) > bestScore) {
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
        if (guard1 != Guard.keys[1]) {
            return false;
        }
        int stepX = 0;
        int stepY = 0;
        boolean stepped = stepAlong(Unit.selected, movePath);
        boolean arrived = reachedCell(Unit.selected, Unit.selected.gridX, Unit.selected.gridY);
        // Both calls always run; arrival is checked after the step has moved the unit.
        if (stepped && arrived) {
            fillMarks(Unit.boardMarks, 0);
            return true;
        }
        return false;
    }

    public final void selectAiUnit(int delay) {
        if (guard3 != Guard.keys[3]) {
            return;
        }
        // With no AI units the turn ends at once and the step counter resets. Otherwise
        // aiUnitIndex must be below aiUnits.size().
        if (aiUnits.size() <= 0) {
            changeState((byte) 13);
            aiStep = 0;
            return;
        }
        Unit.selected = (Unit) aiUnits.elementAt(aiUnitIndex);
        Unit.focusOn(Unit.selected);
        aiDelay = delay;
    }

    public final boolean selectNextUnit(boolean apply) {
        if (guard4 != Guard.keys[4]) {
            return false;
        }
        if (Unit.selected != null && Unit.selected.team == 0) {
            // Search the following ids first, then wrap around to the lower ones
            byte currentId;
            int id = (currentId = Unit.selected.id) + 1;
            while (id < 9) {
                Unit candidate;
                if ((candidate = Unit.byId(id)) == null || !candidate.active || candidate == null || candidate.hasState((byte) 7)) {
                    id++;
                    continue;
                }
                // When apply is false this only reports whether another unit is available.
                if (apply) {
                    Unit.selected = candidate;
                    Unit.focusOn(Unit.selected);
                }
                return true;
            }
            int lowerId = 0;
            while (lowerId < currentId) {
                Unit candidate;
                if ((candidate = Unit.byId(lowerId)) == null || !candidate.active || candidate == null || candidate.hasState((byte) 7)) {
                    lowerId++;
                    continue;
                }
                if (apply) {
                    Unit.selected = candidate;
                    Unit.focusOn(Unit.selected);
                }
                return true;
            }
            return false;
        }
        // With no selection, or a selection outside team 0, id 0 is selected and true is returned
        // without checking it.
        Unit.selected = Unit.byId(0);
        Unit.focusOn(Unit.selected);
        return true;
    }

    // Advances the computer-controlled turn one step after the current delay has run out
    private void runAiTurn() {
        if (guard2 != Guard.keys[2]) {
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
                if (Unit.selected.aiMode == 3) {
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
                if (targetX >= 0 && targetY >= 0 && Unit.boardMarks[targetY][targetX] > 0) {
                    Unit.scrollTo(targetX, targetY);
                    movePath = findPath(Unit.selected.gridX, Unit.selected.gridY, targetX, targetY);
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
                    if (Unit.selected.isSupportUnit()) {
                        if (Unit.canUseSkill()) {
                            affectedUnits = findUnits(Unit.selected, true);
                            applySkill(Unit.selected, affectedUnits);
                        }
                        aiDelay = 4;
                        aiStep = 6;
                        return;
                    }
                    if (Unit.selected.target == null) {
                        aiDelay = 6;
                        aiStep = 6;
                        return;
                    }
                }
                break;
            case 4:
                if (Unit.selected.target == null) {
                    aiDelay = 4;
                    aiStep = 6;
                    return;
                }
                // Step 4 only runs with a non-null target, so step 5 can read target without a
                // check.
                isCombat = true;
                Unit.focusOn(Unit.selected.target);
                aiDelay = 10;
                aiStep++;
                return;
            case 5:
                isCombat = false;
                if (Unit.selected.usesSkill()) {
                    affectedUnits = unitsAround(Unit.selected, Unit.selected.target.gridX, Unit.selected.target.gridY);
                    applySkill(Unit.selected, affectedUnits);
                } else {
                    if (isViewTransTask) {
                        triggerEffect((byte) 19);
                        startSlideOut();
                    }
                    startBattle(false, Unit.selected, Unit.selected.target);
                }
                aiDelay = 4;
                aiStep++;
                return;
            case 6:
                aiDelay = 2;
                // State 7 marks the unit as done; selectNextUnit skips units in this state.
                Unit.selected.setState((byte) 7);
                finishAiUnit();
                break;
            default:
                break;
        }
    }

    public final void finishAiUnit() {
        if (guard7 != Guard.keys[7]) {
            return;
        }
        targetX = -1;
        targetY = -1;
        aiStep = 0;
        aiUnitIndex++;
        // After the last AI unit the index wraps to 0, state 13 is entered and stage events for
        // the round run.
        if (aiUnitIndex == aiUnits.size()) {
            aiUnitIndex = 0;
            aiDelay = 0;
            changeState((byte) 13);
            spawnReinforcements();
        }
    }

    // Places stage-specific units and events depending on the current round
    public final void spawnReinforcements() {
        if (guard4 != Guard.keys[4]) {
            return;
        }
        if (stageNumber == 1) {
            // Rounds 6 to 8 each place the units, but the sound events are queued only in round 6.
            if (roundCount >= 6 && roundCount <= 8) {
                Unit.placeAt(Unit.byId(70), 5, 19);
                Unit.placeAt(Unit.byId(70), 14, 19);
                if (roundCount == 6) {
                    ActionEvent.addSoundEvent(74, 25, -1);
                    ActionEvent.addSoundEvent(97, 26, -1);
                }
            }
        } else if (stageNumber == 2) {
            if (roundCount == 4) {
                ActionEvent.addSelectEvent(0, 6, Unit.byId(100));
                ActionEvent.addSoundEvent(100, 41, -1);
            }
            if (roundCount == 8) {
                ActionEvent.addSelectEvent(0, 6, Unit.byId(70));
                ActionEvent.addSelectEvent(0, 6, Unit.byId(71));
                ActionEvent.addSelectEvent(0, 6, Unit.byId(72));
                ActionEvent.addSoundEvent(70, 44, -1);
                ActionEvent.addSoundEvent(100, 45, -1);
                ActionEvent.addDeselectEvent(0, 3, Unit.byId(100));
            }
        } else if (stageNumber == 4) {
            if (roundCount == 3 || roundCount == 4) {
                Unit.placeAt(Unit.byId(70), 8, 19);
                Unit.placeAt(Unit.byId(70), 9, 19);
            }
        } else if (stageNumber == 5) {
            if (roundCount == 2 || roundCount == 4 || roundCount == 6) {
                Unit.placeAt(Unit.byId(26), 8, 1);
                Unit.placeAt(Unit.byId(27), 8, 2);
                Unit.placeAt(Unit.byId(28), 6, 2);
                Unit.placeAt(Unit.byId(29), 5, 2);
                Unit.placeAt(Unit.byId(30), 5, 14);
                Unit.placeAt(Unit.byId(31), 6, 14);
                Unit.placeAt(Unit.byId(32), 7, 14);
                Unit.placeAt(Unit.byId(33), 8, 14);
            }
        } else if (stageNumber == 6) {
            if (roundCount >= 1 && roundCount <= 2) {
                Unit.placeAt(Unit.byId(70), 19, 15);
                Unit.placeAt(Unit.byId(71), 19, 16);
                Unit.placeAt(Unit.byId(72), 19, 17);
            }
        } else if (stageNumber == 9 && roundCount >= 10) {
            Unit.placeAt(Unit.byId(randomBetween(20, 47)), 1, 1);
            Unit.placeAt(Unit.byId(randomBetween(50, 58)), 1, 2);
            Unit.placeAt(Unit.byId(randomBetween(20, 47)), 18, 1);
            Unit.placeAt(Unit.byId(randomBetween(50, 58)), 18, 2);
        }
        // Both run on every call, even when no round condition matched.
        Unit.refreshAll();
        Unit.updateBoard();
    }

    public final void startSlideIn() {
        if (guard2 != Guard.keys[2]) {
            return;
        }
        slidingIn = true;
        slideOffset = screenWidth;
        slideStep = 0;
    }

    public final void startSlideOut() {
        if (guard0 != Guard.keys[0]) {
            return;
        }
        slidingOut = true;
        slideOffset = 0;
        slideStep = 0;
    }

    public final void updateSlideIn() {
        if (guard4 != Guard.keys[4]) {
            return;
        }
        if (!slidingIn) {
            return;
        }
        int step = slideStep++;
        // 2 * step * step >> 1 groups as (2 * step * step) >> 1, which is step squared. The offset
        // drops by 0, 1, 4, 9, 16... per update, so 0, 1, 5, 14, 30, 55 in total. The slide ends
        // only once the offset goes below zero, and then it is pinned to 0.
        slideOffset -= 2 * step * step >> 1;
        if (slideOffset < 0) {
            slidingIn = false;
            slideOffset = 0;
            return;
        }
    }

    public final void updateSlideOut() {
        if (guard0 != Guard.keys[0]) {
            return;
        }
        if (!slidingOut) {
            return;
        }
        int step = slideStep++;
        // Same squared step as the slide-in, but the offset grows. The slide ends only after the
        // offset passes screenWidth, and then it is pinned there.
        slideOffset += 2 * step * step >> 1;
        if (slideOffset > screenWidth) {
            slidingOut = false;
            slideOffset = screenWidth;
            return;
        }
    }

    public final void openUnitInfo() {
        if (guard3 != Guard.keys[3]) {
            return;
        }
        Unit unit;
        if ((unit = Unit.selected) == null) {
            return;
        }
        int startIndex = 0;
        // The panel is at least 43 pixels, or two text lines plus 18 pixels if that is taller.
        panelHeight = 43;
        if (panelHeight < lineHeight * 2 + 18) {
            panelHeight = lineHeight * 2 + 18;
        }
        pageIndex = 0;
        lineIndex = 0;
        detailShown = false;
        skillShown = false;
        int elementCount = unit.elements.size();
        int abilityCount = unit.abilities.size();
        int total;
        skillNames = new String[total = elementCount + abilityCount + 1];
        // Entry 0 is a fixed heading, then elements, then abilities. skillLevels has no heading,
        // so skillLevels[i] belongs to skillNames[i + 1].
        skillNames[0] = TextResources.getString(26);
        for (int i = 0; i < elementCount; i++) {
            byte[] entry = (byte[]) unit.elements.elementAt(i);
            skillNames[i + 1] = TextResources.strings[entry[0] + 166];
        }
        for (int i = 0; i < abilityCount; i++) {
            byte[] entry = (byte[]) unit.abilities.elementAt(i);
            skillNames[i + 1 + elementCount] = TextResources.strings[entry[0] + 166];
        }
        buildInfoValues((byte) 1, Unit.selected);
        buildInfoValues((byte) 0, Unit.selected);
        buildInfoValues((byte) 2, Unit.selected);
        layoutList(-1, screenHeight - panelHeight, 0);
    }

    public final void buildInfoValues(byte kind, Unit unit) {
        if (guard5 != Guard.keys[5]) {
            return;
        }
        if (unit == null) {
            return;
        }
        Vector vector = new Vector<>();
        if (kind == 1) {
            vector.addElement(String.valueOf(unit.attack));
            vector.addElement(String.valueOf(unit.evasion));
            vector.addElement(String.valueOf(unit.number));
            vector.addElement(String.valueOf(unit.health));
            vector.addElement(String.valueOf(unit.accuracy));
            vector.addElement(String.valueOf(unit.defense));
            vector.addElement(String.valueOf(unit.defense2));
            // Seven entries, in the order they were added.
            statValues = new String[vector.size()];
            vector.copyInto(statValues);
            return;
        }
        if (kind == 0) {
            byte rangeType = unit.rangeType;
            if (unit.getUnitType() == 2) {
                vector.addElement("-");
                vector.addElement("-");
            } else {
                vector.addElement(String.valueOf(Unit.displayAttack(unit, false)));
                vector.addElement(String.valueOf(Unit.hitChance(unit)));
            }
            vector.addElement(String.valueOf(Unit.evasionValue(unit)));
            vector.addElement(String.valueOf(Unit.criticalValue(unit)));
            // A single number when both limits match, "-" when the upper limit is 100, otherwise
            // "min~max", such as "1~3".
            if (Unit.minRange(rangeType) == Unit.maxRange(rangeType)) {
                vector.addElement(String.valueOf(Unit.minRange(rangeType)));
            } else if (Unit.maxRange(rangeType) == 100) {
                vector.addElement("-");
            } else {
                vector.addElement(new StringBuffer().append(String.valueOf(Unit.minRange(rangeType))).append("~")
                        .append(String.valueOf(Unit.maxRange(rangeType))).toString());
            }
            combatValues = new String[vector.size()];
            vector.copyInto(combatValues);
            return;
        }
        if (kind == 2) {
            int elementCount = unit.elements.size();
            int abilityCount = unit.abilities.size();
            for (int i = 0; i < elementCount; i++) {
                vector.addElement(String.valueOf(((byte[]) unit.elements.elementAt(i))[1]));
            }
            for (int i = 0; i < abilityCount; i++) {
                vector.addElement(String.valueOf(((byte[]) unit.abilities.elementAt(i))[1]));
            }
            skillLevels = new String[vector.size()];
            vector.copyInto(skillLevels);
            return;
        }
        if (kind == 3 || kind == 4) {
            // Kinds 3 and 4 need a non-null target. They overwrite statValues and combatValues,
            // the arrays the info panel fills.
            Unit target = unit.target;
            int firstValue = 0;
            int secondValue = 0;
            int thirdValue = 0;
            int fourthValue = 0;
            int fifthValue = 0;
            int targetType = target.getUnitType();
            int damage = Unit.damageAgainst(unit, target);
            int defense;
            switch (targetType) {
                case 0:
                case 1:
                    defense = Unit.physicalDefense(unit);
                    break;
                case 2:
                    defense = 0;
                    break;
                default:
                    defense = Unit.magicDefense(unit);
                    break;
            }
            int hit = Unit.hitChance(unit);
            int unitType;
            int attack;
            switch (unitType = unit.getUnitType()) {
                case 0:
                case 1:
                    attack = Unit.meleeAttack(unit, false);
                    break;
                case 2:
                    attack = Unit.magicAttack(unit, false);
                    break;
                default:
                    attack = Unit.magicAttack(unit, false);
                    break;
            }
            int counter = Unit.counterChance(unit);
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
    public final void layoutList(int width, int height, int listType) {
        if (guard4 != Guard.keys[4]) {
            return;
        }
        if (listType < 0) {
            return;
        }
        if (width == -1) {
            listWidth = screenWidth;
        } else {
            listWidth = width;
        }
        if (height == -1) {
            listHeight = screenHeight;
        } else {
            listHeight = height;
        }
        int count = 0;
        // A listType other than 0, 1 or 2 counts no entries and gives zero pages.
        if (listType == 0) {
            count = snd.infoLines.length;
        } else if (listType == 1) {
            count = snd.scores.length;
        } else if (listType == 2) {
            count = skillNames.length;
        }
        int remainder;
        int pages;
        // Pages are the entry count divided by lines per page, rounded up. With listHeight 100 and
        // lineHeight 14 a page holds (100 - 18) / 14 = 5 lines, so 12 entries make 3 pages.
        // listHeight must be at least lineHeight + 18, or this divides by zero.
        if ((remainder = count % ((listHeight - 18) / lineHeight)) != 0) {
            pages = count / ((listHeight - 18) / lineHeight) + 1;
        } else {
            pages = count / ((listHeight - 18) / lineHeight);
        }
        // Pages sit side by side, so the total width is one list width per page.
        listTotalWidth = pages * listWidth;
    }

    public static final void loadMap(int mapId) throws Exception {
        if (guard2 != Guard.keys[2]) {
            return;
        }
        DataInputStream stream;
        // The resource "m" + mapId holds a width byte, a height byte, then height * width tile
        // bytes, row by row. readByte is signed, so sizes above 127 read as negative.
        mapWidth = (stream = new DataInputStream(openResource(new StringBuffer().append("m").append(mapId).toString()))).readByte();
        mapHeight = stream.readByte();
        mapData = (byte[][]) null;
        mapData = new byte[mapHeight][mapWidth];
        // The board marks are reallocated to match the new map size.
        Unit.boardMarks = new byte[mapHeight][mapWidth];
        for (int row = 0; row < mapHeight; row++) {
            for (int column = 0; column < mapWidth; column++) {
                mapData[row][column] = stream.readByte();
            }
        }
        // Each tile is 24 pixels square, so a 20 x 15 map is 480 x 360 pixels.
        mapPixelWidth = mapWidth * 24;
        mapPixelHeight = mapHeight * 24;
        stream.close();
    }

    public static final void loadPlacement(int placementId) throws Exception {
        if (guard5 != Guard.keys[5]) {
            return;
        }
        DataInputStream stream;
        // Units are read from the resource "p" + placementId.
        Unit.loadUnits(stream = new DataInputStream(openResource(new StringBuffer().append("p").append(placementId).toString())));
        stream.close();
    }

    public final boolean isMenuItem(int textId) {
        if (guard0 != Guard.keys[0]) {
            return false;
        }
        // This compares texts, so it depends on the menu holding the same string as the text table
        // entry.
        return menuItems[menuIndex].equals(TextResources.strings[textId]);
    }

    public final void moveMenuIndex(int count, int delta) {
        if (guard7 != Guard.keys[7]) {
            return;
        }
        // Adding count before the modulo keeps the result non-negative when stepping back. With 4
        // items, index 0 and delta -1 give (0 + 4 - 1) % 4 = 3. An empty menu divides by zero, and
        // the byte cast needs count to stay at or below 128.
        menuIndex = (byte) ((menuIndex + count + delta) % count);
    }

    public final void scrollMenu(int delta) {
        if (guard3 != Guard.keys[3]) {
            return;
        }
        moveMenuIndex(menuItems.length, delta);
    }

    public final void buildMenu(byte menuId, boolean show) {
        if (guard6 != Guard.keys[6]) {
            return;
        }
        Vector vector = new Vector<>();
        // Only ids 1 and 4 add items. Any other id leaves the menu empty.
        switch (menuId) {
            case 1:
                {
                    int length = snd.commandMenu.length;
                    for (int i = 0; i < length; i++) {
                        vector.addElement(snd.commandMenu[i]);
                    }
                    break;
                }
            case 4:
                {
                    int length = snd.systemMenu.length;
                    for (int i = 0; i < length; i++) {
                        vector.addElement(snd.systemMenu[i]);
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
        if (guard3 != Guard.keys[3]) {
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
}
