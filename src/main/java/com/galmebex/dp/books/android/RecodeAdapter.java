/*
 * Adapts a list of purchase records to rows that show name, start date, end date, price and an
 * active or inactive label. Each row is inflated anew, and the divider line is hidden on the last
 * row.
 */
package com.galmebex.dp.books.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.variable.ProjectData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.ArrayList;

class RecodeAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<ProjectData> data = new ArrayList<ProjectData>();
    private Activity mActivity;

    /**
     * Constructor
     **/
    public RecodeAdapter(GlobalVariable global, ArrayList<ProjectData> data) {
        this.mActivity = global.getActivity();
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept as passed, so the adapter and the caller share the same object.
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ProjectData getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private boolean isLastItem(int nowItem) {
        // For example, with 4 records only position 3 counts as last.
        return (this.getCount() - 1 == nowItem);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.recode_item, null);

        TextView tv_name = (TextView) view.findViewById(R.id.recode_item_tv_name);
        TextView tv_date = (TextView) view.findViewById(R.id.recode_item_tv_date);
        TextView tv_end = (TextView) view.findViewById(R.id.recode_item_tv_enddate);
        TextView tv_price = (TextView) view.findViewById(R.id.recode_item_tv_price);
        TextView tv_state = (TextView) view.findViewById(R.id.recode_item_tv_state);

        tv_name.setText(getItem(position).getName());
        tv_date.setText(getItem(position).getStartDate());
        tv_price.setText(getItem(position).getPrice());
        tv_end.setText(getItem(position).getEndDate());
        // The label starts as the inactive text and switches to the active text only when isActive
        // is true.
        String state = "停用中";
        if (getItem(position).isActive()) {
            state = "使用中";
        }
        tv_state.setText(state);
        // 清除最後一個底線
        if (isLastItem(position)) {
            // Because rows are never recycled, hiding the divider here cannot leak into other
            // rows, which keep theirs.
            view.findViewById(R.id.recode_item_line).setVisibility(View.GONE);
        }
        return view;
    }

}
