package ir;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A background queue for slow work and an MD5 helper.
 */
public class Utilities {

    // One daemon thread; tasks run in the order they are queued.
    public static final Executor backgroundQueue = Executors.newSingleThreadExecutor(runnable -> {
        // A daemon thread does not keep the process's JVM from exiting while tasks are queued.
        Thread thread = new Thread(runnable, "backgroundQueue");
        thread.setDaemon(true);
        return thread;
    });

    // Lower-case hex MD5 digest of the UTF-8 bytes of text.
    public static String md5(String text) {
        try {
            // A null text throws here. The 16-byte digest gives 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask turns the signed byte into 0..255, e.g. -1 becomes 255 and prints as
                // ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Callers must allow for a null result.
            return null;
        }
    }
}
