package com.tellario.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.context.Storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GetPackageImages extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = GetPackageImages.class.getSimpleName();

	//how often should the images be re-downloaded
	private static final long FETCH_INTERVAL = 60*60*1000;
	/**
	 * Maps a package key to the millisecond time of its last successful run; it is shared by all
	 * instances and written in onPostExecute.
	 */
	private static final Map<String, Long> fetchedTime = new HashMap<String, Long>();

	private final Context context;
	/**
	 * Set in doInBackground and read in onPostExecute to stamp fetchedTime.
	 */
	private String packageKey;

	public GetPackageImages(Context _context) {
		context = _context;
	}
	
	@Override
	protected void onPreExecute() { }

	@Override
	protected Boolean doInBackground(String... params) {
		packageKey = params[0];
		PackagesManager.PackageDownloadStatus pkgStatus = PackagesManager.instance().getPackageStatus(packageKey);
		
		if (isCancelled()) {
			return false;
		}

		// An unknown package, or a status without a package, returns false with no status update,
		// so no fetch time is recorded.
		if (pkgStatus == null || pkgStatus.pkg == null) {
			return false;
		} else {
				PackagesManager.instance().updatePackageImagesStatus(packageKey, PackagesManager.STATUS_UPDATING, PackagesManager.RESULT_OK);

				int downloadCount = 0;

			for (String i : pkgStatus.images) {
					if (isCancelled()) {
						return false;
					}

					// Names that resolve outside the package folder, such as "../x.png", are
					// skipped and not downloaded.
					if (!isWithinFolder(pkgStatus.pkg.getName(), i)) {
						Log.d(TAG, "invalid image file name");
						continue;
					}

					WebService pImages = new WebService(context, "images/"+pkgStatus.pkg.getName()+"/"+i);

					// A null bitmap is logged and not counted, and the loop moves on to the next
					// image.
					Bitmap b = pImages.fetchImage();

					if (b != null){
						try {
							Storage.saveFile(context, pkgStatus.pkg.getName(), i, b);

							downloadCount++;
							// The count covers only images actually saved, so it reaches the list
							// size only when every image succeeds.
							PackagesManager.instance().updatePackageImagesDownloadCount(packageKey, downloadCount);
						} catch (IOException e) {
							Log.d(TAG, "store image file error", e);
						}

					} else 
						Log.d(TAG, "fetch image error");
				}

			if (pkgStatus.images.size() > 0){
				PackagesManager.instance().updatePackageImagesStatus(packageKey, PackagesManager.STATUS_FINISHED, PackagesManager.RESULT_OK);
			} else
				PackagesManager.instance().updatePackageImagesStatus(packageKey, PackagesManager.STATUS_FINISHED, PackagesManager.RESULT_OK);

			// The queue is emptied even when some images failed, so those images are not retried
			// by this list.
			pkgStatus.images.clear();

			// True is returned even if some images failed, so the package still gets a fetch time.
			return true;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		if (result && packageKey != null) {
			fetchedTime.put(packageKey, System.currentTimeMillis());
		}
		
		PackagesManager.instance().imagesDownloadComplete();
	}

	@Override
	protected void onCancelled(Boolean result) {
		if (result != null && result) {
			PackagesManager.instance().imagesDownloadComplete();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator is appended so a sibling
	 * folder "pack2" does not match base "pack", and the folder itself is not accepted. An
	 * IOException yields false.
	 */
	private boolean isWithinFolder(String folder, String name) {
		try {
			File base = new File(context.getFilesDir(), folder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * FETCH_INTERVAL is 3,600,000 ms. A fetch 30 minutes ago gives 1,800,000, which is below it,
	 * so this returns false; after 60 minutes or more, or with no record, it returns true.
	 */
	public static boolean needsFetch(String _packageKey) {
		if (fetchedTime.get(_packageKey) == null) {
			return true;
		}

		if (System.currentTimeMillis() - fetchedTime.get(_packageKey) >= FETCH_INTERVAL) {
			return true;
		}

		return false;
	}
}
