/*
 * Converts between streams, byte arrays, Base64 text and bitmaps, saves bitmaps as PNG and crops
 * bitmaps into circles. The decoding helpers limit memory use: one caps the longest side after
 * decoding, and one picks a power-of-two sample size from the image bounds. The byte-array helper
 * then retries with coarser sampling when memory runs out. cropCircleBitmap reuses two lazily
 * built Paints and one Matrix held in static fields. It is synchronized on the class so that
 * concurrent calls don't share them mid-draw.
 */
package com.telvorio.api.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Base64;

import com.telvorio.api.logging.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BitmapUtils {

    private static String TAG = "BitmapUtils";


    /**
     * Reads line by line with the platform default charset and appends "\n" after each line, so
     * "\r\n" endings become "\n" and non-empty output ends with a newline. On an IOException it
     * returns what was read so far. The stream is always closed.
     */
    public static String convertStreamToString(InputStream is) throws OutOfMemoryError {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Copies the stream in 16 KB chunks and returns null on an IOException. It leaves the stream
     * open, so the caller must close it.
     */
    public static byte[] convertStreamToByteArray(InputStream is) throws OutOfMemoryError {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        try {
            int bytesRead;
            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            baos.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String convertToBase64String(byte[] bytes) throws OutOfMemoryError {
        // Base64.DEFAULT adds padding and line breaks to the output.
        final String encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
        return encodedString;
    }

    /**
     * Decodes with the given sample size, then scales down so the longer side is at most 2048
     * while keeping the aspect ratio. For example, 4096x3072 has factor 1.333 and becomes
     * 2048x1536. A square image over the bound takes the else branch and becomes 2048x2048. Null
     * is returned when decoding fails or memory runs out, and the stream is closed on every path.
     */
    public static Bitmap convertStreamToBitmap(InputStream is, int inSampleSize) throws IOException {
        Bitmap bitmap;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize;
            bitmap = BitmapFactory.decodeStream(is, null, opts);

            if (bitmap == null) {
                return null;
            } else {
                int maxBound = 2048;
                if (bitmap.getWidth() > maxBound || bitmap.getHeight() > maxBound) {
                    int sampledWidth;
                    int sampledHeight;
                    float factor = (float) bitmap.getWidth()  / (float) bitmap.getHeight();
                    if (factor > 1.0) {
                        sampledWidth = maxBound;
                        sampledHeight = (int) ((float)maxBound / factor + .5f);
                    }
                    else {
                        sampledHeight = maxBound;
                        sampledWidth = (int) ((float)maxBound * factor + .5f);
                    }
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, sampledWidth, sampledHeight, true);
                    // The unscaled bitmap is recycled right away to free its pixel memory, so only
                    // the scaled copy may be used afterwards.
                    bitmap.recycle();

                    return scaledBitmap;
                }
            }
        } catch (OutOfMemoryError oome) {
            if (Log.isW) Log.w(TAG, "Image too large... returning no image");
            return null;
        } finally {
            is.close();
        }

        return bitmap;
    }

    /**
     * Each positive limit is used. Example: 4000x3000 with 1000x1000 gives sample 4.
     * A 0 limit leaves that side unconstrained.
     */
    public static Bitmap convertByteArrayToBitmap(byte[] data, int maxW, int maxH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int inSampleSize = 1;
        // With both limits at 0, no bounds decode runs and the sample size stays 1.
        if (maxW > 0 || maxH > 0) {
            // Calculate inSampleSize
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int photoWidth = options.outWidth;
            int photoHeight = options.outHeight;

            // The sample doubles while a constrained side still exceeds its limit. For example,
            // 4000 wide with maxW 800 and maxH 0 goes 1, 2, 4, 8 (4000/8 = 500).
            while ((maxW > 0 && photoWidth / inSampleSize > maxW) || (maxH > 0 && photoHeight / inSampleSize > maxH)) {
                inSampleSize *= 2;
            }

            options.inSampleSize = inSampleSize;

            options.inJustDecodeBounds = false;
        }
        // Only the computed sample size is passed on. The next method builds its own options and
        // may double the sample again.
        return convertToBitmapDownsampleAsNeeded(data, inSampleSize);
    }

    /**
     * On OutOfMemoryError the sample doubles and decoding retries. Starting from 1 it tries 1, 2,
     * 4, 8, 16 and 32, then gives up with null. A start above 32 never decodes. A decode that
     * returns null for unreadable data also ends the loop with null.
     */
    public static Bitmap convertToBitmapDownsampleAsNeeded(byte[] data, int inSampleSize) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        final int MAX_DOWNSAMPLE = 32;
        while (inSampleSize <= MAX_DOWNSAMPLE) {
            try {
                options.inSampleSize = inSampleSize;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                break;
            } catch (OutOfMemoryError oome) {
                if (Log.isW) Log.w(TAG, "Image too large, downsampling...");
                inSampleSize *= 2;
            }
        }
        return bitmap;
    }

    /**
     * Writes PNG, for which the quality value 90 is ignored. An IOException is rethrown as an
     * unchecked RuntimeException.
     */
    public static void saveBitmapToFile(final Bitmap bmp, final String pathname) {
        if (Log.doCS) Log.v(TAG, "Saving bitmap to: " + pathname);
        try {
            FileOutputStream fos = new FileOutputStream(pathname);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (IOException e) {
            throw new RuntimeException("Could not save bitmap out.");
        }
    }

    /**
     * Built on first use and shared by all calls; they are only touched inside the synchronized
     * cropCircleBitmap.
     */
    static Paint circlePaint = null;
    static Paint xferPaint = null;
    static Matrix drawMatrix = new Matrix();

    /**
     * Returns a new desiredWidth x desiredHeight ARGB bitmap. The source is center-cropped to fill
     * it and clipped to a circle whose radius is half the smaller side times scale. The source
     * bitmap is not modified or recycled.
     */
    synchronized public static Bitmap cropCircleBitmap(final Bitmap bitmap, final int desiredWidth, final int desiredHeight, final float scale) {

        final int sourceWidth = bitmap.getWidth();
        final int sourceHeight = bitmap.getHeight();

        final Bitmap canvasBitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);

        if (circlePaint == null) {
            circlePaint = new Paint();
            circlePaint.setColor(Color.WHITE);
            circlePaint.setAntiAlias(true);
            circlePaint.setFilterBitmap(true);
        }

        if (xferPaint == null) {
            xferPaint = new Paint();
            // SRC_IN keeps the bitmap's pixels only where the circle was already drawn, which
            // makes the circular mask.
            xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        final float radius = 0.5f * Math.min(desiredWidth, desiredHeight) * scale;

        // Scale the bitmap so that it fills the desired size and center it
        // in the canvas, using a matrix for the transformation.
        final float translateX;
        final float translateY;
        float scaleFactor;
        // Compares aspect ratios by cross-multiplying. A wider source is scaled to the height and
        // centered horizontally. For example, 400x200 into 100x100 gives scale 0.5, a drawn width
        // of 200 and translateX = (100 - 200) * 0.5 = -50.
        if (sourceWidth * desiredHeight > desiredWidth * sourceHeight) {
            scaleFactor = (float) desiredHeight / (float) sourceHeight;
            translateX = (desiredWidth - (sourceWidth * scaleFactor)) * 0.5f;
            translateY = 0;
        } else {
            scaleFactor = (float) desiredWidth / (float) sourceWidth;
            translateX = 0;
            translateY = (desiredHeight - (sourceHeight * scaleFactor)) * 0.5f;
        }

        drawMatrix.setScale(scaleFactor, scaleFactor);
        // The offset is rounded to whole pixels before it is applied.
        drawMatrix.postTranslate((int) (translateX + 0.5f), (int) (translateY + 0.5f));

        Canvas canvas = new Canvas(canvasBitmap);
        int saved = canvas.getSaveCount();
        canvas.save();
        // Clearing to transparent leaves everything outside the circle transparent in the result.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(desiredWidth / 2.0f, desiredHeight / 2.0f, radius, circlePaint);
        canvas.drawBitmap(bitmap, drawMatrix, xferPaint);
        canvas.restoreToCount(saved);

        return canvasBitmap;
    }


}
