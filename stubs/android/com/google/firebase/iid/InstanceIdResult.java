// Stand-in for the Firebase instance-id library, which is not served here: the result of
// FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
