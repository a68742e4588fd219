/*
 * Shows another user's profile: their name, review count, likes received and their reviews, loaded
 * from the API and refreshed by a pull-down gesture. get_user_profile posts the stored user_id and
 * session_key from SharedPreferences to /user_profile and rebuilds the review list from the
 * response. If the server reports an expired session, it logs in again with stored credentials and
 * repeats the request, or sends the user to LoginActivity. Each review row has a like button and
 * an options button; the options button stores the chosen review and view in fields that the
 * context menu and the report and delete calls then read.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.image.SmartImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    private Api api;
    /**
     * Turns each review JSON object from the profile response into a Review model.
     */
    private VenueManager venue_manager = new VenueManager();
    /**
     * Set by ReviewClickHandler just before the context menu opens; the report and delete dialogs
     * act on whatever review is stored here when their button is pressed.
     */
    private Review selected_review = null;
    /**
     * The options button that opened the menu; after a delete succeeds it is used to find the
     * whole review row and hide it.
     */
    private View selected_review_view = null;
    /**
     * Decides in onCreateContextMenu whether the delete entry stays; it is true only when the
     * shown profile belongs to the logged-in user.
     */
    private Boolean show_review_delete_menu_item = false;

    /**
     * Reloaded for each displayed review, and used to fade in the profile header image.
     */
    private Animation animFadeIn;
    private SmartImageView profile_header;
    /**
     * Id of the user whose profile is shown; it is sent to /user_profile, sent as receiver_id when
     * liking, and compared with the stored user_id to decide which menu items appear.
     */
    private Integer profile_id;

    private SharedPreferences sharedPreferences;
    private SwipeRefreshLayout refresh_layout;

    private TextView username;
    private TextView reviews_left;
    private TextView likes_received;
    private LinearLayout reviews_wrapper;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_profile);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The profile to show comes from the launching intent's "profile_id" extra; Bundle.getInt
        // yields 0 when the key is absent.
        profile_id = extras.getInt("profile_id");

        if (profile_id == null) {
            Toast.makeText(this, "Oops there was a problem", Toast.LENGTH_LONG).show();
            finish();
        }

        // The Api wrapper provides api_key and the get/post helpers that every request in this
        // class uses.
        api = new Api(getApplicationContext());
        // The same named preferences file holds user_id, session_key and the stored login details
        // that all requests and the re-login flow read and write.
        sharedPreferences = getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);

        refresh_layout = (SwipeRefreshLayout) findViewById(R.id.profile_refresh);
        // Swipe gestures call onRefresh, which reloads the profile and ends the spinner.
        refresh_layout.setOnRefreshListener(this);

        username = (TextView) findViewById(R.id.profile_username);
        reviews_left = (TextView) findViewById(R.id.profile_review_count);
        likes_received = (TextView) findViewById(R.id.profile_likes_received_count);
        reviews_wrapper = (LinearLayout) findViewById(R.id.profile_reviews_wrapper);

        profile_header = (SmartImageView) findViewById(R.id.profile_header);
        // A MULTIPLY filter with mid grey (123,123,123) darkens every pixel of the header image to
        // roughly half brightness.
        profile_header.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);


        // First load; the same call runs again on refresh and after a silent re-login.
        get_user_profile(profile_id);
    }

    /**
    * called on the creation of the activity, and on refresh to get the user's profile
     * @param profile_id which user to get details of
    */
    public void get_user_profile(Integer profile_id) {
        // Session fields fall back to empty strings when nothing is stored, and the server then
        // decides whether the session is valid. A JSONException here is only printed, so the
        // request still goes out with whatever fields were added.
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", api.api_key);
            params.put("user_id", sharedPreferences.getString("user_id", ""));
            params.put("session_key", sharedPreferences.getString("session_key", ""));
            params.put("profile_id", profile_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Asynchronous; both listeners run later, and only a successful response rebuilds the
        // views.
        api.get("/user_profile", params, getApplicationContext(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stops the pull-to-refresh spinner as soon as any parsed response
                        // arrives, whether it succeeded or not.
                        refresh_layout.setRefreshing(false);

                        try {
                            JSONObject meta = response.getJSONObject("meta");
                            // The server returns success as a string, so it is compared with
                            // "true" and not read as a boolean.
                            if (meta.getString("success").equals("true")) {
                                // Old rows are removed before rebuilding so that a refresh
                                // replaces the list instead of adding to it.
                                reviews_wrapper.removeAllViews();

                                JSONObject data = response.getJSONObject("data");
                                JSONObject user = data.getJSONObject("User");
                                username.setText(user.getString("username"));
                                reviews_left.setText(user.getString("reviews_posted_count"));
                                likes_received.setText(user.getString("likes_received_count"));

                                // Reviews sit beside the User object under data; any missing key
                                // throws a JSONException, which is caught at the end and leaves
                                // the partly built list as it is.
                                JSONArray reviews = data.getJSONArray("Review");
                                for (int i = 0; i < reviews.length(); i++) {
                                    JSONObject json_review = reviews.getJSONObject(i);

                                    Review review = venue_manager.parseProfileJSONReview(json_review);
                                    // Reviews flagged as deleted are parsed but never inflated, so
                                    // they are left out of the list.
                                    if (review.getIsDeleted() == true) {
                                        // skip this one
                                    } else {
                                        // Inflated with no parent; addView below attaches it and
                                        // supplies the layout params.
                                        View review_layout = getLayoutInflater().inflate(R.layout.activity_venue_review, null);

                                        TextView review_username = (TextView) review_layout.findViewById(R.id.venue_review_username);
                                        // Every row shows the profile owner's username, because
                                        // all reviews on this page belong to that user.
                                        review_username.setText(user.getString("username"));

                                        ImageView like_btn = (ImageView) review_layout.findViewById(R.id.venue_review_like);
                                        ImageView options_btn = (ImageView) review_layout.findViewById(R.id.venue_review_more);

                                        // Each row gets its own handlers bound to its Review, so
                                        // clicks always act on the matching review.
                                        options_btn.setOnClickListener(new ReviewClickHandler(review));
                                        // The like handler keeps the row and icon so it can update
                                        // that row's count and image without a reload.
                                        like_btn.setOnClickListener(new likeClickHandler(review_layout, like_btn, review));
                                        if(review.get_liked() == true) {
                                            like_btn.setImageResource(R.drawable.liked);
                                        }

                                        TextView like_count = (TextView) review_layout.findViewById(R.id.venue_review_like_count);
                                        // The like count picks the plural form and fills it in;
                                        // for example 1 gives the singular string and 3 the plural
                                        // one.
                                        like_count.setText(getResources().getQuantityString(R.plurals.venue_review_likes_count, review.getLikeCount(), review.getLikeCount()));

                                        RatingBar review_rating = (RatingBar) review_layout.findViewById(R.id.venue_review_rating);
                                        LayerDrawable stars = (LayerDrawable) review_rating.getProgressDrawable();
                                        // In a RatingBar's LayerDrawable, layer 2 is the filled
                                        // progress layer, so only the filled stars take the star
                                        // colour.
                                        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);

                                        // The rating is the mean of the four question scores, each
                                        // parsed from a string; for example "4","5","3","4" gives
                                        // 16 / 4 = 4.0. A non-numeric score makes parseDouble
                                        // throw NumberFormatException, which the JSONException
                                        // catch does not handle.
                                        float avg_stars_float = (float) ((Double.parseDouble(review.getQ1()) + Double.parseDouble(review.getQ2()) + Double.parseDouble(review.getQ3()) + Double.parseDouble(review.getQ4())) / 4.0);

                                        review_rating.setMax(5);
                                        // With half-star steps the bar shows the mean to the
                                        // nearest half; for example 3.75 is drawn as 4.0 and 3.6
                                        // as 3.5.
                                        review_rating.setStepSize(0.5f);
                                        review_rating.setRating(avg_stars_float);

                                        TextView review_text = (TextView) review_layout.findViewById(R.id.venue_review_text);
                                        // Review text can arrive as the literal string "null",
                                        // which is shown as empty text.
                                        if (!review.get_review_text().equals("null")) {
                                            review_text.setText(review.get_review_text());
                                        } else {
                                            review_text.setText("");
                                        }

                                        // The created time is parsed in the device's default time
                                        // zone, so the relative label assumes the server's
                                        // timestamp fits that zone.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        try {
                                            Date date = df.parse(review.get_created());

                                            Calendar rightNow = Calendar.getInstance();
                                            // Turns the timestamp into an abbreviated relative
                                            // label measured from now, such as a number of minutes
                                            // or days ago.
                                            String date_string = DateUtils.getRelativeTimeSpanString(date.getTime(), rightNow.getTimeInMillis(), DateUtils.FORMAT_ABBREV_RELATIVE).toString();

                                            TextView review_timestamp = (TextView) review_layout.findViewById(R.id.venue_review_timestamp);
                                            review_timestamp.setText(date_string);
                                        } catch (ParseException e) {
                                            // If parsing fails, the timestamp view keeps its
                                            // layout default and the row is still added.
                                            e.printStackTrace();
                                        }

                                        // Rows are appended in the order the server returns them.
                                        reviews_wrapper.addView(review_layout, new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                                        // Runs once for each displayed review. The header is made
                                        // visible only here, so with no undeleted reviews this
                                        // code never reveals it.
                                        animFadeIn = AnimationUtils.loadAnimation(ProfileActivity.this, R.anim.fadein);
                                        profile_header.startAnimation(animFadeIn);
                                        profile_header.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                // When success is not "true", the server's session_valid string
                                // decides between re-login and showing the error messages.
                                String session_valid = meta.getString("session_valid");
                                if (session_valid.equals("false")) {
                                    // try to log in using stored credentials
                                    final String email = sharedPreferences.getString("email", "");
                                    final String password = sharedPreferences.getString("password", "");
                                    if(TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                                        Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                        // Unlike the other session-timeout paths, this intent
                                        // carries no "session_timeout" extra.
                                        startActivityForResult(i, Api.LOGIN_REQUEST);
                                    } else {
                                        JSONObject params = new JSONObject();
                                        try {
                                            params.put("email", email);
                                            params.put("password", password);
                                            params.put("api_key", api.api_key);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Silent re-login: posts the stored credentials and, if it
                                        // succeeds, saves the new session and repeats the profile
                                        // request.
                                        api.post("/auth/login", params, getApplicationContext(),
                                                new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        try {
                                                            JSONObject meta = response.getJSONObject("meta");
                                                            // A rejected login falls back to the login screen
                                                            // and marks the session as timed out.
                                                            if (meta.getString("success").equals("false")) {
                                                                Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                                                                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                                                i.putExtra("session_timeout", true);
                                                                startActivityForResult(i, Api.LOGIN_REQUEST);
                                                            } else {
                                                                // Each field is committed separately, and
                                                                // session_key, the value the repeated request needs,
                                                                // is written last. Any missing key throws, and the
                                                                // broad catch below only logs it, so the profile is
                                                                // not reloaded.
                                                                sharedPreferences.edit().putString("user_id", response.getJSONObject("data").getJSONObject("User").getString("id").toString()).commit();
                                                                sharedPreferences.edit().putString("email", email).commit();
                                                                sharedPreferences.edit().putString("password", password).commit();
                                                                sharedPreferences.edit().putString("fullname", response.getJSONObject("data").getJSONObject("User").getString("fullname").toString()).commit();
                                                                sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username").toString()).commit();
                                                                sharedPreferences.edit().putString("photo", response.getJSONObject("data").getJSONObject("User").getString("photo").toString()).commit();
                                                                sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username").toString()).commit();
                                                                sharedPreferences.edit().putString("session_key", response.getJSONObject("data").getJSONObject("User").getString("session_key").toString()).commit();

                                                                // Repeats the original request with the new
                                                                // session_key now stored. If the server again
                                                                // reports an invalid session, this loop can run
                                                                // again.
                                                                get_user_profile(profile_id);
                                                            }
                                                        } catch (Exception e) {
                                                            Log.v("login", e.toString());
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Log.v("request", error.toString());
                                                    }
                                                });
                                    }
                                } else {
                                    // For any other failure, each server error message is shown as
                                    // its own short toast.
                                    JSONArray errors = response.getJSONArray("errors");
                                    for (int i = 0; i < errors.length(); i++) {
                                        Toast.makeText(ProfileActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are only logged; the refresh spinner is then
                        // cleared by the timeout in onRefresh.
                        Log.e("request", error.toString());
                    }
                });
    }

    /**
    * get user to select options for the review
    */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // Builds the menu for the review chosen through ReviewClickHandler, which sets the fields
        // read here before it opens the menu.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select Review Option");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_review_options, menu);

        // Delete stays only when ReviewClickHandler found that the profile belongs to the
        // logged-in user.
        if(show_review_delete_menu_item == false) {
            menu.removeItem(R.id.menu_review_delete);
        }

        // Report is removed on the user's own profile, so the two checks together leave delete on
        // one's own reviews and report on others' reviews. This expects a numeric user_id to be
        // stored; parsing a non-numeric or empty value throws NumberFormatException.
        if(profile_id== Integer.parseInt(sharedPreferences.getString("user_id", ""))) {
            menu.removeItem(R.id.menu_review_report);
        }
    }

    /**
    * handle the user choosing to report or delete the review
    * @param item which option the user has selected
    */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for the two handled items so the menu is treated as consumed; other items
        // fall through and return false.
        switch (item.getItemId()) {
            case R.id.menu_review_report:

                // Reporting needs a selected review; with none stored, the item is still consumed
                // but no dialog appears.
                if(selected_review != null) {
                    final EditText input = new EditText(this);

                    // The dialog's EditText collects the free-text reason that is sent as
                    // report_text.
                    new AlertDialog.Builder(this)
                            .setTitle(getApplicationContext().getResources().getString(R.string.venue_review_report_dialog_header).toString())
                            .setMessage(getApplicationContext().getResources().getString(R.string.venue_review_report_dialog_message).toString())
                            .setView(input)
                            .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editable value = input.getText();
                                    // Reads selected_review when Submit is pressed, not when the
                                    // dialog opened.
                                    report_review(selected_review, value.toString());
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    }).show();
                }
                return true;
            case R.id.menu_review_delete:
                // Asks for confirmation before deleting; only Submit sends the request.
                new AlertDialog.Builder(this)
                        .setTitle(getApplicationContext().getResources().getString(R.string.venue_review_delete_dialog_header).toString())
                        .setMessage(getApplicationContext().getResources().getString(R.string.venue_review_delete_dialog_message).toString())
                        .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Passes the review stored when the menu opened; delete_review
                                // reads its id and venue id.
                                delete_review(selected_review);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                }).show();
                return true;
            default:
                return false;
        }
    }

    /**
    * POST ot the api to report a review
     * @param review the review to report
     * @param report_text the reason for reporting the review as been entered by the user
    */
    public void report_review(Review review, String report_text) {
        // Sends the session credentials, the review and venue ids and the user's reason text to
        // /report.
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", api.api_key);
            params.put("user_id", sharedPreferences.getString("user_id", ""));
            params.put("session_key", sharedPreferences.getString("session_key", ""));
            params.put("review_id", review.get_id());
            params.put("report_text", report_text);
            params.put("venue_id", review.getVenueId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts the report; the result only produces a toast and changes no views.
        api.post("/report", params, getApplicationContext(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject meta = response.getJSONObject("meta");
                            if (meta.getString("success").equals("true")) {
                                Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.venue_review_reported_toast).toString(), Toast.LENGTH_LONG).show();
                            } else {
                                String session_valid = meta.getString("session_valid");
                                // An invalid session sends the user to the login screen with the
                                // timeout flag and does not retry the report.
                                if (session_valid.equals("false")) {
                                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                    i.putExtra("session_timeout", true);
                                    startActivityForResult(i, Api.LOGIN_REQUEST);
                                } else {
                                    JSONArray errors = response.getJSONArray("errors");
                                    for (int i = 0; i < errors.length(); i++) {
                                        Toast.makeText(ProfileActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("request", error.toString());
                    }
                });
    }

    /**
    * POST ot the api to delete a review
     * @param review the review for deletion
    */
    public void delete_review(Review review) {
        // Only ids and session credentials are sent; the server identifies the review by review_id
        // and venue_id.
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", api.api_key);
            params.put("user_id", sharedPreferences.getString("user_id", ""));
            params.put("session_key", sharedPreferences.getString("session_key", ""));
            params.put("review_id", review.get_id());
            params.put("venue_id", review.getVenueId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        api.post("/delete", params, getApplicationContext(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject meta = response.getJSONObject("meta");
                            if (meta.getString("success").equals("true")) {
                                // Climbs three parents from the options button to reach the row
                                // container, so this depends on that button sitting three levels
                                // deep in the review layout. The row is hidden and not removed,
                                // and it stays hidden until the next refresh rebuilds the list.
                                View review_layout_div = (View) selected_review_view.getParent().getParent().getParent();
                                review_layout_div.setVisibility(View.GONE);
                                Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.venue_review_deleted_toast).toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                String session_valid = meta.getString("session_valid");
                                if (session_valid.equals("false")) {
                                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                    i.putExtra("session_timeout", true);
                                    startActivityForResult(i, Api.LOGIN_REQUEST);
                                } else {
                                    JSONArray errors = response.getJSONArray("errors");
                                    for (int i = 0; i < errors.length(); i++) {
                                        Toast.makeText(ProfileActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("request", error.toString());
                    }
                });
    }

    /**
    * POST ot the api to like a review
     * @param review the review to like
    */
    public void like_review(Review review) {
        // Called from likeClickHandler after the icon and count have already changed on screen.
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", api.api_key);
            params.put("user_id", sharedPreferences.getString("user_id", ""));
            params.put("session_key", sharedPreferences.getString("session_key", ""));
            params.put("review_id", review.get_id());
            // The receiver is the profile owner, since every review on this page is theirs.
            params.put("receiver_id", profile_id);
            params.put("venue_id", review.getVenueId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        api.post("/like", params, getApplicationContext(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject meta = response.getJSONObject("meta");
                            // Success needs no action because the row was already updated before
                            // the request went out.
                            if (meta.getString("success").equals("true")) {

                            } else {
                                String session_valid = meta.getString("session_valid");
                                if (session_valid.equals("false")) {
                                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                    i.putExtra("session_timeout", true);
                                    startActivityForResult(i, Api.LOGIN_REQUEST);
                                } else {
                                    JSONArray errors = response.getJSONArray("errors");
                                    for (int i = 0; i < errors.length(); i++) {
                                        Toast.makeText(ProfileActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("request", error.toString());
                    }
                });
    }

    /**
    * POST ot the api to unlike a review
     * @param review the review to unlike
    */
    public void unlike_review(Review review) {
        // Mirror of like_review for removing a like; it sends no receiver_id.
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", api.api_key);
            params.put("user_id", sharedPreferences.getString("user_id", ""));
            params.put("session_key", sharedPreferences.getString("session_key", ""));
            params.put("review_id", review.get_id());
            params.put("venue_id", review.getVenueId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // As with liking, the row is already updated, so only failures produce feedback.
        api.post("/unlike", params, getApplicationContext(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject meta = response.getJSONObject("meta");
                            if (meta.getString("success").equals("true")) {

                            } else {
                                String session_valid = meta.getString("session_valid");
                                if (session_valid.equals("false")) {
                                    Toast.makeText(ProfileActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                    i.putExtra("session_timeout", true);
                                    startActivityForResult(i, Api.LOGIN_REQUEST);
                                } else {
                                    JSONArray errors = response.getJSONArray("errors");
                                    for (int i = 0; i < errors.length(); i++) {
                                        Toast.makeText(ProfileActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("request", error.toString());
                    }
                });
    }

    /**
    * the onClick event for a review's options button
    */
    public class ReviewClickHandler implements View.OnClickListener {
        /**
         * The review this button's row was built for.
         */
        private Review review;

        public ReviewClickHandler(Review review) {
            this.review = review;
        }

        @Override
        public void onClick(View v) {
            // These fields are shared with onCreateContextMenu, onContextItemSelected and
            // delete_review, so they must be set before openContextMenu runs.
            selected_review = review;

            // Same ownership test as in onCreateContextMenu, with the same need for a numeric
            // stored user_id.
            if(profile_id == Integer.parseInt(sharedPreferences.getString("user_id", ""))) {
                show_review_delete_menu_item = true;
            } else {
                show_review_delete_menu_item = false;
            }

            selected_review_view = v;

            // The view is registered only while the menu opens and is unregistered right after, so
            // long-pressing the button does not bring up the menu.
            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);
        }
    }

    /**
    * the onClick event for a review's like button
    */
    public class likeClickHandler implements View.OnClickListener {
        /**
         * Stores the row and icon so the click can update that row in place.
         */
        View review_layout;
        ImageView like_imageview;
        Review review;

        public likeClickHandler(View review_layout, ImageView like_imageview, Review review) {
            this.review = review;
            this.review_layout = review_layout;
            this.like_imageview = like_imageview;
        }

        @Override
        public void onClick(View v) {
            // Toggles the like on screen first and then calls the API; the response handlers show
            // errors but do not change the icon or count back.
            if(review.get_liked() == true) {
                like_imageview.setImageResource(R.drawable.like);
                review.set_liked(false);
                unlike_review(review);
                // For example a liked review with 3 likes becomes unliked with 2, and the next
                // click restores it to 3.
                review.setLikeCount(review.getLikeCount() - 1);
            } else {
                like_imageview.setImageResource(R.drawable.liked);
                like_review(review);
                review.setLikeCount(review.getLikeCount() + 1);
                review.set_liked(true);
            }

            // Redraws the row's count with the same plural string used when the row was built.
            TextView review_like_count = (TextView) review_layout.findViewById(R.id.venue_review_like_count);
            review_like_count.setText(getResources().getQuantityString(R.plurals.venue_review_likes_count, review.getLikeCount(), review.getLikeCount()));
        }
    }

    @Override
    public void onRefresh() {
        // Refresh reuses the normal load, which rebuilds the list when it succeeds.
        get_user_profile(profile_id);

        // Clears the spinner after 5000 ms whether or not a response came back; a response that
        // arrives sooner clears it earlier.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                refresh_layout.setRefreshing(false);
            }
        }, 5000);
    }
}
