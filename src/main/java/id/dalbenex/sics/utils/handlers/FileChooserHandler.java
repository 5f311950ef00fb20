/*
 * Shows a full-screen popup offering gallery or camera and reports the choice, or a cancel, to a
 * FileChooserCallback. A button tap, a tap on the popup background or a touch outside dismisses
 * the popup before the callback runs. The last popup is kept in a field so hide can close it from
 * outside. One static instance is built by the first with call and reused by later calls.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import id.dalbenex.sics.R;

import static android.content.Context.LAYOUT_INFLATER_SERVICE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class FileChooserHandler {

    /**
     * Shared instance; null until the first with call, which getInstance never performs.
     */
    @SuppressLint("StaticFieldLeak")
    private static FileChooserHandler mInstance = null;
    private Activity mActivity;
    private Context mContext;
    /**
     * Window from the most recent show call; each show replaces it, and hide and the listeners
     * read it.
     */
    private PopupWindow popupWindow;

    public static FileChooserHandler getInstance() {
        return mInstance;
    }

    private FileChooserHandler(Application application, Activity activity) {
        mContext = application.getApplicationContext();
        mActivity = activity;
    }

    private FileChooserHandler(Application application) {
        mContext = application.getApplicationContext();
    }

    public static FileChooserHandler with(Activity activity) {
        if (mInstance == null) {
            mInstance = new FileChooserHandler(activity.getApplication(), activity);
        }
        return mInstance;
    }

    /**
     * The context is cast to Application, so it must be the Application object; this path stores
     * no Activity.
     */
    public static FileChooserHandler with(Context context) {
        if (mInstance == null) {
            mInstance = new FileChooserHandler((Application) context);
        }
        return mInstance;
    }

    public void show(FileChooserCallback callback) {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_chooser, null);
        // Kept in the field rather than a local so hide can reach it later.
        popupWindow = new PopupWindow(layout, MATCH_PARENT, MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mActivity, R.color.colorOverlay)));
        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

        Button btnGallery = layout.findViewById(R.id.btn_gallery);
        Button btnCamera = layout.findViewById(R.id.btn_camera);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(false);
        // This replaces the overlay colour set just after construction with a new ColorDrawable
        // whose colour is zero.
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        // A tap on the root view, outside both buttons, is treated as cancel.
        popupWindow.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                callback.onCancel();
            }
        });

        // Outside touches are consumed and reported as cancel; other touches return false so
        // normal handling continues.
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

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                callback.onSelectGallery();
            }
        });

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                callback.onSelectCamera();
            }
        });

    }

    /**
     * Needs show to have run first, since the field is null until then; it closes only the latest
     * popup and calls no callback method.
     */
    public void hide() {
        popupWindow.dismiss();
    }

}
