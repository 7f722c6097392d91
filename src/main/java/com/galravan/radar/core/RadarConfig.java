/*
 * Holds the settings Radar.with() reads: app identity and version data, the kits to start, log and
 * page-name hooks, and three switches. Builder collects them through chained setters, and build()
 * copies each builder field into a new RadarConfig. Fields stay public, and userId can change
 * later through setUserId, which Radar.setUserId uses.
 */
package com.galravan.radar.core;

import radar.sdk.internal.base.LogImpl;
import radar.sdk.internal.base.PageNameProvider;

import android.content.Context;

public class RadarConfig {
    public Context context;
    public String appId;
    /**
     * 业务侧维护的用户Id,为null表示不填写
     */
    public String userId;
    public String channel;
    public long appVersionCode;
    public String appVersionName;
    
    /**
     * Radar.with() refuses to initialize when this is null; null entries inside are skipped at
     * start.
     */
    public Kit[] kits;
    public PageNameProvider pageNameProvider;
    /**
     * Radar.with() installs this into LogUtil before any check, including when it is null.
     */
    public LogImpl logImpl;

    public boolean forceTurnOn;
    /**
     * Passed to LogUtil.setDebugEnabled in with(); that setting also gates the path dump in
     * RadarPagePathKit.getAllPaths.
     */
    public boolean printDebugLog;
    /**
     * Radar.init() enables the leak list and detail activities when true and disables them when
     * false.
     */
    public boolean analyzeLeakForeground;
    
    public static final class Builder {
        public Context context;
        public String appId;
        /**
         * 业务侧维护的用户Id,为null表示不填写
         */
        public String userId;
        public String channel;
        /**
         * Stays -1 when appVersionCode() is never called, unlike the other numbers and switches,
         * which default to 0 and false.
         */
        public long appVersionCode = -1L;
        public String appVersionName;
        
        public Kit[] kits;
        public PageNameProvider pageNameProvider;
        public LogImpl logImpl;

        public boolean forceTurnOn;
        public boolean printDebugLog;
        public boolean analyzeLeakForeground;
        
        /**
         * Keeps the application context rather than the one passed in, so an Activity given here
         * is not retained; a null context throws NullPointerException.
         */
        public Builder(Context context, String appId) {
            this.context = context.getApplicationContext();
            this.appId = appId;
        }
        /**
         * @param userId 业务侧可以提供一个用户Id,为null表示不填写
         */
        public Builder userId(String userId){
            this.userId = userId;
            return this;
        }
        
        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }
        
        public Builder appVersionCode(long appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }
        
        public Builder appVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }
        
        /**
         * Called with no arguments it stores an empty array, which passes Radar's null check and
         * starts nothing.
         */
        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }
        
        public Builder pageNameProvider(PageNameProvider pageNameProvider) {
            this.pageNameProvider = pageNameProvider;
            return this;
        }
        
        public Builder logImpl(LogImpl logImpl) {
            this.logImpl = logImpl;
            return this;
        }

        public Builder forceTurnOn(boolean forceTurnOn) {
            this.forceTurnOn = forceTurnOn;
            return this;
        }
        
        public Builder printDebugLog(boolean printDebugLog) {
            this.printDebugLog = printDebugLog;
            return this;
        }
        
        public Builder analyzeLeakForeground(boolean analyzeLeakForeground) {
            this.analyzeLeakForeground = analyzeLeakForeground;
            return this;
        }
        
        /**
         * Each call makes a new config, but configs built from one builder share the same kits
         * array reference.
         */
        public RadarConfig build() {
            return new RadarConfig(this);
        }

    }
    
    private RadarConfig(Builder builder) {
        this.context = builder.context;
        this.appId = builder.appId;
        this.userId = builder.userId;
        
        this.channel = builder.channel;
        this.appVersionCode = builder.appVersionCode;
        this.appVersionName = builder.appVersionName;
        
        this.kits = builder.kits;
        
        this.pageNameProvider = builder.pageNameProvider;
        this.logImpl = builder.logImpl;
        this.forceTurnOn = builder.forceTurnOn;
        this.printDebugLog = builder.printDebugLog;
        this.analyzeLeakForeground = builder.analyzeLeakForeground;
    }
    
    public Context getContext() {
        return context;
    }
    
    public String getAppId() {
        return appId;
    }

    public String getUserId() {
        return userId;
    }
    
    public String getChannel() {
        return channel;
    }
    
    public long getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }
    
    public Kit[] getKits() {
        return kits;
    }
    
    public PageNameProvider getPageNameProvider() {
        return pageNameProvider;
    }
    
    public LogImpl getLogImpl() {
        return logImpl;
    }
    
    public boolean isForceTurnOn() {
        return forceTurnOn;
    }
    
    public boolean isPrintDebugLog() {
        return printDebugLog;
    }
    
    public boolean isAnalyzeLeakForeground() {
        return analyzeLeakForeground;
    }

    /**
     * Radar.setUserId calls this after turning blank ids into "unknown"; a direct call stores the
     * value as given, null included.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
