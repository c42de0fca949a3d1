/*
 * Holds one service's fields behind getters only; nothing here sets them, so their values come
 * from deserialization, such as the Gson read of the class_obj extra.
 */
package com.client.pedius.businesses;

import com.client.pedius.ivr.IvrTree;

/**
 * A service (company) the user can call, as the core service lists it in list_service.json.
 */
public class Business {
    private int id;
    private String denomination;
    private String phone_number;
    private String img_url;
    private String color;
    private String language;
    private boolean visible;
    /**
     * Starts as an empty tree, so a Business read without this key still has a non-null list; an
     * explicit JSON null can still replace it, which toString allows for by counting 0 nodes.
     */
    private IvrTree ivr_list = new IvrTree();

    public int getId() {
        return id;
    }

    public String getDenomination() {
        return denomination;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getColor() {
        return color;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isVisible() {
        return visible;
    }

    public IvrTree getIvr_list() {
        return ivr_list;
    }

    @Override
    public String toString() {
        return "Business{id=" + id + ", denomination=" + denomination + ", phone_number=" + phone_number
                + ", visible=" + visible + ", ivr_nodes=" + (ivr_list == null ? 0 : ivr_list.size()) + "}";
    }
}
