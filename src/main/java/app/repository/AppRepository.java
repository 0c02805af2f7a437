/*
 * Wraps the app's server calls in one shared instance and keeps the session state the UI reads.
 * Most public methods follow one path: they build an input object from their arguments, subscribe
 * to the matching ApiClient observable, and forward the response data or the error to a
 * LoadListener, returning the ApiCall so the caller can dispose of it. Device registration is a
 * separate chain: refreshFirebaseToken asks Firebase for the token, handleFirebaseTokenTask
 * decides whether to register, and registerDevice sends the request and records the token and app
 * version in preferences. signIn stores the auth data and then forces that chain, while
 * clearSession and logout wipe preferences, the cache database and mainInfo.
 */
package app.repository;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import ir.Utilities;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.api.ApiClient;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.helper.CacheDatabaseHelper;
import ir.alvitia.android.helper.CompleteOnErrorObserver;
import ir.alvitia.android.helper.FlavorHelper;
import ir.alvitia.android.model.BoughtCouponObject;
import ir.alvitia.android.model.EmployeeStoreObject;
import ir.alvitia.android.model.FormDataObject;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MainInfo;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.RegisterDeviceInput;
import ir.alvitia.android.model.RegisterDeviceOutput;
import ir.alvitia.android.model.api.AckPurchaseInput;
import ir.alvitia.android.model.api.AckPurchaseOutput;
import ir.alvitia.android.model.api.ActionCouponToCartInput;
import ir.alvitia.android.model.api.ActionCouponToCartOutput;
import ir.alvitia.android.model.api.ActionProductToCartInput;
import ir.alvitia.android.model.api.ActionProductToCartOutput;
import ir.alvitia.android.model.api.AddMemberAccessInput;
import ir.alvitia.android.model.api.AddMemberAccessOutput;
import ir.alvitia.android.model.api.AddStoreInput;
import ir.alvitia.android.model.api.AddStoreObjectInput;
import ir.alvitia.android.model.api.AddStoreObjectOutput;
import ir.alvitia.android.model.api.AddStoreOutput;
import ir.alvitia.android.model.api.BuyCartOutput;
import ir.alvitia.android.model.api.CheckValidateItemInput;
import ir.alvitia.android.model.api.CheckValidateItemOutput;
import ir.alvitia.android.model.api.ConfirmPaymentInput;
import ir.alvitia.android.model.api.ConfirmPaymentOutput;
import ir.alvitia.android.model.api.CreateInvoiceInput;
import ir.alvitia.android.model.api.CreateInvoiceOutput;
import ir.alvitia.android.model.api.DeleteStoreInput;
import ir.alvitia.android.model.api.DeleteStoreOutput;
import ir.alvitia.android.model.api.EmptyInput;
import ir.alvitia.android.model.api.GetAccountInfoInput;
import ir.alvitia.android.model.api.GetAccountInfoOutput;
import ir.alvitia.android.model.api.GetBoughtCouponListInput;
import ir.alvitia.android.model.api.GetBoughtCouponListOutput;
import ir.alvitia.android.model.api.GetBoughtProductListInput;
import ir.alvitia.android.model.api.GetBoughtProductListOutput;
import ir.alvitia.android.model.api.GetCartItemsInput;
import ir.alvitia.android.model.api.GetCartItemsOutput;
import ir.alvitia.android.model.api.GetCategoriesInput;
import ir.alvitia.android.model.api.GetCategoriesOutput;
import ir.alvitia.android.model.api.GetCategoryItemListInput;
import ir.alvitia.android.model.api.GetCategoryItemListOutput;
import ir.alvitia.android.model.api.GetEmployeeStoresInput;
import ir.alvitia.android.model.api.GetEmployeeStoresOutput;
import ir.alvitia.android.model.api.GetFamilyInfoOutput;
import ir.alvitia.android.model.api.GetInitialStoreInfoInput;
import ir.alvitia.android.model.api.GetInitialStoreInfoOutput;
import ir.alvitia.android.model.api.GetMainInfoInput;
import ir.alvitia.android.model.api.GetMainInfoOutput;
import ir.alvitia.android.model.api.GetNearStoresInput;
import ir.alvitia.android.model.api.GetNearStoresOutput;
import ir.alvitia.android.model.api.GetObjectByBarcodeInput;
import ir.alvitia.android.model.api.GetObjectByBarcodeOutput;
import ir.alvitia.android.model.api.GetPaymentOptionInput;
import ir.alvitia.android.model.api.GetPaymentOptionOutput;
import ir.alvitia.android.model.api.GetStoreCashoutsInput;
import ir.alvitia.android.model.api.GetStoreCashoutsOutput;
import ir.alvitia.android.model.api.GetStoreCodeByQrCodeInput;
import ir.alvitia.android.model.api.GetStoreCodeByQrCodeOutput;
import ir.alvitia.android.model.api.GetStoreInfoByQrCodeInput;
import ir.alvitia.android.model.api.GetStoreInfoByQrCodeOutput;
import ir.alvitia.android.model.api.GetStoreObjectsInput;
import ir.alvitia.android.model.api.GetStoreObjectsOutput;
import ir.alvitia.android.model.api.GetStoreOrdersInput;
import ir.alvitia.android.model.api.GetStoreOrdersOutput;
import ir.alvitia.android.model.api.GetStoresInput;
import ir.alvitia.android.model.api.GetStoresOutput;
import ir.alvitia.android.model.api.GetTokenOrdersInput;
import ir.alvitia.android.model.api.GetTokenOrdersOutput;
import ir.alvitia.android.model.api.GetUserTokenOutput;
import ir.alvitia.android.model.api.GetVisitorCategoriesOutput;
import ir.alvitia.android.model.api.GetVisitorStoresInput;
import ir.alvitia.android.model.api.GetVisitorStoresOutput;
import ir.alvitia.android.model.api.GetWalletStatusInput;
import ir.alvitia.android.model.api.GetWalletStatusOutput;
import ir.alvitia.android.model.api.GetWalletTransactionsInput;
import ir.alvitia.android.model.api.GetWalletTransactionsOutput;
import ir.alvitia.android.model.api.LogoutInput;
import ir.alvitia.android.model.api.LogoutOutput;
import ir.alvitia.android.model.api.RemoveMemberAccessInput;
import ir.alvitia.android.model.api.RemoveMemberAccessOutput;
import ir.alvitia.android.model.api.ReverseBoughtCouponInput;
import ir.alvitia.android.model.api.ReverseBoughtCouponOutput;
import ir.alvitia.android.model.api.SendCodeInput;
import ir.alvitia.android.model.api.SendCodeOutput;
import ir.alvitia.android.model.api.SignInInput;
import ir.alvitia.android.model.api.SignInOutput;
import ir.alvitia.android.model.api.UploadImageInput;
import ir.alvitia.android.model.api.UploadImageOutput;
import ir.alvitia.android.model.api.UseItemInput;
import ir.alvitia.android.model.api.UseItemOutput;
import ir.alvitia.android.model.api.VisitorEditStoreInput;
import ir.alvitia.android.model.api.VisitorEditStoreOutput;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import callback.Callback;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import logging.AppLog;
import network.ApiCall;
import util.AppVersionUtil;

