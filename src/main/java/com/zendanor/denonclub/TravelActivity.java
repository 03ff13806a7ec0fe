/*
 * Shows a user-editable list of apps to launch, plus a now-playing bar that opens a player screen.
 * The list is kept in private preferences as package names, each followed by ';'. onCreate first
 * builds the pool of choices in generatelist: the three default packages, then every installed app
 * whose system flag is clear. Then listexist loads or seeds the saved string, and
 * extractSavedPackages splits it into savedPackageList and ticks matching entries in _selections.
 * IconicAdapter and onListItemClick both index savedPackageList by row position, so rows and
 * launches stay aligned; the edit dialog's OK rebuilds, saves and redisplays that list.
 */
package com.zendanor.denonclub;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendanor.denonclub.music.Nowplayingbar;
import com.zendanor.denonclub.music.PlayScreenActivity;
import com.zendanor.denonclub.radio.RadioPlayScreenActivity;
import com.zendanor.denonclub.tabs.Home;

import java.util.Arrays;
import java.util.List;

public class TravelActivity extends ListActivity {
	protected static final String TAG = "TravelActivity";
	Nowplayingbar npbar = new Nowplayingbar();

    /**
     * The bar views are static, so every instance writes into whichever views the most recently
     * created instance bound in onCreate.
     */
    static ImageView	image;
    static TextView		artist;
    static TextView		track;
    static Button		nowplayingbutton;
    static ImageButton	edit_button;
    Context				m_context;
    String savedlist = "";
    
    String[] DisplayedLabel = {"Expedia","Kayak","Travelocity"};
    String[] DisplayedPackage = {"com.expedia.bookings","com.kayak.android","com.travelocity.android"};
    
    /**
     * The three Default arrays are matched by index; defaults always head the choice list and
     * supply the bundled label and icon used when a default app is not installed.
     */
    String[] DefaultLabel = {"Expedia","Kayak","Travelocity"};
    String[] DefaultPackage = {"com.expedia.bookings","com.kayak.android","com.travelocity.android"};
    int[] DefaultIconRes = {R.drawable.expedia,R.drawable.kayak_hdpi,R.drawable.travelocity_hdpi};
    
    String[] DisplayedLink = new String[3];
    Drawable[] DisplayedIcon = new Drawable[3];
    int[] DisplayedIconRes = {R.drawable.expedia,R.drawable.kayak_hdpi,R.drawable.travelocity_hdpi};

    /**
     * One tick per entry of userinstalled and userinstalledlabel, at the same index; the edit
     * dialog is given this array as its checked items.
     */
    protected boolean[] _selections ;
    protected boolean[] Default_selections ;
    String[] newlist;
    /**
     * Package names currently shown, in saved order; the adapter and onListItemClick both use row
     * position as the index here.
     */
    String[] savedPackageList;
    /**
     * Row last clicked, read later by the install dialog's Yes button to choose which package's
     * store page to open.
     */
    int selectedposition;
    String[] names;
    String[] packagenames;
    String[] classes;
    int[] cover;
    Drawable[] art;
    Drawable[] allart;
    int[] allartres;
    String[] userinstalled;
    String[] userinstalledlabel;
    Drawable[] userinstalledicon;
    int[] userinstallediconres;
    int[] labelres;
    String[] publicname;
	/**
	 * Uses edit_button and the bar views bound in onCreate, which the activity lifecycle runs
	 * first.
	 */
	public void onStart(){
		super.onStart();
		Home.checkforexit();
		Nowplayingbar.SetNPbar(this);
		this.updateNPbar();
		TextView navigation = (TextView)findViewById(R.id.navigation);
		navigation.setText(getString(R.string.home));
		edit_button.setImageResource(R.drawable.icon_edit);
		GoogleAnalytics.trackScreenChange(getApplicationContext(), GoogleAnalytics.travelScreen());	
	}
	/**
	 * Returns true without calling super, so the search key counts as handled and no search UI
	 * opens.
	 */
	public boolean onSearchRequested() {
	    return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listplaceholder);
		m_context = this;
        
        ImageView actionbar = (ImageView)findViewById(R.id.image);
        
