// Stand-in for the host platform's interface: the consumer of a message queue.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);

    /** The database route the consumer works on, if it names one. */
    default String getRouteKey() {
        return null;
    }
}
