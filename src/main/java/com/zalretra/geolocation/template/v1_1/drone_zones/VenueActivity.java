/*
 * Shows one venue's detail screen: name, address, averaged ratings, a list of reviews and a photo
 * gallery, all loaded from the app's backend through Api. onCreate binds and styles the views and
 * seeds `venue` from the VenueManager lookup. onResume draws that cached copy at once, if there is
 * one, and then calls get_venue; its success handler stores the reply in venue_manager and calls
 * draw_venue, which rebuilds the review rows and ends by calling get_venue_images to fill the
 * thumbnail strip and the full-screen pager. The gallery_fragment_items list backs the pager
 * adapter and is also searched when a thumbnail or review photo is tapped. Every request sends
 * api_key, user_id and session_key from shared preferences, and a reply whose session_valid is
 * "false" leads either to a silent re-login or to LoginActivity, whose result onActivityResult
 * uses to close the screen when login fails.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.loopj.android.image.SmartImageView;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so that pulling down on venue_refresh calls
 * onRefresh, which reloads the venue from the server.
 */
public class VenueActivity extends FragmentActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The venue currently drawn. It stays null until the manager lookup in onCreate or the first
     * successful /venue reply fills it, and draw_venue dereferences it throughout, so draw_venue
     * may run only once this is set.
     */
    public Venue venue;
    private TextView venue_name;
    private TextView venue_address;

    private TextView venue_no_reviews_header;

    private ProgressBar loading_reviews;
    private HorizontalScrollView venue_gallery;
    private LinearLayout venue_gallery_container;
    private ViewPager venue_gallery_pager;
    private PagerAdapter gallery_pager_adapter;

    private RatingBar q1;
    private RatingBar q2;
    private RatingBar q3;
    private RatingBar q4;
    private LinearLayout rating_bars_wrapper;
    private LinearLayout reviews_wrapper;
    private SmartImageView venue_header_image;
    private SmartImageView venue_header_placeholder_image;
    private Button submit_review;
    private LinearLayout no_reviews_wrapper;
    /**
     * Id taken from the launching intent. It is used for every request except the refresh in
     * onResume that follows a cached draw, which passes venue.getId() instead.
     */
    private Integer venue_id;
    /**
     * Request code shared by ReviewActivity and ProfileActivity. When either returns a non-null
     * result intent, onActivityResult reloads the venue.
     */
    private static int SUBMIT_REVIEW = 102;
    /**
     * Used as a result code, not a request code: onOptionsItemSelected returns 103 to the caller
     * on Up navigation.
     */
    private static int OPEN_VENUE = 103;

    private SharedPreferences sharedPreferences;
    private Api api;
    private FoursquareApi foursquare_api;
    /**
     * Holds parsed venues and reviews. When its lookup in onCreate returns a venue, onResume can
     * draw before the network replies.
     */
    private VenueManager venue_manager = new VenueManager();
    /**
     * Set by ReviewClickHandler just before the context menu opens. onCreateContextMenu,
     * onContextItemSelected and the dialogs it builds read it afterwards.
     */
    private Review selected_review = null;
    /**
     * The options button that opened the menu. delete_review hides an ancestor of it once the
     * server confirms the delete.
     */
    private View selected_review_view = null;
    /**
     * True when the tapped review's author id equals the stored user_id. onCreateContextMenu drops
     * the delete item when it is false.
     */
    private Boolean show_review_delete_menu_item = false;
    /**
     * Receives every touch on the thumbnail strip. The touch listener returns its result, so the
     * scroll view handles an event itself only when the detector reports it unconsumed.
     */
    private GestureDetector gestureDetector = null;
    private Animation animFadeIn;

    private SwipeRefreshLayout refresh_layout;
    /**
     * True while the full-screen pager is showing. onBackPressed checks it so that Back closes the
     * pager before it closes the activity.
     */
    private boolean gallery_open = false;

    /**
     * One fragment per pager page. The adapter was built on this same list object, so clearing or
     * adding items and then calling notifyDataSetChanged changes the pages. The tap handlers
     * assume that index i here is pager position i.
     */
    private List<GalleryItemFragment> gallery_fragment_items = new ArrayList<GalleryItemFragment>();
    int currPosition;
    int prevPosition;

    /**
     * Thumbnail ImageViews in the order they were added to the strip. getVisibleViews scans them
     * by that index.
     */
    ArrayList<View> gallery_images = new ArrayList<View>();


    /**
     * Does only view binding and styling plus the cache lookup. All network loading starts in
     * onResume, which Android calls after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue);
        // Reads the id that the caller put under "id". Bundle.getInt returns 0 when that key is
        // absent, and the primitive is then boxed into the Integer field.
        venue_id = getIntent().getExtras().getInt("id");

        if( venue_id == null ) {
            Toast.makeText( this, getApplicationContext().getResources().getString(R.string.toast_general_error).toString(), Toast.LENGTH_LONG ).show();
            this.finish();
        }

        // Both API helpers and the preferences are built on the application context. The
        // preferences file, named by a string resource, holds user_id, session_key, email,
        // password and the profile fields written after a re-login.
        api = new Api(getApplicationContext());
        foursquare_api = new FoursquareApi(getApplicationContext());
        sharedPreferences = getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);

        venue_gallery = (HorizontalScrollView) findViewById(R.id.venue_gallery);
        venue_gallery_container = (LinearLayout) findViewById(R.id.venue_gallery_container);

        gestureDetector = new GestureDetector(getApplicationContext(), new GalleryGestureHandler());

        // Routes every touch on the thumbnail strip through gestureDetector before the scroll view
        // sees it.
        venue_gallery.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        venue_gallery_pager = (ViewPager) findViewById(R.id.venue_gallery_pager);
        // The first argument (true) makes the pager draw its pages in reverse order while
        // ZoomOutPageTransformer animates them.
        venue_gallery_pager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Passes the gallery_fragment_items list itself to the adapter, so later edits to that
        // list reach the pager after notifyDataSetChanged.
        gallery_pager_adapter = new GalleryPagerAdapter(getSupportFragmentManager(), gallery_fragment_items);
        venue_gallery_pager.setAdapter(gallery_pager_adapter);

        refresh_layout = (SwipeRefreshLayout) findViewById(R.id.venue_refresh );
        refresh_layout.setOnRefreshListener(this);

        venue_header_image = (SmartImageView) findViewById(R.id.venue_header_image);
        // MULTIPLY with rgb(123,123,123) scales each colour channel by 123/255, about 48%. For
        // example, a white pixel (255) becomes 123 and a channel of 200 becomes about 96. The
        // placeholder image below gets the same tint.
        venue_header_image.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);

        venue_header_placeholder_image = (SmartImageView) findViewById(R.id.venue_header_placeholder_image);
        venue_header_placeholder_image.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.venue_test_wrapper);


        venue_name = (TextView) findViewById(R.id.venue_name);

        venue_address = (TextView) findViewById(R.id.venue_address);

        submit_review = (Button) findViewById(R.id.venue_submit_review);

        rating_bars_wrapper = (LinearLayout) findViewById(R.id.venue_rating_bars_wrapper);
        // Ratings stay hidden until draw_venue finds a first average other than "null".
        rating_bars_wrapper.setVisibility(View.GONE);


        no_reviews_wrapper = (LinearLayout) findViewById(R.id.venue_no_reviews);
        reviews_wrapper = (LinearLayout) findViewById(R.id.venue_reviews_wrapper);

        venue_no_reviews_header = (TextView) findViewById(R.id.venue_no_reviews_header);
        // The no-reviews header starts hidden and the spinner visible. Both get_venue callbacks
        // hide the spinner, and the success path then sets the header from the review count.
        venue_no_reviews_header.setVisibility(View.GONE);
        loading_reviews = (ProgressBar) findViewById(R.id.venue_loading_reviews);
        loading_reviews.setVisibility(View.VISIBLE);


        q1 = (RatingBar) findViewById(R.id.venue_q1_ratingbar);
        // Index 2 of a RatingBar's LayerDrawable is the filled-progress layer. Tinting only that
        // layer with SRC_ATOP colours the filled stars and leaves the empty ones as they are. The
        // cast requires the progress drawable to be a LayerDrawable, and the same steps repeat for
        // the other three bars.
        LayerDrawable q1_stars = (LayerDrawable) q1.getProgressDrawable();
        q1_stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);
        q2 = (RatingBar) findViewById(R.id.venue_q2_ratingbar);
        LayerDrawable q2_stars = (LayerDrawable) q2.getProgressDrawable();
        q2_stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);
        q3 = (RatingBar) findViewById(R.id.venue_q3_ratingbar);
        LayerDrawable q3_stars = (LayerDrawable) q3.getProgressDrawable();
        q3_stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);
        q4 = (RatingBar) findViewById(R.id.venue_q4_ratingbar);
        LayerDrawable q4_stars = (LayerDrawable) q4.getProgressDrawable();
        q4_stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);

        // A null result means onResume must wait for the network before anything can be drawn.
        venue = venue_manager.getVenueById(venue_id);
    }

    /**
     * Runs on first start and again each time the activity returns to the foreground, for example
     * after ReviewActivity or LoginActivity closes. The venue is therefore re-requested each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // With no cached venue the screen stays blank until get_venue's success handler draws it.
        // With a cached venue the screen draws first and the request then refreshes it.
        if( venue == null ) {
            get_venue(venue_id);
        } else {
            draw_venue();
            get_venue(venue.getId());
        }
    }

    /**
     * Fetches /venue and merges the venue and its reviews into venue_manager. It redraws only when
     * nothing was shown yet, when the reply has more reviews than the shown copy, or when a
     * pull-to-refresh is running. The parameter shadows the venue_id field, and the re-login
     * callback below retries with this parameter.
     */
    public void get_venue(Integer venue_id) {
        // If a put throws, the exception is only printed and the request still goes out with the
        // keys set so far. A missing user_id or session_key is sent as an empty string.
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", api.api_key);
            params.put("user_id", sharedPreferences.getString("user_id", ""));
            params.put("session_key", sharedPreferences.getString("session_key", ""));
            params.put("venue_id", venue_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        api.get("/venue", params, getApplicationContext(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    // Hidden as soon as any reply is parsed, whether it reports success or
                    // failure.
                    loading_reviews.setVisibility(View.GONE);

                    JSONObject meta = response.getJSONObject("meta");
                    // success is compared as the text "true". Any other value, including a missing
                    // meta field, takes the error branch or throws a JSONException.
                    if( meta.getString("success").equals("true") ) {
                        // addVenueFromJSON returns the stored Venue. The reviews come from data's
                        // "Review" array and are stored under the id of that returned venue.
                        Venue updated_venue = venue_manager.addVenueFromJSON(response.getJSONObject("data"));
                        venue_manager.addVenueReviewsFromJSON(response.getJSONObject("data").getJSONArray("Review"), updated_venue.getId());

                        if( venue != null  ) {
                            // Example: the shown venue has 3 reviews. A reply with 3 and no active
                            // refresh changes nothing on screen, while a reply with 4 replaces
                            // venue and redraws. A drop in the count redraws only during a
                            // pull-to-refresh.
                            if( venue.getReviews().size() < updated_venue.getReviews().size() || refresh_layout.isRefreshing() ) {
                                // Stops the refresh spinner as soon as the data is drawn, instead
                                // of waiting for the 5-second timer set in onRefresh.
                                refresh_layout.setRefreshing(false);
                                venue = updated_venue;
                                draw_venue();
                            }
                        } else {
                            venue = updated_venue;
                            draw_venue();
                        }

                        // Runs for every successful reply, even when no redraw happened, so the
                        // header follows the current venue's review count.
                        if( venue.getReviews().size() == 0 ) {
                            venue_no_reviews_header.setVisibility(View.VISIBLE);
                        } else {
                            venue_no_reviews_header.setVisibility(View.GONE);
                        }


                    } else {
                        if( meta.getString("session_valid").equals("false")) {
                            // session expired: try to log in again with the stored credentials
                            String email = sharedPreferences.getString("email", "");
                            String password = sharedPreferences.getString("password", "");

                            // Without both stored values, the user is sent to LoginActivity.
                            // onActivityResult then closes this screen unless that activity
                            // returns success=true.
                            if( TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                                Toast.makeText(VenueActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                VenueActivity.this.startActivityForResult(i, Api.LOGIN_REQUEST);
                            } else {
                                // Login body for /auth/login. As in the outer request, a failed
                                // put is only printed.
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("email", email);
                                    params.put("password", password);
                                    params.put("api_key", api.api_key);
                                } catch( JSONException err ) {
                                    err.printStackTrace();
                                }

                                // On a successful login the user fields are copied into
                                // preferences and the venue request is repeated. On a failed login
                                // the user goes to LoginActivity marked with session_timeout.
                                api.post("/auth/login", params, getApplicationContext(), new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            JSONObject meta = response.getJSONObject("meta");
                                            if( meta.getString("success").equals("false") ) {
                                                Toast.makeText(VenueActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                                                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                                i.putExtra("session_timeout", true);
                                                VenueActivity.this.startActivityForResult(i, Api.LOGIN_REQUEST);
                                            } else {
                                                // Each field is written with its own commit().
                                                // session_key must be stored before the get_venue
                                                // call below, because that call reads the new key
                                                // from preferences.
                                                sharedPreferences.edit().putString("user_id", response.getJSONObject("data").getJSONObject("User").getString("id").toString()).commit();
                                                sharedPreferences.edit().putString("email", email).commit();
                                                sharedPreferences.edit().putString("password", password).commit();
                                                sharedPreferences.edit().putString("fullname", response.getJSONObject("data").getJSONObject("User").getString("fullname").toString()).commit();
                                                sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username").toString()).commit();
                                                sharedPreferences.edit().putString("photo", response.getJSONObject("data").getJSONObject("User").getString("photo").toString()).commit();
                                                sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username").toString()).commit();
                                                sharedPreferences.edit().putString("session_key", response.getJSONObject("data").getJSONObject("User").getString("session_key").toString()).commit();

                                                // Refers to the enclosing method's parameter, so the
                                                // retry asks for the same venue id as the call that
                                                // hit the expired session.
                                                get_venue(venue_id);

                                            }
                                        } catch( Exception e ) {
                                            // Any failure while reading the login reply, such as a
                                            // missing User field, is only logged. No retry or
                                            // login screen follows.
                                            Log.v("login", e.toString());
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A network failure on the re-login is only logged, and
                                        // the screen keeps whatever it already shows.
                                        Log.v("request", error.toString());
                                    }
                                });
                            }
                        } else {
                            // Each entry in the "errors" array becomes its own short toast.
                            JSONArray errors = response.getJSONArray("errors");
                            for(int i=0; i<errors.length(); i++) {
                                Toast.makeText(VenueActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                            }
                            // nothing to draw when the first load fails
                            if( venue != null ) {
                                draw_venue();
                            }
                        }
                    }

                } catch( JSONException e ) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("request", error.toString());
                // Network and timeout failures show the same message. Other VolleyError types are
                // only logged. The spinner is hidden in every case.
                if (error instanceof NetworkError) {
                    Toast.makeText(VenueActivity.this, "Please check your network connection", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(VenueActivity.this, "Oops there might be a problem with our servers", Toast.LENGTH_SHORT).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(VenueActivity.this, "Please check your network connection", Toast.LENGTH_SHORT).show();
                }
                loading_reviews.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The NewApi lint check is suppressed for getActionBar, which is called only behind the SDK 11
     * check below.
     */
    @SuppressLint("NewApi")
    public void draw_venue() {

        // The same view as rating_bars_wrapper. It is hidden here and shown again only by the
        // first average check, so a venue without a first average keeps its ratings hidden.
        LinearLayout venue_rating_bars_wrapper = (LinearLayout) findViewById(R.id.venue_rating_bars_wrapper);
        venue_rating_bars_wrapper.setVisibility(View.GONE);


        // Reads venue when clicked rather than when attached, so the extras carry the latest
        // object after a later redraw.
        submit_review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), ReviewActivity.class);
                i.putExtra("id",venue.getId());
                i.putExtra("venue_name",venue.getName());
                VenueActivity.this.startActivityForResult(i, SUBMIT_REVIEW);
            }
        });

        // Only the first average controls whether the rating block is visible. The other three
        // averages just set their bars. Each value is parsed with Float.parseFloat and so must be
        // a numeric string such as "3.5".
        if( venue.getQ1Average() != "null" ) {
            rating_bars_wrapper.setVisibility(View.VISIBLE);
            q1.setRating(Float.parseFloat(venue.getQ1Average()));
        }
        if( venue.getQ2Average() != "null" ) {
            q2.setRating(Float.parseFloat(venue.getQ2Average()));
        }
        if( venue.getQ3Average() != "null" ) {
            q3.setRating(Float.parseFloat(venue.getQ3Average()));
        }
        if( venue.getQ4Average() != "null" ) {
            q4.setRating(Float.parseFloat(venue.getQ4Average()));
        }

        // This runs after the average checks, so a venue with zero reviews hides the ratings even
        // when averages were set above.
        if( venue.getReviews().size() == 0 ) {
            rating_bars_wrapper.setVisibility(View.GONE);
            no_reviews_wrapper.setVisibility(View.VISIBLE);
        } else {

            no_reviews_wrapper.setVisibility(View.GONE);
        }

        venue_name.setText(venue.getName());


        // set title to action bar
        if( Build.VERSION.SDK_INT >= 11 ) {
            ActionBar ab = this.getActionBar();
            ab.setTitle(venue.getName());
        }

        String location = venue.getFormattedAddress();

        // A non-empty address gets the map link on a second line. An empty one shows only the link
        // text.
        if( location.length() > 0 ) {
            venue_address.setText(location + "\n" + "(Show on Map)");
        } else {
            venue_address.setText("(Show on Map)");
        }

        // Tapping the address closes this screen with RESULT_OK and venue_id_to_show. What happens
        // next is left to the calling activity.
        venue_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VenueActivity.this.setResult(Activity.RESULT_OK,new Intent().putExtra("venue_id_to_show",venue.getId()));
                VenueActivity.this.finish();

            }
        });

        // The fade-in restarts on every redraw, including when the wrapper was left GONE above.
        Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
        venue_rating_bars_wrapper.startAnimation(animationFadeIn);

        // Without clearing first, each redraw would append a second copy of every review row.
        reviews_wrapper.removeAllViews();

        // Each row is inflated against reviews_wrapper with attachToRoot false and added at the
        // end of the loop with explicit layout params.
        for( int i = 0; i < venue.getReviews().size(); i++ )
        {
            // Get Layout
            View review_layout = getLayoutInflater().inflate(R.layout.activity_venue_review, reviews_wrapper, false);

            TextView review_username = (TextView) review_layout.findViewById(R.id.venue_review_username);
            review_username.setText(venue.getReviews().get(i).getUser().getUsername());

            ImageView like_btn = (ImageView) review_layout.findViewById(R.id.venue_review_like);
            ImageView options_btn = (ImageView) review_layout.findViewById(R.id.venue_review_more);
            // Both handlers hold the Review object itself. The like handler also keeps the row
            // view so it can rewrite that row's count.
            options_btn.setOnClickListener(new ReviewClickHandler(venue.getReviews().get(i)));
            like_btn.setOnClickListener(new likeClickHandler(review_layout, like_btn, venue.getReviews().get(i)));

            // Only the liked state is set here; an unliked review keeps the image from the row
            // layout.
            if( venue.getReviews().get(i).get_liked() ) {
                like_btn.setImageResource(R.drawable.liked);
            }
            TextView like_count = (TextView) review_layout.findViewById(R.id.venue_review_like_count);
            // The count picks the plural form and is also the format argument, so a count of 1
            // uses the "one" form and 2 uses "other".
            like_count.setText(getResources().getQuantityString(R.plurals.venue_review_likes_count, venue.getReviews().get(i).getLikeCount(), venue.getReviews().get(i).getLikeCount()));

            review_username.setOnClickListener(new ProfileClickHandler(venue.getReviews().get(i).getUser().getId()));

            RatingBar review_rating = (RatingBar) review_layout.findViewById(R.id.venue_review_rating);
            LayerDrawable stars = (LayerDrawable) review_rating.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.star), PorterDuff.Mode.SRC_ATOP);
            // The row's star value is the plain mean of the four scores, each parsed from a
            // string. For example, "4", "5", "3" and "4" give 16/4 = 4.0, and "4", "5", "4" and
            // "4" give 4.25. The bar is then set to 5 stars with half-star steps.
            float avg_stars_float = (float) (( Double.parseDouble(venue.getReviews().get(i).getQ1()) + Double.parseDouble(venue.getReviews().get(i).getQ2()) + Double.parseDouble(venue.getReviews().get(i).getQ3()) + Double.parseDouble(venue.getReviews().get(i).getQ4()) )/4 );
            review_rating.setMax(5);
            review_rating.setStepSize(0.5f);
            review_rating.setRating(avg_stars_float);

            TextView review_text = (TextView) review_layout.findViewById(R.id.venue_review_text);

            // A review text equal to the string "null" is shown as an empty line.
            if( !venue.getReviews().get(i).get_review_text().equals("null") ) {
                review_text.setText(venue.getReviews().get(i).get_review_text());
            } else {
                review_text.setText("");
            }

            // The created time is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time
            // zone and shown relative to now in abbreviated form. If parsing fails, only a stack
            // trace is printed and the timestamp view keeps its layout text.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = df.parse(venue.getReviews().get(i).get_created());
                Calendar rightNow = Calendar.getInstance();
                String date_string = DateUtils.getRelativeTimeSpanString(date.getTime(), rightNow.getTimeInMillis(), DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                TextView review_timestamp = (TextView) review_layout.findViewById(R.id.venue_review_timestamp);
                review_timestamp.setText(date_string);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            ImageView review_photo = (ImageView) review_layout.findViewById(R.id.venue_review_photo);

            // Only the review's first photo is shown. Its tag prefix "review_photo_" keeps these
            // taps apart from gallery thumbnails, whose tags start with "gallery_item_".
            if( venue.getReviews().get(i).getPhotos().size() > 0 ) {
                review_photo.setVisibility(View.VISIBLE);
                Picasso.with(this).load(venue.getReviews().get(i).getPhotos().get(0).getMediumUrl()).into(review_photo);
                review_photo.setTag("review_photo_"+venue.getReviews().get(i).getPhotos().get(0).getMediumUrl());

                // Searches the pager pages for this photo's URL, and the last match wins. If
                // nothing matches, the photo is appended as a page without the foursquare mark and
                // opened. Example: 3 pages and no match gives a count of 4, so position 3 opens.
                review_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView clicked_photo = (ImageView) v;
                        String url = (String) clicked_photo.getTag();
                        int open_to_position = 0;

                        Boolean found = false;
                        for(int i=0; i<gallery_pager_adapter.getCount(); i++) {
                            if(  url.equals("review_photo_"+gallery_fragment_items.get(i).getImageUrl()) ) {
                                open_to_position = i;
                                found = true;
                            }
                        }
                        // photo not yet in the gallery: append it
                        if( !found ) {
                            // Removing the prefix recovers the plain URL that GalleryItemFragment
                            // expects.
                            GalleryItemFragment galleryItemFragment = GalleryItemFragment.newInstance(url.replace("review_photo_", ""), false);
                            gallery_fragment_items.add(galleryItemFragment);
                            gallery_pager_adapter.notifyDataSetChanged();
                            open_to_position = gallery_pager_adapter.getCount()-1;
                        }

                        venue_gallery_pager.setCurrentItem(open_to_position);
                        gallery_open = true;
                        venue_gallery_pager.setVisibility(View.VISIBLE);

                    }
                });
            }

            // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so it fits this
            // LinearLayout parent: full width and content height.
            reviews_wrapper.addView(review_layout, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

        // The logo gets a click handler only when the id is not the text "null". The handler opens
        // BrowserActivity with that id.
        if( !venue.getFoursquareId().equals("null") ) {
            ImageView foursquare_venue_logo = (ImageView) findViewById(R.id.venue_foursquare_logo);
            foursquare_venue_logo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(VenueActivity.this, BrowserActivity.class);
                    i.putExtra("foursquare_id", venue.getFoursquareId());
                    startActivity(i);
                }
            });
        }

        // Every redraw triggers a new /venue_photos request.
        get_venue_images();
    }


    /**
     * Fetches /venue_photos for the venue_id field and rebuilds both the thumbnail strip and the
     * pager list from the reply. Thumbnail tags and pager URLs share the same URL, which lets a
     * tap find its page. An empty data array changes nothing, so an earlier gallery stays and a
     * hidden strip stays hidden.
     */
    public void get_venue_images() {
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", api.api_key);
            params.put("user_id", sharedPreferences.getString("user_id", ""));
            params.put("session_key", sharedPreferences.getString("session_key", ""));
            params.put("venue_id", venue_id);
        } catch( Exception err ) {
            Log.e("request",err.toString());
        }

        api.get("/venue_photos", params, getApplicationContext(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    JSONArray json_photo_array = response.getJSONArray("data");


                    if (json_photo_array.length() > 0 ) {

                        venue_gallery.setVisibility(View.VISIBLE);
                        // Clears both lists, sets the same adapter again so the pager drops its
                        // old pages, and empties the strip before adding the new photos.
                        gallery_fragment_items.clear();

                        gallery_images.clear();
                        venue_gallery_pager.setAdapter(gallery_pager_adapter);
                        venue_gallery_container.removeAllViews();

                        for (int i = 0; i < json_photo_array.length(); i++) {
                            try {
                                JSONObject photo_json = json_photo_array.getJSONObject(i).getJSONObject("Photo");
                                String photo_url = photo_json.getJSONObject("url").getString("medium");
                                View gallery_item = getLayoutInflater().inflate(R.layout.gallery_item, venue_gallery_container, false);
                                ImageView photo = (ImageView) gallery_item.findViewById(R.id.gallery_item_imageview);

                                GalleryItemFragment galleryItemFragment = null;
                                // An entry flagged foursquare == 1 shows the logo overlay on its
                                // thumbnail and creates its pager page with the flag set to true.
                                if( photo_json.has("foursquare") && photo_json.getInt("foursquare") == 1 ) {
                                    ImageView foursquareIndicator = (ImageView) gallery_item.findViewById(R.id.gallery_item_foursquare_logo);
                                    foursquareIndicator.setVisibility(View.VISIBLE);
                                    galleryItemFragment = GalleryItemFragment.newInstance(photo_url, true);
                                } else {
                                    galleryItemFragment = GalleryItemFragment.newInstance(photo_url, false);
                                }
                                gallery_fragment_items.add(galleryItemFragment);

                                Picasso.with(VenueActivity.this).load(photo_url).into(photo);
                                // The tag carries the URL with a "gallery_item_" prefix, and the
                                // click handler below matches it against the pager pages.
                                photo.setTag("gallery_item_"+photo_url);
                                venue_gallery_container.addView(gallery_item);
                                gallery_images.add(photo);

                                gallery_item.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Finds the page whose URL matches the tapped thumbnail,
                                        // and the last match wins. With no match the pager opens
                                        // at position 0.
                                        ImageView clicked_photo = (ImageView) v.findViewById(R.id.gallery_item_imageview);
                                        String url = (String) clicked_photo.getTag();
                                        int open_to_position = 0;
                                        for(int i=0; i<gallery_pager_adapter.getCount(); i++) {
                                            if(  url.equals("gallery_item_"+gallery_fragment_items.get(i).getImageUrl()) ) {
                                                open_to_position = i;
                                            }
                                        }
                                        venue_gallery_pager.setCurrentItem(open_to_position);
                                        gallery_open = true;
                                        venue_gallery_pager.setVisibility(View.VISIBLE);
                                    }
                                });

                            } catch( Exception e ) {
                                Log.v("Fs images", e.toString());
                            }
                        }
                        // Notifies the adapter once, after all pages have been added.
                        gallery_pager_adapter.notifyDataSetChanged();

                        // pick a random photo as header image
                        Random r = new Random();
                        // Picks a header photo uniformly from the raw array. For example, 5 photos
                        // give nextInt(5), an index from 0 to 4, and that entry's medium URL is
                        // read again from the JSON.
                        int position = r.nextInt(json_photo_array.length());
                        String photo_url = json_photo_array.getJSONObject(position).getJSONObject("Photo").getJSONObject("url").getString("medium");
                        venue_header_image.setImageUrl(photo_url);
                        venue_header_image.setVisibility(View.VISIBLE);
                    }

                } catch( JSONException e ) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed photo request is only logged, and any gallery already shown stays as it
                // was.
                Log.v("request", error.toString());
            }
        });
    }


    /**
     * onActivityResult runs before onResume when this activity comes back, so after a successful
     * login the onResume call to get_venue does the reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A login result with no intent, or with success missing or false, closes this screen.
        if( requestCode==Api.LOGIN_REQUEST ) {
            if( intent==null ) {
                finish();
            } else if( intent!=null ) {
                Bundle extras = intent.getExtras();
                Boolean success = extras.getBoolean("success", false);
                if( !success ) {
                    finish();
                }
            }
        }

        // Any non-null result under this code reloads the venue, including one from
        // ProfileActivity. When review_added is true, the scroll view moves to
        // venue_bottom_wrapper's top 500 ms later on the main thread.
        if( requestCode==SUBMIT_REVIEW && intent!=null ) {
            get_venue(venue_id);

            Bundle extras = intent.getExtras();
            Boolean scroll_to_new_review = extras.getBoolean("review_added", false);
            if( scroll_to_new_review ) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView main_view = (ScrollView)findViewById(R.id.venue_scroll_view);
                        LinearLayout ll = (LinearLayout)findViewById(R.id.venue_bottom_wrapper);
                        main_view.smoothScrollTo(0, ll.getTop());
                    }
                }, 500);
            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up navigation returns result code OPEN_VENUE (103) with venue_id. The address tap,
            // by contrast, returns RESULT_OK with venue_id_to_show.
            case android.R.id.home:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("venue_id", venue_id);
                setResult(OPEN_VENUE, returnIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Opens the review author's profile. It reuses the SUBMIT_REVIEW request code, so a result
     * intent from that profile also reloads the venue.
     */
    public class ProfileClickHandler implements View.OnClickListener {
        private Integer profile_id;

        public ProfileClickHandler(Integer profile_id) {
            this.profile_id = profile_id;
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
            i.putExtra("profile_id",profile_id);
            VenueActivity.this.startActivityForResult(i, SUBMIT_REVIEW);
        }
    }

    /**
     * Toggles a like on one review row. The icon, the liked flag and the count change at once,
     * before any reply arrives, and a failed request does not undo them. Example: a liked review
     * with count 2 becomes unliked with count 1 and sends /unlike.
     */
    public class likeClickHandler implements View.OnClickListener {
        Review review_obj;
        View review_view;
        ImageView like_imageview;

        public likeClickHandler(View review_layout, ImageView like_imageview, Review review_obj) {
            this.review_obj = review_obj;
            this.review_view = review_layout;
            this.like_imageview = like_imageview;
        }

        @Override
        public void onClick(View v) {


            if( review_obj.get_liked() ) {
                like_imageview.setImageResource(R.drawable.like);
                review_obj.set_liked(false);
                unlike_review(review_obj);
                review_obj.setLikeCount(review_obj.getLikeCount()-1);
            } else {
                like_imageview.setImageResource(R.drawable.liked);
                like_review(review_obj);
                review_obj.setLikeCount(review_obj.getLikeCount()+1);
                review_obj.set_liked(true);
            }


            // Rewrites only this row's count text, with the same plural rule as draw_venue.
            TextView review_like_count = (TextView) review_view.findViewById(R.id.venue_review_like_count);
            review_like_count.setText(getResources().getQuantityString(R.plurals.venue_review_likes_count, review_obj.getLikeCount(), review_obj.getLikeCount()));
        }
    }


    /**
     * Posts /like with the review's author as receiver_id and the review's own venue id. A success
     * needs no further action. An invalid session opens LoginActivity with session_timeout, and
     * other failures show one toast per error.
     */
    public void like_review(Review review) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", api.api_key);
            params.put("user_id", sharedPreferences.getString("user_id", ""));
            params.put("session_key", sharedPreferences.getString("session_key", ""));
            params.put("review_id", review.get_id());
            params.put("receiver_id", review.getUser().getId());
            params.put("venue_id", review.getVenueId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        api.post("/like", params, getApplicationContext(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getString("success").equals("true")) {

                    } else {
                        if (meta.getString("session_valid").equals("false")) {

                            Toast.makeText(VenueActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            i.putExtra("session_timeout", true);
                            VenueActivity.this.startActivityForResult(i, Api.LOGIN_REQUEST);
                        } else {
                            JSONArray errors = response.getJSONArray("errors");
                            for(int i=0; i<errors.length(); i++) {
                                Toast.makeText(VenueActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("request", error.toString());
            }
        });
    }

    /**
     * Same flow as like_review against /unlike, without a receiver_id.
     */
    public void unlike_review(Review review) {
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

        api.post("/unlike", params, getApplicationContext(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getString("success").equals("true")) {

                    } else {
                        if (meta.getString("session_valid").equals("false")) {

                            Toast.makeText(VenueActivity.this, getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            i.putExtra("session_timeout", true);
                            VenueActivity.this.startActivityForResult(i, Api.LOGIN_REQUEST);
                        } else {
                            JSONArray errors = response.getJSONArray("errors");
                            for(int i=0; i<errors.length(); i++) {
                                Toast.makeText(VenueActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("request", error.toString());
            }
        });
    }


    /**
     * Sends review_id, report_text and venue_id as strings. On success it shows the reported
     * toast; failures follow the same session and error handling as the like calls.
     */
    public void report_review(Review review, String report_text) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", api.api_key);
            params.put("user_id", sharedPreferences.getString("user_id", ""));
            params.put("session_key", sharedPreferences.getString("session_key", ""));
            params.put("review_id", review.get_id().toString());
            params.put("report_text", report_text.toString());
            params.put("venue_id", venue_id.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        api.post("/report", params, getApplicationContext(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getString("success").equals("true")) {
                        Toast.makeText(VenueActivity.this, getApplicationContext().getResources().getString(R.string.venue_review_reported_toast).toString(), Toast.LENGTH_LONG).show();

                    } else {
                        if (meta.getString("session_valid").equals("false")) {
                            Toast.makeText(VenueActivity.this,  getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            i.putExtra("session_timeout", true);
                            VenueActivity.this.startActivityForResult(i, Api.LOGIN_REQUEST);
                        } else {
                            JSONArray errors = response.getJSONArray("errors");

                            for(int i=0; i<errors.length(); i++) {
                                Toast.makeText(VenueActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("request", error.toString());
            }
        });
    }

    /**
     * Asks the server to delete the review and hides its row on success. The review stays in
     * venue's list until the next redraw rebuilds the rows.
     */
    public void delete_review(Review review) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", api.api_key);
            params.put("user_id", sharedPreferences.getString("user_id", ""));
            params.put("session_key", sharedPreferences.getString("session_key", ""));
            params.put("review_id", review.get_id());
            params.put("venue_id", venue_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        api.post("/delete", params, getApplicationContext(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject("meta");
                    if (meta.getString("success").equals("true")) {
                        // hide the review row that holds the clicked options button
                        ((View) selected_review_view.getParent().getParent().getParent()).setVisibility(View.GONE);
                        Toast.makeText(VenueActivity.this, getApplicationContext().getResources().getString(R.string.venue_review_deleted_toast).toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        if (meta.getString("session_valid").equals("false")) {

                            Toast.makeText(VenueActivity.this,  getApplicationContext().getResources().getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();
                            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                            i.putExtra("session_timeout", true);
                            VenueActivity.this.startActivityForResult(i, Api.LOGIN_REQUEST);
                        } else {
                            JSONArray errors = response.getJSONArray("errors");
                            for(int i=0; i<errors.length(); i++) {
                                Toast.makeText(VenueActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("request", error.toString());
            }
        });
    }

    /**
     * Opens the options menu for one review. The register, open and unregister sequence attaches
     * the context menu to the button only for this tap, so a long-press on the button later does
     * not open it.
     */
    public class ReviewClickHandler implements View.OnClickListener {
        private Review review;

        public ReviewClickHandler(Review review) {
            this.review = review;
        }

        @Override
        public void onClick(View v) {
            selected_review = review;

            // Compares the review's author with the stored user_id parsed as an int. The result
            // decides whether Delete stays in the menu.
            if(  selected_review.getUser().getId() == Integer.parseInt(sharedPreferences.getString("user_id", "")) ) {
                show_review_delete_menu_item = true;
            } else {
                show_review_delete_menu_item = false;
            }
            selected_review_view = v;
            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);
        }
    }

    /**
     * An own review ends up with Delete only, and anyone else's with Report only, because each
     * check removes one item from the inflated menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select Review Option");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_review_options, menu);

        if( !show_review_delete_menu_item ) {
            menu.removeItem(R.id.menu_review_delete);
        }
        if( selected_review.getUser().getId() == Integer.parseInt(sharedPreferences.getString("user_id", "")) ) {
            menu.removeItem(R.id.menu_review_report);
        }

    }

    /**
     * Report opens a dialog with a free-text field and sends its text as typed, which may be
     * empty. Delete asks for confirmation before calling delete_review. Both return true to mark
     * the item handled, and any other item returns false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_review_report:
                if( null != selected_review ) {
                    final EditText input = new EditText(this);
                    new AlertDialog.Builder(this)
                        .setTitle(getApplicationContext().getResources().getString(R.string.venue_review_report_dialog_header).toString())
                        .setMessage(getApplicationContext().getResources().getString(R.string.venue_review_report_dialog_message).toString())
                        .setView(input)
                        .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Editable value = input.getText();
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
                new AlertDialog.Builder(this)
                        .setTitle(getApplicationContext().getResources().getString(R.string.venue_review_delete_dialog_header).toString())
                        .setMessage(getApplicationContext().getResources().getString(R.string.venue_review_delete_dialog_message).toString())
                        .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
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
     * Reloads the venue and clears the refresh spinner after 5000 ms at the latest. get_venue
     * clears it sooner when its reply triggers a redraw.
     */
    @Override
    public void onRefresh() {
        get_venue(venue_id);
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        refresh_layout.setRefreshing(false);
                    }
                }, 5000);
    }

    /**
     * Defers flings to the default listener, whose callbacks return false, so the strip's own
     * scrolling is left unchanged.
     */
    class GalleryGestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Scans the thumbnails in order and tests each with getLocalVisibleRect, which is true when
     * any part is on screen. "left" returns the first visible index and "right" the second.
     * Example: with 2, 3 and 4 visible, "left" gives 2 and "right" gives 3. If only 2 is visible,
     * "right" also gives 2, and no visible thumbnail or any other direction gives 0.
     */
    public int getVisibleViews(String direction) {
        Rect hitRect = new Rect();
        int rightCounter = 0;
        int position = 0;
        for(int i=0; i<gallery_images.size(); i++) {
            if (gallery_images.get(i).getLocalVisibleRect(hitRect)) {
                if( direction.equals("left") ) {
                    position = i;
                    return position;
                } else if(direction.equals("right")) {
                    rightCounter++;
                    position = i;
                    if( rightCounter == 2 ) {
                        return position;
                    }
                }
            }
        }
        return position;
    }

    @Override
    public void onBackPressed() {
        // With the pager open, Back only hides it. Otherwise it closes the screen without setting
        // a result.
        if( gallery_open ) {
            venue_gallery_pager.setVisibility(View.GONE);
            gallery_open = false;
        } else {
            this.finish();
        }
    }

}
