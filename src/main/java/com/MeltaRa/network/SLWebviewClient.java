package com.MeltaRa.network;

import android.webkit.WebViewClient;

/**
 * Common base of the app's web view clients; the in-app browser builds on it.
 */
public class SLWebviewClient extends WebViewClient {
}
