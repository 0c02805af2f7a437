/*
 * Shows the user's token followed by their open orders and keeps both current by polling.
 * loadUserToken fetches the token and hands it to the API object. On success it calls loadOrders
 * and queues the next poll after refreshIntervalMs through scheduleRefresh. A failed fetch also
 * queues a poll, so polling goes on until onPause cancels it. onStart sets needsRefresh, which
 * makes updateRows show a single progress or retry row until a token arrives. After that the list
 * is the token row plus one row per order, and rows are rebuilt when the token string or the order
 * list changes.
 */
package app.shop;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.coupon.OrderFactorView;
import app.coupon.ProgressRetryView;
import app.coupon.UserTokenView;

import theme.ThemeColors;

import ir.marketqr.customer.R;
import io.reactivex.disposables.Disposable;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.GetTokenOrdersInput;
import ir.alvitia.android.model.api.GetTokenOrdersOutput;
import ir.alvitia.android.model.api.GetUserTokenOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.RecyclerListView;

import utils.AndroidUtilities;
import utils.StringResources;

public class OrdersFragment extends BaseFragment {
    private RecyclerListView list;
    private OrdersAdapter adapter;
    private GetUserTokenOutput userToken;
    private GetTokenOrdersOutput orders;
    private int itemCount;
    private int tokenRow;
    private int loadingRow;
    private int firstOrderRow;
    private int endOrderRow;
    /**
     * True from onStart until a token load succeeds. While it is set, a running or failed token
     * load replaces the whole list with the progress/retry row.
     */
    private boolean needsRefresh = true;
    /**
     * Delay before each queued poll, passed to runOnUIThread.
     */
    private int refreshIntervalMs = 5000;
    private boolean loadingUserToken = false;
    private boolean loadingOrders = false;
    private boolean userTokenFailed = false;

    /**
     * The poll currently queued, kept so cancelRefresh can remove it.
     */
    Runnable refreshTask;
    /**
     * Latest token request, disposed in onPause.
     */
    private Disposable userTokenCall;

    /**
     * Fetches open orders, passing null for the second filter, unless a fetch is already running.
     * The list is rebuilt only when the answer differs by equals from the held orders, so an
     * unchanged poll result causes no redraw. An error just rebuilds the rows with the orders
     * already held.
     */
    private void loadOrders() {
        if (loadingOrders)
            return;
        loadingOrders = true;
        var call = getApi().getTokenOrders(GetTokenOrdersInput.StateEnum.Open, null, new LoadListener<GetTokenOrdersOutput>() {
            @Override
            public void onDidLoad(GetTokenOrdersOutput item) {
                loadingOrders = false;
                if (orders == null || !orders.equals(item)) {
                    orders = item;
                    updateRows();
                }
            }

            @Override
            public void onError(Exception exp) {
                loadingOrders = false;
                updateRows();
            }

        });
        if (call != null) {
            disposables.add(call);
        }
    }

    /**
     * Starts one token request at a time; a call made while one runs is dropped. The failed flag
     * is cleared first so the row shows progress rather than the retry button. Rows are rebuilt
     * here only when needsRefresh makes that row visible.
     */
    private void loadUserToken() {
        if (loadingUserToken)
            return;
        loadingUserToken = true;
        userTokenFailed = false;
        if (needsRefresh) {
            updateRows();
        }
        var call = getApi().getUserToken(new LoadListener<GetUserTokenOutput>() {
            @Override
            public void onDidLoad(GetUserTokenOutput item) {
                needsRefresh = false;
                loadingUserToken = false;
                userTokenFailed = false;
                getApi().handleUserToken(item);
                // Rows are rebuilt when no token is held, when either token string is null, or
                // when the strings differ; an identical token keeps the current rows.
                if (userToken == null || userToken.user_token == null || item == null || !userToken.user_token.equals(item.user_token)) {
                    userToken = item;
                    updateRows();
                }
                // Orders are fetched after every successful token load, and the next poll is
                // queued here, so each poll follows the answer to the previous one.
                loadOrders();
                scheduleRefresh();
            }

            @Override
            public void onError(Exception exp) {
                loadingUserToken = false;
                userTokenFailed = true;
                updateRows();
                // Polling continues after a failure, so a later poll can replace the retry row
                // with progress and then the token.
                scheduleRefresh();
            }
        });
        if (call != null) {
            userTokenCall = call;
            disposables.add(call);
        }
    }

    private void refreshUserToken() {
        loadUserToken();
    }

    /**
     * Cancels any queued poll before queuing a new one, so at most one poll waits at a time; the
     * poll runs loadUserToken after refreshIntervalMs.
     */
    private void scheduleRefresh() {
        cancelRefresh();
        refreshTask = () -> refreshUserToken();
        AndroidUtilities.runOnUIThread(refreshTask, refreshIntervalMs);
    }

