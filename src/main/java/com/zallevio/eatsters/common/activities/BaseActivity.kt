/*
 * Labels each screen with a flow name taken from the launching intent's "flow_name" extra. If the
 * extra is missing, the label stays "unknownFlow".
 */
package com.zallevio.eatsters.common.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    var flowName: String = "unknownFlow"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFlowNameIfExist()
    }

    protected fun setFlowNameIfExist() {
        val intent = this.intent
        intent?.getStringExtra("flow_name")?.let { flowName = it }
    }
}
