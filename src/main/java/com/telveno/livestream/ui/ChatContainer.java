/*
 * Shows chat messages as a column of rows that slide up from the bottom of this frame, queuing new
 * messages while a row is being added or any row is still animating. addChatItem inflates a row,
 * parks it just below the visible area and waits for its first layout. animateChildren then moves
 * every row up by the new row's height and fades each by its position. Each animation's end action
 * drops rows that have left through the top and, once nothing is busy, feeds the oldest queued
 * message back into addChatItem.
 */
package com.telveno.livestream.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.telveno.livestream.R;
import com.telveno.livestream.utils.FileLog;
import com.telveno.livestream.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatContainer extends FrameLayout {

    public static final String TAG = ChatContainer.class.getSimpleName();

    /**
     * Set while a new row waits for its first layout; together with animationCount it decides,
     * through isBusy, whether a message is queued or shown.
     */
    public volatile boolean addingItem;
    /**
     * Raised once per child in animateChildren and lowered in each end action, so it only returns
     * to zero after the whole batch has finished.
     */
    public volatile int animationCount;
    /**
     * Messages that arrived while busy, in arrival order; index 0 is the oldest and is replayed
     * first.
     */
    public final List<QueueItem> queue = new ArrayList<>();

    public ChatContainer(Context context) {
        super(context);
    }

    public ChatContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChatContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The busy check and the enqueue or flag set that follows it run under this object's lock.
     */
    public synchronized void addChatItem(String avatar, String name, String message) {
        if (isBusy()) {
            queue.add(new QueueItem(avatar, name, message));
        } else {
            addingItem = true;
            final ChatItem chatItem = (ChatItem) LayoutInflater.from(getContext()).inflate(R.layout.youtube_layout_chat_item, this, false);
            // Placing the row at the container's height puts it just below the visible area, so
            // the upward move brings it into view.
            chatItem.setTranslationY(getHeight());
            chatItem.tvName.setText(name);
            chatItem.tvMessage.setText(message);
            SystemUtils.loadImage(getContext(), avatar, chatItem.userImage);
            addView(chatItem);
            // Waits for a nonzero size because animateChildren uses this row's measured height as
            // the step for every row.
            final ViewTreeObserver viewTreeObserver = chatItem.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (chatItem.getWidth() != 0 && chatItem.getHeight() != 0) {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            animateChildren();
                            // Cleared only after the animations have started, so animationCount
                            // already keeps the container busy when this flag drops.
                            addingItem = false;
                        }
                    }
                });
            }
            FileLog.i(TAG, "added");
        }
    }

    @SuppressLint("NewApi")
    public void animateChildren() {
        final int childCount = getChildCount();
        // The newest row is the last child, and its height plus vertical margins is the distance
        // every row moves up; a 100px row with 8px top and bottom margins moves all rows up by
        // 116px.
        final int itemH = getItemH(getChildAt(childCount - 1));
        for (int i = 0; i < childCount; i++) {
            final ChatItem child = (ChatItem) getChildAt(i);
            final int childSize = getItemH(child);
            int parentSize = getHeight();
            animationCount++;
            // Alpha is twice the row's current offset over the container height, capped at 1: in a
            // 1000px container a row at 600px stays opaque and one at 250px goes to 0.5.
            child.animate()
                    .setDuration(500)
                    .alpha(Math.min(1, child.getTranslationY() * 2 / parentSize))
                    .translationYBy(-itemH)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            animationCount--;
                            // A row is removed once its bottom edge, offset plus height with
                            // margins, is at or above the container's top.
                            if ((int) (child.getTranslationY() + childSize) <= 0) {
                                removeView(child);
                            }
                            // Only an end action that finds nothing busy, normally the last one of
                            // a batch, goes on to show the next queued message.
                            if (isBusy()) return;
                            if (!queue.isEmpty()) {
                                final QueueItem queueItem = queue.remove(0);
                                addChatItem(queueItem.avatar, queueItem.name, queueItem.message);
                            }
                        }
                    }).start();
        }
    }

    /**
     * The casts rely on the row's layout params being FrameLayout.LayoutParams, which holds for
     * rows added to this frame.
     */
    public int getItemH(View view) {
        return view.getHeight() +
                ((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin +
                ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
    }

    /**
     * True while a row waits for layout or any row animation is still running.
     */
    public boolean isBusy() {
        return addingItem || animationCount > 0;
    }

    /**
     * Registers a one-shot layout listener that only removes itself once this container has a
     * nonzero size, with no other effect.
     */
    public void prepareToSize() {
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getWidth() != 0 && getHeight() != 0) {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Keeps a message that arrived while busy until an end action replays it through addChatItem.
     */
    class QueueItem {

        public final String avatar;
        public final String message;
        public final String name;

        public QueueItem(String avatar, String name, String message) {
            this.avatar = avatar;
            this.name = name;
            this.message = message;
        }
    }
}
