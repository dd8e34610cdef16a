/*
 * Collects push data actions for one account and one device, keeps only the newest action per app,
 * data type and key, and turns them into a JSON object keyed by app id, then data type, each
 * holding an array of entries. Every action must go through add before build is called. add
 * records each sequence id in sequenceIds and the surviving actions in actions, and _build uses
 * both to fill each entry's "q" start id and "k" acknowledged count. build returns null when
 * nothing, or nothing but deletes, was added, and wraps any failure in FormattingException.
 */
package com.motorola.blur.push.impl;

import com.motorola.blur.push.FormatBuilder;
import com.motorola.blur.service.push.protocol.PushProtocol._PushData;
import com.motorola.blur.service.push.protocol.PushProtocol._PushDataAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataFormatBuilder implements FormatBuilder<JSONObject> {
    /**
     * Every sequence id passed to add, including those of actions later superseded or dropped, so
     * that the ack ranges in _build cover them too.
     */
    private ArrayList<Integer> sequenceIds;
    /**
     * Newest action per composite key, as built in add; all stored actions share one account id
     * and one device id.
     */
    private HashMap<String, _PushDataAction> actions;

    /**
     * Thrown by add when an action's account id differs from the one the builder already holds.
     */
    public class IncorrectAccountException extends RuntimeException {
        private static final long serialVersionUID = 674324925834602488L;

        public IncorrectAccountException() {
        }

        public IncorrectAccountException(String message, Throwable cause) {
            super(message, cause);
        }

        public IncorrectAccountException(String message) {
            super(message);
        }

        public IncorrectAccountException(Throwable cause) {
            super(cause);
        }
    }

    public class IncorrectDeviceException extends RuntimeException {
        private static final long serialVersionUID = 4604128702649511849L;

        public IncorrectDeviceException() {
        }

        public IncorrectDeviceException(String message, Throwable cause) {
            super(message, cause);
        }

        public IncorrectDeviceException(String message) {
            super(message);
        }

        public IncorrectDeviceException(Throwable cause) {
            super(cause);
        }
    }

    public PushDataFormatBuilder() {
        sequenceIds = new ArrayList<Integer>();
        actions = new HashMap<String, _PushDataAction>();
    }

    public void add(_PushDataAction action) {
        // Every stored action was checked against the first one added, so comparing with any
        // single stored action is enough; the very first add always passes.
        if (actions.size() > 0) {
            _PushDataAction firstAction = actions.values().iterator().next();

            if (firstAction.getAccountId() != action.getAccountId()) {
                throw new IncorrectAccountException("Account id " + action.getAccountId() + " is invalid for this builder.  This builder has already been initialized with account id " + firstAction.getAccountId() + ".");
            }

            if (firstAction.getDeviceId() != action.getDeviceId()) {
                throw new IncorrectDeviceException("Device id " + action.getDeviceId() + " is invalid for this builder.  This builder has already been initialized with device id " + firstAction.getDeviceId() + ".");
            }
        }

        _PushData data = action.getData();

        // The composite key is appId.dataType, plus .key when a key is set, so app "a", type "t"
        // and key "k" give "a.t.k".
        StringBuilder skey = new StringBuilder(data.getAppId());
        skey.append(".");
        skey.append(data.getDataType());

        if (action.getKey() != null) {
            skey.append(".");
            skey.append(action.getKey());
        }

        String key = skey.toString();

        // Recorded before the newest-wins check, so this id still counts even if the action itself
        // is discarded.
        sequenceIds.add(data.getSequenceId());

        _PushDataAction existingAction = actions.get(key);

        // On an equal sequence id the action already stored is kept.
        if (existingAction == null) {
            actions.put(key, action);
        } else if (existingAction.getData().getSequenceId() < data.getSequenceId()) {
            // The newer action replaces the older one (0 = add/update, anything else deletes). A
            // delete stays as the newest action for its key, so an older update that comes after
            // it is dropped; _build leaves deletes out of the data.
            actions.put(key, action);
        }
    }

    public JSONObject build() throws FormattingException {
        try {
            JSONObject json = _build();

            // An empty object means every surviving action was a delete; callers get null in that
            // case as well as when nothing was added.
            if (json != null && json.length() != 0) {
                return json;
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new FormattingException(e);
        }
    }

    private JSONObject _build() throws JSONException {
        if (sequenceIds.size() == 0) {
            return null;
        }

        // Sorting is needed for the run check below and for reading the smallest and largest ids
        // by index.
        Collections.sort(sequenceIds);

        // Starting one below the smallest id lets the first element pass. Any skipped or repeated
        // id, such as 4,5,7 or 4,4,5, sets lastSeqId to -1 and ends the scan.
        int lastSeqId = sequenceIds.get(0).intValue() - 1;

        for (Integer seqId : sequenceIds) {
            if (lastSeqId + 1 != seqId.intValue()) {
                lastSeqId = -1;
                break;
            }

            lastSeqId = seqId.intValue();
        }

        boolean gapExists = lastSeqId < 0;

        JSONObject json = new JSONObject();

        LinkedList<_PushDataAction> actionList = new LinkedList<_PushDataAction>(actions.values());

        // Entries are written in ascending sequence order, so each one's range follows on from the
        // one before.
        Collections.sort(actionList, new Comparator<_PushDataAction>() {
            public int compare(_PushDataAction o1, _PushDataAction o2) {
                int seq1 = o1.getData().getSequenceId();
                int seq2 = o2.getData().getSequenceId();

                return seq1 > seq2 ? 1 : (seq1 < seq2 ? -1 : 0);
            }
        });

        // Drops any deletes at the end of the list before entering the loop
        // so that the sequence numbers will be handled correctly.
        while (actionList.size() > 0 && actionList.peekLast().getAction() == 1) {
            actionList.removeLast();
        }

        int nextSequenceId = sequenceIds.get(0).intValue();
        int deleteCount = 0;

        while (actionList.size() > 0) {
            _PushDataAction action = actionList.pop();
            _PushData data = action.getData();

            if (action.getAction() == 1) {
                deleteCount++;
                continue;
            }

            int sequenceId = data.getSequenceId();
            // Without a gap, ackCount is the number of ids between the next unreported id and this
            // one, which covers superseded actions and skipped deletes; with a gap, every entry
            // gets 0.
            int ackCount = gapExists ? 0 : sequenceId - nextSequenceId;

            JSONObject jsonApp = json.optJSONObject(data.getAppId());

            if (jsonApp == null) {
                jsonApp = new JSONObject();
                json.put(data.getAppId(), jsonApp);
            }

            JSONArray jsonarrDataType = jsonApp.optJSONArray(data.getDataType());

            if (jsonarrDataType == null) {
                jsonarrDataType = new JSONArray();
                jsonApp.put(data.getDataType(), jsonarrDataType);
            }

            JSONObject jsonData = new JSONObject();

            // The last entry stretches to the largest recorded id, so the ids of trailing deletes
            // are acknowledged too. For example, ids 5,6,7,8 with updates kept at 6 and 8 give
            // q=5,k=1 and then q=7,k=1.
            if (actionList.size() == 0) {
                // With a gap, the earlier entries get q values counting up by one from the
                // smallest id and the last one gets the largest id. For example, ids 3,5,9 with
                // three kept updates give q=3, q=4 and q=9.
                if (gapExists) {
                    nextSequenceId = sequenceIds.get(sequenceIds.size() - 1).intValue();
                } else {
                    ackCount = (sequenceIds.get(sequenceIds.size() - 1).intValue()) - nextSequenceId;
                }
            }

            jsonData.put("q", nextSequenceId);

            // k is left out when it is zero.
            if (ackCount > 0) {
                jsonData.put("k", ackCount);
            }

            if (data.getData() != null) {
                jsonData.put("d", data.getData());
            }

            jsonarrDataType.put(jsonData);

            // Moves past this entry's own id and the ids it acknowledged.
            nextSequenceId += ackCount + 1;
        }

        return json;
    }
}
