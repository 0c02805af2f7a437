/*
 * Lays out one row of a category grid as a fixed number of equal square item views placed side by
 * side. Each view is bound to a category and its list position through setItem. Before the normal
 * frame measurement, onMeasure recomputes each cell's size and margins, from the screen width on
 * phones or a fixed width on tablets, and requestLayout is muted during that step. A click on a
 * cell is mapped back to its column index through the view tag and reported to the delegate with
 * that column's stored position and category.
 */
package app.coupon;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ir.alvitia.android.helper.ScreenUtils;
import ir.alvitia.android.model.CategoryObject;
import ir.alvitia.ui.Components.LayoutHelper;
import utils.AndroidUtilities;

public class CategoryGridView extends FrameLayout {
    Context context;
    private CategoryView[] itemViews;
    private CategoryObject[] categories;
    /**
     * The list position for each column is kept so that a click can report where the row's item
     * sits in the overall list, not just its column.
     */
    private int[] positions;
    private CategoryGridDelegate delegate;
    private boolean firstRow;
    /**
     * This is true only while onMeasure is rewriting child layout params. requestLayout checks it.
     */
    private boolean measuring;
    int columns;

    public interface CategoryGridDelegate {
        void onItemSelected(CategoryGridView categoryGridView, int position, CategoryObject object, int index);
    }

    public CategoryGridView(Context context, int colsCount) {
        super(context);
        this.context = context;
        columns = colsCount;
        categories = new CategoryObject[columns];
        itemViews = new CategoryView[columns];
        positions = new int[columns];

        for (int i = 0; i < columns; i++) {
            itemViews[i] = new CategoryView(context);
            addView(itemViews[i], LayoutHelper.createFrameWithGravity(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT));
            itemViews[i].setVisibility(INVISIBLE);
            // The tag holds the column index that onItemClicked reads back to find the stored
            // position and category for that column.
            itemViews[i].setTag(i);
            itemViews[i].setOnClickListener(this::onItemClicked);
        }
    }

    private void onItemClicked(View view) {
        if (delegate != null) {
            int i = (Integer) view.getTag();
            delegate.onItemSelected(this, positions[i], categories[i], i);
        }
    }

    /**
     * Splits the usable width into equal cells with 8 dp gaps between them. Tablets start from 490
     * dp; phones start from the screen width minus 32 dp. Example: a 360 px screen at density 1
     * with 3 columns gives (360 - 32 - 16) / 3 = 104. The phone branch casts the context to
     * Activity, so the view must be created with one.
     */
    public int computeItemSize(int columns) {
        return AndroidUtilities.isTablet() ? (AndroidUtilities.dp(490) - (columns - 1) * AndroidUtilities.dp(8)) / columns :
                (ScreenUtils.getScreenWidth((Activity) context) - AndroidUtilities.dp(32) - (columns - 1) * AndroidUtilities.dp(8)) / columns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemSize = computeItemSize(columns);
        measuring = true;
        for (int i = 0; i < columns; i++) {
            LayoutParams layoutParams = (LayoutParams) itemViews[i].getLayoutParams();
            // Only rows other than the first get a 2 dp top gap, so the grid has no extra space
            // above its first row.
            layoutParams.topMargin = firstRow ? 0 : AndroidUtilities.dp(2);
            layoutParams.bottomMargin = AndroidUtilities.dp(2);
            // Cells start after a 4 dp inset and are spaced one cell plus 8 dp apart. With 104 px
            // cells, the left margins are 4, 116 and 228.
            layoutParams.leftMargin = AndroidUtilities.dp(4) + (itemSize + AndroidUtilities.dp(8)) * i;
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            itemViews[i].setLayoutParams(layoutParams);
        }

        measuring = false;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void requestLayout() {
        // setLayoutParams on a child inside onMeasure calls requestLayout up the tree. Dropping
        // those calls stops measurement from scheduling yet another layout pass.
        if (measuring) return;
        super.requestLayout();
    }

    /**
     * Puts the category at list position into column index; a null one leaves the column empty.
     */
    public void setItem(int index, int position, CategoryObject item) {
        positions[index] = position;
        categories[index] = item;
        itemViews[index].setItem(item);
        // A null item hides the cell but keeps it measured, so a partly filled row keeps the
        // height of a full one.
        itemViews[index].setVisibility(item != null ? VISIBLE : INVISIBLE);
    }

    public void setDelegate(CategoryGridDelegate categoryGridDelegate) {
        delegate = categoryGridDelegate;
    }

    public void setIsFirst(boolean isFirst) {
        firstRow = isFirst;
    }
}
