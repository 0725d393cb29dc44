/*
 * Turns a picked image into the JPEG bytes that profile (payout QR, site logo) and panel chat
 * uploads send as image/jpeg (SupportScreen.selectedImage too): only JPEG,
 * PNG or WebP is accepted, at most 20 MiB is read, the image is downsampled by powers of two until
 * both sides are at most 2048 px, and it is re-encoded as JPEG at quality 84, refused when still
 * over 5 MiB. Runs on a worker thread.
 */
package com.calvilin.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class UploadImage {
    private UploadImage() { }

    /** Example: 5000x3000 needs scale 4 and gives 1250x750. */
    static byte[] prepare(MainActivity activity, Uri uri) throws Exception {
        String mime = activity.getContentResolver().getType(uri);
        if (mime == null || !(mime.equals("image/jpeg") || mime.equals("image/png") || mime.equals("image/webp"))) throw new IOException("只支持JPG、PNG或WebP图片");
        byte[] original = activity.readUri(uri, 20 * 1024 * 1024);
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("无法解码选中的图片");
        int scale = 1; while (bounds.outWidth / scale > 2048 || bounds.outHeight / scale > 2048) scale *= 2;
        bounds.inJustDecodeBounds = false; bounds.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        if (bitmap == null) throw new IOException("图片解码失败");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 84, out); bitmap.recycle();
        byte[] jpeg = out.toByteArray();
        if (jpeg.length > 5 * 1024 * 1024) throw new IOException("压缩后图片仍过大，请选择较小图片");
        return jpeg;
    }
}
