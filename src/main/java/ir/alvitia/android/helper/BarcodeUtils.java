package ir.alvitia.android.helper;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/**
 * Draws codes as bitmaps: QR codes, and one-dimensional (Code 128) barcodes.
 */
public class BarcodeUtils {

    /**
     * QR codes are square, so size is both width and height in pixels.
     */
    public static Bitmap encodeQrCode(String text, int size) {
        return encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    public static Bitmap encodeBarcode(String text, int width, int height) {
        return encode(text, BarcodeFormat.CODE_128, width, height);
    }

    /**
     * Returns null when the text can't be encoded in this format, so callers must check.
     */
    private static Bitmap encode(String text, BarcodeFormat format, int width, int height) {
        try {
            return new BarcodeEncoder().encodeBitmap(text, format, width, height);
        } catch (WriterException e) {
            return null;
        }
    }
}
