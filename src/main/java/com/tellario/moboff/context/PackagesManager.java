/*
 * Process-wide singleton that holds the local content packages of the current language, decides
 * which need a data update, and downloads them one at a time, then their missing images one
 * package at a time. The update queue, the per-package PackageDownloadStatus entries and the lists
 * of missing images all share the keys from Package.getKey. A Timer and the language listener
 * trigger checkFetchData; remote definitions enter through updateDefinitions, and downloadComplete
 * and imagesDownloadComplete advance the queues. Every change is posted to registered listeners on
 * the main thread. init must run before any other call, since the context and database come from
 * it.
 */
package com.tellario.moboff.context;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.tellario.database.DB;
import com.tellario.moboff.R;
import com.tellario.moboff.events.Events;
import com.tellario.moboff.object.Event;
import com.tellario.moboff.object.POI;
import com.tellario.moboff.object.Package;
import com.tellario.webservice.GetCategories;
import com.tellario.webservice.GetData;
import com.tellario.webservice.GetLanguages;
import com.tellario.webservice.GetPackageData;
import com.tellario.webservice.GetPackageImages;
import com.tellario.webservice.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages the packages and updating packages
 *
 */
public class PackagesManager implements Events.LanguageListener {
	/**
	 * Phase values used for both the data and the image side of a package; getStatus also returns
	 * them for the whole set.
	 */
	public static final int STATUS_NO_UPDATES = 0;
	
	public static final int STATUS_CONFIRM_UPDATE = 1;
	
	public static final int STATUS_UPDATING = 2;
	
	public static final int STATUS_SAVING_DB = 3;
	
	public static final int STATUS_FINISHED = 4;
	
	/**
	 * Outcome codes stored beside each phase; RESULT_SKIP marks images left unfetched because
	 * image downloads are off.
	 */
	public static final int RESULT_OK = 0;
	
	public static final int RESULT_NO_CONNECTION = 1;
	
	public static final int RESULT_DOWNLOAD_ERROR = 2;
	
	public static final int RESULT_DB_ERROR = 3;
	
	public static final int RESULT_SKIP = 4;
	
	/**
	 * Packages of the current language from the database, by key; replaced whole by
	 * reloadLocalPackages and null before the first reload.
	 */
	private Map<String, Package> localPackages;
	
	/**
	 * Remote timestamps of packages
	 */
	private Map<String, Long> remoteTimestamps;
	
	/**
	 * Queue of packages to update
	 */
	private Queue<String> packageUpdateQueue;
	
	private Context context;
	
	private DB db;
	
	private GetPackageData currDownload;
	
	private GetPackageImages currImagesDownload;
	
	private String language;
	
	/**
	 * Insertion-ordered, so status lists come out in the order packages were queued or found to
	 * lack images; filled lazily by getPackagesStatus.
	 */
	private final Map<String, PackageDownloadStatus> packagesStatus = new LinkedHashMap<String, PackageDownloadStatus>();
	
	/**
	 * Keys of packages whose POIs or events name image files missing from storage, mapped to those
	 * file names.
	 */
	private final Map<String, List<String>> packagesImages = new HashMap<String, List<String>>();
	
	/**
	 * Cleared by cancelDownload and set again by startDownload; while false neither queue starts
	 * new work.
	 */
	private boolean continueUpdating = true;
	
	/**
	 * Fixed at init: true on Wi-Fi or when the mobile_override resource is true, and not checked
	 * again later.
	 */
	private boolean downloadImages = false;
	
	private static PackagesManager instance;
	
	private Timer checkGetDataTimer = null;
	
	private GetLanguages languagesLoader = null;
	
	private GetCategories categoriesLoader = null;
	
	private GetData packagesLoader = null;
	
