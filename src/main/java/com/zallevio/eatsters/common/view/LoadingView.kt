/*
 * Contract for views that show or hide a loading state, with one method that picks between them
 * from a boolean.
 */
package com.zallevio.eatsters.common.view

interface LoadingView{
    fun showLoading()
    fun hideLoading()

    fun showHideLoading(show: Boolean) {
        if (show){
            showLoading()
        }
        else{
            hideLoading()
        }
    }
}
