/*
 * Drives one map unit that draws itself in one of three modes and moves inside a rectangle of
 * tiles around its home cell. Shared static tables hold per-slot animations and images, and
 * per-route encounter data. setArea must run before updateBehavior, because it computes the area
 * bounds and the first wander and idle lengths. Each updateBehavior call first checks whether the
 * lead party member is inside the chase zone, then runs one step of idling, wandering, chasing or
 * resetting. Chase contact clears active and starts a battle. While the event scene is in state 1,
 * each tile walked through step lowers tilesLeft on the last event of the current group.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Enemy extends Unit{
    
     public static boolean[] spriteNpcActive = new boolean[250];
     public static boolean[] otherNpcActive = new boolean[250];
     public static short[] spriteNpcCell = new short[250];
     public static short[] otherNpcCell = new short[250];
     /** 接触玩家时交给遭遇处理的数据 */
     public static short[][] encounterData = new short[250][3];
     /**
      * Row of encounterData that is passed to startBattle when a chase reaches the player.
      */
     public short routeId;
     /** 怪物动画 */
     public static Animation2[] animations = new Animation2[250];
     /** 怪物位图 */
     public static Image[] images = new Image[250];
     /** 待机时轮流显示的四帧 */
     public static Image[] doorFrames = new Image[4];
     /** 这个怪物所在的格子编号 */
    public short cell;
    public byte imageNo;
    /** 活动区域宽度（格） */
    public byte areaWidth;
    /** 活动区域高度（格） */
    public byte areaHeight;
    /** 为 1 时追击进入活动区域的玩家 */
    public byte chasePlayer;
     /**
      * Set to false just before a chase contact starts its battle.
      */
     public boolean active = true;
     /** 出生格子编号，活动区域以它为中心 */
     public short homeCell;
     /**
      * Area bounds in pixels, set by setArea. The right and bottom values are outer edges, so the
      * unit's top-left corner is kept between areaLeft and areaRight - 24, and between areaTop and
      * areaBottom - 24.
      */
     public short areaLeft;
     public short areaTop;
     public short areaRight;
     public short areaBottom;
     /** 0 待机, 1 游走, 2 追击, 3 放弃追击 */
     public byte behavior;
     /**
      * wanderCount counts steps up to wanderSteps, and idleCount counts idle calls up to idleTime.
      * Reaching either limit rerolls the limit and the behavior.
      */
     public short wanderSteps;
     public short wanderCount;
     public short idleTime;
     public short idleCount;
     public byte drawMode;
     public boolean continuousMove;
     /** 各方向是否被阻挡 */
     public byte[] blocked = new byte[4];
     /**
      * Cycles from 0 to 5 on each step that is actually taken.
      */
     public byte walkFrame;
     /**
      * Counts steps toward one full tile while the event scene is in state 1.
      */
     public byte stepCount;
     public byte[] eventBytes = null;
     /**
      * Only the entry at groupStart + groupSize - 1 is touched here. It loses one tilesLeft per
      * tile walked.
      */
     public static ItemStats[] events = null;
     static short groupStart = 0;
     static boolean grouped;
     public static byte groupSize;
     public static boolean scriptDone;
     static DialogLine[] dialogLines;
     public byte[] dialogBytes = null;
          
       
        
    /**
     * Every unit is built with scale 2. doChase switches to 4 and later restores savedScale.
     */
    public Enemy(){
        super();
        setScale((byte)2, true);
    }
     
    
    /**
     * drawMode 0 cycles doorFrames, 1 plays the per-type animation, 2 draws a still image; the
     * overlay is drawn in every mode.
     */
    public void draw(){
        
        if(drawMode == 0) {
          drawDoor();
        }else if(drawMode == 2){
            drawStill();

        }else if(drawMode == 1) {
           drawWalk();
        }
        // Drawn after the body, so the overlay appears on top of it.
        render(overlayAction);
    }
 
     public void drawDoor() {
        // tick / 4 % 4 changes frame every 4 ticks and repeats every 16. For example, tick 13
        // gives frame 3.
        GameScreen.drawImageRegion(doorFrames[GameScreen.engine.tick / 4 % 4], this.x - Tank.scrollX, this.y - Tank.scrollY, 26, 20, 0, 0);
    }
     
     public void drawStill() {
         // Clips to the image and places it centered on x + 12 with its bottom at y + 16. For
         // example, a 30x40 image at x 100, y 50 with no scroll has its top-left at 97, 26.
         GameScreen.graphics.setClip(this.x - Tank.scrollX + 12 - images[this.spriteSlot].getWidth() / 2, this.y - Tank.scrollY + 16 - images[this.spriteSlot].getHeight(), images[this.spriteSlot].getWidth(), images[this.spriteSlot].getHeight());
        // Facing 1 draws the image as stored; every other facing draws it mirrored.
        if (facing == 1) {
            GameScreen.graphics.drawImage(images[this.spriteSlot], this.x - Tank.scrollX + 12 - images[this.spriteSlot].getWidth() / 2, this.y - Tank.scrollY + 16 - images[this.spriteSlot].getHeight(), 0);
        } else {
            GameScreen.graphics.drawRegion(images[this.spriteSlot], 0, 0, images[this.spriteSlot].getWidth(), images[this.spriteSlot].getHeight(), Sprite.TRANS_MIRROR, this.x - Tank.scrollX + 12 - images[this.spriteSlot].getWidth() / 2, this.y - Tank.scrollY + 16 - images[this.spriteSlot].getHeight(), 0);
        }
     }

    public void drawWalk() {
        animations[this.spriteSlot].setAction(this.action);
        // A change of action restarts playback at frame 0, so a new action never starts partway
        // through.
        if (this.prevAction != this.action) {
            this.prevAction = this.action; 
            this.animFrame = 0;                
            }
        animations[this.spriteSlot].setFrame(this.animFrame); 
        
       // mirror 1 asks drawAnimation for a flipped draw, anchored at the tile centre.
       if(this.mirror==1){
           GameScreen.drawAnimation(animations[this.spriteSlot], this.x - Tank.scrollX + 12, this.y - Tank.scrollY + 12, -1, true);
       }else{
           GameScreen.drawAnimation(animations[this.spriteSlot], this.x - Tank.scrollX + 12, this.y - Tank.scrollY + 12, -1, false);         
       }
        
         if (this.actionRepeatsLeft > 0) {
             // actionRepeatsLeft drops once per full pass, when the last frame has just been drawn.
             if (this.animFrame == (animations[this.spriteSlot].frameCount() - 1)) {
                 this.actionRepeatsLeft--;
                }
             }
         // Wraps to 0 after the last frame. With 6 frames, frame 5 becomes 0.
         this.animFrame = (this.animFrame + 1) % animations[this.spriteSlot].frameCount();
     }
    
    
     /**
      * With continuousMove set, step keeps mode at 1, so the unit keeps stepping each call
      * until stopMoving clears it.
      */
     public void startMoving(){
         this.continuousMove = true;
         this.mode = 1;
     }

    public void stopMoving(){
        this.continuousMove = false;
    }
    
    public void setFacing(byte dir){
        this.facing = dir; 
        
    }
    
    /** 按朝向移动一步 */
    public void step(){
        // Moves one step of moveScale pixels only when mode is 1 and the facing side is not
        // flagged in blocked; without continuousMove the flag is consumed after one step.
        if(this.mode == 1){
            // Facings 0 and 2 move along y, and facings 1 and 3 along x, by the direction table
            // times moveScale.
            switch(this.facing){
                case 0:
                    if(this.blocked[0] == 0){
                        this.walkFrame ++;
                        if(this.walkFrame>5){
                            this.walkFrame = 0;
                        }
                        this.y += GameConfigData.dirDeltaY[this.facing] * moveScale;
                        // cell is the tile under the unit's center. For example, x 100, y 50 on a
                        // 20-column map gives 112/24 = 4 plus 62/24 = 2 rows, so 4 + 40 = 44.
                        this.cell = (short)((this.x + 12)/24 + (this.y + 12)/24 * EventScene.mapRenderer.mapData.cols);
                        if(GameScreen.engine.eventScene.state == 1){
                                this.stepCount ++;
                            // 24/moveScale steps make one tile; moveScale 2 means every 12 steps. Requires
                            // moveScale above 0, and events must be set with groupStart+groupSize-1 in
                            // range.
                            if(this.stepCount >= 24 / moveScale){
                                this.stepCount = 0;
                                events[groupStart + groupSize - 1].tilesLeft--;
                                    
                                }
                            }
                        // Without continuousMove, one call moves at most one step, and the caller
                        // must set mode to 1 again.
                        if(!this.continuousMove){
                            this.mode = 0;
                            }
                        }
                    break;
                case 1:   
                    if(this.blocked[1] == 0){
                        this.walkFrame ++;
                        if(this.walkFrame>5){
                            this.walkFrame = 0;
                        }
                        this.x += GameConfigData.dirDeltaX[this.facing] * moveScale;
                        this.cell = (short)((this.x + 12)/24 + (this.y + 12)/24 * EventScene.mapRenderer.mapData.cols);
                        if(GameScreen.engine.eventScene.state == 1){
                            this.stepCount ++;
                            if(this.stepCount >= 24 / moveScale){
                                this.stepCount = 0;
                                events[groupStart + groupSize - 1].tilesLeft--;

                                }
                            }
                        if(!this.continuousMove){
                            this.mode = 0;
                            }
                        }
                    break;
                case 2:
                    if(this.blocked[2] == 0){
                        this.walkFrame ++;
                        if(this.walkFrame>5){
                            this.walkFrame = 0;
                        }
                        this.y += GameConfigData.dirDeltaY[this.facing] * moveScale;
                        this.cell = (short)((this.x + 12)/24 + (this.y + 12)/24 * EventScene.mapRenderer.mapData.cols);
                        if(GameScreen.engine.eventScene.state == 1){
                            this.stepCount ++;
                            if(this.stepCount >= 24 / moveScale){
                                this.stepCount = 0;
                                events[groupStart + groupSize - 1].tilesLeft--;

                                }
                            }
                        if(!this.continuousMove){
                            this.mode = 0;
                            }
                        }
                    break;
                case 3:
                    if(this.blocked[3] == 0){
                        this.walkFrame++;
                        if(this.walkFrame> 5){
                            this.walkFrame = 0;
                        }
                        this.x += GameConfigData.dirDeltaX[this.facing] * moveScale;
                        this.cell = (short)((this.x + 12)/24 + (this.y + 12)/24 * EventScene.mapRenderer.mapData.cols);
                        if(GameScreen.engine.eventScene.state == 1){
                            this.stepCount ++;
                            if(this.stepCount >= 24 / moveScale){
                                this.stepCount = 0;
                                events[groupStart + groupSize - 1].tilesLeft--;
                                }
                            }
                        if(!this.continuousMove){
                            this.mode = 0;
                            }
                        }
                    break;
                }
            }
        }
    
    
     public void takeHit(Unit obj){
    }
    
    public void useSkillOn(Unit obj){
    }
    
   public void drawHitPopup(){
    
   }
   
   /**
    * Only the lead party member counts, and only while inParty is set.
    */
   private boolean touchesPlayer(){
       if (GameScreen.party[0].inParty) {
           if (isNear(GameScreen.party[0])) {
               return true;
            }
        }
       return false;
    }
   
    /**
     * 初始化怪物随机移动模式
     * @param columns 地图列数
     */
    public void setArea(byte columns) {
        // Example: homeCell 45 on 20 columns is column 5, row 2. With areaWidth 5 and areaHeight 3
        // this gives left 72, top 24, right 192, bottom 96.
        int col = homeCell % columns;
        int row = homeCell / columns;
        areaLeft = (short)((col - areaWidth / 2) * 24);
        areaTop = (short)((row - areaHeight/ 2) * 24);
        areaRight = (short)(areaLeft + areaWidth * 24);
        areaBottom = (short)(areaTop + areaHeight * 24);
        // Wander length is capped at one crossing of the area's shorter side; moveScale must be above
        // 0.
        wanderSteps = (short)Random.between(1, Math.min(areaWidth, areaHeight) * 24 / moveScale); 
        // Idle length is drawn with Random.between(10, 40), counted in doIdle calls.
        idleTime = (short)Random.between(10, 40);
        // Every unit starts out wandering.
        behavior = 1;
    }
    
    
    public void updateBehavior() {
        // The chase zone is the area grown by half a tile on each side. With areaWidth 5 the
        // half-width is (24 + 120) / 2 = 72 around the area's center. This check runs on every
        // call, so idling or wandering switches to chasing at once. Leaving the zone during a
        // chase gives behavior 3, which doReturn rerolls within the same call.
        if (chasePlayer == 1) {
            int[] playerPos = { GameScreen.party[0].x + 12, GameScreen.party[0].y + 12 };
            int[] areaCenter = { areaLeft + areaWidth * 24 / 2, areaTop + areaHeight * 24 / 2 };
            
            if (Math.abs(playerPos[0] - areaCenter[0]) < (24 + areaWidth * 24) / 2 &&
                    Math.abs(playerPos[1] - areaCenter[1]) < (24 + areaHeight * 24) / 2) {
                 
                behavior = 2; 
            } else if (behavior == 2) {
                behavior = 3; 
            }
        }
 
        switch (behavior) {
            case 0:
                doIdle();
                break;
            case 1:
                doWander();
                break;
            case 2:
                doChase();
                break;
            case 3:
                doReturn();
                break;
        }
    }
 
    private void doIdle() {
        mode = 0;
        this.setFrame((short)-1, (short)-1); 
        idleCount++;
        if (idleCount >= idleTime) {
            idleCount = 0;
            idleTime = (short)Random.between(10, 40);
            
            // Rolls 0 and 2 give idle (0), and rolls 1 and 3 give wander (1), so random picks
            // never start a chase.
            int roll = Random.between(0, 100) % 4;
            roll = roll==2?0:roll; 
            
            behavior = (byte)(roll == 3 ? 1 : roll);
        }
    }
 
    private void doWander() {
        // Flags from the previous call are cleared, so step sees only what isBlockedAhead marks
        // now.
        clearBlocked();
        // Facing equal to the player's facing plus 2 mod 4 (for example, player 1 and unit 3)
        // while touching makes the unit stand still for this call.
        if (touchesPlayer() && (GameScreen.party[0].facing + 2) % 4 == facing) {
            return;
        }
        if ((touchesPlayer() || EventScene.isBlocked(this) || leavesArea(x, y) || isBlockedAhead())) {
            // Up to three new facings are tried, each being facing plus the permuted offset, mod
            // 4. The first facing that is clear is kept.
            int[] directions = Random.permutation(3);
            int tries;
            for (tries = 0; tries < 3; tries++) {
                 int newDirection = (facing + directions[tries]) % 4;
                 this.setFacing((byte)newDirection);
                if (touchesPlayer() && (GameScreen.party[0].facing + 2) % 4 == facing) {
                    return;
                }
                if (!(touchesPlayer() || EventScene.isBlocked(this) || leavesArea(x, y) || isBlockedAhead())){
                   break;
                }
            }
            // When no facing is clear, the unit keeps its last tried facing and does not step this
            // call.
            if(tries==3) return; 
            
        }      
        // mode 1 lets step move. Unless continuousMove is set, step resets mode to 0 afterwards.
        mode = 1;
        this.setFrame((short)-1, (short)-1);
        step();
        wanderCount++;
        // After wanderSteps steps the unit rerolls its wander length and facing. It then picks
        // idle or wander with the same mapping doIdle uses.
        if (wanderCount >= wanderSteps) { 
            wanderCount = 0;
            wanderSteps = (short)Random.between(1, Math.min(areaWidth, areaHeight) * 24 / moveScale);
            this.setFacing((byte)(Random.between(0, 100) % 4));
            
            int newState = Random.between(0, 100) % 4;
            newState = newState==2?0:newState;  
            behavior = (byte)(newState == 3 ? 1 : newState);
        }
    }
 
    private void doChase() {
        // Chasing uses scale 4; contact and doReturn both restore savedScale.
        setScale((byte)4, false);
        // delta is the unit's center minus the player's center. dx and dy point toward the player,
        // and a zero offset gives -1.
        int[] delta = { x + 12 - (GameScreen.party[0].x + 12),
                             y + 12 - (GameScreen.party[0].y + 12) };
        
        // Standing on the same center without touching just waits. Contact restores the scale,
        // deactivates the unit and starts the battle.
        if ((delta[0] == 0 && delta[1] == 0) || touchesPlayer()) {
            if(touchesPlayer()){
                setScale(savedScale, false);
                active = false; 
                GameScreen.engine.eventScene.startBattle(false, -1, encounterData[routeId]);
            }
            return;
         }
        
        int dx = delta[0] < 0 ? 1 : -1;
        int dy = delta[1] < 0 ? 1 : -1;
        
        // Each axis moves 2*moveScale*d_axis^2/(dx^2+dy^2) in integer math: offsets -30, -40 at moveScale
        // 2 give x 0 and y 2.
        if(Math.abs(dx*(-dx*delta[0]*-dx*delta[0]*moveScale/(delta[0]*delta[0] + delta[1]*delta[1]))*2) >= 
            Math.abs(dy*(-dy*delta[1]*-dy*delta[1]*moveScale/(delta[0]*delta[0] + delta[1]*delta[1]))*2)){
         
            // The x step is zero or positive here, so frame 3/0 is used; a negative x step uses
            // 3/1. The vertical branch uses 5 for a zero or positive y step and 4 otherwise.
            if(dx*(-dx*delta[0]*-dx*delta[0]*moveScale/(delta[0]*delta[0] + delta[1]*delta[1]))*2 >= 0){
                setFrame((short)3, (short)0); 
            } else {
                setFrame((short)3, (short)1); 
            }
        } else {
            if((dy*(-dy*delta[1]*-dy*delta[1]*moveScale/(delta[0]*delta[0] + delta[1]*delta[1]))*2) >= 0){
                setFrame((short)5, (short)0); 
            } else {
                setFrame((short)4, (short)0); 
            }
        }
 
        // When blocked and the offset is diagonal, only the minor axis moves this call, by at
        // least 1 pixel. When blocked with one offset at zero, the unit does not move.
        if (isBlockedAhead()) {
            if (delta[0] != 0 && delta[1] != 0) {
 
            // The sidestep turns to its own axis first, so the check below tests the tile it
            // steps to.
            if (Math.abs(delta[0]) >= Math.abs(delta[1])) {
                 setFacing((byte)(dy > 0 ? 2 : 0));
                 if(!isBlockedAhead())
                {
                    y += (Math.abs(dy*(-dy*delta[1]*-dy*delta[1]*moveScale/(delta[0]*delta[0] + delta[1]*delta[1]))*2) < 1)?dy:dy*(-dy*delta[1]*-dy*delta[1]*moveScale/(delta[0]*delta[0] + delta[1]*delta[1]))*2; 
                }
                 
            } else {
                setFacing((byte)(dx > 0 ? 1 : 3));
                if(!isBlockedAhead())
                {
                    x += (Math.abs(dx*(-dx*delta[0]*-dx*delta[0]*moveScale/(delta[0]*delta[0] + delta[1]*delta[1]))*2) < 1)?dx:dx*(-dx*delta[0]*-dx*delta[0]*moveScale/(delta[0]*delta[0] + delta[1]*delta[1]))*2;
                }
            }
            }
        } else {
            x += dx*(-dx*delta[0]*-dx*delta[0]*moveScale/(delta[0]*delta[0] + delta[1]*delta[1]))*2; 
            y += dy*(-dy*delta[1]*-dy*delta[1]*moveScale/(delta[0]*delta[0] + delta[1]*delta[1]))*2;
        }
 
        // First clamps to the map, so the top-left stays between 0 and the map size minus one
        // tile.
        int maxX = EventScene.mapRenderer.mapData.pixelWidth - 24;
        int maxY = EventScene.mapRenderer.mapData.pixelHeight - 24;
        x = (short)(x < 0 ? 0 : x > maxX ? maxX : x);
        y = (short)(y < 0 ? 0 : y > maxY ? maxY : y);
 
        // The area clamp runs last and wins, so a chase never carries the unit outside its area.
        int maxXLimit = areaRight - 24;
        int maxYLimit = areaBottom - 24;
        x = (short)(x < areaLeft ? areaLeft : x > maxXLimit ? maxXLimit : x);
        y = (short)(y < areaTop ? areaTop : y > maxYLimit ? maxYLimit : y);
        // cell is recomputed because x and y were changed directly here instead of through step.
        cell = (short)((x + 12)/24 + (y + 12)/24 * EventScene.mapRenderer.mapData.cols);
 
    }
 
    private void doReturn() {
        // Resets both counters with fresh limits and a random facing, then picks idle or wander
        // the same way doIdle does.
        setScale(savedScale, false);
     
        idleCount = 0;
        idleTime = (short)Random.between(10, 40);
        wanderCount = 0;
        wanderSteps = (short)Random.between(1, Math.min(areaWidth, areaHeight) * 24 / moveScale);
        
        this.setFacing((byte)(Random.between(0, 100) % 4));
        int roll = Random.between(0, 100) % 4;
        roll = roll==2?0:roll;  
            
        behavior = (byte)(roll == 3 ? 1 : roll);
        
    }
 
    /** 下一步是否会离开活动区域 */
    private boolean leavesArea(int x, int y) {
        // Tests the position one step of moveScale ahead against the area bounds. For example,
        // areaRight 192 and x 168 moving +x by 2 gives 170, which is over 168, so this returns
        // true.
        return((x + GameConfigData.dirDeltaX[this.facing]*moveScale) > (areaRight - 24) ||  
                (x + GameConfigData.dirDeltaX[this.facing]*moveScale) < (areaLeft) || 
                (y + GameConfigData.dirDeltaY[this.facing]*moveScale) > (areaBottom - 24) || 
                (y + GameConfigData.dirDeltaY[this.facing]*moveScale) < (areaTop)) ;                   
             
        
    }
 
    /**
     * Marks blocked[facing] and returns true when the neighbor tile is off the map or not
     * passable. Case 0 checks the row above, case 1 the column to the right, case 2 the row below
     * and case 3 the column to the left. Each case uses its own sample point on the unit.
     */
    private boolean isBlockedAhead() {
        switch (this.facing) {
            case 0:
                // The index must be at least cols, so the unit is not in the top row, before the
                // tile one row up is read.
                if (!(((x + 12)/24 + (y + 24)/24 * EventScene.mapRenderer.mapData.cols) >= EventScene.mapRenderer.mapData.cols && 
                        EventScene.mapRenderer.mapData.passable[(x + 12)/24 + (y + 24)/24 * EventScene.mapRenderer.mapData.cols - EventScene.mapRenderer.mapData.cols]))
                {
                    blocked[0] = 1; 
                    return true;
                }
                break;
 
            case 1:
                // Example: x 100, y 50 on 20 columns is tile 44. Since 44 % 20 = 4 is not 19,
                // passable[45] is checked.
                if (!((x/24 + (y + 12)/24 * EventScene.mapRenderer.mapData.cols) 
                        % EventScene.mapRenderer.mapData.cols != EventScene.mapRenderer.mapData.cols - 1 && EventScene.mapRenderer.mapData.passable[x/24 + (y + 12)/24 * EventScene.mapRenderer.mapData.cols + 1]))
                {
                    blocked[1] = 1; 
                    return true;
                }
                break;
 
            case 2: 
                // A tile in the last row counts as blocked, because there is no row below it.
                if (!((x/24 + y/24 * EventScene.mapRenderer.mapData.cols) 
                        < (EventScene.mapRenderer.mapData.rows - 1) * EventScene.mapRenderer.mapData.cols && EventScene.mapRenderer.mapData.passable[(x + 12)/24 + y/24 * EventScene.mapRenderer.mapData.cols + EventScene.mapRenderer.mapData.cols]))
                {
                    blocked[2] = 1; 
                    return true;
                }
                break;
 
            case 3: 
                // The column is taken from x + 20, and a tile in column 0 counts as blocked.
                if (!(((x + 24 - 4)/24 + (y + 12)/24 * EventScene.mapRenderer.mapData.cols) 
                        % EventScene.mapRenderer.mapData.cols != 0 && EventScene.mapRenderer.mapData.passable[(x + 24 - 4)/24 + (y + 12)/24 * EventScene.mapRenderer.mapData.cols - 1]))
                {
                    blocked[3] = 1; 
                    return true;
                }
                break;
        }
        return false;
    }
 
    private void clearBlocked() {
        // All four direction flags are reset together.
        for (int k = 0; k < blocked.length; k++) {  
            blocked[k] = 0;
        }
    }
}
