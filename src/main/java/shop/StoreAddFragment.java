/*
 * Builds and runs a form that registers a new store or edits an existing one. Three cards collect
 * shop details, owner details and employees, and a button bar pinned to the bottom submits them.
 * Categories and provinces load first behind a loading view, and in edit mode the form is filled
 * once both loads have finished. Submitting runs the three validators in turn; each writes into
 * one shared AddStoreInput and the shared errorMessage. The new or changed images are then
 * uploaded, and submitIfReady sends an add or edit request once both upload flags are set. A store
 * can also be loaded by a typed code or a scanned QR code, and in edit mode it can be deleted from
 * the overflow menu.
 */
package shop;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.api.ApiClient;
import ir.alvitia.android.barcode.BarcodeScannerFragment;
import ir.alvitia.android.helper.DialogHelper;
import ir.alvitia.android.helper.ImageLoader;
import ir.alvitia.android.helper.PhoneDigitUtils;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.CityObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.LocationObject;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.ProvinceObject;
import ir.alvitia.android.model.SelectableObject;
import ir.alvitia.android.model.StoreEmployeeObject;
import ir.alvitia.android.model.VisitorCategoryObject;
import ir.alvitia.android.model.VisitorStoreObject;
import ir.alvitia.android.model.api.AddStoreInput;
import ir.alvitia.android.model.api.AddStoreOutput;
import ir.alvitia.android.model.api.DeleteStoreOutput;
import ir.alvitia.android.model.api.EmptyInput;
import ir.alvitia.android.model.api.GetInitialStoreInfoOutput;
import ir.alvitia.android.model.api.GetProvinceCityInput;
import ir.alvitia.android.model.api.GetProvinceCityOutput;
import ir.alvitia.android.model.api.GetProvinceOutput;
import ir.alvitia.android.model.api.GetStoreCodeByQrCodeOutput;
import ir.alvitia.android.model.api.GetVisitorCategoriesOutput;
import ir.alvitia.android.model.api.UploadImageOutput;
import ir.alvitia.android.model.api.VisitorEditStoreInput;
import ir.alvitia.android.model.api.VisitorEditStoreOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.ActionBarMenuItem;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.ActionBar.ProgressDialog;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.MyCardView;
import ir.alvitia.ui.Components.MyEditText;
import ir.alvitia.ui.Components.RecyclerListView;

import utils.AndroidUtilities;
import utils.StringResources;

import app.coupon.DividerItemDecoration;
import app.coupon.ProgressRetryView;
import app.shop.LocationPickerFragment;

