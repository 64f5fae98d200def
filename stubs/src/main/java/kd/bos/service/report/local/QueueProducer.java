// Stand-in for the host platform's class: queues report parts for the report service; the
// stand-in host has no report service, so the parts are dropped.
package kd.bos.service.report.local;

import kd.bos.entity.report.ReportCotent;

public class QueueProducer {
    private QueueProducer() {
    }

    public static void produce(ReportCotent reportCotent) {
    }
}
