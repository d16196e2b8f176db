/*
 * Maps a currency symbol to a Currency. The CZK symbol gives CZK, and every other string gives
 * EUR.
 */
package com.zallevio.eatsters.common.util;

import java.util.Currency;

public class MyCurrency {

    public static Currency getCurrency(String currency) {
        // A switch on a String throws NullPointerException when the input is null.
        switch (currency) {
            case Constants.CZK:
                return Currency.getInstance(Constants.CZK_OFFICIAL);
            case Constants.EUR:
                return Currency.getInstance(Constants.EUR_OFFICIAL);
            default:
                return Currency.getInstance(Constants.EUR_OFFICIAL);
        }

    }
}
