/*
 * A RecyclerView adapter that shows one image per suggestion and reports row taps by adapter
 * position. Binding loads each suggestion with Glide, either straight from a web URL or from a
 * file that TabataStorage finds in its cache. Recycling clears that row's request. The first
 * square image view size seen is kept in shared fields and reused as a fixed decode size for later
 * loads. Errors go to Analytics instead of being thrown.
 */
package com.lordaria.tabatatimer.ui.adapter;

import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Suggestion;
import com.lordaria.tabatatimer.util.Analytics;
import com.lordaria.tabatatimer.util.SafeImageViewTarget;
import com.lordaria.tabatatimer.util.core.Logger;

import java.io.File;
import java.util.ArrayList;

public class ImageSuggestionsAdapter extends RecyclerView.Adapter {

	private final ArrayList<Suggestion> suggestions;
	private final RequestManager requestManager;
	private final OnItemClickListener listener;
	/**
	 * -1 means no size has been captured yet. The size is set once, from the first bound view
	 * whose square size is in range, and the check is then skipped for good.
	 */
	private int imageWidth = -1;
	private int imageHeight = -1;
	/**
	 * Taken from the first parent seen in inflateViewHolder and reused for every later inflation.
	 */
	private Context context;

	public ImageSuggestionsAdapter(ArrayList<Suggestion> suggestions, RequestManager requestManager,
			OnItemClickListener listener) {
		this.suggestions = suggestions;
		this.requestManager = requestManager;
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		loadImage((ViewHolder) holder, position);
	}

	public ViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
		if (context == null) {
			context = parent.getContext();
		}

		// attachToRoot is false because RecyclerView attaches the row to the list itself.
		final View itemView = LayoutInflater.from(context)
				.inflate(R.layout.row_suggestion_image, parent, false);
		return new ViewHolder(itemView, listener);
	}

	public void loadImage(ViewHolder holder, int position) {
		try {
			// A missing view or request manager is reported with id "1", and nothing is loaded for
			// this row.
			if (holder.image == null || requestManager == null) {
				logUnexpectedState("1");
				return;
			}

			// A view that has not been laid out yet reports 0 x 0, so nothing is stored and this
			// check runs again on the next bind. For example, 300 x 300 is stored, but 300 x 200
			// or 2500 x 2500 is not.
			if (imageWidth == -1 || imageHeight == -1) {
				int width = holder.image.getWidth();
				int height = holder.image.getHeight();

				// remember the first square size strictly between 75 and 2500 px
				if (width > 75 && width < 2500 && height > 75 && height < 2500 &&
						width == height) {
					imageWidth = width;
					imageHeight = height;
				}
			}

			String suggestion = suggestions.get(position).suggestion;
			// Only strings that are http(s) URLs and also match the web URL pattern are loaded
			// from the network. Any other string is used as a key into the cache.
			if (URLUtil.isNetworkUrl(suggestion) &&
					Patterns.WEB_URL.matcher(suggestion).matches()) {
				// With a stored size, Glide decodes at that fixed size instead of waiting to
				// measure the target view.
				if (imageWidth > 0 && imageHeight > 0) {
					requestManager.load(suggestion)
							.centerCrop()
							.override(imageWidth, imageHeight)
							.priority(Priority.LOW)
							.into(new SafeImageViewTarget(holder.image))
							.clearOnDetach();
				} else {
					requestManager.load(suggestion)
							.centerCrop()
							.priority(Priority.LOW)
							.into(new SafeImageViewTarget(holder.image))
							.clearOnDetach();
				}
			} else {
				// Looks up the cached copy for this suggestion and hands the File to Glide.
				final File cachedFile = TabataStorage.getCachedFile(suggestion, "1");
				if (imageWidth > 0 && imageHeight > 0) {
					requestManager.load(cachedFile)
							.centerCrop()
							.override(imageWidth, imageHeight)
							.priority(Priority.LOW)
							.into(new SafeImageViewTarget(holder.image))
							.clearOnDetach();
				} else {
					requestManager.load(cachedFile)
							.centerCrop()
							.priority(Priority.LOW)
							.into(new SafeImageViewTarget(holder.image))
							.clearOnDetach();
				}
			}
		} catch (Throwable e) {
			// Any error, including a position outside the list, is reported here instead of
			// crashing the list.
			Analytics.logException("1728", e);
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		clearImage((ViewHolder) holder);
	}

	public void clearImage(ViewHolder holder) {
		// Failures here are reported and swallowed so that super.onViewRecycled is still called.
		try {
			if (holder.image != null && requestManager != null) {
				// Asks Glide to clear the request for this row's image view before the holder is
				// reused for another position.
				requestManager.clear(new SafeImageViewTarget(holder.image));
			}
		} catch (Throwable e) {
			Analytics.logException("1729", e);
		}
		super.onViewRecycled(holder);
	}

	@Override
	public int getItemCount() {
		return suggestions.size();
	}

	/**
	 * Returns the same list the adapter reads from, so changes to it show only after a matching
	 * notify call.
	 */
	public ArrayList<Suggestion> getSuggestions() {
		return suggestions;
	}

	// ---------------------------------------------------------------------------------------------
	// Helper methods
	// ---------------------------------------------------------------------------------------------

	static void logUnexpectedClick(final String methodId) {
		// Called by ViewHolder when a tap arrives without a valid adapter position.
		logNoPositionError(methodId);
	}

	private static void logNoPositionError(final String methodId) {
		final String message = "clickedPosition == RecyclerView.NO_POSITION in method " + methodId;
		Logger.d(message);
		// Uses a separate event id from logUnexpectedState so the two cases can be told apart.
		Analytics.logException("1730", new Exception(message));
	}

	private void logUnexpectedState(final String methodId) {
		final String message = "should never happen in method " + methodId;
		Logger.d(message);
		Analytics.logException("1731", new Exception(message));
	}

	// ---------------------------------------------------------------------------------------------
	// Inner classes
	// ---------------------------------------------------------------------------------------------

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.image)
		ImageView image;

		ViewHolder(View itemView, final OnItemClickListener listener) {
			super(itemView);
			ButterKnife.bind(this, itemView);
			setClickListener(itemView, listener);
		}

		private void setClickListener(View itemView, final OnItemClickListener listener) {
			// Each tap is routed through notifyItemClick, which reads the position at the time of
			// the tap rather than at bind time.
			itemView.setOnClickListener(v -> notifyItemClick(listener, v));
		}

		private void notifyItemClick(final OnItemClickListener listener, final View v) {
			// getAdapterPosition returns NO_POSITION when the item has been removed or the data
			// change has not been laid out yet.
			int clickedPosition = getAdapterPosition();
			// Clicks at RecyclerView.NO_POSITION are logged instead of being passed to the
			// listener.
			if (clickedPosition != RecyclerView.NO_POSITION) {
				listener.onItemClick(clickedPosition);
			} else {
				logUnexpectedClick("1");
			}
		}
	}
}
