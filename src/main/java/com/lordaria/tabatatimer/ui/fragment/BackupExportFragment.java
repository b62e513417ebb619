/*
 * Exports a backup of the user's workouts, settings and statistics, gated behind premium, through
 * one of three routes: a share chooser, a file the user creates with the system document picker,
 * or a share aimed at a fixed package. A preference click checks premium and then opens either the
 * upsell dialog or the export options dialog with export type 1, 2 or 3. The options dialog calls
 * onExport. That method may first open a dialog warning that local images, sounds or settings are
 * embedded. Otherwise it builds the JSON with buildBackupContent and sends it down the route the
 * type selects. Types 1 and 3 write to the external cache on a worker thread and share the file.
 * Type 2 waits for onActivityResult and then writes to the chosen Uri on a worker thread. Dialog
 * listeners are attached in onStart and cleared in onStop. The chosen export type and flags go
 * into a nested state bundle so they survive recreation.
 */
package com.lordaria.tabatatimer.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Interval;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.ui.activity.PurchasesActivity;
import com.lordaria.tabatatimer.ui.activity.SettingsActivity;
import com.lordaria.tabatatimer.ui.dialog.ExportOptionsDialog;
import com.lordaria.tabatatimer.ui.dialog.GetPremiumFragment;
import com.lordaria.tabatatimer.ui.dialog.ShareBackupDialog;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.PurchaseManager;
import com.lordaria.tabatatimer.util.TabataIntervals;
import com.lordaria.tabatatimer.util.WorkoutManager;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.IoUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Settings screen fragment that serves three roles at once: it handles clicks on the export
 * preferences, it receives the export choice from ExportOptionsDialog and it receives the purchase
 * request from GetPremiumFragment. It also passes itself as listener to ShareBackupDialog. Most
 * entry points wrap their work in try/catch and send failures to Analytics with a numeric code
 * string, so a failing export usually shows a toast or nothing at all rather than crashing the
 * settings screen.
 */
