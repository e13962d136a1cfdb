/*
 * Connects a Google Play Services Vision face detector and a CameraSource to the preview view, and
 * reports the camera size, face events and captured photos to the listener inherited from
 * BaseCameraPreview. The caller runs createCamera first, then start; the preview only starts once
 * a start has been requested, the surface is available and the CAMERA permission is granted.
 * Frames go from the camera into the detector, whose MultiProcessor gives each tracked face its
 * own tracker that converts Vision Face data into BaseFace objects. Capturing a photo rotates and,
 * for the front camera, mirrors the JPEG before handing the bitmap to the listener. The camera
 * source is shared by every method and is null before createCamera and after release.
 */
package com.selvotia.camera;

import static com.bribeno.FaceConstantsKt.CAMERA_BACK;
import static com.bribeno.FaceConstantsKt.CAMERA_FRONT;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.bribeno.BaseCameraPreview;
import com.bribeno.models.BaseFace;
import com.bribeno.models.BaseFaceLandmark;
import com.bribeno.models.BaseFaceLandmarkType;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.io.IOException;
import java.util.ArrayList;

public class CameraPreview extends BaseCameraPreview {

    private static final String TAG = "CameraSourcePreview";

    /**
     * Null until createCamera builds it and again after release; start, stop and release check it
     * before use.
     */
    private CameraSource mCameraSource = null;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The front camera type uses a 0.35 minimum face size and the most prominent face only. Any
     * other type looks for faces down to 0.15 of the frame.
     */
    @Override
    public void createCamera(Context context) {
        // Tracking is enabled so that a face keeps the same id across frames, which the per-face
        // trackers and BaseFace.setId depend on.
        FaceDetector detector = new FaceDetector.Builder(context).setClassificationType(FaceDetector.ALL_CLASSIFICATIONS).setMode(FaceDetector.FAST_MODE).setTrackingEnabled(true).setLandmarkType(FaceDetector.ALL_LANDMARKS).setMinFaceSize(getCameraType() == CAMERA_FRONT ? 0.35f : 0.15f).setProminentFaceOnly(getCameraType() == CAMERA_FRONT).build();

        // The MultiProcessor asks the factory for a new tracker for each face it starts tracking,
        // so each face's updates reach its own GraphicFaceTracker.
        detector.setProcessor(new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory()).build());

        // The camera source is still built when the detector is not operational; only a warning is
        // logged here.
        if (!detector.isOperational()) {
            Log.w(TAG, "Face detector dependencies are not yet available.");
        }

