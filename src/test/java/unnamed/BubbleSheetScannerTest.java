/*
 * Runs BubbleSheetScanner.INSTANCE.processImage on sheets drawn by SheetPictures and checks the
 * JSON it returns: answers, merged sections, mark states and suspects, field values, the QR text,
 * paper corners found automatically, given by hand or falling back to the whole frame, detect-only
 * previews, and the decoding of a one-bit bitmap and of a file that is not an image. The default
 * photo and its full scan are built once and kept in static fields, so most tests share a single
 * engine run whichever test runs first. Corners come back as fractions of the image size, which is
 * why assertCorners divides the expected pixels by the photo's size.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric runs the Android-dependent engine on the JVM, and NATIVE graphics mode gives Android
 * graphics classes such as Bitmap real pixel handling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleSheetScannerTest {
    /**
     * DIR holds the drawn pictures and is also passed as the output directory, so the flat and
     * overlay images are written beside them.
     */
    private static final File DIR = new File("target/scan-tests");
    private static final List<Object> SECTION1 = answers(SheetPictures.SECTION1);
    private static final List<Object> SECTION2 = answers(SheetPictures.SECTION2);
    private static File photo;
    private static JSONObject scan;

    private static List<Object> answers(int[] choices) {
        List<Object> list = new ArrayList<>();
        // A negative choice becomes JSONObject.NULL, so the list compares equal to what
        // JSONArray.get returns for an unanswered question; for example, SECTION1[4] = -1 becomes
        // NULL.
        for (int c : choices) list.add(c < 0 ? JSONObject.NULL : (Object) c);
        return list;
    }

    /**
     * Draws and writes the default five-choice photo only on the first call and reuses the file
     * afterwards; mkdirs runs first because ImageIO cannot write into a directory that does not
     * exist.
     */
    private static File photo() throws Exception {
        if (photo == null) {
            DIR.mkdirs();
            photo = SheetPictures.write(SheetPictures.photo(SheetPictures.sheet()), DIR, "sheet.png", "png");
        }
        return photo;
    }

    /**
     * A null corners string asks for automatic paper detection; with detectOnly the engine stops
     * after corners and previews, and its result holds no detectedChoices.
     */
    private static JSONObject run(File image, String corners, boolean detectOnly) throws Exception {
        return new JSONObject(BubbleSheetScanner.INSTANCE.processImage(image.getPath(), DIR.getPath(), 5, corners,
            detectOnly));
    }

    private static JSONObject scan() throws Exception {
        if (scan == null) scan = run(photo(), null, false);
        return scan;
    }

    /**
     * Copies the array into a List so that assertEquals can compare it element by element with the
     * expected lists, NULL entries included.
     */
    private static List<Object> list(JSONArray array) throws Exception {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.get(i));
        return list;
    }

    /**
     * Checks the four corners in order against expected photo pixels turned into fractions; for
     * example, x 110 becomes 110 / 1000 = 0.11.
     */
    private static void assertCorners(double[][] expected, JSONArray corners, double tolerance) throws Exception {
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0] / SheetPictures.PHOTO_WIDTH, corners.getJSONArray(i).getDouble(0), tolerance);
            assertEquals(expected[i][1] / SheetPictures.PHOTO_HEIGHT, corners.getJSONArray(i).getDouble(1), tolerance);
        }
    }

    /**
     * Section 0 must read SECTION1 and section 1 must read SECTION2.
     */
    private static void assertAnswers(JSONObject result) throws Exception {
        JSONArray sections = result.getJSONArray("sections");
        assertEquals(SECTION1, list(sections.getJSONObject(0).getJSONArray("detectedChoices")));
        assertEquals(SECTION2, list(sections.getJSONObject(1).getJSONArray("detectedChoices")));
    }

    @Test
    public void scanReadsAnswersMarkStatesAndMergedSections() throws Exception {
        JSONObject result = scan();
        assertEquals("ok", result.getString("status"));
        // The top-level detectedChoices is both sections joined, 26 + 12 = 38 entries.
        List<Object> all = new ArrayList<>(SECTION1);
        all.addAll(SECTION2);
        assertEquals(all, list(result.getJSONArray("detectedChoices")));

        JSONArray sections = result.getJSONArray("sections");
        assertEquals(2, sections.length());
        // The grids of 14 and 12 rows whose numbers run on are merged into one section of 26
        // questions, while the grid numbered from 1 again stays a section of its own.
        JSONObject merged = sections.getJSONObject(0);
        assertEquals("Ders 1 (S1-S26)", merged.getString("name"));
        assertEquals(26, merged.getInt("questionCount"));
        assertEquals(5, merged.getInt("choiceCount"));
        JSONObject single = sections.getJSONObject(1);
        assertEquals("Ders 2 (Grid 2)", single.getString("name"));
        assertEquals(12, single.getInt("questionCount"));
        assertAnswers(result);

        // SECTION1 leaves index 4 blank, and its row DOUBLE_QUESTION has a second filled bubble;
        // the grey disc in section 2 must read as suspect, not as double.
        JSONArray states = merged.getJSONArray("markStates");
        assertEquals("ok", states.getString(0));
        assertEquals("blank", states.getString(4));
        assertEquals("double", states.getString(SheetPictures.DOUBLE_QUESTION));
        assertEquals("suspect", single.getJSONArray("markStates").getString(SheetPictures.FAINT_QUESTION));
        JSONArray suspects = result.getJSONArray("suspects");
        assertEquals(2, suspects.length());
        // The double mark is listed first, with both of its filled choices; the faint one reports
        // sectionIndex 2 and a question index counted over all questions, 26 + 2 = 28.
        JSONObject twice = suspects.getJSONObject(0);
        assertEquals("double", twice.getString("kind"));
        assertEquals(SheetPictures.DOUBLE_QUESTION, twice.getInt("questionIndex"));
        assertEquals(List.of(SheetPictures.SECTION1[SheetPictures.DOUBLE_QUESTION], SheetPictures.DOUBLE_SECOND),
            list(twice.getJSONArray("choices")));
        JSONObject faint = suspects.getJSONObject(1);
        assertEquals(2, faint.getInt("sectionIndex"));
        assertEquals(26 + SheetPictures.FAINT_QUESTION, faint.getInt("questionIndex"));
        assertEquals(36, result.getInt("detectedBubbleCount"));

        // The written images must exist on disk, not only as paths in the JSON.
        assertTrue(new File(result.getString("flatImagePath")).isFile());
        assertTrue(new File(result.getString("overlayImagePath")).isFile());
    }

    @Test
    public void scanReadsStudentAndIdentityNumbers() throws Exception {
        assertEquals(SheetPictures.STUDENT, scan().getString("studentNumber"));
        assertEquals(SheetPictures.TC, scan().getString("tcKimlikNo"));
    }

    @Test
    public void scanReadsName() throws Exception {
        assertEquals(SheetPictures.NAME, scan().getString("studentName"));
    }

    @Test
    public void scanReadsBooklet() throws Exception {
        assertEquals("B", scan().getString("booklet"));
    }

    @Test
    public void scanReadsTwoChoiceBookletAndGrid() throws Exception {
        // With two choices the booklet row has only A and B, and the section-2 grid reads SECTION2
        // modulo 2, so 4 reads as 0 and 3 reads as 1.
        File file = SheetPictures.write(SheetPictures.photo(SheetPictures.sheet(2)), DIR, "two.png", "png");
        JSONObject result = run(file, null, false);
        assertEquals("B", result.getString("booklet"));
        JSONObject grid = result.getJSONArray("sections").getJSONObject(1);
        assertEquals(2, grid.getInt("choiceCount"));
        List<Object> expected = new ArrayList<>();
        for (int c : SheetPictures.SECTION2) expected.add(c < 0 ? JSONObject.NULL : (Object) (c % 2));
        assertEquals(expected, list(grid.getJSONArray("detectedChoices")));
    }

    @Test
    public void scanReadsQrCode() throws Exception {
        assertEquals(SheetPictures.QR, scan().getString("qrCode"));
    }

    @Test
    public void detectOnlyWritesPreviewsAndCorners() throws Exception {
        // Detect-only mode still writes the source preview and the flattened image, and reports
        // the source and preview sizes as 1000 by 1320, the photo's own size.
        JSONObject result = run(photo(), null, true);
        assertEquals("detect", result.getString("mode"));
        assertTrue(result.getString("sourcePreviewPath").endsWith(".jpg"));
        assertTrue(new File(result.getString("sourcePreviewPath")).isFile());
        assertTrue(new File(result.getString("flatImagePath")).isFile());
        assertCorners(SheetPictures.CORNERS, result.getJSONArray("paperCorners"), 0.01);
        assertEquals("auto", result.getString("cornersSource"));
        assertEquals(List.of(1000, 1320), list(result.getJSONArray("sourceSize")));
        assertEquals(List.of(1000, 1320), list(result.getJSONArray("previewSize")));
        assertFalse(result.has("detectedChoices"));
    }

    @Test
    public void manualCornersAsFractionsOrPixelsAreUsed() throws Exception {
        // Fractions separated by semicolons are used as given, so the top-right y of 0.095 comes
        // back unchanged.
        JSONObject fractions = run(photo(), "0.11,0.068;0.9,0.095;0.935,0.9356;0.07,0.909", false);
        assertEquals("manual", fractions.getString("cornersSource"));
        assertEquals(0.095, fractions.getJSONArray("paperCorners").getJSONArray(1).getDouble(1), 1e-9);
        assertAnswers(fractions);

        // Eight bare pixel values are read as pixels and must match CORNERS closely once divided
        // by the photo size.
        JSONObject pixels = run(photo(), "110,90,900,125,935,1235,70,1200", false);
        assertEquals("manual", pixels.getString("cornersSource"));
        assertCorners(SheetPictures.CORNERS, pixels.getJSONArray("paperCorners"), 1e-5);
        assertAnswers(pixels);

        // A corner string that holds a non-number is ignored, and corner finding falls back to
        // automatic detection.
        assertEquals("auto", run(photo(), "0.1,0.1;0.9,x", true).getString("cornersSource"));
    }

    @Test
    public void parseCornersRules() {
        // Given out of order, the corners come back top-left, top-right, bottom-right, bottom-left.
        Point[] points = BubbleSheetScanner.parseCorners(" 0.9, 0.9 ; 0.1,0.1;0.9,0.1,0.1,0.9,", 1000, 800);
        // Fractions are scaled by the image size: 0.1 × 1000 = 100 and 0.1 × 800 = 80. Mixed
        // commas and semicolons, spaces and a trailing comma are all accepted.
        double[][] expected = {{100, 80}, {900, 80}, {900, 720}, {100, 720}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], points[i].x, 1e-9);
            assertEquals(expected[i][1], points[i].y, 1e-9);
        }
        // One value above 1 makes all of them pixels, capped at the last pixel.
        points = BubbleSheetScanner.parseCorners("1,1,2000,1,2000,900,1,900", 1000, 800);
        // The values stay as pixels, and 2000 and 900 are clamped to 999 and 799.
        assertEquals(1.0, points[0].x, 1e-9);
        assertEquals(999.0, points[2].x, 1e-9);
        assertEquals(799.0, points[2].y, 1e-9);
        // Seven values, nine values or a value that is not a number all give null.
        assertNull(BubbleSheetScanner.parseCorners("0.1,0.1,0.9,0.1,0.9,0.9,0.1", 1000, 800));
        assertNull(BubbleSheetScanner.parseCorners("0.1,0.1,0.9,0.1,0.9,0.9,0.1,0.9,0.5", 1000, 800));
        assertNull(BubbleSheetScanner.parseCorners("0.1,0.1,0.9,0.1,0.9,0.9,0.1,abc", 1000, 800));
    }

    @Test
    public void paperIsFoundOnBackgroundAndWholeFrameWithoutEdge() throws Exception {
        assertEquals("auto", scan().getString("cornersSource"));
        assertCorners(SheetPictures.CORNERS, scan().getJSONArray("paperCorners"), 0.01);

        // A uniform grey frame has no paper edge, so cornersSource is none, the corners are the
        // whole frame (fractions 0 and 1) and no section is found.
        BufferedImage plain = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = plain.createGraphics();
        g.setColor(new Color(128, 128, 128));
        g.fillRect(0, 0, 600, 800);
        g.dispose();
        JSONObject result = run(SheetPictures.write(plain, DIR, "plain.png", "png"), null, false);
        assertEquals("none", result.getString("cornersSource"));
        assertCorners(new double[][]{{0, 0}, {1000, 0}, {1000, 1320}, {0, 1320}}, result.getJSONArray("paperCorners"),
            1e-9);
        assertEquals(0, result.getJSONArray("sections").length());
    }

    @Test
    public void bitmapFallbackDecodesWhatOpenCvCannotAndGarbageFails() throws Exception {
        // The photo is redrawn into a one-bit image and saved as WBMP; the scan must still read
        // the answers and the student number from it.
        BufferedImage colour = SheetPictures.photo(SheetPictures.sheet());
        BufferedImage binary = new BufferedImage(colour.getWidth(), colour.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        binary.getGraphics().drawImage(colour, 0, 0, null);
        JSONObject result = run(SheetPictures.write(binary, DIR, "sheet.wbmp", "wbmp"), null, false);
        assertEquals("ok", result.getString("status"));
        assertAnswers(result);
        assertEquals(SheetPictures.STUDENT, result.getString("studentNumber"));

        // A text file named .png must produce exactly the decode_failed error JSON.
        File garbage = new File(DIR, "garbage.png");
        Files.writeString(garbage.toPath(), "not a picture");
        assertEquals("{\"status\":\"error\",\"message\":\"decode_failed\"}",
            BubbleSheetScanner.INSTANCE.processImage(garbage.getPath(), DIR.getPath(), 5, null, false));
    }
}
