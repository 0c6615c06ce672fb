package invalidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.actionlog2.ModifiableActionLog;
import logging.Logger;
import logging.LogLevel;

/** Applies invalidation rules to action logs */
public class Invalidator {
  public static final String LOG_TAG = "d";

  /**
   * Keyed by action type id, plus the shared keys "container", "serviceInfo" and "allAction" that
   * matchesRules reads.
   */
  public Map<String, List<RuleCondition>> rules = new HashMap<String, List<RuleCondition>>();
  public Map<String, List<RuleCondition>> fallbackRules = new HashMap<String, List<RuleCondition>>();
  public List<List<RuleCondition>> andGroups = new ArrayList<List<RuleCondition>>();

  public Invalidator() {
  }

  /**
   * Adds a list of rule conditions to AND together.
   * @param conditions List of RuleCondition
   */
  public void addAndGroup(List<RuleCondition> conditions) {
    this.andGroups.add(conditions);
  }

  /**
   * Add Rule Condition
   * @param actionTypeId actionTypeId
   * @param conditions Rule Conditions
   */
  public void putRules(String actionTypeId, List<RuleCondition> conditions) {
    this.rules.put(actionTypeId, conditions);
  }

  /**
   * Adds rule to fallback rules
   * @param actionTypeId actionTypeId
   * @param conditions rule conditions
   */
  public void putFallbackRules(String actionTypeId, List<RuleCondition> conditions) {
    this.fallbackRules.put(actionTypeId, conditions);
  }

  /**
   * Apply rules
   *
   * <pre>
   * 1. Check if any of the general rules should be apply
   * 2. Check if any of and groups should be apply
   * 3. Check if any fallback rules should be apply
   * </pre>
   * @param actionLog actionLog
   */
  public void invalidate(ModifiableActionLog actionLog) {
    String actionTypeId = actionLog.getActionTypeId();

    // A log with no action type id is skipped entirely, with only a warning.
    if (actionTypeId == null) {
      final String message = "ModifiableActionLog is not valid.";
      Logger.getInstance().warn(LOG_TAG, message);
      return;
    }

    // false means some rule already fired, so AND groups and fallbacks are not tried.
    if (matchesRules(actionLog, rules) == false) {
      return;
    }

    for (List<RuleCondition> andConditions : andGroups) {
      for (RuleCondition rule : andConditions) {
        // Cleared before each condition so an earlier match cannot make a later condition look
        // satisfied.
        actionLog.setMatched(false);
        rule.apply(actionLog);

        if (actionLog.isMatched() == false) {
          final String message = "Does not match AND conditions of invalidate.";
          Logger.getInstance().debug(LOG_TAG, message);
          break; // move on to the next AND group
        }
      }

      // True only if every condition in the group matched; an empty group leaves the flag as
      // matchesRules left it.
      if (actionLog.isMatched()) {
        return; // all of the invalidate condition rules are satisified.
      }
    }

    // Reached when no AND group was fully satisfied, including when there are none; the result is
    // not needed.
    matchesRules(actionLog, fallbackRules);
  }

