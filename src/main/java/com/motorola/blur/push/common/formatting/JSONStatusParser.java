/*
 * Rebuilds a StatusAndMood protocol buffer from JSON in the layout JSONStatusFormatter writes.
 * Provider and friend ids are set when present; the status starts from its decoded Base64
 * remainder, if any, with the mapped JSON fields laid over it, while the mood is built from its
 * JSON fields alone. Absent fields stay unset, except each timestamp, which is set whenever its
 * status or mood is present and defaults to 0. JSON, encoding and protocol buffer errors are
 * rethrown as ParsingException.
 */
package com.motorola.blur.push.common.formatting;

import static com.motorola.blur.push.common.formatting.Utilities.*;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.apps.status.protocol.StatusProtocol;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONStatusParser implements Parser<StatusProtocol.StatusAndMood> {
	@Override
	public StatusProtocol.StatusAndMood parse(String data) throws ParsingException {
		try {		
			JSONObject json = new JSONObject(data);
			
			// Parse constant data. Same for Status and Mood.
			int providerId = json.optInt(PROVIDER_ID_TOKEN, -1);
			String friendId = json.optString(FRIEND_ID_TOKEN, null);
			StatusProtocol.StatusAndMood.Builder builder = StatusProtocol.StatusAndMood.newBuilder();
			
			// A missing provider id reads as -1 and is skipped, so no negative id is copied.
			if (providerId >= 0) {
				builder.setProviderId(providerId);
			}
			
			if (friendId != null) {
				builder.setFriendId(friendId);
			}
			
			// Parse "status" part
			if (json.has(STATUS_TOKEN)) {
				
				// getJSONObject throws if the status value is not an object, which ends as a
				// ParsingException.
				JSONObject jsonStatus = json.getJSONObject(STATUS_TOKEN);
				
				String syncAnchor = jsonStatus.optString(SYNC_ANCHOR_TOKEN, null);
				// An absent or unknown action id gives null from getAction, leaving the action
				// unset.
				int actionId = jsonStatus.optInt(ACTION_TOKEN, -1);
				StatusProtocol.Action action = Utilities.getAction(actionId);
				long timestamp = jsonStatus.optLong(TIMESTAMP_TOKEN, 0);
				String message = jsonStatus.optString(MESSAGE_TOKEN, null);
				String params = jsonStatus.optString(PROVIDER_PARAMS_TOKEN, null);
				// has() is checked first because optBoolean would supply false, which could not be
				// told apart from an explicit false; getBoolean throws for a value it cannot read
				// as a boolean.
				Boolean me = jsonStatus.has(ME_FLAG_TOKEN) ? jsonStatus.getBoolean(ME_FLAG_TOKEN) : null; // Don't set default value.
				String statusId = jsonStatus.optString(STATUS_ID_TOKEN, null);
				String disabledReactions = jsonStatus.optString(DISABLED_REACTIONS_TOKEN, null);
				
				String otherData = jsonStatus.optString(OTHER_DATA_TOKEN, null);
				
				StatusProtocol.Status.Builder statusBuilder = StatusProtocol.Status.newBuilder();
				
				if (otherData != null) {
					// Get the saved data and decode it.
					byte[] od = Base64.decodeBase64(otherData.getBytes(ENCODING));
					// Starting from the decoded status keeps the fields stored only in other-data;
					// JSON fields set below replace the same fields in it.
					statusBuilder = StatusProtocol.Status.newBuilder(StatusProtocol.Status.parseFrom(od));
				}
				// Set unconditionally, replacing the 0 the formatter left in other-data, and
				// giving 0 when the JSON has no timestamp.
				statusBuilder.setTimestamp(timestamp);
				
				if (me != null) statusBuilder.setIsMe(me);
				if (syncAnchor != null) statusBuilder.setSyncAnchor(syncAnchor);
				if (action != null) statusBuilder.setAction(action);
				if (message != null) statusBuilder.setMessage(message);
				if (params != null) statusBuilder.setProviderParams(params);
				if (statusId != null) statusBuilder.setStatusId(statusId);
				if (disabledReactions != null) statusBuilder.setDisabledReactions(disabledReactions);
				
				
				builder.setStatus(statusBuilder);
				
			}
			
			// Parse "mood" part
			if (json.has(MOOD_TOKEN)) {
				
				JSONObject jsonMood = json.getJSONObject(MOOD_TOKEN);
				Boolean me = jsonMood.has(ME_FLAG_TOKEN) ? jsonMood.getBoolean(ME_FLAG_TOKEN) : null; // Don't set default value.
				String syncAnchor = jsonMood.optString(SYNC_ANCHOR_TOKEN, null);
				int actionId = jsonMood.optInt(ACTION_TOKEN, -1);
				StatusProtocol.Action action = Utilities.getAction(actionId);
				long timestamp = jsonMood.optLong(TIMESTAMP_TOKEN, 0);
				// -1 when absent; only ids of 0 or more are set, so a negative id in the JSON is
				// dropped.
				int moodId = jsonMood.optInt(MOOD_ID_TOKEN, -1);
				String moodDesc = jsonMood.optString(MOOD_DESC_TOKEN, null);
				String moodPicName = jsonMood.optString(MOOD_PIC_NAME_TOKEN, null);
				String moodPicUrl = jsonMood.optString(MOOD_PIC_URL_TOKEN, null);
				
				
				StatusProtocol.Mood.Builder moodBuilder = StatusProtocol.Mood.newBuilder();
				moodBuilder.setTimestamp(timestamp);
				
				if (me != null) moodBuilder.setIsMe(me);
				if (syncAnchor != null) moodBuilder.setSyncAnchor(syncAnchor);
				if (action != null) moodBuilder.setAction(action);
				if (moodId >= 0) moodBuilder.setId(moodId);
				if (moodDesc != null) moodBuilder.setDescription(moodDesc);
				if (moodPicName != null) moodBuilder.setPictureName(moodPicName);
				if (moodPicUrl != null) moodBuilder.setPictureURL(moodPicUrl);
				
				
				builder.setMood(moodBuilder);
				
			}
			
			return builder.build();
			
		} catch (JSONException e) {
			e.printStackTrace();
			throw new ParsingException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ParsingException(e);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
			throw new ParsingException(e);
		}
	}

}
