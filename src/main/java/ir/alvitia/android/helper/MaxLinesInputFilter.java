package ir.alvitia.android.helper;

import android.text.InputFilter;
import android.widget.EditText;

/**
 * Input limits for a code field: at most maxLength characters (no limit when it is 0 or less) on at most
 * maxLines lines.
 */
public class MaxLinesInputFilter {

    public static InputFilter[] createMaxLinesFilter(int maxLength, int maxLines, EditText editText) {
        // Only maxLines is applied here; the returned filters take effect only when the caller
        // passes them to setFilters.
        editText.setMaxLines(maxLines);
        return maxLength > 0 ? new InputFilter[]{new InputFilter.LengthFilter(maxLength)} : new InputFilter[0];
    }
}
