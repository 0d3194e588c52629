/*
 * Image transformation that returns the input resource as is, ignoring the context and target
 * size, and adds nothing to the disk cache key digest. INSTANCE is a single shared, raw-typed
 * instance.
 */
package app.transform;

import com.bumptech.glide.u13f3_2;

import java.security.MessageDigest;

import imageengine.ImageResource;

import imagetransform.ResourceTransformation;

/** Transformation that returns the given resource unchanged. */
public final class IdentityTransformation<T> implements ResourceTransformation<T> {

    public static final IdentityTransformation INSTANCE = new IdentityTransformation<>();

    @Override
    public final ImageResource transform(u13f3_2 context, ImageResource resource, int outWidth,
                                         int outHeight) {
        return resource;
    }

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
