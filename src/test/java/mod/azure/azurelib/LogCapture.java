/*
 * Test helper: collects what AzPoseDebug logs, through a Log4j appender on its logger, so tests
 * read the diagnostics as a user's log would show them.
 */
package mod.azure.azurelib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

public final class LogCapture extends AbstractAppender implements AutoCloseable {

    private final Logger logger = (Logger) LogManager.getLogger("AzureLib/PoseDebug");
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public LogCapture() {
        super("capture", null, null, true, Property.EMPTY_ARRAY);
        start();
        logger.addAppender(this);
        logger.setAdditive(false);
        logger.setLevel(Level.INFO);
    }

    @Override
    public void append(LogEvent event) {
        lines.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
    }

    /** How many lines contain {@code part}. */
    public long count(String part) {
        return lines.stream().filter(line -> line.contains(part)).count();
    }

    @Override
    public void close() {
        logger.removeAppender(this);
    }
}
