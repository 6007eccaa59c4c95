package jdev;

/**
 * 平台链接后台线程任务。在独立线程中调用
 * {@code platformRequest(CatMID.url)}，异常被静默忽略。
 */
final class PlatformLinkTask implements Runnable {
    /**
     * 构造函数。
     * @param parent 屏幕工具引用（未使用）
     */
    PlatformLinkTask(ScreenUtil parent) {}

    /**
     * 执行平台链接打开操作。
     *
     * <p>调用 {@code platformRequest(CatMID.url)}；
     * 如果发生异常，静默忽略。</p>
     */
    public final void run() {
        // platformRequest may block, which is why this runs on its own thread. Any exception is
        // dropped and nothing reports failure.
        try {
            CatMID.instance.platformRequest(CatMID.url);
        } catch (Exception e) {}
    }
}
