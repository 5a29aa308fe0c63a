/*
 * Runnable whose run does nothing, so executing it has no effect.
 */
package com.zennolia.xsrmservice.recording;

class WorkerTask implements Runnable {
    @Override
    public void run() {
    }

}
