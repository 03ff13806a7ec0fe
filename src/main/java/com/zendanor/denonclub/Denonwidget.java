package com.zendanor.denonclub;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

import com.zendanor.denonclub.music.MusicImageLoader;
import com.zendanor.denonclub.music.MusicService;
import com.zendanor.denonclub.music.Nowplayingbar;
import com.zendanor.denonclub.radio.RadioService;

/**
 * The home-screen widget: cover, artist and track of what plays, a play/pause button for what is
 * loaded, a next button for the music player, and a button that opens the app. The players send it
 * explicit broadcasts:
 * ACTION_WIDGET_RECEIVER with mode 1 (music, "albumid") or 2 (radio), and ACTION_WIDGET_RESET
 * (mode 0, stopped); "status" is "Playing", "Paused" or "Stopped".
 */
public class Denonwidget extends AppWidgetProvider {

	private static final String TAG = "Denonwidget";

	public static final String ACTION_WIDGET_RECEIVER = "ACTION_WIDGET_RECEIVER";
	public static final String ACTION_WIDGET_RESET = "ACTION_WIDGET_RESET";
	public static final String ACTION_WIDGET_PLAYPAUSE = "ACTION_WIDGET_PLAYPAUSE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_WIDGET_RECEIVER.equals(action)) {
			// A missing mode is 0, which draws the stopped state without a cover.
			int mode = intent.getIntExtra("mode", 0);
			String status = intent.getStringExtra("status");
			// A player's late update after it stopped does not cover what the other one plays.
			if (!"Playing".equals(status) && (mode == 1 ? RadioService.isPlaying() : MusicService.isPlaying())) {
				// Mode 1 checks the radio, and any other mode checks music. Example: music's
				// "Paused" is dropped while the radio plays, but a "Playing" update always gets
				// through.
				return;
			}
			Bitmap cover = null;
			if (mode == 1) {
				// A missing albumid gives -1, which MusicImageLoader treats as a song lookup.
				int albumid = intent.getIntExtra("albumid", -1);
				cover = MusicImageLoader.getArtwork(context, -1, albumid, true);
			} else if (mode == 2) {
				cover = new Nowplayingbar().getCover(context);
			}
			Log.i(TAG, "Widget update, mode " + mode + ", " + status);
			// Every instance of the widget gets the same views through the provider's component
			// name.
			updateWidgets(context, buildViews(context, mode, status, cover));
		} else if (ACTION_WIDGET_RESET.equals(action)) {
			// Usually arrives in a fresh process (the app exits right after sending it), so the
			// stopped state is drawn from the intent alone.
			Log.i(TAG, "Widget reset");
			updateWidgets(context, buildViews(context, 0, intent.getStringExtra("status"), null));
		} else if (ACTION_WIDGET_PLAYPAUSE.equals(action)) {
			// As the media buttons: the radio stops and resumes its station, music pauses and resumes.
			if ("radio".equals(Nowplayingbar.getNPLocation())) {
				if (RadioService.isPlaying()) {
					RadioService.handleStop();
				} else {
					RadioService.resumePlayback();
				}
			} else {
				context.startService(new Intent(context, MusicService.class).setAction(MusicService.ACTION_PLAYPAUSE));
			}
		} else {
			// Standard widget broadcasts go to AppWidgetProvider, which calls onUpdate for an
			// update.
			super.onReceive(context, intent);
		}
	}

	/**
	 * A new or refreshed widget shows what the now-playing bar holds, or the stopped state when
	 * nothing has played yet.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		String location = Nowplayingbar.getNPLocation();
		int mode = 0;
		String status = "Stopped";
		Bitmap cover = null;
		if ("music".equals(location)) {
			mode = 1;
			if (MusicService.isPlaying()) {
				status = "Playing";
			}
			cover = new Nowplayingbar().getCover(context);
		} else if ("radio".equals(location)) {
			mode = 2;
			if (RadioService.isPlaying()) {
				status = "Playing";
			}
			cover = new Nowplayingbar().getCover(context);
		}
		// Only the widget ids passed in are updated here, while broadcasts update all of them.
		appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context, mode, status, cover));
	}

	private void updateWidgets(Context context, RemoteViews views) {
		AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, Denonwidget.class), views);
	}

	private RemoteViews buildViews(Context context, int mode, String status, Bitmap cover) {
		RemoteViews views = new RemoteViews(context.getPackageName(), getLayout(context));

		String artist = "";
		String track = "";
		if (mode == 1) {
			artist = Nowplayingbar.getArtist();
			track = Nowplayingbar.getTrack();
		} else if (mode == 2) {
			artist = Nowplayingbar.GetStationInfo("name");
			track = Nowplayingbar.GetStationInfo("info");
		}
		// Missing text is shown as empty.
		views.setTextViewText(R.id.widget_artist, (artist == null) ? "" : artist);
		views.setTextViewText(R.id.widget_track, (track == null) ? "" : track);

		if (cover != null) {
			views.setImageViewBitmap(R.id.widget_coverart, cover);
		} else {
			// Each update replaces the whole view, so the cover is always set, and the fallback
			// image is used when there is none.
			views.setImageViewResource(R.id.widget_coverart, R.drawable.nowplaying_album_missing_cover);
		}

		// The button offers what a press will do: pause while playing, play otherwise.
		if ("Playing".equals(status)) {
			views.setImageViewResource(R.id.widget_playpause, R.drawable.playcontrols_pause);
		} else {
			views.setImageViewResource(R.id.widget_playpause, R.drawable.playcontrols_play);
		}

		Intent playpause = new Intent(context, Denonwidget.class);
		playpause.setAction(ACTION_WIDGET_PLAYPAUSE);
		// The three PendingIntents are of different kinds (broadcast, service, activity), so they
		// can share request code 0 without replacing each other.
		views.setOnClickPendingIntent(R.id.widget_playpause, PendingIntent.getBroadcast(context, 0, playpause, 0));

		Intent next = new Intent(context, MusicService.class);
		next.setAction(MusicService.ACTION_NEXT);
		// Next always goes to the music service, even while the radio is the loaded player.
		views.setOnClickPendingIntent(R.id.widget_nexttrack, PendingIntent.getService(context, 0, next, 0));

		Intent launch = new Intent(context, Splash.class);
		// The widget starts the activity from outside any task of the app, so it needs
		// FLAG_ACTIVITY_NEW_TASK.
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.launch_button, PendingIntent.getActivity(context, 0, launch, 0));

		return views;
	}

	/**
	 * Each flavour has its own widget layout, chosen by app_name as elsewhere in the app.
	 */
	private int getLayout(Context context) {
		// Only the club and travel names get their own layout; any other name gets the default
		// one.
		String app_name = context.getString(R.string.app_name);
		if (app_name.equals(context.getString(R.string.club))) {
			return R.layout.widgetclub;
		} else if (app_name.equals(context.getString(R.string.travel))) {
			return R.layout.widgettravel;
		}
		return R.layout.widget;
	}
}
