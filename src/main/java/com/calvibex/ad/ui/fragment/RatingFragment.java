/*
 * Shows a post's rating card and sends the user's rating, and optionally a comment, to the server.
 * onCreateView reads stored account values from shared preferences and looks up a saved rating for
 * the post id. If a rating is found it shows only the result view; otherwise it wires five star
 * buttons. Releasing a star opens showRatingDialog, whose send button starts AuthRequestTask,
 * stores the rating locally, optionally starts SendRatingTask with the comment, and switches to
 * the result view at once. If AuthRequestTask fails, it deletes the local row and brings the star
 * card back, so both tasks share the fragment's database and layout fields.
 */
package com.calvibex.ad.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.view.MediumTextView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RatingFragment extends Fragment {

    /**
     * Sends the account fields as a form body to the URL in params[0], which is the rating URL
     * built in showRatingDialog. The task must be created while the fragment is attached, because
     * the context field calls getActivity() during construction.
     */
    private class AuthRequestTask extends AsyncTask<String, Void, Integer> {
        // Taken when the task starts, so the toast still shows once the screen is left.
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected Integer doInBackground(String... params) {

            // Starts at 0 so that any exception caught below also reports failure.
            Integer result = 0;

            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                conn.setRequestMethod("GET");

                List<NameValuePair> params2 = new ArrayList<>();
                params2.add(new BasicNameValuePair("user_id", userId));
                params2.add(new BasicNameValuePair("password", password));
                params2.add(new BasicNameValuePair("user_hash", userHash));

                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(params2));
                writer.flush();
                writer.close();
                os.close();

                // Only HTTP 200 counts as success. The response body is read only to log it, and
                // any other status yields 0.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }

                    Log.i("URL", total.toString());

                    result = 1;
                } else {
                    result = 0;
                }

            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A rating the server did not get leaves the card and the database, so it can be sent again.
            if (result != 1) {
                database.delete("ratings", "aId=?", new String[]{postId});
                ratingLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                Toast.makeText(context, R.string.error_rating, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Joins the pairs as URL-encoded name=value with & between them; for example
         * (user_id,"7"),(password,"a b") becomes user_id=7&password=a+b. An empty list gives an
         * empty string.
         */
        private String buildQuery(List params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Object param1 : params) {
                NameValuePair pair = (NameValuePair) param1;

                if (first) {
                    first = false;
                } else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }
    }

    /**
     * Posts a comment on the post. It expects params in the order URL, post id, comment text, user
     * name, matching the call in showRatingDialog. Like AuthRequestTask, it returns 1 only for
     * HTTP 200, and it must be created while the fragment is attached.
     */
    private class SendRatingTask extends AsyncTask<String, Void, Integer> {
        // Taken when the task starts, so the toast still shows once the screen is left.
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected Integer doInBackground(String... params) {

            Integer result = 0;

            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                conn.setRequestMethod("POST");

                List<NameValuePair> params2 = new ArrayList<>();
                params2.add(new BasicNameValuePair("user_id", userId));
                params2.add(new BasicNameValuePair("password", password));
                params2.add(new BasicNameValuePair("user_hash", userHash));
                params2.add(new BasicNameValuePair("post_id", params[1]));
                params2.add(new BasicNameValuePair("comments", params[2]));
                params2.add(new BasicNameValuePair("name", params[3]));

                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(params2));
                writer.flush();
                writer.close();
                os.close();

                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }

                    Log.i("URL", total.toString());

                    result = 1;
                } else {
                    result = 0;
                }

            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Unlike the rating task, a failed comment changes neither the database nor the
            // layouts; the user only sees a toast.
            showResultToast(result);
        }

        private String buildQuery(List params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Object param1 : params) {
                NameValuePair pair = (NameValuePair) param1;

                if (first) {
                    first = false;
                } else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }

        protected void showResultToast(Integer result) {
            if(result == 1)
                Toast.makeText(context, R.string.thanks_rating, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, R.string.error_rating, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opened writable in onCreateView and used both here and by AuthRequestTask.onPostExecute to
     * undo a rating the server refused.
     */
    private SQLiteDatabase database;
    /**
     * Comes from the "id" argument, and stays null if the fragment was created without arguments.
     */
    private String postId;

    private String userId;
    private String login;
    private String password;
    private String userHash;
    private String avatarUrl;

    private RelativeLayout ratingLayout;
    private RelativeLayout resultLayout;
    /**
     * This field and avatarImage are assigned only when no saved rating exists, so they are null
     * on the result-only path.
     */
    MediumTextView userNameView;
    private MediumTextView userView;
    CircleImageView avatarImage;
    private CircleImageView avatarView;
    private TextView dateView;
    private RatingBar ratingBar;
    /**
     * Rating and timestamp read from the database; the timestamp is in seconds since the epoch, as
     * written by the send button.
     */
    private String savedRating;
    private String savedDate;

    private AnidubDatabase dbHelper;
    private SharedPreferences sPref;

    Button star1Button;
    Button star2Button;
    Button star3Button;
    Button star4Button;
    Button star5Button;

    /**
     * The rating the dialog will send. It is seeded with the tapped star and then overwritten by
     * spinner selections.
     */
    private Integer rating;
    /**
     * Set by the dialog's checkbox and read by its send button, to decide whether a comment is
     * posted.
     */
    public boolean commentEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the fragment's container are not
        // applied.
        View rootView = inflater.inflate(R.layout.fragment_detail_rating, null);

        Bundle args = getArguments();
        if(args != null) {
            postId = args.getString("id");
        }

        ratingLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout);
        resultLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutResult);
        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBarSmall);

        userView = (MediumTextView) rootView.findViewById(R.id.user);
        avatarView = (CircleImageView) rootView.findViewById(R.id.ava);
        dateView = (TextView) rootView.findViewById(R.id.date);

        dbHelper = new AnidubDatabase(getActivity());
        database = dbHelper.getWritableDatabase();
        sPref = getActivity().getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        login = sPref.getString("acc_login", "");
        userId = sPref.getString("acc_user", "");
        password = sPref.getString("acc_password", "");
        userHash = sPref.getString("acc_hash", "");
        avatarUrl = sPref.getString("acc_avatar", "");

        // Element 1 holds the rating and element 2 the date; a null rating means the post has not
        // been rated yet.
        String[] selectItem = dbHelper.getRating(database, postId);

        savedRating = selectItem[1];
        savedDate = selectItem[2];

        if((savedRating != null)) {
            // Integer.valueOf throws NumberFormatException if the stored rating is not numeric.
            showResult(login, savedDate, avatarUrl, Integer.valueOf(savedRating));
        } else {
            userNameView = (MediumTextView) rootView.findViewById(R.id.username);
            avatarImage = (CircleImageView) rootView.findViewById(R.id.avatar);

            userNameView.setText(AppUtils.DeleteRequestTask.urlDecode(login));

            // The avatar is loaded only when a URL is stored; an IllegalArgumentException from
            // Picasso is swallowed and the view keeps its layout image.
            try {
                if (!avatarUrl.equals("")) {
                    Picasso.with(getContext())
                            .load(avatarUrl)
                            .error(R.drawable.placeholder)
                            .placeholder(R.drawable.placeholder)
                            .into(avatarImage);
                }
            } catch (IllegalArgumentException ignored) {}

            star1Button = (Button) rootView.findViewById(R.id.star1);
            star2Button = (Button) rootView.findViewById(R.id.star2);
            star3Button = (Button) rootView.findViewById(R.id.star3);
            star4Button = (Button) rootView.findViewById(R.id.star4);
            star5Button = (Button) rootView.findViewById(R.id.star5);

            // On press, this star and every star below it show as pressed, giving a filled run up
            // to the touched one; release opens the dialog with that star's value. Returning false
            // lets the button's normal touch handling run as well. The four listeners below follow
            // the same pattern for values 4 to 1.
            star5Button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {

                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        star5Button.setPressed(true);
                        star4Button.setPressed(true);
                        star3Button.setPressed(true);
                        star2Button.setPressed(true);
                        star1Button.setPressed(true);
                    } else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                        showRatingDialog(5);
                    }

                    return false;
                }
            });

            star4Button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {

                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        star5Button.setPressed(false);
                        star4Button.setPressed(true);
                        star3Button.setPressed(true);
                        star2Button.setPressed(true);
                        star1Button.setPressed(true);
                    } else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                        showRatingDialog(4);
                    }

                    return false;
                }
            });

            star3Button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {

                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        star5Button.setPressed(false);
                        star4Button.setPressed(false);
                        star3Button.setPressed(true);
                        star2Button.setPressed(true);
                        star1Button.setPressed(true);
                    } else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                        showRatingDialog(3);
                    }

                    return false;
                }
            });

            star2Button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {

                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        star5Button.setPressed(false);
                        star4Button.setPressed(false);
                        star3Button.setPressed(false);
                        star2Button.setPressed(true);
                        star1Button.setPressed(true);
                    } else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                        showRatingDialog(2);
                    }

                    return false;
                }
            });

            star1Button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {

                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        star5Button.setPressed(false);
                        star4Button.setPressed(false);
                        star3Button.setPressed(false);
                        star2Button.setPressed(false);
                        star1Button.setPressed(true);
                    } else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                        showRatingDialog(1);
                    }

                    return false;
                }
            });

        }

        return rootView;
    }

    /**
     * Spinner position i stands for rating i+1, so a value from 1 to 5 must be passed; for
     * example, tapping star 4 preselects position 3.
     */
    public void showRatingDialog(Integer value) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_rating, null);
        dialogBuilder.setView(dialogView);

        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);
        final EditText commentView = (EditText) dialogView.findViewById(R.id.editText);

        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.ratings, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(value - 1);

        // Set here so the tapped value is sent even if the spinner listener has not fired by the
        // time the user presses send.
        rating = value;

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                rating = i + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field lives on the fragment rather than on the dialog, so its value carries
                // over to the next dialog until the checkbox changes again.
                commentEnabled = false;

                if(isChecked){
                    commentEnabled = isChecked;
                    commentView.setVisibility(View.VISIBLE);
                } else {
                    commentEnabled = isChecked;
                    commentView.setVisibility(View.GONE);
                }
            }
        });

        dialogBuilder.setPositiveButton("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Seconds since the epoch. The same string is stored locally and passed to
                // showResult, which multiplies it back to milliseconds.
                String timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
                // onPostExecute runs on the main thread after this click handler has returned, so
                // a failure deletes the row that the next line has already inserted.
                new AuthRequestTask().execute(ApiUrls.setRating(rating, postId));
                dbHelper.insertRating(database, postId, rating, timeStamp);

                if(commentEnabled) {
                    String comment = commentView.getText().toString();
                    // The argument order must match SendRatingTask's params indexes 0 to 3.
                    new SendRatingTask().execute(ApiUrls.addComment(), postId, comment, login);
                }

                // The result is shown at once, without waiting for the server; AuthRequestTask
                // reverts the layouts if the request fails.
                showResult(login, timeStamp, avatarUrl, rating);
                dialog.cancel();
            }
        });

        dialogBuilder.show();
    }

    /**
     * Hides the star card and fills the result view. The date must be a numeric seconds string;
     * for example, "100" becomes 100000 ms before formatting as dd.MM.yyyy in the device's default
     * time zone.
     */
    public void showResult(String name, String date, String avaUrl, Integer value) {

        ratingLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);

        userView.setText(name);

        // Long.parseLong throws NumberFormatException on a null or non-numeric date, which would
        // fail the caller.
        Date datetime = new Date(Long.parseLong(date)*1000L);//in milliseconds
        String dateString = new SimpleDateFormat("dd.MM.yyyy").format(datetime);

        dateView.setText(dateString);

        // Unlike onCreateView, there is no check for an empty URL here; an
        // IllegalArgumentException from Picasso is caught and the avatar keeps its current image.
        try {
            Picasso.with(getContext())
                    .load(avaUrl)
                    .error(R.drawable.placeholder)
                    .placeholder(R.drawable.placeholder)
                    .into(avatarView);
        } catch (IllegalArgumentException ignored) {}

        // The Integer is unboxed and widened to the float that RatingBar expects, so a value of 3
        // shows three full stars.
        ratingBar.setRating(value);
    }

    // Resets the base fragment's private field "mChildFragmentManager" via reflection
    @Override
    public void onDetach() {
        // The field is reset only after the base class has finished detaching. If the field is
        // missing or cannot be written, the error is rethrown unchecked and stops the app.
        super.onDetach();
        try {
            java.lang.reflect.Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
