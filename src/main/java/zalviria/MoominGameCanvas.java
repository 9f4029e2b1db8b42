/*
 * Runs a cursor-driven adventure game on a MIDP GameCanvas: one thread in run() polls keys,
 * advances the scene that sceneId selects, then forces a paint whose switch draws the same scene
 * at 208×208. Most state is static and shared: flagBytes holds the game flags that the script
 * program in scriptCode reads and writes through runScript(), and saveRecord() stores them with
 * each character's level in a record store. Scene changes pass through the loading scene 7: code
 * sets nextScene and nextLevel, and the loop swaps the StageMap level before entering the target.
 * Characters walk node to node over StageMap links by shortest path, in 8-bit fixed point, while
 * three minigames share puzzleState, puzzleTick and turnTimer. initGame() must run first, because
 * it loads the strings and builds the script entry index that runScript() needs.
 */
package zalviria;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores the newest canvas in instance; static methods reach getString(), the
 * sprite sheets and actorNode through it, so they work only after a canvas has been built.
 */
public class MoominGameCanvas extends GameCanvas implements Runnable {
    public static final int MODE_NONE = 0;

    public static final int DIR_UP = 0;

    public static final int DIR_NONE = 0;

    public static final short KEY_NONE_SHORT = -1;

    public static final short KEY_9 = 9;

    public static final short KEY_1 = 1;

    public static final short KEY_SOFT_LEFT = -2;

    public static final short KEY_4 = 4;

    public static final short KEY_7 = 7;

    public static final short KEY_6 = 6;

    public static final short KEY_8 = 8;

    public static final short KEY_3 = 3;

    public static final short KEY_5 = 5;

    public static final short KEY_2 = 2;

    public static final short ACT_NONE = 0;

    public static final short ACT_ZERO = 0;

    static final boolean DEBUG_FLAG = false;

    static final long FRAME_TIME_MS = 16L;

    public static final int MAX_ITEMS = 10;

    static final int TILE_SIZE_BITS = 256;

    static final int MASK_64 = 64;

    static final int MASK_8 = 8;

    static final int MASK_16 = 16;

    static final int MASK_128 = 128;

    static final int MASK_4 = 4;

    static final int MASK_8192 = 8192;

    static final int MASK_512 = 512;

    static final int MASK_2 = 2;

    static final int MASK_1024 = 1024;

    static final int MASK_4B = 4;

    static final int MASK_256B = 256;

    static final int MASK_32 = 32;

    static final int MASK_2048 = 2048;

    static final int MASK_64B = 64;

    static final int MASK_4096 = 4096;

    static final int MASK_32768 = 32768;

    static final int MASK_32B = 32;

    static final int MASK_16384 = 16384;

    static final int MASK_2B = 2;

    /**
     * Height in blocks of each of the three columns in the column minigame; initCounters() sets
     * each to 1, keys lower them to no less than 1, and random growth is capped at 8.
     */
    public static short[] columnHeights;

    static final int FLAG_ONE = 1;

    static final int FLAG_TWO = 2;

    static final int FLAG_FOUR = 4;

    /**
     * Capacity of the dialog queue; the static initializer sets it to 10 before sizing the three
     * dialog arrays from it, and changing it later would not resize them.
     */
    public static int MAX_STACK;

    public static final short SCRIPT_OP_END = 17;

    public static final short SCRIPT_OP_PROB = 10000;

    public static final short SCRIPT_OP_CUE9 = 9;

    public static final short SCRIPT_OP_ONE = 1;

    public static final short SCRIPT_OP_FOUR = 4;

    public static final short SCENE_MENU = 200;

    public static final short SCENE_SAVE = 201;

    public static final short SCENE_LOAD = 202;

    public static final short SCENE_MAP = 301;

    public static final short SCENE_TITLE = 13;

    public static final short SCENE_OPTIONS = 16;

    public static final short SCENE_CHARSEL = 12;

    public static final short SCENE_DIALOG = 11;

    public static final short SCENE_PAUSE = 3;

    public static final short SCENE_LEVEL = 15;

    public static final short DIALOG_ID_A = 313;

    public static final short DIALOG_ID_B = 310;

    public static final short SCENE_SLIDE = 6;

    public static final short SCENE_MINI = 203;

    public static final short SCENE_NONE = 0;

    public static final short SCRIPT_OP_GOTO = 300;

    public static final short SCRIPT_OP_CALL = 314;

    public static final short SCENE_ENDING = 7;

    public static final short SCENE_GAMEOVER = 8;

    public static final short SCRIPT_OP_EXIT = 400;

    public static final short SCENE_HELP = 14;

    public static final short SCENE_CREDITS = 5;

    public static final short SCRIPT_OP_SHOW_A = 312;

    public static final short SCRIPT_OP_SHOW_B = 311;

    public static final short SCRIPT_OP_SKIP = 302;

    public static final short SCRIPT_OP_FLAG = 304;

    public static final short SCRIPT_OP_VAR = 303;

    public static final short SCENE_PLAY_TEN = 10;

    public static final short SCENE_PLAY_TWO = 2;

    public static final short SCRIPT_OP_SPECIAL = 401;

    public static final int SLOT_COUNT = 5;

    public static final byte DIR_LEFT = 1;

    public static final byte DIR_RIGHT = 3;

    public static final byte DIR_DOWN_B = 0;

    public static final byte DIR_RIGHT_B = 2;

    public static final int LEVEL_FIRST = 0;

    public static final int LEVEL_SECOND = 1;

    /**
     * Index into scriptCode of the short being read; runScript() moves it with pre-increment, so
     * after an opcode it rests on that opcode's last operand.
     */
    public static short scriptPc;

    public static short[] scriptCode;

    /**
     * Start index of each script section, filled by resetScriptFlags(); script id n is the n-th
     * 10000 marker in scriptCode, counting from 0.
     */
    public static short[] scriptEntry;

    public AnimatedSprite[] sprites;

    /**
     * Set while the canvas is hidden; run() then only yields and does no update or repaint.
     */
    public static boolean paused;

    /**
     * Keeps a second start of the thread from initialising the game again.
     */
    public static boolean started;

    /**
     * Passed to levelMap.draw(); set by showNotify() and by each switch out of the loading scene,
     * and cleared by paint() once frameCounter is above 1.
     */
    public static boolean firstFrame;

    /**
     * Off-screen 208×208 image that paint() draws before the scene; drawLoadingScene() blanks it.
     */
    public static Image backBuffer;

    public static String statusText;

    public static boolean menuOpen;

    public static int selectedChar;

    /**
     * 0 while the current actor stands between legs, 1 while a leg is being walked; placeActor()
     * and script opcodes 311 and 312 force it back to 0.
     */
    public static int moveState;

    /**
     * Position in the dialog queue being shown, or -1 when no dialog is open; -1 lets paint() skip
     * the box and lets run() update scenes 3, 8 and 11.
     */
    static int dialogIndex;

    public static int currentLevel;

    /**
     * Parallel arrays of string ids for queued dialogs; entry i of each belongs to the same
     * dialog.
     */
    static int[] dialogSpeaker;

    static int[] dialogBody;

    static int dialogCount;

    static int[] dialogTitle;

    public static int menuSelection;

    public static int[] palette;

    static long lastTickA;

    static long tickCounter;

    static long tickBase;

    static String dialogKey;

    public static Graphics screenGraphics;

    public static Graphics backGraphics;

    public static long frameCounter;

    public static int pendingLevel;

    /**
     * Selects the branch in both run() and paint(); 0 ends the main loop. Scene 7 is the loading
     * transition, 3 uses drawPlayScene(), 8 drawBagScene(), and 9, 10 and 11 the dice, sliding and
     * column minigames.
     */
    public static int sceneId;

    public static String hoverLabel;

    /**
     * Frames for which pollKeys() ignores input; setFrameDelay() sets it.
     */
    public static int pauseTicks;

    AnimatedSprite heldItemSprite;

    /**
     * True while paint() is drawing; a re-entered paint() returns at once and run() skips its
     * update while it is set.
     */
    public static boolean rendering;

    /**
     * Copy of flag 12 refreshed every frame by updateHeldItem(); -1 means no item.
     */
    public static int heldItem;

    /**
     * Snapshot of keysState taken by pollKeys() once per frame; keysPressed and keysReleased hold
     * the bits that changed since the previous snapshot.
     */
    public static int keysHeld;

    /**
     * Bits of keys currently down, set by keyPressed() and cleared by keyReleased() as key events
     * arrive.
     */
    public static int keysState;

    public static int keysPressed;

    public static int keysReleased;

    public static int mapTarget;

    public static int mapTargetSave;

    /**
     * Character waiting to become current once the present one has walked home, or -1; while set,
     * handleCursorInput() starts no new walk or trigger.
     */
    public static int pendingChar;

    /**
     * Scene the loading scene enters next, or -1; run() leaves scene 7 only while this is not -1.
     */
    public static int nextScene;

    /**
     * Level loaded on leaving the loading scene; -1 or the level already loaded keeps the current
     * one.
     */
    public static int nextLevel;

    /**
     * Script to run when the current walk ends, or -1; script opcodes 400 and 401 set and clear
     * it.
     */
    public static int pendingScript;

    /**
     * Node the previous character stood on when a switch began; the new character walks there
     * after the swap if that node's dataBytes entry is 0.
     */
    public static int returnNode;

    public static short scriptArg1;

    public static short scriptArg2;

    public static short scriptArg3;

    public static short scriptOp;

    /**
     * Scene and level the bag scene returns to; both are -1 until a bag-opening path sets them,
     * and updateBagScene() returns only when both are set.
     */
    public static int returnScene;

    public static int savedLevel;

    /**
     * Loaded level: the static StageMap arrays hold its node positions, links and dataBytes, and
     * the instance holds sprites and trigger tables.
     */
    public static StageMap levelMap;

    public static int[] nodeFlags;

    public static TextBox fontHelper;

    static Random random = new Random(System.currentTimeMillis());

    /**
     * Chaser position on level 14 in the same 8-bit fixed point as actorX.
     */
    public static int followX;

    public static int followY;

    public static int chaserSprite;

    /**
     * Node the chaser heads for; a new random one in 0..47 is picked whenever the chaser reaches
     * it.
     */
    public static int wanderTarget;

    /**
     * Chaser velocity per frame in 8-bit fixed point for its current leg, set in
     * updateFollowRoute().
     */
    public int stepDx;

    public int stepDy;

    /**
     * Node the chaser's current leg ends at.
     */
    public static int routeTarget;

    /**
     * Node the chaser last reached; updateFollowRoute() plans each leg from it.
     */
    public static int followNode;

    /**
     * Frames left on the chaser's current leg; 0 means between legs.
     */
    public static int followSteps;

    public static AnimatedSprite bagSprite;

    /**
     * HUD and minigame sprites: 0 to 3 are one per character, and 9 is the opponent piece on the
     * dice board.
     */
    public static AnimatedSprite[] iconSprites;

    public static AnimatedSprite boardSprite;

    public static AnimatedSprite mapSprite;

    /**
     * Node the current actor's leg ends at.
     */
    public static int routeNext;

    public static int[] gridX;

    /**
     * Maps an item number from flag 12 to the sprite id shown in the held-item box; item 2, for
     * example, uses sprite 11.
     */
    public static int[] itemSpriteIds;

    public static int[][] gridNodes;

    public static int unusedCount;

    /**
     * Position of the empty cell in tileGrid; cursorRow is the first index and cursorCol the
     * second.
     */
    public short cursorRow;

    public short cursorCol;

    /**
     * 3×3 sliding board; 0 is the empty cell and 1..8 are tiles. drawSlideGame() draws the first
     * index as the horizontal position.
     */
    public short[][] tileGrid;

    public static short opponentLives;

    public static short opponentSquare;

    /**
     * Round of the dice game, 1 to 3; it is also how far the die spins per frame, so later rounds
     * spin faster.
     */
    public static short diceRound;

    public static short playerLives;

    /**
     * Squares moved so far; passing 48 ends the round. Drawing uses square % 16, so the pieces
     * circle the 16 board nodes three times.
     */
    public static short playerSquare;

    public static boolean playerTurn;

    /**
     * Frame countdown shared by the minigames: the opponent's delay before rolling in the dice
     * game, the shuffle moves in the sliding game, and the round length in the column game.
     */
    public static short turnTimer;

    /**
     * Step of the current minigame; its meaning is per game, as in updateDice() and
     * updateSlideGame().
     */
    public static short puzzleState;

    /**
     * Also shared: the die value 0..17 in the dice game, the last shuffle direction in the sliding
     * game, and a scratch sprite index in drawColumnGame().
     */
    public static short puzzleTick;

    static MoominGameCanvas instance;

    /**
     * Raw string table filled by loadStringTable(); while it is null, getString() returns an empty
     * string through its catch.
     */
    private byte[] stringData;

    SpriteSheet sceneSprites;

    public static int actorNode;

    /**
     * Frames left on the current leg; at the start of a leg it equals the link weight.
     */
    public static int stepsLeft;

    public static int loadingTicks;

    public static int gcCounter;

    /**
     * Index of the level target under the cursor, or -1.
     */
    static int hoverTarget;

    /**
     * Current actor's per-frame step for the current leg in 8-bit fixed point.
     */
    public int moveDx;

    public int moveDy;

    /**
     * Character positions in 8-bit fixed point: the pixel is the value shifted right by 8.
     */
    public static int[] actorX;

    public static int[] actorY;

    /**
     * Cursor acceleration, grown by 8 for each direction moved per frame; keyReleased() zeroes it
     * when a direction is let go.
     */
    public static int holdCount;

    public static Sprite cursor;

    public static int scrollX;

    /**
     * Cursor position in 4-bit fixed point: the pixel is the value shifted right by 4. Clamping to
     * 0..3328 keeps it within 0..208 pixels.
     */
    public static int scrollPosX;

    public static int scrollPosY;

    /**
     * Node the current actor walks toward; it equals actorNode when the actor is idle.
     */
    public static int destinationNode;

    static String bodyText;

    static String titleText;

    /**
     * Level each of the four characters is on; drawActors() and updateCharsAndMoves() handle only
     * characters on currentLevel.
     */
    public static int[] actorLevel;

    public static AnimatedSprite[] actors;

