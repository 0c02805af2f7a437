/*
 * First login step: it reads a mobile number, checks it against PHONE_PATTERN, saves the typed
 * form to preferences and rewrites it as 98 followed by ten digits. The rewritten number goes to
 * sendCode with no aux data. An OK reply pushes CodeVerificationFragment with the hash and code
 * length. A SendAuxData reply pushes AuxDataFragment with the title and digit count the server
 * asks for. Both screens get the rewritten phone under the same PHONE key.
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
import ir.alvitia.android.helper.PhoneDigitUtils;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.SendCodeOutput;
import ir.alvitia.ui.Components.ProgressSpinner;

import utils.AndroidUtilities;
import utils.StringResources;

import java.util.regex.Pattern;

public class PhoneLoginFragment extends LoginBaseFragment {
    View rootView;

    /**
     * Accepts +98, 0098 or 0, then 9 and nine more digits. 09121234567, +989121234567 and
     * 00989121234567 match, while 989121234567, which has no prefix, does not.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^((\\+|00)98|0)9\\d{9}$");

    EditText phoneInput;

    TextView loginButton;

    FrameLayout phoneContainer;

    private ProgressSpinner progressView;

    private boolean isValidPhone(String phone) {
        return PHONE_PATTERN.matcher(phone).matches();
    }

    private void setupLoginClickListener() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Persian digits are converted first, because Java's \d matches only ASCII digits
                // by default.
                String enteredPhone = PhoneDigitUtils.toEnglishDigits(String.valueOf(phoneInput.getText()));
                if (!isValidPhone(enteredPhone)) {
                    AndroidUtilities.shake(phoneContainer, 3.0F, 4);
                    ToastUtils.showShortToast(getActivity(), StringResources.getString(R.string.enterPhoneCorrectly));
                    return;
                }

                // Stored as typed, before the prefix is rewritten; CodeVerificationFragment reads
                // it for its hint and for resendCode.
                AppPreferences.getInstance().putString(AppPreferences.Key.lastEnteredPhone, enteredPhone);

                enteredPhone = PhoneDigitUtils.toEnglishDigits(enteredPhone);

                // Traces of the rewriting: +989121234567 loses the plus and stays 989121234567,
                // while 00989121234567 loses one zero in each of the two checks below and becomes
                // 989121234567.
                if (enteredPhone.startsWith("+")) {
                    enteredPhone = enteredPhone.substring(1);
                }

                if (enteredPhone.startsWith("0")) {
                    enteredPhone = enteredPhone.substring(1);
                }
                // This second zero check fires only for the 0098 form; a valid local 09 number has
                // just one leading zero, which the check above already removed.
                if (enteredPhone.startsWith("0")) {
                    enteredPhone = enteredPhone.substring(1);
                }

                // The local form, ten digits once its zero is gone, gets 98 added, so "912..."
                // becomes "98912...". Every valid input ends up as 98 followed by ten digits.
                if (enteredPhone.length() == 10) {
                    enteredPhone = "98" + enteredPhone;
                }

                setLoading(true);
                String finalPhone = enteredPhone;
                // The first request carries no aux data; the server may reply SendAuxData to ask
                // for it.
                AppRepository.getInstance().sendCode(enteredPhone, null, new LoadListener<SendCodeOutput>() {
                    @Override
                    public void onDidLoad(SendCodeOutput sendCodeOutput) {
                        // The user may have left this screen while the request ran.
                        if (getActivity() == null)
                            return;
                        setLoading(false);
                        // The phone goes into the bundle for both branches, because
                        // AuxDataFragment and CodeVerificationFragment read it under the same key.
                        // Other statuses push no screen.
                        Bundle b = new Bundle();
                        b.putString(CodeVerificationFragment.PHONE, finalPhone);
                        if (sendCodeOutput.status == SendCodeOutput.Status.OK) {
                            b.putString(CodeVerificationFragment.PHONE_CODE_HASH, sendCodeOutput.phone_code_hash);
                            b.putInt(CodeVerificationFragment.CODE_DIGIT_COUNT, sendCodeOutput.code_digits_count);
                            Fragment fragment = new CodeVerificationFragment();
                            fragment.setArguments(b);
                            pushFragment(fragment);
                        } else if (sendCodeOutput.status == SendCodeOutput.Status.SendAuxData) {
                            b.putString(AuxDataFragment.AUX_TITLE, sendCodeOutput.aux_data_title);
                            b.putInt(AuxDataFragment.AUX_MAX_COUNT, sendCodeOutput.aux_data_max_digits);
                            Fragment fragment = new AuxDataFragment();
                            fragment.setArguments(b);
                            pushFragment(fragment);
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

                // The keyboard is hidden as soon as the request starts, before any reply arrives.
                AndroidUtilities.hideKeyboard(phoneInput);
            }
        });
    }

    /**
     * The same swap as on the other login screens: the spinner replaces the button and the whole
     * window ignores touches until false is passed.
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
        rootView = inflater.inflate(R.layout.coupon_fragment_login_first, container, false);

        ImageView imageViewPhone = rootView.findViewById(R.id.imageViewPhone);
        ImageLoader.loadResourceFitCenter(getActivity(), imageViewPhone, R.drawable.coupon_ic_phone);

        phoneInput = rootView.findViewById(R.id.editTextPhone);
        phoneInput.setPadding(0, 0, AndroidUtilities.dp(32.0F), 0);
        loginButton = rootView.findViewById(R.id.textViewPhoneLogin);
        phoneContainer = rootView.findViewById(R.id.frameLayoutPhone);
        AppPreferences preferences = AppPreferences.getInstance();
        preferences.getString(AppPreferences.Key.lastEnteredPhone).isEmpty();
        AppPreferences.getInstance().getString(AppPreferences.Key.lastEnteredPhone);

        FrameLayout progressContainer = rootView.findViewById(R.id.frameLayoutProgress);
        // The spinner stays hidden through the setLoading(false) call below. The click listener
        // set up afterwards needs loginButton and phoneContainer, which are found above.
        progressView = new ProgressSpinner(getActivity());
        progressView.setProgressColor(Color.WHITE);
        progressView.setSize(AndroidUtilities.dp(16.0F));
        progressContainer.addView(progressView);
        setLoading(false);

        setupLoginClickListener();


        applyTextStyle(loginButton, 14, true);
        applyMediumFont(phoneInput);
        applyTextStyle(rootView.findViewById(R.id.textViewTitle), 14, true);

        return rootView;
    }
}
