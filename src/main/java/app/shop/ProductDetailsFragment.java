/*
 * Shows the details of one bought product in a scrolling column of cards, with a bottom bar that
 * closes the screen. createView builds the frame, the scroll view and the main card from two
 * inflated layouts, then calls bindProduct. bindProduct fills those layouts from the product and
 * picks a title and colour from its status. A used product gets an extra usage card and an expired
 * one gets a message and its expire date. The QR image is built from qr_token, which is also shown
 * as text.
 */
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
import ir.alvitia.android.model.BoughtProductObject;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import utils.AndroidUtilities;
import utils.StringResources;

import app.coupon.TitleBarView;

/**
 * Shows one bought product. The status gets a title and colour, and a used product gets an extra
 * card with the store and the time of use. The screen also shows count, price, dates, and
 * qr_token as text and as a QR code.
 */
public class ProductDetailsFragment extends BaseFragment {
    /**
     * Set once in the constructor; bindProduct and addUsageCard read all shown values from it.
     */
    private BoughtProductObject product;

    public ProductDetailsFragment(BoughtProductObject product) {
        super();
        this.product = product;
    }

    /**
     * Vertical column inside the scroll view, filled in order: the main card, then statusText,
     * then the usage card for a used product.
     */
    private LinearLayout couponListLayout;
    /**
     * Added empty in createView; bindProduct gives it text only for an expired product, so for
     * other statuses it stays blank.
     */
    private TextView statusText;
    /**
     * Outer inflated layout of the main card, holding the title, token and QR image, with the card
     * that wraps contentLayout added at its end.
     */
    LinearLayout detailsLayout;
    /**
     * Inflated layout with the name, count, price, purchase date and expire date row, shown in its
     * own card inside detailsLayout.
     */
    LinearLayout contentLayout;
    /**
     * Kept from createView because bindProduct and addUsageCard need resources and views and only
     * run after it.
     */
    private Context context;

