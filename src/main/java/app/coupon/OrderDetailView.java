/*
 * Shows one order in detail: the date, store name, total, subsidy and final cost rows, and a table
 * of every item. setItem always calls resetViews first, then fills the rows, toggles the store and
 * date lines, derives the final cost, and sets the card number text and a QR bitmap before adding
 * all items. The summary and expand helpers below rebuild itemsContainer the same way as in
 * EmployeeOrderView, with a three-item limit and an arrow.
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
import ir.alvitia.android.helper.BarcodeUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.Order;
import ir.alvitia.android.model.OrderObject;
import ir.alvitia.ui.Components.LayoutHelper;

import app.support.FormatUtils;
import theme.ThemeColors;
import utils.AndroidUtilities;
import utils.StringResources;

import java.util.ArrayList;

public class OrderDetailView extends LinearLayout {

    private Context context;

    /**
     * The size passed to BarcodeUtils.encodeQrCode when setItem builds the barcode bitmap.
     */
    private int barcodeSize = 200;
    private ImageView barcodeImage;
    private TextView cardNumberText;
    private TextView dateText;
    private CostRowView totalCostRow;
    private CostRowView subsidyRow;
    private CostRowView storeNameRow;
    private CostRowView finalCostRow;
    // show items
    private LinearLayout itemsContainer;
    private TextView itemsTitle;
    private TableView itemsView;


    public OrderDetailView(Context context) {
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
        addView(dateText, LayoutHelper.createWithMargins(-1, -2, Gravity.CENTER_HORIZONTAL, 16, 4, 16, 4));

        // Unlike in EmployeeOrderView, this row is added to the layout, and setItem shows or hides
        // it depending on store_data.
        storeNameRow = new CostRowView(context);
        storeNameRow.setTextRight("نام فروشگاه");
        addView(storeNameRow, LayoutHelper.createWithMargins(-1, -2, Gravity.CENTER_HORIZONTAL, 16, 4, 16, 4));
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
        addView(itemsContainer, LayoutHelper.create(-1, -2));
        itemsTitle = ViewFactory.createBlackTextView(context, 12, false);

        // Runs after every field it touches exists; resetViews dereferences all four cost rows,
        // barcodeImage, cardNumberText, itemsTitle and itemsContainer.
        resetViews();
    }

    /**
     * The arrow overlaps the table by 12 and, when tapped, shows the full list it captured.
     */
    private void addExpandButton(ArrayList<OrderObject> items) {
        LoadMoreArrowView arrowView = new LoadMoreArrowView(context);
        itemsContainer.addView(arrowView, LayoutHelper.createWithMargins(80, 24, Gravity.CENTER_HORIZONTAL, 0, -12, 0, 8));
        arrowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setOrdersExpand(items);
            }
        });
    }

    private void addItemList(ArrayList<OrderObject> items) {
        itemsView = new TableView(context);
        itemsContainer.addView(itemsView, LayoutHelper.createWithMargins(-1, -2, Gravity.CENTER, 2, 0, 2, 2));
        for (OrderObject item : items) {
            itemsView.addRow(item.object_name, item.getAmountByType(), item.total_price);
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

    private void setOrdersSummary(ArrayList<OrderObject> orders) {
        itemsContainer.removeAllViews();
        addItemsTitle();
        // For 4 items, rows 0–2 and an arrow are shown. For 3 or fewer, every row is shown with no
        // arrow.
        if (orders.size() <= 3) {
            addItemList(orders);
        } else {
            addItemList(new ArrayList<>(orders.subList(0, 3)));
            addExpandButton(orders);
        }
    }

    /**
     * Clears values, colours and the item table; setItem sets the rows' visibility.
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

    /**
     * order must be non-null: its fields are read right after resetViews with no guard.
     */
    public void setItem(Order order) {
        resetViews();

        totalCostRow.setValue(FormatUtils.formatPrice(order.total_price), ThemeColors.getColor("dialogTextBlack"));
        subsidyRow.setValue(FormatUtils.formatPrice(order.subsidy_credit), Color.parseColor("#35AC9D"));
        // GONE removes the store row's space entirely, and a later order with store_data makes it
        // VISIBLE again.
        if (order.store_data != null) {
            storeNameRow.setValue(order.store_data.name, Color.parseColor("#E74B50"));
            storeNameRow.setVisibility(View.VISIBLE);
        } else {
            storeNameRow.setVisibility(View.GONE);
        }
        // Dates are shown only when create_time is positive, joined with the same no-break-space
        // separator as in EmployeeOrderView.
        if (order.create_time > 0) {
            dateText.setText(FormatUtils.formatDateAndTimeWith(order.create_time, "\u00a0-\u00a0"));
            dateText.setVisibility(View.VISIBLE);
        } else {
            dateText.setVisibility(View.GONE);
        }

        // For example, total 120000 and subsidy 45000 show formatPrice(75000) in colorPrimaryDark.
        finalCostRow.setValue(FormatUtils.formatPrice(order.total_price - order.subsidy_credit), context.getResources().getColor(R.color.colorPrimaryDark));

        cardNumberText.setText("1234567890123456");

        String text = "1234567890123456";
        // The same string shown in cardNumberText is encoded into a bitmap of barcodeSize (200)
        // for barcodeImage.
        barcodeImage.setImageBitmap(BarcodeUtils.encodeQrCode(text, barcodeSize));

        // resetViews cleared itemsContainer, so this is the only table. Unlike EmployeeOrderView
        // this skips the title and summary, and a null order_objects list throws in the loop.
        addItemList(order.order_objects);
    }

    /**
     * A separate nested type with the same layout as EmployeeOrderView.CostRowView: title on the
     * right, value on the left, 4dp padding.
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
