/*
 * Lets the user pick an image by typing a URL, tapping a suggestion, or importing a file through
 * the system content picker, and shows a Glide preview of it. On OK it passes the chosen value to
 * the parent fragment, using a method chosen by the parent's type. One int field, state, drives
 * the widgets: applyState checks the input, switches the controls and starts loadImage. The Glide
 * listener then moves the dialog to STATE_DONE on success or back to STATE_INITIAL on failure. A
 * file import runs in a FileLoadTask with the orientation locked, and its file name then feeds the
 * same loading path.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.ui.adapter.ImageSuggestionsAdapter;
import com.lordaria.tabatatimer.ui.fragment.CustomizeIntervalsFragment;
import com.lordaria.tabatatimer.ui.fragment.EditTabataFragment;
import com.lordaria.tabatatimer.ui.fragment.SetupFragment;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.App;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.FileLoadTask;
import com.lordaria.tabatatimer.util.GlideRequests;
import com.lordaria.tabatatimer.util.SafeImageViewTarget;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;
import com.lordaria.tabatatimer.util.core.decoration.SpacingItemDecoration;

import java.io.File;
import java.util.ArrayList;

/**
 * Receives suggestion taps from ImageSuggestionsAdapter and import results from FileLoadTask,
 * besides its own view clicks bound through ButterKnife.
 */
public class ImageDialog extends DialogFragment implements ImageSuggestionsAdapter.OnItemClickListener, FileLoadTask.FileLoadCallback {
    /**
     * STATE_NONE holds only until the first applyState. STATE_DOWNLOADING and STATE_LOADING_IMAGE
     * both start a load; the second hides the placeholder and leaves the input controls as they
     * were.
     */
    private static final int STATE_NONE = -1;
    private static final int STATE_INITIAL = 0;
    private static final int STATE_DOWNLOADING = 1;
    private static final int STATE_LOADING_IMAGE = 2;
    private static final int STATE_IMPORTING_FROM_FILE = 3;
    private static final int STATE_DONE = 4;

    /**
     * The newInstance variants fill different subsets of these keys. The getters below fall back
     * to defaults for missing keys: index -1, set number -1, title 0, not ignored, null URL and an
     * empty suggestion list.
     */
    private static final String ARG_TITLE_RES_ID = "1";
    private static final String ARG_SET_NUMBER = "2";
    private static final String ARG_IS_IMAGE_IGNORED = "3";
    private static final String ARG_INDEX = "4";
    private static final String ARG_URL = "5";
    private static final String ARG_SUGGESTIONS = "6";

    /**
     * Keys under which onSaveInstanceState stores the typed text and the current state for
     * onCreateDialog to restore.
     */
    private static final String INSTANCE_STATE_URL = "7";
    private static final String INSTANCE_STATE_STATE = "8";

    /**
     * Read once per class load. It sets both the counter threshold in updateSymbolsCount (20 below
     * the maximum) and the cursor cap in moveCursorToEnd.
     */
    private static final int maxUrlLength = ResourceUtils.getInteger(R.integer.max_interval_url_length);

    private ImageSuggestionsAdapter suggestionsAdapter;
    private int state = STATE_NONE;
    /**
     * True while symbolsCount shows the length counter, so updateSymbolsCount knows to put the
     * formats hint back once the text drops below the threshold.
     */
    private boolean symbolsCountShown;
    private boolean ignoreImage;
    /**
     * Both stay -1 until updateImageSize measures a plausible placeholder size; loadImage passes
     * them to override() only when both are positive.
     */
    private int previewWidth = -1;
    private int previewHeight = -1;
    /**
     * Shared by the three click handlers, so a click within 500 ms of any earlier click on any of
     * them is dropped. The time is updated even for a dropped click, so steady tapping keeps being
     * dropped: clicks at 0, 300 and 700 ms drop both later ones, because 300 > 700 - 500.
     */
    private long lastClickTime;
    /**
     * Set only in onActivityResult. clearImage and onStop cancel it only while the state is
     * STATE_IMPORTING_FROM_FILE.
     */
    private FileLoadTask downloadTask;
    /**
     * Can stay null if creating it failed in onCreateDialog; loadImage and clearImage report that
     * and try to create it again.
     */
    private RequestManager imageLoader;

