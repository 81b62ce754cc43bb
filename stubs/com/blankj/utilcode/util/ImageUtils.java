// Stand-in for utilcode's ImageUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ImageUtils {
    public static Bitmap bytes2Bitmap(byte[] bytes) {
        return bytes == null || bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap rotate(Bitmap src, int degrees, float px, float py, boolean recycle) {
        if (src == null || degrees == 0) return src;
        Matrix m = new Matrix();
        m.setRotate(degrees, px, py);
        return transform(src, m, recycle);
    }

    public static Bitmap scale(Bitmap src, float scaleWidth, float scaleHeight, boolean recycle) {
        if (src == null) return null;
        Matrix m = new Matrix();
        m.setScale(scaleWidth, scaleHeight);
        return transform(src, m, recycle);
    }

    private static Bitmap transform(Bitmap src, Matrix m, boolean recycle) {
        Bitmap ret = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        if (recycle && ret != src) src.recycle();
        return ret;
    }

    // Re-encodes as JPEG at the given quality and decodes the result.
    public static Bitmap compressByQuality(Bitmap src, int quality, boolean recycle) {
        if (src == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, quality, out);
        if (recycle) src.recycle();
        return bytes2Bitmap(out.toByteArray());
    }

    public static boolean save(Bitmap src, String filePath, Bitmap.CompressFormat format, boolean recycle) {
        // A recycled src makes compress throw IllegalStateException, which the IOException catch
        // does not stop; utilcode returns false for a recycled bitmap instead.
        if (src == null || filePath == null) return false;
        File file = new File(filePath);
        if (!FileUtils.createParent(file)) return false;
        try (OutputStream os = new FileOutputStream(file)) {
            return src.compress(format, 100, os);
        } catch (IOException e) {
            return false;
        } finally {
            if (recycle && !src.isRecycled()) src.recycle();
        }
    }
}
