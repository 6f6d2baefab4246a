/*
 * Formats a numeric edit field by inserting a space after the 3rd and the 7th character typed.
 * onTextChanged records the net length change, and afterTextChanged uses it to rebuild the text,
 * replace it and move the cursor. Deletions leave the text as typed. getPhoneCode returns the text
 * with every space removed.
 */
package com.jalnodex.tanmushenqi.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class SeparatorPhoneEditView extends AppCompatEditText implements TextWatcher {
    /**
     * Holds the last formatted text, spaces included. Because the setText call below re-enters
     * afterTextChanged with equal text, the equality check stops it from formatting again.
     */
    private StringBuilder digits = new StringBuilder();
    /**
     * Net number of characters added by the latest edit. Only a positive value lets
     * afterTextChanged reformat.
     */
    private int textDelta;

    public SeparatorPhoneEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SeparatorPhoneEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public String getPhoneCode() {
        final Editable editable = getText();
        return editable == null ? null : editable.toString().replace(String.valueOf(' '), "");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        textDelta = count - before;
    }

    @Override
    public void afterTextChanged(Editable newText) {
        if (textDelta > 0 && !TextUtils.equals(newText, digits.toString())) {
            digits.delete(0, digits.length());

            int cursorPos = getSelectionStart();
            for (int i = 0, len = newText.length(); i < len; i++) {
                char c = newText.charAt(i);
                if (c != ' ') digits.append(c);
                // pos counts the spaces already appended, so lengths 3 and 8 put spaces after the
                // 3rd and 7th digits.
                if (isSeparatorPosition(digits.length())) digits.append(' ');
            }

            // Must run after the loop, because it compares the typed text with the rebuilt digits.
            // Example: typing 4 into "123 " before the space gives "1234 " with the cursor at 4;
            // the rebuild gives "123 4", index 3 differs, the shift is 1 and the cursor moves to
            // 5.
            int result = countSpaceShift(newText, cursorPos);
            setText(digits.toString());
            setSelection(Math.min(cursorPos + result, digits.length()));
        }
    }

    // Groups the number as "xxx xxxx xxxx".
    private boolean isSeparatorPosition(int pos) {
        return (pos == 3 || pos == 8);
    }

    // How far the cursor has to move because spaces before it were added or removed.
    private int countSpaceShift(Editable newText, int cursorPos) {
        int pos = cursorPos - 1;
        int delta = 0;
        int len = newText.length();
        int digits_len = digits.length();
        int edit_len = len > digits_len ? digits_len : len;
        // Compares only up to the cursor and the shorter length. An added space before the cursor
        // counts +1 and a removed one counts -1.
        for (int i = 0; i < edit_len && i <= pos; i++) {
            char oldChar = digits.charAt(i);
            char newChar = newText.charAt(i);
            if (newChar == ' ' && oldChar != ' ') {
                delta--;
            } else if (newChar != ' ' && oldChar == ' ') {
                delta++;
            }
        }
        return delta;
    }

    private void setup() {
        requestFocus();
        setInputType(InputType.TYPE_CLASS_NUMBER);
        addTextChangedListener(this);
    }
}
