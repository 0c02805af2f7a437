/*
 * Shows one employee order as a vertical stack: a date line, total, subsidy and final cost rows,
 * and a container holding the order's items. setItem always starts with resetViews, then fills the
 * cost rows and hands the item list to setOrdersSummary. setOrdersSummary shows at most three
 * items plus an arrow, and tapping the arrow rebuilds the list through setOrdersExpand with every
 * item. itemsContainer is rebuilt from scratch by each of these paths, so each one calls
 * removeAllViews before adding the title and a new table.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.EmployeeOrder;
import ir.alvitia.android.model.OrderObject;
import ir.alvitia.ui.Components.LayoutHelper;

import app.support.FormatUtils;
import theme.ThemeColors;
import utils.AndroidUtilities;
import utils.StringResources;

import java.util.ArrayList;

public class EmployeeOrderView extends LinearLayout {

    private Context context;

    private ImageView barcodeImage;
    private TextView cardNumberText;
    private TextView dateText;
    private CostRowView totalCostRow;
    private CostRowView subsidyRow;
    private CostRowView storeNameRow;
    /**
     * Holds total_price minus subsidy_credit; for example, 50000 total and 20000 subsidy give
     * formatPrice(30000).
     */
    private CostRowView finalCostRow;
    // show items
    private LinearLayout itemsContainer;
    private TextView itemsTitle;
    /**
     * Points to the newest TableView only, because addItemList replaces it on every call.
     */
    private TableView itemListView;


    public EmployeeOrderView(Context context) {
        super(context);
        this.context = context;

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        barcodeImage = new ImageView(context);
        cardNumberText = ViewFactory.createBlackTextView(context, 16, false);

        View line = new View(context);
        line.setBackgroundColor(context.getResources().getColor(R.color.grey_100));

        dateText = ViewFactory.createGrayTextView(context, 12, false);
        dateText.setGravity(Gravity.CENTER_HORIZONTAL);
        // dateText is added before the cost rows so it sits at the top; setItem alone decides
        // whether it is visible.
        addView(dateText, LayoutHelper.createWithMargins(-1, -2, Gravity.CENTER_HORIZONTAL, 16, 4, 16, 4));

        // the store name row is created but not shown
        storeNameRow = new CostRowView(context);
        storeNameRow.setTextRight("نام فروشگاه");
        totalCostRow = new CostRowView(context);
        totalCostRow.setTextRight(StringResources.getString(R.string.totalCost));
        addView(totalCostRow, LayoutHelper.createWithMargins(-1, -2, Gravity.CENTER_HORIZONTAL, 16, 4, 16, 4));
        subsidyRow = new CostRowView(context);
        subsidyRow.setTextRight(StringResources.getString(R.string.subsidyCost));
        addView(subsidyRow, LayoutHelper.createWithMargins(-1, -2, Gravity.CENTER_HORIZONTAL, 16, 4, 16, 4));
        finalCostRow = new CostRowView(context);
        finalCostRow.setTextRight(StringResources.getString(R.string.finalCost));
        addView(finalCostRow, LayoutHelper.createWithMargins(-1, -2, Gravity.CENTER_HORIZONTAL, 16, 4, 16, 4));

        itemsContainer = new LinearLayout(context);
        itemsContainer.setOrientation(LinearLayout.VERTICAL);
        itemsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(itemsContainer, LayoutHelper.create(-1, -2));
        itemsTitle = ViewFactory.createBlackTextView(context, 12, false);

        // Called last because resetViews dereferences the cost rows, barcodeImage, cardNumberText,
        // itemsTitle and itemsContainer, all created above.
        resetViews();
    }

    /**
     * The arrow's top margin of -12 pulls it up over the bottom of the truncated table. Its click
     * handler keeps the full list it was given.
     */
    private void addExpandButton(ArrayList<OrderObject> items) {
        LoadMoreArrowView arrowView = new LoadMoreArrowView(context);
        itemsContainer.addView(arrowView, LayoutHelper.createWithMargins(80, 24, Gravity.CENTER_HORIZONTAL, 0, -12, 0, 8));
        arrowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the three-row summary and the arrow with every item, and no path leads
                // back to the summary.
                setOrdersExpand(items);
            }
        });
    }

    /**
     * Adds one row per OrderObject (name, amount by type, total price) to a fresh TableView. An
     * empty list still adds an empty table.
     */
    private void addItemList(ArrayList<OrderObject> items) {
        itemListView = new TableView(context);
        itemsContainer.addView(itemListView, LayoutHelper.createWithMargins(-1, -2, Gravity.CENTER, 2, 0, 2, 2));
        for (OrderObject item : items) {
            itemListView.addRow(item.object_name, item.getAmountByType(), item.total_price);
        }
    }

    private void addItemsTitle() {
        itemsTitle.setText(StringResources.getString(R.string.orderItems));
        itemsTitle.setGravity(Gravity.CENTER);
        itemsContainer.addView(itemsTitle, LayoutHelper.createWithMargins(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 8));
    }

    private void setOrdersExpand(ArrayList<OrderObject> orders) {
        itemsContainer.removeAllViews();
        addItemsTitle();
        addItemList(orders);
    }

    /**
     * Builds the collapsed form of the list: the title, then either every item or the first three
     * plus an expand arrow.
     */
    private void setOrdersSummary(ArrayList<OrderObject> orders) {
        itemsContainer.removeAllViews();
        addItemsTitle();
        // With 3 items, all three rows are shown and there is no arrow. With 5 items, rows 0–2 are
        // shown and the arrow holds all five.
        if (orders.size() <= 3) {
            addItemList(orders);
        } else {
            // subList returns a view, and addItemList takes an ArrayList, so the three items are
            // copied into a new list.
            addItemList(new ArrayList<>(orders.subList(0, 3)));
            addExpandButton(orders);
        }
    }

    /**
     * Restores each cost row's text and colours, puts the gray rectangle back on barcodeImage,
     * blanks the text fields and removes every child of itemsContainer. dateText and row
     * visibility are left as they are.
     */
    public void resetViews() {
        totalCostRow.clearValue();
        subsidyRow.clearValue();
        storeNameRow.clearValue();
        finalCostRow.clearValue();
        barcodeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.shape_coupon_rectangle_gray));
        cardNumberText.setText("");
        itemsTitle.setText("");
        itemsContainer.removeAllViews();
    }

    public void setItem(EmployeeOrder order) {
        resetViews();
        // A null order keeps the cleared state, but dateText keeps whatever text and visibility
        // the previous order gave it.
        if (order == null) {
            return;
        }

        totalCostRow.setValue(FormatUtils.formatPrice(order.total_price), ThemeColors.getColor("dialogTextBlack"));
        subsidyRow.setValue(FormatUtils.formatPrice(order.subsidy_credit), Color.parseColor("#35AC9D"));

        // The final cost is derived here rather than read from the order; for example, total 80000
        // and subsidy 80000 show formatPrice(0).
        finalCostRow.setValue(FormatUtils.formatPrice(order.total_price - order.subsidy_credit),
                context.getResources().getColor(R.color.colorPrimaryDark));

        // Empty or null item lists add nothing, and the container is left empty.
        if (order.order_objects != null && order.order_objects.size() > 0) {
            setOrdersSummary(order.order_objects);
        }
        // A create_time of zero or less hides the date with GONE, so the line takes no space.
        if (order.create_time > 0) {
            // The no-break spaces around the hyphen keep the date and time parts from being split
            // across lines.
            dateText.setText(FormatUtils.formatDateAndTimeWith(order.create_time, "\u00a0-\u00a0"));
            dateText.setVisibility(View.VISIBLE);
        } else {
            dateText.setVisibility(View.GONE);
        }
    }

    /**
     * A label/value row: the title is pinned to the right and the value to the left inside a
     * FrameLayout padded by 4dp.
     */
    public static class CostRowView extends FrameLayout {
        public TextView titleView;
        public TextView valueView;

        public CostRowView(Context context) {
            super(context);

            int margin = AndroidUtilities.dp(4);
            setPadding(margin, margin, margin, margin);

            titleView = ViewFactory.createBlackTextView(context, 10, false);
            addView(titleView, LayoutHelper.createWithGravity(-2, -2, Gravity.RIGHT));
            valueView = ViewFactory.createBlackTextView(context, 12, false);
            addView(valueView, LayoutHelper.createWithGravity(-2, -2, Gravity.LEFT));
        }

        /**
         * Resets the colours as well as the text, because setValue recolours the value and a
         * reused row would otherwise keep the old colour.
         */
        public void clearValue() {
            valueView.setText("");
            valueView.setTextColor(ThemeColors.getColor("dialogTextBlack"));
            titleView.setTextColor(ThemeColors.getColor("dialogTextBlack"));
        }

        public void setValue(String text, int color) {
            valueView.setText(text);
            valueView.setTextColor(color);
        }

        public void setTextRight(String text) {
            titleView.setText(text);
        }
    }
}
