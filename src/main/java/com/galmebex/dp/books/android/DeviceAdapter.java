/*
 * Adapts a device-list response to an expandable list with two fixed groups whose headers are
 * hidden. Group 0 has a single child that shows the account and the response's count and deletable
 * values. Group 1 has one child per device: the current device is flagged and highlighted, and
 * each other device gets a remove button that calls back into DeviceActivity.reloadData. Row views
 * are inflated anew on each call.
 */
package com.galmebex.dp.books.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.variable.DeviceData;
import com.galmebex.dp.books.android.variable.RequestDeviceData;
import com.galmebex.dp.books.fridayreading.android.R;

class DeviceAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private Activity mActivity;
    private RequestDeviceData data = new RequestDeviceData();
    private GlobalVariable global;

    /**
     * Constructor
     **/
    public DeviceAdapter(GlobalVariable globalVariable, RequestDeviceData data) {
        this.global=globalVariable;
        // The activity is taken from global, and the remove button later casts it to
        // DeviceActivity, so the adapter only works while that is global's activity.
        this.mActivity = globalVariable.getActivity();
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
    }

    @Override
    public int getGroupCount() {
        // Fixed at two, matching the expandGroup(0) and expandGroup(1) calls in DeviceActivity.
        return 2;
    }

    /**
     * 會有幾個子節點
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // 第一個節點只有一筆帳號資訊
        return (groupPosition == 0 ? 1 : data.getDeviceList().size());
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    /**
     * 設定資料節點
     */
    @Override
    public DeviceData getChild(int groupPosition, int childPosition) {
        // groupPosition is ignored and the device list is indexed directly, so the result only
        // lines up with group 1's rows.
        return data.getDeviceList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every id is 0, and hasStableIds returning false tells the list not to rely on them.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * 設定父節點
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Each header is a line view made GONE, so only child rows are visible.
        View view = inflater.inflate(R.layout.view_line, null);
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * 設定子節點
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Both kinds of row share one layout, and the group decides which of its two blocks is
        // shown.
        View view = inflater.inflate(R.layout.device_item, null);
        View blockInfo = view.findViewById(R.id.device_item_info);
        View blockList = view.findViewById(R.id.device_item_list);
        if (groupPosition == 0) {
            blockInfo.setVisibility(View.VISIBLE);
            blockList.setVisibility(View.GONE);

            TextView tv_uid = (TextView) view.findViewById(R.id.device_item_tv_uid);
            TextView tv_hint = (TextView) view.findViewById(R.id.device_item_tv_hint);

            tv_uid.setText(mActivity.getString(R.string.device_id, global.getUserData().getAccount()));
            // device_hint is formatted with the response's num and canDel values, in that order.
            tv_hint.setText(mActivity.getString(R.string.device_hint, data.getNum(), data.getCanDel()));

        } else {
            final DeviceData deviceData = data.getDeviceList().get(childPosition);
            blockInfo.setVisibility(View.GONE);
            blockList.setVisibility(View.VISIBLE);

            TextView tv_account = (TextView) view.findViewById(R.id.device_item_tv_device);
            Button btn_remove = (Button) view.findViewById(R.id.device_item_btn);
            tv_account.setText(deviceData.getName());
            ImageView iv_flag = (ImageView) view.findViewById(R.id.device_item_iv_flag);
            // The row whose id matches this device's id gets the flag and no remove button, so the
            // current device cannot be removed from this list.
            if (deviceData.getID().equals(global.getDeviceID())) {
                iv_flag.setVisibility(View.VISIBLE);
                btn_remove.setVisibility(View.GONE);
                tv_account.setTextColor(PublicFunc.getColor(mActivity, R.color.friColor));
            } else {
                // INVISIBLE rather than GONE keeps the flag's space in the row.
                iv_flag.setVisibility(View.INVISIBLE);
                btn_remove.setVisibility(View.VISIBLE);
                tv_account.setTextColor(PublicFunc.getColor(mActivity, R.color.text_dark));
                // deviceData is final, so each listener captures its own row's device.
                btn_remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((DeviceActivity)mActivity).reloadData(deviceData);
                    }
                });
            }
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; the remove button is the only way to interact with them.
        return false;
    }

}
