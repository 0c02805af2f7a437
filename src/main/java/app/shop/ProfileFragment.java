/*
 * Profile screen for the signed-in employee, with income, employee, store address and info cards
 * under a store selector. createView builds the layout and calls loadAccountInfo, which shows a
 * loading view instead of the scroll while the account request runs and passes the result to
 * showAccountInfo. onResume reloads the data and refreshes the header's store. The overflow menu
 * opens TransactionsFragment or, after a confirmation, logs out; logout restarts at MainActivity
 * whether or not the server call succeeds. Tracked requests are disposed in onDestroy.
 */
package app.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.DialogHelper;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.EmployeeObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.GetAccountInfoOutput;
import ir.alvitia.android.model.api.LogoutOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.ActionBarMenuItem;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.ActionBar.ProgressDialog;
import ir.alvitia.ui.Components.LayoutHelper;

import utils.AndroidUtilities;

import app.coupon.CreditDetailsSheet;
import app.coupon.EmployeeView;
import app.coupon.IncomeCardView;
import app.coupon.InfoCardView;
import app.coupon.ProgressRetryView;
import app.coupon.SellerCardView;
import app.coupon.ShopAddressView;

import network.ApiCall;

public class ProfileFragment extends BaseFragment {


    private EmployeeView employeeView;
    private ShopAddressView storeView;
    private IncomeCardView incomeView;
    private InfoCardView infoView;
    private SellerCardView storeHeaderView;
    private ProgressRetryView loadingView;
    private ScrollView contentScroll;


    /**
     * Needs loadingView and contentScroll, so it can run only after createView has built them.
     * Both callbacks restore the scroll, so after an error the cards keep whatever the last
     * successful load put in them.
     */
    private void loadAccountInfo() {
        loadingView.setVisibility(View.VISIBLE);
        contentScroll.setVisibility(View.GONE);

        ApiCall<MessengerOutput<GetAccountInfoOutput>> request = getApi().getAccountInfo(new LoadListener<GetAccountInfoOutput>() {
            @Override
            public void onDidLoad(GetAccountInfoOutput output) {
                loadingView.setVisibility(View.GONE);
                contentScroll.setVisibility(View.VISIBLE);

                // A null response leaves the cards unchanged while still revealing the scroll.
                if (output != null)
                    showAccountInfo(output);
            }

            @Override
            public void onError(Exception ex) {
                loadingView.setVisibility(View.GONE);
                contentScroll.setVisibility(View.VISIBLE);
            }
        });
        // Tracked requests are disposed in onDestroy, so no callback should touch views
        // after the fragment is gone.
        if (request != null)
            disposables.add(request);
    }


    private void logout(Context context) {
        // Show progress dialog to indicate logout request is in progress
        final ProgressDialog progressDialog = new ProgressDialog(context, 3);
        progressDialog.show();
        // Cannot be cancelled, so the user waits until one of the two callbacks dismisses it.
        progressDialog.setCanCancel(false);

        // Send logout request to server
        getApi().logout(new LoadListener<LogoutOutput>() {
            @Override
            public void onDidLoad(LogoutOutput output) {
                // Hide progress dialog when logout request is complete
                progressDialog.dismiss();

                // Restart from the main activity
                if (ApplicationLoader.currentActivity != null) {
                    // finishAffinity closes every activity in the task, so MainActivity starts on
                    // an empty back stack.
                    ApplicationLoader.currentActivity.finishAffinity();
                    ApplicationLoader.currentActivity.startActivity(new Intent(ApplicationLoader.currentActivity, MainActivity.class));

                }
            }
            @Override
            public void onError(Exception e) {
                // Hide progress dialog when logout request fails
                progressDialog.dismiss();

                // Restart from the main activity even if the request failed
                if (ApplicationLoader.currentActivity != null) {
                    // Same restart as on success: local sign-out does not depend on the server
                    // answering.
                    ApplicationLoader.currentActivity.finishAffinity();
                    ApplicationLoader.currentActivity.startActivity(new Intent(ApplicationLoader.currentActivity, MainActivity.class));

                }
            }
        });
    }
    private void openIncomeDetails() {
        // Tapping the income card opens the income details sheet.
        showDialog(new CreditDetailsSheet(getParentActivity(), CreditDetailsSheet.INCOME_TYPE));
    }

