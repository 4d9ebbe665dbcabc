/*
 * Exercises the profile and story screens against a local backend: alice's own stories, bob's
 * stories, edit profile and the settings entries. Setup adds alice and bob, gives alice a birthday
 * and a profile picture on the backend, logs in and opens the main screen. The tests never reach
 * ProfileActivity by real navigation. openProfile takes the intent the main screen started, pauses
 * and stops the main screen and builds the profile screen from that intent. closeProfile checks
 * that screen finished and resumes the main screen, so the two are called in pairs. The profile
 * field holds the open profile screen so teardown can close it.
 */
package com.pelvonix.android.jottmessenger;

import static com.pelvonix.android.jottmessenger.TestSession.row;
import static com.pelvonix.android.jottmessenger.TestSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.activity.LoginActivity;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.activity.ProfileActivity;
import com.pelvonix.android.jottmessenger.adapter.ProfileScreenSlidePagerAdapter;
import com.pelvonix.android.jottmessenger.airchat.AirchatService;
import com.pelvonix.android.jottmessenger.constants.FragmentTags;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.view.JLAppBar;
import com.pelvonix.android.jottmessenger.view.JLCameraRecorderTextureView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Calendar;

import localbackend.LocalBackend;

/** The profile and story screens, opened from the main screen: alice's stories, bob's, edit profile and settings. */
@RunWith(BackendTestRunner.class)
public class ProfileActivityTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob;
    /**
     * main is the main screen for the whole test. profile is the screen openProfile opened, or
     * null once closeProfile has run.
     */
    private ActivityController<NewChatActivity> main;
    private ActivityController<ProfileActivity> profile;

    @Before
    public void start() throws Exception {
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        alice = backend.addUser("alice", "secret-a1", "5550101");
        bob = backend.addUser("bob", "secret-b1", "5550102");
        TestSession.aliceDevice(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // what alice's sign-up gave her account: a birthday and a picture
        TestSession.post(backend, alice, "user/update", "birthday", (Calendar.getInstance().get(Calendar.YEAR) - 16) + "-03-14");
        TestSession.upload(backend, alice, "user/profileUpload", "profile", TestSession.jpeg(32, 32));
        TestSession.logIn(backend, alice, bob);
        // the app keeps its default preferences in a static: this test's application has its own
        ReflectionHelpers.setStaticField(DefaultPrefs.class, "context", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(DefaultPrefs.class, "instance", null);
        main = TestSession.openMainScreen();
    }

    @After
    public void stop() throws Exception {
        // Closes the profile screen first, if a test left one open, then the main screen. Logging
        // out, stopping the backend and idling the main looper end the test with no session and no
        // queued work.
        if (profile != null) {
            profile.pause().stop().destroy();
        }
        main.pause().stop().destroy();
        UserPrefs.getInstance().logout();
        backend.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPhotoFromTheStoryCameraIsUploadedAndShowsInAlicesStory() throws Exception {
        RecyclerView slider = (RecyclerView) main.get().findViewById(R.id.chat_story_slider);
        // Slot 0 of the story slider is the add-story tile; its click starts the profile screen on
        // the story camera.
        row(slider, 0).findViewById(R.id.item_live_cam_add_story_view).performClick();
        ProfileActivity screen = openProfile();
        takePhoto(screen);

        // The upload makes exactly one story on the backend, owned by alice, and the page then
        // loads its image.
        assertTrue(waitUntil(() -> backend.stories.size() == 1));
        LocalBackend.Story story = backend.stories.values().iterator().next();
        assertEquals(alice.userId, story.ownerId);
        ImageView page = (ImageView) screen.findViewById(R.id.fragment_top_profile_main_image);
        assertTrue(waitUntil(() -> page.getDrawable() != null));

        // Cancel leaves the camera and finishes the profile screen, which closeProfile asserts.
        tap(screen, R.id.cancel_button);
        closeProfile();
        // The slider now holds two items: the add-story tile and alice's new story.
        assertTrue(waitUntil(() -> slider.getAdapter().getItemCount() == 2));
        ImageView mine = (ImageView) row(slider, 1).findViewById(R.id.item_story_image);
        assertTrue(waitUntil(() -> mine.getDrawable() != null));

        // she watches it again while carol, who has her as a contact, hearts it: the heart shows
        mine.performClick();
        ViewPager stories = (ViewPager) openProfile().findViewById(R.id.profile_view_pager);
        // its details (no hearts yet) have come before the heart
        assertTrue(waitUntil(() -> ReflectionHelpers.getField(((ProfileScreenSlidePagerAdapter) stories.getAdapter()).getItem(0), "mProfileDetails") != null));
        // carol exists only on the backend and adds alice as a contact. Her heart (type 2, with
        // the story id) goes to alice's profile topic.
        LocalBackend.User carol = backend.addUser("carol", "secret-c1", "5550103");
        TestSession.post(backend, carol, "user/addContact", "contactUserId", alice.userId);
        MqttClient carolClient = TestSession.connectAs(backend, carol);
        JSONObject heart = new JSONObject().put("t", 2).put("id", story.id).put("f", carol.userId).put("n", carol.username).put("u", "carol-2");
        carolClient.publish("profile/" + alice.userId, heart.toString().getBytes("UTF-8"), 1, false);
        TextView hearts = (TextView) page(stories).findViewById(R.id.top_profile_hearted_indicator);
        // The hearted indicator becomes visible and shows 1.
        assertTrue(waitUntil(() -> hearts.getVisibility() == View.VISIBLE && "1".equals(hearts.getText().toString())));
        carolClient.disconnect();

        // next time, in its details, carol's picture opens her profile, fetched, as alice's app has not stored her
        tap(profile.get(), R.id.cancel_button);
        closeProfile();
        mine.performClick();
        ProfileActivity again = openProfile();
        View shown = page((ViewPager) again.findViewById(R.id.profile_view_pager));
        // On reopening, the count of 1 is waited for before the indicator is tapped.
        assertTrue(waitUntil(() -> "1".equals(((TextView) shown.findViewById(R.id.top_profile_hearted_indicator)).getText().toString())));
        // The countdown indicator opens the media details fragment, whose heart list holds carol.
        shown.findViewById(R.id.top_profile_countdown_indicator).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView viewers = (RecyclerView) again.getFragment(FragmentTags.TAG_MEDIA_DETAILS_FRAGMENT).getView().findViewById(R.id.media_details_heart_list);
        row(viewers, 0).findViewById(R.id.media_detail_user_profile).performClick();
        // Opening carol's profile starts a new ProfileActivity. It is built from that intent, and
        // its first media item must belong to carol.
        assertTrue(waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ProfileActivity> carols = Robolectric.buildActivity(ProfileActivity.class, next).setup();
        assertEquals(carol.userId, ((ProfileScreenSlidePagerAdapter) ((ViewPager) carols.get().findViewById(R.id.profile_view_pager)).getAdapter()).getMedia(0).ownerId);
        // Closed here, since teardown only knows profile and main.
        carols.pause().stop().destroy();
    }

    @Test
    public void aStoryThatFailedToUploadIsCancelledOrRetried() throws Exception {
        ProfileActivity screen = openOwnProfile();
        ViewPager stories = (ViewPager) screen.findViewById(R.id.profile_view_pager);
        // With maintenance on, the backend refuses the upload and the page shows the retry/cancel
        // control.
        backend.maintenance = true;
        page(stories).findViewById(R.id.live_cam_center_container).performClick();
        takePhoto(screen);
        assertTrue(waitUntil(() -> page(stories).findViewById(R.id.retry_cancel).getVisibility() == View.VISIBLE));
        // Cancelling drops the failed story. page can be null for a moment, hence the null check
        // before the camera container is looked for.
        page(stories).findViewById(R.id.retry_cancel).performClick();
        assertTrue(waitUntil(() -> page(stories) != null && page(stories).findViewById(R.id.live_cam_center_container).getVisibility() == View.VISIBLE));

        page(stories).findViewById(R.id.live_cam_center_container).performClick();
        takePhoto(screen);
        assertTrue(waitUntil(() -> page(stories).findViewById(R.id.retry_cancel).getVisibility() == View.VISIBLE));
        // Maintenance is lifted before the retry. Tapping the countdown image retries, which
        // leaves exactly one story on the backend and one page in the pager.
        backend.maintenance = false;
        page(stories).findViewById(R.id.top_profile_countdown_image).performClick();
        assertTrue(waitUntil(() -> backend.stories.size() == 1));
        assertEquals(1, stories.getAdapter().getCount());
    }

    @Test
    public void aStoryDeletedFromEditProfilesPhotosIsGoneFromTheBackend() throws Exception {
        ProfileActivity screen = openOwnProfile();
        ViewPager stories = (ViewPager) screen.findViewById(R.id.profile_view_pager);
        page(stories).findViewById(R.id.live_cam_center_container).performClick();
        takePhoto(screen);
        // Waits until the backend holds a story under the media id the pager has, so the deletion
        // targets a stored story.
        assertTrue(waitUntil(() -> backend.stories.containsKey(((ProfileScreenSlidePagerAdapter) stories.getAdapter()).getMedia(0).mediaId)));
        tapNavigation(screen);
        // Edit profile lists the photos in a nested list inside its first row.
        RecyclerView photos = (RecyclerView) row((RecyclerView) screen.findViewById(R.id.new_edit_profile_recycler_view), 0).findViewById(R.id.edit_recycler_view);
        assertEquals(1, photos.getAdapter().getItemCount());
        row(photos, 0).findViewById(R.id.edit_profile_photo_delete).performClick();
        // Deleting removes the story both from the backend and from that list.
        assertTrue(waitUntil(() -> backend.stories.isEmpty() && photos.getAdapter().getItemCount() == 0));
    }

    @Test
    public void bobsStoryPagesThroughItsPhotosAndItsDetailsListWhoViewedIt() throws Exception {
        LocalBackend.User carol = backend.addUser("carol", "secret-c1", "5550103");
        // bob uploads two photos, a landscape one and then a portrait one; the ids returned name
        // them on the backend.
        String first = TestSession.upload(backend, bob, "profile/mediaUpload", "media", TestSession.jpeg(64, 48)).getString("id");
        String second = TestSession.upload(backend, bob, "profile/mediaUpload", "media", TestSession.jpeg(48, 64)).getString("id");
        // carol's app: she saw and hearted bob's first photo
        MqttClient carolClient = TestSession.connectAs(backend, carol);
        // Event types 1 and 2 are published in that order; only the heart, recorded in the
        // backend's hearts, is waited for.
        for (int type = 1; type <= 2; type++) {
            JSONObject event = new JSONObject().put("t", type).put("id", first).put("f", carol.userId).put("n", carol.username).put("u", "carol-" + type);
            carolClient.publish("profile/" + bob.userId, event.toString().getBytes("UTF-8"), 1, false);
        }
        assertTrue(waitUntil(() -> backend.story(first).hearts.contains(carol.userId)));

        RecyclerView slider = (RecyclerView) main.get().findViewById(R.id.chat_story_slider);
        // Two slider items: the add-story tile and bob's story.
        assertTrue(waitUntil(() -> slider.getAdapter().getItemCount() == 2));
        row(slider, 1).findViewById(R.id.item_story_image).performClick();
        ViewPager stories = (ViewPager) openProfile().findViewById(R.id.profile_view_pager);
        assertEquals(2, stories.getAdapter().getCount());
        assertEquals(0, stories.getCurrentItem());
        assertTrue(waitUntil(() -> "1".equals(((TextView) page(stories).findViewById(R.id.top_profile_hearted_indicator)).getText().toString())));
        // A tap moves the pager from the first photo to the second. A tap on the last photo
        // finishes the screen, which tapStory also accepts.
        tapStory(stories);
        assertEquals(1, stories.getCurrentItem());
        assertTrue(waitUntil(() -> ((ImageView) page(stories).findViewById(R.id.fragment_top_profile_main_image)).getDrawable() != null));
        tapStory(stories);
        closeProfile();
        // Once the screen is closed, both photos have recorded alice as a viewer.
        assertTrue(waitUntil(() -> backend.story(first).views.contains(alice.userId) && backend.story(second).views.contains(alice.userId)));

        row(slider, 1).findViewById(R.id.item_story_image).performClick();
        ProfileActivity screen = openProfile();
        View page = page((ViewPager) screen.findViewById(R.id.profile_view_pager));
        assertTrue(waitUntil(() -> "1".equals(((TextView) page.findViewById(R.id.top_profile_hearted_indicator)).getText().toString())));
        // The details count two views, carol's and alice's, and one heart; the heart list shows
        // only carol.
        page.findViewById(R.id.top_profile_countdown_indicator).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View details = screen.getFragment(FragmentTags.TAG_MEDIA_DETAILS_FRAGMENT).getView();
        assertEquals("2 Views", ((TextView) details.findViewById(R.id.media_details_views)).getText().toString());
        assertEquals("1 Heart", ((TextView) details.findViewById(R.id.media_details_hearts)).getText().toString());
        RecyclerView viewers = (RecyclerView) details.findViewById(R.id.media_details_heart_list);
        assertEquals(1, viewers.getAdapter().getItemCount());
        assertEquals(carol.username, ((TextView) row(viewers, 0).findViewById(R.id.media_item_name)).getText().toString());
        carolClient.disconnect();
    }

    @Test
    public void aNewNameAndBirthdayReachTheBackendAndShowOnTheProfile() throws Exception {
        ProfileActivity screen = openOwnProfile();
        RecyclerView items = (RecyclerView) screen.findViewById(R.id.profile_recycler_view);
        // Row 1 of the profile items is the birthday. Tapping it opens edit profile along with a
        // confirmation dialog.
        row(items, 1).findViewById(R.id.view_text_view_body).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView edit = (RecyclerView) screen.findViewById(R.id.new_edit_profile_recycler_view);
        // the birthday row asks first, as a birthday can be changed once
        assertEquals(screen.getString(R.string.update_birthday_confirm_msg), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_msg)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        DatePicker picker = (DatePicker) screen.findViewById(R.id.new_edit_profile_date_picker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // DatePicker months count from zero, so 6 is July and the backend gets 2001-07-15.
        picker.updateDate(2001, 6, 15);
        tap(screen, R.id.done_button);
        assertTrue(waitUntil(() -> "2001-07-15".equals(backend.user(alice.userId).birthday)));

        // Row 1 of the edit list is the name. The keyboard's done action sends it.
        EditText name = (EditText) row(edit, 1).findViewById(R.id.view_edit_text_body);
        name.requestFocus();
        name.setText("Alice Walker");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(waitUntil(() -> "Alice Walker".equals(backend.user(alice.userId).name)));

        // Back returns to the profile items, where row 0 shows the name and row 1 the birthday in
        // the app's own format.
        screen.onBackPressed();
        assertTrue(waitUntil(() -> "Alice Walker".equals(text(row(items, 0))) && TimeUtil.getDataInProfileMMDDYYYY("2001-07-15").equals(text(row(items, 1)))));
    }

    @Test
    public void aNewProfilePhotoFromTheCameraIsUploaded() throws Exception {
        // The profile URL before the change, used to see that the upload replaced it and that the
        // saved user got the new one.
        String before = backend.user(alice.userId).profile;
        ProfileActivity screen = openOwnProfile();
        tapNavigation(screen);
        RecyclerView edit = (RecyclerView) screen.findViewById(R.id.new_edit_profile_recycler_view);
        row(edit, 1).findViewById(R.id.photo_name_image).performClick();
        takePhoto(screen);
        assertTrue(waitUntil(() -> !before.equals(backend.user(alice.userId).profile)));
        assertTrue(waitUntil(() -> backend.user(alice.userId).profile.equals(UserPrefs.getInstance().getUser().profileImageUrl)));
    }

    @Test
    public void aSchoolPickedNearbyIsSavedAndShowsInEditProfileAndAsTheMainScreensSchoolTab() throws Exception {
        // StartRun's location helper places the device so the nearby list has schools to offer.
        StartRun.placeDeviceInPaloAlto();
        ProfileActivity screen = openOwnProfile();
        tapNavigation(screen);
        RecyclerView edit = (RecyclerView) screen.findViewById(R.id.new_edit_profile_recycler_view);
        // Row 4 of edit profile is the school.
        row(edit, 4).findViewById(R.id.view_text_view_body).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickNearby(screen, "Lincoln High School");
        // The backend stores the chosen school's id, and the edit row shows its name.
        assertTrue(waitUntil(() -> "1001".equals(backend.user(alice.userId).schoolId)));
        assertTrue(waitUntil(() -> "Lincoln High School".equals(text(row(edit, 4)))));

        // The two backs leave edit profile and then the profile. The main screen's pager then has
        // three pages, the school's included.
        screen.onBackPressed();
        screen.onBackPressed();
        closeProfile();
        assertEquals(3, ((ViewPager) main.get().findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void changingThePasswordNeedsMatchingNewPasswordsAndTheCurrentOne() throws Exception {
        ProfileActivity screen = openSettings();
        // The attempts run in order: a mismatch, a wrong current password, then the right one.
        // Each shows its message somewhere in the window, which shows searches for.
        changePassword(screen, "secret-a1", "Newpass1", "Newpass2");
        assertTrue(waitUntil(() -> shows(screen.getWindow().getDecorView(), "Your new password fields don't match.")));
        changePassword(screen, "not-my-password", "Newpass1", "Newpass1");
        assertTrue(waitUntil(() -> shows(screen.getWindow().getDecorView(), "The current password is not correct")));
        // The refused attempts leave the backend password unchanged.
        assertEquals("secret-a1", backend.user(alice.userId).password);

        changePassword(screen, "secret-a1", "Newpass1", "Newpass1");
        assertTrue(waitUntil(() -> shows(screen.getWindow().getDecorView(), "Success! Your password is updated.")));
        // After the change, the old password is refused, which TestSession.post reports as an
        // IOException. The new password logs in.
        try {
            TestSession.post(backend, alice, "user/login", "username", alice.username, "password", "secret-a1");
            fail("the old password still logs in");
        } catch (IOException refused) {
            // 421: the username or password is not correct
        }
        assertEquals("ok", TestSession.post(backend, alice, "user/login", "username", alice.username, "password", "Newpass1").getString("status"));
    }

    @Test
    public void turningAirChatOffStopsItsService() throws Exception {
        // Opening the main screen started the air chat service, and it is the first started
        // service recorded.
        assertEquals(AirchatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        ProfileActivity screen = openSettings();
        // Tapping the preference turns it off and stops that service.
        tapSetting(screen, R.string.pref_key_airchat);
        assertFalse(DefaultPrefs.getInstance().isAirChatEnabled());
        assertEquals(AirchatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void logOutReturnsToTheLogInScreen() throws Exception {
        ProfileActivity screen = openSettings();
        tapSetting(screen, R.string.pref_key_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertLoggedOut(screen);
    }

    @Test
    public void deactivatingNeedsTheConfirmationWordThenLogsOut() throws Exception {
        ProfileActivity screen = openSettings();
        tapSetting(screen, R.string.pref_key_deactivate);
        View confirm = screen.findViewById(R.id.toolbarRightText);
        EditText word = (EditText) screen.findViewById(R.id.deactivate_edit_text);
        // The lowercase literal shows the confirm action but leaves it disabled; only the exact
        // text of R.string.deactivate enables it.
        word.setText("deactivate");
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertFalse(confirm.isEnabled());
        word.setText(screen.getString(R.string.deactivate));
        assertTrue(confirm.isEnabled());
        tap(screen, R.id.toolbarRightText);
        // The final dialog's yes marks the account deactivated on the backend and logs the user
        // out.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(waitUntil(() -> backend.user(alice.userId).deactivated));
        assertLoggedOut(screen);
    }

    /** Alice opens her own profile: the story camera from the slider, which she leaves; her profile's items are listed. */
    private ProfileActivity openOwnProfile() throws Exception {
        RecyclerView slider = (RecyclerView) main.get().findViewById(R.id.chat_story_slider);
        row(slider, 0).findViewById(R.id.item_live_cam_add_story_view).performClick();
        ProfileActivity screen = openProfile();
        // Back leaves the story camera for alice's profile, whose list holds three items once
        // loaded.
        screen.onBackPressed();
        RecyclerView items = (RecyclerView) screen.findViewById(R.id.profile_recycler_view);
        assertTrue(waitUntil(() -> items.getAdapter().getItemCount() == 3));
        return screen;
    }

    /** Alice's settings: her own profile, edit profile, its settings button. */
    private ProfileActivity openSettings() throws Exception {
        ProfileActivity screen = openOwnProfile();
        tapNavigation(screen);
        // The settings button sits in row 1 of edit profile.
        row((RecyclerView) screen.findViewById(R.id.new_edit_profile_recycler_view), 1).findViewById(R.id.button_edit_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getFragment(FragmentTags.TAG_SETTINGS_FRAGMENT));
        return screen;
    }

    /** Taps the settings entry with this key. */
    private static void tapSetting(ProfileActivity screen, int key) {
        ListView list = (ListView) screen.getFragment(FragmentTags.TAG_SETTINGS_FRAGMENT).getView().findViewById(android.R.id.list);
        // Walks every adapter entry and clicks each Preference whose key equals the string behind
        // key. performItemClick is given a fresh row view from the adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && screen.getString(key).equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The change-password dialog from settings, filled in and saved. */
    private static void changePassword(ProfileActivity screen, String current, String password, String again) {
        tapSetting(screen, R.string.pref_key_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_old_pass)).setText(current);
        ((EditText) dialog.findViewById(R.id.edit_new_pass)).setText(password);
        ((EditText) dialog.findViewById(R.id.edit_new_pass_1)).setText(again);
        // With all three fields filled in, the save button must already be enabled.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether this view, or one inside it, shows this text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Searches depth first; the loop condition skips views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The profile screen has closed, the user is logged out and the log-in screen opened. */
    private void assertLoggedOut(ProfileActivity screen) throws Exception {
        assertTrue(waitUntil(() -> !UserPrefs.getInstance().isLoggedIn()));
        assertTrue(screen.isFinishing());
        // The next started activity must be the log-in screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A photo with the in-app camera: the viewfinder starts, the shutter, then send. */
    private static void takePhoto(Activity screen) throws Exception {
        // Lets the camera screen attach before its viewfinder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        JLCameraRecorderTextureView viewfinder = (JLCameraRecorderTextureView) screen.findViewById(R.id.view_camera);
        // The test calls onSurfaceTextureAvailable itself with a 480 by 800 surface, then waits
        // for the preview to start.
        viewfinder.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
        assertTrue(waitUntil(viewfinder::isPreviewActive));
        tap(screen, R.id.btn_center);
        tap(screen, R.id.btn_center);
    }

    /** Picks the school with this name from the nearby schools' list (also the main screen's). */
    static void pickNearby(Activity screen, String school) throws Exception {
        ListView schools = (ListView) screen.findViewById(R.id.networks_listview);
        // Waits until more than one row is laid out. Only laid-out rows are searched, and each one
        // whose name matches has its background clicked.
        assertTrue(waitUntil(() -> schools.getChildCount() > 1));
        for (int i = 0; i < schools.getChildCount(); i++) {
            TextView name = (TextView) schools.getChildAt(i).findViewById(R.id.text_name);
            if (name != null && school.contentEquals(name.getText())) {
                schools.getChildAt(i).findViewById(R.id.view_background).performClick();
            }
        }
    }

    /** The app bar's navigation button (edit on one's own profile, back elsewhere). */
    private static void tapNavigation(Activity screen) {
        Toolbar toolbar = ((JLAppBar) screen.findViewById(R.id.app_bar)).getToolbar();
        // Clicks each ImageButton child of the toolbar, which is where the navigation button is
        // found.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text a profile item shows. */
    private static String text(View item) {
        // Returns null for a row not laid out yet, so the waits that call it simply try again.
        return item == null ? null : ((TextView) item.findViewById(R.id.view_text_view_body)).getText().toString();
    }

    /** The story page the pager shows. */
    private static View page(ViewPager pager) {
        // The view of the fragment at the current item; it is null until that fragment has a view.
        return ((ProfileScreenSlidePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** A single tap on the story the pager shows. */
    private static void tapStory(ViewPager pager) throws Exception {
        View image = page(pager).findViewById(R.id.fragment_top_profile_main_image);
        // A down and an up at (10,10), 50 ms apart in uptime, make a single tap.
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Waits until the pager moves or, on the last story, the screen finishes; the wait's
        // result is not checked.
        int before = pager.getCurrentItem();
        waitUntil(() -> pager.getCurrentItem() != before || ((Activity) pager.getContext()).isFinishing());
    }

    /** The profile screen the main screen started, in front of it. */
    private ProfileActivity openProfile() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is paused and stopped, as when another activity covers it. setup
        // creates, starts and resumes the profile screen.
        main.pause().stop();
        profile = Robolectric.buildActivity(ProfileActivity.class, next).setup();
        return profile.get();
    }

    /** The profile screen has finished: the main screen is back. */
    private void closeProfile() {
        assertTrue(profile.get().isFinishing());
        profile.pause().stop().destroy();
        profile = null;
        // restart, start and resume bring the main screen back, as Android does when the activity
        // over it finishes.
        main.restart().start().resume();
    }

    /**
     * Clicks the view, then runs the work the click posted on the main thread.
     */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
