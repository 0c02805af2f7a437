/*
 * A confirm-and-pay bottom sheet made of a title and question, an inflated summary filled by
 * bindCart, a switch that fades one section in or out, and pay and cancel buttons. bindCart has to
 * run first, because it stores the payment token and amount that a pay tap sends. A pay tap asks
 * the repository for payment options, and it goes on to confirmPayment only when the token status
 * is OK and the returned option's provider is Wallet. A confirmed OK payment status hands the
 * server message to the PaymentCompletedListener. setLoading shows a spinner during these calls,
 * and the spinner's visibility also serves as the guard against a second tap.
 */
package app.coupon;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.PaymentOptionObject;
import ir.alvitia.android.model.api.BuyCartOutput;
import ir.alvitia.android.model.api.ConfirmPaymentOutput;
import ir.alvitia.android.model.api.GetPaymentOptionOutput;
import ir.alvitia.ui.ActionBar.BottomSheet;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.ProgressSpinner;

import app.repository.AppRepository;
import app.support.FormatUtils;
import utils.AndroidUtilities;
import utils.StringResources;

public class PaymentBottomSheet extends BottomSheet {
    /**
     * When checked, fades the frame to full opacity over 300 ms; when unchecked, fades it to
     * transparent over 200 ms. Either way, the visibility change waits until the fade ends.
     */
    private void toggleCreditSection(FrameLayout frame, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            frame.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    frame.setVisibility(View.VISIBLE);
                }
            });
        } else {
            frame.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The frame is set to GONE only after the fade finishes, so it keeps its space
                    // while fading out and collapses afterwards.
                    frame.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Dismisses the sheet without making any request.
     */
    private void onCancelClick(View view){
        this.dismiss();
    }

    private void onPayClick(View view){
        // A tap while the spinner is showing returns here, so a tap during a pending request
        // starts nothing new.
        if (payProgress.getVisibility() == View.VISIBLE)
            return;
        setLoading(true);
        AppRepository.getInstance().getPaymentOptions(paymentToken, paymentAmount, true, new LoadListener<GetPaymentOptionOutput>() {
            @Override
            public void onDidLoad(GetPaymentOptionOutput item) {
                // Any token status other than OK goes to the else branch, which shows an error
                // toast and clears loading.
                if (item.token_status == GetPaymentOptionOutput.TokenStatus.OK) {
                    PaymentOptionObject selectedOption = item.payment_option;
                    // Only a Wallet option goes on to confirm; any other ends as an error.
                    if (selectedOption != null) {
                        // A null option, or any provider other than Wallet, falls through to the
                        // shared error toast after this block.
                        if (selectedOption.provider == PaymentOptionObject.Provider.Wallet) {

                            AppRepository.getInstance().confirmPayment(paymentToken, new LoadListener<ConfirmPaymentOutput>() {
                                @Override
                                public void onDidLoad(ConfirmPaymentOutput item) {
                                    // Loading is cleared before the result is checked, so both
                                    // outcomes restore the pay label.
                                    setLoading(false);
                                    if(item != null && item.payment_status == ConfirmPaymentOutput.PaymentStatus.OK){
                                        // completedListener is called directly here, so
                                        // setCompletedListener needs to have run before a payment
                                        // can complete.
                                        completedListener.onPaymentCompleted( item.user_message);
                                    }else{
                                        ToastUtils.showShortToast(getContext(), StringResources.getString(R.string.ErrorTryAgain));
                                    }
                                }

                                @Override
                                public void onError(Exception error) {
                                    ToastUtils.showShortToast(getContext(), StringResources.getString(R.string.ErrorTryAgain));
                                    setLoading(false);
                                }
                            });
                            // Returning here skips the error toast below. That toast is reached
                            // only for a null or non-Wallet option.
                            return;
                        }
                    }
                    ToastUtils.showShortToast(getContext(), StringResources.getString(R.string.ErrorTryAgain));
                    setLoading(false);
                } else {
                    ToastUtils.showShortToast(getContext(), StringResources.getString(R.string.ErrorTryAgain));
                    setLoading(false);
                }
            }

            @Override
            public void onError(Exception error) {
                ToastUtils.showShortToast(getContext(), StringResources.getString(R.string.ErrorTryAgain));
                setLoading(false);
            }
        });
    }

    /**
     * Both are set by bindCart. Until it runs, the token is null and the amount is 0, and those
     * are the values a pay tap would send.
     */
    private String paymentToken;
    private long paymentAmount;
    private final TextView countText;
    private final TextView amountText;
    private final TextView finalAmountText;
    private final TextView descriptionText;
    private final TextView reducedText;
    private final TextView payLabel;
    /**
     * Its visibility is the loading flag that onPayClick checks before starting.
     */
    private final ProgressSpinner payProgress;
    private PaymentCompletedListener completedListener;

    public PaymentBottomSheet(Context context) {
        super(context, true);
        TextView title = ViewFactory.createBlackTextView(context, 14, false);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView message = ViewFactory.createBlackTextView(context, 12, false);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        // The root column holds the title, the message, the inflated summary and then the button
        // row, in that order.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(title, LayoutHelper.createWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 8, 8, 8, 4));
        linearLayout.addView(message, LayoutHelper.createWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 8, 4, 8, 32));
        title.setText("تأیید نهایی");
        message.setText("آیا از نهایی کردن سفارش خود اطمینان دارید؟");

        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View v = inflater.inflate(R.layout.layout_payment_bottom_sheet, null);
        FrameLayout frameLayout = v.findViewById(R.id.frame1);
        countText = v.findViewById(R.id.textCount);
        amountText = v.findViewById(R.id.textAmount);
        finalAmountText = v.findViewById(R.id.textFinalAmount);
        descriptionText = v.findViewById(R.id.textDescription);
        reducedText = v.findViewById(R.id.textReduced);

        // The switch controls only the frame1 section of the inflated layout, through
        // toggleCreditSection.
        Switch creditSwitch = v.findViewById(R.id.creditSwitch);
        creditSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            toggleCreditSection(frameLayout, buttonView, isChecked);
        });

        linearLayout.addView(v, LayoutHelper.createWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 16, 0, 16, 8));

        // Create Buttons
        LinearLayout buttonContainer = new LinearLayout(context);
        buttonContainer.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);

        // Cancel Button
        TextView cancelButton = ViewFactory.createStyledTextView(context, 14, context.getResources().getColor(R.color.colorPrimaryDark), false);
        cancelButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_blue_dark));
        cancelButton.setText("انصراف");
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setOnClickListener(this::onCancelClick);

        // Pay Button
        FrameLayout framePayButton = new FrameLayout(context);
        framePayButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_rectangle_blue_dark));

        payLabel = ViewFactory.createStyledTextView(context, 14, Color.WHITE, false);
        payLabel.setText("پرداخت");
        payLabel.setGravity(Gravity.CENTER);
        framePayButton.addView(payLabel, LayoutHelper.createWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        payProgress = new ProgressSpinner(context);
        payProgress.setProgressColor(Color.WHITE);
        payProgress.setSize(AndroidUtilities.dp(16));
        payProgress.setVisibility(View.GONE);
        framePayButton.addView(payProgress, LayoutHelper.createWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        framePayButton.setOnClickListener(this::onPayClick);


        // Add Buttons to the Container
        buttonContainer.addView(framePayButton, LayoutHelper.createLinearWeighted(0, 40, 1.0f, Gravity.CENTER_HORIZONTAL, 4, 4, 8, 8));
        buttonContainer.addView(cancelButton, LayoutHelper.createLinearWeighted(0, 40, 1.0f, Gravity.CENTER_HORIZONTAL, 8, 4, 4, 8));

        // Add Button Container to the LinearLayout
        linearLayout.addView(buttonContainer, LayoutHelper.create(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Wrapping the column in a FrameLayout makes it the single custom view handed to the
        // sheet.
        FrameLayout layout = new FrameLayout(context);
        layout.addView(linearLayout, LayoutHelper.create(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setCustomView(layout);
    }

    public interface PaymentCompletedListener {
        void onPaymentCompleted(String message);
    }

    /**
     * A null item is ignored and earlier values stay in place. Otherwise item.payment_info is read
     * directly and must be non-null.
     */
    public void bindCart(BuyCartOutput item){
        if(item == null)
            return;

        paymentToken = item.payment_info.payment_token;
        paymentAmount = item.payment_info.payment_amount;

        countText.setText(item.cart_object_count + " عدد");
        // The amount and the final amount are both filled from payment_amount, and the reduced
        // field from reduction_amount, each formatted by formatCredit.
        amountText.setText(FormatUtils.formatCredit(item.payment_info.payment_amount));
        reducedText.setText(FormatUtils.formatCredit(item.payment_info.reduction_amount));
        finalAmountText.setText(FormatUtils.formatCredit(item.payment_info.payment_amount));
        descriptionText.setText(item.payment_info.payment_description);
    }

    public void setCompletedListener(PaymentCompletedListener completedListener) {
        this.completedListener = completedListener;
    }

    /**
     * Swaps the pay label for the spinner; pay taps are ignored while loading.
     */
    public void setLoading(boolean value){
        if(value){
            payLabel.setVisibility(View.GONE);
            payProgress.setVisibility(View.VISIBLE);
        }else{
            payLabel.setVisibility(View.VISIBLE);
            payProgress.setVisibility(View.GONE);
        }
    }
}
