package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import zentadex.SudokuSolve;

public final class SudokuCanvas extends Canvas implements CommandListener {

    private final class Grid {
	/*
	 * Each cell in the grid contains a char in the range '0' to '9'. A char
	 * has the value '0' if for Grid.values it represents that no number has
	 * been assigned or for Grid.candidates it represents that the number is a
	 * candidate for the board position represented by that cell.
	 */
	public char[] cells = new char[9*9];

	Grid() {

	    for( int i = 0; i < cells.length; i++ ) {

		cells[i] = '0';
	    }
	}
	
	/**
	 * Cells are row-major, so (x, y) is index y*9 + x; for example x=2, y=1 is index 11.
	 */
	public final char get( int x, int y ) {
	    
	    return cells[y*9 + x];
	}

	public final void set( int x, int y, char val ) {

		cells[y*9 + x] = val;
	}
    }
    
    private final class Board {
	
	public Grid values;
	/**
	 * Index 0 is allocated but the solver only uses 1 to 9. candidates[d] holds '1' where d is
	 * ruled out and '0' where it may still go.
	 */
	public Grid[] candidates;

	Board() {
	    
	    values = new Grid();
	    candidates = new Grid[10];
	    
	    for( int i = 0; i < candidates.length; i++ ) {

		candidates[i] = new Grid();
	    }
	}

	/**
	 * Copies contents into the existing arrays, so other references to this board's grids see the
	 * new state.
	 */
	public final void copyFrom( Board other ) {

		System.arraycopy( other.values.cells, 0, values.cells, 0, values.cells.length );
		for( int i = 0; i < candidates.length; i++ ) {
			System.arraycopy( other.candidates[i].cells, 0, candidates[i].cells, 0, other.candidates[i].cells.length );
		}
	}
    }

    private int width;
    private int height;

    private Font font;

    private Board board;
    private Board copy;

    private int cursorX;
    private int cursorY;

    private boolean dirty;

    private boolean solving;
    private boolean running;
    private boolean highlight;
    private int selectedDigit;
    private int digit;
    private int stepRow;
    private Board clone;

    private int phase;
    private int digitIndex;
    private int row;
    private int column;
    private int[] digitFrequency;
    private int[] digitIndices;

    public SudokuCanvas() {
        
	super();
	
	width = getWidth();
	height = getHeight();

	Font.getDefaultFont();

	board = new Board();
	copy = new Board();

	cursorX = 0;
	cursorY = 0;

	dirty = false;

	solving = false;
	running = false;
	highlight = false;
	selectedDigit = 0;
	digit = 1;
	stepRow = 0;
	clone = new Board();

	phase = 0;
	digitIndex = 1;
	row = 0;
	column = -1;
	digitFrequency = new int[10];
	digitIndices = new int[10];

	try {
	    setCommandListener( this );
	    font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		addCommand( new Command( "Solve", Command.SCREEN, 1 ) );
		addCommand( new Command( "Exit", Command.BACK, 1 ) );
	} catch (Exception e) {

			 e.printStackTrace();
	}
    } 

	/**
	 * Resets every exclusion for digits 1 to 9. This is needed before elimination runs again,
	 * because eliminateCandidates only ever sets '1'.
	 */
	private static void clearCandidates( Board board ) {

		for( int num = 1; num <= 9; num++ ) {

			for( int i = 0; i < 9 * 9; i++ ) {

				board.candidates[num].cells[i] = '0';
			}
		}
	}
    
    /**
     * Marks the exclusions implied by every placed digit. It clears dirty first, so only a
     * placement by fillSingles asks the caller for another round.
     */
    private void eliminateCandidates( Board board ) {

	dirty = false;
	
	for( int y = 0; y < 9; y++ ) {
	    
	    for( int x = 0; x < 9; x++ ) {

		int digit;
		if( (digit = board.values.get( x, y ) - '0') != 0 ) {
		    
		    // mark all board positions of the same row as the position containing digit
		    for( int i = 0; i < 9; i++ ) {
			
			board.candidates[digit].set( i, y, '1' );
		    }
		    // mark all board positions of the same column as the position containing digit
		    for( int j = 0; j < 9; j++ ) {
			
			board.candidates[digit].set( x, j, '1' );
		    }
		    // mark all board positions of the cell in subgrid as the position containing digit
		    int subGridX = x / 3;
		    int subGridY = y / 3;
		    for( int i = 0; i < 3; i++ ) {

			for( int j = 0; j < 3; j++ ) {

			    board.candidates[digit].set( subGridX * 3 + i, subGridY * 3 + j, '1' );
			}
		    }
		    // mark the board position itself for every digit
		    for( int k = 1; k <= 9; k++ ) {
			
			// A filled cell is excluded for all digits, so fillSingles and the solver never count
			// it as open.
			board.candidates[k].set( x, y, '1' );
		    }
		}
	    }
	}
    }
    
