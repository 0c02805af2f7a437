/*
 * Fragment with no content of its own: createView returns the inherited fragmentView unchanged,
 * and onActivityResult and onFragmentCreate only defer to the base class, with creation always
 * reported as successful.
 */
package app.shop;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import ir.alvitia.ui.ActionBar.BaseFragment;

public class PlaceholderFragment extends BaseFragment {
    @Override
    public View createView(Context context) {
        return fragmentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();

        return true;
    }
}
