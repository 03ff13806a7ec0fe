/*
 * Callbacks for a drag over a ListView: pointer moves, plus drag start and stop.
 */
package com.zendanor.denonclub.music;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	public void onDrag(int x, int y, ListView listView);
	public void onStartDrag(View itemView);
	public void onStopDrag(View itemView);
}
