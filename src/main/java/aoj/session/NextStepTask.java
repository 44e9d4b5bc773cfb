/*
 * Delayed task that advances an AojDeviceSession one step and starts the resulting action.
 */
package aoj.session;

class NextStepTask implements Runnable {
    final AojDeviceSession owner;

    NextStepTask(AojDeviceSession owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.handleMsgAction(owner.advanceAction());
    }
}
