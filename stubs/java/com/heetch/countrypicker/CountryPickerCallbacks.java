/*
 * Stand-in for com.heetch.countrypicker, which no registry here serves.
 */
package com.heetch.countrypicker;

public interface CountryPickerCallbacks {
    /** flagResId is 0: the stand-in has no flags. */
    void onCountrySelected(Country country, int flagResId);
}
