/*
 * Drives the app under Robolectric the way a user would, tapping and typing through its activities
 * and fragments against a local backend. start must run before any step: it starts that backend,
 * hands it to TestSession, and fakes the device's id and GPS position, while stop logs the app out
 * and stops the backend. The scenario steps move between screens through follow, which replaces
 * the shared controller and screen fields, and then check the backend's stored records and the
 * app's login state. Every wait pumps the main looper and sleeps in real time between checks, so
 * the backend's and the app's own threads can progress. With print set, show and say write what
 * the screen holds to standard output.
 */
package com.pelvonix.android.jottmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.activity.LoginActivity;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.activity.SplashActivity;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.fragment.AreYouStudentFragment;
import com.pelvonix.android.jottmessenger.fragment.CapturePhotoFragment;
import com.pelvonix.android.jottmessenger.fragment.CreateProfileFragment;
import com.pelvonix.android.jottmessenger.fragment.ForgotPasswordFragment;
import com.pelvonix.android.jottmessenger.fragment.HomeFragment;
import com.pelvonix.android.jottmessenger.fragment.LoginFragment;
import com.pelvonix.android.jottmessenger.fragment.NetworkSearchFragment;
import com.pelvonix.android.jottmessenger.fragment.NetworksNearByFragment;
import com.pelvonix.android.jottmessenger.fragment.PhoneEmailVerificationFragment;
import com.pelvonix.android.jottmessenger.fragment.SignUpEmailOrPhoneFragment;
import com.pelvonix.android.jottmessenger.model.LogoutEvent;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import dalvik.system.CloseGuard;
import de.greenrobot.event.EventBus;
import localbackend.LocalBackend;

/**
 * The start run: starts the local backend replacement and the app from SplashActivity under Robolectric, and walks
 * a new user's sign-up (and a log-out, log-in and password recovery) as a user would, printing what the screen shows.
 * Run it with {@code mvn -B test -Dtest=StartRun}. Its steps, quiet, drive SignUpTest and LogInTest.
 */
@RunWith(BackendTestRunner.class)
public class StartRun {

    /**
     * Every sign-up sets this password and logIn types it; signUp asserts that the backend stored
     * exactly this string.
     */
    static final String PASSWORD = "Secret123";

    /**
     * Set by start; the steps read PINs, accounts, schools and recorded requests from it.
     */
    LocalBackend backend;
    /**
     * Lifecycle controller of the activity now on screen; finishScreen tears it down before follow
     * builds the next one, so only one activity is driven at a time.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * The activity that every view lookup, fragment check and text dump starts from.
     */
    private Activity screen;
    /**
     * Set by start; false keeps show and say silent.
     */
    private boolean print;

    /**
     * One long scenario in a single backend session: three sign-ups with log-outs between, plus a
     * password recovery and log-in for the first account; the finally block stops the backend even
     * when a step fails.
     */
    @Test
    public void newUserSignsUpLogsOutAndLogsIn() throws Exception {
        start(true);
        try {
            launchApp();

            say("--- A new user signs up with a phone number and is not a student ---");
            signUp("6505550101", "Ann Walker", null, false);

            logOut();
            say("--- Ann forgets her password, then logs in again from the home screen ---");
            openLogIn();
            forgotPassword("6505550101");
            logIn("Ann Walker");

            logOut();
            say("--- A second new user is a student and picks a school from the nearby list ---");
            signUp("6505550102", "Ben Carter", "Lincoln High School", false);

            logOut();
            say("--- A third new user is a student and finds the school with a search ---");
            signUp("6505550103", "Cleo Diaz", "Jefferson Middle School", true);
            say("Start run finished.");
        } finally {
            stop();
        }
    }

