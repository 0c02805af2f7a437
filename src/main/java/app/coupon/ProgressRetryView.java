/*
 * Full-width slot, 48dp tall, that shows either a loading spinner or a retry icon. showProgress
 * and showRetry each clear the frame and build their child afresh. Only the retry state is
 * clickable: a tap reports to the RetryDelegate and switches back to the spinner. showState
 * chooses between the two from a failed flag.
 */
package app.coupon;

import static utils.AndroidUtilities.dp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ir.marketqr.customer.R;
import ir.alvitia.ui.Components.ProgressSpinner;
import ir.alvitia.ui.Components.LayoutHelper;

import theme.ThemeColors;

public class ProgressRetryView extends FrameLayout {
    Context context;
    private RetryDelegate delegate;
    private ProgressSpinner progressView;

    public ProgressRetryView(Context context) {
        super(context);
        this.context = context;
        // Starts in the loading state.
        showProgress();
    }

    public void showProgress() {
        removeAllViews();
        progressView = new ProgressSpinner(context);
        progressView.setSize(dp(32));
        progressView.setProgressColor(ThemeColors.getColor("progressCircle"));
        addView(progressView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Removing the listener makes taps do nothing while loading.
        setOnClickListener(null);
    }

    public void showRetry() {
        removeAllViews();
        FrameLayout retryLayout = new FrameLayout(context);

        retryLayout.setBackground(context.getResources().getDrawable(R.drawable.retry));


        // Places a 24 by 24 retry icon in the center with 4 on each side, sized through
        // LayoutHelper.
        addView(retryLayout,
                LayoutHelper.createFrameWithMargins(24, 24, Gravity.CENTER, 4, 4, 4, 4));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delegate is optional; with none set, a tap still returns to the spinner.
                // Because showProgress runs after onRetry, it replaces any retry state that
                // onRetry sets synchronously.
                if (delegate != null) {
                    delegate.onRetry();
                }
                showProgress();
            }
        });
    }

    /**
     * Shows the retry icon, reporting taps to delegate, after a failed load; else the spinner.
     */
    public void showState(boolean failed, RetryDelegate delegate) {
        if (failed) {
            showRetry();
            // The delegate is stored only on failure, so a later success keeps the previous
            // delegate.
            setDelegate(delegate);
        } else {
            showProgress();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the width exactly from the parent's size and forces the height to 48dp, whatever
        // the parent asks for.
        super.onMeasure(MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY));
    }

    public void setDelegate(RetryDelegate delegate) {
        this.delegate = delegate;
    }

    public interface RetryDelegate {
        void onRetry();
    }
}
