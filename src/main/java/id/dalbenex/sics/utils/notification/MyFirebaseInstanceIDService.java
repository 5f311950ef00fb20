/*
 * Extends the Firebase instance-ID service, and on token refresh only calls the parent
 * implementation without storing or sending the token.
 */
package id.dalbenex.sics.utils.notification;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    public MyFirebaseInstanceIDService() {
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }


}
