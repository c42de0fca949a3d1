/*
 * The field name matches the answer's key, and the list starts empty rather than null.
 */
package com.client.pedius.businesses;

import java.util.ArrayList;

/**
 * The list_service.json answer: {"businesses":[...]}.
 */
public class BusinessesList {
    private ArrayList<Business> businesses = new ArrayList<>();

    public ArrayList<Business> getBusinesses() {
        return businesses;
    }
}
