/*
 * Sets images on ImageViews, either at once from resource ids or from URLs downloaded
 * asynchronously with one shared OkHttp client. A weak map from each view to the URL it last asked
 * for is the shared state. Every load call replaces or clears the view's entry, and a finished
 * download is applied only if the entry still names its URL. Decoding happens on the OkHttp
 * callback thread, and the bitmap is set on the view only inside a runnable posted to the UI
 * thread.
 */
package ir.alvitia.android.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.IOException;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import utils.AndroidUtilities;

/**
 * Puts images into ImageViews. Resources are set directly. A URL shows the placeholder first; the
 * image is downloaded with OkHttp and set when it arrives, unless the view has been given another
 * image meanwhile. A missing URL or a failed download leaves the placeholder.
 */
public class ImageLoader {

    private static final int DEFAULT_RADIUS = 8;

    private static final OkHttpClient client = new OkHttpClient();
    /**
     * The keys are weak, so a view that is no longer referenced elsewhere does not stay in the
     * map.
     */
    private static final WeakHashMap<ImageView, String> pending = new WeakHashMap<>();

    public static void loadImage(Context context, ImageView imageView, int res) {
        // Clearing the entry means that any download still running for this view finishes but its
        // bitmap is dropped, so the resource set here stays.
        pending.remove(imageView);
        imageView.setImageResource(res);
    }

    public static void loadResourceImage(Context context, ImageView imageView, int res, int placeholder) {
        loadImage(context, imageView, res);
    }

    public static void loadResourceFitCenter(Context context, ImageView imageView, int res) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loadImage(context, imageView, res);
    }

    public static void loadImage(Context context, ImageView imageView, String url) {
        load(imageView, url, 0, 0);
    }

    public static void loadImageWithPlaceholder(Context context, ImageView imageView, String url, int placeholder) {
        load(imageView, url, placeholder, 0);
    }

    public static void loadImageFitCenter(Context context, ImageView imageView, String url, int placeholder) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        load(imageView, url, placeholder, 0);
    }

    public static void loadRoundedImage(Context context, ImageView imageView, String url) {
        load(imageView, url, 0, DEFAULT_RADIUS);
    }

    public static void loadRoundedImageWithPlaceholder(Context context, ImageView imageView, String url, int placeholder) {
        load(imageView, url, placeholder, DEFAULT_RADIUS);
    }

    public static void loadRoundedFitCenterImage(Context context, ImageView imageView, String url, int radius, int placeholder) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        load(imageView, url, placeholder, radius);
    }

    /**
     * radius is in dp; 0 draws square corners.
     */
    private static void load(final ImageView imageView, final String url, int placeholder, final int radius) {
        // The placeholder is set before any check, so it shows while the download runs and stays
        // when the URL is null or empty.
        imageView.setImageResource(placeholder);
        if (url == null || url.isEmpty()) {
            pending.remove(imageView);
            return;
        }
        // This overwrites any earlier URL for the same view, so the earlier download's result is
        // discarded when it arrives.
        pending.put(imageView, url);
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // the placeholder stays
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-successful HTTP status, or bytes BitmapFactory cannot decode, gives null,
                // and then the view is left as it is.
                Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                // The response is closed once decoding is done, whether or not the status was
                // successful.
                response.close();
                if (bitmap != null) {
                    AndroidUtilities.runOnUIThread(() -> {
                        // Example: the view asks for A, then B, and A arrives first. The map holds
                        // B, so A is dropped. When B arrives it matches and is set.
                        if (url.equals(pending.get(imageView))) {
                            // Removing the entry drops duplicates. If the same URL was requested
                            // twice, the first reply is set and the second finds no entry and is
                            // ignored.
                            pending.remove(imageView);
                            setBitmap(imageView, bitmap, radius);
                        }
                    });
                }
            }
        });
    }

    private static void setBitmap(ImageView imageView, Bitmap bitmap, int radius) {
        if (radius == 0) {
            imageView.setImageBitmap(bitmap);
        } else {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
            // The radius is in dp and is converted to pixels here; for example, DEFAULT_RADIUS
            // becomes dp(8).
            drawable.setCornerRadius(AndroidUtilities.dp(radius));
            imageView.setImageDrawable(drawable);
        }
    }
}
