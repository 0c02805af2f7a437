/*
 * Final login step: the user enters the verification code, which is sent to signIn with the phone
 * and the server's code hash. An OK reply finishes the task and starts MainActivity. The phone,
 * hash and code length come from arguments written by the phone or aux-data screen. A one-minute
 * CountDownTimer shows the resend countdown and then makes the timer text clickable, which runs
 * resendCode. When Play services are usable, the SMS Retriever receiver copies the code from an
 * incoming message into codeInput. codeWatcher then presses the login button once the field holds
 * codeDigitCount characters.
 */
package app.login;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.repository.AppRepository;
import ir.marketqr.customer.R;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.MaxLinesInputFilter;
import ir.alvitia.android.helper.PhoneDigitUtils;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.SendCodeOutput;
import ir.alvitia.android.model.api.SignInOutput;
import ir.alvitia.ui.ActionBar.ProgressDialog;
import ir.alvitia.ui.Components.ProgressSpinner;

import utils.AndroidUtilities;
import utils.StringResources;

public class CodeVerificationFragment extends LoginBaseFragment {
    private static final String TAG = "LoginThirdFragment";

    /**
     * Argument keys shared with AuxDataFragment and PhoneLoginFragment, which build this screen's
     * bundle.
     */
    public static final String PHONE = "phone";
    public static final String PHONE_CODE_HASH = "phoneCodeHash";
    public static final String CODE_DIGIT_COUNT = "codeDigitCount";

    View rootView;

    TextView timerText;

    EditText codeInput;

    TextView loginButton;

    TextView editPhoneText;

    FrameLayout progressContainer;

    private String phone;
    private String phoneCodeHash;
    /**
     * Length of the code the server sends. It sets the input filter, gates auto-submit and trims
     * the SMS text, and it is 0 if the argument is missing.
     */
    private int codeDigitCount;
    private ProgressSpinner progressSpinner;
    /**
     * Declared before countDownTimer, so its value is already set when the timer is constructed
     * with it.
     */
    private int timeoutMillis = 60000;
    CountDownTimer countDownTimer = new CountDownTimer(timeoutMillis, 1000) {
        @Override
        public void onTick(long mmil) {
            Log.d(TAG, "onTick: mmil:" + mmil);
            // The cast applies to mmil before the division, and the code uses timeoutMillis as the
            // length of a minute. With 60000, a tick of 45000 gives 0 minutes and 45 seconds,
            // shown as 0:45. Seconds under ten get a leading zero, so 7000 gives 0:07.
            int minutes = (int) mmil / timeoutMillis;
            int seconds = (int) (mmil - minutes * timeoutMillis) / 1000;
            String separator = ":";
            String secondStr = Integer.toString(seconds);
            if (seconds < 10) {
                secondStr = "0" + secondStr;
            }

            // The minutes, separator and seconds are turned into Persian digits before being put
            // into the resend string.
            String timerMessage = "(" + PhoneDigitUtils.toPersianDigits(minutes + separator + secondStr) + ")";
            timerText.setText(StringResources.getString(R.string.resendCode, timerMessage));

        }

        @Override
        public void onFinish() {

            // getResources needs the fragment to be attached, which is why onDetach cancels the
            // timer. Making the text clickable here is what lets the user trigger resendCode.
            timerText.setTextColor(getResources().getColor(R.color.blue_100));
            timerText.setText(StringResources.getString(R.string.resendCode, ""));
            timerText.setClickable(true);
        }
    };

    TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Auto-submits once the field reaches the expected length, whether the code was typed or
        // filled from an SMS. The codeDigitCount > 0 check stops an emptied field from matching a
        // count of 0.
        @Override
        public void afterTextChanged(Editable editable) {
            if (codeInput.length() == codeDigitCount && codeDigitCount > 0) {
                loginButton.callOnClick();
            }
        }
    };

    SmsBroadcastReceiver smsReceiver = new SmsBroadcastReceiver();

    /**
     * Registered in onCreateView only when Play services are usable. Only SUCCESS statuses are
     * handled, so every other status is ignored.
     */
    public class SmsBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // Persian digits in the message become ASCII digits, so the digit filter
                        // in fillCodeFromSms can find them.
                        String code = PhoneDigitUtils.toEnglishDigits(message);
                        fillCodeFromSms(code);
                        break;
                }
            }
        }
    }

    /**
     * Sends a new code request with the phone and aux data last saved in preferences, not this
     * fragment's arguments. The phone is stored as typed at the phone step, before the 98 prefix
     * is normalized. A non-cancelable dialog covers the request, and an OK reply pushes a fresh
     * verification screen with its own timer and hash.
     */
    private void resendCode(View view) {
        String auxData = AppPreferences.getInstance().getString(AppPreferences.Key.lastEnteredPersonalId);
        String savedPhone = AppPreferences.getInstance().getString(AppPreferences.Key.lastEnteredPhone);

        ProgressDialog progressDialog = new ProgressDialog(getActivity(), 3);
        progressDialog.setCanCancel(false);
        progressDialog.show();
        AppRepository.getInstance().sendCode(savedPhone, auxData, new LoadListener<SendCodeOutput>() {
            @Override
            public void onDidLoad(SendCodeOutput sendCodeOutput) {
                progressDialog.dismiss();
                if (sendCodeOutput.status == SendCodeOutput.Status.OK) {
                    Bundle b = new Bundle();
                    b.putString(PHONE, savedPhone);
                    b.putString(PHONE_CODE_HASH, sendCodeOutput.phone_code_hash);
                    b.putInt(CODE_DIGIT_COUNT, sendCodeOutput.code_digits_count);
                    Fragment fragment = new CodeVerificationFragment();
                    fragment.setArguments(b);
                    pushFragment(fragment);
                } else if (sendCodeOutput.status == SendCodeOutput.Status.InvalidAuxData) {
                    ToastUtils.showShortToast(getActivity(), StringResources.getString(R.string.enterAuxDataCorrectly));
                }
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                ToastUtils.showShortToast(getActivity(), getString(R.string.ErrorTryAgain));
            }
        });

    }

    /**
     * Keeps only ASCII digits, then the first codeDigitCount of them: "Code 12345." with a count
     * of 5 gives "12345". If fewer digits remain, substring throws, the catch swallows it and the
     * field is left untouched. Setting the text on the UI thread fires codeWatcher, which submits
     * the code.
     */
    private void fillCodeFromSms(String code) {
        try {
            code = code.replaceAll("[^0-9]", "");
            code = code.substring(0, codeDigitCount);
            if (code.length() == codeDigitCount) {
                String finalCode = code;
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        codeInput.setText(finalCode);
                    }
                });
            }
        } catch (Exception e) {
        }

    }


    private void setupClickListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = String.valueOf(codeInput.getText());
                // A code shorter than codeDigitCount is rejected before any request; with
                // codeDigitCount 0, any non-empty code passes.
                if (code.isEmpty() || code.length() < codeDigitCount) {
                    AndroidUtilities.shake(codeInput, 3.0F, 5);
                    ToastUtils.showShortToast(getActivity(), StringResources.getString(R.string.enterCodeCorrectly));
                    return;
                }

                // Touch blocking lasts until either callback calls setLoading(false).
                setLoading(true);
                AndroidUtilities.hideKeyboard(codeInput);
                AppRepository.getInstance().signIn(phone, phoneCodeHash, code, new LoadListener<SignInOutput>() {
                    @Override
                    public void onDidLoad(SignInOutput signInOutput) {
                        setLoading(false);

                        if (signInOutput.status == SignInOutput.StatusEnum.OK) {
                            // finishAffinity closes the login task's activities before
                            // MainActivity starts, so back does not return to these screens.
                            getActivity().finishAffinity();
                            startActivity(new Intent(getActivity(), MainActivity.class));
                        } else if (signInOutput.status == SignInOutput.StatusEnum.CodeIsExpired) {
                            ToastUtils.showLongToast(getActivity(), getString(R.string.CodeIsExpired));
                        } else if (signInOutput.status == SignInOutput.StatusEnum.CodeIsUsed) {
                            ToastUtils.showLongToast(getActivity(), getString(R.string.CodeIsUsed));
                        } else if (signInOutput.status == SignInOutput.StatusEnum.CodeIsInvalid) {
                            ToastUtils.showLongToast(getActivity(), getString(R.string.CodeIsInvalide));
                        }

                    }

                    @Override
                    public void onError(Exception e) {
                        ToastUtils.showShortToast(getActivity(), getString(R.string.ErrorTryAgain));
                        setLoading(false);

                    }
                });

            }
        });

        timerText.setOnClickListener(view -> resendCode(view));
        // setOnClickListener makes a view clickable, so clickability is turned off right after it.
        // onFinish turns it back on when the countdown ends.
        timerText.setClickable(false);
        editPhoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the phone step as a newly pushed screen and keeps this one on the back
                // stack.
                Fragment fragment = new PhoneLoginFragment();
                pushFragment(fragment);
            }
        });
    }

    public void setLoading(boolean b) {
        if (b) {
            progressSpinner.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            setTouchEnabled(false);
        } else {
            progressSpinner.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            setTouchEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Arguments must be read before the input filter and the watcher use codeDigitCount.
        Bundle bundle = getArguments();
        phone = bundle.getString(PHONE);
        phoneCodeHash = bundle.getString(PHONE_CODE_HASH);
        codeDigitCount = bundle.getInt(CODE_DIGIT_COUNT);

        rootView = inflater.inflate(R.layout.coupon_fragment_login_third, container, false);

        ImageView imageViewPersonalId = rootView.findViewById(R.id.imageViewPersonalId);
        ImageLoader.loadResourceFitCenter(getActivity(), imageViewPersonalId, R.drawable.coupon_ic_personal_card);

        ((TextView) rootView.findViewById(R.id.textViewTitle)).setText(StringResources.getString(R.string.verificationCode));
        TextView textViewHint = rootView.findViewById(R.id.textView2);
        // The hint shows the phone as the phone step saved it, wrapped for right-to-left display.
        String savedPhone = AppPreferences.getInstance().getString(AppPreferences.Key.lastEnteredPhone);
        textViewHint.setText(AndroidUtilities.toRtlText(String.valueOf(StringResources.getString(R.string.enterVerificationCode, savedPhone))));
        loginButton = rootView.findViewById(R.id.textViewLogin);
        timerText = rootView.findViewById(R.id.textViewTimer);
        editPhoneText = rootView.findViewById(R.id.textViewEditPhone);

        progressContainer = rootView.findViewById(R.id.frameLayoutProgress);

        timerText.setText(StringResources.getString(R.string.resendCode, ""));

        // Each start restarts the full countdown. onCreateView runs again whenever the view is
        // recreated, so the countdown restarts with it.
        countDownTimer.start();


        codeInput = rootView.findViewById(R.id.editTextCode);
        codeInput.setFilters(MaxLinesInputFilter.createMaxLinesFilter(codeDigitCount, 1, codeInput));

        progressSpinner = new ProgressSpinner(getActivity());
        progressSpinner.setProgressColor(Color.WHITE);
        progressSpinner.setSize(AndroidUtilities.dp(16.0F));
        progressContainer.addView(progressSpinner);
        // Hides the spinner at first; setLoading needs progressSpinner and loginButton to be
        // assigned before it runs.
        setLoading(false);

        // Must follow the findViewById calls, since the listeners are attached to the views found
        // there.
        setupClickListeners();

        applyTextStyle(loginButton, 14, true);
        applyTextStyle(textViewHint, 12, false);
        applyTextStyle(editPhoneText, 12, false);
        applyTextStyle(timerText, 12, false);
        applyMediumFont(codeInput);
        applyTextStyle(rootView.findViewById(R.id.textViewTitle), 14, true);


        // Removing the watcher first means it is attached to this field at most once.
        codeInput.removeTextChangedListener(codeWatcher);
        codeInput.addTextChangedListener(codeWatcher);

        boolean showAutoFill = true;

        try {
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
            // Autofill is skipped when Play services are disabled, invalid or missing; any other
            // result, or an exception, keeps it on.
            showAutoFill = result != ConnectionResult.SERVICE_DISABLED && result != ConnectionResult.SERVICE_INVALID && result != ConnectionResult.SERVICE_MISSING;
        } catch (Exception ignored) {
        }
        if (showAutoFill) {
            // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.
        Task<Void> task = SmsRetriever.getClient(getActivity()).startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failed to start retriever
            }
        });

        // The retriever delivers a matching message as this broadcast. Passing SEND_PERMISSION at
        // registration limits delivery to senders that hold the retriever's permission.
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
            getActivity().registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // unregisterReceiver throws when the receiver was never registered, as when Play
            // services were unusable; the catch covers that case.
            getActivity().unregisterReceiver(smsReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach: **&&**");
        // Stops the ticks at detach; otherwise onFinish would call getResources on a detached
        // fragment, which throws.
        countDownTimer.cancel();


        super.onDetach();
    }

}
