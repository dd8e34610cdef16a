/*
 * Holds one push item's sequence id (-1 when absent) and payload (null when absent), both fixed at
 * construction.
 */
package com.motorola.blur.push;

public class PushData {
	private int sequenceId;
	private String data;
	
	public PushData(int sequenceId, String data) {
		this.sequenceId = sequenceId;
		this.data = data;
	}
	
	public int getSequenceId() {
		return this.sequenceId;
	}
	
	public String getData() {
		return this.data;
	}
}
