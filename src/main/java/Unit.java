/*
 * Holds the shared state of a game unit, from stats, equipment and skill slots to map position and
 * animation, plus a few static fields that every unit sees, such as gold, story progress and the
 * shared sprite. Subclasses supply movement, hit handling, skill use and the hit popup. The
 * concrete methods here cover a facing-based proximity test, choosing an action and mirror from
 * facing, critical and miss rolls that latch flags, regeneration, and drawing through GameScreen.
 * render needs Unit.sprite assigned first. It restarts the animation whenever action, usually
 * chosen by setFrame, differs from prevAction, and it advances frameIndex and repeatsLeft once per
 * call.
 */
import javax.microedition.lcdui.Image;

public abstract class Unit {

    public byte unitType;

    /**
     * regenerate clamps hp and mp to maxHp and maxMp after each gain it makes.
     */
    public short hp;
    public short mp;
    public short maxHp;
    public short maxMp;
    public byte level;
    public int exp;
    public int nextLevelExp;

    public short attackPower;
    public short defense;
    public short magic;
    public short accuracy;
    public short speed;
    public short luck;

    public byte characterId;
    public byte mapSpriteId;
    public short battleSpriteId;
    public short battleImageId;
    public short npcSpriteId;
    public short npcImageId;
    public short spriteSlot;
    /**
     * x and y are the unit's map position in pixels. isNear and render add 12 to each to work from
     * a centre point, and render subtracts Tank.scrollX and Tank.scrollY to place the unit on
     * screen.
     */
    public short x;
    public short y;
    public short weaponId;
    public short bodyArmorId;
    public short helmetId;
    public short accessoryId;
    public short cooldown;
    public short sortPriority;
    public short prevBattleAction = -1;
    /**
     * The last action render has seen, kept apart from action so that render can tell when
     * setFrame has switched to another action.
     */
    public short prevAction = -1;
    /**
     * action and mirror are written by setFrame, either from facing or from explicit values.
     * render compares action with prevAction but draws using the totalframe it is given.
     */
    public short action;
    public short mirror;
    public short actionRepeatsLeft = -1;
    public short holdLastFrame;
    public MonsterRecord weapon;
    public MonsterRecord bodyArmor;
    public MonsterRecord helmet;
    public MonsterRecord accessory;

    public byte timerA;
    public byte timerB;
    public byte timerC;
    public byte timerD;
    /**
     * The six skill slots are held as id and learn-level field pairs, skill0 to skill5, rather
     * than in an array. skills below is a separate array that starts null.
     */
    public byte skill0Id;
    public byte skill0LearnLevel;
    public byte skill1Id;
    public byte skill1LearnLevel;
    public byte skill2Id;
    public byte skill2LearnLevel;
    public byte skill3Id;
    public byte skill3LearnLevel;
    public byte skill4Id;
    public byte skill4LearnLevel;
    public byte skill5Id;
    public byte skill5LearnLevel;
    public byte initialSkillCount;
    public boolean dead;
    public byte mode;
    public byte actionKind;
    public int hpChange;
    /**
     * inPlay starts true. regenerate treats a false value as a signal to restart hp and mp from
     * zero before adding its tenth, and then sets the flag back to true.
     */
    public boolean inPlay = true;
    public boolean hasActed;
    public byte phase = 0;
    public byte skillCount;
    public short drawDepth;
    public boolean inParty = false;
    public byte  battleSlot;
    public boolean active;

    /**
     * The static fields here hold one value for the whole game, not one per unit, so code that
     * changes gold or storyStage through any unit changes it for all units. gold begins at 500.
     */
    public static byte storyStage;
    public static short playerCell;
    public static int  gold    = 500;
    public static boolean contactPending;
    public static byte walkStep;
    public byte facing;
    /**
     * moveScale multiplies the direction delta in isNear, so it sets how far ahead the probe point
     * lies. savedScale keeps a copy only when setScale is called with rescale true.
     */
    public byte moveScale;
    public byte savedScale;
    public byte  overlayAction   = -1;
    /**
     * render advances frameIndex, not animFrame.
     */
    public int  animFrame;
    public int frameIndex;
    /**
     * render counts repeatsLeft down only while it is above zero. The starting value of -1 is
     * therefore never counted, and a positive value falls to 0 after that many full cycles.
     */
    public short repeatsLeft = -1;
    /**
     * Three fixed x,y pairs.
     */
    public static short[][] monsterPositions = {
        {34, 140}, {67, 180}, {34, 220}
    };
    /**
     * Row i holds i+1 x,y pairs, so the rows hold one, two and three positions in turn.
     */
    public static short[][][] partyPositions = {
        {{59, 180}},
        {{31, 160}, {31, 200}},
        {{31, 140}, {59, 180}, {31, 220}}
    };

