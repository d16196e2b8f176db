/*
 * Holds a menu meal as parsed by Gson, together with the user's current choices: selected variant,
 * side-dish amounts, note and selection flags. Prices are derived on demand: getComputedPrice
 * picks the leftover, happy-hour or base price, and computeFullPrice sums the selected variant
 * with its side dishes into the fullPrice field. fromMeal deep-copies side-dish categories and
 * variants so that edits to a copy stay out of the source lists, while restoreMeal clears the
 * choices recursively. isValid checks the selected variant against each category's required and
 * single-choice rules. Equality and hashing use only the id.
 */
package com.zallevio.eatsters.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@SuppressWarnings("unused")
public class Meal implements Serializable, IOrderItem {
    private String name;
    private double price;
    @SerializedName("prep_time")
    private int prepTime;
    @SerializedName("picture_url")
    private String pictureURL;
    /**
     * Empty-string defaults stay in place when the JSON lacks the key, because Gson builds the
     * object through the no-argument constructor, which runs these initializers.
     */
    private String description = "";
    private String ingredients = "";
    private String note = "";
    private int weight;
    private int id;
    /**
     * Stored count that restoreMeal resets to 0; getAmount does not read it.
     */
    private int amount = 0;
    private String badge;
    @SerializedName("is_bundle")
    private boolean isBundle = false;
    @SerializedName("packaging_price")
    @Getter
    @Setter
    private double packagingPrice;
    @SerializedName("packaging_size")
    @Getter
    @Setter
    private int packagingSize = 1;
    @SerializedName("leftover")
    private LeftOver leftOver;
    @SerializedName("restaurant_id")
    @Getter
    private int restaurantID;
    @SerializedName("happy_hours")
    @Getter
    private HappyHour happyHour;
    /**
     * Filled by computeFullPrice, rounded to cents, or by setFullPrice.
     */
    private double fullPrice;
    @Getter
    @Setter
    private String originalNote;
    @SerializedName("is_hidden")
    @Getter
    @Setter
    private boolean isHidden;
    @Getter
    @Setter
    private boolean isSelected;
    @SerializedName("variant_ids")
    @Getter
    private List<Integer> variantIds;
    @Setter
    @SerializedName("meal_dish_categories")
    private List<SideDishCategory> sideDishCategories;
    @Getter
    @Setter
    private List<Meal> variants;
    @SerializedName("related_meal_ids")
    @Getter
    private List<Integer> relatedMealIds;
    @Getter
    @Setter
    private transient List<Meal> relatedMeals;
    @Setter
    @Getter
    private boolean isDeactivatedActiveHappyHour = false;
    @Getter
    @Setter
    private boolean isFullyFetched = false;
    @Getter
    @SerializedName("copied_meal_id")
    private int copiedMealId;

    @Setter
    @Getter
    private boolean wasShowed = false;

    @Getter
    @Setter
    @SerializedName("meal_category")
    private MealCategory mealCategory;


    public Meal() {
    }

    public Meal(int restaurantID, String name, double price, int prepTime, String pictureURL, String description, String ingredients, int weight, int id, String badge, boolean isBundle, double packagingPrice, int packagingSize, LeftOver leftOver, MealCategory mealCategory, HappyHour happyHour) {
        this.restaurantID = restaurantID;
        this.name = name;
        this.price = price;
        this.prepTime = prepTime;
        this.pictureURL = pictureURL;
        this.description = description;
        this.ingredients = ingredients;
        this.weight = weight;
        this.id = id;
        this.badge = badge;
        this.isBundle = isBundle;
        this.packagingPrice = packagingPrice;
        this.packagingSize = packagingSize;
        this.leftOver = leftOver;
        this.mealCategory = mealCategory;
        this.happyHour = happyHour;
    }

