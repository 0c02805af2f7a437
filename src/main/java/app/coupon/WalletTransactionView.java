/*
 * Shows one wallet transaction as a tappable header above a details table that starts hidden. The
 * header holds the direction icon, title, date, performer, description, amount and arrow. setData
 * fills everything from a WalletTransaction, shows the absolute amount, picks the title, text
 * colours and icon by the amount's sign, and resets the card to collapsed. Tapping the header
 * expands or collapses the details with an animation, but only when the transaction has detail
 * entries. The expanded flag tracks which of the two states the card is in between taps.
 */
package app.coupon;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.ViewAnimations;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.WalletTransaction;
import ir.alvitia.ui.Components.LayoutHelper;
import app.support.FormatUtils;
import utils.AndroidUtilities;

public class WalletTransactionView extends FrameLayout {
    /**
     * Outer frame that carries the 8 dp side and 2 dp vertical padding around the whole card.
     */
    private FrameLayout root;
    private FrameLayout header;
    private ImageView icon;
    private TextView titleText;
    private TextView dateText;
    private TextView performerText;
    private TextView descriptionText;

    private ImageView arrowIcon;
    private TextView amountText;

    private WalletDetailTable detailsList;
    FrameLayout detailsContainer;

    /**
     * Toggle state read by onHeaderClicked. setData resets it to false along with hiding the
     * details.
     */
    private boolean expanded = false;
    /**
     * True only when the transaction has at least one detail entry. It controls both the arrow's
     * visibility and whether header taps do anything.
     */
    private boolean hasDetails = false;

    public WalletTransactionView(final Context context) {
        super(context);
        root = new FrameLayout(context);
        addView(root, LayoutHelper.createFrameWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // With right gravity, the icon comes first at the right edge and the text column sits to
        // its left.
        LinearLayout headerRow = new LinearLayout(context);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.RIGHT);

        FrameLayout iconContainer = new FrameLayout(context);
        icon = new ImageView(context);
        ImageLoader.loadResourceFitCenter(context, icon, R.drawable.coupon_ic_wallet_minus);
        iconContainer.addView(icon, LayoutHelper.createFrameWithGravity(16, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout left = new LinearLayout(context);
        left.setOrientation(LinearLayout.VERTICAL);

        titleText = ViewFactory.createStyledTextView(context, 14, getResources().getColor(R.color.blue_200), true);

        dateText = ViewFactory.createGrayTextView(context, 12, false);
        dateText.setCompoundDrawables(null, null, ViewFactory.loadScaledDrawable(context, R.drawable.circle_blue, 8), null);
        dateText.setCompoundDrawablePadding(AndroidUtilities.dp(8));

        performerText = ViewFactory.createGrayTextView(context, 12, false);
        performerText.setCompoundDrawables(null, null, ViewFactory.loadScaledDrawable(context, R.drawable.circle_blue, 8), null);
        performerText.setCompoundDrawablePadding(AndroidUtilities.dp(8));

        FrameLayout line = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The date and the performer share one line. Each measure sets the performer's
                // right margin to half the line width, so it starts at the middle while the date
                // stays at the right. For example, a 600 px line gives a 300 px margin.
                int w = MeasureSpec.getSize(widthMeasureSpec);
                ((LayoutParams) performerText.getLayoutParams()).rightMargin = (int) (w / 2.0f);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        line.setPadding(0, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4));
        line.addView(dateText, LayoutHelper.createFrameWithGravity(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT));
        line.addView(performerText, LayoutHelper.createFrameWithGravity(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT));

        descriptionText = ViewFactory.createGrayTextView(context, 12, false);
        descriptionText.setGravity(Gravity.RIGHT);
        descriptionText.setMaxLines(2);
        descriptionText.setEllipsize(TextUtils.TruncateAt.END);
        descriptionText.setPadding(0, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4));

        left.addView(titleText);
        left.addView(line);
        left.addView(descriptionText, LayoutHelper.createFrameWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));

