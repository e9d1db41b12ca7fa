/*
 * Drives one attack object from start to end: init places it by its owner, rolls its damage and
 * picks its range, step and path by type, then update runs once per tick. On each tick update
 * advances the animation and either tests frame hitboxes against units in view (range vals[2] is
 * 0) or moves the object one step and asks world.findUnitAt for a unit at the new point. A hit
 * goes through hitTarget, which filters target states and sends the hit to applyDamage; that
 * method works out crit, damage, status effects, popups, knockback and the notice or boss bars.
 * state[3] = -1 marks the object inactive, draw skips it, and the next update drops the owner.
 * Changes are reported through bit 1 (frame changed) and bit 2 (scene changed) of world.dirty.
 */
package app.midlet;

import javax.microedition.lcdui.Graphics;

public final class Item {
	/**
	 * Byte slots: 0-1 hold the converted position, 2 the step size, 3 the animation (-1 when
	 * inactive), 4 the speed or kind, 5 the frame, 8 the direction, 10 the owner's skill level, 12
	 * the side, 13 the team, 14 whether hitboxes are tested, 15 the type.
	 */
	protected byte[] state;
	/**
	 * Slots: 0-1 hold the world x and y, 2 the range (0 means it stays put and hits through frame
	 * hitboxes), 3 the distance moved, 4 the rolled damage, 5 the number of loops left.
	 */
	protected short[] vals;
	/**
	 * One array of frame ids per animation, indexed by state[3] and then by state[5].
	 */
	private short[][] frames;
	/**
	 * The low 4 bits hold the frame delay, bits 10-15 the first step size, and bits 16-23 and
	 * 24-31 are passed to findUnitAt.
	 */
	private int flags;
	private GameHost world;
	private Unit owner;
	/**
	 * Holds groups of four offsets (x1, y1, x2, y2) from the position, filled by loadFrameData set
	 * 1.
	 */
	private short[] hitBox;
	/**
	 * Holds four bytes from the frame's second record, each stored as its unsigned value minus
	 * 128.
	 */
	protected byte[] extra;
	/**
	 * Counts calls between frame changes and wraps at 126.
	 */
	private byte tick;
	/**
	 * Multiplies the frame delay; it is read from the frame tag whenever a frame is loaded.
	 */
	private byte speedScale;
	/**
	 * The path start recorded in init, used with the target by Unit.projectPoint.
	 */
	private int startX, startY;
	/**
	 * The end point for path types, taken in init from the focus unit, the player or a fixed
	 * offset.
	 */
	private int targetX, targetY;

	/**
	 * state[3] starts at -1, so a new object is inactive and is not drawn until init runs.
	 */
	public Item(GameHost w) {
		world = w;
		state = new byte[16];
		state[3] = -1;
		speedScale = 1;
		hitBox = new short[4];
		extra = new byte[4];
		vals = new short[6];
	}

