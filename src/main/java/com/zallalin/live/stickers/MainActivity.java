/*
 * Runs the start screen. It registers the app's ad placements with the ad helper, covers the
 * content with a timed loading overlay, and sends the camera and gallery buttons through a
 * permission check to their screens. onCreate starts a 10-second countdown that fills the progress
 * bar. Either the start interstitial loading or the countdown ending calls hideLoading, which
 * sweeps the bar to full, may show the start ad, and then fades the overlay out. The isPaused and
 * isTimerTickFinish flags decide whether that ad is shown, and the clicked flag blocks further
 * button taps until a permission is denied or the screen resumes.
 */
package com.zallalin.live.stickers;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.library.ads.AdsHelper;
import com.zallalin.application.basemodule.ads.IAdsListener;
import com.zallalin.application.basemodule.data.AD_TYPE;
import com.zallalin.application.basemodule.data.AdModel;

import java.util.ArrayList;

@SuppressLint("NonConstantResourceId")
public class MainActivity extends MasterActivity implements View.OnClickListener {

    private ImageView cameraBtn, galleryBtn;
    ProgressBar pbLoading;
    ConstraintLayout clRoot;
    CountDownTimer loadingTimer;
    /**
     * Milliseconds of loading shown so far; each countdown tick adds loadingTick to it.
     */
    int progressStatus = 0;
    /**
     * Tick interval in ms and also the step added to progressStatus, so the bar's units are
     * milliseconds.
     */
    int loadingTick = 60;
    /**
     * Total countdown in ms, also used as the progress bar maximum, so a full bar is 10000.
     */
    int loadingDuration = 10 * 1000;
    /**
     * Set in onPause and cleared in onResume; while true, the start ad is skipped.
     */
    boolean isPaused = false;
    /**
     * Set when the countdown runs out; after that, hideLoading's animation end no longer shows the
     * start ad.
     */
    boolean isTimerTickFinish = false;
    /**
     * Guards onClick against repeated taps; permissionDenied and onResume clear it.
     */
    boolean clicked = false;

