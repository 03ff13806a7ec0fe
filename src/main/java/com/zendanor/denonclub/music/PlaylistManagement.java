package com.zendanor.denonclub.music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.util.Log;

import com.zendanor.denonclub.R;

import java.util.Random;

/**
 * Keeps a single media-store playlist named by R.string.denon_queue as the play queue, plus static
 * playback state shared by every caller; positions are 1-based while cursor rows are 0-based.
 */
public class PlaylistManagement 
{
	
	static int repeatmode = 0;                    // flag for repeat off/on
	static int randommode = 0;                    // flag for random off/on
	/**
	 * 1-based index into the queue; playTrack reads cursor row positionInQueue - 1.
	 */
	static int positionInQueue = 1;               // current location in play queue
	static int queueSize = 0;                     // size of current queue
	/**
	 * Holds the 0-based cursor rows in shuffled order, indexed by positionInQueue - 1, so it must
	 * be rebuilt whenever the queue size changes.
	 */
	static int[] therandomlist;                   // random list to switch between queue list
	static boolean directplay = false;            // play has been initiated by user
	static int tracknumber = 1;                   // track number to display
	static int currentsongID = 0;                 // song ID of currrently playing song
	private static ContentValues[] sContentValuesCache = null;
	static boolean mainexit = false;              // update to indicate main loop is exiting
	
	/**
	 * Fills the shared cache with one batch of rows for bulkInsert; PLAY_ORDER continues from
	 * base, so with base 5 and offset 1000 the first row gets order 1005.
	 */
	private static void makeInsertItems(long [] ids, int offset, int len, int base) {
        // adjust 'len' if would extend beyond the end of the source array
        if (offset + len > ids.length) {
            // The last batch is shorter: 2500 ids in 1000-sized batches give a final len of 500.
            len = ids.length - offset;
        }
        
        // allocate the ContentValues array, or reallocate if it is the wrong size
        if (sContentValuesCache == null || sContentValuesCache.length != len) {
        	// The array is reused only when its length matches, so bulkInsert never sees stale
        	// entries past len.
        	sContentValuesCache = new ContentValues[len];
        }
        
        // fill in the ContentValues array with the right values for this pass
        for (int i = 0; i < len; i++) {
            if (sContentValuesCache[i] == null) {
                sContentValuesCache[i] = new ContentValues();
            }
            
            sContentValuesCache[i].put(Playlists.Members.PLAY_ORDER, Integer.valueOf(base + offset + i));
            sContentValuesCache[i].put(Playlists.Members.AUDIO_ID, Long.valueOf(ids[offset + i]));
        }
	}
	
	// This method removes the song selected from the queue
	public static void removeTrackFromQueue(Context context, int tracktoremove)  	
	{
		// tracktoremove is a 0-based cursor row, not the 1-based positionInQueue.
		int queueid = getQueueId(context);
		String [] mediastore_columns = { Playlists.Members.AUDIO_ID, BaseColumns._ID, Media.DATA, Media.DISPLAY_NAME, Media.ALBUM_ID, Media.ARTIST, Media.TITLE };
		
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Playlists.Members.getContentUri("external", queueid);
		Cursor m_playlist_cursor = resolver.query(uri, mediastore_columns, null, null, null);
		int colidx = m_playlist_cursor.getColumnIndexOrThrow(BaseColumns._ID);
		
		// move cursor to the track to get ID and remove
		m_playlist_cursor.moveToPosition(tracktoremove);
		// The member _ID is used, not AUDIO_ID, so only this one row goes even if the song is in
		// the queue twice.
		long id = m_playlist_cursor.getLong(colidx);
		
		// delete track with the ID
		Uri uri2 = Playlists.Members.getContentUri("external", queueid);
        context.getContentResolver().delete(ContentUris.withAppendedId(uri2, id), null, null);
		
		m_playlist_cursor.close();
		// A row removed above the playing one moves the playing song up by one.
		if (tracktoremove < tracknumber - 1)
		{
			tracknumber = tracknumber - 1;
			positionInQueue = tracknumber;
		}
		// The queue is shorter now, so the shuffle order is rebuilt as after every add.
		shuffleRandomList(context);
	}
		