    /**
     * The 400 game flags, read and written by scripts and stored by saveRecord(); each is a byte,
     * so additions wrap outside -128..127.
     */
    public static byte[] flagBytes;

    public static int lastRoute;

    /**
     * Starts at -1; the loading scene switches only while it is negative.
     */
    public static int routeStep;

    public static int scriptCount;

    public static int loopIndex;

    public static int scriptTry;

    public static int keyMaskIndex;

    public static long lastRenderTime;

    public static long startTime;

    /**
     * Number of board nodes the dice pieces cycle through.
     */
    public static final int BOARD_SQUARES = 16;

    static SpriteSheet charSprites;

    public static short cueB;

    public static short cueA;

    public static SoundManager soundManager;

    /**
     * Builds the per-instance sprites and the 3×3 board; resources are loaded later by initGame(),
     * which run() calls.
     */
    public MoominGameCanvas() {
        // false keeps key events on, so keyPressed() and keyReleased() receive them.
        super(false);
        this.sprites = new AnimatedSprite[200];
        this.sceneSprites = new SpriteSheet(20, "");
        this.heldItemSprite = new AnimatedSprite();
        this.stringData = null;
        this.stepDx = 0;
        this.stepDy = 0;
        this.tileGrid = new short[3][3];
        setFullScreenMode(true);
        instance = this;
    }

