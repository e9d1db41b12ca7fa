/*
 * Builds and draws a quest log from engine.slotStats, where each slot whose first cell is 1 or 2
 * counts as an active quest named by the first line of texts[slot + 18]. The constructor chooses
 * list mode or single-quest mode from engine.offeredQuest, collects the entries and calls
 * buildDetail to wrap the chosen quest's body into wrappedLines. paint reads the shared fields
 * scrollRow, selected, firstLine and wrappedLines, and handleKey changes them and rebuilds the
 * detail whenever the selection changes. subMode 0 lets left and right switch screens, while
 * subMode 1 moves the selection and scrolls the detail text.
 */
package app.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Quest log screen: a list of active quests with a wrapped detail pane, or a single quest's detail
 * when engine.offeredQuest is set on entry.
 */
public final class QuestScreen extends BaseScreen {

	/**
	 * Entry shown in the first of the two visible list rows. It is set to selected - 1 when the
	 * selection moves, so the selected name sits in the second row.
	 */
	private int scrollRow;
	/**
	 * Slot index of each list entry, parallel to questNames. It is null when the log is empty.
	 */
	private byte[] questIndexes;
	private String[] questNames;
	/**
	 * Number of slots in state 1 or 2. handleKey uses it as the item count for moveSelection.
	 */
	private byte activeCount;
	// offeredQuest on entry: the offered quest, or -1 in list mode.
	private byte detailIndex;
	/**
	 * First wrapped line drawn in the detail pane.
	 */
	private byte firstLine;
	/**
	 * Set to the last active slot index found in list mode.
	 */
	private short lastQuestIndex;
	/**
	 * Wrap width in pixels: screen width minus twice region 2's left inset, minus 10. For example,
	 * 240 - 2*20 - 10 = 190.
	 */
	private short textWidth;
	/**
	 * Wrapped lines that fit in the pane: (measured height - 8) / lineHeight. For example, (100 -
	 * 8) / 15 = 6.
	 */
	private short visibleRows;
	/**
	 * Quest text split on '\n'. Element 0 is the title and the rest is the body.
	 */
	private String[] detailLines;
	/**
	 * Body lines after wrapping, drawn starting at firstLine.
	 */
	private String[] wrappedLines;

