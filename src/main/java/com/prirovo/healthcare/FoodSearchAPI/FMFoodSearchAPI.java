/*
 * Retrofit interface that posts form-encoded requests to the same get_branded_foods.php endpoint,
 * either with a text query and paging or with an EAN code. Both calls send the user's email and
 * password as form fields and parse the reply into a list of FMFood.
 */
package com.prirovo.healthcare.FoodSearchAPI;

import com.prirovo.healthcare.FoodSearchAPI.SearchResult.FMFood;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface FMFoodSearchAPI {
    @FormUrlEncoded
    @POST("get_branded_foods.php")
    Call<List<FMFood>> getSearchByQuery(@Field("user_password") String password, @Field("user_email") String email, @Field("query") String query, @Field("page_size") int page_size, @Field("page_number") int page_number);

    @FormUrlEncoded
    @POST("get_branded_foods.php")
    Call<List<FMFood>> getSearchByEan(@Field("user_password") String password, @Field("user_email") String email, @Field("ean") String query);
}
