/*
 * Bundles what detectSections read into final fields set once by the constructor: five read
 * strings, the JSON array of detected sections, the marked cells to draw and the field boxes. The
 * constructor stores the lists and the array as passed, without copying, so later changes by the
 * caller show through.
 */
package unnamed;

import java.util.List;

import org.json.JSONArray;

/** What detectSections returns: the field values, their JSON sections, cells and boxes. */
public final class FieldsResult {
    public final String studentNumber;
    public final String studentName;
    public final String booklet;
    public final String tcKimlikNo;
    public final String qrCode;
    public final JSONArray detectedFields;
    public final List markedCells;
    public final List fieldBoxes;

    public FieldsResult(String studentNumber, String studentName, String booklet, String tcKimlikNo,
                        String qrCode, JSONArray detectedFields, List markedCells, List fieldBoxes) {
        this.studentNumber = studentNumber;
        this.studentName = studentName;
        this.booklet = booklet;
        this.tcKimlikNo = tcKimlikNo;
        this.qrCode = qrCode;
        this.detectedFields = detectedFields;
        this.markedCells = markedCells;
        this.fieldBoxes = fieldBoxes;
    }
}
