package com.obrorix.loyaltyavenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obrorix.loyaltyavenue.views.Main;
import com.obrorix.loyaltyavenue.views.init.FirstConnect;
import com.obrorix.loyaltyavenue.views.init.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchOpensLogin() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstConnect.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        FirstConnect login = Robolectric.buildActivity(FirstConnect.class, next).setup().get();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof Splash);
    }
}
