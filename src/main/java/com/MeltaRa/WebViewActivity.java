/*
 * Hosts a WebView that shows either a URL passed as the intent's data or raw HTML passed as an
 * extra, with a toolbar for back, forward, refresh, open in browser, share and like. onCreate
 * reads the intent extras to set the display state, barcode value and share link, and these decide
 * which toolbar items and menu entries appear. MyWebViewClient drives the progress bar, navigation
 * buttons and title, and hands unsupported schemes and load errors to launchBrowserOnFailure,
 * which may ask first and then gives mOriginalUrl to another app and finishes. Results from the
 * like manager and the URL shortener are posted as messages to mHandler, which does the UI and
 * follow-up work. A page counts as a scan only after it has stayed loaded for
 * STABLE_LOAD_TIME_LIMIT.
 */
package com.MeltaRa;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.network.ResponseCacheHandler;
import com.MeltaRa.network.SLWebviewClient;
import com.MeltaRa.network.WebViewAPIManager;
import com.MeltaRa.network.util.SLLikeManager;
import com.MeltaRa.network.util.SLUrlShortnerListener;
import com.MeltaRa.network.util.SLUrlShortnerService;
import com.MeltaRa.sharing.ShareData;
import com.MeltaRa.sharing.ShareDialog;
import com.MeltaRa.sharing.ShareManager;
import com.MeltaRa.sharing.facebook.FacebookActivity;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;

public class WebViewActivity extends MainFlowActivity implements DownloadListener, View.OnClickListener, FacebookActivity {

    private static String TAG = "WebViewActivity";
    /**
     * Request code used when starting Survey from onKeyDown; onActivityResult finishes this
     * activity when that request comes back with WEB_VIEW_RESULT.
     */
    public static int WEB_VIEW_REQUEST = 1;
    public static int WEB_VIEW_RESULT = 2;

    /**
     * Values for mDisplayState read from KEY_PAGE_DISPLAYSTATE. INTERNAL hides the open-in-browser
     * button and adds no menu items, 1D picks the 1d scan counter and the "1D" event tag and keeps
     * the page title off the title bar, and every other value, INTERNAL included, is counted as
     * 2D.
     */
    public static int WEBVIEW_DISPLAY_STATE_INTERNAL = 0;
    public static int WEBVIEW_DISPLAY_STATE_1D = 1;
    public static int WEBVIEW_DISPLAY_STATE_2D = 2;

    /**
     * Intent extra keys read in onCreate; a non-null KEY_BARCODE_VALUE turns on liking and a
     * non-null KEY_PAGE_SHAREURL turns on sharing.
     */
    public static String KEY_PAGE_SHAREURL = "share_url";
    public static String KEY_PAGE_CONTENT = "pagecontent";
    public static String KEY_PAGE_DISPLAYSTATE = "page_displaystate";
    public static String KEY_PAGE_NAME = "pagename";
    public static String KEY_BARCODE_VALUE = "barcode_value";
    public static String KEY_PAGE_TITLE = "pagetitle";//special title for web view

    /**
     * Boolean extra; when it is present and true, onCreateOptionsMenu adds no items and
     * onPrepareOptionsMenu skips the superclass.
     */
    public static final String SDK_MODE = "isSDK";

    private TextView mLikeCountText;
    private ImageView mLikeBtn;
    private Context mContext;
    private boolean mPausing;

    /**
     * Which action, CURRENT_ACTION_LIKE or CURRENT_ACTION_SHARE, the next MSG_URLSHORTEN_DONE
     * should finish; set by MyShortUrlManager.shortenUrl before it starts any work.
     */
    private int mCurrentShortnerAction;

    public final int CURRENT_ACTION_LIKE = 1;
    public final int CURRENT_ACTION_SHARE = 0;
    /**
     * Menu item ids, followed by the errorType values for launchBrowserOnFailure:
     * OPEN_BROWSER_ERROR may show a confirmation dialog, and any other value opens the browser
     * directly.
     */
    private static final int MENU_OPEN_IN_BROWSER = 2;
    private static final int MENU_SHARE = 3;
    private static final int MENU_LIKE = 4;
    private static final int OPEN_BROWSER_ERROR = 11;
    private static final int OPEN_BROWSER_USER_INITIATED = 12;

    /**
     * -1 means the count has not been loaded yet; onResume requests it while it stays negative,
     * and a like made before it arrives sets it to 1.
     */
    private int mCurrentLikeCount = -1;

    private String mPageName;
    private String mPageTitle;
    private String mBarcodeValue;
    private boolean mIsSDK;

    /**
     * The what codes that mHandler handles; each is posted as an empty message.
     */
    private static final int MSG_STABLE_LOAD = 1;
    private static final int MSG_URLSHORTEN_DONE = 2;
    private static final int MSG_LIKE_DONE = 3;
    private static final int MSG_LIKE_COUNTLOADED = 4;

