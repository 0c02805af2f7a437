/*
 * Runs the account/profile screen. It shows the signed-in user's details, a wallet balance and,
 * for a family head, a list of family members whose access can be granted, removed or used to open
 * transactions. Two server loads (family info and wallet status) start when the view is created
 * and on each resume, and both end in refreshList. That method switches between the loading view
 * and the content, and rebuilds the row ranges the adapter reads. Grant, remove and logout actions
 * open sheet dialogs, call the API, and on success reload the family info so the list reflects the
 * new access state.
 */
package app.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.coupon.DividerItemDecoration;
import app.coupon.ProgressRetryView;
import app.repository.AppRepository;

import app.support.FormatUtils;
import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.DialogHelper;
import ir.alvitia.android.helper.PhoneDigitUtils;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.FamilyMemberObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.api.AddMemberAccessOutput;
import ir.alvitia.android.model.api.GetFamilyInfoOutput;
import ir.alvitia.android.model.api.GetWalletStatusOutput;
import ir.alvitia.android.model.api.LogoutOutput;
import ir.alvitia.android.model.api.RemoveMemberAccessOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.ActionBarMenuItem;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.ActionBar.ProgressDialog;
import ir.alvitia.ui.ActionBar.SheetDialog;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;
import ir.alvitia.ui.Components.RecyclerListView;

import utils.AndroidUtilities;
import utils.StringResources;

import network.ApiCall;

public class AccountFragment extends BaseFragment {

    private RecyclerListView recyclerView;
    private FamilyAdapter adapter;
    /**
     * Last successful family-info response; stays null until the first load succeeds and is never
     * cleared on a later error, so updateViews and the adapter keep showing the previous data.
     */
    private GetFamilyInfoOutput familyInfo;
    /**
     * Row count handed to the adapter; refreshList recomputes it from familyInfo.
     */
    private int itemCount;
    /**
     * familyStartIndex and familyEndIndex bound the member rows as a half-open range [start, end);
     * both are -1 when there are no member rows.
     */
    private int familyStartIndex;
    private int familyEndIndex;
    private ProgressRetryView loadingView;
    /**
     * True while a family-info request is in flight; loadFamilyInfo uses it to drop overlapping
     * requests, and refreshList uses it to show the loading view instead of the content.
     */
    private boolean isLoading;
    private LinearLayout contentLayout;
    private MyCardView personalCard;
    private MyCardView familyCard;

    /**
     * A call made while an earlier one is still running returns at once. The flag is set before
     * the request, so a refreshList that runs before the reply shows the loading view.
     */
    private void loadFamilyInfo() {
        if (isLoading)
            return;
        isLoading = true;
        ApiCall<MessengerOutput<GetFamilyInfoOutput>> call = getApi().getFamilyInfo(new LoadListener<GetFamilyInfoOutput>() {
            @Override
            public void onDidLoad(GetFamilyInfoOutput result) {
                // The flag is cleared before refreshList so that refreshList shows the content,
                // not the loading view; updateViews then fills the cards from the new result.
                isLoading = false;
                familyInfo = result;
                refreshList();
                updateViews();
            }

            @Override
            public void onError(Exception error) {
                // On failure familyInfo keeps its old value, so the content is shown again with
                // whatever was loaded before.
                isLoading = false;
                refreshList();
            }
        });
        // Storing the call in disposables ties its lifetime to the fragment; a null call is simply
        // not tracked.
        if (call != null)
            disposables.add(call);
    }

    /**
     * Not guarded by isLoading, so each onResume issues a fresh wallet request. The refreshList at
     * the end shows the loading view if the family load is still pending.
     */
    private void loadWalletStatus() {
        ApiCall<MessengerOutput<GetWalletStatusOutput>> call = AppRepository.getInstance().getVisitorWalletStatus(new LoadListener<GetWalletStatusOutput>() {
            @Override
            public void onDidLoad(GetWalletStatusOutput result) {
                // The balance is written straight into the inflated content layout, so it only
                // applies once createView has set contentLayout.
                if (result != null && contentLayout != null) {
                    TextView textViewValue = contentLayout.findViewById(R.id.textViewValue);
                    textViewValue.setText(FormatUtils.formatCredit(result.wallet_amount));
                }
                refreshList();
            }

            @Override
            public void onError(Exception error) {
                refreshList();
            }
        });
        if (call != null)
            disposables.add(call);
    }

