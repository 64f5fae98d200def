// Stand-in for the host platform's enum: when a job runs; REALTIME: at once.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
