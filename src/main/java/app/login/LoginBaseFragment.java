/*
 * Shared base for the login screens. It blocks window touches during requests, swaps screens
 * inside R.id.frameContainer, and applies the bold or medium font.
 */
package app.login;

import android.app.Fragment;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ir.marketqr.customer.R;
import utils.AndroidUtilities;

public class LoginBaseFragment extends Fragment {

    /**
     * Sets or clears FLAG_NOT_TOUCHABLE on the whole activity window. It needs an attached
     * activity, and a null argument throws when unboxed.
     */
    protected void setTouchEnabled(Boolean enabled) {
        if (!enabled) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        }
    }

    /**
     * Adds the swap to the back stack, so back returns to the current screen.
     */
    public void pushFragment(Fragment frag) {
        replaceFragment(frag, true);
    }

    /**
     * The host activity's layout must contain frameContainer. Without the back stack, back cannot
     * return to the replaced screen.
     */
    public void replaceFragment(Fragment frag, boolean addToBackStack) {
        if (addToBackStack) {
            getFragmentManager().beginTransaction().replace(R.id.frameContainer, frag).addToBackStack(null).commit();
        } else {
            getFragmentManager().beginTransaction().replace(R.id.frameContainer, frag).commit();
        }
    }

    /**
     * applies the medium font to the given edit text
     */
    protected void applyMediumFont(EditText editText) {
        editText.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
    }

    /**
     * applies the text size and a bold or medium font to the given text view
     */
    protected void applyTextStyle(TextView view, int textSize, boolean isBold) {
        // setTextSize reads the int size as scaled pixels.
        view.setTextSize(textSize);
        if (isBold) {
            view.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_bold.ttf"));
        } else {
            view.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
        }
    }
}
