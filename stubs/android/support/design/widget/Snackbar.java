// Stands in for the Android support (design) library's Snackbar with framework views over the activity.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// A bar at the bottom of the activity's content; shown and dismissed on the main thread, whatever thread asks.
public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    private final ViewGroup content;
    private final LinearLayout view;
    private final int duration;

    private Snackbar(View anchor, CharSequence text, int duration) {
        Context context = anchor.getContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        content = anchor.getRootView().findViewById(android.R.id.content);
        view = new LinearLayout(context);
        view.setBackgroundColor(0xFF323232);
        view.setGravity(Gravity.CENTER_VERTICAL);
        TextView message = new TextView(context);
        message.setText(text);
        message.setTextColor(Color.WHITE);
        message.setPadding(pad, pad, pad, pad);
        view.addView(message, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        this.duration = duration;
    }

    public static Snackbar make(View anchor, CharSequence text, int duration) {
        return new Snackbar(anchor, text, duration);
    }

    public void setAction(CharSequence text, View.OnClickListener listener) {
        Button action = new Button(view.getContext(), null, android.R.attr.borderlessButtonStyle);
        action.setText(text);
        action.setTextColor(Color.WHITE);
        action.setOnClickListener(button -> {
            listener.onClick(button);
            dismiss();
        });
        view.addView(action);
    }

    public View getView() { return view; }

    // -1 is the short length, 0 the long one.
    public void show() {
        content.post(() -> {
            content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            if (duration != LENGTH_INDEFINITE) {
                content.postDelayed(this::dismiss, duration == -1 ? 1500 : 2750);
            }
        });
    }

    public void dismiss() { content.post(() -> content.removeView(view)); }
}
