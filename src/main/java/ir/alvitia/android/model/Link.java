package ir.alvitia.android.model;

import com.google.gson.JsonObject;

/**
 * An action sent by the server; an alert link carries alert_data.
 */
public class Link {
    public LinkTypeEnum type;
    public JsonObject alert_data;
    /**
     * alert is the only constant; Gson leaves type null for any other value.
     */
    public enum LinkTypeEnum{alert}
}