	public static void addToPlaylist(Context context, long [] ids, int playlist_id)  	
	{
	      if (ids != null) 
	      {
				int size = ids.length;
				ContentResolver resolver = context.getContentResolver();
				String[] cols = new String[] 
				{ "count(*)" };
				Uri uri = Playlists.Members.getContentUri("external", playlist_id);
				Cursor cur = resolver.query(uri, cols, null, null, null);
				cur.moveToFirst();
				// The current member count becomes the starting play order, so new ids go after
				// the existing ones.
				int base = cur.getInt(0);
				cur.close();
				int numinserted = 0;
				// Inserts in batches of 1000 ids per bulkInsert call.
				for (int i = 0; i < size; i += 1000) 
				{
					makeInsertItems(ids, i, 1000, base);
					numinserted += resolver.bulkInsert(uri, sContentValuesCache);
				}
				
				// Any change in size makes the old shuffle order invalid, so it is rebuilt after
				// every add.
				shuffleRandomList(context);
	      }
	      else
	      {
	    	  Log.e("MusicBase","ListSelection null");
	      }
	}

	public static void clearPlaylist(Context context, int playlist_id)  	// remove all songs from playlist
	{
		Uri uri = Playlists.Members.getContentUri("external", playlist_id);
        
        try 
        {
        	context.getContentResolver().delete(uri, null, null); 
        }
        catch (Exception e)
        {
        // whatever, it's ok
        }
	}

	public static int getQueueId(Context context)  		// return denonqueue id or create if it doesn't exist
	{
		String[] playlist_projection = new String[] { Playlists._ID, Playlists.NAME, "_ID"};
		String queue_name = context.getString(R.string.denon_queue);
		// Doubling single quotes keeps the name valid inside the quoted literal of the where
		// clause below.
		queue_name = queue_name.replace("'", "''"); 
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Playlists.EXTERNAL_CONTENT_URI;
		String whereclause = "name = '"+ queue_name + "'";
		Cursor m_playlist_cursor = resolver.query(uri, playlist_projection, whereclause, null, null);
		
	    // getCount() throws if the query returned no cursor
		int QueueListCount = 0;
	    try
	    {
	        QueueListCount = m_playlist_cursor.getCount();
	    }
	    
	    catch (Exception e)
	    {
	    	return -1;
	    }
		
		if (QueueListCount == 0)
		{
			// The queue playlist is created on first use, then looked up again to learn the new
			// id.
			create_queue(context);
			
			// rerun the queue_id query
			m_playlist_cursor = resolver.query(uri, playlist_projection, whereclause, null, null);
			QueueListCount = m_playlist_cursor.getCount();
		}
		if (QueueListCount > 0)
		{
			int m_playlist_id_index = m_playlist_cursor.getColumnIndexOrThrow(Playlists._ID);
			m_playlist_cursor.moveToPosition(0);
			int queue_id = m_playlist_cursor.getInt(m_playlist_id_index);
			m_playlist_cursor.close();
			return queue_id;
		}
		m_playlist_cursor.close();
		
		// -1 means no queue could be found or created; callers such as playTrack check for it.
		return -1;
	}
	
