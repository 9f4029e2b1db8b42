package zalviria;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextBox {
    private static final int SPACE_WIDTH = 5;
    private static final int INIT_OFFSET = 0;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public Image fontImage;
    /**
     * While true, the next drawScrollBox recomputes visibleLines and maxScroll and resets
     * scrollPos to 0.
     */
    private boolean needsInit;
    /**
     * Can fall below the requested line count when the text is shorter than the box; maxScroll is
     * then 0.
     */
    private int visibleLines;
    private int maxScroll;
    private int scrollPos;
    /**
     * The four glyph arrays run in parallel, and entry i describes character 33 + i. Since drawing
     * reaches index 61 (character 94), the font table needs at least 62 entries.
     */
    public short[] glyphHeights;
    public short[] glyphWidths;
    public short[] glyphX;
    public short[] glyphY;
    public int glyphCount;
    
    public TextBox() {
        this.fontImage = null;
        this.needsInit = true;
        System.gc();
    }
    
    /**
     * A line is broken at the last space before the point where it grows wider than maxWidth, and
     * the space stays at the end of the emitted line. For example, with every glyph 5 px wide, "AB
     * CD EF" at width 20 runs as follows: at the second space "AB CD" measures 25, so "AB \n" is
     * emitted and the next line starts at "CD". At the final character "CD E" measures 20, so the
     * rest is appended, giving "AB \nCD EF".
     */
    public final String wrapText(final String s, final int maxWidth) {
        if (s == "") {
            return s;
        }
        String out = "";
        int lastSpace = 0;
        int lineBegin = 0;
        for (int i = 0; i < s.length(); ++i) {
            // The width is checked only at break candidates: a space, the last character, or a
            // newline. At the last index the substring excludes that character.
            if (s.charAt(i) == ' ' || i == s.length() - 1 || s.indexOf("\n", i) == i) {
                if (this.measureText(s.substring(lineBegin, i)) > maxWidth) {
                    out = out + s.substring(lineBegin, lastSpace) + "\n";
                    lineBegin = lastSpace;
                }
                lastSpace = i + 1;
            }
            // An explicit newline always ends the line and restarts both markers just after it.
            if (s.indexOf("\n", i) == i) {
                out = out + s.substring(lineBegin, i) + "\n";
                lineBegin = i + 1;
                lastSpace = i + 1;
            }
        }
        if (lineBegin < s.length()) {
            out = out + s.substring(lineBegin, s.length());
        }
        return out;
    }
    
    /**
     * With alignment 0, x is the left edge. With 1, x is the centre. Any other value makes x the
     * right edge. For example, text 30 px wide centred at x = 100 starts at 85.
     */
    public void drawText(final Graphics g, final int x, final int y, final String s, final int alignment) {
        if (s == "") {
            return;
        }
        // Upper-casing folds lower-case letters onto the glyphs for 65..90, so only one case is
        // needed in the atlas.
        final String temp = s.toUpperCase();
        int xoffset = x;
        if (alignment != ALIGN_LEFT) {
            int totalWidth = 0;
            for (int i = 0; i < temp.length(); ++i) {
                int ch = temp.charAt(i);
                // Glyphs exist for characters 33..94; anything else advances by a space width
                if (ch >= 33 && ch <= 94) {
                    ch -= 33;
                    totalWidth += this.glyphWidths[ch];
                }
                else {
                    totalWidth += SPACE_WIDTH;
                }
            }
            if (alignment == ALIGN_CENTER) {
                totalWidth /= 2;
            }
            xoffset = x - totalWidth;
        }
        for (int i = 0; i < temp.length(); ++i) {
            int ch = temp.charAt(i);
            if (ch >= 33 && ch <= 94) {
                ch -= 33;
                try {
                	// Transform 0 and anchor 0 place the glyph's top-left corner at (xoffset, y).
                	// If drawing throws, for example because fontImage is null, the glyph is
                	// skipped without advancing.
                	g.drawRegion(this.fontImage, this.glyphX[ch], this.glyphY[ch], this.glyphWidths[ch], this.glyphHeights[ch], 0, xoffset, y, 0);
                    xoffset += this.glyphWidths[ch];
                }
                catch (Exception ex) {}
            }
            else {
                xoffset += SPACE_WIDTH;
            }
        }
    }
    
    public void drawLines(final String s, final int x, final int y, final Graphics g, final int linesCount, final int alignment) {
        for (int i = 0; i < linesCount; ++i) {
            // Each line sits 8 px below the previous one. Every line from 0 to linesCount - 1 is
            // taken with getLine.
            this.drawText(g, x, y + i * 8, getLine(s, i), alignment);
        }
    }
    
    public String getLine(final String s, final int lineNumber) {
        if (lineNumber == 0) {
            final int newPos = s.indexOf("\n");
            if (newPos == -1) {
                return s;
            }
            return s.substring(0, newPos);
        }
        else {
            int lineStart = s.indexOf("\n");
            int newPos = lineStart;
            for (int i = 0; i < lineNumber; ++i) {
                lineStart = newPos + 1;
                newPos = s.indexOf("\n", lineStart);
            }
            if (newPos == -1) {
                newPos = s.length();
            }
            return s.substring(lineStart, newPos);
        }
    }
    
    /**
     * The description file holds an unsigned short glyph count, then for each glyph an unsigned
     * short that is read and discarded, followed by four bytes giving x, y, width and height in
     * the atlas. If the image fails to load, fontImage stays null and drawText then skips every
     * glyph.
     */
    void loadFont(final String imagePath, final String descriptionPath) {
        try {
            this.fontImage = Image.createImage(imagePath);
        }
        catch (Exception ex) {}
        InputStream is;
        try {
            is = this.getClass().getResourceAsStream(descriptionPath);
        }
        catch (Exception ex2) {
            return;
        }
        // SpriteSheet keeps its read position in a shared static, so it must be zeroed before this
        // stream is parsed.
        SpriteSheet.readPos = 0;
        this.glyphCount = SpriteSheet.readUnsignedShort(is);
        this.glyphX = new short[this.glyphCount];
        this.glyphY = new short[this.glyphCount];
        this.glyphWidths = new short[this.glyphCount];
        this.glyphHeights = new short[this.glyphCount];
        for (int i = 0; i < this.glyphCount; ++i) {
            SpriteSheet.readUnsignedShort(is);
            this.glyphX[i] = SpriteSheet.readByte(is);
            this.glyphY[i] = SpriteSheet.readByte(is);
            this.glyphWidths[i] = SpriteSheet.readByte(is);
            this.glyphHeights[i] = SpriteSheet.readByte(is);
        }
        try {
            is.close();
        }
        catch (Exception ex3) {}
    }
    
    /**
     * Call this before drawScrollBox is given different text, or the old scroll range and position
     * stay in force.
     */
    public void reinit() {
        this.needsInit = true;
    }
    
    /**
     * Clamped to maxScroll, so the last visible line never runs past the end of the text.
     */
    public void scrollDown() {
        ++this.scrollPos;
        if (this.scrollPos > this.maxScroll) {
            this.scrollPos = this.maxScroll;
        }
    }
    
    public void scrollUp() {
        --this.scrollPos;
        if (this.scrollPos < 0) {
            this.scrollPos = 0;
        }
    }
    
    /**
     * Called each frame. The frame height comes from the visibleLines parameter, so a short text
     * still gets a full-size box, while the loop draws only this.visibleLines lines starting at
     * scrollPos.
     */
    public void drawScrollBox(final Graphics g, final int x, final int y, final int boxWidth, final int visibleLines, final String title, final String s) {
        if (this.needsInit) {
            this.visibleLines = visibleLines;
            this.scrollPos = 0;
            // For example, 10 lines in a 6-line box give maxScroll 4. With 3 lines, maxScroll is
            // -3, so the box draws 3 lines and maxScroll becomes 0.
            this.maxScroll = this.countLines(s) - visibleLines;
            if (this.maxScroll <= 0) {
                this.visibleLines = this.maxScroll + visibleLines;
                this.maxScroll = 0;
            }
            this.needsInit = false;
        }
        g.setColor(15589301);
        g.fillRoundRect(x, y, boxWidth, visibleLines * 8 + 30, 18, 18);
        g.setColor(14535574);
        g.fillRect(x + 5, y + 15, boxWidth - 10, visibleLines * 8 + 2);
        g.setColor(13146117);
        g.drawLine(x + 5, y + 15, x + boxWidth - 5, y + 15);
        g.drawLine(x + 5, y + 17 + visibleLines * 8, x + boxWidth - 5, y + 17 + visibleLines * 8);
        // Clipping to the inner panel keeps text from spilling past the frame; the clip is reset
        // to the full screen before the scrollbar and title are drawn.
        g.setClip(x + 5, y + 15, boxWidth - 10, visibleLines * 8 + 2);
        for (int i = 0; i < this.visibleLines; ++i) {
            this.drawText(g, x + 6, y + 16 + i * 8, getLine(s, i + this.scrollPos), 0);
        }
        // With 6 visible lines and maxScroll 4, the thumb is 48 / 5 = 9 px tall, and at scrollPos
        // 4 it is offset 4 * 48 / 5 + 1 = 39 px, so its bottom lands at y + 64, inside the track
        // that ends at y + 65.
        final int scrollSegment = visibleLines * 8 / (this.maxScroll + 1);
        final int scrolledHeight = this.scrollPos * (visibleLines * 8) / (this.maxScroll + 1) + 1;
        g.setClip(0, 0, MathUtil.SCREEN_WIDTH, MathUtil.SCREEN_HEIGHT);
        if (this.maxScroll > 0) {
            g.setColor(13146117);
            g.fillRect(x + boxWidth - 15, y + 15, 10, visibleLines * 8 + 2);
            g.setColor(15589301);
            g.fillRect(x + boxWidth - 14, y + 16 + scrolledHeight, 8, scrollSegment);
        }
        this.drawText(g, x + boxWidth / 2, y + 3, title, 1);
        this.drawText(g, x + boxWidth - 14, y + visibleLines * 8 + 20, "&", 0);
        // A speaker value of -2 draws no portrait. Values above 3 draw with sceneSprites and
        // the rest with charSprites, with the portrait placed at the top-left of the box
        // in both cases.
        if (MoominGameCanvas.dialogSpeaker[MoominGameCanvas.dialogIndex] != -2) {
            if (MoominGameCanvas.dialogSpeaker[MoominGameCanvas.dialogIndex] > 3) {
                
                MoominGameCanvas.iconSprites[MoominGameCanvas.dialogSpeaker[MoominGameCanvas.dialogIndex]].moveTo(x + 10, y + 7);
        		MoominGameCanvas.iconSprites[MoominGameCanvas.dialogSpeaker[MoominGameCanvas.dialogIndex]].draw(g,
        				MoominGameCanvas.instance.sceneSprites);
    		
            }
           
              else
			{
                
  		    		MoominGameCanvas.iconSprites[MoominGameCanvas.dialogSpeaker[MoominGameCanvas.dialogIndex]].moveTo(x + 10, y + 7);
            		MoominGameCanvas.iconSprites[MoominGameCanvas.dialogSpeaker[MoominGameCanvas.dialogIndex]].draw(g,
            				MoominGameCanvas.charSprites);
        		}
        }
        
    }
    
    /**
     * Uses the same width rules as drawText, so wrapping and alignment agree with what is drawn.
     */
    public int measureText(final String s) {
        if (s == "") {
            return 0;
        }
        final String temp = s.toUpperCase();
        int result = 0;
        for (int i = 0; i < temp.length(); ++i) {
            int ch = temp.charAt(i);
            if (ch >= 33 && ch <= 94) {
                ch -= 33;
                result += this.glyphWidths[ch];
            }
            else {
                result += SPACE_WIDTH;
            }
        }
        return result;
    }
    
    /**
     * Returns one more than the number of newlines found. For example, "A\nB\nC" gives 3.
     */
    public int countLines(String s) {
        int lineCount = 1;
        int newPos = s.indexOf("\n");
        while (newPos >= 0) {
            ++lineCount;
            newPos = s.indexOf("\n", newPos + 1);
        }
        return lineCount;
    }
}
