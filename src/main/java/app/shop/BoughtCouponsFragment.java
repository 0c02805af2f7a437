/*
 * Shows a user's bought coupons and bought products as one scrolling list of six sections:
 * sections 0-2 hold coupons and sections 3-5 hold products, each fetched with the status filter at
 * its index in statusFilters. onFragmentCreate creates the per-section lists and requests the
 * first page of every section. Each response stores the section's cursor, appends its page and
 * calls refreshItems, which rebuilds every row position into the shared arrays that CouponAdapter
 * reads. Tapping a section's load-more row requests that section's next page. Item cells open
 * detail screens, or ask for confirmation before a reverse request that removes the entry on
 * success.
 */
package app.shop;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.BoughtCouponObject;
import ir.alvitia.android.model.BoughtProductObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.GetBoughtCouponListOutput;
import ir.alvitia.android.model.api.GetBoughtProductListOutput;
import ir.alvitia.android.model.api.ReverseBoughtCouponOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.AlertDialog;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.RecyclerListView;

import app.coupon.CouponItemView;
import app.coupon.LabelView;
import app.coupon.LoadMoreCircleView;
import app.coupon.ProgressRetryView;

import utils.AndroidUtilities;
import utils.StringResources;

import network.ApiCall;

import java.util.ArrayList;

/**
 * Row positions are valid only until the next change to a list or to hasMoreBySection, so every
 * such change must be followed by refreshItems to keep the adapter's counts and the data in step.
 */
public class BoughtCouponsFragment extends BaseFragment {
    /**
     * Null until createView runs, which is why refreshItems checks it before notifying.
     */
    private CouponAdapter adapter;
    /**
     * Set in createView and used by the delete dialogs, so it is null before the view exists.
     */
    private Context context;
    /**
     * Total row count returned by the adapter, rebuilt from zero by each refreshItems.
     */
    private int itemCount;

    /**
     * Indexed by section: the first item row and one past the last item row, or -1 when the
     * section shows nothing. Adapter positions are never negative, so -1 can never satisfy a range
     * or equality test.
     */
    private final int[] itemStarts = new int[]{-1, -1, -1, -1, -1, -1};
    private final int[] itemEnds = new int[]{-1, -1, -1, -1, -1, -1};
    /**
     * Header row per section, -1 when the section has no items.
     */
    private final int[] headerPositions = new int[]{-1, -1, -1, -1, -1, -1};
    /**
     * Load-more row per section, -1 when the section is empty or its last page has arrived.
     */
    private final int[] loadingPositions = new int[]{-1, -1, -1, -1, -1, -1};

    /**
     * Coupon lists keyed by section number 0, 1 and 2.
     */
    private SparseArray<ArrayList<BoughtCouponObject>> couponsBySection = new SparseArray<>();
    /**
     * Product lists keyed 0, 1 and 2, that is, the section number minus 3.
     */
    private SparseArray<ArrayList<BoughtProductObject>> productsBySection = new SparseArray<>();
    /**
     * Paging cursor per section: null for the first request, then the next_start_id of the last
     * page, sent back with the following request.
     */
    private String[] nextStartIds = new String[6];
    /**
     * Starts true so each section may fetch its first page. Once false, loadSection ignores the
     * section and no load-more row is laid out for it.
     */
    private boolean[] hasMoreBySection = new boolean[]{true, true, true, true, true, true};
    /**
     * Set while a request for the section is in flight, so a second tap cannot start a duplicate
     * request before success or error clears it.
     */
    private boolean[] loadingBySection = new boolean[6];
    /**
     * While true, refreshItems appends a footer progress row. The first successful page of any
     * section clears it; errors leave it set.
     */
    private boolean initialLoad = true;

