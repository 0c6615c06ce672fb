package app.actionlog2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.rules.ActionLogSchema;
import logging.Logger;
import y2.JsonUtils;
import logging.LogLevel;

/**
 * Class that includes the contents of action log.
 * It has the role of outputting the content of log altered by specifying the operation.
 * May also contain error log (ErrorInfo) stored together with the action log.
 */
public class ModifiableActionLog {
    public static final String TAG = "g";

    public JSONObject actionLog = null;
    public JSONArray errorInfo = null;

    public boolean matched = false;
    /**
     * Set to true only after a write to the log succeeded; nothing in this class resets it.
     */
    public boolean modified = false;

    /**
     * Level used by logMessage for mismatch messages; WARN unless setLogLevel is called.
     */
    public LogLevel logLevel = LogLevel.WARN;

    /**
     * Constructor
     * @param log Contents of action log. Format is JSON string.
     *
     * @throws JSONException Exception thrown if JSON string is invalid format
     */
    public ModifiableActionLog(String log) throws JSONException {

        try {
            JSONObject jsonObj = new JSONObject(log);
            // An input holding an "errorInfo" array is a wrapper whose "actionLog" object is the
            // log itself; any other input is the log as a whole.
            errorInfo = JsonUtils.getJSONArray("errorInfo", jsonObj);
            // no error object
            if (errorInfo == null) {
                actionLog = jsonObj;
                return;
            }

            // error raised
            actionLog = jsonObj.getJSONObject("actionLog");

        } catch (JSONException e) {
            Logger.getInstance().error(TAG, "Cannot create ModifiableActionLog. " +
                         "content is invalid format." + e);
            // A wrapper without an "actionLog" object also ends here, so construction either
            // yields the log or throws after logging.
            throw e;
        }

    }

    /**
     * Convert array type to normal scalar type.
     *
     * @param valueType Value Type
     *
     * @return If array type is specified, it is converted to normal scalar type.
     * If it is other than array type, return valueType.
     */
    public final ValueType toScalarType(ValueType valueType) {
        // Scalar types and any other type come back unchanged, so calling this on an already
        // scalar type is harmless.
        switch (valueType) {
            case STRING_ARRAY:
                return ValueType.STRING;
            case INTEGER_ARRAY:
                return ValueType.INTEGER;
            case LONG_ARRAY:
                return ValueType.LONG;
            default:
                return valueType;
        }

    }

    /**
     * Check if key string is array identifier
     *
     * @param key Key string
     *
     * @return true if key string is array identifier
     */
    public final boolean isArrayKey(String key) {
        // A key counts as an array key only when "[]" is at its very end.
        return key.endsWith("[]");
    }

    /**
     * Remove array identifier of ActionLog
     *
     * @param key Key string(including array identifier)
     *
     * @return String with array identifier removed
     */
    public final String stripArraySuffix(String key) {
        // Every caller checks isArrayKey first, so index is never -1 here. Only the last "[]" is
        // stripped, e.g. "items[]" gives "items" and "a[][]" gives "a[]".
        int index = key.lastIndexOf("[]");
        return key.substring(0, index);
    }

    /**
     * Whether matched when verify was performed
     *
     * @return true if matched when verify was performed
     */
    public boolean isMatched() {
        return matched;
    }

    /**
     * Check if the specified value exists
     *
     * @param keyPath   key path
     * @param valueType Value type
     * @param value     Value
     */
    public void verify(ActionLogList keyPath, ValueType valueType, String value) {
        List<String> keyList = keyPath.getItems();
        // Unlike removeMatching and replaceValue, verify also runs when errorInfo is present. The
        // outcome is read through isMatched rather than returned.
        matchValue( actionLog, keyList, valueType, value);
    }

    /**
     * Remove the value matching the specified value
     *
     * @param removePath    key path for delete target
     * @param verifyPath    key path for judgment
     * @param verifyType    judgement value type
     * @param verifyValue   judgement value
     *
     */
    public void removeMatching(ActionLogList removePath,ActionLogList verifyPath,ValueType verifyType,
                                String verifyValue) {

        // If error occurs, it is not applicable
        if (null != errorInfo) {
            // A log stored together with an error record is never altered.
            return;
        }

        removeFromObject(actionLog, removePath.getItems(), verifyPath, verifyType, verifyValue);
    }

