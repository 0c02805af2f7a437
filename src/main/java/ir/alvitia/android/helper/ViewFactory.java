package ir.alvitia.android.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.marketqr.customer.R;
import ir.alvitia.android.model.EmployeeStoreObject;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.SingleLineTextView;
import ir.alvitia.ui.Components.LayoutHelper;

import utils.AndroidUtilities;
import utils.StringResources;
import app.repository.AppRepository;
import app.support.FormatUtils;
import theme.ThemeColors;
import app.coupon.SellerCardView;

/**
 * Helper class for creating common Android views with consistent styling.
 * 
 * This factory class provides static methods to create various UI components including:
 * - TextViews and CheckBoxes with the app fonts and colors
 * - EditTexts with rounded border backgrounds
 * - Placeholders and simple content views with action buttons
 * - A store selector and an action bar logo header
 */
public class ViewFactory {

    /**
     * Adds a separator watcher with comma as the default separator.
     * Automatically formats the text as the user types, adding separators
     * at appropriate positions (typically thousands separators in numbers).
     * 
     * @param editText The EditText to add the watcher to
     */
    public static void addSeparatorFormatter(EditText editText) {
        // Comma is the default separator. Input containing other separators is passed to
        // FormatUtils unchanged.
        addSeparatorWatcher(editText, ",");
    }
    /**
     * Adds a TextWatcher to an EditText that automatically formats the text by inserting separators.
     * The separator is inserted at the appropriate cursor position while the user is typing.
     * 
     * @param edt       The EditText to add the watcher to
     * @param separator The separator string to insert (e.g., "," for thousands separator in numbers)
     */
    public static void addSeparatorWatcher(final EditText edt, final CharSequence separator) {
        // Each call adds a new watcher, so calling this twice on one EditText formats every edit
        // twice.
        edt.addTextChangedListener(new TextWatcher() {
            CharSequence lastText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The guard skips the callback fired by our own setText, whose text equals
                // lastText, so only user edits are reformatted.
                if (!s.toString().equals(lastText)) {
                    // Cursor position before reformatting: after an insertion (before == 0) it
                    // sits one past start, otherwise at start. With pasted text of several
                    // characters, start + 1 undercounts by the rest of the paste.
                    int lastCurs = 0;
                    if (before == 0) {
                        lastCurs = start + 1;
                    } else {
                        lastCurs = start;
                    }
                    // Detach this watcher before setText so the rewrite does not re-enter
                    // onTextChanged and recurse; it is re-attached once the cursor has been
                    // placed.
                    edt.removeTextChangedListener(this);
                    // Existing separators are stripped first so formatting always starts from the
                    // raw digits; without this, old separators would be counted as characters and
                    // regrouped.
                    String value = FormatUtils.groupDigits(s.toString().replace(separator, ""), separator);
                    // Record the formatted text before setText so the equality guard recognises it
                    // if the callback fires again.
                    lastText = value;
                    edt.setText(value);
                    // Shift the cursor by the change in length from reformatting. For example,
                    // typing the fourth digit turns "123" into "1234", which formats to "1,234":
                    // the length goes from 4 to 5, so a cursor at 4 moves to 5.
                    int newCursor = lastCurs + (value.length() - s.length());
                    // Clamp the cursor to [0, value.length()]. setSelection throws
                    // IndexOutOfBoundsException outside that range, for example when a deletion
                    // shortens the text by more than the cursor offset.
                    newCursor = newCursor < 0 ? 0 : newCursor;
                    newCursor = newCursor > value.length() ? value.length() : newCursor;
                    edt.setSelection(newCursor);
                    edt.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Interface for handling action callbacks when buttons or cards are clicked.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * Interface for handling dual button click events.
     */
    public interface DualClickListener {
        void onFirstClick(View view);

        void onSecondClick(View view);
    }

    /**
     * Creates a success view with green check icon, title text, and action button.
     * Displays a success message with customizable button text and click callback.
     *
     * @param context The context to use for creating views
     * @param buttonText The text to display on the action button
     * @param listener Click listener for the action button
     * @return A ViewGroup containing the success message UI
     */
    public static ViewGroup createSuccessView(Context context, String buttonText, ActionCallback listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        // Create check icon
        ImageView iconView = new ImageView(context);
        ImageLoader.loadResourceFitCenter(context, iconView, R.drawable.ic_done_green);

        // The icon is 44x44 in LayoutHelper units, with a 25 top margin that separates it from the
        // container edge.
        layout.addView(iconView, LayoutHelper.createFrameWithMargins(44, 44, Gravity.CENTER, 0, 25, 0, 0));

        // Create title text
        TextView titleText = createBlackTextView(context, 14, true);
        // The title text is fixed, unlike createResultView, which takes the title as a parameter.
        titleText.setText("با موفقیت ثبت شد");
        layout.addView(titleText, LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 12, 0, 0));

        // Create action button
        TextView actionButton = createStyledTextView(context, 14,
                context.getResources().getColor(R.color.colorPrimaryDark), false);
        // The bordered blue background pairs with the colorPrimaryDark text. All three
        // single-button cards use the same button style.
        actionButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_blue_dark));
        actionButton.setText(buttonText);
        actionButton.setGravity(Gravity.CENTER);
        // Only vertical padding is set. The width comes from MATCH_PARENT with 16 side margins.
        actionButton.setPadding(0, AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16));
        // A null listener makes the button do nothing.
        actionButton.setOnClickListener((view) -> notifySuccessClick(listener, view));

        layout.addView(actionButton, LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER, 16, 38, 16, 0));

