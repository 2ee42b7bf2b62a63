/*
 * Reads one photographed optical answer sheet and returns the results as a JSON string, writing a
 * flattened image and an overlay image to an output folder. processImage drives the flow: decode
 * the file, take corners from parseCorners or detectPaperCorners (which uses findPaperQuad,
 * extractQuadCorners, refineQuad and scoreQuad), flatten with warpToSheet, then either stop in
 * buildDetectResult or enhance channels with computeClaheChannels and read them. scanAnswerGrids
 * must run before detectSections, which skips bubbles inside its grid boxes, reuses its
 * markThreshold and hands leftover bubbles to detectBooklet; drawOverlay then paints both results.
 * Both readers build their bubble lines from findBubbleCandidates, clusterPeaks, percentile and
 * sampleDarkness. The static flag openCvReady is the one field written at run time, set under the
 * instance lock on first use.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.math.MathKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.QRCodeDetector;

/**
 * OpenCV Android ile optik form okuma motoru.
 */
public final class BubbleSheetScanner {

    // -------------------------------------------------------------------------
    // Sabitler
    // -------------------------------------------------------------------------

    public static volatile boolean openCvReady;

    /**
     * Shared instance; processImage and detectSections are instance methods, while every other
     * method here is static and can be called without it.
     */
    public static final BubbleSheetScanner INSTANCE = new BubbleSheetScanner();

    /**
     * Five booklet letters; detectBooklet indexes this list with the position of the darkest
     * bubble in a run of two to five bubbles, so the index stays inside it.
     */
    public static final List CHOICE_LABELS = CollectionsKt.listOf(
        new String[]{"A", "B", "C", "D", "E"}
    );

    /**
     * Twenty-nine letters in the order used when a letter field has exactly that many rows;
     * choiceLetters splits the string into one-character strings.
     */
    private static final String CHOICE_LABEL = "ABC" + 'Ç' + "DEFG" + 'Ğ' + "HI" + 'İ' + "JKLMNO" + 'Ö' + "PRS" + 'Ş' + "TU" + 'Ü' + "VYZ";

    /**
     * Maps the accented capitals and lower-case letters used in labels to plain ASCII letters,
     * starting from the result of StringsKt.replace with 'Ç' and 'C'; drawOverlay passes box and cell labels
     * through it before handing text to Imgproc.putText.
     */
    public static String toAscii(String value) {
        String x = StringsKt.replace(value, 'Ç', 'C', false).replace('Ğ', 'G');
        x = x.replace('İ', 'I');
        x = x.replace('Ö', 'O');
        x = x.replace('Ş', 'S');
        x = x.replace('Ü', 'U');
        x = x.replace('ç', 'c');
        x = x.replace('ğ', 'g');
        x = x.replace('ı', 'i');
        x = x.replace('ö', 'o');
        x = x.replace('ş', 's');
        x = x.replace('ü', 'u');
        return x;
    }

    /**
     * Records one decoded field in three caller-owned lists at once: a JSON object in sections,
     * the reading's marked cells in cells, and a LabeledBox whose caption is shortLabel, a colon
     * and the value. detectSections calls it once per accepted field, so the JSON order follows
     * the call order.
     */
    public static final void addFieldSection(JSONArray sections, ArrayList cells,
                                             ArrayList boxes, String kind, String label, String shortLabel,
                                             FieldReading reading) throws JSONException {
        // The four box entries follow the [x0, y0, x1, y1] layout that the box builders in this
        // class produce.
        int[] box = reading.box;
        // Each section object carries the value, the grid size, the count of marked columns, the
        // suspect column indices and the box; the box goes through ArraysKt.asList before becoming a JSON
        // array.
        sections.put(new JSONObject()
            .put("kind", kind)
            .put("label", label)
            .put("value", reading.value)
            .put("columns", reading.columns)
            .put("rows", reading.rows)
            .put("markedCount", reading.markedCount)
            .put("suspectColumns", new JSONArray(reading.suspectColumns))
            .put("box", new JSONArray(ArraysKt.asList(box))));
        cells.addAll(reading.cells);
        boxes.add(new LabeledBox(box[0], box[1], box[2], box[3], (shortLabel + ": " + reading.value)));
    }

    // =========================================================================
    // KİTAPÇIK TESPİTİ
    // =========================================================================

    public static Pair detectBooklet(ArrayList candidates, Mat gray,
                                   double bubbleRadius,
                                   double markThreshold,
                                   int width,
                                   int height) throws JSONException {
        // Looks for the booklet-type bubble row among candidates left over after answer grids and
        // accepted fields are removed. Filtering keeps candidates with circularity of at least
        // 0.72 and a radius between 0.60 and 1.65 times bubbleRadius; bubbleRadius 10 accepts 6 to
        // 16.5 pixels. The result pairs a JSON section with a list of marked cells, with null
        // first when nothing qualifies.
        ArrayList cand = new ArrayList();
        for (Object o : candidates) {
            BubbleCandidate p = (BubbleCandidate) o;
            if (p.circularity < 0.72) continue;
            double r = p.radius;
            if (r < bubbleRadius * 0.60 || r > bubbleRadius * 1.65) continue;
            cand.add(p);
        }
        // Only the list CollectionsKt.sortedWith returns is used from here on; its order decides which of two
        // overlapping candidates survives the de-duplication below.
        List sorted = CollectionsKt.sortedWith(cand, new ScanComparator(3));
        // Fewer than two survivors cannot form a run, so the empty pair is returned;
        // detectSections reads a null first component as no booklet.
        if (sorted.size() < 2) return new Pair(null, EmptyList.INSTANCE);

        // A candidate is dropped when its center lies within 0.9 of the larger radius of one
        // already kept. Example: radii 10 and 9 at a distance of 8 give 8 <= 9, so the later one
        // is discarded.
        ArrayList deduped = new ArrayList();
        for (Object o : sorted) {
            BubbleCandidate p = (BubbleCandidate) o;
            boolean duplicate = false;
            for (Object o2 : deduped) {
                BubbleCandidate q = (BubbleCandidate) o2;
                double d = Math.hypot(p.x - q.x, p.y - q.y);
                double maxRadius = Math.max(p.radius, q.radius);
                if (d <= maxRadius * 0.90) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) deduped.add(p);
        }
        // Row tolerance scales with bubble size but stays at least 6 pixels; bubbleRadius 10 gives
        // 8.5.
        double rowTol = Math.max(6.0, bubbleRadius * 0.85);
        if (deduped.size() > 1) CollectionsKt.sortWith(deduped, new ScanComparator(1));
        // Greedy row bucketing: each candidate joins the first bucket whose mean y lies within
        // rowTol of its own y, otherwise it opens a new bucket. The mean is recomputed from the
        // current members on every test, so a bucket's center drifts as it grows and the visiting
        // order changes the outcome.
        ArrayList bucket = new ArrayList();
        for (Object o : deduped) {
            BubbleCandidate p = (BubbleCandidate) o;
            boolean placed = false;
            for (Iterator it = bucket.iterator(); it.hasNext();) {
                List row = (List) it.next();
                ArrayList rowY = new ArrayList(CollectionsKt.collectionSizeOrDefault(row, 10));
                for (Object rp : row) rowY.add(((BubbleCandidate) rp).y);
                double sy = 0.0;
                int count = 0;
                for (Iterator it2 = rowY.iterator(); it2.hasNext();) {
                    double value = ((Number) it2.next()).doubleValue();
                    sy += value;
                    count++;
                    if (count < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
                // Buckets start with one member, so count is positive here; a NaN mean would make
                // the comparison below false.
                double my = (count == 0 ? Double.NaN : sy / count);
                if (Math.abs(p.y - my) <= rowTol) {
                    row.add(p);
                    placed = true;
                    break;
                }
            }
            if (!placed) bucket.add(CollectionsKt.arrayListOf(new BubbleCandidate[]{p}));
        }

        double bestScore = Double.NEGATIVE_INFINITY;
        Pair best = new Pair(null, EmptyList.INSTANCE);
        // Required contrast between the darkest bubble and the reference value: at least 32, or
        // 0.85 of markThreshold; markThreshold 50 gives 42.5.
        double sequenceTol = Math.max(32.0, markThreshold * 0.85);

        // Her satırı yakın aralıklı daire gruplarına böl; tek belirgin işareti
        // olan en güçlü grup kitapçık türü olarak seçilir.
        for (Iterator it = bucket.iterator(); it.hasNext();) {
            List row = (List) it.next();
            // A single bubble offers nothing to compare against and is skipped.
            if (row.size() < 2) continue;
            CollectionsKt.sortWith(row, new ScanComparator(2));

            // Splits the row into runs: a bubble extends the last run when its x is 1.5 to 6.5
            // bubble radii past the run's last member, otherwise it starts a new run. With
            // bubbleRadius 10 the accepted gap is 15 to 65 pixels; a gap of 70 or a negative gap
            // breaks the run.
            ArrayList groups = new ArrayList();
            groups.add(CollectionsKt.arrayListOf(new BubbleCandidate[]{(BubbleCandidate) row.get(0)}));
            for (int i = 1; i < row.size(); i++) {
                BubbleCandidate p = (BubbleCandidate) row.get(i);
                double x = p.x;
                double last = ((BubbleCandidate) CollectionsKt.last((List) CollectionsKt.last(groups))).x;
                if (x - last <= bubbleRadius * 6.5 && x - last >= bubbleRadius * 1.5) {
                    ((List) CollectionsKt.last(groups)).add(p);
                } else {
                    groups.add(CollectionsKt.arrayListOf(new BubbleCandidate[]{p}));
                }
            }
            for (Iterator it2 = groups.iterator(); it2.hasNext();) {
                List group = (List) it2.next();
                // Runs of two to five bubbles are considered, matching the five CHOICE_LABELS
                // entries that the darkest position indexes.
                if (group.size() < 2 || group.size() >= 6) continue;

                // For three or more bubbles the gaps must be even: the ratio between the values
                // named maxSpacing and minSpacing may not exceed 1.48, and minSpacing must be
                // positive. Gaps 30 and 40 give 1.33 and pass; 30 and 50 give 1.67 and the run is
                // dropped.
                if (group.size() >= 3) {
                    ArrayList spacings = new ArrayList();
                    for (int i = 0; i < group.size() - 1; i++) {
                        spacings.add(((BubbleCandidate) group.get(i + 1)).x - ((BubbleCandidate) group.get(i)).x);
                    }
                    double minSpacing = CollectionsKt.minOrThrow((Iterable<Double>) spacings);
                    double maxSpacing = CollectionsKt.maxOrThrow((Iterable<Double>) spacings);
                    if (minSpacing <= 0.0 || maxSpacing / minSpacing > 1.48) {
                        continue;
                    }
                }
                ArrayList radii = new ArrayList(CollectionsKt.collectionSizeOrDefault(group, 10));
                for (Object o : group) radii.add(((BubbleCandidate) o).radius);
                // Darkness is sampled in a window of 0.58 times the median radius, at least 4
                // pixels, around each center; lower sampled values are treated as darker.
                double radiusMed = percentile(radii, 50.0);
                ArrayList darkness = new ArrayList(CollectionsKt.collectionSizeOrDefault(group, 10));
                for (Object o : group) {
                    BubbleCandidate p = (BubbleCandidate) o;
                    darkness.add(sampleDarkness(gray, p.x, p.y, Math.max(4, (int) (radiusMed * 0.58))));
                }
                // minIdx is the first index holding minDark; secondDark is the next-to-last entry
                // of CollectionsKt.sorted(darkness), or its last entry when it has only two. The run is
                // rejected when its darkest bubble reads above 175 or falls short of sequenceTol
                // against secondDark.
                double minDark = CollectionsKt.minOrThrow((Iterable<Double>) darkness);
                int minIdx = darkness.indexOf(minDark);
                List dsort = CollectionsKt.sorted(darkness);
                double secondDark = (dsort.size() >= 3) ? ((Number) dsort.get(dsort.size() - 2)).doubleValue() : ((Number) CollectionsKt.last(dsort)).doubleValue();
                double contrast = secondDark - minDark;
                if ((minDark > 175) || (contrast < sequenceTol)) continue;
                // marked counts every bubble at least 0.75 of sequenceTol below secondDark, the
                // darkest one included; with sequenceTol 42.5 the margin is about 31.9. More than
                // two such bubbles rules the run out.
                int marked = 0;
                for (Iterator it9 = darkness.iterator(); it9.hasNext();) {
                    double value = ((Number) it9.next()).doubleValue();
                    if ((secondDark - value) >= sequenceTol * 0.75) {
                        marked++;
                        if (marked < 0) {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                }
                if (marked > 2) continue;

                // The booklet letter is the position of the darkest bubble within the run: index 0
                // gives A, index 3 gives D.
                String kitap = (String) CHOICE_LABELS.get(minIdx);
                // Box padding is 10 pixels plus the median radius, then each side is clamped so
                // the box stays within 0..width-1 and 0..height-1.
                int pad = (int) (10.0 + radiusMed);
                double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
                double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                for (Iterator it10 = group.iterator(); it10.hasNext();) {
                    BubbleCandidate p = (BubbleCandidate) it10.next();
                    minX = Math.min(minX, p.x);
                    maxX = Math.max(maxX, p.x);
                    minY = Math.min(minY, p.y);
                    maxY = Math.max(maxY, p.y);
                }
                int[] box = new int[]{
                    Math.max(0, (int) (minX - pad)),
                    Math.max(0, (int) (minY - pad)),
                    Math.min(width - 1, (int) (maxX + pad)),
                    Math.min(height - 1, (int) (maxY + pad))
                };
                // suspectColumns lists the chosen index only when marked is 2, the one value above
                // 1 that survived the check above.
                JSONObject bsec = new JSONObject()
                    .put("kind", "booklet")
                    .put("label", "Kitap\u00e7\u0131k T\u00fcr\u00fc")
                    .put("value", kitap)
                    .put("columns", group.size())
                    .put("rows", 1)
                    .put("markedCount", marked)
                    .put("suspectColumns", (marked > 1 ? new JSONArray(Arrays.asList(minIdx)) : new JSONArray()))
                    .put("box", new JSONArray(ArraysKt.asList(box)));
                // Only the chosen bubble is returned as a marked cell, drawn at the run's median
                // radius.
                ArrayList bcells = new ArrayList();
                bcells.add(new MarkedCell(
                    (int) ((BubbleCandidate) group.get(minIdx)).x,
                    (int) ((BubbleCandidate) group.get(minIdx)).y,
                    (int) radiusMed,
                    kitap
                ));
                // Runs of four or five bubbles get a 20-point bonus over their contrast; the
                // highest score over all rows and runs wins, ties keeping the earlier run.
                // Example: contrast 60 in a four-bubble run scores 80 and beats contrast 70 in a
                // three-bubble run.
                double bspread = contrast + ((group.size() >= 4 && group.size() < 6) ? 20.0 : 0.0);
                if (bspread > bestScore) {
                    best = new Pair(bsec, bcells);
                    bestScore = bspread;
                }
            }
        }
        return best;
    }

    // =========================================================================
    // KÖŞE TESPİTİ
    // =========================================================================

    public static Point[] detectPaperCorners(Mat bgr) {
        // Finds the four sheet corners in the source image or returns null. It derives several
        // masks from bgr with Imgproc.cvtColor, tries two mask variants and keeps the quad that scoreQuad
        // rates highest, then falls back to two variants derived from blackMask when neither
        // produced a quad. The result goes through orderCorners so it matches warpToSheet's corner
        // order.
        int rows = bgr.rows();
        // imageArea is the product of bgr.cols() and bgr.rows(); findPaperQuad uses it to bound the
        // accepted contour size.
        double imageArea = (double) bgr.cols() * rows;

        Mat darkMask = new Mat();
        Mat paperMask = new Mat();
        Mat blackMask = new Mat();
        Mat resistance = new Mat();
        ArrayList darkChannel = new ArrayList();
        ArrayList planes = new ArrayList();

        // Kernel Mats of 21 by 21 and 5 by 5; the larger one is used on every mask variant and in
        // the first fallback, the smaller one only in the first variant.
        Mat closeKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(21, 21));
        Mat openKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 5));
        try {
            Imgproc.cvtColor(bgr, darkMask, Imgproc.COLOR_BGR2HSV);
            Imgproc.cvtColor(bgr, paperMask, Imgproc.COLOR_BGR2GRAY);
            Imgproc.GaussianBlur(paperMask, blackMask,
                new Size(7, 7), 0.0);
            Imgproc.cvtColor(bgr, resistance, Imgproc.COLOR_BGR2Lab);
            // Core.split fills darkChannel and planes from darkMask and resistance; the entries read
            // below are indices 1 and 2 of the first list and index 2 of the second.
            Core.split(darkMask, darkChannel);
            Core.split(resistance, planes);

            Mat darkG = (Mat) darkChannel.get(1);
            Mat darkR = (Mat) darkChannel.get(2);
            Mat planeB = (Mat) planes.get(2);
            Mat maskG = new Mat();
            Mat maskR = new Mat();
            Mat maskB = new Mat();
            Mat mask = new Mat();
            Point[] bestPts = null;
            try {
                // mask combines the Core.compare results on darkG at level 55 and on darkR at level 155
                // through Core.bitwise_and; maskB is the Core.compare result on planeB at level 137.
                Core.compare(darkG, new Scalar(55.0), maskG, Core.CMP_LT);
                Core.compare(darkR, new Scalar(155.0), maskR, Core.CMP_GT);
                Core.bitwise_and(maskG, maskR, mask);
                Core.compare(planeB, new Scalar(137.0), maskB, Core.CMP_LT);

                // Starts below any real score so the first quad scoring above -1.0E9 is kept; a
                // zero-area quad, which scoreQuad rates at exactly -1.0E9, is not.
                double bestScore = -1.0E9;
                // Two variants: true combines mask with maskB and applies openKernel first, false
                // works on mask alone. The strict comparison below lets a tie keep the true
                // variant.
                boolean[] modes = new boolean[]{true, false};
                for (int m = 0; m < modes.length; m++) {
                    boolean openFirst = modes[m];
                    Mat work = new Mat();
                    try {
                        if (openFirst) {
                            Core.bitwise_and(mask, maskB, work);
                            Imgproc.morphologyEx(work, work, Imgproc.MORPH_OPEN, openKernel);
                        } else {
                            mask.copyTo(work);
                        }

                        // Both variants then get the same closeKernel step before the contour
                        // search.
                        Imgproc.morphologyEx(work, work, Imgproc.MORPH_CLOSE, closeKernel);

                        Point[] pts = findPaperQuad(work, imageArea);
                        if (pts != null) {
                            double score = scoreQuad(work, pts);
                            if (score > bestScore) {
                                bestScore = score;
                                bestPts = pts;
                            }
                        }
                    } finally {
                        // work belongs to one variant and gets release() in its own finally, whether or
                        // not a quad was found.
                        work.release();
                    }
                }
            } finally {
                maskG.release();
                maskR.release();
                maskB.release();
                mask.release();
            }
            // First fallback: blackMask after Otsu's Imgproc.threshold and the close step, searched
            // the same way but without scoring.
            if (bestPts == null) {
                Mat eroded = new Mat();
                try {
                    Imgproc.threshold(blackMask, eroded, 0.0, 255.0, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU);
                    Imgproc.morphologyEx(eroded, eroded, Imgproc.MORPH_CLOSE, closeKernel);
                    bestPts = findPaperQuad(eroded, imageArea);
                } finally {
                    eroded.release();
                }
            }
            // Second fallback: the result of Imgproc.Canny on blackMask, processed with a separate 7
            // by 7 kernel and anchor (-1, -1), also unscored.
            if (bestPts == null) {
                Mat inv = new Mat();
                Mat invKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(7, 7));
                try {
                    Imgproc.Canny(blackMask, inv, 50.0, 150.0);
                    Imgproc.dilate(inv, inv, invKernel, new Point(-1, -1));
                    bestPts = findPaperQuad(inv, imageArea);
                } finally {
                    inv.release();
                    invKernel.release();
                }
            }
            // A null here makes processImage report cornersSource none and lets warpToSheet use
            // the whole frame.
            return bestPts != null ? orderCorners(bestPts) : null;
        } finally {
            darkMask.release();
            paperMask.release();
            blackMask.release();
            resistance.release();
            // darkG, darkR and planeB are entries of these lists, so they are handled through
            // these loops rather than separately.
            for (Iterator it = darkChannel.iterator(); it.hasNext();) {
                ((Mat) it.next()).release();
            }
            for (Iterator it = planes.iterator(); it.hasNext();) {
                ((Mat) it.next()).release();
            }
            closeKernel.release();
            openKernel.release();
        }
    }

