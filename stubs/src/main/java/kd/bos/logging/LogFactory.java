/*
 * Stand-in for the host platform's API (not the platform): loggers that write to stderr. "{}" in
 * a message takes the next argument; a trailing Throwable is printed with its stack.
 */
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public boolean isInfoEnabled() {
                // Always true in this stub, whatever level is configured; the platform's logger
                // answers by the level set for it.
                return true;
            }

            @Override
            public void debug(String message, Object... args) {
                write("DEBUG", message, args);
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void warn(Throwable e) {
                write("WARN", String.valueOf(e), new Object[]{e});
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), new Object[]{e});
            }

            private void write(String level, String message, Object[] args) {
                StringBuilder text = new StringBuilder(level).append(' ').append(type.getSimpleName()).append(": ");
                int from = 0;
                int next = 0;
                int at;
                while ((at = message.indexOf("{}", from)) >= 0 && next < args.length) {
                    text.append(message, from, at).append(args[next++]);
                    from = at + 2;
                }
                System.err.println(text.append(message.substring(from)));
                if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace();
                }
            }
        };
    }
}
