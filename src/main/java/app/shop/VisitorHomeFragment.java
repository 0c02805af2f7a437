/*
 * Shows a visitor's home screen with two actions, adding a store and listing stores, each of which
 * opens its own fragment, plus a logout item in the action bar. Logout goes through a confirm
 * dialog, then an API call behind a progress dialog the user cannot cancel. On success the task is
 * finished and the main activity started again; on error a toast asks the user to try again.
 */
package app.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.DialogHelper;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.LogoutOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.ActionBar.ProgressDialog;
import ir.alvitia.ui.Components.LayoutHelper;

import utils.AndroidUtilities;
import shop.StoreAddFragment;
import shop.StoreListFragment;

public class VisitorHomeFragment extends BaseFragment {
    private TextView addStoreButton;
    private TextView storeListButton;

    private void onAddStoreClick(View v) {
        presentFragment(new StoreAddFragment());
    }

    private void onStoreListClick(View v) {
        presentFragment(new StoreListFragment(0));
    }

    /**
     * The dialog is dismissed in both callbacks, so neither outcome leaves it on screen.
     */
    private void performLogout(Context context) {
        final ProgressDialog progressDialog = new ProgressDialog(context, 3);
        progressDialog.show();
        progressDialog.setCanCancel(false);
        getApi().logout(new LoadListener<LogoutOutput>() {
            @Override
            public void onDidLoad(LogoutOutput outputModel) {
                progressDialog.dismiss();
                // Checked because the callback fires after an asynchronous request, when no
                // activity may be current. finishAffinity closes the whole task before the main
                // activity starts fresh.
                if (ApplicationLoader.currentActivity != null) {
                    ApplicationLoader.currentActivity.finishAffinity();
                    ApplicationLoader.currentActivity.startActivity(new Intent(ApplicationLoader.currentActivity, MainActivity.class));
                }
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                ToastUtils.showShortToast(getParentActivity(), getParentActivity().getString(R.string.ErrorTryAgain));
            }
        });
    }

    private void confirmLogout() {
        Context context = getParentActivity();
        // The title and message are fixed strings rather than resources. The captured context
        // means the confirm action logs out with the same activity that showed the dialog.
        DialogHelper.showConfirmDialog(context, "خروج از حساب کاربری", "آیا می خواهید از حساب کاربری خود خارج شوید؟", () -> performLogout(context));
    }

    @Override
    public View createView(Context context) {
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));

        LinearLayout contentLayout = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Measures the content at most 600dp wide whatever the parent's width spec, so on
                // a wide screen the column stays at 600dp.
                super.onMeasure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(600), MeasureSpec.AT_MOST), heightMeasureSpec);
            }
        };
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(context);
        contentLayout.addView(imageView, LayoutHelper.createFrameWithMargins(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                AndroidUtilities.dp(32), AndroidUtilities.dp(8), AndroidUtilities.dp(32), AndroidUtilities.dp(8)));
        ImageLoader.loadImage(context, imageView, R.drawable.coupon_visitor_home_bg);

        FrameLayout addStoreLayout = new FrameLayout(context);

        addStoreButton = ViewFactory.createStyledTextView(context, 12, Color.WHITE, true);
        addStoreButton.setPadding(AndroidUtilities.dp(32), AndroidUtilities.dp(8), AndroidUtilities.dp(32), AndroidUtilities.dp(8));
        addStoreButton.setText("افزودن فروشگاه");
        addStoreButton.setGravity(Gravity.CENTER);
        addStoreButton.setMaxWidth(AndroidUtilities.dp(200));
        addStoreButton.setOnClickListener(this::onAddStoreClick);

        // The scan icon, loaded at size 20, goes on the right of the text through
        // setCompoundDrawables, with 8dp between them.
        Drawable icon = ViewFactory.loadScaledDrawable(context, R.drawable.coupon_ic_scan, 20);
        addStoreButton.setCompoundDrawables(null, null, icon, null);
        addStoreButton.setCompoundDrawablePadding(AndroidUtilities.dp(8));

        addStoreLayout.addView(addStoreButton, LayoutHelper.createFrame(-2, 40, Gravity.CENTER));

        // The background sits on the wrapper, so the blue area spans the full width while only the
        // text is clickable.
        addStoreLayout.setBackgroundResource(R.drawable.coupon_ic_blue_rectangle);
        contentLayout.addView(addStoreLayout, LayoutHelper.createFrameWithMargins(-1, -2, Gravity.CENTER,
                AndroidUtilities.dp(32), 4, AndroidUtilities.dp(32), 2));

        storeListButton = ViewFactory.createStyledTextView(context, 12, context.getResources().getColor(R.color.blue_200), true);
        storeListButton.setPadding(AndroidUtilities.dp(64), AndroidUtilities.dp(8), AndroidUtilities.dp(64), AndroidUtilities.dp(8));
        storeListButton.setText("لیست فروشگاه ها");
        storeListButton.setBackgroundResource(R.drawable.shape_coupon_rounded_border_blue);
        storeListButton.setGravity(Gravity.CENTER);
        storeListButton.setOnClickListener(this::onStoreListClick);

        contentLayout.addView(storeListButton, LayoutHelper.createFrameWithMargins(-2, 40, Gravity.CENTER_HORIZONTAL,
                AndroidUtilities.dp(32), 8, AndroidUtilities.dp(32), AndroidUtilities.dp(8)));

        ((FrameLayout) fragmentView).addView(contentLayout, LayoutHelper.createFrame(-1, -2, Gravity.CENTER));

        // On tablets the action bar does not reserve space for the status bar.
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                // An id of -1 finishes the fragment, and 1 matches the logout item added below.
                if (id == -1) {
                    finishFragment();
                } else if (id == 1) {
                    confirmLogout();
                }
            }
        });

        actionBar.createMenu().addItem(1, R.drawable.coupon_ic_logout).getImageView().setColorFilter(context.getResources().getColor(R.color.colorPrimaryDark));
        ViewFactory.addLogoHeader(context, actionBar);

        return fragmentView;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true whatever the base class returned.
        super.onBackPressed();
        return true;
    }
}
