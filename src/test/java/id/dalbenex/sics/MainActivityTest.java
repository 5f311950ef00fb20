/*
 * Robolectric tests drive MainActivity through its overlays. Each test sets the shadow network
 * state and starts the activity. It then calls the WebView clients or taps overlay buttons, and
 * checks the loaded URL, the number of overlays showing, the stored token or whether the activity
 * is finishing. Overlays are PopupWindows reached through the application shadow. Taps advance the
 * main looper by 1.5 seconds so that scheduled work finishes before the asserts. Handler and Prefs
 * singletons are reset by reflection before each test.
 */
package id.dalbenex.sics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManagerGlobal;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import id.dalbenex.sics.activities.main.MainActivity;
import id.dalbenex.sics.app.Prefs;
import id.dalbenex.sics.utils.handlers.ErrorHandler;
import id.dalbenex.sics.utils.handlers.ExitHandler;
import id.dalbenex.sics.utils.handlers.FileChooserHandler;
import id.dalbenex.sics.utils.networks.NetworkCallback;
import id.dalbenex.sics.utils.networks.NetworkHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must equal MainActivity's private home URL, since loaded URLs are compared against it.
     */
    static final String HOME = "https://203.0.113.1/home";

    private MainActivity activity;
    private WebView webView;

    // The singletons keep the first activity they were given; each test starts its own.
    @Before
    public void resetSingletons() throws Exception {
        // Each listed class needs a static field named mInstance, or getDeclaredField throws and
        // setup fails; nulling it makes the next with() call build an instance for the new
        // activity.
        for (Class<?> type : new Class<?>[]{NetworkHelper.class, ErrorHandler.class, ExitHandler.class, FileChooserHandler.class, Prefs.class}) {
            Field field = type.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Package-visible and static so NotificationTest can start the activity from a notification's
     * intent; setup runs create, start and resume, and idling runs the tasks posted during
     * startup.
     */
    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ShadowWebView startWeb(Intent intent) {
        activity = start(intent);
        webView = activity.findViewById(R.id.webview);
        return shadowOf(webView);
    }

    /**
     * Returns the most recently shown popup, even after it has been dismissed.
     */
    private static PopupWindow overlay() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Clicks the view with this id inside the latest overlay, then advances time by 1.5 seconds.
     */
    private static void tap(int id) {
        overlay().getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /**
     * Counts the attached windows whose root name starts with PopupWindow; dismissed overlays drop
     * out of this count, unlike the result of overlay().
     */
    private static int overlaysShowing() {
        int count = 0;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            if (name.startsWith("PopupWindow")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Null active network info means offline; online is a connected Wi-Fi network.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void startOnlineLoadsHome() {
        setOnline(true);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("id.dalbenex.sics");
        // Also checks that the manifest's launcher entry resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(HOME, startWeb(launcher).getLastLoadedUrl());
        assertEquals(0, overlaysShowing());
    }

    @Test
    public void offlineOverlayRetriesUntilOnline() {
        setOnline(false);
        ShadowWebView web = startWeb(new Intent(Intent.ACTION_MAIN));
        // Lets the network check finish so its overlay is attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, overlaysShowing());
        TextView text = overlay().getContentView().findViewById(R.id.text_error);
        assertEquals(activity.getString(R.string.text_no_connection), text.getText().toString());

        // Retry while still offline keeps the one overlay and loads nothing.
        tap(R.id.btn_retry);
        assertEquals(1, overlaysShowing());
        assertNull(web.getLastLoadedUrl());

        setOnline(true);
        // Once online, Retry dismisses the overlay and loads the start URL.
        tap(R.id.btn_retry);
        assertEquals(0, overlaysShowing());
        assertEquals(HOME, web.getLastLoadedUrl());

        // Without the overlay, an offline check reports once and shows nothing.
        setOnline(false);
        final int[] calls = {0};
        // getInstance returns the singleton built during startup; with false, noConnection is the
        // only callback used.
        NetworkHelper.getInstance().check(false, new NetworkCallback() {
            @Override public void hasConnection() { }
            @Override public void noConnection() { calls[0]++; }
            @Override public void onRetry() { }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, calls[0]);
        assertEquals(0, overlaysShowing());
    }

    @Test
    public void pageErrorOverlayRetryReloads() {
        setOnline(true);
        ShadowWebView web = startWeb(new Intent(Intent.ACTION_MAIN));
        // The activity ignores the error code and description, so any values serve here.
        web.getWebViewClient().onReceivedError(webView, -2, "failed", HOME);
        assertTrue(overlay().isShowing());
        // The overlay must be touchable for its Retry button to take the tap.
        assertTrue(overlay().isTouchable());

        tap(R.id.btn_retry);
        assertFalse(overlay().isShowing());
        // Retry closes the overlay and reloads exactly once.
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void backOnRootAsksToExitElsewhereGoesBack() {
        setOnline(true);
        ShadowWebView web = startWeb(new Intent(Intent.ACTION_MAIN));
        // Two pushed entries leave the WebView on a non-home page with home behind it.
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory("https://203.0.113.1/news");
        activity.onBackPressed();
        assertEquals(0, overlaysShowing());
        assertEquals(HOME, webView.getUrl());

        // On home, back shows the exit overlay; No closes it and leaves the activity running.
        activity.onBackPressed();
        tap(R.id.btn_no);
        assertEquals(0, overlaysShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Yes finishes the activity.
        tap(R.id.btn_yes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeWithTokenIsStoredAndIsRoot() {
        setOnline(true);
        ShadowWebView web = startWeb(new Intent(Intent.ACTION_MAIN));
        web.pushEntryToHistory(HOME + "?token=abc");
        // onPageFinished stores everything after ?token= as the user token.
        web.getWebViewClient().onPageFinished(webView, HOME + "?token=abc");
        assertEquals("abc", Prefs.with(activity).getTokenUser());

        // A token home page counts as the root, so back shows the exit prompt.
        activity.onBackPressed();
        assertEquals(1, overlaysShowing());
        tap(R.id.btn_no);

        // With a second token page on top, back returns to the first one and no overlay is shown.
        web.pushEntryToHistory(HOME + "?token=xyz");
        activity.onBackPressed();
        assertEquals(0, overlaysShowing());
        assertEquals(HOME + "?token=abc", webView.getUrl());
    }

    @Test
    public void fileChooserHandsThePageCameraGalleryOrNull() {
        setOnline(true);
        ShadowWebView web = startWeb(new Intent(Intent.ACTION_MAIN));
        // Collects every value the page callback receives, in order, so each round is checked by
        // index.
        final List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received.add(value);
            }
        };

        // fileChooserParams is passed as null because the activity never reads it.
        web.getWebChromeClient().onShowFileChooser(webView, callback, null);
        tap(R.id.btn_camera);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        // A null data intent is enough for the camera, because the URI comes from the activity's
        // own field.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, received.get(0));

        web.getWebChromeClient().onShowFileChooser(webView, callback, null);
        tap(R.id.btn_gallery);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A gallery result carries the picked item as the intent's data.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(1));

        web.getWebChromeClient().onShowFileChooser(webView, callback, null);
        tap(R.id.btn_gallery);
        // A cancelled gallery pick answers the page with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(2));

        web.getWebChromeClient().onShowFileChooser(webView, callback, null);
        // Tapping the overlay's background cancels it, which also answers null.
        overlay().getContentView().performClick();
        assertFalse(overlay().isShowing());
        assertNull(received.get(3));

        web.getWebChromeClient().onShowFileChooser(webView, callback, null);
        // Hiding the overlay directly answers nothing, so the count stays at four.
        FileChooserHandler.getInstance().hide();
        assertFalse(overlay().isShowing());
        assertEquals(4, received.size());
    }
}
