/*
 * Runs a camera screen that decodes barcodes continuously and also takes a typed code, then acts
 * by mode. In mode 3 the scanned text goes to the callback and the screen closes; in mode 1 the
 * screen closes and then passes the code on; in mode 2 the code is checked against the store
 * through the API behind a progress dialog, and the result opens an ItemUseFragment. The field
 * lastResult lets one scan be handled at a time, and loading blocks a second request. Views and
 * the wake lock are set in onViewCreated, which onResume, onPause and onConfigurationChanged rely
 * on.
 */
package ir.alvitia.android.barcode;

import app.shop.ItemUseFragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.PresenterFragment;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.EmployeeStoreObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.CheckValidateItemOutput;
import ir.alvitia.ui.ActionBar.ProgressDialog;
import ir.alvitia.ui.Components.LayoutHelper;

import menu.MenuIconItem;

import utils.AndroidUtilities;

import java.util.List;

import app.coupon.SellerCardView;

import network.ApiCall;

public class BarcodeScannerFragment extends PresenterFragment {
  private RGHDecorateBarcodeView scannerView;
  private RGHViewfinderView viewfinderView;
  private EditText codeInput;
  private LinearLayout containerLayout;
  /**
   * 1 returns the code through the callback, 2 validates it with the API, and 3 returns scanned
   * codes only; with any other value handleCode does nothing.
   */
  private int mode;
  private String title;
  private ScanCallback callback;
  private SellerCardView sellerCardView;
  /**
   * Null with the callback constructor; mode 2 reads store.store_code, so it needs the store
   * constructor.
   */
  private final EmployeeStoreObject store;

  private boolean hasFlash() {
    PackageManager pm = ApplicationLoader.applicationContext.getApplicationContext().getPackageManager();
    return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
  }

  final private boolean flashEnabled;

  @Override public int getLayoutId() {
    return R.layout.seller_barcode_fragment;
  }

  /**
   * Typed codes go straight to handleCode, skipping the 16-character check and the lastResult
   * gate. An empty field gets a toast and a shake instead.
   */
  @SuppressWarnings("unused")
  private void onEnterCodeClick(View v) {
    if (TextUtils.isEmpty(codeInput.getText())) {
      ToastUtils.showShortToast(getParentActivity(), "کد خالی است");
      AndroidUtilities.shake(codeInput, 2.0F, 0);
    } else {
      handleCode(String.valueOf(codeInput.getText()));
    }
  }

  public interface ScanCallback {
    void onCodeScanned(String code_id);
  }

  /**
   * Without a store, the seller card is hidden in onViewCreated.
   */
  @SuppressWarnings("unused")
  public BarcodeScannerFragment(int mode, String title, boolean flashEnabled,
      ScanCallback callback) {
    this.mode = mode;
    this.title = title;
    this.callback = callback;
    this.flashEnabled = flashEnabled;
    store = null;
  }

  /**
   * True while a mode-2 request is in flight. It is reset on load, on error and on dialog cancel.
   */
  private boolean loading = false;

  public BarcodeScannerFragment(int mode, String title, EmployeeStoreObject store,
      boolean flashEnabled) {
    this.mode = mode;
    this.title = title;
    this.store = store;
    this.flashEnabled = flashEnabled;
  }

  /**
   * Non-null while a scan is being handled, so later decode results are ignored until it is
   * cleared.
   */
  String lastResult = null;

  private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
    @Override public void barcodeResult(BarcodeResult result) {
      try {
        if (lastResult == null) {
          lastResult = result.getText();

          // Shows the decoded text, gives a 10 ms vibration and hides the keyboard before the code
          // is acted on.
          scannerView.setStatusText(result.getText());
          Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
          if (v != null) {
            v.vibrate(10);
          }
          AndroidUtilities.hideKeyboard(codeInput);
          // Outside modes 1 and 3, only 16-character codes are handled; any other length stays in
          // lastResult for 2.5 seconds, so the same code is not taken again at once.
          if (lastResult.length() == 16 || mode == 3 || mode == 1) {
            if (mode == 3 && callback != null) {
              callback.onCodeScanned(lastResult);
              finishFragment();
            } else {
              handleCode(lastResult);
            }
          } else {
            AndroidUtilities.runOnUIThread(() -> lastResult = null, 2500);
          }
        }
      } catch (Exception exception) {
      }
    }

