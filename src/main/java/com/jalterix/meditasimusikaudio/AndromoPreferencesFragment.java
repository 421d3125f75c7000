package com.jalterix.meditasimusikaudio;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty body: calling a() on this fragment does nothing.
     */
    @Override
    public final void a() {
    }
}
