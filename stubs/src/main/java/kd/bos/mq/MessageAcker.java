// Stand-in for the host platform's interface: a consumer confirms a message with it.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
