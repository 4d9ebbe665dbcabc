/*
 * Exercises photos, videos and timed messages end to end: bob publishes chat messages to alice's
 * MQTT topic, the app running under Robolectric shows them, alice acts through views, dialogs and
 * fragments, and what the app sends back is checked through the messages collected from bob's
 * client and the files downloaded from the backend. Before each test, a backend is started with
 * alice and bob, bob's client starts listening, alice is logged in with her ids and token, and the
 * main screen opens; stop() closes all three. The helpers wait on views and on fragments found by
 * tag, because results appear only after background work or after the main looper idles.
 */
package com.pelvonix.android.jottmessenger;

import static com.pelvonix.android.jottmessenger.TestSession.row;
import static com.pelvonix.android.jottmessenger.TestSession.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.constants.FragmentTags;
import com.pelvonix.android.jottmessenger.view.JLCameraRecorderTextureView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import localbackend.LocalBackend;

/** Photos, videos and timed messages in a chat opened on the main screen; bob is on his own MQTT client. */
@RunWith(BackendTestRunner.class)
public class ChatMediaTest {

    private LocalBackend backend;
    private LocalBackend.User alice, bob;
    private MqttClient bobClient;
    /**
     * This list collects every message bob's client receives from start() on; awaitToBob scans it
     * again on each poll.
     */
    private List<JSONObject> toBob;
    private ActivityController<NewChatActivity> controller;
    private NewChatActivity screen;

    @Before
    public void start() throws Exception {
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
        alice = backend.addUser("alice", "secret-a", "5550101");
        bob = backend.addUser("bob", "secret-b", "5550102");
        bobClient = TestSession.connectAs(backend, bob);
        // Listening starts before anything is sent, so no message from alice can be missed.
        toBob = TestSession.listen(bobClient);
        TestSession.aliceDevice(Camera.CameraInfo.CAMERA_FACING_BACK);

        TestSession.logIn(alice.userId, alice.username, alice.username, alice.token);
        controller = TestSession.openMainScreen();
        screen = controller.get();
    }

    @After
    public void stop() throws Exception {
        TestSession.close(controller, backend, bobClient);
    }

