/*
 * Feeds an expandable list with schedule items grouped under string headers, in one of two row
 * layouts fixed at construction: browse mode, where each item has a button that sends it
 * immediately, and log mode, where headers and items carry checkboxes. Group names keep their list
 * order and key their items in childrenMap, while checkedStates holds one header flag per group
 * position, all false to begin with. Ticking a header in log mode sets every item of that group
 * hidden and invalidates the list, so each item checkbox then shows isHidden. Group 0 is treated
 * apart: it gets its own row backgrounds and never shows a checkbox.
 */
package com.lorrilio.autosmsussdcall;

import app.views.ListHeaderViews;
import app.views.SelectableHeaderViews;
import app.views.SelectableItemViews;
import app.views.SendNowViews;
import app.views.ViewFinder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorrilio.autosmsussdcall.widget.ScheduleItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleListAdapter extends BaseExpandableListAdapter {

    private ArrayList<String> groups;
    /**
     * Every group name needs an entry here, since getChild, getChildrenCount and
     * setChildrenChecked use the looked-up list without a null check.
     */
    private HashMap<String, ArrayList<ScheduleItem>> childrenMap;
    private LayoutInflater inflater;
    /**
     * Indexed by group position and sized to the groups list when the adapter is built.
     */
    private ArrayList<Boolean> checkedStates;
    private boolean browseMode;
    /**
     * True only while getGroupView restores a header checkbox, so the change listener ignores that
     * programmatic update.
     */
    private boolean updatingCheckState = false;

    public ScheduleListAdapter(Context context, ArrayList<String> groups, HashMap<String, ArrayList<ScheduleItem>> childrenMap, boolean browseMode) {
        inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.childrenMap = childrenMap;
        this.browseMode = browseMode;
        this.checkedStates = new ArrayList<Boolean>();
        for (String group : this.groups) {
            checkedStates.add(false);
        }
    }

    /**
     * Copies a header's check state onto all its items as their hidden flag; a null group name is
     * skipped.
     */
    private void setChildrenChecked(boolean checked, final int groupPosition) {
        String group = groups.get(groupPosition);
        if (null == group)
            return;
        for (ScheduleItem child : childrenMap.get(group))
            child.setHidden(checked);
        // Redraws rows so each item checkbox picks up its new isHidden value.
        notifyDataSetInvalidated();
    }

    public ArrayList<ScheduleItem> getChildren(int groupPosition) {
        return childrenMap.get(groups.get(groupPosition));
    }

    /**
     * The header flag is cleared before the null check, so it resets even when the group name is
     * null and the items are not replaced.
     */
    public void setChildren(int groupPosition, ArrayList<ScheduleItem> children) {
        checkedStates.set(groupPosition, false);

        final String group = groups.get(groupPosition);

        if (null == group)
            return;
        childrenMap.put(group, children);
        notifyDataSetInvalidated();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenMap.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which fits hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View row, ViewGroup parent) {
        final RowViewHolder holder;

        // A new row is inflated only when none is recycled; the holder stored in the tag then
        // spares later lookups. Since browseMode never changes, a recycled row always has the
        // matching layout.
        if (row == null) {
            int layoutId;
            if (browseMode)
                layoutId = R.layout.layout_list_item_browse;
            else
                layoutId = R.layout.layout_list_item_log;
            row = inflater.inflate(layoutId, parent, false);

            holder = new RowViewHolder();

            if (browseMode) {
                SendNowViews views = new SendNowViews(new ViewFinder(row));
                holder.titleView = views.kodeText;
                holder.subtitleView = views.notesText;
                holder.actionButton = views.sendNowButton;
            } else {
                SelectableItemViews views = new SelectableItemViews(new ViewFinder(row));
                holder.titleView = views.kodeText;
                holder.subtitleView = views.notesText;
                holder.checkBox = views.selectedCheck;
            }

            row.setTag(holder);
        } else {
            holder = (RowViewHolder) row.getTag();
        }

        int bgId;

        // Group 0 alternates the first background pair and all other groups the "_2" pair, by
        // child position: group 0 child 3 gets odd, group 2 child 4 gets even_2.
        if (groupPosition == 0)
            if (childPosition % 2 == 0)
                bgId = R.drawable.listview_selector_even;
            else
                bgId = R.drawable.listview_selector_odd;
        else if (childPosition % 2 == 0)
            bgId = R.drawable.listview_selector_even_2;
        else
            bgId = R.drawable.listview_selector_odd_2;
        row.setBackgroundResource(bgId);

        ScheduleItem child = (ScheduleItem) getChild(groupPosition, childPosition);

        // Canceled items are drawn with grey text and the canceled message before the notes.
        boolean canceled = child.isCanceled();
        if (canceled)
            holder.titleView.setTextColor(Color.GRAY);
        else
            holder.titleView.setTextColor(row.getResources().getColor(android.R.color.primary_text_light));
        holder.subtitleView.setTextColor(canceled ? Color.GRAY : row.getResources().getColor(android.R.color.secondary_text_light));

        final long id = child.getId();
        // An item with an empty code shows the try text in angle brackets instead.
        String title = TextUtils.isEmpty(child.getCode()) ? "<" + row.getResources().getString(R.string.txt_try) + ">" : child.getCode();

        holder.titleView.setText(title);
        // The item's id is kept on the title view's tag.
        holder.titleView.setTag(id);
        holder.subtitleView.setText((canceled ? row.getResources().getString(R.string.msg_canceled) + "\n" : "") + child.getDescription());

        if (browseMode) {

            int drawableId = R.drawable.ic_action_call;

            // Type 0 gets the SMS icon, type 3 the apps icon, and any other type keeps the call
            // icon.
            if (child.getType() == 0)
                drawableId = R.drawable.ic_action_sms;
            else if (child.getType() == 3)
                drawableId = R.drawable.ic_apps;

            Drawable drawable = row.getResources().getDrawable(drawableId);
            // Bounds must be set explicitly because setCompoundDrawables, unlike the
            // intrinsic-bounds variant, draws with whatever bounds the drawable has.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            holder.actionButton.setCompoundDrawables(drawable, null, null, null);

            // Rebound on every call because rows are recycled; the listener captures this item's
            // id, not the row's.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Schedule.sendNow(id);
                }
            });
        } else {
            // Group 0 rows never offer a checkbox in log mode.
            holder.checkBox.setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
            holder.checkBox.setChecked(child.isHidden());
        }

        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenMap.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View row, ViewGroup parent) {
        String group = (String) getGroup(groupPosition);
        RowViewHolder holder;

        if (row == null) {
            int headerLayoutId;
            if (browseMode)
                headerLayoutId = R.layout.list_header;
            else
                headerLayoutId = R.layout.list_header_log;
            row = inflater.inflate(headerLayoutId, parent, false);

            holder = new RowViewHolder();

            if (browseMode) {
                ListHeaderViews headerViews = new ListHeaderViews(new ViewFinder(row));
                holder.titleView = headerViews.listHeaderText;
            } else {
                final SelectableHeaderViews headerViews = new SelectableHeaderViews(new ViewFinder(row));
                // Enlarge the checkbox's touch area
                parent.post(new Runnable() {
                    public void run() {
                        final int touchOffset = 100;
                        Rect checkRect = new Rect();
                        headerViews.selectedCheck.getHitRect(checkRect);
                        checkRect.right += touchOffset;
                        checkRect.bottom += touchOffset;
                        TouchDelegate touchDelegate = new TouchDelegate(checkRect, headerViews.selectedCheck);
                        if (headerViews.selectedCheck.getParent() instanceof View)
                            ((View) headerViews.selectedCheck.getParent()).setTouchDelegate(touchDelegate);
                    }
                });
                holder.titleView = headerViews.listHeaderText;
                holder.checkBox = headerViews.selectedCheck;
            }

            row.setTag(holder);
        } else {
            holder = (RowViewHolder) row.getTag();
        }

        if (!browseMode) {
            // Replaced on each bind because groupPosition is captured; a recycled header keeping
            // its old listener would update the wrong group.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (updatingCheckState)
                        return;
                    checkedStates.set(groupPosition, checked);
                    setChildrenChecked(checked, groupPosition);
                }
            });

            holder.checkBox.setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
            // Restoring the saved state must not trigger the listener
            updatingCheckState = true;
            holder.checkBox.setChecked(checkedStates.get(groupPosition));
            updatingCheckState = false;
        }

        holder.titleView.setText(group);
        return row;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Only the views of the active mode are set: actionButton in browse item rows, checkBox in log
     * item and header rows, subtitleView only in item rows.
     */
    private static class RowViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private Button actionButton;
        private CheckBox checkBox;
    }
}