public class BackupExportFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
		ExportOptionsDialog.OnExportOptionsListener, GetPremiumFragment.OnGetPremiumListener {
	/**
	 * Keys inside the nested savedState bundle. That bundle is stored under the class's simple
	 * name in the outer state, so these keys only have to differ from each other and not from keys
	 * used elsewhere.
	 */
	private static final String KEY_EXPORT_TYPE = "1";
	private static final String KEY_EXPORT_WORKOUTS = "2";
	private static final String KEY_EXPORT_SETTINGS = "3";
	private static final String KEY_EXPORT_STATISTICS = "4";

	/**
	 * Looked up in initPreferences and cleared in releasePreferences. Only storagePreference is
	 * null-checked before use, in both onPreferenceClick and releasePreferences.
	 */
	private Preference sendFilePreference;
	private Preference storagePreference;
	private Preference drivePreference;
	/**
	 * References to dialogs shown by this fragment. They are kept so that onStop can detach this
	 * fragment as listener, and they are refreshed in onStart from the FragmentManager by tag
	 * after a dialog has been recreated.
	 */
	private GetPremiumFragment getPremiumDialog;
	private ExportOptionsDialog exportOptionsDialog;
	private ShareBackupDialog shareFilesDialog;
	/**
	 * Set by onGetPremium before the purchases screen opens. The next onStart then refreshes the
	 * options menu and the activity banner to reflect a purchase made meanwhile.
	 */
	private boolean invalidateMenuOnStart;
	/**
	 * Wall-clock time of the last options-menu click, used to ignore taps that arrive within 500
	 * ms of the previous one.
	 */
	private long lastClickTime;
	/**
	 * State bundle restored in onCreate and rebuilt by saveState. It outlives the view so that
	 * onSaveInstanceState can still store values after onDestroyView.
	 */
	private Bundle savedState;

	// Export options
	private int exportType;
	/**
	 * JSON built by buildBackupContent during the last onExport. It is not written to the saved
	 * state, so after recreation it is null and onActivityResult rebuilds it from the three flags
	 * below.
	 */
	private String exportData;
	/**
	 * Parts chosen in the last successful onExport. They are saved in state so a document-picker
	 * result that arrives after the process was recreated can still rebuild the same backup.
	 */
	private boolean exportWorkouts;
	private boolean exportSettings;
	private boolean exportStatistics;

	/**
	 * Plain factory with no arguments. All export state comes from the dialogs or from the saved
	 * instance state.
	 */
	public static BackupExportFragment newInstance() {
		return new BackupExportFragment();
	}

	/**
	 * Loads the preference XML and restores the export selection from the nested bundle. With no
	 * saved state the type falls back to 0 and every flag to false; if onExport were then called
	 * with type 0, it would take the default branch and report an error.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_backup_export);

		if (savedInstanceState != null) {
			savedState = savedInstanceState.getBundle(this.getClass().getSimpleName());
		}

		exportType = savedState != null ? savedState.getInt(KEY_EXPORT_TYPE) : 0;
		exportWorkouts = savedState != null && savedState.getBoolean(KEY_EXPORT_WORKOUTS);
		exportSettings = savedState != null && savedState.getBoolean(KEY_EXPORT_SETTINGS);
		exportStatistics = savedState != null && savedState.getBoolean(KEY_EXPORT_STATISTICS);

		// Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called at all.
		setHasOptionsMenu(true);
	}

	/**
	 * Lets the PreferenceFragment build its list view, then sets the action bar and wires up the
	 * preferences. If initPreferences fails, for example because a preference key is missing from
	 * the XML, the error is logged and the view is still returned, so the screen opens with
	 * whatever wiring succeeded.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		setupActionBar();

		try {
			initPreferences();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1270", e, R.string.message_unknown_error);
		}

		return view;
	}

	/**
	 * Assumes the host is an AppCompatActivity; any other host throws ClassCastException here, and
	 * onCreateView does not catch it because this call sits outside its try block.
	 */
	private void setupActionBar() {
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		if (actionBar != null) {
			actionBar.setTitle(R.string.title_backup_export);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Premium users never see the upsell entry, so it is removed before the listeners are
	 * attached. findPreference returns null for a key that is not in the inflated XML. The
	 * following setOnPreferenceClickListener would then throw, and onCreateView would log the
	 * exception.
	 */
	private void initPreferences() {
		if (PurchaseManager.hasPremium()) {
			removePremiumPreference();
		}

		sendFilePreference = findPreference(ResourceUtils.getString(R.string.key_backup_export_file_to_send));
		sendFilePreference.setOnPreferenceClickListener(this);
		storagePreference = findPreference(ResourceUtils.getString(R.string.key_backup_export_to_storage));
		storagePreference.setOnPreferenceClickListener(this);
		drivePreference = findPreference(ResourceUtils.getString(R.string.key_backup_export_to_drive));
		drivePreference.setOnPreferenceClickListener(this);
	}

	/**
	 * Dialog fragments shown earlier survive configuration changes, but their listener does not.
	 * Looking them up by the same tags used in show() and re-attaching this fragment restores the
	 * callbacks. A tag that differs from the one used when showing means the dialog keeps running
	 * with no listener.
	 */
	@Override
	public void onStart() {
		super.onStart();

		getPremiumDialog = findFragmentByTag(getFragmentManager(), "tag_get_premium");
		if (getPremiumDialog != null) {
			getPremiumDialog.setListener(this);
		}

		exportOptionsDialog = findFragmentByTag(getFragmentManager(), "tag_export_options");
		if (exportOptionsDialog != null) {
			exportOptionsDialog.setListener(this);
		}

		shareFilesDialog = findFragmentByTag(getFragmentManager(), "tag_share_local_files");
		if (shareFilesDialog != null) {
			shareFilesDialog.setListener(this);
		}

		// Runs only on the first start after onGetPremium. It assumes the host is a
		// SettingsActivity, and the flag is cleared even when there is no activity, so the refresh
		// is attempted once.
		if (invalidateMenuOnStart) {
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
				((SettingsActivity) getActivity()).clearBannerIfPaid();
			}

			invalidateMenuOnStart = false;
		}
	}

	/**
	 * Logged on every resume, so returning from the purchases screen or from a share chooser
	 * counts as another view.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Analytics.logScreenView(getActivity(), "s_settings_backup_export");
	}

	/**
	 * Maps each preference to an export type: send file is 1, storage is 2 and the drive entry is
	 * 3. Each branch gates on premium first and shows the upsell dialog without logging the item.
	 * For example, a premium user tapping the storage entry gets type 2, and onExport later sends
	 * that to the document picker. The method always returns true, so the click is consumed even
	 * when no key matched or an exception was logged.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		try {
			String key = preference.getKey();

			if (key.equals(sendFilePreference.getKey())) {
				if (!PurchaseManager.hasPremium()) {
					showGetPremiumDialog();
					return true;
				}

				Analytics.logViewItem("c_backup_export_settings_item",
						ResourceUtils.getString(R.string.event_export_type, 1));

				showExportOptionsDialog(1);
				return true;
			}

			// Checked for null before its key is read. A null storagePreference simply lets the
			// click fall through to the drive check.
			if (storagePreference != null && key.equals(storagePreference.getKey())) {
				if (!PurchaseManager.hasPremium()) {
					showGetPremiumDialog();
					return true;
				}

				Analytics.logViewItem("c_backup_export_settings_item",
						ResourceUtils.getString(R.string.event_export_type, 2));

				showExportOptionsDialog(2);
				return true;
			}

			if (key.equals(drivePreference.getKey())) {
				if (!PurchaseManager.hasPremium()) {
					showGetPremiumDialog();
					return true;
				}

				Analytics.logViewItem("c_backup_export_settings_item",
						ResourceUtils.getString(R.string.event_export_type, 3));

				showExportOptionsDialog(3);
				return true;
			}

		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1273", e, R.string.message_unknown_error);
			return true;
		}

		return true;
	}

	/**
	 * The inflated menu holds the get-premium item that onPrepareOptionsMenu shows or hides.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_backup_export, menu);
	}

	/**
	 * Re-evaluated each time the menu is prepared, including after invalidateOptionsMenu in
	 * onStart. When premium becomes active, this hides the menu item and drops the premium
	 * preference in the same pass. If the item is missing from the menu, neither happens here.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.menu_get_premium);
			if (item != null) {
				boolean hasPremium = PurchaseManager.hasPremium();
				item.setVisible(!hasPremium);
				if (hasPremium) {
					removePremiumPreference();
				}
			}
		}
	}

	/**
	 * Safe to call repeatedly: when the preference was already removed, findPreference returns
	 * null and nothing happens. Failures are logged without a message because this runs both
	 * during setup and during menu preparation.
	 */
	private void removePremiumPreference() {
		try {
			Preference preference = findPreference(ResourceUtils.getString(R.string.key_backup_export_premium));
			if (preference != null) {
				getPreferenceScreen().removePreference(preference);
			}
		} catch (Throwable e) {
			Analytics.logException("1277", e);
		}
	}

	/**
	 * Logs how many tabatas the user has started, as a formatted string resource, before showing
	 * the upsell under the tag that onStart looks up.
	 */
	private void showGetPremiumDialog() {
		try {
			Analytics.logViewItem("c_get_premium_dialog_shown",
					ResourceUtils.getString(R.string.event_started_tabatas_count,
							AppPreferences.getStartedTabatasCountInternal()));

			createGetPremiumDialog().show(getFragmentManager(), "tag_get_premium");
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1288", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Stores the new dialog in the field so that onStop can detach it, and attaches the listener
	 * before show() so a click cannot arrive unhandled.
	 */
	private GetPremiumFragment createGetPremiumDialog() {
		getPremiumDialog = GetPremiumFragment.newInstance();
		getPremiumDialog.setListener(this);
		return getPremiumDialog;
	}

	/**
	 * Sets the refresh flag before leaving, because this fragment stops while the purchases
	 * activity is on top and onStart is the first point at which a purchase can be reflected.
	 */
	@Override
	public void onGetPremium() {
		invalidateMenuOnStart = true;
		PurchasesActivity.start(getActivity());
	}

	/**
	 * The export type passed here is the one the dialog later hands back to onExport, so the
	 * numbering here must match the switch there.
	 */
	private void showExportOptionsDialog(int exportType) {
		try {
			createExportOptionsDialog(exportType).show(getFragmentManager(), "tag_export_options");
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1300", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Like createGetPremiumDialog, it keeps the reference for onStop and sets the listener before
	 * the dialog is shown.
	 */
	private ExportOptionsDialog createExportOptionsDialog(int exportType) {
		exportOptionsDialog = ExportOptionsDialog.newInstance(exportType);
		exportOptionsDialog.setListener(this);
		return exportOptionsDialog;
	}

	/**
	 * The three show*EmbeddedMessage flags come from the local-file scan in onExport and tell the
	 * dialog which warnings to show. The export type and the selected parts are passed through so
	 * the export can continue from that dialog.
	 */
	private ShareBackupDialog createShareFilesDialog(int exportType, boolean withWorkouts, boolean withSettings,
			boolean withStatistics, boolean showImagesEmbeddedMessage, boolean showSoundsEmbeddedMessage,
			boolean showSettingsEmbeddedMessage) {
		shareFilesDialog = ShareBackupDialog.newInstance(exportType, withWorkouts, withSettings, withStatistics,
				showImagesEmbeddedMessage, showSoundsEmbeddedMessage, showSettingsEmbeddedMessage);
		shareFilesDialog.setListener(this);
		return shareFilesDialog;
	}

	/**
	 * Entry point from the options dialog. It rejects an empty selection, and also a workouts-only
	 * export when storage has no workouts. When shouldCheckLocalFiles is true it scans for content
	 * that refers to local files and, if any is found, shows the warning dialog and stops.
	 * Otherwise, or when called with false, it builds the backup, records the selection in fields
	 * and dispatches on exportType. The fields are set only after the content was built
	 * successfully.
	 */
	@Override
	public void onExport(int exportType, boolean withWorkouts, boolean withSettings, boolean withStatistics,
			boolean shouldCheckLocalFiles) {
		if (!withWorkouts && !withSettings && !withStatistics) {
			ToastUtils.show(R.string.dialog_export_none_selected);
			return;
		}

		// Workouts combined with settings or statistics are still exported when there are no
		// workouts, because the other parts give the backup content.
		if (withWorkouts && !withSettings && !withStatistics && TabataStorage.isEmpty2()) {
			ToastUtils.show(R.string.dialog_export_no_workouts);
			return;
		}

		try {
			// Checked before any dialog or picker is opened, since both need the hosting activity.
			if (getActivity() == null) {
				reportNullActivity(true, "2");
				return;
			}

			// Scans for content that the backup refers to but cannot carry over as a remote
			// address: images at non-network locations, per-workout sound values and global
			// preferences. Each flag only ever goes from false to true.
			if (shouldCheckLocalFiles) {
				boolean showImagesEmbeddedMessage = false;
				boolean showSoundsEmbeddedMessage = false;
				boolean showSettingsEmbeddedMessage = false;

				if (withWorkouts) {
					final List<Tabata> tabatas = TabataStorage.getTabatas();

					// Stops as soon as both workout-related flags are set, because further
					// workouts cannot change the result. The settings flag is computed separately
					// after the loop.
					for (Tabata tabata : tabatas) {
						if (tabata == null) {
							continue;
						}

						// Building the interval list is the expensive step, so it is skipped for
						// remaining workouts once a local image has already been found. The three
						// AppPreferences arguments are read per tabata, so they match how that
						// workout would really be expanded.
						if (!showImagesEmbeddedMessage) {
							ArrayList<Interval> intervals = WorkoutManager.buildIntervals(tabata,
									AppPreferences.isSkipLastRestBeforeRestBetweenSets(tabata),
									AppPreferences.isSkipLastSetRest(tabata),
									AppPreferences.isLegacyRestBetweenSetsFor(tabata));

							// A workout is examined only when expansion produced intervals and
							// either its per-set images or any interval image is present. A
							// workout with no images at all is never inspected further.
							if (intervals != null && !intervals.isEmpty()
									&& (tabata.hasSetImages() || TabataIntervals.hasAnyImages(intervals))) {
								// Per-set image map, keyed by set number. The number of sets
								// counts as intervalsSetsCount for sequence or custom-interval
								// workouts and as tabatasCount otherwise. Only workouts with more
								// than one set are checked, so a single-set workout's set images
								// are ignored here.
								if (tabata.setUrls != null && tabata.hasSetImages()) {
									int size = tabata.hasSequence()
											|| tabata.hasIntervals() ? tabata.intervalsSetsCount : tabata.tabatasCount;
									if (size > 1) {
										Set<Map.Entry<Integer, String>> entries = tabata.setUrls.entrySet();

										// Entries whose key is above the current set count are
										// stale and skipped. For example, with 3 sets, keys 1 to 3
										// are checked and an entry for key 5 left over from an
										// earlier edit is ignored.
										for (Map.Entry<Integer, String> entry : entries) {
											if (entry == null || entry.getKey() == null || entry.getKey() > size) {
												continue;
											}

											// A URL counts as local unless AppUtils.isNetworkUrl
											// accepts it, or unless URLUtil sees an http or https
											// scheme and Patterns.WEB_URL also matches it. A file
											// or content path therefore raises the flag, and a
											// well-formed web address does not. A null value is
											// skipped.
											String url = entry.getValue();
											if (url != null && !AppUtils.isNetworkUrl(url) &&
													!(URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches())) {
												showImagesEmbeddedMessage = true;
												break;
											}
										}
									}
								}

								// Falls back to the expanded intervals when the per-set check
								// found nothing. An interval counts when its own image or its
								// sequence set image fails the same scheme-plus-pattern test used
								// above.
								if (!showImagesEmbeddedMessage) {
									for (Interval interval : intervals) {
										if (interval != null && ((interval.hasImage() &&
												!(URLUtil.isNetworkUrl(interval.url) && Patterns.WEB_URL.matcher(interval.url).matches())) ||
												(interval.hasSequenceSetImage() && !(URLUtil.isNetworkUrl(interval.sequenceSetUrl) &&
														Patterns.WEB_URL.matcher(interval.sequenceSetUrl).matches())))) {
											showImagesEmbeddedMessage = true;
											break;
										}
									}
								}
							}
						}

						// Evaluated for every workout until one reports settings values,
						// independently of the image check.
						if (!showSoundsEmbeddedMessage) {
							showSoundsEmbeddedMessage = TabataIntervals.hasSettingsValues(tabata);
						}

						if (showImagesEmbeddedMessage && showSoundsEmbeddedMessage) {
							break;
						}
					}
				}

				// Settings are only scanned when they are part of the export. hasAnyPreference is
				// evaluated once, not per workout.
				if (withSettings) {
					showSettingsEmbeddedMessage = TabataIntervals.hasAnyPreference();
				}

				// The warning dialog receives the full selection so that it can continue the
				// export. If showing it fails, the export is retried with shouldCheckLocalFiles
				// set to false, which skips the scan and cannot recurse again.
				if (showImagesEmbeddedMessage || showSoundsEmbeddedMessage || showSettingsEmbeddedMessage) {
					try {
						createShareFilesDialog(exportType, withWorkouts, withSettings, withStatistics,
								showImagesEmbeddedMessage, showSoundsEmbeddedMessage, showSettingsEmbeddedMessage)
								.show(getFragmentManager(), "tag_share_local_files");
					} catch (Throwable e) {
						Analytics.logException("1789", e);
						onExport(exportType, withWorkouts, withSettings, withStatistics, false);
					}
					return;
				}
			}

			// Built on the calling thread before dispatch, so a large backup delays the UI here. A
			// null result aborts every route with a toast.
			exportData = buildBackupContent(withWorkouts, withSettings, withStatistics);
			if (exportData == null) {
				reportExportError("2", true);
				return;
			}

			// Stored only after a successful build. onActivityResult depends on these flags when
			// exportData has been lost to recreation.
			this.exportType = exportType;
			this.exportWorkouts = withWorkouts;
			this.exportSettings = withSettings;
			this.exportStatistics = withStatistics;

			// Types 1 and 3 write a cache file and share it, differing only in the share target.
			// Type 2 hands over to the document picker. Any other value, including the default 0
			// restored from empty state, is reported as an error.
			switch (exportType) {
				case 1:
					startExport(exportData, false);
					break;

				case 2:
					try {
						// Asks the system to let the user create a document. The result comes back
						// to onActivityResult with request code 55, which must match the check
						// there. The suggested name comes from buildBackupFileName, and the binary
						// MIME type keeps the picker from adding its own extension.
						Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("application/octet-stream");
						intent.putExtra(Intent.EXTRA_TITLE, buildBackupFileName());
						startActivityForResult(intent, 55);
					} catch (ActivityNotFoundException e) {
						Analytics.logException("1360", e);
						ToastUtils.show(R.string.message_no_apps_error, true);
					} catch (Throwable e) {
						Analytics.logExceptionWithResId("1361", e, R.string.message_unknown_error);
					}
					break;

				case 3:
					startExport(exportData, true);
					break;

				default:
					reportExportError("1", true);
					break;
			}
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1307", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Static so it can run without a fragment instance, as onActivityResult also uses it. It
	 * snapshots the current workouts, AppPreferences values and usage counters into three
	 * collections and serialises them with TabataStorage.backupToJson. Parts that are not selected
	 * are passed as empty collections rather than omitted. The initial capacities only size the
	 * collections and do not limit how many entries are stored.
	 */
	public static String buildBackupContent(boolean withWorkouts, boolean withSettings, boolean withStatistics) {
		final ArrayList<Tabata> tabatas = new ArrayList<Tabata>(withWorkouts ? TabataStorage.getCount() : 10);
		final HashMap<String, String> settings = new HashMap<String, String>(withSettings ? 203 : 16);
		final HashMap<String, String> statistics = new HashMap<String, String>(withStatistics ? 70 : 16);

		// Copies the stored list into a local list, so the list passed to serialisation is this
		// copy.
		if (withWorkouts) {
			tabatas.addAll(TabataStorage.getTabatas());
		}

		// Every value is stored as a String under the AppPreferences key constant that names it.
		// Booleans and numbers go through String.valueOf and become text such as "true" or "42".
		// Getters that already return a String are stored unchanged. A restore has to parse each
		// entry back from text.
		if (withSettings) {
			settings.put(AppPreferences.keyPrepare, AppPreferences.getPrepare());
			settings.put(AppPreferences.keyWork, AppPreferences.getWork2());
			settings.put(AppPreferences.keyWorkRepsMode, String.valueOf(AppPreferences.getWorkRepsMode()));
			settings.put(AppPreferences.keyWorkRepsCount, AppPreferences.getWorkRepsCount2());
			settings.put(AppPreferences.keyWorkRepsBpm, AppPreferences.getWorkRepsBpm2());
			settings.put(AppPreferences.keyWorkDescription, AppPreferences.getWorkDescription2());
			settings.put(AppPreferences.keyRest, AppPreferences.getRest2());
			settings.put(AppPreferences.keyRestRepsMode, String.valueOf(AppPreferences.getRestRepsMode()));
			settings.put(AppPreferences.keyRestRepsCount, AppPreferences.getRestRepsCount2());
			settings.put(AppPreferences.keyRestRepsBpm, AppPreferences.getRestRepsBpm2());
			settings.put(AppPreferences.keyRestDescription, AppPreferences.getRestDescription2());
			settings.put(AppPreferences.keyCycles, AppPreferences.getCycles2());
			settings.put(AppPreferences.keyTabatasCount, AppPreferences.getTabatasCount2());
			settings.put(AppPreferences.keyRestBetweenTabatas, AppPreferences.getRestBetweenTabatas2());
			settings.put(AppPreferences.coolDown, AppPreferences.getCoolDown2());
			settings.put(AppPreferences.useIntervalsModeByDefault,
					String.valueOf(AppPreferences.isUseIntervalsUiByDefault()));
			settings.put(AppPreferences.skipLastRestBeforeRestBetweenSets,
					String.valueOf(AppPreferences.isSkipLastRestBeforeRestBetweenSets()));
			settings.put(AppPreferences.keySkipLastRest, String.valueOf(AppPreferences.isSkipLastSetRest()));
			settings.put(AppPreferences.minutes, String.valueOf(AppPreferences.isMinutes()));
			settings.put(AppPreferences.background, String.valueOf(AppPreferences.getBackground()));
			settings.put(AppPreferences.callPauseKey, AppPreferences.getCallPause());
			settings.put(AppPreferences.keyWorkoutsListAction, AppPreferences.getWorkoutsListAction());
			settings.put(AppPreferences.workoutsListNoMainScreenAction,
					AppPreferences.getWorkoutsListNoMainScreenAction());
			settings.put(AppPreferences.shortcutAction, AppPreferences.getShortcutAction());
			settings.put(AppPreferences.embeddedFont, String.valueOf(AppPreferences.isEmbeddedFont()));
			settings.put(AppPreferences.disableHints, String.valueOf(AppPreferences.isDisableHints()));
			settings.put(AppPreferences.disableWorkoutsAnimation,
					String.valueOf(AppPreferences.isDisableWorkoutsAnimation()));
			settings.put(AppPreferences.disableSwipeToDeleteForWorkouts,
					String.valueOf(AppPreferences.isDisableSwipeToDeleteForWorkouts()));
			settings.put(AppPreferences.deleteWorkoutDialog, String.valueOf(AppPreferences.isDeleteWorkoutDialog()));
			settings.put(AppPreferences.shuffleSequenceDialog,
					String.valueOf(AppPreferences.isShuffleSequenceDialog()));
			settings.put(AppPreferences.shortcutWorkoutsListNoMainScreen,
					String.valueOf(AppPreferences.isShortcutWorkoutsListNoMainScreen()));
			settings.put(AppPreferences.restoreDefaultValuesDialog,
					String.valueOf(AppPreferences.isRestoreDefaultValuesDialog()));
			settings.put(AppPreferences.doubleBackToExit, String.valueOf(AppPreferences.isDoubleBackToExit()));
			settings.put(AppPreferences.descriptionMultiline,
					String.valueOf(AppPreferences.isDescriptionMultiline()));
			settings.put(AppPreferences.keyUseLegacyRestBetweenSetsLogic,
					String.valueOf(AppPreferences.isLegacyRestBetweenSets()));
			// Stored under the legacy skip-last-rest key, but the value comes from
			// isKeepRestBeforeCoolDown. The pairing stands as written, and an importer must read
			// this key with the same meaning.
			settings.put(AppPreferences.KEY_USE_LEGACY_SKIP_LAST_REST_LOGIC,
					String.valueOf(AppPreferences.isKeepRestBeforeCoolDown()));
			settings.put(AppPreferences.orientation, AppPreferences.getOrientation());
			settings.put(AppPreferences.keepScreenOn, AppPreferences.getKeepScreenOn());
			settings.put(AppPreferences.dimScreen, String.valueOf(AppPreferences.getDimScreen()));
			settings.put(AppPreferences.wakeUpScreen, String.valueOf(AppPreferences.getWakeUpScreen()));
			settings.put(AppPreferences.disableKeyguard, AppPreferences.getDisableKeyguard());
			settings.put(AppPreferences.dontShowIntervalName,
					String.valueOf(AppPreferences.isDontShowIntervalName()));
			settings.put(AppPreferences.dontShowIntervalNumber,
					String.valueOf(AppPreferences.isDontShowIntervalNumber()));
			settings.put(AppPreferences.disableIntervalsClick,
					String.valueOf(AppPreferences.isDisableIntervalsClick()));
			settings.put(AppPreferences.hideIntervalsList, String.valueOf(AppPreferences.isHideIntervalsList()));
			settings.put(AppPreferences.timerSize, AppPreferences.getTimerSize());
			settings.put(AppPreferences.imageSize, AppPreferences.getImageSize());

			settings.put(AppPreferences.useCondensedFont, String.valueOf(AppPreferences.isUseCondensedFont()));

			settings.put(AppPreferences.elapsedTime, String.valueOf(AppPreferences.isShowElapsedTime()));
			settings.put(AppPreferences.elapsedTotalTime, String.valueOf(AppPreferences.isElapsedTotalTime()));
			settings.put(AppPreferences.elapsedReps, String.valueOf(AppPreferences.isShowRepsElapsed()));

			settings.put(AppPreferences.topLeftButton, AppPreferences.getTopLeftButton());
			settings.put(AppPreferences.topRightButton, AppPreferences.getTopRightButton());
			settings.put(AppPreferences.bottomLeftButton, AppPreferences.getBottomLeftButton());
			settings.put(AppPreferences.bottomRightButton, AppPreferences.getBottomRightButton());
			settings.put(AppPreferences.tapOnScreenAction, AppPreferences.getTapOnScreenAction());
			settings.put(AppPreferences.longPress, String.valueOf(AppPreferences.isLongPress()));

			settings.put(AppPreferences.lockNotificationButtons,
					String.valueOf(AppPreferences.isLockNotificationButtons()));

			settings.put(AppPreferences.pauseAfterEachInterval,
					String.valueOf(AppPreferences.isPauseAfterEachInterval()));

			settings.put(AppPreferences.prevNextDelay, String.valueOf(AppPreferences.isPrevNextDelay()));
			settings.put(AppPreferences.prevNextDelayTime, AppPreferences.getPrevNextDelayTime());
			settings.put(AppPreferences.prevNextDelayIgnoreReps,
					String.valueOf(AppPreferences.isPrevNextDelayIgnoreReps()));
			settings.put(AppPreferences.prevNextDelayCountdown,
					String.valueOf(AppPreferences.isPrevNextDelayCountdown()));

			settings.put(AppPreferences.colorPrepare, String.valueOf(AppPreferences.getPrepareColor()));
			settings.put(AppPreferences.colorWork, String.valueOf(AppPreferences.getWorkColor()));
			settings.put(AppPreferences.colorRest, String.valueOf(AppPreferences.getRestColor()));
			settings.put(AppPreferences.colorRestBetweenTabatas,
					String.valueOf(AppPreferences.getRestBetweenTabatasColor()));
			settings.put(AppPreferences.colorCoolDown, String.valueOf(AppPreferences.getCoolDownColor()));
			settings.put(AppPreferences.colorFinish, String.valueOf(AppPreferences.getFinishColor()));
			settings.put(AppPreferences.coloredIntervalsList,
					String.valueOf(AppPreferences.isColoredIntervalsList()));
			settings.put(AppPreferences.highlightCurrentInterval,
					String.valueOf(AppPreferences.isHighlightCurrentInterval()));
			settings.put(AppPreferences.useBlackColor, String.valueOf(AppPreferences.isUseBlackColor()));
			settings.put(AppPreferences.coloredProgress, String.valueOf(AppPreferences.isColoredProgress()));

			settings.put(AppPreferences.cyclesForCustomIntervals,
					String.valueOf(AppPreferences.isCyclesForCustomIntervals()));
			settings.put(AppPreferences.KEY_CANCEL_TABATA_DIALOG,
					String.valueOf(AppPreferences.isCancelTabataDialog()));

			settings.put(AppPreferences.showProgressBar, String.valueOf(AppPreferences.isShowProgressBar()));
			settings.put(AppPreferences.openTimerScreenAfterFinish,
					String.valueOf(AppPreferences.isOpenTimerScreenAfterFinish()));

			settings.put(AppPreferences.keySound, String.valueOf(AppPreferences.getSound()));
			settings.put(AppPreferences.keySoundPrepare, AppPreferences.getSoundPrepare());
			settings.put(AppPreferences.keySoundWork, AppPreferences.getSoundWork());
			settings.put(AppPreferences.SOUND_REST_KEY, AppPreferences.getSoundRest());
			settings.put(AppPreferences.keySoundRestBetweenTabatas, AppPreferences.getSoundRestBetweenTabatas());
			settings.put(AppPreferences.keySoundCoolDown, AppPreferences.getSoundCoolDown());
			settings.put(AppPreferences.keySoundPrevNext, String.valueOf(AppPreferences.getSoundPrevNext()));
			settings.put(AppPreferences.keySoundFinish, AppPreferences.getSoundFinish());
			settings.put(AppPreferences.keySoundLastSecondsEach, AppPreferences.getSoundLastSecondsEach());
			settings.put(AppPreferences.keySoundLastSecondsEachTime, AppPreferences.getSoundLastSecondsEachTime());
			settings.put(AppPreferences.keySoundLastSecondsWork, AppPreferences.getSoundLastSecondsWork());
			settings.put(AppPreferences.keySoundLastSecondsWorkTime, AppPreferences.getSoundLastSecondsWorkTime());
			settings.put(AppPreferences.soundHalfwayEachKey, AppPreferences.getSoundHalfwayEach());
			settings.put(AppPreferences.soundHalfwayWorkKey, AppPreferences.getSoundHalfwayWork());
			settings.put(AppPreferences.keySoundTimeLeftEach, AppPreferences.getSoundTimeLeftEach());
			settings.put(AppPreferences.keySoundTimeLeftEachTime, AppPreferences.getSoundTimeLeftEachTime());
			settings.put(AppPreferences.keySoundTimeLeftWork, AppPreferences.getSoundTimeLeftWork());
			settings.put(AppPreferences.keySoundTimeLeftWorkTime, AppPreferences.getSoundTimeLeftWorkTime());
			settings.put(AppPreferences.keySoundTimeEveryEach, AppPreferences.getSoundTimeEveryEach());
			settings.put(AppPreferences.keySoundTimeEveryEachTime, AppPreferences.getSoundTimeEveryEachTime());
			settings.put(AppPreferences.keySoundTimeEveryWork, AppPreferences.getSoundTimeEveryWork());
			settings.put(AppPreferences.keySoundTimeEveryWorkTime, AppPreferences.getSoundTimeEveryWorkTime());
			settings.put(AppPreferences.soundRandomEach, AppPreferences.getSoundRandomEach());
			settings.put(AppPreferences.soundRandomEachTime, AppPreferences.getSoundRandomEachTime());
			settings.put(AppPreferences.soundRandomWork, AppPreferences.getSoundRandomWork());
			settings.put(AppPreferences.soundRandomWorkTime, AppPreferences.getSoundRandomWorkTime());
			settings.put(AppPreferences.soundMetronomeEach, AppPreferences.getMetronomeEach());
			settings.put(AppPreferences.soundMetronomeEachBpm, AppPreferences.getMetronomeEachBpm());
			settings.put(AppPreferences.soundMetronomeWork, AppPreferences.getSoundMetronomeWork());
			settings.put(AppPreferences.soundMetronomeWorkBpm, AppPreferences.getMetronomeWorkBpm());
			settings.put(AppPreferences.soundMetronomeFast, AppPreferences.getMetronomeFast());
			settings.put(AppPreferences.soundMetronomeVolumePercent, AppPreferences.getMetronomeVolumePercent());
			settings.put(AppPreferences.keySoundEverySecondEach, AppPreferences.getSoundEverySecondEach());
			settings.put(AppPreferences.soundEverySecondWorkKey, AppPreferences.getSoundEverySecondWork());
			settings.put(AppPreferences.keySoundPause, AppPreferences.getSoundPause());
			settings.put(AppPreferences.soundStream, AppPreferences.getSoundStream());
			settings.put(AppPreferences.soundMediaStreamPercent, AppPreferences.getMediaStreamPercent());
			settings.put(AppPreferences.soundMediaStreamPercentVoice,
					String.valueOf(AppPreferences.isMediaStreamPercentVoice()));
			settings.put(AppPreferences.soundLowerMusicVolume,
					String.valueOf(AppPreferences.isLowerMusicVolume()));
			settings.put(AppPreferences.soundLowerMusicVolumeWholeRest,
					String.valueOf(AppPreferences.isLowerMusicVolumeWholeRest()));
			settings.put(AppPreferences.soundSetMaxVolume, String.valueOf(AppPreferences.isSoundSetMaxVolume()));
			settings.put(AppPreferences.soundShowLowVolumeWarning,
					String.valueOf(AppPreferences.isShowLowVolumeWarning()));

			settings.put(AppPreferences.soundVoice, String.valueOf(AppPreferences.isVoice()));
			settings.put(AppPreferences.voiceTts, String.valueOf(AppPreferences.isVoiceTts()));
			settings.put(AppPreferences.voiceCurrentInterval,
					String.valueOf(AppPreferences.isVoiceCurrentInterval()));
			settings.put(AppPreferences.voiceCurrentIntervalNumber,
					String.valueOf(AppPreferences.isVoiceCurrentIntervalNumber()));
			settings.put(AppPreferences.keyVoiceCurrentIntervalTime,
					String.valueOf(AppPreferences.isVoiceCurrentIntervalTime()));
			settings.put(AppPreferences.keyVoiceCurrentIntervalDescription,
					String.valueOf(AppPreferences.isVoiceCurrentIntervalDescription()));
			settings.put(AppPreferences.keyVoiceCurrentIntervalDontPronounceName,
					String.valueOf(AppPreferences.isVoiceCurrentIntervalDontPronounceName()));
			settings.put(AppPreferences.voiceCurrentIntervalAnnounceOnlyIfHasDescription,
					String.valueOf(AppPreferences.isVoiceCurrentIntervalAnnounceOnlyIfHasDescription()));
			settings.put(AppPreferences.voiceCurrentIntervalWorkoutTitle,
					String.valueOf(AppPreferences.isVoiceCurrentIntervalWorkoutTitle()));
			settings.put(AppPreferences.voiceCurrentIntervalSetDescription,
					String.valueOf(AppPreferences.isVoiceCurrentIntervalSetDescription()));
			settings.put(AppPreferences.voiceCurrentSet, String.valueOf(AppPreferences.isVoiceCurrentSet()));
			settings.put(AppPreferences.voiceCurrentCycle, String.valueOf(AppPreferences.isVoiceCurrentCycle()));
			settings.put(AppPreferences.voiceLastCycle, String.valueOf(AppPreferences.isVoiceLastCycle()));
			settings.put(AppPreferences.voicePrevNext, String.valueOf(AppPreferences.isVoicePrevNext()));
			settings.put(AppPreferences.voiceFinish, String.valueOf(AppPreferences.isVoiceFinish()));
			settings.put(AppPreferences.voiceNextInterval, String.valueOf(AppPreferences.isVoiceNextInterval()));
			settings.put(AppPreferences.voiceNextIntervalNumber,
					String.valueOf(AppPreferences.isVoiceNextIntervalNumber()));
			settings.put(AppPreferences.voiceNextIntervalTime,
					String.valueOf(AppPreferences.isVoiceNextIntervalTime()));
			settings.put(AppPreferences.voiceNextIntervalDescription,
					String.valueOf(AppPreferences.isVoiceNextIntervalDescription()));
			settings.put(AppPreferences.voiceNextIntervalDontPronounceName,
					String.valueOf(AppPreferences.isVoiceNextIntervalDontPronounceName()));
			settings.put(AppPreferences.voiceNextIntervalAnnounceOnlyIfHasDescription,
					String.valueOf(AppPreferences.isVoiceNextIntervalAnnounceOnlyIfHasDescription()));
			settings.put(AppPreferences.voiceNextIntervalWorkoutTitle,
					String.valueOf(AppPreferences.isVoiceNextIntervalWorkoutTitle()));
			settings.put(AppPreferences.voiceNextIntervalSetDescription,
					String.valueOf(AppPreferences.isVoiceNextIntervalSetDescription()));
			settings.put(AppPreferences.voiceNextIntervalUpNextTime, AppPreferences.getVoiceNextIntervalUpNextTime());
			settings.put(AppPreferences.voiceNextIntervalAddNextWork,
					String.valueOf(AppPreferences.isVoiceNextIntervalAddNextWork()));
			settings.put(AppPreferences.keyVoiceLastSecondsEach,
					String.valueOf(AppPreferences.isVoiceLastSecondsEach()));
			settings.put(AppPreferences.voiceLastSecondsEachTime, AppPreferences.getVoiceLastSecondsEachTime());
			settings.put(AppPreferences.voiceLastSecondsWork,
					String.valueOf(AppPreferences.isVoiceLastSecondsWork()));
			settings.put(AppPreferences.voiceLastSecondsWorkTime, AppPreferences.getVoiceLastSecondsWorkTime());
			settings.put(AppPreferences.voiceHalfwayEach, String.valueOf(AppPreferences.isVoiceHalfwayEach()));
			settings.put(AppPreferences.voiceHalfwayWork, String.valueOf(AppPreferences.isVoiceHalfwayWork()));
			settings.put(AppPreferences.VOICE_TIME_LEFT_EACH_KEY,
					String.valueOf(AppPreferences.isVoiceTimeLeftEach()));
			settings.put(AppPreferences.VOICE_TIME_LEFT_EACH_TIME_KEY, AppPreferences.getVoiceTimeLeftEachTime());
			settings.put(AppPreferences.VOICE_TIME_LEFT_WORK_KEY, String.valueOf(AppPreferences.isVoiceTimeLeftWork()));
			settings.put(AppPreferences.VOICE_TIME_LEFT_WORK_TIME_KEY, AppPreferences.getVoiceTimeLeftWorkTime());
			settings.put(AppPreferences.voiceTimeEveryEach, String.valueOf(AppPreferences.isVoiceTimeEveryEach()));
			settings.put(AppPreferences.voiceTimeEveryEachTime, AppPreferences.getVoiceTimeEveryEachTime());
			settings.put(AppPreferences.VOICE_TIME_EVERY_WORK_KEY,
					String.valueOf(AppPreferences.isVoiceTimeEveryWork()));
			settings.put(AppPreferences.VOICE_TIME_EVERY_WORK_TIME_KEY, AppPreferences.getVoiceTimeEveryWorkTime());
			settings.put(AppPreferences.voiceEverySecondEach,
					String.valueOf(AppPreferences.isVoiceEverySecondEach()));
			settings.put(AppPreferences.voiceEverySecondWork,
					String.valueOf(AppPreferences.isVoiceEverySecondWork()));
			settings.put(AppPreferences.voiceCountRepsEach, String.valueOf(AppPreferences.getVoiceCountRepsEach()));
			// Called with a null argument, unlike the other getters in this block.
			settings.put(AppPreferences.voiceCountRepsWork,
					String.valueOf(AppPreferences.getVoiceCountRepsWork(null)));
			settings.put(AppPreferences.voicePause, String.valueOf(AppPreferences.isVoicePause()));

			settings.put(AppPreferences.vibration, String.valueOf(AppPreferences.isVibration()));
			settings.put(AppPreferences.vibrationStates, String.valueOf(AppPreferences.getVibrationStates()));
			settings.put(AppPreferences.vibrationPrevNext, String.valueOf(AppPreferences.getVibrationPrevNext()));
			settings.put(AppPreferences.vibrationFinish, String.valueOf(AppPreferences.getVibrationFinish()));
			settings.put(AppPreferences.vibrationLastSecondsEach,
					String.valueOf(AppPreferences.getVibrationLastSecondsEach()));
			settings.put(AppPreferences.vibrationLastSecondsEachTime,
					AppPreferences.getVibrationLastSecondsEachTime());
			settings.put(AppPreferences.vibrationLastSecondsWork,
					String.valueOf(AppPreferences.getVibrationLastSecondsWork()));
			settings.put(AppPreferences.vibrationLastSecondsWorkTime,
					AppPreferences.getVibrationLastSecondsWorkTime());
			settings.put(AppPreferences.vibrationHalfwayEach,
					String.valueOf(AppPreferences.getVibrationHalfwayEach()));
			settings.put(AppPreferences.vibrationHalfwayWork,
					String.valueOf(AppPreferences.getVibrationHalfwayWork()));
			settings.put(AppPreferences.keyVibrationTimeLeftEach,
					String.valueOf(AppPreferences.getVibrationTimeLeftEach()));
			settings.put(AppPreferences.keyVibrationTimeLeftEachTime, AppPreferences.getVibrationTimeLeftEachTime());
			settings.put(AppPreferences.vibrationTimeLeftWork,
					String.valueOf(AppPreferences.getVibrationTimeLeftWork()));
			settings.put(AppPreferences.vibrationTimeLeftWorkTime, AppPreferences.getVibrationTimeLeftWorkTime());
			settings.put(AppPreferences.keyVibrationTimeEveryEach,
					String.valueOf(AppPreferences.isVibrationTimeEveryEach()));
			settings.put(AppPreferences.keyVibrationTimeEveryEachTime,
					AppPreferences.getVibrationTimeEveryEachTime());
			settings.put(AppPreferences.keyVibrationTimeEveryWork,
					String.valueOf(AppPreferences.getVibrationTimeEveryWork()));
			settings.put(AppPreferences.keyVibrationTimeEveryWorkTime,
					AppPreferences.getVibrationTimeEveryWorkTime());
			settings.put(AppPreferences.vibrationEverySecondEach,
					String.valueOf(AppPreferences.getVibrationEverySecondEach()));
			settings.put(AppPreferences.vibrationEverySecondWork,
					String.valueOf(AppPreferences.getVibrationEverySecondWork()));
			settings.put(AppPreferences.vibrationPause, String.valueOf(AppPreferences.getVibrationPause()));

			settings.put(AppPreferences.music, String.valueOf(AppPreferences.getMusic()));
			settings.put(AppPreferences.musicPrepare, AppPreferences.getMusicPrepare());
			settings.put(AppPreferences.musicWork, AppPreferences.getMusicWork());
			settings.put(AppPreferences.musicRest, AppPreferences.getMusicRest());
			settings.put(AppPreferences.musicRestBetweenTabatas, AppPreferences.getMusicRestBetweenTabatas());
			settings.put(AppPreferences.musicCoolDown, AppPreferences.getMusicCoolDown());

			settings.put(AppPreferences.androidWear, String.valueOf(AppPreferences.isAndroidWearEnabled()));
			// The four Wear setup keys take their values from the generic getVibrationFirst to
			// getVibrationFourth getters, in that order: prepare, work, rest, finish.
			settings.put(AppPreferences.setupAndroidWearPrepare, AppPreferences.getVibrationFirst());
			settings.put(AppPreferences.setupAndroidWearWork, AppPreferences.getVibrationSecond());
			settings.put(AppPreferences.setupAndroidWearRest, AppPreferences.getVibrationThird());
			settings.put(AppPreferences.setupAndroidWearFinish, AppPreferences.getVibrationFourth());
			settings.put(AppPreferences.setupAndroidWearDoNotVibrateKey,
					String.valueOf(AppPreferences.isWearDoNotVibrate()));
			settings.put(AppPreferences.setupAndroidWearEverySecond,
					String.valueOf(AppPreferences.isSetupAndroidWearEverySecond()));
			settings.put(AppPreferences.setupAndroidWearInlineAction,
					AppPreferences.getSetupAndroidWearInlineAction());
			settings.put(AppPreferences.setupAndroidWearMaxPriority,
					String.valueOf(AppPreferences.isWearMaxPriority()));

			settings.put(AppPreferences.googleFitNameKey, AppPreferences.getGoogleFitName());
			settings.put(AppPreferences.googleFitActivityKey, AppPreferences.getGoogleFitActivity());

			// Unlike the entries above, these two keys are string literals rather than
			// AppPreferences constants, so any reader of the backup must use the same literals.
			settings.put("small_cards", String.valueOf(AppPreferences.isSmallCards()));
			settings.put("toolbar_filters_shown", String.valueOf(AppPreferences.isToolbarFiltersShown()));
		}

		// Usage counters, one-time dialog flags and tooltip flags, all under literal keys and
		// stored as text. They are exported only when statistics are selected, so restoring
		// without them leaves those counters and flags as they are on the target device.
		if (withStatistics) {
			statistics.put("started_tabatas_count",
					String.valueOf(AppPreferences.getStartedTabatasCount()));
			statistics.put("total_cycles_count", String.valueOf(AppPreferences.getTotalCyclesCount()));
			statistics.put("total_tabatas_time_in_seconds",
					String.valueOf(AppPreferences.getTotalTabatasTimeInSeconds()));
			statistics.put("total_working_time_in_seconds",
					String.valueOf(AppPreferences.getTotalWorkingTimeInSeconds()));
			statistics.put("total_intervals_count",
					String.valueOf(AppPreferences.getTotalIntervalsCount()));
			statistics.put("total_intervals_count_in_reps_mode",
					String.valueOf(AppPreferences.getTotalIntervalsCountInRepsMode()));
			statistics.put("total_reps_count", String.valueOf(AppPreferences.getTotalRepsCount()));

			statistics.put("rate_app_clicked", String.valueOf(AppPreferences.getRateAppClicked()));

			statistics.put("get_premium_dialog_shown", String.valueOf(AppPreferences.getGetPremiumDialogShown()));

			statistics.put("need_to_add_demo_tabata", String.valueOf(AppPreferences.isNeedToAddDemoTabata()));
			statistics.put("need_to_show_discard_all_tabata_settings_dialog",
					String.valueOf(AppPreferences.getNeedToShowDiscardAllTabataSettingsDialog()));
			statistics.put("need_to_show_remove_custom_sound_dialog",
					String.valueOf(AppPreferences.isNeedToShowRemoveCustomSoundDialog()));
			statistics.put("need_to_show_remove_all_custom_sounds_dialog",
					String.valueOf(AppPreferences.isNeedToShowRemoveAllCustomSoundsDialog()));
			statistics.put("need_to_show_settings_button_in_custom_sounds_permission_dialog",
					String.valueOf(AppPreferences.isNeedToShowSettingsButtonInCustomSoundsPermissionDialog()));
			statistics.put("need_to_show_cycles_for_custom_intervals_dialog",
					String.valueOf(AppPreferences.getNeedToShowCyclesForCustomIntervalsDialog()));
			statistics.put("need_to_show_dismiss_keyguard_dialog",
					String.valueOf(AppPreferences.getNeedToShowDismissKeyguardDialog()));
			statistics.put("need_to_show_dismiss_keyguard_useless_combination_dialog",
					String.valueOf(AppPreferences.getNeedToShowDismissKeyguardUselessCombinationDialog()));
			statistics.put("need_to_show_disable_background_service",
					String.valueOf(AppPreferences.getNeedToShowDisableBackgroundService()));
			statistics.put("need_to_show_edit_workout_help_dialog",
					String.valueOf(AppPreferences.getNeedToShowEditWorkoutHelpDialog()));
			statistics.put("need_to_show_enable_minutes_option_dialog",
					String.valueOf(AppPreferences.getNeedToShowEnableMinutesOptionDialog()));
			statistics.put("enable_minutes_option_dialog_shown",
					String.valueOf(AppPreferences.getEnableMinutesOptionDialogShown()));
			statistics.put("need_to_show_create_workouts_list_shortcut_dialog",
					String.valueOf(AppPreferences.getNeedToShowCreateWorkoutsListShortcutDialog()));
			statistics.put("create_workouts_list_shortcut_dialog_shown",
					String.valueOf(AppPreferences.getCreateWorkoutsListShortcutDialogShown()));
			statistics.put("need_to_show_sound_settings_dialog",
					String.valueOf(AppPreferences.getNeedToShowSoundSettingsDialog()));
			statistics.put("sound_settings_dialog_shown",
					String.valueOf(AppPreferences.getSoundSettingsDialogShown()));
			statistics.put("need_to_show_skip_last_rest_option_dialog",
					String.valueOf(AppPreferences.getNeedToShowSkipLastRestOptionDialog()));
			statistics.put("skip_last_rest_option_dialog_shown",
					String.valueOf(AppPreferences.getSkipLastRestOptionDialogShown()));
			statistics.put("need_to_show_customize_intervals_dialog",
					String.valueOf(AppPreferences.getNeedToShowCustomizeIntervalsDialog()));
			statistics.put("edit_button_pressed", String.valueOf(AppPreferences.getEditButtonPressed()));
			statistics.put("customize_intervals_button_pressed",
					String.valueOf(AppPreferences.getCustomizeIntervalsButtonPressed()));
			statistics.put("customize_intervals_dialog_shown",
					String.valueOf(AppPreferences.getCustomizeIntervalsDialogShown()));
			statistics.put("need_to_show_create_sequences_dialog",
					String.valueOf(AppPreferences.getNeedToShowCreateSequencesDialog()));
			statistics.put("create_sequences_dialog_shown",
					String.valueOf(AppPreferences.getCreateSequencesDialogShown()));
			statistics.put("sequence_2_workouts_message_shown_count",
					String.valueOf(AppPreferences.getSequence2WorkoutsMessageShownCount()));
			statistics.put("add_to_sequence_message_shown_count",
					String.valueOf(AppPreferences.getAddToSequenceMessageShownCount()));
			statistics.put("swipe_interval_to_delete_message_shown_count",
					String.valueOf(AppPreferences.getSwipeIntervalToDeleteMessageShownCount()));
			statistics.put("reps_mode_click_next_message_shown_count",
					String.valueOf(AppPreferences.getRepsModeClickNextMessageShownCount()));
			statistics.put("intervals_list_disable_click_message_shown_count",
					String.valueOf(AppPreferences.getIntervalsListDisableClickMessageShownCount()));
			statistics.put("need_to_show_set_shortcut_action_dialog",
					String.valueOf(AppPreferences.getNeedToShowSetShortcutActionDialog()));
			statistics.put("sets_count_button_pressed",
					String.valueOf(AppPreferences.isSetsCountButtonPressed()));
			statistics.put("show_list_of_intervals_button_pressed",
					String.valueOf(AppPreferences.isShowListOfIntervalsButtonPressed()));
			statistics.put("workouts_list_button_pressed",
					String.valueOf(AppPreferences.isWorkoutsListButtonPressed()));
			statistics.put("other_settings_pressed",
					String.valueOf(AppPreferences.isOtherSettingsPressed()));
			statistics.put("use_legacy_demo_tabata_logic",
					String.valueOf(AppPreferences.isUseLegacyDemoTabataLogic()));
			statistics.put("use_legacy_no_main_screen_action_logic",
					String.valueOf(AppPreferences.isUseLegacyNoMainScreenActionLogic()));

			statistics.put("tooltip_start_workout",
					String.valueOf(AppPreferences.isTooltipStartWorkout()));
			statistics.put("tooltip_edit_workout",
					String.valueOf(AppPreferences.isTooltipEditWorkout()));
			statistics.put("tooltip_reps_mode",
					String.valueOf(AppPreferences.isTooltipRepsMode()));
			statistics.put("tooltip_reps_bpm",
					String.valueOf(AppPreferences.isTooltipRepsBpm()));
			statistics.put("tooltip_description",
					String.valueOf(AppPreferences.isTooltipDescription()));
			statistics.put("tooltip_customize_intervals",
					String.valueOf(AppPreferences.isTooltipCustomizeIntervals()));
			statistics.put("tooltip_title",
					String.valueOf(AppPreferences.isTooltipTitle()));
			statistics.put("tooltip_done",
					String.valueOf(AppPreferences.isTooltipDone()));
			statistics.put("tooltip_done_sequence",
					String.valueOf(AppPreferences.isTooltipDoneSequence()));
			statistics.put("tooltip_sets_count_setup_screen",
					String.valueOf(AppPreferences.isTooltipSetsCountSetupScreen()));
			statistics.put("tooltip_sets_count_customize_screen",
					String.valueOf(AppPreferences.isTooltipSetsCountCustomizeScreen()));
			statistics.put("tooltip_sets_count_sequence_screen",
					String.valueOf(AppPreferences.isTooltipSetsCountSequenceScreen()));
			statistics.put("tooltip_add_first_workout",
					String.valueOf(AppPreferences.isTooltipAddFirstWorkout()));
			statistics.put("tooltip_restore_default_values",
					String.valueOf(AppPreferences.isTooltipRestoreDefaultValues()));
			statistics.put("tooltip_color",
					String.valueOf(AppPreferences.isTooltipColor()));
			statistics.put("tooltip_cycles",
					String.valueOf(AppPreferences.isTooltipCycles()));
			statistics.put("tooltip_show_list_of_intervals_setup_screen",
					String.valueOf(AppPreferences.isTooltipShowListOfIntervalsSetupScreen()));
			statistics.put("tooltip_show_list_of_intervals_edit_screen",
					String.valueOf(AppPreferences.isTooltipShowListOfIntervalsEditScreen()));
			statistics.put("tooltip_show_list_of_intervals_customize_screen",
					String.valueOf(AppPreferences.isTooltipShowListOfIntervalsCustomizeScreen()));
			statistics.put("tooltip_show_list_of_intervals_sequence_screen",
					String.valueOf(AppPreferences.isTooltipShowListOfIntervalsSequenceScreen()));
			statistics.put("tooltip_show_list_of_intervals_set_description",
					String.valueOf(AppPreferences.isTooltipShowListOfIntervalsSetDescription()));
			statistics.put("tooltip_show_list_of_intervals_click",
					String.valueOf(AppPreferences.isTooltipShowListOfIntervalsClick()));
			statistics.put("tooltip_workouts_list",
					String.valueOf(AppPreferences.isTooltipWorkoutsList()));
			statistics.put("help_set_tempo",
					String.valueOf(AppPreferences.isHelpSetTempo()));
			statistics.put("help_tempo_voice",
					String.valueOf(AppPreferences.isHelpTempoVoice()));
		}

		// The result may be null, which both callers treat as an export error.
		return TabataStorage.backupToJson(tabatas, settings, statistics);
	}

	/**
	 * Builds a name of the form TabataTimer_<yyyy-MM-dd>_<device>.backup from the current time.
	 * Locale.US keeps the digits and the date format independent of the user's language. Any
	 * failure falls back to an empty string. The writers then try createFallbackFileName and
	 * createMinimalFileName if the resulting file cannot be created.
	 */
	public static String buildBackupFileName() {
		try {
			return String.format(Locale.US, "TabataTimer_%1$s_%2$s.backup",
					new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis()), getDeviceName());
		} catch (Throwable e) {
			Analytics.logException("1413", e);
			return "";
		}
	}

	/**
	 * Same pattern with the device part left empty, giving TabataTimer_<date>_.backup. It is used
	 * when the name with the device part could not be created on disk.
	 */
	public static String createFallbackFileName() {
		try {
			return String.format(Locale.US, "TabataTimer_%1$s_%2$s.backup",
					new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis()), "");
		} catch (Throwable e) {
			Analytics.logException("1455", e);
			return "";
		}
	}

	/**
	 * Both parts empty, giving TabataTimer__.backup. This is the last name tried, and it depends
	 * on nothing but the fixed pattern.
	 */
	public static String createMinimalFileName() {
		try {
			return String.format(Locale.US, "TabataTimer_%1$s_%2$s.backup", "", "");
		} catch (Throwable e) {
			Analytics.logException("1456", e);
			return "";
		}
	}

	/**
	 * Avoids repeating the manufacturer when the model already starts with it. For example,
	 * manufacturer "Maker" with model "Maker M1" yields "Maker M1", while model "M1" yields
	 * "Maker_M1". The comparison is case-sensitive, so "maker m1" would still be prefixed.
	 */
	private static String getDeviceName() {
		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;

			if (model.startsWith(manufacturer)) {
				return model;
			}

			return manufacturer + "_" + model;
		} catch (Throwable e) {
			Analytics.logException("1354", e);
			return "";
		}
	}

	/**
	 * Checks storage availability on the calling thread so the toast can be shown directly. The
	 * file write and everything after it run on a new plain thread, and the results are posted
	 * back to the UI thread by writeBackupToCache.
	 */
	private void startExport(final String data, final boolean forDriveBackup) {
		try {
			if (!IoUtils.isStorageAvailable()) {
				reportExportError("3", false);
				ToastUtils.show(R.string.message_storage_error);
				return;
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					writeBackupToCache(data, forDriveBackup);
				}
			}).start();
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1399", e, R.string.message_unknown_error);
		}
	}

	/**
	 * Runs on the worker thread started by startExport. Every user-visible outcome is posted to
	 * the UI thread with AppUtils.runOnUiThread, because toasts and the share chooser cannot be
	 * shown from the worker. It uses the app's external cache directory, which the FileProvider
	 * URI in shareBackupFile then exposes to the receiving app.
	 */
	private void writeBackupToCache(final String data, final boolean forDriveBackup) {
		try {
			File file = null;
			File dir = AppUtils.getContext().getExternalCacheDir();

			if (dir == null) {
				AppUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showNoCacheDirError();
					}
				});
				return;
			}

			// A missing directory is created. If it neither exists nor can be created, the export
			// stops with a storage error.
			if (!dir.exists() && !dir.mkdirs()) {
				AppUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMkdirsError();
					}
				});
				return;
			}

			// Remove previously exported files from the cache directory
			File[] files = dir.listFiles();
			// Only top-level files with the three export extensions are deleted. Subdirectories
			// and other cache files stay. This also means a same-day backup name is normally free
			// again, so createNewFile below can succeed.
			if (files != null && files.length > 0) {
				for (File fileTmp : files) {
					if (fileTmp == null || fileTmp.isDirectory()) {
						continue;
					}

					String fileName = fileTmp.getName();
					if (fileName != null && (fileName.endsWith(".backup") || fileName.endsWith(".workout") ||
							fileName.endsWith(".sequence"))) {
						fileTmp.delete();
					}
				}
			}

			// createNewFile returns false when the file already exists. That case is reported as a
			// create error and does not trigger the fallback names, which are tried only when an
			// exception is thrown.
			boolean fileCreated = true;
			String fileName = buildBackupFileName();
			file = new File(dir, fileName);

			// Up to three names are tried, from most to least descriptive. Characters in the
			// device name that the file system rejects make the first attempt throw, and the
			// date-only and minimal names remove that dependency. If the third attempt also
			// throws, the outer catch logs it as an unknown error.
			try {
				fileCreated = file.createNewFile();
			} catch (Throwable e) {
				try {
					Analytics.logException("1452." + file.getPath(), e);

					fileName = createFallbackFileName();
					file = new File(dir, fileName);
					fileCreated = file.createNewFile();
				} catch (Throwable e2) {
					Analytics.logException("1453." + file.getPath(), e2);

					fileName = createMinimalFileName();
					file = new File(dir, fileName);
					fileCreated = file.createNewFile();
				}
			}

			if (!fileCreated) {
				AppUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showCreateFileError();
					}
				});
				return;
			}

			// Written only after the file exists. A failure here jumps to the outer catch, and no
			// share happens.
			IoUtils.writeToFile(data, file);

			// Copied into a final local because the anonymous Runnable can only capture
			// effectively final variables, and file was reassigned above.
			final File _file = file;
			AppUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					shareBackupFile(forDriveBackup, _file);
				}
			});
		} catch (final Throwable e) {
			// The throwable is posted to the UI thread so it is logged together with the generic
			// error message resource.
			AppUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					logUnknownError(e);
				}
			});
		}
	}

	/**
	 * Static helpers posted from the worker thread. Each reports a distinct code string so the
	 * failing step can be told apart in Analytics, and each then shows the storage error toast.
	 */
	private static void showNoCacheDirError() {
		reportExportError("4", false);
		ToastUtils.show(R.string.message_storage_error);
	}

	private static void showMkdirsError() {
		reportExportError("5", false);
		ToastUtils.show(R.string.message_storage_error);
	}

	private static void showCreateFileError() {
		reportExportError("6", false);
		ToastUtils.show(R.string.message_storage_error);
	}

	/**
	 * Runs on the UI thread after the cache file was written. The file is exposed through
	 * FileProvider with the given authority, which has to match a provider declared for the app,
	 * and read permission is granted on the intent. The drive route restricts the share intent to
	 * one package and reuses the subject as its text. The other route adds a message with app
	 * links and a chooser title.
	 */
	private void shareBackupFile(final boolean forDriveBackup, File file) {
		try {
			if (getActivity() != null) {
				if (forDriveBackup) {
					ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
							.from(getActivity())
							.setType("application/octet-stream")
							.setSubject(ResourceUtils.getString(R.string.share_backup_subject))
							.setText((CharSequence) ResourceUtils.getString(R.string.share_backup_subject))
							.setStream(FileProvider.getUriForFile(AppUtils.getContext(),
									"com.example.tabatatimer.fileprovider", file));

					// The package restriction and the flag are applied to the intent returned by
					// the builder, before startChooser is called.
					Intent intent = builder.getIntent();
					intent.setPackage("com.google.android.apps.docs");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					builder.startChooser();
				} else {
					ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
							.from(getActivity())
							.setType("application/octet-stream")
							.setSubject(ResourceUtils.getString(R.string.share_backup_subject))
							.setText((CharSequence) ResourceUtils.getString(R.string.share_backup_message,
									ResourceUtils.getString(R.string.share_app_link, AppUtils.getPackageName()),
									ResourceUtils.getString(R.string.ios_app_link)))
							.setChooserTitle((CharSequence) ResourceUtils.getString(R.string.send_via_gmail))
							.setStream(FileProvider.getUriForFile(AppUtils.getContext(),
									"com.example.tabatatimer.fileprovider", file));

					builder.getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					builder.startChooser();
				}
			} else {
				// The fragment is no longer attached when the background write finishes. The error
				// is logged without a toast.
				reportExportError("15", false);
			}
		} catch (ActivityNotFoundException e) {
			Analytics.logException("1305." + forDriveBackup, e);
			ToastUtils.show(R.string.message_no_apps_error, true);
		} catch (Throwable e) {
			Analytics.logExceptionWithResId("1306." + forDriveBackup, e, R.string.message_unknown_error);
		}
	}

	/**
	 * Static so the worker thread's error Runnable does not need fragment state to log.
	 */
	private static void logUnknownError(Throwable e) {
		Analytics.logExceptionWithResId("1398", e, R.string.message_unknown_error);
	}

	/**
	 * Handles only request code 55 from the type 2 route, and only when the user confirmed a
	 * location. A cancelled picker returns a result other than RESULT_OK and is ignored silently.
	 * After recreation exportData is null, so the content is rebuilt from the restored flags. If
	 * all flags are false the selection was lost and the export is reported as failed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 55 &&
				resultCode == Activity.RESULT_OK && data != null) {
			try {
				final Uri uri = data.getData();
				if (uri != null) {
					if (getActivity() == null) {
						reportNullActivity(true, "3");
						return;
					}

					// Rebuilt from the current stored data, so a backup produced after recreation
					// reflects the data at this moment, not at the time of the original onExport.
					if (exportData == null) {
						if (exportWorkouts || exportSettings || exportStatistics) {
							exportData = buildBackupContent(exportWorkouts, exportSettings, exportStatistics);
						} else {
							reportExportError("18", true);
							return;
						}
					}

					if (exportData == null) {
						reportExportError("8", true);
						return;
					}

					// Captured in a final local so the worker thread writes exactly this string
					// even if exportData changes meanwhile.
					final String tmpData = exportData;

					new Thread(new Runnable() {
						@Override
						public void run() {
							writeBackupToUri(uri, tmpData);
						}
					}).start();
				} else {
					// The picker reported success but returned no Uri.
					reportExportError("11", true);
				}
			} catch (Throwable e) {
				Analytics.logExceptionWithResId("1414", e, R.string.message_unknown_error);
			}
		}
	}

	/**
	 * Runs on a worker thread. It opens the picked document for writing through the
	 * ContentResolver and writes the JSON bytes in the platform default charset, which is UTF-8 on
	 * Android. The result is posted to the UI thread. Both the stream and the descriptor are
	 * closed in finally, whichever branch ran.
	 */
	private void writeBackupToUri(final Uri uri, final String data) {
		FileOutputStream fileOutputStream = null;
		ParcelFileDescriptor pfd = null;

		try {
			if (getActivity() != null) {
				pfd = getActivity().getContentResolver().openFileDescriptor(uri, "w");
				// openFileDescriptor may return null, and the export is then reported as failed
				// instead of writing.
				if (pfd != null) {
					fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
					fileOutputStream.write(data.getBytes());
					fileOutputStream.flush();

					AppUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showExportSuccess();
						}
					});
				} else {
					AppUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showExportFailed();
						}
					});
				}
			} else {
				// Reached when the fragment detached between the picker result and this thread
				// running. The error is reported without a toast, so nothing touches the UI from
				// this thread.
				reportExportError("16", false);
			}
		} catch (final Throwable e) {
			AppUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleWriteError(e);
				}
			});
		} finally {
			IoUtils.closeQuietly(fileOutputStream);
			IoUtils.closeQuietly(pfd);
		}
	}

	/**
	 * Static so the Runnables posted from the worker thread do not depend on the fragment still
	 * being attached.
	 */
	private static void showExportSuccess() {
		ToastUtils.show(R.string.export_success);
	}

	private static void showExportFailed() {
		reportExportError("9", true);
	}

	private static void handleWriteError(Throwable e) {
		Analytics.logException("1355", e);
		reportExportError("10", true);
	}

	/**
	 * Detaches this fragment from every dialog it may have shown, so a click in a dialog that
	 * outlives this fragment does not call into a stopped one. onStart re-attaches them. The order
	 * before super.onStop is not required by anything shown here.
	 */
	@Override
	public void onStop() {
		if (getPremiumDialog != null) {
			getPremiumDialog.setListener(null);
		}
		if (exportOptionsDialog != null) {
			exportOptionsDialog.setListener(null);
		}
		if (shareFilesDialog != null) {
			shareFilesDialog.setListener(null);
		}

		super.onStop();
	}

	/**
	 * Generic lookup that casts to whatever type the caller assigns to. A fragment of another type
	 * under the same tag causes a ClassCastException at the call site, which onStart does not
	 * catch.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T findFragmentByTag(FragmentManager manager, String tag) {
		return (T) manager.findFragmentByTag(tag);
	}

	/**
	 * Debounces menu clicks. A click less than 500 ms after the previous one is ignored and
	 * reported, and it still moves lastClickTime, so a burst of taps keeps being ignored. For
	 * example, clicks at 1000, 1300 and 1900 ms: 1300 is ignored because 1000 > 800, and 1900 is
	 * handled because 1300 is not greater than 1400.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		long currentTime = System.currentTimeMillis();
		if (lastClickTime > currentTime - 500L) {
			lastClickTime = currentTime;
			reportDoubleClick("1");
			return true;
		}
		lastClickTime = currentTime;

		switch (item.getItemId()) {
			// Up in the action bar behaves like the back key. Without an activity, the error is
			// reported with a toast.
			case android.R.id.home:
				if (getActivity() != null) {
					getActivity().onBackPressed();
				} else {
					reportNullActivity(true, "1");
				}
				return true;

			// Logs the started-tabatas count and then follows the same path as the upsell dialog's
			// purchase button, including the menu refresh on the next onStart.
			case R.id.menu_get_premium:
				Analytics.logViewItem("c_get_premium_menu",
						ResourceUtils.getString(R.string.event_started_tabatas_count,
								AppPreferences.getStartedTabatasCountInternal()));

				onGetPremium();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The export selection is nested under the class's simple name, which onCreate reads back.
	 * When the view is already gone, saveState leaves the bundle unchanged, so the values stored
	 * in onDestroyView are written instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			saveState();
			outState.putBundle(this.getClass().getSimpleName(), savedState);
		} catch (Throwable e) {
			Analytics.logException("1356", e);
		}
	}

	/**
	 * Rebuilds the bundle only while a view exists. The capacity of 4 matches the four entries put
	 * into it. exportData is left out, so onActivityResult has to rebuild it from these flags.
	 */
	private void saveState() {
		View view = getView();
		if (view != null) {
			try {
				savedState = new Bundle(4);
				savedState.putInt(KEY_EXPORT_TYPE, exportType);
				savedState.putBoolean(KEY_EXPORT_WORKOUTS, exportWorkouts);
				savedState.putBoolean(KEY_EXPORT_SETTINGS, exportSettings);
				savedState.putBoolean(KEY_EXPORT_STATISTICS, exportStatistics);
			} catch (Throwable e) {
				Analytics.logException("1357", e);
			}
		}
	}

	/**
	 * Saves before the view is destroyed. A fragment on the back stack can lose its view and still
	 * be asked for its state later, and saveState skips its work once getView returns null.
	 */
	@Override
	public void onDestroyView() {
		saveState();

		super.onDestroyView();

		releasePreferences();
	}

	/**
	 * Clears the preference listeners so the preference objects no longer hold this fragment. If
	 * sendFilePreference or drivePreference was never found, the NullPointerException is caught
	 * and logged, and any listeners not yet cleared stay in place.
	 */
	private void releasePreferences() {
		try {
			sendFilePreference.setOnPreferenceClickListener(null);
			sendFilePreference = null;

			if (storagePreference != null) {
				storagePreference.setOnPreferenceClickListener(null);
				storagePreference = null;
			}

			drivePreference.setOnPreferenceClickListener(null);
			drivePreference = null;
		} catch (Throwable e) {
			Analytics.logException("1276", e);
		}
	}

	/**
	 * Logs locally and to Analytics with the calling site's code in the message, and optionally
	 * shows the generic error toast. It shows a toast, so callers that pass true must be on the UI
	 * thread.
	 */
	private void reportNullActivity(boolean showMessage, String code) {
		String message = "activity == null in method " + code;

		Logger.d(message);
		Analytics.logException("1272", new Exception(message));

		if (showMessage) {
			ToastUtils.show(R.string.message_unknown_error);
		}
	}

	/**
	 * Static so it can be called from the static helpers and from worker-thread paths.
	 * Worker-thread callers pass showMessage false so no toast is created off the UI thread.
	 */
	private static void reportExportError(String code, boolean showMessage) {
		String message = "export error in method " + code;

		Logger.d(message);
		Analytics.logException("1302", new Exception(message));

		if (showMessage) {
			ToastUtils.show(R.string.message_unknown_error);
		}
	}

	/**
	 * Only logs, with no toast. Repeated fast taps are expected now and then, and the message
	 * itself says this is not an error unless it happens often.
	 */
	private void reportDoubleClick(String code) {
		String message = "not an error if happens rarely, fast double click in method " + code;

		Logger.d(message);
		Analytics.logException("1485", new Exception(message));
	}
}
