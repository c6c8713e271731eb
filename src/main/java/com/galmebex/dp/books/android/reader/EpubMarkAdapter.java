/*
 * Renders each bookmark as a catalog row. The title text is the bookmark's date formatted as
 * yyyy/MM/dd, a dash, and the chapter title taken from the ReaderManager singleton. The right-hand
 * label shows the bookmark's position as a whole percentage.
 */
package com.galmebex.dp.books.android.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmebex.dp.books.android.reader.epub.ReaderManager;
import com.galmebex.dp.books.android.reader.epub.model.PositionAnchorModel;
import com.galmebex.dp.books.android.util.UtilDate;
import com.galmebex.dp.books.fridayreading.android.R;

import java.util.Date;

class EpubMarkAdapter extends ArrayAdapter<PositionAnchorModel> {

    private Context context;
    private LayoutInflater inflater;

    public EpubMarkAdapter(Context context, int rowViewId) {
        super(context, rowViewId);
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored. The layout id passed to
        // the constructor goes only to ArrayAdapter; this method always inflates catalog_row.
        PositionAnchorModel model = this.getItem(position);
        View v = inflater.inflate(R.layout.catalog_row, null);
        Date timestamp = model.getTimestamp();
        int chapterIdx = model.getChapterIndex();
        String chapterTitle = ReaderManager.getInstance().getChapterTitleByIndex(chapterIdx);
        float ratio = ReaderManager.getInstance().evaluateAbsoluteRatio(chapterIdx, model.getRelativePageIndex());
        // The ratio from evaluateAbsoluteRatio is scaled by 100 and rounded; for example, 0.456
        // becomes 45.6, which rounds to 46 and shows "46%".
        int percentage = Math.round(100 * ratio);
        String title = String.format("%s - %s", UtilDate.getInstance().formatDateAs("yyyy/MM/dd", timestamp), chapterTitle);

        TextView tv_item = (TextView) v.findViewById(R.id.catalog_row_tv);
        tv_item.setText(title);
        TextView tv_page = (TextView) v.findViewById(R.id.catalog_row_page);
        tv_page.setText(percentage + "%");
        tv_page.setVisibility(View.VISIBLE);
        ImageView iv = (ImageView) v.findViewById(R.id.catalog_row_iv);
        // The icon view is made visible with whatever image the layout already gives it.
        iv.setVisibility(View.VISIBLE);

        return v;
    }
}
