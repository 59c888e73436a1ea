/*
 * Builds NDEF messages with one MIME record, writes them to an NFC tag, and supplies small helpers
 * for activity intents and punch fields. writeTag uses the tag's Ndef technology when it has one,
 * checking writability and capacity first. Otherwise it formats a formattable tag with the
 * message. Each path closes its connection, and any exception is logged and reported as false.
 * createPendingIntent builds an intent that brings an incoming intent back to the same activity
 * class with SINGLE_TOP.
 */
package com.talmedex.nfc_app.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.talmedex.nfc_app.model.PunchModel;

import java.io.IOException;
import java.nio.charset.Charset;

public class NfcHelper {

    public static NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        // The MIME type is encoded in US-ASCII for the record's type field, and the record id is
        // left empty.
        byte[] mimeTypeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeTypeBytes, new byte[0], payload);
    }

    public static NdefMessage createNdefMessage(String mimeType, byte[] payload) {
        NdefRecord record = createMimeRecord(mimeType, payload);
        return new NdefMessage(new NdefRecord[]{record});
    }

    public static boolean writeTag(NdefMessage message, Tag tag) {
        // The whole serialized message, not just the payload, is what must fit on the tag.
        int size = message.toByteArray().length;

        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                try {
                    // Connects only when not already connected. The finally block closes the
                    // connection on every exit, including both early returns.
                    if (!ndef.isConnected()) {
                        ndef.connect();
                    }
                    if (!ndef.isWritable()) {
                        AppLogger.logError("Not writing to tag- tag is not writable");
                        return false;
                    }
                    // For example, a 200-byte message on a tag whose max size is 137 is refused
                    // without writing.
                    if (ndef.getMaxSize() < size) {
                        AppLogger.logError("Not writing to tag- message exceeds the max tag size of " + ndef.getMaxSize());
                        return false;
                    }

                    ndef.writeNdefMessage(message);
                    return true;
                } finally {
                    ndef.close();
                }

            } else {
                // A tag without Ndef is not NDEF-formatted yet. NdefFormatable formats it and
                // writes the message in one step.
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);
                        return true;

                    } catch (IOException e) {
                        AppLogger.logError("Not writing to tag" + e);
                        return false;
                    } finally {
                        if (format != null) {
                            format.close();
                        }
                    }

                } else {
                    AppLogger.logError("Not writing to tag- undefined format");
                    return false;
                }

            }

        } catch (Exception e) {
            AppLogger.logError("Not writing to tag" + e);
            return false;
        }

    }

    public static PendingIntent createPendingIntent(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and no flags mean repeated calls for the same activity class match the
        // same PendingIntent.
        return PendingIntent.getActivity(activity, 0,
                intent,
                0);
    }

    /**
     * Maps punch mode "S" to "startTime" and "E" to "endTime", and passes any other mode through
     * unchanged. A null mode throws NullPointerException.
     */
    public static String punchModeToField(PunchModel model) {
        String type;

        if (model.getPunchmode().equals("S")) {
            type = "startTime";
        } else if (model.getPunchmode().equals("E")) {
            type = "endTime";
        } else {
            type = model.getPunchmode();
        }

        return type;
    }

    public static boolean isOfficialPackage(Context context) {
        // True only when the running package name equals this one fixed id.
        if (context.getPackageName().equals("com.hanbiroinc.moffice.nfc_app")) {
            return true;
        } else {
            return false;
        }
    }

}
