/*
 * Plain stand-in for Google Mobile Vision's face model (the library is not served); see README,
 * stubs/. It finds at most one face per frame: the bounding box of the frame's skin-coloured
 * pixels (the common RGB rule r > 95, g > 40, b > 20, max - min > 15, |r - g| > 15, r > g, r > b).
 * No such pixel, or a box narrower than minFaceSize of the frame width, is no face. With
 * ALL_LANDMARKS the face gets its eyes, nose base and mouth corners at fixed proportions of the box.
 * The face keeps its id while it is found in frame after frame; a face found again after a frame
 * without one gets a new id. Classification, mode, tracking and prominence settings are taken and
 * change nothing: there is only one face.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector extends Detector<Face> {
    private static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;
    public static final int ALL_CLASSIFICATIONS = 1;
    public static final int FAST_MODE = 0;
    public static final int ACCURATE_MODE = 1;

    /** Landmark types and their x, y proportions of the face box. */
    private static final int[] LANDMARK_TYPES = {Landmark.LEFT_EYE, Landmark.RIGHT_EYE,
            Landmark.NOSE_BASE, Landmark.LEFT_MOUTH, Landmark.RIGHT_MOUTH};
    private static final float[][] LANDMARK_PROPORTIONS = {{0.3f, 0.4f}, {0.7f, 0.4f},
            {0.5f, 0.62f}, {0.35f, 0.78f}, {0.65f, 0.78f}};

    private int landmarkType = NO_LANDMARKS;
    private float minFaceSize = 0.1f;
    private int lastId = 0;
    private boolean faceInLastFrame = false;

    private FaceDetector() {
    }

    static boolean isSkin(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isSkin(pixels[y * width + x])) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        float boxWidth = right - left + 1;
        float boxHeight = bottom - top + 1;
        if (right < 0 || boxWidth < minFaceSize * width) {
            faceInLastFrame = false;
            return faces;
        }
        if (!faceInLastFrame) {
            lastId++;
            faceInLastFrame = true;
        }

        List<Landmark> landmarks = new ArrayList<>();
        if (landmarkType == ALL_LANDMARKS) {
            for (int i = 0; i < LANDMARK_TYPES.length; i++) {
                landmarks.add(new Landmark(new PointF(left + LANDMARK_PROPORTIONS[i][0] * boxWidth,
                        top + LANDMARK_PROPORTIONS[i][1] * boxHeight), LANDMARK_TYPES[i]));
            }
        }
        faces.put(lastId, new Face(lastId, new PointF(left, top), boxWidth, boxHeight, landmarks));
        return faces;
    }

    public static class Builder {
        private final FaceDetector detector = new FaceDetector();

        public Builder(Context context) {
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            detector.landmarkType = landmarkType;
            return this;
        }

        public Builder setMinFaceSize(float proportionalMinFaceSize) {
            detector.minFaceSize = proportionalMinFaceSize;
            return this;
        }

        public FaceDetector build() {
            return detector;
        }
    }
}
