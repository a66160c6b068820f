/*
 * Loads classpath resources through the current thread's context class loader, returning null when
 * a path is not found; paths are given without a leading slash.
 */
package com.jalvera.common.utils;

import java.io.InputStream;
import java.net.URL;

public class ResourceUtils {

    private ResourceUtils() {
    }

    public static InputStream getResourceAsStream(String path) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
    }

    public static URL getResourceAsURL(String path) {
        return Thread.currentThread().getContextClassLoader().getResource(path);
    }
}
