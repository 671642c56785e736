package com.garrinex.shopee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as its host would, behind the licence gate, and drives its screens. */
final class AppHarness {
    private AppHarness() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes the activation file, as an activated install has it. */
    static void activate() throws IOException {
        try (FileOutputStream out = app().openFileOutput("shopee", Context.MODE_PRIVATE)) {
            out.write("activated-install".getBytes());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets java.util.Timer tasks and background tasks run on their real threads, then idles the main looper. */
    static void waitReal(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle();
        } while (System.currentTimeMillis() < end);
    }

    static SplashActivity startSplash() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        return a;
    }

    /** The main screen as the splash starts it for this user (null: no lock). */
    static MainActivity startMain(User user) throws IOException {
        activate();
        Bundle extras = new Bundle();
        extras.putParcelable("user", user);
        Intent intent = new Intent(app(), MainActivity.class).putExtras(extras);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** The activity an activity started last, built and started as Android would. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity a = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return a;
    }

    /** Picks a drawer entry the way the navigation view hands it on. */
    static void nav(MainActivity a, int itemId) {
        a.a(new org.robolectric.fakes.RoboMenuItem(itemId));
        idle();
    }

    static void menu(Activity a, int itemId) {
        shadowOf(a).clickMenuItem(itemId);
        idle();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void click(View root, int id) {
        click(root.findViewById(id));
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
        idle();
    }

    static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The content of the dialog shown last. */
    static View dialogView() {
        return lastDialog().getWindow().getDecorView();
    }

    /** The first view under root whose text is text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = withText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
