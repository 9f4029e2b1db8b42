/*
 * Each test starts a fresh game on level 4 and drives it through the harness keys. They cover
 * cursor hover and walking, checked against all-pairs shortest distances over StageMap.links. They
 * also cover hotspot dialogs and their portraits, scrolling dialog text, taking and using items,
 * refusals by character and by item, and character switching.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zalviria.Harness.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/** Play on level 4: the cursor and walking, hotspots and dialogs, items, refusals, switching. */
public class PlayTest {
    /**
     * The panel is the 180 x 120 block at x 10, y 55 of the 208-wide screen; panel row y starts at
     * (55 + y) * 208 + 10, which is 11450 for row 0.
     */
    static int[] dialogPanel() throws InterruptedException {
        int[] all = screen(), panel = new int[180 * 120];
        for (int y = 0; y < 120; y++)
            System.arraycopy(all, (55 + y) * 208 + 10, panel, y * 180, 180);
        return panel;
    }

    @Test
    public void theCursorFindsANodeAnd5WalksTheShortestRoute() throws Exception {
        freshGame();
        int x = MoominGameCanvas.scrollPosX;
        press(RIGHT);
        assertTrue(MoominGameCanvas.scrollPosX > x);
        // point stores the node coordinates shifted left by 4, the scale the scroll position uses.
        point(StageMap.posX[12], StageMap.posY[12]);
        frames(2);
        assertEquals("5 to Move here.", MoominGameCanvas.hoverLabel);
        int n = StageMap.nodeCount;
        // Pairs without a link start at 1 << 20 (1048576), above any real route, and the k-i-j
        // loops relax every pair through each node k in turn (Floyd-Warshall).
        long[][] d = new long[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                d[i][j] = i == j ? 0 : StageMap.links[i][j] > 0 ? StageMap.links[i][j] : 1 << 20;
        for (int k = 0; k < n; k++)
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++)
                    d[i][j] = Math.min(d[i][j], d[i][k] + d[k][j]);
        // Each change of actorNode must follow a link from the previous node. Its weight is added,
        // so the total walked must equal the precomputed shortest distance to node 12.
        int from = MoominGameCanvas.actorNode, walked = 0;
        long shortest = d[from][12];
        press(FIRE);
        while (MoominGameCanvas.actorNode != 12 || MoominGameCanvas.moveState != 0) {
            frames(1);
            if (MoominGameCanvas.actorNode != from) {
                assertTrue(StageMap.links[from][MoominGameCanvas.actorNode] > 0);
                walked += StageMap.links[from][MoominGameCanvas.actorNode];
                from = MoominGameCanvas.actorNode;
            }
        }
        assertEquals(shortest, walked);
    }

    @Test
    public void aHotspotIsWalkedToAndItsScriptOpensADialogWithAPortrait() throws Exception {
        freshGame();
        pointAt(element(19, false));
        press(FIRE);
        // Pressing 5 on the hotspot for script 19 first sets node 11 as the destination, and the
        // dialog opens once the character arrives.
        assertEquals(11, MoominGameCanvas.destinationNode);
        waitDialog("the dialog");
        assertEquals(11, MoominGameCanvas.actorNode);
        assertEquals("Soft earth", MoominGameCanvas.titleText);
        assertEquals(0, MoominGameCanvas.dialogSpeaker[0]);
        int[] box = screen();
        // The pixel at (15, 42) must differ from the one at (100, 42) in the painted dialog box.
        assertTrue(box[42 * 208 + 15] != box[42 * 208 + 100]);
        press(FIRE);
        assertEquals(-1, MoominGameCanvas.dialogIndex);
    }

    @Test
    public void theOpeningDialogScrollsWithUpAndDownAndClosesWith5() throws Exception {
        freshGame();
        // Key 0 saves and opens the menu, so New game goes through confirmation level 22, and FIRE
        // there starts the game that shows the opening dialog.
        press(KEY_0);
        settle();
        while (MoominGameCanvas.levelMap.selection != 0)
            press(UP);
        press(FIRE);
        settle();
        assertEquals(22, MoominGameCanvas.currentLevel);
        press(FIRE);
        waitFor("the opening dialog", new Condition() {
            public boolean holds() {
                return MoominGameCanvas.sceneId == 3 && MoominGameCanvas.dialogIndex == 0;
            }
        });
        int[] top = dialogPanel();
        // Holding DOWN for four frames must change the panel, and holding UP for four frames must
        // bring back the exact top pixels.
        game.keyPressed(DOWN);
        frames(4);
        game.keyReleased(DOWN);
        frames(2);
        assertFalse(Arrays.equals(top, dialogPanel()));
        game.keyPressed(UP);
        frames(4);
        game.keyReleased(UP);
        frames(2);
        assertTrue(Arrays.equals(top, dialogPanel()));
        // Held down to the end, the box's last row (16 rows) shows the text's last line, with
        // the blank line in the text counted.
        game.keyPressed(DOWN);
        frames(30);
        game.keyReleased(DOWN);
        frames(2);
        // scrollPos is private, so it is read by reflection.
        Field scrollPos = TextBox.class.getDeclaredField("scrollPos");
        scrollPos.setAccessible(true);
        String text = MoominGameCanvas.bodyText;
        assertEquals(text.substring(text.lastIndexOf('\n') + 1),
                MoominGameCanvas.fontHelper.getLine(text, scrollPos.getInt(MoominGameCanvas.fontHelper) + 15));
        // The opening dialog takes three presses of 5 to close.
        for (int i = 0; i < 3; i++)
            press(FIRE);
        assertEquals(-1, MoominGameCanvas.dialogIndex);
    }

