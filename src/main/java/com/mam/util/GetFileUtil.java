package com.mam.util;

import java.io.File;

public class GetFileUtil {

    /** The File for a path; the parent folders of a file path are created when missing. */
    public static File getFile(String path) {
        // Nothing is created on disk for the file itself; only its missing parent folders are
        // made.
        File file = new File(path);
        // A bare file name has no parent, so there is nothing to create.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }
}
