package com.zendanor.denonclub.music;

/**
 * Called with the list index of an item the user chose to remove.
 */
public interface RemoveListener 
{
	/**
	 * This method handles the event of clicking on the remove item of the
	 * dialog for edit queue or delete browse list
	 * 
	 * @param ListIndex
	 *            The index position of the item being deleted from the list
	 */
	public void onRemove(int ListIndex);
}