        FrameLayout container = new FrameLayout(context);
        // The column is wrapped in a FrameLayout so callers get a ViewGroup whose content height
        // wraps while the width fills the parent.
        container.addView(layout, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return container;
    }

    /**
     * Creates an action card with customizable content and a single action button.
     * Displays a card with a secondary view (e.g., input field) and a styled action button.
     *
     * @param context The context to use for creating views
     * @param cardText The text to display in the card header
     * @param buttonText The text to display on the action button
     * @param attachedView The view to display below the card text (e.g., input field)
     * @param listener Click listener for the action button
     * @return A ViewGroup containing the action card UI
     */
    public static ViewGroup createActionCard(Context context, String cardText, String buttonText,
                                             View attachedView, ActionCallback listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        // Create title text
        TextView titleText = createBlackTextView(context, 14, true);
        titleText.setText(cardText);
        layout.addView(titleText, LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 12, 0, 0));

        // Add attached view if provided
        if (attachedView != null) {
            layout.addView(attachedView, LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER, 16, 0, 16, 8));
        }

        // Create action button
        TextView actionButton = createStyledTextView(context, 14,
                context.getResources().getColor(R.color.colorPrimaryDark), false);
        actionButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_blue_dark));
        actionButton.setText(buttonText);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setPadding(0, AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16));
        actionButton.setOnClickListener((view) -> notifyCardClick(listener, view));

        layout.addView(actionButton, LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER, 16, 38, 16, 0));

        FrameLayout container = new FrameLayout(context);
        container.addView(layout, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return container;
    }

    /**
     * Creates a result view with green check icon, custom title text, and action button.
     *
     * @param context The context to use for creating views
     * @param titleText The title text to display below the icon
     * @param buttonText The text to display on the action button
     * @param listener Click listener for the action button
     * @return A ViewGroup containing the result UI
     */
    public static ViewGroup createResultView(Context context, String titleText, String buttonText, ActionCallback listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        // Create check icon
        ImageView iconView = new ImageView(context);
        ImageLoader.loadResourceFitCenter(context, iconView, R.drawable.ic_done_green);

        layout.addView(iconView, LayoutHelper.createFrameWithMargins(44, 44, Gravity.CENTER, 0, 25, 0, 0));

        // Create title text
        TextView title = createBlackTextView(context, 14, true);
        title.setText(titleText);
        layout.addView(title, LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER, 0, 12, 0, 0));

        // Create action button
        TextView actionButton = createStyledTextView(context, 14,
                context.getResources().getColor(R.color.colorPrimaryDark), false);
        actionButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_blue_dark));
        actionButton.setText(buttonText);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setPadding(0, AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16));
        actionButton.setOnClickListener((view) -> notifyResultClick(listener, view));

        layout.addView(actionButton, LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER, 16, 38, 16, 0));

        FrameLayout container = new FrameLayout(context);
        container.addView(layout, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return container;
    }

    /**
     * Creates a dual button card with two action buttons displayed side by side.
     * Provides a card with two buttons with customizable colors and text.
     *
     * @param context The context to use for creating views
     * @param cardText The text to display in the card header
     * @param secondaryText Optional secondary text below the card text
     * @param firstButtonText Text for the first button (styled with blue border)
     * @param secondButtonText Text for the second button (styled with blue background)
     * @param attachedView The view to display between the text and buttons
     * @param listener Click listener for both dual-action callbacks
     * @return A ViewGroup containing the dual button card UI
     */
    public static ViewGroup createDualButtonCard(Context context, String cardText, String secondaryText,
                                                 String firstButtonText, String secondButtonText,
                                                 View attachedView, DualClickListener listener) {

        // Create header text views

        TextView headerTextView = createBlackTextView(context, 14, false);
        headerTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView subHeaderTextView = createBlackTextView(context, 12, false);
        subHeaderTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(headerTextView, LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 8, 8, 8, 4));
        mainLayout.addView(subHeaderTextView, LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 8, 4, 8, 24));

        headerTextView.setText(cardText);
        // A null secondaryText hides the subheader with GONE, so its 24 dp bottom margin takes no
        // space either. An empty string still shows it with its margins.
        if (secondaryText != null) {
            subHeaderTextView.setText(secondaryText);
        } else {
            subHeaderTextView.setVisibility(View.GONE);
        }

        // Add attached view if provided
        if (attachedView != null) {
            mainLayout.addView(attachedView, LayoutHelper.createFrameWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER, 16, 0, 16, 8));
        }

        // Create button container
        LinearLayout buttonLayout = new LinearLayout(context);
        // The 8 dp padding adds to the buttons' 8 dp outer margins, so each button sits 16 dp from
        // the card edge.
        buttonLayout.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView firstButton = createStyledTextView(context, 14,
                context.getResources().getColor(R.color.colorPrimaryDark), false);
        firstButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_blue_dark));
        firstButton.setText(firstButtonText);
        firstButton.setGravity(Gravity.CENTER);
        // The listener may be null, and then clicks do nothing instead of throwing.
        firstButton.setOnClickListener((view) -> {
            if (listener == null) {
                return;
            }
            listener.onFirstClick(view);
        });

        // The white text contrasts with the filled blue background set below, while the first
        // button uses a bordered style.
        TextView secondButton = createStyledTextView(context, 14, Color.WHITE, false);
        secondButton.setText(secondButtonText);
        secondButton.setGravity(Gravity.CENTER);
        secondButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_rectangle_blue_dark));
        secondButton.setOnClickListener((view) -> {
            if (listener == null) {
                return;
            }
            listener.onSecondClick(view);
        });

        // Add buttons to layout
        buttonLayout.addView(secondButton, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, 40, 1.0f,
                Gravity.CENTER_HORIZONTAL, 8, 4, 4, 8));
        // The first button gets the mirrored margins (4 inside, 8 outside) so both sides look the
        // same.
        buttonLayout.addView(firstButton, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, 40, 1.0f,
                Gravity.CENTER_HORIZONTAL, 4, 4, 8, 8));

        // Add button container to main layout
        mainLayout.addView(buttonLayout, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout container = new FrameLayout(context);
        container.addView(mainLayout, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return container;
    }

    /**
     * Utility method to notify success click callback.
     */
    private static void notifySuccessClick(ActionCallback listener, View view) {
        if (listener == null) {
            return;
        }
        listener.onAction();
    }

    /**
     * Utility method to notify card click callback.
     */
    private static void notifyCardClick(ActionCallback listener, View view) {
        if (listener == null) {
            return;
        }
        listener.onAction();
    }

    /**
     * Utility method to notify result click callback.
     */
    private static void notifyResultClick(ActionCallback listener, View view) {
        if (listener == null) {
            return;
        }
        listener.onAction();
    }

    /**
     * Loads a drawable from resources and scales it to specified dimensions.
     * Resizes the drawable to the specified dp size if size is provided,
     * otherwise uses the drawable's intrinsic dimensions.
     * 
     * @param context Context for accessing resources
     * @param drawableId Resource ID of the drawable to load
     * @param sizeInDp Desired size in dp (pass 0 or less to use intrinsic size)
     * @return Scaled drawable with bounds set
     */
    public static Drawable loadScaledDrawable(Context context, int drawableId, int sizeInDp) {
        Drawable drawable = context.getResources().getDrawable(drawableId);

        // A sizeInDp of 0 or less uses the intrinsic size. Drawables with no intrinsic size, such
        // as solid colors, report -1, which gives empty or negative bounds.
        if (sizeInDp > 0) {
            // The value is converted from dp to pixels. For example, 20 dp becomes 60 px at 3x
            // density, and width and height are always equal.
            drawable.setBounds(0, 0, AndroidUtilities.dp(sizeInDp),
                    AndroidUtilities.dp(sizeInDp));
        } else {
            int intrinsicHeight = drawable.getIntrinsicHeight();

            int intrinsicWidth = drawable.getIntrinsicWidth();

            drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        }

        return drawable;
    }

    /**
     * Creates an EditText with black rounded border styling.
     * Uses drawable resource for border styling.
     * 
     * @param context Context for creating the EditText
     * @return Configured EditText with black border background
     */
    public static EditText createBlackBorderEditText(Context context) {
        EditText editText = new EditText(context);
        editText.setBackgroundResource(R.drawable.shape_coupon_rounded_border_black);
        return editText;
    }

    /**
     * Creates an EditText with gray rounded border styling.
     * Uses drawable resource for border styling and medium font.
     * 
     * @param context Context for creating the EditText
     * @return Configured EditText with gray border background and medium font
     */
    public static EditText createGrayBorderEditText(Context context) {
        EditText editText = new EditText(context);
        editText.setBackgroundResource(R.drawable.shape_coupon_rounded_border_gray);
        // Set medium font from assets
        editText.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
        return editText;
    }



    /**
     * Creates a placeholder view with gray styled text and hidden visibility.
     * Typically used for empty states in lists where no data is available.
     * 
     * @param context Context for creating the TextView
     * @param s Placeholder text to display
     * @return Configured TextView that is initially GONE
     */
    public static View createPlaceholder(Context context, String s) {
        return createPlaceholderWithIcon(context, s, -1);
    }

    /**
     * Creates a placeholder view with gray styled text, an optional icon above the text,
     * and hidden visibility. Typically used for empty states in lists where no data is available.
     * 
     * @param context Context for creating the TextView
     * @param s Placeholder text to display
     * @param iconRes Drawable resource ID for icon to display above text (use -1 for no icon)
     * @return Configured TextView that is initially GONE
     */
    public static View createPlaceholderWithIcon(Context context, String s, int iconRes) {
        // Null or empty text falls back to the default "none available" message, so the
        // placeholder never renders blank.
        String  placeholder = s != null && !s.isEmpty() ? s : "موردی موجود نیست";
        TextView placeholderTextView = createGrayTextView(context, 14, false);
        placeholderTextView.setText(placeholder);
        placeholderTextView.setGravity(Gravity.CENTER);
        // Placeholders start GONE. Callers must make them visible when their list is empty.
        placeholderTextView.setVisibility(View.GONE);

        // Use -1 to mean "no icon". A resource ID of 0 is not excluded here and would reach
        // loadScaledDrawable.
        if (iconRes != -1) {
            // Icon failures are swallowed so that a bad resource ID still leaves a usable text
            // placeholder.
            try {
                // A 20 dp square is set through setBounds, which setCompoundDrawables needs
                // because it does not measure the drawable itself.
                Drawable icon = loadScaledDrawable(context, iconRes, 20);
                placeholderTextView.setCompoundDrawables(null, icon, null, null);
                placeholderTextView.setCompoundDrawablePadding(AndroidUtilities.dp(8));
            } catch (Exception e) {
                // If icon loading fails, just proceed without icon
            }
        }

        return placeholderTextView;
    }



    /**
     * Creates a store selector view for choosing a store.
     * Uses SellerCardView for displaying the currently selected store.
     * 
     * @param context Context for creating the view
     * @return Configured SellerCardView for store selection
     */
    public static SellerCardView createStoreSelector(Context context) {
        SellerCardView storeSelector = new SellerCardView(context);
        EmployeeStoreObject currentStore = AppRepository.getInstance().getCurrentStore();
        // With no current store, the selector is returned without a store set and shows whatever
        // SellerCardView displays by default.
        if (currentStore != null)
            storeSelector.setStore(currentStore);
        return storeSelector;
    }

    /**
     * Creates a CheckBox with specified styling.
     * 
     * @param context Context for creating the CheckBox
     * @param textSize Text size in sp
     * @param textColor Text color
     * @param isBold Whether text should be bold
     * @return Configured CheckBox
     */
    public static CheckBox createCheckBox(Context context, int textSize, int textColor, boolean isBold) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setTextColor(textColor);
        checkBox.setTextSize(textSize);
        if (isBold) {
            checkBox.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_bold.ttf"));
        } else {
            checkBox.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
        }
        return checkBox;
    }

    /**
     * Creates a SingleLineTextView with specified styling.
     * 
     * @param context Context for creating the view
     * @param textSize Text size in sp
     * @param textColor Text color
     * @param isBold Whether text should be bold
     * @return Configured SingleLineTextView
     */
    public static SingleLineTextView createSingleLineTextView(Context context, int textSize, int textColor, boolean isBold) {
        SingleLineTextView textView = new SingleLineTextView(context);
        textView.setTextColor(textColor);
        textView.setTextSize(textSize);
        if (isBold) {
            textView.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_bold.ttf"));
        } else {
            textView.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
        }
        return textView;
    }

    /**
     * Creates a black-themed SingleLineTextView
     * 
     * @param context Context for creating the view
     * @param textSize Text size in sp
     * @param isBold Whether text should be bold
     * @return Configured SingleLineTextView with black theme
     */
    public static SingleLineTextView createBlackSingleLineTextView(Context context, int textSize, boolean isBold) {
        // The color is read from ThemeColors when the view is created, so a later theme change
        // does not recolor existing labels.
        return createSingleLineTextView(context, textSize, ThemeColors.getColor("dialogTextBlack"), isBold);
    }



    /**
     * Creates a gray-themed SingleLineTextView
     * 
     * @param context Context for creating the view
     * @param textSize Text size in sp
     * @param isBold Whether text should be bold
     * @return Configured SingleLineTextView with gray theme
     */
    public static SingleLineTextView createGraySingleLineTextView(Context context, int textSize, boolean isBold) {
        return createSingleLineTextView(context, textSize, ThemeColors.getColor("dialogTextGray2"), isBold);
    }

    /**
     * Creates a TextView with specified styling.
     * 
     * @param context Context for creating the TextView
     * @param textSize Text size in sp
     * @param textColor Text color
     * @param isBold Whether text should be bold
     * @return Configured TextView
     */
    public static TextView createStyledTextView(Context context, int textSize, int textColor, boolean isBold) {
        TextView textView = new TextView(context);
        textView.setTextColor(textColor);
        textView.setTextSize(textSize);
        // The weight comes only from the font file: bold uses the bold asset and everything else
        // uses medium. No synthetic bold style is applied.
        if (isBold) {
            textView.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_bold.ttf"));
        } else {
            textView.setTypeface(AndroidUtilities.getTypeface("fonts/iransans_medium.ttf"));
        }
        return textView;
    }

    /**
     * Creates a black-themed TextView with specified text size and weight
     * 
     * @param context Context for creating the TextView
     * @param textSize Text size in sp
     * @param isBold Whether text should be bold
     * @return Configured TextView with black theme
     */
    public static TextView createBlackTextView(Context context, int textSize, boolean isBold) {
        return createStyledTextView(context, textSize, ThemeColors.getColor("dialogTextBlack"), isBold);
    }

    /**
     * Creates a blue-themed TextView with specified text size and weight
     * 
     * @param context Context for creating the TextView
     * @param textSize Text size in sp
     * @param isBold Whether text should be bold
     * @return Configured TextView with blue theme
     */
    public static TextView createBlueTextView(Context context, int textSize, boolean isBold) {
        // This fixed blue does not follow ThemeColors, unlike the black and gray variants.
        return createStyledTextView(context, textSize, Color.parseColor("#2F6FB6"), isBold);
    }

    /**
     * Creates a gray-themed TextView with specified text size and weight
     * 
     * @param context Context for creating the TextView
     * @param textSize Text size in sp
     * @param isBold Whether text should be bold
     * @return Configured TextView with gray theme
     */
    public static TextView createGrayTextView(Context context, int textSize, boolean isBold) {
        return createStyledTextView(context, textSize, ThemeColors.getColor("dialogTextGray3"), isBold);
    }

    /**
     * Creates and adds a logo header view to the action bar.
     * The header includes a logo image, a title and a subtitle.
     * 
     * @param context Context for creating the header views
     * @param actionBar ActionBar to add the header to
     */
    public static void addLogoHeader(Context context, ActionBar actionBar) {
        LinearLayout logoFrame = new LinearLayout(context);
        logoFrame.setOrientation(LinearLayout.HORIZONTAL);

        // Force right-to-left layout where supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            logoFrame.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        ImageView logoImageView = new ImageView(context);
        // The width is in dp; LayoutHelper converts it to pixels, as the other numeric sizes in
        // this file.
        logoFrame.addView(logoImageView, LayoutHelper.createFrame(16,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageLoader.loadResourceFitCenter(context, logoImageView, R.drawable.coupon_yaar_logo);

        TextView titleTextView = createBlackTextView(context, 16, true);
        titleTextView.setText(StringResources.getString(R.string.yaar_system));
        titleTextView.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        logoFrame.addView(titleTextView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView subtitleTextView = createGrayTextView(context, 14, false);
        subtitleTextView.setText(StringResources.getString(R.string.coupon_national_system));
        subtitleTextView.setGravity(Gravity.CENTER_VERTICAL);
        logoFrame.addView(subtitleTextView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Index 0 puts the header first among the action bar's children, so later children are
        // drawn above it.
        actionBar.addView(logoFrame, 0, LayoutHelper.createFrameWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