    /**
     * Must run after setContentView, because the view lookups depend on the inflated layout.
     */
    private void findViews() {
        this.cameraBtn = findViewById(R.id.cameraBtn);
        this.galleryBtn = findViewById(R.id.galleryBtn);
        this.pbLoading = findViewById(R.id.pbLoading);
        this.clRoot = findViewById(R.id.clRoot);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The prefix selects which set of ad unit string resources is read; each id below is
        // looked up by the name prefix + "adInterstitial" or prefix + "adBanner".
        String prefix = AdsHelper.Companion.getPrefix();

        // Each entry pairs an ad unit id with a placement name. Those names are the keys later
        // passed to showAd and isAdLoaded, such as "start" here and "shareInterstitial" on the
        // share screen. All interstitial placements share one unit id.
        ArrayList<AdModel> adsList = new ArrayList<>();
        adsList.add(new AdModel(getString(getResources().getIdentifier(prefix + "adInterstitial", "string", getPackageName())), "start", AD_TYPE.INTERSTITIAL));
        adsList.add(new AdModel(getString(getResources().getIdentifier(prefix + "adBanner", "string", getPackageName())), "banner", AD_TYPE.BANNER));
        adsList.add(new AdModel(getString(getResources().getIdentifier(prefix + "adInterstitial", "string", getPackageName())), "clickInterstitial", AD_TYPE.INTERSTITIAL));
        adsList.add(new AdModel(getString(getResources().getIdentifier(prefix + "adInterstitial", "string", getPackageName())), "editorScreenBackInterstitial", AD_TYPE.INTERSTITIAL));
        adsList.add(new AdModel(getString(getResources().getIdentifier(prefix + "adInterstitial", "string", getPackageName())), "doneInterstitial", AD_TYPE.INTERSTITIAL));
        adsList.add(new AdModel(getString(getResources().getIdentifier(prefix + "adInterstitial", "string", getPackageName())), "cancelInterstitial", AD_TYPE.INTERSTITIAL));
        adsList.add(new AdModel(getString(getResources().getIdentifier(prefix + "adInterstitial", "string", getPackageName())), "shareScreenBackInterstitial", AD_TYPE.INTERSTITIAL));
        adsList.add(new AdModel(getString(getResources().getIdentifier(prefix + "adInterstitial", "string", getPackageName())), "saveInterstitial", AD_TYPE.INTERSTITIAL));
        adsList.add(new AdModel(getString(getResources().getIdentifier(prefix + "adInterstitial", "string", getPackageName())), "shareInterstitial", AD_TYPE.INTERSTITIAL));

        AdsHelper.Companion.destroy();

        AdsHelper.Companion.getInstance().init(getApplication());
        // The start listener ends the loading screen early when any interstitial reports loaded,
        // whatever its name; close and error events do nothing here.
        AdsHelper.Companion.getInstance().setMStartListener(new IAdsListener() {
            @Override
            public void interstitialLoaded(String adName) {
                MainActivity.this.hideLoading();
            }

            @Override
            public void interstitialClosed(String adName) {

            }

            @Override
            public void interstitialError(String adName) {

            }
        });
        AdsHelper.Companion.getInstance().prepareAds(adsList);

        // hideLoading and animateLoadingContainer null-check pbLoading and clRoot, so a load event
        // that arrives before the views are bound here does not crash.
        findViews();

        this.cameraBtn.setOnClickListener(this);
        this.galleryBtn.setOnClickListener(this);

        TextView textView = findViewById(R.id.privacyPolicyTextView);
        // ORs in the underline flag so that the paint flags already set are kept.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setText(getString(R.string.privacyPolicyText));
        textView.setTextColor(ContextCompat.getColor(this, R.color.privacyPolicyTextColor));
        textView.setOnClickListener(v -> {
            String url = getString(R.string.privacyPolicyUrl);
            // An empty URL resource disables the link; the empty catch swallows the exception
            // thrown when no app can open the URL.
            if (url.length() > 0) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                }
            }
        });

        // The banner loads only when this resource string equals "ON", ignoring case.
        initAdMobBanner(findViewById(R.id.adView), getString(R.string.adMob_banner_main_activity));

        startAnimationOfProgress();
    }


    /**
     * Fills the bar in steps of loadingTick ms. With 60 ms ticks over 10000 ms, the countdown
     * fires about 166 ticks of 60 each, so the bar stops short of 10000 before onFinish, and
     * hideLoading animates the rest.
     */
    private void startAnimationOfProgress() {

        this.pbLoading.setMax(loadingDuration);
        this.progressStatus = 0;

        this.loadingTimer = new CountDownTimer(this.loadingDuration, this.loadingTick) {
            @Override
            public void onTick(long millisUntilFinished) {

                progressStatus += loadingTick;
                // Keeps the bar from being set above its maximum if extra ticks arrive.
                if (progressStatus <= loadingDuration)
                    pbLoading.setProgress(progressStatus);
            }

            @Override
            public void onFinish() {
                // Set before hideLoading runs so that its animation end skips the start ad.
                isTimerTickFinish = true;
                hideLoading();
            }
        }.start();

    }

    /**
     * Cancels the countdown so that onFinish does not fire later. It then animates the bar from
     * its current value to the maximum over one second. When pbLoading is null, both values stay 0
     * and the animation runs from 0 to 0 but still reaches its end handler.
     */
    private void hideLoading() {
        if (this.loadingTimer != null)
            this.loadingTimer.cancel();

        int pbLoadingProgresValue = 0;
        int pbLoadingMaxValue = 0;
        if (this.pbLoading != null) {
            pbLoadingProgresValue = this.pbLoading.getProgress();
            pbLoadingMaxValue = this.pbLoading.getMax();
        }

        ValueAnimator valueAnimator = ValueAnimator.ofInt(pbLoadingProgresValue, pbLoadingMaxValue);
        valueAnimator.setDuration(1000);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animator.removeAllListeners();

                // The start ad is shown only while the screen is in the foreground and the
                // countdown has not run out; the null listener means close and error events go
                // unhandled.
                if (!isPaused && !isTimerTickFinish)
                    AdsHelper.Companion.getInstance().showAd("start", null);

                // The overlay fade is posted 500 ms later on the main thread, whether or not the
                // ad was shown.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    animateLoadingContainer();
                }, 500);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        valueAnimator.addUpdateListener(animation -> {
            if (MainActivity.this.pbLoading != null)
                MainActivity.this.pbLoading.setProgress((int) animation.getAnimatedValue());
        });

        valueAnimator.start();
    }


    /**
     * Fades the overlay to transparent over 300 ms, then sets it GONE so it no longer takes
     * touches or layout space. The listener is cleared in onAnimationEnd because a view's
     * ViewPropertyAnimator keeps its listener for later animations.
     */
    private void animateLoadingContainer() {
        if (this.clRoot != null) {
            this.clRoot.animate().alpha(0).setDuration(300).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    MainActivity.this.clRoot.animate().setListener(null);
                    MainActivity.this.clRoot.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            this.clRoot.animate().start();
        }
    }


    /**
     * Only the first tap is acted on. clicked stays true while the permission check or the next
     * screen is open, and permissionDenied or onResume clears it.
     */
    public void onClick(View view) {

        if (clicked) return;
        clicked = true;

        switch (view.getId()) {

            case R.id.cameraBtn:

                // checkPermision calls permissionAllowed at once if the permission is already
                // held, or later once the system dialog grants it; the request code ties the
                // result back to this request.
                checkPermision(CAMERA, 121, getString(R.string.permission_camera_rationale), getString(R.string.no_camera_permission), new IPermissionInterface() {
                    @Override
                    public void permissionAllowed() {
                        // clicked stays true here; onResume clears it when the user comes back.
                        startActivity(new Intent(MainActivity.this, CameraActivity.class));
                    }

                    @Override
                    public void permissionDenied() {
                        clicked = false;
                    }
                });

                return;

            case R.id.galleryBtn:

                // Same flow as the camera case, using its own request code and the storage texts.
                checkPermision(READ_EXTERNAL_STORAGE, 122, getString(R.string.permission_storage), getString(R.string.no_storage_permission), new IPermissionInterface() {
                    @Override
                    public void permissionAllowed() {
                        startActivity(new Intent(MainActivity.this, GalleryActivity.class));
                    }

                    @Override
                    public void permissionDenied() {
                        clicked = false;
                    }
                });

                return;

            default:
        }
    }


    @Override
    public void onResume() {
        // Clears the tap guard so the buttons work again after returning from the camera, gallery
        // or settings screen.
        clicked = false;
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks the start ad while the screen is not in the foreground.
        isPaused = true;
    }
}
