/*
 * Follows the start of the game. The splash screen begins in state 10 and moves to 11 after a
 * paint. After another paint, control passes to a visible, active menu whose first entry is "New
 * game". Each wait polls for up to 4000 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashShowsLogoThenPictureThenHandsOverToMenu() throws Exception {
        MainCanvas game = Phone.start();
        assertSame(game.screen, game.currentScreen);
        assertEquals(10, game.screen.state);
        Phone.paint();
        assertTrue(Phone.waitFor(() -> game.screen.state == 11, 4000));
        Phone.paint();
        assertTrue(Phone.waitFor(() -> game.currentScreen == game.menu, 4000));
        assertTrue(game.menu.visible && game.menu.active);
        assertEquals("New game", ((GroupEntry) game.menu.items.items.elementAt(0)).text);
    }
}
