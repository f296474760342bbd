/*
 * Plays chess on a 64-byte board indexed rank*8+file. White pieces are the codes 1 to 6 (pawn,
 * knight, bishop, rook, queen, king), black pieces are their negatives, and all state lives in
 * static fields. doMove and undoMove change the position and keep a chunked move history; every
 * change clears stateValid, so computeAttackMaps rebuilds the per-square attack counts, pins and
 * discovered-check pieces before generateMoves or evaluate reads them. evaluate turns material,
 * attack counts, pawn structure, seeValue exchanges and king safety into a white-positive score,
 * and fills marked with the squares that negamax keeps searching past depth 0. searchBestMove runs
 * on its own thread through startSearch: it tries a book move, then a one-ply and a deeper negamax
 * search, and plays the result, while stopSearch sets stopRequested and waits for the thread.
 */
import java.util.Random;

class ChessEngine implements Runnable {
   /**
    * Written by run after searchBestMove ends; volatile so a thread other than the searcher sees
    * the final move.
    */
   static volatile Move resultMove;
   static volatile boolean searching = false;
   /**
    * Square index is rank*8+file, with rank 0 holding white's back rank; 0 is empty, a positive
    * code is a white piece and its negative the black one.
    */
   static byte[] board = new byte[64];
   /**
    * Copy taken by saveState; the repetition counters compare earlier positions against it and
    * restoreState copies it back.
    */
   static byte[] savedBoard = new byte[64];
   /**
    * Indexed by piece type 0 to 6; the king counts 0, so material sums ignore it.
    */
   private static final int[] pieceValues = { 0, 100, 320, 340, 510, 960, 0 };
   /**
    * Same values as pieceValues except the king at 100000, so an exchange step that ends with a
    * king taking on a defended square scores so badly that seeValue declines it.
    */
   private static final int[] captureValues = { 0, 100, 320, 340, 510, 960, 100000 };
   /**
    * Indexed by how far a passed pawn has advanced: the rank itself for white, 7 minus the rank
    * for black.
    */
   private static final byte[] passedPawnBonus = { 0, 15, 15, 30, 58, 75, 125, 0 };
   /**
    * Bit mask for the random noise evaluate adds; for example, a mask of 7 gives noise from -3 to
    * 4 after centring.
    */
   static int randomMask;
   private static byte searchDepth;
   private static byte depthFactor;
   /**
    * Holds 0, -1 or -2 and is copied into quiescenceLimit; negamax keeps searching marked squares
    * at depths greater than this value, so negative values allow plies below depth 0.
    */
   private static byte quiescenceDepth;
   static Random random = new Random();
   /**
    * Per-square weights rebuilt by evaluatePositionalTerms and multiplied into the attack-count
    * term of evaluate.
    */
   static byte[] squareScores = new byte[64];
   /**
    * Bit 1 marks squares on the eight lines out of the white king, up to and including the first
    * piece, and bit 2 does the same for the black king; rebuilt at the start of evaluate.
    */
   static byte[] kingLines = new byte[64];
   /**
    * Nonzero on a pinned piece, holding the unsigned step of the pin line: 1 for a rank, 8 for a
    * file, 7 or 9 for the diagonals. A piece pinned on a line may still attack along that same
    * line, which the attack markers test against this value.
    */
   public static byte[] pinned = new byte[64];
   /**
    * Nonzero on a piece standing between its own bishop, rook or queen and the enemy king, using
    * the same line codes as pinned.
    */
   public static byte[] discoverers = new byte[64];
   public static int quiescenceLimit;
   /**
    * Squares that evaluate flags as tactically live, such as hanging pieces, safe landing squares
    * and promotion squares; at depth 0 and below, negamax searches only moves that start or end on
    * one.
    */
   public static byte[] marked = new byte[64];
   /**
    * Snapshot of marked taken by every doMove; undoMove(true) copies it back while markedDirty is
    * still set.
    */
   public static byte[] markedBackup = new byte[64];
   public static boolean markedDirty = false;
   public static int moveCount;
   /**
    * Played moves in chunks of 128, allocated on demand, so 128 chunks hold up to 16384 moves.
    * undoMove only lowers moveCount, so entries past it stay in place for the repetition code to
    * rely on.
    */
   public static Move[][] moveHistory = new Move[128][];
   private static byte[] scratch = new byte[15];
   // Per-square attack counts: slots 1-6 white attackers by piece type, 9-14 black attackers (15 - type),
   // 7 and 8 pinned white and black attackers.
   static byte[][] attackMap = new byte[64][15];
   static volatile Thread searchThread;
   /**
    * False during the quick one-ply pass of searchBestMove; negamax and tryMoves then ignore
    * stopRequested, so that pass always completes.
    */
   private static boolean fullSearch = true;
   static volatile boolean stopRequested;
   /**
    * Running white-positive bonus: queenside castling adds 44 for the castling side and kingside
    * castling adds 58, and undoMove subtracts the same amounts.
    */
   static byte castleBonus;
   /**
    * Plies since the last pawn move or capture; 100 ends the game, and above 92 it shrinks the
    * evaluation scale.
    */
   static byte halfMoveClock;
   static byte savedHalfMoves;
   static byte savedCastleBonus;
   static byte safeKnightSquares;
   /**
    * 1 when white is to move, -1 for black; a piece code times this value is positive only for the
    * mover's pieces.
    */
   static int sideToMove;
   /**
    * Set to -1 by updateKingSquares when no king of that colour is on the board.
    */
   static byte blackKingSquare;
   static byte whiteKingSquare;
   static boolean whiteQueenside;
   static boolean whiteKingside;
   static boolean blackQueenside;
   static boolean blackKingside;
   static boolean savedWhiteQueenside;
   static boolean savedWhiteKingside;
   static boolean savedBlackQueenside;
   static boolean savedBlackKingside;
   /**
    * Cleared by every doMove and undoMove; computeAttackMaps rebuilds only while it is false.
    */
   static boolean stateValid = false;
   /**
    * negamax clears this only around its stand-pat evaluate call, which switches evaluate to
    * lighter threat weights.
    */
   static boolean fullEvaluation = true;
   static Move bestMoveFound;
   /**
    * Written at the end of every negamax call, so after the root call returns it holds the root's
    * best move; orderMoves also gives 30 points to a move matching its current value.
    */
   static Move bestMoveOfSearch;
   static int lastScore;
   static int rootScore;
   static boolean whiteInCheck;
   static boolean blackInCheck;
   static boolean savedWhiteInCheck;
   static boolean savedBlackInCheck;
   /**
    * File of a pawn that has just advanced two squares, set only when an enemy pawn stands beside
    * its destination; -99 otherwise.
    */
   static byte enPassantFile;
   static byte savedEnPassant;
   static int progressMax;
   static int progress;
   static int stoppingSide;
   static int otherSideAttackers;
   static int captureCount;
   public static String openingName;
   /**
    * Each entry's first two characters encode a move as (char)(fromSquare + 48) followed by
    * (char)(toSquare + 48); the rest of the entry is the name shown when that move is matched.
    */
   private static final String[] firstMoveBook = { ";KQueen's pawn", "<LKing's pawn", "6EReti", ":JEnglish", ">FBenko's",
         "9ANimzovich-Larsen", "=MBird's", "1BDunst", "9IPolish", "8@Anderssen's ", "<DVan't Kruijs", ";CMieses",
         ":BSaragossa", "=EGedult's", "?GClemenz", ">NGrob's attack", "?OKadas", "1@Durkin's attack", "6GAmar", "8HWare" };
   /**
    * Book for black's reply after a first move landing on square 28, in the same encoding.
    */
   private static final String[] kingsPawnBook = { "dTKing's pawn game", "bRSicilian defence", "d\\French defence",
         "bZCaro-Kann defence", "c[KP with d6", "f^Pirc", "n]KP with Nf6", "cSScandinavian", "iZKP/Nimzovich",
         "aYOwen defence", "`XSt.George defence", "g_Carr's defence" };
   /**
    * Book for black's reply after a first move landing on square 27, in the same encoding.
    */
   private static final String[] queensPawnBook = { "n]QP with Nf6", "cSQP/stonewall attack", "d\\QP with e6",
         "c[QP with d6", "eUDutch", "f^Modern defence", "aQOld Benoni defence", "iZQP/Lundin defence", "bZQP with c6",
         "aQPolish defence", "aQQP/English def.", "dTQP/Charlick gambit" };

   /**
    * Reads row level of a 10-row table, so level must be 0 to 9; each row holds search depth,
    * quiescence depth and random mask. Low levels keep depth 1 and add up to 16383 of noise, while
    * the top level searches 4 plies plus two quiescence plies with a noise mask of 3.
    */
   public final void setLevel(int level) {
      int[][] depths = new int[][] { new int[] { 1, 0, 16383 }, new int[] { 1, 0, 2047 }, new int[] { 1, 0, 255 },
            new int[] { 1, 0, 31 }, new int[] { 1, 0, 7 }, new int[] { 1, -1, 7 }, new int[] { 1, -2, 7 },
            new int[] { 2, -2, 3 }, new int[] { 3, -2, 3 }, new int[] { 4, -2, 3 } };
      searchDepth = (byte) depths[level][0];
      depthFactor = 1;
      if (level >= 5) {
         depthFactor = 9;
      }

      quiescenceDepth = (byte) depths[level][1];
      randomMask = depths[level][2];
   }

   /**
    * Plays a move for good: unlike doMove alone, it refreshes marked and the other evaluation
    * state for the new position and updates openingName.
    */
   public static final void makeMove(Move move) {
      doMove(move);
      evaluate();
      lookupOpeningName();
   }

   public static final void doMove(Move move) {
      // Stores in the move what undoMove cannot rebuild from the board: both king squares, the
      // clock and the en passant file.
      move.whiteKingBefore = whiteKingSquare;
      move.blackKingBefore = blackKingSquare;
      move.halfMoveClockBefore = halfMoveClock;
      move.enPassantFileBefore = enPassantFile;
      move.packFlags();
      // The clock rises on every ply and is reset to zero below for pawn moves and captures.
      halfMoveClock++;
      enPassantFile = -99;
      int movedPiece = sideToMove * board[move.fromSquare];
      if (movedPiece == 1) {
         halfMoveClock = 0;
         // A two-square pawn advance records its file only when an enemy pawn stands on a square
         // adjacent to the destination, so the flag means an en passant capture is really open.
         // For example, white from 12 to 28 with a black pawn on 29 sets file 4.
         if (Math.abs(move.fromSquare - move.toSquare) == 16) {
            int x = move.fromSquare & 7;
            if (x > 0 && board[move.toSquare - 1] == -1 * sideToMove) {
               enPassantFile = (byte) x;
            }

            if (x < 7 && board[move.toSquare + 1] == -1 * sideToMove) {
               enPassantFile = (byte) x;
            }
         }
      }

      if (board[move.toSquare] != 0) {
         halfMoveClock = 0;
      }

      // Bit 64 marks en passant: the captured pawn stands one rank behind the empty destination,
      // seen from the mover, and is removed before the ordinary move.
      if ((move.moveFlags & (1 << 6)) != 0) {
         board[move.toSquare - 8 * sideToMove] = 0;
      }

      // capturedPiece stays 0 for an en passant capture, which undoMove uses to recognise one.
      move.capturedPiece = board[move.toSquare];
      board[move.toSquare] = board[move.fromSquare];
      board[move.fromSquare] = 0;
      // A king moving two files is castling; fromSquare & -8 is the first square of its rank, so
      // the rook goes from file 0 to file 3, or from file 7 to file 5.
      if (movedPiece == 6) {
         if (move.toSquare - move.fromSquare == -2) {
            board[move.fromSquare & -8] = 0;
            board[(move.fromSquare & -8) + 3] = (byte) (4 * sideToMove);
            castleBonus = (byte) (castleBonus + 44 * sideToMove);
         } else if (move.toSquare - move.fromSquare == 2) {
            board[(move.fromSquare & -8) + 7] = 0;
            board[(move.fromSquare & -8) + 5] = (byte) (4 * sideToMove);
            castleBonus = (byte) (castleBonus + 58 * sideToMove);
         }
      }

      // Moving the king or a rook off its home square drops that side's castling rights; the next
      // block drops the opponent's right when its rook's home square is moved onto.
      if (sideToMove == 1) {
         if (move.fromSquare == 0 || move.fromSquare == 4) {
            whiteQueenside = false;
         }

         if (move.fromSquare == 7 || move.fromSquare == 4) {
            whiteKingside = false;
         }
      } else {
         if (move.fromSquare == 56 || move.fromSquare == 60) {
            blackQueenside = false;
         }

         if (move.fromSquare == 63 || move.fromSquare == 60) {
            blackKingside = false;
         }
      }

      if (sideToMove == -1) {
         if (move.toSquare == 0) {
            whiteQueenside = false;
         }

         if (move.toSquare == 7) {
            whiteKingside = false;
         }
      } else {
         if (move.toSquare == 56) {
            blackQueenside = false;
         }

         if (move.toSquare == 63) {
            blackKingside = false;
         }
      }

      if (move.promotion != 0) {
         board[move.toSquare] = move.promotion;
      }

      // Only a king landing on the destination can change a king square, so the full rescan runs
      // only then.
      if (board[move.toSquare] == (byte) (6 * sideToMove)) {
         updateKingSquares();
      }

      // Both check flags are set before the side flips; generateMoves reads the mover's flag right
      // after this call to reject moves that leave its own king attacked.
      whiteInCheck = isInCheck(1);
      blackInCheck = isInCheck(-1);
      sideToMove = -sideToMove;
      markedDirty = true;

      // Snapshot for undoMove(true), which restores marked from it instead of running evaluate.
      for (byte i = 63; i >= 0; i--) {
         markedBackup[i] = marked[i];
      }

      // moveCount >>> 7 picks the chunk and & 127 picks the slot; for example, move 130 goes to
      // chunk 1, slot 2.
      if (moveHistory[moveCount >>> 7] == null) {
         moveHistory[moveCount >>> 7] = new Move[128];
      }

      moveHistory[moveCount >>> 7][moveCount & 127] = move;
      moveCount++;
      stateValid = false;
   }

