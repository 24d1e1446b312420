/*
 * Gives the app its entry points into the library: changing settings through TSConfig, storing and
 * removing geofences through GeofenceDAO, clearing the log table, and uploading stored locations.
 * Each getInstance call builds a new wrapper around the application context, and the wrapper holds
 * no other state. The shared cached thread pool runs the network work of sync here and of
 * TSLog.uploadLog, and post is the HTTP step both use. The synchronous methods call back on the
 * caller's thread, while sync calls back on a pool thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGeolocation {
    /**
     * A cached pool makes threads on demand and reuses idle ones, so a sync and a log upload can
     * run at the same time.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private final Context context;

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static BackgroundGeolocation getInstance(Context context) {
        // Keeps the application context, the same one TSConfig and DatabaseHelper compare when
        // deciding whether to reuse their singletons.
        return new BackgroundGeolocation(context.getApplicationContext());
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public void stop(TSCallback callback) {
        // Only the stored flag changes here, and the callback always succeeds.
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).persist(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // destroy reports whether a row was deleted, so an unknown identifier reaches onFailure.
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    /**
     * An empty list removes every geofence.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list clears the table, and the loop below then has nothing to do. Identifiers
        // with no stored geofence are skipped silently, and the callback still succeeds.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        // A null where clause deletes every row of the log table.
        DatabaseHelper.getInstance(context).getWritableDatabase().delete("log", null, null);
        callback.onSuccess();
    }

    /**
     * Posts every stored location, with the config's params, to the config's url, and deletes them once it answers 2xx.
     */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                LocationDAO dao = LocationDAO.getInstance(context);
                // This snapshot is taken now. Rows added during the upload are not in it and stay
                // stored, because only these ids are destroyed afterwards.
                List<LocationModel> locations = dao.all();
                try {
                    JSONArray records = new JSONArray();
                    for (LocationModel location : locations) {
                        records.put(location.getJson());
                    }
                    // The params are copied through their text, so adding the location array
                    // leaves the object kept in the config unchanged. Example: params {"user":7}
                    // give the body {"user":7,"location":[...]}.
                    JSONObject body = new JSONObject(config.getParams().toString()).put("location", records);
                    post(config.getUrl(), "application/json", body.toString());
                } catch (IOException | JSONException e) {
                    // On any failure nothing is deleted, so the same rows are sent again on the
                    // next sync.
                    callback.onFailure(e.getMessage());
                    return;
                }
                // This is reached only after a 2xx answer.
                dao.destroy(locations);
                callback.onSuccess(locations);
            }
        });
    }

    /**
     * Posts the body to the url; throws unless it answers 2xx.
     */
    public static void post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 404 gives 4
            // and throws. A -1 from an unreadable answer gives 0 and throws too.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
        } finally {
            // This runs whether the post succeeded or threw.
            connection.disconnect();
        }
    }
}
