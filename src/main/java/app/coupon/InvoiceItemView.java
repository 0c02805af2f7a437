/*
 * Draws one invoice line as a card: a type label at the top right, an edit icon at the top left,
 * and name, barcode and price rows in an inner FrameLayout. The inner rows are placed by fixed top
 * margins of 28, 60 and 84. setData fills the card from an InvoiceObject. setDelegate sets the
 * listener that the edit icon notifies.
 */
package app.coupon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import app.support.FormatUtils;
import utils.AndroidUtilities;

public class InvoiceItemView extends MyCardView {

    Context context;
    ImageView editIcon;

    ImageView photoView;
    TextView typeLabel;

    TextView nameView;
    TextView codeLabel;
    TextView priceLabel;

    TextView idView;
    TextView priceView;

    /**
     * With iconSize at 0, photoView has zero size and the inner layout's right margin is iconSize
     * + 16 = 16.
     */
    int iconSize = 0;
    int smallTextSize = 10;
    int largeTextSize = 12;

    private EditListener delegate;

    public InvoiceItemView(Context context) {
        super(context);
        // Clears the flag that lets a ViewGroup skip its own drawing pass.
        setWillNotDraw(false);

        this.context = context;

        photoView = new ImageView(context);
        // photoView is sized by iconSize and gets no image in this class.
        addView(photoView, LayoutHelper.createWithMargins(iconSize, iconSize, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 8, 8, 8));

        // Edit button
        editIcon = new ImageView(context);
        editIcon.setImageResource(R.drawable.coupon_ic_edit);
        // The icon is drawn at half opacity.
        editIcon.setAlpha(0.5f);
        addView(editIcon, LayoutHelper.createWithMargins(16, 16, Gravity.LEFT | Gravity.TOP, 8, 8, 0, 0));

        editIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before setDelegate, or after it is given null, do nothing.
                if (delegate != null) {
                    delegate.onEdit();
                }
            }
        });

        /* Type of item label */
        typeLabel = ViewFactory.createStyledTextView(context, 12, context.getResources().getColor(R.color.colorPrimaryDark), false);
        typeLabel.setText("");
        typeLabel.setSingleLine(true);
        typeLabel.setGravity(Gravity.CENTER);
        typeLabel.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        typeLabel.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rectangle_light_blue));
        typeLabel.setMaxWidth(AndroidUtilities.dp(100));
        // The label is 26 high, and the name row's top margin of 28 puts the name just below it.
        addView(typeLabel, LayoutHelper.createWithGravity(-2, 26, Gravity.RIGHT | Gravity.TOP));

        FrameLayout nameIdPriceLayout = new FrameLayout(context);
        // The inner layout fills the card, and its right margin keeps the text clear of the photo
        // column.
        addView(nameIdPriceLayout, LayoutHelper.createWithMargins(-1,-1, Gravity.LEFT, 0, 0, iconSize + 16, 8));
        /* Name of item text */
        nameView = ViewFactory.createBlackTextView(context, 14, true);
        nameView.setText("");
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setGravity(Gravity.RIGHT);
        nameIdPriceLayout.addView(nameView, LayoutHelper.createWithMargins(-2, -2, Gravity.RIGHT | Gravity.TOP, 8, 28, 0, 16));
        /* Code label text */
        codeLabel = ViewFactory.createGrayTextView(context, smallTextSize, false);
        codeLabel.setText("بارکد");
        codeLabel.setMaxLines(1);
        codeLabel.setEllipsize(TextUtils.TruncateAt.END);
        codeLabel.setGravity(Gravity.RIGHT);
        nameIdPriceLayout.addView(codeLabel, LayoutHelper.createWithMargins(-2, -2, Gravity.RIGHT | Gravity.TOP, 8, 60, 0, 8));
        /* Id of item text */
        idView = ViewFactory.createBlackTextView(context, largeTextSize, false);
        idView.setText("");
        idView.setMaxLines(1);
        idView.setEllipsize(TextUtils.TruncateAt.END);
        idView.setGravity(Gravity.RIGHT);
        // idView shares the top margin of 60 with codeLabel, so the label on the right and the
        // value on the left read as one row. Price uses the same arrangement at 84.
        nameIdPriceLayout.addView(idView, LayoutHelper.createWithMargins(-2, -2, Gravity.LEFT | Gravity.TOP, 16, 60, 0, 8));
        /* Price label text */
        priceLabel = ViewFactory.createGrayTextView(context, smallTextSize, false);
        priceLabel.setText("قیمت:");
        priceLabel.setMaxLines(1);
        priceLabel.setEllipsize(TextUtils.TruncateAt.END);
        priceLabel.setGravity(Gravity.RIGHT);
        nameIdPriceLayout.addView(priceLabel, LayoutHelper.createWithMargins(-2, -2, Gravity.RIGHT | Gravity.TOP, 8, 84, 0, 8));
        /* Price of item text */
        priceView = ViewFactory.createBlackTextView(context, largeTextSize, false);
        priceView.setText("");
        priceView.setMaxLines(1);
        priceView.setEllipsize(TextUtils.TruncateAt.END);
        priceView.setGravity(Gravity.RIGHT);
        nameIdPriceLayout.addView(priceView, LayoutHelper.createWithMargins(-2, -2, Gravity.LEFT | Gravity.TOP, 16, 84, 0, 8));

        clearFields();
    }

    /**
     * Only the name, id and price texts are blanked. typeLabel and the name's drawable are left
     * untouched.
     */
    private void clearFields() {
        nameView.setText("");
        idView.setText("");
        priceView.setText("");
    }

    public void setData(InvoiceObject item) {
        if (item == null)
            return;

        // The label shows the bulk text when object_type is TypeEnum.Bulk and the plain item text
        // for any other type.
        typeLabel.setText(item.object_type == InvoiceObject.TypeEnum.Bulk ? "کالای فله" : "کالا");

        // A null name leaves the name text and drawable from any earlier setData. Otherwise the
        // circle_blue drawable, loaded through loadScaledDrawable, is placed to the right of the
        // name with 4dp of padding.
        if (item.object_name != null) {
            nameView.setText(item.object_name);
            Drawable icon = ViewFactory.loadScaledDrawable(context, R.drawable.circle_blue, 8);
            nameView.setCompoundDrawablePadding(AndroidUtilities.dp(4));
            nameView.setCompoundDrawables(null, null, icon, null);
        }

        // object_id goes to setText unchanged.
        idView.setText(item.object_id);
        priceView.setText(FormatUtils.formatPrice(item.total_price));
    }

    /**
     * Replaces any earlier listener.
     */
    public void setDelegate(EditListener delegate) {
        this.delegate = delegate;
    }

    public interface EditListener {
        void onEdit();
    }

}
