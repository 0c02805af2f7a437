package ir.alvitia.android.model;

/**
 * A family member and the state of the access given to them.
 */
public class FamilyMemberObject {
    public String national_id;
    public String name;
    public String family;
    public boolean is_head;
    public AccessStatus access_status;

    public enum AccessStatus {
        NoAccess("بدون دسترسی"),
        Pending("در انتظار تایید"),
        Done("دارای دسترسی");

        /**
         * This is a display label only. Gson still parses the enum by constant name, not by title.
         */
        public final String title;

        AccessStatus(String title) {
            this.title = title;
        }
    }
}
