// Stand-in for the platform annotation kd.sdk.annotation.ScriptDeprecated.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ScriptDeprecated {
}
