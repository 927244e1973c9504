/*
 * Wraps another SLF4J logger and filters by level. The isXEnabled checks gate debug and trace on a
 * flag that is read once at class load. LegacyAbstractLogger routes each enabled call to
 * handleNormalizedLoggingCall, which formats the message and forwards it at the same level.
 */
package melrinor.seamless.logging;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logger decorator for production: debug and trace are dropped unless the JVM is started with
 * -Dseamless.debug=true; info, warn and error go to the delegate.
 */
public class SeamlessProductionLogger extends LegacyAbstractLogger {
    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final boolean DEBUG = Boolean.getBoolean("seamless.debug");

    private final Logger delegate;

    public SeamlessProductionLogger(Logger delegate) {
        this.delegate = delegate;
        // Reuses the delegate's name, so output shows the same logger name as the wrapped one.
        this.name = delegate.getName();
    }

    @Override
    public boolean isTraceEnabled() {
        return DEBUG && delegate.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return DEBUG && delegate.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return delegate.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return delegate.isErrorEnabled();
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        // Names this class as the logging front end, so caller-location lookup skips past it.
        return SeamlessProductionLogger.class.getName();
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] args, Throwable t) {
        // The placeholders are filled here, so ("{} ms", [42]) becomes "42 ms". The delegate then
        // gets finished text, with the throwable passed separately.
        String text = MessageFormatter.basicArrayFormat(msg, args);
        switch (level) {
            case TRACE -> delegate.trace(marker, text, t);
            case DEBUG -> delegate.debug(marker, text, t);
            case INFO -> delegate.info(marker, text, t);
            case WARN -> delegate.warn(marker, text, t);
            case ERROR -> delegate.error(marker, text, t);
        }
    }
}
