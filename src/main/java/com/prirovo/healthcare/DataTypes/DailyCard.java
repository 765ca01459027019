/*
 * Bundles everything shown for one day: f scores, nutrition totals, symptoms, notes, sleep and
 * stress scores, a Period and a count of poop logs.
 */
package com.prirovo.healthcare.DataTypes;

import android.util.Pair;

import app.chart.NutritionCalculator;

import java.util.LinkedHashMap;
import java.util.List;

public class DailyCard {
    public String card_title;
    public int day_offset;
    /**
     * LinkedHashMap keeps insertion order, so iterating these maps returns entries in the order
     * they were added.
     */
    public LinkedHashMap<Float, Pair<Long, Float>> f_scores;
    public LinkedHashMap<Float, NutritionCalculator.NutritionTotals> food_logs;
    public LinkedHashMap<Float, Symptom> symptom_logs;
    public List<Note> note_logs;
    public float sleep_score;
    public float stress_score;
    public Period period;
    public int poop_logs_count;

    /**
     * Stores the given map and list references as they are, so later changes by the caller show up
     * in the card.
     */
    public DailyCard(String card_title,
                     int day_offset,
                     LinkedHashMap<Float, Pair<Long, Float>> f_scores,
                     LinkedHashMap<Float, NutritionCalculator.NutritionTotals> food_logs,
                     LinkedHashMap<Float, Symptom> symptom_logs, List<Note> note_logs,
                     float sleep_score, float stress_score, Period period, int poop_logs_count){
        this.card_title = card_title;
        this.day_offset = day_offset;
        this.f_scores = f_scores;
        this.food_logs = food_logs;
        this.symptom_logs = symptom_logs;
        this.note_logs = note_logs;
        this.sleep_score = sleep_score;
        this.stress_score = stress_score;
        this.period = period;
        this.poop_logs_count = poop_logs_count;
    }
}
