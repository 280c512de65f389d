/*
 * Exposes native Android features to JavaScript running in a WebView: toasts, log lines, dialogs,
 * URL loading and opening, sharing, device details, analytics events and delayed local
 * notifications. Page script calls the @JavascriptInterface methods. Those that answer post a
 * javascript: URL onto the WebView's UI thread; jsUrl builds it, and it calls a page-supplied
 * callback with one string argument. The context, WebView and analytics instance are handed in at
 * construction and shared by every call. Scheduled notifications draw their ids from a static
 * counter shared by all instances.
 */
package com.brirarel.brirarel;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

public class WebAppInterface {
	/**
	 * The context is used for toasts, dialogs, intents and system services; the WebView is where
	 * callback results are delivered.
	 */
	Context mContext;
	WebView myWebView;
	FirebaseAnalytics mFirebaseAnalytics;

    private final static String TAG = "WebAppInterface" ;
    /**
     * Seeded from the clock truncated to int and pre-incremented per scheduled notification, so
     * each alarm gets its own id and PendingIntent request code.
     */
    private static int lastNotificationId = (int) System.currentTimeMillis();

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c, WebView webview, FirebaseAnalytics firebaseAnalytics) {
        mContext = c;
        myWebView = webview;
        mFirebaseAnalytics = firebaseAnalytics;
    }

    /** Simple toast method */
    @JavascriptInterface
    public void toast(String text) {
        Log.v(TAG, "toast got text = " + text);
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    /** Writes the given text to the debug log */
    @JavascriptInterface
    public void log(String text) {
        Log.v(TAG, "log got text = " + text);
        Log.d(TAG, text);
    }

    @JavascriptInterface
    public void alert(String text) {
        Log.v(TAG, "alert got text = " + text);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
        alertBuilder.setMessage(text);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    @JavascriptInterface
    public void refreshSite() {
        Log.v(TAG, "call to refresh site");
        // Bridge methods are not called on the UI thread, so WebView work is queued onto it with
        // post; getUrl is also read inside the runnable for that reason.
        myWebView.post( new Runnable() {
            public void run() {
                String url = myWebView.getUrl();
                myWebView.loadUrl(url);
            }
        } );
        // Logged once the reload is queued, which may be before it has run.
        Log.v(TAG, "Refreshed webview");

    }

    @JavascriptInterface
    public void confirm(String text, final String callback) {
        Log.v(TAG, "call to confirm with text = " + text);
        Log.v(TAG, "confirm callback = " + callback);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);

        alertBuilder.setMessage(text);

        alertBuilder.setPositiveButton("Yes",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    myWebView.post(new Runnable() {
                        public void run() {
                            // The callback always receives a string, so page code sees 'true' or
                            // 'false', not booleans.
                            myWebView.loadUrl(jsUrl(callback, "true"));
                        }
                    });
                }
        });

        // Blocks dismissal by back press or outside touch, so the page gets its answer only
        // through one of the two buttons.
        alertBuilder.setCancelable(false);

        alertBuilder.setNegativeButton("No",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    myWebView.post(new Runnable() {
                        public void run() {
                            myWebView.loadUrl(jsUrl(callback, "false"));
                        }
                    });
                }
        });

        AlertDialog alert = alertBuilder.create();

        alert.show();

    }

    @JavascriptInterface
    public void custom_confirm(String text, String yes_bttn_text, String no_bttn_text, final String callback) {
        Log.v(TAG, "call to custom_confirm with text = " + text);
        Log.v(TAG, "call to custom_confirm with yes button text = " + yes_bttn_text);
        Log.v(TAG, "call to custom_confirm with no button text = " + no_bttn_text);
        Log.v(TAG, "custom_confirm callback = " + callback);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);

        alertBuilder.setMessage(text);

        // Same flow as confirm, but with page-supplied button labels.
        alertBuilder.setPositiveButton(yes_bttn_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        myWebView.post(new Runnable() {
                            public void run() {
                                myWebView.loadUrl(jsUrl(callback, "true"));
                            }
                        });
                    }
                });

        alertBuilder.setCancelable(false);

        alertBuilder.setNegativeButton(no_bttn_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        myWebView.post(new Runnable() {
                            public void run() {
                                myWebView.loadUrl(jsUrl(callback, "false"));
                            }
                        });
                    }
                });

        AlertDialog alert = alertBuilder.create();

        alert.show();

    }

    @JavascriptInterface
    public void openURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context may not be an Activity; starting an activity from a
        // non-Activity context requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app opens url = " + url);
        }
    }

    @JavascriptInterface
    public void setURL(final String url) {
        Log.v(TAG,"Setting web view url = " + url);
        myWebView.post( new Runnable() {
            public void run() {
             myWebView.loadUrl(url);
            }
        } );
    }

    @JavascriptInterface
    public void shareUrlWithTextOrImage(String imageUrl, String text, final String callback) {
        Log.v(TAG, "shareUrlWithTextOrImage called with imageUrl = " + imageUrl
                + "; text = " + text + "; callback = " + callback);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // Only the text is shared, as plain text; the chooser lets the user pick the target app.
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        mContext.startActivity(Intent.createChooser(shareIntent, "Share URL"));

        // 'true' is sent as soon as the chooser is launched, not when sharing completes or is
        // cancelled.
        myWebView.post( new Runnable() {
            public void run() {
                myWebView.loadUrl(jsUrl(callback, "true"));
            }
        } );
    }

    @JavascriptInterface
    public void getAppVersion(final String callback) {
        Log.v(TAG, "getAppVersion called with callback = " + callback);

        myWebView.post( new Runnable() {
            public void run() {
                // Reports a fixed version string rather than one read from the package.
                myWebView.loadUrl(jsUrl(callback, "1.6"));
            }
        } );
    }

    @JavascriptInterface
    public void getDeviceName(final String callback) {
        Log.v(TAG, "getDeviceName called with callback = " + callback);
        Log.v(TAG, "device name = " + Build.MODEL);

        myWebView.post( new Runnable() {
            public void run() {
                myWebView.loadUrl(jsUrl(callback, Build.MODEL));
            }
        } );
    }

    @JavascriptInterface
    public void getDeviceId(final String callback) {
        Log.v(TAG, "getDeviceId called with callback = " + callback);

        // Read before posting so the runnable captures a final local value.
        final String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.v(TAG, "android_id = " + android_id);

        myWebView.post( new Runnable() {
            public void run() {
                myWebView.loadUrl(jsUrl(callback, android_id));
            }
        } );
    }

    @JavascriptInterface
    public void trackEvent(String eventCategory, String eventAction, String eventLabel,
                            String eventValue) {
        Log.v(TAG, "trackEvent called with eventCategory = " + eventCategory
                + "; eventAction = " + eventAction + "; eventLabel = " + eventLabel
                + "; eventValue = " + eventValue);

        Bundle bundle = new Bundle();
        // Maps the page's category, action and label onto Firebase item params, with the value
        // under a custom "value" key, all logged as SELECT_CONTENT.
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, eventCategory);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventAction);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventLabel);
        bundle.putString("value", eventValue);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @JavascriptInterface
    public void trackScreen(String screenPath) {
        Log.v(TAG, "trackEvent called with screenPath = " + screenPath);

        Bundle bundle = new Bundle();
        // Page views use the same event name as trackEvent, told apart by the fixed "pageView"
        // category, with the path carried in "value".
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "pageView");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "view");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "page");
        bundle.putString("value", screenPath);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @JavascriptInterface
    public void scheduleLocalNotification(String title, String body, String sec_delay) {
        Log.v(TAG,"scheduleLocalNotification with title = " + title + " & sec_delay = " + sec_delay);

        // Tapping the notification opens the context's own class; request code 0 with
        // FLAG_UPDATE_CURRENT means every notification shares and refreshes this one
        // PendingIntent.
        PendingIntent pending_intent = PendingIntent.getActivity(mContext, 0,
             new Intent(mContext, mContext.getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(mContext);

        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(pending_intent);
        Notification notification = builder.build();

        // The id is consumed here even if the delay fails to parse below and nothing is scheduled.
        int notificationId = ++lastNotificationId;
        Intent notificationIntent = new Intent(mContext, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // Using the notification id as the request code keeps each alarm's PendingIntent distinct;
        // a shared code with FLAG_UPDATE_CURRENT would let a later call overwrite the earlier
        // extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        long futureInMillis;
        try {
            // Seconds may be fractional: "2.5" gives 2.5 * 1000 = 2500 ms added to time since
            // boot, matching the ELAPSED_REALTIME clock used by the alarm.
            futureInMillis = SystemClock.elapsedRealtime() + Math.round(Double.parseDouble(sec_delay) * 1000);
        } catch (NumberFormatException e) {
            Log.e(TAG, "scheduleLocalNotification got no number of seconds in sec_delay = " + sec_delay);
            return;
        }
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        // The WAKEUP type lets the alarm fire even while the device sleeps.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    @JavascriptInterface
    public void getDeviceToken(final String callback) {
        Log.v(TAG,"getDeviceToken called");
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Token and model are joined with "//", so the page must split on it; a null token becomes
        // the text "null" in the result.
        final String data = refreshedToken  + "//" + Build.MODEL;
        Log.v(TAG,"returning device token for device = " + Build.MODEL);

        myWebView.post( new Runnable() {
            public void run() {
                myWebView.loadUrl(jsUrl(callback, data));
            }
        } );
    }

    /**
     * Builds an immediately invoked function that evaluates callback as JavaScript source and
     * passes returnVal inside single quotes.
     */
    private String jsUrl(final String callback, final String returnVal) {
        Log.v(TAG, callback);
        // For callback "onDone" and returnVal "true" this yields "javascript:(function(){ var
        // callback = onDone; callback('true'); })()".
        return "javascript:(function(){ var callback = " + callback + "; callback('" + returnVal + "'); })()";
    }
}
