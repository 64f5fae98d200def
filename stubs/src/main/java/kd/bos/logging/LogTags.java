// Stand-in for the host platform's class: a tag that classifies a log line; the stand-in logger
// writes it in front of the message.
package kd.bos.logging;

public class LogTags {
    private final String name;

    public LogTags(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