    /** Starts the local backend replacement and readies the device; with print, the steps print what the screen shows. */
    void start(boolean print) throws Exception {
        this.print = print;
        // writeJpeg draws with AWT, which must run without a display here.
        System.setProperty("java.awt.headless", "true");
        // quiet the sandbox's warnings about the app's unclosed cursors; give the device the id a phone has
        CloseGuard.setReporter(new CloseGuard.Reporter() {
            @Override
            public void report(String message, Throwable allocationSite) {
            }

            @Override
            public void report(String message) {
            }
        });
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "start-run-device");
        // The backend is started first so TestSession can be handed the running instance.
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        TestSession.bindMqttService();
        // Done before any screen opens, so a last known GPS fix already exists whenever the app
        // asks for one.
        placeDeviceInPaloAlto();
        say("Local backend replacement on " + backend.host() + " (MQTT broker on port " + backend.mqttPort() + ")");
    }

    /** Logs the app out (it keeps the user in statics; this also disconnects its MQTT client) and stops the backend. */
    void stop() {
        UserPrefs.getInstance().logout();
        backend.stop();
    }

    /**
     * The splash screen must hand over to LoginActivity with HomeFragment on top; every sign-up
     * and log-in walk starts from there.
     */
    void launchApp() throws Exception {
        launch(LoginActivity.class);
        awaitFragment(HomeFragment.class);
        show("Home screen");
    }

    /** Starts the app from SplashActivity and follows it to the screen it opens. */
    void launch(Class<? extends Activity> first) throws Exception {
        say("Launch: SplashActivity");
        // setup() runs create, start, resume and the first layout, so the splash activity is live
        // before follow waits for the activity it starts.
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        screen = controller.get();
        show("Splash screen");
        follow(first);
    }

    /**
     * Walks one complete sign-up from the home screen to the main screen, then checks the backend
     * record. A null school taps the not-a-student button; otherwise search chooses between
     * picking the school from the nearby list and finding it by state and the first word of its
     * name. Ends with the app logged in and connected to the broker.
     */
    void signUp(String phone, String name, String school, boolean search) throws Exception {
        // The home screen has two sign-up buttons; visible picks whichever one is shown.
        tap(visible(R.id.btn_signup1, R.id.btn_signup2));
        awaitFragment(SignUpEmailOrPhoneFragment.class);
        show("Sign up: phone number or e-mail");
        type(R.id.et_phone, phone);
        tap(R.id.btn_send);
        awaitFragment(PhoneEmailVerificationFragment.class);
        show("Verification");
        // The PIN comes straight from the backend and must have at least four characters, one per
        // code box.
        String pin = backend.pin(phone);
        say("The backend sent PIN " + pin + " to " + phone + "; the user types it");
        int[] boxes = {R.id.text_code1, R.id.text_code2, R.id.text_code3, R.id.text_code4};
        // No submit button is tapped: the typed digits alone must move the app to the next
        // fragment.
        for (int i = 0; i < 4; i++) {
            type(boxes[i], pin.substring(i, i + 1));
        }
        awaitFragment(AreYouStudentFragment.class);
        show("Are you a student?");
        if (school == null) {
            tap(R.id.btn_not_student);
        } else {
            tap(R.id.btn_student);
            awaitFragment(NetworksNearByFragment.class);
            if (search) {
                // The list is first awaited for a fixed nearby school, to know it has loaded,
                // before the search screen is opened.
                await("the nearby schools", () -> listHas(R.id.networks_listview, "Lincoln High School"));
                show("Schools nearby");
                tap(R.id.btn_search);
                awaitFragment(NetworkSearchFragment.class);
                // Waits until the states list holds more than one row.
                await("the states", () -> ((ListView) view(R.id.states_listview)).getCount() > 1);
                // Opens the state chooser; tapRow then picks a state by its row text.
                tap(R.id.state_container);
                show("School search: pick the state");
                tapRow(R.id.states_listview, "California");
                // Only the first word of the school name is typed; the result list must then show
                // the full name.
                type(R.id.search_et, school.split(" ")[0]);
                await("the search result", () -> listHas(R.id.networks_listview, school));
                show("School search: results");
            } else {
                await("the nearby schools", () -> listHas(R.id.networks_listview, school));
                show("Schools nearby");
            }
            // Both branches end on a list that shows the school, so the same row tap selects it.
            tapRow(R.id.networks_listview, school);
        }
        awaitFragment(CapturePhotoFragment.class);
        show("Profile picture");
        // The gallery button must start an ACTION_PICK for a result; pickAndCropFromGallery
        // answers it and the crop request that follows.
        tap(R.id.btn_gallery);
        pickAndCropFromGallery();
        awaitFragment(CreateProfileFragment.class);
        show("Create profile");
        type(R.id.et_username, name);
        tap(R.id.btn_check_user_name);
        type(R.id.et_password, PASSWORD);
        tap(R.id.btn_check_password);
        // The birthday is 14 March, sixteen years before the current year; in a year Y the picker
        // is set to Y-16, and the backend must later hold "Y-16-03-14", since Calendar.MARCH is
        // month index 2 but the stored form uses 03.
        Calendar birthday = Calendar.getInstance();
        ((DatePicker) view(R.id.view_date_picker)).updateDate(birthday.get(Calendar.YEAR) - 16, Calendar.MARCH, 14);
        // Runs 700 ms of looper time so the picker's change settles before the birthday check
        // button is tapped.
        settle(700);
        show("Create profile: name, password and birthday entered");
        tap(R.id.btn_check_birthdy);
        show("Create profile: ready to finish");
        tap(R.id.btn_finish);
        // follow fails after its wait if finishing never starts NewChatActivity.
        follow(NewChatActivity.class);
        show("Main screen");

        // The account is looked up by the name typed as username; the asserts below compare each
        // stored field with what was entered.
        LocalBackend.User user = backend.userByUsername(name);
        assertNotNull("the account exists in the backend", user);
        // An empty profile field prints as "none"; a non-empty one is the uploaded picture's
        // reference.
        say("Backend: account '" + user.username + "' (id " + user.userId + ", phone " + phone + ", birthday " + user.birthday
                + ", school " + user.schoolId + ", picture " + (user.profile.isEmpty() ? "none" : user.profile) + ")");
        assertEquals(phone, user.phone);
        assertEquals(PASSWORD, user.password);
        assertEquals((birthday.get(Calendar.YEAR) - 16) + "-03-14", user.birthday);
        assertFalse("the picture is uploaded", user.profile.isEmpty());
        if (school == null) {
            // Without a school the backend must store the id "0".
            assertEquals("0", user.schoolId);
        } else {
            // With a school, the stored id must belong to a backend school whose name is the one
            // tapped.
            assertTrue(backend.schools.stream().anyMatch(s -> s.schoolId.equals(user.schoolId) && s.name.equals(school)));
        }
        // Awaited rather than checked once, because the connection may come up after the main
        // screen opens.
        await("the MQTT connection", () -> ManagerFactory.getSharedContext().getHydraManager().isConnected());
        // The app's stored user id must equal the backend's id for the new account.
        assertEquals(user.userId, UserPrefs.getInstance().getUserId());
        say("The app is connected to the broker as " + UserPrefs.getInstance().getUserId());
    }

    /** Sign-up with an e-mail address: the e-mail step asks for an e-mail, and a wrong PIN's error shows once. */
    void wrongPinByEmail(String email) throws Exception {
        tap(visible(R.id.btn_signup1, R.id.btn_signup2));
        awaitFragment(SignUpEmailOrPhoneFragment.class);
        // Switches the form from phone to e-mail; the asserts then require the e-mail field's hint
        // to show (texts brackets empty fields' hints) and the phone step's texting notice to be
        // gone.
        tap(R.id.text_phone_or_email);
        show("Sign up: e-mail");
        assertTrue(texts().contains("[" + screen.getString(R.string.enter_email_hint) + "]"));
        assertFalse(String.join(" | ", texts()).contains("We will text you"));
        type(R.id.et_email, email);
        tap(R.id.btn_send);
        awaitFragment(PhoneEmailVerificationFragment.class);
        // A PIN that always differs from the real one: 1111, or 2222 when the real PIN is 1111.
        String wrong = backend.pin(email).equals("1111") ? "2222" : "1111";
        int[] boxes = {R.id.text_code1, R.id.text_code2, R.id.text_code3, R.id.text_code4};
        for (int i = 0; i < 4; i++) {
            type(boxes[i], wrong.substring(i, i + 1));
        }
        await("the server's error", () -> texts().contains("The verification code is not correct"));
        show("Verification: wrong PIN");
        // After 3500 ms of looper time the error text must be gone; the assert fails if it is
        // still on screen or has been shown again.
        settle(3500);
        show("Verification: 3.5 s later");
        assertFalse("the error shows once", texts().contains("The verification code is not correct"));
    }

    void openLogIn() throws Exception {
        tap(visible(R.id.btn_login1, R.id.btn_login2));
        awaitFragment(LoginFragment.class);
    }

    /** On the log-in screen: an empty field is refused, a wrong password shows the server's error, the right one logs in. */
    void logIn(String username) throws Exception {
        // A single space stands in for a blank username; with it the login button must be
        // disabled, which tapIfEnabled reports as false.
        type(R.id.et_username, " ");
        type(R.id.et_password, PASSWORD);
        show("Log in: no username");
        assertFalse("an empty username is refused", tapIfEnabled(R.id.btn_login));
        type(R.id.et_username, username);
        // An empty password with a filled username must likewise disable the button.
        type(R.id.et_password, "");
        show("Log in: the password is empty");
        assertFalse("an empty password is refused", tapIfEnabled(R.id.btn_login));

        type(R.id.et_password, "not-the-password");
        tap(R.id.btn_login);
        await("the server's error", () -> texts().contains("The username or password is not correct"));
        show("Log in: wrong password");
        // A wrong password must keep LoginFragment on top and leave the user logged out.
        assertTrue(topFragment() instanceof LoginFragment);
        assertFalse(UserPrefs.getInstance().isLoggedIn());

        type(R.id.et_password, PASSWORD);
        show("Log in: username and password");
        tap(R.id.btn_login);
        follow(NewChatActivity.class);
        // NewChatActivity must be started with extraLogin true when it is reached through log-in.
        assertTrue(screen.getIntent().getBooleanExtra("extraLogin", false));
        show("Main screen after log-in");
        assertEquals(username, UserPrefs.getInstance().getUserName());
        await("the MQTT connection", () -> ManagerFactory.getSharedContext().getHydraManager().isConnected());
        say("Logged in as " + UserPrefs.getInstance().getUserName() + "; connected to the broker");
    }

    /** From the log-in screen: the recovery request for the phone number, its message, and back to the log-in screen. */
    void forgotPassword(String phone) throws Exception {
        tap(R.id.tv_forgot);
        awaitFragment(ForgotPasswordFragment.class);
        show("Forgot password");
        type(R.id.et_phone, phone);
        tap(R.id.btn_send);
        // The success message is a dialog with an OK button; dialog() stays null until such a
        // dialog is showing.
        await("the recovery message", () -> dialog() != null);
        show("Forgot password: sent");
        // The backend records each recoverPassword request; the latest one must carry the phone as
        // its JSON contact field.
        List<?> requests = backend.recorded("recoverPassword");
        say("Backend: recovery request " + requests.get(requests.size() - 1));
        assertTrue(requests.get(requests.size() - 1).toString().contains("\"contact\":\"" + phone + "\""));
        assertTrue(texts().contains(screen.getString(R.string.msg_recover_password_success)));
        // OK must return to LoginFragment, where logIn carries on.
        tap(dialog().findViewById(R.id.btn_ok));
        awaitFragment(LoginFragment.class);
    }

    /** The user logs out: the app's log-out event, which the screen handles with doLogout(). */
    void logOut() throws Exception {
        say("Log out");
        // Posting on the default EventBus reaches the current screen's handler, as a real log-out
        // would.
        EventBus.getDefault().post(new LogoutEvent());
        settle(300);
        // peek leaves the intent queued, so follow can still consume it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // An empty string means no activity was started, which sends the code below to the
        // relaunch branch.
        String started = next == null || next.getComponent() == null ? "" : next.getComponent().getClassName();
        // If the app goes back through SplashActivity, that is followed first, and the splash must
        // then start LoginActivity.
        if (started.equals(SplashActivity.class.getName())) {
            follow(SplashActivity.class);
        }
        if (started.equals(SplashActivity.class.getName()) || started.equals(LoginActivity.class.getName())) {
            follow(LoginActivity.class);
            awaitFragment(HomeFragment.class);
            show("Home screen after log-out");
        } else {
            say("(the app opened no screen after logging out: the user starts it again)");
            // The current activity is torn down and the app is launched afresh from the splash
            // screen.
            finishScreen();
            launchApp();
        }
        assertFalse(UserPrefs.getInstance().isLoggedIn());
    }

    /** Answers the gallery pick with a picture, then the crop request by writing the cropped square to its output. */
    private void pickAndCropFromGallery() throws Exception {
        ShadowActivity shadow = shadowOf(screen);
        // The gallery tap must already have queued the pick request; this takes it off the queue.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // nanoTime keeps each sign-up's picture a separate file in the cache directory.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-" + System.nanoTime() + ".jpg");
        writeJpeg(picture, 800, 600, new Color(0x7E, 0x57, 0xC2));
        say("Gallery: the user picks " + picture.getName() + " (800x600)");
        // Delivers the picture's file URI as the pick result; the app must then ask for a crop.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle(100);

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertNotNull("the app asks for a crop", crop);
        // The app chooses where the crop goes through EXTRA_OUTPUT; the square is written to that
        // path so the app finds it when it gets the result.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The requested outputX capped at 600, or 600 when absent; outputX 1024 gives 600, outputX
        // 300 gives 300.
        int size = Math.min(crop.intent.getIntExtra("outputX", 600), 600);
        say("Crop (" + crop.intent.getAction() + "): " + size + "x" + size + " square into " + output.getPath());
        writeJpeg(new File(output.getPath()), size, size, new Color(0x7E, 0x57, 0xC2));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));
        settle(300);
    }

    /**
     * Fills the image with the colour, adds a centred white oval half of each side (800x600 gives
     * a 400x300 oval at 200,150) and saves it as JPEG; the assert fails when ImageIO finds no JPEG
     * writer.
     */
    private static void writeJpeg(File file, int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        // Creates the parent directory if it is missing before ImageIO writes the file.
        file.getParentFile().mkdirs();
        assertTrue(ImageIO.write(image, "jpg", file));
    }

    /**
     * Grants both location permissions, enables the GPS provider and sets a fixed last known GPS
     * fix stamped with the current time.
     */
    static void placeDeviceInPaloAlto() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.4419);
        here.setLongitude(-122.1430);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    // ---- driving the screen ----

    /** Waits for the app to start the given activity, then brings it up (as Android would) in place of the current one. */
    private void follow(Class<? extends Activity> next) throws Exception {
        // Polls up to 600 times, each empty poll idling 20 ms of looper time and sleeping 15 ms
        // (about 9 s of real time at most); started activities of other classes are reported and
        // dropped, and intents without a component are dropped silently.
        Intent intent = null;
        for (int i = 0; i < 600 && intent == null; i++) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(15);
            } else if (started.getComponent() != null && next.getName().equals(started.getComponent().getClassName())) {
                intent = started;
            } else if (started.getComponent() != null) {
                say("(the app also started " + started.getComponent().getShortClassName() + ")");
            }
        }
        if (intent == null) {
            throw new AssertionError("timed out waiting for " + next.getSimpleName() + " to start, on " + describe());
        }
        say("The app starts " + next.getSimpleName());
        // The old activity is destroyed before the new one is built, so only one stays live, as
        // when Android replaces a screen.
        finishScreen();
        // Building from the captured intent hands its extras, such as extraLogin, to the new
        // activity.
        controller = Robolectric.buildActivity(next, intent).setup();
        screen = controller.get();
        settle(300);
    }

    /**
     * Runs the full teardown of the current activity, if any, and drains the main looper so its
     * posted work finishes before anything else starts.
     */
    private void finishScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the top visible fragment has the given type, then settles 300 ms so its views
     * and data can load.
     */
    private void awaitFragment(final Class<? extends Fragment> type) throws Exception {
        await(type.getSimpleName(), () -> type.isInstance(topFragment()));
        settle(300);
    }

    /**
     * Scans from the last added fragment backwards and returns the first visible one; null when
     * none is visible or there are no fragments.
     */
    private Fragment topFragment() {
        List<Fragment> fragments = screen.getFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isVisible()) {
                return fragments.get(i);
            }
        }
        return null;
    }

    /** A view of the screen the user sees: the top fragment's, or else the activity's. */
    private View view(int id) {
        Fragment top = topFragment();
        View v = top != null && top.getView() != null ? top.getView().findViewById(id) : null;
        if (v == null) {
            v = screen.findViewById(id);
        }
        // Fails with the resource's entry name and the current screen instead of returning null.
        assertNotNull("no view " + screen.getResources().getResourceEntryName(id) + " on " + describe(), v);
        return v;
    }

    /**
     * Returns the first id whose view is shown; every id checked must resolve to a view, since
     * view asserts it exists.
     */
    private int visible(int... ids) {
        for (int id : ids) {
            if (view(id).isShown()) {
                return id;
            }
        }
        throw new AssertionError("none of the buttons is shown");
    }

    private void type(int id, String text) {
        EditText field = (EditText) view(id);
        // The field takes focus before its text is replaced, as when a user taps into it.
        field.requestFocus();
        field.setText(text);
        say("Types \"" + text + "\" into " + label(field));
        settle(150);
    }

    private void tap(int id) {
        tap(view(id));
    }

    /**
     * Refuses to click a hidden or disabled view, so the run never does what a user could not.
     */
    private void tap(View v) {
        assertTrue(label(v) + " is not shown", v.isShown());
        assertTrue(label(v) + " is disabled", v.isEnabled());
        say("Taps " + label(v));
        v.performClick();
        settle(150);
    }

    /**
     * Returns false without clicking when the view is disabled; a shown but disabled button thus
     * counts as refused, not as a failure.
     */
    private boolean tapIfEnabled(int id) {
        View v = view(id);
        if (!v.isEnabled()) {
            say("Taps " + label(v) + ": refused, the button is disabled");
            return false;
        }
        tap(v);
        return true;
    }

    private void tapRow(int listId, String text) {
        ListView list = (ListView) view(listId);
        settle(100);
        // Only the rows the ListView currently has as child views are searched, by exact match of
        // their text_name label.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.text_name);
            if (name != null && text.contentEquals(name.getText())) {
                // Clicks the label itself if it has its own listener, otherwise the row's
                // view_background.
                say("Taps the row \"" + text + "\"");
                (name.hasOnClickListeners() ? name : list.getChildAt(i).findViewById(R.id.view_background)).performClick();
                settle(150);
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" shown in " + label(list));
    }

    /**
     * The same exact match over the laid-out rows; as an await condition, a list still loading
     * just yields false.
     */
    private boolean listHas(int listId, String text) {
        ListView list = (ListView) view(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.text_name);
            if (name != null && text.contentEquals(name.getText())) {
                return true;
            }
        }
        return false;
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is showing and holds a btn_ok view.
        return d != null && d.isShowing() && d.findViewById(R.id.btn_ok) != null ? d : null;
    }

    private static String label(View v) {
        // Uses the id's entry name, or the class name for views without an id; non-edit TextViews
        // with text, buttons included, also show it, as in "text" (entry_name).
        String name = v.getId() == View.NO_ID ? v.getClass().getSimpleName() : v.getResources().getResourceEntryName(v.getId());
        return v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0
                ? "\"" + ((TextView) v).getText() + "\" (" + name + ")" : name;
    }

    /** Runs the main looper (with its clock) while the backend's and the app's threads work. */
    private static void settle(long millis) {
        // Works in 50 ms slices, each advancing the looper clock 50 ms and sleeping 10 ms of real
        // time; settle(300) makes six slices, 300 ms of looper time and about 60 ms of real time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            // The condition is checked before each idle, so one that already holds returns at
            // once; after 600 tries of 20 ms looper time plus a 15 ms sleep it fails with the
            // given description.
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(15);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    // ---- printing the screen ----

    private void show(String title) {
        if (!print) {
            return;
        }
        System.out.println();
        System.out.println("== " + title + " — " + describe());
        System.out.println("   shows: " + String.join(" | ", texts()));
    }

    private String describe() {
        Fragment top = topFragment();
        // Activity class name, plus " / " and the top fragment's class when one is visible.
        return screen.getClass().getSimpleName() + (top == null ? "" : " / " + top.getClass().getSimpleName());
    }

    /**
     * The activity window's shown texts first, then each showing dialog's behind a "[dialog]"
     * marker; the scenario asserts search this list for exact strings.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                texts.add("[dialog]");
                collect(d.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // A hidden view is skipped together with all its children.
        if (!v.isShown()) {
            return;
        }
        // EditText is tested before Button and Button before TextView, since both are TextViews;
        // an edit field shows as [text], as [hint] when empty, or as [ ] with no hint.
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            texts.add("[" + (e.getText().length() > 0 ? e.getText() : e.getHint() == null ? " " : e.getHint()) + "]");
        } else if (v instanceof Button) {
            texts.add("(" + ((Button) v).getText() + (v.isEnabled() ? "" : ", disabled") + ")");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof DatePicker) {
            DatePicker d = (DatePicker) v;
            // getMonth is 0-based, hence the +1, so March prints as 3; the picker's own children
            // are not walked.
            texts.add("{date " + d.getYear() + "-" + (d.getMonth() + 1) + "-" + d.getDayOfMonth() + "}");
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /**
     * Step narration, printed only when print is set.
     */
    private void say(String line) {
        if (print) {
            System.out.println("-> " + line);
        }
    }
}
