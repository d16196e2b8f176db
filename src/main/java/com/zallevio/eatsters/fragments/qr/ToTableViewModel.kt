/*
 * Holds one LiveData flag telling whether the QR scanner should run.
 */
package com.zallevio.eatsters.fragments.qr

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ToTableViewModel : ViewModel() {
    val scannerState = MutableLiveData<Boolean>()
}
