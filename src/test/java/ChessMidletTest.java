/*
 * Runs the MIDlet in MicroEmulator's headless host and drives it the way a user would. Keys go
 * straight to the canvas's keyPressed, and commands go straight to the shown screen's listener,
 * found through lcdui's package-private getters. The host runs its own threads, so each step that
 * waits on the engine, a timer or the display polls with waitFor. The MIDlet starts once per
 * class, and every test begins with newGame. newGame clears an alert, waits out any search and
 * picks the game type before New.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

// The MIDlet as MicroEmulator's headless host runs it, driven by keys and commands.
public class ChessMidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // With the record store in memory each run starts with no kept game; the first tick sets
        // screenState to 2.
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "ChessMidlet" });
        waitFor("the board after the first tick", () -> ChessCanvas.screenState == 2);
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms up to 600 times, about 30 seconds, then checks once more so a timeout
        // fails with the given description.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, done.getAsBoolean());
    }

    static Displayable shown() {
        return ChessCanvas.display.getCurrent();
    }

    // lcdui's own package-private getters, which the host uses to deliver commands
    static Object hidden(Displayable displayable, String getter) throws Exception {
        // Displayable declares the getter itself, so getDeclaredMethod on that class finds it for
        // a List, an Alert or the canvas alike.
        Method method = Displayable.class.getDeclaredMethod(getter);
        method.setAccessible(true);
        return method.invoke(displayable);
    }

    static String labels() throws Exception {
        String labels = "";
        // Labels are joined with spaces in the order the screen holds them, as in "New Undo Move
        // Level Game Exit".
        for (Object command : (Vector<?>) hidden(shown(), "getCommands")) labels += ((Command) command).getLabel() + " ";
        return labels.trim();
    }

    // chooses a command of the shown screen, as a soft key does
    static void command(String label) throws Exception {
        Displayable displayable = shown();
        for (Object command : (Vector<?>) hidden(displayable, "getCommands"))
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) hidden(displayable, "getCommandListener")).commandAction((Command) command, displayable);
                return;
            }
        fail(label + " is not among the commands: " + labels());
    }

    // picks an item of the shown list
    static void select(int index) throws Exception {
        waitFor("a list", () -> shown() instanceof List);
        List list = (List) shown();
        // SELECT_COMMAND is what an implicit list sends; ChessCanvas tells a game-type list from a
        // level list by its size.
        list.setSelectedIndex(index, true);
        ((CommandListener) hidden(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
        waitFor("the list to close", () -> shown() != list);
    }

    static void key(int keyCode) {
        ChessMidlet.canvas.keyPressed(keyCode);
    }

    // moves the cursor to a square such as "e2" and presses 5
    static void pick(String square) {
        // Seven presses each of 4 and 8 are enough to cross the eight squares, bringing the cursor
        // to the corner that 6 and 2 then count away from.
        for (int i = 0; i < 7; i++) {
            key(Canvas.KEY_NUM4);
            key(Canvas.KEY_NUM8);
        }
        int file = square.charAt(0) - 'a';
        int rank = square.charAt(1) - '1';
        // With black at the bottom the board is turned, so the count starts from the other corner:
        // e2 becomes 3 presses of 6 and 6 presses of 2.
        if (ChessCanvas.bottomSide < 0) {
            file = 7 - file;
            rank = 7 - rank;
        }
        for (int i = 0; i < file; i++) key(Canvas.KEY_NUM6);
        for (int i = 0; i < rank; i++) key(Canvas.KEY_NUM2);
        // Pressing 5 on the first pick selects the piece, and on the second it chooses the target.
        key(Canvas.KEY_NUM5);
    }

    // plays moves such as "e2e4" by keys
    static void play(String... moves) {
        for (String move : moves) {
            pick(move.substring(0, 2));
            pick(move.substring(2));
        }
    }

    static Alert alert() throws InterruptedException {
        waitFor("an alert", () -> shown() instanceof Alert);
        return (Alert) shown();
    }

    // a new game of the given type (0 against the engine, 1 the engine alone, 2 two players)
    static void newGame(int type) throws Exception {
        // An earlier test may leave an alert up; OK dismisses it so the board returns.
        if (shown() instanceof Alert) command("OK");
        // A search still running from an earlier test is waited out before the game is changed.
        waitFor("the board", () -> shown() == ChessMidlet.canvas && !ChessEngine.searching);
        command("Game");
        select(type);
        command("New");
        waitFor("the board", () -> shown() == ChessMidlet.canvas);
        assertEquals(0, ChessEngine.moveCount);
        assertEquals(0, ChessCanvas.lines.size());
        assertEquals(2, ChessCanvas.screenState);
    }

    @Test
    public void theEngineRepliesToAMoveByKeys() throws Exception {
        newGame(0);
        play("e2e4");
        // The engine answers on its own thread, and its reply becomes the second line.
        waitFor("the engine's reply in the move list", () -> ChessCanvas.lines.size() == 2);
        assertEquals("e2-e4", ChessCanvas.lines.elementAt(0));
        assertEquals(ChessEngine.moveAt(1).toString(), ChessCanvas.lines.elementAt(1));
        assertEquals(1, ChessEngine.sideToMove);
        // the opening's name pops up once, then the board is back in play
        assertEquals(ChessEngine.openingName, alert().getString());
        waitFor("the board", () -> shown() == ChessMidlet.canvas && ChessCanvas.screenState == 2);
        assertEquals("New Undo Move Level Game Exit", labels());
    }

    @Test
    public void aPawnPromotesToThePieceChosenInTheList() throws Exception {
        newGame(2);
        // White's a-pawn captures its way to b7, then takes the rook on a8, which opens the
        // promotion list.
        play("a2a4", "b7b5", "a4b5", "a7a6", "b5a6", "c8b7", "a6b7", "b8c6", "b7a8");
        waitFor("the promotion list", () -> shown() instanceof List);
        assertEquals("Promote to", shown().getTitle());
        // Item 3 gives the knight, code 2, on a8 (square 56), and the move is written with an N.
        select(3);
        assertEquals(2, ChessEngine.board[56]);
        assertEquals("b7xa8N", ChessCanvas.lines.lastElement());
        assertEquals(ChessMidlet.canvas, shown());
    }

    @Test
    public void mateEndsATwoPlayerGame() throws Exception {
        newGame(2);
        // Black mates on its second move.
        play("f2f3", "e7e5", "g2g4", "d8h4");
        Alert result = alert();
        assertEquals("Checkmate", result.getTitle());
        assertEquals("You won", result.getString());
        // After a result, play stays stopped, even once the board is shown again.
        assertNotEquals(2, ChessCanvas.screenState);
        command("OK");
        waitFor("the board", () -> shown() == ChessMidlet.canvas);
        assertNotEquals(2, ChessCanvas.screenState);
        // the mated side has no move for the engine to play
        command("Move");
        assertFalse(ChessEngine.searching);
        assertEquals("New Undo Move Level Game Exit", labels());
    }

    @Test
    public void moveHasTheEnginePlayTheSideToMove() throws Exception {
        newGame(2);
        play("f2f3", "e7e5", "g2g4");
        command("Move");
        Alert result = alert();
        assertEquals("Checkmate", result.getTitle());
        assertEquals("The engine won", result.getString());
        // The engine played black and mated on h4: square 7 + 3 * 8 = 31 holds -5, the black
        // queen.
        assertEquals(-5, ChessEngine.board[31]);
        // the player has white, the side the engine did not play
        assertEquals(1, ChessCanvas.bottomSide);
    }

    @Test
    public void aCheckByTheEngineIsAnnounced() throws Exception {
        newGame(2);
        play("e2e4", "d7d5", "f1b5", "d8d7");
        // The engine plays white and takes the queen on d7 (square 3 + 6 * 8 = 51) with the
        // bishop, giving check.
        command("Move");
        assertEquals("Check", alert().getString());
        assertEquals(3, ChessEngine.board[51]);
        waitFor("the board after the alert", () -> shown() == ChessMidlet.canvas && ChessCanvas.screenState == 2);
        // the board is turned to the player, who has black
        assertEquals(-1, ChessCanvas.bottomSide);
    }

    @Test
    public void undoTakesBackOneMove() throws Exception {
        newGame(2);
        play("e2e4", "e7e5");
        // Undo takes back only e7-e5: e7 (52) holds the pawn again, e5 (36) is empty, black is to
        // move and one line remains.
        command("Undo");
        assertEquals(1, ChessEngine.moveCount);
        assertEquals(-1, ChessEngine.sideToMove);
        assertEquals(-1, ChessEngine.board[52]);
        assertEquals(0, ChessEngine.board[36]);
        assertEquals(1, ChessCanvas.lines.size());
        // black plays again from the position before
        play("d7d5");
        // d7-d5 lands on square 35.
        assertEquals(-1, ChessEngine.board[35]);
    }

    // the top of the screen as the host last drew it, above the cursor on e4 however the board is turned
    static int[] screenTop() {
        javax.microedition.lcdui.Image screen = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage();
        // The top 47 rows are read as ARGB ints, one per pixel; only whether two such arrays are
        // equal matters.
        int[] pixels = new int[screen.getWidth() * 47];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), 47);
        return pixels;
    }

    @Test
    public void theWholeBoardIsDrawnAgainAfterAnotherScreen() throws Exception {
        newGame(2);
        play("e2e4");
        // The pause lets the host finish drawing the move and the cursor before the reference
        // pixels are taken.
        Thread.sleep(1000);
        int[] board = screenTop();
        // a screen of the host's over the board, then the board again, as the host's menu and its Back do,
        // on a device that does not name its platform
        String platform = System.clearProperty("microedition.platform");
        try {
            List menu = new List("Menu", List.IMPLICIT, new String[] { "Undo", "Move" }, null);
            ChessCanvas.display.setCurrent(menu);
            // The menu has to change these pixels first, or the later comparison would prove
            // nothing.
            waitFor("the menu drawn", () -> !Arrays.equals(board, screenTop()));
            ChessCanvas.display.setCurrent(ChessMidlet.canvas);
            waitFor("the board drawn again", () -> Arrays.equals(board, screenTop()));
        } finally {
            // The property is put back so later tests see the device as before.
            System.setProperty("microedition.platform", platform);
        }
    }

    @Test
    public void stopEndsTheEnginesGameAgainstItself() throws Exception {
        newGame(0);
        command("Level");
        // Choosing level 9 is expected to set randomMask to 3.
        select(9);
        assertEquals(3, ChessEngine.randomMask);
        command("Game");
        select(1);
        waitFor("a search past the book", () -> ChessCanvas.lines.size() >= 2 && ChessEngine.searching
                && shown() == ChessMidlet.canvas);
        // While the engine thinks, Stop is the only command shown.
        assertEquals("Stop", labels());
        // Stop switches the game back to player against the engine before stopping the search, so
        // the engine plays no further moves by itself.
        command("Stop");
        assertEquals(0, ChessCanvas.gameType);
        waitFor("the engine's move", () -> !ChessEngine.searching && shown() == ChessMidlet.canvas
                && ChessCanvas.screenState == 2);
        int played = ChessCanvas.lines.size();
        // Three seconds without a new line show the engine has stopped playing both sides.
        Thread.sleep(3000);
        assertEquals(played, ChessCanvas.lines.size());
        command("Level");
        // Level 4, the level initGame sets, is restored because engine state is shared with later
        // tests in this host.
        select(4);
    }
}
