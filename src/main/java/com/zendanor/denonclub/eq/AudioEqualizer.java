/*
 * Wraps the media player's audio session with four Android audio effects (equalizer, bass boost,
 * virtualizer and preset reverb), held in static fields shared by every caller, and stores named
 * user presets in shared preferences. initEqualizer has to run first: it gets the player from
 * MusicService, creating one if needed, and builds each effect on that player's session. The other
 * methods read those fields, and many catch failures and fall back to 0, an empty result or no
 * action. User presets are saved as a ';'-terminated name list plus one settings string per name,
 * which setUserPreset parses back in the same field order.
 */
package com.zendanor.denonclub.eq;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zendanor.denonclub.R;
import com.zendanor.denonclub.music.MusicService;

public class AudioEqualizer extends Service 
{

    /**
     * Player whose audio session every effect is attached to; set by initEqualizer.
     */
    static MediaPlayer m_media_player = null;
	
    static Equalizer m_equalizer      = null;
    static BassBoost m_bass           = null;
    static Virtualizer m_virtualizer  = null;
    static PresetReverb m_reverb      = null;
	/**
	 * Index used by handleToggleEqualizer; it cycles through the preset count that initEqualizer
	 * reads from the equalizer.
	 */
	static short m_current_equalizer_preset = 0;
	/**
	 * Preset count read from the equalizer in initEqualizer; it is the wrap bound used by
	 * handleToggleEqualizer.
	 */
	static short m_number_of_equalizer_presets = 0;
	static short m_number_of_bands = 0;
   
    public static boolean initEqualizer(Context context)
    {
    	boolean result = true;
    	
    	// Register media player from music service class with this class
    	m_media_player = MusicService.getMediaPlayer();
    	
    	// No player exists yet, so a MusicService instance is made only to initialize one, and the
    	// shared player is read again.
    	if ( m_media_player == null ) {
    		
    		MusicService music_service = new MusicService();
    		music_service.initializeMediaPlayer();
    		m_media_player = MusicService.getMediaPlayer();
    		
    	}
    	
    	Log.d("::AudioEqualizerClass::", "MediaPlayer audio session ID: " + m_media_player.getAudioSessionId());
    	  	
	    try 
	    {
	    	// Priority 0 on the player's session; if this or getNumberOfPresets fails, the method
	    	// returns false before any other effect is built.
	    	m_equalizer = new Equalizer(0, m_media_player.getAudioSessionId());
	    	m_number_of_equalizer_presets = m_equalizer.getNumberOfPresets();
	    }
	    catch(Exception e)
	    { 
	    	Toast toast = Toast.makeText(context, context.getString(R.string.eq_error), Toast.LENGTH_SHORT);
	    	toast.show();
	    	
	    	return false;
	    }
	    catch (ExceptionInInitializerError e)
	    {
	    	Toast toast = Toast.makeText(context, context.getString(R.string.eq_error), Toast.LENGTH_SHORT);
	    	toast.show();
	    	
	    	return false;
	    }
	    
	    try
	    {
	    	// A failure here returns false but leaves the equalizer already stored in m_equalizer,
	    	// so later calls still see it.
	    	m_bass = new BassBoost(0, m_media_player.getAudioSessionId());
	    }
	    catch(Exception e)
	    {
	    	Toast toast = Toast.makeText(context, context.getString(R.string.bass_error), Toast.LENGTH_SHORT);
	    	toast.show();
	    	
	    	return false;
	    }
	    
	    try
	    {
	    	m_virtualizer = new Virtualizer(0, m_media_player.getAudioSessionId());
	    }
	    catch(Exception e)
	    {
	    	Toast toast = Toast.makeText(context, context.getString(R.string.virtualizer_error), Toast.LENGTH_SHORT);
	    	toast.show();
	    	
	    	return false;
	    }
	
	    try
	    {
	    	m_reverb = new PresetReverb(0, m_media_player.getAudioSessionId());
	    }
	    catch(Exception e)
	    {
	    	Toast toast = Toast.makeText(context, context.getString(R.string.reverb_error), Toast.LENGTH_SHORT);
	    	toast.show();
	    	
	    	return false;
	    }
    
	    if(m_bass.hasControl() == true)
	    {
	    	m_bass.setEnabled(true);
	    }
	    
	    if(m_virtualizer.hasControl() == true)
	    {
	    	m_virtualizer.setEnabled(true);
	    }
	    
	    // Reverb is not enabled on the Kindle Fire
	    if (m_reverb.hasControl() == true) 
	    {
	    	// Reverb is switched on only when the build model string differs from the excluded
	    	// one; the effect object is still kept for preset changes.
	    	if(!android.os.Build.MODEL.equals("Kindle Fire"))
	    	{
	    		m_reverb.setEnabled(true);
	    	}
	    }
	    
	    boolean control = m_equalizer.hasControl();
	    
	    // Losing control only shows a toast, and the method still returns true because result is
	    // never changed.
	    if (!control) 
	    {
	    	Toast toast = Toast.makeText(context, context.getString(R.string.eq_error), Toast.LENGTH_SHORT);
	    	toast.show();
	    } 
	    else 
	    {
	    	m_equalizer.setEnabled(true);
	    }
	    
		return result;
    }
    
