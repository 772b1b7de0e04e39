/*
 * Runs the player character once per tick. update reads new and held keys from GameCanvas to walk,
 * jump, pick a shot slot, fire, and pick up or throw monsters. It then applies gravity, landing
 * and ceiling bounces against the tile map, checks contact with monsters and the boss, and plays
 * the animation for the current state through the shared renderer. The state codes used across
 * input, physics and drawing are 0 walk, 1 shoot, 3 throw, 4 idle, 5 hit and 6 jump, and facing is
 * kept in frames, 3 for right and 2 for left. state, renderer and carriedIndex are static, so
 * every Player2 shares them, and health serves as a tick counter for both the hit sequence and the
 * blinking after it.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite2 {

  /**
   * Horizontal drift during a jump: -1, 0 or 1; any landing resets it to 0.
   */
  public int direction;
  public int shotPower = 8;
  public int attackPower;
  public int lives = 3;
  /**
   * One flag per shot slot; a nonzero entry means that slot can be selected.
   */
  public int[] unlockedShots;
  public int shotType;
  public int shotIndex;
  public boolean onGround;
  /**
   * Set when a 4 px walk step met a wall or the map edge; further 4 px steps that way are skipped
   * until the player turns.
   */
  public boolean blocked;
  public boolean disabled;
  public static Sprite renderer;
  public static byte state;
  public boolean carrying;
  /**
   * While true the player blinks and the contact check is skipped.
   */
  public boolean flashing;
  /**
   * True while the player stands on a monster rather than on tiles.
   */
  public boolean holding;
  public boolean inputLocked;
  public int counter;
  /**
   * Index into GameCanvas.monsters of the carried monster, or -1 after a throw.
   */
  public static int carriedIndex;
  /**
   * blinkCount * blinkGroups = 20 is the full value of the health timer.
   */
  public static int blinkCount = 5;
  public static int blinkGroups = 4;

  /**
   * Starts idle, facing right, input locked and flashing with a full 20-tick timer; the timer only
   * runs once update gets past the lock.
   */
  public Player2(Sprite sr) {
    unlockedShots = new int[]{ 1, 0, 0, 0, 0 };
    shotType = 7;
    shotIndex = 0;
    onGround = false;
    disabled = false;
    counter = 0;
    lives = 3;
    frames = 3;
    offsetX = 6;
    attackPower = 10;
    carrying = false;
    health = blinkCount * blinkGroups;
    state = 4;
    flashing = true;
    inputLocked = true;
    // Width 10 and height 22; the edge margin used below is 10/2 - 10/3 = 5 - 3 = 2 px.
    size = new byte[]{10, 22};
    renderer = sr.copy();
  }

  public final void setPosition(int i, int j) {
    posX = i;
    posY = j;
    // Drawing at once keeps the shared renderer in step with the new position.
    renderer.drawAt(posX, posY, true);
  }

  public final void render(Graphics g) {
    if (inputLocked) {
      return;
    }
    renderer.renderParts(GameCanvas.cameraX, GameCanvas.cameraY);
  }

  /**
   * Code 2 tests the left edge and 3 the right; any other code gives false. With the 2 px margin,
   * posX 5 and j 4 give 1 < 2, so a left step of 4 counts as past the edge.
   */
  private boolean isPastEdge(int i, int j) {
    boolean flag = false;
    switch (i) {
    case 2:
      if (posX - j < size[0] / 2 - size[0] / 3) {
	flag = true;
      }
      break;

    case 3:
      if (posX + j > GameCanvas.mapCols * GameCanvas.tileWidth - (size[0] / 2 - size[0] / 3)) {
	flag = true;
      }
    }
    return flag;
  }

  public final void update() {
    if (GameCanvas.dialogOpen) {
      return;
    }
    if (GameCanvas.paused) {
      return;
    }

    // While locked, the player neither moves nor draws (render also returns early) until
    // allSpawned() is true.
    if (inputLocked) {
      if (GameCanvas.allSpawned()) {
	inputLocked = false;
	if (GameCanvas.currentStage == 0) {
	  GameCanvas.showIntroText();
	  GameCanvas.dialogOpen = true;
	}
      }
      return;
    }   

    // A fresh press of this key pauses and sets an input delay, and the rest of the tick is
    // skipped.
    if ((GameCanvas.newKeys & 0x1000) != 0) {
      GameCanvas.paused = true;
      GameCanvas.setInputDelay(5L);
      return;
    }

    // While hit, every key is ignored.
    if (state != 5) {       

      // A straight jump needs a fresh press in newKeys, while diagonal jumps and walking test
      // lastKeys. Every jump starts at offsetY -14, and only from the ground.
      if ((GameCanvas.newKeys & 4) != 0) {
	if (onGround) {
	  direction = 0;
	  offsetY = -14;
	  onGround = false;
	  blocked = false;
	  state = 6;
	}
      } else if ((GameCanvas.lastKeys & 2) != 0) {
	if (onGround) {
	  direction = -1;
	  offsetY = -14;
	  onGround = false;
	  blocked = false;
	  state = 6;
	}
      } else if ((GameCanvas.lastKeys & 8) != 0) {
	if (onGround) {
	  direction = 1;
	  offsetY = -14;
	  onGround = false;
	  blocked = false;
	  state = 6;
	}
      } else if ((GameCanvas.lastKeys & 0x10) != 0) {
	// Walking left moves 4 px if clear and, on the ground, a further offsetX (6) px, so 10 px per
	// tick on the ground and 4 in the air.
	state = 0;
	// A wall blocks only the way it was met in, so turning round clears blocked.
	if (frames != 2) blocked = false;
	frames = 2;
	if (!blocked) {
	  if (isBlockedToward(2, 4, 0, GameCanvas.tileMap, GameCanvas.solidLayer) || isPastEdge(2, 4)) {
	    blocked = true;
	  } else {
	    posX -= 4;
	  }
	}
	if (onGround && !isBlockedToward(2, offsetX, 0, GameCanvas.tileMap, GameCanvas.solidLayer) &&
	    !isPastEdge(2, offsetX)) {
	  posX -= offsetX;
	}
	// While holding, holding ends once findStandingOn returns -1; otherwise, if nothing is
	// carried, the index from findOfKind for kind 4 becomes the carried monster and its state is
	// set to 5.
	if (holding) {
	  if (findStandingOn(GameCanvas.monsters, holding) == -1) {
	    holding = false;
	  }
	} else if (!carrying) {
	  carriedIndex = findOfKind(GameCanvas.monsters, 4);
	  if (carriedIndex != -1) {
	    carrying = true;
	    ((Monster)GameCanvas.monsters.elementAt(carriedIndex)).state = 5;
	  }
	}
      } else if ((GameCanvas.lastKeys & 0x40) != 0) {
	// Mirrors the left walk with frames 3 and positive steps.
	state = 0;
	if (frames != 3) blocked = false;
	frames = 3;
	if (!blocked) {
	  if (isBlockedToward(3, 4, 0, GameCanvas.tileMap, GameCanvas.solidLayer) || isPastEdge(3, 4)) {
	    blocked = true;
	  } else {
	    posX += 4;
	  }
	}
	if (onGround && !isBlockedToward(3, offsetX, 0, GameCanvas.tileMap, GameCanvas.solidLayer) &&
	    !isPastEdge(3, offsetX)) {
	  posX += offsetX;
	}
	if (holding) {
	  if (findStandingOn(GameCanvas.monsters, holding) == -1) {
	    holding = false;
	  }
	} else if (!carrying) {
	  carriedIndex = findOfKind(GameCanvas.monsters, 4);
	  if (carriedIndex != -1) {
	    carrying = true;
	    ((Monster)GameCanvas.monsters.elementAt(carriedIndex)).state = 5;
	  }
	}
      } else if ((GameCanvas.newKeys & 0x20) != 0) {
	// A throw hands the carried monster the player's facing and sets its health and fallDistance
	// to 0 and its state to 6; with nothing carried the key starts a shot instead.
	if (carrying && carriedIndex != -1) {
	  carrying = false;
	  state = 3;
	  ((Monster)GameCanvas.monsters.elementAt(carriedIndex)).frames = frames;
	  ((Monster)GameCanvas.monsters.elementAt(carriedIndex)).health = 0;
	  ((Monster)GameCanvas.monsters.elementAt(carriedIndex)).fallDistance = 0;
	  ((Monster)GameCanvas.monsters.elementAt(carriedIndex)).state = 6;
	  carriedIndex = -1;
	} else {
	  state = 1;
	}
      } else if ((GameCanvas.newKeys & 1) != 0) {
	// skip slots that are not enabled
	do {
	  // At least one unlockedShots entry must be nonzero or this loop never ends. With {1,0,0,0,0}
	  // it always lands on slot 0.
	  ++shotIndex;
	} while (unlockedShots[shotIndex % unlockedShots.length] == 0);
	// shotType is 7 * (slot + 1), from 7 up to 35.
	switch (shotIndex % unlockedShots.length) {
	case 0: 
	  shotType = 7;
	  break;

	case 1: 
	  shotType = 14;
	  break;

	case 2: 
	  shotType = 21;
	  break;

	case 3: 
	  shotType = 28;
	  break;

	case 4: 
	  shotType = 35;
	  break;
	}
      }
    }

    // Vertical speed is applied first; while airborne with a drift, the player moves 3 px sideways
    // per tick and turns to face that way.
    posY += offsetY;
    if (offsetY != 0 && direction != 0 && !isBlockedToward(direction != -1 ? 3 : 2, 3, 0,
							    GameCanvas.tileMap, GameCanvas.solidLayer) &&
	!isPastEdge(direction != -1 ? 3 : 2, 3)) {
      frames = direction != -1 ? 3 : 2;
      posX += 3 * direction;
    }

    // Standing still vertically: the player stays on the ground if a ground or solid tile lies 2
    // px below above the last row, and otherwise starts falling at 2.
    if (offsetY == 0) {
      if (holding) {
	onGround = true;
      } else if ((isBlockedToward(0, 0, 2, GameCanvas.tileMap, GameCanvas.groundLayer) ||
		  isBlockedToward(0, 0, 2, GameCanvas.tileMap, GameCanvas.solidLayer)) &&
		 posY <= GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight) {
	onGround = true;
      } else {
	offsetY += 2;
	onGround = false;
      }
    } else if (offsetY > 0) {
      // A fall faster than one tile is checked tile by tile: with tileHeight 16 and offsetY 20, 20
      // % 16 = 4, so 20/16 + 1 = 2 checks, at 16 and 32 px down.
      if (offsetY > GameCanvas.tileHeight) {
	int nchecks = offsetY % GameCanvas.tileHeight != 0 ?
	    offsetY / GameCanvas.tileHeight + 1 :
	    offsetY / GameCanvas.tileHeight;
	for (int check = 1; check <= nchecks; check++) {
	  if (findStandingOn(GameCanvas.monsters, holding) != -1) {
	    offsetY = 0;
	    direction = 0;
	    holding = true;
	    onGround = true;
	    posY += check * GameCanvas.tileHeight -
		(posY + check * GameCanvas.tileHeight) % GameCanvas.tileHeight - 6;
	    break;
	  }
	  if (isBlockedToward(0, 0, check * GameCanvas.tileHeight, GameCanvas.tileMap, GameCanvas.groundLayer) ||
	      isBlockedToward(0, 0, check * GameCanvas.tileHeight, GameCanvas.tileMap, GameCanvas.solidLayer) ||
	      posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight) {
	    offsetY = 0;
	    direction = 0;
	    onGround = true;
	    // Snaps to the last pixel row above the tile boundary: posY 100, tileHeight 16, check 1
	    // gives 100 + 16 - 4 - 1 = 111.
	    posY += check * GameCanvas.tileHeight -
		(posY + check * GameCanvas.tileHeight) % GameCanvas.tileHeight - 1;
	    // Clamp below the map: with 10 rows of 16 px, 160 - 16 = 144, then 144 - 0 - 1 = 143.
	    if (posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight) {
	      posY = GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight;
	      posY = posY - posY % GameCanvas.tileHeight - 1;
	    }
	    break;
	  }
	}
      } else {
	int pindex;
	if ((pindex = findStandingOn(GameCanvas.monsters, holding)) != -1) {
	  offsetY = 0;
	  direction = 0;
	  holding = true;
	  onGround = true;
	  // Landing on a monster puts the feet at its top, posY minus its height.
	  posY = ((Monster)GameCanvas.monsters.elementAt(pindex)).posY - ((Monster)GameCanvas.monsters.elementAt(pindex)).size[1];
	} else if (isBlockedToward(0, 0, offsetY + 2, GameCanvas.tileMap, GameCanvas.groundLayer) ||
		   isBlockedToward(0, 0, offsetY + 2, GameCanvas.tileMap, GameCanvas.solidLayer) ||
		   posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight) {
	  offsetY = 0;
	  direction = 0;
	  onGround = true;
	  // posY 100 with tileHeight 16 becomes 100 - 4 + 16 - 1 = 111, the bottom row of the tile it
	  // is in.
	  posY = posY - posY % GameCanvas.tileHeight + GameCanvas.tileHeight - 1;
	  if (posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight) {
	    posY = GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight;
	    posY = posY - posY % GameCanvas.tileHeight - 1;
	  }
	}
      }
      // Gravity adds 2 px per tick while still falling.
      if (offsetY != 0) {
	offsetY += 2;
      }
    } else if (!GameCanvas.tileMap.hasSolidTile(posX - (size[0] / 2 - size[0] / 3), posY - size[1] + offsetY, GameCanvas.solidLayer) &&
	       !GameCanvas.tileMap.hasSolidTile(posX - (size[0] / 2 - size[0] / 3), posY - size[1], GameCanvas.solidLayer) &&
	       !GameCanvas.tileMap.hasSolidTile(posX + (size[0] / 2 - size[0] / 3), posY - size[1] + offsetY, GameCanvas.solidLayer) &&
	       !GameCanvas.tileMap.hasSolidTile(posX + (size[0] / 2 - size[0] / 3), posY - size[1], GameCanvas.solidLayer)) {
      // The head corners 2 px either side of posX were all clear, so rising slows by 2; at 0 it
      // goes straight to 2, so a -14 jump rises 14 + 12 + ... + 2 = 56 px with no tick at the
      // apex.
      offsetY += 2;
      if (offsetY == 0) {
	offsetY += 2;
      }
    } else {
      // Hitting a solid tile overhead flips the speed, so the player falls as fast as it was
      // rising.
      offsetY = -offsetY;
    }

    // Contact only counts while not already hit and not blinking.
    if (state != 5 && !flashing) {
      int index;
      if ((index = findInRange(GameCanvas.monsters, 1, 4)) != -1) {
	// Monsters of type 10 never cause a hit.
	if (((Monster)GameCanvas.monsters.elementAt(index)).type != 10) {
	  // A hit drops any carried monster by calling its beginAttack and switches to hit sequence 5
	  // facing right or 15 facing left.
	  state = 5;
	  System.out.println(carrying + " " + carriedIndex);
	  if (carrying && carriedIndex != -1) {
	    carrying = false;
	    ((Monster)GameCanvas.monsters.elementAt(carriedIndex)).beginAttack();
	  }
	  if (frames == 3) {
	    renderer.setSequence(5);
	  } else if (frames == 2) {
	    renderer.setSequence(15);
	  }
	}
      } else if (GameCanvas.boss != null && overlaps(GameCanvas.boss)) {
	if (carrying) {
	  carrying = false;
	  ((Monster)GameCanvas.monsters.elementAt(carriedIndex)).beginAttack();
	}
	state = 5;
	renderer.setSequence(((frames == 3) ? 5 : 15));
      }
    }

    // blink while invulnerable
    if (flashing) {
      // From 20 the timer counts down and the sprite shows only at 16, 12, 8, 4 and 0, one tick in
      // four; at -1 it resets to 20 and blinking stops.
      health--;
      if (health < 0) {
	health = blinkCount * blinkGroups;
	renderer.shown = true;
	flashing = false;
      } else if (health % blinkGroups == 0) {
	renderer.shown = true;
      } else {
	renderer.shown = false;
      }
    }

    // Each left-facing sequence is its right-facing one plus 10.
    switch (state) {
    case 4: 
      if (carrying) {
	if (frames == 3) {
	  renderer.drawSequenceAt(posX, posY + 1, 8, true);
	} else if (frames == 2) {
	  renderer.drawSequenceAt(posX, posY + 1, 18, true);
	}
      } else if (frames == 3) {
	renderer.drawSequenceAt(posX, posY + 1, 4, true);
      } else if (frames == 2) {
	renderer.drawSequenceAt(posX, posY + 1, 14, true);
      }
      break;
      
    case 0: 
      if (carrying) {
	if (frames == 3) {
	  renderer.drawSequenceAt(posX, posY + 1, 7, true);
	} else if (frames == 2) {
	  renderer.drawSequenceAt(posX, posY + 1, 17, true);
	}
      } else if (frames == 3) {
	renderer.drawSequenceAt(posX, posY + 1, 0, true);
      } else if (frames == 2) {
	renderer.drawSequenceAt(posX, posY + 1, 10, true);
      }
      // Walking returns to idle only once no key is held and the walk sequence has finished.
      if (!GameCanvas.keyHeld && renderer.isSequenceEnd()) {
	state = 4;
      }
      break;
      
    case 6:
      // Airborne jumps play a non-looping sequence after setFrame(1, 2); once landed, the idle
      // sequences play while state stays 6.
      if (carrying) {	  
	if (offsetY != 0) {
	  renderer.setFrame((short)1, (short)2);
	  if (frames == 2) {
	    renderer.drawSequenceAt(posX, posY + 1, 19, false);
	  } else {
	    renderer.drawSequenceAt(posX, posY + 1, 9, false);
	  }
	} else if (frames == 2) {
	  renderer.drawSequenceAt(posX, posY + 1, 18, true);
	} else {
	  renderer.drawSequenceAt(posX, posY + 1, 8, true);
	}
      } else if (offsetY != 0) {
	renderer.setFrame((short)1, (short)2);
	if (frames == 2) {
	  renderer.drawSequenceAt(posX, posY + 1, 16, false);
	} else {
	  renderer.drawSequenceAt(posX, posY + 1, 6, false);
	}
      } else if (frames == 2) {
	renderer.drawSequenceAt(posX, posY + 1, 14, true);
      } else {
	renderer.drawSequenceAt(posX, posY + 1, 4, true);
      }
      break;

    case 1: 
      if (frames == 3) {
	renderer.drawSequenceAt(posX, posY + 1, 1, true);
      } else if (frames == 2) {
	renderer.drawSequenceAt(posX, posY + 1, 11, true);
      }
      // The shot is added to heroShots once, when the shoot sequence ends.
      if (renderer.isSequenceEnd()) {
	// The shot spawns a quarter width ahead and at half height. Its sequence is shotType - 5
	// facing right or shotType - 6 facing left.
	GameCanvas.heroShots.addElement(new Projectile(posX + size[0] / 4, posY - size[1] / 2, frames,
							  frames == 3 ? shotType - 5 : shotType - 6, shotPower,
							  GameCanvas.effectSheet, 0, false));
	state = 4;
      }
      break;
	
    case 5:
      // The hit sequence plays once at 20, then costs one life. Health then drops by 4 per tick:
      // 16, 12, 8, 4, 0, -4. The player then returns to idle with 20 ticks of flashing.
      if (health == blinkCount * blinkGroups) {
	renderer.drawAt(posX, posY + 1, true);
	if (renderer.isSequenceEnd()) {
	  health -= blinkGroups;
	  lives--;
	}
      } else if (health < 0) {
	health = blinkCount * blinkGroups;
	state = 4;
	flashing = true;		
      } else {
	health -= blinkGroups;	
      }
      break;

    case 3: 
      if (frames == 3) {
	renderer.drawSequenceAt(posX, posY + 1, 3, true);
      } else if (frames == 2) {
	renderer.drawSequenceAt(posX, posY + 1, 13, true);
      }
      // A throw returns to idle once its sequence ends.
      if (renderer.isSequenceEnd()) {
	state = 4;
      }
      break;

    // State 2 does nothing in this tick.
    case 2: 
      break;
    }
  }

}
