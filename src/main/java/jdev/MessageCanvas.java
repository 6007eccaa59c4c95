/*
 * A modal message canvas that shows wrapped text and sends a repeated account request. request()
 * stores the account, password and round count, switches the display to this canvas and starts
 * run() on its own thread, then polls the shared running flag every 100 ms until run() clears it.
 * keyPressed() leaves one mapped key in the static lastKey buffer, and run() consumes it to
 * scroll, cancel, or confirm. Each confirmed round calls sendRequest(), which starts a RequestTask
 * and waits for it to clear busy. paint() picks its layout from NetworkSession.getState().
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * 消息展示画布（单例模式），用于显示申请说明、请求状态、成功/失败提示等信息。
 *
 * <p>作为模态对话框使用：调用 {@link #request(int, String, String, String, int, int)}
 * 后切换到本画布，在独立线程中处理按键与请求，结束后返回原画面。</p>
 *
 * <p>核心功能：
 * <ul>
 *   <li>显示多行文本消息，支持上下滚动查看完整内容</li>
 *   <li>实现 {@link TextCallback} 接口，接收状态文本更新</li>
 *   <li>按键：-1/-2 滚动、-6 确认发送申请、-7 取消返回</li>
 * </ul></p>
 */
public final class MessageCanvas extends Canvas implements Runnable, TextCallback {
    /** 单例实例。 */
    private static MessageCanvas instance;

    /** 屏幕工具引用，提供文本绘制和面板绘制方法。 */
    private ScreenUtil engine;

    /** 游戏主类引用，用于申请成功后保存。 */
    private Game2 keyMap;

    /**
     * 当前状态文本。
     */
    private String statusText = " ";

    /** 当前申请使用的账号。 */
    public String account = null;
    /** 当前申请使用的密码。 */
    public String password = null;
    /** 请求进行中标志。 */
    public boolean busy = false;
    /** 当前操作是否成功标志。 */
    public boolean success = false;

    /** run() 线程运行中标志。为 false 时 request() 退出等待循环。 */
    private boolean running = false;

    /** 分行后的消息文本数组。 */
    private String[] lines = null;
    /** 当前可见区域行数（= min(消息行数, (屏幕高度 - 30) / 行高)）。 */
    private int visibleLines = 0;
    /** 滚动偏移量（=0 时从顶部开始显示）。 */
    private int scrollOffset = 0;
    /** 确认后发送申请的次数。 */
    private int lineHeight = 0;
    /** 道具奖励索引（-1=不奖励，其他值=奖励的道具索引+1）。 */
    private int rewardIndex = 0;

    /** SaveMenu，用于保存。 */
    private SaveMenu task;
    /** 网络会话。 */
    NetworkSession session = null;

    /** 按键缓冲区：上次按下的按键码（0 表示无）。 */
    private static int lastKey = 0;
    /** 当前处理的按键码。 */
    private static int currentKey = 0;

    /**
     * 构造函数，配置 Canvas 为全屏模式。
     *
     * @param parent 屏幕工具引用
     * @param mid    游戏主类引用
     */
    private MessageCanvas(ScreenUtil parent, Game2 mid) {
        keyMap = mid;
        engine = parent;
        // Full-screen mode makes getHeight() the whole screen, which request() uses to size the
        // visible text area.
        setFullScreenMode(true);
    }

    /**
     * 获取 MessageCanvas 的单例实例。
     * @param parent 屏幕工具引用（仅第一次调用生效）
     * @param mid    游戏主类引用
     * @return 全局唯一的 MessageCanvas 实例
     */
    public static MessageCanvas getInstance(ScreenUtil parent, Game2 mid) {
        // Only the first call constructs the instance, so later parent and mid arguments are
        // ignored.
        if (instance == null) {
            instance = new MessageCanvas(parent, mid);
        }
        return instance;
    }

