// Stand-in for the Firebase instance-id library, which is not served here: it hands out an id
// generated on this device instead of one issued by Firebase.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /**
     * Held in memory only, so each process gets a new id, unlike Firebase's stored one.
     */
    private String id;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    // A finished task with the current id, made on first use and after deleteInstanceId.
    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
        }
        final String token = id;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
    }
}
