/*
 * Makes an AlertDialog that slides up from the bottom edge and spans the full screen width, plus a
 * builder that wraps a new SheetDialog so the parent builder's code produces sheets.
 */
package ir.alvitia.ui.ActionBar;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

/**
 * An AlertDialog that sits at the bottom of the screen across its full width.
 */
public class SheetDialog extends AlertDialog {

    public SheetDialog(Context context) {
        super(context, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is set up after super.onCreate, so these settings are applied on top of
        // whatever the parent configures there.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(android.R.style.Animation_InputMethod);
    }

    public static class AlertDialogBuilder extends AlertDialog.AlertDialogBuilder {

        public AlertDialogBuilder(Context context) {
            this(context, false);
        }

        public AlertDialogBuilder(Context context, boolean needFocus) {
            super(new SheetDialog(context), needFocus);
        }
    }
}
