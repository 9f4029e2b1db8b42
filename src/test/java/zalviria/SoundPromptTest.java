/*
 * Drives a new game from the sound prompt (scene 12) through the title at level 20 to the menu at
 * level 1, checking two flag bytes.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static zalviria.Harness.*;

import org.junit.Test;

public class SoundPromptTest {
    @Test
    public void noSoundSetsItsFlagsAndLeadsToTheTitleThenTheMenu() throws Exception {
        start();
        MoominGameCanvas.startTime = 0;
        waitScene(12);
        // DOWN moves the selection off the first entry before FIRE confirms it.
        press(DOWN);
        press(FIRE);
        waitScene(1);
        assertEquals(20, MoominGameCanvas.currentLevel);
        assertEquals(0, MoominGameCanvas.flagBytes[1]);
        assertEquals(1, MoominGameCanvas.flagBytes[201]);
        press(FIRE);
        waitScene(2);
        assertEquals(1, MoominGameCanvas.currentLevel);
    }
}
