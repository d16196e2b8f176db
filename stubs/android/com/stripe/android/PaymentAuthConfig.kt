// Stand-in for Stripe's PaymentAuthConfig (stripe-android; billing, so replaced: see Stripe.kt): the
// 3-D Secure 2 settings; this stand-in shows no authentication screen, so they are only kept.
package com.stripe.android

class PaymentAuthConfig private constructor(val stripe3ds2Config: Stripe3ds2Config?) {

    class Builder {
        private var stripe3ds2Config: Stripe3ds2Config? = null

        fun set3ds2Config(stripe3ds2Config: Stripe3ds2Config): Builder = apply { this.stripe3ds2Config = stripe3ds2Config }

        fun build(): PaymentAuthConfig = PaymentAuthConfig(stripe3ds2Config)
    }

    class Stripe3ds2Config private constructor(val timeout: Int) {
        class Builder {
            private var timeout = 5

            /** Minutes, 5 to 99. */
            fun setTimeout(timeout: Int): Builder = apply {
                require(timeout in 5..99) { "Timeout value must be between 5 and 99, inclusive" }
                this.timeout = timeout
            }

            fun build(): Stripe3ds2Config = Stripe3ds2Config(timeout)
        }
    }

    companion object {
        var instance: PaymentAuthConfig = Builder().set3ds2Config(Stripe3ds2Config.Builder().build()).build()
            private set

        @JvmStatic
        fun init(config: PaymentAuthConfig) {
            instance = config
        }
    }
}
