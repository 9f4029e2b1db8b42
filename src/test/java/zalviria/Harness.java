package zalviria;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts CMIDlet once per test JVM in MicroEmulator's headless mode and presses keys through the
 * canvas, frame by frame, as the game loop reads them.
 */
class Harness {
    static final int FIRE = 53, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6;

    static MoominGameCanvas game;

    static synchronized MoominGameCanvas start() throws InterruptedException {
        if (game == null) {
            Headless.main(new String[] {"--resizableDevice", "208", "208", "--appclassloader", "system", "zalviria.CMIDlet"});
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end && (CMIDlet.instance == null || MoominGameCanvas.instance == null
                    || Display.getDisplay(CMIDlet.instance).getCurrent() != MoominGameCanvas.instance)) {
                Thread.sleep(20);
            }
            game = MoominGameCanvas.instance;
        }
        return game;
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000 + n * 50L;
        long seen = MoominGameCanvas.frameCounter;
        int done = 0;
        while (done < n && System.currentTimeMillis() < end) {
            Thread.sleep(2);
            if (MoominGameCanvas.frameCounter != seen) {
                done++;
                seen = MoominGameCanvas.frameCounter;
            }
        }
    }

    static void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        frames(2);
        game.keyReleased(keyCode);
        frames(2);
    }
}
