/*
 * Item check reply holding an item plus a status of Valid, NotValid, Used or Expired.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.ItemObject;

public class CheckValidateItemOutput {
    public Status status;
    public ItemObject item;
    public enum Status{Valid,NotValid,Used,Expired}
}
