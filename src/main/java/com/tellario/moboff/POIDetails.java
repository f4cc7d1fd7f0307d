/*
 * Shows one point of interest chosen by the id in the fragment arguments. onCreateView looks up
 * the views, wires the toolbar actions and starts a reload. The data loader reads the POI from the
 * database and prepares a screen-fitted image in the background, then updateView fills in the
 * toolbar state, description and title on the UI thread. The poi, poiItem and image fields are
 * shared between the loader and the UI methods. Location and sensor callbacks then keep the
 * compass arrow and distance text in step with the device.
 */
package com.tellario.moboff;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellario.database.DB;
import com.tellario.moboff.base.BaseFragment;
import com.tellario.moboff.components.CompassImage;
import com.tellario.moboff.components.ToolbarItem;
import com.tellario.moboff.context.Storage;
import com.tellario.moboff.object.ListItem;
import com.tellario.moboff.object.POI;
import com.tellario.moboff.util.OrientationTracker;
import com.tellario.moboff.util.Resolution;

import java.io.IOException;

public class POIDetails extends BaseFragment {
    public static final String PARAM_POI_ID = "com.tellario.moboff.poi_id";
    /**
     * Read from the fragment arguments; it is -1 when the argument is missing.
     */
    private int poiId;
    private POI poi;
    private DB db;
    private TextView distance;
    private CompassImage compass;
    private ToolbarItem map;
    private ToolbarItem call;
    private ToolbarItem email;
    private ToolbarItem web;
    private TextView description;
    private ImageView mainImage;
    private WebView webView;
    /**
     * Holds only the POI's coordinates, so distance and bearing can be computed for the compass
     * header.
     */
    private ListItem poiItem;
    /**
     * Scaled bitmap prepared in the background. It stays null when the POI has no image or the
     * read failed, and updateView then hides the image view.
     */
    private Bitmap image;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.poi_details, container, false);
        db = DB.getInstance(getActivity());
        // Hides the soft keyboard that whichever view had focus before this screen may have left
        // open.
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // restore POI id
        poiId = getArguments().getInt(PARAM_POI_ID, -1);

        // prime UI elements
        distance = (TextView) mainView.findViewById(R.id.details_header_distance_value);
        compass = (CompassImage) mainView.findViewById(R.id.details_header_distance_icon);

        map = (ToolbarItem) mainView.findViewById(R.id.details_header_map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap(poi.getGeoLat(), poi.getGeoLong());
            }
        });

        call = (ToolbarItem) mainView.findViewById(R.id.details_header_call);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dial(poi.getPhone());
            }
        });

        email = (ToolbarItem) mainView.findViewById(R.id.details_header_email);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail(poi.getEmail());
            }
        });

        web = (ToolbarItem) mainView.findViewById(R.id.details_header_web);
        web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeb(poi.getWeb());
            }
        });

        mainImage = (ImageView) mainView.findViewById(R.id.details_image);
        description = (TextView) mainView.findViewById(R.id.details_description);
        webView = (WebView) mainView.findViewById(R.id.webView);

        // reload content
        reloadData();

        return mainView;
    }

    @Override
    public AsyncTask<Void, Void, Void> getDataLoader() {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The database is opened and closed around the read, on the background thread.
                db.open();
                poi = db.getPOI(poiId);
                // A fresh item replaces the previous one on every load, even when no POI is found.
                poiItem = new ListItem();
                if (poi != null) {
                    poiItem.setLatitude(poi.getGeoLat());
                    poiItem.setLongitude(poi.getGeoLong());
                    poiItem.recomputeDistance();

                    if (poi.getImage() != null && !poi.getImage().equals("")) {
                        try {
                            image = Storage.getImage(getActivity(), poi.getPack().getName(), poi.getImage());

                            // adjust by screen and density
                            int imageWidth = image.getWidth();
                            int screenWidth = Resolution.getScreenWidth(getActivity());
                            float scale = Resolution.getDensity(getActivity());
                            float finalWidth = imageWidth * scale;
                            if(finalWidth > screenWidth) {
                                finalWidth = screenWidth;
                            }
                            int finalHeight = (int) (image.getHeight() * (finalWidth / imageWidth));
                            image = Bitmap.createScaledBitmap(image, (int) finalWidth, finalHeight, true);
                        } catch (IOException e) {
                            image = null;
                        }
                    }
                }
                db.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread, so the views are touched here and not in doInBackground.
                updateView();
            }
        };
    }

    @Override
    public AsyncTask<Void, Void, Void> getLocationUpdater() {
        // There is no background location task; onLocationChanged refreshes the distance and
        // compass directly.
        return null;
    }

    public void updateView() {
        if (poi != null) {
            // Each toolbar action is enabled only when its field is present, and phone, email and
            // web must also be non-empty.
            boolean enableMap = (poi.getGeoLat() != null && poi.getGeoLong() != null);
            boolean enableCall = (poi.getPhone() != null && !poi.getPhone().equals(""));
            boolean enableEmail = (poi.getEmail() != null && !poi.getEmail().equals(""));
            boolean enableWeb = (poi.getWeb() != null && !poi.getWeb().equals(""));

            map.setEnabled(enableMap);
            call.setEnabled(enableCall);
            email.setEnabled(enableEmail);
            web.setEnabled(enableWeb);

            // description text, falling back to the summary
            String details = poi.getDescription();
            // A blank description, including one made only of spaces, is replaced by the summary.
            // If there is no summary it becomes an empty string, so the HTML built below never
            // contains "null".
            if (details == null || details.trim().equals("")) {
                if (poi.getSummary() != null) {
                    details = poi.getSummary();
                } else {
                    details = "";
                }
            }

            description.setVisibility(View.GONE);
            // Removes href attributes whose value starts with a slash, so <a href="/x">A</a>
            // becomes <a >A</a>. Site-relative links have no base URL to resolve against here, so
            // this stops them from being followed.
            details = details.replaceAll("href=\"/[^\"]*\"", "");

            // set main image
            if (image != null) {
                mainImage.setImageBitmap(image);
                mainImage.setVisibility(View.VISIBLE);
            } else {
                mainImage.setVisibility(View.GONE);
            }

            // description style
            String css = "" +
                    "<style>" +
                    "body { font-size:0.9em; }\n" +
                    "a { color: #009688; }\n" +
                    "a[href^=\"/\"] { text-decoration:none; color:black; }\n" +
                    "#content-wrapper {margin:0;padding:0;overflow-x:hidden;}\n" +
                    "table {width:100%;border:1px solid black;border-collapse: collapse;}\n" +
                    "td {border:1px solid black;}\n" +
                    "ul {margin: 0;padding-left:20px;}\n" +
                    "li {margin-left: 0;padding-left:0;}\n" +
                    "img {display:none}" +
                    "</style>" +
                    "";

            // The content-wrapper div lets the style remove margins and horizontal overflow.
            details = css + "<div id=\"content-wrapper\">" + details + "</div>";
            // The charset in the MIME type makes non-ASCII text render correctly.
            // loadDataWithBaseURL takes the data as it is, so a "#" in the style or text does not cut it.
            webView.loadDataWithBaseURL(null, details, "text/html; charset=utf-8", "UTF-8", null);

            // set activity title
            getActivity().setTitle(poi.getName());
        }
    }

    @Override
    public int getScrollY() {
        // This screen keeps no scroll position.
        return 0;
    }

    protected void updateCompassView() {
        // Hides the arrow until a bearing is known; the distance text is left unchanged in that
        // case.
        if (poiItem == null || poiItem.getBearing() == null) {
            if (compass != null) {
                compass.setVisibility(View.INVISIBLE);
            }
        } else {
            distance.setText(poiItem.getDistanceFormatted());
            // Gives the arrow's angle relative to where the device points. Adding 360 keeps the
            // result non-negative, because Java's % keeps the sign of the left operand. For
            // example, bearing 30 with azimuth 350 gives (30-350+360)%360=40.
            float imgAngle = (poiItem.getBearing() - OrientationTracker.getAzimuth() + 360) % 360;
            compass.setVisibility(View.VISIBLE);
            compass.setAngleRotation(imgAngle);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Does nothing until the activity, the views, the loaded POI and a current latitude and
        // longitude are all available.
        if (getActivity() == null || compass == null || distance == null || poi == null || getLatitude() == null || getLongitude() == null) {
            return;
        }

        if (poiItem != null) {
            // Recomputed before the redraw, so the arrow and the text use the new position.
            poiItem.recomputeDistance();
        }

        updateCompassView();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every orientation reading turns the arrow, and the distance text is rewritten from the
        // current item as well.
        updateCompassView();
    }
}
