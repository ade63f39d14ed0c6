/*
 * Shows one of three help pages, chosen by a string intent extra, as a mix of WebViews and
 * TextViews. onCreate uses the extra to pick the layout, and onResume uses it again to fill that
 * layout's views with text in the current language. Each page filler creates one HTMLBuilder and
 * reuses it for several WebViews, clearing its content between them. The features page adds
 * sections only for features the build configuration enables.
 */
package com.MeltaRa;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;

import javax.inject.Inject;

public class Help extends MainFlowActivity {
    /**
     * Intent extra key whose value should be one of the three HELP_ constants below; any other
     * value falls back to the FAQ page.
     */
    public static final String KEY_HELP_TYPE = "type";
    public static final String HELP_FEATURES = "help_features";
    public static final String HELP_FAQ = "help_faq";
    public static final String HELP_TROUBLE = "help_trouble";
    private SLBuildConfigManager mBuildConfigManager;
    @Inject private SLFlurryManager mFlurryManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String type = getIntent().getStringExtra(KEY_HELP_TYPE);
        super.onCreate(savedInstanceState);

        mBuildConfigManager = SLBuildConfigManager.getInstance(this);

        // updateHelpViewLang repeats this dispatch; both must map each type to the same page, or
        // the filler looks up views that are not in the layout.
        if (type.equals(HELP_FAQ)) {
            setContentView(R.layout.help_faq);
        } else if (type.equals(HELP_FEATURES)) {
            setContentView(R.layout.help_features);
        } else if (type.equals(HELP_TROUBLE)) {
            setContentView(R.layout.help_troubles);
        } else {
            setContentView(R.layout.help_faq);
        }
    }

    protected void onResume() {
        super.onResume();
        mFlurryManager.logPageView("help");
        // Text is rebuilt on every resume rather than once in onCreate, so strings follow the
        // language current at that moment.
        updateHelpViewLang();
    }

    private void updateHelpViewLang() {
        String type = getIntent().getStringExtra(KEY_HELP_TYPE);
        if (type.equals(HELP_FAQ)) {
            updateLangFAQ();
        } else if (type.equals(HELP_FEATURES)) {
            updateLangFeatures();
        } else if (type.equals(HELP_TROUBLE)) {
            updateLangTroubles();
        } else {
            updateLangFAQ();
        }
    }
    /**
     * FAQ page: two troubleshooting blocks, the list of supported code types, then two
     * question-and-answer blocks.
     */
    private void updateLangFAQ() {
        HTMLBuilder html = new HTMLBuilder(this);

        html.appendBoldParagraph(R.string.screen_features__not_scanning);
        html.appendNormalParagraph(R.string.screen_trb_noscan2);
        html.appendNormalParagraph(R.string.screen_trb_ensure);
        updateWebView(R.id.helpfaqnotscan1, html.toHTMLString());

        // Clearing keeps the header with its colors and direction, so the next WebView starts from
        // an empty body.
        html.clearContent();
        html.appendNormalParagraph(R.string.screen_trb_supported);
        updateWebView(R.id.helpfaqnotscan2, html.toHTMLString());

        // The code type labels are plain TextViews, not HTML.
        updateTextViewText(R.id.helpintroez, R.string.ez);
        updateTextViewText(R.id.helpintrodm, R.string.dm);
        updateTextViewText(R.id.helpintroqr, R.string.qr);
        updateTextViewText(R.id.helpintroupc, R.string.upc);
        updateTextViewText(R.id.helpintroupcnote, R.string.autofocus_only);

        html.clearContent();
        html.appendNormalParagraph(R.string.screen_trb_confirm);
        html.appendNormalParagraph(R.string.screen_faq_autofocus);
        html.appendBoldParagraph(R.string.screen_trb_action_notsupported);
        html.appendNormalParagraph(R.string.screen_trb_2scodes);
        html.appendBoldParagraph(R.string.screen_faq_data_conn);
        html.appendNormalParagraph(R.string.screen_faq_data_conn_yes);
        html.appendBoldParagraph(R.string.screen_faq_own_codes);
        // Text, then the link string as a clickable link, then more text, separated by line
        // breaks.
        html.appendNormalParagraphWithLink(getStringResource(R.string.screen_faq_own_yes1)
				, getStringResource(R.string.screen_faq_own_link)
				, getStringResource(R.string.screen_faq_own_yes2));
        updateWebView(R.id.helpfaqcontent, html.toHTMLString());

        html.clearContent();
        html.appendBoldParagraph(R.string.screen_faq_charges);
        html.appendNormalParagraph(R.string.screen_faq_charges2);
        html.appendBoldParagraph(R.string.screen_faq_personal);
        html.appendNormalParagraph(R.string.screen_faq_personal_no);
        html.appendBoldParagraph(R.string.screen_faq_save);
        html.appendNormalParagraph(R.string.screen_faq_save_yes);
        html.appendBoldParagraph(R.string.screen_faq_sound_off);
        html.appendNormalParagraph(R.string.screen_faq_sound_yes);
        updateWebView(R.id.helpfaqcontent2, html.toHTMLString());
    }

    private void updateLangFeatures() {
        HTMLBuilder html = new HTMLBuilder(this);

        html.appendBoldParagraph(R.string.screen_features_myscans);
        html.appendNormalParagraph(R.string.screen_features_myscans2);
        html.appendBoldParagraph(R.string.screen_features_deletescans);
        html.appendNormalParagraph(R.string.screen_features_delete2);
        // Each optional feature adds its heading and description only when the build configuration
        // turns it on.
        if(mBuildConfigManager.isLiveFeedEnabled()) {
            html.appendBoldParagraph(R.string.screen_features_livefeed);
            html.appendNormalParagraph(R.string.screen_features_livefeed3);
        }
        if(mBuildConfigManager.isCreateCodeEnabled()) {
            html.appendBoldParagraph(R.string.screen_features_mycodes);
            html.appendNormalParagraph(R.string.screen_features_mycodes2);
        }
        if(mBuildConfigManager.isShowScannerTarget()) {
            html.appendBoldParagraph(R.string.screen_features_customscanner);
            html.appendNormalParagraph(R.string.screen_features_customscanner3);
        }
        html.appendBoldParagraph(R.string.screen_features_othersettings);
        html.appendNormalParagraph(R.string.screen_features_sound);
        // The web prompt setting adds a line inside the other-settings section, not a section of
        // its own.
        if(mBuildConfigManager.isWebPromptEnabled()) {
            html.appendNormalParagraph(R.string.screen_features_weburlprompt);
        }
        html.appendNormalParagraph(R.string.screen_features_launchscreen);
        html.appendBoldParagraph(R.string.screen_features_about);
        html.appendNormalParagraph(R.string.screen_features_about2);
        updateWebView(R.id.helpfeaturescontent, html.toHTMLString());
    }

    /**
     * Same shape as the first FAQ blocks but with this layout's WebView ids and a closing block
     * about slow scans on poor connections.
     */
    private void updateLangTroubles() {
        HTMLBuilder html = new HTMLBuilder(this);

        html.appendBoldParagraph(R.string.screen_trb_noscan);
        html.appendNormalParagraph(R.string.screen_trb_noscan2);
        html.appendNormalParagraph(R.string.screen_trb_ensure);
        updateWebView(R.id.helptrbsl, html.toHTMLString());

        html.clearContent();
        html.appendNormalParagraph(R.string.screen_trb_supported);
        updateWebView(R.id.helptrbs2, html.toHTMLString());

        updateTextViewText(R.id.helpintroez, R.string.ez);
        updateTextViewText(R.id.helpintrodm, R.string.dm);
        updateTextViewText(R.id.helpintroqr, R.string.qr);
        updateTextViewText(R.id.helpintroupc, R.string.upc);
        updateTextViewText(R.id.helpintroupcnote, R.string.autofocus_only);

        html.clearContent();
        html.appendNormalParagraph(R.string.screen_trb_confirm);
        html.appendNormalParagraph(R.string.screen_faq_autofocus);
        html.appendBoldParagraph(R.string.screen_trb_action_notsupported);
        html.appendNormalParagraph(R.string.screen_trb_2scodes);
        html.appendBoldParagraph(R.string.screen_trb_long_time);
        html.appendNormalParagraph(R.string.screen_trb_bad_connection);
        updateWebView(R.id.helptrbs3, html.toHTMLString());
    }

    /**
     * findViewById returns null when the id is not in the current layout; such labels are skipped.
     */
    private void updateTextViewText(int id, int key) {
    	TextView txtview = (TextView)findViewById(id);
        if (txtview != null) {
            txtview.setText(getStringResource(key));
        }
    }

    /**
     * Unlike updateTextViewText, this expects the WebView to be present in the layout.
     */
    private void updateWebView(int resid, String contentString){
    	WebView webview = (WebView)findViewById(resid);
    	// Color 0 is fully transparent, so the activity background shows behind the page.
    	webview.setBackgroundColor(0);
        // Loaded with a null base URL as UTF-8 HTML; no history URL is recorded.
        webview.loadDataWithBaseURL(null, contentString,"text/html", "utf-8", null);
        // The default font size comes from an integer resource, so it can vary with device
        // configuration.
        webview.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.webview_default_font_points));
    }
}
