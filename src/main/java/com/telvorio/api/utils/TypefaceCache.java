/*
 * Loads each asset font path once and reuses it from a static map; the map lock serializes lookup
 * and loading, and hits ignore the asset manager passed.
 */
package com.telvorio.api.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceCache {
  private static final HashMap<String, Typeface> CACHE = new HashMap<String, Typeface>();

  public static Typeface get(AssetManager assetManager, String font) {
    synchronized (CACHE) {
      if (!CACHE.containsKey(font)) {
        Typeface typeface = Typeface.createFromAsset(assetManager, font);
        CACHE.put(font, typeface);
      }

      return CACHE.get(font);
    }
  }
}
