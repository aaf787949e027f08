/*
 * Shows a two-page onboarding pager, with a home page and a file-list page and a TabLayout of dots
 * tied to it. It opens directly on the second page when launched with the TYPE extra set to 1.
 */
package com.mivilin.ignition.android.ui.screen

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.mivilin.ignitionpro.android.R
import app.dialog.OnboardingFileListFragment
import app.dialog.OnboardingHomeFragment

/**
 * The value 2 matches the two distinct fragments that getItem can return.
 */
class OnBoardingActivity : OrientedActivity() {

    private lateinit var pager: ViewPager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so that the inflated layout picks it up.
        setTheme(R.style.Theme_MiviLin_WithoutTitleAndActionBar)
        setContentView(R.layout.onboarding_activity)


        pager = findViewById(R.id.onBoardingPager)
        val fm: FragmentManager = supportFragmentManager
        val pagerAdapter = OnBoardingPagerAdapter(fm)
        pager?.adapter = pagerAdapter

        val tabLayout = findViewById<View>(R.id.tabDots) as TabLayout
        val autoRefresh = true
        // With autoRefresh true, the TabLayout rebuilds its tabs whenever the pager adapter's data
        // changes.
        tabLayout.setupWithViewPager(pager, autoRefresh)


        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            // getInt returns 0 for a missing key, so only an explicit TYPE of 1 skips the home
            // page; passing false jumps there without a scroll animation.
            if (bundle.getInt("TYPE") == 1) {
                pager.setCurrentItem(1, false)
            }
        }

    }


    private inner class OnBoardingPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return 2
        }

        override fun getItem(position: Int): Fragment {
            // Every position other than 0 yields the file list; with getCount at 2, that is only
            // position 1.
            if (position == 0)
                return OnboardingHomeFragment()
            else
                return OnboardingFileListFragment()
        }
    }

    companion object {
    }
}
