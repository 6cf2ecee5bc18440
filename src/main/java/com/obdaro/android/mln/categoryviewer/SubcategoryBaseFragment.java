/*
 * An abstract fragment base whose subclasses report which subcategory type they display.
 */
package com.obdaro.android.mln.categoryviewer;

import androidx.fragment.app.Fragment;

import com.obdaro.mlndata.content.SubcategoryType;

/**
 * A screen of one subcategory.
 */
public abstract class SubcategoryBaseFragment extends Fragment {
    protected abstract SubcategoryType getSubcatType();
}
