/*
 * Small working replacement for the gallery picker library (not served); see README, stubs/.
 * Square thumbnails of the given photos, decoded from the media store and kept once decoded.
 */
package me.gallery.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.List;

import me.gallery.model.Photo;

public class ThumbPhotoAdapter extends BaseAdapter {
    private static final int THUMB_SIZE = 160;

    private final Context context;
    private final List<Photo> photos;
    private final Bitmap[] thumbs;

    public ThumbPhotoAdapter(Context context, List<Photo> photos) {
        this.context = context;
        this.photos = photos;
        this.thumbs = new Bitmap[photos.size()];
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Photo getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return photos.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        int size = parent.getWidth() > 0 ? parent.getWidth() / ((GridView) parent).getNumColumns() : THUMB_SIZE;
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (thumbs[position] == null) {
            thumbs[position] = decodeThumb(photos.get(position).getId());
        }
        view.setImageBitmap(thumbs[position]);
        return view;
    }

    private Bitmap decodeThumb(long id) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= THUMB_SIZE
                    && options.outHeight / (options.inSampleSize * 2) >= THUMB_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public interface IItemsListener {
        void itemSingleClicked(Object item);

        void itemClick(Object item);

        void itemSelected(Object item);

        void itemDeselected(Object item);

        void itemNumOverflow(Object item);

        void itemMaxReached(Object item);

        void allSelected();

        void allSelectedFromGallery();

        void allSelectedFromResources();

        void dataReady();
    }
}
