/*
 * Runs the login screen: it checks the typed login and password, posts them to the site's login
 * form and reads the returned HTML for marker text, then sends a signed payload to the request
 * API, compares the returned hash with a locally computed one, and finally posts an MD5 digest
 * with the session id to the auth API. Each step starts the next from its async success callback,
 * so the chain runs in order on one progress dialog that every ending branch dismisses. State
 * travels through instance fields: the click handler fills userLogin, userPassword, authHash and
 * encryptedData before the first request, and the later callbacks read them.
 */
package com.calvibex.ad.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.Intro;
import com.calvibex.ad.R;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {
    //Private variables
    private EditText loginField, passwordField;
    private Button authButton, skipAuthButton;
    private TextView  forgotPasswordText, registerText;
    private TextView vkText;
    private ProgressDialog progressDialog;

    private String loginInput, passwordInput;
    /**
     * Unix time in seconds, fixed once when the activity instance is built, so the signed payload,
     * the encryptedData digest and the sent "timestamp" parameter all use the same value for every
     * attempt made in this instance.
     */
    final long timestamp = System.currentTimeMillis() / 1000L;

    private SharedPreferences prefs;
    /**
     * One editor shared by onCreate and the success branch of finishLogin; each put there is
     * followed by its own commit.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Filled by the auth button before sendCredentials runs and read later in the network
     * callbacks, so the requests must not start before these are set.
     */
    private String
            userLogin,
            userPassword,
            authHash,
            signedData,
            encryptedData;

    // Custom helper functions
    public static Integer countChar(final String input, final char test) {
        // Counts every occurrence of the given character; the callers use it to count the trailing
        // '=' padding of Base64 output, since '=' appears nowhere else in that alphabet.
        int count=0;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == test)
                count++;
        }
        return count;
    }

    public static String base64Encode(final String input) {
        // Encodes the string's bytes in the platform default charset and returns the Base64 text,
        // padding included.
        byte[] encodedBytes = Base64.encodeBase64(input.getBytes());
        return new String(encodedBytes);
    }

    /**
     * Builds the "data" value for verifyLogin in two Base64 rounds, with padding stripped each
     * time and the stripped counts carried as two leading digits. Example: login "ab", password
     * "cd" gives "ab%2%*ab*=cd%2%*cd*", 19 bytes, whose Base64 ends in "==", so cnt is 2 and the
     * first digit is 7.
     */
    public static String buildSignedData(String login, String password, long timestamp) {
        String[] data = new String[5];
        data[0] = "";
        data[1] = login + "%" + login.length() + "%*" + login + "*" + "=" + password + "%" + password.length() + "%*" + password + "*";
        data[1] = Login.base64Encode(data[1]);

        final int cnt = Login.countChar(data[1],'=');
        //Обрезаем получившуюся строку
        if (cnt > 0) {
            // Strips the padding counted above; the count is kept in cnt so it can be encoded as
            // 9-cnt in the result.
            data[1] = data[1].substring(0, data[1].length() - cnt);
        }
        // The padding-free inner Base64 text reversed becomes the start of the outer payload.
        data[0] = new StringBuilder(data[1]).reverse().toString();

        // The last digit of the timestamp sets the split: with ts 3 there are 3 random chars, then
        // the password's last character, then 7 random chars, so 11 characters are always
        // appended. It throws on an empty password, which the click handler rules out.
        final int ts = (int) (timestamp % 10);
        data[0] += Login.randomString( ts ) + password.substring(password.length() - 1) + Login.randomString(10  - ts);
        data[0] = Login.base64Encode(data[0]);
        //Разберемся с символом =
        final int cnt2 = Login.countChar(data[0],'=');
        //Обрезаем получившуюся строку
        if (cnt2 > 0) {
            data[0] = data[0].substring(0, data[0].length() - cnt2);
        }
        // The first digit is 9 minus the inner padding count (7, 8 or 9) and the second is the
        // outer padding count (0 to 2), followed by the padding-free outer Base64.
        data[0] = String.valueOf(9-cnt) + String.valueOf(cnt2) + data[0];

        return data[0];
    }

    public static String toHex(byte[] arg) {
        StringBuffer sb = new StringBuffer();
        for (byte b : arg) {
            // Adding 0x100 forces three hex digits so that substring(1) keeps a zero-padded pair;
            // byte 0x0a becomes "10a" and then "0a".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or null
     * for null input.
     */
    public static String md5(String str) throws NoSuchAlgorithmException {
        if (str != null) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            BigInteger bigHash = new BigInteger(1, digest.digest());
            String hash = bigHash.toString(16);
            // BigInteger.toString drops leading zeros, so a digest starting with a zero byte would
            // be shorter than 32 characters; this loop pads it back.
            while (hash.length() < 32)
            {
                hash = "0" + hash;
            }
        return hash;
        }
        return str;
    }
    /**
     * Returns len characters drawn uniformly from the 62 digits and letters; a len of 0 gives an
     * empty string, which happens when the timestamp ends in 0.
     */
    public static String randomString( int len )
    {
        final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }
    public static String sha256(String str) throws NoSuchAlgorithmException
    {
        // Unlike md5, a null argument fails here; the hex comes from toHex, so it is always 64
        // lowercase characters.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(str.getBytes());
        byte[] hash = md.digest();
        return toHex(hash);
    }

    /**
     * Last step of the chain: posts the session id and the Base64 of encryptedData to the auth API
     * and turns the JSON reply into either saved account data or an error dialog.
     */
    public void finishLogin(RequestParams data){
        AsyncHttpClient finishClient = new AsyncHttpClient();
        finishClient.setEnableRedirects(true);
        finishClient.setTimeout(60000);
        finishClient.post(ApiUrls.getAuthUrl(), data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                String Login = "";
                String ID = "";
                String Password = "";
                String Avatar = "";
                String Hash = "";
                String Message = "";

                JSONObject Response = null;
                Integer Status;
                try {
                    // The reply object sits under the key spelled "Responce"; a missing key throws
                    // and ends up in the unknown-error branch.
                    Response = response.getJSONObject("Responce");
                    Status = response.optInt("Status");

                    Message = Response.getString("Message");
                    // Account fields are read only when Status is not 666 and Message is
                    // "Success"; a Status of 666 clears Message so the switch falls to its default
                    // branch.
                    if (Status != 666 && Message.equals("Success")) {
                        ID = Response.getString("ID");
                        Login = Response.getString("Login");
                        Password = Response.getString("Password");
                        Hash = Response.getString("Hash");
                        Avatar = Response.getString("Avatar");
                    } else if (Status == 666) {
                        Message = "";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any JSON error, including a missing account field after "Success", empties
                    // Message so the user sees the unknown-error dialog instead of a partial
                    // login.
                    Message = "";
                }

                try {
                    switch (Message) {
                        case "Success":
                            progressDialog.dismiss();

                            // Saves the account fields returned by the server together with the
                            // password the user typed; commit writes each value synchronously
                            // before the next put.
                            prefsEditor.putString("acc_login", Login).commit();
                            prefsEditor.putString("acc_user", ID).commit();
                            prefsEditor.putString("acc_password", Password).commit();
                            prefsEditor.putString("acc_real_password", userPassword).commit();
                            prefsEditor.putString("acc_hash", Hash).commit();
                            prefsEditor.putString("acc_avatar", Avatar).commit();

                            final AlertDialog.Builder attention = new AlertDialog.Builder(Login.this)
                                    .setTitle(getString(R.string.attention))
                                    .setMessage(getString(R.string.attention_login))
                                    .setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                                        // Main is opened only when the user presses the dialog's
                                        // positive button; cancelling the dialog leaves this
                                        // screen open.
                                        public void onClick(DialogInterface dialog, int id) {
                                            startActivity(new Intent(Login.this, Main.class));
                                            finish();
                                        }
                                    });
                            attention.setCancelable(true);
                            attention.show();

                            break;
                        case "Wrong Login":
                            progressDialog.dismiss();
                            AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_wrong_login), Login.this);
                            break;
                        case "Max Attempts":
                            progressDialog.dismiss();
                            AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_max_attempts), Login.this);
                            break;
                        case "Access Denied":
                            progressDialog.dismiss();
                            AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_access_denied), Login.this);
                            break;
                        default:
                            progressDialog.dismiss();
                            AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);
                    }
                } catch (Exception e){
                    progressDialog.dismiss();
                    AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable e, JSONObject response) {
                progressDialog.dismiss();
                AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);
            }

            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable e) {
                progressDialog.dismiss();
                AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);
            }
        });
    }

    /**
     * First step of the chain: posts the typed credentials as the site's login form and decides
     * from the returned HTML whether to move on to verifyLogin.
     */
    void sendCredentials(String user, String password) throws NoSuchAlgorithmException, KeyManagementException, IOException {
        AsyncHttpClient siteClient = new AsyncHttpClient(false,80,443);
        RequestParams requestParams = new RequestParams();
        requestParams.put("login_name", user);
        requestParams.put("login_password", password);
        requestParams.put("login", "submit");
        // The Host header and desktop user agent are set on the client before the post, so they
        // apply to this request; the base address comes from the "site_server" preference, with a
        // built-in default.
        siteClient.addHeader("Host", "online.videoportal.example");
        siteClient.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.98 Safari/537.36");

        siteClient.post(prefs.getString("site_server", "https://203.0.113.10/") + "favorites/", requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable e) {
                AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int status, Header[] headers, String response) {
                // Matching on the page text means any change to the site's wording changes which
                // branch runs; the first marker leads to the too-many-attempts message.
                if (response.contains("Внимание, вы достигли максимального количества неудачный попыток авторизации на сайте")) {
                    progressDialog.dismiss();
                    AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_wrong_max_attemps), Login.this);
                }
                else if (!response.contains("Данный раздел доступен только зарегистрированным пользователям")) {
                    // Built from the URL-encoded login and password, the same encoding used for
                    // authHash and encryptedData, with the instance timestamp also sent beside it.
                    signedData = buildSignedData(AppUtils.DeleteRequestTask.urlEncode(userLogin), AppUtils.DeleteRequestTask.urlEncode(userPassword), timestamp);

                    RequestParams data = new RequestParams();
                    data.put("data", signedData);
                    data.put("timestamp", timestamp);

                    verifyLogin(data);
                }
                else {
                    progressDialog.dismiss();
                    AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_wrong_logpass), Login.this);
                }
            }
        });
    }

    /**
     * Second step: sends the signed payload and timestamp, expects a Hash and a Session_ID back,
     * and goes on to finishLogin only when the returned Hash equals authHash.
     */
    public void verifyLogin(RequestParams data){
        AsyncHttpClient verifyClient = new AsyncHttpClient();
        verifyClient.setEnableRedirects(true);
        verifyClient.setTimeout(60000);
        verifyClient.post(ApiUrls.getRequestUrl(), data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                JSONObject Response = null;
                Integer Status;

                try {
                    Response = response.getJSONObject("Responce");
                    Status = response.optInt("Status");

                    if (Status != 666) {
                        String Hash = Response.getString("Hash");
                        String Session_ID = Response.getString("Session_ID");

                        // authHash is the SHA-256 hex of the URL-encoded login followed by the
                        // URL-encoded password, computed by the click handler.
                        if (authHash.equals(Hash)) {
                            RequestParams data = new RequestParams();
                            data.put("data", Login.base64Encode(encryptedData));
                            data.put("session_id", Session_ID);

                            finishLogin(data);

                        } else {
                            // On a hash mismatch the progress dialog is dismissed and no message
                            // is shown, so the chain ends quietly.
                            progressDialog.dismiss();
                        }
                    } else {
                        progressDialog.dismiss();
                        AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable e, JSONObject response) {
                AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int status, Header[] headers, String response, Throwable e) {
                AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_unknown), Login.this);
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Hide keyboard on entry
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Prefs init
        prefs = getSharedPreferences(SettingConstants.settingTable, MODE_PRIVATE);
        // Settings live in a private preference file whose name comes from SettingConstants.
        prefsEditor = prefs.edit();

        // Start Intro Activity on first launch
        if (prefs.getBoolean("intro", true)) {
            startActivity(new Intent(this, Intro.class));
            prefsEditor.putBoolean("intro", false);
            prefsEditor.apply();
        }

        //Clear old auth data
        prefs.edit().remove("acc_login").apply();
        prefs.edit().remove("acc_user").apply();
        prefs.edit().remove("acc_password").apply();
        prefs.edit().remove("acc_real_password").apply();
        prefs.edit().remove("acc_avatar").apply();

        //Layout
        skipAuthButton = (Button) findViewById(R.id.skipAuth);
        authButton = (Button) findViewById(R.id.authButton);
        loginField = (EditText) findViewById(R.id.loginField);
        passwordField = (EditText) findViewById(R.id.passwordField);

        vkText = (TextView) findViewById(R.id.tvVk);
        forgotPasswordText = (TextView) findViewById(R.id.tvForgotPass);
        registerText = (TextView) findViewById(R.id.tvReg);

        skipAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping login records "skip_auth" and opens Main without any network request.
                prefs.edit().putBoolean("skip_auth", true).apply();
                startActivity(new Intent(Login.this, Main.class));
                finish();
            }
        });

        //Auth button
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Проверка на ввод логина и пароля
                loginInput = loginField.getText().toString();
                passwordInput = passwordField.getText().toString();

                // Empty fields are rejected here, which also protects buildSignedData, which takes
                // the password's last character.
                if (loginInput.isEmpty() || passwordInput.isEmpty()) {
                    AppUtils.showMessageDialog(getString(R.string.error_auth), getString(R.string.error_empty_field_msg), Login.this);
                }
                else {
                    //Логин и пароль пользователя
                    userLogin = loginInput;
                    userPassword = passwordInput;

                    //Хеш для проверки

                    try {
                        // If SHA-256 or MD5 were unavailable, the exception is only printed and
                        // the field keeps its old value, or stays null.
                        authHash = sha256(AppUtils.DeleteRequestTask.urlEncode(userLogin) + AppUtils.DeleteRequestTask.urlEncode(userPassword));
                    } catch (NoSuchAlgorithmException e1) {
                        e1.printStackTrace();
                    }

                    //Логин и хеш пароля, зашифрованные по md5 для авторизации
                    try {
                        // MD5 of the MD5 of login plus password joined with the MD5 of the
                        // timestamp; finishLogin sends its Base64 as "data".
                        encryptedData = md5(md5(AppUtils.DeleteRequestTask.urlEncode(userLogin) + AppUtils.DeleteRequestTask.urlEncode(userPassword)) + md5(String.valueOf(timestamp)));
                    } catch (NoSuchAlgorithmException e1) {
                        e1.printStackTrace();
                    }

                    //Progress diaglog
                    progressDialog = ProgressDialog.show(Login.this, "", getString(R.string.progress_wait_msg), true);

                    //Дополнительные функции в отдельных методах
                    try {
                        // sendCredentials only queues an async post, so the declared exceptions
                        // cover client setup; the result arrives in its callbacks.
                        sendCredentials(userLogin, userPassword);
                    } catch (NoSuchAlgorithmException e1) {
                        e1.printStackTrace();
                    } catch (KeyManagementException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        vkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Uri vkUrl = Uri.parse("https://m.vk.com/@videoportal_app-avtorizaciya-cherez-vkontakte");
                // Each of these text links opens a fixed page in a custom tab through AppUtils and
                // does not change login state.
                AppUtils.openCustomTab(Login.this, vkUrl);
            }
        });
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Uri forgotPassUrl = Uri.parse("https://online.videoportal.example/index.php?do=lostpassword");
                AppUtils.openCustomTab(Login.this, forgotPassUrl);
            }
        });

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Uri regUrl = Uri.parse("https://online.videoportal.example/index.php?do=register");
                AppUtils.openCustomTab(Login.this, regUrl);
            }
        });
    }

}