    private WebView mWebView;
    private ProgressBar progressBar;

    private SLLikeManager mLikeManager;

    /**
     * Set once MSG_STABLE_LOAD fires. While false, each onPageFinished schedules that message
     * again, and onPause finishes the activity unless there is back history.
     */
    private boolean didLoadStably = false;
    // If the page is loaded for more than this amount of time, we count the
    // load as "stable".
    private static final long STABLE_LOAD_TIME_LIMIT = 1000; // 1 sec

    private int mDisplayState;//0: internal, 1: 1d, 2: 2d

    /**
     * URL that launch_browser hands to an external app; taken from the intent data or, when that
     * is absent, from the first http(s) link followed in the page.
     */
    private String mOriginalUrl;

    private ShareData mCurrentShareData;

    private static final int DIALOG_SHARE_MENU = 300;

    private MenuItem mOpenInBrowserMenuItem;

    private ResponseCacheHandler mResponseCacheHandler;
    private SLPreferenceManager mPreferenceManager;

    /**
     * bShowSurveyScreenOnExit is set in onCreate when the survey config flag is on and the launch
     * count isn't -1. bShowWebviewRedirectBrowserDialog keeps the redirect dialog to one at a
     * time: it is cleared when the dialog shows and set again only by Cancel.
     */
    private boolean bShowSurveyScreenOnExit;
    private boolean bShowWebviewRedirectBrowserDialog;

    @Inject
    private SLFlurryManager mFlurryManager;

    private WebViewAPIManager mWebViewAPIManager;

