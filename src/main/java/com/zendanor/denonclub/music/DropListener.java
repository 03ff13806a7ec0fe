/*
 * Single callback receiving the from and to positions when a drop ends.
 */
package com.zendanor.denonclub.music;

public interface DropListener {
	public void onDrop(int from, int to);
}