    /**
     * Flips the whole effect chain on or off. It returns true only on the enabling branch.
     * m_equalizer is read without a null check, so initEqualizer must have succeeded first.
     */
    public static boolean enable_disable( Context context )
    {
    	boolean result = false;
    	
    	if( m_equalizer.getEnabled() )
    	{
    		m_equalizer.setEnabled(false);
    		// An effect that could not be created is left out.
    		if (m_bass != null) m_bass.setEnabled(false);
    		if (m_virtualizer != null) m_virtualizer.setEnabled(false);      		
    		if (m_reverb != null) m_reverb.setEnabled(false);

       		// Checks that the disable took hold; if the equalizer still reports enabled, the
       		// enabled toast is shown and it is set on again.
       		if( m_equalizer.getEnabled() == false )
       		{
       			Toast toast = Toast.makeText(context, context.getString(R.string.eq_disabled), Toast.LENGTH_SHORT);
    	    	toast.show();
	    	}
       		else
       		{
       			Toast toast = Toast.makeText(context, context.getString(R.string.eq_enabled), Toast.LENGTH_SHORT);
    	    	toast.show();
       			m_equalizer.setEnabled(true);
       		}
    	}
    	else
    	{    		
    		m_equalizer.setEnabled(true);
    		if (m_bass != null) m_bass.setEnabled(true);
    		if (m_virtualizer != null) m_virtualizer.setEnabled(true);      		
    	    // Same model exclusion as in initEqualizer, so reverb stays off on that model when
    	    // re-enabling.
    	    if(m_reverb != null && !android.os.Build.MODEL.equals("Kindle Fire"))
    	    {
    	    	m_reverb.setEnabled(true);
    	    }

    		if( m_equalizer.getEnabled() == true )
    		{
    			Toast toast = Toast.makeText(context, context.getString(R.string.eq_enabled), Toast.LENGTH_SHORT);
    	    	toast.show();
    	    	m_equalizer.setEnabled(true);
	    	}
    		
    		result = true;
       	}
	    
	    return result;
    }
    
