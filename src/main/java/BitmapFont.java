/*
 * Draws outlined white text with the small system font: each glyph or string is painted four times
 * in black, shifted one pixel right, down, left and up, then once in white on top. drawWrappedText
 * lays characters out on a fixed grid, charWidth wide and lineHeight + 2 tall, taking them by
 * index from the string. drawText draws a whole string at once with a chosen anchor.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image sheet;
    private String prefix;
    private String suffix;
    public int charWidth;
    public int lineHeight;
    public Font font;

    /**
     * Text is drawn with the small system font, so the sheet's cell size is not used. charWidth
     * is measured on a CJK glyph and used as a fixed step per character.
     */
    public BitmapFont(Image image, int cellWidth, int cellHeight) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        sheet = image;
        // Every character, whatever its own width, advances by this one measured width.
        charWidth = font.stringWidth("哦");
        lineHeight = font.getHeight();
        prefix = "";
        suffix = "";
    }

    public final void drawWrappedText(String text, int x, int y, int startLine, int maxLines,
                               int maxCharsPerLine, Graphics g) {
        int textLen = text.length();
        // Characters are chosen by index, not by newline: with startLine 1, maxLines 2 and
        // maxCharsPerLine 10, indices 10 to 29 are drawn, and the loop also stops at the end of
        // text. maxCharsPerLine must be positive because it is used as a divisor and a modulus.
        int lineEnd = (startLine + maxLines) * maxCharsPerLine;
        int curX = x;
        int curY = y;
        for (int i = startLine * maxCharsPerLine; i < textLen && i < lineEnd; i++) {
            g.setFont(font);
            g.setColor(0);
            // Anchor 20 is TOP|LEFT; the four black copies around the glyph form a one-pixel
            // outline.
            g.drawChar(text.charAt(i), curX + 1, curY, 20);
            g.drawChar(text.charAt(i), curX, curY + 1, 20);
            g.drawChar(text.charAt(i), curX - 1, curY, 20);
            g.drawChar(text.charAt(i), curX, curY - 1, 20);
            g.setColor(0xFFFFFF);
            g.drawChar(text.charAt(i), curX, curY, 20);
            curX += charWidth;
            // The break tests the absolute index, so a row ends after every maxCharsPerLine-th
            // character of text; a '\n' in the text is not treated as a line break here.
            if ((i + 1) % maxCharsPerLine == 0) {
                curY += lineHeight + 2;
                curX = x;
            }
        }
    }

    public final void drawText(String text, int x, int y, int alignMode, Graphics g) {
        // Mode 2 uses anchor 17 (TOP|HCENTER), which centres the string on x; mode 1 and any other
        // value use anchor 0, which MIDP treats as TOP|LEFT.
        switch (alignMode) {
            case 1:
                g.setFont(font);
                g.setColor(0);
                g.drawString(text, x + 1, y, 0);
                g.drawString(text, x, y + 1, 0);
                g.drawString(text, x - 1, y, 0);
                g.drawString(text, x, y - 1, 0);
                g.setColor(0xFFFFFF);
                g.drawString(text, x, y, 0);
                break;

            case 2:
                g.setFont(font);
                g.setColor(0);
                g.drawString(text, x + 1, y, 17);
                g.drawString(text, x, y + 1, 17);
                g.drawString(text, x - 1, y, 17);
                g.drawString(text, x, y - 1, 17);
                g.setColor(0xFFFFFF);
                g.drawString(text, x, y, 17);
                break;

            default:
                g.setFont(font);
                g.setColor(0);
                g.drawString(text, x + 1, y, 0);
                g.drawString(text, x, y + 1, 0);
                g.drawString(text, x - 1, y, 0);
                g.drawString(text, x, y - 1, 0);
                g.setColor(0xFFFFFF);
                g.drawString(text, x, y, 0);
        }
    }
}