    /**
     * replace the value
     *
     * @param keyPath        key path
     * @param valueType      Replace value type
     * @param replaceValue   Replacement value
     *
     */
    public void replaceValue(ActionLogList keyPath, ValueType valueType, String replaceValue) {
        // If error occurs, it is not applicable
        if (null != errorInfo) {
            return;
        }

        replaceInObject(actionLog, keyPath.getItems(), valueType, replaceValue);
    }

    /**
     * Check ActionLog from a specific path to a specific value based on Key list
     *
     * @param object      Target ActionLog
     * @param keyList     key list
     * @param valueType   Value type
     * @param value       value string
     *
     * @return True if match, false otherwise
     */
    public final boolean matchValue(JSONObject object, List<String> keyList, ValueType valueType, String value) {
        // Do not update keyList. Operate with copied keyList
        List<String> copiedKeyList = new ArrayList<>(keyList);

        // keyList must hold at least one key, because get(0) on an empty list throws
        // IndexOutOfBoundsException. A key ending in "[]" names an array, e.g. "items[]" looks up
        // "items". Each level copies the list and drops its own first key, so every element of an
        // array sees the same remaining path.
        String anyKey = copiedKeyList.get(0);
        boolean isArray = false;
        String key = anyKey;
        if (isArrayKey(anyKey)) {
            key = stripArraySuffix(anyKey);
            isArray = true;
        }

        // If key does not exist, return false
        if (!object.has(key)) {
            return false;
        }

        // If there is no more key that is the child -> "Match" if character string match
        if (1 == copiedKeyList.size()) {
            // At the leaf an array key needs an array value type and a plain key needs a scalar
            // type; any other pairing falls to default and gives false.
            if (isArray) {
                // Array Type
                JSONArray targetArray = JsonUtils.getJSONArray(key, object);
                switch (valueType) {
                    case STRING_ARRAY:
                        if (!JsonUtils.isStringArray(targetArray)) {
                            logMessage("Invalidate operation do not match. \"" + key +
                                       "\" is not string array");
                            return false;
                        }

                        for (int i = 0; i < targetArray.length(); i++) {
                            final String element = JsonUtils.getStringAt(i, targetArray);
                            if (null == element) {
                                Logger.getInstance().error(TAG, "Internal error : This case is impossible " +
                                    "because it has already been checked by JsonUtils.isStringArray()");
                                continue;
                            }

                            // Pattern.matches needs the whole element to match, so "ab" does not
                            // match "abc". The first matching element ends the search. An invalid
                            // pattern throws PatternSyntaxException out to the caller of verify.
                            if (Pattern.matches(value, element)) {
                                // matched is only ever set to true here and is reset only through
                                // setMatched, so it stays true across several verify calls once
                                // any of them matched.
                                matched = true;
                                return true;
                            }
                        }
                        break;

                    case INTEGER_ARRAY:
                        if (!JsonUtils.isIntegerArray(targetArray)) {
                            logMessage("Invalidate operation do not match. \"" + key +
                                       "\" is not integer array");
                            return false;
                        }

                        for (int i = 0; i < targetArray.length(); i++) {
                            final Integer element = JsonUtils.getIntegerAt(i, targetArray);
                            if (null == element) {
                                Logger.getInstance().error(TAG, "Internal error : This case is impossible " +
                                    "because it has already been checked by JsonUtils.isIntegerArray()");
                                continue;
                            }

                            // value must parse as an int; otherwise NumberFormatException is not
                            // caught here and reaches the caller of verify.
                            if (element == Integer.parseInt(value)) {
                                matched = true;
                                return true;
                            }
                        }
                        break;

                    case LONG_ARRAY:
                        if (!JsonUtils.isLongArray(targetArray)) {
                            logMessage("Invalidate operation do not match. \"" + key +
                                       "\" is not long array");
                            return false;
                        }

                        for (int i = 0; i < targetArray.length(); i++) {
                            final Long element = JsonUtils.getLongAt(i, targetArray);
                            if (null == element) {
                                Logger.getInstance().error(TAG, "Internal error : This case is impossible " +
                                    "because it has already been checked by JsonUtils.isLongArray()");
                                continue;
                            }

                            // value must parse as a long; a NumberFormatException is not caught
                            // here. The comparison is numeric after unboxing.
                            if (element == Long.parseLong(value)) {
                                matched = true;
                                return true;
                            }
                        }
                        break;

                    default:
                        Logger.getInstance().warn(TAG, "Invalidate operation failed. Invalid type : " +
                            valueType.getValue());
                        break;
                }
            } else {
                // scalar type
                switch (valueType) {
                    case STRING:
                        String targetStr = JsonUtils.getString(anyKey, object);
                        if (null == targetStr) {
                            logMessage("Invalidate operation do not match. \"" + anyKey +
                                       "\" is not string");
                            return false;
                        }

                        // Judge if patterns match
                        //
                        // [Note]
                        //   value is treated as a regular expression.
                        //   For example, if "abcd.efg" is specified for value,
                        //   "." means "any character", so "abcdzefg" or "abcd!efg" are also matched.
                        //   To match the string literally, special characters must be escaped
                        //   (e.g. "abcd\.efg").
                        if (Pattern.matches(value, targetStr)) {
                            matched = true;
                            return true;
                        }

                        break;

                    case INTEGER:
                        Integer targetInt = JsonUtils.getInteger(anyKey, object);
                        if (null == targetInt) {
                            logMessage("Invalidate operation do not match. \"" + anyKey +
                                       "\" is not integer");
                            return false;
                        }

                        // value must parse as an int, as in the array case; the parsed value is
                        // boxed so equals compares numbers of the same type.
                        if (targetInt.equals(Integer.parseInt(value))) {
                            matched = true;
                            return true;
                        }
                        break;

                    case LONG:
                        Long targetLong = JsonUtils.getLong(anyKey, object);
                        if (null == targetLong) {
                            logMessage("Invalidate operation do not match. \"" + anyKey +
                                       "\" is not long");
                            return false;
                        }

                        // value must parse as a long; equals compares two Long values, so
                        // numerically equal values match.
                        if (targetLong.equals(Long.parseLong(value))) {
                            matched = true;
                            return true;
                        }
                        break;

                    default:
                        Logger.getInstance().warn(TAG, "Invalidate operation failed. Invalid type : " +
                            valueType.getValue());
                        break;
                }
            }
            // If it does not match, "false"
            return false;
        }

        // Not end  -> array type or dictionary type
        if (isArray) {
            // Array Type
            JSONArray targetArray = JsonUtils.getJSONArray(key, object);
            if (null == targetArray) {
                logMessage("Invalidate operation do not match. Array named \"" + key +
                           "\" is not dictionary array");
                return false;
            }

            // Remove the first value
            copiedKeyList.remove(0);

            // Judge all objects in array
            for (int i = 0; i < targetArray.length(); i++) {
                JSONObject targetDic = JsonUtils.getJSONObjectAt(i, targetArray);
                if (null == targetDic) {
                    // A single element that is not an object ends the whole search with false,
                    // even when a later element would have matched.
                    Logger.getInstance().warn(TAG, "Invalidate operation failed. \"" + key +
                        "\" element is not JSONObject");
                    return false;
                }

                // End as match at the moment it is verified correctly
                if (matchValue(targetDic, copiedKeyList, valueType, value)) {
                    return true;
                }
            }

            // If "matched" is not returned at the end, "false"
            return false;
        }

        // Dictionary type
        JSONObject targetDic = JsonUtils.getJSONObject(anyKey, object);
        if (null == targetDic) {
            logMessage("Invalidate operation do not match. \"" + anyKey +
                       "\" is not dictionary");
            return false;
        }

        // End by returning the results of next checking
        // If there is no match, "false" is returned
        copiedKeyList.remove(0);

        return matchValue(targetDic, copiedKeyList, valueType, value);
    }



