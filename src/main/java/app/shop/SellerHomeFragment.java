/*
 * Shows a seller's home screen with a card for choosing a store and two buttons that open a
 * barcode scanner or a product scanner for that store. A store comes from the picker sheet or, on
 * each resume, from the API's current store. onStoreSelected saves it, keeps it in selectedStore
 * and swaps the card's choose button for a header that shows its name. Both scan buttons do
 * nothing until a store is set, then go through the camera permission check, and productScanAsked
 * decides which scanner opens once the permission arrives. createView must run before
 * onStoreSelected, since it builds every view that method touches.
 */
package app.shop;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.api.ApiClient;
import ir.alvitia.android.barcode.BarcodeScanFragment;
import ir.alvitia.android.barcode.BarcodeScannerFragment;
import ir.alvitia.android.helper.DialogHelper;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.EmployeeStoreObject;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.StorePickerSheet;

import theme.ThemeColors;

import utils.AndroidUtilities;
import utils.StringResources;

public class SellerHomeFragment extends BaseFragment {

    /**
     * Used both as the permission request code and as the activity result code. A granted
     * permission reopens the scanner whose button asked for it, an activity result the barcode
     * scanner, so changing it here changes both.
     */
    private static final int REQUEST_CODE_SCAN = 1234;
    // Set by the scan buttons, so a granted camera permission reopens the scanner that asked.
    private boolean productScanAsked;
    /**
     * Null until a store is chosen. The scan buttons check it, and openBarcodeScanner hands it to
     * the scanner.
     */
    private EmployeeStoreObject selectedStore;
    /**
     * Kept from createView so the builder methods, which take no parameter, can create views.
     */
    private Context context;
    /**
     * Name label inside the store header. It starts with a sample text and gets the store's name
     * in onStoreSelected.
     */
    private TextView shopNameView;
    private TextView scanButton, scanProductView;
    /**
     * chooseShopContainer holds the card's large choose button and storeInfoContainer the store
     * header. onStoreSelected hides the first and shows the second.
     */
    private FrameLayout chooseShopContainer, storeInfoContainer;
    /**
     * Vertical body of the top card. buildSellerCard creates it, and createView appends the store
     * header to it.
     */
    private LinearLayout sellerLayout;

