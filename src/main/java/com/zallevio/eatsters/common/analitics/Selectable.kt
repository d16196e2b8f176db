/*
 * Id, name and type that EA.select logs for a chosen item.
 */
package com.zallevio.eatsters.common.analitics

interface Selectable {
    fun itemId(): String
    fun itemName(): String
    fun itemType(): String
}