    @BindView(R.id.url)
    EditText url;
    @BindView(R.id.noImageLayout)
    ViewGroup noImageLayout;
    @BindView(R.id.image)
    ImageView image;
    @BindView(R.id.imageIgnored)
    TextView imageIgnored;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.symbolsCount)
    TextView symbolsCount;
    /**
     * The code allows this view to be absent from the layout. When it is null, symbolsCount takes
     * over its centring and loading text.
     */
    @BindView(R.id.chooseImageText)
    TextView chooseImageText;
    @BindView(R.id.loadUrl)
    Button loadUrl;
    @BindView(R.id.chooseImage)
    Button chooseImage;

    /**
     * No index is stored, so getIndex() returns -1: the title gets no number prefix, and a
     * SetupFragment parent receives the result through setTitleImage.
     */
    public static ImageDialog newInstance(int titleResId, String url, ArrayList<Suggestion> suggestions) {
        ImageDialog fragment = new ImageDialog();

        Bundle args = new Bundle(3);
        args.putInt(ARG_TITLE_RES_ID, titleResId);
        args.putString(ARG_URL, url);
        args.putParcelableArrayList(ARG_SUGGESTIONS, suggestions);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With an index the title is prefixed with the index plus one; for example, index 2 gives "3.
     * " before the title.
     */
    public static ImageDialog newInstance(int titleResId, int index, String url, ArrayList<Suggestion> suggestions) {
        ImageDialog fragment = new ImageDialog();

        Bundle args = new Bundle(4);
        args.putInt(ARG_TITLE_RES_ID, titleResId);
        args.putInt(ARG_INDEX, index);
        args.putString(ARG_URL, url);
        args.putParcelableArrayList(ARG_SUGGESTIONS, suggestions);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Also stores the set number used to format the set image title and the flag that shows the
     * "image ignored" notice.
     */
    public static ImageDialog newInstance(int titleResId, int setNumber, boolean isImageIgnored, int index, String url, ArrayList<Suggestion> suggestions) {
        ImageDialog fragment = new ImageDialog();

        Bundle args = new Bundle(6);
        args.putInt(ARG_TITLE_RES_ID, titleResId);
        args.putInt(ARG_SET_NUMBER, setNumber);
        args.putBoolean(ARG_IS_IMAGE_IGNORED, isImageIgnored);
        args.putInt(ARG_INDEX, index);
        args.putString(ARG_URL, url);
        args.putParcelableArrayList(ARG_SUGGESTIONS, suggestions);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.add_image_dialog, null);
        ButterKnife.bind(this, contentView);

        String urlStr;
        // A URL saved on recreation wins over the argument. Bundle.getString returns the argument
        // URL when the saved value is null.
        if (savedInstanceState != null && savedInstanceState.containsKey(INSTANCE_STATE_URL)) {
            urlStr = savedInstanceState.getString(INSTANCE_STATE_URL, getUrl());
        } else {
            urlStr = getUrl();
        }

        ignoreImage = isImageIgnored();

        final boolean urlIsEmpty = AppUtils.isEmpty(urlStr);

        url.setText(urlStr);
        // The cursor is moved only when there is text to place it after.
        if (!urlIsEmpty) {
            moveCursorToEnd();
        }

        // A restored STATE_NONE or STATE_DONE is recomputed from the URL, so a saved STATE_DONE
        // with a URL becomes STATE_DOWNLOADING and the preview loads again. A restored
        // STATE_DOWNLOADING or STATE_LOADING_IMAGE restarts its load.
        final int initialState;
        if (savedInstanceState != null && savedInstanceState.containsKey(INSTANCE_STATE_STATE)) {
            final int savedState = savedInstanceState.getInt(INSTANCE_STATE_STATE, urlIsEmpty ? STATE_INITIAL : STATE_DOWNLOADING);
            if (savedState == STATE_NONE || savedState == STATE_DONE) {
                initialState = urlIsEmpty ? STATE_INITIAL : STATE_DOWNLOADING;
            } else if (savedState == STATE_IMPORTING_FROM_FILE) {
                // an import from a file is not restored
                initialState = STATE_INITIAL;
            } else {
                initialState = savedState;
            }
        } else {
            initialState = urlIsEmpty ? STATE_INITIAL : STATE_DOWNLOADING;
        }

        // A failure here is only logged; imageLoader stays null and is handed to the adapter as it
        // is.
        try {
            imageLoader = GlideRequests.getRequestManager(this);
        } catch (Throwable e) {
            Analytics.logException("1802", e);
        }

        final ArrayList<Suggestion> suggestions = getSuggestions();
        recyclerView.setHasFixedSize(false);
        suggestionsAdapter = new ImageSuggestionsAdapter(suggestions, imageLoader, this);
        recyclerView.setAdapter(suggestionsAdapter);

        // One more column than the resource value when there are more than 30 suggestions; for
        // example, 4 columns and 31 suggestions give 5 columns.
        final int spanCount = ResourceUtils.getInteger(getContext(), R.integer.dialog_add_image_suggestions_column_count) + (suggestions.size() > 30 ? 1 : 0);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        recyclerView.addItemDecoration(new SpacingItemDecoration(ResourceUtils.getDimensionPixelSize(getContext(), R.dimen.dialog_add_image_suggestion_margin)));

        // measure the preview area once it is laid out
        AppUtils.runAfterLayout(noImageLayout, true, new Runnable() {
            @Override
            public void run() {
                // The initial state is applied only here, after layout, so the preview size is
                // known before the first load starts.
                updateImageSize(initialState);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.DialogStyleWithAppTextColor)
                .setTitle(getTitle())
                .setView(contentView)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onOkClick(dialogInterface, i);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onCancelClick(dialogInterface, i);
                    }
                })
                .setNeutralButton(R.string.dialog_add_image_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onClearClick(dialogInterface, i);
                    }
                })
        .create();
        // A touch outside the dialog does not dismiss it, so an import or typed URL is not lost by
        // accident.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Caps the preview image at the placeholder's height and keeps the size only within fixed
     * bounds. For example, 600x400 is kept, while a width of 100 is rejected and leaves the fields
     * at -1, so loads are not resized. The initial state is applied even when the height is still
     * 0.
     */
    private void updateImageSize(int initialState) {
        try {
            final int height = noImageLayout.getHeight();
            if (height > 0) {
                image.setMaxHeight(height);

                final int width = noImageLayout.getWidth();
                if (width > 150 && width < 5000 && height > 50 && height < 5000) {
                    previewWidth = width;
                    previewHeight = height;
                }
            }
            setState(initialState);
        } catch (Throwable e) {
            Analytics.logException("1734", e);
        }
    }

    /**
     * OK always goes through applyResult, which decides whether anything changed.
     */
    private void onOkClick(DialogInterface dialogInterface, int which) {
        applyResult();
    }

    /**
     * Cancel reports nothing to the parent; it only hides the keyboard.
     */
    private void onCancelClick(DialogInterface dialogInterface, int which) {
        try {
            AppUtils.hideKeyboard(url);
        } catch (Throwable e) {
            Analytics.logException("1735", e);
        }
    }

    /**
     * Used only if onResume has not yet replaced the neutral button's click listener.
     */
    private void onClearClick(DialogInterface dialogInterface, int which) {
        clearImage();
    }

    /**
     * Chooses between three texts. While downloading without chooseImageText it shows the loading
     * text. From maxUrlLength - 20 characters on, it shows the counter formatted with the current
     * length and the maximum (with a maximum of 500, that starts at 480). Below that, the formats
     * hint comes back only if the counter was shown or forceShow is set.
     */
    private void updateSymbolsCount(boolean forceShow) {
        if (url != null && symbolsCount != null) {
            if (state == STATE_DOWNLOADING && chooseImageText == null) {
                symbolsCount.setText(R.string.import_loading);
            } else if (url.length() >= maxUrlLength - 20) {
                symbolsCount.setText(ResourceUtils.getString(
                        R.string.description_dialog_symbols_count, new Object[]{url.length(), maxUrlLength}));
                symbolsCountShown = true;
            } else if ((symbolsCountShown || forceShow) && url.length() < maxUrlLength - 20) {
                symbolsCount.setText(R.string.dialog_add_image_supported_formats);
                symbolsCountShown = false;
            }
        }
    }

    private void loadImage(String toLoad) {
        try {
            if (url == null || image == null) {
                // this fragment instance is already destroyed
                return;
            }

            if (imageLoader == null) {
                reportUnexpectedState("1", false);
                imageLoader = GlideRequests.getRequestManager(this);
            }

            // On failure it shows an error and returns to STATE_INITIAL; on success it moves to
            // STATE_DONE while the views are bound. Both return false, so Glide still delivers the
            // result to the target.
            final RequestListener<Drawable> listener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    showNetworkError();
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (url != null) {
                        setState(STATE_DONE);
                    }
                    return false;
                }
            };

            // Only text with a network scheme that also matches WEB_URL is fetched remotely.
            // Anything else, such as the file name set by onFileLoaded, is looked up as a cached
            // file in TabataStorage.
            if (URLUtil.isNetworkUrl(toLoad) && Patterns.WEB_URL.matcher(toLoad).matches()) {
                // With a measured preview the image is decoded at the preview size; otherwise
                // Glide sizes it from the target view.
                if (previewWidth > 0 && previewHeight > 0) {
                    imageLoader.load(toLoad)
                            .fitCenter()
                            .override(previewWidth, previewHeight)
                            .priority(Priority.IMMEDIATE)
                            .listener(listener)
                            .into(new SafeImageViewTarget(image))
                            .clearOnDetach();
                } else {
                    imageLoader.load(toLoad)
                            .fitCenter()
                            .priority(Priority.IMMEDIATE)
                            .listener(listener)
                            .into(new SafeImageViewTarget(image))
                            .clearOnDetach();
                }
            } else {
                final File cachedFile = TabataStorage.getCachedFile(toLoad, "4");

                if (previewWidth > 0 && previewHeight > 0) {
                    imageLoader.load(cachedFile)
                            .fitCenter()
                            .override(previewWidth, previewHeight)
                            .priority(Priority.IMMEDIATE)
                            .listener(listener)
                            .into(new SafeImageViewTarget(image))
                            .clearOnDetach();
                } else {
                    imageLoader.load(cachedFile)
                            .fitCenter()
                            .priority(Priority.IMMEDIATE)
                            .listener(listener)
                            .into(new SafeImageViewTarget(image))
                            .clearOnDetach();
                }
            }
        } catch (Throwable e) {
            Analytics.logException("1736", e);
        }
    }

    private void showNetworkError() {
        if (url != null) {
            // The message depends on connectivity at the moment of failure, not on the actual
            // cause of the error.
            final int message = AppUtils.isOnline() ?
                    R.string.message_unknown_error : R.string.message_no_internet;
            ToastUtils.showLong(message, true);
            setState(STATE_INITIAL);
        }
    }

    /**
     * Empties the field, clears the Glide target, and cancels a running import after detaching its
     * listener so no callback arrives later. The inner try lets setState(STATE_INITIAL) run even
     * when clearing fails.
     */
    private void clearImage() {
        try {
            if (url == null || image == null) {
                // this fragment instance is already destroyed
                return;
            }

            url.setText(null);

            try {
                if (imageLoader == null) {
                    reportUnexpectedState("2", false);
                    imageLoader = GlideRequests.getRequestManager(this);
                }

                imageLoader.clear(new SafeImageViewTarget(image));

                // The orientation is unlocked only together with the cancel, matching the lock
                // taken when the import started.
                if (downloadTask != null && state == STATE_IMPORTING_FROM_FILE) {
                    downloadTask.setListener(null);
                    downloadTask.cancel(true);
                    downloadTask = null;

                    unlockOrientation();
                }

            } catch (Throwable e) {
                Analytics.logExceptionWithResId("1737", e, R.string.message_unknown_error);
            }

            setState(STATE_INITIAL);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1738", e, R.string.message_unknown_error);
        }
    }

    /**
     * Programmatic transitions skip the URL format and connectivity checks, so a plain file name
     * from onFileLoaded or a suggestion can load.
     */
    private void setState(int state) {
        applyState(state, false);
    }

    /**
     * Only the two loading states check the input. An empty field is always rejected, while the
     * format and online checks apply only to user actions. Each rejection shows a toast and goes
     * back to STATE_INITIAL through a nested call.
     */
    private void applyState(int newState, boolean sourceIsUserClick) {
        try {
            if (url == null) {
                // this fragment instance is already destroyed
                return;
            }

            String urlStr = null;

            if (newState == STATE_DOWNLOADING || newState == STATE_LOADING_IMAGE) {
                urlStr = url.getText().toString().trim();
                if (AppUtils.isEmpty(urlStr)) {
                    ToastUtils.show(R.string.dialog_add_image_url_empty, true);
                    setState(STATE_INITIAL);
                    return;
                } else if (sourceIsUserClick && !Patterns.WEB_URL.matcher(urlStr).matches()) {
                    // The message depends on whether the text has a network scheme at all.
                    final int message = URLUtil.isNetworkUrl(urlStr) ?
                            R.string.dialog_add_image_url_invalid_short :
                            R.string.dialog_add_image_url_invalid;
                    ToastUtils.showLong(message, true);
                    setState(STATE_INITIAL);
                    return;
                } else if (sourceIsUserClick && !AppUtils.isOnline()) {
                    ToastUtils.showLong(R.string.message_no_internet, true);
                    setState(STATE_INITIAL);
                    return;
                }
            }

            // Assigned before the switch, because updateSymbolsCount reads the new state.
            state = newState;

            // The notice text differs between a finished image and every other state.
            if (ignoreImage) {
                imageIgnored.setText(state == STATE_DONE ?
                        R.string.dialog_add_image_set_image_is_ignored :
                        R.string.dialog_add_image_set_image_will_be_ignored);
                imageIgnored.setVisibility(View.VISIBLE);
            } else {
                imageIgnored.setVisibility(View.GONE);
            }

            switch (state) {
                // The only state that enables the input controls again.
                case STATE_INITIAL:
                    url.setEnabled(true);
                    loadUrl.setEnabled(true);
                    chooseImage.setEnabled(true);

                    if (chooseImageText != null) {
                        chooseImageText.setGravity(Gravity.START);
                        chooseImageText.setText(R.string.dialog_add_image_choose_image_text);
                    } else {
                        symbolsCount.setGravity(Gravity.END);
                    }

                    noImageLayout.setVisibility(View.VISIBLE);

                    updateSymbolsCount(chooseImageText == null);

                    break;
                // Locks input until the Glide listener moves to STATE_DONE or STATE_INITIAL;
                // urlStr holds the trimmed text checked above.
                case STATE_DOWNLOADING:
                    url.setEnabled(false);
                    loadUrl.setEnabled(false);
                    chooseImage.setEnabled(false);

                    if (chooseImageText != null) {
                        chooseImageText.setGravity(Gravity.CENTER_HORIZONTAL);
                        chooseImageText.setText(R.string.import_loading);
                    } else {
                        symbolsCount.setGravity(Gravity.CENTER_HORIZONTAL);
                    }

                    noImageLayout.setVisibility(View.VISIBLE);

                    updateSymbolsCount(chooseImageText == null);

                    loadImage(urlStr);

                    AppUtils.hideKeyboard(url);

                    break;
                // Reached from STATE_DONE through a suggestion tap; the controls keep their
                // previous enabled states.
                case STATE_LOADING_IMAGE:
                    noImageLayout.setVisibility(View.GONE);

                    loadImage(urlStr);

                    AppUtils.hideKeyboard(url);

                    break;
                // Starts no load here; the load follows in onFileLoaded.
                case STATE_IMPORTING_FROM_FILE:
                    url.setEnabled(false);
                    loadUrl.setEnabled(false);
                    chooseImage.setEnabled(false);

                    if (chooseImageText != null) {
                        chooseImageText.setGravity(Gravity.CENTER_HORIZONTAL);
                        chooseImageText.setText(R.string.import_loading);
                    } else {
                        symbolsCount.setGravity(Gravity.CENTER_HORIZONTAL);
                    }

                    noImageLayout.setVisibility(View.VISIBLE);

                    updateSymbolsCount(chooseImageText == null);

                    AppUtils.hideKeyboard(url);

                    break;
                // Only hides the placeholder; the controls stay as the preceding state left them.
                case STATE_DONE:
                    noImageLayout.setVisibility(View.GONE);

                    break;
                // STATE_NONE is never set on purpose, so reaching it is only reported.
                case STATE_NONE:
                    reportUnexpectedState("3", false);
                    break;
                default:
                    reportUnknownState(state, "1");
                    break;
            }
        } catch (Throwable e) {
            Analytics.logException("1739", e);
        }
    }

    @OnTextChanged(R.id.url)
    void valueChanged() {
        updateSymbolsCount(false);
    }

    @OnEditorAction(R.id.url)
    boolean onEditorAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            applyState(STATE_DOWNLOADING, true);
            return true;
        } else {
            return false;
        }
    }

    @OnClick(R.id.loadUrl)
    void onLoadUrlClick() {
        final long now = System.currentTimeMillis();
        if (lastClickTime > now - 500) {
            lastClickTime = now;
            reportRareDoubleClick("1");
            return;
        }

        lastClickTime = now;

        applyState(STATE_DOWNLOADING, true);
    }

    @OnClick(R.id.chooseImage)
    void onChooseImageClick() {
        try {
            final long now = System.currentTimeMillis();
            if (lastClickTime > now - 500) {
                lastClickTime = now;
                reportRareDoubleClick("2");
                return;
            }

            lastClickTime = now;

            // The field is emptied before the picker opens, so a later import starts from empty
            // text.
            if (url != null) {
                try {
                    url.setText(null);
                    AppUtils.hideKeyboard(url);
                } catch (Throwable e) {
                    Analytics.logException("1740", e);
                }
            }

            // Asks any app offering openable images; 58 is the request code that onActivityResult
            // checks for.
            final Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.setType("image/*");
            startActivityForResult(getContentIntent, 58);
        } catch (ActivityNotFoundException e) {
            Analytics.logException("1741", e);
            ToastUtils.showLong(R.string.message_no_apps_error, true);
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1742", e, R.string.message_unknown_error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for this dialog's request with returned data starts an import.
        if (requestCode == 58 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                final Uri uri = data.getData();
                if (uri != null) {
                    // The extension is appended when the name does not already contain it,
                    // ignoring case. For example, "photo" with "jpg" becomes "photo.jpg", while
                    // "Photo.JPG" stays as it is. The check looks anywhere in the name, so
                    // "a.jpg.txt" also gets no suffix.
                    String fileName = FileLoadTask.sanitizeFileName(uri, FileLoadTask.queryDisplayName(uri));
                    final String ext = FileLoadTask.getFileExtension(uri);
                    if (ext != null && !AppUtils.isEmpty(ext) &&
                            fileName.toLowerCase().lastIndexOf("." + ext.toLowerCase()) < 0) {
                        fileName += "." + ext;
                    }

                    // Without an images directory nothing is started and the state is unchanged.
                    final File dir = TabataStorage.getImagesDir("14");
                    if (dir == null) {
                        reportUnexpectedState("4", false);
                        ToastUtils.showLong(R.string.message_storage_error, true);
                        return;
                    } else {
                        // The orientation is locked before the import starts. A rotation would
                        // recreate the dialog, and onStop() would cancel the running import,
                        // which is never restored.
                        lockOrientation();

                        setState(STATE_IMPORTING_FROM_FILE);

                        // This dialog is the task's callback target, so onFileLoaded or
                        // onLoadFailed follows unless the listener is detached.
                        downloadTask = new FileLoadTask(this, fileName, dir, true, "1");
                        downloadTask.execute(uri);
                    }
                } else {
                    reportUnexpectedState("5", true);
                }
            } catch (Throwable e) {
                Analytics.logExceptionWithResId("1743", e, R.string.message_unknown_error);
            }
        }
    }

    @Override
    public void onFileLoaded(File file) {
        if (url != null) {
            url.setText(file.getName());
            moveCursorToEnd();

            setState(STATE_DOWNLOADING);

            unlockOrientation();
        }
    }

    @Override
    public void onLoadFailed() {
        if (url != null) {
            ToastUtils.showLong(R.string.message_storage_error, true);
            setState(STATE_INITIAL);

            unlockOrientation();
        }
    }

    /**
     * Only the text of a finished preview counts; in any other state the result is an empty
     * string, which clears the image. For example, argument "a.png" with STATE_DONE and "a.png" in
     * the field changes nothing, while the same argument with STATE_INITIAL sends "" to the
     * parent.
     */
    private void applyResult() {
        try {
            final String beforeChangingUrl = getUrl();
            final String afterChangingUrl = (state == STATE_DONE) ?
                    url.getText().toString().trim() : "";

            // Two empty values, including a null argument, count as unchanged, as do two equal
            // strings; then only the keyboard is hidden.
            if ((AppUtils.isEmpty(afterChangingUrl) && AppUtils.isEmpty(beforeChangingUrl)) ||
                    (afterChangingUrl.equals(beforeChangingUrl))) {
                AppUtils.hideKeyboard(url);
            } else {
                // The result goes to the parent fragment, chosen by its type. Under SetupFragment,
                // an index of 0 or more means an interval image; otherwise the image is keyed by
                // the title resource id.
                final Fragment fragment = getParentFragment();
                if (fragment instanceof CustomizeIntervalsFragment) {
                    ((CustomizeIntervalsFragment) fragment).onIntervalImageChanged(getIndex(), afterChangingUrl);
                } else if (fragment instanceof SetupFragment) {
                    if (getIndex() >= 0) {
                        ((SetupFragment) fragment).setIntervalImage(getIndex(), afterChangingUrl);
                    } else {
                        ((SetupFragment) fragment).setTitleImage(getTitleResId(), afterChangingUrl);
                    }
                } else if (fragment instanceof EditTabataFragment) {
                    ((EditTabataFragment) fragment).setImageForTitle(getTitleResId(), afterChangingUrl);
                } else if (fragment instanceof ShowListOfIntervalsDialog) {
                    ((ShowListOfIntervalsDialog) fragment).setSetImage(getIndex(), getSetNumber(), afterChangingUrl);
                } else {
                    // An unknown parent gets nothing; the case is logged and the user sees an
                    // error toast.
                    final String message = "case for " + (fragment != null ? fragment.getClass() : "null") + " is not defined";
                    Logger.error(message);
                    Analytics.logException("1746", new Exception(message));
                    ToastUtils.showLong(R.string.message_unknown_error, true);
                }

                AppUtils.hideKeyboard(url);
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1747", e, R.string.message_unknown_error);
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            final long now = System.currentTimeMillis();
            if (lastClickTime > now - 500) {
                lastClickTime = now;
                reportRareDoubleClick("3");
                return;
            }

            lastClickTime = now;

            if (suggestionsAdapter == null) {
                reportUnexpectedState("6", true);
            } else if (state == STATE_NONE || state == STATE_DOWNLOADING || state == STATE_LOADING_IMAGE || state == STATE_IMPORTING_FROM_FILE) {
                ToastUtils.showLong(R.string.dialog_add_image_wait);
            } else {
                // The position indexes the adapter's own list.
                final Suggestion item = suggestionsAdapter.getSuggestions().get(position);
                if (item == null || item.suggestion == null) {
                    reportUnexpectedState("7", true);
                } else {
                    url.setText(item.suggestion);
                    moveCursorToEnd();

                    // STATE_DONE -> STATE_LOADING_IMAGE; others -> STATE_DOWNLOADING
                    setState(state == STATE_DONE ? STATE_LOADING_IMAGE : STATE_DOWNLOADING);
                }
            }
        } catch (Throwable e) {
            Analytics.logExceptionWithResId("1748", e, R.string.message_unknown_error);
        }
    }

    /**
     * Puts the cursor after the text, capped at maxUrlLength. For example, 600 characters with a
     * maximum of 500 place it at 500. Exceptions from setSelection are only logged.
     */
    private void moveCursorToEnd() {
        if (url != null) {
            try {
                int len = url.length();
                if (len > maxUrlLength) {
                    len = maxUrlLength;
                }
                url.setSelection(len);
            } catch (Throwable e) {
                Analytics.logException("1749", e);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (App.isSamsungDevice()) {
            App.applyOrientationForDevice(requireActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button clearButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (clearButton != null) {
                // Replacing the button's own click listener bypasses the AlertDialog's
                // dismiss-after-click, so Clear resets the dialog and keeps it open.
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNeutralClick(view);
                    }
                });
            }
        }
    }

    private void onNeutralClick(View view) {
        clearImage();
    }

    @Override
    public void onStop() {
        if (App.isSamsungDevice()) {
            App.reapplyRequestedOrientation(requireActivity());
        }

        // An import still running at this point is cancelled before super.onStop(). Its callbacks
        // are detached first, and the orientation lock taken in onActivityResult is released.
        if (downloadTask != null && state == STATE_IMPORTING_FROM_FILE) {
            try {
                downloadTask.setListener(null);
                downloadTask.cancel(true);
                downloadTask = null;

                if (url != null) {
                    // The state is reset only while the views are still bound.
                    setState(STATE_INITIAL);
                }

                unlockOrientation();
            } catch (Throwable e) {
                Analytics.logException("1750", e);
            }
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // The values are saved only while the dialog exists. Otherwise a restore falls
            // back to the URL in the arguments and a state derived from it.
            if (getDialog() != null) {
                // The untrimmed text is saved; applyState trims it again when loading.
                outState.putString(INSTANCE_STATE_URL, url.getText().toString());
                outState.putInt(INSTANCE_STATE_STATE, state);
            }
        } catch (Throwable e) {
            Analytics.logException("1751", e);
        }
    }

    private void lockOrientation() {
        // Skipped on Samsung devices, which onStart() and onStop() handle through App. The lock
        // also applies only while the orientation preference is the system one.
        if (!App.isSamsungDevice() && AppPreferences.orientationSystem.equals(AppPreferences.getOrientation())) {
            try {
                // SCREEN_ORIENTATION_LOCKED keeps whatever orientation is current until
                // unlockOrientation runs.
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } catch (Throwable e) {
                Analytics.logException("1752", e);
            }
        }
    }

    private void unlockOrientation() {
        // Uses the same conditions as lockOrientation, so it releases only a lock that
        // lockOrientation could have taken.
        if (!App.isSamsungDevice() && AppPreferences.orientationSystem.equals(AppPreferences.getOrientation())) {
            try {
                // UNSPECIFIED hands orientation back to the system default.
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } catch (Throwable e) {
                Analytics.logException("1753", e);
            }
        }
    }

    private int getTitleResId() {
        // 0 stands for no title and makes getTitle return an empty string.
        return getArguments() != null ? getArguments().getInt(ARG_TITLE_RES_ID, 0) : 0;
    }

    private String getTitle() {
        if (getArguments() != null) {
            int titleResId = getTitleResId();
            // 0 gives an empty title, and the set image title is formatted with the set number,
            // even when that number is 0 or less and has been reported.
            switch (titleResId) {
                case R.string.show_list_of_intervals_set_image:
                    final int setNumber = getSetNumber();
                    if (setNumber <= 0) {
                        reportUnexpectedState("8", true);
                    }
                    return ResourceUtils.getString(titleResId, new Object[]{setNumber});
                case 0:
                    return "";
                default:
                    String title = ResourceUtils.getString(titleResId);
                    final int index = getIndex();
                    if (index >= 0) {
                        // For example, index 0 and title "Work" give "1. Work".
                        title = (index + 1) + ". " + title;
                    }
                    return title;
            }
        }
        return "";
    }

    private int getSetNumber() {
        // -1 means no set number was passed; only the six-argument newInstance sets it.
        return getArguments() != null ? getArguments().getInt(ARG_SET_NUMBER, -1) : -1;
    }

    private boolean isImageIgnored() {
        // False when the flag or the arguments are absent, which hides the ignored notice.
        return getArguments() != null && getArguments().getBoolean(ARG_IS_IMAGE_IGNORED);
    }

    public int getIndex() {
        // -1 stands for no index: the title gets no prefix, and a SetupFragment parent gets a
        // title image.
        return getArguments() != null ? getArguments().getInt(ARG_INDEX, -1) : -1;
    }

    private String getUrl() {
        // Null when absent; AppUtils.isEmpty treats that as an empty URL in onCreateDialog and
        // applyResult.
        return getArguments() != null ? getArguments().getString(ARG_URL) : null;
    }

    private ArrayList<Suggestion> getSuggestions() {
        ArrayList<Suggestion> suggestions = getArguments() != null ? getArguments().getParcelableArrayList(ARG_SUGGESTIONS) : null;

        // Never returns null, so the adapter and the span-count check can use the list directly.
        return (suggestions == null) ? new ArrayList<Suggestion>() : suggestions;
    }

    /**
     * The place code identifies the call site in the log; the toast is shown only for cases the
     * user would notice.
     */
    private void reportUnexpectedState(final String place, final boolean showBugToast) {
        final String message = "should never happen in method " + place;
        Logger.error(message);
        Analytics.logException("1754", new Exception(message));
        if (showBugToast) {
            ToastUtils.showLong(R.string.message_unknown_error);
        }
    }

    /**
     * Covers state values outside the constants handled in applyState's switch.
     */
    private void reportUnknownState(final int unknownState, final String methodName) {
        final String message = "state " + unknownState + " is not defined in method " + methodName;
        Logger.error(message);
        Analytics.logException("1755", new Exception(message));
    }

    /**
     * Logged for every dropped click, so only a high rate of these stands out.
     */
    private void reportRareDoubleClick(final String place) {
        final String message = "not an error if happens rarely, fast double click in method " + place;
        Logger.error(message);
        Analytics.logException("1756", new Exception(message));
    }
}
