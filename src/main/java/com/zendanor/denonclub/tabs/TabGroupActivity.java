package com.zendanor.denonclub.tabs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import com.zendanor.denonclub.R;

/**
 * Base of the tab groups. Child screens are started inside the tab with startChildActivity, and
 * the group keeps their ids as a back stack: finishing the shown child brings back the one
 * before it, and finishing the last one finishes the group.
 */
public class TabGroupActivity extends ActivityGroup {

	private static final String TAG = "TabGroupActivity";

	/**
	 * Child ids, oldest first; the last one is the child shown. Each id appears once, because the
	 * LocalActivityManager keeps one record per id.
	 */
	private ArrayList<String> mIdList = new ArrayList<String>();
	/**
	 * The intent each child id was last started with, used to show it again on the way back.
	 */
	private HashMap<String, Intent> mIntentList = new HashMap<String, Intent>();

	/**
	 * Starts the intent as a child of this group and shows its window inside the tab. The id is
	 * the child's name in the group; starting an id again always gives a new instance, which
	 * replaces the old one and moves to the top of the back stack.
	 */
	public void startChildActivity(String id, Intent intent) {
		// Without CLEAR_TOP the manager would only resume the old instance when the intents are
		// equal, and a page that reads its content from statics in onCreate would not reload.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window window = getLocalActivityManager().startActivity(id, intent);
		// With no window, the back stack and the stored intents stay as they were.
		if (window != null) {
			// Removing before adding moves an id that is already present to the top instead of
			// listing it twice.
			mIdList.remove(id);
			mIdList.add(id);
			mIntentList.put(id, intent);
			setContentView(window.getDecorView());
		}
	}

	/**
	 * Called when a child finishes. The child shown is removed and the previous one is shown again
	 * as a new instance; the group itself finishes when no previous child is left. A child below
	 * the top (it started the next page and then finished itself) is only forgotten, and an
	 * instance already replaced by a new one under the same id is ignored.
	 */
	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		String childId = null;
		for (String id : mIdList) {
			// An identity check: an instance that was replaced under the same id no longer
			// matches, so it is ignored below.
			if (manager.getActivity(id) == child) {
				childId = id;
				break;
			}
		}
		if (childId == null) {
			Log.i(TAG, "Finished child is no longer in the group");
			return;
		}

		int last = mIdList.size() - 1;
		if (!childId.equals(mIdList.get(last))) {
			Log.i(TAG, "Forgetting child " + childId);
			manager.destroyActivity(childId, true);
			mIdList.remove(childId);
			mIntentList.remove(childId);
			return;
		}

		// The child shown is the only one left.
		if (last < 1) {
			// The first child of the tab is leaving: the tab goes with it.
			finish();
			return;
		}

		manager.destroyActivity(childId, true);
		// The index overload: this removes the top entry, which is childId.
		mIdList.remove(last);
		mIntentList.remove(childId);

		// With ids [a, b, c], last is 2; c is removed and b, at index 1, is shown again.
		String previousId = mIdList.get(last - 1);
		Log.i(TAG, "Back to child " + previousId);
		// The stored intent still carries CLEAR_TOP, so b comes back as a new instance and rereads
		// its content.
		Window window = manager.startActivity(previousId, mIntentList.get(previousId));
		setContentView(window.getDecorView());
	}

	/**
	 * Back normally reaches the child first; if it reaches the group, the child shown finishes.
	 */
	@Override
	public void onBackPressed() {
		int length = mIdList.size();
		if (length > 0) {
			Activity current = getLocalActivityManager().getActivity(mIdList.get(length - 1));
			// Without a live child, back finishes the whole group.
			if (current != null) {
				finishFromChild(current);
				return;
			}
		}
		finish();
	}

	/**
	 * Asks for a search text in a dialog and hands it to search(text). The groups that search call
	 * it from onSearchRequested, where the child screens' search buttons
	 * (getParent().onSearchRequested()) and the search key arrive.
	 */
	protected boolean askSearchText(String message) {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setMessage(message).setView(input)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						search(input.getText().toString());
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
		// Returning true tells the caller that the search request was handled.
		return true;
	}

	/** Shows in this group what is found for the text the user typed. */
	protected void search(String text) {
	}
}
