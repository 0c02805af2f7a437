/*
 * Lets the user pick Bulk objects of the current store, enter an amount and a price for each
 * selected one, and returns the filtered selection to a listener. Pages are loaded on scroll into
 * invoices, and refreshPositions turns them into rows, plus a loading row while a request is out.
 * selectedObjects is shared: the adapter's checkboxes add and remove entries, and onDoneClick
 * filters them and hands them on. The caller's earlier selection seeds selectedObjects and
 * restores amounts and prices on loaded objects.
 */
package app.shop;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewAnimations;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.GetStoreObjectsOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.RecyclerListView;

import utils.AndroidUtilities;
import utils.StringResources;

import theme.ThemeColors;

import app.coupon.ProgressRetryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InvoiceSelectionFragment extends BaseFragment {
    /**
     * Receives the filtered selection from onDoneClick.
     */
    private final SelectionListener listener;
    /**
     * Current selection keyed by object_id; the checkboxes edit it and onDoneClick reads it.
     */
    HashMap<String, InvoiceObject> selectedObjects;
    /**
     * The caller's map as passed in, used only to copy value and total_price onto newly loaded
     * objects with the same id.
     */
    HashMap<String, InvoiceObject> initialSelected;
    private boolean isLoading;
    private RecyclerListView recyclerView;

    private InvoiceSelectionAdapter invoiceAdapter;
    /**
     * Invoices of all loaded pages; row positions index it directly.
     */
    private ArrayList<InvoiceObject> invoices = new ArrayList<>();
    /**
     * Row layout built by refreshPositions; -1 marks a part that is absent.
     */
    private int itemCount = 0;
    private int itemsStart = -1;
    private int itemsEnd = -1;
    private int loadingIndex = -1;
    private String nextStartId = null;
    private boolean hasMore = true;

    /**
     * Seeds the selection from the caller's map but leaves out General-type entries; a null map
     * starts with an empty selection.
     */
    public InvoiceSelectionFragment(HashMap<String, InvoiceObject> alreadySelected, SelectionListener listener) {
        super();
        this.listener = listener;
        this.initialSelected = alreadySelected;
        selectedObjects = new HashMap<>();
        if (alreadySelected != null) {
            for (Map.Entry<String, InvoiceObject> pair : alreadySelected.entrySet()) {
                String key = pair.getKey();
                InvoiceObject obj = pair.getValue();
                if (obj.object_type == InvoiceObject.TypeEnum.General) {
                    continue;
                }
                selectedObjects.put(key, obj);
            }
        }
    }

    /**
     * Requests the next page of Bulk objects for the current store. It returns at once while a
     * request is out or after the last page.
     */
    private void loadInvoices() {
        if (isLoading) return;
        if (!hasMore) return;
        isLoading = true;
        // Called while isLoading is true, so the loading row shows below any loaded invoices.
        refreshPositions();
        // The first page starts a new list; later pages are appended to it.
        if (nextStartId == null) invoices = new ArrayList<>();
        String storeId = getApi().getCurrentStoreCode();
        getApi().getStoreObjects(InvoiceObject.TypeEnum.Bulk, storeId, nextStartId, new LoadListener<GetStoreObjectsOutput>() {
            @Override
            public void onDidLoad(GetStoreObjectsOutput resp) {
                isLoading = false;
                invoices.addAll(resp.objects);
                // Objects that were selected before this screen opened get their earlier amount
                // and price copied in, so their inputs show them when bound.
                if (initialSelected != null && initialSelected.size() > 0) {
                    for (InvoiceObject obj : resp.objects) {
                        InvoiceObject selectedObj = initialSelected.get(obj.object_id);
                        if (selectedObj != null) {
                            obj.value = selectedObj.value;
                            obj.total_price = selectedObj.total_price;
                        }
                    }
                }
                refreshPositions();
                // The cursor is saved after positions are refreshed. It is read when scrolling to
                // the last row runs loadInvoices again.
                nextStartId = resp.next_start_id;
                hasMore = resp.has_continue;
            }

            @Override
            public void onError(Exception e) {
                // Clearing isLoading before the refresh removes the loading row, because in this
                // list that row depends on isLoading alone; the cursor stays as it was.
                isLoading = false;
                refreshPositions();
            }
        });
    }

    private void onCancelClick(View v) {
        finishFragment();
    }

    /**
     * Filters the selection, hands it to the listener and closes; with no listener the Done button
     * does nothing. A Bulk entry needs both value and total_price above 0, a BulkPrice entry needs
     * total_price above 0, any other type is kept, and null entries are dropped. Example: a Bulk
     * object with value 2 and total_price 0 is removed.
     */
    private void onDoneClick(View v) {
        if (listener != null) {
            // Drop selections that lack a required amount or price
            Set<String> reject = new HashSet<>();
            for (Map.Entry<String, InvoiceObject> pair : selectedObjects.entrySet()) {
                String key = pair.getKey();
                InvoiceObject obj = pair.getValue();
                if (obj != null) {

                    InvoiceObject.TypeEnum type = obj.object_type;
                    if ((type == InvoiceObject.TypeEnum.Bulk && (obj.total_price <= 0 || obj.value <= 0)) || (
                            type == InvoiceObject.TypeEnum.BulkPrice && obj.total_price <= 0))
                        reject.add(key);
                } else {
                    reject.add(key);
                }
            }
            // Keys are removed after the loop, because removing from a HashMap while iterating its
            // entry set throws ConcurrentModificationException.
            for (String key : reject) {
                selectedObjects.remove(key);
            }
            // The listener receives selectedObjects itself, not a copy.
            listener.onSelectionDone(selectedObjects);
            finishFragment();
        }
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        refreshPositions();
        return true;
    }

    private void refreshPositions() {
        // While loading with 3 invoices, the loading row is 3 and itemCount is 4; with no invoices
        // and no request out, itemCount is 0 and the list has no rows.
        itemCount = loadingIndex = itemsStart = itemsEnd = -1;
        itemCount = 0;
        // While loading, the loading row follows any loaded invoices.
        // Example: loaded with 3 invoices gives rows 0–2 and itemCount 3.
        if (invoices.size() > 0) {
            itemsStart = itemCount;
            itemCount += invoices.size();
            itemsEnd = itemCount;
        }
        if (isLoading) {
            loadingIndex = itemCount++;
        }
        if (invoiceAdapter != null) {
            invoiceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Rebinds all rows so the inputs and checkboxes show the invoice objects' current values.
        super.onResume();
        if (invoiceAdapter != null) {
            invoiceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle(StringResources.getString(R.string.addProduct));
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

        // The content sits in a ScrollView with fillViewport, so the frame stretches to at least
        // the height of the screen.
        ScrollView parent = new ScrollView(context);
        parent.setFillViewport(true);
        fragmentView = parent;
        FrameLayout frameLayout = new FrameLayout(context);
        parent.addView(frameLayout, LayoutHelper.createFrame(-1, -1));

        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));

        recyclerView = new RecyclerListView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        invoiceAdapter = new InvoiceSelectionAdapter(context);
        recyclerView.setAdapter(invoiceAdapter);
        // Only scrolling is watched here; the first page comes from the call at the end of
        // createView.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down to the last row asks for the next page; after a failure, the
                // next such scroll asks again.
                if (dy > 0 && ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() >= itemCount - 1)
                    loadInvoices();
            }
        });
        recyclerView.setPadding(0, 0, 0, AndroidUtilities.dp(32));

        // The two buttons share the bar equally: the weightSum is 2 and each button has weight 1
        // and zero width.
        LinearLayout linearLayoutBtnContainer = new LinearLayout(context);
        linearLayoutBtnContainer.setGravity(Gravity.CENTER);
        linearLayoutBtnContainer.setWeightSum(2);
        linearLayoutBtnContainer.setOrientation(LinearLayout.HORIZONTAL);

        TextView btnCancel = ViewFactory.createStyledTextView(context, 14, Color.parseColor("#2F6FB6"), false);
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setBackgroundResource(R.drawable.rounded_rectangle_stroke2);
        btnCancel.setText(StringResources.getString(R.string.cancel));
        linearLayoutBtnContainer.addView(btnCancel, LayoutHelper.createLinearParamsWeightedMargins(0, -1, 1, 8, 0, 0, 0));


        TextView btnDone = ViewFactory.createStyledTextView(context, 14, Color.WHITE, false);
        btnDone.setGravity(Gravity.CENTER);
        btnDone.setBackgroundResource(R.drawable.shape_button_rounded_rectangle_blue);
        btnDone.setText(StringResources.getString(R.string.done));
        linearLayoutBtnContainer.addView(btnDone, LayoutHelper.createLinearParamsWeightedMargins(0, -1, 1, 0, 0, 8, 0));


        // The list stops 48 above the bottom, which leaves room for the 48-high button bar aligned
        // to the bottom.
        frameLayout.addView(recyclerView, LayoutHelper.createFrameWithMargins(-1, -1, Gravity.TOP, 0, 0, 0, 48));
        frameLayout.addView(linearLayoutBtnContainer, LayoutHelper.createFrameWithMargins(-1, 48, Gravity.BOTTOM, 16, 0, 16, 16));

        btnCancel.setOnClickListener(this::onCancelClick);
        btnDone.setOnClickListener(this::onDoneClick);

        // Starts the first page once the views exist, so the loading row can appear.
        loadInvoices();

        return fragmentView;
    }

    /**
     * onDoneClick calls it once with the filtered map, keyed by object_id.
     */
    public interface SelectionListener {
        void onSelectionDone(HashMap<String, InvoiceObject> selectedObjects);
    }

    private class InvoiceSelectionAdapter extends RecyclerListView.RecyclerAdapter {
        private final Context context;

        public InvoiceSelectionAdapter(Context context) {
            this.context = context;
        }

        /**
         * Tapping the frame only checks an unchecked box and never unchecks it, so deselecting is
         * done through the checkbox itself.
         */
        private static void toggleCheckBox(CheckBox checkBox, View v) {
            if (!checkBox.isChecked()) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        }

        /**
         * Keeps selectedObjects and the row's expanded state in step with the checkbox.
         */
        private void onSelectionChanged(InvoiceObject invoice, FrameLayout frame, CardView cardView, EditText value_view, EditText price_view, LinearLayout value_layout, CompoundButton buttonView, boolean isChecked) {
            if (!isChecked) {
                selectedObjects.remove(invoice.object_id);
                frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                View linearLayout = cardView.findViewById(R.id.linearLayout);
                ViewAnimations.collapse(linearLayout, 5);
                // Setting the text to null fires this invoice's watchers with empty text, which
                // resets value and total_price to 0, so a deselected invoice keeps no old numbers.
                value_view.setText(null);
                price_view.setText(null);
            } else {
                selectedObjects.put(invoice.object_id, invoice);
                // Selected rows get a fixed height in dp: 160, or 150 for BulkPrice. For BulkPrice
                // the amount row is hidden, because onDoneClick checks only its price.
                int height = 160;
                if (invoice.object_type == InvoiceObject.TypeEnum.BulkPrice) {
                    value_layout.setVisibility(View.GONE);
                    height = 150;
                } else {
                    value_layout.setVisibility(View.VISIBLE);
                }
                frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(height)));
                View linearLayout = cardView.findViewById(R.id.linearLayout);
                ViewAnimations.expand(linearLayout, 5);
            }

        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        /**
         * Invoice rows are type 7 and the loading row is type 8. Any other position gets 0, which
         * onCreateViewHolder turns into an empty View.
         */
        @Override
        public int getItemViewType(int i) {
            if (i >= itemsStart && i < itemsEnd) return 7;
            if (i == loadingIndex) return 8;
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {

                case 7:
                    CardView view = (CardView) holder.itemView;
                    // itemsStart is always 0 when invoices exist, so the position indexes invoices
                    // directly.
                    InvoiceObject invoice = invoices.get(position);
                    LinearLayout value_layout = view.findViewById(R.id.linearValue);
                    TextView textViewAmount = view.findViewById(R.id.textViewAmount);
                    EditText value_view = view.findViewById(R.id.edittextViewAddProductItemValue);
                    EditText price_view = view.findViewById(R.id.edittextViewAddProductItemPrice);
                    // The watchers of the invoice this view showed before go first, so setting the
                    // text below or typing writes only into this invoice.
                    value_view.removeTextChangedListener((TextWatcher) value_view.getTag());
                    price_view.removeTextChangedListener((TextWatcher) price_view.getTag());
                    // An amount or price of zero or less shows as an empty field.
                    if (invoice.value > 0) {
                        value_view.setText(String.valueOf(invoice.value));
                    } else {
                        value_view.setText("");
                    }

                    if (invoice.total_price > 0) {
                        price_view.setText(String.valueOf(invoice.total_price));
                    } else {
                        price_view.setText("");
                    }

                    // The label is a fixed text followed by the unit in parentheses; the unit also
                    // fills its own text view.
                    textViewAmount.setText("مقدار (" + invoice.unit + ")");
                    TextView textViewAddProductItemUnit = view.findViewById(R.id.textViewAddProductItemUnit);
                    textViewAddProductItemUnit.setText(invoice.unit);

                    FrameLayout frame = view.findViewById(R.id.frame);
                    CheckBox checkBox = view.findViewById(R.id.checkbox_add_product);
                    checkBox.setText(invoice.object_name);
                    frame.setOnClickListener(v -> toggleCheckBox(checkBox, v));

                    // A new watcher is added on every bind and kept in the view's tag, so the next
                    // bind can remove it.
                    TextWatcher valueWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The amount is trimmed before parsing. Text that doesn't parse leaves
                            // the previous invoice.value in place.
                            String value_value = value_view.getText().toString().trim();
                            if (!TextUtils.isEmpty(value_value)) {
                                try {
                                    // Input that doesn't parse is ignored, and clearing the field
                                    // clears the value.
                                    invoice.value = Float.parseFloat(value_value);
                                } catch (Exception ignored) {
                                }
                            } else {
                                invoice.value = 0;
                            }
                        }
                    };
                    value_view.addTextChangedListener(valueWatcher);
                    value_view.setTag(valueWatcher);
                    TextWatcher priceWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Commas are removed before parsing, so "1,250,000" becomes 1250000.
                            // Text that doesn't parse keeps the previous total_price, and empty
                            // text sets it to 0.
                            String price_value = price_view.getText().toString().replace(",", "");
                            if (!TextUtils.isEmpty(price_value)) {
                                try {
                                    invoice.total_price = Long.parseLong(price_value);
                                } catch (Exception ignored) {
                                }
                            } else {
                                invoice.total_price = 0;
                            }
                        }
                    };
                    price_view.addTextChangedListener(priceWatcher);
                    price_view.setTag(priceWatcher);

                    // A selected invoice is kept as this bound instance, which the inputs edit,
                    // also when the recycled box is already checked and no change fires below.
                    if (selectedObjects.containsKey(invoice.object_id)) {
                        selectedObjects.put(invoice.object_id, invoice);
                    }
                    // The listener is set before setChecked, and the old invoice's listener is
                    // already replaced. So a recycled box whose state differs fires
                    // onSelectionChanged for this invoice, which expands or collapses the row.
                    checkBox.setOnCheckedChangeListener((v, isChecked) -> onSelectionChanged(invoice, frame, view, value_view, price_view, value_layout, v, isChecked));
                    checkBox.setChecked(selectedObjects.containsKey(invoice.object_id));
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 7:
                    // The layout is inflated without a parent, so its layout params, with margins
                    // of 10, are set here.
                    view = LayoutInflater.from(context).inflate(R.layout.add_product_item, null);
                    EditText priceInput = view.findViewById(R.id.edittextViewAddProductItemPrice);
                    // The separator formatter is added to the price input once for each created
                    // view, not on each bind.
                    ViewFactory.addSeparatorFormatter(priceInput);
                    view.setLayoutParams(LayoutHelper.createLinearParamsWithMargins(-1, -2, 10, 10, 10, 10));
                    break;
                case 8:
                    view = new ProgressRetryView(context);
                    break;
                // refreshPositions leaves no position outside the invoice and loading rows, so
                // this plain View only covers the fallback type.
                default:
                    view = new View(context);
                    break;
            }

            return new RecyclerListView.RecyclerViewHolder(view);
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return isItemEnabled(holder.getAdapterPosition());
        }

        public boolean isItemEnabled(int position) {
            return false;
        }
    }
}
