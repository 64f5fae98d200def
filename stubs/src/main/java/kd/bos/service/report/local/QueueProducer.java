// Stand-in for the host platform's class: queues report parts for the report service; the
// stand-in keeps them in memory.
package kd.bos.service.report.local;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.entity.report.ReportCotent;

public class QueueProducer {
    private static final List<ReportCotent> QUEUE = new CopyOnWriteArrayList<>();

    private QueueProducer() {
    }

    public static void produce(ReportCotent reportCotent) {
        if (reportCotent != null) {
            QUEUE.add(reportCotent);
        }
    }
}
