/*
 * Runs one enemy per instance as a per-tick state machine. update moves the body, counts timers
 * and sets up each sprite through drawSequenceAt, and render then draws those sprites with the
 * GameCanvas camera offset. A hit from a shot lowers hitPoints and sets attackFrame. The hurt
 * state then plays damage sequences down to zero, and the trapped state counts hitPoints back up
 * from startOffset until reset restores the monster. Carried and flying monsters knock other
 * monsters away through die, break solid tiles, damage the boss and add score to the hero. The
 * stats and sizes tables built in the constructor set each type's behaviour.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Driven by state: 0 spawn, 1 active, 2 hurt, 3 arrow, 4 trapped, 5 carried, 6 flying away, 7
 * knocked away, 8 dying. stats and sizes are indexed by type.
 */
public final class Monster extends Sprite2
{
    /**
     * Only draws. update calls drawSequenceAt on these same sprites every tick, so a sprite drawn
     * here shows what the last update set up. Types 10 and 11 have no body sprite and show only
     * auxSprite and the effect sprites.
     */
    public void render(Graphics graphics){
        // render monster sprites
        if(this.type != 10 && this.type != 11){
            this.sprite.renderParts(GameCanvas.cameraX, GameCanvas.cameraY);
        }
        this.auxSprite.renderParts(GameCanvas.cameraX, GameCanvas.cameraY);
        // overlaySprite, hitSprite and spawnSprite exist only in some states and are set back to
        // null afterwards, so each needs a null check before it is rendered.
        if(this.overlaySprite != null){
            this.overlaySprite.renderParts(GameCanvas.cameraX, GameCanvas.cameraY);
        }
        if(this.hitSprite != null) {
            this.hitSprite.renderParts(GameCanvas.cameraX, GameCanvas.cameraY);
        }
        if(this.spawnSprite != null) {
            this.spawnSprite.renderParts(GameCanvas.cameraX, GameCanvas.cameraY);
        }
    }

