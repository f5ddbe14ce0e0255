package com.talvenor.torvano.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.m_2;
import androidx.fragment.app.w_2;
import androidx.fragment.app.z_2;
import androidx.viewpager.widget.ViewPager;

import com.talvenor.torvano.R;
import com.google.android.material.tabs.TabLayout;

import d.g_2;

import util.NavigationHelper;

import ratings.ChartsFragment;
import app.ratings.ReportFragment;

import java.util.ArrayList;

public class ResultActivity extends g_2
{
	/**
	 * Static, so it holds the value from the most recently created instance and is shared by every
	 * instance.
	 */
	public static int projectId;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.result);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		t(toolbar);
		s().m(true);

		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		// one page for the report and one for the charts
		final ResultPagerAdapter adapter = new ResultPagerAdapter(p.a.f);

		// Fragments and titles are looked up by the same position, so each fragment must be added
		// together with its title, in the same order.
		final m_2 reportFragment = new ReportFragment();
		adapter.fragments.add(reportFragment);
		adapter.titles.add(getString(R.string.report));

		final m_2 chartsFragment = new ChartsFragment();
		adapter.fragments.add(chartsFragment);
		adapter.titles.add(getString(R.string.charts));

		viewPager.setAdapter(adapter);

		final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		// Runs after setAdapter so the tabs are built from the adapter's pages and titles.
		tabLayout.setupWithViewPager(viewPager);

		// The title comes from MainActivity.currentProjectId, not from the "projectId" extra read
		// below, which is 0 when the extra is missing.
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
		return false;
	}

	public final class ResultPagerAdapter extends z_2
	{
		public final ArrayList<m_2> fragments = new ArrayList<>();
		public final ArrayList<String> titles = new ArrayList<>();

		public ResultPagerAdapter(w_2 fm)
		{
			super(fm);
		}

		@Override
		public final int b()
		{
			return fragments.size();
		}

		@Override
		public final CharSequence c(int position)
		{
			return titles.get(position);
		}

		@Override
		public final m_2 e(int position)
		{
			return fragments.get(position);
		}
	}
}
