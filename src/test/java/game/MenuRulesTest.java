/*
 * Checks menu-level behaviour through the shared harness: the save record round trip, the
 * per-frame key queue, the repeated-press window, wrapped-text height, letter-by-letter dialog and
 * saves that fail. The tests run in name order because each one leaves the game and the in-memory
 * store as the next one finds them.
 */
package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.util.GraphicsUtil;

/**
 * The rules the menus rest on: the key queue, the double-press window, the save record and the
 * text helpers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    @Test
    public void a_saveWrittenBeforeIsReadOnTheFirstMenuAndWrittenBackByTheLoader() throws Exception {
        // The save is a byte, a boolean and 12 ints: 1 + 1 + 48 = 50 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(4);
        out.writeBoolean(true);
        for (int i = 0; i < 12; i++) {
            out.writeInt(i * 1000);
        }
        RecordStore store = RecordStore.openRecordStore("SKY.sav", true);
        // The store is empty here, so this becomes record 1, the one the game reads.
        store.addRecord(bytes.toByteArray(), 0, 50);
        store.closeRecordStore();
        toMenu();
        // The read runs in the background, so the test waits for its result.
        await(() -> get("unlockedCount").equals(4));
        assertEquals(Boolean.TRUE, get("unlocked"));
        assertEquals(11000, ((int[]) get("scores"))[11]);
        set("unlockedCount", 5);
        // The count, changed just above, must come back through the loader's write.
        GameCanvas.setScene(6);
        frames(25);
        await(() -> RecordStore.openRecordStore("SKY.sav", false).getRecord(1)[0] == 5);
        byte[] saved = RecordStore.openRecordStore("SKY.sav", false).getRecord(1);
        // Byte 1 is the boolean written as 1, and the record keeps its 50 bytes.
        assertEquals(1, saved[1]);
        assertEquals(50, saved.length);
    }

    @Test
    public void b_keyStatesAreQueuedOnePerFrameAndAFullQueueDropsTheRest() throws Exception {
        toMenu();
        // '8' steps down like the arrow; the queue holds five states.
        for (int i = 0; i < 4; i++) {
            // Eight states arrive before any frame runs. The five-state queue keeps press,
            // release, press, release, press, so the selection moves down three times, one state
            // per frame.
            canvas.keyPressed(56);
            canvas.keyReleased(56);
        }
        frames(1);
        // One frame uses one state: the first press moves the selection from 0 to 1.
        assertEquals(1, get("selection"));
        frames(6);
        assertEquals(3, get("selection"));
        // '2' (code 50) steps back up, and '1' does not move the selection.
        press(50);
        assertEquals(2, get("selection"));
        press('1');
        assertEquals(2, get("selection"));
    }

    @Test
    public void c_aSecondPressWithinFourFramesIsReportedAsRepeated() throws Exception {
        GameCanvas.setScene(13);
        // A second press right after a full press and release falls inside the window, so
        // keysRepeated holds the centre key's bit for that one frame.
        press(FIRE);
        canvas.keyPressed(FIRE);
        frames(1);
        assertEquals(1048576, get("keysRepeated"));
        frames(1);
        assertEquals(0, get("keysRepeated"));
        canvas.keyReleased(FIRE);
        // Five frames after the release, the next press falls outside the four-frame window.
        frames(5);
        canvas.keyPressed(FIRE);
        frames(1);
        assertEquals(0, get("keysRepeated"));
        canvas.keyReleased(FIRE);
        frames(1);
    }

    @Test
    public void d_wrappedTextHeightCountsBreaksOrEstimatesFromLength() {
        int h = g.getFont().getHeight();
        // '|' breaks the line, giving three lines of font height; the width sits at index 3 of the
        // area.
        assertEquals(3 * h, GraphicsUtil.drawWrapped(g, "ab|cd|ef", 0, new int[]{0, 0, 0, 100, 0}, 20));
        int[] area = {0, 0, 0, 40, 0};
        // Without breaks the height is estimated; e.g. a 16-pixel font over width 40 gives 160 /
        // 40 + 1 = 5 lines, or 80 pixels.
        assertEquals((10 * h / 40 + 1) * h, GraphicsUtil.drawWrapped(g, "abcdefghij", 0, area, 20));
    }

    @Test
    public void e_dialogTextShowsOneMoreLetterPerCallAndWaitsAtThePageEnd() throws Exception {
        GameCanvas.setScene(12);
        // 100 wide letters, more than one page of the box holds.
        String text = "";
        for (int i = 0; i < 20; i++) {
            text += "\u4e00\u4e8c\u4e09\u56db\u4e94";
        }
        int[] cursor = {0, 0};
        // cursor holds the page start and the number of letters shown, and each call shows one
        // more.
        cursor = GameCanvas.drawWrappedText(text, g, cursor[0], cursor[1], 20, 260, 190, 40, 2);
        assertEquals(1, cursor[1]);
        cursor = GameCanvas.drawWrappedText(text, g, cursor[0], cursor[1], 20, 260, 190, 40, 2);
        assertEquals(2, cursor[1]);
        for (int i = 0; i < 60; i++) {
            // Enough calls to fill the page; the count then stops short of the text's end while
            // the page start stays 0.
            cursor = GameCanvas.drawWrappedText(text, g, cursor[0], cursor[1], 20, 260, 190, 40, 2);
        }
        int pageEnd = cursor[1];
        assertTrue(pageEnd < text.length() - 1);
        assertEquals(0, cursor[0]);
        // The centre key starts the next page after the last letter shown.
        set("keysNewlyPressed", 1048576);
        cursor = GameCanvas.drawWrappedText(text, g, cursor[0], cursor[1], 20, 260, 190, 40, 2);
        assertEquals(pageEnd + 1, cursor[0]);
        set("keysNewlyPressed", 0);
    }

    @Test
    public void f_aSaveThatCannotBeReadOrWrittenIsNotTakenAsDone() throws Exception {
        // Record 1 is gone while the store still holds a record, so both the read and the write
        // of the save fail.
        RecordStore store = RecordStore.openRecordStore("SKY.sav", true);
        // Adding two records and deleting record 1 leaves a store in which record 1 can be neither
        // read nor set.
        store.addRecord(new byte[50], 0, 50);
        store.addRecord(new byte[50], 0, 50);
        store.deleteRecord(1);
        store.closeRecordStore();
        set("loadState", 0);
        set("loadingThread", null);
        toMenu();
        frames(1);
        // The failed read leaves loadState at 0 instead of marking the save as done.
        assertEquals(0, get("loadState"));
        set("loadState", 1);
        set("loadingThread", null);
        // Screen 30 starts the save on a background thread, and joining the thread waits for the
        // failed write.
        GameCanvas.setScene(30);
        frames(1);
        ((Thread) get("loadingThread")).join();
        frames(1);
        // The failed write leaves loadState at the value set before it.
        assertEquals(1, get("loadState"));
    }
}
