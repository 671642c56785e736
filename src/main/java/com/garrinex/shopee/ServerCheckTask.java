/*
 * Fetches a URL in the background and acts on the encrypted reply. MainActivity passes c_url
 * followed by the device key; the response body is read as one string. onPostExecute decrypts it
 * with a key and IV derived like MainActivity.computeDeviceKey, and splits the plaintext on '/'.
 * When the second field starts with INVALID, it deletes the "shopee" file and sends the user to
 * the lock screen. Network and decryption errors are only logged.
 */
package com.garrinex.shopee;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class ServerCheckTask
        extends AsyncTask<String, String, String> {
    /**
     * Used for resources, logTag and goToLock once the reply arrives.
     */
    final MainActivity activity;

    ServerCheckTask(MainActivity act) {
        super();
        this.activity = act;
    }

    /**
     * Only strings[0] is used. A non-200 status or any IOException gives "". readLine drops line
     * breaks, so a multi-line body comes back joined.
     */
    private static String fetchUrl(String... strings) {
        final String url = strings[0];
        String data = "";
        try {
            HttpURLConnection urlConnection =
                    (HttpURLConnection) new URL(url).openConnection();
            if (urlConnection.getResponseCode() ==
                    HttpURLConnection.HTTP_OK) {
                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    data = buffer.toString();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    protected final String doInBackground(String... strings) {
        // Runs off the main thread; the result is passed to onPostExecute on the main thread.
        return fetchUrl(strings);
    }

    // An INVALID status in the decrypted reply removes the stored "shopee" file and returns to the lock screen.
    @Override
    protected final void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d(activity.logTag, "onPostExecute: " + result);
        try
        {
            AesCipher cipher = new AesCipher();
            // Must match the derivation in computeDeviceKey, or decryption fails and is only
            // logged.
            cipher.key = MainActivity.joinWithoutHash(activity.getString(R.string.darkBlue),activity.getString(R.string.darkPurple));
            cipher.iv = MainActivity.joinWithoutHash(activity.getString(R.string.darkGreen),activity.getString(R.string.darkRed));
            cipher.init();
            // At least three '/'-separated fields are required; fewer means nothing is done. For
            // example, "t/INVALID/x" gives subs[1] "INVALID".
            String[] subs = new String(cipher.decrypt(result)).split("/");
            if (subs.length < 3) {
                return;
            }

            if (subs[1].startsWith("INVALID")) {
                // Once the file is deleted, the next computeDeviceKey finds no file and returns
                // "".
                activity.getApplicationContext().deleteFile("shopee");
                activity.goToLock();
            }
        }
        catch (Exception ex) {
            // Any failure, including an empty reply that cannot be decrypted, leaves the activity
            // as it is.
            ex.printStackTrace();
        }
    }
}
