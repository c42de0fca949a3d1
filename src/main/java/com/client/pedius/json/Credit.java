/*
 * Holds the credit answer that CreditActivityNew parses with Gson, where JSON keys match these
 * field names. Every value is kept as a string, so callers parse the minute counts themselves and
 * compare unlimited with the text "1".
 */
package com.client.pedius.json;

/**
 * The user's credit: free and premium minutes, or unlimited ("1") until unlimited_expiration.
 */
public class Credit {
    private String free_min;
    private String premium_min;
    private String unlimited;
    private String unlimitedType;
    private String unlimited_expiration;

    public String getFree_min() {
        return free_min;
    }

    public String getPremium_min() {
        return premium_min;
    }

    public String getUnlimited() {
        return unlimited;
    }

    public String getUnlimitedType() {
        return unlimitedType;
    }

    public String getUnlimited_expiration() {
        return unlimited_expiration;
    }

    /**
     * Lists all five fields, for logging.
     */
    @Override
    public String toString() {
        return "Credit{free_min=" + free_min + ", premium_min=" + premium_min + ", unlimited=" + unlimited
                + ", unlimitedType=" + unlimitedType + ", unlimited_expiration=" + unlimited_expiration + "}";
    }
}