    /**
     * Places at most one digit per call and returns at once, so callers loop on dirty to re-run
     * elimination before the next placement. A unit that already holds k is fully marked and
     * counts zero.
     */
    private void fillSingles( Board board ) {

	for( int k = 1; k <= 9; k++ ) {

	    for( int y = 0; y < 9; y++ ) {

		int count = 0;
		int posX = -1;

		for( int x = 0; x < 9; x++ ) {

		    if( board.candidates[k].get( x, y ) == '0' ) {

			// count the candidate positions of the digit in the row
			count++;
			posX = x;
		    }
		}

		if( count == 1 ) {

		    // there is exactly 1 candidate in the row
		    // it is the only possible cell containing the digit
		    // so assign the digit in that cell
		    board.values.set( posX, y, (char)('0' + k) );
		    dirty = true;
		    return;
		}
	    }

	    for( int x = 0; x < 9; x++ ) {

		int count = 0;
		int posY = -1;

		for( int y = 0; y < 9; y++ ) {

		    if( board.candidates[k].get( x, y ) == '0' ) {

			// count the candidate positions of the digit in the column
			count++;
			posY = y;
		    }
		}

		if( count == 1 ) {

		    // there is exactly 1 candidate in the column
		    // it is the only possible cell containing the digit
		    // so assign the digit in that cell
		    board.values.set( x, posY, (char)('0' + k) );
		    dirty = true;
		    return;
		}
	    }

	    for( int subGridX = 0; subGridX < 3; subGridX++ ) {

		for( int subGridY = 0; subGridY < 3; subGridY++ ) {

		    int count = 0;
		    int posX = -1;
		    int posY = -1;

		    for( int i = 0; i < 3; i++ ) {

			for( int j = 0; j < 3 ; j++ ) {

			    if( board.candidates[k].get( subGridX * 3 + i, subGridY * 3 + j ) == '0' ) {

				// count the candidate positions of the digit in the 3x3 subgrid
				count++;
				posX = subGridX * 3 + i;
				posY = subGridY * 3 + j;
			    }
			}
		    }

		    if( count == 1 ) {

			// there is exactly 1 candidate in the subgrid
			// it is the only possible cell remaining for the digit
			// so assign the digit in that cell
			board.values.set( posX, posY, (char)('0' + k) );
			dirty = true;
			return;
		    }
		}
	    }
	}
    }

