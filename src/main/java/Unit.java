import javax.microedition.lcdui.Image;

/**
 * Abstract base for units, whose subclasses supply update, combat, state and lifecycle hooks. x
 * and y act as the corner of a 24-pixel square whose centre lies 12 pixels in, as isNear and
 * render show.
 */
public abstract class Unit {

    public byte baseSpeed;

    public short energy;
    public short stamina;
    public short maxEnergy;
    public short maxStamina;
    public byte level;
    public int score;
    public int kills;

    public short attackPower;
    public short defense;
    public short speedBonus;
    public short reach;
    public short armor;
    public short visionRange;

    public byte team;
    public byte scale;
    public short offsetX;
    public short offsetY;
    public short bodyWidth;
    public short bodyHeight;
    public short layer;
    public short x;
    public short y;
    public short depth;
    public short spawnX;
    public short spawnY;
    public short targetIndex;
    public short cooldown;
    public short frameDelay;
    public short targetX = -1;
    public short currentFrame = -1;
    public short frameCol;
    public short frameRow;
    public short targetY = -1;
    public short gridX;
    public MonsterRecord primaryStat;
    public MonsterRecord secondaryStat;
    public MonsterRecord tertiaryStat;
    public MonsterRecord bonusStat;

    public byte timerA;
    public byte timerB;
    public byte timerC;
    public byte timerD;
    public byte timerE;
    public byte timerF;
    public byte timerG;
    public byte timerH;
    public byte timerI;
    public byte timerJ;
    public byte timerK;
    public byte timerL;
    public byte timerM;
    public byte timerN;
    public byte timerO;
    public byte timerP;
    public byte timerQ;
    public boolean dead;
    public byte mode;
    public byte variant;
    public int lifetime;
    public boolean needsReset = true;
    public boolean paused;
    public byte phase = 0;
    public byte phase2;
    public short turnCount2;
    public boolean visible = false;
    public byte  layerIndex;
    public boolean active;

    public static byte globalMode;
    public static short globalCounter;
    public static int  maxTicks    = 500;
    public static boolean soundOn;
    public static byte globalLevel;
    public byte facing;
    public byte moveScale;
    public byte savedScale;
    public byte  lastAction   = -1;
    public int  elapsedTime;
    public int frameIndex;
    public short repeatsLeft = -1;
    public static short[][] spawnOffsets = {
        {34, 140}, {67, 180}, {34, 220}
    };
    /**
     * Row n holds n+1 coordinate pairs.
     */
    public static short[][][] frameTable = {
        {{59, 180}},
        {{31, 160}, {31, 200}},
        {{31, 140}, {59, 180}, {31, 220}}
    };

    public Skill[] items = null;
    public static Skill defaultItem;
    public int counter;
    public short lastX;
    public short lastY;
    
    boolean chanceHit;
    public boolean chanceMiss;
    
    public abstract void update();
    public abstract void attackOther(Unit passed);
    /**
     * Returns true when the other unit's centre lies within 24 pixels on both axes of this unit's
     * centre moved one step of moveScale along facing. facing must be a valid index into
     * GameConfigData's delta tables.
     */
    public boolean isNear(Unit passed) {
        return (Math.abs(passed.x+0+12 -(x+0+  12 + (GameConfigData.dirDeltaX[facing] * moveScale)))  < 24 &&
                Math.abs(passed.y+0+12 -(y+0+  12 + (GameConfigData.dirDeltaY[facing] * moveScale))) < 24);
    }
    public abstract void defendFrom(Unit passed);


    /**
     * When rescale is set, savedScale also takes the new value; otherwise only moveScale changes.
     */
    public void setScale(byte scale, boolean rescale) {
        moveScale = scale;
        if(rescale)
            savedScale = moveScale;
    }
    
    /**
     * A -1 in either coordinate derives the frame from facing, and any other pair is used as
     * given.
     */
    public void setFrame(short x, short y) {
        if(x == -1 || y == -1) {
            // Mode 1 uses columns 3 to 5 and other modes use 0 to 2, while facing 3 takes row 1. A
            // facing outside 0 to 3 leaves frameCol and frameRow unchanged.
            if(mode == 1) {
                switch(facing) {
                    case 0:
                        frameCol = 4;
                        frameRow = 0;
                    break;
                    case 1:
                        frameCol = 3;
                        frameRow = 0;
                    break;
                    case 2:
                        frameCol = 5;
                        frameRow = 0;
                    break;
                    case 3:
                        frameCol = 3;
                        frameRow = 1;
                    break;
                }
            } else{
                switch(facing) {
                    case 0:
                        frameCol = 1;
                        frameRow = 0;
                    break;
                    case 1:
                        frameCol = 0;
                        frameRow = 0;
                    break;
                    case 2:
                        frameCol = 2;
                        frameRow = 0;
                    break;
                    case 3:
                        frameCol = 0;
                        frameRow = 1;
                    break;
                }
            }
        }else{
            frameCol = x;
            frameRow = y;
        }
    }

