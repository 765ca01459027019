/*
 * Groups the shapes that JSON responses are read into: login, a generic result with inserted and
 * failed counts, food and meal catalogs, plan data, tests with metadata, correction coefficients
 * and upgrade prompt text. Each shape is a non-static inner class whose public field names serve
 * as the JSON keys under Gson's default naming. Several shapes repeat the same code, message and
 * HTTP status fields rather than sharing a base type.
 */
package com.prirovo.healthcare.DataTypes;

import java.util.HashMap;

import com.google.gson.annotations.Expose;

public class JsonResponses {

    public class LoginJSON {
        public char code;
        public String message;
        public int http_response_code;
        public String http_response_msg;
        public int user_id;
        /**
         * Boxed Boolean, so a key missing from the response leaves null rather than false; check
         * for null before unboxing.
         */
        public Boolean is_admin;
        public Boolean is_patient;
        public String user_alias;
        public String hmac;
        public long created_on;
        public HashMap<String, String> patient_info;
    }

    public class DefaultJSON {
        public char code;
        public String message;
        public int http_response_code;
        public String http_response_msg;
        public int inserted;
        public int failed;
    }

    public class FoodsJSON {

        public char code;
        public String message;
        public int http_response_code;
        public String http_response_msg;
        public int version;
        public String locale;

        /**
         * These arrays stay null when the response omits them.
         */
        public Food[] built_in_foods;
        public CustomFood[] custom_foods;
        public Combo[] combos;
        public ComboContent[] combo_contents;
        public Recipe[] recipes;
        public RecipeContent[] recipe_contents;
        public RecipeStep[] recipe_steps;
        public RecipeTag[] recipe_tags;
        public RecipeTagMap[] recipe_tag_map;

    }

    public class MealsJSON {

        public Meal[] meals;
        public MealContent[] meal_contents;
        public Combo[] combos;
        public ComboContent[] combo_contents;
        public MealLog[] meal_logs;

    }

    public class PlanJSON {
        public PlanProgress[] plan_active_days;
        public PlanState[] plan_state;
    }

    public class AllTestsJSON {

        @Expose
        public Test[] tests;

        @Expose
        public MetaData[] meta_data;

    }

    public class ABCCorrectionJSON {
        public char code;
        public String message;
        public int http_response_code;
        public String http_response_msg;
        public float z;
        public float k1;
        public float k2;
        public float k3;
        public int sensor_conv_id;
    }

    public class UpgradeJSON {

        public String dialog_title;
        public String dialog_message;
        public String upgrade_button_text;
        public String dismiss_button_text;
        /**
         * Boxed like the login flags, so an absent key gives null.
         */
        public Boolean is_available;
        public Boolean is_mandatory;

    }

}
