/*
 * Shows DebugSettingsFragment inside the shared toolbar layout and passes it the intent's
 * release-write flag and email array.
 */
package com.lordaria.utils.ui.activity;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lordaria.tabatatimer.R;
import com.lordaria.utils.ui.fragment.DebugSettingsFragment;

public class DebugSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_for_fragment);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // After recreation the fragment manager restores the existing fragment itself, so adding
        // it again here would stack a duplicate.
        if (savedInstanceState == null) {
            // A missing boolean extra defaults to false, and a missing array extra comes through
            // as null.
            getFragmentManager().beginTransaction()
                    .replace(R.id.content,
                            DebugSettingsFragment.newInstance(
                                    getIntent().getBooleanExtra(
                                            "arg_write_in_release", false),
                                    getIntent()
                                            .getStringArrayExtra("arg_emails")
                            ), DebugSettingsFragment.class.getSimpleName()).commit();
        }
    }
}
