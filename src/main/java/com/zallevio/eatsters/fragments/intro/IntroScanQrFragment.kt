/*
 * Static intro slide whose whole view comes from inflating one layout, with no state kept.
 */
package com.zallevio.eatsters.fragments.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.zallevio.eatsters.R

/**
 * Intro slide; its texts come from the layout.
 */
class IntroScanQrFragment : Fragment() {

  /**
   * container only supplies layout parameters here; the fragment manager attaches the view
   * afterwards.
   */
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = inflater.inflate(R.layout.fragment_intro_scan_qr, container, false)
}
