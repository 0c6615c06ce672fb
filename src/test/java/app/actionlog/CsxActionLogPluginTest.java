/*
 * Drives the consent channel csx_opting_manager and the logging channel csx_action_log the way
 * Dart does. Every call goes through a DartSide bound to the MainActivity engine, and every reply
 * is flattened to text such as "success null" or "error CODE: message". Before each test, remote
 * configs are written and published on a local ResourceServer. An ApiServer attached to it records
 * agreements, requests with their status codes, and uploaded logs, and the tests read these
 * directly. Tests change the server's expected apiKey mid-run to provoke 401 refusals, and each
 * test ends by terminating the action log before the resource server closes.
 */
package app.actionlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.DartSide;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.hes.spatial.av.tool.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;
import server.ResourceServer;

/**
 * The csx_action_log and csx_opting_manager jobs as Dart calls them, through MainActivity, against
 * the stand-in servers: remote configs as signed resources, the consent API and the log upload.
 */
@RunWith(RobolectricTestRunner.class)
public class CsxActionLogPluginTest {
    /**
     * A fresh directory per test, so each test publishes into an empty server root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ResourceServer resources;
    private ApiServer api;
    private DartSide dart;

    @Before
    public void start() throws Exception {
        File root = folder.newFolder("server");
        resources = ResourceServer.start(root, 0);
        api = ApiServer.attach(resources, null);
        // One template serves both domains: %s becomes the opting_manager_active flag, so "app"
        // gets an active config and "off-app" one that turns the service off.
        String opting = "{\"opting_manager_active\": %s, \"base_service_id\": \"svc\", \"endpoint\": \"" + resources.origin()
                + "\", \"timeout\": 5, \"retry_count\": 0}";
        publish(root, "app", "OptingManagerConfig", String.format(opting, "true"));
        publish(root, "off-app", "OptingManagerConfig", String.format(opting, "false"));
        // One log group whose endpoint is /logs/main on the same origin; with batch_size 2, the
        // five logs of logsOfEachTypeArriveUntilOptOut are expected in three uploads (2 + 2 + 1).
        publish(root, "app", "logs", "{\"log_groups\": [{\"id\": \"main\", \"endpoint\": \"" + resources.origin()
                + "/logs/main\", \"batch_size\": 2}]}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The line callback does nothing: these tests read replies and the servers' records, not
        // printed lines.
        dart = new DartSide(activity.getFlutterEngine(), line -> { });
    }

    @After
    public void stop() {
        // The action log is terminated while the resource server, which also serves its /logs/main
        // upload endpoint, is still open.
        call("csx_action_log", "terminate");
        resources.close();
    }

    /**
     * Writes the config under domain/resource/config.json first and only then publishes it, so
     * what the server publishes is the file as written.
     */
    private void publish(File root, String domain, String resource, String json) throws Exception {
        File file = new File(root, domain + "/" + resource + "/config.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        resources.publish(domain, resource);
    }

    /**
     * keyValues alternate key and value as DartSide.args pairs them; the result is the reply as
     * text, for example "success true" or "error INIT_FAILED: MISSING_API_KEY".
     */
    private String call(String channel, String method, Object... keyValues) {
        return dart.call(channel, method, DartSide.args(keyValues)).toString();
    }

    private String opting(String method, Object... keyValues) {
        return call("csx_opting_manager", method, keyValues);
    }

    /** The reply's value, as JSON with sorted keys. */
    private String optingValue(String method, Object... keyValues) {
        // Only the reply's value is kept, so a failure that arrives as a success carrying
        // {errorCode, isSuccess} compares as a sorted map.
        return sorted(dart.call("csx_opting_manager", method, DartSide.args(keyValues)).value);
    }

    /**
     * Prints a map with its keys in TreeMap order as {k=v,...}, recursing into map values;
     * anything else, including a nested JSONObject, which is not a Map, prints through
     * String.valueOf. A HashMap of plan=free and age=30 becomes {age=30,plan=free}.
     */
    private static String sorted(Object value) {
        if (value instanceof Map) {
            return new java.util.TreeMap<>((Map<?, ?>) value).entrySet().stream()
                    .map(e -> e.getKey() + "=" + sorted(e.getValue())).collect(java.util.stream.Collectors.joining(",", "{", "}"));
        }
        return String.valueOf(value);
    }

    /**
     * Overloads are picked at compile time: this one serves arguments typed JSONObject and copies
     * only their top-level keys into a map, so nested JSONObjects reach the Object overload and
     * print with their own toString.
     */
    private static String sorted(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        object.keys().forEachRemaining(key -> map.put(key, object.opt(key)));
        return sorted(map);
    }

    private String actionLog(String method, Object... keyValues) {
        return call("csx_action_log", method, keyValues);
    }

    /**
     * Pairs at fixed indexes: index 3 holds the configBaseUrl value and index 7 the uniqueId
     * value, which consentErrorsAndServerRefusals overwrites in place to make one bad input at a
     * time.
     */
    private Object[] optingInit(String appId) throws Exception {
        return new Object[] {"apiKey", "key-1", "configBaseUrl", resources.baseUrl().toString(),
            "configCertificateUrl", resources.certificateUrl().toString(), "uniqueId", "user-1", "appId", appId,
            "deviceId", "device-9"};
    }

    /**
     * Extra pairs go after the base ones, so a key given again, as serviceId or
     * configCertificateUrl in refusedUploadsAreKeptAndBadInputIsRefused, appears twice; those
     * tests expect the later value to be the one checked.
     */
    private Object[] actionLogInit(Object... extra) throws Exception {
        Object[] base = {"appId", "app", "apiKey", "key-1", "serviceId", "logs", "versionOfService", "2.0",
            "configBaseUrl", resources.baseUrl().toString(), "configCertificateUrl", resources.certificateUrl().toString()};
        Object[] all = new Object[base.length + extra.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(extra, 0, all, base.length, extra.length);
        return all;
    }

    /**
     * Waits up to DartSide.TIMEOUT_MS for at least count logs and returns every log received so
     * far, which may be more than count; on failure the message lists them.
     */
    private List<Object> awaitLogs(int count) {
        assertTrue("logs: " + api.logs(), DartSide.waitFor(() -> api.logs().size() >= count, DartSide.TIMEOUT_MS));
        return api.logs();
    }

    /**
     * The key under which ApiServer stores this agreement: svc is the base_service_id of the
     * published config and terms the agreementId.
     */
    private static final String AGREEMENT =
            "/v1/svc/c6c289e49e9c05b2145860387b73bcb18df43fb09a1e4a4a9713c76c88bb541b/terms/ak_agreements";

    @Test
    public void agreeReadBackUpdateAndDisagree() throws Exception {
        assertEquals("success null", opting("initialize", optingInit("app")));
        // Before any agreement, getAgreementInfo answers with a null value, not an error.
        assertEquals("success null", opting("getAgreementInfo", "agreementId", "terms"));
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("plan", "free");
        attributes.put("age", 30);
        attributes.put("note", null);
        // The padded id " terms " ends up under the same path as "terms", and a null attribute
        // value is accepted.
        assertEquals("success {\"isSuccess\":true}",
                opting("agree", "agreementId", " terms ", "agreementTimeMs", 1700000000000L, "attributes", attributes));
        JSONObject stored = api.agreements.get(AGREEMENT);
        // The agreement time is stored as requested_at, and the deviceId from initialize is sent
        // along with it.
        assertEquals("{\"is_agreed\":true,\"requested_at\":1700000000000}", stored.getJSONObject("agreement").toString());
        assertEquals("device-9", stored.getJSONObject("ids").getString("deviceId"));
        // Read back, the null attribute comes out empty and the stored time as agreementTimeMs.
        assertEquals("{agreementTimeMs=1700000000000,attributes={age=30,note=,plan=free},isAgreed=true}",
                optingValue("getAgreementInfo", "agreementId", "terms"));

        attributes.clear();
        attributes.put("plan", "pro");
        assertEquals("success {\"isSuccess\":true}", opting("updateMatchingInfo", "agreementId", "terms", "attributes", attributes));
        // updateMatchingInfo replaces the attributes as a whole: age and note are gone, only plan
        // remains.
        assertEquals("{\"plan\":\"pro\"}", api.agreements.get(AGREEMENT).getJSONObject("attributes").toString());
        assertEquals("success {\"isSuccess\":true}", opting("disagree", "agreementId", "terms", "agreementTimeMs", 5L));
        // After disagree the read-back has isAgreed false, the new time 5 and no attributes.
        assertEquals("{agreementTimeMs=5,attributes={},isAgreed=false}", optingValue("getAgreementInfo", "agreementId", "terms"));
        assertEquals("success null", opting("cancel"));
        // The remote config was downloaded once and then taken from the cache.
        assertEquals(1, resources.hits("/lists/app/OptingManagerConfig.json"));
    }

    @Test
    public void consentErrorsAndServerRefusals() throws Exception {
        // Before initialize, agree does not fail the call: it succeeds with a value carrying
        // NOT_INITIALIZED.
        assertEquals("{errorCode=NOT_INITIALIZED,isSuccess=false}", optingValue("agree", "agreementId", "terms"));
        // initialize, unlike the agreement calls, reports bad setup as error replies with code
        // INIT_FAILED.
        assertEquals("error INIT_FAILED: MISSING_API_KEY", opting("initialize", "appId", "app"));
        Object[] args = optingInit("app");
        args[3] = "http://127.0.0.1/lists";
        assertEquals("error INIT_FAILED: INVALID_CONFIG_BASE_URL", opting("initialize", args));
        args = optingInit("app");
        // A uniqueId of only whitespace counts as missing.
        args[7] = " ";
        assertEquals("error INIT_FAILED: MISSING_UNIQUE_ID", opting("initialize", args));

        assertEquals("success null", opting("initialize", optingInit("app")));
        // A blank agreementId and an id containing a slash give error replies, while the refusals
        // further down come back as success replies with isSuccess false.
        assertEquals("error INVALID_ARGUMENT: Missing agreementId", opting("agree", "agreementId", "  "));
        assertEquals("error AGREE_FAILED: Agreement registration failed", opting("agree", "agreementId", "bad/id"));
        Map<String, Object> attributes = new HashMap<>();
        // Two 257-character keys that differ only in their last character are expected to be
        // reported as a key collision.
        String key = "k".repeat(256);
        attributes.put(key + "a", "1");
        attributes.put(key + "b", "2");
        assertEquals("{errorCode=KEY_COLLISION,isSuccess=false}",
                optingValue("updateMatchingInfo", "agreementId", "terms", "attributes", attributes));
        // Without attributes, updateMatchingInfo succeeds as a call but reports isSuccess false.
        assertEquals("success {\"isSuccess\":false}", opting("updateMatchingInfo", "agreementId", "terms"));
        // The server now expects another key, so the app's key-1 is answered with 401 and agree
        // reports isSuccess false.
        api.apiKey = "another-key";
        assertEquals("success {\"isSuccess\":false}", opting("agree", "agreementId", "terms"));
        assertTrue(api.requests.toString(), api.requests.contains("POST " + AGREEMENT + " -> 401"));

        // A null attribute value in a stored agreement comes back as "".
        api.apiKey = null;
        api.agreements.put(AGREEMENT, new JSONObject("{\"agreement\":{\"is_agreed\":true,\"requested_at\":7},"
                + "\"attributes\":{\"a\":null},\"ids\":{}}"));
        assertEquals("{agreementTimeMs=7,attributes={a=},isAgreed=true}", optingValue("getAgreementInfo", "agreementId", "terms"));

        // A remote config that turns the service off: no request reaches the server.
        assertEquals("success null", opting("initialize", optingInit("off-app")));
        // Counted after the re-initialization with off-app, so only requests made by the agree
        // below could change the count.
        int before = api.requests.size();
        assertEquals("success {\"isSuccess\":false}", opting("agree", "agreementId", "terms"));
        assertEquals(before, api.requests.size());
    }

    @Test
    public void logsOfEachTypeArriveUntilOptOut() throws Exception {
        // Before initialize there is no client id.
        assertEquals("success null", actionLog("getClientId"));
        // includeClientId puts the clientId into every log, compared below with what getClientId
        // returns.
        assertEquals("success null", actionLog("initialize", actionLogInit("includeClientId", true)));
        // Without an isOptOut argument the log starts opted out, so this first launch is never
        // logged; the first log to arrive is the launch sent after optIn.
        assertEquals("success true", actionLog("isOptOut"));
        actionLog("send", "type", "launch");
        assertEquals("success null", actionLog("optIn"));
        assertEquals("success false", actionLog("isOptOut"));
        // An entry whose value is null is left out instead of failing the call.
        assertEquals("success null", actionLog("setServiceInfo", "region", "jp", "build", 42, "note", null));
        actionLog("send", "type", "launch");
        actionLog("send", "type", "screenView", "screenName", "Home", "preScreenName", "Splash", "durationMs", 1500);
        // The null note is left out of the custom action, as with setServiceInfo.
        assertEquals("success null",
                actionLog("send", "type", "custom", "actionTypeId", 7, "button", "record", "count", 3, "hd", true, "note", null));
        actionLog("send", "type", "exception", "fatal", true, "exception", "IOException", "lineNumber", 12, "stackTrace", "at Rec");
        assertEquals("success null", actionLog("send", "type", "terminate", "durationMs", 60000));
        List<Object> logs = awaitLogs(5);
        // Five logs at batch_size 2 make three uploads; each upload body carries source with the
        // serviceId and versionOfService given to initialize.
        assertEquals(3, api.received.size());
        assertEquals("{name=logs,version=2.0}", sorted(api.received.get(0).getJSONObject("source")));
        // The reply holds the id as a JSON string, so its quotes are stripped before comparing
        // with each log's clientId.
        String clientId = actionLog("getClientId").substring("success ".length()).replace("\"", "");
        // Expected actionTypeIds in send order: launch, screenView, custom, exception, terminate;
        // the custom log carries the 7 it was sent with.
        int[] types = {43, 1005, 7, 1012, 1011};
        for (int i = 0; i < 5; i++) {
            JSONObject log = (JSONObject) logs.get(i);
            assertEquals(types[i], log.getInt("actionTypeId"));
            // Every log has version 1.5, apart from the 2.0 passed as versionOfService, which went
            // into source.
            assertEquals("1.5", log.getString("version"));
            assertEquals(clientId, log.getString("clientId"));
            assertEquals("{build=42,region=jp}", sorted(log.getJSONObject("serviceInfo")));
            assertTrue(log.getString("localTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        }
        // screenView fields become name and alias plus std_-prefixed keys, exception fields are
        // all std_-prefixed, and custom fields keep their own names.
        assertEquals("{alias=Home,name=Home,std_preScreen=Splash,std_preViewingTime=1500}",
                sorted(((JSONObject) logs.get(1)).getJSONObject("action")));
        assertEquals("{button=record,count=3,hd=true}", sorted(((JSONObject) logs.get(2)).getJSONObject("action")));
        assertEquals("{std_exception=IOException,std_fatal=true,std_lineNumber=12,std_stackTrace=at Rec}",
                sorted(((JSONObject) logs.get(3)).getJSONObject("action")));
        assertEquals(60000, ((JSONObject) logs.get(4)).getJSONObject("action").getLong("std_duration"));

        // Dry run builds the log without storing it; opted out, no log is made.
        actionLog("setDryRun", "enabled", true);
        actionLog("send", "type", "launch");
        actionLog("setDryRun", "enabled", false);
        assertEquals("success null", actionLog("optOut"));
        assertEquals("success true", actionLog("isOptOut"));
        actionLog("send", "type", "launch");
        actionLog("optIn");
        actionLog("send", "type", "terminate", "durationMs", 1);
        // Exactly six: neither the dry-run launch nor the launch sent while opted out reached the
        // server, and the sixth is the terminate sent after optIn.
        assertEquals(1011, ((JSONObject) awaitLogs(6).get(5)).getInt("actionTypeId"));
        assertEquals(6, api.logs().size());
        // After purge, getClientId answers null again.
        assertEquals("success null", actionLog("purge"));
        assertEquals("success null", actionLog("getClientId"));
    }

    @Test
    public void refusedUploadsAreKeptAndBadInputIsRefused() throws Exception {
        // Each bad input fails initialize: no appId, a serviceId of 257 characters, and a
        // certificate URL carrying user info.
        assertEquals("error INIT_FAILED: MISSING_APP_ID", actionLog("initialize", "apiKey", "k"));
        assertEquals("error INIT_FAILED: INVALID_SERVICE_ID", actionLog("initialize", actionLogInit("serviceId", "s".repeat(257))));
        assertEquals("error INIT_FAILED: INVALID_CONFIG_CERT_URL",
                actionLog("initialize", actionLogInit("configCertificateUrl", "https://user@127.0.0.1/c.pem")));
        // isOptOut false starts the log opted in, unlike the default seen in
        // logsOfEachTypeArriveUntilOptOut.
        assertEquals("success null", actionLog("initialize", actionLogInit("isOptOut", false)));
        assertEquals("success false", actionLog("isOptOut"));

        // With the key changed, uploads are answered with 401; a custom log with actionTypeId -1
        // and a screenView with an empty preScreenName are sent into that refusal.
        api.apiKey = "another-key";
        actionLog("send", "type", "custom", "actionTypeId", -1);
        actionLog("send", "type", "screenView", "screenName", "Home", "preScreenName", "");
        // Waits for the refused upload itself, then checks that nothing was accepted.
        assertTrue(DartSide.waitFor(() -> api.requests.contains("POST /logs/main -> 401"), DartSide.TIMEOUT_MS));
        assertTrue(api.logs().isEmpty());
        // Once the key matches again, optIn is followed by the delivery of exactly one log kept
        // from before.
        api.apiKey = null;
        actionLog("optIn");
        JSONObject log = (JSONObject) awaitLogs(1).get(0);
        assertEquals(1, api.logs().size());
        // That log is the screenView, wrapped under actionLog with an errorInfo entry naming
        // std_preScreen, the field built from the empty preScreenName; the custom log with -1
        // never arrives.
        assertEquals(1005, log.getJSONObject("actionLog").getInt("actionTypeId"));
        assertEquals("std_preScreen", log.getJSONArray("errorInfo").getJSONObject(0).getString("field"));
    }
}