    /**
     * Status filter per section. Coupon section i and product section i + 3 share a status:
     * NotUsed at 0 and 3, Used at 1 and 4, Expired at 2 and 5.
     */
    private final BoughtCouponObject.StatusEnum[] statusFilters = new BoughtCouponObject.StatusEnum[]{
        BoughtCouponObject.StatusEnum.NotUsed,
        BoughtCouponObject.StatusEnum.Used,
        BoughtCouponObject.StatusEnum.Expired,
        BoughtCouponObject.StatusEnum.NotUsed,
        BoughtCouponObject.StatusEnum.Used,
        BoughtCouponObject.StatusEnum.Expired
    };

    /**
     * Position of the footer row, or -1 when it is absent.
     */
    private int footerPosition = -1;

    /**
     * Requests the first page of every section. Each response relays out the whole list when it
     * arrives.
     */
    private void loadAllSections() {
        loadSection(0);
        loadSection(1);
        loadSection(2);
        loadSection(3);
        loadSection(4);
        loadSection(5);
    }

    private void loadSection(final int section) {
        // The range test comes first, so an invalid section such as -1 returns before it is used
        // as an index. Short-circuit evaluation keeps loadingBySection[-1] from ever being read.
        if ((section != 1 && section != 0 && section != 2 && section != 4 && section != 3 && section != 5) || this.loadingBySection[section] || !this.hasMoreBySection[section]) {
            return;
        }
        // The flag is set before the request is made, so a repeated tap on the same load-more row
        // returns at the guard above.
        this.loadingBySection[section] = true;
        // Relays out the rows with unchanged data before the request starts.
        refreshItems();
        // Sections 0-2 hold coupons, sections 3-5 hold products
        if (section < 3) {
            // Sends the section's status and cursor; on the first page the cursor is still null.
            ApiCall<MessengerOutput<GetBoughtCouponListOutput>> couponCall = getApi().getBoughtCouponList(this.statusFilters[section], this.nextStartIds[section], new LoadListener<GetBoughtCouponListOutput>() {

                @Override
                public void onError(Exception e) {
                    // Clearing the flag lets a later tap retry. The cursor and hasMore are left
                    // unchanged, so the retry asks for the same page.
                    loadingBySection[section] = false;
                    BoughtCouponsFragment.this.refreshItems();
                }

                @Override
                public void onDidLoad(GetBoughtCouponListOutput output) {
                    BoughtCouponsFragment.this.loadingBySection[section] = false;
                    // Clearing initialLoad drops the footer row at the next refreshItems.
                    BoughtCouponsFragment.this.initialLoad = false;
                    // Cursor and has-more flag are stored before addCoupons, which relays out the
                    // rows even for an empty page.
                    BoughtCouponsFragment.this.nextStartIds[section] = output.next_start_id;
                    BoughtCouponsFragment.this.hasMoreBySection[section] = output.has_continue;
                    BoughtCouponsFragment.this.addCoupons(section, output.coupons);
                }
            });
            // The API can return a null call; only non-null calls are added to disposables.
            if (couponCall != null) {
                this.disposables.add(couponCall);
            }
        } else {
            // Same flow as the coupon branch, but through the product endpoint, with the result
            // handed to addProducts.
            ApiCall<MessengerOutput<GetBoughtProductListOutput>> productCall = getApi().getBoughtProductList(this.statusFilters[section], this.nextStartIds[section], new LoadListener<GetBoughtProductListOutput>() {
                @Override
                public void onDidLoad(GetBoughtProductListOutput output) {
                    BoughtCouponsFragment.this.loadingBySection[section] = false;
                    BoughtCouponsFragment.this.initialLoad = false;
                    BoughtCouponsFragment.this.nextStartIds[section] = output.next_start_id;
                    BoughtCouponsFragment.this.hasMoreBySection[section] = output.has_continue;
                    // addProducts appends the page under key section - 3 and relays out.
                    BoughtCouponsFragment.this.addProducts(section, output.products);
                }

                @Override
                public void onError(Exception e) {
                    // As with coupons, an error keeps the cursor so the next tap repeats the same
                    // page.
                    loadingBySection[section] = false;
                    BoughtCouponsFragment.this.refreshItems();
                }
            });
            if (productCall != null) {
                this.disposables.add(productCall);
            }
        }
    }

