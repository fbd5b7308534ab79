/*
 * Runs at app start to optionally sign the saved account in before handing off to Main. onCreate
 * resets the "success_auth" flag and, on Android M and later, first asks for storage permission;
 * every outcome then continues into autoLogin. With a saved login, the chain is: login computes
 * two hashes, requestLogin posts the credentials to the site form, postAuthData sends signed data
 * to the request endpoint and checks the returned hash, and postAccountSync fetches the account
 * fields and stores them in preferences. Any failure at any step shows a toast and still opens
 * Main, so startup never blocks on the network.
 */
package com.calvibex.ad;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.ui.activity.Login;
import com.calvibex.ad.ui.activity.Main;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {

    /**
     * Reused by every exit path; each path builds a fresh Intent to Main, starts it and finishes
     * this screen.
     */
    private Intent mainIntent;
    private String accountLogin;
    private String accountPassword;
    /**
     * Set in login and compared in postAuthData against the "Hash" the server returns, so login
     * must run before that response arrives.
     */
    private String expectedHash;
    /**
     * Set in login and sent base64-encoded as "data" in the account-sync request.
     */
    private String authHash;
    private String requestData;
    /**
     * Assigned only in onCreate, so autoLogin, markAuthSuccess and requestLogin depend on onCreate
     * having run first.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Opens this app's system details screen so the user can grant the storage permission by hand;
     * a null activity makes it return without doing anything.
     */
    static public void openAppSettings(final Activity context) {
        if (context == null) {
            return;
        }
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The details screen finds the app from a "package:" URI built from this app's package
        // name.
        i.setData(Uri.parse("package:" + context.getPackageName()));
        // The settings screen starts as a separate task, stays out of recents and is not kept in
        // history once the user leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(i);
    }

    /**
     * Unix time in seconds, fixed when the activity is created, so all requests in one chain share
     * one value; for example 12,345,678 ms gives 12,345.
     */
    final long timestamp = System.currentTimeMillis() / 1000L;

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        // If permission is already granted, no system prompt is shown and sign-in starts at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Splash.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 110 must match the check in onRequestPermissionsResult, or the answer
            // goes to the superclass and autoLogin never runs.
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
        } else {
            autoLogin();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 110) {
            // Granted only when exactly one result comes back and it is granted; an empty result
            // array, as after an interrupted request, counts as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                autoLogin();
            } else {
                // All three dialog exits (Ok, Settings, cancel) continue with autoLogin, so a
                // denial only informs the user and never stops startup.
                new AlertDialog.Builder(Splash.this)
                        .setTitle("Необходимы разрешения")
                        .setMessage("Для нормальной работы приложения необходимо разрешение доступа к файловой системе.")
                        .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                autoLogin();
                            }
                        }).setNegativeButton("Настройки", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        autoLogin();
                        // autoLogin is started before the settings screen opens, so sign-in goes
                        // on in the background while the user is in settings.
                        openAppSettings(Splash.this);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        autoLogin();
                    }
                }).show();

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads the saved login, password and opt-out flag from preferences; missing values come back
     * as "" and false.
     */
    public void autoLogin() {
        accountLogin = prefs.getString("acc_login", "");
        accountPassword = prefs.getString("acc_real_password", "");
        Boolean disableAutoLogin = prefs.getBoolean("dis_auto_login", false);

        // With no saved login, or with auto-login turned off, the app counts as authenticated and
        // goes straight to Main without any network call.
        if (accountLogin.isEmpty() || disableAutoLogin) {
            markAuthSuccess();
            mainIntent = new Intent(Splash.this, Main.class);
            startActivity(mainIntent);
            finish();
        } else {
            login(accountLogin, accountPassword);
        }
    }

    /**
     * Second step of the chain: posts the signed data from requestLogin and, only if the server's
     * hash matches expectedHash, moves on to postAccountSync.
     */
    public void postAuthData(final RequestParams params) {

        final AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);
        // Timeout is in milliseconds, so 60 * 1000 is one minute.
        client.setTimeout(60 * 1000);

        client.post(ApiUrls.getRequestUrl(), params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом", Toast.LENGTH_SHORT).show();
                mainIntent = new Intent(Splash.this, Main.class);
                startActivity(mainIntent);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом", Toast.LENGTH_SHORT).show();
                mainIntent = new Intent(Splash.this, Main.class);
                startActivity(mainIntent);
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // Fields are nested under "Responce", while "Status" is read from the top
                    // level of the same response.
                    JSONObject responseObj = response.getJSONObject("Responce");
                    // optInt gives 0 when "Status" is missing, so a missing status passes the 666
                    // check and only the hash comparison decides.
                    Integer status = response.optInt("Status");

                    String responceHash = responseObj.getString("Hash");
                    String sessionID = responseObj.getString("Session_ID");

                    // Both conditions must hold; a 666 status or a different hash ends the chain
                    // in Main with a toast.
                    if (status != 666 && expectedHash.equals(responceHash)) {
                        RequestParams paramsAccStatus = new RequestParams();
                        paramsAccStatus.put("data", Login.base64Encode(authHash));
                        // The session id from this response ties the account-sync request to this
                        // authorization.
                        paramsAccStatus.put("session_id", sessionID);
                        postAccountSync(paramsAccStatus);

                    } else {
                        Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом", Toast.LENGTH_SHORT).show();
                        mainIntent = new Intent(Splash.this, Main.class);
                        startActivity(mainIntent);
                        finish();
                    }

                } catch (JSONException e) {
                    // A missing "Responce", "Hash" or "Session_ID" ends up here and falls back to
                    // Main like a server error.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом", Toast.LENGTH_SHORT).show();
                    mainIntent = new Intent(Splash.this, Main.class);
                    startActivity(mainIntent);
                    finish();
                }
            }
        });
    }

    /**
     * Derives both hashes from the URL-encoded login and password, then starts the HTTP chain with
     * requestLogin.
     */
    public void login(final String f_login, final String f_password) {

        //Авторизация
        try {
            // expectedHash is SHA-256 of encoded login followed by encoded password; if the
            // algorithm is unavailable the field keeps its earlier value.
            expectedHash = Login.sha256(AppUtils.DeleteRequestTask.urlEncode(f_login) + AppUtils.DeleteRequestTask.urlEncode(f_password));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        //Синхронизация аккаунтов
        try {
            // authHash is md5(md5(encoded login + encoded password) + md5(timestamp)), so the same
            // credentials give a different value for each timestamp.
            authHash = Login.md5(Login.md5(AppUtils.DeleteRequestTask.urlEncode(f_login) + AppUtils.DeleteRequestTask.urlEncode(f_password)) + Login.md5(String.valueOf(timestamp)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        requestLogin(f_login, f_password);
    }

    /**
     * apply writes asynchronously; the flag was reset to false in onCreate, and this is the only
     * place it is set to true.
     */
    public void markAuthSuccess() {
        prefsEditor.putBoolean("success_auth", true).apply();
    }

    /**
     * Last step of the chain: turns the server's "Message" into one of several outcomes and, on
     * "Success", saves the account fields before opening Main.
     */
    public void postAccountSync(final RequestParams params) {

        final AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);
        client.setTimeout(60 * 1000);

        client.post(ApiUrls.getAuthUrl(), params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом", Toast.LENGTH_SHORT).show();
                mainIntent = new Intent(Splash.this, Main.class);
                startActivity(mainIntent);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом", Toast.LENGTH_SHORT).show();
                mainIntent = new Intent(Splash.this, Main.class);
                startActivity(mainIntent);
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Defaults stay empty unless the message is "Success" and every field could be
                // read.
                String userID = "", login = "", password = "", hash = "", userAvatar = "";

                String responceStatus = "";
                try {
                    JSONObject responseObj = response.getJSONObject("Responce");
                    Integer status = response.optInt("Status");

                    responceStatus = responseObj.getString("Message");
                    // Account fields are read only when the status is not 666 and the message is
                    // exactly "Success"; a missing field throws and drops into the catch.
                    if ((status != 666) && (responceStatus.equals("Success"))) {
                        userID = responseObj.getString("ID");
                        login = responseObj.getString("Login");
                        password = responseObj.getString("Password");
                        hash = responseObj.getString("Hash");
                        userAvatar = responseObj.getString("Avatar");
                    } else if (status == 666) {
                        // Clearing the message for status 666 sends the switch to its default
                        // branch even when the message text matches a known case.
                        responceStatus = "";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error also clears the message, so partial data is never stored.
                    responceStatus = "";
                }

                try {
                    // Each known message gets its own toast text; every branch, including default,
                    // still opens Main.
                    switch (responceStatus) {
                        case "Success":
                            markAuthSuccess();
                            // commit writes each value synchronously, so all fields are on disk
                            // before Main starts and reads them.
                            prefsEditor.putString("acc_login", login).commit();
                            prefsEditor.putString("acc_user", userID).commit();
                            prefsEditor.putString("acc_password", password).commit();
                            prefsEditor.putString("acc_hash", hash).commit();
                            prefsEditor.putString("acc_avatar", userAvatar).commit();
                            mainIntent = new Intent(Splash.this, Main.class);
                            startActivity(mainIntent);
                            finish();
                            break;
                        case "Access Denied":
                            Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом. Попробуйте позже.", Toast.LENGTH_LONG).show();
                            mainIntent = new Intent(Splash.this, Main.class);
                            startActivity(mainIntent);
                            finish();
                            break;
                        case "Wrong Login":
                            Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом. Аккаунт не найден.", Toast.LENGTH_LONG).show();
                            mainIntent = new Intent(Splash.this, Main.class);
                            startActivity(mainIntent);
                            finish();
                            break;
                        case "Max Attempts":
                            Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом. Попробуйте через 20 минут.", Toast.LENGTH_LONG).show();
                            mainIntent = new Intent(Splash.this, Main.class);
                            startActivity(mainIntent);
                            finish();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом", Toast.LENGTH_SHORT).show();
                            mainIntent = new Intent(Splash.this, Main.class);
                            startActivity(mainIntent);
                            finish();
                            break;
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом", Toast.LENGTH_SHORT).show();
                    mainIntent = new Intent(Splash.this, Main.class);
                    startActivity(mainIntent);
                    finish();
                }
            }
        });
    }

    /**
     * First step of the chain: posts the site's login form and reads the returned page text to
     * decide whether the credentials worked.
     */
    void requestLogin(final String f_login, final String f_password) {
        // false leaves the client's default SSL handling on; 80 and 443 are the HTTP and HTTPS
        // ports it uses.
        AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
        httpClient.setTimeout(60 * 1000);
        RequestParams params = new RequestParams();
        params.put("login_name", f_login);
        params.put("login_password", f_password);
        params.put("login", "submit");
        // The Host header is set by hand because the request URL may be a bare address from
        // preferences instead of the site's host name.
        httpClient.addHeader("Host", "online.anidub.com");
        httpClient.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.98 Safari/537.36");

        // The base URL comes from the "site_server" preference, with a built-in default, and the
        // form is posted to its "favorites/" page.
        httpClient.post(prefs.getString("site_server", "https://37.187.24.147/") + "favorites/", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, Header[] headers, String responseBody) {
                // The site answers login errors with a normal page, so failure is found by
                // matching known message text rather than by status code.
                if (responseBody.contains("Внимание, вы достигли максимального количества неудачный попыток авторизации на сайте")) {
                    Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом. Превышено максимальное количество попыток.", Toast.LENGTH_LONG).show();
                    mainIntent = new Intent(Splash.this, Main.class);
                    startActivity(mainIntent);
                    finish();
                } else if (responseBody.contains("Данный раздел доступен только зарегистрированным пользователям")) {
                    Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом. Неверный логин или пароль.", Toast.LENGTH_LONG).show();
                    mainIntent = new Intent(Splash.this, Main.class);
                    startActivity(mainIntent);
                    finish();
                } else {
                    // Only when neither error text appears are the credentials signed with the
                    // same timestamp and passed on to postAuthData.
                    requestData = Login.buildSignedData(AppUtils.DeleteRequestTask.urlEncode(f_login), AppUtils.DeleteRequestTask.urlEncode(f_password), timestamp);
                    RequestParams params = new RequestParams();
                    params.put("data", requestData);
                    params.put("timestamp", timestamp);
                    postAuthData(params);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                Toast.makeText(getApplicationContext(), "Ошибка синхронизации с аккаунтом", Toast.LENGTH_SHORT).show();
                mainIntent = new Intent(Splash.this, Main.class);
                startActivity(mainIntent);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String region = getResources().getConfiguration().locale.toString();
        boolean RestrictedRegion;
        RestrictedRegion = false;

        if (!RestrictedRegion) {
            prefs = getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            // Resetting the flag on every launch means it reads true only if this run reached
            // markAuthSuccess.
            prefsEditor.putBoolean("success_auth", false).apply();

            // Runtime permission requests exist only from Android M on; older versions grant
            // storage at install and go straight to autoLogin.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestStoragePermission();
            } else {
                autoLogin();
            }

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("The application is not supported in your region.")
                    .setCancelable(false);
            builder.show();
        }
    }
}
