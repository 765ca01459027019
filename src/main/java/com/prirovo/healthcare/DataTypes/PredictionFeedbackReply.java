/*
 * Reply built from a Prediction plus the user's ratings and answers. FoodDetail is reused as is,
 * while the similar foods and ingredient details are copied into flat reply types that leave out
 * the amounts maps and the nested match description. Per-item boolean ratings sit beside the
 * copied data, and a feedback block carries the remaining answers.
 */
package com.prirovo.healthcare.DataTypes;

import java.util.Map;

public class PredictionFeedbackReply {
	public int uid;
	public Prediction.FoodDetail food_details;
	public SimilarFoodsByName[] similar_foods_by_name;
	public FodMapDetails fodmap_details;
	public IngredientDetailsReply ingredients_details;
	public MatchedIngredient[] matched_ingredients;
	public PredictionFeedBack feedback;
	public boolean response_from_food_scanner;

	public PredictionFeedbackReply(int uid,
	                               Prediction.FoodDetail fd,
	                               SimilarFoodsByName[] sbn,
	                               FodMapDetails fmm,
	                               IngredientDetailsReply id,
	                               MatchedIngredient[] mi,
	                               PredictionFeedBack pfb,
	                               boolean ffs) {
		this.uid = uid;
		this.food_details = fd;
		this.similar_foods_by_name = sbn;
		this.fodmap_details = fmm;
		this.ingredients_details = id;
		this.matched_ingredients = mi;
		this.feedback = pfb;
		this.response_from_food_scanner = ffs;
	}

	/**
	 * Five int fields q1 to q5 and a free comments string, set together by the constructor.
	 */
	public static class PredictionFeedBack {
		public int q1;
		public int q2;
		public int q3;
		public int q4;
		public int q5;
		public String comments;

		public PredictionFeedBack(int q1, int q2, int q3, int q4, int q5, String comments) {
			this.q1 = q1;
			this.q2 = q2;
			this.q3 = q3;
			this.q4 = q4;
			this.q5 = q5;
			this.comments = comments;
		}
	}

	/**
	 * One query ingredient paired with its matched ingredient and a boolean rating.
	 */
	public static class MatchedIngredient {
		public String query_ingredient;
		public String matched_ingredient;
		public boolean rating;

		public MatchedIngredient(String query_ingredient, String matched_ingredient, boolean rating) {
			this.query_ingredient = query_ingredient;
			this.matched_ingredient = matched_ingredient;
			this.rating = rating;
		}
	}

	public static class IngredientDetailsReply {
		public int total_ingredients;
		public int matched_ingredients;
		public float weighted_confidence;
		public String[] unmatched_ingredients;

		/**
		 * Copies from Prediction.IngredientDetails but leaves out matched_ingredients_full_desc.
		 * The unmatched array is assigned, not copied, so both objects share it.
		 */
		public IngredientDetailsReply(Prediction.IngredientDetails id) {
			this.total_ingredients = id.total_ingredients;
			this.matched_ingredients = id.matched_ingredients;
			this.weighted_confidence = id.weighted_confidence;
			this.unmatched_ingredients = id.unmatched_ingredients;
		}
	}

	/**
	 * Holds one map per source, each with its own rating flag, and the serving size stored as a
	 * plain int.
	 */
	public static class FodMapDetails {
		public Map<String, Float> fodmap_contents_by_name;
		public Map<String, Float> fodmap_contents_by_ingredients;
		public boolean rating_contents_by_name;
		public boolean rating_contents_by_ingredients;
		public int serving_size;

		public FodMapDetails(Map<String, Float> cbn, Map<String, Float> cbi, boolean rbn, boolean rbi, int ss) {
			this.fodmap_contents_by_name = cbn;
			this.fodmap_contents_by_ingredients = cbi;
			this.rating_contents_by_name = rbn;
			this.rating_contents_by_ingredients = rbi;
			this.serving_size = ss;
		}
	}

	public static class SimilarFoodsByName {
		public String food_desc;
		public long[] fid;
		public int rank;
		public boolean rating;
		public float confidence;
		public Prediction.DateTimeWrapper combo_created_on;

		/**
		 * Takes the fields of a SimilarFoods except its amounts map and serving size, and adds
		 * rank and rating. fid and combo_created_on are shared references, not copies.
		 */
		public SimilarFoodsByName(Prediction.SimilarFoods sf, int rank, boolean rating) {
			this.food_desc = sf.food_desc;
			this.fid = sf.fid;
			this.rank = rank;
			this.rating = rating;
			this.confidence = sf.confidence;
			this.combo_created_on = sf.combo_created_on;
		}
	}
}
