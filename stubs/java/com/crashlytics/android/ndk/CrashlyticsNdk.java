// Stand-in for Crashlytics' CrashlyticsNdk (not served by Maven Central): a kit that reports nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
