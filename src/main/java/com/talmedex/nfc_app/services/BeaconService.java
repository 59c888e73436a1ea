/*
 * Runs an Android background service that watches for registered Bluetooth beacons and sends
 * punch-in and punch-out requests when the user is near one. A self-rescheduling loop driven by
 * exact alarms (handlePunchLoop) does several things: it refreshes the app setting on the first
 * run of each day, decides from local punch history and the configured attend and leave times
 * whether a punch is due, and picks the next wake-up delay. During long waits it stops the scanner
 * and restarts it a few minutes before the next run. Ranging callbacks from the beacon library
 * keep foundBeacons current under beaconLock and broadcast it locally to the screens. Punches are
 * saved as history and shown as notifications, but a punch-out notification is held back 15
 * minutes by a separate alarm and can be flushed early by a later punch-in.
 */
package com.talmedex.nfc_app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.AlarmManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.settings.AppSession.AppConfig;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.model.ListHistoryModel;
import com.talmedex.nfc_app.model.PunchHistory;
import com.talmedex.nfc_app.model.TpseqModel;
import com.talmedex.nfc_app.pushnotification.GlobalMessengerFCMListenerService;
import com.talmedex.nfc_app.service.client.beacon_new_api.BeaconPunchRequest;
import com.talmedex.nfc_app.service.client.common.AppSettingRequest;
import com.talmedex.nfc_app.service.client.common.AppSettingResponse;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.PunchResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.BeaconPunchActivity;
import com.talmedex.nfc_app.ui.HomeActivity;
import com.talmedex.nfc_app.ui.base.PunchNotifier;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.DateTimeUtils;
import com.melrelix.beaconset.BluetoothState;
import com.melrelix.beaconset.MinewBeacon;
import com.melrelix.beaconset.MinewBeaconManager;
import com.melrelix.beaconset.MinewBeaconManagerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * All scheduling state lives in instance fields, and alarms reach the service again only through
 * onStartCommand actions. The miss counters, the pending message copy and the fail counter are
 * static, so they outlive a single service instance within the same process.
 */
public class BeaconService extends Service {
    /**
     * Holds the registered beacons currently accepted as in range. It is replaced on each ranging
     * callback and cleared when scanning pauses or Bluetooth reports status 0 or 2. Every read and
     * write happens under beaconLock, and the loop copies it under the same lock before punching.
     */
    private ArrayList<BeaconModel> foundBeacons = new ArrayList<>();
    /**
     * Holds the loop alarm that is actually scheduled, built with FLAG_UPDATE_CURRENT; non-null
     * means a loop alarm may be pending. loopIntent shares request code 999 and the action, so
     * AlarmManager treats the two as matching and cancelling through either removes the alarm.
     */
    private PendingIntent loopTaskIntent;
    /**
     * Flag-0 copy of the loop intent made in onCreate and used only as the handle for cancelling
     * the loop alarm.
     */
    private PendingIntent loopIntent;
    /**
     * Cancel handle for the delayed punch-out message alarm, request code 1001. It matches
     * messageIntent whatever extras that one carries, since extras are not part of PendingIntent
     * matching.
     */
    private PendingIntent messageCancelIntent;
    /**
     * Scheduled punch-out message alarm whose extras carry the punch response as JSON. A non-null
     * value means a message may still be pending; showPunchResponse and the punch-in paths set it
     * back to null once the message is shown or dropped.
     */
    private PendingIntent messageIntent;
    /**
     * Scheduled scan-restart alarm, request code 1000; scanIntent is its flag-0 cancel handle.
     */
    private PendingIntent scanTaskIntent;
    private PendingIntent scanIntent;
    /**
     * Stays null until initAlarms and becomes null again after cancelAllPendingIntents. postTask
     * and postTaskScan do nothing while it is null, which is what ends the loop once the service
     * is stopped.
     */
    private AlarmManager alarmManager;
    /**
     * Copies of the extras on the pending punch-out message, so a punch-in can show that message
     * at once instead of waiting for its alarm.
     */
    private static String pendingPunchMode;
    private static String pendingPunchResponse;
    /**
     * Consecutive miss count per beacon primary key, kept between 0 and 10 by filterBeaconsByMiss;
     * a beacon whose count reaches 10 is left out of foundBeacons.
     */
    private static final Map<String, Integer> beaconMissCounts =
            Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Becomes true once the beacon manager is started and the Bluetooth receiver registered. It
     * keeps them from being started twice and tells unregisterBluetoothReceiver whether there is a
     * receiver to remove.
     */
    private boolean serviceRunning;
    /**
     * Counts loop runs in a row that found no beacon in range and could not schedule a long wait.
     * It is reset by a new day, a found beacon or rescheduleLoop, and held at 201 once it passes
     * 200.
     */
    private static int failCount;
    /**
     * Guards foundBeacons between the ranging callback, the Bluetooth receiver and the punch loop.
     */
    private final Object beaconLock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag-0 handles are created on every start and only serve to cancel alarms scheduled
        // through the matching FLAG_UPDATE_CURRENT intents.
        loopIntent = createLoopIntent(this);
        scanIntent = createScanIntent(this);
        messageCancelIntent = createMessageCancelIntent(this);
        serviceRunning = false;

