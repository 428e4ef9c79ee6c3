package com.lorridex.misrecetas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by dragging. A drag starts only when the press lands in the
 * rightmost 100 pixels of the list. A bitmap of the row then follows the finger in its own window.
 */
public class ClsDragNDropListView extends ListView {

	// Interface para obtener el arrastre y la posición los elementos
	PositionListener dropListener;
	ItemListener dragListener;
	Marker removeListener;

	// Variables usadas durante el arrastre
	ImageView floatingView;
	/**
	 * Distance from the finger to the top of the row, corrected to screen coordinates, so the
	 * floating image keeps the same grip point while it moves.
	 */
	int touchOffsetY;
	int sourcePosition;
	int targetPosition;
	boolean dragging;

	public ClsDragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(PositionListener listener) {
		dropListener = listener;
	}

	public void setDragListener(ItemListener listener) {
		dragListener = listener;
	}

	public void setRemoveListener(Marker listener) {
		removeListener = listener;
	}

	/**
	 * Se invoca cada vez que coge y mueve el registro (cambia la coordenada Y)
	 *
	 * @param x
	 *            coordenada X
	 * @param y
	 *            coordenada Y
	 */
	private void moveFloatingView(int x, int y) {

		if (floatingView != null) {
			// Obtain layout params and update y-coord
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();
			params.x = x;
			params.y = y - touchOffsetY;
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.updateViewLayout(floatingView, params);
			// Avisa al Listener (si tiene)
			if (dragListener != null)
				dragListener.onDrag(x, y, null);
		}
	}

	/**
	 * Crea la imagen animada para "arrastrar" el elemento seleccionado
	 *
	 * @param index
	 *            posicion actual del registro
	 * @param y
	 *            coordenada Y
	 */
	private void createFloatingView(int index, int y) {

		// Destroy current floating view (if applicable)
		destroyFloatingView(index);

		// Get the custom list view item to be dragged (at the given index)
		View item = getChildAt(index);

		if (item == null)
			return; // Return when out of bounds

		// Obtain a bitmap drawing of this list view item
		item.setDrawingCacheEnabled(true);
		// The cache is cleared before onStartDrag runs and before getDrawingCache, so the
		// captured bitmap shows the row as the listener leaves it.
		item.destroyDrawingCache();

		if (dragListener != null)
			dragListener.onStartDrag(item);

		Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

		// Layout parameters for the floating view
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.TOP;
		params.x = 0;
		params.y = y - touchOffsetY;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// NOT_TOUCHABLE lets touches pass through to the list, so it keeps getting move and up
		// events. NOT_FOCUSABLE leaves input focus with the activity.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = 0;

		// Init an ImageView that will hold a bitmap of the floating view
		Context context = getContext();
		ImageView view = new ImageView(context);
		view.setImageBitmap(bitmap);

		// Obtain a WindowManager and add the floating view
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(view, params);

		floatingView = view;

	}

	/**
	 * Elimina la imagen animada (cuando deja de "arrastrar")
	 *
	 * @param index
	 *            posicion actual
	 */
	private void destroyFloatingView(int index) {

		if (floatingView != null) {

			if (dragListener != null)
				dragListener.onStopDrag(getChildAt(index));

			floatingView.setVisibility(View.GONE);

			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(floatingView);
			floatingView.setImageDrawable(null);
			floatingView = null;
		}

	}

	/**
	 * Gestiona el arrastre cuando se pulsa en el borde derecho del elemento
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		final int action = ev.getAction();
		final int xT = ((int) ev.getX());
		final int yT = ((int) ev.getY());
		final int tamPantalla = getResources().getDisplayMetrics().widthPixels;
		// Negated half of the spare screen width, plus 5. Example: with a 1080 px screen and a
		// 1000 px list, this gives -40 + 5 = -35.
		final int floatingX = -((int) ((float) tamPantalla - getWidth()) / 2) + 5;
		final int dragZoneLeft = (getWidth() - 100);

		// The flag is set only on ACTION_DOWN. A gesture that starts outside the handle zone gets
		// normal ListView scrolling and clicks.
		if (action == MotionEvent.ACTION_DOWN && xT > dragZoneLeft) {
			dragging = true;
		}

		if (!dragging) {
			return super.onTouchEvent(ev);
		}

		switch (action) {

			case MotionEvent.ACTION_DOWN:
				sourcePosition = pointToPosition(xT, yT);
				if (sourcePosition != INVALID_POSITION) {
					// pointToPosition returns an adapter position, but getChildAt needs an index
					// among the visible children, hence the subtraction.
					final int itemPos = sourcePosition - getFirstVisiblePosition();
					touchOffsetY = (yT - getChildAt(itemPos).getTop());
					// getRawY minus getY is the list's top on screen. The floating window uses
					// screen coordinates, so the offset absorbs that difference.
					touchOffsetY -= ((int) ev.getRawY() - yT);
					createFloatingView(itemPos, yT);
					moveFloatingView(floatingX, yT);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				moveFloatingView(floatingX, yT);
				break;

			case MotionEvent.ACTION_UP:
			// Cancel, and any other unlisted action, ends the drag like ACTION_UP. The drop
			// listener fires only when both the start and end points lie on a row.
			default:
				dragging = false;
				targetPosition = pointToPosition(xT, yT);
				destroyFloatingView(sourcePosition - getFirstVisiblePosition());
				if (dropListener != null && sourcePosition != INVALID_POSITION && targetPosition != INVALID_POSITION) {
					dropListener.onDrop(sourcePosition, targetPosition);
				}
				break;
		}
		return true;
	}

}
