/*
 * Applies the display language, then routes the user at startup. When AesCipher reports no file,
 * an intro is shown and the activity restarts itself afterwards. Otherwise the shop database is
 * opened through a helper with no create or upgrade steps. Active admin users bring up a password
 * prompt; without them, MainActivity starts after one second with a null user. A correct password
 * starts MainActivity with the matching user under the "user" key.
 */
package com.garrinex.shopee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends android.support.v7.app.AppCompatActivity {
    private String tag = "Shopee";
    private SQLiteOpenHelper dbHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved "language" preference takes priority over the system language. Either is matched
        // case-insensitively against R.array.langs_code, so a code missing from the array falls
        // back to "en".
        SharedPreferences sp = getApplicationContext().getSharedPreferences("shopee", Context.MODE_PRIVATE);
        String langCode = Locale.getDefault().getLanguage();
        if (sp.contains("language")) {
            langCode = sp.getString("language", "en");
        } else Log.d(tag, "onCreate: language not set using system language " + langCode);

        String myLocale = "en";
        String[] langs = getResources().getStringArray(R.array.langs_code);
        for (int i = 0; i < langs.length; i++) {
            if (langCode.toLowerCase().compareTo(langs[i].toLowerCase()) == 0) {
                myLocale = langs[i].toLowerCase();
                break;
            }
        }
        Configuration config = getBaseContext().getResources().getConfiguration();
        Locale locale;
        // Arabic is the only right-to-left case and is paired with country MA; every other
        // language uses its bare code and a left-to-right layout.
        if (myLocale.compareTo("ar") == 0) {
            setWindowLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            locale = new Locale(myLocale, "MA");
        } else {
            setWindowLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            locale = new Locale(myLocale);
        }
        Locale.setDefault(locale);
        config.locale = locale;
        config.setLayoutDirection(locale);

        // Updating the configuration before setContentView makes the layout inflate with the
        // chosen locale and direction.
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_splash_screen);

        concatColors(getString(R.string.darkGreen), getString(R.string.darkRed));
        concatColors(getString(R.string.darkBlue), getString(R.string.darkPurple));

        // The intro's callback waits two seconds, then starts a fresh SplashActivity and finishes
        // this one, so the whole check runs again.
        if (!AesCipher.fileExists(this)) {
            IntroFragment introFragment = new IntroFragment();
            introFragment.listener = new IntroFragment.IntroListener() {
                @Override
                public void onIntroFinished() {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SplashActivity.this, SplashActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 2000);
                }
            };
            showFragment(introFragment);

        } else {
            // Uses the same file name and version as ShopDatabase but creates no tables, so on a
            // file without a users table the admin count below fails and reads as zero.
            dbHelper = new SQLiteOpenHelper(this, "shopee.db", null, 2) {
                @Override
                public void onCreate(SQLiteDatabase db) {

                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            if (countAdminUsers() > 0) {
                PasswordFragment pwdFragment = new PasswordFragment();
                pwdFragment.listener = new PasswordFragment.PasswordListener() {
                    @Override
                    public void onPasswordEntered(String password) {
                        User u = findUser(password);
                        // On a match the access bar is shown and the error icon hidden, then
                        // MainActivity starts with the user parcelled in the extras.
                        if (u != null) {
                            pwdFragment.rootView.findViewById(R.id.accessBar).setVisibility(View.VISIBLE);
                            pwdFragment.rootView.findViewById(R.id.errorIc).setVisibility(View.GONE);

                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("user", u);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        } else {
                            // On no match the field is cleared, the error icon is shown, and
                            // HideViewTask is scheduled 500 ms later with the fragment and icon.
                            pwdFragment.rootView.findViewById(R.id.accessBar).setVisibility(View.GONE);
                            final ImageView errIcon = (ImageView) pwdFragment.rootView.findViewById(R.id.errorIc);
                            errIcon.setVisibility(View.VISIBLE);
                            ((TextInputEditText) pwdFragment.rootView.findViewById(R.id.passwdTxt)).setText("");
                            new Timer().schedule(new HideViewTask(pwdFragment, errIcon), 500);
                        }
                    }
                };
                showFragment(pwdFragment);

            } else {
                // Init main activity
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("user", null);
                        intent.putExtras(bundle);

                        startActivity(intent);
                        finish();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Back is ignored unless fragments are on the back stack; showFragment never adds any, so the
     * splash and its prompts are not dismissed this way.
     */
    @Override
    public void onBackPressed() {
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        }
    }


    /**
     * Replaces whatever fragment occupies the loader container and makes that container visible.
     */
    private void showFragment(android.support.v4.app.Fragment f) {
        android.support.v4.app.FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.loader, f);
        ft.commit();


        View fLoader = this.findViewById(R.id.loader);
        fLoader.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the decor view's direction directly from API 17 and through ViewCompat below that.
     */
    private void setWindowLayoutDirection(int layoutDirection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.getWindow().getDecorView().getRootView().setLayoutDirection(layoutDirection);
        } else {
            android.support.v4.view.ViewCompat.setLayoutDirection(this.getWindow().getDecorView().getRootView(), layoutDirection);
        }
    }

    /**
     * Counts active users of type 2. Any failure, such as a missing users table, returns 0, which
     * leads to the path without a password prompt.
     */
    private int countAdminUsers() {
        try {
            final SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor cur = database.rawQuery("SELECT * FROM " + "users" + " WHERE type = '2' AND isActive = '1'", null);
            int count = cur.getCount();
            cur.close();
            return count;

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The password is encoded with ShopRepository.encodeBase64 and compared to code on active
     * users, and the first match is read into a User. No match or any error yields null, which the
     * prompt treats as a wrong password.
     */
    private User findUser(String password) {
        User result = null;
        try {
            final SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor cur = database.rawQuery("SELECT * FROM " + "users" + " WHERE isActive = '1' AND code = ? ",
                    new String[]{ShopRepository.encodeBase64(password)});
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                result = new User();
                result.readFromCursor(cur);
            }
            cur.close();
        } catch (Exception ignored) {

        }
        return result;
    }

    /**
     * Drops every "#" and joins the two strings, so "#aa" and "#bb" give "aabb".
     */
    private static String concatColors(String first, String second) {
        return first.replace("#", "") + second.replace("#", "");
    }
}
