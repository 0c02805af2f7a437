/*
 * Screen for redeeming a coupon or product item at the current store. The constructor stores a
 * validation status and the item. createView builds a column with a store selector, a status badge
 * and a CouponCardView, then calls updateStatusView to restyle the badge and bind the item into
 * the card. When the card's delegate hands over a code, submitCode sends it with the current store
 * code to useItem. An OK status opens a bottom sheet that cannot be dismissed, whose only action
 * removes this fragment and returns home.
 */
package app.shop;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.ItemObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.CheckValidateItemOutput;
import ir.alvitia.android.model.api.UseItemOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.ActionBar.BottomSheet;
import ir.alvitia.ui.Components.LayoutHelper;

import utils.AndroidUtilities;
import utils.StringResources;

import app.coupon.CouponCardView;
import app.coupon.SellerCardView;

public class ItemUseFragment extends BaseFragment {
    private Context context;
    /**
     * Set only by the constructor; any value other than Valid is shown as inactive.
     */
    private CheckValidateItemOutput.Status validateStatus;
    private CouponCardView codeInputView;
    private final ItemObject item;
    private TextView statusText;
    private SellerCardView headerView;

    public ItemUseFragment(CheckValidateItemOutput.Status validateStatus, ItemObject item) {
        this.validateStatus =validateStatus;
        this.item = item;
    }

    /**
     * Called back by the card's delegate with the entered code. The spinner is cleared in both
     * callbacks, and only an OK status goes on to the result sheet; other statuses just stop the
     * spinner.
     */
    private void submitCode(String code) {
        // Read when the code is submitted, not when the view was built, so the store current at
        // that moment is sent.
        final String sellerId = getApi().getCurrentStoreCode();
        codeInputView.setLoading(true);
        getApi().useItem(code, sellerId, new LoadListener<UseItemOutput>() {
            @Override
            public void onDidLoad(UseItemOutput output) {
                codeInputView.setLoading(false);
                if (output.status == UseItemOutput.Status.OK) {
                    showResultPage();
                }
            }

            @Override
            public void onError(Exception ex) {
                codeInputView.setLoading(false);
                // A failed request shows a generic retry toast and leaves the card as it was, so
                // the same code can be submitted again.
                ToastUtils.showShortToast(getParentActivity(), getParentActivity().getString(R.string.ErrorTryAgain));
            }
        });

    }
    private void updateStatusView() {
        boolean valid;
        // Without a status the view keeps its default active styling.
        if (validateStatus == null)
            return;

        // Every status other than Valid, including ones added later to the enum, takes the
        // inactive branch.
        valid = validateStatus == CheckValidateItemOutput.Status.Valid;

        // The inactive branch swaps in the light orange background and orange text. The valid
        // branch only resets the text and keeps the green background set in createView.
        if (!valid) {
            statusText.setBackgroundResource(R.drawable.shape_coupon_rounded_rectangle_orange_light);
            statusText.setTextColor(context.getResources().getColor(R.color.orange_600));
            statusText.setText(StringResources.getString(R.string.coupon_is_inactive));
        } else
            statusText.setText(StringResources.getString(R.string.sell_scan_is_active));

        // The card is bound only when the item's type has a non-null payload, so a Coupon item
        // whose coupon is null leaves the card unbound.
        if (item == null)
            return;
        if (item.type == ItemObject.Type.Coupon && item.coupon != null) {
            codeInputView.bindCoupon(valid, item.coupon);
        } else if (item.type == ItemObject.Type.Product && item.product != null) {
            codeInputView.bindProduct(valid, item.product);
        }
    }

    private void showResultPage() {
        showDialog(new ResultPage(getParentActivity()));
    }


    @Override
    public View createView(Context context) {
        // Kept in a field because updateStatusView needs it to resolve the orange colour resource.
        fragmentView = new FrameLayout(context);
        this.context = context;

        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);

        // Any type other than Coupon, Product included, gets the product title; a null item keeps
        // the action bar's default title.
        if (item != null) {
            if (item.type == ItemObject.Type.Coupon)
                actionBar.setTitle(getContext().getResources().getString(R.string.coupon));
            else
                actionBar.setTitle(getContext().getResources().getString(R.string.product));
        }
        if (AndroidUtilities.isTablet())
            actionBar.setOccupyStatusBar(false);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                // Only id -1 is handled; this screen adds no menu items, so no other id reaches
                // here.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        actionBar.setBackgroundColor(Color.WHITE);

        // Store holder
        headerView = ViewFactory.createStoreSelector(context);

        //content
        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.addView(headerView, LayoutHelper.createLayout(-1, -2));
        //region spacer
        final View spacer = new View(context);
        content.addView(spacer, LayoutHelper.createLayout(0, 33));
        //endregion

        {
            // Code status
            statusText = ViewFactory.createStyledTextView(context, 14, Color.parseColor("#35AC9D"), false);
            statusText.setText(StringResources.getString(R.string.sell_scan_is_active));
            statusText.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
            statusText.setBackgroundResource(R.drawable.shape_coupon_rounded_rectangle_green);
            // This second setPadding replaces the first, so the badge ends up with 16 dp
            // horizontal and 8 dp vertical padding.
            statusText.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
            content.addView(statusText, LayoutHelper.createFrameParamsWithGravity(-2, 40, Gravity.CENTER));

            codeInputView = new CouponCardView(context);
            // The card calls submitCode with the code the user entered, which starts the useItem
            // request.
            codeInputView.setDelegate(this::submitCode);


            content.addView(codeInputView, LayoutHelper.createLayoutWithMargins(-1, -2f, Gravity.CENTER_HORIZONTAL, AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8)));


        }
        ((FrameLayout) fragmentView).addView(content, LayoutHelper.createFrameParamsWithGravity(-1, -2, Gravity.TOP));

        // translationZ exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragmentView.setTranslationZ(1);
        }

        // Runs last because it writes to statusText and codeInputView, which exist only after the
        // lines above.
        updateStatusView();
        return fragmentView;
    }

    /**
     * Result sheet that ignores back presses, swipes and outside touches, so its success button is
     * the only way out.
     */
    private class ResultPage extends BottomSheet {

        public ResultPage(Context context) {
            super(context, true);

            // The success view's button runs exitToMain.
            setCustomView(ViewFactory.createSuccessView(getContext(), "صفحه اصلی", this::exitToMain));
        }

        private void exitToMain() {
            // The fragment is removed before going home, so it is not left on the stack behind the
            // home screen.
            ItemUseFragment.this.removeSelfFromStack();

            ApplicationLoader.currentActivity.returnToHome();
        }

        /**
         * Empty on purpose, so the back key cannot close the sheet.
         */
        @Override
        public void onBackPressed() {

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
}
