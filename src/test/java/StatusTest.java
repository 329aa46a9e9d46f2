/*
 * Opens the unit status screen, state 17, from three places: the arena card in camp, the pound key
 * on the map and the status entry of a unit's action menu, and checks that back returns to where
 * it was opened. The tests run in @Order sequence on one game that start brings to the camp hub,
 * and reuse SortieTest's helpers for fields, texts and the stage opening.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The unit status pages, opened from the arena card, from `#` on the map and from the action menu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StatusTest {
    @BeforeAll
    static void start() throws Exception {
        Emulator.startToTitle();
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(7, 20000);
        SortieTest.waitUntil(() -> SortieTest.num("menuType") == 1);
    }

    @Test
    @Order(1)
    void arenaCardOpensBothFightersStatusAndBackReturnsToTheCard() throws Exception {
        // Fire on the starting hub choice must open menuType 13, and a further fire the fighter
        // card, menuType 3.
        for (int i = 0; i < 3 && SortieTest.num("menuType") == 1; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(13, SortieTest.num("menuType"));
        Object fighter = Emulator.get("GameScreen", "campUnit");
        Emulator.press(Emulator.FIRE);
        assertEquals(3, SortieTest.num("menuType"));
        for (int i = 0; i < 3 && Emulator.state() == 7; i++) {
            Emulator.press(Emulator.FIRE); // a long card text scrolls a line first
        }
        assertEquals(17, Emulator.state());
        assertSame(fighter, Emulator.get("Unit", "selected"));
        // viewHeight is one page and fadeTimer follows the scroll offset: down gives 1 page, then
        // 2, stays at 2 on a third down, and up returns to 1.
        int page = SortieTest.num("viewHeight");
        int[][] steps = {{Emulator.DOWN, page}, {Emulator.DOWN, 2 * page}, {Emulator.DOWN, 2 * page}, {Emulator.UP, page}};
        for (int[] step : steps) { // three pages, no fourth
            Emulator.press(step[0]);
            // busy must also be false, so the next key is not sent while a scroll is still
            // running.
            SortieTest.waitUntil(() -> SortieTest.num("fadeTimer") == step[1] && !(Boolean) Emulator.get("GameScreen", "busy"));
        }
        Emulator.paint();
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(7, Emulator.state());
        assertEquals(3, SortieTest.num("menuType"));
        // Down then fire opens the other fighter, Unit.lastGenerated, at offset 0.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(17, Emulator.state());
        assertSame(Emulator.get("Unit", "lastGenerated"), Emulator.get("Unit", "selected"));
        assertEquals(0, SortieTest.num("fadeTimer")); // reopens at its first page
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(3, SortieTest.num("menuType"));
        // Two soft-right presses leave the card and the arena, back to the hub's menuType 1.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(1, SortieTest.num("menuType"));
    }

    @Test
    @Order(2)
    void poundOnAUnitOpensItsStatusAndBackReturnsToTheMap() throws Exception {
        // Choice 1 and two fire presses start the sortie, and playOpening runs until the player
        // has control.
        while (SortieTest.num("selectedIndex") != 1) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(11, 15000);
        SortieTest.playOpening();
        // Pound opens the status of the selected unit, type 0, with five combat values.
        Emulator.press(Emulator.POUND);
        assertEquals(17, Emulator.state());
        assertEquals(0, ((Number) Emulator.get(Emulator.get("Unit", "selected"), "typeId")).intValue());
        String[] combat = (String[]) Emulator.get("GameScreen", "combatValues");
        assertEquals(5, combat.length);
        // a page that fits the screen does not scroll sideways
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, SortieTest.num("itemOffset"));
        // Down scrolls one page; soft-right then returns to the map with emptySlot 0.
        Emulator.press(Emulator.DOWN);
        SortieTest.waitUntil(() -> SortieTest.num("fadeTimer") == SortieTest.num("viewHeight"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(11, Emulator.state());
        assertEquals(0, ((Number) Emulator.get("Unit", "emptySlot")).intValue());
    }

    @Test
    @Order(3)
    void actionMenuStatusEntryOpensTheStatusAndBackReturnsToTheMenu() throws Exception {
        // select the unit, then choose its own tile: the action menu opens
        Emulator.waitFor(() -> {
            // Fire is pressed only with emptySlot 0 or 10 and no box open, while dialogue is
            // advanced; the wait ends at emptySlot 2 with no box.
            int slot = ((Number) Emulator.get("Unit", "emptySlot")).intValue();
            if ((slot == 0 || slot == 10) && !SortieTest.loaded()) {
                Emulator.press(Emulator.FIRE);
            }
            SortieTest.advanceDialogue();
            return ((Number) Emulator.get("Unit", "emptySlot")).intValue() == 2 && !SortieTest.loaded();
        }, 20000);
        // Text 25 is the status entry; down is pressed until it is highlighted.
        String status = SortieTest.text(25);
        while (!status.equals(((String[]) Emulator.get("GameScreen", "menuItems"))[SortieTest.num("selectedIndex")])) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(17, Emulator.state());
        // Back must return to the map with the action menu still open: emptySlot 2 and the status
        // entry listed.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(11, Emulator.state());
        assertEquals(2, ((Number) Emulator.get("Unit", "emptySlot")).intValue());
        assertTrue(java.util.Arrays.asList((String[]) Emulator.get("GameScreen", "menuItems")).contains(status));
    }
}