    /**
     * A roll from 1 to visionRange/3 hits, so visionRange 90 gives a 30-in-100 chance. Below 3 the
     * threshold is 0 and the roll never hits. chanceHit is only set here, so an earlier hit keeps
     * being returned.
     */
    public boolean rollHit(Unit passed) {
        int chance = Random.between(1, 100);
        if(chance >= 1 && chance <= (passed.visionRange / 3))
            chanceHit = true;
        return chanceHit;
    }

    /**
     * chanceMiss is only ever set here and never cleared, so once true the method keeps returning
     * true until other code resets it.
     */
    public boolean rollEscape(Unit passed, Unit passed2) {
        // This is integer maths. Reach 4 against armor 6 gives 600/10 + 25 = 85, so only a roll
        // above 85 sets chanceMiss. A chance of 100 or more leaves it unset for any roll up to
        // 100, and reach plus armor of 0 throws ArithmeticException.
        int chance = ((passed.reach * 120) + 120) / (passed.reach + passed2.armor) + 25;
        if(Random.between(1, 100) > chance)
            chanceMiss = true;        
        return chanceMiss;
    }

    /**
     * Each call adds a tenth of each maximum, clamped at the maximum. A maxEnergy of 45 adds 4 per
     * call, and a maximum below 10 adds nothing.
     */
    public void regenerate() {
        // Once needsReset has been cleared, the next call starts from zero and sets the flag
        // again. needsReset starts true, so a fresh unit keeps its current values on its first
        // call.
        if(!needsReset) {
            needsReset = true;
            energy = stamina = 0;
        }
        energy += maxEnergy / 10;
        stamina += maxStamina / 10;
        if(energy > maxEnergy)
            energy = maxEnergy;
        if(stamina > maxStamina)
            stamina = maxStamina;
    }


    public abstract void setState(byte passed);
    public abstract void die();
    public abstract void onSpawn();
    public abstract void onIdle();