    @Override public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
  };

  /**
   * Cancelling the dialog reopens both gates so scanning can continue, and disposes the pending
   * request.
   */
  private void onDialogCancel(ApiCall call, DialogInterface dialog) {
    lastResult = null;
    loading = false;
    call.dispose();
  }

  /**
   * Mode 1 needs a callback; without one, nothing happens.
   */
  private void handleCode(String code_id) {
    if (mode == 2) {
      // A second code during a request is dropped.
      if (loading) return;

      loading = true;
      ProgressDialog progressDialog = new ProgressDialog(getParentActivity(), 3);
      progressDialog.show();
      ApiCall call = getApi().checkValidateItem(code_id, store.store_code,
          new LoadListener<CheckValidateItemOutput>() {
            @Override public void onDidLoad(CheckValidateItemOutput loadItem) {
              loading = false;
              progressDialog.dismiss();
              presentFragment(new ItemUseFragment(loadItem.status, loadItem.item), true);
              lastResult = null;
            }

            @Override public void onError(Exception exception) {
              lastResult = null;
              loading = false;
              progressDialog.dismiss();

              ToastUtils.showShortToast(getParentActivity(),
                  getParentActivity().getString(R.string.ErrorTryAgain));
            }
          });
      // The listener is set after the call is created because it needs the call to dispose it.
      progressDialog.setOnCancelListener(dialog -> onDialogCancel(call, dialog));
      if (call != null) {
        // Tracked so onDestroy can dispose it.
        disposables.add(call);
      } else {
        progressDialog.dismiss();
      }
    } else if (mode == 1 && callback != null) {
      // The fragment is finished before the callback runs.
      finishFragment();
      callback.onCodeScanned(code_id);
    }
  }

  @Override public void onResume() {
    super.onResume();
    // The timeout is 5 × 60 × 1000 = 300000 ms, so the screen stays on for at most five minutes
    // per resume.
    this.wakeLock.acquire(5 * 60 * 1000L);
    if (sellerCardView != null) {
      // Refreshes the card with the API's current store each time the screen returns.
      sellerCardView.setStore(getApi().getCurrentStore());
    }
    // The camera resume and relayout are deferred by 270 ms.
    AndroidUtilities.runOnUIThread(() -> {
      scannerView.resume();
      getFragmentView().requestLayout();
      getFragmentView().invalidate();
    }, 270);

    // Portrait puts the code-entry bar at the bottom centre, landscape at the right middle, the
    // same as onConfigurationChanged.
    if (isPortrait()) {
      ((FrameLayout.LayoutParams) containerLayout.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    } else {
      ((FrameLayout.LayoutParams) containerLayout.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    }
  }

  private PowerManager.WakeLock wakeLock = null;

  @Override protected void onViewCreated() {
    super.onViewCreated();

    wakeLock = ((PowerManager) ApplicationLoader.applicationContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(
        (PowerManager.FULL_WAKE_LOCK), classGuid + "");
    // Not reference-counted, so each acquire in onResume does not stack, and one release in
    // onPause frees it.
    wakeLock.setReferenceCounted(false);

    actionBar.setTitle(title);
    // The torch button is added only if the device has a flash and the caller enabled it.
    if (hasFlash() && flashEnabled) {
      MenuIconItem holder = new MenuIconItem();
      holder.create((Activity) context,
          R.drawable.ic_flashlight_off);

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        // Starts off, so the first tap turns the torch on.
        boolean flashOn = false;

        @Override public void onClick(View v) {
          if (!flashOn) {
            scannerView.setTorchOn();
            holder.iconView.setImageResource(R.drawable.ic_flashlight_on);
          } else {
            scannerView.setTorchOff();
            holder.iconView.setImageResource(R.drawable.ic_flashlight_off);
          }
          flashOn = !flashOn;
        }
      });

      holder.iconView.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4),
          AndroidUtilities.dp(0), AndroidUtilities.dp(4));
      actionBar.addMenuItem(holder.itemView);
    }

    FrameLayout frameLayout = (FrameLayout) findView(R.id.frameLayout);
    frameLayout.addView(
        sellerCardView = ViewFactory.createStoreSelector(getParentActivity()), LayoutHelper.createFrame(-1, -1, Gravity.TOP));

    // The card shows only when a store was given.
    if (store != null) {
      sellerCardView.setStore(store);
    } else {
      sellerCardView.setVisibility(View.GONE);
    }
    scannerView = (RGHDecorateBarcodeView) findView(R.id.zxing_barcode_scanner);
    viewfinderView = (RGHViewfinderView) findView(R.id.zxing_viewfinder_view);
    containerLayout = (LinearLayout) findView(R.id.linearLayout);

    // Every decode is delivered to barcodeCallback, which is why lastResult gates repeats.
    scannerView.decodeContinuous(barcodeCallback);
    viewfinderView.setScannerBorder(new ScannerBorder(11,
        R.color.yellow_500));
    codeInput = (EditText) findView(R.id.editTextCode);

    TextView textView = (TextView) findView(R.id.textViewEnterCode);
    textView.setCompoundDrawables(
        ViewFactory.loadScaledDrawable(getParentActivity(), R.drawable.ic_select_rounded, 24), null, null, null);

    // Mode 3 takes camera scans only, so the manual entry bar is hidden.
    if (mode == 3) {
      containerLayout.setVisibility(View.GONE);
    }
    textView.setOnClickListener(this::onEnterCodeClick);
  }

  public boolean isPortrait() {
    try {
      // Portrait is assumed if the configuration cannot be read.
      return this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    } catch (Exception ignored) {
      // Portrait is used if the configuration cannot be read.
      return true;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Checks the orientation of the screen
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      ((FrameLayout.LayoutParams) containerLayout.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    } else {
      ((FrameLayout.LayoutParams) containerLayout.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Disposes any API calls still pending.
    disposables.dispose();
  }

  @Override public void onPause() {
    super.onPause();

    scannerView.pause();

    // Released only if held, since the timeout may already have freed it.
    if (this.wakeLock.isHeld())
      this.wakeLock.release();
  }
}
