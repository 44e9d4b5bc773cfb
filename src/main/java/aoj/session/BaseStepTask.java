package aoj.session;

import aoj.gatt.AojGattHandler;

/**
 * The cast requires owner to be an AojDeviceSession, otherwise run throws ClassCastException.
 */
class BaseStepTask implements Runnable {
    final AojGattHandler owner;

    BaseStepTask(AojGattHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ((AojDeviceSession)this.owner).handleMsgAction(this.owner.advanceAction());
    }
}