	public static int getPlaylistId(Context context, String playlist_name)  		// return id of the named playlist
	{
		String[] playlist_projection = new String[] { Playlists._ID, Playlists.NAME, "_ID"};
			
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Playlists.EXTERNAL_CONTENT_URI;
		String whereclause = "name = ?";
		String[] whereargs = new String[] { playlist_name };
		Cursor m_playlist_cursor = resolver.query(uri, playlist_projection, whereclause, whereargs, null);
		
	    // getCount() throws if the query returned no cursor
		int QueueListCount = 0;
	    try
	    {
	        QueueListCount = m_playlist_cursor.getCount();
	    }
	    
	    catch (Exception e)
	    {
	    	return -1;
	    }
		
		if (QueueListCount == 0)
		{
			// This creates the queue playlist, not one named playlist_name, so a missing name
			// still returns -1 unless the second query finds it.
			create_queue(context);
			
			// rerun the playlist query
			m_playlist_cursor = resolver.query(uri, playlist_projection, whereclause, whereargs, null);
			QueueListCount = m_playlist_cursor.getCount();
		}
		if (QueueListCount > 0)
		{
			int m_playlist_id_index = m_playlist_cursor.getColumnIndexOrThrow(Playlists._ID);
			m_playlist_cursor.moveToPosition(0);
			int playlist_id = m_playlist_cursor.getInt(m_playlist_id_index);
			m_playlist_cursor.close();
			return playlist_id;
		}
		m_playlist_cursor.close();
		
		return -1;
	}
	
	private static void create_queue(Context context)   // create denonqueue
	{
		String queue_name = context.getString(R.string.denon_queue);
		ContentResolver resolver = context.getContentResolver();
        
		ContentValues values = new ContentValues(1);
        values.put(Playlists.NAME, queue_name);
        resolver.insert(Playlists.EXTERNAL_CONTENT_URI, values);
        
	}
	
	private static void create_playlist(Context context, String playlist_name)   // create playlist
	{
		ContentResolver resolver = context.getContentResolver();
            
		ContentValues values = new ContentValues(1);
		values.put(Playlists.NAME, playlist_name);
        
		try 
		{
			resolver.insert(Playlists.EXTERNAL_CONTENT_URI, values); 
		}
		
		catch (Exception e)
		{
	    // whatever, it's ok
		}
	}

	/**
	 * Returns the full new queue as a new array: the current queue with list spliced in right
	 * after positionInQueue, or list alone when the queue is empty.
	 */
	public static long [] mergeWithQueue(Context context, int queueid, long [] list)  	// insert playlist in current queue
	{	
		long mediaid = 0;
		int playlist_location = 0;
		int song_id = 0;
		
		String [] mediastore_columns = { Playlists.Members.AUDIO_ID, BaseColumns._ID, Media.DATA, Media.DISPLAY_NAME, Media.ALBUM_ID, Media.ARTIST, Media.TITLE };
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Playlists.Members.getContentUri("external", queueid);
		Cursor m_playlist_cursor = resolver.query(uri, mediastore_columns, null, null, null);
		int songid_column = m_playlist_cursor.getColumnIndexOrThrow(Playlists.Members.AUDIO_ID);
		
		int Size = m_playlist_cursor.getCount();
		int sizeoflist = list.length; 
		
		long[] returnlist = new long[Size + (sizeoflist)];
		
		int location = 1; 
		int totalsize = Size + (sizeoflist); // this is the final size of the play queue
				
		// copy the queue, inserting the new list right after the current position
		while (location <= totalsize)
		{
			// The whole list goes in one pass; Size is increased there, so later passes fall
			// through to copying the remaining queue rows.
			if ( (sizeoflist > 0) && ((Size==0) | (location == ((positionInQueue + 1)))) )
			{
				int locationInList = 0;
				{
					while (locationInList < sizeoflist)
					{
						mediaid = list[locationInList];
						returnlist[location - 1] = list[locationInList];
						locationInList = locationInList + 1;
						location = location + 1;
						Size = Size + 1;
					}
				}
			}
			else
			{
				m_playlist_cursor.moveToPosition(playlist_location);
				playlist_location = playlist_location + 1;
				song_id = m_playlist_cursor.getInt(songid_column);
				returnlist[location - 1] = song_id;
				location = location + 1;
			}
		}
		m_playlist_cursor.close();
		
		return returnlist;
	}
	
