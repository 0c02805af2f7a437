/*
 * Holds a viewfinder border width given to its constructor.
 */
package ir.alvitia.android.barcode;

public class ScannerBorder {
  int width;

  public ScannerBorder(int width, int colorId) {
    this.width = width;
  }

  public int getWidth() {
    return width;
  }
}
