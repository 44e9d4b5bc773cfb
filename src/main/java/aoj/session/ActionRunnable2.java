package aoj.session;

//action runnable
class ActionRunnable2 implements Runnable {
    final TempGattLink owner;

    ActionRunnable2(TempGattLink content) {
        owner = content;
    }

    @Override
    public void run() {
        owner.handleAction(owner.advanceAction());
    }

}