    /**
     * Receives the messages that the asynchronous listeners post and performs their follow-up
     * here, reading the fields those listeners set, such as mCurrentLikeCount and the share link.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_STABLE_LOAD:
                // well loaded state, we can update our count now.
                didLoadStably = true;
                // The scan is recorded only when the message survives STABLE_LOAD_TIME_LIMIT
                // without an onPageStarted removing it.
                if (WEBVIEW_DISPLAY_STATE_1D == mDisplayState) {
                    getObveFenManager().register1dScan();
                } else {
                    getObveFenManager().register2dScan();
                }
                break;
            case MSG_URLSHORTEN_DONE:
                // By this point mCurrentShareData's link holds the short URL if shortening
                // succeeded, or is still the long one after an error.
                if (CURRENT_ACTION_LIKE == mCurrentShortnerAction) {
                    ShareManager.getInstance(mContext).like(mCurrentShareData.getLink());
                } else {
                    ShareDialog.setShareData(mCurrentShareData);
                    showDialog(DIALOG_SHARE_MENU);
                }
                break;
            case MSG_LIKE_DONE:
                mLikeBtn.setImageResource(R.drawable.bar_icon_like_liked);
                // An unknown count becomes 1, and a known one goes up by one: -1 gives 1, 0 gives
                // 1, 5 gives 6.
                mCurrentLikeCount = ((mCurrentLikeCount < 0) ? 1 : mCurrentLikeCount + 1);
                updateLikeCountUI();
                if (WEBVIEW_DISPLAY_STATE_1D == mDisplayState) {
                    mFlurryManager.logScanLikedEvent(mBarcodeValue, "1D");
                } else {
                    mFlurryManager.logScanLikedEvent(mBarcodeValue, "2D");
                }
                getObveFenManager().registerLike();

                // After a like, the link is shortened and posted through ShareManager when the
                // post-recommends preference is on and the user is logged in; otherwise a prompt
                // is offered, but only if it was never answered and no login happened before.
                if(isFacebookSupported()) {
                    //Check if "Post Recommends" is on or off
                    boolean isPostToFacebook = SLPreferenceManager.getInstance(mContext).getPostRecommendsIsOn();
                    if(isPostToFacebook && isFacebookUserLoggedIn()) {
                        mShortUrlManager.shortenUrl(CURRENT_ACTION_LIKE);
                    } else {
                        // Both buttons mark the prompt as answered, so once a button is tapped
                        // this dialog is not offered again; Allow also starts the shortening that
                        // leads to the post.
                        if(!mPreferenceManager.isFacebookLikePrompt() && !mPreferenceManager.didFacebookLoginOnce()) {
                            final SLAlertDialog dialog = new SLAlertDialog(mContext);
                            dialog.setTitle(LanguageManager.getExistingInstance().getString(R.string.title_fb_login_for_likes,"Post to Facebook"));
                            dialog.setMessage(LanguageManager.getExistingInstance().getString(R.string.msg_fb_login_for_likes,"Post your Likes to Facebook" ));
                            dialog.setNegativeButton(LanguageManager.getExistingInstance().getString(R.string.cmd_not_now,"Not Now"), new SLActionCallback() {
                                @Override
                                public void onClick(View view) {
                                    mPreferenceManager.setFacebookLikePrompt(true);
                                }
                            });
                            dialog.setPositiveButton(LanguageManager.getExistingInstance().getString(R.string.cmd_ok, "Allow"), new SLActionCallback() {
                                @Override
                                public void onClick(View v) {
                                    // Shortening ends in MSG_URLSHORTEN_DONE with
                                    // CURRENT_ACTION_LIKE, which makes the ShareManager like call.
                                    mShortUrlManager.shortenUrl(CURRENT_ACTION_LIKE);
                                    mPreferenceManager.setFacebookLikePrompt(true);
                                }
                            });
                            dialog.show();

                        }
                    }

                }
                break;

            case MSG_LIKE_COUNTLOADED:
                // Re-enables the like button, which onCreate disabled until the first count
                // arrives.
                updateLikeCountUI();
                if (!mLikeBtn.isEnabled()) {
                    mLikeBtn.setEnabled(true);
                }
                break;
            default:
                break;
            }
        };
    };

    @Override
    protected void onStop() {
        // Forwards the stop to the response cache handler created in onCreate, when newInstance
        // returned one.
        if (mResponseCacheHandler != null) {
            mResponseCacheHandler.onStop();
        }
        super.onStop();
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mPreferenceManager = SLPreferenceManager.getInstance(this);
        bShowWebviewRedirectBrowserDialog = true;
        setContentView(R.layout.webview_activity);
        // The layout holds two progress bars; the one that doesn't match the OS level is hidden,
        // and the other is kept in progressBar.
        if (AndroidVersionHelper.getAndroidVesion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressBar = (ProgressBar) findViewById(R.id.webview_activity_bar);
            progressBar.setVisibility(View.GONE);
            progressBar = (ProgressBar) findViewById(R.id.webview_activity_bar_ics);
        } else {
            progressBar = (ProgressBar) findViewById(R.id.webview_activity_bar_ics);
            progressBar.setVisibility(View.GONE);
            progressBar = (ProgressBar) findViewById(R.id.webview_activity_bar);
        }
        // Progress runs from 0 to 100; the page callbacks and setValue write into this range.
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);

        mWebViewAPIManager = WebViewAPIManager.newInstance();

        mWebView = (WebView) findViewById(R.id.webview_content);

        mWebView.setWebViewClient(new MyWebViewClient(this));

        // Passing true also removes cached files on disk, so each start fetches the page again.
        mWebView.clearCache(true);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.setDownloadListener(this);

        // newInstance may return null; then the settings above are all the WebView gets, and
        // loadUrlInWebview falls back to WebView.loadUrl.
        if(mWebViewAPIManager != null) {
            mWebViewAPIManager.setAdvancedSettings(this, mWebView);
            mWebViewAPIManager.setHardwareAcceleration(this);
        }

        mResponseCacheHandler = ResponseCacheHandler.newInstance(mContext);
        if (mResponseCacheHandler != null) {
            mResponseCacheHandler.onCreate(savedInstanceState);
        }

        // Defaults to 1; the survey check below only requires that it isn't -1.
        int appCount = mPreferenceManager.getAppLaunchCount(1);
        int surveyLaunchLimit = mPreferenceManager.getSurveyLaunchLimit(-1);
        // Counts the survey limit up from -1 when unset and stops at 5. onKeyDown shows the survey
        // only when the stored value is exactly 1. Traced from unset: the first open stores 0 and
        // the second stores 1, so the survey can appear on the back press during the second open.
        if (surveyLaunchLimit < 5) {
            mPreferenceManager.setSurveyLaunchLimit(++surveyLaunchLimit);
        }

        if (LanguageManager.isStringSetTrue(this, R.string.conf_survey_enabled) && appCount != -1) {
            bShowSurveyScreenOnExit = true;
        }

        mBackBtn = (ImageView) findViewById(R.id.icon_back);
        mBackBtn.setOnClickListener(this);
        // Both stay disabled until setNavigationButtons runs after the first page finishes.
        mBackBtn.setEnabled(false);
        mForwardBtn = (ImageView) findViewById(R.id.icon_forward);
        mForwardBtn.setOnClickListener(this);
        mForwardBtn.setEnabled(false);

        View refresh = findViewById(R.id.icon_refresh);
        refresh.setOnClickListener(this);

        View openBrowser = findViewById(R.id.icon_browser);
        openBrowser.setOnClickListener(this);

        mTitleText = (TextView) findViewById(R.id.webview_title_text);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        // mIsSDK stays false unless the extra is present and true.
        if (extras != null && extras.containsKey(SDK_MODE)) {
            boolean sdkMode = intent.getBooleanExtra(SDK_MODE, false);
            if (sdkMode) {
                mIsSDK = true;
            }
        }

        mDisplayState = intent.getIntExtra(KEY_PAGE_DISPLAYSTATE, WEBVIEW_DISPLAY_STATE_INTERNAL);
        mPageName = intent.getStringExtra(KEY_PAGE_NAME);
        // Internal pages hide the open-in-browser button and may carry a fixed title, and the page
        // named couponwallet also loses the whole bottom bar.
        if (WEBVIEW_DISPLAY_STATE_INTERNAL == mDisplayState) {
            openBrowser.setVisibility(View.GONE);
            mPageTitle = intent.getStringExtra(KEY_PAGE_TITLE);
            if (mPageName != null) {
                if (mPageName.equals("couponwallet")) {
                    findViewById(R.id.webview_bottombar).setVisibility(View.GONE);
                }
            }
        }
        mBarcodeValue = intent.getStringExtra(KEY_BARCODE_VALUE);

        mLikeBtn = (ImageView) findViewById(R.id.icon_like);
        mLikeCountText = (TextView) findViewById(R.id.txt_like_count);

        // Liking is offered only for a barcode. Without one the like manager stays null, and the
        // like click, the like menu item and updateLikeCountUI all check for that.
        if (mBarcodeValue != null) {

            mLikeBtn.setOnClickListener(this);

            // Success and a loaded count are posted to mHandler for the UI work; failure and error
            // only re-enable the button that onClick disabled.
            mLikeManager = new SLLikeManager(this, new SLLikeManager.LikeListener() {

                @Override
                public void onLikeSuccess() {
                    mHandler.sendEmptyMessage(MSG_LIKE_DONE);
                }

                @Override
                public void onLikeFailure() {
                    if (!mLikeBtn.isEnabled()) {
                        mLikeBtn.setEnabled(true);
                    }
                }

                @Override
                public void onLikeCountFinished(int newCount) {
                    mCurrentLikeCount = newCount;
                    mHandler.sendEmptyMessage(MSG_LIKE_COUNTLOADED);
                }

                @Override
                public void onError() {
                    try {
                        if (!mLikeBtn.isEnabled()) {
                            mLikeBtn.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Log.d("Error!", e.getMessage());
                    }
                }
            });
            // Stays disabled until MSG_LIKE_COUNTLOADED, which follows the count request made in
            // onResume.
            mLikeBtn.setEnabled(false);

        } else {
            mLikeManager = null;
            mLikeCountText.setVisibility(View.GONE);
            mLikeBtn.setVisibility(View.GONE);
            findViewById(R.id.topbar_like_sep).setVisibility(View.GONE);
        }

        // share setup
        String shareUrl = intent.getStringExtra(KEY_PAGE_SHAREURL);
        // Without a share link the share icon and its separator are hidden, and
        // onCreateOptionsMenu adds no share item.
        if (shareUrl != null) {
            mCurrentShareData = new ShareData();
            mCurrentShareData.setLink(shareUrl);
            mCurrentShareData.setAppPageName("webview");
        }

        mShortUrlManager = new MyShortUrlManager(this);

        if (mCurrentShareData == null) {
            findViewById(R.id.icon_share).setVisibility(View.GONE);
            findViewById(R.id.topbar_share_sep).setVisibility(View.GONE);
        } else {
            findViewById(R.id.icon_share).setOnClickListener(this);
        }

        // A data URI is loaded and becomes mOriginalUrl. Otherwise the KEY_PAGE_CONTENT HTML is
        // loaded with no URL, so the open-in-browser menu item stays disabled until a followed
        // http(s) link sets one.
        Uri uri = intent.getData();
        if (uri != null) {
            mOriginalUrl = uri.toString();
            loadUrlInWebview(mWebView, uri.toString());
        } else {
            String content = intent.getStringExtra(KEY_PAGE_CONTENT);
            // Color 0 is fully transparent, which lets the drawable show behind the HTML.
            mWebView.setBackgroundColor(0);
            mWebView.setBackgroundResource(R.drawable.bckg);//Make webview background transparent
            if (content != null) {
                mWebView.loadData(content, "text/html", "UTF-8");
            } else {
                Log.w(TAG, "Error: empty web view content!!!");
            }

        }

    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Tried in order. For an attachment, a plain ACTION_VIEW of the URL is tried first. For
        // anything else, or if that fails, ACTION_VIEW with the MIME type is tried. If that
        // throws, the plain view is tried again, and as a last resort launchBrowserOnFailure runs
        // and the activity finishes.
        if (contentDisposition == null || !contentDisposition.contains("attachment") || !launchIntent(url)) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(Uri.parse(url), mimetype);
            boolean success = false;
            try {
                startActivity(viewIntent);
            } catch (Exception e) {
                if (!success) {
                    success = launchIntent(url);
                }
                if (!success) {
                    launchBrowserOnFailure(mOriginalUrl, OPEN_BROWSER_ERROR);
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are ignored between onPause and onResume.
        if (mPausing) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A full-screen custom view, such as a video player, is torn down before the activity
            // finishes.
            if(mWebViewAPIManager != null && mWebViewAPIManager.isCustomViewOpen()) {
                mWebViewAPIManager.cleanUpVideoPlayer();
            }
            setResult(RESULT_OK);
            // The survey starts with WEB_VIEW_REQUEST just before this activity finishes, but only
            // when the counter stored in onCreate is exactly 1 and onCreate allowed it.
            int surveyLaunchLimit = mPreferenceManager.getSurveyLaunchLimit(-1);
            if (surveyLaunchLimit == 1) {
                if (bShowSurveyScreenOnExit) {
                    Intent surveyIntent = new Intent();
                    surveyIntent.setClass(this, Survey.class);
                    mPreferenceManager.setSurveyJustLaunched(true);
                    startActivityForResult(surveyIntent, WEB_VIEW_REQUEST);
                }
            }
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a page view on every resume, not just the first, for named pages.
        if (mPageName != null) {
            mFlurryManager.logPageView(mPageName);
        }
        mPausing = false;
        // resumes what onPause paused in the web view
        mWebView.onResume();
        if (mShortUrlManager != null) {
            mShortUrlManager.onResume();
        }
        // The count is fetched only while it is still unknown, so a return to the activity after
        // it loaded does not fetch it again.
        if (mLikeManager != null) {
            mLikeManager.resume();
            if (mCurrentLikeCount < 0 && mBarcodeValue != null) {
                mLikeManager.getLikeCount(mBarcodeValue);
            }
        }
    }

    @Override
    protected void onPause() {
        try {
            // WebView.onPause is called through reflection; any exception, such as the method not
            // being found, is logged and ignored.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
            Log.d("Webview", "Caught an exception when trying to pause the webview", e);
        }

        mPausing = true;
        if (!isFinishing()) {
            // We only do this if this activity is not
            // actually finishing.
            mWebView.stopLoading();
        }

        if (mShortUrlManager != null) {
            mShortUrlManager.onPause();
        }
        if (mLikeManager != null) {
            mLikeManager.pause();
        }

        // A page that never loaded stably and has no back history is abandoned on pause, so
        // leaving early closes the activity.
        if (mWebView == null || (!didLoadStably && !mWebView.canGoBack())) {
            finish();
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is added in SDK mode or for internal pages. Other states add open in browser,
        // plus share and like when their data exists.
        if (!mIsSDK) {
            if (WEBVIEW_DISPLAY_STATE_INTERNAL == mDisplayState) {
                mOpenInBrowserMenuItem = null;
            } else {
                // Kept so that onPrepareOptionsMenu can enable or disable it each time the menu
                // opens.
                mOpenInBrowserMenuItem = menu.add(Menu.NONE, MENU_OPEN_IN_BROWSER, 0, getStringResource(R.string.cmd_open_in_browser, "Open in Browser"));
                mOpenInBrowserMenuItem.setIcon(R.drawable.browser);

                if (mCurrentShareData != null) {
                    menu.add(Menu.NONE, MENU_SHARE, 0, getStringResource(R.string.cmd_share)).setIcon(R.drawable.menu_share);
                }

                if (mBarcodeValue != null) {
                    menu.add(Menu.NONE, MENU_LIKE, 0, getStringResource(R.string.cmd_like)).setIcon(R.drawable.menu_icon_like);
                }
            }
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids return false so the framework can handle them.
        switch (item.getItemId()) {
        case MENU_OPEN_IN_BROWSER:
            launchBrowserOnFailure(mOriginalUrl, OPEN_BROWSER_USER_INITIATED);
            break;
        case MENU_SHARE:
            mShortUrlManager.shortenUrl(CURRENT_ACTION_SHARE);
            break;
        // Unlike the toolbar button, the menu path does not disable mLikeBtn first.
        case MENU_LIKE:
            if (mLikeManager != null) {
                mLikeManager.like(mBarcodeValue);
            }
            break;
        default:
            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Just to hide the whole things when it's done...
        mWebView.setVisibility(View.GONE);
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (!mIsSDK) {
            if (mOpenInBrowserMenuItem != null) {
                // Disable the option if there isn't a URL to forward
                // to.
                mOpenInBrowserMenuItem.setEnabled(mOriginalUrl != null);
            }

            return super.onPrepareOptionsMenu(menu);
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes when the activity started with WEB_VIEW_REQUEST returns WEB_VIEW_RESULT.
        if (requestCode == WEB_VIEW_REQUEST && resultCode == WEB_VIEW_RESULT) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View button) {
        // Share and like both go through asynchronous paths: share through URL shortening and then
        // MSG_URLSHORTEN_DONE, like through the like manager and then MSG_LIKE_DONE.
        int buttonId = button.getId();
        if (buttonId == R.id.icon_share) {
            mShortUrlManager.shortenUrl(CURRENT_ACTION_SHARE);
        } else if (buttonId == R.id.icon_like) {
            // Disabled at once so a second tap can't send another like. Failure and error
            // re-enable it, and success alone leaves it disabled with the liked icon.
            mLikeBtn.setEnabled(false);
            if (mLikeManager != null) {
                mLikeManager.like(mBarcodeValue);
            }
        } else if (buttonId == R.id.icon_back) {
            mWebView.goBack();
        } else if (buttonId == R.id.icon_forward) {
            mWebView.goForward();
        } else if (buttonId == R.id.icon_refresh) {
            mWebView.reload();
        } else if (buttonId == R.id.icon_browser) {
            launchBrowserOnFailure(mOriginalUrl, OPEN_BROWSER_USER_INITIATED);
        }
    }

    /**
     * Helper function to update the forward and back buttons from the webview's history.
     * It's called when a page finishes loading.
     */
    private void setNavigationButtons() {
        // if can go back then enable the button else disable it
        if (mWebView.canGoBack()) {
            mBackBtn.setEnabled(true);
        } else {
            mBackBtn.setEnabled(false);
        }

        // if can go forward then enable the button else disable it
        if (mWebView.canGoForward()) {
            mForwardBtn.setEnabled(true);
        } else {
            mForwardBtn.setEnabled(false);
        }
    }

