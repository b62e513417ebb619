/*
 * Connects ImageDialog's view fields and event handlers to its inflated layout. The url field
 * forwards editor actions to onEditorAction and every text change to valueChanged. The loadUrl and
 * chooseImage buttons forward their clicks to onLoadUrlClick and onChooseImageClick. The url view,
 * its watcher and both button views are kept in fields so that unbind can detach exactly these
 * listeners after clearing the dialog's references.
 */
package com.lordaria.tabatatimer.ui.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lordaria.tabatatimer.R;

public class ImageDialog_ViewBinding implements Unbinder {
    private ImageDialog target;

    private View urlView;
    private TextWatcher urlWatcher;
    private View loadUrlView;
    private View chooseImageView;

    public ImageDialog_ViewBinding(ImageDialog target, View source) {
        this.target = target;

        target.imageIgnored = Utils.findRequiredViewAsType(source, R.id.imageIgnored, "field 'imageIgnored'", TextView.class);
        target.noImageLayout = Utils.findRequiredViewAsType(source, R.id.noImageLayout, "field 'noImageLayout'", ViewGroup.class);

        // The error text lists the field and both handler methods, since one view serves all
        // three.
        View view = Utils.findRequiredView(source,
                R.id.url, "field 'url', method 'onEditorAction', and method 'valueChanged'");
        target.url = Utils.castView(view, R.id.url, "field 'url'", EditText.class);
        urlView = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The dialog's return value tells the EditText whether the action was consumed.
                return target.onEditorAction(actionId);
            }
        });
        urlWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only onTextChanged forwards to the dialog; the other two callbacks are empty.
                target.valueChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) view).addTextChangedListener(urlWatcher);

        target.symbolsCount = Utils.findRequiredViewAsType(source, R.id.symbolsCount, "field 'symbolsCount'", TextView.class);

        view = Utils.findRequiredView(source, R.id.loadUrl, "field 'loadUrl' and method 'onLoadUrlClick'");
        target.loadUrl = Utils.castView(view, R.id.loadUrl, "field 'loadUrl'", Button.class);
        loadUrlView = view;
        // The debouncing listener suppresses rapid repeat clicks, so a double tap does not trigger
        // a second load.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onLoadUrlClick();
            }
        });

        // This view is optional, so the field is null when the layout lacks it and ImageDialog
        // must allow for that.
        target.chooseImageText = Utils.findOptionalViewAsType(source, R.id.chooseImageText, "field 'chooseImageText'", TextView.class);

        view = Utils.findRequiredView(source, R.id.chooseImage, "field 'chooseImage' and method 'onChooseImageClick'");
        target.chooseImage = Utils.castView(view, R.id.chooseImage, "field 'chooseImage'", Button.class);
        chooseImageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onChooseImageClick();
            }
        });

        target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        ImageDialog target = this.target;
        // A second unbind call is rejected, so the bindings can be cleared only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageIgnored = null;
        target.noImageLayout = null;
        target.url = null;
        target.symbolsCount = null;
        target.loadUrl = null;
        target.chooseImageText = null;
        target.chooseImage = null;
        target.image = null;
        target.recyclerView = null;

        ((TextView) urlView).setOnEditorActionListener(null);
        ((TextView) urlView).removeTextChangedListener(urlWatcher);
        urlWatcher = null;
        urlView = null;

        // The click listeners are removed so the buttons no longer call into the dialog after
        // unbinding.
        loadUrlView.setOnClickListener(null);
        loadUrlView = null;
        chooseImageView.setOnClickListener(null);
        chooseImageView = null;
    }
}