    @Test
    public void aPhotoTakenWithTheCameraReachesBobAsAnUploadedImage() throws Exception {
        // A text from bob puts his chat on alice's list for openChatWithBob to open.
        openChatWithBob(new JSONObject().put("t", 0).put("m", "hi"));
        tap(R.id.btn_camera);
        JLCameraRecorderTextureView viewfinder = (JLCameraRecorderTextureView) screen.findViewById(R.id.view_camera);
        // Robolectric creates no surface, so the TextureView callback is called directly with a
        // 480x800 size.
        viewfinder.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
        assertTrue(waitUntil(viewfinder::isPreviewActive));
        // The first press captures the photo and shows it in the photo view; the second press
        // sends it.
        tap(R.id.btn_center);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_photo).getVisibility());
        tap(R.id.btn_center);

        JSONObject image = awaitToBob(7);
        // After sending, the camera fragment has been removed.
        assertNull(screen.getFragment(FragmentTags.TAG_CUSTOM_CAMERA_FRAGMENT));
        // The downloaded image's width and height must equal the "iw" and "ih" that the message
        // announces.
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(download(image.getString("l"))));
        assertEquals(image.getInt("iw"), photo.getWidth());
        assertEquals(image.getInt("ih"), photo.getHeight());
    }

    @Test
    public void aPhotoAndAVideoPickedInTheCameraGalleryReachBobAsUploadedMedia() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, a video decodes to no bitmap
        // Both files go into DCIM/Camera, which the gallery must list as its only album.
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        folder.mkdirs();
        File photo = new File(folder, "IMG_1.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The photo's time is set to one second after the epoch, so it is older than the video
        // written just below; sendFromGallery(2) then picks the photo and sendFromGallery(1) picks
        // the video.
        photo.setLastModified(1000);
        File video = new File(folder, "VID_1.mp4");
        // The clip is plain bytes, compared byte for byte after download; its size comes from the
        // metadata registered below, not from the bytes.
        byte[] clip = "....ftypmp42 a short clip".getBytes("UTF-8");
        Files.write(video.toPath(), clip);
        // The shadow retriever gives these values for this exact path, so the app reads the video
        // as 320x240.
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        openChatWithBob(new JSONObject().put("t", 0).put("m", "hi"));

        sendFromGallery(2);
        BufferedImage received = ImageIO.read(new ByteArrayInputStream(download(awaitToBob(7).getString("l"))));
        assertEquals(64, received.getWidth());
        assertEquals(48, received.getHeight());

        sendFromGallery(1);
        // Type 18 is the message whose upload must match the clip exactly.
        assertArrayEquals(clip, download(awaitToBob(18).getString("l")));
    }

    @Test
    public void aPhotoAndAVideoFromBobOpenFullScreenAreSavedAndClosedWithDone() throws Exception {
        // The first message is already an image: bob uploads a 64x48 JPEG and sends the URL he
        // gets back, with the same size.
        openChatWithBob(new JSONObject().put("t", 7).put("l", upload("chat/imageUpload", "chat", TestSession.jpeg(64, 48))).put("iw", 64).put("ih", 48));
        View row = awaitRow(v -> v.findViewById(R.id.image_msg) != null && v.findViewById(R.id.image_msg).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.image_msg).performClick();

        View media = awaitMedia();
        ImageView image = (ImageView) media.findViewById(R.id.single_user_image);
        assertTrue(waitUntil(() -> image.getDrawable() != null));
        // An untimed photo shows no countdown.
        assertEquals(View.GONE, media.findViewById(R.id.text_timer_count).getVisibility());
        media.findViewById(R.id.btn_save).performClick();
        // Saving writes exactly one file into Pictures/Jott and shows a dialog with the
        // saved-image text.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Pictures/Jott").list().length);
        assertEquals(screen.getString(R.string.image_saved_msg), text(ShadowDialog.getLatestDialog().findViewById(R.id.text_msg)));

        // Done removes the media fragment and leaves the chat open underneath.
        media.findViewById(R.id.btn_done).performClick();
        assertNull(screen.getFragment(FragmentTags.TAG_MEDIA_FRAGMENT));
        assertNotNull(screen.getFragment(FragmentTags.TAG_CHAT_MESSAGE_FRAGMENT));

        say(new JSONObject().put("t", 18).put("l", upload("chat/videoUpload", "vid", "....ftypmp42 a clip".getBytes("UTF-8"))));
        View videoRow = awaitRow(v -> v.findViewById(R.id.tap_to_view_label) != null && v.findViewById(R.id.tap_to_view_label).getVisibility() == View.VISIBLE);
        // The shadow player reports a 3000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // the device's player
        videoRow.findViewById(R.id.image_msg).performClick();
        media = awaitMedia();
        // A video shows the video view and hides the still image view.
        assertEquals(View.VISIBLE, media.findViewById(R.id.video).getVisibility());
        assertEquals(View.GONE, media.findViewById(R.id.single_user_image).getVisibility());
        media.findViewById(R.id.btn_done).performClick();
        assertNull(screen.getFragment(FragmentTags.TAG_MEDIA_FRAGMENT));
    }

    @Test
    public void timedMessagesCountDownAndAreGoneWhenTheTimeIsUp() throws Exception {
        // With "e" set to 5 the text is timed, and it arrives hidden behind the tap-to-view label.
        openChatWithBob(new JSONObject().put("t", 0).put("m", "meet at 5").put("e", 5));
        View row = awaitRow(v -> "New message. Tap to view".equals(text(v.findViewById(R.id.text_msg))));
        TextView message = (TextView) row.findViewById(R.id.text_msg);
        // The message is opened with a raw down/up touch pair rather than performClick.
        touch(message);
        confirmEphemeralDialog();
        // The countdown is drawn on a canvas, not set as text, so it is read with drawnText; the
        // check passes once "3" is drawn while the text shows.
        assertTrue(waitUntil(() -> "meet at 5".equals(text(message)) && "3".equals(drawnText(row.findViewById(R.id.text_timer_count)))));
        // When the time is up the text is replaced, and the counter is hidden.
        assertTrue(waitUntil(() -> "Message viewed".equals(text(message))));
        assertEquals(View.GONE, row.findViewById(R.id.text_timer_count).getVisibility());

        // The same 64x48 upload is sent again, this time with a 5 second timer.
        say(new JSONObject().put("t", 7).put("l", upload("chat/imageUpload", "chat", TestSession.jpeg(64, 48))).put("e", 5).put("iw", 64).put("ih", 48));
        View photoRow = awaitRow(v -> v.findViewById(R.id.image_msg) != null && v.findViewById(R.id.image_msg).getVisibility() == View.VISIBLE);
        photoRow.findViewById(R.id.image_msg).performClick();
        confirmEphemeralDialog();
        TextView counter = (TextView) awaitMedia().findViewById(R.id.text_timer_count);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertTrue(waitUntil(() -> "2".equals(text(counter))));
        // The media fragment closes by itself when its timer runs out, and the row then reads
        // "Photo viewed".
        assertTrue(waitUntil(() -> screen.getFragment(FragmentTags.TAG_MEDIA_FRAGMENT) == null));
        assertNotNull(awaitRow(v -> "Photo viewed".equals(text(v.findViewById(R.id.text_msg)))));
    }

    /** Bob's message arrives, its chat is listed on the main screen, and alice taps it. */
    private void openChatWithBob(JSONObject first) throws Exception {
        say(first);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.chat_listview);
        // row(list, 0) can be null before the list lays out, hence the null check ahead of the
        // title.
        assertTrue(waitUntil(() -> row(list, 0) != null && bob.username.equals(text(row(list, 0).findViewById(R.id.text_title)))));
        row(list, 0).findViewById(R.id.front).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chat fragment must be present before any test goes on to its message list.
        assertNotNull(screen.getFragment(FragmentTags.TAG_CHAT_MESSAGE_FRAGMENT));
    }

    /** Opens the camera from the chat, slides to its gallery, picks the Camera album and sends the item at this position. */
    private void sendFromGallery(int position) throws Exception {
        tap(R.id.btn_camera);
        View camera = screen.getFragment(FragmentTags.TAG_CUSTOM_CAMERA_FRAGMENT).getView();
        RecyclerView grid = (RecyclerView) camera.findViewById(R.id.grid_gallery);
        ListView albums = (ListView) camera.findViewById(R.id.list_folders);
        // The camera fragment must find exactly one album before its gallery is used.
        assertTrue(waitUntil(() -> albums.getCount() == 1));
        camera.findViewById(R.id.btn_gallery).performClick();
        // Grid row 0 carries the albums button, so the grid's three items are that row plus the
        // photo and the video.
        row(grid, 0).findViewById(R.id.btn_albums).performClick();
        // performItemClick gets a freshly built view for the first album, because the list may not
        // have laid out its own.
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        assertTrue(waitUntil(() -> grid.getAdapter().getItemCount() == 3));
        row(grid, position).findViewById(R.id.image_square).performClick();
        // Tapping an item shows its function bar, and only then is its Send button clicked.
        assertTrue(waitUntil(() -> row(grid, position).findViewById(R.id.container_functions).getVisibility() == View.VISIBLE));
        row(grid, position).findViewById(R.id.btn_send).performClick();
        // The camera fragment is removed once the item has been sent.
        assertTrue(waitUntil(() -> screen.getFragment(FragmentTags.TAG_CUSTOM_CAMERA_FRAGMENT) == null));
    }

    /** A message from bob to alice over his own MQTT client. */
    private void say(JSONObject message) throws Exception {
        // "u" is made unique with nanoTime, "i" is the current time in milliseconds, and "w" is
        // the current time in seconds with a fraction.
        message.put("u", "bob-" + System.nanoTime()).put("i", String.valueOf(System.currentTimeMillis()))
                .put("n", bob.username).put("f", bob.userId).put("w", System.currentTimeMillis() / 1000.0);
        bobClient.publish("chat/" + alice.groupId + "/" + alice.userId, message.toString().getBytes("UTF-8"), 1, false);
    }

    /** Bob's app uploading a file for alice; returns the URL it gets. */
    private String upload(String op, String part, byte[] file) throws Exception {
        // The "filename" field of the upload reply is returned and used directly as the message's
        // URL.
        return TestSession.upload(backend, bob, op, part, file, "toUserId", alice.userId).getString("filename");
    }

    private JSONObject awaitToBob(int type) throws Exception {
        // A one-element array holds the result because the lambda cannot assign a local variable;
        // when several messages match, the last one in the list wins.
        JSONObject[] found = new JSONObject[1];
        waitUntil(() -> {
            for (JSONObject m : toBob) {
                if (m.optInt("t") == type) {
                    found[0] = m;
                }
            }
            return found[0] != null;
        });
        // waitUntil's result is not checked here; this assertion fails with the type instead.
        assertNotNull("bob got no message of type " + type, found[0]);
        return found[0];
    }

    /** The row of the open chat that matches. */
    private View awaitRow(RowTest test) throws Exception {
        RecyclerView messages = (RecyclerView) screen.findViewById(R.id.chat_recycler_list);
        // As in awaitToBob, the last matching row wins; rows that are not laid out come back null
        // and are skipped.
        View[] found = new View[1];
        waitUntil(() -> {
            for (int i = 0; i < messages.getAdapter().getItemCount(); i++) {
                View row = row(messages, i);
                if (row != null && test.matches(row)) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /**
     * A single-method interface, so each caller can pass its row check as a lambda.
     */
    private interface RowTest {
        boolean matches(View row);
    }

    private View awaitMedia() throws Exception {
        // Two waits are needed: one for the fragment to be added under its tag, and one for its
        // view to be created.
        assertTrue(waitUntil(() -> screen.getFragment(FragmentTags.TAG_MEDIA_FRAGMENT) != null));
        Fragment media = screen.getFragment(FragmentTags.TAG_MEDIA_FRAGMENT);
        assertTrue(waitUntil(() -> media.getView() != null));
        return media.getView();
    }

    /** The first time a timed message is opened the app explains the timer; alice goes on. */
    private void confirmEphemeralDialog() {
        // Idling first lets the dialog show, so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ephemeral_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view) {
        // Down at time 0 and up at 50 ms, both at (1,1) with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static byte[] download(String url) throws Exception {
        return download(new URL(url).openStream());
    }

    private static byte[] download(InputStream stream) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = stream) {
            return in.readAllBytes();
        }
    }

    private static String text(View view) {
        // Non-text views give null, so checks written as "x".equals(text(v)) are simply false
        // instead of throwing.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** The text a view draws on its canvas (a TimerImageView's count). */
    private static String drawnText(View view) {
        // The 100x100 bitmap only gives draw a target; the shadow canvas records drawText calls,
        // and the first recorded text is returned, or null if nothing was drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        return shadow.getTextHistoryCount() == 0 ? null : shadow.getDrawnTextEvent(0).text;
    }
}
