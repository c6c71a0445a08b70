/*
 * Turns requests into images on screen. load(Request, ImageView) first records the request as the
 * view's latest, then either shows a cached thumbnail at once or clears the view and decodes on a
 * two-thread pool. The decoded result is posted back to the main thread and applied only if the
 * request is still the view's latest and the manager is not destroyed. File thumbnails go into a
 * byte-bounded LruCache shared by all requests of this manager. The constructor registers with
 * ActivityFragmentLifecycle, which later calls the lifecycle methods.
 */
package com.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.LruCache;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.a.a.fragment.ActivityFragmentLifecycle;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads drawable resources and file thumbnails off the main thread and shows them in image views.
 * Results keep being delivered while its lifecycle is stopped; after destroy nothing is delivered.
 * Its methods other than the decoding are called on the main thread.
 */
public class RequestManager {
    private static final String TAG = "RequestManager";
    /** Images are decoded at the smallest power-of-two sample that keeps both sides this long. */
    private static final int THUMBNAIL_SIZE = 256;
    /**
     * Static, so every manager in the process shares these two threads, and at most two decodes
     * run at once.
     */
    private static final Executor DECODER = Executors.newFixedThreadPool(2);

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The latest request of each view; a result of any other request is dropped. */
    private final Map<ImageView, Request> latestRequests = new WeakHashMap<ImageView, Request>();
    /** Decoded file thumbnails by path; resources are kept by the framework's own drawable cache. */
    private final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 16 * 1024 * 1024)) {
        @Override
        protected int sizeOf(String path, Bitmap bitmap) {
            // Counting bytes makes the cache limit a byte limit: one eighth of the heap capped at
            // 16 MiB, so a 64 MiB heap gives 8 MiB and a 256 MiB heap gives 16 MiB.
            return bitmap.getByteCount();
        }
    };
    /**
     * Set only by onDestroy and never cleared; read on the main thread before a load starts and
     * again before a result is applied.
     */
    private boolean destroyed;

    public RequestManager(Context context, ActivityFragmentLifecycle lifecycle) {
        this.context = context;
        lifecycle.addRequestManager(this);
    }

    /** A request for a drawable resource. */
    public Request load(int drawableResId) {
        return new Request(this, drawableResId, null);
    }

    /** A request for the thumbnail of an image or video file. */
    public Request load(String imageFilePath) {
        return new Request(this, 0, imageFilePath);
    }

    /** Drops the cached thumbnails. */
    public void onLowMemory() {
        thumbnails.evictAll();
    }

    /** Nothing to do: results are not held back while stopped. */
    public void onStart() {
    }

    /** Nothing to do: results keep being delivered while stopped. */
    public void onStop() {
    }

    /** Stops all delivery for good and drops the cache. */
    public void onDestroy() {
        destroyed = true;
        latestRequests.clear();
        thumbnails.evictAll();
    }

    void load(final Request request, final ImageView view) {
        if (destroyed) {
            return;
        }
        // Recorded before the cache check, so a cache hit also supersedes any decode still running
        // for this view.
        latestRequests.put(view, request);
        Bitmap cached = request.path == null ? null : thumbnails.get(request.path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // A recycled view shows nothing until its own result comes, and stays empty on failure.
        view.setImageDrawable(null);
        DECODER.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread; decode catches its own failures and returns null for
                // them.
                final Drawable result = decode(request);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An identity check: a newer request for the same view is a different
                        // object and wins, even when it names the same path.
                        if (!destroyed && latestRequests.get(view) == request) {
                            latestRequests.remove(view);
                            if (result != null) {
                                view.setImageDrawable(result);
                            }
                        }
                    }
                });
            }
        });
    }

    /** Runs on a decoder thread; null when the resource or file cannot be loaded. */
    private Drawable decode(Request request) {
        try {
            if (request.path == null) {
                return ContextCompat.getDrawable(context, request.resId);
            }
            // The choice rests on the extension alone; a file whose extension maps to no video
            // type goes through the image decoder.
            Bitmap bitmap = isVideo(request.path)
                    ? ThumbnailUtils.createVideoThumbnail(request.path,
                            MediaStore.Images.Thumbnails.MINI_KIND)
                    : decodeImage(request.path);
            if (bitmap == null) {
                return null;
            }
            // Cached before the view check on the main thread, so even a dropped result serves the
            // next request for this path.
            thumbnails.put(request.path, bitmap);
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (RuntimeException | OutOfMemoryError e) {
            Log.w(TAG, "cannot load " + (request.path == null ? request.resId : request.path), e);
            return null;
        }
    }

    private static boolean isVideo(String path) {
        // Takes the text after the last slash, then after the last dot: 'clip.MP4' gives 'mp4',
        // while a name with no dot such as 'clip' is used whole and maps to no type.
        String name = path.substring(path.lastIndexOf('/') + 1);
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null && mimeType.startsWith("video/");
    }

    private static Bitmap decodeImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // A 4000x3000 image doubles the sample 1, 2, 4, 8 and stops because 4000/16 is 250, so it
        // is decoded at 500x375.
        while (options.outWidth / (sampleSize * 2) >= THUMBNAIL_SIZE
                && options.outHeight / (sampleSize * 2) >= THUMBNAIL_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
