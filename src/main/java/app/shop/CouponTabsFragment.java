/*
 * Hosts a bottom tab bar in which each tab shows a child BaseFragment inside one FrameLayout, and
 * this host drives those children's lifecycle calls by hand. createView inflates the layout, then
 * initTabs builds the tabs, starts the employee-store lookup and shows tab 0. After that, the tab
 * listener calls showTab, which creates the child for a position on first use and swaps its view
 * into the container. Tabs other than home stay locked until the API reports a current store.
 * selectedTab records the tab last shown, and activity and permission results are routed by
 * position to that tab's child.
 */
package app.shop;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import logging.AppLog;

import com.google.android.material.tabs.TabLayout;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.barcode.BarcodeScanFragment;
import ir.alvitia.android.helper.DialogHelper;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.model.EmployeeStoreObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.GetEmployeeStoresOutput;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;

import app.coupon.TabCellHolder;
import app.repository.AppRepository;

import theme.ThemeColors;

import utils.StringResources;

import network.ApiCall;

import java.util.ArrayList;

public class CouponTabsFragment extends BaseFragment {

    public TabLayout tabLayout;
    /**
     * Number of tabs setupTabs adds, so the tab strip holds positions 0 to 3.
     */
    int tabCount = 4;
    /**
     * Tab most recently passed to showTab; setupTabs sets it to tab 0 first. The decline path in
     * checkCameraPermission and the result forwarding both read it, so it is non-null once
     * createView has run.
     */
    private TabLayout.Tab selectedTab;
    /**
     * Holds only the current tab's views; showTab empties it before adding the next child.
     */
    private FrameLayout fragmentContainer;
    private SellerHomeFragment homeFragment;
    private BarcodeScanFragment scanFragment;
    /**
     * Set while a getEmployeeStores request is in flight, so loadEmployeeStores does not start a
     * second one; both callbacks clear it.
     */
    private boolean employeeStoresLoading;
    private ProductListFragment productsFragment;
    private ProfileFragment profileFragment;
    private OrderHistoryFragment historyFragment;

    public CouponTabsFragment() {
        this.swipeBackEnabled = false;
    }

