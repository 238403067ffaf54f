/*
 * Resolves resource ids by name in the package of the context returned by ActivityHolder.s(). Each
 * lookup returns 0 when that context is null or the name is not found.
 */
package com.wiyun.offer;

import android.content.res.Resources;

/**
 * 按名字在宿主程序包中查找资源ID
 */
public final class ResourceIds {
    public static int getDrawableId(String drawableName) {
        String pkg = getPackageName2();
        Resources res = getResources2();
        return (res != null) ? res.getIdentifier(drawableName, "drawable", pkg) : 0;
    }

    /**
     * Returns an empty name when there is no context. The lookups still return 0 in that case,
     * because getResources2 is then null.
     */
    private static String getPackageName2() {
        return ActivityHolder.s() != null ? ActivityHolder.s().getPackageName() : "";
    }

    public static int getViewId(String viewName) {
        String pkg = getPackageName2();
        Resources res = getResources2();
        return (res != null) ? res.getIdentifier(viewName, "id", pkg) : 0;
    }

    private static Resources getResources2() {
        return (ActivityHolder.s() != null) ? ActivityHolder.s().getResources() : null;
    }

    public static int getStringId(String stringName) {
        String pkg = getPackageName2();
        Resources res = getResources2();
        return (res != null) ? res.getIdentifier(stringName, "string", pkg) : 0;
    }
}
