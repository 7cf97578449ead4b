/*
 * Exposes VideoCacheHelper.isCacheFile as a FileFilter, so file listings keep only the files it
 * accepts.
 */
package com.telvenia.app.media;

import java.io.File;
import java.io.FileFilter;

public final class VideoCacheFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        return VideoCacheHelper.isCacheFile(file);
    }
}