    /**
     * Does nothing while GameCanvas.paused is set, so every timer below stops too. Otherwise the
     * switch on state changes position, counters and sprite sequences. After the switch, the body
     * sprite follows posX and posY with the current frame, and any overlay animation plays until
     * its sequence ends.
     */
    public void update(){

        if(GameCanvas.paused){
            return;
        }
        switch(this.state){
            case 0: // spawning
                // Types 0..9 play the spawn sequence (frame 22) after spawnDelay ticks; types
                // 10 and 11 skip it.
                if(this.type < 10){ // normal mobs
                    if(this.spawnDelay > 0){
                        this.spawnDelay--;
                    }else if(this.spawnDelay == 0){ // if delay reached 0
                        // Setting -1 makes this branch run only once, because the countdown above
                        // only runs while spawnDelay is positive.
                        this.spawnDelay = -1;
                        this.frame = 22;
                        this.sprite.shown = true;
                        this.sprite.resetFrame();
                    }
                    if(this.frame == 22 && this.sprite.isSequenceEnd()){ // when spawning done, go active
                        this.state = 1;
                        // After spawning, the body frame is the type itself, so type 3 shows frame
                        // 3.
                        this.frame = this.type;
                        this.sprite.resetFrame();
                    }
                }else{
                    if(this.type == 10){
                        // Type 10 starts already hurt, with maxHealth 30 and hitPoints 20. Since 20
                        // sits on a band boundary, the first hurt sequence appears only once
                        // hitPoints recovers to 21.
                        this.state = 2; 
                        // stepTimer is the number of ticks between hit point steps in the hurt and
                        // trapped states.
                        this.stepTimer = 5;
                        this.hitPoints -= 10;
                        // attackFrame selects the hurt and trapped sequences, which are all
                        // derived from it as attackFrame minus 4 to attackFrame.
                        this.attackFrame = GameCanvas.hero.shotType;
                    }else{
                        this.state = 1;
                        // The body is shown at once because this path plays no spawn sequence.
                        this.sprite.shown = true;
                        this.frame = this.type;
                        this.sprite.resetFrame();
                    }
                }break;
            case 1: // active
                // In the active state, health is reused as a tick counter. It resets after passing
                // 10, so a ranged attack is tried every 11th tick and only fires when rollChance
                // returns true.
                this.health++; // attack timer
                if(this.health > 10){
                    this.health = 0;
                    if(this.attackType > 0 && GameCanvas.rollChance()){ // has a ranged attack
                        switch(this.attackType){
                            case 1:
                                // The shot starts a quarter of the body width right of posX and
                                // half the body height above posY, and travels in the monster's
                                // facing. Its frame depends on facing, 42 for facing 3 and 41
                                // otherwise. launchSpeed 8 gives it horizontal speed, side 1 marks
                                // it as a monster shot, and noGravity true keeps it level.
                                GameCanvas.monsterShots.addElement(new Projectile(
                                    this.posX + this.size[0] / 4,
                                    this.posY - this.size[1] / 2,
                                    this.frames,
                                    this.frames == 3 ? 42 : 41,
                                    8,
                                    GameCanvas.effectSheet,
                                    1,
                                    true
                                ));break;
                            case 2:
                                // Uses sequence 0 for both facings.
                                GameCanvas.monsterShots.addElement(new Projectile(
                                    this.posX + this.size[0] / 4,
                                    this.posY - this.size[1] / 2,
                                    this.frames,
                                    0,
                                    8,
                                    GameCanvas.effectSheet,
                                    1,
                                    true
                                ));break;
                            case 3:
                                // Frames 39 and 40 are the ones Projectile lets fly through ground
                                // and solid tiles.
                                GameCanvas.monsterShots.addElement(new Projectile(
                                    this.posX + this.size[0] / 4,
                                    this.posY - this.size[1] / 2,
                                    this.frames,
                                    this.frames == 3 ? 40 : 39,
                                    8,
                                    GameCanvas.effectSheet,
                                    1,
                                    true
                                ));break;
                            case 4: // falling shot
                                // launchSpeed 0 makes launchSpeedX and launchSpeedY 0. The shot
                                // then has no horizontal speed and, since gravity applies, drops by
                                // health px per tick: 1, 2, 3...
                                GameCanvas.monsterShots.addElement(new Projectile(
                                    this.posX + this.size[0] / 4,
                                    this.posY - this.size[1] / 2,
                                    this.frames,
                                    this.frames == 3 ? 40 : 39,
                                    0,
                                    GameCanvas.effectSheet,
                                    1,
                                    false
                                ));break;
                        }
                    }
                }
                // moveMode comes from stats[type][0]. Mode 4 (types 10 and 11) matches no case
                // and never moves.
                switch(this.moveMode){
                    case 0: // follow ground
                        // walk and patrol only start falls and flip facing. The horizontal step
                        // itself is applied below.
                        walk();break;
                    case 1: // patrol ground
                        patrol(true);break;
                    case 2: // choice movement, randomize angle
                        // Flyers first apply the offsets chosen on the previous tick, then
                        // chooseMove picks the next ones. The horizontal step below skips mode 2,
                        // so flyers are not moved twice.
                        this.posY += this.offsetY;
                        this.posX += this.offsetX;
                        chooseMove();break;
                    case 3: // patrol
                        patrol(false);break;
                }
                // changing frame of monster based on facing direction
                if(this.type > 1 && this.type < 10){
                    if(this.frames == 3){
                        this.frame = this.type + 10;
                    }else if(this.frames == 2){
                        this.frame = this.type;
                    }
                }
                // Facing 2 moves left and facing 3 moves right by offsetX. A monster that is
                // falling (offsetY not 0) keeps its x.
                if(this.moveMode != 2 && this.offsetY == 0){ // if monster wants to move left or right and is not falling
                    if(this.frames == 2){
                        this.posX -= this.offsetX;
                    }else if(this.frames == 3){
                        this.posX += this.offsetX;
                    }
                }
                // Any damage drops hitPoints below maxHealth and switches to hurt.
                if(this.hitPoints < this.maxHealth){
                    this.state = 2; 
                    this.stepTimer = 5;
                }break;
            case 2: // hurt, sequence follows remaining health
                // The bands exclude their bounds. With maxHealth 40 they are 27..39, 14..25 and
                // 1..12, so a hitPoints of exactly 26 or 13 keeps whatever sequence is already set.
                if(this.hitPoints < this.maxHealth && this.hitPoints > this.maxHealth * 2 / 3){
                    // Each band moves one step along the sequences, from attackFrame - 4 for light
                    // damage to attackFrame - 2 near zero. With attackFrame 20, hitPoints 35 of 40
                    // plays 16, 20 plays 17 and 5 plays 18, and zero plays 19 and hides the body.
                    this.auxSprite.drawSequenceAt(this.posX, this.posY, this.attackFrame - 4, true);
                }else if(this.hitPoints < this.maxHealth * 2 / 3 && this.hitPoints > this.maxHealth / 3){
                    this.auxSprite.drawSequenceAt(this.posX, this.posY, this.attackFrame - 3, true);
                }else if(this.hitPoints < this.maxHealth / 3 && this.hitPoints > 0){
                    this.auxSprite.drawSequenceAt(this.posX, this.posY, this.attackFrame - 2, true);
                }else if(this.hitPoints == 0){
                    this.auxSprite.drawSequenceAt(this.posX, this.posY, this.attackFrame - 1, true);
                    this.sprite.shown = false;
                }
                // This is reached once hitPoints is 0 and the last sequence is set. hitPoints then
                // drops to the negative startOffset, which the trapped state counts up from.
                if(this.auxSprite.sequence == this.attackFrame - 1){
                    // Entering the trapped state makes the body attackSize (16 by 21). It also
                    // gives spawnSprite and hitSprite their own copies of auxSprite, for the
                    // trapped effect and the release animation.
                    this.state = 4;
                    this.size = this.attackSize;
                    this.spawnSprite = this.auxSprite.copy();
                    this.hitPoints = startOffset;
                    this.hitSprite = this.auxSprite.copy();
                }
                // After the switch to state 4 above, hitPoints is negative, so this block still
                // runs once in this tick.
                if(this.hitPoints != 0){
                    // transform back to holding monster
                    this.stepTimer--;
                    if(this.stepTimer <= 0){
                        this.hitPoints = (this.hitPoints + 1 > this.maxHealth) ? this.maxHealth : this.hitPoints + 1;
                        this.stepTimer = 5;
                    }
                    if(this.hitPoints != this.maxHealth){
                        // Keeps the damage sequence visible while recovering. Reaching maxHealth
                        // returns the monster to active, and type 10 is also marked finished and
                        // frees the hero.
                        this.auxSprite.shown = true;
                    }else{
                        // finish transforming
                        if(this.type == 10){
                            GameCanvas.hero.disabled = false;
                            this.finished = true;
                        }
                        this.auxSprite.shown = false;
                        this.state = 1;
                    }
                }
                break;
            case 3: // spawn
                // Passes true to drawSequenceAt only until the first loop completes. After that it
                // passes false.
                if(this.health == 0){
                    this.auxSprite.drawSequenceAt(this.posX, this.posY, 45, true);
                }else{
                    this.auxSprite.drawSequenceAt(this.posX, this.posY, 45, false);
                }
                if(this.auxSprite.isLoopEnd()){
                    // health counts completed loops of sequence 45.
                    this.health++;
                    // After 5 loops the arrow sets finished and restarts its count.
                    if(this.health >= 5){
                        this.finished = true;
                        this.health = 0;
                    }
                }
                break;
            case 4: // trapped
                // Trapped monsters with attackFrame 14 or 35 stay where they are. All others start
                // falling when nothing is 2 px below them and then keep falling through fall.
                if(this.attackFrame != 14 && this.attackFrame != 35){
                    if(this.offsetY == 0){
                        // offsetY starts at 2 only when isBlockedToward reports nothing 2 px
                        // below on either layer.
                        if(!isBlockedToward(0, 0, 2, GameCanvas.tileMap, GameCanvas.groundLayer) && !isBlockedToward(0, 0, 2, GameCanvas.tileMap, GameCanvas.solidLayer)){
                            this.offsetY += 2;
                        }
                    }else{
                        fall();
                    }
                }
                // The final damage sequence, attackFrame - 1, plays through once. Then the looping
                // attackFrame sequence takes over, shifted by wobbleOffset.
                if(this.auxSprite.sequence == this.attackFrame - 1){
                    this.auxSprite.drawSequenceAt(this.posX, this.posY, this.attackFrame - 1, true);
                    if(this.auxSprite.isSequenceEnd()){
                        this.auxSprite.setSequence(this.attackFrame);
                    }
                }else{
                    this.auxSprite.drawSequenceAt(this.posX + this.wobbleOffset, this.posY, this.attackFrame, true);
                }
                // Each tick, the parity of a random int picks sequence 43 or 44, drawn half the
                // body height above posY. Negative odd remainders (-1) also give 44.
                this.spawnSprite.drawSequenceAt(this.posX + this.wobbleOffset, this.posY - this.size[1] / 2, GameCanvas.random.nextInt() % 2 == 0 ? 43 : 44, true);
                // Shaking starts only once hitPoints has climbed to -10, close to release. The
                // offset is +1 one tick in four and -1 otherwise, so timer values 1, 2 and 3 give
                // -1 and 4 gives +1.
                if(this.hitPoints >= -10){
                    this.wobbleTimer++;
                    if(this.wobbleTimer % 4 == 0){
                        this.wobbleOffset = 1;
                    }else{
                        this.wobbleOffset = -1;
                    }
                }
                // hitPoints climbs one step every 5 ticks. With startOffset -100 it takes 96 * 5 =
                // 480 ticks to reach -4 and play the release.
                if(this.hitPoints >= -4){
                    // Plays release sequence 38 at 8 px above posY. When it ends, both effect
                    // sprites are dropped and reset brings the monster back to active at full
                    // health.
                    this.hitSprite.drawSequenceAt(this.posX, this.posY - 8, 38, true);
                    if(this.hitSprite.isSequenceEnd()){
                        this.hitSprite = null;
                        this.spawnSprite = null;
                        reset();
                    }
                }else{
                    this.stepTimer--;
                    if(this.stepTimer <= 0){
                        this.hitPoints++;
                        this.stepTimer = 5;
                    }
                }break;
            case 5: // carried above hero
                // hitPoints is pinned to startOffset every tick, so the trap countdown does not
                // advance while the monster is carried.
                this.hitPoints = startOffset;
                // Follows the hero's position and is placed 21 px above its posY.
                this.posX = GameCanvas.hero.posX;
                this.posY = GameCanvas.hero.posY - 21;
                // Touching any monster while carried makes this one die, which can also knock the
                // other one away.
                if(collidesWithAny(this, GameCanvas.monsters)){
                    this.die();
                    break;
                }
                this.auxSprite.drawSequenceAt(this.posX, this.posY, this.attackFrame, true);
                this.spawnSprite.drawSequenceAt(this.posX, this.posY - this.size[1] / 2, GameCanvas.random.nextInt() % 2 == 0 ? 43 : 44, true);
                break;
            case 6: // flying away
                // launchSpeedX and launchSpeedY are scaled by 100000, so dividing gives whole
                // pixels per tick. health counts the ticks since launch.
                this.offsetX = this.launchSpeedX / 100000;
                this.health++;
                // offsetY goes up by one each tick from 1 - launchSpeedY / 100000, which draws an
                // arc. With launchSpeedY 800000, offsetY is -7 at health 1 and 0 at health 8; the
                // division truncates toward zero.
                this.offsetY = -(this.launchSpeedY - 100000 * this.health) / 100000;
                // fallDistance adds up downward steps and subtracts upward ones, so it holds the
                // net drop since launch.
                this.fallDistance += this.offsetY;
                if(this.frames == 2){
                    // Facing 2 flies left.
                    this.offsetX = -this.offsetX;
                }
                // x only changes while the step keeps the monster inside the map: at most the map
                // width minus one body width on the right, and more than one body width from the
                // left edge.
                if((this.offsetX > 0 && this.posX + this.offsetX < GameCanvas.mapCols * GameCanvas.tileWidth - this.size[0]) ||
                (this.offsetX < 0 && this.posX + this.offsetX > this.size[0])){
                    // hit wall side
                    if(this.attackFrame != 7 && this.attackFrame != 35){
                        if(!isBlockedToward(this.frames, this.frames == 2 ? -Math.abs(this.offsetX) : Math.abs(this.offsetX), 0, GameCanvas.tileMap, GameCanvas.solidLayer)){
                            this.posX += this.offsetX;
                        }
                    }else{
                        this.posX += this.offsetX;
                    }
                }
                this.posY += this.offsetY;
                if(collidesWithAny(this, GameCanvas.monsters)){
                    this.die();
                    break;
                }
                // HIT BOSS
                if(GameCanvas.boss != null && this.overlaps(GameCanvas.boss)){
                    this.state = 8;
                    if(this.attackFrame != 28 && this.attackFrame != 35){
                        GameCanvas.boss.hitPoints = (GameCanvas.boss.hitPoints - GameCanvas.hero.attackPower < 0) ? 0 : GameCanvas.boss.hitPoints - GameCanvas.hero.attackPower;
                    }else{
                        GameCanvas.boss.hitPoints = (GameCanvas.boss.hitPoints - GameCanvas.hero.attackPower * 2 < 0) ? 0 : GameCanvas.boss.hitPoints - GameCanvas.hero.attackPower * 2;
                    }
                    GameCanvas.boss.state = 0;
                    break;
                }
                // Steps larger than one tile are checked one tile at a time so the monster cannot
                // pass through a floor. checks rounds up: offsetY 20 with 16-px tiles gives 2
                // checks.
                if(this.offsetY > GameCanvas.tileHeight){
                    int checks = this.offsetY % GameCanvas.tileHeight == 0 ? this.offsetY / GameCanvas.tileHeight : this.offsetY / GameCanvas.tileHeight + 1;
                    for(int check = 1; check <= checks; check++){
                        // check if mob hits breakable tile and free
                        if((this.attackFrame == 7 || this.attackFrame == 35) &&
                        Sprite2.isSolid(this.posX + this.offsetX, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.tileMap, GameCanvas.solidLayer)){
                            System.out.println((this.posY - this.size[1] / 2 + this.offsetY + 2) + " " + (this.posX + this.offsetX));
                            // Prefers the tile 16 px behind the facing direction when isSolid holds
                            // there, otherwise the one under posX + offsetX.
                            if(this.frames == 2){
                                if(Sprite2.isSolid(this.posX + this.offsetX + 16, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.tileMap, GameCanvas.solidLayer)){
                                    GameCanvas.tileMap.clearTile(this.posX + this.offsetX + 16, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.solidLayer);
                                }else{
                                    GameCanvas.tileMap.clearTile(this.posX + this.offsetX, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.solidLayer);
                                }
                            }else if(this.frames == 3){
                                if(Sprite2.isSolid(this.posX + this.offsetX - 16, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.tileMap, GameCanvas.solidLayer)){
                                    GameCanvas.tileMap.clearTile(this.posX + this.offsetX - 16, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.solidLayer);
                                }else{
                                    GameCanvas.tileMap.clearTile(this.posX + this.offsetX, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.solidLayer);
                                }
                            }
                            System.out.println(GameCanvas.tileMap.hasSolidTile(this.posX + this.offsetX, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.solidLayer));
                            this.state = 8; // monster dies
                            break;
                        }else if(isBlockedToward(0, 0, check * GameCanvas.tileHeight, GameCanvas.tileMap, GameCanvas.groundLayer) ||
                        this.posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight){
                            this.offsetY = 0;
                            // Snaps to the last pixel row of the tile above the blocking one. With
                            // 16-px tiles, posY 37 and check 1 give 37 + 16 - 5 - 1 = 47.
                            this.posY += check * GameCanvas.tileHeight - (this.posY + check * GameCanvas.tileHeight) % GameCanvas.tileHeight - 1;
                            // A landing below the map's last row is clamped to the last pixel row
                            // of the tile above it. With 12 rows of 16 px, that is 176 - 0 - 1 =
                            // 175.
                            if(this.posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight){ // fall into pit
                                this.posY = GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight; // set posY at bottom
                                this.posY = this.posY - this.posY % GameCanvas.tileHeight - 1;
                            }
                            // finds the tile to move to at bottom
                            if(this.fallDistance > 2 * GameCanvas.tileHeight){ // fell from height over 2
                                this.state = 8; // monster dies
                                break;
                            }else{
                                beginAttack();
                                break;
                            }
                        }
                    }
                }else{
                    // Same tile breaking as above, for steps no larger than one tile. This branch
                    // also shows a break animation and updates props.
                    if((this.attackFrame == 7 || this.attackFrame == 35) &&
                    // check for obstacles at one block below monster self
                    Sprite2.isSolid(this.posX + this.offsetX, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.tileMap, GameCanvas.solidLayer)){
                        // HIT BLOCK
                        // destroy block
                        this.overlaySprite = this.auxSprite.copy();
                        this.overlaySprite.sequence = 37;
                        // Row and column of the solid layer from posX and posY. These starting
                        // values are used only when frames is neither 2 nor 3. Example: origin 0,
                        // 16-px cells and posY 50 give row 3.
                        int levelIdx = (this.posY - GameCanvas.tileMap.getOriginY(GameCanvas.solidLayer)) / GameCanvas.tileMap.getCellHeight(GameCanvas.solidLayer);
                        int cellIdx = (this.posX - GameCanvas.tileMap.getOriginX(GameCanvas.solidLayer)) / GameCanvas.tileMap.getCellWidth(GameCanvas.solidLayer);
                        if(this.frames == 2){
                            if(Sprite2.isSolid(this.posX + this.offsetX + 16, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.tileMap, GameCanvas.solidLayer)){
                                GameCanvas.tileMap.clearTile(this.posX + this.offsetX + 16, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.solidLayer);
                                levelIdx = (this.posY - this.size[1] / 2 + this.offsetY + 2 - GameCanvas.tileMap.getOriginY(GameCanvas.solidLayer)) / GameCanvas.tileMap.getCellHeight(GameCanvas.solidLayer);
                                cellIdx = (this.posX + this.offsetX + 16 - GameCanvas.tileMap.getOriginX(GameCanvas.solidLayer)) / GameCanvas.tileMap.getCellWidth(GameCanvas.solidLayer);
                            }else{
                                GameCanvas.tileMap.clearTile(this.posX + this.offsetX, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.solidLayer);
                                levelIdx = (this.posY - this.size[1] / 2 + this.offsetY + 2 - GameCanvas.tileMap.getOriginY(GameCanvas.solidLayer)) / GameCanvas.tileMap.getCellHeight(GameCanvas.solidLayer);
                                cellIdx = (this.posX + this.offsetX - GameCanvas.tileMap.getOriginX(GameCanvas.solidLayer)) / GameCanvas.tileMap.getCellWidth(GameCanvas.solidLayer);
                            }
                        }else if(this.frames == 3){
                            if(Sprite2.isSolid(this.posX + this.offsetX - 16, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.tileMap, GameCanvas.solidLayer)){
                                GameCanvas.tileMap.clearTile(this.posX + this.offsetX - 16, this.posY - this.size[1] / 2 + this.offsetY + 2,  GameCanvas.solidLayer);
                                levelIdx = (this.posY - this.size[1] / 2 + this.offsetY + 2 - GameCanvas.tileMap.getOriginY(GameCanvas.solidLayer)) / GameCanvas.tileMap.getCellHeight(GameCanvas.solidLayer);
                                cellIdx = (this.posX + this.offsetX - 16 - GameCanvas.tileMap.getOriginX(GameCanvas.solidLayer)) / GameCanvas.tileMap.getCellWidth(GameCanvas.solidLayer);
                            }else{
                                GameCanvas.tileMap.clearTile(this.posX + this.offsetX, this.posY - this.size[1] / 2 + this.offsetY + 2, GameCanvas.solidLayer);
                                levelIdx = (this.posY - this.size[1] / 2 + this.offsetY + 2 - GameCanvas.tileMap.getOriginY(GameCanvas.solidLayer)) / GameCanvas.tileMap.getCellHeight(GameCanvas.solidLayer);
                                cellIdx = (this.posX + this.offsetX - GameCanvas.tileMap.getOriginX(GameCanvas.solidLayer)) / GameCanvas.tileMap.getCellWidth(GameCanvas.solidLayer);
                            }
                        }
                        // Called right after the solid layer has changed.
                        GameCanvas.buildMapImage();
                        // pause props placed at the broken tile
                        if(GameCanvas.levelSpawnInfo[GameCanvas.currentStage][1] != -1){
                            for(int i = 0; i < GameCanvas.propSpawnData[GameCanvas.levelSpawnInfo[GameCanvas.currentStage][1]].length; i++){
                                if(levelIdx + 1 == GameCanvas.propSpawnData[GameCanvas.levelSpawnInfo[GameCanvas.currentStage][1]][i][0] &&
                                cellIdx == GameCanvas.propSpawnData[GameCanvas.levelSpawnInfo[GameCanvas.currentStage][1]][i][1]){
                                    ((PickupItem)GameCanvas.props.elementAt(i)).sparkle.shown = true;
                                }
                            }
                        }
                        // Placed at the next cell in both directions: column 2 and row 3 with
                        // 16-px tiles give (48, 64).
                        this.overlaySprite.setPosition((cellIdx + 1) * GameCanvas.tileWidth, (levelIdx + 1) * GameCanvas.tileHeight);
                        this.state = 8;
                        break;
                    }
                    // landed
                    else if(isBlockedToward(0, 0, this.offsetY + 2, GameCanvas.tileMap, GameCanvas.groundLayer) || 
                    this.posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight){
                        // finds the tile to move to at bottom
                        this.offsetY = 0;
                        // Snaps posY to the last pixel row of its current tile. posY 37 with 16-px
                        // tiles gives 37 - 5 + 16 - 1 = 47.
                        this.posY = this.posY - this.posY % GameCanvas.tileHeight + GameCanvas.tileHeight - 1;
                        if(this.posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight){ // fall into pit
                            this.posY = GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight; // set posY at bottom
                            this.posY = this.posY - this.posY % GameCanvas.tileHeight - 1;
                        }
                        if(this.fallDistance > 2 * GameCanvas.tileHeight){ // die after falling from too high
                            this.state = 8;
                        }else{
                            // A soft landing re-enters the trapped state with the type's base
                            // offsets and health 0, much like beginAttack, but without a new
                            // hitSprite.
                            this.state = 4;
                            this.spawnSprite = this.auxSprite.copy();
                            this.offsetX = this.stats[this.type][3];
                            this.offsetY = this.stats[this.type][4];
                            this.health = 0; // resets animation
                        }                        
                    }
                }
                if(this.offsetY != 0){
                    // Gravity while airborne: offsetY grows by 2 each tick.
                    this.offsetY += 2;
                }
                this.auxSprite.drawSequenceAt(this.posX, this.posY, this.attackFrame, true);
                break;
            case 7: // knocked away until off screen
                // Flies 16 px in the facing direction and 8 px up each tick.
                if(this.frames == 3){
                    this.posX += 16;
                    this.posY -= 8;
                }else if(this.frames == 2){
                    this.posX -= 16;
                    this.posY -= 8;
                }
                // These are fixed bounds on raw position, not on map size. The monster finishes
                // once it is half its size past them.
                if(this.posX < -this.size[0] / 2 || this.posX > 176 + this.size[0] / 2 ||
                this.posY < -this.size[1] / 2 || this.posY > 204 + this.size[1] / 2){
                    this.finished = true;
                    if(this.type == 10){ // release hero
                        GameCanvas.hero.disabled = false;
                    }
                    // Points go to hero.score on every stage except 7, 15, 23 and 31.
                    if(GameCanvas.currentStage != 7 && GameCanvas.currentStage != 15 && GameCanvas.currentStage != 23 && GameCanvas.currentStage != 31){
                        GameCanvas.hero.score += this.score; // award monster's points
                    }
                }break;
            case 8: // monster dies
                // Clears the flight's drop so a later flight starts counting from zero.
                this.fallDistance = 0; // reset fallDistance
                
                // attackFrame 28 and 35 play death sequence 46 instead of 36. Either one sets
                // finished when it ends, adds score except on stages 7, 15, 23 and 31, and frees
                // the hero for type 10.
                if(this.attackFrame != 28 && this.attackFrame != 35){
                    this.auxSprite.drawSequenceAt(this.posX, this.posY, 36, true);
                    if(this.auxSprite.isSequenceEnd()){
                        this.finished = true;
                        if(GameCanvas.currentStage != 7 && GameCanvas.currentStage != 15 && GameCanvas.currentStage != 23 && GameCanvas.currentStage != 31){
                            GameCanvas.hero.score += this.score; // award monster's points
                        }
                        if(this.type == 10){ // release hero
                            GameCanvas.hero.disabled = false;
                        }
                    }
                }else{
                    this.auxSprite.drawSequenceAt(this.posX, this.posY, 46, true);
                    if(this.auxSprite.isSequenceEnd()){
                        this.finished = true;
                        if(GameCanvas.currentStage != 7 && GameCanvas.currentStage != 15 && GameCanvas.currentStage != 23 && GameCanvas.currentStage != 31){
                            GameCanvas.hero.score += this.score; // award monster's points
                        }
                        if(this.type == 10){ // release hero
                            GameCanvas.hero.disabled = false;
                        }
                    }
                }
                break;
        }
        
        if(this.type != 10 && this.type != 11){
            this.sprite.drawSequenceAt(this.posX, this.posY, this.frame, true);
        }

        if(this.overlaySprite != null){
            this.overlaySprite.drawFrame(true);
            if(this.overlaySprite.isSequenceEnd()){
                this.overlaySprite = null;
            }
        }
    }

