/*
 * Shows a project's results as two swipeable tab pages, a report and charts, under a toolbar.
 * onCreate fills a pager adapter with two parallel lists of prebuilt fragments and titles, then
 * links the tab strip to the pager. It sets the title from the project the main screen has
 * selected and stores the launching intent's project id in a static field. The up button returns
 * to the main screen.
 */
package com.talvenor.torvano.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvenor.torvano.R;
import com.google.android.material.tabs.TabLayout;

import util.NavigationHelper;

import app.ratings.ChartsFragment;
import app.ratings.ReportFragment;

import java.util.ArrayList;

public class ResultActivity extends AppCompatActivity
{
	/**
	 * Static, so it can be read without a reference to this activity. It is written only at the
	 * end of onCreate, and is 0 when the intent has no projectId extra.
	 */
	public static int projectId;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.result);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final ViewPager viewPager = findViewById(R.id.viewPager);
		// one page for the report and one for the charts
		final ResultPagerAdapter adapter = new ResultPagerAdapter(getSupportFragmentManager());

		final Fragment reportFragment = new ReportFragment();
		adapter.fragments.add(reportFragment);
		adapter.titles.add(getString(R.string.report));

		final Fragment chartsFragment = new ChartsFragment();
		adapter.fragments.add(chartsFragment);
		adapter.titles.add(getString(R.string.charts));

		viewPager.setAdapter(adapter);

		final TabLayout tabLayout = findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(viewPager);

		setTitle(Program.database.getProject(MainActivity.currentProjectId).name);

		projectId = getIntent().getIntExtra("projectId", 0);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case android.R.id.home:
			NavigationHelper.navigateTo(this, MainActivity.class);
			return true;
		}
		// Any other menu item is reported as not handled, and super is not called.
		return false;
	}

	public final class ResultPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Kept in step with titles: position i in one list must match position i in the other, or
		 * getPageTitle throws for a page without a title.
		 */
		public final ArrayList<Fragment> fragments = new ArrayList<>();
		public final ArrayList<String> titles = new ArrayList<>();

		public ResultPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public final int getCount()
		{
			return fragments.size();
		}

		@Override
		public final CharSequence getPageTitle(int position)
		{
			return titles.get(position);
		}

		@Override
		public final Fragment getItem(int position)
		{
			return fragments.get(position);
		}
	}
}
