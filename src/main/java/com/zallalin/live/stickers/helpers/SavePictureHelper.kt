package com.zallalin.live.stickers.helpers

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

/**
 * Saves pictures into the Pictures collection, in an album named after the app, so that they show
 * in the device's gallery.
 */
object SavePictureHelper {

    /**
     * Writes [bitmap] as the JPEG "[name].jpg": from Android 10 on through MediaStore under
     * Pictures/[appName], before it into the public Pictures/[appName] folder, which MediaStore then
     * lists. Returns the picture's MediaStore Uri, or null when it could not be written.
     */
    fun saveImage(activity: Activity, name: String, appName: String, bitmap: Bitmap): Uri? {
        val resolver = activity.contentResolver
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "$name.jpg")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + appName)
            values.put(MediaStore.Images.Media.IS_PENDING, 1)
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            val written = resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) } ?: false
            if (!written) {
                resolver.delete(uri, null, null)
                return null
            }
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            return uri
        }

        @Suppress("DEPRECATION")
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName)
        album.mkdirs()
        val file = File(album, "$name.jpg")
        if (!FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }) {
            return null
        }
        @Suppress("DEPRECATION")
        values.put(MediaStore.Images.Media.DATA, file.absolutePath)
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }
}
