/*
 * Chooses Exit from the menu, then checks that MicroEmulator's current MIDlet is no longer the
 * game's and that the update loop has stopped. It waits up to three seconds for the MIDlet to
 * change.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MainCanvas game = Phone.startAtMenu();
        assertSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.choose("Exit");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, 3000);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(game.running);
    }
}