    /**
     * Remove values from array that match conditions specified for keyPath
     * For error case, do nothing
     *
     * @param object       Target ActionLog or values in array that matched before
     * @param removeKeyList key list for remove
     * @param matchPath    key path for judgment
     * @param valueType    judgment value type
     * @param value        judgment value
     *
     */
    public final void removeFromObject(JSONObject object, List<String> removeKeyList,
                                  ActionLogList matchPath, ValueType valueType, String value) {
        // Do not change removeKeyList. Operate with copied_keyList
        List<String> copiedKeyList = new ArrayList<>(removeKeyList);

        String anyKey = copiedKeyList.get(0);

        boolean isArray = false;
        String key = anyKey;
        if (isArrayKey(anyKey)) {
            key = stripArraySuffix(anyKey);
            isArray = true;
        }

        // Anyway , If there is no value in object, nothing to do
        if (!object.has(key)) {
            return;
        }

        // If there is no more key that is the child -> deleting matching objects
        if (1 == copiedKeyList.size()) {
            // Array type
            JSONArray array = JsonUtils.getJSONArray(key, object);
            if (null == array) {
                logMessage("Remove operation do not match. Array named \"" + key +
                           "\" is not array");
                return;
            }

            // With no inner keys, array elements are compared as scalar values
            List<String> innerKeyList = matchPath.getItems();
            ValueType innerType = valueType;
            if (0 == innerKeyList.size()) {
                innerType = toScalarType(valueType);
            }

            // [Note]
            //     Incompatible types such as array when integer type is specified
            //     are not checked.

            // copy array, then remove matched elements from the copy
            JSONArray newArray;
            try {
                // Round-trips through a string to get a separate copy, so removals from newArray
                // leave the array being iterated unchanged. If the copy cannot be built, nothing
                // is removed.
                newArray = new JSONArray(array.toString());
            } catch (JSONException e) {
                Logger.getInstance().warn(TAG, "Failed to create JSONArray" );
                return;
            }

            // Walks backwards so that removing index i from newArray never shifts the indices
            // still to be visited, since newArray starts with the same order. Example:
            // ["a","b","a"] with value "a" removes index 2, keeps index 1 and removes index 0,
            // leaving ["b"].
            for (int i = array.length() - 1; i >= 0; i--) {
                Object element = null;
                try {
                    element = array.get(i);
                } catch (JSONException e) {
                    Logger.getInstance().logThrowable(TAG, "Failed to get JSONArray element", e);
                    return;
                }

                if (matchInnerValue(element, innerKeyList, innerType, value)) {
                    // remove matched element
                    newArray.remove(i);
                }
            }

            // Only overwrite when some element was removed
            if (newArray.length() != array.length()) {
                try {
                    // re-configure  by new array
                    object.put(key, newArray);
                    modified = true;
                } catch (JSONException e) {
                    Logger.getInstance().warn(TAG, "Remove operation failed. " +
                        "Cannot overwrite \"" + key + "\"");
                    return;
                }
            }

            return;
        }

        // array length or dictionary

        // If it is array type
        if (isArray) {
            // Array Type
            JSONArray targetArray = JsonUtils.getJSONArray(key, object);
            if (null == targetArray) {
                logMessage("Remove operation do not match. Array named \"" + key +
                           "\" is not dictionary array");
                return;
            }

            // Remove the first value
            copiedKeyList.remove(0);

            for (int i = 0; i < targetArray.length(); i++) {
                JSONObject targetDic = JsonUtils.getJSONObjectAt(i, targetArray);
                if (null == targetDic) {
                    // Stops at the first element that is not an object; elements before it may
                    // already have had their removals applied and keep them.
                    Logger.getInstance().warn(TAG, "Remove operation failed. \"" + key + "\" element is not JSONObject");
                    return;
                }

                // Remove elements that match inner elements
                removeFromObject(targetDic, copiedKeyList, matchPath, valueType, value);
            }
            return;
        }

        // Dictionary type
        JSONObject targetDic = JsonUtils.getJSONObject(anyKey, object);
        if (null == targetDic) {
            logMessage("Remove operation do not match. \"" + anyKey +
                       "\" is not dictionary");
            return;
        }

        // Remove the first value
        copiedKeyList.remove(0);

        removeFromObject(targetDic, copiedKeyList, matchPath, valueType, value);
    }



