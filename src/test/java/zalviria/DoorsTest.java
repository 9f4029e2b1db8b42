package zalviria;

import static org.junit.Assert.assertEquals;
import static zalviria.Harness.*;

import org.junit.Test;

/** Every door of the play levels, each leading through the loading screen to its level and node. */
public class DoorsTest {
    // script, level it leads to, node it puts the character on
    static final int[][] TOUR = {
        {63, 5, 1}, {14, 4, 12}, {11, 5, 5}, {13, 4, 10}, {63, 5, 1}, {18, 6, 14}, {44, 5, 12}, {18, 6, 14},
        {48, 7, 5}, {53, 6, 7}, {41, 8, 4}, {64, 6, 4}, {41, 8, 4}, {65, 9, 4}, {66, 8, 9}, {65, 9, 4},
        {67, 10, 4}, {89, 9, 34}, {67, 10, 4}, {68, 11, 5}, {69, 10, 7}, {70, 12, 7}, {71, 10, 6},
        {87, 13, 0}, {91, 14, 0}, {92, 13, 7}, {88, 10, 8}, {70, 12, 7}, {85, 15, 0}, {97, 12, 9},
        {85, 15, 0}, {93, 16, 0}, {94, 15, 21}, {93, 16, 0}, {95, 17, 12}, {96, 16, 12}};

    @Test
    public void everyDoorLeadsToItsLevel() throws Exception {
        freshGame();
        switchTo(3);
        // the gates that other jobs open: the tree moved, the hatch oiled, the gate and the tunnel
        // open (its plank pulled) and the tower game won; the way east is learnt on the way
        for (int f : new int[] {48, 333, 338})
            MoominGameCanvas.flagBytes[f] = 1;
        MoominGameCanvas.flagBytes[28] = 0;
        MoominGameCanvas.flagBytes[24] = 3;
        MoominGameCanvas.flagBytes[55] = 2;
        MoominGameCanvas.flagBytes[50] = 0;
        for (int[] door : TOUR) {
            if (door[0] == 85 && flag(336) == 0) {
                // without the map the path east only says so, under its own title
                pointAt(element(85, false));
                press(FIRE);
                waitDialog("the dialog");
                assertEquals(273, MoominGameCanvas.dialogTitle[0]);
                assertEquals(242, MoominGameCanvas.dialogBody[0]);
                settle();
                assertEquals(12, MoominGameCanvas.currentLevel);
                MoominGameCanvas.flagBytes[336] = 1;
            }
            door(door[0], door[1]);
            assertEquals(door[2], MoominGameCanvas.actorNode);
            assertEquals(door[1], MoominGameCanvas.actorLevel[3]);
        }
    }
}