	public QuestScreen(final GameHost host) {
		super(host);
		renderer = host.canvas;
		visibleRows = (short) ((measureList(screenIndex, 4, screenIndex, 5, true) - 8) / renderer.lineHeight);
		final short[] borderInset = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 2);
		textWidth = (short) (GameCanvas.screenW - (borderInset[0] << 1) - 10);
		// This count is taken in both modes, because activeCount bounds moveSelection.
		for (int i = 0; i < engine.slotStats.length; i++) {
			if (engine.slotStats[i][0] == 1 || engine.slotStats[i][0] == 2) {
				activeCount++;
			}
		}
		// Assignment inside the test: detailIndex takes engine.offeredQuest, and -1 means list
		// mode rather than single-quest mode.
		if ((detailIndex = engine.offeredQuest) == -1) {
			// A counting pass runs first so the two arrays can be sized exactly before the filling
			// pass.
			int questCount = 0;
			for (int i = 0; i < engine.slotStats.length; i++) {
				if (engine.slotStats[i][0] == 1 || engine.slotStats[i][0] == 2) {
					lastQuestIndex = (short) i;
					questCount++;
				}
			}
			if (questCount != 0) {
				questNames = new String[questCount];
				questIndexes = new byte[questCount];
				int slot = 0;
				for (int i = 0; i < engine.slotStats.length; i++) {
					if (engine.slotStats[i][0] == 1 || engine.slotStats[i][0] == 2) {
						questNames[slot] = GameCanvas.splitString(renderer.texts[i + 18], '\n')[0];
						questIndexes[slot] = (byte) i;
						++slot;
					}
				}
				// The first entry's detail is prepared here so the pane already has text at the
				// first paint.
				buildDetail(questIndexes[selected], textWidth);
			} else {
				// Null arrays mark an empty log. paint then shows the empty message, and the key
				// handlers skip buildDetail.
				questNames = null;
				questIndexes = null;
			}
		} else {
			visibleRows = (short) ((measureList(screenIndex, 4, screenIndex, 5, true) - 8) / renderer.lineHeight);
			final short[] borderInset2 = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 2);
			textWidth = (short) (GameCanvas.screenW - (borderInset2[0] << 1) - 10);
			buildDetail(detailIndex, textWidth);
		}
	}

	@Override
	final void paint(final Graphics g) {
		drawFrame(g, screenIndex, 0);
		int cursorY = -1;
		int cursorX = -1;
		// Regions 2 to 5 are read around the screen centre. They anchor the list, the list arrows,
		// the detail pane and the detail arrows.
		short[] innerBounds = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 2);
		final short detailX = innerBounds[0];
		final short detailY = innerBounds[1];
		innerBounds = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 3);
		final short upArrowX = innerBounds[0];
		final short upArrowY = innerBounds[1];
		innerBounds = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 4);
		final short detailInnerX = innerBounds[0];
		final short detailInnerY = innerBounds[1];
		innerBounds = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 5);
		final short downArrowX = innerBounds[0];
		final short downArrowY = innerBounds[1];
		renderer.drawSprite(g, renderer.icons, GameCanvas.screenW / 2, detailInnerY, 17, -1, null);
		if (detailIndex == -1) {
			if (questNames != null) {
				for (int i = 0; i < questNames.length; i++) {
					// Only two rows are drawn, showing entry i + scrollRow. For example, selected
					// 3 gives scrollRow 2, so the rows show entries 2 and 3.
					if (i <= 1) {
						renderer.drawSprite(g, renderer.layout, detailX + 5 + 6, detailY + 4 + i * renderer.lineHeight + 9, 11, 0, null);
						GameCanvas.drawTwoToneText(questNames[i + scrollRow], detailX + 20, detailY + 4 + i * renderer.lineHeight, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
						// The cursor position is only recorded here. It is drawn later, and only
						// in subMode 1.
						if (i + scrollRow == selected) {
							cursorX = GameCanvas.screenW / 2 - 20;
							cursorY = detailY + i * renderer.lineHeight + 10 + 2;
						}
					}
				}
				// List arrows appear only with more than two entries: up when selected > 0, and
				// down when another entry follows.
				if (questNames.length > 2) {
					if (selected > 0) {
						renderer.drawSprite(g, renderer.icons, upArrowX - 18, upArrowY - 8, 4, 2, null);
					}
					if (1 + selected < questNames.length) {
						renderer.drawSprite(g, renderer.icons, upArrowX - 10, upArrowY - 8, 4, 3, null);
					}
				}
			} else {
				// The empty-log message is centred horizontally and vertically between the list
				// origin and the arrow anchor.
				final String emptyText = "Ch\u01b0a c\u00f3 nhi\u1ec7m v\u1ee5";
				GameCanvas.drawTwoToneText(emptyText, GameCanvas.screenW / 2 - renderer.font.stringWidth(emptyText) / 2, detailY + 4 + (upArrowY - detailY) / 2 - renderer.font.getHeight() / 2, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
			}
			final byte lineHeight = renderer.lineHeight;
			final short lines = visibleRows;
			int currentY = detailInnerY + 4;
			if (wrappedLines != null) {
				int row;
				// Draws at most visibleRows lines from firstLine, and stops early at the end of
				// wrappedLines.
				for (int line = 0; line < lines && (row = line + firstLine) < wrappedLines.length; ++line) {
					GameCanvas.drawTwoToneText(wrappedLines[row], detailInnerX + 5, currentY, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
					currentY += lineHeight;
				}
			}
			if (subMode == 1) {
				if (cursorX != -1 && cursorY != -1) {
					// bob alternates between 0 and 1 every 4 ticks, nudging the cursor diagonally.
					final int bob = engine.ticks[0] / 4 % 2;
					renderer.drawSprite(g, renderer.sheet, cursorX + bob, cursorY + bob, 5, 2, null);
				}
				// wiggle cycles through 1, 2 and 3 every 2 ticks. The two arrows use it with
				// opposite signs, so they move in opposite directions.
				final int wiggle = engine.ticks[0] / 2 % 3 + 1;
				if (firstLine > 0) {
					renderer.drawSprite(g, renderer.icons, downArrowX - 24 - wiggle, downArrowY - 7, 4, 0, null);
				}
				if (wrappedLines != null && firstLine + lines < wrappedLines.length) {
					renderer.drawSprite(g, renderer.icons, downArrowX - 28 + wiggle, downArrowY - 7, 4, 1, null);
				}
			}
			final short[] keyPos = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 1);
			// Key icon variant 3 is used in list mode and variant 1 in the single-quest view.
			drawMenuKey(g, GameCanvas.screenW - keyPos[0], keyPos[1], 3);
		} else {
			GameCanvas.drawTwoToneText(GameCanvas.splitString(renderer.texts[18 + detailIndex], '\n')[0], detailX + 5, detailY + 4, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
			final byte lineHeight = renderer.lineHeight;
			final short lines = visibleRows;
			int currentY = detailInnerY + 4;
			if (wrappedLines != null) {
				int row;
				for (int line = 0; line < lines && (row = line + firstLine) < wrappedLines.length; ++line) {
					GameCanvas.drawTwoToneText(wrappedLines[row], detailInnerX + 5, currentY, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
					currentY += lineHeight;
				}
			}
			final int wiggle = engine.ticks[0] / 2 % 3 + 1;
			if (firstLine > 0) {
				renderer.drawSprite(g, renderer.icons, downArrowX - 24 - wiggle, downArrowY - 7, 4, 0, null);
			}
			if (wrappedLines != null && firstLine + lines < wrappedLines.length) {
				renderer.drawSprite(g, renderer.icons, downArrowX - 28 + wiggle, downArrowY - 7, 4, 1, null);
			}
			final short[] keyPos = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 1);
			drawMenuKey(g, GameCanvas.screenW - keyPos[0], keyPos[1], 1);
		}
		// The flag is cleared after a full redraw. handleKey sets bit 0 to request the next one.
		engine.dirty = 0;
	}

	final void handleKey(int keyCode) {
		switch (keyCode) {

			// Keys -1 and -2 are handled together with the number keys 2 and 8.
			case -2:
			case -1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8: {
				if (subMode == 0) {
					// In subMode 0 only the down keys (-2 or 8) enter subMode 1, resetting the
					// selection to the first entry.
					if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
						selected = 0;
						if (questNames != null) {
							buildDetail(questIndexes[selected], textWidth);
						}
						subMode = 1;
					}
				} else if (detailIndex == -1) {
					// Any selection change scrolls the detail back to the top.
					firstLine = 0;
					if (questNames != null) {
						selected = (byte) GameCanvas.moveSelection(selected, activeCount, keyCode, 2);
						if (selected > 0) {
							scrollRow = (short) (selected - 1);
						}
						buildDetail(questIndexes[selected], textWidth);
					}
				}
				renderer.resetInput();
				break;
			}
			// In subMode 1 of list mode this returns to subMode 0 with all scroll state reset. In
			// the single-quest view it does nothing.
			case -7: {
				if (subMode == 1) {
					if (detailIndex == -1) {
						subMode = 0;
						firstLine = 0;
						scrollRow = 0;
						selected = 0;
					}
				} else if (detailIndex == -1) {
					// Leaving the list clears engine.offeredQuest so the next visit opens in
					// list mode. The single-quest view shows no back key and leaves on confirm.
					engine.menuOpen = false;
					firstLine = 0;
					engine.offeredQuest = -1;
					goBack();
					return;
				}
				renderer.resetInput();
				break;
			}
			case -6:
			case -5:
			case Canvas.KEY_NUM5: {
				if (subMode == 0) {
					selected = 0;
					if (questNames != null) {
						buildDetail(questIndexes[selected], textWidth);
					}
					subMode = 1;
				} else {
					// Accepting the offered quest sets its state to 1 and clears the offer. goBack
					// runs before WorldMapScreen is pushed, so the new screen lands on top of the
					// previous one.
					if (detailIndex != -1) {
						engine.slotStats[detailIndex][0] = 1;
						engine.offeredQuest = -1;
						goBack();
						engine.pendingItem = detailIndex;
						final WorldMapScreen uiScreen = new WorldMapScreen(engine);
						engine.screens.addElement(uiScreen);
						return;
					}
					// Confirming in list mode switches to game state 10 (the world map), clears the whole
					// screen stack and allows exit.
					engine.stateField(0, 10, true);
					engine.screens.removeAllElements();
					engine.screens.trimToSize();
					engine.menuOpen = true;
				}
				renderer.resetInput();
				break;
			}
			case -4:
			case -3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6: {
				if (subMode == 0) {
					if (keyCode == -4 || keyCode == -3 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6) {
						switchScreen(keyCode, screenIndex);
					}
				} else if (wrappedLines != null) {
					firstLine = (byte) GameCanvas.scrollSelection(firstLine, wrappedLines.length - visibleRows + 1, keyCode, 1, visibleRows);
				}
				renderer.resetInput();
				break;
			}
		}
		// screenIndex is forced to 5 after any key, and dirty bit 0 asks for a repaint.
		screenIndex = 5;
		engine.dirty |= 1;
	}

	/**
	 * Rebuilds detailLines and wrappedLines for one slot, wrapping each body line to contentWidth
	 * and adding a progress suffix where slotStats defines one.
	 */
	private void buildDetail(final int questId, final int contentWidth) {
		final Vector<String> bodyVector = new Vector<String>();
		detailLines = GameCanvas.splitString(renderer.texts[questId + 18], '\n');
		// Starts at 1 to skip the title, which paint draws separately.
		for (int i = 1; i < detailLines.length; i++) {
			// Line 2 of the body gets a progress suffix, for example "   3/5". Type 1 caps the
			// computed value at the target, type 3 uses countItem, and other types use stored
			// counter cell 4.
			if (i == 2 && engine.slotStats[questId][1] != 0) {
				if (engine.slotStats[questId][1] == 1) {
					// Type 1 counts the item id plus stoneOffset, capped at the target. For
					// example, 7 held with a target of 5 gives "   5/5".
					detailLines[i] = detailLines[i] + "   " + Math.min(engine.countItem(engine.slotStats[questId][2] + engine.player.stoneOffset, false, false), engine.slotStats[questId][3]) + "/" + engine.slotStats[questId][3];
				} else if (engine.slotStats[questId][1] == 3) {
					detailLines[i] = detailLines[i] + "   " + engine.countItem(engine.slotStats[questId][2], true, true) + "/" + engine.slotStats[questId][3];
				} else {
					detailLines[i] = detailLines[i] + "   " + engine.slotStats[questId][4] + "/" + engine.slotStats[questId][3];
				}
			}
			// Each body line is wrapped separately and its pieces are appended in order, so
			// paragraph breaks are kept.
			String[] pieces = engine.canvas.wrapText(detailLines[i], contentWidth, false, 0, true);
			for (int j = 0; j < pieces.length; ++j) {
				bodyVector.addElement(pieces[j]);
			}
		}
		// The Vector is copied into an array for paint.
		wrappedLines = new String[bodyVector.size()];
		for (int i = 0; i < bodyVector.size(); i++) {
			wrappedLines[i] = bodyVector.elementAt(i);
		}
		bodyVector.removeAllElements();
	}

}
