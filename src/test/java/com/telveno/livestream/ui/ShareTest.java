package com.telveno.livestream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.social.YouTubeTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 12: the share button lists the apps that take text; the chosen one gets the watch link. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends YouTubeTestBase {
    @Test
    public void chosenAppGetsTheWatchLink() {
        LiveStreamActivity a = ready();
        String video = a.mRecorder.videoID;
        assertNotNull(yt.video(video));
        assertTrue(a.mButtonShare.isShown());

        a.mButtonShare.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<TextView> texts = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), texts);
        List<String> listed = new ArrayList<>();
        TextView chat = null;
        for (TextView t : texts) {
            // List rows show their label in the platform's text1 view, so only those rows count as
            // listed apps; the chat row is found by its text alone.
            if (t.getId() == android.R.id.text1) listed.add(t.getText().toString());
            if ("chat".contentEquals(t.getText())) chat = t;
        }
        // Sorted so the check does not depend on the order in which the dialog lists the apps.
        Collections.sort(listed);
        assertEquals(Arrays.asList("chat", "mail"), listed);
        ((View) chat.getParent()).performClick();
        // The host picks up the started activity and adds it to external, because it is neither a
        // web page nor the sign-in screen.
        host.run(200);

        assertFalse(dialog.isShowing());
        // The last activity the app started (the permission request came before).
        Intent sent = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The chat label shown in the dialog came from the last segment of this package name.
        assertEquals("org.example.chat", sent.getComponent().getPackageName());
        assertEquals("http://y2u.be/" + video, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Walks the tree in pre-order: adds v itself if it is a TextView, then each child's subtree in
     * child order.
     */
    static void texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
