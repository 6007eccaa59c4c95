package jdev;

/**
 * 网络请求后台线程任务。在独立线程中执行 {@link NetworkSession#send(String, String)} 调用。
 *
 * <p>执行流程：
 * <ol>
 *   <li>更新状态文本为"申请发送"</li>
 *   <li>调用 {@link NetworkSession#send(String, String)} 发送请求</li>
 *   <li>返回码为 4 时设置 success 标志</li>
 *   <li>更新状态文本为"成功/失败"</li>
 *   <li>置 busy=false 通知外部线程</li>
 * </ol></p>
 */
final class RequestTask implements Runnable {
    /** 所属的消息画布引用，用于回传结果。 */
    private MessageCanvas owner;

    /**
     * 构造函数。
     * @param owner 消息画布实例
     */
    RequestTask(MessageCanvas owner) {
        this.owner = owner;
    }

    /** 执行网络请求并通知结果。 */
    public final void run() {
        try {
            owner.accept("==申请发送==");
            // This runs on its own thread; sendRequest in MessageCanvas polls busy until this
            // finishes.
            int result = owner.session.send(owner.account, owner.password);
            // Only result code 4 counts as success.
            owner.success = (result == 4);
            owner.accept(new StringBuffer()
                .append("==操作").append(owner.success ? "成功" : "失败")
                .append("==").toString());
            // This is the last step of the try block, so an exception before it leaves busy set.
            owner.busy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
