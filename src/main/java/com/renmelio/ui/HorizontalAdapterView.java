package com.renmelio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.renmelio.util.Dimens;
import com.renmelio.util.ResourceIds;
import com.renmelio.util.UiTasks;

import java.lang.reflect.Method;

public class HorizontalAdapterView extends HorizontalScrollView 
{
	/**
	 * One rectangle shared by every instance to receive the canvas clip in onDraw; its contents
	 * are only meaningful during a single draw pass.
	 */
	private static Rect clipBounds             = new Rect();
	
	// implement interface Adapter to provides
	// data displayed by this view 
	public interface Adapter
	{
		/**
		 * getItemStart must grow with the index and items must not overlap, because indexAt does a
		 * binary search over item starts.
		 */
		int getCount();
		int getItemWidth(int index);
		/**
		 * Receives the height size from the measure spec and returns the height the item view will
		 * measure to.
		 */
		int getItemHeight(int hint_height);
		int getItemStart(int index);
		void drawItem(int index, Canvas canvas, Rect item_rect);
	}
	
	public interface OnIndexChangedListener 
    {
        void onIndexChanged(int index);
    };
    
    public interface OnItemClickListener
	{
		void onItemClick(int index);
	};
	
	public interface OnItemLongClickListener 
	{
		void onItemLongClick(int index);
	};
	
	private int                   left = 0;
	private int                    top = 0;
	private int                oldLeft = 0;
	private int                 oldTop = 0;
	private float               touchX = 0.0f;
	private float               touchY = 0.0f;
	
	// adapter to provide data to this view
	protected Adapter             adapter = null;
	// index of item to highlight
	protected int                   index = -1;
	// item padding
	protected int             itemPadding = 0;
	// item background highlight color
	protected int          highlightColor = 0;
	// width of item border
	protected int             borderWidth = 1;
	// item border color
	protected int             borderColor = 0;
	// item highlight border color
	protected int    borderHighlightColor = 0;
	// paint used to draw item highlight and borders
	protected Paint               paint   = new Paint();
	// view that do actual drawing of items
	protected ItemView           itemView = null;
	// index update listener
	protected OnIndexChangedListener indexChangedListener  = null;
	// item click listener
	protected OnItemClickListener    itemClickListener     = null;
	// item long click listener
	protected OnItemLongClickListener itemLongClickListener = null;
	
	public HorizontalAdapterView(Context context) 
	{
		super(context);
		initViews(context);
	}
	
