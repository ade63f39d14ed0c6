/*
 * Extends the decoder view with a title bar, a bottom ad container and a swappable scan target
 * overlay. The constructor adds the title bar and ad holder as children, and setOrSwapTarget picks
 * an overlay from two parallel resource arrays, one of names and one of images. It then either
 * adds that image as a full-size child or switches to the superclass's default overlay. The other
 * methods forward to the title bar or to superclass setters.
 */
package com.MeltaRa;

import android.app.Activity;
import android.content.res.TypedArray;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.MeltaRa.BarcodeScanner.MeltaRaDecoderView;
import com.MeltaRa.view.SLTitleBarView;

public class MeltaRaView extends MeltaRaDecoderView {

    private static final int AD_BAR_ID = 102;

    private static String[] mThumbNames;
    private ImageView mTarget;

    private SLTitleBarView titleBar;

    RelativeLayout adHolder;

    public MeltaRaView(Activity context, final DecoderViewListener listener) {
        super(context, listener);

        // initialize titlebar
        titleBar = new SLTitleBarView(context);
        titleBar.setPedalType("home");
        this.addView(titleBar, 1);

        // initialize ad bar
        adHolder = new RelativeLayout(context);
        // A fixed id lets the ad holder be found by id.
        adHolder.setId(AD_BAR_ID);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.addView(adHolder, 2, adParams);
    }

    public void setOrSwapTarget(String target_name) {
        // The previous target is removed even when the default overlay is chosen, so this method
        // never leaves two target images.
        if (mTarget != null) {
            // remove the old target and readd
            if (mTarget.getBackground() != null) {
                // Detaching the callback stops the old drawable from referring back to the removed
                // view.
                mTarget.getBackground().setCallback(null);
            }
            this.removeView(mTarget);
            mTarget = null;
        }

        ImageView newTarget;
        int id = R.drawable.target_laser;
        TypedArray imgs = getResources().obtainTypedArray(R.array.mThumbIds);
        mThumbNames = getResources().getStringArray(R.array.mThumbNames);

        String defScannerPreference = getResources().getString(
                R.string.conf_default_scanner_target);

        // the names array and the image array share the same indices
        for (int i = 0; i < mThumbNames.length; i++) {
            if (defScannerPreference.equals(mThumbNames[i])) {
                id = i;
                break;
            }
        }

        // A non-empty name found in the list overrides the configured default, and an unknown name
        // keeps the default. For example, if target_name equals the third name, id becomes 2 and
        // the image comes from index 2 of the image array.
        if ((target_name != null) && (!target_name.equalsIgnoreCase(""))) {
            for (int i = 0; i < mThumbNames.length; i++) {
                if (target_name.equals(mThumbNames[i])) {
                    id = i;
                    defScannerPreference = target_name;
                    break;
                }
            }
        }

        // The name target_laser, in any case, adds no ImageView and uses the superclass overlay
        // instead.
        if (defScannerPreference.equalsIgnoreCase("target_laser")) {
            this.setShowDefaultOverlay(true);
        } else {
            this.setShowDefaultOverlay(false);
            newTarget = new ImageView(this.getContext());
            newTarget.setImageResource(imgs.getResourceId(id, -1));
            newTarget.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // On the 0 to 255 scale, 220 is about 86% opaque.
            newTarget.setAlpha(220);

            RelativeLayout.LayoutParams target_para = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);

            mTarget = newTarget;
            // Inserting at index 1 pushes the title bar, which was added at index 1, up one slot,
            // so the title bar still draws over the target.
            this.addView(mTarget, 1, target_para);
        }
    }

    public void refreshTitleBarDrawable() {
        titleBar.refreshDrawables();
    }

    public SLTitleBarView getTitleBar() {
        return titleBar;
    }

    public void setPlayDecodeAudio(boolean isOn) {
        this.setAudioOn(isOn);
    }

    public void enableLocation(OnLocationFailureListener listener) {
        this.enableLocationGrabbing(listener);
    }
}
