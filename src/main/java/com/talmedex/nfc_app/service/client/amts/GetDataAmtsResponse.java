/*
 * Holds the AMTS form data from the server and lets it travel in a Bundle. Field names follow the
 * reply's keys, underscores and capitals included, and Gson maps them by name when the object is
 * parcelled. writeToParcel and CREATOR form a pair: one writes the whole object as a single JSON
 * string, and the other parses that string into a new instance, so the nested beans need no parcel
 * code of their own. hasUserInfo tells callers whether the user section arrived.
 */
package com.talmedex.nfc_app.service.client.amts;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/**
 * The AMTS form data: punch types (T, with their flag), work types (W), branches and the user's
 * rating, business and products. It crosses to the punch dialog in a Bundle, parcelled as its JSON.
 * The spinners show each code bean's name.
 */
public class GetDataAmtsResponse implements Parcelable {
    private boolean success;
    private String msg;
    private AttrBean attr;
    private RowsBean rows;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public AttrBean getAttr() {
        return attr;
    }

    public RowsBean getRows() {
        return rows;
    }

    /**
     * Checks rows first because either level may be missing. When this is false, getRows() may
     * still be null, so the result says nothing about the branch and code lists.
     */
    public boolean hasUserInfo() {
        return rows != null && rows.user_info != null;
    }

    @Override
    public int describeContents() {
        // No file descriptors go into the parcel, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is ignored. Renaming a field changes the JSON written here, but writing and
        // reading stay in step within one build.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<GetDataAmtsResponse> CREATOR = new Parcelable.Creator<GetDataAmtsResponse>() {
        @Override
        public GetDataAmtsResponse createFromParcel(Parcel in) {
            // Gson builds a new object from the string, so the receiver gets a copy, not the
            // instance that was parcelled.
            return new Gson().fromJson(in.readString(), GetDataAmtsResponse.class);
        }

        @Override
        public GetDataAmtsResponse[] newArray(int size) {
            return new GetDataAmtsResponse[size];
        }
    };

    public static class AttrBean {
        private boolean use_work_type;

        public boolean isUse_work_type() {
            return use_work_type;
        }
    }

    public static class RowsBean {
        /**
         * Any of these may be null when the reply leaves it out; no field gets an empty default.
         */
        private ListCodeBean list_code;
        private List<ListBranchBean> list_branch;
        private UserInfo user_info;

        public ListCodeBean getList_code() {
            return list_code;
        }

        public List<ListBranchBean> getList_branch() {
            return list_branch;
        }

        public UserInfo getUser_info() {
            return user_info;
        }

        public static class ListCodeBean {
            private List<TBean> T;
            private List<WBean> W;

            public List<TBean> getT() {
                return T;
            }

            public List<WBean> getW() {
                return W;
            }

            public static class TBean {
                private String code;
                private String name;
                private String flag;

                public String getCode() {
                    return code;
                }

                public String getFlag() {
                    return flag;
                }

                @Override
                public String toString() {
                    return name;
                }
            }

            public static class WBean {
                private String code;
                private String name;

                public String getCode() {
                    return code;
                }

                @Override
                public String toString() {
                    return name;
                }
            }
        }

        public static class ListBranchBean {
            private String code;
            private String name;
            private String type;
            /**
             * The coordinates come as unparsed strings, so a caller turning them into numbers has
             * to handle null or non-numeric text.
             */
            private String gps_lat;
            private String gps_long;

            public String getCode() {
                return code;
            }

            public String getType() {
                return type;
            }

            public String getGps_lat() {
                return gps_lat;
            }

            public String getGps_long() {
                return gps_long;
            }

            @Override
            public String toString() {
                return name;
            }
        }

        public static class UserInfo {
            private String rating;
            private String business;
            private List<ManageProductBean> manage_product;

            public String getRating() {
                return rating;
            }

            public String getBusiness() {
                return business;
            }

            public List<ManageProductBean> getManage_product() {
                return manage_product;
            }

            /**
             * toString returns name, which is null if the reply gave none; code is what identifies
             * the product.
             */
            public static class ManageProductBean {
                private String code;
                private String name;

                public String getCode() {
                    return code;
                }

                @Override
                public String toString() {
                    return name;
                }
            }
        }
    }
}
