/*
 * Keeps every NPC's state in the npcData table and mirrors the NPCs on the current map into
 * activeNpcs and npcImages, which drawNpcs renders in two layers together with mini-game overlays
 * and head icons. loadNpc and loadNpcSprites read per-NPC records through readNpcData and
 * readDataEntry, and placeNpc moves an NPC while keeping the active table in step with
 * game.currentMap. A dialog runs as loadTalk, then repeated drawDialog calls that type the text a
 * few characters at a time, then handleDialogKey, after which runTalkCommand steps through the
 * talk's option script while optionsPending is 1. Animation scripts follow loadAnimation, then
 * updateScript each frame into runScript, and both script kinds share runScriptCommand and
 * runEvent.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NpcManager {
	/**
	 * Shared canvas that owns the map, hero, clock, flags and images; most methods read and write
	 * its fields directly, so calls here change state seen by the rest of the game.
	 */
	GameCanvas game;

	/**
	 * Built by buildNameTag for the current speaker and set to null when handleDialogKey closes
	 * the dialog.
	 */
	Image nameTagImage;
	/**
	 * Off-screen 48-pixel-high text box that drawDialog recreates at the start of each page;
	 * bannerGraphics draws into it and is replaced together with it.
	 */
	Image bannerImage;
	Graphics bannerGraphics;
	int npcCount;
	/**
	 * [0] holds the last applied affection amount after pet bonuses, [1] is cleared to 0 on each
	 * change, and [2] is 1 when that change gained a level.
	 */
	byte[] affectionPopup;
	Font smallFont;
	Font textFont;
	int fontHeight;
	byte[][] npcData;
	/**
	 * Per active slot: [0] NPC row or -1 for an empty slot, [1..3] frame durations, [4],[5]
	 * position copied from npcData columns 1 and 2, [6] current frame, [7] frame countdown,
	 * [8..13] x/y draw offsets for frames 0..2 in pairs.
	 */
	byte[][] activeNpcs;
	/**
	 * Slots in use including holes left by removeActiveNpc; every loop over activeNpcs stops here
	 * rather than at 20.
	 */
	byte activeCount;
	/**
	 * Three sprite frames per active slot, sharing the slot index with activeNpcs; all three are
	 * null while the slot is empty.
	 */
	Image[][] npcImages;
	/**
	 * Indexed by 0-based row; dialog code uses npc - 1 because talk speakers are 1-based, with 0
	 * standing for the hero.
	 */
	String[] npcNames;
	/**
	 * Text of the current talk; drawDialog rewrites it in place when it expands a /N name code, so
	 * positions after that point shift.
	 */
	String dialogText;
	/**
	 * Option script of the current talk, or null when the talk block has no bytes after its text;
	 * runTalkCommand reads it at dialogState[0].
	 */
	String dialogOptions;
	/**
	 * Decoded animation script run by runScript; scriptPos is its read cursor and restarts at 0 in
	 * loadAnimation.
	 */
	String animationScript;
	String pendingTalk;
	/**
	 * Portrait number from the talk block's first byte; a value above 0 loads the image named
	 * after the speaker and this number.
	 */
	int talkFace;
	Image portraitImage;
	Image sideImage;
	/**
	 * [0] text or option-script cursor, [1] page result (-1 typing, 0 page full, 1 text done), [2]
	 * cursor where the page began, [3] page setup (0 new talk, -1 next page, 1 typing), [4],[5]
	 * pen x and y, [6] color index, [7] speaker, [8] talk index.
	 */
	int[] dialogState;
	int scriptPos;
	/**
	 * Popup ids captured from /P and /Z codes, -1 for none; drawDialog shows one of them once the
	 * text has been fully typed.
	 */
	byte pendingPopup;
	byte pendingSecondaryPopup;
	/**
	 * 1 while the option script still has commands; each runTalkCommand sets it from
	 * checkScriptEnd.
	 */
	byte optionsPending;
	byte[][][] hourSchedule;
	/**
	 * Holds speaker row npc - 1 after loadTalk, or -1 when a custom speaker label was given or the
	 * S option command ran.
	 */
	byte pendingScreenNpc;
	/**
	 * Frames left before updateScript runs the next animation command; set by the W command and
	 * cleared by loadAnimation.
	 */
	int waitFrames;
	byte[] candidateIds;
	byte[] candidateTalkOffsets;
	/**
	 * RGB colors chosen by the digit after /C; only digits 0..4 have entries, and inserted /N
	 * names switch to index 2.
	 */
	int[] textColors;

	/**
	 * Allocates all tables; initNpcs must run before NPCs are placed or drawn, because until then
	 * every row reads as map 0 with empty-looking zero columns.
	 */
	public NpcManager(GameCanvas gameCanvas) {
		// Fixes the row count of npcData and npcNames; rows 48 and above come from the fourth NPC
		// file, so the last row, 64, reads its entry 16.
		npcCount = 65;
		affectionPopup = new byte[3];
		pendingPopup = -1;
		pendingSecondaryPopup = -1;
		// hourSchedule[phase][k] = {npc, side}, for up to 40 entries per phase. Index [40][0] of each
		// phase holds that phase's entry count, so the 41st row is a counter, not an entry.
		hourSchedule = new byte[25][41][2];
		pendingScreenNpc = -1;
		waitFrames = 0;
		// candidateIds and candidateTalkOffsets are parallel arrays of 8 entries, indexed by eventFlags[42] or
		// petManager.nextIndex, so both indices must stay in 0..7.
		candidateIds = new byte[]{2, 8, 11, 23, 33, 44, 47, 55};
		candidateTalkOffsets = new byte[]{33, 50, 13, 27, 24, 19, 12, 11};
		textColors = new int[]{16777215, 16711680, 65280, 65535, 12786717};
		// smallFont measures each character's advance in drawDialog while textFont draws it; both
		// request the same small monospace face, so widths and drawing agree.
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = textFont.getHeight();
		// npcData columns as used below: [0..2] current map/x/y; [5] talk selector; [6..9]
		// extra talk slots (-1 empty); [10..12] first spawn map/x/y; [13],[14] phase window bounds;
		// [16..18] second spawn map/x/y; [19] pinned flag (1 blocks applyHourSchedule); [20] affection
		// level; [21] affection points 0..99; [22],[23] override icon values.
		npcData = new byte[npcCount][24];
		// 20 active slots of 14 bytes; neither activateMap nor addActiveNpc checks the count, so
		// at most 20 NPCs can share one map.
		activeNpcs = new byte[20][14];
		npcImages = new Image[20][3];
		npcNames = new String[npcCount];
		game = gameCanvas;
	}

	/**
	 * Columns 0 and 6..9 are set to -1 before loading. The -1 in column 0 marks "on no map", and
	 * -1 in 6..9 marks empty extra talk slots. A row whose load fails keeps these defaults.
	 */
	public void initNpcs() {
		// Column 22 is the head icon, and -1 means none, so drawNpcs shows no icon until
		// setNpcIcon or applyHourSchedule sets one.
		for (int i = 0; i < npcCount; i++) {
			npcData[i][22] = -1;
			npcData[i][9] = -1;
			npcData[i][8] = -1;
			npcData[i][7] = -1;
			npcData[i][6] = -1;
			npcData[i][0] = -1;
		}

		for (int i = 0; i < npcCount; i++) {
			loadNpc(i);
		}

		// Overrides applied after loading: talk selectors for rows 2..5, rows 8, 14, 15, 16 and 37
		// start off every map even if their phase window placed them, and row 8 is pinned so
		// applyHourSchedule leaves it alone.
		npcData[2][5] = 5;
		npcData[3][5] = 13;
		npcData[4][5] = 4;
		npcData[5][5] = 4;
		npcData[8][0] = -1;
		npcData[8][19] = 1;
		npcData[14][0] = -1;
		npcData[15][0] = -1;
		npcData[16][0] = -1;
		npcData[37][0] = -1;
	}

	/**
	 * Record layout read here: byte 0 is the name length n, bytes 1..n the encoded name, bytes
	 * 31..33 the second spawn map/x/y (also the start position), three sprite blocks from offset
	 * 34, then six bytes for columns 10..15. A read past the end, including on the one-byte array
	 * readDataEntry returns on failure, throws and is swallowed, leaving the columns not yet
	 * written at their initNpcs values.
	 */
	public void loadNpc(int npc) {
		try {
			byte[] data = readNpcData(npc);
			byte[] name = new byte[data[0]];
			System.arraycopy(data, 1, name, 0, data[0]);
			npcNames[npc] = game.decoder.decode(name);

			for (int k = 0; k < 3; ++k) {
				npcData[npc][16 + k] = data[31 + k];
				npcData[npc][k] = data[31 + k];
			}

			int offset = 34;

			// Skips the three sprite blocks without decoding them; each has a 13-byte header whose
			// first int is the image size. With sizes 200, 150 and 180 the offset ends at 34 + 213
			// + 163 + 193 = 603.
			for (int i = 0; i < 3; ++i) {
				offset += 13 + game.readIntLE(data, offset);
			}

			for (int i = 0; i < 6; ++i) {
				npcData[npc][10 + i] = data[offset + i];
				// Columns 13 and 14 are the phase bounds. Each bound below 24 registers this NPC
				// in that phase's hourSchedule list, with side 0 for column 13 and side 1 for column
				// 14. Loading the same NPC twice registers it twice.
				if ((i == 3 || i == 4) && npcData[npc][10 + i] >= 0 && npcData[npc][10 + i] < 24) {
					// Appends at the row given by the phase's counter, so at most 40 registrations
					// fit in one phase before the counter row itself is reached.
					hourSchedule[npcData[npc][10 + i]][hourSchedule[npcData[npc][10 + i]][40][0]][0] = (byte) npc;
					hourSchedule[npcData[npc][10 + i]][hourSchedule[npcData[npc][10 + i]][40][0]][1] = (byte) (i - 3);
					hourSchedule[npcData[npc][10 + i]][40][0]++;
				}
			}

			// When the current phase lies inside the window [13..14], the NPC starts at its first
			// spawn instead. If 13 > 14 the window wraps around, for example 20..4 covers phases
			// 20 through 23 and 0 through 4. Equal bounds never match.
			if (npcData[npc][13] < npcData[npc][14] && game.hour > npcData[npc][13] && game.hour < npcData[npc][14]
					|| npcData[npc][13] > npcData[npc][14] && (game.hour > npcData[npc][13] || game.hour < npcData[npc][14])) {
				for (int i = 0; i < 3; ++i) {
					npcData[npc][i] = npcData[npc][10 + i];
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the active table from nothing for mapId: clears all 20 slots and their images, then
	 * packs every NPC whose column 0 equals mapId into consecutive slots in row order and loads
	 * its sprites.
	 */
	public void activateMap(int mapId) {
		activeCount = 0;

		for (int k = 0; k < 20; ++k) {
			activeNpcs[k][0] = -1;
			npcImages[k][0] = null;
			npcImages[k][1] = null;
			npcImages[k][2] = null;
		}

		for (byte npc = 0; npc < npcCount; ++npc) {
			if (npcData[npc][0] == mapId) {
				activeNpcs[activeCount][0] = npc;
				loadNpcSprites(npc, activeCount);
				++activeCount;
			}
		}
	}

	/**
	 * Called when the phase changes. Moves every registered NPC to the spawn for its side unless
	 * it is pinned (column 19 != 0). NPCs 15 and 16 move only once eventFlags[4] == 1.
	 */
	public void applyHourSchedule(int hour) {
		// hour indexes hourSchedule directly, so it must be 0..24.
		for (int k = 0; k < hourSchedule[hour][40][0]; ++k) {
			byte npc;
			if (((npc = hourSchedule[hour][k][0]) < 15 || npc > 16 || game.eventFlags[4] == 1) && npcData[npc][19] == 0) {
				byte side;
				if ((side = hourSchedule[hour][k][1]) == 0) {
					placeNpc(npc, npcData[npc][10], npcData[npc][11], npcData[npc][12]);
					// Only an NPC that has just arrived on the current map, other than map 60,
					// gets icon 3 with duration 2; the test reads column 0 after placeNpc has
					// updated it.
					if (game.currentMap != 60 && npcData[npc][0] == game.currentMap) {
						npcData[npc][22] = 3;
						npcData[npc][23] = 2;
					}
				} else if (side == 1) {
					placeNpc(npc, npcData[npc][16], npcData[npc][17], npcData[npc][18]);
					if (game.currentMap != 60 && npcData[npc][0] == game.currentMap) {
						npcData[npc][22] = 3;
						npcData[npc][23] = 2;
					}
				}

				// Handling NPC 37 while the current map is 50 clears the top layer of cell 13,16.
				if (npc == 37 && game.currentMap == 50) {
					game.cellLayers[13][16][0] = -1;
				}
			}
		}

		// NPC 55 has its own rule: while event 46 does not show 3 with guest 55, it is placed on
		// map 54 at day 25, phase 6, provided event 29 is unset, and sent back to its spawn
		// later that day or afterwards.
		if ((game.eventFlags[46] != 3 || game.eventFlags[42] != 55) && npcData[55][19] == 0 && game.modes[2] == 25 && hour == 6 && game.eventFlags[29] == 0) {
			placeNpc(55, 54, 5, 3);
		} else if ((game.eventFlags[46] != 3 || game.eventFlags[42] != 55) && npcData[55][19] == 0 && npcData[55][0] == 54
				&& (game.modes[2] > 25 || game.modes[2] == 25 && hour > 12)) {
			resetNpc(55);
		}
	}

	/**
	 * Removes the NPC from the active table when it was on the current map, writes the new
	 * position, and adds it back when the new map is the current one. The removal also matters for
	 * moves within the current map, where skipping it would leave the NPC in two slots. Map -1
	 * takes it off every map.
	 */
	public void placeNpc(int npc, int mapId, int x, int y) {
		if (npcData[npc][0] == game.currentMap) {
			removeActiveNpc(npc);
		}

		npcData[npc][0] = (byte) mapId;
		npcData[npc][1] = (byte) x;
		npcData[npc][2] = (byte) y;
		if (npcData[npc][0] == game.currentMap) {
			addActiveNpc(npc);
		}
	}

	/**
	 * Reuses the first hole below activeCount and appends only when none exists. Example: slots
	 * {5, -1, 9} with activeCount 3 put the NPC in slot 1 and keep the count at 3.
	 */
	public void addActiveNpc(int npc) {
		int slot = -1;

		for (int k = 0; k < activeCount; ++k) {
			if (activeNpcs[k][0] == -1) {
				activeNpcs[k][0] = (byte) npc;
				loadNpcSprites(npc, k);
				slot = k;
				// Setting k to 999 ends the scan after the first hole.
				k = 999;
			}
		}

		if (slot == -1) {
			activeNpcs[activeCount][0] = (byte) npc;
			loadNpcSprites(npc, activeCount);
			slot = activeCount;
			++activeCount;
		}

		// Step the hero aside if the NPC appeared on the hero's tile
		if (activeNpcs[slot][4] == game.player.tileRow && activeNpcs[slot][5] == game.player.tileCol) {
			// Tries directions 1, 0, 2, 3 in that order and steps the hero in the first one
			// canStep allows; if all are blocked the hero stays on the shared tile.
			if (game.player.canStep(1, game.player.tileRow, game.player.tileCol, 0)) {
				game.player.moveDirection(1);
			} else if (game.player.canStep(0, game.player.tileRow, game.player.tileCol, 0)) {
				game.player.moveDirection(0);
			} else if (game.player.canStep(2, game.player.tileRow, game.player.tileCol, 0)) {
				game.player.moveDirection(2);
			} else if (game.player.canStep(3, game.player.tileRow, game.player.tileCol, 0)) {
				game.player.moveDirection(3);
			}
		}
	}

	/**
	 * Map -1 matches no map, so the NPC leaves the active table and is not added back.
	 */
	public void removeNpc(int npc) {
		placeNpc(npc, -1, 0, 0);
	}

	/**
	 * Marks every matching slot empty without lowering activeCount; the next addActiveNpc refills
	 * the hole.
	 */
	public void removeActiveNpc(int npc) {
		for (int k = 0; k < activeCount; ++k) {
			if (activeNpcs[k][0] == npc) {
				activeNpcs[k][0] = -1;
				npcImages[k][0] = null;
				npcImages[k][1] = null;
				npcImages[k][2] = null;
			}
		}
	}

	/**
	 * Reads one entry of a packed file: the array read from path + "Size.dat" has the entry count
	 * at [0] and the byte length of entry k at [k+1], and entries lie back to back in path +
	 * ".dat". Example: sizes {3, 10, 20, 5} with index 2 skip 30 bytes and copy 5. An index at or
	 * past the count, or any exception, gives a one-byte zero array.
	 */
	public byte[] readDataEntry(String path, int index) {
		// Returns null when GameCanvas.hashMismatch2 reports true; loadNpc and loadNpcSprites then
		// fail at their first access and catch the exception.
		if (GameCanvas.hashMismatch2()) {
			return null;
		}
		try {
			int[] sizes = game.images.readIntArray(path + "Size.dat");
			int skip = 0;
			InputStream input = GameCanvas.getResource(this.getClass(), path + ".dat");
			byte[] all = new byte[input.available()];
			input.read(all);
			input.close();

			for (int k = 0; k < sizes[0]; ++k) {
				if (index == k) {
					byte[] entry = new byte[sizes[k + 1]];
					System.arraycopy(all, skip, entry, 0, sizes[k + 1]);
					return entry;
				}

				skip += sizes[k + 1];
			}
		} catch (Exception e) {
		}

		return new byte[1];
	}

	/**
	 * Splits the 65 rows over four files, 0..11, 12..30, 31..47 and 48 upward, each indexed from
	 * 0; row 40 reads entry 9 of the third file. Row 11 switches to entry 12 once questProgress[0]
	 * reaches 13, and row 47 to entry 17 when eventFlags[20] is 1, so a later load of the same row
	 * can read another record.
	 */
	public byte[] readNpcData(int npc) {
		if (npc >= 0 && npc <= 11) {
			return game.player.questProgress[0] >= 13 && npc == 11 ? readDataEntry("/Data/NPC/0", 12) : readDataEntry("/Data/NPC/0", npc);
		} else if (npc >= 12 && npc <= 30) {
			return readDataEntry("/Data/NPC/1", npc - 12);
		} else if (npc >= 31 && npc <= 47) {
			return game.eventFlags[20] == 1 && npc == 47 ? readDataEntry("/Data/NPC/2", 17) : readDataEntry("/Data/NPC/2", npc - 31);
		} else {
			return readDataEntry("/Data/NPC/3", npc - 48);
		}
	}

	/**
	 * Decodes the three sprite blocks into slot: an int image size, a byte frame duration kept in
	 * column 1+k, two ints for that frame's x and y draw offsets kept in columns 8+2k and 9+2k,
	 * then the image bytes. It must run after the NPC's position is final, since columns 4 and 5
	 * are copied from npcData columns 1 and 2.
	 */
	public void loadNpcSprites(int npc, int slot) {
		try {
			byte[] data = readNpcData(npc);
			int offset = 34;

			int size;
			for (int k = 0; k < 3; ++k) {
				size = game.readIntLE(data, offset);
				activeNpcs[slot][1 + k] = data[offset + 4];
				offset += 5;
				activeNpcs[slot][8 + (k << 1)] = (byte) game.readIntLE(data, offset);
				activeNpcs[slot][9 + (k << 1)] = (byte) game.readIntLE(data, offset + 4);
				offset += 8;
				npcImages[slot][k] = Image.createImage(data, offset, size);
				offset += size;
			}

			activeNpcs[slot][4] = npcData[npc][1];
			activeNpcs[slot][5] = npcData[npc][2];
			// NPCs 59..61 and 63 always start on frame 0. Others start on a random frame 0..2,
			// since randomInt(n) returns 0..n.
			if (npc >= 59 && npc <= 61) {
				activeNpcs[slot][6] = 0;
			} else if (npc == 63) {
				activeNpcs[slot][6] = 0;
			} else {
				activeNpcs[slot][6] = (byte) game.randomInt(2);
			}

			// The first countdown is the starting frame's duration minus 5 plus a random amount,
			// so NPCs loaded together do not switch frames in step; a duration of 30 gives 25 to
			// 35.
			activeNpcs[slot][7] = (byte) (activeNpcs[slot][1 + activeNpcs[slot][6]] - 5 + game.randomInt(10));
		} catch (Exception e) {
		}
	}

	/**
	 * Layer 0 draws NPCs behind the hero (smaller y) and layer 1 those in front. On the hero's own
	 * row, colOffset decides the layer, so each NPC is drawn exactly once per frame. Layer 1 also
	 * draws the mini-game overlays and the icons above heads.
	 */
	public void drawNpcs(Graphics graphics, int layer) {
		for (int k = 0; k < activeCount; ++k) {
			if (activeNpcs[k][0] >= 0 && (activeNpcs[k][5] < game.player.tileCol && layer == 0 || activeNpcs[k][5] > game.player.tileCol && layer == 1
					|| activeNpcs[k][5] == game.player.tileCol && layer == 0 && game.player.colOffset > 0
					|| activeNpcs[k][5] == game.player.tileCol && layer == 1 && game.player.colOffset <= 0)) {
				if (activeNpcs[k][0] == 63) {
					// NPC 63 is fixed to frame 2 while its dialog is open (dialogState[7] == 64 is
					// the 1-based id) or once eventFlags[44] is set.
					if (game.state == 6 && game.npcManager.dialogState[7] == 64 || game.eventFlags[44] == 1) {
						activeNpcs[k][6] = 2;
						activeNpcs[k][7] = 2;
					}
				} else if (activeNpcs[k][0] == 23 && npcData[activeNpcs[k][0]][0] == 1) {
					activeNpcs[k][6] = 0;
				}

				// Screen position: column 4 times tileSize plus the view origin minus scroll plus
				// the current frame's x offset; y is the bottom of the tile in column 5, less 4,
				// plus the frame's y offset, with images anchored bottom-left. Example: x 3,
				// tileSize 16, origin 0, scroll 0, offset 2 gives drawX 50.
				int drawX = game.originX + activeNpcs[k][4] * game.tileSize - game.scrollX + activeNpcs[k][8 + (activeNpcs[k][6] << 1)];
				int drawY = game.originY + (activeNpcs[k][5] + 1) * game.tileSize - game.scrollY - 4 + activeNpcs[k][9 + (activeNpcs[k][6] << 1)];
				// Rows 59..61 never count down, so they keep the frame 0 they started on.
				if (activeNpcs[k][0] < 59 || activeNpcs[k][0] > 61) {
					--activeNpcs[k][7];
				}

				// Mini-game stages replace some NPCs' sprites with fixed frames; only the first
				// matching case draws, so these replacements skip the visibility test.
				if (game.eventFlags[29] >= 2 && activeNpcs[k][0] == 10) {
					graphics.drawImage(game.images.miniFrames[0], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
				} else if (game.eventFlags[29] >= 2 && activeNpcs[k][0] == 45) {
					graphics.drawImage(game.images.miniFrames[1], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
				} else if (game.eventFlags[15] >= 3 && activeNpcs[k][0] == 12) {
					graphics.drawImage(game.images.miniFrames[0], drawX - 5, drawY - 2, Graphics.BOTTOM | Graphics.LEFT);
				} else if (game.eventFlags[15] >= 3 && activeNpcs[k][0] == 13) {
					graphics.drawImage(game.images.miniFrames[1], drawX - 4, drawY - 2, Graphics.BOTTOM | Graphics.LEFT);
				} else if (game.eventFlags[46] == 2 && activeNpcs[k][0] == 3) {
					// While eventFlags[46] is 2, row 3 is drawn at a fixed tile, column 9 and row
					// 15 plus 8 pixels each way, instead of at its own position.
					drawX = game.originX + 9 * game.tileSize - game.scrollX + 8;
					drawY = game.originY + 15 * game.tileSize - game.scrollY + 8;
					graphics.drawImage(game.images.chFrames[6], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
				} else if (game.weatherEffects.isVisible(drawX - game.originX, drawY - game.originY - npcImages[k][activeNpcs[k][6]].getHeight(), npcImages[k][activeNpcs[k][6]].getWidth(), npcImages[k][activeNpcs[k][6]].getHeight())) {
					graphics.drawImage(npcImages[k][activeNpcs[k][6]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
				}

				// Frames cycle 0..2, except NPC 63, which cycles 0..1. The next countdown is the
				// duration minus 15, plus 0..10, so it is shorter than the first one.
				if (activeNpcs[k][7] <= 0) {
					if (activeNpcs[k][0] == 63) {
						if (game.state == 6 && game.npcManager.dialogState[7] == 64 || game.eventFlags[44] == 1) {
							activeNpcs[k][6] = 2;
						} else {
							activeNpcs[k][6] = (byte) ((activeNpcs[k][6] + 1) % 2);
						}
					} else if (activeNpcs[k][0] == 23 && npcData[activeNpcs[k][0]][0] == 1) {
						activeNpcs[k][6] = 0;
					} else {
						activeNpcs[k][6] = (byte) ((activeNpcs[k][6] + 1) % 3);
					}

					activeNpcs[k][7] = (byte) (activeNpcs[k][1 + activeNpcs[k][6]] - 15 + game.randomInt(10));
				}

				// Row 37 also draws an extra image at tile column 13 on its own baseline.
				if (activeNpcs[k][0] == 37) {
					graphics.drawImage(game.images.resideFrames[1], game.originX + game.tileSize * 13 - game.scrollX, drawY, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}

		// Everything below runs once per frame and only in layer 1; the mini-game branches both
		// draw and advance their state here, so a game advances only while this layer is drawn.
		if (layer == 1) {
			// eventFlags[26] of 3 or more draws the race scene: one sprite at column 5 +
			// rewards[5] with frame 2 + rewards[8], and one at column 5 with frame 8 + rewards[9].
			if (game.eventFlags[26] >= 3) {
				graphics.drawImage(game.images.miniFrames[2 + game.player.rewards[8]], game.originX + (5 + game.player.rewards[5]) * game.tileSize - game.scrollX, game.originY + 18 * game.tileSize - game.scrollY, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawImage(game.images.miniFrames[8 + game.player.rewards[9]], game.originX + 5 * game.tileSize - game.scrollX, game.originY + 16 * game.tileSize - game.scrollY, Graphics.BOTTOM | Graphics.LEFT);
				// While rewards[9] is 3 the arc shows on two of every five counts of rewards[7]
				// (remainders 0 and 1), clipped to a 107 by 30 band; the clip is reset to the
				// whole canvas afterwards.
				if (game.player.rewards[9] == 3 && game.player.rewards[7] % 5 <= 1) {
					graphics.setClip(game.originX + 5 * game.tileSize - game.scrollX + 21, game.originY + 15 * game.tileSize - game.scrollY - 10, 107, 30);
					graphics.setColor(55017);
					graphics.drawArc(game.originX + 5 * game.tileSize - game.scrollX, game.originY + 15 * game.tileSize - game.scrollY - 10, 160, 60, 0, 360);
					graphics.setColor(38121);
					graphics.drawArc(game.originX + 5 * game.tileSize - game.scrollX, game.originY + 15 * game.tileSize - game.scrollY - 9, 160, 60, 0, 360);
					graphics.setClip(0, 0, game.getWidth(), game.getHeight());
				}

				if (game.eventFlags[26] >= 4) {
					// Draws one bar per score every two tile rows from row 12; the fill is score /
					// 100 pixels, so a score capped at 5000 fills the 50-pixel bar and 2750 fills
					// 27.
					for (int k = 0; k < 3; ++k) {
						if (game.player.rewards[k] >= 5000) {
							game.player.rewards[k] = 5000;
						}

						graphics.setColor(0);
						graphics.drawRect(game.originX + 11 * game.tileSize - game.scrollX + 3, game.originY + (12 + (k << 1)) * game.tileSize - game.scrollY, 52, 5);
						graphics.setColor(16777215);
						graphics.fillRect(game.originX + 11 * game.tileSize - game.scrollX + 4, game.originY + (12 + (k << 1)) * game.tileSize - game.scrollY + 1, 50, 4);
						graphics.setColor(55017);
						graphics.fillRect(game.originX + 11 * game.tileSize - game.scrollX + 4, game.originY + (12 + (k << 1)) * game.tileSize - game.scrollY + 1, game.player.rewards[k] / 100, 4);
					}
				}

				// Stage 4 is the running race. rewards[0..2] are the three scores, which end the
				// race at 5000.
				if (game.eventFlags[26] == 4) {
					// While flag 10 is set, each frame spends one unit of modes[4] to add 50 to
					// score 0. The flag clears when modes[4] runs out.
					if (game.player.rewards[10] == 1) {
						if (game.modes[4] > 0) {
							game.player.rewards[0] += 50;
							--game.modes[4];
						} else {
							game.player.rewards[10] = 0;
						}
					}

					++game.player.rewards[6];
					++game.player.rewards[7];
					// Score 2 drops by 18 every frame while it is above 18.
					if (game.player.rewards[2] > 18) {
						game.player.rewards[2] -= 18;
					}

					// Opponent state 3: phase 0 walks back until rewards[5] reaches 0, and phase
					// 1 walks forward to 6 and then adds 750..900 to score 2.
					switch (game.player.rewards[3]) {
					case 0:
						// Phase 0 steps every 2 frames with rewards[8] cycling 0..2; reaching 0
						// sets frame 3 for phase 1.
						if (game.player.rewards[6] >= 2) {
							game.player.rewards[6] = 0;
							game.player.rewards[8] = (game.player.rewards[8] + 1) % 3;
							if (game.player.rewards[5] > 0) {
								--game.player.rewards[5];
							} else {
								game.player.rewards[3] = 1;
								game.player.rewards[8] = 3;
							}
						}
						break;
					case 1:
						// Phase 1 steps every 3 frames with rewards[8] cycling 3, 4, 5 and
						// wrapping to 3.
						if (game.player.rewards[6] >= 3) {
							game.player.rewards[6] = 0;
							++game.player.rewards[8];
							if (game.player.rewards[8] >= 6) {
								game.player.rewards[8] = 3;
							}

							if (game.player.rewards[5] < 6) {
								++game.player.rewards[5];
							} else {
								game.player.rewards[2] += 750 + game.randomInt(150);
								game.player.rewards[3] = 0;
								game.player.rewards[8] = 0;
							}
						}
					}

					// Phase 4 controls the second opponent's cycle: each step lasts 5 frames, and
					// in the last stage score 1 gains 40..80 every 5 frames.
					switch (game.player.rewards[4]) {
					case 0:
						// The idle phase ends after 10 frames, or from 5 frames on when the random
						// roll is at most 40.
						if (game.player.rewards[7] >= 10 || game.player.rewards[7] >= 5 && game.randomInt(100) <= 40) {
							game.player.rewards[7] = 0;
							game.player.rewards[4] = 1;
							game.player.rewards[9] = 1;
						}
						break;
					case 1:
						if (game.player.rewards[9] <= 2) {
							if (game.player.rewards[7] >= 5) {
								game.player.rewards[7] = 0;
								++game.player.rewards[9];
							}
						} else {
							if (game.player.rewards[7] >= 20) {
								game.player.rewards[7] = 0;
								game.player.rewards[9] = 0;
								game.player.rewards[4] = 0;
							}

							// Remainder 1 comes at counts 1, 6, 11 and 16 before the reset at 20,
							// so each burst adds to score 1 four times.
							if (game.player.rewards[7] % 5 == 1) {
								game.player.rewards[1] += 40 + game.randomInt(40);
							}
						}
					}

					// Any score at 5000 ends the race: eventFlags[26] becomes 5, so this stage-4
					// block stops running, and the result talk is shown.
					if (game.player.rewards[0] >= 5000 || game.player.rewards[1] >= 5000 || game.player.rewards[2] >= 5000) {
						game.hour = 6;
						game.topBarDirty = true;
						game.eventFlags[26] = 5;
						game.showDialog(23, 49, "");
					}
				}
			} else if (game.eventFlags[28] >= 3) {
				// eventFlags[28] of 3 or more draws the three-lane scene, with lanes at tile
				// columns 8, 11 and 14 of row 8.
				graphics.drawImage(game.images.miniFrames[8 + game.player.rewards[12]], game.originX + 8 * game.tileSize - game.scrollX, game.originY + 8 * game.tileSize - game.scrollY - 2, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawImage(game.images.miniFrames[11 + game.player.rewards[13]], game.originX + 11 * game.tileSize - game.scrollX - 1, game.originY + 8 * game.tileSize - game.scrollY, Graphics.BOTTOM | Graphics.LEFT);
				if (game.player.rewards[14] == 1 && game.player.rewards[11] >= 3) {
					graphics.drawImage(game.images.miniFrames[14], game.originX + 14 * game.tileSize - game.scrollX - 2, game.originY + 8 * game.tileSize - game.scrollY - 2, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawImage(game.images.miniFrames[16 + game.player.rewards[11] % 2], game.originX + 14 * game.tileSize - game.scrollX + 2, game.originY + 6 * game.tileSize - game.scrollY + 8, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					graphics.drawImage(game.images.miniFrames[14 + game.player.rewards[14]], game.originX + 14 * game.tileSize - game.scrollX - 2, game.originY + 8 * game.tileSize - game.scrollY - 2, Graphics.BOTTOM | Graphics.LEFT);
				}

				// For lane k, rewards[3+k] is its state (-1 respawning, 0 waiting, 1 or 2 active),
				// rewards[6+k] its sprite frame, rewards[9+k] its frame counter and rewards[k] the
				// count printed in the box below it.
				for (int k = 0; k < 3; ++k) {
					if (game.player.rewards[3 + k] >= 0) {
						graphics.drawImage(game.images.miniFrames[game.player.rewards[6 + k]], game.originX + (8 + k * 3) * game.tileSize - game.scrollX, game.originY + 8 * game.tileSize - game.scrollY - 2, Graphics.TOP | Graphics.LEFT);
					}

					if (game.player.rewards[3 + k] != 1) {
						graphics.drawImage(game.images.miniFrames[4], game.originX + (8 + k * 3) * game.tileSize - game.scrollX + 4, game.originY + 8 * game.tileSize - game.scrollY - 8, Graphics.TOP | Graphics.LEFT);
					} else if (game.player.rewards[3 + k] == 1) {
						// In state 1 two overlay frames show while the counter is at most 1, a
						// third one until it reaches 5, and none after that.
						if (game.player.rewards[9 + k] <= 1) {
							graphics.drawImage(game.images.miniFrames[5], game.originX + (8 + k * 3) * game.tileSize - game.scrollX - 6, game.originY + 8 * game.tileSize - game.scrollY - 8, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(game.images.miniFrames[7], game.originX + (8 + k * 3) * game.tileSize - game.scrollX + 1, game.originY + 8 * game.tileSize - game.scrollY - 9, Graphics.TOP | Graphics.LEFT);
						} else if (game.player.rewards[9 + k] < 5) {
							graphics.drawImage(game.images.miniFrames[6], game.originX + (8 + k * 3) * game.tileSize - game.scrollX - 14, game.originY + 8 * game.tileSize - game.scrollY + 7, Graphics.TOP | Graphics.LEFT);
						}
					}

					graphics.setColor(16773599);
					graphics.fillRect(game.originX + (8 + k * 3) * game.tileSize - game.scrollX - 9, game.originY + 8 * game.tileSize - game.scrollY + 22, 30, 17);
					graphics.setColor(2686986);
					graphics.drawRect(game.originX + (8 + k * 3) * game.tileSize - game.scrollX - 9, game.originY + 8 * game.tileSize - game.scrollY + 22, 29, 16);
					graphics.drawString(game.player.rewards[k] + "个", game.originX + (8 + k * 3) * game.tileSize - game.scrollX + 19, game.originY + 8 * game.tileSize - game.scrollY + 24 + game.textOffsetY, Graphics.TOP | Graphics.RIGHT);
				}

				// Stage 4 advances the lanes: every counter rises each frame, and a lane at -1
				// restarts in state 0 with a random frame and cleared counter and pose.
				if (game.eventFlags[28] == 4) {
					for (int k = 0; k < 3; ++k) {
						++game.player.rewards[9 + k];
						if (game.player.rewards[3 + k] == -1) {
							game.player.rewards[3 + k] = 0;
							game.player.rewards[6 + k] = game.randomInt(3);
							game.player.rewards[9 + k] = 0;
							game.player.rewards[12 + k] = 0;
						}
					}

					switch (game.player.rewards[3]) {
					case 0:
						// Lane 0 turns active after 8 frames, or from 5 frames on a roll of at
						// most 30; a second roll of at most 85 picks state 1, otherwise state 2.
						if (game.player.rewards[9] >= 8 || game.player.rewards[9] >= 5 && game.randomInt(100) <= 30) {
							if (game.randomInt(100) <= 85) {
								game.player.rewards[3] = 1;
								game.player.rewards[12] = 1;
								game.player.rewards[9] = 0;
							} else {
								game.player.rewards[3] = 2;
								game.player.rewards[12] = 2;
								game.player.rewards[9] = 0;
							}
						}
						break;
					case 1:
						// State 1 ends after 5 frames and adds one to lane 0's count; state 2 ends
						// after 12 frames without scoring.
						if (game.player.rewards[9] >= 5) {
							game.player.rewards[3] = -1;
							++game.player.rewards[0];
						}
						break;
					case 2:
						if (game.player.rewards[9] >= 12) {
							game.player.rewards[3] = -1;
						}
					}

					// The lane 1 switch has no case 0, so this block never moves lane 1 out of
					// waiting; its active states end after 5 frames with a point or 15 frames
					// without.
					switch (game.player.rewards[4]) {
					case 1:
						if (game.player.rewards[10] >= 5) {
							game.player.rewards[4] = -1;
							++game.player.rewards[1];
						}
						break;
					case 2:
						if (game.player.rewards[10] >= 15) {
							game.player.rewards[4] = -1;
						}
					}

					// Lane 2 turns active after 9 frames, or from 6 frames on a roll of at most
					// 40, and scores after 10 frames.
					switch (game.player.rewards[5]) {
					case 0:
						if (game.player.rewards[11] >= 9 || game.player.rewards[11] >= 6 && game.randomInt(100) <= 40) {
							game.player.rewards[5] = 1;
							game.player.rewards[14] = 1;
							game.player.rewards[11] = 0;
						}
						break;
					case 1:
						if (game.player.rewards[11] >= 10) {
							game.player.rewards[5] = -1;
							++game.player.rewards[2];
						}
					}

					// A count of 50 in any lane ends the game, sets eventFlags[28] to 5 so this
					// block stops, and shows the result talk.
					if (game.player.rewards[0] >= 50 || game.player.rewards[1] >= 50 || game.player.rewards[2] >= 50) {
						game.hour = 6;
						game.topBarDirty = true;
						game.eventFlags[28] = 5;
						game.showDialog(40, 39, "");
					}
				}
			} else if (game.eventFlags[29] == 3) {
				// Stage 3 draws three tile frames every two columns from column 7 of row 10; stage
				// 4 and later draw them in columns 7..9 of row 6, taking frame numbers from
				// rewards[0], [2] and [4].
				for (int k = 0; k < 3; ++k) {
					game.drawTileFrame(graphics, 0, game.player.rewards[k << 1], game.originX + (7 + (k << 1)) * game.tileSize - game.scrollX, game.originY + 10 * game.tileSize - game.scrollY, 20);
				}
			} else if (game.eventFlags[29] >= 4) {
				for (int k = 0; k < 3; ++k) {
					game.drawTileFrame(graphics, 0, game.player.rewards[k << 1], game.originX + (7 + k) * game.tileSize - game.scrollX, game.originY + 6 * game.tileSize - game.scrollY, 20);
				}

				if (game.eventFlags[29] >= 5) {
					// Score boxes appear in stages: rewards[6] under column 7 when row 10 is on
					// map 57, rewards[7] under column 9 from stage 6, rewards[8] under column 11
					// from stage 7 when row 45 is on map 57.
					int boxY = game.originY + 13 * game.tileSize - game.scrollY + 21;
					if (npcData[10][0] == 57) {
						graphics.setColor(16773599);
						graphics.fillRect(game.originX + 7 * game.tileSize - game.scrollX - 17, boxY, 44, 18);
						graphics.setColor(2686986);
						graphics.drawRect(game.originX + 7 * game.tileSize - game.scrollX - 17, boxY, 43, 17);
						graphics.drawString(game.player.rewards[6] + "", game.originX + 7 * game.tileSize - game.scrollX + 25, boxY + 1 + game.textOffsetY, Graphics.TOP | Graphics.RIGHT);
					}

					if (game.eventFlags[29] >= 6) {
						graphics.setColor(16773599);
						graphics.fillRect(game.originX + 9 * game.tileSize - game.scrollX - 14, boxY - 21, 44, 18);
						graphics.setColor(2686986);
						graphics.drawRect(game.originX + 9 * game.tileSize - game.scrollX - 14, boxY - 21, 43, 17);
						graphics.drawString(game.player.rewards[7] + "", game.originX + 9 * game.tileSize - game.scrollX + 28, boxY - 21 + 1 + game.textOffsetY, Graphics.TOP | Graphics.RIGHT);
					}

					if (game.eventFlags[29] >= 7 && npcData[45][0] == 57) {
						graphics.setColor(16773599);
						graphics.fillRect(game.originX + 11 * game.tileSize - game.scrollX - 11, boxY, 44, 18);
						graphics.setColor(2686986);
						graphics.drawRect(game.originX + 11 * game.tileSize - game.scrollX - 11, boxY, 43, 17);
						graphics.drawString(game.player.rewards[8] + "", game.originX + 11 * game.tileSize - game.scrollX + 31, boxY + 1 + game.textOffsetY, Graphics.TOP | Graphics.RIGHT);
					}
				}
			}

			// One head icon per active NPC, in priority order: the hero's emote aimed at this NPC,
			// the NPC's own icon from column 22, a quest marker, then the guard marker.
			for (int k = 0; k < activeCount; ++k) {
				if (activeNpcs[k][0] >= 0 && game.player.emoteIcons[2] == activeNpcs[k][0]) {
					int drawX = game.originX + activeNpcs[k][4] * game.tileSize - game.scrollX + activeNpcs[k][8] + 1;
					// Places the icon just above the current sprite frame: the sprite's bottom
					// minus the frame height minus 2.
					int drawY = game.originY + (activeNpcs[k][5] + 1) * game.tileSize - game.scrollY - 4 + activeNpcs[k][9 + (activeNpcs[k][6] << 1)] - npcImages[k][activeNpcs[k][6]].getHeight() - 2;
					if (game.weatherEffects.isVisible(drawX - game.originX, drawY - game.originY - game.images.imoFrames[game.player.emoteIcons[3]].getHeight(), game.images.imoFrames[game.player.emoteIcons[3]].getWidth(), game.images.imoFrames[game.player.emoteIcons[3]].getHeight())) {
						graphics.drawImage(game.images.imoFrames[game.player.emoteIcons[3]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
					}
				} else if (activeNpcs[k][0] >= 0 && npcData[activeNpcs[k][0]][22] >= 0) {
					int drawX = game.originX + activeNpcs[k][4] * game.tileSize - game.scrollX + activeNpcs[k][8] + 1;
					int drawY = game.originY + (activeNpcs[k][5] + 1) * game.tileSize - game.scrollY - 4 + activeNpcs[k][9 + (activeNpcs[k][6] << 1)] - npcImages[k][activeNpcs[k][6]].getHeight() - 2;
					if (game.weatherEffects.isVisible(drawX - game.originX, drawY - game.originY - game.images.imoFrames[0].getHeight(), game.images.imoFrames[0].getWidth(), game.images.imoFrames[0].getHeight())) {
						graphics.drawImage(game.images.imoFrames[npcData[activeNpcs[k][0]][22]], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
					}
				} else {
					questMark:
					{
						// The quest marker shows on maps below 93 other than 60 when a flag pair
						// names this row at stage 4, either eventFlags[31] and [32] or [36] and
						// [37]; break questMark falls through to the guard-marker test, and
						// continue after drawing skips it.
						if (game.currentMap < 93 && game.currentMap != 60 && activeNpcs[k][0] >= 0) {
							if (game.eventFlags[31] != 4 || game.eventFlags[32] != activeNpcs[k][0]) {
								if (game.eventFlags[36] != 4 || game.eventFlags[37] != activeNpcs[k][0]) {
									break questMark;
								}
							}

							int drawX = game.originX + activeNpcs[k][4] * game.tileSize - game.scrollX + activeNpcs[k][8] + 5;
							int drawY = game.originY + (activeNpcs[k][5] + 1) * game.tileSize - game.scrollY - 4 + activeNpcs[k][9 + (activeNpcs[k][6] << 1)] - npcImages[k][activeNpcs[k][6]].getHeight() - 2;
							if (game.weatherEffects.isVisible(drawX - game.originX, drawY - game.originY - game.images.imoFrames[0].getHeight(), game.images.imoFrames[0].getWidth(), game.images.imoFrames[0].getHeight())) {
								graphics.drawImage(game.images.imoFrames[5], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
							}
							continue;
						}
					}

					// The guard marker uses candidateIds[eventFlags[42]], which must hold 0..7 here.
					if (game.eventFlags[46] <= 1 && game.currentMap < 93 && activeNpcs[k][0] >= 0 && candidateIds[game.eventFlags[42]] == activeNpcs[k][0] && game.eventFlags[41] == 2) {
						int drawX = game.originX + activeNpcs[k][4] * game.tileSize - game.scrollX + activeNpcs[k][8] + 1;
						int drawY = game.originY + (activeNpcs[k][5] + 1) * game.tileSize - game.scrollY - 4 + activeNpcs[k][9 + (activeNpcs[k][6] << 1)] - npcImages[k][activeNpcs[k][6]].getHeight() - 2;
						if (game.weatherEffects.isVisible(drawX - game.originX, drawY - game.originY - game.images.imoFrames[0].getHeight(), game.images.imoFrames[0].getWidth(), game.images.imoFrames[0].getHeight())) {
							graphics.drawImage(game.images.imoFrames[4], drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
						}
					}
				}
			}
		}
	}

	/**
	 * Column 22 indexes game.images.imoFrames and column 23 holds the duration; -1 in column 22
	 * means no icon.
	 */
	public void setNpcIcon(int npc, int icon, int duration) {
		npcData[npc][22] = (byte) icon;
		npcData[npc][23] = (byte) duration;
	}

	/**
	 * The talk file starts with one 8-byte header per talk index, an int offset and an int length,
	 * and the copy start works out to that offset: index 2 with offset 100 gives 16 + (100 - 24) +
	 * 8 = 100. The block holds the face byte, an int text length, the text, and any bytes left
	 * over as the option script. If loading fails, dialogText keeps its earlier value.
	 */
	public void loadTalk(int npc, int index, String speaker) {
		portraitImage = null;
		pendingPopup = -1;
		pendingSecondaryPopup = -1;
		pendingTalk = null;
		// Resets per-talk flags before loading, so popups and options from an earlier talk never
		// carry over.
		optionsPending = 0;

		try {
			InputStream in = GameCanvas.getResource(this.getClass(), "/Data/Talk/T" + npc + ".tlk");
			byte[] buff = new byte[in.available()];
			in.read(buff, 0, in.available());
			in.close();
			byte[] headers = new byte[8];
			System.arraycopy(buff, index << 3, headers, 0, 8);
			int offset = game.readIntLE(headers, 0);
			int length = game.readIntLE(headers, 4);
			byte[] block = new byte[length];
			System.arraycopy(buff, (index << 3) + (offset - ((index + 1) << 3)) + 8, block, 0, length);
			talkFace = block[0];
			int talkLength = game.readIntLE(block, 1);
			byte[] talkBuf = new byte[talkLength];
			System.arraycopy(block, 5, talkBuf, 0, talkLength);
			dialogText = game.decoder.decode(talkBuf);
			if (5 + talkLength < length) {
				int optionLength = length - (5 + talkLength);
				byte[] optionBuf = new byte[optionLength];
				System.arraycopy(block, 5 + talkLength, optionBuf, 0, optionLength);
				dialogOptions = game.decoder.decode(optionBuf);
			} else {
				dialogOptions = null;
			}

			if (talkFace > 0) {
				portraitImage = Image.createImage("/Image/UI/Ilu/" + npc + "_" + talkFace + ".png");
			}
		} catch (Exception e) {
		}

		// pendingScreenNpc holds the 0-based row of the speaker. A custom speaker label clears it.
		pendingScreenNpc = (byte) (npc - 1);
		// A fresh dialogState with [3] = 0 makes the next drawDialog build a new banner and reset
		// the color to index 0.
		dialogState = new int[9];
		dialogState[0] = 0;
		dialogState[3] = 0;
		dialogState[7] = npc;
		dialogState[8] = index;
		if (speaker.length() > 0) {
			pendingScreenNpc = -1;
		}

		buildNameTag(npc, speaker);
		// Clears the icon on the speaker's row, npc - 1, for every speaker except 60, 61 and 62.
		if (npc != 60 && npc != 61 && npc != 62) {
			game.player.setIcon(npc - 1, 0);
		}

		// A text ending in /P and two digits also shows that popup at once with mode 1, in
		// addition to the pendingPopup that drawDialog records from the same code.
		if (dialogText.length() >= 4 && dialogText.substring(dialogText.length() - 4, dialogText.length() - 2).equals("/P")) {
			game.gameMap.showPopup(Integer.parseInt(dialogText.substring(dialogText.length() - 2, dialogText.length())), 1, 0);
		}
	}

	/**
	 * The label is the custom speaker when given, else the hero's name for npc 0, else
	 * npcNames[npc - 1]. Width rounds up past the label to a multiple of 7: 30 pixels give (4 + 1)
	 * * 7 = 35, and 35 pixels give 42, so at least one spare tile is always added.
	 */
	public void buildNameTag(int npc, String speaker) {
		String label;
		if (speaker.length() <= 0) {
			if (npc == 0) {
				label = game.player.playerName;
			} else {
				label = npcNames[npc - 1];
			}
		} else {
			label = speaker;
		}

		int width = (Font.getDefaultFont().stringWidth(label) / 7 + 1) * 7;
		nameTagImage = Image.createImage(width, 23);
		Graphics graphics = nameTagImage.getGraphics();
		graphics.setFont(textFont);

		for (int x = 0; x < width; x += 7) {
			graphics.drawImage(game.images.resideUiFrames[4], x, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Draws the label twice, first one pixel down and right in one color, then in place in the
		// other, for a shadowed look.
		graphics.setColor(13280643);
		graphics.drawString(label, width / 2 + 1, 5 + game.textOffsetY, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(5187074);
		graphics.drawString(label, width / 2, 4 + game.textOffsetY, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Called every frame while a dialog shows; each call types up to five characters, and control
	 * codes, skipped leading spaces and /Y breaks do not count toward the five. Lines start at y
	 * 10 and move down 18 when the pen passes screenWidth - 20; a third line would start at 46, so
	 * a page holds two lines before dialogState[1] becomes 0. Reaching the end of the text sets
	 * dialogState[1] to 1.
	 */
	public void drawDialog(Graphics graphics) {
		// [3] of 0 starts a new talk and -1 a following page; both rebuild the banner and reset
		// the pen, but only a new talk resets the color, so a /C color carries onto the next page.
		if (dialogState[3] <= 0) {
			bannerImage = Image.createImage(game.screenWidth, 48);
			bannerGraphics = bannerImage.getGraphics();
			bannerGraphics.setFont(textFont);

			// Tiles the middle image every 10 pixels and then draws the two end pieces over the
			// edges.
			for (int x = 9; x <= game.screenWidth - 9; x += 10) {
				bannerGraphics.drawImage(game.images.resideUiFrames[1], x, 0, Graphics.TOP | Graphics.LEFT);
			}

			bannerGraphics.drawImage(game.images.resideUiFrames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			bannerGraphics.drawImage(game.images.resideUiFrames[2], game.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
			dialogState[4] = 10;
			dialogState[5] = 0;
			dialogState[1] = -1;
			if (dialogState[3] == 0) {
				dialogState[6] = 0;
			}

			dialogState[3] = 1;
			dialogState[5] += 10;
			// [2] records where this page starts in the text.
			dialogState[2] = dialogState[0];
		}

		game.redrawRequested = true;
		bannerGraphics.setColor(textColors[dialogState[6]]);

		for (int k = 0; k < 5; ++k) {
			String ch;
			if (dialogText.length() > dialogState[0]) {
				ch = dialogText.substring(dialogState[0], dialogState[0] + 1);
			} else {
				ch = null;
			}

			// "/" starts an inline control code
			if (ch != null && ch.equals("/")) {
				++dialogState[0];
				String code;
				// After /C the cursor is on the character after the digit and code holds the
				// digit, which matches none of the letter tests below, so that next character
				// becomes ch.
				if ((code = dialogText.substring(dialogState[0], dialogState[0] + 1)).equals("C")) {
					++dialogState[0];
					code = dialogText.substring(dialogState[0], dialogState[0] + 1);
					dialogState[6] = Integer.parseInt(code);
					bannerGraphics.setColor(textColors[dialogState[6]]);
					++dialogState[0];
				}

				int parsed;
				if (code.equals("N")) {
					// /N takes two digits: 0 or more inserts npcNames of that row, and a negative
					// value such as -1 inserts the hero's name. The slash, N and digits are
					// replaced by the name plus /C0, and the cursor steps back one so the next
					// character read is the name's first letter, drawn in color 2 until /C0
					// restores color 0.
					if ((parsed = Integer.parseInt(code = dialogText.substring(dialogState[0] + 1, dialogState[0] + 3))) >= 0) {
						dialogText = dialogText.substring(0, dialogState[0] - 1) + npcNames[parsed] + "/C0" + dialogText.substring(dialogState[0] + 3, dialogText.length());
					} else {
						dialogText = dialogText.substring(0, dialogState[0] - 1) + game.player.playerName + "/C0" + dialogText.substring(dialogState[0] + 3, dialogText.length());
					}

					--dialogState[0];
					dialogState[6] = 2;
					bannerGraphics.setColor(textColors[dialogState[6]]);
				}

				// /P, /Z and /S each take two digits: the first two store popup ids for the end of
				// the text, and /S plays a sound at once; the cursor moves past the letter and
				// digits.
				if (code.equals("P")) {
					code = dialogText.substring(dialogState[0] + 1, dialogState[0] + 3);
					pendingPopup = (byte) Integer.parseInt(code);
					dialogState[0] += 3;
				}

				if (code.equals("Z")) {
					code = dialogText.substring(dialogState[0] + 1, dialogState[0] + 3);
					pendingSecondaryPopup = (byte) Integer.parseInt(code);
					dialogState[0] += 3;
				}

				if (code.equals("S")) {
					code = dialogText.substring(dialogState[0] + 1, dialogState[0] + 3);
					game.soundPlayer.play(Integer.parseInt(code), false);
					dialogState[0] += 3;
				}

				// /Y moves the pen to screenWidth so the wrap test below starts a new line; at the
				// start of a line it does nothing, and --k keeps it from using up one of the five
				// characters.
				if (code.equals("Y")) {
					ch = null;
					if (dialogState[4] != 10) {
						dialogState[4] = game.screenWidth;
					}

					--k;
				} else if (dialogState[0] < dialogText.length()) {
					ch = dialogText.substring(dialogState[0], dialogState[0] + 1);
				} else {
					ch = null;
				}
			}

			// A space at the start of a line is skipped and not counted.
			if (dialogState[4] == 10 && ch != null && ch.equals(" ")) {
				--k;
			} else if (ch != null) {
				bannerGraphics.drawString(ch, dialogState[4], dialogState[5] + game.textOffsetY, Graphics.LEFT | Graphics.TOP);
				dialogState[4] += smallFont.stringWidth(ch);
			}

			// The cursor always moves one place here; control-code handlers leave it on the
			// character now held in ch, or on the code letter when ch is null.
			++dialogState[0];
			if (dialogState[4] >= game.screenWidth - 20) {
				dialogState[4] = 10;
				dialogState[5] += 18;
				if (dialogState[5] >= 36) {
					dialogState[1] = 0;
					game.redrawRequested = false;
					k = 100;
				}
			}

			// At the end a pending popup opens directly only when gameMap.optionCount is 0,
			// otherwise the game switches to state 9; a /P popup is handled before a /Z one.
			if (dialogState[0] >= dialogText.length()) {
				dialogState[1] = 1;
				game.redrawRequested = false;
				k = 100;
				if (pendingPopup >= 0) {
					if (game.gameMap.optionCount > 0) {
						game.state = 9;
					} else {
						game.gameMap.showPopup(pendingPopup, 0, 0);
					}
				} else if (pendingSecondaryPopup >= 0) {
					if (game.gameMap.optionCount > 0) {
						game.state = 9;
					} else {
						game.gameMap.showPopup(pendingSecondaryPopup, 0, 1);
					}
				}
			}
		}
	}

	/**
	 * Keys 8 and 53 advance the dialog. With more pages (result 0) the next page is requested. At
	 * the end (result 1), option scripts, if any, continue from position 0 through optionsPending = 1.
	 */
	public void handleDialogKey(int key) {
		if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
			// With text left, [3] = -1 makes drawDialog start the next page from the current
			// cursor.
			if (dialogState[1] == 0) {
				game.paused = false;
				game.redrawRequested = true;
				dialogState[3] = -1;
			} else if (dialogState[1] == 1) {
				// At the end of the text the dialog closes: portrait and emote marks are cleared,
				// the option script is armed if present, the earlier game state returns and the
				// banner images are released.
				portraitImage = null;
				if (game.player.emoteIcons[0] == 0) {
					game.player.emoteIcons[0] = -1;
				}

				game.player.emoteIcons[2] = -1;
				if (dialogOptions != null) {
					optionsPending = 1;
					dialogState[0] = 0;
					// A talk from speaker 64 that has options sets eventFlags[44] when closed,
					// which fixes row 63 on frame 2 in drawNpcs.
					if (dialogState[7] == 64) {
						game.eventFlags[44] = 1;
					}
				} else {
					optionsPending = 0;
				}

				game.state = game.returnState;
				// The hero's talk 560 (speaker 0) goes to state 13 instead of returnState.
				if (dialogState[8] == 560 && dialogState[7] == 0) {
					game.state = 13;
				}

				game.redrawRequested = true;
				bannerImage = null;
				nameTagImage = null;
			}
		}

		// pendingAction is reset to -999 after every key, whether or not the key was handled.
		game.pendingAction = -999;
	}

	/**
	 * Runs one command of the talk option script at dialogState[0]. Each command sets optionsPending
	 * from checkScriptEnd, so 0 ends the script. Arguments are fixed-width decimal fields, for
	 * example "N" + 2-digit npc + 3-digit talk selector.
	 */
	public void runTalkCommand() {
		String command;
		if ((command = dialogOptions.substring(dialogState[0], dialogState[0] + 1)).equals("T")) {
			// optionsPending is computed before the command runs, because the command may start a new
			// talk that resets dialogState. "T" never moves the cursor itself.
			optionsPending = checkScriptEnd(dialogState[0] + 6, dialogOptions);
			runScriptCommand(0, dialogOptions.substring(dialogState[0] + 1, dialogState[0] + 6));
			return;
		}
		// A plus three digits loads that animation, which resets scriptPos and sets state 7; the
		// talk cursor still moves past the command.
		if (command.equals("A")) {
			++dialogState[0];
			loadAnimation(Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 3)));
			dialogState[0] += 3;
			optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
			return;
		}
		// M takes nine characters for runScriptCommand case 1: two-digit row (-1 for the hero),
		// map, two coordinates and one flag digit. The end check uses the position after the
		// command and is computed before the move runs.
		if (command.equals("M")) {
			optionsPending = checkScriptEnd(dialogState[0] + 10, dialogOptions);
			runScriptCommand(1, dialogOptions.substring(dialogState[0] + 1, dialogState[0] + 10));
			dialogState[0] += 10;
			return;
		}
		// N sets column 5, the talk selector, of a row: "N05012" sets npcData[5][5] to 12 and
		// moves the cursor six places.
		if (command.equals("N")) {
			++dialogState[0];
			String npcText = dialogOptions.substring(dialogState[0], dialogState[0] + 2);
			dialogState[0] += 2;
			int npc = Integer.parseInt(npcText);
			String talkText = dialogOptions.substring(dialogState[0], dialogState[0] + 3);
			dialogState[0] += 3;
			npcData[npc][5] = (byte) Integer.parseInt(talkText);
			optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
			return;
		}
		// Y stores a three-digit value in coins[5].
		if (command.equals("Y")) {
			++dialogState[0];
			String valueText = dialogOptions.substring(dialogState[0], dialogState[0] + 3);
			dialogState[0] += 3;
			game.coins[5] = Integer.parseInt(valueText);
			optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
			return;
		}
		// Q adds a talk to the row's extra talk slots, D removes it; both take a two-digit row and
		// three-digit talk.
		if (command.equals("Q")) {
			++dialogState[0];
			String npcText = dialogOptions.substring(dialogState[0], dialogState[0] + 2);
			dialogState[0] += 2;
			int npc = Integer.parseInt(npcText);
			String talkText = dialogOptions.substring(dialogState[0], dialogState[0] + 3);
			dialogState[0] += 3;
			addExtraTalk(npc, Integer.parseInt(talkText));
			optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
			return;
		}
		if (command.equals("E")) {
			++dialogState[0];
			optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
			game.player.completeTask();
			return;
		}
		// optionsPending is set before runEvent, so whatever the event changes is not followed by
		// another end check.
		if (command.equals("C")) {
			++dialogState[0];
			String eventText = dialogOptions.substring(dialogState[0], dialogState[0] + 2);
			dialogState[0] += 2;
			optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
			runEvent(Integer.parseInt(eventText));
			return;
		}
		// O sets one event flag through runScriptCommand case 2: two-digit index and one-digit
		// value.
		if (command.equals("O")) {
			runScriptCommand(2, dialogOptions.substring(dialogState[0] + 1, dialogState[0] + 4));
			dialogState[0] += 4;
			optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
			return;
		}
		if (command.equals("D")) {
			++dialogState[0];
			String npcText = dialogOptions.substring(dialogState[0], dialogState[0] + 2);
			dialogState[0] += 2;
			int npc = Integer.parseInt(npcText);
			String talkText = dialogOptions.substring(dialogState[0], dialogState[0] + 3);
			dialogState[0] += 3;
			removeExtraTalk(npc, Integer.parseInt(talkText));
			optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
			return;
		}
		// B returns the row to the spawn for the current phase, unpins it, then reapplies the
		// phase schedule.
		if (command.equals("B")) {
			++dialogState[0];
			int npc = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 2));
			dialogState[0] += 2;
			resetNpc(npc);
			applyHourSchedule(game.hour);
			optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
			return;
		}
		if (command.equals("S")) {
			++dialogState[0];
			pendingScreenNpc = -1;
			optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
			return;
		}
		// F is followed by one letter choosing a reward or cost, with its own fixed-width fields.
		if (command.equals("F")) {
			++dialogState[0];
			String kind = dialogOptions.substring(dialogState[0], dialogState[0] + 1);
			++dialogState[0];
			if (kind.equals("m")) {
				int gold = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 6));
				game.coins[0] += gold;
				dialogState[0] += 6;
				optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
				game.showNotice("获得" + gold + "金币", 0);
				return;
			}
			if (kind.equals("k")) {
				// Skill grant: if the skill is already at least the given level it rises by one up
				// to 4, otherwise it is set to the level; level 2 with current 3 gives 4, with
				// current 1 gives 2.
				int skill = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 2));
				dialogState[0] += 2;
				int level = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 1));
				++dialogState[0];
				optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
				if (game.player.skillLevels[skill] >= level) {
					if (game.player.skillLevels[skill] < 4) {
						++game.player.skillLevels[skill];
						return;
					}
					game.player.skillLevels[skill] = 4;
					return;
				}
				game.player.skillLevels[skill] = (byte) level;
				return;
			}
			if (kind.equals("s")) {
				int slot;
				// When no seed slot is free, the 7 argument characters (item, quality, talk) are
				// skipped and a notice is shown instead.
				if ((slot = game.player.findEmptySeedSlot()) < 0) {
					dialogState[0] += 7;
					game.showNotice("种子数量已满.", 1);
					optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
					return;
				}

				int item = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 2));
				dialogState[0] += 2;
				int quality = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 2));
				dialogState[0] += 2;
				game.seeds[slot][0] = (byte) item;
				game.seeds[slot][1] = (byte) quality;
				int talk = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 3));
				dialogState[0] += 3;
				optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
				game.showDialog(0, talk, "");
				return;
			}
			// b works like s but fills an inventory slot found by findFreeSlot(0).
			if (kind.equals("b")) {
				int slot;
				if ((slot = game.player.findFreeSlot(0)) < 0) {
					dialogState[0] += 7;
					game.showNotice("种子数量已满.", 1);
					optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
					return;
				}

				int item = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 2));
				dialogState[0] += 2;
				int quality = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 2));
				dialogState[0] += 2;
				game.inventory[slot][0] = (byte) item;
				game.inventory[slot][1] = (byte) quality;
				int talk = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 3));
				dialogState[0] += 3;
				optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
				game.showDialog(0, talk, "");
				return;
			}
			if (kind.equals("d")) {
				int item = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 2));
				dialogState[0] += 2;
				int amount = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 2));
				dialogState[0] += 2;
				optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
				game.player.removeItems(item, amount);
				return;
			}
			// q stores the item id in gameMap.itemId and, for a value of 0 or more, loads the item
			// and shows its name in a notice.
			if (kind.equals("q")) {
				String itemText = dialogOptions.substring(dialogState[0], dialogState[0] + 2);
				game.gameMap.itemId = Integer.parseInt(itemText);
				dialogState[0] += 2;
				optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
				if (game.gameMap.itemId >= 0) {
					game.gameMap.loadItem(game.gameMap.itemId);
					game.showNotice("获得" + game.gameMap.itemName, 0);
					return;
				}
			} else if (kind.equals("p")) {
				// At 15 pets the 5 argument characters are skipped; otherwise addUnit adds the
				// pet, unitCount is raised here, and a follow-up talk is shown.
				if (game.petManager.unitCount >= 15) {
					dialogState[0] += 5;
					game.showNotice("宠物数量已满.", 1);
					optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
					return;
				}

				int pet = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 2));
				dialogState[0] += 2;
				int talk = Integer.parseInt(dialogOptions.substring(dialogState[0], dialogState[0] + 3));
				dialogState[0] += 3;
				game.petManager.addUnit(pet);
				++game.petManager.unitCount;
				optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
				game.showDialog(0, talk, "");
				return;
			}
		} else if (command.equals("I")) {
			++dialogState[0];
			String npcText = dialogOptions.substring(dialogState[0], dialogState[0] + 2);
			dialogState[0] += 2;
			int npc = Integer.parseInt(npcText);
			String iconText = dialogOptions.substring(dialogState[0], dialogState[0] + 2);
			dialogState[0] += 2;
			int icon = Integer.parseInt(iconText);
			String durationText = dialogOptions.substring(dialogState[0], dialogState[0] + 2);
			dialogState[0] += 2;
			setNpcIcon(npc, icon, Integer.parseInt(durationText));
			optionsPending = checkScriptEnd(dialogState[0], dialogOptions);
		}
	}

	/**
	 * Picks the spawn that matches the current phase and unpins the NPC.
	 */
	public void resetNpc(int npc) {
		// Same window test as loadNpc with its clauses swapped: inside the window the first spawn
		// (columns 10..12) is used, outside it the second (16..18). Equal bounds, such as 24 and
		// 24, always give the second spawn.
		if (npcData[npc][13] > npcData[npc][14] && (game.hour > npcData[npc][13] || game.hour < npcData[npc][14])
				|| npcData[npc][13] < npcData[npc][14] && game.hour > npcData[npc][13] && game.hour < npcData[npc][14]) {
			placeNpc(npc, npcData[npc][10], npcData[npc][11], npcData[npc][12]);
		} else {
			placeNpc(npc, npcData[npc][16], npcData[npc][17], npcData[npc][18]);
		}

		npcData[npc][19] = 0;
	}

	/**
	 * Shared by talk and animation scripts: command 0 shows a talk from a two-digit speaker and
	 * three-digit index, command 1 moves the hero or a row, command 2 sets an event flag.
	 */
	public void runScriptCommand(int command, String args) {
		switch (command) {
		case 0: {
			int npc = Integer.parseInt(args.substring(0, 2));
			int index = Integer.parseInt(args.substring(2, 5));
			game.showDialog(npc, index, "");
			return;
		}
		case 1: {
			int npc = Integer.parseInt(args.substring(0, 2));
			int mapId = Integer.parseInt(args.substring(2, 4));
			int y = Integer.parseInt(args.substring(4, 6));
			int x = Integer.parseInt(args.substring(6, 8));
			// -1 moves the hero instead of an NPC
			if (npc == -1) {
				// Moves the hero: sets the tile, facing from the ninth character, centers the
				// view, loads the map and records it as the hero's map; a selected pet is synced
				// to the hero and its movement offsets cleared.
				game.player.tileRow = y;
				game.player.tileCol = x;
				String facingText = args.substring(8, 9);
				game.player.facing = Integer.parseInt(facingText);
				game.centerView(y, x);
				game.gameMap.loadMap(mapId);
				game.player.mapId = game.currentMap;
				if (game.petManager.selected >= 0) {
					game.petManager.syncPosition();
					game.petManager.mode = 0;
					game.petManager.pixelOffset[1] = 0;
					game.petManager.pixelOffset[0] = 0;
					return;
				}
				break;
			}
			// The third and fourth fields go into columns 1 and 2, and the ninth character becomes
			// the pin flag, so 1 keeps the row out of applyHourSchedule.
			placeNpc(npc, mapId, y, x);
			String pinText = args.substring(8, 9);
			npcData[npc][19] = (byte) Integer.parseInt(pinText);
			return;
		}
		case 2: {
			int event = Integer.parseInt(args.substring(0, 2));
			String valueText = args.substring(2, 3);
			game.eventFlags[event] = (byte) Integer.parseInt(valueText);
			if (event == 1) {
				game.topBarDirty = true;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs one animation command at scriptPos. Most commands advance the cursor and call
	 * advanceScript, which returns the game to state 5 once the script is done. T, D and X skip
	 * that call: T opens a talk in state 5, D shows a message in state 8 and X closes the screen,
	 * leaving scriptPos after the command.
	 */
	public void runScript() {
		String command;
		if ((command = animationScript.substring(scriptPos, scriptPos + 1)).equals("O")) {
			runScriptCommand(2, animationScript.substring(scriptPos + 1, scriptPos + 4));
			scriptPos += 4;
			advanceScript();
			return;
		}
		if (command.equals("X")) {
			++scriptPos;
			game.closeScreen();
			return;
		}
		// K acts: in state 10 it queues pendingAction 8, otherwise the hero interacts.
		if (command.equals("K")) {
			if (game.state == 10) {
				game.pendingAction = 8;
			} else {
				game.player.interact();
			}

			++scriptPos;
			advanceScript();
			return;
		}
		// W takes two digits; updateScript counts waitFrames down before running the next command.
		if (command.equals("W")) {
			++scriptPos;
			waitFrames = Integer.parseInt(animationScript.substring(scriptPos, scriptPos + 2));
			scriptPos += 2;
			advanceScript();
			return;
		}
		// T sets state 5 before requesting the talk and moves scriptPos past its six characters
		// afterwards.
		if (command.equals("T")) {
			game.state = 5;
			runScriptCommand(0, animationScript.substring(scriptPos + 1, scriptPos + 6));
			scriptPos += 6;
			return;
		}
		// M takes one direction digit and steps the hero; in state 10 only direction 2 is handled,
		// as pendingAction 5.
		if (command.equals("M")) {
			++scriptPos;
			String directionText = animationScript.substring(scriptPos, scriptPos + 1);
			if (game.state == 10) {
				switch (Integer.parseInt(directionText)) {
				case 2:
					game.pendingAction = 5;
					break;
				default:
					break;
				}
			} else {
				game.player.moveDirection(Integer.parseInt(directionText));
			}

			++scriptPos;
			advanceScript();
			return;
		}
		// L is the nine-character move of runScriptCommand case 1.
		if (command.equals("L")) {
			runScriptCommand(1, animationScript.substring(scriptPos + 1, scriptPos + 10));
			scriptPos += 10;
			advanceScript();
			return;
		}
		// F reads two digits into transition[0] and [1]. Values 0 and 1 while curtainTick is
		// positive end the curtain at once; 9 in the first digit clears the transition and sets
		// curtainTick to 0; transition[2] restarts at 0 either way.
		if (command.equals("F")) {
			++scriptPos;

			for (int k = 0; k < 2; ++k) {
				String valueText = animationScript.substring(scriptPos, scriptPos + 1);
				game.transition[k] = (byte) Integer.parseInt(valueText);
				++scriptPos;
			}

			if (game.transition[0] == 0 && game.transition[1] == 1 && game.curtainTick > 0) {
				game.curtainTick = -1;
				game.redrawRequested = true;
				game.topBarDirty = true;
				game.transition[0] = -1;
				game.transition[3] = 0;
			}

			if (game.transition[0] == 9) {
				game.transition[0] = -1;
				game.transition[3] = 0;
				game.curtainTick = 0;
			}

			game.transition[2] = 0;
			advanceScript();
			return;
		}
		// D reads a two-digit length and that many characters as the message, so "D05" plus five
		// characters, then switches to state 8.
		if (command.equals("D")) {
			++scriptPos;
			int length = Integer.parseInt(animationScript.substring(scriptPos, scriptPos + 2));
			scriptPos += 2;
			game.message = animationScript.substring(scriptPos, scriptPos + length);
			scriptPos += length;
			game.state = 8;
			game.introTick = 0;
			return;
		}
		// P reads map, y and x as two digits each and calls advanceScript before the map change; a
		// different map is loaded, while on the same map only the view is centered.
		if (command.equals("P")) {
			++scriptPos;
			int mapId = Integer.parseInt(animationScript.substring(scriptPos, scriptPos + 2));
			scriptPos += 2;
			int y = Integer.parseInt(animationScript.substring(scriptPos, scriptPos + 2));
			scriptPos += 2;
			int x = Integer.parseInt(animationScript.substring(scriptPos, scriptPos + 2));
			scriptPos += 2;
			advanceScript();
			// A map of -1 returns the hero to the position saved in player.mapId/y/x.
			if (mapId == -1) {
				mapId = game.player.mapId;
				y = game.player.tileRow;
				x = game.player.tileCol;
			}

			game.centerView(y, x);
			if (mapId != game.currentMap) {
				game.gameMap.loadMap(mapId);
				return;
			}
		} else {
			// U takes a mode digit and a two-digit sound; mode 0 passes true to play, any other
			// mode false.
			if (command.equals("U")) {
				++scriptPos;
				int mode = Integer.parseInt(animationScript.substring(scriptPos, scriptPos + 1));
				++scriptPos;
				int sound = Integer.parseInt(animationScript.substring(scriptPos, scriptPos + 2));
				if (mode == 0) {
					game.soundPlayer.play(sound, true);
				} else {
					game.soundPlayer.play(sound, false);
				}

				scriptPos += 2;
				advanceScript();
				return;
			}
			// S takes a target digit and a two-digit value; only target 1, player.state, is
			// handled.
			if (command.equals("S")) {
				++scriptPos;
				int target = Integer.parseInt(animationScript.substring(scriptPos, scriptPos + 1));
				++scriptPos;
				String valueText = animationScript.substring(scriptPos, scriptPos + 2);
				switch (target) {
				case 1:
					game.player.state = (byte) Integer.parseInt(valueText);
					break;
				default:
					break;
				}

				scriptPos += 2;
				advanceScript();
				return;
			}
			// This B always uses the second spawn through resetNpcPosition, unlike the talk
			// command B, which picks the spawn by phase.
			if (command.equals("B")) {
				++scriptPos;
				int npc = Integer.parseInt(animationScript.substring(scriptPos, scriptPos + 2));
				scriptPos += 2;
				resetNpcPosition(npc);
				applyHourSchedule(game.hour);
				advanceScript();
				return;
			}
			// C sets hour and minute from two digits each and updates lastHour with them.
			if (command.equals("C")) {
				++scriptPos;
				String hourText = animationScript.substring(scriptPos, scriptPos + 2);
				game.hour = Integer.parseInt(hourText);
				scriptPos += 2;
				String minuteText = animationScript.substring(scriptPos, scriptPos + 2);
				game.minute = Integer.parseInt(minuteText);
				scriptPos += 2;
				game.topBarDirty = true;
				game.lastHour = game.hour;
				advanceScript();
				return;
			}
			// A runs a runEvent case after advanceScript, so a state set by the event is not
			// replaced by advanceScript's state 5.
			if (command.equals("A")) {
				++scriptPos;
				String eventText = animationScript.substring(scriptPos, scriptPos + 2);
				scriptPos += 2;
				advanceScript();
				runEvent(Integer.parseInt(eventText));
				return;
			}
			if (command.equals("I")) {
				++scriptPos;
				String slotText = animationScript.substring(scriptPos, scriptPos + 2);
				scriptPos += 2;
				int slot = Integer.parseInt(slotText);
				String iconText = animationScript.substring(scriptPos, scriptPos + 2);
				scriptPos += 2;
				game.player.setIcon(slot, Integer.parseInt(iconText));
				advanceScript();
				return;
			}
			if (command.equals("i")) {
				++scriptPos;
				String npcText = animationScript.substring(scriptPos, scriptPos + 2);
				scriptPos += 2;
				int npc = Integer.parseInt(npcText);
				String iconText = animationScript.substring(scriptPos, scriptPos + 2);
				scriptPos += 2;
				int icon = Integer.parseInt(iconText);
				String durationText = animationScript.substring(scriptPos, scriptPos + 2);
				scriptPos += 2;
				setNpcIcon(npc, icon, Integer.parseInt(durationText));
				advanceScript();
				return;
			}
			if (command.equals("Q")) {
				++scriptPos;
				advanceScript();
				game.player.readLetter();
			}
		}
	}

	/**
	 * Always uses the second spawn (columns 16..18) and unpins, ignoring the phase window.
	 */
	public void resetNpcPosition(int npc) {
		placeNpc(npc, npcData[npc][16], npcData[npc][17], npcData[npc][18]);
		npcData[npc][19] = 0;
	}

	/**
	 * When the script is done, state 10 sets tutorialLesson to 1 and any other state returns to 5;
	 * checkScriptEnd may also start quest checks or animation 128 on map 60.
	 */
	public void advanceScript() {
		if (checkScriptEnd(scriptPos, animationScript) == 0) {
			if (game.state == 10) {
				game.tutorialLesson = 1;
				return;
			}
			game.state = 5;
		}
	}

	/**
	 * Per-frame driver: runs at most one command per call once waitFrames is 0, so W delays the
	 * next command by its frame count.
	 */
	public void updateScript() {
		if (waitFrames <= 0) {
			if (animationScript != null) {
				runScript();
			}
		} else {
			--waitFrames;
		}
	}

	/**
	 * Places the row on map 50 two tiles from the hero: facing 0 and 1 change tileCol by -2 and
	 * +2, facing 2 and 3 change tileRow by +2 and -2. The pin is set even when facing is outside
	 * 0..3 and no move happened.
	 */
	public void moveNpcTowardHero(int npc) {
		if (game.player.facing == 0) {
			placeNpc(npc, 50, game.player.tileRow, game.player.tileCol - 2);
		} else if (game.player.facing == 1) {
			placeNpc(npc, 50, game.player.tileRow, game.player.tileCol + 2);
		} else if (game.player.facing == 2) {
			placeNpc(npc, 50, game.player.tileRow + 2, game.player.tileCol);
		} else if (game.player.facing == 3) {
			placeNpc(npc, 50, game.player.tileRow - 2, game.player.tileCol);
		}

		npcData[npc][19] = 1;
	}

	/**
	 * Animation.dat holds a leading int, then one 8-byte entry per animation with its offset and
	 * length; animation 3 reads its offset at byte 28 and length at 32. If reading fails the
	 * earlier script stays, but scriptPos still restarts and state 7 is still set.
	 */
	public void loadAnimation(int animation) {
		game.pendingDialog = -1;
		waitFrames = 0;

		try {
			InputStream input = GameCanvas.getResource(this.getClass(), "/Data/Animation.dat");
			byte[] all = new byte[input.available()];
			input.read(all, 0, all.length);
			input.close();
			game.readIntLE(all, 0);
			int offset = game.readIntLE(all, 4 + (animation << 3));
			int length = game.readIntLE(all, 8 + (animation << 3));
			byte[] data = new byte[length];
			System.arraycopy(all, offset, data, 0, length);
			animationScript = game.decoder.decode(data);
		} catch (Exception e) {
		}

		scriptPos = 0;
		game.state = 7;
	}

	/**
	 * Fills the first empty one of 4 extra talk slots. If the talk is already present it stops
	 * there, so duplicates are never added. When all slots are full nothing is added.
	 */
	public void addExtraTalk(int npc, int talk) {
		for (int k = 0; k < 4; ++k) {
			if (npcData[npc][6 + k] == -1 || npcData[npc][6 + k] == talk) {
				npcData[npc][6 + k] = (byte) talk;
				// Setting k to 5 stops the scan after the first usable slot.
				k = 5;
			}
		}
	}

	/**
	 * Clears every slot holding the talk, duplicates included.
	 */
	public void removeExtraTalk(int npc, int talk) {
		for (int k = 0; k < 4; ++k) {
			if (npcData[npc][6 + k] == talk) {
				npcData[npc][6 + k] = -1;
			}
		}
	}

	/**
	 * Event table shared by both script kinds. Many cases test the hero's items or coins, show one
	 * talk on success, often after taking the items, and another on failure; cases that only break
	 * show nothing on failure. Others stage scenes by placing and pinning NPCs, set up or settle
	 * mini-games held in player.rewards, or edit map cells and redraw them.
	 */
	public void runEvent(int event) {
		switch (event) {
		case 0:
			if (game.player.findItem(6, 0, true) >= 0) {
				game.showDialog(6, 9, "");
				return;
			}
			game.showDialog(6, 31, "");
			return;
		case 1:
			// Counts before removing, so a shortfall takes nothing; 7 of item 5 are needed.
			if (game.player.countItems(5) >= 7) {
				game.player.removeItems(5, 7);
				game.showDialog(3, 14, "");
				return;
			}
			game.showDialog(3, 13, "");
			return;
		case 2:
			// Moves rows 15 and 16 to their second spawns only in phases 0 and 1.
			if (game.hour < 2) {
				placeNpc(15, npcData[15][16], npcData[15][17], npcData[15][18]);
				placeNpc(16, npcData[16][16], npcData[16][17], npcData[16][18]);
				return;
			}
			break;
		case 3:
			game.player.addVitals(-3000, -3000, 3);
			return;
		case 4:
			// Takes 5000 coins only when the hero has at least that many.
			if (game.coins[0] >= 5000) {
				game.showDialog(11, 19, "");
				game.coins[0] -= 5000;
				return;
			}
			game.showDialog(11, 20, "");
			return;
		case 5:
			if (game.player.findItem(12, 0, true) >= 0) {
				game.showDialog(14, 6, "");
				return;
			}
			game.showDialog(14, 7, "");
			return;
		case 6:
			if (game.player.findItem(12, 0, true) >= 0) {
				game.showDialog(14, 9, "");
				return;
			}
			game.showDialog(14, 7, "");
			return;
		case 7:
			if (game.player.findItem(6, 0, true) >= 0) {
				game.showDialog(0, 84, "");
				return;
			}
			break;
		case 8:
			if (game.player.findItem(61, 0, true) >= 0) {
				game.showDialog(0, 85, "");
				return;
			}
			break;
		case 9:
			// All four items must be present before any is removed.
			if (game.player.findItem(61, 0, false) >= 0 && game.player.findItem(62, 0, false) >= 0 && game.player.findItem(11, 0, false) >= 0 && game.player.findItem(14, 0, false) >= 0) {
				game.player.removeItems(61, 1);
				game.player.removeItems(62, 1);
				game.player.removeItems(11, 1);
				game.player.removeItems(14, 1);
				game.showDialog(7, 16, "");
				return;
			}
			game.showDialog(7, 15, "");
			return;
		case 10:
			if (game.coins[0] >= 10000) {
				game.coins[0] -= 10000;
				game.showDialog(6, 24, "");
				return;
			}
			game.showDialog(6, 23, "");
			return;
		case 11:
			if (game.player.findItem(63, 0, true) >= 0) {
				game.showDialog(0, 98, "");
				return;
			}
			break;
		case 12:
			if (game.player.findItem(2, 0, false) >= 0 && game.player.findItem(16, 0, false) >= 0) {
				game.player.removeItems(2, 1);
				game.player.removeItems(16, 1);
				game.showDialog(7, 29, "");
				return;
			}
			game.showDialog(7, 30, "");
			return;
		case 13:
			game.player.addVitals(-5000, 0, 3);
			return;
		case 14:
			// Counts calls in eventFlags[8]; the eighth and later calls show talk 122. Event 48
			// shares the counter with a threshold of 11, and event 36 resets it.
			++game.eventFlags[8];
			if (game.eventFlags[8] >= 8) {
				game.showDialog(0, 122, "");
				return;
			}
			break;
		case 15: {
			game.eventFlags[1] = 0;
			game.eventFlags[0] = 0;
			game.hour = 6;
			game.minute = 0;
			game.modes[2] = 2;
			game.player.facing = 3;
			game.topBarDirty = true;
			// hour was just set to 6, so this test holds and loads image set 6 / 6 = 1.
			if (game.hour % 6 == 0) {
				game.images.loadUpImage(game.hour / 6);
				game.bannerState[0] = 0;
				game.lastHour = game.hour;
				return;
			}
			break;
		}
		case 16: {
			// Sets column 9, the fourth extra talk slot, to 0 for row 55 and the seven rows cached
			// here, which together are all eight candidateIds.
			byte[] row2 = npcData[2];
			byte[] row8 = npcData[8];
			byte[] row11 = npcData[11];
			byte[] row23 = npcData[23];
			byte[] row33 = npcData[33];
			byte[] row44 = npcData[44];
			byte[] row47 = npcData[47];
			npcData[55][9] = 0;
			row47[9] = 0;
			row44[9] = 0;
			row33[9] = 0;
			row23[9] = 0;
			row11[9] = 0;
			row8[9] = 0;
			row2[9] = 0;
			game.player.advanceRequests();
			game.showDialog(0, 728, "");
			return;
		}
		case 17:
			if (game.coins[0] >= 1000000) {
				game.showDialog(7, 39, "");
			} else if (game.coins[0] >= 100000) {
				game.showDialog(7, 40, "");
			} else if (game.coins[0] >= 10) {
				game.showDialog(7, 41, "");
			} else {
				game.showDialog(7, 38, "");
			}

			// Takes a tenth of the coins by integer division, so 12345 coins lose 1234; below 10
			// coins nothing is taken.
			if (game.coins[0] >= 10) {
				int paid = game.coins[0] / 10;
				game.showNotice("维森特拿走了" + paid + "金币.", 1);
				game.coins[0] -= paid;
				return;
			}
			break;
		case 18: {
			game.player.vitals[1] = 5000;
			game.player.vitals[0] = 5000;
			game.hour = 6;
			game.minute = 0;
			game.lastHour = game.hour;
			game.player.animFrame[1] = 0;
			game.player.animFrame[0] = 0;
			// Gathers six NPCs on map 1 and pins each so the phase schedule does not move them
			// away.
			placeNpc(11, 1, 14, 13);
			placeNpc(4, 1, 16, 11);
			placeNpc(2, 1, 13, 11);
			placeNpc(3, 1, 15, 13);
			placeNpc(9, 1, 15, 11);
			placeNpc(7, 1, 12, 12);
			npcData[11][19] = 1;
			npcData[4][19] = 1;
			npcData[2][19] = 1;
			npcData[3][19] = 1;
			npcData[9][19] = 1;
			npcData[7][19] = 1;
			return;
		}
		case 19: {
			game.player.animFrame[1] = 0;
			game.player.animFrame[0] = 0;
			game.player.state = 12;
			placeNpc(20, 52, 14, 3);
			placeNpc(19, 52, 16, 3);
			game.eventFlags[12] = 3;
			return;
		}
		case 20:
			if (game.player.findItem(20, 0, true) >= 0) {
				game.showDialog(0, 190, "");
				return;
			}
			break;
		case 21:
			if (game.player.countItems(24) >= 5) {
				game.player.removeItems(24, 5);
				game.showDialog(0, 200, "");
				return;
			}
			break;
		case 22:
			if (game.player.findItem(23, 0, true) >= 0) {
				game.showDialog(0, 205, "");
				return;
			}
			break;
		case 23:
			if (game.player.findItem(23, 0, true) >= 0) {
				game.showDialog(0, 207, "");
				return;
			}
			break;
		case 24:
			if (game.player.countItems(22) >= 3) {
				game.player.removeItems(22, 3);
				game.showDialog(0, 215, "");
				return;
			}
			break;
		case 25:
			if (game.player.countItems(67) >= 3) {
				game.player.removeItems(67, 3);
				game.showDialog(0, 217, "");
				return;
			}
			break;
		case 26:
			game.player.addVitals(-5000, -1000, 0);
			return;
		case 27:
			if (game.player.countItems(6) >= 10) {
				game.player.removeItems(6, 10);
				game.showDialog(0, 264, "");
				return;
			}
			break;
		case 28:
			if (game.player.countItems(64) >= 3 && game.player.countItems(28) >= 2) {
				game.player.removeItems(64, 3);
				game.player.removeItems(28, 2);
				game.showDialog(0, 270, "");
				return;
			}
			break;
		case 29:
			if (game.player.countItems(32) >= 5) {
				game.player.removeItems(32, 5);
				game.showDialog(0, 284, "");
				game.eventFlags[17] = 1;
				return;
			}
			break;
		case 30:
			if (game.gameMap.itemId == 11) {
				game.showDialog(0, 286, "");
				return;
			}
			break;
		case 31:
			if (game.player.countItems(65) >= 20) {
				game.player.removeItems(65, 20);
				game.showDialog(0, 297, "");
				return;
			}
			break;
		case 32: {
			game.player.loadActionFrames(0);
			game.player.currentTask[2] = 0;
			game.player.currentTask[1] = 0;
			if (game.player.tileRow == 7 && game.player.tileCol == 4) {
				loadAnimation(41);
				return;
			}

			if (game.player.tileRow == 8 && game.player.tileCol == 3) {
				loadAnimation(42);
				return;
			}

			game.player.state = 13;
			return;
		}
		case 33:
			if (game.modes[4] >= 5) {
				game.modes[4] -= 5;
				game.showDialog(0, 316, "");
				return;
			}
			break;
		case 34:
			// Clears the top layer of a 3 by 3 block of cells and sets their tiles again before
			// playing animation 44.
			for (int row = 9; row <= 11; ++row) {
				for (int col = 15; col <= 17; ++col) {
					game.cellLayers[row][col][0] = -1;
					game.player.setTile(row, col, game.cellIds[row][col]);
				}
			}

			game.player.mapId = 1;
			loadAnimation(44);
			return;
		case 35:
			// Events 35 and 36 move the same eleven rows from one set of extra talks to the next;
			// event 49 removes a later set and writes the following talk into column 5.
			addExtraTalk(30, 8);
			addExtraTalk(31, 17);
			addExtraTalk(23, 18);
			addExtraTalk(21, 43);
			addExtraTalk(27, 11);
			addExtraTalk(25, 15);
			addExtraTalk(26, 3);
			addExtraTalk(34, 4);
			addExtraTalk(33, 18);
			addExtraTalk(24, 20);
			addExtraTalk(29, 13);
			return;
		case 36:
			removeExtraTalk(30, 8);
			removeExtraTalk(31, 17);
			removeExtraTalk(23, 18);
			removeExtraTalk(21, 43);
			removeExtraTalk(27, 11);
			removeExtraTalk(25, 15);
			removeExtraTalk(26, 3);
			removeExtraTalk(34, 4);
			removeExtraTalk(33, 18);
			removeExtraTalk(24, 20);
			removeExtraTalk(29, 13);
			addExtraTalk(30, 9);
			addExtraTalk(31, 18);
			addExtraTalk(23, 19);
			addExtraTalk(21, 44);
			addExtraTalk(27, 12);
			addExtraTalk(25, 16);
			addExtraTalk(26, 4);
			addExtraTalk(34, 5);
			addExtraTalk(33, 19);
			addExtraTalk(24, 21);
			addExtraTalk(29, 14);
			game.eventFlags[8] = 0;
			return;
		case 37:
			if (game.player.findItem(19, 0, true) >= 0) {
				game.showDialog(31, 10, "");
				return;
			}
			break;
		case 38:
			if (game.player.findItem(21, 0, true) >= 0) {
				game.showDialog(32, 19, "");
				return;
			}
			break;
		case 39:
			if (game.player.findItem(11, 0, true) >= 0) {
				game.showDialog(24, 20, "");
				return;
			}
			break;
		case 40:
			if (game.player.findItem(20, 0, true) >= 0) {
				game.showDialog(22, 45, "");
				return;
			}
			break;
		case 41:
			if (game.player.findItem(31, 0, true) >= 0) {
				game.showDialog(28, 13, "");
				return;
			}
			break;
		case 42:
			if (game.player.findItem(12, 0, true) >= 0) {
				game.showDialog(26, 17, "");
				return;
			}
			break;
		case 43:
			if (game.player.findItem(10, 0, true) >= 0) {
				game.showDialog(27, 5, "");
				return;
			}
			break;
		case 44:
			if (game.player.findItem(33, 0, true) >= 0) {
				game.showDialog(35, 6, "");
				return;
			}
			break;
		case 45:
			if (game.player.findItem(32, 0, true) >= 0) {
				game.showDialog(34, 20, "");
				return;
			}
			break;
		case 46:
			if (game.player.findItem(12, 0, true) >= 0) {
				game.showDialog(25, 22, "");
				return;
			}
			break;
		case 47:
			if (game.player.findItem(23, 0, true) >= 0) {
				game.showDialog(30, 15, "");
				return;
			}
			break;
		case 48:
			++game.eventFlags[8];
			if (game.eventFlags[8] >= 11) {
				game.showDialog(0, 337, "");
				return;
			}
			break;
		case 49:
			removeExtraTalk(30, 11);
			npcData[30][5] = 12;
			removeExtraTalk(31, 20);
			npcData[31][5] = 21;
			removeExtraTalk(23, 21);
			npcData[23][5] = 22;
			removeExtraTalk(21, 46);
			npcData[21][5] = 47;
			removeExtraTalk(27, 14);
			npcData[27][5] = 15;
			removeExtraTalk(25, 18);
			npcData[25][5] = 19;
			removeExtraTalk(26, 6);
			npcData[26][5] = 7;
			removeExtraTalk(34, 7);
			npcData[34][5] = 8;
			removeExtraTalk(33, 21);
			npcData[33][5] = 22;
			removeExtraTalk(24, 23);
			npcData[24][5] = 24;
			removeExtraTalk(29, 16);
			npcData[29][5] = 17;
			return;
		case 50:
			// The combined rank is modes[1] + 4*modes[0]. Ranks up to 12 use talks 7..19,
			// higher ranks 11+rank. The fee in event 51 is 4000 + 1000*rank.
			if (game.modes[1] + (game.modes[0] << 2) <= 12) {
				// With modes[0] = 2 and modes[1] = 1 the rank is 9, giving talk 16 here and a fee
				// of 13000 in event 51; rank 13 would give talk 24.
				game.showDialog(19, 7 + game.modes[1] + (game.modes[0] << 2), "");
				return;
			}
			game.showDialog(19, 11 + game.modes[1] + (game.modes[0] << 2), "");
			return;
		case 51:
			if (game.coins[0] < 4000 + (game.modes[1] + (game.modes[0] << 2)) * 1000) {
				game.showDialog(0, 347, "");
				return;
			}
			game.coins[0] -= 4000 + (game.modes[1] + (game.modes[0] << 2)) * 1000;
			game.showDialog(0, 348, "");
			return;
		case 52:
			// Pins six NPCs on map 10, then picks the animation by the hero's tile; other tiles
			// play none.
			placeNpc(3, 10, 13, 1);
			npcData[3][19] = 1;
			placeNpc(12, 10, 12, 2);
			npcData[12][19] = 1;
			placeNpc(7, 10, 14, 2);
			npcData[7][19] = 1;
			placeNpc(13, 10, 15, 3);
			npcData[13][19] = 1;
			placeNpc(38, 10, 11, 3);
			npcData[38][19] = 1;
			placeNpc(5, 10, 15, 2);
			npcData[5][19] = 1;
			if (game.player.tileRow == 8 && game.player.tileCol == 17) {
				loadAnimation(51);
			} else if (game.player.tileRow == 7 && game.player.tileCol == 18) {
				loadAnimation(52);
			} else if (game.player.tileRow == 8 && game.player.tileCol == 19) {
				loadAnimation(53);
			}

			game.eventFlags[0] = 1;
			return;
		case 53:
			game.hour = 12;
			game.minute = 0;
			game.topBarDirty = true;
			game.player.tileRow = 9;
			game.player.tileCol = 7;
			game.player.facing = 1;
			game.centerView(9, 7);
			if (game.petManager.selected >= 0) {
				game.petManager.tileRow = 9;
				game.petManager.tileCol = 6;
				game.petManager.facing = 1;
			}

			placeNpc(12, 10, 6, 7);
			placeNpc(13, 10, 12, 7);
			placeNpc(3, 10, 10, 3);
			placeNpc(7, 10, 6, 4);
			placeNpc(38, 10, 14, 4);
			placeNpc(5, 10, 6, 3);
			// This mini-game needs only 5 counters. The two opponents start with 300..650, since
			// randomInt(n) returns 0..n.
			game.player.rewards = new int[5];
			game.player.rewards[3] = 300 + game.randomInt(350);
			game.player.rewards[4] = 300 + game.randomInt(350);
			game.drawMap();
			return;
		case 54: {
			int best;
			// Picks the highest score, with a tie between 0 and 1 going to 1 and a tie with score
			// 2 keeping the earlier one; scores 10, 10, 5 give 1, which also adds one to coins[2].
			if (game.player.rewards[0] > game.player.rewards[1]) {
				best = 0;
			} else {
				best = 1;
			}

			if (game.player.rewards[best] < game.player.rewards[2]) {
				best = 2;
			}

			if (best == 1) {
				++game.coins[2];
			}

			game.showDialog(4, 58 + best, "");
			game.eventFlags[1] = 0;
			game.eventFlags[0] = 0;
			return;
		}
		case 55:
			// Crowd talk checks the race, then the catch game, then eventFlags[46] == 2, in that
			// order.
			if (game.eventFlags[26] > 0) {
				game.showDialog(99, 13, "村民们");
				return;
			}
			if (game.eventFlags[28] > 0) {
				game.showDialog(99, 17, "村民们");
				return;
			}
			if (game.eventFlags[46] == 2) {
				game.showDialog(99, 18 + game.petManager.nextIndex, "嘉宾们");
				return;
			}
			game.showDialog(99, 0, "村民们");
			return;
		case 56:
			if (game.player.rewards[1] >= game.player.rewards[0] && game.player.rewards[1] >= game.player.rewards[2]) {
				game.showDialog(0, 358, "");
				return;
			}
			game.showDialog(0, 359, "");
			return;
		case 57:
			game.eventFlags[16] = 3;
			// Redraws cell 7,11 on worldGraphics after the flag change, then sets morning, updates
			// darkness and redraws the map.
			game.drawCell(game.worldGraphics, 7, 11, 7 * game.tileSize - game.scrollX, 11 * game.tileSize - game.scrollY);
			game.hour = 6;
			game.minute = 0;
			game.updateDarkness(game.hour, false);
			game.drawMap();
			return;
		case 58:
			game.showDialog(98, 51, "信");
			game.drawCell(game.worldGraphics, 7, 11, 7 * game.tileSize - game.scrollX, 11 * game.tileSize - game.scrollY);
			placeNpc(3, 62, 7, 7);
			npcData[3][19] = 1;
			return;
		case 59:
			// Clears the top layer of a block three rows by two columns at rows 16..18 and columns
			// 15..16, redrawing each cell.
			for (int row = 0; row < 3; ++row) {
				for (int col = 0; col < 2; ++col) {
					game.cellLayers[16 + row][15 + col][0] = -1;
					game.drawCell(game.worldGraphics, 16 + row, 15 + col, (16 + row) * game.tileSize - game.scrollX, (15 + col) * game.tileSize - game.scrollY);
				}
			}

			game.showDialog(9, 25, "");
			return;
		case 60:
			game.cellIds[10][2] = 4;
			game.drawCell(game.worldGraphics, 10, 2, 10 * game.tileSize - game.scrollX, 2 * game.tileSize - game.scrollY);
			placeNpc(8, 2, 11, 3);
			game.showDialog(9, 30, "");
			return;
		case 61:
			game.cellIds[11][2] = 4;
			game.drawCell(game.worldGraphics, 11, 2, 11 * game.tileSize - game.scrollX, 2 * game.tileSize - game.scrollY);
			loadAnimation(62);
			return;
		case 62:
			if (game.player.findItem(17, 0, true) >= 0) {
				game.showDialog(0, 412, "");
				return;
			}
			break;
		case 63:
			if (game.player.findItem(73, 0, false) >= 0 && game.player.findItem(45, 0, false) >= 0) {
				game.player.removeItems(73, 1);
				game.player.removeItems(45, 1);
				game.showDialog(0, 442, "");
				return;
			}
			break;
		case 64:
			game.player.facing = 0;
			if (game.player.tileRow == 7) {
				runEvent(50);
				return;
			}

			loadAnimation(47);
			return;
		case 65:
			game.gameMap.applyMapEvents();
			return;
		case 66: {
			resetNpc(3);
			resetNpc(22);
			resetNpc(39);
			// Rewrites row 8's first spawn and sets both bounds to 24; equal bounds make resetNpc
			// use its second spawn.
			npcData[8][10] = 69;
			npcData[8][11] = 6;
			npcData[8][12] = 10;
			npcData[8][14] = 24;
			npcData[8][13] = 24;
			resetNpc(8);
			return;
		}
		case 67:
			if (game.player.countItems(63) >= 5) {
				game.player.removeItems(63, 5);
				game.showDialog(0, 477, "");
				return;
			}
			break;
		case 68:
			if (game.player.findItem(43, 0, true) >= 0) {
				game.showDialog(0, 493, "");
				return;
			}
			break;
		case 69:
			if (game.player.countItems(43) >= 10) {
				game.player.removeItems(43, 10);
				game.showDialog(0, 495, "");
				return;
			}
			break;
		case 70: {
			game.player.vitals[1] = 0;
			game.player.vitals[0] = 0;
			game.player.addVitals(0, 0, 0);
			game.eventFlags[24] = 99;
			game.pendingDialog = 508;
			placeNpc(53, -1, 0, 0);
			return;
		}
		case 71:
			if (game.player.countItems(24) >= 10) {
				game.player.removeItems(24, 10);
				game.showDialog(0, 522, "");
				return;
			}
			break;
		case 72:
			game.showDialog(98, 52, "国王的信");
			return;
		case 73:
			// The race needs counters rewards[0..10], the indices drawNpcs reads in stage 4.
			game.player.rewards = new int[11];
			game.eventFlags[26] = 2;
			placeNpc(22, 55, 15, 13);
			npcData[22][19] = 1;
			placeNpc(23, 55, 14, 14);
			npcData[23][19] = 1;
			placeNpc(29, 55, 16, 14);
			npcData[29][19] = 1;
			placeNpc(33, 55, 17, 13);
			npcData[33][19] = 1;
			placeNpc(21, 55, 17, 15);
			npcData[21][19] = 1;
			if (game.player.tileRow == 8 && game.player.tileCol == 3) {
				loadAnimation(92);
				return;
			}
			if (game.player.tileRow == 8 && game.player.tileCol == 1) {
				loadAnimation(94);
				return;
			}
			if (game.player.tileRow == 9 && game.player.tileCol == 2) {
				loadAnimation(93);
				return;
			}
			break;
		case 74:
			// Shows the result for the first score at 5000 or more, checked in order 0, 1, 2; k =
			// 3 ends the loop, and a win for score 1 adds one to coins[2].
			for (int k = 0; k < 3; ++k) {
				if (game.player.rewards[k] >= 5000) {
					if (k == 1) {
						++game.coins[2];
					}

					game.showDialog(23, 50 + k, "");
					k = 3;
				}
			}

			return;
		case 75: {
			resetNpc(22);
			resetNpc(23);
			resetNpc(29);
			resetNpc(21);
			resetNpc(33);
			game.eventFlags[1] = 0;
			game.eventFlags[0] = 0;
			game.eventFlags[26] = 1;
			// Releases the mini-game frames and redraws the cells under the score bars, two by two
			// per bar, so the overlay disappears.
			game.images.miniFrames = null;

			for (int k = 0; k < 3; ++k) {
				for (int i = 0; i < 4; ++i) {
					game.drawCell(game.worldGraphics, 12 + i % 2, 12 + (k << 1) + i / 2, (12 + i % 2) * game.tileSize - game.scrollX, (12 + (k << 1) + i / 2) * game.tileSize - game.scrollY);
				}
			}

			if (game.player.rewards[0] >= 5000) {
				game.showDialog(0, 566, "");
			} else {
				game.showDialog(0, 567, "");
			}

			game.player.rewards = null;
			return;
		}
		case 76:
			game.gameMap.applyMapEvents();
			game.showDialog(0, 568 + game.randomInt(2), "");
			return;
		case 77: {
			game.soundPlayer.play(9, true);
			game.player.state = 14;
			game.player.animFrame[1] = 0;
			game.player.animFrame[0] = 0;
			return;
		}
		case 78:
			game.cellIds[7][9] = 8;
			game.drawCell(game.worldGraphics, 7, 9, game.originX + game.tileSize * 7 - game.scrollX, game.originY + game.tileSize * 9 - game.scrollY);
			return;
		case 79:
			game.closeScreen();
			return;
		case 80: {
			// The catch game uses 15 counters; lanes 0..2 start at -1 so the first stage-4 frame
			// respawns them.
			game.player.rewards = new int[15];
			game.player.rewards[5] = -1;
			game.player.rewards[4] = -1;
			game.player.rewards[3] = -1;
			placeNpc(39, 56, 9, 2);
			npcData[39][19] = 1;
			placeNpc(41, 56, 8, 3);
			npcData[41][19] = 1;
			placeNpc(44, 56, 10, 3);
			npcData[44][19] = 1;
			placeNpc(45, 56, 7, 2);
			npcData[45][19] = 1;
			placeNpc(48, 56, 11, 2);
			npcData[48][19] = 1;
			placeNpc(50, 56, 12, 3);
			npcData[50][19] = 1;
			placeNpc(51, 56, 6, 1);
			npcData[51][19] = 1;
			if (game.player.tileRow == 8 && game.player.tileCol == 8) {
				loadAnimation(100);
				return;
			}
			if (game.player.tileRow == 9 && game.player.tileCol == 7) {
				loadAnimation(101);
				return;
			}
			break;
		}
		case 81:
			for (int k = 0; k < 3; ++k) {
				if (game.player.rewards[k] >= 50) {
					if (k == 1) {
						++game.coins[2];
					}

					game.showDialog(40, 40 + k, "");
					k = 3;
				}
			}

			return;
		case 82: {
			resetNpc(39);
			resetNpc(41);
			resetNpc(44);
			resetNpc(45);
			resetNpc(48);
			resetNpc(50);
			resetNpc(51);
			game.eventFlags[1] = 0;
			game.eventFlags[0] = 0;
			game.eventFlags[28] = 1;
			game.images.miniFrames = null;

			for (int k = 0; k < 3; ++k) {
				for (int i = 0; i < 2; ++i) {
					game.drawCell(game.worldGraphics, 8 + k * 3, 7 + i, (8 + k * 3) * game.tileSize - game.scrollX, (7 + i) * game.tileSize - game.scrollY);
				}
			}

			if (game.player.rewards[1] >= 50) {
				game.showDialog(0, 580, "");
			} else {
				game.showDialog(0, 579, "");
			}

			game.player.rewards = null;
			return;
		}
		case 83:
			for (int k = 0; k < 3; ++k) {
				game.crops[k][2] = 5;
			}

			game.npcManager.loadAnimation(19);
			return;
		case 84:
			// Clears the first three item and seed slots, marks and crops and resets tutorial
			// cells before showing talk 30 of speaker 14; event 86 repeats this reset with more
			// steps.
			for (int k = 0; k < 3; ++k) {
				game.inventory[k][0] = -1;
				game.seeds[k][0] = -1;
			}

			game.cellIds[9][6] = 2;
			game.player.removeMark(0, 0);
			game.player.removeCrop(0, 0);
			game.player.removeCrop(0, 0);
			game.player.removeCrop(0, 0);
			game.cropCount = 0;
			game.markCount = 0;
			game.cellIds[10][6] = 19;
			game.cellIds[11][6] = 2;
			game.showDialog(14, 30, "");
			game.modes[4] = 0;
			game.tutorialLesson = -1;
			return;
		case 85:
			game.images.miniFrames = null;
			game.tutorialLesson = -1;
			game.inventory[0][0] = -1;
			game.showDialog(14, 30, "");
			return;
		case 86: {
			resetNpc(13);
			game.eventFlags[1] = 0;
			game.eventFlags[0] = 0;
			game.petManager.livestock[0][1][0] = 0;
			game.petManager.livestock[0][0][0] = 0;

			for (int k = 0; k < 3; ++k) {
				game.inventory[k][0] = -1;
				game.seeds[k][0] = -1;
			}

			game.cellIds[9][6] = 2;
			game.player.removeMark(0, 0);
			game.player.removeCrop(0, 0);
			game.player.removeCrop(0, 0);
			game.player.removeCrop(0, 0);
			game.cropCount = 0;
			game.markCount = 0;
			game.cellIds[10][6] = 19;
			game.cellIds[11][6] = 2;
			game.images.miniFrames = null;
			game.inventory[0][0] = -1;
			game.tutorialLesson = -1;
			game.showDialog(0, 20, "");
			game.player.skillLevels[9] = 0;
			pendingTalk = null;
			game.drawMap();
			return;
		}
		case 87: {
			int plantCount = 0;

			// Scans 40 inventory slots plus 8 per level of skill 8, so level 2 scans 56, and
			// counts items with ids 0..57.
			for (int slot = 0; slot < 40 + (game.player.skillLevels[8] << 3); ++slot) {
				if (game.inventory[slot][0] >= 0 && game.inventory[slot][0] < 58) {
					++plantCount;
				}
			}

			if (plantCount > 0) {
				game.openMenuScreen(5);
				return;
			}
			game.showDialog(0, 584, "");
			return;
		}
		case 88:
			if (game.player.rewards[6] < 1000) {
				game.showDialog(53, 21, "");
				return;
			}
			game.showDialog(53, 24, "");
			return;
		case 89:
			if (game.player.rewards[7] < 1000) {
				game.showDialog(53, 26, "");
				return;
			}
			game.showDialog(53, 27, "");
			return;
		case 90:
			if (game.player.rewards[8] < 1000) {
				game.showDialog(53, 30, "");
				return;
			}
			game.showDialog(53, 31, "");
			return;
		case 91:
			// Needs a strict maximum: score 6 above both others gives talk 11, score 7 above both
			// gives talk 12 and a coin, and any tie at the top gives talk 13.
			if (game.player.rewards[6] > game.player.rewards[7] && game.player.rewards[6] > game.player.rewards[8]) {
				game.showDialog(59, 11, "");
				return;
			}
			if (game.player.rewards[7] > game.player.rewards[6] && game.player.rewards[7] > game.player.rewards[8]) {
				++game.coins[2];
				game.showDialog(59, 12, "");
				return;
			}
			game.showDialog(59, 13, "");
			return;
		case 92: {
			resetNpc(17);
			resetNpc(58);
			resetNpc(10);
			resetNpc(45);
			resetNpc(6);
			resetNpc(4);
			resetNpc(26);
			game.eventFlags[1] = 0;
			game.eventFlags[0] = 0;
			game.eventFlags[29] = 1;
			game.hour = 15;
			game.minute = 0;
			game.topBarDirty = true;
			return;
		}
		case 93: {
			game.petManager.livestock[0][1][0] = 2;
			game.petManager.livestock[0][0][0] = 2;
			game.petManager.livestock[0][1][1] = -1;
			game.petManager.livestock[0][0][1] = -1;
			--game.player.tileRow;
			--game.player.tileCol;
			game.centerView(game.player.tileRow, game.player.tileCol);
			game.drawMap();
			game.player.facing = 3;
			return;
		}
		case 94: {
			game.petManager.livestock[0][1][0] = 0;
			game.petManager.livestock[0][0][0] = 0;
			game.inventory[1][0] = -1;
			game.inventory[0][0] = -1;
			game.tutorialLesson = -1;
			game.showDialog(14, 30, "");
			return;
		}
		case 95:
			// With eventFlags[42] = 3 and eventFlags[43] = 2 the talk index is 1 + 27 + 2 = 30.
			game.showDialog(dialogState[7], 1 + candidateTalkOffsets[game.eventFlags[42]] + game.eventFlags[43], "");
			game.eventFlags[41] = 0;
			return;
		case 96:
			if (game.petManager.nextIndex == 1) {
				game.showDialog(8, 16, "");
			} else if (game.petManager.nextIndex == 2) {
				game.showDialog(8, 19, "");
			} else {
				game.showDialog(8, 18, "");
			}

			// petManager.nextIndex selects a guest among candidateIds and must be 0..7.
			npcData[candidateIds[game.petManager.nextIndex]][8] = 2;
			return;
		case 97: {
			// Moves the chosen candidate's two spawns to map 60 at 12,10 and sets both bounds to
			// 24, so any later reset leaves it there; the switch then changes talk selectors and
			// column 15 of related rows for that candidate.
			npcData[candidateIds[game.petManager.nextIndex]][16] = 60;
			npcData[candidateIds[game.petManager.nextIndex]][10] = 60;
			npcData[candidateIds[game.petManager.nextIndex]][17] = 12;
			npcData[candidateIds[game.petManager.nextIndex]][11] = 12;
			npcData[candidateIds[game.petManager.nextIndex]][18] = 10;
			npcData[candidateIds[game.petManager.nextIndex]][12] = 10;
			npcData[candidateIds[game.petManager.nextIndex]][14] = 24;
			npcData[candidateIds[game.petManager.nextIndex]][13] = 24;
			switch (game.petManager.nextIndex) {
			case 0:
				npcData[11][15] = npcData[2][15];
				npcData[11][5] = 50;
				npcData[2][5] = 76;
				npcData[2][15] = 0;
				break;
			case 1:
				npcData[8][5] = 95;
				break;
			case 2:
				npcData[11][5] = 56;
				break;
			case 3:
				npcData[30][15] = npcData[23][15];
				npcData[30][5] = 13;
				npcData[23][5] = 74;
				npcData[23][15] = 0;
				break;
			case 4:
				npcData[33][5] = 68;
				break;
			case 5:
				npcData[48][15] = npcData[44][15];
				npcData[48][5] = 10;
				npcData[44][5] = 62;
				npcData[44][15] = 0;
				break;
			case 6:
				npcData[47][5] = 56;
				break;
			case 7: {
				npcData[55][5] = 58;
				npcData[52][5] = 35;
				npcData[54][6] = -1;
				npcData[17][6] = -1;
				npcData[52][6] = -1;
				npcData[17][5] = 8;
				npcData[54][5] = 6;
				break;
			}
			default:
				break;
			}

			// Records the chosen index in eventFlags[42], which the guard marker and event 95
			// read, and sets eventFlags[46] to 3.
			game.eventFlags[42] = (byte) game.petManager.nextIndex;
			game.eventFlags[46] = 3;
			game.state = 12;
			game.animFrame = 0;
			game.images.chFrames = null;
			game.topBarDirty = true;
			game.player.lastNpcIndex = -1;

			try {
				game.images.miniFrames = new Image[1];
				game.images.miniFrames[0] = Image.createImage("/Image/UI/Ilu/" + game.petManager.nextIndex + ".png");
			} catch (Exception e) {
			}

			game.weatherEffects.releaseSnow();
			return;
		}
		case 98:
			// One talk per candidate index 0..7; any other value shows nothing.
			switch (game.petManager.nextIndex) {
			case 0:
				game.showDialog(0, 696, "");
				return;
			case 1:
				game.showDialog(9, 94, "");
				return;
			case 2:
				game.showDialog(0, 703, "");
				return;
			case 3:
				game.showDialog(0, 25, "");
				return;
			case 4:
				game.showDialog(0, 26, "");
				return;
			case 5:
				game.showDialog(0, 27, "");
				return;
			case 6:
				game.showDialog(0, 711, "");
				return;
			case 7:
				game.showDialog(0, 717, "");
				break;
			default:
				break;
			}

			return;
		case 99:
			switch (game.petManager.nextIndex) {
			case 0:
				game.showDialog(3, 74, "");
				return;
			case 1:
				game.showDialog(9, 98, "");
				return;
			case 2:
				game.showDialog(12, 59, "");
				return;
			case 3:
				game.showDialog(24, 72, "");
				return;
			case 4:
				game.showDialog(34, 66, "");
				return;
			case 5:
				game.showDialog(45, 60, "");
				return;
			case 6:
				game.showDialog(48, 54, "");
				return;
			case 7:
				game.showDialog(56, 56, "");
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Returns 1 while pos lies inside script, else 0. At the end, for a talk with options on map
	 * 60, it may also act: speaker 0 with eventFlags[21] = 1 and eventFlags[5] not 1 or 2 runs
	 * checkQuest while modes[0] is below 5; otherwise eventFlags[5] = 1 with eventFlags[9] = 0
	 * loads animation 128. These tests read dialogOptions and dialogState even when an animation
	 * script calls it.
	 */
	public byte checkScriptEnd(int pos, String script) {
		if (script != null && pos < script.length()) {
			return 1;
		}
		if (dialogOptions != null && game.eventFlags[5] != 1 && game.eventFlags[5] != 2 && dialogState[7] == 0 && game.currentMap == 60 && game.eventFlags[21] == 1) {
			if (game.modes[0] < 5) {
				game.player.checkQuest();
			}
		} else if (dialogOptions != null && game.currentMap == 60 && game.eventFlags[9] == 0 && game.eventFlags[5] == 1) {
			loadAnimation(128);
		}

		return 0;
	}

	/**
	 * Each id here is a candidateIds entry plus one, so it tests 1-based speaker ids; it returns
	 * false when GameCanvas.hashMismatch2 reports true.
	 */
	public boolean isCandidateSpeaker(int id) {
		if (GameCanvas.hashMismatch2()) {
			return false;
		}
		return id == 3 || id == 9 || id == 12 || id == 24 || id == 34 || id == 45 || id == 48 || id == 56;
	}

	/**
	 * Affection carries over every 100 points into a level: at 95 points, +10 gives a level up
	 * with 5 points left. Level 10 sets column 8 to 1 if it was still 0 or below. Both values cap
	 * at 100. affectionPopup[0] records the applied amount, and affectionPopup[2] whether a level was
	 * gained.
	 */
	public void addAffection(int npc, int amount) {
		if (GameCanvas.hashMismatch7()) {
			return;
		}
		// Changes apply only while eventFlags[46] is below 2; pet skills 6, 7 and 8 add 2, 5 and
		// 10, and the boosted amount is what affectionPopup[0] records.
		if (game.eventFlags[46] < 2) {
			if (game.petManager.skillId == 6) {
				amount += 2;
			} else if (game.petManager.skillId == 7) {
				amount += 5;
			} else if (game.petManager.skillId == 8) {
				amount += 10;
			}

			affectionPopup[2] = 0;
			if (npcData[npc][21] + amount >= 100) {
				npcData[npc][21] = (byte) (npcData[npc][21] + amount - 100);
				++npcData[npc][20];
				if (npcData[npc][20] >= 10 && npcData[npc][8] <= 0) {
					npcData[npc][8] = 1;
				}

				if (npcData[npc][20] >= 100) {
					npcData[npc][20] = 100;
					npcData[npc][21] = 100;
				}

				affectionPopup[2] = 1;
			} else {
				npcData[npc][21] += amount;
			}

			// A negative amount can push points below 0; they are clamped to 0 and the level never
			// drops.
			if (npcData[npc][21] < 0) {
				npcData[npc][21] = 0;
			}

			affectionPopup[0] = (byte) amount;
			affectionPopup[1] = 0;
		}
	}

	/**
	 * Fixed amounts per candidate row; rows 11 and 47 give 0 until questProgress[0] reaches 13 or
	 * eventFlags[20] is 1, the same conditions under which readNpcData loads their alternate
	 * records.
	 */
	public void triggerAffection(int npc) {
		switch (npc) {
		case 2:
			addAffection(2, 5);
			return;
		case 8:
			addAffection(8, 12);
			return;
		case 11:
			if (game.player.questProgress[0] >= 13) {
				addAffection(11, 6);
				return;
			}
			addAffection(11, 0);
			return;
		case 23:
			addAffection(23, 7);
			return;
		case 33:
			addAffection(33, 6);
			return;
		case 44:
			addAffection(44, 9);
			return;
		case 47:
			if (game.eventFlags[20] == 1) {
				addAffection(47, 10);
				return;
			}
			addAffection(47, 0);
			return;
		case 55:
			addAffection(55, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Total affection over the 8 candidateIds, counted as level*100 plus points.
	 */
	public int totalAffection() {
		int total = 0;

		for (int k = 0; k < 8; ++k) {
			// A candidate at level 2 with 30 points adds 230.
			total += npcData[candidateIds[k]][20] * 100 + npcData[candidateIds[k]][21];
		}

		return total;
	}
}
