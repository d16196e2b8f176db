/*
 * Shows the signed-in user's profile and their restaurant subscriptions. It lets them toggle
 * subscriptions, edit their phone number and nickname, open a restaurant, or log out.
 * ProfileViewModel is built from the user saved in Preferences and feeds two LiveData streams:
 * loading, error and fetched states for the list, and the outcomes of subscribe actions. A fetch
 * starts in willBecomeActive or on swipe-to-refresh, and each fetched state reloads the user from
 * storage, redraws the header and hands the list to one reused SubscribesAdapter. Observers are
 * registered in onActivityCreated, which runs after onViewCreated has already set up the views.
 */
package com.zallevio.eatsters.fragments.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.login.WelcomeActivity
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.dialogs.ChangeNicknameDialog
import com.zallevio.eatsters.common.dialogs.ChangeNicknameDialogListener
import com.zallevio.eatsters.common.dialogs.ChangePhoneNumberDialog
import com.zallevio.eatsters.common.dialogs.ChangePhoneNumberDialogListener
import com.zallevio.eatsters.common.fragments.MainViewModel
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.model.Subscribe
import com.zallevio.eatsters.common.util.Preferences
import com.zallevio.eatsters.common.util.Toasts
import com.zallevio.eatsters.common.view.SubscribeTextView
import com.facebook.login.LoginManager

