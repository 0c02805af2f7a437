package links;

import android.app.AlertDialog;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.model.Link;

/**
 * Carries out a link sent by the server. An alert link shows its alert_data in a dialog.
 */
public class LinkHandler {

    // Opens the link on the current screen; nothing happens without one.
    public void handleLink(Link link) {
        if (ApplicationLoader.currentActivity != null) {
            openLink(ApplicationLoader.currentActivity, link);
        }
    }

    public void openLink(Context context, Link link) {
        if (link == null || link.type != Link.LinkTypeEnum.alert || link.alert_data == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(getText(link.alert_data, "title"))
                .setMessage(getText(link.alert_data, "message"))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String getText(JsonObject data, String name) {
        JsonElement element = data.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
