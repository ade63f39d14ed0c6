/*
 * Binds rows of a cursor of live-feed scan records, sorted by time, to LiveFeedListItem views, and
 * resolves a tapped item over the network. For each row, setListItem reads the record through the
 * DB manager, picks a fallback icon from the code format, and sets the image, title, time,
 * platform icon and resolver URL. A click sends the item's resolver URL as a request;
 * MyNetworkHandler either passes the parsed decode result to the host activity or shows a failure
 * dialog.
 */
package com.MeltaRa.lists;

import android.database.Cursor;

import com.MeltaRa.BarcodeScanner.DecodeResponseParser;
import com.MeltaRa.R;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.formats.SLDateFormat;
import com.MeltaRa.network.NetworkClient;

import java.io.InputStream;

public class LiveFeedDBAdapter extends ListDBAdapter<LiveFeedListItem> {
	
	private static final String SCAN_SOURCE_LIVEFEED = "livefeed";
	
	private static final String PLATFORM_ANDROID = "Android";
	private static final String PLATFORM_APPLE = "iPhone OS";
	private static final String PLATFORM_BLACKBERRY = "BlackBerry";
	private static final String PLATFORM_WINDOWS = "windows";
	
	private static final String CODE_FORMAT_2D = "2";
	
	
	private LiveFeedDBManager mDBManager;
	private SLDateFormat mDateFormatter;
	
	
	
	public LiveFeedDBAdapter(CustomListActivityBase host, LiveFeedDBManager dbManager) {
		// The cursor comes from the DB manager once, at construction.
		super(host, dbManager.getAllRecordsSortByTime());
		
		mDBManager = dbManager;
		// Pattern for scan times, e.g. month abbreviation, day, year, 24-hour time and zone.
		mDateFormatter = new SLDateFormat("MMM/dd/yyyy HH:mm:ss z");
		setNetworkHandler(new MyNetworkHandler());
	}
	
	
	
	@Override
	public void onItemClick(LiveFeedListItem item) {
		sendNetworkRequest(item.getResolverURL());
	}
	
	
	
	@Override
	protected LiveFeedListItem generateNewItem() {
		return new LiveFeedListItem(getHostActivity());
	}
	@Override
	protected void setListItem(LiveFeedListItem item, Cursor cursor) {
		LiveFeedDBRecordItem recordItem = mDBManager.getCursorRecord(cursor);
		// A record that cannot be read leaves the item's views unchanged.
		if (recordItem!=null) {
    		String defaultIconResid = ListItemView.ICON_1D;
    		// Code type "2" uses the web placeholder as fallback; every other type, including
    		// null, uses the 1D one.
    		if (CODE_FORMAT_2D.equals(recordItem.code_type)) {
    		    defaultIconResid = ListItemView.ICON_WEB;
    		}
    		
    		
    		item.setItemImage(recordItem.img_url, defaultIconResid);
    		item.setTitleText(recordItem.title);
    		item.setCodeType(recordItem.code_type);
    		item.setLocation(recordItem.location);
    		
    		item.setTimeText(mDateFormatter.formatCuteTime(getHostActivity(), recordItem.scan_time, true));
    		
    		// The first three platforms must match exactly, ignoring case; Windows matches any
    		// name containing "windows", e.g. "Windows Phone"; anything else clears the platform
    		// icon with resource 0.
    		if (PLATFORM_APPLE.equalsIgnoreCase(recordItem.platform)) {
    			item.setPlatformIconResource(R.drawable.livefeed_icon_apple);
    		} else if (PLATFORM_ANDROID.equalsIgnoreCase(recordItem.platform)) {
    			item.setPlatformIconResource(R.drawable.livefeed_icon_android);
    		} else if (PLATFORM_BLACKBERRY.equalsIgnoreCase(recordItem.platform)) {
    			item.setPlatformIconResource(R.drawable.livefeed_icon_bb);
    		} else if (recordItem.platform.toLowerCase().contains(PLATFORM_WINDOWS)) {
    			item.setPlatformIconResource(R.drawable.livefeed_icon_windows);
    		} else {
    			item.setPlatformIconResource(0); 
    		}
    		
    		// The resolver URL is built from the record's code value, type and country, tagged
    		// with the live-feed scan source.
    		item.setResolverURL(
    			SDKManager.getInstance(getHostActivity()).getBarcodeResolverUrl(
    				recordItem.code_value,
    				recordItem.code_btype,
    				null,
    				SCAN_SOURCE_LIVEFEED,
    				recordItem.code_country
   				)
   			);
   		}
	}
	
	
	
	private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler {

		@Override
		public void handleNetworkFailure() {
			showContentRetrievalFailureDialog("history"); 
		}
		
		@Override
		public void handleNetworkSuccess(InputStream decodeResultStream) {
			// Parses the response stream and hands the decode result straight to the host
			// activity.
			getHostActivity().executeDecodeResult(
				DecodeResponseParser.getInstance(false).parseDecodeResult(decodeResultStream)
		    );
        }
	}
}
