/*
 * Robolectric tests for MainActivity that fake the default display's supported modes, launch the
 * activity through its full setup lifecycle, and then inspect the window attributes and the
 * WebView's shadow. They check how a display mode is picked (the widest width up to 1920), which
 * URL gets loaded, the WebView settings and clients, the page's ability to close the app, how back
 * presses are forwarded, how media permission is granted, and how state is restored on recreation.
 */
package com.veltavo.dplay.dplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

import se.kanal5play.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected base URL, which already has a query string, so the size parameters are expected to
     * follow as "&width=…&height=…".
     */
    private static final String URL = "https://tv-app.example/?deviceType=android&ads=prod";

    /**
     * Only the id, width and height matter to these tests, so the refresh rate is fixed at 60.
     */
    private static Display.Mode mode(int id, int width, int height) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id)
                .setWidth(width).setHeight(height).setRefreshRate(60f).build();
    }

    /**
     * The modes must be registered before setup() runs, because the tests assert the chosen mode
     * right after launch.
     */
    private static ActivityController<MainActivity> start(Display.Mode... modes) {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void launchAppliesWidestModeUpTo1920AndLoadsPage() {
        // 3840 is over the 1920 limit and is skipped, and 1920 beats 1280, so mode 3 is expected,
        // giving a 1920x1080 window and URL.
        MainActivity activity =
                start(mode(1, 1280, 720), mode(2, 3840, 2160), mode(3, 1920, 1080)).get();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertEquals(3, params.preferredDisplayModeId);
        assertEquals(1920, params.width);
        assertEquals(1080, params.height);

        WebView view = activity.findViewById(R.id.webView);
        WebSettings settings = view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        ShadowWebView shadow = shadowOf(view);
        assertTrue(shadow.getWebViewClient() != null);
        assertTrue(shadow.getWebChromeClient() instanceof MediaPermissionChromeClient);
        // The background color is compared as a parsed ARGB int, not as the hex string.
        assertEquals(Color.parseColor("#262626"), shadow.getBackgroundColor());
        assertEquals(URL + "&width=1920&height=1080", shadow.getLastLoadedUrl());
    }

    @Test
    public void modePickRules() {
        // Equal widths: the first one wins.
        MainActivity activity = start(mode(1, 1280, 720), mode(2, 1280, 800)).get();
        assertEquals(1, activity.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(URL + "&width=1280&height=720", webView(activity).getLastLoadedUrl());

        // Every mode over 1920: window left alone, URL has no size.
        activity = start(mode(1, 2560, 1440), mode(2, 3840, 2160)).get();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Zero is the default preferredDisplayModeId, so it shows that no mode was requested when
        // every width is over 1920.
        assertEquals(0, params.preferredDisplayModeId);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(URL, webView(activity).getLastLoadedUrl());
    }

    @Test
    public void pageClosesApp() {
        MainActivity activity = start(mode(1, 1920, 1080)).get();
        ((MainActivity) webView(activity).getJavascriptInterface("Android")).closeApplication();
        // The object registered under the name "Android" is the activity itself, so a call from
        // the page finishes it directly.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsHandedToPage() {
        MainActivity activity = start(mode(1, 1920, 1080)).get();
        activity.onBackPressed();
        // Back is expected to run the page's androidBackPressed() handler instead of closing the
        // activity.
        assertEquals("androidBackPressed();", webView(activity).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mediaPermissionIsGranted() {
        MainActivity activity = start(mode(1, 1920, 1080)).get();
        // A one-element array lets the anonymous request record what grant() received, since
        // locals it captures must be effectively final.
        String[][] granted = new String[1][];
        webView(activity).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://tv-app.example/"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_PROTECTED_MEDIA_ID}; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { }
        });
        // Exactly the requested resource is expected to be granted, with no extra entries.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}, granted[0]);
    }

    @Test
    public void recreationRestoresStateWithoutLoading() {
        ActivityController<MainActivity> controller = start(mode(1, 1920, 1080));
        webView(controller.get()).pushEntryToHistory("https://tv-app.example/#/show");
        // If the recreated WebView reloaded the base URL, the last loaded URL would be URL, not
        // the pushed history entry.
        controller.recreate();
        assertEquals("https://tv-app.example/#/show", webView(controller.get()).getLastLoadedUrl());
    }
}
