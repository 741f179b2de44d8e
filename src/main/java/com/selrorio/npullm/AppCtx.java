/*
 * Keeps the application Context from the first init call for code that lacks one; get returns null
 * before init.
 */
package com.selrorio.npullm;

import android.content.Context;

/**
 * 保存应用 Context，供拿不到 Context 的代码取用。
 * 只在首次 init 时记录。
 */
final class AppCtx {

    private static Context app;

    static void init(Context ctx) {
        if (app == null) {
            app = ctx.getApplicationContext();
        }
    }

    static Context get() {
        return app;
    }

    private AppCtx() {
    }
}
