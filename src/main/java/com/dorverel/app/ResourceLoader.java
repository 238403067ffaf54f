/*
 * Opens a game file by path, first as a packaged Android drawable named "res_" plus the lowercased
 * base name without its extension, then as an asset, then through the engine's own loader.
 * setContext() must run before openResource(), because every lookup goes through the stored
 * Context.
 */
package com.dorverel.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.dorverel.engine.GameEngine;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {
   public static boolean debugLog = true;
   private static Context appContext = null;

   public static Context getContext() {
      return appContext;
   }

   public static final InputStream openResource(String path) {
      // Strips the leading slash, because asset paths and resource names are relative.
      if(path.startsWith("/")) {
         path = path.substring(1);
      }

      // Character codes 47 and 46 are '/' and '.'; "/data/Map.bin" becomes path "data/Map.bin",
      // base "map", resource name "data/res_map".
      String baseName = path.substring(path.lastIndexOf(47) + 1).toLowerCase();
      int dot = baseName.indexOf(46);
      if(dot != -1) {
         baseName = baseName.substring(0, dot);
      }

      String resourceName = path.substring(0, path.lastIndexOf(47) + 1) + "res_" + baseName;
      if(debugLog) {
         Log.d("getResourceAsStream", "Trying to get protected resource using forward lock. Resource: " + resourceName);
      }

      // getIdentifier returns 0 when no resource matches, which sends the lookup to assets.
      int identifier = appContext.getResources().getIdentifier(resourceName, "drawable", appContext.getPackageName());
      InputStream stream = null;
      if(identifier != 0) {
         if(debugLog) {
            Log.d("getResourceAsStream", "Forward lock protection ok. Protected resource exists: " + resourceName + " with ID=" + identifier);
         }

         stream = appContext.getResources().openRawResource(identifier);
         if(stream != null) {
            return stream;
         }
      }

      if(debugLog) {
         Log.w("getResourceAsStream", "Resource: " + path + " is not protected using forward lock");
      }

      AssetManager assets = appContext.getAssets();

      try {
         if(debugLog) {
            Log.d("getResourceAsStream", "Reading asset: " + path);
         }

         stream = assets.open(path);
      } catch (IOException e) {
         if(debugLog) {
            Log.e("getResourceAsStream", "Error reading asset: " + path + " :: " + e);
         }
      }

      if(stream == null) {
         // The engine loader gets the slash back.
         stream = GameEngine.openResource("/" + path);
      }

      return stream;
   }

   public static void setContext(Context context) {
      appContext = context;
   }
}
