package app.repository;

import ir.alvitia.android.helper.FlavorHelper;

/**
 * The server addresses of the three apps, built from the setting "server", and the intro pages' images.
 */
public class IntroImages {

    /**
     * Computed once, when the class is first loaded. A later change to the setting is not seen
     * unless these fields are assigned again.
     */
    public static String customerBaseUrl = FlavorHelper.getSetting("server") + "/";
    public static String sellerBaseUrl = FlavorHelper.getSetting("server") + "/store/";
    public static String visitorBaseUrl = FlavorHelper.getSetting("server") + "/visitor/";

    /**
     * No intro images ship with the app, so the intro pager has no pages.
     */
    public static int[] getImageIds() {
        return new int[0];
    }
}
