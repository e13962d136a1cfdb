/*
 * Shows the finished image and lets the user save it to the gallery or share it to one of three
 * apps, with chance-based interstitials on save, share and leaving. The image comes from the
 * Constants singleton's finishBitmap. Saving goes through SaveHelper, which reports back through
 * saveStart, saveFinish and saveFailed. Sharing goes through the ShareManager singleton, which
 * reports through onShareTaskFinished. The clicked flag blocks taps until one of those callbacks
 * clears it, and one shared ad listener either finishes the screen after a back ad or shows the
 * saved message after a save ad.
 */
package com.zallalin.live.stickers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.library.ads.AdsHelper;
import com.zallalin.application.basemodule.ads.IAdsListener;
import com.zallalin.live.stickers.helpers.Constants;
import com.zallalin.live.stickers.helpers.save.SaveHelper;
import com.zallalin.live.stickers.helpers.share.ShareManager;

import java.util.Random;

@SuppressLint("NonConstantResourceId")
public class ShareActivity extends MasterActivity implements View.OnClickListener, SaveHelper.ISaveHelperInterface, ShareManager.IShareTaskStatus {

    /**
     * Set on the first tap and cleared by the save or share callbacks; the back case clears it at
     * once.
     */
    boolean clicked = false;

    private ImageView back, imagePreview, gallery, instagram, facebook, twitter;
    private ProgressBar progressBar;
    private IAdsListener mIAdsListener;

    /**
     * Set just before the back interstitial is shown, so closing that ad or failing to show it
     * finishes the screen.
     */
    private boolean isBackClicked = false;
    /**
     * Set only when a save ad is shown; the saved toast then waits until that ad closes.
     */
    private boolean savedImageMessageToShow = false;
    /**
     * Kept in a field so that permission results can be forwarded to the helper that asked for
     * them.
     */
    SaveHelper saveHelper;

    private void findViews() {
        this.back = findViewById(R.id.back);
        this.imagePreview = findViewById(R.id.imagePreview);
        this.gallery = findViewById(R.id.gallery);
        this.instagram = findViewById(R.id.instagram);
        this.facebook = findViewById(R.id.facebook);
        this.twitter = findViewById(R.id.twitter);
        this.progressBar = findViewById(R.id.progressBar);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        findViews();

        this.imagePreview.setImageBitmap(Constants.getInstance().finishBitmap);
        setOnClickListeners();

        initAdMobBanner(findViewById(R.id.adView), getString(R.string.adMob_banner_share_activity));
        initInterstitialAd();
    }

    private void setOnClickListeners() {
        this.gallery.setOnClickListener(this);
        this.instagram.setOnClickListener(this);
        this.facebook.setOnClickListener(this);
        this.twitter.setOnClickListener(this);
        this.back.setOnClickListener(this);
    }