        headerRow.addView(iconContainer, LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL,
                8, 0, 8, 0));
        headerRow.addView(left, LayoutHelper.createFrameWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));

        // This row fills the whole header and is left-aligned, so the amount and arrow sit on the
        // side opposite the texts.
        LinearLayout arrow = new LinearLayout(context);
        arrow.setOrientation(LinearLayout.HORIZONTAL);
        arrow.setGravity(Gravity.LEFT);
        arrow.setPadding(0, AndroidUtilities.dp(4), 0, 0);

        FrameLayout arrowIconContainer = new FrameLayout(context);
        arrowIcon = new ImageView(context);
        arrowIconContainer.addView(arrowIcon, LayoutHelper.createFrameWithGravity(16, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        amountText = ViewFactory.createStyledTextView(context, 14, getResources().getColor(R.color.blue_200), true);
        amountText.setGravity(Gravity.CENTER_VERTICAL);

        arrow.addView(amountText, LayoutHelper.createFrameWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP,
                12, 0, 8, 0));
        arrow.addView(arrowIconContainer, LayoutHelper.createFrameWithMargins(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP,
                12, 0, 8, 0));

        // The header stacks the text row and the amount row in one frame, and is the only click
        // target for toggling.
        header = new FrameLayout(context);
        header.addView(headerRow, LayoutHelper.createFrameWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        header.addView(arrow, LayoutHelper.createFrameWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));

        container.addView(header, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        detailsList = new WalletDetailTable(context);
        detailsContainer = new FrameLayout(context);

        // The table sits in its own container so the expand and collapse animations act on the
        // container, not on the table.
        detailsContainer.addView(detailsList, LayoutHelper.createFrameWithMargins(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
                4, 12, 4, 8));

        container.addView(detailsContainer, LayoutHelper.createFrameWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        root.addView(container, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(2), AndroidUtilities.dp(8), AndroidUtilities.dp(2));

        header.setOnClickListener(this::onHeaderClicked);
    }

    /**
     * Rotation is absolute, so calling this again leaves the arrow at 180 degrees instead of
     * adding another half turn.
     */
    private void rotateArrow() {
        arrowIcon.animate()
                .rotation(180)
                .setDuration(300)
                .start();
    }

    /**
     * Hides the details through the animation helper and leaves the arrow at 180 degrees, the same
     * angle setData uses for the collapsed state.
     */
    private void collapse() {
        ViewAnimations.collapse(detailsContainer, 4);
        expanded = false;
        rotateArrow();
        arrowIcon.animate()
                .rotation(180)
                .setDuration(300)
                .start();
    }

    /**
     * Opens the details and ends with the arrow turned to 0 degrees.
     */
    private void expand() {
        ViewAnimations.expand(detailsContainer, 4);
        expanded = true;
        rotateArrow();
        arrowIcon.animate()
                .rotation(0)
                .setDuration(300)
                .start();
    }

    private void onHeaderClicked(View view) {
        // Without detail entries, taps are ignored, so such a card can never expand.
        if (hasDetails) {
            if (expanded)
                collapse();
            else
                expand();
        }
    }

    public void setData(WalletTransaction item) {
        // A null item leaves whatever content was shown before.
        if (item == null) return;

        boolean isMinus = false;
        long amount = item.total_price;

        // if it is negative use the positive value and set a flag for the icon and text color
        if (item.total_price < 0) {
            // For example, a total_price of -25000 is shown as 25000 with the negative title,
            // colour and icon. Zero counts as non-negative.
            amount *= -1;
            isMinus = true;
        }

        // A null list and an empty list both mean no details.
        hasDetails = (item.transaction_details != null && !item.transaction_details.isEmpty());
        arrowIcon.setVisibility(hasDetails ? View.VISIBLE : GONE);

        // showing the rest of info
        dateText.setText(FormatUtils.formatTimeAndDate(item.time));
        amountText.setText(FormatUtils.formatCredit(amount));

        // show description only if there is description
        if (item.description != null) {
            // A non-null but empty description still leaves the view visible, with no text.
            descriptionText.setVisibility(VISIBLE);
            descriptionText.setText(item.description);
        } else
            descriptionText.setVisibility(GONE);

        // show performer only if there is performer name
        if (item.performer_name != null) {
            // A non-null performer name shows the view; an empty name keeps it visible with no
            // text.
            performerText.setVisibility(VISIBLE);
            performerText.setText(item.performer_name);
        } else
            performerText.setVisibility(GONE);

        // The table is filled even when there are no details. It stays hidden, because the
        // container is gone and header taps are ignored.
        detailsList.setData(item.transaction_details);

        // Each bind starts collapsed, so details left open by an earlier transaction do not stay
        // visible.
        detailsContainer.setVisibility(GONE);

        // The sign picks the title text, the colour shared by the amount and the title, and the
        // minus or plus wallet icon.
        if (isMinus) {
            titleText.setText("برداشت");
            amountText.setTextColor(Color.parseColor("#E74B50"));
            titleText.setTextColor(Color.parseColor("#E74B50"));
            ImageLoader.loadResourceFitCenter(getContext(), icon, R.drawable.coupon_ic_wallet_minus);
        } else {
            titleText.setText("واریز");
            amountText.setTextColor(Color.parseColor("#2F6FB6"));
            titleText.setTextColor(Color.parseColor("#2F6FB6"));
            ImageLoader.loadResourceFitCenter(getContext(), icon, R.drawable.coupon_ic_wallet_plus);
        }

        // Matches the hidden container. A zero duration snaps the arrow to its collapsed 180
        // degrees at once instead of animating.
        expanded = false;
        ImageLoader.loadResourceFitCenter(getContext(), arrowIcon, R.drawable.coupon_ic_down_arrow);
        arrowIcon.animate()
                .rotation(180)
                .setDuration(0)
                .start();
    }
}
