/*
 * Answers place lookups by geocoding the text in the first selection argument, blocking the
 * calling thread until the Geocoder replies. onCreate registers the three paths, and query maps
 * the URI to one of them and picks the cursor's columns by it. It then fills one row per place
 * that findPlaces returns: up to ten, or one for DETAILS. insert, update and delete throw, and
 * getType returns null, so the provider can only be queried.
 */
package com.talmedex.nfc_app.utils.googleplace;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

import com.talmedex.nfc_app.utils.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Place search for the admin GPS maps, answered by the platform Geocoder. The text to look up is the
 * first selection argument. SEARCH_URI gives the matching places and DETAILS_URI the place a chosen
 * suggestion names, both as rows of name, latitude and longitude (text); the search view's suggestion
 * query gives the same places as suggestions whose extra data is the name.
 */
public class PlaceProvider extends ContentProvider {
    public static final String AUTHORITY = "com.talmedex.nfc_app.utils.googleplace.PlaceProvider";
    public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/search");
    public static final Uri DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/details");

    private static final int SEARCH = 0;
    private static final int DETAILS = 1;
    private static final int SUGGESTIONS = 2;
    /**
     * The most places a search or suggestion query asks the Geocoder for.
     */
    private static final int MAX_PLACES = 10;

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        uriMatcher.addURI(AUTHORITY, "search", SEARCH);
        uriMatcher.addURI(AUTHORITY, "details", DETAILS);
        // The path the search framework appends when it asks for suggestions.
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTIONS);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            // Paths other than the three registered ones are refused.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Suggestion cursors need _ID; TEXT_1 is the shown line and the extra data goes into the
        // intent fired when a suggestion is picked.
        MatrixCursor cursor = new MatrixCursor(match == SUGGESTIONS
                ? new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA}
                : new String[]{"name", "latitude", "longitude"});
        // selectionArgs must hold at least one element, whose value is the text looked up.
        List<Address> places = findPlaces(selectionArgs[0], match == DETAILS ? 1 : MAX_PLACES);
        for (int i = 0; i < places.size(); i++) {
            Address place = places.get(i);
            // getMaxAddressLineIndex is -1 when the place has no address lines; the feature name
            // is used then.
            String name = place.getMaxAddressLineIndex() >= 0 ? place.getAddressLine(0) : place.getFeatureName();
            // The suggestion row's _ID is its index in the results.
            cursor.addRow(match == SUGGESTIONS ? new Object[]{i, name, name}
                    : new Object[]{name, String.valueOf(place.getLatitude()), String.valueOf(place.getLongitude())});
        }
        return cursor;
    }

    /**
     * From API 33 the Geocoder answers through a listener; an error or no geocoder gives no places.
     */
    private List<Address> findPlaces(String text, int maxResults) {
        final List<Address> places = new ArrayList<>();
        Geocoder geocoder = new Geocoder(getContext());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The latch lets this synchronous query wait for the listener's answer.
                final CountDownLatch answered = new CountDownLatch(1);
                geocoder.getFromLocationName(text, maxResults, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        // The list is filled before the count drops, so it is complete when await
                        // returns.
                        places.addAll(addresses);
                        answered.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        AppLogger.logDebug("Geocoder error: " + errorMessage);
                        // An error also releases the wait, leaving the list empty.
                        answered.countDown();
                    }
                });
                answered.await();
            } else {
                places.addAll(geocoder.getFromLocationName(text, maxResults));
            }
        } catch (IOException | InterruptedException e) {
            AppLogger.logDebug("Geocoder ex: " + e);
        }
        return places;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
