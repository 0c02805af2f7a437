/*
 * Bordered three-column table of title, amount and price, built as a vertical LinearLayout. The
 * constructor adds a gray header row, and each addRow call appends one data row below the previous
 * ones. Each row is a WeightedLayout, a FrameLayout whose onMeasure turns its three children into
 * side-by-side columns by setting widths and left margins from fixed ratios. Columns follow child
 * order, so the header and every row add the price, amount and title views in that order, which
 * puts price on the left and title on the right.
 */
package app.coupon;

import static utils.AndroidUtilities.dp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;

import app.support.FormatUtils;
import utils.StringResources;

public class TableView extends LinearLayout {

    private Context context;

    public TableView(Context context) {
        super(context);
        this.context = context;
        // The 8dp bottom padding keeps the last row off the border.
        setPadding(0,0,0,dp(8));
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.LEFT);


        FrameLayout header = new WeightedLayout(context);

        TextView titleHeader = ViewFactory.createGrayTextView(context,10,true);
        TextView amountHeader = ViewFactory.createGrayTextView(context,10,true);
        TextView priceHeader = ViewFactory.createGrayTextView(context,10,true);

        titleHeader.setText(StringResources.getString(R.string.title));
        amountHeader.setText(StringResources.getString(R.string.amount));
        priceHeader.setText("قیمت(ریال)");

        titleHeader.setGravity(Gravity.CENTER);
        amountHeader.setGravity(Gravity.CENTER);
        priceHeader.setGravity(Gravity.CENTER);

        // The title cell gets the rounded top-right corner and the price cell the top-left one, so
        // their right and left columns match the table's rounded border.
        titleHeader.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_topright_gray));
        titleHeader.setPadding(0,dp(8),0,dp(8));

        amountHeader.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rectangle_gray));
        amountHeader.setPadding(0,dp(8),0,dp(8));

        priceHeader.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_topleft_gray));
        priceHeader.setPadding(0,dp(8),0,dp(8));

        header.addView(priceHeader,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.LEFT));
        header.addView(amountHeader,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.LEFT));
        header.addView(titleHeader,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.LEFT));

        addView(header,LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_gray));


    }
    /**
     * Price is a long formatted by FormatUtils.formatNumber; title and amount are shown as given.
     * Rows are only ever added, never removed.
     */
    public void addRow(String title,String amount,long price){
        //row

        FrameLayout row = new WeightedLayout(context);

        TextView txtTitle = ViewFactory.createBlackTextView(context,12,false);
        // Title text is aligned right with 8dp of right padding, while amount and price are
        // centered in their columns.
        txtTitle.setGravity(Gravity.RIGHT);
        txtTitle.setPadding(0,dp(4),dp(8),dp(4));

        TextView txtAmount = ViewFactory.createBlackTextView(context,12,false);

        txtAmount.setGravity(Gravity.CENTER);
        txtAmount.setPadding(0,dp(4),0,dp(4));

        TextView txtPrice = ViewFactory.createBlackTextView(context,12,false);

        txtPrice.setGravity(Gravity.CENTER);
        txtPrice.setPadding(0,dp(4),0,dp(4));

        txtTitle.setText(title);
        txtAmount.setText(amount);
        txtPrice.setText(FormatUtils.formatNumber(price));

        row.addView(txtPrice,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.LEFT));

        row.addView(txtAmount, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.LEFT));


        row.addView(txtTitle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.LEFT));
        row.setPadding(0,dp(4),0,dp(4));
        addView(row,LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    // Lays out its three children side by side with fixed width ratios
    public class WeightedLayout extends FrameLayout {
        /**
         * Ratio for each child index: 0 (price) gets 30%, 1 (amount) 20% and 2 (title) 50%. They
         * add up to 1, so the columns fill the width.
         */
        float[] weights = {.3f, .2f, .5f};
        public WeightedLayout(Context context) {
            super(context);
            setGravity(Gravity.LEFT);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int count = getChildCount();
            // Columns are assigned only when there are exactly three children; with any other
            // count, the children keep their own layout params.
            if(count==weights.length){
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    FrameLayout.LayoutParams params = (LayoutParams) child.getLayoutParams();
                    // For a width of 1000px, this gives widths of 300, 200 and 500.
                    params.width = (int) (measuredWidth * weights[i]);
                    int sum =0;
                    for (int j = 0; j < i; j++) {
                        // The compound assignment truncates to int at each step, so the left
                        // margins come out as 0, 300 and 500. At 1001px, 300.3 becomes 300 and
                        // 500.2 becomes 500.
                        sum +=measuredWidth * weights[j];
                    }
                    params.leftMargin = sum ;
                }
            }

            // The params are rewritten before super.onMeasure, so FrameLayout measures and
            // positions each child with its new width and margin in the same pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
