/*
 * Shows a list of apps in a dialog, each row with a white label and an icon taken from a parallel
 * list of app entries. The string array handed to the base adapter only sets how many rows there
 * are; each row's text is then replaced by the label of the entry at the same position, so both
 * lists must line up by index.
 */
package com.telveno.livestream.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telveno.livestream.R;

import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    /**
     * Read by position in getView, so it must hold at least as many entries as the items array, or
     * the lookup fails with an IndexOutOfBoundsException.
     */
    public List<BaseCameraActivity.AppInfo> mListPackages;

    public ArrayAdapterWithIcon(Context context, String[] items, List<BaseCameraActivity.AppInfo> listPackages) {
        super(context, R.layout.dialog_list_item, android.R.id.text1, items);
        mListPackages = listPackages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setTextColor(Color.WHITE);
        textView.setText(mListPackages.get(position).label);

        // A RelativeLayout row is expected to hold its own image view; any other row puts the icon
        // inside the text view at the start side, with 8dp of padding converted to pixels for the
        // screen density.
        if (view instanceof RelativeLayout) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image1);
            imageView.setImageDrawable(mListPackages.get(position).drawable);
        } else {
            textView.setTextColor(Color.WHITE);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(mListPackages.get(position).drawable, null, null, null);
            textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
        }
        return view;
    }
}
