/*
 * Pages a fixed number of fragments that all inflate the same layout resource. getItem stores the
 * layout id and the page position in each new fragment's arguments. The fragment reads them back
 * in onCreateView, inflates the layout and tags the root view with its position.
 */
package com.brimetia.librarycomponent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutPagerAdapter extends FragmentPagerAdapter
{

	public static class LayoutPageFragment extends Fragment
	{

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState)
		{
			// Relies on the argument bundle that getItem attaches before the fragment is returned.
			int layout = getArguments().getInt("LAYOUT");
			View v = inflater.inflate(layout, container, false);
			// Tags the view with its page position as an Integer, so code holding the view can
			// tell which page it belongs to.
			v.setTag(getArguments().getInt("ID"));
			return v;
		}

	}

	private int pageCount;
	private int layoutRes;

	public LayoutPagerAdapter(FragmentManager fm, int layoutRes, int pageCount)
	{
		super(fm);
		this.pageCount = pageCount;
		this.layoutRes = layoutRes;
	}

	@Override
	public Fragment getItem(int position)
	{
		LayoutPageFragment f = new LayoutPageFragment();
		Bundle b = new Bundle();
		b.putInt("LAYOUT", layoutRes);
		b.putInt("ID", position);
		f.setArguments(b);
		return f;
	}

	@Override
	public int getCount()
	{
		return pageCount;
	}

}