    /**
     * Returns true when scanning may go on at once. On API 23 and later, with the camera not
     * granted, it shows a confirm dialog whose confirm action asks for the permission, and returns
     * false so the caller stops. Below API 23 it returns true without checking.
     */
    private boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ApplicationLoader.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            DialogHelper.showConfirmDialog(getContext(), StringResources.getString(R.string.AskPermissionTitle), StringResources.getString(R.string.NeedCameraPermission), SellerHomeFragment::requestCameraPermission);
            return false;
        }
        return true;
    }

    /**
     * Builds the store header: a row with a label and the store name, plus a small choose button
     * at the left that also opens the store picker. That button's container is a local variable,
     * separate from the field of the same name, so onStoreSelected never hides this button.
     */
    private FrameLayout buildShopHeader() {
        FrameLayout shopContainer = new FrameLayout(context);
        LinearLayout shopLayout = new LinearLayout(context);
        shopLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView yourShop = ViewFactory.createGrayTextView(context, 12, false);
        yourShop.setText(StringResources.getString(R.string.your_shop));

        shopNameView = ViewFactory.createStyledTextView(context, 12, context.getResources().getColor(R.color.blue_200), false);
        shopNameView.setText(StringResources.getString(R.string.shop_name_sample));
        shopNameView.setMaxLines(1);
        shopNameView.setEllipsize(TextUtils.TruncateAt.END);

        shopLayout.addView(yourShop);
        yourShop.setPadding(AndroidUtilities.dp(8), 0, 0, 0);
        shopLayout.addView(shopNameView, LayoutHelper.createLinear(-1, -2));
        shopContainer.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(2));
        shopContainer.addView(shopLayout, LayoutHelper.createFrame(-1, -2, Gravity.CENTER_VERTICAL | Gravity.RIGHT));

        LinearLayout chooseShopButton = new LinearLayout(context);
        chooseShopButton.setOrientation(LinearLayout.HORIZONTAL);
        // setLayoutDirection exists only from API 17, hence the guard. In RTL the first child, the
        // text, sits rightmost with the arrow to its left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            chooseShopButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        TextView chooseStoreText = ViewFactory.createStyledTextView(context, 12, context.getResources().getColor(R.color.blue_200), false);
        chooseStoreText.setText(StringResources.getString(R.string.choose_shop));

        FrameLayout chooseStoreFrame = new FrameLayout(context);
        chooseStoreFrame.addView(chooseStoreText, LayoutHelper.createFrameWithMargins(-2, -2, Gravity.CENTER, AndroidUtilities.dp(2), AndroidUtilities.dp(2), AndroidUtilities.dp(4), AndroidUtilities.dp(2)));
        chooseShopButton.addView(chooseStoreFrame, LayoutHelper.createLinear(-2, -1));

        ImageView arrowImage = new ImageView(context);
        FrameLayout arrowFrame = new FrameLayout(context);
        chooseShopButton.addView(arrowFrame, LayoutHelper.createLinear(-2, -1));
        arrowFrame.addView(arrowImage, LayoutHelper.createFrameWithMargins(AndroidUtilities.dp(4), AndroidUtilities.dp(2), Gravity.CENTER, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0));
        ImageLoader.loadImage(context, arrowImage, R.drawable.coupon_ic_arrow_down_blue);

        FrameLayout chooseShopContainer = new FrameLayout(context);
        chooseShopContainer.addView(chooseShopButton, LayoutHelper.createFrame(-2, -2, Gravity.CENTER));
        shopContainer.addView(chooseShopContainer, LayoutHelper.createFrame(-2, -2, Gravity.CENTER_VERTICAL | Gravity.LEFT));

        chooseShopButton.setBackgroundResource(R.drawable.coupon_ic_light_blue_circle_like_rectangle);
        chooseShopButton.setOnClickListener(this::onShopHeaderClick);

        // keep the shop name clear of the label and the choose button drawn over it
        int margin = (int) yourShop.getPaint().measureText(yourShop.getText().toString()) + (int) chooseStoreText.getPaint().measureText(chooseStoreText.getText().toString());
        // For example, a label 60px wide and a choose text 90px wide give the name a left padding
        // of 150px.
        shopNameView.setPadding(margin, 0, 0, 0);
        return shopContainer;
    }

    /**
     * Builds the top card with the logo row and the large choose-store button. It assigns
     * sellerLayout and chooseShopContainer, which createView and onStoreSelected use later.
     */
    private View buildSellerCard() {
        CardView cardView = new CardView(context);
        cardView.setRadius(0);

        // Assigned here rather than in createView because createView later appends the store
        // header to it.
        sellerLayout = new LinearLayout(context);
        sellerLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout logoLayout = new LinearLayout(context);
        logoLayout.setOrientation(LinearLayout.HORIZONTAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            logoLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        ImageView logoImage = new ImageView(context);
        logoLayout.addView(logoImage, LayoutHelper.createLinear(AndroidUtilities.dp(16), -2));
        ImageLoader.loadImage(context, logoImage, R.drawable.coupon_yaar_logo);

        TextView logoText = ViewFactory.createBlackTextView(context, 16, true);
        logoText.setText(StringResources.getString(R.string.yaar_system));
        logoText.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
        logoText.setGravity(Gravity.CENTER_VERTICAL);
        logoLayout.addView(logoText, LayoutHelper.createLinear(-2, -1));

        TextView systemText = ViewFactory.createGrayTextView(context, 14, false);
        systemText.setText(StringResources.getString(R.string.coupon_national_system));
        systemText.setGravity(Gravity.CENTER_VERTICAL);
        logoLayout.addView(systemText, LayoutHelper.createLinear(-2, -1));

        FrameLayout logoFrame = new FrameLayout(context);
        logoFrame.addView(logoLayout, LayoutHelper.createFrame(-2, -2, Gravity.CENTER));

        sellerLayout.addView(logoFrame, LayoutHelper.createLinear(-1, -2));

        LinearLayout chooseButton = new LinearLayout(context);
        chooseButton.setOrientation(LinearLayout.HORIZONTAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            chooseButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        TextView chooseText = ViewFactory.createStyledTextView(context, 14, Color.WHITE, false);
        chooseText.setText(StringResources.getString(R.string.choose_shop));

        FrameLayout chooseTextFrame = new FrameLayout(context);
        chooseTextFrame.addView(chooseText, LayoutHelper.createFrameWithMargins(-2, -2, Gravity.CENTER, AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4)));
        chooseButton.addView(chooseTextFrame, LayoutHelper.createLinear(-2, -1));

        ImageView arrowImage = new ImageView(context);
        FrameLayout arrowFrame = new FrameLayout(context);
        chooseButton.addView(arrowFrame, LayoutHelper.createLinear(-2, -1));
        arrowFrame.addView(arrowImage, LayoutHelper.createFrameWithMargins(AndroidUtilities.dp(8), AndroidUtilities.dp(4), Gravity.CENTER, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0));
        ImageLoader.loadImage(context, arrowImage, R.drawable.coupon_ic_arrow_down_white);

        // Assigns the field, which onStoreSelected hides once a store is set.
        chooseShopContainer = new FrameLayout(context);
        chooseShopContainer.addView(chooseButton, LayoutHelper.createFrame(-2, -2, Gravity.CENTER));

        sellerLayout.addView(chooseShopContainer, LayoutHelper.createLinear(-1, -2));

        chooseButton.setBackgroundResource(R.drawable.coupon_ic_blue_circle_like_rectangle);
        chooseButton.setOnClickListener(this::onSellerCardClick);

        cardView.addView(sellerLayout, LayoutHelper.createFrameWithMargins(-1, -2, Gravity.CENTER_HORIZONTAL, AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4)));
        return cardView;
    }

    /**
     * Static so it can serve as the dialog's confirm callback. It asks through the current
     * activity with REQUEST_CODE_SCAN, the code that onRequestPermissionsResult checks.
     */
    private static void requestCameraPermission() {
        ApplicationLoader.currentActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_SCAN);
    }

    /**
     * Both choose buttons, the one in the header and the one in the card, open the same picker.
     */
    private void onShopHeaderClick(View v) {
        showStorePicker();
    }

    private void onSellerCardClick(View v) {
        showStorePicker();
    }

    /**
     * Clearing productScanAsked before the permission check means a grant that comes later reopens
     * the barcode scanner, not the product scanner.
     */
    private void onScanButtonClick(View v) {
        if (selectedStore == null) {
            ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ChoseStoreFirst));
            return;
        }
        productScanAsked = false;
        if (!checkCameraPermission()) {
            return;
        }
        openBarcodeScanner();
    }

    /**
     * Same gate as onScanButtonClick, but it marks the product scanner as the one to reopen after
     * a grant. The store check comes first, so no permission is asked for until a store is chosen.
     */
    private void onScanProductClick(View v) {
        if (selectedStore == null) {
            ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ChoseStoreFirst));
            return;
        }
        productScanAsked = true;
        if (!checkCameraPermission()) {
            return;
        }
        openProductScanner();
    }

    /**
     * The sheet gets the current selection, which may be null, and reports the chosen store back
     * to onStoreSelected.
     */
    private void showStorePicker() {
        StorePickerSheet sheet = new StorePickerSheet(this, selectedStore);
        sheet.setOnStoreSelectedListener(this::onStoreSelected);
        showDialog(sheet);
    }

    private void openProductScanner() {
        presentFragment(new BarcodeScanFragment());
    }

    private void openBarcodeScanner() {
        // Passes the selected store and the scan title to the scanner fragment.
        presentFragment(new BarcodeScannerFragment(2, getParentActivity().getString(R.string.scan), selectedStore, false));
    }

    /**
     * A cancelled request can deliver an empty result array, so index 0 is read only after the
     * length check. The scanner whose button asked is reopened; a denied permission does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults == null)
            return;
        if (grantResults.length == 0)
            return;
        // Other request codes go to the base class, and only this one reopens a scanner.
        if (requestCode == REQUEST_CODE_SCAN) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (productScanAsked)
                    openProductScanner();
                else
                    openBarcodeScanner();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the API's current store each time the screen comes back. A null store leaves
        // the view as it was, and a non-null one is saved to preferences again. This relies on
        // createView having run before onResume.
        onStoreSelected(getApi().getCurrentStore());
    }

    /**
     * Ignores null, so a selection is never cleared here. Saves the store to preferences, then
     * swaps the choose button for the store header. It needs createView to have run first, since
     * the views are used without a null check.
     */
    public void onStoreSelected(EmployeeStoreObject store) {
        if (store == null) return;
        ApiClient.getInstance().getPreferences().setSelectedStore(store);
        selectedStore = store;
        shopNameView.setText(store.name);
        chooseShopContainer.setVisibility(View.GONE);
        storeInfoContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public View createView(Context context) {
        // Stored first because buildSellerCard and buildShopHeader read this field.
        this.context = context;
        fragmentView = new FrameLayout(context);
        FrameLayout rootLayout = (FrameLayout) fragmentView;
        // Must run before the store header is added below, since it creates sellerLayout.
        View cardView = buildSellerCard();
        rootLayout.addView(cardView, LayoutHelper.createFrame(-1, -2, Gravity.TOP));
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        // Caps the content width at 800dp and keeps the parent's mode: a 1200dp-wide parent gives
        // 800dp, and a 360dp one stays 360dp.
        LinearLayout contentLayout = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthMeasureSpec), AndroidUtilities.dp(800)), MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
            }
        };

        contentLayout.setOrientation(LinearLayout.VERTICAL);

        ImageView backgroundImage = new ImageView(context);
        contentLayout.addView(backgroundImage, LayoutHelper.createFrameWithMargins(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                AndroidUtilities.dp(32), AndroidUtilities.dp(8), AndroidUtilities.dp(32), AndroidUtilities.dp(8)));
        ImageLoader.loadImage(context, backgroundImage, R.drawable.coupon_ic_seller_home_bg);

        FrameLayout buttonLayout = new FrameLayout(context);

        scanButton = ViewFactory.createStyledTextView(context, 11, context.getResources().getColor(R.color.blue_200), true);
        scanButton.setPadding(AndroidUtilities.dp(32), AndroidUtilities.dp(8), AndroidUtilities.dp(32), AndroidUtilities.dp(8));
        scanButton.setText(StringResources.getString(R.string.scan));
        scanButton.setBackgroundResource(R.drawable.shape_coupon_rounded_border_blue);
        scanButton.setGravity(Gravity.CENTER);
        scanButton.setOnClickListener(this::onScanButtonClick);

        ImageView scanIcon = new ImageView(context);
        buttonLayout.addView(scanButton, LayoutHelper.createFrameWithMargins(-2, -2, Gravity.CENTER_HORIZONTAL, AndroidUtilities.dp(48), AndroidUtilities.dp(8), AndroidUtilities.dp(48), AndroidUtilities.dp(8)));

        FrameLayout scanProductContainer = new FrameLayout(context);
        scanProductView = ViewFactory.createStyledTextView(context, 17, Color.WHITE, true);
        scanProductView.setPadding(AndroidUtilities.dp(48), AndroidUtilities.dp(13), AndroidUtilities.dp(48), AndroidUtilities.dp(13));
        scanProductView.setText(StringResources.getString(R.string.scan_product));
        scanProductView.setGravity(Gravity.CENTER);
        scanProductView.setMaxWidth(AndroidUtilities.dp(300));
        scanProductContainer.addView(scanProductView, LayoutHelper.createFrame(-1, -2, Gravity.CENTER));
        // The icon is stacked over the centred text in the same frame and pushed off centre by its
        // left margin.
        scanProductContainer.addView(scanIcon, LayoutHelper.createFrameWithMargins(16, 16, Gravity.CENTER, 56, 0, 0, 0));

        FrameLayout scanProductWrapper = new FrameLayout(context);
        ImageLoader.loadImage(context, scanIcon, R.drawable.coupon_ic_scan);
        scanProductWrapper.addView(scanProductContainer, LayoutHelper.createFrame(-2, -1, Gravity.CENTER));
        // The wrapper, not the text, gets the background and the click listener, so the whole blue
        // area starts a product scan.
        contentLayout.addView(scanProductWrapper, LayoutHelper.createFrameWithMargins(-1, -2, Gravity.CENTER, AndroidUtilities.dp(16), 4, AndroidUtilities.dp(16), 2));
        contentLayout.addView(buttonLayout, LayoutHelper.createFrameWithMargins(-1, -2, Gravity.CENTER, 0, 56, 0, 0));
        scanProductWrapper.setBackgroundResource(R.drawable.coupon_ic_blue_rectangle);
        scanProductWrapper.setOnClickListener(this::onScanProductClick);
        scanButton.setMaxWidth(AndroidUtilities.dp(200));

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(contentLayout, LayoutHelper.createFrame(-1, -2, Gravity.CENTER));
        ((FrameLayout) fragmentView).addView(scrollView, LayoutHelper.createFrame(-1, -2, Gravity.CENTER));

        // Built last, added after the choose button and then hidden. onStoreSelected swaps the
        // visibility of the two.
        storeInfoContainer = buildShopHeader();
        sellerLayout.addView(storeInfoContainer, LayoutHelper.createLinear(-1, -2));
        storeInfoContainer.setVisibility(View.GONE);

        return fragmentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with REQUEST_CODE_SCAN acts, and it opens the barcode scanner
        // whatever productScanAsked holds.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SCAN) {
                openBarcodeScanner();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Calls the base class first, then disposes the disposables held by the fragment.
        super.onDestroy();
        disposables.dispose();
    }
}