    /**
     * Maps a tapped position to the section whose load-more row it is. Item, header and footer
     * rows leave section at -1, so the call below does nothing.
     */
    private void onListItemClick(View view, int position, float x, float y) {
        // -1 is ignored by loadSection
        int section = -1;
        if (position == loadingPositions[0]) {
            section = 0;
        } else if (position == loadingPositions[1]) {
            section = 1;
        } else if (position == loadingPositions[2]) {
            section = 2;
        } else if (position == loadingPositions[3]) {
            section = 3;
        } else if (position == loadingPositions[4]) {
            section = 4;
        } else if (position == loadingPositions[5]) {
            section = 5;
        }
        loadSection(section);
    }

    /**
     * Holds no data of its own; it reads the fragment's lists and position arrays directly, so it
     * is correct only after refreshItems has run for the current data.
     */
    private class CouponAdapter extends RecyclerListView.RecyclerAdapter {
        private Context context;

        public CouponAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Includes headers, items, load-more rows and the footer.
            return BoughtCouponsFragment.this.itemCount;
        }

        /**
         * Item ranges are tested first, then headers, then load-more rows, then the footer. View
         * types are 0-2 for coupon sections, 10-12 for product sections 3-5, 3 for headers, 4 for
         * load-more rows and 20 for the footer. Example: if section 0 has header 0, items 1-2 and
         * load-more 3, position 2 gives 0 and position 3 gives 4.
         */
        @Override
        public int getItemViewType(int position) {
            if (position >= BoughtCouponsFragment.this.itemStarts[0] && position < BoughtCouponsFragment.this.itemEnds[0]) {
                return 0;
            }
            if (position >= BoughtCouponsFragment.this.itemStarts[1] && position < BoughtCouponsFragment.this.itemEnds[1]) {
                return 1;
            }
            if (position >= BoughtCouponsFragment.this.itemStarts[2] && position < BoughtCouponsFragment.this.itemEnds[2]) {
                return 2;
            }
            if (position >= BoughtCouponsFragment.this.itemStarts[3] && position < BoughtCouponsFragment.this.itemEnds[3]) {
                return 10; // Product
            }
            if (position >= BoughtCouponsFragment.this.itemStarts[4] && position < BoughtCouponsFragment.this.itemEnds[4]) {
                return 11; // Product
            }
            if (position >= BoughtCouponsFragment.this.itemStarts[5] && position < BoughtCouponsFragment.this.itemEnds[5]) {
                return 12; // Product
            }

            if (position == BoughtCouponsFragment.this.headerPositions[1] || position == BoughtCouponsFragment.this.headerPositions[2] || position == BoughtCouponsFragment.this.headerPositions[0] || position == BoughtCouponsFragment.this.headerPositions[4] || position == BoughtCouponsFragment.this.headerPositions[5] || position == BoughtCouponsFragment.this.headerPositions[3]) {
                return 3;
            }
            if (position == BoughtCouponsFragment.this.loadingPositions[1] || position == BoughtCouponsFragment.this.loadingPositions[2] || position == BoughtCouponsFragment.this.loadingPositions[0] || position == BoughtCouponsFragment.this.loadingPositions[4] || position == BoughtCouponsFragment.this.loadingPositions[5] || position == BoughtCouponsFragment.this.loadingPositions[3]) {
                return 4;
            }
            // Any position outside every section and the footer gets -1, which onCreateViewHolder
            // treats like an item type.
            return position == BoughtCouponsFragment.this.footerPosition ? 20 : -1;
        }

        /**
         * Returns false for every position.
         */
        public boolean isSwipeEnabled(int position) {
            return false;
        }

