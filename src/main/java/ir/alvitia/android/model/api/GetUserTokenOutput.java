/*
 * Reply holding a user_token string and a long expired_time.
 */
package ir.alvitia.android.model.api;

public class GetUserTokenOutput {
    public String user_token;
    public long expired_time;
}
