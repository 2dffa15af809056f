/*
 * Runs the app from Main against the local API server, follows each activity that the current
 * screen starts, and prints the last screen's visible text. Each started intent is turned into a
 * built activity until a screen starts nothing more. The run then keeps idling the main looper for
 * two seconds so that delayed screen changes happen, and finally walks the view tree from the
 * decor view, printing every visible EditText with its hint and text and every non-empty TextView.
 */
package com.obrorix.loyaltyavenue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.views.Main;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): runs the app in its host, Robolectric, against the web API stand-in
 * on a free loopback port, and prints what the screen shows. Not part of the test suite.
 */
public class StartApp extends ServerTestCase {

    @Test
    public void run() throws Exception {
        // The port is printed because it differs on every run.
        System.out.println("Web API stand-in on 127.0.0.1:" + server.port());
        Activity screen = Robolectric.buildActivity(Main.class).setup().get();
        // The loop stops when the current screen started no activity; each built screen then
        // becomes the one that is checked next.
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null;
                next = shadowOf(screen).getNextStartedActivity()) {
            // The class name from the intent is loaded and narrowed to Activity, so any screen of
            // the app can be built generically.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        // Splash waits 1.5 s for a SIM cardlet before it shows the login form.
        long end = System.currentTimeMillis() + 2000;
        // waitUntil keeps idling the looper for the whole two seconds, so callbacks posted with a
        // delay still run.
        waitUntil(() -> System.currentTimeMillis() > end);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View v, String indent) {
        // A hidden view and its whole subtree are skipped.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView, so it is checked first and printed as hint and text even when
        // empty.
        if (v instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) v).getHint() + ": " + ((EditText) v).getText() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
        }
        // Children get the same indent, so the output is a flat list under the screen name.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
