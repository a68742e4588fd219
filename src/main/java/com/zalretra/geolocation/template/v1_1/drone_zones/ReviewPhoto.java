/*
 * Holds one review photo record as plain fields set once in the constructor: an id, a file name, a
 * flag, a creation string, a source boolean and URLs for four image sizes. Only the four URLs have
 * getters; the other fields have no accessor after construction.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

public class ReviewPhoto {
    // This class is simply used to hold ReviewPhoto attributes
    private String thumbUrl;
    private String smallUrl;
    private String mediumUrl;
    private String largeUrl;

    private Integer id;
    private String fileName;
    private Boolean flag;
    private String created;
    private Boolean isFoursquare;

    /**
     * Arguments are stored as given, with no checks, so any field may be null.
     */
    public ReviewPhoto(Integer id, String fileName, Boolean flag, String created, Boolean isFoursquare, String thumbUrl, String smallUrl, String mediumUrl, String largeUrl) {
        this.id = id;
        this.fileName = fileName;
        this.flag = flag;
        this.created = created;
        this.isFoursquare = isFoursquare;
        this.thumbUrl = thumbUrl;
        this.smallUrl = smallUrl;
        this.mediumUrl = mediumUrl;
        this.largeUrl = largeUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getSmallUrl() {
        return smallUrl;
    }

    public String getMediumUrl() {
        return mediumUrl;
    }

    public String getLargeUrl() {
        return largeUrl;
    }
}