    private void cancelRefresh() {
        if (refreshTask != null) {
            AndroidUtilities.cancelRunOnUIThread(refreshTask);
        }
    }

    /**
     * Example: with needsRefresh set and the token loading, loadingRow is 0 and itemCount is 1.
     * Once a token is in, 2 orders give tokenRow 0, firstOrderRow 1, endOrderRow 3 (exclusive) and
     * itemCount 3. With no orders, only the token row remains.
     */
    private void updateRows() {
        tokenRow = -1;
        loadingRow = -1;
        firstOrderRow = -1;
        endOrderRow = -1;
        itemCount = 0;

        if ((loadingUserToken || userTokenFailed) && needsRefresh) {
            loadingRow = itemCount++;
        } else {
            tokenRow = itemCount++;
            if (orders != null && orders.orders != null && orders.orders.size() > 0) {
                firstOrderRow = itemCount;
                itemCount += orders.orders.size();
                endOrderRow = itemCount;
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start shows the progress row again until a token load succeeds, and queues the
        // first poll.
        needsRefresh = true;
        scheduleRefresh();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle(StringResources.getString(R.string.userToken));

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
        adapter = new OrdersAdapter(context);

        // Initialize the main UI
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        {
            list = new RecyclerListView(context);
            list.setVerticalScrollBarEnabled(false);

            // Set up layout manager
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            list.setLayoutManager(linearLayoutManager);

            // Set up adapter
            frameLayout.addView(list, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT));
            list.setAdapter(adapter);
            list.setPadding(0, 0, 0, AndroidUtilities.dp(64));
            list.setClipToPadding(false);

            list.setOnItemClickListener(OrdersFragment::onOrderItemClick);
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads the token at once rather than waiting for the first poll queued by onStart.
        loadUserToken();
        updateRows();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The poll is stopped while paused, with a token request still on its way, whose answer
        // would queue the next poll. It restarts through onStart/onResume.
        cancelRefresh();
        if (userTokenCall != null) {
            userTokenCall.dispose();
        }
        // Reset here so a request disposed before answering cannot leave the guard set and block
        // loadUserToken after the next resume.
        loadingUserToken = false;
    }

    private static void onOrderItemClick(View view, int position, float x, float y) {
    }

    /**
     * Row types: 0 is the token, 3 is progress/retry and 4 is an order. No row is enabled for
     * clicks.
     */
    private class OrdersAdapter extends RecyclerListView.RecyclerAdapter {

        private Context context;

        public OrdersAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return isSelectable(holder.getAdapterPosition());
        }

        public boolean isSelectable(int position) {
            return false;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0: {
                    UserTokenView view = (UserTokenView) holder.itemView;
                    if (userToken != null) {
                        view.setItem(userToken);
                    } else {
                        view.reset();
                    }
                    break;
                }
                case 3: {// loading
                    // The retry delegate is attached only when the token load failed and no load
                    // is running; while loading, the view only shows progress.
                    if (position == loadingRow) {
                        ProgressRetryView view = (ProgressRetryView) holder.itemView;
                        if (loadingUserToken) {
                            view.showProgress();
                        } else {
                            if (userTokenFailed) {
                                view.showRetry();
                                view.setDelegate(new ProgressRetryView.RetryDelegate() {
                                    @Override
                                    public void onRetry() {
                                        loadUserToken();
                                    }
                                });
                            }
                        }
                    }
                    break;
                }
                case 4: {// order
                    OrderFactorView view = (OrderFactorView) holder.itemView;
                    if (orders != null && orders.orders != null) {
                        // Position minus firstOrderRow gives the order index; for example,
                        // position 2 with firstOrderRow 1 is the second order.
                        view.setItem(orders.orders.get(position - firstOrderRow));
                    } else {
                        view.clear();
                    }
                }
                break;
            }
        }

        private void onRetryClick(View view) {
            loadUserToken();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == tokenRow) return 0;
            if (position == loadingRow) return 3;
            if (position >= firstOrderRow && position < endOrderRow) return 4;
            // Any position outside the known rows falls back to the token type.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 3: // loading or retry to load
                    view = new ProgressRetryView(getParentActivity());
                    break;
                case 4: // order
                    view = new OrderFactorView(context);
                    break;
                default: {
                    UserTokenView tokenView = new UserTokenView(context);
                    // The token view's resend button requests the token again through
                    // loadUserToken, the same path as the retry row.
                    tokenView.resendButton.setOnClickListener(this::onRetryClick);
                    view = tokenView;
                    break;
                }
            }

            ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            params.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(8),
                    AndroidUtilities.dp(16), AndroidUtilities.dp(8));
            view.setLayoutParams(params);

            return new RecyclerListView.RecyclerViewHolder(view);
        }
    }
}