        /**
         * With isSwipeEnabled always false, RecyclerView discards any view whose transient state
         * blocked recycling instead of reusing it.
         */
        @Override
        public boolean onFailedToRecycleView(RecyclerView.ViewHolder viewHolder) {
            return isSwipeEnabled(viewHolder.getAdapterPosition());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // For item types, the list index is the adapter position minus that section's
            // itemStarts entry.
            switch (viewHolder.getItemViewType()) {
                case 0:
                    ((CouponItemView) viewHolder.itemView).setItem(couponsBySection.get(0).get(position - BoughtCouponsFragment.this.itemStarts[0]));
                    return;
                case 1:
                    ((CouponItemView) viewHolder.itemView).setItem(couponsBySection.get(1).get(position - BoughtCouponsFragment.this.itemStarts[1]));
                    return;
                case 2:
                    ((CouponItemView) viewHolder.itemView).setItem(couponsBySection.get(2).get(position - BoughtCouponsFragment.this.itemStarts[2]));
                    return;
                case 3:
                    // The header's section is found by matching the position against
                    // headerPositions. If nothing matches, the title is set to an empty string.
                    LabelView labelTitleView = (LabelView) viewHolder.itemView;
                    int color = 0;
                    int iconRes = 0;
                    String title = "";
                    // Coupon and product headers with the same status share one color and one icon
                    // and differ only in title.
                    if (position == headerPositions[0]) {
                        color = Color.parseColor("#0099C9");
                        title = context.getString(R.string.NotUsedCoupons);
                        iconRes = R.drawable.ic_not_used_coupon;
                    } else if (position == headerPositions[1]) {
                        color = Color.parseColor("#F6A925");
                        title = context.getString(R.string.UsedCoupons);
                        iconRes = R.drawable.ic_used_coupon;
                    } else if (position == headerPositions[2]) {
                        color = Color.parseColor("#BDBDBD");
                        title = context.getString(R.string.ExpiredCoupons);
                        iconRes = R.drawable.ic_expired_coupon;
                    } else if (position == headerPositions[3]) {
                        color = Color.parseColor("#0099C9");
                        title = context.getString(R.string.NotUsedProducts);
                        iconRes = R.drawable.ic_not_used_coupon;
                    } else if (position == headerPositions[4]) {
                        color = Color.parseColor("#F6A925");
                        title = context.getString(R.string.UsedProducts);
                        iconRes = R.drawable.ic_used_coupon;
                    } else if (position == headerPositions[5]) {
                        color = Color.parseColor("#BDBDBD");
                        title = context.getString(R.string.ExpiredProducts);
                        iconRes = R.drawable.ic_expired_coupon;
                    }
                    // Zero means no header matched, so the view keeps whatever color and icon it
                    // already had.
                    if (color != 0) {
                        labelTitleView.setColor(color);
                    }
                    if (iconRes != 0) {
                        labelTitleView.setIcon(this.context, iconRes);
                    }
                    labelTitleView.setTitle(title);
                    return;
                // Load-more rows need no binding; taps on them reach onListItemClick.
                case 4:
                    return;
                // Product types 10-12 read product keys 0-2, offset by itemStarts[3], [4] and [5]
                // respectively.
                case 10:
                    ((CouponItemView) viewHolder.itemView).setProduct(productsBySection.get(0).get(position - BoughtCouponsFragment.this.itemStarts[3]));
                    return;
                case 11:
                    ((CouponItemView) viewHolder.itemView).setProduct(productsBySection.get(1).get(position - BoughtCouponsFragment.this.itemStarts[4]));
                    return;
                case 12:
                    ((CouponItemView) viewHolder.itemView).setProduct(productsBySection.get(2).get(position - BoughtCouponsFragment.this.itemStarts[5]));
                    return;
                default:
                    return;
            }
        }

