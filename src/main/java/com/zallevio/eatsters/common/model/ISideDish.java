/*
 * Serializable contract for a side-dish choice: mutable id, name, price, amount, checked flag and
 * full price, plus read-only portion, picture, ingredient and weight details.
 */
package com.zallevio.eatsters.common.model;

import java.io.Serializable;

public interface ISideDish extends Serializable {

    int getId();

    void setId(int id);

    String getName();

    void setName(String name);

    double getPrice();

    void setPrice(double price);

    boolean isMultiplePortions();

    int getSideDishId();

    int getAmount();

    void setAmount(int amount);

    boolean isChecked();

    void setChecked(boolean checked);

    double getFullPrice();

    void setFullPrice(double fullPrice);

    String getPictureUrl();

    String getIngredients();

    Integer getWeight();
}
