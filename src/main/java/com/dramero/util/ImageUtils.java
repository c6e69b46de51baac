/*
 * decodeScaleImage and getImage2SizeCompress2Output first read only the bounds through
 * getBitmapOptions, pick a power-of-two inSampleSize and then do the real decode, so a large
 * picture is never loaded at full size. The upload path then turns the bitmap upright by its EXIF
 * angle and lowers the JPEG quality in steps of 10. Most failures end as null or 0 instead of an
 * exception.
 */
package com.dramero.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Bitmap helpers for pictures on disk: bounds, sampled decoding, EXIF rotation and the
 * compressed copy that uploads send.
 */
public class ImageUtils {

    /** Longest side of the picture an upload sends. */
    private static final int UPLOAD_MAX_SIDE = 1280;
    /** Size an uploaded picture is compressed down to, as far as quality 10 allows. */
    private static final int UPLOAD_MAX_BYTES = 300 * 1024;

    /** Reads only the bounds of the picture (inJustDecodeBounds stays true). */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // In bounds-only mode the decode returns no bitmap and only fills outWidth and outHeight;
        // for an unreadable file these stay at zero or below, which the upload path checks.
        BitmapFactory.decodeFile(path, opts);
        return opts;
    }

    /** Largest power of two that keeps the decoded width at least width. */
    public static int calculateInSampleSize2Width(BitmapFactory.Options opts, int width) {
        int inSampleSize = 1;
        // Doubles the sample while the next step still keeps at least width. For outWidth 4000 and
        // width 900: 2000 and 1000 pass, 500 fails, so the result is 4. A width of 0 or less gives
        // 1.
        while (width > 0 && opts.outWidth / (inSampleSize * 2) >= width) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** Largest power of two that keeps the decoded picture at least width x height. */
    private static int calculateInSampleSize(BitmapFactory.Options opts, int width, int height) {
        int inSampleSize = 1;
        // Both sides must stay at or above their targets. For 4000x3000 to 1000x1000: a sample of
        // 2 gives 2000x1500, while 4 gives 1000x750, which fails on height, so the result is 2.
        while (width > 0 && height > 0 && opts.outWidth / (inSampleSize * 2) >= width
                && opts.outHeight / (inSampleSize * 2) >= height) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** The picture's rotation from its EXIF orientation: 0, 90, 180 or 270. */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    // Flipped and transposed orientations also land here and count as 0.
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An unreadable file or missing EXIF data gives 0, which leaves the picture as it was
            // decoded.
            return 0;
        }
    }

    /** The bitmap turned clockwise by degree; the same bitmap when there is nothing to turn. */
    public static Bitmap rotatingImageView(int degree, Bitmap bitmap) {
        // A degree of 0 or 360 returns the input object itself, not a copy.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // filter true smooths the turned pixels; for 90 or 270 the result has width and height
        // swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Decodes the picture sampled down towards width x height; null when it can't be read. */
    public static Bitmap decodeScaleImage(String path, int width, int height) {
        BitmapFactory.Options opts = getBitmapOptions(path);
        // The sample keeps both sides at or above the requested size, so the bitmap can come out
        // larger than asked for.
        opts.inSampleSize = calculateInSampleSize(opts, width, height);
        opts.inJustDecodeBounds = false;
        // Returns null when the file can't be decoded.
        return BitmapFactory.decodeFile(path, opts);
    }

    public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            // Decodes at full size with no sampling, so a large picture takes its full memory.
            // Returns null when the URI can't be opened or decoded.
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The picture upright, its longest side at most UPLOAD_MAX_SIDE, as JPEG whose quality is
     * lowered until it fits UPLOAD_MAX_BYTES; null when the picture can't be read.
     */
    public static ByteArrayOutputStream getImage2SizeCompress2Output(String path) {
        try {
            BitmapFactory.Options opts = getBitmapOptions(path);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            int inSampleSize = 1;
            // Doubles the sample until the longest side fits. For 4000x3000: 4000/2 = 2000 is too
            // big, 4000/4 = 1000 fits within 1280, so the sample is 4 and the bitmap is about
            // 1000x750, well under the limit.
            while (Math.max(opts.outWidth, opts.outHeight) / inSampleSize > UPLOAD_MAX_SIDE) {
                inSampleSize *= 2;
            }
            opts.inSampleSize = inSampleSize;
            opts.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
            if (bitmap == null) {
                return null;
            }
            // Rotating after decoding keeps the sampled size; width and height swap for 90 or 270.
            bitmap = rotatingImageView(readPictureDegree(path), bitmap);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 90;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            // Quality goes 90, 80 and so on down to 10. At 10 the loop stops, even if the output
            // is still over UPLOAD_MAX_BYTES.
            while (baos.size() > UPLOAD_MAX_BYTES && quality > 10) {
                quality -= 10;
                baos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
            // The bitmap is recycled once it is compressed, since only the bytes are returned.
            bitmap.recycle();
            return baos;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
