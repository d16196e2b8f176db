/*
 * Dialog that collects a restaurant, chosen from a list loaded by TrainsManager, plus wagon and
 * place numbers, and passes them to the listener's didSelect. Callers set selectedRestaurant and
 * the number fields before the dialog starts. A non-null selectedRestaurant switches it to edit
 * mode, which locks the restaurant field and prefills everything. Otherwise onStart loads trains
 * for restaurantId, and reset() shows the result and attaches an autocomplete adapter. Picking an
 * item stores it in trainsManager.currentRestaurant, and confirmTapped checks that value and both
 * number fields before calling the listener and dismissing.
 */
package com.zallevio.eatsters.common.dialogs.order_on_train

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.dialogs.BaseDialog
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.util.runOnMainThread
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class OrderOnTrainDialog(context: Context): BaseDialog<OrderOnTrainDialogListener>(context) {

    var selectedRestaurant: Restaurant? = null
    /**
     * Read only in create mode, where it is passed to loadTrains.
     */
    var restaurantId: Int = -1
    /**
     * A value below zero leaves the matching field empty, because onStart only prefills values
     * that are zero or more.
     */
    var selectedPlaceNumber: Int = -1
    var selectedVagonNumber: Int = -1
    /**
     * Derived on every read. selectedRestaurant must therefore be set before the dialog starts,
     * since onStart picks the mode from it.
     */
    val editMode: Boolean
        get() {
            return selectedRestaurant != null
        }

    val trainsManager: TrainsManager = TrainsManager()

    /**
     * The click, focus and item listeners are wired once here. Field text and the adapter are set
     * again in onStart each time the dialog starts.
     */
    init {
        setContentView(R.layout.dialog_order_on_train)
        configureInitialState()
    }

    override fun onStart() {
        super.onStart()

        // Placeholder until reset() replaces it after loading. In edit mode it is overwritten
        // right away by the restaurant name.
        findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
            .setText(R.string.loading_with_dots)

        if (editMode) {
            findViewById<Button>(R.id.confirm_button)
                .setText(R.string.Confirm)
            findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                .let { it.isEnabled = false }
            findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                .let { it.setText(selectedRestaurant?.name ?: "") }

            if (selectedVagonNumber >= 0) {
                findViewById<TextInputEditText>(R.id.vagonNumber)
                    .setText(selectedVagonNumber.toString())
            }
            if (selectedPlaceNumber >= 0) {
                findViewById<TextInputEditText>(R.id.placeNumber)
                    .setText(selectedPlaceNumber.toString())
            }
        } else {
            //Order on train
            findViewById<Button>(R.id.confirm_button)
                .setText(R.string.open_restaurant)
            findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                .let { it.isEnabled = true }
            // The load callback is wrapped so that reset() updates the views on the main thread.
            trainsManager.loadTrains(
                { runOnMainThread { reset() } },
                restaurantId
            )
        }
    }

    /**
     * Shows the chosen restaurant's name, falling back to selectedRestaurant, and shows the
     * not-found text when both are null. It then installs a fresh adapter over trainsManager.
     * confirmTapped also calls it.
     */
    internal fun reset() {
        // In edit mode no trains are loaded: the edited restaurant stands.
        val currentRestaurant = trainsManager.currentRestaurant ?: selectedRestaurant

        if (currentRestaurant == null) {
            findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                .let { it.setText(context.getString(R.string.not_found)) }
        } else {
            findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                .let { it.setText(currentRestaurant.name) }
        }

        // A new adapter is built on every call, so it reflects the trains list as it stands now.
        val ara = RestaurantsAutoCompleteAdapter(context, trainsManager)

        findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
            .setAdapter(ara)
    }



    /**
     * Any failure here is ignored. With no focused view, a null token is passed.
     */
    private fun hideKeyboard() {
        try {
            val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val currentFocusedView = currentFocus
            inputManager.hideSoftInputFromWindow(currentFocusedView?.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
        } catch (ignore: Exception) {}
    }

    private fun configureInitialState() {
        findViewById<Button>(R.id.confirm_button)
            .let { it.setOnClickListener {
                confirmTapped()
            } }

        findViewById<ImageButton>(R.id.closeBtn)
            .let { it.setOnClickListener {
                cancelAction()
            } }

        // Gaining focus clears the text, installs a fresh adapter and opens the list. Losing focus
        // restores the chosen restaurant's name, so typed partial text does not stay.
        findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
            .let { it.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                        .let { it.setText("") }
                    findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                        .setAdapter(RestaurantsAutoCompleteAdapter(
                            context,
                            trainsManager
                        ))
                    findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                        .showDropDown()

                } else {
                    trainsManager.currentRestaurant?.let {
                        findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                            .setText(it.name)
                    }
                }
            }
        }

        // A tap focuses the field, opens the list and then hides the keyboard.
        findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
            .let { it.setOnClickListener {
                findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                    .let { it.requestFocus() }
                findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                    .showDropDown()
                hideKeyboard()
            }
        }


        findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
            .let { it.setOnDismissListener {  }
            }


        // Items that are not a Restaurant are ignored. A pick is stored as currentRestaurant, its
        // name is shown, the adapter is removed, and focus is cleared. Clearing focus runs the
        // focus-loss branch above, which writes the same name again.
        findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
            .let { it.setOnItemClickListener { parent, _, position, _ ->
                (parent?.getItemAtPosition(position) as? Restaurant)?.let {
                    trainsManager.currentRestaurant = it

                    trainsManager.currentRestaurant?.let {
                        findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                            .let { it2 -> it2.setText(it.name) }
                    }

                    findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                        .let { it2 -> it2.setAdapter(null) }

                    findViewById<MaterialAutoCompleteTextView>(R.id.autocompleteTrains)
                        .let { it2 -> it2.clearFocus() }
                }
            }
        }
    }

    /**
     * reset() runs before validation so the field shows the current choice. Each check marks or
     * clears its own layout's error, and all checks run before the result is decided.
     */
    private fun confirmTapped() {
        hideKeyboard()

        reset()

        var everythingOk = true

        // Only create mode checks the restaurant pick, since edit mode always uses
        // selectedRestaurant.
        if (!editMode) {
            trainsManager.currentRestaurant?.let {
                everythingOk = true
                findViewById<TextInputLayout>(R.id.trainsSpinner)
                    .let { it.error = "" }
            }
                ?: run {
                    // An empty trains list gets a message. A loaded list with nothing picked gets
                    // a single space instead, which puts the layout into its error state with no
                    // visible text, while an empty string clears the error.
                    if (trainsManager.trains.isEmpty()) {
                        everythingOk = false
                        findViewById<TextInputLayout>(R.id.trainsSpinner)
                            .let { it.error = "Cant load trains list" }
                    } else {
                        everythingOk = false
                        findViewById<TextInputLayout>(R.id.trainsSpinner)
                            .let { it.error = " " }
                    }
                }
        }

        // Only emptiness is checked here. The text is parsed with toInt only when the listener is
        // called below.
        findViewById<TextInputEditText>(R.id.vagonNumber)
            .let { it.text }
            .let {
                if (it == null || it.length == 0) {
                    everythingOk = false
                    findViewById<TextInputLayout>(R.id.vagonNumberLayout)
                        .let { it.error = " " }
                } else {
                    findViewById<TextInputLayout>(R.id.vagonNumberLayout)
                        .let { it.error = "" }
                }
            }

        findViewById<TextInputEditText>(R.id.placeNumber)
            .let { it.text }
            .let {
                if (it == null || it.length == 0) {
                    everythingOk = false
                    findViewById<TextInputLayout>(R.id.placeNumberLayout)
                        .let { it.error = " " }
                } else {
                    findViewById<TextInputLayout>(R.id.placeNumberLayout)
                        .let { it.error = "" }
                }
            }

        // Every failing field has already been marked, so the user sees all problems at once.
        if (!everythingOk) return

        // Both !! uses hold. editMode means selectedRestaurant is non-null, and in create mode a
        // null currentRestaurant would have set everythingOk to false and returned above.
        if (editMode) {
            listener?.didSelect(
                selectedRestaurant!!,
                findViewById<TextInputEditText>(R.id.vagonNumber).text.toString().toInt(),
                findViewById<TextInputEditText>(R.id.placeNumber).text.toString().toInt()
            )
        } else {
            listener?.didSelect(
                trainsManager.currentRestaurant!!,
                findViewById<TextInputEditText>(R.id.vagonNumber).text.toString().toInt(),
                findViewById<TextInputEditText>(R.id.placeNumber).text.toString().toInt()
            )
        }
        // Reached only after validation passes. The dialog closes even when no listener is set.
        dismiss()
    }

    /**
     * Closes without calling the listener, so nothing is selected.
     */
    private fun cancelAction() = dismiss()
}
