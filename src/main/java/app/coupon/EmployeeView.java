package app.coupon;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.EmployeeObject;
import ir.alvitia.android.model.EmployeeStoreObject;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import utils.AndroidUtilities;
import utils.StringResources;

/**
 * Card with the employee's name and family above the store the employee works for: a "your shop"
 * caption and the store name.
 */
public class EmployeeView extends MyCardView {

    private TextView employeeNameText;
    private TextView shopNameText;

    public EmployeeView(Context context) {
        super(context);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Fills the card width and wraps its height.
        addView(linearLayout, LayoutHelper.createFrame(-1, -2));

        employeeNameText = ViewFactory.createBlackTextView(context, 14, true);
        employeeNameText.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), 0);
        linearLayout.addView(employeeNameText, LayoutHelper.createFrame(-1, -2, Gravity.RIGHT));

        TextView shopLabel = ViewFactory.createGrayTextView(context, 12, false);
        shopLabel.setText(StringResources.getString(R.string.your_shop));
        shopLabel.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), 0);
        linearLayout.addView(shopLabel, LayoutHelper.createFrame(-1, -2, Gravity.RIGHT));

        shopNameText = ViewFactory.createStyledTextView(context, 14, context.getResources().getColor(R.color.blue_200), true);
        // Sample text stays until bind receives a non-null store.
        shopNameText.setText(StringResources.getString(R.string.shop_name_sample));
        // Only the store name adds bottom padding, closing the card with the same 8 gap used above
        // each line.
        shopNameText.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        linearLayout.addView(shopNameText, LayoutHelper.createFrame(-1, -2, Gravity.RIGHT));
    }

    /**
     * A null employee or store leaves its line unchanged.
     */
    public void bind(EmployeeObject employee, EmployeeStoreObject store) {
        if (employee != null) {
            // Java concatenation renders a null name or family as the text "null".
            employeeNameText.setText(employee.name + " " + employee.family);
        }
        if (store != null) {
            shopNameText.setText(store.name);
        }
    }
}
