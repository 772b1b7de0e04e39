/*
 * Runs one of four boss fights as a per-tick state machine. The constructor id is 7, 15, 23 or 31.
 * State 0 blinks the boss in, 1 plays an attack that adds monsters to GameCanvas.monsters, 2 moves
 * the boss, 3 is a dash entered only by type 7, and 4 plays death bursts until finished is set.
 * The inherited health field is used as a tick timer reloaded to beatCount * frameDelay, while
 * hitPoints reaching 0 starts the death. update only positions the sprites and steps their frames
 * through Sprite's draw methods, and paint then renders whatever update last set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * posX, posY, frames, offsetX, offsetY, size, health, finished, setPosition and isBlockedToward
 * are inherited from Sprite2. Here frames is always 2 or 3 and picks between two sequences, and
 * offsetX and offsetY act as per-tick velocity.
 */
public final class Boss extends Sprite2 {
	
	public Sprite sprite;
	public int bossType;
	/**
	 * Holds one row per boss type in constructor order (7, 15, 23, 31), with each entry as {tile
	 * row, tile column}. setPosition takes x from element 1 times tileWidth and y from element 0
	 * times tileHeight, so {2,9} means column 9, row 2; phase indexes into the row.
	 */
	public final int[][][] spawnPoints = {
		{{2,9},{6,9},{11,9}},
		{{2,3},{2,8}},
		{{3,1},{6,10},{9,1},{12,10}},
		{{3,1},{3,9},{9,1},{9,9},{15,1},{15,9}}
	};
	/**
	 * For type 31 this lists the three phases reachable from the current one; state 2 rebuilds it
	 * before each move and copies the chosen entry into phase.
	 */
	public byte[] pattern = {1,2,5};
	/**
	 * Counts the spawns left in a type 31 attack round: it is reset to 3 when a round starts,
	 * decremented after each spawn, and the round ends once it reaches 0.
	 */
	public byte attacksLeft = 3;
	public int phase;
	public int hitPoints;
	public int state;
	/**
	 * The product, 20 with these values, is the reload for the health timer, and frameDelay is
	 * also the blink period in state 0, so changing either changes every wait.
	 */
	public static int beatCount = 5;
	public static int frameDelay = 4;
	/**
	 * counter runs from 1 up to limit during a move or dash; in state 4 it instead counts finished
	 * bursts.
	 */
	private int counter;
	private int limit;
	private Sprite effectSprite;
	
	/**
	 * Only ids 7, 15, 23 and 31 load a sheet and an image slot and place the boss at its starting
	 * spawn point.
	 */
	public Boss(int id, Sprite fxSprite) {
		bossType = id;
		// The effect shares animation data with fxSprite but keeps its own frame state.
		// renderParts draws nothing while shown is false, so the bursts stay hidden until the
		// death step sets it.
		effectSprite = fxSprite.copy();
		effectSprite.shown = false;
		switch (bossType) {
			case 7:
				GameCanvas.images[6] = GameCanvas.loadImage(GameCanvas.spriteNames[6]);
				sprite = GameCanvas.loadSpriteSheet("boss3");
				phase = 0;
				setPosition(spawnPoints[0][phase][1] * GameCanvas.tileWidth,spawnPoints[0][phase][0] * GameCanvas.tileHeight);
				frames = 2;
				offsetX = 0;
				offsetY = 0;
				size = new byte[]{24,24};
				hitPoints = 30;
			break;
			case 15:
				GameCanvas.images[7] = GameCanvas.loadImage(GameCanvas.spriteNames[7]);
				sprite = GameCanvas.loadSpriteSheet("boss1");
				phase = 1;
				setPosition(spawnPoints[1][phase][1] * GameCanvas.tileWidth,spawnPoints[1][phase][0] * GameCanvas.tileHeight);
				frames = 2;
				size = new byte[]{24,24};
				// Sets the state 2 walking speed: 2 px left per tick while frames is 2, reversed
				// each time the boss reappears.
				offsetX = -2;
				hitPoints = 50;
			break;
			case 23:
				GameCanvas.images[8] = GameCanvas.loadImage(GameCanvas.spriteNames[8]);
				sprite = GameCanvas.loadSpriteSheet("boss2");
				phase = 0;
				// The -1 puts the boss one pixel above the tile boundary, the same resting row
				// moveAndCollide snaps to.
				setPosition(spawnPoints[2][phase][1] * GameCanvas.tileWidth, spawnPoints[2][phase][0] * GameCanvas.tileHeight - 1);
				size = new byte[]{42,53};
				frames = 3;
				// Sets the walking speed for state 2: 4 px right per tick, matching frames 3.
				offsetX = 4;
				offsetY = 0;
				hitPoints = 50;
			break;
			case 31:
				GameCanvas.images[9] = GameCanvas.loadImage(GameCanvas.spriteNames[9]);
				sprite = GameCanvas.loadSpriteSheet("boss4");
				// Type 31 starts at the last entry, column 9 row 15, with zero velocity until
				// state 2 picks a move.
				phase = 5;
				setPosition(spawnPoints[3][phase][1] * GameCanvas.tileWidth, spawnPoints[3][phase][0] * GameCanvas.tileHeight - 1);
				size = new byte[]{42,46};
				frames = 2;
				offsetX = 0;
				offsetY = 0;
				hitPoints = 100;
			break;
		}
		state = 0;
		finished = false;
		counter = 1;
		// With the defaults, health counts 20 down to -1, so the state 0 blink lasts 21 ticks.
		health = beatCount * frameDelay;
	}
	
