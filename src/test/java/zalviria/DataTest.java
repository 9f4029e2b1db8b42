/*
 * Two tests run against the one emulated MIDlet that Harness.start launches. The first times the
 * logo scene and then inspects the strings, font, sprite sheets and cursor it loaded. The second
 * renders text into a blank image and counts the pixels that changed.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static zalviria.Harness.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The data files that initGame loads. */
public class DataTest {
    @Test
    public void theLogoLeadsToTheSoundPromptWithEverythingLoaded() throws Exception {
        // The clock starts before start(), so the measured time includes launching the emulator.
        long started = System.currentTimeMillis();
        start();
        // start() only launches the MIDlet when none is running, so the logo scene 13 on level 25
        // is seen only if this test is the first to start it in the JVM.
        assertEquals(13, MoominGameCanvas.sceneId);
        assertEquals(25, MoominGameCanvas.currentLevel);
        waitScene(12);
        // startTime is not zeroed here as toMenu does, so the logo runs its full 5 seconds before
        // scene 12.
        assertTrue(System.currentTimeMillis() - started >= 5000);
        // The result is unused; element fails the test unless a selectable element on the current
        // level triggers script 144.
        element(144, false);
        assertEquals("Nilo", MoominGameCanvas.getStringById(375));
        assertEquals("Fen", MoominGameCanvas.getStringById(378));
        assertEquals("Invalid String ID", MoominGameCanvas.getStringById(385));
        assertTrue(MoominGameCanvas.fontHelper.glyphCount >= 62);
        assertTrue(game.sceneSprites.frameCount >= 144);
        assertEquals(19, MoominGameCanvas.charSprites.frameCount);
        assertNotNull(MoominGameCanvas.cursor.image);
    }

    @Test
    public void textDrawnWithTheFontPutsGlyphPixelsOnAnImage() throws Exception {
        start();
        Image image = Image.createImage(40, 10);
        // 40 x 10 gives 400 pixels for each snapshot.
        int[] before = new int[400], after = new int[400];
        image.getRGB(before, 0, 40, 0, 0, 40, 10);
        MoominGameCanvas.fontHelper.drawText(image.getGraphics(), 0, 0, "Hi!", 0);
        image.getRGB(after, 0, 40, 0, 0, 40, 10);
        int ink = 0;
        for (int i = 0; i < 400; i++)
            if (before[i] != after[i])
                ink++;
        assertTrue(ink > 10);
        // Three characters measure 18 pixels.
        assertEquals(18, MoominGameCanvas.fontHelper.measureText("Hi!"));
    }
}
