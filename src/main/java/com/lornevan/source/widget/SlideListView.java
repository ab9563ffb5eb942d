/*
 * Lets one ScrollLinerLayout row at a time be swiped left to reveal an action area
 * deleteActionLength wide. Every touch reaches onTouch first, which settles a swipe on finger up
 * or cancel and otherwise feeds the GestureDetector. onDown records where the touch began, and
 * onScroll decides whether a mostly horizontal drag on that same row starts a swipe, then tracks
 * the finger. swipingLayout, swipePosition, swiping and actionOpened are shared by all these
 * handlers. While a row is swiping or open, onTouchEvent consumes events so the list does not
 * scroll.
 */
package com.lornevan.source.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lornevan.projector_source.R;

/**
 * 能左右滑动的listview
 * 
 */
public class SlideListView extends ListView implements
		GestureDetector.OnGestureListener, View.OnTouchListener {
	// 手势监听器
	public GestureDetector gestureDetector;
	// 显示删除空间的滑屏layout
	public ScrollLinerLayout swipingLayout;
	// 删除控件的长度
	public int deleteActionLength = 0;
	/**
	 * True while a row is slid open.
	 */
	public boolean actionOpened = false;

	/* 手指按下的x坐标 */
	public float downX;
	/**
	 * Index among the visible children, not an adapter position; -1 when no row is open.
	 */
	public int swipePosition;
	public boolean swiping = false;

	/**
	 * Adapter position under the finger at onDown; pointToPosition gives -1 when no row is there.
	 */
	public int touchedPosition;

	// listview是否被锁定了不能上下滑动,当删除控件显示出来时不能上下滑动页面
	public boolean scrollLocked;

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, this);
		// With long press off, a held finger still reaches onScroll.
		gestureDetector.setIsLongpressEnabled(false);
		deleteActionLength = (int) getResources().getDimension(
				R.dimen.delete_action_len);
		// As its own touch listener, onTouch runs before onTouchEvent for every event.
		setOnTouchListener(this);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		downX = e.getX();
		touchedPosition = pointToPosition((int) e.getX(), (int) e.getY());
		// getChildAt expects this child index, so the adapter position is shifted by the first
		// visible row.
		int visiblePosition = touchedPosition - getFirstVisiblePosition();
		if (null != swipingLayout) {
			// Stopping a running slide lets the new drag start from the row's current offset.
			if (!swipingLayout.scroller.isFinished()) {
				swipingLayout.scroller.abortAnimation();
			}
			swipingLayout.setSingleTapUp(true);
		}
		// A touch on another row while one is open only closes the open row and consumes the
		// event.
		if (actionOpened && visiblePosition != swipePosition) {
			actionOpened = false;
			if (null != swipingLayout) {
				swipingLayout.startSlide(0);
				swipingLayout.setSingleTapUp(false);
			}
			swipePosition = visiblePosition;
			swiping = false;
			return true;
		}
		swipePosition = visiblePosition;
		swiping = false;
		scrollLocked = false;
		// Returning false lets the list handle the down event, so normal scrolling still works.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;

	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * 横向滑动时拖动当前item以显示删除控件
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A lock set through setScroll blocks new swipes and snaps the row closed.
		if (scrollLocked && !swiping) {
			if (swipingLayout != null) {
				swipingLayout.startSlide(0);
			}
			return false;
		}

		if (swiping) {
			if (swipingLayout != null) {
				// For example, downX 300 and a finger at 220 give 80; with the row open and a
				// length of 120 that becomes 200 and is ignored, so the row never moves past
				// closed or fully open.
				int swipeXOffset = (int) (downX - e2.getX());
				if (actionOpened) {
					swipeXOffset = swipeXOffset + deleteActionLength;
				}
				if (swipeXOffset < 0 || swipeXOffset > deleteActionLength) {
				} else {
					// Scrolls by the difference, so scrollX ends up equal to swipeXOffset.
					swipingLayout.scrollBy(swipeXOffset
							- swipingLayout.getScrollX(), 0);
				}
			}
		}

		else if (Math.abs(distanceX) > Math.abs(distanceY)) {
			int position = pointToPosition((int) e2.getX(), (int) e2.getY());
			int visiblePostion = position - getFirstVisiblePosition();
			// A swipe starts only while the finger is still on the row it pressed.
			if (visiblePostion == swipePosition) {
				swipingLayout = (ScrollLinerLayout) getChildAt(visiblePostion);
				if (swipingLayout != null) {
					int swipeXOffset = (int) (downX - e2.getX());
					if (actionOpened) {
						swipeXOffset = swipeXOffset + deleteActionLength;
					}
					if (swipeXOffset < 0 || swipeXOffset > deleteActionLength) {
					} else {
						// The swipe also needs less than 5 px of vertical movement in this step.
						if (Math.abs(distanceY) < 5) {
							swiping = true;
							scrollLocked = false;
							swipingLayout.setSingleTapUp(false);
							swipingLayout.scrollBy(
									(int) (e1.getX() - e2.getX()), 0);
						}
					}
				}
			}
		}

		return (swiping == true) ? true : false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	};

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (actionOpened) {
			swipePosition = -1;
			actionOpened = false;
			swipingLayout.startSlide(0);
			swiping = false;
			return true;
		}
		return false;
	}

	/**
	 * 重写ontouch事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_UP)
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			// With a length of 120, a release after 70 px left opens the row (70 ≥ 60), while a
			// release after 50 px closes it.
			int swipeXOffset = (int) (downX - event.getX());
			if (swiping) {
				// Releasing a swipe that began on an open row always closes it.
				if (actionOpened) {
					swipePosition = -1;
					actionOpened = false;
					swipingLayout.startSlide(0);
				} else {
					if (swipeXOffset >= (deleteActionLength / 2)) {
						swipingLayout.startSlide(deleteActionLength);
						swipePosition = touchedPosition - getFirstVisiblePosition();
						actionOpened = true;
					} else {
						swipePosition = -1;
						actionOpened = false;
						swipingLayout.startSlide(0);
					}
				}
				swiping = false;
				return true;
			} else if (null != swipingLayout) {
				swipePosition = -1;
				actionOpened = false;
				swipingLayout.startSlide(0);
			}
		}
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both states consume the event, which keeps the list from scrolling.
		if (swiping) {
			return true;
		} else if (actionOpened) {
			return true;
		}
		// Any exception from the base handler is caught, and the event counts as consumed.
		try {
			return super.onTouchEvent(event);
		} catch (Exception e) {
			return true;
		}
	}

	public void setScroll(boolean isScroll) {
		// Passing true blocks new swipes; onDown clears the lock again.
		scrollLocked = isScroll;
	}

	/**
	 * Slides the given row open to show its action buttons, closing any other open row.
	 */
	public void openMenu(ScrollLinerLayout row) {
		if (swipingLayout != null && swipingLayout != row) {
			swipingLayout.startSlide(0);
		}
		swipingLayout = row;
		// Uses the same child-index scale as swipePosition.
		swipePosition = indexOfChild(row);
		actionOpened = true;
		row.startSlide(deleteActionLength);
	}

	/**
	 * Slides the given row back; a null row (none opened yet) changes nothing.
	 */
	public void closeMenu(ScrollLinerLayout row) {
		if (row == null) {
			return;
		}
		row.startSlide(0);
		// State is cleared only when this row is the one being tracked.
		if (row == swipingLayout) {
			swipePosition = -1;
			actionOpened = false;
		}
	}

}
