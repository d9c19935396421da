/*
 * Keeps every registered FilterController and shows, in a ViewPager, one page for each controller
 * whose result file is ready. refreshFilters rebuilds that ready subset, notifies the adapter and
 * jumps to the requested controller. The adapter reads the subset for both page count and page
 * content. The original controller is registered at construction and kept on reset. addController
 * links each controller back to this pager so its taps and finished tasks can call refreshFilters.
 */
package com.calrevo.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calrevo.android.R;
import com.calrevo.android.activities.MainActivity;
import com.calrevo.android.util.MediaUtil;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerController {

    protected ViewPager viewPager;
    private PagerAdapter adapter;
    private MainActivity activity;
    /**
     * All registered controllers. currentFilters is the selectable subset, replaced whole in
     * refreshFilters, and pager position i shows currentFilters.get(i).
     */
    protected List<FilterController> filterControllers = new ArrayList<>();
    private List<FilterController> currentFilters = new ArrayList<>();
    protected FilterController originalController;

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void cancelAll() {
        for(FilterController filterController : filterControllers) {
            filterController.cancelApply();
        }
    }

    public ImagePagerController(final MainActivity activity, FilterController originalController,
                                ViewPager imagePager) {

        this.activity = activity;
        this.viewPager = imagePager;

        this.originalController = originalController;
        this.originalController.setPagerController(this);
        addController(originalController);

        adapter = new PagerAdapter() {
            // Number of upcoming getItemPosition calls that should force a page rebuild.
            private int count = 0;
            protected LayoutInflater inflater =
                    (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            @Override
            public void notifyDataSetChanged() {
                // Captures the new page count before the base class queries positions.
                count = this.getCount();
                super.notifyDataSetChanged();
            }

            @Override
            public int getItemPosition(Object object) {
                // For the next count calls this returns POSITION_NONE, so the ViewPager destroys
                // and recreates those pages and decodes the images again. With 3 pages, a refresh
                // sets count to 3, the first three lookups return NONE, and later ones use the
                // default.
                int retVal = POSITION_UNCHANGED;
                if (count > 0) {
                    count--;
                    retVal = POSITION_NONE;
                } else {
                    retVal = super.getItemPosition(object);
                }
                return retVal;
            }

            @Override
            public int getCount() {
                return currentFilters.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Matches only when the page object is the FrameLayout view itself; null pages
                // never match.
                return object instanceof FrameLayout && view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ViewGroup view = null;
                try {
                    // An out-of-range position or a missing result file gives a null page, and no
                    // view is added.
                    if (position >= currentFilters.size()) {
                        return null;
                    }

                    FilterController filterController = currentFilters.get(position);
                    if (filterController.getFilteredFile() == null || !filterController.getFilteredFile()
                            .exists()) {
                        return null;
                    }

                    view = (ViewGroup) inflater.inflate(R.layout.image_page, container, false);
                    container.addView(view);

                    ScalableImageView imageView = (ScalableImageView) view.findViewById(R.id.image_page);
                    Bitmap bitmap =
                            MediaUtil.decodeBitmap(filterController.getFilteredFile().getAbsolutePath());
                    imageView.setImageBitmap(bitmap);
                    // The tag lets a page lead back to its controller.
                    imageView.setTag(filterController);
                } catch (Exception err) {
                    // Any failure while inflating or decoding also gives a null page.
                    view = null;
                }

                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((FrameLayout) object);
            }
        };

        imagePager.setAdapter(adapter);
    }

    /**
     * Stops running tasks before dropping every controller but the original. currentFilters stays
     * as it was until the next refreshFilters.
     */
    public void reset() {
        cancelAll();
        filterControllers.clear();
        filterControllers.add(originalController);
    }

    public void addController(FilterController filterController) {
        // Linked first so that the controller's tap or finished task can reach refreshFilters.
        filterController.setPagerController(this);
        filterControllers.add(filterController);
    }

    public void refreshFilters(FilterController currentFilterController) {
        currentFilters = new ArrayList<>();
        for (FilterController filterController : filterControllers) {
            if (filterController.isSelectable()) {
                currentFilters.add(filterController);
            }
        }

        adapter.notifyDataSetChanged();

        // The index is -1 when the given controller is not selectable, and then the current page
        // is left unchanged.
        int index = currentFilters.indexOf(currentFilterController);
        if (index >= 0) {
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * Returns null when there is no pager or the current item lies outside currentFilters.
     */
    public FilterController getCurrentController() {
        FilterController controller = null;
        if (viewPager != null) {
            int currentItem = viewPager.getCurrentItem();
            if (currentItem >= 0 && currentItem < currentFilters.size()) {
                controller = currentFilters.get(currentItem);
            }
        }
        return controller;
    }
}
