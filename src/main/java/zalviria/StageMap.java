/*
 * Loads and draws one level's scene objects and navigation graph from the resource x.scf. load
 * fills parallel per-object arrays, reads the graph into the static posX, posY and links, creates
 * AnimatedSprites for sprite objects and sets up actors and level-specific state on the canvas
 * class. draw renders the visible objects on each call, taking flags from the shared flag bytes
 * where an object names one. findTouched, moveSelection and handleKeys choose selectable objects
 * by pointer or keys, and handleKeys runs the chosen trigger script. The static loopIndex is
 * reused as a counter by several methods, and draw also uses it to hold the text alignment.
 */
package zalviria;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class StageMap {
    public static final boolean DEBUG = false;

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_RECT = 2;
    public static final int TYPE_SPRITE = 0;
    public static final int TYPE_TRIANGLE = 4;
    public static final int TYPE_LINE = 3;
    public static final int FLAG_VISIBLE = 1;
    public static final int FLAG_SELECTABLE = 2;
    public static final int RECT_FILLED = 1;
    public static final int ALIGN_CODE_LEFT = 2;
    public static final int FLAG_ALT_LAYER = 4;

    public static Graphics graphics = null;
    public int[] xs = null;
    public int[] ys = null;
    public static int selectedIndex = 0;
    public int[] types;
    public int[] flags;
    /**
     * A nonzero entry makes draw copy that entry of the shared flag bytes into flags on each call;
     * 0 keeps the loaded flags.
     */
    public int[] flagIndices;
    public int[] frameIds;
    /**
     * For rectangles these are sizes, for lines and triangles they are the second point's x and y,
     * and for text widths is an alignment code while heights is passed to wrapText.
     */
    public int[] widths;
    public int[] heights;
    public int[] colors;
    /**
     * extents and triggers also hold the third triangle vertex's y and x; for other types triggers
     * is the script run on selection.
     */
    public int[] extents;
    public int[] triggers;
    public int[] textIds;
    public int count = 0;
    /**
     * Index of the key-selected object, or -1 for none; load sets it to the first selectable
     * object whose flag index is 0.
     */
    public int selection = -1;
    public int lastIndex = -1;
    public static int loopIndex = 0;
    public AnimatedSprite[] sprites = null;
    public int pendingIndex = -1;
    /**
     * Bytes consumed from x.scf, used to work out the skip to a level's data.
     */
    private static int readOffset;

    // Navigation graph: node positions, per-node data and pairwise link distances
    public static byte[] dataBytes;
    public static int nodeSize = 14;
    public static short[] posX;
    public static short[] posY;
    /**
     * Symmetric matrix of link weights between graph nodes, with -1 where no link exists.
     */
    public static int[][] links;
    public static int nodeCount;

    /**
     * Expects y0 <= y1 <= y2. Each row spans from edge 0-1, or edge 1-2 below y1, to edge 0-2.
     * With (0,0) and (10,10), dx1 is 2560/11 = 232, so row 5 starts at 232*5>>8 = 4. Rows y1 and
     * y2 are not drawn by their loops.
     */
    void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int color) {
        // edge slopes in 8-bit fixed point
        int dx1 = ((x1 - x0) << 8) / (y1 - y0 + 1);
        int dx2 = ((x2 - x1) << 8) / (y2 - y1 + 1);
        int dx3 = ((x2 - x0) << 8) / (y2 - y0 + 1);

        g.setColor(color);

        for (int y = y0; y < y1; ++y) {
            g.drawLine(x0 + (dx1 * (y - y0) >> 8), y, x0 + (dx3 * (y - y0) >> 8), y);
        }

        for (int y = y1; y < y2; ++y) {
            g.drawLine(x1 + (dx2 * (y - y1) >> 8), y, x0 + (dx3 * (y - y0) >> 8), y);
        }
    }

    /**
     * The lowest-index selectable object whose rectangle holds the point wins, and its label
     * becomes the hover label. In scene 8, string 44 is appended on a new line. Returns -1 when
     * nothing matches.
     */
    public int findTouched(int x, int y) {
        for (loopIndex = 0; loopIndex < count; loopIndex++) {
            if ((flags[loopIndex] & FLAG_SELECTABLE) != 0 && MoominGameCanvas.inRect(x, y, xs[loopIndex], ys[loopIndex], widths[loopIndex], heights[loopIndex])) {
                if (textIds[loopIndex] != -1) {
                    MoominGameCanvas.hoverLabel = MoominGameCanvas.getStringById(textIds[loopIndex]);
                    if (MoominGameCanvas.sceneId == 8) {
                        MoominGameCanvas.hoverLabel = new StringBuffer().append(MoominGameCanvas.hoverLabel).append("\n").append(MoominGameCanvas.getStringById(44)).toString();
                    }
                }
                return loopIndex;
            }
        }
        return -1;
    }

    /**
     * Steps forward or back from selection, wrapping at both ends and skipping unselectable
     * objects, so with count 5 and selection 4 a forward move gives 0. At least one object must be
     * selectable and selection must not be -1, which handleKeys ensures, for the loop to end.
     */
    public int moveSelection(boolean change) {
        if (change) {
            selectedIndex = selection + 1;
        } else {
            selectedIndex = selection - 1;
        }
        if (selectedIndex == count) {
            selectedIndex = 0;
        }
        if (selectedIndex == -1) {
            selectedIndex = count - 1;
        }
        while ((flags[selectedIndex] & StageMap.FLAG_SELECTABLE) == 0) {
            if (change) {
                selectedIndex++;
            } else {
                selectedIndex--;
            }
            if (change) {
                if (selectedIndex == count) {
                    selectedIndex = 0;
                }
            } else if (selectedIndex == -1) {
                selectedIndex = count - 1;
            }
        }
        return selectedIndex;
    }

    /**
     * Drops this level's arrays and the static graph. releaseUnused then frees cached scene images
     * except one holding image id 3.
     */
    public void release() {
        types = null;
        flags = null;
        xs = null;
        ys = null;
        frameIds = null;
        widths = null;
        heights = null;
        colors = null;
        triggers = null;
        textIds = null;
        flagIndices = null;
        extents = null;

        posX = null;
        posY = null;
        links = null;
        dataBytes = null;
        loopIndex = 0;

        for (; loopIndex < count; loopIndex++) {
            sprites[loopIndex] = null;
        }

        sprites = null;
        MoominGameCanvas.instance.sceneSprites.releaseUnused();
        System.gc();
    }

    /**
     * Turns 12-bit 0x0RGB into 24-bit RGB with each nibble in the high half of its byte. 0x0F80
     * gives r 0xF00000 and g 0x8000, so the result is 0xF08000, and white 0x0FFF gives 0xF0F0F0.
     */
    public int toRgb(short c) {
        int r = (c & 3840) >> 8;
        int g = c & 240;
        int b = c & 15;
        r = r << 4 << 16;
        g <<= 8;
        b <<= 4;
        return r | g | b;
    }

    /**
     * Layout after the level offset: u16 object count, 24 bytes per object (twelve u16 fields), a
     * node-count byte, five bytes per node, an edge-count byte and two node bytes per edge. Any
     * exception returns with the level partly loaded.
     */
    public void load(int level) {
        MoominGameCanvas.instance.sceneSprites.releaseUnused();
        int levelOffset = 0;

        try {
            InputStream in;
            try {
                in = this.getClass().getResourceAsStream("x.scf");
                if (in == null) {
                    throw new Exception("File Does Not Exist");
                }
            } catch (Exception e) {
                return;
            }

            // header: table of per-level data offsets
            readOffset = 0;
            // The first u16 is read and ignored, and the offset table follows, so level n's entry
            // is at byte 2 + 2n.
            readUnsignedShort(in);
            readOffset += level * 2;
            in.skip(level * 2);
            levelOffset = readUnsignedShort(in);
            // Skips from the current position to the level's data, e.g. offset 40 with readOffset
            // 6 skips 34 bytes. A buffered stream may skip less per call, so it is called until done.
            for (long left = levelOffset - readOffset; left > 0; left -= in.skip(left)) {
            }
            readOffset = levelOffset;
            count = readUnsignedShort(in);
            // Level 1 arrays get one extra entry that the file never fills. Its type stays 0,
            // which is TYPE_SPRITE, and its flags stay 0, so it is never drawn or selected. It
            // still gets an AnimatedSprite for animation 0 because count is raised again while
            // sprites are made.
            if (level == 1) {
                ++count;
            }

            types = new int[count];
            flags = new int[count];
            xs = new int[count];
            ys = new int[count];
            frameIds = new int[count];
            widths = new int[count];
            heights = new int[count];
            colors = new int[count];
            triggers = new int[count];
            textIds = new int[count];
            flagIndices = new int[count];
            extents = new int[count];
            selection = -1;
            if (level == 1) {
                --count;
            }

            for (int i = 0; i < count; ++i) {
                types[i] = readUnsignedShort(in);
                flags[i] = readUnsignedShort(in);
                // Positions are unsigned and scaled, so 100 becomes 118.
                xs[i] = readUnsignedShort(in) * 118 / 100;
                ys[i] = readUnsignedShort(in) * 118 / 100;
                frameIds[i] = readUnsignedShort(in);
                widths[i] = readUnsignedShort(in);
                heights[i] = readUnsignedShort(in);
                colors[i] = readUnsignedShort(in);
                // triggers and extents are read signed, and every other field unsigned.
                triggers[i] = readShort(in);
                textIds[i] = readUnsignedShort(in);
                flagIndices[i] = readUnsignedShort(in);
                extents[i] = readShort(in);
                // Only shape dimensions are scaled; text widths and heights stay raw codes.
                if (types[i] == TYPE_RECT || types[i] == TYPE_LINE || types[i] == TYPE_TRIANGLE) {
                    widths[i] = widths[i] * 118 / 100;
                    heights[i] = heights[i] * 118 / 100;
                }

                if (types[i] == TYPE_TRIANGLE) {
                    triggers[i] = triggers[i] * 118 / 100;
                    extents[i] = extents[i] * 118 / 100;
                }

                if ((flags[i] & FLAG_SELECTABLE) != 0 && selection == -1 && flagIndices[i] == 0) {
                    selection = i;
                }
            }

            // A signed byte, so node counts over 127 give a negative array size and reach the
            // outer catch.
            nodeCount = readByte(in);
            dataBytes = new byte[nodeCount];
            posX = new short[nodeCount];
            posY = new short[nodeCount];
            links = new int[nodeCount][nodeCount];

            int j;
            int from;
            int to;
            int weight;
            for (int i = 0; i < nodeCount; ++i) {
                for (j = 0; j < nodeCount; ++j) {
                    links[i][j] = -1;
                }

                // Coordinates are reinterpreted as signed shorts before scaling, the same way as
                // sprite part offsets.
                posX[i] = (short)((short)readUnsignedShort(in) * 118 / 100);
                posY[i] = (short)((short)readUnsignedShort(in) * 118 / 100);
                dataBytes[i] = readByte(in);
            }

            byte edgeCount = readByte(in);

            for (int i = 0; i < edgeCount; ++i) {
                from = readByte(in);
                to = readByte(in);
                // The weight is MathUtil.approxLength of the coordinate difference, stored in both
                // directions to keep links symmetric.
                weight = MathUtil.approxLength(posX[from] - posX[to], posY[from] - posY[to]);
                links[from][to] = weight;
                links[to][from] = weight;
            }
            in.close();

            if (level == 1) {
                ++count;
            }

            this.sprites = new AnimatedSprite[count];

            for (loopIndex = 0; loopIndex < count; ++loopIndex) {
                if (types[loopIndex] == TYPE_SPRITE) {
                    this.sprites[loopIndex] = new AnimatedSprite(frameIds[loopIndex], 0, 0);
                    // Loads the images of each sprite object's animation into the scene sheet's
                    // cache.
                    MoominGameCanvas.instance.sceneSprites.assignSlots(frameIds[loopIndex]);
                }
            }

            if (level == 1) {
                --count;
            }

            // For levels 4 to 17, each actor placed on this level starts at the node whose number
            // matches its own index; positions are in 8-bit fixed point. The selected character is
            // then put back on destinationNode with any route cleared.
            if (level >= 4 && level <= 17) {
                for (loopIndex = 0; loopIndex < 4; ++loopIndex) {
                    if (MoominGameCanvas.actorLevel[loopIndex] == level) {
                        MoominGameCanvas.actorX[loopIndex] = posX[loopIndex] << 8;
                        MoominGameCanvas.actorY[loopIndex] = posY[loopIndex] << 8;
                        // Each actor uses animation index times 3, so actor 2 plays animation 6.
                        MoominGameCanvas.actors[loopIndex].reset(loopIndex * 3, MoominGameCanvas.actorX[loopIndex], MoominGameCanvas.actorY[loopIndex]);
                    }
                }

                MoominGameCanvas.actorNode = MoominGameCanvas.routeNext = MoominGameCanvas.destinationNode;
                MoominGameCanvas.actorX[MoominGameCanvas.selectedChar] = posX[MoominGameCanvas.destinationNode] << 8;
                MoominGameCanvas.actorY[MoominGameCanvas.selectedChar] = posY[MoominGameCanvas.destinationNode] << 8;
                MoominGameCanvas.stepsLeft = 0;
                MoominGameCanvas.moveState = 0;
                MoominGameCanvas.actors[MoominGameCanvas.selectedChar].reset(MoominGameCanvas.selectedChar * 3, MoominGameCanvas.actors[MoominGameCanvas.selectedChar].posX, MoominGameCanvas.actors[MoominGameCanvas.selectedChar].posY);
            }

            // Level 4 queues its three dialogs only once, guarded by flag byte 349. Level 14
            // points the follow and route targets at node 44, so its graph needs more than 44
            // nodes.
            switch (level) {
                case 4:
                    if (MoominGameCanvas.flagBytes[349] == 0) {
                        MoominGameCanvas.queueDialog(0, 165, 166);
                        MoominGameCanvas.queueDialog(0, 165, 167);
                        MoominGameCanvas.queueDialog(0, 165, 168);
                        MoominGameCanvas.flagBytes[349] = 1;
                        MoominGameCanvas.hoverLabel = "";
                    }
                    break;
                case 14:
                    MoominGameCanvas.wanderTarget = 44;
                    MoominGameCanvas.routeTarget = 44;
                    MoominGameCanvas.followNode = 44;
                    MoominGameCanvas.followSteps = 1;
                    MoominGameCanvas.followX = posX[44] << 8;
                    MoominGameCanvas.followY = posY[44] << 8;
                    MoominGameCanvas.chaserSprite = 4;
                    break;
                case 18:
                    MoominGameCanvas.resetDiceRound(true);
                    break;
                case 19:
                    MoominGameCanvas.initCounters();
                    break;
                case 21:
                    MoominGameCanvas.resetAnimState();
                    break;
            }

            System.gc();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * An object is drawn when it is visible and either lacks FLAG_ALT_LAYER or onFront is true.
     * Alt-layer objects go to backGraphics and the rest to screenGraphics. Flags are refreshed
     * even for objects that are then skipped.
     */
    public void draw(boolean onFront) {
        if (count <= 0) {
            return;
        }

        for (int i = 0; i < count; ++i) {
            if (flagIndices[i] != 0) {
                flags[i] = MoominGameCanvas.flagBytes[flagIndices[i]];
            }

            if ((flags[i] & FLAG_VISIBLE) != 0 && ((flags[i] & FLAG_ALT_LAYER) == 0 || onFront)) {
                if ((flags[i] & FLAG_ALT_LAYER) != 0) {
                    graphics = MoominGameCanvas.backGraphics;
                } else {
                    graphics = MoominGameCanvas.screenGraphics;
                }

                String label;

                switch (types[i]) {
                    case TYPE_SPRITE:
                        if (this.sprites[i] != null) {
                            // The moveTo right after advance discards any offset advance added, so
                            // scene sprites stay at their object's position.
                            this.sprites[i].advance(MoominGameCanvas.instance.sceneSprites, true);
                            this.sprites[i].moveTo(xs[i], ys[i]);
                            this.sprites[i].draw(graphics, MoominGameCanvas.instance.sceneSprites);
                        }
                        break;
                    case TYPE_TEXT:
                        // the alignment code is kept in the shared static index
                        if (widths[i] == 0) {
                            loopIndex = TextBox.ALIGN_CENTER;
                        } else if (widths[i] == ALIGN_CODE_LEFT) {
                            loopIndex = TextBox.ALIGN_LEFT;
                        } else {
                            loopIndex = TextBox.ALIGN_RIGHT;
                        }
                        if (heights[i] == 0) {
                            label = MoominGameCanvas.getStringById(textIds[i]);
                            // On level 23, object 12 is drawn 6 pixels higher.
                            if (MoominGameCanvas.currentLevel == 23 && i == 12) {
                                MoominGameCanvas.fontHelper.drawLines(label, xs[i], ys[i] - 6, graphics, MoominGameCanvas.fontHelper.countLines(label), loopIndex);
                            } else {
                                MoominGameCanvas.fontHelper.drawLines(label, xs[i], ys[i], graphics, MoominGameCanvas.fontHelper.countLines(label), loopIndex);
                            }
                        } else {
                            label = MoominGameCanvas.getStringById(textIds[i]);
                            label = MoominGameCanvas.fontHelper.wrapText(label, heights[i]);
                            MoominGameCanvas.fontHelper.drawLines(label, xs[i], ys[i], graphics, MoominGameCanvas.fontHelper.countLines(label), loopIndex);
                        }
                        break;
                    case TYPE_RECT:
                        graphics.setColor(toRgb((short)colors[i]));
                        // textIds doubles as the fill code here. fillRect with w+2 and drawRect
                        // with w+1 cover the same (w+2) by (h+2) pixel area, since MIDP outlines
                        // span width+1.
                        if (textIds[i] == RECT_FILLED) {
                            graphics.fillRect(xs[i], ys[i], widths[i] + 2, heights[i] + 2);
                        } else {
                            graphics.drawRect(xs[i], ys[i], widths[i] + 1, heights[i] + 1);
                        }
                        break;
                    case TYPE_LINE:
                        graphics.setColor(toRgb((short)colors[i]));
                        // Draws to the absolute point (widths, heights), not by a size.
                        graphics.drawLine(xs[i], ys[i], widths[i], heights[i]);
                        break;
                    case TYPE_TRIANGLE:
                        fillTriangle(graphics, xs[i], ys[i], widths[i], heights[i] + 1, triggers[i], extents[i] + 1, toRgb((short)colors[i]));
                }
            }
        }
    }

    /**
     * Short or failed reads leave zeros, and the static readOffset advances anyway.
     */
    public byte readByte(InputStream in) {
        byte[] bs = new byte[1];

        try {
            in.read(bs);
        } catch (Exception e) {
        }

        ++readOffset;
        return bs[0];
    }

    public int readUnsignedShort(InputStream in) {
        int r = 0;
        byte[] bs = new byte[2];

        try {
            in.read(bs);
        } catch (Exception e) {
        }

        r = (bs[0] & 255) + ((bs[1] & 255) << 8);
        readOffset += 2;
        return r;
    }

    public int readShort(InputStream in) {
        int r = 0;
        byte[] bs = new byte[2];

        try {
            in.read(bs);
        } catch (Exception e) {
        }

        r = (bs[0] & 255) + ((bs[1] & 255) << 8);
        readOffset += 2;
        // Two's complement: 0xFFFE reads as 65534, which becomes -2.
        return r > 32767 ? r - 65536 : r;
    }

    /**
     * Key bit 64 moves the selection forward, bit 2 moves it back and bit 256 runs the selected
     * object's trigger. The selection is shown through FLAG_VISIBLE: each move hides the old
     * object and shows the new one. If several bits are set in one call, both moves happen before
     * the trigger runs.
     */
    public void handleKeys(int pressed) {
        if (selection == -1) {
            return;
        }

        if (textIds[selection] != -1) {
            MoominGameCanvas.hoverLabel = MoominGameCanvas.getStringById(textIds[selection]);
        }

        if ((MoominGameCanvas.keysPressed & 64) != 0) {
            selectedIndex = this.moveSelection(true);
            flags[selection] &= ~FLAG_VISIBLE;
            selection = selectedIndex;
            flags[selection] |= FLAG_VISIBLE;
            if (textIds[selection] != -1) {
                MoominGameCanvas.hoverLabel = MoominGameCanvas.getStringById(textIds[selection]);
            }
        }

        if ((MoominGameCanvas.keysPressed & 2) != 0) {
            selectedIndex = this.moveSelection(false);
            flags[selection] &= ~FLAG_VISIBLE;
            selection = selectedIndex;
            flags[selection] |= FLAG_VISIBLE;
            if (textIds[selection] != -1) {
                MoominGameCanvas.hoverLabel = MoominGameCanvas.getStringById(textIds[selection]);
            }
        }

        if ((MoominGameCanvas.keysPressed & 256) != 0) {
            MoominGameCanvas.runScript(this.triggers[selection]);
        }
    }
}
