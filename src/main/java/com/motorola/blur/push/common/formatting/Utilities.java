/*
 * Shared constants and lookups for the status JSON format: the UTF-8 encoding name, the short JSON
 * keys read by both JSONStatusFormatter and JSONStatusParser, and conversions between provider
 * names and numeric ids and between Action values and integer codes.
 */
package com.motorola.blur.push.common.formatting;

import com.motorola.blur.service.apps.status.protocol.StatusProtocol;

public class Utilities {
	// Default encoding
	public static final String ENCODING = "utf-8";
	
	// JSON tokens
	public static final String PROVIDER_ID_TOKEN = "p";
	public static final String FRIEND_ID_TOKEN = "f";
	public static final String STATUS_TOKEN = "s";
	public static final String MOOD_TOKEN = "m";
	
	public static final String ME_FLAG_TOKEN = "me";
	public static final String SYNC_ANCHOR_TOKEN = "c";
	public static final String ACTION_TOKEN = "a";
	public static final String TIMESTAMP_TOKEN = "t";
	public static final String MESSAGE_TOKEN = "b";
	public static final String PROVIDER_PARAMS_TOKEN = "pp";
	public static final String STATUS_ID_TOKEN = "si";
	public static final String DISABLED_REACTIONS_TOKEN = "dr";
	public static final String OTHER_DATA_TOKEN = "od";
	
	public static final String MOOD_ID_TOKEN = "i";
	public static final String MOOD_DESC_TOKEN = "d";
	public static final String MOOD_PIC_NAME_TOKEN = "n";
	public static final String MOOD_PIC_URL_TOKEN = "u";
	
	
	// Unknown providers map to facebook (1)
	public static short getIdFromProvider(String provider) {
		short pid = 1;
		if (provider != null) {
			// Matching ignores case, e.g. "Twitter" gives 3, while null or any other name keeps 1.
			if (provider.toLowerCase().equals("myspace")) {
				pid = 2;
			} else if (provider.toLowerCase().equals("twitter")) {
				pid = 3;
			}
		}
		return pid;
	}

	public static String getProviderFromId(short id) {
		String s;
		// Any id outside 1 to 3 also gives facebook, so an unknown name round-trips to facebook.
		switch (id) {
			case 1:
				s = "facebook";
			    break;
			case 2:
				s = "myspace";
			    break;
			case 3:
				s = "twitter";
			    break;
			default:
			    s = "facebook";
			    break;
		}
		return s;
	}

	public static int getActionId(StatusProtocol.Action action) {
		int id;
		// null maps to -1, the code getAction turns back into null.
		if (action == null) {
			id = -1;
		} else {
			switch (action) {
				case CLEAR:
					id = 0;
					break;
				case UPDATE:
					id = 1;
					break;
				default:
					throw new RuntimeException("Error unknown action: " + action);
			}
		}
		return id;
	}
	
	public static StatusProtocol.Action getAction(int actionId) {
		StatusProtocol.Action action;
		switch (actionId) {
			case 0:
				action = StatusProtocol.Action.CLEAR;
				break;
			case 1:
				action = StatusProtocol.Action.UPDATE;
				break;
			// Every other code, including -1, gives null so callers leave the action unset.
			default:
				action = null;
				break;
		}
		return action;
	}

}
