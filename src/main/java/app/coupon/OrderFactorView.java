/*
 * Fills an inflated order card with the order's total, subsidy, amount payable and store name, and
 * lists its order objects in a table under a heading. setItem always clears first, then
 * setOrdersSummary shows at most three rows plus an arrow. Tapping the arrow calls
 * setOrdersExpand, which rebuilds the list with every row.
 */
package app.coupon;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.Order;
import ir.alvitia.android.model.OrderObject;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import utils.AndroidUtilities;
import utils.StringResources;
import app.support.FormatUtils;

import java.util.ArrayList;

public class OrderFactorView extends MyCardView {
    private Context context;
    private final TextView storeText;
    private LinearLayout detailContainer;
    private TextView totalText;
    private TextView subsidyText;
    private TextView finalText;
    private TextView itemsHeader;
    private TableView itemsView;

    public OrderFactorView(Context context) {
        super(context);
        this.context = context;
        setCardElevation(AndroidUtilities.dp(2));
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's views become children of this card and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.layout_order_factor, this, true);
        totalText = findViewById(R.id.textviewTotal);
        subsidyText = findViewById(R.id.textViewSubsidy);
        finalText = findViewById(R.id.textViewFinal);
        detailContainer = findViewById(R.id.linearLayoutDetailContainer);
        storeText = findViewById(R.id.textviewStore);
        detailContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // Created once and added again on every rebuild. removeAllViews detaches it first, which
        // is needed because a view can have only one parent.
        itemsHeader = ViewFactory.createBlackTextView(context, 12, false);
        itemsView = new TableView(context);
        clear();
    }

    private void addMoreRow(ArrayList<OrderObject> orders) {
        FrameLayout frameLayout = new LoadMoreArrowView(context);
        // The negative top margin moves the arrow up toward the table's last row.
        detailContainer.addView(frameLayout, LayoutHelper.createFrame(80, 24, Gravity.CENTER_HORIZONTAL, 0, -12, 0, 8));
        frameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setOrdersExpand(orders);
            }
        });
    }

    private void addItems(ArrayList<OrderObject> orders) {
        // A new table on each rebuild, so rows from the summary never carry over into the expanded
        // list.
        itemsView = new TableView(context);
        detailContainer.addView(itemsView, LayoutHelper.createFrame(-1, -2.0f, Gravity.CENTER, 2, 0, 2, 2));
        for (OrderObject orderObject :
                orders) {
            itemsView.addRow(orderObject.object_name, orderObject.getAmountByType(), orderObject.total_price);
        }
    }

    private void addItemsHeader() {
        itemsHeader.setText(StringResources.getString(R.string.orderItems));
        itemsHeader.setGravity(Gravity.CENTER);
        detailContainer.addView(itemsHeader, LayoutHelper.createFrame(-1, -2.0f, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 8));
    }

    private void setOrdersExpand(ArrayList<OrderObject> orders) {
        detailContainer.removeAllViews();
        addItemsHeader();
        addItems(orders);
    }

    private void setOrdersSummary(ArrayList<OrderObject> orders) {
        detailContainer.removeAllViews();
        addItemsHeader();
        // Three or more orders take the second branch. Five orders show rows 0 to 2 and the arrow;
        // exactly three also get an arrow, and expanding it shows the same three rows.
        if (orders.size() < 3) {
            addItems(orders);
        } else {
            // subList is a view on the caller's list. Copying it gives addItems the ArrayList it
            // takes.
            addItems(new ArrayList<>(orders.subList(0, 3)));
            addMoreRow(orders);
        }
    }

    /**
     * Leaves storeText as it was; setItem overwrites it when an item is given.
     */
    public void clear() {
        totalText.setText("");
        subsidyText.setText("");
        finalText.setText("");
        detailContainer.removeAllViews();
    }

    public void setItem(Order item) {
        clear();
        if (item != null) {
            totalText.setText(FormatUtils.formatCredit(item.total_price));
            subsidyText.setText(FormatUtils.formatCredit(item.subsidy_credit));
            // Amount payable is total minus subsidy, for example 50000 − 12000 = 38000, before
            // formatting.
            finalText.setText(FormatUtils.formatCredit(item.total_price - item.subsidy_credit));
            storeText.setText(item.store_data.name);
            // With no order objects the detail area stays empty after clear, without even the
            // heading.
            if (item.order_objects != null && item.order_objects.size() > 0)
                setOrdersSummary(item.order_objects);
        }
    }


}
