/*
 * Renders an income card as a vertical stack: a blue heading, the amount in a tinted box, and a
 * gray note below it. The constructor builds the whole layout once, and setData only replaces the
 * amount text.
 */
package app.coupon;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import app.support.FormatUtils;
import utils.AndroidUtilities;
import utils.StringResources;

public class IncomeCardView extends MyCardView {
    private TextView incomeText;

    public IncomeCardView(Context context) {
        super(context);
        // frameLayout wraps incomeText so that a wrap-content box can be centred inside a
        // full-width row.
        FrameLayout frameLayout = new FrameLayout(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView textView = ViewFactory.createStyledTextView(context, 14, context.getResources().getColor(R.color.blue_200), false);
        textView.setText(StringResources.getString(R.string.my_income));
        textView.setGravity(Gravity.CENTER);
        linearLayout.addView(textView, LayoutHelper.createWithMargins(-1, -2, Gravity.CENTER,
                AndroidUtilities.dp(8),
                AndroidUtilities.dp(8),
                AndroidUtilities.dp(8),
                AndroidUtilities.dp(8)));

        // The last argument differs from the heading's (true instead of false), so the amount is
        // styled apart from the heading around it.
        incomeText = ViewFactory.createStyledTextView(context, 16, context.getResources().getColor(R.color.blue_200), true);
        incomeText.setBackgroundResource(R.drawable.coupon_ic_blue_light_rectangle);
        incomeText.setGravity(Gravity.CENTER);
        frameLayout.addView(incomeText, LayoutHelper.createWithMargins(-2, -2, Gravity.CENTER,
                AndroidUtilities.dp(8),
                AndroidUtilities.dp(8),
                AndroidUtilities.dp(8),
                AndroidUtilities.dp(8)));
        linearLayout.addView(frameLayout, LayoutHelper.create(-1, -2));

        // textView is reused for the note after the heading has been added. The heading is still
        // held by linearLayout.
        textView = ViewFactory.createGrayTextView(context, 12, false);
        textView.setText(StringResources.getString(R.string.my_income_note));
        textView.setGravity(Gravity.CENTER);
        linearLayout.addView(textView, LayoutHelper.createWithMargins(-1, -2, Gravity.CENTER,
                AndroidUtilities.dp(16),
                AndroidUtilities.dp(8),
                AndroidUtilities.dp(16),
                AndroidUtilities.dp(8)));

        addView(linearLayout, LayoutHelper.create(-1, -2));
    }

    /**
     * Formats the value with FormatUtils.formatPrice. Until setData is called, the amount box has
     * no text.
     */
    public void setData(long income) {
        incomeText.setText(FormatUtils.formatPrice(income));
    }
}
