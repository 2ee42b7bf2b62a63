/* Stand-in for OpenCV's Java QRCodeDetector: a(img) detects and decodes, the text or empty. */
package org.opencv.objdetect;

import org.bytedeco.javacpp.BytePointer;
import org.opencv.core.Mat;

public final class QRCodeDetector {
    public String a(Mat img) {
        try (org.bytedeco.opencv.opencv_objdetect.QRCodeDetector detector =
                 new org.bytedeco.opencv.opencv_objdetect.QRCodeDetector()) {
            BytePointer text = detector.detectAndDecode(img);
            return text == null ? "" : text.getString();
        }
    }
}