	public HorizontalAdapterView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initViews(context);
		// Only this constructor reads the custom XML attributes; the other two keep the field
		// defaults.
		readAttributes(context, attrs);
	}
	
	public HorizontalAdapterView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	// helper static function to calculate index of item located at specified X coordinate
	public static int indexAt(Adapter adapter, int x) 
	{
		int index = -1;
		
		if (adapter != null)
		{
			int count = adapter.getCount();
			if (count != 0)
			{
				if (x >= 0 && x < adapter.getItemStart(count - 1) +
						adapter.getItemWidth(count - 1))
				{
					int first = 0;
					int last  = count - 1;
					
					while (first < last)
					{
						index = (first + last) / 2;
						
						int start = adapter.getItemStart(index);
						int width = adapter.getItemWidth(index);
						
						if (x < start)
							last = (index - 1);
						else if (x < start + width)
							first = last = index;
						else 
							first = index + 1;
					}
					
					index = first;
				}
			}
		}
		
		return index;
	}
	
	// helper function to locate reflection Method object
	// for specified handler name 
	public static Method findHandler(View view, String handler_name)
	{
		Method handler = null;
		
		// try find handler in view
		try
		{
			handler = view.getClass().getMethod(handler_name, 
					View.class, int.class);
		}
		catch (Exception e) {}
		
		// try find handler in view's context
		if ( handler == null )
		{
			try
			{
				handler = view.getContext().getClass().getMethod(handler_name,
						View.class, int.class);
			}
			catch (Exception e) {}
		}
		
		// try find handler in view's application context
		if ( handler == null )
		{
			try
			{
				handler = view.getContext().getApplicationContext().
						getClass().getMethod(handler_name, View.class, int.class);
			}
			catch (Exception e) {}
		}
		
		return handler;
	}
	
	// helper function called to initialize class internals
	private void initViews(Context context)
	{
		// prepare item view, create it, attach to parent and hook touch listener
		// to capture touch coordinates
		itemView = new ItemView(context);
		addView(itemView);
		itemView.setOnTouchListener(
			new View.OnTouchListener() 
			{
				public boolean onTouch(View view, MotionEvent event) 
				{
					// Coordinates are in item view space, which equals content x, as indexAt
					// expects. Returning false lets click and long-click handling still run.
					touchX = event.getX();
					touchY = event.getY();
					return false;
				}
			}
		);
		itemView.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					if (adapter != null)
					{
						int index = HorizontalAdapterView.indexAt(adapter, (int)touchX);
						if (index >= 0 && index < adapter.getCount())
						{
							setIndex(index);
							if (itemClickListener != null)
								itemClickListener.onItemClick(index);
						}
					}
				}
			}
		);
		itemView.setOnLongClickListener(
			new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					boolean result = false;
					
					if (adapter != null)
					{
						// The long click is consumed whenever an adapter is set, even if the touch
						// hit no item.
						result = true;
						int index = HorizontalAdapterView.indexAt(adapter, (int)touchX);
						if (index >= 0 && index < adapter.getCount())
						{
							setIndex(index);
							if (itemLongClickListener != null)
								itemLongClickListener.onItemLongClick(index);
						}
					}
					
					return result;
				}
			}
		);
	}
	
	// helper function to read custom attributes from XML and set 
	// class internals accordingly 
	private void readAttributes(Context context, AttributeSet attrs)
	{
		// Only attributes actually present are visited, so absent ones keep their defaults.
		TypedArray attributes = context.obtainStyledAttributes(
			attrs, 
			ResourceIds.Styleable.ItemAttrs
		);
		
		int count = attributes.getIndexCount();
		for (int i = 0; i < count; i++) {
			int attribute = attributes.getIndex(i);
			
			if (attribute == ResourceIds.Styleable.ItemAttrs_item_highlight)
				highlightColor = attributes.getColor(attribute, 0);
			else if (attribute == ResourceIds.Styleable.ItemAttrs_item_border_color)
				borderColor = attributes.getColor(attribute, 0);
			else if (attribute == ResourceIds.Styleable.ItemAttrs_item_border_highlight)
				borderHighlightColor = attributes.getColor(attribute, 0);
			else if (attribute == ResourceIds.Styleable.ItemAttrs_item_border_width)
				borderWidth = Dimens.parseDp(getContext(), attributes.getString(attribute));
			else if (attribute == ResourceIds.Styleable.ItemAttrs_item_padding)
				itemPadding = Dimens.parseDp(getContext(), attributes.getString(attribute));
			else if (attribute == ResourceIds.Styleable.ItemAttrs_item_index)
				index = attributes.getInt(attribute, -1);
			else if (attribute == ResourceIds.Styleable.ItemAttrs_onItemClick) 
			{
				// The handler is resolved once, at inflation, against this view and its context.
				final Method handler = HorizontalAdapterView.findHandler(this, 
						attributes.getString(attribute));
				if (handler != null)
				{
					setOnItemClickListener
					(
						new OnItemClickListener() 
						{
							public void onItemClick(int index) 
							{
								invokeHandler(HorizontalAdapterView.this, handler, index);
							}
						}
					);			
				}
			}
			else if (attribute == ResourceIds.Styleable.ItemAttrs_onItemLongClick) 
			{
				final Method handler = HorizontalAdapterView.findHandler(this, 
						attributes.getString(attribute));
				if (handler != null)
				{
					setOnItemLongClickListener
					(
						new OnItemLongClickListener() 
						{
							public void onItemLongClick(int index) 
							{
								invokeHandler(HorizontalAdapterView.this, handler, index);
							}
						}
					);			
				}
			}
		}
		
		attributes.recycle();
	}
	
	// helper function used to invoke listener for item click or item long click
	public static void invokeHandler(View parent, Method handler, int index) 
	{
		// The call target is chosen by the method's declaring class: the view, then its context,
		// then the application. This view is always passed as the View argument. Any exception,
		// including one thrown by the handler, is printed and swallowed.
		try 
		{
			Class<?> declaringClass = handler.getDeclaringClass();
			if (declaringClass.isInstance(parent))
				handler.invoke(parent, parent, index);
			else
			{
				Context context = parent.getContext();
				if (declaringClass.isInstance(context))
					handler.invoke(context, parent, index);
				else 
				{
					context = context.getApplicationContext();
					if (declaringClass.isInstance(context))
						handler.invoke(context, parent, index);
					else
						throw new RuntimeException("method " + handler.getName() + " is not from " +
								"any view, any activity and any application");
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	// scroll view to specified index
	public void scrollToIndex()
	{
		if (index >= 0 && index < adapter.getCount())
		{
			int startX = getScrollX();
			int endX   = startX;
			int x      = adapter.getItemStart(index);
			int width  = adapter.getItemWidth(index);
			
			if (x < getScrollX())
				endX = x;
			else if (x + width > getWidth() + startX)
				endX = x + width - getWidth();
			
			if (startX != endX)
				smoothScrollTo(endX, getScrollY());
			itemView.invalidate();
		}
	}
	
	// class that implements drawing process for this view
	protected class ItemView extends View
	{
		// working instances of class Rect used during drawing process
		// to avoid creating intermediate object
		private Rect clipRect  = new Rect();
		private Rect itemRect  = new Rect();
		
		ItemView(Context context) 
		{
			super(context);
			// A color of 0 makes the background transparent, so only the items paint.
			setBackgroundColor(0);
		}
		
		// return number of items present 
		int getItemCount()
		{
			return adapter == null ? 0 : adapter.getCount();
		}
		
		// perform actual drawing, drawing algorithm relies on the fact that
		// item X coordinate grows continuously when its index increases (true
		// for any one-dimensional scrollable view)
		public void onDraw(Canvas canvas) 
		{
			if (adapter == null)
				return;
			int count = adapter.getCount();
			if (count == 0)
				return;
			HorizontalAdapterView view = HorizontalAdapterView.this;
			int scrollStartEdge = view.getScrollX();
			int scrollEndEdge   = scrollStartEdge + view.getWidth();
			int firstItemEdge   = adapter.getItemStart(0);
			// Never starts drawing left of the first item.
			if (scrollStartEdge < firstItemEdge)
			{
				if (firstItemEdge >= scrollEndEdge)
					// scrolled away from the first item, nothing to draw
					return;
				scrollStartEdge = firstItemEdge;
			}
			// calculate clipping rectangle in coordinates of this view
			clipRect.left   = scrollStartEdge;
			clipRect.right  = scrollEndEdge;
			clipRect.top    = view.getScrollY();
			clipRect.bottom = clipRect.top + view.getHeight();
			// get canvas clip and intersect with calculated rectangle
			if (canvas.getClipBounds(clipBounds) && clipRect.intersect(clipBounds))
			{	
				// find index of the first visible item, draw the items
				// until we reached offscreen item
				int startEdge = clipRect.left;
				int endEdge   = clipRect.right;
				// Gives -1 when the start edge lies past the last item, so nothing is drawn.
				int item      = indexAt(adapter, startEdge);
				if (item >= 0)
				{
					boolean border    = 
						borderColor != 0 && borderWidth > 0;
					// Whenever normal borders are on, the selected item also gets a border, drawn
					// in borderHighlightColor.
					boolean highlight = border || borderHighlightColor != 0;
					for (; item < count; ++item)
					{
						// calculate item rectangle
						clipRect.left  = adapter.getItemStart(item);
						// Padding is added on the right only, but the rect is inset on both sides.
						// Start 100, width 50, padding 4 gives clip 100..154 and item rect
						// 104..150.
						clipRect.right = clipRect.left + 
								adapter.getItemWidth(item) + itemPadding;
						if (clipRect.left >= endEdge || clipRect.right <= startEdge)
							// next item missed visible rectangle to draw, 
							// we can break
							break;
						// draw highlighted item
						itemRect.set(clipRect);
						itemRect.inset(itemPadding, itemPadding);
						if (item == index && highlightColor != 0)
						{
							paint.setStyle(Paint.Style.FILL);
							paint.setColor(highlightColor);
							canvas.drawRect(itemRect, paint);
						}
						// draw item itself
						adapter.drawItem(item, canvas, itemRect);
						// draw border around item if necessary
						if ((item == index && highlight) || (item != index && border))
						{
							paint.setStyle(Paint.Style.STROKE);
							paint.setStrokeWidth(borderWidth);
							paint.setColor(item == index ? 
									borderHighlightColor : borderColor);
							// The stroke is centered on the path, so a half-width inset keeps it
							// inside the item rect. Width 3 insets by 1.
							itemRect.inset(borderWidth / 2, borderWidth / 2);
							canvas.drawRect(itemRect, paint);
						}
					}
				}
			}
		}
		
		// override method to properly compute view size to fit the content 
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
		{
			int count = getItemCount();
			if (count == 0)
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			else
			{
				// The width spec is ignored. Width is the end of the last item plus padding; the
				// adapter decides the height from the spec size.
				int hintH = MeasureSpec.getSize(heightMeasureSpec);
				int newH  = adapter.getItemHeight(hintH);
				int width = adapter.getItemStart(count - 1) +
	            		adapter.getItemWidth(count - 1) + itemPadding;
				
				setMeasuredDimension(width, newH);
			}
		}
	}
	
	// overriden to capture current scroll position
	@Override
	protected void onScrollChanged(int newLeft, int newTop,	int oldLeft, int oldTop) 
	{
		super.onScrollChanged(newLeft, newTop, oldLeft, oldTop);
		
		if (newLeft != oldLeft || newTop != oldTop)
		{
			Log.d("HorizontalListView", 
				"onScrollChanged " + newLeft + ", " + newTop + ", " + oldLeft + ", " + oldTop);
			
			// A vertical change repaints everything. Horizontal changes are coalesced: the first
			// records the old position, later ones only update left, and one delayed runnable
			// repaints afterwards.
			if (newTop != oldTop)
				itemView.invalidate();
			else if (scrollPending)
			{
				left = newLeft;
				  top = newTop;
			}
			else
			{
				left         = newLeft;
				top          = newTop;
				this.oldLeft = oldLeft;
				this.oldTop  = oldTop;
				
				scrollPending = true;
				// The delay of 60 sets how long horizontal scroll events are gathered before a
				// repaint.
				UiTasks.postDelayed(getContext(), scrollRunnable, 60);
			}
		}
	}
	
    // sync variables to keep first and last scrolled x coordinates
	// and corresponding boolean flag
    private boolean scrollPending = false;
    
    // runnable invoked when scrolling activity is stopped to update
    // view
    private Runnable scrollRunnable = new Runnable() 
    {
		public void run() 
		{
			// Repaints only the strip exposed since the first recorded position. oldLeft 0, left
			// 50, width 300 gives 300..350; scrolling back from 50 to 0 gives 0..50.
			int  width = getWidth();
			int height = getHeight();
			int x1, x2;
			if (left > oldLeft)
			{
				x1 = oldLeft + width;
				x2 = x1 + left - oldLeft;
			}
			else
			{
				x1 = left;
				x2 = x1 + oldLeft - left;
			}
			Log.d("HorizontalListView", "_left = " + left +
					", _oldLeft = " + oldLeft + ", sx1 = " + x1 + ", sx2 = " + x2);
			itemView.invalidate(x1, top, x2, top + height);
			// Cleared last, so the next horizontal change again records a fresh old position.
			scrollPending = false;
		}
	};
    
	// setter method to bind new adapter
	public void setAdapter(Adapter newAdapter)
	{
		// The index is not reset. The item view's layout is requested (and with it this view's)
		// because its measured width depends on the adapter.
		adapter = newAdapter;
		itemView.invalidate();
		itemView.requestLayout();
	}
	
	// return number of items or 0 if this view has no adapter
	public int getCount()
	{
		return itemView == null ? 0 : itemView.getItemCount();
	}
	
	// return currently selected index
	public int getIndex()
	{
		return index;
	}
	
	// set new selected index
	public void setIndex(int newIndex)
	{
		// Ignored without an adapter. There is no range check and the listener fires even if the
		// index is unchanged; scrolling happens only for an in-range index.
		if (adapter != null)
		{
			index = newIndex;
			if (indexChangedListener != null)
					indexChangedListener.onIndexChanged(index);
			scrollToIndex();
		}
	}
	
	// set index update listener
	public void setOnIndexChangedListener(OnIndexChangedListener newListener)
	{
		indexChangedListener = newListener;
		// The new listener is told the current index at once, which may be -1.
		if (indexChangedListener != null)
			indexChangedListener.onIndexChanged(index);
	}
	
	// set item click listener
	public void setOnItemClickListener(OnItemClickListener newListener)
	{
		itemClickListener = newListener;
	}
	
	// set item long click listener
	public void setOnItemLongClickListener(OnItemLongClickListener newListener)
	{
		itemLongClickListener = newListener;
	}
}
