package com.melvavan.client.models;

/**
 * Countries offered for phone numbers and profiles. countryCode[i] is the calling code of
 * countryName[i], in digits without "+"; an account is the code followed by the number. Index 0
 * is China, whose numbers and profile lists are checked specially. Names are stored in profiles,
 * so they must not change.
 */
public class CountryCodeInformation {
    private CountryCodeInformation() {
    }

    public static final String[] countryCode = {
            "86", "54", "61", "43", "32", "55", "1", "56", "45", "20",
            "358", "33", "49", "30", "852", "91", "62", "353", "972", "39",
            "81", "254", "853", "60", "52", "31", "64", "234", "47", "92",
            "63", "48", "351", "7", "966", "65", "27", "82", "34", "46",
            "41", "886", "66", "90", "971", "44", "1", "84"
    };

    public static final String[] countryName = {
            "China", "Argentina", "Australia", "Austria", "Belgium", "Brazil", "Canada", "Chile", "Denmark", "Egypt",
            "Finland", "France", "Germany", "Greece", "Hong Kong", "India", "Indonesia", "Ireland", "Israel", "Italy",
            "Japan", "Kenya", "Macau", "Malaysia", "Mexico", "Netherlands", "New Zealand", "Nigeria", "Norway", "Pakistan",
            "Philippines", "Poland", "Portugal", "Russia", "Saudi Arabia", "Singapore", "South Africa", "South Korea", "Spain", "Sweden",
            "Switzerland", "Taiwan", "Thailand", "Turkey", "United Arab Emirates", "United Kingdom", "United States", "Vietnam"
    };
}