   public static final Move moveAt(int i) {
      return moveHistory[i >>> 7][i & 127];
   }

   /**
    * Scans all 64 squares; a colour with no king keeps -1, which isInCheck treats as check and
    * gameResult treats as a loss.
    */
   public static final void updateKingSquares() {
      whiteKingSquare = -1;
      blackKingSquare = -1;

      for (byte i = 63; i >= 0; i--) {
         if (board[i] == 6) {
            whiteKingSquare = i;
         }

         if (board[i] == -6) {
            blackKingSquare = i;
         }
      }
   }

   /**
    * Reverses the latest move in moveHistory. With refresh false, only the board and the fields
    * stored in the move come back, which suits the fast rewinding in the repetition counters; with
    * refresh true, marked and the evaluation state are restored as well.
    */
   public static final void undoMove(boolean refresh) {
      moveCount--;
      Move move = moveAt(moveCount);
      move.unpackFlags();
      stateValid = false;
      whiteKingSquare = move.whiteKingBefore;
      blackKingSquare = move.blackKingBefore;
      halfMoveClock = move.halfMoveClockBefore;
      enPassantFile = move.enPassantFileBefore;
      // After flipping back, sideToMove is again the side that made the move, so the piece signs
      // below match it.
      sideToMove = -sideToMove;
      board[move.fromSquare] = board[move.toSquare];
      board[move.toSquare] = move.capturedPiece;
      // A promoted piece turns back into the mover's pawn.
      if (move.promotion != 0) {
         board[move.fromSquare] = (byte) sideToMove;
      }

      int movedPiece = sideToMove * board[move.fromSquare];
      // A pawn that changed file onto an empty square made an en passant capture; the restored
      // enPassantFile and the rank of fromSquare locate the pawn it took.
      if (movedPiece == 1 && enPassantFile >= 0 && move.capturedPiece == 0
            && (move.toSquare & 7) != (move.fromSquare & 7)) {
         board[(move.fromSquare & -8) + enPassantFile] = (byte) (-sideToMove);
      }

      if (movedPiece == 6) {
         if (move.toSquare - move.fromSquare == -2) {
            int from = move.fromSquare & -8;
            int to = (move.fromSquare & -8) + 3;
            board[from] = board[to];
            board[to] = 0;
            castleBonus = (byte) (castleBonus - 44 * sideToMove);
         } else if (move.toSquare - move.fromSquare == 2) {
            int from = move.fromSquare | 7;
            int to = (move.fromSquare & -8) + 5;
            board[from] = board[to];
            board[to] = 0;
            castleBonus = (byte) (castleBonus - 58 * sideToMove);
         }
      }

      // While markedDirty is still set from doMove, marked is copied back from its snapshot; once
      // an earlier undo has cleared the flag, the snapshot no longer belongs to this position, so
      // evaluate rebuilds marked instead.
      if (refresh) {
         if (markedDirty) {
            for (byte i = 63; i >= 0; i--) {
               marked[i] = markedBackup[i];
            }

            markedDirty = false;
         } else {
            evaluate();
         }
      }
   }