	/**
	 * One solver step for the current digit and row (stepRow). Each of the 9 columns gets a trial
	 * of that digit on the scratch copy. A trial that contradicts rules the position out on the
	 * real board, and a trial that leaves no candidate has its copy adopted.
	 */
	private void solveStep( Board board ) {

		for( int x = 0; x < 9; x++ ) {

			boolean candidateFound = false;

			int count = 0;
			for( int d = 1; d <= 9; d++ ) {
				for( int cell = 0; cell < 9 * 9; cell++ ) {

					if( board.candidates[d].cells[cell] == '0' ) {

						// count the remaining candidates
						count++;
					}
				}
			}

		// No open candidate anywhere leaves this pass with nothing to try, so the state is reset
		// to start at digit 1, row 0.
		if( count == 0 ) {
				dirty = false;
				solving = false;
				stepRow = 0;
				digit = 1;

				repaint();
				return;
			}


			// The copy is refreshed for each column so a failed trial never carries into the next
			// one.
			copy.copyFrom( board );
			if( copy.candidates[digit].get( x, stepRow ) == '0' ) {

				copy.values.set( x, stepRow, (char)('0' + digit) );
				dirty = true;
				candidateFound = true;
			}
		/*
		 * Propagate the trial value on the copy and check it for contradictions
		 */
			while( dirty && candidateFound ) {

				// eliminateCandidates clears dirty, so this loop only continues while fillSingles
				// keeps placing digits.
				eliminateCandidates( copy );
				fillSingles( copy );

				count = 0;

				for( int k = 1; k <= 9; k++ ) {
					for( int y = 0; y < 9; y++ ) {

						int subCount = 0;
						boolean holdsDigit = false;

						for( int i = 0; i < 9; i++ ) {

							if( copy.candidates[k].get( i, y ) == '0' ) {

								// there is a candidate at the cell
								subCount++;
							}
							if( copy.values.get( i, y ) == '0' + k ) {

								holdsDigit = true;
							}
						}
						// Every row, column and subgrid must either hold k or keep a place for it;
						// otherwise the trial is impossible.
						if( subCount == 0 && !holdsDigit ) {

							// there are no candidates at the row and no cell contains the digit
							// so there must be no solution
							candidateFound = false;
							break;
						}
						count += subCount;
					}

					if( !candidateFound ) {

						break;
					}

					for( int col = 0; col < 9; col++ ) {

						int subCount = 0;
						boolean holdsDigit = false;

						for( int y = 0; y < 9; y++ ) {

							if( copy.candidates[k].get( col, y ) == '0' ) {

								// there is a candidate at the cell
								subCount++;
							}
							if( copy.values.get( col, y ) == '0' + k ) {

								holdsDigit = true;
							}
						}
						if( subCount == 0 && !holdsDigit ) {

							// there are no candidates at the column and no cell contains the digit
							// so there must be no solution
							candidateFound = false;
							break;
						}
						count += subCount;
					}

					if( !candidateFound ) {

						break;
					}

					for( int subGridX = 0; subGridX < 3; subGridX++ ) {

						for( int subGridY = 0; subGridY < 3; subGridY++ ) {

							int subCount = 0;
							boolean holdsDigit = false;

							for( int i = 0; i < 3; i++ ) {

								for( int j = 0; j < 3; j++ ) {

									if( copy.candidates[k].get( subGridX * 3 + i, subGridY * 3 + j ) == '0' ) {

										// there is a candidate at the cell
										subCount++;
									}
									if( copy.values.get( subGridX * 3 + i, subGridY * 3 + j ) == '0' + k ) {

										holdsDigit = true;
									}
								}
							}
							if( subCount == 0 && !holdsDigit ) {

								// there are no candidates at the subgrid and no cell contains the digit
								// so there must be no solution
								candidateFound = false;
								break;
							}
							count += subCount;
						}

						if( !candidateFound ) {

							break;
						}
					}

					if( !candidateFound ) {

						break;
					}
				}
				// A consistent copy with no candidate left is taken as the finished grid.
				if( candidateFound && count == 0 ) {

				board.copyFrom( copy );
				dirty = true;
				solving = false;
				stepRow = 0;
				digit = 1;

				repaint();
				return;
				}
			}

		// Also reached when the digit was not a candidate at this position, where setting '1'
		// again changes nothing.
		if( !candidateFound ) {
			board.candidates[digit].set( x, stepRow, '1' );
		}
		}

		solving = true;

		stepRow++;

		// Rows advance first, then digits: 81 steps per pass, after which solving stops.
		if( stepRow == 9 ) {

			stepRow = 0;
			digit++;

			if( digit == 10 ) {

				digit = 1;
				solving = false;
			}
		}

		// Makes paint rerun elimination on the real board, picking up the exclusions added above.
		dirty = true;

		repaint();
	}
    
    /**
     * Insertion sort over positions from through to inclusive, keeping sorted aligned with
     * sortBase. For example, frequencies 5, 2, 7 for digits 1, 2, 3 give the order 2, 1, 3.
     */
    private static void sortByCount( int[] sortBase, int[] sorted, int from, int to ) {

	for( int first = from; first < to; first++ ) {

	    for( int second = first + 1; second > from; second-- ) {

		if( sortBase[second] < sortBase[second-1] ) {

		    int temp = sortBase[second];

		    sortBase[second] = sortBase[second-1];
		    sortBase[second-1] = temp;

		    temp = sorted[second];
		    sorted[second] = sorted[second-1];
		    sorted[second-1] = temp;
		}
	    }
	}
    }


