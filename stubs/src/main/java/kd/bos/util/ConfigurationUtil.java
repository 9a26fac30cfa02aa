// Stand-in for the platform class kd.bos.util.ConfigurationUtil: observers get the system property (or default) at once.
package kd.bos.util;

import java.util.function.Consumer;
import java.util.function.Function;

public class ConfigurationUtil {

    public static void observeString(String key, String defaultValue, Consumer<String> observer) {
        observe(key, defaultValue, s -> s, observer);
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> observer) {
        observe(key, defaultValue, Boolean::valueOf, observer);
    }

    public static void observeLong(String key, long defaultValue, Consumer<Long> observer) {
        observe(key, defaultValue, Long::valueOf, observer);
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> observer) {
        observe(key, defaultValue, Integer::valueOf, observer);
    }

    private static <T> void observe(String key, T defaultValue, Function<String, T> parser, Consumer<T> observer) {
        String value = System.getProperty(key);
        observer.accept(value == null ? defaultValue : parser.apply(value.trim()));
    }
}
