/*
 * Hands the owner link's next action, taken from advanceAction, to its handleAction.
 */
package aoj.session;

//action runnable
class ActionRunnable implements Runnable {
    final TempGattLink owner;

    ActionRunnable(TempGattLink link) {
        owner = link;
    }

    @Override
    public void run() {
        owner.handleAction(owner.advanceAction());
    }

}
