/*
 * Keeps the fragment's countryCode in step with the country spinner. It maps the selected position
 * to the code at the same index in countryIds, which runs parallel to the names shown in the
 * spinner.
 */
package com.teltario.service.asuscloud.client;

import android.view.View;
import android.widget.AdapterView;

class CountrySelectedListener implements AdapterView.OnItemSelectedListener {

    final String[] countryIds;
    final RegisterFragment fragment;

    CountrySelectedListener(RegisterFragment fragment,String[] countryIds) {
        this.fragment = fragment;
        this.countryIds = countryIds;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view,
                               int position, long l) {
        fragment.countryCode = countryIds[position];
    }

    /**
     * With nothing selected, countryCode keeps its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
