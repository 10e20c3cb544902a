/*
 * Default page names in lookup order, index.html before index.htm.
 */
package com.rennevik.server;

import java.util.ArrayList;

final class IndexPageNames extends ArrayList<String> {
    IndexPageNames() {
        super();
        add("index.html");
        add("index.htm");
    }
}
