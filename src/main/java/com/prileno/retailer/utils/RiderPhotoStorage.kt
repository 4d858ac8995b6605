/*
 * Saves a rider photo chosen through a content Uri as a downscaled JPEG in app-private storage,
 * and deletes such files by path. saveFromUri decodes the image, shrinks it so its longer edge is
 * at most 512 px, and writes <riderId>.jpg under rider_photos. It returns the absolute path, or
 * null on any failure; deletePhoto takes that path back.
 */
package com.prileno.retailer.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object RiderPhotoStorage {
    private const val MAX_EDGE_PX = 512

    private fun riderDir(context: Context): File =
        File(context.filesDir, "rider_photos").apply { mkdirs() }

    fun saveFromUri(context: Context, riderId: String, uri: Uri): String? {
        try {
            val resolver = context.contentResolver
            resolver.openInputStream(uri)?.use { stream ->
                val decoded = BitmapFactory.decodeStream(stream) ?: return null
                val scale = if (decoded.width > MAX_EDGE_PX || decoded.height > MAX_EDGE_PX) {
                    // Example: a 2048×1024 image gives a scale of 512/2048 = 0.25, so it is saved
                    // as 512×256.
                    MAX_EDGE_PX.toFloat() / maxOf(decoded.width, decoded.height)
                } else 1f
                val bitmap = if (scale < 1f) {
                    val nw = (decoded.width * scale).toInt().coerceAtLeast(1)
                    val nh = (decoded.height * scale).toInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(decoded, nw, nh, true).also {
                        // createScaledBitmap may return the same bitmap, so the original is
                        // recycled only when a new one was made.
                        if (it !== decoded) decoded.recycle()
                    }
                } else decoded
                // Reusing the rider id as the file name overwrites that rider's earlier photo.
                val file = File(riderDir(context), "$riderId.jpg")
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out)
                }
                if (bitmap !== decoded) bitmap.recycle()
                return file.absolutePath
            }
            return null
        } catch (_: Exception) {
            return null
        }
    }

    fun deletePhoto(path: String?) {
        if (path.isNullOrBlank()) return
        try {
            File(path).delete()
        } catch (_: Exception) {
        }
    }
}
