/*
 * Runs an in-game purchase paid for by text message, as a state machine kept in the static field
 * state. trySend checks the item's purchase limit and enters the confirmation state 0. Each frame,
 * drawStatus draws the page for the current state and tick reads keys to move between states.
 * Confirming starts a background thread whose run calls sendText, which sets state 2 on success or
 * 3 on failure for tick to handle. An item's purchase completes once pendingCounts reaches its
 * entry in messageCounts, and all counts persist in a single RMS record read by the static
 * initializer and rewritten by saveRecord.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import common.GameListener;
import game.Actor;
import game.GameCanvas;

/**
 * 短信购买管理 - 在游戏内发送短信购买道具，并通过 RMS 持久化购买记录
 */
public final class SmsPurchase implements GameListener, Runnable {

    /**
     * RMS 记录库名称
     */
    private static String recordName = "SMSSav_SKY";

    /**
     * 当前状态:
     -1=完成, 0=确认, 1=发送中, 2=成功, 3=失败, 4=退出确认
     */
    public static byte state = -1;

    /**
     * 当前购买项索引
     */
    private static byte selectedIndex = -1;

    /**
     * 各项已完成购买次数
     */
    public static short[] completedCounts = new short[]{0, 0, 0, 0, 0};

    /**
     * 各项最大可购买次数限制
     */
    private static short[] limits = new short[]{1, 1, 1, 1, 32767};

    /**
     * 各项当前已发送的短信条数
     */
    private static short[] pendingCounts = new short[]{0, 0, 0, 0, 0};

    /**
     * RMS 记录库
     */
    private static RecordStore recordStore;

    /**
     * RMS 写入缓冲
     */
    private static byte[] recordBuffer = new byte[completedCounts.length << 2];

    /**
     * 确认页的滚动位置（-40~60）
     */
    private static int scrollX = 60;

    /**
     * 发送线程使用的实例
     */
    private static SmsPurchase instance = new SmsPurchase();

    /**
     * 短信连接
     */
    private static MessageConnection connection;

    /**
     * 短信消息
     */
    private static TextMessage message;

    /**
     * 购买结果是否已提交
     */
    private static boolean sentFlag = false;

    /**
     * 各项所需短信条数
     */
    private static String[] messageCounts = new String[]{"2", "1", "1", "1", "1"};

    /**
     * 激活页的配图（空白占位图）
     */
    private static Image picture = Image.createImage(240, 90);

    // 首次使用时读回 saveRecord 写入的购买记录
    static {
        // The record layout must match saveRecord: five shorts of completedCounts, then five of
        // pendingCounts. If the store has no record, both arrays keep their all-zero defaults; on
        // an exception, values read before the failure stay.
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                for (int i = 0; i < 5; i++) {
                    completedCounts[i] = dis.readShort();
                }
                for (int i = 0; i < 5; i++) {
                    pendingCounts[i] = dis.readShort();
                }
            }
            // The store is closed right after reading, and saveRecord reopens it on every save, so
            // no open handle is held between calls.
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the single instance field is ever created, and it serves as the Runnable for the send
     * thread.
     */
    private SmsPurchase() {
    }

