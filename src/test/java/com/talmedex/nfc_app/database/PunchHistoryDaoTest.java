/*
 * Checks PunchHistoryDao against records written three ways: a PunchHistory model's own save, a
 * raw insert through PunchDataProvider's content URI, and a beacon list parsed from a server-style
 * JSON reply. Each test reads back through the shared DAO instance with an explicit domain and
 * user. A record therefore only counts if it was filed under the account that logIn saves before
 * every test.
 */
package com.talmedex.nfc_app.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.model.ListHistoryModel;
import com.talmedex.nfc_app.model.PunchHistory;
import com.talmedex.nfc_app.model.TpseqModel;
import com.talmedex.nfc_app.service.client.beacon_new_api.BeaconListResponse;
import com.talmedex.nfc_app.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The punch history and the beacon list, kept through PunchDataProvider for the logged-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class PunchHistoryDaoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PunchHistoryDao dao = PunchHistoryDao.getInstance();

    /**
     * Runs before each test. The punch below is saved without a domain or user set, yet it is
     * expected under this account, so the readback depends on this last login.
     */
    @Before
    public void logIn() {
        AppPreferences.saveLastLogin("gw.example.com", "staff", "staff1234", false);
    }

    @Test
    public void punchIsReadBackForItsDomainUserAndDate() {
        PunchHistory punch = new PunchHistory(context);
        punch.set_punch_mode("startTime");
        punch.set_date_punch("2024.05.02");
        punch.set_time_punch("09:01:00");
        punch.set_status("Punched in");
        punch.save();

        ListHistoryModel day = dao.queryPunchInPerDay(context, "gw.example.com", "staff", "2024.05.02");
        assertEquals(1, day.getSize());
        assertEquals("09:01:00", day.get(0).get_time_punch());
        // Punch dates here are dotted, yyyy.MM.dd. Each of the three empty queries changes exactly
        // one of date, user or domain, so each filter is shown to matter on its own.
        assertEquals(0, dao.queryPunchInPerDay(context, "gw.example.com", "staff", "2024.05.03").getSize());
        assertEquals(0, dao.queryPunchInPerDay(context, "gw.example.com", "admin", "2024.05.02").getSize());
        assertEquals(0, dao.queryPunchInPerDay(context, "other.example.com", "staff", "2024.05.02").getSize());
    }

    @Test
    public void newTpseqOfTheDayKeepsEarlierDays() {
        // Written straight through the provider with the ADD_TP_SEQ flag, so this row carries a
        // fixed past date, written with dashes as yyyy-MM-dd, instead of today's.
        ContentValues earlier = new ContentValues();
        earlier.put("domain", "gw.example.com");
        earlier.put("user", "staff");
        earlier.put("date_punch", "2024-05-01");
        earlier.put("punch_out_tpseq", "T1");
        context.getContentResolver().insert(PunchDataProvider.contentUri.buildUpon()
                .appendQueryParameter("ADD_TP_SEQ", "true").build(), earlier);

        TpseqModel tpseq = new TpseqModel(context);
        tpseq.setDomain("gw.example.com");
        tpseq.setUser("staff");
        tpseq.setTpseq("T2");
        // Two saves on the same day. The test expects the second to replace the first, leaving one
        // row T3 for today, while the 2024-05-01 row T1 stays.
        tpseq.save();
        tpseq.setTpseq("T3");
        tpseq.save();

        assertEquals("T1", dao.queryTpseqPerDay(context, "gw.example.com", "staff", "2024-05-01").get(0).getTpseq());
        List<TpseqModel> today = dao.queryTpseqPerDay(context, "gw.example.com", "staff", TpseqModel.getCurrentDate());
        assertEquals(1, today.size());
        assertEquals("T3", today.get(0).getTpseq());
    }

    @Test
    public void newBeaconListReplacesTheOldOne() {
        store("{success:true,rows:[{name_set:'Door',name_default:'MiniBeacon_1',major:'1',minor:'1',uuid:'u',range:'20.0'},"
                + "{name_set:'Hall',name_default:'MiniBeacon_2',major:'1',minor:'2',uuid:'u',range:'10.0'}]}");
        // The second reply holds a single beacon. store deletes all beacons first, so the readback
        // expects exactly this one rather than three.
        store("{success:true,rows:[{name_set:'Gate',name_default:'MiniBeacon_3',major:'2',minor:'7',uuid:'u',range:'5.0'}]}");

        List<BeaconModel> beacons = dao.queryBeaconByDomainAccount(context, "gw.example.com", "staff");
        assertEquals(1, beacons.size());
        assertEquals("Gate", beacons.get(0).getName_set());
        assertEquals("7", beacons.get(0).getMinor());
        // range arrives as the string '5.0' and is read back as the float 5.0, compared with zero
        // tolerance.
        assertEquals(5.0f, beacons.get(0).getRange(), 0f);
    }

    /** What the app does with a beacon list from the server. */
    private void store(String reply) {
        // Gson's fromJson reads leniently, which is why the replies above can use unquoted names
        // and single-quoted strings.
        List<BeaconModel> list = new Gson().fromJson(reply, BeaconListResponse.class).getListBeacon();
        dao.deleteAllBeacon(context);
        dao.addBeaconRegHistoryList(context, list);
    }
}
