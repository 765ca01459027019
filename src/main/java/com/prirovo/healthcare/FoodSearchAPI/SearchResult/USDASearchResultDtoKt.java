package com.prirovo.healthcare.FoodSearchAPI.SearchResult;

import com.prirovo.healthcare.DataTypes.USDASearchResult;

import oe.m_2;

public final class USDASearchResultDtoKt {
    /**
     * Converts a USDA search dto into the DataTypes result type.
     */
    public static final USDASearchResult toUSDASearchResult(USDASearchResultDto dto) {
        m_2.h(dto, "<this>");
        return new USDASearchResult(dto.getFoods());
    }
}
