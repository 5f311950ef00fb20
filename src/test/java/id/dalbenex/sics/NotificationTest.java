/*
 * Robolectric tests for push handling and token refresh. A data message given to the messaging
 * service must post notification 1 on a fixed channel with the message's title and text. Tapping
 * it must start MainActivity on the pushed URL, or on home when the message has no url. The second
 * test checks that the manifest maps the token-refresh action to the instance-ID service, and that
 * starting the service makes it stop itself.
 */
package id.dalbenex.sics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import id.dalbenex.sics.activities.main.MainActivity;
import id.dalbenex.sics.utils.notification.MyFirebaseInstanceIDService;
import id.dalbenex.sics.utils.notification.MyFirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void pushPostsNotificationThatOpensPushedPage() throws Exception {
        // This class has no @Before, so the singletons used by the activity started later are
        // reset here.
        new MainActivityTest().resetSingletons();
        Bundle data = new Bundle();
        data.putString("title", "News");
        data.putString("message", "A new post");
        data.putString("url", "https://203.0.113.1/post/9");
        // The RemoteMessage is built straight from a bundle holding the title, message and url
        // keys.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the id the service posts under; the second message below is read back under the
        // same id.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("channel-01", notification.getChannelId());
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new post", notification.extras.getString(Notification.EXTRA_TEXT));

        // The intent saved in the PendingIntent is what a tap would start; starting it checks that
        // the pushed URL reaches the WebView.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        MainActivity activity = MainActivityTest.start(tapped);
        assertEquals("https://203.0.113.1/post/9", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());

        // A message without a url still posts a notification, and its tap opens home.
        data.remove("url");
        // Reset again so the second activity gets fresh handlers and Prefs.
        new MainActivityTest().resetSingletons();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        tapped = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        activity = MainActivityTest.start(tapped);
        assertEquals(MainActivityTest.HOME, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void tokenRefreshServiceIsDeclaredAndRuns() {
        // The token-refresh action, limited to this package, must resolve to the service declared
        // in the manifest.
        Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage("id.dalbenex.sics");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        assertEquals(MyFirebaseInstanceIDService.class.getName(), info.serviceInfo.name);

        ServiceController<MyFirebaseInstanceIDService> service = Robolectric.buildService(MyFirebaseInstanceIDService.class, intent);
        // startCommand runs the inherited onStartCommand, which calls onTokenRefresh and then
        // stops the service, so isStoppedBySelf shows that this path ran.
        service.create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