    public static void handleToggleEqualizer(Context context)
    {
    	
    	// Builds the effects lazily on first use; if that fails, m_equalizer stays null and the
    	// block below is skipped.
    	if( null == m_equalizer ) {
    		
    		initEqualizer(context); 
    	}
    	if( null != m_equalizer ) 
    	{
    		
    		// Cycles to the next preset, wrapping to 0.
    		m_current_equalizer_preset++;    		
    		// Advances before applying, so the first call selects preset 1. With 5 presets, index
    		// 4 becomes 5, and 5 >= 5 wraps it to 0.
    		if( m_current_equalizer_preset >= m_number_of_equalizer_presets ) 
    		{ 
    			m_current_equalizer_preset = 0; 
    		}
    		
    		String current_preset = m_equalizer.getPresetName( m_current_equalizer_preset );
        	Toast toast = Toast.makeText(context, current_preset, Toast.LENGTH_SHORT);
        	toast.show();
    		
        	try 
        	{
        		// Enabled before usePreset so the chosen preset is heard even if the effect was
        		// off.
        		m_equalizer.setEnabled(true);
        		m_equalizer.usePreset( m_current_equalizer_preset );
    		
        	}
        	catch(Exception e)
        	{
        		Toast toast2 = Toast.makeText(context, "Preset failed!", Toast.LENGTH_SHORT);
        		toast2.show();
        	}
    	}
    }
    
    
    // Get number of device EQ bands
    public static int getNumberOfBands()
    {
    	int num_bands = 0;
    	
    	try
    	{
    		// Any failure, including a null equalizer, is reported as 0 bands.
    		num_bands = m_equalizer.getNumberOfBands();
    	}
    	catch( Exception e )
    	{ 
    		num_bands = 0;
    	}
    	
    	return num_bands;
    }
    
    
    // Get band levels
    public static int[] getBandLevels()
    {
	   	// Array length and loop bound both come from getNumberOfBands; a band whose read fails
	   	// keeps the default 0.
	   	int[] bandlevels = new int[getNumberOfBands()];
	   	for( short x = 0; x < getNumberOfBands(); x++ )
	   	{
	   		try
			{
				bandlevels[ x ] = m_equalizer.getBandLevel( x );
			}
			catch( Exception e )
			{ 
				
			}
	   	}

	   	return bandlevels;
    }
    
    
    public static void setBandLevels( short band, short level )
    {
	   	try
		{
	   		// The level is in millibels as the Android Equalizer API defines it; errors are
	   		// dropped silently.
	   		m_equalizer.setBandLevel( band, level );
	   		m_equalizer.setEnabled(true);
		}
		catch( Exception e )
		{ 
			
		}
    }
    
    /**
     * Instance method, unlike its neighbours; returns -1 when there is no equalizer or the read
     * fails.
     */
    public int getEqualizerBandLevel(int index)
    {
   		int return_value = -1;
    	
    	if( m_equalizer != null )
    	{
    		try
    		{
    			return_value = m_equalizer.getBandLevel( ( short ) index );
    		}
    		catch( Exception e )
    		{ 
    			return_value = -1;
    		}
    	}
    	
    	return return_value;
    }
    
    public static int[] getEqualizerBandFrequencyRange()
    {
    	int bands = getNumberOfBands();
    	int[] return_value = new int[bands];
    	
    	// Probably better if this is done ahead of time instead of on-the-fly
    	if( m_equalizer != null )
    	{
    		for( int x = 0; x < bands; x++ )
    		{
        		// getBandFreqRange gives [lower, upper] in milliHertz. The result is their
        		// midpoint: 30000 and 120000 give (90000 / 2) + 30000 = 75000.
        		int lower = m_equalizer.getBandFreqRange( ( short ) x )[ 0 ];
        		int upper = m_equalizer.getBandFreqRange( ( short ) x )[ 1 ];
        		// An upper bound of 1 is replaced by a fixed value before the midpoint is taken.
        		if( upper == 1 ) { upper = 10000000; }
        		return_value[ x ] = ( ( upper - lower ) / 2 ) + lower;
    		}
    		return return_value;
    	}
    	
    	return return_value;
    }
    
    public static short[] getEqualizerBandLevelRange()
    {
    	short[] return_value = null;
    	
    	if( m_equalizer != null )
    	{
    		// Returns the [minimum, maximum] level pair in millibels, or null when no equalizer
    		// exists.
    		return_value = m_equalizer.getBandLevelRange();
    	}
    	
    	return return_value;
    }
    
    public static short getEqualizerNumberOfPresets()
    {
    	// A fixed count of 7 is returned without consulting the equalizer; getEqualizerPresetList
    	// sizes its array from it.
    	final int number_of_presets = 7;
    	return (short)number_of_presets;
    }
    
    public static short getEqualizerPreset()
    {
    	short c_preset = 0;
    	try
    	{
    		 c_preset = m_equalizer.getCurrentPreset();
    	}
    	catch ( Exception e )
    	{
    		c_preset = 0;
    	}

		return c_preset;
    }
    
