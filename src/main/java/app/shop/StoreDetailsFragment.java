/*
 * Read-only card showing one store's details. The fragment takes a StoreInfoObject and reports a
 * failed creation when it is null. createView inflates a StoreDetailsView and fills it through
 * setItem, which joins the location and owner name parts into display strings. The card's map
 * button opens LocationViewFragment on the current activity when the store has a location.
 */
package app.shop;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.model.StoreInfoObject;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import utils.AndroidUtilities;

public class StoreDetailsFragment extends BaseFragment {
    private StoreInfoObject storeInfo;




    /**
     * Card whose views come from the layout_store_details layout. It keeps the bound item so the
     * map button can reach its location.
     */
    private class StoreDetailsView extends MyCardView{
        TextView nameView, cityView, addressView, ownerView, categoryView, categoryTitleView;

        ImageView imageView, mapButton;

        StoreInfoObject item;


        public StoreDetailsView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.layout_store_details, this);

            nameView = findViewById(R.id.textViewName);
            cityView = findViewById(R.id.textViewCity);
            addressView = findViewById(R.id.textViewAddress);
            ownerView = findViewById(R.id.textViewOwner);
            categoryView = findViewById(R.id.textViewCategory);
            imageView = findViewById(R.id.imageView);
            mapButton = findViewById(R.id.imageViewMap);
            categoryTitleView = findViewById(R.id.textViewCategoryTitle);

            mapButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMap();
                }
            });
        }

        private void openMap() {
            // Does nothing when no item is bound or the store has no location.
            if (item != null && item.location != null) {
                ApplicationLoader.currentActivity.presentFragment(new LocationViewFragment(item.location));
            }
        }

        /**
         * A null item is stored, but the text views keep what they showed before.
         */
        public void setItem(StoreInfoObject item) {
            this.item = item;

            if (item == null)
                return;

            nameView.setText(item.name == null ? "" : item.name);
            // Province, city and area are joined with single spaces, and a space is added only
            // after a non-empty start. For example, a null province, city "B" and area "C" give "B
            // C"; all three null give "".
            String s = "";
            s += item.province_name == null ? "" : item.province_name;
            if (s.length() > 0)
                s += " ";
            s += item.city_name == null ? "" : item.city_name;
            if (s.length() > 0)
                s += " ";
            s += item.area_name == null ? "" : item.area_name;

            cityView.setText(s);
            addressView.setText(item.address == null ? "" : item.address);
            // The category row and its title are always hidden, whatever the item holds.
            categoryView.setText("");
            categoryView.setVisibility(View.GONE);
            categoryTitleView.setVisibility(View.GONE);

            // Owner first name and family name are joined the same way; for example, "X" and "Y"
            // give "X Y", and a null first name gives just "Y".
            s = "";
            s += item.owner_name == null ? "" : item.owner_name;
            if (s.length() > 0)
                s += " ";
            s += item.owner_family == null ? "" : item.owner_family;
            ownerView.setText(s);
            ImageLoader.loadImage(getContext(), imageView, item.main_image);

        }

    }

    public StoreDetailsFragment(StoreInfoObject storeInfo) {

        this.storeInfo = storeInfo;
    }

    @Override
    public View createView(Context context) {
        fragmentView = new FrameLayout(context);

        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);

        // Falls back to a fixed title when there is no store, although onFragmentCreate already
        // refuses a null store.
        actionBar.setTitle(storeInfo != null ? storeInfo.name : "فروشگاه");
        if (AndroidUtilities.isTablet())
            actionBar.setOccupyStatusBar(false);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        StoreDetailsView storeDetailsView = new StoreDetailsView(context);

        ((FrameLayout) fragmentView).addView(storeDetailsView, LayoutHelper.createLayoutWithMargins(-1, -2, Gravity.TOP, 16, 16, 16, 16));

        // The item is bound after the card is attached, right after the view is built.
        storeDetailsView.setItem(storeInfo);

        return fragmentView;
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();

        // Reports failure so the screen is not opened without a store.
        if (storeInfo == null)
            return false;

        loadStoreDetails();

        return true;
    }

    private void loadStoreDetails() {
    }
}
