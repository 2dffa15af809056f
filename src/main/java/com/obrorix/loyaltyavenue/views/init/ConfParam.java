/*
 * Final setup step: it highlights its own step marker in FirstConnect, reads a geolocation
 * checkbox, and on Continue saves that choice and a first-launch flag as text preferences, then
 * opens Main and closes the setup activity.
 */
package com.obrorix.loyaltyavenue.views.init;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.views.Main;
import com.obrorix.smartLib.util.ObrorixUtil;

/**
 * Configuration de l'application.
 *
 */
public class ConfParam extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The host activity must be FirstConnect for the step call below, and the integer resource is
    // a zero-based index into its step views.
    View v = inflater.inflate(R.layout.conf_param, container, false);

    ((FirstConnect) getActivity()).setSteps(getResources().getInteger(R.integer.nb_step_conf_param));

    final CheckBox checkGeoLoc = (CheckBox) v.findViewById(R.id.checkGeoLoc);

    // Bouton pour passer l'etape
    final Button btnContinue = (Button) v.findViewById(R.id.btnContinue);
    btnContinue.setOnClickListener(new View.OnClickListener() {
      // Boolean.toString stores both values as the text "true" or "false", not as booleans.
      @Override
      public void onClick(View v) {
        // Lecture de la case geolocalisation
        Boolean isGeoloc = checkGeoLoc.isChecked();
        // Enregistre si l'utilisateur veut de la geolocalisation
        ObrorixUtil.setPreferences(getActivity(), "IS_GEOLOC", isGeoloc.toString());
        // Enregistre que c'est la premiere connexion
        ObrorixUtil.setPreferences(getActivity(), "FIRST_LAUNCH", Boolean.TRUE.toString());

        // Passage a l'ecran d'accueil
        Intent intent = new Intent(getActivity(), Main.class);
        startActivity(intent);
        // Finishing the setup activity means Back on Main cannot return to this step.
        getActivity().finish();
      }
    });

    return v;
  }
}