    /**
     * type indexes stats and sizes, so it must be 0..11, or ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public Monster(int id, int frames, int posX, int posY, int type, int spawnDelay, Sprite spritemaps, Sprite auxSprites){
        // stepTimer starts at 0, so chooseMove picks a direction on its first call, since 0 modulo
        // any interval is 0.
        this.state = 0; this.stepTimer = 0;
        // per type: moveMode, health / 10, attack length / 10, offsetX, offsetY, attackType, score, move interval
        this.stats = new int[][]{
            {0, 4, 10, 1, 0, 0, 100, 0},
            {2, 4, 10, 2, 2, 0, 100, 30},
            {3, 4, 10, 3, 0, 0, 200, 30},
            {0, 4, 10, 4, 0, 3, 250, 0},
            {2, 4, 10, 4, 4, 0, 250, 30},
            {2, 4, 10, 2, 2, 0, 300, 10},
            {0, 4, 5, 1, 0, 0, 100, 0},
            {0, 4, 10, 2, 0, 0, 200, 0},
            {0, 4, 10, 3, 0, 1, 300, 0},
            {0, 4, 10, 2, 0, 2, 300, 0},
            {4, 3, 2, 0, 0, 0, 0, 0},
            {4, 0, 0, 0, 0, 0, 0, 0}
        };
        // Width and height per type. Type 8, for example, is 24 by 25.
        this.sizes = new byte[][] {
            { 14, 15 }, { 10, 7 }, { 14, 14 }, { 16, 17 }, { 16, 13 }, { 16, 24 },
            { 16, 8 }, { 16, 15 }, { 24, 25 }, { 18, 25 }, { 16, 21 }, { 7, 28 },
        };
        // attackSize is the body size while trapped. deadSize is set by die for attackFrame 28 or
        // 35, so overlaps reaches monsters in a wider area.
        this.attackSize = new byte[]{16, 21};
        this.deadSize = new byte[]{64, 68};
        this.fallDistance = 0;
        this.moveChoice = 0;

        // monsters properties
        this.id = id; // monster id
        this.posX = posX;
        this.posY = posY;
        this.type = type; // value for monster behaviour
        this.frames = frames; // direction facing
        this.spawnDelay = spawnDelay; // spawn countdown, -1 once spawned
        // The body frame starts as the type. The spawn sequence replaces it with 22 until spawning
        // ends.
        this.frame = type;
        this.moveMode = this.stats[type][0];
        // hitPoints is stats[1] * 10, which is 40 for most types. startOffset is -stats[2] * 10:
        // -100, -50 for type 6, -20 for type 10.
        this.hitPoints = this.stats[type][1] * 10;
        this.maxHealth = this.hitPoints;
        this.startOffset = -this.stats[type][2] * 10; // health value while trapped
        this.offsetX = this.stats[type][3];
        this.offsetY = this.stats[type][4];
        this.attackType = this.stats[type][5];
        this.score = this.stats[type][6];
        // size refers to the row of sizes itself, as an array reference. reset reassigns it the
        // same way after the trapped states replaced it.
        this.size = this.sizes[type];
        this.launchSpeed = 8;
        this.launchAngle = 0;
        // launchSpeedX and launchSpeedY are divided by 100000 in the flying-away state, so they
        // carry that scale.
        this.launchSpeedX = GameCanvas.cosScaled(this.launchAngle) * launchSpeed;
        this.launchSpeedY = GameCanvas.sinScaled(this.launchAngle) * launchSpeed;
        // The body stays hidden until the spawn sequence or the type 11 path shows it.
        this.sprite = spritemaps.copy();
        this.sprite.shown = false;
        this.auxSprite = auxSprites.copy();
        this.finished = false;
        // Type 11 skips spawning and starts looping sequence 45 at once.
        if(type == 11){ //  if monster is arrow
            this.state = 3;
            this.auxSprite.shown = true;
            this.auxSprite.setSequence(45);
        }else{
            this.auxSprite.shown = false;
        }
    }
    /**
     * hitPoints runs from maxHealth down to 0 while hurt, then from startOffset up to -4 while
     * trapped. state takes the values listed in the class comment.
     */
    public int type, hitPoints, maxHealth, frame, moveMode, startOffset, attackType, state;
    private int spawnDelay;
    public Sprite sprite;
    public Sprite auxSprite;
    public Sprite overlaySprite;
    public Sprite hitSprite;
    public Sprite spawnSprite;
    /**
     * Horizontal shake of +1, -1 or 0, applied to the trapped sprites.
     */
    private int wobbleOffset;
    private int wobbleTimer;
    /**
     * Shared by the hurt and trapped states, as a countdown to the next hit point step, and by
     * chooseMove, as a count of ticks since its last pick.
     */
    private int stepTimer;
    /**
     * 0 means not yet hit. A shot sets it from its own frame, and it selects every hurt, trapped
     * and death sequence.
     */
    public int attackFrame;
    public byte[] attackSize;
    public byte[] deadSize;
    /**
     * Net drop during a flight. The flight state checks it when the monster lands.
     */
    public int fallDistance;
    /**
     * Last direction picked by chooseMove, from 0 to 7.
     */
    private int moveChoice;
    public byte[][] sizes;
    public int[][] stats;

