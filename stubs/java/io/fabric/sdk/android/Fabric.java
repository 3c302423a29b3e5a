// Stand-in for Fabric (not served by Maven Central): logs the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private Fabric() {
    }

    /**
     * Starts no kits and returns a new instance each call; the library keeps one.
     */
    public static Fabric with(Context context, Kit... kits) {
        StringBuilder names = new StringBuilder();
        for (Kit kit : kits) names.append(' ').append(kit.getClass().getSimpleName());
        Log.i("Fabric", "with" + names);
        return new Fabric();
    }
}
