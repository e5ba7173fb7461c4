package com.ralvovo.dragon.instavideo;

import java.util.ArrayList;

/** The viewers the shared video goes to; set on the UI thread, read by the encoder. */
public class ParticipantList {
	private volatile ArrayList<String> participants = new ArrayList<String>();

	public void setParticipants(ArrayList<String> ids) {
		participants = ids == null ? new ArrayList<String>() : new ArrayList<String>(ids);
	}

	public ArrayList<String> getParticipants() {
		return participants;
	}
}
