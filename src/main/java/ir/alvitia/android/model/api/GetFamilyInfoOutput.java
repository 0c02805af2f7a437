/*
 * Reply pairing one UserObject with a list of FamilyMemberObject entries.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.FamilyMemberObject;
import ir.alvitia.android.model.UserObject;

import java.util.ArrayList;

public class GetFamilyInfoOutput {
    public UserObject user;
    public ArrayList<FamilyMemberObject> family_members;
}
