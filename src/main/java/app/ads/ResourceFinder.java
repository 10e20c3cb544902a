/*
 * Looks up Android resource ids by name through one shared instance bound to the application's
 * resources and package name. Each public getter fixes the resource type and delegates to one
 * common lookup, which logs errors for a missing name but still returns its id.
 */
package app.ads;

import android.content.Context;
import android.content.res.Resources;

public class ResourceFinder {
    private static final String logTag = ResourceFinder.class.getName();
    private static ResourceFinder instance = null;
    private final String packageName;
    private Resources resources;

    private ResourceFinder(Context appContext) {
        this.resources = appContext.getResources();
        this.packageName = appContext.getPackageName();
    }

    private int getResourceId(String resourceName, String resourceType) {
        // getIdentifier returns 0 when no resource matches, so callers receive 0 for an unknown
        // name.
        int resourceId = this.resources.getIdentifier(resourceName, resourceType, this.packageName);
        if (resourceId == 0) {
            DebugLog.logError(logTag, "getRes(" + resourceType + "/ " + resourceName + ")");
            DebugLog.logError(logTag, "Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ");
        }
        return resourceId;
    }

    public static synchronized ResourceFinder getInstance(Context context) {
        if (instance == null) {
            // The first caller's application context fixes resources and package for good, and
            // later calls ignore their context argument.
            instance = new ResourceFinder(context.getApplicationContext());
        }
        return instance;
    }

    public final int getIdId(String name) {
        return getResourceId(name, "id");
    }

    public final int getDrawableId(String name) {
        return getResourceId(name, "drawable");
    }

    public final int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }

    public final int getStringId(String name) {
        return getResourceId(name, "string");
    }
}
