/*
 * A rating prompt with three states. It opens by asking whether the user likes the app. A yes
 * moves to LIKE, which offers sharing; a no moves to DO_NOT_LIKE, which offers a feedback email.
 * In either second state, both buttons hide the view and notify the listener. Each state change
 * relabels the title and both buttons, and every click is logged to analytics with the current
 * show count. The views are bound through the ButterKnife binding class.
 */
package com.lordaria.tabatatimer.ui.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.percentlayout.widget.PercentRelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.util.AppPreferences;
import com.lordaria.tabatatimer.util.AppRater;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;

public class RateView extends PercentRelativeLayout {

    /**
     * Package-private so the generated binding can assign it.
     */
    @BindView(R.id.rateTitle)
    AutoFitRobotoTextView title;

    @BindView(R.id.rateLike)
    Button rateLike;

    @BindView(R.id.rateDoNotLike)
    Button rateDoNotLike;

    /**
     * The starting value; show replaces it with the caller's state.
     */
    private int state = DO_YOU_LIKE;

    private static final int DO_YOU_LIKE = 0;
    private static final int LIKE = 1;
    private static final int DO_NOT_LIKE = 2;

    private RateHiddenListener rateHiddenListener;

    public RateView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // In the layout editor nothing is inflated or bound, so the view fields stay null.
        if (isInEditMode()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the layout's children are added directly under this view.
        inflater.inflate(R.layout.view_rate, this, true);
        // Must follow inflation because binding looks up the inflated children by id.
        ButterKnife.bind(this);
    }

    public void setRateHiddenListener(RateHiddenListener listener) {
        this.rateHiddenListener = listener;
    }

    /**
     * Visibility is set before the labels; rateState should be one of the three state constants.
     */
    public void show(int rateState) {
        setVisibility(View.VISIBLE);
        setState(rateState);
    }

    public int getState() {
        return state;
    }

    private void hide() {
        setVisibility(View.GONE);
        if (rateHiddenListener != null) {
            rateHiddenListener.onRateHidden();
        }
    }

    private void setState(int newState) {
        state = newState;
        // Both buttons get the same resource-defined size in dp on every state change.
        rateLike.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ResourceUtils.getInteger(getContext(), R.integer.rate_buttons_text_size));
        rateDoNotLike.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ResourceUtils.getInteger(getContext(), R.integer.rate_buttons_text_size));
        // Each case sets the title's line limit before its text, with the auto-fit ceiling taken
        // from integer resources.
        switch (state) {
            case DO_YOU_LIKE:
                title.setMaxLines(ResourceUtils.getInteger(getContext(), R.integer.rate_do_you_like_max_lines));
                title.setAutoTextSize(TypedValue.COMPLEX_UNIT_DIP, ResourceUtils.getInteger(getContext(), R.integer.rate_do_you_like_text_size));
                title.setText(R.string.rate_do_you_like_title);
                rateLike.setText(R.string.rate_like_button);
                rateDoNotLike.setText(R.string.rate_do_not_like_button);
                break;
            case LIKE:
                title.setMaxLines(ResourceUtils.getInteger(getContext(), R.integer.rate_title_like_and_do_not_like_max_lines));
                title.setAutoTextSize(TypedValue.COMPLEX_UNIT_DIP, ResourceUtils.getInteger(getContext(), R.integer.rate_like_and_do_not_like_text_size));
                title.setText(R.string.rate_like_title);
                rateLike.setText(R.string.rate_ok);
                rateDoNotLike.setText(R.string.rate_no);
                break;
            case DO_NOT_LIKE:
                title.setMaxLines(ResourceUtils.getInteger(getContext(), R.integer.rate_title_like_and_do_not_like_max_lines));
                title.setAutoTextSize(TypedValue.COMPLEX_UNIT_DIP, ResourceUtils.getInteger(getContext(), R.integer.rate_like_and_do_not_like_text_size));
                title.setText(R.string.rate_do_not_like_title);
                rateLike.setText(R.string.rate_ok);
                rateDoNotLike.setText(R.string.rate_no);
                break;
            // state was already stored above, so an unknown value stays current and later clicks
            // also reach their default branches.
            default:
                logUnexpectedState("1");
                break;
        }
    }

    /**
     * In DO_YOU_LIKE this moves to LIKE; in LIKE it shares the app; in DO_NOT_LIKE it opens the
     * feedback email; the last two also hide the view.
     */
    @OnClick(R.id.rateLike)
    void onPositiveClick(View v) {
        switch (state) {
            case DO_YOU_LIKE:
                setState(LIKE);
                Analytics.logViewItem("c_rate_like", ResourceUtils.getString(R.string.event_rate_shown, AppPreferences.getRateNumberShows()));
                break;
            case LIKE:
                // The rater state is reset before leaving the app to share or send email.
                AppRater.resetRateState();
                AppRater.shareApp(getContext());
                Analytics.logViewItem("c_rate_like_yes", ResourceUtils.getString(R.string.event_rate_shown, AppPreferences.getRateNumberShows()));
                hide();
                break;
            case DO_NOT_LIKE:
                AppRater.resetRateState();
                AppRater.sendFeedbackEmail(getContext());
                Analytics.logViewItem("c_rate_do_not_like_yes", ResourceUtils.getString(R.string.event_rate_shown, AppPreferences.getRateNumberShows()));
                hide();
                break;
            default:
                logUnexpectedState("2");
                break;
        }
    }

    @OnClick(R.id.rateDoNotLike)
    void onNegativeClick(View v) {
        // Reset runs for every state, including the first no that only moves to DO_NOT_LIKE.
        AppRater.resetRateState();
        switch (state) {
            case DO_YOU_LIKE:
                setState(DO_NOT_LIKE);
                Analytics.logViewItem("c_rate_do_not_like", ResourceUtils.getString(R.string.event_rate_shown, AppPreferences.getRateNumberShows()));
                break;
            case LIKE:
                Analytics.logViewItem("c_rate_like_no", ResourceUtils.getString(R.string.event_rate_shown, AppPreferences.getRateNumberShows()));
                hide();
                break;
            case DO_NOT_LIKE:
                Analytics.logViewItem("c_rate_do_not_like_no", ResourceUtils.getString(R.string.event_rate_shown, AppPreferences.getRateNumberShows()));
                hide();
                break;
            default:
                logUnexpectedState("3");
                break;
        }
    }

    /**
     * methodIndex identifies the switch that failed: 1 for setState, 2 for the positive click, 3
     * for the negative click.
     */
    private void logUnexpectedState(String methodIndex) {
        final String msg = "There is no case for currentState = " + getState() + " in method " + methodIndex;
        Logger.d(msg);
        Analytics.logException("267", new Exception(msg));
    }

    /**
     * Notified each time a click hides the view.
     */
    public interface RateHiddenListener {

        void onRateHidden();
    }
}
