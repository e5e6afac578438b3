package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.TransactionStepObject.TransactionStepObjectMessage;

import java.util.Date;

/**
 * A WebSocket message with the send time of an outbound message or the receive time of an
 * inbound one (-1 where the direction has none).
 */
public class TransactionStepObjectMessageImpl extends WebSocketMessageImpl implements TransactionStepObjectMessage {

    /**
     * Value as the caller gives it; -1 stands for an inbound message, which has no send time.
     */
    private final long sendTime;
    private final long receiveTime;

    /**
     * Neither time is checked against the direction.
     */
    public TransactionStepObjectMessageImpl(Type type, Direction direction, Date atDateTime, int contentSize,
            long sendTime, long receiveTime) {
        super(type, direction, atDateTime, contentSize);
        this.sendTime = sendTime;
        this.receiveTime = receiveTime;
    }

    @Override
    public long getSendTime() {
        return sendTime;
    }

    @Override
    public long getReceiveTime() {
        return receiveTime;
    }
}
