/*
 * Plain holder for a UPC, a uid string and a food-scanner flag.
 */
package com.prirovo.healthcare.DataTypes;

public class PredictionErrorReply {
	public String upc;
	public String uid;

	public boolean response_from_food_scanner;

	public PredictionErrorReply(String u, String uid, boolean r) {
		this.upc = u;
		this.uid = uid;
		this.response_from_food_scanner = r;
	}
}
