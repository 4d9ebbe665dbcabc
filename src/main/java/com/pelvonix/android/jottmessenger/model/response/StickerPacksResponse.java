/*
 * Pairs a base string with a list of StickerPack objects.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.StickerPack;

import java.util.List;

public class StickerPacksResponse {

    public String base;
    public List<StickerPack> packs;
}
