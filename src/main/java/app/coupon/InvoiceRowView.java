/*
 * Shows one invoice line: a name row, then a horizontal row with an edit icon, a price label, the
 * total, and a red trash button. bind stores the invoice and decides whether onDraw paints a
 * bottom divider. The edit and trash taps hand the stored invoice to the delegate. They pass
 * whatever was last bound, which is null before the first bind.
 */
package app.coupon;

import static utils.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.FormatUtils;
import theme.ThemeColors;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.ui.Components.LayoutHelper;

public class InvoiceRowView extends LinearLayout {


    public InvoiceRowView(Context context) {

        super(context);
        setOrientation(VERTICAL);
        // LinearLayout skips onDraw by default. Clearing the flag lets the divider in onDraw be
        // painted.
        setWillNotDraw(false);

        nameView = ViewFactory.createBlackTextView(context, 14, true);
        nameView.setPadding(dp(4), dp(4), dp(4), dp(4));
        addView(nameView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT));

        LinearLayout infoHolder = new LinearLayout(context);
        infoHolder.setOrientation(LinearLayout.HORIZONTAL);
        infoHolder.setPadding(0, 0, 0, dp(8));
        addView(infoHolder, LayoutHelper.createLinear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editButton = new ImageView(context);
        editButton.setImageResource(R.drawable.coupon_ic_edit);
        editButton.setPadding(dp(4), dp(4), dp(4), dp(4));
        editButton.setOnClickListener(this::onEditClicked);


        priceView = ViewFactory.createGrayTextView(context, 13, true);
        priceView.setPadding(dp(4), dp(4), dp(4), dp(4));
        priceView.setText(context.getResources().getString(R.string.Price));

        totalView = ViewFactory.createGrayTextView(context, 15, true);


        // Weights 1, 1 and 1.5 split the leftover width among the edit icon, price label and
        // total. For example, 140px left over gives 40, 40 and 60.
        infoHolder.addView(editButton, LayoutHelper.createLinearWeighted(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        infoHolder.addView(priceView, LayoutHelper.createLinearWeighted(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        infoHolder.addView(totalView, LayoutHelper.createLinearWeighted(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.5f, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        trashHolder = new FrameLayout(context);
        // The trash holder has a fixed size, so it takes no share of the weighted space.
        infoHolder.addView(trashHolder, LayoutHelper.createLinearParamsGravity(128, 40, Gravity.LEFT));

        trashButton = new ImageView(context);
        trashButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_red));
        trashButton.setImageResource(R.drawable.coupon_ic_trash);
        trashButton.setOnClickListener(this::onTrashClicked);
        trashButton.setPadding(dp(8), dp(8), dp(8), dp(8));
        trashHolder.addView(trashButton, LayoutHelper.createFrame(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }



    private void onEditClicked(View view) {
        if (delegate == null)
            return;
        delegate.onEdit(invoice);
    }

    private void onTrashClicked(View view) {
        if (delegate == null)
            return;
        delegate.onTrash(invoice);
    }

    public void bind(InvoiceObject invoice, int position, boolean divider) {
        this.invoice = invoice;
        drawDivider = divider;

        // The name line is a dash, the object name, then the unit text from getUnitWithValue.
        nameView.setText(" - " + invoice.object_name + " " + invoice.getUnitWithValue());

        // A zero or negative total shows "-" instead of a formatted price.
        if (invoice.total_price > 0)
            totalView.setText(FormatUtils.formatPrice(invoice.total_price));
        else
            totalView.setText("-");

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // bottom separator line
        if (drawDivider) {
            // The divider runs along the last pixel row, at height minus 1, so it stays inside the
            // view bounds.
            canvas.drawLine(
                    0, getMeasuredHeight() - 1,
                    getMeasuredWidth(), getMeasuredHeight() - 1,
                    ThemeColors.dividerPaint
            );
        }
    }

    public void setColor(int color) {
        // A background drawable must be set first. The color is layered over it with SRC_ATOP,
        // which tints only the background's non-transparent pixels.
        getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public interface InvoiceRowListener {
        void onEdit(InvoiceObject invoice);

        void onTrash(InvoiceObject invoice);
    }


    public void setDelegate(InvoiceRowListener delegate) {
        this.delegate = delegate;
    }

    /**
     * When null, the edit and trash taps do nothing.
     */
    private InvoiceRowListener delegate;
    private boolean drawDivider;
    private InvoiceObject invoice;

    private TextView nameView;
    private TextView priceView;
    private TextView totalView;


    private FrameLayout trashHolder;
    private ImageView trashButton;
    ImageView editButton;

}
