/*
 * Shows a grid of scanner targets read from three resource arrays (ids, names, labels) that line
 * up by index. Tapping a cell logs the label, returns its id and name as result extras with
 * RESULT_OK, and finishes. The static getScannerIDbyName looks up the same arrays to turn a name
 * into an id without showing the screen.
 */
package com.MeltaRa.setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MeltaRa.MainFlowActivity;
import com.MeltaRa.R;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.utils.ImageUtils;

import javax.inject.Inject;

public class ScannerSelect extends MainFlowActivity {
	/**
	 * These keys name the result extras set in onItemClick.
	 */
	public static final String KEY_SCANNER_TARGET_ID = "scanner_target_id";
	public static final String KEY_SCANNER_TARGET_NAME = "scanner_target_name";
	
	@Inject private SLFlurryManager mFlurryManager;

	private GridView gridview;
	/**
	 * The three arrays are static, so this activity and getScannerIDbyName share them. Each load
	 * by either one replaces them.
	 */
	private static Integer[] mThumbIds; 
	private static String[] mThumbNames;
	private static String[] mThumbLabels;
	/**
	 * A view is built once per position and then reused from this array on later getView calls.
	 */
	private LinearLayout[] mThumbViews;
	 
	private int height;
	private int width;
	private int numColumns;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner_select);
		
		// integer-array resources are read as int[] and boxed into Integer[]
		int[] intArray = getResources().getIntArray(R.array.mThumbIds);
        Integer[] IntegerArray = new Integer[intArray.length];
        int i = 0;
        for (int a : intArray) {
            IntegerArray[i++] = a;
        }
        mThumbIds = IntegerArray;
        mThumbNames = getResources().getStringArray(R.array.mThumbNames);
        mThumbLabels = getResources().getStringArray(R.array.mThumbLabels);
        mThumbViews = new LinearLayout[mThumbIds.length];
		
		gridview = (GridView) findViewById(R.id.scanner_select);
		gridview.setAdapter(new ImageAdapter(this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				mFlurryManager.logEvent("scanner_target_selected",
                        "selected_target", mThumbLabels[position]);
				
				Intent target = new Intent();
				// The extra is the value at the tapped index of the mThumbIds integer-array.
				target.putExtra(KEY_SCANNER_TARGET_ID, mThumbIds[position]);
				target.putExtra(KEY_SCANNER_TARGET_NAME, mThumbNames[position]);
				setResult(RESULT_OK, target);
				finish();
			}
		});
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
		// A wider-than-tall display gets 3 columns and any other gets 2. For example, 1280x720
		// gives 3 columns and 720x1280 gives 2.
		numColumns = (width > height)?3:2;
		gridview.setNumColumns(numColumns);	    
	}
	
	/**
	 * Reloads only the ids. The names and labels are left as they are.
	 */
	public void readArrayValues() {
		int[] intArray = getResources().getIntArray(R.array.mThumbIds);
        Integer[] IntegerArray = new Integer[intArray.length];
        int i = 0;
        for (int a : intArray) {
            IntegerArray[i++] = a;
        }
        mThumbIds = IntegerArray;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mFlurryManager.logPageView("scanner_select");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	 
	class ImageAdapter extends BaseAdapter {
		private Context mContext;
		
		public ImageAdapter(Context context) { mContext = context; }
		
		/**
		 * The ids are read from resources again on every call before they are counted.
		 */
		public int getCount() { 
			readArrayValues();
			return mThumbIds.length;
		}
	    public Object getItem(int position) { return null; }
	    public long getItemId(int position) { return 0; }
	    
	    @SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
	        LinearLayout layout = null;

	        mThumbLabels = getResources().getStringArray(R.array.mThumbLabels);
	        TypedArray imgs = getResources().obtainTypedArray(R.array.mThumbIds);
	        
	        // Positions outside 0..count-1 return null and do not touch the cache.
	        if (position >= 0 && position < getCount()) {
		        if (mThumbViews[position] == null) {
		        	mThumbViews[position] = new LinearLayout(mContext);
		        	mThumbViews[position].setOrientation(LinearLayout.VERTICAL);
		        	
		        	ImageView iv = new ImageView(mContext);
		            // Square cells whose side is the screen width divided by the column count. For
		            // example, 720 / 2 gives 360 px.
		            iv.setLayoutParams(new GridView.LayoutParams(width/numColumns, width/numColumns));
		            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		            iv.setPadding(8, 8, 8, 8);
		            // The drawable comes from the TypedArray form of the same id array, with -1
		            // used when an entry is not a resource reference.
		            ImageUtils.setImageViewSrcScaled(iv, imgs.getResourceId(position, -1));
		            mThumbViews[position].addView(iv);
		            
		            TextView tv = new TextView(mContext);
		            tv.setText(mThumbLabels[position]);
		    		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		            mThumbViews[position].addView(tv);
				}
		        layout = mThumbViews[position];
	        }
	        return layout;
	    }
	}

	/**
	 * Loads the arrays into the static fields, then finds the first name that exactly matches with
	 * equals (case-sensitive) and returns the id at that index.
	 */
	public static int getScannerIDbyName(String p_ScannerName, MainFlowActivity mainFlowActivity) 
	{
		Context context = mainFlowActivity.getBaseContext();

		// integer-array resources are read as int[] and boxed into Integer[]
		int[] intArray = context.getResources().getIntArray(R.array.mThumbIds);
        Integer[] IntegerArray = new Integer[intArray.length];
        int i = 0;
        for (int a : intArray) {
            IntegerArray[i++] = a;
        }
        mThumbIds = IntegerArray;
        mThumbNames = context.getResources().getStringArray(R.array.mThumbNames);
        mThumbLabels = context.getResources().getStringArray(R.array.mThumbLabels);

        
	    if (null != p_ScannerName ) 
	    {
		    int cur=0;
		    while (cur < mThumbNames.length) 
		    {
		    	if ( p_ScannerName.equals(mThumbNames[cur]) ) 
		    	{
		    		return mThumbIds[cur];
		    	}  
		    	cur=cur+1;
		    }
	    }
	    
		// A null name, or a name not in the list, falls back to this drawable id.
		return R.drawable.target_laser;
	}


	
}
