/*
 * Keeps a phone-number field consistent with the country picked in a flag spinner. When a country
 * is selected, the listener looks it up by spinner position and then rewrites the field's text and
 * hint through libphonenumber, using that country's code as the parse region.
 */
package com.obrorix.smartLib.listener;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.obrorix.smartLib.bean.Country;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;

public class SpinnerFlagListener implements AdapterView.OnItemSelectedListener {

    private EditText editNumber;
    private List<Country> countries;
    private Spinner spinnerFlag;

    public SpinnerFlagListener(EditText editNumber, Spinner spinnerFlag, List<Country> countries) {
        super();
        this.editNumber = editNumber;
        this.countries = countries;
        this.spinnerFlag = spinnerFlag;
    }

    /**
     * The position is used directly as an index into countries, so the list must be in the same
     * order as the spinner's adapter entries.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Country c = countries.get(position);

        processEdit(c);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The field is reparsed under the new region and shown in international form; unparsable text
     * is left as typed.
     */
    private void processEdit(Country c) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(editNumber.getText().toString(), c.getCountryCode());

            String old = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

            number = phoneUtil.parse(old, c.getCountryCode());

            editNumber.setText(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        } catch (NumberParseException e) {
        }

        // Runs even when parsing fails, so an empty or invalid field still gets a sample number
        // for the selected country.
        editNumber.setHint(phoneUtil.format(phoneUtil.getExampleNumber(c.getCountryCode()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
    }

}
