/*
 * Holds the outcome of an AMTS punch as read from the reply: a success flag and message at the
 * top, and a nested bean of per-field messages. Nothing here sets a field, so each keeps the
 * reply's value or its default.
 */
package com.talmedex.nfc_app.service.client.amts;

/**
 * Reply to an AMTS punch: on failure, errors holds a message for each field the server refused.
 */
public class ATMSPunchResponse {
    private boolean success;
    private String msg;
    private ErrorsBean errors;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public ErrorsBean getErrors() {
        return errors;
    }

    /**
     * Any field the reply leaves out stays null.
     */
    public static class ErrorsBean {
        private String code;
        private String status;
        private String work;
        private String ot;
        private String type;

        public String getCode() {
            return code;
        }

        public String getStatus() {
            return status;
        }

        public String getWork() {
            return work;
        }

        public String getOt() {
            return ot;
        }

        public String getType() {
            return type;
        }
    }
}
