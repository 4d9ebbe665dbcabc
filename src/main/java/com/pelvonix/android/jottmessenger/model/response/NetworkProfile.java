/*
 * Pairs a user id with that user's list of NetworkProfileMediaData items.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.NetworkProfileMediaData;

import java.util.List;

public class NetworkProfile {

   public List<NetworkProfileMediaData> media;
   public String userId;

}
