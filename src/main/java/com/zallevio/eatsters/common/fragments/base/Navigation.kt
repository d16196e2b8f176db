package com.zallevio.eatsters.common.fragments.base

/**
 * Inherits CancelListener, so implementers get its empty cancel() unless they override it.
 */
interface Navigation<T : ObservableFragment> : CancelListener {
    fun push(fragment: T)

    fun replaceWith(fragment: T)

    fun currentStackDepth(): Int

    fun pop(): Boolean // true if pop was success, false otherwise

    fun dismis(): Boolean // true if dismis was success, false otherwise

    fun presentModaly(fragment: T)

    fun closeTop(): Boolean // true if pop was success, false otherwise
}
