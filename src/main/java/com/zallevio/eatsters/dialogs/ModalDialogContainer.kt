/*
 * Base bottom sheet dialog fragment that hosts its own child-fragment navigation stack inside
 * R.id.content_placeholder, built from the subclass's root fragment and navigation tag. A
 * DialogKeyKodeListener is created on attach and installed on the dialog at each resume, and it
 * sends back presses to that navigation. onDetach cuts the link. The navigation tag also names the
 * fragment when it is shown.
 */
package com.zallevio.eatsters.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.navigation_helper.ModallNavigation
import com.zallevio.eatsters.common.fragments.navigation_helper.RootFragmentProvider

/**
 * Dialog container with navigation
 */
@Suppress("LeakingThis")
abstract class ModalDialogContainer : BSStateLossDialogFragment(),
    RootFragmentProvider, KeyBackClickListener {


    var navigation: ModallNavigation? = null

    private var keybackListener: DialogKeyKodeListener? = null

    abstract override fun rootFragment(): ObservableFragment

    abstract fun navigationTag(): String

    override fun onAttach(context: Context) {
        keybackListener = DialogKeyKodeListener(this)
        super.onAttach(context)
    }

    override fun onDetach() {
        // Clearing the weak reference as well means a dialog still holding this key listener gets
        // false for back presses instead of reaching a detached fragment.
        this.keybackListener?.listener = null
        this.keybackListener = null
        super.onDetach()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // savedInstanceState is handed to configure, matching the state that onSaveInstanceState
        // writes through the navigation.
        configureNavigation(savedInstanceState)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        navigation?.onSaveInstanceState(outState)
    }

    override fun onResume() {
        keybackListener?.let {
            dialog?.setOnKeyListener(it)
        }
        super.onResume()
    }

    /**
     * With no navigation yet the result is false, so the dialog falls back to its default back
     * handling.
     */
    override fun onKeyBackClicked(): Boolean = navigation?.onBackPressed() ?: false

    private fun configureNavigation(savedInstanceState: Bundle?) {
        val navigation = ModallNavigation(rootFragmentProvider = this)
        val tag = navigationTag()
        this.navigation = navigation.configure(tag, savedInstanceState, childFragmentManager, R.id.content_placeholder)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_modal_container, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Only subclasses that return true get the DialogModifier expansion on show.
        if (skipCollapsed())
            dialog.setOnShowListener(DialogModifier())
        return dialog
    }

    open fun skipCollapsed(): Boolean {
        return false
    }

    override fun cancel() {
        dismiss()
    }

    fun show(manager: FragmentManager) {
        safeShow(manager, navigationTag())
    }
}
