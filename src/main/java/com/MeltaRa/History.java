/*
 * Lists the user's scan history from a local database, with ads, sharing and a per-item menu. The
 * database is opened in onCreate and on every resume and closed on pause. Failures reported by the
 * listener go through a handler that shows an error dialog, and dismissing that dialog posts a
 * second message that finishes the activity. An adapter owns the cursor and the refresh logic; the
 * activity forwards lifecycle calls, clicks, menu choices and title bar refresh requests to it.
 * Ads, location updates and sharing resources follow the same resume and pause pairing.
 */
package com.MeltaRa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.ads.AmobeeAdManager;
import com.MeltaRa.ads.MMAdManager;
import com.MeltaRa.ads.SLAdManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.CustomListActivityBase;
import com.MeltaRa.lists.ListDBManager;
import com.MeltaRa.lists.ScanListDBAdapter;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.lists.ScanListItem;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.sharing.ShareButton;
import com.MeltaRa.sharing.ShareDialog;
import com.MeltaRa.sharing.ShareManager;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.view.SLTitleBarView;
import com.MeltaRa.view.dialog.HistoryContextMenuDialog;
import com.MeltaRa.view.dialog.SLAlertDialog;

import javax.inject.Inject;

public class History extends CustomListActivityBase
        implements SLTitleBarView.PedalButtonCallback, FacebookActivity {

    /**
     * Handler message codes, separate from the dialog ids that showDialog and onCreateDialog use.
     */
    private static final int MSG_SHOW_DB_DIALOG = 101;
    private static final int MSG_FINISH_ACTIVITY = 102;
    private static final int DIALOG_DB_FAILURE = 301;
    private static final int DIALOG_SHARE_MENU = 300;
    /**
     * Intent extra read in onCreate; only the value HIST_UPDATE_FAIL changes behavior.
     */
    public static final String HIST_UPDATE = "hist_update";
    public static final String HIST_UPDATE_TRUE = "true";
    public static final String HIST_UPDATE_FAIL = "false";

    private ScanListDBManager mDBManager;
    private ScanListDBAdapter mListAdapter;
    private SLAdManager mAdManager = null;
    /**
     * Created with the activity, so its messages run on the looper of the thread that built the
     * activity.
     */
    private HistoryHandler mHandler = new HistoryHandler();
    private MyDBListener mDBListener = new MyDBListener();
    private SLBuildConfigManager mBuildConfigManager;
    private TextView mEmptyListMessageView;

    @Inject private SLFlurryManager mFlurryManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDBManager = ScanListDBManager.getInstance(this);
        // Opened here so the adapter created below can query it; onResume opens it again with the
        // same name and listener after onPause closed it.
        mDBManager.open("scan_history_db", mDBListener);

        setContentView(R.layout.history);

        mEmptyListMessageView = (TextView)findViewById(android.R.id.empty);

        Bundle bundle = getIntent().getExtras();
        boolean hasSavedInstanceState = isActivityRecreatedFromSavedInstance();

        // A fresh launch shows the cached-list toast only when the extra is "false"; recreation from
        // saved state never does. The intent must carry extras, or bundle is null.
        boolean bHISTListUpdate = !hasSavedInstanceState &&
            HIST_UPDATE_FAIL.equals(bundle.getString(HIST_UPDATE));
        mListAdapter =
            new ScanListDBAdapter(
                this, mDBManager, bHISTListUpdate,
                new ShareButton.ShareButtonListener() {
                    // The share data is passed through a static setter because showDialog takes
                    // only an id.
                    public void onShareButtonClick(ShareButton v) {
                        ShareDialog.setShareData(v.getShareData());
                        showDialog(DIALOG_SHARE_MENU);
                    }
                });

        // The server's list is fetched when the window first gains focus.
        mListAdapter.notifyRefresh();
        mEmptyListMessageView.setText(R.string.msg_history_empty_detail);
        setListAdapter(mListAdapter);
        registerForContextMenu(getListView());

        SLTitleBarView titlebar = (SLTitleBarView)findViewById(R.id.titlebar_view);
        titlebar.setPedalButtonCallback(this);

        RelativeLayout adHolder = (RelativeLayout)findViewById(R.id.history_adViewLayout);
        mBuildConfigManager = SLBuildConfigManager.getInstance(this);

        // The ad provider is picked from the build configuration; for any other value mAdManager
        // stays null and every ad call below is skipped.
        if (mBuildConfigManager.getAdValue() == SLBuildConfigManager.ADS_ENABLED_MILLENIAL) {
            mAdManager = MMAdManager.newInstance(this, false);
        } else if (mBuildConfigManager.getAdValue() == SLBuildConfigManager.ADS_ENABLED_AMOBEE) {
            mAdManager = AmobeeAdManager.newInstance(this, false, 1);
        }

        if (mAdManager != null){
            mAdManager.addAdView2Holder(adHolder, RelativeLayout.CENTER_HORIZONTAL, this);
        }

        // Pending scans are counted once per creation and logged only when there is at least one.
        int nPendingRecords = mListAdapter.getPendingScanCount();
        if (nPendingRecords > 0) {
            mFlurryManager.logEvent(
                "history_opened_with_pendingscan",
                "pending_scan_count",
                Integer.toString(nPendingRecords));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFlurryManager.logPageView("history");

        if (mAdManager != null){
            mAdManager.resume();
        }

        mListAdapter.resume();
        // Pairs with the close in onPause; the same listener is passed, so failures keep reaching
        // the handler.
        mDBManager.open("scan_history_db", mDBListener);
        SLLocationManager.getInstance(this).start();
    }

    @Override
    protected void onPause() {
        if (mAdManager != null){
            mAdManager.pause();
        }

        mListAdapter.pause();
        mDBManager.close();
        SLLocationManager.getInstance(this).stop();
        ShareManager.getInstance(this).release();
        // Dropping queued messages keeps a failure reported just before pausing from showing its
        // dialog or finishing the activity while paused.
        mHandler.removePendingMessages();

        // removeDialog also drops the cached dialog, so onCreateDialog builds a new one on the
        // next failure.
        removeDialog(DIALOG_DB_FAILURE);

        super.onPause();
     }

    @Override
    protected void onDestroy() {
        if (mAdManager != null){
            mAdManager.finish();
        }

        // The adapter owns the cursor, but the activity closes it here on destroy.
        mListAdapter.getCursor().close();
        super.onDestroy();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Called on each focus gain; the adapter decides whether a refresh is due.
            mListAdapter.refreshHistoryListIfNeeded();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row view itself is a ScanListItem, and the adapter handles the click.
        mListAdapter.onItemClick((ScanListItem)v);
    }

    /**
     * Dialogs are built on demand by id; unknown ids go to the base class.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_SHARE_MENU) {
            dialog = new ShareDialog(this);
        } else if (id == DIALOG_DB_FAILURE) {
            LanguageManager lManager = LanguageManager.getInstance(this);
            SLAlertDialog alert = new SLAlertDialog(this);
            dialog = alert;
            // Each string has an English fallback for when the language manager has no text for
            // the key.
            alert.setTitle(lManager.getString(R.string.title_DB_failure, "Database Failure"));
            alert.setMessage(lManager.getString(R.string.msg_DB_failure, "Please reopen this page."));
            alert.setNegativeButton(
                lManager.getString(R.string.cmd_ok, "OK"),
                null);
            // Closing the failure dialog in any way finishes the activity through the handler.
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    mHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hist_optionmenu, menu);
        return true;
    }

    /**
     * Only delete_all is handled here; any other item goes to the base class, whose result is
     * returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch(item.getItemId()) {
            case R.id.delete_all:
                mListAdapter.deleteAll();
                ret = true;
                break;
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The standard context menu is left empty; a custom dialog built from the adapter and the
        // menu info is shown instead.
        HistoryContextMenuDialog menuDialog =
            new HistoryContextMenuDialog(this, mListAdapter, menuInfo);
        menuDialog.show();
    }

    public void onEnteringScreenFromTitleBarPedal() {
        // Returning through the title bar pedal asks the adapter for a refresh, as onCreate does.
        mListAdapter.notifyRefresh();
    }

    /**
     * Posts database failures to the handler instead of showing the dialog directly.
     */
    private class MyDBListener implements ListDBManager.OnDBFailureListener {
        @Override
        public void onDBFailure() {
            mHandler.sendEmptyMessage(MSG_SHOW_DB_DIALOG);
        }
    }

    private class HistoryHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DB_DIALOG:
                    showDialog(DIALOG_DB_FAILURE);
                    break;
                case MSG_FINISH_ACTIVITY:
                    finish();
                    break;
                default:
                    break;
            }
        }
        /**
         * Called from onPause; clears both message types.
         */
        public void removePendingMessages() {
            removeMessages(MSG_SHOW_DB_DIALOG);
            removeMessages(MSG_FINISH_ACTIVITY);
        }
    }
}
