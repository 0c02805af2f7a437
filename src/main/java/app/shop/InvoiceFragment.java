/*
 * Shows an invoice for a fixed item list and total, then runs a two-step purchase against the API.
 * createView draws a summary card and a scan button. A scanned token triggers submitInvoice, whose
 * inquiry result fills and reveals the bottom InvoiceActionsView with the subsidy and the
 * remaining cost and keeps a purchase track id. The panel's cancel and confirm buttons call
 * acknowledgePurchase with that id. Its reply leads to a success sheet, a return home, or, for an
 * expired token, a reset that needs a new scan. Pending API calls are held in disposables and
 * disposed in onDestroy.
 */
package app.shop;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import logging.AppLog;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.barcode.BarcodeScannerFragment;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.AckPurchaseInput;
import ir.alvitia.android.model.api.AckPurchaseOutput;
import ir.alvitia.android.model.api.CreateInvoiceOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.ActionBar.BottomSheet;
import ir.alvitia.ui.ActionBar.ProgressDialog;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import app.coupon.KeyValueView;

import app.support.FormatUtils;
import theme.ThemeColors;

import utils.AndroidUtilities;
import utils.StringResources;

import network.ApiCall;

import java.util.ArrayList;

public class InvoiceFragment extends BaseFragment {

    /**
     * Text read by the scanner; it is null until a scan and is cleared again when the purchase
     * expires.
     */
    private String scannedToken = null;
    private ArrayList<InvoiceObject> invoiceItems;
    private long totalAmount;
    private InvoiceActionsView invoiceActionsView;
    /**
     * Set from a credit inquiry that reports a credit status; acknowledgePurchase does nothing
     * while it is null.
     */
    private String purchaseTrackId;

    /**
     * The item list is stored by reference and sent as it is by submitInvoice; totalAmount is the
     * base for the final-cost figure.
     */
    public InvoiceFragment(long totalAmount, ArrayList<InvoiceObject> invoiceItems) {
        this.invoiceItems = invoiceItems;
        this.totalAmount = totalAmount;
    }

    @Override
    public View createView(Context context) {
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        FrameLayout rootLayout = (FrameLayout) fragmentView;
        actionBar.setTitle(
                StringResources.getString(R.string.Invoice)
        );
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);

