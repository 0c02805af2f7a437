/*
 * Reply holding an Exist or NotExist status and a store_code string.
 */
package ir.alvitia.android.model.api;

public class GetStoreCodeByQrCodeOutput {
    public Status status;
    public String store_code;

    public enum Status {Exist,NotExist}
}
