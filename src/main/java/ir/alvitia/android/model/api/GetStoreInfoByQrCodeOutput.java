/*
 * Reply holding an OK or NotExist status and a StoreInfoObject.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.StoreInfoObject;

public class GetStoreInfoByQrCodeOutput {
    public StatusEnum status;
    public StoreInfoObject store;
    public enum StatusEnum{OK,NotExist}
}
