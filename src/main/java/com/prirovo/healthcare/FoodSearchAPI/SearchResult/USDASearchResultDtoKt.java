/*
 * Converts a non-null USDASearchResultDto into a USDASearchResult carrying the same foods list; a
 * null argument throws before any conversion.
 */
package com.prirovo.healthcare.FoodSearchAPI.SearchResult;

import com.prirovo.healthcare.DataTypes.USDASearchResult;

import kotlin.jvm.internal.Intrinsics;

public final class USDASearchResultDtoKt {
    public static final USDASearchResult toUSDASearchResult(USDASearchResultDto dto) {
        Intrinsics.checkNotNullParameter(dto, "<this>");
        return new USDASearchResult(dto.getFoods());
    }
}
