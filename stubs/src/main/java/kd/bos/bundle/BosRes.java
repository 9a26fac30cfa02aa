// Stand-in for the platform class kd.bos.bundle.BosRes: returns the given text.
package kd.bos.bundle;

import java.text.MessageFormat;

public class BosRes {

    public static String get(String project, String key, String text) {
        // The project and key are ignored and the given text always comes back unchanged, while
        // the platform looks the key up in the project's resources for the current language.
        return text;
    }

    public static String get(String project, String key, String text, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
