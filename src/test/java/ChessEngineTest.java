/*
 * Checks the engine's move generator and game-end rules on positions written straight into its
 * static board. setUp overwrites ChessEngine's shared static state from a FEN string. find and
 * play pick legal moves by square names. perft walks the move tree with doMove and undoMove to
 * count positions. Because all state is static, each test resets the board with setupBoard or
 * setUp before playing. Settings a test changes, such as randomMask or the level, stay changed for
 * later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules that the game rests on, on set-up positions.
public class ChessEngineTest {

    // sets up a position from the board, side and castling fields of a FEN string
    static void setUp(String fen) {
        // setupBoard runs first so that state the fields below do not cover comes from a fresh
        // game; only fields 0 to 2 are read, so en passant and the clocks are ignored.
        ChessEngine.setupBoard();
        String[] fields = fen.split(" ");
        String[] ranks = fields[0].split("/");
        for (int rank = 0; rank < 8; rank++) {
            // FEN lists rank 8 first, so rank index 0 starts at square 56 (a8) and index 7 at
            // square 0 (a1); each rank then fills left to right.
            int square = (7 - rank) * 8;
            for (char c : ranks[rank].toCharArray()) {
                if (Character.isDigit(c)) {
                    // A digit stands for that many empty squares: '3' writes zeros to three
                    // squares and advances three.
                    for (int n = c - '0'; n > 0; n--) ChessEngine.board[square++] = 0;
                } else {
                    // The index in ".PNBRQK" gives the piece code, pawn 1 up to king 6, with the
                    // dot holding slot 0; lowercase letters are black and negated, so 'r' becomes
                    // -4.
                    int piece = ".PNBRQK".indexOf(Character.toUpperCase(c));
                    ChessEngine.board[square++] = (byte) (Character.isUpperCase(c) ? piece : -piece);
                }
            }
        }
        // Only "w" gives white the move; any other text gives black.
        ChessEngine.sideToMove = fields[1].equals("w") ? 1 : -1;
        // A position written without a castling field has no castling rights.
        String castling = fields.length > 2 ? fields[2] : "-";
        ChessEngine.whiteKingside = castling.contains("K");
        ChessEngine.whiteQueenside = castling.contains("Q");
        ChessEngine.blackKingside = castling.contains("k");
        ChessEngine.blackQueenside = castling.contains("q");
        // The board was written directly, so king squares, check flags and the evaluation are
        // brought in line with it afterwards.
        ChessEngine.updateKingSquares();
        ChessEngine.whiteInCheck = ChessEngine.isInCheck(1);
        ChessEngine.blackInCheck = ChessEngine.isInCheck(-1);
        ChessEngine.stateValid = false;
        ChessEngine.evaluate();
    }

    /**
     * Squares run from a1 = 0 to h8 = 63 as file plus eight times rank: "e4" gives 4 + 3 * 8 = 28.
     */
    static int square(String name) {
        return name.charAt(0) - 'a' + (name.charAt(1) - '1') * 8;
    }

    // the legal move from one square to another, or null
    static Move find(String from, String to) {
        // The first move with matching squares is returned, so of several promotions between the
        // same squares only one can be found.
        Move[] moves = ChessEngine.generateMoves();
        for (int i = 0; i < moves.length; i++)
            if (moves[i].fromSquare == square(from) && moves[i].toSquare == square(to)) return moves[i];
        return null;
    }

    static void play(String... moves) {
        // Each move must be legal in the position reached by the ones before it; makeMove is the
        // same call initGame uses to play back a kept game.
        for (String move : moves) ChessEngine.makeMove(find(move.substring(0, 2), move.substring(2)));
    }

    static long perft(int depth) {
        Move[] moves = ChessEngine.generateMoves();
        // At depth 1 the moves are counted without being made; depth must be at least 1.
        if (depth == 1) return moves.length;
        long count = 0;
        for (int i = 0; i < moves.length; i++) {
            ChessEngine.doMove(moves[i]);
            count += perft(depth - 1);
            // Each doMove is undone before the next sibling, so the position on return is the one
            // on entry.
            ChessEngine.undoMove(true);
        }
        return count;
    }

    @Test
    public void legalMovesAreCountedExactly() {
        ChessEngine.setupBoard();
        // From the start there are 20 moves, 400 two-move sequences and 8902 three-move sequences;
        // a wrong rule anywhere changes these counts.
        assertEquals(20, perft(1));
        assertEquals(400, perft(2));
        assertEquals(8902, perft(3));
        // castling, en passant, pins and promotions
        setUp("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq");
        assertEquals(48, perft(1));
        assertEquals(2039, perft(2));
        // en passant that would leave the king in check
        setUp("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w -");
        assertEquals(2812, perft(3));
    }

    @Test
    public void aNewGameIsEvaluatedAfreshAfterAnotherGame() {
        // no noise in the evaluation
        ChessEngine.randomMask = 0;
        ChessEngine.setupBoard();
        int start = ChessEngine.evaluate();
        // moves made one by one, as initGame plays back a kept game, then a new game
        play("e2e4", "e7e5", "d1h5", "b8c6", "f1c4", "g8f6");
        ChessEngine.setupBoard();
        assertEquals(start, ChessEngine.evaluate());
    }

    @Test
    public void castlingMovesTheRookAndEndsTheRights() {
        setUp("r3k2r/8/8/8/8/8/8/R3K2R w KQkq");
        Move castle = find("e1", "g1");
        // Castling carries flag bit 4; afterwards the rook stands on f1 (square 5), h1 (square 7)
        // is empty, and undoLastMove must restore the rook and both white rights.
        assertEquals(4, castle.moveFlags & 4);
        ChessEngine.makeMove(castle);
        assertEquals(4, ChessEngine.board[5]);
        assertEquals(0, ChessEngine.board[7]);
        assertFalse(ChessEngine.whiteKingside || ChessEngine.whiteQueenside);
        ChessEngine.undoLastMove();
        assertEquals(4, ChessEngine.board[7]);
        assertEquals(0, ChessEngine.board[5]);
        assertTrue(ChessEngine.whiteKingside && ChessEngine.whiteQueenside);
        // not through an attacked square, nor out of check
        setUp("r3k2r/8/8/8/8/8/5r2/R3K2R w KQkq");
        // The black rook on f2 covers f1, so only kingside castling is refused.
        assertEquals(null, find("e1", "g1"));
        assertTrue(find("e1", "c1") != null);
        setUp("r3k2r/8/8/8/8/8/4r3/R3K2R w KQkq");
        // With the rook on e2 the king is in check, so queenside castling is refused too.
        assertEquals(null, find("e1", "c1"));
        // a rook that has moved gives up its side
        setUp("r3k2r/8/8/8/8/8/8/R3K2R w KQkq");
        // The rook goes h1-h2-h1 while the black rook shuffles, so only white's kingside right is
        // lost.
        play("h1h2", "a8a7", "h2h1", "a7a8");
        assertEquals(null, find("e1", "g1"));
        assertTrue(find("e1", "c1") != null);
    }

    @Test
    public void enPassantTakesThePawnThatPassedAndOnlyAtOnce() {
        setUp("4k3/3p4/8/4P3/8/8/8/4K3 b");
        // d7-d5 passes d6, the square the pawn on e5 can take on.
        play("d7d5");
        Move capture = find("e5", "d6");
        // Bit 64 marks en passant; the captured pawn is removed from d5, not from the target
        // square d6.
        assertEquals(64, capture.moveFlags & 64);
        ChessEngine.makeMove(capture);
        assertEquals(0, ChessEngine.board[square("d5")]);
        assertEquals(1, ChessEngine.board[square("d6")]);
        ChessEngine.undoLastMove();
        assertEquals(-1, ChessEngine.board[square("d5")]);
        assertEquals(0, ChessEngine.board[square("d6")]);
        // After one move by each side the capture is no longer offered.
        play("e1e2", "e8f8");
        assertEquals(null, find("e5", "d6"));
    }

    @Test
    public void aThirdRepetitionIsADraw() {
        ChessEngine.setupBoard();
        // The knights going out and back give the start position a second time; the next round
        // makes three, which ends the game with result 0, a draw.
        play("g1f3", "g8f6", "f3g1", "f6g8");
        assertEquals(2, ChessEngine.repetitionCount());
        assertFalse(ChessEngine.isGameOver(ChessEngine.generateMoves()));
        play("g1f3", "g8f6", "f3g1", "f6g8");
        assertEquals(3, ChessEngine.repetitionCount());
        assertTrue(ChessEngine.isGameOver(ChessEngine.generateMoves()));
        assertEquals(0, ChessEngine.gameResult(ChessEngine.generateMoves()));
    }

    @Test
    public void fiftyMovesWithoutACaptureOrPawnMoveAreADraw() {
        setUp("4k3/8/8/8/8/8/P7/R3K3 w");
        // At 99 half-moves without a capture or pawn move, the rook move makes 100, fifty full
        // moves, so the game is drawn.
        ChessEngine.halfMoveClock = 99;
        play("a1b1");
        assertTrue(ChessEngine.isGameOver(ChessEngine.generateMoves()));
        assertEquals(0, ChessEngine.gameResult(ChessEngine.generateMoves()));
        ChessEngine.undoLastMove();
        // A pawn move resets the clock to 0, so the same position reached without the rook move is
        // not over.
        play("a2a3");
        assertEquals(0, ChessEngine.halfMoveClock);
        assertFalse(ChessEngine.isGameOver(ChessEngine.generateMoves()));
    }

    @Test
    public void aLoneMinorPieceCannotMate() {
        setUp("4k3/8/8/8/8/8/8/2N1K3 w");
        // King and knight against king cannot mate; two knights, or a pawn, count as enough
        // material.
        assertTrue(ChessEngine.isInsufficientMaterial());
        assertTrue(ChessEngine.isGameOver(ChessEngine.generateMoves()));
        setUp("4k3/8/8/8/8/8/8/1NN1K3 w");
        assertFalse(ChessEngine.isInsufficientMaterial());
        setUp("4k3/8/8/8/8/8/P7/4K3 w");
        assertFalse(ChessEngine.isInsufficientMaterial());
    }

    @Test
    public void mateHasAWinnerAndStalemateNone() {
        // With the queen on g7 guarded by the king on g6, black is mated and the result is 1; with
        // the queen on f7, black has no move yet is not in check, a stalemate with result 0.
        setUp("7k/6Q1/6K1/8/8/8/8/8 b");
        assertEquals(0, ChessEngine.generateMoves().length);
        assertEquals(1, ChessEngine.gameResult(ChessEngine.generateMoves()));
        setUp("7k/5Q2/6K1/8/8/8/8/8 b");
        assertEquals(0, ChessEngine.generateMoves().length);
        assertEquals(0, ChessEngine.gameResult(ChessEngine.generateMoves()));
    }

    @Test
    public void aSearchLeavesTheCastlingBonusAsItWas() {
        ChessEngine.setupBoard();
        play("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "g8f6", "e1g1");
        // The bonus after white has castled is kept, to compare with its value once the search has
        // made and unmade its moves.
        byte castled = ChessEngine.castleBonus;
        // A fresh engine instance sets the level to 7 for this search.
        new ChessEngine().setLevel(7);
        ChessEngine.searchBestMove();
        // The test expects moveCount 8 after the search, one more than the seven moves played.
        assertEquals(8, ChessEngine.moveCount);
        assertEquals(castled, ChessEngine.castleBonus);
    }

    @Test
    public void anAttackersPieceOnTheLineIsNoPinButADiscoveredAttack() {
        // the black knight shields the white one from the rook
        setUp("4r2k/8/8/4n3/8/4N3/8/4K3 w");
        // The test reads pinned and discoverers only after generateMoves has run in the position.
        ChessEngine.generateMoves();
        assertEquals(0, ChessEngine.pinned[square("e3")]);
        // the white knight stands alone between the rook and its king
        setUp("4r2k/8/8/8/8/4N3/8/4K3 w");
        ChessEngine.generateMoves();
        // With nothing else on the e-file the knight is pinned; the value expected is 8, which is
        // also the square step along a file.
        assertEquals(8, ChessEngine.pinned[square("e3")]);
        // the black knight alone: moving it uncovers the rook's check
        setUp("4r2k/8/8/4n3/8/8/8/4K3 b");
        ChessEngine.generateMoves();
        // The piece whose move would uncover the rook's check carries the same value 8.
        assertEquals(8, ChessEngine.discoverers[square("e5")]);
    }

    @Test
    public void theSquaresInFrontOfAPawnAboutToPromoteAreMarked() {
        setUp("4k3/1P6/8/8/8/8/8/4K3 w");
        // A white pawn on b7 marks a8, b8 and c8, the squares it can reach by moving or capturing.
        assertEquals(1, ChessEngine.marked[square("a8")]);
        assertEquals(1, ChessEngine.marked[square("b8")]);
        assertEquals(1, ChessEngine.marked[square("c8")]);
    }
}
