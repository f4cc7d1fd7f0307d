/*
 * Renders one row per package download status, with two independent parts: the package's own
 * status line with a spinning icon, and an images line that shows either text or a progress bar.
 * Rows are recycled through a ViewHolder kept in the view tag, so each case sets visibility and
 * animation explicitly to overwrite what the previous item left. Status and result codes are
 * PackagesManager constants. A code matched by no case leaves whatever text the recycled row
 * already showed.
 */
package com.tellario.moboff.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellario.moboff.R;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.handlers.Animations;

import java.util.List;

public class DownloadAdapter extends ArrayAdapter<PackagesManager.PackageDownloadStatus>
{
	/**
	 * Caches the five child views, found once when the row is inflated, so later binds skip
	 * findViewById.
	 */
	public static class ViewHolder
	{
		public TextView packageName;
		public TextView status;
		public TextView imagesStatus;
		public ImageView statusIcon;
		public ProgressBar imagesProgress;
	}

	public DownloadAdapter(Context context, List<PackagesManager.PackageDownloadStatus> items)
	{
		// getView below never uses the resource given to super, because it inflates
		// download_status_item itself. ArrayAdapter still keeps this resource for its own default
		// views, such as the drop-down.
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		ViewHolder holder;
		// A fresh row is inflated and tagged with its holder. The else branch casts getTag()
		// directly, so every row handed back for reuse must have come from here.
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.download_status_item, parent, false);
			holder = new ViewHolder();