  /**
   * Applies all rules and check if any of them are triggered.
   * @param actionLog actionLog
   * @param conditions rules
   * @return true if no actions are taken for the rules, false otherwise
   */
  public final boolean noneTriggered(ModifiableActionLog actionLog, List<RuleCondition> conditions) {
    // A missing or empty list triggers nothing.
    if ((conditions == null) || (conditions.size() == 0)) {
      return true;
    }

    // The matched flag is not cleared here, so it must be false on entry. The first matching rule
    // stops the loop; later rules are not applied.
    for (RuleCondition rule : conditions) {
      rule.apply(actionLog);

      if (actionLog.isMatched()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks for container, serviceInfo, allAction and actionTypeId rules
   * @param actionLog actionLog
   * @param rules rule conditions mapped by key
   * @return true if none of the rules matched, false otherwise
   */
  public final boolean matchesRules(ModifiableActionLog actionLog, Map<String, List<RuleCondition>> rules) {
    List<RuleCondition> containerRules = rules.get("container");
    if (noneTriggered(actionLog, containerRules) == false) {
      return false;
    }

    List<RuleCondition> serviceInfoRules = rules.get("serviceInfo");
    if (noneTriggered(actionLog, serviceInfoRules) == false) {
      return false;
    }

    // allAction rules run at DEBUG; WARN is restored on both paths below. Container or serviceInfo
    // hits return before the level changes.
    actionLog.setLogLevel(LogLevel.DEBUG);

    List<RuleCondition> allActionRules = rules.get("allAction");
    if (noneTriggered(actionLog, allActionRules) == false) {
      actionLog.setLogLevel(LogLevel.WARN);
      return false;
    }

    actionLog.setLogLevel(LogLevel.WARN);
    String actionTypeId = actionLog.getActionTypeId();
    // Per-type rules run last, looked up by the log's own action type id.
    List<RuleCondition> rules2 = rules.get(actionTypeId);

    if (noneTriggered(actionLog, rules2) == false) {
      return false;
    }

    return true;
  }

  /**
   * Checks if all the AND groups in the other rule are contained in the AND groups of this one
   *
   * <pre>
   * [
   *   [A,B,C],
   *   [A,D,E]
   * ]
   *
   * [
   *   [A,B,C]
   * ]
   *
   * For example:
   * this has [A,B,C],[A,D,E]
   * other has [A,B,C]
   * </pre>
   *
   * @param other other
   * @return true if this contains all the AND groups in the other rule, false otherwise
   */
  public boolean containsAllAndGroups(Invalidator other) {
    List<List<RuleCondition>> containedAndGroups = other.getAndGroups();

    if (containedAndGroups.isEmpty()) {
      return true;
    }

    boolean foundContainer = true;
    // Every non-empty group of other needs a group here of equal size holding all its conditions,
    // compared with equals. If other has only empty groups, the result is true. Duplicates are not
    // counted, so [A,A,B] counts as contained in [A,B,C].
    for (List<RuleCondition> containedAndGroup : containedAndGroups) {
      if (containedAndGroup.isEmpty()) {
        continue;
      }

      foundContainer = false;

      for (List<RuleCondition> containerAndGroup : this.andGroups) {
        if (containedAndGroup.size() != containerAndGroup.size()) {
          continue;
        }

        foundContainer = true;

        for (RuleCondition containedRule : containedAndGroup) {
          if (containerAndGroup.contains(containedRule) == false) {
            foundContainer = false;
            break;
          }
        }

        if (foundContainer) {
          break;
        }
      }

      if (foundContainer == false) {
        break;
      }
    }

    return foundContainer;
  }

  /**
   * Checks if this contains all the rules of the other rule.
   *
   * For example:
   * <pre>
   * {
   *   "allAction" : [A,B],
   *   "ObserveItemAction" : [A,B,C]
   * }
   *
   * {
   *   "allAction" : [A],
   *   "ObserveItemAction" : [A,B]
   * }
   *
   * Rule returns true
   * </pre>
   *
   * @param other other
   * @return true if this contains all rules of other, false otherwise
   */
  public boolean containsAllRules(Invalidator other) {
    Map<String, List<RuleCondition>> containedRules = other.getRules();

    // Only rules are compared; fallbackRules play no part here.
    if (isEmptyRuleMap(containedRules)) {
      return true;
    }

    for (Map.Entry<String, List<RuleCondition>> containedRule : containedRules.entrySet()) {
      List<RuleCondition> containedRuleConditions = containedRule.getValue();

      // Keys with an empty list in other need no counterpart here; a missing key with a non-empty
      // list fails.
      if (containedRuleConditions.size() == 0) {
        continue;
      }

      List<RuleCondition> containerRuleConditions = this.rules.get(containedRule.getKey());

      if (containerRuleConditions == null) {
        return false;
      }

      if (containerRuleConditions.containsAll(containedRuleConditions) == false) {
        return false;
      }
    }

    return true;
  }

  public List<List<RuleCondition>> getAndGroups() {
    return this.andGroups;
  }

  public Map<String, List<RuleCondition>> getRules() {
    return this.rules;
  }

  public Map<String, List<RuleCondition>> getFallbackRules() {
    return this.fallbackRules;
  }

  /**
   * Check if rule is empty
   * @param rule rule
   * @return True if map contains no key or the empty lists, otherwise return false;
   */
  public final boolean isEmptyRuleMap(Map<String, List<RuleCondition>> rule) {
    if (rule.size() == 0) {
      return true;
    }

    for (Map.Entry<String, List<RuleCondition>> entry : rule.entrySet()) {
      if (entry.getValue().size() != 0) {
        return false;
      }
    }

    return true;
  }

  /**
   * @param other other
   * @return true if fallback rules match otherwise false
   */
  public boolean hasSameFallbackRules(Invalidator other) {
    Map<String, List<RuleCondition>> fallback = other.getFallbackRules();

    // An other with no non-empty fallback lists matches any fallback rules here, even non-empty
    // ones.
    if (isEmptyRuleMap(fallback)) {
      return true;
    }

    if (this.fallbackRules.size() != fallback.size()) {
      return false;
    }

    // List equality makes condition order matter, so the same conditions in another order do not
    // match.
    return this.fallbackRules.equals(fallback);
  }
}
