/*
 * Reply whose status is either Exist or OK.
 */
package ir.alvitia.android.model.api;

public class AddStoreObjectOutput {
   public Status status;
   public enum Status{Exist,OK}
}
