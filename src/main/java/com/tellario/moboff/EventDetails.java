/*
 * Shows one event in detail: a background task loads the event by its id, computes its distance
 * and scales its image, and updateView then fills the header, toolbar, description and date text
 * on the UI thread. The fields event, eventItem and image are written by that task and read
 * afterwards by updateView, the toolbar click listeners and the compass code. Location and sensor
 * callbacks refresh only the distance text and compass arrow, both from eventItem.
 */
package com.tellario.moboff;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellario.database.DB;
import com.tellario.moboff.base.BaseFragment;
import com.tellario.moboff.components.CompassImage;
import com.tellario.moboff.components.ToolbarItem;
import com.tellario.moboff.context.Storage;
import com.tellario.moboff.object.Event;
import com.tellario.moboff.object.ListItem;
import com.tellario.moboff.util.OrientationTracker;
import com.tellario.moboff.util.Resolution;

import java.io.IOException;
import java.text.SimpleDateFormat;

public class EventDetails extends BaseFragment {

	/**
	 * Argument key for the event id; when it is absent, onCreateView falls back to -1.
	 */
	public static final String PARAM_EVENT_ID = "com.tellario.moboff.event_id";

	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat(
			"d. MMM");
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat longDateFormat = new SimpleDateFormat(
			"EEE, d. MMM");
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat yearFormat = new SimpleDateFormat(
			"yyyy");

	private DB db;
	private int eventId;
	/**
	 * Written on the loader's background thread and read later on the UI thread; stays null if no
	 * event matches eventId.
	 */
	private Event event;
	/**
	 * Holds only the event's coordinates, and is used to work out the distance and bearing shown
	 * in the header.
	 */
	private ListItem eventItem;

