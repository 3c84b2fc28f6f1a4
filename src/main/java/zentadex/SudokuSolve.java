/*
 * Creates the Sudoku canvas when constructed, shows it on start, and offers a static quit path
 * that the canvas's Exit command calls.
 */
package zentadex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SudokuCanvas;

public class SudokuSolve extends MIDlet {
    
    /**
     * Set by the constructor so that the static quitApp can reach the running MIDlet.
     */
    public static SudokuSolve instance;

    public SudokuCanvas canvas;

    public SudokuSolve() {
         
        instance = this;

	canvas = new SudokuCanvas();
    }

    public void startApp() {
        
	Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {

	//NOP
    }
    
    public void destroyApp(boolean cond) {

	canvas = null;
    }

    public static void quitApp() {

	instance.destroyApp(true);
	instance.notifyDestroyed();
	instance = null;
    }
}
