/*
 * Retrofit interface for a GET food search whose fixed query string limits results to 25 branded
 * items, with the user's text added as the query parameter.
 */
package com.prirovo.healthcare.FoodSearchAPI;

import com.prirovo.healthcare.FoodSearchAPI.SearchResult.USDASearchResultDto;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface USDAFoodSearchAPI {

    @GET("v1/foods/search?api_key=USDA_API_KEY_PLACEHOLDER&pageSize=25&dataType=Branded")
    Call<USDASearchResultDto> getSearchByQuery(@Query("query") String searchQuery);
}
