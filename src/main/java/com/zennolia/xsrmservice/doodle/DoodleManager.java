/*
 * Process-wide holder of one stroke manager; getInstance creates a DoodleManagerImpl on first use,
 * and release drops it at once while its listener is detached later on the main thread.
 */
package com.zennolia.xsrmservice.doodle;

/**
 * 笔迹数据管理
 */
public abstract class DoodleManager {

    private static DoodleManager instance;

    /**
     * Clearing happens during this call; detaching runs later on the main thread.
     */
    public static void release(){
        if(null != instance){
            // Kept in a local so the posted runnable still reaches the old instance after the
            // static field is cleared.
            final DoodleManager old = instance;
            instance = null;
            // Cast below is needed because MainThreadPoster declares no methods.
            MainThreadPoster main = MainThreadHandler.InstanceHolder.INSTANCE;
            Runnable r = new Runnable(){
                @Override
                public void run(){
                    old.detachListener();
                }
            };
            ((MainThreadHandler) main).post(r);
        }
    }

    /**
     * The listener is used only when no instance exists; a second call with another listener
     * returns the first instance, still bound to the first listener.
     */
    public static DoodleManager getInstance(StrokeListener listener){
        if(null == instance){
            instance = new DoodleManagerImpl(listener); //实例化管理类，可设置笔记监听回调
        }
        return instance;
    }

    public abstract void submit(DoodleStroke arg1);

    protected abstract void detachListener();
}
