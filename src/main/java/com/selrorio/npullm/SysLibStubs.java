package com.selrorio.npullm;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * 系统 .so 文件名 stub 层：在 linkDir 下为指定库名建软链，指向 baseDir 下的同名文件。
 */
final class SysLibStubs {
    private SysLibStubs() {}

    /**
     * 为 names 在 linkDir 下建 stub 链到 baseDir/<name>。
     * @return 成功建立的条数；baseDir 下不可读的跳过（不建死链）。
     */
    static int ensure(File linkDir, String[] names, String baseDir) {
        return ensure(linkDir, names, baseDir, null);
    }

    /**
     * 同 ensure，额外把每个 stub 的结果行（"[syslib-stub] 名 -> 目标路径" /
     * "[syslib-stub] 名 symlink 失败: ..."）逐条写进 log（log 可为 null）。
     */
    static int ensure(File linkDir, String[] names, String baseDir, List<String> log) {
        int n = 0;
        for (String name : names) {
            File target = new File(baseDir, name);
            // An unreadable target is skipped rather than linked, so no dangling link is made and
            // it is not counted.
            if (!target.canRead()) {
                String m = "[syslib-stub] 跳过 " + name + "（" + baseDir + " 下不存在，不建死链；维持原库解析路径）";
                System.err.println(m);
                if (log != null) log.add(m);
                continue;
            }
            try {
                linkDir.mkdirs();
                File link = new File(linkDir, name);
                // Clears any earlier link or file first, because createSymbolicLink fails when the
                // path already exists.
                link.delete();
                Files.createSymbolicLink(link.toPath(), target.toPath());
                String m = "[syslib-stub] " + name + " -> " + target.getPath();
                System.err.println(m);
                if (log != null) log.add(m);
                n++;
            } catch (Throwable t) {
                String m = "[syslib-stub] " + name + " symlink 失败（该库维持原解析路径）: " + t;
                System.err.println(m);
                if (log != null) log.add(m);
            }
        }
        return n;
    }
}
