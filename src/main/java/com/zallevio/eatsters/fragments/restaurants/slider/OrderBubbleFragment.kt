/*
 * Shows one order as a slider bubble: the restaurant photo plus one status panel chosen from the
 * order's status. The order's photo path becomes contentUrl in onCreate, and the base class then
 * hands it to loadContent once the view exists. loadContent starts the image load, ends the base
 * loading state, and then sets the panels. While the fragment is started, each posted
 * UpdateOrderBuble event swaps in a new order and repeats the same load.
 */
package com.zallevio.eatsters.fragments.restaurants.slider

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.runOnMainThread
import com.zallevio.eatsters.common.util.show
import com.zallevio.eatsters.common.view.LoadingView
import com.zallevio.eatsters.common.view.OverlayLoading
import com.zallevio.eatsters.managers.UpdateOrderBuble
import com.makeramen.roundedimageview.RoundedImageView

import java.text.SimpleDateFormat
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class OrderBubbleFragment : StaticContentFragment()
{
    /**
     * Read in onCreate to build contentUrl, so it must be set before the fragment is created. Each
     * UpdateOrderBuble event replaces it.
     */
    var orderHistory: OrderHistory? = null

    var sdf =  SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun layoutResId(): Int  = R.layout.fragment_order_bubble

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        this.contentUrl = "https:${orderHistory?.restaurant?.photo}"
    }

    override fun loading(): LoadingView? = requireView().findViewById<OverlayLoading>(R.id.loadingOverlay)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        val mainContainer = requireView().findViewById<RelativeLayout>(R.id.mainContainer)
        // Makes the container clip its children to its outline, so the content follows the
        // background's shape.
        mainContainer.clipToOutline = true

    }

    override fun loadContent(url: String)
    {

        Glide.with(requireContext())
            .load(url)
            .placeholder(R.drawable.ic_restaurant_placeholder)
                .into(requireView().findViewById<RoundedImageView>(R.id.bubleImage))

        // This runs as soon as the Glide request starts, not when the image arrives. The postponed
        // transition starts and the overlay hides right away, with the placeholder showing.
        this.loadingResourceCompleted()

        // With no order, the status panels keep the visibility set in the layout.
        orderHistory?.let {
            configureState(it)
        }
    }

    override fun onStart()
    {
        super.onStart()
        // Events arrive only between onStart and onStop. Unregistering in onStop stops the bus
        // from calling this fragment after that.
        EventBus.getDefault().register(this)
    }

    override fun onStop()
    {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    // Called when an UpdateOrderBuble event is posted
    @Subscribe
    public fun onMessageEvent(event: UpdateOrderBuble)
    {
        // A plain @Subscribe runs on the posting thread, and the steps below touch views, so they
        // run on the main thread.
        runOnMainThread {
            orderHistory = event.order
            this.contentUrl = "https:${orderHistory?.restaurant?.photo}"
            // Reloading redoes the image, the completion step and the status panels for the new
            // order.
            loadContent(this.contentUrl ?: "")

        }
    }

    private fun configureState(order: OrderHistory)
    {

        // For each known status exactly one of the three panels is visible. Any other status hides
        // all three.
        when(order.status)
        {
            "preparing" ->
            {
                requireView().findViewById<LinearLayout>(R.id.waitingToComfirmView).hide()

                val prepTimeLeft = order.prepTimeTimeLeft()
                // An empty time-left string counts as preparation finished, so the ready-to-pickup
                // panel replaces the countdown.
                if(prepTimeLeft.isEmpty())
                {
                    requireView().findViewById<LinearLayout>(R.id.readyToPickupView).show()
                    requireView().findViewById<LinearLayout>(R.id.preparingView).hide()
                }
                else
                {
                    requireView().findViewById<LinearLayout>(R.id.readyToPickupView).hide()
                    requireView().findViewById<LinearLayout>(R.id.preparingView).show()
                    requireView().findViewById<TextView>(R.id.prepTimeLabel).text = prepTimeLeft

                }

            }

            "waitingToPickup",
            "delivering" ->
            {
                requireView().findViewById<LinearLayout>(R.id.readyToPickupView).show()
                requireView().findViewById<LinearLayout>(R.id.waitingToComfirmView).hide()
                requireView().findViewById<LinearLayout>(R.id.preparingView).hide()
            }

            "waitingForRestaurantAnswer" ->
            {
                requireView().findViewById<LinearLayout>(R.id.readyToPickupView).hide()
                requireView().findViewById<LinearLayout>(R.id.waitingToComfirmView).show()
                requireView().findViewById<LinearLayout>(R.id.preparingView).hide()
            }

            else ->
            {
                requireView().findViewById<LinearLayout>(R.id.readyToPickupView).hide()
                requireView().findViewById<LinearLayout>(R.id.waitingToComfirmView).hide()
                requireView().findViewById<LinearLayout>(R.id.preparingView).hide()
            }
        }
    }
}
