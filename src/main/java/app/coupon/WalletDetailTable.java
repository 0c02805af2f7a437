/*
 * Shows wallet detail entries as a three-column card table of title, amount and formatted price,
 * with a grey header and a white divider at the top of each column. The columns are separate
 * vertical layouts, so a row is the set of cells at the same index in each column, and addRow
 * appends one cell to all three. setData strips everything except the tagged headers and dividers,
 * then adds one row per non-null entry.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.api.WalletDetailObject;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import utils.StringResources;
import app.support.FormatUtils;

import java.util.ArrayList;

public class WalletDetailTable extends MyCardView {
    private Context context;
    private LinearLayout titleColumn, amountColumn, costColumn;

    public WalletDetailTable(Context context) {
        super(context);
        this.context = context;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Weights 40, 20 and 40 out of 100 split the width. At 1000 px the columns get 400, 200
        // and 400 px.
        linearLayout.setWeightSum(100);
        titleColumn = new LinearLayout(context);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        amountColumn = new LinearLayout(context);
        amountColumn.setOrientation(LinearLayout.VERTICAL);
        costColumn = new LinearLayout(context);
        costColumn.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(titleColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 40));
        linearLayout.addView(amountColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 20));
        linearLayout.addView(costColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 40));
        TextView titleTitle = ViewFactory.createGrayTextView(context, 14, true);
        TextView amountTitle = ViewFactory.createGrayTextView(context, 14, true);
        TextView costTitle = ViewFactory.createGrayTextView(context, 14, true);
        titleTitle.setText(StringResources.getString(R.string.title));
        // The "title" tag marks views that survive setData; untagged views count as data rows.
        titleTitle.setTag("title");
        amountTitle.setText(StringResources.getString(R.string.amount));
        amountTitle.setTag("title");
        costTitle.setText(StringResources.getString(R.string.CostTitleWithUnit));
        costTitle.setTag("title");
        costTitle.setBackgroundColor(context.getResources().getColor(R.color.grey_100));
        amountTitle.setBackgroundColor(context.getResources().getColor(R.color.grey_100));
        titleTitle.setBackgroundColor(context.getResources().getColor(R.color.grey_100));
        titleTitle.setGravity(Gravity.CENTER);
        amountTitle.setGravity(Gravity.CENTER);
        costTitle.setGravity(Gravity.CENTER);

        titleColumn.addView(titleTitle);
        View titleDivider=new View(context);
        View amountDivider=new View(context);
        View costDivider=new View(context);
        titleDivider.setBackgroundColor(Color.WHITE);
        amountDivider.setBackgroundColor(Color.WHITE);
        costDivider.setBackgroundColor(Color.WHITE);
        // Tagged like the headers, so setData keeps the divider under each header.
        titleDivider.setTag("title");
        amountDivider.setTag("title");
        costDivider.setTag("title");
        // A one-unit-high line added directly under each column's header.
        titleColumn.addView(titleDivider,LayoutHelper.createLinear(LinearLayout.LayoutParams.MATCH_PARENT,1,0,8,0,8));
        amountColumn.addView(amountTitle);
        amountColumn.addView(amountDivider,LayoutHelper.createLinear(LinearLayout.LayoutParams.MATCH_PARENT,1,0,8,0,8));
        costColumn.addView(costTitle);
        costColumn.addView(costDivider,LayoutHelper.createLinear(LinearLayout.LayoutParams.MATCH_PARENT,1,0,8,0,8));
        addView(linearLayout, LayoutHelper.createFrame(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Keeps only children whose tag equals "title"; a null or any other tag means removal.
     * Afterwards each column again holds just its header and divider.
     */
    private void removeNonTitleViews(LinearLayout linearLayout) {
        // iterate backwards so removals do not skip the following child
        for (int i = linearLayout.getChildCount() - 1; i >= 0; i--) {
            View view = linearLayout.getChildAt(i);
            if (view.getTag() == null || !view.getTag().equals("title")) {
                linearLayout.removeView(view);
            }
        }
    }

    /**
     * Appends without clearing, so a direct call adds below the rows already shown. Cells of one
     * row line up only while they stay the same height, and the title cell is held to one
     * ellipsized line.
     */
    public void addRow(String title, String amount, long price) {
        TextView titleText=ViewFactory.createBlackTextView(context,12,false);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setGravity(Gravity.CENTER);
        TextView amountText=ViewFactory.createBlackTextView(context,12,false);
        amountText.setGravity(Gravity.CENTER);
        TextView priceText=ViewFactory.createBlackTextView(context,12,false);
        priceText.setGravity(Gravity.CENTER);
        titleText.setText(title);
        amountText.setText(amount);
        // Formatting happens here, so callers pass the raw long price.
        priceText.setText(FormatUtils.formatPrice(price));
        titleColumn.addView(titleText, LayoutHelper.createLinear(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));
        amountColumn.addView(amountText, LayoutHelper.createLinear(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));
        costColumn.addView(priceText, LayoutHelper.createLinear(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));

    }

    public void setData(ArrayList<WalletDetailObject> walletDetailObjects) {
        // A null list leaves the current rows in place instead of clearing them.
        if (walletDetailObjects == null) return;
        removeNonTitleViews(titleColumn);
        removeNonTitleViews(amountColumn);
        removeNonTitleViews(costColumn);
        // For example, two entries leave each column with four children: header, divider and two
        // cells.
        for (WalletDetailObject walletDetailObject :
                walletDetailObjects) {
            // Null entries are skipped and add no empty row.
            if (walletDetailObject == null) continue;
            String title = walletDetailObject.title;
            String amount;
            // A missing value_desc shows as an empty amount cell, so all three columns keep the
            // same row count.
            if (walletDetailObject.value_desc == null) {
                amount = "";
            } else {
                amount = walletDetailObject.value_desc;
            }
            addRow(title, amount, walletDetailObject.price);

        }
    }

}
