/*
 * Receives playback broadcasts and keeps the now-playing state in static fields that screens read
 * through static getters. A broadcast whose songid is numeric is treated as music: when the id
 * changes, the artist, album and track are stored and pushed to the bound bar views, and the
 * song's artwork is written as a PNG to a cover file on external storage. A songid of "RADIO" is
 * treated as radio: station fields are stored once per new station id, the text lines are
 * refreshed, and the station image is downloaded in the background into the same file. Screens
 * bind their bar views through SetNPbar or SetNPbarRADIO and read the cover back through getCover,
 * and any unbound view is skipped.
 */
package com.zendanor.denonclub.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendanor.denonclub.DenonMobile;
import com.zendanor.denonclub.R;
import com.zendanor.denonclub.radio.ImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Nowplayingbar extends BroadcastReceiver {
	
	Context mcontext;
	/**
	 * Application context from DenonMobile, used by the background tasks, which receive no context
	 * of their own.
	 */
	Context ourcontext = DenonMobile.getContext();
	
	static Bitmap cover;
	Handler m_handler;
	private static final String TAG = "NPBar Receiver";
	static ImageView image;
	static TextView artist;
	static TextView track;
	static TextView stationname;
	static TextView info_nowplaying;
	
	/**
	 * Music metadata. The setters below keep the old value when given null, so a missing extra
	 * does not blank the bar.
	 */
	static String m_artist = null;
	static String m_album = null;
	static String m_track = null;
	 
	/**
	 * Station state, cleared together by ResetStationInfo, which leaves m_stationARTIST and
	 * m_stationTRACK untouched.
	 */
	static String m_stationURL = null;
	static String m_stationNAME = null;
	static String m_stationINFO = null;
	static String m_stationIMAGE = null;
	static String m_stationID = null;
	static String m_stationSLOGAN = null;
	static Boolean m_stationISPRESET = false;
	static String m_stationARTIST = null;
	static String m_stationTRACK = null;
	
	/**
	 * The last text written to each radio line, used by updateArtistTrack to skip unchanged
	 * values.
	 */
	static String last_song_text;
	static String last_artist_text;
	static String last_station_info;
	
	/**
	 * "music" or "radio" depending on the last handled broadcast, and null until one arrives;
	 * Music_main's play button reads it.
	 */
	static String nplocation;
	
	/**
	 * Change detection: the music branch reloads only when songid differs from oldsong_id, and the
	 * radio branch only when stationid differs from oldstation_id.
	 */
	static String oldstation_id = null;
	static String song_id = null;
	static int oldsong_id = -1;
	
	/**
	 * Built once at class load from the app name, so each app variant keeps its own cover file in
	 * RadioImageCache. DenonMobile's context must be available before this class is first touched.
	 */
	static String ourCoverArt = "NPCOVER_"+DenonMobile.getContext().getString(R.string.app_name)+".PNG";
	
	/**
	 * Clearing the ids and metadata makes the next broadcast count as a new song, even when its id
	 * matches the previous one.
	 */
	public static void SetDefaultIDs() {
		oldstation_id = null;
		oldsong_id = -1;
		m_artist = null;
		m_album = null;
		m_track = null;
	}
	
	static Nowplayingbar npbar = null;
	
	public static String getNPCoverArt() {
		return ourCoverArt;
	}
	
	public static void SetARTIST(String newartist) {
		if(newartist != null) {
		m_artist = newartist;
		}
	}
	
	public static void SetALBUM(String newalbum) {
		if(newalbum != null) {
		m_album = newalbum;
		}
	}
	
	public static void SetTRACK(String newtrack) {
		if(newtrack != null) {
		m_track = newtrack;
		}
	}
	
	public static void ResetStationInfo() {
    	m_stationNAME = null;
	 	m_stationINFO = null;
	 	m_stationIMAGE = null;
	 	m_stationURL = null;
	 	m_stationISPRESET = false;
	 	m_stationID = null;
	 	m_stationSLOGAN = null;
	 	oldstation_id = null; // force reload of station
	}
	
	/**
	 * The keys name, info, image, url, id and slogan return station fields, while artist and track
	 * return the music fields through getArtist and getTrack. A null key or any other key returns
	 * null.
	 */
	public static String GetStationInfo(String value) {
		String returnValue = null; 
    	if(value != null) {
    	 if(value == "name") { 
    		returnValue = m_stationNAME;
    	 } else if(value == "info") { 
    		returnValue = m_stationINFO;
    	 } else if(value == "image") { 
    		returnValue = m_stationIMAGE;
    	 } else if(value == "url") { 
    		returnValue = m_stationURL;
    	 } else if(value == "id") { 
     		returnValue = m_stationID;
    	 } else if(value == "artist") { 
     		returnValue = getArtist();
    	 } else if(value == "track") { 
      		returnValue = getTrack();
         } else if(value == "slogan") { 
         	returnValue = m_stationSLOGAN;
         }
    }
    	return returnValue;
	}
	
	public static Boolean GetStationIsPreset() {
		return m_stationISPRESET;
	}
	
	/**
	 * The name, info, image, URL and slogan setters ignore both null and empty strings, whereas
	 * the id, artist, track and preset setters ignore only null.
	 */
	public static void SetSTATIONNAME(String newstationname) {
		if(newstationname != null && !newstationname.equals("")) {
		m_stationNAME = newstationname;
		}
	}
	
	public static void SetSTATIONINFO(String newstationinfo) {
		if(newstationinfo != null && !newstationinfo.equals("")) {
		m_stationINFO = newstationinfo;
		}
	}
	
	public static void SetSTATIONIMAGE(String newstationimage) {
		if(newstationimage != null && !newstationimage.equals("")) {
		m_stationIMAGE = newstationimage;
		}
	}
	
	public static void SetSTATIONURL(String newstationurl) {
		if(newstationurl != null && !newstationurl.equals("")) {
		m_stationURL = newstationurl;
		}
	}
	
	public static void SetSTATIONISPRESET(Boolean newstationispreset) {
		if(newstationispreset != null) {
		m_stationISPRESET = newstationispreset;
		}
	}
	
	public static void SetSTATIONID(String newstationid) {
		if(newstationid != null) {
		m_stationID = newstationid;
		}
	}
	
	public static void SetSTATIONSLOGAN(String newstationslogan) {
		if(newstationslogan != null && !newstationslogan.equals("")) {
		m_stationSLOGAN = newstationslogan;
		}
	}
	
	public static void SetSTATIONSongARTIST(String newstationartist) {
		if(newstationartist != null) {
		m_stationARTIST = newstationartist;
		}
	}
	
	public static void SetSTATIONSongTRACK(String newstationtrack) {
		if(newstationtrack != null) {
		m_stationTRACK = newstationtrack;
		}
	}
	
    /**
     * Puts the slogan in the artist field so updateArtistTrack shows it on the first radio line. A
     * null slogan clears the artist, after which updateArtistTrack leaves that line unchanged.
     */
    public static void SetSECONDLINETOLOGAN() {
    	m_artist = m_stationSLOGAN; // for update of radio text fields
    }
	
    /**
     * Both binders look up the same two TextView ids. The music binder stores them as artist and
     * track, the radio binder as stationname and info_nowplaying, and each branch of onReceive
     * writes only through its own names.
     */
    public static void SetNPbar(Activity A) {
		image = (ImageView) A.findViewById(R.id.nowplayingbar_cover);
		artist = (TextView) A.findViewById(R.id.nowplaying_artist);
		track = (TextView) A.findViewById(R.id.nowplaying_track);
	}
    
    
    public static void SetNPbarRADIO(Activity A) {
		image = (ImageView) A.findViewById(R.id.nowplayingbar_cover);
		stationname = (TextView) A.findViewById(R.id.nowplaying_artist);
		info_nowplaying = (TextView) A.findViewById(R.id.nowplaying_track);
	}
    
    /**
     * Writes the missing-cover image as the cached cover in the background, so getCover finds a
     * file before any artwork arrives.
     */
    public void setDefaults() {
    	new SetDefaultsTask().execute();
    }
    
    class SetDefaultsTask extends AsyncTask<Void, Void, Void> {
    	
    	@Override
        protected void onPreExecute() {
    	}
    	
        @Override
        protected Void doInBackground(Void... params) {
        	
        	Bitmap cover = BitmapFactory.decodeResource(ourcontext.getResources(), R.drawable.nowplaying_album_missing_cover);
        	
        	// Writes into RadioImageCache, which Home's first-run defaults create.
        	String extStorageDirectory = Environment.getExternalStorageDirectory().toString() + "/RadioImageCache/";
			File file = new File(extStorageDirectory, ourCoverArt);
			
			// A failed write, for example when the directory is missing, is ignored and leaves any
			// earlier file in place.
			try {
				OutputStream outStream = new FileOutputStream(file);
				cover.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
				outStream.close();
				Log.i(TAG, "Defaults set for the NowPlayingBar");
				} catch(Exception e) {
			}
        	

            return null;

            }
        protected void onPostExecute() {
        }
    }
    
	
	@Override
	public void onReceive(Context context, Intent intent) {
			
		Boolean newsongincoming = false;
		
			
			String currentartist = intent.getStringExtra("artist");
			String currentalbum = intent.getStringExtra("album");
			String currenttrack = intent.getStringExtra("track");
			 song_id = intent.getStringExtra("songid");
			
			// A broadcast with no songid extra is ignored entirely.
			if (song_id != null) {
				if(!song_id.equalsIgnoreCase("RADIO")) {
				nplocation = "music";
				// songid must parse as an int; a non-numeric value other than RADIO throws here,
				// outside the try.
				int songid = Integer.parseInt(song_id);
				int progress = intent.getIntExtra("time",0);
				// A time of -1 skips the update, while a missing time extra counts as 0 and
				// proceeds.
				if(progress != (-1)){
				 if(songid != oldsong_id) {
					 try { 
					 SetARTIST(currentartist);
					 SetALBUM(currentalbum);
						if(artist != null) { artist.setText(currentartist); }
					 SetTRACK(currenttrack);
					 	if(track != null) { track.setText(currenttrack); }
					Bitmap Artwork = MusicImageLoader.getArtwork(context, songid, -1L, false);
					if(Artwork == null) {
						Artwork = BitmapFactory.decodeResource(context.getResources(), R.drawable.nowplaying_album_missing_cover);
					}
					String extStorageDirectory = Environment.getExternalStorageDirectory().toString() + "/RadioImageCache/";
					File file = new File(extStorageDirectory, ourCoverArt);
					
					if(image != null) { image.setImageBitmap(Artwork); }
			
					OutputStream outStream = null;
					outStream = new FileOutputStream(file);
					Artwork.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.flush();
					outStream.close();
					
					// Recorded only after the cover is written, so a failure anywhere in the try
					// keeps the old id and the next broadcast for the same song tries again.
					oldsong_id = songid;
				 	} catch(Exception e) {
				 		Log.e(TAG, "Error getting music coverart");
				 		
				 	}
				 }
				} // if 																	
			} else {
				
				nplocation = "radio";
				
				int progress = intent.getIntExtra("time",0); 
				String station_name = intent.getStringExtra("stationname");
				String station_info = intent.getStringExtra("stationinfo");
				String station_url = intent.getStringExtra("stationurl");
				String station_image = intent.getStringExtra("stationimage");
				String station_id = intent.getStringExtra("stationid");
				Boolean station_is_preset = intent.getBooleanExtra("stationispreset", false);
				
				// Station broadcasts need a time other than -1 and a stationid. updateArtistTrack
				// runs first on every such broadcast, so the text lines refresh from stored values
				// even when the station is unchanged.
				if(progress != (-1) && station_id != null) {
					updateArtistTrack();
					// equalsIgnoreCase(null) is false, so after ResetStationInfo or SetDefaultIDs
					// the first station always counts as new. The same id in a different letter
					// case counts as unchanged.
					if(!station_id.equalsIgnoreCase(oldstation_id)) {
				  Log.i(TAG, "setting station info & image");
				  
				  // Artist and track from the intent are stored only on a station change; later
				  // broadcasts for the same station do not update them here.
				  SetARTIST(currentartist);
				  SetTRACK(currenttrack);
				  SetSTATIONNAME(station_name);
				  SetSTATIONINFO(station_info);
				  SetSTATIONURL(station_url);
				  SetSTATIONIMAGE(station_image);
				  SetSTATIONID(station_id);
				  SetSTATIONISPRESET(station_is_preset);
				  
				  if(station_name != null ) {  
					  if(stationname != null) {
				  stationname.setText(station_name);
					  }
					}
				  
				 // Runs again so the newly stored artist and track reach the views in the same
				 // broadcast.
				 updateArtistTrack();
				 				 
				 try { 
					 grabRadioCover(station_image);
					 // Assigned directly, so a null or empty stationimage replaces the value that
					 // SetSTATIONIMAGE would have kept.
					 m_stationIMAGE = station_image;
				 } catch (Exception e) {
					 Log.e(TAG, "Error getting coverart");
				 }
				 oldstation_id = station_id;
				 }//oldstation
			} //progress
		}//radio
	} //song
	}
	
	/**
	 * Fills the radio lines: the artist goes on the stationname view, and the track goes on
	 * info_nowplaying, falling back to station info when no track is stored. Example: with "A"
	 * already shown, a new artist "a" is skipped because the comparison ignores case. The last_*
	 * caches change only when the view exists, so text stored while no view is bound is still
	 * written after binding.
	 */
	public void updateArtistTrack() {
		 
		String ourcurrentartist = getArtist();
		String ourcurrentsong = getTrack();
		String ourcurrentinfo = GetStationInfo("info");
		
		if(ourcurrentartist != null) {
		 if(!ourcurrentartist.equalsIgnoreCase(last_artist_text)) {
		   if(stationname != null) {
		      stationname.setText(ourcurrentartist); 
		    last_artist_text = ourcurrentartist;
		   }
		 }
		} 
		
		if(ourcurrentsong != null) {
		 if(!ourcurrentsong.equalsIgnoreCase(last_song_text)) {
		   if(info_nowplaying != null) {
		      info_nowplaying.setText(ourcurrentsong);
		    last_song_text = ourcurrentsong;
		   }
		 }
		} else {
		  if(ourcurrentinfo != null) {
		    if(info_nowplaying != null) {
		      info_nowplaying.setText(ourcurrentinfo);
		    last_song_text = ourcurrentinfo;
		    }
		  }
		}
	}
	
    public static String getArtist() {
    	String artistX = null;
    	if(m_artist != null) {
    	  artistX = m_artist;
    	} 
		return artistX;
    }
    
    public static String getAlbum() {
    	String albumX = null;
    	if(m_album != null) {
    	  albumX = m_album;
    	}
		return albumX;
    }
    
    public static String getTrack() {
    	String trackX = null;
    	if(m_track != null) {
    	  trackX = m_track;
    	}
		return trackX;
    }
    
    public static String getNPLocation() {
    	Log.i(TAG, "NPLocation = " + nplocation);
    	return nplocation;
    }
    
    /**
     * Uses a two-pass decode: the first pass reads only the dimensions, and the second decodes
     * with a power-of-two sample size that keeps both sides at least 70 pixels. Example: for
     * 600x400, scale 1 gives halves of 300 and 200, so scale becomes 2; that gives 150 and 100, so
     * scale becomes 4; that gives 75 and 50, which stops the loop, so the image decodes at about
     * 150x100.
     */
    private Bitmap decodeFile(File f){
        Bitmap b = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inPurgeable=true;
            
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);

            int IMAGE_MAX_SIZE = 70;
			int scale = 1;
			
			while(o.outWidth / scale / 2 >= IMAGE_MAX_SIZE &&
			          o.outHeight / scale / 2 >= IMAGE_MAX_SIZE) 
			        scale *= 2;
            
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = (BitmapFactory.decodeStream(fis, null, o2));
            
            
        } catch (FileNotFoundException e) {}
        // Returns null when the file does not exist.
        return b;
    }
    
    /**
     * Removing the file makes getCover fall back to the missing-cover drawable.
     */
    static public void deleteCover() {
    	String extStorageDirectory = Environment.getExternalStorageDirectory().toString() + "/RadioImageCache/";
		File file = new File(extStorageDirectory, ourCoverArt);
		file.delete();
    }
	
	public Bitmap getCover(Context cont) {
		// use the cached cover if present, else the missing-cover image
		Bitmap b;
		Bitmap missingcover = BitmapFactory.decodeResource(cont.getResources(), R.drawable.nowplaying_album_missing_cover);
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString() + "/RadioImageCache/";
		File file = new File(extStorageDirectory, ourCoverArt);
		
		b = decodeFile(file); // null if can't be decoded
		if(b == null) {
			b = missingcover;
		}
		return b;
	}
	
	public void grabMusicCover(Integer lsongid) {
		// we can call this method to grab the mediastore cover based on songID
        new GetMusicImageTask().execute(lsongid);
    	
    }
	
	/**
	 * setRadioCover and grabRadioCover both start the same download task.
	 */
	public void setRadioCover(String imageURL) {
        new DownloadImageTask().execute(imageURL);
    	
    }
	
	public void grabRadioCover(String imageurl) {
		// we can call this method from anywhere to grab the cover again
        new DownloadImageTask().execute(imageurl);
    	
    }
	
	public class DownloadImageTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            // Only the first URL is used. If the downloader yields no bitmap, compress throws
            // inside the try below and the cached file is left unchanged.
            Bitmap cover = ImageDownloader.downloadBitmap(urls[0]);
            
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString() + "/RadioImageCache/";
			File file = new File(extStorageDirectory, ourCoverArt);
			
			try {
			OutputStream outStream = null;
			outStream = new FileOutputStream(file);
			cover.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
			} catch(Exception e) {
			
		}
			
            return null;
        }

        
        protected void onPostExecute(Bitmap result) {
        	Log.i(TAG, "got the cover");
        	
        }
    }
	
	public class GetMusicImageTask extends AsyncTask<Integer, Void, Void> {
		
        @Override
        protected Void doInBackground(Integer... params) {
        	// Unlike onReceive, this task does not replace a null result with the missing-cover
        	// drawable. The compress call then fails inside the try, and the cached file stays as
        	// it was.
        	Bitmap Artwork = MusicImageLoader.getArtwork(ourcontext, params[0].intValue(), -1L);
        	
        	String extStorageDirectory = Environment.getExternalStorageDirectory().toString() + "/RadioImageCache/";
			File file = new File(extStorageDirectory, ourCoverArt);
			
			try {
			OutputStream outStream = null;
			outStream = new FileOutputStream(file);
			Artwork.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
			} catch(Exception e) {
			}
			
            return null;
        }

        
        protected void onPostExecute(Bitmap result) {
        	Log.i(TAG, "got the cover");
        }
    }
	
 }