    private void addFamilyMember(FamilyMemberObject familyMember, String phone) {
        if (familyMember == null)
            return;
        // Created with a non-cancelable setting and dismissed in both callbacks.
        ProgressDialog progressDialog = new ProgressDialog(getParentActivity(), 3);
        progressDialog.setCanCancel(false);
        // The member is identified to the server by national_id, and phone arrives already
        // normalized by showPhoneInputDialog.
        ApiCall<MessengerOutput<AddMemberAccessOutput>> call = getApi().addMemberAccess(familyMember.national_id, phone, new LoadListener<AddMemberAccessOutput>() {
            @Override
            public void onDidLoad(AddMemberAccessOutput result) {
                progressDialog.dismiss();
                // OK reloads the family list so the member's new access status shows, then opens
                // the success sheet. Error shows the server's message, and any other status
                // changes nothing on screen.
                if (result.status == AddMemberAccessOutput.Status.OK) {
                    loadFamilyInfo();
                    showResultDialog();
                } else if (result.status == AddMemberAccessOutput.Status.Error)
                    ToastUtils.showShortToast(getParentActivity(), result.error_message);
            }

            @Override
            public void onError(Exception error) {
                progressDialog.dismiss();
                ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
            }
        });
        if (call != null)
            disposables.add(call);
    }

