// Stand-in for Play Core's ReviewInfo (com.google.android.play:core talks to the Play Store, absent
// here): only the store hands these out, so none is ever made here.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
  ReviewInfo() {}
}
