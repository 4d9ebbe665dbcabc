/*
 * Shows nearby AirChat nodes as a list, or shows instructions and an animated scanning label when
 * Bluetooth is off or no node is connected. onActivityCreated caches the views, builds the adapter
 * and seeds it from AirchatUtil's connected nodes, and onResume re-checks the Bluetooth state.
 * After that, the onEventMainThread handlers add, remove and refresh nodes, and mark the senders
 * of incoming messages unread. Adapter taps come back through NodeListAdapter.Listener and go to
 * the host activity as Bundles or direct calls. User info is fetched from the network or, failing
 * that, from the node. A self-reposting runnable animates the scanning text until onDetach stops
 * it.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.NodeListAdapter;
import com.pelvonix.android.jottmessenger.airchat.AirchatUtil;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.eventbus.event.AirChatEvent;
import com.pelvonix.android.jottmessenger.fragment.base.JottFragment;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LocationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.NetworkUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.SlidingRelativeLayout;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;
import java.util.List;

public class AirchatFragment extends JottFragment implements NodeListAdapter.Listener{

    /**
     * new Handler() binds to the Looper of the thread that builds the fragment, so the animation
     * runnable posted here runs on that thread.
     */
    private Handler handler                         = new Handler();
    private ListView nodesList;
    private NodeListAdapter adapter;
    private RelativeLayout instructionsContainer;
    private LinearLayout bluetoothWifiIconsContainer;
    private SlidingRelativeLayout noWifiIcon, noBluetoothIcon;

    private TextView headingText, introText, instructionsNoUsersText, instructionsNoWifiBluetoothText, scanningUsersText;
    private ImageView mAirchatMode;

    // callback to Activity for communication
    private Listener mListener;

    //-------------------------
    // Fragment Lifecycle Callbacks
    //-------------------------

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
           // Comes from the host activity; the adapter callbacks that reach the activity do
           // nothing while it is null.
           mListener = (AirchatFragment.Listener) activity;
        } catch(ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement AirchatFragment.Listener");
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_airchat, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // init all views references
        initViews();

        // set ListView adapter
        nodesList.setAdapter(adapter);

        // populate list view with data
        List<String> connectedNodes = new ArrayList<>();
        // The connected set is copied into a fresh list, so a null result from AirchatUtil just
        // gives the adapter an empty list.
        if(AirchatUtil.getAllConnectedNodes()!=null){
            connectedNodes.addAll(AirchatUtil.getAllConnectedNodes());
        }
        // The instructions are swapped for the list only when nodes exist. With none, the views
        // keep their layout state until radioStateChanged runs in onResume.
        if(connectedNodes.size()>0){
            ViewUtil.setGone(true,scanningUsersText);
            ViewUtil.setGone(true,instructionsContainer);
            ViewUtil.setGone(false,nodesList);
        }
        adapter.setNodes(connectedNodes);

        // start animation
        scanningUsersTextAnimation.run();

        // The first-use dialog shows each time the activity is created, until the user confirms it
        // once.
        showFirstTimeUser();
    }

    private void initViews() {

        headingText = (TextView)getView().findViewById(R.id.text_heading);
        introText = (TextView)getView().findViewById(R.id.text_intro);
        instructionsContainer = (RelativeLayout) getView().findViewById(R.id.instructions_container);
        instructionsNoUsersText = (TextView)getView().findViewById(R.id.text_instructions_no_users);
        instructionsNoWifiBluetoothText = (TextView)getView().findViewById(R.id.text_instructions_no_wifi_bluetooth);
        scanningUsersText = (TextView)getView().findViewById(R.id.text_scanning_for_users);
        bluetoothWifiIconsContainer = (LinearLayout)getView().findViewById(R.id.container_bluetooth_wifi_icons);
        noBluetoothIcon = (SlidingRelativeLayout)getView().findViewById(R.id.ic_bluetooth_off);
        // set up AirChat mode type
        mAirchatMode = (ImageView) getView().findViewById(R.id.airchat_mode);
        nodesList = (ListView)getView().findViewById(R.id.list_nodes);
        // The adapter is created here, so initViews has to run before setAdapter in
        // onActivityCreated.
        adapter = new NodeListAdapter(getActivity(), this);

        introText.setText(Html.fromHtml(getString(R.string.intro_airchat)));
        // PERIPHERAL_CENTRAL maps to green, PERIPHERAL to blue and any other mode to gray; a null
        // mode leaves the image unchanged.
        if (AirchatUtil.getAirChatMode() != null) {
            switch (AirchatUtil.getAirChatMode()) {
                case PERIPHERAL_CENTRAL:
                    mAirchatMode.setImageResource(R.drawable.bg_green_circle);
                    break;
                case PERIPHERAL:
                    mAirchatMode.setImageResource(R.drawable.bg_blue_circle);
                    break;
                default:
                    mAirchatMode.setImageResource(R.drawable.bg_gray_circle);
                    break;
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // check current wireless state
        radioStateChanged();

    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDetach() {
        // remove callback for animation
        handler.removeCallbacks(scanningUsersTextAnimation);

        super.onDetach();
    }

    /**
     * The first-use flag is cleared only in didConfirm, so cancelling lets the dialog appear again
     * next time.
     */
    private void showFirstTimeUser(){
        if (UserPrefs.getInstance().getFirstTimeUseAirChat()) {

            DialogUtil.showAirChatMessageDialog(getActivity(), new DialogUtil.ConfirmListener() {

                @Override
                public void didConfirm() {
                    UserPrefs.getInstance().setFirstTimeUseAirChat(false);
                }

                @Override
                public void didCancel() {

                }

            }, true, false);

        }
    }

    private void showAirChatInstructions() {

        // Same dialog as the first-use one, but with the two boolean flags swapped and callbacks
        // that do nothing.
        DialogUtil.showAirChatMessageDialog(getActivity(), new DialogUtil.ConfirmListener() {
            @Override
            public void didConfirm() {
                // no need to do anything
            }

            @Override
            public void didCancel() {
                // no need to do anything
            }
        }, false, true);

    }

    //-------------------------
    // Wireless State Change
    //-------------------------

    public void radioStateChanged() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // devices without Bluetooth have no default adapter
        boolean isBluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        // setGone(true, ...) hides the given views, so exactly one instruction text stays visible.
        // The no-Bluetooth text and icon show while Bluetooth is off, and the no-users text shows
        // while it is on.
        ViewUtil.setGone(isBluetoothEnabled, instructionsNoWifiBluetoothText, noBluetoothIcon);
        ViewUtil.setGone(!isBluetoothEnabled, instructionsNoUsersText);

        // With Bluetooth off the list is hidden even if nodes are connected. With it on and no
        // nodes, the list's visibility is left as it was.
        if (!isBluetoothEnabled) {
            ViewUtil.setGone(true,scanningUsersText, nodesList);
            ViewUtil.setGone(false,instructionsContainer);
        } else {
            ViewUtil.setGone(false, scanningUsersText);

            // if list is not empty, hide all instructions
            if (AirchatUtil.getAllConnectedNodes() != null && AirchatUtil.getAllConnectedNodes().size() > 0) {
                ViewUtil.setGone(true, scanningUsersText);
                ViewUtil.setGone(true, instructionsContainer);
                ViewUtil.setGone(false, nodesList);
            }

            // The mode indicator is refreshed only while Bluetooth is on, using the same color
            // mapping as initViews.
            if (AirchatUtil.getAirChatMode() != null) {
                switch (AirchatUtil.getAirChatMode()) {
                    case PERIPHERAL_CENTRAL:
                        mAirchatMode.setImageResource(R.drawable.bg_green_circle);
                        break;
                    case PERIPHERAL:
                        mAirchatMode.setImageResource(R.drawable.bg_blue_circle);
                        break;
                    default:
                        mAirchatMode.setImageResource(R.drawable.bg_gray_circle);
                        break;
                }
            }
        }
    }

    //-------------------------
    // EventBus Listeners
    //-------------------------

    public void onEventMainThread(AirChatEvent event) {

        // if node is added
        if (event.getType() == 0) {

            // hide instruction views and show list view
            ViewUtil.setGone(true, scanningUsersText);
            ViewUtil.setGone(true, instructionsContainer);
            ViewUtil.setGone(false, nodesList);

            // The node is added only if AirchatUtil still lists it. An add event for a node that
            // has already dropped off shows the list but leaves the adapter unchanged.
            if (AirchatUtil.getAllConnectedNodes() != null && AirchatUtil.getAllConnectedNodes().contains(event.getNodeId())) {
                adapter.add(event.getNodeId());
            }


            // if node is removed
        } else if (event.getType() == 1) {

            // Likewise, a removal applies only once the node is gone from the connected set. A
            // null set skips both add and remove.
            if (AirchatUtil.getAllConnectedNodes() != null && !AirchatUtil.getAllConnectedNodes().contains(event.getNodeId())) {
                adapter.remove(event.getNodeId());
            }

            // if there are no connected nodes left, go back to previous views
            if (adapter.getCount() < 1) {
                ViewUtil.setGone(true, nodesList);
                ViewUtil.setGone(false, scanningUsersText);
                ViewUtil.setGone(false, instructionsContainer);
            }

            // if node is updated
        } else if (event.getType() == 2) {
            // Type 2 refreshes the row for the node id carried in the event's user data; any other
            // type is ignored.
            adapter.update(event.getUserData().getNodeId());
        }
    }

    public void onEventMainThread(ChatMessage event) {
        // Each incoming message type marks its sender's row unread by passing the sender's user id
        // to the adapter.
        adapter.setUnread(true, event.senderUserId);
    }

    public void onEventMainThread(LocationMessage event) {
        adapter.setUnread(true, event.senderUserId);
    }

    public void onEventMainThread(StickerImageMessage event) {
        adapter.setUnread(true, event.senderUserId);

    }

    public void onEventMainThread(HeartedMessage event) {

        adapter.setUnread(true, event.senderUserId);
    }

    //-------------------------
    // Animation
    //-------------------------

    private Runnable scanningUsersTextAnimation = new Runnable() {
        @Override
        public void run() {

            // The dot patterns are tested longest first, because " . . ." also contains " . ." and
            // ".". The label cycles through one, two and three dots and back to one, one step each
            // 800 ms, so a full cycle takes 2.4 seconds.
            if (scanningUsersText.getText().toString().contains(". . .")) {
                scanningUsersText.setText(getString(R.string.scanning_for_users) + " .");
            } else if (scanningUsersText.getText().toString().contains(". .")) {
                scanningUsersText.setText(getString(R.string.scanning_for_users) + " . . .");
            } else if (scanningUsersText.getText().toString().contains(".")) {
                scanningUsersText.setText(getString(R.string.scanning_for_users) + " . .");
            } else {
                scanningUsersText.setText(getString(R.string.scanning_for_users) + " .");
            }
            // The runnable reposts itself, so the loop runs until onDetach removes the pending
            // callback.
            handler.postDelayed(scanningUsersTextAnimation, 800);
        }
    };

    //-------------------------
    // NodeListAdapterListener
    //-------------------------

    @Override
    public void didSelectNode(User user) {

        // A null user or a missing host listener makes the tap do nothing.
        if (user != null) {
            if (mListener != null) {
                mListener.startAirChatWithUser(user);
            }
        }
    }

    @Override
    public void requestUserInfo(final String userId) {
        // Offline, the info is requested straight from the node; online, a network call is tried
        // first.
        if (!NetworkUtil.isConnected()) {
            // if there is no connection then have to request node bluetooth
            AirchatUtil.requestUserInfo(userId);
        } else {
            ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, userId, new JLResponseManagerListener<UserDataResponse>() {
                @Override
                public void onResponse(UserDataResponse response) {
                    Log.d("newNetworkCall", "getUserData Response:");
                    // The response is saved through MiscUtil before the row for this id is
                    // refreshed.
                    MiscUtil.saveUserData(response);
                    adapter.update(userId);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("newNetworkCall", "getUserData Error Response:"+ error.toString());
                    // fall back to requesting the info from the node
                    AirchatUtil.requestUserInfo(userId);
                }

                @Override
                public UserDataResponse parseResponse(String responseString){
                    return JottContextWrapper.readValue(responseString, UserDataResponse.class);
                }
            });
        }
    }


    @Override
    public void addContact(final User user) {
        // 151 and 110 are passed unchanged as the action_code value.
        userRelatedAction(user, 151);
    }

    @Override
    public void gotoUserProfile(User user){
        userRelatedAction(user, 110);
    }

    public void userRelatedAction(User user, int action) {

        Bundle args = new Bundle();
        args.putInt("action_code", action);
        // putSerializable takes a Serializable, so User has to implement it for this line to
        // compile.
        args.putSerializable("user", user);
        parseToActivity(args);
    }
    private void parseToActivity(Bundle args){
        if (mListener != null) {
            // Every Bundle sent from this fragment carries fragment_holder 33; without a listener
            // it is dropped.
            args.putInt("fragment_holder", 33);
            mListener.onFragmentInteraction(args);
        }

    }

    //-------------------------
    // Callback Listener
    //-------------------------

    public interface Listener extends FragmentInteractionListener {
        /**
         * A host implements this on top of FragmentInteractionListener; onAttach rejects any
         * activity that does not.
         */
        public void startAirChatWithUser(User user);
    }

}
