/*
 * Base for suspend use cases called like functions, mapping a request type to a response type.
 */
package com.zallevio.eatsters.common.fragments.all_restaurants

abstract class UseCase<in Q : UseCase.RequestValues?, out P : UseCase.ResponseValue?> {
    abstract suspend operator fun invoke(requestValues: Q): P

    interface RequestValues

    interface ResponseValue
}
