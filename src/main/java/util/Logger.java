/*
 * Writes timestamped, levelled lines to standard output and to log/<name>.log, opened for append
 * with auto-flush; every getLogger call opens a fresh writer, so two loggers with one name each
 * hold their own.
 */
package util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志: 每行带时间和级别, 打印到标准输出并追加到 log/<name>.log
 */
public class Logger {
    /**
     * SimpleDateFormat is not thread-safe; the synchronized write is what lets threads share one
     * logger.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final PrintWriter out;

    private Logger(String name) {
        new File("log").mkdirs();
        try {
            out = new PrintWriter(new FileWriter("log/" + name + ".log", true), true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void info(String msg) {
        write("INFO", msg);
    }

    public void error(String msg) {
        write("ERROR", msg);
    }

    private synchronized void write(String level, String msg) {
        String line = sdf.format(new Date()) + " " + level + " " + msg;
        System.out.println(line);
        out.println(line);
    }

    /**
     * After close, lines still reach standard output but no longer the file.
     */
    public synchronized void close() {
        out.close();
    }
}
