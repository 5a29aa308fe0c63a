package com.zennolia.xsrmservice.doodle;

/**
 * 笔迹数据管理
 */
public abstract class DoodleManager {

    private static DoodleManager instance;

    /**
     * Detaching and clearing run later on the main thread, not during this call.
     */
    public static void release(){
        if(null != instance){
            MainThreadPoster main = MainThreadHandler.InstanceHolder.INSTANCE;
            Runnable r = new Runnable(){
                @Override
                public void run(){
                    instance.detachListener();
                    instance = null;
                }
            };
            ((MainThreadHandler) main).post(r);
        }
    }

    /**
     * The listener is used only when the instance is first created. Later calls return the
     * existing manager and ignore their argument.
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
