/*
 * Shows an iris image with a localized, upper-cased scan label near its bottom, and turns a tap
 * into an animated launch of the Transit activity. Taps do nothing until initAnimation installs
 * the frame animation; onTouch then plays it and posts the launch on the handler to run after a
 * delay. releaseAnimation drops the animation and shows a still frame, which is the first frame
 * before any tap and the last one after. onMeasure sizes the label from the view's own measured
 * size.
 */
package com.MeltaRa.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.MeltaRa.R;
import com.MeltaRa.Transit;
import com.MeltaRa.language.LanguageManager;

public class HubIrisView extends FrameLayout implements View.OnTouchListener {

    /**
     * Delay in milliseconds between starting the animation and launching Transit.
     */
    private static final int ANIMATION_TIME = 700;

    private ImageView mIrisImage;
    private SLAutoShrinkTextView mTextView;

    private AnimationDrawable irisAnimation;

    private Handler mHandler;

    public HubIrisView(Context context) {
        super(context);
        init(context);
    }

    public HubIrisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HubIrisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Bound to the looper of the constructing thread, so the delayed launch runs on that
        // thread.
        mHandler = new Handler();
        mIrisImage = new ImageView(context);
        mIrisImage.setImageResource(R.drawable.iris_frame);
        mIrisImage.setAdjustViewBounds(true);
        addView(mIrisImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mTextView = new SLAutoShrinkTextView(context);
        mTextView.setTextAppearance(context, R.style.SLTextAppearanceXLarge);
        mTextView.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setText(LanguageManager.getInstance(context).getString(R.string.cmd_scan, "Scan").toUpperCase());
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)));

        setOnTouchListener(this);
    }

    public void initAnimation() {
        mIrisImage.setBackgroundResource(R.drawable.iris_animation);
        irisAnimation = (AnimationDrawable) mIrisImage.getBackground();
        // Still frame that releaseAnimation shows; onTouch switches it to the last frame once the
        // animation has played.
        static_image_res = R.drawable.iris_anim0;
    }

    private int static_image_res;

    public void releaseAnimation() {
        mIrisImage.setBackgroundResource(static_image_res);
        irisAnimation = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gives the size that the label's padding and limits come from; the second
        // pass remeasures with them. For a 300×300 view the label gets 20 px of bottom padding and
        // a 135×100 px limit.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        mTextView.setPadding(0, 0, 0, height / 15);
        mTextView.setWidthHeightLimits(width * 9 / 20, height / 3); // 9/10/2

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (irisAnimation != null) {
                irisAnimation.start();
                static_image_res = R.drawable.iris_anim9;

                // A tap within the delay replaces the launch still pending, so Transit starts once.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getContext();
                        context.startActivity(new Intent(context, Transit.class));
                    }
                }, ANIMATION_TIME);

            }
            // Returning true on any press, even before initAnimation, keeps the rest of the
            // gesture for this view; other actions return false.
            return true;
        }
        return false;
    }

}
