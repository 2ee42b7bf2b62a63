/*
 * Draws the synthetic answer sheet the scanner tests read, then turns it into a photo. sheet
 * paints number and letter bubble matrices, a booklet row, three answer grids with seven-segment
 * question numbers and a QR code onto white, and photo warps the result onto CORNERS of a 1000 by
 * 1320 frame. The constants are both what gets drawn and what the tests expect to read back, so
 * changing one changes what a scan must return. write saves any picture with ImageIO and throws
 * when no writer exists for the format.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws answer sheets for the tests: a white 800 by 1120 sheet with round bubbles, some filled
 * dark, and a photo of it set on a darker background under a perspective.
 */
final class SheetPictures {
    static final String STUDENT = "20241357";
    static final String TC = "12345678901";
    static final String NAME = "ALI VELI";
    /**
     * The index of the filled booklet bubble; 1 is the second bubble, which the tests read back as
     * B.
     */
    static final int BOOKLET = 1;
    static final String QR = "EXAM-2026-42";
    /** Section 1: grids of 14 and 12 rows whose numbers continue; -1 blank, Q7 filled twice. */
    static final int[] SECTION1 = {0, 1, 2, 3, -1, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 4, 3, 2, 1, 0, 1};
    /**
     * Row DOUBLE_QUESTION of SECTION1 gets choice DOUBLE_SECOND filled as well as its own answer.
     */
    static final int DOUBLE_QUESTION = 6;
    static final int DOUBLE_SECOND = 3;
    /** Section 2, Q3: a faint second mark on choice A. */
    static final int FAINT_QUESTION = 2;
    /** Section 2: one grid of 12 rows numbered from 1 again. */
    static final int[] SECTION2 = {4, 3, 2, 1, 0, -1, 4, 3, 2, 1, 0, 4};
    /** The sheet's corners in the photo: top-left, top-right, bottom-right, bottom-left. */
    static final double[][] CORNERS = {{110, 90}, {900, 125}, {935, 1235}, {70, 1200}};
    /**
     * The size of the output photo; all of CORNERS lie inside it.
     */
    static final int PHOTO_WIDTH = 1000;
    static final int PHOTO_HEIGHT = 1320;

    /**
     * The bubble radius in sheet pixels: bubbles are 18 wide on centres 24 apart, which leaves a
     * 6-pixel gap between them.
     */
    private static final int R = 9;
    private static final Color INK = new Color(60, 60, 60);
    /**
     * FILL is darker than INK, so a filled bubble stands out from an empty ring; FAINT is a light
     * grey used for a mark that should read as suspect.
     */
    private static final Color FILL = new Color(25, 25, 25);
    private static final Color FAINT = new Color(155, 155, 155);
    /** Seven segments a to g of the digits 0 to 9; 1 stands on the left, as wide as a two-digit pair. */
    private static final String[] SEGMENTS = {"abcdef", "ef", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc",
        "abcdefg", "abcdfg"};

    private SheetPictures() {
    }

    static BufferedImage sheet() {
        return sheet(5);
    }