    /**
     * Returns at least 1, so 0 and every negative value count as one digit; 120 gives 3.
     */
    private int digitCount(int n) {
                int digitCount=0;
                while(n>0)
                {
                n/=10;
                digitCount++;
                }
                if(digitCount==0)
                digitCount++;
                return digitCount;
    }
    /**
     * Draws the whole image right-aligned to numX with its top 56 pixels above numY. Every
     * numPos/2 from 0 to 7 draws the same way, and any other value draws nothing.
     */
    public void drawFrameAt(int numX, int numY, Image spriteFilter, int numPos) {
        int a = numPos/2;
        int b = spriteFilter.getWidth()/2;
         switch (a) {
               case 0:
                    GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth(),(numY-56),spriteFilter.getWidth(),spriteFilter.getHeight(),0,0);
               break;
               case 1:
                    GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth(),(numY-56),spriteFilter.getWidth(),spriteFilter.getHeight(),0,0);
               break;
               case 2:
                    GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth(),(numY-56),spriteFilter.getWidth(),spriteFilter.getHeight(),0,0);
               break;
               case 3:
                    GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth(),(numY-56),spriteFilter.getWidth(),spriteFilter.getHeight(),0,0);
               break;
               case 4:
                    GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth(),(numY-56),spriteFilter.getWidth(),spriteFilter.getHeight(),0,0);
               break;
               case 5:
                    GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth(),(numY-56),spriteFilter.getWidth(),spriteFilter.getHeight(),0,0);
               break;
               case 6:
                    GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth(),(numY-56),spriteFilter.getWidth(),spriteFilter.getHeight(),0,0);
               break;
               case 7:
                    GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth(),(numY-56),spriteFilter.getWidth(),spriteFilter.getHeight(),0,0);
               break;
               default:
         }
    }
    // Draws each digit from a strip image holding the ten digits side by side.
    public void drawNumber(int numValue, int numX, int numY, Image spriteFilter, int numPos) {
                int numDigit=0;
                int a=digitCount(numValue);
                int stringLength=0;
                stringLength=a;
                // The digit count picks the layout, and a number of five or more digits draws
                // nothing. numValue is expected to be non-negative, because a negative value
                // counts as one digit and gives a negative source offset into the strip.
                switch (stringLength) {
                   case 1:
                           numDigit = numValue%10;
                           numPos/=2;
                                 // numPos/2 picks how far above numY the digit sits. Only 0 to 7
                                 // draw anything, so numPos 0 and 1 behave alike.
                                 switch (numPos) {
                                         case 0:
                                         case 3:
                                         case 5:
                                         case 6:
                                         case 7:
                                                 GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),numDigit*spriteFilter.getWidth()/10,0);
                                         break;
                                         case 1:
                                                 GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10,(numY-62),spriteFilter.getWidth()/10,spriteFilter.getHeight(),numDigit*spriteFilter.getWidth()/10,0);
                                         break;
                                         case 2:
                                                 GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10,(numY-68),spriteFilter.getWidth()/10,spriteFilter.getHeight(),numDigit*spriteFilter.getWidth()/10,0);
                                         break;
                                         case 4:
                                                 GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10,(numY-52),spriteFilter.getWidth()/10,spriteFilter.getHeight(),numDigit*spriteFilter.getWidth()/10,0);
                                         break;
                                 }
                   break;
                   case 2:
                          // Shifting by half a glyph keeps two digits centred where one digit
                          // would be. With a 100-pixel strip each glyph is 10 wide, so one digit
                          // spans numX-10..numX and two digits span numX-15..numX+5, both centred
                          // on numX-5.
                          int p =spriteFilter.getWidth() / 20;
                                 // Each case staggers the digits vertically by its own offsets.
                                 // Case 0 draws only the units digit, and values outside 0 to 7
                                 // draw nothing.
                                 switch (numPos / 2) {
                                       case 0:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+p,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 1:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+p,(numY-62),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+p,(numY-50),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 2:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+p,(numY-68),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+p,(numY-60),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 3:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+p,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+p,(numY-66),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 4:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+p,(numY-52),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+p,(numY-60),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 5:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+p,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+p,(numY-50),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 6:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+p,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+p,(numY-62),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 7:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+p,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+p,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                 }

                   break;
                   case 3:
                          // Shifting by one glyph keeps three digits centred on the same point as
                          // one digit, half a glyph further right for each extra digit.
                          int t =spriteFilter.getWidth() / 10;
                                 // Case 0 draws only the units digit and case 1 only the last two
                                 // digits.
                                 switch (numPos / 2) {
                                       case 0:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+t,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 1:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+t,(numY-62),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+t,(numY-50),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 2:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+t,(numY-68),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+t,(numY-60),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+t,(numY-52),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 3:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+t,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+t,(numY-66),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+t,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 4:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+t,(numY-52),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+t,(numY-60),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+t,(numY-66),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 5:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+t,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+t,(numY-50),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+t,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 6:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+t,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+t,(numY-62),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+t,(numY-50),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 7:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+t,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+t,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+t,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100)*spriteFilter.getWidth()/10,0);
                                         break;
                                 }
                   break;
                   case 4:
                          // Shifting by one and a half glyphs keeps four digits centred like the
                          // shorter numbers.
                          int tt =spriteFilter.getWidth()*3 / 20;
                                 // Cases 0, 1 and 2 draw only the last one, two and three digits.
                                 switch (numPos / 2) {
                                       case 0:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 1:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+tt,(numY-62),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+tt,(numY-50),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 2:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+tt,(numY-68),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+tt,(numY-60),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+tt,(numY-52),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100%10)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 3:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+tt,(numY-66),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*4+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/1000)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 4:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+tt,(numY-52),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+tt,(numY-60),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+tt,(numY-66),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*4+tt,(numY-66),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/1000)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 5:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+tt,(numY-50),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*4+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/1000)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 6:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+tt,(numY-62),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+tt,(numY-50),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*4+tt,(numY-50),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/1000)*spriteFilter.getWidth()/10,0);
                                         break;
                                       case 7:
                                               GameScreen.drawImageRegion(spriteFilter,(numX)  - spriteFilter.getWidth()/10+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*2+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/10%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*3+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/100%10)*spriteFilter.getWidth()/10,0);
                                               GameScreen.drawImageRegion(spriteFilter,(numX) - spriteFilter.getWidth()/10*4+tt,(numY-56),spriteFilter.getWidth()/10,spriteFilter.getHeight(),((numValue)/1000)*spriteFilter.getWidth()/10,0);
                                         break;
                                 }
                   break;
                }
    }
    public static Animation2 sprite = null;
    /**
     * A negative frame returns before anything is drawn or advanced.
     */
    public void render(byte totalframe) {
        if(totalframe < 0)
            return;
        // sprite is static and shared by every unit, so each call must set its frame before
        // drawing.
        Unit.sprite.setAction(totalframe);
        // currentFrame starts at -1, so the first render and every later column change restart the
        // animation at frame 0.
        if(currentFrame != frameCol) {
            currentFrame = frameCol;
            frameIndex = 0;
        }
        // Draws at screen coordinates 12 pixels in from x and y, the same centre offset isNear
        // uses.
        GameScreen.drawAnimation(sprite, (x - Tank.scrollX) + 12,(y - Tank.scrollY) + 12, frameIndex, false);
        // repeatsLeft counts down once per pass through the last frame and stops at 0. The initial
        // -1 is never decremented here.
        if(repeatsLeft > 0 && frameIndex == Unit.sprite.frameCount() - 1) {
            repeatsLeft--;
        }
        // Wraps to 0 after the last frame; a frameCount of 0 would throw ArithmeticException.
        frameIndex = (frameIndex + 1) % Unit.sprite.frameCount();
    }

}