    public static Point[] findPaperQuad(Mat mask, double imageArea) {
        // Picks the contour in mask with the largest Imgproc.contourArea value and turns it into four corner
        // points, or returns null. The contour must cover 12 to 96 percent of imageArea; on a 1000
        // by 1000 image that is 120,000 to 960,000. Corners come from extractQuadCorners, or from
        // the four points of Imgproc.minAreaRect on the contour when that returns null, and refineQuad then
        // adjusts them.
        ArrayList contours = new ArrayList();
        Mat hierarchy = new Mat();
        Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
        // Only the contour list is used, so hierarchy gets release() right away.
        hierarchy.release();
        if (contours.isEmpty()) return null;

        MatOfPoint largest = null;
        double bestArea = -1.0;
        for (Iterator it = contours.iterator(); it.hasNext();) {
            MatOfPoint contour = (MatOfPoint) it.next();
            double area = Imgproc.contourArea(contour);
            if (area > bestArea) {
                bestArea = area;
                largest = contour;
            }
        }
        Point[] result = null;
        // The upper bound rules out a mask filling almost the whole frame and the lower bound
        // rules out small blobs.
        if (largest != null && bestArea / imageArea >= 0.12 && bestArea / imageArea <= 0.96) {
            try {
                Point[] raw = extractQuadCorners(largest);
                if (raw == null) {
                    // Fallback when the hull-based search yields no quad: raw is preallocated with
                    // four points and filled by rotated.points.
                    MatOfPoint2f contour2f = new MatOfPoint2f(largest.toArray());
                    RotatedRect rotated = Imgproc.minAreaRect(contour2f);
                    contour2f.release();
                    raw = new Point[4];
                    for (int i = 0; i < 4; i++) {
                        raw[i] = new Point();
                    }
                    rotated.points(raw);
                }
                result = refineQuad(largest, raw);
            } finally {
                // Contours get release() in both branches, after refineQuad has read the largest one.
                for (Iterator it = contours.iterator(); it.hasNext();) {
                    ((MatOfPoint) it.next()).release();
                }
            }
        } else {
            for (Iterator it = contours.iterator(); it.hasNext();) {
                ((MatOfPoint) it.next()).release();
            }
        }
        return result;
    }

    public static Point[] extractQuadCorners(MatOfPoint contour) {
        // Reduces the contour to four corner points or returns null. Hull indices from Imgproc.convexHull
        // select contour points; the hull is then simplified with tolerances of 0.5, 1, 2 and 3
        // percent of peri until at most 14 vertices remain, and the four-vertex subset with the
        // largest area is chosen. Example: peri 4000 gives tolerances of 20, 40, 80 and 120
        // pixels.
        MatOfInt convex = new MatOfInt();
        Imgproc.convexHull(contour, convex);
        Point[] src = contour.toArray();
        int n = convex.checkVector(1);
        // A negative count from convex.checkVector(1) raises an exception instead of being used as an array
        // size.
        if (n < 0) {
            throw new RuntimeException("Native Mat has unexpected type or size: ".concat(convex.toString()));
        }
        int[] idx = new int[n];
        if (n != 0) convex.get(0, 0, idx);
        convex.release();
        // Fewer than four hull points cannot form a quadrilateral.
        if (n < 4) return null;
        Point[] hull = new Point[n];
        for (int i = 0; i < n; i++) hull[i] = src[idx[i]];
        MatOfPoint2f hull2f = new MatOfPoint2f(hull);
        double peri = Imgproc.arcLength(hull2f, true);
        double[] epsilons = new double[]{0.005, 0.01, 0.02, 0.03};
        // Stops at the first tolerance giving 14 or fewer vertices; if 3 percent still leaves
        // more, that last result is kept. The search below tries n choose 4 subsets, so 14
        // vertices mean 1001 subsets.
        for (int e = 0; e < epsilons.length; e++) {
            double eps = epsilons[e];
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(hull2f, approx, eps * peri, true);
            int an = (int) approx.total();
            Point[] cur = new Point[an];
            // The approx data is read as an interleaved float buffer, two values per vertex.
            if (an != 0) {
                float[] buf = new float[an * 2];
                approx.get(0, 0, buf);
                for (int i = 0; i < an; i++) {
                    cur[i] = new Point(buf[i * 2], buf[i * 2 + 1]);
                }
            }
            approx.release();
            hull = cur;
            if (an <= 14) break;
        }
        hull2f.release();

        int hn = hull.length;
        if (hn < 4) return null;
        // Exactly four vertices are returned in the order the simplification produced.
        if (hn == 4) return hull;

        // Dört köşe kombinasyonları arasında en büyük alanlı dörtgeni seç.
        int bi = 0, bj = 1, bk = 2, bl = 3;
        // Each subset i<j<k<l is scored as the quadrilateral i-j-k-l split along the diagonal i-k.
        // Example: (0,0), (4,0), (4,3), (0,3) give 6 + 6 = 12.
        double best = -1.0;
        for (int i = 0; i < hn; i++) {
            for (int j = i + 1; j < hn; j++) {
                for (int k = j + 1; k < hn; k++) {
                    for (int l = k + 1; l < hn; l++) {
                        double area = triangleArea(hull[i], hull[j], hull[k]);
                        area += triangleArea(hull[i], hull[k], hull[l]);
                        if (area > best) {
                            best = area;
                            bi = i;
                            bj = j;
                            bk = k;
                            bl = l;
                        }
                    }
                }
            }
        }
        if (best < 0.0) return null;

        Point[] quad = new Point[4];
        quad[0] = hull[bi];
        quad[1] = hull[bj];
        quad[2] = hull[bk];
        quad[3] = hull[bl];
        return quad;
    }

    /**
     * Half the absolute cross product of b-a and c-a, reading .a and .b as the two coordinates;
     * a=(0,0), b=(4,0), c=(0,3) give 0.5*|4*3 - 0*0| = 6.
     */
    public static final double triangleArea(Point a, Point b, Point c) {
        return 0.5 * Math.abs((b.x - a.x) * (c.y - a.y)
            - (c.x - a.x) * (b.y - a.y));
    }

    /**
     * Rates how well the quad matches mask. inside is Core.countNonZero of the mask limited to the filled
     * quad, outside is how far the largest contour in mask exceeds inside, and the score is
     * (inside - outside) divided by the quad's Imgproc.contourArea value. Example: inside 800,000, largest
     * contour 850,000 and quad 900,000 give 750,000/900,000, about 0.83. A non-positive quad area
     * returns -1.0E9 so it cannot beat the starting score in detectPaperCorners.
     */
    public static double scoreQuad(Mat mask, Point[] ordered) {
        MatOfPoint poly = new MatOfPoint(ordered);
        double quadArea = Imgproc.contourArea(poly);
        if (quadArea <= 0.0) {
            poly.release();
            return -1.0E9;
        }

        Mat quadMask = Mat.zeros(mask.size(), CvType.CV_8UC1);
        Mat edges = new Mat();
        Mat hierarchy = new Mat();
        ArrayList contours = new ArrayList();
        try {
            Imgproc.fillConvexPoly(quadMask, poly, new Scalar(255.0));
            Core.bitwise_and(quadMask, mask, edges);
            double inside = Core.countNonZero(edges);
            Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            double outsideMax = 0.0;
            for (Iterator it = contours.iterator(); it.hasNext();) {
                double area = Imgproc.contourArea((MatOfPoint) it.next());
                if (area > outsideMax) outsideMax = area;
            }
            // outside is clamped at zero so a contour smaller than inside does not raise the
            // score.
            double outside = Math.max(0.0, outsideMax - inside);
            return (inside - outside) / quadArea;
        } finally {
            poly.release();
            quadMask.release();
            edges.release();
            hierarchy.release();
            for (Iterator it = contours.iterator(); it.hasNext();) {
                ((MatOfPoint) it.next()).release();
            }
        }
    }

    /**
     * Moves each corner onto the intersection of two fitted edge lines and returns initial
     * unchanged whenever a check fails. Each edge of the ordered quad is refitted from contour
     * points near it, neighbouring lines are intersected, and the result must pass Imgproc.isContourConvex, keep
     * 60 to 108 percent of the original area and move no corner more than a quarter of the corner
     * 0 to corner 2 distance.
     */
    public static Point[] refineQuad(MatOfPoint contour, Point[] initial) {
        Point[] hull = contour.toArray();
        Point[] quad = orderCorners(initial);
        ArrayList lines = new ArrayList(4);

        for (int e = 0; e < 4; e++) {
            Point a = quad[e];
            Point b = quad[(e + 1) % 4];
            double vx = b.x - a.x, vy = b.y - a.y;
            double len = Math.hypot(vx, vy);
            // An edge shorter than 10 pixels abandons the whole refinement.
            if (len < 10.0) return initial;
            vx /= len;
            vy /= len;

            // line holds a unit direction followed by a point on the line; the four floats read
            // back from lineMat are used in the same layout.
            double[] line = new double[]{vx, vy, a.x, a.y};
            // The search band is 8 percent of the edge length, at least 6 pixels, halved after
            // each pass down to a floor of 4. A 500-pixel edge goes 40, 20, 10, 5 across four
            // passes.
            double band = Math.max(6.0, len * 0.08);
            for (int pass = 0; pass < 4; pass++) {
                double cx = line[0], cy = line[1];
                double px = line[2], py = line[3];
                // Kenarın uç noktalarının doğru üzerindeki izdüşüm aralığı, iki uçtan %6 kırpılır.
                double startProj = (a.y - py) * cy + (a.x - px) * cx;
                double endProj = (b.y - py) * cy + (b.x - px) * cx;
                double minProj = Math.min(startProj, endProj);
                double maxProj = Math.max(startProj, endProj);
                double inset = (maxProj - minProj) * 0.06;
                minProj += inset;
                maxProj -= inset;
                ArrayList pts = new ArrayList();
                for (Point p : hull) {
                    double rx = p.x - px, ry = p.y - py;
                    // Perpendicular distance from the line, valid because the direction has unit
                    // length.
                    if (Math.abs(ry * cx + rx * -cy) <= band) {
                        double t = ry * cy + rx * cx;
                        if (minProj <= t && t <= maxProj) pts.add(p);
                    }
                }
                // Fewer than 12 points keeps the line from the previous pass.
                if (pts.size() < 12) break;
                // The selected points feed Imgproc.fitLine and its four floats become the line for the
                // next pass.
                MatOfPoint2f segment = new MatOfPoint2f((Point[]) pts.toArray(new Point[0]));
                Mat lineMat = new Mat();
                try {
                    Imgproc.fitLine(segment, lineMat, Imgproc.DIST_L2, 0.0, 0.01, 0.01);
                    float[] v = new float[4];
                    lineMat.get(0, 0, v);
                    line = new double[]{v[0], v[1], v[2], v[3]};
                } finally {
                    segment.release();
                    lineMat.release();
                }
                band = Math.max(4.0, band * 0.5);
            }
            lines.add(line);
        }

        Point[] refined = new Point[4];
        for (int i = 0; i < 4; i++) refined[i] = new Point();
        // Corner i is the intersection of the edge ending at it (index i+3 mod 4) and the edge
        // starting at it (index i).
        for (int i = 0; i < 4; i++) {
            double[] l1 = (double[]) lines.get((i + 3) % 4);
            double[] l2 = (double[]) lines.get(i);
            double a1 = l1[0], b1 = l1[1], c1 = l1[2], d1 = l1[3];
            double a2 = l2[0], b2 = l2[1], c2 = l2[2], d2 = l2[3];
            // den is the cross product of the two directions with a sign flip; below 1.0E-6 the
            // lines are nearly parallel and give no stable corner.
            double den = a1 * -b2 - b1 * -a2;
            if (Math.abs(den) < 1.0E-6) return initial;
            // Solves c1 + t*a1 = c2 + s*a2 and d1 + t*b1 = d2 + s*b2 for t. Example: a horizontal
            // line through (0,10) and a vertical line through (50,0) give den = -1, t = 50 and the
            // corner (50,10).
            double t = ((c2 - c1) * -b2 - (d2 - d1) * -a2) / den;
            refined[i] = new Point(c1 + t * a1, d1 + t * b1);
        }

        MatOfPoint refinedPoly = new MatOfPoint(refined);
        MatOfPoint fallbackPoly = new MatOfPoint(quad);
        double maxShift;
        try {
            if (!Imgproc.isContourConvex(refinedPoly)) return initial;
            double fallbackArea = Imgproc.contourArea(fallbackPoly);
            double refinedArea = Imgproc.contourArea(refinedPoly);
            maxShift = 0.0;
            if (fallbackArea <= 0.0) return initial;
            double ratio = refinedArea / fallbackArea;
            // The refined quad may shrink to 60 percent or grow to 108 percent of the ordered
            // input's area.
            if (!(0.60 <= ratio) || !(ratio <= 1.08)) return initial;
        } finally {
            refinedPoly.release();
            fallbackPoly.release();
        }

        // Despite its name, width is the distance between corners 0 and 2; any corner moving by
        // more than a quarter of it rejects the refinement.
        double width = Math.hypot(quad[2].x - quad[0].x, quad[2].y - quad[0].y);
        for (int i = 0; i < 4; i++) {
            double shift = Math.hypot(refined[i].x - quad[i].x, refined[i].y - quad[i].y);
            if (shift > maxShift) maxShift = shift;
        }
        if (maxShift > width * 0.25) return initial;

        return refined;
    }