    private void confirmLogout() {
        // The activity is captured once and used for both the confirmation dialog and the progress
        // dialog in logout.
        final Context context = getParentActivity();

        DialogHelper.showConfirmDialog(context,
                "خروج از حساب کاربری",
                "آیا می خواهید از حساب کاربری خود خارج شوید؟",
                () -> logout(context));


    }

    @Override
    public void onResume() {
        super.onResume();

        loadAccountInfo();
        // The header exists only after createView, so it is null-checked here.
        if (storeHeaderView != null) {
            storeHeaderView.setStore(getApi().getCurrentStore());
        }
    }

    /**
     * The income card is shown only when show_income is set. The store address and employee cards
     * are refreshed on every call. This method never touches infoView.
     */
    public void showAccountInfo(GetAccountInfoOutput output) {
        final EmployeeObject employee = output.employee;



        // Income
        if (output.show_income) {
            incomeView.setData(output.income);
            incomeView.setVisibility(View.VISIBLE);
        } else {
            incomeView.setVisibility(View.GONE);
        }

        // Shop info
        storeView.setData(output.employee_store);

        // The employee card is given the store as well as the employee.
        employeeView.bind(employee, output.employee_store);


    }

    @Override

    public View createView(Context context) {

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));

        actionBar.setTitle(getContext().getResources().getString(R.string.profile));
        if (AndroidUtilities.isTablet())
            actionBar.setOccupyStatusBar(false);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == 10) {
                    confirmLogout();
                }else if (id == 11) {
                    ProfileFragment.this.presentFragment(new TransactionsFragment());

                }
            }
        });

        // The overflow button that holds the transactions and logout sub-items.
        ActionBarMenuItem item = actionBar.createMenu().addItem(1, R.drawable.ic_more);
        item.addSubItem(11,R.drawable.ic_transactions_gray,"تراکنش ها",ThemeColors.getColor("dialogTextGray2"));
        item.addSubItem(10, R.drawable.ic_logout,  context.getString(R.string.logout), Color.parseColor("#E74B50"));
        // Logout is drawn in red to set it apart from the other items.
        item.showSubItem(10);


        // Content scroll
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The 54 dp top padding matches the store header's 54 dp top margin below, so the cards
        // start at the same offset as the header drawn over them.
        layout.setPadding(0, AndroidUtilities.dp(54), 0, 0);
        {
            // Store selector
            storeHeaderView = ViewFactory.createStoreSelector(context);
            ((FrameLayout) fragmentView).addView(storeHeaderView, LayoutHelper.createLayout(-1, -2));
            ((FrameLayout.LayoutParams) storeHeaderView.getLayoutParams()).topMargin = AndroidUtilities.dp(54);

            // Income section
            incomeView = new IncomeCardView(context);
            incomeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openIncomeDetails();
                }
            });

            // Shop info section
            employeeView = new EmployeeView(context);
            storeView  = new ShopAddressView(context);

            // Info section
            infoView = new InfoCardView(context);

            // Only the income card uses statusBarHeight as its top margin; the cards below it use
            // 0.
            layout.addView(incomeView, LayoutHelper.createLayoutWithMargins(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, AndroidUtilities.dp(8), AndroidUtilities.statusBarHeight, AndroidUtilities.dp(8), AndroidUtilities.dp(8)));
            layout.addView(employeeView, LayoutHelper.createLayoutWithMargins(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), AndroidUtilities.dp(8)));
            layout.addView(storeView, LayoutHelper.createLayoutWithMargins(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), AndroidUtilities.dp(8)));
            layout.addView(infoView, LayoutHelper.createLayoutWithMargins(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), AndroidUtilities.dp(8)));
        }
        contentScroll = new ScrollView(context);
        contentScroll.addView(layout, LayoutHelper.createLayout(-1, -2));


        // Loading view
        loadingView = new ProgressRetryView(context);
        ((FrameLayout) fragmentView).addView(loadingView, LayoutHelper.createLayoutWithMargins(-2, -2, Gravity.CENTER, 0, 0, 0, 0));

        ((FrameLayout) fragmentView).addView(contentScroll, LayoutHelper.createLayoutWithMargins(-1, -1, Gravity.TOP, 0, 0, 0, 0));
        // The scroll is added last, so the store header is brought back over it.
        storeHeaderView.bringToFront();

        // The first load; later reloads come from onResume.
        loadAccountInfo();


        return fragmentView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Requests that are still running are cancelled here, so their callbacks cannot touch
        // views after the fragment is gone.
        disposables.dispose();
    }
}
