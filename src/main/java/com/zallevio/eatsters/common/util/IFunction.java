/*
 * Callback with no arguments or result, invoked by its holder.
 */
package com.zallevio.eatsters.common.util;

public interface IFunction {
    void call();
}
