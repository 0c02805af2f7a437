/*
 * Presents a bottom sheet in which an employee picks one of their stores, fetched once from the
 * repository, and reports the pick to a listener. Adapter rows are a header, then either a single
 * loading row or one row per store; rebuildItems recomputes those index ranges whenever loading or
 * the store list changes. The container draws its own rounded background from scrollOffset, which
 * updateHeaderVisibility derives from the first list child after each scroll and layout. That same
 * method fades in an action bar and divider as the list nears the top. A store tap checks that row
 * and calls notifySelectionOnDismiss, which cancels the pending request and forwards the store.
 */
package ir.alvitia.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import network.ApiCall;
import app.coupon.ProgressRetryView;
import io.reactivex.disposables.CompositeDisposable;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.EmployeeStoreObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.GetEmployeeStoresOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.ActionBar.BottomSheet;
import app.repository.AppRepository;
import theme.ThemeColors;
import utils.AndroidUtilities;

import java.util.ArrayList;

public class StorePickerSheet extends BottomSheet {


    public interface OnStoreSelectedListener {
        void onStoreSelected(EmployeeStoreObject store);
    }

    /**
     * Its top padding, set in the container's onMeasure, pushes the first rows down so the sheet
     * opens partway up the screen.
     */
    private RecyclerListView recyclerView;
    private TextView headerText;
    private View dividerView;
    private ActionBar actionBar;
    private Drawable shadowDrawable;

    /**
     * Fades the action bar and divider; kept so a new fade can cancel the one still running.
     */
    private AnimatorSet animator;
    private RectF rect = new RectF();


    private ArrayList<EmployeeStoreObject> stores = new ArrayList<>();

    /**
     * Store shown as checked when rows are bound, matched by store_code; may be null, in which
     * case no row starts checked.
     */
    private EmployeeStoreObject currentStore;
    private OnStoreSelectedListener selectedListener;
    /**
     * Adapter position of the checked row. It starts at 0, which is the header index, until a row
     * matching currentStore is bound or a store is tapped.
     */
    private int selectedPosition;

    /**
     * Y position, in container coordinates, of the sheet's visible top edge; it drives background
     * drawing, outside-tap dismissal and which rows accept clicks.
     */
    private int scrollOffset;

    private Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Repeating shimmer shader whose local matrix is shifted each frame while loading is true.
     */
    private LinearGradient gradient;
    private Matrix gradientMatrix;
    private float gradientOffset;
    private float gradientWidth;
    private boolean loading = false;

    /**
     * Holds the store request so notifySelectionOnDismiss can cancel it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Row index ranges rebuilt by rebuildItems; each is -1 when that kind of row is absent.
     */
    private int storesStartIndex = -1;
    private int storesEndIndex = -1;
    private int loadingIndex = -1;
    private int headerIndex = -1;
    private int itemCount = 0;
    private StoreAdapter adapter;

