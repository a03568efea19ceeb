package app.util;

import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import common.GameListener;
import game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 图形与通用工具类 - 提供文本绘制、碰撞检测、定点三角函数、音频播放等辅助功能 该类为纯静态工具类，不可实例化
 */
public final class GraphicsUtil {

    private static final String[] ELEMENT_NAMES = {"(金)", "(木)", "(水)", "(火)", "(土)"};

    /**
     * Row i lists the four ELEMENT_NAMES indices other than i; for example, row 0 holds 1, 3, 2
     * and 4.
     */
    private static final byte[][] ELEMENT_ORDERS = {{1, 3, 2, 4}, {4, 0, 3, 2}, {3, 4, 1, 0}, {0, 2, 4, 1}, {2, 1, 0, 3}};

    /**
     * 随机数生成器
     */
    private static Random random = new Random();

    /**
     * 滚动文本的水平偏移
     */
    private static int scrollOffset = 0;

    /**
     * 当前滚动文本的内容（用于检测文字变化）
     */
    private static String scrollText = "";

    /**
     * 正切值表 - 0~45 度分为 32 份，值为 tan × 4096
     */
    private static final short[] atanBounds = new short[]{
            0, 100, 201, 302, 403, 505, 607, 710, 814, 919, 1025, 1133, 1242, 1353, 1465, 1580, 1696,
            1815, 1937, 2061, 2189, 2320, 2455, 2593, 2736, 2884, 3037, 3196, 3361, 3533, 3712, 3899, 4095
    };
    /**
     * 正弦值表（0~90 度，每度一项，值为 sin × 16384）
     */
    private static short[] sinTable = new short[]{
            0, 286, 571, 856, 1143, 1428, 1712, 1997, 2280, 2562, 2844, 3126, 3406, 3686, 3963, 4240,
            4515, 4790, 5062, 5334, 5603, 5872, 6137, 6401, 6663, 6923, 7182, 7438, 7692, 7942, 8192,
            8437, 8681, 8922, 9161, 9397, 9630, 9859, 10087, 10310, 10531, 10749, 10962, 11173, 11381,
            11585, 11785, 11983, 12174, 12365, 12550, 12732, 12910, 13084, 13254, 13421, 13582, 13741,
            13893, 14044, 14188, 14329, 14465, 14598, 14725, 14848, 14966, 15081, 15191, 15296, 15396,
            15491, 15582, 15668, 15749, 15825, 15897, 15964, 16025, 16082, 16134, 16182, 16225, 16261,
            16293, 16321, 16344, 16361, 16374, 16380, 16384
    };
    /**
     * 当前文本中 '|' 强制换行的次数 - 用于计算返回的文本高度
     */
    private static int lineBreaks = 0;

    /**
     * This is a static-only helper, so there is no instance to construct.
     */
    private GraphicsUtil() {
    }

    /**
     * 生成指定范围内的随机整数
     *
     * @param range 随机数范围上限（不含）
     * @return 范围内的随机值，若 range=0 返回 0
     */
    public static final int random(int range) {
        // A zero range returns 0 here, which avoids a modulo by zero.
        if (range == 0) return 0;
        return Math.abs(random.nextInt()) % range;
    }

    /**
     * 生成指定范围内的随机数（含边界偏移）
     *
     * @param min 最小值
     * @param max 最大值
     * @return [min, max) 范围内的随机值
     */
    public static final int random(int min, int max) {
        // When max equals min, the range is 0, so min itself is returned.
        return random(max - min) + min;
    }

