/*
 * Builds dialogs with the app's own AlertDialog builder and takes button labels from string
 * resources. showMessage and showConfirmDialog build the dialog and show it at once.
 * createSelectionDialog only returns a builder, so the caller decides when to show it. In
 * showConfirmDialog the listener can be reached from either button and from the dialog's cancel
 * listener, so onNegative can be called from more than one path.
 */
package ir.alvitia.android.helper;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import ir.alvitia.android.model.SelectableObject;
import ir.alvitia.ui.ActionBar.AlertDialog;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.marketqr.customer.R;
import theme.ThemeColors;
import utils.AndroidUtilities;
import utils.StringResources;

/**
 * Ready-made dialogs: a message, a yes/no question and a pick-one list.
 */
public class DialogHelper {

    /**
     * onNegative runs on cancel and on Back, and does nothing unless overridden.
     */
    public interface ConfirmListener {
        void onPositive();

        default void onNegative() {
        }
    }

    public interface SelectionListener {
        void onSelected(SelectableObject item);
    }

    public static void showMessage(Context context, String message) {
        AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(context);
        builder.setMessage(message);
        // No click listener is passed, so pressing OK calls nothing back into the caller.
        builder.setPositiveButton(StringResources.getString(R.string.ok), null);
        builder.create().show();
    }

    public static void showConfirmDialog(Context context, String title, String message, ConfirmListener listener) {
        AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The listener is only used when a button is pressed or the dialog is cancelled, so a null
        // listener fails at that point, not while the dialog is being built.
        builder.setPositiveButton(StringResources.getString(R.string.ok), (dialog, which) -> listener.onPositive());
        builder.setNegativeButton(StringResources.getString(R.string.cancel), (dialog, which) -> listener.onNegative());
        AlertDialog dialog = builder.create();
        // The cancel listener goes on the created dialog, not on the builder, so it covers a
        // dismissal that does not come from the two buttons.
        dialog.setOnCancelListener(d -> listener.onNegative());
        dialog.show();
    }

    /**
     * A tap on a row closes the dialog and reports that item.
     */
    public static AlertDialog.AlertDialogBuilder createSelectionDialog(Context context, String title, ArrayList<? extends SelectableObject> items, SelectionListener listener) {
        AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(context);
        // The dialog object is created before the rows exist so that each row's click handler can
        // capture it and dismiss it.
        AlertDialog dialog = builder.create();
        builder.setTitle(title);
        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        for (SelectableObject item : items) {
            TextView textView = new TextView(context);
            textView.setTextSize(16);
            textView.setTextColor(ThemeColors.getColor("dialogTextBlack"));
            textView.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
            // Row text is right-aligned and centred vertically within the row.
            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // The rows get 24dp of side padding and no vertical padding; their height comes from
            // the 48 passed to the layout params below.
            textView.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
            textView.setText(item.getName());
            textView.setOnClickListener(v -> {
                dialog.dismiss();
                listener.onSelected(item);
            });
            // Rows are added in the order of items. An empty list gives an empty scroll area.
            listLayout.addView(textView, LayoutHelper.createLinearParams(-1, 48));
        }
        // A ScrollView takes a single child, so the rows sit in one vertical LinearLayout and long
        // lists can scroll.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(listLayout);
        builder.setView(scrollView);
        return builder;
    }
}
