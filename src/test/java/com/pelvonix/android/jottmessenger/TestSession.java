package com.pelvonix.android.jottmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixsatro.android.commonlibrary.networks.JLHost;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;

import com.pelvonix.android.jottmessenger.db.DBOpenHelper;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Token;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.mqtt.MQTTCallbackHandler;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import localbackend.LocalBackend;

/** Test helper: a logged-in app user, stored the way the log-in screens store it. */
public final class TestSession {

    private static IBinder mqttBinder;

    private TestSession() {
    }

    public static User logIn(String userId, String username, String name, String token) {
        bindMqttService();
        DBOpenHelper.setDbName(username);
        User me = new User();
        me.userId = userId;
        me.userName = username;
        me.name = name;
        me.groupId = userId;
        UserPrefs.getInstance().saveUser(me);
        Token t = new Token();
        t.value = token;
        UserPrefs.getInstance().saveToken(t);
        return me;
    }

    /** Logs the user in as the backend has them, with these users as their contacts (added on the backend), stored as the log-in stores them. */
    public static User logIn(LocalBackend backend, LocalBackend.User user, LocalBackend.User... contacts) throws Exception {
        for (LocalBackend.User c : contacts) {
            post(backend, user, "user/addContact", "contactUserId", c.userId);
        }
        JSONArray list = post(backend, user, "user/contacts").getJSONArray("contacts");
        logIn(user.userId, user.username, user.username, user.token);
        User me = JottContextWrapper.readValue(post(backend, user, "user/contact", "contactId", user.userId).getJSONObject("contact").toString(), User.class);
        UserPrefs.getInstance().saveUserInfo(me);
        List<User> users = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            users.add(JottContextWrapper.readValue(list.getJSONObject(i).toString(), User.class));
        }
        UserManager.getInstance().insertOrUpdateContacts(users);
        return me;
    }

    /**
     * Paho's MqttAndroidClient binds MqttService: hand Robolectric the binder. The app keeps its MQTT client in a
     * static, so every test of a class gets the same service. As on a device, unbinding (when the client reconnects)
     * does not call onServiceDisconnected, which would take the service from a connect already under way.
     */
    public static void bindMqttService() {
        if (mqttBinder == null) {
            mqttBinder = Robolectric.setupService(MqttService.class).onBind(new Intent());
        }
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class), mqttBinder);
    }

    /** Points the app at the local backend replacement through its one host setting. */
    public static void useBackend(LocalBackend backend) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(JLHost.PREF_SERVER_HOST, backend.host()).commit();
    }

    /** Opens the main screen for the logged-in user, as the app's start does, and waits for its MQTT connection. */
    public static ActivityController<NewChatActivity> openMainScreen() throws Exception {
        ActivityController<NewChatActivity> controller = Robolectric.buildActivity(NewChatActivity.class).setup();
        await(ManagerFactory.getSharedContext().getHydraManager()::isConnected);
        return controller;
    }

    /**
     * Closes the main screen, logs out, hangs up the other users' MQTT clients and stops the backend, then lets the main
     * looper finish its work. The banners go too: their library keeps its queue in a static, which the next test shares.
     */
    public static void close(ActivityController<NewChatActivity> controller, LocalBackend backend, MqttClient... clients) throws Exception {
        Crouton.cancelAllCroutons();
        controller.pause().stop().destroy();
        UserPrefs.getInstance().logout();
        for (MqttClient c : clients) {
            c.disconnect();
        }
        backend.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** alice's device: an id, and cameras facing these ways with the focus modes the viewfinder asks for. */
    public static void aliceDevice(int... facings) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "alice-device");
        for (int i = 0; i < facings.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[i];
            ShadowCamera.addCameraInfo(i, info);
            Camera camera = Camera.open(i);
            shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_AUTO);
            camera.release();
        }
    }

    /** Runs the main looper (where Volley delivers) until the condition holds or 10 s have passed. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.call();
    }

    /** Like await, with the main looper's clock kept in step with the time that passes: delayed posts run. */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return condition.call();
    }

    /** A JPEG of this size, as a camera or gallery gives it. */
    public static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Another user's app uploading a file (multipart, as UploadMediaTask sends it): POST http://host/v1/op with their userId,
     * token and these fields; returns the reply.
     */
    public static JSONObject upload(LocalBackend backend, LocalBackend.User as, String op, String part, byte[] file, String... keyValues) throws Exception {
        String boundary = "jott" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        List<String> fields = new ArrayList<>(Arrays.asList("userId", as.userId, "token", as.token));
        fields.addAll(Arrays.asList(keyValues));
        for (int i = 0; i < fields.size(); i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields.get(i) + "\"\r\n\r\n" + fields.get(i + 1) + "\r\n").getBytes("UTF-8"));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"media\"\r\n\r\n").getBytes("UTF-8"));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + backend.host() + "/v1/" + op).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** A network call's listener that keeps the reply. */
    public static class Reply<T> implements JLResponseManagerListener<T> {
        private final Class<T> type;
        private boolean done;
        public T response;
        public VolleyError error;

        public Reply(Class<T> type) {
            this.type = type;
        }

        @Override
        public T parseResponse(String response) {
            return JottContextWrapper.readValue(response, type);
        }

        @Override
        public void onResponse(T response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
            done = true;
        }

        public Reply<T> await() throws Exception {
            if (!TestSession.await(() -> done)) {
                throw new AssertionError("no reply");
            }
            return this;
        }
    }

    /** A payload arriving from the broker, as Paho hands it to the app. */
    public static void arrive(String topic, String json) throws Exception {
        MQTTCallbackHandler.getInstance().messageArrived(topic, new MqttMessage(json.getBytes("UTF-8")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another user's REST call as their own client makes it: POST http://host/v1/op with their userId and token. */
    public static JSONObject post(LocalBackend backend, LocalBackend.User as, String op, String... keyValues) throws Exception {
        JSONObject body = new JSONObject().put("userId", as.userId).put("token", as.token);
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put(keyValues[i], keyValues[i + 1]);
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + backend.host() + "/v1/" + op).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    /** Another user's MQTT client, connected to the local broker as them. */
    public static MqttClient connectAs(LocalBackend backend, LocalBackend.User user) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + backend.mqttPort(), user.username + "-device", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setUserName(user.userId);
        options.setPassword(user.token.toCharArray());
        client.connect(options);
        return client;
    }

    /** Keeps every message this MQTT client receives, as its JSON with the "topic" it came on. */
    public static List<JSONObject> listen(MqttClient client) {
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                received.add(new JSONObject(new String(message.getPayload(), "UTF-8")).put("topic", topic));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        return received;
    }

    /** The row at this position of a list, scrolled into view (null if there is none). */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The text of the view with this id under parent (null if there is none). */
    public static String text(View parent, int id) {
        View view = parent == null ? null : parent.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Whether a view on this screen (a crouton's, for one) shows the text of this string resource. */
    public static boolean shows(android.app.Activity screen, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** The text of this view in every row of the list, top to bottom. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    /** Picks the item with this title from the latest list dialog (a menu or a choice); returns all its items. */
    public static List<String> pick(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.support.v7.app.AlertDialog) dialog).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        int i = titles.indexOf(title);
        if (i < 0) {
            throw new AssertionError(title + " is not offered: " + titles);
        }
        items.performItemClick(items.getAdapter().getView(i, null, items), i, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }
}
