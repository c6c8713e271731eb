/*
 * Same row logic as CatalogAdapter, used by EpubCatalogManager for its catalog tab. For a PDF
 * outline it is built with isEPUB false, so getPage returns the outline destination page. For EPUB
 * chapters it is built with isEPUB true, so rows show each chapter's rounded percentage and
 * getPage returns the chapter index.
 */
package com.galmebex.dp.books.android.reader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmebex.dp.books.fridayreading.android.R;

import java.util.List;

class EpubCatalogAdapter extends BaseAdapter {

    // AdapterView lifecycle
    @Override public int getCount()    { return this.titles.size(); }
    @Override public String getItem(int position)      {
        return this.titles.get(position);
    }
    /**
     * When isEPUB is false, a position past the end of the pages list gives 0 instead of throwing.
     */
    public int getPage(int position)      {
        if(!isEPUB){
            if(pages.size()>position){
                return this.pages.get(position);
            }else{
                return 0;
            }
        }else{
            return position;
        }
    }
    @Override public long getItemId(int position) { return 0; }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // A fresh row is inflated on each call and convertView is ignored; the percentage label
        // stays hidden unless isEPUB is set.
        View v = inflater.inflate(R.layout.catalog_row, null);
        TextView tv_item = (TextView) v.findViewById(R.id.catalog_row_tv);
        tv_item.setText(getItem(position));
        if(isEPUB){
            TextView tv_page = (TextView) v.findViewById(R.id.catalog_row_page);
            tv_page.setText(this.pages.get(position) + "%");
            tv_page.setVisibility(View.VISIBLE);
        }
        return v;
    }
    public EpubCatalogAdapter(Activity activity, List<String> title, List<Integer> page, boolean isEPUB){
        inflater = LayoutInflater.from(activity);
        this.titles = title;
        this.pages = page;
        this.isEPUB = isEPUB;
    }
    private LayoutInflater inflater;
    private List<String> titles;
    private List<Integer> pages;
    private boolean isEPUB = true;
}
