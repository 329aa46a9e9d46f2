/*
 * Plays a new game from the title through the prologue, the camp hub, the first sortie and then
 * each stage up to 9, with key presses sent through Emulator and game fields read by name. The
 * four tests run in @Order sequence on one game, each starting where the previous stopped.
 * playOpening drives a stage opening: it polls the camera origin, the objective text and each new
 * speaker while advanceDialogue presses fire on every box, and returns an Opening record once the
 * player has held control for ten polls in a row. Its static helpers are shared with StatusTest.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** New game, camp hub, sortie and the opening of every stage, played with keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SortieTest {
    @BeforeAll
    static void start() throws Exception {
        Emulator.startToTitle();
    }

    @Test
    @Order(1)
    void newGameScrollsThePrologueLoadsStageZeroAndShowsTheOpeningMessage() throws Exception {
        // Presses right until the highlighted title entry equals text 0, the new-game entry.
        while (!text(0).equals(((String[]) Emulator.get("GameScreen", "menuItems"))[num("selectedIndex")])) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(8, Emulator.state());
        // Prologue text 289 is compared with the joined lines shown; flat drops wrap breaks and
        // blanks so the two match.
        assertEquals(flat(text(289)), flat(String.join("", (String[]) Emulator.get("TextResources", "nameStrings"))));
        // The scroll position is recorded and must change before soft-left, which shows the
        // prologue scrolls by itself.
        final int line = num("textScrollY");
        waitUntil(() -> num("textScrollY") != line);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForState(25, 10000);
        // stage 0: map as generated, party and enemies, pickups, visit tiles
        DataInputStream m0 = new DataInputStream(SortieTest.class.getResourceAsStream("/m0"));
        // The first two bytes of resource /m0 must equal the column and row counts of the loaded
        // map.
        assertEquals(m0.readByte(), num("mapCols"));
        assertEquals(m0.readByte(), num("mapRows"));
        // Units 0 to 3 must start active with variant 0, and at least one unit of variant 2 must
        // exist.
        for (int id = 0; id < 4; id++) {
            Object unit = unit(id);
            assertTrue((Boolean) Emulator.get(unit, "active"));
            assertEquals(0, ((Number) Emulator.get(unit, "variant")).intValue());
        }
        assertTrue(count(2, false) > 0);
        assertEquals(4, ((byte[][]) Emulator.get("ActionEvent", "pickupTable")).length);
        byte[][] grid = (byte[][]) Emulator.get("GameScreen", "mapGrid");
        // Each special tile stores x then y, so the grid is indexed [y][x]; every such cell must
        // hold tile value 5.
        for (byte[] cell : (byte[][]) Emulator.get("ActionEvent", "specialTiles")) {
            assertEquals(5, grid[cell[1]][cell[0]]);
        }
        // the opening message is queued, drawn by the overlay painter and then leaves the queue
        assertEquals(6, ((short[]) queue().firstElement())[0]);
        assertEquals(flat(text(75)), flat(String.join("", (String[]) Emulator.get("TextResources", "extraStrings"))));
        // One paint lets the overlay painter draw the queued message; the game then reaches state
        // 7 with an empty queue and menuType 1.
        Emulator.paint();
        Emulator.waitForState(7, 10000);
        assertEquals(0, queue().size());
        assertEquals(1, num("menuType"));
    }

    @Test
    @Order(2)
    void campHubChoosesWithLeftRightShowsEachDescriptionAndFireOpens() throws Exception {
        // menuType opened by each hub choice: choice 2 opens 2 and choice 0 opens 13; choice 1 (8)
        // is not opened here.
        int[] screens = {13, 8, 2};
        for (int pick : new int[] {2, 0}) {
            while (num("selectedIndex") != pick) {
                Emulator.press(Emulator.LEFT);
                // After each press the description shown must be text 96 plus the choice, e.g.
                // text 98 for choice 2.
                assertEquals(flat(text(96 + num("selectedIndex"))), flat(String.join("", (String[]) Emulator.get("TextResources", "nameStrings"))));
            }
            for (int i = 0; i < 3 && num("menuType") == 1; i++) {
                Emulator.press(Emulator.FIRE); // a long description scrolls a line first
            }
            assertEquals(screens[pick], num("menuType"));
            Emulator.press(Emulator.SOFT_RIGHT);
            assertEquals(1, num("menuType"));
        }
        // From choice 0 one right press ends on choice 1, whose description is text 97, still in
        // camp state 7.
        Emulator.press(Emulator.RIGHT);
        assertEquals(flat(text(97)), flat(String.join("", (String[]) Emulator.get("TextResources", "nameStrings"))));
        assertEquals(7, Emulator.state());
    }

    @Test
    @Order(3)
    void sortieShowsStoryAndBannerThenTheOpeningHandsControlToThePlayer() throws Exception {
        // Fire on choice 1 departs: story text 290 in state 8, then a second fire reaches state 10
        // and later state 11.
        Emulator.press(Emulator.FIRE);
        assertEquals(8, Emulator.state());
        assertEquals(flat(text(290)), flat(String.join("", (String[]) Emulator.get("TextResources", "nameStrings"))));
        assertNotNull(Emulator.get("GameScreen", "backgroundImage2"));
        Emulator.press(Emulator.FIRE);
        assertEquals(10, Emulator.state());
        Emulator.waitForState(11, 10000);
        Opening seen = playOpening();
        assertTrue(seen.farEdge, "camera pans to the far edge");
        assertTrue(seen.back, "camera comes back");
        // Type ids 0, 1, 2 and 96 must all speak during the opening, and the objective must be
        // text 122.
        assertTrue(seen.speakers.containsAll(java.util.Arrays.asList(0, 1, 2, 96)), seen.speakers.toString());
        assertTrue(seen.tags && seen.portraits && seen.missing.isEmpty(), "name tags and portraits");
        assertEquals(flat(text(122)), seen.objective);
        assertEquals(0, ((Number) Emulator.get(Emulator.get("Unit", "selected"), "typeId")).intValue());
        assertEquals(2, num("currentMusic"));
    }

    /** Wins each stage with the game's own cheat (all enemies fall) and plays the next opening. */
    @Test
    @Order(4)
    void everyStageLoadsAndItsOpeningRunsUntilThePlayerMoves() throws Exception {
        // Each pass wins the stage being played and expects the camp of stage, so pass 1 wins
        // stage 0 and pass 9 wins stage 8 and plays stage 9's opening.
        for (int stage = 1; stage <= 9; stage++) {
            if (stage == 7) {
                Emulator.set("GameScreen", "hiddenTrailFound", true); // the hidden stage's condition, met in stage 6
            }
            // The cheat is the sequence 1 2 3 4 1 2 3 4 2 1, sent as negated key codes.
            for (int key : new int[] {1, 2, 3, 4, 1, 2, 3, 4, 2, 1}) {
                Emulator.press(-key);
            }
            // Dialogue is advanced on every poll, for up to 120 s, until camp state 7 shows
            // menuType 1 with an empty draw queue.
            Emulator.waitFor(() -> {
                advanceDialogue();
                return Emulator.state() == 7 && num("menuType") == 1 && queue().size() == 0;
            }, 120000);
            assertEquals(stage, num("campStage"));
            while (num("selectedIndex") != 1) {
                Emulator.press(Emulator.RIGHT);
            }
            Emulator.press(Emulator.FIRE);
            if (stage != 7) { // stage 7 has no story
                Emulator.press(Emulator.FIRE);
            }
            Emulator.waitForState(11, 15000);
            Opening seen = playOpening();
            // Stage n's objective must be text 122 + n, e.g. text 125 for stage 3.
            assertEquals(flat(text(122 + stage)), seen.objective, "stage " + stage);
            assertTrue(seen.speakers.size() > 0 && seen.missing.isEmpty(), "stage " + stage + " portraits missing " + seen.missing);
            assertTrue(count(2, true) > 0, "stage " + stage);
        }
    }

    /**
     * What playOpening observed; the flags only go from false to true, through |=.
     */
    static final class Opening {
        boolean farEdge, back, tags, portraits;
        String objective;
        Set<Integer> speakers = new HashSet<Integer>(), missing = new HashSet<Integer>();
    }

    /** Runs a stage opening: fire advances each dialogue, until the player's phase waits for input. */
    static Opening playOpening() throws Exception {
        final Opening seen = new Opening();
        // A one-element array so the lambda can count consecutive polls under control.
        final int[] stable = {0};
        // The far-edge origin is screen size minus map size, e.g. screen width 240 and map width
        // 480 give limitX -240; the height limit also leaves out the bottom bar.
        final int limitX = num("screenWidth") - num("mapPixelWidth");
        final int limitY = num("screenHeight") - num("bottomBarHeight") - num("mapPixelHeight");
        Emulator.waitFor(() -> {
            int x = num("originX"), y = num("originY");
            // back can only become true after farEdge, so the pan must reach the far edge before
            // returning to 0,0.
            seen.farEdge |= x == limitX && y == limitY;
            seen.back |= seen.farEdge && x == 0 && y == 0;
            if ((Boolean) Emulator.get("GameScreen", "objectiveShowing")) {
                seen.objective = flat(String.join("", (String[]) Emulator.get("TextResources", "nameStrings")));
            }
            Object speaker = Emulator.get("Unit", "speaker");
            // Each speaker type is inspected once, when its box is open and not fading; add
            // returns false for a type already seen.
            if (speaker != null && loaded() && num("fadeTimer") == 0 && seen.speakers.add(((Number) Emulator.get(speaker, "typeId")).intValue())) {
                int mark = ((Number) Emulator.get(speaker, "mark")).intValue();
                Emulator.paint();
                // Mark -1 counts as a name tag and any other mark as an index into portraitImages,
                // where a null entry is recorded in missing.
                seen.tags |= mark == -1;
                seen.portraits |= mark != -1;
                if (mark != -1 && ((Image[]) Emulator.get("GameScreen", "portraitImages"))[mark] == null) {
                    seen.missing.add(mark);
                }
            }
            // Control needs a battle active, no box open, an empty queue, no pending message and
            // emptySlot 0; ten consecutive polls are required, and any poll without control resets
            // the count to 0.
            boolean control = (Boolean) Emulator.get("GameScreen", "battleActive") && !loaded() && queue().size() == 0
                    && num("pendingMessage") == -1 && ((Number) Emulator.get("Unit", "emptySlot")).intValue() == 0;
            stable[0] = control ? stable[0] + 1 : 0;
            advanceDialogue();
            return stable[0] >= 10;
        }, 120000);
        return seen;
    }

    /** Presses fire once on an open dialogue box and waits until it has taken the press. */
    static void advanceDialogue() throws Exception {
        // scrollPos is read before the press; the wait ends when the box closes or the scroll
        // moves, so the next call cannot press again before this press was taken.
        final int line = num("scrollPos");
        if (loaded() && num("fadeTimer") == 0) {
            Emulator.display().keyPressed(Emulator.FIRE);
            Emulator.display().keyReleased(Emulator.FIRE);
            waitUntil(() -> !loaded() || num("scrollPos") != line);
        }
    }

    static boolean loaded() throws Exception {
        return (Boolean) Emulator.get("Unit", "loaded");
    }

    static Vector<?> queue() throws Exception {
        return (Vector<?>) Emulator.get("ActionEvent", "drawCommands");
    }

    static int num(String field) throws Exception {
        return ((Number) Emulator.get("GameScreen", field)).intValue();
    }

    static Object unit(int id) throws Exception {
        return Emulator.call("Unit", "findById", id);
    }

    /** Units of a side; only those on the map when onMap. */
    static int count(int variant, boolean onMap) throws Exception {
        int n = 0;
        for (Object u : (Vector<?>) Emulator.get("Unit", "allUnits")) {
            // A unit counts when it has the given variant and, if onMap, is also active.
            n += (!onMap || (Boolean) Emulator.get(u, "active")) && ((Number) Emulator.get(u, "variant")).intValue() == variant ? 1 : 0;
        }
        return n;
    }

    static String text(int id) throws Exception {
        return (String) Emulator.call("TextResources", "getString", id);
    }

    /** Text without blanks, so that wrapped lines compare with their string. */
    static String flat(String s) {
        // Removes each two-character sequence of backslash and n first, then all whitespace, e.g.
        // "A\nB C" becomes "ABC".
        return s.replace("\\n", "").replaceAll("\\s", "");
    }

    /**
     * A ten-second limit for the short waits here and in StatusTest.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        Emulator.waitFor(condition, 10000);
    }
}
