import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    public static short screenWidth;
    public static short screenHeight;

    public static short halfScreenWidth;
    public static short panelHeight;
    public static int barHeight;

    static Image creditsImage;
    static Image[] mapImages;
    static Image[] unitImages;
    static Image[] iconImages;
    static Image cursorImage;
    static Image frameImage;
    static Image[] effectImages;
    static Image logoImage;
    static Image battleBackground;
    static Image titleImage;
    static Image[] faceImages;
    public static final byte[][] layoutTable;
    public static final byte[][] offsetTable;
    public static final byte[][] frameTable;
    static Image menuImage;
    static Image barImage;
    static Image panelImage;
    static Image[] stageImages;
    static Image[] portraitImages;
    static Image[] weaponImages;
    static Image[] numberImages;
    static Image[] arrowImages;
    static Image[] skillImages;
    static Image[] itemImages;
    static Image[] terrainImages;
    public Image[] leftFrames = new Image[13];
    public Image[] rightFrames = new Image[13];
    public Image[] attackFrames = new Image[13];
    public Image[] hitFrames = new Image[13];
    public int animTick;

    public static boolean running;
    public static boolean paused;
    public static int frameCounter;
    public static int offsetX;
    public static int offsetY;
    public static int blinkCounter;
    public StringBuffer textBuffer;

    public static TextResources textResources;

    public static String[] menuItems;

    public static Random random;

    public static Font font;
    public static final int lineHeight;
    public static int creditsScrollY;
    public static int creditsTopY;
    public static int creditsLine;

    public static byte returnState;
    public static byte gameState;
    public static byte panelState;
    public static byte selectedIndex;
    public static byte saveSlot;
    public static int progress;

    public static boolean showCursor;
    public static boolean mapInputEnabled;
    public static boolean targetMode;
    public static boolean battleConfirmed;
    public static byte previousChapter;
    public static byte chapter;
    public static byte phase;
    public static byte turnNumber;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int cameraX;
    public static int cameraY;
    public static Vector targetList;
    public static byte targetIndex;
    public static int delayTimer;
    public static Vector listItems;
    public static boolean listLocked;
    public static boolean itemActionPending;
    public static boolean bossTalkPending;
    public static int highlightMode;
    public static boolean gameLoaded;
    public static byte pendingUnitId;
    /**
     * Per slot: byte 0 marks it as used, byte 1 is the chapter and byte 2 is the turn.
     */
    public static byte[][] saveSlots;
    // Keys compared against CheckTable; on a mismatch the guarded methods do nothing.
    public static int checkKey0 = 56637;
    public static int checkKey1 = 19415;
    public static int checkKey2 = 37781;
    public static int checkKey3 = 8548;
    public static int checkKey4 = 36475;
    public static int checkKey5 = 50282;
    public static int checkKey7 = 13990;


    public final boolean canBattleContinue(Unit attacker, Unit defender) {
        if (checkKey2 != CheckTable.keys[2]) {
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
        if (checkKey0 != CheckTable.keys[0]) {
            return;

        }
        byte[] entry;
        if (unit != null && unit.items.size() > 0) {
            Unit.selected = unit;
            // Only the first item entry is checked. When its count byte is zero or below, the
            // entry is announced and removed.
            if ((entry = (byte[]) unit.items.elementAt(0)) != null && entry[1] <= 0) {
                ActionEvent.showPopup(6, new StringBuffer().append(TextResources.getString(entry[0] + 166)).append(TextResources.getString(86)).toString(), 2, 0, 16777215, -1);
                unit.removeSkillEntry(entry);
            }
        }
        // Runs even when the unit is null or has no items.
        Unit.resetUnit(unit);
    }

    public final boolean canUnitAct(Unit unit) {
        if (checkKey4 != CheckTable.keys[4]) {
            return false;

        }
        boolean critical = false;
        // Shield or siege equipment rules out a critical before any roll is made.
        if (unit.isShieldEquipped() || unit.isSiegeEquipped()) {
            return false;

        } else {
            // Before a save is loaded, state 11 always counts as a critical.
            if (!gameLoaded) {
                if (gameState == 11) {
                    return true;

                }
            }

            int roll = this.randomRange(1, 100);
            // Weapon slot 2 rolls against critRate. Every other slot rolls against
            // Unit.getHitChance.
            if (unit.getWeaponSlot() == 2) {
                if (roll <= unit.critRate) {
                    critical = true;

                }
            } else if (roll <= Unit.getHitChance(unit)) {
                critical = true;

            }

        }
        return critical;
    }

    public final void playTurnEffects(Unit attacker, Unit defender) {
        if (checkKey1 != CheckTable.keys[1]) {
            return;

        }
        // The flag is cleared for any boss encounter, so in chapters without a dialog here the
        // flag is used up silently.
        if (bossTalkPending) {
            if (attacker.isBossType() || defender.isBossType()) {
                if (chapter == 0) {
                    this.startDialog(96, 9);
                }
                if (chapter == 1) {
                    this.startDialog(97, 27);
                }
                if (chapter == 2) {
                    this.startDialog(100, 43);
                }
                if (chapter == 4) {
                    this.startDialog(98, 66);
                }
                if (chapter == 5) {
                    this.startDialog(98, 78);
                }
                if (chapter == 8) {
                    this.startDialog(100, 97);
                }
                if (chapter == 9) {
                    this.startDialog(100, 105);
                }
                bossTalkPending = false;

            }
        }
    }

    public final boolean hasBattleEnded(Unit unit, int damageTotal) {
        if (checkKey1 != CheckTable.keys[1]) {
            return false;

        }
        boolean ended = false;
        // The side effects on ActionEvent are the real result. A falling variant-2 unit keeps the
        // battle going and marks the enemy as defeated. Any other falling unit stops the battle
        // and leaves enemyDefeated as it was.
        if (unit.ammo + damageTotal <= 0) {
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
        if (checkKey5 != CheckTable.keys[5]) {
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

        } else if (defender.isSiegeEquipped() || defender.isShieldEquipped()) {
            return false;

        } else if (attacker.isSiegeEquipped() || attacker.isShieldEquipped()) {
            return false;

        } else {
            // The two Unit lookups on defender.weaponId give the lower and upper bound for the
            // Manhattan distance. With bounds 1 and 2, a target one step across and one step down
            // (distance 2) is valid.
            int minRange = Unit.addShopItem(defender.weaponId);
            int maxRange = Unit.updateJobName(defender.weaponId);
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

    public final void runBattleRounds(boolean autoBattle, Unit attacker, Unit defender) {
        if (checkKey3 != CheckTable.keys[3]) {
            return;

        }
        int spare = 0;
        int eventX = 15;
        if (screenWidth > 176) {
            // Centres the event point on screens wider than 176. For a width of 240, eventX is 15
            // + (64 >> 1) = 47.
            eventX += screenWidth - 176 >> 1;
        }
        int eventY = panelHeight + 18;
        playTurnEffects(attacker, defender);
        int attackerTotal = 0;
        int defenderTotal = 0;
        int rounds = 1;
        if (autoBattle) {
            rounds = 20;
        }
        int attackerHits = 1;
        int defenderHits = 1;
        if (attacker.isSpecialWeapon()) {
            attackerHits = 2;
        }
        if (defender.isSpecialWeapon()) {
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
                // The running total, not the single hit, is tested. The battle ends once unit.ammo
                // plus the total reaches zero or below: ammo 12 with a total of -12 ends it, while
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
            // The defender's follow-up also needs a valid counter. The attacker's follow-up at 321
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

    public final void queueAttackers(Unit unit, Vector targets) {
        if (checkKey2 != CheckTable.keys[2]) {
            return;

        }
        if (targets != null && targets.size() > 0) {
            // The main exchange always uses Unit.selected, not the unit passed in. If no parent is
            // set yet, the first target becomes the opponent.
            if (Unit.selected.parent == null) {
                Unit.selected.parent = (Unit) targets.elementAt(0);
            }
            this.runBattleRounds(false, Unit.selected, Unit.selected.parent);
            int spare = 0;
            int eventY = panelHeight + 18;
            Object spareTarget = null;
            // Every target then also gets a passive event at a fixed x of 15.
            for (int index = 0; index < targets.size(); index++) {
                this.queueCombatEvent(unit, (Unit) targets.elementAt(index), 15, eventY, false);
            }
            return;
        }
    }

    public final int queueCombatEvent(Unit attacker, Unit defender, int eventX, int eventY, boolean active) {
        if (checkKey0 != CheckTable.keys[0]) {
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
            critical = this.canUnitAct(attacker);
        }
        boolean hit;
        if (critical) {
            hit = true;

        } else {
            hit = this.canBattleContinue(attacker, defender);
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
        if (gameState == 19) {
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

    public final void setMenuState(byte state) {
        if (checkKey1 != CheckTable.keys[1]) {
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
                listLocked = false;
                this.layoutMenu(0, 10);
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 3:
                mapInputEnabled = false;
                this.layoutMenu(0, 10);
                this.layoutItemList();
                listLocked = false;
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
                listLocked = false;
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 6:
                mapInputEnabled = false;
                this.layoutMenu(0, 10);
                listItems.removeAllElements();
                for (int index = 0; index < Unit.selected.items.size(); index++) {
                    byte[] entry = (byte[]) Unit.selected.items.elementAt(index);
                    listItems.addElement(entry);
                }
                this.layoutItemList();
                listLocked = false;
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 7:
            case 8:
                listItems.removeAllElements();
                // Items are added before skills, so indexes below items.size() are items and the
                // rest are skills.
                for (int index = 0; index < Unit.selected.items.size(); index++) {
                    byte[] entry = (byte[]) Unit.selected.items.elementAt(index);
                    listItems.addElement(entry);
                }

                for (int index = 0; index < Unit.selected.skills.size(); index++) {
                    byte[] entry = (byte[]) Unit.selected.skills.elementAt(index);
                    listItems.addElement(entry);
                }
                new StringBuffer().append("ST_MENU_GOODS=").append(listItems.size()).toString();

                selectedIndex = 0;
                this.layoutItemList();

                mapInputEnabled = false;
                this.layoutMenu(0, 10);
                listLocked = false;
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
                int minRange = Unit.addShopItem(Unit.selected.weaponId);
                int maxRange = Unit.updateJobName(Unit.selected.weaponId);
                int weaponSlot;
                // A weapon-slot-2 unit searches with the last flag false. Every other unit
                // searches with it true. The first target found is preselected.
                if ((weaponSlot = Unit.selected.getWeaponSlot()) == 2) {
                    targetList = this.findUnitsInRange(Unit.selected, minRange, maxRange, false);

                } else {
                    targetList = this.findUnitsInRange(Unit.selected, minRange, maxRange, true);
                }

                if (targetList != null && targetList.size() > 0) {
                    Unit.selected.parent = (Unit) targetList.elementAt(0);
                    targetIndex = 0;
                }
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            }
            case 13:
                mapInputEnabled = false;
                showCursor = false;
                return;
            case 14:
                mapInputEnabled = false;
                targetMode = true;
                battleConfirmed = false;
                this.setTarget(-halfScreenWidth, 0);
                // Assumes Unit.selected.parent is set, since both info panels are filled from it.
                this.fillUnitInfo((byte) 3, Unit.selected);
                this.fillUnitInfo((byte) 4, Unit.selected.parent);
                this.setSoftKeys(TextResources.getString(6), TextResources.getString(9));
                return;
            case 15:
                mapInputEnabled = false;
                listItems.removeAllElements();
                for (int index = 0; index < Unit.selected.parent.items.size(); index++) {
                    byte[] entry = (byte[]) Unit.selected.parent.items.elementAt(index);
                    listItems.addElement(entry);
                }
                selectedIndex = 0;
                this.layoutItemList();
                this.layoutMenu(0, 10);
                listLocked = false;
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
                targetList = this.findUnitsInRange(Unit.selected, 1, 1, false);
                if (targetList != null && targetList.size() > 0) {
                    Unit.selected.parent = (Unit) targetList.elementAt(0);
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
        if (checkKey1 != CheckTable.keys[1]) {
            return;

        }
        this.setTarget(targetX, targetY);
        this.buildTextItems();
        int menuWidth = this.measureMenuWidth();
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
                listWidth = halfScreenWidth;
                if (menuWidth < screenWidth && menuWidth > listWidth) {
                    listWidth = menuWidth;
                }
                listHeight = panelHeight;
                listY = panelHeight >> 1;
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
                listHeight = panelHeight;
                // Compares the unit's on-screen x (pixelX plus the camera offset), so the menu
                // opens on the side away from the selected unit.
                if (unit.pixelX + cameraX > halfScreenWidth) {
                    listX = screenWidth - menuWidth - 5;
                    listY = 5;
                    listWidth = menuWidth;
                    listHeight = panelHeight;
                }
                this.setupList(listX, listY, listWidth, listHeight, menuItems, null, -1, -1, -1, -1, null);
                break;
            default:
                break;

        }
    }

    public final void layoutPanel(int top, boolean alignLeft) {
        if (checkKey4 != CheckTable.keys[4]) {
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
        this.buildPanelItems();
        int panelWidth = this.measureMenuWidth();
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
            if (panelImage == null) {
                listHeight = panelHeight - 4;
            } else {
                listHeight = panelImage.getHeight() - 4;
            }
        } else {
            listX = 4;
            listY = top + 2;
            listWidth = panelWidth;
            if (panelImage == null) {
                listHeight = panelHeight - 4;
            } else {
                listHeight = panelImage.getHeight() - 4;
            }
        }
        listHeight -= shrink;
        // Keeps the bottom above the last text line. This uses top, while the list itself starts
        // at top + 2.
        if (top + listHeight > screenHeight - lineHeight - 4) {
            listHeight = screenHeight - lineHeight - 4 - top;
        }
        switch (panelState) {
            case 2:
            case 8:
                this.setupList(listX, listY, listWidth, listHeight, menuItems, null, -1, -1, -1, -1, null);
                return;
            case 3:
                this.setupList(listX, listY, listWidth, listHeight, menuItems, null, -1, -1, -1, -1, null);
                return;
            case 5:
            case 6:
                if (listWidth < halfScreenWidth) {
                    listWidth = halfScreenWidth;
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
        if (checkKey2 != CheckTable.keys[2]) {
            return;

        }
        // Frees memory before a full-screen background is loaded.
        System.gc();
        if (returnState == 7) {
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
                    battleBackground = loadPaletteImage("fight_bg1", 14);
                } else {
                    battleBackground = loadImage("fight_bg1");

                }
            } else {
                battleBackground = loadImage("fight_bg1");

            }
        }
        this.changeState((byte) 12);
        this.startGaugeDrain();
    }

    public final void animateEvent() {
        if (checkKey0 != CheckTable.keys[0]) {
            return;

        }
        // Story text waits out the delay in steps of 10 per call. Key 16 then advances two lines,
        // and the text ends when no further pair remains.
        if (Unit.storyTextActive) {
            if (delayTimer > 0) {
                delayTimer -= 10;
                if (delayTimer < 0) {
                    delayTimer = 0;
                }
                return;
            }
            if (this.consumePressed(16)) {
                if (creditsLine + 2 >= TextResources.creditLines.length) {
                    Unit.storyTextActive = false;
                    this.setTarget(0, 50);
                    return;
                }
                creditsLine += 2;
            }
            return;

        }
        if (delayTimer > 0) {
            // Outside story text the delay drops by 12 per call.
            delayTimer -= 12;
            if (delayTimer < 0) {
                delayTimer = 0;
            }
            return;
        }
        // Only one event is run per call. The wrap-up below starts once the queue is empty.
        int eventCount = ActionEvent.activeEvents.size();
        if (eventCount <= 0) {
            if (itemActionPending) {
                Unit unit = Unit
                        .findById((int) pendingUnitId);
                Unit.setGridPosition(unit,
                        unit.gridX, unit.gridY);
                // Unit.paused records whether the unit still has ammo left. That choice sets the
                // turn budget and picks message 87 or 88.
                Unit.paused = unit.ammo > 0;
                Unit.clearUnitState(unit);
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
            // A target at zero ammo or below is marked active, and a draw command is queued 24
            // pixels below it.
            if (ActionEvent.targetUnit.ammo <= 0) {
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
            this.setMenuState((byte) 0);
            return;
        }
        ActionEvent event = (ActionEvent) ActionEvent.activeEvents.firstElement();
        ActionEvent.runEvent(event);
    }

    public final void showCredits() {
        if (checkKey2 != CheckTable.keys[2]) {
            return;

        }
        // Scrolls one pixel per call. On passing creditsTopY, the overshoot is carried into the
        // next line: with top 40, lineHeight 14 and scroll 39, the new scroll is 40 + 14 - 1 = 53.
        creditsScrollY--;
        if (creditsScrollY < creditsTopY) {
            creditsScrollY = creditsTopY + lineHeight - (creditsTopY - creditsScrollY);
            creditsLine++;

        }
        // After this, TextResources.creditLines is null, so anything reading its length needs it
        // loaded again first.
        if (creditsLine >= TextResources.creditLines.length) {
            creditsImage = null;
            TextResources.creditLines = null;
            System.gc();
            this.changeState((byte) 4);

        }
    }

    public final void handleSaveMenuInput() {
        if (checkKey2 != CheckTable.keys[2]) {
            return;

        }
        if (this.consumePressed(1024) || this.consumePressed(16)) {
            if (gameState != 23) {
                this.changeState((byte) 20);

            } else {
                // In state 23, only a slot whose first byte is non-zero can be loaded. Empty slots
                // ignore the confirm key.
                byte slotUsed = saveSlots[selectedIndex][0];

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
            // returnState.
            if (gameState == 22) {
                this.changeState((byte) 11);
                this.setMenuState((byte) 0);

            } else {
                this.changeState(returnState);
            }
        }

    }

    public final void saveGameState() {
        if (checkKey3 != CheckTable.keys[3]) {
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
                saveSlots[saveSlot][0] = 1;
                saveSlots[saveSlot][1] = chapter;
                saveSlots[saveSlot][2] = turnNumber;
                this.writeRecord("slg", 0, this.saveSettings());
            } catch (Exception ignored) {
            }
        }
        if (progress == 100) {
            this.changeState(returnState);
            selectedIndex = (byte) slot;

        } else {
            progress += 10;
            if (progress >= 100) {
                progress = 100;
            }
        }
    }

    public final void loadGameState() {
        if (checkKey0 != CheckTable.keys[0]) {
            return;

        }
        if (progress == 10) {
            // The old chapter is recorded before loadState overwrites it, so the image reload at
            // 50 can tell whether the chapter changed.
            previousChapter = chapter;
            try {
                byte[] data = this.readRecord("slg", saveSlot + 1);
                this.loadState(data);
                loadMap(chapter);
                Unit.setPlayerPosition(Unit.player.gridX,
                        Unit.player.gridY);
                gameLoaded = true;
                showCursor = true;
                targetMode = false;
            } catch (Exception ignored) {
            }

        }
        // The stages are 10 to read, 30 to drop stage images, 50 to reload map data, and 100 to
        // enter the map. Each one runs on its own call.
        if (progress == 30) {
            for (int index = 0; index < stageImages.length; index++) {
                stageImages[index] = null;
            }
            System.gc();
        }
        if (progress == 50) {
            if (previousChapter == chapter) {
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
            this.setMenuState((byte) 0);

        } else {
            progress += 10;
            if (progress >= 100) {
                progress = 100;
            }
        }
    }

    public final void showTitlescreen() {
        if (checkKey7 != CheckTable.keys[7]) {
            return;

        }
        System.gc();
        this.changeState((byte) 4);
    }

    public static final void loadMapImages(boolean reloadSpecial) {
        if (checkKey0 != CheckTable.keys[0]) {
            return;

        }
        // Covers 37 tiles loaded from "map-1" to "map-37". Tiles are cached, and only terrain-3
        // tiles are reloaded, using palette 12 in special mode.
        for (int index = 0; index < 37; index++) {
            if (reloadSpecial && terrainFromValue(index) == 3) {
                if (isSpecialMode()) {
                    mapImages[index] = null;
                    mapImages[index] = loadPaletteImage(new StringBuffer().append("map-").append(index + 1).toString(), 12);
                } else {
                    mapImages[index] = null;
                    mapImages[index] = loadImage(new StringBuffer().append("map-").append(index + 1).toString());
                }
            } else if (mapImages[index] == null) {
                mapImages[index] = loadImage(new StringBuffer().append("map-").append(index + 1).toString());

            }
        }
    }

    public final void setHighlightMode(int mode) {
        if (checkKey1 != CheckTable.keys[1]) {
            return;

        }
        highlightMode = mode;

    }

    // Scrolls the camera towards the far map edge; true once it is there.
    public final boolean moveCameraToFit(int step) {
        if (checkKey4 != CheckTable.keys[4]) {
            return false;

        }
        // The limits are negative when the map is larger than the view. A 320-pixel map on a 176
        // screen gives limitX -144.
        int limitX = screenWidth - mapPixelWidth;
        int limitY = screenHeight - barHeight - mapPixelHeight;
        showCursor = false;
        // Only one axis moves per call, x first, and each is clamped so it never goes past its
        // limit.
        if (cameraX > limitX) {
            cameraX -= step;
            if (cameraX < limitX) {
                cameraX = limitX;
            }
        } else if (cameraY > limitY) {
            cameraY -= step;
            if (cameraY < limitY) {
                cameraY = limitY;
            }
        } else {
            return true;

        }
        return false;
    }

    // Scrolls the camera back to the origin; true once it is there.
    public final boolean restoreCameraPosition(int step) {
        if (checkKey2 != CheckTable.keys[2]) {
            return false;

        }
        showCursor = false;
        // Like moveCameraToFit, x is settled first, then y, and each is clamped at 0.
        if (cameraX < 0) {
            cameraX += step;
            if (cameraX > 0) {
                cameraX = 0;
            }
        } else if (cameraY < 0) {
            cameraY += step;
            if (cameraY > 0) {
                cameraY = 0;
            }
        } else {
            return true;

        }
        return false;
    }
}
