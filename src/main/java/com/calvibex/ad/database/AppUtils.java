/*
 * Static helpers shared by screens: dp conversion, dialogs, Custom Tabs, a blocking HTTP call and
 * an update check that can end in an APK install. checkForUpdate fetches JSON from
 * ApiUrls.getUpdateInfo() and compares its versions with the skip_version stored in the
 * SettingConstants.settingTable preferences. It then either opens the link in a Custom Tab or
 * starts ApkDownloadTask. ApkDownloadTask queues the file in DownloadManager and registers a
 * receiver that, on completion, checks the package name and signatures before opening the
 * installer through FileProvider. DeleteRequestTask runs sendHttpRequest off the main thread and
 * logs whether the JSON reply carried a "Success" message.
 */
package com.calvibex.ad.database;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Converts density-independent pixels to pixels with the display metrics, truncating toward
     * zero: 16dp at density 2.75 gives 44, and 10.5dp at density 1.5 gives 15.75, cast to 15. A
     * null context yields 0.
     */
    public static int dpToPx(Context context, float dp) {
        if (context == null) {
            return 0;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Вывод диалога со сведениями для пользователей с отключенной рекламой
     */
    public static void showAdsDisabledDialog(final Context context) {
        // получение данных из настроечной базы данных
        SharedPreferences sharedPref = context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        sharedPref.getBoolean("privileged_user", false);
        final String accLogin = sharedPref.getString("acc_login", "");
        // реклама отключена для всех пользователей
        boolean privilegedUser = true;

        // requestWindowFeature has to come before setContentView, because the window rejects
        // feature requests once content is set.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With privilegedUser true, the login stored under acc_login is written into the name
        // field, and it is an empty string when no login was ever saved.
        if (privilegedUser) {
            dialog.setContentView(R.layout.dialog_ads_disabled);
            TextView name = (TextView) dialog.findViewById(R.id.name);
            name.setText(accLogin);
        } else {
            dialog.setContentView(R.layout.dialog_disable_ads);
            Button button = (Button) dialog.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty login means the user has not signed in, so a notice is shown
                    // instead of opening the purchase page with the login as a query value.
                    if (accLogin.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Внимание");
                        builder.setMessage("Чтобы отключить рекламу, Вы должны авторизоваться в приложении.")
                                .setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    } else {
                        Uri url = Uri.parse("http://shop.example/buy/?name=" + accLogin);
                        openCustomTab(context, url);
                        dialog.dismiss();
                    }
                }
            });
        }
        dialog.show();
    }

    /**
     * Открыть ссылку в чистом Custom Tabs
     */
    public static void openCustomTab(Context context, Uri url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(context, R.color.md_grey_50));
        builder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.md_grey_400));
        builder.setStartAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        CustomTabsIntent customTabsIntent = builder.build();
        // launchUrl needs an Activity, so the cast throws ClassCastException if a plain
        // application context is passed.
        customTabsIntent.launchUrl((Activity) context, url);
    }

    /**
     * Вывод диалогового окна с сообщением
     */
    public static void showMessageDialog(String title, String message, Context context) {
        // The cast requires an Activity context. Nothing is shown once the activity is finishing,
        // because attaching a dialog window to a finishing activity can fail.
        if (!((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Проверка разрешения на запись во внешнюю память
     */
    static boolean isStoragePermissionMissing(Activity activity) {
        boolean permissionMissing = false;
        // Reports missing only on API 23 and later, where storage permission is granted at
        // runtime. Below that it is granted at install, so this returns false and the download
        // starts at once.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionMissing = true;
        }
        return permissionMissing;
    }

    // проверка содержит ли строка null
    public static boolean isNullOrEmpty(String s) {
        // The literal text "null" also counts as empty: null, "" and "null" give true, while " "
        // gives false.
        return s == null || s.isEmpty() || s.equals("null");
    }

    /**
     * Отправка http-запроса
     */
    public static String[] sendHttpRequest(Boolean headers, String... s) {
        HttpURLConnection request = null;
        int code = 0; // http код ответа
        BufferedReader rd = null;
        StringBuilder sb = null;
        // Arguments are positional: s[0] is the URL, s[1] the method (null means GET) and s[2] the
        // body (null means none). The array therefore needs at least three elements even when the
        // last two are null.
        String url = s[0];
        String method = (s[1] != null) ? s[1] : "GET";
        String data = (s[2] != null) ? s[2] : null;
        try {
            request = (HttpURLConnection) new URL(url).openConnection();
            // With headers true, the body is declared as UTF-8 form data and a desktop browser
            // User-Agent is sent.
            if (headers) {
                request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                request.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
            }
            request.setRequestMethod(method);
            // The body must be written before getResponseCode, which sends the request. After that
            // the connection accepts no more output.
            if (s[2] != null) {
                request.setDoOutput(true);
                request.getOutputStream().write(data.getBytes("UTF-8"));
            }
            // getInputStream throws for 4xx and 5xx statuses, which sends control to the catch
            // block after the status is already stored in code.
            code = request.getResponseCode();
            rd = new BufferedReader(new InputStreamReader(request.getInputStream()));
            sb = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null)
                sb.append(line);
            rd.close();
        } catch (Exception e) {
            // Any failure, such as a bad URL or a refused connection, is only logged. code stays
            // 0, so the first result element becomes "0".
            Log.d("INFO", e.getLocalizedMessage());
        } finally {
            if (request != null) request.disconnect();
        }
        // преобразуем код запроса в строку
        String[] result = {(code == 200) ? "1" : "0", sb.toString()};
        // Only status 200 gives "1", so a 201 or 304 gives "0". readLine drops line breaks, so a
        // two-line reply "a\nb" comes back as "ab".
        return result;
    }

    /**
     * Проверка наличия обновлений на сервере
     */
    public static void checkForUpdate(final Activity activity) {
        // инициализируем профиль получения данных
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // The request runs asynchronously through AsyncHttpClient. Both failure callbacks are
        // empty, so a network or JSON error shows nothing and the check is dropped.
        asyncHttpClient.get(ApiUrls.getUpdateInfo(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optInt and optBoolean fall back to 0 and false when a key is missing. A reply
                // without version_code never passes the check below, because 0 is not greater than
                // the default skip_version of 0. A missing min_version_code leaves the dialog
                // dismissible.
                final Integer version_code = response.optInt("version_code");
                final Integer min_version_code = response.optInt("min_version_code");
                final Boolean is_download = response.optBoolean("is_download");
                final String link = response.optString("link");
                final String update_info = response.optString("update_info");

                // получаем доступ к sharedPreferences
                final SharedPreferences sharedPref = activity  .getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);

                // проверяем была ли отключена проверка обновления текущей версии
                Integer skip_version = sharedPref.getInt("skip_version", 0);

                // The dialog appears only when version_code is above both the stored skip_version
                // and the constant 19072716. For example, with skip_version 19080100, a server
                // value of 19080100 is suppressed while 19080200 is offered.
                if (version_code > skip_version) {
                    // проверяем есть ли обновления на сервере
                    if (19072716 < version_code) {
                        // текущая версия приложения отличается от той, которая выложена на сервере
                        // выводим диалоговое окно с информацией об обновлении
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setIcon(activity.getResources().getDrawable(R.mipmap.ic_launcher));
                        // извлекаем данные построчно
                        CharSequence update_info_html = Html.fromHtml(update_info);
                        // выводим данные
                        builder.setTitle("Доступно обновление");
                        builder.setMessage(update_info_html);
                        // is_download decides between downloading the APK inside the app and
                        // opening link in a Custom Tab.
                        if (is_download) {
                            // если требуется загрузка APK-файла с сервера
                            builder.setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Without storage permission, a tap requests it with code 110
                                    // and calls checkForUpdate again, which refetches the info and
                                    // reopens this dialog so the user can tap after granting.
                                    // Activity.requestPermissions exists only from API 23, which
                                    // isStoragePermissionMissing guarantees on this path.
                                    if (isStoragePermissionMissing(activity)) {
                                        // если приложению не разрешено писать во внешнее хранилище
                                        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        activity.requestPermissions(perms, 110);
                                        checkForUpdate(activity);
                                    } else {
                                        dialog.cancel();
                                        // The progress dialog cannot be cancelled by the user and
                                        // is handed to ApkDownloadTask, which dismisses it in
                                        // onPostExecute.
                                        final AlertDialog progressDialog = new AlertDialog.Builder(activity).create();
                                        progressDialog.setIcon(activity.getResources().getDrawable(R.mipmap.ic_launcher));
                                        progressDialog.setTitle("Обновление");
                                        progressDialog.setMessage("Выполняется загрузка обновления...");
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                        new ApkDownloadTask(activity, progressDialog).execute(new String[]{link});
                                    }
                                }
                            });
                        } else {
                            // для перехода по hyperlink
                            builder.setPositiveButton("Перейти", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // для перехода по hyperlink
                                    openCustomTab(activity, Uri.parse(link));
                                }
                            });
                        }
                        // проверяем не выложили ли уже новую версию, которая обязательна к загрузке
                        if (19072716 < min_version_code) {
                            // When min_version_code exceeds the constant, the update is mandatory:
                            // back and outside taps cannot dismiss the dialog, and it gets no hide
                            // button.
                            builder.setCancelable(false);
                        } else {
                            // вывод кнопки для отключения проверки обновлений для предыдущей версии
                            builder.setNegativeButton("Скрыть", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Storing version_code makes the check at the top suppress
                                    // this exact version and anything lower. A later, higher
                                    // version_code is offered again.
                                    sharedPref.edit().putInt("skip_version", version_code).apply();
                                    dialog.cancel();
                                }
                            });
                        }
                        // The callback arrives asynchronously, so the activity may have finished
                        // in the meantime, and in that case nothing is shown.
                        if (!activity.isFinishing()) builder.show();
                    }
                }
            }
        });
    }

    /**
     * Фоновая асинхронная загрузка APK-файла с сервера и выполнение его установки
     */
    public static class ApkDownloadTask extends AsyncTask {

        private final Context context;
        private final AlertDialog progressDialog;
        // код ошибки
        Integer resultCode = 1;
        private AlertDialog.Builder dialog;

        /**
         * The context drives the download, the completion receiver and the AlertDialog builders,
         * so it needs to be an Activity for the dialogs to show.
         */
        public ApkDownloadTask(Context context, AlertDialog progressDialog) {
            this.context = context;
            this.progressDialog = progressDialog;
        }

        // загрузка APK-файла
        protected Integer downloadApk(String... params) {
            try {
                // The APK goes to a fixed name in the public Downloads folder, the same place the
                // success message tells the user to look.
                String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
                String apkName = "AppUpdate.apk";
                final String apkPath = dir + apkName;
                // определяем Uri назначения
                Uri apkUri = Uri.parse("file://" + apkPath);
                // создаем файл
                final File apkFile = new File(apkPath);
                // Removes a copy left by an earlier update, so the file verified on completion
                // comes from this download.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                // устанавливаем параметры запроса
                String url = params[0];
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDescription("Обновление");
                request.setTitle(context.getString(R.string.app_name));
                request.setDestinationUri(apkUri);

                // Handles the DOWNLOAD_COMPLETE broadcast of this download and unregisters itself
                // on both the rejected and the install path.
                final long[] downloadId = {-1};
                // downloadId is a one-element array so this anonymous class can read the ID that
                // enqueue assigns after the receiver is created.
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        // DOWNLOAD_COMPLETE is broadcast for every finished download, so IDs other
                        // than this one are ignored.
                        if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId[0]) {
                            return;
                        }
                        // An APK whose package name or signing certificates differ from this app's
                        // stays in Downloads with no install prompt.
                        if (!isSignedLikeInstalledApp(apkFile)) {
                            context.unregisterReceiver(this);
                            return;
                        }
                        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
                        // setFlags replaces any flags already on the intent.
                        promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // "com.calvibex.ad" must equal the authority of a FileProvider declared for
                        // the app, or getUriForFile throws IllegalArgumentException.
                        Uri contentUri = FileProvider.getUriForFile(context, "com.calvibex.ad", apkFile);
                        promptInstall.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        try {

                            // If no app handles the package-archive type, the exception is caught
                            // and the user is left with the file in Downloads, as the result
                            // dialog describes.
                            context.startActivity(promptInstall);
                        } catch (ActivityNotFoundException e) {
                        }
                        context.unregisterReceiver(this);
                    }
                };
                // регистрируем receiver
                context.registerReceiver(receiver, new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                // ставим запрос в очередь загрузок
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // enqueue returns at once with the ID used to match the broadcast. The task ends
                // here, well before the file is downloaded, so onPostExecute runs while the
                // download may still be in progress.
                downloadId[0] = downloadManager.enqueue(request);

            } catch (Exception e) {
                // Any failure here, such as DownloadManager.Request rejecting a non-HTTP link or a
                // missing download service, leads to the failure dialog.
                resultCode = 0;
            }
            return resultCode;
        }

        // проверка, что APK-файл относится к этому приложению и подписан тем же ключом
        private boolean isSignedLikeInstalledApp(File apkFile) {
            try {
                PackageManager pm = context.getPackageManager();
                // Reads the archive's package name and certificates without installing it. An
                // unreadable or unsigned file yields false.
                PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                    return false;
                }
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                // Both the package name and the full certificate arrays must match. Arrays.equals
                // compares element by element in order, so an extra or reordered certificate
                // fails. Any exception, such as the package lookup failing, also gives false.
                return context.getPackageName().equals(archive.packageName)
                        && Arrays.equals(installed.signatures, archive.signatures);
            } catch (Exception e) {
                return false;
            }
        }

        // вывод результата загрузки файла
        protected void showDownloadResult(Integer result) {
            // Dismissed first, so the progress dialog, which the user cannot close, never stays on
            // screen whichever branch follows.
            progressDialog.dismiss();
            // Result 1 only means the request was queued. Installation is started later by the
            // receiver, which is why the message points to the Downloads folder.
            if (result == 1) {
                dialog = new AlertDialog.Builder(context);
                dialog.setIcon(context.getResources().getDrawable(R.mipmap.ic_launcher));
                dialog.setTitle("Обновление");
                dialog.setMessage("Обновление загружено. Если установка не началась автоматически – откройте файл «AppUpdate.apk» в папке «Загрузки».");
                dialog.setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialog.setCancelable(true);
                dialog.show();
            } else {
                dialog = new AlertDialog.Builder(context);
                dialog.setIcon(context.getResources().getDrawable(R.mipmap.ic_launcher));
                dialog.setTitle("Обновление");
                dialog.setMessage("Не удалось загрузить обновление.");
                dialog.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialog.setCancelable(true);
                dialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives new String[]{link} as its varargs array, so params really is a
            // String[] and this cast holds.
            return downloadApk((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground, which allows the dialogs to be shown.
            showDownloadResult((Integer) result);
        }
    }

    /**
     * Фоновая отправка запроса и проверка ответа сервера
     */
    public static class DeleteRequestTask extends AsyncTask {

        /**
         * Set by parseResponseMessage on the background thread and read by showResult on the main
         * thread afterwards. It stays null when parsing fails.
         */
        private String message;

        // кодируем строку
        public static String urlEncode(String message) {
            // Encodes for use in a URL query with UTF-8, turning spaces into + and other reserved
            // characters into %XX. The checked exception is rethrown unchecked.
            try {
                return URLEncoder.encode(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // should not happen, UTF-8 is always supported
                e.printStackTrace();
                throw new RuntimeException();
            }
        }

        // декодируем строку
        public static String urlDecode(String message) {
            // Reverses urlEncode, turning + back into a space and %XX sequences into UTF-8
            // characters.
            try {
                return URLDecoder.decode(message, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // should not happen, UTF-8 is always supported
                e.printStackTrace();
                throw new RuntimeException();
            }
        }

        protected Integer sendRequest(String... params) {

            Integer result = 0; // код ошибки
            try {
                // params[0] is the URL. The request is a GET with the form headers, and element 1
                // of the result, the body, goes to the parser.
                String response = sendHttpRequest(true, params[0], "GET", null)[1];
                // result becomes 1 once sendHttpRequest returns, whatever the HTTP status. A
                // NullPointerException thrown in this block skips to the catch, and if it comes
                // from sendHttpRequest, result stays 0.
                result = 1;
                // парсим ответ с сервера
                parseResponseMessage(response);
            } catch (NullPointerException e) {
                // запрос не был выполнен
            }
            return result;
        }

        // вывод результата запроса
        protected void showResult(Integer result) {
            // A result of 0 logs nothing. Otherwise only the exact text "Success" counts, so a
            // missing message or any other text logs "fail".
            if (!(result == 0)) {
                // пробуем получить сообщение об успешности операции
                if ("Success".equals(message)) {
                    Log.e("DELETE", "success");
                } else {
                    Log.e("DELETE", "fail");
                }
            }
        }

        // парсинг ответа с сервера
        void parseResponseMessage(String jsonResult) {
            try {
                // Expects a body like {"Responce":{"Message":"Success"}}, with the key spelled
                // exactly Responce. A missing key or a non-JSON body throws JSONException and
                // leaves message unchanged.
                JSONObject json = new JSONObject(jsonResult);
                JSONObject responseObj = json.getJSONObject("Responce");
                message = responseObj.getString("Message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Integer) result);
        }
    }
}