	public static void changequeue(Context context, long[] list)  	// this routine places the selected queue into the prefered list
	{
		int denonqueue_id = getQueueId(context);
		clearPlaylist(context, denonqueue_id);
		PlaylistManagement.addToPlaylist(context, list, denonqueue_id);
		// Finds the 1-based position of the current song in the new list; i is set past the end to
		// stop at the first match.
		for(int i=0;i<list.length;i++)
		{
			if(list[i] == currentsongID)
		   	{
		   		tracknumber = i+1;
		   		positionInQueue = tracknumber;
		   		i = list.length+1;
		   	}       
		}
	}

	public static String queue_control(Context context, int item, long[] list)  	// this routine handles the various options such as replace queue etc
	{
		getQueueSize(context);
		
		if (item == 0)  // insert after current track and play now
		{
			// An empty queue takes the list at its head; with nothing playing, the insert goes right
			// after track 1. Either way playback starts on the first inserted track.
			if (queueSize == 0)
			{
				positionInQueue = 0;
			}
			else if (!MusicService.MusicPlaying())
			{
				positionInQueue = 1;
			}
			
			int denonqueue_id = getQueueId(context);	
			long[] queuelist = PlaylistManagement.mergeWithQueue(context, denonqueue_id, list);
			
			PlaylistManagement.clearPlaylist(context, denonqueue_id);
			PlaylistManagement.addToPlaylist(context, queuelist, denonqueue_id);
			
			getQueueSize(context);
			// Moves onto the first inserted track, which is now one past the old position.
			positionInQueue = positionInQueue + 1;
			
			// A queue of one track can only play position 1.
			if (queueSize == 1)
			{
				positionInQueue = 1;
				PlaylistManagement.playqueuetrack(context, positionInQueue);
			}
			else
			{
				PlaylistManagement.playqueuetrack(context, positionInQueue);
			}
			return "play";
		}
		
		else if (item == 1)  // queue next
		{	
			int denonqueue_id = getQueueId(context);
			long[] queuelist = PlaylistManagement.mergeWithQueue(context, denonqueue_id, list);
			
			PlaylistManagement.clearPlaylist(context, denonqueue_id);
			PlaylistManagement.addToPlaylist(context, queuelist, denonqueue_id);
			
			getQueueSize(context);
		}
		
		else if (item == 2)  // add to queue
		{	
			int denonqueue_id = getQueueId(context);
			PlaylistManagement.addToPlaylist(context, list, denonqueue_id);
			
			getQueueSize(context);		
		}
		
		else if (item == 3)  // replace queue
		{	
			int denonqueue_id = getQueueId(context);
			PlaylistManagement.clearPlaylist(context, denonqueue_id);
			PlaylistManagement.addToPlaylist(context, list, denonqueue_id);
			
			getQueueSize(context);
			
			// A replaced queue always starts from its first track.
			positionInQueue = 1;
			playTrack(context);
			
			return "play";
		}
		
		else if (item == 4)  // cancel
		{
			return "stay";		
		}
		
		return "stay";
	}

	public static int getQueueSize(Context context) 			// returns number of tracks in denonqueue
	{
		int queueid = getQueueId(context);
		
		String [] mediastore_columns = { Playlists.Members.AUDIO_ID, BaseColumns._ID, Media.DATA, Media.DISPLAY_NAME, Media.ALBUM_ID, Media.ARTIST, Media.TITLE };
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Playlists.Members.getContentUri("external", queueid);
		Cursor m_playlist_cursor = resolver.query(uri, mediastore_columns, null, null, null);
		
		// getCount() throws if the query returned no cursor
	    try
	    {
	        queueSize = m_playlist_cursor.getCount();
	    }
	    catch (Exception e)
	    {
	    	queueSize = 0;
	    }
	    
	    try
	    {
	        m_playlist_cursor.close();
	    }
	    catch (Exception e)
	    {
	    	// ignore
	    }

		return queueSize;
	}
	
	public static void handleStop(Context context)
	{
		positionInQueue = 1;
		
		// Position is reset first, so the next play starts at the head of the queue.
		Intent play_intent = new Intent("com.zendanor.denonclub.music.action.STOP");
		context.startService(play_intent);
		
	}
	
