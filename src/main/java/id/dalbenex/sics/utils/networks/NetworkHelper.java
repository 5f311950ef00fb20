/*
 * Checks whether the device has a connected Wi-Fi or mobile network and, when it has none, can
 * show a full-screen retry popup. check reports hasConnection at once, or after 500 ms reports
 * noConnection and, if popup is true, schedules the popup to appear a further 1000 ms later.
 * Tapping retry runs check again through a wrapping callback: success closes the popup and is
 * forwarded to the caller, while failure swaps in a new popup. One static instance, built by the
 * first with call, supplies the Activity and application context.
 */
package id.dalbenex.sics.utils.networks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import id.dalbenex.sics.R;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static android.content.Context.LAYOUT_INFLATER_SERVICE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class NetworkHelper {

    @SuppressLint("StaticFieldLeak")
    private static NetworkHelper mInstance = null;
    private Activity mActivity;
    private Context mContext;

    public static NetworkHelper getInstance() {
        return mInstance;
    }

    private NetworkHelper(Application application, Activity activity) {
        mContext = application.getApplicationContext();
        mActivity = activity;
    }

    private NetworkHelper(Application application) {
        mContext = application.getApplicationContext();
    }

    public static NetworkHelper with(Activity activity) {
        if (mInstance == null) {
            mInstance = new NetworkHelper(activity.getApplication(), activity);
        }
        return mInstance;
    }

    public static NetworkHelper with(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkHelper((Application) context);
        }
        return mInstance;
    }

    /**
     * Only a connected network of type Wi-Fi or mobile counts; a null active network or any other
     * type takes the no-connection path. Handler() binds to the calling thread's Looper, so this
     * must run on a thread that has one, such as the main thread.
     */
    public void check(final boolean popup, final NetworkCallback callback) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
            callback.hasConnection();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // show only schedules the popup, so the caller hears noConnection about 1000
                    // ms before the popup appears.
                    if (popup) {
                        show(callback, popup);
                    }
                    callback.noConnection();
                }
            }, 500);
        }
    }

    /**
     * With popup false nothing is shown and noConnection is reported at once; with true the popup
     * is built after 1000 ms on the calling thread's Looper.
     */
    public void show(final NetworkCallback callback, final boolean popup) {
        if (popup) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.layout_error, null);
                    final PopupWindow popupWindow = new PopupWindow(layout, MATCH_PARENT, MATCH_PARENT, true);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.colorTransparent)));
                    popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

                    Button btnRetry = layout.findViewById(R.id.btn_retry);
                    // The shared error layout is reused here, with its message replaced by the
                    // no-connection text.
                    TextView text = layout.findViewById(R.id.text_error); text.setText(mActivity.getResources().getString(R.string.text_no_connection));

                    // The window stays touchable so the retry button works, while outside
                    // touches do not close it.
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.setTouchable(true);
                    popupWindow.setFocusable(false);

                    btnRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // popup is always true here, because this listener exists only on the
                            // popup branch.
                            onRetry(popup, popupWindow, callback);
                        }
                    });
                }
            }, 1000);
        } else {
            callback.noConnection();
        }
    }

    /**
     * Runs check again with a wrapper around the caller's callback. With popup true, if the
     * network is back, the popup is dismissed and hasConnection reaches the caller. If not, after
     * 500 ms check schedules a new popup wired to the wrapper, and the wrapper's noConnection then
     * dismisses the old one, so the caller gets no further noConnection.
     */
    private void onRetry(final boolean popup, final PopupWindow popupWindow, final NetworkCallback callback) {
        check(popup, new NetworkCallback() {

            @Override
            public void hasConnection() {
                if (popup) {
                    popupWindow.dismiss();
                    callback.hasConnection();
                } else {
                    callback.hasConnection();
                }
            }

            @Override
            public void noConnection() {
                // Not forwarding means a failed retry does not report noConnection again; check
                // has already scheduled the replacement popup.
                if (popup) {
                    popupWindow.dismiss();
                } else {
                    callback.noConnection();
                }
            }

            @Override
            public void onRetry() {
                if (popup) {
                    popupWindow.dismiss();
                    callback.onRetry();
                } else {
                    callback.noConnection();
                }
            }

        });
    }

}
