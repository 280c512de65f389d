/*
 * Runs MainActivity under Robolectric and calls the object registered as "Android" directly, as
 * page script would, then checks the effects through shadows: toasts, log entries, dialogs,
 * started intents, alarms, notifications and URLs loaded into the WebView. Answers to callbacks
 * arrive as javascript: URLs loaded into the WebView. answer() builds the expected URL, and
 * loaded() first runs work queued on the main looper so those loads have happened.
 */
package com.brirarel.brirarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set anew before each test by start(), so no test sees another's activity or WebView.
     */
    private MainActivity activity;
    private WebView webView;
    private WebAppInterface bridge;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // setContentView put the WebView straight into the content frame, so it is child 0 there.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // This is the very object the page reaches, so the tests need no JavaScript engine.
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    private String loaded() {
        // Runs queued main-looper tasks; without this a load posted by the bridge may not have
        // happened yet.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Example: answer("cb", "true") gives a script that sets callback = cb and calls
     * callback('true'). The callback name is used as a JavaScript expression and the value is
     * passed as a quoted string.
     */
    private static String answer(String callback, String value) {
        return "javascript:(function(){ var callback = " + callback + "; callback('" + value + "'); })()";
    }

    private static ShadowLog.LogItem lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Takes the newest entry; with nothing logged under the tag this throws an index error.
        return logs.get(logs.size() - 1);
    }

    @Test
    public void startLoadsTheSiteWithJavaScriptOn() {
        // Expects the site_url resource to hold exactly this address.
        assertEquals("https://brirarel.com/", loaded());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void messagesShowToastLogAndAlert() {
        bridge.toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        bridge.log("noted");
        ShadowLog.LogItem item = lastLog("WebAppInterface");
        assertEquals(Log.DEBUG, item.type);
        assertEquals("noted", item.msg);

        bridge.alert("careful");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("careful", shadowOf(dialog).getMessage());
    }

    @Test
    public void questionsAnswerTrueOrFalse() {
        bridge.confirm("Sure?", "cb");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(dialog).getMessage());
        // Not cancelable, so Back cannot close it without an answer reaching the callback.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The positive button answers the string "true".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(answer("cb", "true"), loaded());

        bridge.custom_confirm("Leave?", "Go", "Stay", "cb2");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave?", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Go", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Stay", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The negative button answers "false", whatever its label.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(answer("cb2", "false"), loaded());
    }

    @Test
    public void navigationLoadsReloadsAndOpensUrls() {
        bridge.setURL("https://brirarel.com/a");
        assertEquals("https://brirarel.com/a", loaded());

        // the page moved on by itself, as a link followed inside the WebView does
        webView.loadDataWithBaseURL(null, "", "text/html", null, "https://brirarel.com/b");
        // Reload uses what the WebView now shows (b), not the last address given to setURL (a).
        bridge.refreshSite();
        assertEquals("https://brirarel.com/b", loaded());

        bridge.openURL("https://example.org/");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/", intent.getDataString());
        // The flag is required because the bridge may start the activity from a non-activity
        // context.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void shareStartsAChooserAndAnswersTrue() {
        bridge.shareUrlWithTextOrImage("https://brirarel.com/i.png", "look", "cb");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped in the chooser's EXTRA_INTENT. Only its text is checked, not
        // the image address.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        // The callback is answered as soon as the chooser starts, not after the user picks a
        // target.
        assertEquals(answer("cb", "true"), loaded());
    }

    @Test
    public void deviceFactsAnswerVersionModelAndId() throws Exception {
        bridge.getAppVersion("cb");
        assertEquals(answer("cb", "1.6"), loaded());
        // Checks the build's own versionName too, so a mismatch points at the build rather than
        // the bridge.
        assertEquals("1.6", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);

        bridge.getDeviceName("cb");
        assertEquals(answer("cb", Build.MODEL), loaded());

        // Robolectric lets the test write ANDROID_ID, giving the bridge a known value to read.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        bridge.getDeviceId("cb");
        assertEquals(answer("cb", "device-42"), loaded());
    }

    @Test
    public void pushTokenAnswersTokenAndModel() {
        bridge.getDeviceToken("cb");
        // The same singleton hands out the same token on every call, so it matches what the bridge
        // sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertFalse(token.isEmpty());
        // The answer joins the token and the model with "//".
        assertEquals(answer("cb", token + "//" + Build.MODEL), loaded());
    }

    @Test
    public void analyticsLogSelectContentEvents() {
        bridge.trackEvent("cat", "act", "lab", "5");
        // The analytics instance writes each event as its name followed by key=value pairs, under
        // this tag. Bundle key order is not fixed, so contains is used.
        String event = lastLog("FirebaseAnalytics").msg;
        assertTrue(event, event.startsWith("select_content"));
        for (String param : new String[] {"item_category=cat", "item_id=act", "item_name=lab", "value=5"}) {
            assertTrue(event, event.contains(param));
        }

        // A screen is sent as the same select_content event, with the path as its value.
        bridge.trackScreen("/path");
        event = lastLog("FirebaseAnalytics").msg;
        assertTrue(event, event.startsWith("select_content"));
        assertTrue(event, event.contains("value=/path"));
    }

    @Test
    public void localNotificationIsPostedWhenTheAlarmFires() throws Exception {
        // The delay is given in seconds as a string; 60 becomes 60000 ms.
        bridge.scheduleLocalNotification("title", "body", "60");
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Robolectric's clock does not move on its own, so elapsedRealtime here still equals the
        // time of scheduling.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());

        // Firing the PendingIntent broadcasts to NotificationPublisher; idling lets the receiver
        // run and post.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