    /**
     * This runs across paints as a state machine. Phase 0 snapshots the board and orders the
     * digits, phase 1 places the next guess and runs a solver step, and phase 2 restores the
     * snapshot. The full-board test comes first, so a guess that solved the grid is kept rather
     * than undone.
     */
    private void solveBacktrack( Board board ) {

		if( isFull( board ) ) {

			running = false;
			digitIndex = 1;
			row = 0;
			column = -1;
			phase = 0;
			return;
		}

		if( phase == 0 ) {

 			clone.copyFrom(board);
			phase = 1;

			for( int i = 1; i <= 9; i++ ) {

				digitIndices[i] = i;
				digitFrequency[i] = 0;

				for( int j = 0; j < 9 * 9; j++ ) {

					if( board.candidates[i].cells[j] == '0' ) {

						digitFrequency[i]++;
					}
				}
			}
			// Digits with the fewest open positions are tried first.
			sortByCount( digitFrequency, digitIndices, 1, 9 );
		}
		if( phase == 1 ) {


				// Advances column, then row, then digit to the next open position. column starts
				// at -1 so the first advance lands on column 0.
				do {
					column++;
					if( column == 9 ) {
						column = 0;
						row++;
					}
					if( row == 9 ) {
						row = 0;
						digitIndex++;
					}
					// Every guess has been tried, so the snapshot is restored and backtracking
					// stops.
					if( digitIndex == 10 ) {
						digitIndex = 1;
						running = false;
						phase = 0;
						board.copyFrom(clone);
						return;
					}

				} while( board.candidates[digitIndices[digitIndex]].get( column, row ) != '0' );

			board.values.set( column, row, (char)('0' + digitIndices[digitIndex]) );
			dirty = true;

			// Propagate the guess to a fixed point before the solver step examines it.
			while( dirty ) {

				eliminateCandidates( board );
				fillSingles( board );
			}

			phase = 2;
			// this.board is the board passed in from paint. solveStep may set solving, and the
			// following paints then step it before backtracking resumes.
			solveStep( this.board );
			return;
		}
		if( phase == 2 ) {

			board.copyFrom(clone);
			phase = 1;
		}
    }
    
    private static boolean isFull( Board board ) {
	boolean full = true;
	for( int i = 0; i < 9 * 9; i++ ) {
	    
	    if( board.values.cells[i] == '0' ) {
		
		full = false;
		break;
	    }
	}

	return full;
    }

	public final void commandAction( Command command, Displayable displayable )  {

		int type = command.getCommandType();

		// The Solve command starts a pass without setting running, so no backtracking follows it,
		// unlike the star key.
		if( type == Command.BACK   ) {

			SudokuSolve.quitApp();
		} else if (type == Command.SCREEN ) {



			solveStep(board);

		}

	}

