package app.shop;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.support.FormatUtils;
import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.BarcodeUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.BoughtCouponObject;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import utils.AndroidUtilities;
import utils.StringResources;

import app.coupon.TitleBarView;

/**
 * Shows one bought coupon on the cards of ProductDetailsFragment: the status, a QR code made from
 * qr_token, name, count, price and the expiry date. A coupon carries no store or time of use, so
 * there is no usage card.
 */
public class CouponDetailsFragment extends BaseFragment {
    private BoughtCouponObject coupon;

    /**
     * createView reads the coupon's fields without a check, so the coupon must not be null.
     */
    public CouponDetailsFragment(BoughtCouponObject coupon) {
        super();
        this.coupon = coupon;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);

        actionBar.setTitle(context.getResources().getString(R.string.coupon));
        if (AndroidUtilities.isTablet())
            actionBar.setOccupyStatusBar(false);
        actionBar.setAllowOverlayTitle(false);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                // Item id -1 is what this screen treats as the back button.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        // A FrameLayout so the title bar can sit over the bottom of the scroll view.
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        ScrollView scrollView = new ScrollView(context);
        LinearLayout couponListLayout = new LinearLayout(context);
        couponListLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(couponListLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));
        // The 60dp bottom margin keeps the scroll content clear of the 58dp title bar.
        ((FrameLayout) fragmentView).addView(scrollView, LayoutHelper.createFrame(-1, -1, Gravity.TOP, 0, 0, 0, 60));

        // Inflated without a parent, so each layout's root layout_* attributes are ignored and the
        // new parent's defaults apply.
        LinearLayout detailsLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coupon_copoun_fragment, null);
        LinearLayout contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coupon_coupon_content, null);
        MyCardView contentCard = new MyCardView(context);
        contentCard.addView(contentLayout);
        // The content card goes after the views already in the details layout, below the QR code
        // and token.
        detailsLayout.addView(contentCard);
        MyCardView card = new MyCardView(context);
        card.addView(detailsLayout, LayoutHelper.createFrame(-1, -2, Gravity.TOP));
        // -1 and -2 are match_parent and wrap_content. There is a margin on three sides and none
        // at the bottom, so the status text sits right under the card.
        couponListLayout.addView(card, LayoutHelper.createLinear(-1, -2, 8, 8, 8, 0));

        TextView statusText = ViewFactory.createStyledTextView(context, 14, Color.BLACK, false);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        // The status text stays empty and unpadded unless the coupon is expired.
        couponListLayout.addView(statusText);

        // TitleBarView's own title is the "back to coupons" text.
        TitleBarView titleBar = new TitleBarView(context);
        ((FrameLayout) fragmentView).addView(titleBar, LayoutHelper.createFrame(-1, 58, Gravity.BOTTOM));
        // Tapping the title bar closes the screen, the same as the back button.
        titleBar.setOnClickListener(view -> finishFragment());

        // Used and expired coupons get the "not active" title; an expired one was refunded.
        if (coupon.status != BoughtCouponObject.StatusEnum.NotUsed) {
            ((TextView) detailsLayout.findViewById(R.id.textViewTitle)).setTextColor(context.getResources().getColor(R.color.orange_600));
            ((TextView) detailsLayout.findViewById(R.id.textViewTitle)).setText(R.string.coupon_is_inactive);
        }
        // This is checked on its own, so an expired coupon gets both the inactive title above and
        // the wallet note.
        if (coupon.status == BoughtCouponObject.StatusEnum.Expired) {
            statusText.setText(context.getResources().getText(R.string.coupon_return_to_wallet));
            statusText.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        }
        ((ImageView) detailsLayout.findViewById(R.id.imageViewQrCode)).setImageBitmap(BarcodeUtils.encodeQrCode(coupon.qr_token, 150));
        ((TextView) detailsLayout.findViewById(R.id.textViewToken)).setText(FormatUtils.groupDigits(coupon.qr_token, "\u00a0"));
        // Coupons are shown without a purchaser line.
        detailsLayout.findViewById(R.id.textViewPurchasedBy).setVisibility(View.GONE);

        ((TextView) contentLayout.findViewById(R.id.textViewFullNameLabel)).setText(StringResources.getString(R.string.coupon_name));
        ((TextView) contentLayout.findViewById(R.id.textViewPriceLabel)).setText(StringResources.getString(R.string.totalCost));
        ((TextView) contentLayout.findViewById(R.id.textViewCountLabel)).setText(StringResources.getString(R.string.count));
        ((TextView) contentLayout.findViewById(R.id.textViewCouponName)).setText(coupon.name + "");
        ((TextView) contentLayout.findViewById(R.id.textViewPrice)).setText(FormatUtils.formatPrice(coupon.price));
        ((TextView) contentLayout.findViewById(R.id.textViewCount)).setText(coupon.count + "");
        // A coupon has no purchase time, only the expiry date.
        contentLayout.findViewById(R.id.textViewDate).setVisibility(View.GONE);
        ((TextView) contentLayout.findViewById(R.id.textViewExpireDate)).setText(FormatUtils.formatShortDate(coupon.expire_time));

        return fragmentView;
    }
}
