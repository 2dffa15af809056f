/*
 * Profile editing screen that receives a FidelityMember ("fm") and an AlphaMember ("member") as
 * serializable intent extras. It fills the form from fm and the member's pseudo, and on submit
 * validates the fields and writes them into member. The save goes to a SaveAlphaAndMember task
 * with the needToCheck flag, and its outcome comes back through processSaveAlphaAndMember. On
 * success the updated objects are returned to the caller with result code 15 and the activity
 * finishes; otherwise a toast is shown and the form stays open.
 */
package com.obrorix.loyaltyavenue.views.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.SaveAlphaAndMemberListener;
import com.obrorix.loyaltyavenue.thread.SaveAlphaAndMember;
import com.obrorix.loyaltyavenue.views.LAActivity;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.widgets.PhoneEditText;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class EditProfile extends LAActivity implements SaveAlphaAndMemberListener {

	private FidelityMember fm;
	private AlphaMember member;
	private Activity mActivity;
	private EditText etPseudo;
	/**
	 * Flag handed to SaveAlphaAndMember. It starts true and is recomputed on each submit whose
	 * pseudo passes the email check.
	 */
	private Boolean needToCheck = true;
	/**
	 * Shown when the save starts and dismissed first thing in processSaveAlphaAndMember.
	 */
	private ProgressDialog progress;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inscription);

		mActivity = this;
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(this.getResources().getString(R.string.LA_shopfid2));
		actionBar.setDisplayHomeAsUpEnabled(true);

		final EditText etName = (EditText) findViewById(R.id.etName);
		final EditText etFirstname = (EditText) findViewById(R.id.etFirstname);
		final Spinner etGender = (Spinner) findViewById(R.id.spinnerGender);
		final PhoneEditText phone = (PhoneEditText) findViewById(R.id.phoneEdit);
		this.etPseudo = (EditText) findViewById(R.id.etPseudo);
		final EditText etPassword = (EditText) findViewById(R.id.etPassword);
		final EditText etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		final EditText etAddress = (EditText) findViewById(R.id.etAddress);
		final EditText etTown = (EditText) findViewById(R.id.etTown);
		final EditText etZip = (EditText) findViewById(R.id.etZip);
		final Button btnRegister = (Button) findViewById(R.id.btnRegister);

		// Both extras must be present, because member and fm are used right away.
		fm = (FidelityMember) getIntent().getSerializableExtra("fm");
		member = (AlphaMember) getIntent().getSerializableExtra("member");
		
		// Keeps the password and the pseudo as they were on entry, before the form can replace them.
		member.setOldPassword(member.getPass());
		final String oldPseudo = member.getPseudo();
		
		// Gender
		ArrayAdapter<String> genderAdapter = (ArrayAdapter) etGender.getAdapter();
		// getPosition returns -1 for a gender not in the adapter; that case and position 0 both
		// select the first entry.
		int position = genderAdapter.getPosition(fm.getGender());
		if(position > 0) etGender.setSelection(position, true);
		else etGender.setSelection(0, true);
		
		etName.setText(fm.getName());
		etFirstname.setText(fm.getFirstname());
		
		// Phone (default country loaded if not found)
		String countryCode;
		// The country comes from fm's own address, then from its group's address, then from the
		// default_country_code resource. For example, fm with no address and a group with no
		// address falls through to the default. fm.getGroup() must be non-null whenever fm's
		// country is empty.
		if(fm.getAddress() == null) {
			countryCode = "";
		}else {
			countryCode = fm.getAddress().getCountry();
		}
		if(ObrorixUtil.isEmpty(countryCode)) {
			if(fm.getGroup().getAddress() == null) {
				countryCode = this.getString(R.string.default_country_code);
			}else {
				countryCode = fm.getGroup().getAddress().getCountry();
			}
		}
		phone.init(this, fm.getMobile(), countryCode);
		
		// Pseudo
		etPseudo.setText(member.getPseudo());

		if(fm.getAddress() != null) {
			etAddress.setText(fm.getAddress().getLine1());
			etTown.setText(fm.getAddress().getTown());
			etZip.setText(fm.getAddress().getZip());
		}

		etName.requestFocus();
		
		//Change the text
		btnRegister.setText(this.getResources().getText(R.string.mot_validate));

		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String name = etName.getText().toString();
				String firstname = etFirstname.getText().toString();
				String gender = etGender.getSelectedItem().toString();
				String mobile = phone.getInternationNumber();
				String pseudo =  etPseudo.getText().toString();
				String password = etPassword.getText().toString();
				String confirmPassword = etConfirmPassword.getText().toString();

				// All checks run, so every bad field is marked; each requests focus, so the last
				// failing one keeps it.
				Boolean hasError = false;

				ForegroundColorSpan fgcspan = new ForegroundColorSpan(getResources().getColor(R.color.foreground_color));
				String message;
				SpannableStringBuilder ssbuilder;

				if(ObrorixUtil.isEmpty(name)){
					message = getString(R.string.errorEmptyFields);
					ssbuilder = new SpannableStringBuilder(message);
					ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
					etName.setError(ssbuilder);
					etName.requestFocus();
					hasError = true;
				}
				if(ObrorixUtil.isEmpty(firstname)){
					message = getString(R.string.errorEmptyFields);
					ssbuilder = new SpannableStringBuilder(message);
					ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
					etFirstname.setError(ssbuilder);
					etFirstname.requestFocus();
					hasError = true;
				}
				
				// Validate phone
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				// Here a phone number is required: an empty international or local number fails,
				// as does one invalid for the region.
				if (ObrorixUtil.isEmpty(mobile) || ObrorixUtil.isEmpty(phone.getPhoneNumber()) || !phoneUtil.isValidNumberForRegion(phone.getPhoneNumber(), phone.getRegion())) {
					message = getString(R.string.errorMobilePattern, 
							phoneUtil.format(phoneUtil.getExampleNumber(phone.getRegion()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));					ssbuilder = new SpannableStringBuilder(message);
					ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
					phone.setError(ssbuilder);
					phone.requestFocus();
					hasError = true;
				}

				if(ObrorixUtil.isEmpty(pseudo)){
					message = getString(R.string.errorEmptyFields);
					ssbuilder = new SpannableStringBuilder(message);
					ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
					etPseudo.setError(ssbuilder);
					etPseudo.requestFocus();
					hasError = true;
				}else{
					if (!Patterns.EMAIL_ADDRESS.matcher(pseudo).matches()){
						message = getString(R.string.errorMailFormat);
						ssbuilder = new SpannableStringBuilder(message);
						ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
						etPseudo.setError(ssbuilder);
						etPseudo.requestFocus();
						hasError = true;
					}else{
						// Decided again at each submit: only a pseudo other than the one on entry is
						// checked for uniqueness.
						needToCheck = !pseudo.equals(oldPseudo);
					}
				}
				// A blank password and a blank confirmation are equal and pass, so the profile can
				// be saved without typing a password.
				if(!confirmPassword.equals(password)){
					message = getString(R.string.errorConfirmPassword);
					ssbuilder = new SpannableStringBuilder(message);
					ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
					etPassword.setError(ssbuilder);
					etPassword.requestFocus();
					hasError = true;
				}
				
				// The address is copied into member whenever manage_address is set, even if
				// validation failed, with a new Address when member had none.
				if(getResources().getBoolean(R.bool.manage_address)) {
					if(member.getAddress() == null) {
						member.setAddress(new Address());
					}
					member.getAddress().setLine1(etAddress.getText().toString());
					member.getAddress().setTown(etTown.getText().toString());
					member.getAddress().setZip(etZip.getText().toString());
				}

				if(!hasError){
					member.setGender(gender);
					member.setName(name);
					member.setFirstname(firstname);
					member.setMobile(mobile);

					// Pseudo, email and pass change together and only when a password is typed;
					// with a blank password all of them keep their values.
					if(!ObrorixUtil.isEmpty(pseudo) && !ObrorixUtil.isEmpty(password))	{
						fm.setEmail(pseudo);
						member.setEmail(pseudo);
						member.setPseudo(pseudo);
						member.setPass(password);
					}
					progress = ProgressDialog.show(EditProfile.this, getString(R.string.mot_save),
							getString(R.string.mobile_saving));
					// Runs in the background with mActivity as context; the progress dialog is
					// dismissed when the result comes back.
					new SaveAlphaAndMember(mActivity, EditProfile.this, needToCheck).execute(member);
				}
			}
		});
	}

	@Override
	public void processSaveAlphaAndMember(AlphaMember aMember, FidelityMember fMember) {
		progress.dismiss();
		
		// A non-null fMember means success: both objects go back to the caller under the same
		// extra keys used to open this screen, with result code 15.
		if(fMember != null){
			Intent data = new Intent();
			data.putExtra("member", aMember);
			data.putExtra("fm", fMember);
			setResult(15, data);
			finish();
		}else{
			// With no fMember, a null aMember marks the pseudo field and shows the already-exists
			// toast; any other outcome shows the generic save error.
			if(aMember == null){
				String message = getString(R.string.errorEmptyFields);
				ForegroundColorSpan fgcspan = new ForegroundColorSpan(getResources().getColor(R.color.foreground_color));
				SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
				ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
				etPseudo.setError(ssbuilder);
				etPseudo.requestFocus();
				Toast.makeText(this, this.getString(R.string.errorAlreadyExists), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, this.getString(R.string.errorSaveMember), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
