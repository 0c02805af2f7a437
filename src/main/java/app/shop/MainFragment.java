/*
 * Builds the home screen as one vertical list whose row positions are stored in index fields and
 * recomputed whenever data or the loading state changes. onStart starts two requests through
 * getApi(), one for main info and one for categories. Their callbacks call refreshInfo, which
 * reruns rebuildRows and updates the floating cart button from the API's cached main info.
 * MainAdapter compares each position with those index fields to pick a view type, then binds the
 * balance card, the profile and shop rows, the category grid rows and the action buttons, each of
 * which opens another fragment. Once the list has drawn with its rows laid out, a guided tour
 * starts over the balance card and two action buttons, and pending requests are kept in a
 * CompositeDisposable that onDestroy disposes.
 */
package app.shop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.marketqr.customer.R;
import ir.alvitia.android.api.ApiClient;
import ir.alvitia.android.helper.DialogHelper;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.model.CategoryObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MainInfo;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.GetCategoriesOutput;
import ir.alvitia.android.model.api.GetMainInfoOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.RecyclerListView;

import app.coupon.ActionButtonsView;
import app.coupon.CartHeaderView;
import app.coupon.CategoryGridView;
import app.coupon.CreditCardView;
import app.coupon.CreditDetailsSheet;
import app.coupon.KeyValueRowView;
import app.coupon.MenuCardView;
import app.coupon.ProgressRetryView;
import shop.StoreListFragment;

import theme.ThemeColors;
import utils.AndroidUtilities;
import utils.StringResources;
import network.ApiCall;
import io.reactivex.disposables.CompositeDisposable;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.util.ArrayList;

public class MainFragment extends BaseFragment {
    /**
     * Collects the requests started in loadMainInfo so that onDestroy can dispose them together.
     */
    private CompositeDisposable disposables=new CompositeDisposable();
    private RecyclerListView recyclerView;
    private MainAdapter adapter;
    private CartHeaderView cartButton;
    /**
     * Number of category cells per grid row and of buttons per action row; it sets both how many
     * category rows there are and how cells are indexed in onBindViewHolder.
     */
    private int spanCount = 2;
    /**
     * The row indices below are rebuilt by rebuildRows; -1 means the row is absent, and no adapter
     * position can equal it.
     */
    private int rowCount;
    private int categoryStartRow;
    /**
     * Exclusive end: the grid rows run from categoryStartRow up to categoryEndRow - 1.
     */
    private int categoryEndRow;
    private int purchaseActionsRow;
    private int storeActionsRow;
    private int loadingRow;
    private int shopRow;
    private int balanceRow;
    private int profileRow;
    private int supportRow;
    /**
     * Set from the start of loadMainInfo until the main-info callback returns; while it is set,
     * the list shows only the progress row and the cart button stays hidden.
     */
    private boolean loading = false;
    /**
     * Keeps showShowcase from starting a second tour in this fragment instance once one has
     * started.
     */
    private boolean showcaseShown=false;
    /**
     * Null until the categories request succeeds; a failed request leaves it unchanged, so the
     * grid rows are simply absent.
     */
    private ArrayList<CategoryObject> categories;

    public MainFragment() {
        fragmentTag="MainFragment";
    }