    /**
     * Determine whether the element of the array matches the condition
     * Process in order from the beginning of the array and if it matches, no more processing is done
     *
     * @param element        Element of array
     * @param keyList        key list to judge
     * @param valueType      Type of judgement value
     * @param value          judgement value
     *
     * @return true if matches, false otherwise
     */
    public final boolean matchInnerValue(Object element, List<String> keyList, ValueType valueType,
                                    String value) {
        // A missing key reaches here as null through opt, so an absent path is simply no match.
        if (null == element) {
            return false;
        }

        // Do not change keyList. Operate with copiedKeyList
        List<String> copiedKeyList = new ArrayList<>(keyList);

        if (0 == copiedKeyList.size()) {
            // End

            switch (valueType) {
                case STRING:
                    if ( !JsonUtils.isString(element) ) {
                        return false;
                    }

                    // Verifying value with regular expressions
                    return Pattern.matches(value, (String)element);

                case INTEGER:
                    if ( !JsonUtils.isInteger(element) ) {
                        return false;
                    }

                    int expectedInt = 0;
                    int realInt = 0;
                    try {
                        expectedInt = Integer.parseInt(value);
                        realInt = (Integer)element;

                    } catch (NumberFormatException e) {
                        Logger.getInstance().warn(TAG, "Remove operation failed. \"" + value +
                                     "\" is not integer value.");
                        // An unparsable value makes every element a non-match instead of raising
                        // an error.
                        return false;
                    }

                    return (expectedInt == realInt);

                case LONG:
                    if ( !JsonUtils.isLong(element) ) {
                        return false;
                    }

                    long expectedLong = 0;
                    long realLong = 0;
                    try {
                        expectedLong = Long.parseLong(value);
                        realLong = JsonUtils.toLong(element);

                    } catch (NumberFormatException e) {
                        Logger.getInstance().warn(TAG, "Remove operation failed. \"" + value +
                                     "\" is not long value.");
                        return false;
                    }

                    return (expectedLong == realLong);

                default:
                    Logger.getInstance().warn(TAG, "Remove operation failed. Illegal inner value type(\"" +
                                 valueType.getValue() + "\").");
                    return false;
            }
        }

        // While keys remain, only a JSON object can be descended into; a scalar or an array at
        // this point never matches.
        if (!(element instanceof JSONObject)) {
            Logger.getInstance().warn(TAG, "Remove operation failed. Illegal inner type.");
            return false;
        }

        JSONObject nextElement = (JSONObject)element;
        String anyKey = copiedKeyList.get(0);

        if (isArrayKey(anyKey)) {
            // Array type
            String key = stripArraySuffix(anyKey);
            if (!nextElement.has(key)) {
                return false;
            }

            JSONArray nextArray = JsonUtils.getJSONArray(key, nextElement);
            if (null == nextArray) {
                logMessage("Remove operation do not match. Array named \"" + key +
                           "\" is not array");
                return false;
            }

            // Proceed checking each element of array type
            copiedKeyList.remove(0);
            // If final processing is array type, valueType is scalar type
            if (0 == copiedKeyList.size()) {
                // The narrowed type applies only to this call and its recursion, e.g. for the path
                // "tags[]" with STRING_ARRAY each tag is compared as STRING.
                valueType = toScalarType(valueType);
            }

            for (int i = 0; i < nextArray.length(); i++) {
                try {
                    // Any matching element is enough. An element that cannot be read is logged and
                    // skipped instead of ending the search.
                    if (matchInnerValue(nextArray.get(i), copiedKeyList, valueType, value)) {
                        return true;
                    }
                } catch (JSONException e) {
                    Logger.getInstance().logThrowable(TAG, "Failed to get JSONArray element", e);
                }
            }
            return false;
        }

        //  Dictionary type
        copiedKeyList.remove(0);
        return matchInnerValue(nextElement.opt(anyKey), copiedKeyList, valueType, value);
    }

