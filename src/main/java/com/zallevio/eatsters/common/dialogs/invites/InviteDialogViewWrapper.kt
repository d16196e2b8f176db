/*
 * Lets callers on any thread drive an InviteDialogView. Each call is posted to the main dispatcher
 * and forwarded only if the weakly held view still exists. The view is looked up when each task
 * runs, not when it is posted, so a view collected in between makes later calls do nothing.
 */
package com.zallevio.eatsters.common.dialogs.invites

import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InviteDialogViewWrapper(
    val view: WeakReference<InviteDialogView>
) : InviteDialogView {

    /**
     * Read inside each task, so the lookup happens on the main thread at run time.
     */
    val v: InviteDialogView?
        get() = view.get()

    // Forwards view calls to the main thread
    fun runOnUI(task: () -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            task()
        }
    }

    override fun hideLoading() {
        runOnUI {
            v?.hideLoading()
        }
    }

    override fun showLoading() {
        runOnUI {
            v?.showLoading()
        }
    }

    override fun showError(error: InviteError) {
        runOnUI {
            v?.showError(error)
        }
    }

    override fun dismissView() {
        runOnUI {
            v?.dismissView()
        }
    }

    override fun handleConfirmInvite(model: InviteDialogViewModel) {
        runOnUI {
            v?.handleConfirmInvite(model)
        }
    }

    override fun update(model: InviteDialogViewModel) {
        runOnUI {
            v?.update(model)
        }
    }

}
