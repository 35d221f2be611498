package com.melnetor.m7ece41bce;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by their URL. A null URL is a key like any other, so callers reach their
 * own error handling instead of a throw from here.
 */
public class MemoryCache {
    private final Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return bitmaps.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        bitmaps.put(url, bitmap);
    }
}
