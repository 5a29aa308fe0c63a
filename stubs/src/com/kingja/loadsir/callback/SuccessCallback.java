// Stand-in for com.kingja.loadsir's SuccessCallback (LoadSir is not served here).
package com.kingja.loadsir.callback;

/** The state that shows the loaded view itself. */
public class SuccessCallback extends Callback {
    @Override
    protected int onCreateView() {
        return 0;
    }
}
