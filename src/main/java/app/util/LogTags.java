package app.util;

/**
 * 태그별 로깅 레벨 제어를 위한 래퍼.
 * 로깅 모드도 변경할 수 있습니다.
 */
public abstract class LogTags {
    /**
     * 특정 태그의 로깅 레벨을 설정합니다.
     * @param tag 태그 이름 (최대 127자)
     * @param level 로깅 레벨
     */
    public static void setTagLevel(String tag, int level) {
        // Every setter and reset truncates first, so tags that share their first 127 characters
        // address the same setting.
        String trimmedTag = truncateTag(tag);

        TagLogSettings.setLevel(trimmedTag, level);
    }

    /**
     * 특정 태그의 설정을 재설정합니다.
     * @param tag 태그 이름 (최대 127자)
     */
    public static void resetTag(String tag) {
        String trimmedTag = truncateTag(tag);

        TagLogger.reset(trimmedTag);
    }

    /**
     * 특정 태그의 로깅 모드를 설정합니다.
     * @param tag 태그 이름 (최대 127자)
     * @param mode 로깅 모드
     */
    public static void setTagMode(String tag, int mode) {
        String trimmedTag = truncateTag(tag);

        TagLogSettings.setMode(trimmedTag, mode);
    }

    /**
     * 모든 태그를 기본 설정으로 재설정합니다.
     */
    public static void resetAll() {
        TagLogger.resetAll();
    }

    /**
     * 로깅이 활성화되어 있는지 확인합니다.
     */
    public static boolean isLoggingEnabled() {
        return TagLogSettings.isEnabled();
    }

    /**
     * 태그를 최대 길이(127자)에 맞게 잘라냅니다.
     * 태그가 127자를 초과하면 127자로 잘라냅니다.
     * 
     * @param tag 원본 태그 문자열
     * @return 잘려진 태그 문자열
     */
    public static String truncateTag(String tag) {
        // A null tag throws NullPointerException. Length counts UTF-16 units, so a 130-unit tag
        // becomes its first 127 and a surrogate pair can be split at the cut.
        if (tag.length() <= 127) {
            return tag;
        }
        return tag.substring(0, 127);
    }
}
