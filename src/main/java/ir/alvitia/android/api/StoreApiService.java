/*
 * Declares the HTTP endpoints the app calls on its server, as a Retrofit interface whose
 * implementation Retrofit generates at runtime. Every method is a POST whose full address comes
 * from the url argument at call time, because no annotation carries a path, so callers must build
 * each address themselves. All methods but one send a MessengerInput body and decode the reply
 * into a MessengerOutput of a per-call payload type, which is delivered through an RxJava
 * Observable. sendRawBody instead posts a ready-made OkHttp RequestBody and reports only success
 * or failure as a Completable. Nothing is sent until a returned stream is subscribed.
 */
package ir.alvitia.android.api;

import io.reactivex.Completable;
import io.reactivex.Observable;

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

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface StoreApiService {

    /**
     * Each typed method wraps its payload in MessengerInput and expects MessengerOutput back. The
     * converter must handle these generic wrappers; the field names of the payload classes, not
     * their class names, make up the serialized form.
     */
    @POST
    Observable<MessengerOutput<SignInOutput>> signIn(
            @Url String url, @Body MessengerInput<SignInInput> input);


    /**
     * As with every Observable method here, a 2xx response yields a single MessengerOutput and
     * then completion. A non-2xx status, a network failure or a parse failure arrives as onError
     * instead, so each subscriber needs an error handler.
     */
    @POST
    Observable<MessengerOutput<SendCodeOutput>> sendCode(
            @Url String url, @Body MessengerInput<SendCodeInput> input);

    /**
     * The body is typed MessengerInput<EmptyInput> rather than a call-specific input. The same
     * holds for exactly six methods: getUserToken, getFamilyInfo, getVisitorCategories, buyCart,
     * getProvince and getWalletStatus.
     */
    @POST
    Observable<MessengerOutput<GetUserTokenOutput>> getUserToken(
            @Url String url, @Body MessengerInput<EmptyInput> input);

    @POST
    Observable<MessengerOutput<RegisterDeviceOutput>> registerDevice(
            @Url String url, @Body MessengerInput<RegisterDeviceInput> deviceInput);

    /**
     * Disposing the subscription before the reply arrives cancels the underlying OkHttp call, so
     * no MessengerOutput is delivered after disposal.
     */
    @POST
    Observable<MessengerOutput<GetFamilyInfoOutput>> getFamilyInfo(
            @Url String url, @Body MessengerInput<EmptyInput> input);

    /**
     * Retrofit passes the full parameterized return type to its converter, so the payload inside
     * MessengerOutput is decoded as GetVisitorCategoriesOutput. Changing the type argument changes
     * how the reply is parsed.
     */
    @POST
    Observable<MessengerOutput<GetVisitorCategoriesOutput>> getVisitorCategories(
            @Url String url, @Body MessengerInput<EmptyInput> input);

    @POST
    Observable<MessengerOutput<GetVisitorStoresOutput>> getVisitorStores(
            @Url String url, @Body MessengerInput<GetVisitorStoresInput> input);

    /**
     * Each subscription issues a fresh POST. Operators such as retry, or subscribing twice,
     * therefore send the edit to the server again.
     */
    @POST
    Observable<MessengerOutput<VisitorEditStoreOutput>> visitorEditStore(
            @Url String url, @Body MessengerInput<VisitorEditStoreInput> input);

    /**
     * No order between checkValidateItem and useItem is enforced here. If one result must precede
     * the other, the caller has to chain the two Observables, for example with flatMap.
     */
    @POST
    Observable<MessengerOutput<CheckValidateItemOutput>> checkValidateItem(
            @Url String url, @Body MessengerInput<CheckValidateItemInput> input);

    @POST
    Observable<MessengerOutput<UseItemOutput>> useItem(
            @Url String url, @Body MessengerInput<UseItemInput> input);

    @POST
    Observable<MessengerOutput<GetMainInfoOutput>> getMainInfo(
            @Url String url, @Body MessengerInput<GetMainInfoInput> input);

    @POST
    Observable<MessengerOutput<GetCategoriesOutput>> getCategories(
            @Url String url, @Body MessengerInput<GetCategoriesInput> input);

    @POST
    Observable<MessengerOutput<GetInitialStoreInfoOutput>> getInitialStoreInfo(
            @Url String url, @Body MessengerInput<GetInitialStoreInfoInput> input);

    @POST
    Observable<MessengerOutput<LogoutOutput>> logout(
            @Url String url, @Body MessengerInput<LogoutInput> input);

    /**
     * The bought-coupon list and the reversal are separate requests with separately typed replies.
     * A list fetched earlier is not refreshed by reverseBoughtCoupon unless the caller requests it
     * again.
     */
    @POST
    Observable<MessengerOutput<GetBoughtCouponListOutput>> getBoughtCouponList(
            @Url String url, @Body MessengerInput<GetBoughtCouponListInput> input);

    @POST
    Observable<MessengerOutput<ReverseBoughtCouponOutput>> reverseBoughtCoupon(
            @Url String url, @Body MessengerInput<ReverseBoughtCouponInput> input);

    @POST
    Observable<MessengerOutput<GetBoughtProductListOutput>> getBoughtProductList(
            @Url String url, @Body MessengerInput<GetBoughtProductListInput> input);

    @POST
    Observable<MessengerOutput<AckPurchaseOutput>> ackPurchase(
            @Url String url, @Body MessengerInput<AckPurchaseInput> input);

    @POST
    Observable<MessengerOutput<AddStoreObjectOutput>> addStoreObject(
            @Url String url, @Body MessengerInput<AddStoreObjectInput> input);

    @POST
    Observable<MessengerOutput<GetStoreObjectsOutput>> getStoreObjects(
            @Url String url, @Body MessengerInput<GetStoreObjectsInput> input);

    /**
     * Like every method here, repeating the subscription repeats the POST. A retry around this
     * call sends the payment confirmation a second time.
     */
    @POST
    Observable<MessengerOutput<ConfirmPaymentOutput>> confirmPayment(
            @Url String url, @Body MessengerInput<ConfirmPaymentInput> input);

    /**
     * The body carries only MessengerInput<EmptyInput>, so nothing specific to the cart travels in
     * this call's payload.
     */
    @POST
    Observable<MessengerOutput<BuyCartOutput>> buyCart(
            @Url String url, @Body MessengerInput<EmptyInput> input);

    @POST
    Observable<MessengerOutput<GetCartItemsOutput>> getCartItems(
            @Url String url, @Body MessengerInput<GetCartItemsInput> input);

    /**
     * Products and coupons go to the cart through two distinct calls, each with its own input and
     * output types. getCartItems is a separate request for reading the cart afterwards.
     */
    @POST
    Observable<MessengerOutput<ActionProductToCartOutput>> actionProductToCart(
            @Url String url, @Body MessengerInput<ActionProductToCartInput> input);

    @POST
    Observable<MessengerOutput<ActionCouponToCartOutput>> actionCouponToCart(
            @Url String url, @Body MessengerInput<ActionCouponToCartInput> input);

    @POST
    Observable<MessengerOutput<GetEmployeeStoresOutput>> getEmployeeStores(
            @Url String url, @Body MessengerInput<GetEmployeeStoresInput> input);

    @POST
    Observable<MessengerOutput<GetAccountInfoOutput>> getAccountInfo(
            @Url String url, @Body MessengerInput<GetAccountInfoInput> input);

    @POST
    Observable<MessengerOutput<GetStoreOrdersOutput>> getStoreOrders(
            @Url String url, @Body MessengerInput<GetStoreOrdersInput> input);

    @POST
    Observable<MessengerOutput<GetStoreCashoutsOutput>> getStoreCashouts(
            @Url String url, @Body MessengerInput<GetStoreCashoutsInput> input);

    @POST
    Observable<MessengerOutput<GetBaseInfoOutput>> getBaseInfo(
            @Url String url, @Body MessengerInput<GetBaseInfoInput> input);

    /**
     * Both addStore and deleteStore resend their request on resubscription, exactly as the other
     * calls do.
     */
    @POST
    Observable<MessengerOutput<AddStoreOutput>> addStore(
            @Url String url, @Body MessengerInput<AddStoreInput> input);

    @POST
    Observable<MessengerOutput<DeleteStoreOutput>> deleteStore(
            @Url String url, @Body MessengerInput<DeleteStoreInput> input);

    @POST
    Observable<MessengerOutput<GetCategoryItemListOutput>> getCategoryItemList(
            @Url String url, @Body MessengerInput<GetCategoryItemListInput> input);

    @POST
    Observable<MessengerOutput<GetObjectByBarcodeOutput>> getObjectByBarcode(
            @Url String url, @Body MessengerInput<GetObjectByBarcodeInput> input);

    @POST
    Observable<MessengerOutput<CreateInvoiceOutput>> createInvoice(
            @Url String url, @Body MessengerInput<CreateInvoiceInput> input);

    @POST
    Observable<MessengerOutput<GetPaymentOptionOutput>> getPaymentOption(
            @Url String url, @Body MessengerInput<GetPaymentOptionInput> input);

    /**
     * addMemberAccess and removeMemberAccess are independent requests. Issuing both without
     * chaining them leaves their completion order to the network.
     */
    @POST
    Observable<MessengerOutput<AddMemberAccessOutput>> addMemberAccess(
            @Url String url, @Body MessengerInput<AddMemberAccessInput> input);

    @POST
    Observable<MessengerOutput<RemoveMemberAccessOutput>> removeMemberAccess(
            @Url String url, @Body MessengerInput<RemoveMemberAccessInput> input);

    @POST
    Observable<MessengerOutput<GetNearStoresOutput>> getNearStores(
            @Url String url, @Body MessengerInput<GetNearStoresInput> input);

    /**
     * getProvince sends no call-specific payload, while getProvinceCity sends its own input type.
     * The two replies decode into different output classes.
     */
    @POST
    Observable<MessengerOutput<GetProvinceOutput>> getProvince(
            @Url String url, @Body MessengerInput<EmptyInput> input);

    @POST
    Observable<MessengerOutput<GetProvinceCityOutput>> getProvinceCity(
            @Url String url, @Body MessengerInput<GetProvinceCityInput> input);

    @POST
    Observable<MessengerOutput<GetStoresOutput>> getStores(
            @Url String url, @Body MessengerInput<GetStoresInput> input);

    @POST
    Observable<MessengerOutput<GetWalletTransactionsOutput>> getWalletTransactions(
            @Url String url, @Body MessengerInput<GetWalletTransactionsInput> input);

    /**
     * getWalletStatus and getWalletStatusDetail decode into the same GetWalletStatusOutput type.
     * They differ only in the body sent: an EmptyInput payload here and a GetWalletStatusInput
     * payload in the next method.
     */
    @POST
    Observable<MessengerOutput<GetWalletStatusOutput>> getWalletStatus(
            @Url String url, @Body MessengerInput<EmptyInput> input);

    @POST
    Observable<MessengerOutput<GetWalletStatusOutput>> getWalletStatusDetail(
            @Url String url, @Body MessengerInput<GetWalletStatusInput> input);

    /**
     * This method and getStoreCodeByQrCode accept separate input types and decode into different
     * output types. A caller must pick the method whose reply type it needs.
     */
    @POST
    Observable<MessengerOutput<GetStoreInfoByQrCodeOutput>> getStoreInfoByQrCode(
            @Url String url, @Body MessengerInput<GetStoreInfoByQrCodeInput> input);

    @POST
    Observable<MessengerOutput<GetStoreCodeByQrCodeOutput>> getStoreCodeByQrCode(
            @Url String url, @Body MessengerInput<GetStoreCodeByQrCodeInput> input);

    /**
     * Only the file name travels inside the MessengerInput body; the reply is the upload form, and
     * the image itself is posted to its main_url by sendRawBody as a multipart part.
     */
    @POST
    Observable<MessengerOutput<UploadImageOutput>> uploadImage(
            @Url String url, @Body MessengerInput<UploadImageInput> input);

    /**
     * The RequestBody skips the converter and is written as given, with its own MediaType as the
     * content type. The Completable completes on any 2xx status and discards the response body,
     * while a non-2xx status or an I/O failure ends it with an error.
     */
    @POST
    Completable sendRawBody(
            @Url String url, @Body RequestBody body);

    @POST
    Observable<MessengerOutput<GetTokenOrdersOutput>> getTokenOrders(
            @Url String url, @Body MessengerInput<GetTokenOrdersInput> input);
}
