/*
 * Card for one store, bound either to a StoreInfoObject (mode 1) or to a VisitorStoreObject (mode
 * 0). The constructor builds a right-to-left column: a header with the name on the right and city
 * and area chips on the left, then the address with a location icon in its bottom-left corner.
 * setItem fills these views and records the item. The click handlers open a details, edit or
 * location fragment on ApplicationLoader.currentActivity for whichever item the mode points to.
 */
package app.coupon;

import static utils.AndroidUtilities.dp;

import app.shop.LocationViewFragment;
import app.shop.StoreDetailsFragment;
import shop.StoreAddFragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.StoreInfoObject;
import ir.alvitia.android.model.VisitorStoreObject;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

public class StoreCardView  extends MyCardView{

    Context context;
    TextView nameView;
    TextView addressView;
    TextView cityView;
    TextView areaView;
    ImageView locationIcon;
    private StoreInfoObject storeInfo;
    private VisitorStoreObject visitorStore;
    // 1 = store info, 0 = visitor store
    private int mode;


    /**
     * mode chooses the tap action. The card's click lambda captures this parameter, so card taps
     * keep the constructor's mode even after setItem changes the field.
     */
    public StoreCardView(Context ctx, int mode) {
        super(ctx);

        this.context = ctx;
        this.mode = mode;

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL );
        container.setPadding(dp(4),dp(4),dp(4),dp(4));
        addView(container,LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        FrameLayout headerRow = new FrameLayout(context);

        FrameLayout nameFrame = new FrameLayout(context);

        LinearLayout chipsRow = new LinearLayout(context);



        ImageView icon = new ImageView(context);
        ImageLoader.loadResourceFitCenter(context,icon,R.drawable.coupon_ic_ellipse_blue);


        nameView = ViewFactory.createBlackTextView(context,14,true);
        initTextView(nameView);

        // The name is aligned left inside nameFrame with a right margin, and the small ellipse
        // icon sits on the right, centered vertically.
        nameFrame.addView(nameView,LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.LEFT,0,0,dp(4),0));
        nameFrame.addView(icon, LayoutHelper.createFrame(dp(2),dp(2),Gravity.RIGHT | Gravity.CENTER_VERTICAL));

