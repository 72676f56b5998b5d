/*
 * Runs runTask on a new thread and sends any throwable it raises, errors included, to onFailure on
 * that same thread.
 */
package com.mob.analysdk.network;

public abstract class TaskThread extends Thread {
    public TaskThread(String name){
        super(name);
    }


    @Override
    public final void run() {
        try {
            runTask();
        } catch (Throwable t) {
            onFailure(t);
        }
    }

    protected abstract void runTask() ;

    protected abstract void onFailure(Throwable t);
}
