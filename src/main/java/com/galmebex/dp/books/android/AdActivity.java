package com.galmebex.dp.books.android;

/**
 * AD廣告頁面: the ad page that a store link points at (extra "adURL").
 */
public class AdActivity extends FaqActivity {

    @Override
    protected void openPage() {
        loadPage(getIntent().getExtras().getString("adURL"));
    }
}
