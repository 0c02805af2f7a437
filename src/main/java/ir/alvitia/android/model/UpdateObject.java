package ir.alvitia.android.model;

/**
 * Update info sent with the base info.
 */
public class UpdateObject {
}
