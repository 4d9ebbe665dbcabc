package com.pelvonix.android.jottmessenger;

import static com.pelvonix.android.jottmessenger.TestSession.row;
import static com.pelvonix.android.jottmessenger.TestSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.activity.ProfileActivity;
import com.pelvonix.android.jottmessenger.adapter.ProfileScreenSlidePagerAdapter;
import com.pelvonix.android.jottmessenger.constants.FragmentTags;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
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
import org.robolectric.shadows.ShadowCamera;

import localbackend.LocalBackend;

/** The profile and story screens, opened from the main screen: alice's stories, bob's, edit profile and settings. */
@RunWith(BackendTestRunner.class)
public class ProfileActivityTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob;
    private ActivityController<NewChatActivity> main;
    private ActivityController<ProfileActivity> profile;

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        alice = backend.addUser("alice", "secret-a1", "5550101");
        bob = backend.addUser("bob", "secret-b1", "5550102");
        // alice's device: an id, and a front and a back camera with the focus modes the viewfinder asks for
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "alice-device");
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
            Camera camera = Camera.open(i);
            shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_AUTO);
            camera.release();
        }
        TestSession.logIn(backend, alice, bob);
        main = Robolectric.buildActivity(NewChatActivity.class).setup();
        waitUntil(ManagerFactory.getSharedContext().getHydraManager()::isConnected);
    }

    @After
    public void stop() throws Exception {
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
        row(slider, 0).findViewById(R.id.item_live_cam_add_story_view).performClick();
        ProfileActivity screen = openProfile();
        JLCameraRecorderTextureView viewfinder = (JLCameraRecorderTextureView) screen.findViewById(R.id.view_camera);
        viewfinder.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
        assertTrue(waitUntil(viewfinder::isPreviewActive));
        tap(screen, R.id.btn_center);
        tap(screen, R.id.btn_center);

        assertTrue(waitUntil(() -> backend.stories.size() == 1));
        LocalBackend.Story story = backend.stories.values().iterator().next();
        assertEquals(alice.userId, story.ownerId);
        ImageView page = (ImageView) screen.findViewById(R.id.fragment_top_profile_main_image);
        assertTrue(waitUntil(() -> page.getDrawable() != null));

        tap(screen, R.id.cancel_button);
        closeProfile();
        assertTrue(waitUntil(() -> slider.getAdapter().getItemCount() == 2));
        ImageView mine = (ImageView) row(slider, 1).findViewById(R.id.item_story_image);
        assertTrue(waitUntil(() -> mine.getDrawable() != null));
    }

    @Test
    public void bobsStoryPagesThroughItsPhotosAndItsDetailsListWhoViewedIt() throws Exception {
        LocalBackend.User carol = backend.addUser("carol", "secret-c1", "5550103");
        String first = TestSession.upload(backend, bob, "profile/mediaUpload", "media", TestSession.jpeg(64, 48)).getString("id");
        String second = TestSession.upload(backend, bob, "profile/mediaUpload", "media", TestSession.jpeg(48, 64)).getString("id");
        // carol's app: she saw and hearted bob's first photo
        MqttClient carolClient = TestSession.connectAs(backend, carol);
        for (int type = 1; type <= 2; type++) {
            JSONObject event = new JSONObject().put("t", type).put("id", first).put("f", carol.userId).put("n", carol.username).put("u", "carol-" + type);
            carolClient.publish("profile/" + bob.userId, event.toString().getBytes("UTF-8"), 1, false);
        }
        assertTrue(waitUntil(() -> backend.story(first).hearts.contains(carol.userId)));

        RecyclerView slider = (RecyclerView) main.get().findViewById(R.id.chat_story_slider);
        assertTrue(waitUntil(() -> slider.getAdapter().getItemCount() == 2));
        row(slider, 1).findViewById(R.id.item_story_image).performClick();
        ViewPager stories = (ViewPager) openProfile().findViewById(R.id.profile_view_pager);
        assertEquals(2, stories.getAdapter().getCount());
        assertEquals(0, stories.getCurrentItem());
        assertTrue(waitUntil(() -> "1".equals(((TextView) page(stories).findViewById(R.id.top_profile_hearted_indicator)).getText().toString())));
        tapStory(stories);
        assertEquals(1, stories.getCurrentItem());
        assertTrue(waitUntil(() -> ((ImageView) page(stories).findViewById(R.id.fragment_top_profile_main_image)).getDrawable() != null));
        tapStory(stories);
        closeProfile();
        assertTrue(waitUntil(() -> backend.story(first).views.contains(alice.userId) && backend.story(second).views.contains(alice.userId)));

        row(slider, 1).findViewById(R.id.item_story_image).performClick();
        ProfileActivity screen = openProfile();
        View page = page((ViewPager) screen.findViewById(R.id.profile_view_pager));
        assertTrue(waitUntil(() -> "1".equals(((TextView) page.findViewById(R.id.top_profile_hearted_indicator)).getText().toString())));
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

    /** The story page the pager shows. */
    private static View page(ViewPager pager) {
        return ((ProfileScreenSlidePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** A single tap on the story the pager shows. */
    private static void tapStory(ViewPager pager) throws Exception {
        View image = page(pager).findViewById(R.id.fragment_top_profile_main_image);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        int before = pager.getCurrentItem();
        waitUntil(() -> pager.getCurrentItem() != before || ((Activity) pager.getContext()).isFinishing());
    }

    /** The profile screen the main screen started, in front of it. */
    private ProfileActivity openProfile() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        main.pause().stop();
        profile = Robolectric.buildActivity(ProfileActivity.class, next).setup();
        return profile.get();
    }

    /** The profile screen has finished: the main screen is back. */
    private void closeProfile() {
        assertTrue(profile.get().isFinishing());
        profile.pause().stop().destroy();
        profile = null;
        main.restart().start().resume();
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
