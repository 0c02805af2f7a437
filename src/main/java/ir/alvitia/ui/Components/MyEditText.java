package ir.alvitia.ui.Components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that can be marked as wrong. The mark turns the text and hint red and goes away as
 * soon as the user edits the field.
 */
public class MyEditText extends EditText {

    private static final int ERROR_COLOR = 0xffe53935;

    private ColorStateList textColors;
    private ColorStateList hintColors;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colors are captured once here. A later setTextColor made outside setErrorState is
        // lost when the mark is cleared.
        textColors = getTextColors();
        hintColors = getHintTextColors();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the text clears the mark, including setText from code.
                setErrorState(false);
            }
        });
    }

    public void setErrorState(boolean error) {
        setTextColor(error ? ColorStateList.valueOf(ERROR_COLOR) : textColors);
        setHintTextColor(error ? ColorStateList.valueOf(ERROR_COLOR) : hintColors);
    }
}
