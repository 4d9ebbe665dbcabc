/*
 * Runs four sign-up scenarios as separate JUnit tests, each against a freshly started backend and
 * app. start and launchApp run before every test and stop runs after it, so each test begins on
 * the home screen and leaves nothing running. The tests reuse StartRun's walkthrough steps.
 */
package com.pelvonix.android.jottmessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A new user signs up from the home screen, through the app's screens, against the local backend (StartRun's steps). */
@RunWith(BackendTestRunner.class)
public class SignUpTest {

    private final StartRun app = new StartRun();

    @Before
    public void start() throws Exception {
        // false turns off StartRun's screen printing, so these runs only assert.
        app.start(false);
        app.launchApp();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void notAStudent() throws Exception {
        app.signUp("6505550101", "Ann Walker", null, false);
    }

    @Test
    public void studentPicksASchoolNearby() throws Exception {
        app.signUp("6505550102", "Ben Carter", "Lincoln High School", false);
    }

    @Test
    public void anEmailSignUpAsksForTheEmailAndShowsAWrongPinOnce() throws Exception {
        app.wrongPinByEmail("ann@example.com");
    }

    @Test
    public void studentFindsTheSchoolWithASearch() throws Exception {
        app.signUp("6505550103", "Cleo Diaz", "Jefferson Middle School", true);
    }
}
