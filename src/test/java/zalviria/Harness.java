package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts CMIDlet once per test JVM in MicroEmulator's headless mode and plays it through the
 * canvas' keys, frame by frame, as the game loop reads them.
 */
class Harness {
    static final int FIRE = 53, KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_4 = 52, KEY_6 = 54, KEY_9 = 57;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6;

    static MoominGameCanvas game;

    interface Condition {
        boolean holds();
    }

    static synchronized MoominGameCanvas start() throws InterruptedException {
        if (game == null) {
            Headless.main(new String[] {"--resizableDevice", "208", "208", "--appclassloader", "system", "zalviria.CMIDlet"});
            waitFor("the canvas on the display", new Condition() {
                public boolean holds() {
                    return CMIDlet.instance != null && MoominGameCanvas.instance != null
                            && Display.getDisplay(CMIDlet.instance).getCurrent() == MoominGameCanvas.instance;
                }
            });
            game = MoominGameCanvas.instance;
        }
        return game;
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    static void waitScene(final int scene) throws InterruptedException {
        waitFor("scene " + scene, new Condition() {
            public boolean holds() {
                return MoominGameCanvas.sceneId == scene;
            }
        });
        frames(3);
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            final long seen = MoominGameCanvas.frameCounter;
            waitFor("a frame", new Condition() {
                public boolean holds() {
                    return MoominGameCanvas.frameCounter != seen;
                }
            });
        }
    }

    static void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        frames(2);
        game.keyReleased(keyCode);
        frames(2);
    }

    /** From a fresh start: past the logo (its 5 seconds cut short), sound on, the title, the menu. */
    static void toMenu() throws InterruptedException {
        start();
        MoominGameCanvas.startTime = 0;
        waitScene(12);
        press(FIRE);
        waitScene(1);
        press(FIRE);
        waitScene(2);
    }

    /** From the menu: New game (first entry), past the opening dialogs, on level 4. */
    static void newGame() throws InterruptedException {
        press(FIRE);
        if (MoominGameCanvas.flagBytes[3] == 1 && MoominGameCanvas.nextLevel == 22) {
            waitScene(2);
            press(FIRE);
        }
        settle();
        assertEquals(4, MoominGameCanvas.currentLevel);
    }

    static void point(int x, int y) {
        MoominGameCanvas.scrollPosX = x << 4;
        MoominGameCanvas.scrollPosY = y << 4;
    }

    /** The selectable element of the current level that runs script s on 5 (or on 9 if extent). */
    static int element(int s, boolean extent) {
        StageMap map = MoominGameCanvas.levelMap;
        for (int i = 0; i < map.count; i++) {
            if ((map.flags[i] & StageMap.FLAG_SELECTABLE) != 0 && (extent ? map.extents[i] : map.triggers[i]) == s)
                return i;
        }
        fail("no element runs script " + s + " on level " + MoominGameCanvas.currentLevel);
        return -1;
    }

    static void pointAt(int i) {
        StageMap map = MoominGameCanvas.levelMap;
        point(map.xs[i] + map.widths[i] / 2, map.ys[i] + map.heights[i] / 2);
    }

    /** Points at the element whose trigger is script s, presses 5 and waits for what follows. */
    static void act(int s) throws InterruptedException {
        pointAt(element(s, false));
        press(FIRE);
        settle();
    }

    /** Points at the element whose extent is script s, presses 9 and waits for what follows. */
    static void useOn(int s) throws InterruptedException {
        pointAt(element(s, true));
        press(KEY_9);
        settle();
    }

    /** Opens the bag, picks the item with 5 and goes back with F1. */
    static void hold(int item) throws InterruptedException {
        press(KEY_3);
        waitScene(8);
        pointAt(bagItem(item));
        press(FIRE);
        assertEquals(item, MoominGameCanvas.flagBytes[12]);
        press(SOFT_LEFT);
        settle();
    }

    static int bagItem(int item) {
        StageMap map = MoominGameCanvas.levelMap;
        for (int i = 0; i < map.count; i++) {
            if (map.flagIndices[i] == 300 + item)
                return i;
        }
        fail("no bag entry for item " + item);
        return -1;
    }

    /** Key 1, the character menu, down to character c, 5. */
    static void switchTo(int c) throws InterruptedException {
        press(KEY_1);
        assertTrue(MoominGameCanvas.menuOpen);
        while (MoominGameCanvas.menuSelection != c)
            press(DOWN);
        press(FIRE);
        settle();
        assertEquals(c, MoominGameCanvas.selectedChar);
    }

    /**
     * Waits until nothing is going on: no loading screen, no walk, no swap, no deferred script;
     * dialogs that open on the way are read and closed with 5.
     */
    static void settle() throws InterruptedException {
        int quiet = 0;
        long end = System.currentTimeMillis() + 60000;
        while (quiet < 10) {
            if (System.currentTimeMillis() > end)
                fail("the game did not settle");
            frames(1);
            if (MoominGameCanvas.dialogIndex != -1) {
                press(FIRE);
                quiet = 0;
            } else if (MoominGameCanvas.sceneId == 7 || MoominGameCanvas.targetNode != MoominGameCanvas.curNode
                    || MoominGameCanvas.moveState != 0 || MoominGameCanvas.pendingNode != -1
                    || (MoominGameCanvas.pendingScript != -1 && MoominGameCanvas.sceneId == 3)) {
                quiet = 0;
            } else {
                quiet++;
            }
        }
    }
}
