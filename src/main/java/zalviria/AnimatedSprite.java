/*
 * Animates one entry of a SpriteSheet at a screen position. The id selects an animation in the
 * sheet's frame table, frame indexes the sprite being shown, and tick counts advance calls since
 * the last frame change. advance moves the animation on by one call, and draw renders the current
 * sprite's parts with Graphics.drawRegion. loadFrame has the sheet load the images those parts
 * need, so that their imageSlots entries point at cached images before draw uses them.
 */
package zalviria;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
    public int id;
    public int frame;
    public boolean finished;
    public int tick;
    public int posX;
    public int posY;

    public AnimatedSprite(int spriteId, int x, int y) {
        this.id = spriteId;
        this.posX = x;
        this.posY = y;
        this.tick = 0;
        this.frame = 0;
        this.finished = false;
    }

    /**
     * id, frame and tick keep their zero defaults here; reset sets every field.
     */
    public AnimatedSprite() {
        this.posX = this.posY = 0;
        this.finished = false;
    }

    public void draw(Graphics g, SpriteSheet sheet) {
        try {
            // frameParts maps the animation and frame to a sprite index, and that sprite's parts
            // are drawn in order, each offset from posX and posY. The outer catch swallows bad
            // indices, so nothing more is drawn.
            int spriteID = sheet.frameParts[this.id][this.frame];
            for (int i = 0; i < sheet.partCount[spriteID]; ++i) {
                byte transform = 0;
                int partID = sheet.partIds[spriteID][i];
                byte partFlags = sheet.partFlags[spriteID][i];
                int xx = this.posX;
                int yy = this.posY;

                // In MIDP, drawRegion transform 1 is TRANS_MIRROR_ROT180, 2 is TRANS_MIRROR and 3
                // is TRANS_ROT180. Flag bit 1 gives 1, bit 2 adds 2, and both bits give 3.
                if ((partFlags & 1) != 0) {
                    transform = 1;
                }

                if ((partFlags & 2) != 0) {
                    transform |= 2;
                }

                try {
                    xx += sheet.partX[spriteID][i];
                    yy += sheet.partY[spriteID][i];
                    // For the charSprites sheet, parts 82 and 108 move one pixel down, and part
                    // 119 returns from draw, so no later part of that sprite is drawn. Other
                    // sheets nudge the listed parts by one pixel.
                    if (sheet.equals(MoominGameCanvas.charSprites)) {
                        switch (partID) {
                            case 82:
                            case 108:
                                ++yy;
                                break;
                            case 119:
                                return;
                            default:
                                break;
                        }
                    } else {
                        switch (partID) {
                            case 104:
                                --xx;
                                break;
                            case 322:
                            case 339:
                                ++yy;
                                break;
                            case 364:
                            case 366:
                                ++yy;
                                break;
                            default:
                                break;
                        }
                    }

                    g.drawRegion(sheet.images[sheet.imageSlots[partID]], sheet.regionSrcX[partID], sheet.regionSrcY[partID], sheet.regionWidths[partID], sheet.regionHeights[partID], transform, xx, yy, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }

    }

    public void reset(int frameId, int x, int y) {
        this.id = frameId;
        this.posX = x;
        this.posY = y;
        this.tick = 0;
        this.frame = 0;
        this.finished = false;
    }

    public void moveTo(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void loadFrame(SpriteSheet sheet) {
        sheet.assignSlots(this.id);
    }

    /**
     * The frame changes on the call where tick exceeds the sprite's duration, so duration 3
     * switches on the fourth call. After the last frame, a moving sprite shifts by the last
     * sprite's offsets. loopFlags 0 then holds the last frame and sets finished, after which calls
     * do nothing. Any other value restarts at frame 0.
     */
    public void advance(SpriteSheet sheet, boolean moving) {
        try {
            if (!this.finished) {
                ++this.tick;
                if (this.tick > sheet.durations[sheet.frameParts[this.id][this.frame]]) {
                    this.tick = 0;
                    ++this.frame;
                    if (this.frame >= sheet.partCounts[this.id]) {
                        if (moving) {
                            int spriteID = sheet.frameParts[this.id][this.frame - 1];
                            this.posX += sheet.offsetX[spriteID];
                            this.posY += sheet.offsetY[spriteID];
                        }

                        if (sheet.loopFlags[this.id] == 0) {
                            --this.frame;
                            this.finished = true;
                        } else {
                            this.frame = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

    }
}
