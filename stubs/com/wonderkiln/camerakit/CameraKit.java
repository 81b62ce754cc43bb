// Stand-in for CameraKit's CameraKit (not served): only the constants this app uses.
package com.wonderkiln.camerakit;

public class CameraKit {
    public static class Constants {
        public static final int PERMISSIONS_PICTURE = 1;
        public static final int FACING_BACK = 0;
        public static final int FACING_FRONT = 1;
    }
}
