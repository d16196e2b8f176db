/*
 * Represents one selectable side dish option, read through Gson from snake_case JSON keys and
 * exposed through the ISideDish interface. Alongside the catalogue data it carries per-selection
 * state: amount, fullPrice and the checked flag, all changed through setters. fromSideDish makes a
 * separate instance so a selection can be adjusted without changing the source object.
 */
package com.zallevio.eatsters.common.model;

import com.google.gson.annotations.SerializedName;

public class SideDish implements ISideDish {

    private int id;
    @SerializedName("side_dish_id")
    private int sideDishId;
    @SerializedName("name")
    private String name;
    @SerializedName("ingredients")
    private String ingredients;
    @SerializedName("picture_url")
    private String pictureUrl;
    @SerializedName("weight")
    private Integer weight;
    private double price;
    @SerializedName("is_multiple_portions")
    private boolean isMultiplePortions;
    private int amount;
    /**
     * Never derived from price and amount in this class; stays 0 until setFullPrice stores a
     * value.
     */
    private double fullPrice;
    /**
     * New dishes start unselected.
     */
    private boolean isChecked=false;
    @SerializedName("dish_category_side_dish_id")
    private Integer dishCategorySideDishId;
    @SerializedName("is_hidden")
    private boolean isHidden;

    /**
     * Private so copies are made through fromSideDish; it copies identifiers, catalogue data and
     * the selection state, so a checked source yields a checked copy.
     */
    private SideDish(SideDish other) {
        this.id = other.id;
        this.sideDishId = other.sideDishId;
        this.name = other.name;
        this.weight = other.weight;
        this.ingredients = other.ingredients;
        this.pictureUrl = other.pictureUrl;
        this.price = other.price;
        this.isMultiplePortions = other.isMultiplePortions;
        this.amount = other.amount;
        this.isChecked = other.isChecked;
        this.fullPrice = other.fullPrice;
        this.isHidden = other.isHidden;
    }

    /**
     * Leaves both ids at 0 and weight null.
     */
    public SideDish(String name, double price) {
        this.name = name;
        this.price = price;
    }

    public SideDish(String name, int id, int sideDishId, double price) {
        this.name=name;
        this.id = id;
        this.sideDishId = sideDishId;
        this.price=price;
    }

    /**
     * Changing amount or checked state on the returned copy leaves the argument unchanged; a null
     * argument throws NullPointerException when the constructor reads its fields.
     */
    public static SideDish fromSideDish(SideDish sideDish) {
        return new SideDish(sideDish);
    }

    @Override
    public double getFullPrice() {
        return fullPrice;
    }

    @Override
    public void setFullPrice(double fullPrice) {
        this.fullPrice = fullPrice;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getSideDishId() {
        return sideDishId;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public void setPrice(double price) {
        this.price=price;
    }

    @Override
    public int getAmount() {
        return amount;
    }

    /**
     * Quantity of this side dish; no bound is enforced here, so zero or negative values are stored
     * as given.
     */
    @Override
    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Check if the side dish is already selected by the user
     * @return boolean specify the side dish state
     */
    @Override
    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Set side dish state
     * @param checked boolean specify the side dish state
     */
    @Override
    public void setChecked(boolean checked) {
        this.isChecked = checked;
    }

    @Override
    public String getIngredients() {
        return ingredients;
    }

    @Override
    public String getPictureUrl() {
        return pictureUrl;
    }


    @Override
    public Integer getWeight() {
        return weight;
    }

    @Override
    public boolean isMultiplePortions() {
        return isMultiplePortions;
    }

    public boolean isHidden() {
        return isHidden;
    }
}
