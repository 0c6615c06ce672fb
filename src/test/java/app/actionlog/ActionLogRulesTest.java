/*
 * Robolectric tests that pin action-log behaviour by its visible results: the error map a
 * SchemaRecord builds as fields are set, how invalidation rules strip a log, how a LogStore
 * accepts, refuses and forgets log groups, and when the opting config parser returns null. The
 * assertions compare exact messages, so rewording them in the checked code breaks these tests.
 */
package app.actionlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.actionlog2.ModifiableActionLog;
import app.catalog.DurationAction;
import app.catalog.FieldSchema;
import app.executor.TaskExecutor;
import app.json.rules.SchemaRecord;
import app.logupload.ActionLogConfig;

import errors.StoreFailure;
import errors.VirtualizerException;

import http.OptingConfigParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logstore.LogRequest;
import logstore.LogStore;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import service.ServiceContext;

/** The rules the action-log and consent jobs rest on: record checks, invalidation, the store's limits, config parsing. */
@RunWith(RobolectricTestRunner.class)
public class ActionLogRulesTest {

    @Test
    public void recordChecksRecordEachErrorOnceUnderItsField() {
        // Errors are kept per field name; -5 breaks the minimum 0, and setting 5 leaves the map
        // empty.
        DurationAction duration = new DurationAction().setDuration(-5L);
        assertEquals(Arrays.asList("std_duration: -5 is below the minimum 0"), duration.getErrors().get("std_duration"));
        duration.setDuration(5L);
        assertTrue(duration.getErrors().isEmpty());

        ScreenViewAction screen = new ScreenViewAction().setPreScreenName("x".repeat(501));
        assertEquals(1, screen.getErrors().get("std_preScreen").size());
        // An Integer put where a Long is expected is recorded as a type error, not widened.
        screen.putInteger("std_preViewingTime", 3);
        assertEquals(Arrays.asList("std_preViewingTime: Integer given, Long expected"), screen.getErrors().get("std_preViewingTime"));

        SchemaRecord contents = new AttributedSpan(1, new java.util.HashMap<>(), new java.util.HashMap<>(), new java.util.HashMap<>());
        contents.setFieldSpecs(new FieldSchema.FieldSpec[] {new FieldSchema.FieldSpec(() -> "items",
                FieldSchema.ValueType.ARRAY_DICTIONARY, false, null, 0, 0, null, null, 0, 5)});
        // Errors name the first bad index only; the DurationAction at index 1 passes as a
        // dictionary.
        contents.putArray("items", Arrays.asList("not a dictionary", new DurationAction()));
        assertEquals(Arrays.asList("items[0]: String given, ValueBlob expected"), contents.getErrors().get("items"));
        // Putting the field again replaces its errors, and the null at index 0 is not reported.
        contents.putArray("items", Arrays.asList(null, "not a dictionary"));
        assertEquals(Arrays.asList("items[1]: String given, ValueBlob expected"), contents.getErrors().get("items"));
        contents.putString("other", "x");
        assertEquals(Arrays.asList("other: unknown field"), contents.getErrors().get("other"));
    }

    @Test
    public void configRulesRemoveMatchingElementsExceptFromLogsWithErrors() throws Exception {
        // The rule for type 7 and the allAction fallback both apply to the log below: "secret-1"
        // matches secret.* and leaves tags, and the item with id 2 leaves items.
        ActionLogConfig config = (ActionLogConfig) new ActionLogConfig.Parser().parse("{\"log_groups\": [{\"id\": \"g\", "
                + "\"endpoint\": \"https://h/logs\"}], \"invalidation\": {\"rules\": {\"7\": [{\"remove\": [\"action\", \"tags\"], "
                + "\"type\": \"stringArray\", \"value\": \"secret.*\"}]}, \"fallback_rules\": {\"allAction\": [{\"remove\": "
                + "[\"items\"], \"match\": [\"id\"], \"type\": \"long\", \"value\": \"2\"}]}}}");
        ModifiableActionLog log = new ModifiableActionLog("{\"actionTypeId\": 7, \"action\": {\"tags\": [\"a\", \"secret-1\", \"b\"]},"
                + " \"items\": [{\"id\": 1}, {\"id\": 2}]}");
        config.invalidator.invalidate(log);
        assertEquals("{\"actionTypeId\":7,\"action\":{\"tags\":[\"a\",\"b\"]},\"items\":[{\"id\":1}]}", log.toJsonString());

        // A log wrapped with errorInfo comes out unchanged even though its tag matches.
        String withErrors = "{\"actionLog\":{\"actionTypeId\":7,\"action\":{\"tags\":[\"secret\"]}},\"errorInfo\":[{}]}";
        ModifiableActionLog erroneous = new ModifiableActionLog(withErrors);
        config.invalidator.invalidate(erroneous);
        assertEquals(withErrors, erroneous.toJsonString());

        assertEquals(100, config.logGroups.get(0).getBatchSize());
        // Parse returns null instead of throwing, both for the rule set under "x" and for a group
        // lacking its endpoint.
        assertNull(new ActionLogConfig.Parser().parse("{\"log_groups\": [], \"invalidation\": {\"rules\": {\"x\": "
                + "[{\"remove\": [], \"type\": \"string\", \"value\": \"a\"}]}}}"));
        assertNull(new ActionLogConfig.Parser().parse("{\"log_groups\": [{\"id\": \"g\"}]}"));
    }

    @Test
    public void storeRefusesLogsOfUnknownDisabledOrFullGroups() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        LogStore store = new ServiceContext(executor, new OkHttpClient()).getStore();
        // An unregistered name, the empty one included, throws instead of giving a group.
        assertThrows(VirtualizerException.class, () -> store.getLogGroup("g"));
        assertThrows(VirtualizerException.class, () -> store.getLogGroup(""));
        // A request capped at 2 sets up group g, so the third send reports the group full;
        // accepted sends report null.
        LogRequest request = store.getRequest("g").setMaxCount(2);
        store.update(request);
        List<StoreFailure> results = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            store.getLogGroup("g").send("{}", results::add);
        }
        assertNull(results.get(0));
        assertNull(results.get(1));
        assertEquals("Log group g is full", results.get(2).getMessage());
        // After delete and disable the group still resolves, but its sends are refused as
        // disabled.
        store.delete("g");
        store.disable("g");
        store.getLogGroup("g").send("{}", results::add);
        assertEquals("Log group g is disabled", results.get(3).getMessage());
        executor.shutdown();
        // Once the executor is shut down, dispatch throws; reset then forgets the group.
        assertThrows(errors.TaskTerminatedException.class, () -> store.dispatch("g"));
        store.reset();
        assertThrows(VirtualizerException.class, () -> store.getLogGroup("g"));
    }

    @Test
    public void optingConfigNeedsAValidServiceIdAndTimeout() {
        // Only base_service_id and timeout vary: "svc.1" with 5 parses, while a slash in the id or
        // a timeout of 0 gives null.
        String config = "{\"opting_manager_active\": true, \"base_service_id\": \"%s\", \"endpoint\": \"https://h/\", "
                + "\"timeout\": %d, \"retry_count\": 0}";
        assertEquals("svc.1", ((http.OptingConfig) new OptingConfigParser().parse(String.format(config, "svc.1", 5))).getBaseServiceId());
        assertNull(new OptingConfigParser().parse(String.format(config, "svc/1", 5)));
        assertNull(new OptingConfigParser().parse(String.format(config, "svc", 0)));
    }
}
