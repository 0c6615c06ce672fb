/*
 * Abstract rule condition identified by an action-log list, a value type and a tag. It gives rules
 * value equality, so lists of conditions can be searched by content. equals and hashCode use the
 * same three fields, so equal rules hash alike.
 */
package invalidation;

import java.util.Objects;

import app.actionlog2.ActionLogList;
import app.actionlog2.ValueType;

/** Base class for rules */
public abstract class BaseRule implements RuleCondition {
  public final ActionLogList primaryKey;
  public final ValueType secondaryKey;
  public final String tag;

  /** Constructor */
  public BaseRule(ActionLogList primaryKey, ValueType secondaryKey, String tag) {
    // Stores a new ActionLogList built from the argument's items rather than the caller's object.
    this.primaryKey = new ActionLogList(primaryKey.getItems());
    this.secondaryKey = secondaryKey;
    this.tag = tag;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if ((obj instanceof BaseRule) == false) {
      return false;
    }

    BaseRule other = (BaseRule) obj;

    if (this.primaryKey.equals(other.primaryKey) == false) {
      return false;
    }

    if (this.secondaryKey != other.secondaryKey) {
      return false;
    }

    if (this.tag.equals(other.tag) == false) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.primaryKey, this.secondaryKey, this.tag);
  }
}
