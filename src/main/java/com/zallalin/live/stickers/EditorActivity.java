/*
 * Lets the user place face stickers over the photo in Constants.captureBitmap, switch between
 * head, eyes, nose and lips, and step through the variants of the chosen category. The chosen
 * category lives in the static Constants.MODE and each category's current variant in
 * Constants.INDEX_*, so button taps, selections reported by StickersArea through onSelectImage,
 * and onResume all share that state. The active button is shown by alpha: clearAllModes dims all
 * four to 0.5 and the active one is raised to 1.0. Done renders the sticker area into
 * Constants.finishBitmap and opens ShareActivity; several buttons may first show an interstitial,
 * and one listener decides on close what to do from flags set just before the ad was shown.
 */
package com.zallalin.live.stickers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.library.ads.AdsHelper;
import com.zallalin.application.basemodule.ads.IAdsListener;
import com.zallalin.live.stickers.customComponents.StickersArea;
import com.zallalin.live.stickers.helpers.Constants;

import java.util.Random;

public class EditorActivity extends MasterActivity implements View.OnClickListener, StickersArea.OnSelectInterface {
    private StickersArea stickersArea;
    private ImageView cancel;
    private ImageView done;
    private ImageView next;
    private ImageView prev;
    private ImageView headBtn;
    private ImageView eyesBtn;
    private ImageView nosesBtn;
    private ImageView lipsBtn;
    public RelativeLayout progressBar;
    /**
     * These flags record which action showed the current interstitial, so the shared close
     * callback knows whether to finish, go on to sharing, or do nothing, as after a next or prev
     * ad, which sets no flag.
     */
    private boolean isCancelClicked = false;
    private boolean isDoneClicked = false;
    private boolean isBackClicked = false;
    private IAdsListener mIAdsListener;

    private void findViews() {
        stickersArea = findViewById(R.id.stickersArea);
        cancel = findViewById(R.id.cancel);
        done = findViewById(R.id.done);
        next = findViewById(R.id.next);
        prev = findViewById(R.id.prev);
        nosesBtn = findViewById(R.id.nosesBtn);
        eyesBtn = findViewById(R.id.eyesBtn);
        headBtn = findViewById(R.id.headBtn);
        lipsBtn = findViewById(R.id.lipsBtn);
        progressBar = findViewById(R.id.progressBar);
        if (progressBar != null) {
            // Swallows clicks so views beneath the progress overlay are not touched
            progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_editor);
        findViews();

        stickersArea.setListener(this);
        initClickListeners();
        setDrawable();
        initInterstitialAd();
    }

    private void initInterstitialAd() {
        // Only interstitialClosed acts, replaying the action deferred while the ad was up. Cancel
        // and back end the screen; done clears its flag first so a later ad close, such as one
        // from next or prev, does not capture and open the share screen again.
        mIAdsListener = new IAdsListener() {
            @Override
            public void interstitialLoaded(String label) {
            }

            @Override
            public void interstitialError(String error) {
            }

            @Override
            public void interstitialClosed(String closedBy) {
                if (isCancelClicked || isBackClicked) {
                    finish();
                }
                if (isDoneClicked) {
                    isDoneClicked = false;
                    stickersArea.nothingSelected();
                    Constants.getInstance().finishBitmap = loadBitmapFromView(stickersArea);
                    startActivity(new Intent(EditorActivity.this, ShareActivity.class));
                }
            }
        };
    }

    /**
     * A category button is kept only when its category has more than one variant, since with one
     * there is nothing to step through; otherwise it is set to GONE.
     */
    private void setDrawable() {
        if (Constants.COUNT_HEAD > 1) {
            headBtn.setImageResource(getRes("head_btn"));
        } else {
            headBtn.setVisibility(View.GONE);
        }
        if (Constants.COUNT_EYES > 1) {
            eyesBtn.setImageResource(getRes("eyes_btn"));
        } else {
            eyesBtn.setVisibility(View.GONE);
        }
        if (Constants.COUNT_NOSE > 1) {
            nosesBtn.setImageResource(getRes("noses_btn"));
        } else {
            nosesBtn.setVisibility(View.GONE);
        }
        if (Constants.COUNT_LIPS > 1) {
            lipsBtn.setImageResource(getRes("lips_btn"));
        } else {
            lipsBtn.setVisibility(View.GONE);
        }
    }

