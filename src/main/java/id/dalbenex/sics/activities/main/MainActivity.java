/*
 * Hosts the web app in a WebView with JavaScript enabled and connects it to the app's overlay
 * handlers. onCreate chooses the start URL and sets up a page client. That client stores a token
 * from a finished token page and shows the error overlay when a load fails. A chrome client sends
 * page file inputs through the chooser overlay to the camera or the gallery. The page loads only
 * after the network check reports a connection. The pending file callback and camera URI are
 * fields shared by onShowFileChooser, the chooser overlay and onActivityResult, and a second
 * chooser request overwrites them. Back presses go through the exit overlay.
 */
package id.dalbenex.sics.activities.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import id.dalbenex.sics.R;
import id.dalbenex.sics.app.Prefs;
import id.dalbenex.sics.utils.handlers.ErrorHandler;
import id.dalbenex.sics.utils.handlers.ErrorHandlerCallback;
import id.dalbenex.sics.utils.handlers.ExitHandler;
import id.dalbenex.sics.utils.handlers.ExitHandlerCallback;
import id.dalbenex.sics.utils.handlers.FileChooserCallback;
import id.dalbenex.sics.utils.handlers.FileChooserHandler;
import id.dalbenex.sics.utils.networks.NetworkCallback;
import id.dalbenex.sics.utils.networks.NetworkHelper;

/**
 * The web app in a WebView, joined to the handlers' overlays. A "pushUrl" extra is loaded instead
 * of the home page.
 */
public class MainActivity extends Activity {

    /**
     * Loaded when the launch intent has no pushUrl extra; TOKEN_PAGE is built from it.
     */
    private static final String HOME_URL = "https://203.0.113.1/home";
    /**
     * A finished page whose URL starts with this prefix carries the user token as everything after
     * it: for the home URL followed by ?token=abc, the stored token is abc.
     */
    private static final String TOKEN_PAGE = HOME_URL + "?token=";
    /**
     * onActivityResult uses these to tell the results apart: a camera result's file is at
     * mCameraUri, while a gallery result's URI comes in the returned intent.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    private WebView webView;
    /**
     * The page's pending file-input callback, set in onShowFileChooser and cleared by onFileChosen
     * once it has been answered.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Content URI the camera app was told to write to; the camera branch reads the photo from here
     * rather than from the result intent.
     */
    private Uri mCameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // A notification tap passes the page to open in this extra; without it the home page is
        // used.
        String pushUrl = getIntent().getStringExtra("pushUrl");
        final String url = pushUrl != null ? pushUrl : HOME_URL;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the token prefix matches; any other finished page leaves the stored token
                // unchanged.
                if (url.startsWith(TOKEN_PAGE)) {
                    Prefs.with(MainActivity.this).setTokenUser(url.substring(TOKEN_PAGE.length()));
                }
            }

            // Called for the main frame only.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Retry reloads the WebView's current page rather than the start URL.
                ErrorHandler.with(MainActivity.this).show(new ErrorHandlerCallback() {
                    @Override
                    public void onRetry() {
                        webView.reload();
                    }
                });
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Kept until the overlay's choice ends in onFileChosen.
                mFilePathCallback = filePathCallback;
                FileChooserHandler.with(MainActivity.this).show(new FileChooserCallback() {
                    @Override
                    public void onSelectCamera() {
                        // A millisecond timestamp names each capture file in the cache directory;
                        // FileProvider turns it into a content URI that the camera app writes to
                        // under the granted write permission.
                        File photo = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
                        mCameraUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", photo);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(intent, REQUEST_CAMERA);
                    }

                    @Override
                    public void onSelectGallery() {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_GALLERY);
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the overlay starts no activity, so the page is answered with
                        // null right away.
                        onFileChosen(null);
                    }
                });
                // Returning true tells the WebView that the app will call filePathCallback itself.
                return true;
            }
        });

        // With true, an offline check shows the no-connection overlay, and its Retry checks again;
        // only hasConnection loads the page, so nothing loads while offline.
        NetworkHelper.with(this).check(true, new NetworkCallback() {
            @Override
            public void hasConnection() {
                webView.loadUrl(url);
            }

            @Override
            public void noConnection() {
                // The overlay shows and its Retry checks again.
            }

            @Override
            public void onRetry() {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays null for a cancelled result, which onFileChosen passes to the page as null.
        Uri uri = null;
        if (resultCode == RESULT_OK) {
            // For the camera, the photo is at the URI handed out in onSelectCamera; for the
            // gallery, the picked item's URI is read from the result intent.
            uri = requestCode == REQUEST_CAMERA ? mCameraUri : data.getData();
        }
        onFileChosen(uri);
    }

    // A null result lets the page ask again.
    private void onFileChosen(Uri uri) {
        // A picked URI is wrapped in a one-element array, the type the file input expects; the
        // field is then cleared because each request is answered once.
        mFilePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        mFilePathCallback = null;
    }

    @Override
    public void onBackPressed() {
        // The current URL goes to the exit overlay; the tests check that a home page, with or
        // without a token, prompts to exit, while on another page back returns with no overlay
        // left showing.
        ExitHandler.with(this).show(webView.getUrl(), new ExitHandlerCallback() {
            @Override
            public void onBack() {
                // Steps back through page history first; only with no history does the activity
                // take the default back action.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    MainActivity.super.onBackPressed();
                }
            }

            @Override
            public void onExit() {
                // Exit finishes the activity even when the WebView still has history.
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
    }

}
