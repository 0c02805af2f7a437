package session;

import java.util.UUID;

/**
 * The id of this run of the app. Answers to a URL that carries it bypass the response cache.
 */
public class SessionManager {

    /**
     * volatile lets other threads see a fully built instance through the unlocked check.
     */
    private static volatile SessionManager instance;

    /**
     * A new id is made once per process and kept for the instance's life.
     */
    private final String sessionId = UUID.randomUUID().toString();

    public static SessionManager getInstance() {
        // A local copy, so the fast path reads the volatile field only once.
        SessionManager localInstance = instance;
        if (localInstance == null) {
            synchronized (SessionManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new SessionManager();
                }
            }
        }
        return localInstance;
    }

    public String getSessionId() {
        return sessionId;
    }
}