    /**
     * The listener does nothing on load. Every showAd call on this screen passes this same
     * listener, so the two flags decide what a close means.
     */
    private void initInterstitialAd(){
        mIAdsListener = new IAdsListener() {
            @Override
            public void interstitialLoaded(String adName) {

            }

            @Override
            public void interstitialClosed(String adName) {
                // Finishes after the back ad closes without returning, so the saved-message check
                // below still runs.
                if (isBackClicked)
                    ShareActivity.this.finish();

                if (savedImageMessageToShow) {
                    savedImageMessageToShow = false;
                    Toast.makeText(ShareActivity.this, getString(R.string.imageSaved), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void interstitialError(String adName) {
                // A back ad that fails to show still closes the screen.
                if (isBackClicked)
                    ShareActivity.this.finish();
            }
        };

    }

    @Override
    public void onResume() {
        // Forwards the resume to the share singleton each time this screen comes back to the
        // foreground.
        ShareManager.getInstance().onResume();
        super.onResume();
    }


    @Override
    public void onClick(View view) {

        if (clicked) return;
        clicked = true;

        switch (view.getId()) {

            case R.id.back:
                this.clicked = false;
                // Frequency resources act as percentages. nextInt(100) gives 0 to 99, so a value
                // of 30 shows the ad on draws 0 to 29, about 30% of taps; 0 never shows it and 100
                // always does, provided the ad is loaded.
                if (getResources().getInteger(R.integer.shareScreenBackInterstitialFrequency) > new Random().nextInt(100) && AdsHelper.Companion.getInstance().isAdLoaded("shareScreenBackInterstitial")) {
                    this.isBackClicked = true;
                    AdsHelper.Companion.getInstance().showAd("shareScreenBackInterstitial", this.mIAdsListener);
                    return;
                }
                finish();
                return;

            case R.id.gallery:
                // A new helper is made for each tap, with this activity as its
                // ISaveHelperInterface; those callbacks clear clicked.
                this.saveHelper = new SaveHelper(this);
                this.saveHelper.save(Constants.getInstance().finishBitmap);
                return;

            case R.id.instagram:

                // Each share case reinitialises the manager with the current bitmap, a store link
                // built from this app's package name, and the message and title strings. It then
                // targets one app by that app's package name.
                ShareManager.getInstance().initShareManager(this, Constants.getInstance().finishBitmap, "https://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
                ShareManager.getInstance().shareViaSocialNetworks("com.instagram.android");

                return;

            case R.id.facebook:

                ShareManager.getInstance().initShareManager(this, Constants.getInstance().finishBitmap, "https://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
                ShareManager.getInstance().shareViaSocialNetworks("com.facebook.katana");

                return;

            case R.id.twitter:

                ShareManager.getInstance().initShareManager(this, Constants.getInstance().finishBitmap, "https://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
                ShareManager.getInstance().shareViaSocialNetworks("com.twitter.android");

                return;

            default:
        }
    }


    /**
     * The base class handles the result first, and it acts only on its own stored request code;
     * the save helper then gets the same result.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (this.saveHelper != null)
            this.saveHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void saveStart() {
        if (this.progressBar != null)
            this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void saveFinish() {
        if (this.progressBar != null)
            this.progressBar.setVisibility(View.GONE);

        // Same percentage draw as the back button. savedImageMessageToShow is set only when the ad
        // is shown, so the saved toast appears only after that ad closes.
        if (getResources().getInteger(R.integer.saveInterstitialFrequency) > new Random().nextInt(100) && AdsHelper.Companion.getInstance().isAdLoaded("saveInterstitial")) {
            this.savedImageMessageToShow = true;
            AdsHelper.Companion.getInstance().showAd("saveInterstitial", this.mIAdsListener);
        }
        this.clicked = false;
    }

    @Override
    public void saveFailed() {
        if (this.progressBar != null)
            this.progressBar.setVisibility(View.GONE);
        this.clicked = false;
    }

    @Override
    public void onShareTaskFinished(boolean status, String error) {
        // clicked is cleared before the optional ad so taps work again whatever the outcome; a
        // failed share shows its error text.
        this.clicked = false;
        if (!status)
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();

        if (getResources().getInteger(R.integer.shareInterstitialFrequency) > new Random().nextInt(100) && AdsHelper.Companion.getInstance().isAdLoaded("shareInterstitial"))
            AdsHelper.Companion.getInstance().showAd("shareInterstitial", this.mIAdsListener);
    }

    @Override
    public void onBackPressed() {
        // The system back key uses the same draw as the back button; when the ad is shown,
        // finishing waits for the listener.
        if (getResources().getInteger(R.integer.shareScreenBackInterstitialFrequency) > new Random().nextInt(100) && AdsHelper.Companion.getInstance().isAdLoaded("shareScreenBackInterstitial")) {
            this.isBackClicked = true;
            AdsHelper.Companion.getInstance().showAd("shareScreenBackInterstitial", this.mIAdsListener);
        } else {
            super.onBackPressed();
        }
    }
}