   /**
    * Tells whether the side not to move attacks square x, reading attackMap, which must be
    * current. With white to move, the slots read are 15 - i for i from 1 to 7, that is 14 down to
    * 8, covering every black attacker including pinned ones; with black to move they are 1 to 7.
    */
   public static final boolean isSquareAttacked(int x) {
      int index = 0;
      if (sideToMove > 0) {
         index = 15;
      }

      byte[] counts = attackMap[x];

      for (int i = 1; i <= 7; i++) {
         if (counts[index - sideToMove * i] > 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * (file & 255) >= 8 rejects both edges, because -1 & 255 is 255. The method returns null off
    * the board or onto a piece of the same colour, since the product of two piece codes is
    * positive only for equal colours.
    */
   public static final Move makeStepMove(int square, int dx, int dy) {
      int file = (square & 7) + dx;
      int rank = square / 8 + dy;
      int target = file + rank * 8;
      return (file & 255) >= 8 || (rank & 255) >= 8 || board[target] * board[square] > 0 ? null
            : new Move(square, target);
   }

   /**
    * Collects moves in one direction up to the first piece, including that piece only when it is
    * an enemy. The result is trimmed to the number found, so a blocked direction gives an empty
    * array.
    */
   public static final Move[] slideMoves(int square, int dx, int dy) {
      Move[] found = new Move[7];
      int file = square & 7;
      byte rank = (byte) (square / 8);
      byte count = 0;

      for (int step = 0; step < 7; step++) {
         file += dx;
         rank = (byte) (rank + dy);
         if ((file & 255) >= 8 || (rank & 255) >= 8) {
            break;
         }

         int target = file + rank * 8;
         if (board[target] * board[square] > 0) {
            break;
         }

         found[step] = new Move(square, target);
         count++;
         if (board[target] != 0) {
            break;
         }
      }

      Move[] res = new Move[count];

      for (int i = 0; i < count; i++) {
         res[i] = found[i];
      }

      return res;
   }

   /**
    * Walks from the king along one direction. A direct hit on the enemy slider or queen returns
    * true (check). If exactly one piece stands between, it gets the ray direction: a piece of the
    * king's own side in pinned, and a piece of the attacker in discoverers, marking a discovered
    * attack. Two pieces in between end the ray.
    */
   public static final boolean checkRay(int dx, int dy, int slider, int square, int queen) {
      int file = square & 7;
      int rank = square / 8;
      int pinnedSquare = -1;
      int step = dy * 8 + dx;
      byte direction;
      // The line code is stored without sign: a step of -9 gives 247 after & 255, which is at
      // least 128, so 9 is stored.
      if ((step & 255) < 128) {
         direction = (byte) step;
      } else {
         direction = (byte) (-step);
      }

      for (int n = 1; n < 8; n++) {
         file += dx;
         rank = (byte) (rank + dy);
         if ((file & 255) >= 8 || (rank & 255) >= 8) {
            return false;
         }

         square += step;
         byte piece = board[square];
         if (piece != 0) {
            if (piece != queen && piece != slider) {
               if (pinnedSquare >= 0) {
                  return false;
               }

               pinnedSquare = square;
            } else {
               if (pinnedSquare >= 0) {
                  if (board[pinnedSquare] * queen < 0) {
                     pinned[pinnedSquare] = direction;
                  } else {
                     discoverers[pinnedSquare] = direction;
                  }

                  return false;
               }

               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns true only when the first piece met along the ray is p1 or p2; any other piece, or
    * reaching the edge, gives false.
    */
   public static final boolean rayHitsPiece(int x, int dx, int dy, int p1, int p2) {
      int file = x & 7;
      int rank = x / 8;

      for (int t = 1; t < 8; t++) {
         int px = file + t * dx;
         int py = rank + t * dy;
         if ((px & 255) >= 8 || (py & 255) >= 8) {
            return false;
         }

         int index = py * 8 + px;
         byte b = board[index];
         if (b != 0) {
            if (b != p1 && b != p2) {
               return false;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Returns one array per direction; generateMoves flattens them.
    */
   public static final Move[][] bishopMoves(int square) {
      Move[][] lines = new Move[4][];
      lines[0] = slideMoves(square, 1, 1);
      lines[1] = slideMoves(square, -1, 1);
      lines[2] = slideMoves(square, -1, -1);
      lines[3] = slideMoves(square, 1, -1);
      return lines;
   }

   public static final Move[][] rookMoves(int square) {
      Move[][] lines = new Move[4][];
      lines[0] = slideMoves(square, 1, 0);
      lines[1] = slideMoves(square, -1, 0);
      lines[2] = slideMoves(square, 0, 1);
      lines[3] = slideMoves(square, 0, -1);
      return lines;
   }

   public static final Move[][] queenMoves(int square) {
      Move[][] lines = new Move[8][];
      lines[0] = slideMoves(square, 1, 0);
      lines[1] = slideMoves(square, -1, 0);
      lines[2] = slideMoves(square, 0, 1);
      lines[3] = slideMoves(square, 0, -1);
      lines[4] = slideMoves(square, 1, 1);
      lines[5] = slideMoves(square, -1, 1);
      lines[6] = slideMoves(square, -1, -1);
      lines[7] = slideMoves(square, 1, -1);
      return lines;
   }

   /**
    * Returns a one-element array holding null when castling is not allowed, so callers can flatten
    * it like any other group. The king may not start on, cross or land on a square that attackMap
    * shows as attacked; flag 4 marks the move as kingside castling.
    */
   public static final Move[] kingsideCastle(int king) {
      Move[] castle = new Move[1];
      castle[0] = null;
      if (board[king + 1] == 0 && board[king + 2] == 0 && !isSquareAttacked(king) && !isSquareAttacked(king + 1)
            && !isSquareAttacked(king + 2)) {
         castle[0] = new Move(king, king + 2);
         castle[0].moveFlags = (byte) (castle[0].moveFlags | 4);
      }

      return castle;
   }

   /**
    * Three squares must be empty, but only the king's square and the two squares it crosses must
    * be unattacked; flag 8 marks queenside castling.
    */
   public static final Move[] queensideCastle(int king) {
      Move[] castle = new Move[1];
      castle[0] = null;
      if (board[king - 1] == 0 && board[king - 2] == 0 && board[king - 3] == 0 && !isSquareAttacked(king)
            && !isSquareAttacked(king - 1) && !isSquareAttacked(king - 2)) {
         castle[0] = new Move(king, king - 2);
         castle[0].moveFlags = (byte) (castle[0].moveFlags | 8);
      }

      return castle;
   }

   /**
    * Skips squares the opponent attacks according to attackMap. White sliders keep counting
    * through the black king, and black sliders through the white king, so the square behind a king
    * on a checking line counts as attacked and the king cannot step back along the line. Unused
    * slots and moves onto own pieces stay null.
    */
   public static final Move[] kingMoves(int square) {
      byte count = 0;
      Move[] kingMoves = new Move[8];
      int file = square & 7;
      int rank = square / 8;

      for (int dy = -1; dy < 2; dy++) {
         for (int dx = -1; dx < 2; dx++) {
            if ((dy != 0 || dx != 0) && (file + dx & 255) < 8 && (rank + dy & 255) < 8
                  && !isSquareAttacked(square + dy * 8 + dx)) {
               kingMoves[count++] = makeStepMove(square, dx, dy);
            }
         }
      }

      return kingMoves;
   }

   /**
    * Tries all eight jumps as (±1, ±2) and (±2, ±1) offsets; off-board or own-occupied targets
    * stay null.
    */
   public static final Move[] knightMoves(int square) {
      byte count = 0;
      Move[] knightMoves = new Move[8];

      for (int jump = -2; jump <= 2; jump += 4) {
         knightMoves[count++] = makeStepMove(square, 1, jump);
         knightMoves[count++] = makeStepMove(square, -1, jump);
         knightMoves[count++] = makeStepMove(square, jump, 1);
         knightMoves[count++] = makeStepMove(square, jump, -1);
      }

      return knightMoves;
   }

   /**
    * Ranks are those of the side to move: a white pawn starts on rank 1, promotes from rank 6 and
    * captures en passant from rank 4, while black uses 6, 1 and 3.
    */
   public static final Move[] pawnMoves(int square) {
      byte count = 0;
      Move[] pawnMoves = new Move[16];
      int file = square & 7;
      int rank = square / 8;
      int startRank = 1;
      int promotionRank = 6;
      int enPassantRank = 4;
      if (sideToMove < 0) {
         startRank = 6;
         promotionRank = 1;
         enPassantRank = 3;
      }

      if (rank == startRank && board[square + 16 * sideToMove] == 0 && board[square + 8 * sideToMove] == 0) {
         pawnMoves[count++] = new Move(square, square + 16 * sideToMove);
      }

      // The en passant target is one step forward on the recorded file; flag 65 sets both capture
      // bit 1 and en passant bit 64, which doMove reads.
      if (rank == enPassantRank && (enPassantFile - file == 1 || enPassantFile - file == -1)) {
         pawnMoves[count] = new Move(square, square + 8 * sideToMove - file + enPassantFile);
         pawnMoves[count++].moveFlags |= 65;
      }

      // Piece 1 is the plain move and is skipped on the promotion rank; pieces 2 to 5 are
      // promotion choices made only from that rank, so a promoting pawn yields up to four moves
      // per target square.
      for (int piece = 1; piece <= 5; piece++) {
         byte promotion = 0;
         if (piece == 1) {
            if (rank == promotionRank) {
               continue;
            }
         } else {
            if (rank != promotionRank) {
               continue;
            }

            promotion = (byte) (piece * sideToMove);
         }

         if (board[square + 8 * sideToMove] == 0) {
            pawnMoves[count] = new Move(square, square + 8 * sideToMove);
            pawnMoves[count++].promotion = promotion;
         }

         if (file > 0 && board[square + 8 * sideToMove - 1] * sideToMove < 0) {
            pawnMoves[count] = new Move(square, square + 8 * sideToMove - 1);
            pawnMoves[count++].promotion = promotion;
         }

         if (file < 7 && board[square + 8 * sideToMove + 1] * sideToMove < 0) {
            pawnMoves[count] = new Move(square, square + 8 * sideToMove + 1);
            pawnMoves[count++].promotion = promotion;
         }
      }

      return pawnMoves;
   }

   /**
    * Sets bit on each square in one direction from square up to and including the first occupied
    * square, stopping there or at the edge.
    */
   public static final void markKingLine(int side, int square, int dx, int dy, int bit) {
      int file = square & 7;
      int rank = square / 8;

      for (int n = 1; n < 8; n++) {
         file += dx;
         rank += dy;
         if ((file & 255) >= 8 || (rank & 255) >= 8) {
            return;
         }

         kingLines[rank * 8 + file] |= bit;
         if (board[rank * 8 + file] != 0) {
            return;
         }
      }
   }

   public static final void markKingLines(int side, int square, int bit) {
      for (int dy = -1; dy <= 1; dy += 2) {
         markKingLine(side, square, 1, dy, bit);
         markKingLine(side, square, 0, dy, bit);
         markKingLine(side, square, -1, dy, bit);
         markKingLine(side, square, dy, 0, bit);
      }
   }

   /**
    * Chains the played moves through nextMove in playing order and returns the first, or null when
    * none have been played; the last move's nextMove is cleared.
    */
   public static final Move linkMoveHistory() {
      if (moveCount <= 0) {
         return null;
      }

      Move current = moveAt(0);
      Move first = current;

      for (int i = 1; i < moveCount; i++) {
         Move next = moveAt(i);
         current.nextMove = next;
         current = next;
      }

      current.nextMove = null;
      return first;
   }

   /**
    * Builds the legal moves for the side to move. Pseudo-legal moves are gathered per piece,
    * castling is added while its right is set, and candidates that might be illegal are then
    * tested by playing them. The result holds no nulls, and captures carry bit 1 set by
    * removeNulls.
    */
   public static final Move[] generateMoves() {
      computeAttackMaps();
      // One group per piece plus up to two castling groups; 16 pieces and 2 castles fit easily in
      // 38.
      Move[][] groups = new Move[38][];
      int count = 0;

      for (int sq = 63; sq >= 0; sq--) {
         byte piece = board[sq];
         if (piece != 0 && piece * sideToMove > 0) {
            int type = piece * sideToMove;
            if (type == 6) {
               groups[count++] = kingMoves(sq);
            } else if (type == 5) {
               groups[count++] = flatten(queenMoves(sq));
            } else if (type == 4) {
               groups[count++] = flatten(rookMoves(sq));
            } else if (type == 3) {
               groups[count++] = flatten(bishopMoves(sq));
            } else if (type == 2) {
               groups[count++] = knightMoves(sq);
            } else if (type == 1) {
               groups[count++] = pawnMoves(sq);
            }
         }
      }

      if (sideToMove > 0) {
         if (whiteKingSquare > 0) {
            if (whiteKingside) {
               groups[count++] = kingsideCastle(whiteKingSquare);
            }

            if (whiteQueenside) {
               groups[count++] = queensideCastle(whiteKingSquare);
            }
         }
      } else if (blackKingSquare > 0) {
         if (blackKingside) {
            groups[count++] = kingsideCastle(blackKingSquare);
         }

         if (blackQueenside) {
            groups[count++] = queensideCastle(blackKingSquare);
         }
      }

      // Moves only need a legality test when in check, after a double pawn step, or for pinned pieces.
      boolean mustVerify = whiteInCheck;
      if (sideToMove < 0) {
         mustVerify = blackInCheck;
      }

      // An en passant capture takes two pawns off one rank, and checkRay gives up at the second
      // piece on a line, so a pin through both pawns goes unseen; the flag forces a full test of
      // every move.
      if (enPassantFile != -99) {
         mustVerify = true;
      }

      for (int group = 0; group < count; group++) {
         for (int n = 0; n < groups[group].length; n++) {
            if (groups[group][n] != null) {
               boolean illegal = false;
               // A test plays the move; after doMove, sideToMove is the opponent, so the check
               // flag of the side that moved decides legality, and undoMove(true) restores the
               // position and marked.
               if (mustVerify || pinned[groups[group][n].fromSquare] != 0) {
                  doMove(groups[group][n]);
                  if (sideToMove < 0) {
                     if (whiteInCheck) {
                        illegal = true;
                     }
                  } else if (blackInCheck) {
                     illegal = true;
                  }

                  undoMove(true);
               }

               if (illegal) {
                  groups[group][n] = null;
               }
            }
         }
      }

      return removeNulls(flatten(groups));
   }

   /**
    * Adds one to slot on each of the up to eight squares around file and rank, skipping those off
    * the board.
    */
   public static final void markKingAttacks(int slot, int file, int rank) {
      int square = rank * 8 + file;
      if (rank < 7) {
         if (file < 7) {
            attackMap[square + 9][slot]++;
         }

         attackMap[square + 8][slot]++;
         if (file > 0) {
            attackMap[square + 7][slot]++;
         }
      }

      if (rank > 0) {
         if (file < 7) {
            attackMap[square - 7][slot]++;
         }

         attackMap[square - 8][slot]++;
         if (file > 0) {
            attackMap[square - 9][slot]++;
         }
      }

      if (file < 7) {
         attackMap[square + 1][slot]++;
      }

      if (file > 0) {
         attackMap[square - 1][slot]++;
      }
   }

   /**
    * Counts one white slider's attacks in one direction into attackMap; step is that direction's
    * line code. If the slider is pinned on another line, its attacks go to slot 7. The ray
    * continues through white pieces equal to ownPiece and through the white queen, after which the
    * count moves to queen slot 5, so batteries add x-ray attacks; it also passes the black king.
    * Squares beyond a pinned piece count in slot 7.
    */
   public static final void markSliderLine(int ownPiece, int slot, int file, int rank, int square, int dx, int dy,
         int step) {
      if (pinned[square] != 0 && pinned[square] != step) {
         slot = 7;
      }

      while (true) {
         file += dx;
         rank += dy;
         if ((file & 255) >= 8 || (rank & 255) >= 8) {
            return;
         }

         int target = rank * 8 + file;
         attackMap[target][slot]++;
         if (board[target] == 5) {
            if (slot != 7) {
               slot = 5;
            }
         } else if (board[target] != 0 && board[target] != -6 && board[target] != ownPiece) {
            return;
         }

         if (pinned[target] != 0) {
            slot = 7;
         }
      }
   }

   /**
    * Mirror of markSliderLine for black: the pinned slot is 8, the x-ray through the black queen
    * counts in slot 10, and the ray passes the white king.
    */
   public static final void markBlackSliderLine(int ownPiece, int slot, int file, int rank, int square, int dx,
         int dy, int step) {
      if (pinned[square] != 0 && pinned[square] != step) {
         slot = 8;
      }

      while (true) {
         file += dx;
         rank += dy;
         if ((file & 255) >= 8 || (rank & 255) >= 8) {
            return;
         }

         int target = rank * 8 + file;
         attackMap[target][slot]++;
         if (board[target] == -5) {
            if (slot != 8) {
               slot = 10;
            }
         } else if (board[target] != 0 && board[target] != 6 && board[target] != ownPiece) {
            return;
         }

         if (pinned[target] != 0) {
            slot = 8;
         }
      }
   }

   /**
    * A pinned knight can never move, so all its attacks go to its colour's pinned slot, 7 or 8.
    * The offsets +10, -6, +6 and -10 cover two files and one rank, and +17, +15, -15 and -17 cover
    * one file and two ranks, each guarded to stay on the board.
    */
   public static void markKnightAttacks(int slot, int file, int rank, int square) {
      if (pinned[square] != 0) {
         if (slot > 7) {
            slot = 8;
         } else {
            slot = 7;
         }
      }

      if (file < 6) {
         if (rank < 7) {
            attackMap[square + 10][slot]++;
         }

         if (rank > 0) {
            attackMap[square - 6][slot]++;
         }
      }

      if (file >= 2) {
         if (rank < 7) {
            attackMap[square + 6][slot]++;
         }

         if (rank > 0) {
            attackMap[square - 10][slot]++;
         }
      }

      if (rank < 6) {
         if (file < 7) {
            attackMap[square + 17][slot]++;
         }

         if (file > 0) {
            attackMap[square + 15][slot]++;
         }
      }

      if (rank >= 2) {
         if (file < 7) {
            attackMap[square - 15][slot]++;
         }

         if (file > 0) {
            attackMap[square - 17][slot]++;
         }
      }
   }

   /**
    * Rebuilds attackMap, pinned and discoverers only when stateValid was cleared by a move or
    * undo. Repeated calls on one position are cheap.
    */
   public static final void computeAttackMaps() {
      if (!stateValid) {
         stateValid = true;

         for (int sq = 63; sq >= 0; sq--) {
            pinned[sq] = 0;
            discoverers[sq] = 0;

            for (int slot = 14; slot >= 0; slot--) {
               attackMap[sq][slot] = 0;
            }
         }

         // Pins must be known before any attacks are counted, since each marker reads pinned
         // to choose the pinned slot.
         markSlidingAttacks();

         // White pawns attack sq+7 and sq+9, black pawns sq-9 and sq-7. A pinned pawn still counts
         // normally when that capture runs along its own pin line (7 or 9); otherwise the attack
         // goes to its colour's pinned slot.
         for (int sq = 63; sq >= 0; sq--) {
            int file = sq & 7;
            int rank = sq / 8;
            if (board[sq] == 1) {
               if (file > 0) {
                  if (pinned[sq] != 0 && pinned[sq] != 7) {
                     attackMap[sq - 1 + 8][7]++;
                  } else {
                     attackMap[sq - 1 + 8][1]++;
                  }
               }

               if (file < 7) {
                  if (pinned[sq] != 0 && pinned[sq] != 9) {
                     attackMap[sq + 1 + 8][7]++;
                  } else {
                     attackMap[sq + 1 + 8][1]++;
                  }
               }
            } else if (board[sq] == -1) {
               if (file > 0) {
                  if (pinned[sq] != 0 && pinned[sq] != 9) {
                     attackMap[sq - 1 - 8][8]++;
                  } else {
                     attackMap[sq - 1 - 8][14]++;
                  }
               }

               if (file < 7) {
                  if (pinned[sq] != 0 && pinned[sq] != 7) {
                     attackMap[sq + 1 - 8][8]++;
                  } else {
                     attackMap[sq + 1 - 8][14]++;
                  }
               }
            } else if (board[sq] == 2) {
               markKnightAttacks(2, file, rank, sq);
            } else if (board[sq] == -2) {
               markKnightAttacks(13, file, rank, sq);
            } else if (board[sq] == 6) {
               markKingAttacks(6, file, rank);
            } else if (board[sq] == -6) {
               markKingAttacks(9, file, rank);
            } else if (board[sq] == 3) {
               // Each slider gets the line code of its direction: 9 for up-right and down-left, 7
               // for the other diagonal, 1 for ranks and 8 for files. A queen's diagonal rays pass
               // own bishops and its straight rays pass own rooks.
               markSliderLine(3, 3, file, rank, sq, 1, 1, 9);
               markSliderLine(3, 3, file, rank, sq, -1, 1, 7);
               if (sq >= 8) {
                  markSliderLine(3, 3, file, rank, sq, 1, -1, 7);
                  markSliderLine(3, 3, file, rank, sq, -1, -1, 9);
               }
            } else if (board[sq] == -3) {
               if (sq < 56) {
                  markBlackSliderLine(-3, 12, file, rank, sq, 1, 1, 9);
                  markBlackSliderLine(-3, 12, file, rank, sq, -1, 1, 7);
               }

               markBlackSliderLine(-3, 12, file, rank, sq, 1, -1, 7);
               markBlackSliderLine(-3, 12, file, rank, sq, -1, -1, 9);
            } else if (board[sq] == 4) {
               if (file < 7) {
                  markSliderLine(4, 4, file, rank, sq, 1, 0, 1);
               }

               if (file > 0) {
                  markSliderLine(4, 4, file, rank, sq, -1, 0, 1);
               }

               if (sq >= 8) {
                  markSliderLine(4, 4, file, rank, sq, 0, -1, 8);
               }

               markSliderLine(4, 4, file, rank, sq, 0, 1, 8);
            } else if (board[sq] == -4) {
               if (file < 7) {
                  markBlackSliderLine(-4, 11, file, rank, sq, 1, 0, 1);
               }

               if (file > 0) {
                  markBlackSliderLine(-4, 11, file, rank, sq, -1, 0, 1);
               }

               if (sq < 56) {
                  markBlackSliderLine(-4, 11, file, rank, sq, 0, 1, 8);
               }

               markBlackSliderLine(-4, 11, file, rank, sq, 0, -1, 8);
            } else if (board[sq] == 5) {
               if (sq >= 8) {
                  markSliderLine(3, 5, file, rank, sq, 1, -1, 7);
                  markSliderLine(3, 5, file, rank, sq, -1, -1, 9);
                  markSliderLine(4, 5, file, rank, sq, 0, -1, 8);
               }

               markSliderLine(3, 5, file, rank, sq, 1, 1, 9);
               markSliderLine(4, 5, file, rank, sq, 0, 1, 8);
               markSliderLine(3, 5, file, rank, sq, -1, 1, 7);
               markSliderLine(4, 5, file, rank, sq, 1, 0, 1);
               markSliderLine(4, 5, file, rank, sq, -1, 0, 1);
            } else if (board[sq] == -5) {
               if (sq < 56) {
                  markBlackSliderLine(-3, 10, file, rank, sq, 1, 1, 9);
                  markBlackSliderLine(-4, 10, file, rank, sq, 0, 1, 8);
                  markBlackSliderLine(-3, 10, file, rank, sq, -1, 1, 7);
               }

               markBlackSliderLine(-3, 10, file, rank, sq, 1, -1, 7);
               markBlackSliderLine(-3, 10, file, rank, sq, -1, -1, 9);
               markBlackSliderLine(-4, 10, file, rank, sq, 1, 0, 1);
               markBlackSliderLine(-4, 10, file, rank, sq, -1, 0, 1);
               markBlackSliderLine(-4, 10, file, rank, sq, 0, -1, 8);
            }
         }

      }
   }

   /**
    * Concatenates the non-null groups into one array, keeping any null entries inside the groups.
    */
   public static final Move[] flatten(Move[][] groups) {
      int total = 0;

      int group;
      for (group = 0; group < groups.length; group++) {
         if (groups[group] != null) {
            total += groups[group].length;
         }
      }

      Move[] flatMoves = new Move[total];
      total = 0;

      for (group = 0; group < groups.length; group++) {
         if (groups[group] != null) {
            for (int n = 0; n < groups[group].length; n++) {
               flatMoves[total++] = groups[group][n];
            }
         }
      }

      return flatMoves;
   }

   /**
    * Copies the non-null moves and sets capture bit 1 on each move whose destination is occupied,
    * so it must run before any of them is played.
    */
   public static final Move[] removeNulls(Move[] moves) {
      int count = 0;

      int i;
      for (i = 0; i < moves.length; i++) {
         if (moves[i] != null) {
            count++;
         }
      }

      Move[] result = new Move[count];
      count = 0;

      for (i = 0; i < moves.length; i++) {
         if (moves[i] != null) {
            if (board[moves[i].toSquare] != 0) {
               moves[i].moveFlags = (byte) (moves[i].moveFlags | 1);
            }

            result[count++] = moves[i];
         }
      }

      return result;
   }

   /**
    * Scans the eight lines out of each king for the enemy queen and enemy bishops or rooks;
    * checkRay fills pinned and discoverers as it goes.
    */
   public static final void markSlidingAttacks() {
      for (int d = -1; d <= 1; d += 2) {
         checkRay(d, 1, -3, whiteKingSquare, -5);
         checkRay(0, d, -4, whiteKingSquare, -5);
         checkRay(d, -1, -3, whiteKingSquare, -5);
         checkRay(d, 0, -4, whiteKingSquare, -5);
         checkRay(d, 1, 3, blackKingSquare, 5);
         checkRay(0, d, 4, blackKingSquare, 5);
         checkRay(d, -1, 3, blackKingSquare, 5);
         checkRay(d, 0, 4, blackKingSquare, 5);
      }

   }

   /**
    * Tests the king of sidePiece (1 white, -1 black) straight from the board, so attackMap is not
    * needed. A missing king counts as in check, and pawns are sought one rank ahead of the king
    * from its own side. Two kings on adjacent squares count as check for either side, which makes
    * a move next to the enemy king illegal.
    */
   public static final boolean isInCheck(int sidePiece) {
      boolean inCheck = false;
      byte king = whiteKingSquare;
      int knight = -sidePiece * 2;
      int queen = -sidePiece * 5;
      int bishop = -sidePiece * 3;
      int rook = -sidePiece * 4;
      if (sidePiece < 0) {
         king = blackKingSquare;
      }

      int file = king & 7;
      int rank = king / 8;
      if (king < 0) {
         return true;
      }

      if (king < 56) {
         if (rayHitsPiece(king, 1, 1, queen, bishop)) {
            inCheck = true;
         }

         if (rayHitsPiece(king, 0, 1, queen, rook)) {
            inCheck = true;
         }

         if (rayHitsPiece(king, -1, 1, queen, bishop)) {
            inCheck = true;
         }
      }

      if (king >= 8) {
         if (rayHitsPiece(king, 1, -1, queen, bishop)) {
            inCheck = true;
         }

         if (rayHitsPiece(king, 0, -1, queen, rook)) {
            inCheck = true;
         }

         if (rayHitsPiece(king, -1, -1, queen, bishop)) {
            inCheck = true;
         }
      }

      if (rayHitsPiece(king, -1, 0, queen, rook)) {
         inCheck = true;
      }

      if (rayHitsPiece(king, 1, 0, queen, rook)) {
         inCheck = true;
      }

      int forward = sidePiece * 8;
      if (rank + sidePiece >= 0 && rank + sidePiece < 7) {
         if (file < 7 && board[king + forward + 1] == -sidePiece * 1) {
            inCheck = true;
         }

         if (file > 0 && board[king + forward - 1] == -sidePiece * 1) {
            inCheck = true;
         }
      }

      if (file < 6) {
         if (rank < 7 && board[king + 10] == knight) {
            inCheck = true;
         }

         if (rank > 0 && board[king - 6] == knight) {
            inCheck = true;
         }
      }

      if (file >= 2) {
         if (rank < 7 && board[king + 6] == knight) {
            inCheck = true;
         }

         if (rank > 0 && board[king - 10] == knight) {
            inCheck = true;
         }
      }

      if (rank < 6) {
         if (file < 7 && board[king + 17] == knight) {
            inCheck = true;
         }

         if (file > 0 && board[king + 15] == knight) {
            inCheck = true;
         }
      }

      if (rank >= 2) {
         if (file < 7 && board[king - 15] == knight) {
            inCheck = true;
         }

         if (file > 0 && board[king - 17] == knight) {
            inCheck = true;
         }
      }

      return Math.abs(whiteKingSquare / 8 - blackKingSquare / 8) < 2
            && Math.abs((whiteKingSquare & 7) - (blackKingSquare & 7)) < 2 ? true : inCheck;
   }

   /**
    * Draw rules are checked first: insufficient material, 100 plies without a pawn move or
    * capture, or a third repetition; otherwise the game is over only when moves is empty.
    */
   public static final boolean isGameOver(Move[] moves) {
      if (isInsufficientMaterial() || halfMoveClock >= 100 || repetitionCount() >= 3) {
         return true;
      }

      return moves.length == 0;
   }

   /**
    * Any pawn, rook or queen means enough material, and so do two minor pieces on one side; so
    * bare kings, or at most one knight or bishop per side, count as a draw.
    */
   public static final boolean isInsufficientMaterial() {
      boolean insufficient = true;
      byte whiteMinors = 0;
      byte blackMinors = 0;
      int sq = 63;

      while (true) {
         while (sq >= 0) {
            byte piece = board[sq];
            if (piece != 5 && piece != 4 && piece != 1 && piece != -5 && piece != -4 && piece != -1) {
               if (piece != 2 && piece != 3) {
                  if (piece == -2 || piece == -3) {
                     blackMinors++;
                  }

                  --sq;
               } else {
                  whiteMinors++;
                  --sq;
               }
            } else {
               insufficient = false;
               --sq;
            }
         }

         if (whiteMinors > 1) {
            insufficient = false;
         }

         if (blackMinors > 1) {
            insufficient = false;
         }

         return insufficient;
      }
   }

   /**
    * Returns 1 for a white win, -1 for a black win and 0 otherwise. A missing king loses, and with
    * the side to move in check and no moves the opponent wins, which is -sideToMove.
    */
   public static final int gameResult(Move[] moves) {
      if (whiteKingSquare < 0) {
         return -1;
      } else if (blackKingSquare < 0) {
         return 1;
      } else if (isInCheck(sideToMove) && moves.length == 0) {
         return -sideToMove;
      } else if (repetitionCount() >= 3 || halfMoveClock >= 100) {
         return 0;
      } else {
         return 0;
      }
   }

   /**
    * Plays out captures on one square, cheapest attacker first, using counts from attackMap; side
    * is the side capturing next and piece is the piece now on the square. The result is positive
    * when black ends ahead and negative when white does. Each step removes an attacker from
    * counts, recurses for the reply and puts the attacker back, so counts are unchanged on return,
    * and pinned slots 7 and 8 are never used. For example, an undefended white pawn attacked by
    * one black knight gives 100 + 0 = 100.
    */
   public static final int seeValue(int piece, byte[] counts, int side) {
      otherSideAttackers = 0;
      int attacker = 0;
      int slot = -1;
      int value;
      // Black picks from slot 14 (pawn) down to slot 9 (king), and attacker becomes that piece's
      // negative code; white below picks from slot 1 up to slot 6.
      if (side < 0) {
         for (int n = 14; n >= 9; n--) {
            if (counts[n] > 0) {
               counts[n]--;
               slot = n;
               attacker = n - 15;
               break;
            }
         }

         // No attacker left: otherSideAttackers is set to the number of the other side's
         // attackers, which callers use to tell an undefended square from a settled exchange.
         if (attacker == 0) {
            for (int n = 1; n <= 6; n++) {
               otherSideAttackers += counts[n];
            }

            return 0;
         }

         value = captureValues[piece];
      } else {
         for (int n = 1; n <= 6; n++) {
            if (counts[n] > 0) {
               counts[n]--;
               slot = n;
               attacker = n;
               break;
            }
         }

         if (attacker == 0) {
            for (int n = 14; n >= 9; n--) {
               otherSideAttackers += counts[n];
            }

            return 0;
         }

         value = -captureValues[-piece];
      }

      stoppingSide = -side;
      value += seeValue(attacker, counts, -side);
      // A side whose continuation would go against it stops capturing, and the exchange value for
      // it is 0. stoppingSide and captureCount record which side stopped it and how many captures
      // were made; evaluate reads both after the call.
      if (value * side > 0) {
         counts[slot]++;
         stoppingSide = side;
         return 0;
      } else {
         captureCount++;
         counts[slot]++;
         return value;
      }
   }

   /**
    * Runs searchBestMove on a new thread through run; resultMove holds the outcome once the thread
    * ends.
    */
   public final void startSearch() {
      searching = true;
      searchThread = new Thread(this);
      searchThread.start();
   }

   /**
    * Book moves and forced moves skip the search. Otherwise a one-ply pass without quiescence,
    * which stopRequested cannot cut short, supplies a fallback move, and the deeper pass at
    * searchDepth replaces it only if it was not stopped; the chosen move is then played on the
    * board.
    */
   public static final void searchBestMove() {
      bestMoveFound = null;
      bestMoveOfSearch = null;
      Move[] moves = generateMoves();
      chooseBookMove(moves);
      if (moves.length == 1) {
         bestMoveFound = moves[0];
      }

      if (bestMoveFound == null) {
         fullSearch = false;
         quiescenceLimit = 0;
         progress = 0;
         int staticScore = evaluate();
         rootScore = negamax(-100000000, 100000000, 1, staticScore);
         bestMoveFound = bestMoveOfSearch;
         fullSearch = true;
         quiescenceLimit = quiescenceDepth;
         // With no quiescence and depth 1, the second pass would only repeat the first, so it is
         // skipped.
         if (quiescenceLimit != 0 || searchDepth != 1) {
            staticScore = evaluate();
            rootScore = negamax(-100000000, 100000000, searchDepth, staticScore);
            if (!stopRequested) {
               bestMoveFound = bestMoveOfSearch;
            }
         }
      }

      if (bestMoveFound != null) {
         doMove(bestMoveFound);
      }

      lookupOpeningName();
   }

   /**
    * Locks on random so that two callers cannot interleave setting and clearing stopRequested. The
    * join also waits out the one-ply pass, which ignores the flag.
    */
   public static final void stopSearch() {
      synchronized (random) {
         if (searchThread != null) {
            stopRequested = true;

            try {
               searchThread.join();
            } catch (InterruptedException ex) {
            }

            stopRequested = false;
         }

      }
   }

   public static final int getSide() {
      return sideToMove;
   }

   public final void run() {
      searchBestMove();
      resultMove = bestMoveFound;
   }

   /**
    * Measures how exposed the queen or rook on square is, along one line, to target, an enemy
    * bishop or rook. Behind the piece, its own king adds 4; ahead, its own king adds 6 and the
    * scan goes on. If the target is the first piece ahead, the result is 0; with exactly one piece
    * in between, that piece is marked and 5 or 10 is added, plus 36 if the own king was seen; a
    * second blocker or the edge returns the bonus gathered so far.
    */
   public static final int attackBonus(int square, int target, int dx, int dy) {
      int blocker = -1;
      int file = square & 7;
      int rank = square / 8;
      int ownKing = 6;
      if (board[square] < 0) {
         ownKing = -6;
      }

      int bonus = 0;
      int kingBehind = 0;

      int n;
      for (n = 1; n < 8; n++) {
         int x = file - n * dx;
         int y = rank - n * dy;
         if ((x & 255) >= 8 || (y & 255) >= 8) {
            break;
         }

         int index = y * 8 + x;
         if (board[index] == ownKing) {
            kingBehind = 1;
            bonus += 4;
            break;
         }

         if (board[index] != 0) {
            break;
         }
      }

      for (n = 1; n < 8; n++) {
         int x = file + n * dx;
         int y = rank + n * dy;
         if ((x & 255) >= 8 || (y & 255) >= 8) {
            return bonus;
         }

         int index = y * 8 + x;
         byte piece = board[index];
         if (piece == ownKing) {
            bonus += 6;
            kingBehind = 1;
         } else {
            if (piece != 0) {
               if (piece != target) {
                  if (blocker >= 0) {
                     return bonus;
                  }

                  blocker = index;
                  continue;
               }

               if (kingBehind != 0) {
                  bonus += 36;
               }

               if (blocker >= 0) {
                  marked[blocker] = 1;
                  // The result is 10 rather than 5 when the piece between is a knight of the
                  // exposed piece's colour, or such a rook on a bishop line, or such a bishop on a
                  // rook line.
                  if (target < 0) {
                     if (board[blocker] != 2 && (target != -3 || board[blocker] != 4)
                           && (target != -4 || board[blocker] != 3)) {
                        return bonus + 5;
                     }

                     return bonus + 10;
                  }

                  if (board[blocker] != -2 && (target != 3 || board[blocker] != -4)
                        && (target != 4 || board[blocker] != -3)) {
                     return bonus + 5;
                  }

                  return bonus + 10;
               }

               return 0;
            }

         }
      }

      return bonus;
   }

   /**
    * Returns a white-positive score and, along the way, rebuilds kingLines, squareScores and
    * marked; seeValue borrows attackMap counts and always puts them back.
    */
   public static final int evaluate() {
      // enemyKing is the king of the side not to move; safe knight squares around it are counted
      // near the end.
      byte enemyKing = whiteKingSquare;
      if (sideToMove > 0) {
         enemyKing = blackKingSquare;
      }

      for (int sq = 63; sq >= 0; sq--) {
         kingLines[sq] = 0;
         marked[sq] = 0;
      }

      markKingLines(-1, blackKingSquare, 2);
      markKingLines(1, whiteKingSquare, 1);
      computeAttackMaps();
      int pawnScore = evaluatePositionalTerms();
      int weighted = 0;
      int[] rankWeights = { 6, 7, 9, 10, 13, 15, 16, 17 };
      int[] lateRankWeights = { 6, 7, 9, 10, 13, 17, 26, 29 };
      int[] fileWeights = { 8, 9, 10, 12, 12, 10, 9, 8 };
      int[] pieceWeights = { 0, 15, 20, 20, 5, 2, 0 };
      // After move 20 the far ranks weigh more; for example, rank 6 counts 26 instead of 16.
      if (moveCount > 20) {
         rankWeights = lateRankWeights;
      }

      // Attack term: each attacker of a square adds squareScore × piece weight × rank weight ×
      // file weight, with the rank mirrored for black. For example, squareScore 13 and one white
      // knight on a square of rank 3, file 3 give 13 × 20 × 10 × 12 = 31200, and (31200 + 4) >> 3
      // = 3900, about 7.6 points after the division by 512 below.
      for (int sq = 63; sq >= 0; sq--) {
         byte[] counts = attackMap[sq];
         int rank = sq / 8;
         int file = sq & 7;
         int whiteWeight = rankWeights[rank] * fileWeights[file];
         int blackWeight = rankWeights[7 - rank] * fileWeights[file];
         byte squareScore = squareScores[sq];

         for (int piece = 1; piece <= 6; piece++) {
            weighted = weighted + (squareScore * counts[piece] * pieceWeights[piece] * whiteWeight + 4 >> 3)
                  - (squareScore * counts[15 - piece] * pieceWeights[piece] * blackWeight + 4 >> 3);
         }

         // A pinned piece costs 3584 per unit of its signed code, which is 7 points after the
         // division; a pinned pawn gets back 2560, or 5 points, for each pawn of its own colour
         // defending it.
         if (pinned[sq] != 0) {
            weighted -= board[sq] * 3584;
            if (board[sq] == 1 && counts[1] > 0) {
               weighted += board[sq] * (5 * counts[1] << 9);
            }

            if (board[sq] == -1 && counts[14] > 0) {
               weighted += board[sq] * (5 * counts[14] << 9);
            }

            marked[sq] = 1;
         }

         // Discovered-check pieces: a pawn on a file line is worth 2 points, since pushing it
         // keeps it on the file; other pawns are worth 10 and a king 0.5. Any other such piece
         // gains 70 for the side to move when it is theirs, and costs the side to move 15
         // otherwise.
         if (discoverers[sq] != 0) {
            marked[sq] = 1;
            int abs = Math.abs(board[sq]);
            if (abs == 1) {
               if (discoverers[sq] == 8) {
                  weighted += 1024 * board[sq];
               } else {
                  weighted += 5120 * board[sq];
               }
            } else if (abs == 6) {
               weighted += 256 * board[sq];
            } else if (board[sq] * sideToMove > 0) {
               weighted += 35840 * sideToMove;
            } else {
               weighted -= 7680 * sideToMove;
            }
         }
      }

      // (weighted + 256) >> 9 rounds the attack term to points, and sideToMove * 5 gives the side
      // to move a small bonus.
      int score = (weighted + 256 >> 9) + pawnScore + sideToMove * 5;
      // Marks the en passant landing square, rank 5 (40 + file) with white to move or rank 2 (16 +
      // file) with black, so quiescence tries the capture.
      if (enPassantFile >= 0) {
         int sq = 16 + enPassantFile;
         if (sideToMove > 0) {
            sq += 24;
         }

         marked[sq] = 1;
      }

      int whiteMaterial = 0;
      int blackMaterial = 0;
      int whitePieces = 0;
      int blackPieces = 0;

      // Material includes pawns; whitePieces and blackPieces leave pawns out (3300 each at the
      // start) and gate the king-safety and endgame terms below.
      for (int sq = 63; sq >= 0; sq--) {
         byte piece = board[sq];
         if (piece < 0) {
            blackMaterial += pieceValues[-piece];
            if (piece < -1) {
               blackPieces += pieceValues[-piece];
            }
         } else {
            whiteMaterial += pieceValues[piece];
            if (piece > 1) {
               whitePieces += pieceValues[piece];
            }
         }
      }

      int minPieces = whitePieces;
      int maxPieces = blackPieces;
      if (blackPieces < whitePieces) {
         minPieces = blackPieces;
         maxPieces = whitePieces;
      }

      int total = score + (whiteMaterial - blackMaterial);
      int worstThreat = 0;
      int threatSquare = -1;
      int bestCapture = 0;
      int secondCapture = 0;
      int knightCount = 0;
      int exchangeSum = 0;

      for (int sq = 63; sq >= 0; sq--) {
         byte[] counts = attackMap[sq];
         byte piece = board[sq];
         // A rook gains 6 for each rook of its colour covering it and 2 for each such queen, plus
         // 4 on the seventh rank from its side, or 8 when the enemy king is on its back rank.
         if (piece == 4) {
            total = total + 6 * counts[4] + 2 * counts[5];
            if (sq / 8 == 6) {
               total += 4;
               if (blackKingSquare >= 56) {
                  total += 4;
               }
            }
         }

         if (piece == -4) {
            total = total - 6 * counts[11] - 2 * counts[10];
            if (sq / 8 == 1) {
               total -= 4;
               if (whiteKingSquare < 8) {
                  total -= 4;
               }
            }
         }

         // Takes the smaller of rank - file and 7 - rank - file and moves total by -piece times
         // it; for example, a white bishop on square 2 gets min(-2, 5) = -2, so total rises by 6.
         if (piece == 3 || piece == -3) {
            int diagonal = sq / 8 - (sq & 7);
            int antiDiagonal = 7 - sq / 8 - (sq & 7);
            if (diagonal < antiDiagonal) {
               antiDiagonal = diagonal;
            }

            total -= piece * antiDiagonal;
         }

         // Opponent pieces are run through seeValue with the side to move capturing first. A
         // nonzero result marks the square, and a piece the mover can attack with a piece of the
         // same type is marked too.
         if (piece * sideToMove < 0) {
            if (sideToMove < 0 && counts[8] > 0) {
               marked[sq] = 1;
            }

            if (sideToMove > 0 && counts[7] > 0) {
               marked[sq] = 1;
            }

            otherSideAttackers = 0;
            stoppingSide = 0;
            captureCount = 0;
            int gain = seeValue(piece, counts, sideToMove);
            exchangeSum += gain;
            if (gain != 0) {
               marked[sq] = 1;
               gain += stoppingSide * 10;
            } else if (otherSideAttackers == 0) {
               total += sideToMove * captureCount * 5;
            }

            if (piece < 0 && counts[-piece] > 0 || piece > 0 && counts[15 - piece] > 0) {
               marked[sq] = 1;
            }

            total += gain + 16 >> 5;
            if (worstThreat > sideToMove * gain) {
               worstThreat = sideToMove * gain;
               threatSquare = sq;
            }
         } else if (piece * sideToMove > 0) {
            if (piece * sideToMove == 2) {
               knightCount++;
            }

            otherSideAttackers = 0;
            stoppingSide = 0;
            captureCount = 0;
            int gain = seeValue(piece, counts, -sideToMove);
            exchangeSum += gain;
            if (gain != 0) {
               if (piece * sideToMove != 6) {
                  total += gain + 32 >> 6;
               }

               if (bestCapture < sideToMove * gain) {
                  secondCapture = bestCapture;
                  bestCapture = sideToMove * gain;
               } else if (secondCapture < sideToMove * gain) {
                  secondCapture = sideToMove * gain;
               }
            } else if (otherSideAttackers == 0) {
               total -= sideToMove * captureCount * 2;
            }
         }
      }

      if (exchangeSum * sideToMove > 0) {
         total -= sideToMove * 15;
      }

      int adjusted;
      // The full branch also takes worstThreat off one side's material, which lowers the total
      // that sets scale below.
      if (fullEvaluation) {
         int reduced = total - (30 * sideToMove * worstThreat + 16 >> 5);
         if (sideToMove > 0) {
            blackMaterial -= worstThreat;
         } else {
            whiteMaterial -= worstThreat;
         }

         if (threatSquare >= 0) {
            reduced -= 1 * sideToMove * bestCapture + 32 >> 6;
         }

         adjusted = reduced - (7 * sideToMove * secondCapture + 16 >> 5);
      } else {
         adjusted = total - (7 * sideToMove * worstThreat + 16 >> 5) - (sideToMove * secondCapture + 8 >> 4);
      }

      if (worstThreat > -50 && bestCapture > 50) {
         adjusted -= sideToMove * 8;
      }

      if (worstThreat > -50 && secondCapture > 50) {
         adjusted -= sideToMove * 12;
      }

      // pawn shield in front of each king
      for (int offset = 7; offset < 10; offset++) {
         // Offsets 7 to 9 are the three squares one rank toward the enemy from each king; each
         // pawn of the king's colour there adds 2 for its side while the enemy's non-pawn material
         // exceeds 750.
         if (whiteKingSquare < 64 - offset && blackPieces > 750 && board[whiteKingSquare + offset] == 1) {
            adjusted += 2;
         }

         if (blackKingSquare > offset && whitePieces > 750 && board[blackKingSquare - offset] == -1) {
            adjusted -= 2;
         }
      }

      // With more than 800 non-pawn material, a side gains from the enemy king's distance off its
      // back rank. For example, whitePieces 1800 and the black king on rank 5 give 10 × 1000 × 2 =
      // 20000, and (20000 + 1024) >> 11 = 10.
      if (whitePieces > 800) {
         adjusted += 10 * (whitePieces - 800) * (7 - blackKingSquare / 8) + 1024 >> 11;
      }

      if (blackPieces > 800) {
         adjusted -= 10 * (blackPieces - 800) * (whiteKingSquare / 8) + 1024 >> 11;
      }

      // undeveloped minor pieces on their home squares
      if (minPieces > 2000) {
         // Applies only while both sides keep more than 2000 of their starting 3300 non-pawn
         // material.
         if (board[57] == -2) {
            adjusted += 8;
         }

         if (board[58] == -3) {
            adjusted += 7;
         }

         if (board[61] == -3) {
            adjusted += 14;
         }

         if (board[62] == -2) {
            adjusted += 16;
         }

         if (board[1] == 2) {
            adjusted -= 8;
         }

         if (board[2] == 3) {
            adjusted -= 7;
         }

         if (board[5] == 3) {
            adjusted -= 14;
         }

         if (board[6] == 2) {
            adjusted -= 16;
         }
      }

      // King-attack terms, run while the stronger side has more than 330 non-pawn material; base
      // and bit select the side to move's attacker slots and the enemy king's kingLines bit.
      if (maxPieces > 330) {
         boolean queenTrap = false;
         int base = 0;
         int bit = 2;
         byte king = blackKingSquare;
         if (sideToMove < 0) {
            base = 15;
            bit = 1;
            king = whiteKingSquare;
         }

         int kingFile = king & 7;
         int kingRank = king / 8;

         for (int sq = 63; sq >= 0; sq--) {
            // Queens are tested against enemy bishops on both diagonals and enemy rooks on ranks
            // and files, rooks only against enemy bishops on diagonals; each bonus counts against
            // the exposed piece's colour.
            for (int color = -1; color <= 1; color += 2) {
               if (board[sq] == 5 * color) {
                  for (int d = -1; d <= 1; d += 2) {
                     adjusted -= color * (attackBonus(sq, -3 * color, d, -1) + attackBonus(sq, -3 * color, d, 1)
                           + attackBonus(sq, -4 * color, d, 0) + attackBonus(sq, -4 * color, 0, d));
                  }
               } else if (board[sq] == 4 * color) {
                  adjusted -= color * (attackBonus(sq, -3 * color, -1, -1) + attackBonus(sq, -3 * color, -1, 1)
                        + attackBonus(sq, -3 * color, 1, -1) + attackBonus(sq, -3 * color, 1, 1));
               }
            }

            byte[] counts = attackMap[sq];

            // Squares the enemy queen attacks where a bishop or rook of the side to move could
            // land safely. One such attacker is lifted out of counts so it does not defend itself,
            // and a seeValue of 0 means the opponent cannot win the exchange, so the square is
            // marked.
            for (int piece = 3; piece <= 4; piece++) {
               if (sideToMove > 0 && counts[10] > 0 && (board[sq] == 0 || board[sq] * sideToMove < 0)
                     && counts[piece] > 0) {
                  counts[piece]--;
                  int gain = seeValue(piece, attackMap[sq], -sideToMove);
                  counts[piece]++;
                  if (gain == 0) {
                     marked[sq] = 1;
                  }
               }

               if (sideToMove < 0 && counts[5] > 0 && (board[sq] == 0 || board[sq] * sideToMove < 0)
                     && counts[15 - piece] > 0) {
                  counts[15 - piece]--;
                  int gain = seeValue(-piece, attackMap[sq], -sideToMove);
                  counts[15 - piece]++;
                  if (gain == 0) {
                     marked[sq] = 1;
                  }
               }
            }

            if (blackPieces > 700 && (kingLines[sq] & 1) == 1) {
               adjusted--;
            }

            if (whitePieces > 700 && (kingLines[sq] & 2) == 2) {
               adjusted++;
            }

            // On the enemy king's lines, bishops count only off its rank and file, rooks only on
            // them, and queens anywhere; slot is base + sideToMove × piece. Each attacking type
            // adds 4, plus 5 and a mark when it could land there safely.
            if ((kingLines[sq] & bit) == bit) {
               int file = sq & 7;
               int rank = sq / 8;
               boolean onKingLine = file == kingFile || rank == kingRank;

               for (int piece = 3; piece <= 5; piece++) {
                  if ((piece != 3 || !onKingLine) && (piece != 4 || onKingLine)) {
                     int slot = base + sideToMove * piece;
                     if (counts[slot] > 0) {
                        counts[slot]--;
                        int gain = seeValue(sideToMove * piece, counts, -sideToMove);
                        counts[slot]++;
                        if (gain == 0) {
                           marked[sq] = 1;
                           adjusted += 5 * sideToMove;
                           // A queen safely reaching the square just inside an enemy king on the
                           // edge sets queenTrap, worth 10000 for the side to move.
                           if (isEdgeSquare(king) && sq == adjacentEdgeSquare(king) && piece == 5) {
                              queenTrap = true;
                           }
                        }

                        adjusted += 4 * sideToMove;
                     }
                  }
               }
            }
         }

         if (queenTrap) {
            adjusted += 10000 * sideToMove;
         }
      }

      // endgame with one side clearly ahead: drive the weaker king to the edge
      if (minPieces < 700) {
         // endgameSign is -1 when white has more than 200 extra non-pawn material and 1 when black
         // has, while 0 skips the block. The stronger side gains 12 per point of proximityScore
         // between the kings and 39 per unit of the weak king's centerDistance, and loses 5 per
         // unit of its own king's centerDistance.
         int endgameSign = 0;
         byte weakKing = blackKingSquare;
         byte strongKing = whiteKingSquare;
         if (whitePieces > blackPieces + 200) {
            endgameSign = -1;
         }

         if (blackPieces > whitePieces + 200) {
            endgameSign = 1;
            weakKing = whiteKingSquare;
            strongKing = blackKingSquare;
         }

         if (endgameSign != 0) {
            int distance = Math.abs(blackKingSquare - whiteKingSquare);
            boolean opposition = distance == 2 && whiteKingSquare / 8 == blackKingSquare / 8
                  || distance == 16 && (whiteKingSquare & 7) == (blackKingSquare & 7);
            int value = adjusted - endgameSign * proximityScore(whiteKingSquare, blackKingSquare) * 12;
            if (chebyshevCloseness(whiteKingSquare, blackKingSquare) == 2
                  && attackMap[(whiteKingSquare + blackKingSquare) / 2][11] > 0) {
               value -= endgameSign * 10;
            }

            if (opposition) {
               value += endgameSign * sideToMove * 15;
               if (isEdgeSquare(weakKing) && sideToMove < 0) {
                  value -= endgameSign * 50;
               }
            }

            adjusted = value - endgameSign * 39 * centerDistance(weakKing)
                  + endgameSign * 5 * centerDistance(strongKing) - endgameSign * positionalPenalty(-1);
         }
      }

      // Scale multiplies most of the score and rises as material comes off. Full starting material
      // is 8200, and (8200 + 64) >> 7 = 64 gives scale 266, about 1.04 after >> 8; with only kings
      // left the scale is 330.
      int scale = 330 - (whiteMaterial + blackMaterial + 64 >> 7);
      if (scale < 200) {
         scale = 200;
      }

      // Near the 100-ply limit the scale fades: at a clock of 96, 266 × 4 = 1064 and (1064 + 4) >>
      // 3 = 133, and above 100 it is 0. The castling terms added next are not scaled.
      if (halfMoveClock > 92) {
         if (halfMoveClock > 100) {
            scale = 0;
         } else {
            scale = scale * (100 - halfMoveClock) + 4 >> 3;
         }
      }

      int result = (adjusted * scale + 128 >> 8) + castleBonus;
      if (whiteKingside) {
         result += 12;
      }

      if (whiteQueenside) {
         result += 8;
      }

      if (blackKingside) {
         result -= 12;
      }

      if (blackQueenside) {
         result -= 8;
      }

      // When the side to move has a knight on the board, safe knight squares are counted around
      // the enemy king and around each enemy rook and queen, 8 points each.
      if (knightCount != 0) {
         safeKnightSquares = 0;
         countSafeKnightSquaresAround(enemyKing);

         for (int sq = 63; sq >= 0; sq--) {
            if (-sideToMove * board[sq] == 4 || -sideToMove * board[sq] == 5) {
               countSafeKnightSquaresAround(sq);
            }
         }

         result += 8 * sideToMove * safeKnightSquares;
      }

      // A mover's pawn on its seventh rank marks the promotion square ahead of it and the two
      // squares beside that square.
      int pawnRow = 48;
      int markRow = 56;
      if (sideToMove < 0) {
         pawnRow = 8;
         markRow = 0;
      }

      for (int file = 0; file < 8; file++) {
         if (board[pawnRow + file] == sideToMove * 1) {
            if (file > 0) {
               marked[markRow + file - 1] = 1;
            }

            marked[markRow + file] = 1;
            if (file < 7) {
               marked[markRow + file + 1] = 1;
            }
         }
      }

      // pawn pushes that would attack an enemy piece
      for (int steps = 1; steps <= 2; steps++) {
         for (int sq = 63; sq >= 0; sq--) {
            // For each enemy piece other than a pawn, front is one rank from it toward the mover;
            // a mover's pawn on front ± 1 would attack the piece. origin is where that pawn stands
            // before a one- or two-square push, (origin & 127) < 64 rejects squares off either end
            // of the board, and a two-square push must start on rank 1 or 6.
            if (board[sq] * sideToMove < -1) {
               int front = sq - 8 * sideToMove;
               int origin = front - steps * 8 * sideToMove;
               if ((origin & 127) < 64 && (steps != 2 || origin / 8 == 1 || origin / 8 == 6)) {
                  int file = sq & 7;
                  // The push counts when its path is empty, a mover's pawn stands at origin ± 1,
                  // and seeValue shows the landing square is safe; it then marks the square and
                  // adds 8.
                  if (file > 0 && board[front - 1] == 0 && (steps == 1 || board[front - 8 * sideToMove - 1] == 0)
                        && board[origin - 1] == sideToMove
                        && seeValue(1 * sideToMove, attackMap[front - 1], -sideToMove) == 0) {
                     marked[front - 1] = 1;
                     result += 8 * sideToMove;
                  }

                  if (file < 7 && board[front + 1] == 0 && (steps == 1 || board[front - 8 * sideToMove + 1] == 0)
                        && board[origin + 1] == sideToMove
                        && seeValue(1 * sideToMove, attackMap[front + 1], -sideToMove) == 0) {
                     marked[front + 1] = 1;
                     result += 8 * sideToMove;
                  }
               }
            }
         }
      }

      // moves that simply undo an earlier move
      if (moveCount >= 10) {
         Move last = moveAt(moveCount - 1);

         // moveAt(moveCount - 3 - back) for back 0, 2, 4 and 6 are earlier moves by the side that
         // made the last move. Each exact reversal adds 15 - back for the side now to move, so 15
         // for the most recent one.
         for (int back = 0; back < 8; back += 2) {
            Move earlier = moveAt(moveCount - 3 - back);
            if (earlier.toSquare == last.fromSquare && earlier.fromSquare == last.toSquare) {
               result += (15 - back) * sideToMove;
            }
         }
      }

      // Noise applies during the first 20 moves, or at any time when the mask exceeds 16;
      // subtracting half the mask centres it, so mask 7 gives -3 to 4.
      int noise = random.nextInt() >>> 8 & randomMask;
      if (moveCount < 20 || randomMask > 16) {
         result += noise - (randomMask >>> 1);
      }

      lastScore = result;
      return result;
   }

   /**
    * Counts square when a knight of the side to move could land there safely: the square must not
    * hold a mover's piece, and with one knight attacker lifted out, seeValue must return 0. Safe
    * squares are also marked.
    */
   public static final void countSafeKnightSquare(int square) {
      if (board[square] * sideToMove > 0) {
         return;
      }

      int knight = 2;
      int slot = 2;
      if (sideToMove < 0) {
         knight = -2;
         slot = 13;
      }

      if (attackMap[square][slot] > 0) {
         attackMap[square][slot]--;
         int gain = seeValue(knight, attackMap[square], -sideToMove);
         attackMap[square][slot]++;
         if (gain == 0) {
            marked[square] = 1;
            safeKnightSquares++;
         }

      }
   }

   /**
    * Visits the up to eight knight-jump squares from square, using the same offsets as
    * markKnightAttacks.
    */
   public static final void countSafeKnightSquaresAround(int square) {
      int rank = square / 8;
      int file = square & 7;
      if (file < 6) {
         if (rank < 7) {
            countSafeKnightSquare(square + 10);
         }

         if (rank > 0) {
            countSafeKnightSquare(square - 6);
         }
      }

      if (file >= 2) {
         if (rank < 7) {
            countSafeKnightSquare(square + 6);
         }

         if (rank > 0) {
            countSafeKnightSquare(square - 10);
         }
      }

      if (rank < 6) {
         if (file < 7) {
            countSafeKnightSquare(square + 17);
         }

         if (file > 0) {
            countSafeKnightSquare(square + 15);
         }
      }

      if (rank >= 2) {
         if (file < 7) {
            countSafeKnightSquare(square - 15);
         }

         if (file > 0) {
            countSafeKnightSquare(square - 17);
         }
      }

   }

   /**
    * True when the side to move has less than 250 material, kings counting 0, and is behind by at
    * least 100; negamax then searches every move even below depth 0.
    */
   public static final boolean isMaterialImbalance() {
      int own = 0;
      int enemy = 0;

      for (int sq = 63; sq >= 0; sq--) {
         if (board[sq] * sideToMove > 0) {
            own += pieceValues[sideToMove * board[sq]];
         } else if (board[sq] * sideToMove < 0) {
            enemy += pieceValues[-sideToMove * board[sq]];
         }
      }

      if (enemy - own >= 100 && own < 250) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sums terms for the pieces of color, whose codes times color are positive, relative to the
    * opposite king. A rook loses twice its chebyshevCloseness to that king and gains 9 on an edge
    * square; knights, bishops and the colour's own king lose their centerDistance; and that own
    * king loses 14 on a square any rook attacks.
    */
   public static final int positionalPenalty(int color) {
      int penalty = 0;
      byte king = whiteKingSquare;
      if (color > 0) {
         king = blackKingSquare;
      }

      for (int sq = 63; sq >= 0; sq--) {
         int piece = board[sq] * color;
         if (piece == 4) {
            penalty -= 2 * chebyshevCloseness(sq, king);
            if (isEdgeSquare(sq)) {
               penalty += 9;
            }
         } else if (piece == 2 || piece == 3 || piece == 6) {
            penalty -= centerDistance(sq);
         }

         if (piece == 6 && (attackMap[sq][4] > 0 || attackMap[sq][11] > 0)) {
            penalty -= 14;
         }
      }

      return penalty;
   }

   /**
    * dx and dy are doubled distances from the board's centre lines, from 1 to 7; square 27 (file
    * 3, rank 3) gives 1 + 1 + 1 = 3 and a corner gives 7 + 7 + 7 = 21.
    */
   public static final int centerDistance(int square) {
      int dx = Math.abs((square & 7) * 2 - 7);
      int dy = Math.abs(square / 8 * 2 - 7);
      return dx + dy + Math.max(dx, dy);
   }

   /**
    * 11 minus the file gap, the rank gap and the larger of the two; diagonally adjacent squares
    * give 11 - 1 - 1 - 1 = 8, and wide gaps go negative.
    */
   public static final int proximityScore(int first, int second) {
      int dx = Math.abs((first & 7) - (second & 7));
      int dy = Math.abs(first / 8 - second / 8);
      return 11 - dx - dy - Math.max(dx, dy);
   }

   /**
    * 4 minus the king-move distance, so squares two steps apart give 2.
    */
   public static final int chebyshevCloseness(int first, int second) {
      return 4 - Math.max(Math.abs((first & 7) - (second & 7)), Math.abs(first / 8 - second / 8));
   }

   /**
    * Copies the board and the position flags but not the king squares, the side to move or
    * moveCount; callers restore those themselves.
    */
   public static final void saveState() {
      for (int sq = 63; sq >= 0; sq--) {
         savedBoard[sq] = board[sq];
      }

      savedWhiteQueenside = whiteQueenside;
      savedWhiteKingside = whiteKingside;
      savedBlackQueenside = blackQueenside;
      savedBlackKingside = blackKingside;
      savedEnPassant = enPassantFile;
      savedWhiteInCheck = whiteInCheck;
      savedBlackInCheck = blackInCheck;
      savedHalfMoves = halfMoveClock;
      savedCastleBonus = castleBonus;
   }

   public static final void restoreState() {
      for (int sq = 63; sq >= 0; sq--) {
         board[sq] = savedBoard[sq];
      }

      whiteQueenside = savedWhiteQueenside;
      whiteKingside = savedWhiteKingside;
      blackQueenside = savedBlackQueenside;
      blackKingside = savedBlackKingside;
      enPassantFile = savedEnPassant;
      whiteInCheck = savedWhiteInCheck;
      blackInCheck = savedBlackInCheck;
      halfMoveClock = savedHalfMoves;
      castleBonus = savedCastleBonus;
   }

   /**
    * Compares board, castling rights and en passant file, but not the side to move, so callers
    * compare only at matching ply parity.
    */
   public static final boolean isSameAsSaved() {
      for (int sq = 63; sq >= 0; sq--) {
         if (savedBoard[sq] != board[sq]) {
            return false;
         }
      }

      return savedWhiteQueenside == whiteQueenside && savedWhiteKingside == whiteKingside
            && savedBlackQueenside == blackQueenside && savedBlackKingside == blackKingside
            && savedEnPassant == enPassantFile;
   }

   /**
    * Compares only squares where either board holds a piece of the side to move, so the other
    * side's pieces may differ.
    */
   public static final boolean isSameDuringRepetition() {
      for (int sq = 0; sq < 64; sq++) {
         if (savedBoard[sq] * sideToMove > 0 || board[sq] * sideToMove > 0) {
            if (savedBoard[sq] != board[sq]) {
               return false;
            }
         }
      }

      return savedWhiteQueenside == whiteQueenside && savedWhiteKingside == whiteKingside
            && savedBlackQueenside == blackQueenside && savedBlackKingside == blackKingside
            && savedEnPassant == enPassantFile;
   }

   /**
    * Counts how often the current position has occurred with the same side to move, this
    * occurrence included. It rewinds with undoMove(false), comparing every second ply back to the
    * last pawn move or capture, then restores the board, moveCount and king squares; the undo
    * count is even, so sideToMove ends where it began. For example, moveCount 20 and a clock of 6
    * give limit 13, so after four undos the positions after 16 and 14 moves are compared.
    */
   public static final int repetitionCount() {
      if (moveCount < 4) {
         return 1;
      } else {
         int savedCount = moveCount;
         saveState();
         int count = 1;
         int limit = Math.max(0, moveCount - halfMoveClock - 1);
         undoMove(false);
         undoMove(false);
         undoMove(false);
         undoMove(false);

         for (int n = moveCount; n >= limit; n -= 2) {
            if (isSameAsSaved()) {
               count++;
            }

            if (moveCount > 1) {
               undoMove(false);
               undoMove(false);
            }
         }

         restoreState();
         moveCount = savedCount;
         updateKingSquares();
         return count;
      }
   }

   /**
    * Like repetitionCount, but it rewinds an odd number of plies, so the compared positions have
    * the other side to move and only one side's pieces are compared; sideToMove is flipped back at
    * the end.
    */
   public static final int repetitionCountSwapped() {
      if (moveCount < 3) {
         return 1;
      } else {
         int savedCount = moveCount;
         saveState();
         int count = 1;
         int limit = Math.max(0, moveCount - halfMoveClock - 1);
         undoMove(false);
         undoMove(false);
         undoMove(false);

         for (int n = moveCount; n >= limit; n -= 2) {
            if (isSameDuringRepetition()) {
               count++;
            }

            if (moveCount > 1) {
               undoMove(false);
               undoMove(false);
            }
         }

         sideToMove = -sideToMove;
         restoreState();
         moveCount = savedCount;
         updateKingSquares();
         return count;
      }
   }

   /**
    * Alpha-beta search scored for the side to move; staticScore is evaluate's white-positive score
    * of this position. Above depth 0 every move is searched; at or below it, unless searchAll,
    * only moves from or to a marked square are searched, with the light evaluation minus 6 as a
    * stand-pat floor. Mate scores -(100000 + depth), so a mate with more depth left, nearer the
    * root, weighs more, and a threefold repetition returns 30.
    */
   public static final int negamax(int alpha, int beta, int depth, int staticScore) {
      if (stopRequested && fullSearch) {
         return 0;
      }

      Move best = null;
      int repetitions = 0;
      // The sign of staticScore × sideToMove decides which repetition counter is used.
      if (depth >= 0) {
         if (staticScore * -sideToMove < 0) {
            repetitions = repetitionCount();
         } else {
            repetitions = repetitionCountSwapped();
         }
      }

      boolean repeated = repetitions >= 3;
      boolean inCheck = false;
      if (sideToMove < 0) {
         if (blackInCheck) {
            inCheck = true;
         }
      } else if (whiteInCheck) {
         inCheck = true;
      }

      boolean searchAll = isMaterialImbalance();
      boolean anyMarked = false;

      for (int sq = 63; sq >= 0; sq--) {
         if (marked[sq] != 0) {
            anyMarked = true;
            break;
         }
      }

      // In check, all moves are searched until three plies past the quiescence limit.
      if (inCheck && depth > quiescenceLimit - 3) {
         searchAll = true;
      }

      boolean quiescence = depth > quiescenceLimit && anyMarked;
      if (depth <= 0 && !quiescence && !searchAll) {
         if (repeated && staticScore * sideToMove < 30) {
            return 30;
         }

         return staticScore * sideToMove;
      }

      Move[] moves = generateMoves();
      int childDepth = depth - 1;
      if (moves.length == 0) {
         if (sideToMove > 0 && whiteInCheck || sideToMove < 0 && blackInCheck) {
            return -(100000 + depth);
         }

         return 0;
      }

      // A single legal move keeps the depth instead of using up a ply.
      if (moves.length == 1) {
         childDepth = depth;
      }

      orderMoves(moves);

      // The loop stops on a cutoff once alpha reaches beta; selectNextMove hands out moves best
      // first.
      for (int n = 0; n < moves.length && alpha < beta; n++) {
         Move move = moves[selectNextMove(moves)];
         if (searchAll || depth > 0 || marked[move.toSquare] != 0 || marked[move.fromSquare] != 0) {
            if (depth == searchDepth && (fullSearch || quiescenceDepth == 0)) {
               progress = n * progressMax / moves.length;
            }

            doMove(move);
            int score = -negamax(-beta, -alpha, childDepth, evaluate());
            undoMove(true);
            if (stopRequested && fullSearch) {
               return 0;
            }

            if (score > alpha) {
               alpha = score;
               best = move;
            }
         }
      }

      if (depth <= 0 && !searchAll) {
         fullEvaluation = false;
         int standPat = evaluate() * sideToMove;
         fullEvaluation = true;
         if (standPat - 6 > alpha) {
            alpha = standPat - 6;
            best = null;
         }
      }

      // Written by every call, so only the root's final write remains for searchBestMove.
      bestMoveOfSearch = best;
      if (repeated) {
         return 30;
      }

      return alpha;
   }

   private static final boolean isEdgeSquare(int square) {
      return square < 8 || square >= 56 || (square & 7) == 0 || (square & 7) == 7;
   }

   /**
    * Returns the square one step in from an edge square: up from rank 0, down from rank 7,
    * otherwise sideways from file 0 or 7; corners follow the rank rule.
    */
   private static final int adjacentEdgeSquare(int square) {
      if (square < 8) {
         return square + 8;
      } else if (square >= 56) {
         return square - 8;
      } else {
         return (square & 7) == 0 ? square + 1 : square - 1;
      }
   }

   /**
    * Resets to the starting position with white to move and all castling rights, then rebuilds the
    * attack and evaluation state.
    */
   public static final void setupBoard() {
      enPassantFile = -99;
      castleBonus = 0;
      halfMoveClock = 0;
      moveCount = 0;
      sideToMove = 1;

      // Each pass clears its square and then rewrites the pawns on ranks 1 and 6 of the same file,
      // so a pawn square cleared in that pass is refilled at once.
      for (int sq = 63; sq >= 0; sq--) {
         board[sq] = 0;
         board[8 + (sq & 7)] = 1;
         board[48 + (sq & 7)] = -1;
      }

      board[7] = 4;
      board[0] = 4;
      board[6] = 2;
      board[1] = 2;
      board[5] = 3;
      board[2] = 3;
      board[3] = 5;
      board[4] = 6;
      board[63] = -4;
      board[56] = -4;
      board[62] = -2;
      board[57] = -2;
      board[61] = -3;
      board[58] = -3;
      board[59] = -5;
      board[60] = -6;
      blackKingside = true;
      blackQueenside = true;
      whiteKingside = true;
      whiteQueenside = true;
      whiteInCheck = false;
      blackInCheck = false;
      updateKingSquares();
      stateValid = false;
      computeAttackMaps();
      evaluate();
   }

   public static final void undoLastMove() {
      if (moveCount == 0) {
         return;
      }

      undoMove(true);
   }

   /**
    * Gives each move a one-ply score for the mover: after doMove sideToMove is the opponent, so
    * -evaluate() × sideToMove is positive when the move helps the mover.
    */
   public static final void tryMoves(Move[] moves) {
      for (int i = 0; i < moves.length; i++) {
         if (stopRequested && fullSearch) {
            return;
         }

         doMove(moves[i]);
         moves[i].orderScore = -evaluate() * sideToMove;
         undoMove(true);
      }

   }

   /**
    * Sets orderScore for each move from exchange values at both squares, marked squares, the
    * captured value and centre distance, with 30 more for the move matching bestMoveOfSearch.
    */
   public static final void orderMoves(Move[] moves) {
      for (int i = 0; i < moves.length; i++) {
         Move move = moves[i];
         byte from = move.fromSquare;
         byte to = move.toSquare;
         // Measures how much the moving piece is at stake on the square it leaves.
         int score = sideToMove * seeValue(board[from], attackMap[from], -sideToMove);
         int captured = board[to];
         if (captured < 0) {
            captured = -captured;
         }

         score += 5 * (marked[from] + marked[to]);
         // slot is the mover's attackMap slot for that piece, and its attack on the destination is
         // lifted out before seeValue there so the piece does not defend itself. A non-capturing
         // pawn does not attack its destination, so it uses slot 0, which seeValue never reads.
         int slot = 0;
         byte piece = board[from];
         if (piece > 1) {
            slot = piece;
         } else if (piece < -1) {
            slot = 15 + piece;
         } else {
            score -= 3;
            if (captured != 0) {
               score -= 15;
               if (piece == 1) {
                  slot = 1;
               } else {
                  slot = 14;
               }
            }
         }

         attackMap[to][slot]--;
         score = score - sideToMove * seeValue(board[from], attackMap[to], -sideToMove);
         attackMap[to][slot]++;
         score += captureValues[captured];
         // Pawns, knights and bishops add centerDistance(to) - centerDistance(from).
         if (board[from] < 4 && board[from] > -4) {
            score += centerDistance(to) - centerDistance(from);
         }

         if (bestMoveOfSearch != null && move.fromSquare == bestMoveOfSearch.fromSquare
               && move.toSquare == bestMoveOfSearch.toSquare) {
            score += 30;
         }

         moves[i].orderScore = score;
      }

   }

   /**
    * Returns the index of the highest orderScore and lowers that score by 300000000, which puts it
    * below the -200000000 start value so it is never picked again; callers make at most
    * moves.length calls.
    */
   public static final int selectNextMove(Move[] moves) {
      int bestScore = -200000000;
      int bestIndex = -1;

      for (int i = 0; i < moves.length; i++) {
         if (moves[i].orderScore > bestScore) {
            bestIndex = i;
            bestScore = moves[i].orderScore;
         }
      }

      moves[bestIndex].orderScore -= 300000000;
      return bestIndex;
   }

   /**
    * Fills squareScores and returns a white-positive pawn-structure score.
    */
   public static final int evaluatePositionalTerms() {
      int score = 0;

      // Per file, squares above the highest black pawn get 13 and the rest get 10, then squares
      // below the lowest white pawn get 3 more; a file with no pawns scores 16 throughout.
      for (int file = 7; file >= 0; file--) {
         int value = 13;

         for (int rank = 7; rank >= 0; rank--) {
            if (board[rank * 8 + file] == -1) {
               value = 10;
            }

            squareScores[rank * 8 + file] = (byte) value;
         }

         for (int rank = 0; rank < 8 && board[rank * 8 + file] != 1; rank++) {
            squareScores[rank * 8 + file] += 3;
         }
      }

      // King zones: squares within two files and two ranks of each king gain 2, plus 2 within one
      // file and 2 within one rank, so a king's eight neighbours gain 6. Every square then loses 2
      // per pawn of the current colour attacking it.
      for (int color = -1; color < 2; color += 2) {
         int pawnSlot = 1;
         byte king = whiteKingSquare;
         if (color == -1) {
            king = blackKingSquare;
            pawnSlot = 14;
         }

         int kingFile = king & 7;
         int kingRank = king / 8;

         for (int rank = kingRank - 2; rank < kingRank + 3; rank++) {
            if ((rank & 255) < 8) {
               for (int file = kingFile - 2; file < kingFile + 3; file++) {
                  if ((file & 255) < 8) {
                     squareScores[rank * 8 + file] += 2;
                     if (Math.abs(file - kingFile) <= 1) {
                        squareScores[rank * 8 + file] += 2;
                     }

                     if (Math.abs(rank - kingRank) <= 1) {
                        squareScores[rank * 8 + file] += 2;
                     }
                  }
               }
            }
         }

         int sq = 0;

         for (int rank = 0; rank < 8; rank++) {
            for (int file = 0; file < 8; file++, sq++) {
               squareScores[sq] -= 2 * attackMap[sq][pawnSlot];
               // Each pair of same-colour pawns on a file costs 12, counted from the higher pawn
               // looking down, so each pair is counted once.
               if (board[sq] == color) {
                  // doubled pawns
                  for (int other = rank - 1; other > 0; other--) {
                     if (board[other * 8 + file] == color) {
                        score -= color * 12;
                        squareScores[sq] += 2;
                        squareScores[other * 8 + file] += 2;
                     }
                  }

                  // A pawn is isolated with no friendly pawn on either adjacent file, and backward
                  // with none there on its own rank or behind it from its side; isolated costs 15
                  // and backward costs 3, and a pawn defended by a pawn of its colour gains 3.
                  boolean backward = true;
                  boolean isolated = true;
                  int defenderSlot = 1;
                  if (color < 0) {
                     defenderSlot = 14;
                  }

                  if (attackMap[sq][defenderSlot] > 0) {
                     score += color * 3;
                  }

                  for (int other = 0; other < 8; other++) {
                     if (file > 0 && board[other * 8 + file - 1] == color) {
                        isolated = false;
                        if (color * other <= color * rank) {
                           backward = false;
                           break;
                        }
                     }

                     if (file < 7 && board[other * 8 + file + 1] == color) {
                        isolated = false;
                        if (color * other <= color * rank) {
                           backward = false;
                           break;
                        }
                     }
                  }

                  if (backward) {
                     squareScores[sq] += 3;
                     score -= color * 3;
                  }

                  if (isolated) {
                     squareScores[sq] += 5;
                     score -= color * 15;
                  }

                  // (ahead & 15) < 8 stops past either edge, since -1 & 15 is 15. A pawn is passed
                  // when no enemy pawn stands ahead on its own or an adjacent file; a white passed
                  // pawn on rank 4 gains passedPawnBonus[4] = 58, and each square from it forward
                  // gains 6.
                  boolean openFile = true;

                  for (int ahead = rank + color; (ahead & 15) < 8; ahead += color) {
                     if (board[ahead * 8 + file] == -color) {
                        openFile = false;
                        break;
                     }
                  }

                  if (openFile) {
                     boolean passed = true;

                     for (int ahead = rank + color; (ahead & 15) < 8; ahead += color) {
                        if (file > 0 && board[ahead * 8 + file - 1] == -color) {
                           passed = false;
                        }

                        if (file < 7 && board[ahead * 8 + file + 1] == -color) {
                           passed = false;
                        }
                     }

                     if (passed) {
                        for (int ahead = rank; (ahead & 15) < 8; ahead += color) {
                           squareScores[ahead * 8 + file] += 6;
                        }

                        // A passed pawn gains by how far it has advanced, read from passedPawnBonus.
                        score += color * passedPawnBonus[color == 1 ? rank : 7 - rank];
                     }
                  }
               }
            }
         }
      }

      // Pawns still on squares 11 and 12 cost white 10 each, and pawns on 51 and 52 cost black 10
      // each.
      if (board[11] == 1) {
         score -= 10;
      }

      if (board[12] == 1) {
         score -= 10;
      }

      if (board[51] == -1) {
         score += 10;
      }

      if (board[52] == -1) {
         score += 10;
      }

      return score;
   }

   /**
    * Draws 8 random bits per step and stops at the first value below 80, so index 0 has chance
    * 80/256, about 31%, and each later index less; the modulo wraps long runs.
    */
   public static final String pickRandomOpening(String[] openings) {
      int index;

      for (index = 0; (random.nextInt() >> 8 & 255) >= 80; index++) {
      }

      return openings[index % openings.length];
   }

   /**
    * Compares each entry's two-character move code with move; the last matching entry sets
    * openingName.
    */
   public static final void matchOpening(String[] openings, Move move) {
      for (int i = 0; i < openings.length; i++) {
         String entry = openings[i];
         if (entry.substring(0, 2)
               .equals("" + (char) (move.fromSquare + 48) + (char) (move.toSquare + 48))) {
            openingName = entry.substring(2);
         }
      }

   }

   /**
    * Names the opening from the first move, refined by the reply when the first move landed on
    * square 27 or 28.
    */
   public static final void lookupOpeningName() {
      openingName = "Unnamed opening";
      Move first = moveHistory[0][0];
      if (moveCount >= 1) {
         matchOpening(firstMoveBook, first);
      }

      if (moveCount >= 2) {
         if (first.toSquare == 27) {
            matchOpening(queensPawnBook, moveHistory[0][1]);
         } else if (first.toSquare == 28) {
            matchOpening(kingsPawnBook, moveHistory[0][1]);
         }
      }

   }

   /**
    * Used only for the first two plies: it picks a random entry from the book that fits, then
    * looks for a generated move with the same code. bestMoveFound stays null when no book applies
    * or nothing matches, and searchBestMove then searches normally.
    */
   public static final void chooseBookMove(Move[] moves) {
      String entry = null;
      if (moveCount == 0) {
         entry = pickRandomOpening(firstMoveBook);
      } else if (moveCount == 1) {
         Move first = moveHistory[0][0];
         if (first.fromSquare == 11 && first.toSquare == 27) {
            entry = pickRandomOpening(queensPawnBook);
         } else if (first.fromSquare == 12 && first.toSquare == 28) {
            entry = pickRandomOpening(kingsPawnBook);
         }
      }

      if (entry == null) {
         bestMoveFound = null;
      } else {
         for (int i = 0; i < moves.length; i++) {
            String code = entry.substring(0, 2);
            Move move = moves[i];
            if (code.equals("" + (char) (move.fromSquare + 48) + (char) (move.toSquare + 48))) {
               bestMoveFound = move;
            }
         }

      }
   }
}
