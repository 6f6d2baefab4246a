/*
 * Provides a dialog with one text field and a submit button that passes the typed reply to a
 * ReplyListener. init should run before the dialog's view is created, because the hint is applied
 * during view creation and the listener is read on submit. onCreateView makes the window resize
 * for the soft keyboard, inflates the layout, clears the window background and then wires the
 * views.
 */
package com.jalnodex.tanmushenqi.view.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnodex.tanmushenqi.R;

public class ReplyDialogFragment extends DialogFragment {

    private View rootView;
    private String hint;
    private ReplyListener listener;
    private EditText inputEdit;
    private TextView submitButton;

    /**
     * A tap released above root_content closes the dialog, and all touches on the root are
     * consumed. After each edit, submit is enabled only while the text holds a non-blank
     * character, so input of only spaces keeps it disabled. Before the first edit, its state is
     * whatever the layout sets.
     */
    private void initViews() {
        inputEdit = (EditText) rootView.findViewById(R.id.reply_edit);
        submitButton = (TextView) rootView.findViewById(R.id.reply_add);
        inputEdit.setHint(hint);
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View rootContent = rootView.findViewById(R.id.root_content);
                int contentTop = rootContent.getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < contentTop) {
                        dismiss();
                    }
                }
                return true;
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The untrimmed text is passed on, and the dialog closes even when no listener is
                // set.
                if (listener != null) {
                    listener.onReply(inputEdit.getText().toString());
                }
                dismiss();
            }
        });
    }

    /**
     * The context argument is not used here; only the hint and the listener are stored.
     */
    public void init(Context context, String hint, ReplyListener listener) {
        this.listener = listener;
        this.hint = hint;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Light_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // SOFT_INPUT_ADJUST_RESIZE shrinks the window when the keyboard opens, so the input row is
        // laid out above it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rootView = inflater.inflate(R.layout.dialog_fragment_reply_input, null);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initViews();
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface ReplyListener {

        void onReply(String reply);
    }
}
