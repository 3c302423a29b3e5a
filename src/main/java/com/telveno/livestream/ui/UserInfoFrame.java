/*
 * Shows a user's name and avatar, with an optional width cap. setUserInfo fills the views found in
 * onFinishInflate and marks the frame non-empty, while clear hides it and marks it empty.
 * onMeasure shrinks the offered width to mMaxWidth when a cap is set.
 */
package com.telveno.livestream.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telveno.livestream.R;
import com.telveno.livestream.utils.SystemUtils;

public class UserInfoFrame extends RelativeLayout {
    public static final String TAG = "UserInfoFrame";
    /**
     * Tracks content only. setUserInfo does not make the frame visible, so callers have to show it
     * themselves.
     */
    public boolean isEmpty = true;
    public ImageView mUserImage;
    public TextView mUserName;
    /**
     * Any value of zero or below, including the initial -1, means no cap.
     */
    public int mMaxWidth = -1;

    private void loadAvatar(String url) {
        SystemUtils.loadImage(getContext(), url, mUserImage);
    }

    public void clear() {
        isEmpty = true;
        setVisibility(View.GONE);
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void onFinishInflate() {
        super.onFinishInflate();
        mUserImage = findViewById(R.id.user_info_image);
        mUserName = findViewById(R.id.user_info_name);
    }

    /**
     * Keeps the parent's measure mode and only lowers the size. For example, an offered 800px
     * AT_MOST with mMaxWidth 500 becomes 500px AT_MOST, while an offer of 400px is left unchanged.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        if(mMaxWidth > 0 && mMaxWidth < maxWidth) {
            int sizestyle = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxWidth, sizestyle);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * requestLayout makes the new cap reach onMeasure on the next layout pass.
     */
    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
        requestLayout();
    }

    public void setUserInfo(String name, String url) {
        isEmpty = false;
        mUserName.setText(name);
        loadAvatar(url);
    }

    public UserInfoFrame(Context context) {
        super(context);
    }

    public UserInfoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserInfoFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UserInfoFrame(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
