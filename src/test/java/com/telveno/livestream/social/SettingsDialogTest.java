/*
 * Checks the settings dialog opened from the recording properties button. Title, privacy and
 * category edits must reach YouTube. The resolution must reach the saved settings and the camera's
 * preview size, and audio choices must be hidden while live. The helpers walk the dialog's view
 * tree, collecting every CheckedTextView label and clicking the first one whose label matches. A
 * separate test covers the limit on how many boxes one check group allows.
 */
package com.telveno.livestream.social;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.R;
import com.telveno.livestream.enums.Resolution;
import com.telveno.livestream.ui.SelectorsLayout;
import com.telveno.livestream.utils.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 7: the settings dialog before and while going live. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest extends LiveTestBase {
    @Test
    public void changesReachYouTubeAndTheCamera() {
        LiveStreamActivity a = ready();
        String id = a.mRecorder.videoID;
        // Waits for the app's own update after creation, which sets tags, so the title compared
        // next is the one the server holds after it.
        host.runUntil("post-creation update", 10000, () -> yt.video(id).getSnippet().getTags() != null);

        AlertDialog d = open(a);
        // The title field is found by the fixed id 1812, and it must start out holding the video's
        // current title.
        EditText title = d.findViewById(1812);
        assertEquals(yt.video(id).getSnippet().getTitle(), title.getText().toString());
        List<String> options = options(d);
        assertTrue(options.toString(), options.containsAll(Arrays.asList("360p", "720p HD", "Mono", app.getString(R.string.noise_reduction),
                "Public", "Unlisted", "Private", "Education", "Entertainment", "Film & Animation", "Gaming", "Music", "People & Blogs", "Sports")));
        title.setText("Morning walk");
        // Options are picked by their label; click fails the test if a label is missing.
        click(d, "720p HD");
        click(d, "Unlisted");
        click(d, app.getString(R.string.noise_reduction));
        press(d, BUTTON_POSITIVE);
        host.runUntil("title and privacy on YouTube", 10000, () -> "Morning walk".equals(yt.video(id).getSnippet().getTitle())
                && "unlisted".equals(yt.broadcast(id).getStatus().getPrivacyStatus()));
        // The resolution is saved locally and the camera switches to a 1280x720 preview; clicking
        // noise reduction turned that setting off.
        assertEquals(Resolution.P720, UserData.getInstance(app).getResolution());
        assertEquals("1280x720", a.cameraDevice.getParameters().get("preview-size"));
        assertFalse(UserData.getInstance(app).getUseNoiceControl());

        d = open(a);
        click(d, "Education");
        press(d, BUTTON_POSITIVE);
        // A change of category alone reaches YouTube as its numeric id, and the title saved before
        // stays as it was.
        host.runUntil("category on YouTube", 10000, () -> "27".equals(yt.video(id).getSnippet().getCategoryId()));
        assertEquals("Morning walk", yt.video(id).getSnippet().getTitle());

        d = open(a);
        ((EditText) d.findViewById(1812)).setText("Harbour lights");
        click(d, "Music");
        press(d, BUTTON_POSITIVE);
        // A title and a category changed in one save must both arrive.
        host.runUntil("title and category together", 10000, () -> "Harbour lights".equals(yt.video(id).getSnippet().getTitle())
                && "10".equals(yt.video(id).getSnippet().getCategoryId()));
    }

    @Test
    public void whileLiveTheAudioChoicesAreNotOfferedAndOkKeepsThem() {
        LiveStreamActivity a = goLive();
        AlertDialog d = open(a);
        // While live, the noise reduction option is absent from the dialog, and OK leaves the
        // setting on.
        assertFalse(options(d).contains(app.getString(R.string.noise_reduction)));
        press(d, BUTTON_POSITIVE);
        assertTrue(UserData.getInstance(app).getUseNoiceControl());
    }

    @Test
    public void aCheckGroupTakesNoMoreBoxesThanItsMaximum() {
        SelectorsLayout selectors = new SelectorsLayout(app);
        LayoutInflater inflater = LayoutInflater.from(app);
        // Group 7 allows at most 1 box: while Echo is checked, clicking Gain leaves Gain
        // unchecked; once Echo is cleared, Gain can be checked.
        Object group = selectors.createCheckGroup(inflater, 7, "Effects", 1);
        Checkable echo = selectors.addCheck(group, inflater, 1, "Echo", 0), gain = selectors.addCheck(group, inflater, 2, "Gain", 0);
        ((View) echo).performClick();
        ((View) gain).performClick();
        assertTrue(echo.isChecked());
        assertFalse(gain.isChecked());
        ((View) echo).performClick();
        ((View) gain).performClick();
        assertTrue(gain.isChecked());
    }

    /**
     * Opens the dialog from the properties button and returns the latest dialog, which must be
     * showing after 50 ms.
     */
    private AlertDialog open(LiveStreamActivity a) {
        a.findViewById(R.id.rec_props).performClick();
        host.run(50);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Labels of all CheckedTextViews in view-tree order; passing null for views keeps only the
     * texts.
     */
    private static List<String> options(AlertDialog d) {
        List<String> texts = new ArrayList<>();
        collect(d.getWindow().getDecorView(), texts, null);
        return texts;
    }

    /**
     * Clicks the first option whose label equals option exactly; a label that is not found raises
     * an AssertionError naming it.
     */
    private static void click(AlertDialog d, String option) {
        List<View> found = new ArrayList<>();
        collect(d.getWindow().getDecorView(), new ArrayList<>(), found);
        for (View v : found) {
            if (((CheckedTextView) v).getText().toString().equals(option)) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /**
     * Adds each CheckedTextView's label to texts, and the view itself to views when views is not
     * null, recursing only through ViewGroups.
     */
    private static void collect(View v, List<String> texts, List<View> views) {
        if (v instanceof CheckedTextView) {
            texts.add(((CheckedTextView) v).getText().toString());
            if (views != null) views.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts, views);
        }
    }
}
