/*
 * Lists the current store's general objects as invoices, loaded page by page, and lets the user
 * set a unit price on one. Pages come from getStoreObjects with a start-id cursor; the answer
 * appends to invoices and moves the cursor. refreshList turns invoices and the loading flag into
 * row positions, which FixedListAdapter reads; a loading row is shown while a page is in flight.
 * Tapping an invoice opens a price dialog, and a price above zero is sent with addStoreObject; on
 * an OK status the row's total_price changes. onResume drops any running request and reloads from
 * the first page.
 */
package app.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.AddStoreObjectOutput;
import ir.alvitia.android.model.api.GetStoreObjectsOutput;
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

import network.ApiCall;

import app.coupon.ProgressRetryView;
import app.coupon.InvoiceItemView;
import app.coupon.SellerCardView;

public class ProductListFragment extends BaseFragment {


    /**
     * Refreshed with the current store in onResume before the list is reloaded.
     */
    private SellerCardView storeSelector;


    /**
     * Reads the row fields below; it is null until createView, so refreshList checks it before
     * notifying.
     */
    private FixedListAdapter adapter;

    /**
     * Invoices from all pages loaded so far, in arrival order; resetList clears it.
     */
    private ArrayList<InvoiceObject> invoices = new ArrayList<>();

    /**
     * Row layout written only by refreshList. Invoice rows span firstInvoicePos up to but not
     * including endInvoicePos, and loadingItemPos is the loading row or -1. With 3 invoices and a
     * page in flight: first 0, end 3, loading 3, itemCount 4.
     */
    private int itemCount;
    private int firstInvoicePos = -1;
    private int endInvoicePos = -1;
    private int loadingItemPos = -1;
    /**
     * Cursor from the last answer; null asks for the first page.
     */
    private String nextStartId;
    /**
     * Cleared when an answer reports no continuation, which stops both the scroll trigger and the
     * loading row.
     */
    private boolean hasMorePages = true;
    /**
     * True while a page request is in flight; loadNextPage ignores calls while it is set.
     */
    private boolean loading = false;
    // The running page request, which resetList drops so its late answer does not land in the new list.
    private ApiCall<MessengerOutput<GetStoreObjectsOutput>> pageRequest;