    /**
     * Replace values according to conditions specified for keyList
     * For error case, there is no operation
     *
     * @param object       Target ActionLog or values in array that matched before
     * @param replaceKeyList key list for replacement
     * @param valueType    Type of replacement value
     * @param value        Replacement value
     */
    public final void replaceInObject(JSONObject object, List<String> replaceKeyList, ValueType valueType, String value) {
        // Do not change replaceKeyList. Operate with copiedKeyList
        List<String> copiedKeyList = new ArrayList<>(replaceKeyList);
        String anyKey = copiedKeyList.get(0);
        boolean isArray = false;
        String key = anyKey;
        if (isArrayKey(anyKey)) {
            key = stripArraySuffix(anyKey);
            isArray = true;
        }

        // Anyway , If object has no value, no particular action will be taken
        if (!object.has(key)) {
            return;
        }

        // If there is no more key that is the child -> replacing the value
        if (1 == copiedKeyList.size()) {
            // A "[]" key needs an array value type and a plain key a scalar type; any other
            // pairing only warns and leaves the log unchanged.
            if (isArray) {
                // Array Type

                // Replacing values varies depending on types
                JSONArray targetArray = JsonUtils.getJSONArray(key, object);
                JSONArray newArray = new JSONArray();
                switch (valueType) {
                    case STRING_ARRAY:
                        if (!JsonUtils.isStringArray(targetArray)) {
                            logMessage("Replace operation do not match. \"" +
                                       key + "\" is not string array");
                            return;
                        }

                        // Replace All elements with Value
                        for (int i = 0; i < targetArray.length(); i++) {
                            newArray.put(value);
                        }

                        try {
                            object.put(key, newArray);
                        } catch (JSONException e) {
                            Logger.getInstance().logThrowable(TAG, "Replace operation failed. " +
                                         "Cannot replace \"" + key + "\"", e);
                            return;
                        }
                        modified = true;
                        return;

                    case INTEGER_ARRAY:
                        if (!JsonUtils.isIntegerArray(targetArray)) {
                            logMessage("Replace operation do not match. \"" +
                                       key + "\" is not integer array");
                            return;
                        }

                        // Update all elements of array with value
                        Integer newIntValue = null;
                        try {
                            // Parsed once before building the new array, so a non-numeric value
                            // leaves the original array unchanged. Example: [1,2,3] with "7"
                            // becomes [7,7,7].
                            newIntValue = Integer.valueOf(value);
                        } catch (NumberFormatException e) {
                            Logger.getInstance().warn(TAG, "Replace operation failed. Value(\"" +
                                         value + "\") is not number");
                            return;
                        }

                        for (int i = 0; i < targetArray.length(); i++) {
                            newArray.put(newIntValue);
                        }

                        try {
                            object.put(key, newArray);
                        } catch (JSONException e) {
                            Logger.getInstance().logThrowable(TAG, "Replace operation failed. " +
                                         "Cannot replace \"" + key + "\"", e);
                            return;
                        }
                        modified = true;
                        return;

                    case LONG_ARRAY:
                        if (!JsonUtils.isLongArray(targetArray)) {
                            logMessage("Replace operation do not match. \""
                                       + key + "\" is not long array");
                            return;
                        }

                        // Replace All elements of array with value
                        Long newLongValue = null;
                        try {
                            // Parsed before any change, so a non-numeric value leaves the original
                            // array as it was.
                            newLongValue = Long.valueOf(value);
                        } catch (NumberFormatException e) {
                            Logger.getInstance().warn(TAG, "Replace operation failed. Value(\"" +
                                         value + "\") is not number");
                            return;
                        }

                        for (int i = 0; i < targetArray.length(); i++) {
                            newArray.put(newLongValue);
                        }

                        try {
                            object.put(key, newArray);
                        } catch (JSONException e) {
                            Logger.getInstance().logThrowable(TAG, "Replace operation failed. " +
                                         "Cannot replace \"" + key + "\"", e);
                            return;
                        }
                        modified = true;
                        return;

                    default:
                        Logger.getInstance().warn(TAG, "Replace operation failed. Invalid type : " +
                            valueType.getValue());
                        return;
                }
            } else {
                // scalar type

                // Replacing values varies depending on types
                switch (valueType) {
                    case STRING:
                        // Scalar replacement needs the current value to already have the requested
                        // type; a value of another type is left alone.
                        Object obj = object.opt(anyKey);
                        if (!JsonUtils.isString(obj)) {
                            logMessage("Replace operation do not match. \"" +
                                       anyKey + "\" is not string");
                            return;
                        }

                        try {
                            // Any existing string is overwritten; unlike verify, value is not
                            // treated as a pattern here.
                            object.put(anyKey, value);
                        } catch (JSONException e) {
                            Logger.getInstance().logThrowable(TAG, "Replace operation failed. " +
                                         "Cannot replace \"" + anyKey + "\"", e);
                            return;
                        }

                        modified = true;

                        return;

                    case INTEGER:
                        Object obj1 = object.opt(anyKey);
                        if (!JsonUtils.isInteger(obj1)) {
                            logMessage("Replace operation do not match. \"" +
                                       anyKey + "\" is not integer");
                            return;
                        }

                        try {
                            // Parsing happens while building the argument, so a non-numeric value
                            // throws before the stored value is touched.
                            object.put(anyKey, Integer.parseInt(value));
                        } catch (NumberFormatException e) {
                            Logger.getInstance().warn(TAG, "Replace operation failed. Value(\"" +
                                         value + "\") is not number");
                            return;
                        } catch (JSONException e) {
                            Logger.getInstance().logThrowable(TAG, "Replace operation failed. " +
                                         "Cannot replace \"" + anyKey + "\"", e);
                            return;
                        }

                        modified = true;

                        return;

                    case LONG:
                        Object obj2 = object.opt(anyKey);
                        if (!JsonUtils.isLong(obj2)) {
                            logMessage("Replace operation do not match. \"" +
                                       anyKey + "\" is not long");
                            return;
                        }

                        try {
                            // As with integers, a value that is not a long throws before the
                            // stored value changes.
                            object.put(anyKey, Long.parseLong(value));
                        } catch (NumberFormatException e) {
                            Logger.getInstance().warn(TAG, "Replace operation failed. Value(\"" +
                                         value + "\") is not number");
                            return;
                        } catch (JSONException e) {
                            Logger.getInstance().logThrowable(TAG, "Replace operation failed. " +
                                         "Cannot replace \"" + anyKey + "\"", e);
                            return;
                        }

                        modified = true;

                        return;

                    default:
                        Logger.getInstance().warn(TAG, "Replace operation failed. Invalid type : " +
                            valueType.getValue());
                        return;
                }
            }
        }

        // Not end  -> array type or dictionary type

        if (isArray) {
            // Array Type
            JSONArray targetArray = JsonUtils.getJSONArray(key, object);
            if (null == targetArray) {
                logMessage("Replace operation do not match. Array named \"" +
                           key + "\"  is not dictionary array");
                return;
            }

            // Remove the first value
            copiedKeyList.remove(0);

            // Perform replace operation of inner element for each value
            for (int i = 0; i < targetArray.length(); i++) {
                JSONObject targetDic = JsonUtils.getJSONObjectAt(i, targetArray);
                if (null == targetDic) {
                    Logger.getInstance().warn(TAG, "Replace operation failed. \"" + key +
                        "\" element is not JSONObject");
                    // Stops at the first element that is not an object; elements before it keep
                    // their replacements.
                    return;
                }

                replaceInObject(targetDic, copiedKeyList, valueType, value);
            }

            return;
        }

        // Dictionary type
        JSONObject targetDic = JsonUtils.getJSONObject(anyKey, object);
        if (null == targetDic) {
            logMessage("Replace operation do not match. \"" + anyKey +
                       "\"  is not dictionary");
            return;
        }

        // Remove the first value
        copiedKeyList.remove(0);

        replaceInObject(targetDic, copiedKeyList, valueType, value);
    }



