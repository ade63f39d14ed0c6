/*
 * Binds the combined history and pending scan rows from ScanListDBManager to ScanListItem views
 * and handles the user's clicks and deletions. A click sends a resolve request, and a delete is
 * confirmed in a dialog before a ListHandler message carries it out. Every outgoing request first
 * records its kind in mConnType, and both MyNetworkHandler callbacks switch on that field to
 * decide what to do with the reply. List refreshes are posted to ListHandler, which reruns the
 * history and pending query and swaps in the new cursor.
 */
package com.MeltaRa.lists;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.MeltaRa.BarcodeScanner.DecodeResponseParser;
import com.MeltaRa.BarcodeScanner.DecodeResult;
import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.R;
import com.MeltaRa.SLActionCallback;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.formats.SLDateFormat;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.sharing.ShareButton;
import com.MeltaRa.sharing.ShareData;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.io.InputStream;

import javax.inject.Inject;

// ===========================================================================
public class ScanListDBAdapter extends ListDBAdapter<ScanListItem>
{
    /**
     * Message codes handled by ListHandler.handleMessage.
     */
    private static final int MSG_REFRESH_CURSOR = 101;
    private static final int MSG_SHOW_CACHED_HISTORY_TOAST = 102;
    private static final int MSG_DELETE_SELECT_HIST_REQUEST = 104;
    private static final int MSG_DELETE_ALL_HIST_REQUEST = 105;
    
    /**
     * Request kinds stored in mConnType before each send, so the shared network callbacks know how
     * to read the reply.
     */
    private static final int CONN_TYPE_HIST_LIST = 1;
    private static final int CONN_TYPE_RESOLVE = 2;
    private static final int CONN_TYPE_DELETE = 3;


    @Inject
    private SLFlurryManager mFlurryManager;

    /**
     * Created with the constructing thread's Looper, so queued messages, including cursor swaps,
     * run on that thread.
     */
    private ListHandler mHandler = new ListHandler();
    private ScanListDBManager mDBManager;
    private String mHistListUrl;
    /**
     * Set just before every sendNetworkRequest; it describes only the most recently sent request.
     */
    private int mConnType;
    /**
     * Row id of the pending scan being resolved, or -1 for a history entry; decides whether a
     * resolve reply deletes or re-times a local row.
     */
    private long mCurrentRequestRowId;
    private SLDateFormat mDateFormatter;
    /**
     * Set by notifyRefresh and by a successful resolve; consumed by refreshHistoryListIfNeeded.
     */
    private boolean mDoUpdateHistList;
    
    /**
     * Captured in onDeleteItem so the dialog's confirm callback and MSG_DELETE_SELECT_HIST_REQUEST
     * can use them after the dialog has closed.
     */
    private String mHistDeleteUrl;
    private int mHistDeleteItemType;
    private Long mHistDeleteItemRowID;
    
    //=============================================================================
    ShareButton.ShareButtonListener mShareButtonListener;
    // =======================================================================
    public ScanListDBAdapter(CustomListActivityBase host, ScanListDBManager dbmanager, boolean histCache
    		, ShareButton.ShareButtonListener listener)
    {
        // Starts from the combined history and pending query; every MSG_REFRESH_CURSOR reruns the
        // same query.
        super(host, dbmanager.getHistoryPendingRecords());
        mDBManager = dbmanager;
        mHistListUrl = SDKManager.getInstance(host).getHistListUrl();
        mDateFormatter = new SLDateFormat();
        setNetworkHandler(new MyNetworkHandler());
        
        mShareButtonListener = listener;
        mDoUpdateHistList = false;
        // The cache toast is queued rather than shown at once, and pause removes it if it has not
        // run yet.
        if (histCache)
            mHandler.sendEmptyMessage(MSG_SHOW_CACHED_HISTORY_TOAST);
    }
    
    // =======================================================================
    @Override
    protected ScanListItem generateNewItem()
    {
        return new ScanListItem(getHostActivity());
    }
    
