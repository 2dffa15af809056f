/*
 * Shows a loyalty member's contact details and three contact opt-in toggles, and lets the member
 * open EditProfile to change them. onCreateView reads an AlphaMember under "alphaMember" and a
 * FidelityMember under "fm" from the fragment arguments, binds the views, then calls
 * loadMemberIntoScreen. That method fills the text through initMemberInfo and wires the edit
 * button and the toggles. When EditProfile returns, onActivityResult swaps in any member objects
 * it sent back and runs loadMemberIntoScreen again, so the screen follows the current member and
 * fm fields.
 */
package com.obrorix.loyaltyavenue.views.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.OptinListener;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

public class FragmentPreferences extends Fragment {

    private Button btnEdit;

    private CheckedTextView checkSMS;
    private CheckedTextView checkEmail;
    private CheckedTextView checkMail;
    private TextView names;
    private TextView email;
    private TextView mobile;
    private TextView zip;
    private TextView town;
    /**
     * Only passed on to EditProfile and replaced from its result; none of its values are shown on
     * screen.
     */
    private AlphaMember member = null;
    /**
     * Source of every displayed value and opt-in state; also handed to each OptinListener.
     */
    private FidelityMember fm = null;
    private Context context;
    /**
     * Create a new instance of FragmentPreferences, providing "num" as an argument.
     */
    static FragmentPreferences newInstance(int num) {
        FragmentPreferences f = new FragmentPreferences();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_preferences, container, false);

        context = getActivity();
        // getArguments() must not be null here, and both keys must hold Serializable values of
        // these types, or the cast fails.
        member = (AlphaMember) getArguments().getSerializable("alphaMember");
        fm = (FidelityMember) getArguments().getSerializable("fm");

        names = (TextView) v.findViewById(R.id.textProfileNames);
        email = (TextView) v.findViewById(R.id.textProfileEmail);
        mobile = (TextView) v.findViewById(R.id.textProfileMobile);
        zip = (TextView) v.findViewById(R.id.textProfileZip);
        town = (TextView) v.findViewById(R.id.textProfileTown);
        btnEdit = (Button) v.findViewById(R.id.btnEdit);
        checkSMS = (CheckedTextView) v.findViewById(R.id.checkSMS);
        checkEmail = (CheckedTextView) v.findViewById(R.id.checkEmail);
        checkMail = (CheckedTextView) v.findViewById(R.id.checkMail);
        // All views must be bound before this call, because it writes to every one of them.
        loadMemberIntoScreen();

        return v;
    }

    /**
     * An empty email or mobile hides its line, and a null address hides both zip and town. An
     * address with an empty zip or town keeps the line visible with blank text. Each branch sets
     * visibility both ways, so a reload after editing can show a line hidden earlier.
     */
    private void initMemberInfo(FidelityMember member) {
        // Name then first name, joined by one space; by Java string concatenation a null part
        // shows as the text "null".
        names.setText(member.getName() + " " + member.getFirstname());
        if (ObrorixUtil.isEmpty(member.getEmail())) {
            email.setVisibility(View.GONE);
        }
        else {
            email.setVisibility(View.VISIBLE);
            email.setText(member.getEmail());
        }
        if (ObrorixUtil.isEmpty(member.getMobile())) {
            mobile.setVisibility(View.GONE);
        }
        else {
            mobile.setVisibility(View.VISIBLE);
            mobile.setText(member.getMobile());
        }
        if (member.getAddress() != null) {
            zip.setVisibility(View.VISIBLE);
            town.setVisibility(View.VISIBLE);
            zip.setText(ObrorixUtil.isEmpty(member.getAddress().getZip()) ? "" : member.getAddress().getZip());
            town.setText(ObrorixUtil.isEmpty(member.getAddress().getTown()) ? "" : member.getAddress().getTown());
        }
        else {
            zip.setVisibility(View.GONE);
            town.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on first display and again after each accepted edit result; every call re-applies text,
     * visibility, listeners and toggle states from the current fm.
     */
    private void loadMemberIntoScreen() {

        initMemberInfo(fm);

        // Connectivity is checked only when this runs; with no connection the button gets no
        // listener and is disabled instead.
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            btnEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(), EditProfile.class);
                    intent.putExtra("fm", fm);
                    intent.putExtra("member", member);
                    // Request code 15 is the value onActivityResult compares the result code
                    // against.
                    startActivityForResult(intent, 15);
                }
            });
        }
        else {
            btnEdit.setEnabled(false);
            btnEdit.setClickable(false);
        }

        // Each toggle gets its own listener bound to the current fm; a reload replaces these with
        // listeners bound to the new fm.
        checkSMS.setOnClickListener(new OptinListener(context, fm));
        checkEmail.setOnClickListener(new OptinListener(context, fm));
        checkMail.setOnClickListener(new OptinListener(context, fm));

        // A channel with no contact value gets a toggle forced unchecked and disabled. Otherwise
        // the toggle is enabled, and the last setChecked, taken from the stored opt-in, decides
        // its state.
        if (ObrorixUtil.isEmpty(fm.getMobile())) {
            checkSMS.setChecked(false);
            checkSMS.setEnabled(false);
            checkSMS.setClickable(false);
            checkSMS.setChecked(false);
        }
        else {
            checkSMS.setChecked(true);
            checkSMS.setEnabled(true);
            checkSMS.setClickable(true);
            checkSMS.setChecked(fm.getSmsoptin());
        }

        if (ObrorixUtil.isEmpty(fm.getEmail())) {
            checkEmail.setChecked(false);
            checkEmail.setEnabled(false);
            checkEmail.setClickable(false);
            checkEmail.setChecked(false);
        }
        else {
            checkEmail.setChecked(true);
            checkEmail.setEnabled(true);
            checkEmail.setClickable(true);
            checkEmail.setChecked(fm.getEmailoptin());
        }
        // The postal toggle is only set from the stored opt-in; nothing here enables or disables
        // it.
        checkMail.setChecked(fm.getMailoptin());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code equal to the request code, 15, triggers a reload; any other result
        // leaves the screen as it is.
        if (requestCode == resultCode) {
            if (data != null && data.getExtras() != null) {
                AlphaMember member = (AlphaMember) data.getExtras().getSerializable("member");
                // A missing extra keeps the current object instead of clearing it.
                if (member != null) {
                    this.member = member;
                }
                FidelityMember newFm = (FidelityMember) data.getExtras().getSerializable("fm");
                if (newFm != null) {
                    fm = newFm;
                }
                loadMemberIntoScreen();
            }
        }
    }

}
