/*
 * Feeds a list of ScheduleItem values to a ListView, showing each item's code as the title and its
 * description as the detail. Row views are recycled, and a ViewHolder stored in the view's tag
 * avoids repeated lookups. getItemId returns the schedule id, so click listeners receive it as
 * their id argument.
 */
package com.lorrilio.autosmsussdcall.widget;

import app.views.KodeNotesViews;
import app.views.ViewFinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrilio.autosmsussdcall.R;

import java.util.ArrayList;

public class ScheduleAdapter extends BaseAdapter {
    /**
     * Held as the given list; getCount and getView read it on each call.
     */
    private ArrayList<ScheduleItem> items;

    private LayoutInflater inflater;

    private static class ViewHolder {
        private TextView title;
        private TextView detail;
    }

    public ScheduleAdapter(Context context, ArrayList<ScheduleItem> items) {
        super();

        this.items = items;

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        View view = convertView;

        // Inflates only when there is no recycled view to reuse.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_list_item, parent, false);

            KodeNotesViews binding = new KodeNotesViews(new ViewFinder(view));
            viewHolder = new ViewHolder();
            viewHolder.title = binding.kodeText;
            viewHolder.detail = binding.notesText;

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Set on every bind because a recycled view may come from a row of the other parity;
        // position 0 gets the even drawable and position 3 the odd one.
        view.setBackgroundResource(position % 2 == 0 ? R.drawable.listview_selector_even : R.drawable.listview_selector_odd);

        ScheduleItem data = items.get(position);

        viewHolder.title.setText(data.getCode());
        viewHolder.title.setTag(data.getId());
        viewHolder.detail.setText(data.getDescription());

        return view;
    }
}