    /** With 2 choices the booklet row is A/B and section 2 is a true/false grid of SECTION2 modulo 2. */
    static BufferedImage sheet(int choices) {
        BufferedImage img = new BufferedImage(800, 1120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 1120);
        g.setStroke(new BasicStroke(2f));
        // Number matrices use one column per digit and rows 0 to 9 starting at y 100, 24 apart;
        // for example, STUDENT's 8 columns run from x 60 to 228.
        digitMatrix(g, STUDENT, 60);
        digitMatrix(g, TC, 290);
        // Ten letter columns of 26 rows start at y 400; a column past the end of the name, or a
        // space, fills nothing, because ' ' never equals 'A' + row.
        for (int col = 0; col < 10; col++) {
            char c = col < NAME.length() ? NAME.charAt(col) : ' ';
            for (int row = 0; row < 26; row++) bubble(g, 60 + 24 * col, 400 + 24 * row, c == 'A' + row);
        }
        // At most four booklet bubbles are drawn, so two choices give only A and B.
        for (int i = 0; i < Math.min(4, choices); i++) bubble(g, 600 + 24 * i, 100, i == BOOKLET);
        // Section 1 is split over two grids, rows 0 to 13 and 14 to 25 through the from offset, so
        // the second grid's numbers run on from 15; section 2's grid starts again at 1 and uses
        // the requested choice count.
        grid(g, 440, 400, 14, SECTION1, 0, 5);
        grid(g, 640, 400, 12, SECTION1, 14, 5);
        grid(g, 660, 730, 12, SECTION2, 0, choices);
        try {
            // With a requested size of 0, ZXing returns the minimal module matrix plus the
            // 2-module margin; each set module is then drawn as a 5-pixel square starting at (600,
            // 150).
            BitMatrix qr = new QRCodeWriter().encode(QR, BarcodeFormat.QR_CODE, 0, 0,
                java.util.Map.of(EncodeHintType.MARGIN, 2));
            g.setColor(Color.BLACK);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) if (qr.get(x, y)) g.fillRect(600 + 5 * x, 150 + 5 * y, 5, 5);
            }
        } catch (WriterException e) {
            // WriterException is checked, so rethrowing it unchecked keeps throws clauses off
            // sheet.
            throw new IllegalStateException(e);
        }
        g.dispose();
        return img;
    }

    private static void digitMatrix(Graphics2D g, String digits, int left) {
        for (int col = 0; col < digits.length(); col++) {
            // A bubble is filled when its row number equals the digit in that column.
            for (int d = 0; d < 10; d++) bubble(g, left + 24 * col, 100 + 24 * d, digits.charAt(col) - '0' == d);
        }
    }

    private static void grid(Graphics2D g, int left, int top, int rows, int[] answers, int from, int choices) {
        // Two columns stand wider apart so that their grid is as wide as a region must be.
        int pitch = choices == 2 ? 32 : 24;
        for (int q = 0; q < rows; q++) {
            // Rows are 25 pixels apart. The number is right-aligned, with its last digit's right
            // edge 17 pixels left of the first bubble and the digits 9 pixels apart.
            int y = top + 25 * q;
            String number = String.valueOf(from + q + 1);
            g.setColor(INK);
            for (int i = 0; i < number.length(); i++) digit(g, left - 17 - 9 * (number.length() - 1 - i), y, number.charAt(i));
            // The modulo folds answers into range, for example 4 % 2 = 0; a blank -1 stays -1
            // because Java keeps the sign, so it matches no column.
            int answer = answers[from + q] % choices;
            for (int c = 0; c < choices; c++) {
                // answers == SECTION1 compares array identity, which is how the code tells the two
                // sections apart.
                boolean second = from + q == DOUBLE_QUESTION && answers == SECTION1 && c == DOUBLE_SECOND;
                bubble(g, left + pitch * c, y, c == answer || second);
                // Draws a grey disc just inside the ring on choice 0 of section 2's row
                // FAINT_QUESTION, unless 0 is that row's answer.
                if (q == FAINT_QUESTION && answers == SECTION2 && c == 0 && c != answer) {
                    g.setColor(FAINT);
                    g.fillOval(left + pitch * c - R + 1, y - R + 1, 2 * R - 2, 2 * R - 2);
                }
            }
        }
    }

    /** A seven-segment digit 5 wide and 10 high whose right edge is at x. */
    private static void digit(Graphics2D g, int x, int y, char c) {
        String on = SEGMENTS[c - '0'];
        int l = x - 5, t = y - 5;
        // The segments a to g are the top, upper right, lower right, bottom, lower left, upper
        // left and middle lines of a 5 by 10 box whose middle line lies at y.
        int[][] lines = {{l, t, x, t}, {x, t, x, y}, {x, y, x, y + 5}, {l, y + 5, x, y + 5}, {l, y, l, y + 5},
            {l, t, l, y}, {l, y, x, y}};
        for (int s = 0; s < 7; s++) {
            // 'a' + s is an int, which indexOf takes as a character code.
            if (on.indexOf('a' + s) >= 0) g.drawLine(lines[s][0], lines[s][1], lines[s][2], lines[s][3]);
        }
    }

    private static void bubble(Graphics2D g, int x, int y, boolean filled) {
        g.setColor(filled ? FILL : INK);
        // The outline is drawn in both cases, in the fill colour when the bubble is filled.
        if (filled) g.fillOval(x - R, y - R, 2 * R, 2 * R);
        g.drawOval(x - R, y - R, 2 * R, 2 * R);
    }

    /** The sheet mapped onto CORNERS of a dark photo by a perspective transform. */
    static BufferedImage photo(BufferedImage sheet) {
        double[][] q = CORNERS;
        // Solves the projective map from the unit square onto the quadrilateral CORNERS, with gg
        // and hh as its perspective terms.
        double dx1 = q[1][0] - q[2][0], dx2 = q[3][0] - q[2][0], dx3 = q[0][0] - q[1][0] + q[2][0] - q[3][0];
        double dy1 = q[1][1] - q[2][1], dy2 = q[3][1] - q[2][1], dy3 = q[0][1] - q[1][1] + q[2][1] - q[3][1];
        double den = dx1 * dy2 - dx2 * dy1;
        double gg = (dx3 * dy2 - dx2 * dy3) / den, hh = (dx1 * dy3 - dx3 * dy1) / den;
        double a = q[1][0] - q[0][0] + gg * q[1][0], b = q[3][0] - q[0][0] + hh * q[3][0], c = q[0][0];
        double d = q[1][1] - q[0][1] + gg * q[1][1], e = q[3][1] - q[0][1] + hh * q[3][1], f = q[0][1];
        BufferedImage out = new BufferedImage(PHOTO_WIDTH, PHOTO_HEIGHT, BufferedImage.TYPE_INT_RGB);
        int w = sheet.getWidth(), h = sheet.getHeight();
        for (int y = 0; y < PHOTO_HEIGHT; y++) {
            for (int x = 0; x < PHOTO_WIDTH; x++) {
                // Inverts that map for each photo pixel through its adjugate: z is the shared
                // denominator, and u and v are unit coordinates scaled to sheet pixels, so photo
                // (110, 90) maps to sheet (0, 0).
                double z = (d * hh - e * gg) * x + (b * gg - a * hh) * y + (a * e - b * d);
                double u = ((e - f * hh) * x + (c * hh - b) * y + (b * f - c * e)) / z * w;
                double v = ((f * gg - d) * x + (a - c * gg) * y + (c * d - a * f)) / z * h;
                // Pixels outside the sheet keep a fixed dark background colour; the bounds stop
                // one pixel short of w and h so that sample can read x + 1 and y + 1.
                int rgb = 0x463C32;
                if (u >= 0 && v >= 0 && u < w - 1 && v < h - 1) rgb = sample(sheet, u, v);
                out.setRGB(x, y, rgb);
            }
        }
        return out;
    }

    private static int sample(BufferedImage img, double u, double v) {
        // Interpolates each 8-bit channel bilinearly from the four neighbours; for example, an fx
        // of 0.25 gives the left pixel a weight of 0.75.
        int x = (int) u, y = (int) v;
        double fx = u - x, fy = v - y;
        int rgb = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            double top = ((img.getRGB(x, y) >> shift) & 255) * (1 - fx) + ((img.getRGB(x + 1, y) >> shift) & 255) * fx;
            double bottom = ((img.getRGB(x, y + 1) >> shift) & 255) * (1 - fx) + ((img.getRGB(x + 1, y + 1) >> shift) & 255) * fx;
            rgb |= ((int) Math.round(top * (1 - fy) + bottom * fy)) << shift;
        }
        return rgb;
    }

    static File write(BufferedImage img, File dir, String name, String format) throws IOException {
        File file = new File(dir, name);
        if (!ImageIO.write(img, format, file)) throw new IOException("no writer for " + format);
        return file;
    }
}
