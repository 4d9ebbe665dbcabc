/*
 * Shows a scrolling list of the messages that MessageManager returns from getJottMessages, and
 * appends live chat, deep-link and joined-school events to it as they arrive. Each shown event is
 * marked seen. On every resume the stored list is reloaded and filtered. It is handed to the
 * adapter together with the user whose id is "1", which is looked up locally or fetched over the
 * network. The hosting activity must implement Listener: back presses, user-suggestion taps and
 * deep links go to it, while heart and delete actions go straight to MessageManager.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.JottMessageListAdapter;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.base.JottFragment;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeepLinkMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedSchoolMessage;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;
import java.util.ListIterator;

import org.droidparts.util.L;

public class JottMessageFragment extends JottFragment implements JottMessageListAdapter.Listener {
    private JottMessageListAdapter adapter;
    private ListView messageList;
    private MessageManager messageManager;
    private SchoolManager schoolManager;
    private ChatManager chatManager;
    private UserManager userManager;
    /**
     * Cached user with id "1", the same id that onEvent(ChatMessage) requires of senders; once
     * set, later resumes reuse it without another lookup.
     */
    private User jottUser;
    /**
     * Reloaded on every resume and filtered in place; the network callback in onResume reads it
     * later, so it must stay a field rather than a local.
     */
    private ArrayList<Message> messages;

    private Listener listener;

    public JottMessageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_jott_message, container, false);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Managers and the adapter are created here, before initViews attaches the adapter and
        // before onResume or any event handler uses them.
        super.onActivityCreated(savedInstanceState);
        messageManager = MessageManager.getInstance();
        chatManager = ChatManager.getInstance();
        userManager = UserManager.getInstance();
        schoolManager = SchoolManager.getInstance();
        adapter = new JottMessageListAdapter(getActivity());
        adapter.setListener(this);
        initViews();
        messageManager.markAllJottMessagesSeen();
    }

    private void initViews(){
        // set up title
        ((TextView)getView().findViewById(R.id.text_title)).setText(R.string.app_name);
        // get rid of add button
        ((ImageButton)getView().findViewById(R.id.btn_add_users)).setVisibility(View.GONE);
        // set adapter for Listview
        messageList = (ListView)getView().findViewById(R.id.message_listview);
        messageList.setAdapter(adapter);
        // back button
        ImageButton backButton = (ImageButton)getView().findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        // The listener is cleared in onDetach, so a click arriving after detach is ignored instead
        // of dereferencing null.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onBackButtonPressed();
                }
            }
        });
    }

    @Override
    public void didClickJottMessage(Message message) {
        // type 13 is a user suggestion message
        if(message.type == 13 && message.user != null){
            listener.viewUserSuggestion(message.user);
        }
    }

    @Override
    public void onHeartClicked(Message message) {
        // Persists the message's current isHearted value under its guid; this method does not flip
        // the value itself.
        messageManager.setHearted(message.messageGuid, message.isHearted);
    }

    @Override
    public void doDeepLinkAction(String link) {
        if(this.listener != null) {
            L.i("link = " + link);
            listener.doDeepLinkAction(link);
        }
    }

    // TODO: refactor all these similar onEvent code

    public void onEvent(ChatMessage msgEvent) {
        // Only chat messages whose sender id is exactly "1" are shown; any other sender is
        // ignored. After appending, the list scrolls to the last row, for example row 2 when the
        // adapter holds 3 items.
        if(msgEvent != null && adapter != null && msgEvent.senderUserId.equals("1")){
            Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
            adapter.add(m);
            messageList.setSelection(adapter.getCount() - 1);
            messageManager.setSeen(msgEvent.messageGuid);
        }
    }

    public void onEvent(DeepLinkMessage event) {
        // Deep-link events are appended without a chat id or user lookup.
        if(event != null && adapter != null){
            Message m = new Message(event);
            adapter.add(m);
            messageList.setSelection(adapter.getCount() - 1);
            messageManager.setSeen(event.messageGuid);
        }
    }

    /**
     * The event's user is looked up locally first; only when that returns null is it fetched over
     * the network. On a network error the event is never added to the list and is not marked seen.
     */
    public void onEvent(final JoinedSchoolMessage msgEvent) {
        if(msgEvent != null){
            final Message m = new Message(msgEvent);
            m.user = userManager.selectUserWithId(msgEvent.userId);
            if(m.user != null){
                didGetUserData(m, m.user, msgEvent);
            }else {
                ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, msgEvent.userId, new JLResponseManagerListener<UserDataResponse>() {
                    @Override
                    public void onResponse(UserDataResponse success) {
                        android.util.Log.d("newNetworkCall", "getUserData Response:");
                        didGetUserData(m, success.user, msgEvent);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        android.util.Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
                    }

                    @Override
                    public UserDataResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, UserDataResponse.class);
                    }
                });
            }
        }
    }

    /**
     * Runs either directly from onEvent or later from the network callback, so adapter and
     * messageList must already be set. The school is looked up only when the event carries a
     * non-empty school id; otherwise m.school is left unchanged.
     */
    private void didGetUserData(Message m, User user, JoinedSchoolMessage msgEvent){
        m.user = user;
        if(!ViewUtil.isEmpty(msgEvent.schoolId))
            m.school = schoolManager.selectSchoolWithId(msgEvent.schoolId);
        m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        adapter.add(m);
        messageList.setSelection(adapter.getCount() - 1);
        messageManager.setSeen(msgEvent.messageGuid);
    }

    @Override
    public void onResume(){
        super.onResume();
        messageManager.markAllJottMessagesSeen();
        messages = messageManager.getJottMessages();
        // Removing through the ListIterator rather than the list keeps the iteration valid while
        // entries are dropped.
        for (ListIterator<Message> iterator = messages.listIterator(); iterator.hasNext(); ) {
            Message msg = iterator.next();
            // If no school (or it's our welcome message), remove welcome school message
            if(msg.type == 13 && (!UserPrefs.getInstance().getUser().hasSchool() || msg.userId.equals(UserPrefs.getInstance().getUser().userId))){
                iterator.remove();
            }else {
                // Surviving messages with a user id get their User attached here, which
                // didClickJottMessage depends on for suggestion taps.
                if(!ViewUtil.isEmpty(msg.userId))
                    msg.user = userManager.selectUserWithId(msg.userId);
            }
        }
        // The three branches below end the same way: set the cached user on the adapter, add the
        // filtered list, and select its last row.
        if(jottUser == null) {
            jottUser = userManager.selectUserWithId("1");
            if(jottUser == null){
                // When user "1" is not stored locally it is fetched. The list is only handed to
                // the adapter if that call succeeds; on error nothing is added and jottUser stays
                // null, so the next resume tries again.
                ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, "1", new JLResponseManagerListener<UserDataResponse>() {
                    @Override
                    public void onResponse(UserDataResponse success) {
                        android.util.Log.d("newNetworkCall", "getUserData Response:");
                        jottUser = success.user;
                        adapter.setJottUser(jottUser);
                        adapter.add(messages);
                        // Selects the last index of the filtered list, e.g. 4 for five messages.
                        messageList.setSelection(messages.size() - 1);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        android.util.Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
                    }

                    @Override
                    public UserDataResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, UserDataResponse.class);
                    }
                });
            }else {
                adapter.setJottUser(jottUser);
                adapter.add(messages);
                messageList.setSelection(messages.size() - 1);
            }
        }else{
            adapter.setJottUser(jottUser);
            adapter.add(messages);
            messageList.setSelection(messages.size() - 1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement Listener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement JottMessageFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDeleteClicked(Message message) {
        // Deletion goes only to MessageManager; the adapter is not changed here.
        messageManager.deleteMessage(message);
    }

    public interface Listener {
        void viewUserSuggestion(User user);
        void doDeepLinkAction(String link);
        void onBackButtonPressed();
    }
}
