/*
 * Supplies a Glide transformation that hands back the resource it is given, so images keep their
 * size and content.
 */
package app.transform;

import android.content.Context;

import java.security.MessageDigest;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Transformation;

/** Transformation that returns the given resource unchanged. */
public final class IdentityTransformation<T> implements Transformation<T> {

    /**
     * A single shared instance with a raw type, so it can be used for any resource type without a
     * cast per type.
     */
    public static final IdentityTransformation INSTANCE = new IdentityTransformation<>();

    @Override
    public final Resource<T> transform(Context context, Resource<T> resource, int outWidth,
                                         int outHeight) {
        // The target width and height are ignored.
        return resource;
    }

    /**
     * Nothing is written to the digest, so this transformation does not change the disk cache key.
     */
    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
