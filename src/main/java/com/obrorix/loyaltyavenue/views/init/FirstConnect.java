/*
 * Hosts the setup flow in one fragment container, starting with Splash. It builds a row of
 * numbered step markers that stays hidden until a step fragment calls setSteps, which shows the
 * row and presses one marker. Back on any fragment other than Splash hides the row and returns to
 * Splash; Back on Splash leaves normally.
 */
package com.obrorix.loyaltyavenue.views.init;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.views.LAFragmentActivity;

/**
 * Ecran de login de l'application.
 *
 */
public class FirstConnect extends LAFragmentActivity {
  private LinearLayout steps;

  public FirstConnect() {
    super(false, true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.first_connect);

    steps = (LinearLayout) findViewById(R.id.layout_steps);

    // Dessin des steps
    int nbSteps = getResources().getInteger(R.integer.nb_steps);
    // Markers are labelled from 1, so label n sits at child index n-1, the index setSteps
    // receives.
    for (int i = 1; i <= nbSteps; i++) {
      TextView step = new TextView(this);
      step.setText("" + i);
      step.setBackgroundResource(R.drawable.default_grey_button_selector);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // The margins are raw pixels, while the padding below is converted from dp.
      params.setMargins(10, 10, 10, 10);
      step.setLayoutParams(params);

      float scale = getResources().getDisplayMetrics().density;
      // Rounds 15 dp to the nearest pixel: at density 2.0 this gives (int)(30 + 0.5) = 30, and at
      // 1.5 it gives (int)(22.5 + 0.5) = 23.
      int dpAsPixels = (int) (15 * scale + 0.5f);
      step.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
      step.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

      steps.addView(step);
    }

    // Hidden here so Splash shows no markers; the first setSteps call makes the row visible.
    steps.setVisibility(View.GONE);

    // A recreated activity keeps the fragment it restores, which shows its own step again.
    if (savedInstanceState == null) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.fragment, new Splash());
      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      ft.commit();
    }
  }

  @Override
  public void onBackPressed() {
    Fragment main = getSupportFragmentManager().findFragmentById(R.id.fragment);

    if (main instanceof Splash) {
      // Only Splash lets Back leave the activity; any later step restarts the flow at Splash.
      super.onBackPressed();
    } else {
      // The row is hidden again because Splash shows no markers.
      steps.setVisibility(View.GONE);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.fragment, new Splash());
      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      ft.commit();
    }
  }

  public void setSteps(int step) {
    steps.setVisibility(View.VISIBLE);

    // Every marker is released first so that exactly one stays pressed.
    for (int i = 0; i < steps.getChildCount(); i++) {
      steps.getChildAt(i).setPressed(false);
    }

    // step must lie between 0 and childCount-1; outside that range getChildAt returns null and
    // this call throws.
    steps.getChildAt(step).setPressed(true);
  }
}
