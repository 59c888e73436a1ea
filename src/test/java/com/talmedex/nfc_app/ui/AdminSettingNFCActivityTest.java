/*
 * Tests the admin NFC screen end to end under Robolectric. Each test turns NFC on in the shadow
 * package manager and adapter, logs in with tags already saved on the server through
 * SetNFCRequest, and then builds the activity. A tag touch is replayed by pausing the activity,
 * delivering an ACTION_TAG_DISCOVERED intent and resuming it. Writes go through a proxied INfcTag
 * into the per-test written list. Results are checked three ways: toasts, the screen's list
 * adapter, and a fresh old-API fetch of what the server holds.
 */
package com.talmedex.nfc_app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.ListNFCModel;
import com.talmedex.nfc_app.model.NFCModel;
import com.talmedex.nfc_app.model.PunchModel;
import com.talmedex.nfc_app.service.client.nfc_new_api.SetNFCRequest;
import com.talmedex.nfc_app.service.client.nfc_old_api.GetNFCOldApiRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.utils.AesEcbCipher;
import com.talmedex.nfc_app.utils.HexUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Admin settings → NFC: the registered tags (list tab) and writing a tag (settings tab), with the
 * stand-in server and Robolectric's NFC adapter as the device; tags arrive as tag-discovered intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminSettingNFCActivityTest {

    /** An 8-byte id: its hex alone is the 16-character key. */
    private static final byte[] UID = {1, 2, 3, 4, 5, 6, 7, (byte) 0xA8};

    /**
     * A JUnit rule that wraps each test; its server, domain and login helper are used below.
     */
    @Rule
    public AppHost host = new AppHost();

    /**
     * Set by openNfc and read by touch, so openNfc must run before any touch in a test.
     */
    private ActivityController<AdminSettingNFCActivity> controller;
    /** What the tag stand-in was written. */
    private final List<NdefMessage> written = new ArrayList<>();

    /** With the old API's list (the write below shows the new API's). */
    @Test
    public void markedTagsAreDeletedAndTheRestKept() {
        // Two tags are seeded in this order, so the list and the server both start as Gate then
        // Door.
        AdminSettingNFCActivity screen = openNfc("staff", "staff1234", "Gate", "Door");
        ListView list = screen.findViewById(R.id.lv_list_nfc);
        // The list fills from a server response, so the test waits for both rows before clicking.
        AppHost.await(() -> list.getAdapter().getCount() == 2);

        // A click on position 0 picks Gate; the delete that follows must leave only Door.
        list.performItemClick(null, 0, 0);
        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        AppHost.await(() -> screen.getString(R.string.str_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Door", ((NFCModel) list.getAdapter().getItem(0)).name);
        assertEquals(1, list.getAdapter().getCount());
        // Asks the server directly, so this proves the deletion reached it and did not only change
        // the adapter.
        assertEquals(Arrays.asList("Door"), serverTags(screen));
    }

    @Test
    public void touchedTagGetsTheEncryptedPunchAndIsRegistered() {
        // One tag already exists, so the new write must be appended, giving Door then Gate on the
        // server.
        AdminSettingNFCActivity screen = openNfc("admin", "admin1234", "Door");
        ListView list = screen.findViewById(R.id.lv_list_nfc);
        AppHost.await(() -> list.getAdapter().getCount() == 1);
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        ((EditText) screen.findViewById(R.id.edtTagName)).setText("Gate");
        ((RadioGroup) screen.findViewById(R.id.rdGroupPunch)).check(R.id.rdOut);
        // Pressing write arms the screen for a tag; the asserts below check that it registered
        // itself with the adapter under a tag-discovered filter.
        screen.findViewById(R.id.btnWriteTag).performClick();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(screen));
        assertEquals(screen, nfc.getEnabledActivity());
        assertTrue(nfc.getFilters()[0].hasAction(NfcAdapter.ACTION_TAG_DISCOVERED));

        touch(writableTag());
        // written.get(0) is the first NDEF message the proxy received in this test.
        NdefRecord record = written.get(0).getRecords()[0];
        assertEquals("text/plain", record.toMimeType());
        // The payload bytes are the cipher text as a string, with the mime type text/plain.
        String payload = new String(record.getPayload());
        // The AES key is the hex of UID, so decrypting with it and parsing the JSON as PunchModel
        // gives back the punch the screen encoded.
        PunchModel punch = new Gson().fromJson(new AesEcbCipher(HexUtils.bytesToHex(UID)).decrypt(payload), PunchModel.class);
        // The rdOut choice shows up as punch mode "E".
        assertEquals("E", punch.getPunchmode());
        assertEquals("Gate", punch.getTagname());
        // The save toast appears only after the server answers, so the test waits for it before
        // reading the server's list.
        AppHost.await(() -> screen.getString(R.string.str_save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Door", "Gate"), serverTags(screen));

        ((RadioGroup) screen.findViewById(R.id.rdGroupPunch)).check(R.id.rdClear);
        // With Clear chosen, the second touch fills written slot 1.
        screen.findViewById(R.id.btnWriteTag).performClick();
        touch(writableTag());
        // Clear writes a record with an empty payload, and the screen then shows the clear toast
        // and finishes.
        assertEquals(0, written.get(1).getRecords()[0].getPayload().length);
        assertEquals(screen.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedWriteShowsItsMessage() {
        // No tags are seeded, so the server list starts empty and must stay empty.
        AdminSettingNFCActivity screen = openNfc("admin", "admin1234");
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        ((RadioGroup) screen.findViewById(R.id.rdGroupPunch)).clearCheck();
        // With no radio checked, the write is refused at once with the choose-action toast, before
        // any tag is touched.
        screen.findViewById(R.id.btnWriteTag).performClick();
        assertEquals(screen.getString(R.string.str_choose_action_tag), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.edtTagName)).setText("Gate");
        ((RadioGroup) screen.findViewById(R.id.rdGroupPunch)).check(R.id.rdIn);
        screen.findViewById(R.id.btnWriteTag).performClick();
        // createMockTag gives a tag that the proxy never sees, so the write fails with the fail
        // toast.
        touch(ShadowNfcAdapter.createMockTag());
        assertEquals(screen.getString(R.string.fail_write_tag), ShadowToast.getTextOfLatestToast());
        // An empty server list shows that a failed write registers nothing.
        assertEquals(new ArrayList<>(), serverTags(screen));
    }

    @Test
    public void tagWrittenWhileTheServerIsOutOfReachSaysItIsNotRegistered() {
        AdminSettingNFCActivity screen = openNfc("admin", "admin1234");
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        ((EditText) screen.findViewById(R.id.edtTagName)).setText("Gate");
        // The screen is armed first, and the server is stopped only after that, so the arming step
        // runs while the server is still up.
        screen.findViewById(R.id.btnWriteTag).performClick();
        host.server.stop();
        // The tag itself is still written, one message, and only the registration call fails,
        // which leads to the not-registered toast.
        touch(writableTag());
        assertEquals(1, written.size());
        AppHost.await(() -> screen.getString(R.string.str_set_nfc_not_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** NFC on; logs in with these tags registered, and starts the screen. */
    private AdminSettingNFCActivity openNfc(String user, String password, String... tags) {
        // Both the NFC feature and the enabled adapter are set before the activity is built, so
        // they are in place during its setup.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        logIn(host, user, password, tags);
        // setup() runs the activity through create, start and resume, so the returned screen is
        // live.
        controller = Robolectric.buildActivity(AdminSettingNFCActivity.class,
                new Intent(app, AdminSettingNFCActivity.class)).setup();
        return controller.get();
    }

    /**
     * Logs in through the login screen, and has the server hold these tags, sent with the app's own
     * request as the list tab sends them.
     */
    public static HomeActivity logIn(AppHost host, String user, String password, String... tags) {
        // The login goes through the host's login flow, which returns the home screen used as the
        // request context.
        HomeActivity home = host.logIn(user, password);
        ListNFCModel list = new ListNFCModel();
        for (String name : tags) {
            NFCModel tag = new NFCModel();
            // Each tag's key is "K" plus its name, so Door gets KDoor, and every seeded tag is
            // sent with isChecked true.
            tag.key = "K" + name;
            tag.name = name;
            tag.isChecked = true;
            list.add(tag);
        }
        // A one-slot array lets the listener set the flag; it turns true only when the response
        // code is 1, so a failed save never lets the wait pass.
        boolean[] saved = {false};
        RequestManager.getInstance(home).addToRequestQueue(new SetNFCRequest(home, list,
                response -> saved[0] = response.getCode() == 1, error -> { }));
        AppHost.await(() -> saved[0]);
        return home;
    }

    /** The tag touched: the system pauses the screen, hands it the tag-discovered intent and resumes it. */
    private void touch(Tag tag) {
        // Pausing before the new intent and resuming after it follows the lifecycle that a tag
        // delivered to a foreground activity goes through.
        controller.pause().newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
                .resume();
    }

    /** A writable NDEF tag with the id UID; its service (a stand-in for the NFC service) keeps what is written. */
    private Tag writableTag() {
        // These are the keys the platform's Ndef class reads from the tech extras for this tag;
        // the values are passed on unchanged.
        Bundle ndef = new Bundle();
        ndef.putInt("ndefmaxlength", 504);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", 2);
        // A dynamic proxy implements INfcTag. ndefWrite stores args[1], the NdefMessage, in
        // written and returns 0, and any other method name returns true.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "ndefWrite":
                            written.add((NdefMessage) args[1]);
                            return 0;
                        default:
                            return true;
                    }
                });
        // The hidden Tag constructor takes the id UID, one technology (NDEF) with its extras, and
        // the proxy as its service.
        Tag tag = new Tag(UID, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, service);
        // Robolectric's connect() only flags the Ndef object; the tag itself is marked connected here.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        // Each call builds a new tag, but all of them write into the same written list.
        return tag;
    }

    /** The tag names the server now holds, asked with the app's old-API list request. */
    private static List<String> serverTags(Context context) {
        // The names come back in the server's order, which the list asserts in the tests depend
        // on.
        List<String> names = new ArrayList<>();
        boolean[] done = {false};
        // Uses the old-API request, while logIn seeds tags through the new API, so the checks
        // cover both paths.
        RequestManager.getInstance(context).addToRequestQueue(new GetNFCOldApiRequest(context, response -> {
            ListNFCModel tags = response.getData();
            for (int i = 0; i < tags.getSize(); i++) {
                names.add(tags.get(i).name);
            }
            done[0] = true;
        }, error -> { }));
        // The wait passes only on success, because the error listener never sets done.
        AppHost.await(() -> done[0]);
        return names;
    }
}
