/*
 * Runs StartRun's scripted steps against its backend for an existing account: logging in from the
 * home screen and out, asking for password recovery by phone number, and starting while already
 * logged in.
 */
package com.pelvonix.android.jottmessenger;

import com.pelvonix.android.jottmessenger.activity.NewChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import localbackend.LocalBackend;

/** An existing user at the start: log in and out, password recovery, and the start when logged in (StartRun's steps). */
@RunWith(BackendTestRunner.class)
public class LogInTest {

    private final StartRun app = new StartRun();
    private LocalBackend.User ann;

    @Before
    public void start() throws Exception {
        app.start(false);
        // The account is added after start, since only then is the backend there. Its phone number
        // is the one the recovery test enters.
        ann = app.backend.addUser("Ann Walker", StartRun.PASSWORD, "6505550101");
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void logsInFromTheHomeScreenAndLogsOut() throws Exception {
        app.launchApp();
        app.openLogIn();
        app.logIn("Ann Walker");
        app.logOut();
    }

    @Test
    public void forgotPasswordSendsTheRecoveryRequest() throws Exception {
        app.launchApp();
        app.openLogIn();
        app.forgotPassword("6505550101");
    }

    @Test
    public void splashOpensTheMainScreenForALoggedInUser() throws Exception {
        // Logs in directly, skipping the log-in screens, before the app is launched.
        TestSession.logIn(ann.userId, ann.username, ann.name, ann.token);
        app.launch(NewChatActivity.class);
    }
}
