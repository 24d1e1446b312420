/*
 * Turns JSON command tuples into tasks and runs them one at a time, in arrival order, on the
 * BackgroundGeolocation thread pool. enqueue parses tuples into a shared static FIFO list, then
 * starts processNext only if no chain is already running, using the shared processing flag. Each
 * task dispatches on its command name to one handler. The handler ends by calling the
 * ResultCallback, and both the success and the error path call processNext. The chain advances
 * only when a handler reports back, and it stops by clearing the flag once the list is empty.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandTask implements Runnable {
    public static final String tag                          = Application.dEtApfEGz("");

    private static final String prefix                      = Application.dEtApfEGz("");
    /**
     * A FIFO of parsed tasks shared by all callers. Every read and write happens while holding
     * this list's own monitor.
     */
    private static final List<CommandTask> pendingCommands  = new ArrayList<CommandTask>();
    /**
     * True while a processNext chain owns the queue, so a second enqueue call only appends and
     * never starts a parallel chain.
     */
    private static final AtomicBoolean processing           = new AtomicBoolean(false);

    private ResultCallback callback;
    private String command;
    private Object argument             = null;

    /**
     * Held weakly so a waiting task does not keep the caller's Context alive. getContext reports
     * when it has been collected.
     */
    private WeakReference<Context> contextRef;

    /**
     * Element 0 must be the command name as a string; element 1, if present, is kept as whatever
     * JSON type it has. An empty tuple or a non-string name throws JSONException, which is
     * rethrown as CommandException.
     */
    private CommandTask(JSONArray commandTuple) throws CommandException {
        try {
            command = commandTuple.getString(0);
            if (commandTuple.length() > 1) {
                argument = commandTuple.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.dEtApfEGz(""));
        }
    }

    /**
     * Keeps the context and the completion callback before submitting, because run and the
     * handlers read both fields on the pool thread.
     */
    private void execute(Context context, ResultCallback callback) {
        contextRef = new WeakReference<Context>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Public entry point.
     */
    public static void enqueue(Context context, JSONArray commands) {
        synchronized (pendingCommands) {
            try {
                // The shape of the first element picks the format. For [["a", {}], ["b"]], each
                // inner array becomes a task, giving two. For ["a", true], the whole array is one
                // tuple. An empty array makes get(0) throw, and the catch below only logs it.
                if (commands.get(0).getClass() == JSONArray.class) {
                    final int len = commands.length();
                    for (int i=0;i<len;i++) {
                        // If a later element is not an array, getJSONArray throws and the loop
                        // stops. Tuples queued before it stay queued.
                        queueCommand(commands.getJSONArray(i));
                    }
                } else {
                    queueCommand(commands);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.dEtApfEGz("") +  e.getMessage()));
            }
        }
        // atomic check if we're already proccesing.
        if (processing.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    /**
     * A tuple that cannot be parsed is logged and dropped, so one bad tuple does not block the
     * rest of the batch.
     */
    private static void queueCommand(JSONArray commandTuple) {
        try {
            pendingCommands.add(new CommandTask(commandTuple));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    private static void processNext(final Context context) {
        synchronized (pendingCommands) {
            // The flag is cleared under the same lock that enqueue uses to append. A tuple added
            // after this point therefore finds the flag false and starts a new chain itself.
            if (pendingCommands.isEmpty()) {
                processing.set(false);
                return;
            }
            CommandTask nextTask = pendingCommands.remove(0);
            // The callback re-enters processNext on success or error alike, so a failed command
            // never halts the commands after it.
            nextTask.execute(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    processNext(context);
                }
                @Override
                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.dEtApfEGz("")), error);
                    processNext(context);
                }
            });
        }
    }

    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.dEtApfEGz(""));
        }
        return context;
    }

    /**
     * Requires an exact class match, not assignability. A JSON number given where Boolean.class is
     * expected fails here, and so does a missing argument.
     */
    private void checkArgumentType(Class<?> type) throws CommandException {
        if (argument == null) {
            throw new CommandException(command + Application.dEtApfEGz("") + type + Application.dEtApfEGz(""));
        }
        if (argument.getClass() != type) {
            throw new CommandException(command + Application.dEtApfEGz("") + type + Application.dEtApfEGz("") + argument.getClass().toString());
        }
    }

    @Override
    public void run() {
        // Every command is logged with its argument before dispatch, including names that match no
        // handler.
        TSLog.logger.info(Application.dEtApfEGz("") + command + Application.dEtApfEGz("") + argument + Application.dEtApfEGz(""));

        try {
            // Actions
            if (command.equalsIgnoreCase(Application.dEtApfEGz(""))) {
                stop();
            } else if (command.equalsIgnoreCase(Application.dEtApfEGz(""))) {
                setTrackingMode(1);
            } else if (command.equalsIgnoreCase(Application.dEtApfEGz(""))) {
                setTrackingMode(0);
            } else if (command.equalsIgnoreCase(Application.dEtApfEGz(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.dEtApfEGz(""))) {
                updateConfig();

            // Geofences
            } else if (command.equalsIgnoreCase(Application.dEtApfEGz(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.dEtApfEGz(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.dEtApfEGz(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.dEtApfEGz(""))) {
                removeGeofences();

            // Logs
            } else if (command.equalsIgnoreCase(Application.dEtApfEGz(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.dEtApfEGz(""))) {
                destroyLog();
            } else {
                callback.onError(new CommandException(Application.dEtApfEGz("")  + command));
            }
        } catch (CommandException e) {
            callback.onError(e);
        }
    }

    // Commands
    private void stop() throws CommandException {
        // Completion is asynchronous, so this task is finished only when the TSCallback fires, not
        // when stop returns.
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void addGeofence() throws CommandException {
        checkArgumentType(JSONObject.class);
        try {
            // Adding one geofence is treated as synchronous: success is reported as soon as
            // addGeofence returns. A parse or validation error is reported instead of thrown.
            BackgroundGeolocation.getInstance(getContext()).addGeofence(parseGeofence((JSONObject) argument));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    private void addGeofences() throws CommandException {
        checkArgumentType(JSONArray.class);
        JSONArray geofenceData = (JSONArray) argument;

        List<TSGeofence> geofences = new ArrayList<TSGeofence>();
        // Every entry is parsed before anything is added. The first bad entry reports an error and
        // returns, so a batch is added in full or not at all.
        for (int i = 0;i<geofenceData.length();i++) {
            try {
                JSONObject config = geofenceData.getJSONObject(i);
                geofences.add(parseGeofence(config));
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        checkArgumentType(String.class);

        // An identifier must arrive as a JSON string; checkArgumentType rejects a numeric
        // identifier before this line.
        String identifier = String.valueOf(argument);
        BackgroundGeolocation.getInstance(getContext()).removeGeofence(identifier, new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                // A failure still lets the queue go on.
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        // A missing argument is replaced by an empty array before the type check, so it is
        // accepted where other handlers would reject it.
        if (argument == null) {
            argument = new JSONArray();
        }
        checkArgumentType(JSONArray.class);

        List<String> identifiers = new ArrayList<String>();
        try {
            JSONArray idArray = (JSONArray) argument;
            final int len = idArray.length();
            for (int i=0;i<len;i++) {
                // Each element goes through toString, so mixed types are accepted. For example,
                // [5, "home"] becomes the identifiers "5" and "home".
                identifiers.add(idArray.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                // A failure still lets the queue go on.
                callback.onSuccess();
            }
        });
    }

    private void changePace() throws CommandException {
        checkArgumentType(Boolean.class);
        Context context = getContext();
        final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        final boolean isMoving = (boolean) argument;
        // Only a real change of state reaches changePace. Asking for the current state completes
        // at once without calling into BackgroundGeolocation.
        if (config.getIsMoving() != isMoving) {
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override public void onSuccess() {
                    callback.onSuccess();
                }
                @Override public void onFailure(String error) {
                    // A failure still lets the queue go on.
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    private void updateConfig() throws CommandException {
        checkArgumentType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(getContext());
        // The configuration update is treated as synchronous, and success is reported as soon as
        // it returns.
        config.updateWithJSONObject((JSONObject) argument);
        callback.onSuccess();
    }

    private void setTrackingMode(int mode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        // The enabled flag and the previous mode are read before the new mode is stored. Comparing
        // after setTrackingMode would always find them equal.
        final boolean enabled = config.getEnabled();
        final boolean modeChanged = config.getTrackingMode() != mode;

        config.setTrackingMode(mode);

        // The command completes on the first location delivered or on the first error, whose
        // number becomes the exception message.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) {
                CommandTask.this.callback.onSuccess();
            }
            @Override public void onError(Integer errorNumber) {
                CommandTask.this.callback.onError(new CommandException(errorNumber.toString()));
            }
        };

        // For example, a stored mode of 0, a requested mode of 1 and enabled true take
        // changeTrackingMode. A repeated mode, or tracking that is not enabled, falls through to
        // start.
        if (modeChanged && enabled) {
            TrackingService.changeTrackingMode(context, mode, locationCallback);

        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void uploadLog() throws CommandException {
        checkArgumentType(String.class);

        // The string argument is passed on as the upload target, together with a newly created
        // default SQLQuery.
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override public void onSuccess() {
                callback.onSuccess();
            }
            @Override public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Every key is optional, and each present key is copied onto the builder. Whatever validation
     * exists happens in build, whose TSGeofence.Exception callers report as a command error.
     */
    private static TSGeofence parseGeofence(JSONObject config) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (config.has(Application.dEtApfEGz(""))) {
            builder.setIdentifier(config.getString(Application.dEtApfEGz("")));
        }
        if (config.has(Application.dEtApfEGz(""))) {
            builder.setLatitude(config.getDouble(Application.dEtApfEGz("")));
        }
        if (config.has(Application.dEtApfEGz(""))) {
            builder.setLongitude(config.getDouble(Application.dEtApfEGz("")));
        }
        if (config.has(Application.dEtApfEGz(""))) {
            // The value is read as a double and narrowed to float, so precision beyond float's
            // range of digits is lost.
            builder.setRadius((float)config.getDouble(Application.dEtApfEGz("")));
        }
        if (config.has(Application.dEtApfEGz(""))) {
            // get returns the raw JSON value and casts it. A value that is not a JSON boolean
            // raises ClassCastException, which neither caller's JSONException catch handles.
            builder.setNotifyOnEntry((Boolean)config.get(Application.dEtApfEGz("")));
        }
        if (config.has(Application.dEtApfEGz(""))) {
            builder.setNotifyOnExit((Boolean)config.get(Application.dEtApfEGz("")));
        }
        if (config.has(Application.dEtApfEGz(""))) {
            builder.setNotifyOnDwell((Boolean)config.get(Application.dEtApfEGz("")));
        }
        if (config.has(Application.dEtApfEGz(""))) {
            // The cast needs the parsed value to be an Integer. A decimal such as 30.5 parses as a
            // Double and fails the cast.
            builder.setLoiteringDelay((Integer)config.get(Application.dEtApfEGz("")));
        }
        if (config.has(Application.dEtApfEGz(""))) {
            builder.setExtras(config.getJSONObject(Application.dEtApfEGz("")));
        }
        return builder.build();
    }

    /**
     * The message is kept in its own field and appears only through toString, which prepends a
     * fixed prefix. The queue logs errors by calling toString.
     */
    static class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        @Override
        public String toString() {
            return Application.dEtApfEGz("") + message;
        }
    }

    /**
     * Each handler must call exactly one of these methods exactly once; that call is what moves
     * the queue to the next command.
     */
    interface ResultCallback {
        void onSuccess();
        void onError(CommandException error);
    }
}
