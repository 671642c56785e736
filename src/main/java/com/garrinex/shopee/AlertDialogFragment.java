/*
 * Shows a dialog whose title, message, button labels and layout type travel through the argument
 * Bundle set by newInstance and are read back when the content view is built. Type 1 inflates the
 * list layout and any other value inflates the plain one. Either way each label becomes a styled
 * button in the buttonsList container. A click passes the button's text to the optional listener
 * and then dismisses the dialog. onStart widens the window once the dialog exists.
 */
package com.garrinex.shopee;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

// 一般Alert選單與清單Alert選單
public final class AlertDialogFragment extends android.support.v4.app.DialogFragment {
    /**
     * Stays null unless a caller sets it. Clicks then report nothing, but dismiss() still runs.
     */
    OnButtonClickListener listener = null;

    /**
     * Arguments go into a Bundle so onCreateView can read them back; a null buttons list yields a
     * dialog with no buttons.
     */
    public static AlertDialogFragment newInstance(String title, String msg, ArrayList<String> buttons, int type) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        args.putStringArrayList("buttons", buttons);
        args.putInt("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * An empty public constructor lets the fragment be re-instantiated; its state then comes only
     * from the arguments Bundle.
     */
    public AlertDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // getArguments() is used without a null check, so arguments must be set, as newInstance
        // does, before the view is built.
        final String title = getArguments().getString("title");
        final String msg = getArguments().getString("msg");
        final int type = getArguments().getInt("type");
        final ArrayList<String> buttons = getArguments().getStringArrayList("buttons");

        View contentView;
        // Only type 1 selects the list layout; 0, 2 or any other value falls to the plain layout.
        if(type == 1) { // 清單版面
            contentView = inflater.inflate(R.layout.custom_alert_list, container, false);
            LinearLayout buttonList = contentView.findViewById(R.id.buttonsList);

            if(buttons != null) {
                for(String buttonStr : buttons) {
                    Context btnContext = contentView.getContext();

                    Button button = new Button(btnContext);
                    // Each weight is 1 divided by the label count, so four labels get 0.25 apiece
                    // and share the space evenly; an empty list never enters the loop, so no
                    // weight is computed.
                    LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) (1 / (double) buttons.size()));
                    btnLayoutParams.setMargins(10, 10, 10, 10);
                    button.setLayoutParams(btnLayoutParams);
                    button.setText(buttonStr);
                    button.setBackground(getResources().getDrawable(R.drawable.rounder_rectangle_btn));
                    button.setTextColor(Color.WHITE);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(listener != null) {
                                Button btn = (Button) view;
                                // The label text is the only value reported, so two buttons with
                                // the same label look identical to the listener.
                                listener.onButtonClick(btn.getText().toString());
                            }
                            // Dismissal follows the callback on every click, whether or not a
                            // listener is set.
                            dismiss();
                        }
                    });
                    buttonList.addView(button);
                }
            }
        } else { // 一般
            // Buttons are built the same way as in the list branch; only the inflated layout
            // differs, and both layouts must contain buttonsList, titleTxt and msgTxt.
            contentView = inflater.inflate(R.layout.custom_alert, container, false);
            LinearLayout buttonList = contentView.findViewById(R.id.buttonsList);
            if(buttons != null) {
                for(String buttonStr : buttons) {
                    Context btnContext = contentView.getContext();
                    Button button = new Button(btnContext);
                    LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) (1 / (double) buttons.size()));
                    btnLayoutParams.setMargins(10, 10, 10, 10);
                    button.setLayoutParams(btnLayoutParams);
                    button.setText(buttonStr);
                    button.setBackground(getResources().getDrawable(R.drawable.rounder_rectangle_btn));
                    button.setTextColor(Color.WHITE);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(listener != null) {
                                Button btn = (Button) view;
                                listener.onButtonClick(btn.getText().toString());
                            }
                            dismiss();
                        }
                    });
                    buttonList.addView(button);
                }
            }
        }

        // A null or empty title sets the view to GONE so it takes no space instead of leaving a
        // blank line.
        if(title != null && title.length() > 0)
            ((TextView) contentView.findViewById(R.id.titleTxt)).setText(title);
        else
            ((TextView) contentView.findViewById(R.id.titleTxt)).setVisibility(View.GONE);

        // The message follows the same rule as the title.
        if(msg != null && msg.length() > 0) {
            ((TextView) contentView.findViewById(R.id.msgTxt)).setText(msg);
        } else {
            ((TextView) contentView.findViewById(R.id.msgTxt)).setVisibility(View.GONE);
        }

        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window is stretched to full width and wraps its content in height. This is skipped
        // while getDialog() is null.
        Dialog dialog = this.getDialog();
        if (dialog != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Receives the text of the tapped button; it is called before dismiss().
     */
    public interface OnButtonClickListener {
        void onButtonClick(String label);
    }
}