    /**
     * 显示说明并处理申请的完整流程。
     *
     * <p>该方法作为模态调用：使用 {@code Display.setCurrent(this)} 切换到本画布，
     * 创建独立线程运行 {@code run()}，然后在 {@code running} 标志保持为 true 期间阻塞等待。
     * 当 {@code run()} 结束时设置 {@code running = false}，
     * 此方法解除阻塞，重置状态并返回 {@code success} 标志。</p>
     *
     * @param rewardIdx 未使用
     * @param acct      申请账号
     * @param pwd       申请密码
     * @param text      要显示的说明文本
     * @param color     申请次数
     * @param itemIdx   道具索引（-1=无）；否则次数减去该道具已有数量，每次成功该道具数量加一
     * @return 操作是否成功
     */
    public final boolean request(int rewardIdx, String acct, String pwd,
                                  String text, int color, int itemIdx) {
        // === 保存申请参数 ===
        account = acct;
        password = pwd;
        // lineHeight holds the number of request rounds, not a pixel height; for example color 5
        // with itemCounts[idx] at 2 gives 3 rounds. rewardIndex is stored as idx+1, so -1 can mean
        // no reward. If the count is at least color, the round count is zero or negative and the
        // confirm loop sends nothing.
        if (itemIdx == -1) {
            lineHeight = color;
            rewardIndex = -1;  // 不奖励
        } else {
            lineHeight = color - engine.itemCounts[itemIdx];
            rewardIndex = itemIdx + 1;
        }

        // === 将消息文本分行 ===
        lines = engine.wrapText(text, ScreenUtil.screenWidth - 12, false, 0, true);
        // For example, a 320 px screen with 20 px lines gives (320-30)/20 = 14 rows, capped below
        // at the wrapped line count.
        visibleLines = (getHeight() - 30) / engine.lineHeight;
        if (visibleLines > lines.length)
            visibleLines = lines.length;

        // === 创建网络会话并切换到本画布 ===
        session = NetworkSession.create(this, 0);
        // The canvas is shown before the session is checked, so a failed session still flashes
        // this screen for 300 ms before returning.
        Display.getDisplay(CatMID.instance).setCurrent(this);

        if (session != null) {
            // 启动 run() 线程
            running = true;
            new Thread(this).start();

            // === 阻塞等待直到 run() 将 running 设为 false ===
            for (; running; ) {
                // Each pass repaints so status text set by other threads appears, then sleeps 100
                // ms; this returns only after run() sets running to false.
                try {
                    repaint();
                    Thread.sleep(100L);
                } catch (InterruptedException e) {}
            }
        } else {
            success = false;
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {}
        }

        // === 清理状态，返回主屏幕 ===
        reset();
        lines = null;
        repaint();
        Display.getDisplay(CatMID.instance).setCurrent(engine);
        return success;
    }

    /**
     * 重置画布状态以准备下次使用。
     * 清除滚动偏移、按键缓冲区，重置 NetworkSession 状态。
     */
    private void reset() {
        scrollOffset = 0;
        visibleLines = 0;
        currentKey = 0;
        lastKey = 0;
        NetworkSession.reset();
    }

