/*
 * Performs one queued HTTP request on a worker thread: run() waits for the remote config, rejects
 * the request if the config is absent, invalid or disabled, applies the config's timeout to the
 * shared client, then builds the Call and executes it synchronously. Its outcomes reach the
 * request's callback as a result code through sendFailureCallback or sendHttpRequestCallback, and
 * both also remove the task from TaskQueue. cancel() may run on another thread; it shares
 * canceled, future and call with run() under the task's own lock.
 */
package http;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import remoteconfig.ConfigState;
import remoteconfig.RemoteConfigProvider;
import remoteconfig.RemoteConfigResult;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * HTTP通信処理タスク
 */
public class HttpRequestTask implements OptingTask {
    public static final String TAG = "d";

    public HttpClientWrapper client;
    public RemoteConfigProvider remoteConfigProvider;
    public TaskQueue taskQueue;
    public HttpRequestParams request;
    /**
     * Holds the pending config fetch so that cancel() can interrupt the wait in run().
     */
    public Future future = null;
    public boolean canceled = false;
    /**
     * Non-null only while a Call is built and executing; run() clears it in its finally block, so
     * a later cancel() leaves a finished call alone.
     */
    public Call call = null;

    // コンストラクタ
    public HttpRequestTask(RemoteConfigProvider configProvider, HttpClientWrapper client, TaskQueue queue, HttpRequestParams requestParams) {
        remoteConfigProvider = configProvider;
        this.client = client;
        taskQueue = queue;
        request = requestParams;
    }

    /**
     * Flags the task and cancels whichever stage is in flight: the config fetch future, or the
     * executing Call, which makes execute throw IOException. run() reports either as CANCELED, and
     * client.cancel only logs.
     */
    public void cancel() {
        LogProvider.getLogger().info(TAG, "HttpRequestTask was requested to cancel");
        synchronized (this) {
            canceled = true;
            if (future != null) 
                future.cancel(true);
            if (call != null) {
                call.cancel();
            }
            client.cancel();
        }
    }

    /**
     * Returns null when there is no body or reading it throws IOException; sendHttpRequestCallback
     * turns that null into FAILURE.
     */
    public final AgreementResponse readResponseBody(Response response) {
        try {
            ResponseBody body = response.body();
            if (body != null) {
                return ResponseParser.parseResponse(body.string());
            } else {
                LogProvider.getLogger().error(TAG, "response body is empty");
            }
        } catch (IOException e) {
            LogProvider.getLogger().exception(TAG, "response body is broken", e);
        }
        return null;
    }
  
    public final String buildUrl(OptingConfig config) {
        StringBuilder jcuUrlBuilder = new StringBuilder();
        String endpoint = config.getEndpoint();
        // A slash is appended only when the endpoint lacks a trailing one, so api/v1 and api/v1/
        // both become api/v1/ before the path from RequestJson.buildUrlPath.
        if(endpoint.matches(".*/$")){
            jcuUrlBuilder.append(endpoint);
        }else{
            jcuUrlBuilder.append(endpoint);
            jcuUrlBuilder.append("/");
        }
        jcuUrlBuilder.append(RequestJson.buildUrlPath(config.getBaseServiceId(), request.getUrl(), request.getBody(), request.getPath(), request.getContext()));
        
        return jcuUrlBuilder.toString();
    }

    public final void sendFailureCallback(OptingResultCode resultCode) {
        LogProvider.getLogger().debug(TAG, "sendFailureCallback: " + request.getCallback().getClass().getSimpleName());
        // A StatusCallback gets only the code and a DataCallback gets the code with null data; any
        // other callback type is not notified, but the task is still removed from the queue.
        if (request.getCallback() instanceof StatusCallback) {
            ((StatusCallback) request.getCallback()).onStatus(resultCode);
        } else if (request.getCallback() instanceof DataCallback) {
            ((DataCallback) request.getCallback()).onComplete(resultCode, null);
        }
        taskQueue.removeTask(this);
    }

    public final void sendHttpRequestCallback(HttpMethod method, Response response) {
        LogProvider.getLogger().debug(TAG, "sendHttpRequestCallback: " + request.getCallback().getClass().getSimpleName());
        // The result code depends on both the HTTP status code and the method name.
        OptingResultCode resultCode = ResponseParser.toResultCode(response.code(), method.toString());
        if(OptingResultCode.SUCCESS != resultCode) {
            LogProvider.getLogger().error(TAG, "Error occurred in HTTP request: Method=" + method.toString() + ","
                + "code=" + response.code() + ", message=" + response.message());
        }
        if (request.getCallback() instanceof StatusCallback) {
            ((StatusCallback) request.getCallback()).onStatus(resultCode);
        } else if (request.getCallback() instanceof DataCallback) {
            AgreementResponse agreementResponse = null;
            // The body is parsed only for a SUCCESS code, and a failed parse downgrades the result
            // to FAILURE, so a DataCallback never receives SUCCESS with null data.
            if(OptingResultCode.SUCCESS == resultCode) {
                agreementResponse = readResponseBody(response);
                if(agreementResponse == null) {
                    resultCode = OptingResultCode.FAILURE;
                }
            }
            ((DataCallback) request.getCallback()).onComplete(resultCode, agreementResponse);
        }
        taskQueue.removeTask(this);
    }

