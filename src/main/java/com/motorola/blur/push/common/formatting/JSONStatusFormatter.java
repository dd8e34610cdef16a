/*
 * Converts a StatusAndMood protocol buffer into a compact JSON string using the short keys from
 * Utilities. Provider and friend ids sit at the top level, while the status and the mood each
 * become a nested object holding only the fields that are set. Status fields with no JSON key are
 * kept by clearing the mapped fields on a copy of the status, serializing what remains and storing
 * it as Base64 under the other-data key, which JSONStatusParser decodes back. JSON and encoding
 * errors are rethrown as FormattingException.
 */
package com.motorola.blur.push.common.formatting;

import static com.motorola.blur.push.common.formatting.Utilities.*;

import com.motorola.blur.service.apps.status.protocol.StatusProtocol;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONStatusFormatter implements Formatter<StatusProtocol.StatusAndMood> {
	@Override
	public String format(StatusProtocol.StatusAndMood statusAndMood) throws FormattingException {
		JSONObject json = new JSONObject();
		
		try {
			// Format constant data. Same for Status and Mood.
			if (statusAndMood.hasProviderId()) 
				json.put(PROVIDER_ID_TOKEN, statusAndMood.getProviderId());
			
			if (statusAndMood.hasFriendId()) 
				json.put(FRIEND_ID_TOKEN, statusAndMood.getFriendId());
			
			// Format "status" part
			if (statusAndMood.hasStatus()) {
				
				JSONObject jsonStatus = new JSONObject();
				// The nested object is attached before it is filled; the parent holds the
				// reference, so later puts still appear in the output.
				json.put(STATUS_TOKEN, jsonStatus);
				
				StatusProtocol.Status status = statusAndMood.getStatus();
					
				if (status.hasIsMe())
					jsonStatus.put(ME_FLAG_TOKEN, status.getIsMe());
				
				if (status.hasSyncAnchor())
					jsonStatus.put(SYNC_ANCHOR_TOKEN, status.getSyncAnchor());
				
				if (status.hasAction()) {
					// getActionId throws a RuntimeException for any action other than CLEAR or
					// UPDATE, and that exception passes the catch blocks below.
					int actionId = Utilities.getActionId(status.getAction());
					jsonStatus.put(ACTION_TOKEN, actionId);
				}
				
				if (status.hasTimestamp()) 
					jsonStatus.put(TIMESTAMP_TOKEN, status.getTimestamp());
				
				if (status.hasMessage())
					jsonStatus.put(MESSAGE_TOKEN, status.getMessage());
					
				if (status.hasProviderParams()) 
					jsonStatus.put(PROVIDER_PARAMS_TOKEN, status.getProviderParams());
				
				if (status.hasStatusId()) 
					jsonStatus.put(STATUS_ID_TOKEN, status.getStatusId());
				
				if (status.hasDisabledReactions()) 
					jsonStatus.put(DISABLED_REACTIONS_TOKEN, status.getDisabledReactions());
				
				// Encode remaining data in Base64
				StatusProtocol.Status.Builder sb = StatusProtocol.Status.newBuilder(status);
				// Clear data already processed and saved into the json
				sb.clearIsMe();
				sb.clearSyncAnchor();
				sb.clearAction();
				// Timestamp is set to 0 rather than cleared, so it stays set in the copy; the
				// parser overwrites it with the JSON timestamp.
				sb.setTimestamp(0);
				sb.clearMessage();
				sb.clearProviderParams();
				sb.clearStatusId();
				sb.clearDisabledReactions();
				
				// The builder started from status, so every field not cleared above ends up in
				// these bytes.
				byte[] otherData = sb.build().toByteArray();
				
				// Add encoded text to json
				if ((otherData != null) && (otherData.length > 0)) {
					// Base64 output is ASCII, so reading it as UTF-8 gives the same characters.
					String b64 = new String(Base64.encodeBase64(otherData), ENCODING);
					jsonStatus.put(OTHER_DATA_TOKEN, b64);
				}
			}
			
			// Format "mood" part
			if (statusAndMood.hasMood()) {
				
				// Unlike the status, the mood gets no other-data entry, so only the fields copied
				// below reach the JSON.
				JSONObject jsonMood = new JSONObject();
				json.put(MOOD_TOKEN, jsonMood);
				
				StatusProtocol.Mood m = statusAndMood.getMood();
					
				if (m.hasIsMe())
					jsonMood.put(ME_FLAG_TOKEN, m.getIsMe());
				
				if (m.hasSyncAnchor())
					jsonMood.put(SYNC_ANCHOR_TOKEN, m.getSyncAnchor());
				
				if (m.hasAction()) {
					int actionId = Utilities.getActionId(m.getAction());
					jsonMood.put(ACTION_TOKEN, actionId);
				}
				
				if (m.hasTimestamp()) 
					jsonMood.put(TIMESTAMP_TOKEN, m.getTimestamp());
				
				if (m.hasId())
					jsonMood.put(MOOD_ID_TOKEN, m.getId());
					
				if (m.hasDescription()) 
					jsonMood.put(MOOD_DESC_TOKEN, m.getDescription());

				if (m.hasPictureName()) 
					jsonMood.put(MOOD_PIC_NAME_TOKEN, m.getPictureName());
				
				if (m.hasPictureURL()) 
					jsonMood.put(MOOD_PIC_URL_TOKEN, m.getPictureURL());
			}
			
			return json.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
			throw new FormattingException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FormattingException(e);
		}
	}
	
}
