/*
 * A card summarising one order: an order-code row with the track id, a date at the top-left, the
 * total paid and two price lines, and a view-order label anchored at the bottom-left. It binds
 * either an Order or an EmployeeOrder through the matching setItem overload. Each overload clears
 * the fields first, so a reused card shows nothing from its last item. Clicking the card reports
 * the bound item to the employee listener when one is set, otherwise to the order listener.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.FormatUtils;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.EmployeeOrder;
import ir.alvitia.android.model.Order;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;
import utils.AndroidUtilities;
import utils.StringResources;

public class OrderCardView extends MyCardView {

    private final TextView dateText;
    /**
     * There are two listener slots because the card can show either model; onItemClick prefers
     * employeeDelegate when both are set.
     */
    private OrderListener orderDelegate;
    private EmployeeOrderListener employeeDelegate;
    Order order;
    EmployeeOrder employeeOrder;

    private TextView trackIdText;
    private final TextView subtitleText;
    private TextView totalPaidText;
    private TextView couponPriceText;
    private TextView totalPriceText;
    private TextView viewOrderText;

    public OrderCardView(Context context) {
        super(context);

        FrameLayout mainLayout = new FrameLayout(context);
        addView(mainLayout, LayoutHelper.createFrame(-1, -1));

        viewOrderText = ViewFactory.createStyledTextView(context, 14, Color.parseColor("#2F6FB6"), false);
        viewOrderText.setText(StringResources.getString(R.string.view_order));
        viewOrderText.setMaxLines(1);
        viewOrderText.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        viewOrderText.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rectangle_light_blue));
        mainLayout.addView(viewOrderText, LayoutHelper.createFrame(-2, -2,
                Gravity.LEFT | Gravity.BOTTOM));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        dateText = ViewFactory.createGrayTextView(context, 12, false);
        // dateText is added to the card itself rather than to mainLayout or the vertical list, so
        // it floats at the top-left over the content at fixed offsets.
        addView(dateText, LayoutHelper.createFrame(-2, -2,
                Gravity.LEFT, 11, 18, 0, 0));

        // Label row: fixed order-code text followed by the track id that setItem fills in.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView orderCode = ViewFactory.createBlackTextView(context, 14, true);
        orderCode.setText("کد سفارش:");
        row.addView(orderCode);

        trackIdText = ViewFactory.createBlackTextView(context, 14, true);
        row.addView(trackIdText, LayoutHelper.createLinear(-2, -2,
                0, 0, 8,0));


        linearLayout.addView(row);

        subtitleText = ViewFactory.createBlackTextView(context, 12, false);
        linearLayout.addView(subtitleText, LayoutHelper.createFrame(-1, -2, Gravity.RIGHT));

        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView totalPaid = ViewFactory.createBlackTextView(context, 12, false);
        totalPaid.setText(StringResources.getString(R.string.total_paid_cost));
        row.addView(totalPaid);

        // A zero-width spacer with weight 1 takes up the remaining width, pushing the amount to
        // the far end of the row.
        View totalPaidSpacer = new View(context);
        row.addView(totalPaidSpacer, LayoutHelper.createLinear(0, -2, 1.0f, Gravity.CENTER));

        totalPaidText = ViewFactory.createBlackTextView(context, 14, false);
        row.addView(totalPaidText, LayoutHelper.createLinear(-2, -2,
                0, 0, 8,0));
        linearLayout.addView(row);

        // One scaled marker drawable is shared by the coupon-price and total-price labels as their
        // right-hand compound drawable.
        Drawable circleCoin = ViewFactory.loadScaledDrawable(context,R.drawable.circle_blue, 8);
        TextView couponPrice = ViewFactory.createGrayTextView(context, 10, false);
        couponPrice.setCompoundDrawables(null, null, circleCoin, null);
        couponPrice.setCompoundDrawablePadding(AndroidUtilities.dp(8));
        couponPrice.setText(StringResources.getString(R.string.coupon_price_total));
        LinearLayout couponPriceRow = new LinearLayout(context);
        couponPriceRow.addView(couponPrice, LayoutHelper.createLinear(-2, -2));
        couponPriceRow.setOrientation(LinearLayout.HORIZONTAL);

        // Kept to a single line with a trailing ellipsis, so a long amount is cut off instead of
        // wrapping the row.
        couponPriceText = ViewFactory.createBlackTextView(context, 10, true);
        couponPriceText.setMaxLines(1);
        couponPriceText.setEllipsize(TextUtils.TruncateAt.END);

        View couponPriceSpacer = new View(context);
        couponPriceRow.addView(couponPriceSpacer, LayoutHelper.createLinear(0, -2, 1.0f));
        couponPriceRow.addView(couponPriceText, LayoutHelper.createLinear(-2, -2));

        // Pixel width of the view-order label's text, measured during construction before any
        // layout pass.
        float widthViewOrder = viewOrderText.getPaint().measureText(viewOrderText.getText().toString());

        // Half that width plus 28 is passed as the row's first margin argument, so the two price
        // rows are offset by the size of the view-order label sharing the card's bottom area.
        linearLayout.addView(couponPriceRow, LayoutHelper.createLinear(-1, -2,
                (widthViewOrder/2f)+28, 8,0, 0));

        TextView totalPrice = ViewFactory.createGrayTextView(context, 10, false);
        totalPrice.setCompoundDrawables(null, null, circleCoin, null);
        totalPrice.setCompoundDrawablePadding(AndroidUtilities.dp(8));
        totalPrice.setText(StringResources.getString(R.string.total_price));
        LinearLayout totalPriceRow = new LinearLayout(context);
        totalPriceRow.addView(totalPrice, LayoutHelper.createLinear(-2, -2));
        totalPriceRow.setOrientation(LinearLayout.HORIZONTAL);

        totalPriceText = ViewFactory.createBlackTextView(context, 10, true);
        totalPriceText.setMaxLines(1);
        totalPriceText.setEllipsize(TextUtils.TruncateAt.END);

        View totalPriceSpacer = new View(context);
        totalPriceRow.addView(totalPriceSpacer, LayoutHelper.createLinear(0, -2, 1f));
        totalPriceRow.addView(totalPriceText, LayoutHelper.createLinear(-2, -2));

        linearLayout.addView(totalPriceRow, LayoutHelper.createLinear(-1, -2,
                (widthViewOrder/2f)+28, 8,0, 0));

        // Bottom padding keeps the last row off the card's lower edge.
        linearLayout.setPadding(0,0,0,AndroidUtilities.dp(8));

        mainLayout.addView(linearLayout, LayoutHelper.createFrame(-1, -2, Gravity.TOP,
                16, 16, 16, 0));

        clearFields();
        // The whole card is the tap target, and every tap goes through onItemClick.
        setOnClickListener(this::onItemClick);

    }

    /**
     * When employeeDelegate is set, the order delegate is never called, even if setItem(Order) was
     * the last bind.
     */
    private void onItemClick(View view) {

       if (employeeDelegate != null)
            employeeDelegate.onEmployeeOrderSelected(employeeOrder);
        else if (orderDelegate != null)
            orderDelegate.onOrderSelected(order);

    }

    /**
     * Resets every text and hides the date and subtitle; both setItem overloads call this first,
     * so nothing from a previous item survives.
     */
    public void clearFields() {
        subtitleText.setVisibility(GONE);
        dateText.setVisibility(GONE);
        trackIdText.setText("");
        totalPaidText.setText("");
        couponPriceText.setText("");
        totalPriceText.setText("");
        subtitleText.setText("");
        dateText.setText("");
    }

    public interface OrderListener {
        void onOrderSelected(Order order);
    }

    public interface EmployeeOrderListener {
        void onEmployeeOrderSelected(EmployeeOrder employeeOrder);
    }

    public void setDelegate(EmployeeOrderListener listener) {
        employeeDelegate = listener;
    }
    public void setItem(EmployeeOrder item) {

        clearFields();
        employeeOrder = item;
        trackIdText.setText(item.order_track_id);

        // A create_time of zero or less counts as absent and leaves the date hidden.
        if (item.create_time > 0) {
            dateText.setVisibility(VISIBLE);
            dateText.setText(FormatUtils.formatDateAndTimeWith(item.create_time, "\u00a0-\u00a0"));
        }


        // Total paid is total_price minus subsidy_credit; for example, 150000 - 40000 = 110000 is
        // formatted as a price, while the two lines below show the subsidy and the full total.
        totalPaidText.setText(FormatUtils.formatPrice(item.total_price - item.subsidy_credit));
        couponPriceText.setText(FormatUtils.formatPrice(item.subsidy_credit ));
        totalPriceText.setText(FormatUtils.formatPrice(item.total_price));

    }

    public void setDelegate(OrderListener listener) {
        orderDelegate = listener;
    }

    /**
     * Mirrors the EmployeeOrder overload field for field; only the stored model differs, and that
     * decides what onItemClick passes on.
     */
    public void setItem(Order item) {

        clearFields();

        order = item;
        trackIdText.setText(item.order_track_id);

        if (item.create_time > 0) {
            dateText.setVisibility(VISIBLE);
            dateText.setText(FormatUtils.formatDateAndTimeWith(item.create_time, "\u00a0-\u00a0"));
        }


        totalPaidText.setText(FormatUtils.formatPrice(item.total_price - item.subsidy_credit));
        couponPriceText.setText(FormatUtils.formatPrice(item.subsidy_credit ));
        totalPriceText.setText(FormatUtils.formatPrice(item.total_price));

    }
}