        // The background is chosen by comparing app_name with three other string resources; if
        // none match, no background is set.
        if(getString(R.string.app_name).equals(getString(R.string.audio)))
        	actionbar.setBackgroundResource(R.drawable.actionbar_background_mm);
    	else if(getString(R.string.app_name).equals(getString(R.string.travel)))
    		actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_blue); 
    	else if(getString(R.string.app_name).equals(getString(R.string.club)))
    		actionbar.setBackgroundResource(R.drawable.actionbar_background_mm_orange);
        
        image = (ImageView)findViewById(R.id.nowplayingbar_cover);
        artist = (TextView)findViewById(R.id.nowplaying_artist);
        track = (TextView)findViewById(R.id.nowplaying_track);
        
        nowplayingbutton = (Button)findViewById(R.id.gotoplayer_button);
        nowplayingbutton = (Button)findViewById(R.id.gotoplayer_button);
        nowplayingbutton.setOnClickListener(new gotoplayer_clicker());
         
        edit_button = (ImageButton)findViewById(R.id.search_button);
        edit_button.setOnClickListener(new edit_button_clicker());
		// generatelist must run before listexist, because extractSavedPackages reads userinstalled
		// and writes _selections, both created there. The adapter comes last because it wraps
		// savedPackageList, which listexist fills.
		generatelist();
		boolean result = listexist();
		Log. i(TAG, "List exists = " + result);
		setListAdapter(new IconicAdapter());
	}
	
    public void updateNPbar()
    {
		artist.setText(Nowplayingbar.getArtist());
		track.setText(Nowplayingbar.getTrack());
		image.setImageBitmap(npbar.getCover(m_context));
		Log. i(TAG, "UpdatedBar");
    }
    
	/**
	 * Each pass takes the text from beginning up to the next ';'. For example,
	 * "com.kayak.android;x.y;" gives "com.kayak.android" then "x.y". A name appearing twice in
	 * userinstalled (a default that is also installed) ticks both indices. Text after the last ';'
	 * is not read, since only ';' is counted.
	 */
	public void extractSavedPackages()
	{
		int beginning = 0;
		int last = savedlist.length();
		int count;
		// One package per ';', so "a;b;" counts 2 and an empty list counts 0.
		count = savedlist.length() - savedlist.replace(";", "").length();
		savedPackageList = new String[count];
		int end;
		String temp;
		for(int i = 0;i<count;i++)
		{
			end = savedlist.indexOf(";",beginning);
			temp = savedlist.substring(beginning, end);
			savedPackageList[i] = temp;
			beginning = end + 1;
			for(int x=0;x<userinstalled.length;x++)
			{
				if(savedPackageList[i].equals(userinstalled[x]))
				{
					_selections[x] = true;
				}
			}
			
		}
	}
	
	
	/**
	 * Returns false on first run, when the key is absent and the defaults are stored, or when
	 * loading or parsing throws; onCreate only logs the result.
	 */
	public boolean listexist() {
		boolean exists=true;
		String PREFS_NAME = "Denon_Travel_Settings";
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		try{
			// The literal "null" is the default for an absent key, so a stored value of exactly
			// "null" is treated as no list.
			String applist = settings.getString("applist", "null");
			if(applist.equals("null"))
			{
				for(int i = 0; i < DefaultPackage.length;i++)
				{
					// savedlist is still the empty field value here, so the seed becomes the three
					// default names, each followed by ';'.
					savedlist += DefaultPackage[i]+";"; 
				}
				editor.putString("applist", savedlist);
				editor.commit();
				exists = false;
			}
			else
			{
				savedlist = applist;
			}
			extractSavedPackages();
		}
		catch (Exception e)
		{
			exists =  false; 
		}
		return exists;
	}
	
	/**
	 * Example: ticks at index 0 and at a later index that holds com.expedia.bookings again. count
	 * is 2, but the second is skipped as already present, so x ends at 1. copyOf then trims the
	 * array to one entry, and "com.expedia.bookings;" is stored.
	 */
	public void saveSelectedAppsList()
	{
		int x = 0;
		int count = 0;
		for(int i = 0;i < _selections.length; i++)
		{
			if(_selections[i]) count++;
		}
		savedPackageList = new String[count];
		for(int i = 0;i < userinstalled.length; i++)
		{
			// A default app that is also installed is listed twice; it is kept once.
			if(_selections[i] && !Arrays.asList(savedPackageList).contains(userinstalled[i]))
			{
				savedPackageList[x] = userinstalled[i];
				x++;
			}
		}
		// Trimming drops the null slots left by skipped duplicates, so the adapter and click
		// handler never see a null name.
		savedPackageList = Arrays.copyOf(savedPackageList, x);
		String PREFS_NAME = "Denon_Travel_Settings";
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		savedlist = "";
		for(int i = 0; i < savedPackageList.length;i++)
		{
			savedlist += savedPackageList[i]+";"; 
		}
		editor.putString("applist", savedlist);
		editor.commit();
		// A new adapter is needed because the old one still wraps the array it was built with.
		this.setListAdapter(new IconicAdapter());
	}
	/**
	 * Index i in userinstalled, userinstalledlabel and _selections names the same entry: the three
	 * defaults first, then each installed app whose system flag is clear. A default app that is
	 * installed therefore appears twice.
	 */
	public void generatelist()
	{
		ActivityManager actvityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		actvityManager.getRunningAppProcesses();
		List<ApplicationInfo> pack = getPackageManager().getInstalledApplications(0);
		int classcount = 0;
		for(int i=0;i<pack.size();i++)
		{
			if(pack.get(i). className!=null)
			{
				classcount++;
			}
		}
		// These arrays are sized for every app, but only the first counter slots are filled.
		names = new String[pack.size()];
		packagenames = new String[pack.size()];
		classes = new String[classcount];
		cover = new int[classcount];
		art = new Drawable[classcount];
			allart = new Drawable[pack.size()];
			labelres = new int[pack.size()];
			publicname = new String[pack.size()];
		int counter = 0;
		List<ApplicationInfo> applications = getPackageManager().getInstalledApplications(0);
		for(int n=0;n<applications.size();n++)
		{
			
				// FLAG_SYSTEM has the bit value 1, so comparing the masked value with 1 keeps the
				// apps whose system flag is clear.
				if((applications.get(n).flags & ApplicationInfo.FLAG_SYSTEM)!=1)
		    	{
					packagenames[counter] = applications.get(n).packageName;
					CharSequence temp = applications.get(n).loadLabel(getPackageManager());
					names[counter] = temp.toString();
					allart[counter] = applications.get(n).loadIcon(getPackageManager());
					counter++;
		    	}
		}
		// userinstalledicon has no slots for defaults, so its index y matches index
		// DefaultPackage.length + y in userinstalled.
		userinstalled = new String[DefaultPackage.length+counter];
		userinstalledlabel = new String[DefaultPackage.length+counter];
		userinstalledicon = new Drawable[counter];
		for(int y = 0;y<counter;y++)
		{
			userinstalled[DefaultPackage.length+y]=packagenames[y];
			userinstalledlabel[DefaultPackage.length+y]=names[y];
			
			userinstalledicon[y] = allart[y];
		}
		for(int x=0;x<DefaultPackage.length;x++)
		{
			userinstalled[x]=DefaultPackage[x];
			userinstalledlabel[x]=DefaultLabel[x];
		}
		int strlen=DisplayedLabel.length;
		for(int z= 0; z < strlen;z++)
		{
			for(int x=0;x<counter;x++)
			{
				if(userinstalledlabel[x].equals(DisplayedLabel[z]))
				{
					DisplayedLink[z] = userinstalled[x];
					DisplayedIcon[z] = userinstalledicon[x];
				}
			}
		}
		// Starts all false; extractSavedPackages adds the saved ticks afterwards.
		_selections = new boolean[userinstalledlabel.length];

	}
	
    protected void printSelectedApps() {
    	for(int i = 0; i< userinstalledlabel.length; i++){
    		Log.i("ME", userinstalledlabel[i] + " selected: " + _selections[i]);
    	}
    }
	
	/**
	 * Only logs; the dialog itself stores each toggle in the _selections array it was given, and
	 * the OK handler reads that array.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected){
			Log.i("ME", userinstalledlabel[clicked] + " selected: " + selected);
		}
	}

	/**
	 * Only the OK button is given this handler, so only BUTTON_POSITIVE is acted on.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked){
			switch(clicked) {
				case DialogInterface.BUTTON_POSITIVE:
					printSelectedApps();
					saveSelectedAppsList();
					break;
			}
		}
	}
	
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        selectedposition = position;
    	String app = null;
    	app = savedPackageList[position];
        if(app!=null)
        {
	        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	        PackageManager manager = getPackageManager();
	        Intent my = manager.getLaunchIntentForPackage(app);
	        if(my!=null)
	        {
	        	startActivity(my);
	        	GoogleAnalytics.trackEventForAction(getApplicationContext(), GoogleAnalytics.travelMenuSelected(), GoogleAnalytics.travelAppLaunched());
			}
	        else
	        {
	        	install_app();
	        }
		}
        else
        {
        	install_app();
        }
    }
    
	public void install_app() {
    	GoogleAnalytics.trackEventForAction(getApplicationContext(), GoogleAnalytics.travelMenuSelected(), GoogleAnalytics.travelAppInstall());
	    	AlertDialog.Builder builderpop = new AlertDialog.Builder(getParent());
	    	builderpop.setMessage(getString(R.string.app_not_installed))
	    			.setCancelable(false)
	                .setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	        	        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + savedPackageList[selectedposition]));
	        	            try {
	        	                startActivity(intent);
	        	            }
	        	            catch(Exception e) {}
	                   }
	               })
	               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
		builderpop.show();
	}
    
    class edit_button_clicker implements View.OnClickListener {
    	/**
    	 * Because the dialog edits the live _selections array, ticks made and then dismissed
    	 * without OK stay there and show again next time, but are not saved.
    	 */
    	public void onClick(View v) {
    		showDialog(0);
	    	GoogleAnalytics.trackEventForAction(getApplicationContext(), GoogleAnalytics.travelMenuSelected(), GoogleAnalytics.travelAppEdit());
		    final AlertDialog.Builder builderSignIn = new AlertDialog.Builder(getParent());
	        builderSignIn.setTitle(getString(R.string.applications))
                .setMultiChoiceItems( userinstalledlabel, _selections, new DialogSelectionClickHandler())
                .setPositiveButton(getString(R.string.ok), new DialogButtonClickHandler())
        		.create();
			builderSignIn.show();
    	}
    }
    
    class gotoplayer_clicker implements View.OnClickListener {
    	/**
    	 * A now-playing location of "radio", in any case, opens the radio player; any other value,
    	 * or none, opens the music player.
    	 */
    	public void onClick(View v) {
    		Intent music_play_screen_intent;
			String nplocation = Nowplayingbar.getNPLocation();
			
			if(nplocation!=null)
			{
	    		if (nplocation.equalsIgnoreCase("radio"))
	    		{
	    			Intent radio_play_screen_intent = new Intent(v.getContext(), RadioPlayScreenActivity.class);
	    			startActivityForResult(radio_play_screen_intent, 0);
	    		}
				else
				{
		    		music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
		    		startActivityForResult(music_play_screen_intent, 0);
				}
			}
			else
			{
	    		music_play_screen_intent = new Intent(v.getContext(), PlayScreenActivity.class);
	    		startActivityForResult(music_play_screen_intent, 0);
			}
        }
    }

    /**
     * super.getView puts the package name in firstLine; getView then replaces it with the
     * installed app's label and icon.
     */
    class IconicAdapter extends ArrayAdapter<String> {
    	IconicAdapter() {
    		super(TravelActivity.this, R.layout.musiclistitem, R.id.firstLine, savedPackageList);
    	}
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row=super.getView(position, convertView, parent);
            ImageView icon = (ImageView)row.findViewById(R.id.musicmainicon);
    		row.setBackgroundResource(R.drawable.list_selector);
    		TextView appname= (TextView)row.findViewById(R.id.firstLine);
    		try
    		{
    			PackageManager pm = getPackageManager();
    			ApplicationInfo app = pm.getApplicationInfo(savedPackageList[position], 0);
                Drawable appicon = app.loadIcon(getPackageManager());
                String applabel = app.loadLabel(getPackageManager()).toString();
    			appname.setText(applabel);
                icon.setImageDrawable(appicon);

    		}
    		catch (Exception e)
    		{
    			// Not installed: fall back to the bundled label and icon for default apps
        		for(int i = 0;i < DefaultPackage.length;i++)
        		{
        			// A package that is neither installed nor a default keeps its package name as
        			// the row text.
        			if(savedPackageList[position].equals(DefaultPackage[i]))
        			{
        				appname.setText(DefaultLabel[i]);
        				icon.setImageResource(DefaultIconRes[i]);
        			}
        		}
    		}
            return(row);
    	}
    }
}
