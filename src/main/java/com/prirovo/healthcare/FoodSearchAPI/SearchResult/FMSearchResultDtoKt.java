/*
 * Converts a non-null FMSearchResultDto into an FMSearchResult by passing its foods list to the
 * constructor.
 */
package com.prirovo.healthcare.FoodSearchAPI.SearchResult;

import kotlin.jvm.internal.Intrinsics;

public final class FMSearchResultDtoKt {
    public static final FMSearchResult toFMSearchResult(FMSearchResultDto dto) {
        Intrinsics.checkNotNullParameter(dto, "<this>");
        return new FMSearchResult(dto.getFoods());
    }
}
