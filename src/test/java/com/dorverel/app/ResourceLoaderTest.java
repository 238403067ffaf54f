/*
 * Checks that ResourceLoader.openResource returns an asset's bytes when the Application's assets
 * hold the name, falls back to the class-path file otherwise, and returns null when neither has
 * it.
 */
package com.dorverel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GameTestRunner.class)
public class ResourceLoaderTest {
    @Test
    public void opensAnAssetElseTheClassPathFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResourceLoader.setContext(app);
        // Created only when no instance exists yet, so one left by an earlier test in the same run
        // is reused.
        if (zGlobal.instance == null) {
            new zGlobal(); // the class-path lookup goes through the Activity
        }
        assertArrayEquals(app.getAssets().open("key.des").readAllBytes(),
                ResourceLoader.openResource("/key.des").readAllBytes());
        assertArrayEquals(getClass().getResourceAsStream("/SQRT.ARRAY").readAllBytes(),
                ResourceLoader.openResource("/SQRT.ARRAY").readAllBytes());
        // A name found in neither place yields null rather than an exception.
        assertNull(ResourceLoader.openResource("/nosuch.png"));
    }
}
