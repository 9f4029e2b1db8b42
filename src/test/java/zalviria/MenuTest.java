/*
 * The menu tests share two helpers. entry highlights an entry and fires it, and shown reports
 * whether a drawn text element carries a given string. The tests cover three things: the option
 * toggles with their mirror flags; the pages and their back entries; and saving. For saving, a new
 * game writes the record store, key 0 saves, Continue restores, and New game asks for confirmation
 * on level 22 once a save exists.
 */
package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zalviria.Harness.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The main menu's entries, the pages, saving and loading, and the bag. */
public class MenuTest {
    /** Moves the highlight down to entry n (0 is New game) and presses 5 on it. */
    static void entry(int n) throws InterruptedException {
        while (MoominGameCanvas.levelMap.selection != n)
            press(DOWN);
        // Bit 1 of the entry's flags must be set before 5 is pressed, the same bit that shown
        // treats as drawn.
        assertEquals(1, MoominGameCanvas.levelMap.flags[n] & 1);
        press(FIRE);
        settle();
    }

    /** Whether the text element showing string s is drawn. */
    static boolean shown(String s) {
        StageMap map = MoominGameCanvas.levelMap;
        for (int i = 0; i < map.count; i++)
            if (map.types[i] == 1 && (map.flags[i] & 1) != 0 && MoominGameCanvas.getStringById(map.textIds[i]).equals(s))
                return true;
        return false;
    }

    @Test
    public void theOptionsFlipTheirFlagsAndLabels() throws Exception {
        menu();
        // The old value is kept so the check holds from either state. For example, sound 1 must
        // become 0, with flag 200 equal to 0 and flag 201 equal to 1.
        byte sound = MoominGameCanvas.flagBytes[1];
        entry(2);
        frames(3);
        assertEquals(1 - sound, MoominGameCanvas.flagBytes[1]);
        assertEquals(MoominGameCanvas.flagBytes[1], MoominGameCanvas.flagBytes[200]);
        assertEquals(sound, MoominGameCanvas.flagBytes[201]);
        entry(3);
        frames(3);
        // The first press of entry 3 must turn flag 2 from 1 to 0, with flag 203 holding the
        // opposite value.
        assertEquals(0, MoominGameCanvas.flagBytes[2]);
        assertEquals(1, MoominGameCanvas.flagBytes[203]);
        assertTrue(shown("OFF"));
        entry(3);
        frames(3);
        assertEquals(1, MoominGameCanvas.flagBytes[2]);
        assertEquals(0, MoominGameCanvas.flagBytes[203]);
        // After flag 2 returns to 1, the hover label shows the entry's description.
        assertEquals("Vibration on or off", MoominGameCanvas.hoverLabel);
    }

    @Test
    public void thePagesAndTheirBackEntries() throws Exception {
        menu();
        // Entries 4, 5 and 6 open levels 2, 3 and 23, and entry 0 leads back from each page.
        entry(4);
        assertEquals(2, MoominGameCanvas.currentLevel);
        entry(0);
        assertEquals(1, MoominGameCanvas.currentLevel);
        entry(5);
        assertEquals(3, MoominGameCanvas.currentLevel);
        entry(0);
        entry(6);
        assertEquals(23, MoominGameCanvas.currentLevel);
        // Each pass checks that the text of element index page on the current level is drawn, then
        // takes entry 0. After three passes, level 1 must be current.
        for (int page = 4; page <= 6; page++) {
            frames(3);
            assertTrue(shown(MoominGameCanvas.getStringById(MoominGameCanvas.levelMap.textIds[page])));
            entry(0);
        }
        assertEquals(1, MoominGameCanvas.currentLevel);
    }

    @Test
    public void newGameStartsOnLevel4AndSavesAndAsksFirstOnceASaveExists() throws Exception {
        menu();
        newGame();
        for (int c = 0; c < 4; c++)
            assertEquals(4, MoominGameCanvas.actorLevel[c]);
        assertEquals(1, MoominGameCanvas.flagBytes[3]);
        // With createIfNecessary false, openRecordStore throws when the store is absent, so this
        // asserts that the new game created the save.
        RecordStore.openRecordStore("MoominAdventures_S60", false).closeRecordStore();
        press(KEY_0);
        settle();
        // Once a save exists, New game opens the confirmation level 22, where entry 1 goes back to
        // the menu.
        entry(0);
        assertEquals(22, MoominGameCanvas.currentLevel);
        entry(1);
        assertEquals(1, MoominGameCanvas.currentLevel);
        entry(0);
        // The second entry 0 is on level 22 and confirms, giving level 4.
        entry(0);
        assertEquals(4, MoominGameCanvas.currentLevel);
        // Flag 306, which act(10) sets to 3, must read 0 after the confirmed new game.
        assertEquals(0, MoominGameCanvas.flagBytes[306]);
    }

    @Test
    public void key0SavesAndContinueLoadsTheSavedGame() throws Exception {
        menu();
        newGame();
        act(10);
        assertEquals(3, MoominGameCanvas.flagBytes[306]);
        press(KEY_0);
        settle();
        // the game in memory is forgotten, as a restart would
        MoominGameCanvas.flagBytes[306] = 0;
        // Entry 1 loads the save, which must restore flag 306 to 3 on level 4 in the play scene.
        entry(1);
        assertEquals(3, MoominGameCanvas.sceneId);
        assertEquals(4, MoominGameCanvas.currentLevel);
        assertEquals(3, MoominGameCanvas.flagBytes[306]);
    }

    @Test
    public void theBagOpensHoldsAnItemAndCloses() throws Exception {
        menu();
        newGame();
        act(10);
        press(KEY_3);
        waitScene(8);
        // The bag is scene 8, shown as level 0.
        assertEquals(0, MoominGameCanvas.currentLevel);
        pointAt(bagItem(6));
        press(FIRE);
        assertEquals(6, MoominGameCanvas.flagBytes[12]);
        assertEquals(6, MoominGameCanvas.heldItem);
        // Picking item 6 sets heldItem and gives the held sprite the id from itemSpriteIds.
        assertEquals(MoominGameCanvas.itemSpriteIds[6], game.heldItemSprite.id);
        press(SOFT_LEFT);
        settle();
        assertEquals(4, MoominGameCanvas.currentLevel);
        press(KEY_3);
        waitScene(8);
        // Key 3 closes the bag as well as opening it, returning to level 4.
        press(KEY_3);
        settle();
        assertEquals(3, MoominGameCanvas.sceneId);
        assertEquals(4, MoominGameCanvas.currentLevel);
    }
}