    /**
     * Swaps facing between 2 and 3. Any other value is left as it is.
     */
    private void turnAround(){
        if(this.frames == 2){
            this.frames = 3;
        }else if(this.frames == 3){
            this.frames = 2;
        }
    }

    /**
     * On the ground, starts a fall when nothing is 2 px below. It then turns around unless the
     * cell past each edge of the body has ground 2 px below and no solid tile 2 px above, and both
     * edges stay inside the map. Both sides are checked whatever the facing, so a problem on
     * either side flips facing.
     */
    private void walk(){
        if(this.offsetY == 0) {
            // free fall
            if(!isBlockedToward(0, 0, 2, GameCanvas.tileMap, GameCanvas.groundLayer) &&
            !isBlockedToward(0, 0, 2, GameCanvas.tileMap, GameCanvas.solidLayer)){
                // An offsetY of 2 makes the next call go to fall instead.
                this.offsetY += 2;
            }
            // stop at wall or pit
            if(
                (this.posX - this.offsetX >= this.size[0] / 2 &&
                // free space ahead at next block
                GameCanvas.tileMap.hasSolidTile(this.posX - this.size[0] / 2 - this.offsetX, this.posY + 2, GameCanvas.groundLayer)) &&
                !GameCanvas.tileMap.hasSolidTile(this.posX - this.size[0] / 2 - this.offsetX, this.posY - 2, GameCanvas.solidLayer) &&
                (this.posX + this.offsetX <= GameCanvas.mapCols * GameCanvas.tileWidth - this.size[0] / 2 &&
                // is free space ahead at next block 
                GameCanvas.tileMap.hasSolidTile(this.posX + this.size[0] / 2 + this.offsetX, this.posY + 2, GameCanvas.groundLayer)) &&
                !GameCanvas.tileMap.hasSolidTile(this.posX + this.size[0] / 2 + this.offsetX, this.posY - 2, GameCanvas.solidLayer)
            ){
                // movement on how monster stand on ground
            } else{
                turnAround();
            }
        }else{ // monster is fall
            fall();
        }
    }