	/**
	 * Must run before update or draw. It resets every per-use slot except vals[5] and then applies
	 * the setup for the given type.
	 */
	final void init(int x, int y, short[][] animFrames, int animFlags,
			int speed, int direction, int type, Unit owner, int team) {
		flags = animFlags;
		frames = animFrames;
		this.owner = owner;
		vals[3] = 0;
		vals[0] = (short) x;
		vals[1] = (short) y;
		if (this.owner != null) {
			// Reads the owner's level for this type; this only happens when an owner is given.
			state[10] = owner.skillTable[type][1];
		}
		// The first step size comes from bits 10-15 of the animation flags, and some types below
		// replace it.
		state[2] = (byte) (flags >> 10 & 63);
		state[3] = (byte) direction;
		state[8] = (byte) direction;
		// Type 80 keeps kind 80, which update checks to skip hitbox tests.
		if (type == 80) {
			state[4] = 80;
		} else {
			state[4] = (byte) speed;
		}
		state[15] = (byte) type;
		state[5] = 0;
		state[6] = 0;
		state[9] = 1;
		state[7] = 0;
		state[11] = 0;
		state[12] = 0;
		tick = 0;
		speedScale = 1;
		extra[0] = 0;
		extra[1] = 0;
		extra[2] = 0;
		extra[3] = 0;
		state[13] = (byte) team;
		state[14] = 1;
		vals[4] = 0;
		// Reads the extra bytes of frame 0 of animation 0; this also clears hitBox.
		loadFrameData(0, 0, 2);
		// Side 1 is given when the owner is on team 1 or the player's team; update compares it
		// with each unit's side.
		if ((owner != null)
				&& ((owner.state[13] == 1) || (owner.state[13] == world.player.teamId))) {
			state[12] = 1;
		}
		GameCanvas.readPackedValue(world.canvas.effectTable, type, 2, 0, null,
				false);
		// Each case sets the damage roll, the range vals[2], the offset from the owner and the
		// path.
		switch (state[15]) {
		case 14:
			if (this.owner == world.player) {
				// Min damage = attr23*9/10 + 2*attr7 and max = attr23 + attr23*attr8/14/attr25 +
				// 2*attr7. For example, attr23=100, attr8=28, attr25=2 and attr7=5 give a min of
				// 100 and a max of 100+100+10 = 210.
				this.owner.attributes[10] = (short) (this.owner.attributes[23]
						* 9 / 10 + (this.owner.attributes[7] << 1));
				this.owner.attributes[11] = (short) (this.owner.attributes[23]
						+ this.owner.attributes[23] * this.owner.attributes[8]
						/ 14 / this.owner.attributes[25]
						+ (this.owner.attributes[7] << 1));
				// A max that wrapped negative on the short cast is set to 32000.
				if (this.owner.attributes[11] < 0) {
					this.owner.attributes[11] = 32000;
				}
			}
			// The companion's roll is base = attr10 + 2*attr7, plus world.random of (base+1)/10.
			if (this.owner == world.companion) {
				vals[4] = (short) (this.owner.attributes[10]
						+ (this.owner.attributes[7] << 1) + world
						.random((this.owner.attributes[10]
								+ (this.owner.attributes[7] << 1) + 1) / 10));
			} else {
				// Other owners roll attr10 plus world.random of the span attr11-attr10+1.
				vals[4] = (short) (this.owner.attributes[10] + world
						.random(this.owner.attributes[11]
								- this.owner.attributes[10] + 1));
			}
			vals[2] = 72;
			state[7] = 0;
			// Moves the start to the owner's edge, by the direction offset times half the width
			// and, except for direction 0, half the height.
			vals[0] = (short) (vals[0] + GameHost.directionOffsets[state[8]][0]
					* this.owner.width / 2);
			if (state[8] != 0) {
				vals[1] = (short) (vals[1] + GameHost.directionOffsets[state[8]][1]
						* this.owner.height / 2);
			}
			startX = vals[0];
			startY = vals[1];
			// Aims at where the focus unit stands now; the target is not updated later.
			targetX = world.focusUnit.attributes[0];
			targetY = world.focusUnit.attributes[1];
			state[3] = 0;
			state[11] = 1;
			break;
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 26:
		case 31:
		case 32:
		case 33:
			if (this.owner == world.player) {
				// Uses the same formulas as type 14, plus a companion share of (attr10 + 2*attr7)
				// * skillTable[18][1] / 10 while skillFourActive is on.
				this.owner.attributes[10] = (short) (this.owner.attributes[23]
						* 9 / 10
						+ (this.owner.attributes[7] << 1)
						+ (world.player.skillFourActive ? (world.companion.attributes[10] + (world.companion.attributes[7] << 1))
								* world.player.skillTable[18][1] / 10
								: 0));
				this.owner.attributes[11] = (short) (this.owner.attributes[23]
						+ this.owner.attributes[23] * this.owner.attributes[8]
						/ 14
						/ this.owner.attributes[25]
						+ (this.owner.attributes[7] << 1)
						+ (world.player.skillFourActive ? (world.companion.attributes[10] + (world.companion.attributes[7] << 1))
								* world.player.skillTable[18][1] / 10
								: 0));
				if (this.owner.attributes[11] < 0) {
					this.owner.attributes[11] = 32000;
				}
			}
			// Range 0 keeps the object in place, so it hits only through frame hitboxes in update.
			vals[2] = 0;
			state[7] = 0;
			// Kind 33 keeps the direction as its animation and sets 40 loops; update ends it after
			// the 40th finished loop.
			if (state[4] != 33) {
				state[3] = 0;
			}
			state[11] = 0;
			if (state[4] == 33) {
				vals[5] = 40;
			}
			if (this.owner == world.companion) {
				vals[4] = (short) (this.owner.attributes[10]
						+ (this.owner.attributes[7] << 1) + world
						.random((this.owner.attributes[10]
								+ (this.owner.attributes[7] << 1) + 1) / 10));
			} else {
				vals[4] = (short) (this.owner.attributes[10] + world
						.random(this.owner.attributes[11]
								- this.owner.attributes[10] + 1));
			}
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			// Types 20-24 fly 100 units from the start, tilted by type. An offset such as (-50,
			// 86) is still about 100 long, since 50² + 86² = 9896.
			vals[4] = (short) (this.owner.attributes[10] + world
					.random(this.owner.attributes[11]
							- this.owner.attributes[10] + 1));
			// With step 18 added per tick on the kind-34 path, 96 ticks reach 1728 ≥ 1720.
			vals[2] = 1720;
			state[7] = 0;
			startX = vals[0];
			startY = vals[1];
			// state[3] still holds the direction set above, so it picks the offset for that
			// facing.
			if (type == 20) {
				if (state[3] == 0) {
					targetX = vals[0];
					targetY = (vals[1] + 100);
				} else if (state[3] == 1) {

					targetX = (vals[0] + 100);
					targetY = vals[1];
				} else if (state[3] == 2) {
					targetX = vals[0];
					targetY = (vals[1] + -100);
				} else if (state[3] == 3) {
					targetX = (vals[0] + -100);
					targetY = vals[1];
				}
			} else if (type == 21) {
				if (state[3] == 0) {
					targetX = (vals[0] + -50);
					targetY = (vals[1] + 86);
				} else if (state[3] == 1) {
					targetX = (vals[0] + 86);
					targetY = (vals[1] + 50);
				} else if (state[3] == 2) {
					targetX = (vals[0] + -50);
					targetY = (vals[1] + -86);
				} else if (state[3] == 3) {
					targetX = (vals[0] + -86);
					targetY = (vals[1] + 50);
				}
			} else if (type == 22) {
				if (state[3] == 0) {
					targetX = (vals[0] + 50);
					targetY = (vals[1] + 86);
				} else if (state[3] == 1) {
					targetX = (vals[0] + 86);
					targetY = (vals[1] + -50);
				} else if (state[3] == 2) {
					targetX = (vals[0] + 50);
					targetY = (vals[1] + -86);
				} else if (state[3] == 3) {
					targetX = (vals[0] + -86);
					targetY = (vals[1] + -50);
				}
			} else if (type == 23) {
				if (state[3] == 0) {
					targetX = (vals[0] + -86);
					targetY = (vals[1] + 50);
				} else if (state[3] == 1) {
					targetX = (vals[0] + 50);
					targetY = (vals[1] + 86);
				} else if (state[3] == 2) {
					targetX = (vals[0] + -86);
					targetY = (vals[1] + -50);
				} else if (state[3] == 3) {
					targetX = (vals[0] + -50);
					targetY = (vals[1] + 86);
				}
			} else if (type == 24) {
				if (state[3] == 0) {
					targetX = (vals[0] + 86);
					targetY = (vals[1] + 50);
				} else if (state[3] == 1) {
					targetX = (vals[0] + 50);
					targetY = (vals[1] + -86);
				} else if (state[3] == 2) {
					targetX = (vals[0] + 86);
					targetY = (vals[1] + -50);
				} else if (state[3] == 3) {
					targetX = (vals[0] + -50);
					targetY = (vals[1] + -86);
				}
			}
			state[2] = 18;
			state[11] = 1;
			break;
		case 28:
			vals[4] = (short) (this.owner.attributes[10] + world
					.random(this.owner.attributes[11]
							- this.owner.attributes[10] + 1));
			// Range 100 with step 4 gives 25 ticks, since update adds state[2] to vals[3] for type
			// 28.
			vals[2] = 100;
			state[7] = 0;
			// Odd directions start a third of the owner's height higher before the edge offset.
			if (state[8] % 2 != 0) {
				vals[1] = (short) (vals[1] - this.owner.height / 3);
			}
			vals[0] = (short) (vals[0] + GameHost.directionOffsets[state[8]][0]
					* this.owner.width / 2);
			if (state[8] != 0) {
				vals[1] = (short) (vals[1] + GameHost.directionOffsets[state[8]][1]
						* this.owner.height / 2);
			}
			startX = vals[0];
			startY = vals[1];
			state[3] = 0;
			state[2] = 4;
			state[11] = 1;
			break;
		case 39:
			vals[4] = (short) (this.owner.attributes[10] + world
					.random(this.owner.attributes[11]
							- this.owner.attributes[10] + 1));
			// Owner mode 3 stays in place, mode 2 gets range 120, and other modes get 1720.
			if (this.owner.state[70] == 3) {
				vals[2] = 0;
			} else if (this.owner.state[70] == 2) {
				vals[2] = 120;
			} else {
				vals[2] = 1720;
			}
			state[7] = 0;
			// Every mode except 3 starts at the owner's edge.
			if (this.owner.state[70] != 3) {
				vals[0] = (short) (vals[0] + GameHost.directionOffsets[state[8]][0]
						* this.owner.width / 2);
				if (state[8] != 0) {
					vals[1] = (short) (vals[1] + GameHost.directionOffsets[state[8]][1]
							* this.owner.height / 2);
				}
			}

			// Modes 4 and 6 keep the direction as the animation index.
			if ((this.owner.state[70] != 4) && (this.owner.state[70] != 6)) {
				state[3] = 0;
			}
			// The step size comes from the owner, not from the flags.
			state[2] = this.owner.state[73];

			// Modes 2, 5 and 6 record the player's current position as the target; update reads it
			// in mode 5 (a fixed target) and mode 6 (the diagonal choice).
			if ((this.owner.state[70] == 2) || (this.owner.state[70] == 5)
					|| (this.owner.state[70] == 6)) {
				startX = vals[0];
				startY = vals[1];
				targetX = world.player.attributes[0];
				targetY = world.player.attributes[1];
			}
			state[11] = 1;
			break;
		// Type 80 stays in place and has hitbox tests turned off through state[14] = 0.
		case 80:
			vals[2] = 0;
			state[7] = 0;
			state[14] = 0;
			break;
		}

		// The converted position is stored truncated to bytes in state[0] and state[1].
		short[] pos = world.convertPosition(vals[0], vals[1], null, true);
		state[0] = (byte) pos[0];
		state[1] = (byte) pos[1];
	}

