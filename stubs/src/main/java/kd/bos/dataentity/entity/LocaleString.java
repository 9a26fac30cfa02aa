// Stand-in for the platform class kd.bos.dataentity.entity.LocaleString: a text in the current language only.
package kd.bos.dataentity.entity;

/**
 * Holds a single text, while the platform's LocaleString keeps one value per language and
 * getLocaleValue picks the current language's value.
 */
public class LocaleString {

    private final String localeValue;

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
