/*
 * Turns a stream of typed text into search screen states. observe sends queries of three or more
 * characters, or any non-blank text when forceSearch is set, to the search API, and anything else
 * to suggestionsObservable. It then groups the answers with map and posts them to viewState, which
 * is read through searchResult. The suggestions cache is shared between suggestion requests.
 */
package com.zallevio.eatsters.fragments.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.common.api.ErrorHelper
import com.zallevio.eatsters.common.fragments.base.BaseViewModel
import com.zallevio.eatsters.common.fragments.restaurants.LocationProvider
import com.zallevio.eatsters.common.model.SearchResult
import com.zallevio.eatsters.common.model.SearchType
import com.zallevio.eatsters.common.util.SingleLiveEvent
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SearchViewModel : BaseViewModel() {

    /**
     * Lets the next query run below three characters; observe clears it once that query is sent.
     */
    var forceSearch: Boolean = false
    internal val apiService = DependencyProvider.apiService()
    private val viewState = MediatorLiveData<SearchViewState>()
    private val locationProvider = LocationProvider.shared
    /**
     * Last suggestions fetched; they are shown at once while new ones load, and again if loading
     * fails.
     */
    internal var suggestions = mutableListOf<SearchResult>()
    var networkChanged: SingleLiveEvent<Boolean> = SingleLiveEvent<Boolean>()

    /**
     * Posts true only when the network comes back online, so observers can search again; going
     * offline posts nothing.
     */
    override fun newtorkStateChanged() {
        if (networkState.isOffline) {
            return
        }
        networkChanged.postValue(true)
    }

    /**
     * distinctUntilChanged drops repeated text, and debounce then waits for 300 ms without input
     * before a query goes on. A new query drops the answer still awaited for the one before.
     */
    fun observe(observable: Observable<String>): Disposable {
        return observable.doOnNext({
        }).distinctUntilChanged().debounce(300, TimeUnit.MILLISECONDS)
            .switchMap {
                // Example: "ab" with forceSearch false goes to suggestions, "abc" goes to the
                // search API, and blank text always gets suggestions.
                if (!it.isBlank() && (it.length >= 3 || forceSearch)) {
                    forceSearch = false
                    apiService.search(it, locationProvider.getLatitude(), locationProvider.getLongitude()).map {
                            // Predictions come first, then the data results, all in the
                            // predictions list the API returned.
                            val predictions = it.predictions
                            predictions.addAll(it.data)
                            predictions
                    }
                } else {
                    suggestionsObservable()
                }
            }.observeOn(AndroidSchedulers.mainThread()).retry(3).subscribe({
                viewState.postValue(
                    SearchViewState.Success(
                        map(it)
                    )
                )
            }, {
                // Shown once the retries have failed too.
                viewState.postValue(SearchViewState.Error(ErrorHelper.getApiExeption(it).errorCode))
            });
    }


    /**
     * Groups results into sections in the fixed order meals, restaurants, places, trains, each
     * under its header; a type with no results gets no header. Example: [restaurant A, meal B,
     * restaurant C] gives [MEAL header, B, RESTAURANT header, A, C].
     */
    private fun map(items: List<SearchResult>): MutableList<SearchData> {
        val list = mutableListOf<SearchData>()

        val groups = items.groupBy { it.searchType() }

        val meals = mutableListOf<SearchData>()
        val restaurants = mutableListOf<SearchData>()
        val places = mutableListOf<SearchData>()
        val trains = mutableListOf<SearchData>()

        groups.forEach {
            when (it.key) {
                SearchType.MEAL -> meals.addAll(it.value.map { SearchData.Item(it) })
                SearchType.RESTAURANT -> restaurants.addAll(it.value.map { SearchData.Item(it) })
                SearchType.PLACE -> places.addAll(it.value.map { SearchData.Item(it) })
                SearchType.TRAIN -> trains.addAll(it.value.map { SearchData.Item(it) })
            }
        }
        if (meals.isNotEmpty()) {
            list.add(SearchData.Header(SearchType.MEAL))
            list.addAll(meals)
        }
        if (restaurants.isNotEmpty()) {
            list.add(SearchData.Header(SearchType.RESTAURANT))
            list.addAll(restaurants)
        }
        if (places.isNotEmpty()) {
            list.add(SearchData.Header(SearchType.PLACE))
            list.addAll(places)
        }
        if (trains.isNotEmpty()) {
            list.add(SearchData.Header(SearchType.TRAIN))
            list.addAll(trains)
        }
        return list
    }

    private fun suggestionsObservable(): Observable<MutableList<SearchResult>> =
        Observable.create { emitter ->
        if (suggestions.isNotEmpty()) {
            // A copy is sent, so later changes to the cache don't alter the list already emitted.
            emitter.onNext(suggestions.toMutableList())
        }
        // Disposed with the query's stream.
        emitter.setDisposable(apiService.searchSuggestions().subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread()).doOnError {
                emitter.onNext(suggestions)
            }.subscribe({
                this@SearchViewModel.suggestions = it
                emitter.onNext(it)
            }, {
                emitter.onError(it);
            }))
    }

    fun searchResult(): LiveData<SearchViewState> {
        return viewState
    }
}
