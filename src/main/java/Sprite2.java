/*
 * Abstract base for game sprites that holds position, box size and game stats, and tests
 * collisions against other sprites and a tile map. overlaps compares boxes in which posX is the
 * horizontal center and posY the bottom edge. isBlockedToward picks two of eight probe points from
 * isBlockedAt and tests each through hitsSolidAt against the TileMap. The finder methods scan a
 * Vector, cast each element to Monster, filter on its state and return the first overlapping
 * index, or -1 if none matches. size must be set before any geometric call, since they all read
 * size[0] and size[1].
 */
import java.util.Vector;

//  Class Sprite2
//		This abstract class define a sprite

public abstract class Sprite2
{
	public int id;
	public int posX, posY;
	/**
	 * Width in size[0] and height in size[1]; both are read as signed bytes.
	 */
	public byte[] size;
	public int frames;
	public boolean finished;
	public int score;
	public int offsetX, offsetY;
	public int launchSpeedX, launchSpeedY;
	public int health;
	public int launchSpeed;
	public int launchAngle;



	public Sprite2()
	{
		launchAngle=0;
	}
    
    
    public void setPosition(int x, int y)
    {
        posX=x;
        posY=y;
    }
    
    public final boolean overlaps(Sprite2 sprite2) {
		boolean collision = false;


		// Each axis counts as hit when this box's left (or top) edge lies inside the other's span,
		// or the other's lies inside this one; edges that only touch still count. With integer
		// halving, width 5 at posX 10 spans 8 to 13.
		if ((((posX-size[0]/2)+size[0])>=((sprite2.posX-sprite2.size[0]/2))
				&& ((posX-size[0]/2)) <= ((sprite2.posX-sprite2.size[0]/2)))
						||
						((posX-size[0]/2) <= ((sprite2.posX-sprite2.size[0]/2)+sprite2.size[0])
		&& ((posX-size[0]/2)) >= ((sprite2.posX-sprite2.size[0]/2))))
			if ((((posY-size[1])+size[1])>=((sprite2.posY-sprite2.size[1]))
					&& ((posY-size[1])) <= ((sprite2.posY-sprite2.size[1])))
					||
					(((posY-size[1]) <= ((sprite2.posY-sprite2.size[1])+sprite2.size[1]))
							&& ((posY-size[1])) >= ((sprite2.posY-sprite2.size[1]))))
				collision=true;

		return collision;
	}

	public static boolean isSolid(int x, int y, TileMap tilemap, int layer) {
		return tilemap.hasSolidTile(x, y, layer);
	}

	// True when the target point (x+deltaX, y+deltaY) hits a tile while the current point does not
	public final boolean hitsSolidAt(int x, int y, int deltaX, int deltaY, TileMap tilemap, int layer) {
		boolean hits = false;


		// A probe already inside a solid tile never reports a hit, so a sprite embedded in a wall
		// is not held in place by it.
		if (isSolid(x+deltaX, y+deltaY, tilemap,layer))
			if (!isSolid(x, y, tilemap,layer))
				hits = true;

		return hits;
	}

	public final boolean isBlockedAt(int x, int y, int deltaX, int deltaY, int cornerIndex, TileMap tilemap, int layer) {
		boolean blocked = false;


		// Probes for width 30, height 40: cases 0/1 at x-15, y-32 / y-8; cases 2/3 at x∓5 on the
		// bottom; cases 4/5 at x+10; cases 6/7 at x∓5 on the top (y-40). Any other index returns
		// false.
		switch (cornerIndex) {
			case 0:
			blocked = hitsSolidAt(x-size[0]/2, y-size[1]*4/5, deltaX, deltaY, tilemap, layer);
			break;
			case 1:
			blocked = hitsSolidAt(x-size[0]/2, y-((size[1]/5)), deltaX, deltaY, tilemap, layer);
			break;
			case 2:
			blocked = hitsSolidAt(x-((size[0]/2)-(size[0]/3)), y, deltaX, deltaY, tilemap, layer);
			break;
			case 3:
			blocked = hitsSolidAt(x+((size[0]/2)-(size[0]/3)), y, deltaX, deltaY, tilemap, layer);
			break;
			case 4:
			blocked = hitsSolidAt(x+((size[0]/3)), y-((size[1]/5)), deltaX, deltaY, tilemap, layer);
			break;
			case 5:
			blocked = hitsSolidAt(x+((size[0]/3)), y-size[1]*4/5, deltaX, deltaY, tilemap, layer);
			break;
			case 6:
			blocked = hitsSolidAt(x+((size[0]/2)-(size[0]/3)), y-size[1], deltaX, deltaY, tilemap, layer);
			break;
			case 7:
			blocked = hitsSolidAt(x-((size[0]/2)-(size[0]/3)), y-size[1], deltaX, deltaY, tilemap, layer);
		}

		return blocked;
	}

