/*
 * Hosts the app's tabbed screens through ModallNavigation and sends each incoming intent to the
 * right screen: deep links chosen by their first path segment, a restaurant-id extra, meal-deal
 * extras and an order-notification JSON extra. During creation, navigation is configured before
 * the view-model observers start and before the intent is checked, so any fragment push has a
 * target. The intentWasProcessed flag is shared by onCreate, onResume and onSaveInstanceState, and
 * it survives recreation, so the launching intent is not handled twice. Observers on TabsViewModel
 * and MainViewModel show review prompts, snackbars and kiosk order lists, and they start the Play
 * immediate-update flow, which falls back to a go-to-market dialog.
 */
package com.zallevio.eatsters.activities.tabs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.dialogs.ForceAppUpdateDialog
import com.zallevio.eatsters.common.dialogs.ForceAppUpdateDialogListener
import com.zallevio.eatsters.common.dialogs.OrderReviewDialog
import com.zallevio.eatsters.common.dialogs.OrderReviewDialogListener
import com.zallevio.eatsters.common.dialogs.invites.InviteDialogPresenterImpl
import com.zallevio.eatsters.common.dialogs.invites.InviteDialogViewModel
import com.zallevio.eatsters.common.dialogs.invites.InviteFromFriendDialog
import com.zallevio.eatsters.common.dialogs.invites.InviteFromFriendDialogListener
import com.zallevio.eatsters.common.events.MealDealEvent
import com.zallevio.eatsters.common.fragments.MainViewModel
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.navigation_helper.ModallNavigation
import com.zallevio.eatsters.common.fragments.navigation_helper.RootFragmentProvider
import com.zallevio.eatsters.common.fragments.orders.KioskOrdersListFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.helpers.CodeParser
import com.zallevio.eatsters.common.helpers.LinkHelper
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.OrderHistoryNotificationInfo
import com.zallevio.eatsters.common.model.OrderReviewInfo
import com.zallevio.eatsters.fragments.ReviewAction
import com.zallevio.eatsters.fragments.TabsFragment
import com.zallevio.eatsters.fragments.TabsViewModel
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.gson.Gson

import org.koin.androidx.viewmodel.ext.android.viewModel

