/*
 * Sign-up and profile step of the first-connection flow. It shows name, first name, email, phone
 * and password fields, and fills them from the member JSON kept in the "member_connected"
 * preference when one exists. On submit the form is validated, copied into the member field and
 * handed to SaveNewAlphaMember, which reports back through processSaveNewAlpha. Code 0 stores the
 * member, its login and its encoded password in preferences, then opens the address or
 * configuration fragment. The other codes show an error and leave the form in place.
 */
package com.obrorix.loyaltyavenue.views.init;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.SaveNewAlphaMemberListener;
import com.obrorix.loyaltyavenue.thread.SaveNewAlphaMember;
import com.obrorix.loyaltyavenue.util.PasswordEncoder;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.widgets.PhoneEditText;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONObject;

import java.security.SecureRandom;

public class UsersInfo extends Fragment implements SaveNewAlphaMemberListener {

	private EditText editName;
	private EditText editFirstname;
	private EditText editEmail;
	private EditText editPassword;
	private EditText editConfirmPassword;
	private PhoneEditText phone;
	/**
	 * Member being edited, set by loadMember: either parsed from the stored JSON or created with a
	 * random six-digit password. The submit handler then fills it before saving.
	 */
	private AlphaMember member;
	/**
	 * True when the "member_connected" preference is the empty string. It decides whether the
	 * password fields are shown and checked, and which progress texts are used.
	 */
	private boolean isNew;
	/**
	 * Opened just before the save task starts and dismissed first thing in processSaveNewAlpha.
	 */
	private ProgressDialog progress;


	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		final View view = inflater.inflate(R.layout.users_info, container, false);

		((FirstConnect)getActivity()).setSteps(getResources().getInteger(R.integer.nb_step_subscribe));

		editName = (EditText) view.findViewById(R.id.editName);
		editFirstname = (EditText) view.findViewById(R.id.editFirstname);
		editEmail = (EditText) view.findViewById(R.id.editEmail);
		editPassword = (EditText) view.findViewById(R.id.editPassword);
		editConfirmPassword = (EditText) view.findViewById(R.id.editConfirmPassword);
		phone = (PhoneEditText) view.findViewById(R.id.phoneEdit);
		
		// Get an existing member logged
		String connectedMember = ObrorixUtil.getPreferences(this.getActivity(), "member_connected");
		
		// No member stored yet
		isNew = "".equals(connectedMember);

		if(isNew) {
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(this.getString(R.string.fillInformations));
		}else{
			// For an existing member the password fields are hidden, so their text stays empty and
			// the submit handler keeps the stored password.
			editPassword.setVisibility(View.GONE);
			editConfirmPassword.setVisibility(View.GONE);
		}
		
		// Initialise the phone field with the default country code
		phone.init(this.getActivity(), "", this.getString(R.string.default_country_code));
		
		Button btnContinue = (Button) view.findViewById(R.id.btnContinue);

		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				// Every check runs even after an earlier failure, so all bad fields get an error
				// mark. Each one also requests focus, so the last failing field in check order
				// ends up focused.
				Boolean hasError = false;
				ForegroundColorSpan fgcspan = new ForegroundColorSpan(getResources().getColor(R.color.foreground_color));
				
				SpannableStringBuilder ssbuilderEmpty = new SpannableStringBuilder(getString(R.string.errorEmptyFields));
				ssbuilderEmpty.setSpan(fgcspan, 0, getString(R.string.errorEmptyFields).length(), 0);
				
				// Name not empty
				String name = editName.getText().toString();
				if(ObrorixUtil.isEmpty(name)){
					editName.setError(ssbuilderEmpty);
					editName.requestFocus();
					hasError = true;
				}

				// Firstname not empty
				String firstname = editFirstname.getText().toString();
				if(ObrorixUtil.isEmpty(firstname)){
					editFirstname.setError(ssbuilderEmpty);
					editFirstname.requestFocus();
					hasError = true;
				}

