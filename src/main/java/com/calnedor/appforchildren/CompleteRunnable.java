/*
 * Passes the arrival listener's view, group and wagon to moveWagonIn when the handler runs it.
 */
package com.calnedor.appforchildren;

class CompleteRunnable implements Runnable {
    final TrainArrivalListener listener;

    CompleteRunnable(TrainArrivalListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.moveWagonIn(listener.wagonView, listener.group, listener.wagon);
    }
}