    // =========================================================================
    // YARDIMCI FONKSİYONLAR
    // =========================================================================

    public static Point[] orderCorners(Point[] in) {
        // Fills the slots from extremes of the coordinate sum and difference: smallest .a+.b
        // first, smallest .b-.a second, largest sum third, largest difference fourth. Example:
        // (10,10), (90,12), (88,95), (8,90) have sums 20, 102, 183, 98 and differences 0, -78, 7,
        // 82, giving (10,10), (90,12), (88,95), (8,90). Strict comparisons keep the earliest point
        // on ties.
        double minSum = Double.POSITIVE_INFINITY;
        double maxSum = Double.NEGATIVE_INFINITY;
        double minDiff = Double.POSITIVE_INFINITY;
        double maxDiff = Double.NEGATIVE_INFINITY;
        Point tl = in[0];
        Point br = in[0];
        Point tr = in[0];
        Point bl = in[0];
        for (int i = 0; i < in.length; i++) {
            Point p = in[i];
            double sum = p.x + p.y;
            double diff = p.y - p.x;
            if (sum < minSum) {
                minSum = sum;
                tl = p;
            }
            if (sum > maxSum) {
                maxSum = sum;
                br = p;
            }
            if (diff < minDiff) {
                minDiff = diff;
                tr = p;
            }
            if (diff > maxDiff) {
                maxDiff = diff;
                bl = p;
            }
        }
        return new Point[]{tl, tr, br, bl};
    }

    /**
     * Picks the flattened sheet size from the measured quad size; both inputs are raised to at
     * least 1 first so the ratio cannot divide by zero. A shape more than 5 percent wider than
     * tall becomes 1280 wide with its height from 1280*h/w through MathKt.roundToInt, held between 640 and
     * 1120; anything else becomes 800 by 1120. Example: 2000 by 1500 gives 1280*0.75 = 960 before
     * MathKt.roundToInt.
     */
    public static Pair computeOutputSize(double w, double h) {
        w = Math.max(w, 1.0);
        h = Math.max(h, 1.0);

        if (w > h * 1.05) {
            int wideHeight = Math.max(640, Math.min(1120, MathKt.roundToInt(1280.0 * h / w)));
            return new Pair(Integer.valueOf(1280), Integer.valueOf(wideHeight));
        }

        return new Pair(Integer.valueOf(800), Integer.valueOf(1120));
    }

    /**
     * Turns user corner text into four ordered points or returns null. The text from StringsKt.replace is
     * split on commas, each token passed through StringsKt.trim, empty tokens dropped, and exactly eight
     * must remain, each accepted by ScreenFloatValueRegEx and Double.parseDouble. Example:
     * 0.1,0.2,0.9,0.2,0.9,0.8,0.1,0.8 on a 1000 by 800 image becomes (100,160), (900,160),
     * (900,640), (100,640) before RangesKt.coerceAtMost and orderCorners.
     */
    public static Point[] parseCorners(String raw, int width, int height) {
        List tokens;
        String normalized = StringsKt.replace(raw, ";", ",", false);

        String[] sep = new String[]{","};
        String seq = sep[0];
        // sep holds the single non-empty string ",", so this branch is the one that runs; the else
        // branch handles an empty separator.
        if (seq.length() > 0) {
            int index = StringsKt.indexOf(normalized, seq, 0, false);
            // Collects the text between successive separator matches plus the tail after the last
            // one, so a trailing comma yields a final empty token that the filter below removes.
            if (index != -1) {
                ArrayList list = new ArrayList(10);
                tokens = list;
                int currentIndex = 0;
                do {
                    list.add(normalized.subSequence(currentIndex, index).toString());
                    currentIndex = index + seq.length();
                    index = StringsKt.indexOf(normalized, seq, currentIndex, false);
                } while (index != -1);
                list.add(normalized.subSequence(currentIndex, normalized.length()).toString());
            } else {
                tokens = CollectionsKt.listOf(normalized.toString());
            }
        } else {
            List asList = Arrays.asList(sep);
            DelimitedRangesSequence ranges = new DelimitedRangesSequence(normalized, new DelimiterFinder(asList));
            Iterable parts = SequencesKt.asIterable(ranges);
            ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
            tokens = list;
            Iterator it = ranges.iterator();
            while (it.hasNext()) {
                IntProgression part = (IntRange) it.next();
                list.add(normalized.subSequence(part.getFirst(), part.getLast() + 1).toString());
            }
        }
        ArrayList trimmed = new ArrayList(CollectionsKt.collectionSizeOrDefault(tokens, 10));
        for (Iterator it = tokens.iterator(); it.hasNext();) trimmed.add(StringsKt.trim((String) it.next()).toString());
        ArrayList filtered = new ArrayList();
        for (Iterator it = trimmed.iterator(); it.hasNext();) {
            String item = (String) it.next();
            if (item.length() > 0) filtered.add(item);
        }
        // Exactly eight coordinates are required; seven or nine yield null and processImage falls
        // back to automatic detection.
        if (filtered.size() != 8) return null;

        double[] values = new double[8];
        double maxValue = 0.0;
        for (int i = 0; i < 8; i++) {
            String tok = (String) filtered.get(i);
            Double num;
            try {
                if (ScreenFloatValueRegEx.value.matches(tok)) {
                    num = Double.parseDouble(tok);
                } else {
                    num = null;
                }
            } catch (NumberFormatException swallowed) {
                // A token that fails to parse rejects the whole input rather than being skipped.
                num = null;
            }
            if (num == null) return null;
            values[i] = num.doubleValue();
            if (num.doubleValue() > maxValue) maxValue = num.doubleValue();
        }

        // Tüm değerler 1'i aşmıyorsa köşeler oransal verilmiştir.
        boolean normalizedMode = maxValue <= 1.0001;
        // maxValue starts at 0, so one value above 1.0001 switches all eight to pixel mode, while
        // all-negative input stays in fraction mode.
        Point[] points = new Point[4];
        for (int i = 0; i < 4; i++) {
            double x = values[i * 2];
            double y = values[i * 2 + 1];
            if (normalizedMode) {
                x *= width;
                y *= height;
            }
            points[i] = new Point(RangesKt.coerceAtMost(x, width - 1), RangesKt.coerceAtMost(y, height - 1));
        }
        return orderCorners(points);
    }

    // =========================================================================
    // PERSPEKTİF DÖNÜŞÜMÜ
    // =========================================================================

    public static Mat warpToSheet(Mat bgr, Point[] quad) {
        // Produces the flattened sheet image; the caller owns the returned Mat. Without corners
        // the whole frame goes through Imgproc.resize at the size computeOutputSize gives for the image
        // dimensions. With corners, Imgproc.getPerspectiveTransform maps the ordered corners onto (0,0), (W-1,0),
        // (W-1,H-1), (0,H-1) in the order orderCorners returns, and Imgproc.warpPerspective produces the W by H
        // result.
        int height = bgr.rows();
        int width = bgr.cols();
        if (quad == null) {
            Pair auto = computeOutputSize(width, height);
            int autoW = ((Number) auto.getFirst()).intValue();
            int autoH = ((Number) auto.getSecond()).intValue();
            Mat directCanvas = new Mat();
            Imgproc.resize(bgr, directCanvas, new Size(autoW, autoH));
            return directCanvas;
        }

        // Corners are reordered here whatever their source, so the source and target lists pair up
        // point by point.
        Point[] pts = orderCorners(quad);
        double widthA = Math.hypot(pts[1].x - pts[0].x, pts[1].y - pts[0].y);
        double widthB = Math.hypot(pts[2].x - pts[3].x, pts[2].y - pts[3].y);
        double heightA = Math.hypot(pts[3].x - pts[0].x, pts[3].y - pts[0].y);
        double heightB = Math.hypot(pts[2].x - pts[1].x, pts[2].y - pts[1].y);

        // The longer edge of each opposite pair sets the size. Example: widths 1500 and 1480 with
        // heights 2000 and 1990 give 1500 by 2000, which is not more than 5 percent wider than
        // tall, so the output is 800 by 1120.
        double maxW = Math.max(widthA, widthB);
        double maxH = Math.max(heightA, heightB);
        Pair output = computeOutputSize(maxW, maxH);

        int outW = ((Number) output.getFirst()).intValue();
        int outH = ((Number) output.getSecond()).intValue();

        MatOfPoint2f ptsMat = new MatOfPoint2f(pts);
        MatOfPoint2f dstMat = new MatOfPoint2f(new Point[]{
            new Point(0.0, 0.0),
            new Point(outW - 1.0, 0.0),
            new Point(outW - 1.0, outH - 1.0),
            new Point(0.0, outH - 1.0)
        });

        Mat matrix = Imgproc.getPerspectiveTransform(ptsMat, dstMat);
        Mat warped = new Mat();
        try {
            Imgproc.warpPerspective(bgr, warped, matrix, new Size(outW, outH));
        } finally {
            ptsMat.release();
            dstMat.release();
            matrix.release();
        }
        return warped;
    }

    // =========================================================================
    // CLAHE KANAL HAZIRLIĞI
    // =========================================================================

    public static Pair computeClaheChannels(Mat warped) {
        // Builds the two images the readers use: clahe.a applied to plane 1 and to an ink image
        // chosen by colour. Over pixels whose gray value is below 210, plane 0 is subtracted from
        // plane 2; a mean difference above 10 picks plane 2 as the ink source, otherwise gray.
        // Example: 1000 such pixels with a summed difference of 15,000 give 15, so plane 2 is
        // used. The pair (green result, ink result) must be given release() by the caller.
        ArrayList all = new ArrayList();
        Core.split(warped, all);

        Mat blue = (Mat) all.get(0);
        Mat green = (Mat) all.get(1);
        Mat red = (Mat) all.get(2);
        Mat gray = new Mat();
        Imgproc.cvtColor(warped, gray, Imgproc.COLOR_BGR2GRAY);

        // total assumes one byte per pixel in gray, red and blue, matching the single-plane reads
        // below.
        int total = gray.cols() * gray.rows();
        byte[] grayBytes = new byte[total];
        byte[] redBytes = new byte[total];
        byte[] blueBytes = new byte[total];

        gray.get(0, 0, grayBytes);
        red.get(0, 0, redBytes);
        blue.get(0, 0, blueBytes);

        long redMinusBlue = 0;
        int inkCount = 0;
        for (int i = 0; i < total; i++) {
            // Bytes are masked with 0xFF because Java bytes are signed; 200 would otherwise read
            // as -56.
            int grayValue = grayBytes[i] & 0xFF;
            if (grayValue < 210) {
                int contrast = (redBytes[i] & 0xFF) - (blueBytes[i] & 0xFF);
                redMinusBlue += contrast;
                inkCount++;
            }
        }
        // With no pixel under 210 the mean is taken as 0, which selects gray.
        double meanInk = (inkCount > 0) ? ((double) redMinusBlue / inkCount) : 0.0;
        // Koyu pikseller kırmızımsı ise işaret kanalı olarak kırmızı kanal kullanılır.
        boolean reddish = meanInk > 10.0;

        CLAHE clahe = Imgproc.createCLAHE(2.0, new Size(8.0, 8.0));
        Mat greenClahe = new Mat();
        Mat inkClahe = new Mat();
        try {
            clahe.apply(green, greenClahe);
            clahe.apply(reddish ? red : gray, inkClahe);
            return new Pair(greenClahe, inkClahe);
        } finally {
            blue.release();
            green.release();
            red.release();
            gray.release();
        }
    }

    // =========================================================================
    // DAİRE ADAY TESPİTİ
    // =========================================================================

