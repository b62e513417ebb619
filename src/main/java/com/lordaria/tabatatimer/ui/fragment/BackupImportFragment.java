/*
 * Shows a preference screen for importing a backup file, either through the general system file
 * picker or through a picker limited to one app package, and allows this only with premium or a
 * remaining trial count. A click on either source preference launches ACTION_GET_CONTENT with
 * request code 56. onActivityResult then starts a background thread that reads the whole file into
 * a string and posts it back to the UI thread, where a non-empty result goes to ImportActivity.
 * Without premium, a click opens a GetPremiumFragment dialog, whose listener is reattached in
 * onStart and detached in onStop. Choosing to buy sets a flag, so the next onStart refreshes the
 * options menu, which hides the premium item and removes the premium preference once premium is
 * owned.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.ui.activity.ImportActivity;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.core.IoUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.core.AppUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Acts as the click listener for both source preferences and as the premium dialog's listener, so
 * the dialog's callback comes back to onGetPremium.
 */
public class BackupImportFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
        GetPremiumFragment.OnGetPremiumListener {

    /**
     * Stays null when the user already has premium, because setupPreferences then removes that
     * preference instead of looking it up; onStart checks for null before updating the summary.
     */
    private Preference premiumPreference;
    private Preference fromStoragePreference;
    private Preference fromDrivePreference;

    /**
     * Kept so onStop can detach the listener; onStart looks it up again by tag, which also finds a
     * dialog the fragment manager restored after recreation.
     */
    private GetPremiumFragment premiumDialog;
    /**
     * Set once a picker has been launched and not cleared in this class, so every later onStart
     * re-reads the trial count into the premium summary.
     */
    private boolean waitingForFileResult;
    /**
     * Set by onGetPremium so that the first onStart after the purchases screen invalidates the
     * menu and calls clearBannerIfPaid, then resets it.
     */
    private boolean menuRefreshNeeded;
    /**
     * Millisecond time of the last options-item tap; it starts at zero, so the first tap is never
     * treated as a double tap.
     */
    private long lastClickTime;

    public static BackupImportFragment newInstance() {
        return new BackupImportFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must exist before onCreateView, because setupPreferences looks them up
        // by key.
        addPreferencesFromResource(R.xml.preferences_backup_import);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setupActionBar();
        // If a key is missing from the XML, findPreference returns null and setupPreferences
        // throws; the catch logs this so the view is still returned.
        try {
            setupPreferences();
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1279", e, R.string.message_unknown_error);
        }

        return view;
    }

    private void setupActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_backup_import);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupPreferences() {
        if (!PurchaseManager.hasPremium()) {
            String key = ResourceUtils.getString(R.string.key_backup_import_premium);
            premiumPreference = findPreference(key);
            int count = AppPreferences.getBackupImportTrialCount();
            // A negative stored count is reported and shown as zero, so a stored -2 produces the
            // summary for 0 trials.
            if (count < 0) {
                reportShouldNeverHappen("1");
                count = 0;
            }
            premiumPreference.setSummary(
                    ResourceUtils.getString(R.string.summary_backup_import_premium, count));
        } else {
            // With premium the trial summary is not shown: the preference is removed and
            // premiumPreference stays null.
            removePremiumPreference();
        }

        String key = ResourceUtils.getString(R.string.key_backup_import_from_storage);
        fromStoragePreference = findPreference(key);
        // Both source preferences share this fragment as their listener; onPreferenceClick tells
        // them apart by key.
        fromStoragePreference.setOnPreferenceClickListener(this);

        key = ResourceUtils.getString(R.string.key_backup_import_from_drive);
        fromDrivePreference = findPreference(key);
        fromDrivePreference.setOnPreferenceClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // invalidateOptionsMenu leads to onPrepareOptionsMenu, which hides the premium item and
        // removes the premium preference if the purchase went through; the flag is reset even when
        // there is no activity.
        if (menuRefreshNeeded) {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
                ((SettingsActivity) getActivity()).clearBannerIfPaid();
            }

            menuRefreshNeeded = false;
        }

        // Uses the same clamping as setupPreferences to refresh the summary after returning from
        // the picker.
        if (waitingForFileResult && premiumPreference != null && !PurchaseManager.hasPremium()) {
            int count = AppPreferences.getBackupImportTrialCount();
            if (count < 0) {
                reportShouldNeverHappen("8");
                count = 0;
            }
            premiumPreference.setSummary(
                    ResourceUtils.getString(R.string.summary_backup_import_premium, count));
        }

        // Looks the dialog up by the same tag that showGetPremiumDialog uses, so a dialog
        // recreated without a listener is wired to this fragment again.
        premiumDialog = findFragmentByTag(getFragmentManager(), "tag_get_premium");
        if (premiumDialog != null) {
            premiumDialog.setListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(getActivity(), "s_settings_backup_import");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            String key = preference.getKey();
            // A click on any other preference does nothing but is still reported as handled,
            // because the method returns true.
            if (key.equals(fromStoragePreference.getKey()) || key.equals(fromDrivePreference.getKey())) {
                // Needs premium or at least one remaining trial; a count of 0 or less opens the
                // premium dialog instead.
                if (PurchaseManager.hasPremium() || AppPreferences.getBackupImportTrialCount() > 0) {
                    boolean fromDrive = key.equals(fromDrivePreference.getKey());
                    try {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        if (fromDrive) {
                            // When the app with this package is not installed,
                            // startActivityForResult throws ActivityNotFoundException, which is
                            // caught below and shown as a no-apps toast.
                            intent.setPackage("com.google.android.apps.docs");
                        }
                        intent.setType("*/*");
                        // onActivityResult matches this request code, and both sources share it.
                        startActivityForResult(intent, 56);

                        // Set only if startActivityForResult returned without throwing.
                        waitingForFileResult = true;
                    } catch (ActivityNotFoundException e) {
                        // fromDrive is appended to the code, so "1362.true" and "1362.false" keep
                        // the two sources apart in the logs.
                        Analytics.logException("1362." + fromDrive, e);
                        ToastUtils.showToast(R.string.message_no_apps_error, true);
                    } catch (Throwable e) {
                        Analytics.logExceptionWithResId("1363." + fromDrive, e,
                                R.string.message_unknown_error);
                    }
                } else {
                    showGetPremiumDialog();
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1280", e, R.string.message_unknown_error);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks, other request codes and a null intent without any message.
        if (requestCode == 56 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                final Uri uri = data.getData();
                if (uri != null) {
                    // Checked before the thread starts, because importFromUri needs the activity's
                    // ContentResolver.
                    if (getActivity() == null) {
                        reportNullActivity(true, "2");
                        return;
                    }

                    // The chosen file is read off the main thread.
                    new Thread(() -> importFromUri(uri)).start();
                } else {
                    reportShouldNeverHappen("5");
                    ToastUtils.showToast(R.string.message_unknown_error);
                }
            } catch (Throwable e) {
                Analytics.logExceptionWithResId("1415", e, R.string.message_unknown_error);
            }
        }
    }

    /**
     * Runs on the background thread started in onActivityResult; every result that touches the UI
     * is posted back through AppUtils.runOnUiThread.
     */
    private void importFromUri(Uri uri) {
        InputStream is = null;
        BufferedReader reader = null;
        try {
            if (getActivity() != null) {
                is = getActivity().getContentResolver().openInputStream(uri);
                if (is != null) {
                    reader = new BufferedReader(new InputStreamReader(is));

                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line terminators, and the lines are joined with no separator,
                    // so the lines "{" and "}" become "{}"; the bytes are decoded with the
                    // platform default charset.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    final String json = sb.toString();
                    AppUtils.runOnUiThread(() -> importBackupContent(json));
                } else {
                    // openInputStream gave null, so there is nothing to read, and this is reported
                    // as a should-never-happen case.
                    AppUtils.runOnUiThread(() -> showImportFailure());
                }
            } else {
                reportShouldNeverHappen("7");
            }
        } catch (Throwable e) {
            // Any failure, such as an unopenable URI or an I/O error during reading, is logged
            // from the UI thread.
            AppUtils.runOnUiThread(() -> logImportError(e));
        } finally {
            // Runs whether reading succeeded or not. The reader is closed first, and the stream is
            // closed directly as well, which covers the case where no reader was created.
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly((Closeable) is);
        }
    }

    private void importBackupContent(String json) {
        // An empty file gives an empty string, which is reported and shown as an unknown error
        // instead of being passed to ImportActivity.
        if (!AppUtils.isEmpty(json)) {
            ImportActivity.startImport(getActivity(), json);
        } else {
            reportShouldNeverHappen("3");
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    private void showImportFailure() {
        reportShouldNeverHappen("4");
        ToastUtils.showToast(R.string.message_unknown_error);
    }

    private static void logImportError(Throwable e) {
        Analytics.logExceptionWithResId("1358", e, R.string.message_unknown_error);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_backup_import, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.menu_get_premium);
            if (menuItem != null) {
                boolean invisible = PurchaseManager.hasPremium();
                menuItem.setVisible(!invisible);

                // This is also where the premium preference is removed after a purchase made while
                // this screen was open.
                if (invisible) {
                    removePremiumPreference();
                }
            }
        }
    }

    /**
     * Looks the preference up by key instead of using premiumPreference, so it works while that
     * field is null; any failure is logged, not thrown.
     */
    private void removePremiumPreference() {
        Preference premiumPref = null;
        try {
            String key = ResourceUtils.getString(R.string.key_backup_import_premium);
            premiumPref = findPreference(key);
            if (premiumPref != null) {
                getPreferenceScreen().removePreference(premiumPref);
            }
        } catch (Throwable e) {
            Analytics.logException("1281", e);
        }
    }

    private void showGetPremiumDialog() {
        try {
            int startedTabatas = AppPreferences.getStartedTabatasCountInternal();
            Analytics.logEventWithName("c_get_premium_dialog_shown",
                    ResourceUtils.getString(R.string.event_started_tabatas_count,
                            startedTabatas));
            premiumDialog = createPremiumDialog();
            // Uses the tag that onStart searches for, so the listener can be reattached later.
            premiumDialog.show(getFragmentManager(), "tag_get_premium");
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1289", e, R.string.message_unknown_error);
        }
    }

    private GetPremiumFragment createPremiumDialog() {
        // Also stores the new dialog in the field, so the field and the return value are the same
        // instance.
        premiumDialog = GetPremiumFragment.newInstance();
        premiumDialog.setListener(this);
        return premiumDialog;
    }

    @Override
    public void onGetPremium() {
        // Set before leaving for the purchases screen, so the menu is refreshed on return.
        menuRefreshNeeded = true;
        PurchasesActivity.start(getActivity());
    }

    @Override
    public void onStop() {
        // Detached so that the dialog cannot call this fragment while it is stopped; onStart
        // reattaches it.
        if (premiumDialog != null) {
            premiumDialog.setListener(null);
        }
        super.onStop();
    }

    /**
     * The cast is unchecked: T comes from the assignment target, so a fragment of another type
     * under this tag fails with ClassCastException at the caller.
     */
    private <T extends Fragment> T findFragmentByTag(FragmentManager fm, String tag) {
        return (T) fm.findFragmentByTag(tag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ignore a second tap that arrives within 500 ms of the previous one.
        long currentTime = System.currentTimeMillis();
        // The time is updated even when a tap is ignored, so a steady run of close taps is all
        // swallowed: with taps at 1000, 1400 and 1800 ms, only the first is handled.
        if (lastClickTime > currentTime - 500) {
            lastClickTime = currentTime;
            reportFastDoubleClick("1");
            return true;
        } else {
            lastClickTime = currentTime;
        }

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                } else {
                    reportNullActivity(true, "1");
                }
                return true;
            case R.id.menu_get_premium:
                int startedTabatas = AppPreferences.getStartedTabatasCountInternal();
                Analytics.logEventWithName("c_get_premium_menu", ResourceUtils
                        .getString(R.string.event_started_tabatas_count, startedTabatas));
                // Logs its own event, then reuses onGetPremium, so menuRefreshNeeded is set as
                // well.
                onGetPremium();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the listeners and references so the preferences no longer point back at this
        // fragment once its view is destroyed.
        clearPreferenceListeners();
    }

    private void clearPreferenceListeners() {
        try {
            premiumPreference = null;
            if (fromStoragePreference != null) {
                fromStoragePreference.setOnPreferenceClickListener(null);
                fromStoragePreference = null;
            }
            fromDrivePreference.setOnPreferenceClickListener(null);
            fromDrivePreference = null;
        } catch (Throwable e) {
            Analytics.logException("1283", e);
        }
    }

    /**
     * methodName receives a short call-site code such as "1" or "2", not a method name; the code
     * goes into the exception message so each site can be told apart.
     */
    private void reportNullActivity(boolean displayErrorMessage, String methodName) {
        String msg = "activity == null in method " + methodName;
        Logger.d(msg);
        Analytics.logException("1284", new Exception(msg));
        if (displayErrorMessage) {
            ToastUtils.showToast(R.string.message_unknown_error);
        }
    }

    /**
     * Used for states the code treats as impossible, such as a negative trial count; it shows no
     * toast, so callers show one where needed.
     */
    private void reportShouldNeverHappen(String methodName) {
        String msg = "should never happen in method " + methodName;
        Logger.d(msg);
        Analytics.logException("1285", new Exception(msg));
    }

    /**
     * Records one swallowed tap from onOptionsItemSelected through the exception logger.
     */
    private void reportFastDoubleClick(String methodName) {
        String msg = "not an error if happens rarely, fast double click in method " + methodName;
        Logger.d(msg);
        Analytics.logException("1486", new Exception(msg));
    }

}