    @Test
    public void anItemLeavesTheLevelForTheBagAndIsUsedWith9() throws Exception {
        freshGame();
        // Taking the item with script 10 clears flag 32 and sets flag 306 to 3.
        act(10);
        assertEquals(0, MoominGameCanvas.flagBytes[32]);
        assertEquals(3, MoominGameCanvas.flagBytes[306]);
        hold(6);
        useOn(6);
        assertEquals(0, MoominGameCanvas.flagBytes[20]);
        assertEquals(3, MoominGameCanvas.flagBytes[22]);
        // Using the held item on its target leaves flag 12 at -1.
        assertEquals(-1, MoominGameCanvas.flagBytes[12]);
        act(4);
        assertEquals(3, MoominGameCanvas.flagBytes[300]);
    }

    @Test
    public void theWrongCharacterIsRefused() throws Exception {
        freshGame();
        int node = MoominGameCanvas.destinationNode;
        // Script 17 is refused with body 362, and the destination node stays the same.
        pointAt(element(17, false));
        press(FIRE);
        assertEquals(362, MoominGameCanvas.dialogBody[0]);
        assertEquals("Fen should do that.", MoominGameCanvas.bodyText);
        assertEquals(node, MoominGameCanvas.destinationNode);
        settle();
        act(10);
        hold(6);
        useOn(6);
        act(4);
        // Item 0 used on the element with extent 7 is refused by name for this character, and flag
        // 26 stays 3.
        hold(0);
        pointAt(element(7, true));
        press(KEY_9);
        assertEquals("Only Oskar can do that.", MoominGameCanvas.bodyText);
        settle();
        assertEquals(3, MoominGameCanvas.flagBytes[26]);
        // the right character with the wrong item gets one of the general refusals
        switchTo(2);
        hold(6);
        pointAt(element(7, true));
        press(KEY_9);
        waitDialog("the refusal");
        assertEquals(274, MoominGameCanvas.dialogTitle[0]);
        // The general refusal is any of bodies 275 to 277 under title 274.
        assertTrue(MoominGameCanvas.dialogBody[0] >= 275 && MoominGameCanvas.dialogBody[0] <= 277);
        settle();
        assertEquals(3, MoominGameCanvas.flagBytes[26]);
    }

    @Test
    public void charactersSwitchOnTheLevelByWalkingHomeAndAcrossLevelsByLoading() throws Exception {
        freshGame();
        // Pressing 5 at (10, 10) opens the character menu, and pressing 5 again closes it.
        point(10, 10);
        press(FIRE);
        assertTrue(MoominGameCanvas.menuOpen);
        press(FIRE);
        assertFalse(MoominGameCanvas.menuOpen);
        point(StageMap.posX[6], StageMap.posY[6]);
        press(FIRE);
        settle();
        press(KEY_1);
        press(DOWN);
        assertEquals("Bea", MoominGameCanvas.hoverLabel);
        // Right after choosing, pendingChar is 1 and destinationNode is 0. Once settled, character
        // 1 is selected and actorNode reads 6.
        press(FIRE);
        assertEquals(1, MoominGameCanvas.pendingChar);
        assertEquals(0, MoominGameCanvas.destinationNode);
        settle();
        assertEquals(1, MoominGameCanvas.selectedChar);
        assertEquals(6, MoominGameCanvas.actorNode);
        toLevel10();
        assertEquals(10, MoominGameCanvas.actorLevel[1]);
        // Switching back to character 0 after the jump to level 10 loads level 4 and puts the
        // character on node 0.
        switchTo(0);
        assertEquals(4, MoominGameCanvas.currentLevel);
        assertEquals(0, MoominGameCanvas.actorNode);
    }
}
