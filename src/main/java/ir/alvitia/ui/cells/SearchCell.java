/*
 * Provides a single-line search box inside a card, with an icon on the left. The icon shows a
 * search glyph while the box is empty and a clear glyph once text is entered. Every edit swaps the
 * icon as needed and passes the full current text to the SearchDelegate, if one is set. Tapping
 * the icon empties the box, which runs the same watcher, so the delegate is also told about the
 * empty query. The height is fixed at 48 dp whatever the parent asks for.
 */
package ir.alvitia.ui.cells;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;

import utils.AndroidUtilities;

public class SearchCell extends MyCardView {

    private final EditText editText;
    private final ImageView iconView;
    private SearchDelegate delegate;

    public SearchCell(final Context context) {
        super(context);

        editText = new EditText(context);
        // The params given to addView below replace these, so the size that takes effect is the
        // one set there.
        editText.setLayoutParams(new FrameLayout.LayoutParams(-1, AndroidUtilities.dp(48.0f)));
        editText.setTextColor(ThemeColors.getColor("dialogTextBlack"));
        editText.setHintTextColor(ThemeColors.getColor("dialogTextGray2"));
        editText.setHint(R.string.HintSearchStores);
        editText.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        editText.setBackgroundDrawable(null);
        editText.setSingleLine(true);
        editText.setVerticalScrollBarEnabled(false);
        editText.setHorizontalScrollBarEnabled(false);
        editText.setTextIsSelectable(false);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every change, including the text being cleared, so in that case the
                // delegate receives an empty string.
                if (SearchCell.this.editText.getText().toString().length() > 0) {
                    ImageLoader.loadResourceFitCenter(context, iconView, R.drawable.ic_clear);
                } else {
                    ImageLoader.loadResourceFitCenter(context, iconView, R.drawable.ic_search_blue);
                }
                if (delegate != null) {
                    delegate.onSearchChanged(editText.getText().toString());
                }
            }
        });
        // The 40 dp left margin keeps the text clear of the icon, which starts at 16 dp, is 20 dp
        // wide and so ends at 36 dp.
        addView(editText, LayoutHelper.createFrameParamsWithMargins(-1, -2.0f, Gravity.CENTER_VERTICAL, 40.0f, 0.0f, 4.0f, 0.0f));

        iconView = new ImageView(context);
        ImageLoader.loadResourceFitCenter(context, iconView, R.drawable.ic_search_blue);
        addView(iconView, LayoutHelper.createFrameParamsWithMargins(20, 20.0f, Gravity.CENTER_VERTICAL | Gravity.LEFT, 16.0f, 0.0f, 0.0f, 0.0f));
        // Tapping clears the text whichever glyph is showing; on an empty box the tap does
        // nothing.
        iconView.setOnClickListener(SearchCell.this::clearText);
        setSearchType(SearchType.TEXT);
    }

    private void clearText(View view) {
        // Skips setText on an empty box, so the watcher and delegate do not fire when nothing has
        // changed.
        if (!TextUtils.isEmpty(editText.getText())) {
            editText.setText(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to exactly 48 dp; the width spec from the parent is kept.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(48.0f), MeasureSpec.EXACTLY));
    }

    public void setDelegate(SearchDelegate searchDelegate) {
        this.delegate = searchDelegate;
    }

    public void setSearchTitle(String search) {
        editText.setHint(search);
    }

    public void setSearchType(SearchType searchType) {
        // A null type is ignored and leaves the current input type in place.
        if (searchType == null) {
            return;
        }
        // DATE leaves the input type unchanged.
        if (searchType == SearchType.TEXT) {
            // text search
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (searchType == SearchType.NUMBER) {
            // only for digits
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Selects the keyboard input type; the constructor starts with TEXT.
     */
    public enum SearchType {
        TEXT,
        NUMBER,
        DATE
    }

    /**
     * Receives the full query text after each edit.
     */
    public interface SearchDelegate {
        void onSearchChanged(String query);
    }
}
