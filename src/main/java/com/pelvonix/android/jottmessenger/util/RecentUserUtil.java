/*
 * Ranks the people the current user has recently exchanged direct messages with. It counts
 * messages per peer, sorts peers by count from highest to lowest, and keeps only contacts, or
 * confirmed users in the current user's school when the current user is also confirmed. Group
 * messages are ignored. Users are loaded once per peer and kept in a map shared by the counting
 * step and the filtering step.
 */
package com.pelvonix.android.jottmessenger.util;

import android.text.TextUtils;
import android.util.Log;

import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecentUserUtil {

    public static ArrayList<User> getRecentUser() {

        // The argument is passed unchanged to the message store.
        List<Message> messages = MessageManager.getInstance().getMessagesSince(20);
        HashMap<String, Integer> userCountertable = new HashMap<>();
        HashMap<String, User> userTable = new HashMap<>();

        Log.d("GetRecentUsers", "messages:" + messages.size());

        for (Message message : messages) {

            if(!TextUtils.isEmpty(message.groupId)) {
                continue;
            }
            String userId;
            // The peer is the receiver when the current user sent the message, and the sender
            // otherwise. The ids are compared without regard to case.
            if(UserPrefs.getInstance().getUser().userId.equalsIgnoreCase(message.senderUserId)) {
                userId = message.receiverUserId;
            } else {
                userId = message.senderUserId;
            }
            User user = userTable.get(userId);
            // The first message from a peer loads the user and starts the count at 1. If that
            // lookup returns null, the null is stored, so later messages from the same id take
            // this branch again and the count goes back to 1.
            if (user != null) {
                userCountertable.put(userId, userCountertable.get(userId) + 1);
                Log.d("GetRecentUsers", "increase user counter:" + user.getProperName() + " " + String.valueOf(userCountertable.get(userId)));
            } else {
                user = UserManager.getInstance().getUserByIdWithAll(userId);
                userTable.put(userId, user);
                userCountertable.put(userId, 1);
            }
        }

        Log.d("GetRecentUsers", "users:" + userCountertable.size());

        // The cast works because the sorted map is a LinkedHashMap, which is a HashMap that keeps
        // the sorted order when iterated.
        userCountertable = (HashMap) sortUserTable(userCountertable);
        final List<Map.Entry<String, Integer>> list = new LinkedList<>(userCountertable.entrySet());
        final List<User> resultList = new ArrayList<>();

        int counter = 0;
        for (Map.Entry<String, Integer> entry : list) {

            final User user = userTable.get(entry.getKey());
            if (user == null) {
                continue;
            }

            // The count is checked before each add, so at most 21 users are returned. Peers that
            // fail the filter do not raise the count.
            if (counter > 20) {
                break;
            } else if (!(user.isUserContact ||
                    (UserPrefs.getInstance().getUser().confirmed == 1 && user.confirmed == 1 && UserPrefs.getInstance().getUserSchool().schoolId.equals(user.schoolId)))) {
                continue;
            } else {
                resultList.add(user);
                counter++;
            }
        }

        return new ArrayList<>(resultList);
    }

    /**
     * Builds the insertion-ordered map from entries sorted by count from highest to lowest. The
     * sort is stable, so ties keep the order of the unsorted map's entry set.
     */
    private static Map<String, Integer> sortUserTable(Map<String, Integer> unsortMap) {
        // 1. Convert Map to List of Map
        List<Map.Entry<String, Integer>> list = new LinkedList<>(unsortMap.entrySet());

        // 2. Sort list with Collections.sort(), provide a custom Comparator
        //    Try switch the o1 o2 position for a different order
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });

        // 3. Loop the sorted list and put it into a new insertion order Map LinkedHashMap
        Map<String, Integer> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

}