	/**
	 * Runs once per tick; it returns early once the object becomes inactive.
	 */
	final void update() {
		// An inactive object drops its owner reference and marks the scene dirty again on each
		// call.
		if (state[3] == -1) {
			owner = null;
			world.dirty |= 2;
			return;
		}
		boolean finishedAnimation = false;
		if ((state[3] >= 0) && (frames != null)) {
			tick = (byte) (tick + 1);
			tick = (byte) (tick % 126);
			// A delay below 2 advances every call; otherwise the frame advances when tick is a
			// multiple of delay*speedScale. For example, delay 3 with scale 2 advances every 6th
			// call.
			int animationSpeed = flags & 0xF;
			if ((animationSpeed < 2)
					|| (tick % (animationSpeed * speedScale) == 0)) {
				tick = 0;
				int animFrameCount = frames[state[3]].length;
				// Past the last frame it wraps to 0 and marks the loop as finished.
				if (state[5] + 1 < animFrameCount) {
					state[5] = (byte) (state[5] + 1);
				} else {
					state[5] = 0;
					finishedAnimation = true;
				}
				// Loads the new frame's speedScale.
				loadFrameData(state[3], state[5], 0);
				world.dirty |= 1;
			}
		}
		// With state[7] = 1 the last animation removes the object once its loop ends.
		if ((state[3] == frames.length - 1) && (state[7] == 1)) {
			if (finishedAnimation) {
				world.dirty |= 2;
				state[3] = -1;
				return;
			}
		} else {
			// This branch handles objects that stay in place.
			if (vals[2] == 0) {
				if (finishedAnimation) {
					// Each finished loop spends one of the owner's state[42] charges to spawn the
					// owner's next effect at the owner's position.
					if ((owner != null) && (owner.state[42] > 0)) {
						owner.state[42] = (byte) (owner.state[42] - 1);
						world.spawner.spawnEffect(owner.attributes[0],
								owner.attributes[1], owner.state[9],
								owner.skillTable[owner.state[44]][3], 1, owner);
					}
					// After a finished loop every sprite's active flag is cleared.
					for (int i = 0; i < world.sprites.size(); i++) {
						Unit unit = (Unit) world.sprites.elementAt(i);
						unit.active = false;
					}
					world.dirty |= 2;
					// With vals[5] loops left it keeps looping; with none it ends.
					if (vals[5] > 0) {
						vals[5] = (short) (vals[5] - 1);
						if (vals[5] <= 0) {
							vals[5] = 0;
						}
					}
					if (vals[5] == 0) {
						state[3] = -1;
						return;
					}
					return;
				}
				// Shakes the screen on set frames: kind 13 at frame 7 with power 4, and kind 11 at
				// frame 1 with power 6.
				if ((state[4] == 13) && (state[5] == 7)) {
					world.effects.shakeTimer = 1;
					world.effects.shakePower = 4;
				} else if ((state[4] == 11) && (state[5] == 1)) {
					world.effects.shakeTimer = 1;
					world.effects.shakePower = 6;
				}
				if ((state[4] != 80) && (state[14] == 1)) {
					// Set 1 returns 2 only when a hitbox was read, so bit 1 decides whether this
					// frame tests hits.
					if ((loadFrameData(state[3], state[5], 1) >> 1 & 0x1) == 1) {
						// Shifts each rectangle into world coordinates by the position.
						for (int i = 0; i < hitBox.length / 4; i++) {
							short[] hitBoundingBox = new short[4];
							hitBoundingBox[0] = (short) (hitBox[(i << 2)]
									+ vals[0]);
							hitBoundingBox[1] = (short) (hitBox[(i << 2) + 1]
									+ vals[1]);
							hitBoundingBox[2] = (short) (hitBox[(i << 2) + 2]
									+ vals[0]);
							hitBoundingBox[3] = (short) (hitBox[(i << 2) + 3]
									+ vals[1]);
							for (int j = 0; j < world.sprites.size(); j++) {
								Unit unit = (Unit) world.sprites.elementAt(j);
								// Only units in view that are not finished are tested.
								if (unit.inView) {
									if (!unit.isFinished(true)) {
										// Hits land only when the unit's side differs from the
										// item's side in state[12] (the player's kinds 0-1, which
										// the village's people share, are side 1, as in Unit.side),
										// and state[41] stops one team's item from hitting the same
										// unit twice.
										if ((unit.state[13] == 1 || (unit.packedState >> 4 & 0x3F) <= 1 ? 1 : 0) != state[12]) {
											if (unit.state[41] != state[13]) {
												if (unit
														.hitTest(hitBoundingBox)) {
													if (unit.frames != null) {
														// Runs after applyDamage wrote the owner's team into
														// state[41]; this line then stores the object's
														// team, which the check above compares on later
														// frames.
														hitTarget(unit, owner);
														unit.state[41] = state[13];
													}
												}
											}
										}
									}
								}
							}
						}
						// A frame with hitboxes ends the tick here.
						return;
					}
				}
			} else {
				// A moving object ends once the distance moved reaches its range.
				if (vals[3] >= vals[2]) {
					state[3] = -1;
					return;
				}
				short[] updatePos;
				// Mode 3 is the default search mode for findUnitAt; some paths use 1.
				int targetMode = 3;
				if (state[15] == 39) {
					if (owner.state[71] == 1) {
						targetMode = 1;
					}
					// Mode 2 follows the player's live position each tick, mode 5 goes to the
					// fixed target, and both add the step to the distance.
					if ((owner.state[70] == 2) || (owner.state[70] == 5)) {
						if (owner.state[70] == 2) {
							updatePos = Unit.projectPoint(startX, startY,
									world.player.attributes[0],
									world.player.attributes[1], vals[0], vals[1],
									state[2]);
						} else {
							updatePos = Unit.projectPoint(startX, startY,
									targetX, targetY, vals[0], vals[1],
									state[2]);
						}
						vals[3] = (short) (vals[3] + state[2]);
					} else if (owner.state[70] == 6) {
						// When start and target differ by more than 40 on both axes, it moves
						// along the matching diagonal, using a point 5 away only for direction.
						// For example, a target right and above gives (+5, -5); otherwise it steps
						// straight along state[8].
						if ((Math.abs(startX - targetX) > 40)
								&& (Math.abs(startY - targetY) > 40)) {
							if (targetX > startX)
								if (targetY > startY) {
									updatePos = Unit.projectPoint(startX,
											startY, startX + 5, startY + 5,
											vals[0], vals[1], state[2]);
								} else
									updatePos = Unit.projectPoint(startX,
											startY, startX + 5, startY + -5,
											vals[0], vals[1], state[2]);
							else if (targetY > startY) {
								updatePos = Unit.projectPoint(startX, startY,
										startX + -5, startY + 5, vals[0],
										vals[1], state[2]);
							} else
								updatePos = Unit.projectPoint(startX, startY,
										startX + -5, startY + -5, vals[0],
										vals[1], state[2]);
						} else {
							updatePos = world.stepPosition(vals[0], vals[1],
									state[2], state[8]);
						}
					} else {
						updatePos = world.stepPosition(vals[0], vals[1],
								state[2], state[8]);
					}
				} else if (state[15] == 14) {
					// Type 14 moves toward the target recorded at init in steps of 8.
					updatePos = Unit.projectPoint(startX, startY, targetX,
							targetY, vals[0], vals[1], 8);
				} else if (state[15] == 28) {
					// Type 28 follows the player's live position in steps of 4.
					updatePos = Unit.projectPoint(startX, startY,
							world.player.attributes[0], world.player.attributes[1],
							vals[0], vals[1], 4);
					targetMode = 1;
					vals[3] = (short) (vals[3] + state[2]);
				} else if (state[4] == 34) {
					// Kind 34 moves toward its fixed target in steps of 8 for type 20 and 6 for
					// the rest.
					int step;
					if (state[15] == 20)
						step = 8;
					else {
						step = 6;
					}
					updatePos = Unit.projectPoint(startX, startY, targetX,
							targetY, vals[0], vals[1], step);
					targetMode = 1;
					vals[3] = (short) (vals[3] + state[2]);
				} else {
					updatePos = world.stepPosition(vals[0], vals[1], state[2],
							state[8]);
				}
				short newX = updatePos[0];
				short newY = updatePos[1];
				// Searches at the new point, passing bytes 2 and 3 of the flags.
				Unit target = world.findUnitAt(newX, newY, flags >> 16 & 0xFF,
						flags >>> 24, owner, true, this, targetMode);

				// No unit counts as hit while the player is in state 11 or 12, or when the unit is
				// the player during cooldown.
				if ((world.player.state[10] == 11)
						|| (world.player.state[10] == 12) || ((world.player.cooldown > 0) && (target == world.player))) {
					target = null;
				}
				if (target != null) {
					if (target.isFinished(true)) {
						target = null;
					}
				}
				// Reaching its own owner ends the object without damage.
				if ((target != null) && (target != owner))
					hitTarget(target, owner);
				else if (target != null) {
					state[3] = -1;
				}
				// The object moves only when nothing was hit, so after a hit it stays at its old
				// point.
				if (target == null) {
					vals[0] = newX;
					vals[1] = newY;
					short[] isoPos = world
							.convertPosition(vals[0], vals[1], null, true);
					state[0] = (byte) isoPos[0];
					state[1] = (byte) isoPos[1];
					world.dirty |= 2;
				}
			}
		}
	}

