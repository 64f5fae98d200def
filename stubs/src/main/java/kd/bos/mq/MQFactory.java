// Stand-in for the host platform's class: the message queue; a published message is delivered at
// once, on the publishing thread, to the consumer the settings' "mqConsumers" section registers for
// the queue (one consumer object per queue). A message no consumer takes is dropped.
package kd.bos.mq;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.HostSettings;

public class MQFactory {
    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("The publisher of " + queue + " is closed");
                }
                deliver(queue, message);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private MessageConsumer consumer(String queue) {
        String className = HostSettings.getClassName("mqConsumers", queue);
        return className == null ? null : consumers.computeIfAbsent(queue, q -> TypesContainer.createInstance(className));
    }

    private void deliver(String queue, Object message) {
        MessageConsumer consumer = consumer(queue);
        if (consumer != null) {
            String messageId = UUID.randomUUID().toString();
            try {
                consumer.onMessage(message, messageId, false, id -> { });
            } catch (RuntimeException e) {
                LOG.error("The consumer of " + queue + " failed", e);
            }
        }
    }
}
