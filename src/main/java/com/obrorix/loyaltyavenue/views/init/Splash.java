/*
 * Login screen that connects by SIM cardlet, by saved credentials or by typed ones. A timer posts
 * message 1 after 1.5 s; MyHandler then reconnects with the saved login, shows the form, or, when
 * the message carries the SIM access, reads the cardlet ID and connects with it. Each path runs
 * ConnectAlpha, whose code reaches processConnect: 0 stores the member and moves on to UsersInfo;
 * -1, -2 and -3 re-enable the button and show a toast. The pause flag stops a result arriving
 * after state was saved from switching fragments, and onResume then retries.
 */
package com.obrorix.loyaltyavenue.views.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrorix.android.sim.SimCardletAccess;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.ConnectAlphaListener;
import com.obrorix.loyaltyavenue.thread.ConnectAlpha;
import com.obrorix.loyaltyavenue.thread.NotifyCardletInstalled;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.util.PasswordEncoder;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.CoreConstants;

/**
 * Page de login.
 *
 */
public class Splash extends Fragment implements ConnectAlphaListener {
  /**
   * Placeholder shown in the password field when a saved password exists; click() reads it as "use
   * the stored password", and tapping the field clears it so a new one can be typed.
   */
  private static final String FAKE_PASSWORD = "________";

  private SimCardletAccess sim;
  private String login;
  private String password;
  /**
   * Cardlet ID, set only when the handler receives the SIM access object; while empty, login and
   * password are used instead.
   */
  private String uid;
  private Thread timer;
  private View view;
  private LinearLayout layout;
  private LinearLayout layoutDescr;
  private LinearLayout layoutCardlet;
  private EditText etLogin;
  private EditText etPassword;
  private Button btnConnect;
  private Activity activity;
  private ProgressBar progressB;
  private Button btnNext;
  /**
   * Set in onSaveInstanceState and cleared in onResume; onResume uses it to retry, and
   * jumpUserInfo will not switch fragments while it is set.
   */
  private Boolean pause = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    activity = getActivity();
    // The SIM access and the timer both post to this handler, which updates this fragment's
    // fields.
    MyHandler mHandler = new MyHandler(Splash.this);

    view = inflater.inflate(R.layout.login, container, false);

    // Initialisation de la simcardlet
    sim = SimCardletAccess.getInstance(activity, mHandler);

    // On attend 1,5 secondes avant la verification si il y a une cardlet
    // ou si il y a un login/mot de passe en preferences.
    timer = new Thread() {
      public void run() {
        try {
          Thread.sleep(1500);
          // sendEmptyMessage leaves obj null, so this timer message always takes the no-cardlet
          // branch in MyHandler.
          mHandler.sendEmptyMessage(1);
        } catch (InterruptedException e) {
          Log.w("SMART_LIB", e.getMessage(), e);
        }
      }
    };
    timer.start();

    layout = (LinearLayout) view.findViewById(R.id.layoutLoginPass);
    layoutDescr = (LinearLayout) view.findViewById(R.id.layoutDescr);
    layoutCardlet = (LinearLayout) view.findViewById(R.id.layoutCardlet);
    // Only the description shows at first; the handler reveals the form when it finds neither a
    // cardlet nor a saved login.
    layout.setVisibility(LinearLayout.GONE);
    layoutDescr.setVisibility(LinearLayout.VISIBLE);
    layoutCardlet.setVisibility(LinearLayout.GONE);

    btnNext = (Button) view.findViewById(R.id.btnNext);
    progressB = (ProgressBar) view.findViewById(R.id.progressBarLogin);

    // Montage par defaut, unless a server is already set (the setting that points the app at one).
    if (ObrorixUtil.isEmpty(ObrorixUtil.getPreferences(activity, "serverurl"))) {
      // These defaults are written only while no server is stored, so a configured server is kept
      // on later launches.
      ObrorixUtil.setPreferences(activity, "scheme", "https");
      ObrorixUtil.setPreferences(activity, "serverurl", "asp.server.example");
    }

    // Initialisation de la librairie
    if (ObrorixUtil.isEmpty(ObrorixUtil.getPreferences(activity, "login"))) {
      // With no saved login, the library is initialized with empty user credentials plus the
      // default pair.
      ObrorixUtil.apiInitialization(activity, "", "", "YOUR_APP_KEY", CoreConstants.DEFAULT_LOGIN,
          CoreConstants.DEFAULT_PASS);
    }

    etLogin = (EditText) view.findViewById(R.id.etLogin);
    etPassword = (EditText) view.findViewById(R.id.etPassword);

