/*
 * Opens on the project stored in the preferences. When that project is missing, it sends the user
 * to ProjectActivity with request 1; otherwise showProject builds the four tabs. The static
 * currentProjectId is what the pages read to know their project, so it is set before showProject
 * runs. The menu opens the project list again, the results or the settings.
 */
package com.talvenor.torvano.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.talvenor.torvano.R;

import app.ratings.ItemsFragment;
import app.ratings.OptionsFragment;
import app.ratings.RatingsFragment;

/**
 * The app's start: the open project's options, criteria, opinions and ratings as tabs.
 */
public class MainActivity extends AppCompatActivity {

	/** The open project, kept in the preferences so that the next start opens it again. */
	public static int currentProjectId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the same toolbar, tabs and pages as the results
		setContentView(R.layout.result);
		setSupportActionBar(findViewById(R.id.toolbar));
		// 0 is the default when no project was stored; the lookup below decides whether a project
		// with that id exists.
		currentProjectId = Program.preferences.getInt("currentProjectId", 0);
		if (Program.database.getProject(currentProjectId) == null) {
			startActivityForResult(new Intent(this, ProjectActivity.class), 1);
		} else {
			showProject();
		}
	}

	public void showProject() {
		// Storing the id here makes each project picked from the list the one the next start
		// opens.
		Program.preferences.edit().putInt("currentProjectId", currentProjectId).apply();
		setTitle(Program.database.getProject(currentProjectId).name);
		ItemsFragment opinions = new ItemsFragment();
		// The opinions page is a second ItemsFragment, with its flag set before the pager makes
		// its views.
		opinions.opinions = true;
		final Fragment[] pages = { new OptionsFragment(), new ItemsFragment(), opinions, new RatingsFragment() };
		final int[] titles = { R.string.options, R.string.criteria, R.string.opinions, R.string.ratings };
		ViewPager viewPager = findViewById(R.id.viewPager);
		// The pager adapter hands out these fixed instances by position, with tab titles from the
		// parallel array.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(titles[position]);
			}

			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}
		});
		((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// RESULT_OK brings the chosen project's id under projectId, and the pages are rebuilt
			// for it.
			currentProjectId = data.getIntExtra("projectId", 0);
			showProject();
		} else if (requestCode == 1 && Program.database.getProject(currentProjectId) == null) {
			// The list returned without a choice and the stored project is gone, so there is
			// nothing to show.
			finish();
		} else if (requestCode == 1) {
			// the open project may have been renamed in the list
			setTitle(Program.database.getProject(currentProjectId).name);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menProjects) {
			startActivityForResult(new Intent(this, ProjectActivity.class), 1);
		} else if (id == R.id.menResults) {
			startActivity(new Intent(this, ResultActivity.class).putExtra("projectId", currentProjectId));
		} else if (id == R.id.menSettings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
