// Stand-in for FragNav's FragNavTransactionOptions (com.ncapdevi:frag-nav), which is not served:
// the transition, animations and state-loss flag a FragNavController transaction is committed with.
package com.ncapdevi.fragnav

import androidx.annotation.AnimRes
import androidx.fragment.app.FragmentTransaction

/**
 * Only the transition, the four animations and the state-loss flag are carried here. The library's
 * options builder also takes shared elements, a transition style and breadcrumb titles, none of
 * which this stub can hold or apply.
 */
class FragNavTransactionOptions private constructor(builder: Builder) {
    val transition: Int = builder.transition
    @AnimRes val enterAnimation: Int = builder.enterAnimation
    @AnimRes val exitAnimation: Int = builder.exitAnimation
    @AnimRes val popEnterAnimation: Int = builder.popEnterAnimation
    @AnimRes val popExitAnimation: Int = builder.popExitAnimation
    val allowStateLoss: Boolean = builder.allowStateLoss

    class Builder {
        internal var transition = FragmentTransaction.TRANSIT_NONE
        internal var enterAnimation = 0
        internal var exitAnimation = 0
        internal var popEnterAnimation = 0
        internal var popExitAnimation = 0
        internal var allowStateLoss = false

        fun transition(transition: Int): Builder = apply { this.transition = transition }

        fun customAnimations(@AnimRes enterAnimation: Int, @AnimRes exitAnimation: Int,
                             @AnimRes popEnterAnimation: Int, @AnimRes popExitAnimation: Int): Builder = apply {
            this.enterAnimation = enterAnimation
            this.exitAnimation = exitAnimation
            this.popEnterAnimation = popEnterAnimation
            this.popExitAnimation = popExitAnimation
        }

        fun allowStateLoss(allow: Boolean): Builder = apply { this.allowStateLoss = allow }

        fun build(): FragNavTransactionOptions = FragNavTransactionOptions(this)
    }
}
