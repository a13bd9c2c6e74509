/*
 * Connects the PIN and pattern buttons in a view hierarchy to the fragment's choosePin and
 * choosePattern through click listeners. findRequiredView fails when a button id is missing, and
 * the quoted text names the method for that error. unbind has nothing to clear because no view
 * fields are stored.
 */
package com.getkeepsafe.applock.ui.signup;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.ButterKnife.ViewBinder;

import com.getkeepsafe.applock.R;

public class ChoosePasswordTypeFragment$$ViewBinder implements ViewBinder<ChoosePasswordTypeFragment> {
  @Override
  public void bind(ButterKnife.Finder finder, final ChoosePasswordTypeFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_create_pin, "method 'choosePin'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          target.choosePin();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.button_create_pattern, "method 'choosePattern'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          target.choosePattern();
        }
      }
    );
  }

  @Override
  public void unbind(ChoosePasswordTypeFragment target) {
  }
}
