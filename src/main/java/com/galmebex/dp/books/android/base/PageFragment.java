/*
 * Shows one help image. create stores the page number, package name and drawable name in the
 * fragment's arguments. onCreateView then looks the drawable up by name and puts it in the
 * layout's image view.
 */
package com.galmebex.dp.books.android.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galmebex.dp.books.fridayreading.android.R;

public class PageFragment extends Fragment
{
	  public static final String ARG_PAGE = "ARG_PAGE";
	  public static final String PACKAGE_NAME = "PACKAGE_NAME";
	  public static final String IMAGE_NAME = "IMAGE_NAME";

	  private int mPage;

	  public static PageFragment create(int page,String pPackageName,String pImageName) {
	    Bundle args = new Bundle();
	    args.putInt(ARG_PAGE, page);
	    args.putString(PACKAGE_NAME, pPackageName);
		args.putString(IMAGE_NAME, pImageName);
	    PageFragment fragment = new PageFragment();
	    fragment.setArguments(args);
	    // Keeping everything in arguments rather than fields lets the framework recreate the
	    // fragment from its Bundle, and retain-instance keeps the same object across configuration
	    // changes.
	    fragment.setRetainInstance(true);
	    return fragment;
	  }

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mPage = getArguments().getInt(ARG_PAGE);
	  }

	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String imageName = getArguments().getString(IMAGE_NAME);
        String packageName = getArguments().getString(PACKAGE_NAME);
        // getIdentifier turns the stored name into a drawable ID within the given package and
        // returns 0 when no such drawable exists.
        int imageID = getResources().getIdentifier(imageName, "drawable" , packageName);
	    View view = inflater.inflate(R.layout.help_fragment, container, false);
        ImageView iv_container = (ImageView)view.findViewById(R.id.help_fragment_iv);
	    iv_container.setImageResource(imageID);
	    return view;
	  }
}
