/*
 * Goes to the menu, highlights the entry seven steps down and fires it, then waits for started to
 * clear and the scene to read 0.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static zalviria.Harness.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMenu();
        for (int i = 0; i < 7; i++)
            press(DOWN);
        // The key is sent directly rather than through press, which would go on waiting for
        // frames.
        game.keyPressed(FIRE);
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return !MoominGameCanvas.started;
            }
        });
        assertEquals(0, MoominGameCanvas.sceneId);
    }
}
