/*
 * Location message content: longitude, latitude, an integer scale and an address text, each stored
 * as given with no range check and exposed to Gson.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.Expose;

public class LocationContent extends MessageContent {

    @Expose
    private double longitude;
    @Expose
    private double latitude;
    @Expose
    private int scale;
    @Expose
    private String address;

    /**
     * Longitude comes before latitude in the arguments, so swapping them stores a different point.
     */
    public LocationContent(double longitude, double latitude, int scale, String address) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.scale = scale;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.location;
    }
}
