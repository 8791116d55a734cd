/*
 * Runs a seven-page onboarding pager whose container background moves through a blue color ramp as
 * the user swipes. onCreate wires the adapter, the tab indicator and PagerChangeListener. That
 * listener seeks the color animator by scroll position and swaps the next and skip buttons on the
 * last page. Each page is a TutorialFragment that picks its image, title and message by section
 * number. The skip button finishes with RESULT_CANCELED and the last page's create button with
 * RESULT_OK, and both turn off the show-tutorial preference.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import unnamed.AppPreferences;

public class TutorialActivity extends MarkOActivity implements ValueAnimator.AnimatorUpdateListener {

  TutorialPagerAdapter pagerAdapter;
  ViewPager pager;
  TabPageIndicator pageIndicator;
  ViewPager.OnPageChangeListener externalPageListener;
  private PagerChangeListener pageListener;
  private View contentView;
  private TextView skipButton;
  private TextView nextButton;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
    pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);

    pageIndicator = (TabPageIndicator) findViewById(R.id.tutorialPagerIndicator);
    // The indicator is bound to the pager and starts on page 0.
    pageIndicator.setViewPager(pager, 0);

    contentView = findViewById(R.id.tutorialContainer);

    pageListener = new PagerChangeListener();
    // Page-change callbacks reach PagerChangeListener through the indicator, not through the pager
    // directly.
    pageIndicator.setOnPageChangeListener(pageListener);

    // This must run after contentView is found above, because the animator targets that view's
    // backgroundColor property.
    setupAnimator();


    skipButton = (TextView) findViewById(R.id.tutorialSkip);
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Skipping reports RESULT_CANCELED to the caller and clears the preference so the tutorial
        // is not shown again.
        setResult(Activity.RESULT_CANCELED);
        TutorialActivity.this.finish();
        AppPreferences.getInstance(TutorialActivity.this).setShowTutorial(false);
      }
    });

    nextButton = (TextView) findViewById(R.id.tutorialNext);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Advances exactly one page. The button is hidden on the last page by PagerChangeListener.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
      }
    });
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_tutorial, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
      // The settings item is consumed with no action.
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onAnimationUpdate(ValueAnimator valueAnimator) {
    // Redraws the container on every animator update so the seeked background color becomes
    // visible.
    contentView.invalidate();
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_tutorial;
  }

  /**
   * Created by setupAnimator in onCreate, and recreated by seekAnimation if it is still null.
   */
  ValueAnimator colorAnimator = null;

  private void seekAnimation(long playTime) {
    if (null == colorAnimator) {
      setupAnimator();
    }
    // The animator is only ever seeked, never started, so the color follows the swipe rather than
    // the clock.
    colorAnimator.setCurrentPlayTime(playTime);


  }

  private void setupAnimator() {
    // Seven ARGB keyframes are spread over 3000 ms. ArgbEvaluator interpolates each channel
    // separately, so the packed ints blend as colors instead of as plain numbers.
    colorAnimator = ObjectAnimator.ofInt(contentView, "backgroundColor", new int[]{
        0xff00c8ff,
        0xff00bef2,
        0xff00b5e6,
        0xff00acda,
        0xff00acda,
        0xff00a2cd,
        0xff0194bb
    });

    colorAnimator.setEvaluator(new ArgbEvaluator());
    // This duration must equal the 3000f used in onPageScrolled, so that the last page lands
    // exactly on the final keyframe.
    colorAnimator.setDuration(3000);
    colorAnimator.addUpdateListener(this);
  }


  /**
   * A tutorial page showing an image, a title and a message.
   */
  public static class TutorialFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    public TutorialFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static TutorialFragment newInstance(int sectionNumber) {
      TutorialFragment fragment = new TutorialFragment();
      Bundle args = new Bundle();
      args.putInt(ARG_SECTION_NUMBER, sectionNumber);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_tutorial2, container, false);


      // The section number comes from newInstance and falls back to 0 when it is absent.
      int index = getArguments().getInt(ARG_SECTION_NUMBER, 0);


      // These three arrays are parallel, with seven entries each, indexed by section number 0 to
      // 6. They must stay in step with the adapter's getCount.
      int[] imageResources = {
          R.drawable.onboarding_1,
          R.drawable.onboarding_2,
          R.drawable.onboarding_3,
          R.drawable.onboarding_4,
          R.drawable.onboarding_5,
          R.drawable.onboarding_7,
          R.drawable.onboarding_6,
      };

      int[] titleResources = {
          R.string.tutorialTitle1,
          R.string.tutorialTitle2,
          R.string.tutorialTitle3,
          R.string.tutorialTitle4,
          R.string.tutorialTitle5,
          R.string.tutorialTitle7,
          R.string.tutorialTitle6
      };

      int[] textResources = {
          R.string.tutorialMessage1,
          R.string.tutorialMessage2,
          R.string.tutorialMessage3,
          R.string.tutorialMessage4,
          R.string.tutorialMessage5,
          R.string.tutorialMessage7,
          R.string.tutorialMessage6
      };

      // Only the last page, index 6, shows and wires the create button.
      if (index == 6) {
        View button = rootView.findViewById(R.id.tutorialCreateButton);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            AppPreferences.getInstance(getActivity()).setShowTutorial(false);
            // RESULT_OK lets the caller tell finishing through create apart from the skip button's
            // RESULT_CANCELED.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
          }
        });
      }

      TextView titleView = (TextView) rootView.findViewById(R.id.tutorialTitle);
      TextView messageView = (TextView) rootView.findViewById(R.id.tutorialText);
      ImageView imageView = (ImageView) rootView.findViewById(R.id.tutorialImage);

      titleView.setText(titleResources[index]);
      messageView.setText(textResources[index]);
      imageView.setImageResource(imageResources[index]);
      return rootView;
    }
  }

  public class TutorialPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    public TutorialPagerAdapter(FragmentManager fm) {
      super(fm);
    }


    @Override
    public Fragment getItem(int position) {
      return TutorialFragment.newInstance(position);
    }

    @Override
    public int getIconResId(int position) {
      // Every page gets the same selector drawable, so the indicator shows identical dots that
      // differ only by their selected state.
      return R.drawable.circle_indicator_selector;
    }

    @Override
    public int getCount() {
      // Must match the length of the resource arrays in TutorialFragment and the value of
      // PagerChangeListener.getPageCount.
      return 7;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Titles are blank, so the indicator shows only the icons.
      return "";
    }
  }

  class PagerChangeListener implements ViewPager.OnPageChangeListener {

    private PagerChangeListener() {
    }

    /**
     * Repeats the adapter's page count and must be kept equal to it.
     */
    public int getPageCount() {
      return 7;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // position plus offset runs from 0 to 6 and is mapped onto 0 to 3000 ms. For example,
      // position 3 with offset 0.5 gives 3.5 / 6 * 3000 = 1750 ms. The check skips seeking when
      // there is a single page, which would otherwise divide by zero.
      int pageCount = getPageCount() - 1;
      if (pageCount != 0)
        seekAnimation((long) ((position + positionOffset) / pageCount * 3000f));

      if (null != externalPageListener) {
        externalPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }
      // Runs on every scroll frame. On the last position next is hidden and skip is shown, and on
      // any other position the reverse.
      if (position == getPageCount() - 1) {
        nextButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.VISIBLE);
      } else {
        nextButton.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.GONE);
      }

    }

    @Override
    public void onPageSelected(int position) {
      // Each callback is forwarded only when an external listener has been set.
      if (null != externalPageListener) {
        externalPageListener.onPageSelected(position);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      if (null != externalPageListener) {
        externalPageListener.onPageScrollStateChanged(state);
      }
    }
  }
}
