package ir.alvitia.android.model;

/**
 * Cached reply of one request, keyed by method, request body and app version.
 */
public class ApiCacheObject {
    public String method;
    public String body;
    public String appVersion;
    public String output;
    public long expiredTime;

    public ApiCacheObject(String method, String body, String appVersion, String output, Long expiredTime) {
        this.method = method;
        this.body = body;
        this.appVersion = appVersion;
        this.output = output;
        // expiredTime is unboxed here, so a null Long must never be passed.
        this.expiredTime = expiredTime;
    }
}
