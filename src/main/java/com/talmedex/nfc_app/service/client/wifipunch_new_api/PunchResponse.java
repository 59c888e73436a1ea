package com.talmedex.nfc_app.service.client.wifipunch_new_api;

/**
 * New-API punch reply: the message and, in rows, the punch code, the server's date and time and the
 * tpseq of the day's punch.
 */
public class PunchResponse {
    private String msg;
    private RowsBean rows;

    public String getMsg() {
        return msg;
    }

    public RowsBean getRows() {
        return rows;
    }

    public static class RowsBean {
        private int code;
        private String date;
        private String time;
        private String tpseq;

        public int getCode() {
            return code;
        }

        public String getDate() {
            return date;
        }

        public String getTime() {
            return time;
        }

        public String getTpseq() {
            return tpseq;
        }
    }
}