    /**
     * 绘制带描边的文字 - 以描边色绘制四向偏移后再绘制主色文字
     *
     * @param g      图形上下文
     * @param text   显示文字
     * @param x      文字 X 坐标
     * @param y      文字 Y 坐标
     * @param align  对齐方式
     * @param color  文字主色
     * @param color2 描边颜色
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int align, int color, int color2) {
        // The caller's colour is saved here and restored at the end, so the outline and fill
        // colours do not leak out.
        int lastColor = g.getColor();

        // 基线对齐时需要额外 Y 偏移
        if (align == (Graphics.BASELINE | Graphics.HCENTER)) {
            // Only the exact BASELINE|HCENTER combination is shifted; other baseline anchors are
            // drawn unadjusted.
            y += GameListener.baselineOffset;
        }

        // 绘制描边（四向偏移1像素）
        g.setColor(color2);
        // There are four one-pixel offsets and no diagonals, so each call draws the string five
        // times.
        g.drawString(text, x - 1, y, align);   // 左
        g.drawString(text, x + 1, y, align);   // 右
        g.drawString(text, x, y - 1, align);   // 上
        g.drawString(text, x, y + 1, align);   // 下

        // 绘制主色文字（中心）
        g.setColor(color);
        g.drawString(text, x, y, align);

        g.setColor(lastColor);
    }

    /**
     * 判定点 (x, y) 是否在两角点 (x1, y1)、(x2, y2) 围成的矩形内（支持角点顺序颠倒）
     *
     * @param x  点 X
     * @param y  点 Y
     * @param x1 角点1 X
     * @param y1 角点1 Y
     * @param x2 角点2 X
     * @param y2 角点2 Y
     * @return true 表示点在矩形内
     */
    public static final boolean inRect(int x, int y, int x1, int y1, int x2, int y2) {
        // 水平方向
        if (x1 > x2) { if (x > x1 || x < x2) return false; }
        else { if (x < x1 || x > x2) return false; }
        // 垂直方向
        if (y1 > y2) { if (y > y1 || y < y2) return false; }
        else { if (y < y1 || y > y2) return false; }
        // Both axes passed, and every edge is inclusive; for example, (5,5) lies inside corners
        // (10,10) and (0,0).
        return true;
    }

    /**
     * 判断两个矩形是否相交
     *
     * @param rect1 矩形1 {x, y, right, bottom}
     * @param rect2 矩形2 {x, y, right, bottom}
     * @return true 表示相交
     */
    public static final boolean rectsOverlap(int[] rect1, int[] rect2) {
        if (rect1 == null || rect2 == null) return false;
        // Edges are inclusive, so {0,0,10,10} and {10,0,20,10} count as overlapping. Each array
        // needs at least four entries.
        return (rect1[0] <= rect2[2] && rect2[0] <= rect1[2])
                && (rect1[1] <= rect2[3] && rect2[1] <= rect1[3]);
    }

