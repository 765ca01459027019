/*
 * Declares an empty, final Nutrients type with no fields or behaviour.
 */
package com.prirovo.healthcare.FoodSearchAPI.SearchResult;

public final class Nutrients {}
