/*
 * Stand-in for the host platform's API (not the platform): a logger.
 */
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(Throwable e);

    void error(String message, Object... args);

    void error(Throwable e);
}
