package com.client.pedius.util;

import org.json.JSONObject;

/**
 * Keeps the company status the core service answered for the logged user, and the cookie it was
 * asked with.
 */
public class CompanyStatusSingleton {

    private static CompanyStatusSingleton instance;

    private String user_cookie;
    private JSONObject company_status;

    private CompanyStatusSingleton() {
    }

    public static synchronized CompanyStatusSingleton getInstance() {
        if (instance == null) {
            instance = new CompanyStatusSingleton();
        }
        return instance;
    }

    public void setUser_cookie(String user_cookie) {
        this.user_cookie = user_cookie;
    }

    public void setCompany_status(JSONObject company_status) {
        this.company_status = company_status;
    }

    /**
     * The "companyID" of the stored status, or null when there is no status or it names no company.
     */
    public String getCompany_ID() {
        if (company_status == null || company_status.isNull("companyID")) {
            return null;
        }
        return company_status.optString("companyID", null);
    }
}
