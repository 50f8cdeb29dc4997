/*
 * Glide transformation that rounds corners by radius pixels and ignores outWidth and outHeight.
 */
package common.transform.image

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/** Rounds the corners of the image by radius pixels. */
class ImageTransformation(private val radius: Int) : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.roundedCorners(pool, toTransform, radius)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Radius 8 writes the bytes of "ImageTransformation8", so disk-cached results of different
        // radii never share a key.
        messageDigest.update("ImageTransformation$radius".toByteArray())
    }

    /**
     * equals and hashCode depend only on radius, like the cache key, so Glide treats same-radius
     * instances as one transformation.
     */
    override fun equals(other: Any?) = other is ImageTransformation && other.radius == radius

    override fun hashCode() = "ImageTransformation".hashCode() + radius
}