    public static List findBubbleCandidates(Mat image) {
        // Collects roughly circular contour blobs as bubble candidates in full-image coordinates.
        // Margins of 4 percent left and right, 6 percent on top and 4 percent at the bottom are
        // excluded; an 800 by 1120 sheet is scanned from x 32 to 768 and y 67 to 1075. The scan
        // region goes through Imgproc.adaptiveThreshold and its contours are filtered by size, shape and
        // circularity.
        double height = image.rows();
        double width = image.cols();

        int left = (int) (0.04 * width);
        int right = (int) (width * 0.96);
        int top = (int) (0.06 * height);
        int bottom = (int) (height * 0.96);

        // A degenerate scan region returns EmptyList.INSTANCE without scanning.
        if (right <= left || bottom <= top) return EmptyList.INSTANCE;

        Mat scan = image.submat(new Rect(left, top, right - left, bottom - top));
        Mat binary = new Mat();
        ArrayList contours = new ArrayList();
        Mat hierarchy = new Mat();
        ArrayList found = new ArrayList();
        try {
            Imgproc.adaptiveThreshold(scan, binary, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 31, 10.0);
            Imgproc.findContours(binary, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            for (Iterator it = contours.iterator(); it.hasNext();) {
                MatOfPoint contour = (MatOfPoint) it.next();
                double area = Imgproc.contourArea(contour);
                // Area must be 35 to 1800 and the bounding box 8 to 46 pixels per side with aspect
                // 0.68 to 1.45; a 20 by 20 box of area 300 passes, a 50 by 50 box does not.
                if (area < 35 || area > 1800) continue;

                Rect rect = Imgproc.boundingRect(contour);
                int w = rect.width;
                int h = rect.height;
                if (w < 8 || h < 8) continue;
                if (w > 46 || h > 46) continue;
                double ratio = (double) w / (double) h;
                if (ratio < 0.68 || ratio > 1.45) continue;

                MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
                double perimeter = Imgproc.arcLength(contour2f, true);
                contour2f.release();
                if (perimeter <= 0.0) continue;
                // 12.566... is 4π, so circularity is 4πA/P²: 1 for a perfect circle and about
                // 0.785 for a square; below 0.40 is rejected.
                double circularity = area * 12.566370614359172 / (perimeter * perimeter);
                if (circularity < 0.40) continue;

                // Centers shift back by left and top because the contours were found in the
                // submatrix; the radius is half the longer box side.
                found.add(new BubbleCandidate(w * 0.5 + rect.x + left, h * 0.5 + rect.y + top,
                    Math.max(w, h) * 0.5, circularity));
            }
        } finally {
            scan.release();
            binary.release();
            hierarchy.release();
            for (Iterator it = contours.iterator(); it.hasNext();) ((MatOfPoint) it.next()).release();
        }
        return found;
    }

    // =========================================================================
    // YOĞUNLUK ÖZELLİKLERİ
    // =========================================================================

    public static ArrayList clusterPeaks(ArrayList values, double period, double minContrast) {
        // Finds cluster centres in one-dimensional positions such as bubble x or y values. Values
        // go into a unit-width histogram padded by ceil(period)+4 on each side and smoothed with a
        // normalized Gaussian; local maxima of at least minContrast times the highest one are kept
        // when period or more apart, and each centre is the median of values within 0.45 period of
        // its peak.
        if (values.isEmpty()) return new ArrayList();

        double minV = CollectionsKt.minOrThrow((Iterable<Double>) values);
        double maxV = CollectionsKt.maxOrThrow((Iterable<Double>) values);
        // A spread under half a period is one cluster, reported by its median.
        if (maxV - minV < period * 0.5) {
            return CollectionsKt.arrayListOf(new Double[]{percentile(values, 50.0)});
        }

        // Example: period 20 gives radius 24; values from 100 to 300 give an axis from 76 to 324,
        // that is 249 bins.
        int radius = (int) Math.ceil(period) + 4;
        int minAxis = (int) Math.floor(minV) - radius;
        int maxAxis = (int) Math.ceil(maxV) + radius;

        int bins = maxAxis - minAxis + 1;
        double[] hist = new double[bins];
        for (Iterator it = values.iterator(); it.hasNext();) {
            double value = ((Number) it.next()).doubleValue();
            int idx = RangesKt.coerceAtMost(MathKt.roundToInt(value - minAxis), bins - 1);
            hist[idx] += 1.0;
        }

        // Histogramı Gauss çekirdeğiyle yumuşat.
        double sigma = Math.max(2.0, period * 0.22);
        // sigma is at least 2 bins or 0.22 of period and the kernel reaches 3 sigma each side:
        // period 20 gives sigma 4.4, radius 14 and 29 taps. Dividing by ksum makes the taps sum to
        // 1, so smoothing keeps the total count.
        int kernelRadius = (int) Math.ceil(sigma * 3.0);
        double[] kernel = new double[kernelRadius * 2 + 1];
        double ksum = 0.0;
        for (int i = 0; i < kernel.length; i++) {
            double d = (i - kernelRadius) / sigma;
            double v = Math.exp(-0.5 * d * d);
            kernel[i] = v;
            ksum += v;
        }
        for (int i = 0; i < kernel.length; i++) kernel[i] = kernel[i] / ksum;

        double[] smooth = new double[bins];
        for (int i = 0; i < bins; i++) {
            double sum = 0.0;
            for (int k = -kernelRadius; k <= kernelRadius; k++) {
                int idx = i + k;
                // Taps falling outside the histogram are skipped, not mirrored, which lowers
                // values near the padded ends.
                if (idx >= 0 && idx < bins) sum += hist[idx] * kernel[k + kernelRadius];
            }
            smooth[i] = sum;
        }

        ArrayList peaks = new ArrayList();
        // A peak is a bin not lower than its left neighbour and strictly higher than its right
        // one, so a flat top counts once, at its rightmost bin.
        for (int i = 1; i < bins - 1; i++) {
            double value = smooth[i];
            if (value >= smooth[i - 1] && value > smooth[i + 1]) {
                peaks.add(new Pair(Double.valueOf(smooth[i]), Integer.valueOf(i)));
            }
        }
        // No interior maximum falls back to the median.
        if (peaks.isEmpty()) return CollectionsKt.arrayListOf(new Double[]{percentile(values, 50.0)});

        double maxPeak = 0.0;
        for (Iterator it = peaks.iterator(); it.hasNext();) {
            double value2 = ((Number) ((Pair) it.next()).getFirst()).doubleValue();
            if (value2 > maxPeak) maxPeak = value2;
        }
        // Peaks weaker than minContrast times the strongest are cut; minContrast 0.25 with a
        // strongest peak of 8 gives a limit of 2.
        double thr = maxPeak * minContrast;

        if (peaks.size() > 1) CollectionsKt.sortWith(peaks, new ScanComparator(5));
        ArrayList selectedOffsets = new ArrayList();
        // The loop stops at the first peak below thr in the order CollectionsKt.sortWith leaves, and a peak closer
        // than period to one already selected is dropped.
        for (Iterator it = peaks.iterator(); it.hasNext();) {
            Pair peak = (Pair) it.next();
            double value = ((Number) peak.getFirst()).doubleValue();
            int offset = ((Number) peak.getSecond()).intValue();
            if (value < thr) break;

            boolean farEnough = true;
            for (Iterator it2 = selectedOffsets.iterator(); it2.hasNext();) {
                if (Math.abs(offset - ((Number) it2.next()).intValue()) < period) {
                    farEnough = false;
                    break;
                }
            }
            if (farEnough) selectedOffsets.add(Integer.valueOf(offset));
        }
        CollectionsKt.sort(selectedOffsets);

        ArrayList centers = new ArrayList(selectedOffsets.size());
        double clusterRadius = period * 0.45;
        for (Iterator it = selectedOffsets.iterator(); it.hasNext();) {
            // Offsets turn back into positions by adding minAxis; the median of nearby raw values
            // replaces the bin position, which is kept only when no value lies within 0.45 period.
            double raw = ((Number) it.next()).intValue() + minAxis;
            ArrayList local = new ArrayList();
            for (Iterator it2 = values.iterator(); it2.hasNext();) {
                double value = ((Number) it2.next()).doubleValue();
                if (Math.abs(value - raw) <= clusterRadius) local.add(Double.valueOf(value));
            }
            centers.add(local.isEmpty() ? raw : percentile(local, 50.0));
        }
        return centers;
    }

    /** Doğrusal aradeğerlemeli yüzdelik değer. */
    public static double percentile(List values, double pct) {
        // Empty input gives 0 and a single value is returned as it is.
        if (values.isEmpty()) return 0.0;
        List sorted = CollectionsKt.sorted(values);
        if (sorted.size() == 1) return ((Number) sorted.get(0)).doubleValue();
        // pos runs from 0 to n-1 as pct goes from 0 to 100, and the result interpolates between
        // entries lower and upper of the list from CollectionsKt.sorted. Example: four entries at pct 75 give pos
        // 2.25, so 0.75 of entry 2 plus 0.25 of entry 3; pct 50 of five entries is entry 2
        // exactly.
        double pos = pct / 100.0 * (sorted.size() - 1);
        int lower = RangesKt.coerceAtMost((int) Math.floor(pos), sorted.size() - 1);
        int upper = RangesKt.coerceAtMost((int) Math.ceil(pos), sorted.size() - 1);
        double frac = pos - lower;
        double low = (1.0 - frac) * ((Number) sorted.get(lower)).doubleValue();
        return ((Number) sorted.get(upper)).doubleValue() * frac + low;
    }

    // =========================================================================
    // YOĞUNLUK ÖRNEKLEME
    // =========================================================================

    public static double sampleDarkness(Mat gray, double cx, double cy, int r) {
        // Summarizes a square window of half-size r around (cx, cy), clipped to the image, as the
        // first component of Core.mean on that submatrix; every caller treats lower results as darker
        // bubbles. Example: r 6 at x 3 clips the left edge to 0, so the window is 9 pixels wide.
        int height = gray.rows();
        int width = gray.cols();

        int top = Math.max(0, (int) (cy - r));
        int bottom = Math.min(height, (int) (cy + r));
        int left = Math.max(0, (int) (cx - r));
        int right = Math.min(width, (int) (cx + r));
        // A window entirely outside the image returns 255, above every darkness limit the callers
        // apply.
        if (bottom <= top || right <= left) return 255.0;

        Mat roi = gray.submat(new Rect(left, top, right - left, bottom - top));
        Scalar mean = Core.mean(roi);
        roi.release();
        return mean.val[0];
    }

    /**
     * Her sütunda en koyu satırı seçip ilgili harfi yazar; ikinci en koyu satır
     * da belirginse sütun şüpheli sayılır.
     */
    public static BubbleFieldRead buildRowText(Mat image, List columnXs, List rowYs, double radius,
                                               ArrayList letters, double markThreshold, boolean text) {
        // Samples every column and row crossing on image with a window of 0.58 radius, at least 4,
        // giving perColumn[col][row]. Each cell is then judged against three paper references: its
        // row's 75th percentile across columns, its column's own 75th percentile, and the 75th
        // percentile of all samples.
        int columnCount = columnXs.size();
        int rowCount = rowYs.size();
        ArrayList all = new ArrayList(columnCount * rowCount);
        ArrayList perColumn = new ArrayList(columnCount);
        for (Object column : columnXs) {
            double x = ((Number) column).doubleValue();
            ArrayList values = new ArrayList(CollectionsKt.collectionSizeOrDefault(rowYs, 10));
            for (Iterator it = rowYs.iterator(); it.hasNext();) {
                values.add(sampleDarkness(image, x, ((Number) it.next()).doubleValue(),
                    Math.max(4, (int) (radius * 0.58))));
            }
            perColumn.add(values);
            all.addAll(values);
        }
        double[] rowPaper = new double[rowCount];
        for (int row = 0; row < rowCount; row++) {
            ArrayList rowValues = new ArrayList(columnCount);
            for (int col = 0; col < columnCount; col++) {
                rowValues.add(((Number) ((List) perColumn.get(col)).get(row)).doubleValue());
            }
            // Rows seen in fewer than three columns fall back to 220 as their paper level.
            rowPaper[row] = rowValues.size() >= 3 ? percentile(rowValues, 75.0) : 220.0;
        }
        double paper = !all.isEmpty() ? percentile(all, 75.0) : 220.0;
        // darkLimit caps how light a mark may read: paper 210 gives min(168, 180) = 168, paper 190
        // gives 160. minContrast is 28 or 0.72 of markThreshold; markThreshold 50 gives 36.
        double darkLimit = Math.min(168.0, paper - 30.0);
        double minContrast = Math.max(28.0, 0.72 * markThreshold);
        StringBuilder builder = new StringBuilder();
        ArrayList cells = new ArrayList();
        ArrayList suspectColumns = new ArrayList();
        int marked = 0;
        for (int col = 0; col < columnCount; col++) {
            List values = (List) perColumn.get(col);
            if (values.isEmpty()) continue;
            // Columns with fewer than four rows borrow the global paper level.
            double columnPaper = values.size() >= 4 ? percentile(values, 75.0) : paper;
            int n = values.size();
            double[] contrast = new double[n];
            for (int k = 0; k < n; k++) {
                double v = ((Number) values.get(k)).doubleValue();
                // Taking the smaller of the two contrasts requires a mark to stand out from both
                // its column and its row. Example: columnPaper 210, rowPaper 180 and value 120
                // give min(90, 60) = 60.
                contrast[k] = Math.min(columnPaper - v, rowPaper[k] - v);
            }
            // best is the first index holding the highest contrast.
            int best = 0;
            for (int k = 1; k < n; k++) {
                if (contrast[k] > contrast[best]) best = k;
            }
            double bestContrast = contrast[best];
            // A column is read only when its best cell is dark enough, contrasts enough and has a
            // letter; rows beyond the letter list cannot be read.
            if (((Number) values.get(best)).doubleValue() <= darkLimit && bestContrast >= minContrast
                    && best < letters.size()) {
                String letter = (String) letters.get(best);
                builder.append(letter);
                marked++;
                cells.add(new MarkedCell((int) ((Number) columnXs.get(col)).doubleValue(),
                    (int) ((Number) rowYs.get(best)).doubleValue(), (int) radius, letter));
                // Arrays.sort gives ascending order and the reverse makes it descending, so entry
                // 1 is the runner-up contrast.
                double[] sorted = Arrays.copyOf(contrast, n);
                if (sorted.length > 1) Arrays.sort(sorted);
                List descending;
                if (sorted.length == 0) {
                    descending = EmptyList.INSTANCE;
                } else {
                    ArrayList list = new ArrayList(sorted.length);
                    for (double v : sorted) list.add(Double.valueOf(v));
                    Collections.reverse(list);
                    descending = list;
                }
                double runnerUp = descending.size() >= 2 ? ((Number) descending.get(1)).doubleValue() : 0.0;
                // The runner-up makes the column suspect when it reaches 0.85 of minContrast and
                // 0.65 of the best contrast. Example: minContrast 36 and best 80 need a runner-up
                // of at least 52.
                if (runnerUp >= 0.85 * minContrast && runnerUp >= 0.65 * bestContrast) {
                    suspectColumns.add(Integer.valueOf(col));
                }
            } else if (text) {
                builder.append(' ');
            }
        }
        String raw = builder.toString();
        String result;
        // Text mode also collapses each whitespace run left after StringsKt.trim into one space.
        if (text) {
            String trimmed = StringsKt.trim(raw).toString();
            Pattern pattern = Pattern.compile("\\s+");
            result = pattern.matcher(trimmed).replaceAll(" ");
        } else {
            result = StringsKt.trim(raw).toString();
        }
        return new BubbleFieldRead(result, cells, suspectColumns, marked);
    }

    // =========================================================================
    // ŞIK HARFLERİ
    // =========================================================================

    public static ArrayList choiceLetters(int k) {
        // Returns the row labels for a letter field with k rows: the 29-letter CHOICE_LABEL list
        // when k is 29, A to Z when k is 26, the characters of StringsKt.take(CHOICE_LABEL, k) for other k
        // above 26, and otherwise k letters spread across A to Z.
        if (k == CHOICE_LABEL.length()) {
            ArrayList tmp = new ArrayList(CHOICE_LABEL.length());
            for (int i = 0; i < CHOICE_LABEL.length(); i++) tmp.add(String.valueOf(CHOICE_LABEL.charAt(i)));
            return tmp;
        }
        if (k == 26) {
            ArrayList tmp = new ArrayList(26);
            for (int i = 0; i < 26; i++) tmp.add(String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i)));
            return tmp;
        }
        if (k > 26) {
            String expanded = StringsKt.take(CHOICE_LABEL, k);
            ArrayList tmp = new ArrayList(expanded.length());
            for (int i = 0; i < expanded.length(); i++) tmp.add(String.valueOf(expanded.charAt(i)));
            return tmp;
        }

