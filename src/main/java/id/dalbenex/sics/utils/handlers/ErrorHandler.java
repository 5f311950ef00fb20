/*
 * Shows a full-screen error overlay with a retry button and reports the tap to an
 * ErrorHandlerCallback. One static instance is built by the first with call and returned by
 * getInstance and every later with call, so show always uses the Activity captured by that first
 * call.
 */
package id.dalbenex.sics.utils.handlers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import id.dalbenex.sics.R;

import static android.content.Context.LAYOUT_INFLATER_SERVICE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class ErrorHandler {

    /**
     * Holds the shared instance; it stays null until a with overload runs, so getInstance returns
     * null before then.
     */
    @SuppressLint("StaticFieldLeak")
    private static ErrorHandler mInstance = null;
    private Activity mActivity;
    private Context mContext;

    public static ErrorHandler getInstance() {
        return mInstance;
    }

    private ErrorHandler(Application application, Activity activity) {
        mContext = application.getApplicationContext();
        mActivity = activity;
    }

    private ErrorHandler(Application application) {
        mContext = application.getApplicationContext();
    }

    /**
     * Only the first call builds the instance; later calls return it unchanged and ignore their
     * argument.
     */
    public static ErrorHandler with(Activity activity) {
        if (mInstance == null) {
            mInstance = new ErrorHandler(activity.getApplication(), activity);
        }
        return mInstance;
    }

    /**
     * The context is cast straight to Application, so it must be the Application object itself;
     * this path stores no Activity.
     */
    public static ErrorHandler with(Context context) {
        if (mInstance == null) {
            mInstance = new ErrorHandler((Application) context);
        }
        return mInstance;
    }

    /**
     * Inflates the error layout through the stored Activity and shows it centred over the whole
     * screen on a transparent background; the window stays until the retry button is tapped.
     */
    public void show(ErrorHandlerCallback callback) {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_error, null);
        final PopupWindow popupWindow = new PopupWindow(layout, MATCH_PARENT, MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mContext, R.color.colorTransparent)));
        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

        Button btnRetry = layout.findViewById(R.id.btn_retry);

        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(false);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first lets the callback put up a new window without this one still on
                // screen.
                popupWindow.dismiss();
                callback.onRetry();
            }
        });
    }

}