    /**
     * Convert action log contents to character string
     *
     * @return Contents of action log
     */
    public String toJsonString() {
        JSONObject newObject = null;
        // Rebuilds the same wrapper shape the constructor accepts, so the output can be read back
        // into a new instance.
        if (null != errorInfo) {
            // If error log exists, return action log + error log combined
            newObject = new JSONObject();
            // On a JSONException this method returns null, so callers must handle a null result.
            try {
                newObject.put("actionLog", actionLog);
                newObject.put("errorInfo", errorInfo);
            } catch (JSONException e) {
                // return null on failure
                return null;
            }
        } else {
            newObject = actionLog;
        }

        // Without errorInfo this is the log's own serialization, including every edit made so far.
        return newObject.toString();
    }

    /**
     * Obtain action type id
     *
     * @return actionTypeId
     */
    public String getActionTypeId() {

        Integer actionTypeId = JsonUtils.getInteger(
                ActionLogSchema.ActionLogKey.actionTypeId.getKey(), actionLog);
        // An id that is absent or not an integer gives null; otherwise its decimal text is
        // returned, e.g. 12 becomes "12".
        if (null == actionTypeId) {
            Logger.getInstance().error(TAG, "ActionTypeId not found in ActionLog");
            return null;
        }
        return String.valueOf(actionTypeId);

    }

    /**
     * Setter
     *
     * @param isMatched True if matched
     */
    public void setMatched(boolean isMatched) {
      matched = isMatched;
    }

    /**
     * Setter
     *
     * @param level Log level
     */
    public void setLogLevel(LogLevel level) {
      logLevel = level;
    }

    /**
     * Log output
     *
     * @param message Message to output
     */
    public final void logMessage(String message) {
        // Only mismatch messages go through this configurable level; other failures are logged at
        // fixed levels.
        switch (logLevel) {
            case VERBOSE:
                Logger.getInstance().verbose(TAG, message);
                break;

            case DEBUG:
                Logger.getInstance().debug(TAG, message);
                break;

            case INFO:
                Logger.getInstance().info(TAG, message);
                break;

            case WARN:
                Logger.getInstance().warn(TAG, message);
                break;

            case ERROR:
                Logger.getInstance().error(TAG, message);
                break;
        }
    }
}
