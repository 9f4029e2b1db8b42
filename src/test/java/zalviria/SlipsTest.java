package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zalviria.Harness.*;

import org.junit.Test;

/** Dialog portraits of speakers 4 to 9, the menus' backward wrap and the frame time. */
public class SlipsTest {
    static void soundPrompt() throws InterruptedException {
        start();
        MoominGameCanvas.startTime = 0;
        waitScene(12);
    }

    @Test
    public void upOnTheFirstEntryWrapsToTheLast() throws Exception {
        soundPrompt();
        assertEquals(0, MoominGameCanvas.levelMap.selection);
        press(UP);
        assertEquals(1, MoominGameCanvas.levelMap.selection);
        press(DOWN);
        assertEquals(0, MoominGameCanvas.levelMap.selection);
    }

    @Test
    public void aDialogOfAnotherSpeakerIsDrawn() throws Exception {
        soundPrompt();
        MoominGameCanvas.queueDialog(7, 204, 208);
        frames(10);
        // a paint that throws leaves rendering set for good; the host's own paint clears it
        waitFor("the paint to finish", new Condition() {
            public boolean holds() {
                return !MoominGameCanvas.rendering;
            }
        });
        // the portrait of speaker 7 (animation 126 of the item sheet) sits at the box's top left
        int[] pixels = screen();
        assertTrue((pixels[42 * 208 + 15] & 0xFFFFFF) != (pixels[42 * 208 + 100] & 0xFFFFFF));
        MoominGameCanvas.dialogIndex = -1;
        MoominGameCanvas.dialogCount = 0;
    }

    @Test
    public void theLoopRunsNoFasterThanItsFrameTime() throws Exception {
        soundPrompt();
        long first = MoominGameCanvas.frameCounter, start = System.currentTimeMillis();
        Thread.sleep(1000);
        long frames = MoominGameCanvas.frameCounter - first, spent = System.currentTimeMillis() - start;
        assertTrue(frames + " frames in " + spent + " ms", frames > 0 && frames <= spent / MoominGameCanvas.FRAME_TIME_MS + 2);
    }
}
