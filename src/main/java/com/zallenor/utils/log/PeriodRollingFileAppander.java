package com.zallenor.utils.log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j file appender that starts a new file every period minutes. Each file is named
 * name + the period's start in datePattern + suffix, in the directory (made when missing), e.g.
 * "list.20240131-0930.plg".
 */
public class PeriodRollingFileAppander extends FileAppender {

    private final String directory;
    private final SimpleDateFormat dateFormat;
    private final String name;
    private final String suffix;
    private final long periodMillis;
    private long nextRollover;

    public PeriodRollingFileAppander(String directory, String datePattern, String name,
            String suffix, long period) {
        this.directory = directory;
        this.dateFormat = new SimpleDateFormat(datePattern);
        this.name = name;
        this.suffix = suffix;
        this.periodMillis = Math.max(1, period) * 60000L;
    }

    // opens the period's file before the writer checks that one is open
    @Override
    public void append(LoggingEvent event) {
        long now = event.getTimeStamp();
        if (now >= nextRollover) {
            long start = now - now % periodMillis;
            nextRollover = start + periodMillis;
            String file = new File(directory, name + dateFormat.format(new Date(start)) + suffix)
                    .getPath();
            try {
                setFile(file, true, bufferedIO, bufferSize);
            } catch (IOException e) {
                errorHandler.error("cannot open " + file, e, 0);
                return;
            }
        }
        super.append(event);
    }
}