    // =======================================================================
    @Override
    protected void setListItem(ScanListItem item, Cursor cursor)
    {
        // If getCursorRecord returns null, nothing on the item is changed.
        ScanDBRecordItem recordItem = mDBManager.getCursorRecord(cursor);
        if (recordItem != null)
        {
            item.setItemImage(recordItem.img_url, recordItem.icon_resid);
            item.setTitleText(recordItem.title);
            // The row id becomes the view tag; onItemClick and onDeleteItem cast it back to Long.
            item.setTag(recordItem.id);
            item.setRecordType(recordItem.recordType);
            
            // The stored scan time is shown through formatCuteTime instead of as a raw millisecond
            // value.
            item.setInfoText(mDateFormatter.formatCuteTime(getHostActivity(), recordItem.scan_time));
            
            item.setResolverURL(recordItem.resolver_url);
            item.setDeleteURL(recordItem.delete_url);
            // Share data is built only when isShareAble finds content; otherwise the button is
            // disabled.
            if (recordItem.isShareAble())
            {
                ShareData data = new ShareData();
                data.setText(recordItem.share_text);
                data.setLink(recordItem.share_linkurl);
                data.setImage(recordItem.share_imageurl);
                data.setName(recordItem.title);
                data.setAppPageName("history");

                item.setShareBtn(data,mShareButtonListener);
            }
            else
                item.setShareBtnDisabled();
        }
    }
    
    // =======================================================================
    //
    // Overridden Methods
    //
    // =======================================================================
    @Override
    public void onItemClick(ScanListItem item)
    {
        // A null resolver URL makes the click do nothing.
        String url = item.getResolverURL();
        int itemRecordType = item.getRecordType();
        if (url != null)
        {
            // The current location string is appended to the resolver URL as it is.
            url += SLLocationManager.getInstance(getHostActivity()).getCurrentLocationString();

            String scan_source;
            // record type 2 is a pending scan
            if (itemRecordType == ScanListDBManager.TYPE_PENDING)
            {
                // Remembers the pending row so the reply can delete it on success or re-time it on
                // failure.
                mCurrentRequestRowId = (Long)item.getTag();
                scan_source = "pending";
            }
            else
            {
                mCurrentRequestRowId = -1;
                scan_source = "history";
            }
            mFlurryManager.logBarcodeScanEvent(scan_source);
            
            // The kind is set before sending so that the reply is handled as a resolve.
            mConnType = CONN_TYPE_RESOLVE;
            sendNetworkRequest(url);
        }
    }

    // =======================================================================
    public void onDeleteItem(ScanListItem item)
    {
        // The item's delete data is copied into fields because the dialog callback runs later.
        mHistDeleteUrl = item.getDeleteURL();
        mHistDeleteItemType = item.getRecordType();
        mHistDeleteItemRowID = (Long)item.getTag();

        SLAlertDialog alertDialog = new SLAlertDialog(this.getHostActivity());
        alertDialog.setTitle(getStringResource(R.string.history_clear_title));
        alertDialog.setCancelable(true);
        alertDialog.setMessage(item.getTitleText());
        alertDialog.setPositiveButton(getStringResource(R.string.cmd_ok, "OK"), new SLActionCallback()
        {
            @Override
            public void onClick(View view)
            {
                // record type 1 is a server-side history entry
                if (mHistDeleteItemType == ScanListDBManager.TYPE_HISTORY)
                    mHandler.sendEmptyMessage(MSG_DELETE_SELECT_HIST_REQUEST);
                else
                {
                    // Rows that are not server history are deleted locally only, then the list is
                    // queried again.
                    mDBManager.deleteRecord(mHistDeleteItemRowID);
                    mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
                }
            }
        });
        alertDialog.setNegativeButton(getStringResource(R.string.cmd_cancel, "Cancel"), null);
        alertDialog.show();
    }

    // ===========================================================================
    // ===========================================================================
    public void refreshHistoryListIfNeeded()
    {
        // Each notifyRefresh leads to at most one history request, because the flag is cleared
        // after sending.
        if (mDoUpdateHistList)
        {
            mConnType = CONN_TYPE_HIST_LIST;
            sendNetworkRequest(mHistListUrl);
            mDoUpdateHistList = false;
        }
    }

    // ===========================================================================
    // ===========================================================================
    public void notifyRefresh()
    {
        // Only marks the history as stale; the request goes out on the next
        // refreshHistoryListIfNeeded.
        mDoUpdateHistList = true;
    }

    // ===========================================================================
    // ===========================================================================
    public void deleteAll()
    {
        SLAlertDialog alertDialog = new SLAlertDialog(this.getHostActivity());
        alertDialog.setTitle(getStringResource(R.string.history_clear_title));
        alertDialog.setMessage(getStringResource(R.string.history_clear_all_message));
        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton(getStringResource(R.string.cmd_ok, "OK"), new SLActionCallback()
        {
            @Override
            public void onClick(View view)
            {
                // The work is deferred to ListHandler, where pending rows are purged and the
                // delete-all request is sent.
                mHandler.sendEmptyMessage(MSG_DELETE_ALL_HIST_REQUEST);
            }
        });
        alertDialog.setNegativeButton(getStringResource(R.string.cmd_cancel, "Cancel"), null);

        alertDialog.show();
    }

