package logstore;

import android.text.TextUtils;

import app.executor.CancellableTask;

import errors.StoreFailure;
import errors.VirtualizerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import service.ServiceContext;

import upload.Logger;

/**
 * A client's action logs by log group, held until they are uploaded. Each group is set up with a
 * LogRequest; a dispatch posts the group's logs to its endpoint in batches, as
 * {"source": {"name", "version"}, "logs": [...]}, and drops each batch the server takes (2xx).
 */
public final class LogStore {
    private static final String TAG = "LogStore";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final ServiceContext services;
    private LogRequest defaults = new LogRequest(null);
    private final Map<String, LogGroup> groups = new LinkedHashMap<>();

    public LogStore(ServiceContext services) {
        this.services = services;
    }

    public synchronized LogRequest createDefaultRequest() {
        return new LogRequest(null);
    }

    /** Keeps a copy: as the defaults without a group id, else as that group's settings. */
    public synchronized void update(LogRequest request) {
        if (request.logGroupId == null) {
            defaults = new LogRequest(request, null);
        } else {
            groups.computeIfAbsent(request.logGroupId, LogGroup::new).request = new LogRequest(request, request.logGroupId);
        }
    }

    /** Forgets every group's settings; a group's logs stay until it is set up again or deleted. */
    public synchronized void reset() {
        for (LogGroup group : groups.values()) {
            group.request = null;
        }
    }

    /** A copy of the group's settings, or of the defaults for a group not set up. */
    public synchronized LogRequest getRequest(String logGroupId) {
        LogGroup group = groups.get(logGroupId);
        return new LogRequest(group != null && group.request != null ? group.request : defaults, logGroupId);
    }

    /** VirtualizerException for an empty id or a group that is not set up. */
    public synchronized LogGroup getLogGroup(String logGroupId) {
        if (TextUtils.isEmpty(logGroupId)) {
            throw new VirtualizerException("Empty log group id");
        }
        LogGroup group = groups.get(logGroupId);
        if (group == null || group.request == null) {
            throw new VirtualizerException("Unknown log group " + logGroupId);
        }
        return group;
    }

    public synchronized void enable(String logGroupId) {
        getLogGroup(logGroupId).enabled = true;
    }

    /** A disabled group takes no logs. */
    public synchronized void disable(String logGroupId) {
        getLogGroup(logGroupId).enabled = false;
    }

    public Upload dispatch(String logGroupId) {
        return getLogGroup(logGroupId).dispatch(null);
    }

    /** Drops the group's logs. */
    public synchronized boolean delete(String logGroupId) {
        LogGroup group = getLogGroup(logGroupId);
        group.logs.clear();
        group.generation++;
        return true;
    }

    /** One log group: its settings and its logs, oldest first. */
    public final class LogGroup {
        final String id;
        LogRequest request;
        boolean enabled = true;
        final List<String> logs = new ArrayList<>();
        /** Counts deletions, so an upload does not drop logs stored after them. */
        int generation;

        LogGroup(String id) {
            this.id = id;
        }

        /** Stores the log unless the group is disabled or holds maxCount logs or maxFileSize chars. */
        public void send(String log, StoreCallback callback) {
            StoreFailure failure = null;
            synchronized (LogStore.this) {
                long size = log.length();
                for (String stored : logs) {
                    size += stored.length();
                }
                if (request == null) {
                    failure = new StoreFailure("Log group " + id + " is not set up", null);
                } else if (!enabled || !request.enabled) {
                    failure = new StoreFailure("Log group " + id + " is disabled", null);
                } else if (logs.size() >= request.maxCount || size > request.maxFileSize) {
                    failure = new StoreFailure("Log group " + id + " is full", null);
                } else {
                    logs.add(log);
                }
            }
            callback.onComplete(failure);
        }

        /** Uploads the group's logs on the task thread; TaskTerminatedException once it is stopped. */
        public Upload dispatch(StoreCallback callback) {
            Upload upload = new Upload(this);
            if (callback != null) {
                upload.addCallback(callback);
            }
            services.submit(upload);
            return upload;
        }
    }

    /** The upload of one group's logs; its callbacks hear how it ended. */
    public final class Upload implements CancellableTask {
        private final LogGroup group;
        private final List<StoreCallback> callbacks = new ArrayList<>();
        private boolean done;
        private StoreFailure failure;
        private volatile boolean cancelled;
        private volatile Call call;

        Upload(LogGroup group) {
            this.group = group;
        }

        /** The callback hears the end, at once when the upload has already ended. */
        public void addCallback(StoreCallback callback) {
            synchronized (this) {
                if (!done) {
                    callbacks.add(callback);
                    return;
                }
            }
            callback.onComplete(failure);
        }

        @Override
        public Object call() {
            StoreFailure result = null;
            try {
                result = uploadAll();
            } finally {
                services.finished(this);
                List<StoreCallback> waiting;
                synchronized (this) {
                    done = true;
                    failure = result;
                    waiting = new ArrayList<>(callbacks);
                }
                for (StoreCallback callback : waiting) {
                    callback.onComplete(result);
                }
            }
            return null;
        }

        private StoreFailure uploadAll() {
            while (!cancelled) {
                LogRequest request;
                int generation;
                List<String> batch = new ArrayList<>();
                synchronized (LogStore.this) {
                    if (group.request == null) {
                        return new StoreFailure("Log group " + group.id + " is not set up", null);
                    }
                    request = group.request;
                    generation = group.generation;
                    long size = 0;
                    for (String log : group.logs) {
                        if (batch.size() >= request.batchSize || (!batch.isEmpty() && size + log.length() > request.maxBatchBytes)) {
                            break;
                        }
                        batch.add(log);
                        size += log.length();
                    }
                }
                if (batch.isEmpty()) {
                    return null;
                }
                try {
                    post(request, batch);
                } catch (Exception e) {
                    Logger.getInstance().warn(TAG, "Upload of " + group.id + " to " + request.endpoint + " failed: " + e);
                    return new StoreFailure("Upload of log group " + group.id + " failed", e);
                }
                Logger.getInstance().debug(TAG, "Uploaded " + batch.size() + " logs of " + group.id);
                synchronized (LogStore.this) {
                    if (group.generation == generation) {
                        group.logs.subList(0, batch.size()).clear();
                    }
                }
            }
            return new StoreFailure("Upload of log group " + group.id + " cancelled", null);
        }

        private void post(LogRequest request, List<String> batch) throws Exception {
            JSONArray logs = new JSONArray();
            for (String log : batch) {
                logs.put(new JSONObject(log));
            }
            JSONObject body = new JSONObject()
                    .put("source", new JSONObject().put("name", request.sourceName).put("version", request.sourceVersion))
                    .put("logs", logs);
            Request.Builder builder = new Request.Builder().url(request.endpoint).post(RequestBody.create(body.toString(), JSON));
            if (request.authType == AuthType.V1) {
                builder.header("X-CSX-APIKEY", request.apiKey);
            } else if (request.authType == AuthType.V2) {
                builder.header("Authorization", String.valueOf(request.tokenProvider.getToken().get()));
            }
            call = services.http.newBuilder().callTimeout(request.timeoutSeconds, TimeUnit.SECONDS).build()
                    .newCall(builder.build());
            if (cancelled) {
                call.cancel();
            }
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
            Call running = call;
            if (running != null) {
                running.cancel();
            }
            return true;
        }
    }
}
