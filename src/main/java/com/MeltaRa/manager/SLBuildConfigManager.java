/*
 * Reads build-time feature switches from string resources once and exposes them as flags for the
 * rest of the app. init must run before any getter: until then every flag is false, adValue is 0
 * and both URLs are null. The dependency injector builds the class through the protected
 * constructor, after which init has to be called separately; the deprecated getInstance path runs
 * init inside its constructor. Only the Ixvebex flag can be changed after init.
 */
package com.MeltaRa.manager;

import android.content.Context;
import android.os.Build;

import com.MeltaRa.R;
import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.language.LanguageManager;
import com.google.inject.Singleton;

@Singleton
public class SLBuildConfigManager {

	private final static int BROWSER_PROMPT_DISABLE = -1;
	private final static int BROWSER_PROMPT_OFF = 0;
	private final static int BROWSER_PROMPT_ON = 1;

	public static final int ADS_DISABLE = 0;
	public static final int ADS_ENABLED_MILLENIAL = 1;
	public static final int ADS_ENABLED_AMOBEE = 2;

	// singleton instance
	private static SLBuildConfigManager mInstance = null;

	/**
	 * Makes init run its body once per instance; later calls, even with another Context, keep the
	 * values read the first time.
	 */
	private boolean isInitialized = false;

	private boolean webPromptEnabled;
	/**
	 * True only when the prompt is enabled and the resource held 1; always false when
	 * webPromptEnabled is false.
	 */
	private boolean webPromptDefaultOn;
	private boolean showScannerTarget;
	private boolean kiipEnabled;
	private boolean manualSearchEnabled;
	private boolean liveFeedEnabled;
	private boolean createCodeEnabled;
	private boolean hubItemTextCaps;
	private boolean toolbarMessagesButtonEnabled;
	private boolean toolbarMessagesBadgeEnabled;
	private boolean printCodeEnabled;
	private boolean couponWalletEnabled;
	/**
	 * Stays null unless the wallet resource holds something other than -1.
	 */
	private String couponWalletUrl;
	private String epsonlearnMoreUrl;

    // Ixvebex enable/disable flag
    private boolean isIxvebexEnabled;
    /**
     * Holds one of the ADS_ constants; stays 0 (ADS_DISABLE) when the resource is missing or not a
     * number.
     */
    private int adValue;

	protected SLBuildConfigManager() {
	}

	@Deprecated
	private SLBuildConfigManager(Context appContext) {
		init(appContext);
	}