    /**
     * Shows the manager's formatted count only when it is positive; 0 and the unknown -1 both
     * leave the label blank.
     */
    private void updateLikeCountUI() {
        if (mLikeManager != null) {
            if (mCurrentLikeCount > 0) {
                mLikeCountText.setText(mLikeManager.getLikeCountDisplay(mCurrentLikeCount));
            } else {
                mLikeCountText.setText("");
            }
        }
    }

    /**
     * Returns false instead of throwing when no app can handle the URI, so callers can fall back.
     */
    private boolean launchIntent(String uri) {
        boolean success = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            WebViewActivity.this.startActivity(intent);
            success = true;
        } catch (Exception e) {
            // No application can handle this request
        }
        return success;
    }

    /**
     * Routes page events: progress, stable-load scheduling, title and history buttons, cached
     * asset loading, and fallbacks to external apps on errors.
     */
    private class MyWebViewClient extends SLWebviewClient {

        @SuppressWarnings("unused")
        private Context mContext;

        MyWebViewClient(Context context) {
            mContext = context;
        }

        @Override
        @TargetApi(11)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            /* The goal here is to load cached resources from the response cache if they are available */
            WebResourceResponse response = null;

            // Only requests to one fixed host whose URL contains .css, .png, .jpg or .js are
            // fetched here, and only when the cache handler reports the default response cache
            // present; everything else goes to the superclass.
            if (url.startsWith("http://1d.mobilecodes.example") &&
                    (url.contains(".css") || url.contains(".png") || url.contains(".jpg") || url.contains(".js")) &&
                    mResponseCacheHandler != null && mResponseCacheHandler.isResponseCacheDefaultPresent() ) {
                HttpURLConnection connection;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();

                    // setUseCaches(true) lets the installed response cache answer; identity
                    // encoding asks for an uncompressed body, so the stream can go to the WebView
                    // as is.
                    connection.setUseCaches(true);
                    connection.setRequestProperty("connection", "close");
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.addRequestProperty("sl_webview", "true");
                    connection.connect();

                    /* Default to UTF-8 if no response encoding found, UTF-8 typically works most of the time */
                    String contentSignature = connection.getContentType();
                    // Splits the Content-Type at the first semicolon: "text/css; charset=utf-8"
                    // gives mimeType "text/css" and, after "charset=" is stripped and the rest
                    // trimmed, encoding "utf-8". Without a semicolon the whole value is the MIME
                    // type and the encoding stays UTF-8.
                    int indexOfCharset = contentSignature.indexOf(";");
                    String mimeType = contentSignature;
                    String encoding = "UTF-8";
                    if (indexOfCharset >= 0) {
                        mimeType = contentSignature.substring(0, indexOfCharset);
                    }
                    if (indexOfCharset >= 0) {
                        encoding = contentSignature.substring(indexOfCharset + ";".length(), contentSignature.length());
                    }

                    /* Remove the charset string if present */
                    encoding = encoding.replaceAll("charset=", "").trim();

                   // If opening or reading the connection throws, response stays null, and the
                   // WebView then loads the request itself.
                   response = new WebResourceResponse(mimeType, encoding, connection.getInputStream());
               }catch (MalformedURLException e) {
                   e.printStackTrace();
               } catch (IOException e) {
                   e.printStackTrace();
               }
            }
            else {
                response = super.shouldInterceptRequest(view, url);
            }

            return response;
       }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true means this client handled the URL. While paused, or for a null URL,
            // false is returned and the WebView loads it.
            boolean hookedUrl = false;
            if (mPausing) {
                return hookedUrl;
            }
            if (url != null) {
                if (url.startsWith("meltara://")) {
                    hookedUrl = true;
                } else if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
                    if (null == mOriginalUrl) {
                        mOriginalUrl = url;
                    }
                    loadUrlInWebview(view, url);
                    hookedUrl = true;
                } else {
                    if (!launchIntent(url)) {
                        launchBrowserOnFailure(mOriginalUrl, OPEN_BROWSER_ERROR);
                    }
                    hookedUrl = true;
                }
            }
            return hookedUrl;

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(100);
            super.onPageFinished(view, url);

            // Each finish schedules the stable-load message and each onPageStarted removes it, so
            // only a page that stays finished for a full second counts; once it has fired, nothing
            // is scheduled again.
            if (!didLoadStably)
                // Schedule the stable load event
                mHandler.sendEmptyMessageDelayed(MSG_STABLE_LOAD, STABLE_LOAD_TIME_LIMIT);

            // WebView may have updated its navigation history, refresh buttons
            setNavigationButtons();
            // A fixed title from the intent wins. Otherwise the page title is shown, except in 1D
            // state, where the title text is left unchanged.
            if (mPageTitle != null) {
                mTitleText.setText(mPageTitle);
            } else {
                if (WEBVIEW_DISPLAY_STATE_1D != mDisplayState)
                    mTitleText.setText(view.getTitle());
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            // Cancel any currently queued stable load event
            mHandler.removeMessages(MSG_STABLE_LOAD);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            mWebView.refreshDrawableState();
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // After the default handling, every HTTP auth request, like every SSL error, goes to
            // launchBrowserOnFailure with the page's current URL.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            launchBrowserOnFailure(view.getUrl(), OPEN_BROWSER_ERROR);
        }

        @TargetApi(11)
        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            launchBrowserOnFailure(view.getUrl(), OPEN_BROWSER_ERROR);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Bad URL and host lookup errors only show a toast. SSL handshake, scheme,
            // authentication and unknown errors first try an external app for the failing URL,
            // then the browser fallback. Other codes are ignored.
            switch (errorCode) {
            case ERROR_BAD_URL:
            case ERROR_HOST_LOOKUP:
                Toast.makeText(mContext, LanguageManager.getExistingInstance().getString(R.string.msg_uri_unsupported,"URI not Supported"), Toast.LENGTH_SHORT).show();
                break;
            case ERROR_FAILED_SSL_HANDSHAKE:
            case ERROR_UNSUPPORTED_SCHEME:
            case ERROR_AUTHENTICATION:
            case ERROR_UNSUPPORTED_AUTH_SCHEME:
            case ERROR_UNKNOWN:
                if (!launchIntent(failingUrl)) {
                    launchBrowserOnFailure(mOriginalUrl, OPEN_BROWSER_ERROR);
                }

            default:

                break;
            }
        }
    }

    /**
     * For OPEN_BROWSER_ERROR, the browser opens straight away once the saved preference is on;
     * otherwise one confirmation dialog is shown at a time. Any other type skips the dialog. The
     * uri argument only goes into the logged event, and launch_browser always opens mOriginalUrl.
     */
    public void launchBrowserOnFailure(String uri, int errorType) {
        if (errorType == OPEN_BROWSER_ERROR) {
            if (mPreferenceManager.getWebviewErrorBrowserRedirectDialogIsOn()) {
                launch_browser();
            } else if (bShowWebviewRedirectBrowserDialog){
                // Cleared while the dialog is up so further errors don't stack dialogs. Cancel
                // sets it back so the next error can ask again, and OK leaves it cleared, but
                // launch_browser finishes the activity then anyway.
                bShowWebviewRedirectBrowserDialog = false;
                View checkBoxView = View.inflate(this, R.layout.checkbox, null);
                final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
                // Starts checked, and every change is saved at once; both buttons save its final
                // state too, so confirming with the box still checked makes later errors skip the
                // dialog.
                checkBox.setChecked(true);
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mPreferenceManager.setWebviewErrorBrowserRedirectDialogIsOn(isChecked);
                    }
                });
                checkBox.setText(LanguageManager.getExistingInstance().getString(R.string.msg_webview_dialog_show_again, "Do not show again."));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(LanguageManager.getExistingInstance().getString(R.string.txt_webview_error_message,"Launching this content in another application to provide you with the best experience. Click the back button to return to the MeltaRa app"))
                        .setView(checkBoxView)
                        .setCancelable(false)
                        .setPositiveButton(LanguageManager.getExistingInstance().getString(R.string.cmd_ok,"OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mPreferenceManager.setWebviewErrorBrowserRedirectDialogIsOn(checkBox.isChecked());
                                launch_browser();
                            }
                        })
                        .setNegativeButton(LanguageManager.getExistingInstance().getString(R.string.cmd_cancel,"Cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                bShowWebviewRedirectBrowserDialog = true;
                                mPreferenceManager.setWebviewErrorBrowserRedirectDialogIsOn(checkBox.isChecked());
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // Logged when the dialog is shown, before the user picks a button.
                mFlurryManager.logEvent("webview_error_recovered", "code_url", uri);
            }
        } else {
            launch_browser();
        }
    }

    /**
     * Opens mOriginalUrl in whichever app handles it, shows a toast if none does, and finishes
     * this activity in both cases.
     */
    void launch_browser() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mOriginalUrl));
            WebViewActivity.this.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(mContext, LanguageManager.getExistingInstance().getString(R.string.msg_uri_unsupported,"URI not Supported"), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    public String getOriginalUrl() {
        return mOriginalUrl;
    }

    /**
     * Shortens the share link at most once per activity. After a success the short URL is cached,
     * and later requests post MSG_URLSHORTEN_DONE at once. After an error nothing is cached, so
     * the next request tries again with the long link.
     */
    private class MyShortUrlManager implements SLUrlShortnerListener {

        String iShortShareUrl;

        Context iContext;

        SLUrlShortnerService iShortenerService;

        MyShortUrlManager(Context context) {
            iContext = context;
        }

        boolean isUrlShortned() {
            return iShortShareUrl != null;
        }

        /**
         * The action is recorded first because MSG_URLSHORTEN_DONE reads mCurrentShortnerAction to
         * choose between like and share. The service is created on first use and reused after
         * that.
         */
        void shortenUrl(int action) {
            mCurrentShortnerAction = action;
            if (!isUrlShortned()) {
                if (iShortenerService == null) {
                    iShortenerService = new SLUrlShortnerService(iContext, this);
                }
                iShortenerService.shortenUrl(mCurrentShareData.getLink());

            } else {
                mHandler.sendEmptyMessage(MSG_URLSHORTEN_DONE);
            }
        }

        @Override
        public void onUrlShortnerStarted(String longUrl) {

        }

        @Override
        public void onUrlShortnerSuccess(String longUrl, String shortUrl) {
            iShortShareUrl = shortUrl;
            // Replaces the share link with the short form, so share and like both use it from now
            // on.
            mCurrentShareData.setLink(iShortShareUrl);
            mHandler.sendEmptyMessage(MSG_URLSHORTEN_DONE);

        }

        @Override
        public void onUrlShortnerError(String longUrl, Exception exception) {
            // we can't shorten the URL, it happens
            mHandler.sendEmptyMessage(MSG_URLSHORTEN_DONE);
        }

        /**
         * Forwarded from the activity's lifecycle; nothing happens until the service has been
         * created.
         */
        public void onPause() {
            if (iShortenerService != null) {
                iShortenerService.onPause();
            }
        }

        public void onResume() {
            if (iShortenerService != null) {
                iShortenerService.onResume();
            }
        }
    }

    private MyShortUrlManager mShortUrlManager;
    private ImageView mBackBtn;
    private ImageView mForwardBtn;
    private TextView mTitleText;

    /**
     * Delegates to the API manager when onCreate managed to create one; otherwise loads directly.
     */
    private void loadUrlInWebview(WebView webview, String url) {
        if(mWebViewAPIManager != null) {
            mWebViewAPIManager.loadUrlInWebview(webview, url);
        } else {
            webview.loadUrl(url);
        }
    }

    /**
     * Asks whether to open content that can't be shown here in another app. OK takes the error
     * path of launchBrowserOnFailure, so the saved redirect preference and its dialog still apply;
     * Cancel leaves the page as it is.
     */
    public void onUnsupportedCustomView () {
        final SLAlertDialog dialog = new SLAlertDialog(mContext);
        dialog.setTitle(LanguageManager.getExistingInstance().getString(R.string.title_unsupportedview,"Unsupported"));
        dialog.setMessage(LanguageManager.getExistingInstance().getString(R.string.msg_unsupportedview,"Unable to open content. Please select \"OK\" to view content in browser."));
        dialog.setPositiveButton(
                LanguageManager.getExistingInstance().getString(R.string.cmd_ok,"OK"), new SLActionCallback() {
                    @Override
                    public void onClick(View v) {
                        launchBrowserOnFailure(mOriginalUrl, OPEN_BROWSER_ERROR);
                    }
                }
        );
        dialog.setNegativeButton(
                LanguageManager.getExistingInstance().getString(R.string.cmd_cancel,"Cancel"), new SLActionCallback() {
                    @Override
                    public void onClick(View v) {
                        // do nothing
                    }
                }
        );
        dialog.show();
    };

    /**
     * Expects a value from 0 to 100, the maximum set in onCreate.
     */
    public void setValue(int progress) {
        this.progressBar.setProgress(progress);
    }
    
    @Override
  	protected Dialog onCreateDialog(int id) {
  		// Builds the share dialog that showDialog(DIALOG_SHARE_MENU) asks for; mHandler passes its
  		// data through ShareDialog.setShareData just before.
  		if (id == DIALOG_SHARE_MENU) {
  			return new ShareDialog(this);
  		}
  		return super.onCreateDialog(id);
  	}
}
