/*
 * Holds one review: its id, four strings q1 to q4, the review text, the author, a creation string,
 * the venue id, the like state and count, photos and a deleted flag. Every value is set once
 * through the constructor and read through getters, and only the liked state and the like count
 * can change afterwards, through their setters.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import java.util.ArrayList;
import java.util.List;

public class Review {
    private Integer id;
    private String q1;
    private String q2;
    private String q3;
    private String q4;
    private String review_text;
    private User user;
    private Boolean liked;
    private String created;
    private Integer venue_id;
    private Integer like_count;
    private List<ReviewPhoto> photos;
    private Boolean isDeleted;

    /**
     * Values are stored as given with no checks, so any of them, including the boxed Integer and
     * Boolean ones, may be null; the photos list is kept by reference, not copied.
     */
    public Review(Integer _id,String _q1,String _q2, String _q3, String _q4, String _review_text, User _user, String _created, Boolean _liked, Integer _venue_id, Integer _like_count, List<ReviewPhoto> _photos, Boolean deleted) {

        photos = new ArrayList<>();
        id = _id;
        q1 = _q1;
        q2 = _q2;
        q3 = _q3;
        q4 = _q4;
        review_text = _review_text;
        user = _user;
        liked = _liked;
        created = _created;
        venue_id = _venue_id;
        like_count = _like_count;
        photos = _photos;
        isDeleted = deleted;
    }

    public Integer get_id() {
        return id;
    }

    public String get_review_text() {
        return review_text;
    }

    public String get_created() {
        return created;
    }

    public User getUser() {
        return this.user;
    }

    public String getQ1() {
        return q1;
    }

    public String getQ2() {
        return q2;
    }

    public String getQ3() {
        return q3;
    }

    public String getQ4() {
        return q4;
    }

    public Boolean get_liked() {
        return liked;
    }

    /**
     * set_liked and setLikeCount are independent, so changing one leaves the other untouched, and
     * a caller that toggles a like updates the count separately.
     */
    public void set_liked(Boolean _liked) {
        this.liked = _liked;
    }

    public Integer getVenueId() {
        return this.venue_id;
    }

    public Integer getLikeCount() {
        return this.like_count;
    }

    public void setLikeCount(Integer like_count) {
        this.like_count = like_count;
    }

    /**
     * Returns the same list object that was given to the constructor, so changes made through it
     * are seen by every holder of that list.
     */
    public List<ReviewPhoto> getPhotos() {
        return this.photos;
    }

    public Boolean getIsDeleted() {
        return this.isDeleted;
    }


}