        // Every type other than the back camera opens the front camera.
        mCameraSource = new CameraSource.Builder(context, detector).setAutoFocusEnabled(true)   // AUTO FOCUS
                .setRequestedPreviewSize(320, 240).setFacing(getCameraType() != CAMERA_BACK ? CameraSource.CAMERA_FACING_FRONT : CameraSource.CAMERA_FACING_BACK).setRequestedFps(60.0f).build();
    }

    @Override
    public void start() throws IOException {
        if (mCameraSource != null) {
            setStartRequested(true);
            startIfReady();
        }
    }

    @Override
    public void startIfReady() throws IOException {
        // If the permission check below fails, the method returns with the start request still
        // set, so a later call can still open the camera.
        if (getStartRequested() && getSurfaceAvailable()) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mCameraSource.start(getSurfaceView().getHolder());

            Size size = mCameraSource.getPreviewSize();
            // The preview size is read after start because the camera may not honour the requested
            // 320x240. Portrait mode reports (short, long), landscape (long, short). The last
            // argument is a camera type, as getCameraType gives.
            int min = Math.min(size.getWidth(), size.getHeight());
            int max = Math.max(size.getWidth(), size.getHeight());

            // For example, a 640x480 preview is reported as (480, 640) in portrait and as (640,
            // 480) in landscape.
            if (getListener() != null) {
                if (isPortraitMode()) {
                    if (mCameraSource.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT) {
                        getListener().onCameraInfoReady(min, max, CAMERA_FRONT);
                    } else {
                        getListener().onCameraInfoReady(min, max, CAMERA_BACK);
                    }
                } else {
                    if (mCameraSource.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT) {
                        getListener().onCameraInfoReady(max, min, CAMERA_FRONT);
                    } else {
                        getListener().onCameraInfoReady(max, min, CAMERA_BACK);
                    }
                }
            }
            // Clearing the request stops a later startIfReady call, such as one made when the
            // surface becomes available again, from restarting the camera on its own.
            setStartRequested(false);
        }
    }

    @Override
    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    @Override
    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            // Nulling the field makes start and stop no-ops until createCamera builds a new
            // source.
            mCameraSource = null;
        }
    }

    @Override
    public void onTakePictureClicked() {
        CameraSource.ShutterCallback shutterCallback = () -> {
        };

        CameraSource.PictureCallback pictureCallback = bytes -> {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Matrix transform = new Matrix();
            // Only images wider than tall are rotated, by 270 degrees for the front camera and by
            // 90 for any other type; a 640x480 capture becomes 480x640.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                if (getCameraType() == CAMERA_FRONT) {
                    transform.setRotate(270f);
                } else {
                    transform.setRotate(90f);
                }
            }
            if (getCameraType() == CAMERA_FRONT) {
                Matrix mirror = new Matrix();
                // The matrix negates x and keeps y, so it flips the image left to right.
                // postConcat applies the flip after the rotation.
                float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
                mirror.setValues(mirrorY);
                transform.postConcat(mirror);
            }
            // createBitmap with a matrix places the transformed image inside a new bitmap of its
            // bounds, so the negative x coordinates from the flip do not crop it. The final true
            // turns on filtering while the image is transformed.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);

            if (getListener() != null) {
                getListener().captureFinish(bitmap);
            }
        };
        try {
            mCameraSource.takePicture(shutterCallback, pictureCallback);
        } catch (Exception e) {
        }
    }

    /**
     * The MultiProcessor calls create once for each newly tracked face, so the listener gets one
     * onFaceAdded call for each face.
     */
    public class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            if (getListener() != null) {
                getListener().onFaceAdded();
            }
            return new GraphicFaceTracker();
        }
    }

    private class GraphicFaceTracker extends Tracker<Face> {

        @Override
        public void onNewItem(int id, Face item) {
        }

        @Override
        public void onUpdate(Detector.Detections<Face> detections, Face face) {
            if (getListener() != null) {
                BaseFace camFace = new BaseFace();
                camFace.setId(face.getId());
                camFace.setWidth(face.getWidth());
                camFace.setHeight(face.getHeight());
                // The rectangle runs from the face's top-left position by its width and height; a
                // position of (10, 20) with size 100x120 gives RectF(10, 20, 110, 140).
                camFace.setFaceRect(new RectF(face.getPosition().x, face.getPosition().y, face.getPosition().x + face.getWidth(), face.getPosition().y + face.getHeight()));
                camFace.setLandmark(new ArrayList<>());

                for (int i = 0; i < face.getLandmarks().size(); i++) {
                    BaseFaceLandmark camFaceLandmark = new BaseFaceLandmark();
                    camFaceLandmark.setPosition(face.getLandmarks().get(i).getPosition());
                    // Only the five eye, nose-base and mouth-corner types are mapped. Any other
                    // Vision landmark, such as a cheek or ear, leaves the type as the new
                    // BaseFaceLandmark set it.
                    switch (face.getLandmarks().get(i).getType()) {
                        case Landmark.LEFT_EYE:
                            camFaceLandmark.setType(BaseFaceLandmarkType.FACE_LEFT_EYE);
                            break;
                        case Landmark.RIGHT_EYE:
                            camFaceLandmark.setType(BaseFaceLandmarkType.FACE_RIGHT_EYE);
                            break;
                        case Landmark.NOSE_BASE:
                            camFaceLandmark.setType(BaseFaceLandmarkType.FACE_NOSE_BASE);
                            break;
                        case Landmark.LEFT_MOUTH:
                            camFaceLandmark.setType(BaseFaceLandmarkType.FACE_LEFT_MOUTH);
                            break;
                        case Landmark.RIGHT_MOUTH:
                            camFaceLandmark.setType(BaseFaceLandmarkType.FACE_RIGHT_MOUTH);
                            break;
                        default:
                            break;
                    }

                    if (camFace.getLandmark() != null) {
                        // A landmark is added only if it ends up with a non-null type, so the list
                        // can hold fewer entries than face.getLandmarks().
                        if (camFaceLandmark.getType() != null) {
                            camFace.getLandmark().add(camFaceLandmark);
                        }
                    }
                }
                getListener().onFaceUpdate(camFace);
            }
        }

        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            if (getListener() != null) {
                getListener().onFaceRemove();
            }
        }

        @Override
        public void onDone() {
            // onDone also sends onFaceRemove, so a face that first goes missing and then stops
            // being tracked triggers onFaceRemove at least twice.
            if (getListener() != null) {
                getListener().onFaceRemove();
            }
        }
    }
}
