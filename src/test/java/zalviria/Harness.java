package zalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
                            && Display.getDisplay(CMIDlet.instance).getCurrent() == MoominGameCanvas.instance
                            && MoominGameCanvas.startTime != 0;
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

    static void waitDialog(String what) throws InterruptedException {
        waitFor(what, new Condition() {
            public boolean holds() {
                return MoominGameCanvas.dialogIndex == 0;
            }
        });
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

    /** From the menu: New game (first entry), confirmed if a save exists, on level 4. */
    static void newGame() throws InterruptedException {
        while (MoominGameCanvas.levelMap.selection != 0)
            press(UP);
        press(FIRE);
        settle();
        if (MoominGameCanvas.currentLevel == 22) {
            press(FIRE);
            settle();
        }
        assertEquals(4, MoominGameCanvas.currentLevel);
    }

    /** The main menu, from the start of the MIDlet or, with key 0, from a play level. */
    static void menu() throws InterruptedException {
        if (game == null)
            toMenu();
        if (MoominGameCanvas.sceneId == 3) {
            press(KEY_0);
            settle();
        }
        assertEquals(1, MoominGameCanvas.currentLevel);
    }

    /** A new game, from the start of the MIDlet or from a play level. */
    static void freshGame() throws InterruptedException {
        menu();
        newGame();
    }

    static byte flag(int i) {
        return MoominGameCanvas.flagBytes[i];
    }

    /** The code's own jump to level 10 (script 90) for the selected character, then settles. */
    static void toLevel10() throws InterruptedException {
        MoominGameCanvas.runScript(90);
        settle();
        assertEquals(10, MoominGameCanvas.currentLevel);
    }

    static void door(int script, int level) throws InterruptedException {
        act(script);
        assertEquals(level, MoominGameCanvas.currentLevel);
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

    /** Paints the canvas into a fresh image, as the display does, and returns its pixels. */
    static int[] screen() throws InterruptedException {
        Image image = Image.createImage(208, 208);
        int[] pixels = new int[208 * 208];
        do {
            Graphics g = image.getGraphics();
            g.setColor(0x123456);
            g.fillRect(0, 0, 208, 208);
            game.paint(g);
            image.getRGB(pixels, 0, 208, 0, 0, 208, 208);
            Thread.sleep(1);
        } while ((pixels[0] & 0xFFFFFF) == 0x123456);
        return pixels;
    }

    /** Solves the slide puzzle from the board as it stands: a breadth-first search over moves. */
    static void solveSlide() throws InterruptedException {
        int[] keys = {LEFT, RIGHT, UP, DOWN};
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        StringBuilder start = new StringBuilder();
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 3; y++)
                start.append(game.tileGrid[x][y]);
        java.util.Map<String, String> path = new java.util.HashMap<String, String>();
        java.util.LinkedList<String> todo = new java.util.LinkedList<String>();
        path.put(start.toString(), "");
        todo.add(start.toString());
        String goal = "147258360";
        while (!path.containsKey(goal)) {
            String board = todo.removeFirst();
            int blank = board.indexOf('0');
            for (int k = 0; k < 4; k++) {
                int x = blank / 3 + steps[k][0], y = blank % 3 + steps[k][1];
                if (x < 0 || x > 2 || y < 0 || y > 2)
                    continue;
                char[] next = board.toCharArray();
                next[blank] = next[x * 3 + y];
                next[x * 3 + y] = '0';
                String n = new String(next);
                if (!path.containsKey(n)) {
                    path.put(n, path.get(board) + k);
                    todo.add(n);
                }
            }
        }
        for (char k : path.get(goal).toCharArray())
            press(keys[k - '0']);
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
            } else if (MoominGameCanvas.sceneId == 7 || MoominGameCanvas.actorNode != MoominGameCanvas.destinationNode
                    || MoominGameCanvas.moveState != 0 || MoominGameCanvas.pendingChar != -1
                    || (MoominGameCanvas.pendingScript != -1 && MoominGameCanvas.sceneId == 3)) {
                quiet = 0;
            } else {
                quiet++;
            }
        }
    }

    /** The dice race: 5 stops the die (on a six where the player is quick enough), 5 moves. */
    static void playDice() throws InterruptedException {
        waitFor("the dice race", new Condition() {
            public boolean holds() {
                return MoominGameCanvas.sceneId == 9;
            }
        });
        while (MoominGameCanvas.sceneId == 9) {
            if (MoominGameCanvas.dialogIndex != -1 || MoominGameCanvas.puzzleState != 0 || !MoominGameCanvas.playerTurn) {
                if (MoominGameCanvas.playerTurn || MoominGameCanvas.puzzleState == 3)
                    press(FIRE);
                else
                    frames(1);
                continue;
            }
            long end = System.currentTimeMillis() + 500;
            while (MoominGameCanvas.puzzleTick < 15 && System.currentTimeMillis() < end)
                Thread.sleep(1);
            press(FIRE);
        }
        settle();
    }

    /** The tower game: 4, 5 and 6 in turn keep the three columns down until the time is up. */
    static void playColumns() throws InterruptedException {
        int[] keys = {KEY_4, FIRE, KEY_6};
        for (int i = 0; MoominGameCanvas.sceneId == 11; i++) {
            if (MoominGameCanvas.dialogIndex != -1) {
                press(FIRE);
                continue;
            }
            game.keyPressed(keys[i % 3]);
            frames(1);
            game.keyReleased(keys[i % 3]);
            frames(1);
        }
        settle();
    }
}
