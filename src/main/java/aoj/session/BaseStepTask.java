package aoj.session;

import aoj.gatt.AojGattHandler;

/**
 * Posted by BpmDeviceManager; the cast requires owner to be one.
 */
class BaseStepTask implements Runnable {
    final AojGattHandler owner;

    BaseStepTask(AojGattHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ((BpmDeviceManager)this.owner).handleMsgAction(this.owner.advanceAction());
    }
}
