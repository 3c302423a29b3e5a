// Stand-in for the Android support library's AppCompatDelegate (not served by Maven Central): the platform loads vector drawables itself.
package android.support.v7.app;

public abstract class AppCompatDelegate {
    /**
     * Ignores the flag, which the library keeps for its resource loading.
     */
    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
    }
}
