/*
 * Request holding only a qr_code string.
 */
package ir.alvitia.android.model.api;

public class GetStoreInfoByQrCodeInput {
    public String qr_code;
}