				// Email not empty and valid
				String email = editEmail.getText().toString();
				if(ObrorixUtil.isEmpty(email)){
					editEmail.setError(ssbuilderEmpty);
					editEmail.requestFocus();
					hasError = true;
				}else{
					// The email pattern is only tried on a non-empty email, so an empty field
					// shows the empty-field message rather than the format one.
					if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
						String message = getString(R.string.errorMailFormat);
						SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
						ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
						editEmail.setError(ssbuilder);
						editEmail.requestFocus();
						hasError = true;
					}
				}
				
				// Valid phone number
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				// The phone is optional: the check runs only when the international number is
				// neither empty nor "-". It then fails if the local number is empty or not valid
				// for the selected region, and the message shows that region's example number in
				// international format.
				if (!ObrorixUtil.isEmpty(phone.getInternationNumber()) && 
						!"-".equals(phone.getInternationNumber()) && (
								ObrorixUtil.isEmpty(phone.getPhoneNumber()) || !phoneUtil.isValidNumberForRegion(phone.getPhoneNumber(), phone.getRegion()))
						) {
					String message = getString(R.string.errorMobilePattern, 
							phoneUtil.format(phoneUtil.getExampleNumber(phone.getRegion()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
					SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
					ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
					phone.setError(ssbuilder);
					phone.requestFocus();
					hasError = true;
				}
				
				// Password fill if member not exists
				String password = editPassword.getText().toString();
				String confirmPassword = editConfirmPassword.getText().toString();
				// Only the first failing password rule is reported, in this order: empty password,
				// empty confirmation, mismatch.
				if(isNew){
					if(ObrorixUtil.isEmpty(password)){
						editPassword.setError(ssbuilderEmpty);
						editPassword.requestFocus();
						hasError = true;
					}else if(ObrorixUtil.isEmpty(confirmPassword)){
						editConfirmPassword.setError(ssbuilderEmpty);
						editConfirmPassword.requestFocus();
						hasError = true;
					}else if(!password.equals(confirmPassword)){
						String message = getString(R.string.errorConfirmPassword);
						SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
						ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
						editConfirmPassword.setError(ssbuilder);
						editConfirmPassword.requestFocus();
						hasError = true;
					}
				}
				
				if(!hasError){
					member.setName(name);
					member.setFirstname(firstname);
					member.setEmail(email);
					// The email also serves as the pseudo, which processSaveNewAlpha later stores
					// as the login.
					member.setPseudo(email);
					// For a new member the typed password replaces the random one set in
					// loadMember. For an existing one the hidden field is empty, so the stored
					// password is kept.
					if(!ObrorixUtil.isEmpty(password)) {
						member.setPass(password);
					}
					member.setMobile(phone.getInternationNumber());
					member.setGroup(null);
					
					String txtLoading = getString(R.string.subscribing);
					// Existing members get the connect text and no dialog title; new ones get the
					// subscribe title and text.
					if(!isNew) txtLoading = getString(R.string.mobile_connect);
					String title = null;
					if(isNew) title = getString(R.string.LA_subscribe);
					progress = ProgressDialog.show(getActivity(), title, txtLoading);
					
					// The result of this background save arrives in processSaveNewAlpha, which
					// dismisses the progress dialog opened above.
					new SaveNewAlphaMember(getActivity(), UsersInfo.this, isNew).execute(member);
				}
			}
		});

		// Runs after phone.init was called with an empty number, so for a stored member the phone
		// field is initialised again with the saved mobile.
		loadMember();
		
		return view;
	}

	
	/**
	 * A non-empty "member_connected" value is parsed into an AlphaMember with Jackson and copied
	 * into the form; otherwise a new member is created. Any exception is only logged.
	 */
	private void loadMember(){
		try {
			String connectedMember = ObrorixUtil.getPreferences(this.getActivity(), "member_connected");
			if(!ObrorixUtil.isEmpty(connectedMember)) {
				JSONObject json = new JSONObject(connectedMember);
				ObjectMapper mapper = new ObjectMapper();
				
				member = mapper.readValue(json.toString(), AlphaMember.class);
				
				editName.setText(member.getName());
				editFirstname.setText(member.getFirstname());
				editEmail.setText(member.getEmail());
				phone.init(this.getActivity(), member.getMobile(), this.getString(R.string.default_country_code));
				
				// The email can't be changed once the member has one
				if(!ObrorixUtil.isEmpty(member.getEmail())) {
					editEmail.setEnabled(false);
					editEmail.setClickable(false);
					editEmail.setFocusable(false);
					// Removing the key listener stops typing even if the field somehow gets focus.
					editEmail.setKeyListener(null);
				}
			}else{
				member = new AlphaMember();
				// nextInt(900000) gives 0 to 899999, so adding 100000 yields a six-digit value
				// from 100000 to 999999.
				String randomPass = Integer.toString(new SecureRandom().nextInt(900000) + 100000);
				member.setPass(randomPass);
			}
		}catch(Exception e) {
			Log.e("SMART_LIB", "Error while loading the alphamember", e);
		}
	}

	/**
	 * Swaps the fragment in the R.id.fragment container with a fade; the transaction is not added
	 * to the back stack.
	 */
	private void openFragment(Fragment f){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragment, f);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
	@Override
	public void processSaveNewAlpha(Integer msg, AlphaMember member) {
		progress.dismiss();

		// Code 0 persists the returned member as JSON, with its pseudo as login and its password
		// passed through PasswordEncoder.convert, so later launches see it as connected.
		if(msg == 0){
			ObrorixUtil.setPreferences(this.getActivity(), "member_connected", member.toJSON());
			
			ObrorixUtil.setPreferences(this.getActivity(), "login", member.getPseudo());
			ObrorixUtil.setPreferences(this.getActivity(), "password", PasswordEncoder.convert(member.getPass()));
			
			Bundle args = new Bundle();
			args.putSerializable("a", member);
			args.putBoolean("isNew", isNew);

			// ConfParam is the next step unless the manage_address flag selects FillAddress.
			// Either one receives the member under "a" together with the isNew flag.
			Fragment f = new ConfParam();
			
			// Data filling (address, etc.)
			if(getResources().getBoolean(R.bool.manage_address)) {
				f = new FillAddress();
			}
			
			f.setArguments(args);

			openFragment(f);
		}else if(msg == -1){
			// Clearing the stored member makes the next load treat the user as new, since isNew
			// tests for the empty string.
			ObrorixUtil.setPreferences(this.getActivity(), "member_connected", "");
			Toast.makeText(this.getActivity(), getString(R.string.errorLogin), Toast.LENGTH_SHORT).show();
		}else if(msg == -2){
			// The already-exists message is shown both as a toast and as an error on the email
			// field.
			String message = getString(R.string.errorAlreadyExists);
			Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
			
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(getResources().getColor(R.color.foreground_color));
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
			ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
			editEmail.setError(ssbuilder);
		}else if(msg == -3){
			Toast.makeText(this.getActivity(), getString(R.string.errorNetwork), Toast.LENGTH_SHORT).show();
		}
	}
}
