/*
 * Each test starts a fresh game and reaches level 10 with script 90 before entering a minigame
 * through its script. The first visit is left early, by key 0 or by losing, and the test checks
 * the level and node the character returns to. The game is then won, and the test checks the flags
 * the win sets.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static zalviria.Harness.*;

import org.junit.Test;

/** The dice race, the tower game and the slide puzzle: entered by their scripts, both ends. */
public class MinigamesTest {
    @Test
    public void theDiceRaceIsLeftWith0AndWon() throws Exception {
        freshGame();
        switchTo(1);
        toLevel10();
        act(98);
        assertEquals(9, MoominGameCanvas.sceneId);
        assertEquals(18, MoominGameCanvas.currentLevel);
        // Key 0 in the race opens dialog body 287 and then returns to level 10 at node 25.
        press(KEY_0);
        assertEquals(287, MoominGameCanvas.dialogBody[0]);
        settle();
        assertEquals(10, MoominGameCanvas.currentLevel);
        assertEquals(25, MoominGameCanvas.actorNode);
        // The race is retried up to six times until flag 315 reaches 3, re-entering with script 98
        // whenever the race scene has ended.
        for (int tries = 0; flag(315) != 3 && tries < 6; tries++) {
            if (MoominGameCanvas.sceneId != 9)
                act(98);
            playDice();
        }
        assertEquals(3, flag(315));
        assertEquals(2, flag(340));
        assertEquals(10, MoominGameCanvas.currentLevel);
        assertEquals(25, MoominGameCanvas.actorNode);
    }

    @Test
    public void theTowerGameIsLostAndWon() throws Exception {
        freshGame();
        switchTo(1);
        toLevel10();
        door(87, 13);
        MoominGameCanvas.flagBytes[329] = 1; // the cook has been fed (script 105)
        act(106);
        assertEquals(19, MoominGameCanvas.currentLevel);
        // With no input the tower game ends by itself, with body 283, back on level 13 at node 14
        // and flag 341 set to 1.
        waitFor("a tower to fall", new Condition() {
            public boolean holds() {
                return MoominGameCanvas.sceneId != 11;
            }
        });
        assertEquals(283, MoominGameCanvas.dialogBody[0]);
        settle();
        assertEquals(13, MoominGameCanvas.currentLevel);
        assertEquals(14, MoominGameCanvas.actorNode);
        assertEquals(1, flag(341));
        act(106);
        assertEquals(11, MoominGameCanvas.sceneId);
        // On the second attempt, playColumns keeps the columns down, which must set flag 338 to 1
        // and flag 341 to 2.
        playColumns();
        assertEquals(13, MoominGameCanvas.currentLevel);
        assertEquals(1, flag(338));
        assertEquals(2, flag(341));
    }

    @Test
    public void theSlidePuzzleNeedsTheNoteIsLeftWith0AndSolved() throws Exception {
        freshGame();
        MoominGameCanvas.flagBytes[336] = 1; // the way east known (script 101)
        MoominGameCanvas.flagBytes[338] = 1; // the tower game won (script 118)
        toLevel10();
        door(70, 12);
        door(85, 15);
        door(93, 16);
        // Without the note, script 123 leaves the character on level 16.
        act(123);
        assertEquals(16, MoominGameCanvas.currentLevel);
        press(KEY_3);
        waitScene(8);
        // The bag element with trigger 31 is the note; picking it sets flag 342 to 1.
        pointAt(element(31, false));
        press(FIRE);
        assertEquals(1, flag(342));
        settle();
        press(SOFT_LEFT);
        settle();
        act(123);
        assertEquals(21, MoominGameCanvas.currentLevel);
        // Keys are sent only after the board reaches puzzle state 2.
        waitFor("the scramble", new Condition() {
            public boolean holds() {
                return MoominGameCanvas.puzzleState == 2;
            }
        });
        press(KEY_0);
        settle();
        assertEquals(16, MoominGameCanvas.currentLevel);
        assertEquals(14, MoominGameCanvas.actorNode);
        act(123);
        waitFor("the scramble", new Condition() {
            public boolean holds() {
                return MoominGameCanvas.puzzleState == 2;
            }
        });
        // solveSlide searches from tileGrid as the scramble left it, and solving must set flags
        // 342 and 108 to 2.
        solveSlide();
        settle();
        assertEquals(16, MoominGameCanvas.currentLevel);
        assertEquals(2, flag(342));
        assertEquals(2, flag(108));
    }
}
