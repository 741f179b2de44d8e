package com.selrorio.npullm;

/**
 * 日志环形缓冲：只保留最近 capacity 个字符，供页面日志区读取。
 */
final class LogRingBuffer {

    private final char[] buf;
    private int start = 0;
    private int len = 0;

    LogRingBuffer(int capacity) {
        buf = new char[capacity];
    }

    /** 追加 src 的前 n 个字符；超出容量时丢掉最旧的。 */
    synchronized void append(char[] src, int n) {
        int from = Math.max(0, n - buf.length);
        for (int i = from; i < n; i++) {
            buf[(start + len) % buf.length] = src[i];
            if (len < buf.length) len++;
            else start = (start + 1) % buf.length;
        }
    }

    void append(String s) {
        append(s.toCharArray(), s.length());
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(buf[(start + i) % buf.length]);
        return sb.toString();
    }
}
