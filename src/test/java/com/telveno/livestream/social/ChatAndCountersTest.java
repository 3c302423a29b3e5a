/*
 * Starts a live broadcast and then acts as a separate viewer. That viewer uses the YouTube Data
 * API client pointed at the local server to post one chat message and give one like, while an
 * ffmpeg process pulls the stream so it counts as a watcher. The activity is polled until its chat
 * list, like counter and view counter reflect all three. After that the chat item's name, text and
 * round avatar are checked.
 */
package com.telveno.livestream.social;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;
import com.telveno.livestream.LiveStreamActivity;
import com.telveno.livestream.host.youtube.Ingest;
import com.telveno.livestream.ui.ChatItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 9: what viewers do shows in the app. */
@RunWith(RobolectricTestRunner.class)
public class ChatAndCountersTest extends LiveTestBase {
    @Test
    public void chatWithAvatarsLikesAndViewersShow() throws Exception {
        LiveStreamActivity a = goLive();
        String token = yt.accessToken("Viewer One");
        // The viewer's client sends its own bearer token on each request, so the message and the
        // like are attributed to that viewer and not to the broadcaster.
        YouTube viewer = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                r -> r.getHeaders().setAuthorization("Bearer " + token)).setRootUrl("http://localhost:8089/").setApplicationName("viewer").build();
        viewer.liveChatMessages().insert("snippet", new LiveChatMessage().setSnippet(new LiveChatMessageSnippet()
                .setLiveChatId(((YTRecorder) a.mRecorder).mLiveChatID).setType("textMessageEvent")
                .setTextMessageDetails(new LiveChatTextMessageDetails().setMessageText("Hello from the park")))).execute();
        viewer.videos().rate(a.mRecorder.videoID, "like").execute();
        // Another viewer watches the stream for a while.
        Process player = new ProcessBuilder("ffmpeg", "-loglevel", "quiet", "-i", "rtmp://127.0.0.1:" + Ingest.PORT + "/live2/" + streamName(a),
                "-t", "20", "-c", "copy", "-f", "null", "-").redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        // The player copies packets for at most 20 seconds and is destroyed in the finally block,
        // so a failed wait does not leave the process running.
        try {
            host.runUntil("chat, likes and a viewer", 20000, () -> {
                // Each check polls first, so the counters shown can catch up with the server
                // before they are compared.
                poll(a);
                return a.mChatContainer.getChildCount() == 1 && "1".equals(a.mLikesCountText.getText().toString())
                        && "1".equals(a.mViewsCountText.getText().toString());
            });
        } finally {
            player.destroy();
        }
        // The wait above required exactly one child in the container, so index 0 is the viewer's
        // message.
        ChatItem item = (ChatItem) a.mChatContainer.getChildAt(0);
        assertEquals("Viewer One", item.tvName.getText().toString());
        assertEquals("Hello from the park", item.tvMessage.getText().toString());
        // The avatar YouTube serves for the viewer (coloured behind the figure), clipped round.
        host.runUntil("avatar", 10000, () -> {
            if (!(item.userImage.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) item.userImage.getDrawable()).getBitmap();
            // A top-centre pixel whose red and blue values differ shows that the coloured
            // background was drawn, and a transparent corner shows the round clip. The check keeps
            // returning false until a bitmap drawable has been set.
            int top = b.getPixel(b.getWidth() / 2, b.getHeight() / 10), corner = b.getPixel(0, 0);
            return Color.red(top) != Color.blue(top) && Color.alpha(corner) == 0;
        });
        // The avatar bitmap's width must equal the user_image_size dimension converted to pixels.
        assertEquals(app.getResources().getDimensionPixelSize(com.telveno.livestream.R.dimen.user_image_size),
                ((BitmapDrawable) item.userImage.getDrawable()).getBitmap().getWidth());
    }
}
