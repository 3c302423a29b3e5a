/*
 * Provides one chat row whose name, message and avatar views are looked up once inflation
 * finishes, so ChatContainer can fill them directly after inflating the row.
 */
package com.telveno.livestream.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telveno.livestream.R;

public class ChatItem extends RelativeLayout {

    public ImageView userImage;
    public TextView tvName;
    public TextView tvMessage;

    public ChatItem(Context context) {
        super(context);
    }

    public ChatItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChatItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The three fields stay null until this runs, so they are only usable on a row created from a
     * layout, not on one built with a constructor alone.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        tvName = (TextView) findViewById(R.id.chat_name);
        tvMessage = (TextView) findViewById(R.id.chat_message);
        userImage = (ImageView) findViewById(R.id.chat_avatar);
    }
}
