/*
 * Builds a barcode scanning screen that turns each scanned or typed code into an invoice line and
 * keeps running totals for checkout. A decoded code passes through lookupBarcode to a store lookup
 * request; a priced result goes straight to addScannedObject, while an unpriced or unknown one
 * opens a name-and-price dialog whose result is registered with the store before it is added.
 * Items live in two structures that must change together: itemIds holds the display order and
 * itemsById holds the objects. Two sums split the total between counted general items and bulk
 * items. Every change to the items or to the lookup flag must be followed by updateRows so the row
 * indices, the adapter and the checkout button stay consistent.
 */
package ir.alvitia.android.barcode;

import app.shop.InvoiceFragment;
import app.shop.InvoiceSelectionFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.AddStoreObjectOutput;
import ir.alvitia.android.model.api.GetObjectByBarcodeOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.AlertDialog;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.ActionBar.ProgressDialog;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.RecyclerListView;

import utils.AndroidUtilities;
import utils.StringResources;

import app.support.FormatUtils;
import theme.ThemeColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.coupon.InvoiceRowView;
import app.coupon.InvoiceCounterRowView;
import app.coupon.ProgressRetryView;
import app.coupon.SellerCardView;
import app.coupon.TitleActionView;

/**
 * Scanner fragment owning the invoice being built; every field below is read and written on the UI
 * thread through view callbacks and load listeners.
 */
public class BarcodeScanFragment extends BaseFragment {

    private Context context;
    /**
     * Item ids in display order, newest first; each id must also be a key of itemsById, since the
     * adapter looks rows up through both.
     */
    private ArrayList<String> itemIds = new ArrayList<>();
    private HashMap<String, InvoiceObject> itemsById = new HashMap<>();

    private InvoiceAdapter adapter;
    /**
     * Adapter row count, recomputed only by updateRows.
     */
    private int itemCount;
    /**
     * Sum for General items, kept as unit price times count: each scan or increment adds one unit
     * price and each decrement removes one.
     */
    private long singlePriceSum;
    /**
     * Sum for Bulk and other non-General items; each such item's total_price is counted once,
     * whatever its count.
     */
    private long bulkPriceSum;

    private EditText codeInput;
    private TextView addButton;

    private RGHDecorateBarcodeView barcodeView;
    private RGHViewfinderView viewfinderView;
    private View enterCodeButton;
    private TextView checkoutButton;
    /**
     * True from the start of a store lookup until addScannedObject or restartScanning clears it;
     * while set, further lookups are ignored and a loading row is shown.
     */
    private boolean lookupInProgress;

    /**
     * Adapter positions of each row group, or -1 when that group is absent; endItemIndex is
     * exclusive.
     */
    private int loadingRowIndex = -1;
    private int footerRowIndex = -1;
    private int firstItemIndex = -1;
    private int endItemIndex = -1;

    private PowerManager.WakeLock wakeLock = null;


