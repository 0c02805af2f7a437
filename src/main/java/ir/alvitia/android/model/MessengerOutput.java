/*
 * Holds a server reply: a status with an optional detail code, the payload, a cache string,
 * message data and an optional message for the client.
 */
package ir.alvitia.android.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Reply envelope; makeDataV5 fills data from the JSON in data_v5.
 */
public class MessengerOutput<T> {
    public EnumStatus status;
    public EnumStatusDet status_det;
    public T data;
    public String cache;
    public ClientShowMessage client_show_message;
    public JsonObject message_data;
    public String data_v5;

    /**
     * The token must describe a DataOutputV5 of the payload type. When data_v5 is null, data keeps
     * whatever was parsed into it directly.
     */
    public void makeDataV5(TypeToken token, String key) {
        if (data_v5 != null) {
            DataOutputV5<T> output = new Gson().fromJson(data_v5, token.getType());
            data = output.data;
        }
    }

    public enum EnumStatus{OK,ERROR_MESSAGE_IGN,ERROR_MESSAGE_TRY,ERROR_GENERIC,ERROR_ACTION}
    public enum EnumStatusDet{TOO_REQUESTS,NOT_REGISTERED,INVALID_AUTH}

    /**
     * A message for the client, identified by unique_id, together with the link it carries.
     */
    public static class ClientShowMessage {
        public String unique_id;
        public Link link;
    }
}
