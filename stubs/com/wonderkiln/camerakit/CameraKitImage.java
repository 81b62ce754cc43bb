// Stand-in for CameraKit's CameraKitImage (not served): a captured JPEG and its bitmap.
package com.wonderkiln.camerakit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CameraKitImage {
    private final byte[] jpeg;
    private Bitmap bitmap;

    public CameraKitImage(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    public byte[] getJpeg() {
        return jpeg;
    }

    public Bitmap getBitmap() {
        if (bitmap == null) bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return bitmap;
    }
}
