/*
 * Stand-in for com.heetch.countrypicker, which no registry here serves: the countries are those
 * java.util.Locale knows.
 */
package com.heetch.countrypicker;

public class Country {
    private final String isoCode;
    private final String name;

    Country(String isoCode, String name) {
        this.isoCode = isoCode;
        this.name = name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    @Override
    public String toString() {
        return name;
    }
}