    public static String getEqualizerPresetName( int preset )
    {
    	String eqp_name;

    	// A preset whose name is empty is shown as "Normal"; otherwise the name is fetched again
    	// under a try.
    	if (m_equalizer.getPresetName((short) preset).equals("")) // an empty name is shown as "Normal"
    	{
    		eqp_name = "Normal";
    	}
    	else 
    	{
       		 eqp_name = "";
       		 try
       		 {
       			 eqp_name = m_equalizer.getPresetName((short) preset);
       		 }
       		 catch ( Exception e )
       		 {
       			 eqp_name = "";
       		 }

      		Log.e("::AudioEqualizerClass::", "EQ PRESET: " + eqp_name );
    	}
    	return ( eqp_name );
    }
    
    public static void SetEqualizerPreset( int preset )
    {
    	try
    	{
    		m_equalizer.usePreset((short) preset);
    		m_equalizer.setEnabled(true);
    	}
    	catch( Exception e )
    	{     		
	 		
    	}
    }
    
    
    public static String[] getEqualizerPresetList()
    {
		final short quantity = getEqualizerNumberOfPresets();
		final String[] presets = new String[ quantity ];  

        // Asks for names 0 to 6 whatever the device count is; getEqualizerPresetName supplies each
        // one.
        for( int x = 0; x < quantity; x++ )
        {
        	presets[ x ] = getEqualizerPresetName( (short) x ); 
        	Log.i("::AudioEqualizerClass::", "EQ Presets Returning: " + presets[x]);
        }
        
        return ( presets );
        
    }
    
    public static String[] newGetEqualizerPresetList()
    {
        short quantity = 0;
    	String[] presets = new String[ quantity ];
    	// The local copy shadows the static field. With no equalizer an empty array is returned,
    	// and a failure mid-loop leaves the remaining entries null.
    	Equalizer m_equalizer = AudioEqualizer.m_equalizer;
    	try {  			
    		if(m_equalizer !=null ) {			
    			quantity = m_equalizer.getNumberOfPresets();
           		presets = new String[ quantity ];
    			
    			for( int x = 0; x < quantity; x++ )
    	        {
    	        	presets[ x ] = m_equalizer.getPresetName( (short) x );
    	            Log.i("::AudioEqualizerClass::", "EQ Presets Returning: " + presets[x]);
    	        }
    		}
    	} catch( Exception e ) {    		
    	}
    		return ( presets );
    	}

    
    // Get the user saved presets
    public static String[] getUserPresetList(Context context)
    {
		String[] user_presets = new String[0];
		String PREFS_NAME = "Denon_Audio_Settings";
		// The string "null" is the default that marks a missing list; the list looks like "a;b;",
		// with each entry closed by ';'.
		String preset_list = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE).getString( "eq_preset_list", "null" );

		if( !preset_list.equals( "null" ) ) {
			
			Log.e("::AudioEqualizerClass::", "USER PRESET LIST---> " + preset_list ); // DEBUG
			
			int beginning = 0;
			// "a;b;".split(";") gives 2 pieces, and each step takes the text up to the next ';':
			// "a", then "b".
			int count = preset_list.split( ";" ).length;
			user_presets = new String[count];
			
			for( int i = 0; i < count; i++ )
			{
				int end = preset_list.indexOf( ";", beginning );
				String temp = preset_list.substring( beginning, end );
				user_presets[ i ] = temp;
				beginning = end + 1;
			}
		}
		
