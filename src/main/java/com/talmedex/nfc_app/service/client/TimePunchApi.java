package com.talmedex.nfc_app.service.client;

import android.content.Context;

import com.talmedex.nfc_app.model.AccessModel;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.model.ListWifiModel;
import com.talmedex.nfc_app.model.PunchModel;
import com.talmedex.nfc_app.service.client.model.WifiModel;
import com.talmedex.nfc_app.service.manager.GsonRequest;
import com.talmedex.nfc_app.settings.AppSession;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.DeviceIdUtils;
import com.talmedex.nfc_app.utils.NfcHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builds the groupware URLs and headers. Every URL is https://DOMAIN/BRANCH/api/ENDPOINT, on the
 * domain the user logged in to (AppPreferences.getLastDomain(), a host or host:port) and its branch
 * (AppPreferences.getApiBranchApp()). Requests sent with the plain form headers carry no cookie, so
 * their URLs name the user with "id", the way the old API's form bodies do.
 */
public final class TimePunchApi {

    private TimePunchApi() {
    }

    /**
     * Headers of the requests that carry the session of the login.
     */
    public static Map<String, String> headerUrlEncodeGW(Context context) {
        AppSession.AppConfig config = AppSession.AppConfig.getInstance();
        return GsonRequest.headerUrlEncodeGW(config.getHmailKey(), config.getAccessToken());
    }

    /**
     * The login, on the domain just typed (the last domain is not yet the one to use).
     */
    public static String buildLoginApi(String domain) {
        return base(domain) + "login";
    }

    public static String buildCheckAdminApi() {
        return buildForUser("admin/check");
    }

    public static String buildCheckAppSettingApi() {
        return build("setting/app");
    }

    public static String buildGetAccessAPI() {
        return buildForUser("access");
    }

    /**
     * Each entry as NAME=y or NAME=n.
     */
    public static String buildSetAccessAPI(List<AccessModel> accessModels) {
        List<String> params = new ArrayList<>();
        for (AccessModel accessModel : accessModels) {
            params.add(accessModel.getName());
            params.add(accessModel.isSelected() ? "y" : "n");
        }
        return buildForUser("access/set", params.toArray(new String[0]));
    }

    /**
     * The user's days from timein to timeout (yyyy-MM-dd).
     */
    public static String buildTimeCardApi(String timein, String timeout) {
        return buildForUser("timecard", "timein", timein, "timeout", timeout);
    }

    public static String buildATMSInitFormAPI() {
        return build("amts/form");
    }

    public static String buildATMSSaveAPI() {
        return build("amts/save");
    }

    /**
     * The NFC tag list (mode=list) and its replacement (mode=set); the form body names the user.
     */
    public static String buildBaseNFCApi() {
        return build("nfc");
    }

    public static String buildNFCPunchAPI(Context context, PunchModel punchModel) {
        return buildForUser("nfc/punch", "deviceid", DeviceIdUtils.getDeviceId(context),
                "mode", NfcHelper.punchModeToField(punchModel), "tag", punchModel.getTagname());
    }

    /**
     * The list of NFC tags (4), Wi-Fi access points (5), GPS places (6) or beacons (8).
     */
    public static String buildGetListDataAPI(String checkType) {
        return build("list", "check_type", checkType);
    }

    public static String buildPunchInAPI() {
        return build("punch/in");
    }

    public static String buildPunchOutAPI() {
        return build("punch/out");
    }

    /**
     * The beacon punch: type "endTime" punches out, any other punches in.
     */
    public static String buildPunchInOutTestAPI(String type) {
        return "endTime".equals(type) ? buildPunchOutAPI() : buildPunchInAPI();
    }

    public static String buildRegisterBeaconAPI() {
        return build("beacon/register");
    }

    public static String buildDeleteBeaconAPI() {
        return build("beacon/delete");
    }

    public static String buildSaveAutoPunchBeaconAPI() {
        return build("beacon/auto_punch");
    }

    public static String buildGetBeaconListUserAPI(boolean isSpecific) {
        return build("beacon/list", "specific", isSpecific ? "1" : "0");
    }

    public static String buildSetGPSAPI(GPSModel gpsModel) {
        return buildForUser("gps/set", "name", gpsModel.getName(),
                "gps", gpsModel.getLatlgn().latitude + "," + gpsModel.getLatlgn().longitude,
                "range", String.valueOf(gpsModel.getRange()));
    }

    public static String buildDeleteGPSAPI(GPSModel gpsModel) {
        return buildForUser("gps/delete", "name", gpsModel.getName());
    }

    public static String buildGetGPSListApi() {
        return buildForUser("gps/list");
    }

    /**
     * @param mode the punch type, "startTime" or "endTime"
     */
    public static String buildGPSPunchApi(Context context, String mode, GPSModel gpsModel) {
        return buildForUser("gps/punch", "device_id", DeviceIdUtils.getDeviceId(context), "mode", mode,
                "name", gpsModel.getName(), "rang", distance(gpsModel));
    }

    /**
     * @param mode "in" on entering the place, "out" on leaving it
     */
    public static String buildGPSReportApi(Context context, String mode, GPSModel gpsModel) {
        return buildForUser("gps/report", "device_id", DeviceIdUtils.getDeviceId(context), "mode", mode,
                "name", gpsModel.getName(), "rang", distance(gpsModel));
    }

    public static String buildGetWifiListApi() {
        return buildForUser("wifi/list");
    }

    /**
     * The whole list of access points to keep, as wifi_name/wifi_mac pairs.
     */
    public static String buildSetWifiAPI(ListWifiModel listWifiModel) {
        List<String> params = new ArrayList<>();
        for (WifiModel wifiModel : listWifiModel.getList()) {
            params.addAll(Arrays.asList("wifi_name", wifiModel.getWifiName(), "wifi_mac", wifiModel.getWifiMac()));
        }
        return buildForUser("wifi/set", params.toArray(new String[0]));
    }

    /**
     * @param mode the punch type, "startTime" or "endTime"
     * @param ssid the name of the registered access point the device is connected to
     */
    public static String buildWifiPunchApi(Context context, String mode, String ssid) {
        return buildForUser("wifi/punch", "device_id", DeviceIdUtils.getDeviceId(context), "mode", mode,
                "ssid", ssid);
    }

    /**
     * The measured distance to the place in metres, to two decimals, as GPSPunchRequest sends it.
     */
    private static String distance(GPSModel gpsModel) {
        return String.valueOf(Math.floor(gpsModel.getRangeCurrent() * 100) / 100);
    }

    private static String buildForUser(String endpoint, String... namesAndValues) {
        String[] params = Arrays.copyOf(namesAndValues, namesAndValues.length + 2);
        params[namesAndValues.length] = "id";
        params[namesAndValues.length + 1] = AppPreferences.getLastUsername();
        return build(endpoint, params);
    }

    private static String build(String endpoint, String... namesAndValues) {
        StringBuilder url = new StringBuilder(base(AppPreferences.getLastDomain())).append(endpoint);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(encode(namesAndValues[i])).append('=')
                    .append(encode(namesAndValues[i + 1]));
        }
        return url.toString();
    }

    private static String base(String domain) {
        return "https://" + domain + "/" + AppPreferences.getApiBranchApp() + "/api/";
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
