package app.util;

import common.GameListener;
import game.GameCanvas;

/**
 * 后台线程 - 异步执行存档加载或保存操作以免阻塞 UI 线程，完成后等待 300ms
 */
public final class PollThread extends Thread implements GameListener, Runnable {

    /**
     * 操作模式: 0=加载, 1=保存
     */
    private int mode;

    /**
     * 操作结果
     */
    public boolean result;

    /**
     * 执行次数
     */
    private int attempts;

    public PollThread(int mode) {
        this.mode = mode;
    }

    /**
     * 线程主体 - 根据模式调用加载或保存方法
     * <p>
     * 1. 根据模式调用 loadSave() 或 saveGame()
     * 2. 计数加一并 sleep 300ms
     * 3. 计数不大于 0 且结果为 false 时继续
     */
    public final void run() {
        // attempts becomes 1 after the first pass, so the body runs once: one call, then a 300 ms
        // sleep.
        do {
            try {
                switch (mode) {
                    case 0:
                        // 加载存档
                        result = GameCanvas.loadSave();
                        break;
                    case 1:
                        // 保存游戏
                        result = GameCanvas.saveGame();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                return;
            }

            attempts++;
            try {
                Thread.sleep(300L);
            } catch (Exception e) {
                ErrorLogger.log(e);
                return;
            }
        } while (attempts <= 0 && !result);
        // result keeps what the call returned; the caller sees the run is over once the thread ends.
    }
}
