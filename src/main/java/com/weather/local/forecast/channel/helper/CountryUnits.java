package com.weather.local.forecast.channel.helper;

/**
 * Upper-case ISO 3166-1 alpha-2 codes of the countries whose usual units differ from the
 * defaults, matched against the IP lookup's country_code.
 */
public class CountryUnits {
    public static final String[] FAHRENHEIT_COUNTRIES = {"US", "BS", "BZ", "KY", "PW", "FM", "MH", "LR",
            "PR", "GU", "VI", "AS", "MP"};
    public static final String[] MPH_COUNTRIES = {"US", "GB", "LR", "AG", "BS", "BZ", "DM", "GD", "KN", "LC",
            "VC", "WS", "MH", "FM", "PW", "PR", "GU", "VI", "AS", "MP", "VG", "KY", "TC", "AI", "MS", "FK", "SH",
            "IM", "JE", "GG"};
}
