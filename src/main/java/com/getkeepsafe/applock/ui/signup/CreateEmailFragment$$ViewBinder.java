/*
 * Binds a CreateEmailFragment to a view hierarchy. It stores the container, email entry, message
 * and enter button in the fragment's fields, and adds listeners that pass editor actions, text
 * changes, enter clicks and skip clicks on to the fragment. Each findRequiredView fails when its
 * id is missing, and the quoted text names the field or method for that error.
 */
package com.getkeepsafe.applock.ui.signup;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.ButterKnife.ViewBinder;

import com.getkeepsafe.applock.R;

public class CreateEmailFragment$$ViewBinder implements ViewBinder<CreateEmailFragment> {
  @Override
  public void bind(ButterKnife.Finder finder, final CreateEmailFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'mContainer'");
    target.mContainer = finder.castView(view, R.id.container, "field 'mContainer'");
    view = finder.findRequiredView(source, R.id.enter_email, "field 'mEmailEntry', method 'onConfirmEditorAction', and method 'clearError'");
    target.mEmailEntry = finder.castView(view, R.id.enter_email, "field 'mEmailEntry'");
    ((TextView) view).setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // The fragment's boolean tells the TextView whether the action was consumed. Only
          // actionId is passed on, and the KeyEvent is dropped.
          return target.onConfirmEditorAction(actionId);
        }
      }
    );
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.clearError();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    view = finder.findRequiredView(source, R.id.email_message, "field 'mMessage'");
    target.mMessage = finder.castView(view, R.id.email_message, "field 'mMessage'");
    view = finder.findRequiredView(source, R.id.enter, "field 'mEnterButton' and method 'enterEmail'");
    target.mEnterButton = finder.castView(view, R.id.enter, "field 'mEnterButton'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          target.enterEmail();
        }
      }
    );
    // The skip button is not kept in a field; it only gets a listener.
    view = finder.findRequiredView(source, R.id.skip, "method 'skipEntry'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          target.skipEntry();
        }
      }
    );
  }

  @Override
  public void unbind(CreateEmailFragment target) {
    // Only the fields are cleared, so the fragment drops its view references. The listeners stay
    // on the views.
    target.mContainer = null;
    target.mEmailEntry = null;
    target.mMessage = null;
    target.mEnterButton = null;
  }
}
