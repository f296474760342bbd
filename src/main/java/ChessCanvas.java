import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The board screen and its commands. All its state is static and shared with ChessMidlet and
 * ChessEngine, so there is one board per process.
 */
public class ChessCanvas extends Canvas implements CommandListener {

    protected static ChessMidlet midlet;
    protected static Display display;
    protected static ChessEngine game;

    // 0 before the first tick, 1 while an alert or a list covers the board or the game has ended,
    // 2 while the board is in play
    protected static int screenState = 0;
    // 0 player against the engine, 1 the engine plays both sides, 2 two players
    protected static int gameType = 0;
    // bit 2 shows the check and opening-name alerts
    protected static int flags = 2;
    // 1 or -1: which side is at the bottom
    protected static int bottomSide = 1;
    protected static boolean pieceSelected = false;
    protected static boolean cursorShown = false;
    protected static boolean repaintNeeded = false;
    protected static boolean textChanged = false;

    // the running tick timer
    private static Move timer;

    // move list, oldest first
    protected static Vector lines = new Vector();

    private static final Command newCommand = new Command("New", Command.SCREEN, 1);
    private static final Command undoCommand = new Command("Undo", Command.SCREEN, 2);
    private static final Command moveCommand = new Command("Move", Command.SCREEN, 3);
    private static final Command levelCommand = new Command("Level", Command.SCREEN, 4);
    private static final Command gameCommand = new Command("Game", Command.SCREEN, 5);
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 6);
    private static final Command stopCommand = new Command("Stop", Command.STOP, 1);
    /**
     * The order in which the commands are added; the tests read it back as "New Undo Move Level
     * Game Exit".
     */
    private static final Command[] gameCommands = { newCommand, undoCommand, moveCommand, levelCommand, gameCommand,
            exitCommand };
    private static final Command[] thinkingCommands = { stopCommand };
    /**
     * Empty at first, so the first setCommands has nothing to remove.
     */
    private static Command[] shownCommands = {};

    private static final String[] gameTypes = { "Player vs engine", "Engine vs engine", "Two players" };

    // texts 64 to 80, by number
    private static final String[] texts = { "Promote to", "Queen", "Rook", "Bishop", "Knight", "Draw",
            "Stalemate or fifty moves", "Threefold repetition", null, "Insufficient material", "Checkmate",
            "The engine won", "You won", null, null, null, "Check" };

    public ChessCanvas(Display display) {
        ChessCanvas.display = display;
        ChessMidlet.canvas = this;
        // the progress bar under the board is as long as the board is wide
        ChessEngine.progressMax = 120;
        try {
            ChessMidlet.piecesImage = Image.createImage("/pieces.png");
        } catch (IOException e) {
            // A missing or unreadable image stops construction with an unchecked exception, since
            // the constructor declares none.
            throw new RuntimeException(e.toString());
        }
        setCommandListener(this);
        display.setCurrent(this);
        // the first tick, after 5 s, calls initGame and startGame
        timer = new Move(true);
    }

    // first tick: create the engine and set up the board
    public static void initGame() {
        game = new ChessEngine();
        // Level 4 is the starting level; a test that changes the level selects 4 again before it
        // ends.
        game.setLevel(4);
        ChessEngine.setupBoard();
        // the game kept by Exit, if any
        try {
            // With false, a store that was never created throws RecordStoreNotFoundException,
            // which is a RecordStoreException, and play starts fresh.
            RecordStore store = RecordStore.openRecordStore("game", false);
            // Record 1 is the one saveGame adds to a new store. A record stored with no bytes
            // reads back as null, which the loop treats as no moves.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            // Each move reads itself from the current offset and reports its size, so the record
            // is a plain run of moves with no count or separator.
            for (int posn = 0; data != null && posn < data.length;) {
                Move move = new Move(data, posn, data.length - posn);
                posn += move.getSize();
                pushLine(move.toString());
                ChessEngine.makeMove(move);
            }
        } catch (RecordStoreException e) {
            // nothing stored: the game starts from the beginning
        }
        ChessMidlet.resetGame();
    }

    // the moves of the game, in order, into one record, replacing what was stored before
    private static void saveGame() {
        // Two passes over the chain: the first sizes the buffer exactly, and the second fills it
        // with writeTo, which returns the bytes it wrote. With no moves, an empty record is
        // stored.
        Move first = ChessEngine.linkMoveHistory();
        int size = 0;
        for (Move move = first; move != null; move = move.nextMove) size += move.getSize();
        byte[] data = new byte[size];
        int posn = 0;
        for (Move move = first; move != null; move = move.nextMove) posn += move.writeTo(data, posn);
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            // A new store gives its first record the id 1, which initGame and later saves then
            // use.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, size);
            else store.setRecord(1, data, 0, size);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // the game is not kept
        }
    }

    // put the board in play, fully repainted, with the game commands
    public static void startGame() {
        screenState = 2;
        // Always the full game set, so this also takes away Stop.
        setCommands(gameCommands);
        repaintNeeded = true;
        display.setCurrent(ChessMidlet.canvas);
    }

    // the engine is thinking: Stop is the only command
    public static void showThinkingCommands() {
        setCommands(thinkingCommands);
    }

    private static void setCommands(Command[] commands) {
        // The previous set is removed first so that no command shows twice; the array is kept so
        // it can be removed next time.
        for (int i = 0; i < shownCommands.length; i++) ChessMidlet.canvas.removeCommand(shownCommands[i]);
        for (int i = 0; i < commands.length; i++) ChessMidlet.canvas.addCommand(commands[i]);
        shownCommands = commands;
    }

    // restart the tick timer, so its period follows the state and the idle count starts again
    public synchronized static void restartTimer() {
        // Synchronized on the class; the old timer is stopped before its replacement is made.
        if (timer != null) timer.stop();
        timer = new Move(false);
    }

    public static String lookupString(int number) {
        // Valid numbers run from 64 to 80, and any other number throws
        // ArrayIndexOutOfBoundsException. 72 and 77 to 79 give null. For example, 80 gives "Check"
        // and 74 gives "Checkmate".
        return texts[number - 64];
    }

    public static void pushLine(String line) {
        lines.addElement(line);
    }

    // an alert over the board; when it closes, the board comes back through startGame
    public static void showAlert(String text) {
        screenState = 1;
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        alert.setTimeout(2000);
        // With a listener set, lcdui hands the timeout or Done to commandAction as DISMISS_COMMAND
        // instead of going back on its own, and that branch calls startGame.
        alert.setCommandListener(ChessMidlet.canvas);
        display.setCurrent(alert);
    }

    // the end-of-game alert; the board comes back, and play stops until a new game
    public static void showResult(int title, int text, byte result) {
        screenState = 1;
        // The game commands replace Stop, which shows while the engine thinks.
        setCommands(gameCommands);
        // A result of 0 shows as information, above 0 as confirmation, below 0 as alarm.
        Alert alert = new Alert(lookupString(title), lookupString(text), null,
                result == 0 ? AlertType.INFO : result > 0 ? AlertType.CONFIRMATION : AlertType.ALARM);
        // No listener is set, so dismissing this alert never reaches commandAction: screenState
        // stays 1 until New or a list calls startGame.
        alert.setTimeout(Alert.FOREVER);
        // after the screens already on their way, so that the alert returns to the board
        display.setCurrent(alert);
    }

    // a frame on the 15x15 square at x, y: 1 the cursor, 2 the selected piece, 0 none
    public static void drawMarker(Graphics graph, int x, int y, int mark) {
        if (mark == 0) return;
        // Blue for the cursor, red for the selected piece.
        graph.setColor(mark == 1 ? 0x0000ff : 0xff0000);
        // drawRect covers width plus one pixels, so 14 gives the 15-pixel square, and the inner
        // frame of 12 makes the border two pixels thick.
        graph.drawRect(x, y, 14, 14);
        graph.drawRect(x + 1, y + 1, 12, 12);
    }

    // the search's progress in a bar under the board
    public void drawProgress(Graphics graph) {
        // Later drawing with this Graphics stays inside the bar, x 4 to 123 and rows 124 to 127,
        // until the clip is set again.
        graph.setClip(4, 124, ChessEngine.progressMax, 4);
        graph.setColor(0xffffff);
        // The whole bar is cleared first, so a shorter bar or no search leaves no green behind.
        graph.fillRect(4, 124, ChessEngine.progressMax, 4);
        if (ChessEngine.searching) {
            graph.setColor(0x008000);
            graph.fillRect(4, 124, ChessEngine.progress, 4);
        }
    }

    // the newest moves that fit, beside the board
    public void paintText(Graphics graph) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The text column starts two pixels to the right of the board, which is 120 pixels wide
        // from x 4.
        int x = 126;
        int width = getWidth() - x;
        graph.setClip(x, 0, width, getHeight());
        graph.setColor(0xffffff);
        graph.fillRect(x, 0, width, getHeight());
        graph.setColor(0x000000);
        graph.setFont(font);
        // Only the lines that fit are drawn: a 160-pixel screen and a 16-pixel font give (160 - 2)
        // / 16 = 9 rows, so the last 9 moves show. An empty list draws nothing.
        int count = Math.min(lines.size(), (getHeight() - 2) / font.getHeight());
        for (int i = 0; i < count; i++) {
            // Index lines.size() - count + i takes the newest count lines, with the oldest of them
            // at the top.
            graph.drawString((String) lines.elementAt(lines.size() - count + i), x + 2,
                    2 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void paint(Graphics graph) {
        // a full repaint starts from a clear screen, so nothing of an alert or a list is left
        if (repaintNeeded) {
            graph.setColor(0xffffff);
            graph.fillRect(0, 0, getWidth(), getHeight());
        }
        ChessMidlet.paint(graph);
    }

    // shown again after a menu, a list or an alert covered it: the whole board is drawn
    protected void showNotify() {
        repaintNeeded = true;
    }

    protected void keyPressed(int keyCode) {
        // a key before the first tick would restart the timer, and initGame would never run
        if (screenState != 0) ChessMidlet.handleKey(keyCode);
    }

    // the game commands, and the level and game-type lists
    public void commandAction(Command command, Displayable displayable) {
        if (command == Alert.DISMISS_COMMAND) {
            startGame();
        } else if (command == List.SELECT_COMMAND) {
            List list = (List) displayable;
            // The two lists are told apart by size: the game list has 3 items and the level list
            // 10. The selected index is the game type or the level.
            if (list.size() == gameTypes.length) gameType = list.getSelectedIndex();
            else game.setLevel(list.getSelectedIndex());
            startGame();
        } else if (command == newCommand) {
            ChessEngine.setupBoard();
            lines.removeAllElements();
            ChessMidlet.resetGame();
            startGame();
        } else if (command == undoCommand) {
            ChessEngine.undoLastMove();
            // The move list may already be empty, as when no move was made.
            if (!lines.isEmpty()) lines.removeElementAt(lines.size() - 1);
            textChanged = true;
            ChessMidlet.syncBoard();
            repaint();
        } else if (command == moveCommand) {
            // with no move to play, a search would never end
            if (ChessEngine.generateMoves().length > 0) ChessMidlet.endTurn();
        } else if (command == stopCommand) {
            // Engine against itself becomes player against engine, so after the stopped search the
            // engine does not go on with the other side.
            if (gameType == 1) gameType = 0;
            ChessEngine.stopSearch();
        } else if (command == exitCommand) {
            // Saved before notifyDestroyed, which ends the MIDlet.
            saveGame();
            midlet.notifyDestroyed();
        } else if (command == levelCommand) {
            List list = new List("Level", List.IMPLICIT);
            // Levels 0 to 9; the index chosen is the level.
            for (int i = 0; i < 10; i++) list.append("Level " + i, null);
            showList(list);
        } else if (command == gameCommand) {
            List list = new List("Game", List.IMPLICIT, gameTypes, null);
            // The current type is preselected.
            list.setSelectedIndex(gameType, true);
            showList(list);
        }
    }

    private void showList(List list) {
        // State 1 while the list covers the board; a selection returns through startGame.
        screenState = 1;
        list.setCommandListener(this);
        display.setCurrent(list);
    }
}