    @Override
    public void run() {
        // The future is copied to a local so that task.get() blocks outside the lock, leaving
        // cancel() free to take the lock and cancel the future.
        Future task;
        synchronized(this){
            if(canceled){
                LogProvider.getLogger().info(TAG, "Http request has been canceled: Method="
                    + request.getMethod().toString());

                sendFailureCallback(OptingResultCode.CANCELED);
                return;
            }
            future = remoteConfigProvider.fetch();
            task = future;
        }

        RemoteConfigResult remoteConfig;
        try {
            remoteConfig = (RemoteConfigResult) task.get();
        } catch (ExecutionException | InterruptedException e) {
            LogProvider.getLogger().error(TAG, "Failed to get RemoteConfig: Method=" + request.getMethod().toString()
                    + ", message=" + e.getLocalizedMessage());
            sendFailureCallback(OptingResultCode.FAILURE);
            return;
        }catch (CancellationException e) {
            LogProvider.getLogger().info(TAG, "Canceled to get RemoteConfig: Method=" + request.getMethod().toString()
                    + ", message=" + e.getLocalizedMessage());
            sendFailureCallback(OptingResultCode.CANCELED);
            return;
        }
     
        if (ConfigState.Status.ABSENT_CONFIG_FILE == remoteConfig.getState().getStatus()) {
            LogProvider.getLogger().error(TAG, "Failed to download remote config file: Method=" + request.getMethod().toString());
            sendFailureCallback(OptingResultCode.FAILURE);
            return;
        }
    
        OptingConfig config = (OptingConfig) remoteConfig.getState().getConfig();
        if (config == null) {
            LogProvider.getLogger().error(TAG, "Remote config is invalid.");
            sendFailureCallback(OptingResultCode.FAILURE);
            return;
        }
        if(!config.isEnabled()){
            LogProvider.getLogger().info(TAG, "Request restricted by remote config file.");
            sendFailureCallback(OptingResultCode.RESTRICTED);
            return;
        }
        // リモートconfigのtimeoutの値をhttpClientへ反映
        long timeoutMills = config.getTimeout() * 1000L;

        // Example: a config timeout of 10 gives 10000 ms, and the client is rebuilt only when this
        // differs from its current connect timeout.
        if (timeoutMills != client.getConnectTimeoutMillis()) {
            client.setTimeout(timeoutMills);
        }

        // canceled is checked again because cancel() may have run during the config fetch;
        // building the Call under the same lock makes it visible to cancel().
        synchronized(this){
            if(canceled){
                LogProvider.getLogger().info(TAG, "Http request has been canceled: Method="
                    + request.getMethod().toString());

                sendFailureCallback(OptingResultCode.CANCELED);
                return;
            }

            switch (request.getMethod()) {
                case POST:
                    call = client.post(buildUrl(config), request.getContentType(), request.getHeaders());
                    break;
                case GET:
                    call = client.get(buildUrl(config), request.getHeaders());
                    break;
                default:
                    call = client.patch(buildUrl(config), request.getContentType(), request.getHeaders());
                    break;
            }
        }

        Response response;
        try {
            response = call.execute();
            // A call canceled during execution that still got a non-200 response is reported as
            // CANCELED and closed; a 200 response is processed normally despite the cancel.
            if (call.isCanceled() && response != null && 200 != response.code()) {
                LogProvider.getLogger().info(TAG, "HttpClient has cancel when call executing: Method="
                    + request.getMethod().toString());
                sendFailureCallback(OptingResultCode.CANCELED);

                response.close();
                return;
            }
        } catch (IOException e) {
            // call.isCanceled separates a cancel() from other I/O errors, which are reported as
            // FAILURE.
            if (call.isCanceled()) {
                LogProvider.getLogger().info(TAG, "IOException occurred. HttpClient has cancel" +" when"
                    + " call executing: Method=" + request.getMethod().toString() + ","
                    + " message=" + e.getLocalizedMessage());
                sendFailureCallback(OptingResultCode.CANCELED);
            } else {
                LogProvider.getLogger().error(TAG, "IOException occurred. HttpClient has timed out when call executing: Method="
                    + request.getMethod().toString() + ", message=" + e.getLocalizedMessage());
                sendFailureCallback(OptingResultCode.FAILURE);
            }
            return;
        } finally {
            synchronized(this){
                call = null;
            }
        }
        if (response == null) {
            LogProvider.getLogger().info(TAG, "When the response after executing HttpClient Call is null: Method="
                + request.getMethod().toString());
            sendFailureCallback(OptingResultCode.FAILURE);
            return;
        }
        sendHttpRequestCallback(request.getMethod(), response);
        // The response is closed only after the callback has consumed its body.
        response.close();
    }
}
