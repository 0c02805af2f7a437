package ir.alvitia.android.helper;

import android.text.InputFilter;
import android.widget.EditText;

/**
 * Input limits for a code field: at most maxLength characters on at most maxLines lines.
 */
public class MaxLinesInputFilter {

    public static InputFilter[] createMaxLinesFilter(int maxLength, int maxLines, EditText editText) {
        editText.setMaxLines(maxLines);
        return new InputFilter[]{new InputFilter.LengthFilter(maxLength)};
    }
}
