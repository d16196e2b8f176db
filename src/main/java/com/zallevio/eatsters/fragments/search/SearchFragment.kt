/*
 * Search screen that streams the search field's text to SearchViewModel and shows the results it
 * returns through SearchResultAdapter. The text subscription is made in onViewCreated, recreated
 * when the network changes and disposed in onDestroyView. Success states build or update the
 * adapter, and Error states show a toast. Choosing a result hides the keyboard, posts the result
 * to the activity-scoped TabsViewModel and closes the screen.
 */
package com.zallevio.eatsters.fragments.search

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.model.SearchResult
import com.zallevio.eatsters.common.util.Toasts
import com.zallevio.eatsters.fragments.TabsViewModel
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

class SearchFragment : ObservableFragment(), SearchResultCellAdapterDelegate {

    private val viewModel: SearchViewModel by viewModels()
    private val tabsViewModel: TabsViewModel by activityViewModels()

    private var searchObservable: Disposable? = null
    /**
     * True until the first onResume, so the keyboard is forced open once per fragment instance and
     * not on each return to the screen.
     */
    private var afterCreate = true

    private var adapter: SearchResultAdapter? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.closeBtn).setOnClickListener(View.OnClickListener {
            removeKeyboard()
            closeFragment()
        })

        requireView().findViewById<ImageButton>(R.id.searchBtn).setOnClickListener(View.OnClickListener {
            searchButtonTapped()
        })

        // The keyboard's search action works like the search button and is consumed; other actions
        // return false and keep their default handling.
        requireView().findViewById<EditText>(R.id.mainSearchText).setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    searchButtonTapped()
                    return@OnEditorActionListener true
                }
                else -> {
                }
            }
            false
        })

        configureSearchObservable()

        startObservingViewModelData()
    }

    override fun onResume() {
        super.onResume()
        if (afterCreate) {
            afterCreate = false
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            requireView().findViewById<EditText>(R.id.mainSearchText).requestFocus()

            // Showing the keyboard is posted so it runs after the current main-thread work, once
            // focus has been requested.
            Handler().post {
                showKeyboard(requireView().findViewById<EditText>(R.id.mainSearchText))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Ends the text subscription with the view, so no text events from the old EditText reach
        // the view model.
        searchObservable?.dispose()
    }

    /**
     * Forces a search for the current text. forceSearch is set first; clearing the field and
     * restoring it makes the text stream emit an empty string and then the same text again, even
     * when nothing changed. The cursor then goes to the end.
     */
    private fun searchButtonTapped() {
        viewModel.forceSearch = true
        val text = requireView().findViewById<EditText>(R.id.mainSearchText).text?.toString() ?: ""
        requireView().findViewById<EditText>(R.id.mainSearchText).setText("")
        requireView().findViewById<EditText>(R.id.mainSearchText).setText(text)
        requireView().findViewById<EditText>(R.id.mainSearchText).setSelection(text.length)

        removeKeyboard()
    }

    /**
     * Always hides the keyboard at window level and clears the field's focus; the explicit
     * InputMethodManager hide runs only inside a SearchModalFragment that has a dialog.
     */
    private fun removeKeyboard() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The keyboard is dismissed when search page is inside modal
        val fragment = parentFragment as? SearchModalFragment
        if (fragment?.dialog != null) {
            try {
                val imm: InputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.mainSearchText)?.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
            } catch (e: java.lang.Exception) {
            }
        }

        requireView().findViewById<EditText>(R.id.mainSearchText).clearFocus()
    }

    /**
     * textChanges emits the current text on subscription and on each change; the returned
     * Disposable is kept so the subscription can be ended.
     */
    private fun configureSearchObservable() {
        searchObservable = viewModel.observe(RxTextView.textChanges(requireView().findViewById<EditText>(R.id.mainSearchText))
            .map { it.toString() })
    }

    private fun startObservingViewModelData() {

        viewModel.searchResult().observe(viewLifecycleOwner) { state ->
            if (state is SearchViewState.Error) {
                showError(state.message)
            } else if (state is SearchViewState.Success) {
                configureAdapter(state.results)
            }
        }

        // Recreates the text subscription and forces a search for the text already in the field,
        // so results are fetched again without new typing.
        viewModel.networkChanged.observe(viewLifecycleOwner) {
            searchObservable?.dispose()
            searchObservable = null

            configureSearchObservable()
            searchButtonTapped()
        }
    }

    /**
     * An Int goes to Toasts.errorToast, a String is shown as a long toast, and any other type
     * shows nothing.
     */
    private fun showError(data: Any) {
        if (data is Int) {
            Toasts.errorToast(activity, data)
        } else if (data is String) {
            Toast.makeText(activity, data, Toast.LENGTH_LONG).show()
        }
    }

    private fun configureAdapter(items: List<SearchData>) {
        // Local copy allows a smart cast. The first list creates the adapter, which holds this
        // fragment only weakly. Later lists reuse the adapter and reattach it if the list has
        // none.
        val adapter = adapter
        if (adapter == null) {
            this.adapter = SearchResultAdapter(items, WeakReference(this))

            requireView().findViewById<RecyclerView>(R.id.list).adapter = this.adapter
            requireView().findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
        } else {
            if (requireView().findViewById<RecyclerView>(R.id.list).adapter == null) {
                requireView().findViewById<RecyclerView>(R.id.list).adapter = this.adapter
            }
            adapter.updateList(items)
        }
    }

    override fun didSelect(result: SearchResult) {
        removeKeyboard()
        // Posted so the result is published and the screen closed after the current click handling
        // has finished.
        this.view?.post {
            tabsViewModel.searchAction.postValue(result)

            closeFragment()
        }
    }
}
