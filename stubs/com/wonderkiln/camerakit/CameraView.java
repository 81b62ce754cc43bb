// Stand-in for CameraKit's CameraView (not served): the camera is a device, not rebuilt; a capture gives a JPEG of a plain 64x48 bitmap.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

public class CameraView extends FrameLayout {
    public interface CaptureCallback {
        void callback(CameraKitImage image);
    }

    private int facing = CameraKit.Constants.FACING_BACK;
    private boolean started;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ignored here, as is setFocus; CameraKit uses them to set permission handling and focus.
     */
    public void setPermissions(int permissions) {
    }

    public void setFocus(int focus) {
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int toggleFacing() {
        facing = facing == CameraKit.Constants.FACING_BACK ? CameraKit.Constants.FACING_FRONT : CameraKit.Constants.FACING_BACK;
        return facing;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Only while started; the back camera sees gray, the front one blue. */
    public void captureImage(CaptureCallback callback) {
        // The callback runs at once on the calling thread; CameraKit calls it later, after a real
        // capture.
        if (!started) return;
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(facing == CameraKit.Constants.FACING_FRONT ? Color.BLUE : Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        callback.callback(new CameraKitImage(out.toByteArray()));
    }
}
