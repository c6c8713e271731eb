/*
 * Lists the devices registered to a user and lets one of them be removed. The user object arrives
 * as a serializable intent extra on first creation and is restored from saved state after that.
 * GetDeviceDataFromAPI fetches the registered devices, keeps the response in requestDeviceData and
 * hands it to a DeviceAdapter with two groups. A remove button in the adapter calls reloadData,
 * which runs RemoveDeviceToAPI and, on success, fetches the whole list again.
 */
package com.galmebex.dp.books.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.galmebex.dp.books.android.base.BaseActivity;
import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.net.ApiConnect;
import com.galmebex.dp.books.android.net.model.RequestModel;
import com.galmebex.dp.books.android.variable.DeviceData;
import com.galmebex.dp.books.android.variable.FridayUser;
import com.galmebex.dp.books.android.variable.RequestDeviceData;
import com.galmebex.dp.books.fridayreading.android.R;

public class DeviceActivity extends BaseActivity {

    private View mOffline;
    private ImageButton ib_back;
    private ExpandableListView mListView;

    private DeviceAdapter mAdapter;
    private RequestDeviceData requestDeviceData;
    private FridayUser fridayUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_main);
        GA.setDevice(mActivity);

        //find view byID
        initFindViewById();
        // On first creation the intent extras must hold the user under the same key that
        // onSaveInstanceState writes, so a recreated activity gets it back without the intent.
        if (savedInstanceState == null) {
            fridayUser = (FridayUser) getIntent().getExtras().getSerializable("fridayUser");
        } else {
            fridayUser = (FridayUser) savedInstanceState.getSerializable("fridayUser");
        }
        GetDeviceDataFromAPI getDeviceDataFromAPI = new GetDeviceDataFromAPI();
        getDeviceDataFromAPI.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("fridayUser", fridayUser);
    }

    private class GetDeviceDataFromAPI extends AsyncTask<Void, Void, RequestDeviceData> {

        @Override
        protected RequestDeviceData doInBackground(Void... params) {
            showWaitAlertDialog(getString(R.string.getData));
            // 抓取已註冊載具
            if (checkNetworks()) {
                // The response is also kept in the field because reloadData later reads its
                // deletable count from it.
                requestDeviceData = ApiConnect.getDevicesRegistered(fridayUser, deviceID);
                return requestDeviceData;
            } else {
                // Null here means no connection, and onPostExecute turns it into the offline
                // panel.
                return null;
            }
        }

        @Override
        protected void onPostExecute(RequestDeviceData res) {
            hideWaitAlertDialog();
            // A null result shows the offline panel and leaves any earlier adapter in place.
            if (res == null) {
                mOffline.setVisibility(View.VISIBLE);
            } else {
                mAdapter = new DeviceAdapter(global, res);
                mListView.setAdapter(mAdapter);
                // Group 0 is the account summary and group 1 is the device list; both are opened
                // at once because group clicks are consumed below.
                mListView.expandGroup(0);
                mListView.expandGroup(1);
            }
        }
    }

    private void initFindViewById() {
        mOffline = findViewById(R.id.view_offline);
        // The null listener still makes the panel clickable, so it blocks touches to the list
        // beneath it.
        mOffline.setOnClickListener(null);
        ib_back = (ImageButton) findViewById(R.id.device_ib_back);
        mListView = (ExpandableListView) findViewById(R.id.device_elist);
        mListView.setFocusable(false);
        // Returning true marks every group click as handled, so tapping a header never collapses a
        // group.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        //set listener
        ib_back.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.device_ib_back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called by the adapter's remove buttons, and needs requestDeviceData from an earlier fetch. A
     * deletable count equal to the string "0" shows an alert instead of calling the API; any other
     * value starts the removal.
     */
    public void reloadData(DeviceData deviceData) {
        if (requestDeviceData.getCanDel().equals("0")) {
            showAlert("無法註銷", "已達註銷載具數量上限");

        } else {
            RemoveDeviceToAPI removeDeviceToAPI = new RemoveDeviceToAPI();
            removeDeviceToAPI.execute(deviceData);
        }
    }

    private class RemoveDeviceToAPI extends AsyncTask<DeviceData, Void, RequestModel> {

        @Override
        protected RequestModel doInBackground(DeviceData... params) {
            // params holds the single DeviceData passed by reloadData, and its id selects the
            // device to remove.
            return ApiConnect.getDevicesRemove(fridayUser, params[0].getID());
        }

        @Override
        protected void onPostExecute(RequestModel res) {
            // On success the full list is fetched again rather than edited locally, so the counts
            // in group 0 are refreshed too; otherwise the response text is shown as a toast.
            if (res.isSuccess()) {
                GetDeviceDataFromAPI getDeviceDataFromAPI = new GetDeviceDataFromAPI();
                getDeviceDataFromAPI.execute();
            } else {
                global.showToast(res.toString());
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            flag = false;
        }
        return flag;

    }
}