    public Skill[] skills = null;
    /**
     * currentSkill is static, so only one skill is current at a time across all units.
     */
    public static Skill currentSkill;
    public int counter;
    public short lastHpGain;
    public short lastMpGain;
    
    boolean critical;
    public boolean missed;
    
    public abstract void stopMoving();
    public abstract void takeHit(Unit attacker);
    /**
     * Returns true when the other unit's centre lies within 24 pixels on both axes of this unit's
     * centre moved one step of moveScale along facing. facing must be a valid index into
     * GameConfigData's delta tables.
     */
    public boolean isNear(Unit other) {
        // With this unit at 100,50, a facing whose deltas are 1 and 0, and moveScale 8, the probe
        // centre is 120,62. Another unit at 90,55 has its centre at 102,67. The gaps are 18 and 5,
        // both under 24, so it is near. Units exactly 24 apart on either axis are not near.
        return (Math.abs(other.x+12 -(x+12 + (GameConfigData.dirDeltaX[facing] * moveScale)))  < 24 &&
                Math.abs(other.y+12 -(y+12 + (GameConfigData.dirDeltaY[facing] * moveScale))) < 24);
    }
    public abstract void useSkillOn(Unit target);


    /**
     * moveScale always takes the new value. savedScale follows only when rescale is true, so
     * passing false changes the step size used by isNear and leaves the saved value as it was.
     */
    public void setScale(byte scale, boolean rescale) {
        moveScale = scale;
        if(rescale)
            savedScale = moveScale;
    }
    
    /**
     * The parameters x and y shadow the position fields and mean action and mirror here, not
     * coordinates, so the unit's position is never touched. If either one is -1, both are chosen
     * from facing. Otherwise both are copied as given, with no range check.
     */
    public void setFrame(short x, short y) {
        if(x == -1 || y == -1) {
            // Mode 1 uses columns 3 to 5 and other modes use 0 to 2, while facing 3 takes row 1. A
            // facing outside 0 to 3 leaves action and mirror unchanged.
            if(mode == 1) {
                // Facings 1 and 3 get the same action and differ only in mirror. In this mode,
                // facing 3 gives action 3 with mirror 1.
                switch(facing) {
                    case 0:
                        action = 4;
                        mirror = 0;
                    break;
                    case 1:
                        action = 3;
                        mirror = 0;
                    break;
                    case 2:
                        action = 5;
                        mirror = 0;
                    break;
                    case 3:
                        action = 3;
                        mirror = 1;
                    break;
                }
            } else{
                switch(facing) {
                    case 0:
                        action = 1;
                        mirror = 0;
                    break;
                    case 1:
                        action = 0;
                        mirror = 0;
                    break;
                    case 2:
                        action = 2;
                        mirror = 0;
                    break;
                    case 3:
                        action = 0;
                        mirror = 1;
                    break;
                }
            }
        }else{
            action = x;
            mirror = y;
        }
    }

    /**
     * A roll from 1 to luck/3 hits, so luck 90 gives a 30-in-100 chance. Below 3 the
     * threshold is 0 and the roll never hits. critical is only set here, so an earlier hit keeps
     * being returned.
     */
    public boolean rollCritical(Unit attacker) {
        int chance = Random.between(1, 100);
        // The chance >= 1 test only guards the low end. With luck 10 the threshold is 3, so rolls
        // of 1 to 3 set critical. The flag is set on the unit this method is called on, while the
        // luck comes from attacker.
        if(chance >= 1 && chance <= (attacker.luck / 3))
            critical = true;
        return critical;
    }

    /**
     * missed is only ever set here and never cleared, so once true the method keeps returning
     * true until other code resets it.
     */
    public boolean rollMiss(Unit attacker, Unit defender) {
        // This is integer maths. Accuracy 4 against speed 6 gives 600/10 + 25 = 85, so only a roll
        // above 85 sets missed. A chance of 100 or more leaves it unset for any roll up to
        // 100, and accuracy plus speed of 0 throws ArithmeticException.
        int chance = ((attacker.accuracy * 120) + 120) / (attacker.accuracy + defender.speed) + 25;
        // Only attacker's accuracy and defender's speed enter the formula, but the result is
        // stored in missed on the unit the call is made on. Accuracy 10 against speed 10 gives
        // 1320/20 + 25 = 91, so rolls of 92 to 100 miss.
        if(Random.between(1, 100) > chance)
            missed = true;        
        return missed;
    }

    /**
     * Each call adds a tenth of each maximum, clamped at the maximum. A maxHp of 45 adds 4 per
     * call, and a maximum below 10 adds nothing.
     */
    public void regenerate() {
        // Once inPlay has been cleared, the next call starts from zero and sets the flag
        // again. inPlay starts true, so a fresh unit keeps its current values on its first
        // call.
        if(!inPlay) {
            inPlay = true;
            hp = mp = 0;
        }
        // The tenths use integer division, and the compound += narrows back to short without a
        // cast. With maxHp 45 and hp 43, hp becomes 47 and the clamp below brings it down to 45.
        hp += maxHp / 10;
        mp += maxMp / 10;
        if(hp > maxHp)
            hp = maxHp;
        if(mp > maxMp)
            mp = maxMp;
    }


