/*
 * The base of every message content: each subclass names its ContentType, and all of them share
 * three keyed extra maps, one each for strings, numbers and booleans, which are exposed to Gson.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public abstract class MessageContent {

    @Expose
    protected Map<String, String> stringExtras = new HashMap<String, String>();
    @Expose
    protected Map<String, Number> numExtras = new HashMap<String, Number>();
    @Expose
    protected Map<String, Boolean> booleanExtras = new HashMap<String, Boolean>();

    public abstract ContentType getContentType();

    /**
     * Replaces only the string extras, with a copy of the given map; the number and boolean extras
     * stay, and a null map throws NullPointerException.
     */
    public void setExtras(Map<String, String> extras) {
        stringExtras = new HashMap<String, String>(extras);
    }

    public void setStringExtra(String key, String value) {
        stringExtras.put(key, value);
    }

    public void setNumberExtra(String key, Number value) {
        numExtras.put(key, value);
    }

    public void setBooleanExtra(String key, Boolean value) {
        booleanExtras.put(key, value);
    }

    public String getStringExtra(String key) {
        return stringExtras.get(key);
    }

    public Number getNumberExtra(String key) {
        return numExtras.get(key);
    }

    /**
     * Returns null for a missing key, so a caller that unboxes to boolean must check for null
     * first.
     */
    public Boolean getBooleanExtra(String key) {
        return booleanExtras.get(key);
    }
}
