/*
 * Computes short hash codes for each signing certificate of the app's own package.
 * getAppSignatures reads the signatures through the wrapped Context's PackageManager. It passes
 * each one, with the package name, to hashPackage, which returns an 11-character Base64 string or
 * null, and it keeps only the non-null hashes.
 */
package app.support;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import logging.AppLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Extends ContextWrapper so getPackageName and getPackageManager resolve against the Context given
 * to the constructor.
 */
public class AppSignatureHelper extends ContextWrapper {
    public static final String TAG = AppSignatureHelper.class.getSimpleName();

    public AppSignatureHelper(Context context) {
        super(context);
    }

    /**
     * Get all the app signatures for the current package
     *
     * @return the hash of each signature of the current package
     */
    public ArrayList<String> getAppSignatures() {
        // If the package lookup fails, this list is returned empty rather than null.
        ArrayList<String> appCodes = new ArrayList<>();

        try {
            // Get all package signatures for the current package
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            Signature[] signatures = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;

            // For each signature create a compatible hash
            for (Signature signature : signatures) {
                String hash = hashPackage(packageName, signature.toCharsString());
                if (hash != null) {
                    appCodes.add(String.format("%s", hash));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.log(TAG, "Unable to find package to obtain hash.");
        }
        return appCodes;
    }

    private static String hashPackage(String packageName, String signature) {
        // The digest input is the package name, one space, then the signature's character form.
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            byte[] hashSignature = messageDigest.digest();

            // truncate to the first 9 bytes
            hashSignature = Arrays.copyOfRange(hashSignature, 0, 9);
            // encode into Base64
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            // Nine bytes are 72 bits, which Base64 encodes as exactly 12 characters without
            // padding; keeping the first 11 gives the returned code.
            base64Hash = base64Hash.substring(0, 11);

            AppLog.log(TAG, String.format("pkg: %s -- hash: %s", packageName, base64Hash));
            return base64Hash;
        } catch (NoSuchAlgorithmException e) {
            AppLog.log(TAG, "hash:NoSuchAlgorithm");
        }
        // Reached only when SHA-256 is unavailable; getAppSignatures then skips this signature.
        return null;
    }
}
