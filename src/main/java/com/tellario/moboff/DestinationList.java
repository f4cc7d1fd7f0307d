/*
 * Activity where the user turns content packages on or off, picks the default language, and can
 * clear the downloaded data of a package. A tap on a package toggles it through PackagesManager,
 * writes it with DB and refreshes the list. A long press asks for confirmation, then
 * ClearPackageCache deletes the package's image files and rows in the background. Package,
 * language and language-list listeners are registered in onResume and removed in onPause, so
 * refreshes only happen while the screen is in front. The toolbar update icon follows
 * PackagesManager.getStatus. Each DB use is wrapped in open and close.
 */
package com.tellario.moboff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.tellario.database.DB;
import com.tellario.moboff.adapters.LanguagesAdapter;
import com.tellario.moboff.adapters.PackageAdapter;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.context.Storage;
import com.tellario.moboff.handlers.Animations;
import com.tellario.moboff.object.Event;
import com.tellario.moboff.object.Language;
import com.tellario.moboff.object.POI;
import com.tellario.moboff.object.Package;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Destination list.
 * Selecting which destinations can user access.
 */
public class DestinationList extends ActionBarActivity implements PackagesManager.PackagesChangedListener, com.tellario.moboff.events.Events.LanguageListener,
        com.tellario.moboff.events.Events.LanguagesListListener {

	private ListView listPackage;
    private Spinner languageChoice;
    /**
     * Latest list from PackagesManager.getPackages; replaced on every resume and refresh.
     */
    private List<Package> packages;
	private PackageAdapter packageAdapter;
	private DB db;
    /**
     * Stays null until onCreateOptionsMenu runs, and updateDownloadIcon does nothing before then.
     */
    private MenuItem updateIcon;
    /**
     * Built lazily by getUpdatingIcon and reused as the rotating action view.
     */
    private ImageView updatingIcon;
    private AdView adView;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.package_list);
		db = DB.getInstance(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.menu_destinations_setup);
        adView = (AdView) findViewById(R.id.adView);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        adView.loadAd(adRequest);
        languageChoice = (Spinner) findViewById(R.id.language_choice);
        languageChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Language lang = (Language) parent.getItemAtPosition(position);
                // The spinner also fires this when reloadLanguages calls setSelection; the
                // comparison with the current language turns that call into a no-op.
                if(!lang.getKey().equals(PackagesManager.instance().getLanguage())){
                    db.open();
                    // The new default is saved before the manager tells its listeners that the
                    // language and the data changed.
                    db.updateDefaultLang(lang.getKey());
                    db.close();
                    PackagesManager.instance().languageChanged();
                    PackagesManager.instance().dataChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
		listPackage = (ListView)findViewById(R.id.list);
		listPackage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Package itemP = (Package) parent.getAdapter().getItem(position);

				// The toggled state is saved to the database right away; then the list and the
				// update icon are redrawn from the manager.
				PackagesManager.instance().togglePackage(itemP);
				db.open();
				db.insertOrUpdatePackage(itemP);
				db.close();
				refreshPackagesData();
                updateDownloadIcon();
            }
		});

		listPackage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final Package itemP = (Package) parent.getAdapter().getItem(position);

				AlertDialog.Builder builder = new AlertDialog.Builder(DestinationList.this);
				builder.setTitle(R.string.clear_package_cache_title);
				builder.setMessage(R.string.clear_package_cache_text);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClearPackageCache task = new ClearPackageCache();
						// The key is the only argument; ClearPackageCache reads params[0] to find
						// the local package.
						task.execute(new String[]{itemP.getKey()});
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
        reloadLanguages();
	}

	@Override
	protected void onResume() {
        super.onResume();
        // Listeners are keyed by this class's simple name and removed under the same key in
        // onPause.
        PackagesManager.instance().addPackagesChangedListener(getClass().getSimpleName(), this);
        com.tellario.moboff.events.Events.addLanguageListener(getClass().getSimpleName(), this);
        com.tellario.moboff.events.Events.addLanguagesListListener(getClass().getSimpleName(), this);
        PackagesManager.instance().checkFetchData(true);
		packages = PackagesManager.instance().getPackages();
		// A new adapter is built on every resume, so the list reflects changes made while the
		// activity was away.
		packageAdapter = new PackageAdapter(this, packages);
		listPackage.setAdapter(packageAdapter);
        updateDownloadIcon();
        adView.resume();
	}

	@Override
	protected void onPause() {
        adView.pause();
        PackagesManager.instance().removePackagesChangedListener(this.getClass().getSimpleName());
        com.tellario.moboff.events.Events.removeLanguageListener(getClass().getSimpleName());
        com.tellario.moboff.events.Events.removeLanguagesListListener(getClass().getSimpleName());
		super.onPause();
	}

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onStatusChanged() {
        refreshPackagesData();
        updateDownloadIcon();
    }

    @Override
    public void onImagesStatusChanged() {

    }

    void reloadLanguages(){
        db.open();
        List<Language> languages = db.getAllLanguages();
        db.close();
        LanguagesAdapter languagesAdapter = new LanguagesAdapter(this, languages);
        languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageChoice.setAdapter(languagesAdapter);
        // If the current language key is not in the list, the first entry stays selected; with
        // [en, de] and current "de" the loop stops at index 1.
        int selectedLanguageIndex = 0;
        for(int idx = 0; idx<languages.size(); idx++)
        {
            if(languages.get(idx).getKey().equals(PackagesManager.instance().getLanguage()))
            {
                selectedLanguageIndex = idx;
                break;
            }
        }
        languageChoice.setSelection(selectedLanguageIndex);
    }

    @Override
    public void onListChanged() {
        refreshPackagesData();
    }

    /**
     * Reuses the existing adapter by clearing and refilling it, or creates one if none exists yet;
     * synchronized so that two refreshes do not interleave their clear and add steps.
     */
    synchronized void refreshPackagesData(){
		packages = PackagesManager.instance().getPackages();
		if(packageAdapter != null)
		{
			packageAdapter.clear();
			for(Package pkg: packages)
			{
				packageAdapter.add(pkg);
			}
			packageAdapter.notifyDataSetChanged();
		}
		else
		{
			packageAdapter = new PackageAdapter(this, packages);
			listPackage.setAdapter(packageAdapter);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        updateIcon = menu.findItem(R.id.action_update);
        updateDownloadIcon();
        // Search is hidden on this screen only.
        menu.findItem(R.id.menu_search).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens UpdateDialog and still passes the item to super.
        if(item.getItemId() == R.id.action_update){
            DialogFragment status = new UpdateDialog();
            status.show(getSupportFragmentManager(), "update_status");
        }
        return super.onOptionsItemSelected(item);
    }

    void updateDownloadIcon(){
        // A null item means the menu is not inflated yet; onCreateOptionsMenu calls this again
        // once the item exists.
        if(updateIcon!=null) {
            // STATUS_UPDATING swaps in the rotating image as the action view; status values not
            // listed leave the icon as it is.
            switch (PackagesManager.instance().getStatus()) {
                case PackagesManager.STATUS_NO_UPDATES:
                    updateIcon.setVisible(false);
                    // The animation is cleared before the action view is removed, so the image
                    // does not keep rotating off screen.
                    getUpdatingIcon().clearAnimation();
                    MenuItemCompat.setActionView(updateIcon, null);
                    break;
                case PackagesManager.STATUS_UPDATING:
                    updateIcon.setVisible(true);
                    getUpdatingIcon().startAnimation(Animations.getRotateAnimation());
                    MenuItemCompat.setActionView(updateIcon, getUpdatingIcon());
                    break;
                // Both states show the static menu icon with no rotation.
                case PackagesManager.STATUS_CONFIRM_UPDATE:
                case PackagesManager.STATUS_FINISHED:
                    updateIcon.setVisible(true);
                    getUpdatingIcon().clearAnimation();
                    MenuItemCompat.setActionView(updateIcon, null);
                    break;
            }
        }
    }

    /**
     * Created once and cached. While it is the action view, taps reach this listener instead of
     * onOptionsItemSelected, so it opens the same dialog itself.
     */
    ImageView getUpdatingIcon(){
        if(updatingIcon ==null) {
            updatingIcon = new ImageView(this);
            updatingIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_download_white));
            updatingIcon.setOnClickListener(new ImageView.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    DialogFragment status = new UpdateDialog();
                                                    status.show(getSupportFragmentManager(), "update_status");
                                                }
                                            }
            );
        }
        return updatingIcon;
    }

    @Override
    public void languageChanged() {
        refreshPackagesData();
    }

    @Override
    public void languagesListChanged() {
        reloadLanguages();
    }

    /**
     * Runs off the UI thread. It deletes a package's POI and event images and rows, then resets
     * and saves the package row.
     */
    private class ClearPackageCache extends AsyncTask<String, Void, Boolean>{

        @Override
        protected Boolean doInBackground(String... params) {
            String packageKey = params[0];
            Package pkg = PackagesManager.instance().getLocalPackage(packageKey);
            db.open();
            // Both lists are read before any rows are removed, because the image file names come
            // from those rows.
            List<POI> pois = db.getAllPois(pkg.getPackageID());
            List<Event> events = db.getAllEvents(pkg.getPackageID());
            db.close();
            for(POI poi: pois)
            {
                // Entries with a null or empty image name have no file to delete.
                if(poi.getImage()!=null && !poi.getImage().equals(""))
                    Storage.deleteFile(DestinationList.this.getApplicationContext(), pkg.getName(), poi.getImage());
            }
            db.open();
            db.removePOIs(pkg.getPackageID());
            db.close();
            for(Event event: events)
            {
                if(event.getImage()!=null && !event.getImage().equals(""))
                    Storage.deleteFile(DestinationList.this.getApplicationContext(), pkg.getName(), event.getImage());
            }
            db.open();
            db.removeEvents(pkg.getPackageID());
            db.close();
            db.open();
            // The package row is kept, but its timestamp and status are set to 0 and written back.
            pkg.setTimestamp(0L);
            pkg.setStatus(0);
            db.insertOrUpdatePackage(pkg);
            db.close();
            // The result is not used by onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the UI thread once clearing has finished, and notifies through the same
            // manager call used when the language changes.
            PackagesManager.instance().languageChanged();
        }
    }

}
