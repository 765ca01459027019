/*
 * Drives the recipe tab of the food screen under Robolectric against a local backend whose
 * catalogue is loaded by a FoodSearchFragmentTest helper; that class also supplies the idle and
 * texts helpers. One test filters the catalogue's single recipe by tag and opens its detail. The
 * other checks that a recipe filter open when the activity is recreated is gone afterwards, and
 * that it still filters when opened again.
 */
package com.prirovo.healthcare;

import static com.prirovo.healthcare.FoodSearchFragmentTest.idle;
import static com.prirovo.healthcare.FoodSearchFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecipeSearchFragmentTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start(0);
        FoodSearchFragmentTest.loginWithCatalogue(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void recipeTabListsTheCatalogueRecipeFiltersItByTagAndOpensItsSteps() throws Exception {
        MainActivity main = FoodSearchFragmentTest.openFoodTab();
        ((ViewPager) main.findViewById(R.id.food_view_pager)).setCurrentItem(1);
        // Page 1 of the food view pager holds the recipe list. Idling lets its fragment load rows
        // before the titles are read.
        idle();
        RecyclerView list = main.findViewById(R.id.recipe_rv);
        assertEquals(List.of("Garlic rice"), texts(list, R.id.recipe_title));

        // The recipe is tagged Sides and Quick & Easy, not Dinner.
        main.findViewById(R.id.tv_filter_recipe).performClick();
        // Idling lets the filter fragment appear before its tag views are tapped.
        idle();
        main.findViewById(R.id.rcv_dinner).performClick();
        main.findViewById(R.id.btn_apply_filter_recipe).performClick();
        idle();
        // Only Dinner is chosen and the recipe lacks that tag, so the list empties while the label
        // shows the chosen tag.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Dinner", ((TextView) main.findViewById(R.id.recipe_filter_text)).getText().toString());

        main.findViewById(R.id.tv_filter_recipe).performClick();
        idle();
        // A second tap on Dinner unselects it; the label below reads only "Sides", which shows the
        // filter then holds Sides alone.
        main.findViewById(R.id.rcv_dinner).performClick();
        main.findViewById(R.id.rcv_sides).performClick();
        main.findViewById(R.id.btn_apply_filter_recipe).performClick();
        idle();
        assertEquals(List.of("Garlic rice"), texts(list, R.id.recipe_title));
        assertEquals("Sides", ((TextView) main.findViewById(R.id.recipe_filter_text)).getText().toString());

        // Tapping the first row opens the recipe's detail pager. Its views are looked up inside
        // that pager, not the whole activity.
        list.getChildAt(0).performClick();
        idle();
        View detail = main.findViewById(R.id.recipe_detail_viewpager);
        assertEquals("Garlic rice", ((TextView) detail.findViewById(R.id.recipe_detail_title)).getText().toString());
        // Each method step is numbered and followed by a blank line, so the text ends with two
        // newlines.
        assertEquals("1. Cook the rice.\n\n2. Fry the crushed garlic and stir it through the rice.\n\n",
                ((TextView) detail.findViewById(R.id.recipe_method)).getText().toString());
        RecyclerView ingredients = detail.findViewById(R.id.recipe_ingredients);
        // Ingredient rows follow the catalogue order, Rice before Garlic.
        assertEquals(List.of("Rice", "Garlic"), texts(ingredients, R.id.ingredient_name));
    }

    @Test
    public void theRecipeFilterOpenWhenThePhoneTurnsClosesAndOpensAgain() throws Exception {
        // The controller is kept, not just the activity, so the test can recreate it as a rotation
        // does.
        ActivityController<MainActivity> home = FoodSearchFragmentTest.startFoodTab();
        ((ViewPager) home.get().findViewById(R.id.food_view_pager)).setCurrentItem(1);
        idle();
        home.get().findViewById(R.id.tv_filter_recipe).performClick();
        idle();

        // rebuilt without its recipes' filter state, the filter closes and the recipes show
        home.recreate();
        // Idling after recreate lets the rebuilt fragments restore and load before anything is
        // checked.
        idle();
        MainActivity main = home.get();
        // The filter fragment is found by the tag "RecipeFilterFragment"; null means it was not
        // restored.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("RecipeFilterFragment"));
        assertEquals(List.of("Garlic rice"), texts(main.findViewById(R.id.recipe_rv), R.id.recipe_title));

        // The rebuilt screen's filter must still work: choosing Dinner sets the label exactly as
        // before the rebuild.
        main.findViewById(R.id.tv_filter_recipe).performClick();
        idle();
        main.findViewById(R.id.rcv_dinner).performClick();
        main.findViewById(R.id.btn_apply_filter_recipe).performClick();
        idle();
        assertEquals("Dinner", ((TextView) main.findViewById(R.id.recipe_filter_text)).getText().toString());
    }
}