    /**
     * Shallow copy: lists and nested objects stay shared with other until fromMeal swaps in new
     * side-dish and variant lists. wasShowed, isDeactivatedActiveHappyHour and copiedMealId are
     * not copied and keep their defaults.
     */
    private Meal(Meal other) {
        restaurantID = other.restaurantID;
        name = other.name;
        price = other.price;
        prepTime = other.prepTime;
        pictureURL = other.pictureURL;
        description = other.description;
        ingredients = other.ingredients;
        note = other.note;
        weight = other.weight;
        id = other.id;
        amount = other.amount;
        badge = other.badge;
        isBundle = other.isBundle;
        packagingPrice = other.packagingPrice;
        packagingSize = other.packagingSize;
        leftOver = other.leftOver;
        happyHour = other.happyHour;
        fullPrice = other.fullPrice;
        originalNote = other.originalNote;
        isHidden = other.isHidden;
        isSelected = other.isSelected;
        variantIds = other.variantIds;
        sideDishCategories = other.sideDishCategories;
        variants = other.variants;
        relatedMealIds = other.relatedMealIds;
        relatedMeals = other.relatedMeals;
        isFullyFetched = other.isFullyFetched;
        mealCategory = other.mealCategory;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getFullPrice() {
        return fullPrice;
    }

    public void setFullPrice(double fullPrice) {
        this.fullPrice = fullPrice;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getPrice() {
        return price;
    }

    /**
     * Priority is leftover first, then an active happy hour, then the base price. Example: base
     * 10.0, active happy hour 8.0 and active leftover 5.0 give 5.0; with the leftover inactive the
     * result is 8.0.
     */
    public double getComputedPrice() {

        if (isLeftover()) {
            return getLeftoverPrice();
        } else if (happyHour != null && happyHour.isActive()) {
            return happyHour.getPrice();
        } else {
            return price;
        }
    }

    public double getOriginalPrice() {
        return price;
    }

    public int getPrepTime() {
        return prepTime;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    @Override
    public String getPicture() {
        return pictureURL;
    }

    @Override
    public int getId() {
        return id;
    }

    public int getWeight() {
        return weight;
    }

    public String getDescription() {
        return description;
    }

    public String getIngredients() {
        return ingredients;
    }

    /**
     * A leftover record alone is not enough; it must also report itself active.
     */
    public boolean isLeftover() {
        return leftOver != null && leftOver.isActive();
    }

    public int getLeftoverPortions() {
        if (leftOver != null) {
            return leftOver.getPortions();
        }

        return 0;
    }

    /**
     * Returns -1 when there is no leftover record. It returns the leftover id even when the
     * leftover is inactive, unlike getMealOrLeftOverId.
     */
    public int leftOverId() {
        if (leftOver != null) {
            return leftOver.getId();
        }

        return -1;
    }

    public double getLeftoverPrice() {
        if (leftOver != null) {
            return leftOver.getPrice();
        }

        return 0;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Starts from the shallow copy, then replaces the side-dish category list and the variant list
     * with fresh copies. Variants are copied recursively through this same method. When other has
     * no categories, the copy keeps null from the constructor.
     */
    public static Meal fromMeal(final Meal other) {
        final Meal meal = new Meal(other);

        final ArrayList<SideDishCategory> sideDishCategories = new ArrayList<>();
        if (other.sideDishCategories != null) {
            for (final SideDishCategory dishCategory : other.sideDishCategories) {
                sideDishCategories.add(SideDishCategory.Companion.fromSideDishCategory(dishCategory));
            }
            meal.setSideDishCategories(sideDishCategories);
        }

        if (other.getVariants() != null) {
            final ArrayList<Meal> meals = new ArrayList<>();
            for (Meal mealVariant : other.getVariants()) {
                meals.add(Meal.fromMeal(mealVariant));
            }
            meal.setVariants(meals);
        }

        return meal;
    }

    public String getBadge() {
        return badge;
    }

    public boolean isBundle() {
        return isBundle;
    }

    /**
     * Clears choices in every side-dish category and every variant, recursively. Both lists must
     * be non-null, because they are read straight from the fields rather than through
     * getSideDishCategories.
     */
    public void restoreMeal() {
        for (SideDishCategory sideDishCategory : sideDishCategories) {
            sideDishCategory.restoreSideDishCategory();
        }
        for (Meal meal : variants) {
            meal.restoreMeal();
        }

        note = "";
        amount = 0;
        isSelected = false;
    }

    /**
     * Since getAmount is fixed at 1, the result is the computed price plus each picked side dish
     * times its amount. Example: 5.0 plus a 1.5 dish taken twice gives 8.0.
     */
    @Override
    public double getMealPriceWithItsSideDishes() {
        double mealPrice = getComputedPrice() * getAmount();
        for (ISideDish sideDish : getCheckedDishes()) {
            mealPrice += sideDish.getPrice() * sideDish.getAmount();
        }

        return mealPrice;
    }

    /**
     * Reads this meal's own categories, not those of the selected variant. A dish counts as picked
     * when its amount is above 0; the checked flag is not consulted.
     */
    @Override
    public List<ISideDish> getCheckedDishes() {
        List<ISideDish> sideDishes = new ArrayList<>();
        for (SideDishCategory meal_dish_category : getSideDishCategories()) {
            for (SideDish sideDish : meal_dish_category.activeSideDishes()) {
                if (sideDish.getAmount() > 0) {
                    sideDishes.add(sideDish);
                }
            }
        }
        return sideDishes;
    }

    /**
     * Valid only when a variant is selected, the meal is fully fetched, and every category of that
     * variant passes the checks. Example: a single-choice category with two dishes at amount 1
     * fails.
     */
    public boolean isValid() {
        Meal selectedVariant = getSelectedVariant();
        if (selectedVariant == null) {
            return false;
        }

        if (!isFullyFetched) {
            return false;
        }

        if (selectedVariant.getSideDishCategories() != null) {
            for (SideDishCategory sideDishCategory : selectedVariant.getSideDishCategories()) {
                int selectedSideDishes = 0;
                for (SideDish sideDish : sideDishCategory.activeSideDishes()) {
                    if (sideDish.getAmount() > 0) {
                        selectedSideDishes++;
                    }
                }

                // A required category needs at least one active dish with an amount.
                if (sideDishCategory.isRequired() && selectedSideDishes == 0) {
                    return false;
                }

                // A category that is not multiple allows at most one picked dish.
                if (!sideDishCategory.isMultipleCategory() && selectedSideDishes > 1) {
                    return false;
                }
            }
        }

        return true;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Only the id is compared, so a copy from fromMeal equals its source whatever its selections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Meal meal = (Meal) o;
        return id == meal.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public HappyHour getHappyHour() {
        return happyHour;
    }

    /**
     * Returns an empty list instead of null so that callers can iterate without a check.
     */
    public List<SideDishCategory> getSideDishCategories() {
        return sideDishCategories == null ? Collections.emptyList() : sideDishCategories;
    }

    /**
     * Uses only the first selected variant. With none selected, fullPrice becomes 0.0.
     */
    public void computeFullPrice() {

        Meal selectedVariant = null;
        for (Meal variant : getVariants()) {
            if (variant.isSelected) {
                selectedVariant = variant;
                break;
            }
        }

        double fullPrice = 0.0;
        if (selectedVariant != null) {
            fullPrice += selectedVariant.getComputedPrice();

            // Reads the raw field so that a variant without categories adds nothing.
            if (selectedVariant.sideDishCategories != null) {
                for (SideDishCategory sideDishCategory : selectedVariant.getSideDishCategories()) {
                    for (SideDish sideDish : sideDishCategory.activeSideDishes()) {
                        fullPrice += sideDish.getPrice() * sideDish.getAmount();
                    }
                }

            }
        }

        // Rounds to two decimals: 7.499 becomes 749.9, which rounds to 750, giving 7.5.
        this.fullPrice = Math.round(fullPrice * 100.0) / 100.0;
    }

    /**
     * Returns the first variant flagged selected, or null when none is.
     */
    public Meal getSelectedVariant() {
        for (Meal variant : variants) {
            if (variant.isSelected) {
                return variant;
            }
        }

        return null;
    }

    /**
     * Uses the leftover id only while the leftover is active and otherwise falls back to the meal
     * id.
     */
    public int getMealOrLeftOverId() {
        if (leftOver != null && leftOver.isActive()) {
            return leftOver.getId();
        }

        return getId();
    }

    /**
     * Expects mealCategory to be set; a null category throws NullPointerException here.
     */
    public int getCategory() {
        return mealCategory.getCategoryId();
    }

    // An order item always counts as a single meal; the stored amount is not used here.
    @Override
    public int getAmount() {
        return 1;
    }
}
