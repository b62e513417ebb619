package com.lordaria.utils.ui.activity;

import android.os.Bundle;
import android.support.v7.app.c;
import android.support.v7.widget.Toolbar;

import com.lordaria.utils.g;
import com.lordaria.utils.ui.fragment.DebugSettingsFragment;

public class DebugSettingsActivity extends c {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(g.b.activity_for_fragment);
        // The layout must be set first, or the toolbar lookup has no view to find.
        a((Toolbar) findViewById(g.a.toolbar));

        // Only on first creation. After recreation the fragment manager restores the fragment, so
        // replacing again would duplicate work.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(g.a.content,
                            DebugSettingsFragment.newInstance(
                                    getIntent().getBooleanExtra(
                                            "arg_write_in_release", false),
                                    getIntent()
                                            .getStringArrayExtra("arg_emails")
                            ), DebugSettingsFragment.class.getSimpleName()).commit();
        }
    }
}
