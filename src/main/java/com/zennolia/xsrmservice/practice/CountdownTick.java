/*
 * Carries out one countdown second on the UI thread: decrements the screen's countdownSeconds and
 * relabels the next-exercise button with what remains. At zero it cancels the timer, closes the
 * dialog and selects the following phrase.
 */
package com.zennolia.xsrmservice.practice;

class CountdownTick implements Runnable {
    final CountdownTask task;

    CountdownTick(CountdownTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        PracticeScreen3 server = task.server;
        --server.countdownSeconds;
        // Starting from 3, the third tick reaches 0, about three seconds after the dialog opened.
        if (server.countdownSeconds == 0) {
            PracticeScreen3.cancelCountdown(server);
            task.ad.dismiss();
            task.server.selectPhrase(task.server.currentIndex + 1);
        } else {
            task.btnExit.setText("下一练习(" + task.server.countdownSeconds + ")");
        }
    }
}