    public abstract void setFacing(byte direction);
    public abstract void startMoving();
    public abstract void step();
    public abstract void drawHitPopup();

    /**
     * Counts decimal digits by dividing by ten until nothing is left, so 1234 gives 4. The loop
     * never runs for 0 or for a negative number, and the check after it reports one digit for
     * those.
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
     * Each value of numPos/2 from 0 to 7 draws the whole image the same way, with its right edge
     * at numX and its top 56 above numY. Any other quotient, such as the one for numPos 16, draws
     * nothing. Java division rounds toward zero, so numPos -1 still falls into case 0.
     */
    public void drawFrameAt(int numX, int numY, Image spriteFilter, int numPos) {
        int b = spriteFilter.getWidth()/2;
         switch (numPos/2) {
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
                // The digit count chooses how many glyphs to draw, and counts of 1 to 4 are
                // handled. Values of 10000 or more fall through the switch and draw nothing. Each
                // glyph is a tenth of the strip's width, and digit d is read from d times that
                // width, so on a 100-pixel strip the digit 7 comes from x 70 and is 10 wide.
                int numDigit=0;
                switch (digitCount(numValue)) {
                   case 1:
                           numDigit = numValue%10;
                           // numPos is halved in place here, while the longer cases divide it
                           // inline. Both read the same slot from 0 to 7, and a slot outside that
                           // range draws nothing.
                           numPos/=2;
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
                          // p is half a glyph and shifts the pair to the right. On a 100-pixel
                          // strip the ones digit spans numX-5 to numX+5 and the tens digit spans
                          // numX-15 to numX-5. Every digit count centres its glyphs on numX minus
                          // half a glyph: one digit covers numX-10 to numX, and two digits cover
                          // numX-15 to numX+5.
                          int p =spriteFilter.getWidth() / 20;
                                 // Each slot from numPos/2 gives the digits their own heights, so
                                 // the digits are not always level. In slot 1 the ones digit sits
                                 // 62 above numY and the tens digit 50 above it, while slot 7
                                 // keeps both at 56.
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
                          // t is a whole glyph, so on a 100-pixel strip the three digits cover
                          // numX-20 to numX+10, with the same centre as the shorter numbers. The
                          // hundreds digit is read as numValue/100 with no %10, which is enough
                          // because this case only receives values below 1000.
                          int t =spriteFilter.getWidth() / 10;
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
                          // tt is one and a half glyphs, so four digits on a 100-pixel strip cover
                          // numX-25 to numX+15. For example, 2048 in slot 7 draws 8, 4, 0 and 2
                          // from right to left, all 56 above numY.
                          int tt =spriteFilter.getWidth()*3 / 20;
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
    /**
     * One Animation2 is shared by every unit, and render sets its action from totalframe on each
     * call. It must be assigned before the first render, because a null sprite makes render throw
     * NullPointerException.
     */
    public static Animation2 sprite = null;
    /**
     * Each unit keeps its own frameIndex while sharing the sprite, so units drawn in turn can be
     * at different points of the same action. A negative totalframe returns at once, without
     * drawing or advancing the frame.
     */
    public void render(byte totalframe) {
        if(totalframe < 0)
            return;
        // The frame restart below is keyed on the action field, not on totalframe, so a change to
        // totalframe alone leaves frameIndex where it was.
        Unit.sprite.setAction(totalframe);
        // prevAction starts at -1, so the first render and every later column change restart the
        // animation at frame 0.
        if(prevAction != action) {
            prevAction = action;
            frameIndex = 0;
        }
        // Draws at the map position less the scroll offset, plus 12 on each axis, the same centre
        // offset that isNear uses. frameIndex is drawn before it is advanced, so a frame just
        // reset to 0 is the one shown.
        GameScreen.drawAnimation(sprite, (x - Tank.scrollX) + 12,(y - Tank.scrollY) + 12, frameIndex, false);
        // The count drops once per full cycle, on the call that draws the last frame. With four
        // frames and repeatsLeft 2, the next two draws of frame 3 take it to 1 and then to 0,
        // after which it stays at 0.
        if(repeatsLeft > 0 && frameIndex == Unit.sprite.frameCount() - 1) {
            repeatsLeft--;
        }
        // The modulo wraps frameIndex back to 0, so the animation keeps looping whatever
        // repeatsLeft holds. A frame count of 0 would throw ArithmeticException here.
        frameIndex = (frameIndex + 1) % Unit.sprite.frameCount();
    }

}
