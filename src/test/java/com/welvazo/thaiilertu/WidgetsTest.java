/*
 * Tests three pieces outside the service screens: Index's whatIs handler opening WebViewOnly on a
 * fixed page, PullToRefresh's header and footer listeners under synthetic drags, and
 * RightDrawableOnTouchListener's hit test on an EditText's right icon. The widget tests build a
 * bare Activity and measure and lay out their views at fixed sizes by hand, since touch handling
 * depends on those bounds.
 */
package com.welvazo.thaiilertu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.welvazo.thaiilertu.activity.Index;
import com.welvazo.thaiilertu.activity.WebViewOnly;
import com.welvazo.thaiilertu.common.RightDrawableOnTouchListener;
import com.welvazo.thaiilertu.widget.PullToRefresh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "What is" on Index, and the rules of the pull-to-refresh list and of the search fields' clear icon. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@Test
	public void whatIsOpensTheWebPageWithItsTitle() {
		// Clearing prefs makes sure no login stored by another test is present when Index starts.
		TestSupport.prefs().edit().clear().commit();
		Index index = TestSupport.start(Index.class);
		// The handler is called directly with a null view instead of tapping a button.
		index.whatIs(null);
		Intent next = TestSupport.nextStarted(index);
		assertEquals(WebViewOnly.class.getName(), next.getComponent().getClassName());

		WebViewOnly page = TestSupport.start(WebViewOnly.class, next);
		assertEquals(TestSupport.string(R.string.whatis), TestSupport.title(page));
		WebView webView = (WebView) page.findViewById(R.id.webviewonly_webView);
		assertEquals("http://site.example/whatis.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pullsCallTheirListenerOnlyWhenFarEnoughAndWhileSet() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The layout is inflated only for its PullToRefresh, then laid out at 480 by 800 so drags
		// have real bounds.
		View root = LayoutInflater.from(activity).inflate(R.layout.act_groups, null);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		PullToRefresh list = (PullToRefresh) root.findViewById(R.id.groups_mainview);
		final int[] calls = new int[2];
		list.setOnHeaderRefreshListener(view -> calls[0]++);
		list.setOnFooterRefreshListener(view -> calls[1]++);

		// A 30-pixel pull is too short to call the header listener; the 600-pixel one below calls
		// it once.
		drag(list, 30);
		assertEquals(0, calls[0]);
		drag(list, 600);
		assertEquals(1, calls[0]);
		// The header refresh is ended before the footer is tried.
		list.onHeaderRefreshComplete();

		// A negative distance drags upward, which reaches the footer.
		drag(list, -600);
		assertEquals(1, calls[1]);
		list.onFooterRefreshComplete();
		// With the footer listener removed, the same drag must leave the count at 1.
		list.removeFooterListener();
		drag(list, -600);
		assertEquals(1, calls[1]);
	}

	@Test
	public void onlyATouchOnTheRightDrawableCallsBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(activity);
		android.graphics.drawable.Drawable icon = activity.getResources().getDrawable(R.drawable.delete);
		// setCompoundDrawables uses the bounds a drawable already has, so they are set to its
		// intrinsic size first.
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		field.setCompoundDrawables(null, null, icon, null);
		field.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		field.layout(0, 0, 300, 50);
		final int[] calls = new int[1];
		RightDrawableOnTouchListener listener = new RightDrawableOnTouchListener(field, icon) {
			@Override
			public boolean onDrawableTouch(MotionEvent event) {
				calls[0]++;
				return true;
			}
		};

		// x 100 on a 300-wide field is far from the icon, so onTouch returns false without calling
		// back; x 295 lies on the icon, and the callback's true is returned.
		assertEquals(false, listener.onTouch(field, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 25, 0)));
		assertEquals(0, calls[0]);
		assertEquals(true, listener.onTouch(field, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 295, 25, 0)));
		assertEquals(1, calls[0]);
	}

	/** A finger put down on the list, moved by dy in steps and lifted. */
	private static void drag(View view, int dy) {
		// Worked numbers: for dy 600 the moves reach y 550, 700, 850 and 1000; for dy 30 integer
		// division gives 407, 415, 422 and 430; the lift is at 400 + dy.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
		for (int step = 1; step <= 4; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, MotionEvent.ACTION_MOVE, 200, 400 + dy * step / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200, 400 + dy, 0));
	}
}
