// Stand-in for Google's consent SDK (an ad service, not rebuilt here). It answers whether the
// user is in the European Economic Area from the device's country; the answer the user gives is
// kept by the app itself, so a reset has nothing of its own to clear.
package com.google.ads.consent;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /** True when the device's country is in the EEA, or unknown. */
    public boolean isRequestLocationInEeaOrUnknown() {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        return country.isEmpty() || EEA.contains(country.toUpperCase());
    }

    public void reset() {
    }
}