    /**
     * Same edge checks as walk, except for the ground-ahead test, so patrolling monsters do not
     * turn at pits. With jump false (mode 3), a monster on the ground never starts falling here.
     */
    private void patrol(boolean jump){
        if(this.offsetY == 0){ 
            if(jump){
                if(!isBlockedToward(0, 0, 2, GameCanvas.tileMap, GameCanvas.groundLayer) &&
                !isBlockedToward(0, 0, 2, GameCanvas.tileMap, GameCanvas.solidLayer)){
                    this.offsetY += 2;
                }
            }
            // stop at wall or pit
            if((this.posX - this.offsetX >= this.size[0] / 2 &&
                // free space ahead at next block
                !GameCanvas.tileMap.hasSolidTile(this.posX - this.size[0] / 2 - this.offsetX, this.posY - 2, GameCanvas.solidLayer)) &&
                (this.posX + this.offsetX <= GameCanvas.mapCols * GameCanvas.tileWidth - this.size[0] / 2 &&
                // free space ahead at next block
                !GameCanvas.tileMap.hasSolidTile(this.posX + this.size[0] / 2 + this.offsetX, this.posY - 2, GameCanvas.solidLayer)
            )){
                // movement on how monster stand on ground
            } else {
                turnAround();
            }
        }else{ // monster is fall
            fall();
        }
    }