    // Si on veux modifier le mot de passe, on le supprime
    etPassword.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        if (FAKE_PASSWORD.equals(etPassword.getText().toString())) {
          etPassword.setText("");
        }
      }
    });

    btnConnect = (Button) view.findViewById(R.id.btnConnect);
    // Releasing Enter in the password field acts like the connect button; every other key is left
    // unhandled.
    etPassword.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
          click();
          handled = true;
        }
        return handled;
      }
    });
    btnConnect.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        click();
      }
    });

    // Creation du compte alpha
    Button btnRegister = (Button) view.findViewById(R.id.btnRegister);
    btnRegister.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        jumpUserInfo();
      }
    });

    // Indication du serveur de test
    if (!"asp.server.example".startsWith("asp")) {
      TextView textServer = new TextView(activity);
      textServer.setGravity(Gravity.CENTER_HORIZONTAL);
      textServer.setPadding(0, 10, 0, 0);
      textServer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
      textServer.setTypeface(null, Typeface.BOLD);
      textServer.setTextColor(Color.DKGRAY);
      textServer.setText(getString(R.string.connection_testing_server));

      layout.addView(textServer, 0);
    }

    return view;
  }

  private void click() {
    // The button stays disabled until validation fails or a connection result arrives, so a second
    // tap cannot start another connection.
    btnConnect.setEnabled(false);

    // On cache le clavier
    if (activity.getCurrentFocus() != null) {
      InputMethodManager inputManager =
          (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }

    etPassword.clearFocus();

    login = etLogin.getText().toString();
    String tmpPass = etPassword.getText().toString();

    // An empty password stops here with an error and re-enables the button; the login field itself
    // is not checked.
    if (ObrorixUtil.isEmpty(tmpPass)) {
      String message = getString(R.string.errorPleaseEnterPassword);
      ForegroundColorSpan fgcspan = new ForegroundColorSpan(getResources().getColor(R.color.foreground_color));
      SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
      ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
      etPassword.setError(ssbuilder);
      btnConnect.setEnabled(true);
    } else {
      // A typed password goes through PasswordEncoder, while the placeholder takes the stored
      // preference as it is, without encoding it again.
      if (FAKE_PASSWORD.equals(tmpPass)) {
        password = ObrorixUtil.getPreferences(activity, "password");
      } else {
        password = PasswordEncoder.convert(tmpPass);
      }

      ObrorixUtil.apiInitialization(activity, login, password, "YOUR_APP_KEY", CoreConstants.DEFAULT_LOGIN,
          CoreConstants.DEFAULT_PASS);

      progressB.setVisibility(LinearLayout.VISIBLE);

      // uid is sent along with the login; it is empty unless a cardlet was read earlier.
      new ConnectAlpha(activity, this).execute(login, password, uid);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful registration result is handled: the returned member fills the form and a
    // connection starts at once.
    if (resultCode == Activity.RESULT_OK && requestCode == Constants.ACTIVITY_RESULT_REGISTER) {
      AlphaMember a = (AlphaMember) data.getSerializableExtra("alphaMember");
      etLogin.setText(a.getPseudo());
      etPassword.setText(a.getPass());
      login = a.getPseudo();
      // The field shows the plain password while the connection gets the encoded form, just as in
      // click().
      password = PasswordEncoder.convert(a.getPass());

      new ConnectAlpha(activity, this).execute(login, password, uid);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Marks the fragment as saved so a connection result arriving now cannot commit a fragment
    // transaction.
    pause = true;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Released here too when no cardlet was read or the login did not succeed.
    sim.closeSimAccess();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Retries only after a saved-state pause and only when login and password, or a cardlet ID,
    // are known; with nothing entered the form just stays as it was.
    if (pause && ((!ObrorixUtil.isEmpty(login) && !ObrorixUtil.isEmpty(password)) || !ObrorixUtil.isEmpty(uid))) {
      new ConnectAlpha(activity, this).execute(login, password, uid);
    }
    // Cleared after the check so jumpUserInfo may switch fragments again.
    pause = false;
  }

  @Override
  public void processConnect(Integer msg, AlphaMember member) {
    // msg is an Integer compared with int literals, so it is unboxed; codes other than 0, -1, -2
    // and -3 change only the bar and button set here.
    progressB.setVisibility(View.VISIBLE);
    btnConnect.setEnabled(true);

    // Connexion OK
    if (msg == 0) {
      // On libere le port sms
      sim.closeSimAccess();

      // The library is initialized again with the member's own pseudo and encoded password, this
      // time without the default credentials.
      ObrorixUtil.apiInitialization(activity, member.getPseudo(),
          PasswordEncoder.convert(member.getPass()), "YOUR_APP_KEY");

      // On enregistre en Preferences le membre connecte
      ObrorixUtil.setPreferences(activity, "member_connected", member.toJSON());

      // Si une cardlet a ete detecte
      if (!ObrorixUtil.isEmpty(uid)) {
        // A cardlet login runs NotifyCardletInstalled and shows a confirmation panel whose Next
        // button moves on; a password login moves on immediately.
        NotifyCardletInstalled n = new NotifyCardletInstalled(activity);
        n.execute();

        // Affichage de la page de confirmation de la cardlet
        progressB.setVisibility(LinearLayout.INVISIBLE);
        layoutDescr.setVisibility(LinearLayout.GONE);
        layoutCardlet.setVisibility(LinearLayout.VISIBLE);
        layout.setVisibility(LinearLayout.GONE);

        // Passage aux informations utilisateur
        btnNext.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            jumpUserInfo();
          }
        });
      } else {
        jumpUserInfo();
      }
    }

    // Connexion echoue
    else if (msg == -1) {
      // -1 keeps the current panel; only -2 also brings up the login form, so the user can type
      // credentials after a failed cardlet or saved-login attempt.
      btnConnect.setEnabled(true);
      progressB.setVisibility(LinearLayout.INVISIBLE);

      Toast.makeText(activity, activity.getString(R.string.errorConnect), Toast.LENGTH_SHORT).show();
    }

    // Connexion echoue (erreur de login)
    else if (msg == -2) {
      layoutDescr.setVisibility(LinearLayout.GONE);
      layoutCardlet.setVisibility(LinearLayout.GONE);
      layout.setVisibility(LinearLayout.VISIBLE);
      btnConnect.setEnabled(true);
      progressB.setVisibility(LinearLayout.INVISIBLE);

      Toast.makeText(activity, activity.getString(R.string.errorLogin), Toast.LENGTH_SHORT).show();
    } else if (msg == -3) {
      btnConnect.setEnabled(true);
      progressB.setVisibility(LinearLayout.INVISIBLE);

      Toast.makeText(activity, activity.getString(R.string.errorNetwork), Toast.LENGTH_SHORT).show();
    }
  }

  private void jumpUserInfo() {
    // A login answer that arrives once the user has left Splash (e.g. by register) changes nothing.
    if (!pause && isAdded()) {
      // Skipped while paused or once the fragment is detached, so a late result cannot switch
      // fragments.
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.replace(R.id.fragment, new UsersInfo());
      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      ft.commit();
    }
  }

  /**
   * Static, so it reaches the fragment only through mParent, whose private fields it reads and
   * writes directly.
   */
  static class MyHandler extends Handler {
    private Splash mParent;

    public MyHandler(Splash parent) {
      mParent = parent;
    }

    @Override
    public void handleMessage(Message msg) {
      // Si on a timeout le SIM port, on peut vouloir passer par la connexion d'un login/mot de passe
      if (msg.what == 1) {
        // Si la simcardlet n'a pas ete detecte
        if (ObrorixUtil.isEmpty(msg.obj)) {
          // Empty obj means the timer fired without a cardlet; the bar is hidden before the
          // saved-login or form choice.
          mParent.progressB.setVisibility(LinearLayout.INVISIBLE);

          // On essai avec un login et mot en prefs
          if (ObrorixUtil.isEmpty(mParent.uid)
              && !"".equals(ObrorixUtil.getPreferences(mParent.activity, "login", ""))
              && ObrorixUtil.isEmpty(mParent.login)) {
            // Auto-login needs no cardlet ID, a stored login and an empty in-memory login; it
            // fills the login field, shows the placeholder when a password is stored, and
            // connects.
            mParent.btnConnect.setEnabled(false);
            mParent.login = ObrorixUtil.getPreferences(mParent.activity, "login");
            mParent.password = ObrorixUtil.getPreferences(mParent.activity, "password");

            mParent.etLogin.setText(mParent.login);
            if (!ObrorixUtil.isEmpty(mParent.password)) {
              mParent.etPassword.setText(FAKE_PASSWORD);
            }

            mParent.progressB.setVisibility(LinearLayout.VISIBLE);

            new ConnectAlpha(mParent.activity, mParent).execute(mParent.login, mParent.password,
                mParent.uid);
          }
          // Sinon on demande un login/mot de passe
          else if (ObrorixUtil.isEmpty(mParent.uid)) {
            // Without a stored login the form appears; if a cardlet ID is already set, neither
            // branch runs.
            mParent.layoutDescr.setVisibility(LinearLayout.GONE);
            mParent.layoutCardlet.setVisibility(LinearLayout.GONE);
            mParent.layout.setVisibility(LinearLayout.VISIBLE);
          }
        }
        // Si la simcardlet a ete detecte
        else {
          Log.d("Splash", "Connexion via la cardlet !");
          SimCardletAccess sim = (SimCardletAccess) msg.obj;
          // The ID is read before the SIM access is closed just below.
          mParent.uid = sim.getCardletID();

          // On libere le port sms
          sim.closeSimAccess();

          // Si le cardlet ID est vide
          if (ObrorixUtil.isEmpty(mParent.uid)) {
            // A cardlet that returns an empty ID only triggers a toast, and the login form stays
            // hidden.
            mParent.progressB.setVisibility(LinearLayout.INVISIBLE);

            Toast.makeText(mParent.activity, mParent.activity.getString(R.string.errorNoCardlet), Toast.LENGTH_SHORT)
                .show();
          }
          // Sinon on se connecte
          else {
            // The login and password fields are sent as they stand, together with the cardlet ID
            // just read.
            new ConnectAlpha(mParent.activity, mParent).execute(mParent.login, mParent.password,
                mParent.uid);
          }
        }
      }
    }
  }
}
