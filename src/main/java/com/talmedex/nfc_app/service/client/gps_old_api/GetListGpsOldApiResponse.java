/*
 * Turns the server's GPS rows into app models. Each raw row keeps its coordinates as one
 * comma-separated string and its range as text. The three builder methods run the same loop:
 * decode the name, parse range and coordinates, and drop any row that fails to parse.
 * getGpsModelList returns a plain List, while getRows and getRow return a ListGPSModel.
 */
package com.talmedex.nfc_app.service.client.gps_old_api;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.model.ListGPSModel;
import com.talmedex.nfc_app.service.client.IBGetListGpsResponse;

import java.util.ArrayList;
import java.util.List;

public class GetListGpsOldApiResponse  implements IBGetListGpsResponse {
    /**
     * Status code from the server; the builders below do not read it.
     */
    private int code;
    /**
     * Raw rows as received; when null, every builder returns an empty result.
     */
    private List<Datum> data;
    /**
     * Replaced with a fresh list on each getGpsModelList call, so it holds only the latest result.
     */
    private List<GPSModel> gpsModelList;

    @Override
    public List<GPSModel> getGpsModelList() {
        gpsModelList = new ArrayList<>();
        if (data != null){
            for (int i = 0; i< data.size(); i++){
                GPSModel model = new GPSModel();
                Datum datum = data.get(i);
                // Example: "35.68,139.76" splits into {"35.68","139.76"}, giving latitude 35.68
                // and longitude 139.76; any parts after the second are ignored.
                String[] arr = datum.getGps().split(",");
                model.setName(Uri.decode(datum.getName()));
                try {
                    // A null or non-numeric range such as "50m" makes Integer.valueOf throw
                    // NumberFormatException. A gps string with no comma leaves arr with one
                    // element, so arr[1] throws ArrayIndexOutOfBoundsException.
                    model.setRange(Integer.valueOf(datum.getRange()));
                    model.setLatlgn(new LatLng(Double.valueOf(arr[0]), Double.valueOf(arr[1])));
                }catch (NumberFormatException | ArrayIndexOutOfBoundsException e){
                    Log.d("GetListGpsResponse", "cache " + e.getMessage());
                    // continue skips the add, so a bad row is logged and left out instead of
                    // failing the whole list.
                    continue;
                }

                gpsModelList.add(model);
            }
        }
        return gpsModelList;
    }

    @Override
    public ListGPSModel getRows() {
        // Same conversion as getGpsModelList, collected into a ListGPSModel instead of a plain
        // List.
        ListGPSModel gpsModelList = new ListGPSModel();
        if (data != null){
            for (int i = 0; i< data.size(); i++){
                GPSModel model = new GPSModel();
                Datum datum = data.get(i);
                String[] arr = datum.getGps().split(",");
                model.setName(Uri.decode(datum.getName()));
                try {
                    model.setRange(Integer.valueOf(datum.getRange()));
                    model.setLatlgn(new LatLng(Double.valueOf(arr[0]), Double.valueOf(arr[1])));
                }catch (NumberFormatException | ArrayIndexOutOfBoundsException e){
                    Log.d("GetListGpsResponse", "cache " + e.getMessage());
                    continue;
                }

                gpsModelList.add(model);
            }
        }
        return gpsModelList;
    }

    /**
     * Not part of the interface; builds the same ListGPSModel that getRows does.
     */
    public ListGPSModel getRow() {
        ListGPSModel gpsModelList = new ListGPSModel();
        if (data != null){
            for (int i = 0; i< data.size(); i++){
                GPSModel model = new GPSModel();
                Datum datum = data.get(i);
                String[] arr = datum.getGps().split(",");
                model.setName(Uri.decode(datum.getName()));
                try {
                    model.setRange(Integer.valueOf(datum.getRange()));
                    model.setLatlgn(new LatLng(Double.valueOf(arr[0]), Double.valueOf(arr[1])));
                }catch (NumberFormatException | ArrayIndexOutOfBoundsException e){
                    Log.d("GetListGpsResponse", "cache " + e.getMessage());
                    continue;
                }

                gpsModelList.add(model);
            }
        }
        return gpsModelList;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<Datum> getData() {
        return data;
    }

    public void setData(List<Datum> data) {
        this.data = data;
    }

    /**
     * One raw row: gps is latitude and longitude as text, range is a whole number as text, and
     * name is percent-encoded text that Uri.decode turns back.
     */
    class Datum{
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
