package com.selrorio.npullm;

/**
 * Runnable holding one MainActivity and fifteen more values; run() passes all of them unchanged to
 * the static startServer helper.
 */
public final /* synthetic */ class MainActivity$Bridge$$ExternalSyntheticLambda15 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ boolean f$12;
    public final /* synthetic */ boolean f$13;
    public final /* synthetic */ String f$14;
    public final /* synthetic */ String f$15;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ boolean f$7;
    public final /* synthetic */ int f$8;
    public final /* synthetic */ int f$9;

    /**
     * Constructor parameter order follows the f$0..f$15 numbering, not the order the fields are
     * declared in.
     */
    public /* synthetic */ MainActivity$Bridge$$ExternalSyntheticLambda15(MainActivity mainActivity, String str, String str2, int i, int i2, String str3, int i3, boolean z, int i4, int i5, String str4, String str5, boolean z2, boolean z3, String str6, String str7) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = i;
        this.f$4 = i2;
        this.f$5 = str3;
        this.f$6 = i3;
        this.f$7 = z;
        this.f$8 = i4;
        this.f$9 = i5;
        this.f$10 = str4;
        this.f$11 = str5;
        this.f$12 = z2;
        this.f$13 = z3;
        this.f$14 = str6;
        this.f$15 = str7;
    }

    /**
     * Argument order must match the helper's parameters exactly; neighbouring values share types,
     * so a swap would still compile.
     */
    public final void run() {
        MainActivity.Bridge._lambda$startServer$1(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15);
    }
}
