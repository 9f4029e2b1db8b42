/*
 * Keeps animation data read from three little-endian binary resources, plus a small cache of PNG
 * images. loadFrames reads the animations, loadParts reads the sprites with their durations,
 * movement offsets and placed parts, and loadRegions reads each part's image id and source
 * rectangle. Coordinates are scaled by 118/100. assignSlots then loads the images an animation
 * needs into the capacity cache slots. It reuses a slot that already holds the id, otherwise takes
 * a free or the oldest slot, and ages count advanceAges calls since a slot was last used. readPos
 * is one static counter shared by every sheet.
 */
package zalviria;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet {
    public Image[] images;
    /**
     * -1 marks an empty slot; otherwise this is the number of advanceAges calls since the slot's
     * image was last requested.
     */
    public int[] ages;
    public int[] imageIds;
    public int capacity;
    public int frameCount;
    public int[][] frameParts;
    /**
     * Frames per animation, which is the length of each frameParts row; partCount below instead
     * holds the parts per sprite.
     */
    public int[] partCounts;
    public byte[] loopFlags;
    public static int readPos;
    public int spriteCount;
    public int[] offsetX;
    public int[] offsetY;
    public short[] durations;
    public short[] partCount;
    public int[][] partIds;
    public byte[][] partFlags;
    public short[][] partX;
    public short[][] partY;
    public short[] regionHeights;
    public short[] regionWidths;
    public short[] regionSrcX;
    public short[] regionSrcY;
    public int regionCount;
    public int[] regionIds;
    /**
     * Cache slot of each region's image, filled by assignSlots; -1 when the image failed to load.
     */
    public int[] imageSlots;
    public String pathPrefix;

    /**
     * The image path is "/zalviria/" + prefix + id + ".png", so with the default prefix "/" image
     * 7 is read from "/zalviria//7.png".
     */
    public SpriteSheet(int capacity, String prefix) {
        this.capacity = capacity;
        this.images = new Image[this.capacity];
        this.imageIds = new int[this.capacity];
        this.ages = new int[this.capacity];
        this.pathPrefix = prefix;
        this.releaseAll();
    }

    public SpriteSheet() {
        this.capacity = 5;
        this.images = new Image[this.capacity];
        this.imageIds = new int[this.capacity];
        this.ages = new int[this.capacity];
        this.pathPrefix = "/";
        this.releaseAll();
    }

    /**
     * Empties every slot except one holding image id 3, then asks for garbage collection.
     */
    public void releaseUnused() {
        for (int i = 0; i < this.capacity; ++i) {
            if (this.imageIds[i] != 3) {
                this.images[i] = null;
                this.ages[i] = -1;
                this.imageIds[i] = -1;
            }
        }

        System.gc();
    }

    /**
     * Indices at or above capacity are ignored.
     */
    void releaseSlot(int idx) {
        if (idx < this.capacity) {
            this.images[idx] = null;
            this.ages[idx] = -1;
            this.imageIds[idx] = -1;
        }
    }

    /**
     * Clears only the first slot holding id.
     */
    void releaseById(int id) {
        for (int i = 0; i < this.capacity; ++i) {
            if (this.imageIds[i] == id) {
                this.images[i] = null;
                this.ages[i] = -1;
                this.imageIds[i] = -1;
                return;
            }
        }
    }

    public void releaseAll() {
        for (int i = 0; i < this.capacity; ++i) {
            this.images[i] = null;
            this.ages[i] = -1;
            this.imageIds[i] = -1;
        }
    }

    /**
     * Layout: u16 animation count, then for each animation a u16 frame count, a loop byte and that
     * many u16 sprite indices. A missing resource gives a null stream, whose read errors the
     * helpers swallow and return 0 for. frameCount is then 0 and the failing close lands in the
     * outer catch.
     */
    public void loadFrames(String filename) {
        try {
            InputStream in = null;
            try {
                in = this.getClass().getResourceAsStream(filename);
            } catch (Exception e) {
                return;
            }

            readPos = 0;
            this.frameCount = readUnsignedShort(in);
            this.partCounts = new int[this.frameCount];
            this.loopFlags = new byte[this.frameCount];
            this.frameParts = new int[this.frameCount][];

            for (int i = 0; i < this.frameCount; ++i) {
                this.partCounts[i] = readUnsignedShort(in);
                this.loopFlags[i] = readByte(in);
                this.frameParts[i] = new int[this.partCounts[i]];

                for (int j = 0; j < this.partCounts[i]; ++j) {
                    this.frameParts[i][j] = readUnsignedShort(in);
                }
            }
            in.close();

        } catch (Exception e) {
        }
    }

    /**
     * Layout: u16 sprite count. Each sprite has signed bytes for duration, x offset, y offset and
     * part count, then each part has a u16 region index, a flag byte and u16 x and y. Offsets are
     * scaled, so byte 50 becomes 59. Durations above 127 read as negative.
     */
    public void loadParts(String filename) {
        try {
            InputStream in = null;
            try {
                in = this.getClass().getResourceAsStream(filename);
            } catch (Exception e) {
                return;
            }

            readPos = 0;
            this.spriteCount = readUnsignedShort(in);
            this.durations = new short[this.spriteCount];
            this.offsetX = new int[this.spriteCount];
            this.offsetY = new int[this.spriteCount];
            this.partCount = new short[this.spriteCount];
            this.partIds = new int[this.spriteCount][];
            this.partFlags = new byte[this.spriteCount][];
            this.partX = new short[this.spriteCount][];
            this.partY = new short[this.spriteCount][];

            for (int i = 0; i < this.spriteCount; ++i) {
                this.durations[i] = readByte(in);
                this.offsetX[i] = readByte(in) * 118 / 100;
                this.offsetY[i] = readByte(in) * 118 / 100;
                this.partCount[i] = readByte(in);
                this.partIds[i] = new int[this.partCount[i]];
                this.partFlags[i] = new byte[this.partCount[i]];
                this.partX[i] = new short[this.partCount[i]];
                this.partY[i] = new short[this.partCount[i]];

                for (int j = 0; j < this.partCount[i]; ++j) {
                    this.partIds[i][j] = readUnsignedShort(in);
                    this.partFlags[i][j] = readByte(in);
                    // The u16 is reinterpreted as a signed short before scaling, so raw 0xFFF6
                    // gives -10, and -1180/100 truncates to -11.
                    this.partX[i][j] = (short)((short)readUnsignedShort(in) * 118 / 100);
                    this.partY[i][j] = (short)((short)readUnsignedShort(in) * 118 / 100);
                }
            }
            in.close();

        } catch (Exception e) {
        }
    }

    /**
     * Layout: u16 region count, then for each region a u16 image id and unsigned bytes for source
     * x, source y, width and height. Each is scaled by 118/100, so 200 becomes 236 as a short.
     */
    public void loadRegions(String filename) {
        try {
            InputStream in = null;
            try {
                in = this.getClass().getResourceAsStream(filename);
            } catch (Exception e) {
                return;
            }

            readPos = 0;
            this.regionCount = readUnsignedShort(in);
            this.regionIds = new int[this.regionCount];
            this.imageSlots = new int[this.regionCount];
            this.regionSrcX = new short[this.regionCount];
            this.regionSrcY = new short[this.regionCount];
            this.regionWidths = new short[this.regionCount];
            this.regionHeights = new short[this.regionCount];

            for (int i = 0; i < this.regionCount; ++i) {
                this.regionIds[i] = readUnsignedShort(in);
                this.regionSrcX[i] = (short)(readUnsignedByte(in) * 118 / 100);
                this.regionSrcY[i] = (short)(readUnsignedByte(in) * 118 / 100);
                this.regionWidths[i] = (short)(readUnsignedByte(in) * 118 / 100);
                this.regionHeights[i] = (short)(readUnsignedByte(in) * 118 / 100);
                // The first table applies when filename is == to the literal "x.ref", and the
                // second otherwise. When a region with a listed image id is read, fixed values are
                // written into the listed region entries.
                if (filename == "x.ref") {
                    switch (this.regionIds[i]) {
                        case 2:
                            this.regionWidths[12] = 23;
                            this.regionHeights[i] = 25;
                            break;
                        case 12:
                            this.regionWidths[73] = 38;
                            this.regionHeights[73] = 29;
                            this.regionWidths[85] = 10;
                            this.regionSrcX[85] = 13;
                            this.regionSrcY[87] = 75;
                            this.regionWidths[87] = 13;
                            this.regionHeights[87] = 7;
                            break;
                        case 16:
                            this.regionWidths[108] = 31;
                            this.regionHeights[108] = 31;
                            this.regionSrcX[109] = 104;
                            break;
                        case 23:
                            this.regionHeights[138] = 58;
                            this.regionHeights[139] = 48;
                            break;
                        case 25:
                            this.regionSrcX[150] = 48;
                            this.regionSrcY[150] = 56;
                            this.regionWidths[150] = 28;
                            this.regionHeights[150] = 20;
                            this.regionSrcX[152] = 48;
                            this.regionSrcY[152] = 77;
                            this.regionWidths[152] = 24;
                            this.regionHeights[152] = 19;
                            this.regionSrcY[156] = 54;
                            this.regionWidths[156] = 48;
                            this.regionHeights[156] = 42;
                            break;
                        case 36:
                            this.regionHeights[322] = 50;
                            this.regionHeights[339] = 50;
                            break;
                        case 40:
                            this.regionHeights[364] = 13;
                            this.regionHeights[366] = 13;
                            break;
                        case 47:
                            this.regionHeights[i] = 208;
                            break;
                        case 50:
                            this.regionHeights[426] = 19;
                            this.regionHeights[427] = 19;
                            this.regionSrcY[427] = 19;
                    }
                } else {
                    switch (this.regionIds[i]) {
                        case 3:
                            this.regionSrcY[91] = 74;
                            this.regionSrcY[95] = 96;
                            this.regionWidths[114] = 25;
                            this.regionHeights[114] = 10;
                            this.regionWidths[116] = 25;
                            this.regionHeights[116] = 10;
                            this.regionHeights[82] = 44;
                            this.regionHeights[108] = 44;
                            break;
                        case 5:
                            this.regionHeights[i] = 51;
                    }
                }
            }
            in.close();

        } catch (Exception e) {
        }
    }

    /**
     * For every frame of animation frameId and every part of that frame's sprite, this loads the
     * image of the part's region and records its slot. When an animation needs more distinct
     * images than capacity, later loads take slots already given out, so an earlier imageSlots
     * entry can end up on another image.
     */
    public void assignSlots(int frameId) {
        for (int i = 0; i < this.partCounts[frameId]; ++i) {
            for (int j = 0; j < this.partCount[this.frameParts[frameId][i]]; ++j) {
                int k = this.partIds[this.frameParts[frameId][i]][j];
                int id = this.regionIds[k];
                this.imageSlots[k] = this.loadImageSlot(id);
            }
        }

    }

    /**
     * A hit resets the slot's age to 0 and returns it. Otherwise the first empty slot is used, or
     * else the first slot with the highest age, so ages {2, 5, 5} pick slot 1. If createImage
     * fails, the slot keeps its old contents and -1 is returned.
     */
    int loadImageSlot(int id) {
        int res = -1;
        int maxAge = -100;

        int i;
        for (i = 0; i < this.capacity; ++i) {
            if (this.imageIds[i] == id) {
                this.ages[i] = 0;
                return i;
            }
        }

        // take a free slot, otherwise the oldest one
        for (i = 0; i < this.capacity; ++i) {
            if (this.ages[i] == -1) {
                res = i;
                break;
            }

            if (this.ages[i] > maxAge) {
                maxAge = this.ages[i];
                res = i;
            }
        }

        try {
            this.images[res] = Image.createImage("/zalviria/" + this.pathPrefix + id + ".png");
            this.ages[res] = 0;
            this.imageIds[res] = id;
        } catch (Exception e) {
            res = -1;
        }

        return res;
    }

    /**
     * A short or failed read leaves the byte at 0, and readPos still advances.
     */
    public static byte readByte(InputStream in) {
        byte[] bs = new byte[1];

        try {
            in.read(bs);
        } catch (Exception e) {
        }

        ++readPos;
        return bs[0];
    }

    public static int readUnsignedShort(InputStream in) {
        int r = 0;
        byte[] bs = new byte[2];

        try {
            in.read(bs);
        } catch (Exception e) {
        }

        // Little-endian: bytes 0x34 then 0x12 give 0x1234, which is 4660.
        r = (bs[0] & 255) + ((bs[1] & 255) << 8);
        readPos += 2;
        return r;
    }

    public static short readUnsignedByte(InputStream in) {
        byte[] bs = new byte[1];

        try {
            in.read(bs);
        } catch (Exception e) {
        }

        ++readPos;
        // Maps a signed byte to 0..255, so -1 becomes 255.
        short r = bs[0];
        if (r < 0) {
            r = (short)(r + 256);
        }

        return r;
    }

    /**
     * Only occupied slots age, and empty slots stay at -1.
     */
    public void advanceAges() {
        for (int i = 0; i < this.capacity; ++i) {
            if (this.ages[i] >= 0) {
                ++this.ages[i];
            }
        }

    }
}
