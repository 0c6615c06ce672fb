/*
 * Rule condition that, when applied, asks the action log to remove entries matching its primary
 * key, extra key, value type and tag. Equality adds extraKey to the base fields.
 */
package invalidation;

import java.util.Objects;

import app.actionlog2.ActionLogList;
import app.actionlog2.ModifiableActionLog;
import app.actionlog2.ValueType;

public class KeyedRule extends BaseRule {
  public ActionLogList extraKey;

  /** Constructor */
  public KeyedRule(ActionLogList primaryKey, ActionLogList extraKey, ValueType secondaryKey, String tag) {
    super(primaryKey, secondaryKey, tag);

    this.extraKey = new ActionLogList(extraKey.getItems());
  }

  @Override
  public void apply(ModifiableActionLog actionLog) {
    actionLog.removeMatching(primaryKey, extraKey, secondaryKey, tag);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    // Checked before super.equals so that a plain BaseRule with the same base fields never equals
    // a KeyedRule.
    if ((obj instanceof KeyedRule) == false) {
      return false;
    }

    if ((super.equals(obj) == false)) {
      return false;
    }

    KeyedRule other = (KeyedRule) obj;

    if (this.extraKey.equals(other.extraKey) == false) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Folds in the base hash, so hashCode stays consistent with equals.
    return Objects.hash(super.hashCode(), this.extraKey);
  }
}
