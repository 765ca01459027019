/*
 * Holds a food prediction result and carries it between Android components as a Parcel, since
 * PredictionResponse extends Parcelable. The top-level object keeps amount maps from the name
 * match and from the ingredients, plus nested records for the matched food, the similar foods and
 * the ingredient matching. Each nested type writes and reads its fields in one fixed order. Map
 * amounts are tied to a serving size: updateServingSize rescales the top-level maps and every
 * similar food's map together, while setServingSize only changes the recorded size.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class Prediction implements PredictionResponse {
	/**
	 * Starting serving size for Prediction and SimilarFoods; the first rescale uses it as the old
	 * size unless setServingSize replaced it.
	 */
	public static final int DEFAULT_SERVING_SIZE = 100;

	private int serving_size = DEFAULT_SERVING_SIZE;
	public SimilarFoods[] similar_foods_by_name;
	public FoodDetail food_details;
	/**
	 * Array of maps, each rescaled in place by updateServingSize.
	 */
	public Map<String, Float>[] fodmap_contents_by_name;
	public Map<String, Float> fodmap_contents_by_ingredients;
	public IngredientDetails ingredients_details;

	public Prediction(FoodDetail fd, SimilarFoods[] sfs, Map<String, Float>[] fcs, IngredientDetails ids, Map<String, Float> fmci) {
		this.food_details = fd;
		this.similar_foods_by_name = sfs;
		this.fodmap_contents_by_name = fcs;
		this.ingredients_details = ids;
		this.fodmap_contents_by_ingredients = fmci;
	}

	public int getServingSize() {
		return serving_size;
	}

	/**
	 * Records a new size without changing any amount, for when the maps already match it. It also
	 * copies the size into every similar food so their later rescales start from the same base.
	 * similar_foods_by_name must be non-null here.
	 */
	public void setServingSize(int servingSize) {
		this.serving_size = servingSize;

		for (Prediction.SimilarFoods sf : this.similar_foods_by_name) {
			sf.setServingSize(servingSize);
		}
	}

	/**
	 * Rescales every amount from the current size to newServingSize. For example, with size 100
	 * and a new size of 250 the multiplier is 2.5, so 4.0 becomes 10.0. It returns early when the
	 * size is unchanged.
	 */
	public void updateServingSize(int newServingSize) {
		if (newServingSize == serving_size) return;

		//update the serving size of the constituent components
		for (SimilarFoods sf : this.similar_foods_by_name) {
			// Each similar food computes its own multiplier from its own serving_size, not from
			// this object's.
			sf.updateServingSize(newServingSize);
		}

		// The cast comes before the division so 250/100 gives 2.5 rather than integer 2.
		float multiplier = (float)newServingSize / serving_size;
		for (Map<String, Float> fodmap_contents : this.fodmap_contents_by_name) {
			for (String key : fodmap_contents.keySet()) {
				// A put on a key that is already present only replaces the value, so writing while
				// iterating keySet does not trip HashMap's concurrent-modification check.
				fodmap_contents.put(key, fodmap_contents.get(key) * multiplier);
			}
		}
		for (String key : this.fodmap_contents_by_ingredients.keySet()) {
			fodmap_contents_by_ingredients.put(key, fodmap_contents_by_ingredients.get(key) * multiplier);
		}

		// Updated last because the multiplier above needs the old size.
		serving_size = newServingSize;
	}

	/**
	 * Plain holder around one Prediction; it is not parcelable itself.
	 */
	public static class PredictionWrapper {
		public Prediction prediction;

		public PredictionWrapper(Prediction p) {
			this.prediction = p;
		}
	}

	public static final Creator<Prediction> CREATOR = new Creator<Prediction>() {
		@Override
		public Prediction createFromParcel(Parcel in) {
			// Rebuilds through the Parcel constructor below.
			return new Prediction(in);
		}

		@Override
		public Prediction[] newArray(int size) {
			return new Prediction[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel is read positionally, so this write order must match Prediction(Parcel)
		// exactly.
		dest.writeParcelable(food_details, flags);
		dest.writeParcelableArray(similar_foods_by_name, flags);
		dest.writeArray(fodmap_contents_by_name);
		dest.writeParcelable(this.ingredients_details, flags);

		// The map is written as a count followed by key and value pairs; an empty map writes only
		// 0.
		dest.writeInt(this.fodmap_contents_by_ingredients.size());
		for (String key : this.fodmap_contents_by_ingredients.keySet()) {
			dest.writeString(key);
			dest.writeFloat(this.fodmap_contents_by_ingredients.get(key));
		}

		// Written last so a restored object keeps the size its amounts were scaled to.
		dest.writeInt(this.serving_size);
	}

	@SuppressWarnings("unchecked")
	public Prediction(Parcel in) {
		food_details = in.readParcelable(FoodDetail.class.getClassLoader());
		Parcelable[] sfArr = in.readParcelableArray(SimilarFoods.class.getClassLoader());
		// readParcelableArray returns Parcelable[], which cannot be cast to SimilarFoods[];
		// Arrays.copyOf builds an array of the right runtime type, and null stays null.
		similar_foods_by_name = sfArr == null ? null : Arrays.copyOf(sfArr, sfArr.length, SimilarFoods[].class);
		Object[] fcArr = in.readArray(Map.class.getClassLoader());
		// Same conversion for the map array; the elements come back as plain Map objects, hence
		// the unchecked suppression.
		fodmap_contents_by_name = fcArr == null ? null : Arrays.copyOf(fcArr, fcArr.length, Map[].class);
		ingredients_details = in.readParcelable(IngredientDetails.class.getClassLoader());

		// Reads the count-prefixed pairs into a new HashMap, so a count of 0 gives an empty map
		// rather than null.
		int cnt = in.readInt();
		this.fodmap_contents_by_ingredients = new HashMap<>();
		for (int i = 0; i < cnt; i++) {
			String key = in.readString();
			float value = in.readFloat();
			this.fodmap_contents_by_ingredients.put(key, value);
		}

		serving_size = in.readInt();
	}


	/**
	 * Wraps a date string so it can be parcelled as a single string field.
	 */
	public static class DateTimeWrapper implements Parcelable {
		public String date;

		public DateTimeWrapper(String date) {
			this.date = date;
		}

		public static final Creator<DateTimeWrapper> CREATOR = new Creator<DateTimeWrapper>() {
			@Override
			public DateTimeWrapper createFromParcel(Parcel in) {
				return new DateTimeWrapper(in);
			}

			@Override
			public DateTimeWrapper[] newArray(int size) {
				return new DateTimeWrapper[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(date);
		}

		public DateTimeWrapper(Parcel in) {
			date = in.readString();
		}
	}

	/**
	 * Ingredient-match summary written as two ints, a float, the nested description and a string
	 * array, and read back in that same order.
	 */
	public static class IngredientDetails implements Parcelable {
		public int total_ingredients;
		public int matched_ingredients;
		public float weighted_confidence;
		public MatchedIngredientsDesc matched_ingredients_full_desc;
		public String[] unmatched_ingredients;

		public IngredientDetails(int ti, int mi, float wc, MatchedIngredientsDesc mif, String[] uf) {
			this.total_ingredients = ti;
			this.matched_ingredients = mi;
			this.weighted_confidence = wc;
			this.matched_ingredients_full_desc = mif;
			this.unmatched_ingredients = uf;
		}

		/**
		 * Two string arrays parcelled in order; createStringArray gives null back for an array
		 * that was written as null.
		 */
		public static class MatchedIngredientsDesc implements Parcelable {
			public String[] query_ingredients;
			public String[] matched_ingredients;

			public MatchedIngredientsDesc(String[] qi, String[] mi) {
				query_ingredients = qi;
				matched_ingredients = mi;
			}

			public static final Creator<MatchedIngredientsDesc> CREATOR = new Creator<MatchedIngredientsDesc>() {
				@Override
				public MatchedIngredientsDesc createFromParcel(Parcel in) {
					return new MatchedIngredientsDesc(in);
				}

				@Override
				public MatchedIngredientsDesc[] newArray(int size) {
					return new MatchedIngredientsDesc[size];
				}
			};

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeStringArray(query_ingredients);
				dest.writeStringArray(matched_ingredients);
			}

			public MatchedIngredientsDesc(Parcel in) {
				query_ingredients = in.createStringArray();
				matched_ingredients = in.createStringArray();
			}
		}

		public static final Creator<IngredientDetails> CREATOR = new Creator<IngredientDetails>() {
			@Override
			public IngredientDetails createFromParcel(Parcel in) {
				return new IngredientDetails(in);
			}

			@Override
			public IngredientDetails[] newArray(int size) {
				return new IngredientDetails[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(this.total_ingredients);
			dest.writeInt(this.matched_ingredients);
			dest.writeFloat(this.weighted_confidence);
			dest.writeParcelable(this.matched_ingredients_full_desc, flags);
			dest.writeStringArray(this.unmatched_ingredients);
		}

		public IngredientDetails(Parcel in) {
			this.total_ingredients = in.readInt();
			this.matched_ingredients = in.readInt();
			this.weighted_confidence = in.readFloat();
			this.matched_ingredients_full_desc = in.readParcelable(MatchedIngredientsDesc.class.getClassLoader());
			this.unmatched_ingredients = in.createStringArray();
		}
	}

	/**
	 * Three strings, written and read in the same order.
	 */
	public static class FoodDetail implements Parcelable {
		public String upc;
		public String branded_food_name;
		public String data_source;

		public FoodDetail(String u, String bfn, String ds) {
			this.upc = u;
			this.branded_food_name = bfn;
			this.data_source = ds;
		}

		public static final Creator<FoodDetail> CREATOR = new Creator<FoodDetail>() {
			@Override
			public FoodDetail createFromParcel(Parcel in) {
				return new FoodDetail(in);
			}

			@Override
			public FoodDetail[] newArray(int size) {
				return new FoodDetail[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.upc);
			dest.writeString(this.branded_food_name);
			dest.writeString(this.data_source);
		}

		public FoodDetail(Parcel in) {
			this.upc = in.readString();
			this.branded_food_name = in.readString();
			this.data_source = in.readString();
		}
	}

	/**
	 * One similar food with its own amounts map and serving size, so it can be rescaled alone or
	 * through Prediction.
	 */
	public static class SimilarFoods implements Parcelable {
		private int serving_size = DEFAULT_SERVING_SIZE;

		public String food_desc;
		public long[] fid;
		public float confidence;
		public DateTimeWrapper combo_created_on;
		public Map<String, Float> fodmap_contents;

		public SimilarFoods(String fd, long[] f, float c, DateTimeWrapper co, Map<String, Float> fc) {
			this.food_desc = fd;
			this.fid = f;
			this.confidence = c;
			this.combo_created_on = co;
			this.fodmap_contents = fc;
		}

		/**
		 * Changes the base size without touching any amount.
		 */
		public void setServingSize(int servingSize) {
			this.serving_size = servingSize;
		}

		/**
		 * Same rescaling as Prediction.updateServingSize, for this map only. For example, going
		 * from 100 to 50 halves each amount.
		 */
		public void updateServingSize(int newServingSize) {
			if (newServingSize == this.serving_size) return;

			float multiplier = (float)newServingSize / this.serving_size;
			for (String key : this.fodmap_contents.keySet()) {
				fodmap_contents.put(key, fodmap_contents.get(key) * multiplier);
			}

			this.serving_size = newServingSize;
		}

		public SimilarFoods(Parcel in) {
			food_desc = in.readString();
			fid = in.createLongArray();
			confidence = in.readFloat();
			combo_created_on = in.readParcelable(DateTimeWrapper.class.getClassLoader());

			// The map arrives as a count and then key and value pairs, mirroring writeToParcel.
			int cnt = in.readInt();
			fodmap_contents = new HashMap<>();
			for (int i = 0; i < cnt; i++) {
				String key = in.readString();
				float value = in.readFloat();
				fodmap_contents.put(key, value);
			}

			this.serving_size = in.readInt();
		}

		public static final Creator<SimilarFoods> CREATOR = new Creator<SimilarFoods>() {
			@Override
			public SimilarFoods createFromParcel(Parcel in) {
				return new SimilarFoods(in);
			}

			@Override
			public SimilarFoods[] newArray(int size) {
				return new SimilarFoods[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The field order must match SimilarFoods(Parcel), with serving_size last.
			dest.writeString(food_desc);
			dest.writeLongArray(fid);
			dest.writeFloat(confidence);
			dest.writeParcelable(this.combo_created_on, flags);

			dest.writeInt(this.fodmap_contents.size());
			for (String key : this.fodmap_contents.keySet()) {
				dest.writeString(key);
				dest.writeFloat(this.fodmap_contents.get(key));
			}

			dest.writeInt(this.serving_size);
		}
	}
}
