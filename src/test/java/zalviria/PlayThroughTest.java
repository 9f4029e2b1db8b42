package zalviria;

import static org.junit.Assert.assertEquals;
import static zalviria.Harness.*;

import org.junit.Test;

/** A new game played from level 4 to the ending, as a player would, through every door it needs. */
public class PlayThroughTest {

    @Test
    public void newGameToTheEnding() throws Exception {
        freshGame();
        // level 4: Nilo takes the spade, digs up the key and takes it, the oil can and the hook
        act(10);
        hold(6);
        useOn(6);
        act(4);
        act(5);
        act(59);
        assertEquals(3, flag(300));
        assertEquals(3, flag(301));
        assertEquals(3, flag(303));
        switchTo(3);
        act(17);
        assertEquals(3, flag(302));
        switchTo(2);
        hold(0);
        useOn(7);
        hold(1);
        useOn(9);
        assertEquals(3, flag(24));
        // the rod on the hook in the bag makes the hooked rod, which moves the fallen tree
        press(KEY_3);
        waitScene(8);
        pointAt(bagItem(2));
        press(FIRE);
        useOn(60);
        assertEquals(3, flag(304));
        press(SOFT_LEFT);
        settle();
        hold(4);
        useOn(15);
        act(58);
        assertEquals(3, flag(305));
        door(63, 5);
        door(18, 6);
        act(45);
        // Fen comes through the hatch, pulls the plank and finds the gap; Oskar lights the corner
        switchTo(3);
        assertEquals(4, MoominGameCanvas.currentLevel);
        door(11, 5);
        door(18, 6);
        act(109);
        act(46);
        act(47);
        switchTo(2);
        hold(5);
        useOn(49);
        assertEquals(1, flag(48));
        switchTo(3);
        door(48, 7);
        act(54);
        act(57);
        door(53, 6);
        hold(17);
        useOn(42);
        door(41, 8);
        act(72);
        assertEquals(1, flag(299));
        door(65, 9);
        door(67, 10);
        act(78);
        // Bea follows from level 4 and races the dice for the medal
        switchTo(1);
        door(63, 5);
        door(18, 6);
        door(41, 8);
        door(65, 9);
        door(67, 10);
        for (int tries = 0; flag(315) != 3 && tries < 6; tries++) {
            if (MoominGameCanvas.sceneId != 9)
                act(98);
            playDice();
        }
        // Fen takes the net from the dark wood to the fisher, and trades the medal for a rope
        switchTo(3);
        door(87, 13);
        for (int tries = 0; (flag(312) != 3 || MoominGameCanvas.currentLevel != 13) && tries < 20; tries++) {
            if (MoominGameCanvas.currentLevel == 13)
                door(91, 14);
            act(111);
            if (MoominGameCanvas.currentLevel == 14)
                act(92);
        }
        hold(12);
        useOn(102);
        assertEquals(3, flag(307));
        hold(15);
        useOn(73);
        assertEquals(3, flag(311));
        // the cook gets berries and fish, then tells Bea how to win the tower game
        hold(18);
        useOn(105);
        hold(7);
        useOn(105);
        assertEquals(1, flag(329));
        switchTo(1);
        door(87, 13);
        act(106);
        assertEquals(11, MoominGameCanvas.sceneId);
        playColumns();
        assertEquals(1, flag(338));
        // the rope for the wanderer's map, the map for the gardener, then east to the hilltop
        door(88, 10);
        door(68, 11);
        hold(11);
        useOn(110);
        door(69, 10);
        door(70, 12);
        hold(16);
        useOn(101);
        assertEquals(1, flag(336));
        door(85, 15);
        act(80);
        door(93, 16);
        door(95, 17);
        pointAt(element(141, false));
        press(FIRE);
        settle();
        assertEquals(26, MoominGameCanvas.currentLevel);
        assertEquals(14, MoominGameCanvas.sceneId);
        press(FIRE);
        settle();
        assertEquals(1, MoominGameCanvas.currentLevel);
    }
}
