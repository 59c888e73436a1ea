/*
 * Mutable holder for one set of choices that point into GetDataAmtsResponse beans: a punch type
 * and a work type from its code lists, a branch from its branch list, and a managed product from
 * its user info. It also keeps several free text values. Setters keep the given references as they
 * are, so later changes to a bean object also show through this model.
 */
package com.talmedex.nfc_app.model;

import com.talmedex.nfc_app.service.client.amts.GetDataAmtsResponse;

public class DataAMTSModel {
    /**
     * punchType holds a TBean and workType holds a WBean, both nested in the response's
     * ListCodeBean.
     */
    private GetDataAmtsResponse.RowsBean.ListCodeBean.TBean punchType;
    private GetDataAmtsResponse.RowsBean.ListCodeBean.WBean workType;
    private GetDataAmtsResponse.RowsBean.ListBranchBean branch;
    /**
     * These text values are stored exactly as given, with no parsing or checks, and any of them
     * may be null until set.
     */
    private String ot;
    private String memo;
    private String date;
    private String rating;
    private String business;
    private GetDataAmtsResponse.RowsBean.UserInfo.ManageProductBean manageProductBean;

    public GetDataAmtsResponse.RowsBean.ListCodeBean.TBean getPunchType() {
        return punchType;
    }

    public void setPunchType(GetDataAmtsResponse.RowsBean.ListCodeBean.TBean punchType) {
        this.punchType = punchType;
    }

    public GetDataAmtsResponse.RowsBean.ListCodeBean.WBean getWorkType() {
        return workType;
    }

    public void setWorkType(GetDataAmtsResponse.RowsBean.ListCodeBean.WBean workType) {
        this.workType = workType;
    }

    public GetDataAmtsResponse.RowsBean.ListBranchBean getBranch() {
        return branch;
    }

    public void setBranch(GetDataAmtsResponse.RowsBean.ListBranchBean branch) {
        this.branch = branch;
    }

    public String getOt() {
        return ot;
    }

    public void setOt(String ot) {
        this.ot = ot;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }


    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public GetDataAmtsResponse.RowsBean.UserInfo.ManageProductBean getManageProductBean() {
        return manageProductBean;
    }

    public void setManageProductBean(GetDataAmtsResponse.RowsBean.UserInfo.ManageProductBean manageProductBean) {
        this.manageProductBean = manageProductBean;
    }
}