	public final void paint(Graphics graphics) {
	    
		// Settle pending placements before drawing, so the grid and highlights match the
		// candidates.
		while( dirty ) {

			eliminateCandidates( board );
			fillSingles( board );
			}

		// The space below the grid is kept for the progress bar; for example, a 176x208 canvas
		// gives 19x20 pixel cells.
		int cellWidth = (width - 3)/9;
			int cellHeight = (height - 21 - 2)/9;
		int cellFontOffsetX = cellWidth/2;
		int cellFontOffsetY = cellHeight/2 - 3;

	    graphics.setColor( 255, 255, 255 );
	    graphics.fillRect( 0, 0, width, height );
	    graphics.setColor( 0x000000 );
	    graphics.setFont( font );
	    if( highlight && selectedDigit != 0 ) {
		
		graphics.setColor( 255, 128, 128 );
		for( int i = 0; i < 9 * 9; i++ ) {
		    
		    if( board.candidates[selectedDigit].cells[i] == '1' ) {
			
			int x = i%9;
			int y = i/9;
			graphics.fillRect( x*cellWidth + 3, y*cellHeight + 3, cellWidth - 1, cellHeight - 1 );
		    }
		}
	    }
	    graphics.setColor( 255, 255, 0 );
	    graphics.fillRect( cursorX*cellWidth + 3, cursorY*cellHeight + 3, cellWidth - 1, cellHeight - 1 );
	    graphics.setColor( 0 );
	    for( int y = 0; y <= 9; y++ ) {
					graphics.drawLine( 2, y * cellHeight + 2, 9 * cellWidth + 2, y * cellHeight + 2 );
	    }
	    for( int y = 0; y <= 9; y += 3 ) {
					// A second line one pixel beside every third line draws the thicker subgrid
					// borders.
					graphics.drawLine( 2, y * cellHeight + 3, 9 * cellWidth + 2, y * cellHeight + 3 );
	    }
	    for( int x = 0; x <= 9; x++ ) {
					graphics.drawLine( x * cellWidth + 2, 2, x * cellWidth + 2, 9 * cellHeight + 2 );
	    }
	    for( int x = 0; x <= 9; x += 3 ) {
					graphics.drawLine( x * cellWidth + 3, 2, x * cellWidth + 3, 9 * cellHeight + 2 );
	    }

															// During a pass the scratch copy is shown, so the
															// current trial is visible.
															if( !solving ) {

		for( int i = 0; i < 9 * 9; i++ ) {

			if( board.values.cells[i] != '0' ) {

			graphics.drawChar( board.values.cells[i], i % 9 * cellWidth + cellFontOffsetX, i / 9 * cellHeight + cellFontOffsetY, 0 );
		}

		}
		} else {

		for( int i = 0; i < 9 * 9; i++ ) {

			if( copy.values.cells[i] != '0' ) {

			graphics.drawChar( copy.values.cells[i], i % 9 * cellWidth + cellFontOffsetX, i / 9 * cellHeight + cellFontOffsetY, 0 );
		}

		}
		}

	    if( solving ) {

					// The bar width grows with steps done; digit 2 with stepRow 3 is step 13 of
					// 81.
					graphics.fillRect( 2, height - 20, ( 9 * cellWidth + 2 ) * ( 9 * ( digit - 1 ) + stepRow + 1 ) / ( 9 * 9 ), 20 );

			// Each paint advances one step, and solveStep repaints, which drives the pass until
			// solving turns false.
			solveStep(board);
	    }


		if( !solving && running ) {
			solveBacktrack(board);
		}
    }

	public final void keyPressed( int key ) {

		if( key == KEY_POUND ) {

			highlight = !highlight;
		} else if( key == KEY_STAR ) {

			// Backtracking only starts once a full solver pass has ended.
			if(!solving) {
				solveStep(board);
				running = true;
			}


		} else if( key == -8 ) {

			// Clears the whole puzzle and resets the backtracking position.
			for( int i = 0; i < 9 * 9; i++ ) {

					board.values.cells[i] = '0';
				}
			clearCandidates(board);
			running = false;
			solving = false;
			digitIndex = 1;
			column = -1;
			row = 0;
			phase = 0;
		} else
		if( key == -1 || key == 59 ) {

			if( --cursorY < 0 ) {

				cursorY = 8;
			}
		} else if( key == -2 || key == 60 ) {

			cursorY++;
		} else if( key == -3 || key == 61 ) {

			// Moving left from column 0 goes to the end of the previous row, and from the first
			// row to the last.
			if( --cursorX < 0 ) {

				cursorX = 8;
				cursorY--;
			}
			if( cursorY < 0 ) {

				cursorY = 8;
			}
		} else if( key == -4 || key == 62 ) {

			cursorX++;
		} else if( key - '0' >= 0 && key <= '9' ) {

				selectedDigit = key - '0';
			// With highlighting on, digit keys only pick the digit to highlight.
			if( !highlight ) {
				// A digit is entered only where it is still a candidate.
				if( board.candidates[key - '0'].get( cursorX, cursorY ) == '0' ) {

								board.values.set( cursorX, cursorY, (char)key );
				}
				// Erasing a cell cannot undo exclusions, so all candidates are rebuilt from the
				// remaining values on the next paint.
				if (key - '0' == 0) {
				board.values.set( cursorX, cursorY, (char)key );
				clearCandidates(board);
				}
				dirty = true;
							cursorX++;
			}
		}
		



		// Moving right or entering a digit past column 8 wraps to the next row, and past row 8 to
		// the top.
		if( cursorX >= 9 ) {

			cursorX = 0;
			cursorY++;
		}
		if( cursorY >= 9 ) {

			cursorY = 0;
		}

		repaint();
	}
}
