package com.client.pedius.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Language, country and address values shared by the whole app.
 */
public class CommonUtilities {

    /** The app language as "ll_CC"; empty until a screen sets it from the device locale. */
    public static String language = "";

    /** Base of the profile service (login, token login) for the APP build and the others. */
    public static String USER_PROFILE_LINK_APP = "https://profile.service.example:443/profile/";
    public static String USER_PROFILE_LINK_DEV = "https://profile-dev.service.example:443/profile/";

    /** Languages the app speaks, with their region. */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList(
            "it_IT", "en_US", "en_GB", "fr_FR", "es_ES", "de_DE", "pt_BR", "zh_CN", "zh_HK");

    /** Language code -> the supported "ll_CC" used for it. */
    public static final Map<String, String> BASE_LANGUAGE = new HashMap<>();

    /** ISO country -> dialing code as it appears in the country_cod array. */
    public static final Map<String, String> PREFIX_COUNTRY_CODE = new HashMap<>();

    /** Dialing codes in the order of the country_cod array. */
    private static final String[] COUNTRY_CODES = {"+39", "+44", "+353", "+33", "+61", "+64", "+34",
            "+1", "+49", "+55", "+86", "+852", "+43", "+41", "+51"};

    static {
        BASE_LANGUAGE.put("it", "it_IT");
        BASE_LANGUAGE.put("en", "en_US");
        BASE_LANGUAGE.put("fr", "fr_FR");
        BASE_LANGUAGE.put("es", "es_ES");
        BASE_LANGUAGE.put("de", "de_DE");
        BASE_LANGUAGE.put("pt", "pt_BR");
        BASE_LANGUAGE.put("zh", "zh_HK");

        PREFIX_COUNTRY_CODE.put("IT", "+39");
        PREFIX_COUNTRY_CODE.put("GB", "+44");
        PREFIX_COUNTRY_CODE.put("IE", "+353");
        PREFIX_COUNTRY_CODE.put("FR", "+33");
        PREFIX_COUNTRY_CODE.put("AU", "+61");
        PREFIX_COUNTRY_CODE.put("NZ", "+64");
        PREFIX_COUNTRY_CODE.put("ES", "+34");
        PREFIX_COUNTRY_CODE.put("US", "+1");
        PREFIX_COUNTRY_CODE.put("CA", "+1");
        PREFIX_COUNTRY_CODE.put("DE", "+49");
        PREFIX_COUNTRY_CODE.put("BR", "+55");
        PREFIX_COUNTRY_CODE.put("CN", "+86");
        PREFIX_COUNTRY_CODE.put("HK", "+852");
        PREFIX_COUNTRY_CODE.put("AT", "+43");
        PREFIX_COUNTRY_CODE.put("CH", "+41");
        PREFIX_COUNTRY_CODE.put("PE", "+51");
    }

    public static boolean supported_language_contains(String language) {
        return SUPPORTED_LANGUAGES.contains(language);
    }

    /**
     * Position in the country_cod array of the country of a "ll_CC" language, e.g. "it_IT" gives 0
     * and "en_GB" 1; -1 when the language names no listed country.
     */
    public static int getPositionSelected(String language) {
        if (language == null || language.length() < 5) {
            return -1;
        }
        String code = PREFIX_COUNTRY_CODE.get(language.substring(3, 5).toUpperCase());
        return code == null ? -1 : Arrays.asList(COUNTRY_CODES).indexOf(code);
    }
}
