package ir.alvitia.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import app.repository.AppRepository;
import io.reactivex.disposables.CompositeDisposable;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;

/**
 * A screen in MainActivity's stack. It is a plain object, not an Android fragment: the activity
 * drives its lifecycle. onFragmentCreate may refuse the push; createView builds fragmentView once;
 * onStart and onResume run each time it comes on top, onPause when it leaves the top; onDestroyView
 * and onDestroy run when it is taken off the stack.
 */
public class BaseFragment {

    /**
     * This counter is shared by all fragments, so each one gets a distinct, increasing classGuid:
     * the first is 1, the next 2.
     */
    private static int lastClassGuid = 0;

    protected ActionBar actionBar;
    protected View fragmentView;
    protected MainActivity parentLayout;
    /**
     * Screens turn this off, but there is no swipe-back gesture here to turn off.
     */
    protected boolean swipeBackEnabled;
    protected int classGuid = ++lastClassGuid;
    protected String fragmentTag;
    protected boolean isFinished;
    /**
     * The requests started by this fragment.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Only one dialog is tracked at a time.
     */
    private Dialog visibleDialog;

    /**
     * Also creates the action bar, so createView can use it right away.
     */
    public void setParentLayout(MainActivity layout) {
        parentLayout = layout;
        // The bar is made only on the first call. A later call with another activity keeps the old
        // bar.
        if (actionBar == null) {
            actionBar = new ActionBar(layout);
        }
    }

    public View createView(Context context) {
        // The base returns no view; a screen with content overrides this.
        return null;
    }

    /**
     * Returning false keeps the fragment off the stack.
     */
    public boolean onFragmentCreate() {
        return true;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
        // isFinished is set before the dialog is closed, so its dismiss listener already sees the
        // fragment as finished.
        isFinished = true;
        dismissCurrentDialog();
    }

    /**
     * Returning true lets the activity close this fragment.
     */
    public boolean onBackPressed() {
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void presentFragment(BaseFragment fragment) {
        presentFragment(fragment, false);
    }

    /**
     * With removeLast, the fragment that was on top is taken off the stack once the new one is
     * shown.
     */
    public void presentFragment(BaseFragment fragment, boolean removeLast) {
        // This requires setParentLayout to have run; until then parentLayout is null.
        parentLayout.presentFragment(fragment, removeLast);
    }

    /**
     * Closes this fragment and shows the one below.
     */
    public void finishFragment() {
        parentLayout.closeFragment(this);
    }

    /**
     * Takes this fragment off the stack without showing the one below, for a caller that moves
     * on at once.
     */
    public void removeSelfFromStack() {
        parentLayout.removeFragmentFromStack(this);
    }

    /**
     * Shows the dialog as this fragment's current one, closing the previous.
     */
    public void showDialog(Dialog dialog) {
        // The previous dialog closes before the new one shows, so this fragment never has two open
        // at once.
        dismissCurrentDialog();
        visibleDialog = dialog;
        dialog.show();
    }

    public void showDialogWithDismissListener(Dialog dialog, DialogInterface.OnDismissListener listener) {
        // The listener is set before showing, so it also fires when a later showDialog closes this
        // dialog.
        dialog.setOnDismissListener(listener);
        showDialog(dialog);
    }

    public void dismissCurrentDialog() {
        if (visibleDialog != null) {
            visibleDialog.dismiss();
            // Cleared after dismissing, so a second call does nothing.
            visibleDialog = null;
        }
    }

    public Activity getParentActivity() {
        // This is null until setParentLayout runs.
        return parentLayout;
    }

    public Context getContext() {
        return parentLayout;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    public AppRepository getApi() {
        return AppRepository.getInstance();
    }

    public AppPreferences getPreferences() {
        return AppPreferences.getInstance();
    }
}
