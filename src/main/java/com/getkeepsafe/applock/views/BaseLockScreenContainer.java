/*
 * Builds the lock screen by inflating the pin entry layout, binding its child views, painting a
 * gradient background that can fade to red, and placing a PIN pad or pattern input inside it
 * according to the InputMode. The InputContainer reports taps through the InputListener methods
 * here. Each callback updates the PinTextView and forwards the event to the current
 * PinEntryHandler, which subclasses replace through setPinEntryHandler. A released back key goes
 * to both the LockActionHandler and the entry handler. Passing null for the lock or validation
 * handler installs the default implementation.
 */
package com.getkeepsafe.applock.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.getkeepsafe.applock.R;
import com.getkeepsafe.applock.b.BackgroundTheme;
import com.getkeepsafe.applock.h.DimensionUtils;
import com.getkeepsafe.applock.h.StringFormatter;
import com.getkeepsafe.applock.h.ViewUtils;

public abstract class BaseLockScreenContainer
        implements View.OnKeyListener, InputListener {
    /**
     * The field initializer runs before the constructor body, so the background built in the
     * constructor always uses DEFAULT.
     */
    protected BackgroundTheme backgroundStyle = BackgroundTheme.DEFAULT;
    protected Context context;
    protected PinEntryHandler pinEntryHandler;
    /**
     * setPinEntryHandler sets this first and copies it into pinEntryHandler only after the old
     * handler is reset and the new one started.
     */
    protected PinEntryHandler lastEntryHandler;
    protected ValidationHandler validationHandler;
    protected LockActionHandler lockActionHandler;
    protected InputContainer inputContainer;
    protected TransitionDrawable backgroundTransition;
    protected View rootView;

    @Bind(R.id.activity_password_container)
    View mContainer;

    @Bind(R.id.activity_password_pin_pad_switcher)
    ViewSwitcher mContainerSwitcher;

    @Bind(R.id.pin_entry_container)
    ViewGroup mInputEntryContainer;

    @Bind(R.id.activity_password_mask_container)
    CircleRevealFrameLayout mMaskContainer;

    @Bind(R.id.pin_entry_upper_layout)
    View mUpperContainer;

    @Bind(R.id.pin_entry_pin_field)
    PinTextView mPinTextView;

    @Bind(R.id.icon)
    ImageView mIcon;

    @Bind(R.id.fingerprint_icon)
    ImageView mFingerprintIcon;

    @Bind(R.id.keyboard_button)
    ImageButton mKeyboardButton;

    public View getView() {
        return rootView;
    }

    /**
     * Order matters here. Handlers are set before anything else, so they are never null. Binding
     * must come before setupBackgroundAndPadding and setInputMode because both read bound fields.
     * The root view takes focus in touch mode so that onKey receives the back key.
     */
    public BaseLockScreenContainer(Context context, InputMode inputMode, ViewGroup parent) {
        this.context = context;

        rootView = LayoutInflater.from(context)
                .inflate(R.layout.activity_pin_entry, parent, false);

        setLockActionHandler(null);
        setValidationHandler(null);

        ButterKnife.bind(this, rootView);

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this);

        setupBackgroundAndPadding();
        setInputMode(inputMode);
    }

    public void setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    /**
     * Layers startBg under the ks_red colour in a TransitionDrawable. Running the transition fades
     * the container from startBg to red. Each call replaces the previous transition.
     */
    public void setErrorBackground(Drawable startBg) {
        Drawable[] drawables = new Drawable[] {
                startBg,
                new ColorDrawable(context.getResources().getColor(R.color.ks_red))
        };

        backgroundTransition = new TransitionDrawable(drawables);
        ViewUtils.setBackground(mContainer, backgroundTransition);
    }

    public void setLockActionHandler(LockActionHandler handler) {
        this.lockActionHandler = (handler == null) ?
                new DefaultLockActionHandler() : handler;
    }

    public void setValidationHandler(ValidationHandler handler) {
        this.validationHandler = (handler == null) ?
                new DefaultValidationHandler() : handler;
    }

    /**
     * Returns an empty string until a subclass installs an entry handler.
     */
    public String getPin() {
        return pinEntryHandler == null ? "" : pinEntryHandler.getPin();
    }

    public void resetEntry() {
        if (pinEntryHandler != null) {
            pinEntryHandler.reset();
        }
    }

    private void setupBackgroundAndPadding() {
        setErrorBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                backgroundStyle.getColors(context)));
        // A measure spec of 0 means unspecified with size 0, so the view reports the height it
        // wants before any layout pass. For example, a measured height of 200px gives the pin
        // field a top padding of 100px.
        mUpperContainer.measure(0, 0);
        mPinTextView.setTopPadding(mUpperContainer.getMeasuredHeight() / 2);
    }

    /**
     * usesPinPad() is abstract and is called while the constructor is still running, so an
     * override must not depend on the subclass's own instance fields.
     */
    private void setInputMode(InputMode mode) {
        switch (mode) {
            case PIN:
                inputContainer = new PinPadInputContainer(context, usesPinPad(),
                        mInputEntryContainer);
                break;
            case PATTERN:
                inputContainer = new PatternInputContainer(context, usesPinPad(),
                        mInputEntryContainer);
                break;
        }

        View v = inputContainer.getView();
        mInputEntryContainer.addView(v);
        inputContainer.setInputListener(this);

        // Cap the input width on large screens
        if (ViewUtils.isTablet(context)) {
            // On tablets the input view's width is fixed at 400 dp, converted by
            // DimensionUtils.dpToPx, instead of whatever width the layout gave it.
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = DimensionUtils.dpToPx(context, 400);
            v.setLayoutParams(params);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The press acts only on ACTION_UP of an uncancelled back key, so one press fires once.
        // Returning true consumes it, and every other key falls through with false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getAction() == KeyEvent.ACTION_UP) &&
                !event.isCanceled()) {
            lockActionHandler.onBackPressed();
            pinEntryHandler.onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * Synchronized so that two swaps cannot interleave. The validation handler sees the new
     * handler's pin before the old handler is reset, and the new handler is started before it
     * becomes pinEntryHandler. handler must not be null.
     */
    protected final synchronized void setPinEntryHandler(PinEntryHandler handler) {
        lastEntryHandler = handler;
        validationHandler.onEntryHandlerChanged(handler.getPin());

        if (pinEntryHandler != null) {
            pinEntryHandler.reset();
        }

        handler.start();
        pinEntryHandler = lastEntryHandler;
    }

    protected String getFormattedMessage(int idRes) {
        // Formats the string resource together with the active container's input type, which is
        // PIN or pattern.
        return StringFormatter.format(context, idRes, inputContainer.getInputType());
    }

    protected abstract boolean usesPinPad();

    public void setPinText(String text) {
        mPinTextView.showMessage(text);
    }

    public void setPinTextRes(int stringRes) {
        mPinTextView.showMessage(stringRes);
    }

    protected void onPinSubmitted(String pin) {
        lockActionHandler.onPinSubmitted(pin);
    }

    protected void onPinChanged(String pin) {
        lockActionHandler.onPinChanged(pin);
    }

    @Override
    public void onInputStart() {
        if (pinEntryHandler != null) {
            pinEntryHandler.onInputStart();
        }
    }

    @Override
    public void onDigitEntered(String char_str) {
        // Only the first character is inspected. A 'd' or any non-digit refreshes the pin field
        // instead of appending to it, and the full string is still forwarded to the handler.
        char digit = char_str.charAt(0);
        mPinTextView.clearMessage();

        if (digit == 'd' || !Character.isDigit(digit)) {
            mPinTextView.refresh();
        } else {
            mPinTextView.appendDigit(digit);
        }

        if (pinEntryHandler != null) {
            pinEntryHandler.onDigitEntered(char_str);
        }
    }

    @Override
    public void onBackspace() {
        mPinTextView.refresh();

        if (pinEntryHandler != null) {
            pinEntryHandler.onBackspace();
        }
    }

    @Override
    public void onClear() {
        // Clearing empties the displayed text directly; backspace, by contrast, only refreshes it.
        mPinTextView.setText("");

        if (pinEntryHandler != null) {
            pinEntryHandler.onClear();
        }
    }

    @Override
    public void onSubmit(String result) {
        if (pinEntryHandler != null) {
            pinEntryHandler.onSubmit(result);
        }
    }
}
