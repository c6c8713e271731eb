/*
 * Renders each note as a catalog row showing the note's content, the note icon and its position as
 * a whole percentage. The position is worked out through the ReaderManager singleton, in the same
 * way EpubMarkAdapter does for bookmarks.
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
import com.galmebex.dp.books.fridayreading.android.R;

class EpubNoteAdapter extends ArrayAdapter<PositionAnchorModel> {

    private Context context;
    private LayoutInflater inflater;

    public EpubNoteAdapter(Context context, int rowViewResourceId) {
        super(context, rowViewResourceId);
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PositionAnchorModel model = this.getItem(position);
        // Inflates catalog_row fresh on each call, ignoring both convertView and the layout id
        // given to the constructor.
        View v = inflater.inflate(R.layout.catalog_row, null);
        TextView tv_item = (TextView) v.findViewById(R.id.catalog_row_tv);
        tv_item.setText(model.getContent());
        float ratio = ReaderManager.getInstance().evaluateAbsoluteRatio(model.getChapterIndex(), model.getRelativePageIndex());
        // A ratio of 0.5 becomes 50.0 and shows "50%". Math.round on a float rounds half up, so
        // 0.125 gives 12.5 and then 13.
        int percentage = Math.round(100 * ratio);
        TextView tv_page = (TextView) v.findViewById(R.id.catalog_row_page);
        tv_page.setText(percentage + "%");
        tv_page.setVisibility(View.VISIBLE);
        ImageView iv = (ImageView) v.findViewById(R.id.catalog_row_iv);
        iv.setImageResource(R.drawable.icon_notes_1);
        iv.setVisibility(View.VISIBLE);

        return v;
    }
}
