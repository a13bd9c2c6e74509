/*
 * Number-pad input that inflates the pin_pad layout, listens for clicks on its twelve keys and
 * builds the entered PIN in pinBuffer. Each key is reported to the listener inherited from
 * InputContainer: onInputStart when the buffer is empty, onDigitEntered with the whole buffer,
 * onBackspace, onSubmit with the trimmed buffer, and onClear on a long press of backspace.
 * validatePin decides whether an entry is correct, wrong or still incomplete. getCenterPoint gives
 * the screen centre of the last key tapped.
 */
package com.getkeepsafe.applock.views;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.getkeepsafe.applock.R;
import com.getkeepsafe.applock.f.AccountUtils;
import com.getkeepsafe.applock.h.CharSequenceChecks;
import com.getkeepsafe.applock.h.ViewUtils;

import java.util.List;

public class PinPadInputContainer extends InputContainer implements
        View.OnClickListener {
    @Bind(R.id.pin_entry_submit_button)
    View mSubmitButton;

    @Bind(R.id.backspace)
    View mBackspaceButton;

    @Bind({ R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine, R.id.pin_entry_submit_button, R.id.zero,
            R.id.backspace })
    List mButtons;

    /**
     * Holds the digits typed so far. resetInput empties it, and backspace removes its last
     * character.
     */
    private String pinBuffer = "";
    private View pinPadView;
    private View lastClickedView;

    public PinPadInputContainer(Context context, boolean hasSubmit,
                                ViewGroup parent) {
        super(context, hasSubmit, parent);

        pinPadView = LayoutInflater.from(context).inflate(R.layout.pin_pad,
                parent, false);
        // Until a key is clicked, the center point is that of the whole pad
        lastClickedView = pinPadView;

        ButterKnife.bind(this, pinPadView);
        for (View v : (List<View>) mButtons) {
            v.setOnClickListener(this);
            // Key backgrounds are removed only when there is no submit key and
            // AccountUtils.shouldHideKeyBackgrounds allows it.
            if (!hasSubmit && AccountUtils.shouldHideKeyBackgrounds(this.context)) {
                ViewUtils.setBackground(v, null);
            }
        }

        if (hasSubmit) {
            mSubmitButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the submit key's slot in the grid, so zero and backspace stay in
            // place.
            mSubmitButton.setVisibility(View.INVISIBLE);
        }
        mBackspaceButton.setOnLongClickListener(this::onBackspaceLongPress);
    }

    /**
     * Returning true consumes the long press, so no ordinary click follows on the backspace key.
     */
    final boolean onBackspaceLongPress(View longClicked) {
        listener.onClear();
        return true;
    }

    @Override
    public View getView() {
        return pinPadView;
    }

    @Override
    public Point getCenterPoint() {
        // For example, a key at screen position (100, 300) measuring 80×60 gives a centre of (140,
        // 330). Odd sizes round down by integer division.
        int[] viewLoc = new int[2];
        lastClickedView.getLocationOnScreen(viewLoc);

        int centerX = viewLoc[0] + lastClickedView.getWidth() / 2;
        int centerY = viewLoc[1] + lastClickedView.getHeight() / 2;
        return new Point(centerX, centerY);
    }

    @Override
    public void resetInput() {
        pinBuffer = "";
        lastClickedView = pinPadView;
    }

    @Override
    public InputMode getInputType() {
        return InputMode.PIN;
    }

    @Override
    public PinCheckResult validatePin(String storedPin, String enteredPin) {
        if (TextUtils.isEmpty(enteredPin)) {
            return PinCheckResult.INCOMPLETE;
        } else if (enteredPin.equals(storedPin)) {
            return PinCheckResult.CORRECT;
        } else if (enteredPin.length() >= 4
                && !storedPin.startsWith(enteredPin)) {
            return PinCheckResult.INCORRECT;
        } else {
            return PinCheckResult.INCOMPLETE;
        }
    }

    @Override
    public void onClick(View v) {
        // While input is disabled, taps are dropped without updating lastClickedView or giving
        // haptic feedback.
        if (!inputEnabled) {
            return;
        }

        lastClickedView = v;
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // This fires on the first key of an empty buffer, including submit or backspace.
        if (CharSequenceChecks.isEmpty((CharSequence) pinBuffer)) {
            listener.onInputStart();
        }

        switch (v.getId()) {
            case R.id.pin_entry_submit_button:
                listener.onSubmit(pinBuffer.trim());
                break;
            case R.id.backspace:
                // Backspace on an empty buffer leaves it empty but still notifies the listener.
                pinBuffer = pinBuffer.isEmpty() ? "" :
                        pinBuffer.substring(0, pinBuffer.length() - 1);
                listener.onBackspace();
                break;
            default:
                // Only digit keys reach this branch, since submit and backspace are handled above.
                // An unmapped id would append 'd'.
                char digit = getDigitChar(v);
                pinBuffer += digit;
                listener.onDigitEntered(String.valueOf(pinBuffer));
                break;
        }
    }

    /**
     * Maps the ten digit key ids to '0' to '9', with 'd' for any other id.
     */
    private char getDigitChar(View v) {
        char digit;

        switch (v.getId()) {
            case R.id.one:
                digit = '1';
                break;
            case R.id.two:
                digit = '2';
                break;
            case R.id.three:
                digit = '3';
                break;
            case R.id.four:
                digit = '4';
                break;
            case R.id.five:
                digit = '5';
                break;
            case R.id.six:
                digit = '6';
                break;
            case R.id.seven:
                digit = '7';
                break;
            case R.id.eight:
                digit = '8';
                break;
            case R.id.nine:
                digit = '9';
                break;
            case R.id.zero:
                digit = '0';
                break;
            default:
                digit = 'd';
                break;
        }

        return digit;
    }
}
