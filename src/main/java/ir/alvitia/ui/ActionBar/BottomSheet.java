/*
 * Places the sheet at the bottom of a full-screen transparent window whose empty area listens for
 * taps. The sheet itself is clickable, so taps on it never reach that listener. The shadow
 * drawable's insets are read in the constructor into static fields, so every new sheet overwrites
 * the values that all sheets read. A gesture detector sees each touch before the views do and
 * closes the sheet on a fast downward fling. onCreate builds the layout from customView or
 * containerView, so one of them must be set before the first show.
 */
package ir.alvitia.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ir.alvitia.ui.Components.LayoutHelper;
import ir.marketqr.customer.R;
import theme.ThemeColors;
import utils.AndroidUtilities;

/**
 * A dialog whose content sits at the bottom of the screen. A subclass either sets a custom view,
 * which goes on a rounded sheet, or assigns containerView itself and draws its own sheet. A tap
 * above the sheet or a downward fling closes it, unless the subclass says no.
 */
public class BottomSheet extends Dialog {

    /**
     * Insets of the sheet's shadow, read from its drawable.
     */
    public static int backgroundPaddingTop;
    public static int backgroundPaddingLeft;

    /**
     * When a subclass assigns this before onCreate, customView, the shadow background and the
     * padding are all skipped.
     */
    protected ViewGroup containerView;
    private View customView;
    private final Drawable shadowDrawable;
    private final boolean needFocus;
    private boolean dismissing;
    private GestureDetector gestureDetector;

    public BottomSheet(Context context, boolean needFocus) {
        super(context);
        this.needFocus = needFocus;
        // mutate gives this sheet its own drawable state, so the color filter does not tint other
        // users of the same resource.
        shadowDrawable = context.getResources().getDrawable(R.drawable.sheet_shadow_round).mutate();
        shadowDrawable.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor("dialogBackground"), PorterDuff.Mode.MULTIPLY));
        Rect padding = new Rect();
        shadowDrawable.getPadding(padding);
        backgroundPaddingLeft = padding.left;
        backgroundPaddingTop = padding.top;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout container = new FrameLayout(getContext());
        container.setOnClickListener(v -> {
            if (canDismissWithTouchOutside()) {
                dismiss();
            }
        });
        if (containerView == null) {
            containerView = new FrameLayout(getContext());
            containerView.setBackground(shadowDrawable);
            // Adds 8dp above and below the content. The shadow's left inset is used on both sides,
            // and its top inset is added above.
            containerView.setPadding(backgroundPaddingLeft, AndroidUtilities.dp(8) + backgroundPaddingTop, backgroundPaddingLeft, AndroidUtilities.dp(8));
            // customView must be set by now. It fills the sheet's width and wraps its height.
            containerView.addView(customView, LayoutHelper.createFrameParamsWithGravity(-1, -2, Gravity.TOP | Gravity.LEFT));
        }
        // Clickable, so taps on the sheet are consumed there and never fall through to the outer
        // container's dismiss listener.
        containerView.setClickable(true);
        container.addView(containerView, LayoutHelper.createFrameParamsWithGravity(-1, -2, Gravity.BOTTOM));
        setContentView(container);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Needs a fling faster than 1000dp per second downward that is more vertical than
                // horizontal. For example, velocityY 1500dp/s with velocityX 300dp/s closes the
                // sheet, while an upward or mostly sideways fling does not.
                if (velocityY > AndroidUtilities.dp(1000) && Math.abs(velocityY) > Math.abs(velocityX) && canDismissWithSwipe()) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A full-screen window, so the transparent area above the sheet receives the outside taps.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Uses the platform's input method animation to slide the sheet in and out from the
        // bottom.
        window.setWindowAnimations(android.R.style.Animation_InputMethod);
        if (!needFocus) {
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A consumed fling stops here. Any other event goes on to the views, so ordinary taps
        // still work.
        if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setCustomView(View view) {
        customView = view;
    }

    /**
     * Subclasses return false to keep the sheet open on a fling, or, in the next method, on a tap
     * outside.
     */
    protected boolean canDismissWithSwipe() {
        return true;
    }

    protected boolean canDismissWithTouchOutside() {
        return true;
    }

    /**
     * True from the first dismiss call onward. Nothing here resets it.
     */
    public boolean isDismissing() {
        return dismissing;
    }

    /**
     * Called when a choice is made; the base sheet just closes.
     */
    public void notifySelectionOnDismiss() {
        dismiss();
    }

    @Override
    public void dismiss() {
        // Set before super.dismiss, so code that runs during dismissal already sees it.
        dismissing = true;
        super.dismiss();
    }
}
