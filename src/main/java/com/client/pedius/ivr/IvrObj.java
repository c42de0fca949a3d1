/*
 * Holds one node of the IVR menu behind read-only getters; only open_link can be replaced after
 * the object is built. A submenu keeps its child nodes in children, a leaf its form fields, weekly
 * hours, number, messages and texts for the call.
 */
package com.client.pedius.ivr;

import com.client.pedius.ivr_v2.OpenLinkObj;

/**
 * A node of a service's IVR menu: either a submenu (children) or a leaf that starts a call with the
 * node's form, opening hours and terms.
 */
public class IvrObj {
    private String id_node;
    private String name;
    private String icon;
    private String footer;
    /**
     * children and form start empty, so a node built without them yields empty lists rather than
     * null.
     */
    private IvrTree children = new IvrTree();
    private ArrayListVisualObj form = new ArrayListVisualObj();
    /** Opening and closing hour per weekday, Monday first, e.g. "08:30"; "-1" for a closed day. */
    private String[] open;
    /**
     * Closing hour per weekday, read at the same index as open.
     */
    private String[] close;
    /**
     * The only field with a setter.
     */
    private OpenLinkObj open_link;
    private String tac;
    private String tdp;
    private String phone_number;
    private String first_message;
    private String wait_message;
    private String informativa_title;
    private String informativa_text;
    private String companyID;
    /**
     * Defaults to false, so a node counts as enabled unless marked otherwise.
     */
    private boolean disabled;

    public String getId_node() {
        return id_node;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getFooter() {
        return footer;
    }

    public IvrTree getChildren() {
        return children;
    }

    public ArrayListVisualObj getForm() {
        return form;
    }

    public String[] getOpen() {
        return open;
    }

    public String[] getClose() {
        return close;
    }

    public OpenLinkObj getOpen_link() {
        return open_link;
    }

    /**
     * Lets a caller attach or replace the link after the node is read.
     */
    public void setOpen_link(OpenLinkObj open_link) {
        this.open_link = open_link;
    }

    public String getTac() {
        return tac;
    }

    public String getTdp() {
        return tdp;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public String getFirst_message() {
        return first_message;
    }

    public String getWait_message() {
        return wait_message;
    }

    public String getInformativa_title() {
        return informativa_title;
    }

    public String getInformativa_text() {
        return informativa_text;
    }

    public String getCompanyID() {
        return companyID;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public String toString() {
        // Prints only the child count, and 0 when children is null.
        return "IvrObj{id_node=" + id_node + ", name=" + name + ", children=" + (children == null ? 0 : children.size()) + "}";
    }
}
