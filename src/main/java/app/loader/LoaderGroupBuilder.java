/*
 * Collects the shared collaborators of one loader group in one object: config holder, HTTP cache,
 * HTTP stack factory, certificate cache, task tracker and executor. Tasks and factories read them
 * through getters. Each setter returns the builder so that LoaderManager can chain the calls in
 * its constructor.
 */
package app.loader;

import java.util.concurrent.ExecutorService;

import common.GroupScoped;
import http.HttpStackFactory;
import impl.CertificateCache;
import okhttp3.Cache;

public class LoaderGroupBuilder implements GroupScoped {

    /**
     * Created once per group; LoaderManager passes this object to the TaskTracker it creates.
     */
    public final Object lock = new Object();
    public final String groupName;
    public ConfigHolder configHolder;
    /**
     * Stays null until LoaderManager.initHttpCache first runs; deleteCacheData handles that null
     * case.
     */
    public Cache httpCache;
    public HttpStackFactory httpStackFactory;
    public CertificateCache certificateCache;
    public TaskTracker taskTracker;
    public ExecutorService executor;

    public LoaderGroupBuilder(String groupName) {
        this.groupName = groupName;
    }

    public LoaderGroupBuilder setConfigHolder(ConfigHolder json) {
        this.configHolder = json;
        return this;
    }

    public LoaderGroupBuilder setHttpCache(Cache cache) {
        this.httpCache = cache;
        return this;
    }

    public LoaderGroupBuilder setHttpStackFactory(HttpStackFactory factory) {
        this.httpStackFactory = factory;
        return this;
    }

    public LoaderGroupBuilder setTaskTracker(TaskTracker taskTracker) {
        this.taskTracker = taskTracker;
        return this;
    }

    public LoaderGroupBuilder setCertificateCache(CertificateCache cache) {
        this.certificateCache = cache;
        return this;
    }

    public LoaderGroupBuilder setExecutor(ExecutorService executor) {
        this.executor = executor;
        return this;
    }

    public CertificateCache getCertificateCache() {
        return certificateCache;
    }

    public ConfigHolder getConfig() {
        return this.configHolder;
    }

    public Cache getHttpCache() {
        return this.httpCache;
    }

    public HttpStackFactory getHttpStackFactory() {
        return httpStackFactory;
    }

    public Object getLock(){
        return lock;
    }

    public TaskTracker getTaskTracker() {
        return taskTracker;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }
}
