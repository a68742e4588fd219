/*
 * Holds a review author's id, username, full name and photo, fixed at construction; only the id
 * and the username can be read back.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

/**
 * Plain value holder for the author of a review.
 */
public class User {
	private Integer id;
	private String username;
	private String fullname;
	private String photo;

	public User(Integer id, String username, String fullname, String photo) {
		this.id = id;
		this.username = username;
		this.fullname = fullname;
		this.photo = photo;
	}

	public Integer getId() {
		return this.id;
	}

	public String getUsername() {
		return this.username;
	}
}
