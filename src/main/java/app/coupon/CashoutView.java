/*
 * Renders one cashout entry as a row with fixed offsets. The constructor places two icons in the
 * top corners and four text views on the right or left. bind fills them from a CashoutObject and
 * picks colours and icons by status. onDraw then adds a one-pixel divider along the bottom when
 * the last bind asked for one. Until bind runs, the icons hold the defaults set in the
 * constructor.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.FormatUtils;
import theme.ThemeColors;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.CashoutObject;
import ir.alvitia.ui.Components.LayoutHelper;

public class CashoutView extends FrameLayout {

    Context context;
    TextView dateText;
    TextView descriptionText;
    TextView amountText;
    ImageView plusMinusIcon;
    TextView statusText;
    ImageView statusIcon;

    private boolean showDivider;

    public CashoutView(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; turning that off lets onDraw paint the divider.
        setWillNotDraw(false);
        this.context = context;

        plusMinusIcon = new ImageView(context);
        addView(plusMinusIcon, LayoutHelper.createFrame(16, -2,
                Gravity.TOP | Gravity.RIGHT, 0, 8, 8, 0));

        statusIcon = new ImageView(context);
        addView(statusIcon, LayoutHelper.createFrame(16, -2,
                Gravity.TOP | Gravity.LEFT, 8, 8, 0, 0));

        // These defaults are the same drawables that bind picks for the Done and InProgress
        // statuses.
        plusMinusIcon.setImageDrawable(
                context.getResources().getDrawable(R.drawable.coupon_ic_wallet_plus));
        statusIcon.setImageDrawable(
                context.getResources().getDrawable(R.drawable.ic_tick_circle));



        statusText = ViewFactory.createBlackTextView(context, 13, false);
        statusText.setGravity(Gravity.RIGHT);
        addView(statusText, LayoutHelper.createFrame(-2, -2,
                Gravity.RIGHT, 0, 4, 32, 0));

        dateText = ViewFactory.createGrayTextView(context, 12, false);
        dateText.setGravity(Gravity.RIGHT);
        addView(dateText, LayoutHelper.createFrame(-2, -2,
                Gravity.RIGHT, 0, 32, 32, 0));

        amountText = ViewFactory.createGrayTextView(context, 14, false);
        amountText.setGravity(Gravity.RIGHT);
        addView(amountText, LayoutHelper.createFrame(-2, -2,
                Gravity.LEFT, 8, 32, 0, 0));

        descriptionText = ViewFactory.createGrayTextView(context, 12, false);
        descriptionText.setGravity(Gravity.RIGHT);
        addView(descriptionText, LayoutHelper.createFrame(-2, -2,
                Gravity.RIGHT, 0, 56, 32, 0));
    }

    public void bind(
            CashoutObject cashout,
            boolean showDivider) {

        // Date and time are joined by a hyphen with a non-breaking space on each side, so the line
        // cannot break at the separator.
        dateText.setText(FormatUtils.formatDateAndTimeWith(cashout.create_time, "\u00a0-\u00a0"));
        amountText.setText(FormatUtils.formatPrice(cashout.amount));
        // A null description becomes empty text, so a reused row does not keep the previous
        // entry's description.
        descriptionText.setText(cashout.description != null ? cashout.description : "");

        // The flag is read only in onDraw, so invalidate is needed to repaint after it changes.
        this.showDivider = showDivider;
        invalidate();

        // Done and InProgress share one look and Error has another; any other status leaves the
        // colours and icons as the previous bind or the constructor set them.
        if (cashout.status == CashoutObject.StatusEnum.Done ||
            cashout.status == CashoutObject.StatusEnum.InProgress) {

            statusText.setText("واریز");
            statusText.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
            amountText.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

            plusMinusIcon.setImageDrawable(
                    context.getResources().getDrawable(R.drawable.coupon_ic_wallet_plus));
            statusIcon.setImageDrawable(
                    context.getResources().getDrawable(R.drawable.ic_tick_circle));


        } else if (cashout.status == CashoutObject.StatusEnum.Error) {

            statusText.setText("واریز");
            // The Error colour is parsed from a fixed hex value rather than a resource and is
            // applied to both the status label and the amount.
            statusText.setTextColor(Color.parseColor("#E74B50"));
            amountText.setTextColor(Color.parseColor("#E74B50"));
            plusMinusIcon.setImageDrawable(
                    context.getResources().getDrawable(R.drawable.coupon_ic_wallet_minus));
            statusIcon.setImageDrawable(
                    context.getResources().getDrawable(R.drawable.ic_close_circle));


        }

    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The line sits at height minus one so the one-pixel stroke lands inside the view's
        // bounds.
        if (showDivider) {
            canvas.drawLine(0,
                    getMeasuredHeight() - 1,
                    getMeasuredWidth(),
                    getMeasuredHeight() - 1,
                    ThemeColors.dividerPaint);
        }
    }

}
