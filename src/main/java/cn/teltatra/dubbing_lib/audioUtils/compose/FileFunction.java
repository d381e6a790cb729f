package cn.teltatra.dubbing_lib.audioUtils.compose;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 文件操作
 */
public class FileFunction {

    /**
     * The file's input stream, or null when the file is missing.
     */
    public static FileInputStream GetFileInputStreamFromFile(String filePath) {
        try {
            return new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            // A missing file gives null instead of an exception.
            return null;
        }
    }

    /**
     * A new output stream over the file, its folder made first; null when it can't be opened.
     */
    public static FileOutputStream GetFileOutputStreamFromFile(String filePath) {
        File file = new File(filePath);
        // A bare file name has no parent; it opens in the working directory.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static boolean DeleteFile(String filePath) {
        // False when the file is missing or can't be removed; a non-empty folder is not removed.
        return new File(filePath).delete();
    }
}