	/**
	 * Filters the target, then routes by type. Types 14, 20-24 and 80 end the object after a hit,
	 * types 15-19, 26, 28 and 31-33 go on, type 39 ends only when the owner's state[72] is 1, and
	 * other types do nothing.
	 */
	private void hitTarget(Unit target, Unit owner) {
		if (target == null) {
			return;
		}
		if ((world.player.cooldown > 0) && (target == world.player)) {
			return;
		}

		// Units in these states take no hit.
		if ((target.state[10] == 11) || (target.state[10] == 12)
				|| (target.state[10] == 15) || (target.state[10] == 16)
				|| (target.state[10] == 19) || (target.state[10] == 20)
				|| (target.state[10] == 23) || (target.state[10] == 24)
				|| (target.state[10] == 31) || (target.state[10] == 33)
				|| (target.state[10] == 34) || (target.state[10] == 35)
				|| (target.state[10] == 36) || (target.state[10] == 37)
				|| (target.state[10] == 39) || (target.state[10] == 40)
				|| (target.state[10] == 41) || (target.state[10] == 42)
				|| ((target.state[10] == 32) && (target.state[65] == 1))) {
			return;
		}
		// directions[4], the facing from the owner's position, is passed on as the hit direction.
		byte[] directions = new byte[5];
		target.chooseDirection(directions, this.owner.attributes[0],
				this.owner.attributes[1]);
		switch (state[15]) {
		case 14:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			applyDamage(target, directions[4], (short) 0, owner);
			break;
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 26:
		case 28:
		case 31:
		case 32:
		case 33:
			applyDamage(target, directions[4], (short) 0, owner);
			return;
		case 39:
			applyDamage(target, directions[4], (short) 0, owner);
			if (owner.state[72] == 1) {
				break;
			}
			return;
		case 80:
			break;
		default:
			return;
		}
		state[3] = -1;
	}