    /**
     * 保存购买记录到 RMS
     * <p>
     * 记录格式：5 个 short 的 completedCounts，随后 5 个 short 的 pendingCounts
     */
    private static void saveRecord() {
        try {
            // Passing true creates the store if it is missing, so the first save also works on a
            // device that has no record yet.
            recordStore = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // completedCounts
            for (int i = 0; i < 5; i++) {
                dos.writeShort(completedCounts[i]);
            }
            // pendingCounts
            for (int i = 0; i < 5; i++) {
                dos.writeShort(pendingCounts[i]);
            }
            // Ten shorts give 20 bytes, the same size as the initial buffer (5 << 2 = 20).
            recordBuffer = baos.toByteArray();

            // 写记录
            if (recordStore.getNumRecords() == 0) {
                // In a fresh store the first added record gets id 1, which is the id that
                // setRecord and the static initializer use afterwards.
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            } else {
                recordStore.setRecord(1, recordBuffer, 0, recordBuffer.length);
            }
            recordStore.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 尝试进入购买流程 - 校验购买次数后进入确认状态
     *
     * @param index 购买项索引
     * @return true=进入购买流程, false=已达次数上限
     */
    public static boolean trySend(byte index) {
        // Items 0 to 3 have a limit of 1, so each can be bought once; item 4's limit of 32767
        // makes it repeatable. An index outside 0 to 4 throws from the array access.
        if (completedCounts[index] >= limits[index]) {
            return false;
        }
        selectedIndex = index;
        state = 0;
        // Clearing sentFlag lets state 2 commit this new purchase once, even when an earlier
        // purchase already set the flag.
        sentFlag = false;
        // The marquee shows how many messages have been sent against the number required. For
        // example, item 0 with one sent reads 1 of "2".
        GraphicsUtil.drawMarquee(GameCanvas.screenGraphics,
                new StringBuffer().append(GameCanvas.purchaseItems[index]).append("已发送").append(pendingCounts[index]).append("条，共需发送").append(messageCounts[index]).append("条").toString(),
                10, 263, 220, 20, 3);
        return true;
    }

    /**
     * 绘制购买状态页 - 根据当前状态显示不同内容
     * <p>
     * 状态说明：
     * -1: 购买完成，提示继续
     * 0: 确认购买
     * 1: 发送中
     * 2: 发送成功
     * 3: 发送失败，提示原因
     * 4: 退出确认
     *
     * @param g 图形上下文
     */
    public static void drawStatus(Graphics g) {
        // The background is redrawn first, so each state's text draws over a fresh screen every
        // frame.
        GameCanvas.drawBackground(22);

        switch (state) {
            case -1:
                // 状态-1：购买完成
                GameCanvas.screenGraphics.setColor(0x15DEEE);
                GameCanvas.drawWrappedText("已经购买成功,存档完毕!按任意键继续!", GameCanvas.screenGraphics, 0, 1024, 10, 20, 200, 300, 2);
                break;

            case 0:
                // 状态0：显示购买确认页
                Graphics sg = g;

                GameCanvas.spriteSheet.drawFrame(0, 0x11, 60, 5, false, false, 0);
                GameCanvas.spriteSheet.drawFrame(0, 15, 120, 55, false, true, 0);
                GameCanvas.spriteSheet.drawFrame(0, 15, 120, 270, false, false, 0);
                // The frame index 5 + selectedIndex picks an item-specific image from sprites[46].
                GameCanvas.sprites[46].drawFrame(0, 5 + selectedIndex, 95, 12, false, false, 0);

                // Only item 0 gets the picture, the shorter text box and the scroll hints; the
                // other items get a taller text box.
                if (selectedIndex == 0) {
                    sg.setClip(0, 165, picture.getWidth(), picture.getHeight());
                    sg.drawImage(picture, 0, 165, 0);
                    sg.setClip(0, 0, 240, 320);

                    // drawWrappedText returns the updated cursor, and tick compares it with
                    // textLength to decide whether confirming is allowed yet.
                    GameCanvas.textCursor = GameCanvas.drawWrappedText(
                            new StringBuffer().append(GameCanvas.purchaseItems[selectedIndex]).append("已发送").append(pendingCounts[selectedIndex]).append("条，共需发送").append(messageCounts[selectedIndex]).append("条").toString(),
                            GameCanvas.screenGraphics, GameCanvas.textCursor[0], GameCanvas.textCursor[1], 10, 60, 210, 100, 2);
                    sg.setClip(0, 0, 240, 320);

                    // 根据按键调整滚动位置
                    if (GameCanvas.isHeld(2) || GameCanvas.justPressed(2)) {
                        scrollX -= 3;
                    } else if (GameCanvas.isHeld(1) || GameCanvas.justPressed(1)) {
                        scrollX += 3;
                    }

                    // 限制滚动范围，未到边界时绘制提示
                    if (scrollX >= 60) {
                        scrollX = 60;
                    } else {
                        GameCanvas.screenGraphics.setColor(0x15DEEE);
                        GameCanvas.screenGraphics.drawString(GameCanvas.statusTexts[0], 235, 80, 24);
                    }
                    if (scrollX <= -40) {
                        scrollX = -40;
                    } else {
                        GameCanvas.screenGraphics.setColor(0x15DEEE);
                        GameCanvas.screenGraphics.drawString(GameCanvas.statusTexts[1], 235, 140, 24);
                    }
                } else {
                    sg.setClip(0, 0, 240, 320);
                    GameCanvas.textCursor = GameCanvas.drawWrappedText(
                            new StringBuffer().append(GameCanvas.purchaseItems[selectedIndex]).append("已发送").append(pendingCounts[selectedIndex]).append("条，共需发送").append(messageCounts[selectedIndex]).append("条").toString(),
                            GameCanvas.screenGraphics, GameCanvas.textCursor[0], GameCanvas.textCursor[1], 10, 60, 210, 200, 2);
                }
                break;

            // tick does nothing in state 1, so this page stays up until the send thread sets state
            // 2 or 3.
            case 1:
                // 状态1：发送中
                GameCanvas.drawWrappedText("短信发送中，请稍候……", GameCanvas.screenGraphics, 0, 1024, 10, 20, 220, 300, 2);
                break;

            case 2:
                // 状态2：发送成功
                GameCanvas.screenGraphics.setColor(0x15DEEE);
                GameCanvas.drawWrappedText("信息发送成功，感谢您对《天空战纪2》的支持，存档完毕!请按左软键继续。", GameCanvas.screenGraphics, 0, 1024, 10, 20, 200, 300, 2);
                break;

            case 3:
                // 状态3：发送失败
                GameCanvas.screenGraphics.setColor(0x15DEEE);
                GameCanvas.drawWrappedText("信息发送失败，请按任意键返回。1.短信发送权是否禁用了。2.是否从正版渠道中获得该游戏。3.是否在手机上运行该游戏。4.也许是网络原因，请稍候再尝试。",
                        GameCanvas.screenGraphics, 0, 1024, 10, 20, 200, 300, 2);
                break;

            case 4:
                // 状态4：确认退出提示
                GameCanvas.screenGraphics.setColor(0x15DEEE);
                GameCanvas.drawWrappedText("确定退出正版激活返回主菜单?", GameCanvas.screenGraphics, 0, 1024, 10, 20, 220, 300, 2);
                break;

            default:
                break;
        }
    }

    /**
     * 每帧逻辑 - 处理购买确认、发送、错误、返回等状态流转
     * <p>
     * 状态流转：
     * 0 -> 1（发送中） -> 2（成功）/3（失败）
     */
    public static void tick() {
        if (state == 0) {
            // 用户确认购买
            if (GameCanvas.isHeld(65536) && GameCanvas.textLength == GameCanvas.textCursor[1] + 1) {
                // Confirming requires the whole text shown (textLength equal to textCursor[1] + 1). The
                // state is set before the thread starts, so later frames wait in state 1.
                state = 1;
                new Thread(instance).start();
                scrollX = 60;
            }
            // 返回
            if (GameCanvas.isHeld(131072)) {
                resetState();
                scrollX = 60;
                GameCanvas.textCursor[0] = 0;
                GameCanvas.textCursor[1] = 0;
                return;
            }
        } else if (state == 1) {
            // 发送中，无需操作
        } else if (state == 2) {
            // 检测是否还需继续发送
            if (pendingCounts[selectedIndex] < Integer.parseInt(messageCounts[selectedIndex]) && !sentFlag) {
                if (GameCanvas.hasInput()) {
                    state = 0;
                }
            } else {
                // 提交购买结果
                if (!sentFlag) {
                    pendingCounts[selectedIndex] = 0;
                    completedCounts[selectedIndex]++;
                    saveRecord();
                    sentFlag = true;
                }

                // 按购买项跳转
                switch (selectedIndex) {
                    case 0:
                        if (GameCanvas.isHeld(1114112)) {
                            if (GameCanvas.previousScreenId == 20) {
                                GameCanvas.setScene(11);
                            } else {
                                GameCanvas.setScene(12);
                            }
                        }
                        break;
                    case 1:
                        if (GameCanvas.isHeld(1114112)) {
                            GameCanvas.setScene(22);
                            Actor.mode = 4;
                            GameCanvas.gameState = 5;
                        }
                        break;
                    case 2:
                        if (GameCanvas.isHeld(65536)) {
                            GameCanvas.setScene(22);
                            Actor.player.setWeapon(17);
                        }
                        break;
                    case 3:
                        if (GameCanvas.isHeld(65536)) {
                            GameCanvas.setScene(22);
                            Actor.bombCount = -1;
                        }
                        break;
                    case 4:
                        if (GameCanvas.isHeld(1114112)) {
                            GameCanvas.setScene(12);
                            Actor.phase = 4;
                            Actor.player.hp = Actor.player.maxHp;
                            Actor.mode = 4;
                            GameCanvas.gameState = 5;
                            Actor.restored = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            // The cursor is cleared on every state-2 frame, so the next text page drawn starts
            // from its beginning.
            GameCanvas.textCursor[0] = 0;
            GameCanvas.textCursor[1] = 0;
            return;
        } else if (state == 3) {
            // 发送失败，任意按键返回
            if (GameCanvas.hasInput()) {
                resetState();
                GameCanvas.textCursor[0] = 0;
                GameCanvas.textCursor[1] = 0;
                return;
            }
        } else if (state == 4) {
            // 确认退出
            if (GameCanvas.isHeld(65536)) {
                resetState();
                GameCanvas.textCursor[0] = 0;
                GameCanvas.textCursor[1] = 0;
                return;
            }
            // 取消
            if (GameCanvas.isHeld(131072)) {
                state = 0;
                GameCanvas.textCursor[0] = 0;
                GameCanvas.textCursor[1] = 0;
                return;
            }
        } else {
            // 任意键返回
            if (GameCanvas.hasInput()) {
                resetState();
                GameCanvas.textCursor[0] = 0;
                GameCanvas.textCursor[1] = 0;
            }
        }
    }

    /**
     * 线程入口 - 在后台线程中发送短信，以免阻塞界面
     */
    public final void run() {
        // sendText reports its outcome only through state, which tick then reads on the UI side.
        sendText(GameCanvas.purchaseItems[selectedIndex], "sms://10660000");
        GameCanvas.textCursor[0] = 0;
        GameCanvas.textCursor[1] = 0;
    }

    /**
     * 发送文本短信
     * <p>
     * 操作流程：
     * 1. 打开短信连接
     * 2. 创建文本消息
     * 3. 设置消息内容
     * 4. 发送
     * 5. 已发送条数加一并保存，状态设为 2
     *
     * @param text    短信内容
     * @param address 短信连接地址
     * @return true=成功 false=异常
     */
    private static boolean sendText(String text, String address) {
        try {
            // Opening and sending can block or throw, which is why this runs on its own thread
            // rather than inside tick.
            connection = (MessageConnection) Connector.open(address);
            message = (TextMessage) connection.newMessage("text");
            message.setPayloadText(text);
            connection.send(message);
            connection.close();
            // The count rises only after send returns, and it is saved at once so a sent message
            // stays counted; state 2 comes last, so tick's own save never overlaps this one.
            pendingCounts[selectedIndex]++;
            saveRecord();
            state = 2;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure pendingCounts is left unchanged, so a failed attempt never counts toward
            // the messages required.
            state = 3;
            return false;
        }
    }

    /**
     * 重置为完成状态
     * <p>
     * 根据当前购买项和来源场景跳转到相应界面
     */
    private static void resetState() {
        // state is set to -1 before the switch, so every branch leaves the completed-page state
        // unless item 0 overrides it. selectedIndex is -1 before trySend has ever run.
        state = -1;
        switch (selectedIndex) {
            case -1:
            case 1:
            case 2:
            case 3:
                GameCanvas.setScene(22);
                break;
            case 0:
                if (GameCanvas.previousScreenId == 20) {
                    if (GameCanvas.isHeld(65536)) {
                        GameCanvas.setScene(6);
                    } else {
                        // From screen 20 without key 65536 held, item 0 opens the exit
                        // confirmation. Confirming there with 65536 calls resetState again and
                        // reaches scene 6, while cancelling returns to state 0.
                        state = 4;
                    }
                } else {
                    GameCanvas.setScene(22);
                }
                break;
            case 4:
                GameCanvas.setScene(12);
                break;
            default:
                break;
        }
    }
}
