import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TitleScreenTest {
    @BeforeAll
    static void start() throws Exception {
        Emulator.startToTitle();
    }

    @Test
    void startShowsTheTitleMenuAndRightMovesToTheNextEntry() throws Exception {
        String[] items = (String[]) Emulator.get("GameScreen", "menuItems");
        assertEquals(7, items.length);
        int before = ((Number) Emulator.get("GameScreen", "selectedIndex")).intValue();
        Emulator.press(Emulator.RIGHT);
        int after = ((Number) Emulator.get("GameScreen", "selectedIndex")).intValue();
        assertEquals((before + 1) % items.length, after);
        assertTrue(items[after].length() > 0);
    }
}
