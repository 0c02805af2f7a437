/*
 * Sends backend requests as RxJava streams. Nearly every endpoint method does the same steps: it
 * wraps its input in a MessengerInput with a server method name and a token, and encodes it with
 * makeDataV5. It then calls the shared Retrofit service at the flavor's base URL and composes
 * default scheduling, delayed retries, a MessageTransformer that decodes the reply, and an error
 * handler that throws ApiException on a non-OK status. All traffic passes through
 * cacheInterceptor, which may answer with an empty or cached JSON reply and stores replies that
 * carry a cache time. initService rebuilds the static service after failures, and a lazily created
 * singleton holds the auth token.
 */
package ir.alvitia.android.api;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import okio.Buffer;
import okio.BufferedSource;

import io.reactivex.functions.Function;

import okhttp3.logging.HttpLoggingInterceptor;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import ir.Utilities;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.helper.CacheDatabaseHelper;
import ir.alvitia.android.helper.FlavorHelper;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.model.ApiCacheObject;
import ir.alvitia.android.model.DataOutputV5;
import ir.alvitia.android.model.FormDataObject;
import ir.alvitia.android.model.Link;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.MessengerInput;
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
import ir.alvitia.android.model.api.GetBaseInfoInput;
import ir.alvitia.android.model.api.GetBaseInfoOutput;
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
import ir.alvitia.android.model.api.GetProvinceCityInput;
import ir.alvitia.android.model.api.GetProvinceCityOutput;
import ir.alvitia.android.model.api.GetProvinceOutput;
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

