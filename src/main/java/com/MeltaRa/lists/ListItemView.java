/*
 * Builds one list row entirely in code: a framed icon on the left, an optional graphic frame on
 * the right, a vertical text column between them with a two-line bold title, and a translucent
 * background image behind all of them. Pixel sizes are computed from the display density and an
 * integer resource by the first instance, then kept in static fields that every later row reuses.
 * The item image is loaded off the UI thread by LoadImageTask, which reads a shared file cache or
 * downloads into it. If that fails, the task falls back to a named placeholder via
 * setIconResource(String). Subclasses add text lines and right-side views through the protected
 * helpers, some of which also stretch the background height.
 */
package com.MeltaRa.lists;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.R;
import com.MeltaRa.view.SLTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class ListItemView extends RelativeLayout {
	
	/**
	 * Names accepted by setIconResource(String); only ICON_WEB and ICON_1D are public, so other
	 * classes can pass them as the fallback icon name.
	 */
	private static final String ICON_MENU		= "icon_menu";	
	private static final String ICON_CALENDAR	= "icon_calendar";	
	private static final String ICON_CONTACT	= "icon_contact";	
	private static final String ICON_EMAIL		= "icon_email";	
	private static final String ICON_LOTTO		= "icon_lotto";	
	private static final String ICON_MMS		= "icon_mms";		
	private static final String ICON_NOTE		= "icon_note";		
	private static final String ICON_SC			= "icon_sc"; 		
	private static final String ICON_SMS		= "icon_sms";		
	private static final String ICON_TEL		= "icon_tel";		
	public static final String ICON_WEB		= "icon_web";		
	public static final String ICON_1D      = "icon_1d";         
	private static final String ICON_PENDING	= "icon_pending";	
    private static final String ICON_TWITTER    = "icon_twitter";
    private static final String ICON_OS         = "icon_os";
    private static final String ICON_ADVMENU    = "icon_advmenu";

	
	
	
	/**
	 * Ids let the RelativeLayout rules below place the text column right of the icon frame and
	 * left of the right graphic; they only need to differ from each other within this row.
	 */
	private static final int ID_ICON = 1;
	private static final int ID_RIGHT_GRAPHIC = 2;
	
	/**
	 * The icon background is this much wider than itemHeight, e.g. 80 px high gives round(1.15625
	 * * 80) = 93 px.
	 */
	private static final float ICON_ASPECT_RATIO = 1.15625f;
	/**
	 * Densities at or above this shrink every row size by HD_SCALE_FACTOR.
	 */
	private static final float HD_DENSITY_THRESH = 1.5f;  
	private static final float HD_SCALE_FACTOR   = 2.0f / 3.0f;  
	
	/**
	 * Raw pixel values that are not density scaled; PADDINGx2 is computed once from PADDING at
	 * class load.
	 */
	protected static int PADDING = 10;
	protected static int PADDINGx2 = 2*PADDING;
	/**
	 * Shared by all rows and filled in by the first constructor; -1 and null mean not yet
	 * computed.
	 */
	public static int itemHeight = -1;
	private static int itemIconWidth = -1;
	private static String imageSizeString = null;
	
	
	private FrameLayout mRightGraphicLayout;
	private SLTextView mTitle;
	private LinearLayout mTextLayout;
	
	private ImageView mItemBckg;
	
	private String mResolverURL;
	private String mItemImageURL;
	
	private FrameLayout mIconLayout;
	private ImageView mIconBckg;
	private ImageView mIcon;
	
	
    /**
     * One cache for all rows, created with the first row's context and reused by every
     * LoadImageTask.
     */
    private static FileCache fileCache = null;


	
	
	
	public ListItemView (Context context) {
		super(context);
        
        
        if (fileCache == null)
        {
            fileCache = new FileCache(context);
        }
		
		
		// Example: a density of 2.0 is at least 1.5, so the scale is 2/3; with a resource value of
		// 60 the row height is round(2.0 * 2/3 * 60) = 80, while density 1.0 gives 60.
		if ((itemHeight <= 0) || (itemIconWidth <= 0) || (imageSizeString == null)) {
		    Resources res = context.getResources();
	        final float real_density = res.getDisplayMetrics().density;
	        final float density_scale_factor = (real_density >= HD_DENSITY_THRESH) ? HD_SCALE_FACTOR : 1.0f;
	        
	        
	        itemHeight =
	            Math.round(
	                real_density * density_scale_factor *
	                    res.getInteger(R.integer.hist_product_image_size)
	            );
	        
            itemIconWidth = Math.round(ICON_ASPECT_RATIO * itemHeight);
            
            // Appended to image URLs by LoadImageTask so a server can return an image of the row's
            // height, e.g. "&size=80".
            imageSizeString = "&size=" + Integer.toString(itemHeight);
		    
		}
		
		
		
		 
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT
		);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// The icon frame stacks a background image and the actual icon, both centred.
		mIconLayout = new FrameLayout(context);
		mIconLayout.setId(ID_ICON);  
		mIconLayout.setPadding(0, PADDING, 0, 0);
		// Square background of itemIconWidth + 20 px, e.g. 113 px for an 80 px row.
		FrameLayout.LayoutParams lpIconBckg = new FrameLayout.LayoutParams(
			itemIconWidth + PADDINGx2,
			itemIconWidth + PADDINGx2,
			Gravity.CENTER
		);
		mIconBckg = new ImageView(context);
        mIconBckg.setImageResource(R.drawable.list_image_bckg);
		mIconBckg.setScaleType(ImageView.ScaleType.FIT_XY);
		mIconLayout.addView(mIconBckg, lpIconBckg);
		// Icon is three quarters of the row height, e.g. 80 - 80/4 = 60 px, so it sits inside the
		// background frame.
		FrameLayout.LayoutParams lpIcon = new FrameLayout.LayoutParams(
			itemHeight - itemHeight/4,
			itemHeight - itemHeight/4,
			Gravity.CENTER
		);
		mIcon = new ImageView(context);
		mIcon.setAdjustViewBounds(true);
		mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mIconLayout.addView(mIcon, lpIcon);
		addView(mIconLayout, lp);
		
		
		// Empty until a subclass calls addViewToRightGraphicLayout; its id must be set before
		// lpMaster refers to it.
		mRightGraphicLayout = new FrameLayout(context);
		mRightGraphicLayout.setId(ID_RIGHT_GRAPHIC);  
		mRightGraphicLayout.setPadding(0, 0, PADDINGx2, 0);
		RelativeLayout.LayoutParams lpRight = new RelativeLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT
		);
		lpRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpRight.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(mRightGraphicLayout, lpRight);
		
		
		mTextLayout = new LinearLayout(context);
		mTextLayout.setOrientation(LinearLayout.VERTICAL);
		mTextLayout.setPadding(PADDING, PADDINGx2, PADDING, PADDINGx2);
		RelativeLayout.LayoutParams lpMaster = new RelativeLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT
		);
		// Both anchors make the text column fill only the space between the icon and the right
		// graphic.
		lpMaster.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
		lpMaster.addRule(RelativeLayout.LEFT_OF, ID_RIGHT_GRAPHIC);
		lpMaster.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(mTextLayout, lpMaster);
		
		 
		mTitle = new SLTextView(context);
		mTitle.setTextAppearance(context, R.style.SLTextAppearanceLarge);
        mTitle.setCustomTypeFace(SLTextView.DEFAULT_FONT_BOLD);
		mTitle.setLines(2);
		mTitle.setGravity(Gravity.CENTER_VERTICAL);
		mTitle.setEllipsize(TextUtils.TruncateAt.END);
		// The title is the first child of the text column, so any lines added later appear under
		// it.
		addSpannedViewToTextLayout(mTitle);
		
		
		
		mItemBckg = new ImageView(context);
        mItemBckg.setImageResource(R.drawable.list_item_bckg);
        mItemBckg.setAlpha(200);
		mItemBckg.setScaleType(ImageView.ScaleType.FIT_XY);
		mItemBckg.setPadding(PADDING, PADDING, PADDING, PADDING);
		RelativeLayout.LayoutParams lpBG = new RelativeLayout.LayoutParams(
			LayoutParams.FILL_PARENT,
			itemHeight + PADDINGx2
		);
		lpBG.addRule(RelativeLayout.CENTER_VERTICAL);
		// Index 0 puts the background below every other child; its height starts at itemHeight +
		// 20 and the helpers below adjust it.
		addView(mItemBckg, 0, lpBG);
		
		// The row takes on its children's pressed or focused state, so the whole row reacts
		// together.
		setAddStatesFromChildren(true);
		
	}
	
	public void setIconResource(int id) {
		mIcon.setImageResource(id);
	}
	
	/**
	 * Matching is by string equality, so imgname must not be null; ICON_1D and ICON_PENDING get
	 * their own images, the other listed names share the QR placeholder, and any unlisted name
	 * gets the last fallback.
	 */
	public void setIconResource(String imgname) {
		if (imgname.equals(ICON_CALENDAR)) {
			mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_CONTACT)) {
			mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_EMAIL)) {
			mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_LOTTO)) {
			mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_MENU)) {
			mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_MMS)) {
			mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_NOTE)) {
			mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_SC)) {
			mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_SMS)) {
			mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_TEL)) {
			mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_WEB)) {
			mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_1D)) {
			mIcon.setImageResource(R.drawable.icon_no_image_1d);
		} else if (imgname.equals(ICON_TWITTER)) {
            mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_OS)) {
            mIcon.setImageResource(R.drawable.icon_no_image_qr);
		} else if (imgname.equals(ICON_ADVMENU)) {
            mIcon.setImageResource(R.drawable.icon_no_image_qr);
		}  else if (imgname.equals(ICON_PENDING)) {
			mIcon.setImageResource(R.drawable.icon_pending);
		} else {
			mIcon.setImageResource(R.drawable.icon_no_image_qm);
		}
	}
	
	 
	public void setItemImage(String url, String no_image_icon_resid) {
		// A new load starts only when no URL is stored yet or the URL changed, so rebinding the
		// same row with the same URL does not refetch.
		if ((mItemImageURL == null) || (mItemImageURL.length() <= 0) || (!mItemImageURL.equals(url))) {
		    // Clears the previous image so it is not shown while the new one loads.
		    mIcon.setImageDrawable(null);
			// url must not be null, since copying it would throw before the task starts.
			mItemImageURL = new String(url);
			(new LoadImageTask()).execute(mItemImageURL, no_image_icon_resid);
		}
	}
	protected void addViewToRightGraphicLayout(View view) {
		mRightGraphicLayout.addView(view,
			new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
			)
		);
	}
	protected void addSpannedViewToTextLayout(View view) {
		mTextLayout.addView(view,
			new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT
			)
		);
	}
	
	/**
	 * Each single-line text added this way grows the background by itemHeight/8, e.g. 10 px for an
	 * 80 px row.
	 */
	protected SLTextView addSingleLineText(int textAppearence) {
		SLTextView text = new SLTextView(getContext());
		text.setTextAppearance(getContext(), textAppearence);
		text.setCustomTypeFace(SLTextView.DEFAULT_FONT);
		text.setSingleLine(true);
		text.setEllipsize(TextUtils.TruncateAt.END);
		addSpannedViewToTextLayout(text);
		
		increaseBGHeight();
		return text;
	}
	protected void addViewToTextLayout(View view, int gravity) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT
		);
		lp.gravity = gravity;
		mTextLayout.addView(view, lp);
		if (mItemBckg!=null) {
			// A view added with its own gravity grows the background by a quarter of the row
			// height, e.g. 20 px.
			mItemBckg.getLayoutParams().height += itemHeight/4;
		}
	}
	protected void increaseBGHeight() {
		if (mItemBckg!=null) {
			mItemBckg.getLayoutParams().height += itemHeight/8;
		}
	}
	/**
	 * Undoes one increaseBGHeight; callers must pair them or the background drifts.
	 */
	protected void decreaseBGHeight() {
		if (mItemBckg!=null) {
			mItemBckg.getLayoutParams().height -= itemHeight/8;
		}
	}
	
	public void setTitleText(String text) {
		// A null title hides the title view; a later non-null title shows it again.
		if (text==null) {
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setVisibility(View.VISIBLE);
			mTitle.setText(text);
		}
	}
	
	public String getTitleText() {
	    // Returns an empty string rather than throwing if the title text cannot be read.
	    String s = "";
	    try {
	      s = mTitle.getText().toString();
	    } catch (Exception e) { }
	    return s;
	}
	
	public String getResolverURL() {
		// The stored URL is returned with the current location string appended, so each call
		// reflects the latest location.
		return (mResolverURL + SLLocationManager.getInstance(getContext()).getCurrentLocationString());
	}
	
	public void setResolverURL(String url) {
		mResolverURL = new String(url);
	}
	
   /**
    * Takes the image URL and an optional fallback icon name; runs the download on a background
    * thread and sets the icon on the UI thread.
    */
   private class LoadImageTask extends AsyncTask<String, Void, Drawable> {
      private String defaultIconName;

        @Override
        protected Drawable doInBackground(String... params) {
            if (params.length == 0) {
                return null;
            }

            Drawable drawable = null;
            try {
              String urlStringOrig = params[0];
              if (params.length>=2) {
                defaultIconName = params[1];
              } else {
                defaultIconName = "";
              }

              int idxQuestion = urlStringOrig.indexOf('?');
              int idxEquals = -1;
              if (idxQuestion > 0) {
                idxEquals = urlStringOrig.indexOf('=', idxQuestion);
              }

              // The size parameter is only appended when the URL already carries a query
              String urlStringComplete;
              if (idxEquals > 0) {
                urlStringComplete = urlStringOrig + imageSizeString;
              } else {
                urlStringComplete = urlStringOrig;
              }
              
              // Built before the cache check, so a malformed URL ends in the catch block and the
              // fallback icon even if a cached file exists.
              URL url = new URL(urlStringComplete);
              
              
              // The cache key is the URL without the size parameter.
              File f = fileCache.getFile(urlStringOrig);
              
              if (f.exists()) {
                  FileInputStream cached = new FileInputStream(f);
                  drawable = Drawable.createFromStream(cached, "src name");
                  cached.close();
                  // If the cached file does not decode, control falls through to a fresh download
                  // that overwrites it.
                  if (drawable!=null) {
                      return drawable;
                  }
              }

              InputStream is = (InputStream) url.getContent();
              // The download is written to the cache file first and then decoded from that file,
              // so later rows find it cached.
              FileCache.cacheToFile(is, f);
              is.close();

              
              FileInputStream fetched = new FileInputStream(f);
              drawable = Drawable.createFromStream(fetched, "src name");
              fetched.close();

              
              
              
            } catch (Exception e) {
              // Any failure, network or decode, yields null so onPostExecute shows the fallback
              // icon.
              drawable = null;
            }
            return drawable;
        }
        
        @Override
        protected void onPostExecute(Drawable result) {
            // Runs on the UI thread, so it may touch mIcon directly.
            if (result != null) {
            	mIcon.setImageDrawable(result);
            } else {
            	setIconResource(defaultIconName);
            }
        }
	}
}
