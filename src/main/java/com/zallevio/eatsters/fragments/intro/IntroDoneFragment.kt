/*
 * Final intro screen: inflates its layout, renders the header from HTML and forwards the continue
 * button's click to the hosting IntroActivity.
 */
package com.zallevio.eatsters.fragments.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.IntroActivity

class IntroDoneFragment : Fragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = inflater.inflate(R.layout.fragment_intro_done, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    requireView().findViewById<TextView>(R.id.tvHeader).apply {
      // Legacy mode turns the string resource's HTML markup into styled text rather than showing
      // raw tags.
      text = HtmlCompat.fromHtml(getString(R.string.intro_done_header), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
    // If the host is not an IntroActivity or the fragment is detached, the cast yields null and
    // the click does nothing.
    requireView().findViewById<Button>(R.id.bContinue).setOnClickListener {
      (activity as? IntroActivity)?.onMyDonePressed()
    }
  }
}