    private void loadMainInfo() {
        // A call made while main info is still loading is ignored, so repeated onStart calls do
        // not start duplicate main-info requests.
        if (loading) {
            return;
        }
        cartButton.setVisibility(View.GONE);
        loading = true;
        // Rebuilding the rows now, with loading set, collapses the list to the single progress row
        // until a callback clears the flag.
        refreshInfo();
        ApiCall<MessengerOutput<GetMainInfoOutput>> call = this.getApi().getMainInfo(
                new LoadListener<MainInfo>() {
                    @Override
                    public void onDidLoad(MainInfo result) {
                        // The result is not read here; refreshInfo and the adapter take the
                        // balance, name, city and cart count from getApi().mainInfo.
                        loading = false;
                        refreshInfo();
                    }

                    @Override
                    public void onError(Exception e) {
                        // On failure the list still leaves the loading state and shows the normal
                        // rows, bound with whatever mainInfo already holds.
                        DialogHelper.showMessage(getContext(),
                                StringResources.getString(R.string.FailedToLoadMainInfo));

                        loading = false;
                        refreshInfo();
                    }
                });
        if (call != null) {
            loading = true;
            disposables.add(call);
        }
        // The categories request runs alongside main info and never touches the loading flag; if
        // it finishes first, the categories are kept and appear once loading ends.
        ApiCall<MessengerOutput<GetCategoriesOutput>> categoriesCall = getApi().getCategories(
                new LoadListener<GetCategoriesOutput>() {
                    @Override
                    public void onDidLoad(GetCategoriesOutput result) {
                        categories = result.categories;
                        refreshInfo();
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
        disposables.add(categoriesCall);
    }

    private void onItemClick(View view, int position, float x, float y) {
        // Only the shop and profile rows react, which are the same positions that
        // isPositionEnabled reports as enabled.
        if (position == shopRow) {
            presentFragment(new StoreListFragment(1));
        } else if (position == profileRow) {
            presentFragment(new AccountFragment());
        }
    }

    private void onCartClick(View view) {
        presentFragment(new CartFragment());
    }

    private void openWallet() {
        showDialog(new CreditDetailsSheet(getContext(),CreditDetailsSheet.BALANCE_TYPE));
    }

    private void updateCartBadge(int count) {
        if (cartButton != null) {
            // The button shows only when loading is over and the cart is not empty; a count of 3
            // during loading keeps it hidden, but the count is still set.
            cartButton.setVisibility((!loading && count > 0) ? View.VISIBLE : View.GONE);
            cartButton.setCount(count);
        }
    }

    // Guided tour of the balance card and the action buttons, shown once per sequence id.
    public void showShowcase() {
        // Each early return leaves showcaseShown false, so the next draw of the list, which calls
        // this again while not loading, tries once more.
        if(loading || recyclerView==null )
            return;
        if(adapter.getItemCount()==0)
            return;
        if(showcaseShown)
            return;

        // The sequence id joins a fixed prefix with the current auth token, so the library keeps
        // its once-per-id record separately for each token.
        String id = "1.2.2"  + ApiClient.getInstance().authToken;

        MaterialShowcaseSequence showcaseSequence = new MaterialShowcaseSequence(getParentActivity(),id);

        ShowcaseConfig showcaseConfig = new ShowcaseConfig();
        showcaseConfig.setDelay(100);
        showcaseSequence.setConfig(showcaseConfig);

        // Holders exist only for rows that are currently laid out; if the balance card is not on
        // screen, nothing starts.
        RecyclerView.ViewHolder holder =  recyclerView.findViewHolderForAdapterPosition(balanceRow);
        if(holder==null)
            return;

        if (holder.itemView instanceof CreditCardView) {
            CreditCardView cardView=(CreditCardView)holder.itemView;
            // The balance card steps come first, the credit amount and then the token button.
            showcaseSequence.addSequenceItem(cardView.creditAmount,
                    "در این قسمت میزان موجودی اعتبار یارانه ای خود را مشاهده کنید",
            "بعدی");
            showcaseSequence.addSequenceItem(cardView.tokenButton,
                "با دریافت رمز خرید، در هنگام خرید از فروشگاه می توانید از اعتبار یارانه ای خود استفاده کنید ",
                    "بعدی");
        }

        // The tour stops without starting if any of the three target rows has no holder, even when
        // earlier steps were already added; a later draw builds a fresh sequence from scratch.
        holder=  recyclerView.findViewHolderForAdapterPosition(purchaseActionsRow);
        if(holder==null)
            return;

        if (holder.itemView instanceof ActionButtonsView) {
            ActionButtonsView buttonsView=(ActionButtonsView)holder.itemView;
            // Button 0 of the purchase row is the one that onBindViewHolder wires to
            // BoughtOrdersFragment.
            showcaseSequence.addSequenceItem(buttonsView.buttons[0],
                    "با استفاده از این بخش سوابق خرید در فروشگاه های طرح یار را مشاهده کنید",
                    "بعدی");
        }

        holder=  recyclerView.findViewHolderForAdapterPosition(storeActionsRow);
        if(holder==null)
            return;

        if (holder.itemView instanceof ActionButtonsView) {
            ActionButtonsView buttonsView=(ActionButtonsView)holder.itemView;
            // Button 1 of the store row is the one wired to StoreListFragment, and its step
            // carries a different button label from the earlier steps.
            showcaseSequence.addSequenceItem(buttonsView.buttons[1],
                    "لیست فروشگاههای طرح یار را در این بخش مشاهده کنید",
                    "متوجه شدم");
        }

        showcaseSequence.start();
        // The flag is set only after start, so none of the early returns above prevents a later
        // attempt.
        showcaseShown=true;
    }

    private void refreshInfo() {
        rebuildRows();

        // The cart count comes from the API's cached main info; while that is null, the badge is
        // left as it was.
        MainInfo info = getApi().mainInfo;
        if (info != null) {
            updateCartBadge(info.itemCartCount);
        }
    }

    private void rebuildRows() {
        // Every index is reset to -1 first, so a row dropped by this pass cannot keep matching an
        // old position.
        categoryStartRow = -1;
        categoryEndRow = -1;
        rowCount = 0;
        shopRow= -1;
        profileRow =-1;

        purchaseActionsRow = -1;
        storeActionsRow = -1;

        loadingRow = -1;
        supportRow = -1;
        balanceRow = -1;
        // While loading, only a progress row is shown.
        if (loading) {
            // While loading, the layout is a single row at position 0. Otherwise it has the rows
            // profile, shop, balance, purchase actions and store actions at positions 0 to 4, then one
            // grid row for each spanCount categories, then the support row.
            loadingRow = rowCount++;
        } else {
            profileRow = rowCount++;
            shopRow = rowCount++;
            balanceRow = rowCount++;
            purchaseActionsRow = rowCount++;
            storeActionsRow = rowCount++;
            if (categories != null && !categories.isEmpty()) {
                categoryStartRow = rowCount;
                // Ceiling division of categories by spanCount: 5 categories with spanCount 2 give
                // (5 + 1) / 2 = 3 grid rows at positions 5 to 7, with categoryEndRow 8, supportRow
                // 8 and rowCount 9; with no categories, supportRow is 5 and rowCount 6.
                rowCount += (categories.size() + spanCount - 1) / spanCount;
                categoryEndRow = rowCount;
            }
            supportRow = rowCount++;
        }
        if (adapter != null) {
            // Until createView sets the adapter, a rebuild only updates the indices.
            adapter.notifyDataSetChanged();
            // The rows were just rebuilt, so the tour is tried right away; showShowcase itself
            // returns while loading or before the holders are laid out.
            showShowcase();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reloads main info and categories, except that a main-info load already in
        // progress is not repeated.
        loadMainInfo();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(StringResources.getString(R.string.cuoponName));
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

        ImageView imageView = new ImageView(context);
        ImageLoader.loadResourceFitCenter(context, imageView, R.drawable.ic_launcher_image);
        actionBar.getTitleContainer().addView(imageView, LayoutHelper.createWithMargins(40, 40, Gravity.LEFT|Gravity.CENTER_VERTICAL,8,0,0,0));


        adapter = new MainAdapter(context);

        fragmentView = new FrameLayout(context);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));

        recyclerView = new RecyclerListView(context) {

                @Override
                protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
            }

            @Override
            public void onDraw(Canvas c) {
                // Every draw of the list retries the tour once loading is over, because the
                // holders it needs exist only after layout; showcaseShown stops it after the first
                // start.
                super.onDraw(c);
                if(!loading)
                    showShowcase();
            }

        };
        recyclerView.setVerticalScrollBarEnabled(false);
        // With clipToPadding off, rows scroll through the padding instead of being cut at it, so
        // the last row can end 56 dp above the bottom edge, where the cart button sits when shown.
        recyclerView.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(56));
        recyclerView.setClipToPadding(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        frameLayout.addView(recyclerView, LayoutHelper.createFrameWithGravity(-1, -1, Gravity.TOP | Gravity.LEFT));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(this::onItemClick);

        cartButton = new CartHeaderView(context);
        // The button is added after the list and brought to the front so that it overlays the
        // list's bottom edge; it stays hidden until updateCartBadge sees a non-empty cart outside
        // loading.
        frameLayout.addView(cartButton, LayoutHelper.createFrameWithGravity(-1, -2, Gravity.BOTTOM));
        cartButton.bringToFront();
        cartButton.setVisibility(View.GONE);
        cartButton.setOnClickListener(this::onCartClick);

        return fragmentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adapter != null) {
            // Rebinding every row lets the rows redraw under the new configuration.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows and refreshes the badge from the cached main info without starting a
        // request.
        refreshInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the requests that loadMainInfo registered.
        if(disposables!=null)
            disposables.dispose();
    }

    /**
     * Creates row views by the type that getItemViewType picks and fills them from
     * getApi().mainInfo, the categories list and the enclosing fragment's row indices.
     */
    private class MainAdapter extends RecyclerListView.RecyclerAdapter {
        private Context context;

        public MainAdapter(Context context) {
            this.context = context;
        }

        public boolean isPositionEnabled(int position) {
            // Only the profile and shop rows take row clicks; the other rows carry their own
            // buttons or delegates.
            return position == shopRow || position == profileRow;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return isPositionEnabled(holder.getAdapterPosition());
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            // The checks run in this order. The category range test is false for every position
            // when both bounds are -1, and while loading only loadingRow is non-negative, so
            // position 0 maps to type 3.
            if (position == shopRow || position == profileRow) {
                return 1;
            } else if (position == balanceRow) {
                return 0;
            } else if (position >= categoryStartRow && position < categoryEndRow) {
                return 2;
            } else if (position == loadingRow) {
                return 3;
            }  else if (position == supportRow) {
                return 4;
            } else if (position == purchaseActionsRow || position==storeActionsRow) {
                return 5;
            }
            // A position matching no row falls back to the balance card type.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 1:
                    view = new KeyValueRowView(context);
                    break;
                case 2:
                    CategoryGridView gridView = new CategoryGridView(context, spanCount);
                    // Tapping a cell opens the items of that category.
                    gridView.setDelegate(new CategoryGridView.CategoryGridDelegate() {
                        @Override
                        public void onItemSelected(CategoryGridView parent, int position, CategoryObject item, int childY) {
                            presentFragment(new CategoryItemsFragment(item));
                        }
                    });
                    view = gridView;
                    RecyclerView.LayoutParams gridLayoutParams = new RecyclerView.LayoutParams(-1, -2);
                    gridLayoutParams.setMargins(AndroidUtilities.dp(12f), AndroidUtilities.dp(4f), AndroidUtilities.dp(12f), AndroidUtilities.dp(4f));
                    view.setLayoutParams(gridLayoutParams);
                    break;
                case 3:
                    view = new ProgressRetryView(getContext());
                    break;
                case 4:
                    view = new MenuCardView(getContext());
                    ((MenuCardView) view).setDelegate(new MenuCardView.MenuListener(){
                        @Override
                        public void onSelect(int index) {
                            // Menu index 0 opens orders, 1 opens bought orders and 2 opens the
                            // store list; any other index does nothing.
                            if(index==0)
                                presentFragment(new OrdersFragment());
                             else if(index==1)
                                presentFragment(new BoughtOrdersFragment());
                            else if(index==2)
                                presentFragment(new StoreListFragment(1));
                        }
                    });
                    break;
                case 5:
                    // Types 2 and 5 set 12 dp side margins themselves, which is why the shared 16
                    // dp margins below skip them.
                    view = new ActionButtonsView(context,spanCount);
                    RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(-1, -2);
                    int dp = AndroidUtilities.dp(4f);
                    int dpHor = AndroidUtilities.dp(12f);
                    layoutParams.setMargins(dpHor, dp, dpHor, dp);
                    view.setLayoutParams(layoutParams);
                    break;
                case 0:
                default:
                    view = new CreditCardView(context);
                    // The card itself takes no clicks; its token and details controls report
                    // through the delegate instead.
                    view.setClickable(false);
                    ((CreditCardView)view).setDelegate(new CreditCardView.CreditCardDelegate() {
                        @Override
                        public void onTokenClicked() {
                            presentFragment(new OrdersFragment());
                        }

                        @Override
                        public void onDetailsClicked() {
                            openWallet();
                        }
                    });

                    break;

            }
            RecyclerView.LayoutParams layoutParams;
            if (viewType != 2 && viewType!=5) {
                layoutParams = new RecyclerView.LayoutParams(-1, -2);
                int margin = AndroidUtilities.dp(16f);
                layoutParams.setMargins(margin, AndroidUtilities.dp(4f), margin, AndroidUtilities.dp(4f));
                view.setLayoutParams(layoutParams);
            }
            return new RecyclerListView.RecyclerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            MainInfo info;
            switch (holder.getItemViewType()) {
                case 0:
                    // If main info has not loaded yet, the card keeps whatever it showed before.
                    info = getApi().mainInfo;
                    if (info != null) {
                        CreditCardView cardView = (CreditCardView) holder.itemView;
                        cardView.updateCredit(info.totalBalance, info.remainBalance);
                    }
                    break;
                case 2:
                    CategoryGridView gridView = (CategoryGridView) holder.itemView;
                    // First category for this row: with spanCount 2 and categoryStartRow 5,
                    // position 7 gives (7 - 5) * 2 = 4, so the cells take indices 4 and 5; with 5
                    // categories, index 5 is past the end and that cell gets null.
                    int first = (position - categoryStartRow) * spanCount;
                    // Only the first grid row is flagged.
                    gridView.setIsFirst(position == categoryStartRow);
                    for (int a = 0; a < spanCount; a++) {
                        gridView.setItem(a, first + a, first + a < categories.size() ? categories.get(first + a) : null);
                    }
                    break;
                case 1:
                    info = getApi().mainInfo;
                    // Without main info the row stays unbound.
                    if (info != null) {
                        KeyValueRowView view = (KeyValueRowView) holder.itemView;
                        if (position == profileRow) {
                            // The profile row shows the name from main info, and the shop row
                            // shows the city.
                            view.bind(StringResources.getString(R.string.profile), info.name,
                                    R.drawable.coupon_ic_profile_circle, false);
                        } else if (position == shopRow) {
                            view.bind(StringResources.getString(R.string.shop), info.city,
                                    R.drawable.coupon_ic_shop, false);
                        }
                    }
                    break;
                case 5:
                    ActionButtonsView view=(ActionButtonsView)holder.itemView;
                    // Both action rows share type 5 and differ only in the buttons set here: the
                    // purchase row opens bought orders and wallet transactions, and the store row
                    // opens CategoryFragment and the store list.
                    if(position==purchaseActionsRow) {
                        view.setButton(
                           0, "سوابق خرید", R.drawable.coupon_ic_archive,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        presentFragment(new BoughtOrdersFragment());
                                    }
                                });
                        view.setButton(
                                1, StringResources.getString(R.string.transactions), R.drawable.ic_transactions,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        presentFragment(new WalletTransactionsFragment());
                                    }
                                });
                    } else if(position==storeActionsRow) {
                        view.setButton(
                                0, StringResources.getString(R.string.coupon), R.drawable.coupon_ic_coupon,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        presentFragment(new CategoryFragment());
                                    }
                                });
                        view.setButton(
                                1, StringResources.getString(R.string.stores), R.drawable.coupon_ic_shop,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        presentFragment(new StoreListFragment(1));
                                    }
                                });
                    }
                    break;
            }
        }
    }
}
