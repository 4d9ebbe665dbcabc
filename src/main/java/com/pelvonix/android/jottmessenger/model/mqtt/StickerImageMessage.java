/*
 * Type 19 image message that also names a sticker pack and a sticker.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class StickerImageMessage extends ImageMessage {
	public String packId;

	public String stickerId;

	@Override
	public int getType() {
		return 19;
	}
}
