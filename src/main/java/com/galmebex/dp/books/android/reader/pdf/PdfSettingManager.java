/*
 * Runs the PDF settings panel over the reader. It offers screen brightness, a switch for
 * remembering the reading position and a switch for reading direction, all kept in the shared
 * global settings. A change of direction is only applied when the panel closes: close then calls
 * back into PDFActivity.initSetting with the page captured when the panel opened. Tapping the
 * cover around the list also closes the panel.
 */
package com.galmebex.dp.books.android.reader.pdf;

import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.galmebex.dp.books.android.global.GlobalVariable;
import com.galmebex.dp.books.fridayreading.android.R;

public class PdfSettingManager {
	private PDFActivity mActivity;
	private GlobalVariable global;
	private View view;

	private LinearLayout list;
	private RelativeLayout cover;
	private SeekBar sb_light;
	private Switch sw_rememberPos;
	private Switch sw_readMode;

	/**
	 * Only the read-mode switch sets hasChange. newPage is captured in open and passed back on
	 * close.
	 */
	private boolean hasChange=false;
	private int newPage=0;

	public PdfSettingManager(GlobalVariable g,View v) {
		global=g;
		// The global's current activity must be a PDFActivity, or this cast throws.
		mActivity=(PDFActivity)global.getActivity();
		view=v;

		initFindByID();
	}

	private void initFindByID() {
		list=(LinearLayout)view.findViewById(R.id.pdf_setting_list);
		// Giving even a null listener makes the list clickable, so taps on it are consumed by it.
		list.setOnClickListener(null);
		cover=(RelativeLayout)view.findViewById(R.id.pdf_setting_cover);
		cover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});

		sb_light=(SeekBar)view.findViewById(R.id.pdf_setting_light_sb);
		// The progress is set before the listener is attached, so building the panel does not
		// write the brightness.
		sb_light.setProgress(global.getSettingLight());
		sb_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The brightness is applied live while dragging and is also saved as the reading
				// brightness that PDFActivity.onResume restores.
				setLight(progress);
				global.setSettingLight(progress);
			}
		});

		sw_rememberPos=(Switch)view.findViewById(R.id.pdf_setting_sw_position);
		sw_rememberPos.setChecked(global.getPDFsettingRememberPos());
		sw_rememberPos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// This takes effect only when onCreate next checks it for the last-page prompt.
				global.setPDFsettingRememberPos(isChecked);
			}
		});

		sw_readMode=(Switch)view.findViewById(R.id.pdf_setting_sw_readmode);
		sw_readMode.setChecked(global.getPDFsettingReadMode());
		sw_readMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hasChange=true;
				global.setPDFsettingReadMode(isChecked);
			}
		});
	}

	public boolean isOpened() {
		return view.isShown();
	}

	/**
	 * Does nothing if already shown, so newPage stays the page from when the panel opened.
	 */
	public void open(int nowPage) {
		if(!view.isShown()) {
			newPage=nowPage;
			view.setVisibility(View.VISIBLE);
		}
	}

	public void close() {
		if(view.isShown()) {
			// Reopening the reader happens only when the direction switched, and before the panel
			// hides.
			if(hasChange) {
				mActivity.initSetting(newPage);
				hasChange=false;
			}
			view.setVisibility(View.GONE);
		}
	}

	public boolean isLeftToRight() {
		return global.getPDFsettingReadMode();
	}

	public void setLight(int num) {
		// Writes the system-wide screen brightness setting directly, not just this window's.
		Settings.System.putInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, num);
	}
}
