/*
 * Plain record of a creation time, several id and time fields and an int flag. The -1 field
 * initializers never survive construction, since the only constructor sets every field.
 */
package com.prirovo.healthcare.DataTypes;

public class ProblemFood {
	public long created_on;
	public int fid = -1;
	public long meal_created_on = -1;
	public long combo_created_on = -1;
	public long custom_food_created_on = -1;
	public int is_problem = -1;

	public ProblemFood(long co, int fid, long mco, long cco, long cfco, int ip) {
		this.created_on = co;
		this.fid = fid;
		this.meal_created_on = mco;
		this.combo_created_on = cco;
		this.is_problem = ip;
		this.custom_food_created_on = cfco;
	}
}
