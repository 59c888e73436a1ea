/*
 * Holds a GPS list reply and turns its raw rows into GPSModel objects on demand. Each row carries
 * text fields: gps as "latitude,longitude", range as integer text and a percent-encoded name.
 * getRows and getGpsModelList run the same per-row conversion and differ only in the container
 * they fill, a ListGPSModel or an ArrayList. Rows that fail to parse are logged and left out of
 * both.
 */
package com.talmedex.nfc_app.service.client.gps_new_api;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.model.ListGPSModel;
import com.talmedex.nfc_app.service.client.IBGetListGpsResponse;

import java.util.ArrayList;
import java.util.List;

public class GetListGpsResponse implements IBGetListGpsResponse {

    private boolean success;
    private List<RowsBean> rows;
    /**
     * Rebuilt from scratch on each getGpsModelList call, so it only holds the result of the latest
     * call.
     */
    private List<GPSModel> gpsModelList;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public ListGPSModel getRows() {
        // A new ListGPSModel on every call; a null rows list yields an empty one, never null.
        final ListGPSModel listGPSModel = new ListGPSModel();
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {

                GPSModel gpsModel = new GPSModel();
                RowsBean rowsBean = rows.get(i);
                // Only the first two parts are read, and any further parts are ignored;
                // Double.valueOf tolerates surrounding spaces, so "35.68, 139.76" parses.
                String[] strSplit = rowsBean.getGps().split(",");
                // Uri.decode undoes percent-encoding, turning "Main%20Office" into "Main Office";
                // the name is set before parsing, but a skipped row discards the whole object.
                gpsModel.setName(Uri.decode(rowsBean.getName()));
                try {
                    // Example: gps "35.68,139.76" with range "100" gives LatLng(35.68, 139.76) and
                    // range 100. gps "35.68" has no second part, throws
                    // ArrayIndexOutOfBoundsException and is skipped. Integer.valueOf rejects
                    // "100.5" and " 100", so those rows are skipped too.
                    gpsModel.setRange(Integer.valueOf(rowsBean.getRange()));//range
                    gpsModel.setLatlgn(new LatLng(Double.valueOf(strSplit[0]), Double.valueOf(strSplit[1])));//this.latlng
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    Log.d("GetListGpsResponse", "cache " + e.getMessage());
                    continue;
                    //goícontinue ở đây chính ăng tiếp tục vòng lặp ở đây tức là i++ và vòng lặp sẽ chạy tiếp
                }

                listGPSModel.add(gpsModel);
            }
        }
        return listGPSModel;
    }

    @Override
    public List<GPSModel> getGpsModelList() {
        // Assigns a new list to the field each time, so a list returned by an earlier call is
        // neither reused nor cleared.
        gpsModelList = new ArrayList<>();

        if (rows != null) {

            for (int i = 0; i < rows.size(); i++) {

                GPSModel gpsModel = new GPSModel();

                RowsBean rowsBean = rows.get(i);

                String[] strSplit = rowsBean.getGps().split(",");

                gpsModel.setName(Uri.decode(rowsBean.getName()));

                try {
                    gpsModel.setRange(Integer.valueOf(rowsBean.getRange()));//range
                    gpsModel.setLatlgn(new LatLng(Double.valueOf(strSplit[0]), Double.valueOf(strSplit[1])));//this.latlng
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    Log.d("GetListGpsResponse", "cache " + e.getMessage());
                    continue;
                    //goícontinue ở đây chính ăng tiếp tục vòng lặp ở đây tức là i++ và vòng lặp sẽ chạy tiếp
                }

                gpsModelList.add(gpsModel);
            }
        }
        return gpsModelList;
    }

    public void setRows(List<RowsBean> rows) {
        this.rows = rows;
    }

    public static class RowsBean {

        private String gps;
        private String range;
        private String name;

        public String getGps() {
            return gps;
        }

        public void setGps(String gps) {
            this.gps = gps;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