    // ===========================================================================
    // ===========================================================================
    public int getPendingScanCount()
    {
        // Counts only rows of the pending type.
        return mDBManager.getTypeRecordCount(ScanListDBManager.TYPE_PENDING);
    }
    
    // =======================================================================
    @Override
    public void pause()
    {
        super.pause();
        // Only the cached-history toast is dropped; refresh and delete messages already queued
        // still run.
        mHandler.removePendingMessages();
    }

    // ===========================================================================
    // ===========================================================================
    private class ListHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_REFRESH_CURSOR:
                    changeCursor(mDBManager.getHistoryPendingRecords());
                    break;
                    
                case MSG_SHOW_CACHED_HISTORY_TOAST:
                    Toast.makeText(getHostActivity(), 
                            getStringResource(R.string.msg_history_use_cache), Toast.LENGTH_SHORT).show();
                    break;
                    
                case MSG_DELETE_SELECT_HIST_REQUEST:
                    mConnType = CONN_TYPE_DELETE;
                    // With an empty delete URL nothing is sent and the list is not queried again.
                    if (mHistDeleteUrl != null && mHistDeleteUrl.length() > 0)
                        sendNetworkRequest(mHistDeleteUrl);
                    break;
                    
                case MSG_DELETE_ALL_HIST_REQUEST:
                    // Pending rows are purged locally first; history rows are left for the reply,
                    // which passes through updateHistoryRecords in the CONN_TYPE_DELETE branch.
                    mDBManager.deleteTypeRecords(ScanListDBManager.TYPE_PENDING);
                    String delAllReqUrl = ScanDBRecordItem.DELETE_ALL_HISTORY_LINK;
                    mConnType = ScanListDBAdapter.CONN_TYPE_DELETE;
                    // Without a delete-all link, the list is simply queried again so the local
                    // purge shows.
                    if (delAllReqUrl != null && delAllReqUrl.length() > 0)
                        sendNetworkRequest(delAllReqUrl);
                    else
                        changeCursor(mDBManager.getHistoryPendingRecords());
                    
                    break;
            }
        }
        
        public void removePendingMessages()
        {
            removeMessages(MSG_SHOW_CACHED_HISTORY_TOAST);
        }
    };
   

    
    
    // ===========================================================================
    // ===========================================================================
    private class MyNetworkHandler implements NetworkClient.NetworkResponseHandler
    {
        @Override
        public void handleNetworkFailure()
        {
            switch (mConnType)
            {
            case CONN_TYPE_HIST_LIST:
                // Falls back to the rows already stored and queues the cached-history toast.
                mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
                mHandler.sendEmptyMessage(MSG_SHOW_CACHED_HISTORY_TOAST);
                break;
                
            case CONN_TYPE_RESOLVE:
                // A failed pending lookup keeps its row but calls updateRecordTime on it, then
                // queries the list again.
                if (mCurrentRequestRowId >= 0)
                {
                    mDBManager.updateRecordTime(mCurrentRequestRowId);
                    mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
                }
                // The failure dialog appears for history and pending entries alike.
                showContentRetrievalFailureDialog("livefeed");
                break; 
                
            case CONN_TYPE_DELETE:
                // The list is queried again so that it matches the stored rows after the failed
                // delete.
                mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
                showNetworkErrorToast();
                break; 
            }
        }
        
        @Override
        public void handleNetworkSuccess(InputStream stream)
        {
            switch (mConnType)
            {
            case CONN_TYPE_HIST_LIST:
                // Passes true here, whereas delete replies pass false.
                mDBManager.updateHistoryRecords(stream, true);
                mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
                break;
                
            case CONN_TYPE_RESOLVE:
                DecodeResult result = DecodeResponseParser.getInstance(false).parseDecodeResult(stream);
                // A reply without actions (code not found) is a failed lookup: the pending row stays.
                if (result.getActionData() == null)
                {
                    // mConnType is still CONN_TYPE_RESOLVE, so this runs the resolve branch of
                    // handleNetworkFailure: the pending row is re-timed and the failure dialog is
                    // shown.
                    handleNetworkFailure();
                    break;
                }
                // A resolved pending scan loses its local row and marks the history for refetch
                // before the result is handed to the host activity.
                if (mCurrentRequestRowId >= 0)
                    mDBManager.deleteRecord(mCurrentRequestRowId);
                mDoUpdateHistList = true;
                getHostActivity().executeDecodeResult(result);
                break;
                
            case CONN_TYPE_DELETE:
                // A delete reply keeps the stored rows unless it lists the remaining history, which
                // then replaces them.
                mDBManager.updateHistoryRecords(stream, false);
                mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
                break;
            }
        }
    }
}
