/*
 * Hosts two tabs, liked pages and joined groups, in a ViewPager driven by TabLayout. The starting
 * tab comes from the "position" intent extra. The Adapter keeps fragments and titles in two lists
 * filled in the order addFragment is called, so tab index i uses entry i of both. An upgrade menu
 * item is shown only while ads are enabled.
 */
package easy.facebook.downloader;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.ThemeHelper;
import easy.facebook.downloader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PageGroupTabActivity extends BaseActivity {

    private ViewPager mViewPager;
    private TabLayout mTab;
    /**
     * Tab to open first; defaults to 0 when the extra is absent.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppPreferences.getTheme().equals("0")) {
            Utils.enableSystemTranslucentStatusBar(this, false);
        }
        ThemeHelper.setTheme(this, -1);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_video_photo_tab);

        if (getIntent() != null) {
            position = getIntent().getIntExtra("position", 0);
        }

        // Zero elevation keeps the action bar flat against the tab strip below it.
        getSupportActionBar().setElevation(0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back);
        getSupportActionBar().setTitle(R.string.page_group);

        mViewPager = findViewById(R.id.viewpager);
        // Stores the view in the progressBar field inherited from BaseActivity.
        progressBar = findViewById(R.id.progressBar);
        // The adapter is set before setupWithViewPager so the tabs are created from its page
        // titles. The requested tab is selected only after that.
        setupViewPager(mViewPager);
        mTab = findViewById(R.id.result_tabs);
        mTab.setupWithViewPager(mViewPager);
        mViewPager.setCurrentItem(position);

        // Counts opens under the ".page" key and passes the updated count and the value 5 to
        // showInterAds.
        AppPreferences.increaseOpenApps(".page");
        if (HQApplication.isShowAds) {
            showInterAds(AppPreferences.getCountOpenApps(".page"), 5);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.upgrade_menu, menu);
        // Shows the upgrade entry only while isShowAds is set.
        menu.findItem(R.id.upgrade).setVisible(HQApplication.isShowAds);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {

            finish();

            return true;
        } else if (id == R.id.upgrade) {
            Intent i = new Intent(this, InAppPurchase.class);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViewPager(ViewPager viewPager) {
        Adapter adapter = new Adapter(getSupportFragmentManager());
        adapter.addFragment(PageLikedFragment.newInstance(), getString(R.string.page_liked));
        adapter.addFragment(GroupJoinedFragment.newInstance(), getString(R.string.group_joined));
        viewPager.setAdapter(adapter);
    }

    /**
     * Fragments and titles share an index, and addFragment is the only method that adds to either
     * list, which keeps the two lists the same length.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
