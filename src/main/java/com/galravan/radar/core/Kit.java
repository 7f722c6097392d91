/*
 * Base for a tool kit: start() runs a subclass's innerStart() only when shouldOpen() agrees and
 * isRunning is still false, so innerStart runs once per running period, and recordLog hands
 * records to the shared LogManager.
 */
package com.galravan.radar.core;

import radar.sdk.internal.base.LogRecord;
import radar.sdk.internal.base.log.LogManager;
import radar.sdk.internal.base.util.LogUtil;

public abstract class Kit {
    public boolean isRunning = false;
    
    /**
    * 工具套件名
    * */
    public abstract String getName();
    
    public abstract int getVersion();
    
    /**
     * shouldOpen is checked before isRunning, so a kit that declines to open logs that and never
     * sets the flag; start is final so subclasses cannot skip either check.
     */
    public final void start(){
        if (!shouldOpen()) {
            LogUtil.info(getClass().getSimpleName()+" 不开启");
            return;
        }
        LogUtil.debug(getClass().getSimpleName()+" 开启");
        if (isRunning) {
            LogUtil.info(getClass().getSimpleName()+" 已经开启，不要重复开启!!!");
            return;
        }
        isRunning = true;
        innerStart();
    }
    
    /**
     * Only clears the flag; a later start() will call innerStart again.
     */
    public void stop(){
        isRunning = false;
        
    }

    /**
     * 决定app是否开启该工具包
     * */
    public abstract boolean shouldOpen();
    
    
    /**
     * 内部开启工具包
     * */
    public abstract void innerStart();
    public boolean isRunning() {
        return isRunning;
    }
    
    public final void recordLog(LogRecord record) {
        LogManager.getInstance().record(record);
    }
}
