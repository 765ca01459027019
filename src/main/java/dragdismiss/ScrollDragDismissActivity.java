/*
 * Scrolling version of the drag-dismiss helper. After the base setup, it either ties the toolbar
 * to the NestedScrollView through ToolbarScrollListener or paints the toolbar and header in the
 * primary colour. It then asks the ContentFactory for the content view and adds it to the content
 * frame. The factory is set only by the constructor and is used in onCreate.
 */
package dragdismiss;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import dismisscore.LayoutIds;
import dismisscore.ViewIds;

import dismissutil.StatusBarUtils;
import dismissscroll.ToolbarScrollListener;

import xyz.klinker.android.drag_dismiss.view.ElasticDragDismissFrameLayout;

public class ScrollDragDismissActivity extends BaseDragDismissActivity {
	public ScrollDragDismissActivity(AppCompatActivity activity, ContentFactory contentFactory) {
		super(activity);
		this.contentFactory = contentFactory;
	}

	private ContentFactory contentFactory;

	@Override
	int getLayoutId() {
		return LayoutIds.scrollActivity;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The scroll link is made only when the toolbar both scrolls and is shown. In every other
		// case the toolbar and header get a solid primary colour.
		if (isScrollToolbar() && isShowToolbar()) {
			final ToolbarScrollListener listener = new ToolbarScrollListener(getToolbar(), getHeader(), getPrimaryColor());
			final NestedScrollView scrollView = activity.findViewById(ViewIds.scrollView);

			scrollView.setOnScrollChangeListener(listener);
			ElasticDragDismissFrameLayout dismissLayout = activity.findViewById(ViewIds.dragDismissLayout);
			dismissLayout.addListener(new ElasticDragDismissFrameLayout.ElasticDragDismissCallback() {
				@Override
				public void onDrag(float y, float progress, float dy, float scrollY) {
					// Once drag progress passes 10, the same listener used for real scrolls is
					// called as if the view had scrolled from 0 to 1000.
					if (progress > 10) {
						listener.onScrollChange(scrollView, 0, 0, 0, 1000);
					}
				}
			});
		} else {
			getToolbar().setBackgroundColor(getPrimaryColor());
			getHeader().setBackgroundColor(getPrimaryColor());
		}

		// Content
		FrameLayout frame = activity.findViewById(ViewIds.content);
		// The factory receives the frame as its parent, and its view is then added to the frame
		// here.
		View content = contentFactory.createContent(activity.getLayoutInflater(), frame, savedInstanceState);
		frame.addView(content);

		// Unless the content should draw under the status bar, the frame is pushed down by the
		// status-bar height.
		if (!drawUnderStatusBar) {
			FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) frame.getLayoutParams();
			frameParams.topMargin = StatusBarUtils.getStatusBarHeight(activity);
		}
	}

	public interface ContentFactory {
		View createContent(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);
	}

}
