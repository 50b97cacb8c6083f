import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font whose sheet is a 16-column, 10-row grid of equal cells. Per-glyph widths come from
 * the widths array, indexed by charIndex.
 */
final public class GridFont {
    public Image image = null;
    private byte cellWidth = 0;
    private byte cellHeight = 0;
    private byte widths[] = null;
    public byte spacing;
    public byte offsetY;

    public GridFont(String assetPath, byte charWidths[], byte charSpacing, byte charOffsetY) throws Exception {
        image = Image.createImage(assetPath);
        spacing = charSpacing;
        offsetY = charOffsetY;
        cellHeight = (byte)(image.getHeight() / 10);
        cellWidth = (byte)(image.getWidth() / 16);
        widths = charWidths;
    }

    private byte charWidth(char c) {
        return widths[charIndex(c)];
    }

    private short textWidth(String s) {
        short width = 0;
        int index;
        for (int i = 0; i < s.length(); i++) {
            index = charIndex(s.charAt(i));
            width = (short)(width + widths[index] + spacing);
        }
        return width;
    }

    private void drawText(Graphics g, String s, int x, int y) {
        short clipX = (short)g.getClipX();
        short clipY = (short)g.getClipY();
        short clipW = (short)g.getClipWidth();
        short clipH = (short)g.getClipHeight();

        short len = (short)s.length();
        for (short i = 0; i < len; i = (short)(i + 1)) {
            char c = s.charAt(i);
            if ('\n' == c) {
                break;
            }
            short index = charIndex(c);
            short column = (short)(index % 16); // column in the 16-wide glyph grid
            short row = (short)(index / 16); // row in the glyph grid
            byte cw = charWidth(c);
            // The clip limits drawing to one glyph cell, inside the caller's clip, while the whole
            // sheet is drawn shifted so that glyph lands at x,y. The caller's clip is restored after
            // the loop.
            g.setClip(clipX, clipY, clipW, clipH);
            g.clipRect(x, y, cw, cellHeight - 1);
            g.drawImage(image, x - column * cellWidth, y - row * cellHeight, Graphics.LEFT | Graphics.TOP);
            x += cw + spacing;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    final public void drawTextCentered(Graphics g, String s, int y) {
        // Centres on x 120, so a 50-pixel-wide string starts at 95. The width includes the spacing
        // after the last glyph.
        drawText(g, s, (120 - (textWidth(s) >> 1)), y);
    }

    // Printable ASCII maps to 0..95, characters 192 to 255 follow on; anything else uses glyph 32
    private static short charIndex(char c) {
        return (c < ' ' || c >= 128) ? ((c > 191 && c < 256) ? (short)(c - 96) : (short)0x20) : (short)(c - 32);
    }
}
