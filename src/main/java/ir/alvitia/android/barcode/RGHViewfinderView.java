package ir.alvitia.android.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

import utils.AndroidUtilities;

/**
 * The viewfinder inside the scanner layout; it draws a border of the ScannerBorder's width around
 * the framing rectangle, in the laser colour.
 */
public class RGHViewfinderView extends ViewfinderView {
  private ScannerBorder scannerBorder;
  private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public RGHViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    borderPaint.setStyle(Paint.Style.STROKE);
  }

  public void setScannerBorder(ScannerBorder scannerBorder) {
    this.scannerBorder = scannerBorder;
    // Redraw so a new border width shows at once.
    invalidate();
  }

  @Override public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Without a framing rectangle there is nothing to outline, so only the base drawing is done.
    if (framingRect == null) return;

    borderPaint.setColor(laserColor);
    // setScannerBorder must have been called before a framed draw; the border width is in dp.
    borderPaint.setStrokeWidth(AndroidUtilities.dp(scannerBorder.getWidth()));
    canvas.drawRect(framingRect, borderPaint);
  }
}