        // When the app config is disabled, the service stops itself at once; onStartCommand
        // repeats this check for each command it receives.
        if (!AppConfig.getInstance().isEnabled()) {
            stopSelf();
            TraceLogger.logNoop("onCreate  ----- stop service", "timepunchLog.txt");
            return;
        }
        Log.d("BeaconService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BeaconService", "onDestroy");
        // Cancels any app-setting request still in flight by its tag, so its callback is not
        // delivered after the service is gone.
        RequestManager.getInstance(this).getRequestQueue().cancelAll("APP_SETTING_REQUEST");
        TraceLogger.logNoop("onDestroy", "timepunchLog.txt");
        // Detaches and stops the beacon library. NoClassDefFoundError is caught here and around
        // each library call, so a missing library class only logs a stack trace.
        try {
            getBeaconManager().setMinewbeaconManagerListener(null);
            getBeaconManager().stopScan();
            getBeaconManager().stopService();
        } catch (java.lang.NoClassDefFoundError e) {
            e.printStackTrace();
        }
        // Cancelling the alarms also nulls alarmManager, so punch callbacks that arrive later
        // cannot schedule new loop or scan alarms.
        cancelAllPendingIntents();
        // Must run before serviceRunning is cleared, because unregisterBluetoothReceiver only
        // unregisters while that flag is true.
        unregisterBluetoothReceiver();
        serviceRunning = false;
    }

    /**
     * Cancels the loop, scan and message alarms through the flag-0 handles, but only for those
     * whose scheduled intents are still set. It then drops alarmManager so that initAlarms builds
     * everything again on the next start command.
     */
    private void cancelAllPendingIntents() {
        Log.d("BeaconService", "cancelAllPendingIntent");
        if (alarmManager != null) {
            if (loopTaskIntent != null) {
                alarmManager.cancel(loopIntent);
                loopTaskIntent = null;
            }
            if (scanTaskIntent != null) {
                alarmManager.cancel(scanIntent);
                scanTaskIntent = null;
            }
            if (messageIntent != null) {
                alarmManager.cancel(messageCancelIntent);
                messageIntent = null;
            }
            alarmManager = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Auto punch requires beacon_auto to equal exactly 1 in the saved setting, plus at least
        // one of auto punch-in or auto punch-out enabled. The loop, scan and message actions are
        // ignored when it is false.
        boolean autoPunch = AppPreferences.loadAppSetting().getAttr().getBeacon_auto() == 1
                && (AppPreferences.isAutoPunchInEnabled() || AppPreferences.isAutoPunchOutEnabled());

        // A disabled config removes the foreground notification and all alarms before stopping.
        if (!AppConfig.getInstance().isEnabled()) {
            cancelNotification(this);
            cancelAllPendingIntents();
            stopSelf();
            return START_STICKY;
        }
        if (autoPunch) {
            // initAlarms does nothing after its first run, so repeated start commands keep the
            // existing loop schedule instead of restarting it.
            initAlarms();

            // The beacon manager, scanning and the Bluetooth receiver are started once per running
            // period. The foreground notification is posted even if one of the library calls
            // threw.
            if (!serviceRunning) {
                try {
                    setBeaconListener();
                    getBeaconManager().startService();
                    getBeaconManager().startScan();
                    registerBluetoothReceiver();
                    serviceRunning = true;
                } catch (java.lang.NoClassDefFoundError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startForegroundNotification(this);
            }
        }
        // A null intent comes from a sticky restart. The auto punch setup above has already run by
        // this point, and there is no action to dispatch.
        if (intent == null) {
            return START_STICKY;
        }
        String action = intent.getAction();
        Log.d("BeaconService", "onStartCommand " + action);
        TraceLogger.logNoop("onStartCommand " + action, "timepunchLog.txt");
        // Starting without auto punch only brings up the scanner for the screens. With auto punch
        // on, it also resets failCount and runs the loop one second later through rescheduleLoop.
        if ("ACTION_START_BEACON_SERVICE".equals(action)) {
            if (!serviceRunning) {
                try {
                    setBeaconListener();
                    getBeaconManager().startService();
                    registerBluetoothReceiver();
                    serviceRunning = true;
                } catch (java.lang.NoClassDefFoundError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // startScan runs on every start command, not only the first, so opening a screen
                // resumes a scan that the loop had paused.
                getBeaconManager().startScan();
            } catch (java.lang.NoClassDefFoundError e) {
                e.printStackTrace();
            }
            if (autoPunch) {
                rescheduleLoop();
            }
        } else if ("ACTION_STOP_BEACON_SERVICE".equals(action)) {
            // With auto punch on, a stop request only stops scanning, and only when no screen is
            // visible. The service and its alarms stay. With it off, a beacon screen that is
            // showing keeps the service: Home's onStop sends its stop after that screen started.
            if (!autoPunch && !AppPreferences.isActivityVisible()) {
                cancelNotification(this);
                cancelAllPendingIntents();
                stopSelf();
            } else {
                // Scanning keeps running while either the beacon screen or the home screen reports
                // itself visible.
                if (!isActivityRunning()) {
                    try {
                        getBeaconManager().stopScan();
                    } catch (java.lang.NoClassDefFoundError e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if ("ACTION_PUNCH_LOOP_BEACON_SERVICE".equals(action)) {
            if (autoPunch) {
                handlePunchLoop(this, intent);
            }
        } else if ("ACTION_PUNCH_SCAN_BEACON_SERVICE".equals(action)) {
            if (autoPunch) {
                handleScanTask(this, intent);
            }
        } else if ("ACTION_SHOW_MSG_BEACON_SERVICE".equals(action)) {
            if (autoPunch) {
                handleShowMessage(this, intent);
            }
        }
        return START_STICKY;
    }

    /**
     * Static, but it takes the service as a parameter. It removes the foreground notification and
     * swallows any exception from stopForeground.
     */
    public static void cancelNotification(BeaconService service) {
        Log.d("BeaconService", "cancelNotification");
        TraceLogger.logNoop("cancelNotification", "timepunchLog.txt");
        try {
            service.stopForeground(true);
        } catch (Exception e) {
        }
    }

    /**
     * Puts the service in the foreground with notification id 101, on the channel created by the
     * FCM listener service's helper. The notification is ongoing, cannot be cleared and opens
     * HomeActivity when tapped.
     */
    private void startForegroundNotification(BeaconService service) {
        GlobalMessengerFCMListenerService.createAutoGroupwareChannel(this);
        String title = this.getString(R.string.app_name);
        String content = this.getString(R.string.title_setting_auto_punch);
        // The ticker is the auto punch setting title followed by the app name, joined by one
        // space.
        String ticker = String.format(Locale.ENGLISH, "%s %s", content, title);
        Bundle bundle = new Bundle();
        // Build notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(service, "TIME_PUNCH_AUTO_GROUPWARE");
        notificationBuilder.setContentTitle(content);
        notificationBuilder.setContentText(title);
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_notify_auto_punch);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentIntent(createHomeIntent(service, bundle));
        // Only lights are taken from the defaults. The one-entry zero vibration pattern and the
        // null sound keep this ongoing notification silent.
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        notificationBuilder.setVibrate(new long[]{0L});
        notificationBuilder.setSound(null);
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        service.startForeground(101, notification);
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier intent with request code 101, so the latest extras
     * are used. The activity flags bring an existing HomeActivity to the top instead of stacking a
     * new one.
     */
    private static PendingIntent createHomeIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        return PendingIntent.getActivity(context, 101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The FLAG_UPDATE_CURRENT variants are the ones actually scheduled. The flag-0 variants from
     * onCreate share the request code and action, so they can cancel those alarms.
     */
    private static PendingIntent createLoopIntentUpdate(Context context) {
        return createLoopIntentWithFlags(context, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent createLoopIntent(Context context) {
        return createLoopIntentWithFlags(context, 0);
    }

    /**
     * Request code 999 keeps the loop alarm distinct from the scan alarm (1000) and the message
     * alarm (1001), although all three target this service.
     */
    private static PendingIntent createLoopIntentWithFlags(Context context, int flags) {
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction("ACTION_PUNCH_LOOP_BEACON_SERVICE");
        return PendingIntent.getService(context, 999, intent, flags);
    }

    private static PendingIntent createScanIntent(Context context) {
        return createScanIntentWithFlags(context, 0);
    }

    private static PendingIntent createScanIntentUpdate(Context context) {
        return createScanIntentWithFlags(context, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent createScanIntentWithFlags(Context context, int flags) {
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction("ACTION_PUNCH_SCAN_BEACON_SERVICE");
        return PendingIntent.getService(context, 1000, intent, flags);
    }

    /**
     * Carries no extras and serves only to cancel the message alarm, which it matches regardless
     * of extras.
     */
    private static PendingIntent createMessageCancelIntent(Context context) {
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction("ACTION_SHOW_MSG_BEACON_SERVICE");
        return PendingIntent.getService(context, 1001, intent, 0);
    }

    /**
     * Builds the deferred punch-out message. With a response, the mode and the Gson-serialized
     * response travel as extras and are also copied into the static pending fields. With a null
     * response, as from initAlarms, the intent carries nothing and the pending fields keep their
     * values. FLAG_CANCEL_CURRENT cancels the previous 1001 intent, so the new extras replace the
     * old ones.
     */
    private static PendingIntent createMessageIntent(Context context, PunchResponse response, String punchMode) {
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction("ACTION_SHOW_MSG_BEACON_SERVICE");
        if (response != null) {
            intent.putExtra("BUNDLE_EXT_PUNCH_MODE", punchMode);
            String json = new Gson().toJson(response);
            intent.putExtra("BUNDLE_EXT_PUNCH_RESPONSE", json);
            pendingPunchMode = punchMode;
            pendingPunchResponse = json;
        }
        return PendingIntent.getService(context, 1001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void setBeaconListener() {
        try {
            // Only ranging results are used; appear and disappear events are left empty, and
            // departures are handled through the miss counts in onRangeBeacons.
            getBeaconManager().setMinewbeaconManagerListener(new MinewBeaconManagerListener() {

                @Override
                public void onAppearBeacons(List<MinewBeacon> list) {

                }

                @Override
                public void onDisappearBeacons(List<MinewBeacon> list) {

                }

                @Override
                public void onRangeBeacons(List<MinewBeacon> list) {
                    // The whole update runs under beaconLock, so the punch loop never copies a
                    // half-built list. Registered beacons are read again from the database for the
                    // last domain and user on every callback.
                    synchronized (beaconLock) {
                        List<BeaconModel> beaconModels = PunchHistoryDao.getInstance().queryBeaconByDomainAccount(
                                BeaconService.this,
                                AppPreferences.getLastDomain(), AppPreferences.getLastUsername());
                        // The result replaces the field, which drops beacons that have reached 10
                        // misses.
                        foundBeacons = filterBeaconsByMiss(beaconModels, foundBeacons, list);
                        Intent intent = new Intent("ACTION_UPDATE_NEW_BEACON_LIST");
                        // The broadcast carries two lists. The raw list holds every named beacon
                        // seen, marked as registered or not; the data list holds the filtered
                        // in-range beacons the loop will punch with.
                        intent.putParcelableArrayListExtra("BUNDLE_EXT_BEACON_RAW", toRegisteredBeacons(beaconModels, list));
                        intent.putParcelableArrayListExtra("BUNDLE_EXT_BEACON_DATA", new ArrayList<>(foundBeacons));
                        LocalBroadcastManager.getInstance(BeaconService.this).sendBroadcast(intent);
                    }
                }

                @Override
                public void onUpdateBluetoothState(BluetoothState bluetoothState) {
                    Log.d("BeaconService", "bluetooth state: " + bluetoothState);
                }
            });
        } catch (java.lang.NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a deferred punch-out message. An empty or unparseable JSON string shows nothing. If
     * the first successful punch-out found for today has a method other than auto, the message and
     * its history entry are also skipped. messageIntent is cleared in every case, so no message
     * counts as pending afterwards.
     */
    private void showPunchResponse(Context context, String punchMode, String punchResponse) {
        PunchResponse punchRes = null;
        if (!TextUtils.isEmpty(punchResponse)) {
            try {
                Gson gson = new Gson();
                punchRes = gson.fromJson(punchResponse, PunchResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (punchRes != null) {
            PunchHistory lastOutHis = getTodayPunchHistory();
            String last_method = lastOutHis != null ? lastOutHis.get_punch_method() : null;
            if (lastOutHis == null || "auto".equals(last_method)) {
                Log.d("BeaconService", "Show punch out push now");
                TraceLogger.logNoop("Show punch out push now", "timepunchLog.txt");
                showPunchMessage(punchMode, AppPreferences.getLastUsername(), punchRes, getString(R.string.str_beacon_name),
                        R.drawable.ic_beacon_notification);
            } else {
                Log.d("BeaconService", "Cannot show push notification, because previous log is manual punch out");
                TraceLogger.logNoop("Cannot show push notification, because previous log is manual punch out", "timepunchLog.txt");
            }
        }
        messageIntent = null;
    }

    private void handleShowMessage(Context context, Intent intent) {
        // Runs when the 15-minute message alarm fires; the extras are the ones stored by
        // createMessageIntent.
        String punchMode = intent.getStringExtra("BUNDLE_EXT_PUNCH_MODE");
        String punchResponse = intent.getStringExtra("BUNDLE_EXT_PUNCH_RESPONSE");
        showPunchResponse(context, punchMode, punchResponse);
    }

    /**
     * Handles the scan alarm, which only restarts scanning ahead of a later loop run. For example,
     * a scan alarm at 7 minutes and a loop alarm at 10 minutes give 3 minutes of fresh ranging
     * before the loop checks foundBeacons.
     */
    private void handleScanTask(Context context, Intent intent) {
        Log.d("BeaconService", "BeaconScanTask");
        TraceLogger.logNoop("BeaconScanTask", "timepunchLog.txt");
        try {
            getBeaconManager().startScan();
        } catch (java.lang.NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * One run of the auto punch loop. Branches schedule the next run through postTask, either
     * directly or from a request callback. The delays are chosen so that scanning stops during
     * long waits and resumes a few minutes before the following run.
     */
    private void handlePunchLoop(Context context, Intent intent) {
        try {
            Log.d("BeaconService", "Start loop task");
            TraceLogger.logNoop("Start loop task", "timepunchLog.txt");
            // The first run of a calendar day (today's yyyy.MM.dd compared with the stored request
            // day) refreshes the app setting before any punch. The day is stored only when the
            // callback reports success; otherwise scanning stops and the refresh is retried 30 s
            // later.
            if (isNewDay()) {
                failCount = 0;
                requestAppSetting(new AppSettingCallback() {
                    @Override
                    public void onComplete(boolean success, String error) {
                        if (success) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                            Date date = new Date();
                            // Storing today here is what makes isNewDay false on the run scheduled
                            // one second later.
                            AppPreferences.setAppSettingRequestDay(sdf.format(date));
                            TraceLogger.logNoop("Scan again after get app setting", "timepunchLog.txt");
                            try {
                                getBeaconManager().startScan();
                            } catch (java.lang.NoClassDefFoundError e) {
                                e.printStackTrace();
                            }
                            postTask(1000L);
                        } else {
                            TraceLogger.logNoop("requestGetAppSetting failed " + error, "timepunchLog.txt");
                            try {
                                getBeaconManager().stopScan();
                                synchronized (beaconLock) {
                                    foundBeacons.clear();
                                }
                            } catch (java.lang.NoClassDefFoundError e) {
                                e.printStackTrace();
                            }
                            postTask(30000L);
                        }
                    }
                });
                return;
            }
            // Both checks read the saved setting and today's local punch history; can_out also
            // needs the current time to be at or past leave time.
            boolean can_in = canPunchIn();
            boolean can_out = canPunchOut();
            long diffTimePunchOutDay;
            long diffTimeNextDay;
            // Nothing is due. Unless a screen is visible, the loop sleeps until leave time, or
            // until midnight once leave time has passed, and it stops scanning only for waits over
            // 30 s. Example: with leave time 18:00, at 17:00 the wait is about 3,600,000 ms. At
            // 19:00 the leave wait is negative, so the wait becomes the time to midnight, about
            // 18,000,000 ms.
            if (!can_in && !can_out) {
                failCount = 0;
                if (!isActivityRunning()) {
                    diffTimePunchOutDay = getMillisUntilLeaveTime();
                    if (diffTimePunchOutDay < 0) {
                        diffTimeNextDay = getMillisUntilNextDay();
                        if (diffTimeNextDay > 30000) {
                            try {
                                getBeaconManager().stopScan();
                                synchronized (beaconLock) {
                                    foundBeacons.clear();
                                }
                            } catch (java.lang.NoClassDefFoundError e) {
                                e.printStackTrace();
                            }
                        }
                        // Clamps a negative wait to 0, so the next run is immediate instead of in
                        // the past.
                        if (diffTimeNextDay < 0) {
                            diffTimeNextDay = 0L;
                        }
                        Log.d("BeaconService", "delay time  diffTimeNextDay: " + diffTimeNextDay);
                        TraceLogger.logNoop("delay time  diffTimeNextDay: " + diffTimeNextDay, "timepunchLog.txt");
                        postTask(diffTimeNextDay);
                    } else {
                        if (diffTimePunchOutDay > 30000) {
                            try {
                                getBeaconManager().stopScan();
                                synchronized (beaconLock) {
                                    foundBeacons.clear();
                                }
                            } catch (java.lang.NoClassDefFoundError e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d("BeaconService", "delay time  diffTimePunchOutDay: " + diffTimePunchOutDay);
                        TraceLogger.logNoop("delay time  diffTimePunchOutDay: " + diffTimePunchOutDay, "timepunchLog.txt");
                        postTask(diffTimePunchOutDay);
                    }
                    return;
                }
                // With a screen visible, no long sleep is taken and the run continues to the
                // beacon check below.
                Log.d("BeaconService", "Activity is running. Not need optimize delay");
                TraceLogger.logNoop("Activity is running. Not need optimize delay\"", "timepunchLog.txt");
            }
            Vector<BeaconModel> beaconsInRange;
            // The copy is taken under the lock, so the punch requests work on a stable list while
            // ranging keeps replacing the field.
            synchronized (beaconLock) {
                beaconsInRange = new Vector<>(foundBeacons);
            }
            Log.d("BeaconService", "list filter beacon in range: " + beaconsInRange.size());
            TraceLogger.logNoop("list filter beacon in range:" + beaconsInRange.size(), "timepunchLog.txt");
            // No beacon is in range. If the point 10 minutes before attend time is more than 3
            // minutes away, scanning stops, restarts 3 minutes before that point, and the loop
            // runs at that point. Example: attend time 09:00 at 08:00 gives 3,000,000 ms, so the
            // scan restarts after 2,820,000 ms (08:47) and the loop runs at 08:50.
            if (beaconsInRange.size() <= 0) {
                diffTimePunchOutDay = getMillisUntilAttendTime();
                diffTimeNextDay = diffTimePunchOutDay - 180000; // start scanning 3 min before the next loop task
                if (diffTimePunchOutDay > 30000 && diffTimeNextDay > 0) {
                    try {
                        getBeaconManager().stopScan();
                    } catch (java.lang.NoClassDefFoundError e) {
                        e.printStackTrace();
                    }
                    postTaskScan(diffTimeNextDay);
                    postTask(diffTimePunchOutDay);
                } else {
                    // Otherwise the loop retries every 30 s with scanning on. After 200 such
                    // misses in a row (about 100 minutes) and with no screen visible, it backs off
                    // to a 15-minute cycle with a scan restart at 13 minutes. Because failCount
                    // stays at 201, each later miss keeps that cycle.
                    failCount++;
                    Log.d("BeaconService", "NUMBER FAILED  ---------------" + failCount);
                    TraceLogger.logNoop("NUMBER FAILED  ---------------" + failCount, "timepunchLog.txt");
                    if (failCount <= 200) {
                        try {
                            getBeaconManager().startScan();
                        } catch (java.lang.NoClassDefFoundError e) {
                            e.printStackTrace();
                        }
                        postTask(30000L);
                    } else {
                        failCount = 201;
                        if (!isActivityRunning()) {
                            try {
                                getBeaconManager().stopScan();
                            } catch (java.lang.NoClassDefFoundError e) {
                                e.printStackTrace();
                            }
                            postTaskScan(13 * 60 * 1000);
                            postTask(15 * 60 * 1000);
                        } else {
                            try {
                                getBeaconManager().startScan();
                            } catch (java.lang.NoClassDefFoundError e) {
                                e.printStackTrace();
                            }
                            postTask(30000L);
                        }
                    }
                }
                return;
            }
            // A beacon is in range, so the miss streak ends.
            failCount = 0;
            // Both punches are due (no punch-in today and leave time already reached). Punch-in is
            // sent first with the first beacon in range; once it succeeds, punch-out follows,
            // trying the list from its start.
            if (can_in && can_out) {
                Log.d("BeaconService", "start punch with mode  ---------------startTime");
                TraceLogger.logNoop("start punch with mode  ---------------startTime", "timepunchLog.txt");
                BeaconModel beacon = beaconsInRange.get(0);
                // attempt starts at 0 because beacon 0 is the one tried by this request, so on an
                // error punchBeacon continues from index 1.
                final int[] attempt = {0};
                BeaconPunchRequest beaconPunchRequest = new BeaconPunchRequest("startTime", beacon, context, new Response.Listener<PunchResponse>() {
                    @Override
                    public void onResponse(PunchResponse punchResponse) {
                        if (punchResponse != null) {
                            // cancel previous
                            if (messageIntent != null) {
                                // A punch-out message still pending is shown now, before the new
                                // punch-in message, and its pending copy is cleared.
                                alarmManager.cancel(messageCancelIntent);
                                showPunchResponse(BeaconService.this, pendingPunchMode, pendingPunchResponse);
                                pendingPunchMode = null;
                                pendingPunchResponse = null;
                                messageIntent = null;
                            }
                            showPunchMessage("startTime", AppPreferences.getLastUsername(), punchResponse,
                                    getString(R.string.str_beacon_name), R.drawable.ic_beacon_notification);
                            Log.d("BeaconService", "punch in success startTime");
                            TraceLogger.logNoop("punch in success startTime", "timepunchLog.txt");
                            // Punch-out reuses the whole in-range list, starting again at index 0.
                            punchBeacon(beaconsInRange, "endTime", 0, new PunchCallback() {
                                @Override
                                public void onPunchResult(boolean success, String punchMode) {
                                    if (!success) {
                                        // A failed punch-out re-arms any pending message alarm for
                                        // another 15 minutes, and the loop retries in 30 s.
                                        retryPunchOut();
                                        postTask(30000L);
                                    } else if (punchMode.equals("startTime")) {
                                        postTask(30000L);
                                    } else {
                                        // After a successful punch-out, scanning pauses unless a
                                        // screen is visible. It resumes after 7 minutes, 3 minutes
                                        // ahead of the loop run at 10 minutes.
                                        if (!isActivityRunning()) {
                                            try {
                                                getBeaconManager().stopScan();
                                                synchronized (beaconLock) {
                                                    foundBeacons.clear();
                                                }
                                            } catch (java.lang.NoClassDefFoundError e) {
                                                e.printStackTrace();
                                            }
                                            postTaskScan(7 * 60 * 1000);
                                        }
                                        postTask(10 * 60 * 1000);
                                    }
                                }
                            });
                        } else {
                            // A null punch-in response is not retried with other beacons; the loop
                            // simply runs again in 30 s.
                            postTask(30000L);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // If the local checks no longer find punch-in due, no other beacon is
                        // tried.
                        if (!canPunchIn()) {
                            postTask(30000);
                            return;
                        }
                        Log.d("BeaconService", "punch  error-----  startTime msg =  " + error.getMessage());
                        TraceLogger.logNoop("punch  error-----  startTime msg =  " + error.getMessage(), "timepunchLog.txt");
                        attempt[0]++;
                        punchBeacon(beaconsInRange, "startTime", attempt[0], new PunchCallback() {
                            @Override
                            public void onPunchResult(boolean success, String punchMode) {
                                if (!success) {
                                    postTask(30000L);
                                } else if (punchMode.equals("startTime")) {
                                    postTask(30000L);
                                } else {
                                    if (!isActivityRunning()) {
                                        try {
                                            getBeaconManager().stopScan();
                                            synchronized (beaconLock) {
                                                foundBeacons.clear();
                                            }
                                        } catch (java.lang.NoClassDefFoundError e) {
                                            e.printStackTrace();
                                        }
                                        postTaskScan(7 * 60 * 1000);
                                    }
                                    postTask(10 * 60 * 1000);
                                }
                            }
                        });
                    }
                });
                // Tagged with the beacon screen's tag, so cancelling that tag in the request queue
                // also cancels these requests.
                beaconPunchRequest.setTag(BeaconPunchActivity.TAG);
                RequestManager.getInstance(context).addToRequestQueue(beaconPunchRequest);
            } else {
                // Punch-in only. After a success, with no screen visible, the loop sleeps until
                // leave time and pauses scanning for waits over 30 s. If leave time has already
                // passed, the next run comes at once.
                if (can_in) {
                    Log.d("BeaconService", "punch in ");
                    punchBeacon(beaconsInRange, "startTime", 0, new PunchCallback() {
                        @Override
                        public void onPunchResult(boolean success, String punchMode) {
                            long diffTimePunchOut;
                            if (!success) {
                                postTask(30000);
                            } else if (punchMode.equals("startTime")) {
                                if (!isActivityRunning()) {
                                    diffTimePunchOut = getMillisUntilLeaveTime();
                                    if (diffTimePunchOut > 30000) {
                                        try {
                                            getBeaconManager().stopScan();
                                            synchronized (beaconLock) {
                                                foundBeacons.clear();
                                            }
                                        } catch (java.lang.NoClassDefFoundError e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (diffTimePunchOut < 0) {
                                        diffTimePunchOut = 0;
                                    }
                                    Log.d("BeaconService", "delay time  diffTimePunchOutDay: " + diffTimePunchOut);
                                    TraceLogger.logNoop("delay time  diffTimePunchOutDay: " + diffTimePunchOut, "timepunchLog.txt");
                                    postTask(diffTimePunchOut);
                                } else {
                                    postTask(30000L);
                                }
                            } else {
                                Log.d("BeaconService", "Activity is running and  punch out success. App default schedule 30 seconds");
                                TraceLogger.logNoop("Activity is running and  punch out success. App default schedule 30 seconds", "timepunchLog.txt");
                                postTask(30000L);
                            }
                        }
                    });
                } else if (can_out) {
                    // Punch-out only, with the same follow-up as the punch-out step after a
                    // combined punch: a 30 s retry on failure, or a 10-minute wait with a scan
                    // restart at 7 minutes on success.
                    Log.d("BeaconService", "punch out ");
                    punchBeacon(beaconsInRange, "endTime", 0, new PunchCallback() {
                        @Override
                        public void onPunchResult(boolean success, String punchMode) {
                            if (!success) {
                                retryPunchOut();
                                postTask(30000L);
                            } else if (punchMode.equals("startTime")) {
                                postTask(30000L);
                            } else {
                                if (!isActivityRunning()) {
                                    try {
                                        getBeaconManager().stopScan();
                                        synchronized (beaconLock) {
                                            foundBeacons.clear();
                                        }
                                    } catch (java.lang.NoClassDefFoundError e) {
                                        e.printStackTrace();
                                    }
                                    postTaskScan(7 * 60 * 1000);
                                }
                                postTask(10 * 60 * 1000);
                            }
                        }
                    });
                } else {
                    // Beacons are in range but nothing is due. This is reachable only with a
                    // screen visible, so the loop checks again in 30 s.
                    postTask(30000L);
                }
            }
        } catch (Exception e) {
            // Any exception during a run is logged and the loop retries in 30 s, so one bad run
            // does not end the schedule.
            e.printStackTrace();
            TraceLogger.logNoop("ERROR " + e.getMessage(), "timepunchLog.txt");
            postTask(30000L);
        }
    }

    /**
     * Milliseconds from now to the next local midnight. The target keeps the current millisecond
     * field, so at 23:59:30.250 it returns 30,000 ms, landing 250 ms after midnight.
     */
    private long getMillisUntilNextDay() {
        long currentMillis = Calendar.getInstance().getTimeInMillis();
        long millis = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        millis = calendar.getTimeInMillis();
        return millis - currentMillis;
    }


    /**
     * Milliseconds from now to today's leave time, parsed as hour:minute from the saved setting;
     * the result is negative once that time has passed. A parse failure, including a missing
     * minute part, returns 10 minutes. Example: leave time 18:30 at 17:00 gives about 5,400,000
     * ms.
     */
    private long getMillisUntilLeaveTime() {
        try {
            long currentMillis = Calendar.getInstance().getTimeInMillis();
            long millis = 0;
            String leave_time = AppPreferences.loadAppSetting().getAttr().getLeave_time();
            String leave_time_override = "";
            if (!TextUtils.isEmpty(leave_time_override)) {
                leave_time = leave_time_override;
            }
            String[] times = leave_time.split(":");
            String hour = times[0];
            String minute = times[1];
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
            calendar.set(Calendar.SECOND, 0);
            millis = calendar.getTimeInMillis();
            return millis - currentMillis;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 10 * 60 * 1000;
    }

    /**
     * Milliseconds until 10 minutes before today's attend time. Once that point has passed, or the
     * setting cannot be parsed, it returns 30 s. Example: attend time 08:30 at 08:25 is already
     * inside the 10-minute margin, so the result is 30,000.
     */
    private long getMillisUntilAttendTime() {
        try {
            long currentMillis = Calendar.getInstance().getTimeInMillis();
            long millis = 0;
            String attend_time = AppPreferences.loadAppSetting().getAttr().getAttend_time();
            String[] times = attend_time.split(":");
            String hour = times[0];
            String minute = times[1];
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
            calendar.set(Calendar.SECOND, 0);
            millis = calendar.getTimeInMillis();
            if (millis - currentMillis - 10 * 60 * 1000 >= 0) {
                return millis - currentMillis - 10 * 60 * 1000;// 10 min before attend time
            } else {
                return 30000L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 30000L;
    }


    private boolean isActivityRunning() {
        // True while the beacon screen or the home screen reports itself visible through
        // AppPreferences. The loop uses it to keep scanning on and skip long sleeps.
        return AppPreferences.isActivityVisible() || AppPreferences.isHomeActivityVisible();
    }

    /**
     * Cancels both the loop and the scan alarm and runs the loop again in one second, reusing the
     * existing loopTaskIntent. Does nothing until initAlarms has run.
     */
    private void rescheduleLoop() {
        if (alarmManager != null) {
            failCount = 0;
            alarmManager.cancel(loopIntent);
            alarmManager.cancel(scanIntent);
            setAlarm(loopTaskIntent, 1000L);
        }
    }

    /**
     * Only the first call after creation, or after cancelAllPendingIntents, does anything. Alarms
     * left from an earlier service instance stay registered with AlarmManager, so they are
     * cancelled before the first loop run is set one second out.
     */
    private void initAlarms() {
        if (alarmManager != null) return;
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        loopTaskIntent = createLoopIntentUpdate(this);
        // Starts as an extra-less message intent, so messageIntent is non-null before any
        // punch-out has happened. Flushing it through showPunchResponse shows nothing while no
        // response has been stored.
        messageIntent = createMessageIntent(this, null, null);
        scanTaskIntent = createScanIntentUpdate(this);

        alarmManager.cancel(loopIntent);
        alarmManager.cancel(messageCancelIntent);
        alarmManager.cancel(scanIntent);

        setAlarm(loopTaskIntent, 1000L);
    }

    /**
     * Schedules the intent at wall-clock now plus the delay, and needs a non-null alarmManager.
     * From Lollipop on, it uses setAlarmClock, which fires exactly even while the device is idle
     * and also uses the intent as the alarm's show intent. Older versions get an exact wake-up
     * alarm.
     */
    private void setAlarm(PendingIntent intent, long delay) {
        // Schedule pending intent
        Calendar calendar = Calendar.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo ac =
                    new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis() + delay, intent);
            alarmManager.setAlarmClock(ac, intent);
        } else {
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis() + delay, intent);
        }
    }

    private MinewBeaconManager getBeaconManager() {
        // The manager is fetched through getInstance on each use instead of being stored in a
        // field.
        return MinewBeaconManager.getInstance(getApplicationContext());
    }

    /**
     * Replaces the loop alarm: the old one is cancelled through its flag-0 handle, and a fresh
     * FLAG_UPDATE_CURRENT intent is scheduled the given number of ms from now. Synchronized with
     * postTaskScan on the service. Does nothing while alarmManager is null.
     */
    private synchronized void postTask(long mDelay) {
        if (alarmManager != null) {
            if (loopTaskIntent != null) {
                alarmManager.cancel(loopIntent);
            }
            loopTaskIntent = createLoopIntentUpdate(this);
            setAlarm(loopTaskIntent, mDelay);
            TraceLogger.logNoop("postTask with delay: " + mDelay, "timepunchLog.txt");
        }
    }

    /**
     * Replaces the scan-restart alarm the same way; that alarm only restarts scanning and never
     * runs the loop.
     */
    private synchronized void postTaskScan(long mDelay) {
        if (alarmManager != null) {
            if (scanTaskIntent != null) {
                alarmManager.cancel(scanIntent);
            }
            scanTaskIntent = createScanIntentUpdate(this);
            setAlarm(scanTaskIntent, mDelay);
            TraceLogger.logNoop("postTaskScan with delay: " + mDelay, "timepunchLog.txt");
        }
    }

    /**
     * success is true whenever the server answered, even when it reported failure; error carries
     * the reason text.
     */
    private interface AppSettingCallback {
        void onComplete(boolean success, String error);
    }

    /**
     * True when the stored app-setting request day differs from today's yyyy.MM.dd date in the
     * default time zone, including when no day has been stored yet.
     */
    private boolean isNewDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        Date date = new Date();
        String today = sdf.format(date);
        String oldDay = AppPreferences.getAppSettingRequestDay();
        return !today.equals(oldDay);
    }

    /**
     * Punch-in is due when beacon_auto is positive, auto punch-in is enabled and local history
     * holds no punch-in for the last domain and user today. The time of day is not checked.
     */
    private boolean canPunchIn() {
        if (AppPreferences.loadAppSetting().getAttr().getBeacon_auto() <= 0) {
            return false;
        }

        boolean autoPunchInEnabled = AppPreferences.isAutoPunchInEnabled();
        if (!autoPunchInEnabled) {
            return false;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        Date date = new Date();
        String today = sdf.format(date);
        Log.d("BeaconService", "today IN---- " + today);
        String lastDomain = AppPreferences.getLastDomain();
        String lastUsername = AppPreferences.getLastUsername();
        // Query search history with domain, user and today
        PunchHistoryDao historyDao = PunchHistoryDao.getInstance();
        ListHistoryModel historyPunchIns = historyDao.queryPunchInPerDay(this, lastDomain, lastUsername, today);
        if (historyPunchIns != null && historyPunchIns.getSize() > 0) {
            Log.d("BeaconService", "Already Punch In");
            TraceLogger.logNoop("Already Punch In", "timepunchLog.txt");
            return false;
        }

        Log.d("BeaconService", "Can Punch In");
        TraceLogger.logNoop("Can Punch In", "timepunchLog.txt");
        return true;
    }

    /**
     * Punch-out is due when beacon_auto is positive, auto punch-out is enabled, a leave time is
     * set, no punch-out is stored for today, and the local time is at or past leave time.
     */
    private boolean canPunchOut() {
        if (AppPreferences.loadAppSetting().getAttr().getBeacon_auto() <= 0) {
            return false;
        }

        String leave_time = AppPreferences.loadAppSetting().getAttr().getLeave_time();
        String leave_time_override = "";
        if (!TextUtils.isEmpty(leave_time_override)) {
            leave_time = leave_time_override;
        }

        boolean autoPunchOutEnabled = AppPreferences.isAutoPunchOutEnabled();
        if (!autoPunchOutEnabled) {
            return false;
        }

        if (TextUtils.isEmpty(leave_time)) {
            return false;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        Date date = new Date();
        String today = sdf.format(date);
        Log.d("BeaconService", "today OUT---- " + today);
        String lastDomain = AppPreferences.getLastDomain();
        String lastUsername = AppPreferences.getLastUsername();
        // Query search history with domain, user and today
        PunchHistoryDao historyDao = PunchHistoryDao.getInstance();
        ListHistoryModel historyPunchOuts = historyDao.queryPunchOutPerDay(this, lastDomain, lastUsername, today);
        if (historyPunchOuts != null && historyPunchOuts.getSize() > 0) {
            Log.d("BeaconService", "Already Punch Out");
            TraceLogger.logNoop("Already Punch Out", "timepunchLog.txt");
            return false;
        }
        // Leave time is read from fixed positions, so it must be zero-padded HH:mm. Example: for
        // 18:00, 17:59 gives false and 18:00 gives true; for 09:05, 10:00 gives true because the
        // hour alone is larger.
        int currentHour = date.getHours();
        int currentMinute = date.getMinutes();
        int hour = Integer.valueOf(leave_time.substring(0, 2));
        int minute = Integer.valueOf(leave_time.substring(3, 5));
        if ((currentHour > hour) || (currentHour == hour && currentMinute >= minute)) {
            return true;
        } else {
            Log.d("BeaconService", "Current time cannot punch out currentHour = " + currentHour + " currentMinute = " + currentMinute + " end string = " + leave_time);
            TraceLogger.logNoop("Current time cannot punch out currentHour = " + currentHour + " currentMinute = " + currentMinute + " end string = " + leave_time, "timepunchLog.txt");
            return false;
        }
    }

    /**
     * Returns the first of today's punch-outs whose status equals the success message, or null if
     * there is none; showPunchResponse checks its punch method.
     */
    private PunchHistory getTodayPunchHistory() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        Date date = new Date();
        String today = sdf.format(date);
        String lastDomain = AppPreferences.getLastDomain();
        String lastUsername = AppPreferences.getLastUsername();
        // Query search history with domain, user and today
        PunchHistoryDao historyDao = PunchHistoryDao.getInstance();
        ListHistoryModel historyModel = historyDao.queryPunchOutPerDayWithStatus(this, lastDomain, lastUsername, today, getString(R.string.punch_out_success_content));
        if (historyModel != null && historyModel.getSize() > 0) {
            return historyModel.get(0);
        }
        return null;
    }

    /**
     * Pushes the pending punch-out message back 15 minutes by re-arming messageIntent, which still
     * carries the last stored extras.
     */
    private void retryPunchOut() {
        if (messageIntent != null) {
            alarmManager.cancel(messageCancelIntent);
            setAlarm(messageIntent, 15 * 60 * 1000);
        }
    }

    /**
     * Tries the beacons in order, starting at index, until a request gets a response. On an error,
     * it moves to the next beacon as long as the mode is still due; running past the end of the
     * list reports failure. The callback always receives the mode it was called with.
     */
    private void punchBeacon(final List<BeaconModel> beaconList, final String punchMode, final int index, final PunchCallback callback) {
        if (index >= beaconList.size()) {
            callback.onPunchResult(false, punchMode);
            return;
        }
        BeaconModel beacon = beaconList.get(index);
        // attempt copies index, so the error listener can move on to the next beacon.
        final int[] attempt = {index};
        Log.d("BeaconService", "start punch with mode  ---------------" + punchMode);
        TraceLogger.logNoop("start punch with mode  ---------------" + punchMode, "timepunchLog.txt");
        BeaconPunchRequest beaconPunchRequest = new BeaconPunchRequest(punchMode, beacon, this, new Response.Listener<PunchResponse>() {
            @Override
            public void onResponse(PunchResponse punchResponse) {
                if (punchResponse != null) {
                    Log.d("BeaconService", "punch  success " + punchMode);
                    TraceLogger.logNoop("punch  success " + punchMode, "timepunchLog.txt");
                    // A punch-out response saves the returned tpseq and defers the notification:
                    // any pending message is cancelled, and a new 15-minute message alarm carries
                    // this response.
                    if (punchMode.equals("endTime")) {
                        if (punchResponse.getRows() != null && punchResponse.getRows().getTpseq() != null) {
                            TpseqModel tpseq = new TpseqModel(BeaconService.this);
                            tpseq.setDomain(AppPreferences.getLastDomain());
                            tpseq.setUser(AppPreferences.getLastUsername());
                            tpseq.setTpseq(punchResponse.getRows().getTpseq());
                            tpseq.save();
                        }
                        if (messageIntent != null) {
                            alarmManager.cancel(messageCancelIntent);
                            messageIntent = null;
                        }
                        if (alarmManager != null) { // null once the service is destroyed
                            messageIntent = createMessageIntent(BeaconService.this, punchResponse, punchMode);
                            setAlarm(messageIntent, 15 * 60 * 1000);
                        }
                    } else {
                        // A punch-in response first flushes any pending punch-out message, so that
                        // punch-out is recorded before the punch-in, and then shows the punch-in.
                        if (messageIntent != null) {
                            alarmManager.cancel(messageCancelIntent);
                            showPunchResponse(BeaconService.this, pendingPunchMode, pendingPunchResponse);
                            pendingPunchMode = null;
                            pendingPunchResponse = null;
                            messageIntent = null;
                        }
                        showPunchMessage(punchMode, AppPreferences.getLastUsername(), punchResponse,
                                getString(R.string.str_beacon_name), R.drawable.ic_beacon_notification);
                    }
                    callback.onPunchResult(true, punchMode);
                } else {
                    // A null response counts as failure and does not move on to other beacons.
                    callback.onPunchResult(false, punchMode);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("BeaconService", "punch  error-----  " + punchMode + " msg =  " + error.getMessage());
                TraceLogger.logNoop("punch  error-----  " + punchMode + " msg =  " + error.getMessage(), "timepunchLog.txt");
                // Stops trying further beacons once the local checks no longer find this mode due.
                if (punchMode.equals("startTime") && !canPunchIn()) {
                    callback.onPunchResult(false, punchMode);
                    return;
                }
                if (punchMode.equals("endTime") && !canPunchOut()) {
                    callback.onPunchResult(false, punchMode);
                    return;
                }
                attempt[0]++;
                punchBeacon(beaconList, punchMode, attempt[0], callback);
            }
        });
        // Uses the same tag as the punch-in request in the loop, so both kinds can be cancelled
        // together.
        beaconPunchRequest.setTag(BeaconPunchActivity.TAG);
        RequestManager.getInstance(this).addToRequestQueue(beaconPunchRequest);
    }

    /**
     * Records a punch as a history entry with method auto for the last domain and shows its
     * notification. The server code picks the status string resource, and any unlisted code uses
     * the fail string. For -5, a non-empty server message takes priority, and -3 uses the same
     * punch-in string for both modes.
     */
    private void showPunchMessage(String type, String title, PunchResponse punchResponse, String deviceName, int icon) {
        // Does nothing while the app config is disabled, so no history entry is saved either.
        if (!AppConfig.getInstance().isEnabled()) {
            return;
        }

        // create new history item and save to history list
        PunchHistory history = new PunchHistory(this);
        history.set_code(punchResponse.getRows().getCode());
        history.set_punch_mode(type);
        history.set_type_punch(deviceName);
        history.set_title(title);
        history.set_domain(AppPreferences.getLastDomain());
        history.set_punch_method("auto");

        Log.d("BeaconService", "show message punch-----  " + type + "=====" + punchResponse.getRows().getCode());
        TraceLogger.logNoop("show message punch-----  " + type + "=====" + punchResponse.getRows().getCode(), "timepunchLog.txt");
        if (type.equals("startTime")) {
            int punchStatus = punchResponse.getRows().getCode();
            switch (punchStatus) {
                case 1:
                    history.set_status(getString(R.string.punch_in_success_content));
                    break;
                case -2:
                    history.set_status(getString(R.string.punch_in_already));
                    break;
                case -1:
                    history.set_status(getString(R.string.punch_in_expired));
                    break;
                case 0:
                    history.set_status(getString(R.string.can_not_punch));
                    break;
                case -5:
                    if (!TextUtils.isEmpty(punchResponse.getMsg())) {
                        history.set_status(punchResponse.getMsg());
                    } else {
                        history.set_status(getString(R.string.punch_in_per_device));
                    }
                    break;
                case -3:
                    history.set_status(getString(R.string.punch_in_existed_yesterday));
                    break;
                default:
                    history.set_status(getString(R.string.punch_in_fail));
                    break;
            }
        } else if (type.equals("endTime")) {
            int status = punchResponse.getRows().getCode();
            switch (status) {
                case 1:
                    history.set_status(getString(R.string.punch_out_success_content));
                    break;
                case -2:
                    history.set_status(getString(R.string.punch_out_already));
                    break;
                case -1:
                    history.set_status(getString(R.string.punch_out_expired));
                    break;
                case 0:
                    history.set_status(getString(R.string.can_not_punch));
                    break;
                case -5:
                    if (!TextUtils.isEmpty(punchResponse.getMsg())) {
                        history.set_status(punchResponse.getMsg());
                    } else {
                        history.set_status(getString(R.string.punch_out_per_device));
                    }
                    break;
                case -3:
                    history.set_status(getString(R.string.punch_in_existed_yesterday));
                    break;
                default:
                    history.set_status(getString(R.string.punch_out_fail));
                    break;
            }
        }

        // Date and time come from the server response, not from the device clock.
        history.set_date_punch(DateTimeUtils.formatDate(punchResponse.getRows().getDate()));

        history.set_time_punch(DateTimeUtils.formatTime(punchResponse.getRows().getTime()));
        history.save();

        // Show the punch notification
        PunchNotifier.showPunchNotification(this, icon, history, true);
    }

    private interface PunchCallback {
        void onPunchResult(boolean success, String punchMode);
    }

    /**
     * Removes only the first item with the key and ignores a null list.
     */
    private void removeBeaconByKey(List<BeaconModel> beaconList, String key) {
        if (beaconList == null) return;
        Iterator<BeaconModel> iterator = beaconList.iterator();
        while (iterator.hasNext()) {
            BeaconModel item = iterator.next();
            if (item.getPrimaryKey().equals(key)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Matches by primary key and returns false for a null list.
     */
    private boolean containsBeacon(List<BeaconModel> beaconList, String key) {
        if (beaconList == null) return false;
        for (BeaconModel item : beaconList) {
            if (item.getPrimaryKey().equals(key)) return true;
        }
        return false;
    }

    /**
     * Builds the raw list for the screens from every scanned beacon that has a name and minor. A
     * scanned beacon matches a registered one when its name equals name_default and the minors are
     * equal; matches take the registered display name and range and are flagged registered. Every
     * entry gets the measured distance.
     */
    private ArrayList<BeaconModel> toRegisteredBeacons(List<BeaconModel> beaconModels, List<MinewBeacon> beaconList) {
        ArrayList<BeaconModel> results = new ArrayList<>();
        for (MinewBeacon minewBeacon : beaconList) {
            if (TextUtils.isEmpty(minewBeacon.getName()) || TextUtils.isEmpty(minewBeacon.getMinor())) {
                continue;
            }
            BeaconModel tmp = new BeaconModel(minewBeacon);
            for (BeaconModel beaconModel : beaconModels) {
                if (TextUtils.isEmpty(beaconModel.getName_default()) || TextUtils.isEmpty(beaconModel.getMinor())) {
                    continue;
                }
                if (minewBeacon.getName().equals(beaconModel.getName_default()) && minewBeacon.getMinor().equals(beaconModel.getMinor())) {
                    tmp.setName_set(beaconModel.getName_set());
                    tmp.setRange(beaconModel.getRange());
                    tmp.setRegist(true);
                    break;
                }
            }
            tmp.setRealRange(minewBeacon.getDistance());
            results.add(tmp);
        }
        return results;
    }

    /**
     * Keeps only scanned beacons that match a registered one, using the same name and minor test,
     * and builds a fresh model from the scan values. rangeGood is true when the measured distance
     * is within the registered range: against a range of 3, a distance of 2.5 passes and 3.5
     * fails.
     */
    private ArrayList<BeaconModel> toRangedBeacons(List<BeaconModel> beaconModels, List<MinewBeacon> beaconList) {
        ArrayList<BeaconModel> results = new ArrayList<>();
        for (MinewBeacon minewBeacon : beaconList) {
            if (TextUtils.isEmpty(minewBeacon.getName()) || TextUtils.isEmpty(minewBeacon.getMinor())) {
                continue;
            }
            for (BeaconModel beaconModel : beaconModels) {
                if (TextUtils.isEmpty(beaconModel.getName_default()) || TextUtils.isEmpty(beaconModel.getMinor())) {
                    continue;
                }
                if (minewBeacon.getName().equals(beaconModel.getName_default()) && minewBeacon.getMinor().equals(beaconModel.getMinor())) {
                    BeaconModel tmp = new BeaconModel("", minewBeacon.getName(), false, minewBeacon.getMajor(),
                            minewBeacon.getMinor(), minewBeacon.getMacAddress(), true, minewBeacon.getDistance(), minewBeacon.getUuid());

                    tmp.setRangeGood(minewBeacon.getDistance() <= beaconModel.getRange());
                    tmp.setName_set(beaconModel.getName_set());

                    tmp.setRealRange(minewBeacon.getDistance());
                    tmp.setRange(beaconModel.getRange());
                    results.add(tmp);
                    break;
                }
            }
        }
        return results;
    }

    // A found beacon is dropped once it has been missed 10 times in a row
    private ArrayList<BeaconModel> filterBeaconsByMiss(List<BeaconModel> beaconModels, ArrayList<BeaconModel> foundBeacons, List<MinewBeacon> beaconList) {
        // With no registered beacons, the found list and all counts are reset.
        if (beaconModels.size() <= 0) {
            foundBeacons.clear();
            beaconMissCounts.clear();
            return foundBeacons;
        }

        // An empty scan gives every tracked key one more miss, capped at 10, and removes a beacon
        // in place when it reaches 10. Example: a beacon last seen in range has count 0, so it
        // survives nine empty scans and goes on the tenth.
        if (beaconList.size() <= 0) {
            for (String key : beaconMissCounts.keySet()) {
                Integer miss = beaconMissCounts.get(key);
                int missCount = miss == null ? 10 : miss + 1 > 10 ? 10 : miss + 1;
                beaconMissCounts.put(key, missCount);
                if (missCount >= 10) {
                    removeBeaconByKey(foundBeacons, key);
                }
            }
            return foundBeacons;
        }

        List<BeaconModel> beaconInRange = toRangedBeacons(beaconModels, beaconList);

        // A registered beacon within range gets count 0 and is added if missing. One seen out of
        // range gains a miss, and one with no count yet starts at 10, so it is not kept before it
        // has been in range once.
        for (BeaconModel tmp : beaconInRange) {
            if (tmp.isRangeGood()) {
                beaconMissCounts.put(tmp.getPrimaryKey(), 0);
                if (!containsBeacon(foundBeacons, tmp.getPrimaryKey())) {
                    foundBeacons.add(tmp);
                }
            } else {
                Integer miss = beaconMissCounts.get(tmp.getPrimaryKey());
                int missCount = miss == null ? 10 : miss + 1 > 10 ? 10 : miss + 1;
                beaconMissCounts.put(tmp.getPrimaryKey(), missCount);
            }
        }

        // Found beacons missing from this scan also gain a miss.
        for (BeaconModel tmp : foundBeacons) {
            boolean exist = false;
            for (BeaconModel beaconModel : beaconInRange) {
                if (tmp.getPrimaryKey().equals(beaconModel.getPrimaryKey())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                Integer miss = beaconMissCounts.get(tmp.getPrimaryKey());
                int missCount = miss == null ? 10 : miss + 1 > 10 ? 10 : miss + 1;
                beaconMissCounts.put(tmp.getPrimaryKey(), missCount);
            }
        }


        // The returned list is new and leaves out entries at 10 misses; the caller stores it as
        // foundBeacons.
        ArrayList<BeaconModel> beaconModelList = new ArrayList<>();
        for (BeaconModel tmp : foundBeacons) {
            Integer miss = beaconMissCounts.get(tmp.getPrimaryKey());
            if (miss != null && miss >= 10) {
                // not include
            } else {
                beaconModelList.add(tmp);
            }
        }
        return beaconModelList;
    }

    /**
     * Uses startForegroundService on the platforms that require it. The service posts its
     * foreground notification from onStartCommand only when auto punch is active and the beacon
     * manager was not yet running.
     */
    public static void startForegroundBeaconService(Context context) {
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction("ACTION_START_BEACON_SERVICE");
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * The scan helpers are aliases for starting and stopping the service.
     */
    public static void startBeaconScan(Context context) {
        startBeaconService(context);
    }

    public static void stopBeaconScan(Context context) {
        stopBeaconService(context);
    }

    public static void startBeaconService(Context context) {
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction("ACTION_START_BEACON_SERVICE");
        context.startService(intent);
    }

    /**
     * The stop request is sent as a start command, and onStartCommand decides whether to stop the
     * service or only pause scanning.
     */
    public static void stopBeaconService(Context context) {
        Intent intent = new Intent(context, BeaconService.class);
        intent.setAction("ACTION_STOP_BEACON_SERVICE");
        context.startService(intent);
    }


    /**
     * Reacts to BLUETOOTH_STATUS_CHANGE_ACTION broadcasts carrying BLUETOOTH_STATUS, read as 0
     * when the extra is absent. Status 2 clears the list and restarts scanning. Status 0 clears
     * it, sends the screens empty lists with the Bluetooth state false, and stops scanning. Other
     * values are ignored.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            String action = _intent.getAction();
            TraceLogger.logDebug("BeaconService", "receiver :: " + action);
            if ("BLUETOOTH_STATUS_CHANGE_ACTION".equals(action)) {
                int bluetoothStatus = _intent.getIntExtra("BLUETOOTH_STATUS", 0);
                if (bluetoothStatus == 2) {
                    synchronized (beaconLock) {
                        foundBeacons.clear();
                    }
                    try {
                        getBeaconManager().startScan();
                    } catch (java.lang.NoClassDefFoundError e) {
                        e.printStackTrace();
                    }
                } else if (bluetoothStatus == 0) {
                    synchronized (beaconLock) {
                        foundBeacons.clear();
                    }
                    Intent intent = new Intent("ACTION_UPDATE_NEW_BEACON_LIST");
                    intent.putParcelableArrayListExtra("BUNDLE_EXT_BEACON_DATA", new ArrayList<BeaconModel>());
                    intent.putParcelableArrayListExtra("BUNDLE_EXT_BEACON_RAW", new ArrayList<BeaconModel>());
                    intent.putExtra("BUNDLE_EXT_BLUETOOTH_STATE", false);
                    LocalBroadcastManager.getInstance(BeaconService.this).sendBroadcast(intent);
                    try {
                        getBeaconManager().stopScan();
                    } catch (java.lang.NoClassDefFoundError e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Registered as a context receiver rather than with LocalBroadcastManager, listening only for
     * BLUETOOTH_STATUS_CHANGE_ACTION.
     */
    private void registerBluetoothReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLUETOOTH_STATUS_CHANGE_ACTION");
        registerReceiver(bluetoothReceiver, intentFilter);
    }

    /**
     * Unregisters only while serviceRunning is true, since registration happens on the same path
     * that sets the flag. Any exception from unregistering is ignored.
     */
    private void unregisterBluetoothReceiver() {
        try {
            if (serviceRunning)
                unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            // Nothing to do here
        }
    }

    /**
     * Fetches the app setting, tagged APP_SETTING_REQUEST so onDestroy can cancel it. A reply with
     * success false turns off auto punch-in and punch-out and clears the saved setting, yet still
     * reports success, so the day is marked done. On a successful reply, the callback runs before
     * the response is saved; the loop run it schedules comes a second later, after the save.
     */
    private void requestAppSetting(final AppSettingCallback callback) {
        AppSettingRequest appSettingRequest = new AppSettingRequest(this, new Response.Listener<AppSettingResponse>() {
            @Override
            public void onResponse(AppSettingResponse response) {
                if (response != null) {
                    if (!response.isSuccess()) {
                        // clear all
                        AppPreferences.setAutoPunchInEnabled(false);
                        AppPreferences.setAutoPunchOutEnabled(false);
                        AppPreferences.saveAppSetting(null);
                        if (callback != null) {
                            callback.onComplete(true, "success false");
                        }
                    } else {
                        // save app setting
                        if (callback != null) {
                            callback.onComplete(true, "");
                        }
                        AppPreferences.saveAppSetting(response);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error reports failure with the Volley message, and the loop then
                // retries the refresh in 30 s.
                callback.onComplete(false, error.getMessage());
            }
        });
        appSettingRequest.setTag("APP_SETTING_REQUEST");
        RequestManager.getInstance(this).addToRequestQueue(appSettingRequest);
    }
}
