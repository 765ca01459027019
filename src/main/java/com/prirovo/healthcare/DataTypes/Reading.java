/*
 * Plain record of one reading: its type and value, the seconds elapsed, and the ids and creation
 * times that place it. Three accessors return the type, value and elapsed seconds, which are also
 * public fields.
 */
package com.prirovo.healthcare.DataTypes;

public class Reading {
	public int uid;
	public long challenge_created_on;
	public long test_created_on;
	public long reading_created_on;
	public int ctid;
	public int trid;
	public float secs_elapsed;
	public int reading_type;
	public float reading_value;

	public Reading(int u, long co, long t, long r, int c, int tr, float s, int rt, float rv) {
		this.uid = u;
		this.challenge_created_on = co;
		this.test_created_on = t;
		this.reading_created_on = r;
		this.ctid = c;
		this.trid = tr;
		this.secs_elapsed = s;
		this.reading_type = rt;
		this.reading_value = rv;
	}

	public int readingType() {
		return this.reading_type;
	}

	public float readingValue() {
		return this.reading_value;
	}

	public float secsElapsed() {
		return this.secs_elapsed;
	}
}