	private void initialize() {
		packageUpdateQueue = new LinkedList<String>();
		
		// db must be set before languageChanged, which reads the default language from it.
		db = DB.getInstance(context);
		
		boolean mobileOverride = Boolean.parseBoolean(context.getResources().getString(R.string.mobile_override));
		downloadImages = mobileOverride || WebService.isWifiConnection(context);
		
		languageChanged();
		Events.addLanguageListener(PackagesManager.class.getSimpleName(), this);
		
		// A repeated init replaces the old timer instead of running a second one.
		if(checkGetDataTimer != null)
			checkGetDataTimer.cancel();
		checkGetDataTimer = new Timer();
		// Runs checkFetchData on the timer's own thread, first after 10 seconds and then every 2
		// seconds.
		checkGetDataTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkFetchData(false);
			}
		}, 10000, 2000);
	}
	
	/**
	 * Language has changed, check the remote definitions
	 */
	public void languageChanged() {
		db.open();
		language = db.getDefaultLang();
		db.close();
		
		reloadLocalPackages();
		
		checkFetchData(false);
	}
	
	protected void reloadLocalPackages() {
		localPackages = new HashMap<String, Package>();
		
		// With no default language nothing is loaded and no status change is posted; localPackages
		// stays empty.
		if(!language.equals("")) {
			db.open();
			List<Package> fromDB = db.getAllPackages(language);
			db.close();
			
			List<POI> pois;
			List<Event> events;
			Set<String> images;
			
			for(Package pkg : fromDB) {
				localPackages.put(pkg.getKey(), pkg);
				
				// Active packages that are out of date are queued, and their download starts at
				// once only on Wi-Fi; the rest are checked for missing images.
				if(pkg.getStatus() == 1 && !isUpdated(pkg))
					queuePackageUpdate(pkg, WebService.isWifiConnection(context));
				else {
					db.open();
					pois = db.getAllPois(pkg.getPackageID());
					events = db.getAllEvents(pkg.getPackageID());
					db.close();
					
					// Collects distinct non-empty image names whose files are missing, e.g. three
					// POIs sharing one missing file add one entry; with none missing the old entry
					// is kept, and when no fetch is needed the entry is dropped.
					if(GetPackageImages.needsFetch(pkg.getKey())) {
						images = new HashSet<String>();
						for(POI _poi : pois) {
							if(_poi.getImage() != null && !_poi.getImage().equals("")
									&& Storage.fileMissing(context, pkg.getName(), _poi.getImage()))
								images.add(_poi.getImage());
						}
						for(Event _event : events) {
							if(_event.getImage() != null && !_event.getImage().equals("")
									&& Storage.fileMissing(context, pkg.getName(), _event.getImage()))
								images.add(_event.getImage());
						}
						
						if(images.size() > 0)
							packagesImages.put(pkg.getKey(), new ArrayList<String>(images));
					}
					else
						packagesImages.remove(pkg.getKey());
				}
			}
			
			statusChanged();
		}
	}
	
	public Package getLocalPackage(String _key) {
		return localPackages != null ? localPackages.get(_key) : null;
	}
	
	public String getLanguage() {
		return language;
	}
	
	/**
	 * Collapses all entries into one phase: updating while either task runs, confirm while any
	 * entry still waits for data (or for images when they are on), finished if at least one
	 * finished, else no updates. E.g. one entry with data FINISHED and images CONFIRM_UPDATE gives
	 * FINISHED with images off and CONFIRM_UPDATE with them on.
	 */
	public int getStatus() {
		if(getDownloadStatus().size() == 0)
			return STATUS_NO_UPDATES;
		
		if(currDownload != null && currDownload.getStatus() != AsyncTask.Status.FINISHED)
			return STATUS_UPDATING;
		
		if(currImagesDownload != null && currImagesDownload.getStatus() != AsyncTask.Status.FINISHED)
			return STATUS_UPDATING;
		
		boolean anyFinished = false;
		
		for(PackageDownloadStatus status : getDownloadStatus()) {
			if(status.status != STATUS_FINISHED && status.status != STATUS_NO_UPDATES)
				return STATUS_CONFIRM_UPDATE;
			if(downloadImages) {
				if(status.imagesStatus != STATUS_NO_UPDATES && status.imagesStatus != STATUS_FINISHED)
					return STATUS_CONFIRM_UPDATE;
			}
			
			if(status.status == STATUS_FINISHED)
				anyFinished = true;
			else {
				// With images on, an entry that had no data update counts as finished once its
				// images are done.
				if(downloadImages && status.imagesStatus == STATUS_FINISHED)
					anyFinished = true;
			}
		}
		
		return anyFinished ? STATUS_FINISHED : STATUS_NO_UPDATES;
	}
	
	/**
	 * Queue or dequeue package updating
	 */
	public void togglePackage(Package _package) {
		// Status 0 is inactive and 1 active; 1 - status flips it after the queue is adjusted.
		// Activating an up-to-date package queues nothing.
		if(_package.getStatus() == 0) {
			if(!isUpdated(_package))
				queuePackageUpdate(_package, true);
		}
		else
			dequeuePackageUpdate(_package);
		
		_package.setStatus(1 - _package.getStatus());
	}
	
	public List<PackageDownloadStatus> getDownloadStatus() {
		// A snapshot, so later changes to the map don't alter the returned list.
		return new ArrayList<PackageDownloadStatus>(getPackagesStatus().values());
	}
	
	public PackageDownloadStatus getPackageStatus(String _key) {
		return getPackagesStatus().get(_key);
	}
	
	public void updatePackageStatus(String _package, int _status, int _result) {
		PackageDownloadStatus pkgStatus = getPackagesStatus().get(_package);
		if(pkgStatus != null) {
			pkgStatus.status = _status;
			pkgStatus.result = _result;
		}
		
		statusChanged();
	}
	
	public void updatePackageImagesStatus(String _package, int _status, int _result) {
		PackageDownloadStatus pkgStatus = getPackagesStatus().get(_package);
		if(pkgStatus != null) {
			pkgStatus.imagesStatus = _status;
			pkgStatus.imagesResult = _result;
		}
		
		statusChanged();
	}
	
	public void updatePackageImagesDownloadCount(String _package, int _downloaded) {
		PackageDownloadStatus pkgStatus = getPackagesStatus().get(_package);
		if(pkgStatus != null) {
			pkgStatus.downloaded = _downloaded;
		}
		
		imagesStatusChanged();
	}
	
	/**
	 * Ignored unless the package has a status entry and its images still need fetching; otherwise
	 * the images are marked pending for processImagesQueue.
	 */
	public void addPackageImage(String _package, String _image) {
		PackageDownloadStatus pkgStatus = getPackagesStatus().get(_package);
		if(GetPackageImages.needsFetch(_package) && pkgStatus != null) {
			pkgStatus.images.add(_image);
			pkgStatus.imagesStatus = STATUS_CONFIRM_UPDATE;
			pkgStatus.imagesResult = RESULT_OK;
		}
	}
	
	/**
	 * Synchronized since any call may add entries. Queued keys get a default entry with data and
	 * images pending; keys with only missing images get an entry whose data phase is NO_UPDATES
	 * and whose images are the list held in packagesImages. Existing entries are never replaced,
	 * and ones made before their package loaded get it filled in later.
	 */
	protected synchronized Map<String, PackageDownloadStatus> getPackagesStatus() {
		for(String pkg : packageUpdateQueue) {
			if(packagesStatus.get(pkg) == null) {
				PackageDownloadStatus download = new PackageDownloadStatus();
				download.pkg = getLocalPackage(pkg);
				packagesStatus.put(pkg, download);
			}
		}
		for(Map.Entry<String, List<String>> entry : packagesImages.entrySet()) {
			if(!packagesStatus.containsKey(entry.getKey())) {
				PackageDownloadStatus download = new PackageDownloadStatus();
				download.pkg = getLocalPackage(entry.getKey());
				download.status = STATUS_NO_UPDATES;
				download.images = entry.getValue();
				packagesStatus.put(entry.getKey(), download);
			}
		}
		
		for(Map.Entry<String, PackageDownloadStatus> status : packagesStatus.entrySet()) {
			if(status.getValue().pkg == null)
				status.getValue().pkg = getLocalPackage(status.getKey());
		}
		
		return packagesStatus;
	}
	
	/**
	 * The key is added once; _start decides whether the queue is processed now or waits for a
	 * later processQueue.
	 */
	protected void queuePackageUpdate(Package _package, boolean _start) {
		if(!packageUpdateQueue.contains(_package.getKey()))
			packageUpdateQueue.add(_package.getKey());
		
		if(_start)
			processQueue();
	}
	
	/**
	 * reloadLocalPackages may queue out-of-date active packages again right after the clear.
	 */
	public void clearDownloads() {
		packageUpdateQueue.clear();
		packagesStatus.clear();
		
		reloadLocalPackages();
		
		statusChanged();
	}
	
	/**
	 * The queue is kept, so startDownload resumes from its head, and status entries are rebuilt
	 * fresh from it.
	 */
	public void cancelDownload() {
		if(currDownload != null) {
			currDownload.cancel(true);
			currDownload = null;
		}
		if(currImagesDownload != null) {
			currImagesDownload.cancel(true);
			currImagesDownload = null;
		}
		continueUpdating = false;
		packagesStatus.clear();
		reloadLocalPackages();
	}
	
	public void startDownload() {
		continueUpdating = true;
		processQueue();
	}
	
	public void processQueue() {
		// Only the head is downloaded and it stays queued until downloadComplete removes it, so a
		// call while its task runs starts nothing new.
		if((currDownload == null || currDownload.getStatus() == AsyncTask.Status.FINISHED) && continueUpdating) {
			if(packageUpdateQueue.size() > 0) {
				String key = packageUpdateQueue.peek();
				Package toGet = getLocalPackage(key);
				downloadPackage(toGet);
			}
		}
		
		processImagesQueue();
		
		statusChanged();
	}
	
	public void processImagesQueue() {
		if(continueUpdating && (currImagesDownload == null || currImagesDownload.getStatus() == AsyncTask.Status.FINISHED)) {
			PackageDownloadStatus pkgStatus;
			
			for(Map.Entry<String, PackageDownloadStatus> status : getPackagesStatus().entrySet()) {
				pkgStatus = status.getValue();
				
				if(downloadImages) {
					switch(pkgStatus.status) {
					// No break: a package whose data finished falls through and is handled like
					// one without a data update; packages still waiting for data get no images
					// yet.
					case STATUS_FINISHED:
						
					case STATUS_NO_UPDATES:
						// One package's images at a time: the next starts when imagesDownloadComplete
						// runs this again.
						if(pkgStatus.images.size() > 0 && pkgStatus.imagesStatus == STATUS_CONFIRM_UPDATE
								&& (currImagesDownload == null || currImagesDownload.getStatus() == AsyncTask.Status.FINISHED)) {
							currImagesDownload = new GetPackageImages(context);
							currImagesDownload.execute(pkgStatus.pkg.getKey());
						}
						else if(pkgStatus.images.size() == 0) {
							pkgStatus.imagesStatus = STATUS_FINISHED;
							pkgStatus.imagesResult = RESULT_OK;
						}
						break;
						
					default:
						break;
					}
				}
				else if(pkgStatus.imagesStatus == STATUS_CONFIRM_UPDATE) {
					pkgStatus.imagesStatus = STATUS_FINISHED;
					pkgStatus.imagesResult = RESULT_SKIP;
				}
			}
		}
		
		statusChanged();
	}
	
	protected void dequeuePackageUpdate(Package _package) {
		// Does nothing when the queue is empty. The data download is cancelled when it is this
		// package's (the head of the queue), even while it still waits to run.
		if(packageUpdateQueue.size() > 0) {
			if(currDownload != null && _package.getKey().equals(packageUpdateQueue.peek()))
				currDownload.cancel(true);
			packageUpdateQueue.remove(_package.getKey());
			getPackagesStatus().remove(_package.getKey());
		}
	}
	
	public List<Package> getPackages() {
		List<Package> packages;
		
		// Sorted by Package's own ordering on each call.
		if(localPackages == null)
			packages = new ArrayList<Package>();
		else {
			packages = new ArrayList<Package>(localPackages.values());
			Collections.sort(packages);
		}
		
		return packages;
	}

	/**
	 * Get all the packages marked as active
	 */
	public List<Package> getActivePackages() {
		List<Package> packages = new ArrayList<Package>(getPackages());
		
		Package currPkg;
		Iterator<Package> iterator = packages.iterator();
		while(iterator.hasNext()) {
			currPkg = iterator.next();
			if(currPkg.getStatus() == 0)
				iterator.remove();
		}
		
		return packages;
	}
	
	/**
	 * Check if the package is updated with the most recent data from server
	 */
	public boolean isUpdated(Package _package) {
		// Up to date means not downloading, a local timestamp exists, and the remote one is
		// unknown or not newer: local 120 against remote 100 or 120 is updated, against 150 it is
		// not; a null local timestamp never is.
		return !isUpdating(_package) && _package.getTimestamp() != null
				&& (remoteTimestamps == null || remoteTimestamps.get(_package.getKey()) == null
				|| remoteTimestamps.get(_package.getKey()) <= _package.getTimestamp());
	}
	
	/**
	 * Check if the package is updating
	 */
	public boolean isUpdating(Package _package) {
		// Both data and image phases count, so a package fetching only images also reads as
		// updating.
		PackageDownloadStatus status = getPackagesStatus().get(_package.getKey());
		return status != null && (status.status == STATUS_UPDATING || status.status == STATUS_SAVING_DB
				|| status.imagesStatus == STATUS_UPDATING || status.imagesStatus == STATUS_SAVING_DB);
	}
	
	/**
	 * Check if the package is waiting for update
	 */
	public boolean isUpdateQueued(Package _package) {
		return packageUpdateQueue.contains(_package.getKey());
	}
	
	/**
	 * Download a package
	 */
	public void downloadPackage(Package _package) {
		// Offline, a toast is shown and the package stays at the queue head, to be tried again on
		// the next processQueue.
		if(WebService.isOnline(context)) {
			String query = "packages/" + _package.getName() + "/" + _package.getLang().getKey();
			
			currDownload = new GetPackageData(context);
			currDownload.execute(query, _package);
		}
		else
			Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
	}
	
	public void downloadComplete() {
		// Queue.remove drops the head that processQueue started and throws on an empty queue, so
		// call this only after a download was started.
		packageUpdateQueue.remove();
		currDownload = null;
		
		processQueue();
	}
	
	public void imagesDownloadComplete() {
		currImagesDownload = null;
		
		processImagesQueue();
	}
	
	/**
	 * Sync the remote package definitions with local packages
	 */
	public void updateDefinitions(List<Package> _packages) {
		// Every remote package is written to the database. Known ones keep their local ID, active
		// flag and timestamp. New ones get ID -1, inactive and a null timestamp, so they read as
		// out of date. Keys carry the language, so other languages' timestamps are kept.
		if(remoteTimestamps == null)
			remoteTimestamps = new HashMap<String, Long>();
		
		db.open();

		Package existingLocal;
		for(Package remote : _packages) {
			// The remote timestamp is recorded before the local one is restored onto the object,
			// which lets isUpdated compare the two.
			remoteTimestamps.put(remote.getKey(), remote.getTimestamp());
			
			existingLocal = getLocalPackage(remote.getKey());
			if(existingLocal != null) {
				remote.setPackageID(existingLocal.getPackageID());
				remote.setStatus(existingLocal.getStatus());
				remote.setTimestamp(existingLocal.getTimestamp());
			}
			else {
				remote.setPackageID(-1);
				remote.setStatus(0);
				remote.setTimestamp(null);
			}

			db.insertOrUpdatePackage(remote);
		}
		
		db.close();
		
		// Reloading re-evaluates every package, queuing active ones whose remote timestamp is
		// newer.
		reloadLocalPackages();
	}
	
	/**
	 * Get the package timestamp on server
	 */
	public long getRemoteTimestamp(String _package) {
		// Unboxing needs an entry recorded by updateDefinitions for this key.
		return remoteTimestamps.get(_package);
	}
	
	/**
	 * Update the stored package timestamp to the new remote
	 */
	public void updateTimestamp(String _package) {
		// Only the in-memory package is changed; nothing is written to the database here.
		if(getLocalPackage(_package) != null)
			getLocalPackage(_package).setTimestamp(getRemoteTimestamp(_package));
	}
	
	public static void init(Context _context) {
		instance().context = _context.getApplicationContext();
		instance().initialize();
	}
	
	/**
	 * Created on first use; init supplies its context.
	 */
	public static PackagesManager instance() {
		if(instance == null)
			instance = new PackagesManager();
		return instance;
	}
	
	/**
	 * Mutable per-package record; fields start as data and images pending, with nothing
	 * downloaded.
	 */
	public static class PackageDownloadStatus {
		public Package pkg;
		
		public int status = STATUS_CONFIRM_UPDATE;
		
		public int result = RESULT_OK;
		
		public int imagesStatus = STATUS_CONFIRM_UPDATE;
		
		public int imagesResult = RESULT_OK;
		
		public int downloaded = 0;
		
		public List<String> images = new ArrayList<String>();
	}
	
	private final Map<String, PackagesChangedListener> packagesChangedListeners = new HashMap<String, PackagesChangedListener>();
	
	public void addPackagesChangedListener(String _key, PackagesChangedListener _listener) {
		packagesChangedListeners.put(_key, _listener);
	}
	
	public void removePackagesChangedListener(String _key) {
		packagesChangedListeners.remove(_key);
	}
	
	/**
	 * Posting to the main looper lets this be called from any thread while listeners still run on
	 * the UI thread.
	 */
	public void statusChanged() {
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				for(PackagesChangedListener listener : packagesChangedListeners.values()) {
					if(listener != null)
						listener.onStatusChanged();
				}
			}
		});
	}
	
	public void imagesStatusChanged() {
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				for(PackagesChangedListener listener : packagesChangedListeners.values()) {
					if(listener != null)
						listener.onImagesStatusChanged();
				}
			}
		});
	}
	
	public void dataChanged() {
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				for(PackagesChangedListener listener : packagesChangedListeners.values()) {
					if(listener != null)
						listener.onListChanged();
				}
			}
		});
	}
	
	public static interface PackagesChangedListener {
		
		/**
		 * Update status of packages
		 */
		public void onStatusChanged();
		
		/**
		 * Update status of package images
		 */
		public void onImagesStatusChanged();
		
		/**
		 * Update package lists
		 */
		public void onListChanged();
	}
	
	public void checkFetchData(boolean _makeToast) {
		// Each loader starts only when its data needs fetching and no earlier loader of that kind
		// is pending or running; offline, a toast appears only when _makeToast is set.
		if(GetLanguages.needsFetch() || GetCategories.needsFetch() || GetData.needsFetch(language)) {
			if(WebService.isOnline(context))
			{
				if(GetLanguages.needsFetch() && (languagesLoader == null || languagesLoader.getStatus() == AsyncTask.Status.FINISHED)) {
					languagesLoader = new GetLanguages(context);
					languagesLoader.execute();
				}
				if(GetCategories.needsFetch() && (categoriesLoader == null || categoriesLoader.getStatus() == AsyncTask.Status.FINISHED)) {
					categoriesLoader = new GetCategories(context);
					categoriesLoader.execute();
				}
				if(GetData.needsFetch(language) && (packagesLoader == null || packagesLoader.getStatus() == AsyncTask.Status.FINISHED)) {
					packagesLoader = new GetData(context);
					packagesLoader.execute(language);
				}
			}
			else if(_makeToast)
				Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
		}
	}
}