    /**
     * Builds the container, list, action bar and divider, and starts the store request right away.
     */
    public StorePickerSheet(BaseFragment parentFragment, EmployeeStoreObject currentStore) {
        super(parentFragment.getContext(), true);

        this.currentStore = currentStore;
        Context context = parentFragment.getContext();
        setupGradient();


        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same resource.
        shadowDrawable = context.getResources().getDrawable(R.drawable.sheet_shadow_round).mutate();
        shadowDrawable.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor("dialogBackground"), PorterDuff.Mode.MULTIPLY));

        // Custom container that paints the sheet background itself, because the list above it has
        // a transparent top padding area.
        containerView = new FrameLayout(context) {
            // Set while this view changes its own or the list's padding during measuring, so
            // requestLayout below ignores those calls instead of scheduling another pass.
            private boolean inLayoutPass = false;
            private RectF rect = new RectF();

            @Override
            protected void onDraw(Canvas canvas) {
                int top;
                int dy = AndroidUtilities.dp(13);
                // Background top sits dp(13) above the list's visible top, and the list's
                // translationY is added so the background follows it when the list is moved.
                top = (int) (scrollOffset - backgroundPaddingTop - dy + recyclerView.getTranslationY());
                int y = top + AndroidUtilities.dp(20);
                int height = getMeasuredHeight() + AndroidUtilities.dp(15) + backgroundPaddingTop;
                float radProgress = 1.0f;
                // When the top edge reaches the action bar area, the background is stretched up by
                // diff, and radProgress goes from 1 to 0. For example, with dp equal to px, a 56
                // px bar and top plus padding at 48: progress = 8/17 ≈ 0.47, diff = 39 × 0.47 ≈
                // 18, radProgress ≈ 0.53.
                if (top + backgroundPaddingTop < ActionBar.getCurrentActionBarHeight()) {
                    float toMove = dy + AndroidUtilities.dp(4);
                    float progress = Math.min(1.0f, (ActionBar.getCurrentActionBarHeight() - top - backgroundPaddingTop) / toMove);
                    int diff = (int) ((ActionBar.getCurrentActionBarHeight() - toMove) * progress);
                    top -= diff;
                    y -= diff;
                    height += diff;
                    radProgress = 1.0f - progress;
                }


                // On Lollipop and later the container's top padding equals the status bar height,
                // so the drawn shapes are shifted down by the same amount.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    top += AndroidUtilities.statusBarHeight;
                    y += AndroidUtilities.statusBarHeight;
                }


                shadowDrawable.setBounds(0, top, getMeasuredWidth(), height);
                shadowDrawable.draw(canvas);


                // Redraws the top strip with corners scaled by radProgress, so the rounded corners
                // flatten as the sheet reaches the action bar.
                if (radProgress != 1.0f) {
                    ThemeColors.sharedPaint.setColor(ThemeColors.getColor("dialogBackground"));
                    rect.set(backgroundPaddingLeft, top + backgroundPaddingTop, getMeasuredWidth() - backgroundPaddingLeft, top + backgroundPaddingTop + AndroidUtilities.dp(24));
                    canvas.drawRoundRect(rect, AndroidUtilities.dp(12) * radProgress, AndroidUtilities.dp(12) * radProgress, ThemeColors.sharedPaint);
                }


                // The drag handle is 36 by 4 dp, and its alpha is scaled by radProgress, so it
                // fades out as the corners flatten and is skipped once radProgress is 0.
                if (radProgress != 0) {
                    int w = AndroidUtilities.dp(36);
                    rect.set((getMeasuredWidth() - w) / 2, y, (getMeasuredWidth() + w) / 2, y + AndroidUtilities.dp(4));
                    int handleColor = ThemeColors.getColor("key_sheet_scrollUp");
                    int handleAlpha = Color.alpha(handleColor);
                    ThemeColors.sharedPaint.setColor(handleColor);
                    ThemeColors.sharedPaint.setAlpha((int) (handleAlpha * 1.0f * radProgress));
                    canvas.drawRoundRect(rect, AndroidUtilities.dp(2), AndroidUtilities.dp(2), ThemeColors.sharedPaint);
                }
                int color = ThemeColors.getColor("dialogBackground");
                // Status bar strip uses the background color with each RGB channel scaled by 0.8,
                // and its alpha follows the action bar's alpha, so it appears only together with
                // the bar.
                color = Color.argb((int) (actionBar.getAlpha() * 255), (int) (Color.red(color) * 0.8f), (int) (Color.green(color) * 0.8f), (int) (Color.blue(color) * 0.8f));
                ThemeColors.sharedPaint.setColor(color);
                canvas.drawRect(backgroundPaddingLeft, 0, getMeasuredWidth() - backgroundPaddingLeft, AndroidUtilities.statusBarHeight, ThemeColors.sharedPaint);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // A press above the sheet's top edge, plus a dp(12) margin, dismisses the sheet,
                // but only while the action bar is hidden and a scrollOffset has been computed.
                if (ev.getAction() == MotionEvent.ACTION_DOWN && scrollOffset != 0 && ev.getY() < scrollOffset + AndroidUtilities.dp(12) && actionBar.getAlpha() == 0.0f) {
                    dismiss();
                    return true;
                }
                return super.onInterceptTouchEvent(ev);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // Recomputes scrollOffset after every layout, since the list's top padding may
                // have just changed.
                updateHeaderVisibility(false);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inLayoutPass = true;
                    // Top padding reserves the status bar height, and the flag keeps this padding
                    // change from requesting another layout.
                    setPadding(backgroundPaddingLeft, AndroidUtilities.statusBarHeight, backgroundPaddingLeft, 0);
                    inLayoutPass = false;
                }
                int availableHeight = totalHeight - getPaddingTop();

                ((FrameLayout.LayoutParams) recyclerView.getLayoutParams()).topMargin = ActionBar.getCurrentActionBarHeight();
                ((FrameLayout.LayoutParams) dividerView.getLayoutParams()).topMargin = ActionBar.getCurrentActionBarHeight();

                // Estimated content height uses the measured header text, a 64 dp footer allowance
                // and 50 dp for every adapter row.
                int HeaderTopPadding = AndroidUtilities.dp(15) + AndroidUtilities.statusBarHeight + backgroundPaddingTop;
                headerText.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec - (backgroundPaddingLeft * 2)), MeasureSpec.EXACTLY), heightMeasureSpec);
                HeaderTopPadding += headerText.getMeasuredHeight();

                int FooterPadding = AndroidUtilities.dp(16 * 4);
                int itemCount = adapter.getItemCount();
                int totalContentHeight = HeaderTopPadding + FooterPadding + AndroidUtilities.dp(50) * itemCount;
                // If the content fits, the padding leaves exactly the free space above it, so the
                // list sits at the bottom. If not, it is availableHeight minus three fifths of it,
                // using integer division: for 1000 px that is 1000 − 600 = 400, so the list opens
                // 2/5 of the way down.
                int height = totalContentHeight < availableHeight ? availableHeight - totalContentHeight : availableHeight - (availableHeight / 5 * 3);
                int padding = AndroidUtilities.dp(8) + height;
                // Padding is only reapplied when it differs, and the pinned section offset gets
                // the same amount negated, so both stay in step.
                if (recyclerView.getPaddingTop() != padding) {
                    inLayoutPass = true;
                    recyclerView.setPinnedSectionOffsetY(-padding);
                    recyclerView.setPadding(0, padding, 0, 0);
                    inLayoutPass = false;
                }
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Ignores touches while the sheet is closing.
                if (isDismissing()) {
                    return false;
                }
                return super.onTouchEvent(event);
            }

            @Override
            public void requestLayout() {
                if (inLayoutPass) {
                    return;
                }
                super.requestLayout();
            }
        };
        containerView.setWillNotDraw(false);
        containerView.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0);

        // List that refuses clicks in its transparent top area and animates the shimmer offset
        // while loading.
        recyclerView = new RecyclerListView(context) {
            long lastFrameTime;

            @Override
            protected boolean canSelectChildAt(float x, float y) {
                // Only rows below the sheet's top edge can be selected; on Lollipop and later the
                // status bar padding is added, so taps in the empty space above the sheet do not
                // select rows.
                return y >= scrollOffset + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? AndroidUtilities.statusBarHeight : 0);
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                if (loading) {
                    // Calculate dt
                    long newFrameTime = SystemClock.elapsedRealtime();
                    // On the first frame lastFrameTime is 0, so the gap is huge. Any gap over 17
                    // ms is replaced by 16, so the shimmer never jumps after a pause.
                    long deltaTime = Math.abs(lastFrameTime - newFrameTime);
                    if (deltaTime > 17) {
                        deltaTime = 16;
                    }
                    lastFrameTime = newFrameTime;

                    // Update gradient
                    gradientOffset += deltaTime * gradientWidth / 1800;
                    // The offset grows by gradientWidth/1800 per millisecond, so a 16 ms frame
                    // moves it about 4.4 dp when gradientWidth is 500 dp. It wraps once it reaches
                    // twice the width.
                    while (gradientOffset >= gradientWidth * 2) {
                        gradientOffset -= gradientWidth * 2;
                    }
                    gradientMatrix.setTranslate(gradientOffset, 0);
                    gradient.setLocalMatrix(gradientMatrix);

                    // Invalidating both the items and the list keeps frames coming for as long as
                    // loading stays true.
                    invalidateItems();

                    // Invalidate view
                    invalidate();
                }
                super.dispatchDraw(canvas);
            }

        };
        // Without this, rows would not be drawn inside the large top padding that holds the empty
        // area above the sheet.
        recyclerView.setClipToPadding(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setSectionsType(2);
        containerView.addView(recyclerView, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT));

        adapter = new StoreAdapter(context);
        recyclerView.setAdapter(adapter);
        // The lambda captures parentFragment so a click can check that the fragment still has a
        // context.
        recyclerView.setOnItemClickListener((view, position) -> onStoreClicked(parentFragment, view, position));
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling stops while the sheet's top is near the action bar, and the list
                // can still scroll down, it snaps the header row to dp(7) from the list top, so
                // the sheet is never left half under the bar.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int dy = AndroidUtilities.dp(13);
                    if (scrollOffset - BottomSheet.backgroundPaddingTop - dy + BottomSheet.backgroundPaddingTop < ActionBar.getCurrentActionBarHeight() && StorePickerSheet.this.recyclerView.canScrollVertically(1)) {
                        RecyclerListView.RecyclerViewHolder holder = (RecyclerListView.RecyclerViewHolder) StorePickerSheet.this.recyclerView.findViewHolderForAdapterPosition(0);
                        if (holder != null && holder.itemView.getTop() > AndroidUtilities.dp(7)) {
                            StorePickerSheet.this.recyclerView.smoothScrollBy(0, holder.itemView.getTop() - AndroidUtilities.dp(7));
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (StorePickerSheet.this.recyclerView.getChildCount() <= 0) {
                    return;
                }
                // scrollOffset and the action bar state follow every scroll.
                updateHeaderVisibility(true);
            }
        });

        // The adapter exists by now, so notifyDataSetChanged reaches it. headerText is only read
        // later, in onCreateViewHolder for the header row.
        rebuildItems();
        loadStores();

        headerText = ViewFactory.createStyledTextView(context, 14, Color.BLACK, true);
        headerText.setGravity(Gravity.CENTER);
        headerText.setText(R.string.ChooseYourStore);

        // Overridden so that each alpha step of the fade also redraws the container, whose status
        // bar strip depends on that alpha.
        actionBar = new ActionBar(context) {
            @Override
            public void setAlpha(float alpha) {
                super.setAlpha(alpha);
                containerView.invalidate();
            }
        };
        actionBar.setBackgroundColor(ThemeColors.getColor("dialogBackground"));
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setItemsColor(ThemeColors.getColor("dialogTextBlack"), false);
        actionBar.setItemsBackgroundColor(ThemeColors.getColor("dialogButtonSelector"), false);
        actionBar.setTitleColor(ThemeColors.getColor("dialogTextBlack"));
        actionBar.setSubtitleColor(ThemeColors.getColor("player_actionBarSubtitle"));
        actionBar.setOccupyStatusBar(false);
        // Starts hidden; updateHeaderVisibility fades it in once the list reaches the top.
        actionBar.setAlpha(0.0f);
        containerView.addView(actionBar, LayoutHelper.createFrameParams(-1, -2));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                // An item id of -1 is the back button here; it closes the sheet.
                if (id == -1) {
                    dismiss();
                }
            }
        });


        dividerView = new View(context);
        dividerView.setAlpha(0.0f);
        dividerView.setBackgroundColor(ThemeColors.getColor("dialogShadowLine"));
        // One pixel high line under the action bar, faded in along with the bar.
        containerView.addView(dividerView, LayoutHelper.createFrameParams(-1, 1.0f));
    }

    /**
     * Runs only when no request is in progress. The loading flag is set before rebuildItems, so
     * the list shows the header and the loading row until the listener clears the flag.
     */
    private void loadStores() {
        if (loading) return;
        loading = true;

        rebuildItems();

        ApiCall<MessengerOutput<GetEmployeeStoresOutput>> task = AppRepository.getInstance()
                .getEmployeeStores(
                        new LoadListener<GetEmployeeStoresOutput>() {
                            @Override
                            public void onDidLoad(GetEmployeeStoresOutput res) {
                                loading = false;
                                // Results are appended to stores, not swapped in; an empty or null
                                // list leaves stores unchanged, so only the header row remains.
                                if (res.employee_stores != null && !res.employee_stores.isEmpty())
                                    stores.addAll(res.employee_stores);
                                rebuildItems();
                            }

                            @Override
                            public void onError(Exception e) {
                                // After an error, loading is cleared and the rebuilt list holds
                                // just the header row; nothing here starts the request again.
                                loading = false;
                                rebuildItems();
                            }
                        }
                );
        // Kept so the request can be cancelled when a store is picked.
        if (task != null) disposables.add(task);
    }

    private void onStoreClicked(BaseFragment parentFragment, View view, int position) {
        if (parentFragment.getContext() == null) {
            return;
        }
        // Only store rows respond. Tapping the row already at selectedPosition does nothing, so
        // picking the current store does not report it again.
        if (position >= storesStartIndex && position <= storesEndIndex) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                View v = holder.itemView;
                if (v instanceof StoreItemView) {
                    StoreItemView storeItemView = (StoreItemView) v;

                    if (selectedPosition != position) {
                        storeItemView.setChecked(true);
                        // The previous row is unchecked only if its view holder is still attached;
                        // a row that has scrolled away gets its checked state again when it is
                        // next bound.
                        RecyclerView.ViewHolder previousHolder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                        if (previousHolder != null) {
                            View vi = previousHolder.itemView;
                            if (vi instanceof StoreItemView) {
                                ((StoreItemView) vi).setChecked(false);
                            }
                        }
                        selectedPosition = position;
                        // Reports the pick right away through the listener.
                        notifySelectionOnDismiss();
                    }
                }
            }
        }
    }

    /**
     * Derives scrollOffset from the first visible child and shows the action bar once the list
     * reaches the top. With no children, the list's top padding is used instead.
     */
    private void updateHeaderVisibility(boolean diff) {
        if (recyclerView.getChildCount() <= 0) {
            scrollOffset = recyclerView.getPaddingTop();
            containerView.invalidate();
            return;
        }
        View child = recyclerView.getChildAt(0);
        RecyclerListView.RecyclerViewHolder holder = (RecyclerListView.RecyclerViewHolder) recyclerView.findContainingViewHolder(child);
        int top = child.getTop();
        // The real top is kept only while the header row, at position 0, is the first child and
        // sits at least dp(7) down; otherwise the list has scrolled past it and top is fixed at
        // dp(7).
        if (top >= AndroidUtilities.dp(7) && holder != null && holder.getAdapterPosition() == 0) {
        } else {
            top = AndroidUtilities.dp(7);
        }
        boolean show = top <= AndroidUtilities.dp(12);
        // The action bar's tag records whether it is shown (1) or hidden (null), so a fade only
        // starts when that state changes, not on every scroll.
        if (show && this.actionBar.getTag() == null || !show && this.actionBar.getTag() != null) {
            this.actionBar.setTag(show ? 1 : null);
            if (this.animator != null) {
                this.animator.cancel();
                this.animator = null;
            }
            this.animator = new AnimatorSet();
            this.animator.setDuration(180L);
            this.animator.playTogether(ObjectAnimator.ofFloat(this.actionBar, View.ALPHA, show ? 1.0f : 0.0f), ObjectAnimator.ofFloat(this.dividerView, View.ALPHA, show ? 1.0f : 0.0f));
            this.animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Clears the field when a fade is cancelled so a later call does not cancel it
                    // again.
                    animator = null;
                }
            });
            this.animator.start();
        }
        // Converts the child's top into container coordinates, since the list sits below the
        // action bar margin. For example, top 300 px and margin 56 px give 300 + 56 − dp(11),
        // which is 345 when dp equals px.
        top += ((FrameLayout.LayoutParams) recyclerView.getLayoutParams()).topMargin;
        top -= AndroidUtilities.dp(11);
        if (scrollOffset != top) {
            scrollOffset = top;
            containerView.invalidate();
        }
    }

    private void setupGradient() {
        if (gradientPaint == null) return;

        int backgroundColor = ThemeColors.getColor("dialogBackground");
        int grayColor = ThemeColors.getColor("dialogBackgroundGray");
        // The shimmer runs from gray to the gray and background mix and back to gray within the
        // first 36% of each 500 dp tile, then stays gray. REPEAT tiles this pattern across the
        // row.
        int averageColor = AndroidUtilities.mixColors(grayColor, backgroundColor);

        gradientPaint.setColor(grayColor);

        gradientWidth = AndroidUtilities.dp(500);
        gradient = new LinearGradient(
                0, 0,
                gradientWidth, 0,
                new int[]{grayColor, averageColor, grayColor},
                new float[]{
                        0.00f,
                        0.18f,
                        0.36f
                },
                Shader.TileMode.REPEAT
        );

        gradientPaint.setShader(gradient);
        gradientMatrix = new Matrix();
        gradient.setLocalMatrix(gradientMatrix);
    }

    public void setOnStoreSelectedListener(OnStoreSelectedListener listener) {
        selectedListener = listener;
    }

    /**
     * Lays out the rows in order: the header always at 0, then one loading row while loading, or
     * otherwise the stores. With three stores, storesStartIndex is 1, storesEndIndex is 4 (one
     * past the last store) and itemCount is 4.
     */
    public void rebuildItems() {
        headerIndex = -1;
        storesEndIndex = -1;
        storesStartIndex = -1;
        loadingIndex = -1;
        itemCount = 0;

        headerIndex = itemCount++;

        if (loading) {
            loadingIndex = itemCount++;
        } else {
            int count = stores.size();
            if (count > 0) {
                storesStartIndex = itemCount;
                itemCount += count;
                storesEndIndex = itemCount;
            }
        }

        // The adapter is null on the first call in the constructor only if rebuildItems runs
        // before the adapter is assigned; here the guard skips the notify in that case.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void notifySelectionOnDismiss() {
        // Disposing first cancels a store request that is still pending, so its listener does not
        // rebuild the list after the pick.
        disposables.dispose();

        if (selectedListener != null) {
            int idx = selectedPosition - storesStartIndex;
            // Maps the adapter position back to a stores index by subtracting storesStartIndex.
            // The listener is called only for positions from storesStartIndex up to, but not
            // including, storesEndIndex.
            if (selectedPosition >= storesStartIndex && selectedPosition < storesEndIndex) {
                EmployeeStoreObject store = stores.get(idx);
                selectedListener.onStoreSelected(store);
            }
        }
        super.notifySelectionOnDismiss();
    }


    /**
     * Adapter that reads the row ranges and the stores list from the enclosing sheet rather than
     * from its own fields.
     */
    private class StoreAdapter extends RecyclerListView.RecyclerAdapter {

        private final Context context;
        private final ArrayList<EmployeeStoreObject> items = new ArrayList<>();
        private final CompositeDisposable disposables = new CompositeDisposable();

        public StoreAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Shares the count computed by rebuildItems, so rebuildItems must run before any
            // notify.
            return itemCount;
        }


        @Override
        public int getItemViewType(int i) {
            // Store rows are checked first. Type 1 is the header, 2 the loading row, and -1 any
            // other position.
            if (i >= storesStartIndex && i <= storesEndIndex) {
                return 0;
            } else if (i == headerIndex) {
                return 1;
            } else if (i == loadingIndex) {
                return 2;
            }
            return -1; // ERROR
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            int type = holder.getItemViewType();
            if (type == 0) {
                StoreItemView storeItemView = (StoreItemView) holder.itemView;
                // Position i maps to stores index i − storesStartIndex; only type 0 rows are
                // bound, as the header and loading views carry no data.
                EmployeeStoreObject store = stores.get(i - storesStartIndex);
                storeItemView.bind(store);

                if (currentStore == null) {
                    storeItemView.setChecked(false);
                } else if (currentStore.store_code.equals(store.store_code)) {
                    // Binding the row of the current store records its position, so the first tap
                    // on another store can uncheck it.
                    selectedPosition = holder.getAdapterPosition();
                    storeItemView.setChecked(true);
                } else {
                    storeItemView.setChecked(false);
                }
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View view;
            switch (type) {
                case 1:
                    // Only one header view instance exists, so it is detached from any earlier
                    // parent before reuse; Android does not allow a view to be added to a second
                    // parent.
                    if (headerText.getParent() != null) {
                        ((ViewGroup) headerText.getParent()).removeView(headerText);
                    }
                    view = headerText;
                    break;
                case 2:
                    view = new ProgressRetryView(context);
                    break;
                case 0:
                default:
                    view = new StoreItemView(context);
                    break;
            }
            ViewGroup.MarginLayoutParams params;
            // Header and loading rows get a fixed 68 dp height, and store rows wrap their content.
            // Every row gets 16 dp side margins and 4 dp vertical margins.
            if (type != 0) {
                params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(68));
            } else {
                params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
            view.setLayoutParams(params);
            return new RecyclerListView.RecyclerViewHolder(view);
        }

        @Override
        public boolean isFullSpan(RecyclerView.ViewHolder holder) {
            return isStoreIndex(holder.getAdapterPosition());
        }

        public boolean isStoreIndex(int i) {
            return i >= storesStartIndex && i <= storesEndIndex;
        }

    }

    /**
     * Right-aligned row showing a store's name above its address, with a radio button on the
     * right.
     */
    private class StoreItemView extends FrameLayout {

        private RadioButton radioButton;
        private final TextView addressText;
        private final TextView nameText;

        public StoreItemView(Context context) {
            super(context);

            setBackgroundResource(R.drawable.bg_round_stroke_grey);

            radioButton = new RadioButton(context);
            // Not clickable, so taps reach the list's item click listener, which sets the checked
            // state itself.
            radioButton.setClickable(false);
            addView(radioButton, LayoutHelper.createFrame(-2, -1, Gravity.RIGHT | Gravity.TOP));

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.RIGHT);

            nameText = ViewFactory.createBlackTextView(context, 12, true);
            nameText.setGravity(Gravity.RIGHT);
            layout.addView(nameText, LayoutHelper.createFrame(-1, -2, Gravity.CENTER));

            addressText = ViewFactory.createGrayTextView(context, 10, false);
            addressText.setGravity(Gravity.RIGHT);
            layout.addView(addressText, LayoutHelper.createFrameParamsWithMargins(-1, -2, Gravity.CENTER, 0, 8, 0, 0));

            // The 46 margin on the right keeps the text column clear of the radio button.
            addView(layout, LayoutHelper.createFrameParamsWithMargins(-1, -1, Gravity.RIGHT | Gravity.TOP, 0, 0, 46, 0));
            setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        }

        /**
         * Switches the radio button, the row's stroke background and both text colors: a fixed
         * color when checked, theme colors when unchecked.
         */
        public void setChecked(boolean checked) {
            radioButton.setChecked(checked);
            if (checked) {
                setBackgroundResource(R.drawable.bg_round_stroke_blue);
                nameText.setTextColor(Color.parseColor("#2F6FB6"));
                addressText.setTextColor(Color.parseColor("#2F6FB6"));

            } else {
                setBackgroundResource(R.drawable.bg_round_stroke_grey);
                nameText.setTextColor(ThemeColors.getColor("dialogTextBlack"));
                addressText.setTextColor(ThemeColors.getColor("dialogTextGray3"));
            }
        }

        public void bind(EmployeeStoreObject store) {
            // A null store leaves the row showing whatever it showed before.
            if (store == null) return;
            nameText.setText(store.name);
            addressText.setText(store.address);
        }
    }

}
