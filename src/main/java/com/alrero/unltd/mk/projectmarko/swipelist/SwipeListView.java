/*
 * A ListView that tells a horizontal swipe of a row apart from a vertical scroll of the list. The
 * swipe itself is handed to a LocationSuggestionItem touch listener, which readAttributes builds
 * from XML attributes or from the ids passed to the constructor. Events that listener reports come
 * back through the notify and onChoice methods. These forward them to the WheelControl callback
 * when one is set and drop them otherwise. swipeState holds the gesture decision for the current
 * touch. setAdapter resets the listener's items and keeps one data observer on the current
 * adapter.
 */
package com.alrero.unltd.mk.projectmarko.swipelist;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import unnamed.LocationSuggestionItem;
import unnamed.SwipeListStyleables;
import unnamed.WheelControl;

public class SwipeListView extends ListView {

	/**
	 * Optional callback. While it is null, every forwarded event is dropped.
	 */
	private WheelControl swipeListener;
	private LocationSuggestionItem touchListener;

	/**
	 * 0 means undecided. ListView.CHOICE_MODE_SINGLE (1) means a horizontal swipe and
	 * CHOICE_MODE_MULTIPLE (2) means a vertical scroll. The constants are reused only as state
	 * values.
	 */
	private int swipeState = 0;

	/**
	 * Origin for slop checks. It is set on ACTION_DOWN and moved again each time handleMove sees
	 * the slop crossed.
	 */
	private float downX;

	private float downY;

	/**
	 * Paging touch slop in pixels, read from ViewConfiguration in readAttributes.
	 */
	private int touchSlop;
	/**
	 * Ids of the front and back child views in each row. 0 means not set; readAttributes resolves
	 * or rejects that.
	 */
	int frontViewId = 0;
	int backViewId = 0;

	private boolean locked = false;

	// The adapter setAdapter registered its observer on, so a later setAdapter can unregister it.
	private ListAdapter observedAdapter;
	private DataSetObserver dataSetObserver;

	/**
	 * The ids are given directly. readAttributes(null) keeps them unless either is 0, in which
	 * case it falls back to the named ids.
	 */
	public SwipeListView(Context context, int backViewId, int frontViewId){
		super(context);
		this.frontViewId = frontViewId;
		this.backViewId = backViewId;
		readAttributes(null);
	}

	/**
	 * Both XML constructors take the row view ids from attributes, falling back as readAttributes
	 * describes.
	 */
	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public WheelControl getSwipeListViewListener() {
		return swipeListener;
	}
	
	public LocationSuggestionItem getTouchListener() {
		return touchListener;
	}

	/**
	 * Starts from built-in defaults and, when attrs are given, overrides them from the
	 * SwipeListView styleable by index. Each index uses the same default as its local variable. It
	 * then creates the touch listener, configures it, and installs it as both touch and scroll
	 * listener.
	 */
	private void readAttributes(AttributeSet attrs) {

		int swipeMode = 1;
		int swipeActionLeft = 0;
		int swipeActionRight = 0;
		float swipeOffsetLeft = 0;
		float swipeOffsetRight = 0;
		boolean swipeOpenOnLongPress = true;
		boolean swipeCloseAllItemsWhenMoveList = true;
		long swipeAnimationTime = 0;
		int swipeBackLeftResId = 0;
		int swipeBackRightResId = 0;

		if (attrs != null){
			TypedArray styled = getContext().obtainStyledAttributes(attrs,
					SwipeListStyleables.styleable.SwipeListView);

			swipeMode = styled.getInt(7, 1);
			swipeActionLeft = styled.getInt(8, 0);
			swipeActionRight = styled.getInt(9, 0);
			swipeOffsetLeft = styled.getDimension(2, 0);
			swipeOffsetRight = styled.getDimension(3, 0);
			swipeOpenOnLongPress = styled.getBoolean(0, true);
			swipeAnimationTime = styled.getInteger(1, 0);
			swipeCloseAllItemsWhenMoveList = styled.getBoolean(4, true);
			swipeBackLeftResId = styled.getResourceId(10, 0);
			swipeBackRightResId = styled.getResourceId(11, 0);
			frontViewId = styled.getResourceId(5, 0);
			backViewId = styled.getResourceId(6, 0);
			styled.recycle();
		}

		// Either id missing falls back to ids named "swipelist_frontview" and "swipelist_backview"
		// in the app package. If neither kind is found, construction fails with a
		// RuntimeException.
		if (frontViewId == 0 || backViewId == 0) {
			frontViewId = getContext().getResources().getIdentifier("swipelist_frontview", "id", getContext().getPackageName());
			backViewId = getContext().getResources().getIdentifier("swipelist_backview", "id", getContext().getPackageName());
			if (frontViewId == 0 || backViewId == 0){
				throw new RuntimeException(String.format("You forgot the attributes swipeFrontView or swipeBackView. You can add this attributes or use '%s' and '%s' identifiers", "swipelist_frontview", "swipelist_backview"));
			}
		}

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		touchListener = new LocationSuggestionItem(this, frontViewId, backViewId);
		// A value of 0 or less leaves the listener's own animation time in place.
		if (swipeAnimationTime > 0) {
			touchListener.setAnimationTime(swipeAnimationTime);
		}
		touchListener.setRightOffset(swipeOffsetRight);
		touchListener.setLeftOffset(swipeOffsetLeft);
		touchListener.setSwipeActionLeft(swipeActionLeft);
		touchListener.setSwipeActionRight(swipeActionRight);
		touchListener.setSwipeMode(swipeMode);
		touchListener.setSwipeClosesAllItemsWhenListMoves(swipeCloseAllItemsWhenMoveList);
		touchListener.setSwipeOpenOnLongPress(swipeOpenOnLongPress);
		touchListener.setBackLeftResId(swipeBackLeftResId);
		touchListener.setBackRightResId(swipeBackRightResId);
		
		
		this.setOnTouchListener(touchListener);
		this.setOnScrollListener(touchListener.makeScrollListener());		
	}