class ProfileFragment : ObservableFragment(), ChangePhoneNumberDialogListener,
    ChangeNicknameDialogListener, SubscribesAdapterDelegate {

    /**
     * The factory reads the stored user only when the view model is first created, so the view
     * model starts from the user saved at that moment.
     */
    private val profileViewModel: ProfileViewModel by viewModels(factoryProducer = {
        val preferences = Preferences.getInstance(context)
        val user = preferences.user
        ProfileViewModelFactory(user)
    })

    private val mainViewModel: MainViewModel by activityViewModels()
    /**
     * Holds the last fetched list, so that a subscribe result carrying only an id can be matched
     * back to a restaurant name.
     */
    private var subscriptions: List<Subscribe>? = null
    /**
     * Created on the first fetched state and kept across refreshes, so later fetches only replace
     * its data.
     */
    private var adapter: SubscribesAdapter? = null


    /**
     * The observers are tied to viewLifecycleOwner, so each recreated view gets fresh observers
     * and the old ones stop with the destroyed view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        startObserving()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureSwipeToRefresh()
        initView()
    }

    fun startObserving() {
        profileViewModel.subscribes().observe(viewLifecycleOwner, Observer { viewState: ProfileViewState ->

            when (viewState) {
                is ProfileViewState.Loading -> {
                    if(viewState.show) showLoading() else hideLoading()
                }
                is ProfileViewState.Error -> {
                    showError(viewState.message)
                }
                is ProfileViewState.Fetched -> {
                    // Refreshes the view model's user before the header is redrawn, because
                    // initUserInfo reads profileViewModel.user.
                    profileViewModel.loadUserFromStorage(requireContext())
                    initUserInfo()
                    subscriptions = viewState.subscribes
                    configureAdapter(viewState.subscribes)
                    hideLoading()
                }
            }
        })

        profileViewModel.subscribeActionState.observe(viewLifecycleOwner, Observer {
            // The value is a pair: first holds the outcome and second holds the id of the
            // restaurant the action was for.
            when (val state = it.first) {
                is ActionState.Error -> {
                    Toasts.errorToast(activity, state.code)
                }
                is ActionState.ServerError -> {
                    Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT)
                        .show()
                }
                is ActionState.Success -> {
                    // isSubscribed was already flipped in subscribeToRestaurant, so on success it
                    // holds the new state and picks the message. If a refetch dropped that id, no
                    // message is posted.
                    val subscribe = subscriptions?.find { subscription -> subscription.id == it.second }
                    if (subscribe != null) {
                        // Posted through the activity-scoped MainViewModel, so the snackbar
                        // message goes to the activity-scoped view model shared beyond this
                        // fragment.
                        mainViewModel.snackBarMsgEvent.postValue(
                            if (subscribe.isSubscribed)
                                getString(R.string.subscribe_to_restaurant_msg, subscribe.name)
                            else
                                getString(R.string.unsubscribe_from_restaurant_msg, subscribe.name)
                        )
                    }
                }
            }
        })
    }

    /**
     * An Int error is passed to Toasts.errorToast and a String is toasted as-is. Any other type
     * only stops the spinner.
     */
    private fun showError(error: Any) {
        hideLoading()
        when (error) {
            is Int -> Toasts.errorToast(activity, error)
            is String -> Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
        }
    }

    private fun showLoading() {
        // The safe call means a missing refresh layout is skipped, but requireView still throws if
        // the fragment has no view.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing =
            true
    }

    private fun hideLoading() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing =
            false
    }

    private fun configureSwipeToRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        // Pulling down calls load again, and the Loading or Fetched state that follows turns the
        // spinner off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener { profileViewModel.load() }
    }

    private fun configureAdapter(items: List<Subscribe>) {
        if (adapter == null) {
            adapter = SubscribesAdapter(this)
            requireView().findViewById<RecyclerView>(R.id.rvSubscribes).adapter = adapter
        } else {
            // When the view is recreated, the adapter field survives but the new RecyclerView has
            // none, so the same adapter is attached again.
            if (requireView().findViewById<RecyclerView>(R.id.rvSubscribes).adapter == null)
                requireView().findViewById<RecyclerView>(R.id.rvSubscribes).adapter = adapter
        }

        adapter?.setDataSet(items)
    }

    private fun subscribeToRestaurant(view: SubscribeTextView, s: Subscribe) {
        // Example: a row with isSubscribed false gives shouldSubscribe true, so the button is
        // redrawn as subscribed, the model is set to true, and true is sent to the view model, all
        // before any reply.
        val shouldSubscribe = !s.isSubscribed

        view.init(shouldSubscribe, true, true)

        s.isSubscribed = shouldSubscribe

        profileViewModel.handleSubscribeAction(s.id, shouldSubscribe)
    }


    private fun initUserInfo() {
        val user = profileViewModel.user

        // Without a nickname, a prompt is shown in the accent colour. With one, primary text
        // colour is used, and both branches set the colour explicitly.
        if (user.nick == null) {
            requireView().findViewById<TextView>(R.id.tvName).setText(R.string.create_nick)
            requireView().findViewById<TextView>(R.id.tvName)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
        } else {
            requireView().findViewById<TextView>(R.id.tvName).text = user.nick
            requireView().findViewById<TextView>(R.id.tvName)
                .setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorPrimaryText
                    )
                )
        }

        requireView().findViewById<TextView>(R.id.tvEmail).text = user.email

        requireView().findViewById<TextView>(R.id.tvPhone).text = user.phone

        // A null or blank Facebook id gets the bundled avatar. Otherwise the large Facebook Graph
        // picture is loaded, cropped to a circle, with the avatar shown on error.
        if (user.fBid.isNullOrBlank()) {
            requireView().findViewById<ImageView>(R.id.ivProfilePic).setImageDrawable(resources.getDrawable(R.drawable.avatar))
        } else {
            Glide.with(this)
                    .load("http://graph.facebook.com/${user.fBid}/picture?type=large")
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .into(requireView().findViewById<ImageView>(R.id.ivProfilePic))
                .onLoadFailed(resources.getDrawable(R.drawable.avatar))
        }
    }

    private fun initView() {
        initUserInfo()
        // Logout clears the Facebook session, the stored user, the current order, the saved
        // payment method and payment methods, and the order review data. It also resets the
        // first-payment and welcome flags. The stored user is set to null before
        // buildNewApiService is called.
        requireView().findViewById<TextView>(R.id.tvLogout).setOnClickListener {
            LoginManager.getInstance().logOut()
            val preferences = Preferences.getInstance(activity)
            preferences.user = null
            MyApplication.instance.buildNewApiService()
            MyApplication.instance.order = null
            Preferences.getInstance(activity).setPaymentMethodId(null) //reset the payment method id
            Preferences.getInstance(activity)
                .removeAllPaymentMethods() //Also clear the payment methods when the user logs out
            Preferences.getInstance(activity).isPayingFirstTime =
                true //also resets the paying first visit to true
            Preferences.getInstance(activity).setIsInWelcome(true)

            DependencyProvider.orderReviewManager().clearData()

            // These flags start WelcomeActivity in a fresh task and clear the existing one.
            // Together with finish, Back cannot return to the signed-in screens.
            startActivity(
                Intent(activity, WelcomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            requireActivity().finish()
        }

        requireView().findViewById<ImageButton>(R.id.ibEditPhone).setOnClickListener {
            val dialog = ChangePhoneNumberDialog(requireContext()).apply {
                listener = this@ProfileFragment
            }

            dialog.show()
        }

        requireView().findViewById<ImageButton>(R.id.ibEditNickname).setOnClickListener {

            val dialog = ChangeNicknameDialog(requireContext()).apply {
                // Pre-fills the dialog with the current nickname, or with an empty text when there
                // is none.
                this.configure(profileViewModel.user.nick ?: "")
                this.listener = this@ProfileFragment
            }

            dialog.show()
        }
    }

    /**
     * Each time this fragment becomes active, the profile and the subscriptions are fetched again.
     */
    override fun willBecomeActive() {
        profileViewModel.load()
    }

    override fun onPhoneNumberDialogCanceled() {
    }

    /**
     * The header is redrawn from the user reloaded from storage, so a successful change shows at
     * once without a network fetch.
     */
    override fun onPhoneNumberUpdatedSuccessFully() {
        profileViewModel.loadUserFromStorage(requireContext())
        initUserInfo()
    }

    override fun onNicknameDialogCanceled() {
    }

    override fun onNicknameUpdatedSuccessFully() {
        profileViewModel.loadUserFromStorage(requireContext())
        initUserInfo()
    }

    /**
     * Tapping a row's subscribe button toggles the subscription for that row's restaurant.
     */
    override fun onItemClicked(subscribeButton: SubscribeTextView, subscribe: Subscribe) {
        subscribeButton?.let {
            subscribeToRestaurant(it, subscribe)
        }
    }

    override fun onItemSelect(item: Subscribe) {
        // If navigation() returns null the tap does nothing. Otherwise a details screen for the
        // restaurant's id is pushed.
        navigation()?.let { navigation ->
            navigation.push(RestaurantDetailsFragment().apply {
                this.restaurantId = item.id
            })
        }
    }
}
