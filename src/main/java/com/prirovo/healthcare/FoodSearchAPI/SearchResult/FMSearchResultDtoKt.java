package com.prirovo.healthcare.FoodSearchAPI.SearchResult;

import oe.m_2;

public final class FMSearchResultDtoKt {
    /**
     * Converts a search dto into the result type the callers use.
     */
    public static final FMSearchResult toFMSearchResult(FMSearchResultDto dto) {
        m_2.h(dto, "<this>");
        return new FMSearchResult(dto.getFoods());
    }
}