import network.ApiCall;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class StoreAddFragment extends BaseFragment {

    //<editor-fold desc="Data">
    private static final Pattern PHONE_PATTERN = Pattern.compile("^989\\d{9}$");
    /**
     * Path or address of the first shop image. ShopInfoCard.validateShop or fillFields sets it.
     * uploadImages compares it with storeObject.main_image to decide whether to upload it, and
     * resetUploads clears it.
     */
    public String mainImage;
    /**
     * Path or address of the first business-license image, or null when none was picked.
     * OwnerInfoCard.validateOwner or setInput sets it, and uploadImages skips the upload when it
     * is null or unchanged in edit mode.
     */
    public String businessLicense;
    /**
     * True while the category request runs. refreshLoadingState keeps the loading view up until
     * both this flag and loadingProvinces are false.
     */
    private boolean loadingCategories;
    /**
     * True while ShopInfoCard.getProvince waits for the province list. It is set again on each
     * retry from the province picker.
     */
    private boolean loadingProvinces;
    private ShopInfoCard shopInfoCard;
    private OwnerInfoCard ownerInfoCard;
    private EmployeesCard employeesCard;
    private ScrollView scrollView;
    private ProgressRetryView loadingView;
    private TextView enterCodeView;
    private boolean editMode;
    /**
     * Written by each card's validate method before and during its checks, and read by
     * onRegisterClick to pick the toast shown on failure.
     */
    private String errorMessage;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Store being edited, or null in add mode. It is passed unchanged to deleteStore and
     * VisitorEditStoreInput.createFromStoreObject, while fillForm only gets a copy of it.
     */
    private VisitorStoreObject storeObject;
    /**
     * One input object shared by all register attempts. The validators overwrite its fields on
     * each attempt, and the upload callbacks set its image addresses.
     */
    private AddStoreInput addStoreInput = new AddStoreInput();
    private ProgressDialog progressDialog;
    /**
     * This flag and businessLicenseUploaded must both be true before submitIfReady sends anything.
     * resetUploads clears both after a failure.
     */
    private boolean mainImageUploaded = false;
    private boolean businessLicenseUploaded = false;
    /**
     * Menu id of the delete sub-item. onItemClick compares clicked ids against it.
     */
    private int deleteMenuId = 11;

    //</editor-fold>

    //<editor-fold desc="Constructors">
    public StoreAddFragment() {
        // Add mode: storeObject stays null, so no delete menu is shown and no form prefill
        // happens.
        editMode = false;
    }

    /**
     * Edit mode is taken from the argument rather than from storeObject being non-null. The
     * prefill in refreshLoadingState also needs storeObject.store_code to be non-null.
     */
    public StoreAddFragment(boolean editMode, VisitorStoreObject storeObject) {
        this.editMode = editMode;
        this.storeObject = storeObject;
    }
    //</editor-fold>

    @Override
    public View createView(Context context) {
        swipeBackEnabled = false;
        FrameLayout frameLayout = new FrameLayout(context);
        fragmentView = frameLayout;
        frameLayout.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle("اطلاعات فروشگاه");
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                // Id -1 finishes the fragment; deleteMenuId goes through the confirmation dialog
                // in onDeleteClick.
                if (id == -1) {
                    finishFragment();
                } else if (id == deleteMenuId) {
                    onDeleteClick();
                }
            }
        });

        if (editMode) {
            // The overflow menu and its single delete entry exist only in edit mode.
            ActionBarMenuItem item = actionBar.createMenu().addItem(1, R.drawable.ic_more);
            item.addSubItem(deleteMenuId, R.drawable.ic_trash_red, context.getString(R.string.delete), Color.parseColor("#E74B50"));
            item.showSubItem(deleteMenuId);
        }

        scrollView = new ScrollView(context);

        LinearLayout mainContainer = new LinearLayout(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);

        scrollView.addView(mainContainer);

        FrameLayout frameEnterCode = (FrameLayout) LayoutInflater.from(context)
                .inflate(R.layout.layout_enter_code, null, false);
        frameEnterCode.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(12),
                AndroidUtilities.dp(12), AndroidUtilities.dp(12));

        enterCodeView = frameEnterCode.findViewById(R.id.textViewEnterCode);
        // The click handler looks up the code EditText inside this same inflated frame, so both
        // views must come from layout_enter_code.
        enterCodeView.setOnClickListener(v -> onCodeEntered(frameEnterCode, v));
        mainContainer.addView(frameEnterCode, LayoutHelper.createFrame(
                -1,
                -2,
                Gravity.CENTER_HORIZONTAL,
                16,
                8,
                16,
                8));

        // The ShopInfoCard constructor already starts the province request. At this point
        // loadingView is still null, so that call's setLoadingVisible returns early and visibility
        // is settled later by loadCategories and the explicit call below.
        shopInfoCard = new ShopInfoCard(context);
        mainContainer.addView(shopInfoCard, LayoutHelper.createFrame(-1, -2, Gravity.CENTER_HORIZONTAL, 16, 8, 16, 8));

        ownerInfoCard = new OwnerInfoCard(context, this);
        mainContainer.addView(ownerInfoCard, LayoutHelper.createFrame(-1, -2, Gravity.CENTER_HORIZONTAL, 16, 8, 16, 8));

        employeesCard = new EmployeesCard(context);
        mainContainer.addView(employeesCard, LayoutHelper.createFrame(-1, -2, Gravity.CENTER_HORIZONTAL, 16, 8, 16, 8));

        // ---------------------------------------------------- Buttons ----------------------------------------------------------
        LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonsLayout.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));

        TextView cancelButton = ViewFactory.createStyledTextView(context, 12, context.getResources().getColor(R.color.blue_200), true);
        cancelButton.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8));
        cancelButton.setText("انصراف");
        cancelButton.setBackgroundResource(R.drawable.shape_coupon_rounded_border_blue);
        cancelButton.setGravity(Gravity.CENTER);
        buttonsLayout.addView(cancelButton, LayoutHelper.createLinear(0, -1, 1, 8, 0, 8, 0));
        cancelButton.setOnClickListener(v -> onCancelClick(v));

        TextView registerButton = ViewFactory.createStyledTextView(context, 12, Color.WHITE, true);
        registerButton.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8));
        registerButton.setText("ثبت اطلاعات");
        registerButton.setGravity(Gravity.CENTER);
        registerButton.setBackgroundResource(R.drawable.shape_cart_rounded_rectangle_dark_blue);
        buttonsLayout.addView(registerButton, LayoutHelper.createLinear(0, -1, 1, 8, 0, 8, 0));
        registerButton.setOnClickListener(v -> onRegisterClick(v));

        // The 60 bottom margin matches the 60 height of the button bar pinned at the bottom, so
        // the end of the scrolled form is not hidden behind the buttons.
        frameLayout.addView(scrollView, LayoutHelper.createFrame(-1, -1, Gravity.TOP, 0, 0, 0, 60));
        frameLayout.addView(buttonsLayout, LayoutHelper.createFrame(-1, 60, Gravity.BOTTOM, 16, 0, 16, 0));

        loadingView = new ProgressRetryView(context);
        frameLayout.addView(loadingView, LayoutHelper.createFrame(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));

        // Sets loadingCategories and refreshes state. With the province request normally still
        // pending, the scroll view stays hidden until both responses arrive.
        loadCategories();
        setLoadingVisible(true);
        return fragmentView;
    }

    private void onCancelClick(View v) {
        finishFragment();
    }

    /**
     * Validates in a fixed order: shop, then employees, then owner. The first failure shows a
     * toast and stops, so later cards are not checked or written. Each validator first resets
     * errorMessage to its default text, so the fallback branch is reached only if a validator
     * leaves it null or empty.
     */
    private void onRegisterClick(View v) {
        if (!shopInfoCard.validateShop(addStoreInput)) {
            if (errorMessage == null || errorMessage.isEmpty()) {
                ToastUtils.showShortToast(getParentActivity(), "تمام موارد ستاره دار کامل شوند!");
            } else {
                ToastUtils.showShortToast(getParentActivity(), errorMessage);
            }
            return;
        }
        if (!employeesCard.validateEmployees(addStoreInput)) {
            if (errorMessage == null || errorMessage.isEmpty()) {
                ToastUtils.showShortToast(getParentActivity(), "تمام موارد ستاره دار کامل شوند!");
            } else {
                ToastUtils.showShortToast(getParentActivity(), errorMessage);
            }
            return;
        }
        if (!ownerInfoCard.validateOwner(addStoreInput)) {
            if (errorMessage == null || errorMessage.isEmpty()) {
                ToastUtils.showShortToast(getParentActivity(), "تمام موارد ستاره دار کامل شوند!");
            } else {
                ToastUtils.showShortToast(getParentActivity(), errorMessage);
            }
            return;
        }

        // Reached only after all three validators have filled addStoreInput and set mainImage and
        // businessLicense. The actual request is sent later from submitIfReady.
        uploadImages();
    }

    private void onDeleteClick() {
        // show are you sure dialog then delete
        if (editMode) {
            // The confirm callback runs only when the user accepts; dismissing the dialog leaves
            // the store untouched.
            DialogHelper.showConfirmDialog(getParentActivity(), "حذف", "آیا از حذف مطمئن هستید؟", () -> {
                onDeleteConfirmed();
            });
        }
    }

    private void onDeleteConfirmed() {
        // Uses the original storeObject, not the copy shown in the form, so the store_code sent is
        // the one the screen was opened with.
        deleteStore(storeObject);
    }

    private void onCodeEntered(FrameLayout parent, View v) {
        EditText editText = parent.findViewById(R.id.editTextCode);
        // Rejects an empty code with a toast before any request is made.
        if (TextUtils.isEmpty(editText.getText())) {
            ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.CodeCantBeEmpty));
            return;
        }
        loadStoreByCode(editText.getText().toString());
    }

    private void setLoadingVisible(boolean visible) {
        // Returns early while the views are not built yet, which happens for calls made during
        // card construction inside createView.
        if (scrollView == null || loadingView == null) {
            return;
        }

        if (visible) {
            scrollView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    private void refreshLoadingState() {
        // Fills the form only when both loads have finished, so the province and categories lists
        // exist when fields are set. Example: categories arrive first, and nothing is filled;
        // provinces arrive next, and the form is filled and the loading view hidden. This runs
        // each time both flags end up false in edit mode, including after a later province retry.
        if (!loadingCategories && !loadingProvinces && editMode && storeObject != null && storeObject.store_code != null) {
            // fillForm receives a copy while storeObject itself is kept for createFromStoreObject
            // in editStore, which compares it with the edited input.
            VisitorStoreObject copy = VisitorStoreObject.copyObject(storeObject);
            fillForm(copy);
        }
        setLoadingVisible(loadingCategories || loadingProvinces);
    }

    /**
     * Starts two independent branches, one for the main image and one for the license. Each branch
     * ends by setting its flag and calling submitIfReady, and whichever finishes last triggers the
     * request. Example: in edit mode with an unchanged main image and no license, both flags
     * become true synchronously and the second submitIfReady call sends the edit without any
     * upload.
     */
    private void uploadImages() {
        progressDialog = new ProgressDialog(getParentActivity(), 3);
        progressDialog.show();
        progressDialog.setCanCancel(false);

        String coverImage = mainImage;

        // Uploads in add mode, or in edit mode when the path differs from the stored main_image.
        // An unchanged image keeps its stored address.
        if (!editMode || !coverImage.equals(storeObject.main_image)) {
            uploadImage(coverImage, coverImage, (url) -> {
                onMainImageUploaded(url);
            });
        } else {
            addStoreInput.main_image = coverImage;
            mainImageUploaded = true;
            submitIfReady();
        }

        // No license, or an unchanged one in edit mode, needs no upload. Null is written through
        // so the input carries no license.
        if (businessLicense == null || (editMode && businessLicense.equals(storeObject.business_license))) {
            if (businessLicense == null) {
                addStoreInput.business_license = null;
            } else {
                addStoreInput.business_license = businessLicense;
            }

            businessLicenseUploaded = true;
            submitIfReady();
        } else {
            uploadImage(businessLicense, businessLicense, (url) -> {
                onBusinessLicenseUploaded(url);
            });
        }
    }

    private void onMainImageUploaded(String imageUrl) {
        // Runs from the upload callback. The returned download address replaces the local path in
        // the input before the readiness check.
        ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.MainImageUploaded));
        addStoreInput.main_image = imageUrl;
        mainImageUploaded = true;
        submitIfReady();
    }

    private void onBusinessLicenseUploaded(String imageUrl) {
        // Same as onMainImageUploaded, but for the license field and its flag.
        ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.BusinessLicenseUploaded));
        addStoreInput.business_license = imageUrl;
        businessLicenseUploaded = true;
        submitIfReady();
    }

    private void onEditSucceeded() {
        // Dismisses the dialog opened in uploadImages before the fragment is closed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.EditedSucessfully));
        finishFragment();
    }

    private void resetUploads() {
        // Returns the screen to its state before the register tap, so another tap validates and
        // uploads again from scratch. The validators set mainImage and businessLicense again from
        // the image lists; this method also dismisses the progress dialog.
        mainImageUploaded = false;
        businessLicenseUploaded = false;
        addStoreInput.otherImages.clear();
        mainImage = null;
        businessLicense = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void openBarcodeScanner() {
        // The scanner result arrives in onBarcodeScanned. The first constructor argument is passed
        // through as given.
        presentFragment(new BarcodeScannerFragment(3,
                "اسکن",
                false,
                (barCode) -> {
                    onBarcodeScanned(barCode);
                }));
    }

    private void onBarcodeScanned(String code) {
        // An empty scan result is reported and goes no further.
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.InvalidQrCode));
            return;
        }

        // The lookup is posted to the UI thread after a 300 ms delay instead of running inside the
        // scanner callback.
        AndroidUtilities.runOnUIThread(() -> {
            onQrCodeScanned(code);
        }, 300);
    }

    private void onQrCodeScanned(String code) {
        queryStoreByQrCode(code);
    }

    /**
     * Two-step upload. The first request returns form_data, and the second sends the file with
     * that form_data. Success hands form_data.download_url to the callback. A failure at either
     * step shows a toast and calls resetUploads, which dismisses the dialog, so the callback never
     * runs. The calls in this class pass the image path as desc.
     */
    public void uploadImage(String desc, String imagePath, UploadCallback callback) {
        getApi().uploadImage(desc, new LoadListener<UploadImageOutput>() {
            @Override
            public void onDidLoad(UploadImageOutput response) {
                // The path is read as a local file. For picked images it comes from
                // ImageItem.getImagePath on the cache-file Uri made by copyToCache.
                File file = new File(imagePath);

                getApi().uploadFile(file, response.form_data, new LoadListener<Integer>() {
                    @Override
                    public void onDidLoad(Integer uploadResult) {
                        // The integer result of the file upload is not inspected; reaching
                        // onDidLoad is taken as success.
                        callback.onUploaded(response.form_data.download_url);
                    }

                    @Override
                    public void onError(Exception e) {
                        ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
                        resetUploads();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
                resetUploads();
            }
        });
    }

    private void fillForm(VisitorStoreObject store) {
        // A null store, for example a code lookup returning no store, leaves the form unchanged.
        if (store == null) {
            return;
        }
        shopInfoCard.fillFields(store, editMode);
        ownerInfoCard.setInput(store);
        employeesCard.setInput(store);
    }

    private void submitIfReady() {
        // Only the call that sees both flags true proceeds, so the request is sent once per upload
        // round.
        if (mainImageUploaded && businessLicenseUploaded) {
            // Empty other_images and village are sent as null instead of as empty values.
            if (addStoreInput.other_images != null && addStoreInput.other_images.isEmpty()) {
                addStoreInput.other_images = null;
            }
            if (addStoreInput.village != null && addStoreInput.village.isEmpty()) {
                addStoreInput.village = null;
            }
            ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.StartQuery));
            // editMode picks the request type; both requests read the same addStoreInput.
            if (editMode) {
                editStore();
            } else {
                addStore();
            }
        }
    }

    private void addStore() {
        // Sends the filled input; the progress dialog from uploadImages stays up until the
        // response arrives.
        getApi().addStore(addStoreInput, new LoadListener<AddStoreOutput>() {
            @Override
            public void onDidLoad(AddStoreOutput response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // OK closes the screen. Used reports that the store code is taken and resets
                // uploads so the user can change it and retry. Any other status only dismisses the
                // dialog.
                if (response.status == AddStoreOutput.Status.OK) {
                    ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.AddedSucessfully));
                    finishFragment();
                } else if (response.status == AddStoreOutput.Status.Used) {
                    ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.VisitorStoreCodeIsUsed));
                    resetUploads();
                }
            }

            @Override
            public void onError(Exception e) {
                ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
                resetUploads();
            }
        });
    }

    private void deleteStore(VisitorStoreObject store) {
        // Ignores a null store, so nothing is sent without a store_code.
        if (store == null) {
            return;
        }

        ProgressDialog dialog = new ProgressDialog(getParentActivity(), 3);
        dialog.setCanCancel(false);
        dialog.show();

        // The call is kept in disposables so onDestroy disposes it if the screen closes first.
        ApiCall<MessengerOutput<DeleteStoreOutput>> call =
                getApi().deleteStore(store.store_code, new LoadListener<DeleteStoreOutput>() {
                    @Override
                    public void onDidLoad(DeleteStoreOutput response) {
                        dialog.dismiss();
                        finishFragment();
                    }

                    @Override
                    public void onError(Exception e) {
                        dialog.dismiss();
                        ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
                    }
                });
        if (disposables != null) {
            disposables.add(call);
        }
    }

    private void editStore() {
        // Builds the edit request from the original store and the edited input. update_parameters
        // holds what createFromStoreObject put there.
        VisitorEditStoreInput editStoreInput =
                VisitorEditStoreInput.createFromStoreObject(storeObject, addStoreInput);
        // When nothing changed, no request is sent and the flow finishes as a successful edit.
        if (editStoreInput.update_parameters == null ||
                editStoreInput.update_parameters.size() == 0) {
            onEditSucceeded();
            return;
        }
        getApi().editVisitorStore(editStoreInput, new LoadListener<VisitorEditStoreOutput>() {
            @Override
            public void onDidLoad(VisitorEditStoreOutput response) {
                onEditSucceeded();
            }

            @Override
            public void onError(Exception e) {
                ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
                resetUploads();
            }
        });
    }

    private void loadCategories() {
        // Sets the flag before the request so the loading view covers the screen until the
        // categories arrive.
        loadingCategories = true;
        refreshLoadingState();
        getApi().getVisitorCategories(new LoadListener<GetVisitorCategoriesOutput>() {
            @Override
            public void onDidLoad(GetVisitorCategoriesOutput response) {
                loadingCategories = false;
                ownerInfoCard.setCategories(response.categories);
                refreshLoadingState();
            }

            @Override
            public void onError(Exception e) {
                // On failure the flag is still cleared, so the form appears, but with an empty
                // category grid.
                loadingCategories = false;
                refreshLoadingState();
            }
        });
    }

    private boolean checkCameraPermission() {
        // Below API 23 (Build.VERSION_CODES.M) runtime permission is not needed, so true is
        // returned at once. Otherwise, if the permission is missing, an explanation dialog is
        // shown and false is returned. Accepting the dialog requests the permission, and the
        // scanner then opens from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ApplicationLoader.currentActivity.checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        DialogHelper.showConfirmDialog(getContext(), StringResources.getString(R.string.AskPermissionTitle),
                StringResources.getString(R.string.NeedCameraPermission), StoreAddFragment::requestCameraPermission);
        return false;
    }

    private static void requestCameraPermission() {
        // Requests through ApplicationLoader.currentActivity with request code 1234, the same code
        // onRequestPermissionsResult checks.
        ApplicationLoader.currentActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1234);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty or null result, as when the request is interrupted, is ignored.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }

        if (requestCode == 1234) {
            // Only the first entry is checked because the request asks for the camera permission
            // alone.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openBarcodeScanner();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Request code 101 delivers a picked business-license image and 103 a picked shop image. Both
     * are ignored unless the result is OK and carries a Uri, and are copied into the cache first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A request code of 1234 with RESULT_OK also opens the scanner, matching the code used for
        // the permission request.
        if (resultCode == Activity.RESULT_OK && requestCode == 1234) {
            openBarcodeScanner();
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                ownerInfoCard.addBusinessLicense(copyToCache(data.getData()));
            }
        } else if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                shopInfoCard.addImage(copyToCache(data.getData()));
            }
        }
    }

    /**
     * Copies a picked image (a content:// or file:// Uri) into a file in the cache directory and
     * returns that file's Uri, which uploadImage can read as a file. On failure the picked Uri is
     * returned as it is.
     */
    private Uri copyToCache(Uri uri) {
        // Both streams are closed by try-with-resources even when the copy fails part way.
        try (InputStream in = getParentActivity().getContentResolver().openInputStream(uri)) {
            // With a null suffix, File.createTempFile names the file with ".tmp", in the
            // activity's cache directory.
            File file = File.createTempFile("picked", null, getParentActivity().getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8192-byte chunks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            return uri;
        }
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        return true;
    }

    @Override
    public void onDestroy() {
        // Disposes the calls collected in disposables: the delete, code-lookup, province and city
        // requests.
        super.onDestroy();
        disposables.dispose();
    }

    public static String normalizeMobile(String raw) {
        // Worked examples: "09121234567" loses one leading "0" and gains "98", giving
        // "989121234567". "+989121234567" loses the "+" and already starts with "98".
        // "00989121234567" loses two zeros. The raw input first goes through
        // PhoneDigitUtils.toEnglishDigits.
        String cleaned = PhoneDigitUtils.toEnglishDigits(raw);

        if (cleaned.startsWith("+")) {
            cleaned = cleaned.substring(1);
        }

        // Leading zeros are stripped at most twice, so "00" and "0" prefixes both end up without
        // zeros.
        if (cleaned.startsWith("0")) {
            cleaned = cleaned.substring(1);
        }

        if (cleaned.startsWith("0")) {
            cleaned = cleaned.substring(1);
        }

        // Prefixes "98" only when it is missing, so numbers already in that form pass through
        // unchanged.
        if (!cleaned.startsWith("98")) {
            cleaned = "98" + cleaned;
        }

        return cleaned;
    }

    public static boolean isValidMobile(String input) {
        // Callers pass the normalizeMobile result, so the pattern only has to accept the
        // twelve-digit form.
        return PHONE_PATTERN.matcher(input).matches();
    }

    private void loadStoreByCode(String code) {
        if (code == null || code.isEmpty()) {
            return;
        }

        // The enter-code button stays disabled until either callback runs, which blocks a second
        // lookup while one is in flight.
        enterCodeView.setEnabled(false);
        ProgressDialog progressDialog = new ProgressDialog(getParentActivity(), 3);
        progressDialog.setCanCancel(false);
        progressDialog.show();

        ApiCall<MessengerOutput<GetInitialStoreInfoOutput>> call =
                getApi().getInitialStoreInfo(code, new LoadListener<GetInitialStoreInfoOutput>() {
                    @Override
                    public void onDidLoad(GetInitialStoreInfoOutput response) {
                        enterCodeView.setEnabled(true);
                        progressDialog.dismiss();
                        // The returned store fills the form directly without a copy, and editMode
                        // is left as it was.
                        fillForm(response.store);
                    }

                    @Override
                    public void onError(Exception e) {
                        enterCodeView.setEnabled(true);
                        ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
                        progressDialog.dismiss();
                    }
                });

        if (call != null) {
            disposables.add(call);
        }
    }

    /**
     * Subscribes directly through ApiClient and adds the subscription to disposables, so it is
     * disposed in onDestroy. A failure reaches the callback's onError.
     */
    private void fetchProvinces(LoadListener<GetProvinceOutput> callback) {
        // onNext passes only output.data on, and onComplete does nothing, so the callback sees
        // exactly one result or one error.
        disposables.add(
                ApiClient.getInstance().getProvince(new EmptyInput())
                        .subscribeWith(new ApiCall<MessengerOutput<GetProvinceOutput>>() {
                            @Override
                            public void onNext(MessengerOutput<GetProvinceOutput> output) {
                                if (callback != null) {
                                    callback.onDidLoad(output.data);
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                if (callback != null) {
                                    callback.onError(new Exception(t));
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        })
        );
    }

    /**
     * Like fetchProvinces, a failure here reaches the callback's onError.
     */
    private void fetchProvinceCities(String provinceId, LoadListener<GetProvinceCityOutput> callback) {
        disposables.add(ApiClient.getInstance().getProvinceCity(
                new GetProvinceCityInput(provinceId))
                .subscribeWith(new ApiCall<MessengerOutput<GetProvinceCityOutput>>() {
                    @Override
                    public void onNext(MessengerOutput<GetProvinceCityOutput> output) {
                        if (callback != null) {
                            callback.onDidLoad(output.data);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        if (callback != null) {
                            callback.onError(new Exception(t));
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void queryStoreByQrCode(String qrCode) {
        // Only null is rejected here; onBarcodeScanned already stops empty codes.
        if (qrCode == null) {
            return;
        }

        ProgressDialog dialog = new ProgressDialog(getParentActivity(), 3);
        dialog.setCanCancel(false);
        dialog.show();
        getApi().getStoreCodeByQrCode(qrCode, new LoadListener<GetStoreCodeByQrCodeOutput>() {
            @Override
            public void onDidLoad(GetStoreCodeByQrCodeOutput response) {
                dialog.dismiss();
                // Exist puts the returned store code into the code field and scannedStoreCode.
                // NotExist shows a toast. Any other status only closes the dialog.
                if (response.status == GetStoreCodeByQrCodeOutput.Status.Exist) {
                    shopInfoCard.scannedStoreCode = response.store_code;
                    shopInfoCard.barcodeField.setText(response.store_code);
                } else if (response.status == GetStoreCodeByQrCodeOutput.Status.NotExist) {
                    ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.QrCodeNotExist));
                }
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                ToastUtils.showShortToast(getParentActivity(), StringResources.getString(R.string.ErrorTryAgain));
            }
        });
    }

    /**
     * Receives the download address of an uploaded image; uploadImage calls it only on success.
     */
    private interface UploadCallback {
        void onUploaded(String url);
    }

    /**
     * One entry in an ImageAdapter. Items with source 477 are picked images read through uri; the
     * others keep path, which fillFields and setInput fill from the stored store.
     */
    public static class ImageItem {
        public String path;
        public Uri uri;
        public int source;

        public String getImagePath() {
            // For picked items this returns the file path of the cache Uri made by copyToCache;
            // otherwise it returns path.
            if (source == 477) {
                return uri.getPath();
            }
            return path;
        }
    }

    /**
     * Shop section: store code with QR scanning, guild number, name, province and city pickers,
     * village, address, a map location and shop images. validateShop copies these into the shared
     * input, and fillFields fills them from a store.
     */
    public class ShopInfoCard extends MyCardView {
        View.OnClickListener clickListener;
        private MyEditText barcodeField;
        private MyEditText guildNumberField;
        private MyEditText storeNameField;
        private TextView provinceView;
        private TextView cityView;
        private MyEditText villageField;
        private MyEditText addressField;
        private FrameLayout locationView;
        private MyCardView mapContainer;
        private MapView mapView;
        private View changeAddressView;
        private RecyclerListView imageList;
        private ImageAdapter imageAdapter;
        /**
         * Stays null until a location is picked or loaded; validateShop fails while it is null.
         */
        private LocationObject location;
        private Context context;
        private GoogleMap map;
        /**
         * Set only by a successful QR lookup, together with the code field.
         */
        private String scannedStoreCode;
        private ProvinceObject province;
        private CityObject city;
        /**
         * Guards against starting a second city request while one is running, from either the city
         * click or setCity.
         */
        private boolean cityLoading;
        public ArrayList<ProvinceObject> provinces = new ArrayList<>();
        public ArrayList<CityObject> cities = new ArrayList<>();
        private ImageView scanImageView;

        public ShopInfoCard(Context context) {
            super(context);
            clickListener = v -> onChangeLocationClick(v);
            this.context = context;

            LayoutInflater.from(context).inflate(R.layout.layout_shop_info, this, true);

            locationView = findViewById(R.id.locationView);
            mapContainer = findViewById(R.id.mapContainer);
            mapView = findViewById(R.id.mapView);
            changeAddressView = findViewById(R.id.changeAddress);

            scanImageView = findViewById(R.id.imageViewScan);

            barcodeField = findViewById(R.id.editTextBarcode);
            guildNumberField = findViewById(R.id.etGuild_number);
            storeNameField = findViewById(R.id.etStoreName);
            villageField = findViewById(R.id.etVillage);
            addressField = findViewById(R.id.etAddress);
            provinceView = findViewById(R.id.textViewProvince);
            cityView = findViewById(R.id.textViewCity);
            // Both fields take digits only.
            barcodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
            guildNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);

            FrameLayout frameLayoutImage = findViewById(R.id.frameLayoutImage);
            imageList = new RecyclerListView(context);
            frameLayoutImage.addView(imageList, LayoutHelper.createSizeFrame(-1, -1));
            // The image list allows one image by its maxImages; ImageAdapter uses that value only
            // to dim the add cell.
            imageAdapter = new ImageAdapter(context, 1);
            imageList.setAdapter(imageAdapter);
            imageList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            imageList.setOnItemClickListener((view, position) -> onImageItemClick(view, position));

            // Starts with the map hidden and wires both the location row and the change-address
            // view to the location picker.
            hideLocation();

            scanImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the scanner only when permission is already granted; otherwise the
                    // permission flow opens it later.
                    if (checkCameraPermission()) {
                        openBarcodeScanner();
                    }
                }
            });

            // Starts loading provinces as soon as the card exists, which sets loadingProvinces on
            // the fragment.
            getProvince();
            provinceView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty list, such as after a failed load, triggers another load instead of
                    // opening an empty picker.
                    if (provinces == null || provinces.size() == 0) {
                        getProvince();
                        return;
                    }

                    DialogHelper.createSelectionDialog(context, "استان", provinces,
                            new DialogHelper.SelectionListener() {
                                @Override
                                public void onSelected(SelectableObject selectedItem) {
                                    if (selectedItem == null) {
                                        return;
                                    }

                                    // Picking the current province again changes nothing, so the
                                    // chosen city is kept.
                                    if (province != null && province.province_id != null &&
                                            province.province_id.equals(selectedItem.getId())) {
                                        return;
                                    }

                                    province = (ProvinceObject) selectedItem;
                                    provinceView.setText(selectedItem.getName());
                                    // A new province clears the city list, the chosen city and its
                                    // label, so no city from the old province stays selected.
                                    cities.clear();
                                    city = null;
                                    cityView.setText("");
                                    // Prefetches cities with no callback, so a later city tap can
                                    // show the picker without waiting.
                                    loadCities(null);
                                }
                            }).create().show();
                }
            });

            cityView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (province == null) {
                        ToastUtils.showLongToast(context, "لطفا ابتدا استان خود را وارد نمایید");
                        return;
                    }
                    // With no cities yet, it loads them behind a progress dialog and opens the
                    // picker when they arrive; a failure only closes the dialog.
                    if (cities == null || cities.size() == 0) {
                        if (cityLoading) {
                            return;
                        }
                        cityLoading = true;
                        ProgressDialog progressDialog = new ProgressDialog(context, 3);
                        progressDialog.show();
                        loadCities(new LoadListener<Integer>() {
                            @Override
                            public void onDidLoad(Integer response) {
                                cityLoading = false;
                                progressDialog.dismiss();
                                showCityPicker();
                            }

                            @Override
                            public void onError(Exception e) {
                                cityLoading = false;
                                progressDialog.dismiss();
                            }
                        });
                    } else {
                        showCityPicker();
                    }
                }
            });
        }

        /**
         * Replaces the province list with the response and clears loadingProvinces on both paths,
         * so the fragment's loading view can close.
         */
        private void getProvince() {
            loadingProvinces = true;
            refreshLoadingState();
            fetchProvinces(new LoadListener<GetProvinceOutput>() {
                @Override
                public void onDidLoad(GetProvinceOutput response) {
                    loadingProvinces = false;
                    provinces = new ArrayList<>();
                    provinces.addAll(response.provinces);
                    refreshLoadingState();
                }

                @Override
                public void onError(Exception e) {
                    loadingProvinces = false;
                    refreshLoadingState();
                }
            });
        }

        private void loadCities(LoadListener<Integer> callback) {
            // A missing province shows a toast and returns without calling the callback.
            if (province == null) {
                ToastUtils.showLongToast(context, "لطفا ابتدا استان خود را وارد نمایید");
                return;
            }

            fetchProvinceCities(province.province_id, new LoadListener<GetProvinceCityOutput>() {
                @Override
                public void onDidLoad(GetProvinceCityOutput response) {
                    // The list is cleared and refilled in place, so holders of the cities
                    // reference see the new entries. The callback only receives the value 1 as a
                    // completion signal.
                    cities.clear();
                    cities.addAll(response.cities);
                    if (callback != null) {
                        callback.onDidLoad(1);
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            });
        }

        /**
         * Shows the given city at once, then loads the city list for the current province in the
         * background so the picker has entries. It relies on province having been set first. A
         * null city leaves the previous selection.
         */
        private void setCity(CityObject city) {
            if (city == null) {
                return;
            }

            this.city = city;
            cityView.setText(city.name);
            if (cityLoading) {
                return;
            }

            cityLoading = true;
            loadCities(new LoadListener<Integer>() {
                @Override
                public void onDidLoad(Integer response) {
                    cityLoading = false;
                }

                @Override
                public void onError(Exception e) {
                    cityLoading = false;
                }
            });
        }

        private void onImageItemClick(View view, int position) {
            // Only the add cell at position 0 opens the image chooser; the result returns to
            // onActivityResult with code 103.
            if (position == 0) {
                getParentActivity().startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 103);
            }
        }

        private void onChangeLocationClick(View v) {
            ApplicationLoader.currentActivity.presentFragment(new LocationPickerFragment("انتخاب موقعیت", null, null, false,
                    new LocationPickerFragment.OnLocationPickedListener() {
                        @Override
                        public void onLocationSelected(double latitude, double longitude) {
                            // A latitude of exactly 0 is treated as no selection and ignored.
                            if (latitude != 0) {
                                LocationObject locationObject = new LocationObject(latitude, longitude);
                                setLocation(locationObject);
                            }
                        }
                    }));
        }

        private void showCityPicker() {
            // Does nothing while the list is empty; the click handler loads it first.
            if (cities == null || cities.size() == 0) {
                return;
            }
            DialogHelper.createSelectionDialog(context, "شهر", cities,
                    new DialogHelper.SelectionListener() {
                        @Override
                        public void onSelected(SelectableObject selectedItem) {
                            // Replaces the chosen city; validateShop later sends its city_id.
                            city = (CityObject) selectedItem;
                            cityView.setText(selectedItem.getName());
                        }
                    }).create().show();
        }

        public void addImage(Uri imageUri) {
            // Wraps a picked image Uri as a source-477 item, which getImagePath and the adapter
            // read through the Uri.
            ImageItem imageItem = new ImageItem();
            imageItem.uri = imageUri;
            imageItem.source = 477;
            imageAdapter.addItem(imageItem);
        }

        public void setInput(VisitorStoreObject storeObject) {
            // Fills with readOnly false, so the store code stays editable.
            fillFields(storeObject, false);
        }

        public void setLocation(LocationObject locationObject) {
            if (locationObject == null) {
                return;
            }

            // Sets location before the map loads, so validateShop accepts it even if the map never
            // becomes ready.
            location = locationObject;
            // The map view's lifecycle is started here on each call rather than from the
            // fragment's lifecycle.
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    MapsInitializer.initialize(context);
                    // Clears the previous marker so only the latest location is shown, at zoom 15,
                    // with all gestures disabled, which makes the map a static preview.
                    map.clear();
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(locationObject.latitude, locationObject.longitude), 15.0f));
                    map.addMarker(new MarkerOptions().position(new LatLng(locationObject.latitude, locationObject.longitude)));
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    map.getUiSettings().setAllGesturesEnabled(false);
                }
            });
            mapContainer.setVisibility(View.VISIBLE);
            changeAddressView.setVisibility(View.VISIBLE);
        }

        public boolean validateShop(AddStoreInput storeInput) {
            // Checks the fields in screen order and stops at the first failure. Values that passed
            // are already written into storeInput, so a failed attempt leaves them set. Only text
            // fields get an error state; province, city, location and image failures show just the
            // message.
            errorMessage = "تمام موارد ستاره دار کامل شوند!";
            if (TextUtils.isEmpty(barcodeField.getText())) {
                errorMessage = "کد فروشگاه خالی است";
                barcodeField.setErrorState(true);
                return false;
            } else {
                storeInput.store_code = barcodeField.getText().toString();
            }

            if (TextUtils.isEmpty(guildNumberField.getText())) {
                errorMessage = "شماره صنفی خالی است";
                this.guildNumberField.setErrorState(true);
                return false;
            } else {
                storeInput.guild_number = this.guildNumberField.getText().toString();
            }

            if (TextUtils.isEmpty(storeNameField.getText())) {
                errorMessage = "نام فروشگاه خالی است";
                this.storeNameField.setErrorState(true);
                return false;
            } else {
                storeInput.store_name = this.storeNameField.getText().toString();
            }

            if (province == null) {
                errorMessage = "لطفا استان را انتخاب کنید";
                return false;
            } else {
                storeInput.province_id = province.province_id;
            }

            if (city == null) {
                errorMessage = "لطفا شهر را انتخاب کنید";
                return false;
            } else {
                storeInput.city_id = city.city_id;
            }

            // Village is optional and is copied even when empty; submitIfReady later turns an
            // empty value into null.
            storeInput.village = villageField.getText().toString();

            if (TextUtils.isEmpty(addressField.getText())) {
                errorMessage = "آدرس خالی است";
                this.addressField.setErrorState(true);
                return false;
            } else {
                storeInput.address = this.addressField.getText().toString();
            }

            if (location == null) {
                errorMessage = "لطفا موقعیت مکانی را انتخاب کنید";
                return false;
            } else {
                storeInput.location = location;
            }

            // The first image becomes mainImage and any others are appended to
            // storeInput.otherImages. Example: three images give one mainImage and two entries in
            // otherImages.
            if (imageAdapter.images.isEmpty()) {
                errorMessage = "لطفا تصویر را انتخاب کنید";
                return false;
            } else {
                mainImage = imageAdapter.images.get(0).getImagePath();
                if (imageAdapter.images.size() > 1) {
                    for (int i = 1; i < imageAdapter.images.size(); i++) {
                        storeInput.otherImages.add(imageAdapter.images.get(i).getImagePath());
                    }
                }
            }

            return true;
        }

        public void hideLocation() {
            // Hides the map preview until setLocation shows it again.
            mapContainer.setVisibility(View.GONE);
            changeAddressView.setVisibility(View.GONE);
            locationView.setOnClickListener(clickListener);
            changeAddressView.setOnClickListener(clickListener);
        }

        /**
         * Fills each field only when the store has a value for it, so missing values keep what the
         * user typed. Location, province with city, and main image go through the same paths a
         * user choice would use.
         */
        public void fillFields(VisitorStoreObject storeObject, boolean readOnly) {
            if (storeObject == null) {
                return;
            }

            if (storeObject.store_code != null) {
                barcodeField.setText(storeObject.store_code);
            }

            if (readOnly) {
                // In read-only mode the code field stops taking input, both the field and the scan
                // icon are dimmed, and the scan click does nothing.
                barcodeField.setInputType(InputType.TYPE_NULL);
                barcodeField.setAlpha(0.5f);
                scanImageView.setAlpha(0.5f);
                scanImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }

            if (storeObject.guild_number != null) {
                guildNumberField.setText(storeObject.guild_number);
            }

            if (storeObject.store_name != null) {
                storeNameField.setText(storeObject.store_name);
            }

            if (storeObject.village != null) {
                villageField.setText(storeObject.village);
            }

            if (storeObject.address != null) {
                addressField.setText(storeObject.address);
            }

            if (storeObject.location != null) {
                setLocation(storeObject.location);
            }

            if (storeObject.province != null) {
                // The province is set before setCity, because setCity loads the city list for
                // this.province.
                this.province = storeObject.province;
                provinceView.setText(storeObject.province.name);
                setCity(storeObject.city);
            }

            if (!TextUtils.isEmpty(storeObject.main_image)) {
                ImageItem imageItem = new ImageItem();
                imageItem.source = 563; // from network
                imageItem.path = storeObject.main_image;
                // The stored image is added as a network item and also becomes mainImage, so
                // uploadImages sees it as unchanged and reuses its address.
                imageAdapter.addItem(imageItem);
                mainImage = storeObject.main_image;
            }
        }

    }

    /**
     * Owner section: name, family name, national id, mobile, phone, postal code, sheba number, a
     * category grid and a license image. validateOwner copies them into the shared input, and
     * setInput fills them from a store.
     */
    public class OwnerInfoCard extends MyCardView {
        private final RecyclerListView couponsList;
        private final RecyclerListView imagesList;
        private MyEditText nameField;
        private MyEditText familyField;
        private MyEditText nationalIdField;
        private MyEditText mobileField;
        private MyEditText phoneField;
        private MyEditText postalCodeField;
        private MyEditText shebaField;
        private ImageAdapter imageAdapter;
        private CategoryAdapter categoryAdapter;
        /**
         * Ids of the checked categories. The checkbox listeners in CategoryAdapter change it, and
         * validateOwner hands the same list to the input.
         */
        private ArrayList<String> categoryIds = new ArrayList<>();

        public OwnerInfoCard(Context context, BaseFragment parentFragment) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.layout_owner_shop_info, this, true);
            FrameLayout couponsContainer = findViewById(R.id.recyclerViewCoupons);
            FrameLayout imagesContainer = findViewById(R.id.recyclerViewImages);

            couponsList = new RecyclerListView(context);
            imagesList = new RecyclerListView(context);

            couponsContainer.addView(couponsList, LayoutHelper.createSizeFrame(-1, -1));
            imagesContainer.addView(imagesList, LayoutHelper.createSizeFrame(-1, -1));

            nationalIdField = findViewById(R.id.etNational);
            nameField = findViewById(R.id.etName);
            familyField = findViewById(R.id.etFamilyName);
            mobileField = findViewById(R.id.etMobile);
            phoneField = findViewById(R.id.etPhone);
            postalCodeField = findViewById(R.id.etPostalCode);
            shebaField = findViewById(R.id.etSheba);

            nationalIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
            mobileField.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
            postalCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
            shebaField.setInputType(InputType.TYPE_CLASS_NUMBER);

            categoryAdapter = new CategoryAdapter(context);
            couponsList.setAdapter(categoryAdapter);
            // Categories are shown as checkboxes in a two-column grid.
            couponsList.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));

            imageAdapter = new ImageAdapter(context, 1);
            imagesList.setAdapter(imageAdapter);
            imagesList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            imagesList.setOnItemClickListener((view, position) -> onImageItemClick(view, position));
        }

        private void onImageItemClick(View view, int position) {
            // As in ShopInfoCard, only the add cell opens the chooser, here with request code 101.
            if (position == 0) {
                getParentActivity().startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 101);
            }
        }

        /**
         * Replaces the checked category ids with the saved ones so only their checkboxes are shown
         * checked. Null entries are skipped.
         */
        private void setSelectedCategories(ArrayList<VisitorCategoryObject> categories) {
            categoryIds.clear();
            if (categories == null) {
                return;
            }

            for (VisitorCategoryObject category : categories) {
                if (category == null) {
                    continue;
                }

                categoryIds.add(category.category_id);
            }

            if (categoryAdapter != null) {
                categoryAdapter.notifyDataSetChanged();
            }
        }

        public void addBusinessLicense(Uri uri) {
            // Picked license images use the same source-477 wrapping as shop images.
            ImageItem imageItem = new ImageItem();
            imageItem.uri = uri;
            imageItem.source = 477;
            imageAdapter.addItem(imageItem);
        }

        public boolean validateOwner(AddStoreInput addStoreInput) {
            // Checks in order and stops at the first failure; passed values are already written
            // into addStoreInput. Phone is the only optional field, and the license image is
            // optional too.
            errorMessage = "تمام موارد ستاره دار کامل شوند!";
            if (TextUtils.isEmpty(nameField.getText())) {
                nameField.setErrorState(true);
                errorMessage = "نام خالی است";
                return false;
            } else {
                addStoreInput.name = nameField.getText().toString();
            }

            if (TextUtils.isEmpty(familyField.getText())) {
                familyField.setErrorState(true);
                errorMessage = "نام خانوادگی خالی است";
                return false;
            } else {
                addStoreInput.family = familyField.getText().toString();
            }

            if (TextUtils.isEmpty(nationalIdField.getText())) {
                nationalIdField.setErrorState(true);
                errorMessage = "کد ملی خالی است";
                return false;
            } else {
                // The national id must be exactly 10 characters; the field's input type limits it
                // to digits.
                if (nationalIdField.getText().length() != 10) {
                    nationalIdField.setErrorState(true);
                    errorMessage = "کد ملی باید ده رقمی باشد";
                    return false;
                }
                addStoreInput.national_id = nationalIdField.getText().toString();
            }

            if (TextUtils.isEmpty(mobileField.getText())) {
                errorMessage = "شماره موبایل خالی است";
                mobileField.setErrorState(true);
                return false;
            } else {
                // The mobile is normalized before matching, so "09121234567" is accepted and
                // stored as "989121234567".
                String mobile = normalizeMobile(mobileField.getText().toString());
                if (!isValidMobile(mobile)) {
                    errorMessage = "شماره موبایل به درستی وارد نشده";
                    mobileField.setErrorState(true);
                    return false;
                }
                addStoreInput.mobile = normalizeMobile(mobileField.getText().toString());
            }

            // Phone is copied only when non-empty, so an empty field leaves any earlier value in
            // the input.
            if (!TextUtils.isEmpty(phoneField.getText().toString())) {
                addStoreInput.phone = phoneField.getText().toString();
            }

            if (TextUtils.isEmpty(postalCodeField.getText())) {
                errorMessage = "کد پستی خالی است";
                postalCodeField.setErrorState(true);
                return false;
            } else {
                addStoreInput.postal_code = postalCodeField.getText().toString();
            }

            if (TextUtils.isEmpty(shebaField.getText())) {
                shebaField.setErrorState(true);
                errorMessage = "شماره شبا خالی است";
                return false;
            } else {
                // The sheba number must be exactly 24 characters; for example, 23 digits fail with
                // the length message.
                if (shebaField.getText().length() != 24) {
                    shebaField.setErrorState(true);
                    errorMessage = "شماره شبا باید ۲۴ رقمی باشد";
                    return false;
                }
                addStoreInput.sheba_number = shebaField.getText().toString();
            }

            if (categoryIds.isEmpty()) {
                errorMessage = "لطفا نوع کالابرگ را انتخاب نمایید";
                return false;
            } else {
                // The input gets the list itself, so later checkbox changes also change
                // addStoreInput.categories.
                addStoreInput.categories = categoryIds;
            }

            if (imageAdapter.images.size() > 0) {
                // Only the first license image is used.
                businessLicense = imageAdapter.images.get(0).getImagePath();
            } else {
                businessLicense = null;
            }

            return true;
        }

        public void setCategories(ArrayList<VisitorCategoryObject> categories) {
            // Replaces the grid's contents with the loaded categories; checked state still comes
            // from categoryIds.
            categoryAdapter.categories.clear();
            categoryAdapter.categories.addAll(categories);
            categoryAdapter.notifyDataSetChanged();
        }

        public void setInput(VisitorStoreObject storeObject) {
            // Like fillFields, it fills only fields that have values. The stored license becomes
            // businessLicense, so an unchanged license is not uploaded again.
            if (storeObject == null) {
                return;
            }

            if (storeObject.name != null) {
                nameField.setText(storeObject.name);
            }

            if (storeObject.family != null) {
                familyField.setText(storeObject.family);
            }

            if (storeObject.national_id != null) {
                nationalIdField.setText(storeObject.national_id);
            }

            if (storeObject.mobile != null) {
                mobileField.setText(storeObject.mobile);
            }

            if (storeObject.sheba_number != null) {
                shebaField.setText(storeObject.sheba_number);
            }

            if (storeObject.phone != null) {
                phoneField.setText(storeObject.phone);
            }

            if (storeObject.postal_code != null) {
                postalCodeField.setText(storeObject.postal_code);
            }

            if (storeObject.categories != null) {
                setSelectedCategories(storeObject.categories);
            }

            if (!TextUtils.isEmpty(storeObject.business_license)) {
                ImageItem imageItem = new ImageItem();
                imageItem.source = 563; // from network
                imageItem.path = storeObject.business_license;
                imageAdapter.addItem(imageItem);
                businessLicense = storeObject.business_license;
            }
        }

        /**
         * Shows one checkbox per category. The checked state is read from categoryIds and written
         * back to it.
         */
        public class CategoryAdapter extends RecyclerListView.RecyclerAdapter {
            private ArrayList<VisitorCategoryObject> categories = new ArrayList<>();
            private Context context;

            private CategoryAdapter(Context context) {
                this.context = context;
            }

            @Override
            public int getItemCount() {
                return categories.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                CheckBox view = (CheckBox) holder.itemView;
                final VisitorCategoryObject category = categories.get(position);
                view.setText(category.name);
                // The listener is replaced on every bind. The previous bind's listener is detached
                // before setChecked, so restoring the state does not add or remove ids.
                view.setOnCheckedChangeListener(null);
                // A checkbox is checked only when its category_id is in categoryIds.
                view.setChecked(!categoryIds.isEmpty() && categoryIds.contains(category.category_id));
                view.setOnCheckedChangeListener((buttonView, isChecked) -> onCategoryChecked(category, buttonView, isChecked));
            }

            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                return true;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = ViewFactory.createCheckBox(context, 12, Color.BLACK, false);
                ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(-1, -2);
                params.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
                view.setLayoutParams(params);
                return new RecyclerListView.RecyclerViewHolder(view);
            }

            private void onCategoryChecked(VisitorCategoryObject category, CompoundButton button, boolean checked) {
                // Checking adds the id and unchecking removes it, which keeps categoryIds in step
                // with the checkboxes.
                if (checked) {
                    categoryIds.add(category.category_id);
                } else {
                    categoryIds.remove(category.category_id);
                }
            }
        }
    }

    /**
     * Employee section: rows of employees up to a limit of five. validateEmployees collects filled
     * rows into the input, and setInput shows a store's employees.
     */
    public class EmployeesCard extends MyCardView {
        private TextView addButton;
        private RecyclerListView employeesList;
        private EmployeeAdapter employeeAdapter;

        public EmployeesCard(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.layout_employees_shop_info, this, true);
            addButton = findViewById(R.id.btnAdd);

            employeesList = new RecyclerListView(context);
            FrameLayout frameEmployees = findViewById(R.id.frameEmployees);
            frameEmployees.addView(employeesList);
            employeesList.setLayoutManager(new LinearLayoutManager(context));
            employeeAdapter = new EmployeeAdapter(context);
            employeesList.setAdapter(employeeAdapter);
            employeesList.setScrollEnabled(false);

            employeesList.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(context, R.drawable.divider)));

            addButton.setOnClickListener(this::onAddEmployeeClick);
        }

        private void onAddEmployeeClick(View v) {
            // Adds a row only below five rows and hides the add button once there are five.
            // Example: the fifth tap adds row five and hides the button.
            if (employeeAdapter.getItemCount() < 5) {
                employeeAdapter.addEmptyEmployee();
            }
            addButton.setVisibility(employeeAdapter.getItemCount() < 5 ? VISIBLE : GONE);
        }

        public boolean validateEmployees(AddStoreInput addStoreInput) {
            // Checks rows in order and stops at the first invalid row. Rows whose four fields are
            // all empty are skipped, so leftover blank rows do not block submission.
            errorMessage = "تمام موارد ستاره دار کامل شوند!";

            boolean firstOne = true;

            for (StoreEmployeeObject employee : employeeAdapter.employees) {
                if (TextUtils.isEmpty(employee.national_id) &&
                        TextUtils.isEmpty(employee.name) &&
                        TextUtils.isEmpty(employee.family) &&
                        TextUtils.isEmpty(employee.mobile)) {
                    continue;
                }

                // A partly filled row must have all four fields, a 10-character national id and a
                // mobile that passes isValidMobile.
                if (TextUtils.isEmpty(employee.national_id)) {
                    errorMessage = "کد ملی خالی است";
                    return false;
                }

                if (employee.national_id.length() != 10) {
                    errorMessage = "کد ملی باید ده رقمی باشد";
                    return false;
                }

                if (TextUtils.isEmpty(employee.name)) {
                    errorMessage = "نام خالی است";
                    return false;
                }
                if (TextUtils.isEmpty(employee.family)) {
                    errorMessage = "نام خانوادگی خالی است";
                    return false;
                }
                if (TextUtils.isEmpty(employee.mobile)) {
                    errorMessage = "شماره موبایل خالی است";
                    return false;
                } else {
                    String mobile = normalizeMobile(employee.mobile);
                    if (!isValidMobile(mobile)) {
                        errorMessage = "شماره موبایل به درستی وارد نشده";
                        return false;
                    }
                    // The normalized mobile is written back into the employee object that the list
                    // and the request share.
                    employee.mobile = normalizeMobile(employee.mobile);
                    // store_employees gets a fresh list only when the first valid row is found.
                    // With no filled rows it keeps its earlier value.
                    if (firstOne) {
                        firstOne = false;
                        addStoreInput.store_employees = new ArrayList<>();
                    }
                    addStoreInput.store_employees.add(employee);
                }
            }

            return true;
        }

        public void setInput(VisitorStoreObject storeObject) {
            if (storeObject == null) {
                return;
            }

            // A store without employees leaves the current rows as they are.
            if (storeObject.store_employees == null || storeObject.store_employees.size() == 0) {
                return;
            }

            if (employeeAdapter != null) {
                // The adapter takes the store's list itself, so edits in the cells write into
                // those employee objects.
                employeeAdapter.setEmployees(storeObject.store_employees);
                employeeAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Each row shows one StoreEmployeeObject; the rows' text watchers edit these objects in
         * place.
         */
        private class EmployeeAdapter extends RecyclerListView.RecyclerAdapter {
            private final Context context;
            private ArrayList<StoreEmployeeObject> employees = new ArrayList<>();

            public EmployeeAdapter(Context context) {
                this.context = context;
            }

            @Override
            public int getItemCount() {
                return employees.size();
            }

            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                return false;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                EmployeeCell employeeCell = (EmployeeCell) holder.itemView;
                StoreEmployeeObject employee = employees.get(position);
                employeeCell.bind(employee);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                EmployeeCell employeeCell = new EmployeeCell(context);
                ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(-1, -2);
                params.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
                employeeCell.setLayoutParams(params);
                return new RecyclerListView.RecyclerViewHolder(employeeCell);
            }

            public void addEmptyEmployee() {
                // An empty row appears at the end; its fields fill in as the user types.
                employees.add(new StoreEmployeeObject());
                notifyDataSetChanged();
            }

            public void setEmployees(ArrayList<StoreEmployeeObject> employees) {
                // Only swaps the list reference; the caller calls notifyDataSetChanged.
                this.employees = employees;
            }
        }

        /**
         * One editable employee row. Four text watchers copy each field's current text into the
         * bound employee as the user types.
         */
        private class EmployeeCell extends FrameLayout {
            private final MyEditText nameField;
            private final MyEditText familyField;
            private final MyEditText mobileField;
            private final MyEditText nationalIdField;
            private StoreEmployeeObject employee;

            public EmployeeCell(Context context) {
                super(context);
                LayoutInflater.from(context).inflate(R.layout.layout_employees_item_cell, this, true);

                nameField = findViewById(R.id.etName);
                familyField = findViewById(R.id.etFamilyName);
                mobileField = findViewById(R.id.etMobile);
                nationalIdField = findViewById(R.id.etNational);

                mobileField.setInputType(InputType.TYPE_CLASS_NUMBER);
                nationalIdField.setInputType(InputType.TYPE_CLASS_NUMBER);

                nameField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The null check covers edits before bind has attached an employee.
                        if (employee != null) {
                            employee.name = nameField.getText().toString();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                familyField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (employee != null) {
                            employee.family = familyField.getText().toString();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                mobileField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (employee != null) {
                            // The raw text is stored here; validateEmployees normalizes it later.
                            employee.mobile = mobileField.getText().toString();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                nationalIdField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (employee != null) {
                            employee.national_id = nationalIdField.getText().toString();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

            public void bind(StoreEmployeeObject employee) {
                // The employee is assigned before the fields are set, because setText fires the
                // watchers. Setting the text first would write the new row's values into the
                // previously bound employee.
                this.employee = employee;

                if (employee != null) {
                    nameField.setText(employee.name == null ? "" : employee.name);
                    familyField.setText(employee.family == null ? "" : employee.family);
                    nationalIdField.setText(employee.national_id == null ? "" : employee.national_id);
                    mobileField.setText(employee.mobile == null ? "" : employee.mobile);
                }
            }
        }
    }

    /**
     * Image strip whose first cell is an add button, followed by one cell per image. Position p
     * greater than 0 shows images.get(p - 1).
     */
    public static class ImageAdapter extends RecyclerListView.RecyclerAdapter {
        private Context context;
        private ArrayList<ImageItem> images = new ArrayList<>();
        private int maxImages;

        private ImageAdapter(Context context, int maxImages) {
            this.context = context;
            this.maxImages = maxImages;
        }

        @Override
        public int getItemCount() {
            // One extra cell for the add button, so an empty list still shows one cell.
            return images.size() + 1;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position > 0 && position <= images.size()) {
                int i = position - 1;
                ImageView imageView = holder.itemView.findViewById(R.id.imageView);
                ImageItem imageItem = images.get(i);
                // Source-477 items load from their Uri; others go through ImageLoader with their
                // path.
                if (imageItem.source == 477) {
                    imageView.setImageURI(imageItem.uri);
                } else {
                    ImageLoader.loadRoundedImage(context, imageView, imageItem.path);
                }

                ImageView deleteView = holder.itemView.findViewById(R.id.btnDelete);
                // The index is captured at bind time. removeImage calls notifyDataSetChanged,
                // which rebinds every cell, so later cells get their new indices.
                deleteView.setOnClickListener(v -> removeImage(i, v));
            } else if (position == 0) {
                // maxImages only dims the add cell: at 1, one image sets the alpha to 0.5. addItem
                // itself adds regardless of the count.
                holder.itemView.setAlpha(images.size() < maxImages ? 1f : 0.5f);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // View type 0 is the add cell and 1 an image cell. Both are 120 dp square with 4 dp
            // margins.
            if (viewType == 0) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_add_image_cell, null, false);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.layout_picture_item, null, false);
            }
            ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(AndroidUtilities.dp(120), AndroidUtilities.dp(120));
            params.setMargins(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
            view.setLayoutParams(params);
            return new RecyclerListView.RecyclerViewHolder(view);
        }

        public void addItem(ImageItem imageItem) {
            // Appends and redraws the whole list.
            images.add(imageItem);
            notifyDataSetChanged();
        }

        private void removeImage(int position, View v) {
            images.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            return 1;
        }
    }
}