    /**
     * Moves down by offsetY and stops on ground or solid tiles. Steps over one tile are checked
     * one tile at a time. A landing snaps posY to the last pixel row of a tile and is clamped
     * above the map's last row. Otherwise offsetY keeps growing by 2, so steps go 2, 4, 6 and so
     * on.
     */
    private void fall(){
        this.posY += this.offsetY;
        // finds the tile to move to at bottom
        if(this.offsetY > GameCanvas.tileHeight){
            int checks = this.offsetY % GameCanvas.tileHeight == 0 ? this.offsetY / GameCanvas.tileHeight : this.offsetY / GameCanvas.tileHeight + 1;
            for(int check = 1; check <= checks; check++){
                if(isBlockedToward(0, 0, check * GameCanvas.tileHeight, GameCanvas.tileMap, GameCanvas.groundLayer) ||
                isBlockedToward(0, 0, check * GameCanvas.tileHeight, GameCanvas.tileMap, GameCanvas.solidLayer) || 
                this.posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight){
                    this.offsetY = 0;
                    // Same snap as in the flight state. posY 37 with check 1 and 16-px tiles lands
                    // at 47.
                    this.posY += check * GameCanvas.tileHeight - (this.posY + check * GameCanvas.tileHeight) % GameCanvas.tileHeight - 1;
                    if(this.posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight){ // fall into pit
                        this.posY = GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight; // set posY at bottom
                        this.posY = this.posY - this.posY % GameCanvas.tileHeight - 1;
                    }
                    break;
                }
            }
        }else{ // falling less than one tile
            if(isBlockedToward(0, 0, this.offsetY + 2, GameCanvas.tileMap, GameCanvas.groundLayer) ||
            isBlockedToward(0, 0, this.offsetY + 2, GameCanvas.tileMap, GameCanvas.solidLayer) || 
            this.posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight){
                this.offsetY = 0;
                // posY 20 with 16-px tiles snaps to 31.
                this.posY = this.posY - this.posY % GameCanvas.tileHeight + GameCanvas.tileHeight - 1;
                if(this.posY > GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight){ // fall into pit
                    this.posY = GameCanvas.mapRows * GameCanvas.tileHeight - GameCanvas.tileHeight; // set posY at bottom
                    this.posY = this.posY - this.posY % GameCanvas.tileHeight - 1;
                }
            }
        }
        if(this.offsetY != 0){
            this.offsetY += 2;
        }
    }