	public static void handlePause(Context context)
	{
		Intent play_intent = new Intent("com.zendanor.denonclub.music.action.PAUSE");
		context.startService(play_intent);
		
	}

	public static void handleNextTrack(Context context)
	{
		getQueueId(context);
		getQueueSize(context);
		// Repeat mode 0 stops at the end, 1 wraps around, and 100 replays the current track.
		if (queueSize != 0)
		{
			if (repeatmode == 0)
			{
				if (positionInQueue == queueSize)
				{
					handleStop(context); 
				}
				else
				{
					positionInQueue = positionInQueue + 1;
					playTrack(context);
				}
			}
			else if (repeatmode == 100)
			{
				playTrack(context);
			}
			else if (repeatmode == 1)
			{
				if (positionInQueue == queueSize)
				{
					positionInQueue = 1;
				}
				else
				{
					positionInQueue = positionInQueue + 1;
				}
				
				playTrack(context);
			}
		}
		else
		{
			handleStop(context);
		}
	}

	public static void handlePreviousTrack(Context context)
	{
		getQueueSize(context);
		if (queueSize != 0)
		{
			if (repeatmode == 0)
			{
				// At the first track with repeat off, the current track is replayed instead of
				// moving back.
				if (positionInQueue == 1)
				{
					playTrack(context);
				}
				else
				{
					positionInQueue = positionInQueue - 1;
					playTrack(context);
				}
			}
			else if (repeatmode == 100)
			{
				playTrack(context);
			}
			else if (repeatmode == 1)
			{
				if (positionInQueue == 1)
				{
					positionInQueue = queueSize;
				}
				else
				{
					positionInQueue = positionInQueue - 1;
				}
				
				playTrack(context);
			}
		}
	}

	public static int getRepeatMode()
	{
		return repeatmode;
	}
	
	public static int getRandomMode()
	{
		return randommode;
	}
	
	public static int getQueuePosition()
	{
		return tracknumber;
	}
	
	/**
	 * Only switches between 0 and 1; mode 100 is not produced here and turns off if toggled.
	 */
	public static int handleRepeat()      		// toggle repeat off/on and return the new mode
	{
		if (repeatmode == 0)            // if off turn on
		{
			repeatmode = 1;
		}
		else
		{
			repeatmode = 0;
		}
		
		return repeatmode;
	}

	static void shuffleRandomList(Context context)
	{
		getQueueSize(context);
		int temprandomlist[] = new int[queueSize];
		
		for (int x=0;x<queueSize;x++)
		{
			temprandomlist[x] = x;
		}
		
		// randomise a list which will be the pointer for the true location in the queue
		Random rnd = new Random();
		// Fisher-Yates shuffle: every row order is equally likely.
		for (int i = temprandomlist.length - 1; i >= 0; i--)
		{
		  int index = rnd.nextInt(i + 1);
		  int a = temprandomlist[index];
		  temprandomlist[index] = temprandomlist[i];
		  temprandomlist[i] = a;
		}
	
	// assign the  temp random list into a static accessible version
	therandomlist = temprandomlist;
	
}

	
	public static int handleRandom(Context context)
	{
		if (randommode == 0)
		{
			randommode = 1;
			
			shuffleRandomList(context);
	
			return 1;
		}
		else
		{
			randommode = 0;
			return 0;
		}
	}

	
	public static void playqueuetrack(Context context, int location)
	{
		positionInQueue = location;
		directplay = true;
		playTrack(context);	
	}
	
