/*
 * Draws strings from two glyph atlases loaded from resources. Each character is looked up in a
 * small or a large character grid, and its row and column become a source cell in the matching
 * image; cells are placed left to right. The small set uses 14-pixel cells and the large set
 * 18-pixel cells, so each grid must match its image row for row.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFontRenderer {
    private Image smallImage;
    /**
     * Row j, column k of this grid is the glyph at pixel (k*14, j*14) in fonts.png; rows may hold
     * fewer than ten characters.
     */
    private static char[][] smallGlyphMap = {
            {'\u666f', '\u9b42', '\u9038', '\u7eb3', '\u82b8', '\u7586', '\u7136', '\u987e', '\u67ab', '\u7433'},
            {'\u837c', '\u7efe', '\u502a', '\u5a18', '\u854a', '\u513f', '\u6559', '\u4e3b', '\u5f92', '\u7537'},
            {'\u5973', '\u5c45', '\u6c11', '\u8001', '\u5987', '\u6e38', '\u620f', '\u5f00', '\u59cb', '\u7ed3'},
            {'\u675f', '\u7ee7', '\u7eed', '\u76f8', '\u5173', '\u653b', '\u51fb', '\u9632', '\u5fa1', '\u8eb2'},
            {'\u95ea', '\u66b4', '\u7b49', '\u7ea7', '\u751f', '\u547d', '\u6cd5', '\u529b', '\u4eba', '\u7269'},
            {'\u88c5', '\u5907', '\u9053', '\u5177', '\u6280', '\u80fd', '\u7cfb', '\u7edf', '\u4efb', '\u52a1'},
            {'\u50a8', '\u5b58', '\u8bfb', '\u53d6', '\u8fd4', '\u56de', '\u7ecf', '\u9a8c', '\u66f4', '\u6362'},
            {'\u5378', '\u4e0b', '\u836f', '\u97f3', '\u4e50', '\u5e2e', '\u52a9', '\u9009', '\u5355', '\u6863'},
            {'\u8d2d', '\u4e70', '\u51fa', '\u552e', '\u6570', '\u91cf', '\u5546', '\u9003', '\u8dd1', '\u6124'},
            {'\u6012', '\u6c14', '\u65a9', '\u6740', '\u706d', '\u4f7f', '\u7528', '\u6d88', '\u9000', '\u5236'},
            {'\u4f5c', '\u5458', '\u6b66', '\u5668', '\u86ca', '\u86c7', '\u8776', '\u6811', '\u866b', '\u54c1'},
            {'\u6bcd', 'Q', '\u4e2d', '\u5fc3', '\u5f53', '\u524d', '\u4efb', '\u52a1'}};
    private Image largeImage;
    /**
     * Same scheme for fonts01.png with 18-pixel cells; it holds fewer characters than the small
     * grid.
     */
    private static char[][] largeGlyphMap = {
            {'\u666f', '\u9b42', '\u9038', '\u7eb3', '\u82b8', '\u7586', '\u7136', '\u987e', '\u67ab', '\u7433'},
            {'\u837c', '\u7efe', '\u502a', '\u5a18', '\u854a', '\u513f', '\u6559', '\u4e3b', '\u5f92', '\u7537'},
            {'\u5973', '\u5c45', '\u6c11', '\u8001', '\u5987', '\u6b66', '\u5668', '\u9053', '\u5177', '\u5546'},
            {'\u6bcd'}};
    private int smallCellW = 14;
    private int smallCellH = 14;
    private int largeCellW = 18;
    private int largeCellH = 18;

    /**
     * If loading fails, the stack trace is printed and the image stays null; a failure on the
     * first image skips loading the second.
     */
    public BitmapFontRenderer() {
        try {
            this.smallImage = Image.createImage("/fonts.png");
            this.largeImage = Image.createImage("/fonts01.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void drawSmall(final Graphics graphics, final String text, final int x, final int y, final int spacing) {
        final char[] charArray = text.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            int srcX = 0;
            int srcY = 0;
            // Every row is scanned even after a match, because break leaves only the inner loop,
            // so a character listed in more than one row takes its last row. A character not in
            // the grid keeps source (0, 0), the first cell.
            for (int j = 0; j < BitmapFontRenderer.smallGlyphMap.length; ++j) {
                for (int k = 0; k < BitmapFontRenderer.smallGlyphMap[j].length; ++k) {
                    if (BitmapFontRenderer.smallGlyphMap[j][k] == charArray[i]) {
                        srcX = k * this.smallCellW;
                        srcY = j * this.smallCellH;
                        break;
                    }
                }
            }
            // Example with spacing 2: the character at row 2, column 3 is cut from (42, 28) and,
            // as the fourth character (i = 3), drawn at x + 48.
            GameScreen.drawImageClipped(graphics, this.smallImage, srcX, srcY, this.smallCellW, this.smallCellH, x + i * (this.smallCellW + spacing), y, 0);
        }
    }

    public final void drawLarge(final Graphics graphics, final String text, final int x, final int y, final int spacing) {
        final char[] charArray = text.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            int srcX = 0;
            int srcY = 0;
            for (int j = 0; j < BitmapFontRenderer.largeGlyphMap.length; ++j) {
                for (int k = 0; k < BitmapFontRenderer.largeGlyphMap[j].length; ++k) {
                    if (BitmapFontRenderer.largeGlyphMap[j][k] == charArray[i]) {
                        srcX = k * this.largeCellW;
                        srcY = j * this.largeCellH;
                        break;
                    }
                }
            }
            // Each character advances by 18 + spacing, so a spacing of zero packs the cells edge
            // to edge.
            GameScreen.drawImageClipped(graphics, this.largeImage, srcX, srcY, this.largeCellW, this.largeCellH, x + i * (this.largeCellW + spacing), y, 0);
        }
    }
}
