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

    // Opens the link on the current screen.
    public void handleLink(Link link) {
        // The dialog opens on whatever activity is current.
        openLink(ApplicationLoader.currentActivity, link);
    }

    public void openLink(Context context, Link link) {
        // Every link is shown as an alert here, and alert_data must not be null.
        new AlertDialog.Builder(context)
                .setTitle(getText(link.alert_data, "title"))
                .setMessage(getText(link.alert_data, "message"))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String getText(JsonObject data, String name) {
        JsonElement element = data.get(name);
        // A missing key gives null. A key holding a JSON null or an object makes getAsString
        // throw.
        return element != null ? element.getAsString() : null;
    }
}