        @Override 
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            FrameLayout cell;
            switch (viewType) {
                case 3:
                    cell = new LabelView(this.context);
                    break;
                case 20:
                    cell = new ProgressRetryView(this.context);
                    break;
                case 4:
                    cell = new LoadMoreCircleView(this.context);
                    break;
                default:
                    cell = new CouponItemView(this.context);
                    ((CouponItemView) cell).setDelegate(new CouponItemView.CouponItemListener() {
                        @Override
                        public void onCouponDelete(BoughtCouponObject boughtCouponObject) {
                            confirmDeleteCoupon(boughtCouponObject);
                        }

                        @Override
                        public void onProductClick(BoughtProductObject boughtProductObject) {
                            presentFragment(new ProductDetailsFragment(boughtProductObject));
                        }

                        @Override
                        public void onProductDelete(BoughtProductObject boughtProductObject) {
                            confirmDeleteProduct(boughtProductObject);
                        }

                        @Override
                        public void onCouponClick(BoughtCouponObject boughtCouponObject) {
                            presentFragment(new CouponDetailsFragment(boughtCouponObject));
                        }
                    });
                    break;
            }
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(-1, -2);
            // Headers get a 16dp left margin, no right margin and a 16dp bottom margin. All other
            // rows get 16dp on both sides, 4dp on top and 8dp below.
            if (viewType != 3) {
                layoutParams.setMargins(AndroidUtilities.dp(16.0f), AndroidUtilities.dp(4.0f), AndroidUtilities.dp(16.0f), AndroidUtilities.dp(8.0f));
            } else {
                layoutParams.setMargins(AndroidUtilities.dp(16.0f), AndroidUtilities.dp(4.0f), 0, AndroidUtilities.dp(16.0f));
            }
            cell.setLayoutParams(layoutParams);
            return new RecyclerListView.RecyclerViewHolder(cell);
        }
    }

    /**
     * Cancel only dismisses the dialog. OK dismisses it and then sends a reverse request for the
     * coupon's qr_token.
     */
    private void confirmDeleteCoupon(BoughtCouponObject boughtCoupon) {
        // The dialog is built on the activity, as its window needs the activity's token.
        AlertDialog.AlertDialogBuilder alertDialogBuilder = new AlertDialog.AlertDialogBuilder(getParentActivity());
        alertDialogBuilder.setView(ViewFactory.createDualButtonCard(this.context, StringResources.getString(R.string.deleteCoupon), StringResources.getString(R.string.deleteCouponQuestion), StringResources.getString(R.string.cancel), StringResources.getString(R.string.ok), null, new ViewFactory.DualClickListener() {

            @Override
            public void onFirstClick(View view) {
                BoughtCouponsFragment.this.dismissCurrentDialog();
            }

            @Override
            public void onSecondClick(View view) {
                BoughtCouponsFragment.this.dismissCurrentDialog();
                BoughtCouponsFragment.this.getApi().reverseBoughtCoupon(boughtCoupon.qr_token, new LoadListener<ReverseBoughtCouponOutput>() {
                    @Override
                    public void onDidLoad(ReverseBoughtCouponOutput output) {
                        if (output.status == ReverseBoughtCouponOutput.Status.OK) {
                            // On OK, the coupon is removed from the list under key 0 and the rows
                            // are relaid out.
                            couponsBySection.get(0).remove(boughtCoupon);
                            refreshItems();
                        } else if (output.status == ReverseBoughtCouponOutput.Status.Used) {
                            ToastUtils.showShortToast(BoughtCouponsFragment.this.getParentActivity(), BoughtCouponsFragment.this.getParentActivity().getString(R.string.ImpossibleToRemove));
                        }
                    }

                    @Override
                    public void onError(Exception exc) {
                        // A failed request shows a try-again toast and leaves the list unchanged.
                        ToastUtils.showShortToast(BoughtCouponsFragment.this.getParentActivity(), BoughtCouponsFragment.this.getParentActivity().getString(R.string.ErrorTryAgain));
                    }
                });
            }
        }));
        showDialog(alertDialogBuilder.create());
    }

    /**
     * Follows the same flow as confirmDeleteCoupon, sending the product's qr_token to the same
     * reverse endpoint. On OK, the product is removed from the product list under key 0.
     */
    private void confirmDeleteProduct(BoughtProductObject boughtProduct) {
        AlertDialog.AlertDialogBuilder alertDialogBuilder = new AlertDialog.AlertDialogBuilder(getParentActivity());
        alertDialogBuilder.setView(ViewFactory.createDualButtonCard(this.context, StringResources.getString(R.string.deleteProduct), StringResources.getString(R.string.deleteProductQuestion), StringResources.getString(R.string.cancel), StringResources.getString(R.string.ok), null, new ViewFactory.DualClickListener() {

            @Override
            public void onFirstClick(View view) {
                BoughtCouponsFragment.this.dismissCurrentDialog();
            }

            @Override
            public void onSecondClick(View view) {
                BoughtCouponsFragment.this.dismissCurrentDialog();
                BoughtCouponsFragment.this.getApi().reverseBoughtCoupon(boughtProduct.qr_token, new LoadListener<ReverseBoughtCouponOutput>() {
                    @Override
                    public void onDidLoad(ReverseBoughtCouponOutput output) {
                        if (output.status == ReverseBoughtCouponOutput.Status.OK) {
                            productsBySection.get(0).remove(boughtProduct);
                            refreshItems();
                        } else if (output.status == ReverseBoughtCouponOutput.Status.Used) {
                            ToastUtils.showShortToast(BoughtCouponsFragment.this.getParentActivity(), BoughtCouponsFragment.this.getParentActivity().getString(R.string.ImpossibleToRemove));
                        }
                    }

                    @Override
                    public void onError(Exception exc) {
                        ToastUtils.showShortToast(BoughtCouponsFragment.this.getParentActivity(), BoughtCouponsFragment.this.getParentActivity().getString(R.string.ErrorTryAgain));
                    }
                });
            }
        }));
        showDialog(alertDialogBuilder.create());
    }

    /**
     * Appends a page of products to the list for the section and relays out, which also updates
     * the section's load-more row from the hasMore value stored just before.
     */
    private void addProducts(int section, ArrayList<BoughtProductObject> products) {
        // Products for a section are kept under key section - 3.
        ArrayList current = this.productsBySection.get(section - 3);
        ArrayList target = (current == null ? new ArrayList() : current);
        target.addAll(products);
        refreshItems();
    }

    /**
     * Recomputes every position from scratch: all entries are reset to -1, then sections are
     * appended in the order 0, 3, 2, 5, 1, 4. On screen this gives not-used coupons, not-used
     * products, expired coupons, expired products, used coupons, then used products.
     */
    private void refreshItems() {
        this.footerPosition = -1;
        for (int i = 0; i < 6; i++) {
            this.itemStarts[i] = -1;
            this.itemEnds[i] = -1;
            this.headerPositions[i] = -1;
            this.loadingPositions[i] = -1;
        }
        this.itemCount = 0;
        computeSectionLayout(0);
        computeSectionLayout(3);
        computeSectionLayout(2);
        computeSectionLayout(5);
        computeSectionLayout(1);
        computeSectionLayout(4);
        // The footer goes after all sections. Example: with every list empty and initialLoad still
        // true, footerPosition is 0 and itemCount is 1.
        if (this.initialLoad) {
            this.footerPosition = this.itemCount;
            this.itemCount++;
        }
        // Before createView there is no adapter to notify; the counts are read when it is
        // attached.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void addCoupons(int section, ArrayList<BoughtCouponObject> coupons) {
        // A null or empty page adds nothing, but the rows are still relaid out for the ended load.
        if (coupons == null || coupons.isEmpty()) {
            refreshItems();
            return;
        }
        // Appends to the section's existing list, which onFragmentCreate created.
        ArrayList current = this.couponsBySection.get(section);
        ArrayList target = (current == null ? new ArrayList() : current);
        target.addAll(coupons);
        refreshItems();
    }

    @Override
    public View createView(Context context) {
        this.context = context;
        this.actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        this.actionBar.setTitle(StringResources.getString(R.string.coupons));
        if (AndroidUtilities.isTablet()) {
            this.actionBar.setOccupyStatusBar(false);
        }
        this.actionBar.setAllowOverlayTitle(true);
        // Id -1 is the back button, which closes this fragment; other ids are ignored.
        this.actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override 
            public void onItemClick(int id) {
                switch (id) {
                    case -1:
                        BoughtCouponsFragment.this.finishFragment();
                        return;
                    default:
                        return;
                }
            }
        });
        this.adapter = new CouponAdapter(context);
        this.fragmentView = new FrameLayout(context);
        this.fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        RecyclerListView recyclerListView = new RecyclerListView(context);
        recyclerListView.setVerticalScrollBarEnabled(false);
        // Bottom padding with clipToPadding off lets the last row scroll up past the 48dp strip
        // while rows still draw beneath it.
        recyclerListView.setPadding(0, 0, 0, AndroidUtilities.dp(48.0f));
        recyclerListView.setClipToPadding(false);
        recyclerListView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        ((FrameLayout) this.fragmentView).addView(recyclerListView, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT));
        recyclerListView.setAdapter(this.adapter);
        // List taps only matter on load-more rows; item cells report their own taps through the
        // delegate set in onCreateViewHolder.
        recyclerListView.setOnItemClickListener((view, position, x, y) -> {
            onListItemClick(view, position, x, y);
        });
        // Given to the list as its empty view and placed on top with a 90dp bottom margin.
        View emptyView = ViewFactory.createPlaceholder(context, null);
        recyclerListView.setEmptyView(emptyView);
        ((FrameLayout) this.fragmentView).addView(emptyView, LayoutHelper.createFrameWithMargins(-1, -1.0f, Gravity.TOP | Gravity.LEFT, 0.0f, 0.0f, 0.0f, 90.0f));
        return this.fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Appends a section's rows at the current itemCount. Example: starting at 0 with 2 items and
     * more pages left gives header 0, items 1-2 (start 1, end 3), and a load-more row at 3. The
     * next section then starts at 4. This method expects a list to exist under the section's key.
     */
    public void computeSectionLayout(int section) {
        int size;
        if (section < 3) {
            size = this.couponsBySection.get(section).size();
        } else {
            size = this.productsBySection.get(section - 3).size();
        }
        // A non-empty section takes a header row, its items and, while more pages remain, a load-more row
        if (size > 0) {
            int headerPosition = this.itemCount;
            this.itemCount = headerPosition + 1;
            this.headerPositions[section] = headerPosition;
            this.itemStarts[section] = this.itemCount;
            this.itemCount += size;
            this.itemEnds[section] = this.itemCount;
            // The load-more row is laid out only while the section has more pages, so it
            // disappears once the last page's has_continue is false.
            if (this.hasMoreBySection[section]) {
                int loadingPosition = this.itemCount;
                this.itemCount = loadingPosition + 1;
                this.loadingPositions[section] = loadingPosition;
            }
        }
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        // The lists must exist before loadAllSections runs, because loadSection calls
        // refreshItems, which calls size() on every list.
        this.couponsBySection.put(0, new ArrayList());
        this.productsBySection.put(0, new ArrayList());
        this.couponsBySection.put(1, new ArrayList());
        this.productsBySection.put(1, new ArrayList());
        this.couponsBySection.put(2, new ArrayList());
        this.productsBySection.put(2, new ArrayList());
        loadAllSections();
        // Lays out the initial state: all sections empty plus the footer row, because initialLoad
        // is still true.
        refreshItems();
        return true;
    }
}
