package ir.alvitia.ui.ActionBar;

import android.content.Context;

/**
 * The spinner dialog (progress style 3) that callers may make uncancelable.
 */
public class ProgressDialog extends AlertDialog {

    public ProgressDialog(Context context, int progressStyle) {
        super(context, progressStyle);
    }

    public void setCanCancel(boolean value) {
        // False also blocks the back key and outside touches for this dialog.
        setCancelable(value);
    }
}
