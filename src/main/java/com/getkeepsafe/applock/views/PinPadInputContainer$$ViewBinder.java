/*
 * Attaches the pin pad layout's keys to a PinPadInputContainer and detaches them again. bind
 * stores the backspace and submit views in their own fields and also collects all twelve keys into
 * mButtons. unbind nulls all three fields.
 */
package com.getkeepsafe.applock.views;

import android.view.View;

import butterknife.ButterKnife;

import com.getkeepsafe.applock.R;

public class PinPadInputContainer$$ViewBinder implements ButterKnife.ViewBinder<PinPadInputContainer> {
  @Override public void bind(ButterKnife.Finder finder, PinPadInputContainer target,
      Object source) {
    target.mBackspaceButton = finder.findRequiredView(source, R.id.backspace, "field 'mBackspaceButton'");
    target.mSubmitButton = finder.findRequiredView(source, R.id.pin_entry_submit_button, "field 'mSubmitButton'");
    // The list follows the pad's grid order: one to nine, submit, zero, backspace. Submit and
    // backspace therefore appear both here and in their own fields.
    target.mButtons = ButterKnife.Finder.listOf(
        finder.<View>findRequiredView(source, R.id.one, "field 'mButtons'"),
        finder.<View>findRequiredView(source, R.id.two, "field 'mButtons'"),
        finder.<View>findRequiredView(source, R.id.three, "field 'mButtons'"),
        finder.<View>findRequiredView(source, R.id.four, "field 'mButtons'"),
        finder.<View>findRequiredView(source, R.id.five, "field 'mButtons'"),
        finder.<View>findRequiredView(source, R.id.six, "field 'mButtons'"),
        finder.<View>findRequiredView(source, R.id.seven, "field 'mButtons'"),
        finder.<View>findRequiredView(source, R.id.eight, "field 'mButtons'"),
        finder.<View>findRequiredView(source, R.id.nine, "field 'mButtons'"),
        finder.<View>findRequiredView(source, R.id.pin_entry_submit_button, "field 'mButtons'"),
        finder.<View>findRequiredView(source, R.id.zero, "field 'mButtons'"),
        finder.<View>findRequiredView(source, R.id.backspace, "field 'mButtons'"));
  }

  /**
   * Clears all three fields, including the list, so the pad's views are released.
   */
  @Override public void unbind(PinPadInputContainer target) {
    target.mBackspaceButton = null;
    target.mSubmitButton = null;
    target.mButtons = null;
  }
}
