/*
 * Saves a two-player game through the Exit command, then reads it back with initGame in the same
 * host, whose record store lives in memory. The test checks that the board, side to move, move
 * count and last move-list line all match.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit ends the MIDlet, so this runs in a host of its own.
public class ChessMidletExitTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        ChessMidletTest.startMidlet();
    }

    @Test
    public void exitKeepsTheGameForTheNextStart() throws Exception {
        ChessMidletTest.newGame(2);
        ChessMidletTest.play("e2e4", "e7e5", "g1f3");
        byte[] board = ChessEngine.board.clone();
        ChessMidletTest.command("Exit");
        // Exit calls notifyDestroyed, after which the host's current MIDlet is no longer the one
        // that started.
        ChessMidletTest.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != ChessCanvas.midlet);
        ChessCanvas.initGame();
        assertArrayEquals(board, ChessEngine.board);
        assertEquals(-1, ChessEngine.sideToMove);
        assertEquals(3, ChessEngine.moveCount);
        assertEquals("g1-f3", ChessCanvas.lines.lastElement());
    }
}
