/*
 * Custom message content: a map of strings that Gson serializes through @Expose, reported as the
 * custom content type.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class CustomContent extends MessageContent {

    @Expose
    private Map<String, String> values = new HashMap<String, String>();

    /**
     * Merges into the existing map: a key already present is overwritten and the other keys are
     * kept.
     */
    public void setAllValues(Map<? extends String, ? extends String> map) {
        values.putAll(map);
    }

    public String getStringValue(String key) {
        return values.get(key);
    }

    @Override
    public ContentType getContentType() {
        return ContentType.custom;
    }
}
