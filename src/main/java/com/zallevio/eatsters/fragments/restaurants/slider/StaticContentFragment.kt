/*
 * Base for slider pages whose view is inflated from a subclass-chosen layout. The enter transition
 * is held until the subclass calls loadingResourceCompleted, or for at most two seconds. The
 * LoadingView calls are forwarded to whatever view the subclass returns from loading().
 */
package com.zallevio.eatsters.fragments.restaurants.slider

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.zallevio.eatsters.common.view.LoadingView

import java.util.concurrent.TimeUnit

abstract class StaticContentFragment() : Fragment(), LoadingView
{

    // When non-null at view creation, this URL is passed to loadContent. toString also reports it.
    var contentUrl: String? = null
    var contentWasLoaded: Boolean = false

    abstract fun layoutResId(): Int

    companion object {
        const val CONTENT_URL_KEY = "CONTENT_URL_KEY"
        const val CONTENT_DURATION_KEY: String = "CONTENT_DURATION_KEY"
    }

    override fun showHideLoading(show: Boolean)
    {
        super.showHideLoading(show)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutResId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The transition waits until startPostponedEnterTransition is called or two seconds pass,
        // whichever comes first.
        this.postponeEnterTransition(2, TimeUnit.SECONDS)
        this.contentUrl?.let {
            this.loadContent(it)
        }
    }

    abstract fun loadContent(url: String)

    abstract fun loading(): LoadingView?

    override fun onDestroyView()
    {
        super.onDestroyView()
        // Cleared together with the view, so a recreated view counts as not loaded until
        // loadingResourceCompleted runs again.
        this.contentWasLoaded = false
    }

    override fun showLoading()
    {
        this.loading()?.showLoading()
    }

    override fun hideLoading()
    {
        this.loading()?.hideLoading()
    }

    // Subclasses call this when their content is ready. It starts the held transition, marks the
    // content loaded and hides the loading view.
    fun loadingResourceCompleted()
    {
        this.startPostponedEnterTransition()
        this.contentWasLoaded = true
        this.hideLoading()
    }



    override fun toString(): String {
        return this.contentUrl ?: "No content url"
    }
}