        // On tablets the action bar does not reserve room for the status bar.
        if(AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                // Item id -1 closes this fragment; other ids are ignored.
                if(id == -1) {
                    finishFragment();
                }
            }
        });

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(contentLayout, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP, 16, 16, 16, 0));

        InvoiceSummaryCard summaryCard = new InvoiceSummaryCard(context);
        contentLayout.addView(summaryCard, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView scanButton = ViewFactory.createStyledTextView(context,14,Color.WHITE, true);
        scanButton.setBackgroundResource(R.drawable.shape_button_rounded_rectangle_blue);
        scanButton.setText("اسکن رمز");
        scanButton.setPadding(AndroidUtilities.dp(80), AndroidUtilities.dp(8), AndroidUtilities.dp(80), AndroidUtilities.dp(8));
        scanButton.setCompoundDrawables(null, null, ViewFactory.loadScaledDrawable(
                context,
                R.drawable.ic_scan,
                20),null );
        scanButton.setCompoundDrawablePadding(AndroidUtilities.dp(16));
        scanButton.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonParams = LayoutHelper.createLinearParamsGravityMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 16, 0, 0);
        contentLayout.addView(scanButton, buttonParams);
        scanButton.setOnClickListener(this::onScanClick);

        // The card shows the item count and total passed to the constructor. An empty list
        // displays zero items, but submitInvoice will not send it.
        summaryCard.bindSummary(invoiceItems.size(), totalAmount);

        // The action panel is laid over the bottom of the content and stays hidden until an
        // inquiry reports a credit status.
        invoiceActionsView = new InvoiceActionsView(context);
        rootLayout.addView(invoiceActionsView, LayoutHelper.createFrameWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        invoiceActionsView.setVisibility(View.GONE);
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes every ApiCall that submitInvoice and acknowledgePurchase registered.
        disposables.dispose();
    }

    /**
     * Sends the items with the current store code and the scanned token for a credit inquiry. A
     * missing store code or token, or a null or empty item list, stops it early, with a toast only
     * when AppLog.debug is set. The progress dialog cannot be cancelled and is closed in both
     * callbacks. On error nothing else happens, so the scan button can start another attempt.
     */
    private void submitInvoice() {
        String storeCode = getApi().getCurrentStoreCode();
        if(TextUtils.isEmpty(storeCode) || TextUtils.isEmpty(scannedToken) || invoiceItems==null || invoiceItems.isEmpty()) {
            if(AppLog.debug) {
                ToastUtils.showShortToast(getParentActivity(), "Invalid Input");
            }
            return;
        }
        ProgressDialog progress = new ProgressDialog(getParentActivity(), 3);
        progress.show();
        progress.setCanCancel(false);
        ApiCall<MessengerOutput<CreateInvoiceOutput>> apiCall = getApi().createInvoice(storeCode, scannedToken, invoiceItems, new LoadListener<CreateInvoiceOutput>() {
            @Override
            public void onDidLoad(CreateInvoiceOutput output) {
                handleInvoiceResult(output);
                progress.dismiss();
            }

            @Override
            public void onError(Exception e) {
                progress.dismiss();
            }
        });
        if(apiCall != null) {
            disposables.add(apiCall);
        }
    }

    /**
     * Only EnoughCredit and NotEnoughCredit reveal the panel. InvalidUserToken shows a toast, and
     * any other status or a null output changes nothing. The final cost is the total minus the
     * subsidy: for example, a total of 500000 with a subsidy of 120000 shows 380000.
     */
    private void handleInvoiceResult(CreateInvoiceOutput output) {
        if(output == null) {
            return;
        }
        CreateInvoiceOutput.Status status = output.inquiry_status;
        if(status == CreateInvoiceOutput.Status.EnoughCredit || status == CreateInvoiceOutput.Status.NotEnoughCredit) {
            invoiceActionsView.setVisibility(View.VISIBLE);
            invoiceActionsView.subsidyRow.setValue(FormatUtils.formatCredit(output.subsidy_credit), Color.parseColor("#E74B50"));
            long finalCost = totalAmount - output.subsidy_credit;
            invoiceActionsView.finalCostRow.setValue(FormatUtils.formatCredit(finalCost), Color.parseColor("#35AC9D"));
            // The track id from this reply is what acknowledgePurchase sends; a later inquiry
            // replaces it.
            this.purchaseTrackId = output.purchase_track_id;
        }else if(status == CreateInvoiceOutput.Status.InvalidUserToken) {
            ToastUtils.showShortToast(getParentActivity(), "رمز خرید نا معتبر است.");
        }
    }

    /**
     * Scanner callback: every scan replaces the token and starts a new inquiry at once.
     */
    private void setScannedToken(String keyContent) {
        scannedToken = keyContent;
        submitInvoice();
    }

    private void onScanClick(View view) {
        // setScannedToken is passed as the result callback, so the scanned text flows straight
        // into submitInvoice.
        BarcodeScannerFragment barcodeScannerFragment = new BarcodeScannerFragment(1, StringResources.getString(R.string.scan), false, this::setScannedToken);
        presentFragment(barcodeScannerFragment);
    }

    /**
     * Sends the user's decision for the purchase named by purchaseTrackId. Without an action or a
     * track id it returns before showing any dialog. Cancel goes home on any successful reply
     * without reading its status. For Done, the status decides: Done opens the success sheet, and
     * Impossible or NotValid show an error and go home. Expired clears the token and track id and
     * hides the panel, so a fresh scan is needed. Any other status only closes the dialog.
     */
    private void acknowledgePurchase(final AckPurchaseInput.Action action) {
        if(action == null || purchaseTrackId == null) return;

        final ProgressDialog progress = new ProgressDialog(getParentActivity(), 3);
        progress.setCanCancel(false);
        showDialog(progress);
        ApiCall<MessengerOutput<AckPurchaseOutput>> apiCall = getApi().ackPurchase(purchaseTrackId, action, new LoadListener<AckPurchaseOutput>() {
            @Override
            public void onDidLoad(AckPurchaseOutput output) {
                progress.dismiss();
                if(action == AckPurchaseInput.Action.Cancel) {
                    ApplicationLoader.currentActivity.returnToHome();
                    return;
                }
                AckPurchaseOutput.Status status = output.ack_status;
                if(status == AckPurchaseOutput.Status.Done) {
                    showMainPage();
                }else if(status == AckPurchaseOutput.Status.Impossible || status == AckPurchaseOutput.Status.NotValid) {
                    ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
                    ApplicationLoader.currentActivity.returnToHome();
                }else if(status == AckPurchaseOutput.Status.Expired) {
                    ToastUtils.showShortToast(getParentActivity(), "رمز خرید شما منقضی شده است. دوباره اسکن کنید");
                    scannedToken = null;
                    purchaseTrackId = null;
                    invoiceActionsView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Exception e) {
                progress.dismiss();
                // A failed call keeps the token, the track id and the panel, so the same button
                // can be pressed again.
                ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
            }
        });
        if(apiCall != null) {
            disposables.add(apiCall);
        }
    }

    private void showMainPage() {
        showDialog(new MainPageSheet(getParentActivity()));
    }

    /**
     * Success sheet shown after a completed purchase. Back presses, swipes and touches outside are
     * all blocked, so it is left through its button, which closes the dialog and returns home.
     */
    private class MainPageSheet extends BottomSheet {
        public MainPageSheet(Context context) {
            super(context, true);
            setCustomView(ViewFactory.createSuccessView(getContext(), "صفحه اصلی", this::onMainPageClick));
        }

        @Override
        public void onBackPressed() {

        }

        private void onMainPageClick() {
            InvoiceFragment.this.dismissCurrentDialog();
            ApplicationLoader.currentActivity.returnToHome();
        }

        @Override
        protected boolean canDismissWithSwipe() {
            return false;
        }

        @Override
        protected boolean canDismissWithTouchOutside() {
            return false;
        }
    }

    /**
     * Card with a centred title and two key/value rows, which bindSummary fills.
     */
    private static class InvoiceSummaryCard extends MyCardView {
        private final KeyValueView itemsRow;
        private final KeyValueView amountRow;

        public InvoiceSummaryCard(Context context) {
            super(context);
            LinearLayout contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);

            TextView titleView = ViewFactory.createBlackTextView(
                    context,
                    20,
                    true
            );
            titleView.setText(R.string.FinalizeInvoice);
            titleView.setGravity(Gravity.CENTER);
            contentLayout.addView(titleView, LayoutHelper.createLinear(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));


            itemsRow = new KeyValueView(context);
            itemsRow.setTextRight("مجموع اقلام:");
            contentLayout.addView(itemsRow);

            amountRow = new KeyValueView(context);
            amountRow.setTextRight("مجموع مبلغ:");
            contentLayout.addView(amountRow);

            addView(contentLayout, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP, 24, 16, 24, 24));
        }

        /**
         * The item count gets a unit suffix; the amount goes through FormatUtils.formatCredit, the
         * same formatter the action panel uses.
         */
        public void bindSummary(int items, long amount) {
            itemsRow.setValue(items + " قلم", Color.BLACK);
            amountRow.setValue(FormatUtils.formatCredit(amount), Color.BLACK);
        }
    }

    /**
     * Inner, non-static class, so its buttons can call acknowledgePurchase on the enclosing
     * fragment. handleInvoiceResult writes the two rows directly through the public fields.
     */
    public class InvoiceActionsView extends LinearLayout {
        public KeyValueView subsidyRow;
        public KeyValueView finalCostRow;

        public InvoiceActionsView(Context context) {
            super(context);
            this.setOrientation(LinearLayout.VERTICAL);
            this.setBackgroundColor(Color.WHITE);
            this.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
            subsidyRow = new KeyValueView(context);
            // Each caption uses the same colour that handleInvoiceResult later gives that row's
            // value.
            subsidyRow.setCaption(StringResources.getString(R.string.subsidyCost), Color.parseColor("#E74B50"));
            subsidyRow.captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            finalCostRow = new KeyValueView(context);
            finalCostRow.setCaption(StringResources.getString(R.string.finalCost2), Color.parseColor("#35AC9D"));
            finalCostRow.captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            addView(subsidyRow, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(finalCostRow, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout buttonsRow = new LinearLayout(context);
            buttonsRow.setPadding(AndroidUtilities.dp(0), AndroidUtilities.dp(8), AndroidUtilities.dp(0), AndroidUtilities.dp(8));
            buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
            TextView cancelButton = ViewFactory.createStyledTextView(context,14,context.getResources().getColor(R.color.colorPrimaryDark), false);
            cancelButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_blue_dark));
            cancelButton.setText(StringResources.getString(R.string.cancel));
            cancelButton.setGravity(Gravity.CENTER);
            cancelButton.setOnClickListener(this::onCancelClick);

            TextView okButton = ViewFactory.createStyledTextView(context,14, Color.WHITE, false);
            okButton.setText(StringResources.getString(R.string.ok));
            okButton.setGravity(Gravity.CENTER);
            okButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_rectangle_blue_dark));
            okButton.setOnClickListener(this::onOkClick);

            // Both buttons have weight 1 and a 40dp height, so they split the row's spare width
            // equally, with cancel added first.
            buttonsRow.addView(cancelButton, LayoutHelper.createLinearWeighted(ViewGroup.LayoutParams.WRAP_CONTENT, 40, 1.0f, Gravity.CENTER_HORIZONTAL, 4, 4, 0, 8));
            buttonsRow.addView(okButton, LayoutHelper.createLinearWeighted(ViewGroup.LayoutParams.WRAP_CONTENT, 40, 1.0f, Gravity.CENTER_HORIZONTAL, 0, 4, 4, 8));
            addView(buttonsRow, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Cancel asks the server to drop the purchase instead of just closing the screen;
         * acknowledgePurchase goes home once the reply arrives.
         */
        private void onCancelClick(View view) {
            acknowledgePurchase(AckPurchaseInput.Action.Cancel);
        }

        private void onOkClick(View view) {
            acknowledgePurchase(AckPurchaseInput.Action.Done);
        }
    }
}
