/*
 * Drives the EPUB reader's settings panel. It binds the panel's buttons and brightness seek bar,
 * highlights the chosen option in each group, and writes every choice to GlobalVariable. The
 * constructor restores the highlights from the stored settings. Clicks then update the stored
 * value and ask EpubActivity to redraw: font size, margin and mode changes reload the HTML, and
 * day/night also refreshes the mode colors. Page orientation is only stored and highlighted. open
 * and close toggle the visibility of the passed panel view, and a tap on the cover closes it.
 */
package com.galmebex.dp.books.android.reader.epub;

import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.fridayreading.android.R;

public class EPUBSettingManager {
    private GlobalVariable global;
    private EpubActivity mActivity;

    private View v;
    private View cover;

    private ImageButton ib_textSmaller;
    private ImageButton ib_textSmall;
    private ImageButton ib_textBig;
    private ImageButton ib_textBigger;

    private ImageButton ib_paddingS;
    private ImageButton ib_paddingM;
    private ImageButton ib_paddingL;

    private Button btn_modeDay;
    private Button btn_modeNight;

    private Button btn_pageLeft;
    private Button btn_pageUp;

    /**
     * A single listener serves every control and dispatches on view ID. Font and margin button
     * numbers are one higher than the index they store; for example, font4 stores 3, which
     * Css.getTextSize turns into 20px.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.epub_setting_cover: // 關閉
                    EPUBSettingManager.this.close();
                    break;

                case R.id.epub_setting_ib_font4: // 字型 - 4 (1:最小, 4:最大)
                    setTextSize(3);
                    mActivity.reloadHTML();
                    break;

                case R.id.epub_setting_ib_font3: // 字型 - 3 (1:最小, 4:最大)
                    setTextSize(2);
                    mActivity.reloadHTML();
                    break;

                case R.id.epub_setting_ib_font2: // 字型 - 2 (1:最小, 4:最大)
                    setTextSize(1);
                    mActivity.reloadHTML();
                    break;

                case R.id.epub_setting_ib_font1: // 字型 - 1 (1:最小, 4:最大)
                    setTextSize(0);
                    mActivity.reloadHTML();
                    break;

                case R.id.epub_setting_ib_padding3: // 左右間距 (最大, 70)
                    setPadding(2);
                    mActivity.reloadHTML();
                    break;

                case R.id.epub_setting_ib_padding2: // 左右間距 (中, 50)
                    setPadding(1);
                    mActivity.reloadHTML();
                    break;

                case R.id.epub_setting_ib_padding1: // 左右間距 (最小, 30)
                    setPadding(0);
                    mActivity.reloadHTML();
                    break;

                case R.id.epub_setting_btn_modenight: // 夜間模式
                    // setMode stores the flag before setModeColor and reloadHTML run, so anything
                    // they read from GlobalVariable sees the new mode.
                    setMode(false);
                    mActivity.setModeColor();
                    mActivity.reloadHTML();
                    break;

                case R.id.epub_setting_btn_modeday:  // 日間模式
                    setMode(true);
                    mActivity.setModeColor();
                    mActivity.reloadHTML();
                    break;

                case R.id.epub_setting_btn_pageleft: // 由左往右翻頁
                    // Orientation changes neither reload nor recolor anything; only the stored
                    // flag and the highlight change.
                    setPageOrientation(true);
                    break;

                case R.id.epub_setting_btn_pageup: // 由上往下翻頁
                    setPageOrientation(false);
                    break;
            }
        }
    };

    public EPUBSettingManager(GlobalVariable g,
                              View v) {
        this.global = g;
        // The activity held by global must be an EpubActivity, or this cast throws
        // ClassCastException.
        mActivity = (EpubActivity) global.getActivity();

        this.v = v;
        // Views must be bound before the setters below, because each setter changes button
        // backgrounds.
        initFindByID();

        // Replaying the stored values restores the highlights and writes the same values back
        // unchanged.
        setTextSize(global.getEpubSettingTextSize());
        setPadding(global.getEpubPadding());
        setMode(global.getEpubModeIsDay());
        setPageOrientation(global.getEpubPageIsHorizon());
    }

    private void initFindByID() {
        // The layout must contain every ID looked up here; findViewById returns null for a missing
        // one, and the following setOnClickListener would then throw.
        cover = (RelativeLayout) v.findViewById(R.id.epub_setting_cover);
        cover.setOnClickListener(onClickListener);

        ib_textSmaller = (ImageButton) v.findViewById(R.id.epub_setting_ib_font1); // 字型 - 1 (1:最小, 4:最大)
        ib_textSmaller.setOnClickListener(onClickListener);

        ib_textSmall = (ImageButton) v.findViewById(R.id.epub_setting_ib_font2); // 字型 - 2 (1:最小, 4:最大)
        ib_textSmall.setOnClickListener(onClickListener);

        ib_textBig = (ImageButton) v.findViewById(R.id.epub_setting_ib_font3); // 字型 - 3 (1:最小, 4:最大)
        ib_textBig.setOnClickListener(onClickListener);

        ib_textBigger = (ImageButton) v.findViewById(R.id.epub_setting_ib_font4); // 字型 - 4 (1:最小, 4:最大)
        ib_textBigger.setOnClickListener(onClickListener);

        ib_paddingS = (ImageButton) v.findViewById(R.id.epub_setting_ib_padding1); // 左右間距 (最小, 30)
        ib_paddingS.setOnClickListener(onClickListener);

        ib_paddingM = (ImageButton) v.findViewById(R.id.epub_setting_ib_padding2); // 左右間距 (中, 50)
        ib_paddingM.setOnClickListener(onClickListener);

        ib_paddingL = (ImageButton) v.findViewById(R.id.epub_setting_ib_padding3); // 左右間距 (最大, 70)
        ib_paddingL.setOnClickListener(onClickListener);

        btn_modeDay = (Button) v.findViewById(R.id.epub_setting_btn_modeday); // 日間模式
        btn_modeDay.setOnClickListener(onClickListener);

        btn_modeNight = (Button) v.findViewById(R.id.epub_setting_btn_modenight); // 夜間模式
        btn_modeNight.setOnClickListener(onClickListener);

        btn_pageLeft = (Button) v.findViewById(R.id.epub_setting_btn_pageleft); // 由左往右翻頁
        btn_pageLeft.setOnClickListener(onClickListener);

        btn_pageUp = (Button) v.findViewById(R.id.epub_setting_btn_pageup); // 由上往下翻頁
        btn_pageUp.setOnClickListener(onClickListener);

        // 亮度
        sb_light = (SeekBar) v.findViewById(R.id.epub_setting_light_sb);
        // The saved level is set before the listener is attached, so restoring it does not fire
        // onProgressChanged or rewrite brightness.
        sb_light.setProgress(global.getSettingLight());
        sb_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change of the bar writes the system screen brightness first and then saves
                // the same value in GlobalVariable.
                setLight(progress);
                global.setSettingLight(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private SeekBar sb_light;

    public void setLight(int progress) {
        // This writes the device-wide brightness through the activity's ContentResolver.
        // SCREEN_BRIGHTNESS takes 0 to 255, and the platform throws SecurityException unless the
        // app holds permission to write system settings.
        Settings.System.putInt(mActivity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                progress);
    }

    private void setTextSize(int type) {
        // All four buttons are reset before one is marked, so exactly one stays highlighted.
        // Values outside 0 to 2 mark the largest button, which matches the 20px default in
        // Css.getTextSize.
        ib_textSmaller.setBackgroundResource(R.drawable.bg_border_white);
        ib_textSmall.setBackgroundResource(R.drawable.bg_border_white);
        ib_textBig.setBackgroundResource(R.drawable.bg_border_white);
        ib_textBigger.setBackgroundResource(R.drawable.bg_border_white);

        switch (type) {
            case 0:
                ib_textSmaller.setBackgroundResource(R.drawable.bg_border_gray_check);
                break;

            case 1:
                ib_textSmall.setBackgroundResource(R.drawable.bg_border_gray_check);
                break;

            case 2:
                ib_textBig.setBackgroundResource(R.drawable.bg_border_gray_check);
                break;

            default:
                ib_textBigger.setBackgroundResource(R.drawable.bg_border_gray_check);
                break;
        }

        global.setEpubSettingTextSize(type);
    }

    private void setPadding(int type) {
        // Like the font group, any value other than 0 or 1 highlights the large button, which
        // matches the 70px fallback in Css.
        ib_paddingS.setBackgroundResource(R.drawable.bg_border_white);
        ib_paddingM.setBackgroundResource(R.drawable.bg_border_white);
        ib_paddingL.setBackgroundResource(R.drawable.bg_border_white);

        switch (type) {
            case 0:
                ib_paddingS.setBackgroundResource(R.drawable.bg_border_gray_check);
                break;

            case 1:
                ib_paddingM.setBackgroundResource(R.drawable.bg_border_gray_check);
                break;

            default:
                ib_paddingL.setBackgroundResource(R.drawable.bg_border_gray_check);
                break;
        }
        // The index is stored exactly as given, so an out-of-range value is kept and later treated
        // as the largest margin.
        global.setEpubPadding(type);
    }

    private void setMode(Boolean isDay) {
        btn_modeDay.setBackgroundResource(R.drawable.bg_border_white);
        btn_modeNight.setBackgroundResource(R.drawable.bg_border_white);

        if (isDay)
            btn_modeDay.setBackgroundResource(R.drawable.bg_border_gray_check);
        else
            btn_modeNight.setBackgroundResource(R.drawable.bg_border_gray_check);

        global.setEpubModeIsDay(isDay);
    }

    // 由左往右翻頁 / 由上往下翻頁
    private void setPageOrientation(boolean isPageHorizon) {
        btn_pageLeft.setBackgroundResource(R.drawable.bg_border_white);
        btn_pageUp.setBackgroundResource(R.drawable.bg_border_white);

        if (isPageHorizon)
            btn_pageLeft.setBackgroundResource(R.drawable.bg_border_gray_check);
        else
            btn_pageUp.setBackgroundResource(R.drawable.bg_border_gray_check);

        global.setEpubPageIsHorizon(isPageHorizon);
    }

    /**
     * 開關設定
     */
    public boolean isOpened() {
        boolean rtn = false;
        // isShown is true only while the panel and all its ancestors are visible.
        if (v.isShown()) {
            rtn = true;
        }
        return rtn;
    }

    public void open() {
        // Both guards use isShown, so open on a shown panel or close on a hidden one does nothing.
        if (!v.isShown())
            v.setVisibility(View.VISIBLE);
    }

    public void close() {
        if (v.isShown())
            v.setVisibility(View.GONE);
    }

}