    /**
     * Does nothing when there is no invoice or product id. Otherwise it blocks the screen with a
     * non-cancellable progress dialog until either callback dismisses it.
     */
    private void addProductToStore(int pos, InvoiceObject invoice, String productId, String title, long price) {
        if (invoice == null || TextUtils.isEmpty(productId))
            return;
        ProgressDialog progressDialog = new ProgressDialog(getParentActivity(), 3);
        progressDialog.setCanCancel(false);
        progressDialog.show();
        // Prefers the invoice's own name and uses the given title only when that is empty.
        String name = !TextUtils.isEmpty(invoice.object_name) ? invoice.object_name : title;
        String storeId = getApi().getCurrentStoreCode();
        getApi().addStoreObject(true, storeId, productId, name, price, new LoadListener<AddStoreObjectOutput>() {
            @Override
            public void onDidLoad(AddStoreObjectOutput o) {
                progressDialog.dismiss();
                // On OK the new price is stored in the invoice and only that row is rebound; any
                // other status leaves the invoice unchanged and shows the ExistProduct message.
                if (o.status == AddStoreObjectOutput.Status.OK) {
                    invoice.total_price = price;
                    adapter.notifyItemChanged(pos);
                } else
                    ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ExistProduct));
            }

            @Override
            public void onError(Exception ex) {
                progressDialog.dismiss();
                ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
            }
        });
    }

    /**
     * Skips when a request is already running or no store is selected, so scroll events cannot
     * start parallel requests.
     */
    private void loadNextPage() {
        if (loading)
            return;
        String storeId = getApi().getCurrentStoreCode();
        if (TextUtils.isEmpty(storeId))
            return;
        loading = true;
        // Redraws with loading set so the loading row appears while the request runs.
        refreshList();
        pageRequest = getApi().getStoreObjects(InvoiceObject.TypeEnum.General, storeId, nextStartId, new LoadListener<GetStoreObjectsOutput>() {
            @Override
            public void onDidLoad(GetStoreObjectsOutput o) {
                loading = false;
                // Appends the page and takes its cursor and continuation flag, so the next call
                // asks for the page after it.
                invoices.addAll(o.objects);
                nextStartId = o.next_start_id;
                hasMorePages = o.has_continue;
                refreshList();
            }

            @Override
            public void onError(Exception ex) {
                // The cursor is left as it was, so the next call asks for the same page again.
                loading = false;
                refreshList();
            }
        });
        refreshList();
    }


    private void onCreateProductClick(View view) {
        presentFragment(new PlaceholderFragment());
    }

    /**
     * Positions outside the invoice range, such as the loading row, are ignored. The position is
     * used directly as the list index because refreshList always puts the first invoice at row 0.
     */
    private void onInvoiceClick(View view, int position) {
        if (position >= firstInvoicePos && position < endInvoicePos)
            editInvoicePrice(position, invoices.get(position));
    }

    /**
     * Attached as the dialog's dismiss listener, so the callback hears of every way the dialog
     * closes; a null callback is skipped.
     */
    private static void notifyDismiss(ProductListFragment.PriceCallback callback, DialogInterface dialog) {
        if (callback != null)
            callback.onDismiss();
    }

    /**
     * Result of the price dialog: onPriceEntered on OK with a callback set, and onDismiss when the
     * dialog closes.
     */
    private interface PriceCallback {
        void onPriceEntered(long price);

        void onDismiss();
    }

    private void showPriceDialog(String invoiceTitle, long invoicePrice, ProductListFragment.PriceCallback callback) {
        long price = invoicePrice;
        // A negative starting price is shown as 0.
        if (price < 0)
            price = 0;
        FrameLayout frameLayout = new FrameLayout(getParentActivity());
        frameLayout.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        TextView textView = ViewFactory.createGrayTextView(getParentActivity(), 12, false);
        textView.setText("قیمت واحد(ریال):");
        frameLayout.addView(textView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        EditText priceInputView = ViewFactory.createBlackBorderEditText(getParentActivity());
        priceInputView.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
        priceInputView.setGravity(Gravity.CENTER_VERTICAL);
        priceInputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        priceInputView.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
        // The start value is shown formatted; the parse on OK removes commas before reading it.
        priceInputView.setText(FormatUtils.formatNumber(price));
        priceInputView.setInputType(InputType.TYPE_CLASS_PHONE);
        ViewFactory.addSeparatorFormatter(priceInputView);
        frameLayout.addView(priceInputView, LayoutHelper.createFrame(150, 48, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        ViewGroup layout = ViewFactory.createDualButtonCard(getParentActivity(), invoiceTitle != null ? invoiceTitle : "تغییر قیمت", null, StringResources.getString(R.string.cancel), StringResources.getString(R.string.ok),
                frameLayout, new ViewFactory.DualClickListener() {
                    @Override
                    public void onFirstClick(View view) {
                        if (callback != null) callback.onDismiss();
                        dismissCurrentDialog();
                    }

                    @Override
                    public void onSecondClick(View view) {
                        if (callback != null) {
                            long newPrice = 0;
                            try {
                                // Commas are removed before parsing, so "12,500" becomes 12500.
                                // Text that still fails to parse leaves newPrice at 0.
                                newPrice = Long.parseLong(priceInputView.getText().toString().replace(",", ""));
                            } catch (Exception e) {
                            }

                            // Without a callback, OK just closes the dialog.
                            callback.onPriceEntered(newPrice);
                        }
                        dismissCurrentDialog();
                    }
                });
        AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getParentActivity(), true);
        builder.setView(layout);
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(d -> ProductListFragment.notifyDismiss(callback, d));
        showDialog(dialog);
    }

    /**
     * Opens the price dialog for an invoice, using its name as the title and its total_price as
     * the start value.
     */
    private void editInvoicePrice(int pos, InvoiceObject invoice) {
        showPriceDialog(invoice.object_name, invoice.total_price, new ProductListFragment.PriceCallback() {
            @Override
            public void onPriceEntered(long price) {
                // Only a positive price is sent, so 0, including the 0 from unparsable input,
                // shows the PriceCantBeZero message instead.
                if (price > 0)
                    addProductToStore(pos, invoice, invoice.object_id, invoice.object_name, price);
                else
                    ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.PriceCantBeZero));
            }

            @Override
            public void onDismiss() {
            }
        });
    }


    /**
     * Disposes the running request so a late answer does not append to the new list. It then
     * resets the cursor and flags, clears the rows and asks for the first page.
     */
    private void resetList(){
        if (pageRequest != null) pageRequest.dispose();
        hasMorePages = true;nextStartId=null;loading=false;
        invoices.clear();refreshList();loadNextPage();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (storeSelector != null)
            storeSelector.setStore(getApi().getCurrentStore());
        resetList();
    }

    // Recomputes the adapter row positions from the loaded invoices and the loading state.
    private void refreshList() {
        // Example: 2 invoices, no page in flight: first 0, end 2, loading -1, itemCount 2. With no
        // invoices and a page in flight: only the loading row, at 0.
        loadingItemPos = -1;
        firstInvoicePos = -1;
        endInvoicePos = -1;
        itemCount = 0;
        int count = invoices.size();
        if (count > 0) {
            firstInvoicePos = itemCount;
            endInvoicePos = itemCount + count;
            itemCount += count;
        }
        // The loading row needs both flags, so it disappears once the last page arrives or a
        // request ends.
        if (hasMorePages && loading) {
            loadingItemPos = itemCount++;
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    @Override
    public View createView(Context context) {
        // Created before refreshList below so that call can notify it.
        adapter = new FixedListAdapter(context);

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        actionBar.setTitle(StringResources.getString(R.string.ProductList));
        if (AndroidUtilities.isTablet())
            actionBar.setOccupyStatusBar(false);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        // Placed 54dp from the top so it sits below the action bar.
        storeSelector = ViewFactory.createStoreSelector(context);
        ((FrameLayout) fragmentView).addView(storeSelector, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((FrameLayout.LayoutParams) storeSelector.getLayoutParams()).topMargin = AndroidUtilities.dp(54);

        RecyclerListView listView = new RecyclerListView(context);
        listView.setVerticalScrollBarEnabled(false);
        // The 112dp top padding starts the first row below the store selector; with clipping off,
        // rows still scroll through the padded area.
        listView.setPadding(0, AndroidUtilities.dp(112), 0, AndroidUtilities.dp(48));
        listView.setClipToPadding(false);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        ((FrameLayout) fragmentView).addView(listView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 0));
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down to the last row asks for the next page; after a failure, the
                // next such scroll asks again.
                if (dy > 0 && hasMorePages && ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() >= itemCount - 1)
                    loadNextPage();
            }
        });

        // Registered as the list's empty view and added to the frame with a 90dp bottom margin.
        View placeHolder = ViewFactory.createPlaceholder(context, null);
        listView.setEmptyView(placeHolder);
        ((FrameLayout) fragmentView).addView(placeHolder, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 90));
        TextView createButton = ViewFactory.createStyledTextView(context, 14, Color.WHITE, false);
        createButton.setGravity(Gravity.CENTER);
        createButton.setBackgroundResource(R.drawable.shape_button_rounded_rectangle_blue);
        createButton.setText(StringResources.getString(R.string.CreateProduct));
        createButton.setOnClickListener(this::onCreateProductClick);
        listView.setOnItemClickListener(this::onInvoiceClick);

        // Lays out the initial rows and asks for the first page.
        refreshList();
        loadNextPage();
        return fragmentView;
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        return true;
    }


    /**
     * Draws the rows described by itemCount, firstInvoicePos, endInvoicePos and loadingItemPos.
     */
    private class FixedListAdapter extends RecyclerListView.RecyclerAdapter {
        private Context context;

        public FixedListAdapter(Context mContext) {
            context = mContext;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Both invoice rows and the loading row count as enabled; onInvoiceClick then ignores
            // the loading row.
            int position = holder.getAdapterPosition();
            return isSelectablePosition(position);
        }

        @Override
        public int getItemViewType(int i) {
            // Type 0 is an invoice row, 1 the loading row, and -1 any position outside both.
            if (i >= firstInvoicePos && i < endInvoicePos) {
                return 0;
            } else if (i == loadingItemPos) {
                return 1;
            }

            return -1;
        }

        public boolean isSelectablePosition(int i) {
            int type = getItemViewType(i);
            if (type == 0 || type == 1) {
                return true;
            }
            return false;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // Only invoice rows are bound; the row index minus firstInvoicePos gives the index in
            // invoices.
            int viewType = holder.getItemViewType();
            if (viewType == 0) {
                InvoiceItemView invoiceItemView = (InvoiceItemView) holder.itemView;
                invoiceItemView.setData(invoices.get(i - firstInvoicePos));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v;
            // Type 0 gets an invoice item view and type 1 a progress row.
            switch (i) {
                case 0:
                    v = new InvoiceItemView(getParentActivity());
                    break;
                case 1:
                    v = new ProgressRetryView(context);
                    break;
                default:
                    v = null;
                    break;
            }
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            if (i != 3) {
                // Rows get 16dp side margins, 4dp above and 8dp below.
                layoutParams.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(8));

            } else {
                layoutParams.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), 0, AndroidUtilities.dp(16));
            }
            v.setLayoutParams(layoutParams);
            return new RecyclerListView.RecyclerViewHolder(v);
        }


    }
}