			holder.packageName = (TextView) convertView.findViewById(R.id.package_name);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.imagesStatus = (TextView) convertView.findViewById(R.id.images_status);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.package_update_status);
			holder.imagesProgress = (ProgressBar) convertView.findViewById(R.id.images_progress);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		PackagesManager.PackageDownloadStatus pkgStatus = getItem(position);
		
		// A null item returns the recycled row untouched. A null pkg likewise keeps the previous
		// package name.
		if (pkgStatus != null) {
			if (pkgStatus.pkg != null) {
				holder.packageName.setText(pkgStatus.pkg.getFullName());
			}
			
			// Each package status has its label; a finished package shows its result code.
			switch (pkgStatus.status) {
			case PackagesManager.STATUS_NO_UPDATES:
				holder.status.setText(getContext().getResources().getString(R.string.download_status_updated));
				// Keep spinning while the package's images are still being downloaded
				if (pkgStatus.images.size() > 0 && pkgStatus.imagesStatus == PackagesManager.STATUS_UPDATING) {
					holder.statusIcon.setVisibility(View.VISIBLE);
					// A rotation starts only when none is attached or the last one has ended.
					// Rebinding the same row, for example on every progress refresh, therefore
					// doesn't restart the spin from zero.
					if (holder.statusIcon.getAnimation() == null || holder.statusIcon.getAnimation().hasEnded()) {
						holder.statusIcon.startAnimation(Animations.getRotateAnimation());
					}
				} else {
					// Hiding alone would leave the rotation attached to the icon. Clearing it lets
					// the null check start a fresh one when this row is later bound to an active
					// item.
					holder.statusIcon.setVisibility(View.INVISIBLE);
					holder.statusIcon.clearAnimation();
				}
				break;
				
			// Awaiting the user's confirmation is not activity, so no spinner is shown.
			case PackagesManager.STATUS_CONFIRM_UPDATE:
				holder.status.setText(getContext().getResources().getString(R.string.download_status_confirm));
				holder.statusIcon.setVisibility(View.INVISIBLE);
				holder.statusIcon.clearAnimation();
				break;
				
			// The downloading and database-saving phases both spin the icon; they differ only in
			// their label string.
			case PackagesManager.STATUS_UPDATING:
				holder.status.setText(getContext().getResources().getString(R.string.download_status_downloading));
				holder.statusIcon.setVisibility(View.VISIBLE);
				if (holder.statusIcon.getAnimation() == null || holder.statusIcon.getAnimation().hasEnded()) {
					holder.statusIcon.startAnimation(Animations.getRotateAnimation());
				}
				break;
				
			case PackagesManager.STATUS_SAVING_DB:
				holder.status.setText(getContext().getResources().getString(R.string.download_status_updating));
				holder.statusIcon.setVisibility(View.VISIBLE);
				if (holder.statusIcon.getAnimation() == null || holder.statusIcon.getAnimation().hasEnded()) {
					holder.statusIcon.startAnimation(Animations.getRotateAnimation());
				}
				break;
			
			case PackagesManager.STATUS_FINISHED:
				// Result codes share labels with imagesResult, which also has RESULT_SKIP.
				switch (pkgStatus.result) {
				case PackagesManager.RESULT_OK:
					holder.status.setText(getContext().getResources().getString(R.string.download_result_ok));
					break;
				case PackagesManager.RESULT_NO_CONNECTION:
					holder.status.setText(getContext().getResources().getString(R.string.download_result_no_connection));
					break;
				case PackagesManager.RESULT_DOWNLOAD_ERROR:
					holder.status.setText(getContext().getResources().getString(R.string.download_result_download_error));
					break;
				case PackagesManager.RESULT_DB_ERROR:
					holder.status.setText(getContext().getResources().getString(R.string.download_result_db_error));
					break;
				}
				// As in STATUS_NO_UPDATES, the icon keeps spinning while images are still downloading
				// after the package itself has finished.
				if (pkgStatus.images.size() > 0 && pkgStatus.imagesStatus == PackagesManager.STATUS_UPDATING) {
					holder.statusIcon.setVisibility(View.VISIBLE);
					if (holder.statusIcon.getAnimation() == null || holder.statusIcon.getAnimation().hasEnded()) {
						holder.statusIcon.startAnimation(Animations.getRotateAnimation());
					}
				} else {
					holder.statusIcon.setVisibility(View.INVISIBLE);
					holder.statusIcon.clearAnimation();
				}
				break;
			}
			
			// Image status uses the same codes. Only STATUS_UPDATING swaps the text for a progress
			// bar.
			switch (pkgStatus.imagesStatus) {
			case PackagesManager.STATUS_NO_UPDATES:
				holder.imagesStatus.setVisibility(View.VISIBLE);
				// Each non-updating case shows the text and removes the bar, so a row recycled
				// from an updating item doesn't keep its progress bar.
				holder.imagesProgress.setVisibility(View.GONE);
				holder.imagesStatus.setText(getContext().getResources().getString(R.string.download_status_updated));
				break;
				
			case PackagesManager.STATUS_CONFIRM_UPDATE:
				holder.imagesStatus.setVisibility(View.VISIBLE);
				holder.imagesProgress.setVisibility(View.GONE);
				holder.imagesStatus.setText(getContext().getResources().getString(R.string.download_status_confirm));
				break;
			
			// The bar's maximum is the image count and its progress is the downloaded count: 12
			// images with 5 downloaded fills 5/12. The maximum is set first because ProgressBar
			// clamps progress to the current maximum. A stale maximum of 3 would cut a progress of
			// 5 down to 3.
			case PackagesManager.STATUS_UPDATING:
				holder.imagesStatus.setVisibility(View.GONE);
				holder.imagesProgress.setVisibility(View.VISIBLE);
				holder.imagesProgress.setMax(pkgStatus.images.size());
				holder.imagesProgress.setProgress(pkgStatus.downloaded);
				break;
			
			// While image data is being saved, the images line uses the downloading label.
			case PackagesManager.STATUS_SAVING_DB:
				holder.imagesStatus.setVisibility(View.VISIBLE);
				holder.imagesProgress.setVisibility(View.GONE);
				holder.imagesStatus.setText(getContext().getResources().getString(R.string.download_status_downloading));
				break;
			
			case PackagesManager.STATUS_FINISHED:
				holder.imagesStatus.setVisibility(View.VISIBLE);
				holder.imagesProgress.setVisibility(View.GONE);
				switch (pkgStatus.imagesResult) {
				case PackagesManager.RESULT_OK:
					holder.imagesStatus.setText(getContext().getResources().getString(R.string.download_result_ok));
					break;
				case PackagesManager.RESULT_NO_CONNECTION:
					holder.imagesStatus.setText(getContext().getResources().getString(R.string.download_result_no_connection));
					break;
				case PackagesManager.RESULT_DOWNLOAD_ERROR:
					holder.imagesStatus.setText(getContext().getResources().getString(R.string.download_result_download_error));
					break;
				case PackagesManager.RESULT_DB_ERROR:
					holder.imagesStatus.setText(getContext().getResources().getString(R.string.download_result_db_error));
					break;
				// RESULT_SKIP has a case only here, in the image results; the package result
				// switch has none for it.
				case PackagesManager.RESULT_SKIP:
					holder.imagesStatus.setText(getContext().getResources().getString(R.string.download_result_skip));
					break;
				}
				break;
			}
		}
		
		return convertView;
	}
}
