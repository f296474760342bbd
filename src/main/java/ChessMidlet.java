/*
 * Runs the phone chess screen by keeping a byte copy of the engine board, a blinking cursor and a
 * selected square, and by redrawing only changed squares from one sprite sheet. Key presses go
 * through handleKey to moveCursor or to a lookup among ChessEngine.generateMoves(); applyMove
 * plays the move, syncBoard copies the engine board and marks changes, and endTurn hands play to
 * the engine. A repeating Move timer task calls updateGame, which polls for a finished search,
 * runs the same game-end checks and toggles the cursor blink. markSquare and paint share the dirty
 * list, and paint empties it after each draw. Promotions go through a List whose selection
 * commandAction turns into one of the pending moves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class ChessMidlet extends MIDlet  implements CommandListener {

    /**
     * Created in startApp, so every static method that uses it needs startApp to have run first.
     */
    protected static ChessCanvas canvas;


    // board state
    private static byte[] squareState = new byte[64];

    private static int cursorCol = 0;
    private static int cursorRow = 0;
    /**
     * Cursor and selection are file and rank, each 0 to 7; a selection of -1 means nothing has
     * been selected since the last clear.
     */
    private static int selCol = -1;
    private static int selRow = -1;

    // dirty tile indices for partial updates
    private static byte[] dirtySquares = new byte[32];
    /**
     * Number of valid entries in dirtySquares, each stored as col + row * 8 (file 3, rank 2 gives
     * 19); paint sets it back to 0.
     */
    private static int dirtyCount = 0;

    /**
     * Limits the opening-name alert to one appearance; resetGame clears it and setMessageShown
     * sets it from outside.
     */
    protected static boolean messageShown = false;


    // pawn promotion menu
    private static List promotionMenu;
    /**
     * Head of the promotion moves collected for the chosen squares, linked by nextMove and used by
     * commandAction.
     */
    private static Move pendingMove;

    // sprite sheet of the squares and pieces
    protected static Image piecesImage;

    public static void setMessageShown(){
        messageShown = true;
    }

    // called periodically by global timer
    public static void updateGame() {

        if (ChessEngine.searching) {
            // A non-null result means the search finished; no makeMove is called here, so
            // syncBoard shows whatever ChessEngine.board now holds.
            if (ChessEngine.resultMove != null) {
                ChessCanvas.pushLine(ChessEngine.resultMove.toString());
                ChessCanvas.textChanged = true;
                ChessEngine.searching = false;
                ChessEngine.stopRequested = false;
                syncBoard();
                ChessEngine.resultMove = null;
                ChessCanvas.restartTimer();

                //Check for game end
                Move moves[] = ChessEngine.generateMoves();

                // A result of 0 picks one of three showResult calls, tested in order: insufficient
                // material, a repetition count of 3 or more, then the rest. Any other result uses
                // a different pair with side value -1.
                if (ChessEngine.isGameOver(moves)) {
                    if (ChessEngine.gameResult(moves) == 0) {
                        if (ChessEngine.isInsufficientMaterial()) {
                            ChessCanvas.showResult(69, 73, (byte) 0);
                        } else if (ChessEngine.repetitionCount() >= 3) {
                            ChessCanvas.showResult(69, 71, (byte) 0);
                        } else {
                            ChessCanvas.showResult(69, 70, (byte) 0);
                        }
                    } else {
                        ChessCanvas.showResult(74, 75, (byte) -1);
                    }
                } else {
                    // With flag bit 2 set, the check alert and the opening alert each return
                    // early, which skips endTurn or startGame, the second restartTimer and this
                    // tick's cursor blink.
                    if ((ChessCanvas.flags & 2) != 0) {
                        if (ChessEngine.isInCheck(ChessEngine.sideToMove)) {
                            ChessCanvas.showAlert(ChessCanvas.lookupString(80));
                            return;
                        }
                    }

                    if ((ChessCanvas.flags & 2) != 0) {
                        // Popup opening name, if any
                        if (!messageShown) {
                            if (ChessEngine.openingName != null && ChessEngine.openingName.length() > 0) {
                                messageShown = true;
                                ChessCanvas.showAlert(ChessEngine.openingName);
                                return;
                            }
                        }
                    }

                    // Game type 1 gives the turn straight back to the engine, so it keeps
                    // searching.
                    if (ChessCanvas.gameType == 1) endTurn();
                    else ChessCanvas.startGame();

                }
                ChessCanvas.restartTimer();
            }
        } else {
            // With no search running, game type 1 on screen state 2 starts the engine from the
            // timer tick.
            if (ChessCanvas.gameType == 1 &&
                    ChessCanvas.screenState == 2) {
                endTurn();
            }
        }

        // handle cursor flashing
        ChessCanvas.cursorShown = ! ChessCanvas.cursorShown;
        // The cursor and selection squares are marked each tick so the flipped cursorShown value
        // gets drawn.
        markSquare(cursorCol, cursorRow);
        if (ChessCanvas.pieceSelected) markSquare(selCol, selRow);
        canvas.repaint();
    }

    // add a single square to dirty list
    private synchronized static void markSquare(int col, int row) {
        // A full list is not extended; the full-redraw flag makes paint draw all 64 squares
        // instead. Both this and paint are static synchronized, so the list is not changed during
        // a draw.
        if (dirtyCount == 32) ChessCanvas.repaintNeeded=true;
        else {
            dirtySquares[dirtyCount++] = (byte) (col + row * 8);
        }
    }

    // add a square index to dirty list
    private static void markSquareIndex(int index) {
        // For example, index 12 gives file 4, rank 1.
        markSquare(index % 8, index / 8);
    }

    // add a move to dirty square list
    private synchronized static void markMove(Move move) {
        // Flag 4 also marks from+1 and from+3, and flag 8 marks from-1 and from-4; a move from 4
        // with flag 4 marks 4, the target, 5 and 7.
        markSquareIndex(move.fromSquare);
        markSquareIndex(move.toSquare);
        if (move.moveFlags == 4) { // castle
            markSquareIndex(move.fromSquare + 1);
            markSquareIndex(move.fromSquare + 3);
        } else if (move.moveFlags == 8) {
            markSquareIndex(move.fromSquare - 1);
            markSquareIndex(move.fromSquare - 4);
        }
    }

    // convert file to X coordinate
    private static int fileToX(int file) {
        int x;
        // With bottomSide 1 file 0 is on the left; otherwise the board is mirrored. With 15 px squares,
        // file 7 with bottomSide 1 gives x = 105 + 4 = 109.
        if (ChessCanvas.bottomSide == 1) x = file * 15;
        else x = 105 - file * 15;
        x += 4;
        return x;
    }

    // convert rank to Y coordinate
    private static int rankToY(int rank) {
        int y;
        // With bottomSide 1 rank 0 is drawn at the bottom (y = 105 + 2), which flips the screen y axis.
        if (ChessCanvas.bottomSide == 1) y = 105 - rank * 15;
        else y = rank * 15;
        y += 2;
        return y;
    }

    // draw a single square
    private static void drawSquare(Graphics graph, int file, int rank,
                                   int state) {
        // Pixel position of the square's 15 by 15 cell on screen.
        int x = fileToX(file);
        int y = rankToY(rank);

        // setup Graphics object for square
        boolean odd = (file & 1) == (rank & 1);
        // The clip is one pixel wider and taller only when the platform property equals "j2me".
        int clip = 15 + ("j2me".equals(System.getProperty("microedition.platform")) ? 1 : 0);
        // The whole sprite sheet is drawn each time, and this clip leaves only one cell showing.
        graph.setClip(x, y, clip, clip);

        // draw square/piece sprite
        if (state == 0) {
            // The sheet is shifted so the wanted cell lands at (x, y). Empty squares use sheet row
            // 0 or 15 by parity, negative states use column -state * 15 in rows 0 or 15, and
            // positive states use column state * 15 in rows 30 or 45. For example, state -3 on an
            // odd square drawn at (19, 17) places the sheet at (-26, 2), so the cell from sheet
            // (45, 15) shows.
            graph.drawImage(piecesImage, x, y - (odd ? 0 : 15),
                    Graphics.TOP | Graphics.LEFT);
        } else if (state < 0) {
            graph.drawImage(piecesImage, x + state * 15, y - (odd ? 15 : 0),
                    Graphics.TOP | Graphics.LEFT);
        } else {
            graph.drawImage(piecesImage, x - state * 15, y - 30 - (odd ? 15 : 0),
                    Graphics.TOP | Graphics.LEFT);
        }

        // draw cursor rectangle, if required
        int mark = 0;
        // Marker 1 is the cursor and 2 the selection; the cursor wins on a shared square, and both
        // disappear while cursorShown is false.
        if (cursorCol == file && cursorRow == rank && ChessCanvas.cursorShown) mark = 1;
        else if (ChessCanvas.pieceSelected && selCol == file && selRow == rank && ChessCanvas.cursorShown) mark = 2;
        ChessCanvas.drawMarker(graph, x, y, mark);
    }

    // draw the board: all squares, or only the dirty ones
    public synchronized static void paint(Graphics graph) {

        canvas.drawProgress(graph);

        // Full redraw path: text and all squares, whatever is in the dirty list.
        if (ChessCanvas.repaintNeeded) {
            ChessCanvas.repaintNeeded = false;
            canvas.paintText(graph);
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++)
                    drawSquare(graph, x, y, squareState[x + y * 8]);
            ChessCanvas.textChanged = false;
        } else {
            if (ChessCanvas.textChanged) {
                canvas.paintText(graph);
                ChessCanvas.textChanged = false;
            }
            for (int i = 0; i < dirtyCount; i++) {
                int x = dirtySquares[i] % 8;
                int y = dirtySquares[i] / 8;
                drawSquare(graph, x, y, squareState[x + y * 8]);
            }
        }
        // Clearing the list after a full redraw is correct because those squares were just drawn.
        dirtyCount = 0;
    }

    // move selector cursor on board
    private static void moveCursor(int dx, int dy) {
        // Steps that would leave the board are ignored without a repaint; from column 7, dx 1 does
        // nothing.
        if (cursorCol + dx >= 0 && cursorCol + dx < 8 &&
                cursorRow + dy >= 0 && cursorRow + dy < 8) {
            markSquare(cursorCol, cursorRow);
            cursorCol += dx;
            cursorRow += dy;
            markSquare(cursorCol, cursorRow);
            if (ChessCanvas.pieceSelected) markSquare(selCol, selRow);
            canvas.repaint();
            ChessCanvas.restartTimer();
        }
    }

    // keypad handler: arrow key moves cursor, select moves piece
    public static void handleKey(int keyCode) {

        // Keypad keys form a 3 by 3 grid around 5. Keys 2, 4, 6 and 8 also accept the matching
        // game actions.
        if (keyCode == Canvas.KEY_NUM1) {
            // Deltas are scaled by bottomSide (1 or -1), so keypad directions follow the board when it
            // is shown flipped.
            moveCursor(-ChessCanvas.bottomSide, ChessCanvas.bottomSide);
        } else if ((keyCode == Canvas.KEY_NUM2) || (canvas.getGameAction(keyCode) == Canvas.UP)) {
            moveCursor(0, ChessCanvas.bottomSide);
        } else if (keyCode == Canvas.KEY_NUM3) {
            moveCursor(ChessCanvas.bottomSide, ChessCanvas.bottomSide);
        } else if ((keyCode == Canvas.KEY_NUM4) || (canvas.getGameAction(keyCode) == Canvas.LEFT)) {
            moveCursor(-ChessCanvas.bottomSide, 0);
        } else if ((keyCode == Canvas.KEY_NUM6) || (canvas.getGameAction(keyCode) == Canvas.RIGHT)) {
            moveCursor(ChessCanvas.bottomSide, 0);
        } else if (keyCode == Canvas.KEY_NUM7) {
            moveCursor(-ChessCanvas.bottomSide, -ChessCanvas.bottomSide);
        } else if ((keyCode == Canvas.KEY_NUM8) || (canvas.getGameAction(keyCode) == Canvas.DOWN)) {
            moveCursor(0, -ChessCanvas.bottomSide);
        } else if (keyCode == Canvas.KEY_NUM9) {
            moveCursor(ChessCanvas.bottomSide, -ChessCanvas.bottomSide);
        } else if ((keyCode == Canvas.KEY_NUM5) || (canvas.getGameAction(keyCode) == Canvas.FIRE)
                || (canvas.getGameAction(keyCode) == Canvas.GAME_A)) {
            // select piece or move
            if (!ChessEngine.searching && ChessCanvas.pieceSelected) {
                // Finds the first legal move from the selected square to the cursor square.
                Move[] moves = ChessEngine.generateMoves();
                int moveIndex = 0;
                for (; moveIndex < moves.length; ++moveIndex)
                    if (moves[moveIndex].fromSquare == selCol + selRow * 8 &&
                            moves[moveIndex].toSquare == cursorCol + cursorRow * 8) break;
                // With no matching move, control goes on to change the selection to the cursor
                // square, even if that square is empty.
                if (moveIndex < moves.length) {
                    if (moves[moveIndex].promotion != 0) {
                        // pawn promotion - chain all matching moves and show submenu
                        pendingMove = moves[moveIndex];
                        pendingMove.nextMove = null;
                        for (; moveIndex < moves.length; ++moveIndex) {
                            if (moves[moveIndex].fromSquare == selCol + selRow * 8 &&
                                    moves[moveIndex].toSquare == cursorCol + cursorRow * 8) {
                                moves[moveIndex].nextMove = pendingMove;
                                pendingMove = moves[moveIndex];
                            }
                        }
                        // commandAction maps item index i to piece 5 - i, so item 0 is piece 5 and
                        // item 3 is piece 2.
                        String items[] = new String[4];
                        items[0] = ChessCanvas.lookupString(65);
                        items[1] = ChessCanvas.lookupString(66);
                        items[2] = ChessCanvas.lookupString(67);
                        items[3] = ChessCanvas.lookupString(68);
                        promotionMenu = new List(ChessCanvas.lookupString(64), List.IMPLICIT, items, null);
                        // The midlet is the listener, so the menu choice arrives at commandAction.
                        promotionMenu.setCommandListener(ChessCanvas.midlet);
                        ChessCanvas.display.setCurrent(promotionMenu);
                        return;
                    } else {
                        // move piece
                        applyMove(moves[moveIndex]);
                        // The old selection square is marked so its marker is erased on the next
                        // paint.
                        ChessCanvas.pieceSelected = false;
                        markSquare(selCol, selRow);
                        selCol =  selRow = -1;
                        return;
                    }
                }
                // change selection
                markSquare(selCol, selRow);
                selCol = cursorCol;
                selRow = cursorRow;
                markSquare(selCol, selRow);
            } else if (squareState[cursorCol + cursorRow * 8] != 0) {
                // select piece
                ChessCanvas.pieceSelected = true;
                // A previous selection is marked only if one exists, to erase its marker.
                if (selCol >= 0 && selRow >= 0) markSquare(selCol, selRow);
                selCol = cursorCol;
                selRow = cursorRow;
                markSquare(cursorCol, cursorRow);
            }
        }
    }

    // hand the turn over to the engine
    public synchronized static void endTurn() {
        // Progress is reset and the canvas repainted before the search starts, so the bar starts
        // from zero.
        ChessCanvas.showThinkingCommands();
        ChessEngine.progress = 0 ;
        canvas.repaint();
        if (ChessCanvas.gameType != 1)
            ChessCanvas.bottomSide = -ChessEngine.sideToMove;
        ChessCanvas.game.startSearch();
        ChessCanvas.restartTimer();
    }

    // sync squareState[] with actual ChessEngine.board[]
    public synchronized static void syncBoard() {
        // Only squares that differ are marked; more than 32 changes, such as a new setup, overflow
        // into a full redraw.
        for (int i = 0; i < squareState.length; i++)
            if (squareState[i] != ChessEngine.board[i]) {
                squareState[i] = ChessEngine.board[i];
                markSquare(i % 8, i / 8);
            }
    }

    // end application, MIDlet style
    public final void destroyApp(boolean cond) {
    }

    // pause application, MIDlet style
    public final void pauseApp() {
    }

    // Handle new game
    public static void resetGame() {
        messageShown = false;
        // Set before syncBoard so the whole board and text are drawn even if no squares changed.
        ChessCanvas.repaintNeeded = true;
        ChessCanvas.bottomSide = 1;

        // sync screen with engine
        syncBoard();
        canvas.repaint();
    }

    // begin application, MIDlet style
    public void startApp() {
        ChessCanvas.midlet = this;
        // The canvas gets the Display, which it needs for setCurrent calls such as the one in
        // handleKey.
        canvas = new ChessCanvas(Display.getDisplay(this));
    }

    // apply a player move and check for game end
    private static void applyMove(Move move) {
        // The move is logged before makeMove, and toString reads only the move's own fields.
        ChessCanvas.pushLine(move.toString());
        ChessCanvas.textChanged = true;
        ChessEngine.makeMove(move);
        syncBoard();
        canvas.repaint();

        // Check for game end
        Move[] moves = ChessEngine.generateMoves();
        // Same end checks as updateGame, except a decisive result here passes side value 1 and
        // message 76. Game type 2 does not call endTurn; it only sets the full-redraw flag.
        if (ChessEngine.isGameOver(moves)) {
            if (ChessEngine.gameResult(moves) == 0) {
                if (ChessEngine.isInsufficientMaterial()) {
                    ChessCanvas.showResult(69, 73, (byte) 0);
                } else if (ChessEngine.repetitionCount() >= 3) {
                    ChessCanvas.showResult(69, 71, (byte) 0);
                } else {
                    ChessCanvas.showResult(69, 70, (byte) 0);
                }
            } else {
                ChessCanvas.showResult(74, 76, (byte) 1);
            }
        } else if (ChessCanvas.gameType != 2) endTurn();
        else ChessCanvas.repaintNeeded = true;
    }

    // promotion submenu selector handler
    public void commandAction(Command command, Displayable displayable) {
        // get piece selector from menu selection
        int piece = 5 - promotionMenu.getSelectedIndex();
        // Selection is cleared before the move is applied, so a later key press starts with no
        // selected square.
        Move move = pendingMove;
        promotionMenu = null;
        pendingMove = null;
        ChessCanvas.pieceSelected = false;
        selRow =  selCol = -1;
        for (; move != null; move = move.nextMove)
            if (move.promotion == piece || move.promotion == -piece) {
                // The canvas is shown again only when a move matches the chosen piece of either
                // sign; otherwise the menu stays on screen.
                ChessCanvas.display.setCurrent(canvas);
                applyMove(move);
                break;
            }
    }

}