    /**
     * Inflates the usage layout and fills it with the store code, the store address and the
     * formatted time of use, so product.used_store_data must be set for a used product. The card
     * goes to the end of couponListLayout, below statusText.
     */
    private void addUsageCard() {
        MyCardView cardView = new MyCardView(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.coupon_coupon_details, null);
        TextView textView;
        textView = layout.findViewById(R.id.textViewShopCode);
        textView.setText(product.used_store_data.store_code + "");
        textView = layout.findViewById(R.id.textViewUseDate);
        textView.setText(FormatUtils.formatShortDate(product.used_time));
        textView = layout.findViewById(R.id.textViewAddress);
        textView.setText(product.used_store_data.address + "");
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sides and bottom get 8dp and the top none, because the card follows statusText, which is
        // blank for a used product.
        margins.setMargins(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        cardView.setLayoutParams(margins);
        cardView.addView(layout);
        couponListLayout.addView(cardView);

    }

    /**
     * Click handler for the bottom title bar; it closes the screen the same way as the action
     * bar's back item.
     */
    private void onBackClicked(View view) {
        this.finishFragment();
    }

    /**
     * Looks up views inside detailsLayout, contentLayout and fragmentView, so it needs the layouts
     * built in createView first. The switch only sets the title for the three listed statuses; any
     * other status gets the shared fields below and no title text. The usage card is added on each
     * call for a used product.
     */
    public void bindProduct() {
        switch (product.status) {
            case NotUsed:
                ((TextView) detailsLayout.findViewById(R.id.textViewTitle)).setTextColor(context.getResources().getColor(R.color.blue_100));
                ((TextView) detailsLayout.findViewById(R.id.textViewTitle)).setText(R.string.product_is_active);
                break;
            case Used:
                this.addUsageCard();
                ((TextView) detailsLayout.findViewById(R.id.textViewTitle)).setTextColor(context.getResources().getColor(R.color.orange_600));
                ((TextView) detailsLayout.findViewById(R.id.textViewTitle)).setText(R.string.product_is_used);
                break;
            case Expired:
                // Only the Expired case writes the message, with 8dp padding above and below, and
                // fills the expire date.
                statusText.setText(context.getResources().getText(R.string.coupon_return_to_wallet));
                statusText.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
                ((TextView) contentLayout.findViewById(R.id.textViewExpireDate)).setText(FormatUtils.formatShortDate(product.expire_time));
                ((TextView) detailsLayout.findViewById(R.id.textViewTitle)).setText(R.string.product_is_expired);
                break;
        }
        // Hides the expire date row for every status but Expired, so the date filled in just above
        // is the only one shown.
        if (product.status != BoughtCouponObject.StatusEnum.Expired)
            contentLayout.findViewById(R.id.frameLayoutExpireDate).setVisibility(View.GONE);
        ((TextView) contentLayout.findViewById(R.id.textViewCount)).setText(product.count + "");
        ((TextView) contentLayout.findViewById(R.id.textViewPrice)).setText(FormatUtils.formatPrice(product.price) + "");
        ((TextView) contentLayout.findViewById(R.id.textViewDate)).setText(FormatUtils.formatShortDate(product.create_time));
        ((TextView) contentLayout.findViewById(R.id.textViewCouponName)).setText(product.name + "");

        ((TextView) detailsLayout.findViewById(R.id.textViewToken)).setText(product.qr_token + "");
        ((ImageView) detailsLayout.findViewById(R.id.imageViewQrCode)).setImageBitmap(BarcodeUtils.encodeQrCode(product.qr_token, 150));
        // Found through fragmentView, so the lookup searches every added layout; this row is
        // hidden for each product.
        fragmentView.findViewById(R.id.textViewPurchasedBy).setVisibility(View.GONE);

    }

    @Override
    public View createView(Context context) {
        // Stored before bindProduct runs at the end of this method, because bindProduct reads it.
        this.context = context;
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);

        actionBar.setTitle(getContext().getResources().getString(R.string.product_details));
        if (AndroidUtilities.isTablet())
            actionBar.setOccupyStatusBar(false);
        actionBar.setAllowOverlayTitle(false);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the action bar's back item, which closes the screen.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        // The scroll view fills the frame but keeps a 60dp bottom margin, so its end is not
        // covered by the 58dp title bar pinned to the bottom below.
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        ScrollView scrollView = new ScrollView(context);
        couponListLayout = new LinearLayout(context);
        scrollView.addView(couponListLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));
        FrameLayout.LayoutParams scrollParams = LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollParams.setMargins(0, 0, 0, AndroidUtilities.dp(60));
        ((FrameLayout) fragmentView).addView(scrollView, scrollParams);
        couponListLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams margins;
        FrameLayout card;

        // Nesting order: contentLayout sits in contentCard inside detailsLayout, and detailsLayout
        // sits in the outer card, the first child of couponListLayout.
        detailsLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coupon_copoun_fragment, null);
        card = new MyCardView(context);
        contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coupon_coupon_content, null);
        FrameLayout contentCard = new MyCardView(context);
        contentCard.addView(contentLayout);
        detailsLayout.addView(contentCard);
        card.addView(detailsLayout, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        margins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        margins.setMargins(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), 0);
        card.setLayoutParams(margins);
        couponListLayout.addView(card);

        // Added right after the main card so that a usage card appended later by bindProduct lands
        // below it.
        statusText = ViewFactory.createStyledTextView(context, 14, Color.BLACK, false);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        couponListLayout.addView(statusText);


        TitleBarView titleBar = new TitleBarView(context);
        ((FrameLayout) fragmentView).addView(titleBar, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 58, Gravity.BOTTOM));
        titleBar.setOnClickListener(this::onBackClicked);
        titleBar.setTitle(context.getString(R.string.BackButtonProductTitle));

        // Must come after the layouts and statusText are built. The three label texts set after it
        // are looked up in fragmentView, so they are found in the inflated layouts.
        bindProduct();


        ((TextView) fragmentView.findViewById(R.id.textViewFullNameLabel)).setText(StringResources.getString(R.string.good_name));
        ((TextView) fragmentView.findViewById(R.id.textViewPriceLabel)).setText(StringResources.getString(R.string.good_price));
        ((TextView) fragmentView.findViewById(R.id.textViewCountLabel)).setText(StringResources.getString(R.string.good_count));

        return fragmentView;
    }
}
