/*
 * Contract for a line in an order: identity, display data, quantity, chosen side dishes and a
 * combined price.
 */
package com.zallevio.eatsters.common.model;

import java.util.List;

public interface IOrderItem {
    int getId();

    String getPicture();

    String getName();

    double getPrice();

    int getAmount();

    List<ISideDish> getCheckedDishes();

    double getMealPriceWithItsSideDishes();
}
