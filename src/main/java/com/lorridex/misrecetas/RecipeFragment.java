/*
 * Inflates a layout holding a ViewPager and fills it through a FragmentPagerAdapter with two
 * pages. The pages are created on demand by the child fragment manager, and each gets its own copy
 * of this fragment's arguments.
 */
package com.lorridex.misrecetas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorridex.misrecetas.trial.R;

/**
 * The recipe screen: RecipeFragment1 (title, main photo, stars, difficulty, ingredients) and
 * RecipeFragment2 as two pages the user swipes between, both with this screen's "COD".
 */
public class RecipeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recetas, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both pages are resumed with this screen, so each reloads after the editor or the photos close.
        ((ViewPager) view.findViewById(R.id.PagReceta)).setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                // Position 0 is the first page; any other position, which can only be 1 given
                // getCount, is the second.
                Fragment page = position == 0 ? new RecipeFragment1() : new RecipeFragment2();
                // Each page gets its own Bundle copy, so changes to one page's arguments don't
                // reach the other; requireArguments throws if this fragment was created without
                // arguments.
                page.setArguments(new Bundle(requireArguments()));
                return page;
            }
        });
    }
}
