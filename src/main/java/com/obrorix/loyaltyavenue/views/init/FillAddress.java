/*
 * Setup step that completes the address of a member passed in the fragment arguments. It prefills
 * the three fields, requires street and town, copies the fields into the member's address and
 * saves the member on a SaveAlphaAndMember task behind a progress dialog. The task reports to
 * processSaveAlphaAndMember, which closes the dialog. On success it stores both members as JSON
 * preferences and replaces this fragment with ConfParam; on failure it shows a toast and keeps the
 * form.
 */
package com.obrorix.loyaltyavenue.views.init;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.SaveAlphaAndMemberListener;
import com.obrorix.loyaltyavenue.thread.SaveAlphaAndMember;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.util.ObrorixUtil;

/**
 * Vue pour saisir l'adresse postale de l'utilisateur.
 *
 */
public class FillAddress extends Fragment implements SaveAlphaAndMemberListener {
  /**
   * Deserialized from argument "a", changed in place on Continue and then handed to the save task.
   */
  private AlphaMember member;
  /**
   * Only picks the progress text: the subscribing message for a new member, the mobile-connect
   * message otherwise.
   */
  private boolean isNew;
  private EditText etAddress;
  private EditText etTown;
  private EditText etZip;
  /**
   * Created only when validation passes and dismissed in the callback, so the callback relies on a
   * prior successful click.
   */
  private ProgressDialog progress;
  private Activity myActivity;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fill_address, container, false);

    // setSteps takes a zero-based child index, so setSteps(1) below presses the marker labelled
    // "2".
    myActivity = getActivity();

    // Etape 1
    ((FirstConnect) myActivity).setSteps(1);

    etAddress = (EditText) v.findViewById(R.id.editAddress);
    etTown = (EditText) v.findViewById(R.id.editTown);
    etZip = (EditText) v.findViewById(R.id.editZip);

    // The arguments must hold the member under "a"; getBoolean yields false when "isNew" is
    // absent.
    member = (AlphaMember) this.getArguments().getSerializable("a");
    isNew = this.getArguments().getBoolean("isNew");

    // Without a stored address the three fields start empty.
    if (member.getAddress() != null) {
      etAddress.setText(member.getAddress().getLine1());
      etTown.setText(member.getAddress().getTown());
      etZip.setText(member.getAddress().getZip());
    }

    final Button btnContinue = (Button) v.findViewById(R.id.btnContinue);
    btnContinue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Boolean hasError = false;

        // Affichage message erreur vide
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.WHITE);
        SpannableStringBuilder ssbuilderEmpty =
            new SpannableStringBuilder(getString(R.string.errorEmptyFields));
        // The span paints the whole error message white, from index 0 to its full length.
        ssbuilderEmpty.setSpan(fgcspan, 0, getString(R.string.errorEmptyFields).length(), 0);

        // Adresse
        String address = etAddress.getText().toString();
        if (ObrorixUtil.isEmpty(address)) {
          etAddress.setError(ssbuilderEmpty);
          etAddress.requestFocus();
          hasError = true;
        }

        // Ville
        String town = etTown.getText().toString();
        // Town is checked after street, so when both are empty both show the error but focus ends
        // on town. The zip below has no check and is saved even when empty.
        if (ObrorixUtil.isEmpty(town)) {
          etTown.setError(ssbuilderEmpty);
          etTown.requestFocus();
          hasError = true;
        }

        // Code postal
        String zip = etZip.getText().toString();

        // Pas d'erreur
        if (!hasError) {
          // A member with no address gets a new Address before the three setters run.
          if (member.getAddress() == null) {
            member.setAddress(new Address());
          }
          member.getAddress().setLine1(address);
          member.getAddress().setTown(town);
          member.getAddress().setZip(zip);

          String txtLoading = getString(R.string.subscribing);

          if (!isNew) {
            txtLoading = getString(R.string.mobile_connect);
          }

          progress = ProgressDialog.show(getActivity(), "", txtLoading);

          // Thread pour enregistrer les donnees de base
          SaveAlphaAndMember saveMember = new SaveAlphaAndMember(myActivity, FillAddress.this);
          // This fragment is the listener, so the outcome comes back through
          // processSaveAlphaAndMember.
          saveMember.execute(member);
        }
      }
    });

    return v;
  }

  @Override
  public void processSaveAlphaAndMember(AlphaMember aMember, FidelityMember fMember) {
    // A null fidelity member marks a failed save; in that case neither member is written to
    // preferences.
    progress.dismiss();

    // Pas d'erreur
    if (fMember != null) {
      // "member_connected" is the same key Splash writes after a successful login, so this
      // overwrites it with the edited member.
      ObrorixUtil.setPreferences(myActivity, "member_connected", aMember.toJSON());
      ObrorixUtil.setPreferences(myActivity, "member_la_connected", fMember.toJSON());

      FragmentTransaction ft = getFragmentManager().beginTransaction();
      // Uses the container that FirstConnect fills, moving the flow on to the configuration step.
      ft.replace(R.id.fragment, new ConfParam());
      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      ft.commit();
    } else {
      Toast.makeText(getActivity(), getString(R.string.errorSaveMember), Toast.LENGTH_SHORT).show();
    }
  }
}
