/*
 * Shows one invoice line: its name above a row with an edit button, a price label, the running
 * total and a plus/minus counter. bind copies the invoice's count and total price into fields;
 * counter taps write the new count back into the invoice object itself, refresh the count and
 * total, then notify the listener. For General invoices the total is the unit price times the
 * count, otherwise the invoice's own total_price is shown as is. An optional divider is drawn
 * along the bottom edge.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.FormatUtils;
import theme.ThemeColors;
import utils.AndroidUtilities;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.ui.Components.LayoutHelper;

public class InvoiceCounterRowView extends LinearLayout {
    private InvoiceObject invoice;
    /**
     * total_price captured at bind time and used as the per-unit price for General invoices.
     */
    private long totalPrice;
    private TextView nameText;
    private TextView priceLabel;
    private TextView totalValue;
    private FrameLayout counterLayout;
    private ImageView plusButton;
    private ImageView minusButton;
    TextView countText;
    ImageView editButton;
    /**
     * Mirror of invoice.count, kept in step by bind and updateCount.
     */
    private int count;
    private InvoiceRowListener listener;
    private boolean showDivider;

    public interface InvoiceRowListener {
        void onEdit(InvoiceObject invoice);
        void onIncrement(InvoiceObject invoice);
        void onDecrement(boolean shouldRemove, InvoiceObject invoice);
    }

    public InvoiceCounterRowView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // LinearLayout skips onDraw by default; clearing the flag lets the divider drawn in onDraw
        // appear.
        setWillNotDraw(false);

        int padding4 = AndroidUtilities.dp(4);

        nameText = ViewFactory.createBlackTextView(context, 14, true);
        nameText.setPadding(padding4, padding4, padding4, padding4);
        addView(nameText, LayoutHelper.frameParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT));

        LinearLayout infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(HORIZONTAL);
        infoLayout.setPadding(0, 0, 0, AndroidUtilities.dp(8));
        addView(infoLayout, LayoutHelper.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editButton = new ImageView(context);
        editButton.setImageResource(R.drawable.coupon_ic_edit);
        editButton.setPadding(padding4, padding4, padding4, padding4);
        editButton.setOnClickListener(this::onEditClick);
        priceLabel = ViewFactory.createGrayTextView(context, 13, true);
        priceLabel.setPadding(padding4, padding4, padding4, padding4);
        priceLabel.setText(context.getResources().getString(R.string.Price));
        totalValue = ViewFactory.createGrayTextView(context, 15, true);

        infoLayout.addView(editButton, LayoutHelper.weightedLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        infoLayout.addView(priceLabel, LayoutHelper.weightedLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        // Weights 1, 1 and 1.5 share the leftover row width among edit button, label and total;
        // the counter keeps a fixed 128 by 40.
        infoLayout.addView(totalValue, LayoutHelper.weightedLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.5f, Gravity.CENTER_VERTICAL | Gravity.RIGHT));

        counterLayout = new FrameLayout(context);
        infoLayout.addView(counterLayout, LayoutHelper.createLinearParamsGravity(128, 40, Gravity.LEFT));
        plusButton = new ImageView(context);
        plusButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_blue));
        plusButton.setImageResource(R.drawable.coupon_ic_plus);
        plusButton.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        counterLayout.addView(plusButton, LayoutHelper.frameParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        plusButton.setOnClickListener(this::onPlusClick);
        countText = ViewFactory.createBlackTextView(context, 20, false);
        countText.setMaxLines(1);
        countText.setGravity(Gravity.CENTER);
        countText.setEllipsize(TextUtils.TruncateAt.END);
        counterLayout.addView(countText, LayoutHelper.frameParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        minusButton = new ImageView(context);
        minusButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_red));
        minusButton.setImageResource(R.drawable.coupon_ic_minus);
        minusButton.setOnClickListener(this::onMinusClick);
        minusButton.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        // Inside the counter frame plus sits at the right, the count in the center and minus at
        // the left.
        counterLayout.addView(minusButton, LayoutHelper.frameParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    private void onEditClick(View view) {
        if (listener != null) {
            listener.onEdit(invoice);
        }
    }

    private void onPlusClick(View view) {
        updateCount(count + 1, true);
    }

    private void onMinusClick(View view) {
        updateCount(count - 1, false);
    }

    /**
     * Needs bind to have run first, since it writes into invoice. The invoice object is changed in
     * place, so anyone holding it sees the new count before the listener fires; shouldRemove is
     * true only when the new count is exactly zero.
     */
    private void updateCount(int newCount, boolean adding) {
        invoice.count = newCount;
        count = invoice.count;
        countText.setText(invoice.count + "");
        updateTotal();
        if (listener != null) {
            if (adding) {
                listener.onIncrement(invoice);
            } else {
                listener.onDecrement(count == 0, invoice);
            }
        }
    }

    private void updateTotal() {
        if (invoice.object_type == InvoiceObject.TypeEnum.General) {
            // Example: a unit price of 5000 and a count of 3 shows formatCredit(15000).
            totalValue.setText(FormatUtils.formatCredit(totalPrice * count));
        } else {
            // Non-General invoices show the bound total whatever the counter says.
            totalValue.setText(FormatUtils.formatCredit(invoice.total_price));
        }
    }

    /**
     * Every shown field is rewritten here, so a reused row carries nothing over from its previous
     * invoice except the listener.
     */
    public void bind(InvoiceObject invoice, int position, boolean divider) {
        this.invoice = invoice;
        count = invoice.count;
        // The divider line in onDraw is drawn only when divider is true.
        showDivider = divider;
        totalPrice = invoice.total_price;
        nameText.setText(" - " + invoice.object_name);
        updateTotal();
        countText.setText(invoice.count + "");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(showDivider) {
            // One-pixel line on the last pixel row, in the shared theme divider paint.
            canvas.drawLine(0, getMeasuredHeight() - 1, getMeasuredWidth(), getMeasuredHeight() - 1, ThemeColors.dividerPaint);
        }
    }

    public void setColor(int color) {
        // Tints the current background with SRC_ATOP so only its opaque pixels take the color; a
        // background must already be set, since getBackground returns null otherwise.
        getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void setDelegate(InvoiceRowListener invoiceRowListener) {
        // One listener at a time; null silences the edit and counter callbacks.
        listener = invoiceRowListener;
    }
}
