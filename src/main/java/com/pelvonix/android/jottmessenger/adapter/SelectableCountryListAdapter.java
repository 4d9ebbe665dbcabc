/*
 * Lists countries for selection, with a "Select country" entry at index 0 that has no country
 * code, and reports any other chosen row to the Listener. The header is inserted into the caller's
 * list itself, so that list grows by one.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;

import com.pelvonix.android.jottmessenger.adapter.base.SelectableListAdapter;
import com.pelvonix.android.jottmessenger.model.Country;

import java.util.List;

public class SelectableCountryListAdapter extends SelectableListAdapter<Country> {

    public interface Listener {
        void didSelectCountry(Country country);
    }

    private Listener listener;

    public SelectableCountryListAdapter(Context context, List<Country> countries, Listener listener) {
        super(context);
        this.listener = listener;
        Country country = new Country();
        country.name = "Select country";
        country.countryCode = null;
        // Changes the passed list, so passing the same list to two adapters adds two headers.
        countries.add(0, country);
        setItems(countries);
    }

    @Override
    public void fill(Country item, Tag tag, int position) {
        super.fill(item, tag, position);
        // Runs the base fill first, then shows only the country name.
        tag.name.setText(item.name);
    }

    @Override
    public void onSelected(int which) {
        super.onSelected(which);
        // Index 0 is the header, so choosing it reports nothing.
        if (which != 0) {
            listener.didSelectCountry(getItem(which));
        }
    }
}
