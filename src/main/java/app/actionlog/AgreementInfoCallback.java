/*
 * Receives the SDK's agreement lookup result and, on SUCCESS with a response, publishes a map of
 * isAgreed, agreementTimeMs and attributes into the shared holder. Any other outcome leaves the
 * holder empty, and the waiting thread then returns null. Each path counts the latch down exactly
 * once, so a failed or rejected response wakes the waiter at once instead of letting it sit out
 * its timeout.
 */
package app.actionlog;

import http.AgreementResponse;
import http.DataCallback;
import http.OptingResultCode;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

/**
 * Bridges the agreement info DataCallback to a CountDownLatch + ObjectRef holding
 * the result map. Leaves the result unset when the response is unsuccessful or
 * its attribute keys collide after truncation.
 */
public final class AgreementInfoCallback implements DataCallback {
    public final CountDownLatch latch;
    public final ObjectRef resultRef;

    public AgreementInfoCallback(CountDownLatch latch, ObjectRef resultRef) {
        this.latch = latch;
        this.resultRef = resultRef;
    }

    @Override
    public void onComplete(OptingResultCode callbackResult, AgreementResponse response) {
        Intrinsics.checkNotNullParameter(callbackResult, "callbackResult");
        if (callbackResult == OptingResultCode.SUCCESS && response != null) {
            Map rawAttrs = response.getAttributes();
            if (rawAttrs == null) {
                rawAttrs = null;
            }
            // A response without attributes is treated as an empty map, so the result still
            // carries an attributes entry.
            if (rawAttrs == null) {
                rawAttrs = MapsKt.emptyMap();
            }
            Map attributes = rawAttrs;
            Collection truncatedKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(attributes.keySet(), 10));
            for (String key : (Iterable<String>) attributes.keySet()) {
                truncatedKeys.add(StringTruncator.truncate(key, 256));
            }
            // Keys that share their first 256 chars would collapse into one entry. For example,
            // two 300-char ASCII keys that differ only at char 290 give a set of 1 against 2 keys,
            // and the whole result is dropped.
            if (CollectionsKt.toSet(truncatedKeys).size() < attributes.size()) {
                Log.e("OptingManagerWrapper", "getAgreementInfo: key collision in response attributes — aborting");
                // The latch is released here because the early return skips the final countDown.
                this.latch.countDown();
                return;
            }
            Map keyTruncatedAttrs = new LinkedHashMap(MapsKt.mapCapacity(attributes.size()));
            for (Map.Entry entry : (Set<Map.Entry>) attributes.entrySet()) {
                keyTruncatedAttrs.put(StringTruncator.truncate((String) entry.getKey(), 256), entry.getValue());
            }
            Map truncatedAttrs = new LinkedHashMap(MapsKt.mapCapacity(keyTruncatedAttrs.size()));
            for (Map.Entry entry : (Set<Map.Entry>) keyTruncatedAttrs.entrySet()) {
                // A JSON null value comes back as "", as the request side sends it.
                Object value = entry.getValue();
                truncatedAttrs.put(entry.getKey(), StringTruncator.truncate(value == null ? "" : (String) value, 256));
            }
            // Only this assignment fills the holder, so every other path yields null to the
            // caller.
            this.resultRef.element = MapsKt.mapOf(TuplesKt.to("isAgreed", response.isAgreed()), TuplesKt.to("agreementTimeMs", response.getAgreementTimeMs()), TuplesKt.to("attributes", truncatedAttrs));
        }
        this.latch.countDown();
    }
}
