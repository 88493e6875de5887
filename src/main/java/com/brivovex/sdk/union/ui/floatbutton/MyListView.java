/*
 * A ListView that measures itself at its full content height, so every row shows when it sits
 * inside a scrolling parent. It also lets an optional gesture detector veto touch interception.
 * Interception happens only when the base list would intercept and the detector, if one is set,
 * also returns true.
 */
package com.brivovex.sdk.union.ui.floatbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 自定义 ListView<br/>
 *
 * 重写  onMeasure 方法
 *
 */
public class MyListView extends ListView
{
	
	private GestureDetector gestureDetector;
	
	public MyListView(Context context)
	{
		super(context);
	}
	
	public MyListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Only the XML-inflation constructor turns off the fading edge.
		setFadingEdgeLength(0);
	}
	
	public MyListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Without a gesture detector the list intercepts as a plain ListView does.
		return super.onInterceptTouchEvent(ev) && (gestureDetector == null || gestureDetector.onTouchEvent(ev));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// 高度取最大值，使列表完全展开
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