    /**
     * Only types with moveMode 2 call this (types 1, 4 and 5), and their intervals are 30, 30 and
     * 10 ticks. Every interval, it picks one of eight directions from the type's base offsets,
     * with positive offsetY meaning down. It then reverses any component that would leave the map
     * and sets facing from the sign of offsetX.
     */
    private void chooseMove(){
        // random direction                    
        if(this.stepTimer % stats[this.type][7] == 0){
            // Math.abs of a remainder of 8 gives 0 to 7 even for negative ints.
            this.moveChoice = Math.abs(GameCanvas.random.nextInt() % 8);
            // type 4 never moves diagonally
            if(this.type == 4){
                // Rerolls until the pick is even, so type 4 only moves down, left, up or right.
                while(this.moveChoice == 1 || this.moveChoice == 3 || this.moveChoice == 5 || this.moveChoice == 7){
                    this.moveChoice = Math.abs(GameCanvas.random.nextInt() % 8);
                }
            }
            switch(this.moveChoice){
                case 0:
                    this.offsetX = 0;
                    this.offsetY = stats[this.type][4]; break; // bottom
                case 1:
                    this.offsetX = -stats[this.type][3];
                    this.offsetY = stats[this.type][4]; break; // bottom-left
                case 2:
                    this.offsetX = -stats[this.type][3];
                    this.offsetY = 0; break; // left
                case 3:
                    this.offsetX = -stats[this.type][3];
                    this.offsetY = -stats[this.type][4]; break; // top-left
                case 4:
                    this.offsetX = 0;
                    this.offsetY = -stats[this.type][4]; break; // top
                case 5:
                    this.offsetX = stats[this.type][3];
                    this.offsetY = -stats[this.type][4]; break; // top-right
                case 6: 
                    this.offsetX = stats[this.type][3];
                    this.offsetY = 0; break; // right
                case 7:
                    this.offsetX = stats[this.type][3];
                    this.offsetY = stats[this.type][4]; break; // bottom-right
            }
        }
        this.stepTimer++;
        // Detect left or right wall
        // detect or change dash direction
        if((this.posX + this.offsetX > GameCanvas.mapCols * GameCanvas.tileWidth - this.size[0] / 2) ||
        (this.offsetX < 0 && this.posX + this.offsetX < this.size[0] / 2)){
            this.offsetX = -this.offsetX;
        }
        if((this.posY + this.offsetY < this.size[1] / 2) ||
        (this.offsetY > 0 && this.posY + this.offsetY > GameCanvas.mapRows * GameCanvas.tileHeight - this.size[1] / 2)){
            this.offsetY = -this.offsetY;
        }
        // An offsetX of 0 faces 2.
        if(this.offsetX > 0){
            this.frames = 3;
        }else{
            this.frames = 2;
        }
    }

