package cn.jpush.im.android.api.content;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shared by the image, voice and file contents.
 */
final class MediaFiles {

    private MediaFiles() {
    }

    /** The file a media content refers to must exist. */
    static File check(File file) throws FileNotFoundException {
        // A null, missing or directory path throws, with the path, or "null", as the message.
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        return file;
    }
}
