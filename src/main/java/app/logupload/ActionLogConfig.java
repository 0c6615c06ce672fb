/*
 * Turns the action log's remote config JSON into an ActionLogConfig holding an enabled flag, one
 * batch options object per log group, and an Invalidator filled with keyed rules, fallback rules
 * and AND groups. Parser.parse drives it all; the helpers rules, path and valueType build each
 * rule from its JSON. Any JSON error or rejected rule makes parse log the failure and return null.
 * getDefaultConfig returns null, so no config stands in when nothing is received.
 */
package app.logupload;

import app.actionlog2.ActionLogBatch;
import app.actionlog2.ActionLogList;
import app.actionlog2.ValueType;

import invalidation.Invalidator;
import invalidation.KeyedRule;
import invalidation.RuleCondition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import remoteconfig.ConfigParser;
import remoteconfig.ParsedConfig;

/**
 * The action log's remote config:
 * <pre>
 * {"enabled": true,
 *  "log_groups": [{"id": "main", "endpoint": "https://...", "batch_size": 100, "max_count": 1000,
 *                  "max_file_size": 10485760, "max_batch_bytes": 1048576, "timeout": 60, "send_mode": 0}],
 *  "invalidation": {"rules": {KEY: [RULE, ...]}, "and_groups": [[RULE, ...]], "fallback_rules": {KEY: [RULE, ...]}}}
 * </pre>
 * (only "id" and "endpoint" required), KEY being "container", "serviceInfo", "allAction" or an
 * action type id, and RULE {"remove": [key path], "match": [key path], "type": "string", "value":
 * "regex"}: the elements of the array at "remove" whose value at "match" is of that type and
 * matches are removed.
 */
public final class ActionLogConfig implements ParsedConfig {
    /**
     * False only when the config sets "enabled" to false, since parse defaults it to true.
     */
    public final boolean enabled;
    /**
     * In the order of the "log_groups" array; it may be empty when that array is.
     */
    public final List<ActionLogBatch.BatchOptions> logGroups;
    public final Invalidator invalidator;

    /**
     * Package-private, so configs come from Parser.parse.
     */
    ActionLogConfig(boolean enabled, List<ActionLogBatch.BatchOptions> logGroups, Invalidator invalidator) {
        this.enabled = enabled;
        this.logGroups = logGroups;
        this.invalidator = invalidator;
    }

    public static final class Parser implements ConfigParser {
        private static final String TAG = "ActionLogConfig";

        @Override
        public ParsedConfig parse(String data) {
            try {
                // A missing or non-array "log_groups" makes getJSONArray below throw, so the whole
                // config is dropped.
                JSONObject json = new JSONObject(data);
                List<ActionLogBatch.BatchOptions> groups = new ArrayList<>();
                JSONArray list = json.getJSONArray("log_groups");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject group = list.getJSONObject(i);
                    // A fresh BatchOptions supplies the defaults for each optional field, so a
                    // group that gives only "id" and "endpoint" keeps every built-in value.
                    ActionLogBatch.BatchOptions options = new ActionLogBatch.BatchOptions();
                    groups.add(options.setLogGroupId(group.getString("id"))
                            .setEndpoint(group.getString("endpoint"))
                            .setBatchSize(group.optInt("batch_size", options.getBatchSize()))
                            .setMaxCount(group.optInt("max_count", options.getMaxCount()))
                            .setMaxFileSize(group.optLong("max_file_size", options.getMaxFileSize()))
                            .setMaxBatchBytes(group.optLong("max_batch_bytes", options.getMaxBatchBytes()))
                            .setTimeoutSeconds(group.optInt("timeout", options.getTimeoutSeconds()))
                            .setSendMode(group.optInt("send_mode", options.getSendMode())));
                }
                // The invalidator is created even without an "invalidation" object, so it is never
                // null in a parsed config.
                Invalidator invalidator = new Invalidator();
                JSONObject rules = json.optJSONObject("invalidation");
                if (rules != null) {
                    JSONObject byKey = rules.optJSONObject("rules");
                    // The iterator is null when "rules" is absent, and the loop condition then
                    // ends the loop at once.
                    for (Iterator<String> keys = byKey == null ? null : byKey.keys(); keys != null && keys.hasNext(); ) {
                        String key = keys.next();
                        // A key whose value is not an array throws JSONException and fails the
                        // whole parse, not just that key.
                        invalidator.putRules(key, rules(byKey.getJSONArray(key)));
                    }
                    JSONObject fallback = rules.optJSONObject("fallback_rules");
                    for (Iterator<String> keys = fallback == null ? null : fallback.keys(); keys != null && keys.hasNext(); ) {
                        String key = keys.next();
                        invalidator.putFallbackRules(key, rules(fallback.getJSONArray(key)));
                    }
                    // Each inner array becomes one group, added in array order.
                    JSONArray andGroups = rules.optJSONArray("and_groups");
                    for (int i = 0; andGroups != null && i < andGroups.length(); i++) {
                        invalidator.addAndGroup(rules(andGroups.getJSONArray(i)));
                    }
                }
                // "enabled" is read last, so a bad group or rule fails the parse before it is
                // looked at.
                return new ActionLogConfig(json.optBoolean("enabled", true), groups, invalidator);
            } catch (JSONException | IllegalArgumentException e) {
                Logger.getInstance().error(TAG, "Action log config is not valid", e);
                return null;
            }
        }

        @Override
        public ParsedConfig getDefaultConfig() {
            return null;
        }

        /**
         * Builds the rules of one array in order; each needs a non-empty "remove" path plus "type"
         * and "value", and may omit "match".
         */
        private static List<RuleCondition> rules(JSONArray array) throws JSONException {
            List<RuleCondition> rules = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject rule = array.getJSONObject(i);
                // An empty remove path is rejected because a rule needs an array to remove
                // elements from.
                if (rule.getJSONArray("remove").length() == 0) {
                    throw new IllegalArgumentException("A rule's remove path is empty");
                }
                // When "match" is absent, optJSONArray gives null and path turns it into an empty
                // path.
                rules.add(new KeyedRule(path(rule.getJSONArray("remove")), path(rule.optJSONArray("match")),
                        valueType(rule.getString("type")), rule.getString("value")));
            }
            return rules;
        }

        private static ActionLogList path(JSONArray keys) throws JSONException {
            List<String> items = new ArrayList<>();
            // A null array gives an empty ActionLogList instead of failing.
            for (int i = 0; keys != null && i < keys.length(); i++) {
                items.add(keys.getString(i));
            }
            return new ActionLogList(items);
        }

        /**
         * Finds the ValueType whose value equals name exactly, letter case included; an unknown
         * name throws, and parse catches that.
         */
        private static ValueType valueType(String name) {
            for (ValueType type : ValueType.getAll()) {
                if (type.getValue().equals(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown value type " + name);
        }
    }
}
