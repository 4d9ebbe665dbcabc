/*
 * Calls the app's network call manager, as ManagerFactory hands it out, against a local backend,
 * and waits for each answer through TestSession.Reply. One backend serves every test in the class;
 * before each test, TestSession is pointed at it and the manager is fetched anew. The sign-up test
 * is one ordered flow: phone check, PIN validation, account creation, saving the user locally,
 * logout, a refused login and a successful one.
 */
package com.pelvonix.android.jottmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvonix.android.jottmessenger.TestSession.Reply;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.controllers.NetworkCallManager;
import com.pelvonix.android.jottmessenger.db.DBOpenHelper;
import com.pelvonix.android.jottmessenger.model.Country;
import com.pelvonix.android.jottmessenger.model.request.LoginRequest;
import com.pelvonix.android.jottmessenger.model.request.UserCreateRequest;
import com.pelvonix.android.jottmessenger.model.response.LoginResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.SupportedCountriesResponse;
import com.pelvonix.android.jottmessenger.model.response.UserCreateResponse;
import com.pelvonix.android.jottmessenger.model.response.ValidatePinResponse;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import localbackend.LocalBackend;

/** The app's network call manager, as ManagerFactory joins it, against the local backend replacement. */
@RunWith(BackendTestRunner.class)
public class NetworkCallManagerTest {

    private static LocalBackend backend;
    private NetworkCallManager network;

    /**
     * Started once for the class and shared by its tests, so any state one test leaves is visible
     * to the next.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = LocalBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void useBackend() {
        TestSession.useBackend(backend);
        network = ManagerFactory.getSharedContext().getNetworkCallManager();
    }

    @Test
    public void listsTheSupportedCountries() throws Exception {
        Reply<SupportedCountriesResponse> countries = new Reply<>(SupportedCountriesResponse.class);
        // await blocks until the callback answers and returns the reply itself, so response and
        // error can be read from it.
        network.getSupportedCountries(null, countries);
        // Passes if any listed country has the code US.
        boolean us = false;
        for (Country country : countries.await().response.countries) {
            us |= "US".equals(country.countryCode);
        }
        assertTrue(us);
    }

    @Test
    public void signsUpLogsOutAndLogsInWithThePassword() throws Exception {
        String phone = "5550100";
        Reply<SimpleStatusResponse> check = new Reply<>(SimpleStatusResponse.class);
        network.phoneCheck(null, phone, check);
        assertNull(check.await().error);

        Reply<ValidatePinResponse> wrongPin = new Reply<>(ValidatePinResponse.class);
        // Picks a PIN sure to differ from the real one: 1111 when the backend's PIN is 0000, and
        // 0000 otherwise. The backend answers it with status 421.
        network.validatePin(null, backend.pin(phone).equals("0000") ? "1111" : "0000", phone, wrongPin);
        assertNotNull(wrongPin.await().error);
        assertEquals(421, wrongPin.error.networkResponse.statusCode);

        Reply<ValidatePinResponse> pin = new Reply<>(ValidatePinResponse.class);
        network.validatePin(null, backend.pin(phone), phone, pin);
        // A valid PIN returns a twelve-character user id and the kh value that the create request
        // needs.
        assertEquals(12, pin.await().response.userId.length());

        UserCreateRequest create = new UserCreateRequest();
        create.phone = phone;
        create.name = "carol";
        create.password = "secret-1";
        create.birthday = "2000-01-01";
        create.kh = pin.response.kh;
        create.hasIg = "0";
        create.accessToken = "";
        create.status = "";
        Reply<UserCreateResponse> created = new Reply<>(UserCreateResponse.class);
        network.userCreate(null, create, created);
        UserCreateResponse user = created.await().response;
        // Selects the new user's database, then stores the user and the token the backend issued.
        // The saved token must equal the backend's record for that username.
        DBOpenHelper.setDbName(user.user.userName);
        UserPrefs.getInstance().saveUser(user.user);
        UserPrefs.getInstance().saveToken(user.token);
        assertEquals(backend.userByUsername("carol").token, UserPrefs.getInstance().getToken());

        // The server logout runs while the token is still saved; only then is the local session
        // cleared.
        Reply<SimpleStatusResponse> logout = new Reply<>(SimpleStatusResponse.class);
        network.logout(logout);
        assertNull(logout.await().error);
        UserPrefs.getInstance().logout();

        LoginRequest wrong = new LoginRequest();
        wrong.username = "carol";
        wrong.password = "wrong";
        Reply<LoginResponse> refused = new Reply<>(LoginResponse.class);
        // A wrong password gets status 421 and a non-null error message.
        network.login(wrong, refused);
        assertEquals(421, refused.await().error.networkResponse.statusCode);
        assertNotNull(refused.error.getMessage());

        LoginRequest login = new LoginRequest();
        login.username = "carol";
        login.password = "secret-1";
        Reply<LoginResponse> loggedIn = new Reply<>(LoginResponse.class);
        network.login(login, loggedIn);
        // The right password returns the same user id, and the backend's token as token.value.
        assertEquals(user.user.userId, loggedIn.await().response.user.userId);
        assertEquals(backend.userByUsername("carol").token, loggedIn.response.token.value);
    }
}
