/*
 * An image button that shows one icon while it holds share data and another when it holds none.
 * Both taps and long presses go to a single listener, and clearing the data also detaches that
 * listener.
 */
package com.MeltaRa.sharing;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

import com.MeltaRa.R;

public class ShareButton extends ImageButton{
	private ShareData 				mSData;
	private ShareButtonListener 	mListener;
	
	public ShareButton(Context context) {
		super(context);
		setFocusable(false);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public ShareData getShareData(){
		return mSData;
	}

	/**
	 * Passing null also drops both click handlers, so an empty button ignores taps until a
	 * listener is set again.
	 */
	public void setShareData(ShareData sdata) {
		mSData = sdata;
		
		if (sdata == null){
			setImageResource(R.drawable.icon_petal);
			setShareButtonListener(null);
			
		}else{
			setImageResource(R.drawable.icon_share);
		}
	}

	public void setShareButtonListener(final ShareButtonListener listener) {
		if (listener != null) {
			mListener = listener;

			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onShareButtonClick((ShareButton)v);
				}
			});

			this.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					mListener.onShareButtonClick((ShareButton)v);
					return true;
				}
			});
		} else {
			this.setOnClickListener(null);
			this.setOnLongClickListener(null);
		}
	}
	
	public interface ShareButtonListener {
		void onShareButtonClick(ShareButton button);
	}
}