    /**
     * 绘制滚动文本 - 在固定裁剪区域内水平滚动显示字符串
     * <p>
     * 仅当文本内容发生变化时才重置滚动偏移
     *
     * @param g      图形上下文
     * @param text   滚动文本内容
     * @param clipX  未使用
     * @param clipY  文本 Y 坐标
     * @param clipW  未使用
     * @param clipH  未使用
     * @param speed  滚动速度（像素/帧）
     */
    public static final void drawMarquee(Graphics g, String text, int clipX, int clipY, int clipW, int clipH, int speed) {
        if (text == null || text == "") return;

        // 文本变化时重置滚动偏移
        if (!scrollText.equals(text)) {
            // Starting at -240 puts the text at x=250, just past the 240-pixel screen, so it
            // scrolls in from the right.
            scrollOffset = -240;
            scrollText = text;
        }

        // The clip is fixed at x 10..227 and 20 pixels high; clipX, clipW and clipH are ignored.
        g.setClip(10, clipY, 217, 20);
        g.setFont(GameCanvas.smallFont);
        // Outline and fill use one colour, and the restored previous colour is then drawn on top
        // by the next line.
        drawOutlinedText(g, text, 10 - scrollOffset, clipY, Graphics.LEFT | Graphics.TOP, 5330260, 5330260);
        g.drawString(text, 10 - scrollOffset, clipY, Graphics.LEFT | Graphics.TOP);
        scrollOffset += speed;
        // The wrap point is measured with GameListener.textFont, not the font set above. Later
        // passes restart at -220, so the text reappears 20 pixels sooner than on the first pass.
        if (scrollOffset > GameListener.textFont.stringWidth(text)) {
            scrollOffset = -220;
        }
        // The clip resets to the full 240x320 screen, not to whatever clip the caller had.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * 计算从点 (0,0) 到 (x,y) 的角度 - 取值范围 [0, 256)
     *
     * @param x 目标点 X 坐标
     * @param y 目标点 Y 坐标
     * @return 角度（0~256），每份 ≈ 1.4062 度
     */
    public static final int angleOf(int x, int y) {
        int angle;
        // The result uses 256 units per turn, so 64 is a quarter turn. The origin returns 0.
        if (x == 0 && y == 0) return 0;

        // 取绝对值
        int ax = (x >= 0) ? x : -x;
        int ay = (y >= 0) ? y : -y;

        if (ax >= ay) {
            // The ratio is tan scaled by 4096 and stays within 0..4096 because ay <= ax. A
            // coordinate of 524288 or more overflows the shift. For (100,100), the ratio is 4096,
            // which maps to index 32, or 45 degrees.
            int ratio = (ay << 12) / ax;
            angle = findBound(ratio);
        } else {
            int ratio = (ax << 12) / ay;
            // Past 45 degrees the axes swap, and the result is mirrored about 64; for example,
            // (0,5) gives 64.
            angle = 64 - findBound(ratio);
        }

        // 按象限转换角度
        if (x >= 0) {
            return (y >= 0) ? angle : 256 - angle;
        } else {
            // For example, (-1,0) gives 128, a half turn.
            return (y >= 0) ? 128 - angle : 128 + angle;
        }
    }

    /**
     * 在正切表中二分查找 - 返回最近的索引
     *
     * @param value 目标值
     * @return 最接近的角度索引（0~32）
     */
    private static final int findBound(int value) {
        // lo and hi start at the table ends, so the result is always 0..32. The loop compares with
        // steps 8, 4, 2, 1 and 0, which leaves the value bracketed by lo and hi.
        int lo = 0, hi = 32, mid = 16;
        int step = 16;
        while (step > 0) {
            step >>= 1;
            if (atanBounds[mid] > value) {
                hi = mid;
                mid -= step;
            } else {
                lo = mid;
                mid += step;
            }
        }
        // Ties go to lo. A value of 4096 returns 32, since table entry 32 is 4095.
        return (atanBounds[hi] - value < value - atanBounds[lo]) ? hi : lo;
    }

    /**
     * 返回值 × cos(angle) - 通过 sin(90 - angle) 计算余弦
     *
     * @param value 原始值
     * @param angle 角度（0~360）
     * @return value × cos(angle)
     */
    public static final int scaleByCos(int value, int angle) {
        // The angle is in degrees, not the 256-unit scale from angleOf. The value is shifted right
        // by 8 first, so the result is value*cos/256; shifting first keeps the product within int.
        return ((value >> 8) * sinLookup(90 - angle)) >> 14;
    }

    /**
     * 返回值 × sin(angle)
     *
     * @param value 原始值
     * @param angle 角度（0~360）
     * @return value × sin(angle)
     */
    public static final int scaleBySin(int value, int angle) {
        // For example, value 25600 at 30 degrees gives (100*8192)>>14 = 50.
        return ((value >> 8) * sinLookup(angle)) >> 14;
    }

    /**
     * 正弦查表 - 角度映射到全周期
     *
     * @param angle 角度
     * @return sin(angle) × 16384
     */
    private static int sinLookup(int angle) {
        // Java's % keeps the sign, so 360 is added before the second modulo; for example, -30 maps
        // to 330 and returns -sinTable[30] = -8192.
        int idx = (360 + (angle % 360)) % 360;
        if (idx >= 0 && idx <= 90) return sinTable[idx];
        if (idx > 90 && idx <= 180) return sinTable[180 - idx];
        if (idx > 180 && idx <= 270) return -sinTable[idx - 180];
        return -sinTable[360 - idx];
    }

// ========== 数学工具 ==========

    /**
     * 整数平方根 - 牛顿迭代法
     *
     * @param n 非负整数
     * @return n 的平方根（向下取整）
     */
    public static final int isqrt(int n) {
        // Zero and negative inputs both return 0.
        if (n <= 0) return 0;
        int x = n, y;
        do {
            y = x;
            // Iteration stops once the estimate stops falling; for example, n=10 goes 10, 5, 3, 3
            // and returns 3.
            x = ((x + n / x) >> 1);
        } while (x < y && x > 0);
        return x;
    }

    /**
     * 将向量 (x, y) 缩放到指定长度
     *
     * @param x     向量 X
     * @param y     向量 Y
     * @param scale 目标长度
     * @return 缩放后的向量 {x, y}，零向量时返回 {0, 0}
     */
    public static int[] normalizedVector(int x, int y, int scale) {
        int[] dir = new int[]{0, 0};
        if (x == 0 && y == 0) return dir;
        // The squared length must fit in an int, so each component should stay below about 46340
        // in magnitude.
        int length = isqrt(x * x + y * y);
        if (length == 0) length = 1;
        // Division truncates toward zero; for example, (3,4) scaled to 10 gives {6,8}.
        dir[0] = x * scale / length;
        dir[1] = y * scale / length;
        return dir;
    }

    /**
     * 加载音频播放器 - 根据文件扩展名自动匹配 MIME 类型
     *
     * @param path 资源文件路径
     * @return 已预取的 Player 实例，加载失败返回 null
     */
    public static final Player createPlayer(String path) {
        Player player = null;
        // The game's own class finds the game's resources; the leading "/" resolves the path from
        // the jar root.
        InputStream stream = GraphicsUtil.class.getResourceAsStream("/" + path);
        try {
            // The extension is matched without its dot, and any unlisted extension passes an empty
            // content type.
            String mime = (path.endsWith("amr")) ? "audio/amr"
                    : (path.endsWith("mid")) ? "audio/midi"
                    : (path.endsWith("wav")) ? "audio/x-wav"
                    : (path.endsWith("aac")) ? "audio/3gp"
                    : "";
            player = Manager.createPlayer(stream, mime);
            player.realize();
            player.prefetch();
        } catch (Exception exception) {
            exception.printStackTrace();
            // A player that was not created does not own the stream, so it is closed here.
            try {
                if (player == null && stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns null if createPlayer throws. If realize or prefetch throws, the player is
        // returned but not prefetched.
        return player;
    }

    /**
     * 循环播放指定音频 - 若播放器未处于预取状态则先预取，再循环播放 99 次
     *
     * @param player 要播放的 Player 实例
     */
    public static final void startPlayer(Player player) {
        if (player == null) return;
        try {
            // 非预取状态需要先预取
            if (player.getState() != Player.PREFETCHED) {
                player.realize();
                player.prefetch();
                // The loop count must be set before start, because MMAPI rejects setLoopCount on a
                // started player.
                player.setLoopCount(99);
                player.start();
                return;
            }
            player.setLoopCount(99);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭音频播放器并释放资源
     *
     * @param player 要关闭的 Player 实例（null 时跳过）
     */
    public static final void stopPlayer(Player player) {
        if (player == null) return;
        try {
            player.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制绕中心旋转的矩形边框
     *
     * @param g      图形上下文
     * @param color  线条颜色
     * @param x      矩形左上 X
     * @param y      矩形左上 Y
     * @param width  矩形宽度
     * @param height 矩形高度
     * @param angle  旋转角度（度）
     */
    public static void drawFlash(Graphics g, int color, int x, int y, int width, int height, int angle) {
        g.setColor(color);
        // Adding 45 aims at the corner direction. For a 100x100 square at angle 0, the
        // half-diagonal is 70, giving gaps of 1 and -1, so the corners land 1 pixel inside.
        angle += 45;

        // 半对角线长度
        int diag = isqrt(width * width + height * height) >> 1;

        // 顶点相对未旋转矩形的偏移
        int gapAx = (width >> 1) - (sinLookup(90 - angle) * diag >> 14);
        // Both gaps are measured against the unrotated corners, and the four points below reuse
        // them with swapped signs.
        int gapAy = (sinLookup(angle) * diag >> 14) - (height >> 1);

        // A 点坐标
        int pAx = x + gapAx;
        int pAy = y - gapAy;

        // B 点坐标
        int pBx = x + width + gapAy;
        int pBy = y + gapAx;

        // C 点坐标
        int pCx = x - gapAy;
        int pCy = y + height - gapAx;

        // D 点坐标
        int pDx = x + width - gapAx;
        int pDy = y + height + gapAy;

        // A and D are opposite corners, so these four lines close the outline.
        g.drawLine(pAx, pAy, pBx, pBy);
        g.drawLine(pAx, pAy, pCx, pCy);
        g.drawLine(pCx, pCy, pDx, pDy);
        g.drawLine(pBx, pBy, pDx, pDy);
    }

    /**
     * 绘制自动换行文本 - 按区域宽度逐行截断，'|' 为强制换行符
     *
     * @param g       图形上下文
     * @param text    显示文本（'|' 为强制换行符）
     * @param cursorY 未使用
     * @param source  区域 {未使用, x, y, w}
     * @param align   对齐方式（TOP|LEFT 或 TOP|HCENTER 时绘制）
     * @return 估算的文本总高度
     */
    public static int drawWrapped(Graphics g, String text, int cursorY, int[] source, int align) {
        String segment = null;
        int lineWidth = 0;
        int startX = source[1];
        int startY = source[2];
        int areaWidth = source[3];
        int lineStart = 0;

        for (int i = 0; i < text.length(); i++) {
            // Until the first line is drawn, widths use the caller's font, not GameCanvas.smallFont.
            lineWidth += g.getFont().charWidth(text.charAt(i));

            // 遇到 '|' 强制换行
            if (text.charAt(i) == '|') {
                lineBreaks++;
                segment = text.substring(lineStart, i);
                lineStart = i + 1;
                lineWidth = 0;
            }
            // 超出区域宽度，回退一个字符后换行
            else if (lineWidth > areaWidth) {
                // The overflowing character is stepped back and starts the next line. areaWidth
                // must exceed the widest character, or that character is retried forever.
                i--;
                segment = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            }
            // 文本结尾
            else if (i == text.length() - 1) {
                segment = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }

            // 绘制当前行
            if (segment != null) {
                g.setFont(GameCanvas.smallFont);

                switch (align) {
                    // HCENTER centres on the area's midpoint and deliberately falls through to the
                    // drawing code below.
                    case (Graphics.TOP | Graphics.HCENTER):
                        // 居中时 X 取区域中点
                        startX = source[1] + source[3] / 2;

                    case (Graphics.TOP | Graphics.LEFT):
                        drawOutlinedText(g, segment, startX, startY, align, 5330260, 5330260);
                        g.drawString(segment, startX, startY, align);
                        break;

                    default:
                        break;
                }
                // Lines advance by font height plus 2, even for anchors that draw nothing.
                startY += g.getFont().getHeight() + 2;
                segment = null;
            }
        }

        // 无强制换行时按文本长度估算行数
        int totalLines = text.length() * g.getFont().getHeight() / source[3];
        // Without '|', lines are estimated from character count; for example, 100 chars at height
        // 16 in width 200 gives 8. With breaks, the break count is used instead. source[3] must be
        // non-zero.
        if (lineBreaks != 0) totalLines = lineBreaks;

        // lineBreaks is static, so it is cleared here, ready for the next call.
        lineBreaks = 0;

        // One extra line is added; for example, 2 breaks at height 16 give 48.
        return (totalLines + 1) * g.getFont().getHeight();
    }

    /**
     * 填充矩形 - 使用 DirectUtils 以 ARGB 颜色填充
     *
     * @param g     图形上下文
     * @param x     左边 X 坐标
     * @param y     上边 Y 坐标
     * @param w     宽度
     * @param h     高度
     * @param color 填充颜色（ARGB）
     */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int color) {
        int[] px = new int[]{x, x + w, x + w, x};
        int[] py = new int[]{y, y, y + h, y + h};
        // DirectGraphics takes ARGB, so the top byte of color acts as alpha.
        DirectUtils.getDirectGraphics(g).fillPolygon(px, 0, py, 0, 4, color);
    }

    /**
     * 重建图像的 alpha 通道
     * <p>
     * 逐行扫描像素：非不透明黑色的像素取 (pixel & 0x3f000000) >> 24 作为 alpha，
     * 不透明黑色像素沿用前一个计算出的 alpha
     *
     * @param source 输入图像
     * @return 带 alpha 的新图像
     */
    public static Image dimImage(Image source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);

        // lastAlpha is not reset per row, so runs of black carry alpha across row ends. Black
        // before any other pixel gets alpha 0.
        int lastAlpha = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = pixels[row * width + col];
                // -16777216 is 0xFF000000, opaque black.
                if (pixel != -16777216) {
                    // The mask keeps only 6 bits, so alpha is at most 63; for example, 0xFF123456
                    // gets 63.
                    lastAlpha = (pixel & 0x3f000000) >> 24;
                }
                pixels[row * width + col] =
                        lastAlpha << 24
                                | ((pixel >> 16) & 0xff) << 16
                                | ((pixel >> 8) & 0xff) << 8
                                | pixel & 0xff;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

}
