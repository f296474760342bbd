import java.util.Timer;
import java.util.TimerTask;

class Move extends TimerTask {
	// timer state and parameters
	private static boolean timerRunning;
	private static int ticksLeft;
	private static boolean firstRun;

	// global timer shared by all timer tasks
	private static final Timer timer = new Timer();
	int orderScore;
	public short flags;
	byte capturedPiece;
	byte whiteKingBefore;
	byte blackKingBefore;
	byte halfMoveClockBefore;
	byte enPassantFileBefore;
	byte fromSquare;
	byte toSquare;
	byte moveFlags;
	byte promotion;
	Move nextMove;

	// timer handler
	public Move(boolean firstRun) {
		// firstRun is static, so each new Move timer overwrites the mode used by every scheduled
		// task's run.
		Move.firstRun = firstRun;
		if (firstRun) {
			// one-shot start: initialise and start the game after a delay
			timerRunning = true;
			ticksLeft = 1000;
			// Runs first after 5000 ms, then every 800 ms; only the first tick does setup, while
			// later ticks go to updateGame through run.
			timer.schedule(this, 5000, 800);
		} else {
			// start main game loop/timer
			timerRunning = true;
			ticksLeft = 1000;
			// While the engine searches, ticks are slower (1500 ms); otherwise a selected piece
			// gives a faster 400 ms tick than the 800 ms idle tick.
			if (ChessEngine.searching)
				timer.schedule(this, 1500, 1500);
			else // wait time between moves
				timer.schedule(this, ChessCanvas.pieceSelected ? 400 : 800, ChessCanvas.pieceSelected ? 400 : 800);
			ChessCanvas.cursorShown = true;
		}
	}

	// handle global timer ticks
	public void run() {
		if (firstRun) {
			// initialise, then start game
			ChessCanvas.initGame();
			ChessCanvas.startGame();
			firstRun = false;
		} else if (timerRunning) {
			// check timeout and run game handler
			ChessMidlet.updateGame();
			// The countdown only stops the timer when no search is running, so a long search keeps
			// ticking past the 1000 ticks.
			if (--ticksLeft <= 0 && !ChessEngine.searching) {
				timerRunning = false; // we're done
				cancel();
			}
		}
	}

	// stop timer
	public void stop() {
		timerRunning = false;
		cancel();
	}


	// create a move between two squares
	public Move(int from, int to) {
		fromSquare = (byte) from;
		toSquare = (byte) to;
	}

	// pack global castling/check state
	final void packFlags() {
		// Bit layout: 1 and 2 are white queenside and kingside, 4 and 8 are black, 0x10 and 0x20
		// are white and black in check.
		flags = 0;
		if (ChessEngine.whiteQueenside) flags |= 1;
		if (ChessEngine.whiteKingside) flags |= 2;
		if (ChessEngine.blackQueenside) flags |= 4;
		if (ChessEngine.blackKingside) flags |= 8;
		if (ChessEngine.whiteInCheck) flags |= 0x10;
		if (ChessEngine.blackInCheck) flags |= 0x20;
	}

	// unpack global castling/check state
	final void unpackFlags() {
		ChessEngine.whiteQueenside = ((flags & 1) != 0);
		ChessEngine.whiteKingside = ((flags & 2) != 0);
		ChessEngine.blackQueenside = ((flags & 4) != 0);
		ChessEngine.blackKingside = ((flags & 8) != 0);
		// Bits 0x10 and 0x20 hold check state, so restoring the flags also restores whether each
		// side was in check.
		ChessEngine.whiteInCheck = ((flags & 0x10) != 0);
		ChessEngine.blackInCheck = ((flags & 0x20) != 0);
	}

	// return size of layout in bytes, for state storage
	public final int getSize() {
		// Keep in step with writeTo, which always writes exactly 4 bytes.
		return 4;
	}

	// write move data to buffer, return number of bytes written
	public final byte writeTo(byte data[], int posn) {
		// The byte order here is from, to, promotion, flags; the reading constructor depends on
		// this same order.
		data[posn++] = fromSquare;
		data[posn++] = toSquare;
		data[posn++] = promotion;
		data[posn++] = moveFlags;
		return 4;
	}

	// read state information from buffer  starting at posn
	public Move(byte data[], int posn, int size) {
		// Reads the 4 bytes in the order writeTo writes them; size is not used, so the buffer must
		// hold 4 bytes from posn.
		fromSquare = data[posn++];
		toSquare = data[posn++];
		promotion = data[posn++];
		moveFlags = data[posn++];
		nextMove = null;
	}

	// return move in text format: e2-e4, O-O, etc.
	public final String toString() {
		String result = "";
		// Squares are numbered 0 to 63 with file = index & 7 and rank = index / 8; for example,
		// square 12 gives "e2".
		result += "abcdefgh".charAt(fromSquare & 7);
		result += 1 + fromSquare / 8;
		result += ((moveFlags & 1) == 0) ? "-" : "x";
		result += "abcdefgh".charAt(toSquare & 7);
		result += 1 + toSquare / 8;
		// Castling flags replace the coordinate text built so far, so a castle prints as "O-O" or
		// "O-O-O" and then gets any check suffix.
		if ((moveFlags & 4) != 0) result = "O-O";
		if ((moveFlags & 8) != 0) result = "O-O-O";
		if ((moveFlags & 0x40) != 0) result += "en";
		// Mate (0x20) takes priority over check (2), so only one of "#" or "+" is appended.
		if ((moveFlags & 0x20) != 0)
			result += "#";
		else if ((moveFlags & 2) != 0)
			result += "+";
		// The sign of promotion gives the colour, so its absolute value indexes the piece letter.
		if (promotion != 0) result += ".pNBRQK".charAt(Math.abs(promotion));
		return result;
	}
}
