/*
 * Replacement for Google Mobile Vision's Tracker (the library is not served); see README, stubs/.
 * Told by MultiProcessor about one tracked item.
 */
package com.google.android.gms.vision;

public abstract class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