	public void init(Context appContext) {
		if (!isInitialized) {
			// Starts as disabled, so a missing resource or a non-numeric value, both caught below,
			// turns the prompt off.
			int webBrowserSetting = BROWSER_PROMPT_DISABLE;
			try {
				webBrowserSetting = Integer.parseInt(appContext.getResources().getString(R.string.conf_weburl_prompt));

				// Any other number also disables: "2" gives -1 and both prompt flags false, while
				// "0" enables the prompt with its default off.
				if (webBrowserSetting != BROWSER_PROMPT_ON && webBrowserSetting != BROWSER_PROMPT_OFF) {
					webBrowserSetting = BROWSER_PROMPT_DISABLE;
				}
			} catch (Exception e) {
				// do nothing for now
			}

			if (webBrowserSetting == BROWSER_PROMPT_DISABLE) {
				webPromptEnabled = false;
				webPromptDefaultOn = false;
			} else {
				webPromptEnabled = true;
				webPromptDefaultOn = (webBrowserSetting == BROWSER_PROMPT_ON);
			}

			LanguageManager lmanager = LanguageManager.getInstance(appContext);

			showScannerTarget = lmanager.isStringSetTrue(R.string.conf_scanner_target_enabled);
			kiipEnabled = lmanager.isStringSetTrue(R.string.conf_kiip_enabled);
			manualSearchEnabled = lmanager.isStringSetTrue(R.string.conf_search_enabled);
			liveFeedEnabled = lmanager.isStringSetTrue(R.string.conf_livefeed_enabled);
			createCodeEnabled = lmanager.isStringSetTrue(R.string.conf_createcode_enabled);
			printCodeEnabled = lmanager.isStringSetTrue(R.string.conf_print_code_enabled);
			hubItemTextCaps = lmanager.isStringSetTrue(R.string.conf_hubitem_text_caps);
			toolbarMessagesButtonEnabled = false;
			toolbarMessagesBadgeEnabled = false;
			isIxvebexEnabled = lmanager.isStringSetTrue(R.string.conf_ixvebex_enabled);

			epsonlearnMoreUrl = lmanager.getString(R.string.conf_epson_learn_more_url, "http://redirect.viglink.com?key=YOUR_VIGLINK_KEY&u=http%3A%2F%2Fwww.epson.com");

			String couponWalletParam = lmanager.getString(R.string.conf_app_wallet_url, "-1");
			// -1, whether stored in the resource or passed as the default above, disables the
			// wallet; any other string is kept as the wallet URL.
			if ("-1".equalsIgnoreCase(couponWalletParam)) {
				couponWalletEnabled = false;
			} else {
				couponWalletEnabled = true;
				couponWalletUrl = couponWalletParam;

			}
			try {
				// Out-of-range numbers map to ADS_DISABLE, e.g. "2" gives ADS_ENABLED_AMOBEE but
				// "5" gives ADS_DISABLE; a non-numeric value throws and leaves adValue as it was.
				int adSetting = Integer.parseInt(appContext.getResources().getString(R.string.conf_ad_enabled));
				switch (adSetting) {
					case ADS_DISABLE:
						adValue = ADS_DISABLE;
						break;
					case ADS_ENABLED_MILLENIAL:
						adValue = ADS_ENABLED_MILLENIAL;
						break;
					case ADS_ENABLED_AMOBEE:
						adValue = ADS_ENABLED_AMOBEE;
						break;
					default:
						adValue = ADS_DISABLE;
						break;
				}
			} catch (Exception e) {
				// do nothing for now
			}
			// Set even when a parse failed, so init never retries.
			isInitialized = true;
		}
	}

	/**
	 * Lazily builds one shared instance through the private constructor, which runs init;
	 * synchronized so concurrent first calls get the same object.
	 */
	@Deprecated
	synchronized public static SLBuildConfigManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SLBuildConfigManager(context);
		}
		return mInstance;
	}

	public boolean isWebPromptEnabled() {
		return webPromptEnabled;
	}

	public boolean isWebPromptDefaultOn() {
		return webPromptDefaultOn;
	}

	public boolean isShowScannerTarget() {
		return showScannerTarget;
	}

	public boolean isKiipEnabled() {
		return kiipEnabled;
	}

	public boolean isManualSearchEnabled() {
		return manualSearchEnabled;
	}

	public boolean isLiveFeedEnabled() {
		return liveFeedEnabled;
	}

	public boolean isCreateCodeEnabled() {
		return createCodeEnabled;
	}

	public boolean isHubItemTextCaps() {
		return hubItemTextCaps;
	}

	public boolean isPrintCodeEnabled() {
		// Below API level 8 this returns false whatever the resource says.
		if (AndroidVersionHelper.getAndroidVesion() < Build.VERSION_CODES.FROYO) {
			return false;
		}
		return printCodeEnabled;
	}

    public boolean isIxvebexEnabled() {
        return isIxvebexEnabled;
    }

    /**
     * Overrides the value read by init; a later init call does not reset it because init runs only
     * once.
     */
    public void setIxvebexEnabled(boolean isIxvebexEnabled) {
        this.isIxvebexEnabled = isIxvebexEnabled;
    }

	public int getAdValue() {
		return adValue;
	}

	public boolean isCouponWalletEnabled() {
		return couponWalletEnabled;
	}

	public String getCouponWalletUrl() {
		return couponWalletUrl;
	}

	public String getEpsonlearnMoreUrl() {
		return epsonlearnMoreUrl;
	}
}
