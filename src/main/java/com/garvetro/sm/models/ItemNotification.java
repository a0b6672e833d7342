/*
 * One received push notification as MyFirebaseMessagingService builds it and DatabaseHandler
 * stores it: lead_id carries the payload's post_id and image its url.
 */
package com.garvetro.sm.models;

public class ItemNotification {

    private String id;
    private String type;
    private String lead_id;
    private String title;
    private String description;
    private String image;
    private String red_url;
    /**
     * The constructor leaves order_id null, and setOrder_id is the only way it is set.
     */
    private String order_id;

    /**
     * Each argument goes to the field of the same name. Any argument may be null, and it is stored
     * as given.
     */
    public ItemNotification(String id, String type, String lead_id, String title,
                            String description, String image, String red_url) {
        this.id = id;
        this.type = type;
        this.lead_id = lead_id;
        this.title = title;
        this.description = description;
        this.image = image;
        this.red_url = red_url;
    }

    /**
     * The getters return the stored values unchanged, nulls included.
     */
    public String getId() { return id; }
    public String getType() { return type; }
    public String getLead_id() { return lead_id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImage() { return image; }

    public void setOrder_id(String order_id) { this.order_id = order_id; }
}
