/*
 * Drives the Sudoku MIDlet end to end inside a headless MicroEmulator and checks its board and
 * painted colours. Each test starts a fresh MIDlet in start(), then feeds keys and commands
 * through the host's display, and calls settle() after each input so that assertions only see a
 * canvas with no repaint or solver step pending. The board digits and the canvas flags are read
 * through reflection, and cell colours are sampled from an off-screen paint of the canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import zentadex.SudokuSolve;

/**
 * Runs the MIDlet in MicroEmulator's headless host. Keys and commands go through the host's event
 * queue, and the canvas's own repaints step the solver there.
 */
public class SudokuCanvasTest {

	private static final String EMPTY = "000000000000000000000000000000000000000000000000000000000000000000000000000000000";
	private static final String SINGLES = "530070000600195000098000060800060003400803001700020006060000280000419005000080079";
	private static final String SOLVE = "000000907000420180000705026100904000050000040000507009920108000034059000507000000";
	private static final String STAR = "100007090030020008009600500005300900010080002600004000300000010040000007007000300";
	private static final String STAR_SOLVED = "162857493534129678789643521475312986913586742628794135356478219241935867897261354";

	/**
	 * Plain RGB values, compared against pixels after cellColours() masks off their alpha byte.
	 */
	private static final int WHITE = 0xFFFFFF;
	private static final int YELLOW = 0xFFFF00;
	private static final int RED = 0xFF8080;

	private SudokuCanvas canvas;
	private DisplayAccess display;