    @TargetApi(23)
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ApplicationLoader.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ApplicationLoader.currentActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1352);
        }
    }

    /**
     * Returns true when the camera may be used: below API 23, where permission is granted at
     * install, or when it is already granted. Otherwise it asks through a confirm dialog and
     * returns false at once; a later grant arrives through onRequestPermissionsResult.
     */
    private boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ApplicationLoader.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            DialogHelper.showConfirmDialog(
                    getContext(),
                    StringResources.getString(R.string.AskPermissionTitle),
                    StringResources.getString(R.string.NeedCameraPermission),
                    new DialogHelper.ConfirmListener() {
                        @Override
                        public void onPositive() {
                            requestCameraPermission();
                        }

                        @Override
                        public void onNegative() {
                            // showTab has not yet run for the camera tab, so selectedTab is still
                            // the tab shown before; selecting it moves the tab strip back there.
                            if(selectedTab!=null) {
                                selectedTab.select();
                            }
                        }
                    }
            );
            return false;
        }
        return true;
    }

    /**
     * Looks up the employee's stores only while no current store is set. With exactly one store,
     * that store is picked automatically on the home child. Zero stores, several stores or a null
     * list leave the choice to the user.
     */
    private void loadEmployeeStores() {
        if(getApi().getCurrentStore()!=null || employeeStoresLoading) return;
        employeeStoresLoading = true;
        ApiCall<MessengerOutput<GetEmployeeStoresOutput>> apiCall = AppRepository.getInstance().getEmployeeStores(new LoadListener<GetEmployeeStoresOutput>() {
            @Override
            public void onDidLoad(GetEmployeeStoresOutput output) {
                employeeStoresLoading = false;
                if(output.employee_stores!=null) {
                    if(output.employee_stores!=null && output.employee_stores.size() == 1) {
                        // getHomeFragment creates the home child if it does not exist yet, and
                        // otherwise calls onResume on it, before the store is handed over.
                        SellerHomeFragment homeFragment = getHomeFragment();
                        if(homeFragment!=null) {
                            homeFragment.onStoreSelected(output.employee_stores.get(0));
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                employeeStoresLoading = false;
            }
        });
        if(apiCall!=null) {
            disposables.add(apiCall);
        }
    }

    /**
     * Creates the child on first use: it wires the child to this fragment's parent layout and runs
     * onFragmentCreate then createView, so getFragmentView is ready for showTab. Later calls only
     * run onResume. The home, products and profile getters below follow the same pattern.
     */
    private OrderHistoryFragment getHistoryFragment() {
        if(historyFragment == null) {
            historyFragment = new OrderHistoryFragment();
            historyFragment.setParentLayout(parentLayout);
            historyFragment.onFragmentCreate();
            historyFragment.createView(getParentActivity());

        } else {
            historyFragment.onResume();
        }
        return historyFragment;
    }

    private SellerHomeFragment getHomeFragment() {
        if(homeFragment == null) {
            homeFragment = new SellerHomeFragment();
            homeFragment.setParentLayout(parentLayout);
            homeFragment.onFragmentCreate();
            homeFragment.createView(getParentActivity());

        } else {
            homeFragment.onResume();
        }
        return homeFragment;
    }

    private ProductListFragment getProductsFragment() {
        if(productsFragment == null) {
            productsFragment = new ProductListFragment();
            productsFragment.setParentLayout(parentLayout);
            productsFragment.onFragmentCreate();
            productsFragment.createView(getParentActivity());

        } else {
            productsFragment.onResume();
        }
        return productsFragment;
    }

    private ProfileFragment getProfileFragment() {
        if(profileFragment == null) {
            profileFragment = new ProfileFragment();
            profileFragment.setParentLayout(parentLayout);
            profileFragment.onFragmentCreate();
            profileFragment.createView(getParentActivity());
        }else {
            profileFragment.onResume();
        }
        return profileFragment;
    }

    /**
     * Unlike the other getters, this one also calls onResume right after first creation.
     */
    private BarcodeScanFragment getScanFragment() {
        if(scanFragment == null) {
            scanFragment = new BarcodeScanFragment();
            scanFragment.setParentLayout(parentLayout);
            scanFragment.onFragmentCreate();
            scanFragment.createView(getParentActivity());
        }
        scanFragment.onResume();
        return scanFragment;
    }

    /**
     * Positions map to children as 0 home, 1 products, 2 history, 3 profile, 4 scan. A child that
     * was never created is skipped, and any other position does nothing.
     */
    private void pauseTabFragment(int position) {
        if(position == 0) {
            if(homeFragment!=null) {
                homeFragment.onPause();
            }
        } else if(position == 2) {
            if(historyFragment!=null) {
                historyFragment.onPause();
            }
        } else if(position == 3) {
            if(profileFragment!=null) {
                profileFragment.onPause();
            }
        } else if(position == 4) {
            if(scanFragment!=null) {
                scanFragment.onPause();
            }
        } else if(position == 1) {
            if(productsFragment!=null) {
                productsFragment.onPause();
            }
        }
    }

    /**
     * Mirrors pauseTabFragment for the tab the TabLayout reports as selected; it only resumes
     * children that already exist and creates none.
     */
    private void resumeSelectedTab() {
        int pos = tabLayout.getSelectedTabPosition();
        if(pos==3) {
            if(profileFragment!=null) {
                profileFragment.onResume();
            }
        }else if(pos==2) {
            if(historyFragment!=null) {
                historyFragment.onResume();
            }
        } else if(pos == 0) {
            if(homeFragment!=null) {
                homeFragment.onResume();
            }
        }else if(pos==4) {
            if(scanFragment!=null) {
                scanFragment.onResume();
            }
        }else if(pos == 1) {
            if(productsFragment!=null) {
                productsFragment.onResume();
            }
        }
    }

    /**
     * Makes position the visible tab: it marks the tab's cell selected, records the tab in
     * selectedTab, then swaps the container's content. Positions 1 to 3 get their child plus its
     * action bar and a shadow. Any position outside 0 to 3 leaves the container empty.
     */
    private void showTab(int position, TabLayout.Tab tab) {
        // the home tab shows no action bar header
        boolean needHeader = true;
        updateTabView(tab.getCustomView(), position, true);
        this.selectedTab = tab;
        try {
            // Clearing the container detaches the previous child's view. A cached child's view is
            // added again on its next visit, and Android refuses to add a view that still has a
            // parent.
            fragmentContainer.removeAllViews();
        }catch (Exception e) {

        }
        BaseFragment fragment = null;
        if (position == 0) {
            fragment = getHomeFragment();
            needHeader = false;
        } else if (position == 2) {
            fragment = getHistoryFragment();
        }else if(position==3) {

            fragment = getProfileFragment();
        } else if(position == 1) {
            fragment = getProductsFragment();
        } else {
            needHeader = false;
        }
        if(fragment!=null) {
            fragmentContainer.addView(fragment.getFragmentView());
            if(needHeader) {
                // The child's action bar overlays the top 56dp of the child's view, and the 3dp
                // shadow starts at a 56dp top margin, just under the bar.
                fragmentContainer.addView(fragment.getActionBar(), LayoutHelper.createFrame(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        56,
                        Gravity.TOP | Gravity.LEFT, 0, 0, 0, 0
                ));
                View shadowView = new View(getParentActivity());
                shadowView.setBackgroundResource(R.drawable.header_shadow);
                fragmentContainer.addView(shadowView, LayoutHelper.createFrame(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        3,
                        Gravity.TOP | Gravity.LEFT, 0, 56, 0, 0
                ));
            }
        }
    }

    /**
     * Builds tabCount tabs with custom cells; tab 0 is drawn as selected and kept in selectedTab.
     * The listener is attached only after the tabs are added, so TabLayout's automatic selection
     * of the first added tab does not call showTab; initTabs shows tab 0 itself.
     */
    private void setupTabs() {

        AppLog.log("ViewpagerPresenter", "setupViewPager: ");

        tabLayout.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < tabCount; i++) {
            if (i == 0) {
                selectedTab = tabLayout.newTab().setCustomView(createTabView(i, true));
                tabLayout.addTab(selectedTab);
            } else
                tabLayout.addTab(tabLayout.newTab().setCustomView(createTabView(i, false)));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Without a current store, every tab but home is refused: a toast is shown and tab
                // 0 is selected again. That fires onTabUnselected for the refused tab and
                // onTabSelected for home, so showTab(0) runs through this same listener.
                if(position!=0 && getApi().getCurrentStore() == null) {
                    ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ChoseStoreFirst));
                    TabLayout.Tab homeTab = tabLayout.getTabAt(0);
                    if(homeTab!=null) {
                        homeTab.select();
                    }
                    return;
                }
                // Position 4 is shown only once the camera permission is granted; otherwise
                // showing it waits for onRequestPermissionsResult.
                if(position == 4 ) {
                    if(!checkCameraPermission()) {
                        return;
                    }
                }
                showTab(position, tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // TabLayout reports the unselected tab before the newly selected one. So the cell
                // being left is redrawn as unselected and its child is paused before the next
                // showTab runs.
                updateTabView(tab.getCustomView(), position, false);
                pauseTabFragment(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // don't pass the camera permission result to the fragment
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant for the request made by requestCameraPermission shows tab 4 directly. A denial
        // or an empty result just returns, leaving the tab strip where it is.
        if( requestCode == 1352) {
            if(grantResults!=null && grantResults.length!=0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TabLayout.Tab tab = tabLayout.getTabAt(4);
                if(tab!=null) {
                    showTab(4, tab);
                }
            }
            return;
        }
        // Any other result goes to the child of the selected tab, which showTab has created; it is
        // not resumed again here.
        int pos = selectedTab.getPosition();
        if(pos == 0 && homeFragment!=null) {
            homeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }else if(pos == 2 && historyFragment!=null) {
            historyFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }else if(pos==3 && profileFragment != null) {
            profileFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }else if(pos == 4 && scanFragment != null) {
            scanFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }else if(pos == 1 && productsFragment != null) {
            productsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("AAAA", "HEEE");
        // Passes this host's resume on to the child of the selected tab, if that child exists.
        resumeSelectedTab();
    }

    protected void findViews() {
        fragmentContainer = findViewById(R.id.fragmentContrainer);
        tabLayout = findViewById(R.id.tabLayout);
    }

    /**
     * Searches only inside fragmentView, so it works only after createView has assigned it.
     */
    public <T extends View> T findViewById(int id) {
        return fragmentView.findViewById(id);
    }

    @Override
    public View createView(final Context context) {
        // The layout is inflated without a parent; attaching it is left to whoever calls
        // createView.
        fragmentView = LayoutInflater.from(context).inflate(R.layout.main_tab_fragment,null,false);
        // consumeTouch returns true, so this root claims every touch that reaches it, and touches
        // on its empty areas do not reach views beneath it.
        fragmentView.setOnTouchListener((v, event) -> consumeTouch(v, event));

        // findViews must run before initTabs, which uses fragmentContainer and tabLayout.
        findViews();
        initTabs();
        // The host's own action bar is hidden; the header comes from the children, added by
        // showTab.
        if (actionBar != null) {
            actionBar.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    /**
     * Builds a fresh tab cell from the title and icon for position; selected picks the selected or
     * plain icon.
     */
    public View createTabView(int position, boolean selected) {
        TabCellHolder holder = new TabCellHolder();
        int color = selected? ThemeColors.getColor("actionBarDefaultIcon") : ThemeColors.getColor("actionBarDefaultIcon");
        holder.create(getParentActivity(), getTabTitle(position), color, getTabIcon(position, selected));
        return holder.rootView;
    }

    /**
     * Order matters here. The tabs must exist before tab 0 is looked up and shown, and the store
     * lookup starts before showTab creates tab 0's child.
     */
    protected void initTabs() {

        fragmentContainer.removeAllViews();
        setupTabs();
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if(tab!=null) {
            loadEmployeeStores();
            showTab(0, tab);
        }
    }

    /**
     * Selecting tab 0 goes through the tab listener, so the previous tab's child is paused and
     * home is shown. Tab 0 exists once initTabs has run.
     */
    public void selectHomeTab() {
        tabLayout.getTabAt(0).select();
    }

    /**
     * Rebinds an existing custom cell in place instead of building a new one. A throwaway
     * TabCellHolder does the binding, and bind's return value is passed on.
     */
    public View updateTabView(View view, int position, boolean selected) {
        TabCellHolder holder = new TabCellHolder();
        AppLog.log("ViewpagerPresenter", "getTabView: " + position + selected);
        int color = selected? ThemeColors.getColor("actionBarDefaultIcon") : ThemeColors.getColor("actionBarDefaultIcon");
        AppLog.log("ViewpagerPresenter", "getTabView: " + color + " " + getTabIcon(position, selected));
        return holder.bind(view, getTabTitle(position), color, getTabIcon(position, selected));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the child of the last shown tab; a child that has not been
        // created gets nothing.
        int pos = selectedTab.getPosition();
        if(pos == 0 && homeFragment!=null) {
            homeFragment.onActivityResult(requestCode, resultCode, data);
        }else if(pos ==2 && historyFragment!=null) {
            historyFragment.onActivityResult(requestCode, resultCode, data);
        }else if(pos == 3 && profileFragment!=null) {
            profileFragment.onActivityResult(requestCode, resultCode, data);
        }else if(pos==4 && scanFragment!=null) {
            scanFragment.onActivityResult(requestCode, resultCode, data);
        }else if(pos == 1 && productsFragment!=null) {
            productsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the child the TabLayout reports as selected, matching resumeSelectedTab.
        pauseTabFragment(tabLayout.getSelectedTabPosition());
    }

    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Positions 1 and 4 share the product icons. Any position outside 0 to 4 falls back to the
     * plain profile icon, whatever selected is.
     */
    public int getTabIcon(int position, boolean selected) {

        if(selected) {
            if(position==0) {
                return R.drawable.coupon_ic_home_selected;
            } else if(position==2) {
                return R.drawable.coupon_ic_history_selected;
            }else if(position==3) {
                return R.drawable.ic_coupon_profile_selected;
            }else if(position == 4) {
                return R.drawable.coupon_ic_product_selected;
            }else if(position == 1) {
                return R.drawable.coupon_ic_product_selected;
            }
        }else {
            if(position == 0) {
                return R.drawable.coupon_ic_home;
            }else if(position==2) {
                return R.drawable.coupon_ic_history;
            }else if(position ==3) {
                return R.drawable.ic_coupon_profile;
            } else if(position == 4) {
                return R.drawable.ic_coupon_ic_product;
            }else if(position == 1) {
                return R.drawable.ic_coupon_ic_product;
            }
        }

        return R.drawable.ic_coupon_profile;
    }

    /**
     * Positions 1 and 4 share one title; any other unlisted position gets an empty title.
     */
    public String getTabTitle(int position) {
        String title = "";
        if (position == 0) {
            title = "خانه";
        } else if (position == 2) {
            title = "سوابق";
        }else if(position == 3) {
            title = "حساب کاربری";
        }else if(position == 4) {
            title = "کالا";
        }else if(position == 1) {
            title = "کالا";
        }
        return title;
    }
}
