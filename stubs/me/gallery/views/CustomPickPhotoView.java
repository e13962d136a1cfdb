/*
 * Small working replacement for the gallery picker library (not served); see README, stubs/.
 * A grid of the device's photos from MediaStore.Images, newest first, in the number of columns
 * that setup gives. A tap on a photo calls itemSingleClicked(Photo) on the hosting activity,
 * which implements ThumbPhotoAdapter.IItemsListener. There is no ad network here, so no native
 * ads are placed in the grid.
 */
package me.gallery.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import me.gallery.adapter.ThumbPhotoAdapter;
import me.gallery.model.NativeSettings;
import me.gallery.model.Photo;

public class CustomPickPhotoView extends GridView {

    public enum TYPE {
        GALLERY_WITH_IMAGES
    }

    public interface IProgressSetter {
        void startProgressBar();

        void stopProgressBar();
    }

    private IProgressSetter progressSetter;

    public CustomPickPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressSetter(IProgressSetter progressSetter) {
        this.progressSetter = progressSetter;
    }

    /** The look of the native ads in the grid; none come without an ad network. */
    public void setNativeSettings(NativeSettings nativeSettings) {
    }

    /** Native ads would be placed between the photos; none come without an ad network. */
    public void refreshNativeAds(List<?> nativeAdsList) {
    }

    /**
     * Lists the photos and shows them in spanCount columns. Of the other settings only the pick
     * mode matters here, and single pick is the only mode: the resource images, the selection
     * limits and the ad slots are taken and unused.
     */
    public void setup(TYPE type, List<Integer> resourceImages, int selectionColor, int spanCount, int pickMode,
                      int maxPickSize, boolean showGallery, int thumbWidth, int thumbHeight,
                      int nativeAdsStart, int nativeAdsInterval, int nativeAdsCount) {
        setNumColumns(spanCount);
        if (progressSetter != null) {
            progressSetter.startProgressBar();
        }
        List<Photo> photos = new ArrayList<>();
        try (Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                photos.add(new Photo(cursor.getLong(0)));
            }
        }
        setAdapter(new ThumbPhotoAdapter(getContext(), photos));
        ThumbPhotoAdapter.IItemsListener listener = findListener();
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.itemSingleClicked(photos.get(position));
            }
        });
        if (progressSetter != null) {
            progressSetter.stopProgressBar();
        }
        if (listener != null) {
            listener.dataReady();
        }
    }

    /** Lets the grid go: its photos and thumbnails are dropped. */
    public void stop() {
        setAdapter(null);
        setOnItemClickListener(null);
    }

    private ThumbPhotoAdapter.IItemsListener findListener() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof ThumbPhotoAdapter.IItemsListener)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof ThumbPhotoAdapter.IItemsListener ? (ThumbPhotoAdapter.IItemsListener) context : null;
    }
}
