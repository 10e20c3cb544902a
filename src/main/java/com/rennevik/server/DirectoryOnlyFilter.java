/*
 * Accepts only names that refer to directories inside the folder being listed.
 */
package com.rennevik.server;

import java.io.File;
import java.io.FilenameFilter;

final class DirectoryOnlyFilter implements FilenameFilter {
    DirectoryOnlyFilter() {
    }

    @Override
    public final boolean accept(File dir, String name) {
        return new File(dir, name).isDirectory();
    }
}
