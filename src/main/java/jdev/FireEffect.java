package jdev;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动态粒子烟雾/火焰背景效果（大气覆盖/消散）。
 *
 * 算法概要：
 * 1. 预生成偏移查找表 offsetTable（22 级），
 *    每一行记录 [垂直偏移, 水平偏移] 百分比，用于产生烟雾飘出的动画。
 * 2. 在每帧动画前，根据 {@code rowIndex} 选取偏移量，
 *    对像素缓冲区做径向重采样（坐标变换后 gather 拷贝）。
 * 3. 扫描像素缓冲区，混合左、右、上、下四个相邻像素（各 25%）产生烟雾扩散，
 *    并对结果施加亮度衰减（{@code fadeThreshold}）使画面逐渐变暗。
 * 4. 可选：在烟雾上叠加字符位图文字（按字符在 {@code message} 中的位置定位字形）。
 * 5. 生成 {@link Image} 供 {@link #draw(Graphics, int, int)} 使用。
 *
 * <p>{@link #drawFill} 用于纯色填充；{@link #fadeOut(int, byte)} 播放渐隐动画。</p>
 */
public final class FireEffect {
    /** ScreenUtil 引用，用于提供字形图像和画面刷新。 */
    private ScreenUtil engine;

    // ================================================================
    //  预计算 / 运行时数组
    // ================================================================

    /** 偏移量查找表（22 级）。每行为 [verticalPercent, horizontalPercent]。 */
    private short[][] offsetTable;
    /** 临时像素缓冲区，大小等于 bufSize，用于径向重采样的 gather 操作。 */
    private int[] scratch;
    /** 径向重采样后的列偏移量缓存（长度 = bufWidth）。 */
    private int[] columnOffsets;
    /** 径向重采样后的行偏移量缓存（长度 = bufHeight）。 */
    private int[] rowOffsets;

    // ================================================================
    //  视觉参数
    // ================================================================

    /** 亮度衰减量，每个颜色通道减去此值，不足则为 0。 */
    private byte fadeThreshold;
    /** 字符间距（像素）。 */
    private byte textX;
    /**
     * 文字叠加上限：{@code step} 小于此值时绘制文字。
     */
    private byte stepLimit;
    /**
     * 单个字的像素宽度（= width / 4）。
     */
    private short glyphStride;
    /** 单个字的像素高度。 */
    private short glyphHeight;
    /** 字形位图的像素数据，大小 = width * height。 */
    private int[] glyphPixels;
    /** 每个字在 {@code glyphPixels} 中的偏移量缓存。 */
    private int[] glyphOffsets;

    // ================================================================
    //  像素缓冲区
    // ================================================================

    /** 运行时像素缓冲区，存放 ARGB 格式像素数据（大小 = bufSize + bufWidth + 1）。 */
    private int[] pixels;
    /** 缓冲区宽度。 */
    private short bufWidth;
    /** 缓冲区高度。 */
    private short bufHeight;
    /** 缓冲区总像素数 = bufWidth * bufHeight。 */
    private short bufSize;
    /**
     * 动画阶段计数，初始为 -1；大于 0 时动画循环结束。
     */
    private byte phase;
    /** 当前特效不透明度 [0, 255]。渐隐效果时逐步减小，用于 {@link #drawFill} 的颜色叠加。 */
    private int alpha;
    /** 当前特效颜色（RGB），用于 {@link #drawFill} 的颜色填充。 */
    private int color;
    /**
     * 构造函数，用给定的 ScreenUtil 初始化烟雾特效。
     * 构造时预计算 offsetTable（22 级偏移查找表）。
     */
    public FireEffect(ScreenUtil parent) {
        // === offsetTable: 22 级烟雾动画偏移量查找表 ===
        {
            // Row i holds [vertical, horizontal] percentages. The setup loop reads it through
            // rowIndex, which runs 0..21 and then stays at 21. Only column 0 is nonzero, so the
            // smoke centre moves vertically only: from near the top (-99) to the bottom edge
            // (+100).
            offsetTable = new short[][] {
                new short[]{-99, 0},
                new short[]{-98, 0},
                new short[]{-97, 0},
                new short[]{-95, 0},
                new short[]{-93, 0},
                new short[]{-89, 0},
                new short[]{-82, 0},
                new short[]{-73, 0},
                new short[]{-62, 0},
                new short[]{-50, 0},
                new short[]{-35, 0},
                new short[]{-19, 0},
                new short[]{ -7, 0},
                new short[]{ -1, 0},
                new short[]{  5, 0},
                new short[]{ 12, 0},
                new short[]{ 19, 0},
                new short[]{ 27, 0},
                new short[]{ 40, 0},
                new short[]{ 55, 0},
                new short[]{ 75, 0},
                new short[]{100, 0},
            };
        }
        // The loop in setup runs while phase <= 0. Starting at -1 means it must reach step == 0
        // twice before the loop exits.
        phase = -1;
        color = 0;
        engine = parent;
    }

    // ================================================================
    //  渲染
    // ================================================================

    /**
     * 绘制烟雾特效到指定 Graphics 上。
     *
     * <p>根据 {@code mode} 选择不同的裁剪区域：
     * 模式 4 时从 baseY - 12 开始裁剪，
     * 其他模式按字形图尺寸裁剪。</p>
     * @param graphics 目标图形上下文
     * @param offsetX  绘制起始 X 偏移（未使用）
     * @param baseY    绘制起始 Y 坐标
     */
    public final void draw(Graphics graphics, int offsetX, int baseY) {
        // frameImage is set only while setup's loop runs, and is nulled after it, so nothing is
        // drawn outside that animation.
        if (frameImage != null) {
            // 根据模式设置裁剪区域
            if (mode == 4) {
                // The third and fourth arguments are width and height, so the clip is baseY + 18
                // tall. It starts 12 px above the image.
                graphics.setClip(0, baseY - 12, ScreenUtil.screenWidth, baseY + 12 + 6);
            } else {
                graphics.setClip(0, 0, width, this.height);
            }
            // 将缓冲区图像绘制到屏幕上
            graphics.drawImage(frameImage, 0, baseY, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            // 恢复裁剪区域
            graphics.setClip(0, 0, width, this.height);
        }
    }

    // ================================================================
    //  初始化
    // ================================================================

    /**
     * 初始化特效参数，执行预计算，然后运行动画循环。
     *
     * <p>初始化步骤：
     * 1. 设置缓冲区尺寸与中心点；
     * 2. 读取字形位图数据到 {@code glyphPixels}，
     *    并预计算每个字的偏移量 {@code glyphOffsets}；
     * 3. 设置衰减、文字和步进参数；
     * 4. 分配缓冲区内存并预计算初始径向偏移查找表；
     * 5. 进入动画循环，直到 {@code phase > 0} 退出，随后释放临时数据。</p>
     *
     * @param bufferWidth  缓冲区宽度（像素）
     * @param bufferHeight 缓冲区高度（未使用，固定为 36）
     */
    final void setup(short bufferWidth, short bufferHeight) {
        // These scroll and velocity values are all overwritten again before the loop uses them.
        mode = 4;
        fadeThreshold = 8;
        maxRowIndex = 100;
        velocityX = 10;
        velocityY = 15;
        scrollWrapX = 3600;
        scrollWrapY = 3600;
        // === 初始化像素缓冲区 ===
        bufWidth = bufferWidth;
        // bufferHeight is ignored; the buffer is always 36 rows.
        bufHeight = 36;
        bufSize = (short)(bufWidth * bufHeight);
        // The extra bufWidth entries are a padding row. The diffusion step reads buf[rowWidth + p]
        // from the row below and blacks out row bufHeight, so both need one row past bufSize.
        pixels = new int[bufSize + bufWidth + 1];

        // 预计算中心点
        centerX = (byte)(bufWidth / 2);
        centerY = (byte)(bufHeight / 2);

        // === 加载字体字符位图 ===
        // 获取文字位图尺寸
        width = (short)engine.images[43].getWidth();
        height = (short)engine.images[43].getHeight();
        // The glyph image holds four glyphs side by side. With width 80, each glyph is 20 px wide.
        glyphStride = (short)(width / 4);   // 每个字宽为图宽的 1/4
        glyphHeight = height;

        // 要叠加的文字
        message = "魔兽世界";

        // 读取像素数据到 glyphPixels
        glyphPixels = new int[width * height];
        // Pixels are copied once so glyph drawing can read them by array index.
        engine.images[43].getRGB(glyphPixels, 0, width, 0, 0, width, height);

        // 预计算每个字的偏移量
        int length = message.length();
        glyphOffsets = new int[length];
        for (int index = 0; index < length; index++) {
            // Glyphs are laid out left to right, four per row. With width 80 and stride 20, index
            // 2 gives col 40, row 0, offset 40; index 4 would give row 1, offset glyphHeight*80.
            int glyphRow = index * glyphStride / width;
            int glyphCol = index * glyphStride % width;
            glyphOffsets[index] = glyphCol + glyphHeight * width * glyphRow;
        }

        fadeThreshold = 20;

        textEnabled = 50;
        // 22 table rows give 21, so step counts 0..20.
        maxRowIndex = (byte)(offsetTable.length - 1);
        // The value is 0 and the bounds are [-stride/2, 100], so the result is 0 and glyphs get no
        // extra spacing.
        textX = (byte) clamp(0, -glyphStride / 2, 100);
        stepLimit = (byte)(offsetTable.length - 1);
        if (stepLimit > maxRowIndex) stepLimit = maxRowIndex;
        // A factor of 8 tenths pulls every sample 20% toward the centre, so each frame the image
        // grows outward from that point.
        blend = 8;
        scratch = new int[bufSize];
        columnOffsets = new int[bufWidth];
        rowOffsets = new int[bufHeight];
        // 预计算初始径向偏移查找表
        {
            // These offsets are recomputed from the table on every frame before any gather, so
            // this precompute only keeps the arrays filled.
            int startX = clamp(centerX, 0, bufWidth);
            int startY = clamp(centerY, 0, bufHeight);
            for (int i = 0; i < bufWidth; i++) {
                // The result is pixel indices. With bufWidth 100 and startX 50, i=0 gives 50 +
                // (-50*8/10) = 10 and i=99 gives 89.
                columnOffsets[i] = roundTenth(startX + (i - startX) * blend / 10);
            }
            for (int i = 0; i < bufHeight; i++) {
                rowOffsets[i] = roundTenth(startY + (i - startY) * blend / 10);
            }
        }

        // === 动画循环 ===
        velocityX = 0;
        velocityY = 0;
        while (phase <= 0) {
            short bufW = bufWidth;
            short bufH = bufHeight;

            // === 第一步：径向重采样（烟雾扩散动画） ===
            scrollX = (scrollX + velocityX) % scrollWrapX;
            scrollY = (scrollY + velocityY) % scrollWrapY;
            {
                // Integer division truncates toward zero. With centerY 18: row 0 (-99) gives 18 +
                // (-1782/100) = 18 - 17 = 1, and row 21 (+100) gives 36.
                int cx = centerX + centerX * offsetTable[rowIndex][1] / 100;
                int cy = centerY + centerY * offsetTable[rowIndex][0] / 100;
                for (int x = 0; x < bufW; x++) {
                    columnOffsets[x] = roundTenth(cx + (x - cx) * blend / 10);
                }
                for (int y = 0; y < bufH; y++) {
                    rowOffsets[y] = roundTenth(cy + (y - cy) * blend / 10);
                }
            }
            {
                int k = 0;
                for (int y = 0; y < bufH; y++) {
                    for (int x = 0; x < bufW; x++) {
                        // This is a gather into scratch rather than in-place. Writing into pixels
                        // directly would let later reads see already-moved samples.
                        scratch[k++] = pixels[rowOffsets[y] * bufW + columnOffsets[x]];
                    }
                }
            }
            System.arraycopy(scratch, 0, pixels, 0, bufSize);

            // === 第二步：烟雾扩散 + 亮度衰减 + 文字叠加 ===
            // 混合左、右、上、下四邻，产生扩散效果
            // 临时缓冲区存放上一行的原始像素
            int[] previous = new int[bufWidth];
            short rowWidth = bufWidth;
            int rowCountPlusOne;
            // rowCount equals bufHeight, so every visible row is blended and the padding row
            // supplies the "below" neighbour of the last row.
            int rowCount = (rowCountPlusOne = bufHeight + 1) - 1;
            int lastCol = rowWidth - 1;
            int[] buf = pixels;
            byte threshold = fadeThreshold;

            // 逐行逐列混合像素产生烟雾扩散
            int row;
            for (row = 0; row < rowCount; row++) {
                // The left neighbour of column 0 is treated as black. carry keeps the pre-blend
                // value of the left pixel, because buf[p-1] has already been overwritten.
                int carry = 0;  // 左邻像素原值
                int rowStart;
                int rowEnd = (rowStart = row * rowWidth) + lastCol;
                int p;
                for (p = rowStart; p < rowEnd; p++) {
                    int prevCarry = carry;
                    carry = buf[p];  // 当前像素
                    int avg;
                    // 混合公式：((左邻原值>>2) + (右邻>>2) + (上一行原值>>2) + (下方>>2))
                    // 每项除以4确保权重总和为 4/4=1，不增加画面总亮度
                    int sum = (avg = ((prevCarry & 0xfcfcfc) >> 2) + ((buf[p + 1] & 0xfcfcfc) >> 2) + ((previous[p - rowStart] & 0xfcfcfc) >> 2) + ((buf[rowWidth + p] & 0xfcfcfc) >> 2)) >> 16 & 0xff;
                    // Masking with 0xfcfcfc before >>2 stops low bits of one channel from shifting
                    // into the next. Four quarters sum to at most 4*63 = 252, so no channel
                    // overflows.
                    int green = avg >> 8 & 0xff;
                    int blue = avg & 0xff;

                    // 亮度衰减：减去阈值，低于阈值则归零
                    int redOut;
                    // With threshold 20, a channel of 100 becomes 80, and anything up to 20
                    // becomes 0. The image fades to black unless refreshed.
                    if (sum > threshold) redOut = sum - threshold; else redOut = 0;
                    int greenOut;
                    if (green > threshold) greenOut = green - threshold; else greenOut = 0;
                    int blueOut;
                    if (blue > threshold) blueOut = blue - threshold; else blueOut = 0;

                    // 构建新像素（保持 alpha=255 不透明）
                    buf[p] = 0xff000000 | redOut << 16 | greenOut << 8 | blueOut;
                    // This stores the pre-blend value so the next row's "above" term uses the old
                    // pixel, not the blended one.
                    previous[p - rowStart] = carry;
                }
                // The last column is skipped by the inner loop (rowEnd = rowStart + lastCol) and
                // forced black. This keeps the edge from feeding colour back in.
                buf[p] = -16777216;  // 每行末尾黑色像素
            }
            // 最后一行强制设为黑色
            for (int i = row * rowWidth; i < row * rowWidth + rowWidth; i++) buf[i] = -16777216;

            // === 第三步：动画步进 ===
            // Step wraps to 0 every 21 frames. Each wrap advances phase, so the loop ends on the
            // second wrap (phase -1 → 0 → 1), after 22 frames in all.
            if (step == 0) {
                // 重置滚动参数与偏移索引，并推进阶段
                scrollX = 900;
                scrollY = 2700;
                velocityX = 0;
                velocityY = -72;
                rowIndex = 0;
                phase++;
            } else if (step < stepLimit) {
                // === 第四步：在烟雾上叠加字符位图文字 ===
                String text = message;
                // Text is drawn only for step 1..20; stepLimit is 21.
                // This centres the text. If the text is wider than the buffer, textLeft goes
                // negative and the per-pixel bounds checks clip it.
                int textLeft = (bufWidth - glyphStride * text.length()) / 2;
                int textTop = (bufHeight - glyphHeight) / 2;

                if (textEnabled != 0) {
                    byte spacing = textX;
                    int textLength = text.length();
                    short bw = bufWidth;
                    short bh = bufHeight;
                    int[] dst = pixels;

                    for (int ci = 0; ci < textLength; ci++) {
                        int px = textLeft + ci * (spacing + glyphStride);  // 字间距
                        int indexOf;
                        // The lookup is in message itself, so each character maps to its own
                        // glyph. A repeated character uses the glyph of its first occurrence.
                        if ((indexOf = message.indexOf(text.substring(ci, ci + 1))) != -1 && px < bw && px + glyphStride > 0) {
                            int src = glyphOffsets[indexOf];
                            for (int gy = 0; gy < glyphHeight; gy++) {
                                int py;
                                // Row 0 and column 0 are excluded as well as everything past the
                                // buffer, so glyph pixels never land on the top row or first
                                // column.
                                if ((py = textTop + gy) < bh && py > 0) {
                                    int dstRow = px + py * bw;
                                    for (int gx = 0; gx < glyphStride; gx++) {
                                        int dx;
                                        int srcPixel;
                                        // Pure black glyph pixels (0xff000000) are treated as
                                        // transparent and leave the smoke untouched.
                                        if ((dx = px + gx) < bw && dx > 0 && (srcPixel = glyphPixels[src + gx]) != -16777216) {
                                            // 烟雾+文字 加法混合，溢出的通道饱和为 0xff
                                            int sumRgb = (dst[dstRow + gx] & 0xfefeff) + (srcPixel & 0xfefeff);
                                            // Clearing the low bit of red and green (0xfefeff)
                                            // means bits 8, 16 and 24 can only be carries out of
                                            // blue, green and red. For example, a blue overflow
                                            // gives 0x100 - 0x1 = 0xff, which ORs that channel to
                                            // full.
                                            int carryRgb = sumRgb & 0x1010100;
                                            int rgbOut = carryRgb - (carryRgb >> 8);
                                            dst[dstRow + gx] = 0xff000000 | sumRgb | rgbOut;
                                        }
                                    }
                                }
                                // This advances one full image row, since glyphs sit side by side
                                // in the same bitmap.
                                src += width;
                            }
                        }
                    }
                }
            }
            // 步进：递增偏移索引，限制在 offsetTable 范围内
            rowIndex++;
            // rowIndex stays at 21 (the +100 row) until step wraps to 0 and resets it.
            if (rowIndex >= offsetTable.length - 1)
                rowIndex = (byte)(offsetTable.length - 1);
            step = (byte)((step + 1) % maxRowIndex);

            // === 第五步：生成 Image，请求刷新画面 ===
            frameImage = Image.createRGBImage(pixels, bufWidth, bufHeight, true);
            engine.refresh();
        }
        // 动画循环结束，释放临时数据
        // Dropping these arrays releases the buffers; draw() is a no-op afterwards because
        // frameImage is null.
        glyphPixels = null;
        glyphOffsets = null;
        pixels = null;
        frameImage = null;
        scratch = null;
        columnOffsets = null;
        rowOffsets = null;
    }

    // ================================================================
    //  辅助工具
    // ================================================================

    /** 计算 (value * 10 + 5) / 10（整数除法）。 */
    private static int roundTenth(int value) {
        // For non-negative v, the +5 never reaches the next ten, so the result is v (7 → 75/10 =
        // 7). Division truncates toward zero, so negatives move up: -3 → -25/10 = -2.
        return (value * 10 + 5) / 10;
    }

    /** 限制值在 [min, max] 范围内。 */
    private static int clamp(int value, int min, int max) {
        // If min > max, min wins only when value is below it; otherwise max is returned.
        if (value < min) value = min;
        else if (value > max) value = max;
        return value;
    }

    /**
     * 执行渐变消失动画。
     *
     * <p>将 {@code alpha} 从 255 开始分 10 帧每帧减 25，
     * 每帧调用 {@code ScreenUtil.sleep(30)} 并刷新画面。</p>
     *
     * @param delay  未使用
     * @param effect 未使用
     */
    public final void fadeOut(int delay, byte effect) {
        engine.screenState = -1;
        color = 0;
        alpha = 255;
        for (int frame = 0; frame < 10; frame++) {
            // Ten steps of 25 leave alpha at 5 after the last frame, not 0.
            alpha -= 25;
            ScreenUtil.sleep(30);
            engine.refresh();
        }
        engine.screenState = -1;
    }
    // ================================================================
    //  纯色填充绘制
    // ================================================================

    /**
     * 使用给定的 Graphics 从 (0, 0) 起填充矩形区域（半透明或实心）。
     *
     * <p>根据 alpha 条件选择不同策略：
     * 1. 全透明（alpha==0x00）→ 不绘制；
     * 2. 全不透明（alpha==0xFF）→ 直接 {@code fillRect}；
     * 3. 半透明 → 构建纯色 RGB 数组后用 {@code drawRGB} 绘制。</p>
     *
     * @param graphics     目标图形上下文
     * @param regionX      未使用
     * @param regionY      未使用
     * @param regionWidth  填充区域宽度
     * @param regionHeight 填充区域高度
     */
    public final void drawFill(Graphics graphics, int regionX, int regionY, int regionWidth, int regionHeight) {
        // Only the low 8 bits of alpha reach the alpha byte; color is expected to fit in 24 bits.
        int fillColor = alpha << 24 | color;

        // This returns before any allocation, so a zero or negative size never builds an array.
        if (regionWidth <= 0 || regionHeight <= 0) return;

        if ((fillColor & 0xFF000000) == 0xFF000000) {
            // 完全不透明：直接填充
            graphics.setColor(fillColor);
            graphics.fillRect(0, 0, regionWidth, regionHeight);
        } else if ((fillColor & 0xFF000000) != 0) {
            // 半透明：构建纯色 RGB 数组（倍增复制）
            int[] fillBuf = new int[regionWidth * regionHeight];
            fillBuf[0] = fillColor;
            int chunk;
            // Copying doubles the filled prefix: 1, 2, 4... With length 10, the copies are 1, 2
            // and 4 entries, then off = 8 gets a chunk capped at 2.
            for (int off = 1; off < fillBuf.length; off += chunk) {
                chunk = off;
                if (off + chunk > fillBuf.length) chunk = fillBuf.length - off;
                System.arraycopy(fillBuf, 0, fillBuf, off, chunk);
            }
            graphics.drawRGB(fillBuf, 0, regionWidth, 0, 0, regionWidth, regionHeight, true);
        }
    }

    // ================================================================
    //  内部字段
    // ================================================================

    /** 非零时叠加文字。 */
    private byte textEnabled;
    /** {@code step} 的循环周期，同时为 {@code stepLimit} 的上限。 */
    private byte maxRowIndex;
    /** 水平滚动位置。 */
    private int scrollX;
    /** 垂直滚动位置。 */
    private int scrollY;
    /** 水平滚动速度。 */
    private int velocityX;
    /** 垂直滚动速度。 */
    private int velocityY;
    /** 水平滚动位置的取模范围。 */
    private int scrollWrapX;
    /** 垂直滚动位置的取模范围。 */
    private int scrollWrapY;
    /** 径向重采样系数（以 1/10 为单位）。 */
    private byte blend;
    /** 动画步数计数器，按 {@code maxRowIndex} 循环。 */
    private byte step;
    /** 当前帧图像。 */
    private Image frameImage;
    /** 绘制模式：4 时使用从 baseY - 12 开始的裁剪区域。 */
    private byte mode;
    /** 当前 offsetTable 行索引（0..offsetTable.length-1）。 */
    private byte rowIndex;
    /** 中心行坐标（= bufHeight / 2）。 */
    private byte centerY;
    /** 中心列坐标（= bufWidth / 2）。 */
    private byte centerX;
    /** 字形图宽度。 */
    private short width;
    /** 字形图高度。 */
    private short height;
    /** 叠加显示的文字，同时决定每个字在字形图中的位置。 */
    private String message;
}
