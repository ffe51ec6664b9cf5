/*
 * Stand-in for com.heetch.countrypicker, which no registry here serves: a dialog listing the
 * countries java.util.Locale knows, by name in the default locale; a tap picks one and closes it.
 */
package com.heetch.countrypicker;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPickerDialog extends Dialog {
    public CountryPickerDialog(Context context, CountryPickerCallbacks callbacks) {
        super(context);
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(code, new Locale("", code).getDisplayCountry()));
        }
        countries.sort(Comparator.comparing(Country::toString));
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, countries));
        list.setOnItemClickListener((parent, view, position, id) -> {
            callbacks.onCountrySelected(countries.get(position), 0);
            dismiss();
        });
        setTitle("Country");
        setContentView(list);
    }
}