    /**
     * The progress dialog is shown before the request and made non-cancelable, so the user waits
     * for the outcome.
     */
    private void logout(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context, 3);
        progressDialog.show();
        progressDialog.setCanCancel(false);
        getApi().logout(new LoadListener<LogoutOutput>() {
            @Override
            public void onDidLoad(LogoutOutput result) {
                progressDialog.dismiss();
                // Finishing the current task's activities and then starting MainActivity leaves
                // the app on a new MainActivity after logout.
                if (ApplicationLoader.currentActivity != null) {
                    ApplicationLoader.currentActivity.finishAffinity();
                    ApplicationLoader.currentActivity.startActivity(new Intent(ApplicationLoader.currentActivity, MainActivity.class));
                }
            }

            @Override
            public void onError(Exception error) {
                progressDialog.dismiss();
                ToastUtils.showShortToast(getParentActivity(), getParentActivity().getString(R.string.ErrorTryAgain));
            }
        });
    }

    /**
     * Shared by the grant and revoke flows after a successful server call.
     */
    private void showResultDialog() {
        SheetDialog.AlertDialogBuilder builder = new SheetDialog.AlertDialogBuilder(getParentActivity());
        // Closing the success view uses dismissCurrentDialog, the same as the other dialogs shown
        // through showDialog.
        View contentView = ViewFactory.createSuccessView(getParentActivity(), "بستن", this::dismissCurrentDialog);
        builder.setView(contentView);
        showDialog(builder.create());
    }

    /**
     * Builds a two-button card with a phone field. Cancel only closes the sheet; OK validates,
     * normalizes and submits the number.
     */
    private void showPhoneInputDialog(Context context, FamilyMemberObject familyMember) {
        if (familyMember == null)
            return;
        SheetDialog.AlertDialogBuilder builder = new SheetDialog.AlertDialogBuilder(context, true);
        final EditText editText = ViewFactory.createGrayBorderEditText(context);
        editText.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
        editText.setHint(StringResources.getString(R.string.EnterPhoneNumber));
        editText.clearFocus();
        editText.setTextSize(14);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        View contentView = ViewFactory.createDualButtonCard(context, StringResources.getString(R.string.ConfirmTitle),
                StringResources.getString(R.string.EnterSelectedPersonPhoneNumber),
                StringResources.getString(R.string.cancel), StringResources.getString(R.string.ok), editText, new ViewFactory.DualClickListener() {
                    @Override
                    public void onFirstClick(View view) {
                        dismissCurrentDialog();
                    }

                    @Override
                    public void onSecondClick(View view) {
                        // The field may hold non-ASCII digits, so they are converted before
                        // validation. An invalid number returns before dismissCurrentDialog, so
                        // the sheet stays open for correction.
                        String phone = PhoneDigitUtils.toEnglishDigits(String.valueOf(editText.getText()));
                        if (!PhoneDigitUtils.isValidPhone(phone)) {
                            ToastUtils.showShortToast(context, StringResources.getString(R.string.enterPhoneCorrectly));
                            return;
                        }
                        // Strip a leading "+" and up to two leading zeros, then ensure the "98" country prefix
                        if (phone.startsWith("+"))
                            phone = phone.substring(1);
                        // Worked cases: "09121234567" loses one zero to "9121234567" and then gets
                        // "98" to become "989121234567". "+989121234567" loses the plus and
                        // already starts with "98". "00989121234567" loses both zeros and ends as
                        // "989121234567".
                        if (phone.startsWith("0"))
                            phone = phone.substring(1);
                        if (phone.startsWith("0"))
                            phone = phone.substring(1);
                        if (!phone.startsWith("98"))
                            phone = "98" + phone;
                        // The request starts before the sheet is dismissed. Its progress and
                        // result arrive through the callbacks in addFamilyMember.
                        addFamilyMember(familyMember, phone);
                        dismissCurrentDialog();
                    }
                });
        // The field's layout params are set after the card has been built around it, which decides
        // its width and margins inside the card.
        editText.setLayoutParams(LayoutHelper.createLinearParamsGravityMargins(-1, -2, Gravity.CENTER, 24, 0, 24, 24));
        builder.setView(contentView);
        showDialog(builder.create());
    }

    /**
     * Confirmation step before revoking access. Only the OK button calls removeFamilyMember.
     */
    private void showRemoveConfirmDialog(Context context, FamilyMemberObject familyMember) {
        if (familyMember == null)
            return;
        SheetDialog.AlertDialogBuilder builder = new SheetDialog.AlertDialogBuilder(context, true);
        View contentView = ViewFactory.createDualButtonCard(context, StringResources.getString(R.string.RemovePermission), StringResources.getString(R.string.ConfirmRemoveAccessDescription),
                StringResources.getString(R.string.cancel), StringResources.getString(R.string.ok), null, new ViewFactory.DualClickListener() {
                    @Override
                    public void onFirstClick(View view) {
                        dismissCurrentDialog();
                    }

                    @Override
                    public void onSecondClick(View view) {
                        removeFamilyMember(familyMember);
                        dismissCurrentDialog();
                    }
                });
        builder.setView(contentView);
        showDialog(builder.create());
    }

    /**
     * Mirrors addFamilyMember: identifies the member by national_id, reloads the list and shows
     * the success sheet on OK, and shows the server message on Error.
     */
    private void removeFamilyMember(FamilyMemberObject familyMember) {
        if (familyMember == null)
            return;
        ProgressDialog progressDialog = new ProgressDialog(getParentActivity(), 3);
        progressDialog.setCanCancel(false);
        ApiCall<MessengerOutput<RemoveMemberAccessOutput>> call = getApi().removeMemberAccess(familyMember.national_id, new LoadListener<RemoveMemberAccessOutput>() {
            @Override
            public void onDidLoad(RemoveMemberAccessOutput result) {
                progressDialog.dismiss();
                if (result.status == AddMemberAccessOutput.Status.OK) {
                    loadFamilyInfo();
                    showResultDialog();
                } else if (result.status == AddMemberAccessOutput.Status.Error)
                    ToastUtils.showShortToast(getParentActivity(), result.error_message);
            }

            @Override
            public void onError(Exception error) {
                progressDialog.dismiss();
                ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
            }
        });
        if (call != null)
            disposables.add(call);
    }

    /**
     * Reached from the action-bar sub-item with id 10. Logout runs only after the user confirms.
     */
    private void showLogoutConfirmDialog() {
        Context context = getParentActivity();
        DialogHelper.showConfirmDialog(context, "خروج از حساب کاربری", "آیا می خواهید از حساب کاربری خود خارج شوید؟", () -> {
            logout(context);
        });
    }


    /**
     * Fills both cards from familyInfo. With no data the personal card is hidden. A head sees the
     * family card and their own info title. Any other user has the family card hidden and, when a
     * head appears among family_members, sees that head's name in a separate frame.
     */
    private void updateViews() {
        if (familyInfo != null) {
            personalCard.setVisibility(View.VISIBLE);
            ((TextView) familyCard.findViewById(R.id.textView)).setText(StringResources.formatString(R.string.family_count_member, familyInfo.family_members.size()));
            ((TextView) personalCard.findViewById(R.id.textView1)).setText(familyInfo.user.name + " " + familyInfo.user.family);
            ((TextView) personalCard.findViewById(R.id.textView2)).setText(familyInfo.user.phone + "");
            ((TextView) personalCard.findViewById(R.id.textView3)).setText(familyInfo.user.national_id + "");
            FrameLayout frameLayoutHead = personalCard.findViewById(R.id.frameLayoutHead);
            // For a head the head frame is hidden, since the user's own details are already the
            // head's details.
            if (familyInfo.user != null && familyInfo.user.is_head) {
                familyCard.setVisibility(View.VISIBLE);
                ((TextView) personalCard.findViewById(R.id.textViewInfoTitle)).setText(StringResources.getString(R.string.HeadInfo));
                frameLayoutHead.setVisibility(View.GONE);
            } else {
                familyCard.setVisibility(View.GONE);
                if (familyInfo.family_members != null) {
                    FamilyMemberObject head = null;
                    // Takes the first non-null member marked is_head. If none is found, the title
                    // and head frame keep whatever state they had before.
                    for (FamilyMemberObject f : familyInfo.family_members) {
                        if (f != null && f.is_head) {
                            head = f;
                            break;
                        }
                    }
                    if (head != null) {
                        ((TextView) personalCard.findViewById(R.id.textViewInfoTitle)).setText(StringResources.getString(R.string.Info));
                        frameLayoutHead.setVisibility(View.VISIBLE);
                        ((TextView) personalCard.findViewById(R.id.textViewHead)).setText(head.name + " " + head.family);
                    }
                }
            }
            ((TextView) personalCard.findViewById(R.id.textView4)).setText(familyInfo.user.city_name != null ? familyInfo.user.city_name + "" : "");
        } else {
            // Null familyInfo happens before the first successful load and after a first load that
            // failed.
            personalCard.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between the loading view and the content, then recomputes itemCount and the member
     * row range and tells the adapter its data changed.
     */
    private void refreshList() {
        // While loading, the row counts are left as they were, so the adapter keeps its last
        // state.
        if (isLoading) {
            contentLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            return;
        }
        contentLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        // Counts are reset on every pass, so a user who stops being a head ends with an empty
        // list.
        familyStartIndex = -1;
        familyEndIndex = -1;
        itemCount = 0;
        int count = 0;
        // Member rows exist only for a head. For example, a head with 3 family_members gives count
        // 3, and a non-head gives 0.
        if (familyInfo != null && familyInfo.user != null && familyInfo.user.is_head) {
            if (familyCard != null)
                familyCard.setVisibility(View.VISIBLE);
            count = familyInfo.family_members.size();
        } else {
            if (familyCard != null)
                familyCard.setVisibility(View.GONE);
        }
        // With count 3 this gives familyStartIndex 0, itemCount 3 and familyEndIndex 3, so
        // positions 0 to 2 are member rows. With count 0 all three stay at -1, 0 and -1.
        if (count > 0) {
            familyStartIndex = itemCount;
            itemCount += count;
            familyEndIndex = itemCount;
        }
        // The adapter is null only before createView has built it.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Builds the action bar, the content layout with the personal card and the family card (the
     * family card hosts the member RecyclerView), and the loading view, then starts the first
     * family load.
     */
    @Override
    public View createView(Context context) {
        fragmentView = new FrameLayout(context);
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle(getContext().getResources().getString(R.string.profile));
        if (AndroidUtilities.isTablet())
            actionBar.setOccupyStatusBar(false);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button; 10 is the logout sub-item added under the dots menu
                // below.
                if (id == -1)
                    finishFragment();
                else if (id == 10)
                    showLogoutConfirmDialog();
            }
        });
        // The sub-item id 10 must match the id handled in onItemClick.
        ActionBarMenuItem dotsItem = actionBar.createMenu().addItem(1, R.drawable.ic_more);
        dotsItem.addSubItem(10, R.drawable.ic_logout, context.getString(R.string.logout), Color.parseColor("#E74B50"));
        dotsItem.showSubItem(10);

        // Inflated with no parent; it is added to fragmentView further down.
        contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coupon_account_content, null);

        LinearLayout.LayoutParams personalCardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        personalCardParams.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));

        LinearLayout personalContentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coupon_account_person_details, null);
        personalCard = new MyCardView(context);
        personalCard.addView(personalContentLayout);
        personalCard.setLayoutParams(personalCardParams);
        // The card's own LayoutParams are replaced by the params passed to addView, so the 16dp
        // margins given here decide its placement.
        contentLayout.addView(personalCard, LayoutHelper.createLinear(-1, -2, 16, 16, 16, 0));

        LinearLayout.LayoutParams familyCardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        familyCardParams.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));

        LinearLayout familyContentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.coupon_account_family, null);
        familyCard = new MyCardView(context);
        familyCard.addView(familyContentLayout);
        familyCard.setLayoutParams(familyCardParams);
        contentLayout.addView(familyCard, LayoutHelper.createLinear(-1, -2, 16, 16, 16, 0));

        // The list lives inside the family card, so it is hidden whenever that card is hidden for
        // a non-head user.
        recyclerView = new RecyclerListView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(ContextCompat.getDrawable(context, R.drawable.divider));
        recyclerView.addItemDecoration(itemDecoration);
        familyContentLayout.addView(recyclerView, LayoutHelper.createFrame(-1, -2f));
        adapter = new FamilyAdapter(context);
        recyclerView.setAdapter(adapter);
        recyclerView.setPadding(0, 0, 0, AndroidUtilities.dp(32));

        ((FrameLayout) fragmentView).addView(contentLayout);

        loadingView = new ProgressRetryView(context);
        // The first load starts before the first refreshList, so the screen starts on the loading
        // view. The loadFamilyInfo call from onResume, which runs after this, is then dropped.
        loadFamilyInfo();
        ((FrameLayout) fragmentView).addView(loadingView, LayoutHelper.createFrameParamsWithGravity(-2, -2, Gravity.CENTER));
        // Runs after loadFamilyInfo has set isLoading, so with no earlier data the personal card
        // is hidden and refreshList shows the loading view.
        updateViews();
        refreshList();
        return fragmentView;
    }

    /**
     * The wallet is reloaded on every resume. The family reload here is dropped while the load
     * started in createView is still in flight.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadWalletStatus();
        loadFamilyInfo();
    }


    /**
     * Every row is a member row: when there are rows, familyStartIndex is 0 and familyEndIndex
     * equals itemCount, so view type 0 is not produced by refreshList's ranges.
     */
    private class FamilyAdapter extends RecyclerListView.RecyclerAdapter {

        private Context context;

        public FamilyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        /**
         * Rows are never enabled, because isSelectable returns false for every position;
         * interaction goes through each cell's own menu.
         */
        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return isSelectable(holder.getAdapterPosition());
        }

        public boolean isSelectable(int position) {
            return false;
        }

        /**
         * The list index is the position minus familyStartIndex, which is 0 whenever rows exist,
         * so position 2 binds family_members.get(2).
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 2: {
                    FamilyCellView cell = (FamilyCellView) holder.itemView;
                    int familyIndex = position - familyStartIndex;
                    cell.bind(familyInfo.family_members.get(familyIndex));
                    break;
                }
            }
        }

        /**
         * Type 2 builds a member cell with 8dp side margins. Any other type gets an empty View.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.d("AccountFragment", "onCreateViewHolder: " + viewType);
            View view = null;
            switch (viewType) {
                case 2: {
                    view = new FamilyCellView(context);
                    view.setLayoutParams(LayoutHelper.createLinear(-1, -2, 8, 0, 8, 0));
                    break;
                }
                default: {
                    view = new View(context);
                    break;
                }
            }
            return new RecyclerListView.RecyclerViewHolder(view);
        }

        /**
         * Type 2 is returned for positions inside the half-open range [familyStartIndex,
         * familyEndIndex). With both at -1 no position matches.
         */
        @Override
        public int getItemViewType(int position) {
            if (position >= familyStartIndex && position < familyEndIndex) {
                return 2;
            }
            return 0;
        }
    }

    /**
     * One member row. It holds the bound member so its overflow menu can act on it, and sets which
     * menu entries are visible from the member's access status.
     */
    private class FamilyCellView extends LinearLayout {

        private FamilyMemberObject member;
        private TextView nameText;
        private TextView nationalIdText;
        private final ActionBarMenuItem menuView;

        public FamilyCellView(Context context) {
            super(context);
            setClickable(false);
            LayoutInflater.from(context).inflate(R.layout.coupon_family_cell, this, true);
            nameText = findViewById(R.id.textView2);
            nationalIdText = findViewById(R.id.textView3);

            // The overflow menu has three fixed sub-items: 1 grants access, 2 removes it and 3
            // opens transactions. bind shows or hides them per member.
            menuView = new ActionBarMenuItem(context, null, 0, ThemeColors.getColor("dialogTextBlack"));
            menuView.setLongClickEnabled(false);
            menuView.setIcon(R.drawable.ic_more_gray);
            menuView.setSubMenuOpenSide(2);
            menuView.setOnClickListener(this::onMenuClick);
            // Selections come back through the delegate with the sub-item id and are routed by
            // onMenuItemSelected.
            menuView.setDelegate(id -> onMenuItemSelected(context, id));
            menuView.setBackgroundDrawable(null);
            menuView.addSubItem(1, R.drawable.ic_repeat_gray, context.getString(R.string.GrantPermission), ThemeColors.getColor("dialogTextGray2"));
            menuView.addSubItem(2, R.drawable.ic_trash_gray, context.getString(R.string.RemovePermission), Color.parseColor("#E74B50"));
            menuView.addSubItem(3, R.drawable.ic_transactions_gray, context.getString(R.string.Transactions), ThemeColors.getColor("dialogTextGray2"));
            ((FrameLayout) findViewById(R.id.topFrameLayout)).addView(menuView, LayoutHelper.createFrameParamsWithMargins(32, 32f, Gravity.LEFT, 0, 10, 0, 0));
        }

        private void onMenuClick(View view) {
            menuView.openSubMenu();
        }

        /**
         * Ids 1 and 2 need a bound member and do nothing before bind has run. Id 3 opens
         * WalletTransactionsFragment without passing the member.
         */
        private void onMenuItemSelected(Context context, int id) {
            if (id == 1) {
                if (member != null)
                    showPhoneInputDialog(context, member);
            } else if (id == 2) {
                if (member != null)
                    showRemoveConfirmDialog(context, member);
            } else if (id == 3) {
                presentFragment(new WalletTransactionsFragment());
            }
        }

        /**
         * A null member returns early, so a recycled cell keeps its previous member and texts.
         */
        public void bind(FamilyMemberObject familyMember) {
            if (familyMember == null)
                return;
            member = familyMember;

            // The status title is appended only when the member has some access, for example name
            // "Ab" and family "Cd" with title "T" gives "Ab Cd (T)".
            String text = familyMember.name + " " + familyMember.family + (familyMember.access_status != FamilyMemberObject.AccessStatus.NoAccess ? " (" + familyMember.access_status.title + ")" : "");
            SpannableString spannableString = new SpannableString(text);
            if (familyMember.access_status == FamilyMemberObject.AccessStatus.Done) {
                // The span starts at name length + family length + 1, the space before "(". In "Ab
                // Cd (T)" that is 2 + 2 + 1 = 5, so characters 5 to 9, " (T)", are colored and the
                // name stays uncolored.
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2F6FB6")), familyMember.name.length() + familyMember.family.length() + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (familyMember.access_status == FamilyMemberObject.AccessStatus.Pending) {
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#858585")), familyMember.name.length() + familyMember.family.length() + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            nameText.setText(spannableString);
            nationalIdText.setText(familyMember.national_id);
            // NoAccess offers only granting. Pending offers only removal. Any other status offers
            // removal and transactions.
            if (familyMember.access_status == FamilyMemberObject.AccessStatus.NoAccess) {
                menuView.showSubItem(1);
                menuView.hideSubItem(2);
                menuView.hideSubItem(3);
            } else if (familyMember.access_status == FamilyMemberObject.AccessStatus.Pending) {
                menuView.hideSubItem(1);
                menuView.showSubItem(2);
                menuView.hideSubItem(3);
            } else {
                menuView.hideSubItem(1);
                menuView.showSubItem(2);
                menuView.showSubItem(3);
            }
        }
    }
}