	public final void paint(Graphics g) {
		// A Sprite draws only while its shown flag is true, so update() controls what shows
		// through that flag.
		sprite.renderParts(GameCanvas.cameraX, GameCanvas.cameraY);
		effectSprite.renderParts(GameCanvas.cameraX,GameCanvas.cameraY);
			// Resets the clip to the full 176 by 208 area for the drawing that follows.
			g.setClip(0,0,176,208);
	}
	
	public final void update() {
		if(GameCanvas.paused) return;
		switch (state) {
			case 0:
				// While the timer runs, the boss is shown only on ticks where health is a multiple
				// of frameDelay, one tick in four, which makes it blink.
				health--;
				if(health < 0) {
					health = beatCount * frameDelay;
					sprite.shown = true;
					// After the blink, types 7 and 15 attack first, type 23 always moves, and type
					// 31 chooses at random; type 23 never enters state 1.
					if(bossType != 23) {
						if(bossType != 31) {
							state = 1;
						} else {
							// This takes roughly half the rolls, and an attack round restarts
							// attacksLeft at 3.
							if(GameCanvas.randomRange(0,100) <= 50) {
								state = 1;
								attacksLeft = 3;
							} else {
								state = 2;
							}
						}
					} else {
						state = 2;
					}
				} else if(health % frameDelay == 0) {
					sprite.shown = true;
				} else {
					sprite.shown = false;
				}
				// Types 7 and 31 use sequences 0 and 2, the others 0 and 1; frames 2 selects the
				// first of each pair.
				if(bossType == 7 || bossType == 31) {
					sprite.drawSequenceAt(posX,posY,frames == 2 ? 0 : 2,true);
				} else {
					sprite.drawSequenceAt(posX,posY,frames == 2 ? 0 : 1,true);
				}
			break;
			case 1:
				switch (bossType) {
					case 7:
						// health counts down to 0, and at 0 the live monster count decides the
						// attack. With none, the attack sequence starts and health drops to -1 so
						// the next branch waits for it to end. With one, a roll picks a dash or a
						// move. With two, the boss moves. With three or more, health stays 0 and
						// the check repeats each tick.
						if(health == 0) {
							switch (GameCanvas.countLiveMonsters()) {
								case 0:
									sprite.setSequence(frames == 2 ? 1 : 3);
									health--;
								break;
								case 1:
									if(GameCanvas.rollChance()) {
										sprite.setSequence(frames == 2 ? 0 : 2);
										// The dash starts at 12 px left per tick for 12 ticks;
										// counter is already 1 here from the previous move or the
										// constructor.
										offsetX = - 12;
										limit = 12;
										state = 3;
									} else {
										health = beatCount * frameDelay;
										sprite.setSequence(frames == 2 ? 0 : 2);
										state = 2;
									}
								break;
								case 2:
									health = beatCount * frameDelay;
									sprite.setSequence(frames == 2 ? 0 : 2);
									state = 2;
								break;
							}
						} else if(health < 0) {
							if(sprite.isSequenceEnd()) {
								// Spawns two monsters side by side in the two middle columns,
								// mapCols / 2 - 1 and mapCols / 2, on tile row 1, passing on the
								// boss's frames.
								GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,frames,(GameCanvas.mapCols / 2 - 1) * GameCanvas.tileWidth,GameCanvas.tileHeight,1,GameCanvas.randomRange(1,10),GameCanvas.enemySprite,GameCanvas.effectSheet));
								GameCanvas.spawnCounter++;
								GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,frames,GameCanvas.mapCols / 2 * GameCanvas.tileWidth,GameCanvas.tileHeight,1,GameCanvas.randomRange(1,10),GameCanvas.enemySprite,GameCanvas.effectSheet));
								GameCanvas.spawnCounter++;
								health = beatCount * frameDelay;
								sprite.setSequence(frames == 2 ? 0 : 2);
								state = 2;
							}
						} else {
							health--;
						}
					break;
					case 15:
						// A pair is spawned only when no monster lives: one at column 1 with
						// frames 3 and one at the last column with frames 2, both on the bottom
						// row. In every case the boss walks again from the next tick.
						if(GameCanvas.countLiveMonsters() <= 0) {
							GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,GameCanvas.tileWidth,(GameCanvas.mapRows -1) * GameCanvas.tileHeight,0,GameCanvas.randomRange(1,10),GameCanvas.enemySprite,GameCanvas.effectSheet));
							GameCanvas.spawnCounter++;
							GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,2,(GameCanvas.mapCols -1) * GameCanvas.tileWidth,(GameCanvas.mapRows -1) * GameCanvas.tileHeight,0,GameCanvas.randomRange(1,10),GameCanvas.enemySprite,GameCanvas.effectSheet));
							GameCanvas.spawnCounter++;
						}
						state = 2;
					break;
					case 31:
						// With no monster alive, the attack sequence plays once, with health
						// dropping from 20 to 19 to mark it as started, and one monster spawns
						// when it ends. attacksLeft and state are left unchanged.
						if(GameCanvas.countLiveMonsters() <= 0) {
							if(health == beatCount * frameDelay) {
								sprite.setSequence(frames == 2 ? 1 : 3);
								health--;
							} else if(sprite.isSequenceEnd()) {
								health = beatCount * frameDelay;
								sprite.setSequence(frames == 2 ? 0 : 2);
								GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,5 * GameCanvas.tileWidth,11 * GameCanvas.tileWidth,5,GameCanvas.randomRange(1,10),GameCanvas.enemySprite,GameCanvas.effectSheet));
								GameCanvas.spawnCounter++;
							}
						} else if(GameCanvas.countLiveMonsters() <= 1) {
							if(health == beatCount * frameDelay) {
								if(attacksLeft <= 0) {
									state = 2;
									// This break leaves the bossType switch, so the drawAt call
									// below still runs.
									break;
								}
								sprite.setSequence(frames == 2 ? 1 : 3);
								health--;
							} else if(sprite.isSequenceEnd()) {
								health = beatCount * frameDelay;
								sprite.setSequence(frames == 2 ? 0 : 2);
								// Each pair of phases uses one band: 0 and 1 use y factors 6 and
								// 3, 2 and 3 use 12 and 9, 4 and 5 use 17 and 15, with the smaller
								// factor for the middle spawn. Since attacksLeft runs 3, 2, 1,
								// even phases place spawns at x factors 8, 5, 2 and odd phases at
								// 2, 5, 8.
								switch (phase) {
									case 0:
										switch (attacksLeft) {
											case 1:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,2 * GameCanvas.tileWidth,6 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 2:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,5 * GameCanvas.tileWidth,3 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 3:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,8 * GameCanvas.tileWidth,6 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
										}
									break;
									case 1:
										switch (attacksLeft) {
											case 1:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,8 * GameCanvas.tileWidth,6 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 2:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,5 * GameCanvas.tileWidth,3 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 3:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,2 * GameCanvas.tileWidth,6 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
										}
									break;
									case 2:
										switch (attacksLeft) {
											case 1:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,2 * GameCanvas.tileWidth,12 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 2:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,5 * GameCanvas.tileWidth,9 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 3:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,8 * GameCanvas.tileWidth,12 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
										}
									break;
									case 3:
										switch (attacksLeft) {
											case 1:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,8 * GameCanvas.tileWidth,12 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 2:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,5 * GameCanvas.tileWidth,9 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 3:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,2 * GameCanvas.tileWidth,12 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
										}
									break;
									case 4:
										switch (attacksLeft) {
											case 1:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,2 * GameCanvas.tileWidth,17 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 2:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,5 * GameCanvas.tileWidth,15 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 3:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,8 * GameCanvas.tileWidth,17 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
										}
									break;
									case 5:
										switch (attacksLeft) {
											case 1:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,8 * GameCanvas.tileWidth,17 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 2:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,5 * GameCanvas.tileWidth,15 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
											case 3:
												GameCanvas.monsters.addElement(new Monster(GameCanvas.spawnCounter,3,2 * GameCanvas.tileWidth,17 * GameCanvas.tileWidth,11,0,GameCanvas.enemySprite,GameCanvas.effectSheet));
												GameCanvas.spawnCounter++;
											break;
										}
									break;	
								}
								attacksLeft--;
							}
						}
					break;
				}
				// Draws the current sequence; if setSequence above just changed it, drawing
				// restarts at frame 0.
				sprite.drawAt(posX, posY, true);
			break;
			case 2:
				switch (bossType) {
					case 7:
						sprite.drawSequenceAt(posX,posY,frames == 2 ? 0 : 2,true);
						posX += offsetX;
						posY += offsetY;
						// On counter 1 a new phase is drawn from 0 to 2 and redrawn until it
						// differs from the current one; Math.abs folds the negative remainders of
						// nextInt.
						if(counter == 1) {
							int newPhase = Math.abs(GameCanvas.random.nextInt() % 3);
							while (newPhase == phase) newPhase = Math.abs(GameCanvas.random.nextInt() % 3);
							// The phases are rows 2, 6 and 11 of column 9, so moving to a higher
							// phase goes down (+8) and to a lower one goes up (-8). The new speed
							// applies on counter 1 through limit, so limit 8 gives eight steps of
							// 8 px.
							switch (phase) {
								case 0:
									if(newPhase == 1) {
										limit = 8;
									} else if(newPhase == 2) {
										limit = 18;
									}
									offsetY = 8;
								break;
								case 1:
									if(newPhase == 0) {
										offsetY = -8;
										limit = 8;
									} else if(newPhase == 2) {
										offsetY = 8;
										limit = 10;
									}
								break;
								case 2:
									if(newPhase == 0) {
										limit = 18;
									} else if(newPhase == 1) {
										limit = 10;
									}
									offsetY = -8;
								break;
							}
							posY += offsetY;
							// Facing is forced to 2 for the whole move.
							frames = 2;
							phase = newPhase;
							counter++;
						} else if (counter >= limit) {
							counter = 1;
							limit = 0;
							offsetY = 0;
							state = 1;
						} else {
							counter++;
						}
					break;
					case 15:
						// Uses sequence 1 while falling (offsetY not 0) and 0 on the ground.
						sprite.drawSequenceAt(posX,posY,offsetY == 0 ? 0 : 1,true);
						if(offsetY == 0) {
							// If neither layer reports a block 2 px below, falling starts at 2 px
							// per tick; from the next tick the fall runs through moveAndCollide.
							if(!isBlockedToward(0,0, 2, GameCanvas.tileMap, GameCanvas.groundLayer)) {
								if(!isBlockedToward(0,0, 2, GameCanvas.tileMap, GameCanvas.solidLayer)) {
									offsetY += 2;
								}
							}
							// The boss walks only while the timer is full, so once it has left the
							// screen the countdown below holds it in place.
							if(health == beatCount * frameDelay) {
								posX += offsetX;
							}
							switch (frames) {
								case 2:
									// Once it is further off the left edge than its width while
									// facing 2, the boss waits 20 ticks. It then reappears at
									// spawn 0 facing 3 with reversed speed, starts falling and
									// goes to state 1; frames 3 does the mirror of this from the
									// right edge to spawn 1.
									if(posX < -size[0]) {
										if(health == 0) {
											health = beatCount * frameDelay;
											phase = 0;
											setPosition(spawnPoints[1][phase][1] * GameCanvas.tileWidth,spawnPoints[1][phase][0] * GameCanvas.tileHeight);
											frames = 3;
											offsetX = - offsetX;
											offsetY += 2;
											state = 1;
										} else {
											health--;
										}
									}
								break;
								case 3:
									if(posX > GameCanvas.mapCols * GameCanvas.tileWidth + size[0]) {
										if(health == 0) {
											health = beatCount * frameDelay;
											phase = 1;
											setPosition(spawnPoints[1][phase][1] * GameCanvas.tileWidth,spawnPoints[1][phase][0] * GameCanvas.tileHeight);
											frames = 2;
											offsetX = - offsetX;
											offsetY += 2;
											state = 1;
										} else {
											health--;
										}
									}
								break;
							}
						} else {
							// The return also skips the death check at the end of update for this
							// tick, so that check next runs on a tick that does not fall.
							moveAndCollide();
							return;
						}
					break;
					case 23:
						sprite.drawSequenceAt(posX,posY,frames == 2 ? 0 : 1,true);
						if(offsetY == 0) {
							if(!isBlockedToward(0,0, 2, GameCanvas.tileMap, GameCanvas.groundLayer)) {
								if(!isBlockedToward(0,0, 2, GameCanvas.tileMap, GameCanvas.solidLayer)) {
									offsetY += 2;
								}
							}
							if(health == beatCount * frameDelay) {
								posX += offsetX;
							}
							// Once it is past either edge by more than its width, the boss waits
							// 20 ticks and reappears at a spawn from randomRange(0, 3). Spawns 0
							// and 2 sit at column 1 and walk right at 4 px; 1 and 3 sit at column
							// 10 and walk left. Type 23 stays in state 2 throughout.
							if(posX < -size[0] || posX > GameCanvas.mapCols * GameCanvas.tileWidth + size[0]) {
								if(health == 0) {
									health = beatCount * frameDelay;
									phase = GameCanvas.randomRange(0, 3);
									setPosition(spawnPoints[2][phase][1] * GameCanvas.tileWidth,spawnPoints[2][phase][0] * GameCanvas.tileHeight - 2);
									offsetY = 0;
									switch (phase) {
										case 0:
										case 2:
											frames = 3;
											offsetX = 4;
										break;
										case 1:
										case 3:
											frames = 2;
											offsetX = - 4;
										break;
									}
								} else {
									health--;
								}
							}
						} else {
							moveAndCollide();
							return;
						}
					break;
					case 31:
						sprite.drawSequenceAt(posX,posY,frames == 2 ? 0 : 2,true);
						// The velocity added on a counter 1 tick is the 0 left by the previous
						// move, so the newly picked velocity takes effect from the next tick until
						// counter reaches limit.
						posX += offsetX;
						posY += offsetY;
						// The spawns form a grid of two columns (1 and 9) and three rows (3, 9,
						// 15), with even phases on the left, odd on the right, and phase / 2
						// giving the row. Phases 0, 1, 4 and 5 list themselves in pattern, so
						// their choice is redrawn until it differs. Horizontal moves use limit 32,
						// vertical ones limit 24, all at 4 px.
						if(counter == 1) {
							int choice = Math.abs(GameCanvas.random.nextInt() % 3);
							switch (phase) {
								case 0:
									frames = 3;
									pattern = new byte[]{1,2,0};
									while (pattern[choice] == phase) choice = Math.abs(GameCanvas.random.nextInt() % 3);
									switch (pattern[choice]) {
										case 1:
											offsetX = 4;
											offsetY = 0;
											limit = 32;
										break;
										case 2:
											offsetX = 0;
											offsetY = 4;
											limit = 24;
										break;
									}
								break;
								case 1:
									frames = 2;
									pattern = new byte[]{0,3,1};
									while (pattern[choice] == phase) choice = Math.abs(GameCanvas.random.nextInt() % 3);
									switch (pattern[choice]) {
										case 0:
											offsetX = - 4;
											offsetY = 0;
											limit = 32;
										break;
										case 3:
											offsetX = 0;
											offsetY = 4;
											limit = 24;
										break;
									}
								break;
								case 2:
									frames = 3;
									pattern = new byte[]{0,3,4};
									switch (pattern[choice]) {
										case 0:
											offsetX = 0;
											offsetY = - 4;
											limit = 24;
										break;
										case 3:
											offsetX = 4;
											offsetY = 0;
											limit = 32;
										break;
										case 4:
											offsetX = 0;
											offsetY = 4;
											limit = 24;
										break;
									}
								break;
								case 3:
									frames = 2;
									pattern = new byte[]{1,2,5};
									switch (pattern[choice]) {
										case 1:
											offsetX = 0;
											offsetY = - 4;
											limit = 24;
										break;
										case 2:
											offsetX = - 4;
											offsetY = 0;
											limit = 32;
										break;
										case 5:
											offsetX = 0;
											offsetY = 4;
											limit = 24;
										break;
									}
								break;
								case 4:
									frames = 3;
									pattern = new byte[]{2,5,4};
									while (pattern[choice] == phase) choice = Math.abs(GameCanvas.random.nextInt() % 3);
									switch (pattern[choice]) {
										case 2:
											offsetX = 0;
											offsetY = - 4;
											limit = 24;
										break;
										case 5:
											offsetX = 4;
											offsetY = 0;
											limit = 32;
										break;
									}
								break;
								case 5:
									frames = 2;
									pattern = new byte[]{3,4,5};
									while (pattern[choice] == phase) choice = Math.abs(GameCanvas.random.nextInt() % 3);
									switch (pattern[choice]) {
										case 3:
											offsetX = 0;
											offsetY = - 4;
											limit = 24;
										break;
										case 4:
											offsetX = - 4;
											offsetY = 0;
											limit = 32;
										break;
									}
								break;
							}
							phase = pattern[choice];
							counter++;
						} else if (counter >= limit) {
							counter = 1;
							offsetX = 0;
							offsetY = 0;
							if(GameCanvas.randomRange(0,100) <= 50) {
								state = 1;
								attacksLeft = 3;
							} else {
								state = 2;
							}
						} else {
							counter++;
						}
					break;
				}
			break;
			case 3:
				// In the type 7 dash, frames 2 moves 12 px left on each of 12 ticks (144 px), then
				// frames 3 moves 8 px right on each of 18 ticks (144 px). The boss ends where it
				// began and returns to moving.
				sprite.drawSequenceAt(posX,posY,frames == 2 ? 0 : 2,true);
				posX += offsetX;
				switch (frames) {
					case 2:
						if(counter >= limit) {
							counter = 1;
							offsetX = 8;
							limit = 18;
							frames = 3;
						} else {
							counter++;
						}
					break;
					case 3:
						if(counter >= limit) {
							counter = 1;
							frames = 2;
							offsetX = 0;
							offsetY = 0;
							limit = 0;
							sprite.setSequence(frames == 2 ? 0 : 2);
							state = 2;
						} else {
							counter++;
						}
					break;
				}
			break;
			case 4:
				// Each burst is drawn 24 px above posY at a random offset. counter starts at 0 in
				// the death step, so four restarts follow the first burst and the fifth end sets
				// finished.
				effectSprite.drawAt(posX + offsetX, posY - 24 + offsetY, true);
				if(effectSprite.isSequenceEnd()) {
					counter++;
					if(counter < 5) {
						effectSprite.setSequence(46);
						// nextInt() % 2 is 0 only for even values, so the sign is plus for even
						// and minus for odd, and the distance lies from 10 to 15 px.
						offsetX = (GameCanvas.random.nextInt() % 2 == 0 ? 1 : -1) * GameCanvas.randomRange(10, 15);
						offsetY = (GameCanvas.random.nextInt() % 2 == 0 ? 1 : -1) * GameCanvas.randomRange(10, 15);
					} else {
						// In this class finished stays false until the last burst ends.
						finished = true;
						sprite.shown = false;
						// Only stage 7 clears a slot here, slot 6, which type 7 loads.
						switch (GameCanvas.currentStage) {
							case 7:
								GameCanvas.images[6] = null;
							break;
						}
						System.out.println("boss die!!");
					}
				}
			break;
		}
		// hitPoints reaching 0 starts the death. Setting it to -1 and pausing the effect makes this
		// run once. It runs after the state switch, so it overrides the state chosen this tick,
		// hides the boss and clears every monster.
		if(hitPoints == 0 && !effectSprite.shown) {
			counter = 0;
			// The first burst spreads over 10 to 20 px, wider than the 10 to 15 px of later
			// bursts.
			offsetX = (GameCanvas.random.nextInt() % 2 == 0 ? 1 : -1) * GameCanvas.randomRange(10, 20);
			offsetY = (GameCanvas.random.nextInt() % 2 == 0 ? 1 : -1) * GameCanvas.randomRange(10, 20);
			effectSprite.setSequence(46);
			hitPoints = -1;
			sprite.shown = false;
			effectSprite.shown = true;
			GameCanvas.monsters.removeAllElements();
			state = 4;
		}
	}
	
	// Applies the vertical speed and lands on the first solid tile below.
	private void moveAndCollide(){
		posY += offsetY;
		// For speeds above one tile, each tile step down to ceil(offsetY / tileHeight) is probed
		// from the already moved posY. For example, offsetY 20 with tileHeight 16 probes 16 and 32
		// px, and the first blocked step or the bottom-row limit lands the boss.
		if(offsetY > GameCanvas.tileHeight) {
			int checks = offsetY % GameCanvas.tileHeight == 0 ? offsetY / GameCanvas.tileHeight : offsetY / GameCanvas.tileHeight + 1;
			for(int i = 1; i <= checks;i++) {
				if(!isBlockedToward(0,0, i * GameCanvas.tileHeight, GameCanvas.tileMap, GameCanvas.groundLayer) && !isBlockedToward(0,0, i * GameCanvas.tileHeight, GameCanvas.tileMap,GameCanvas.solidLayer) && (posY <= (GameCanvas.mapRows * GameCanvas.tileHeight) - GameCanvas.tileHeight)){
					continue;
				}
				offsetY = 0;
				// Snaps to one pixel above the tile boundary at that step: posY 37, i 1 and
				// tileHeight 16 give 37 + 16 - 5 - 1 = 47.
				posY += i * GameCanvas.tileHeight - (posY + i * GameCanvas.tileHeight) % GameCanvas.tileHeight - 1;
				// Below the last row the boss is clamped one pixel above that row's top: with 13
				// rows of 16 px, 192 becomes 191.
				if(posY > (GameCanvas.mapRows * GameCanvas.tileHeight)-GameCanvas.tileHeight){
					posY =(GameCanvas.mapRows * GameCanvas.tileHeight)-GameCanvas.tileHeight;
					posY = posY - posY%GameCanvas.tileHeight - 1;
				}
				break;
			}
		} else if(isBlockedToward(0,0, offsetY + 2, GameCanvas.tileMap, GameCanvas.groundLayer) || isBlockedToward(0,0, offsetY + 2, GameCanvas.tileMap, GameCanvas.solidLayer) || (posY > (GameCanvas.mapRows * GameCanvas.tileHeight) - GameCanvas.tileHeight)){
			offsetY = 0;
			posY = posY - posY % GameCanvas.tileHeight + GameCanvas.tileHeight - 1;
			if(posY>(GameCanvas.mapRows*GameCanvas.tileHeight)-GameCanvas.tileHeight){
				posY=(GameCanvas.mapRows*GameCanvas.tileHeight)-GameCanvas.tileHeight;
				posY = posY-posY%GameCanvas.tileHeight-1;
			}
		}
		// Each airborne tick speeds the fall by 2 px.
		if(offsetY != 0) offsetY += 2;
	}
}
