/*
 * Shows a dialog of share targets and hands the chosen target, with the statically held share
 * data, to the shared ShareManager, then closes after any click. The Facebook entry is hidden
 * unless the hosting context is a FacebookActivity that reports support. Callers must set the data
 * through setShareData before a click, because the dialog never fills it.
 */
package com.MeltaRa.sharing;

import android.content.Context;
import android.view.View;

import com.MeltaRa.R;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.view.SLTextView;
import com.MeltaRa.view.dialog.SLDialog;

public class ShareDialog extends SLDialog implements View.OnClickListener{
	private Context mContext = null;
	/**
	 * Static, so a value set once is used by every dialog instance until it is replaced.
	 */
	private static ShareData mShareData;
	
	public ShareDialog(Context context) {
		super(context);
		mContext = context;
		
		setContentView(R.layout.share_dialog);
		
		SLTextView tv = (SLTextView)findViewById(R.id.share_header);
		tv.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
		
		tv = (SLTextView)findViewById(R.id.share_meltara);
		tv.setOnClickListener(this);
		tv.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
		
		tv = (SLTextView)findViewById(R.id.share_twitter);
		tv.setOnClickListener(this);
		tv.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
		
		tv = (SLTextView)findViewById(R.id.share_facebook);
		if(context instanceof FacebookActivity && ((FacebookActivity)context).isFacebookSupported()){
			tv.setOnClickListener(this);
			tv.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
		}
		else{
			tv.setVisibility(View.GONE);
		}
	}
	
	public static void setShareData(ShareData shareData){
		mShareData = shareData;
	}

	public void onClick(View view) {
		int id = view.getId();
		if(R.id.share_meltara == id){
			ShareManager.getInstance(mContext).share(ShareManager.SHARE_VIA_EMAIL, mShareData);
		}
		else if(R.id.share_twitter == id){
			ShareManager.getInstance(mContext).share(ShareManager.SHARE_VIA_TWITTER, mShareData);
		}
		else if(R.id.share_facebook == id){
			ShareManager.getInstance(mContext).share(ShareManager.SHARE_VIA_FACEBOOK, mShareData);
		}
		// Reached for every click, so even an unmatched id closes the dialog.
		dismiss();
	}
}
