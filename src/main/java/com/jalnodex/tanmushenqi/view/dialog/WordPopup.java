/*
 * Manages the user's list of text phrases. It shows them in a list, lets the user add, edit,
 * delete or pick one through a small menu, and passes a picked phrase to a WordListener. The list
 * is stored in the xml_marquee preferences as a JSON array under marquee_word_list and is
 * rewritten whole after each change. Tapping a row sets selectedIndex, which the menu actions and
 * the edit dialog then use. For non-VIP users, picks of custom words are limited by a one-time
 * flag, and the VIP dialog opens once that flag has been used.
 */
package com.jalnodex.tanmushenqi.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalnodex.tanmushenqi.R;
import com.jalnodex.tanmushenqi.adapter.TextTagAdapter;
import com.jalnodex.tanmushenqi.activity.MarqueeActivity;
import com.jalnodex.tanmushenqi.application.AppConfig;
import com.jalnodex.tanmushenqi.recorder.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class WordPopup extends BasePopup {

    /**
     * Must be set through setAnchorView before a row is tapped, because the menu is shown against
     * it.
     */
    private View anchorView;
    private MenuPopup menuPopup;
    private ImageView closeView;
    private ListView wordList;
    private List<String> words;
    private TextView addButton;
    private TextTagAdapter adapter;
    private AlertDialog editDialog;
    /**
     * The row the menu acts on; -1 until a row is tapped. Edit, delete and the edit dialog's
     * confirm all read it.
     */
    private int selectedIndex = -1;
    /**
     * Field initializers run after the BasePopup constructor, so activity is already set when this
     * line runs.
     */
    protected SharedPreferences prefs = activity.getSharedPreferences("xml_marquee", Context.MODE_PRIVATE);
    private WordListener listener;


    /**
     * The call order matters: initViews creates the adapter and the menu popup, loadWords hands
     * the list to that adapter, and initListeners wires the views and the menu popup that
     * initViews created.
     */
    public WordPopup(Context context, WordListener listener) {
        super((Activity) context, R.layout.popup_word);
        this.listener = listener;
        initViews();
        loadWords();
        initListeners();
    }

    private void initViews() {
        closeView = (ImageView) contentView.findViewById(R.id.popup_right_close);
        wordList = (ListView) contentView.findViewById(R.id.word_list);
        addButton = (TextView) contentView.findViewById(R.id.word_add);

        adapter = new TextTagAdapter(activity, words);
        wordList.setAdapter(adapter);
        menuPopup = new MenuPopup(activity, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The menu is closed before the action runs, and its dismiss listener clears the
                // row highlight.
                menuPopup.dismiss();
                switch (v.getId()) {
                    case R.id.menu_click:
                        String word = adapter.getItems().get(selectedIndex);
                        // Non-VIP users get a single free use of a word that is not one of the defaults
                        if (!AppConfig.isVip && !word.equals("小姐姐，加个微信呗") && !word.equals("加微信，今晚吃鸡")
                                && !word.equals("老司机，带带我") && !word.equals("远光狗，注意点")) {
                            // Once the flag is set, a non-VIP pick of a custom word opens the VIP
                            // dialog and returns without calling the listener. For example, a
                            // non-VIP user who picks a custom word twice reaches onWordSelected
                            // the first time and sees the VIP dialog the second time.
                            boolean isWordUsed = prefs.getBoolean("key_danmu_is_use", false);
                            if (isWordUsed) {
                                showVipDialog();
                                return;
                            }
                            prefs.edit().putBoolean("key_danmu_is_use", true).commit();
                        }
                        if (listener != null) {
                            listener.onWordSelected(word);
                        }
                        break;
                    case R.id.menu_edit:
                        showWordDialog(true, adapter.getItems().get(selectedIndex));
                        break;
                    case R.id.menu_delete:
                        // The row is removed and the shortened list is saved right away.
                        adapter.removeItem(selectedIndex);
                        prefs.edit().putString("marquee_word_list", JSON.toJSONString(adapter.getItems())).commit();
                        break;
                }
            }
        });

    }

    @SuppressWarnings("unchecked")
    private void loadWords() {
        String wordString = prefs.getString("marquee_word_list", "");
        words = JSON.parseArray(wordString, String.class);
        if (words == null || words.size() == 0) {
            words = new ArrayList<>();
            words.add("小姐姐，加个微信呗");
            words.add("加微信，今晚吃鸡");
            words.add("老司机，带带我");
            words.add("远光狗，注意点");
            prefs.edit().putString("marquee_word_list", JSON.toJSONString(words)).commit();
        }
        // The adapter was built before the list was loaded, so the list is handed to it here.
        adapter.setItems(words);
    }

    private void initListeners() {
        // A finger lifted above right_content triggers the close button, and every touch is
        // consumed.
        contentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View content = contentView.findViewById(R.id.right_content);
                int contentTop = content.getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < contentTop) {
                        closeView.performClick();
                    }
                }
                return true;
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // However the menu closed, the row highlight is cleared.
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                adapter.setSelectedPosition(-1);
            }
        });
        wordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores and highlights the tapped row, then shows the menu at the bottom of
                // anchorView's window.
                selectedIndex = position;
                adapter.setSelectedPosition(selectedIndex);
                menuPopup.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showWordDialog(false, "");
            }
        });
    }

    /**
     * Opens a non-cancelable input dialog. With isEdit false it adds a word; with isEdit true it
     * edits the row at selectedIndex, prefilled with word and the cursor at the end. Confirm stays
     * disabled and greyed until the trimmed text is non-blank. On confirm, the trimmed text
     * replaces the selected row or is inserted at the top, and the whole list is saved.
     */
    private void showWordDialog(final boolean isEdit, String word) {
        AlertDialog.Builder builder = UiUtils.createAlertDialog(activity);
        View inputLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_text_input, null);
        builder.setView(inputLayout);
        builder.setCancelable(false);
        final TextView titleView = (TextView) inputLayout.findViewById(R.id.input_title);
        final EditText inputEdit = (EditText) inputLayout.findViewById(R.id.input_edit);
        TextView cancelView = (TextView) inputLayout.findViewById(R.id.dialog_cancel);
        final TextView confirmView = (TextView) inputLayout.findViewById(R.id.dialog_ok);
        confirmView.setEnabled(false);
        confirmView.setTextColor(activity.getResources().getColor(R.color.text_color_unselected));
        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    confirmView.setEnabled(false);
                    confirmView.setTextColor(activity.getResources().getColor(R.color.text_color_unselected));
                } else {
                    confirmView.setEnabled(true);
                    confirmView.setTextColor(activity.getResources().getColor(R.color.text_color_normal));
                }
            }
        });

        if (isEdit) {
            inputEdit.setText(word);
            inputEdit.setSelection(inputEdit.length());
            titleView.setText(R.string.modify_the_text_title);
        } else {
            titleView.setText(R.string.add_text_title);
        }
        inputEdit.setHint(R.string.count_limit);
        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // editDialog is assigned by builder.create() below, before any button can be
                // tapped.
                editDialog.dismiss();
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newWord = inputEdit.getText().toString().trim();
                // Text that is blank after trimming never reaches the list.
                if (TextUtils.isEmpty(newWord)) {
                    return;
                }
                editDialog.dismiss();
                if (isEdit) {
                    adapter.setItem(selectedIndex, newWord);
                } else {
                    adapter.addItem(0, newWord);
                }
                prefs.edit().putString("marquee_word_list", JSON.toJSONString(adapter.getItems())).commit();
            }
        });
        editDialog = builder.create();
        editDialog.show();
        // Called after show, so the field is already on screen when the keyboard is requested.
        UiUtils.showKeyboardDelayed(inputEdit);
    }

    /**
     * Explains the VIP limit; the positive button hands off to MarqueeActivity's VIP flow when an
     * instance of that activity exists.
     */
    private void showVipDialog() {
        AlertDialog.Builder builder = UiUtils.createAlertDialog(activity);
        builder.setMessage(R.string.vip_rights_title)
        .setPositiveButton(R.string.vip_activate_now_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (MarqueeActivity.getInstance() != null) {
                    MarqueeActivity.getInstance().clickVipButton();
                }
            }
        })
        .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public interface WordListener {

        void onWordSelected(String word);
    }
}