    /**
     * Selection is tracked by the touch listener. This method and the next only delegate to it.
     */
    public List<Integer> getPositionsSelected() {
        return touchListener.getPositionsSelected();
    }

	public int getCountSelected(){
		return touchListener.getCountSelected();
	}
	
	/**
	 * Registers at most one observer, on the current adapter. Passing null unregisters the old one
	 * and registers nothing.
	 */
	public void setAdapter(ListAdapter adapter) {
		// The adapter set before stops telling this list of its changes.
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataSetObserver);
		}
		super.setAdapter(adapter);		
		// Clears the listener's per-row state so it does not carry over to the new adapter's rows.
		touchListener.resetItems();
		observedAdapter = adapter;
		if (adapter != null) {
		// On each data change, the callback is told first, then the per-row state is reset.
		dataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				onListChanged();
				touchListener.resetItems();
			}
		};
		adapter.registerDataSetObserver(dataSetObserver);
		}
	}

	/**
	 * Unlike the notify methods, this forwards without checking positions.
	 */
	public void dismissPositions(int[] positions) {
		if (swipeListener != null){
			swipeListener.onDismiss(positions);
		}
	}

	/**
	 * This and the following notify methods drop events for ListView.INVALID_POSITION as well as
	 * when no callback is set.
	 */
	public void notifyStartOpen(int position, int action, boolean right) {
		if (swipeListener != null && position != ListView.INVALID_POSITION) {
			swipeListener.onStartOpen(position, action, right);
		}
	}

	public void notifyStartClose(int position, boolean right) {
		if (swipeListener != null && position != ListView.INVALID_POSITION) {
            swipeListener.onStartClose(position, right);
		}
	}

	public void notifyClickFrontView(int position) {
		if (swipeListener != null && position != ListView.INVALID_POSITION) {
            swipeListener.onClickFrontView(position);
		}
	}

	public void notifyClickBackView(int position) {
		if (swipeListener != null && position != ListView.INVALID_POSITION) {
            swipeListener.onClickBackView(position);
		}
	}

	public void notifyOpened(int position, boolean toRight) {
		if (swipeListener != null && position != ListView.INVALID_POSITION) {
            swipeListener.onOpened(position, toRight);
		}
	}

	public void notifyEndOpen(int position, boolean toRight) {
		if (swipeListener != null && position != ListView.INVALID_POSITION) {
            swipeListener.onEndOpen(position, toRight);
		}
	}
	
	public void notifyEndClose(int position, boolean fromRight){
		if (swipeListener != null && position != ListView.INVALID_POSITION) {
            swipeListener.onEndClose(position, fromRight);
		}		
	}

	public void onChoiceStarted(){
		if (swipeListener != null){
            swipeListener.onChoiceStarted();
		}
		
	}
	public void onChoiceEnded(){
		if (swipeListener != null){
            swipeListener.onChoiceEnded();
		}		
	}
	public void onChoiceChanged(){
		if (swipeListener != null){
            swipeListener.onChoiceChanged();
		}		
	}	
	public void onChoiceCleared(){
		if (swipeListener != null){
            swipeListener.onChoiceCleared();
		}		
	}	
		
	protected void onListChanged(){
		if (swipeListener != null){
            swipeListener.onListChanged();
		}				
	
	}
	public void notifyScroll(int position, float offsetX){
		if (swipeListener != null && position != ListView.INVALID_POSITION) {
            swipeListener.onScroll(position, offsetX);
		}		
	}
	/**
	 * Returns -1 when there is no callback or the position is invalid.
	 */
	public int queryItemType(int position){
		if (swipeListener != null && position != ListView.INVALID_POSITION) {
            return swipeListener.queryItemType(position);
		}
		return -1;
	}

	/**
	 * Allows to register a callback especially for SwipeListView
	 * 
	 * @param swipeListViewListener
	 *            swipe callback
	 */
	public void setSwipeListViewListener(WheelControl swipeListViewListener) {
		this.swipeListener = swipeListViewListener;
	}

	/**
	 * Sets the gesture back to undecided, so the next move is classified again.
	 */
	public void clearState(){
		swipeState = 0;
	}
	/**
	 * Set the swipe offset on Right.
	 */
	public void setOffsetRight(float offsetRight) {
		this.touchListener.setRightOffset(offsetRight);
	}

	/**
	 * Set the swipe offset on Left side.
	 */
	public void setOffsetLeft(float offsetLeft) {
		this.touchListener.setLeftOffset(offsetLeft);
	}	

	/**
	 * Set if all item opened will be close when the user move ListView
	 */
	public void setSwipeCloseAllItemsWhenMoveList(boolean swipeCloseAllItemsWhenMoveList) {
		this.touchListener.setSwipeClosesAllItemsWhenListMoves(swipeCloseAllItemsWhenMoveList);
	}

	/**
	 * Set if the user can open an item with long press on cell
	 */
	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
		this.touchListener.setSwipeOpenOnLongPress(swipeOpenOnLongPress);
	}

	/**
	 * Sets the swipe mode
	 */
	public void setSwipeMode(int swipeMode) {
		this.touchListener.setSwipeMode(swipeMode);
	}

	/**
	 * Return action on left
	 * 
	 * @return Action
	 */
	public int getSwipeActionLeft() {
		return this.touchListener.getSwipeActionLeft();
	}

	/**
	 * Set action on left.
	 */
	public void setSwipeActionLeft(int action) {
		this.touchListener.setSwipeActionLeft(action);
	}

	/**
	 * Return action on right
	 * 
	 * @return Action
	 */
	public int getSwipeActionRight() {
		return this.touchListener.getSwipeActionRight();
	}

	/**
	 * Set action on right.
	 */
	public void setSwipeActionRight(int action) {
		this.touchListener.setSwipeActionRight(action);
	}

	/**
	 * Set animation time when the user drops cell
	 * 
	 * @param animationTime
	 *            milliseconds
	 */
	public void setAnimationTime(long animationTime) {
		this.touchListener.setAnimationTime(animationTime);
	}

	/**
	 * Returning true takes the touch stream away from the row's children. Interception is decided
	 * by swipeState.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		int action = MotionEventCompat.getActionMasked(ev);
		final float x = ev.getX();
		final float y = ev.getY();
		// When the list is disabled or swiping is off, plain ListView behaviour applies.
		if(!isEnabled() || !touchListener.isSwipeEnabled() ) {
			return super.onInterceptTouchEvent(ev);
		}
		// Once a swipe is decided, every event goes to the touch listener, and its result decides
		// interception.
		if (swipeState == ListView.CHOICE_MODE_SINGLE){
			return touchListener.onTouch(this, ev);
			
		}
		
		switch (action) {
		// The down event reaches both ListView and the listener so either can handle it later.
		// Returning false keeps taps going to the children.
		case MotionEvent.ACTION_DOWN:
            super.onInterceptTouchEvent(ev);
            touchListener.onTouch(this, ev);
			swipeState = 0;
			downX = x;
			downY = y;
			return false;
		// The listener always sees the release, but the list intercepts only if the gesture became
		// a scroll.
		case MotionEvent.ACTION_UP:
            touchListener.onTouch(this, ev);
			return swipeState == ListView.CHOICE_MODE_MULTIPLE;
		case MotionEvent.ACTION_MOVE:
			handleMove(x, y);
			return swipeState == ListView.CHOICE_MODE_MULTIPLE;
		case MotionEvent.ACTION_CANCEL:
			swipeState = 0;
			break;
		
		}		
		return super.onInterceptTouchEvent(ev);		
	}
	
	/**
	 * Example with touchSlop 16: a move of 20 right and 5 down makes a swipe. A move of 20 on both
	 * axes ends as a scroll, because the vertical check runs last. A move within the slop changes
	 * nothing. A later sideways move can turn a scroll back into a swipe.
	 */
	private void handleMove(float x, float y){
		final int xDiff = (int) Math.abs(x - downX);
		final int yDiff = (int) Math.abs(y - downY);

		final boolean moveX = xDiff > touchSlop;
		final boolean moveY = yDiff > touchSlop;
			
		if(moveX){
			swipeState = ListView.CHOICE_MODE_SINGLE;
			downX = x;
			downY = y;
		}
		if (moveY) {
			swipeState = ListView.CHOICE_MODE_MULTIPLE;
			downX = x;
			downY = y;
		}		
	}
}
