/*
 * Checks that starting the MIDlet through the harness makes the game canvas the display's current
 * screen.
 */
package zalviria;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsAndShowsItsCanvas() throws Exception {
        Harness.start();
        assertSame(MoominGameCanvas.instance, Display.getDisplay(CMIDlet.instance).getCurrent());
    }
}
