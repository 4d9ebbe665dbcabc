/*
 * Holds a list of SocialItemData entries under profileManifest.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.SocialItemData;

import java.util.List;

public class profileManifestResponse {
    public List<SocialItemData> profileManifest;
}
