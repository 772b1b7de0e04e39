/*
 * Moves one shot per instance each tick, from the hero (side 0) or a monster (side 1), and ends it
 * on a tile, a hit or the map edge by setting finished. Hero shots lower a monster's hitPoints and
 * set or check its attackFrame. Monster shots put Player2 into state 5. Shots with frame 15, 16,
 * 29 or 30 that would hit a tile while the hero is free instead disable the hero and add a type 10
 * Monster. The constructor fixes the horizontal speed, and gravity shots recompute their vertical
 * speed from the tick count.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile extends Sprite2
{
    public void render(Graphics graphics){
        this.sprite.drawSequenceAt(this.posX, this.posY, this.frame, true);
        this.sprite.renderParts(GameCanvas.cameraX, GameCanvas.cameraY);
    }

    /**
     * Does nothing while paused. Each tick it moves first and then checks, in this order, tiles,
     * targets and map bounds. The first match ends the shot.
     */
    public void update(){
        if(GameCanvas.paused){
            return;
        }

        // Ticks since creation. Gravity uses it to grow the fall speed.
        this.health++;

        if(!this.noGravity){ // gravity
            // With launchSpeedY 0 this is exactly health: 1, 2, 3 px per tick.
            this.offsetY = -(this.launchSpeedY - 100000 * this.health) / 100000;
        }
        // explosion
        if(!(this.frame == 16 || this.frame == 15 ||
             this.frame == 30 || this.frame == 29) ||
        GameCanvas.hero.disabled ||
        !(hitsSolidAt(this.posX, this.posY, this.offsetX, this.offsetY, GameCanvas.tileMap, GameCanvas.groundLayer) ||
        hitsSolidAt(this.posX, this.posY, this.offsetX, this.offsetY, GameCanvas.tileMap, GameCanvas.solidLayer)
        )){
            // horizontal bullet
            if(this.frames == 2){
                this.posX -= this.offsetX;
            }else{ // right
                this.posX += this.offsetX;
            }
            // vertical bullet
            this.posY += this.offsetY;
            // frames 39 and 40 pass through tiles
            if(this.frame != 39 && this.frame != 40){
                // if bullet hits solid ground
                if(GameCanvas.tileMap.hasSolidTile(this.posX, this.posY, GameCanvas.groundLayer) ||
                GameCanvas.tileMap.hasSolidTile(this.posX, this.posY, GameCanvas.solidLayer)){
                    this.finished = true;
                    GameCanvas.spawnEffect(this.posX, this.posY, false);
                    return;
                }
            }
            // if bullet is mine
            if(this.side == 0){
                int index = -1;
                // if bullet hit monster
                if((index = findInRange(GameCanvas.monsters, 1, 4)) != -1){
                    this.finished = true;
                    GameCanvas.spawnEffect(
                        ((Monster)GameCanvas.monsters.elementAt(index)).posX,
                        ((Monster)GameCanvas.monsters.elementAt(index)).posY - ((Monster)GameCanvas.monsters.elementAt(index)).size[1] / 2,
                        true
                    );
                    // gets hurt
                    ((Monster)GameCanvas.monsters.elementAt(index)).hitPoints -= GameCanvas.hero.attackPower;
                    ((Monster)GameCanvas.monsters.elementAt(index)).hitPoints = ((Monster)GameCanvas.monsters.elementAt(index)).hitPoints < 0 ? 0 : ((Monster)GameCanvas.monsters.elementAt(index)).hitPoints;
                    // The first hit stores the shot frame + 5 for facing 3, or + 6 otherwise.
                    // Frame 9 facing 3, for example, gives 14. A later hit that yields a different
                    // value resets the monster to full health instead.
                    if(((Monster)GameCanvas.monsters.elementAt(index)).attackFrame == 0){
                        ((Monster)GameCanvas.monsters.elementAt(index)).attackFrame = this.frames == 3 ? this.frame + 5 : this.frame + 6;
                    }else if(((Monster)GameCanvas.monsters.elementAt(index)).attackFrame != (this.frames == 3 ? this.frame + 5 : this.frame + 6)){
                        ((Monster)GameCanvas.monsters.elementAt(index)).reset();
                    }
                    return;
                }
            }else{
                // bullet is from monster, if hit player
                if(this.overlaps(GameCanvas.hero)){
                    this.finished = true;
                    Player2.state = 5;
                    if(GameCanvas.hero.frames == 3){
                        Player2.renderer.setSequence(5);
                    }else if(GameCanvas.hero.frames == 2){
                        Player2.renderer.setSequence(15);
                    }
                    return;
                }
            }
            // if not go out of map, exit
            if(this.posX > this.size[0] / 2 && this.posX <= GameCanvas.mapCols * GameCanvas.tileWidth - this.size[0] / 3 && 
            this.posY <= GameCanvas.mapRows * GameCanvas.tileHeight - this.size[1] / 3){ // if not hit anything return
                return;
            }else{ // if go out of map to the edge, destroy
                this.finished = true;
                if(this.side == 0){
                    GameCanvas.spawnEffect(
                        this.posX, this.posY, false
                    );
                }
            }
        }else{ // if is explosion
            // The hero stays disabled until the spawned type 10 monster releases it.
            GameCanvas.hero.disabled = true;
            // Created with type 10, so its first tick moves it straight to the hurt state.
            GameCanvas.monsters.addElement(new Monster(100, 2, this.posX, this.posY, 10, 0, GameCanvas.enemySprite, GameCanvas.effectSheet));
            this.finished = true;
            GameCanvas.spawnEffect(
                this.posX, this.posY, false
            );
        }
    }

    /**
     * The horizontal speed is fixed here from launchSpeed at angle 0, with the same 100000 scale
     * that update uses for vertical speed. Each shot has its own copy of the given sprite and a
     * body of 10 by 9.
     */
    public Projectile(int posX, int posY, int frames, int frame, int launchSpeed, Sprite copy, int side, boolean noGravity){
        this.posX = posX;
        this.posY = posY;
        this.frames = frames;
        this.frame = frame;
        this.launchSpeed = launchSpeed;
        this.launchAngle = 0;
        this.launchSpeedX = GameCanvas.cosScaled(launchAngle) * launchSpeed;
        this.launchSpeedY = GameCanvas.sinScaled(launchAngle) * launchSpeed;
        // Horizontal speed stays fixed for the shot's whole life, and launchSpeed 0 gives 0.
        this.offsetX = this.launchSpeedX / 100000;
        this.offsetY = 0;
        this.size = new byte[]{10, 9};
        this.finished = false;

        this.sprite = copy.copy();
        this.side = side;
        this.noGravity = noGravity;
    }
    public Sprite sprite;
    public int frame, side;
    public boolean noGravity;
}
