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
            int n = Math.max(4, MoominGameCanvas.followNode);
            point(StageMap.posX[n], StageMap.posY[n]);
            press(FIRE);
            frames(10);
            if (MoominGameCanvas.dialogIndex != -1)
                assertEquals(289, MoominGameCanvas.dialogTo[0]);
            if (MoominGameCanvas.sceneId != 3)
                settle();
        }
        assertEquals(13, MoominGameCanvas.currentLevel);
        assertEquals(7, MoominGameCanvas.targetNode);
        assertEquals(13, MoominGameCanvas.actorLevel[3]);
    }
}
