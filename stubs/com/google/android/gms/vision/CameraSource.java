/*
 * Plain stand-in for the camera device behind Google Mobile Vision's CameraSource (there is no
 * camera here, and the library is not served); see README, stubs/.
 * From start until stop it plays one picture as every preview frame, at the requested fps, into
 * its detector: the picture file named by the system property camera.picture, or, without it, a
 * plain grey frame of the requested preview size. getPreviewSize is that frame's size, and
 * takePicture hands that picture to the PictureCallback as JPEG bytes. Like a camera's, its
 * frames and callbacks run on the main thread.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private final Detector<?> detector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int facing = CAMERA_FACING_BACK;
    private float fps = 30.0f;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private Bitmap picture;
    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            detector.receiveFrame(new Frame.Builder().setBitmap(picture).build());
            handler.postDelayed(this, (long) (1000 / fps));
        }
    };

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        String path = System.getProperty("camera.picture");
        if (path != null) {
            picture = BitmapFactory.decodeFile(path);
            if (picture == null) {
                throw new IOException("camera.picture is not a readable picture: " + path);
            }
        } else {
            picture = Bitmap.createBitmap(requestedWidth, requestedHeight, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
        }
        handler.removeCallbacks(frameTask);
        handler.postDelayed(frameTask, (long) (1000 / fps));
        return this;
    }

    public void stop() {
        handler.removeCallbacks(frameTask);
    }

    public void release() {
        stop();
        picture = null;
    }

    public Size getPreviewSize() {
        return picture == null ? null : new Size(picture.getWidth(), picture.getHeight());
    }

    public int getCameraFacing() {
        return facing;
    }

    public void takePicture(ShutterCallback shutter, PictureCallback jpeg) {
        if (picture == null) {
            throw new IllegalStateException("the camera is not started");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        byte[] bytes = out.toByteArray();
        handler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            jpeg.onPictureTaken(bytes);
        });
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(detector);
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.fps = fps;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
