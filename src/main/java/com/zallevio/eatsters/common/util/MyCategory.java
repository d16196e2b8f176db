/*
 * Turns a numeric category id from Constants into the localized label shown to the user. Each case
 * reads one string resource through the application context held by MyApplication, so no Context
 * needs to be passed in. Ids without a case get the label for all categories instead of an error.
 * Both MyApplication and its context must be ready before this is called.
 */
package com.zallevio.eatsters.common.util;

import com.zallevio.eatsters.common.MyApplication;
import com.zallevio.eatsters.common.R;

public class MyCategory {

    /**
     * Returns a label for any int. Ids 0 through 25 each have their own resource. For example,
     * passing Constants.CATEGORY_PIZZA (11) returns the pizza string, while 26 or -1 returns the
     * "all" string.
     */
    public static String getCategory(int category) {
        // Case labels must be distinct compile-time constants. If two category constants were ever
        // given the same value, this switch would stop compiling instead of quietly choosing one.
        switch (category) {
            // Id 0 is a real category labelled "others". It is separate from the default branch,
            // which covers unknown ids.
            case Constants.CATEGORY_OTHER:
                return MyApplication.Companion.getAppContext().getString(R.string.others);
            case Constants.CATEGORY_ASIAN:
                return MyApplication.Companion.getAppContext().getString(R.string.asian);
            case Constants.CATEGORY_BBQ:
                return MyApplication.Companion.getAppContext().getString(R.string.bbq);
            case Constants.CATEGORY_GLUTEN_FREE:
                return MyApplication.Companion.getAppContext().getString(R.string.gluten_free);
            case Constants.CATEGORY_BURGER:
                return MyApplication.Companion.getAppContext().getString(R.string.burger);
            case Constants.CATEGORY_PASTA:
                return MyApplication.Companion.getAppContext().getString(R.string.pasta);
            case Constants.CATEGORY_DESSERT:
                return MyApplication.Companion.getAppContext().getString(R.string.dessert);
            case Constants.CATEGORY_INDIAN:
                return MyApplication.Companion.getAppContext().getString(R.string.indian);
            case Constants.CATEGORY_COFFEE:
                return MyApplication.Companion.getAppContext().getString(R.string.coffee);
            case Constants.CATEGORY_KEBAB:
                return MyApplication.Companion.getAppContext().getString(R.string.kebab);
            case Constants.CATEGORY_MEXICAN:
                return MyApplication.Companion.getAppContext().getString(R.string.mexican);
            case Constants.CATEGORY_PIZZA:
                return MyApplication.Companion.getAppContext().getString(R.string.pizza);
            case Constants.CATEGORY_SOUP:
                return MyApplication.Companion.getAppContext().getString(R.string.soup);
            case Constants.CATEGORY_BREAKFAST:
                return MyApplication.Companion.getAppContext().getString(R.string.breakfast);
            case Constants.CATEGORY_RAW:
                return MyApplication.Companion.getAppContext().getString(R.string.raw);
            case Constants.CATEGORY_SEA_FOOD:
                return MyApplication.Companion.getAppContext().getString(R.string.sea_food);
            case Constants.CATEGORY_SALAD:
                return MyApplication.Companion.getAppContext().getString(R.string.salad);
            case Constants.CATEGORY_SANDWICH:
                return MyApplication.Companion.getAppContext().getString(R.string.sandwich);
            case Constants.CATEGORY_SMOOTHIE:
                return MyApplication.Companion.getAppContext().getString(R.string.smoothie);
            case Constants.CATEGORY_STEAK:
                return MyApplication.Companion.getAppContext().getString(R.string.steak);
            case Constants.CATEGORY_STREET_FOOD:
                return MyApplication.Companion.getAppContext().getString(R.string.street_food);
            case Constants.CATEGORY_SUSHI:
                return MyApplication.Companion.getAppContext().getString(R.string.sushi);
            case Constants.CATEGORY_TRADITIONAL:
                return MyApplication.Companion.getAppContext().getString(R.string.traditional);
            case Constants.CATEGORY_VEGAN:
                return MyApplication.Companion.getAppContext().getString(R.string.vegan);
            case Constants.CATEGORY_VEGETARIAN:
                return MyApplication.Companion.getAppContext().getString(R.string.vegetarian);
            case Constants.CATEGORY_ICE_CREAM:
                return MyApplication.Companion.getAppContext().getString(R.string.ice_cream);
            // Catches every id outside 0 to 25, including negatives, so callers never receive
            // null.
            default:
                return MyApplication.Companion.getAppContext().getString(R.string.all);
        }

    }

}
