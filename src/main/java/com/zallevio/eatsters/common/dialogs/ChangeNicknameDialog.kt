/*
 * Dialog for editing the user's nickname. The caller must call configure with the current nickname
 * after construction. The confirm button stays disabled until the trimmed text is non-empty and
 * differs from that nickname. Tapping it sends the trimmed nickname to the API and swaps the
 * button for a progress bar. On failure it shows a toast and restores the button. On success it
 * writes the returned nick into the stored user, notifies the listener and closes.
 */
package com.zallevio.eatsters.common.dialogs

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.RxHelper
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.model.User

class ChangeNicknameDialog(context: Context) :
        BaseDialog<ChangeNicknameDialogListener>(context) {

    init {
        setContentView(R.layout.dialog_change_nickname)
    }

    /**
     * The text is set before the watcher is attached, so the initial value does not pass through
     * it.
     */
    fun configure(nickName: String){
        setOnCancelListener({
            listener?.onNicknameDialogCanceled()
        })

        val bConfirm = findViewById<Button>(R.id.bConfirm)
        bConfirm.isEnabled = false;
        val pbLoading = findViewById<ProgressBar>(R.id.pbLoading)
        val etNickname = findViewById<EditText>(R.id.etNickname)
        etNickname.setText(nickName)

        etNickname.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Compares the trimmed text, which the request below sends.
                val text = etNickname.getText().toString().trim()
                // With nickName "bob", typing " bob " trims to "bob", which is equal, so the
                // button stays disabled.
                if(text.isEmpty() || text.equals(nickName))
                    bConfirm.isEnabled = false
                else
                    bConfirm.isEnabled = true
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        bConfirm.setOnClickListener {
            // Hides the button while the request runs, which blocks repeated taps until an error
            // restores it.
            it.visibility = View.INVISIBLE
            pbLoading.visibility = View.VISIBLE

            val nickname = etNickname.text.toString().trim()
            RxHelper.observeT(DependencyProvider.apiService().updateNickname(nickname))
                    .subscribe(object : SimpleObserver<User>(){
                        override fun onApiException(e: ApiException) {
                            Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show()
                            bConfirm.visibility = View.VISIBLE
                            pbLoading.visibility = View.INVISIBLE
                        }

                        override fun onNext(user: User) {
                            // Only the nick field is copied from the response into the stored
                            // user, and the result is saved back.
                            DependencyProvider.preferences().setUser(DependencyProvider.preferences().getUser().apply{
                                nick = user.nick
                            })
                            listener?.onNicknameUpdatedSuccessFully()
                            dismiss()
                        }
                    })
        }
    }
}