	/**
	 * Screen position = world position plus view offsets 6 and 7, and the frame index is kept
	 * within the current animation.
	 */
	final void draw(Graphics g, short[] line) {
		if (state[3] < 0) {
			return;
		}
		int px = vals[0] + world.viewState[6];
		int py = vals[1] + world.viewState[7];
		int frameIndex = Math.min(state[5], frames[state[3]].length - 1);
		world.canvas.drawTileFrames(g, frames[state[3]], px, py, frameIndex,
				-1, line);
	}

	/**
	 * Clears the hitbox first, and for set 0 resets speedScale, so a frame with no tag (-1) leaves
	 * neither value from an earlier frame; reading a hitbox (set 1) keeps the frame's scale. The
	 * return value is 1, 2 or 4 by set, or 0 when nothing was read.
	 */
	private int loadFrameData(int animation, int frame, int setIndex) {
		for (int i = 0; i < hitBox.length; i++) {
			hitBox[i] = 0;
		}
		if (setIndex == 0) {
			speedScale = 1;
		}
		// Gets the frame's packed tag; -1 means the frame has no tag.
		int frameData = world.canvas.frameInfo(frames[animation][frame]);
		if (frameData == -1) {
			return 0;
		}
		int result = 0;
		switch (setIndex) {
		case 0:
			// bits 19-22 of the frame tag scale the animation delay
			speedScale = (byte) (frameData >> 19 & 0xF);
			result = 1;
			break;
		case 1:
			// Bits 8-18 index the rectangle words; 2047 means none and becomes -1.
			int primaryIndex = frameData >> 8 & 0x7FF;
			if (primaryIndex == 2047) {
				primaryIndex = -1;
			}
			int rectValue = world.canvas.packedWord(primaryIndex);
			if (rectValue == 0) {
				break;
			}
			// The top 5 bits of the first word give the rectangle count.
			int rectCount = rectValue >> 27 & 0x1F;
			// hitBox is replaced by an array sized to the rectangle count.
			hitBox = new short[rectCount << 2];
			int offsetIndex = 1;
			
			for (int i = 0; i < rectCount; i++) {
				// Each corner is 10 bits biased by 512, so 0x200 gives 0 and 500 gives -12.
				hitBox[(i << 2)] = (short) ((rectValue >> 16 & 0x3FF) - 512);
				hitBox[(i << 2) + 1] = (short) ((rectValue & 0x3FF) - 512);
				int nextRect = world.canvas
						.packedWord(primaryIndex + offsetIndex++);
				hitBox[(i << 2) + 2] = (short) ((nextRect >> 16 & 0x3FF) - 512);
				hitBox[(i << 2) + 3] = (short) ((nextRect & 0x3FF) - 512);
				// The word after each rectangle becomes the next rectangle's first word.
				rectValue = world.canvas.packedWord(primaryIndex
						+ offsetIndex++);
			}
			result = 2;
			break;
		case 2:
			// The low byte indexes the extra word; 255 means none.
			int secondaryIndex = frameData & 0xFF;
			if (secondaryIndex == 255) {
				secondaryIndex = -1;
			}
			int extraValue = world.canvas.packedWord(secondaryIndex);
			if (extraValue == 0) {
				break;
			}
			// Each byte is its unsigned value minus 128, so 0x90 (144) gives 16.
			extra[0] = (byte) ((byte) (extraValue >>> 24) - 128);
			extra[1] = (byte) ((byte) (extraValue >> 16) - 128);
			extra[2] = (byte) ((byte) (extraValue >> 8) - 128);
			extra[3] = (byte) ((byte) extraValue - 128);
			result = 4;
			break;
		}
		return result;
	}

