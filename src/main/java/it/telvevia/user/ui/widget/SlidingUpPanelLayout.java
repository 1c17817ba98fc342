/*
 * Wraps the sothree sliding panel with a listener interface of its own and three helpers that
 * open, close and check the panel. setPanelSlideListener adapts the caller's listener to the
 * library's listener: it forwards the slide, collapse, expand and anchor events and drops the
 * hidden event.
 */
package it.telvevia.user.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sliding panel of the main screen, over the sothree panel: expand, collapse and a listener
 * with the four states the app follows.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelCollapsed(View panel);

		void onPanelExpanded(View panel);

		void onPanelAnchored(View panel);
	}

	public SlidingUpPanelLayout(Context context) {
		super(context);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPanelSlideListener(final PanelSlideListener listener) {
		// The caller's listener is called with no null check, so passing null fails at the first
		// panel event.
		super.setPanelSlideListener(new com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				listener.onPanelSlide(panel, slideOffset);
			}

			@Override
			public void onPanelCollapsed(View panel) {
				listener.onPanelCollapsed(panel);
			}

			@Override
			public void onPanelExpanded(View panel) {
				listener.onPanelExpanded(panel);
			}

			@Override
			public void onPanelAnchored(View panel) {
				listener.onPanelAnchored(panel);
			}

			@Override
			public void onPanelHidden(View panel) {
			}
		});
	}

	public void expandPane() {
		setPanelState(PanelState.EXPANDED);
	}

	public void collapsePane() {
		setPanelState(PanelState.COLLAPSED);
	}

	/**
	 * True only when the panel is fully expanded; an anchored, collapsed or hidden panel gives
	 * false.
	 */
	public boolean isExpanded() {
		return getPanelState() == PanelState.EXPANDED;
	}
}
