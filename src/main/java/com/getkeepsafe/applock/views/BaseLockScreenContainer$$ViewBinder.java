/*
 * Copies the views of the inflated lock-screen layout into the view fields of a
 * BaseLockScreenContainer, and clears them again. bind looks up each view by resource id in source
 * through the finder, which rejects a missing view and names the quoted field in its message.
 * Where the field has a narrower type than View, bind also casts the view to that type. unbind
 * nulls every field that bind set. BaseLockScreenContainer's constructor reaches this through
 * ButterKnife.bind(this, rootView).
 */
package com.getkeepsafe.applock.views;

import android.view.View;

import butterknife.ButterKnife;

import com.getkeepsafe.applock.R;

public class BaseLockScreenContainer$$ViewBinder implements ButterKnife.ViewBinder<BaseLockScreenContainer> {
  @Override public void bind(
      ButterKnife.Finder finder,
      BaseLockScreenContainer target,
      Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.activity_password_mask_container, "field 'mMaskContainer'");
    target.mMaskContainer = finder.castView(view, R.id.activity_password_mask_container, "field 'mMaskContainer'");
    view = finder.findRequiredView(source, R.id.activity_password_pin_pad_switcher, "field 'mContainerSwitcher'");
    target.mContainerSwitcher = finder.castView(view, R.id.activity_password_pin_pad_switcher, "field 'mContainerSwitcher'");
    // mContainer and mUpperContainer are declared as plain View, so the found view is stored
    // directly with no cast step.
    target.mContainer = finder.findRequiredView(source, R.id.activity_password_container, "field 'mContainer'");
    target.mUpperContainer = finder.findRequiredView(source, R.id.pin_entry_upper_layout, "field 'mUpperContainer'");
    view = finder.findRequiredView(source, R.id.pin_entry_container, "field 'mInputEntryContainer'");
    target.mInputEntryContainer = finder.castView(view, R.id.pin_entry_container, "field 'mInputEntryContainer'");
    view = finder.findRequiredView(source, R.id.pin_entry_pin_field, "field 'mPinTextView'");
    target.mPinTextView = finder.castView(view, R.id.pin_entry_pin_field, "field 'mPinTextView'");
    view = finder.findRequiredView(source, R.id.icon, "field 'mIcon'");
    target.mIcon = finder.castView(view, R.id.icon, "field 'mIcon'");
    view = finder.findRequiredView(source, R.id.fingerprint_icon, "field 'mFingerprintIcon'");
    target.mFingerprintIcon = finder.castView(view, R.id.fingerprint_icon, "field 'mFingerprintIcon'");
    view = finder.findRequiredView(source, R.id.keyboard_button, "field 'mKeyboardButton'");
    target.mKeyboardButton = finder.castView(view, R.id.keyboard_button, "field 'mKeyboardButton'");
  }

  /**
   * Drops every view reference that bind set, so the target no longer holds the layout. These
   * fields are null afterwards and must not be touched until bind runs again.
   */
  @Override public void unbind(BaseLockScreenContainer target) {
    target.mMaskContainer = null;
    target.mContainerSwitcher = null;
    target.mContainer = null;
    target.mUpperContainer = null;
    target.mInputEntryContainer = null;
    target.mPinTextView = null;
    target.mIcon = null;
    target.mFingerprintIcon = null;
    target.mKeyboardButton = null;
  }
}
