/*
 * Reports the outcome of a time punch to the user and records it. The two handlers turn a server
 * result code into a saved PunchHistory row, a system notification and an alert dialog, and for
 * non-start punches the new-API handler also stores the returned tpseq. showPunchNotification
 * builds the notification and adds mode-specific vibration and lights when sound is on, while
 * getTpseqForPunch reads back a tpseq stored today. The handlers run on this activity, using it
 * for strings, dialogs and finish(), and they return true only when the server refused the punch
 * with code 0 or -3.
 */
package com.talmedex.nfc_app.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.ListHistoryModel;
import com.talmedex.nfc_app.model.PunchHistory;
import com.talmedex.nfc_app.model.TpseqModel;
import com.talmedex.nfc_app.pushnotification.GlobalMessengerFCMListenerService;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.PunchResponse;
import com.talmedex.nfc_app.service.client.wifipunch_old_api.PunchOldApiResponse;
import com.talmedex.nfc_app.ui.HistoryPunchActivity;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Extends BaseActivity so the handlers can pass this activity as the context for PunchHistory,
 * TpseqModel, notifications and dialogs, and can finish it.
 */
public class PunchNotifier extends BaseActivity {

    /**
     * Instance counterpart of showPunchNotification that uses this activity as the context; unlike
     * the static one it never sets vibration or lights, so withSound only adds the default
     * notification sound.
     */
    public void notifyPunch(int drawable, PunchHistory history, boolean withSound) {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        long[] vStartPattern = {0, 300 , 500, 300, 500, 300};
        long[] vEndPattern = {0, 700 , 1000, 700};
        // The channel is created before the builder names it; on Android 8 and later a
        // notification posted to a channel that does not exist is not shown.
        GlobalMessengerFCMListenerService.createGroupwareChannel(this);
        android.support.v4.app.NotificationCompat.Builder mBuilder = null;
        mBuilder =
                new android.support.v4.app.NotificationCompat.Builder(this, "TIME_PUNCH_GROUPWARE")
                        .setTicker(history.get_title())
                        .setSmallIcon(drawable)
                        .setContentTitle(history.get_title())
                        .setContentText(history.get_status())
                        .setAutoCancel(true);
        if (withSound){
            mBuilder.setSound(sound);
        }

        // No default flags, so the system adds no sound, vibration or lights of its own and only
        // what was set explicitly applies.
        mBuilder.setDefaults(0);

        // The expanded view lists the status, the punch time and the current domain, while the
        // collapsed view shows only the title and status.
        android.support.v4.app.NotificationCompat.InboxStyle inboxStyle =
                new android.support.v4.app.NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(history.get_title());
        inboxStyle
                .addLine(history.get_status())
                .addLine(getString(R.string.time_punch) + history.get_time_punch())
                .addLine(getString(R.string.hostname_punch) + AppPreferences.getDomain());
        mBuilder.setStyle(inboxStyle);
        // Sets an ID for the notification
        int mNotificationId = AppPreferences.getNotificationId();
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, HistoryPunchActivity.class);
        // The notification id doubles as the request code, so punches with different ids get
        // separate PendingIntents rather than sharing one; tapping any of them opens
        // HistoryPunchActivity.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, mNotificationId, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Builds and posts the punch notification from any context, and both handlers call it with
     * this activity. The id comes from AppPreferences, so whether a new punch replaces an earlier
     * notification depends on the value returned there.
     */
    public static void showPunchNotification(Context context, int drawable, PunchHistory history, boolean withSound) {
        GlobalMessengerFCMListenerService.createGroupwareChannel(context);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Each pattern alternates off and on durations in milliseconds and starts with zero delay:
        // punch in gives three 300 ms pulses split by 500 ms pauses, and punch out gives two 700
        // ms pulses split by a 1000 ms pause.
        long[] vStartPattern = {0, 300 , 500, 300, 500, 300};
        long[] vEndPattern = {0, 700 , 1000, 700};
        android.support.v4.app.NotificationCompat.Builder mBuilder = null;
        mBuilder =
                new android.support.v4.app.NotificationCompat.Builder(context, "TIME_PUNCH_GROUPWARE")
                        .setTicker(history.get_title())
                        .setSmallIcon(drawable)
                        .setContentTitle(history.get_title())
                        .setContentText(history.get_status())
                        .setAutoCancel(true);
        // Vibration and lights are tied to withSound, and the handlers pass true only for code 1,
        // so only a successful punch vibrates or blinks.
        if (withSound){
            mBuilder.setSound(sound);
            // Modes other than startTime and endTime, null included, get sound only.
            if ("startTime".equals(history.get_punch_mode())){
                mBuilder.setVibrate(vStartPattern);
                // A punch in blinks blue 500 ms on and 500 ms off, and a punch out blinks red 100
                // ms on and 800 ms off.
                mBuilder.setLights(Color.BLUE, 500, 500);
            }else if ("endTime".equals(history.get_punch_mode())){
                mBuilder.setVibrate(vEndPattern);
                mBuilder.setLights(Color.RED, 100, 800);
            }
        }
        // Called after the explicit sound, vibration and lights are set; the zero flags keep the
        // system from adding any defaults on top.
        mBuilder.setDefaults(0);

        android.support.v4.app.NotificationCompat.InboxStyle inboxStyle =
                new android.support.v4.app.NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(history.get_title());
        inboxStyle
                .addLine(history.get_status())
                .addLine(context.getString(R.string.time_punch) + history.get_time_punch())
                .addLine(context.getString(R.string.hostname_punch) + AppPreferences.getDomain());
        mBuilder.setStyle(inboxStyle);
        int mNotificationId = AppPreferences.getNotificationId();
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, HistoryPunchActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, mNotificationId, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Delegates to the base class's buildDialog with the same arguments.
     */
    public AlertDialog createAlertDialog(Context context, String title, String msg, String btn1Txt, String btn2txt,
                                         DialogInterface.OnClickListener listener) {
        return buildDialog(context, title, msg, btn1Txt, btn2txt, listener);
    }

    /**
     * The dialog has one OK button and cannot be cancelled with back or an outside tap, so the
     * user must press OK. When finish is true, that press also closes the activity, and the
     * handlers pass true only for the refusal codes 0 and -3.
     */
    public static void showAlert(String title, String message, final Activity context, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(
                context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (finish) {
                            context.finish();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        if (!alert.isShowing()) {
            alert.show();
        }
    }

    /**
     * Turns a new-API punch reply into a history row, a notification and an alert. It returns
     * false at once when the response or its rows are null. Codes 0 and -3 show a warning whose OK
     * closes the activity and return true, and every other path returns false. Example: mode
     * endTime with code 1 stores any tpseq, saves a punch_out_success_content row, posts a
     * notification with sound, the end vibration and a red light, shows the alert and returns
     * false.
     */
    protected boolean handlePunchResponse(String punchMode, String punchMethod, PunchResponse response, String url, int drawable, String type_punch) {
        if (response == null || response.getRows() == null) {
            return false;
        }
        PunchHistory punchHistory = new PunchHistory(this);
        punchHistory.set_code(response.getRows().getCode());
        // showPunchNotification reads the mode stored here to pick the vibration pattern and light
        // colour.
        punchHistory.set_punch_mode(punchMode);
        // url is stored through set_type_punch and type_punch through set_punch_method;
        // getTpseqForPunch later compares the stored punch method with "manual", so the type_punch
        // argument decides whether a tpseq is reused.
        punchHistory.set_type_punch(url);
        punchHistory.set_title(punchMethod);
        punchHistory.set_domain(AppPreferences.getDomain());
        punchHistory.set_punch_method(type_punch);
        // Only the exact string startTime takes the punch-in branch; any other mode, null
        // included, is handled as a punch out.
        if ("startTime".equals(punchMode)) {
            switch (response.getRows().getCode()) {
                case -1:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getRows().getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getRows().getTime()));
                    punchHistory.set_status(getString(R.string.punch_in_expired));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_in_expired), this, false);
                    // finish runs straight after show, so the activity closes without waiting for
                    // OK, whereas for codes 0 and -3 the OK press closes it.
                    this.finish();
                    break;
                // Refusals save no history row and post no notification, so the row built above is
                // dropped unsaved.
                case 0:
                    showAlert(
                            getResources().getString(R.string.punch_in_warning),
                            getResources().getString(R.string.can_not_punch),
                            this,
                            true
                    );
                    return true;
                case 1:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getRows().getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getRows().getTime()));
                    punchHistory.set_status(getString(R.string.punch_in_success_content));
                    punchHistory.save();
                    // Only the success case passes withSound true, so only it plays a sound and,
                    // through the stored punch mode, vibrates and blinks.
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, true);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_in_success_content), this, false);
                    break;
                case -2:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getRows().getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getRows().getTime()));
                    punchHistory.set_status(getString(R.string.punch_in_already));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_in_already), this, false);
                    break;
                case -3:
                    showAlert(
                            getResources().getString(R.string.punch_in_warning),
                            getResources().getString(R.string.punch_in_existed_yesterday),
                            this,
                            true
                    );
                    return true;
                case -5:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getRows().getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getRows().getTime()));
                    // The server message is used when it is non-empty; a null or empty msg falls
                    // back to the per-device string, and the alert below shows whichever was
                    // stored.
                    punchHistory.set_status(
                            !TextUtils.isEmpty(response.getMsg())
                                    ? response.getMsg()
                                    : getString(R.string.punch_in_per_device)
                    );
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), punchHistory.get_status() , this, false);
                    break;
                default:
                    break;
            }
        } else {
            // For a punch out the tpseq is stored before the code is checked, so it is kept for
            // any code, refusals and unlisted codes included, as long as the rows carry one.
            if (response.getRows() != null && response.getRows().getTpseq() != null){
                // The row is keyed by the current domain and user, the same keys getTpseqForPunch
                // queries with.
                TpseqModel tpseqModel = new TpseqModel(this);
                tpseqModel.setDomain(AppPreferences.getDomain());
                tpseqModel.setUser(AppPreferences.getUser());
                tpseqModel.setTpseq(response.getRows().getTpseq());
                tpseqModel.save();
            }
            switch (response.getRows().getCode()) {
                case -1:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getRows().getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getRows().getTime()));
                    punchHistory.set_status(getString(R.string.punch_out_expired));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_out_expired), this, false);
                    this.finish();
                    break;
                case 0:
                    showAlert(
                            getResources().getString(R.string.punch_in_warning),
                            getResources().getString(R.string.can_not_punch),
                            this,
                            true
                    );
                    return true;
                case 1:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getRows().getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getRows().getTime()));
                    punchHistory.set_status(getString(R.string.punch_out_success_content));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, true);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_out_success_content), this, false);
                    break;
                case -2:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getRows().getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getRows().getTime()));
                    punchHistory.set_status(getString(R.string.punch_out_already));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_out_already), this, false);
                    break;
                case -3:
                    showAlert(
                            getResources().getString(R.string.punch_in_warning),
                            getResources().getString(R.string.punch_in_existed_yesterday),
                            this,
                            true
                    );
                    return true;
                case -5:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getRows().getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getRows().getTime()));
                    punchHistory.set_status(
                            !TextUtils.isEmpty(response.getMsg())
                                    ? response.getMsg()
                                    : getString(R.string.punch_out_per_device)
                    );
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), punchHistory.get_status() , this, false);
                    break;
                default:
                    break;
            }
        }
        // Reached by codes -1, 1, -2 and -5 and by any code not listed.
        return false;

    }

    /**
     * Applies the same code handling as handlePunchResponse to an old-API reply, which carries
     * code, date, time and msg at the top level. It stores no tpseq, so punches handled here leave
     * nothing for getTpseqForPunch to return.
     */
    protected boolean handleOldPunchResponse(String punchMode, String punchMethod, PunchOldApiResponse response, String url, int drawable, String type_punch) {
        PunchHistory punchHistory = new PunchHistory(this);
        punchHistory.set_code(response.getCode());
        punchHistory.set_punch_mode(punchMode);
        punchHistory.set_type_punch(url);
        punchHistory.set_title(punchMethod);
        punchHistory.set_domain(AppPreferences.getDomain());
        punchHistory.set_punch_method(type_punch);
        if ("startTime".equals(punchMode)) {
            switch (response.getCode()) {
                case -1:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getTime()));
                    punchHistory.set_status(getString(R.string.punch_in_expired));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_in_expired), this, false);
                    this.finish();
                    break;
                case 0:
                    showAlert(
                            getResources().getString(R.string.punch_in_warning),
                            getResources().getString(R.string.can_not_punch),
                            this,
                            true
                    );
                    return true;
                case 1:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getTime()));
                    punchHistory.set_status(getString(R.string.punch_in_success_content));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, true);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_in_success_content), this, false);
                    break;
                case -2:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getTime()));
                    punchHistory.set_status(getString(R.string.punch_in_already));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_in_already), this, false);
                    break;
                case -3:
                    showAlert(
                            getResources().getString(R.string.punch_in_warning),
                            getResources().getString(R.string.punch_in_existed_yesterday),
                            this,
                            true
                    );
                    return true;
                case -5:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getTime()));
                    punchHistory.set_status(!TextUtils.isEmpty(response.getMsg()) ? response.getMsg() : getString(R.string.punch_in_per_device));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), punchHistory.get_status(), this, false);
                    break;
                default:
                    break;
            }
        } else {

            // The punch-out codes mirror the punch-in ones with punch_out strings, while the
            // refusals 0 and -3 reuse the punch-in warning texts.
            switch (response.getCode()) {
                case -1:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getTime()));
                    punchHistory.set_status(getString(R.string.punch_out_expired));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_out_expired), this, false);
                    this.finish();
                    break;
                case 0:
                    showAlert(
                            getResources().getString(R.string.punch_in_warning),
                            getResources().getString(R.string.can_not_punch),
                            this,
                            true
                    );
                    return true;
                case 1:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getTime()));
                    punchHistory.set_status(getString(R.string.punch_out_success_content));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, true);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_out_success_content), this, false);
                    break;
                case -2:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getTime()));
                    punchHistory.set_status(getString(R.string.punch_out_already));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), getString(R.string.punch_out_already), this, false);
                    break;
                case -3:
                    showAlert(
                            getResources().getString(R.string.punch_in_warning),
                            getResources().getString(R.string.punch_in_existed_yesterday),
                            this,
                            true
                    );
                    return true;
                case -5:
                    punchHistory.set_date_punch(DateTimeUtils.formatDate(response.getDate()));
                    punchHistory.set_time_punch(DateTimeUtils.formatTime(response.getTime()));
                    punchHistory.set_status(!TextUtils.isEmpty(response.getMsg()) ? response.getMsg() : getString(R.string.punch_out_per_device));
                    punchHistory.save();
                    showPunchNotification(PunchNotifier.this, drawable, punchHistory, false);
                    showAlert(AppPreferences.getUser(), punchHistory.get_status(), this, false);
                    break;
                default:
                    break;
            }
        }
        return false;

    }

    /**
     * Get the tpseq value stored today for a punch out. Punch in, a manual punch
     * recorded today, or no stored tpseq give an empty string.
     * @param context : context used for the database queries.
     * @param punchMode : punch mode of the punch.
     * @return tpseq : tpseq value
     */
    public static String getTpseqForPunch(Context context, String punchMode) {
        String tpseq = "";
        if ("startTime".equals(punchMode)) {
            return "";
        }
        String domain = AppPreferences.getDomain();
        String user = AppPreferences.getUser();
        // The punch-out query takes today's date in yyyy.MM.dd form, while the tpseq query below
        // takes TpseqModel.getCurrentDate().
        String current = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        ListHistoryModel historyModelList = PunchHistoryDao.getInstance().queryPunchOutPerDay(context, domain, user, current);
        if (historyModelList != null && historyModelList.getSize() > 0) {
            // Only the first punch-out row returned for today is checked; if its punch method is
            // manual, no tpseq is sent even when one is stored.
            if ("manual".equals(historyModelList.get(0).get_punch_method())){
                return "";
            }
        }
        List<TpseqModel> tpseqList = PunchHistoryDao.getInstance().queryTpseqPerDay(context, AppPreferences.getDomain(), AppPreferences.getUser(), TpseqModel.getCurrentDate());
        // The enabled flag is checked last, so the query runs even when tpseq is off and its
        // result is then ignored; when several rows come back, the first one is used.
        if (tpseqList != null && tpseqList.size() > 0 && AppPreferences.isTpseqEnabled()) {
            return tpseqList.get(0).getTpseq();
        }
        return tpseq;
    }

}
