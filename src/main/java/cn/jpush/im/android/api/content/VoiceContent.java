/*
 * Voice message content: the absolute path of an existing audio file and an unchecked duration; a
 * missing file throws FileNotFoundException before either field is set.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.FileNotFoundException;

public class VoiceContent extends MessageContent {

    @Expose
    private String localPath;
    @Expose
    private int duration;

    public VoiceContent(File voice, int duration) throws FileNotFoundException {
        localPath = MediaFiles.check(voice).getAbsolutePath();
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.voice;
    }
}
