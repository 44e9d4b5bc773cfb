/*
 * Runnable that makes its connection handle the action returned by advanceAction.
 */
package ble.glucose.sync;

class ActionRunnable implements Runnable {
	
    final GlucoseConnection owner;

    ActionRunnable(GlucoseConnection connection)
    {
        owner = connection;
    }

    @Override
    public void run()
    {
        owner.handleAction(owner.advanceAction());
    }
}