		return ( user_presets );
    }
    
    
    public static void setUserPreset( Context context, String preset_name )
    {
		String PREFS_NAME = "Denon_Audio_Settings";
		// Get preset settings
		String preset_settings = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE).getString( preset_name, "null" );

		if( !preset_settings.equals( "null" ) )
		{			
			int beginning = 0;
			int count = preset_settings.split( ";" ).length;
			String[] settings_list = new String[count];
			
			for( int i = 0; i < count; i++ )
			{
				int end = preset_settings.indexOf( ";", beginning );
				// Takes the text between '=' and ';' for each field: "bassboost=0500;" yields
				// "0500", parsed as 500.
				int equalsign = preset_settings.indexOf( "=", beginning );
				String temp = preset_settings.substring( equalsign + 1, end );
				settings_list[ i ] = temp;
				beginning = end + 1;
			}
			
			// Field order must match saveUserPreset: bass, virtualizer, reverb, then bands 0 to 4;
			// fewer than 8 fields throws here.
			setBassStrength( Integer.parseInt( settings_list[ 0 ] ) );
			setVirtualizerStrength( Integer.parseInt( settings_list[ 1 ]) );
			setReverb( context, Integer.parseInt( settings_list[ 2 ] ) );
			setBandLevels( ( short ) 0, (short) Integer.parseInt( settings_list[ 3 ]) );
			setBandLevels( ( short ) 1, (short) Integer.parseInt( settings_list[ 4 ]) );
			setBandLevels( ( short ) 2, (short) Integer.parseInt( settings_list[ 5 ]) );
			setBandLevels( ( short ) 3, (short) Integer.parseInt( settings_list[ 6 ]) );
			setBandLevels( ( short ) 4, (short) Integer.parseInt( settings_list[ 7 ]) );
		}
    }
    
    
    public static void saveUserPreset( Context context, String preset_name )
    {
    	String[] temp;
		int beginning = 0;
    	// The leading space becomes part of both the stored list entry and the settings key.
    	String preset_key = " " + preset_name;

		// Values are zero-padded. A band level of -300 mB formats as "-0300", which
		// Integer.parseInt reads back as -300.
		String bass         = "bassboost="    + String.format( "%1$04d", getBassStrength() )                   + ";";
    	String virtualizer  = "virtualizer="  + String.format( "%1$04d", getVirtualizerStrength() )            + ";";
    	String reverb       = "reverb="       + String.format( "%1$01d", getReverb_value() )                   + ";";
    	// getBandLevels is called once per band, and the device must report at least five bands or
    	// indexing throws.
    	String eq_band0     = "eqband0="      + String.format( "%1$05d", getBandLevels()[ 0 ] )                + ";";
    	String eq_band1     = "eqband1="      + String.format( "%1$05d", getBandLevels()[ 1 ] )                + ";";
    	String eq_band2     = "eqband2="      + String.format( "%1$05d", getBandLevels()[ 2 ] )                + ";";
    	String eq_band3     = "eqband3="      + String.format( "%1$05d", getBandLevels()[ 3 ] )                + ";";
    	String eq_band4     = "eqband4="      + String.format( "%1$05d", getBandLevels()[ 4 ] )                + ";";
    	String audio_settings = bass + virtualizer + reverb + eq_band0 + eq_band1 + eq_band2 + eq_band3 + eq_band4;

		// Get the shared preferences
	    String PREFS_NAME = "Denon_Audio_Settings";
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Get the preset list
		String preset_list = settings.getString( "eq_preset_list", "null" );
		
		// Append to the existing list if there is one
		if( !( preset_list.equals( "null" ) | preset_list.equals( "" ) ) )
		{

			// Existing entries are copied, and the new key goes in the extra last slot: "a;" plus
			// " b" becomes "a; b;".
			int count = preset_list.split( ";" ).length;
			temp = new String[ count + 1 ];
			
			// Copy the existing items
			for( int i = 0; i < count; i++ )
			{
				int end = preset_list.indexOf( ";", beginning );
				String single_item = preset_list.substring( beginning, end );
				temp[ i ] = single_item;
				beginning = end + 1;
			}
			
			// Add the new item to the old array
			temp[ count ] = preset_key;
		}
		else
		{
			temp = new String[1];
			temp[ 0 ] = preset_key + ";";
		}
		
		// Put list back together again
		preset_list = "";
		for( int i = 0; i < temp.length; i++ )
		{
			preset_list += temp[ i ] + ";";
		}
		
		// Store the list and the new settings in the shared preferences and commit the data
		SharedPreferences.Editor editor = settings.edit();
		editor.putString( "eq_preset_list", preset_list );
		editor.putString( preset_key, audio_settings );
		// commit writes the list and the settings synchronously, in a single edit.
		editor.commit();
    }
    
    // Remove the user preset
    public static void removeUserPreset( Context context, String preset_name )
    {
		String PREFS_NAME = "Denon_Audio_Settings";
		// Get the shared preferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Get the preset list
		String preset_list = settings.getString( "eq_preset_list", "null" );
		
		if( !preset_list.equals( "null" ) )
		{
			int beginning = 0;
			String new_preset_list = "";
			int count = preset_list.split( ";" ).length;

			// Rebuild the list without the removed preset
			for( int i = 0; i < count; i++ )
			{
				int end = preset_list.indexOf( ";", beginning );
				String temp = preset_list.substring( beginning, end );
				
				// Every entry equal to preset_name is dropped, duplicates included, and all others
				// are kept in order.
				if( !temp.equals( preset_name ) )
				{
					new_preset_list += temp + ";";
				}
				
				beginning = end + 1;
			}
			
			// Remove the preset settings, store the updated list and commit the data
			SharedPreferences.Editor editor = settings.edit();
			editor.remove( preset_name );
			
			// When nothing remains, the list key is removed so readers see the "null" default
			// again.
			if( new_preset_list.equals( "" ) )
			{
				editor.remove( "eq_preset_list" );
			}
			else
			{
				editor.putString( "eq_preset_list", new_preset_list );
			}

			editor.commit();
		}	
    }
    
    public static boolean getBassSupported()
    {
    	boolean b_supported = false;
    	
    	try
    	{
    		b_supported = m_bass.getStrengthSupported();
    	}
    	catch( Exception e )
    	{
    		b_supported = false;
    	}
    	
    	return b_supported;
    }
    
    public static int getBassStrength()
    {
    	int strength = 0;

    	// Reports 0 when strength control is unsupported, or when the read fails.
    	if( getBassSupported() == true )
    	{
    		try
    		{
   				strength = m_bass.getRoundedStrength();
    		}
    		catch( Exception e )
    		{
   				strength = 0;
    		}
    	}
    	
    	return strength;
    }
    
    public static void setBassStrength( int strength )
    {
  		try
  		{
  			m_bass.setStrength( (short) strength );
  		}
  		catch( Exception e )
  		{
  			
  		}
    }
    
    
    public static boolean getVirtualizerSupported()
    {
    	boolean v_supported = false;
    	
    	try
    	{
    		v_supported = m_virtualizer.getStrengthSupported();
    	}
    	catch( Exception e )
    	{
    		v_supported = false;
    	}
    	
    	return v_supported;
    }
    
    public static int getVirtualizerStrength()
    {
    	int strength = 0;

  		try
  		{
       		// Unlike the bass getter, there is no support check; any failure leaves 0.
       		strength = m_virtualizer.getRoundedStrength();
  		}
  		catch( Exception e )
  		{
  			
  		}

    	return strength;
    }
    
    public static void setVirtualizerStrength( int strength )
    {
   		try
  		{
  			m_virtualizer.setStrength( (short) strength );
  		}
  		catch( Exception e )
  		{
  			
  		}
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*************************************************************************
     * Reverb settings
     *************************************************************************/
    public static String getReverb(Context context) 
    {
		int reverb_preset = m_reverb.getPreset();
		// Labels are indexed by the PresetReverb constants 0 (none) to 6 (plate), and a preset
		// outside that range makes the array lookup throw.
		String[] preset = { context.getString(R.string.reverb_none), // 0
		context.getString(R.string.reverb_small_room), // 1
		context.getString(R.string.reverb_medium_room), // 2
		context.getString(R.string.reverb_large_room), // 3
		context.getString(R.string.reverb_medium_hall), // 4
		context.getString(R.string.reverb_large_hall), // 5
		context.getString(R.string.reverb_plate) // 6
		};
		return (preset[reverb_preset]);
	}

    public static int getReverb_value() 
    {
		int reverb_preset = 0;
		try {
			reverb_preset = m_reverb.getPreset();
		} catch (Exception e) {

		}
		return (reverb_preset);
	}

    public static String setReverb( Context context, int reverb_setting )
    {
    	String setting = "";
    	try
    	{
    		m_reverb.setPreset((short) reverb_setting);
    		// Returns the new preset's label, or "" if setting it or reading it back fails.
    		setting = getReverb(context);
    	}
    	catch( Exception e )
    	{
    		
    	}
    	
    	return setting;
    }	
}