	/**
	 * Works out final damage into target.hitPoints[2], subtracts it from hitPoints[0] and applies
	 * the side effects.
	 */
	private void applyDamage(Unit target, byte hitDirection, short damage,
			Unit attacker) {
		byte[] directions = new byte[5];
		// Uses the field owner's team, before the local below hides the field.
		target.state[41] = owner.state[13];
		// From here on, owner means the attacker argument, not the field.
		Unit owner = attacker;
		short damageScale = 10;
		int critRoll = world.random(100);
		int critBonus = 0;
		// A non-player target adds the crit percent from material field 6 of the player's item in
		// grid slot [0][4].
		if ((target != world.player)
				&& (world.player.itemGrid[0][4] > 0)
				&& (GameCanvas
						.readPackedValue(
								world.canvas.materialData,
								world.player.itemGrid[0][4]
										+ world.player.enchantBase - 1,
								6, 0, null, false) > 0)) {
			critBonus = GameCanvas.readPackedValue(world.canvas.materialData, world.player.itemGrid[0][4] + world.player.enchantBase - 1, 6, 0, null, false);
		}
		// While skillFourActive is on, the companion's crit share is added, scaled by
		// skillTable[18][1] / 10.
		if ((target != world.player)
				&& (world.player.skillFourActive)) {
			critBonus += (world.companion.baseCrit
					+ world.companion.attributes[8] / 28
					+ world.companion.attributes[24] / 14 + world.companion.statusTimers[0])
					* world.player.skillTable[18][1] / 10;
		}
		// Critical chance in percent; a crit raises the multiplier from 10 to 20 or more, and it
		// is applied as damage * damageScale / 10 below.
		if (critRoll < owner.baseCrit + owner.attributes[8] / 28
				+ owner.attributes[24] / 14 + owner.statusTimers[0] + critBonus
				+ owner.skillTable[12][1]) {
			// For example, skill 17 at 3 without skillTwoActive gives 23, which is 2.3 times the
			// damage.
			damageScale = (short) (20 + owner.skillTable[17][1]
					+ (owner.skillTwoActive ? owner.skillTable[7][1] : 0));
		}
		// Clears this timer first; the code below may set it again.
		target.statusTimers[11] = 0;
		// Damage from other owners = roll * (80 if the owner's statusTimers[14] runs, else 100) /
		// 100 minus defense * (100 - attr7) / 100. For example, a roll of 200, defense 50 and
		// attr7 20 give 200 - 40 = 160.
		if ((owner != world.player) && (owner != world.companion)) {

			target.hitPoints[2] = (vals[4])
					* (100 - (owner.statusTimers[14] > 0 ? 20 : 0)) / 100
					- (target.attributes[12] + target.attributes[8] + target.attributes[9] + (world.player.skillFourActive ? (world.companion.attributes[12]
							+ world.companion.attributes[8] + world.companion.attributes[9])
							* world.player.skillTable[18][1] / 10
							: 0)) * (100 - owner.attributes[7]) / 100;
			if ((state[15] == 39)) {
				target.hitPoints[2] = target.hitPoints[2]
						* owner.state[63] / 10;
				// Owner kind 1 sets knockback; kinds 2-6 each have a 30 percent chance to start
				// their own status timer.
				switch (owner.state[66]) {
				case 1:
					target.knockbackPhase = 3;
					break;
				case 2:
					if ((world.random(100) < 30)) {
						target.statusTimers[9] = 20;
					}
					break;
				case 3:
					if ((world.random(100) < 30)) {
						target.statusTimers[11] = 40;
					}
					break;
				case 4:
					if ((world.random(100) < 30)) {
						target.statusTimers[13] = 150;
					}
					break;
				case 5:
					if ((world.random(100) < 30)) {
						target.statusTimers[10] = 50;
					}
					break;
				case 6:
					if ((world.random(100) < 30)) {
						target.statusTimers[12] = 120;
					}
					break;

				}
			}
			if ((state[15] == 33)) {
				target.hitPoints[2] = target.hitPoints[2]
						* owner.state[63] / 10;
			}
			if ((state[15] >= 20) && (state[15] <= 24)) {
				target.hitPoints[2] = target.hitPoints[2]
						* owner.state[63] / 10;
				// Types 20-24 also set statusTimers[9] to 5.
				target.statusTimers[9] = 5;
			}

			if ((state[15] == 28)) {
				target.hitPoints[2] = target.hitPoints[2]
						* owner.state[63] / 10;
			}

			if ((state[15] == 26)) {
				target.hitPoints[2] = target.hitPoints[2]
						* owner.state[63] / 10;
				// Type 26 heals the owner 5 percent of max HP, up to the max, and mirrors it to
				// the boss bar.
				owner.hitPoints[0] += owner.hitPoints[1] * 5 / 100;
				if (owner.hitPoints[0] > owner.hitPoints[1]) {
					owner.hitPoints[0] = owner.hitPoints[1];
				}
				world.player.bossBar[1] = owner.hitPoints[0];
			}

			if (target.hitPoints[2] < 0) {
				target.hitPoints[2] = 0;
			}
		} else if (owner == world.companion) {
			// Companion damage is the roll times a type factor scaled by the player's skill
			// levels. For example, type 15 at level 3 gives (190 + 30) / 100 = 2.2 times.
			target.hitPoints[2] = vals[4];
			if ((state[15] == 14)) {
				target.hitPoints[2] = target.hitPoints[2]
						* (120 + world.player.skillTable[12][1] * 5) / 100;
			}
			if ((state[15] == 15)) {
				target.hitPoints[2] = target.hitPoints[2]
						* (190 + world.player.skillTable[13][1] * 10) / 100;
				// The percent chance shrinks with the target's attr24: 15 * (100 - attr24) / 100.
				if ((world.random(100) < 15 * (100 - target.attributes[24]) / 100)) {
					target.statusTimers[9] = 20;
				}
			}

			if ((state[15] == 16)) {
				target.hitPoints[2] = target.hitPoints[2]
						* (235 + world.player.skillTable[14][1] * 15) / 100;
				target.statusTimers[10] = 30;
			}

			if ((state[15] == 17)) {
				target.hitPoints[2] = target.hitPoints[2]
						* (120 + world.player.skillTable[15][1] * 5) / 100;
				if ((world.random(100) < 15 * (100 - target.attributes[24]) / 100)) {
					target.statusTimers[11] = 40;
				}
			}

			if ((state[15] == 18)) {
				target.hitPoints[2] = target.hitPoints[2]
						* (190 + world.player.skillTable[16][1] * 10) / 100;
				// Type 18 heals the player 15 percent of the damage dealt, up to max HP.
				world.player.hitPoints[0] += target.hitPoints[2] * 15 / 100;
				if (world.player.hitPoints[0] > world.player.hitPoints[1]) {
					world.player.hitPoints[0] = world.player.hitPoints[1];
				}
			}

			if ((state[15] == 19)) {
				target.hitPoints[2] = target.hitPoints[2]
						* (235 + world.player.skillTable[17][1] * 15) / 100;
				if ((world.random(100) < 25 * (100 - target.attributes[24]) / 100)) {
					target.statusTimers[9] = 20;
				}
			}

			if (target.hitPoints[2] < 0) {
				target.hitPoints[2] = 0;
			}
		} else {

			// Player damage = roll - attr12 * (80 if the target's statusTimers[14] runs, else 100)
			// / 100 * (100 - player statusTimers[4]) / 100. For example, 300 - 40 * 75 / 100 =
			// 270.
			target.hitPoints[2] = (vals[4])
					- target.attributes[12]
					* (100 - (target.statusTimers[14] > 0 ? 20 : 0)) / 100
					* (100 - world.player.statusTimers[4]) / 100;

			// Clamped before the type multipliers so they never scale a negative value.
			if (target.hitPoints[2] < 0) {
				target.hitPoints[2] = 0;
			}

			if ((state[15] == 17)) {
				target.hitPoints[2] = target.hitPoints[2]
						* (380 + world.player.skillTable[3][1] * 20) / 100;
				target.statusTimers[10] = 50;
			}

			if ((state[15] == 19)) {
				target.hitPoints[2] = target.hitPoints[2]
						* (400 + world.player.skillTable[7][1] * 25) / 100;
			}

			if ((state[15] == 31)) {
				target.hitPoints[2] = target.hitPoints[2]
						* (380 + world.player.skillTable[11][1] * 20) / 100
						+ world.player.attributes[24] * 250 / 100;
				// Type 31 starts the target's statusTimers[14], which cuts its defense to 80
				// percent in the player formula above.
				target.statusTimers[14] = 150;
			}

			// Adds the bonus percent from material field 4 of the equipped item.
			if (((world.player.itemGrid[0][4] > 0))
					&& (GameCanvas
							.readPackedValue(
									world.canvas.materialData,
									world.player.itemGrid[0][4]
											+ world.player.enchantBase - 1, 4, 0,
									null, false) > 0)) {
				int bonusPercent = GameCanvas
						.readPackedValue(
								world.canvas.materialData,
								world.player.itemGrid[0][4]
										+ world.player.enchantBase - 1, 4, 0,
								null, false);
				target.hitPoints[2] += target.hitPoints[2] * bonusPercent / 100;
			}
		}
		// The crit multiplier applies in every branch. For example, 160 * 23 / 10 = 368.
		target.hitPoints[2] = target.hitPoints[2] * damageScale / 10;
		int[] popup = new int[3];
		popup[0] = target.hitPoints[2];
		// Slot 1 is the length of the second entry of the critical or normal digit set, chosen by
		// whether the hit was a crit.
		popup[1] = damageScale > 10 ? (short) ((short[]) world.canvas.criticalDigits
				.elementAt(1)).length : (short) ((short[]) world.canvas.damageDigits
				.elementAt(1)).length;
		popup[2] = damageScale;
		target.popups.addElement(popup);
		if ((target.state[10] == 11)) {
			target.state[75] = target.state[31];
			target.state[22] = target.state[32];
		}
		// Hits on anyone but the player add to the combo and reset its timer to 30; 100 hits check
		// achievement 33.
		if (target != world.player) {
			world.player.comboHits += 1;
			world.player.comboTimer = 30;
			if (world.player.comboHits >= 100) {
				world.checkAchievement(33, true);
			}
		}
		// Targets in these states take damage without knockback or the hit action.
		if ((target.state[10] != 13) && (target.state[10] != 14)
				&& (target.state[10] != 17) && (target.state[10] != 18)
				&& (target.state[10] != 21) && (target.state[10] != 22)) {
			target.chooseDirection(directions, owner.attributes[0],
					owner.attributes[1]);
			// knockbackDir is set opposite to the direction towards the owner, mod 4; for example,
			// direction 1 becomes 3 and direction 3 becomes 1.
			target.knockbackDir = ((byte) (directions[4] % 4 + 2 > 3 ? directions[4] % 4 - 2
					: directions[4] % 4 + 2));
			// Action 8 is set using the hit direction from hitTarget.
			target.setAction(hitDirection, hitDirection, 8);
			target.state[42] = 0;
		}
		// The cap applies to the HP loss; the popup already holds the uncapped amount.
		if (target.hitPoints[2] > 999999) {
			target.hitPoints[2] = 999999;
		}
		if (target.state[39] == 1) {
			target.state[39] = 2;
		}
		target.hitPoints[0] -= target.hitPoints[2];
		// HP stops at 0, and the hit action is applied again.
		if (target.hitPoints[0] <= 0) {
			target.hitPoints[0] = 0;
			target.state[42] = 0;
			target.setAction(hitDirection, hitDirection, 8);
		}
		// Crits store the frame count of sprite group [0][1] with 4, and normal hits store group
		// [0][0] with 0.
		if (damageScale > 10) {
			target.state[43] = (byte) world.canvas.frameTable[world.spriteGroups[0][1]][0].length;
			target.state[45] = 4;
		} else {
			target.state[43] = (byte) world.canvas.frameTable[world.spriteGroups[0][0]][0].length;
			target.state[45] = 0;
		}
		// For targets on teams above 1, the name is read, kind 2 shows a notice, kind 3 fills the
		// boss bar, and bar slots 2-4 are updated for all of them.
		if (target.state[13] > 1) {
			String[] nameBuffer = { "" };
			GameCanvas.readPackedValue(world.canvas.unitData,
					target.spriteId, 0, 0, nameBuffer, false);
			if (((short) (target.packedState >> 4 & 0x3F) == 2)) {
				world.player.notifyTimer = world.player.spawnRate;
				target.healthBarTime = world.player.spawnRate;
				world.player.notice = nameBuffer[0];
			}
			if (((short) (target.packedState >> 4 & 0x3F) == 3)) {
				target.healthBarTime = world.player.ticksLimit;
				world.player.bossBarShown = true;
				world.player.bossBar[0] = target.hitPoints[1];
				world.player.bossBar[1] = target.hitPoints[0];
				world.player.title = nameBuffer[0];
			}
			world.player.bossBar[2] = target.attributes[25];
			world.player.bossBar[3] = target.state[13];

			world.player.bossBar[4] = target.state[24];

		}

		return;
	}
}