    /**
     * 创建后台线程发送网络请求并阻塞等待。
     *
     * <p>请求在独立线程中执行；此方法通过轮询 {@code busy} 标志等待完成。</p>
     *
     * @return 操作是否成功
     */
    private boolean sendRequest() {
        // busy is set before the thread starts, so the wait loop cannot see a stale false and
        // return early; RequestTask clears busy after send() returns.
        busy = true;
        success = false;
        // RequestTask reads account, password and session from this object and writes success
        // back.
        new Thread(new RequestTask(this)).start();
        // 轮询等待请求完成
        for (; busy; ) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {}
        }
        busy = false;
        return success;
    }

    /**
     * 按键事件入口。将物理键码转换为缓冲键码。
     * @param keyCode 物理按键码
     */
    public final void keyPressed(int keyCode) {
        // === 键码转换 ===
        if (engine.keyCodes != null) {
            // keyCodes is read as pairs of physical code and mapped code; the first match is
            // replaced. For example, a pair {50, -1} turns key 50 into scroll-up.
            for (int i = 0; i < engine.keyCodes.length; i += 2) {
                if (keyCode == engine.keyCodes[i]) {
                    keyCode = engine.keyCodes[i + 1];
                    break;
                }
            }
        }
        // 仅当新按键与上次按键不同时才更新缓冲区
        if (lastKey != keyCode)
            lastKey = keyCode;
    }

    // === TextCallback 接口实现 ===

    /**
     * 设置状态文本。由 {@link RequestTask} 调用。
     * @param text 新的状态文本
     */
    public final void accept(String text) {
        // Runs on the RequestTask thread; the new text appears at the next repaint from
        // request()'s or run()'s loop.
        statusText = text;
    }

    /**
     * 画布绘制方法。绘制黑色全屏背景和当前状态对应的 UI。
     *
     * <p>UI 由 {@code NetworkSession.getState()} 的返回值决定：
     *   <ul>
     *     <li>0：可滚动的消息列表框及底部图标</li>
     *     <li>1-3：单行状态文本</li>
     *     <li>4-5：状态文本及返回、保存提示</li>
     *   </ul></p>
     */
    protected final void paint(Graphics graphics) {
        // === 背景填充为黑色 ===
        int width = getWidth();
        int height;
        // halfTop is the height above a 30 px strip kept free at the bottom; the text box is
        // centred within it.
        int halfTop = (height = getHeight()) - 30;  // 保留底部 30px

        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if (lines == null) return;

        // The text block is capped at halfTop; for example 10 lines of 20 px gives 200, which fits
        // in 290.
        short blockHeight = (short) Math.min(lines.length * engine.lineHeight, halfTop);
        graphics.setFont(engine.font);

        switch (NetworkSession.getState()) {
            // --- 可滚动消息框 ---
            case 0: {
                // 绘制消息框背景（带缓冲间距）
                engine.drawPanel(graphics, 0, halfTop / 2 - blockHeight / 2,
                        width, blockHeight + 6 + 20,
                        1248525, 17, 17, 0, 0, 2);

                // 绘制可见范围内的文本行
                int maxVisible;
                if ((maxVisible = lines.length) > visibleLines)
                    maxVisible = visibleLines;
                for (int i = 0, o = 0, lineIdx; i < maxVisible; i++) {
                    // Stops if scrollOffset pushes the index past the last wrapped line.
                    if ((lineIdx = i + scrollOffset) >= lines.length)
                        break;
                    ScreenUtil.drawOutlinedText(lines[lineIdx], 5,
                        halfTop / 2 - blockHeight / 2 + 6 + o,
                        graphics, 0xFFFEAB, 0);
                    o += engine.lineHeight;
                }

                // 绘制底部四个图标
                int buttonY = halfTop / 2 - blockHeight / 2 + blockHeight + 6 + 20;
                engine.drawSprite(graphics, engine.arrowSprite,
                    ScreenUtil.screenWidth - 16, buttonY - 18, 1, 4, null);
                engine.drawSprite(graphics, engine.arrowSprite,
                    ScreenUtil.screenWidth - 4, buttonY - 4, 1, 2, null);
                engine.drawSprite(graphics, engine.arrowSprite,
                    0, buttonY - 18, 1, 4, null);
                engine.drawSprite(graphics, engine.arrowSprite,
                    12, buttonY - 4, 1, 1, null);
                break;
            }
            // --- 简单状态文字 ---
            case 1: case 2: case 3:
                // A one-line panel is centred on the screen for the in-progress states.
                engine.drawPanel(graphics, 0, height / 2 - engine.lineHeight,
                    width, engine.lineHeight + 6, 1248525, 17, 17, 0, 0, 2);
                ScreenUtil.drawOutlinedText(statusText,
                    width / 2 - engine.font.stringWidth(statusText) / 2,
                    height / 2 - engine.lineHeight + 5,
                    graphics, 0xFFFEAB, 0);
                break;
            // --- 状态文字及提示 ---
            case 4: case 5:
                // A panel four line heights tall holds the status line, the return prompt and two
                // save reminders; the reminders sit at two and at one line heights above the
                // middle.
                engine.drawPanel(graphics, 0, height / 2 - (engine.lineHeight << 2),
                    width, (engine.lineHeight << 2) + 6, 1248525, 17, 17, 0, 0, 2);
                ScreenUtil.drawOutlinedText(statusText,
                    width / 2 - engine.font.stringWidth(statusText) / 2,
                    height / 2 - (engine.lineHeight << 2) + 5,
                    graphics, 0xFFFEAB, 0);
                ScreenUtil.drawOutlinedText("按任意键返回！",
                    width / 2 - engine.font.stringWidth("按任意键返回！") / 2,
                    height / 2 - (engine.lineHeight << 2) + 5 + engine.lineHeight,
                    graphics, 0xFFFEAB, 0);
                ScreenUtil.drawOutlinedText("请及时保存,",
                    width / 2 - engine.font.stringWidth("请及时保存,") / 2,
                    height / 2 - (engine.lineHeight << 1) + 5,
                    graphics, 0xFFFEAB, 0);
                ScreenUtil.drawOutlinedText("以防道具丢失！",
                    width / 2 - engine.font.stringWidth("以防道具丢失！") / 2,
                    height / 2 + 5 - engine.lineHeight,
                    graphics, 0xFFFEAB, 0);
                break;
        }
        // Restores a full-canvas clip after drawPanel and the sprite calls.
        graphics.setClip(0, 0, width, height);
    }

    /**
     * 主事件循环。持续轮询按键缓冲区并处理用户交互：
     * - -1：向上滚动
     * - -2：向下滚动
     * - -6：确认并发送申请（共 lineHeight 次，失败即停止）
     * - -7：取消并返回
     */
    public final void run() {
        boolean keepGoing = true;
        // This loop reads the key buffer and pauses 100 ms a pass, as request() does.
        while (keepGoing) {
            // === 从缓冲区获取最新按键 ===
            currentKey = lastKey;

            // === 处理滚动按键 ===
            if (currentKey == -1 || currentKey == -2) {
                // The clamp keeps scrollOffset between 0 and lines.length - visibleLines; for
                // example 20 lines with 14 visible allows 0 to 6.
                if (currentKey == -1)
                    scrollOffset--;
                else if (currentKey == -2)
                    scrollOffset++;
                // 钳位滚动范围
                if (scrollOffset <= 0)
                    scrollOffset = 0;
                else if (scrollOffset >= lines.length - visibleLines)
                    scrollOffset = lines.length - visibleLines;
            }
            // Confirm leaves the key loop after this pass. Each round resets the session and
            // blocks in sendRequest(); the first failure stops the rounds, so success holds the
            // result of the last round tried.
            if (currentKey == -6) {
                // === 确认键：申请并显示结果 ===
                keepGoing = false;

                // 循环申请（共 lineHeight 次）
                for (int i = 0; i < lineHeight; i++) {
                    reset();
                    success = sendRequest();
                    if (!success) break;
                    // 申请成功：发放道具奖励并保存
                    if (rewardIndex != -1) {
                        // After each successful round, the item count rises by one and all data is
                        // saved at once.
                        engine.itemCounts[rewardIndex - 1]++;
                        task = new SaveMenu(keyMap);
                        task.saveAll();
                        task = null;
                    }
                }
            } else if (currentKey == -7) {
                // 返回键：取消申请
                success = false;
                // Cancel clears running so request() unblocks, and it returns without waiting for
                // another key.
                running = false;
                return;
            }
            // === 处理完成后重置缓冲区 ===
            currentKey = 0;
            // Both key slots are cleared, so only keys pressed after this point count.
            lastKey = 0;
            repaint();  // 请求重绘以显示更新后的状态
            ScreenUtil.sleep(100);
        }

        // === 申请结束后，等待用户按任意键返回 ===
        for (;;) {
            // After the request rounds, any nonzero key ends the wait and lets request() return
            // the success flag.
            if ((currentKey = lastKey) != 0) {
                running = false;
            }
            currentKey = 0;
            lastKey = 0;
            if (!running) return;
            repaint();
            ScreenUtil.sleep(100);
        }
    }

}