    @Override
    public View createView(Context context) {

        this.context = context;
        PowerManager pm = (PowerManager) ApplicationLoader.applicationContext.getSystemService(Context.POWER_SERVICE);
        // The lock is tagged with this fragment's classGuid. Because it is not reference counted,
        // one release in onPause frees it however many times onResume acquired it.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "" + classGuid);
        wakeLock.setReferenceCounted(false);

        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle("اسکن کالا");
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));

        // The inflated layout fills the frame, and the store selector card is laid over its top 54
        // dp.
        View barcodeLayout = LayoutInflater.from(context).inflate(R.layout.barcode_fragment, null);
        ((FrameLayout) fragmentView).addView(barcodeLayout);
        SellerCardView sellerCardView = ViewFactory.createStoreSelector(context);
        ((FrameLayout) fragmentView).addView(sellerCardView, LayoutHelper.createFrame(-1, 54));

        adapter = new InvoiceAdapter(context);

        FrameLayout frameLayout = fragmentView.findViewById(R.id.frameLayoutBottomContainer);
        RecyclerListView listView = new RecyclerListView(context);
        listView.setVerticalScrollBarEnabled(false);
        // Bottom padding with clipping turned off lets the last row scroll clear of the 48 dp
        // checkout button that overlays the list.
        listView.setPadding(0, 0, 0, AndroidUtilities.dp(48));
        listView.setClipToPadding(false);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        frameLayout.addView(listView, LayoutHelper.createFrameWithGravity(-1, -1, Gravity.TOP | Gravity.LEFT));
        listView.setAdapter(adapter);
        // Views must be bound before updateRows so it can set the checkout button's visibility on
        // the first pass.
        bindViews();
        updateRows();

        return fragmentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Looks up the scanner and input views in the inflated layout, starts continuous decoding into
     * barcodeCallback, and wires the buttons. The manual entry button sends the typed code through
     * the same lookupBarcode path as a scan, but it skips the lastScannedCode gate. The add button
     * is hidden here, so bulk selection is opened from the footer row, which is given the same
     * bulkAddListener.
     */
    protected void bindViews() {

        checkoutButton = fragmentView.findViewById(R.id.textViewButton);
        barcodeView = fragmentView.findViewById(R.id.zxing_barcode_scanner);
        viewfinderView = fragmentView.findViewById(R.id.zxing_viewfinder_view);
        barcodeView.decodeContinuous(barcodeCallback);
        viewfinderView.setScannerBorder(new ScannerBorder(11, R.color.yellow_500));
        enterCodeButton = fragmentView.findViewById(R.id.textViewEnterCode);
        addButton = fragmentView.findViewById(R.id.textViewAdd);
        codeInput = fragmentView.findViewById(R.id.editTextCode);
        enterCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookupBarcode(codeInput.getText().toString());
                AndroidUtilities.hideKeyboard(codeInput);
            }
        });
        checkoutButton.setOnClickListener(this::openCheckout);
        addButton.setOnClickListener(bulkAddListener);

        addButton.setVisibility(View.GONE);

    }


    /**
     * Reports portrait when the current configuration says so; if reading the configuration
     * throws, it falls back to true.
     */
    public boolean isPortrait() {
        boolean result = true;
        try {
            int orientation = context.getResources().getConfiguration().orientation;
            result = orientation == Configuration.ORIENTATION_PORTRAIT;
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is kept on for at most 5 minutes (300000 ms) per resume, after which the lock
        // times out even while the screen stays visible.
        wakeLock.acquire(5 * 60 * 1000L);


        // The camera preview resumes 270 ms after the fragment, and the view is then laid out and
        // redrawn so the scanner surface appears.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                barcodeView.resume();
                getFragmentView().requestLayout();
                getFragmentView().invalidate();
            }
        }, 270);

        isPortrait();

    }

    @Override
    public void onPause() {
        super.onPause();
        // barcodeView is null when onPause runs before createView has bound the views.
        if (barcodeView != null)
            barcodeView.pause();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Opens the bulk selection screen with the current items and swaps in whatever it returns.
     */
    View.OnClickListener bulkAddListener = new View.OnClickListener() {
        // Replaces every Bulk and BulkPrice item with the returned selection. The ids are first
        // collected and only then removed, because removing entries while iterating the map's
        // values would break the iteration. The new ids go to the front of itemIds in the map's
        // key order. bulkPriceSum is then rebuilt from the selection alone, so the earlier bulk
        // total is dropped: for example, selections priced 3000 and 4500 give 7500.
        private void onSelectionDone(HashMap<String, InvoiceObject> selectedInvoices) {

            ArrayList<String> selectedBulkObjects = new ArrayList<>();
            for (InvoiceObject obj : itemsById.values()) {
                if (obj.object_type == InvoiceObject.TypeEnum.Bulk
                        || obj.object_type == InvoiceObject.TypeEnum.BulkPrice) {
                    selectedBulkObjects.add(obj.object_id);
                }
            }
            for (String objId : selectedBulkObjects) {
                InvoiceObject removed = itemsById.get(objId);
                itemsById.remove(objId);
                itemIds.remove(removed.object_id);
            }

            itemsById.putAll(selectedInvoices);
            itemIds.addAll(0, selectedInvoices.keySet());

            bulkPriceSum = 0;
            for (InvoiceObject obj : selectedInvoices.values()) {
                bulkPriceSum += obj.total_price;
            }

            updateRows();
        }

        @Override
        public void onClick(View view) {
            presentFragment(new InvoiceSelectionFragment(itemsById, selectedInvoices -> onSelectionDone(selectedInvoices)));
        }
    };

    /**
     * Maps the rows laid out by updateRows onto views: the footer summary, one row per item and a
     * loading row during a lookup.
     */
    private class InvoiceAdapter extends RecyclerListView.SelectionAdapter {

        public InvoiceAdapter(Context context) {
        }

        public boolean isItemSelectable(int position) {
            return false;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return isItemSelectable(holder.getAdapterPosition());
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        /**
         * Item positions map to item type by offset into itemIds: General items get counter rows
         * (type 0) and all other types get plain rows (type 3). The footer is type 2 and the
         * loading row type 1. Type 1 and any unmatched position (-1) both fall through to the
         * default progress view in onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            if (position >= firstItemIndex && position < endItemIndex) {
                int itemIndex = position - firstItemIndex;
                InvoiceObject item = itemsById.get(itemIds.get(itemIndex));
                return (item.object_type == InvoiceObject.TypeEnum.General)
                        ? 0 : 3;
            } else if (position == loadingRowIndex) {
                return 1;
            } else if (position == footerRowIndex) {
                return 2;
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            switch (holder.getItemViewType()) {
                case 0: {
                    InvoiceCounterRowView row = (InvoiceCounterRowView) holder.itemView;
                    int itemIndex = position - firstItemIndex;
                    InvoiceObject item = itemsById.get(itemIds.get(itemIndex));
                    // Numbers rows from the bottom, so the oldest item is 1: with 3 items, the top
                    // row (itemIndex 0) shows 3 and the last row shows 1.
                    row.bind(item, itemIds.size() - itemIndex, (position >= endItemIndex) ? false : true);
                    break;
                }
                case 2: {
                    TitleActionView titleActionView = (TitleActionView) holder.itemView;
                    // Shows the item count and the combined total, e.g. 2 items summing 12000 and
                    // 3000 give "2 قلم ( 15000 formatted )"; with no items a fixed heading is
                    // shown instead.
                    if (itemIds.size() > 0) {
                        titleActionView.setTitle(itemIds.size() +
                                " قلم  ( " + FormatUtils.formatPrice(singlePriceSum + bulkPriceSum) + " ) ");
                    } else {
                        titleActionView.setTitle("اقلام سفارش");
                    }
                    break;
                }
                case 3:
                    InvoiceRowView row = (InvoiceRowView) holder.itemView;
                    int itemIndex = position - firstItemIndex;
                    InvoiceObject item = itemsById.get(itemIds.get(itemIndex));
                    // Unlike counter rows, plain rows receive the zero-based item index.
                    row.bind(item, itemIndex, true);
                    break;

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewGroup view;
            switch (viewType) {
                case 0: {

                    view = new InvoiceCounterRowView(context);
                    ((InvoiceCounterRowView) view).setDelegate(new InvoiceCounterRowView.InvoiceRowListener() {
                        @Override
                        public void onEdit(InvoiceObject object) {
                            editItemPrice(object);
                        }

                        // One more unit adds one unit price to the general total; only the footer
                        // is rebound, since the row redraws its own count.
                        @Override
                        public void onIncrement(InvoiceObject object) {
                            if (object != null) {
                                singlePriceSum += object.total_price;
                                if (adapter != null) {
                                    adapter.notifyItemChanged(footerRowIndex);
                                }
                            }
                        }

                        @Override
                        public void onDecrement(boolean isZero, InvoiceObject object) {
                            if (object != null) {
                                singlePriceSum -= object.total_price;
                                if (adapter != null) {
                                    adapter.notifyItemChanged(footerRowIndex);
                                }
                                if (isZero) {
                                    itemIds.remove(object.object_id);
                                    itemsById.remove(object.object_id);
                                    updateRows();
                                }
                            }
                        }
                    });
                    break;
                }
                case 2: {
                    view = new TitleActionView(context, bulkAddListener);
                    break;
                }
                case 3: {
                    view = new InvoiceRowView(context);
                    ((InvoiceRowView) view).setDelegate(new InvoiceRowView.InvoiceRowListener() {
                        @Override
                        public void onEdit(InvoiceObject object) {
                            editItemPrice(object);
                        }

                        @Override
                        public void onTrash(InvoiceObject object) {
                            if (object != null) {
                                bulkPriceSum -= object.total_price;
                                itemIds.remove(object.object_id);
                                itemsById.remove(object.object_id);
                                updateRows();
                            }
                        }
                    });
                    break;
                }
                default:
                    view = new ProgressRetryView(context);
                    break;
            }
            // Rows span the list width with wrap-content height and 16 dp side and 2 dp vertical
            // margins.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
            lp.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(2),
                    AndroidUtilities.dp(16), AndroidUtilities.dp(2));
            view.setLayoutParams(lp);
            return new RecyclerListView.RecyclerViewHolder(view);
        }
    }

    /**
     * Receives every decode from continuous scanning. lastScannedCode acts as a gate: only the
     * first result after it is cleared is handled, with a 10 ms vibration, a beep and a lookup.
     * The camera keeps decoding the same code repeatedly, and the gate stays set until 2.5 s after
     * the lookup finishes. Any exception while handling a result is caught and ignored, so
     * scanning continues.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            try {
                if (lastScannedCode == null) {
                    lastScannedCode = result.getText();
                    barcodeView.setStatusText(result.getText());
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null)
                        vibrator.vibrate(10);
                    AndroidUtilities.playBeep();
                    lookupBarcode(lastScannedCode);
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Reopens the scan gate; it is called on a 2500 ms delay from restartScanning.
     */
    private void resetLastCode() {
        lastScannedCode = null;
    }

    /**
     * Reopens the scan gate; it is called on a 2500 ms delay from addScannedObject.
     */
    private void clearLastCode() {
        lastScannedCode = null;
    }


    /**
     * The code currently being handled, or null when the scanner may accept a new code.
     */
    String lastScannedCode = null;

    /**
     * Result of the name-and-price dialog; the price is the parsed unit price, or 0 if the text
     * did not parse.
     */
    private interface ItemEditListener {
        void onConfirm(String name, long price);

        void onDismiss();
    }

    /**
     * Result of the price-only dialog, with the same parsing rule.
     */
    private interface PriceEditListener {
        void onConfirm(long totalPrice);

        void onDismiss();
    }

    /**
     * Forwards a dialog dismissal to the listener when one was given.
     */
    private static void dispatchPriceDismiss(PriceEditListener listener, DialogInterface di) {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    private static void dispatchItemDismiss(ItemEditListener listener, DialogInterface di) {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Ends a lookup with no item added: it clears the lookup flag at once, removing the loading
     * row, but reopens the scan gate only after 2.5 s, so the same code still held in front of the
     * camera is not read again straight away.
     */
    private void restartScanning() {
        AndroidUtilities.runOnUIThread(() -> resetLastCode(), 2500);
        lookupInProgress = false;
        updateRows();
    }

    /**
     * Ends a successful lookup. A repeat id increments the stored object's count, while a new id
     * is inserted at the top. Either way one unit price of the incoming object is added: scanning
     * a 5000 item twice leaves count 2 and adds 10000 to singlePriceSum. A null object only ends
     * the lookup.
     */
    private void addScannedObject(InvoiceObject foundObject) {
        AndroidUtilities.runOnUIThread(() -> clearLastCode(), 2500);
        lookupInProgress = false;
        if (foundObject != null) {
            String objectId = foundObject.object_id;
            InvoiceObject item = itemsById.get(objectId);
            if (item != null) {
                item.count++;
            } else {
                itemIds.add(0, foundObject.object_id);
                itemsById.put(objectId, foundObject);
            }
            singlePriceSum += foundObject.total_price;
        }
        updateRows();
    }

    private void showItemEditDialog(InvoiceObject foundObject, ItemEditListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = ViewFactory.createGrayTextView(context, 14, false);
        titleView.setText("عنوان کالا: ");
        titleView.setGravity(Gravity.RIGHT);
        layout.addView(titleView, LayoutHelper.createLinear(-1, -2, 0.0f, 16, 0, 0));

        EditText nameInput = ViewFactory.createBlackBorderEditText(context);
        nameInput.setGravity(Gravity.RIGHT);
        nameInput.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
        nameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        nameInput.setHint("وارد کنید");
        nameInput.setGravity(Gravity.CENTER_VERTICAL);
        nameInput.setHintTextColor(ThemeColors.getColor("dialogTextGray3"));
        nameInput.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
        nameInput.setMaxLines(2);
        // A known product's name is shown read-only, so only the price can be entered.
        if (foundObject != null && foundObject.object_name != null) {
            nameInput.setText(foundObject.object_name);
            nameInput.setEnabled(false);
        }
        layout.addView(nameInput, LayoutHelper.createLinear(-1, 48, 0.0f, 16, 4, 0));

        FrameLayout priceLayout = new FrameLayout(context);
        priceLayout.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        TextView priceLabel = ViewFactory.createGrayTextView(context, 12, false);
        priceLabel.setText("قیمت واحد(ریال):");
        priceLayout.addView(priceLabel, LayoutHelper.createFrameWithGravity(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        EditText priceInput = ViewFactory.createBlackBorderEditText(context);
        priceInput.setGravity(Gravity.CENTER_VERTICAL);
        priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        priceInput.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
        // A phone keypad is used for digits, and the separator formatter inserts commas that are
        // stripped again before parsing.
        priceInput.setInputType(InputType.TYPE_CLASS_PHONE);
        ViewFactory.addSeparatorFormatter(priceInput);
        layout.addView(priceLayout, LayoutHelper.createLinear(-1, -2, 0.0f, 0, 0, 0));
        priceLayout.addView(priceInput, LayoutHelper.createFrameWithGravity(150, 48, Gravity.CENTER | Gravity.LEFT));
        ViewGroup cardView = ViewFactory.createDualButtonCard(context, "اضافه کردن کالا",
                null, StringResources.getString(R.string.cancel), StringResources.getString(R.string.ok), layout, new ViewFactory.DualClickListener() {
                    @Override
                    public void onFirstClick(View v) {
                        AndroidUtilities.hideKeyboard(v);
                        if (listener != null) {
                            listener.onDismiss();
                        }
                        dismissCurrentDialog();
                    }

                    @Override
                    public void onSecondClick(View v) {
                        AndroidUtilities.hideKeyboard(v);
                        if (listener != null) {
                            // An empty name keeps the dialog open with a toast, so the flow only
                            // continues with a name.
                            if (TextUtils.isEmpty(nameInput.getText())) {
                                ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.EmptyName));
                                return;
                            } else {
                                // Commas from the formatter are removed before parsing: "12,500"
                                // becomes 12500. Text that does not parse leaves 0, which the
                                // caller rejects as a zero price.
                                String priceStr = priceInput.getText().toString().replace(",", "");
                                long totalPrice = 0;
                                try {
                                    totalPrice = Long.parseLong(priceStr);
                                } catch (Exception e) {
                                }

                                listener.onConfirm(nameInput.getText().toString(),
                                        totalPrice);
                            }
                        }
                        // Closes the dialog after a confirm; the dismiss listener still runs
                        // afterwards, which is why promptForPrice tracks whether a confirm came
                        // first.
                        dismissCurrentDialog();
                    }
                });

        AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(context, true);
        builder.setView(cardView);
        Dialog dialog = builder.create();
        // Dismissing by any route calls listener.onDismiss. In promptForPrice that restarts
        // scanning unless a name was confirmed, so the lock on scanning is released even when the
        // dialog is just closed.
        showDialogWithDismissListener(dialog, (dismissedDialog) -> dispatchItemDismiss(listener, dismissedDialog));
    }


    /**
     * Shows a price-only dialog prefilled with the current price formatted; a negative starting
     * value is shown as 0. The title falls back to a fixed heading when none is given.
     */
    private void showPriceDialog(String title, long totalPrice, PriceEditListener listener) {
        if (totalPrice < 0) {
            totalPrice = 0;
        }

        FrameLayout priceLayout = new FrameLayout(context);
        priceLayout.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        TextView priceLabel = ViewFactory.createGrayTextView(context, 12, false);
        priceLabel.setText("قیمت واحد(ریال):");
        priceLayout.addView(priceLabel, LayoutHelper.createFrameWithGravity(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        EditText priceInput = ViewFactory.createBlackBorderEditText(context);
        priceInput.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
        priceInput.setGravity(Gravity.CENTER_VERTICAL);
        priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        priceInput.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
        priceInput.setText(FormatUtils.formatNumber(totalPrice));
        priceInput.setInputType(InputType.TYPE_CLASS_PHONE);
        ViewFactory.addSeparatorFormatter(priceInput);
        priceLayout.addView(priceInput, LayoutHelper.createFrameWithGravity(150, 48, Gravity.CENTER | Gravity.LEFT));
        ViewGroup cardView = ViewFactory.createDualButtonCard(context, (title == null) ? "تغییر قیمت" : title,
                null, StringResources.getString(R.string.cancel), StringResources.getString(R.string.ok), priceLayout, new ViewFactory.DualClickListener() {
                    @Override
                    public void onFirstClick(View v) {
                        AndroidUtilities.hideKeyboard(v);
                        if (listener != null) {
                            listener.onDismiss();
                        }
                        dismissCurrentDialog();
                    }

                    @Override
                    public void onSecondClick(View v) {
                        AndroidUtilities.hideKeyboard(v);
                        if (listener != null) {
                            // Parsed the same way as in the name dialog: commas are stripped and
                            // unparseable text becomes 0.
                            String priceStr = priceInput.getText().toString().replace(",", "");
                            long totalPrice = 0;
                            try {
                                totalPrice = Long.parseLong(priceStr);
                            } catch (Exception e) {
                            }

                            listener.onConfirm(totalPrice);
                        }
                        dismissCurrentDialog();
                    }
                });

        AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(context, true);
        builder.setView(cardView);
        Dialog dialog = builder.create();
        // Unlike showItemEditDialog, the dismiss listener is set directly on the dialog before
        // showing it.
        dialog.setOnDismissListener((dismissedDialog) -> dispatchPriceDismiss(listener, dismissedDialog));
        showDialog(dialog);
    }


    /**
     * Changes an item's unit price. General items go through the store update in
     * updatePriceOnServer, and their sum changes only if the server accepts. Other items are
     * changed locally by swapping their old price for the new one in bulkPriceSum: for example,
     * 8000 to 10000 subtracts 8000 and adds 10000.
     */
    private void editItemPrice(InvoiceObject invoiceObject) {
        if (invoiceObject == null) {
            return;
        }

        showPriceDialog(invoiceObject.object_name, invoiceObject.total_price, new PriceEditListener() {
            @Override
            public void onConfirm(long price) {
                if (price > 0) {
                    if (invoiceObject.object_type == InvoiceObject.TypeEnum.General) {
                        updatePriceOnServer(invoiceObject, invoiceObject.object_id, invoiceObject.object_name, price);
                    } else {
                        bulkPriceSum -= invoiceObject.total_price;
                        invoiceObject.total_price = price;
                        bulkPriceSum += invoiceObject.total_price;
                        updateRows();
                    }
                } else {
                    ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.PriceCantBeZero));
                    // A zero or unparseable price also runs restartScanning, which clears the
                    // lookup flag and reopens the scan gate even though no lookup was running.
                    restartScanning();
                }
            }

            @Override
            public void onDismiss() {
            }
        });
    }

    // Row layout: footer first, then the scanned items, then the loading row while a lookup runs.
    private void updateRows() {

        // Every index is reset first, so a group that is now empty reads -1. Example: 2 items
        // during a lookup give footer 0, items at 1 and 2 (firstItemIndex 1, endItemIndex 3),
        // loading row 3, and itemCount 4.
        loadingRowIndex = -1;
        footerRowIndex = -1;
        firstItemIndex = -1;
        endItemIndex = -1;
        itemCount = 0;

        {
            footerRowIndex = itemCount++;
        }
        if (itemIds.size() > 0) {
            firstItemIndex = itemCount;
            endItemIndex = itemCount + itemIds.size();
            itemCount += itemIds.size();
        }
        if (lookupInProgress) {
            loadingRowIndex = itemCount++;
        }

        // Checkout is offered only while at least one item is listed.
        if (itemIds.size() > 0) {
            if (checkoutButton != null) {
                checkoutButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (checkoutButton != null) {
                checkoutButton.setVisibility(View.GONE);
            }
        }
        // A full refresh is used because any group may have shifted position.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers a product entered in the name-and-price dialog with the current store, then adds
     * it to the invoice. Nothing is sent when there is neither an existing object nor a barcode.
     * The name sent to the store prefers the existing object's name over the typed one. The lookup
     * flag set by lookupBarcode stays set until this request ends in addScannedObject or
     * restartScanning.
     */
    private void addObjectToStore(InvoiceObject oldItem, String barcode, String name, long totalPrice) {
        if (oldItem == null && TextUtils.isEmpty(barcode)) {
            return;
        }

        final String objName = (oldItem != null && !TextUtils.isEmpty(oldItem.object_name)) ?
                oldItem.object_name : name;
        String storeId = getApi().getCurrentStoreCode();
        getApi().addStoreObject(false, storeId, barcode, objName, totalPrice,
                new LoadListener<AddStoreObjectOutput>() {
                    @Override
                    public void onDidLoad(AddStoreObjectOutput output) {
                        if (output.status == AddStoreObjectOutput.Status.OK) {
                            // The existing object is reused when there is one. Either way it is
                            // reset to a single General unit keyed by the barcode, with the
                            // confirmed name and price, before it goes through addScannedObject.
                            InvoiceObject newObject = (oldItem == null) ? new InvoiceObject() : oldItem;
                            newObject.object_id = barcode;
                            newObject.object_type = InvoiceObject.TypeEnum.General;
                            newObject.object_name = name;
                            newObject.count = 1;
                            newObject.total_price = totalPrice;
                            addScannedObject(newObject);
                        } else {
                            // Any non-OK status is reported with the existing-product message.
                            ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ExistProduct));
                            restartScanning();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
                        restartScanning();
                    }
                });
    }

    /**
     * Saves a new unit price for a General item on the store, then updates the item only if the
     * server accepts. A progress dialog that cannot be cancelled blocks the screen until the
     * request answers.
     */
    private void updatePriceOnServer(InvoiceObject oldItem, String barcode, String name, long totalPrice) {
        if (oldItem == null || TextUtils.isEmpty(barcode)) {
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(context, 3);
        progressDialog.setCanCancel(false);
        progressDialog.show();

        final String objName = (oldItem == null || TextUtils.isEmpty(oldItem.object_name)) ? name :
                oldItem.object_name;
        String storeId = getApi().getCurrentStoreCode();
        getApi().addStoreObject(true, storeId, barcode, objName, totalPrice,
                new LoadListener<AddStoreObjectOutput>() {
                    @Override
                    public void onDidLoad(AddStoreObjectOutput output) {
                        progressDialog.dismiss();
                        if (output.status == AddStoreObjectOutput.Status.OK) {
                            // The item's old contribution is replaced by count times the new
                            // price: count 3 going from 2000 to 2500 subtracts 6000 and adds 7500,
                            // so the sum grows by 1500.
                            singlePriceSum -= (oldItem.count * oldItem.total_price);
                            oldItem.total_price = totalPrice;
                            singlePriceSum += (oldItem.count * oldItem.total_price);
                            updateRows();
                        } else {
                            ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ExistProduct));
                            restartScanning();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        progressDialog.dismiss();
                        ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
                        restartScanning();
                    }
                });
    }

    /**
     * Asks for a name and price for a scanned code the store could not price. oldObject may be
     * null for an unknown code, in which case the name field starts empty and editable. The lookup
     * started by lookupBarcode stays locked until the store request or a rejection ends it.
     */
    private void promptForPrice(InvoiceObject oldObject, String barcode) {

        showItemEditDialog(oldObject, new ItemEditListener() {
            // Set on confirm, so the dismiss that follows leaves the lookup to the store request.
            private boolean confirmed;

            @Override
            public void onConfirm(String name, long price) {
                confirmed = true;
                // A zero or unparseable price is rejected with a toast and scanning restarts,
                // without contacting the store.
                if (price > 0) {
                    addObjectToStore(oldObject, barcode, name, price);
                } else {
                    ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.PriceCantBeZero));
                    restartScanning();
                }
            }

            @Override
            public void onDismiss() {
                // Cancelling or closing the dialog without confirming frees the lookup so the next
                // scan can be handled.
                if (!confirmed) {
                    restartScanning();
                }
            }
        });
    }

    /**
     * Starts a store lookup for one code, from either the camera or manual entry. Null, empty or
     * overlapping requests are ignored, so only one lookup runs at a time. The flag is set and the
     * rows rebuilt before the request, so the loading row shows at once.
     */
    private void lookupBarcode(String barcode) {
        if (barcode == null || barcode.isEmpty()) {
            return;
        }
        if (lookupInProgress) {
            return;
        }
        lookupInProgress = true;
        updateRows();
        String storeId = getApi().getCurrentStoreCode();
        getApi().getObjectByBarcode(storeId, barcode,
                new LoadListener<GetObjectByBarcodeOutput>() {
                    @Override
                    public void onDidLoad(GetObjectByBarcodeOutput result) {
                        if (result.status == GetObjectByBarcodeOutput.Status.OK ||
                                result.status == GetObjectByBarcodeOutput.Status.NotFound) {
                            // A found item without a price, or an unknown code, goes to the price
                            // prompt. A priced item is added directly. Any other status or a
                            // network error just ends the lookup.
                            if (!result.has_price || result.status == GetObjectByBarcodeOutput.Status.NotFound) {
                                promptForPrice(result.object, barcode);
                            } else {
                                addScannedObject(result.object);
                            }
                        } else {
                            restartScanning();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        restartScanning();
                    }
                });

    }


    /**
     * Hands checkout the combined total and a new list of the current item objects, so later
     * changes to the map do not alter that list.
     */
    private void openCheckout(View view) {
        presentFragment(new InvoiceFragment(singlePriceSum + bulkPriceSum, new ArrayList<>(itemsById.values())));
    }

}
