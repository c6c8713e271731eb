/*
 * Shows a user's purchase records for a chosen period. On creation it builds the rows of a period
 * dialog from a string array and loads the first period. The order button opens that dialog when
 * online, and the tapped row's index picks a day count from day, which GetBoughtDataFromAPI sends
 * to the API. Offline, the task falls back to global's stored bought list, and a null or empty
 * result shows the empty-message text instead of the list.
 */
package com.galmebex.dp.books.android;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galmebex.dp.books.android.base.BaseActivity;
import com.galmebex.dp.books.android.ga.GA;
import com.galmebex.dp.books.android.global.PublicFunc;
import com.galmebex.dp.books.android.net.ApiConnect;
import com.galmebex.dp.books.android.variable.ProjectData;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.ArrayList;
import java.util.List;

public class RecodeActivity extends BaseActivity {

    private ImageButton ib_back;
    private Button btn_order;
    private ListView mListView;
    private TextView tv_null;
    private RecodeAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recode_main);
        GA.setReport(mActivity);

        // 建立點擊的下拉朖單
        List<String> arr = new ArrayList<>(PublicFunc.getArray(mActivity, R.array.array_recode_longclick));
        // Dialog row indexes are used directly as indexes into day, so the array must list its
        // options in the same order as day and have at most three entries.
        clickListAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item, arr);

        //find view byID
        initFindViewById();
        // day[0] is 31, so the screen opens with the shortest period.
        getDataFromAPI(day[0]);

    }

    /**
     * Matched to the dialog rows by index; for example, tapping row 1 loads 183 days.
     */
    private int[] day = {31, 183, 365};
    /**
     * getDataFromAPI sets this before starting a task, and the background step reads it.
     */
    private int selectDay = 0;

    private void getDataFromAPI(int nowSelect) {
        selectDay = nowSelect;
        GetBoughtDataFromAPI getBoughtDataFromAPI = new GetBoughtDataFromAPI();
        getBoughtDataFromAPI.execute();
    }

    private class GetBoughtDataFromAPI extends AsyncTask<Void, Void, ArrayList<ProjectData>> {

        @Override
        protected ArrayList<ProjectData> doInBackground(Void... params) {

            showWaitAlertDialog(getString(R.string.getData));

            // Online, the API returns records for selectDay days; offline, global's stored list is
            // shown whatever period was chosen.
            return (checkNetworks() ? ApiConnect.getRecodeList(global, fridayUser, selectDay) : global.getBoughtList());
        }

        @Override
        protected void onPostExecute(ArrayList<ProjectData> res) {
            hideWaitAlertDialog();
            // Null and empty results are handled alike, and clearing the adapter removes rows left
            // from an earlier period.
            if ((res == null) || (res.size() == 0)) {
                tv_null.setVisibility(View.VISIBLE);
                mListView.setAdapter(null);
            } else {
                tv_null.setVisibility(View.GONE);
                mAdapter = new RecodeAdapter(global, res);
                mListView.setAdapter(mAdapter);
            }


        }
    }

    private ArrayAdapter<String> clickListAdapter;


    private void initFindViewById() {
        ib_back = (ImageButton) findViewById(R.id.recode_ib_back);
        ib_back.setOnClickListener(onClickListener);
        btn_order = (Button) findViewById(R.id.recode_btn_order);
        btn_order.setOnClickListener(onClickListener);
        mListView = (ListView) findViewById(R.id.recode_list);
        tv_null = (TextView) findViewById(R.id.recode_tv_null);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.recode_ib_back:
                    finish();
                    break;
                case R.id.recode_btn_order:
                    // Offline only a toast appears; picking a period would change nothing then,
                    // because the offline branch ignores selectDay.
                    if (checkNetworks()) {
                        clickListBuilder.setCancelable(true);
                        clickListBuilder.setAdapter(clickListAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row's index; for example, row 2 reloads with
                                // 365 days.
                                getDataFromAPI(day[which]);
                            }
                        });
                        clickListBuilder.setCancelable(true);
                        mAlertDialog = clickListBuilder.create();
                        mAlertDialog.show();
                    } else {
                        global.showToast("請先確認網路連線！");
                    }

                    break;
                default:
                    break;
            }
        }
    };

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
