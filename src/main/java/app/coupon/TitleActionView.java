/*
 * Draws a padded title bar with a title at the right and a bordered button at the left whose taps
 * go to the listener given at construction, plus a black line near the bottom. setTitle is the
 * only way to change the title afterward.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import utils.AndroidUtilities;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;

public class TitleActionView extends FrameLayout {

    Paint dividerPaint;
    private final TextView titleText;
    /**
     * Wired only to the constructor's listener; nothing else changes it.
     */
    private TextView addButton;

    public TitleActionView(Context context, View.OnClickListener listener) {
        super(context);
        dividerPaint = new Paint();
        dividerPaint.setColor(Color.BLACK);

        setBackgroundResource(R.drawable.label_rounded_background);

        titleText = ViewFactory.createBlackTextView(context, 16, true);
        titleText.setCompoundDrawablePadding(AndroidUtilities.dp(8));
        addView(titleText, LayoutHelper.frameParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        addButton = ViewFactory.createStyledTextView(context, 12, context.getResources().getColor(R.color.colorPrimaryDark), false);
        addButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_blue_dark));
        addButton.setText("افزودن");
        addButton.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        addButton.setOnClickListener(listener);
        addView(addButton, LayoutHelper.frameParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        // Padding of 16 on all sides insets both children from the background edges.
        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line spans the full width dp(2) above the bottom and is drawn after the background,
        // so it shows over it.
        canvas.drawLine(0, getMeasuredHeight() - AndroidUtilities.dp(2), getMeasuredWidth(), getMeasuredHeight() - AndroidUtilities.dp(2), dividerPaint);
    }

    public void setTitle(String title) {
        // A null title is accepted and shows as empty text.
        titleText.setText(title);
    }
}
