/*
 * Second login step, shown when the server asks for extra data after the phone number.
 * onCreateView reads the hint, the required length and the phone from its arguments, then wires
 * the button to submitAuxData. That method checks the entry, saves it to preferences, and sends a
 * code request with the phone and the entry. An OK reply replaces this screen with
 * CodeVerificationFragment, carrying the hash and code length from the reply. setLoading swaps the
 * button for a spinner and blocks touches while a request runs.
 */
package app.login;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.repository.AppRepository;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.MaxLinesInputFilter;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.SendCodeOutput;
import ir.alvitia.ui.Components.ProgressSpinner;

import utils.AndroidUtilities;
import utils.StringResources;

public class AuxDataFragment extends LoginBaseFragment {
    /**
     * Argument keys filled by PhoneLoginFragment from the server's aux-data reply; the phone
     * itself arrives under CodeVerificationFragment.PHONE.
     */
    public static final String AUX_TITLE = "auxTitle";
    public static final String AUX_MAX_COUNT = "auxMaxCount";

    private View rootView;

    private TextView loginButton;
    private FrameLayout auxContainer;
    /**
     * Exact length the entry must have, read from the arguments in onCreateView, which therefore
     * has to run before submitAuxData.
     */
    private int maxDigits;
    private ProgressSpinner progressView;
    private String phone;

    /**
     * Two checks run before any request: an empty entry and an entry whose length differs from
     * maxDigits each shake the field and show a toast. With maxDigits 10, "12345" fails the second
     * check. If the argument was missing, getInt yields 0 and every non-empty entry fails it.
     */
    private void submitAuxData(EditText personalIdEditText, View view) {
        String personalId = String.valueOf(personalIdEditText.getText());
        if (personalId.isEmpty() ) {
            AndroidUtilities.shake(auxContainer, 3.0F, 5);
            ToastUtils.showShortToast(getActivity(), StringResources.getString(R.string.EmptyAuxData));
            return;
        }
        if (personalId.length() != maxDigits) {
            AndroidUtilities.shake(auxContainer, 3.0F, 5);
            ToastUtils.showShortToast(getActivity(), StringResources.getString(R.string.enterAuxDataCorrectly));
            return;
        }

        // Saved before sending so that CodeVerificationFragment.resendCode can send the same value
        // again later.
        AppPreferences.getInstance().putString(AppPreferences.Key.lastEnteredPersonalId, personalId);
        AndroidUtilities.hideKeyboard(personalIdEditText);
        // Touches stay blocked until one of the callbacks below calls setLoading(false); if the
        // activity is gone by then, neither callback does.
        setLoading(true);
        AppRepository.getInstance().sendCode(phone, personalId, new LoadListener<SendCodeOutput>() {
            @Override
            public void onDidLoad(SendCodeOutput sendCodeOutput) {
                // The user may have left this screen while the request ran.
                if (getActivity() == null)
                    return;
                setLoading(false);
                if (sendCodeOutput.status == SendCodeOutput.Status.OK) {
                    Bundle b = new Bundle();
                    b.putString(CodeVerificationFragment.PHONE, phone);
                    b.putString(CodeVerificationFragment.PHONE_CODE_HASH, sendCodeOutput.phone_code_hash);
                    b.putInt(CodeVerificationFragment.CODE_DIGIT_COUNT, sendCodeOutput.code_digits_count);
                    Fragment fragment = new CodeVerificationFragment();
                    fragment.setArguments(b);
                    // Replaced without adding to the back stack, unlike the pushFragment call the
                    // phone screen uses to open this one.
                    replaceFragment(fragment, false);
                } else if (sendCodeOutput.status == SendCodeOutput.Status.InvalidAuxData) {
                    ToastUtils.showShortToast(getActivity(), StringResources.getString(R.string.enterAuxDataCorrectly));
                }
            }

            @Override
            public void onError(Exception e) {
                if (getActivity() == null)
                    return;
                setLoading(false);
                ToastUtils.showShortToast(getActivity(), StringResources.getString(R.string.ErrorTryAgain));
            }
        });
    }

    /**
     * The button and spinner swap places, and INVISIBLE keeps the button's space in the layout.
     * Touch blocking covers the whole window through setTouchEnabled.
     */
    public void setLoading(boolean b) {
        if (b) {
            progressView.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            setTouchEnabled(false);
        } else {
            progressView.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            setTouchEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments are read first because maxDigits sizes the input filter below. getArguments
        // must not return null, so this fragment needs a bundle before it is shown.
        String auxTitle = getArguments().getString(AUX_TITLE);
        maxDigits = getArguments().getInt(AUX_MAX_COUNT);
        phone = getArguments().getString(CodeVerificationFragment.PHONE);

        rootView = inflater.inflate(R.layout.coupon_fragment_login_second, container, false);

        ImageView imageViewPersonalId = rootView.findViewById(R.id.imageViewPersonalId);
        ImageLoader.loadResourceFitCenter(getActivity(), imageViewPersonalId, R.drawable.coupon_ic_personal_card);

        EditText personalIdEditText = rootView.findViewById(R.id.editTextPersonalID);
        personalIdEditText.setHint(auxTitle);
        personalIdEditText.setFilters(MaxLinesInputFilter.createMaxLinesFilter(maxDigits, 1, personalIdEditText));
        personalIdEditText.setPadding(0, 0, AndroidUtilities.dp(32.0F), 0);

        ((TextView) rootView.findViewById(R.id.textViewTitle)).setText(StringResources.getString(R.string.identityVerification));

        loginButton = rootView.findViewById(R.id.textViewLogin);
        auxContainer = rootView.findViewById(R.id.frameLayoutPersonalId);

        FrameLayout progressContainer = rootView.findViewById(R.id.frameLayoutProgress);
        // The spinner is built in code and stays hidden, through setLoading(false), until a
        // request starts.
        progressView = new ProgressSpinner(getActivity());
        progressView.setProgressColor(Color.WHITE);
        progressView.setSize(AndroidUtilities.dp(16.0F));
        progressContainer.addView(progressView);
        setLoading(false);

        // The lambda captures this call's EditText, so submitAuxData reads the field of the view
        // created here.
        loginButton.setOnClickListener(view -> submitAuxData(personalIdEditText, view));

        AppPreferences.getInstance().getString(AppPreferences.Key.lastEnteredPersonalId).isEmpty();

        applyTextStyle(loginButton, 14, true);
        applyMediumFont(personalIdEditText);
        applyTextStyle(rootView.findViewById(R.id.textViewTitle), 14, true);
        return rootView;
    }
}
