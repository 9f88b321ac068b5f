/*
 * File message content. The constructor checks that the file exists, rejects a file over the size
 * limit, and then keeps the absolute path, the display name and the size in bytes, all exposed to
 * Gson.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.FileNotFoundException;

public class FileContent extends MessageContent {

    /** The largest file a message carries. */
    public static final long MAX_FILE_SIZE = 100L * 1024 * 1024;

    @Expose
    private String localPath;
    @Expose
    private String fileName;
    @Expose
    private long fileSize;

    public FileContent(File file, String fileName) throws FileNotFoundException, JMFileSizeExceedException {
        MediaFiles.check(file);
        if (file.length() > MAX_FILE_SIZE) {
            throw new JMFileSizeExceedException("file larger than " + MAX_FILE_SIZE + " bytes");
        }
        localPath = file.getAbsolutePath();
        // A null name falls back to the file's own name, for example report.pdf.
        this.fileName = fileName != null ? fileName : file.getName();
        fileSize = file.length();
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.file;
    }
}
