package invalidation;

import app.actionlog2.ModifiableActionLog;

/** One invalidation rule: applies itself to a log; the log's matched flag tells whether it fired. */
public interface RuleCondition {
    void apply(ModifiableActionLog actionLog);
}
