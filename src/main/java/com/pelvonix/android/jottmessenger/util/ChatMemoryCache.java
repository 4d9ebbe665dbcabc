/*
 * Process-wide singleton map from a chat type and a user or group id to a chat id, held only in
 * memory until clear empties it.
 */
package com.pelvonix.android.jottmessenger.util;

import java.util.HashMap;

public class ChatMemoryCache {
    private HashMap<String, Long> map;
    private static ChatMemoryCache instance;
    private static final String SEPARATOR = "-";
    private ChatMemoryCache() {
        map = new HashMap<String, Long>();
    }

    public static ChatMemoryCache getInstance() {
        if (instance == null) {
            instance = new ChatMemoryCache();
        }
        return instance;
    }

    public void put(int chatType, String otherUserId, long chatId) {
        // Keys join the type and id with a dash, so put(1, "abc", 42) stores 42 under "1-abc" and
        // get(1, "abc") returns it; a missing key gives null.
        map.put(chatType + SEPARATOR + otherUserId, chatId);
    }

    public Long get(int chatType, String userOrGroupId) {
        return map.get(chatType + SEPARATOR + userOrGroupId);
    }

    public void clear() {
        map.clear();
    }
}
