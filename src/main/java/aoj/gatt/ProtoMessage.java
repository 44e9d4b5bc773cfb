/*
 * Wraps one ProtoAction as a mutable message; the constructor goes through setAction, and toString
 * prints the action under an IProtoMessage label.
 */
package aoj.gatt;

/**
 * 协议消息
 */
public class ProtoMessage {
    /**
     * 消息编码
     */
    private ProtoAction action;

    public ProtoMessage(ProtoAction action) {
        setAction(action);
    }

    public ProtoAction getAction() {
        return action;
    }

    public void setAction(ProtoAction action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "IProtoMessage [action=" + action + "]";
    }

}
