// Stand-in for the host platform's interface: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void debug(String message);

    void warn(String message);

    void warn(Throwable error);

    void info(LogTags tag, String message);

    void warn(LogTags tag, String message);

    void error(LogTags tag, String message);

    void error(LogTags tag, Throwable error);

    void error(String message);

    void error(Throwable error);

    void error(String message, Throwable error);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
