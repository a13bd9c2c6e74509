/*
 * Signup step where the user chooses between a PIN and a pattern for the master password. Each
 * button passes the matching InputMode to selectInputMode on the hosting MasterPasswordActivity.
 * The tracker is injected through PasswordTypeComponent in onCreate and then records a view event
 * on each resume.
 */
package com.getkeepsafe.applock.ui.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.getkeepsafe.applock.R;
import com.getkeepsafe.applock.analytics.AnalyticsTracker;
import com.getkeepsafe.applock.injection.PasswordTypeComponent;
import com.getkeepsafe.applock.ui.base.BaseFragment;
import com.getkeepsafe.applock.views.InputMode;

public class ChoosePasswordTypeFragment extends BaseFragment {
  AnalyticsTracker tracker;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    d(true);
    ((PasswordTypeComponent) getComponent()).inject(this);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    final View view = inflater.inflate(R.layout.fragment_password_type_select, container, false);
    // Binding attaches the click handlers to the two buttons; onDestroyView undoes it.
    ButterKnife.bind(this, view);
    return view;
  }

  @OnClick(R.id.button_create_pin)
  void choosePin() {
    // The cast fails unless h() returns a MasterPasswordActivity.
    final MasterPasswordActivity parent = (MasterPasswordActivity) h();
    parent.selectInputMode(InputMode.PIN);
  }

  @OnClick(R.id.button_create_pattern)
  void choosePattern() {
    final MasterPasswordActivity parent = (MasterPasswordActivity) h();
    parent.selectInputMode(InputMode.PATTERN);
  }

  @Override
  public void onResume() {
    super.onResume();
    tracker.track("VIEW_SELECT_PASSWORD_TYPE");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unbinding happens after the base class has torn down the view.
    ButterKnife.unbind(this);
  }
}
