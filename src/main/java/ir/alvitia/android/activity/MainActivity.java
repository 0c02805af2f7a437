package ir.alvitia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.login.PhoneLoginFragment;
import app.repository.AppRepository;
import app.shop.CouponTabsFragment;
import app.shop.MainFragment;
import app.shop.VisitorHomeFragment;
import io.reactivex.disposables.CompositeDisposable;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.api.ApiClient;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.helper.FlavorHelper;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.marketqr.customer.R;

/**
 * The launcher activity. Without a stored auth token it shows the login screens in frameContainer;
 * with one it shows the flavor's home screen and keeps the stack of BaseFragments above it. Back,
 * activity results, permission results and configuration changes go to the top fragment. It is
 * started again after sign-in and logout.
 */
public class MainActivity extends Activity {

    /**
     * Subscriptions that live as long as this activity.
     */
    public CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The last element is the top page. Only it is visible and only it gets onResume, results and
     * Back.
     */
    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    private FrameLayout containerView;
    private boolean activityResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so code running during startup finds this activity.
        ApplicationLoader.currentActivity = this;

        containerView = new FrameLayout(this);
        // The login fragments and the BaseFragment pages all live in this one view, and
        // replaceFragment targets it by this id.
        containerView.setId(R.id.frameContainer);
        setContentView(containerView);

        AppRepository.getInstance().refreshFirebaseToken(false, null);

        // An empty or missing auth1 means nobody is signed in.
        if (ApiClient.getInstance().getPreferences().getString(AppPreferences.Key.auth1, "").length() == 0) {
            // The login screens are restored by the fragment manager after a recreation.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction().replace(R.id.frameContainer, new PhoneLoginFragment()).commit();
            }
        } else if (FlavorHelper.isSeller()) {
            // Seller is checked before visitor, so if both flavors held, the seller screen would
            // win.
            presentFragment(new CouponTabsFragment());
        } else if (FlavorHelper.isVisitor()) {
            presentFragment(new VisitorHomeFragment());
        } else {
            presentFragment(new MainFragment());
        }
    }

    public Context getContext() {
        return this;
    }

    public void presentFragment(BaseFragment fragment) {
        presentFragment(fragment, false);
    }

    /**
     * The new fragment is created, put on top and resumed; the old top is paused and hidden, or
     * taken off the stack with removeLast.
     */
    public void presentFragment(BaseFragment fragment, boolean removeLast) {
        // A fragment that refuses creation leaves the stack and the screen unchanged.
        if (!fragment.onFragmentCreate()) {
            return;
        }
        fragment.setParentLayout(this);
        // A fragment that already has a view keeps it instead of building a new one.
        if (fragment.getFragmentView() == null) {
            fragment.createView(this);
        }
        // Each page is the action bar above the fragment view, and weight 1 gives the view the
        // rest of the height. Later code finds this page as the parent of the fragment view.
        LinearLayout pageView = new LinearLayout(this);
        pageView.setOrientation(LinearLayout.VERTICAL);
        pageView.addView(fragment.getActionBar(), LayoutHelper.createLinearParams(-1, -2));
        pageView.addView(fragment.getFragmentView(), LayoutHelper.createLinearParamsWeighted(-1, 0, 1.0f));

        // Read before the add, so it is the page that was on top until now.
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment != null) {
            // Hidden first, so only one page is ever visible.
            hideFragment(lastFragment);
        }
        fragmentsStack.add(fragment);
        containerView.addView(pageView);
        fragment.onStart();
        if (activityResumed) {
            fragment.onResume();
        }
        // The old top is removed after the new page is shown. Its view is already gone, so it is
        // not paused a second time.
        if (removeLast && lastFragment != null) {
            removeFragmentFromStack(lastFragment);
        }
    }

    /**
     * Takes the fragment off the stack and destroys it. The fragment below is not shown.
     */
    public void removeFragmentFromStack(BaseFragment fragment) {
        // A fragment not on the stack is ignored, so closing it twice does nothing the second
        // time.
        if (!fragmentsStack.remove(fragment)) {
            return;
        }
        View pageView = (View) fragment.getFragmentView().getParent();
        // Only a visible page of a resumed activity is still running, so hidden pages are not
        // paused again.
        if (pageView.getVisibility() == View.VISIBLE && activityResumed) {
            fragment.onPause();
        }
        containerView.removeView(pageView);
        fragment.onDestroyView();
        fragment.onDestroy();
    }

    /**
     * Takes the fragment off the stack; if it was on top, the one below is shown.
     */
    public void closeFragment(BaseFragment fragment) {
        // Must be read before the removal changes the top.
        boolean wasLast = fragment == getLastFragment();
        removeFragmentFromStack(fragment);
        if (wasLast) {
            showLastFragment();
        }
    }

    /**
     * Closes every fragment above the home screen and shows it.
     */
    public void returnToHome() {
        // Keeps the bottom page. If the stack was already empty, showLastFragment ends the
        // activity.
        while (fragmentsStack.size() > 1) {
            removeFragmentFromStack(getLastFragment());
        }
        showLastFragment();
    }

    private BaseFragment getLastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    private void hideFragment(BaseFragment fragment) {
        if (activityResumed) {
            fragment.onPause();
        }
        ((View) fragment.getFragmentView().getParent()).setVisibility(View.GONE);
    }

    /**
     * An empty stack ends the activity.
     */
    private void showLastFragment() {
        BaseFragment lastFragment = getLastFragment();
        // An empty stack ends the activity.
        if (lastFragment == null) {
            finish();
            return;
        }
        ((View) lastFragment.getFragmentView().getParent()).setVisibility(View.VISIBLE);
        // The page gets onStart again each time it comes back to the top.
        lastFragment.onStart();
        if (activityResumed) {
            lastFragment.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment == null) {
            super.onBackPressed();
        } else if (lastFragment.onBackPressed()) {
            // true from the fragment means it may close; false means it handled Back itself. The
            // bottom page leaves Back to the activity.
            if (fragmentsStack.size() > 1) {
                closeFragment(lastFragment);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again here so currentActivity names the activity in front.
        ApplicationLoader.currentActivity = this;
        activityResumed = true;
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment != null) {
            // Only the top page is resumed; hidden pages stay paused.
            lastFragment.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityResumed = false;
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment != null) {
            lastFragment.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment != null) {
            // Results go only to the top page, not to pages below it.
            lastFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment != null) {
            lastFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BaseFragment lastFragment = getLastFragment();
        if (lastFragment != null) {
            lastFragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pages still on the stack get onDestroy, but not onDestroyView or onPause.
        for (BaseFragment fragment : fragmentsStack) {
            fragment.onDestroy();
        }
        // Once disposed, the CompositeDisposable also disposes anything added to it later.
        disposables.dispose();
        // Cleared only if no newer MainActivity has already set itself here.
        if (ApplicationLoader.currentActivity == this) {
            ApplicationLoader.currentActivity = null;
        }
    }
}
