package ir.alvitia.android.barcode;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The scanner view the barcode layouts inflate; decoding, pause/resume, torch and status text
 * are DecoratedBarcodeView's own.
 */
public class RGHDecorateBarcodeView extends DecoratedBarcodeView {

  /**
   * Layout inflation calls this attribute constructor; no other constructor is offered.
   */
  public RGHDecorateBarcodeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
