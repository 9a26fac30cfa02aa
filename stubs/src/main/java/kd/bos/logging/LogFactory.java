// Stand-in for the platform class kd.bos.logging.LogFactory: logs through slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return new Log() {
            @Override
            public boolean isInfoEnabled() {
                return logger.isInfoEnabled();
            }

            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                logger.error(msg, t);
            }
        };
    }
}