	@Before
	public void start() throws Exception {

		// Cleared first so the wait below cannot see the MIDlet left over from an earlier test.
		SudokuSolve.instance = null;
		Headless.main( new String[] { "--appclassloader", "system", "zentadex.SudokuSolve" } );
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms for up to 20 seconds until the new MIDlet exists and its canvas is the
		// current displayable.
		while( SudokuSolve.instance == null || Display.getDisplay( SudokuSolve.instance ).getCurrent() != SudokuSolve.instance.canvas ) {

			if( System.currentTimeMillis() > end ) {
				throw new AssertionError( "the MIDlet did not show its canvas" );
			}
			Thread.sleep( 20 );
		}
		canvas = SudokuSolve.instance.canvas;
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses a key and, as a person would, waits for the canvas to settle before the next. */
	private void key( int code ) throws Exception {

		display.keyPressed( code );
		display.keyReleased( code );
		settle();
	}

	private void type( String keys ) throws Exception {

		for( int i = 0; i < keys.length(); i++ ) {
			key( keys.charAt( i ) );
		}
	}

	private void command( String label, int type ) throws Exception {

		display.commandAction( new Command( label, type, 1 ), canvas );
		settle();
	}

	private Object field( Object owner, String name ) throws Exception {

		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField( name );
		field.setAccessible( true );
		return field.get( owner );
	}

	private String values() throws Exception {

		// Follows canvas.board.values.cells and returns the digits row by row, with '0' for an
		// empty cell.
		return new String( (char[])field( field( field( canvas, "board" ), "values" ), "cells" ) );
	}

	/** Waits until the host has handled every queued event and the canvas has settled. */
	private void settle() throws Exception {

		long end = System.currentTimeMillis() + 60000;
		do {
			final CountDownLatch done = new CountDownLatch( 1 );
			// MIDP runs a callSerially task only after pending repaints are serviced, so the latch
			// opens once the queue ahead of it has drained.
			display.getDisplay().callSerially( new Runnable() {
				public void run() {
					done.countDown();
				}
			} );
			done.await( 10, TimeUnit.SECONDS );
			// The 60-second limit is checked only after each wait, so one stuck round can still
			// take up to 10 more seconds.
			if( System.currentTimeMillis() > end ) {
				throw new AssertionError( "the canvas did not settle" );
			}
		} while( (Boolean)field( canvas, "dirty" ) || (Boolean)field( canvas, "solving" ) || (Boolean)field( canvas, "running" ) );
	}

	/** Paints the settled canvas and returns the colour inside each cell, row by row. */
	private int[] cellColours() {

		int w = canvas.getWidth();
		int h = canvas.getHeight();
		Image image = Image.createImage( w, h );
		canvas.paint( image.getGraphics() );
		int[] rgb = new int[w * h];
		image.getRGB( rgb, 0, w, 0, 0, w, h );
		int[] colours = new int[9 * 9];
		for( int i = 0; i < colours.length; i++ ) {
			// Samples 4 pixels in from each cell's top-left corner, with the cell size taken from
			// the canvas size less 23 and 3. For a 240 by 320 canvas, cells are 26 by 33, so cell
			// 10 (column 1, row 1) is read at x 30, y 37.
			colours[i] = rgb[( i / 9 * ( ( h - 23 ) / 9 ) + 4 ) * w + i % 9 * ( ( w - 3 ) / 9 ) + 4] & 0xFFFFFF;
		}
		return colours;
	}

	@Test
	public void startShowsTheEmptyGridWithTheCursorAtTheTopLeft() throws Exception {

		assertEquals( EMPTY, values() );
		int[] colours = cellColours();
		assertEquals( YELLOW, colours[0] );
		assertEquals( WHITE, colours[1] );
		assertEquals( WHITE, colours[80] );
	}

	@Test
	public void digitsLandAtTheCursorUnlessRefusedAndTheArrowsMoveIt() throws Exception {

		// a letter is no digit and is ignored; left twice to (0,0) and erase; right to (8,0), where
		// a digit wraps the cursor to (0,1)
		type( "1" + "a" + "2" );
		key( -3 );
		key( -3 );
		type( "0" );
		for( int i = 0; i < 7; i++ ) {
			key( -4 );
		}
		// 3 goes in; 2 is refused at (0,1), as box 0 holds it
		type( "3" + "2" );
		// up twice from (1,1) wraps to row 8; down from row 8 wraps to row 0
		key( -1 );
		key( -1 );
		type( "5" );
		key( -2 );
		type( "4" );
		// left from (0,0) wraps to (8,8)
		for( int i = 0; i < 4; i++ ) {
			key( -3 );
		}
		type( "6" );
		// Row 0 ends as 0,2,4 and the 3 at column 8, because the 1 was erased. Row 8 holds the 5
		// typed after wrapping up into column 1 and the 6 typed after the leftward wrap into
		// column 8.
		assertEquals( "024000003" + "000000000" + "000000000" + "000000000" + "000000000" + "000000000" + "000000000" + "000000000" + "050000006", values() );
	}

	@Test
	public void singlesFillInWhileTyping() throws Exception {

		type( SINGLES );
		assertEquals( "534678912672195348198342567859761423426853791713924856961537284287419635345286179", values() );
	}

	@Test
	public void poundHighlightsWhereTheNextDigitIsExcluded() throws Exception {

		type( "123" + "#" + "1" );
		assertEquals( '0', values().charAt( 3 ) );
		int[] colours = cellColours();
		for( int i = 0; i < colours.length; i++ ) {
			int x = i % 9;
			int y = i / 9;
			// With 1 at (0,0), every cell in row 0, column 0 and box 0 is red, except (3,0), which
			// shows the cursor.
			int expected = i == 3 ? YELLOW : y == 0 || x == 0 || ( x < 3 && y < 3 ) ? RED : WHITE;
			assertEquals( "cell " + x + "," + y, expected, colours[i] );
		}
		type( "#" + "4" );
		assertEquals( '4', values().charAt( 3 ) );
		// Cell (0,1) was red above, so a white cell here shows that placing a digit drops the
		// highlight.
		assertEquals( WHITE, cellColours()[9] );
	}

	@Test
	public void solveCommandRunsOnePass() throws Exception {

		type( SOLVE );
		// Cell 0 is still empty after typing, so the full result below comes from the command.
		assertEquals( '0', values().charAt( 0 ) );
		command( "Solve", Command.SCREEN );
		assertEquals( "462831957795426183381795426173984265659312748248567319926178534834259671517643892", values() );
	}

	@Test
	public void starBacktracksWhereOnePassIsNotEnough() throws Exception {

		type( STAR );
		command( "Solve", Command.SCREEN );
		assertTrue( values().indexOf( '0' ) >= 0 );
		type( "*" );
		assertEquals( STAR_SOLVED, values() );
	}

	@Test
	public void clearEmptiesTheBoardAndDigitsGoInAgain() throws Exception {

		type( "12" );
		key( -8 );
		assertEquals( EMPTY, values() );
		key( -3 );
		key( -3 );
		type( "2" );
		assertEquals( '2', values().charAt( 0 ) );
	}

	@Test
	public void clearWhileBacktrackingLeavesNoneOfTheOldPuzzle() throws Exception {

		type( "600008940900006100070040000200610000000000200089002000000060005000000030800001600" );
		// Sent without settle() so the test can catch the solver in the middle of backtracking.
		display.keyPressed( '*' );
		display.keyReleased( '*' );
		long end = System.currentTimeMillis() + 30000;
		// A non-zero phase means backtracking is under way, so the clear below interrupts a
		// running search.
		while( (Integer)field( canvas, "phase" ) == 0 ) {
			if( System.currentTimeMillis() > end ) {
				throw new AssertionError( "backtracking did not start" );
			}
			Thread.sleep( 1 );
		}
		key( -8 );
		type( STAR + "*" );
		// Reaching the same solution as the clean run shows that nothing from the first search
		// survives the clear.
		assertEquals( STAR_SOLVED, values() );
	}

	@Test
	public void exitDestroysTheMIDletAndTheLauncherReturns() throws Exception {

		SudokuSolve midlet = SudokuSolve.instance;
		display.commandAction( new Command( "Exit", Command.BACK, 1 ), canvas );
		long end = System.currentTimeMillis() + 20000;
		while( SudokuSolve.instance != null && System.currentTimeMillis() < end ) {
			Thread.sleep( 20 );
		}
		assertNull( SudokuSolve.instance );
		// The canvas reference is checked on the old instance, as the static one is now null.
		assertNull( midlet.canvas );
		assertTrue( MIDletBridge.getCurrentMIDlet() instanceof Launcher );
	}
}
