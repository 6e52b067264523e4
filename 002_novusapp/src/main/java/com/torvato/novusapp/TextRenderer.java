/*
 * Draws localized strings as sprite glyphs. setLanguage loads a byte array of glyph indices and a
 * table giving each string's start position in it. Each string is a run of positive bytes ended by
 * a byte of zero or less. Measuring, wrapping and drawing walk that run with the shared cursor
 * field, summing per-glyph advances from charWidths in 16.16 fixed point, widened by the wave
 * offset while waveEnabled is set. setLanguage must run before any measure or draw call, because
 * glyphData and glyphOffsets start null.
 */
package com.torvato.novusapp;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    public static Font font;

    /**
     * Pixel advance per glyph index; the table has 128 entries, and indices 126 and 127 are 0,
     * which findBreakIndex treats as a forced line end.
     */
    public static int charWidths[];

    public static int lineHeight;

    int languageIndex;
    String dataFileNames[];
    String tableFileNames[];
    /**
     * Index into Display.sinTable, kept in 0..0xFFF; stepping by 128 gives 32 updateWave calls per
     * full cycle.
     */
    int wavePhase;
    /**
     * Extra 16.16 advance added to each glyph: 0x8000 (half a pixel) plus the current sine table
     * value.
     */
    int waveOffset;
    boolean waveEnabled;
    int xShift;
    int yShift;
    int widthAccumulator;
    /**
     * Break position relative to the string's start, not an absolute glyphData index.
     */
    int lastBreakIndex;
    boolean textEnded;

    int lineStart;
    int lineEnd;
    int lineY;

    int cursor;
    int glyphAdvance;

    int readIndex;
    int entryCount;

    byte glyphData[];
    /**
     * Start index in glyphData for each string; shorts limit these to 32767.
     */
    short[] glyphOffsets;

    public TextRenderer() {
        languageIndex = 0;
        dataFileNames = (new String[]{
                "english.mbg", "french.mbg", "italian.mbg", "german.mbg", "spanish.mbg"});
        tableFileNames = (new String[]{
                "english.mbgt", "french.mbgt", "italian.mbgt", "german.mbgt", "spanish.mbgt"});
        wavePhase = 0;
        waveOffset = 0;
        waveEnabled = false;
        textEnded = false;
    }

    /**
     * Language 0 to 4 selects English, French, Italian, German or Spanish, indexing both file-name
     * arrays in step.
     */
    public final void setLanguage(int language) {
        languageIndex = language;
        loadGlyphData(dataFileNames[languageIndex]);
        loadGlyphOffsets(tableFileNames[languageIndex]);
    }

    public final void updateWave() {
        waveOffset = 0x8000 + Display.sinTable[wavePhase & 0xFFF];
        wavePhase += 128;
        wavePhase &= 0xFFF;
    }

    public final int getWaveOffset() {
        if (!waveEnabled)
            return 0;
        else
            return waveOffset;
    }

    /**
     * The wave is on only for this one draw; the phase advances after drawing, so repeated calls
     * each frame make the spacing ripple.
     */
    public final void drawWavyText(Graphics graphics, int lineIndex, int x, int y, int flags, int color) {
        waveEnabled = true;
        drawShadowedText(graphics, lineIndex, x, y, flags, color);
        updateWave();
        waveEnabled = false;
    }

    public final void drawShadowedText(Graphics graphics, int lineIndex, int x, int y, int flags, int color) {
        yShift = 0;
        xShift = 0;
        // Flag 2 lowers text by half a line (6 px) and 0x20 overrides it by raising a full line;
        // flag 1 centers and flag 8 overrides it by right-aligning. Widths are measured with the
        // wave applied, matching what is drawn.
        if ((flags & 2) != 0)
            yShift = lineHeight >> 1;
        if ((flags & 1) != 0)
            xShift = -(measureWidth(lineIndex) >> 1);
        if ((flags & 8) != 0)
            xShift = -measureWidth(lineIndex);
        if ((flags & 0x20) != 0)
            yShift = -lineHeight;
        // Shadow first, offset by 2 px in gameFontWhite, so the colored pass lands on top.
        drawOrientedLine(graphics, lineIndex, x + 2 + xShift, y + 2 + yShift, Resources.gameFontWhite);
        drawOrientedLine(graphics, lineIndex, x + xShift, y + yShift, color);
    }

    // Widths are accumulated in 16.16 fixed point
    public final int measureWidth(int lineIndex) {
        // Example: glyphs 9 and 1 give 8 + 3 = 11 px; with the wave on, each glyph also adds
        // waveOffset / 65536 px.
        cursor = glyphOffsets[lineIndex];
        widthAccumulator = 0;
        try {
            while (glyphData[cursor] > 0) {
                glyphAdvance = (charWidths[glyphData[cursor]] << 16) + getWaveOffset();
                widthAccumulator += glyphAdvance;
                cursor++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The shift drops any fraction; an out-of-range index is caught above and the width so far
        // is returned.
        return widthAccumulator >> 16;
    }

    /**
     * Returns a break offset relative to the string start. A zero-width glyph returns its own
     * offset at once, leaving textEnded false. Glyph 109 is remembered as a break point. If no 109
     * is seen and the text does not end, startIndex comes back unchanged.
     */
    public final int findBreakIndex(int lineIndex, int startIndex, int maxWidth) {
        textEnded = false;
        cursor = glyphOffsets[lineIndex] + startIndex;
        widthAccumulator = 0;
        lastBreakIndex = startIndex;
        try {
            // Width is checked before adding, so one glyph can overshoot: with maxWidth 20 and
            // widths 8, 8, 8, the loop stops at 24.
            while (glyphData[cursor] > 0 && widthAccumulator < maxWidth << 16) {
                if ((charWidths[glyphData[cursor]] << 16) == 0)
                    return cursor - glyphOffsets[lineIndex];
                glyphAdvance = (charWidths[glyphData[cursor]] << 16) + getWaveOffset();
                if (glyphData[cursor] == 109)
                    lastBreakIndex = cursor - glyphOffsets[lineIndex];
                widthAccumulator += glyphAdvance;
                cursor++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The string ends on this line only if the terminator was reached within maxWidth; the
        // returned offset is then the terminator's.
        if (glyphData[cursor] <= 0 && (widthAccumulator >> 16 <= maxWidth)) {
            textEnded = true;
            lastBreakIndex = cursor - glyphOffsets[lineIndex];
        }
        return lastBreakIndex;
    }

    /**
     * Draws a string wrapped into a width-wide box, first baseline at y + lineSpacing +
     * scrollOffset. Returns false once the baseline after the last line, which is still advanced,
     * exceeds height.
     */
    public final boolean drawWrappedText(Graphics graphics, int lineIndex, int x, int y, int width, int height,
                                         int lineSpacing, int color, int drawFlags, int scrollOffset) {
        textEnded = false;
        lineStart = 0;
        lineEnd = 0;
        lineY = y + lineSpacing + scrollOffset;
        for (; !textEnded; lineY += lineSpacing) {
            lineEnd = findBreakIndex(lineIndex, lineStart, width);
            graphics.setClip(x, y, width, height);
            drawLine(graphics, lineIndex, lineStart, lineEnd, x + 2, lineY + 2, Resources.gameFontWhite, drawFlags);
            drawLine(graphics, lineIndex, lineStart, lineEnd, x, lineY, color, drawFlags);
            // The +1 skips the break glyph, so the space or zero-width marker is not drawn at the
            // next line's start.
            lineStart = lineEnd + 1;
        }

        // Restores a 240 by 320 clip after each line was clipped to the box.
        graphics.setClip(0, 0, 240, 320);
        if (height < lineY)
            return false;
        else
            return true;
    }

    /**
     * Draws glyphs startChar through endChar inclusive. Each glyph is placed at the centre of its
     * advance: startX 10 with an 8 px glyph draws at 14, and the next starts at 18.
     */
    public final void drawLine(Graphics graphics, int lineIndex, int startChar, int endChar, int startX, int y, int font,
                               int drawFlags) {
        cursor = glyphOffsets[lineIndex] + startChar;
        int endPos = endChar + glyphOffsets[lineIndex];
        int xPos = startX << 16;
        try {
            while (glyphData[cursor] > 0 && cursor <= endPos) {
                glyphAdvance = (charWidths[glyphData[cursor]] << 16) + getWaveOffset();
                Resources.spriteLoader.drawSpriteTo(graphics, font, xPos + (glyphAdvance >> 1) >> 16, y, glyphData[cursor], 0);
                xPos += glyphAdvance;
                cursor++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Orientation 0 lays the line left to right at y. Orientations 1 and 2 swap axes, drawing at
     * horizontal position 240 - y with the running position on the vertical axis. Other
     * orientations draw nothing.
     */
    public final void drawOrientedLine(Graphics graphics, int lineIndex, int startPos, int y, int font) {
        cursor = glyphOffsets[lineIndex];
        int yPos = startPos << 16;
        try {
            while (glyphData[cursor] > 0) {
                glyphAdvance = (charWidths[glyphData[cursor]] << 16) + getWaveOffset();
                switch (Display.orientation) {
                    case 0:
                        Resources.spriteLoader.drawSpriteTo(graphics, font, yPos + (glyphAdvance >> 1) >> 16, y, glyphData[cursor], 0);
                        break;

                    case 1:
                    case 2:
                        Resources.spriteLoader.drawSpriteTo(graphics, font, 240 - y, (yPos + (glyphAdvance >> 1) >> 16),
                                glyphData[cursor], 0);
                        break;
                }
                yPos += glyphAdvance;
                cursor++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Glyph frame of "0" in the font strip; the digits follow it in order.
    private static final int DIGIT_BASE = 16;

    /**
     * Uses the same axis swap as drawOrientedLine; frames DIGIT_BASE..DIGIT_BASE + 9 hold the
     * digits.
     */
    public final void drawDigit(Graphics graphics, int digit, int x, int y, int font) {
        switch (Display.orientation) {
            case 0:
                Resources.spriteLoader.drawSpriteTo(graphics, font, x, y, DIGIT_BASE + digit, 0);
                break;

            case 1:
            case 2:
                Resources.spriteLoader.drawSpriteTo(graphics, font, 240 - y, x, DIGIT_BASE + digit, 0);
                break;
        }
    }

    /**
     * Icons are frames from 112 upward. Orientations 1 and 2 use drawSpriteToAt with differing
     * final arguments, and orientation 2 mirrors y with an extra 16 px.
     */
    public final void drawIcon(Graphics graphics, int iconIndex, int x, int y, int font) {
        try {
            switch (Display.orientation) {
                case 0:
                    Resources.spriteLoader.drawSpriteTo(graphics, font, x, y, 112 + iconIndex, 0);
                    break;

                case 1:
                    Resources.spriteLoader.drawSpriteToAt(graphics, font, y, x, 112 + iconIndex, 0, 6);
                    break;

                case 2:
                    Resources.spriteLoader.drawSpriteToAt(graphics, font, 240 - y + 16, x, 112 + iconIndex, 0, 5);
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads a root resource holding a big-endian short count followed by that many bytes. Any read
     * failure is caught and printed, leaving glyphData as last assigned.
     */
    private void loadGlyphData(String fileName) {
        try {
            InputStream input = getClass().getResourceAsStream((new StringBuffer()).append("/").append(fileName).toString());
            DataInputStream dataStream = new DataInputStream(input);
            entryCount = dataStream.readShort();
            glyphData = new byte[entryCount];
            for (readIndex = 0; readIndex < entryCount; readIndex++)
                glyphData[readIndex] = dataStream.readByte();

            dataStream.close();
            input.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same layout as the glyph file, but each entry is a short offset.
     */
    private void loadGlyphOffsets(String fileName) {
        try {
            InputStream inputstream = getClass().getResourceAsStream((new StringBuffer()).append("/").append(fileName)
                    .toString());
            DataInputStream datainputstream = new DataInputStream(inputstream);
            entryCount = datainputstream.readShort();
            glyphOffsets = new short[entryCount];
            for (readIndex = 0; readIndex < entryCount; readIndex++)
                glyphOffsets[readIndex] = datainputstream.readShort();

            datainputstream.close();
            inputstream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static {
        // Face, style and size 0 are the MIDP system, plain and medium constants.
        font = Font.getFont(0, 0, 0);
        charWidths = (new int[]{8, 3, 7, 7, 3, 3, 4, 3, 6, 8,
                10, 10, 10, 10, 10, 10, 10, 11, 7, 9,
                10, 11, 12, 10, 11, 10, 10, 10, 10, 10,
                10, 10, 12, 10, 10, 10, 10, 8, 8, 8,
                9, 8, 10, 8, 5, 6, 8, 5, 13, 8,
                8, 8, 8, 8, 8, 5, 8, 8, 12, 8,
                8, 8, 3, 5, 10, 10, 10, 10, 10, 10,
                10, 10, 10, 6, 6, 10, 10, 10, 10, 10,
                10, 10, 10, 10, 8, 8, 8, 8, 8, 8,
                8, 8, 8, 8, 8, 4, 4, 4, 4, 8,
                8, 8, 8, 8, 8, 8, 8, 8, 8, 6,
                8, 5, 10, 5, 10, 10, 10, 10, 10, 10,
                10, 10, 8, 10, 10, 12, 0, 0});
        // Pixel height used by the flag shifts in drawShadowedText.
        lineHeight = 12;
    }
}
