/*
 * Draws text from a bitmap strip in which every glyph sits side by side in one row, and measures
 * and word-wraps text for that strip. A character is found by a linear search of a character
 * table. Its left edge and width come from an offset table that has one more entry than the
 * character table, so glyph i spans offsets[i] to offsets[i + 1]. drawText narrows the clip to
 * each glyph in turn, draws the whole strip shifted left, and restores the caller's clip at the
 * end. textWidth feeds the two centering methods, and wrapText uses the same per-glyph advance to
 * split text into lines that fit a given width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class CyrillicFont {
    public Image image;
    /**
     * Character table searched by indexOf; a character's index here is also its glyph's position
     * in charOffsets.
     */
    private char[] charMap;
    private int[] charOffsets;
    private int charCount;
    /**
     * Pixels added after every glyph, both when drawing and when measuring; the constructor sets
     * it to 1.
     */
    public int spacing;
    /**
     * Set to the strip height plus 3; nothing inside this class reads it.
     */
    public int lineHeight;
    /**
     * The 101 characters of the strips, in strip order: space first, so unknown characters fall
     * back to it, then lowercase and uppercase Cyrillic, then digits and punctuation.
     */
    public static final char[] CHARSET = {
        (char)0x0020, (char)0x0430, (char)0x0431, (char)0x0432, (char)0x0433, (char)0x0434, (char)0x0435, (char)0x0451,
        (char)0x0436, (char)0x0437, (char)0x0438, (char)0x0439, (char)0x043A, (char)0x043B, (char)0x043C, (char)0x043D,
        (char)0x043E, (char)0x043F, (char)0x0440, (char)0x0441, (char)0x0442, (char)0x0443, (char)0x0444, (char)0x0445,
        (char)0x0446, (char)0x0447, (char)0x0448, (char)0x0449, (char)0x044A, (char)0x044B, (char)0x044C, (char)0x044D,
        (char)0x044E, (char)0x044F, (char)0x0410, (char)0x0411, (char)0x0412, (char)0x0413, (char)0x0414, (char)0x0415,
        (char)0x0401, (char)0x0416, (char)0x0417, (char)0x0418, (char)0x0419, (char)0x041A, (char)0x041B, (char)0x041C,
        (char)0x041D, (char)0x041E, (char)0x041F, (char)0x0420, (char)0x0421, (char)0x0422, (char)0x0423, (char)0x0424,
        (char)0x0425, (char)0x0426, (char)0x0427, (char)0x0428, (char)0x0429, (char)0x042A, (char)0x042B, (char)0x042C,
        (char)0x042D, (char)0x042E, (char)0x042F, (char)0x30, (char)0x31, (char)0x32, (char)0x33, (char)0x34,
        (char)0x35, (char)0x36, (char)0x37, (char)0x38, (char)0x39, (char)0x3A, (char)0x2C, (char)0x2E,
        (char)0x21, (char)0x00A1, (char)0x00BF, (char)0x3F, (char)0x25, (char)0x24, (char)0x26, (char)0x23,
        (char)0x28, (char)0x29, (char)0x3D, (char)0x27, (char)0x22, (char)0x2B, (char)0x2D, (char)0x2A,
        (char)0x2F, (char)0x7B, (char)0x7D, (char)0x5B, (char)0x5D};
        /**
         * Pixel left edges of the 101 CHARSET glyphs in the wide strip, plus the right end of the
         * last glyph at index 101; index 0 keeps its default 0. For example, the space spans 0 to
         * 5 and the first Cyrillic letter spans 5 to 14, a width of 9.
         */
        public static final int[] OFFSETS_WIDE = new int[102]; static{
        OFFSETS_WIDE[1] = 5; OFFSETS_WIDE[2] = 14; OFFSETS_WIDE[3] = 23; OFFSETS_WIDE[4] = 31;
        OFFSETS_WIDE[5] = 40; OFFSETS_WIDE[6] = 50; OFFSETS_WIDE[7] = 60; OFFSETS_WIDE[8] = 70;
        OFFSETS_WIDE[9] = 83; OFFSETS_WIDE[10] = 90; OFFSETS_WIDE[11] = 100; OFFSETS_WIDE[12] = 111;
        OFFSETS_WIDE[13] = 120; OFFSETS_WIDE[14] = 131; OFFSETS_WIDE[15] = 143; OFFSETS_WIDE[16] = 153;
        OFFSETS_WIDE[17] = 163; OFFSETS_WIDE[18] = 172; OFFSETS_WIDE[19] = 182; OFFSETS_WIDE[20] = 191;
        OFFSETS_WIDE[21] = 199; OFFSETS_WIDE[22] = 209; OFFSETS_WIDE[23] = 221; OFFSETS_WIDE[24] = 231;
        OFFSETS_WIDE[25] = 240; OFFSETS_WIDE[26] = 248; OFFSETS_WIDE[27] = 259; OFFSETS_WIDE[28] = 270;
        OFFSETS_WIDE[29] = 278; OFFSETS_WIDE[30] = 291; OFFSETS_WIDE[31] = 298; OFFSETS_WIDE[32] = 307;
        OFFSETS_WIDE[33] = 322; OFFSETS_WIDE[34] = 332; OFFSETS_WIDE[35] = 343; OFFSETS_WIDE[36] = 353;
        OFFSETS_WIDE[37] = 363; OFFSETS_WIDE[38] = 375; OFFSETS_WIDE[39] = 388; OFFSETS_WIDE[40] = 399;
        OFFSETS_WIDE[41] = 410; OFFSETS_WIDE[42] = 426; OFFSETS_WIDE[43] = 436; OFFSETS_WIDE[44] = 448;
        OFFSETS_WIDE[45] = 460; OFFSETS_WIDE[46] = 471; OFFSETS_WIDE[47] = 484; OFFSETS_WIDE[48] = 497;
        OFFSETS_WIDE[49] = 510; OFFSETS_WIDE[50] = 523; OFFSETS_WIDE[51] = 538; OFFSETS_WIDE[52] = 547;
        OFFSETS_WIDE[53] = 558; OFFSETS_WIDE[54] = 570; OFFSETS_WIDE[55] = 582; OFFSETS_WIDE[56] = 593;
        OFFSETS_WIDE[57] = 607; OFFSETS_WIDE[58] = 620; OFFSETS_WIDE[59] = 631; OFFSETS_WIDE[60] = 646;
        OFFSETS_WIDE[61] = 661; OFFSETS_WIDE[62] = 672; OFFSETS_WIDE[63] = 689; OFFSETS_WIDE[64] = 698;
        OFFSETS_WIDE[65] = 709; OFFSETS_WIDE[66] = 726; OFFSETS_WIDE[67] = 738; OFFSETS_WIDE[68] = 747;
        OFFSETS_WIDE[69] = 755; OFFSETS_WIDE[70] = 765; OFFSETS_WIDE[71] = 775; OFFSETS_WIDE[72] = 786;
        OFFSETS_WIDE[73] = 797; OFFSETS_WIDE[74] = 806; OFFSETS_WIDE[75] = 817; OFFSETS_WIDE[76] = 827;
        OFFSETS_WIDE[77] = 836; OFFSETS_WIDE[78] = 841; OFFSETS_WIDE[79] = 846; OFFSETS_WIDE[80] = 850;
        OFFSETS_WIDE[81] = 856; OFFSETS_WIDE[82] = 862; OFFSETS_WIDE[83] = 870; OFFSETS_WIDE[84] = 878;
        OFFSETS_WIDE[85] = 889; OFFSETS_WIDE[86] = 901; OFFSETS_WIDE[87] = 913; OFFSETS_WIDE[88] = 927;
        OFFSETS_WIDE[89] = 935; OFFSETS_WIDE[90] = 943; OFFSETS_WIDE[91] = 950; OFFSETS_WIDE[92] = 956;
        OFFSETS_WIDE[93] = 962; OFFSETS_WIDE[94] = 970; OFFSETS_WIDE[95] = 977; OFFSETS_WIDE[96] = 987;
        OFFSETS_WIDE[97] = 998; OFFSETS_WIDE[98] = 1006; OFFSETS_WIDE[99] = 1014; OFFSETS_WIDE[100] = 1022;
        OFFSETS_WIDE[101] = 1031;
    }
    // Offset table that is filled in but never kept
    static{
        int[] mediumOffsets = new int[102];
        mediumOffsets[1] = 5; mediumOffsets[2] = 12; mediumOffsets[3] = 19; mediumOffsets[4] = 25;
        mediumOffsets[5] = 32; mediumOffsets[6] = 40; mediumOffsets[7] = 48; mediumOffsets[8] = 56;
        mediumOffsets[9] = 67; mediumOffsets[10] = 72; mediumOffsets[11] = 80; mediumOffsets[12] = 89;
        mediumOffsets[13] = 96; mediumOffsets[14] = 105; mediumOffsets[15] = 115; mediumOffsets[16] = 123;
        mediumOffsets[17] = 131; mediumOffsets[18] = 138; mediumOffsets[19] = 146; mediumOffsets[20] = 153;
        mediumOffsets[21] = 159; mediumOffsets[22] = 167; mediumOffsets[23] = 177; mediumOffsets[24] = 185;
        mediumOffsets[25] = 192; mediumOffsets[26] = 198; mediumOffsets[27] = 207; mediumOffsets[28] = 216;
        mediumOffsets[29] = 222; mediumOffsets[30] = 233; mediumOffsets[31] = 238; mediumOffsets[32] = 245;
        mediumOffsets[33] = 258; mediumOffsets[34] = 266; mediumOffsets[35] = 275; mediumOffsets[36] = 283;
        mediumOffsets[37] = 291; mediumOffsets[38] = 301; mediumOffsets[39] = 312; mediumOffsets[40] = 321;
        mediumOffsets[41] = 330; mediumOffsets[42] = 344; mediumOffsets[43] = 352; mediumOffsets[44] = 362;
        mediumOffsets[45] = 372; mediumOffsets[46] = 381; mediumOffsets[47] = 392; mediumOffsets[48] = 403;
        mediumOffsets[49] = 414; mediumOffsets[50] = 425; mediumOffsets[51] = 438; mediumOffsets[52] = 445;
        mediumOffsets[53] = 454; mediumOffsets[54] = 464; mediumOffsets[55] = 474; mediumOffsets[56] = 483;
        mediumOffsets[57] = 495; mediumOffsets[58] = 506; mediumOffsets[59] = 515; mediumOffsets[60] = 528;
        mediumOffsets[61] = 541; mediumOffsets[62] = 550; mediumOffsets[63] = 565; mediumOffsets[64] = 572;
        mediumOffsets[65] = 581; mediumOffsets[66] = 596; mediumOffsets[67] = 606; mediumOffsets[68] = 613;
        mediumOffsets[69] = 619; mediumOffsets[70] = 627; mediumOffsets[71] = 635; mediumOffsets[72] = 644;
        mediumOffsets[73] = 653; mediumOffsets[74] = 660; mediumOffsets[75] = 669; mediumOffsets[76] = 677;
        mediumOffsets[77] = 684; mediumOffsets[78] = 687; mediumOffsets[79] = 690; mediumOffsets[80] = 692;
        mediumOffsets[81] = 696; mediumOffsets[82] = 700; mediumOffsets[83] = 706; mediumOffsets[84] = 712;
        mediumOffsets[85] = 721; mediumOffsets[86] = 731; mediumOffsets[87] = 741; mediumOffsets[88] = 753;
        mediumOffsets[89] = 759; mediumOffsets[90] = 765; mediumOffsets[91] = 770; mediumOffsets[92] = 774;
        mediumOffsets[93] = 778; mediumOffsets[94] = 784; mediumOffsets[95] = 789; mediumOffsets[96] = 797;
        mediumOffsets[97] = 806; mediumOffsets[98] = 812; mediumOffsets[99] = 818; mediumOffsets[100] = 824;
        mediumOffsets[101] = 831;
    }
    /**
     * Same layout for the narrow strip: the space is 6 pixels wide, and the digit 0 at index 67
     * spans 320 to 324, a width of 4.
     */
    public static final int[] OFFSETS_NARROW = new int[102]; static{
        OFFSETS_NARROW[1] = 6; OFFSETS_NARROW[2] = 10; OFFSETS_NARROW[3] = 14; OFFSETS_NARROW[4] = 17;
        OFFSETS_NARROW[5] = 20; OFFSETS_NARROW[6] = 24; OFFSETS_NARROW[7] = 28; OFFSETS_NARROW[8] = 32;
        OFFSETS_NARROW[9] = 37; OFFSETS_NARROW[10] = 40; OFFSETS_NARROW[11] = 44; OFFSETS_NARROW[12] = 48;
        OFFSETS_NARROW[13] = 51; OFFSETS_NARROW[14] = 55; OFFSETS_NARROW[15] = 60; OFFSETS_NARROW[16] = 64;
        OFFSETS_NARROW[17] = 68; OFFSETS_NARROW[18] = 72; OFFSETS_NARROW[19] = 76; OFFSETS_NARROW[20] = 80;
        OFFSETS_NARROW[21] = 83; OFFSETS_NARROW[22] = 88; OFFSETS_NARROW[23] = 93; OFFSETS_NARROW[24] = 97;
        OFFSETS_NARROW[25] = 102; OFFSETS_NARROW[26] = 106; OFFSETS_NARROW[27] = 111; OFFSETS_NARROW[28] = 117;
        OFFSETS_NARROW[29] = 121; OFFSETS_NARROW[30] = 126; OFFSETS_NARROW[31] = 130; OFFSETS_NARROW[32] = 134;
        OFFSETS_NARROW[33] = 140; OFFSETS_NARROW[34] = 144; OFFSETS_NARROW[35] = 151; OFFSETS_NARROW[36] = 155;
        OFFSETS_NARROW[37] = 159; OFFSETS_NARROW[38] = 163; OFFSETS_NARROW[39] = 170; OFFSETS_NARROW[40] = 175;
        OFFSETS_NARROW[41] = 180; OFFSETS_NARROW[42] = 189; OFFSETS_NARROW[43] = 193; OFFSETS_NARROW[44] = 198;
        OFFSETS_NARROW[45] = 203; OFFSETS_NARROW[46] = 207; OFFSETS_NARROW[47] = 212; OFFSETS_NARROW[48] = 219;
        OFFSETS_NARROW[49] = 224; OFFSETS_NARROW[50] = 229; OFFSETS_NARROW[51] = 234; OFFSETS_NARROW[52] = 238;
        OFFSETS_NARROW[53] = 243; OFFSETS_NARROW[54] = 248; OFFSETS_NARROW[55] = 253; OFFSETS_NARROW[56] = 258;
        OFFSETS_NARROW[57] = 263; OFFSETS_NARROW[58] = 269; OFFSETS_NARROW[59] = 273; OFFSETS_NARROW[60] = 280;
        OFFSETS_NARROW[61] = 288; OFFSETS_NARROW[62] = 294; OFFSETS_NARROW[63] = 300; OFFSETS_NARROW[64] = 304;
        OFFSETS_NARROW[65] = 308; OFFSETS_NARROW[66] = 315; OFFSETS_NARROW[67] = 320; OFFSETS_NARROW[68] = 324;
        OFFSETS_NARROW[69] = 326; OFFSETS_NARROW[70] = 330; OFFSETS_NARROW[71] = 334; OFFSETS_NARROW[72] = 339;
        OFFSETS_NARROW[73] = 343; OFFSETS_NARROW[74] = 347; OFFSETS_NARROW[75] = 351; OFFSETS_NARROW[76] = 355;
        OFFSETS_NARROW[77] = 359; OFFSETS_NARROW[78] = 360; OFFSETS_NARROW[79] = 361; OFFSETS_NARROW[80] = 362;
        OFFSETS_NARROW[81] = 363; OFFSETS_NARROW[82] = 364; OFFSETS_NARROW[83] = 368; OFFSETS_NARROW[84] = 373;
        OFFSETS_NARROW[85] = 379; OFFSETS_NARROW[86] = 384; OFFSETS_NARROW[87] = 391; OFFSETS_NARROW[88] = 395;
        OFFSETS_NARROW[89] = 398; OFFSETS_NARROW[90] = 401; OFFSETS_NARROW[91] = 405; OFFSETS_NARROW[92] = 406;
        OFFSETS_NARROW[93] = 409; OFFSETS_NARROW[94] = 414; OFFSETS_NARROW[95] = 416; OFFSETS_NARROW[96] = 419;
        OFFSETS_NARROW[97] = 422; OFFSETS_NARROW[98] = 425; OFFSETS_NARROW[99] = 428; OFFSETS_NARROW[100] = 430;
        OFFSETS_NARROW[101] = 432;
    }

    /**
     * offsets must hold at least charset.length + 1 entries and charset must not be empty, because
     * indexOf reads charMap[0] and advance reads offsets[idx + 1]; Image.createImage throws if the
     * asset cannot be loaded.
     */
    public CyrillicFont(String assetPath, char[] charset, int[] offsets) throws Exception {
        image = Image.createImage(assetPath);
        charMap = charset;
        charOffsets = offsets;
        charCount = charset.length;
        spacing = 1;
        lineHeight = image.getHeight() + 3;
    }

    /**
     * Returns the position of c in charMap, or 0 when c is absent, so an unknown character is
     * drawn and measured as the first glyph, which is the space in CHARSET.
     */
    private int indexOf(char c) {
        int i = 0;
        while (c != charMap[i]) {
            if (++i >= charCount) {
                break;
            }
        }
        // i equals charCount only when the search ran past the end without a match.
        return i == charCount ? 0 : i;
    }

    private int advance(char c) {
        int idx = indexOf(c);
        // Glyph width in pixels without spacing; with OFFSETS_WIDE, a space gives 5 - 0 = 5.
        return charOffsets[idx + 1] - charOffsets[idx];
    }

    private int textWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            // Spacing is added after every character, the last one included, and a newline is not
            // a stop here, so multi-line text measures as all its lines joined.
            width += advance(s.charAt(i)) + spacing;
        }
        return width;
    }

    final public void drawText(Graphics g, String s, int x, int y) {
        // The caller's clip is saved because each glyph overwrites it, and it is put back after
        // the loop.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        short len = (short)s.length();
        for (short i = 0; i < len; i = (short)(i + 1)) {
            char c = s.charAt(i);
            int idx = indexOf(c);
            int cw = charOffsets[idx + 1] - charOffsets[idx];

            // A newline ends the drawing and nothing after it is shown, so multi-line text needs
            // one call per line, such as one for each element that wrapText returns.
            if ('\n' == c) {
                break;
            }

            // Clip to one glyph column at full image height, inside the caller's clip, then draw the
            // strip shifted left by the glyph's offset so only that glyph shows.
            g.setClip(clipX, clipY, clipW, clipH);
            g.clipRect(x, y, cw, image.getHeight());
            // The shift puts this glyph's left edge at x; with OFFSETS_NARROW the digit 0 draws
            // the strip at x - 320, clipped to 4 pixels wide.
            g.drawImage(image, x - charOffsets[idx], y, Graphics.LEFT | Graphics.TOP);
            x += cw + spacing;
        }

        // Restores the caller's clip, which the loop has changed for each glyph drawn.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // First pass counts the lines, second pass fills them in
    final public String[] wrapText(String s, int maxWidth) {
        // lines stays null during the counting pass and is allocated at the end of it, before the
        // filling pass writes into it.
        String[] lines = null;
        int lineCount = 0;
        int width = 0;
        int wordStart = 0;
        int strLen = s.length();
        int lastSpace = -1;
        int lineBreak = 0;

        // pass 1 counts and pass 0 fills; both run identical logic, which keeps the filled entries
        // within the array that was sized from the count.
        for (int pass = 1; pass >= 0; pass--) {
            lastSpace = -1;
            wordStart = 0;
            lineCount = 0;
            width = 0;
            int lineWidth = maxWidth;

            for (int i = 0; i < strLen; i++) {
                char c = s.charAt(i);
                if (c == ' ') {
                    lastSpace = i;
                }

                // Newline and '^' force a break, and a space just before it is dropped. A break
                // with nothing measured since the last one adds no line, so repeated breaks never
                // yield empty lines.
                if (c == '\n' || c == '^') {
                    // A nonzero width means a character was measured since the last break, so i is
                    // past wordStart and charAt(i - 1) is a valid read.
                    if (width != 0) {
                        if (pass == 0) {
                            lines[lineCount] = s.substring(wordStart, s.charAt(i - 1) == ' ' ? i - 1 : i);
                        }
                        lineCount++;
                        lineWidth = maxWidth;
                        width = 0;
                    }
                    wordStart = i + 1;
                    // Setting lastSpace to the break position keeps earlier spaces from being used
                    // as break points on the new line.
                    lastSpace = i;
                    continue;
                }

                // Each character costs its advance plus spacing, the same amount textWidth and
                // drawText use.
                int charW = advance(c) + spacing;
                if (width + charW > lineWidth) {
                    // Hard break, used when no space lies after the line start: the line ends
                    // before character i, and i-- makes the loop measure it again on the new line.
                    // With the narrow strip, spacing 1 and maxWidth 12, "0000" takes 5 and then
                    // 10, the third 0 would make 15, so it yields "00" and then "00".
                    if (lastSpace == -1 || lastSpace <= wordStart) {
                        if (pass == 0) {
                            lines[lineCount] = s.substring(wordStart, i);
                        }
                        wordStart = i;
                        i--;
                    } else {
                        if (pass == 0) {
                            lines[lineCount] = s.substring(wordStart, lastSpace);
                        }
                        wordStart = lastSpace + 1;
                        // Text between the space and i was already measured on the old line and is
                        // measured again from zero on the new one.
                        i = wordStart - 1;
                    }
                    lineCount++;
                    lineWidth = maxWidth;
                    width = 0;
                } else {
                    width += charW;
                }
            }

            // Text still pending after the last character forms a final line; an empty string
            // leaves lineCount at 0, so an empty array is returned.
            if (width > 0) {
                if (pass == 0) {
                    lines[lineCount] = s.substring(wordStart, strLen);
                }
                lineCount++;
            }

            if (pass == 1) {
                lines = new String[lineCount];
            }
        }

        return lines;
    }

    final public void drawTextCentered(Graphics g, String s, int y) {
        // Centers around x = 120, using a width that includes the trailing spacing; with the
        // narrow strip and spacing 1, "00" measures 10 and starts at 115.
        drawText(g, s, (120 - (textWidth(s) >> 1)), y);
    }

    final public void drawTextCenteredAt(Graphics g, String s, int centerX, int y) {
        // Same centering as drawTextCentered, but around the given centerX instead of 120.
        drawText(g, s, centerX - (textWidth(s) >> 1), y);
    }
}
