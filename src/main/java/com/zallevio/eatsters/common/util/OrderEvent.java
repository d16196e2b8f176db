/*
 * Pairs an Order with the RoundedImageView that shows it, held in public mutable fields, so both
 * travel as one object.
 */
package com.zallevio.eatsters.common.util;

import com.zallevio.eatsters.common.model.Order;
import com.makeramen.roundedimageview.RoundedImageView;

public class OrderEvent {
    public Order order;
    public RoundedImageView imageView;

    public OrderEvent(Order order, RoundedImageView imageView) {
        this.order = order;
        this.imageView = imageView;
    }
}
