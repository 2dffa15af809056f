/*
 * Base class for the Robolectric tests: it starts the HTTP API server on a port picked by the
 * system and points the app's scheme and serverurl preferences at it. signIn seeds the same
 * preferences that a login and the set-up leave behind, so each test can start at any screen.
 * waitUntil is the single polling loop: it idles the main looper, checks a condition, and gives up
 * after 20 seconds. Teardown waits for queued AsyncTasks before stopping the server.
 */
package com.obrorix.loyaltyavenue;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.obrorix.loyaltyavenue.util.PasswordEncoder;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.controller.AlphaMemberController;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.util.CoreConstants;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.api.ApiServer;

/**
 * Starts the web API stand-in on a free loopback port and points the app at it through its
 * scheme/serverurl preferences, as a run of the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    /**
     * Created fresh for each test and stopped in stopServer.
     */
    protected ApiServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which port() reports.
        server = ApiServer.start(0);
        context = RuntimeEnvironment.getApplication();
        ObrorixUtil.setPreferences(context, "scheme", "http");
        // The address holds no scheme; the scheme is stored separately.
        ObrorixUtil.setPreferences(context, "serverurl", "127.0.0.1:" + server.port());
    }

    /** Lets the app's AsyncTasks end against the server first, so none finishes in the next test. */
    @After
    public void stopServer() throws Exception {
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this empty task can only
        // complete after every task queued before it.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        // get throws TimeoutException if the earlier tasks take more than 20 seconds, which fails
        // the teardown.
        drained.get(20, TimeUnit.SECONDS);
        // Idling runs the onPostExecute callbacks that the drained tasks posted, before the server
        // goes away.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** The state a login and the set-up leave: the library's credentials and the stored member. */
    protected AlphaMember signIn(String login, String pass) throws Exception {
        // The password is encoded with PasswordEncoder before it reaches the library, and the
        // library's default login constants are passed along.
        ObrorixUtil.apiInitialization(context, login, PasswordEncoder.convert(pass), "YOUR_APP_KEY",
                CoreConstants.DEFAULT_LOGIN, CoreConstants.DEFAULT_PASS);
        AlphaMember alpha = AlphaMemberController.get(context, login, PasswordEncoder.convert(pass));
        ObrorixUtil.setPreferences(context, "member_connected", alpha.toJSON());
        JSONObject group = new JSONObject();
        group.put("codeGroup", context.getString(R.string.LOYALTYAVENUE));
        // The fidelity card for the LOYALTYAVENUE group is fetched from the server and stored as
        // member_la_connected.
        ObrorixUtil.setPreferences(context, "member_la_connected",
                FidelityMemberController.getMemberFromAlpha(context, alpha, group).toJSON());
        // FIRST_LAUNCH set to "1" is part of the state that the set-up leaves.
        ObrorixUtil.setPreferences(context, "FIRST_LAUNCH", "1");
        return alpha;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is 20 seconds from the first call; the condition is checked after every
        // idle, so one that holds at once returns without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("condition not met in time");
            }
            try {
                // The 20 ms sleep lets the app's background threads run between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
