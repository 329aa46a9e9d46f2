/*
 * Plays stage 0 and then stage 1 of one game, driving turns with key presses and changing units
 * directly through their fields. The tests run in Order and carry on from one another: test 1
 * starts a new game, tests 2 to 4 play turns, test 5 wins stage 0, test 6 departs to stage 1, and
 * test 7 loses it and starts a new game. Each helper polls game fields until a condition holds,
 * pressing FIRE through any loaded dialogue on the way, and fails after a time limit. Keys are
 * pressed and results checked once idle holds: state 11, sub-state 0, no dialogue loaded and empty
 * drawCommands and activeEvents.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Vector;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** End of turn, the enemy phase, the stage script, winning and losing, played on stage 0 and 1. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhaseTest {
    @BeforeAll
    static void start() throws Exception {
        // Only reaches the title; newGame in the first test does the rest.
        Emulator.startToTitle();
    }

    // ---- helpers, also used by StageRulesTest ----

    static int num(Object o) {
        // Booleans become 1 or 0, so boolean and number fields compare the same way.
        return o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).intValue();
    }

    static int gs(String field) throws Exception {
        return num(Emulator.get("GameScreen", field));
    }

    static int size(String cls, String vector) throws Exception {
        return ((Vector<?>) Emulator.get(cls, vector)).size();
    }

    static Vector<?> units() throws Exception {
        return (Vector<?>) Emulator.get("Unit", "allUnits");
    }

    static Object unit(int id) throws Exception {
        // Returns the first unit with that typeId, or null, in which case of fails with a
        // NullPointerException in Emulator.get.
        for (Object u : units()) {
            if (num(Emulator.get(u, "typeId")) == id) {
                return u;
            }
        }
        return null;
    }

    static int of(int id, String field) throws Exception {
        return num(Emulator.get(unit(id), field));
    }

    /** Sets the active flag of every unit of a side (0 party, 2 enemies), except the ids given. */
    static void activate(int side, boolean on, int... except) throws Exception {
        for (Object u : units()) {
            int id = num(Emulator.get(u, "typeId"));
            // Units whose id is listed are left as they are, not set to the opposite; activate(2,
            // false, 97) turns off every enemy except 97.
            if (num(Emulator.get(u, "variant")) == side && Arrays.stream(except).noneMatch(e -> e == id)) {
                Battle.set(u, "active", on);
            }
        }
    }

    static String text() throws Exception {
        String[] lines = (String[]) Emulator.get("TextResources", "extraStrings");
        // Null becomes the empty string, so a contains check before any message simply fails.
        return lines == null ? "" : String.join(" ", lines);
    }

    static boolean idle() throws Exception {
        return Emulator.state() == 11 && num(Emulator.get("Unit", "emptySlot")) == 0 && num(Emulator.get("Unit", "loaded")) == 0
                && size("ActionEvent", "drawCommands") == 0 && size("ActionEvent", "activeEvents") == 0;
    }

    /** Skips story, reads every dialogue line with Fire until the player has control; returns the dialogues read. */
    static int control() throws Exception {
        int dialogues = 0;
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            int state = Emulator.state();
            // && binds before ||: state 8 alone, or state 11 with a dialogue loaded, gets a FIRE
            // press, and only the state 11 presses are counted.
            if (state == 8 || state == 11 && num(Emulator.get("Unit", "loaded")) == 1) {
                dialogues += state == 11 ? 1 : 0;
                Emulator.press(Emulator.FIRE);
            } else if (idle() && gs("battleActive") == 1 && gs("phase") == 0) {
                // A second idle check 200 ms later keeps a short gap between two events from
                // passing for player control.
                Thread.sleep(200);
                if (idle()) {
                    return dialogues;
                }
            } else {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no player control, state " + Emulator.state());
    }

    /** Title -> New Game -> skip prologue -> camp -> Depart -> stage 0 under player control, tips off. */
    static int newGame() throws Exception {
        // Set before the title keys so the stage opens with tips off.
        Emulator.set("GameScreen", "tutorialOn", false);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8, 5000);
        Emulator.press(Emulator.FIRE);
        return depart();
    }

    /** From the camp hub (or on the way to it) takes Depart and plays to player control. */
    static int depart() throws Exception {
        Emulator.waitFor(() -> Emulator.state() == 7 && gs("menuType") == 1 && size("ActionEvent", "drawCommands") == 0, 60000);
        // No press limit: RIGHT is repeated until the hub cursor reaches entry 1.
        while (gs("selectedIndex") != 1) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        return control();
    }

    static void pick(int label) throws Exception {
        String want = ((String[]) Emulator.get("TextResources", "strings"))[label];
        // Moves down at most 8 times looking for the label's text at the cursor, then presses FIRE
        // even if no entry matched.
        for (int i = 0; i < 8 && !want.equals(((String[]) Emulator.get("GameScreen", "menuItems"))[gs("selectedIndex")]); i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Left soft key opens the system menu; its "End turn" entry ends the player phase. */
    static void endTurn() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        // The system menu is open once emptySlot reads 1.
        Emulator.waitFor(() -> num(Emulator.get("Unit", "emptySlot")) == 1, 3000);
        pick(29);
    }

    /** Reads any dialogue until the player phase of the given turn is back and idle. */
    static void awaitTurn(int turn) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!(gs("phase") == 0 && gs("turnNumber") == turn && idle())) {
            // The timeout is checked before each poll, so a turn that never comes fails after 120
            // seconds.
            assertTrue(System.currentTimeMillis() < end, "turn " + turn + " never came");
            if (num(Emulator.get("Unit", "loaded")) == 1) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(100);
        }
    }

    /** Reads dialogue and skips story text until the game reaches the given top-level state. */
    static void readUntil(int state) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (Emulator.state() != state) {
            assertTrue(System.currentTimeMillis() < end, "state " + state + " never came");
            // Story screens (state 8) and loaded dialogue both move on with FIRE.
            if (num(Emulator.get("Unit", "loaded")) == 1 || Emulator.state() == 8) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(100);
        }
    }

    /** Moves the cursor onto a unit, walks it dy rows down and lets it Wait there. */
    static void walkAndWait(int id, int dy) throws Exception {
        Object player = Emulator.get("Unit", "player");
        // Writes the cursor's cell directly instead of moving it with keys, then waits until the
        // game reports the unit under it and allows interaction.
        Battle.set(player, "gridX", (byte) of(id, "gridX"));
        Battle.set(player, "gridY", (byte) of(id, "gridY"));
        Emulator.waitFor(() -> Emulator.get("Unit", "spare") == unit(id) && gs("canInteract") == 1, 3000);
        Emulator.press(Emulator.FIRE);
        // FIRE on the unit starts movement, sub-state 10; the DOWN presses then pick the target
        // cell.
        Emulator.waitFor(() -> num(Emulator.get("Unit", "emptySlot")) == 10, 3000);
        for (int i = 0; i < dy; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        // The action menu is sub-state 2, where pick chooses entry 27.
        Emulator.waitFor(() -> num(Emulator.get("Unit", "emptySlot")) == 2, 5000);
        pick(27);
    }

    // ---- the jobs ----

    @Test
    @Order(1)
    void stageScriptOpensWithItsDialogueAndHandsOverControl() throws Exception {
        int dialogues = newGame();
        // Counts only the dialogue lines read in state 11.
        assertTrue(dialogues >= 10, "dialogues read: " + dialogues);
        assertEquals(0, gs("campStage"));
        assertEquals(16, gs("scriptStep"), "the script waits in its victory/defeat step");
        assertEquals(1, gs("turnNumber"));
        assertEquals(2, gs("currentMusic"), "player phase music");
    }

    @Test
    @Order(2)
    void endTurnFromTheSystemMenuPlaysTheEnemyPhaseAndCountsTheTurn() throws Exception {
        // The enemy's cell before the turn ends, to prove later that it moved.
        int x20 = of(20, "gridX"), y20 = of(20, "gridY");
        endTurn();
        Emulator.waitFor(() -> gs("phase") == 2, 3000);
        assertEquals(3, gs("currentMusic"), "enemy phase music");
        boolean banner = false;
        // Up to ten polls 300 ms apart; a poll that finds dialogue loaded presses FIRE and skips
        // the paint.
        for (int i = 0; i < 10 && !banner; i++) {
            Thread.sleep(300);
            if (num(Emulator.get("Unit", "loaded")) == 1) {
                Emulator.press(Emulator.FIRE);
                continue;
            }
            // Scans the whole 220-row painted screen for pixels of colour 0xff3300.
            banner = Emulator.count(Emulator.band(0, 220), 0xff3300) > 0;
        }
        assertTrue(banner, "the red enemy phase band is painted");
        awaitTurn(2);
        assertEquals("Turn 2", Emulator.get("ActionEvent", "message"));
        assertEquals(2, gs("currentMusic"));
        assertTrue(of(20, "gridX") != x20 || of(20, "gridY") != y20, "enemy 20 walked towards the party");
    }

    @Test
    @Order(3)
    void theTurnEndsByItselfOnceEveryUnitHasWaited() throws Exception {
        for (int id = 0; id < 4; id++) {
            // With dy 0, units 0 to 3 each wait in place, which must end the phase without
            // endTurn.
            walkAndWait(id, 0);
        }
        Emulator.waitFor(() -> gs("phase") == 2, 5000);
        awaitTurn(3);
    }

    @Test
    @Order(4)
    void enemiesHealTheWeakestAllyAttackAsABattleSceneAndWalkUp() throws Exception {
        // Only enemies 20, 21, 22 and 50 stay active.
        activate(2, false, 20, 21, 22, 50);
        Object healer = unit(22), hurt = unit(21), attacker = unit(20);
        Battle.set(healer, "jobType", (byte) 4);
        Battle.set(healer, "weaponId", (byte) 36);
        // Places healer 22 next to unit 21, whose hit points are then cut to 5.
        Battle.place(22, 14, 4);
        Battle.place(21, 13, 4);
        Battle.set(hurt, "hitPoints", (byte) 5);
        // Puts the attacker directly above unit 0.
        Battle.place(20, of(0, "gridX"), of(0, "gridY") - 1);
        Battle.set(attacker, "skillStat", (byte) 60);
        Battle.place(50, 15, 2);
        // Full hit points first, so any damage shows in the later comparison.
        Battle.set(unit(0), "hitPoints", (byte) of(0, "maxHitPoints"));
        // The distance is counted in grid steps; unit 50 at (15, 2) and unit 0 at (10, 8) would be
        // 5 + 6 = 11 apart.
        int far = Math.abs(of(50, "gridX") - of(0, "gridX")) + Math.abs(of(50, "gridY") - of(0, "gridY"));
        int hp0 = of(0, "hitPoints");
        endTurn();
        boolean scene = false;
        long end = System.currentTimeMillis() + 60000;
        // Polls every 40 ms for up to 60 seconds; a timeout only ends the loop, and the asserts
        // after it fail instead.
        while (!(gs("phase") == 0 && idle()) && System.currentTimeMillis() < end) {
            // The flag stays true once state 12 was seen with the attacker selected.
            scene |= Emulator.state() == 12 && Emulator.get("Unit", "selected") == attacker;
            Thread.sleep(40);
        }
        assertTrue(scene, "the attack played as a battle scene");
        assertTrue(of(21, "hitPoints") > 5, "the healer healed unit 21");
        assertTrue(of(0, "hitPoints") < hp0, "unit 0 keeps the damage taken");
        assertTrue(Math.abs(of(50, "gridX") - of(0, "gridX")) + Math.abs(of(50, "gridY") - of(0, "gridY")) < far, "unit 50 walked up");
        assertSame(unit(0), Emulator.get("Unit", "selected"), "unit 0 selected again");
    }

    @Test
    @Order(5)
    void winningPlaysTheVictoryAndPaysForTheNextStageInCamp() throws Exception {
        int money = num(Emulator.get("Unit", "budget"));
        // No excepted ids: every enemy is turned off.
        activate(2, false);
        long end = System.currentTimeMillis() + 60000;
        // Polls until stageClearPending is set, reading any dialogue on the way.
        while (gs("stageClearPending") == 0 && System.currentTimeMillis() < end) {
            if (num(Emulator.get("Unit", "loaded")) == 1) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(50);
        }
        Emulator.waitFor(() -> text().contains("Stage clear!"), 5000);
        assertEquals(6, gs("currentMusic"), "victory music");
        Emulator.waitForState(7, 30000);
        assertEquals(1, gs("campStage"));
        // The camp pays exactly 1000 for the next stage.
        assertEquals(money + 1000, num(Emulator.get("Unit", "budget")));
    }

    @Test
    @Order(6)
    void reinforcementsArriveAfterTheEnemyPhaseOfTheirTurn() throws Exception {
        // Departs from the camp test 5 left the game in.
        depart();
        assertEquals(1, gs("campStage"));
        activate(2, false, 97);
        // Starting from turn 6, one end of turn reaches turn 7.
        Emulator.set("GameScreen", "turnNumber", (byte) 6);
        int before = units().size();
        endTurn();
        awaitTurn(7);
        // Exactly two units are added.
        assertEquals(before + 2, units().size());
        for (int[] cell : new int[][] {{5, 19}, {14, 19}}) {
            boolean found = false;
            for (Object u : units()) {
                int id = num(Emulator.get(u, "typeId"));
                // Each cell must hold an active unit of variant 2 with an id from 74 to 89.
                found |= id >= 74 && id < 90 && num(Emulator.get(u, "active")) == 1 && num(Emulator.get(u, "variant")) == 2
                        && num(Emulator.get(u, "gridX")) == cell[0] && num(Emulator.get(u, "gridY")) == cell[1];
            }
            assertTrue(found, "a copy of unit 70 at " + cell[0] + "," + cell[1]);
        }
    }

    @Test
    @Order(7)
    void losingTheHeroIsGameOverAndANewGameStartsWithoutTheHiddenTrail() throws Exception {
        Emulator.set("GameScreen", "hiddenTrailFound", true); // the stage-6 trail found, as showHint sets it
        // Back to turn 1, away from the turns at which the stage's script acts by itself.
        Emulator.set("GameScreen", "turnNumber", (byte) 1);
        // Every enemy except 97 is turned off.
        activate(2, false, 97);
        Battle.place(0, 8, 10);
        // The boss stands directly below the hero.
        Battle.place(97, 8, 11);
        // The boss cannot miss and the hero cannot strike back, so no roll can end the stage in a win.
        Battle.set(unit(97), "skillStat", (byte) 127);
        Battle.set(unit(0), "weaponId", (byte) 0);
        // One hit point, so any hit from the boss ends the hero.
        Battle.set(unit(0), "hitPoints", (byte) 1);
        endTurn();
        long end = System.currentTimeMillis() + 60000;
        // Polls until gameOverPending is set, pressing FIRE through dialogue; the asserts catch a
        // timeout.
        while (gs("gameOverPending") == 0 && System.currentTimeMillis() < end) {
            if (num(Emulator.get("Unit", "loaded")) == 1) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(50);
        }
        assertEquals(0, of(0, "active"));
        Emulator.waitFor(() -> text().contains("Game Over"), 5000); // the message follows the end of the fight
        assertEquals(7, gs("currentMusic"), "game over music");
        // After Game Over the game returns to the title, state 4.
        Emulator.waitForState(4, 30000);
        assertEquals(0, gs("campStage"));
        assertTrue(units().isEmpty(), "the roster is reset for a new game");
        newGame();
        // The flag set at the start of this test is cleared by the new game.
        assertEquals(0, gs("hiddenTrailFound"));
    }
}