         cityView = createChipView();
        cityView.setGravity(Gravity.RIGHT);
         areaView = createChipView();
        areaView.setGravity(Gravity.LEFT);
        chipsRow.setOrientation(LinearLayout.HORIZONTAL);
        chipsRow.addView(cityView,LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL,dp(4),0,0,0));
        chipsRow.addView(areaView,LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        // The right-to-left layout direction is applied only from API 17, where setLayoutDirection
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            container.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // The name frame is pinned right and the chips are pinned left, both within the same
        // header FrameLayout.
        headerRow.addView(nameFrame,LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.RIGHT));
        headerRow.addView(chipsRow, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.LEFT));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Puts 16dp margins on the sides and top of the header.
        layoutParams.setMargins(dp(16),dp(16),dp(16),0);
        container.addView(headerRow, layoutParams);

        FrameLayout addressFrameLayout = new FrameLayout(context);

        addressView = ViewFactory.createBlackTextView(context,12,false);
        float spacingMulti = 1;
        float spacingAdd = 4;
        // Adds 4sp, converted to pixels, between address lines with a multiplier of 1, so each
        // line is the font's height plus 4sp.
        addressView.setLineSpacing(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        spacingAdd,
                        getResources().getDisplayMetrics()
                ),
                spacingMulti
        );
        // The 50dp left padding keeps the address text clear of the location icon, which sits at
        // the bottom left of the same frame.
        addressView.setPadding (dp(50),0,dp(16),0);
        addressView.setGravity(Gravity.RIGHT);

        addressFrameLayout.addView(addressView,LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP | Gravity.RIGHT));

        locationIcon = new ImageView(context);

        addressFrameLayout.addView(locationIcon,LayoutHelper.createFrame(dp(16),ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));
        // Hidden until setItem binds a store with a location.
        locationIcon.setVisibility(View.GONE);

        ImageLoader.loadResourceFitCenter(context,locationIcon,R.drawable.ic_store_location);


        container.addView(addressFrameLayout,LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER,12,4,0,8));

        // Tapping the icon opens the location for the bound item; this path reads the mode field.
        locationIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                onLocationClick();
            }
        });
        setOnClickListener(v -> onCardClick(mode,v));



    }


    /**
     * Builds a city or area chip: size-11, single-line, ellipsized text on a light blue rounded
     * background, padded 8dp by 4dp.
     */
    private TextView createChipView() {
        TextView tv = ViewFactory.createStyledTextView(context,11, Color.parseColor("#0099C9"),false);

        initTextView(tv);
        tv.setBackgroundResource(R.drawable.shape_coupon_rounded_rectangle_blue_light);

        tv.setPadding(dp(8),dp(4),dp(8),dp(4));
        return tv;
    }

    /**
     * Sets empty text, a single line and an ellipsis at the end.
     */
    private void initTextView(TextView tv) {
        tv.setText("");
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
    }


    /**
     * Opens store details in mode 1, or the visitor store form (with true as its first argument)
     * in mode 0. Nothing happens before the matching setItem, because the item is still null.
     */
    private void onCardClick(int mode, View v)
    {
        if (mode == 1)
        {
            if (storeInfo != null)
                ApplicationLoader.currentActivity.presentFragment(new StoreDetailsFragment(storeInfo));
        }
        else if(mode==0)
            {
                if (visitorStore != null)
                    ApplicationLoader.currentActivity.presentFragment(new StoreAddFragment(true, visitorStore));

            }
    }
    private void onLocationClick()
    {
        if(mode==1)
        {
            // Returns without acting when the item or its location is null, which also covers taps
            // while the icon is hidden.
            if(storeInfo == null || storeInfo.location == null)
                return;

                ApplicationLoader.currentActivity.presentFragment(new LocationViewFragment(storeInfo.location));
        }
        else
            if(mode==0)
            {
                if (visitorStore != null && visitorStore.location !=null)
                {
                    ApplicationLoader.currentActivity.presentFragment(new LocationViewFragment(visitorStore.location));
                }

            }
    }
    /**
     * item must not be null, since its fields are read at once. Setting mode 1 makes location taps
     * use storeInfo.
     */
    public void setItem(StoreInfoObject item) {

        this.mode = 1;
        this.storeInfo =item;

        // A chip is shown only for non-null, non-empty text: for example, a city_name of "" hides
        // the city chip and leaves only the area chip.
        if (item.city_name != null && !item.city_name.isEmpty())
        {
            cityView.setVisibility(VISIBLE);
            cityView.setText(item.city_name);
        } else {
            cityView.setVisibility(GONE);
        }

        if (item.area_name != null && !item.area_name.isEmpty())
        {
            areaView.setVisibility(VISIBLE);
            areaView.setText(item.area_name);
        } else {
            areaView.setVisibility(GONE);
        }

        nameView.setText(item.name);

        addressView.setText(item.address);
        // The icon is shown only when there is a location, which matches the null check in
        // onLocationClick.
        locationIcon.setVisibility(item.location != null ? VISIBLE : GONE);

    }

    /**
     * Sets mode 0 and stores the visitor item; as with the other overload, item must not be null.
     */
    public void setItem(VisitorStoreObject item) {

        this.mode = 0;
        this.visitorStore = item;

        // Only city is checked for null before city.name is read, so name must be non-null
        // whenever city is set.
        if (visitorStore.city != null && !visitorStore.city.name.isEmpty())
        {
            cityView.setVisibility(VISIBLE);
            cityView.setText(visitorStore.city.name);
        } else {
            cityView.setVisibility(GONE);
        }

        if (visitorStore.area_name != null && !visitorStore.area_name.isEmpty())
        {
            areaView.setVisibility(VISIBLE);
            areaView.setText(visitorStore.area_name);
        } else {
            areaView.setVisibility(GONE);
        }

        nameView.setText(visitorStore.store_name);
        addressView.setText(visitorStore.address);
        locationIcon.setVisibility(visitorStore.location != null ? VISIBLE : GONE);

    }
}
