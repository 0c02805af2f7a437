/*
 * Builds its whole layout in onCreate from fields that AlertDialogBuilder fills, and Dialog runs
 * onCreate only once, on the first show, so setters called after that change nothing on screen.
 * Progress style 3 skips the title, message, view and buttons and shows an 86dp card holding a
 * spinner. Every other style stacks whichever parts are set, from top to bottom. Buttons close the
 * dialog after running their listener. needFocus decides whether inputs inside the dialog can
 * raise the keyboard.
 */
package ir.alvitia.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.ProgressSpinner;
import ir.marketqr.customer.R;
import theme.ThemeColors;
import utils.AndroidUtilities;

/**
 * A dialog on a rounded card: title, message, an optional custom view and up to two buttons.
 * Progress style 3 shows only a spinner.
 */
public class AlertDialog extends Dialog {

    /**
     * Fixed at construction. Only the value 3 changes behavior.
     */
    private final int progressStyle;
    private boolean needFocus;
    private CharSequence title;
    private CharSequence message;
    private View customView;
    private CharSequence positiveButtonText;
    private DialogInterface.OnClickListener positiveButtonListener;
    private CharSequence negativeButtonText;
    private DialogInterface.OnClickListener negativeButtonListener;

    /**
     * A dialog needs an activity window, so a non-activity context, such as the application
     * context, is replaced by the running activity.
     */
    public AlertDialog(Context context, int progressStyle) {
        super(context instanceof Activity ? context : ApplicationLoader.currentActivity);
        this.progressStyle = progressStyle;
        // A spinner dialog cannot be closed by a tap outside, but back can still cancel it because
        // the dialog stays cancelable.
        if (progressStyle == 3) {
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features have to be requested before any
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();

        FrameLayout rootView = new FrameLayout(context);
        LinearLayout containerView = new LinearLayout(context);
        containerView.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ThemeColors.getColor("dialogBackground"));
        background.setCornerRadius(AndroidUtilities.dp(8));
        containerView.setBackground(background);

        // The spinner fills the card, and the card is a fixed 86dp square centered on the screen.
        if (progressStyle == 3) {
            ProgressSpinner spinner = new ProgressSpinner(context);
            spinner.setSize(AndroidUtilities.dp(32));
            spinner.setProgressColor(ThemeColors.getColor("progressCircle"));
            containerView.addView(spinner, LayoutHelper.createLinearParams(-1, -1));
            rootView.addView(containerView, LayoutHelper.createFrameParamsWithGravity(86, 86, Gravity.CENTER));
        } else {
            // Each part appears only if set. For example, a message with one positive button gives
            // just two rows: the message and the button row.
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setTextSize(18);
                titleView.setTextColor(ThemeColors.getColor("dialogTextBlack"));
                titleView.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_bold.ttf"));
                titleView.setText(title);
                containerView.addView(titleView, LayoutHelper.createLinearParamsWithMargins(-1, -2, 24, 20, 24, 0));
            }
            if (message != null) {
                TextView messageView = new TextView(context);
                messageView.setTextSize(16);
                messageView.setTextColor(ThemeColors.getColor("dialogTextBlack"));
                messageView.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
                messageView.setText(message);
                containerView.addView(messageView, LayoutHelper.createLinearParamsWithMargins(-1, -2, 24, 12, 24, 8));
            }
            if (customView != null) {
                // The view must not already have a parent, or adding it fails. It fills the width
                // and wraps its height.
                containerView.addView(customView, LayoutHelper.createLinearParams(-1, -2));
            }
            if (positiveButtonText != null || negativeButtonText != null) {
                LinearLayout buttonsLayout = new LinearLayout(context);
                buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
                // The buttons sit at the left, with the positive one first, followed by the
                // negative one.
                buttonsLayout.setGravity(Gravity.LEFT);
                buttonsLayout.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
                if (positiveButtonText != null) {
                    buttonsLayout.addView(createButton(positiveButtonText, DialogInterface.BUTTON_POSITIVE, positiveButtonListener));
                }
                if (negativeButtonText != null) {
                    buttonsLayout.addView(createButton(negativeButtonText, DialogInterface.BUTTON_NEGATIVE, negativeButtonListener));
                }
                containerView.addView(buttonsLayout, LayoutHelper.createLinearParams(-1, -2));
            }
            // The card fills the window's width and wraps its content's height.
            rootView.addView(containerView, LayoutHelper.createFrameParamsWithGravity(-1, -2, Gravity.CENTER));
        }
        setContentView(rootView);

        Window window = getWindow();
        // The transparent window background lets the card's rounded corners show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The screen's width less 24dp margins, so a custom view is not squeezed to its widest fixed child
        window.setLayout(context.getResources().getDisplayMetrics().widthPixels - AndroidUtilities.dp(48), WindowManager.LayoutParams.WRAP_CONTENT);
        // Without needFocus the window gets FLAG_ALT_FOCUSABLE_IM, so an input field inside does
        // not bring up the soft keyboard.
        if (!needFocus) {
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * The listener runs first, then the dialog closes.
     */
    private TextView createButton(CharSequence text, int which, DialogInterface.OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setTextSize(14);
        // Both buttons take the primary dark color from the app resources, not from the theme
        // colors.
        button.setTextColor(getContext().getResources().getColor(R.color.colorPrimaryDark));
        button.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_bold.ttf"));
        button.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
        button.setText(text);
        button.setOnClickListener(v -> {
            if (listener != null) {
                // which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can serve both
                // buttons.
                listener.onClick(this, which);
            }
            // Runs even when the listener is null, so a button without a listener simply closes
            // the dialog.
            dismiss();
        });
        return button;
    }

    /**
     * Collects the parts of one AlertDialog; create() returns that same dialog every time.
     * needFocus lets the dialog's inputs take the keyboard.
     */
    public static class AlertDialogBuilder {

        /**
         * The builder and the dialog it returns are one object, so any part set before the first
         * show still applies, even if it was set after create().
         */
        private final AlertDialog dialog;

        public AlertDialogBuilder(Context context) {
            this(context, false);
        }

        public AlertDialogBuilder(Context context, boolean needFocus) {
            // Style 0 always gives the title, message and buttons layout, never the spinner.
            this(new AlertDialog(context, 0), needFocus);
        }

        /**
         * Lets a subclass builder wrap a dialog it constructed itself, for example one with
         * another progress style.
         */
        protected AlertDialogBuilder(AlertDialog dialog, boolean needFocus) {
            this.dialog = dialog;
            dialog.needFocus = needFocus;
        }

        public AlertDialogBuilder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            dialog.message = message;
            return this;
        }

        public AlertDialogBuilder setView(View view) {
            dialog.customView = view;
            return this;
        }

        /**
         * A null text leaves the button out. The listener may be null.
         */
        public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.positiveButtonText = text;
            dialog.positiveButtonListener = listener;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.negativeButtonText = text;
            dialog.negativeButtonListener = listener;
            return this;
        }

        public AlertDialog create() {
            return dialog;
        }
    }
}
