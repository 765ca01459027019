/*
 * Plain holder for a note's text, its creation time and the time it pertains to, for a uid.
 */
package com.prirovo.healthcare.DataTypes;

public class Note{
	public int uid;
	public long created_on;
	public long pertains_to;
	public String text;

	public Note(int uid, long created_on, long pertains_to, String text) {
		this.uid = uid;
		this.created_on = created_on;
		this.pertains_to = pertains_to;
		this.text = text;
	}
}
