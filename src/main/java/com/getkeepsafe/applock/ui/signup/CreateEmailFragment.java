/*
 * Email step of signup. It fills the entry with a saved address or a device account name, and
 * keeps the soft keyboard shown while the screen is resumed. When the enter button or the
 * keyboard's Done action is used, it checks the trimmed text and sends a valid address to the
 * hosting MasterPasswordActivity through submitEmail. An invalid address shows an error and shakes
 * the container instead. Skip records an event and calls skipEmail, and any edit clears the
 * message.
 */
package com.getkeepsafe.applock.ui.signup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.getkeepsafe.applock.R;
import com.getkeepsafe.applock.analytics.AnalyticsTracker;
import com.getkeepsafe.applock.settings.AccountUtils;
import com.getkeepsafe.applock.ui.base.BaseFragment;
import com.getkeepsafe.applock.util.CharSequenceChecks;
import com.getkeepsafe.applock.util.Typefaces;
import com.getkeepsafe.applock.views.ShakeAnimator;

public class CreateEmailFragment extends BaseFragment {
  /**
   * Injected in onCreate through CreateEmailComponent, together with the tracker.
   */
  InputMethodManager inputMethodManager;
  AnalyticsTracker tracker;

  /**
   * These fields are set by ButterKnife.bind in onCreateView and cleared in onDestroyView, so they
   * are null outside that window.
   */
  @Bind(R.id.container) ViewGroup mContainer;
  @Bind(R.id.enter_email) EditText mEmailEntry;
  @Bind(R.id.email_message) TextView mMessage;
  @Bind(R.id.enter) Button mEnterButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    d(true);
    ((CreateEmailComponent) getComponent()).inject(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    final View root = inflater.inflate(R.layout.fragment_email_create, container, false);
    ButterKnife.bind(this, root);
    // Must come after bind because it writes to mEmailEntry. The text watcher is already attached
    // at this point, so prefilling also clears the message.
    prefillEmail();
    mEnterButton.setTypeface(Typefaces.button);
    return root;
  }

  private void prefillEmail() {
    String email = AccountUtils.getSavedEmail(h());
    // A saved email takes priority, and only an empty one falls back to device accounts. If no
    // account qualifies the result is null, and the field stays empty.
    if (CharSequenceChecks.isEmpty(email)) {
      mEmailEntry.setText(findAccountEmail(), TextView.BufferType.EDITABLE);
    } else {
      mEmailEntry.setText(email, TextView.BufferType.EDITABLE);
    }

    // Bring focus to the e-mail entry box
    mEmailEntry.requestFocus();
  }

  // Prefers a gmail.com account, otherwise the last valid e-mail account name
  private String findAccountEmail() {
    final AccountManager manager = AccountManager.get(h());
    String maybeEmail = null;
    for (Account account : manager.getAccounts()) {
      if (CharSequenceChecks.isValidEmail(account.name)) {
        maybeEmail = account.name;
        if (maybeEmail.endsWith("gmail.com")) {
          return maybeEmail;
        }
      }
    }

    return maybeEmail;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Forces the keyboard open for the focused entry; onPause hides it again.
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    tracker.track("VIEW_ENTER_EMAIL");
  }

  @Override
  public void onPause() {
    // Runs before super.onPause while mEmailEntry is still bound, because its window token is
    // needed.
    inputMethodManager.hideSoftInputFromWindow(mEmailEntry.getWindowToken(), 0);
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // Clears the bound view fields before the base class tears down the view.
    ButterKnife.unbind(this);
    super.onDestroyView();
  }

  @SuppressWarnings("unused")
  @OnEditorAction(R.id.enter_email)
  public boolean onConfirmEditorAction(int action) {
    // The mask keeps only the action bits, so a Done action that also carries flag bits still
    // matches. A disabled enter button blocks keyboard submission as well. Returning false lets
    // the TextView do its default handling.
    if (mEnterButton.isEnabled() && (action & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
      enterEmail();
      return true;
    }
    return false;
  }

  @SuppressWarnings("unused")
  @OnClick(R.id.enter)
  public void enterEmail() {
    final String email = mEmailEntry.getText().toString().trim();
    if (CharSequenceChecks.isValidEmail(email)) {
      ((MasterPasswordActivity) h()).submitEmail(email);
    } else {
      // On invalid input the activity is not called, and the user stays on this step.
      showInvalidEmailError();
    }
  }

  @SuppressWarnings("unused")
  @OnClick(R.id.skip)
  public void skipEntry() {
    // The event is recorded before control passes to the activity.
    tracker.track("SKIP_EMAIL");
    ((MasterPasswordActivity) h()).skipEmail();
  }

  @SuppressWarnings("unused")
  @OnTextChanged(R.id.enter_email)
  public void clearError() {
    // Setting null clears the error text.
    mMessage.setText(null);
  }

  private void showInvalidEmailError() {
    mMessage.setText(R.string.wrong_email);
    // The shake runs on the whole container, not only on the entry field.
    new ShakeAnimator(h(), mContainer).start();
  }
}
