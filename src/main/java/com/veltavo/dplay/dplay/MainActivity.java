/*
 * Hosts a web app in a WebView. It picks the widest display mode up to 1920 physical pixels,
 * applies that mode to the window and passes its size to the page as query parameters. Page script
 * reaches closeApplication through the "Android" bridge, and back presses are handed to the page's
 * androidBackPressed function. WebView state is saved and restored, so a recreated activity does
 * not reload the URL.
 */
package com.veltavo.dplay.dplay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.kanal5play.R;

public class MainActivity extends Activity {

    private WebView webView;
    private boolean debugEnabled = false;
    /**
     * Requests the mode by its id and sizes the window to that mode's physical pixel dimensions.
     */
    public void setDisplayMode(Display.Mode mode) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.preferredDisplayModeId = mode.getModeId();
        params.width = mode.getPhysicalWidth();
        params.height = mode.getPhysicalHeight();
        window.setAttributes(params);
    }

    /**
     * Page script calls this as Android.closeApplication; the annotation is what exposes it to
     * script.
     */
    @JavascriptInterface
    public void closeApplication() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Default back handling is replaced, so back never closes the activity here; only the page
        // calling closeApplication does.
        webView.evaluateJavascript("androidBackPressed();", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (debugEnabled) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            WebView.setWebContentsDebuggingEnabled(true);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Pick the widest supported display mode up to 1920 pixels
        Display.Mode[] modes = manager.getDefaultDisplay().getSupportedModes();
        Display.Mode bestMode = null;
        int bestWidth = 0;
        // Example: widths 1280, 3840, 1920 give 1280, then 3840 is skipped as over the cap, then
        // 1920 is taken and the loop stops. With equal widths, the first one wins.
        for (Display.Mode mode : modes) {
            int width = mode.getPhysicalWidth();
            if (width > bestWidth && width <= 1920) {
                bestMode = mode;
                bestWidth = width;
                if (width == 1920) {
                    break;
                }
            }
        }
        // If every mode is wider than 1920, the window keeps its mode and the URL gets no size
        // parameters.
        if (bestMode != null) {
            setDisplayMode(bestMode);
        }
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.addJavascriptInterface(this, "Android");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebChromeClient(new MediaPermissionChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.setBackgroundColor(Color.parseColor("#262626"));

        String url = "https://tv-app.example/?deviceType=android&ads=prod";

        if (bestMode != null) {
            url += "&width=" + bestMode.getPhysicalWidth()
                    + "&height=" + bestMode.getPhysicalHeight();
        }


        // On recreation, the restored history replaces loadUrl, so the freshly built URL goes
        // unused.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the WebView state in the bundle that onCreate hands to restoreState.
        webView.saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }
}