	public final boolean isBlockedToward(int direction, int deltaX, int deltaY, TileMap tilemap, int layer) {
		boolean blocked = false;


		switch (direction) {
			case 0:
			// Direction 0 checks the two bottom probes with the deltas as given.
			if (isBlockedAt(posX, posY, deltaX, deltaY, 2, tilemap, layer) || isBlockedAt(posX, posY, deltaX, deltaY, 3, tilemap, layer))
				blocked = true;
			break;
			case 1:
			// Direction 1 checks the top probes with deltaY negated, so callers pass a positive
			// step and it is applied upward.
			if (isBlockedAt(posX, posY, deltaX, -deltaY, 6, tilemap, layer) || isBlockedAt(posX, posY, deltaX, -deltaY, 7, tilemap, layer))
				blocked = true;
			break;
			case 2:
			// Direction 2 checks the left probes with deltaX negated; direction 3 uses the right
			// probes unchanged, and unknown directions return false.
			if (isBlockedAt(posX, posY, -deltaX, deltaY, 0, tilemap, layer) || isBlockedAt(posX, posY, -deltaX, deltaY, 1, tilemap, layer))
				blocked = true;
			break;
			case 3:
			if (isBlockedAt(posX, posY, deltaX, deltaY, 4, tilemap, layer) || isBlockedAt(posX, posY, deltaX, deltaY, 5, tilemap, layer))
				blocked = true;
			break;
			default:
		}
		return blocked;
	}

	/**
	 * Every element must be a Monster or the cast throws. Entries with the same id are skipped,
	 * and the test uses this sprite's overlap, not the argument's.
	 */
	public final boolean collidesWithAny(Sprite2 sprite, Vector groupOfSprites) {
		boolean collision = false;
		int i = 0;
		int count = groupOfSprites.size();
		while (i < count) {
			Sprite2 other = (Monster) groupOfSprites.elementAt(i);
        if (sprite.id!=other.id)
					if ((collision=overlaps(other))) break;
			++i;
		}
		return collision;
	}

	/**
	 * Returns the index of the first non-matching-id element overlapping this sprite, or -1.
	 */
	public final int findCollisionIndex(Sprite2 sprite, Vector groupOfSprites) {
		int index = -1;
		int i = 0;
		int count = groupOfSprites.size();
		while (i < count) {
			Sprite2 other = (Monster) groupOfSprites.elementAt(i);
			
			if (sprite.id!=other.id)
				if (overlaps(other)) {
					index = i;
					break;
				}
			++i;
		}
		return index;
	}

	public final int findInRange(Vector groupOfSprites, int minRange, int maxRange) {
		int index = -1;


		for (int i = 0; i < groupOfSprites.size(); i++) {
			Monster monster = (Monster) groupOfSprites.elementAt(i);
			// The state range is half-open: minRange is included and maxRange excluded.
			if ((monster.state >= minRange) && (monster.state<maxRange))
				if (overlaps(monster)) {
					index = i;
					break;
				}

		}


		return index;
	}

	public final int findOfKind(Vector groupOfSprites, int kind) {
		int i = 0;
		int index = -1;
		while (i < groupOfSprites.size()) {
			Monster monster = (Monster) groupOfSprites.elementAt(i);
			// Only an exact state match is tested for overlap.
			if ((monster.state==kind)) {
				if (overlaps(monster)) {
					index = i;
					break;
				}


			}
			++i;
		}
		return index;
	}

	public final int findStandingOn(Vector groupOfSprites, boolean horizontal) {
		int i = 0;
		int index = -1;
		while (i < groupOfSprites.size()) {
			Monster monster = (Monster) groupOfSprites.elementAt(i);
			Monster other = monster;
			int kind=monster.state;
			// Only monsters in state 4 are considered.
			if ((kind==4))
				if (horizontal) {
					// Strict test: posX must lie strictly inside the other's half-width span and
					// posY below its top edge; nothing bounds posY from below.
					if (((posX) < (other.posX+(other.size[0]/2))
							&& (posX) > (other.posX-(other.size[0]/2))
							&& (posY) > (other.posY-(other.size[1])))) {
						index = i;
						break;
					}
				} else if (overlaps(other)) {
					index = i;
					break;
				}

			++i;
		}


		return index;
	}


}
