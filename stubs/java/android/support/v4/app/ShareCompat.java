// Stand-in for the Android support library's ShareCompat (not served by Maven Central): an ACTION_SEND intent and its chooser.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class ShareCompat {
    public static class IntentBuilder {
        private final Activity activity;
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private final ArrayList<String> emailTo = new ArrayList<>();
        private CharSequence chooserTitle;

        private IntentBuilder(Activity activity) {
            this.activity = activity;
        }

        /**
         * The library's builder also records the calling package and activity in the intent's
         * extras, but this stub adds no such extras.
         */
        public static IntentBuilder from(Activity launchingActivity) {
            return new IntentBuilder(launchingActivity);
        }

        public IntentBuilder addEmailTo(String address) {
            emailTo.add(address);
            return this;
        }

        public IntentBuilder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public IntentBuilder setChooserTitle(int resId) {
            chooserTitle = activity.getText(resId);
            return this;
        }

        public IntentBuilder setSubject(String subject) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            return this;
        }

        public IntentBuilder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public IntentBuilder setStream(Uri streamUri) {
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return this;
        }

        public Intent createChooserIntent() {
            if (!emailTo.isEmpty()) intent.putExtra(Intent.EXTRA_EMAIL, emailTo.toArray(new String[0]));
            return Intent.createChooser(intent, chooserTitle);
        }
    }
}
