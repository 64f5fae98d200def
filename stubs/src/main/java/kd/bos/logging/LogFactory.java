// Stand-in for the host platform's class: creates loggers that write through log4j.
package kd.bos.logging;

import org.apache.log4j.Logger;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void debug(String message) {
                logger.debug(message);
            }

            @Override
            public void warn(String message) {
                logger.warn(message);
            }

            @Override
            public void warn(Throwable error) {
                logger.warn(error.getMessage(), error);
            }

            @Override
            public void info(LogTags tag, String message) {
                logger.info("[" + tag + "] " + message);
            }

            @Override
            public void warn(LogTags tag, String message) {
                logger.warn("[" + tag + "] " + message);
            }

            @Override
            public void error(LogTags tag, String message) {
                logger.error("[" + tag + "] " + message);
            }

            @Override
            public void error(LogTags tag, Throwable error) {
                logger.error("[" + tag + "] " + error.getMessage(), error);
            }

            @Override
            public void error(String message) {
                logger.error(message);
            }

            @Override
            public void error(Throwable error) {
                logger.error(error.getMessage(), error);
            }

            @Override
            public void error(String message, Throwable error) {
                logger.error(message, error);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isDebugEnabled();
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isInfoEnabled();
            }
        };
    }
}
