/*
 * Builds dialog-style option lists at runtime. Each create*Group call appends a vertical
 * container, with an optional header, to this layout and returns an opaque handle. The add*
 * methods then inflate a control into the container that the handle names. Controls are recorded
 * in the group's ctrls list in insertion order, and that count drives the two-column layout: every
 * odd-numbered control opens a new horizontal row and the next one joins it. Radio and check
 * entries toggle their own state on click, with checkboxes capped by maxSelection, while list
 * items forward clicks to the group's clicker. getCheck, haveRadio and isChecked later scan the
 * stored groups by group id.
 */
package com.telveno.livestream.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telveno.livestream.R;
import com.telveno.livestream.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectorsLayout extends LinearLayout {

    /**
     * Per-group state behind the Object handles that the create methods return and the add methods
     * cast back, so any handle passed in must come from this class or the cast fails.
     */
    private class GroupInfo {
        public LinearLayout container;
        public String name;
        public TextView header;
        public int id;
        public boolean checkboxes;
        public int maxSelection;
        /**
         * Holds controls and spacers in insertion order, and its size decides whether the next
         * control opens a row or joins the previous one. Headers and edit texts are never added
         * here.
         */
        public final List<View> ctrls = new ArrayList<>();
        /**
         * Receives list-item clicks. It is read when the click happens, so it may be set after the
         * items exist.
         */
        public DialogInterface.OnClickListener clicker;

        /**
         * Clears every entry whose getCheckBox() is false, leaving ticked checkboxes in the same
         * group untouched. Radio clicks call this before checking the new choice.
         */
        public void uncheckAll() {
            for(View ctrl : ctrls) {
                if(!(ctrl instanceof OutlineCheckedTextView))
                    continue;
                OutlineCheckedTextView c = (OutlineCheckedTextView)ctrl;
                if(c.getCheckBox())
                    continue;
                c.setChecked(false);
            }
        }

        /**
         * Counts the ticked checkboxes; radio entries are not counted.
         */
        public int checkedBoxes() {
            int n = 0;
            for(View ctrl : ctrls) {
                if(!(ctrl instanceof OutlineCheckedTextView))
                    continue;
                OutlineCheckedTextView c = (OutlineCheckedTextView)ctrl;
                if(c.getCheckBox() && c.isChecked())
                    n++;
            }
            return n;
        }
    }

    /**
     * Groups in creation order. The query methods scan all of them by group id, so every group
     * sharing an id is visited.
     */
    public final List<GroupInfo> groups = new ArrayList<>();
    public boolean twoColumns = true;

    /**
     * Every constructor disables the over-scroll effect and then runs init.
     */
    public SelectorsLayout(Context context) {
        super(context);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        init();
    }



    public SelectorsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        init();
    }

    public SelectorsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        init();

    }

    public SelectorsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        init();
    }

    private void init() {
        SystemUtils.getScreenSize(getContext());
        twoColumns = true;
    }

    /**
     * Inflates a checkbox entry and marks it with setCheckBox(true), so radio logic and getCheck
     * skip it. A tvDrawable of 0 means no icon; any other value is used as a drawable resource at
     * the start edge with 4dp padding.
     */
    public Checkable addCheck(Object groupInfo, LayoutInflater infl, int id, String title, int tvDrawable) {
        final GroupInfo group = (GroupInfo)groupInfo;
        OutlineCheckedTextView cb = (OutlineCheckedTextView)infl.inflate(R.layout.dialog_checkbox, group.container, false);
        cb.setText(title);
        cb.setTag(id);
        cb.setFocusable(false);
        cb.setFocusableInTouchMode(false);
        cb.setId(id);
        cb.setCheckBox(true);
        if(tvDrawable != 0) {
            cb.setCompoundDrawablesRelativeWithIntrinsicBounds(tvDrawable, 0, 0, 0);
            cb.setCompoundDrawablePadding(SystemUtils.pxFromDp(cb.getContext(), 4));
        }
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unticking is always allowed; only a tap that would add a tick is refused. For
                // example, with maxSelection 2 and two boxes already ticked, a third tap does
                // nothing. In a radio group checkboxes is false, so no cap applies there.
                OutlineCheckedTextView c = (OutlineCheckedTextView) v;
                // In a check group no more than maxSelection boxes can be ticked.
                if(group.checkboxes && !c.isChecked() && group.checkedBoxes() >= group.maxSelection)
                    return;
                c.setChecked(!c.isChecked());
            }
        });
        group.ctrls.add(cb);

        // When ctrls now holds an odd count (1, 3, 5...), the control starts a new horizontal row
        // at half width (width 0, weight 1). When it holds an even count, the control joins the
        // row of the entry just before it. For example, five checks give rows [1,2], [3,4], [5].
        if(twoColumns) {
            if(group.ctrls.size() % 2 == 1) {
                LinearLayout row = new LinearLayout(group.container.getContext());
                row.setOrientation(HORIZONTAL);
                LayoutParams pp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                p.weight = 1;
                row.addView(cb, p);
                group.container.addView(row, pp);
            }
            else {
                // The previous entry's parent is the row created for it, so this relies on that
                // entry having been added in two-column mode.
                View lastBox = group.ctrls.get(group.ctrls.size() - 2);
                LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                p.weight = 1;
                ((ViewGroup) lastBox.getParent()).addView(cb, p);
            }
        }
        else {
            // In single-column mode the control spans the full width directly inside the group
            // container.
            LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            group.container.addView(cb, p);
        }
        return cb;
    }

    /**
     * Adds a full-width field with 8dp side margins straight into the container, outside any row.
     * It is not recorded in ctrls, so it neither counts toward pairing nor appears in the query
     * methods.
     */
    public EditText addEditText(Object groupInfo, LayoutInflater infl, int id) {
        GroupInfo group = (GroupInfo)groupInfo;
        EditText cb = (EditText)infl.inflate(R.layout.dialog_edittext, group.container, false);
        cb.setTag(id);
        cb.setId(id);
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.setMarginEnd(SystemUtils.pxFromDp(cb.getContext(), 8));
        p.setMarginStart(SystemUtils.pxFromDp(cb.getContext(), 8));
        group.container.addView(cb, p);
        return cb;
    }

    /**
     * Inflates an item showing the title in white in text1 and the icon in image1, with tvHeightPx
     * used as its height in both layouts. A click calls the group's clicker with a null dialog and
     * this item's id as the which argument, and does nothing while no clicker is set.
     */
    public View addListItem(Object groupInfo, LayoutInflater infl, final int id, String title, Drawable icon, int tvHeightPx) {
        final GroupInfo group = (GroupInfo)groupInfo;
        ViewGroup view = (ViewGroup)infl.inflate(R.layout.dialog_list_item, group.container, false);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setTag(id);
        view.setId(id);
        view.setBackgroundResource(R.drawable.selector_list);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setTextColor(0xFFFFFFFF);
        tv.setText(title);
        ImageView iv = (ImageView) view.findViewById(R.id.image1);
        iv.setImageDrawable(icon);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(group.clicker != null)
                    group.clicker.onClick(null, id);
            }
        });
        group.ctrls.add(view);

        if(twoColumns) {
            if(group.ctrls.size() % 2 == 1) {
                LinearLayout row = new LinearLayout(group.container.getContext());
                row.setOrientation(HORIZONTAL);
                LayoutParams pp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                LayoutParams p = new LayoutParams(0, tvHeightPx);
                p.weight = 1;
                row.addView(view, p);
                group.container.addView(row, pp);
            }
            else {
                View lastBox = group.ctrls.get(group.ctrls.size() - 2);
                LayoutParams p = new LayoutParams(0, tvHeightPx);
                p.weight = 1;
                ((ViewGroup) lastBox.getParent()).addView(view, p);
            }
        }
        else {
            LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, tvHeightPx);
            group.container.addView(view, p);
        }
        return view;
    }

    /**
     * Unlike addCheck, this never calls setCheckBox(true). The radio-side logic in uncheckAll,
     * getCheck and haveRadio counts on getCheckBox() returning false for these entries.
     */
    public Checkable addRadio(Object groupInfo, LayoutInflater infl, int id, String title, int tvDrawable) {
        GroupInfo group = (GroupInfo)groupInfo;
        CheckedTextView cb = (OutlineCheckedTextView)infl.inflate(R.layout.dialog_radiobutton, group.container, false);
        cb.setText(title);
        cb.setTag(id);
        cb.setFocusable(false);
        cb.setFocusableInTouchMode(false);
        cb.setId(id);
        if(tvDrawable != 0) {
            cb.setCompoundDrawablesRelativeWithIntrinsicBounds(tvDrawable, 0, 0, 0);
            cb.setCompoundDrawablePadding(SystemUtils.pxFromDp(cb.getContext(), 4));
        }
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OutlineCheckedTextView c = (OutlineCheckedTextView) v;
                // Tapping the already selected radio does nothing, so the group can't be cleared
                // by touch. Otherwise all radios are cleared first, so touch leaves at most one
                // checked.
                if(c.isChecked())
                    return;
                group.uncheckAll();
                c.setChecked(true);
            }
        });
        group.ctrls.add(cb);

        if(twoColumns) {
            if(group.ctrls.size() % 2 == 1) {
                LinearLayout row = new LinearLayout(group.container.getContext());
                row.setOrientation(HORIZONTAL);
                LayoutParams pp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                p.weight = 1;
                row.addView(cb, p);
                group.container.addView(row, pp);
            }
            else {
                View lastBox = group.ctrls.get(group.ctrls.size() - 2);
                LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                p.weight = 1;
                ((ViewGroup) lastBox.getParent()).addView(cb, p);
            }
        }
        else {
            LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            group.container.addView(cb, p);
        }
        return cb;
    }

    public void addCheckBox(Object groupInfo, int id, String title) {
    }

    /**
     * Call this after the last add for a group. An odd count leaves the final row holding one
     * control, so a weight-1 empty spacer fills the other half; for example, three controls give
     * rows [1,2] and [3, spacer]. The spacer goes into ctrls, making the count even, so a repeated
     * call does nothing and a later add starts a fresh row.
     */
    public void closeGroup(Object groupInfo) {
        if(!twoColumns)
            return;
        GroupInfo group = (GroupInfo)groupInfo;
        if(group.ctrls.size() % 2 == 0)
            return;
        View lastBox = group.ctrls.get(group.ctrls.size() - 1);
        View spacer = new View(lastBox.getContext());
        LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        p.weight = 1;
        ((ViewGroup) lastBox.getParent()).addView(spacer, p);
        group.ctrls.add(spacer);
    }

    /**
     * Always adds a header, even for an empty title. The 5dp top margin applies only when a group
     * already exists, so the first group sits at the top without a gap. The click handler in
     * addCheck enforces the maxSelection given here.
     */
    public Object createCheckGroup(LayoutInflater infl, int id, String title, int maxSelection) {
        Context context = getContext();
        GroupInfo g = new GroupInfo();
        g.id = id;
        g.name = title;
        g.checkboxes = true;
        g.maxSelection = maxSelection;
        g.container = new LinearLayout(context);
        LayoutParams pp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        pp.setMarginEnd(SystemUtils.pxFromDp(context, 10));
        pp.setMarginStart(SystemUtils.pxFromDp(context, 10));
        if(groups.size() > 0)
            pp.topMargin = SystemUtils.pxFromDp(context, 5);
        g.container.setOrientation(LinearLayout.VERTICAL);
        addView(g.container, pp);

        g.header = (TextView)infl.inflate(R.layout.dialog_scroll_txt_header, g.container, false);
        g.header.setText(title);
        g.container.addView(g.header);

        groups.add(g);
        return g;
    }

    /**
     * Unlike createCheckGroup, this always applies the 5dp top margin and skips the header when
     * the title is null or empty. maxSelection stays 0, but it is never consulted because
     * checkboxes is false.
     */
    public Object createRadioGroup(LayoutInflater infl, int id, String title) {
        Context context = getContext();
        GroupInfo g = new GroupInfo();
        g.id = id;
        g.name = title;
        g.checkboxes = false;
        g.container = new LinearLayout(context);
        LayoutParams pp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        pp.setMarginEnd(SystemUtils.pxFromDp(context, 10));
        pp.setMarginStart(SystemUtils.pxFromDp(context, 10));
        pp.topMargin = SystemUtils.pxFromDp(context, 5);
        g.container.setOrientation(LinearLayout.VERTICAL);
        addView(g.container, pp);

        if(!TextUtils.isEmpty(title)) {
            g.header = (TextView) infl.inflate(R.layout.dialog_scroll_txt_header, g.container, false);
            g.header.setText(title);
            g.container.addView(g.header);
        }

        groups.add(g);
        return g;
    }

    /**
     * Returns the tag, which the add methods set to the control id, of the first checked
     * non-checkbox entry in any group with this id. Returns -1 when nothing is checked or no group
     * matches.
     */
    public int getCheck(int gid) {
        for(GroupInfo g : groups) {
            if(g.id != gid)
                continue;
            for(View ctrl : g.ctrls) {
                if(!(ctrl instanceof OutlineCheckedTextView))
                    continue;
                OutlineCheckedTextView c = (OutlineCheckedTextView)ctrl;
                if(c.getCheckBox())
                    continue;
                if(c.isChecked())
                    return (Integer) c.getTag();
            }
        }
        return -1;
    }

    /**
     * Returns true as soon as one entry in a matching group reports getCheckBox() false. List
     * items and spacers are passed over because they are not OutlineCheckedTextView.
     */
    public boolean haveRadio(int gid) {
        for(GroupInfo g : groups) {
            if(g.id != gid)
                continue;
            for(View ctrl : g.ctrls) {
                if(!(ctrl instanceof OutlineCheckedTextView))
                    continue;
                OutlineCheckedTextView c = (OutlineCheckedTextView)ctrl;
                if(!c.getCheckBox())
                    return true;
            }
        }
        return false;
    }

    /**
     * Matches the control by view id within groups carrying gid. A match that is not a checkable
     * entry is skipped and the search continues; false is returned when nothing matches.
     */
    public boolean isChecked(int gid, int ctxId) {
        for(GroupInfo g : groups) {
            if(g.id != gid)
                continue;
            for(View ctrl : g.ctrls) {
                if(ctrl.getId() != ctxId)
                    continue;
                if(!(ctrl instanceof OutlineCheckedTextView))
                    continue;
                OutlineCheckedTextView c = (OutlineCheckedTextView)ctrl;
                return c.isChecked();
            }
        }
        return false;
    }

    /**
     * Replaces the listener that every list item in this group calls on click.
     */
    public void setClicker(Object groupInfo, DialogInterface.OnClickListener clicker) {
        GroupInfo g = (GroupInfo)groupInfo;
        g.clicker = clicker;
    }
}