        // Daha az satırda harfler alfabeye eşit aralıklarla yayılır.
        ArrayList tmp = new ArrayList(k);
        // Example: k 6 gives indices 0, 5, 10, 15, 20, 25, that is A, F, K, P, U, Z; k 1 gives A
        // because the divisor is at least 1, and k 0 gives an empty list.
        double denom = Math.max(1, k - 1);
        for (int i = 0; i < k; i++) {
            int index = Math.min(25, MathKt.roundToInt((i * 25.0) / denom));
            tmp.add(String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(index)));
        }
        return tmp;
    }

    /** Ortanca aralığın belirgin katları olan boşluklara eksik çizgiler ekler. */
    public static List fillMissingLines(BubbleSheetScanner scanner, List values) {
        // Lists with fewer than three entries are returned through CollectionsKt.toList without any gap analysis.
        if (values.size() < 3) return CollectionsKt.toList(values);
        List sorted = CollectionsKt.sorted(values);
        int gapCount = sorted.size() - 1;
        ArrayList gaps = new ArrayList(gapCount);
        for (int i = 0; i < gapCount; i++) {
            gaps.add(((Number) sorted.get(i + 1)).doubleValue() - ((Number) sorted.get(i)).doubleValue());
        }
        // step is the median gap; a step of 1 pixel or less returns the list from CollectionsKt.sorted unchanged.
        double step = percentile(gaps, 50.0);
        if (step <= 1.0) return sorted;
        ArrayList result = new ArrayList();
        result.add(CollectionsKt.first(sorted));
        for (int i = 1; i < sorted.size(); i++) {
            double value = ((Number) sorted.get(i)).doubleValue();
            double gap = value - ((Number) CollectionsKt.last(result)).doubleValue();
            // A gap of at least 1.65 steps gets parts-1 evenly spaced lines, parts being
            // MathKt.roundToInt(gap/step) and at least 2. Example: 100, 120, 140, 200, 220 has median gap 20;
            // the 60-pixel gap splits into 3 parts, adding 160 and 180. Each insert divides the
            // remaining distance by the parts left, so the added lines end evenly before value.
            if (gap >= 1.65 * step) {
                int parts = Math.max(2, MathKt.roundToInt(gap / step));
                for (int k = 1; k < parts; k++) {
                    double previous = ((Number) CollectionsKt.last(result)).doubleValue();
                    result.add(Double.valueOf((k == 1 ? gap / parts : (value - previous) / (parts - k + 1)) + previous));
                }
            }
            result.add(Double.valueOf(value));
        }
        return result;
    }

    // =========================================================================
    // CEVAP GRİDLERİ
    // =========================================================================

    public static GridScanResult scanAnswerGrids(Mat green, Mat ink, int maxChoices) {
        // Reads multiple-choice grids, taking positions from the enhanced green image and darkness
        // from the ink image. Stages: candidates, grid regions from painted disks, column and row
        // lines per region from clusterPeaks, a pick per row, one mark threshold from all picks, a
        // state per row, then merging of neighbouring grids whose question numbers continue.
        // maxChoices caps the columns kept per grid.
        int rows = green.rows();
        int cols = green.cols();
        List candidates = findBubbleCandidates(green);
        List empty = EmptyList.INSTANCE;
        if (candidates.isEmpty()) {
            // No candidates give empty sections, marks and boxes with the base mark threshold of
            // 24.
            return new GridScanResult(empty, empty, empty, 24.0);
        }

        // Daireleri büyük disklerle boyayıp birleşen bölgeleri grid adayı say.
        ArrayList allRadii = new ArrayList(CollectionsKt.collectionSizeOrDefault(candidates, 10));
        for (Object o : candidates) allRadii.add(((BubbleCandidate) o).radius);
        // Disk radius is 1.75 times the 75th-percentile bubble radius, at least 14; radius 10
        // gives 17.
        int blobRadius = Math.max(14, (int) (percentile(allRadii, 75.0) * 1.75));
        Mat blobMask = Mat.zeros(rows, cols, CvType.CV_8UC1);
        ArrayList contours = new ArrayList();
        Mat hierarchy = new Mat();
        List groups;
        try {
            for (Object o : candidates) {
                BubbleCandidate p = (BubbleCandidate) o;
                Imgproc.circle(blobMask, new Point((int) p.x, (int) p.y), blobRadius, new Scalar(255.0), -1);
            }
            Imgproc.findContours(blobMask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            ArrayList regions = new ArrayList();
            for (Object o : contours) {
                Rect rect = Imgproc.boundingRect((MatOfPoint) o);
                // A region counts only if its box is at least 22 percent of the image height and 8
                // percent of its width; regions are stored as [left, top, right, bottom].
                if (!(rect.height >= rows * 0.22)) continue;
                if (rect.width >= cols * 0.08) {
                    regions.add(new int[]{rect.x, rect.y, rect.width + rect.x, rect.y + rect.height});
                }
            }
            if (regions.size() > 1) CollectionsKt.sortWith(regions, new ScanComparator(0));
            if (regions.isEmpty()) {
                groups = CollectionsKt.listOf(candidates);
            } else {
                ArrayList found = new ArrayList();
                for (Object r : regions) {
                    int[] region = (int[]) r;
                    ArrayList inside = new ArrayList();
                    for (Object o : candidates) {
                        BubbleCandidate p = (BubbleCandidate) o;
                        if (p.x >= region[0] && p.x <= region[2] && p.y >= region[1] && p.y <= region[3]) {
                            inside.add(p);
                        }
                    }
                    // A region also needs 12 candidates inside it and a vertical spread of 24
                    // percent of the image height; when no region qualifies, groups come from
                    // CollectionsKt.listOf over all candidates.
                    if (inside.size() < 12) continue;
                    double minY = ((BubbleCandidate) inside.get(0)).y;
                    double maxY = minY;
                    for (Object o : inside) {
                        minY = Math.min(minY, ((BubbleCandidate) o).y);
                        maxY = Math.max(maxY, ((BubbleCandidate) o).y);
                    }
                    if (maxY - minY >= rows * 0.24) found.add(inside);
                }
                groups = !found.isEmpty() ? found : CollectionsKt.listOf(candidates);
            }
        } finally {
            blobMask.release();
            hierarchy.release();
            for (Iterator it = contours.iterator(); it.hasNext();) ((MatOfPoint) it.next()).release();
        }

        ArrayList blocks = new ArrayList();
        for (Object g : groups) {
            List group = (List) g;
            ArrayList radii = new ArrayList(CollectionsKt.collectionSizeOrDefault(group, 10));
            for (Object o : group) radii.add(((BubbleCandidate) o).radius);
            // r is the group's 75th-percentile radius; clustering uses only candidates of at least
            // 0.72 r when there are 15 or more of them.
            double r = percentile(radii, 75.0);
            ArrayList large = new ArrayList();
            for (Object o : group) {
                if (((BubbleCandidate) o).radius >= r * 0.72) large.add(o);
            }
            List sampled = large.size() < 15 ? group : large;
            ArrayList xs = new ArrayList(CollectionsKt.collectionSizeOrDefault(sampled, 10));
            for (Object o : sampled) xs.add(((BubbleCandidate) o).x);
            // Column period is 1.6 r and row period 1.25 r, with floors of 12 and 11; r 10 gives
            // 16 and 12.5.
            ArrayList columnXs = clusterPeaks(xs, Math.max(12.0, 1.6 * r), 0.25);
            ArrayList ys = new ArrayList(CollectionsKt.collectionSizeOrDefault(sampled, 10));
            for (Object o : sampled) ys.add(((BubbleCandidate) o).y);
            double rowPeriod = 1.25 * r;
            ArrayList rowYs = clusterPeaks(ys, Math.max(11.0, rowPeriod), 0.2);
            // Loose rows come from every candidate in the group at a peak ratio of 0.07; one is
            // added only strictly between the first and last row and at least minGap from every
            // row, rows added earlier in this loop included.
            if (rowYs.size() >= 2) {
                // Düşük eşikle bulunan ara satırları, mevcutlara yeterince uzaksa ekle.
                ArrayList allYs = new ArrayList(CollectionsKt.collectionSizeOrDefault(group, 10));
                for (Object o : group) allYs.add(((BubbleCandidate) o).y);
                ArrayList looseRows = clusterPeaks(allYs, Math.max(11.0, rowPeriod), 0.07);
                double firstRow = ((Number) CollectionsKt.first(rowYs)).doubleValue();
                double lastRow = ((Number) CollectionsKt.last(rowYs)).doubleValue();
                double minGap = Math.max(11.0, rowPeriod);
                for (Object o : looseRows) {
                    double y = ((Number) o).doubleValue();
                    if (y > firstRow && y < lastRow) {
                        boolean far = true;
                        for (int k = 0; k < rowYs.size(); k++) {
                            if (!(Math.abs(y - ((Number) rowYs.get(k)).doubleValue()) >= minGap)) {
                                far = false;
                                break;
                            }
                        }
                        if (far) rowYs.add(Double.valueOf(y));
                    }
                }
                CollectionsKt.sort(rowYs);
            }
            // A grid needs two columns and two rows. More than maxChoices+1 columns rejects it;
            // exactly one extra keeps the last maxChoices entries. Example: maxChoices 5 with six
            // columns keeps entries 1 to 5.
            if (columnXs.size() < 2) continue;
            if (rowYs.size() < 2) continue;
            if (columnXs.size() > maxChoices + 1) continue;
            if (columnXs.size() > maxChoices) {
                columnXs = new ArrayList(columnXs.subList(columnXs.size() - maxChoices, columnXs.size()));
            }
            int choiceCount = columnXs.size();
            int questionCount = rowYs.size();
            ArrayList rowDarkness = new ArrayList(questionCount);
            ArrayList allDarkness = new ArrayList(questionCount * choiceCount);
            // Sampling uses the ink image with a window of 0.58 r, at least 5.
            int sampleRadius = Math.max(5, (int) (0.58 * r));
            for (Object rowY : rowYs) {
                double y = ((Number) rowY).doubleValue();
                ArrayList values = new ArrayList(choiceCount);
                for (Object colX : columnXs) {
                    double v = sampleDarkness(ink, ((Number) colX).doubleValue(), y, sampleRadius);
                    values.add(Double.valueOf(v));
                    allDarkness.add(Double.valueOf(v));
                }
                rowDarkness.add(values);
            }
            // darkLimit is 36 below the 75th-percentile level of all samples, capped at 168; paper
            // 220 gives 168 and paper 190 gives 154.
            double paper = !allDarkness.isEmpty() ? percentile(allDarkness, 75.0) : 220.0;
            double darkLimit = Math.min(168.0, paper - 36.0);
            ArrayList picks = new ArrayList(questionCount);
            ArrayList levels = new ArrayList(questionCount);
            for (int q = 0; q < questionCount; q++) {
                List values = (List) rowDarkness.get(q);
                // Per row, darkest is the first minimum, reference is the next-to-last entry of
                // CollectionsKt.sorted(values), its last entry for two columns or paper for a single column, and
                // contrast is their difference.
                // levels keeps each choice's non-negative distance below reference for the
                // baseline and normalization steps.
                double darkest = Double.POSITIVE_INFINITY;
                int darkestIndex = 0;
                for (int k = 0; k < values.size(); k++) {
                    if (((Number) values.get(k)).doubleValue() < darkest) {
                        darkest = ((Number) values.get(k)).doubleValue();
                        darkestIndex = k;
                    }
                }
                List sortedValues = CollectionsKt.sorted(values);
                double reference = sortedValues.size() >= 2
                    ? ((Number) sortedValues.get(Math.max(1, sortedValues.size() - 2))).doubleValue() : paper;
                double contrast = reference - darkest;
                ArrayList rowLevels = new ArrayList(CollectionsKt.collectionSizeOrDefault(values, 10));
                for (Object v : values) {
                    rowLevels.add(Double.valueOf(Math.max(0.0, reference - ((Number) v).doubleValue())));
                }
                levels.add(rowLevels);
                // A pick needs darkest at or under darkLimit and a contrast of 24; otherwise the
                // row holds null and is later reported blank.
                if (darkest <= darkLimit && contrast >= 24.0) {
                    picks.add(new RowPick(q, darkestIndex, contrast));
                } else {
                    picks.add(null);
                }
            }
            // rowPitch is the mean spacing from first to last row; at least two rows are
            // guaranteed above, so the divisor is questionCount-1.
            double rowPitch = (((Number) CollectionsKt.last(rowYs)).doubleValue() - ((Number) CollectionsKt.first(rowYs)).doubleValue())
                / Math.max(1, questionCount - 1);
            int[] box = new int[4];
            // pad is r+10 truncated to an int; the box is clamped to the image.
            double pad = (int) (r + 10.0);
            box[0] = Math.max(0, (int) (((Number) CollectionsKt.first(columnXs)).doubleValue() - pad));
            box[1] = Math.max(0, (int) (((Number) CollectionsKt.first(rowYs)).doubleValue() - pad));
            box[2] = Math.min(cols - 1, (int) (((Number) CollectionsKt.last(columnXs)).doubleValue() + pad));
            box[3] = Math.min(rows - 1, (int) (((Number) CollectionsKt.last(rowYs)).doubleValue() + pad));
            double firstRowY = ((Number) CollectionsKt.first(rowYs)).doubleValue();

            // Gridin solundaki soru numarası şeridini ölç; ardışık gridlerin aynı
            // derse ait olup olmadığına bu profil ile karar verilir.
            RowLabelProfile labelProfile = null;
            // The label strip runs from the first column x minus max(1.65 column pitches, 3.8 r)
            // to that x minus 1.15 r. Example: r 10, pitch 30 and first x 200 give 150.5 truncated
            // to 150 and 188.5 truncated to 188, a 38-pixel strip.
            if (columnXs.size() >= 2 && rowYs.size() >= 4) {
                int imageRows = green.rows();
                green.cols();
                double colPitch = (((Number) CollectionsKt.last(columnXs)).doubleValue() - ((Number) CollectionsKt.first(columnXs)).doubleValue())
                    / Math.max(1, columnXs.size() - 1);
                double rowStep = (((Number) CollectionsKt.last(rowYs)).doubleValue() - ((Number) CollectionsKt.first(rowYs)).doubleValue())
                    / Math.max(1, rowYs.size() - 1);
                int stripRight = Math.max(0, (int) (((Number) CollectionsKt.first(columnXs)).doubleValue() - 1.15 * r));
                int stripLeft = Math.max(0,
                    (int) (((Number) CollectionsKt.first(columnXs)).doubleValue() - Math.max(colPitch * 1.65, r * 3.8)));
                int stripWidth = stripRight - stripLeft;
                if (stripWidth >= 8) {
                    ArrayList widths = new ArrayList();
                    ArrayList counts = new ArrayList();
                    for (Object rowY : rowYs) {
                        double y = ((Number) rowY).doubleValue();
                        // Each row band reaches 0.38 of the row step above and below the row's y.
                        double halfBand = rowStep * 0.38;
                        int top = Math.max(0, (int) (y - halfBand));
                        int bottom = Math.min(imageRows, (int) (y + halfBand));
                        if (bottom > top) {
                            int bandHeight = bottom - top;
                            Mat strip = green.submat(new Rect(stripLeft, top, stripWidth, bandHeight));
                            Mat binary = new Mat();
                            Mat labels = new Mat();
                            Mat stats = new Mat();
                            Mat centroids = new Mat();
                            try {
                                // Otsu's inverted Imgproc.threshold gives binary and
                                // Imgproc.connectedComponentsWithStats returns labelCount; label 0
                                // is skipped and the left, top, width, height and area columns of
                                // each stats row are read into left, compTop, compWidth,
                                // compHeight and compArea.
                                Imgproc.threshold(strip, binary, 0.0, 255.0, Imgproc.THRESH_BINARY_INV + Imgproc.THRESH_OTSU);
                                int labelCount = Imgproc.connectedComponentsWithStats(binary, labels, stats, centroids);
                                int maxRight = Integer.MIN_VALUE;
                                int minLeft = Integer.MAX_VALUE;
                                int glyphs = 0;
                                for (int label = 1; label < labelCount; label++) {
                                    int left = (int) stats.get(label, Imgproc.CC_STAT_LEFT)[0];
                                    int compTop = (int) stats.get(label, Imgproc.CC_STAT_TOP)[0];
                                    int compWidth = (int) stats.get(label, Imgproc.CC_STAT_WIDTH)[0];
                                    int compHeight = (int) stats.get(label, Imgproc.CC_STAT_HEIGHT)[0];
                                    int compArea = (int) stats.get(label, Imgproc.CC_STAT_AREA)[0];
                                    // A component counts as a glyph only if it touches no strip
                                    // edge, spans at least 28 percent of the band height, has area
                                    // 12 or more and is no wider than 1.2 column pitches.
                                    if (left > 0 && compTop > 0) {
                                        int right = left + compWidth;
                                        if (right < stripWidth && compTop + compHeight < bandHeight
                                                && compHeight >= bandHeight * 0.28 && compArea >= 12
                                                && compWidth <= 1.2 * colPitch) {
                                            if (left < minLeft) minLeft = left;
                                            if (right > maxRight) maxRight = right;
                                            glyphs++;
                                        }
                                    }
                                }
                                // Rows with glyphs record the span from leftmost to rightmost
                                // glyph and the glyph count; rows without glyphs record 0 for
                                // both.
                                if (glyphs > 0) {
                                    widths.add(Double.valueOf(maxRight - minLeft));
                                    counts.add(Double.valueOf(glyphs));
                                } else {
                                    widths.add(Double.valueOf(0.0));
                                    counts.add(Double.valueOf(0.0));
                                }
                            } finally {
                                strip.release();
                                binary.release();
                                labels.release();
                                stats.release();
                                centroids.release();
                            }
                        }
                    }
                    // With n measured rows, head and tail use min(5, n/2) rows each; the profile
                    // holds the head median width, head width over tail width (tail taken as at
                    // least 1), and the head median glyph count. Ten rows use the first five and
                    // last five.
                    if (widths.size() >= 4) {
                        int sampleCount = Math.min(5, widths.size() / 2);
                        double headWidth = percentile(widths.subList(0, sampleCount), 50.0);
                        double tailWidth = percentile(widths.subList(widths.size() - sampleCount, widths.size()), 50.0);
                        double headCount = percentile(counts.subList(0, sampleCount), 50.0);
                        labelProfile = new RowLabelProfile(headWidth, headWidth / Math.max(1.0, tailWidth), headCount);
                    }
                }
            }
            blocks.add(new GridBlock(choiceCount, questionCount, picks, levels, columnXs, rowYs, box, r,
                firstRowY, rowPitch, labelProfile));
        }

        // markThreshold is shared by all grids: with at least five picks it is 0.42 of the median
        // pick contrast, at least 24; median 100 gives 42. weakThreshold is 0.55 of it, at least
        // 16, here 23.1. detectSections reuses markThreshold for its fields.
        ArrayList contrasts = new ArrayList();
        for (Object o : blocks) {
            ArrayList rowPicks = ((GridBlock) o).rowPicks;
            ArrayList picked = new ArrayList();
            for (Object p : rowPicks) {
                RowPick pick = (RowPick) p;
                Double contrast = pick != null ? pick.contrast : null;
                if (contrast != null) picked.add(contrast);
            }
            contrasts.addAll(picked);
        }
        List sortedContrasts = CollectionsKt.sorted(contrasts);
        double markThreshold = sortedContrasts.size() >= 5
            ? Math.max(24.0, percentile(sortedContrasts, 50.0) * 0.42) : 24.0;
        double weakThreshold = Math.max(16.0, 0.55 * markThreshold);

        for (Object o : blocks) {
            GridBlock block = (GridBlock) o;
            List columnXs = block.columnXs;
            ArrayList picks = block.rowPicks;
            ArrayList levels = block.rowLevels;
            int questionCount = block.questionCount;
            ArrayList answers = new ArrayList(questionCount);
            ArrayList states = new ArrayList(questionCount);
            ArrayList others = new ArrayList(questionCount);
            ArrayList normalized = new ArrayList(questionCount);
            ArrayList marks = new ArrayList();
            int choiceCount = block.choiceCount;
            // Her şıkkın seçilmediği satırlardaki ortanca doluluğu.
            double[] baseline = new double[choiceCount];
            // Rows holding a null pick contribute every choice to the baselines.
            for (int k = 0; k < choiceCount; k++) {
                ArrayList unpicked = new ArrayList();
                for (int q = 0; q < levels.size(); q++) {
                    RowPick pick = (RowPick) picks.get(q);
                    List rowLevels = (List) levels.get(q);
                    if (k < rowLevels.size() && (pick == null || pick.choice != k)) {
                        unpicked.add(rowLevels.get(k));
                    }
                }
                baseline[k] = !unpicked.isEmpty() ? percentile(unpicked, 50.0) : 0.0;
            }
            for (int q = 0; q < picks.size(); q++) {
                RowPick pick = (RowPick) picks.get(q);
                List rowLevels = (List) levels.get(q);
                Double rowMax = null;
                for (Object v : rowLevels) {
                    double value = ((Number) v).doubleValue();
                    rowMax = rowMax == null ? value : Math.max(rowMax, value);
                }
                // scale is the row's largest level but at least markThreshold and 1, so faint rows
                // are not stretched to 1; each level is divided by it, capped at 1, multiplied by
                // 1000, passed through MathKt.roundToInt and divided by 1000.
                double scale = Math.max(Math.max(rowMax != null ? rowMax.doubleValue() : 0.0, markThreshold), 1.0);
                ArrayList normalizedRow = new ArrayList(CollectionsKt.collectionSizeOrDefault(rowLevels, 10));
                for (Object v : rowLevels) {
                    normalizedRow.add(Double.valueOf(
                        MathKt.roundToInt(Math.min(1.0, ((Number) v).doubleValue() / scale) * 1000.0) / 1000.0));
                }
                normalized.add(normalizedRow);
                double contrast;
                // A pick under markThreshold becomes blank here even though it passed the fixed 24
                // check earlier.
                if (pick != null && !((contrast = pick.contrast) < markThreshold)) {
                    int choice = pick.choice;
                    ArrayList extra = new ArrayList();
                    String state = "ok";
                    // Each other choice is compared with its column baseline. excess of at least
                    // markThreshold and 0.62 of the pick's contrast marks the row double; at least
                    // weakThreshold and 0.38 marks it suspect unless it is already double.
                    // Example: contrast 80, thresholds 42 and 23.1: excess 55 (0.69) is double,
                    // excess 35 (0.44) is suspect.
                    for (int k = 0; k < rowLevels.size(); k++) {
                        if (k == choice) continue;
                        double excess = Math.max(0.0, ((Number) rowLevels.get(k)).doubleValue() - baseline[k]);
                        double relative = excess / Math.max(contrast, 1e-06);
                        if (excess >= markThreshold && relative >= 0.62) {
                            extra.add(Integer.valueOf(k));
                            state = "double";
                        } else if (excess >= weakThreshold && relative >= 0.38) {
                            extra.add(Integer.valueOf(k));
                            if (state.equals("ok")) {
                                state = "suspect";
                            }
                        }
                    }
                    CollectionsKt.sort(extra);
                    answers.add(Integer.valueOf(choice));
                    states.add(state);
                    others.add(extra);
                    int rowY = (int) ((Number) block.rowYs.get(q)).doubleValue();
                    int radius = (int) block.radius;
                    int columnX = (int) ((Number) columnXs.get(choice)).doubleValue();
                    // The chosen bubble gets the row state; each extra choice gets the state with
                    // _alt appended, which drawOverlay draws dashed and processImage leaves out of
                    // detectedBubbleCount.
                    marks.add(new GridMark(columnX, rowY, radius, q, choice, state));
                    for (Object e : extra) {
                        int alt = ((Number) e).intValue();
                        int altX = (int) ((Number) columnXs.get(alt)).doubleValue();
                        marks.add(new GridMark(altX, rowY, radius, q, alt, state.concat("_alt")));
                    }
                } else {
                    answers.add(null);
                    states.add("blank");
                    others.add(empty);
                }
            }
            block.answers = answers;
            block.markStates = states;
            block.otherChoices = others;
            block.normalizedLevels = normalized;
            block.marks = marks;
        }

        // Soru numaraları kaldığı yerden devam eden ardışık gridleri tek derste birleştir.
        ArrayList merged = new ArrayList();
        // A grid continues the previous group when it has the same choice count, a radius within
        // max(4, 25 percent) of the last grid's, a first row within max(35, 1.5 row pitches) of
        // the last grid's, and label profiles showing narrow numbers in the group's first grid and
        // wider ones here. A missing profile on either side starts a new group.
        for (Object o : blocks) {
            GridBlock block = (GridBlock) o;
            if (!merged.isEmpty()) {
                GridBlock groupFirst = (GridBlock) CollectionsKt.first((List) CollectionsKt.last(merged));
                GridBlock groupLast = (GridBlock) CollectionsKt.last((List) CollectionsKt.last(merged));
                double lastRadius = groupLast.radius;
                boolean continues = false;
                if (block.choiceCount == groupLast.choiceCount
                        && !(Math.abs(block.radius - lastRadius) > Math.max(4.0, lastRadius * 0.25))
                        && !(Math.abs(block.firstRowY - groupLast.firstRowY) > Math.max(35.0, groupLast.rowPitch * 1.5))) {
                    RowLabelProfile before = groupFirst.rowLabels;
                    RowLabelProfile after = block.rowLabels;
                    if (before != null && after != null) {
                        double afterWidth = after.width;
                        double beforeWidth = before.width;
                        if (!(beforeWidth <= 0.0) && !(afterWidth <= 0.0)) {
                            double beforeRatio = before.widthRatio;
                            boolean beforeNarrow = beforeRatio < 0.72 || before.componentCount < 1.5;
                            boolean afterWide = after.widthRatio >= 0.75
                                && (afterWidth >= 1.35 * beforeWidth || after.componentCount >= 1.8);
                            // expected is the width the first grid's numbers reached in its tail
                            // rows; this grid's head width must be 0.7 to 1.45 of it. Example:
                            // before width 20 with ratio 0.5 gives expected 40, accepting 28 to
                            // 58.
                            double expected = beforeWidth / Math.max(beforeRatio, 0.001);
                            continues = beforeNarrow && afterWide
                                && 0.7 * expected <= afterWidth && afterWidth <= expected * 1.45;
                        }
                    }
                }
                if (continues) {
                    ((List) CollectionsKt.last(merged)).add(block);
                    continue;
                }
            }
            merged.add(CollectionsKt.arrayListOf(new GridBlock[]{block}));
        }

        // Each merged group becomes one section; questionOffset restarts at 0 per section, so
        // ChoiceMark question indices count within their section.
        ArrayList sections = new ArrayList(merged.size());
        ArrayList choiceMarks = new ArrayList();
        ArrayList gridBoxes = new ArrayList();
        int sectionIndex = 0;
        while (sectionIndex < merged.size()) {
            List group = (List) merged.get(sectionIndex);
            ArrayList answers = new ArrayList();
            ArrayList states = new ArrayList();
            ArrayList others = new ArrayList();
            ArrayList levels = new ArrayList();
            int questionOffset = 0;
            for (Object o : group) {
                GridBlock block = (GridBlock) o;
                int firstQuestion = questionOffset + 1;
                int lastQuestion = questionOffset + block.questionCount;
                String label;
                // Merged grids get a label with the section number and their question range; a
                // lone grid uses the same number as grid and section.
                if (group.size() > 1) {
                    label = new StringBuilder("DERS ").append(sectionIndex + 1).append(" (S").append(firstQuestion)
                        .append("-S").append(lastQuestion).append(")").toString();
                } else {
                    int number = sectionIndex + 1;
                    label = "GRID " + number + " / DERS " + number;
                }
                int[] box = block.box;
                gridBoxes.add(new LabeledBox(box[0], box[1], box[2], box[3], label));
                for (Object m : block.marks) {
                    GridMark mark = (GridMark) m;
                    choiceMarks.add(new ChoiceMark(mark.x, mark.y, mark.radius, sectionIndex,
                        questionOffset + mark.questionIndex, mark.choiceIndex, mark.state));
                }
                questionOffset = lastQuestion;
                answers.addAll(block.answers);
                states.addAll(block.markStates);
                others.addAll(block.otherChoices);
                levels.addAll(block.normalizedLevels);
            }
            String name;
            if (group.size() > 1) {
                name = "Ders " + (sectionIndex + 1) + " (S1-S" + questionOffset + ")";
            } else {
                int number = sectionIndex + 1;
                name = "Ders " + number + " (Grid " + number + ")";
            }
            // sectionIndex is incremented before SectionResult is built, so section indices start
            // at 1 while the ChoiceMarks above received the 0-based value.
            sectionIndex++;
            // choiceCount comes from the group's first grid; merging already required equal
            // counts.
            int choiceCount = ((GridBlock) CollectionsKt.first(group)).choiceCount;
            sections.add(new SectionResult(sectionIndex, name, questionOffset, choiceCount, answers, states, others, levels));
        }
        return new GridScanResult(sections, choiceMarks, gridBoxes, markThreshold);
    }

    // =========================================================================
    // BÖLÜMLERİ TESPİT
    // =========================================================================

    public final FieldsResult detectSections(Mat warped, Mat green, Mat ink, List gridBoxes,
                                             double markThreshold) throws JSONException {
        // Reads the non-grid parts of the sheet: digit matrices for student or identity number,
        // letter fields for the name, the booklet row, and an optional QR code from warped. Only
        // candidates outside every widened grid box are used; each band of them becomes column and
        // row lines as in scanAnswerGrids, and candidates outside accepted fields go to
        // detectBooklet. markThreshold is expected to be the value scanAnswerGrids computed.
        int rows = green.rows();
        int cols = green.cols();

        List circles = findBubbleCandidates(green);
        // No candidates give a result with every value null and empty lists.
        if (circles.isEmpty()) {
            EmptyList empty = EmptyList.INSTANCE;
            return new FieldsResult(null, null, null, null, null, new JSONArray(), empty, empty);
        }

        ArrayList radii = new ArrayList(CollectionsKt.collectionSizeOrDefault(circles, 10));
        for (Iterator it = circles.iterator(); it.hasNext();) radii.add(((BubbleCandidate) it.next()).radius);
        double bubbleRadius = percentile(radii, 75.0);
        // margin widens each grid box by 0.8 bubble radius, at least 6 pixels, so grid bubbles
        // found slightly outside a box are still excluded.
        int margin = Math.max(6, (int) (0.8 * bubbleRadius));

        // Cevap gridlerinin içinde kalan daireleri yoksay.
        ArrayList outside = new ArrayList();
        for (Iterator it = circles.iterator(); it.hasNext();) {
            BubbleCandidate p = (BubbleCandidate) it.next();
            boolean insideGrid = false;
            for (Iterator it2 = gridBoxes.iterator(); it2.hasNext();) {
                LabeledBox box = (LabeledBox) it2.next();
                if (p.x >= box.left - margin && p.x <= box.right + margin
                        && p.y >= box.top - margin && p.y <= box.bottom + margin) {
                    insideGrid = true;
                    break;
                }
            }
            if (!insideGrid) outside.add(p);
        }

        // Disks here are 1.65 bubble radii, at least 12; a band needs a box of 10 percent of the
        // image height, 8 percent of its width, and 20 candidates inside.
        int blobRadius = Math.max(12, (int) (1.65 * bubbleRadius));
        Mat blobMask = Mat.zeros(rows, cols, CvType.CV_8UC1);
        ArrayList contours = new ArrayList();
        Mat hierarchy = new Mat();
        ArrayList numberFields = new ArrayList();
        ArrayList textFields = new ArrayList();
        ArrayList fieldBoxes = new ArrayList();
        try {
            for (Iterator it = outside.iterator(); it.hasNext();) {
                BubbleCandidate p = (BubbleCandidate) it.next();
                Imgproc.circle(blobMask, new Point((int) p.x, (int) p.y), blobRadius, new Scalar(255.0), -1);
            }
            Imgproc.findContours(blobMask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            for (Iterator it = contours.iterator(); it.hasNext();) {
                Rect rect = Imgproc.boundingRect((MatOfPoint) it.next());
                if (rect.height < 0.1 * rows) continue;
                if (rect.width < cols * 0.08) continue;

                ArrayList band = new ArrayList();
                for (Iterator it2 = outside.iterator(); it2.hasNext();) {
                    BubbleCandidate p = (BubbleCandidate) it2.next();
                    if (p.x >= rect.x && p.x <= rect.x + rect.width
                        && p.y >= rect.y && p.y <= rect.y + rect.height) band.add(p);
                }
                if (band.size() < 20) continue;

                ArrayList bandRadii = new ArrayList(CollectionsKt.collectionSizeOrDefault(band, 10));
                for (Iterator it2 = band.iterator(); it2.hasNext();) bandRadii.add(((BubbleCandidate) it2.next()).radius);
                // Sampling prefers quality candidates (radius of 0.72 radMed and circularity of
                // 0.72), then relaxed ones with the radius test only, then the whole band, moving
                // on whenever fewer than 16 remain.
                double radMed = percentile(bandRadii, 75.0);
                ArrayList quality = new ArrayList();
                for (Iterator it2 = band.iterator(); it2.hasNext();) {
                    BubbleCandidate p = (BubbleCandidate) it2.next();
                    if (p.radius >= radMed * 0.72 && p.circularity >= 0.72) quality.add(p);
                }
                ArrayList relaxed = new ArrayList();
                for (Iterator it2 = band.iterator(); it2.hasNext();) {
                    BubbleCandidate p = (BubbleCandidate) it2.next();
                    if (p.radius >= radMed * 0.72) relaxed.add(p);
                }
                ArrayList sampled = quality;
                if (sampled.size() < 16) {
                    sampled = relaxed.size() >= 16 ? relaxed : band;
                }

                ArrayList xs = new ArrayList(CollectionsKt.collectionSizeOrDefault(sampled, 10));
                for (Iterator it2 = sampled.iterator(); it2.hasNext();) xs.add(((BubbleCandidate) it2.next()).x);
                // Fields use tighter periods than grids: 1.45 radMed for columns with a floor of
                // 9, 1.15 radMed for rows with a floor of 7.5.
                ArrayList columnXs = clusterPeaks(xs, Math.max(9.0, 1.45 * radMed), 0.22);

                ArrayList ys = new ArrayList(CollectionsKt.collectionSizeOrDefault(sampled, 10));
                for (Iterator it2 = sampled.iterator(); it2.hasNext();) ys.add(((BubbleCandidate) it2.next()).y);
                double rowPeriod = radMed * 1.15;
                ArrayList rowYs = clusterPeaks(ys, Math.max(7.5, rowPeriod), 0.18);

                if (rowYs.size() >= 2) {
                    // Düşük eşikle bulunan ara satırları, mevcutlara yeterince uzaksa ekle.
                    ArrayList looseYs = new ArrayList(CollectionsKt.collectionSizeOrDefault(sampled, 10));
                    for (Iterator it2 = sampled.iterator(); it2.hasNext();) looseYs.add(((BubbleCandidate) it2.next()).y);
                    // Loose rows here come from the sampled candidates, not the whole band, and
                    // follow the same between-and-far-enough rule as in scanAnswerGrids.
                    ArrayList looseRows = clusterPeaks(looseYs, Math.max(7.5, rowPeriod), 0.07);
                    double firstRow = ((Number) CollectionsKt.first(rowYs)).doubleValue();
                    double lastRow = ((Number) CollectionsKt.last(rowYs)).doubleValue();
                    double minGap = Math.max(7.5, rowPeriod);
                    for (Iterator vit = looseRows.iterator(); vit.hasNext();) {
                        double rowY = ((Number) vit.next()).doubleValue();
                        if (rowY <= firstRow || rowY >= lastRow) continue;
                        boolean has = false;
                        for (int k = 0; k < rowYs.size(); k++) {
                            if (!(Math.abs(rowY - ((Number) rowYs.get(k)).doubleValue()) >= minGap)) {
                                has = true;
                                break;
                            }
                        }
                        if (!has) rowYs.add(Double.valueOf(rowY));
                    }
                    CollectionsKt.sort(rowYs);
                }

                // İlk satır diğerlerinden belirgin biçimde ayrık ya da farklı biçimliyse
                // başlık satırı sayılıp atılır.
                List digitRows;
                // With five or more rows, rowStep is the median gap from row 1 onward, so the
                // first gap does not bias it. Example: rowStep 20; a first gap above 26 rejects
                // the first row on its own, above 23 it also needs option bubbles at least 0.05
                // more circular than header bubbles.
                if (rowYs.size() >= 5) {
                    int gapCount = rowYs.size() - 2;
                    ArrayList gaps = new ArrayList(gapCount);
                    for (int k = 0; k < gapCount; k++) {
                        gaps.add(((Number) rowYs.get(k + 2)).doubleValue() - ((Number) rowYs.get(k + 1)).doubleValue());
                    }
                    double rowStep = percentile(gaps, 50.0);
                    double firstGap = ((Number) rowYs.get(1)).doubleValue() - ((Number) rowYs.get(0)).doubleValue();
                    ArrayList headerBubbles = new ArrayList();
                    for (Iterator it2 = band.iterator(); it2.hasNext();) {
                        BubbleCandidate item = (BubbleCandidate) it2.next();
                        if (Math.abs(item.y - ((Number) rowYs.get(0)).doubleValue())
                            <= Math.max(6.0, rowStep * 0.45)) headerBubbles.add(item);
                    }
                    // Option bubbles span row 1 to row 4, or the last row, with a margin of 0.45
                    // rowStep; header bubbles lie within max(6, 0.45 rowStep) of row 0. A side
                    // with no bubbles keeps the shape value 1.0.
                    double fifthRowY = ((Number) rowYs.get(Math.min(4, rowYs.size() - 1))).doubleValue();
                    double optionBand = rowStep * 0.45;
                    ArrayList optionBubbles = new ArrayList();
                    for (Iterator it2 = band.iterator(); it2.hasNext();) {
                        BubbleCandidate item = (BubbleCandidate) it2.next();
                        if (item.y >= ((Number) rowYs.get(1)).doubleValue() - optionBand
                            && item.y <= fifthRowY + optionBand) optionBubbles.add(item);
                    }
                    double headerShape = 1.0;
                    if (!headerBubbles.isEmpty()) {
                        ArrayList shapes = new ArrayList(CollectionsKt.collectionSizeOrDefault(headerBubbles, 10));
                        for (Iterator it2 = headerBubbles.iterator(); it2.hasNext();) {
                            shapes.add(((BubbleCandidate) it2.next()).circularity);
                        }
                        headerShape = percentile(shapes, 50.0);
                    }
                    double optionShape = 1.0;
                    if (!optionBubbles.isEmpty()) {
                        ArrayList shapes = new ArrayList(CollectionsKt.collectionSizeOrDefault(optionBubbles, 10));
                        for (Iterator it2 = optionBubbles.iterator(); it2.hasNext();) {
                            shapes.add(((BubbleCandidate) it2.next()).circularity);
                        }
                        optionShape = percentile(shapes, 50.0);
                    }
                    if (firstGap > rowStep * 1.15 && optionShape - headerShape >= 0.05 || firstGap > rowStep * 1.3) {
                        digitRows = CollectionsKt.drop(rowYs, 1);
                    } else {
                        digitRows = rowYs;
                    }
                } else {
                    digitRows = rowYs;
                }

                // Gaps are filled before counting, so a line missed by clustering is still read; a
                // field needs 4 columns and 8 rows after that.
                List columns = fillMissingLines(this, columnXs);
                List rowLines = fillMissingLines(this, digitRows);
                int columnCount = columns.size();
                int rowCount = rowLines.size();
                if (columnCount < 4 || rowCount < 8) continue;

                int[] box = new int[4];
                // halo is radMed+8 truncated, and the box is clamped to the image.
                double halo = (int) (radMed + 8.0);
                box[0] = Math.max(0, (int) (((Number) CollectionsKt.first(columns)).doubleValue() - halo));
                box[1] = Math.max(0, (int) (((Number) CollectionsKt.first(rowLines)).doubleValue() - halo));
                box[2] = Math.min(cols - 1, (int) (((Number) CollectionsKt.last(columns)).doubleValue() + halo));
                box[3] = Math.min(rows - 1, (int) (((Number) CollectionsKt.last(rowLines)).doubleValue() + halo));

                // Fields under 15 rows or 5 columns can only be digit matrices, and only with 8 to
                // 12 rows; anything else in this branch is discarded.
                if (rowCount < 15 || columnCount < 5) {
                    // Rakam matrisi (öğrenci no / TC): her sütun bir hane, satırlar 0-9.
                    if (8 <= rowCount && rowCount < 13 && columnCount >= 4) {
                        // Nine rows get a tenth row one step below the last when it stays radMed
                        // above the image bottom. Example: rows 100 to 260 give a step of 20 and
                        // an extra row at 280.
                        if (rowCount == 9) {
                            double rowStep = (((Number) CollectionsKt.last(rowLines)).doubleValue()
                                - ((Number) CollectionsKt.first(rowLines)).doubleValue()) / 8.0;
                            if (((Number) CollectionsKt.last(rowLines)).doubleValue() + rowStep <= rows - radMed) {
                                Double extraRow = ((Number) CollectionsKt.last(rowLines)).doubleValue() + rowStep;
                                ArrayList grownRows = new ArrayList(rowLines.size() + 1);
                                grownRows.addAll(rowLines);
                                grownRows.add(extraRow);
                                rowCount = 10;
                                rowLines = grownRows;
                            }
                        }
                        // Digits 0 upward label the rows in order, and rows are passed as
                        // CollectionsKt.take(rowLines, digitCount) with digitCount at most 10.
                        int digitCount = Math.min(10, rowCount);
                        ArrayList digits = new ArrayList(digitCount);
                        for (int k = 0; k < digitCount; k++) {
                            digits.add(String.valueOf(k));
                        }
                        BubbleFieldRead read = buildRowText(ink, columns, CollectionsKt.take(rowLines, digitCount), radMed, digits,
                            markThreshold, false);
                        fieldBoxes.add(box);
                        numberFields.add(new FieldReading(read.text, read.cells, read.suspectColumns, read.markedCount,
                            columnCount, digitCount, box));
                    }
                    continue;
                }

                // Letter fields use choiceLetters(rowCount) as row labels in text mode. A field is
                // dropped when 6 or more columns are marked and over 55 percent of them are
                // suspect; 10 marked with 6 suspect exceeds 5.5 and is dropped.
                BubbleFieldRead read = buildRowText(ink, columns, rowLines, radMed, choiceLetters(rowCount), markThreshold, true);
                ArrayList suspects = read.suspectColumns;
                int marked = read.markedCount;
                if (marked < 6 || !(suspects.size() > marked * 0.55)) {
                    fieldBoxes.add(box);
                    textFields.add(new FieldReading(read.text, read.cells, suspects, read.markedCount,
                        columnCount, rowCount, box));
                }
            }
        } finally {
            blobMask.release();
            hierarchy.release();
            for (Iterator it = contours.iterator(); it.hasNext();) ((MatOfPoint) it.next()).release();
        }

        // Okunan alanların dışında kalan daireler kitapçık için kullanılır.
        ArrayList free = new ArrayList();
        // Boxes of accepted fields are widened by the same margin, so bubbles at their edges do
        // not reach detectBooklet.
        for (Iterator it = outside.iterator(); it.hasNext();) {
            BubbleCandidate p = (BubbleCandidate) it.next();
            boolean covered = false;
            for (Iterator it2 = fieldBoxes.iterator(); it2.hasNext();) {
                int[] box = (int[]) it2.next();
                if (p.getX() >= box[0] - margin && p.getX() <= box[2] + margin
                        && p.getY() >= box[1] - margin && p.getY() <= box[3] + margin) {
                    covered = true;
                    break;
                }
            }
            if (!covered) free.add(p);
        }

        // The booklet row is sampled on ink with the global bubble radius and the grid
        // markThreshold.
        Pair booklet = detectBooklet(free, ink, bubbleRadius, markThreshold, cols, rows);
        JSONObject bookletSection = (JSONObject) booklet.getFirst();
        List bookletCells = (List) booklet.getSecond();
        JSONArray fields = new JSONArray();
        ArrayList cells = new ArrayList();
        ArrayList boxes = new ArrayList();
        String qrCode = null;
        String tcNo;
        String ogrNo;
        // One number field: 11 or more columns make it an identity number, which fills both tcNo
        // and ogrNo; fewer fill ogrNo only. An empty value leaves both null and adds no section.
        if (numberFields.size() == 1) {
            FieldReading field = (FieldReading) numberFields.get(0);
            // 11 ve daha fazla haneli alan T.C. kimlik numarası sayılır.
            boolean isTc = field.columns >= 11;
            if (field.getValue().length() > 0) {
                if (isTc) {
                    tcNo = field.getValue();
                    ogrNo = field.getValue();
                } else {
                    ogrNo = field.getValue();
                    tcNo = null;
                }
                addFieldSection(fields, cells, boxes, isTc ? "tcKimlikNo" : "studentNumber",
                    isTc ? "T.C. Kimlik No" : "Öğrenci No", isTc ? "TC" : "OGR NO", field);
            } else {
                tcNo = null;
                ogrNo = null;
            }
        } else if (numberFields.size() >= 2) {
            // Two or more number fields are ordered by CollectionsKt.sortedWith with ThenByComparator(0, ScanComparator(4)); among the non-empty
            // ones a single one is the student number, and with two or more the first is the
            // student number and the last the identity number, any in between being left out.
            ScanComparator byPosition = new ScanComparator(4);
            Iterable ordered = CollectionsKt.sortedWith(numberFields, new ThenByComparator(0, byPosition));
            ArrayList sec = new ArrayList();
            for (Object section : ordered) {
                if (((FieldReading) section).getValue().length() > 0) sec.add(section);
            }
            if (sec.size() == 1) {
                FieldReading first = (FieldReading) sec.get(0);
                ogrNo = first.getValue();
                addFieldSection(fields, cells, boxes,
                    "studentNumber", "Öğrenci No", "OGR NO", first);
                tcNo = null;
            } else if (sec.size() >= 2) {
                FieldReading first = (FieldReading) CollectionsKt.first(sec);
                FieldReading last = (FieldReading) CollectionsKt.last(sec);
                ogrNo = first.getValue();
                tcNo = last.getValue();
                addFieldSection(fields, cells, boxes,
                    "studentNumber", "Öğrenci No", "OGR NO", first);
                addFieldSection(fields, cells, boxes,
                    "tcKimlikNo", "T.C. Kimlik No", "TC", last);
            } else {
                tcNo = null;
                ogrNo = null;
            }
        } else {
            tcNo = null;
            ogrNo = null;
        }

        ArrayList named = new ArrayList();
        for (Iterator it3 = textFields.iterator(); it3.hasNext();) {
            FieldReading field = (FieldReading) it3.next();
            if (field.getValue().length() > 0) named.add(field);
        }
        String studentName;
        // The text field with the highest markedCount becomes the name; the strict comparison
        // keeps the earlier field on ties.
        if (!named.isEmpty()) {
            // En çok işaretli metin alanı ad soyad kabul edilir.
            Iterator bot = named.iterator();
            if (!bot.hasNext()) throw new NoSuchElementException();
            Object best = bot.next();
            if (bot.hasNext()) {
                int bestScore = ((FieldReading) best).markedCount;
                do {
                    Object value = bot.next();
                    int score = ((FieldReading) value).markedCount;
                    if (bestScore < score) {
                        best = value;
                        bestScore = score;
                    }
                } while (bot.hasNext());
            }
            FieldReading nameField = (FieldReading) best;
            studentName = nameField.getValue();
            addFieldSection(fields, cells, boxes,
                "studentName", "Ad Soyad", "AD SOYAD", nameField);
        } else {
            studentName = null;
        }

        String bookletType;
        // The booklet section is added after the number and name sections; its box is read back
        // from the JSON array detectBooklet wrote.
        if (bookletSection != null) {
            bookletType = bookletSection.getString("value");
            fields.put(bookletSection);
            cells.addAll(bookletCells);
            JSONArray boxArray = bookletSection.getJSONArray("box");
            boxes.add(new LabeledBox(
                boxArray.getInt(0),
                boxArray.getInt(1),
                boxArray.getInt(2),
                boxArray.getInt(3),
                "KITAPCIK: " + bookletType));
        } else {
            bookletType = null;
        }

        // The QR result, when non-null and not rejected by StringsKt.isBlank, goes through StringsKt.trim; any
        // Throwable from detection leaves qrCode null.
        try {
            String decoded = new QRCodeDetector().detectAndDecode(warped);
            if (decoded != null && !StringsKt.isBlank(decoded)) qrCode = StringsKt.trim(decoded).toString();
        } catch (Throwable detectorOptional) {
            // QR okuma isteğe bağlıdır; hata diğer sonuçları etkilemez.
        }

        return new FieldsResult(ogrNo, studentName, bookletType, tcNo, qrCode, fields, cells, boxes);
    }

    // =========================================================================
    // ÇIKTI GÖRSELİ
    // =========================================================================

    public static Mat drawOverlay(Mat sheet, List choiceMarks, List gridBoxes, List markedCells, List fieldBoxes) {
        // Draws results on a clone of sheet and returns the clone for the caller to release(). Grid and
        // field boxes get a rectangle and an ASCII label, marked field cells a ring of radius at
        // least 8 and their label, and choice marks a ring coloured by state.
        Mat canvas = sheet.clone();
        String[] letters = {"A", "B", "C", "D", "E"};
        Scalar gridColor = new Scalar(233.0, 165.0, 14.0);
        Scalar fieldColor = new Scalar(214.0, 92.0, 168.0);
        Scalar dotColor = new Scalar(34.0, 211.0, 238.0);
        Scalar okTextColor = new Scalar(14.0, 165.0, 233.0);
        for (Object o : gridBoxes) {
            LabeledBox box = (LabeledBox) o;
            Imgproc.rectangle(canvas, new Point(box.left, box.top), new Point(box.right, box.bottom), gridColor, 2);
            // The label baseline is 6 pixels above the box but not less than y 16, which keeps
            // text of boxes near the top inside the image.
            Imgproc.putText(canvas, toAscii(box.label), new Point(box.left, Math.max(16, box.top - 6)),
                Imgproc.FONT_HERSHEY_SIMPLEX, 0.46, gridColor, 1);
        }
        for (Object o : fieldBoxes) {
            LabeledBox box = (LabeledBox) o;
            Imgproc.rectangle(canvas, new Point(box.left, box.top), new Point(box.right, box.bottom), fieldColor, 2);
            Imgproc.putText(canvas, toAscii(box.label), new Point(box.left, Math.max(16, box.top - 6)),
                Imgproc.FONT_HERSHEY_SIMPLEX, 0.46, fieldColor, 1);
        }
        for (Object o : markedCells) {
            MarkedCell cell = (MarkedCell) o;
            int radius = Math.max(cell.radius + 2, 8);
            Imgproc.circle(canvas, new Point(cell.x, cell.y), radius, fieldColor, 2);
            Imgproc.putText(canvas, toAscii(cell.label), new Point(cell.x + radius + 2, cell.y + 4),
                Imgproc.FONT_HERSHEY_SIMPLEX, 0.35, fieldColor, 1);
        }
        Scalar okColor = new Scalar(16.0, 185.0, 129.0);
        Scalar doubleColor = new Scalar(68.0, 68.0, 239.0);
        Scalar suspectColor = new Scalar(11.0, 158.0, 245.0);
        for (Object o : choiceMarks) {
            ChoiceMark mark = (ChoiceMark) o;
            // Alternative marks carry an _alt suffix; state becomes StringsKt.take(state, length-4), the
            // length without those four characters, before the colour is chosen.
            boolean alternative = mark.state.endsWith("_alt");
            String state = mark.state;
            if (alternative) {
                int keep = state.length() - 4;
                state = StringsKt.take(state, keep < 0 ? 0 : keep);
            }
            Scalar color;
            if (state.equals("double")) {
                color = doubleColor;
            } else if (state.equals("suspect")) {
                color = suspectColor;
            } else {
                color = okColor;
            }
            int radius = Math.max(mark.radius + 3, 9);
            if (alternative) {
                // Alternatif işaretler kesikli halka olarak çizilir.
                for (int angle = 0; angle < 360; angle += 40) {
                    // Nine arcs of 22 degrees start every 40 degrees, from 0 to 320.
                    double axis = radius;
                    Imgproc.ellipse(canvas, new Point(mark.x, mark.y), new Size(axis, axis), 0.0, angle, angle + 22, color, 2);
                }
                continue;
            }
            double cx = mark.x;
            double cy = mark.y;
            Imgproc.circle(canvas, new Point(cx, cy), radius, color, 2);
            Imgproc.circle(canvas, new Point(cx, cy), 2, dotColor, -1);
            // Letters exist only for choice indices 0 to 4; wider grids show ? for the rest.
            int choice = mark.choiceIndex;
            String letter;
            if (choice >= 0 && choice < 5) {
                letter = letters[choice];
            } else {
                letter = "?";
            }
            // Text is S plus the 1-based question number within its section, then CIFT for double,
            // the letter with ? for suspect, or the plain letter.
            String text = state.equals("double") ? "S" + (mark.questionIndex + 1) + ":CIFT"
                : state.equals("suspect") ? "S" + (mark.questionIndex + 1) + ":" + letter + "?"
                : "S" + (mark.questionIndex + 1) + ":" + letter;
            // Text sits right of the ring, at least 10 pixels from the centre; ok marks use
            // okTextColor, other states their ring colour.
            Imgproc.putText(canvas, text, new Point(Math.max(mark.radius + 4, 10) + mark.x, mark.y + 4),
                Imgproc.FONT_HERSHEY_SIMPLEX, 0.35, !state.equals("ok") ? color : okTextColor, 1);
        }
        return canvas;
    }

    // =========================================================================
    // ANA İŞLEM HATTI
    // =========================================================================

    /**
     * Tek bir optik-form görselini işler ve sonucu JSON dizesi olarak döndürür.
     */
    public final String processImage(String imagePath, String outputDir,
                                     int rowsPerBlock, String manualPaperCorners,
                                     boolean detectOnly) throws JSONException {
        // Runs the whole pipeline: OpenCV setup, decoding, corner selection, flattening, then
        // either the detect-only preview or grid and field reading, overlay and PNG output.
        // Failures before reading return a JSON object with status error and a message.
        // rowsPerBlock is passed to scanAnswerGrids as its maxChoices limit, and the Mats get release()
        // in nested finally blocks in reverse order of creation.
        long startedNs = System.nanoTime();

        // Double-checked setup: the volatile flag is read without a lock, and only while it is
        // false is OpenCVLoader.initLocal() called under the instance lock; a false result leaves the flag false,
        // so the next call tries again.
        boolean ready = openCvReady;
        if (!ready) {
            synchronized (BubbleSheetScanner.this) {
                if (!openCvReady) {
                    openCvReady = OpenCVLoader.initLocal();
                }
            }
            ready = openCvReady;
        }
        if (!ready) {
            return new JSONObject()
                .put("status", "error")
                .put("message", "opencv_init_failed")
                .toString();
        }

        File sourceFile = new File(imagePath);
        File outDir = new File(outputDir);
        if (!outDir.exists()) outDir.mkdirs();

        Mat bgr = Imgcodecs.imread(imagePath);
        // When bgr.empty() is true after Imgcodecs.imread, the file is decoded again with
        // BitmapFactory as ARGB_8888, copied with Utils.bitmapToMat and converted from RGBA to BGR
        // with Imgproc.cvtColor. A null bitmap or any Throwable leaves a new empty-constructed Mat,
        // and the same bgr.empty() test below decides on decode_failed.
        if (bgr.empty()) {
            bgr.release();

            // OpenCV çözemezse görsel Android Bitmap olarak okunur.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bm = BitmapFactory.decodeFile(imagePath, options);
            if (bm == null) {
                bgr = new Mat();
            } else {
                Mat rgba = new Mat();
                bgr = new Mat();
                try {
                    Utils.bitmapToMat(bm, rgba);
                    Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
                } catch (Throwable decodeFallbackFailed) {
                    bgr.release();
                    bgr = new Mat();
                } finally {
                    rgba.release();
                    // rgba gets release() and the bitmap is recycled whether or not the conversion
                    // succeeded.
                    bm.recycle();
                }
            }
        }
        if (bgr.empty()) {
            bgr.release();
            return new JSONObject()
                .put("status", "error")
                .put("message", "decode_failed")
                .toString();
        }

        try {
            int height = bgr.rows();
            int width = bgr.cols();

            String cornersSource = "auto";
            // Manual corners are used only when the text is non-null, not rejected by StringsKt.isBlank and
            // parses to eight numbers; otherwise detection runs, and cornersSource records which
            // path supplied the corners.
            boolean useManual = manualPaperCorners != null
                && !StringsKt.isBlank(manualPaperCorners);
            Point[] corners;
            if (useManual) {
                corners = parseCorners(manualPaperCorners, width, height);
                cornersSource = corners != null ? "manual" : "auto";
            } else {
                corners = null;
            }
            if (corners == null) {
                corners = detectPaperCorners(bgr);
                if (corners == null) cornersSource = "none";
            }

            // warped exists in both modes; the detect-only return happens inside this try, so
            // warped still gets release().
            Mat warped = warpToSheet(bgr, corners);
            try {
                if (detectOnly) {
                    return buildDetectResult(bgr, warped, corners, cornersSource,
                        sourceFile, outDir, startedNs);
                }

                // The pair holds the enhanced green plane first and the ink image second.
                Pair clahe = computeClaheChannels(warped);
                Mat greenClahe = (Mat) clahe.getFirst();
                Mat inkClahe = (Mat) clahe.getSecond();
                try {
                    // scanAnswerGrids must run first: detectSections excludes bubbles inside its
                    // grid boxes and reuses its markThreshold.
                    GridScanResult blocks = scanAnswerGrids(greenClahe, inkClahe, rowsPerBlock);

                    FieldsResult mappedCells = detectSections(
                        warped, greenClahe, inkClahe, blocks.gridBoxes, blocks.markThreshold);

                    Mat overlay = drawOverlay(
                        warped, blocks.choiceMarks, blocks.gridBoxes,
                        mappedCells.markedCells, mappedCells.fieldBoxes);
                    try {
                        JSONArray answers = new JSONArray();
                        JSONArray suspects = new JSONArray();
                        JSONArray sections = new JSONArray();
                        int questionOffset = 0;
                        // Answers are flattened across sections into one list; questionOffset
                        // turns section-local row numbers into sheet-wide questionIndex values for
                        // suspects.
                        for (Iterator it = blocks.sections.iterator(); it.hasNext();) {
                            SectionResult section = (SectionResult) it.next();
                            JSONArray sectionAnswers = new JSONArray();
                            JSONArray markStates = new JSONArray();
                            JSONArray markedChoices = new JSONArray();
                            JSONArray levels = new JSONArray();
                            int count = section.answers.size();
                            for (int q = 0; q < count; q++) {
                                Integer choice = (Integer) section.answers.get(q);
                                String st = (String) section.markStates.get(q);
                                List others = (List) section.otherChoices.get(q);
                                List levelRow = (List) section.rowLevels.get(q);
                                // A blank row is written as JSON null in both the section list and
                                // the flat list, keeping positions aligned.
                                if (choice == null) {
                                    sectionAnswers.put(JSONObject.NULL);
                                    answers.put(JSONObject.NULL);
                                } else {
                                    sectionAnswers.put(choice.intValue());
                                    answers.put(choice.intValue());
                                }
                                markStates.put(st);
                                markedChoices.put(new JSONArray(others));
                                levels.put(new JSONArray(levelRow));
                                // Double and suspect rows are listed with the picked choice plus
                                // the extra ones, passed through CollectionsKt.sort, and the row's normalized
                                // levels.
                                if (st.equals("double") || st.equals("suspect")) {
                                    ArrayList suspectChoices = new ArrayList();
                                    if (choice != null) suspectChoices.add(choice);
                                    suspectChoices.addAll(others);
                                    CollectionsKt.sort(suspectChoices);
                                    suspects.put(new JSONObject()
                                        .put("questionIndex", questionOffset + q)
                                        .put("sectionIndex", section.index)
                                        .put("localQuestionIndex", q)
                                        .put("kind", st)
                                        .put("choices", new JSONArray(suspectChoices))
                                        .put("levels", new JSONArray(levelRow)));
                                }
                            }
                            questionOffset += section.answers.size();
                            sections.put(new JSONObject()
                                .put("sectionIndex", section.index)
                                .put("name", section.name)
                                .put("questionCount", section.questionCount)
                                .put("choiceCount", section.choiceCount)
                                .put("detectedChoices", sectionAnswers)
                                .put("markStates", markStates)
                                .put("otherChoices", markedChoices)
                                .put("rowLevels", levels));
                        }

                        // File names use the source name up to its last dot, sheet when that
                        // leaves nothing (for example .png), and a millisecond timestamp;
                        // manual-corner runs add m before it.
                        String stem = sourceFile.getName();
                        int extensionIndex = stem.lastIndexOf(".", stem.length() - 1);
                        if (extensionIndex != -1) {
                            stem = stem.substring(0, extensionIndex);
                        }
                        boolean stemEmpty = stem.length() == 0;
                        if (stemEmpty) stem = "sheet";
                        String baseName;
                        if (cornersSource.equals("manual")) {
                            baseName = stem + "_m" + System.currentTimeMillis();
                        } else {
                            baseName = stem + "_" + System.currentTimeMillis();
                        }
                        String flatPath = new File(outDir, baseName + "_flat.png").getAbsolutePath();
                        String overlayPath = new File(outDir, baseName + "_overlay.png").getAbsolutePath();
                        Imgcodecs.imwrite(flatPath, warped);
                        Imgcodecs.imwrite(overlayPath, overlay);

                        // Elapsed time is reported as at least 1 ms.
                        long elapsedMs = Math.max(1L, (System.nanoTime() - startedNs) / 1_000_000L);
                        List marks = blocks.choiceMarks;
                        // Only primary marks count as detected bubbles; _alt marks from extra
                        // choices are skipped.
                        int detectedBubbleCount = 0;
                        if (!marks.isEmpty()) {
                            for (Iterator it = marks.iterator(); it.hasNext();) {
                                ChoiceMark mark = (ChoiceMark) it.next();
                                if (!mark.state.endsWith("_alt")) detectedBubbleCount++;
                            }
                        }
                        JSONObject root = new JSONObject()
                            .put("status", "ok")
                            .put("flatImagePath", flatPath)
                            .put("overlayImagePath", overlayPath)
                            .put("sections", sections)
                            .put("detectedChoices", answers)
                            .put("suspects", suspects)
                            .put("detectedBubbleCount", detectedBubbleCount)
                            .put("processingMs", elapsedMs)
                            .put("paperCorners", cornersToJson(corners, width, height))
                            .put("cornersSource", cornersSource)
                            .put("sourceSize", new JSONArray(CollectionsKt.listOf(
                                new Integer[]{width, height})))
                            .put("studentNumber", (mappedCells.studentNumber != null ? mappedCells.studentNumber : JSONObject.NULL))
                            .put("studentName", (mappedCells.studentName != null ? mappedCells.studentName : JSONObject.NULL))
                            .put("booklet", (mappedCells.booklet != null ? mappedCells.booklet : JSONObject.NULL))
                            .put("tcKimlikNo", (mappedCells.tcKimlikNo != null ? mappedCells.tcKimlikNo : JSONObject.NULL))
                            .put("qrCode", (mappedCells.qrCode != null ? mappedCells.qrCode : JSONObject.NULL))
                            .put("detectedFields", mappedCells.detectedFields)
                            .put("engineNote", "OpenCV Android Multi-Grid Homography + Bubble CV");
                        return root.toString();
                    } finally {
                        overlay.release();
                    }
                } finally {
                    greenClahe.release();
                    inkClahe.release();
                }
            } finally {
                warped.release();
            }
        } finally {
            bgr.release();
        }
    }

    /**
     * Writes a downscaled JPEG of the source and a PNG of the flattened sheet for corner review
     * and returns their paths with the corners and sizes. Example: 4000 by 3000 gives ratio 0.4,
     * so 1600 by 1200 before MathKt.roundToInt; images already within the limit are cloned unchanged. preview
     * belongs to this method and gets release() in the finally.
     */
    public static String buildDetectResult(Mat bgr, Mat warped,
                                           Point[] corners, String source,
                                           File sourceFile, File outDir,
                                           long startedNs) throws JSONException {
        int height = bgr.rows();
        int width = bgr.cols();
        // Önizlemenin uzun kenarı en fazla 1600 piksel olur.
        double ratio = Math.min(1.0, 1600.0 / Math.max(width, height));
        Mat preview;
        if (ratio >= 1.0) {
            preview = bgr.clone();
        } else {
            preview = new Mat();
            double previewWidth = MathKt.roundToInt(width * ratio);
            double previewHeight = MathKt.roundToInt(height * ratio);
            Imgproc.resize(bgr, preview, new Size(previewWidth, previewHeight), 0.0, 0.0, Imgproc.INTER_AREA);
        }
        try {
            String stem = sourceFile.getName();
            int extIndex = stem.lastIndexOf(".", stem.length() - 1);
            if (extIndex != -1) stem = stem.substring(0, extIndex);
            if (stem.length() == 0) stem = "sheet";
            long stamp = System.currentTimeMillis();

            String sourcePath = new File(outDir, stem + "_src_" + stamp + ".jpg").getAbsolutePath();
            String flatPath = new File(outDir, stem + "_flatprev_" + stamp + ".png").getAbsolutePath();

            // JPEG kalitesi 90.
            int[] qualityParams = new int[]{1, 90};

            // params is filled from qualityParams through create and put, handed to Imgcodecs.imwrite, and gets
            // release() right after the write.
            MatOfInt params = new MatOfInt();
            params.create(2, 1, CvType.makeType(CvType.CV_32S, 1));
            params.put(0, 0, qualityParams);
            try {
                Imgcodecs.imwrite(sourcePath, preview, params);
            } finally {
                params.release();
            }
            Imgcodecs.imwrite(flatPath, warped);

            long elapsedMs = Math.max(1L, (System.nanoTime() - startedNs) / 1_000_000L);
            JSONObject root = new JSONObject()
                .put("status", "ok")
                .put("mode", "detect")
                .put("sourcePreviewPath", sourcePath)
                .put("flatImagePath", flatPath)
                .put("paperCorners", cornersToJson(corners, width, height))
                .put("cornersSource", source)
                .put("sourceSize", new JSONArray(CollectionsKt.listOf(new Integer[]{width, height})))
                .put("previewSize", new JSONArray(CollectionsKt.listOf(new Integer[]{preview.cols(), preview.rows()})))
                .put("processingMs", elapsedMs);
            return root.toString();
        } finally {
            preview.release();
        }
    }

    /**
     * Reports corners as fractions of the image size in the order given, each multiplied by
     * 100000, passed through MathKt.roundToInt and divided back. Example: (500, 300) on a 1000 by 800 image
     * gives 0.5 and 0.375. Without corners the whole frame is reported as (0,0), (1,0), (1,1),
     * (0,1).
     */
    public static JSONArray cornersToJson(Point[] corners, int width, int height) {
        JSONArray json = new JSONArray();
        if (corners == null) {
            json.put(new JSONArray(CollectionsKt.listOf(new Double[]{0.0, 0.0})));
            json.put(new JSONArray(CollectionsKt.listOf(new Double[]{1.0, 0.0})));
            json.put(new JSONArray(CollectionsKt.listOf(new Double[]{1.0, 1.0})));
            json.put(new JSONArray(CollectionsKt.listOf(new Double[]{0.0, 1.0})));
            return json;
        }
        for (Iterator iterator = Arrays.asList(corners).iterator(); iterator.hasNext();) {
            Point corner = (Point) iterator.next();
            double nx = MathKt.roundToInt((corner.x / width) * 100000.0) / 100000.0;
            double ny = MathKt.roundToInt((corner.y / height) * 100000.0) / 100000.0;
            json.put(new JSONArray(CollectionsKt.listOf(
                new Double[]{nx, ny})));
        }
        return json;
    }
}