class MainTabsActivity : AppCompatActivity(), RootFragmentProvider,
        OrderReviewDialogListener, InviteFromFriendDialogListener, ForceAppUpdateDialogListener{

    /**
     * Null until configureNavigation runs and again after onDestroy; every push goes through ?.
     * and is silently skipped while it is null.
     */
    private var navigation: ModallNavigation? = null

    /**
     * The getter fetches from DependencyProvider on every access instead of caching a reference.
     */
    private val orderStateManager: OrderStateManager
        get() = DependencyProvider.orderStateManager()

    private val tabsViewModel: TabsViewModel by viewModels()
    private val mainViewModel: MainViewModel by viewModels()
    /**
     * Resolved through Koin's viewModel delegate, unlike the two androidx delegates above; it is
     * started and stopped with the activity's onStart and onStop.
     */
    private val activeOrdersViewModel: ActiveOrdersStateViewModel by viewModel()

    /**
     * The no-argument Handler binds to the looper of the creating thread, which for an activity is
     * the main thread; onResume uses it to defer checkIntent.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_tabs)
        // Defaults to false on a first launch; after recreation the saved flag stops the original
        // intent from being handled again.
        intentWasProcessed = savedInstanceState?.getBoolean("intentWasProcessed") ?: false
        prepareContent(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        activeOrdersViewModel.onStart()
    }

    override fun onStop() {
        super.onStop()
        activeOrdersViewModel.onStop()
    }

    private fun checkForUpdates() {
        val appUpdateManager = AppUpdateManagerFactory.create(baseContext)
        val appUpdateInfo = appUpdateManager.appUpdateInfo
        // Only the success path is handled; the whole Task is passed on, and handleImmediateUpdate
        // reads info.result, which is available because the task succeeded.
        appUpdateInfo.addOnSuccessListener { handleUpdate(appUpdateManager, appUpdateInfo) }
    }
    
    private fun handleUpdate(manager: AppUpdateManager, info: Task<AppUpdateInfo>) {
        handleImmediateUpdate(manager, info)        
    }

    companion object {
        /**
         * Request code for the immediate update flow, checked again in onActivityResult.
         */
        const val REQUEST_UPDATE = 10001
    }

    /**
     * The Play flow starts only when an update is available or a developer-triggered update is in
     * progress, and IMMEDIATE is allowed; for example, UPDATE_NOT_AVAILABLE shows the go-to-market
     * dialog instead.
     */
    private fun handleImmediateUpdate(appUpdateManager: AppUpdateManager, info: Task<AppUpdateInfo>) {
        if ((info.result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                || info.result.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                && info.result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            appUpdateManager.startUpdateFlowForResult(
                    info.result,
                    AppUpdateType.IMMEDIATE,
                    this,
                    REQUEST_UPDATE
            )
        } else {
            showGoToMarketDialog()
        }
    }

    override fun rootFragment(): ObservableFragment {
        return TabsFragment()
    }

    /**
     * The new intent is handled directly, without checking intentWasProcessed; getIntent is not
     * replaced, so a later checkIntent still reads the original intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLinkIfNeed(intent)
    }

    override fun onResume() {
        super.onResume()
        // Posted so the check runs after the current resume work finishes; it does nothing once
        // intentWasProcessed is true.
        handler.post { checkIntent() }
        orderStateManager.resetPlaceNumber()
        tabsViewModel.handleOnResume()
    }

    override fun onBackPressed() {
        // A null navigation makes the comparison false, so the back press reaches super only when
        // navigation exists and reports it did not consume the event.
        if (navigation?.onBackPressed() == false) super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key that onCreate reads back.
        outState.putBoolean("intentWasProcessed", intentWasProcessed)
        navigation?.onSaveInstanceState(outState)
    }

    override fun updateApp() {
        goToMarket()
    }

    override fun toString(): String {
        return super.toString() + uniqIdentifier;
    }

    private var uniqIdentifier = ""

    override fun onDestroy() {
        super.onDestroy()
        navigation = null
    }

    /**
     * Navigation must be configured first because checkIntent can push fragments immediately.
     */
    private fun prepareContent(savedInstanceState: Bundle? = null) {
        configureNavigation(savedInstanceState)
        startObserving()
        checkIntent()
    }

    private fun startObserving() {
        // Custom opens the app's own rating dialog, GoogleReview launches the Play review flow
        // with the supplied ReviewInfo, and any other action is ignored.
        tabsViewModel.showRateUsAction.observe(this) { action ->
            if (action is ReviewAction.Custom) showRateAppDialog()
            else if (action is ReviewAction.GoogleReview) launchReviewFlow(action.reviewInfo)
        }
        tabsViewModel.showOrderReviewAction.observe(this) { showOrderReviewDialog(it) }
        mainViewModel.snackBarMsgEvent.observe(this) { showSnackBarMsg(it) }
        // Only a true value starts the update check; false emissions do nothing.
        mainViewModel.forceUpdateState.observe(this) { isUpdateRequired ->
            if (isUpdateRequired) {
                startForceUpgradeFlow()
            }
        }
        // Each emission pushes a fresh list fragment carrying that order's kiosk id.
        mainViewModel.kioskOrderState.observe(this) { order ->
            val fragment = KioskOrdersListFragment()
            fragment.kioskOrderId = order.kioskOrderId
            navigation?.push(fragment)
        }
    }

    private fun startForceUpgradeFlow() {
        checkForUpdates()
    }

    private fun showGoToMarketDialog() {
        val dialog = ForceAppUpdateDialog(this)
        dialog.listener = this
        dialog.show()
    }

    private fun showOrderReviewDialog(orderReviewInfo: OrderReviewInfo) {
        val dialog = OrderReviewDialog(this)
        dialog.listener = this
        dialog.orderReviewInfo = orderReviewInfo
        dialog.show()
    }

    override fun reviewWasSended() {
        val msg = getString(R.string.order_review_success_msg)
        showSnackBarMsg(msg)
    }

    private fun showSnackBarMsg(msg: String) {
        // The snackbar is anchored to the view with id viewPager, looked up as a
        // CoordinatorLayout.
        val snackbar = Snackbar.make(
                findViewById<CoordinatorLayout>(R.id.viewPager), msg, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }

    private fun launchReviewFlow(reviewInfo: ReviewInfo) {
        val manager: ReviewManager = ReviewManagerFactory.create(DependencyProvider.appContext())
        val task: Task<Void> = manager.launchReviewFlow(this, reviewInfo)
        // The listener runs whether the review flow succeeds or fails, so the review settings are
        // reset in both cases.
        task.addOnCompleteListener {
            DependencyProvider.appReviewManager().resetSettings()
        }
    }

    private fun configureNavigation(savedInstanceState: Bundle?) {
        // The guard keeps navigation to one configuration per instance; the saved state lets
        // ModallNavigation restore its stack.
        if (navigation == null) {
            navigation = ModallNavigation(this).configure(
                    savedInstanceState, 
                    supportFragmentManager, 
                    R.id.content_placeholder)
        }
    }

    /**
     * handleRestaurantLink sets this to true when the intent has no data or a non-empty path; data
     * with an empty path leaves it false.
     */
    private var intentWasProcessed = false
    private fun checkIntent() {
        if (!intentWasProcessed) handleDeepLinkIfNeed(intent)
    }

    /**
     * The three handlers run in turn, and each one acts only when its own data or extra is
     * present.
     */
    private fun handleDeepLinkIfNeed(intent: Intent) {
        handleRestaurantLink(intent)
        handleMealDealEvent(intent)
        handleOrderSummaryEvent(intent)
    }

    private fun handleLinkAction(data: Uri) {
        val helper = LinkHelper(this)
        helper.handleLinkAction(data, ::showRestaurantDetails)
    }

    private fun handleTrackLink(data: Uri) {
        val helper = LinkHelper(this)
        helper.handleTrackLink(data)
    }

    /**
     * Routing uses the first path segment; for example, a link whose path starts with invite goes
     * to the invite dialog, and an unknown first segment falls through to the unsupported-link
     * toast.
     */
    private fun handleRestaurantLink(intent: Intent) {
        val data = intent.data
        if (data != null) {
            val path = data.getPathSegments()
            if (path != null && path.isNotEmpty()) {
                intentWasProcessed = true
                when (path[0]) {
                    "download" -> {
                        EA.logEvent("openFromDeepLink")
                        val action = data.getQueryParameter("action")
                        val id = data.getQueryParameter("id")
                        // The action parameter takes priority over id; when both are missing the
                        // download link does nothing beyond logging.
                        action?.let {
                            handleLinkAction(data)
                        } ?: id?.let {
                            parseCode(id)
                        }
                        return
                    }
                    "invite" -> {
                        EA.logEvent("openFromDeepLink")
                        handleInviteLink(data)    
                        return
                    }
                    "track" -> {
                        EA.logEvent("openFromKioskDeepLink")
                        handleTrackLink(data)
                        return
                    }
                }
                EA.logEvent("openFromDeepLink")
                LinkHelper(this).showUnsupportedLinkToast()
            }
        } else {
            // Minus one marks a missing extra, so no restaurant screen is opened.
            val restaurantId = intent.getIntExtra("RESTAURANT_ID", -1)
            intentWasProcessed = true
            if (restaurantId != -1) {
                showRestaurantDetails(restaurantId)
            }
        }
    }

    /**
     * Both parts of the parsed pair must be non-null to open the restaurant at a place; otherwise
     * a parse-failure toast is shown.
     */
    fun parseCode(code: String) {
        val codeInfo = CodeParser.parseRestaurantAndPlaceCode(code)
        if (codeInfo.first != null && codeInfo.second != null) {
            showRestaurantDetails(codeInfo.first!!, codeInfo.second!!)
        } else {
            Toast.makeText(this@MainTabsActivity, R.string.code_parse_fail, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleInviteLink(data: Uri) {
        val helper = LinkHelper(this)
        val code = helper.parseInviteLink(data)
        // A null code from parseInviteLink shows the unsupported-link toast.
        code?.let {
            showInvitesDialog(code)
        } ?: LinkHelper(this).showUnsupportedLinkToast()
    }

    private fun showInvitesDialog(code: String) {
        val dialog = InviteFromFriendDialog(this)
        val presenter = InviteDialogPresenterImpl(
                code, dialog, DependencyProvider.apiService())
        dialog.configureWithPresenter(presenter)
        dialog.listener = this
        dialog.show()
    }

    /**
     * placeNumber is assigned only when non-null, so the fragment keeps its own default; a null
     * mealId becomes 0 and the other values are copied as given.
     */
    fun showRestaurantDetails(
            restaurantId: Int,
            placeNumber: Int? = null,
            pickupOption: String? = null,
            pickupTime: Long? = null,
            couponCode: String? = null,
            mealId: Int? = null,
            categoryId: Int? = null
    ) {
        val restaurantDetails = RestaurantDetailsFragment()

        restaurantDetails.restaurantId = restaurantId
        placeNumber?.let { restaurantDetails.placeNumber = it }
        restaurantDetails.pickupOption = pickupOption
        restaurantDetails.pickupTime = pickupTime
        restaurantDetails.couponCode = couponCode
        restaurantDetails.mealToSelect = mealId ?: 0
        restaurantDetails.categoryId = categoryId

        navigation?.push(restaurantDetails)
    }

    private fun handleMealDealEvent(intent: Intent) {
        // The extras are removed after reading so that a later checkIntent or onNewIntent on this
        // same intent does not send the event again; a non-numeric value makes toInt throw
        // NumberFormatException.
        intent.getStringExtra("restaurant_id")?.let {
            val restaurantId = it.toInt()
            intent.removeExtra("restaurant_id")

            var mealId = intent.getStringExtra("meal_id")?.toInt() ?: 0
            intent.removeExtra("meal_id")

            // The event is sent only when the restaurant id is positive; a missing meal id is sent
            // as 0.
            if (restaurantId > 0) tabsViewModel.updateMealDealEvent(MealDealEvent(restaurantId, mealId))
        }
    }

    private fun handleOrderSummaryEvent(intent: Intent) {
        // The JSON is parsed into OrderHistoryNotificationInfo, and its id opens
        // OrderSummaryActivity under the orderNotificationFlow name.
        intent.getStringExtra("order")?.let {
            EA.logEvent("openFromOrderNotification")
            val gson = Gson()
            val info = gson.fromJson(it, OrderHistoryNotificationInfo::class.java)
            val intentOrder = Intent(this, OrderSummaryActivity::class.java)
            intentOrder.putExtra("flow_name", "orderNotificationFlow")
            OrderSummaryActivity.updateIntent(intentOrder, info.id, true, false)
            startActivity(intentOrder)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Empty arrays, which Android delivers for an interrupted request, are ignored; request
        // code 1 means location and 250 means camera.
        if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            // The spread builds a new Array<String> from the permissions and pairs it with the
            // grant results.
            val res = Pair(arrayOf(*permissions), grantResults)
            if (requestCode == 1) {
                tabsViewModel.locationPermissionChanged.postValue(res)
            } else if (requestCode == 250) {
                tabsViewModel.cameraPermissionChanged.postValue(res)
            }
        }
    }

    /**
     * Opens restaurant details for the invite's order restaurant and passes the invite model
     * along.
     */
    override fun onConfirmInvite(model: InviteDialogViewModel) {
        val restaurantDetails = RestaurantDetailsFragment()

        restaurantDetails.restaurantId = model.order.restaurantId
        restaurantDetails.inviteModel = model

        navigation?.push(restaurantDetails)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK from the immediate update flow, such as a user cancel,
        // shows the go-to-market dialog.
        if (requestCode == REQUEST_UPDATE) {
            if (resultCode != RESULT_OK) {
                showGoToMarketDialog()
            }
            Log.d("REQUEST_UPDATE", resultCode.toString())
        }
    }
}
