/*
 * Registers a new member: it collects the form, validates it, checks that the login is free and
 * saves the member through AlphaMemberController. On success it returns the saved member to the
 * calling activity as the "alphaMember" extra with RESULT_OK. check() fills the fields member, url
 * and basicAuth before it starts the worker, and run() reads them, so run must only start after
 * check passes. Every path dismisses the progress dialog opened by the button: check dismisses it
 * on validation errors, and the handler dismisses it for each worker result.
 */
package com.obrorix.loyaltyavenue.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.AlphaMemberController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.widgets.PhoneEditText;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Registration screen. The register button shows a progress dialog and validates the fields on the
 * UI thread (check), then runs the login check and the save on a worker thread (run). Results
 * reach the UI thread through handler.
 */
public class Inscription extends Activity implements Runnable{
    private ProgressDialog progress;
    private EditText etPseudo;
    private AlphaMember member;
    private String basicAuth;
    private String url;
	/**
	 * Created during construction on the UI thread, so its messages are handled there. Codes from
	 * run(): 0 carries the saved member in obj, -1 means the save did not return "OK", and -2
	 * carries the "already exists" text in obj.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			progress.dismiss();
			if(msg.what==0){
				AlphaMember am=(AlphaMember)msg.obj;
				Intent data=new Intent();
				data.putExtra("alphaMember", am);
				setResult(RESULT_OK, data);
				finish();
			}else if(msg.what==-1){
				Toast.makeText(Inscription.this, getString(R.string.errorRegister), Toast.LENGTH_SHORT).show();
			}else if(msg.what==-2){
				String message=(String)msg.obj;
				Toast.makeText(Inscription.this, message, Toast.LENGTH_SHORT).show();
				  // Colours the whole error text black, the same way check() does for every field
				  // error.
				  ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
				  SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
				  ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
				// The duplicate-login error goes on the pseudo field because the email typed there
				// is also used as the login.
				etPseudo.setError(ssbuilder);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inscription);
        Button btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progress = ProgressDialog.show(Inscription.this, getString(R.string.LA_subscribe) ,
                        getString(R.string.subscribing));
                check();
            }});
		
		
	}
	private void check() {
		Spinner spGender=(Spinner)findViewById(R.id.spinnerGender);
		EditText etName=(EditText)findViewById(R.id.etName);
		EditText etFirstname=(EditText)findViewById(R.id.etFirstname);
		PhoneEditText phone = (PhoneEditText)findViewById(R.id.phoneEdit);
		etPseudo=(EditText)findViewById(R.id.etPseudo);
		EditText etPassword=(EditText)findViewById(R.id.etPassword);
		EditText etConfirmPassword=(EditText)findViewById(R.id.etConfirmPassword);
		String gender=spGender.getSelectedItem().toString();
		String name=etName.getText().toString();
		String firstname=etFirstname.getText().toString();
		String mobile=phone.getInternationNumber();
		String pseudo=etPseudo.getText().toString();
		String password=etPassword.getText().toString();
		String confirmPassword=etConfirmPassword.getText().toString();
		// Checks do not stop at the first failure, so every bad field is marked in one pass. Each
		// failing check calls requestFocus, so the last failing field in order keeps focus: with
		// an empty name and a malformed email, the email field ends up focused.
		Boolean hasError=false;
		String message;
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
		SpannableStringBuilder ssbuilder;
		//test Name
		if(ObrorixUtil.isEmpty(name)){
			message=getString(R.string.errorEmptyFields);
			ssbuilder = new SpannableStringBuilder(message);
			ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
			etName.setError(ssbuilder);
			etName.requestFocus();
			hasError=true;
		}
		//test FirstName
		if(ObrorixUtil.isEmpty(firstname)){
			message=getString(R.string.errorEmptyFields);
			ssbuilder = new SpannableStringBuilder(message);
			ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
			etFirstname.setError(ssbuilder);
			etFirstname.requestFocus();
			hasError=true;
		}
		//test Email
		if(ObrorixUtil.isEmpty(pseudo)){
			message=getString(R.string.errorEmptyFields);
			ssbuilder = new SpannableStringBuilder(message);
			ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
			etPseudo.setError(ssbuilder);
			etPseudo.requestFocus();
			hasError=true;
		}else if(!Patterns.EMAIL_ADDRESS.matcher(pseudo).matches()){
			message=getString(R.string.errorMailFormat);
			ssbuilder = new SpannableStringBuilder(message);
			ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
			etPseudo.setError(ssbuilder);
			etPseudo.requestFocus();
			hasError=true;
		}
		//test Mobile
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		// The mobile number is optional: it is only checked when non-empty. The error text embeds
		// the region's example number from PhoneNumberUtil.
		if(!ObrorixUtil.isEmpty(mobile) && !phoneUtil.isValidNumberForRegion(phone.getPhoneNumber(), phone.getRegion())){
			message=getString(R.string.errorMobilePattern,phoneUtil.getExampleNumber(phone.getRegion()));
			ssbuilder = new SpannableStringBuilder(message);
			ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
			phone.setError(ssbuilder);
			phone.requestFocus();
			hasError=true;
		}
		//test Password
		if(ObrorixUtil.isEmpty(password)){
			message=getString(R.string.errorEmptyFields);
			ssbuilder = new SpannableStringBuilder(message);
			ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
			etPassword.setError(ssbuilder);
			etPassword.requestFocus();
			hasError=true;
		}
		// This error is set on the password field, not the confirmation field. When both passwords
		// are empty, this check also fails and its message replaces the empty-field message set
		// just above.
		if(ObrorixUtil.isEmpty(confirmPassword) || !confirmPassword.equals(password)){
			message=getString(R.string.errorConfirmPassword);
			ssbuilder = new SpannableStringBuilder(message);
			ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
			etPassword.setError(ssbuilder);
			etPassword.requestFocus();
			hasError=true;
		}
		if(!hasError){
			member=new AlphaMember();
			member.setGender(gender);
			member.setName(name);
			member.setFirstname(firstname);
			// The email is stored both as the email and, below, as the pseudo that serves as the
			// login.
			member.setEmail(pseudo);
			member.setMobile(mobile);
			member.setPseudo(pseudo);
			member.setPass(password);
			Group group=new Group();
			group.setId(0);
			member.setGroup(group);
			url=ObrorixUtil.loadUrlWithPref(this, "https://asp.example/apiv1/webapi.do");
			String apikey=ObrorixUtil.getPreferences(this, "apikey", "YOUR_API_KEY");
			basicAuth=apikey+";"+member.getPseudo()+":"+member.getPass();
			// The login check and the save run on a worker thread. The dialog stays up until the
			// handler receives the result.
			Thread t=new Thread(this);
			t.start();
		}else{
			progress.dismiss();
		}
	}

	@Override
	public void run() {
		Message msg = Message.obtain();
		// A true result from checkLogin is taken to mean the login is free, and only then is the
		// member saved. A false result is reported as an existing account.
		if(AlphaMemberController.checkLogin(this, member.getPseudo())){
			ObrorixApiReturn apiReturn=AlphaMemberController.save(this, basicAuth, member, url);
			msg.obj=member;
			// Only a code equal to "OK" counts as success. Any other code, including null, yields
			// -1.
			msg.what= "OK".equals(apiReturn.getCode()) ? 0:-1;
		}else{
			msg.what=-2;
			msg.obj=getString(R.string.errorAlreadyExists);
		}
		handler.sendMessage(msg);
	}
}