    private void initClickListeners() {
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nextInt(100) yields 0 to 99, so the integer resource acts as a percentage: 30
                // shows the ad for rolls 0 to 29, about 30% of taps, 0 never shows it, and 100 or
                // more shows it whenever the ad is loaded. With no ad shown the screen closes at
                // once.
                boolean showAd = getResources().getInteger(R.integer.cancelInterstitialFrequency) > new Random().nextInt(100);
                if (showAd && AdsHelper.Companion.getInstance().isAdLoaded("cancelInterstitial")) {
                    isCancelClicked = true;
                    AdsHelper.Companion.getInstance().showAd("cancelInterstitial", mIAdsListener);
                } else {
                    finish();
                }
            }
        });
        done.setOnClickListener(this);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);

        headBtn.setOnClickListener(this);
        eyesBtn.setOnClickListener(this);
        nosesBtn.setOnClickListener(this);
        lipsBtn.setOnClickListener(this);
    }

    /**
     * The sizes read here are the view's laid-out size; before layout Android reports 0 for both.
     */
    @Override
    protected void onFirstInit() {
        super.onFirstInit();
        stickersArea.setEditorActivity(this);
        stickersArea.setWidth(stickersArea.getWidth());
        stickersArea.setHeight(stickersArea.getHeight());
        stickersArea.setBitmap(Constants.getInstance().captureBitmap);

        clearAllModes();

        // The starting category is the first, in the order head, eyes, nose, lips, with more than
        // one variant, matching the buttons setDrawable leaves visible; if none qualifies, MODE
        // keeps its previous value and every button stays dimmed.
        if (Constants.COUNT_HEAD > 1) {
            Constants.MODE = Constants.HEAD;
            headBtn.setAlpha(1.0f);
        } else if (Constants.COUNT_EYES > 1) {
            Constants.MODE = Constants.EYES;
            eyesBtn.setAlpha(1.0f);
        } else if (Constants.COUNT_NOSE > 1) {
            Constants.MODE = Constants.NOSE;
            nosesBtn.setAlpha(1.0f);
        } else if (Constants.COUNT_LIPS > 1) {
            Constants.MODE = Constants.LIPS;
            lipsBtn.setAlpha(1.0f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                // Same percentage roll as cancel, using doneInterstitialFrequency. With an ad,
                // capture and navigation wait for the close callback; without one they run here.
                // nothingSelected runs before the capture, so whatever it changes on the sticker
                // area is in the rendered bitmap.
                boolean showAdOut = getResources().getInteger(R.integer.doneInterstitialFrequency) > new Random().nextInt(100);
                if (showAdOut && AdsHelper.Companion.getInstance().isAdLoaded("doneInterstitial")) {
                    isDoneClicked = true;
                    AdsHelper.Companion.getInstance().showAd("doneInterstitial", mIAdsListener);
                } else {
                    stickersArea.nothingSelected();
                    Constants.getInstance().finishBitmap = loadBitmapFromView(stickersArea);
                    startActivity(new Intent(EditorActivity.this, ShareActivity.class));
                }
                break;
            case R.id.next:
                // The sticker changes before the roll, so the step takes effect whether or not an
                // ad follows.
                changeStickerByIndex(1);
                boolean showAd = getResources().getInteger(R.integer.clickInterstitialFrequency) > new Random().nextInt(100);
                if (showAd && AdsHelper.Companion.getInstance().isAdLoaded("clickInterstitial")) {
                    AdsHelper.Companion.getInstance().showAd("clickInterstitial", mIAdsListener);
                }
                break;
            case R.id.prev:
                changeStickerByIndex(-1);
                boolean showAdPrev = getResources().getInteger(R.integer.clickInterstitialFrequency) > new Random().nextInt(100);
                if (showAdPrev && AdsHelper.Companion.getInstance().isAdLoaded("clickInterstitial")) {
                    AdsHelper.Companion.getInstance().showAd("clickInterstitial", mIAdsListener);
                }
                break;
            // Picking a category only moves MODE and the highlight; the shown sticker and its
            // index stay as they are.
            case R.id.headBtn:
                clearAllModes();
                Constants.MODE = Constants.HEAD;
                headBtn.setAlpha(1.0f);
                break;
            case R.id.eyesBtn:
                clearAllModes();
                Constants.MODE = Constants.EYES;
                eyesBtn.setAlpha(1.0f);
                break;
            case R.id.nosesBtn:
                clearAllModes();
                Constants.MODE = Constants.NOSE;
                nosesBtn.setAlpha(1.0f);
                break;
            case R.id.lipsBtn:
                clearAllModes();
                Constants.MODE = Constants.LIPS;
                lipsBtn.setAlpha(1.0f);
                break;
        }
    }

    /**
     * Returns null when the view has no size yet (width or height 0), so finishBitmap can end up
     * null. Otherwise it allocates an ARGB_8888 bitmap at 4 bytes per pixel, e.g. about 4.7 MB for
     * 1080 by 1080, and draws the view into it.
     */
    public Bitmap loadBitmapFromView(View view) {
        int width = view.getWidth();
        int height = view.getHeight();

        Bitmap bitmap = null;
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.layout(0, 0, view.getWidth(), view.getHeight());
            view.draw(canvas);
        }
        return bitmap;
    }

    @Override
    public void onSelectImage(int position, int mode) {
        clearAllModes();
        switch (mode) {
            case StickersArea.TYPE_EYES:
                Constants.MODE = Constants.EYES;
                eyesBtn.setAlpha(1.0f);
                break;

            case StickersArea.TYPE_HEAD:
                Constants.MODE = Constants.HEAD;
                headBtn.setAlpha(1.0f);
                break;

            case StickersArea.TYPE_NOSE:
                Constants.MODE = Constants.NOSE;
                nosesBtn.setAlpha(1.0f);
                break;

            case StickersArea.TYPE_LIPS:
                Constants.MODE = Constants.LIPS;
                lipsBtn.setAlpha(1.0f);
                break;
        }
    }

    /**
     * Dims all mode buttons
     */
    private void clearAllModes() {
        headBtn.setAlpha(0.5f);
        eyesBtn.setAlpha(0.5f);
        nosesBtn.setAlpha(0.5f);
        lipsBtn.setAlpha(0.5f);
    }

    /**
     * Steps the active category's index with wrap-around, then has the sticker area show that
     * variant. With COUNT_HEAD 3, index 2 plus 1 gives 3 and wraps to 0; index 0 minus 1 gives -1
     * and wraps to 2. The indices are static, so the choice outlives this activity instance.
     */
    private void changeStickerByIndex(int step) {
        if (null == stickersArea) return;
        switch (Constants.MODE) {
            case Constants.HEAD:
                Constants.INDEX_HEAD += step;
                if (Constants.INDEX_HEAD < 0) {
                    Constants.INDEX_HEAD = Constants.COUNT_HEAD - 1;
                }
                if (Constants.INDEX_HEAD >= Constants.COUNT_HEAD) {
                    Constants.INDEX_HEAD = 0;
                }
                this.stickersArea.changeStickerHead(Constants.INDEX_HEAD);
                break;
            case Constants.EYES:
                Constants.INDEX_EYES += step;
                if (Constants.INDEX_EYES < 0) {
                    Constants.INDEX_EYES = Constants.COUNT_EYES - 1;
                }
                if (Constants.INDEX_EYES >= Constants.COUNT_EYES) {
                    Constants.INDEX_EYES = 0;
                }
                this.stickersArea.changeStickerEyes(Constants.INDEX_EYES);
                break;
            case Constants.NOSE:
                Constants.INDEX_NOSE += step;
                if (Constants.INDEX_NOSE < 0) {
                    Constants.INDEX_NOSE = Constants.COUNT_NOSE - 1;
                }
                if (Constants.INDEX_NOSE >= Constants.COUNT_NOSE) {
                    Constants.INDEX_NOSE = 0;
                }
                this.stickersArea.changeStickerNose(Constants.INDEX_NOSE);
                break;
            case Constants.LIPS:
                Constants.INDEX_LIPS += step;
                if (Constants.INDEX_LIPS < 0) {
                    Constants.INDEX_LIPS = Constants.COUNT_LIPS - 1;
                }
                if (Constants.INDEX_LIPS >= Constants.COUNT_LIPS) {
                    Constants.INDEX_LIPS = 0;
                }
                this.stickersArea.changeStickerLips(Constants.INDEX_LIPS);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the highlight from the shared MODE when the screen returns to the foreground,
        // e.g. back from sharing; an unknown MODE leaves the alpha values as they were.
        switch (Constants.MODE) {
            case Constants.HEAD:
                clearAllModes();
                headBtn.setAlpha(1.0f);
                break;
            case Constants.EYES:
                clearAllModes();
                eyesBtn.setAlpha(1.0f);
                break;
            case Constants.NOSE:
                clearAllModes();
                nosesBtn.setAlpha(1.0f);
                break;
            case Constants.LIPS:
                clearAllModes();
                lipsBtn.setAlpha(1.0f);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same percentage roll, using editorScreenBackInterstitialFrequency; when an ad is shown,
        // the close callback calls finish in place of super.onBackPressed.
        boolean showAdOut = getResources().getInteger(R.integer.editorScreenBackInterstitialFrequency) > new Random().nextInt(100);
        if (showAdOut && AdsHelper.Companion.getInstance().isAdLoaded("editorScreenBackInterstitial")) {
            isBackClicked = true;
            AdsHelper.Companion.getInstance().showAd("editorScreenBackInterstitial", mIAdsListener);
        } else {
            super.onBackPressed();
        }
    }
}
