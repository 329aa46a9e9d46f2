/*
 * Checks each stage's end conditions by changing unit and game fields and letting the stage script
 * decide, from stage 0 through the ending. The tests must run in @Order sequence, since each
 * enters the camp stage the previous one won. enter records the budget, wins checks the next camp
 * and a 1000 gain against it, holds checks that nothing ends within 1.5 s, and retries checks the
 * restart after a defeat. The game is driven through PhaseTest and Battle helpers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The victory and defeat checks of every stage's script, played as one campaign from stage 0 to
 * the ending. An end condition is set up through the units' own fields; the script decides.
 * Defeats are shown through the retry the code offers when the party (ids 1-8) is gone as well.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StageRulesTest {
    /**
     * Budget when the current stage is entered; wins expects exactly 1000 more.
     */
    static int money;

    @BeforeAll
    static void start() throws Exception {
        Emulator.startToTitle();
        PhaseTest.newGame();
    }

    static int gs(String field) throws Exception {
        return PhaseTest.gs(field);
    }

    /** Departs from the camp of the given stage and plays its script up to player control. */
    static void enter(int stage) throws Exception {
        // Departs only from camp state 7; in any other state the stage is taken as already
        // entered.
        if (Emulator.state() == 7) {
            PhaseTest.depart();
        }
        assertEquals(stage, gs("campStage"));
        money = PhaseTest.num(Emulator.get("Unit", "budget"));
    }

    /** The stage is won: victory message, then the camp of the next stage with 1000 more. */
    static void wins(int next) throws Exception {
        PhaseTest.readUntil(7);
        assertEquals(next, gs("campStage"));
        assertEquals(money + 1000, PhaseTest.num(Emulator.get("Unit", "budget")));
    }

    /** Neither a victory nor a defeat follows. */
    static void holds() throws Exception {
        // Script step, state 11 and both pending flags must stay unchanged for 1.5 s, so no end
        // has been triggered.
        int step = gs("scriptStep");
        Thread.sleep(1500);
        assertEquals(11, Emulator.state());
        assertEquals(step, gs("scriptStep"));
        assertEquals(0, gs("gameOverPending") + gs("stageClearPending"));
    }

    /** The stage is lost with the whole party gone: it starts again from its banner. */
    static void retries(int stage) throws Exception {
        // A defeat leaves state 11 and must land in state 10; once control returns, unit 1 is
        // active again at full hit points.
        Emulator.waitFor(() -> Emulator.state() != 11, 10000);
        assertEquals(10, Emulator.state());
        PhaseTest.control();
        assertEquals(stage, gs("campStage"));
        assertEquals(1, PhaseTest.of(1, "active"));
        assertEquals(PhaseTest.of(1, "maxHitPoints"), PhaseTest.of(1, "hitPoints"));
    }

    @Test
    @Order(0)
    void stage0IsWonWhenNoEnemyIsLeft() throws Exception {
        enter(0);
        PhaseTest.activate(2, false, 96);
        holds();
        PhaseTest.activate(2, false);
        wins(1);
    }

    @Test
    @Order(1)
    void stage1IsWonWhenBoss97IsGone() throws Exception {
        enter(1);
        PhaseTest.activate(2, false, 97);
        holds();
        // Boss 97 is switched off directly through its active field.
        Battle.set(PhaseTest.unit(97), "active", false);
        wins(2);
    }

    @Test
    @Order(2)
    void stage2IsLostWithUnit6AndWonWhenNoEnemyIsLeft() throws Exception {
        enter(2);
        PhaseTest.activate(0, false, 0);
        retries(2);
        PhaseTest.activate(2, false);
        wins(3);
    }

    @Test
    @Order(3)
    void stage3IsLostOnlyWithUnit0AndWonWhenNoEnemyIsLeft() throws Exception {
        enter(3);
        // The same party change that makes stage 2 retry must hold here; activate(0, true) undoes
        // it before the win.
        PhaseTest.activate(0, false, 0);
        holds();
        PhaseTest.activate(0, true);
        PhaseTest.activate(2, false);
        wins(4);
    }

    @Test
    @Order(4)
    void stage4IsLostWithUnit7AndWonByEndingAMoveOnTheGoalCell() throws Exception {
        enter(4);
        PhaseTest.activate(0, false, 0);
        retries(4);
        // From cell 1,19 the stage still holds; the walk that follows ends the move on the goal
        // cell.
        Battle.place(0, 1, 19);
        holds();
        PhaseTest.walkAndWait(0, 0);
        wins(5);
    }

    @Test
    @Order(5)
    void stage5IsWonOnRow15OnceBoss98IsGone() throws Exception {
        enter(5);
        // Boss 98 gone alone must hold; the win needs unit 0's move after it as well.
        Battle.set(PhaseTest.unit(98), "active", false);
        holds();
        Battle.place(0, 4, 14);
        PhaseTest.walkAndWait(0, 1);
        wins(6);
    }

    @Test
    @Order(6)
    void stage6IsLostWithUnit8AndItsHiddenTrailLeadsToStage7() throws Exception {
        enter(6);
        PhaseTest.activate(0, false, 0);
        retries(6);
        // The flag is still 0 after the retry; the move from 13,18 must set it to 1 and show a
        // text starting with "Footprints".
        assertEquals(0, gs("hiddenTrailFound"));
        Battle.place(2, 13, 18);
        PhaseTest.walkAndWait(2, 1);
        Emulator.waitFor(() -> gs("hiddenTrailFound") == 1, 5000);
        assertTrue(PhaseTest.text().startsWith("Footprints"), PhaseTest.text());
        PhaseTest.activate(2, false);
        wins(7);
    }

    @Test
    @Order(7)
    void stage7IsWonWhenNoEnemyIsLeft() throws Exception {
        enter(7);
        PhaseTest.activate(2, false);
        wins(8);
    }

    @Test
    @Order(8)
    void stage8IsLostAfterTurn20AndWonWhenBoss100IsGone() throws Exception {
        enter(8);
        PhaseTest.activate(0, false, 0);
        holds();
        // Turn 21 must bring the retry that the earlier party change alone did not.
        Emulator.set("GameScreen", "turnNumber", (byte) 21);
        retries(8);
        Battle.set(PhaseTest.unit(100), "active", false);
        wins(9);
    }

    @Test
    @Order(9)
    void stage9WonEndsTheCampaignWithResultsAndCredits() throws Exception {
        enter(9);
        Set<String> party = new HashSet<>();
        // Names of units 0 to 8; each must appear as the heading of a result card.
        for (int id = 0; id < 9; id++) {
            party.add((String) Emulator.get(PhaseTest.unit(id), "name"));
        }
        Battle.set(PhaseTest.unit(100), "active", false);
        // Winning stage 9 passes through state 8 with campStage 10, then states 26 and 27.
        PhaseTest.readUntil(8);
        assertEquals(10, gs("campStage"));
        PhaseTest.readUntil(26);
        PhaseTest.readUntil(27);
        Set<String> cards = new HashSet<>();
        String rating = "";
        // While state 27 lasts, the first line of each card is collected every 100 ms, and the
        // line after the "Rating" heading is kept as the rating, which must be one letter from A
        // to D.
        while (Emulator.state() == 27) {
            String[] lines = (String[]) Emulator.get("TextResources", "extraStrings");
            if (lines != null && lines.length > 0) {
                cards.add(lines[0]);
                rating = "Rating".equals(lines[0]) ? lines[1] : rating;
            }
            Thread.sleep(100);
        }
        assertTrue(cards.containsAll(party), cards.toString());
        assertTrue(rating.matches("[ABCD]"), rating);
        // State 14 shows credits ending with the thank-you line, and the title (state 4) must
        // follow within 90 s.
        assertEquals(14, Emulator.state());
        String[] credits = (String[]) Emulator.get("TextResources", "nameStrings");
        assertEquals("Thank you for playing!", credits[credits.length - 1]);
        Emulator.waitForState(4, 90000);
    }
}
