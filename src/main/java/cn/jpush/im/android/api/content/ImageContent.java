/*
 * Image message content that holds only the absolute path of the image; a null argument or one
 * that is not a file throws FileNotFoundException before anything is stored.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageContent extends MessageContent {

    @Expose
    private String localPath;

    public ImageContent(File image) throws FileNotFoundException {
        localPath = MediaFiles.check(image).getAbsolutePath();
    }

    @Override
    public ContentType getContentType() {
        return ContentType.image;
    }
}
