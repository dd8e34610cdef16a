/*
 * Turns a JSON push message into AppData groups and checks its sequence ids against the last id
 * kept in a SequenceDataStore. The message maps app ids to objects that map data types to arrays
 * of items, each with an optional id "q", extra count "k" and payload "d". Items are grouped per
 * app id and type, and each item's id range is collected, then sorted and walked from the stored
 * id to count gaps and repeats. Each counted case calls the first registered listener once, and
 * when any range exists the highest range end is stored.
 */
package com.motorola.blur.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataParser {
	private SequenceDataStore dataStore;
	/**
	 * parse notifies only the first entry; later registrations get no calls.
	 */
	private ArrayList<OutOfSequenceListener> listeners = new ArrayList<OutOfSequenceListener>();
	
	public PushDataParser(SequenceDataStore dataStore) {
		this.dataStore = dataStore;
	}
	
	public void registerOutOfSequenceListener(OutOfSequenceListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * Wraps a raw packet: dataType stays null and pushDataList stays empty.
	 */
	public AppData createAppData(int appID, String xmpppacket) {
		return new AppData(appID, xmpppacket);
	}
	
	public ArrayList<AppData> parse(String data) throws ParsingException {
		HashMap<AppDataKey, AppData> pushData = new HashMap<AppDataKey, AppData>();
		
		// The first range is expected to start right after this id.
		int lastSequenceId = dataStore.retrieve();
		
		try {
			// Each entry holds an inclusive sequence id range {first, last}
			ArrayList<int[]> sequences = new ArrayList<int[]>();
			
			JSONObject json = new JSONObject(data);
			Iterator<String> iterApps = json.keys();
			
			while (iterApps.hasNext()) {
				String appId = iterApps.next();
				JSONObject jsonApp = json.getJSONObject(appId);
				
				Iterator<String> iterTypes = jsonApp.keys();
				
				while (iterTypes.hasNext()) {
					String dataType = iterTypes.next();
					JSONArray arrData = jsonApp.getJSONArray(dataType);
					int length = arrData.length();
					AppDataKey key = new AppDataKey(appId, dataType);
					// Process the received data one at a time
					for (int i = 0; i < length; i++) {
						JSONObject jsonData = arrData.getJSONObject(i);
						// Missing fields default to -1 for the id, 0 for the count and null for
						// the payload.
						int seqId = jsonData.optInt("q", -1);
						int ackCount = jsonData.optInt("k", 0);
						String appData = jsonData.optString("d", null);
						
						// Widening to long and capping stops the end from wrapping, e.g.
						// q=2147483640 with k=20 ends at 2147483647.
						int maxSeqId = (int) Math.min((long) seqId + ackCount, Integer.MAX_VALUE);
						
						// Save the sequence id range; an item without one (-1) has no range
						if (seqId != -1 && maxSeqId >= seqId) {
							// A negative k puts the end below the start, so such items add no
							// range.
							sequences.add(new int[] { seqId, maxSeqId });
						}
						
						// Create (if needed) and store it in the map
						if (!pushData.containsKey(key)) {
							pushData.put(key, new AppData(appId, dataType));
						}
						AppData newData = pushData.get(key);
						// Every item is returned, repeated or not; the sequence checks only drive
						// listener calls.
						newData.pushDataList.add(new PushData(seqId, appData));
					}
				}
			}
			
			// Ordered by start only; the sort is stable, so equal starts keep their input order.
			Collections.sort(sequences, new Comparator<int[]>() {
				@Override
				public int compare(int[] a, int[] b) {
					return (a[0] < b[0]) ? -1 : ((a[0] == b[0]) ? 0 : 1);
				}
			});
			
			long outOfSequenceCount = 0;
			long highestSeqId = 0;
			boolean first = true;
			for (int[] range : sequences) {
				if (first) {
					// One case if the first start is not the stored id plus one, e.g. stored 5
					// with start 8 or with start 5.
					if (lastSequenceId + 1 != range[0]) {
						outOfSequenceCount++;
					}
					highestSeqId = range[1];
					first = false;
				} else if (range[0] > highestSeqId + 1) {
					// A gap counts once however many ids are missing, e.g. highest 10 and start
					// 14.
					outOfSequenceCount++;
					highestSeqId = range[1];
				} else {
					// Ids already seen are out of sequence when repeated
					if (range[0] <= highestSeqId) {
						// Counts each repeated id: highest 10 and range {8, 12} add min(12, 10) -
						// 8 + 1 = 3; a start of 11 adds nothing.
						outOfSequenceCount += Math.min((long) range[1], highestSeqId) - range[0] + 1;
					}
					highestSeqId = Math.max(highestSeqId, range[1]);
				}
			}
			
			for (long n = 0; n < outOfSequenceCount; n++) {
				// Only the first registered listener is notified
				for (OutOfSequenceListener l : listeners) {
					l.onOutOfSequence();
					break;
				}
			}
			
			// Remember the id of last sequence handled
			if (!sequences.isEmpty()) {
				// highestSeqId is always an int range end here, so the cast keeps its value.
				dataStore.store((int) highestSeqId);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// JSON errors arise before the store is written, so the saved id is unchanged.
			throw new ParsingException(e);
		}
		
		return new ArrayList<AppData>(pushData.values());
	}

	public interface OutOfSequenceListener {
		public void onOutOfSequence();
	}
	
	public interface SequenceDataStore {
		public int retrieve();
		public void store(int sequenceId);
	}
	
	public class AppData {
		public String appId;
		public String dataType;
		public String xmppdata;
		public ArrayList<PushData> pushDataList = new ArrayList<PushData>();
		
		private AppData(int appId, String xmpppacket) {
			this.appId = Integer.toString(appId);
			this.xmppdata = xmpppacket;
		}
		
		private AppData(String appId, String dataType) {
			this.appId = appId;
			this.dataType = dataType;
			this.xmppdata = null;
		}
	}
	
	public class AppDataKey {
		private String key;
		
		private AppDataKey(String appId, String dataType) {
			key = appId +"."+dataType;
		}
		
		@Override
		public int hashCode() {
			return key.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			return o instanceof AppDataKey && key.equals(((AppDataKey) o).key);
		}
	}
	
	public class ParsingException extends Exception {
		private static final long serialVersionUID = 8891722072587611371L;
		
		public ParsingException() {
			super();
		}

		public ParsingException(String message, Throwable throwable) {
		    super(message, throwable);
		}

		public ParsingException(String message) {
		    super(message);
		}

		public ParsingException(Throwable throwable) {
		    super(throwable);
		}
	}
}