	public static void playTrack(Context context) 
	{
		int queueid = getQueueId(context);
		if (queueid != -1)
		{
			String [] mediastore_columns = { Playlists.Members.AUDIO_ID, BaseColumns._ID, Media.DATA, Media.DISPLAY_NAME, Media.ALBUM_ID, Media.ARTIST, Media.TITLE };
			ContentResolver resolver = context.getContentResolver();
			Uri uri = Playlists.Members.getContentUri("external", queueid);
			Cursor m_playlist_cursor = resolver.query(uri, mediastore_columns, null, null, null);
			
			queueSize = m_playlist_cursor.getCount();
			
			
			if (queueSize > 0)
			{
				int music_column_index = m_playlist_cursor.getColumnIndexOrThrow(Media.DATA);
				int songid_column = m_playlist_cursor.getColumnIndexOrThrow(Playlists.Members.AUDIO_ID);
				
				
				// A direct play uses the position as given, even while random mode is on.
				if (randommode == 0 | directplay)
				{
					m_playlist_cursor.moveToPosition(positionInQueue - 1);
					tracknumber = positionInQueue;
				}
				else
				{
					// In random mode, positionInQueue selects a row through the shuffled list, and
					// the displayed track number is that row plus one.
					m_playlist_cursor.moveToPosition(therandomlist[positionInQueue - 1]);
					tracknumber = therandomlist[positionInQueue - 1] + 1;
				}
				
				String filename = m_playlist_cursor.getString(music_column_index);
				String song_id = m_playlist_cursor.getString(songid_column);
				m_playlist_cursor.close();
				
				Intent play_intent = new Intent("com.zendanor.denonclub.music.action.PLAY");
				play_intent.putExtra("filename", filename);
				play_intent.putExtra("songid", song_id);
				currentsongID = Integer.parseInt(song_id);
				context.startService(play_intent);
				
				// Cleared only after a track is sent to play, so directplay affects just one
				// start.
				directplay = false;
			}
		}
	}
	
	public static String queue_options(Context context, int item, String name)  	// this routine handles the playlist options: delete, save queue as playlist, clear queue
	{
		if (item == 0)  // delete playlist
		{
			// For delete, name carries the playlist id as text, not a name.
			int playlist_id = Integer.parseInt(name);

			Uri uri = ContentUris.withAppendedId(
					Playlists.EXTERNAL_CONTENT_URI, playlist_id);
			context.getContentResolver().delete(uri, null, null);
		}
		
		else if (item == 1)  // save playlist
		{
			
			// The playlist is created first so its id can be looked up; if the lookup fails,
			// nothing is copied.
			create_playlist(context, name);
			int playlist_id = getPlaylistId(context, name);
			if (playlist_id != -1)
			{
				int queueid = getQueueId(context);
				
				String [] mediastore_columns = { Playlists.Members.AUDIO_ID, BaseColumns._ID, Media.DATA, Media.DISPLAY_NAME, Media.ALBUM_ID, Media.ARTIST, Media.TITLE };
				ContentResolver resolver = context.getContentResolver();
				Uri uri = Playlists.Members.getContentUri("external", queueid);
				Cursor m_playlist_cursor = resolver.query(uri, mediastore_columns, null, null, null);
				
				queueSize = m_playlist_cursor.getCount();
				long[] list = new long[queueSize];
				
				for (int x=0;x< queueSize;x++)
				{
					m_playlist_cursor.moveToPosition(x);
					int songid_column = m_playlist_cursor.getColumnIndexOrThrow(Playlists.Members.AUDIO_ID);
					list[x] = m_playlist_cursor.getInt(songid_column);
				}
				
				m_playlist_cursor.close();
				
				addToPlaylist(context, list, playlist_id);
			}
			return "textinput";
		}
		
		else if (item == 2)  // clear queue
		{
			// Reset before the clear, so the size reads as empty even if the queue lookup fails.
			queueSize = 0;
			{
				int queue_id = getQueueId(context);
				PlaylistManagement.clearPlaylist(context, queue_id);
				PlaylistManagement.handleStop(context);
				positionInQueue = 1;
			}
			return "refresh";
		}
	
		return null;
	}
	
	public static void setexiting(boolean exiting)
	{	
		mainexit = exiting;

	}
	
	public static boolean exitingtest()
	{
		return mainexit;
	}
	
}
