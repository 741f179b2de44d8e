package com.selrorio.npullm;

/**
 * Runnable holding one MainActivity and fifteen more values; run() passes all of them unchanged to
 * the static startServerBlocking helper.
 */
public final class LlamaStartTask implements Runnable {
    public final MainActivity act;
    public final String model;
    public final String mmproj;
    public final String apiKey;
    public final boolean jinja;
    public final boolean noMmap;
    public final String chatTemplate;
    public final String cacheType;
    public final String extraArgs;
    public final int ctxSize;
    public final int threads;
    public final String host;
    public final int port;
    public final boolean flashAttn;
    public final int gpuLayers;
    public final int batchSize;

    /**
     * Constructor parameter order follows startServer's parameters, not the order the fields are
     * declared in.
     */
    public LlamaStartTask(MainActivity act, String model, String extraArgs, int ctxSize, int threads, String host, int port, boolean flashAttn, int gpuLayers, int batchSize, String mmproj, String apiKey, boolean jinja, boolean noMmap, String chatTemplate, String cacheType) {
        this.act = act;
        this.model = model;
        this.extraArgs = extraArgs;
        this.ctxSize = ctxSize;
        this.threads = threads;
        this.host = host;
        this.port = port;
        this.flashAttn = flashAttn;
        this.gpuLayers = gpuLayers;
        this.batchSize = batchSize;
        this.mmproj = mmproj;
        this.apiKey = apiKey;
        this.jinja = jinja;
        this.noMmap = noMmap;
        this.chatTemplate = chatTemplate;
        this.cacheType = cacheType;
    }

    /**
     * Argument order must match the helper's parameters exactly; neighbouring values share types,
     * so a swap would still compile.
     */
    public final void run() {
        MainActivity.Bridge.startServerBlocking(this.act, this.model, this.extraArgs, this.ctxSize, this.threads, this.host, this.port, this.flashAttn, this.gpuLayers, this.batchSize, this.mmproj, this.apiKey, this.jinja, this.noMmap, this.chatTemplate, this.cacheType);
    }
}