    /**
     * Writes (true) or reads (false) the single save record and returns false on any failure. The
     * record holds flags 0..399 in bytes 0..399, the selected character at byte 401 and the four
     * character levels at 402..405, while byte 400 and bytes 406..409 stay 0.
     */
    static final boolean saveRecord(boolean write) {
        RecordStore store = null;
        try {
            // true creates the store if needed, so a load from a fresh store finds no record and
            // fails.
            store = RecordStore.openRecordStore("MoominAdventures_S60", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (write) {
                byte[] bytes = new byte[410];
                for (int i = 0; i < 400; i++)
                    bytes[i] = flagBytes[i];
                bytes[401] = (byte)selectedChar;
                bytes[402] = (byte)actorLevel[0];
                bytes[403] = (byte)actorLevel[1];
                bytes[404] = (byte)actorLevel[2];
                bytes[405] = (byte)actorLevel[3];
                try {
                    // The first existing record is overwritten, so the store keeps one save.
                    if (enumeration.hasNextElement()) {
                        store.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
                    } else {
                        store.addRecord(bytes, 0, bytes.length);
                    }
                    // Flag 3 tracks whether a save exists; initGame() sets it the same way from
                    // recordStoreExists().
                    flagBytes[3] = 1;
                } catch (Exception ex) {
                    return false;
                }
            } else {
                try {
                    // With no record, nextRecordId() throws InvalidRecordIDException, which the
                    // catch below turns into a failed load.
                    byte[] bytes = store.getRecord(enumeration.nextRecordId());
                    if (bytes.length < 100)
                        return false;
                    for (int i = 0; i < 400; i++)
                        flagBytes[i] = bytes[i];
                    selectedChar = bytes[401];
                    // Setting currentLevel to -1 makes nextLevel differ from it, so the loading
                    // scene reloads the level even when the number is unchanged.
                    currentLevel = -1;
                    actorLevel[0] = bytes[402];
                    actorLevel[1] = bytes[403];
                    actorLevel[2] = bytes[404];
                    actorLevel[3] = bytes[405];
                    // Loading changes no scene; the saved character's level is entered only after
                    // a later switch through scene 7.
                    nextLevel = actorLevel[selectedChar];
                } catch (InvalidRecordIDException ex) {
                    enumeration.reset();
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        } finally {
            // Every return above leaves through here, so the store is closed on failure too.
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (Exception ex) {}
        }
        return true;
    }

    /**
     * Adds a title and body pair of string ids to the queue; when MAX_STACK entries are already
     * queued the dialog is dropped without notice.
     */
    public static void queueDialog(int speaker, int title, int body) {
        if (dialogCount == MAX_STACK)
            return;
        dialogSpeaker[dialogCount] = speaker;
        dialogTitle[dialogCount] = title;
        dialogBody[dialogCount] = body;
        dialogCount++;
        // Only the first entry loads its text here and opens the box by setting dialogIndex to 0;
        // later entries wait until updateDialogTick() reaches them.
        if (dialogCount == 1) {
            titleText = getStringById(dialogTitle[0]);
            bodyText = fontHelper.wrapText(getStringById(dialogBody[0]), 188);
            dialogIndex = 0;
        }
    }

    /**
     * Clears this frame's press and release edges, so the key that opened or closed a dialog does
     * not act again in the same frame.
     */
    public static void clearKeyEdges() {
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Draws every StageMap node as a blue square labelled with its index, plus its dataBytes value
     * when that is non-zero, and a red line for each positive link.
     */
    void drawNodeGraph(Graphics g) {
        for (int n = 0; n < StageMap.nodeCount; n++) {
            g.setColor(255);
            g.fillRect(StageMap.posX[n] - StageMap.nodeSize / 2, StageMap.posY[n] - StageMap.nodeSize / 2, StageMap.nodeSize, StageMap.nodeSize);
            g.setColor(16777215);
            g.drawString("n" + n, StageMap.posX[n], StageMap.posY[n], 0);
            if (StageMap.dataBytes[n] != 0)
                g.drawString("f" + StageMap.dataBytes[n], StageMap.posX[n], StageMap.posY[n] - StageMap.nodeSize / 2, 0);
            for (int m = 0; m < StageMap.nodeCount; m++) {
                if (StageMap.links[n][m] > 0) {
                    g.setColor(16711680);
                    g.drawLine(StageMap.posX[n], StageMap.posY[n], StageMap.posX[m], StageMap.posY[m]);
                }
            }
        }
    }

    /**
     * Draws the sliding board over the level; tile t uses levelMap sprite 10 + t, and the empty
     * cell is skipped.
     */
    void drawSlideGame() {
        levelMap.draw(true);
        screenGraphics.setClip(0, 0, 208, 208);
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                if (this.tileGrid[x][y] > 0) {
                    // Cells lie 25 pixels apart starting at (49, 48); cell [2][1] lands at (99,
                    // 73).
                    levelMap.sprites[10 + this.tileGrid[x][y]].moveTo(49 + x * 25, 48 + y * 25);
                    levelMap.sprites[10 + this.tileGrid[x][y]].draw(screenGraphics, instance.sceneSprites);
                }
            }
        }
        fontHelper.drawText(screenGraphics, 88, 135, "press 0 to exit", 1);
    }

    // The table starts with 2-byte little-endian offsets; the text itself begins at byte 770.
    String getString(int id) {
        String text = "";
        try {
            // 385 ids at two bytes each fill the 770-byte offset table; out-of-range ids return a
            // fixed error text instead of reading past it.
            if (id < 0 || id >= 385)
                return "Invalid String ID";
            // Worked: if bytes 2*id and 2*id+1 hold 0x10 and 0x01, the text starts at 770 + 256 +
            // 16 = 1042.
            int ptr = 770 + (stringData[(id << 1) + 1] << 8) + (stringData[id << 1] & 0xFF);
            char chPrev = '\000';
            int ch2 = 0;
            do {
                chPrev = (char)ch2;
                ch2 = stringData[ptr];
                // A backslash is dropped, and an n that follows one becomes a newline; the zero
                // byte ends the string and is not appended.
                if (ch2 == 110 && chPrev == '\\') {
                    text = text + '\n';
                } else if (ch2 != 0 && ch2 != 92) {
                    text = text + (char)ch2;
                }
                ptr++;
            } while (ch2 != 0);
        } catch (Exception ex) {}
        return text;
    }

    // Grows a shortest-path tree from end and returns the node preceding start on it.
    int findRouteStep(int start, int end) {
        int best = 100000, c;
        int fixedCount = 1;
        // fixed marks nodes whose distance from end is final; dist is -1 for nodes without a
        // distance yet.
        byte[] fixed = new byte[StageMap.nodeCount];
        int[] dist = new int[StageMap.nodeCount];
        for (c = 0; c < StageMap.nodeCount; c++) {
            fixed[c] = 0;
            dist[c] = -1;
        }
        int bestNode = -1;
        dist[end] = 0;
        fixed[end] = 1;
        // Each pass fixes exactly one new node: the cheapest unreached neighbour of any fixed
        // node. fixedCount counts them, so the loop stops once all are fixed.
        while (fixedCount < StageMap.nodeCount) {
            // Worked: with end A, start C, links A-B 5, B-C 3 and A-C 10, the first pass fixes B
            // at 5; the second finds C at 8 through B and returns B as C's next hop.
            best = 100000;
            bestNode = -1;
            int bestFrom = -1;
            for (c = 0; c < StageMap.nodeCount; c++) {
                if (fixed[c] == 1)
                    for (int i = 0; i < StageMap.nodeCount; i++) {
                        if (StageMap.links[c][i] > 0 && fixed[i] == 0) {
                            int n = dist[c] + StageMap.links[c][i];
                            if (n < best) {
                                // Only the current best candidate keeps a tentative distance; the
                                // one it replaces returns to -1.
                                if (bestNode != -1)
                                    dist[bestNode] = -1;
                                best = n;
                                bestNode = i;
                                dist[bestNode] = best;
                                bestFrom = c;
                            }
                        }
                    }
            }
            fixed[bestNode] = 1;
            // When start is fixed, bestFrom is the fixed node it was reached from, so it is the
            // next hop from start toward end.
            if (bestNode == start)
                return bestFrom;
            fixedCount = 0;
            for (c = 0; c < StageMap.nodeCount; c++)
                fixedCount = fixedCount + fixed[c];
        }
        // Reached only if start is never chosen, as when start equals end, which is fixed from the
        // outset; both callers first check that the two nodes differ.
        return 0;
    }

    /**
     * Returns the first of the four characters whose 20×45 box, standing on its feet at
     * actorX/actorY, contains the point, or -1; the character's level is not checked.
     */
    int hitTestActor(int px, int py) {
        // Worked: a character at pixel (100, 150) covers x 90..110 and y 105..150, with both ends
        // included by inRect().
        if (inRect(px, py, (actorX[0] >> 8) - 10, (actorY[0] >> 8) - 45, 20, 45))
            return 0;
        if (inRect(px, py, (actorX[1] >> 8) - 10, (actorY[1] >> 8) - 45, 20, 45))
            return 1;
        if (inRect(px, py, (actorX[2] >> 8) - 10, (actorY[2] >> 8) - 45, 20, 45))
            return 2;
        if (inRect(px, py, (actorX[3] >> 8) - 10, (actorY[3] >> 8) - 45, 20, 45))
            return 3;
        return -1;
    }

    /**
     * Sets a key's bit in keysState: digits, * and # have their own bits, codes -1 to -5 share the
     * bits of 2, 8, 4, 6 and 5, and -6 and -7 have two more. A bit stays set until keyReleased()
     * clears it.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == -11)
            return;
        switch (keyCode) {
            case 49:
                keysState |= 0x200;
                break;
            case 50:
                keysState |= 0x2;
                break;
            case 51:
                keysState |= 0x400;
                break;
            case 52:
                keysState |= 0x4;
                break;
            case 53:
                keysState |= 0x100;
                break;
            case 54:
                keysState |= 0x20;
                break;
            case 55:
                keysState |= 0x800;
                break;
            case 56:
                keysState |= 0x40;
                break;
            case 57:
                keysState |= 0x1000;
                break;
            case 48:
                keysState |= 0x2000;
                break;
            case 42:
                keysState |= 0x4000;
                break;
            case 35:
                keysState |= 0x8000;
                break;
            case -1:
                keysState |= 0x2;
                break;
            case -2:
                keysState |= 0x40;
                break;
            case -3:
                keysState |= 0x4;
                break;
            case -4:
                keysState |= 0x20;
                break;
            case -5:
                keysState |= 0x100;
                break;
            case -6:
                keysState |= 0x8;
                break;
            case -7:
                keysState |= 0x10;
                break;
        }
    }

    /**
     * Returns the same bit that keyPressed() sets for each code, or 0 for an unmapped code; the
     * two tables must agree, or a released key would stay held.
     */
    private long keyMask(int keyCode) {
        switch (keyCode) {
            case -6:
                return 8L;
            case -7:
                return 16L;
            case -1:
                return 2L;
            case -2:
                return 64L;
            case -3:
                return 4L;
            case -4:
                return 32L;
            case -5:
                return 256L;
            case 49:
                return 512L;
            case 50:
                return 2L;
            case 51:
                return 1024L;
            case 52:
                return 4L;
            case 53:
                return 256L;
            case 54:
                return 32L;
            case 55:
                return 2048L;
            case 56:
                return 64L;
            case 57:
                return 4096L;
            case 48:
                return 8192L;
            case 42:
                return 16384L;
            case 35:
                return 32768L;
        }
        return 0L;
    }

    /**
     * Opens the store without creating it, so failing to open means no save exists.
     */
    static final boolean recordStoreExists() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("MoominAdventures_S60", false);
        } catch (Exception e) {
            return false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
                rs = null;
            }
        } catch (Exception e) {}
        return true;
    }

    /**
     * Clearing edges keeps a press from just before hiding from acting on return.
     */
    protected void hideNotify() {
        paused = true;
        clearKeyEdges();
    }

    /**
     * pollKeys() counts the value down once per frame, so it is a number of frames of ignored
     * input.
     */
    public void setFrameDelay(int ms) {
        pauseTicks = ms;
    }

    /**
     * Resets the game flags for a new game and rebuilds the script index. Flags 1, 2 and 200 to
     * 203 survive, all others are cleared, and then some get fixed starting values.
     */
    public static void resetScriptFlags() {
        loopIndex = 0;
        while (loopIndex < 400) {
            if (loopIndex != 2 && loopIndex != 1 && loopIndex != 201 && loopIndex != 200 && loopIndex != 203 && loopIndex != 202)
                flagBytes[loopIndex] = 0;
            loopIndex++;
        }
        // Flag 12 is the current item. -1 means none, which updateHeldItem() leaves without a
        // sprite.
        flagBytes[12] = -1;
        scriptCount = 0;
        // Any short equal to 10000, operand or not, counts as a section marker; n markers make ids
        // 0..n-1 valid, and scriptEntry holds at most 200.
        for (loopIndex = 0; loopIndex < scriptCode.length; loopIndex++) {
            if (scriptCode[loopIndex] == 10000)
                scriptEntry[scriptCount++] = (short)loopIndex;
        }
        flagBytes[27] = 0;
        flagBytes[20] = 3;
        flagBytes[21] = 0;
        flagBytes[22] = 0;
        flagBytes[25] = 2;
        flagBytes[23] = 1;
        flagBytes[26] = 2;
        flagBytes[30] = 2;
        flagBytes[32] = 3;
        flagBytes[26] = 3;
        flagBytes[29] = 0;
        flagBytes[28] = 1;
        flagBytes[31] = 2;
        flagBytes[33] = 3;
        flagBytes[35] = 2;
        flagBytes[36] = 0;
        flagBytes[37] = 2;
        flagBytes[38] = 1;
        flagBytes[39] = 2;
        flagBytes[40] = 1;
        flagBytes[41] = 2;
        flagBytes[42] = 2;
        flagBytes[43] = 3;
        flagBytes[44] = 3;
        flagBytes[45] = 2;
        flagBytes[46] = 0;
        flagBytes[47] = 2;
        flagBytes[48] = 0;
        flagBytes[49] = 1;
        flagBytes[50] = 2;
        flagBytes[51] = 1;
        flagBytes[52] = 0;
        flagBytes[53] = 0;
        flagBytes[54] = 0;
        flagBytes[55] = 0;
        flagBytes[56] = 0;
        flagBytes[57] = 0;
        flagBytes[350] = 0;
        flagBytes[58] = 2;
        flagBytes[59] = 1;
        flagBytes[60] = 2;
        flagBytes[62] = 1;
        flagBytes[61] = 2;
        flagBytes[67] = 0;
        flagBytes[66] = 0;
        flagBytes[69] = 1;
        flagBytes[68] = 2;
        flagBytes[65] = 0;
        flagBytes[70] = 1;
        flagBytes[71] = 2;
        flagBytes[74] = 2;
        flagBytes[75] = 1;
        flagBytes[76] = 2;
        flagBytes[77] = 1;
        flagBytes[332] = 0;
        flagBytes[331] = 0;
        flagBytes[87] = 2;
        flagBytes[86] = 1;
        flagBytes[88] = 0;
        flagBytes[92] = 1;
        flagBytes[93] = 2;
        flagBytes[95] = 3;
        flagBytes[100] = 1;
        flagBytes[101] = 2;
        flagBytes[102] = 1;
        flagBytes[103] = 2;
        flagBytes[343] = 1;
        flagBytes[344] = 2;
        flagBytes[334] = 0;
        flagBytes[104] = 1;
        flagBytes[105] = 2;
        flagBytes[106] = 0;
        flagBytes[107] = 0;
        flagBytes[108] = 0;
        flagBytes[109] = 0;
        flagBytes[111] = 0;
        flagBytes[110] = 0;
        flagBytes[346] = 0;
        flagBytes[345] = 0;
        flagBytes[113] = 1;
        flagBytes[114] = 2;
        flagBytes[115] = 1;
        flagBytes[116] = 2;
        flagBytes[340] = 0;
        flagBytes[328] = 0;
        flagBytes[330] = 0;
        flagBytes[338] = 0;
        flagBytes[329] = 0;
        flagBytes[120] = 1;
        flagBytes[150] = 0;
    }

    /**
     * Moves character charIndex to node and makes it current, cancelling any walk; callers pass
     * (i, i) to send character i to its home node i.
     */
    void placeActor(int node, int charIndex) {
        selectedChar = charIndex;
        actorX[selectedChar] = StageMap.posX[node] << 8;
        actorY[selectedChar] = StageMap.posY[node] << 8;
        destinationNode = node;
        actorNode = node;
        moveState = 0;
    }

    /**
     * Calls placeActor(i, i) for each character on level, so each is sent home and the last match
     * becomes the selected character; with no match nothing changes.
     */
    void selectActorByLevel(int level) {
        for (int i = 0; i < 4; i++) {
            if (actorLevel[i] == level)
                placeActor(i, i);
        }
    }

    /**
     * Loads all resources and sets the starting state; run() calls it once before the loop.
     */
    public void initGame() {
        backBuffer = Image.createImage(208, 208);
        backGraphics = backBuffer.getGraphics();
        soundManager = new SoundManager();
        fontHelper.loadFont("/zalviria/font1.png", "font1.ref");
        sceneSprites.loadRegions("x.ref");
        sceneSprites.loadParts("x.chk");
        sceneSprites.loadFrames("x.anm");
        sceneSprites.releaseAll();
        sceneSprites.assignSlots(0);
        sceneSprites.assignSlots(1);
        sceneSprites.assignSlots(2);
        charSprites.loadRegions("chars/Anim.ref");
        charSprites.loadParts("chars/Anim.chk");
        charSprites.loadFrames("chars/Anim.anm");
        charSprites.releaseAll();
        for (int i = 0; i < 19; i++)
            charSprites.assignSlots(i);
        // Character c uses three consecutive animation ids: 3c when idle, and 3c+1 or 3c+2 when
        // walking, as updateActorMoves() uses them.
        actors[0] = new AnimatedSprite(0, 0, 0);
        actors[1] = new AnimatedSprite(3, 0, 0);
        actors[2] = new AnimatedSprite(6, 0, 0);
        actors[3] = new AnimatedSprite(9, 0, 0);
        initMenuSprites();
        System.gc();
        // Strings must load before any dialog is queued, since queueDialog() reads them at once.
        instance.loadStrings();
        noopScript();
        // resetScriptFlags() builds scriptEntry for runScript() and keeps flags 1, 2 and 200 to
        // 203, so the values set next are the starting values it preserves later.
        resetScriptFlags();
        flagBytes[200] = 1;
        flagBytes[202] = 1;
        flagBytes[201] = 0;
        flagBytes[203] = 0;
        flagBytes[1] = 1;
        flagBytes[2] = 1;
        cursor.loadImage("cursor.png");
        heldItem = -1;
        // Starts in scene 13 on level 25; run() moves to level 24 and scene 12 after five seconds.
        currentLevel = 25;
        sceneId = 13;
        levelMap.load(currentLevel);
        startTime = System.currentTimeMillis();
        if (!recordStoreExists()) {
            flagBytes[3] = 0;
        } else {
            flagBytes[3] = 1;
        }
    }

    /**
     * Creates the HUD and minigame sprites; iconSprites positions are fixed by their users, 0..3
     * per character and 9 for the dice opponent.
     */
    public void initMenuSprites() {
        mapSprite = new AnimatedSprite(15, 104, 208);
        boardSprite = new AnimatedSprite(14, 0, 0);
        bagSprite = new AnimatedSprite(13, 208, 0);
        iconSprites[0] = new AnimatedSprite(17, 12, 12);
        iconSprites[1] = new AnimatedSprite(16, 12, 12);
        iconSprites[2] = new AnimatedSprite(12, 12, 12);
        iconSprites[3] = new AnimatedSprite(18, 12, 12);
        iconSprites[4] = new AnimatedSprite(123, 12, 12);
        iconSprites[5] = new AnimatedSprite(124, 12, 12);
        iconSprites[6] = new AnimatedSprite(125, 12, 12);
        iconSprites[7] = new AnimatedSprite(126, 12, 12);
        iconSprites[8] = new AnimatedSprite(128, 12, 12);
        iconSprites[9] = new AnimatedSprite(129, 12, 12);
    }

    /**
     * keyMask() yields the bit keyPressed() set, so an unmapped code such as -11 clears nothing.
     */
    protected void keyReleased(int keyCode) {
        long mask = keyMask(keyCode);
        // Only this key's bit is cleared.
        keysState &= ~mask;
        // Releasing any direction resets the scroll acceleration that handleCursorInput() builds
        // while a direction is held.
        if (mask == 2L || mask == 64L || mask == 4L || mask == 32L)
            holdCount = 0;
    }

    /**
     * The buffer has a fixed size of 14039 bytes, read until it is full or the file ends. On a
     * missing file the buffer stays zero-filled.
     */
    void loadStringTable(String fileName) {
        InputStream stream = null;
        this.stringData = new byte[14039];
        try {
            stream = getClass().getResourceAsStream(fileName);
            if (stream == null)
                throw new Exception("File Does Not Exist(" + fileName + ")");
            int n = 0, got;
            // read() may return fewer bytes than asked for, so the loop keeps reading until 14039
            // bytes or the end of the stream.
            while (n < 14039 && (got = stream.read(this.stringData, n, 14039 - n)) > 0)
                n += got;
            stream.close();
        } catch (Exception ex) {
            return;
        }
        stream = null;
        System.gc();
    }

    /**
     * actorNode is the node the actor stands on or last left. A new leg toward destinationNode
     * starts only between legs, when moveState is 0.
     */
    void updateActorMoves() {
        // The route is recomputed from the node just reached, so a destination changed mid-walk
        // takes effect at the next node.
        if (actorNode != destinationNode && moveState != 1) {
            routeNext = findRouteStep(actorNode, destinationNode);
            // The link weight is the leg's length in frames: a 40-pixel step over a link of 20
            // gives moveDx = (40 << 8) / 20 = 512, two pixels a frame for 20 frames.
            moveDx = (StageMap.posX[routeNext] - StageMap.posX[actorNode] << 8) / StageMap.links[routeNext][actorNode];
            moveDy = (StageMap.posY[routeNext] - StageMap.posY[actorNode] << 8) / StageMap.links[routeNext][actorNode];
            stepsLeft = StageMap.links[routeNext][actorNode];
            moveState = 1;
            // Walking right uses animation 3c+2 and any other direction 3c+1, for the current
            // character c.
            if (moveDx > 0) {
                actors[selectedChar].reset(selectedChar * 3 + 2, actors[selectedChar].posX, actors[selectedChar].posY);
            } else {
                actors[selectedChar].reset(selectedChar * 3 + 1, actors[selectedChar].posX, actors[selectedChar].posY);
            }
        }
        if (moveState == 1) {
            actorX[selectedChar] = actorX[selectedChar] + moveDx;
            actorY[selectedChar] = actorY[selectedChar] + moveDy;
            stepsLeft--;
            if (stepsLeft <= 0) {
                actorNode = routeNext;
                moveState = 0;
                // At the final node the pending script runs first, then the idle animation is set.
                if (actorNode == destinationNode) {
                    runScript(pendingScript);
                    pendingScript = -1;
                    actors[selectedChar].reset(selectedChar * 3, actors[selectedChar].posX, actors[selectedChar].posY);
                    // A pending switch means the old character has reached home; the new one is
                    // placed on its own home node and, when returnNode's dataBytes entry is 0,
                    // sent back to where the old one stood.
                    if (pendingChar != selectedChar && pendingChar >= 0) {
                        selectedChar = pendingChar;
                        placeActor(selectedChar, selectedChar);
                        pendingChar = -1;
                        if (StageMap.dataBytes[returnNode] == 0)
                            setDestination(returnNode);
                    }
                }
            }
        }
    }

    /**
     * Only sets the target; updateActorMoves() starts the walk on its next call.
     */
    void setDestination(int node) {
        destinationNode = node;
    }

    /**
     * Moves the level-14 chaser one frame along its route and runs script 120 when the chaser
     * comes near the current actor.
     */
    void updateFollowRoute() {
        // Distance is measured in pixels after dropping the 8 fractional bits; under 20 runs
        // script 120 and skips the move, and this repeats every frame the two stay close.
        if (MathUtil.approxLength(actorX[selectedChar] - followX >> 8, actorY[selectedChar] - followY >> 8) < 20) {
            runScript(120);
            return;
        }
        // The chaser plans legs with the actor's route search; its sprite is 5 when moving right
        // and 4 otherwise.
        if (followNode != wanderTarget && followSteps <= 0) {
            routeTarget = findRouteStep(followNode, wanderTarget);
            this.stepDx = (StageMap.posX[routeTarget] - StageMap.posX[followNode] << 8) / StageMap.links[routeTarget][followNode];
            this.stepDy = (StageMap.posY[routeTarget] - StageMap.posY[followNode] << 8) / StageMap.links[routeTarget][followNode];
            followSteps = StageMap.links[routeTarget][followNode];
            if (this.stepDx > 0) {
                chaserSprite = 5;
            } else {
                chaserSprite = 4;
            }
        }
        if (followSteps > 0) {
            followX = followX + this.stepDx;
            followY = followY + this.stepDy;
            followSteps--;
            if (followSteps <= 0) {
                followNode = routeTarget;
                // Snapping to the node removes the rounding left by the integer steps.
                followX = StageMap.posX[followNode] << 8;
                followY = StageMap.posY[followNode] << 8;
                // Math.abs of a remainder by 48 gives 0..47; the loop draws again until the target
                // differs from the node just reached.
                while (followNode == wanderTarget)
                    wanderTarget = Math.abs(random.nextInt() % 48);
            }
        }
    }

    /**
     * Slides the tile next to the empty cell into it, moving the empty cell one step: 0 lowers the
     * first index, 1 the second, 2 raises the first and any other value raises the second. A move
     * off the board does nothing.
     */
    void moveCursorOnBoard(byte dir) {
        switch (dir) {
            case 0:
                if (this.cursorRow == 0)
                    return;
                // Worked: with the empty cell at [1][2], direction 0 copies [0][2] into [1][2] and
                // empties [0][2].
                this.tileGrid[this.cursorRow][this.cursorCol] = this.tileGrid[this.cursorRow - 1][this.cursorCol];
                this.cursorRow = (short)(this.cursorRow - 1);
                this.tileGrid[this.cursorRow][this.cursorCol] = 0;
                return;
            case 1:
                if (this.cursorCol == 0)
                    return;
                this.tileGrid[this.cursorRow][this.cursorCol] = this.tileGrid[this.cursorRow][this.cursorCol - 1];
                this.cursorCol = (short)(this.cursorCol - 1);
                this.tileGrid[this.cursorRow][this.cursorCol] = 0;
                return;
            case 2:
                if (this.cursorRow == 2)
                    return;
                this.tileGrid[this.cursorRow][this.cursorCol] = this.tileGrid[this.cursorRow + 1][this.cursorCol];
                this.cursorRow = (short)(this.cursorRow + 1);
                this.tileGrid[this.cursorRow][this.cursorCol] = 0;
                return;
        }
        if (this.cursorCol == 2)
            return;
        this.tileGrid[this.cursorRow][this.cursorCol] = this.tileGrid[this.cursorRow][this.cursorCol + 1];
        this.cursorCol = (short)(this.cursorCol + 1);
        this.tileGrid[this.cursorRow][this.cursorCol] = 0;
    }

    /**
     * Draws the back buffer, then the scene chosen by sceneId, then the dialog box on top.
     */
    public void paint(Graphics g) {
        // A paint arriving while one runs is dropped; the flag also holds off run()'s update
        // during drawing.
        if (rendering)
            return;
        rendering = true;
        screenGraphics = g;
        if (backBuffer != null)
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
        switch (sceneId) {
            case 13:
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 208, 208);
                levelMap.draw(firstFrame);
                break;
            case 3:
                drawPlayScene();
                break;
            case 9:
                drawDiceScene();
                drawHud();
                break;
            case 10:
                drawSlideGame();
                drawHud();
                break;
            case 12:
                drawSoundPrompt();
                break;
            case 11:
                drawColumnGame();
                drawHud();
                break;
            case 2:
                drawMenuScene();
                break;
            case 7:
                drawLoadingScene();
                break;
            case 5:
                drawBlankScene();
                break;
            case 4:
                drawNothing();
                break;
            case 14:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 208, 208);
                levelMap.draw(firstFrame);
                break;
            case 1:
                drawTitleScene();
                break;
            case 8:
                drawBagScene();
                break;
        }
        // The box draws over every scene, so a dialog queued in a minigame shows there too.
        if (dialogIndex != -1)
            drawDialogBox();
        rendering = false;
        // firstFrame is cleared only after it has been passed to a draw, so the first paint after
        // a switch still sees it.
        if (firstFrame && frameCounter > 1L)
            firstFrame = false;
    }

    /**
     * Clears to black and lets the level draw itself; updateSoundPrompt() handles this scene's
     * input.
     */
    public void drawSoundPrompt() {
        screenGraphics.setClip(0, 0, 208, 208);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 208, 208);
        levelMap.draw(firstFrame);
    }

    /**
     * Draws both pieces at node square % 16, offset 5 pixels apart so they do not cover each
     * other, then the current character's portrait, the lives, the round and the die.
     */
    public static void drawDiceScene() {
        levelMap.draw(true);
        screenGraphics.setClip(0, 0, 208, 208);
        // Worked: square 20 is drawn at node 4.
        iconSprites[selectedChar].moveTo(StageMap.posX[playerSquare % BOARD_SQUARES] - 5, StageMap.posY[playerSquare % BOARD_SQUARES] - 5);
        iconSprites[selectedChar].draw(screenGraphics, instance.charSprites);
        iconSprites[9].moveTo(StageMap.posX[opponentSquare % BOARD_SQUARES] + 5, StageMap.posY[opponentSquare % BOARD_SQUARES] + 5);
        iconSprites[9].draw(screenGraphics, instance.sceneSprites);
        iconSprites[selectedChar].moveTo(54, 50);
        iconSprites[selectedChar].draw(screenGraphics, instance.charSprites);
        fontHelper.drawText(screenGraphics, 76, 76, "Lives " + opponentLives, 0);
        fontHelper.drawText(screenGraphics, 76, 47, "Lives " + playerLives, 0);
        fontHelper.drawText(screenGraphics, 104, 143, "Level " + diceRound, 1);
        fontHelper.drawText(screenGraphics, 104, 153, "Press 5 to play", 1);
        fontHelper.drawText(screenGraphics, 104, 163, "Press 0 to exit", 1);
        // The cyan frame marks whose turn it is: at y 40 beside the player's lives line, at y 67
        // beside the opponent's.
        if (playerTurn) {
            screenGraphics.setColor(65535);
            screenGraphics.drawRect(42, 40, 21, 21);
        } else {
            screenGraphics.setColor(65535);
            screenGraphics.drawRect(42, 67, 21, 23);
        }
        screenGraphics.setColor(16711680);
        screenGraphics.fillRoundRect(94, 104, 20, 20, 15, 15);
        screenGraphics.setColor(16777215);
        // puzzleTick stays in 0..17, so tick/3+1 is a die face from 1 to 6. The same formula moves
        // the pieces in updateDice().
        switch (puzzleTick / 3 + 1) {
            case 1:
                screenGraphics.fillRect(102, 112, 4, 4);
                break;
            case 2:
                screenGraphics.fillRect(96, 106, 4, 4);
                screenGraphics.fillRect(108, 118, 4, 4);
                break;
            case 3:
                screenGraphics.fillRect(96, 106, 4, 4);
                screenGraphics.fillRect(102, 112, 4, 4);
                screenGraphics.fillRect(108, 118, 4, 4);
                break;
            case 4:
                screenGraphics.fillRect(96, 106, 4, 4);
                screenGraphics.fillRect(108, 118, 4, 4);
                screenGraphics.fillRect(96, 118, 4, 4);
                screenGraphics.fillRect(108, 106, 4, 4);
                break;
            case 5:
                screenGraphics.fillRect(96, 106, 4, 4);
                screenGraphics.fillRect(108, 118, 4, 4);
                screenGraphics.fillRect(96, 118, 4, 4);
                screenGraphics.fillRect(108, 106, 4, 4);
                screenGraphics.fillRect(102, 112, 4, 4);
                break;
            case 6:
                screenGraphics.fillRect(96, 106, 4, 4);
                screenGraphics.fillRect(108, 118, 4, 4);
                screenGraphics.fillRect(96, 118, 4, 4);
                screenGraphics.fillRect(108, 106, 4, 4);
                screenGraphics.fillRect(96, 112, 4, 4);
                screenGraphics.fillRect(108, 112, 4, 4);
                break;
        }
    }

    // Draws the actors on the current level sorted by their y coordinate.
    public void drawActors() {
        // Sorts indexes by y with odd-even transposition: four rounds of neighbour swaps are
        // enough for four items. Lower y is drawn first, so characters lower on screen overlap
        // those behind.
        int[] o = new int[4];
        int[] k = new int[4];
        int i;
        for (i = 0; i < 4; i++) {
            o[i] = i;
            k[i] = actorY[i];
        }
        // Worked: y values 50, 30, 40, 10 leave the draw order 3, 1, 2, 0.
        if (k[0] > k[1]) {
            int c = k[0];
            k[0] = k[1];
            k[1] = c;
            int c2 = o[0];
            o[0] = o[1];
            o[1] = c2;
        }
        if (k[2] > k[3]) {
            int c = k[2];
            k[2] = k[3];
            k[3] = c;
            int c2 = o[2];
            o[2] = o[3];
            o[3] = c2;
        }
        if (k[1] > k[2]) {
            int c = k[1];
            k[1] = k[2];
            k[2] = c;
            int c2 = o[1];
            o[1] = o[2];
            o[2] = c2;
        }
        if (k[0] > k[1]) {
            int c = k[0];
            k[0] = k[1];
            k[1] = c;
            int c2 = o[0];
            o[0] = o[1];
            o[1] = c2;
        }
        if (k[2] > k[3]) {
            int c = k[2];
            k[2] = k[3];
            k[3] = c;
            int c2 = o[2];
            o[2] = o[3];
            o[3] = c2;
        }
        if (k[1] > k[2]) {
            int c = k[1];
            k[1] = k[2];
            k[2] = c;
            int c2 = o[1];
            o[1] = o[2];
            o[2] = c2;
        }
        // All four characters take part in the sort, but only those on currentLevel are drawn.
        for (i = 0; i < 4; i++) {
            if (actorLevel[o[i]] == currentLevel)
                actors[o[i]].draw(screenGraphics, charSprites);
        }
    }

    /**
     * Converts the 4-bit fixed-point cursor position to pixels.
     */
    public static void drawCursorOverlay() {
        cursor.setPosition(scrollPosX >> 4, scrollPosY >> 4);
        cursor.draw(screenGraphics);
    }

    public void drawDialogBox() {
        fontHelper.drawScrollBox(screenGraphics, 5, 35, 198, 16, titleText, bodyText);
    }

    /**
     * Draws the level, the chaser on level 14, the characters, the HUD and, when no dialog is
     * open, the cursor.
     */
    public void drawPlayScene() {
        screenGraphics.setClip(0, 0, 208, 208);
        levelMap.draw(firstFrame);
        if (currentLevel == 14)
            drawChaser();
        drawActors();
        drawHud();
        if (dialogIndex == -1)
            drawCursorOverlay();
    }

    public void drawChaser() {
        screenGraphics.setClip(0, 0, 208, 208);
        levelMap.sprites[chaserSprite].moveTo(followX >> 8, followY >> 8);
        levelMap.sprites[chaserSprite].draw(screenGraphics, instance.sceneSprites);
    }

    public void drawBlankScene() {}

    /**
     * The map sprite and hover text appear in every scene that calls this; the character panel and
     * bag appear only in scene 3, and the held item only in scenes 3 and 8.
     */
    public void drawHud() {
        int yMarker = 0;
        screenGraphics.setClip(0, 0, 208, 208);
        mapSprite.draw(screenGraphics, charSprites);
        drawIconBadge(mapTarget);
        if (hoverLabel != "") {
            yMarker = 176;
            // The text is lifted to fit its line count: one line at y 196, two at 186, three at
            // 180 and any other count at 176.
            switch (fontHelper.countLines(hoverLabel)) {
                case 1:
                    yMarker = 196;
                    break;
                case 2:
                    yMarker = 186;
                    break;
                case 3:
                    yMarker = 180;
                    break;
            }
            fontHelper.drawLines(hoverLabel, 94, yMarker, screenGraphics, fontHelper.countLines(hoverLabel), 1);
        }
        if (sceneId != 3 && sceneId != 8)
            return;
        if (sceneId == 3) {
            boardSprite.draw(screenGraphics, charSprites);
            int y = 0;
            iconSprites[selectedChar].moveTo(12, 12);
            iconSprites[selectedChar].draw(screenGraphics, charSprites);
            // The open menu lists the four characters 23 pixels apart, with a red box behind the
            // one at menuSelection.
            if (menuOpen) {
                for (y = 0; y < 4; y++) {
                    screenGraphics.setColor(16711680);
                    if (y == menuSelection)
                        screenGraphics.fillRect(3, 29 + y * 23, 20, 23);
                    iconSprites[y].moveTo(12, 41 + y * 23);
                    iconSprites[y].draw(screenGraphics, charSprites);
                }
            }
            bagSprite.draw(screenGraphics, charSprites);
        }
        if (heldItem != -1) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(173, 173, 35, 35);
            heldItemSprite.moveTo(174, 174);
            heldItemSprite.draw(screenGraphics, sceneSprites);
        }
    }

    public void drawTitleScene() {
        screenGraphics.setClip(0, 0, 208, 208);
        levelMap.draw(firstFrame);
        // Blinks the prompt, shown for 8 of every 10 frames and only on level 20.
        if (frameCounter % 10L < 8L && currentLevel == 20)
            fontHelper.drawText(screenGraphics, 104, 198, "Press 5 to continue", 1);
    }

    public void drawBagScene() {
        levelMap.draw(firstFrame);
        drawHud();
        drawCursorOverlay();
    }

    public void drawNothing() {}

    /**
     * Draws each column as a stack rising from y 155 at 20 pixels per block, at x 16, 78 and 140;
     * blocks 0..4 use sprite 56 and higher ones sprite 55.
     */
    void drawColumnGame() {
        levelMap.draw(true);
        screenGraphics.setClip(0, 0, 208, 208);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < columnHeights[i]; j++) {
                if (j < 5) {
                    // puzzleTick serves as the sprite index here and is overwritten on each paint.
                    puzzleTick = 56;
                } else {
                    puzzleTick = 55;
                }
                levelMap.sprites[puzzleTick].moveTo(i * 62 + 16, 155 - j * 20);
                levelMap.sprites[puzzleTick].draw(screenGraphics, instance.sceneSprites);
            }
        }
        // The timer bar is 150 pixels tall at turnTimer 1000 and shrinks with it; 500 gives 75
        // pixels, rising from y 160.
        int k = 150 * turnTimer / 1000;
        screenGraphics.setColor(3355443);
        screenGraphics.fillRect(3, 10, 7, 150);
        screenGraphics.setColor(65280);
        screenGraphics.fillRect(3, 160 - k, 5, k);
    }

    public void drawMenuScene() {
        levelMap.draw(firstFrame);
        drawHud();
    }

    /**
     * Blanking the back buffer as well keeps the next paint from showing the previous scene behind
     * the new one.
     */
    public void drawLoadingScene() {
        screenGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 208, 208);
        screenGraphics.fillRect(0, 0, 208, 208);
        fontHelper.drawText(screenGraphics, 104, 104, "Please wait...", 1);
    }

    /**
     * Draws string 1 at the bottom left when bit 0 of iconFlags is set; other bits draw nothing.
     */
    public static void drawIconBadge(int iconFlags) {
        int x = 0, y = 198;
        if ((iconFlags & 0x1) != 0)
            drawString(screenGraphics, getStringById(1), x, y, 0);
    }

    /**
     * Both edges are inclusive, so the area is (rw + 1) by (rh + 1) pixels.
     */
    public static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
        return (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh);
    }

    /**
     * Starts a dice round: both pieces on square 0 with 3 lives, the player to move and the die at
     * rest. Only firstRound resets the round number to 1.
     */
    public static void resetDiceRound(boolean firstRound) {
        if (firstRound)
            diceRound = 1;
        opponentSquare = 0;
        playerSquare = 0;
        opponentLives = 3;
        playerLives = 3;
        playerTurn = true;
        puzzleState = 0;
        puzzleTick = 0;
        // nextInt() % 18 lies in -17..17, so the opponent waits 19 to 53 frames.
        turnTimer = (short)(random.nextInt() % 18 + 36);
        // Rounds 2 and 3 open with their own dialog.
        if (diceRound == 2)
            queueDialog(0, 278, 284);
        if (diceRound == 3)
            queueDialog(0, 278, 285);
        clearKeyEdges();
    }

    /**
     * Starts the column game with each column one block high and the round timer at 1000 frames.
     */
    public static void initCounters() {
        columnHeights[0] = 1;
        columnHeights[1] = 1;
        columnHeights[2] = 1;
        turnTimer = 1000;
    }

    public static void resetAnimState() {
        puzzleState = 0;
        puzzleTick = 0;
    }

    /**
     * The game loop: one thread updates the current scene, forces a paint, and sleeps to keep a 16
     * ms frame.
     */
    public void run() {
        System.gc();
        if (started)
            return;
        started = true;
        initGame();
        // The loop ends once sceneId is set to 0, for example by script opcode 202, and the app is
        // then destroyed.
        while (sceneId != 0) {
            Thread.yield();
            // While paused or painting the loop only yields, so no frame is counted and no key
            // edges are taken.
            if (paused || rendering)
                continue;
            frameCounter++;
            pollKeys();
            if (frameCounter >= 20000L)
                frameCounter = 0L;
            long frameDelay = FRAME_TIME_MS;
            long frameStart = System.currentTimeMillis();
            // The item sprite is refreshed before the scene update, so a flag 12 change from the
            // previous frame shows now.
            updateHeldItem();
            switch (sceneId) {
                case 13:
                    levelMap.handleKeys(currentLevel);
                    lastRenderTime = System.currentTimeMillis();
                    // Scene 13 lasts five seconds from initGame().
                    if (lastRenderTime - startTime > 5000L) {
                        levelMap.load(24);
                        sceneId = 12;
                    }
                    break;
                case 1:
                    updateTitleScene();
                    break;
                case 3:
                    if (dialogIndex == -1)
                        updatePlayScene();
                    break;
                case 9:
                    updateDiceInput();
                    break;
                case 10:
                    updateSlideGame();
                    break;
                case 11:
                    if (dialogIndex == -1)
                        updateColumnGame();
                    break;
                case 7:
                    // The loading scene switches once a target is set; the level is swapped only
                    // when it changes, and the old one is released first.
                    if (routeStep < 0 && nextScene != -1) {
                        sceneId = nextScene;
                        nextScene = -1;
                        firstFrame = true;
                        if (nextLevel != -1 && nextLevel != currentLevel) {
                            levelMap.release();
                            currentLevel = nextLevel;
                            nextLevel = -1;
                            levelMap.load(currentLevel);
                        }
                    }
                    break;
                case 12:
                    updateSoundPrompt();
                    break;
                case 5:
                    tickNoop();
                    break;
                case 8:
                    if (dialogIndex == -1)
                        updateBagScene();
                    break;
                case 2:
                    updateMenuScene();
                    break;
                case 14:
                    levelMap.handleKeys(currentLevel);
                    break;
                case 4:
                    tickEmpty();
                    break;
            }
            // Dialog input runs after the scene update; scenes 3, 8 and 11 pause their updates
            // while a dialog is open, the others keep running.
            if (dialogIndex != -1)
                updateDialogTick();
            gcCounter++;
            if (gcCounter == 20) {
                System.gc();
                gcCounter = 0;
            }
            // serviceRepaints() waits for the pending paint to finish, so the next update never
            // overlaps drawing.
            repaint();
            serviceRepaints();
            Thread.yield();
            // The loop sleeps out the rest of the FRAME_TIME_MS frame time.
            long frameTime = (int)(System.currentTimeMillis() - frameStart);
            if (frameTime < frameDelay) {
                int wait = (int)frameDelay - (int)frameTime;
                try {
                    Thread.sleep(wait);
                } catch (Exception ex) {}
            }
        }
        CMIDlet.instance.destroyApp(true);
    }

    // Interprets the event script from the given entry until an end opcode (1) is reached.
    public static void runScript(int scriptId) {
        // Id 21 is redirected to 4; a negative id, such as an unset pendingScript, or 65535 runs
        // nothing.
        if (scriptId == 21)
            scriptId = 4;
        if (scriptId < 0 || scriptId == 65535)
            return;
        scriptPc = scriptEntry[scriptId];
        // The first op read is the 10000 marker itself, which matches no case, so the loop steps
        // past it.
        scriptOp = scriptCode[scriptPc];
        // Jump offsets are added while scriptPc sits on the last operand, then the increment at
        // the bottom reads the next op, so an offset of n skips the n shorts after the operands.
        while (scriptOp != 1) {
            switch (scriptOp) {
                case 2:
                    // 2 skips arg3 shorts when flag arg1 equals arg2; 10 makes the same test
                    // inverted.
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptArg2 = scriptCode[++scriptPc];
                    scriptArg3 = scriptCode[++scriptPc];
                    if (flagBytes[scriptArg1] == scriptArg2)
                        scriptPc += scriptArg3;
                    break;
                case 13:
                    scriptArg1 = scriptCode[++scriptPc];
                    flagBytes[scriptArg1] = (byte)(flagBytes[scriptArg1] + 1);
                    break;
                case 10:
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptArg2 = scriptCode[++scriptPc];
                    scriptArg3 = scriptCode[++scriptPc];
                    if (flagBytes[scriptArg1] != scriptArg2)
                        scriptPc += scriptArg3;
                    break;
                // 11 skips when the flag matches; otherwise it queues one of three random texts,
                // 275 to 277, under title 274 and runs on.
                case 11: {
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptArg2 = scriptCode[++scriptPc];
                    scriptArg3 = scriptCode[++scriptPc];
                    if (flagBytes[scriptArg1] == scriptArg2) {
                        scriptPc += scriptArg3;
                        break;
                    }
                    int pick = Math.abs(random.nextInt() % 3);
                    int textId;
                    if (pick == 0) {
                        textId = 275;
                    } else if (pick == 1) {
                        textId = 276;
                    } else {
                        textId = 277;
                    }
                    queueDialog(0, 274, textId);
                    break;
                }
                // 12 skips when the flag differs and then also queues a random text, clearing key
                // edges so the press that started the script does not close it at once.
                case 12: {
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptArg2 = scriptCode[++scriptPc];
                    scriptArg3 = scriptCode[++scriptPc];
                    if (flagBytes[scriptArg1] != scriptArg2) {
                        scriptPc += scriptArg3;
                        int pick = Math.abs(random.nextInt() % 3);
                        int textId;
                        if (pick == 0) {
                            textId = 275;
                        } else if (pick == 1) {
                            textId = 276;
                        } else {
                            textId = 277;
                        }
                        queueDialog(0, 274, textId);
                        clearKeyEdges();
                    }
                    break;
                }
                // 17 adds arg2 to a flag, 13 adds 1 and 5 sets it; each stores a byte, so values
                // wrap outside -128..127.
                case 17:
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptArg2 = scriptCode[++scriptPc];
                    flagBytes[scriptArg1] = (byte)(flagBytes[scriptArg1] + scriptArg2);
                    break;
                case 5:
                    scriptArg1 = scriptCode[++scriptPc];
                    flagBytes[scriptArg1] = (byte)scriptCode[++scriptPc];
                    break;
                // 4 continues in another section without returning: scriptPc lands on that
                // section's marker, and the next read is its first op.
                case 4:
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptPc = scriptEntry[scriptArg1];
                    break;
                case 3:
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptPc += scriptArg1;
                    break;
                // 16 restarts the flags, 15 loads the save and 14 writes it; their results are
                // ignored.
                case 16:
                    resetScriptFlags();
                    break;
                case 15:
                    saveRecord(false);
                    break;
                case 14:
                    saveRecord(true);
                    break;
                // 6 sets nextLevel, which takes effect only through a later switch to the loading
                // scene, such as setting sceneId 7 with 202.
                case 6:
                    nextLevel = scriptCode[++scriptPc];
                    break;
                // When flag 1 is set, the pick-up sound plays. Flag 300+n is set to 3, and
                // flag 12 records n as the current item shown by updateHeldItem().
                case 300:
                    if (flagBytes[1] == 1)
                        soundManager.playSfx();
                    scriptArg1 = scriptCode[++scriptPc];
                    flagBytes[300 + scriptArg1] = 3;
                    flagBytes[12] = (byte)scriptArg1;
                    break;
                case 314:
                    soundManager.playBgm();
                    break;
                // 202 changes the scene at once and 203 sets the scene entered after loading; 201
                // sets pendingLevel and 200 the level map's selection.
                case 202:
                    scriptArg1 = scriptCode[++scriptPc];
                    sceneId = scriptArg1;
                    break;
                case 203:
                    scriptArg1 = scriptCode[++scriptPc];
                    nextScene = scriptArg1;
                    break;
                case 201:
                    scriptArg1 = scriptCode[++scriptPc];
                    pendingLevel = scriptArg1;
                    break;
                case 200:
                    scriptArg1 = scriptCode[++scriptPc];
                    levelMap.selection = scriptArg1;
                    break;
                case 400:
                    // This remembers the running script, so the actor-arrival code in
                    // updateActorMoves() or updatePlayScene() re-runs it once the walk ends.
                    pendingScript = scriptId;
                    break;
                case 401:
                    pendingScript = -1;
                    break;
                // 302 skips arg3 when the current character is arg1 and the actor's node is arg2,
                // where -1 matches anything.
                case 302:
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptArg2 = scriptCode[++scriptPc];
                    scriptArg3 = scriptCode[++scriptPc];
                    if ((selectedChar == scriptArg1 || scriptArg1 == -1) && (instance.actorNode == scriptArg2 || scriptArg2 == -1))
                        scriptPc += scriptArg3;
                    break;
                // 303 skips arg2 when the current character is arg1 or arg1 is -1; otherwise it
                // queues a text chosen by arg1, from strings 358, 360, 362 and 364, and runs on.
                case 303:
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptArg2 = scriptCode[++scriptPc];
                    if (selectedChar == scriptArg1 || scriptArg1 == -1) {
                        scriptPc += scriptArg2;
                        break;
                    }
                    clearKeyEdges();
                    switch (scriptArg1) {
                        case 0:
                            queueDialog(0, 273, 360);
                            break;
                        case 1:
                            queueDialog(0, 273, 358);
                            break;
                        case 2:
                            queueDialog(0, 273, 364);
                            break;
                        case 3:
                            queueDialog(0, 273, 362);
                            break;
                    }
                    break;
                // 304 is the same test with texts 357, 359, 361 and 363.
                case 304:
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptArg2 = scriptCode[++scriptPc];
                    if (selectedChar == scriptArg1 || scriptArg1 == -1) {
                        scriptPc += scriptArg2;
                        break;
                    }
                    clearKeyEdges();
                    switch (scriptArg1) {
                        case 0:
                            queueDialog(0, 273, 359);
                            break;
                        case 1:
                            queueDialog(0, 273, 357);
                            break;
                        case 2:
                            queueDialog(0, 273, 363);
                            break;
                        case 3:
                            queueDialog(0, 273, 361);
                            break;
                    }
                    break;
                // 310 queues the dialog arg2/arg3 with speaker arg1, where -1 means the current
                // character.
                case 310:
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptArg2 = scriptCode[++scriptPc];
                    scriptArg3 = scriptCode[++scriptPc];
                    if (scriptArg1 == -1)
                        scriptArg1 = (short)selectedChar;
                    queueDialog(scriptArg1, scriptArg2, scriptArg3);
                    clearKeyEdges();
                    break;
                // 311 puts the current character on node arg1 of level arg2 at once, without a
                // walk; actorX and actorY are not moved.
                case 311:
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptArg2 = scriptCode[++scriptPc];
                    instance.actorNode = instance.destinationNode = scriptArg1;
                    instance.moveState = 0;
                    actorLevel[selectedChar] = scriptArg2;
                    break;
                // 312 does the same for character arg1 and makes it current.
                case 312:
                    scriptArg1 = scriptCode[++scriptPc];
                    scriptArg2 = scriptCode[++scriptPc];
                    scriptArg3 = scriptCode[++scriptPc];
                    selectedChar = scriptArg1;
                    instance.actorNode = instance.destinationNode = scriptArg2;
                    instance.moveState = 0;
                    actorLevel[scriptArg1] = scriptArg3;
                    break;
                // 313 starts a walk to node arg1; together with 400 the section runs again on
                // arrival.
                case 313:
                    scriptArg1 = scriptCode[++scriptPc];
                    instance.setDestination(scriptArg1);
                    break;
            }
            // Since 10000 is treated as a no-op, execution carries on across section markers until
            // a 1 is read.
            scriptOp = scriptCode[++scriptPc];
        }
    }

    public static void noopScript() {}

    /**
     * Resuming passes firstFrame to the level draw on the next paint.
     */
    protected void showNotify() {
        paused = false;
        firstFrame = true;
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * Static access to the canvas's string table; it needs a canvas to exist.
     */
    public static String getStringById(int id) {
        return instance.getString(id);
    }

    public void loadStrings() {
        instance.loadStringTable("strings.res");
    }

    /**
     * Scene 12 is driven entirely by the level map's key handling.
     */
    public void updateSoundPrompt() {
        levelMap.handleKeys(currentLevel);
    }

    /**
     * In state 0 the die spins, advancing by diceRound each frame. On the opponent's turn its
     * timer expires into a roll. State 2 applies the roll. State 3 waits for a key in
     * updateDiceInput().
     */
    public static void updateDice() {
        if (puzzleState == 0) {
            // Worked: in round 2 the die moves 0, 2, 4, 6 and wraps at 18, showing faces 1, 1, 2,
            // 3 as tick / 3 + 1.
            puzzleTick += diceRound;
            puzzleTick %= 18;
            if (!playerTurn) {
                turnTimer--;
                if (turnTimer <= 0) {
                    puzzleState = 2;
                    // The timer is rearmed here for the opponent's next turn.
                    turnTimer = (short)(random.nextInt() % 18 + 36);
                }
            }
        } else if (puzzleState == 1) {

        } else if (puzzleState == 2) {
            if (playerTurn) {
                // The face 1..6 is the move; passing square 48 ends the round before the landing
                // square counts.
                playerSquare += puzzleTick / 3 + 1;
                // A finish in round 3 runs script 116; earlier rounds restart the board at the
                // next round.
                if (playerSquare > 48) {
                    diceRound++;
                    if (diceRound > 3) {
                        runScript(116);
                    } else {
                        resetDiceRound(false);
                    }
                    return;
                }
                // The landing node's dataBytes value minus one changes lives: 0 costs a life, 1
                // keeps them and 2 adds one.
                playerLives += StageMap.dataBytes[playerSquare % BOARD_SQUARES] - 1;
                if (playerLives <= 0) {
                    runScript(117);
                    return;
                }
                puzzleState = 3;
            } else {
                opponentSquare += puzzleTick / 3 + 1;
                // The opponent finishing round 3 runs 117, like the player losing all lives, and
                // the opponent losing all lives advances the round like a player finish.
                if (opponentSquare > 48) {
                    diceRound++;
                    if (diceRound > 3) {
                        runScript(117);
                    } else {
                        resetDiceRound(false);
                    }
                    return;
                }
                opponentLives += StageMap.dataBytes[opponentSquare % BOARD_SQUARES] - 1;
                if (opponentLives <= 0) {
                    ++diceRound;
                    if (diceRound > 3) {
                        runScript(116);
                    } else {
                        resetDiceRound(false);
                    }
                    return;
                }
                puzzleState = 3;
            }
            // Turns alternate only after a roll that kept the round going.
            playerTurn = !playerTurn;
        } else if (puzzleState == 3) {

        }
    }

    /**
     * Advances the current actor's walk, then animates and positions each character on the current
     * level from its fixed-point coordinates.
     */
    public void updateCharsAndMoves() {
        updateActorMoves();
        for (int i = 0; i < 4; i++) {
            if (actorLevel[i] == currentLevel && actors[i] != null) {
                actors[i].advance(charSprites, false);
                actors[i].moveTo(actorX[i] >> 8, actorY[i] >> 8);
            }
        }
    }

    public void handleCursorInput() {
        // Each held direction moves 16 + holdCount units, one pixel on the first frame and half a
        // pixel more each frame after: 16, 24, 32 and so on.
        if ((keysHeld & 0x20) != 0 && scrollPosY <= 3328) {
            scrollPosX = scrollPosX + 16 + holdCount;
            holdCount += 8;
        }
        if ((keysHeld & 0x2) != 0 && scrollPosY > 4) {
            scrollPosY -= 16 + holdCount;
            holdCount += 8;
        }
        if ((keysHeld & 0x4) != 0 && scrollPosY >= 0) {
            scrollPosX -= 16 + holdCount;
            holdCount += 8;
        }
        if ((keysHeld & 0x40) != 0 && scrollPosY < 3328) {
            scrollPosY = scrollPosY + 16 + holdCount;
            holdCount += 8;
        }
        // Clamping keeps the cursor within 0..208 pixels on both axes.
        if (scrollPosX < 0)
            scrollPosX = 0;
        if (scrollPosX > 3328)
            scrollPosX = 3328;
        if (scrollPosY < 0)
            scrollPosY = 0;
        if (scrollPosY > 3328)
            scrollPosY = 3328;
        // Key 5 in the top strip, y below 29 pixels, acts as a button except on level 14: x below
        // 29 toggles the character menu while the actor is idle, and x above 177 opens the bag
        // through the loading scene on level 0.
        if (currentLevel != 14 && sceneId == 3 && scrollPosY < 464 && (keysPressed & 0x100) != 0) {
            if (scrollPosX < 464 && destinationNode == actorNode) {
                menuOpen = !menuOpen;
                menuSelection = selectedChar;
                return;
            }
            if (scrollPosX > 2832 && currentLevel != 14) {
                returnScene = 3;
                sceneId = 8;
                flagBytes[8] = 1;
                savedLevel = currentLevel;
                nextLevel = 0;
                sceneId = 7;
                nextScene = 8;
                return;
            }
        }
        // Hover text is rebuilt each frame; the first node whose square holds the cursor wins.
        hoverLabel = "";
        int c = -1;
        // Nodes 0 to 3 are the characters' home nodes, used by placeActor(i, i), so only nodes
        // 4 and up can be walked to.
        for (int n = 4; n < StageMap.nodeCount; n++) {
            if (inRect(scrollPosX >> 4, scrollPosY >> 4, StageMap.posX[n] - (StageMap.nodeSize >> 1), StageMap.posY[n] - (StageMap.nodeSize >> 1), StageMap.nodeSize, StageMap.nodeSize)) {
                hoverLabel = "5 to Move here.";
                c = n;
                break;
            }
        }
        // During a character switch the hover label still shows, but no new walk or trigger
        // starts.
        if (pendingChar != -1)
            return;
        if ((keysPressed & 0x100) != 0 && c >= 0)
            setDestination(c);
        // A target under the cursor runs its trigger script on key 5 when that entry is not
        // negative, and its extents script on key 9 only while an item is held.
        hoverTarget = levelMap.findTouched(scrollPosX >> 4, scrollPosY >> 4);
        if (hoverTarget != -1) {
            if ((keysPressed & 0x100) != 0 &&
                levelMap.triggers[hoverTarget] >= 0)
                runScript(levelMap.triggers[hoverTarget]);
            if ((keysPressed & 0x1000) != 0) {
                if (heldItem == -1)
                    return;
                runScript(levelMap.extents[hoverTarget]);
            }
        }
    }

    public void updateDialogTick() {
        // Holding up or down is passed to the text box to scroll long text.
        if ((keysHeld & 0x2) != 0)
            fontHelper.scrollUp();
        if ((keysHeld & 0x40) != 0)
            fontHelper.scrollDown();
        // Key 5 moves to the next queued dialog; after the last one the queue is emptied and
        // dialogIndex returns to -1.
        if ((keysPressed & 0x100) != 0) {
            fontHelper.reinit();
            clearKeyEdges();
            dialogIndex++;
            if (dialogIndex >= dialogCount) {
                dialogIndex = -1;
                dialogCount = 0;
                return;
            }
            titleText = getStringById(dialogTitle[dialogIndex]);
            bodyText = fontHelper.wrapText(getStringById(dialogBody[dialogIndex]), 188);
        }
    }

    public void updatePlayScene() {
        // Covers a pending script whose actor already stands on its destination, since
        // updateActorMoves() re-runs scripts only at the end of a walk.
        if (pendingScript != -1 && actorNode == destinationNode) {
            runScript(pendingScript);
            pendingScript = -1;
        }
        if (menuOpen) {
            if ((keysPressed & 0x2) != 0)
                menuSelection--;
            if ((keysPressed & 0x40) != 0)
                menuSelection++;
            // Adding 4 before the modulo wraps -1 to 3 and 4 to 0.
            menuSelection = (menuSelection + 4) % 4;
            hoverLabel = getStringById(375 + menuSelection);
            if ((keysPressed & 0x100) != 0) {
                hoverLabel = "";
                // For a character on another level, the current one is sent home, the chosen one
                // becomes current at its home node, and its level loads through scene 7; when flag
                // 299 is 1, flags 61 and 62 are cleared on the way.
                if (actorLevel[menuSelection] != actorLevel[selectedChar]) {
                    placeActor(selectedChar, selectedChar);
                    selectedChar = menuSelection;
                    placeActor(selectedChar, selectedChar);
                    nextLevel = actorLevel[menuSelection];
                    sceneId = 7;
                    nextScene = 3;
                    if (flagBytes[299] == 1) {
                        flagBytes[62] = 0;
                        flagBytes[61] = 0;
                    }
                } else {
                    // Choosing the character already current just closes the menu.
                    if (selectedChar == menuSelection) {
                        menuOpen = false;
                        return;
                    }
                    // On the same level, an actor away from its home node walks home first and
                    // updateActorMoves() finishes the switch on arrival; otherwise the switch
                    // happens at once.
                    if (actorNode != selectedChar) {
                        pendingChar = menuSelection;
                        returnNode = actorNode;
                        setDestination(selectedChar);
                    } else {
                        selectedChar = menuSelection;
                        placeActor(selectedChar, selectedChar);
                        pendingChar = -1;
                    }
                }
                menuOpen = false;
            }
        } else if (dialogIndex == -1) {
            handleCursorInput();
        }
        updateCharsAndMoves();
        if (currentLevel == 14)
            updateFollowRoute();
        // Key 3 opens the bag like the top-right corner, except on level 14 or during a switch.
        if ((keysPressed & 0x400) != 0 && sceneId == 3 && currentLevel != 14 && pendingChar == -1) {
            returnScene = 3;
            sceneId = 8;
            flagBytes[8] = 1;
            savedLevel = currentLevel;
            nextLevel = 0;
            sceneId = 7;
            nextScene = 8;
        }
        // Key 1 toggles the character menu while the actor is idle.
        if ((keysPressed & 0x200) != 0 && currentLevel != 14 && destinationNode == actorNode) {
            menuOpen = !menuOpen;
            menuSelection = selectedChar;
        }
        // Key 0 leaves for scene 2 on level 1, saving first only on levels 4 to 17; the two sleeps
        // hold the game thread for two seconds.
        if ((keysPressed & 0x2000) != 0) {
            try {
                System.gc();
                Thread.sleep(500L);
                if (currentLevel >= 4 && currentLevel <= 17)
                    saveRecord(true);
                Thread.sleep(1500L);
            } catch (Exception ex) {}
            nextScene = 2;
            sceneId = 7;
            nextLevel = 1;
            // Each character is then marked as being on the level just left.
            for (int i = 0; i < 4; i++)
                actorLevel[i] = currentLevel;
            return;
        }
    }

    public void tickNoop() {}

    /**
     * Key 5 leaves this scene: sound stops, and scene 2 on level 1 loads through scene 7.
     */
    public void updateTitleScene() {
        if ((keysPressed & 0x100) != 0) {
            nextScene = 2;
            sceneId = 7;
            nextLevel = 1;
            soundManager.stopAndRelease();
            for (int i = 0; i < 4; i++)
                actorLevel[i] = currentLevel;
            return;
        }
    }

    /**
     * The key with bit 0x8, or key 3, goes back to the scene and level saved when the bag opened;
     * the cursor keeps working while no dialog is open.
     */
    public void updateBagScene() {
        if (((keysPressed & 0x8) != 0 || (keysPressed & 0x400) != 0) && returnScene != -1 && savedLevel != -1 && sceneId == 8) {
            nextScene = returnScene;
            sceneId = 7;
            nextLevel = savedLevel;
        } else if ((keysPressed & 0x8) != 0 && returnScene != -1 && savedLevel != -1) {
            nextScene = returnScene;
            sceneId = 7;
            nextLevel = savedLevel;
        }
        if (dialogIndex == -1)
            handleCursorInput();
    }

    /**
     * Turns the live key bits into this frame's edges. Worked: with held 0x100 and state 0x102,
     * pressed becomes 0x2, released 0, and held 0x102.
     */
    public void pollKeys() {
        // During a pause the snapshot is frozen, so a key still down afterwards counts as a new
        // press only if it was not held before the pause.
        if (pauseTicks > 0) {
            clearKeyEdges();
            pauseTicks--;
            return;
        }
        keysPressed = keysState & ~keysHeld;
        keysReleased = keysHeld & ~keysState;
        keysHeld = keysState;
    }

    public void tickEmpty() {}

    void updateColumnGame() {
        // Keys 4, 5 and 6 lower the left, middle and right column by one block, never below 1.
        if ((keysPressed & 0x4) != 0 && columnHeights[0] > 1)
            columnHeights[0]--;
        if ((keysPressed & 0x100) != 0 && columnHeights[1] > 1)
            columnHeights[1]--;
        if ((keysPressed & 0x20) != 0 && columnHeights[2] > 1)
            columnHeights[2]--;
        turnTimer--;
        // On every fifth frame of the countdown, from 995 down, one random column grows by 0, 1 or
        // 2 blocks, since nextInt() % 2 lies in -1..1.
        if (turnTimer % 5 == 0) {
            int i = Math.abs(random.nextInt()) % 3;
            columnHeights[i] = (short)(columnHeights[i] + random.nextInt() % 2 + 1);
            // A column passing 8 is capped, and script 119 runs at once.
            if (columnHeights[i] > 8) {
                columnHeights[i] = 8;
                runScript(119);
                return;
            }
        }
        // When the timer runs out, script 137 or 138 runs if flag 12 holds item 22 or 23, and 118
        // otherwise.
        if (turnTimer <= 0) {
            if (flagBytes[12] == 22) {
                runScript(137);
            } else if (flagBytes[12] == 23) {
                runScript(138);
            } else {
                runScript(118);
            }
            return;
        }
    }

    public void updateMenuScene() {
        levelMap.handleKeys(currentLevel);
    }

    /**
     * Key 0 runs script 117 at any time. On the player's turn key 5 steps the state 0 to 1 (die
     * stops), 1 to 2 (updateDice() applies the roll in this same call), and from 3 wraps to 0 to
     * spin again; on the opponent's turn it only leaves state 3.
     */
    public static final void updateDiceInput() {
        if (dialogIndex != -1)
            return;
        if ((keysPressed & 0x2000) != 0)
            runScript(117);
        if ((keysPressed & 0x100) != 0) {
            if (playerTurn) {
                puzzleState++;
                if (puzzleState > 3) {
                    puzzleState = 0;
                    puzzleTick = 0;
                }
            } else if (puzzleState == 3) {
                puzzleState = 0;
                puzzleTick = 0;
            }
        }
        updateDice();
    }

    void updateSlideGame() {
        if (puzzleState == 0) {
            turnTimer = 90;
            puzzleState = 1;
            // Solved layout: tileGrid[i % 3][i / 3] holds i + 1, so the first index runs fastest
            // and the empty cell ends at [2][2].
            for (int i = 0; i < 8; i++)
                this.tileGrid[i % 3][i / 3] = (short)(i + 1);
            this.tileGrid[2][2] = 0;
            this.cursorCol = 2;
            this.cursorRow = 2;
            return;
        }
        if (puzzleState == 1) {
            // The shuffle makes 90 random moves of the empty cell, one per frame, so the mixing is
            // seen on screen.
            if (turnTimer > 0) {
                // Draws until the direction differs from the previous one kept in puzzleTick; a
                // direction that would leave the board is turned back into the previous one and so
                // drawn again.
                byte dir = (byte)puzzleTick;
                while (dir == puzzleTick) {
                    dir = (byte)(Math.abs(random.nextInt()) % 4);
                    if ((this.cursorRow == 0 && dir == 0) || (this.cursorRow == 2 && dir == 2) || (this.cursorCol == 0 && dir == 1) || (this.cursorCol == 2 && dir == 3))
                        dir = (byte)puzzleTick;
                }
                moveCursorOnBoard(dir);
                puzzleTick = dir;
                turnTimer--;
                return;
            }
            puzzleState = 2;
            return;
        }
        if (puzzleState == 2) {
            // Each key slides the tile on the far side of the empty cell in the key's direction:
            // left takes the tile from the raised first index, right from the lowered one, up from
            // the raised second index, down from the lowered one.
            if ((keysPressed & 0x4) != 0)
                moveCursorOnBoard((byte)2);
            if ((keysPressed & 0x20) != 0)
                moveCursorOnBoard((byte)0);
            if ((keysPressed & 0x2) != 0)
                moveCursorOnBoard((byte)3);
            if ((keysPressed & 0x40) != 0)
                moveCursorOnBoard((byte)1);
            if ((keysPressed & 0x2000) != 0)
                runScript(122);
            // Compares the eight tiles with the solved layout each frame; a match runs script 121.
            int c = 1;
            for (int i = 0; i < 8; i++) {
                if (this.tileGrid[i % 3][i / 3] != i + 1)
                    c = 0;
            }
            if (c != 0) {
                runScript(121);
                return;
            }
        }
    }

    /**
     * Mirrors flag 12 each frame; values from 0 up pick the held-item sprite from itemSpriteIds,
     * placed at (173, 173).
     */
    public void updateHeldItem() {
        heldItem = flagBytes[12];
        if (heldItem >= 0 && heldItem <= 25)
            heldItemSprite.reset(itemSpriteIds[heldItem], 173, 173);
    }

    static {
        // Default state before any canvas exists: scene 1, no dialog, no pending targets (-1) and
        // no key bits.
        frameCounter = 0L;
        statusText = "";
        sceneId = 1;
        returnScene = -1;
        nextScene = -1;
        pendingLevel = -1;
        hoverLabel = "";
        started = false;
        firstFrame = true;
        paused = false;
        gcCounter = 0;
        mapTarget = 0;
        fontHelper = new TextBox();
        lastRoute = -1;
        routeStep = -1;
        levelMap = new StageMap();
        currentLevel = -1;
        nextLevel = -1;
        savedLevel = -1;
        nodeFlags = new int[20];
        tickCounter = 10L;
        tickBase = 0L;
        lastTickA = 0L;
        dialogKey = "";
        startTime = 0L;
        lastRenderTime = 0L;
        rendering = false;
        screenGraphics = null;
        backGraphics = null;
        soundManager = null;
        mapTargetSave = 0;
        // Item number n uses entry n as its sprite id.
        itemSpriteIds = new int[] { 6, 19, 11, 12, 5, 20, 2, 4, 16, 14, 15, 13, 18, 17, 8, 0, 
                15, 1, 3, 21, 7, 10, 142, 143 };
        gridX = new int[25];
        heldItem = -1;
        gridNodes = new int[25][1];
        pauseTicks = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysState = 0;
        keysHeld = 0;
        loadingTicks = 0;
        palette = new int[] { 0, 16777215, 16711680, 65280, 255, 986895, 15790320, 11184810, 16750882, 39423 };
        flagBytes = new byte[400];
        pendingScript = -1;
        scriptEntry = new short[200];
        // The script program read by runScript(): sections open with the 10000 marker and are
        // numbered by order, and opcode 1 stops execution.
        scriptCode = new short[] { 
                10000, 6, 2, 1, 10000, 5, 1, 0, 5, 4, 
                1, 1, 10000, 2, 3, 0, 7, 202, 7, 203, 
                2, 6, 22, 1, 16, 312, 1, 1, 4, 312, 
                2, 2, 4, 312, 3, 3, 4, 312, 0, 0, 
                4, 202, 7, 203, 3, 6, 4, 14, 1, 10000, 
                5, 12, 0, 1, 10000, 302, -1, 11, 4, 400, 
                313, 11, 1, 310, -1, 175, 176, 5, 22, 0, 
                300, 0, 1, 10000, 302, -1, 4, 5, 400, 313, 
                4, 0, 1, 310, -1, 171, 172, 5, 23, 0, 
                5, 25, 0, 300, 1, 1, 10000, 302, -1, 11, 
                5, 400, 313, 11, 0, 1, 2, 12, 6, 1, 
                1, 5, 20, 0, 5, 21, 1, 5, 22, 3, 
                5, 12, -1, 1, 10000, 304, 2, 1, 1, 302, 
                -1, 9, 5, 400, 313, 9, 0, 1, 11, 12, 
                0, 1, 1, 5, 26, 0, 5, 27, 1, 5, 
                12, -1, 1, 10000, 5, 12, 1, 1, 10000, 302, 
                -1, 10, 5, 400, 313, 10, 0, 1, 2, 12, 
                1, 1, 1, 10, 27, 0, 1, 1, 5, 24, 
                3, 5, 12, -1, 5, 301, 0, 1, 10000, 302, 
                -1, 4, 9, 302, -1, 0, 5, 400, 313, 4, 
                0, 1, 5, 32, 0, 300, 6, 1, 10000, 302, 
                -1, 10, 5, 400, 313, 10, 0, 1, 304, 3, 
                1, 1, 202, 7, 203, 3, 6, 5, 311, 5, 
                5, 1, 10000, 5, 12, 6, 1, 10000, 304, 3, 
                1, 1, 302, -1, 4, 5, 400, 313, 4, 0, 
                1, 202, 7, 203, 3, 6, 4, 311, 10, 4, 
                1, 10000, 302, -1, 1, 5, 400, 313, 1, 0, 
                1, 202, 7, 203, 3, 6, 4, 311, 12, 4, 
                1, 10000, 304, 2, 1, 1, 302, -1, 12, 5, 
                400, 313, 12, 0, 1, 2, 12, 4, 1, 1, 
                10, 28, 0, 1, 1, 5, 29, 3, 5, 12, 
                -1, 5, 28, 0, 5, 37, 0, 5, 38, 0, 
                5, 36, 2, 1, 10000, 0, 1, 10000, 303, 3, 
                1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 
                1, 310, -1, 259, 260, 5, 39, 0, 5, 40, 
                0, 300, 2, 1, 10000, 302, -1, 12, 5, 400, 
                313, 12, 0, 1, 202, 7, 203, 3, 6, 6, 
                311, 14, 6, 1, 10000, 302, -1, 11, 5, 400, 
                313, 11, 0, 1, 310, -1, 179, 180, 1, 10000, 
                302, -1, 0, 5, 400, 313, 0, 0, 1, 310, 
                -1, 177, 178, 1, 10000, 5, 12, 2, 1, 10000, 
                5, 12, 19, 1, 10000, 5, 12, 5, 1, 10000, 
                5, 12, 15, 1, 10000, 5, 12, 17, 1, 10000, 
                5, 12, 18, 1, 10000, 5, 12, 7, 1, 10000, 
                5, 12, 4, 1, 10000, 5, 12, 20, 1, 10000, 
                5, 12, 14, 1, 10000, 5, 342, 1, 310, -1, 
                273, 299, 1, 10000, 5, 12, 21, 1, 10000, 5, 
                12, 2, 1, 10000, 5, 12, 3, 1, 10000, 5, 
                12, 11, 1, 10000, 5, 12, 9, 1, 10000, 5, 
                12, 16, 1, 10000, 5, 12, 8, 1, 10000, 5, 
                12, 12, 1, 10000, 5, 12, 5, 1, 10000, 302, 
                -1, 4, 5, 400, 313, 4, 0, 1, 2, 333, 
                1, 13, 310, -1, 189, 190, 310, 1, 189, 191, 
                310, 2, 189, 192, 1, 202, 7, 203, 3, 6, 
                8, 311, 4, 8, 1, 10000, 302, -1, 4, 5, 
                400, 313, 4, 0, 1, 2, 12, 17, 1, 1, 
                5, 333, 1, 310, -1, 193, 194, 5, 12, -1, 
                1, 10000, 202, 7, 203, 3, 6, 8, 1, 10000, 
                302, -1, 14, 5, 400, 313, 14, 0, 1, 202, 
                7, 203, 3, 6, 5, 311, 12, 5, 1, 10000, 
                302, -1, 10, 5, 400, 313, 10, 0, 1, 310, 
                -1, 185, 186, 5, 350, 1, 1, 10000, 304, 3, 
                1, 1, 302, -1, 7, 5, 400, 313, 7, 0, 
                1, 2, 44, 0, 1, 1, 2, 350, 1, 1, 
                1, 310, -1, 265, 266, 5, 50, 0, 5, 49, 
                0, 5, 52, 2, 5, 57, 1, 5, 55, 2, 
                1, 10000, 304, 3, 1, 1, 302, -1, 7, 5, 
                400, 313, 7, 0, 1, 310, -1, 267, 196, 5, 
                52, 0, 5, 51, 0, 5, 54, 2, 5, 53, 
                1, 1, 10000, 304, 3, 1, 1, 302, -1, 7, 
                5, 400, 313, 7, 0, 1, 10, 48, 0, 5, 
                310, -1, 267, 196, 1, 202, 7, 203, 3, 6, 
                7, 311, 5, 7, 1, 10000, 304, 2, 1, 1, 
                302, -1, 6, 5, 400, 313, 6, 0, 1, 2, 
                12, 5, 1, 1, 10, 54, 0, 1, 1, 302, 
                -1, 6, 5, 400, 313, 6, 0, 1, 5, 48, 
                1, 5, 12, -1, 5, 305, 0, 1, 10000, 302, 
                -1, 3, 5, 400, 313, 3, 0, 1, 310, -1, 
                181, 182, 1, 10000, 310, -1, 187, 188, 1, 10000, 
                310, -1, 183, 184, 1, 10000, 302, -1, 6, 5, 
                400, 313, 6, 0, 1, 202, 7, 203, 3, 6, 
                6, 311, 7, 6, 1, 10000, 302, -1, 1, 5, 
                400, 313, 1, 0, 1, 310, -1, 271, 272, 5, 
                59, 0, 5, 60, 0, 300, 17, 1, 10000, 302, 
                -1, 12, 5, 400, 313, 12, 0, 1, 310, -1, 
                197, 198, 1, 10000, 302, -1, 8, 5, 400, 313, 
                8, 0, 1, 310, -1, 199, 200, 1, 10000, 
                302, -1, 6, 5, 400, 313, 6, 0, 1, 310, 
                -1, 255, 256, 5, 33, 0, 300, 19, 1, 10000, 
                302, -1, 9, 5, 400, 313, 9, 0, 1, 310, 
                -1, 257, 258, 5, 29, 0, 300, 5, 1, 10000, 
                302, -1, 7, 5, 400, 313, 7, 0, 1, 310, 
                -1, 263, 264, 5, 44, 0, 300, 3, 1, 10000, 
                304, 2, 1, 1, 2, 12, 2, 1, 1, 5, 
                304, 3, 5, 303, 0, 5, 302, 0, 5, 12, 
                -1, 1, 10000, 304, 2, 1, 1, 2, 12, 3, 
                1, 1, 5, 304, 3, 5, 303, 0, 5, 302, 
                0, 5, 12, -1, 1, 10000, 0, 1, 10000, 2, 
                28, 0, 14, 302, -1, 12, 5, 400, 313, 12, 
                0, 1, 310, -1, 273, 53, 1, 302, -1, 12, 
                5, 400, 313, 12, 0, 1, 202, 7, 203, 3, 
                6, 5, 311, 1, 5, 1, 10000, 302, -1, 4, 
                5, 400, 313, 4, 0, 1, 202, 7, 203, 3, 
                6, 6, 311, 4, 6, 2, 299, 0, 6, 5, 
                62, 0, 5, 61, 0, 1, 10000, 302, -1, 9, 
                5, 400, 313, 9, 0, 1, 202, 7, 203, 3, 
                6, 9, 311, 4, 9, 2, 299, 0, 6, 5, 
                61, 0, 5, 62, 0, 1, 10000, 302, -1, 4, 
                5, 400, 313, 4, 0, 1, 202, 7, 203, 3, 
                6, 8, 311, 9, 8, 1, 10000, 302, -1, 34, 
                5, 400, 313, 34, 0, 1, 202, 7, 203, 3, 
                6, 10, 311, 4, 10, 1, 10000, 302, -1, 7, 
                5, 400, 313, 7, 0, 1, 5, 76, 2, 5, 
                77, 1, 2, 299, 1, 6, 5, 76, 0, 5, 
                77, 0, 202, 7, 203, 3, 6, 11, 311, 5, 
                11, 1, 10000, 302, -1, 5, 5, 400, 313, 5, 
                0, 1, 202, 7, 203, 3, 6, 10, 311, 7, 
                10, 1, 10000, 302, -1, 6, 5, 400, 313, 6, 
                0, 1, 202, 7, 203, 3, 6, 12, 311, 7, 
                12, 1, 10000, 302, -1, 7, 5, 400, 313, 7, 
                0, 1, 202, 7, 203, 3, 6, 10, 311, 6, 
                10, 1, 10000, 302, -1, 0, 5, 400, 313, 0, 
                0, 1, 310, 7, 204, 208, 5, 299, 1, 1, 
                10000, 304, 3, 1, 1, 302, -1, 19, 5, 400, 
                313, 19, 0, 1, 302, -1, -1, 1, 1, 2, 
                12, 15, 1, 1, 5, 65, 0, 5, 66, 2, 
                5, 67, 1, 300, 11, 5, 12, 11, 310, -1, 
                93, 94, 1, 10000, 302, -1, 8, 5, 400, 313, 
                8, 0, 1, 310, -1, 211, 212, 1, 10000, 
                302, -1, 8, 5, 400, 313, 8, 0, 1, 310, 
                -1, 211, 212, 1, 10000, 1, 10000, 302, -1, 
                20, 5, 400, 313, 20, 0, 1, 310, 0, 219, 
                220, 1, 10000, 302, -1, 23, 5, 400, 313, 
                23, 0, 1, 5, 75, 0, 5, 74, 0, 300, 
                9, 1, 10000, 302, -1, 21, 5, 400, 313, 21, 
                0, 1, 10, 332, 0, 5, 310, 7, 273, 229, 
                1, 310, 7, 273, 230, 1, 10000, 302, -1, 10, 
                5, 400, 313, 10, 0, 1, 310, 4, 273, 295, 
                5, 334, 1, 1, 10000, 302, -1, 17, 5, 400, 
                313, 17, 0, 1, 310, -1, 221, 222, 1, 10000, 
                302, -1, 5, 5, 400, 313, 5, 0, 1, 310, 
                -1, 223, 224, 1, 10000, 302, -1, 5, 5, 400, 
                313, 5, 0, 1, 310, -1, 225, 226, 1, 10000, 
                302, -1, 5, 5, 400, 313, 5, 0, 1, 310, 
                -1, 225, 228, 1, 10000, 302, -1, 9, 5, 400, 
                313, 9, 0, 1, 2, 336, 1, 5, 310, -1, 
                273, 242, 1, 2, 338, 1, 5, 310, -1, 273, 
                241, 1, 202, 7, 203, 3, 6, 15, 311, 0, 
                15, 1, 10000, 1, 10000, 302, -1, 8, 5, 400, 
                313, 8, 0, 1, 202, 7, 203, 3, 6, 13, 
                311, 0, 13, 1, 10000, 302, -1, 0, 5, 400, 
                313, 0, 0, 1, 202, 7, 203, 3, 6, 10, 
                311, 8, 10, 1, 10000, 302, -1, 4, 5, 400, 
                313, 4, 0, 1, 202, 7, 203, 3, 6, 9, 
                311, 34, 9, 1, 10000, 202, 7, 203, 3, 6, 
                10, 311, 0, 10, 1, 10000, 304, 3, 1, 1, 
                302, -1, 7, 5, 400, 313, 7, 0, 1, 202, 
                7, 203, 3, 6, 14, 311, 0, 14, 1, 10000, 
                302, -1, 0, 5, 400, 313, 0, 0, 1, 202, 
                7, 203, 3, 6, 13, 311, 7, 13, 1, 10000, 
                302, -1, 21, 5, 400, 313, 21, 0, 1, 10, 
                334, 1, 12, 5, 343, 0, 5, 344, 0, 5, 
                345, 1, 5, 346, 2, 202, 7, 203, 3, 6, 
                16, 311, 0, 16, 1, 10000, 302, -1, 0, 5, 
                400, 313, 0, 0, 1, 202, 7, 203, 3, 6, 
                15, 311, 21, 15, 1, 10000, 302, -1, 12, 5, 
                400, 313, 12, 0, 1, 202, 7, 203, 3, 6, 
                17, 311, 12, 17, 1, 10000, 302, -1, 12, 5, 
                400, 313, 12, 0, 1, 202, 7, 203, 3, 6, 
                16, 311, 12, 16, 10, 339, 4, 4, 310, -1, 
                273, 311, 1, 10000, 302, -1, 10, 5, 400, 313, 
                10, 0, 1, 202, 7, 203, 3, 6, 12, 311, 
                9, 12, 1, 10000, 302, -1, 25, 5, 400, 313, 
                25, 0, 1, 10, 340, 0, 8, 310, 9, 2, 
                288, 400, 304, 1, 1, 1, 5, 340, 1, 10, 
                340, 1, 9, 202, 7, 203, 9, 6, 18, 5, 
                340, 0, 1, 10000, 302, -1, 13, 5, 400, 313, 
                13, 0, 1, 10, 330, 0, 5, 310, 5, 213, 
                214, 1, 310, 5, 215, 216, 1, 10000, 302, -1, 
                22, 5, 400, 313, 22, 0, 1, 10, 335, 1, 
                5, 310, 8, 234, 238, 1, 310, 8, 234, 235, 
                5, 335, 1, 1, 10000, 2, 12, 16, 1, 1, 
                302, -1, 22, 5, 400, 313, 22, 0, 1, 5, 
                12, -1, 5, 316, 0, 5, 335, 1, 5, 336, 
                1, 310, 8, 234, 239, 310, 8, 234, 240, 5, 
                112, 2, 1, 10000, 302, -1, 13, 5, 400, 313, 
                13, 0, 1, 2, 12, 12, 1, 1, 302, -1, 
                -1, 5, 400, 313, 6, 0, 1, 5, 12, -1, 
                5, 312, 0, 300, 7, 5, 330, 1, 5, 307, 
                3, 310, -1, 217, 218, 5, 65, 2, 1, 10000, 
                302, -1, 15, 5, 400, 313, 15, 0, 1, 10, 
                150, 0, 5, 310, 6, 273, 384, 1, 10, 150, 
                1, 5, 310, 6, 273, 244, 1, 10, 150, 2, 
                5, 310, 6, 273, 247, 1, 10, 150, 3, 18, 
                10, 338, 1, 5, 310, -1, 273, 253, 1, 310, 
                -1, 273, 249, 310, -1, 273, 251, 1, 10000, 1, 
                10000, 302, -1, 15, 5, 400, 313, 15, 0, 1, 
                10, 12, 18, 37, 5, 328, 1, 5, 12, -1, 
                5, 318, 0, 17, 150, 1, 10, 150, 3, 16, 
                5, 329, 1, 310, 6, 273, 248, 310, 6, 273, 
                249, 310, 6, 273, 251, 1, 310, 6, 273, 383, 
                1, 10, 12, 7, 41, 5, 12, -1, 5, 307, 
                0, 17, 150, 2, 10, 150, 3, 20, 5, 329, 
                1, 310, -1, 273, 246, 310, 6, 273, 382, 310, 
                6, 273, 249, 310, 6, 273, 251, 1, 310, -1, 
                273, 246, 310, 6, 273, 247, 1, 1, 10000, 304, 
                1, 1, 1, 302, -1, 14, 5, 400, 313, 14, 
                0, 1, 2, 329, 1, 5, 310, -2, 273, 250, 
                1, 10, 341, 0, 7, 310, -2, 273, 251, 5, 
                341, 1, 10, 341, 1, 9, 202, 7, 203, 11, 
                6, 19, 5, 341, 0, 1, 10000, 1, 10000, 1, 
                10000, 303, -1, 1, 1, 302, -1, 11, 5, 400, 
                313, 11, 0, 1, 310, -1, 261, 262, 5, 43, 
                0, 300, 18, 1, 10000, 304, -1, 1, 1, 11, 
                12, 11, 1, 1, 302, -1, 21, 5, 400, 313, 
                21, 0, 1, 5, 12, -1, 5, 311, 0, 300, 
                16, 5, 332, 1, 310, 7, 273, 231, 1, 10000, 
                302, -1, 44, 5, 400, 313, 44, 0, 1, 5, 
                95, 0, 300, 12, 1, 10000, 302, -1, 11, 5, 
                400, 313, 11, 0, 1, 5, 101, 0, 5, 100, 
                0, 300, 20, 1, 10000, 302, -1, 4, 5, 400, 
                313, 4, 0, 1, 5, 103, 0, 5, 102, 0, 
                300, 14, 1, 10000, 304, 3, 1, 1, 302, -1, 
                7, 5, 400, 313, 7, 0, 1, 12, 12, 14, 
                21, 5, 12, -1, 5, 314, 0, 300, 13, 5, 
                106, 1, 5, 104, 0, 5, 105, 0, 310, -1, 
                273, 297, 1, 10000, 310, -1, 273, 296, 1, 10000, 
                310, 9, 278, 286, 5, 340, 2, 300, 15, 202, 
                7, 203, 3, 6, 10, 311, 25, 10, 1, 10000, 
                310, 9, 278, 287, 202, 7, 203, 3, 6, 10, 
                311, 25, 10, 1, 10000, 310, -1, 273, 281, 310, 
                6, 273, 282, 310, 6, 273, 280, 5, 341, 2, 
                5, 338, 1, 202, 7, 203, 3, 6, 13, 311, 
                14, 13, 1, 10000, 310, -1, 279, 283, 5, 341, 
                1, 202, 7, 203, 3, 6, 13, 311, 14, 13, 
                1, 10000, 310, -1, 273, 289, 401, 202, 7, 203, 
                3, 6, 13, 311, 7, 13, 5, 312, 0, 5, 
                12, -1, 2, 330, 1, 3, 5, 95, 3, 1, 
                10000, 310, -1, 278, 291, 310, -1, 278, 292, 5, 
                342, 2, 5, 108, 2, 5, 109, 1, 202, 7, 
                203, 3, 6, 16, 311, 14, 16, 1, 10000, 310, 
                -1, 279, 293, 202, 7, 203, 3, 6, 16, 311, 
                14, 16, 1, 10000, 304, 0, 1, 1, 10, 342, 
                2, 5, 310, -1, 273, 294, 1, 302, -1, 14, 
                5, 400, 313, 14, 0, 1, 2, 342, 1, 5, 
                310, -1, 273, 290, 1, 5, 342, 1, 202, 7, 
                203, 10, 6, 21, 5, 342, 1, 1, 10000, 302, 
                -1, 8, 5, 400, 313, 8, 0, 1, 310, 4, 
                273, 298, 1, 10000, 202, 7, 203, 2, 6, 2, 
                1, 10000, 202, 7, 203, 2, 6, 3, 1, 10000, 
                202, 7, 203, 2, 6, 23, 1, 10000, 202, 7, 
                203, 0, 1, 10000, 2, 1, 1, 10, 5, 1, 
                1, 5, 200, 1, 5, 201, 0, 1, 5, 1, 
                0, 5, 200, 0, 5, 201, 1, 1, 10000, 2, 
                2, 1, 10, 5, 2, 1, 5, 202, 1, 5, 
                203, 0, 1, 5, 2, 0, 5, 202, 0, 5, 
                203, 1, 1, 10000, 202, 7, 203, 2, 6, 1, 
                1, 10000, 303, -1, 1, 1, 302, -1, 19, 5, 
                400, 313, 19, 0, 1, 300, 22, 310, -1, 300, 
                301, 5, 114, 0, 5, 113, 0, 1, 10000, 303, 
                -1, 1, 1, 302, -1, 13, 5, 400, 313, 13, 
                0, 1, 300, 23, 310, -1, 300, 302, 5, 116, 
                0, 5, 115, 0, 1, 10000, 2, 347, 1, 3, 
                5, 12, 22, 2, 347, 0, 4, 310, -1, 303, 
                304, 1, 10000, 2, 348, 1, 3, 5, 12, 23, 
                2, 348, 0, 4, 310, -1, 303, 305, 1, 10000, 
                302, 1, 14, 5, 400, 313, 14, 0, 1, 10, 
                12, 22, 7, 202, 7, 203, 11, 6, 19, 1, 
                10, 12, 23, 7, 202, 7, 203, 11, 6, 19, 
                1, 1, 10000, 10, 348, 1, 3, 5, 117, 2, 
                5, 12, -1, 5, 347, 1, 310, -1, 303, 304, 
                202, 7, 203, 3, 6, 13, 311, 14, 13, 1, 
                10000, 10, 347, 1, 3, 5, 117, 2, 5, 12, 
                -1, 5, 348, 1, 310, -1, 303, 305, 202, 7, 
                203, 3, 6, 13, 311, 14, 13, 1, 10000, 302, 
                -1, 4, 5, 400, 313, 4, 0, 1, 310, -1, 
                273, 254, 300, 8, 5, 93, 0, 5, 92, 0, 
                1, 10000, 304, 1, 1, 1, 302, -1, 10, 5, 
                400, 313, 10, 0, 1, 10, 12, 8, 12, 310, 
                -1, 273, 306, 5, 12, -1, 5, 308, 0, 13, 
                339, 10, 12, 9, 12, 310, -1, 273, 307, 5, 
                12, -1, 5, 309, 0, 13, 339, 10, 12, 19, 
                12, 310, -1, 273, 308, 5, 12, -1, 5, 319, 
                0, 13, 339, 10, 12, 20, 12, 310, -1, 273, 
                309, 5, 12, -1, 5, 320, 0, 13, 339, 10, 
                339, 4, 16, 310, -1, 273, 310, 5, 111, 2, 
                5, 110, 1, 5, 346, 0, 5, 345, 0, 1, 
                10000, 2, 340, 1, 17, 310, 0, 273, 312, 310, 
                4, 273, 313, 310, 0, 273, 314, 5, 340, 1, 
                400, 1, 202, 7, 203, 14, 6, 26, 1, 10000, 
                15, 202, 7, 203, 3, 1, 10000, 16, 312, 1, 
                1, 4, 312, 2, 2, 4, 312, 3, 3, 4, 
                312, 0, 0, 4, 202, 7, 203, 3, 6, 4, 
                14, 1, 10000, 5, 1, 1, 5, 200, 1, 5, 
                201, 0, 202, 7, 203, 1, 6, 20, 314, 1, 
                10000, 5, 1, 0, 5, 200, 0, 5, 201, 1, 
                202, 7, 203, 1, 6, 20, 1, 10000, 10, 341, 
                0, 10, 5, 341, 1, 5, 120, 0, 5, 121, 
                1, 1, 10, 341, 1, 10, 5, 341, 2, 5, 
                121, 0, 5, 122, 1, 1, 10, 341, 2, 10, 
                5, 341, 3, 5, 122, 0, 202, 7, 203, 2, 
                6, 1, 1, 1
        };
        cueA = 0;
        scriptOp = 0;
        scriptArg1 = 0;
        scriptArg2 = 0;
        scriptArg3 = 0;
        scriptPc = 0;
        cueB = 0;
        scrollX = 0;
        scrollPosX = 0;
        scrollPosY = 0;
        holdCount = 0;
        cursor = new Sprite();
        hoverTarget = 0;
        chaserSprite = 4;
        selectedChar = 0;
        moveState = 0;
        charSprites = new SpriteSheet(10, "chars/");
        actors = new AnimatedSprite[4];
        actorX = new int[4];
        actorY = new int[4];
        actorLevel = new int[4];
        mapSprite = null;
        boardSprite = null;
        bagSprite = null;
        iconSprites = new AnimatedSprite[11];
        menuOpen = false;
        menuSelection = 0;
        pendingChar = -1;
        returnNode = -1;
        // Must be set before the dialog arrays below are sized from it.
        MAX_STACK = 10;
        titleText = "";
        bodyText = "";
        dialogSpeaker = new int[MAX_STACK];
        dialogTitle = new int[MAX_STACK];
        dialogBody = new int[MAX_STACK];
        dialogIndex = -1;
        dialogCount = 0;
        columnHeights = new short[3];
    }
}