    /**
     * Sends this monster into the dying state, ends the hero's carrying and adds 200 points except
     * on stages 7, 15, 23 and 31. Normally only the first monster it collides with is knocked
     * away, in this monster's facing. With attackFrame 28 or 35, the body grows to deadSize and
     * every overlapping monster with another id is knocked away.
     */
    private void die(){
        this.state = 8;
        GameCanvas.hero.carrying = false;

        if(this.attackFrame != 28 && this.attackFrame != 35){
            int index = -1;
            if(GameCanvas.currentStage != 7 && GameCanvas.currentStage != 15 && GameCanvas.currentStage != 23 && GameCanvas.currentStage != 31){
                GameCanvas.hero.score += 200; // award points
            }
            if((index = findCollisionIndex(this, GameCanvas.monsters)) != -1){
                ((Monster)GameCanvas.monsters.elementAt(index)).state = 7;
                ((Monster)GameCanvas.monsters.elementAt(index)).frames = this.frames;
            }
        }else{
            this.size = this.deadSize;
            if(GameCanvas.currentStage != 7 && GameCanvas.currentStage != 15 && GameCanvas.currentStage != 23 && GameCanvas.currentStage != 31){
                GameCanvas.hero.score += 200; // award points
            }
            for(int i = 0; i < GameCanvas.monsters.size(); i++){
                System.out.println(this.id + " " + ((Monster)GameCanvas.monsters.elementAt(i)).id);
                // Skips any monster with the same id, this one included.
                if(this.id != ((Monster)GameCanvas.monsters.elementAt(i)).id){
                    if(this.overlaps(((Monster)GameCanvas.monsters.elementAt(i)))){
                        System.out.println("die==" + ((Monster)GameCanvas.monsters.elementAt(i)).id);
                        ((Monster)GameCanvas.monsters.elementAt(i)).state = 7;
                        ((Monster)GameCanvas.monsters.elementAt(i)).frames = this.frames;
                    }
                }
            }
        }
    }

    /**
     * Puts a monster back into the trapped state after a short flight. It restores the type's base
     * offsets, clears the health tick counter and makes fresh copies of auxSprite for both effect
     * sprites. It starts a fall when nothing is 2 px below.
     */
    public void beginAttack(){
        this.state = 4; // start animation
        this.offsetX = this.stats[this.type][3];
        this.offsetY = this.stats[this.type][4];
        this.health = 0;
        this.hitSprite = this.auxSprite.copy();
        this.spawnSprite = this.auxSprite.copy();
        // start falling if nothing is below
        if(!isBlockedToward(0, 0, 2, GameCanvas.tileMap, GameCanvas.groundLayer) && 
        !isBlockedToward(0, 0, 2, GameCanvas.tileMap, GameCanvas.solidLayer)){
            this.offsetY += 2;
        }
    }

    /**
     * Restores full health, the type's size and the visible body, clears the shake, and returns to
     * active. attackFrame 0 lets the next hit choose new sequences. Type 10 is instead marked
     * finished and frees the hero.
     */
    public void reset(){
        this.hitPoints = this.maxHealth;
        if(this.type == 10){
            this.finished = true;
            GameCanvas.hero.disabled = false;
        }
        this.state = 1;
        this.size = this.sizes[this.type];
        this.auxSprite.shown = false;
        this.sprite.shown = true;
        this.wobbleOffset = 0;
        this.wobbleTimer = 0;
        this.attackFrame = 0;
        GameCanvas.hero.holding = false;
    }
}
