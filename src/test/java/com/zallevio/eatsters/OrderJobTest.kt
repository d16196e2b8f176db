package com.zallevio.eatsters

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.api.Requests
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.model.ISideDish
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.server.BackendServer
import com.zallevio.eatsters.server.lead
import com.zallevio.eatsters.server.setLead
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf

/**
 * Base of the order job tests: a fresh user per test, orders placed as the app places them (its
 * own ApiService and Requests body), and the server's clock set relative to this machine's.
 */
abstract class OrderJobTest : AppTest() {
    protected val api get() = DependencyProvider.apiService()
    protected lateinit var token: String

    /** The server the app talks to. */
    protected val appServer: BackendServer get() = server
    /** What [from] started last as [type]; other starts (e.g. permission requests) are skipped. */
    protected fun started(from: Activity, type: Class<*>): Intent =
        generateSequence { shadowOf(from).nextStartedActivity }.last { it.component?.className == type.name }

    /** Registers a new user through the app's register call and stores it as the signed-in user. */
    protected fun newUser() {
        pastWelcome()
        val user = api.register(null, "n${System.nanoTime()}", "u${System.nanoTime()}@example.com", "secret12", null).blockingFirst()
        token = user.token
        prefs.setUser(user)
        MyApplication.instance.buildNewApiService()
    }

    /** Places an order of one meal (with the given side dishes) as the checkout posts it; returns its id. */
    protected fun placeOrder(restaurantId: Int, mealId: Int, price: Double, pickUp: Int = 1, sides: List<ISideDish> = listOf()): Int {
        val item = Requests.OrderItem(mealId, price, 1, null, sides)
        val order = Requests.OrderRequest(listOf(item), price, price, null, 0.0, 0, null, restaurantId,
            true, null, null, null, false, null, null, pickUp, null)
        val response = api.getOrderId(Requests.OrderParent(order)).executeCall()
        return (response as ApiSuccesResponse).data.id
    }

    protected fun order(id: Int): OrderHistory = (api.getOrderDetails(id).executeCall() as ApiSuccesResponse).data

    /** The order as the server stores it, read over plain HTTP (for fields the app's model lacks). */
    protected fun serverOrder(id: Int): JsonObject {
        val request = Request.Builder().url(appServer.url() + "v3/orders/$id").header("Authorization", token).build()
        OkHttpClient().newCall(request).execute().use { return Gson().fromJson(it.body()!!.string(), JsonObject::class.java) }
    }

    /** Runs [block] with the server's clock [seconds] off this machine's, then puts its lead back. */
    protected fun <T> serverTimeShifted(seconds: Long, block: () -> T): T {
        val lead = appServer.lead()
        appServer.setLead(seconds)
        try {
            return block()
        } finally {
            appServer.setLead(lead)
        }
    }
}

/** Every fragment of the activity, nested ones included. */
fun FragmentActivity.allFragments(): List<Fragment> {
    fun all(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
    return all(supportFragmentManager.fragments)
}

/** The list laid out in full, so that every row is bound. */
fun RecyclerView.laidOut(): RecyclerView = apply {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200000, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, measuredHeight)
}

fun RecyclerView.rowText(position: Int, id: Int) =
    laidOut().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id)
