/*
 * Decides what a back action does for the page at a given URL. On the home page, the login page,
 * or the home page carrying the user's token, it shows a full-screen confirm-exit popup; on any
 * other URL it tells the caller to go back. The popup reports Yes as onExit, and No, a tap on its
 * background or a touch outside as onCancel, dismissing itself first each time. Like the other
 * handlers, it keeps one static instance built by the first with call, whose Activity inflates the
 * popup.
 */
package id.dalbenex.sics.utils.handlers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import id.dalbenex.sics.R;
import id.dalbenex.sics.app.Prefs;

import java.util.Objects;

import static android.content.Context.LAYOUT_INFLATER_SERVICE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class ExitHandler {

    /**
     * Shared instance; null until the first with call.
     */
    @SuppressLint("StaticFieldLeak")
    private static ExitHandler mInstance = null;
    private Activity mActivity;
    private Context mContext;

    public static ExitHandler getInstance() {
        return mInstance;
    }

    private ExitHandler(Application application, Activity activity) {
        mContext = application.getApplicationContext();
        mActivity = activity;
    }

    private ExitHandler(Application application) {
        mContext = application.getApplicationContext();
    }

    /**
     * Later calls return the first instance and ignore their argument.
     */
    public static ExitHandler with(Activity activity) {
        if (mInstance == null) {
            mInstance = new ExitHandler(activity.getApplication(), activity);
        }
        return mInstance;
    }

    /**
     * Casts the context to Application, so it must be the Application object; no Activity is
     * stored on this path.
     */
    public static ExitHandler with(Context context) {
        if (mInstance == null) {
            mInstance = new ExitHandler((Application) context);
        }
        return mInstance;
    }

    // On the root pages the exit dialog is shown, elsewhere the caller goes back
    public void show(String url, ExitHandlerCallback callback) {
        // java.util.Objects exists only from API 19 (KitKat), so older devices call equals on the
        // literal instead; both branches match the same URLs and treat a null url as no match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The token URL is rebuilt on every call from the token Prefs returns at that moment,
            // so the match follows the currently stored token.
            if (Objects.equals(url, "https://203.0.113.1/home")
                    || Objects.equals(url, "https://203.0.113.1/login")
                    || Objects.equals(url, "https://203.0.113.1/home?token=" + Prefs.with(mContext).getTokenUser())) {
                popup(callback);
            } else {
                callback.onBack();
            }
        } else {
            if ("https://203.0.113.1/home".equals(url)
                    || "https://203.0.113.1/login".equals(url)
                    || ("https://203.0.113.1/home?token=" + Prefs.with(mContext).getTokenUser()).equals(url)) {
                popup(callback);
            } else {
                callback.onBack();
            }
        }
    }

    /**
     * Each call builds a fresh PopupWindow from the Activity, which also supplies the overlay
     * colour; only the listeners below keep a reference to it.
     */
    private void popup(ExitHandlerCallback callback) {
        LayoutInflater inflater =
                (LayoutInflater) mActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_exit, null);
        final PopupWindow popupWindow = new PopupWindow(layout, MATCH_PARENT, MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mActivity, R.color.colorOverlay)));
        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

        Button btnYes = layout.findViewById(R.id.btn_yes);
        Button btnNo = layout.findViewById(R.id.btn_no);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(false);

        // A tap that reaches the root view, outside both buttons, counts as cancel.
        popupWindow.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                callback.onCancel();
            }
        });

        // Touches outside the window bounds arrive as ACTION_OUTSIDE and are consumed with true;
        // any other touch returns false so the buttons still receive it.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    callback.onCancel();
                    return true;
                }
                return false;
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                callback.onExit();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                callback.onCancel();
            }
        });
    }

}
