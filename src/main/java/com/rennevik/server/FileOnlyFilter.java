/*
 * Accepts only names that refer to regular files inside the folder being listed.
 */
package com.rennevik.server;

import java.io.File;
import java.io.FilenameFilter;

final class FileOnlyFilter implements FilenameFilter {
    FileOnlyFilter() {
    }

    @Override
    public final boolean accept(File dir, String name) {
        return new File(dir, name).isFile();
    }
}
