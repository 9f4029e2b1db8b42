package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zalviria.Harness.*;

import org.junit.Test;

/** Level 14: the beast wanders its node graph, and catching the character runs script 120. */
public class ChaseTest {
    @Test
    public void theBeastWandersAndCatchesTheCharacter() throws Exception {
        freshGame();
        switchTo(3);
        toLevel10();
        door(87, 13);
        door(91, 14);
        press(KEY_1);
        assertFalse(MoominGameCanvas.menuOpen);
        press(KEY_3);
        assertEquals(3, MoominGameCanvas.sceneId);
        for (int legs = 0; legs < 3;) {
            int from = MoominGameCanvas.followNode;
            frames(1);
            if (MoominGameCanvas.followNode != from) {
                assertTrue(StageMap.links[from][MoominGameCanvas.followNode] > 0);
                legs++;
            }
        }
        // Fen walks at the beast until it catches her
        while (MoominGameCanvas.currentLevel == 14) {
            // the catch loads level 13 at once, clearing the node arrays: point only in the play scene
            short[] xs = StageMap.posX, ys = StageMap.posY;
            int n = Math.max(4, MoominGameCanvas.followNode);
            if (MoominGameCanvas.sceneId == 3 && xs != null && ys != null && n < ys.length) {
                point(xs[n], ys[n]);
                press(FIRE);
                frames(10);
            }
            if (MoominGameCanvas.dialogIndex != -1)
                assertEquals(289, MoominGameCanvas.dialogBody[0]);
            if (MoominGameCanvas.sceneId != 3)
                settle();
        }
        assertEquals(13, MoominGameCanvas.currentLevel);
        assertEquals(7, MoominGameCanvas.actorNode);
        assertEquals(13, MoominGameCanvas.actorLevel[3]);
    }
}