public class AppRepository {

    /**
     * Set only by getMainInfo when the server answers OK with data, and reset to null by
     * clearSession; getMainInfo hands this field to its listener, so a failed refresh still
     * delivers the last good value.
     */
    public MainInfo mainInfo = null;
    /**
     * Holds the observer of the device registration in flight. registerDevice reads it to decide
     * whether an unforced call may start, and the observer disposes of itself on completion or
     * error so that isDisposed() turns true and the next call can go ahead.
     */
    private CompleteOnErrorObserver<MessengerOutput<RegisterDeviceOutput>> subscription;
    /**
     * Volatile so the unsynchronized first read in getInstance sees a fully built object once
     * another thread has published it.
     */
    private static volatile AppRepository instance = null;

    /**
     * Runs on Utilities.backgroundQueue from clearSession, which keeps the Firebase deletion off
     * the caller's thread. An IOException is only printed, so the session is still cleared locally
     * when the deletion fails.
     */
    private static void clearFirebaseInstance() {
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        try {
            instanceID.deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private AppRepository() {
    }

    /**
     * Called when Firebase cannot produce a token. The device is still registered, with an empty
     * token, so the server learns the version and device details, and the caller's callback is
     * answered by registerDevice's observer.
     */
    private void onFirebaseTokenError(boolean force, Callback callback, Exception e) {
        registerDevice(force, callback, "");
    }

    /**
     * Runs when the token task completes, whether it succeeded or failed. On success it compares
     * the stored version name with the running one and the stored token with the new one, and it
     * registers only when forced, when the token differs, or when the version changed. Example:
     * last token "A", new token "A", same version, force false, so the callback gets onSuccess at
     * once and no request is sent.
     */
    private void handleFirebaseTokenTask(boolean force, Callback callback, Task<InstanceIdResult> task) {
        if (task.isSuccessful() && task.getResult() != null) {
            String token = task.getResult().getToken();
            AppLog.log("FireBaseException", "" + token);
            // An empty default means the first run after install counts as a version change, so
            // the cache is cleared and the device is registered.
            String lastVersion = ApiClient.getInstance().getPreferences().getString(AppPreferences.Key.lastVersion, "");
            String currentVersion = AppVersionUtil.getVersionName(ApplicationLoader.applicationContext);

            boolean versionChanged = !currentVersion.equals(lastVersion);

            // The cache is cleared before registration is tried, and lastVersion is written only
            // after registration succeeds. If the request fails, the next refresh sees the version
            // change again and clears the cache once more.
            if (versionChanged)
                CacheDatabaseHelper.getInstance().clearCache();

            // "notSended" is the default for a token that has never been recorded, so a device
            // with no stored token registers as long as Firebase returns a real token.
            if (force || !ApiClient.getInstance().getPreferences().getString(AppPreferences.Key.lastFireBaseTokenRegistered, "notSended").equals(token) || versionChanged) {
                registerDevice(force, callback, token);
            } else {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        } else {
            // This branch never calls the callback; on failure the callback is answered through
            // onFirebaseTokenError, which the failure listener reaches.
            Log.w("FireBase", "getInstanceId failed", task.getException());
            // A new, empty Exception is logged here, not the task's own exception, which only goes
            // to Log.w above.
            AppLog.logException(new Exception());
        }
    }

    /**
     * Collects device details with fallbacks, builds the registration input and, unless a
     * registration is already running and this call is not forced, subscribes a new observer. That
     * observer reports to the callback and stores the token and version that
     * handleFirebaseTokenTask compares on later runs.
     */
    private void registerDevice(boolean forceRegister, final Callback callback, final String token) {
        String model = "Android unknown";
        String lang = "en";
        String osver = "SDK " + Build.VERSION.SDK_INT;
        try {
            // Manufacturer and model are joined with no separator, so manufacturer "M" and model
            // "X1" give "MX1".
            model = android.os.Build.MANUFACTURER + "" + android.os.Build.MODEL;
            osver = "SDK " + Build.VERSION.SDK_INT;
            lang = Locale.getDefault().getLanguage();
        } catch (Exception ignored) {
            model = "Android unknown";
            lang = "en";
        }
        // A blank language, model or OS string is replaced so the server never receives a
        // whitespace-only value.
        if (lang.trim().length() == 0) {
            lang = "en";
        }
        if (model.trim().length() == 0) {
            model = "Android unknown";
        }
        if (osver.trim().length() == 0) {
            osver = "SDK Unknown";
        }

        RegisterDeviceInput input = new RegisterDeviceInput();
        // The version name gets the "MA_" prefix; version "1.2" is sent as "MA_1.2".
        input.app_version = "MA_" + AppVersionUtil.getVersionName(ApplicationLoader.applicationContext);
        input.device_model = model;
        input.lang_code = lang;
        input.system_version = osver;
        input.token = token;
        input.device_hash = AppPreferences.getDeviceHash(ApplicationLoader.applicationContext);

        // A forced call disposes of the running registration first, so the new input, for example
        // the token after sign-in, replaces the old request.
        if (forceRegister && subscription != null) {
            subscription.dispose();
        }

        // an unforced registration is skipped while a previous one is still running
        if (forceRegister || subscription == null || subscription.isDisposed()) {
            // subscribeWith returns the observer it was given, which becomes the new in-flight
            // marker checked by the condition above.
            subscription = ApiClient.getInstance().registerDevice(input).subscribeWith(new CompleteOnErrorObserver<MessengerOutput<RegisterDeviceOutput>>() {
                @Override
                public void onNext(MessengerOutput<RegisterDeviceOutput> res) {
                    String currentVersion = AppVersionUtil.getVersionName(ApplicationLoader.applicationContext);
                    ApiClient.getInstance().getPreferences().putString(AppPreferences.Key.lastFireBaseTokenRegistered, token);
                    ApiClient.getInstance().getPreferences().putString(AppPreferences.Key.lastVersion, "" + currentVersion);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onComplete() {
                    if (subscription != null) {
                        subscription.dispose();
                    }
                }

                // The callback hears onFailure and the observer disposes of itself, so a later
                // unforced refresh may try again.
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    if (callback != null) {
                        callback.onFailure();
                    }
                    if (subscription != null) {
                        subscription.dispose();
                    }
                }
            });
        }
    }

    /**
     * Double-checked locking: the volatile field is read once outside the lock for the fast path
     * and again inside it, so only one instance is ever built. The lock is taken on
     * ApiClient.class, not on this class.
     */
    public static AppRepository getInstance() {
        AppRepository localInstance = instance;
        if (localInstance == null) {
            synchronized (ApiClient.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AppRepository();
                }
            }
        }
        return localInstance;
    }

    /**
     * Unlike most methods here, an empty invoice token is reported to the listener as an "Invalid
     * Input" error before null is returned, so the caller does not wait for a callback that never
     * comes.
     */
    public ApiCall<MessengerOutput<GetPaymentOptionOutput>> getPaymentOptions(String invoiceToken, long payableAmount, boolean hasReduction, final LoadListener<GetPaymentOptionOutput> loadListener) {
        if (TextUtils.isEmpty(invoiceToken)) {
            loadListener.onError(new Exception("Invalid Input"));
            return null;
        }
        GetPaymentOptionInput input = new GetPaymentOptionInput(invoiceToken, payableAmount, hasReduction);
        return ApiClient.getInstance().getPaymentOption(input).subscribeWith(new ApiCall<MessengerOutput<GetPaymentOptionOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetPaymentOptionOutput> value) {
                // A response whose data is null is dropped: the listener gets neither onDidLoad
                // nor onError for it.
                if (loadListener != null && value.data != null) {
                    loadListener.onDidLoad(value.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            // Completion is ignored; the listener's only signals are onDidLoad and onError.
            @Override
            public void onComplete() {
            }
        });
    }


    /**
     * Returns the employee store saved in preferences, which can be null when none is stored, as
     * getCurrentStoreCode's check shows.
     */
    public EmployeeStoreObject getCurrentStore() {
        return ApiClient.getInstance().getPreferences().getEmployeeStore();
    }

    /**
     * Neither argument is checked or normalized; unlike most paged calls here, an empty startId is
     * sent as an empty string, not as null.
     */
    public ApiCall<MessengerOutput<GetStoreCashoutsOutput>> getStoreCashouts(String startId, String storeCode, final LoadListener<GetStoreCashoutsOutput> loadListener) {
        GetStoreCashoutsInput input = new GetStoreCashoutsInput();
        input.start_id = startId;
        input.store_code = storeCode;
        return ApiClient.getInstance().getStoreCashouts(input).subscribeWith(new ApiCall<MessengerOutput<GetStoreCashoutsOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetStoreCashoutsOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Returns null when no employee store is stored, and callers such as getWalletStatus then send
     * a null store code.
     */
    public String getCurrentStoreCode() {
        EmployeeStoreObject currentStoreObject = ApiClient.getInstance().getPreferences().getEmployeeStore();
        if (currentStoreObject != null) {
            return currentStoreObject.store_code;
        }
        return null;
    }

    /**
     * The store code comes from preferences, not from an argument, so the status is for whichever
     * store is currently saved, or for none if nothing is saved.
     */
    public ApiCall<MessengerOutput<GetWalletStatusOutput>> getWalletStatus(final LoadListener<GetWalletStatusOutput> loadListener) {
        GetWalletStatusInput input = new GetWalletStatusInput();
        input.store_code = getCurrentStoreCode();
        return ApiClient.getInstance().getWalletStatus(input).subscribeWith(new ApiCall<MessengerOutput<GetWalletStatusOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetWalletStatusOutput> res) {
                // Data is forwarded even when null, so the listener must handle a null status.
                if (loadListener != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * A null or empty startId is sent as null, and the search text is passed unchanged.
     */
    public ApiCall<MessengerOutput<GetStoresOutput>> getStores(String startId, String text, long delay, final LoadListener<GetStoresOutput> loadListener) {
        GetStoresInput input = new GetStoresInput();
        input.start_id = !(startId == null || startId.length() <= 0) ? startId : null;
        input.search_text = text;
        // delay holds each response for the given milliseconds before it is passed on, while
        // errors are not delayed by this form of delay. observeOn delivers the listener callbacks
        // on the Android main thread. Example: delay 300 means a result that arrives at once
        // reaches onDidLoad about 300 ms later.
        return ApiClient.getInstance().getStores(input).delay(delay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ApiCall<MessengerOutput<GetStoresOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetStoresOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * An empty or null QR code returns null without any request and without calling the listener.
     */
    public ApiCall<MessengerOutput<GetStoreCodeByQrCodeOutput>> getStoreCodeByQrCode(String qrCode, final LoadListener<GetStoreCodeByQrCodeOutput> loadListener) {
        if (TextUtils.isEmpty(qrCode)) {
            return null;
        }
        GetStoreCodeByQrCodeInput input = new GetStoreCodeByQrCodeInput();
        input.qr_code = qrCode;
        return ApiClient.getInstance().getStoreCodeByQrCode(input).subscribeWith(new ApiCall<MessengerOutput<GetStoreCodeByQrCodeOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetStoreCodeByQrCodeOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Unlike getStoreCodeByQrCode, the QR code is not checked, and the response data is forwarded
     * even when null.
     */
    public ApiCall<MessengerOutput<GetStoreInfoByQrCodeOutput>> getStoreInfoByQrCode(String qrCode, final LoadListener<GetStoreInfoByQrCodeOutput> loadListener) {
        GetStoreInfoByQrCodeInput input = new GetStoreInfoByQrCodeInput();
        input.qr_code = qrCode;
        return ApiClient.getInstance().getStoreInfoByQrCode(input).subscribeWith(new ApiCall<MessengerOutput<GetStoreInfoByQrCodeOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetStoreInfoByQrCodeOutput> res) {
                if (loadListener != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Both the store code and the object type are required; a missing one returns null with no
     * request and no callback. An empty startId is sent as null.
     */
    public ApiCall<MessengerOutput<GetStoreObjectsOutput>> getStoreObjects(InvoiceObject.TypeEnum objectType, String storeCode, String startId, final LoadListener<GetStoreObjectsOutput> loadListener) {
        if (TextUtils.isEmpty(storeCode) || objectType == null) {
            return null;
        }
        GetStoreObjectsInput input = new GetStoreObjectsInput();
        input.object_type = objectType;
        input.start_id = TextUtils.isEmpty(startId) ? null : startId;
        input.store_code = storeCode;
        return ApiClient.getInstance().getStoreObjects(input).subscribeWith(new ApiCall<MessengerOutput<GetStoreObjectsOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetStoreObjectsOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * All three filters are sent exactly as given, including null or empty values.
     */
    public ApiCall<MessengerOutput<GetStoreOrdersOutput>> getStoreOrders(String store_code, String start_id, GetStoreOrdersInput.StateEnum state, final LoadListener<GetStoreOrdersOutput> loadListener) {
        GetStoreOrdersInput input = new GetStoreOrdersInput();
        input.store_code = store_code;
        input.start_id = start_id;
        input.state = state;
        return ApiClient.getInstance().getStoreOrders(input).subscribeWith(new ApiCall<MessengerOutput<GetStoreOrdersOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetStoreOrdersOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The input is sent with no fields set; the request relies only on session data sent
     * elsewhere.
     */
    public ApiCall<MessengerOutput<GetEmployeeStoresOutput>> getEmployeeStores(final LoadListener<GetEmployeeStoresOutput> loadListener) {
        GetEmployeeStoresInput input = new GetEmployeeStoresInput();
        return ApiClient.getInstance().getEmployeeStores(input).subscribeWith(new ApiCall<MessengerOutput<GetEmployeeStoresOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetEmployeeStoresOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The state is sent as given; only the start id is normalized from empty to null.
     */
    public ApiCall<MessengerOutput<GetTokenOrdersOutput>> getTokenOrders(GetTokenOrdersInput.StateEnum state, String startId, final LoadListener<GetTokenOrdersOutput> loadListener) {
        GetTokenOrdersInput input = new GetTokenOrdersInput();
        input.state = state;
        input.start_id = TextUtils.isEmpty(startId) ? null : startId;
        return ApiClient.getInstance().getTokenOrders(input).subscribeWith(new ApiCall<MessengerOutput<GetTokenOrdersOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetTokenOrdersOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Sends an EmptyInput; the returned token data goes straight to the listener, and nothing here
     * stores it.
     */
    public ApiCall<MessengerOutput<GetUserTokenOutput>> getUserToken(final LoadListener<GetUserTokenOutput> loadListener) {
        EmptyInput input = new EmptyInput();
        return ApiClient.getInstance().getUserToken(input).subscribeWith(new ApiCall<MessengerOutput<GetUserTokenOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetUserTokenOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Takes no arguments and sends an EmptyInput.
     */
    public ApiCall<MessengerOutput<GetVisitorCategoriesOutput>> getVisitorCategories(final LoadListener<GetVisitorCategoriesOutput> loadListener) {
        return ApiClient.getInstance().getVisitorCategories(new EmptyInput()).subscribeWith(new ApiCall<MessengerOutput<GetVisitorCategoriesOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetVisitorCategoriesOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Pages and delays like getStores, with results on the main thread, but the input carries only
     * the start id, so searchText does not reach the request.
     */
    public ApiCall<MessengerOutput<GetVisitorStoresOutput>> getVisitorStores(String startId, String searchText, long delay, final LoadListener<GetVisitorStoresOutput> loadListener) {
        GetVisitorStoresInput input = new GetVisitorStoresInput();
        input.start_id = !(startId == null || startId.length() <= 0) ? startId : null;
        return ApiClient.getInstance().getVisitorStores(input).delay(delay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ApiCall<MessengerOutput<GetVisitorStoresOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetVisitorStoresOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Uses the simple wallet endpoint with an EmptyInput, so unlike getWalletStatus no store code
     * is sent, and null data is still forwarded.
     */
    public ApiCall<MessengerOutput<GetWalletStatusOutput>> getVisitorWalletStatus(final LoadListener<GetWalletStatusOutput> loadListener) {
        return ApiClient.getInstance().getWalletStatusSimple(new EmptyInput()).subscribeWith(new ApiCall<MessengerOutput<GetWalletStatusOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetWalletStatusOutput> res) {
                if (loadListener != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * An empty start id is sent as null; the data is forwarded to the listener even when null.
     */
    public ApiCall<MessengerOutput<GetWalletTransactionsOutput>> getWalletTransactions(String startId, final LoadListener<GetWalletTransactionsOutput> loadListener) {
        GetWalletTransactionsInput input = new GetWalletTransactionsInput();
        input.start_id = TextUtils.isEmpty(startId) ? null : startId;
        return ApiClient.getInstance().getWalletTransactions(input).subscribeWith(new ApiCall<MessengerOutput<GetWalletTransactionsOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetWalletTransactionsOutput> res) {
                if (loadListener != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Clears local session state: the Firebase deletion is queued in the background, while
     * preferences and the cache database are cleared on the calling thread before mainInfo is
     * reset, so the next getMainInfo must fetch again.
     */
    public void clearSession() {
        Utilities.backgroundQueue.execute(AppRepository::clearFirebaseInstance);
        ApiClient.getInstance().getPreferences().clear();
        CacheDatabaseHelper.getInstance().clearCache();
        mainInfo = null;
    }

    /**
     * The session is cleared locally whether the server call succeeds or fails, and on failure the
     * listener still gets onDidLoad, with null, so callers can treat logout as always finished.
     */
    public ApiCall<MessengerOutput<LogoutOutput>> logout(final LoadListener<LogoutOutput> loadListener) {
        LogoutInput input = new LogoutInput();

        return ApiClient.getInstance().logout(input).subscribeWith(new ApiCall<MessengerOutput<LogoutOutput>>() {
            @Override
            public void onNext(MessengerOutput<LogoutOutput> res) {
                clearSession();
                if (loadListener != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failure is not passed on as an error; the null in onDidLoad is the only sign
                // that the server call failed.
                clearSession();
                if (loadListener != null) {
                    loadListener.onDidLoad(null);
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * With no auth1 value in preferences the callback succeeds at once and Firebase is not
     * contacted. Otherwise the token request runs asynchronously and the callback is answered
     * later through handleFirebaseTokenTask or onFirebaseTokenError.
     */
    public void refreshFirebaseToken(boolean force, Callback callback) {
        if (ApiClient.getInstance().getPreferences().getString(AppPreferences.Key.auth1, "").length() == 0) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        // Both listeners are attached: the failure listener registers with an empty token, and the
        // complete listener, which also runs on failure, only logs in that case.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnFailureListener(e -> {
                    onFirebaseTokenError(force, callback, e);
                })
                .addOnCompleteListener(task -> handleFirebaseTokenTask(force, callback, task));
    }

    /**
     * The national id is sent without checking, so null or empty values reach the server.
     */
    public ApiCall<MessengerOutput<RemoveMemberAccessOutput>> removeMemberAccess(String memberNationalId, final LoadListener<RemoveMemberAccessOutput> loadListener) {
        RemoveMemberAccessInput input = new RemoveMemberAccessInput();
        input.member_national_id = memberNationalId;

        return ApiClient.getInstance().removeMemberAccess(input).subscribeWith(new ApiCall<MessengerOutput<RemoveMemberAccessOutput>>() {
            @Override
            public void onNext(MessengerOutput<RemoveMemberAccessOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The coupon token is sent unchecked; null data in the response is dropped.
     */
    public ApiCall<MessengerOutput<ReverseBoughtCouponOutput>> reverseBoughtCoupon(String couponToken, final LoadListener<ReverseBoughtCouponOutput> loadListener) {
        ReverseBoughtCouponInput input = new ReverseBoughtCouponInput();
        input.coupon_token = couponToken;
        return ApiClient.getInstance().reverseBoughtCoupon(input).subscribeWith(new ApiCall<MessengerOutput<ReverseBoughtCouponOutput>>() {
            @Override
            public void onNext(MessengerOutput<ReverseBoughtCouponOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Only a null phone number is rejected; an empty one is still sent. Empty aux data is sent as
     * null.
     */
    public ApiCall<MessengerOutput<SendCodeOutput>> sendCode(String phoneNumber, String auxData, final LoadListener<SendCodeOutput> loadListener) {
        if (phoneNumber == null) {
            return null;
        }
        SendCodeInput input = new SendCodeInput();
        input.phone_number = phoneNumber;
        input.aux_data = (auxData == null || auxData.length() <= 0) ? null : auxData;
        // The request goes out only after the null check above; the response data is forwarded to
        // the listener unchanged.
        return ApiClient.getInstance().sendCode(input).subscribeWith(new ApiCall<MessengerOutput<SendCodeOutput>>() {
            @Override
            public void onNext(MessengerOutput<SendCodeOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    public void handleUserToken(GetUserTokenOutput userTokenOutput) {

    }

    /**
     * All three values are required; if any is null or empty the method returns null and the
     * listener is never called. On success the auth token and the profile matching the build
     * flavor are stored, and the listener is answered only after a forced registration has
     * finished.
     */
    public ApiCall<MessengerOutput<SignInOutput>> signIn(String phoneNumber, String phoneCodeHash, String phoneCode, final LoadListener<SignInOutput> loadListener) {
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(phoneCodeHash) || TextUtils.isEmpty(phoneCode)) {
            return null;
        }
        SignInInput input = new SignInInput();
        input.phone_number = phoneNumber;
        input.phone_code_hash = phoneCodeHash;
        input.phone_code = phoneCode;
        return ApiClient.getInstance().signIn(input).subscribeWith(new ApiCall<MessengerOutput<SignInOutput>>() {
            @Override
            public void onNext(MessengerOutput<SignInOutput> res) {
                // A response without data or an auth token ends the call silently: nothing is
                // stored and the listener is not called.
                if (res.data == null || res.data.auth == null) {
                    return;
                } else {
                    ApiClient.getInstance().setAuthToken(res.data.auth);
                }

                // Only the profile for the current flavor is saved; if that flavor's object is
                // missing from the response, nothing more is stored and sign-in still goes on.
                if (FlavorHelper.isSeller() && res.data.employee != null) {
                    ApiClient.getInstance().getPreferences().setEmployee(res.data.employee);
                } else if (FlavorHelper.isCustomer() && res.data.user != null) {
                    ApiClient.getInstance().getPreferences().setUser(res.data.user);
                } else if (FlavorHelper.isVisitor() && res.data.visitor != null) {
                    ApiClient.getInstance().getPreferences().setVisitor(res.data.visitor);
                }

                // force is true so the device is registered again with the new session, cancelling
                // any registration in flight; the listener gets the same data whether registration
                // succeeds or fails.
                refreshFirebaseToken(true, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (loadListener != null) {
                            if (res.data != null) {
                                loadListener.onDidLoad(res.data);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (loadListener != null) {
                            if (res.data != null) {
                                loadListener.onDidLoad(res.data);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Returns nothing, so the upload cannot be cancelled through this method; success is reported
     * as onDidLoad(1) and failure as onError.
     */
    @SuppressLint("CheckResult")
    public void uploadFile(File file, FormDataObject form, final LoadListener<Integer> loadListener) {
        // The file name is URL-encoded, so "my photo.jpg" becomes "my+photo.jpg"; if encoding
        // throws, the default name is kept.
        String fileName = "image.jpx";
        try {
            fileName = URLEncoder.encode(file.getName(), "utf-8");
        } catch (Exception ignored) {

        }
        // The CompletableObserver ignores the Disposable it receives in onSubscribe, so no handle
        // to the upload is kept.
        ApiClient.getInstance().uploadFileToStorage(fileName, file, form).subscribe(new io.reactivex.CompletableObserver() {

            @Override
            public void onComplete() {
                if (loadListener != null) {
                    loadListener.onDidLoad(1);
                }
            }

            @Override
            public void onError(Throwable ex) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(ex));
                }
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }
        });
    }

    /**
     * An empty purchase track id returns null with no request; the action is sent as given,
     * including null.
     */
    public ApiCall<MessengerOutput<AckPurchaseOutput>> ackPurchase(final String purchaseTrackID, AckPurchaseInput.Action action, final LoadListener<AckPurchaseOutput> loadListener) {
        if (TextUtils.isEmpty(purchaseTrackID)) {
            return null;
        }
        AckPurchaseInput input = new AckPurchaseInput();
        input.purchase_track_id = purchaseTrackID;
        input.action = action;
        return ApiClient.getInstance().ackPurchase(input).subscribeWith(new ApiCall<MessengerOutput<AckPurchaseOutput>>() {
            @Override
            public void onNext(MessengerOutput<AckPurchaseOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The file name is sent unchecked; null data in the response is dropped.
     */
    public ApiCall<MessengerOutput<UploadImageOutput>> uploadImage(String fileName, final LoadListener<UploadImageOutput> loadListener) {
        UploadImageInput input = new UploadImageInput();
        input.file_name = fileName;

        return ApiClient.getInstance().uploadImage(input).subscribeWith(new ApiCall<MessengerOutput<UploadImageOutput>>() {
            @Override
            public void onNext(MessengerOutput<UploadImageOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The token and count go into the input constructor unchecked, so a zero or negative count
     * reaches the server as given.
     */
    public ApiCall<MessengerOutput<ActionCouponToCartOutput>> actionCouponToCart(String couponToken, int count, final LoadListener<ActionCouponToCartOutput> loadListener) {
        ActionCouponToCartInput input = new ActionCouponToCartInput(couponToken, count);
        return ApiClient.getInstance().actionCouponToCart(input).subscribeWith(new ApiCall<MessengerOutput<ActionCouponToCartOutput>>() {
            @Override
            public void onNext(MessengerOutput<ActionCouponToCartOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Both the QR token and the store code are required; a missing one returns null without a
     * request or a callback.
     */
    public ApiCall<MessengerOutput<UseItemOutput>> useItem(String qrToken, String storeCode, final LoadListener<UseItemOutput> loadListener) {
        if (TextUtils.isEmpty(qrToken) || TextUtils.isEmpty(storeCode)) {
            return null;
        }
        UseItemInput input = new UseItemInput();
        input.qr_token = qrToken;
        input.store_code = storeCode;

        return ApiClient.getInstance().useItem(input).subscribeWith(new ApiCall<MessengerOutput<UseItemOutput>>() {
            @Override
            public void onNext(MessengerOutput<UseItemOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    public ApiCall<MessengerOutput<ActionProductToCartOutput>> actionProductToCart(String productToken, int count, final LoadListener<ActionProductToCartOutput> loadListener) {
        ActionProductToCartInput input = new ActionProductToCartInput(productToken, count);
        return ApiClient.getInstance().actionProductToCart(input).subscribeWith(new ApiCall<MessengerOutput<ActionProductToCartOutput>>() {
            @Override
            public void onNext(MessengerOutput<ActionProductToCartOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The caller builds the whole input, and it is passed to ApiClient.editStore without changes.
     */
    public ApiCall<MessengerOutput<VisitorEditStoreOutput>> editVisitorStore(VisitorEditStoreInput input, final LoadListener<VisitorEditStoreOutput> loadListener) {
        return ApiClient.getInstance().editStore(input).subscribeWith(new ApiCall<MessengerOutput<VisitorEditStoreOutput>>() {
            @Override
            public void onNext(MessengerOutput<VisitorEditStoreOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Both member fields are sent exactly as given.
     */
    public ApiCall<MessengerOutput<AddMemberAccessOutput>> addMemberAccess(String member_national_id, String member_phone, final LoadListener<AddMemberAccessOutput> loadListener) {
        AddMemberAccessInput input = new AddMemberAccessInput();
        input.member_national_id = member_national_id;
        input.member_phone = member_phone;
        return ApiClient.getInstance().addMemberAccess(input).subscribeWith(new ApiCall<MessengerOutput<AddMemberAccessOutput>>() {
            @Override
            public void onNext(MessengerOutput<AddMemberAccessOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The caller's input is forwarded without checks; completion is ignored.
     */
    public ApiCall<MessengerOutput<AddStoreOutput>> addStore(AddStoreInput input, final LoadListener<AddStoreOutput> loadListener) {
        return ApiClient.getInstance().addStore(input).subscribeWith(new ApiCall<MessengerOutput<AddStoreOutput>>() {
            @Override
            public void onNext(MessengerOutput<AddStoreOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Store code, object id and name must be non-empty and the price must not be negative, so 0 is
     * accepted and -1 returns null with no request and no callback.
     */
    public ApiCall<MessengerOutput<AddStoreObjectOutput>> addStoreObject(boolean canEdit, String storeCode, String objectId, String name, long price, final LoadListener<AddStoreObjectOutput> loadListener) {
        if (TextUtils.isEmpty(storeCode) || TextUtils.isEmpty(objectId) || TextUtils.isEmpty(name) || price < 0) {
            return null;
        }
        AddStoreObjectInput input = new AddStoreObjectInput();
        input.store_code = storeCode;
        input.object_id = objectId;
        input.price = price;
        input.object_name = name;
        input.can_edit = canEdit;
        return ApiClient.getInstance().addStoreObject(input).subscribeWith(new ApiCall<MessengerOutput<AddStoreObjectOutput>>() {
            @Override
            public void onNext(MessengerOutput<AddStoreObjectOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Sends an EmptyInput; only non-null response data reaches the listener.
     */
    public ApiCall<MessengerOutput<BuyCartOutput>> buyCart(final LoadListener<BuyCartOutput> loadListener) {
        EmptyInput input = new EmptyInput();
        return ApiClient.getInstance().buyCart(input).subscribeWith(new ApiCall<MessengerOutput<BuyCartOutput>>() {
            @Override
            public void onNext(MessengerOutput<BuyCartOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Applies the same required-argument check as useItem and sends the same two fields to a
     * different endpoint.
     */
    public ApiCall<MessengerOutput<CheckValidateItemOutput>> checkValidateItem(String qrToken, String storeCode, final LoadListener<CheckValidateItemOutput> loadListener) {
        if (TextUtils.isEmpty(qrToken) || TextUtils.isEmpty(storeCode)) {
            return null;
        }
        CheckValidateItemInput input = new CheckValidateItemInput();
        input.qr_token = qrToken;
        input.store_code = storeCode;
        return ApiClient.getInstance().checkValidateItem(input).subscribeWith(new ApiCall<MessengerOutput<CheckValidateItemOutput>>() {
            @Override
            public void onNext(MessengerOutput<CheckValidateItemOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Like getPaymentOptions, an empty order id is reported to the listener as "Invalid Input"
     * before null is returned.
     */
    public ApiCall<MessengerOutput<ConfirmPaymentOutput>> confirmPayment(String orderId, final LoadListener<ConfirmPaymentOutput> loadListener) {
        if (TextUtils.isEmpty(orderId)) {
            loadListener.onError(new Exception("Invalid Input"));
            return null;
        }
        ConfirmPaymentInput input = new ConfirmPaymentInput(orderId);
        return ApiClient.getInstance().confirmPayment(input).subscribeWith(new ApiCall<MessengerOutput<ConfirmPaymentOutput>>() {
            @Override
            public void onNext(MessengerOutput<ConfirmPaymentOutput> value) {
                if (loadListener != null && value.data != null) {
                    loadListener.onDidLoad(value.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The items are copied into new objects so the caller's list is not changed. For General items
     * the unit total is multiplied by the count: count 3 at 2000 sends 6000. Other types keep
     * total_price as given, and Bulk items also carry unit and value.
     */
    public ApiCall<MessengerOutput<CreateInvoiceOutput>> createInvoice(String storeCode, String userToken, ArrayList<InvoiceObject> invoiceObjects, final LoadListener<CreateInvoiceOutput> loadListener) {
        // A null list is rejected with null, but an empty list is allowed through and sent as null
        // further down.
        if (TextUtils.isEmpty(storeCode) || TextUtils.isEmpty(userToken) || invoiceObjects == null) {
            return null;
        }
        ArrayList<InvoiceObject> newList = new ArrayList<>();
        for (InvoiceObject item : invoiceObjects) {
            InvoiceObject invoiceObject = new InvoiceObject();
            invoiceObject.count = item.count;
            if (item.object_type == InvoiceObject.TypeEnum.General) {
                invoiceObject.total_price = item.count * item.total_price;
            } else {
                invoiceObject.total_price = item.total_price;
                if (item.object_type == InvoiceObject.TypeEnum.Bulk) {
                    invoiceObject.unit = item.unit;
                    invoiceObject.value = item.value;
                }

            }
            invoiceObject.object_id = item.object_id;
            invoiceObject.object_name = item.object_name;
            invoiceObject.object_type = item.object_type;
            newList.add(invoiceObject);
        }
        CreateInvoiceInput input = new CreateInvoiceInput();
        input.store_code = storeCode;
        input.user_token = userToken;
        // An empty list is sent as null, not as an empty array.
        input.invoice_objects = !newList.isEmpty() ? newList : null;
        return ApiClient.getInstance().createInvoice(input).subscribeWith(new ApiCall<MessengerOutput<CreateInvoiceOutput>>() {
            @Override
            public void onNext(MessengerOutput<CreateInvoiceOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * An empty store code returns null with no request and no callback.
     */
    public ApiCall<MessengerOutput<DeleteStoreOutput>> deleteStore(String storeCode, final LoadListener<DeleteStoreOutput> loadListener) {
        if (TextUtils.isEmpty(storeCode)) {
            return null;
        }
        DeleteStoreInput input = new DeleteStoreInput();
        input.store_code = storeCode;
        return ApiClient.getInstance().deleteStore(input).subscribeWith(new ApiCall<MessengerOutput<DeleteStoreOutput>>() {
            @Override
            public void onNext(MessengerOutput<DeleteStoreOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * A status is required; without one the method returns null. An empty start id is sent as
     * null.
     */
    public ApiCall<MessengerOutput<GetBoughtCouponListOutput>> getBoughtCouponList(BoughtCouponObject.StatusEnum couponStatus, String startId, final LoadListener<GetBoughtCouponListOutput> loadListener) {
        if (couponStatus == null) {
            return null;
        }
        GetBoughtCouponListInput input = new GetBoughtCouponListInput();
        input.coupon_status = couponStatus;
        input.start_id = (startId == null || startId.length() <= 0) ? null : startId;
        return ApiClient.getInstance().getBoughtCoupons(input).subscribeWith(new ApiCall<MessengerOutput<GetBoughtCouponListOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetBoughtCouponListOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Uses the coupon status enum for products as well; a null status returns null with no
     * request.
     */
    public ApiCall<MessengerOutput<GetBoughtProductListOutput>> getBoughtProductList(BoughtCouponObject.StatusEnum productStatus, String startId, final LoadListener<GetBoughtProductListOutput> loadListener) {
        if (productStatus == null) {
            return null;
        }
        GetBoughtProductListInput input = new GetBoughtProductListInput();
        input.product_status = productStatus;
        input.start_id = (startId == null || startId.length() <= 0) ? null : startId;
        return ApiClient.getInstance().getBoughtProducts(input).subscribeWith(new ApiCall<MessengerOutput<GetBoughtProductListOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetBoughtProductListOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Sends a GetCartItemsInput with no fields set.
     */
    public ApiCall<MessengerOutput<GetCartItemsOutput>> getCartItems(final LoadListener<GetCartItemsOutput> loadListener) {
        GetCartItemsInput input = new GetCartItemsInput();
        return ApiClient.getInstance().getCartItems(input).subscribeWith(new ApiCall<MessengerOutput<GetCartItemsOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetCartItemsOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The category id is sent unchecked; only the start id is normalized from empty to null.
     */
    public ApiCall<MessengerOutput<GetCategoryItemListOutput>> getCategoryItemList(String categoryId, String startId, final LoadListener<GetCategoryItemListOutput> loadListener) {
        GetCategoryItemListInput input = new GetCategoryItemListInput();
        input.category_id = categoryId;
        input.start_id = (startId == null || startId.length() <= 0) ? null : startId;
        return ApiClient.getInstance().getCategoryItemList(input).subscribeWith(new ApiCall<MessengerOutput<GetCategoryItemListOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetCategoryItemListOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Returns null, with no request and no callback, when no employee store is stored; otherwise
     * the saved store's code is sent.
     */
    public ApiCall<MessengerOutput<GetAccountInfoOutput>> getAccountInfo(final LoadListener<GetAccountInfoOutput> loadListener) {
        if (ApiClient.getInstance().getPreferences().getEmployeeStore() == null) {
            return null;
        }
        GetAccountInfoInput input = new GetAccountInfoInput();
        input.store_code = ApiClient.getInstance().getPreferences().getEmployeeStore().store_code;
        return ApiClient.getInstance().getAccountInfo(input).subscribeWith(new ApiCall<MessengerOutput<GetAccountInfoOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetAccountInfoOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Sends an EmptyInput; only non-null data reaches the listener.
     */
    public ApiCall<MessengerOutput<GetFamilyInfoOutput>> getFamilyInfo(final LoadListener<GetFamilyInfoOutput> loadListener) {
        EmptyInput input = new EmptyInput();
        return ApiClient.getInstance().getFamilyInfo(input).subscribeWith(new ApiCall<MessengerOutput<GetFamilyInfoOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetFamilyInfoOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * An empty initial code returns null with no request.
     */
    public ApiCall<MessengerOutput<GetInitialStoreInfoOutput>> getInitialStoreInfo(String initialCode, final LoadListener<GetInitialStoreInfoOutput> loadListener) {
        if (TextUtils.isEmpty(initialCode)) {
            return null;
        }
        GetInitialStoreInfoInput input = new GetInitialStoreInfoInput();
        input.initial_code = initialCode;
        return ApiClient.getInstance().getInitialStoreInfo(input).subscribeWith(new ApiCall<MessengerOutput<GetInitialStoreInfoOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetInitialStoreInfoOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The listener always receives the mainInfo field, not the response. A non-OK or data-less
     * response leaves the field unchanged, so the listener gets the last cached value or null.
     */
    public ApiCall<MessengerOutput<GetMainInfoOutput>> getMainInfo(final LoadListener<MainInfo> loadListener) {
        GetMainInfoInput input = new GetMainInfoInput();
        return ApiClient.getInstance().getMainInfo(input).subscribeWith(new ApiCall<MessengerOutput<GetMainInfoOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetMainInfoOutput> res) {
                // Only an OK status with data replaces the cached MainInfo; every other response
                // keeps what is there.
                if (res.data != null && res.status == MessengerOutput.EnumStatus.OK) {
                    mainInfo = new MainInfo(res.data);
                }
                if (loadListener != null) {
                    loadListener.onDidLoad(mainInfo);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Sends a fresh GetCategoriesInput with no fields set.
     */
    public ApiCall<MessengerOutput<GetCategoriesOutput>> getCategories(final LoadListener<GetCategoriesOutput> loadListener) {
        return ApiClient.getInstance().getCategories(new GetCategoriesInput()).subscribeWith(new ApiCall<MessengerOutput<GetCategoriesOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetCategoriesOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The two corner points are passed to the input in this order: from latitude, from longitude,
     * to latitude, to longitude.
     */
    public ApiCall<MessengerOutput<GetNearStoresOutput>> getNearStores(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude, final LoadListener<GetNearStoresOutput> loadListener) {

        GetNearStoresInput input = new GetNearStoresInput(fromLatitude, fromLongitude, toLatitude, toLongitude);

        // The coordinates are not checked, so swapped or equal corners are sent as given.
        return ApiClient.getInstance().getNearStores(input).subscribeWith(new ApiCall<MessengerOutput<GetNearStoresOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetNearStoresOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * The barcode is sent in the object_id field; both it and the store code are required, or null
     * is returned.
     */
    public ApiCall<MessengerOutput<GetObjectByBarcodeOutput>> getObjectByBarcode(String storeCode, String barCode, final LoadListener<GetObjectByBarcodeOutput> loadListener) {
        if (TextUtils.isEmpty(storeCode) || TextUtils.isEmpty(barCode)) {
            return null;
        }
        GetObjectByBarcodeInput input = new GetObjectByBarcodeInput();
        input.store_code = storeCode;
        input.object_id = barCode;
        return ApiClient.getInstance().getObjectByBarcode(input).subscribeWith(new ApiCall<MessengerOutput<GetObjectByBarcodeOutput>>() {
            @Override
            public void onNext(MessengerOutput<GetObjectByBarcodeOutput> res) {
                if (loadListener != null && res.data != null) {
                    loadListener.onDidLoad(res.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {
            }
        });

    }

}
