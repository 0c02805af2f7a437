package ir.alvitia.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ir.alvitia.ui.ActionBar.BaseFragment;

/**
 * A BaseFragment whose view is inflated from getLayoutId(); the subclass sets it up in
 * onViewCreated.
 */
public abstract class PresenterFragment extends BaseFragment {

    protected Context context;

    public abstract int getLayoutId();

    @Override
    public View createView(Context context) {
        this.context = context;
        // No root is passed, so the layout's root layout_* attributes are dropped.
        fragmentView = LayoutInflater.from(context).inflate(getLayoutId(), null, false);
        // Runs after fragmentView is set, so findView works inside onViewCreated.
        onViewCreated();
        return fragmentView;
    }

    protected void onViewCreated() {
    }

    public View findView(int id) {
        return fragmentView.findViewById(id);
    }
}
