/*
 * Checks SoundManager's tone data. Starting the game must register four named byte sequences with
 * a fixed header and note-duration pairs, and each must play without error. It also checks that a
 * new SoundManager, with no wav bank, loads tones from a text bank of hex digits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class SoundTest {

    @Test
    public void startRegistersFourToneSequencesThatPlayToSilenceHere() throws Exception {
        SoundManager sounds = Phone.start().screen.soundManager;
        for (String name : new String[] {"gameWin", "pickUp", "playerDie", "explode"}) {
            byte[] tune = (byte[]) sounds.sounds.get(name);
            // VERSION 1, TEMPO 30, then pairs of a note (or -1, a rest) and a duration
            assertEquals(-2, tune[0]);
            assertEquals(1, tune[1]);
            assertEquals(-3, tune[2]);
            assertEquals(30, tune[3]);
            assertEquals(0, tune.length % 2);
            for (int i = 4; i < tune.length; i += 2) {
                // A note of -1 is a rest, and every duration must be positive. The tune name is
                // the failure message.
                assertTrue(name, tune[i] >= -1 && tune[i + 1] > 0);
            }
            sounds.playTone(name, false);
        }
        // An unregistered name must be ignored rather than throw.
        sounds.playTone("none", false);
    }

    @Test
    public void withoutAWavBankTheHexTextToneBankIsLoaded() {
        // ton.res, beside the tests, holds pickUp.ton as the text 024A3AFF
        Sound tune = (Sound) new SoundManager().sounds.get("pickUp.ton");
        // Each two hex digits become one byte, and FF reads as -1 because Java bytes are signed.
        assertArrayEquals(new byte[] {2, 74, 58, -1}, tune.data);
    }
}