	private TextView eventTime;
	private TextView eventLocation;
	private TextView distance;
	private CompassImage compass;
	private ToolbarItem map;
	private ToolbarItem call;
	private ToolbarItem email;
	private ToolbarItem web;
	private ImageView mainImage;
	private TextView description;
	/**
	 * Scaled bitmap built by the loader; it stays null when the event has no image or loading
	 * fails, and updateView then hides the image view.
	 */
	private Bitmap image;
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.poi_details, container, false);

		db = DB.getInstance(getActivity());
		eventId = getArguments().getInt(PARAM_EVENT_ID, -1);

		distance = (TextView) mainView
				.findViewById(R.id.details_header_distance_value);
		compass = (CompassImage) mainView
				.findViewById(R.id.details_header_distance_icon);
		map = (ToolbarItem) mainView.findViewById(R.id.details_header_map);
		call = (ToolbarItem) mainView.findViewById(R.id.details_header_call);
		email = (ToolbarItem) mainView.findViewById(R.id.details_header_email);
		web = (ToolbarItem) mainView.findViewById(R.id.details_header_web);
		// The listeners read event when clicked, not when attached, so they act on whatever the
		// loader stored; whether each button is enabled is decided in updateView.
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap(event.getGeoLat(), event.getGeoLong());
			}
		});
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dial(event.getPhone());
			}
		});
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail(event.getEmail());
			}
		});
		web.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWeb(event.getWeb());
			}
		});
		mainImage = (ImageView) mainView.findViewById(R.id.details_image);
		description = (TextView) mainView
				.findViewById(R.id.details_description);

		eventTime = (TextView) mainView.findViewById(R.id.event_time);
		// The time and location rows of the shared poi_details layout are made visible here,
		// because this screen shows an event.
		eventTime.setVisibility(View.VISIBLE);
		eventLocation = (TextView) mainView.findViewById(R.id.event_location);
		eventLocation.setVisibility(View.VISIBLE);
		webView = (WebView) mainView.findViewById(R.id.webView);

		reloadData();

		return mainView;
	}

	@Override
	public AsyncTask<Void, Void, Void> getDataLoader() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				// The database is opened and closed within this single background run, so each
				// reload gets its own open/close pair.
				db.open();
				event = db.getEvent(eventId);

				// eventItem is created even when no event is found, but it then has no
				// coordinates.
				eventItem = new ListItem();
				if (event != null) {
					eventItem.setLatitude(event.getGeoLat());
					eventItem.setLongitude(event.getGeoLong());
					eventItem.recomputeDistance();

					// main image
					if (event.getImage() != null
							&& !event.getImage().equals("")) {
						try {
							image = Storage.getImage(getActivity(), event
									.getPack().getName(), event.getImage());

							int imageWidth = image.getWidth();
							int screenWidth = Resolution
									.getScreenWidth(getActivity());
							float density = Resolution
									.getDensity(getActivity());

							// Width is scaled by screen density and capped at the screen width,
							// e.g. a 200 px image at density 2 on a 360 px screen gives 400, which
							// is capped to 360.
							float newWidth = imageWidth * density;
							if (newWidth > screenWidth) {
								newWidth = screenWidth;
							}
							// Height keeps the aspect ratio: with the numbers above and a 100 px
							// tall image, (360 / 200) * 100 = 180.
							int newHeight = (int) ((newWidth / imageWidth) * image
									.getHeight());

							image = Bitmap.createScaledBitmap(image,
									(int) newWidth, newHeight, true);

						} catch (IOException e) {
							// A failed read leaves no image, and updateView then sets the image
							// view to GONE.
							image = null;
						}
					}
				}
				db.close();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				updateView();
			}
		};
	}

	@Override
	public AsyncTask<Void, Void, Void> getLocationUpdater() {
		// There is no background location task here; location changes go straight to
		// onLocationChanged.
		return null;
	}

	void updateView() {

		// Nothing is updated while no event is loaded, so the views keep their layout defaults.
		if (event != null) {
			// enabled buttons
			boolean mapEnabled = (event.getGeoLat() != null && event
					.getGeoLong() != null);
			boolean phoneEnabled = (event.getPhone() != null && !event
					.getPhone().equals(""));
			boolean emailEnabled = (event.getEmail() != null && !event
					.getEmail().equals(""));
			boolean webEnabled = (event.getWeb() != null && !event.getWeb()
					.equals(""));

			map.setEnabled(mapEnabled);
			call.setEnabled(phoneEnabled);
			email.setEnabled(emailEnabled);
			web.setEnabled(webEnabled);

			// image
			if (image != null) {
				mainImage.setImageBitmap(image);
				mainImage.setVisibility(View.VISIBLE);
			} else {
				mainImage.setVisibility(View.GONE);
			}

			// description
			String content = event.getDescription();
			// A blank description falls back to the summary, and to an empty string if there is no
			// summary, so content is never null below.
			if (content == null || content.trim().equals("")) {
				content = event.getSummary() != null ? event.getSummary() : "";
			}

			// The description TextView stays hidden; the text is shown as HTML in the WebView
			// instead.
			description.setVisibility(View.GONE);
			// strip relative links
			content = content.replaceAll("href=\"/[^\"]*\"", "");

			// The inline stylesheet hides all images, frames tables with borders and hides
			// horizontal overflow in the wrapper div.
			String css = "<style>" + "body { font-size:0.9em; }\n"
					+ "a { color: #009688; }\n"
					+ "a[href^=\"/\"] { text-decoration:none; color:black; }\n"
					+ "#content-wrapper {margin:0;padding:0;overflow-x:hidden;}\n"
					+ "table {width:100%;border:1px solid black;border-collapse: collapse;}\n"
					+ "td {border:1px solid black;}\n"
					+ "ul {margin: 0;padding-left:20px;}\n"
					+ "li {margin-left: 0;padding-left:0;}\n"
					+ "img {display:none}" + "</style>";
			String overflowWrapper = "<div id=\"content-wrapper\">" + content
					+ "</div>";
			String with_css = css + overflowWrapper;
			// loadDataWithBaseURL takes the data as it is, so a "#" in the style or text does not cut it.
			webView.loadDataWithBaseURL(null, with_css, "text/html; charset=utf-8", "UTF-8", null);

			// date & time
			String timeText = "";
			if (event.getDateStart() != null) {
				// With no end date, or an end equal to the start, this gives a single day such as
				// "EEE, d. MMM yyyy"; otherwise a range "d. MMM - d. MMM yyyy" with the start
				// year.
				if (event.getDateEnd() == null
						|| event.getDateStart().compareTo(event.getDateEnd()) == 0) {
					timeText += longDateFormat.format(event.getDateStart())
							+ " " + yearFormat.format(event.getDateStart());
				} else {
					timeText += shortDateFormat.format(event.getDateStart())
							+ " - "
							+ shortDateFormat.format(event.getDateEnd());
					timeText += " " + yearFormat.format(event.getDateStart());
				}

				// was some time defined?
				if (event.getHour() != null && !event.getHour().equals("")) {
					// At most the first two parts are used, and parseInt drops the hour's leading
					// zero: "09:30:00" gives ":9:30", and substring(1) turns that into "9:30". The
					// first part must be numeric.
					String[] parts = event.getHour().split(":");
					String timef = "";
					for (int i = 0; i < Math.min(parts.length, 2); i++) {
						timef += ":"
								+ (i == 0 ? Integer.parseInt(parts[i])
										: parts[i]);
					}

					timeText += " " + getResources().getString(R.string.event_at_time) + " "
							+ timef.substring(1);
				}
			}

			eventTime.setText(timeText);
			eventLocation.setText(event.getCity());

			// action bar updates
			getActivity().setTitle(event.getName());

		}
	}

	void updateCompassView() {
		if (eventItem != null && eventItem.getBearing() != null) {
			distance.setText(eventItem.getDistanceFormatted());

			// The angle is bearing minus azimuth, shifted into 0–360; e.g. a bearing of 30 and an
			// azimuth of 350 give (30 − 350 + 360) % 360 = 40.
			float imgAngle = (((eventItem.getBearing() - OrientationTracker.getAzimuth()) + 360) % 360);

			compass.setVisibility(View.VISIBLE);
			compass.setAngleRotation(imgAngle);
		} else {
			// compass is assigned only in onCreateView, so it is checked before being hidden.
			if (compass != null) {
				compass.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {

		// Distance is recomputed only once both the event and a location are known.
		if (event != null && getLocation() != null) {

			if (eventItem != null) {
				eventItem.recomputeDistance();
			}

			updateCompassView();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent _event) {
		// Orientation changes only rotate the arrow; the distance stays the same.
		updateCompassView();
	}

	@Override
	public int getScrollY() {
		// The scroll position is always reported as 0.
		return 0;
	}
}