import links.LinkHandler;
import logging.AppLog;
import network.ApiException;
import network.ApiCall;
import app.repository.AppRepository;
import app.repository.IntroImages;
import io.reactivex.android.schedulers.AndroidSchedulers;
import session.SessionManager;
import io.reactivex.schedulers.Schedulers;
import util.AppVersionUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Default charset for reading request bodies and stored replies when the request's content
     * type names no charset of its own.
     */
    static final Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * One shared RxTransformers supplies applyDefaults and retryWithDelays to every endpoint
     * chain, whichever instance builds it.
     */
    static RxTransformers transformers = new RxTransformers();
    /**
     * Retrofit service used by every endpoint method. It is static, so each initService call, from
     * the constructor or after a failed call, replaces it for all instances and for every chain
     * built afterwards.
     */
    static StoreApiService service;
    /**
     * Unique ids of server messages already shown. This class only adds to the set, so an id is
     * shown at most once while the process lives.
     */
    static Set<String> shownMessageIds = new HashSet<>();

    /**
     * Marked volatile so that the unsynchronized first read in getInstance never sees a half-built
     * object.
     */
    static volatile ApiClient instance;

    /**
     * Boxed so that null can mean the check has not run yet. It is set only when the certificate
     * lookup succeeds.
     */
    Boolean signatureValid = null;
    /**
     * When true, the interceptor answers every request with an empty 200 JSON reply after the
     * signature check and cache lookup, and never reaches the network.
     */
    public boolean testMode;

    /**
     * Token sent with authenticated requests and used as the decoding session id. An empty string
     * means it still has to be loaded from preferences.
     */
    public String authToken = "";
    /**
     * When true, any request not answered from a fresh cache entry gets an empty 200 JSON reply
     * instead of a network call.
     */
    public boolean offlineMode;

    /**
     * Double-checked locking creates the single instance once. The second read inside the lock
     * stops two threads that both saw null from each building a client.
     */
    public static ApiClient getInstance() {
        ApiClient localInstance = instance;
        if (localInstance == null) {
            synchronized (ApiClient.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ApiClient();
                }
            }
        }

        // Runs on every call while the token is empty, not only at creation, so a token stored
        // under auth1 is picked up as soon as it exists. A null read becomes "" so later length()
        // calls cannot throw.
        if (localInstance.authToken.length() == 0) {
            localInstance.authToken = localInstance.getPreferences().getString(AppPreferences.Key.auth1);
            if(localInstance.authToken == null){
                localInstance.authToken = "";
            }
        }

        return localInstance;
    }

    // Answers from the local cache when allowed and falls back to it when the network call fails.
    Interceptor cacheInterceptor = new Interceptor() {

        // Steps run in a fixed order: signature check, cache lookup by body, test mode, fresh
        // cache for urls without the session id, offline mode, the real call, then stale cache on
        // failure and storing of successful replies. Moving the offline check above the
        // fresh-cache branch would stop offline requests from being answered from cache.
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {

            Request.Builder requestBuilder = chain.request().newBuilder();

            // Added to every request that goes through this client, multipart uploads included.
            requestBuilder.addHeader("Content-Type", "application/json");

            Request request = requestBuilder.build();
            int appInfoFlag = ApplicationLoader.applicationContext.getApplicationInfo().flags;

            // A failed signature check surfaces to callers as an ordinary SocketTimeoutException,
            // and no request is sent.
            if(!checkAppSignature()){
                throw new SocketTimeoutException();
            }

            // The app version is part of the cache key, so a reply stored by one app version is
            // never served to another.
            String appVersion = AppVersionUtil.getAppVersion(ApplicationLoader.applicationContext);

            // The body is copied into a separate buffer so it can be read as text for the cache
            // key, while the request keeps its own body for chain.proceed.
            Buffer buffer = new Buffer();
            if (request.body() != null) {
                request.body().writeTo(buffer);
            }

            Charset charset = utf8Charset;
            RequestBody requestBody = request.body();

            MediaType contentType;

            if (requestBody != null) {
                contentType = request.body().contentType();
            } else {
                contentType = null;
            }

            // The key's method part is always "-" and the url is not part of the key. Two
            // endpoints that send identical JSON bodies under the same app version therefore share
            // one cache entry.
            String method = "-";
            String url = request.url().toString();

            ApiCacheObject selectedRequest = null;
            String body = "";
            // Only JSON bodies are read and looked up. A multipart upload or a request with no
            // body leaves selectedRequest null and body empty. The charset comes from the content
            // type and defaults to UTF-8.
            if (contentType != null && contentType.subtype() != null && contentType.subtype().equals("json")) {
                charset = contentType.charset(utf8Charset);

                body = buffer.readString(charset);
                // Any failure in the cache lookup is ignored, and the request continues as if
                // nothing were cached.
                try {
                    selectedRequest = CacheDatabaseHelper.getInstance().getCache(method, body, appVersion);
                }catch (Exception ex){

                }

            }
            // Test mode returns before any network call or cache write, with an empty body and no
            // fromCache header.
            if (testMode) {
                Response.Builder responseBuilder = new Response.Builder();
                ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/json"), "");
                return responseBuilder
                        .request(request)
                        .protocol(Protocol.HTTP_2)
                        .message("")
                        .code(200)
                        .body(responseBody)
                        .build();
            }

            // Fresh-cache reads and cache writes happen only when this is true. The stale fallback
            // in the failure branch does not depend on it.
            boolean readFromOfflineResponse = isSessionMismatch(url);
            if (readFromOfflineResponse) {
                if (selectedRequest != null) {
                    // An entry is fresh while expiredTime is still ahead of now. For example, an
                    // entry saved at 1,000,000 ms with a 60 s cache time stays fresh until
                    // 1,060,000 ms. The fromCache header marks replies that never reached the
                    // server.
                    if (selectedRequest.output != null && selectedRequest.expiredTime > System.currentTimeMillis()) {
                        String output = selectedRequest.output;
                        Response.Builder responseBuilder = new Response.Builder();
                        ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/json"), output);
                        return responseBuilder
                                .request(request)
                                .protocol(Protocol.HTTP_2)
                                .message("")
                                .code(200)
                                .body(responseBody)
                                .addHeader("fromCache", "")
                                .build();
                    }
                }
            }
            // Offline mode is checked after the fresh-cache branch, so fresh cached replies are
            // still served offline and every other request gets an empty body.
            if (offlineMode) {
                Response.Builder responseBuilder = new Response.Builder();
                ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/json"), "");
                return responseBuilder
                        .request(request)
                        .protocol(Protocol.HTTP_2)
                        .message("")
                        .code(200)
                        .body(responseBody)
                        .build();
            }

            // The IOException is held rather than thrown at once, so that a cached reply can be
            // offered first.
            Response response = null;
            IOException exception = null;
            try {

                response = chain.proceed(request);
            } catch (IOException ex1) {
                exception = ex1;
            }

            // On an IOException or a non-2xx reply, the service is rebuilt first. Then any cached
            // output for this body is returned, even if it has expired and even when
            // readFromOfflineResponse is false.
            if (response == null || !response.isSuccessful()) {
                initService();
                if (selectedRequest != null) {
                    String output = selectedRequest.output;
                    if (output != null) {
                        Response.Builder responseBuilder = new Response.Builder();
                        ResponseBody responseBody = ResponseBody.create(MediaType.parse("application/json"), output);
                        return responseBuilder
                                .request(request)
                                .protocol(Protocol.HTTP_2)
                                .message("")
                                .code(200)
                                .body(responseBody)
                                .addHeader("fromCache", "")
                                .build();
                    }
                }
                // With no cached output, a caught IOException is rethrown. An unsuccessful HTTP
                // response instead falls through and is returned as it is.
                if (exception != null) {
                    throw exception;
                }
            } else {
                if (readFromOfflineResponse) {
                    // Requesting Long.MAX_VALUE loads the whole body into the source's buffer.
                    // Reading from a clone leaves that buffer unread, so the converter downstream
                    // still receives the full body.
                    BufferedSource source = response.body().source();
                    source.request(Long.MAX_VALUE);
                    Buffer responseBuffer = source.buffer().clone();

                    // Decoded with the charset taken from the request, not one read from the
                    // response.
                    String responseText = responseBuffer.readString(charset);

                    String cacheTime = null;
                    try {
                        // The reply is parsed only for its cache field. A parse failure or a
                        // missing field leaves cacheTime null, and nothing is stored.
                        MessengerOutput reply = ApplicationLoader.getGson().fromJson(responseText, MessengerOutput.class);
                        if (reply != null && reply.cache != null) {
                            cacheTime = reply.cache;
                        }
                    } catch (Exception ex) {

                    }
                    if (cacheTime != null) {

                        // The cache value counts seconds. A value that does not parse stays 0, so
                        // the entry expires at once and can only serve as a failure fallback.
                        // Example: "120" with now at 5,000 ms gives expiredTime 5,000 + 120 × 1000
                        // = 125,000 ms.
                        Long cacheTimeLong = 0L;
                        try {
                            cacheTimeLong = Long.parseLong(cacheTime);
                        } catch (Exception ex) {

                        }
                        Long nowTime = System.currentTimeMillis();
                        Long expiredTime = nowTime + cacheTimeLong * 1000;
                        ApiCacheObject item = new ApiCacheObject(method, body, appVersion, responseText, expiredTime);
                        // Saved under the same method, body and app version used for the lookup,
                        // so the next identical request finds this entry.
                        CacheDatabaseHelper.getInstance().saveCache(item);

                    }
                }

                return response;
            }

            // Reached from the failure branch only when there is no cached output and no
            // IOException was caught. The unsuccessful response then passes downstream.
            return response;
        }

    };

    /**
     * Debug builds use fixed test hosts and release builds use the URLs held in IntroImages. The
     * flavor is checked in the order customer, seller, visitor, and the result is an empty string
     * when none matches.
     */
    private String getBaseUrl() {
        if (AppLog.debug) {
            if(FlavorHelper.isCustomer()){
                return "https://test-api.example";
            }else if (FlavorHelper.isSeller()) {
                return "https://test-api.example/store";
            } else if(FlavorHelper.isVisitor()){
                return "https://test-visitor-api.example";
            }
        } else {
            if(FlavorHelper.isCustomer()){
                return IntroImages.customerBaseUrl;
            } else if (FlavorHelper.isSeller()) {
                return IntroImages.sellerBaseUrl;
            }else if(FlavorHelper.isVisitor()){
                return IntroImages.visitorBaseUrl;
            }
        }
        return "";
    }



    /**
     * Opens the link in client_show_message on the main thread after a 500 ms delay. Messages with
     * no unique_id, or an empty one, are shown on every reply. Every exception is swallowed so
     * that a malformed message does not fail the caller.
     */
    public static void showClientMessage(MessengerOutput output){
        try {
            if (output != null && output.client_show_message != null) {

                // Each message with a unique id is shown only once.
                if(output.client_show_message.unique_id != null && !output.client_show_message.unique_id.isEmpty()){
                    if(shownMessageIds.contains(output.client_show_message.unique_id)){
                        return;
                    }else{
                        // The id is recorded before display, so a second reply with the same id
                        // that arrives during the 500 ms delay is also skipped.
                        shownMessageIds.add(output.client_show_message.unique_id);
                    }
                }

                // By RxJava's default, delay runs its timer on the computation scheduler.
                // observeOn then moves the link handling to the main thread, where UI work is
                // allowed.
                ApiCall<Integer> disposable = Observable.just(0).delay(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ApiCall<Integer>(){

                    @Override
                    public void onNext(Integer aVoid) {
                        try {
                            LinkHandler linkHandler = new LinkHandler();
                            // Errors from handleLink are ignored so that one bad link cannot crash
                            // the main thread.
                            linkHandler.handleLink(output.client_show_message.link);
                        }catch (Exception ex){
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onComplete() {

                    }

                });
                // Adding the subscription to the current activity's disposables lets it be
                // disposed with that activity. With no current activity, the delayed call still
                // runs but is not tracked.
                if(ApplicationLoader.currentActivity != null){
                    ApplicationLoader.currentActivity.disposables.add(disposable);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Every reply passes through showClientMessage first, whatever its status. A non-OK status
     * rebuilds the service, lets handleErrorStatus react, then throws ApiException with the status
     * and status_det, so the chain ends in onError.
     */
    private void throwIfError(MessengerOutput output) throws ApiException {
        showClientMessage(output);
        if (output == null || output.status != MessengerOutput.EnumStatus.OK) {
            initService();
            handleErrorStatus(output);
            throw new ApiException(output.status, output.status_det);
        }
    }

    // Compares the hash of the signing certificate with the expected value; the result is cached.
    private boolean checkAppSignature() {
        // Once set, the cached answer is returned without querying the package manager again.
        if (signatureValid != null) {
            return signatureValid;
        }
        try {
            // Needs ApplicationLoader.currentActivity. If it is null or the lookup throws, the
            // catch falls through to return true without caching, so the check runs again on the
            // next request.
            PackageInfo info = ApplicationLoader.currentActivity.getPackageManager().getPackageInfo(ApplicationLoader.currentActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is hashed and compared with the fixed expected
            // hash.
            String md5Signature = Utilities.md5(info.signatures[0].toCharsString());
            signatureValid = "d41d8cd98f00b204e9800998ecf8427e".equals(md5Signature);
            return signatureValid;
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Building the service here means the static service exists once any instance has been
     * created, which every endpoint method relies on.
     */
    public ApiClient() {
        initService();
    }

    /**
     * Reacts to a failed reply. Alert statuses with message_data open an alert link, and a
     * too-many-requests error shows a toast, both on the main thread. NOT_REGISTERED clears the
     * stored Firebase token marker and asks AppRepository to refresh the token, and INVALID_AUTH
     * signs the user out. Any other status is left to the ApiException the caller throws.
     */
    public void handleErrorStatus(MessengerOutput output) {
        if(output == null){
            return;
        }
        // Both alert statuses require message_data. Without it they fall through to the later
        // tests and end in a plain return.
        if(output.message_data != null && (output.status == MessengerOutput.EnumStatus.ERROR_MESSAGE_IGN || output.status == MessengerOutput.EnumStatus.ERROR_MESSAGE_TRY)){
            try {
                if (ApplicationLoader.currentActivity != null) {
                    Link alertLink = new Link();
                    alertLink.type = Link.LinkTypeEnum.alert;
                    alertLink.alert_data = output.message_data;
                    Observable.just(0).observeOn(AndroidSchedulers.mainThread()).subscribe(
                            new ApiCall<Integer>() {
                                @Override
                                public void onNext(Integer aInteger) {
                                    LinkHandler linkHandler = new LinkHandler();
                                    // currentActivity is read again when this runs on the main
                                    // thread, so the alert opens in whichever activity is current
                                    // at that moment.
                                    linkHandler.openLink(ApplicationLoader.currentActivity.getContext() , alertLink);
                                }

                                @Override
                                public void onError(Throwable e) {
                                }

                                @Override
                                public void onComplete() {
                                }
                            }
                    );
                }
            } catch (Exception ex) {
            }
            return;
        } else if (output.status == MessengerOutput.EnumStatus.ERROR_GENERIC && output.status_det == MessengerOutput.EnumStatusDet.TOO_REQUESTS) {
            Observable.just(0).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    new ApiCall<Integer>() {
                        @Override
                        public void onNext(Integer aInteger) {
                            // Runs on the main thread with fixed text rather than text taken from
                            // the reply.
                            ToastUtils.showShortToast(ApplicationLoader.currentActivity , "استفاده بیش از حد مجاز");
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    }
            );
            return ;
        } else if (!(output.status == MessengerOutput.EnumStatus.ERROR_ACTION && output.status_det == MessengerOutput.EnumStatusDet.NOT_REGISTERED)) {
            if (!(output.status == MessengerOutput.EnumStatus.ERROR_ACTION && output.status_det == MessengerOutput.EnumStatusDet.INVALID_AUTH)) {
                return;
            }
        } else {
            AppPreferences.getInstance().putString(AppPreferences.Key.lastFireBaseTokenRegistered, "");
            AppRepository.getInstance().refreshFirebaseToken(true, null);
            return;
        }
        // Sign-out path: the session is cleared, and so are both the singleton's token and this
        // instance's token. The next getInstance call then reloads whatever auth1 holds.
        AppRepository.getInstance().clearSession();
        getInstance().authToken = "";
        authToken = "";
        if (ApplicationLoader.currentActivity != null) {
            // finishAffinity closes the task's activities before MainActivity is started, so no
            // signed-in screen stays on the back stack.
            ApplicationLoader.currentActivity.finishAffinity();
            ApplicationLoader.currentActivity.startActivity(
                    new Intent(ApplicationLoader.currentActivity, MainActivity.class)
            );
        }

    }

    /**
     * Template for nearly every endpoint below. It wraps data in a MessengerInput that carries the
     * current authToken and the server method name "getMainInfo", encodes it with makeDataV5,
     * calls the service at the flavor's base URL, and composes the shared stages.
     */
    public Observable<MessengerOutput<GetMainInfoOutput>> getMainInfo(GetMainInfoInput data) {
        // The base URL is resolved on each call, so a change to the IntroImages URLs or the flavor
        // affects the next request.
        String baseUrl = getBaseUrl();
        MessengerInput<GetMainInfoInput> dataInput = new MessengerInput<GetMainInfoInput>(authToken);
        dataInput.method = "getMainInfo";
        dataInput.data = data;
        // Called last, after method and data are assigned, in every endpoint that uses it.
        dataInput.makeDataV5();
        // Order matters here. retryWithDelays sits above the decoding and error stages, so it
        // re-subscribes only on failures from the call and the stages before it. An ApiException
        // thrown later by createErrorHandler is not retried. The reply is decoded with authToken
        // as its session id before its status is checked.
        return service.getMainInfo(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetMainInfoOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getCategories". getVisitorCategories sends the same name through a
     * different service method and output type.
     */
    public Observable<MessengerOutput<GetCategoriesOutput>> getCategories(GetCategoriesInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetCategoriesInput> dataInput = new MessengerInput<GetCategoriesInput>(authToken);
        dataInput.method = "getCategories";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getCategories(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetCategoriesOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getNearStores". The reply is decoded as a DataOutputV5 of
     * GetNearStoresOutput.
     */
    public Observable<MessengerOutput<GetNearStoresOutput>> getNearStores(GetNearStoresInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetNearStoresInput> dataInput = new MessengerInput<GetNearStoresInput>(authToken);
        dataInput.method = "getNearStores";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getNearStores(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetNearStoresOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getObjectByBarcode". The barcode travels inside the encoded body,
     * which forms the cache key, so repeated lookups of one barcode can be answered from cache
     * when the url allows it.
     */
    public Observable<MessengerOutput<GetObjectByBarcodeOutput>> getObjectByBarcode(GetObjectByBarcodeInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetObjectByBarcodeInput> dataInput = new MessengerInput<GetObjectByBarcodeInput>(authToken);
        dataInput.method = "getObjectByBarcode";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getObjectByBarcode(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetObjectByBarcodeOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getPaymentOption", decoded as a DataOutputV5 of
     * GetPaymentOptionOutput.
     */
    public Observable<MessengerOutput<GetPaymentOptionOutput>> getPaymentOption(GetPaymentOptionInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetPaymentOptionInput> dataInput = new MessengerInput<GetPaymentOptionInput>(authToken);
        dataInput.method = "getPaymentOption";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getPaymentOption(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetPaymentOptionOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Takes an EmptyInput because the request needs only the method name "getProvince" and the
     * token.
     */
    public Observable<MessengerOutput<GetProvinceOutput>> getProvince(EmptyInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<EmptyInput> dataInput = new MessengerInput<EmptyInput>(authToken);
        dataInput.method = "getProvince";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getProvince(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetProvinceOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getProvinceCity", decoded as a DataOutputV5 of GetProvinceCityOutput.
     */
    public Observable<MessengerOutput<GetProvinceCityOutput>> getProvinceCity(GetProvinceCityInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetProvinceCityInput> dataInput = new MessengerInput<GetProvinceCityInput>(authToken);
        dataInput.method = "getProvinceCity";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getProvinceCity(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetProvinceCityOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Sends "getWalletStatus" with a typed input through service.getWalletStatusDetail.
     * getWalletStatusSimple sends the same method name with an EmptyInput through
     * service.getWalletStatus, and both decode into GetWalletStatusOutput.
     */
    public Observable<MessengerOutput<GetWalletStatusOutput>> getWalletStatus(GetWalletStatusInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetWalletStatusInput> dataInput = new MessengerInput<GetWalletStatusInput>(authToken);
        dataInput.method = "getWalletStatus";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getWalletStatusDetail(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetWalletStatusOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getStoreCashouts", decoded as a DataOutputV5 of
     * GetStoreCashoutsOutput.
     */
    public Observable<MessengerOutput<GetStoreCashoutsOutput>> getStoreCashouts(GetStoreCashoutsInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetStoreCashoutsInput> dataInput = new MessengerInput<GetStoreCashoutsInput>(authToken);
        dataInput.method = "getStoreCashouts";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getStoreCashouts(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetStoreCashoutsOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getStoreCodeByQrCode". getStoreInfoByQrCode below uses its own method
     * name and output type.
     */
    public Observable<MessengerOutput<GetStoreCodeByQrCodeOutput>> getStoreCodeByQrCode(GetStoreCodeByQrCodeInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetStoreCodeByQrCodeInput> dataInput = new MessengerInput<GetStoreCodeByQrCodeInput>(authToken);
        dataInput.method = "getStoreCodeByQrCode";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getStoreCodeByQrCode(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetStoreCodeByQrCodeOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getStoreInfoByQrCode", decoded as a DataOutputV5 of
     * GetStoreInfoByQrCodeOutput.
     */
    public Observable<MessengerOutput<GetStoreInfoByQrCodeOutput>> getStoreInfoByQrCode(GetStoreInfoByQrCodeInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetStoreInfoByQrCodeInput> dataInput = new MessengerInput<GetStoreInfoByQrCodeInput>(authToken);
        dataInput.method = "getStoreInfoByQrCode";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getStoreInfoByQrCode(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetStoreInfoByQrCodeOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getStoreObjects", decoded as a DataOutputV5 of GetStoreObjectsOutput.
     */
    public Observable<MessengerOutput<GetStoreObjectsOutput>> getStoreObjects(GetStoreObjectsInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetStoreObjectsInput> dataInput = new MessengerInput<GetStoreObjectsInput>(authToken);
        dataInput.method = "getStoreObjects";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getStoreObjects(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetStoreObjectsOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getStoreOrders", decoded as a DataOutputV5 of GetStoreOrdersOutput.
     */
    public Observable<MessengerOutput<GetStoreOrdersOutput>> getStoreOrders(GetStoreOrdersInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetStoreOrdersInput> dataInput = new MessengerInput<GetStoreOrdersInput>(authToken);
        dataInput.method = "getStoreOrders";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getStoreOrders(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetStoreOrdersOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getStores", decoded as a DataOutputV5 of GetStoresOutput.
     */
    public Observable<MessengerOutput<GetStoresOutput>> getStores(GetStoresInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetStoresInput> dataInput = new MessengerInput<GetStoresInput>(authToken);
        dataInput.method = "getStores";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getStores(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetStoresOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    // Random 64 character temporary session used before the user is signed in.
    String generateSessionId() {
        // The alphabet has 36 characters and nextFloat returns a value in [0, 1), so the index
        // stays within 0..35. Example: 0.5 × 36 = 18.0, which the int cast turns into index 18,
        // the letter s.
        String alphabet = "abcdefghigklmnopqrstuvwxyz1234567890";
        StringBuilder sb = new StringBuilder();
        Random rnd = new SecureRandom();
        // Appends one character per pass until there are exactly 64.
        while (sb.length() < 64) {
            int index = (int) (rnd.nextFloat() * alphabet.length());
            sb.append(alphabet.charAt(index));
        }
        return sb.toString();
    }

    /**
     * Same flow with method "getTokenOrders", decoded as a DataOutputV5 of GetTokenOrdersOutput.
     */
    public Observable<MessengerOutput<GetTokenOrdersOutput>> getTokenOrders(GetTokenOrdersInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetTokenOrdersInput> dataInput = new MessengerInput<GetTokenOrdersInput>(authToken);
        dataInput.method = "getTokenOrders";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getTokenOrders(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetTokenOrdersOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Sends "getUserToken" with an EmptyInput and the current authToken, which also serves as the
     * decoding session id.
     */
    public Observable<MessengerOutput<GetUserTokenOutput>> getUserToken(EmptyInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<EmptyInput> dataInput = new MessengerInput<EmptyInput>(authToken);
        dataInput.method = "getUserToken";
        dataInput.data = data;


        dataInput.makeDataV5();
        return service.getUserToken(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetUserTokenOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Sends the method name "getCategories", the same as getCategories, but through
     * service.getVisitorCategories with an EmptyInput and decodes into GetVisitorCategoriesOutput.
     */
    public Observable<MessengerOutput<GetVisitorCategoriesOutput>> getVisitorCategories(EmptyInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<EmptyInput> dataInput = new MessengerInput<EmptyInput>(authToken);
        dataInput.method = "getCategories";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getVisitorCategories(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetVisitorCategoriesOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * The method name sent is "getVisitorStore", in the singular, while the service method and the
     * types use the plural.
     */
    public Observable<MessengerOutput<GetVisitorStoresOutput>> getVisitorStores(GetVisitorStoresInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetVisitorStoresInput> dataInput = new MessengerInput<GetVisitorStoresInput>(authToken);
        dataInput.method = "getVisitorStore";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getVisitorStores(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetVisitorStoresOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * The EmptyInput variant of the wallet status call. It shares the method name and output type
     * with getWalletStatus but uses service.getWalletStatus.
     */
    public Observable<MessengerOutput<GetWalletStatusOutput>> getWalletStatusSimple(EmptyInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<EmptyInput> dataInput = new MessengerInput<EmptyInput>(authToken);
        dataInput.method = "getWalletStatus";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getWalletStatus(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetWalletStatusOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getWalletTransactions", decoded as a DataOutputV5 of
     * GetWalletTransactionsOutput.
     */
    public Observable<MessengerOutput<GetWalletTransactionsOutput>> getWalletTransactions(GetWalletTransactionsInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetWalletTransactionsInput> dataInput = new MessengerInput<GetWalletTransactionsInput>(authToken);
        dataInput.method = "getWalletTransactions";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getWalletTransactions(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetWalletTransactionsOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Sends "logout" with the current token. This method itself neither clears authToken nor
     * changes preferences.
     */
    public Observable<MessengerOutput<LogoutOutput>> logout(LogoutInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<LogoutInput> dataInput = new MessengerInput<LogoutInput>(authToken);
        dataInput.method = "logout";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.logout(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<LogoutOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "registerDevice", sent with the current authToken, which may still be
     * empty.
     */
    public Observable<MessengerOutput<RegisterDeviceOutput>> registerDevice(RegisterDeviceInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<RegisterDeviceInput> dataInput = new MessengerInput<RegisterDeviceInput>(authToken);
        dataInput.method = "registerDevice";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.registerDevice(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<RegisterDeviceOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "ackPurchase", decoded as a DataOutputV5 of AckPurchaseOutput.
     */
    public Observable<MessengerOutput<AckPurchaseOutput>> ackPurchase(AckPurchaseInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<AckPurchaseInput> dataInput = new MessengerInput<AckPurchaseInput>(authToken);
        dataInput.method = "ackPurchase";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.ackPurchase(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<AckPurchaseOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "removeMemberAccess". addMemberAccess further down is the matching
     * call that grants access.
     */
    public Observable<MessengerOutput<RemoveMemberAccessOutput>> removeMemberAccess(RemoveMemberAccessInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<RemoveMemberAccessInput> dataInput = new MessengerInput<RemoveMemberAccessInput>(authToken);
        dataInput.method = "removeMemberAccess";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.removeMemberAccess(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<RemoveMemberAccessOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "actionCouponToCart", decoded as a DataOutputV5 of
     * ActionCouponToCartOutput.
     */
    public Observable<MessengerOutput<ActionCouponToCartOutput>> actionCouponToCart(ActionCouponToCartInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<ActionCouponToCartInput> dataInput = new MessengerInput<ActionCouponToCartInput>(authToken);
        dataInput.method = "actionCouponToCart";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.actionCouponToCart(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<ActionCouponToCartOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "reverseBoughtCoupon", decoded as a DataOutputV5 of
     * ReverseBoughtCouponOutput.
     */
    public Observable<MessengerOutput<ReverseBoughtCouponOutput>> reverseBoughtCoupon(ReverseBoughtCouponInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<ReverseBoughtCouponInput> dataInput = new MessengerInput<ReverseBoughtCouponInput>(authToken);
        dataInput.method = "reverseBoughtCoupon";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.reverseBoughtCoupon(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<ReverseBoughtCouponOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "actionProductToCart", decoded as a DataOutputV5 of
     * ActionProductToCartOutput.
     */
    public Observable<MessengerOutput<ActionProductToCartOutput>> actionProductToCart(ActionProductToCartInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<ActionProductToCartInput> dataInput = new MessengerInput<ActionProductToCartInput>(authToken);
        dataInput.method = "actionProductToCart";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.actionProductToCart(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<ActionProductToCartOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Sent before sign-in, so MessengerInput gets a null token. Each call generates a fresh
     * 64-character tmp_session and passes it to the transformer in place of authToken, so the
     * reply is decoded against this call's own temporary session.
     */
    public Observable<MessengerOutput<SendCodeOutput>> sendCode(SendCodeInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<SendCodeInput> dataInput = new MessengerInput<SendCodeInput>(null);
        dataInput.method = "sendCode";
        dataInput.data = data;
        // The chained assignment keeps the generated id in a local, so the transformer below
        // receives the same value that is sent.
        String sessionId = dataInput.tmp_session = generateSessionId();
        dataInput.makeDataV5();
        return service.sendCode(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<SendCodeOutput>>() {
                }, sessionId))
                .compose(createErrorHandler());
    }

    /**
     * The raw TypeToken names the DataOutputV5 type to decode into. sessionId is whichever key the
     * caller built the request with: authToken, or the temporary session for sendCode and signIn.
     */
    public <T> ObservableTransformer<T, T> createTransformer(TypeToken token, String sessionId) {
        return new MessageTransformer(this, token, sessionId);
    }

    // True when the url does not carry the current session id, so the response may be cached.
    boolean isSessionMismatch(String url){
        return !url.contains(SessionManager.getInstance().getSessionId());
    }

    /**
     * Updates memory and auth1 together, so a later process start reloads the same token in
     * getInstance.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        this.getPreferences().putString(AppPreferences.Key.auth1, this.authToken);
    }

    public AppPreferences getPreferences() {
        return AppPreferences.getInstance();
    }

    /**
     * Same flow with method "addMemberAccess", decoded as a DataOutputV5 of AddMemberAccessOutput.
     */
    public Observable<MessengerOutput<AddMemberAccessOutput>> addMemberAccess(AddMemberAccessInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<AddMemberAccessInput> dataInput = new MessengerInput<AddMemberAccessInput>(authToken);
        dataInput.method = "addMemberAccess";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.addMemberAccess(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<AddMemberAccessOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Builds a new OkHttp client and Retrofit service on each call. Chains already created keep
     * the service they were built from.
     */
    public void initService() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        if (AppLog.debug) {
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        }
        // Application interceptors run in the order they are added. cacheInterceptor therefore
        // sees each request first, and a reply it builds without calling proceed never passes
        // through the logging interceptor.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(cacheInterceptor).addInterceptor(logging);
        // 20 s to connect and 25 s each for reads and writes. A timeout surfaces as an IOException
        // in cacheInterceptor, which then tries the cache fallback.
        OkHttpClient client = httpClient.connectTimeout(20, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).writeTimeout(25, TimeUnit.SECONDS).build();
        // The Retrofit base URL is always the customer URL. Endpoint methods pass their own URL
        // argument on each call.
        Retrofit adapter = new Retrofit.Builder()
                .baseUrl(IntroImages.customerBaseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        service = adapter.create(StoreApiService.class);
    }

    /**
     * Runs throwIfError on each item that is a MessengerOutput. An exception thrown inside map
     * ends the stream with onError, and items of any other type pass through untouched.
     */
    public <T> ObservableTransformer<T, T> createErrorHandler() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.map(new Function<T, T>() {
                    @Override
                    public T apply(T t) throws Exception {
                        Log.e("addServerErrorHandler", "apply: Exception");
                        if (t instanceof MessengerOutput) {
                            throwIfError((MessengerOutput) t);
                        }
                        return t;
                    }
                });
            }

        };
    }

    /**
     * Same temporary-session pattern as sendCode: a null token, a fresh tmp_session, and that same
     * tmp_session read back from dataInput as the decoding key.
     */
    public Observable<MessengerOutput<SignInOutput>> signIn(SignInInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<SignInInput> dataInput = new MessengerInput<SignInInput>(null);
        dataInput.method = "signIn";
        dataInput.data = data;
        dataInput.tmp_session = generateSessionId();
        dataInput.makeDataV5();
        return service.signIn(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<SignInOutput>>() {
                }, dataInput.tmp_session))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "addStore", decoded as a DataOutputV5 of AddStoreOutput.
     */
    public Observable<MessengerOutput<AddStoreOutput>> addStore(AddStoreInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<AddStoreInput> dataInput = new MessengerInput<AddStoreInput>(authToken);
        dataInput.method = "addStore";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.addStore(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<AddStoreOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Posts the file to storageResponse.main_url as a multipart form, with the signed fields from
     * storageResponse first and the image part named "file" last. It uses the same OkHttp client,
     * so the signature, test and offline checks apply, but a multipart body gets no cache lookup.
     * There is no retry or status stage; it subscribes on io and delivers on the main thread.
     */
    public io.reactivex.Completable uploadFileToStorage(String fileName, File data, FormDataObject storageResponse) {
        MediaType imageType = MediaType.parse("image/*");
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", fileName, RequestBody.create(imageType, data));
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("x-amz-algorithm", storageResponse.x_amz_algorithm)
                .addFormDataPart("x-amz-credential", storageResponse.x_amz_credential)
                .addFormDataPart("x-amz-date", storageResponse.x_amz_date)
                .addFormDataPart("policy", storageResponse.policy)
                .addFormDataPart("x-amz-signature", storageResponse.x_amz_signature)
                .addFormDataPart("key", storageResponse.key)
                .addPart(filePart)
                .build();

        return service.sendRawBody(storageResponse.main_url, requestBody).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same flow with method "addStoreObject", decoded as a DataOutputV5 of AddStoreObjectOutput.
     */
    public Observable<MessengerOutput<AddStoreObjectOutput>> addStoreObject(AddStoreObjectInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<AddStoreObjectInput> dataInput = new MessengerInput<AddStoreObjectInput>(authToken);
        dataInput.method = "addStoreObject";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.addStoreObject(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<AddStoreObjectOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Server call with method "uploadImage". It goes through the endpoint pipeline and is separate
     * from the direct multipart post in uploadFileToStorage.
     */
    public Observable<MessengerOutput<UploadImageOutput>> uploadImage(UploadImageInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<UploadImageInput> dataInput = new MessengerInput<UploadImageInput>(authToken);
        dataInput.method = "uploadImage";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.uploadImage(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<UploadImageOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Sends "buyCart" with only an EmptyInput. The request names no items, so what is bought
     * depends on the cart the server links to this token.
     */
    public Observable<MessengerOutput<BuyCartOutput>> buyCart(EmptyInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<EmptyInput> dataInput = new MessengerInput<EmptyInput>(authToken);
        dataInput.method = "buyCart";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.buyCart(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<BuyCartOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "useItem", decoded as a DataOutputV5 of UseItemOutput.
     */
    public Observable<MessengerOutput<UseItemOutput>> useItem(UseItemInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<UseItemInput> dataInput = new MessengerInput<UseItemInput>(authToken);
        dataInput.method = "useItem";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.useItem(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<UseItemOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Sends method "editStore" through service.visitorEditStore with visitor-specific input and
     * output types.
     */
    public Observable<MessengerOutput<VisitorEditStoreOutput>> editStore(VisitorEditStoreInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<VisitorEditStoreInput> dataInput = new MessengerInput<VisitorEditStoreInput>(authToken);
        dataInput.method = "editStore";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.visitorEditStore(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<VisitorEditStoreOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "checkValidateItem", decoded as a DataOutputV5 of
     * CheckValidateItemOutput.
     */
    public Observable<MessengerOutput<CheckValidateItemOutput>> checkValidateItem(CheckValidateItemInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<CheckValidateItemInput> dataInput = new MessengerInput<CheckValidateItemInput>(authToken);
        dataInput.method = "checkValidateItem";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.checkValidateItem(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<CheckValidateItemOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "confirmPayment", decoded as a DataOutputV5 of ConfirmPaymentOutput.
     */
    public Observable<MessengerOutput<ConfirmPaymentOutput>> confirmPayment(ConfirmPaymentInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<ConfirmPaymentInput> dataInput = new MessengerInput<ConfirmPaymentInput>(authToken);
        dataInput.method = "confirmPayment";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.confirmPayment(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<ConfirmPaymentOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "createInvoice", decoded as a DataOutputV5 of CreateInvoiceOutput.
     */
    public Observable<MessengerOutput<CreateInvoiceOutput>> createInvoice(CreateInvoiceInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<CreateInvoiceInput> dataInput = new MessengerInput<CreateInvoiceInput>(authToken);
        dataInput.method = "createInvoice";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.createInvoice(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<CreateInvoiceOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "deleteStore", decoded as a DataOutputV5 of DeleteStoreOutput.
     */
    public Observable<MessengerOutput<DeleteStoreOutput>> deleteStore(DeleteStoreInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<DeleteStoreInput> dataInput = new MessengerInput<DeleteStoreInput>(authToken);
        dataInput.method = "deleteStore";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.deleteStore(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<DeleteStoreOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getAccountInfo", decoded as a DataOutputV5 of GetAccountInfoOutput.
     */
    public Observable<MessengerOutput<GetAccountInfoOutput>> getAccountInfo(GetAccountInfoInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetAccountInfoInput> dataInput = new MessengerInput<GetAccountInfoInput>(authToken);
        dataInput.method = "getAccountInfo";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getAccountInfo(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetAccountInfoOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Unlike the other endpoints, the URL is one of two fixed hosts chosen by the debug flag
     * rather than by flavor. makeDataV5 is never called and no MessageTransformer stage is added,
     * so the reply reaches createErrorHandler without decoding.
     */
    public Observable<MessengerOutput<GetBaseInfoOutput>> getBaseInfo(GetBaseInfoInput data) {
        String baseUrl = AppLog.debug ? "https://test-api.example" : "https://coupon-test-api.example";
        MessengerInput<GetBaseInfoInput> dataInput = new MessengerInput<GetBaseInfoInput>(authToken);
        dataInput.method = "getBaseInfo";
        dataInput.data = data;
        return service.getBaseInfo(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createErrorHandler());
    }

    /**
     * Sends "getBoughtCoupons" through service.getBoughtCouponList and decodes into
     * GetBoughtCouponListOutput.
     */
    public Observable<MessengerOutput<GetBoughtCouponListOutput>> getBoughtCoupons(GetBoughtCouponListInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetBoughtCouponListInput> dataInput = new MessengerInput<GetBoughtCouponListInput>(authToken);
        dataInput.method = "getBoughtCoupons";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getBoughtCouponList(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetBoughtCouponListOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Sends "getBoughtProducts" through service.getBoughtProductList and decodes into
     * GetBoughtProductListOutput.
     */
    public Observable<MessengerOutput<GetBoughtProductListOutput>> getBoughtProducts(GetBoughtProductListInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetBoughtProductListInput> dataInput = new MessengerInput<GetBoughtProductListInput>(authToken);
        dataInput.method = "getBoughtProducts";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getBoughtProductList(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetBoughtProductListOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getCartItems". buyCart acts on the same server-side cart.
     */
    public Observable<MessengerOutput<GetCartItemsOutput>> getCartItems(GetCartItemsInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetCartItemsInput> dataInput = new MessengerInput<GetCartItemsInput>(authToken);
        dataInput.method = "getCartItems";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getCartItems(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetCartItemsOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getCategoryItemList", decoded as a DataOutputV5 of
     * GetCategoryItemListOutput.
     */
    public Observable<MessengerOutput<GetCategoryItemListOutput>> getCategoryItemList(GetCategoryItemListInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetCategoryItemListInput> dataInput = new MessengerInput<GetCategoryItemListInput>(authToken);
        dataInput.method = "getCategoryItemList";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getCategoryItemList(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetCategoryItemListOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getEmployeeStores", decoded as a DataOutputV5 of
     * GetEmployeeStoresOutput.
     */
    public Observable<MessengerOutput<GetEmployeeStoresOutput>> getEmployeeStores(GetEmployeeStoresInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetEmployeeStoresInput> dataInput = new MessengerInput<GetEmployeeStoresInput>(authToken);
        dataInput.method = "getEmployeeStores";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getEmployeeStores(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetEmployeeStoresOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Sends "getFamilyInfo" with an EmptyInput, so the token alone decides whose information is
     * returned.
     */
    public Observable<MessengerOutput<GetFamilyInfoOutput>> getFamilyInfo(EmptyInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<EmptyInput> dataInput = new MessengerInput<EmptyInput>(authToken);
        dataInput.method = "getFamilyInfo";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getFamilyInfo(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetFamilyInfoOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }

    /**
     * Same flow with method "getInitialStoreInfo", decoded as a DataOutputV5 of
     * GetInitialStoreInfoOutput.
     */
    public Observable<MessengerOutput<GetInitialStoreInfoOutput>> getInitialStoreInfo(GetInitialStoreInfoInput data) {
        String baseUrl = getBaseUrl();
        MessengerInput<GetInitialStoreInfoInput> dataInput = new MessengerInput<GetInitialStoreInfoInput>(authToken);
        dataInput.method = "getInitialStoreInfo";
        dataInput.data = data;
        dataInput.makeDataV5();
        return service.getInitialStoreInfo(baseUrl, dataInput)
                .compose(transformers.applyDefaults())
                .compose(transformers.retryWithDelays(5, 5, 10, 15, 20, 20))
                .compose(createTransformer(new TypeToken<DataOutputV5<GetInitialStoreInfoOutput>>() {
                }, authToken))
                .compose(createErrorHandler());
    }
}
