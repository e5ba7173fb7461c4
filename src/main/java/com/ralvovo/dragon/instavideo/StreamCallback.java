package com.ralvovo.dragon.instavideo;

import net.majorkernelpanic.streaming.Streamer;
import sdk.client.core.ShareManager;

/** Hands each encoded video packet of the phone camera to every viewer of the share. */
public class StreamCallback implements Streamer.PacketListener {
	private final ParticipantList participantList;

	public StreamCallback(ParticipantList participantList) {
		this.participantList = participantList;
	}

	@Override
	public void onPacket(byte[] packet, int length, long timestamp) {
		for (String id : participantList.getParticipants()) {
			ShareManager.getInstance().sendMedia(id, false, packet, length);
		}
	}
}
