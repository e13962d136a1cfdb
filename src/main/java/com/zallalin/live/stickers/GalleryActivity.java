/*
 * Shows the device's photos in a single-pick grid supplied with native ads, and turns the first
 * tapped photo into the editor's input. On a tap the photo is loaded from MediaStore by id,
 * decoded through ImageHelper with 500 by 500 bounds, passed through ExifUtil.rotateBitmap and
 * stored in Constants.captureBitmap, after which EditorActivity starts and this screen finishes.
 * Most grid listener callbacks are no-ops; itemSingleClicked is the one that acts.
 */
package com.zallalin.live.stickers;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bribeno.ImageHelper;
import com.library.ads.AdsHelper;
import com.zallalin.application.basemodule.ads.INativeListener;
import com.zallalin.live.stickers.helpers.Constants;
import com.zallalin.live.stickers.helpers.ExifUtil;
import com.zallalin.live.stickers.helpers.async.AsyncHelper;
import com.zallalin.live.stickers.helpers.async.IOnAsyncTaskListener;

import java.util.List;

import me.gallery.PickConfig;
import me.gallery.adapter.ThumbPhotoAdapter;
import me.gallery.model.NativeSettings;
import me.gallery.model.Photo;
import me.gallery.views.CustomPickPhotoView;

public class GalleryActivity extends MasterActivity implements ThumbPhotoAdapter.IItemsListener,
        CustomPickPhotoView.IProgressSetter {
    private RelativeLayout container;
    private CustomPickPhotoView gridGallery;
    private RelativeLayout progressBar;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The grid is stopped only when the activity is really finishing, not when merely hidden
     * behind another screen, so returning later finds it still running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (gridGallery != null && isFinishing()) {
            gridGallery.stop();
        }
    }

    private void findViews() {
        container = findViewById(R.id.container);
        progressBar = findViewById(R.id.progressBar);
        gridGallery = findViewById(R.id.gridGallery);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        findViews();
        // The ad list reaches the grid only through onNativeAdsReady; the other two callbacks do
        // nothing, so a failed request just leaves the grid without ads.
        AdsHelper.Companion.getInstance().requestNativeAds(5,
                new INativeListener() {
                    @Override
                    public void onNativeReady(View adView) {

                    }

                    @Override
                    public void onNativeAdsReady(List<?> nativeAdsList) {
                        gridGallery.refreshNativeAds(nativeAdsList);
                    }

                    @Override
                    public void onNativeNotReady() {

                    }
                }
        );
        // The activity registers as the grid's progress setter, but its startProgressBar and
        // stopProgressBar are empty, so only the overlay shown in itemSingleClicked is ever
        // visible.
        if (gridGallery != null) {
            gridGallery.setProgressSetter(this);
            gridGallery.setup(CustomPickPhotoView.TYPE.GALLERY_WITH_IMAGES,
                    null,
                    0, 4,
                    PickConfig.MODE_SINGLE_PICK,
                    1, true, -1, -1,
                    0, 7, 2
            );
        }
        // Ad colors and CTA options come from resources, so their look changes without code edits.
        NativeSettings nativeSettings = new NativeSettings(this);
        nativeSettings.setNativeBgdColor(ContextCompat.getColor(this, R.color.adGalleryBgdColor));
        nativeSettings.setNativeTitleColor(ContextCompat.getColor(this, R.color.adGalleryTitleColor));
        nativeSettings.setNativeCtaTextColor(ContextCompat.getColor(this, R.color.adGalleryCtaTextColor));
        nativeSettings.setNativeCtaBgdColor(ContextCompat.getColor(this, R.color.adGalleryCtaBgdColor));
        nativeSettings.setNativeCtaStroke(getResources().getBoolean(R.bool.adGalleryCtaStroke));
        nativeSettings.setNativeCtaStrokeColor(ContextCompat.getColor(this, R.color.adGalleryCtaStrokeColor));
        nativeSettings.setNativeCtaRadius(getResources().getBoolean(R.bool.adGalleryCtaRadius));
        gridGallery.setNativeSettings(nativeSettings);

        container.setBackgroundColor(ContextCompat.getColor(this, R.color.galleryBackgroundColor));

        initAdMobBanner(findViewById(R.id.adView), getString(R.string.adMob_banner_gallery_activity));
    }

    @Override
    public void allSelectedFromGallery() {

    }

    @Override
    public void allSelectedFromResources() {

    }

    @Override
    public void dataReady() {

    }

    @Override
    public void itemNumOverflow(Object item) {

    }

    @Override
    public void itemDeselected(Object item) {

    }

    @Override
    public void itemSelected(Object item) {

    }

    @Override
    public void allSelected() {

    }

    @Override
    public void itemMaxReached(Object item) {

    }

    /**
     * Blocks repeat taps: once set, later taps are ignored, and it is not reset because onFinish
     * ends this screen.
     */
    boolean clicked = false;

    @Override
    public void itemSingleClicked(final Object item) {
        if (item instanceof Photo && !clicked) {
            clicked = true;
            new AsyncHelper(new IOnAsyncTaskListener() {

                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void inProgress() {
                    // The content Uri is built from the MediaStore row id; for id 42 it is the
                    // external images content Uri with /42 appended.
                    Uri selectedImage = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Photo) item).getId());
                    Constants.getInstance().captureBitmap = ImageHelper.decodeSampledBitmapFromUri(GalleryActivity.this, selectedImage, 500, 500);
                    // This second assignment replaces the decoded bitmap with the rotated result,
                    // so the editor receives the rotated image.
                    Constants.getInstance().captureBitmap = ExifUtil.rotateBitmap(GalleryActivity.this, selectedImage, Constants.getInstance().captureBitmap);
                }

                @Override
                public void onFinish() {
                    Intent intent = new Intent(GalleryActivity.this, EditorActivity.class);
                    startActivity(intent);
                    // finish removes the gallery from the back stack, so back from the editor does
                    // not return here.
                    finish();
                }
            });
        }
    }

    @Override
    public void startProgressBar() {

    }

    @Override
    public void stopProgressBar() {

    }

    @Override
    public void itemClick(Object item) {

    }
}
