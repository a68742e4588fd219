/*
 * Collects a venue review (four star ratings, required text and an optional photo) and posts it as
 * form data to the /review endpoint, then hands control back to the venue screen. onCreate reads
 * the venue id and name from the launching intent and wires the widgets, and the submit button
 * checks the text and ratings before calling post_review. A photo is chosen through
 * openImageIntent and comes back in onActivityResult, which stores a scaled bitmap in user_photo;
 * post_review writes that bitmap to a cache file. When the server reports an expired session,
 * post_review either logs in again with saved credentials or opens LoginActivity, and a successful
 * login leads back into post_review.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends Activity {
    private static int SUBMIT_REVIEW = 102; // result code returned to the calling activity
    private TextView venue_name_text;
    private Integer venue_id;
    private String venue_name;
    private RatingBar q1;
    private Boolean q1_touched = false;
    private RatingBar q2;
    private Boolean q2_touched = false;
    private RatingBar q3;
    private Boolean q3_touched = false;
    private RatingBar q4;
    private Boolean q4_touched = false;
    private EditText review_text;
    /**
     * Scaled bitmap set in onActivityResult; null means no photo, and post_review attaches a file
     * only when this is set.
     */
    private Bitmap user_photo;
    private ImageView review_photo;
    private TextView review_photo_text;
    private LinearLayout review_photo_container;
    private TextView q5_spend;
    private SeekBar q5;
    private Button submit_review;
    private ProgressDialog progress;
    private SharedPreferences sharedPreferences;
    private Api api;
    private Bundle intent_bundle;
    /**
     * Read from the new_venue extra; when true, a successful post starts VenueActivity instead of
     * returning a result to the caller.
     */
    private Boolean is_new_venue = false;
    /**
     * Tracks whether a photo is shown. It decides whether tapping the photo area offers removal or
     * opens the picker, and whether the upload progress dialog appears.
     */
    private Boolean user_added_photo = false;

    // Used for camera functionality
    protected static final int REQUEST_FILE = 103;
    /**
     * File Uri given to camera apps as EXTRA_OUTPUT by openImageIntent and read back in
     * onActivityResult when the result is a camera capture, so it must be set before the picker
     * starts.
     */
    private Uri outputFileUri;

    @SuppressLint("NewApi") // setTitle, actionbar
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only logged, not rethrown, so the activity still opens
        // with whatever was wired before the failure.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_review);

            // Private preferences named by a string resource; post_review reads user_id and
            // session_key from here, and the re-login path writes them back.
            sharedPreferences = getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);
            api = new Api(getApplicationContext());

            intent_bundle = getIntent().getExtras();
            // Bundle.getInt gives 0 when the id extra is absent; this value is sent as venue_id
            // and passed back to VenueActivity.
            venue_id = intent_bundle.getInt("id");
            venue_name = intent_bundle.getString("venue_name");
            is_new_venue = intent_bundle.getBoolean("new_venue", false);

            review_photo_text = (TextView) findViewById(R.id.review_photo_text);

            venue_name_text = (TextView)findViewById(R.id.review_venue_name);
            venue_name_text.setText(venue_name);

            // getActionBar exists only from API level 11, which is why the title is set behind
            // this version check.
            if (Build.VERSION.SDK_INT >= 11) {
                ActionBar ab = getActionBar();
                ab.setTitle(venue_name);
            }

            review_text = (EditText) findViewById(R.id.review_review_text);

            review_photo = (ImageView) findViewById(R.id.review_photo);

            review_photo_container = (LinearLayout)findViewById(R.id.review_photo_container);
            // Tapping the photo area opens the image picker, or asks to remove the photo once one
            // has been chosen.
            review_photo_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(user_added_photo) {
                        new AlertDialog.Builder(ReviewActivity.this)
                                .setTitle(getApplicationContext().getResources().getString(R.string.review_photo_dialog_header).toString())
                                .setMessage(getApplicationContext().getResources().getString(R.string.review_photo_dialog_text).toString())
                                .setPositiveButton(getApplicationContext().getResources().getString(R.string.review_photo_dialog_confirm).toString(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Converts 50 density-independent pixels to pixels with
                                        // rounding: at density 2.0 this is 50 * 2.0 + 0.5 = 100.5,
                                        // cast to 100.
                                        float scale = getApplicationContext().getResources().getDisplayMetrics().density;
                                        int pixels = (int) (50 * scale + 0.5f);

                                        // Shrinks the view back to a small fixed square, undoing
                                        // the MATCH_PARENT layout set when a photo was picked.
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
                                        review_photo.setLayoutParams(params);
                                        review_photo.getLayoutParams().height = pixels;
                                        review_photo.getLayoutParams().width = pixels;

                                        review_photo_text.setVisibility(View.VISIBLE);
                                        review_photo.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_picture));
                                        // Clearing user_photo means the next post_review sends no
                                        // photo field.
                                        user_photo = null;
                                        user_added_photo = false;
                                    }
                                })
                                .setNegativeButton(getApplicationContext().getResources().getString(R.string.review_photo_dialog_cancel).toString(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) { }
                                })
                                .show();
                    } else {
                        openImageIntent();
                    }
                }
            });

            q1 = (RatingBar) findViewById(R.id.review_q1_ratingbar);
            // Layer 2 of a RatingBar's LayerDrawable is the progress layer, so only the filled
            // stars are tinted with the star colour.
            LayerDrawable stars = (LayerDrawable) q1.getProgressDrawable();
            Drawable star_drawable = stars.getDrawable(2);
            star_drawable.setColorFilter(getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);

            q2 = (RatingBar) findViewById(R.id.review_q2_ratingbar);
            stars = (LayerDrawable) q2.getProgressDrawable();
            star_drawable = stars.getDrawable(2);
            star_drawable.setColorFilter(getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);

            q3 = (RatingBar) findViewById(R.id.review_q3_ratingbar);
            stars = (LayerDrawable) q3.getProgressDrawable();
            star_drawable = stars.getDrawable(2);
            star_drawable.setColorFilter(getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);

            q4 = (RatingBar) findViewById(R.id.review_q4_ratingbar);
            stars = (LayerDrawable) q4.getProgressDrawable();
            star_drawable = stars.getDrawable(2);
            star_drawable.setColorFilter(getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);

            submit_review = (Button) findViewById(R.id.review_submit);

            q4.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            submit_review.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty review text blocks submission. With text, the review posts at once
                    // when all four ratings are above zero; otherwise the user must confirm
                    // posting with some ratings at zero.
                    if (review_text.getText().toString().length() > 0) {
                        if (q1.getRating() > 0 && q2.getRating() > 0 && q3.getRating() > 0 && q4.getRating() > 0) {
                            post_review(q1.getRating(), q2.getRating(), q3.getRating(), q4.getRating(), review_text.getText().toString());
                        } else {
                            // not all ratings given. Ask user if they're sure they want to submit
                            AlertDialog.Builder builder = new AlertDialog.Builder(ReviewActivity.this);
                            builder.setTitle(R.string.review_ratings_no_rated_header);
                            builder.setMessage(R.string.review_ratings_no_rated_body);

                            builder.setPositiveButton(R.string.positive_button_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Reads the bars at confirmation time, so any unset bar is
                                    // sent as 0.0.
                                    post_review(q1.getRating(), q2.getRating(), q3.getRating(), q4.getRating(), review_text.getText().toString());
                                }
                            });
                            builder.setNegativeButton(R.string.negative_button_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });

                            AlertDialog alert2 = builder.create();
                            alert2.show();
                        }
                    } else {
                        // warn user that review text must not be empty
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReviewActivity.this);
                        builder.setTitle(R.string.review_text_length_header);
                        builder.setMessage(R.string.review_text_length_body);

                        builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            // hiding keyboard upon touch
            q1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(review_text.getWindowToken(), 0);
                    // Returning false leaves the event unconsumed, so the RatingBar still handles
                    // the touch and changes its rating after the keyboard is hidden.
                    return false;
                }
            });
            q2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(review_text.getWindowToken(), 0);
                    return false;
                }
            });
            q3.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(review_text.getWindowToken(), 0);
                    return false;
                }
            });
            q4.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(review_text.getWindowToken(), 0);
                    return false;
                }
            });

            // Created once here and reused by every post_review call, which sets its message and
            // style each time.
            progress = new ProgressDialog(this);
        } catch (Exception e) {
            Log.v("Review Error", e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the form fields from preferences and the passed values, attaches user_photo as a JPEG
     * file when present, and posts asynchronously. The response handlers carry the rest of the
     * flow, including calling this method again with the same arguments after a re-login.
     */
    public void post_review(double q1, double q2, double q3, double q4, String review_text) {
        RequestParams params = new RequestParams();
        // Second-resolution stamp for the cache file name in the form IMG_yyyyMMdd_HHmmss.jpg; two
        // posts within the same second write to the same file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File user_photo_file = new File(getApplicationContext().getCacheDir(), "IMG_" + timeStamp + ".jpg");

        try {
            params.put("venue_id", venue_id);
            // Missing preferences are sent as empty strings, and the server's session_valid flag
            // then drives the re-login path in onSuccess.
            params.put("user_id", sharedPreferences.getString("user_id", ""));
            params.put("session_key", sharedPreferences.getString("session_key", ""));
            params.put("api_key", api.api_key);
            params.put("review_text", review_text);

            // Ratings come from float bars widened to double, so a 3.5-star rating is sent as
            // "3.5" and an unset bar as "0.0".
            params.put("q1", Double.toString(q1));
            params.put("q2", Double.toString(q2));
            params.put("q3", Double.toString(q3));
            params.put("q4", Double.toString(q4));

            // The bitmap is written at the highest JPEG quality setting, and the stream is closed
            // before the file is added so the upload reads complete data.
            if (user_photo != null) {
                FileOutputStream fos = new FileOutputStream(user_photo_file);
                user_photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();

                params.put("photo", user_photo_file);
            }
        } catch (Exception e) {
            // A failure here is only logged and the post still goes out, possibly without the
            // photo field.
            Log.v("file upload error", "UH OH " + e);
        }

        // Horizontal style with a maximum of 100 matches the percentages computed in onProgress.
        progress.setMessage("Uploading review");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(getApplicationContext(), api.getAbsoluteUrl("/review", getApplicationContext()), params, new AsyncHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // Converts bytes sent into a percentage: 512 of 2048 bytes gives 512 * 100 / 2048
                // = 25.
                int progressPercentage = bytesWritten * 100 / totalSize;
                progress.setProgress(progressPercentage);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progress.dismiss();
                // the review stays on screen to be sent again
                Toast.makeText(ReviewActivity.this, getApplicationContext().getResources().getString(R.string.toast_general_error).toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onStart() {
                // The progress dialog appears only for uploads with a photo. The button is
                // disabled for every request, so a second tap cannot start another post while this
                // one runs.
                if(user_added_photo) {
                    progress.show();
                }
                submit_review.setEnabled(false);
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, re-enabling the button and removing the
                // dialog.
                progress.dismiss();
                submit_review.setEnabled(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response_array) {
                try {
                    //get response
                    JSONObject response = new JSONObject(new String(response_array, "UTF-8"));
                    JSONObject meta = response.getJSONObject("meta");

                    // check whether review was successful
                    if (meta.getString("success").equals("false")) {
                        // Only a success value of exactly "false" counts as failure; session_valid
                        // then separates an expired session from validation errors.
                        String session_valid = meta.getString("session_valid");

                        if (session_valid.equals("false")) {
                            final String email = sharedPreferences.getString("email", "");
                            final String password = sharedPreferences.getString("password", "");

                            // no saved credentials, ask user to log in
                            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                                // LoginActivity's result comes back through onActivityResult with
                                // Api.LOGIN_REQUEST, which either reposts or closes this screen.
                                Toast.makeText(ReviewActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivityForResult(i, Api.LOGIN_REQUEST);
                                return;
                            }

                            // Login body for the Api helper, built from the saved email and
                            // password plus the api key.
                            JSONObject params = new JSONObject();
                            try {
                                // the stored password is already sha1 with client_secret
                                params.put("email", email);
                                params.put("password", password);
                                params.put("api_key", api.api_key);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            api.post("/auth/login", params, getApplicationContext(), new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        if (response.getJSONObject("meta").getString("success").equals("false")) {
                                            // session key retrieval failed
                                            Toast.makeText(ReviewActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                            // Adds a session_timeout extra, unlike the login
                                            // opened when no credentials are saved.
                                            i.putExtra("session_timeout", true);
                                            startActivityForResult(i, Api.LOGIN_REQUEST);
                                        } else {
                                            // session key retrieval successful, update shared prefs
                                            sharedPreferences.edit().putString("user_id", response.getJSONObject("data").getJSONObject("User").getString("id").toString()).commit();
                                            sharedPreferences.edit().putString("email", email).commit();
                                            sharedPreferences.edit().putString("password", password).commit();
                                            sharedPreferences.edit().putString("fullname", response.getJSONObject("data").getJSONObject("User").getString("fullname").toString()).commit();
                                            sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username").toString()).commit();
                                            sharedPreferences.edit().putString("photo", response.getJSONObject("data").getJSONObject("User").getString("photo").toString()).commit();
                                            sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username").toString()).commit();
                                            // session_key is committed before the retry because
                                            // post_review reads it from preferences rather than
                                            // taking it as an argument.
                                            sharedPreferences.edit().putString("session_key", response.getJSONObject("data").getJSONObject("User").getString("session_key").toString()).commit();

                                            //let's try this again!
                                            post_review(q1, q2, q3, q4, review_text);
                                        }
                                    } catch (Exception e) {
                                        Log.v("login", e.toString());
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A network or server error during re-login only shows a
                                    // general error, and the review stays unsent on screen.
                                    Log.v("request", error.toString());
                                    Toast.makeText(ReviewActivity.this, getApplicationContext().getResources().getString(R.string.toast_general_error).toString(), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            // display errors
                            JSONArray errors = response.getJSONArray("errors");
                            // Shows one short toast per entry in the errors array, in order.
                            for (int i = 0; i < errors.length(); i++) {
                                Toast.makeText(ReviewActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.review_successful_message, Toast.LENGTH_LONG).show();

                        Intent i = new Intent(ReviewActivity.this, VenueActivity.class);
                        i.putExtra("id", venue_id);
                        i.putExtra("review_added", true);

                        // With new_venue set, VenueActivity is started directly with the id.
                        // Otherwise the same intent becomes this activity's result with code
                        // SUBMIT_REVIEW.
                        if (is_new_venue) {
                            startActivity(i);
                        } else {
                            setResult(SUBMIT_REVIEW, i);
                        }

                        // Finishing in both branches removes the review screen once the post has
                        // succeeded.
                        ReviewActivity.this.finish();
                    }

                } catch (Exception e) {
                    Log.v("review", e.toString());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)  {
        // Login result: a null intent, or a success extra other than true, closes the screen. On
        // success the review is posted again from the ratings and text still on screen.
        if (requestCode == Api.LOGIN_REQUEST) {
            if (intent == null) {
                // user cancelled login
                ReviewActivity.this.finish();
            } else {
                Bundle intent_bundle = intent.getExtras();
                // getBoolean returns the given default of false when the extra is missing, which
                // also closes the screen.
                Boolean success = intent_bundle.getBoolean("success", false);
                if (success != true) {
                    ReviewActivity.this.finish();
                } else {
                    post_review(q1.getRating(), q2.getRating(), q3.getRating(), q4.getRating(), review_text.getText().toString());
                }
            }
        }

        // Picker results are handled only on RESULT_OK, so a cancelled picker changes nothing.
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK) {
            // A null result intent counts as a camera capture, since a capture written to
            // EXTRA_OUTPUT may return no data. An intent without an action counts as a gallery
            // pick, and one with an action counts as a capture only when that action is
            // ACTION_IMAGE_CAPTURE.
            boolean isCamera = true;
            if(intent != null) {
                String action = intent.getAction();
                if (action == null) isCamera = false;
                else isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
            }

            Uri imageUri = null;
            // Camera images are read from the Uri set in openImageIntent, while gallery picks
            // carry their own Uri in getData.
            if(isCamera) {
                imageUri = outputFileUri;
            } else {
                if(intent == null) imageUri = null;
                else imageUri = intent.getData();
            }

            if(imageUri != null) {
                try {
                    Bitmap passed_image = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                    // Scale bitmap so its longer side is 960 pixels
                    int width = passed_image.getWidth();
                    int height = passed_image.getHeight();
                    // Integer division keeps the ratio. 1920x1080 becomes 960x540 and 1080x1920
                    // becomes 540x960. A square goes to the else branch and becomes 960x960, so
                    // smaller images are enlarged.
                    int factor = 960;
                    if(width > height) {
                        height = factor * height / width;
                        width = factor;
                    } else {
                        width = factor * width / height;
                        height = factor;
                    }

                    // Store bitmap
                    user_photo = Bitmap.createScaledBitmap(passed_image, width, height, false);

                    // Set only after decoding and scaling succeed, so a failed load leaves the
                    // photo state unchanged.
                    user_added_photo = true;

                    // The preview switches to full size and shows the unscaled image, while only
                    // the scaled copy in user_photo is uploaded.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                    review_photo.setLayoutParams(params);
                    review_photo.setImageResource(0);
                    review_photo.setImageBitmap(passed_image);
                    review_photo_text.setVisibility(View.GONE);
                } catch (FileNotFoundException e) {
                    // Decode failures are only logged; because no photo was set when the picker
                    // opened, the placeholder stays.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home returns the venue id under the key venue_id, while a successful post
                // uses the key id. Both return result code SUBMIT_REVIEW.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("venue_id", venue_id);
                setResult(SUBMIT_REVIEW, returnIntent);

                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a chooser whose main entry is an ACTION_PICK image picker. One direct capture intent
     * per installed camera activity and a GET_CONTENT picker are added as extra choices, and the
     * result returns to onActivityResult with REQUEST_FILE.
     */
    private void openImageIntent() {
        // Determine Uri of camera image to save.
        final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "MyDir" + File.separator);
        // mkdirs creates the folder if needed, and the millisecond timestamp gives each capture
        // file its own name.
        root.mkdirs();
        final String fname = "img_" + System.currentTimeMillis() + ".jpg";
        final File sdImageMainDirectory = new File(root, fname);
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            // Each camera activity gets its own copy of the capture intent, pinned to that
            // component and given outputFileUri, so whichever camera is picked writes to the same
            // file.
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent().setType("image/*").setAction(Intent.ACTION_GET_CONTENT);
        cameraIntents.add(galleryIntent);

        // Chooser of filesystem options.
        final Intent galleryIntent2 = new Intent();
        galleryIntent2.setType("image/*");
        galleryIntent2.setAction(Intent.ACTION_PICK);

        final Intent chooserIntent = Intent.createChooser(galleryIntent2, "Add a photo");

        // EXTRA_INITIAL_INTENTS places the camera and GET_CONTENT entries ahead of the apps that
        // answer ACTION_PICK.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        startActivityForResult(chooserIntent, REQUEST_FILE);
    }
}
