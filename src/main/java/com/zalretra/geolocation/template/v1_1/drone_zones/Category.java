/*
 * Holds one venue category as six package-visible fields, each set once by the constructor;
 * nothing in the class changes or checks them.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

public class Category {
	 
	Integer id;
	String foursquare_id;
    String name;
    String pluralName;
    String shortName;
    String icon;
    
    public Category(Integer id, String foursquare_id, String name, String pluralName, String shortName, String icon) {
        this.id = id;
        this.foursquare_id = foursquare_id;
        this.name = name;
        this.pluralName = pluralName;
        this.shortName = shortName;
        this.icon = icon;
    }
}
