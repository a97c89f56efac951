/*
 * Abstract base for the game's screens, holding the static state that every screen shares: the
 * Graphics target, the image sheets, the party, the hero and the inventory Vector, along with the
 * displayList derived from it. Subclasses supply init, release, key handling, update and render.
 * They move between states through changeState, which runs exitState and then enterState before
 * storing the new code. The static inventory helpers stack or append MonsterRecord entries by
 * recordIndex, and the build and add*ToList methods fill displayList for the list panels. Those
 * panels then draw it using selection and scrollTop, which moveCursor maintains. Sound uses a
 * fixed array of MIDI players that are loaded only when first played.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

abstract class GameScreen {

	/**
	 * Shared engine object. Its tick counter drives the blinking cursors, the bouncing arrows and
	 * the scrolling text. Its flashWhite, midlet and eventScene fields are also read here.
	 */
	static Random engine;

	/**
	 * Target of every draw helper, used without a null check, so it must be assigned before any
	 * draw call. drawImageRegion and drawTextClipped leave their narrow clip in place after they
	 * return.
	 */
	static Graphics graphics;

	/**
	 * Current state code. The draw methods compare it together with mode to decide what each panel
	 * shows. Negative codes select the panels drawn by drawPanelSlideIn and drawPanelSlideOut.
	 */
	byte state;

	static boolean repaintPending;

	/**
	 * The slide methods read it in tenths of a 264-pixel travel. At 10, a slide-in panel rests at
	 * y 56 and a slide-out panel sits at -208, fully above the screen. At 0 the two positions are
	 * swapped.
	 */
	int slideStep;

	int stateTimer;

	int holdTimer;

	static byte screenEffect;

	/**
	 * Marquee clock for the description and hint lines. They use scrollTick % 101 as a percentage
	 * of their travel, so one pass takes 101 values.
	 */
	int scrollTick;

	static Image[] menuImages;

	/**
	 * Shared sheet of UI graphics, indexed by number. Entries 16 and 19 are digit strips read as
	 * ten equal cells, 11 is the selection cursor, and 24 holds the four frame corners.
	 */
	static Image[] uiImages;

	static Image[] loadingImages;

	static Image[] startMenuImages;

	static Image[] logoImages;

	static Image[] battleImages;

	static long playTime;

	/**
	 * While false, playSound returns before touching any player.
	 */
	public static boolean soundEnabled;

	static byte playingTrack = -1;

	/**
	 * Written by setMapMusic, and left unchanged for codes it does not list.
	 */
	static byte musicTrack;

	static int logoNumber;

	/**
	 * Chapter and page into helpTitleTexts and helpBodyTexts, read by drawHelp.
	 */
	static byte helpChapter = 0;

	static byte helpPage = 0;

	/**
	 * Tested together with state by the draw methods. Most menu checks want mode 0. Mode 2 with
	 * state 33 or 34 scrolls a description, and mode 2 also hides the skill panel's side arrows.
	 */
	public byte mode;

	/**
	 * Bounce pattern for the small arrows, indexed by engine.tick / 4 % 4. An arrow steps through
	 * -1, 0, +1 and 0 pixels, holding each offset for four ticks.
	 */
	public byte[] cursorOffsets = {-1, 0, 1, 0};

	/**
	 * While non-null, this text scrolls in the save panel's footer. setHint writes it.
	 */
	public String hintText = null;

	public static byte[] slotQuestIndices = new byte[3];

	/**
	 * Selected tab, 0 to 5, in the item and craft panels. The Vector drawList also uses it to
	 * choose what goes in the right-hand column of each row.
	 */
	public byte tab;

	/**
	 * Absolute row index. Rows are drawn relative to scrollTop, so the highlighted row on screen
	 * is selection - scrollTop.
	 */
	public short selection = 0;

	/**
	 * Index of the first visible row, kept in range by moveCursor.
	 */
	public short scrollTop;

	public short subSelection = 0;

	/**
	 * Length of players. Every sound index passed to playSound must be below it.
	 */
	public static int soundCount = 15;

	public static Player[] players = new Player[GameScreen.soundCount];

	/**
	 * Index of the player started last, or -1 when there is none. playSound closes that player
	 * before starting another.
	 */
	public static int currentSound = -1;

	public static int loopCount = 0;

	/**
	 * Unit whose gear equipItem changes. drawEquipPanel and the equipment list read its four gear
	 * records, and all four must be non-null when the equip panel is drawn.
	 */
	public static Unit hero;

	/**
	 * Members indexed by slot. EventScene.cursorIndex and EventScene.selectedMember pick one
	 * member for the member panels.
	 */
	public static Tank[] party = new Tank[GameConfigData.maxPartySize];

	/**
	 * Number of party slots in use, starting at 1. The loops over the party stop at it.
	 */
	public static byte partySize = 1;

	public static byte joinedMemberCount;

	/**
	 * Item described in the panel footer. While it is null, the Vector drawList draws no highlight
	 * or cursor, and the item panel shows no price.
	 */
	public static MonsterRecord highlightedItem;

	/**
	 * Owned items. Stackable ids share one entry whose count holds the amount, while other ids
	 * take one entry per piece. addItem and addItemObject may replace this Vector, so do not keep
	 * a long-lived reference to it.
	 */
	public static Vector inventory = new Vector();

	/**
	 * Rows shown by the list panels. The build methods clear and refill it, while the add*ToList
	 * methods and addUpgradeItems only append to it.
	 */
	public static Vector displayList = new Vector();

	/**
	 * Scratch fields shared by all the static inventory helpers, most of which set tempItem back
	 * to null before returning. Because the fields are shared, a helper cannot rely on their
	 * values across a call to another helper.
	 */
	public static Enumeration enumerator;

	public static MonsterRecord tempItem;

	public static MonsterRecord selectedItem;

	/**
	 * Recipe drawn by drawCraftPanel. In its craft states the panel reads materialKinds and the
	 * three material ids and amounts from it without a null check.
	 */
	public static MonsterRecord craftItem;

	public byte pageIndex = 0;

	public int screenEffectTicks = -1;

	/**
	 * Row limit set by layoutList, and each drawList overload stops after this many rows. While it
	 * is 0, only the count argument limits the rows.
	 */
	int visibleRows;

	/**
	 * Left inset that centres a row inside the list area; it is never negative. Set by layoutList.
	 */
	int listOffsetX;

	/**
	 * Top inset that splits the leftover height of the list area evenly. Set by layoutList.
	 */
	int listOffsetY;

	/**
	 * A single offset shared by every drawMarquee call, so two scrolling marquees drawn in the
	 * same frame advance it twice.
	 */
	public static int marqueeOffset = 0;

	/**
	 * Gap in pixels between the 58-pixel status slots drawn by drawPartyStatus.
	 */
	int statusSlotGap = 16;

	public GameScreen()
	{
		// slotQuestIndices is static, so creating any screen resets all three shared slots to -1.
		for(int i = 0; i < slotQuestIndices.length; i++)
			slotQuestIndices[i] = -1;
	}

	public abstract void init(Random canvas);

	public abstract void release();

	/**
	 * Called by changeState after exitState, while state still holds the old code.
	 */
	public abstract void enterState(byte oldState, byte newState);

	public abstract void exitState(byte oldState, byte newState);

	/**
	 * Nulls the listed slots so that a later loadImages call loads them again. Slots not listed
	 * keep their images.
	 */
	public void clearImages(Image images[], int indices[])
	{
		for(int i = 0; i < indices.length; i++)
			images[indices[i]] = null;
	}

	/**
	 * Loads each listed slot that is still null from /folder/index.png, so a repeated call loads
	 * only what is missing. If a file fails to load, loadImage leaves its slot null, and it is
	 * tried again on the next call.
	 */
	public void loadImages(Image images[], int indices[], String folder)
	{
		for(int i = 0; i < indices.length; i++)
		{
			if(images[indices[i]] == null)
				images[indices[i]] = loadImage((new StringBuffer()).append("/").append(folder).append("/").append(indices[i]).append(".png").toString());
		}

	}

	public abstract void keyPressed(int keyCode);

	public abstract void keyReleased(int keyCode);

	public void drawLastMenuIcon()
	{
		int gap = 7;
		// x is 7 + 6 * (7 + 26) = 205, the seventh slot of the icon row drawMainMenu lays out.
		// Source x 156 = 6 * 26 is the seventh 26-pixel cell of menuImages[0].
		drawImageRegion(menuImages[0], gap + 6 * (gap + 26), 277, 26, 26, 156, 0);
	}

	public abstract void update();

	public abstract void render();

	/**
	 * Runs the exit hook, then the enter hook, and only afterwards stores newState. If a hook
	 * itself calls changeState, this final store still overwrites state with newState.
	 */
	public void changeState(byte oldState, byte newState)
	{
		exitState(oldState, newState);
		enterState(oldState, newState);
		this.state = newState;
	}

	// Moves the list cursor for the given key and keeps scrollTop in view.
	public short moveCursor(int direction, int totalItem, int maxView, short index)
	{
		// Codes -4 and -2 step forward and codes -3 and -1 step back, wrapping at both ends. Other
		// codes return index unchanged, and with totalItem 0 nothing moves.
		switch(direction)
		{
		case -4:
		case -2:
			if(totalItem > 0)
			{
				// Forward wrap: with 10 items, index 9 becomes 0, and the branch below resets
				// scrollTop to 0.
				index = (short)((index + 1) % totalItem);
				if(index == totalItem - 1)
				{
					// Landing on the last item shows the final page, so 10 items with maxView 5
					// give scrollTop 5. A list shorter than the view keeps scrollTop at 0.
					scrollTop = (short)(totalItem - maxView);
					if(totalItem < maxView)
						scrollTop = 0;
					break;
				}
				if(index == 0)
				{
					scrollTop = 0;
					break;
				}
				// The view scrolls by one row once the cursor passes the second-to-last visible
				// row. With maxView 5 and scrollTop 0, moving to index 4 makes 4 - 0 > 3 true and
				// scrollTop becomes 1. scrollTop never goes past totalItem - maxView.
				if(index - scrollTop > maxView - 2 && scrollTop < totalItem - maxView)
					scrollTop++;
			}
			break;

		case -3:
		case -1:
			if(totalItem > 0)
			{
				// Adding totalItem before the modulo keeps the result non-negative, so index 0
				// steps back to totalItem - 1.
				index = (short)((index + totalItem - 1) % totalItem);
				if(index == 0)
				{
					scrollTop = 0;
					break;
				}
				if(index == totalItem - 1)
				{
					scrollTop = (short)(totalItem - maxView);
					if(totalItem < maxView)
						scrollTop = 0;
					break;
				}
				// Moving up onto the top visible row scrolls the view up by one. With maxView 5,
				// scrollTop 2 and index 3, the cursor reaches 2 and scrollTop drops to 1. For
				// views under three rows, the check is instead against the row above the top.
				if(index == (maxView < 3 ? scrollTop - 1 : scrollTop) && scrollTop > 0)
					scrollTop--;
			}
			break;

		default:
			break;
		}
		return index;
	}

	/**
	 * Adds one piece of itemId to inventory. Ids 41 to 79, ids 96 and above, and ids 14, 29, 40
	 * and 95 stack: the first entry with that id has its count raised, capped at 99, so a piece
	 * added at 99 is lost. Any other id, or a stackable id not yet owned, gets a new record filled
	 * by loadRecord.
	 */
	public static void addItem(short itemId)
	{
		boolean addNew = true;
		if(inventory.size() != 0)
		{
			enumerator = inventory.elements();
			while(enumerator.hasMoreElements()) 
			{
				tempItem = (MonsterRecord)enumerator.nextElement();
				if(itemId != tempItem.recordIndex)
					continue;
				if((itemId > 40 && itemId < 80) || itemId > 95 || itemId == 14 || itemId == 29 || itemId == 40 || itemId == 95)
				{
					addNew = false;
					if(tempItem.count < 99)
						tempItem.count++;
				}
				// The search stops at the first entry with the id. For a non-stacking id addNew
				// stays true, so a second piece becomes its own entry.
				break;
			}
			if(addNew)
			{
				tempItem = new MonsterRecord();
				tempItem.loadRecord(itemId);
				inventory.addElement(tempItem);
			}
		} else
		{
			// An empty inventory is replaced by a new Vector, so any reference taken to the old
			// one no longer sees items added from here on.
			inventory = new Vector();
			tempItem = new MonsterRecord();
			tempItem.loadRecord(itemId);
			inventory.addElement(tempItem);
		}
		tempItem = null;
	}

	/**
	 * Same stacking rule as addItem, but the given record is stored as it is. When the record
	 * stacks onto an existing entry, that entry gains exactly one whatever record.count holds, and
	 * the passed record itself is not kept.
	 */
	public static void addItemObject(MonsterRecord record)
	{
		boolean addNew = true;
		if(inventory.size() != 0)
		{
			enumerator = inventory.elements();
			while(enumerator.hasMoreElements()) 
			{
				tempItem = (MonsterRecord)enumerator.nextElement();
				if(record.recordIndex != tempItem.recordIndex)
					continue;
				if((record.recordIndex > 40 && record.recordIndex < 80) || record.recordIndex > 95 || record.recordIndex == 14 || record.recordIndex == 29 || record.recordIndex == 40 || record.recordIndex == 95)
				{
					addNew = false;
					if(tempItem.count < 99)
						tempItem.count++;
				}
				break;
			}
			if(addNew)
				inventory.addElement(record);
		} else
		{
			inventory = new Vector();
			inventory.addElement(record);
		}
		tempItem = null;
	}

	/**
	 * Removes one piece from the first entry whose recordIndex is itemId. Its count drops by one,
	 * or the entry is removed when its count is 1 or less. An id that is not owned changes
	 * nothing.
	 */
	public static void removeItem(short itemId)
	{
		enumerator = inventory.elements();
		do
		{
			if(!enumerator.hasMoreElements())
				break;
			tempItem = (MonsterRecord)enumerator.nextElement();
			if(itemId == tempItem.recordIndex)
			{
				if(tempItem.count > 1)
					tempItem.count--;
				else
					inventory.removeElement(tempItem);
				break;
			}
		} while(true);
		tempItem = null;
	}

	/**
	 * Like removeItem, but it matches by object identity, so an equal record loaded separately is
	 * not found.
	 */
	public static void removeItemObject(MonsterRecord record)
	{
		enumerator = inventory.elements();
		do
		{
			if(!enumerator.hasMoreElements())
				break;
			tempItem = (MonsterRecord)enumerator.nextElement();
			if(record == tempItem)
			{
				if(tempItem.count > 1)
					tempItem.count--;
				else
					inventory.removeElement(tempItem);
				break;
			}
		} while(true);
		tempItem = null;
	}

	/**
	 * True only if this exact object is in inventory, since matching is by identity and not by
	 * recordIndex.
	 */
	public static boolean containsItem(MonsterRecord record)
	{
		boolean found = false;
		enumerator = inventory.elements();
		do
		{
			if(!enumerator.hasMoreElements())
				break;
			tempItem = (MonsterRecord)enumerator.nextElement();
			if(record == tempItem)
			{
				found = true;
				break;
			}
		} while(true);
		tempItem = null;
		return found;
	}

	/**
	 * Gives how many of record's item are owned, choosing the method from the query record's own
	 * type. For types 0, 1, 2 and 7, each entry with a matching id counts as one, so two separate
	 * entries of id 5 give 2. For any other type, it returns the count field of the first matching
	 * entry.
	 */
	public static byte countItem(MonsterRecord record)
	{
		byte count = 0;
		enumerator = inventory.elements();
		do
		{
			if(!enumerator.hasMoreElements())
				break;
			tempItem = (MonsterRecord)enumerator.nextElement();
			if(record.itemType == 0 || record.itemType == 1 || record.itemType == 2 || record.itemType == 7)
			{
				if(tempItem.recordIndex == record.recordIndex)
					count++;
				continue;
			}
			if(tempItem.recordIndex == record.recordIndex)
			{
				count = tempItem.count;
				break;
			}
		} while(true);
		return count;
	}

	/**
	 * Fills displayList with the weapon choices for a category. Categories 0, 1 and 2 each belong
	 * to one party slot. If that member has a weapon, the list opens with a new record of the
	 * slot's base id (14, 29 or 40), unless that id is already worn. The worn weapon comes next,
	 * then owned weapons in that slot's range. Category 3 first lists the non-base weapons worn
	 * across the party.
	 */
	public static void buildWeaponList(byte category)
	{
		if(displayList == null)
			displayList = new Vector();
		else
		if(!displayList.isEmpty())
			displayList.removeAllElements();
		enumerator = inventory.elements();
		if(category == 0)
		{
			// A member with no weapon record gets no leading rows, so the list then holds only
			// owned pieces.
			if(party[0] != null && party[0].weapon != null)
			{
				if(party[0].weaponId != 14)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)14);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[0].weapon);
			}
		} else
		if(category == 1)
		{
			if(party[1] != null && party[1].weapon != null)
			{
				if(party[1].weaponId != 29)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)29);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[1].weapon);
			}
		} else
		if(category == 2)
		{
			if(party[2] != null && party[2].weapon != null)
			{
				if(party[2].weaponId != 40)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)40);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[2].weapon);
			}
		} else
		if(category == 3)
		{
			// Walks only the first partySize slots, and a member wearing a base id adds no row.
			for(int idx = 0; idx < partySize; idx++)
				if(party[idx] != null && party[idx].weaponId != 14 && party[idx].weaponId != 29 && party[idx].weaponId != 40)
					displayList.addElement(party[idx].weapon);

		}
		do
		{
			if(!enumerator.hasMoreElements())
				break;
			tempItem = (MonsterRecord)enumerator.nextElement();
			switch(category)
			{
			// Upgrade candidates need a positive maxUpgrades with upgrades still below it. The id
			// ranges do not matter for this category.
			case 5:
				if((tempItem.itemType == 0 || tempItem.itemType == 1 || tempItem.itemType == 2) && tempItem.maxUpgrades > 0 && tempItem.upgrades < tempItem.maxUpgrades)
					displayList.addElement(tempItem);
				break;

			case 0:
				// Slot 0 weapons are ids 0 to 13 plus 146. Slots 1 and 2 below use 15 to 28 plus
				// 147, and 30 to 39 plus 148.
				if((tempItem.recordIndex >= 0 && tempItem.recordIndex <= 13) || tempItem.recordIndex == 146)
					displayList.addElement(tempItem);
				break;

			case 1:
				if((tempItem.recordIndex >= 15 && tempItem.recordIndex <= 28) || tempItem.recordIndex == 147)
					displayList.addElement(tempItem);
				break;

			case 2:
				if((tempItem.recordIndex >= 30 && tempItem.recordIndex <= 39) || tempItem.recordIndex == 148)
					displayList.addElement(tempItem);
				break;

			case 3:
			case 4:
				// Categories 3 and 4 take all three slot ranges. Any id of 146 or more also passes
				// here, not only 146 to 148.
				if((tempItem.recordIndex >= 0 && tempItem.recordIndex <= 13) || (tempItem.recordIndex >= 15 && tempItem.recordIndex <= 28) || (tempItem.recordIndex >= 30 && tempItem.recordIndex <= 39) || tempItem.recordIndex >= 146)
					displayList.addElement(tempItem);
				break;
			}
		} while(true);
		tempItem = null;
	}

	/**
	 * Same layout as buildWeaponList for the armor field. Members 0 and 2 compare against id 51 and
	 * member 1 against 62, and category 5 takes types 3 and 4.
	 */
	public static void buildArmorList(byte category)
	{
		if(displayList == null)
			displayList = new Vector();
		else
		if(!displayList.isEmpty())
			displayList.removeAllElements();
		enumerator = inventory.elements();
		if(category == 0)
		{
			if(party[0] != null && party[0].bodyArmor != null)
			{
				if(party[0].bodyArmorId != 51)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)51);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[0].bodyArmor);
			}
		} else
		if(category == 1)
		{
			if(party[1] != null && party[1].bodyArmor != null)
			{
				if(party[1].bodyArmorId != 62)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)62);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[1].bodyArmor);
			}
		} else
		if(category == 2)
		{
			if(party[2] != null && party[2].bodyArmor != null)
			{
				if(party[2].bodyArmorId != 51)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)51);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[2].bodyArmor);
			}
		} else
		if(category == 3)
		{
			for(int idx = 0; idx < partySize; idx++)
				if(party[idx] != null && party[idx].bodyArmorId != 51 && party[idx].bodyArmorId != 62)
					displayList.addElement(party[idx].bodyArmor);

		}
		do
		{
			if(!enumerator.hasMoreElements())
				break;
			tempItem = (MonsterRecord)enumerator.nextElement();
			switch(category)
			{
			case 5:
				if((tempItem.itemType == 3 || tempItem.itemType == 4) && tempItem.maxUpgrades > 0 && tempItem.upgrades < tempItem.maxUpgrades)
					displayList.addElement(tempItem);
				break;

			// Members 0 and 2 share ids 41 to 50, while member 1 uses 52 to 61. Categories 3 and 4
			// take both ranges.
			case 0:
				if(tempItem.recordIndex >= 41 && tempItem.recordIndex <= 50)
					displayList.addElement(tempItem);
				break;

			case 1:
				if(tempItem.recordIndex >= 52 && tempItem.recordIndex <= 61)
					displayList.addElement(tempItem);
				break;

			case 2:
				if(tempItem.recordIndex >= 41 && tempItem.recordIndex <= 50)
					displayList.addElement(tempItem);
				break;

			case 3:
			case 4:
				if((tempItem.recordIndex >= 41 && tempItem.recordIndex <= 50) || (tempItem.recordIndex >= 52 && tempItem.recordIndex <= 61))
					displayList.addElement(tempItem);
				break;
			}
		} while(true);
		tempItem = null;
	}

	/**
	 * Helmet version of buildWeaponList. The base id is 71 for members 0 and 2 and 79 for member
	 * 1. Owned helmets come from ids 63 to 70 or 72 to 78 by the same split, and category 5 takes
	 * types 5 and 6.
	 */
	public static void buildHelmetList(byte category)
	{
		if(displayList == null)
			displayList = new Vector();
		else
		if(!displayList.isEmpty())
			displayList.removeAllElements();
		enumerator = inventory.elements();
		if(category == 0)
		{
			if(party[0] != null && party[0].helmet != null)
			{
				if(party[0].helmetId != 71)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)71);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[0].helmet);
			}
		} else
		if(category == 1)
		{
			if(party[1] != null && party[1].helmet != null)
			{
				if(party[1].helmetId != 79)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)79);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[1].helmet);
			}
		} else
		if(category == 2)
		{
			if(party[2] != null && party[2].helmet != null)
			{
				if(party[2].helmetId != 71)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)71);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[2].helmet);
			}
		} else
		if(category == 3)
		{
			for(int idx = 0; idx < partySize; idx++)
				if(party[idx] != null && party[idx].helmetId != 71 && party[idx].helmetId != 79)
					displayList.addElement(party[idx].helmet);

		}
		do
		{
			if(!enumerator.hasMoreElements())
				break;
			tempItem = (MonsterRecord)enumerator.nextElement();
			switch(category)
			{
			case 5:
				if((tempItem.itemType == 5 || tempItem.itemType == 6) && tempItem.maxUpgrades > 0 && tempItem.upgrades < tempItem.maxUpgrades)
					displayList.addElement(tempItem);
				break;

			case 0:
				if(tempItem.recordIndex >= 63 && tempItem.recordIndex <= 70)
					displayList.addElement(tempItem);
				break;

			case 1:
				if(tempItem.recordIndex >= 72 && tempItem.recordIndex <= 78)
					displayList.addElement(tempItem);
				break;

			case 2:
				if(tempItem.recordIndex >= 63 && tempItem.recordIndex <= 70)
					displayList.addElement(tempItem);
				break;

			case 3:
			case 4:
				if((tempItem.recordIndex >= 63 && tempItem.recordIndex <= 70) || (tempItem.recordIndex >= 72 && tempItem.recordIndex <= 78))
					displayList.addElement(tempItem);
				break;
			}
		} while(true);
		tempItem = null;
	}

	/**
	 * Accessory version of buildWeaponList. Every member's base id is 95, every category from 0 to
	 * 4 draws owned ids 80 to 94, and category 5 takes type 7.
	 */
	public static void buildAccessoryList(byte category)
	{
		if(displayList == null)
			displayList = new Vector();
		else
		if(!displayList.isEmpty())
			displayList.removeAllElements();
		enumerator = inventory.elements();
		if(category == 0)
		{
			if(party[0] != null && party[0].accessory != null)
			{
				if(party[0].accessoryId != 95)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)95);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[0].accessory);
			}
		} else
		if(category == 1)
		{
			if(party[1] != null && party[1].accessory != null)
			{
				if(party[1].accessoryId != 95)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)95);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[1].accessory);
			}
		} else
		if(category == 2)
		{
			if(party[2] != null && party[2].accessory != null)
			{
				if(party[2].accessoryId != 95)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord((short)95);
					displayList.addElement(tempItem);
				}
				displayList.addElement(party[2].accessory);
			}
		} else
		if(category == 3)
		{
			for(int idx = 0; idx < partySize; idx++)
				if(party[idx] != null && party[idx].accessoryId != 95)
					displayList.addElement(party[idx].accessory);

		}
		do
		{
			if(!enumerator.hasMoreElements())
				break;
			tempItem = (MonsterRecord)enumerator.nextElement();
			switch(category)
			{
			case 5:
				if(tempItem.itemType == 7 && tempItem.maxUpgrades > 0 && tempItem.upgrades < tempItem.maxUpgrades)
					displayList.addElement(tempItem);
				break;

			case 0:
				if(tempItem.recordIndex >= 80 && tempItem.recordIndex <= 94)
					displayList.addElement(tempItem);
				break;

			case 1:
				if(tempItem.recordIndex >= 80 && tempItem.recordIndex <= 94)
					displayList.addElement(tempItem);
				break;

			case 2:
				if(tempItem.recordIndex >= 80 && tempItem.recordIndex <= 94)
					displayList.addElement(tempItem);
				break;

			case 3:
			case 4:
				if(tempItem.recordIndex >= 80 && tempItem.recordIndex <= 94)
					displayList.addElement(tempItem);
				break;
			}
		} while(true);
		tempItem = null;
	}

	/**
	 * Filters inventory by itemType. Category 0 takes types 11 to 13 and category 1 takes 12 and
	 * 13, while categories 2, 3 and 4 take only 11, 12 and 13 respectively. Any other category
	 * leaves the list empty. Walking by index leaves the shared enumerator untouched.
	 */
	public static void buildKeyItemList(byte category)
	{
		if(displayList == null)
			displayList = new Vector();
		else
		if(!displayList.isEmpty())
			displayList.removeAllElements();
		for(int idx = 0; idx < inventory.size(); idx++)
		{
			tempItem = (MonsterRecord)inventory.elementAt(idx);
			switch(category)
			{
			default:
				break;

			case 0:
				if(tempItem.itemType == 11 || tempItem.itemType == 12 || tempItem.itemType == 13)
					displayList.addElement(tempItem);
				break;

			case 1:
				if(tempItem.itemType == 12 || tempItem.itemType == 13)
					displayList.addElement(tempItem);
				break;

			case 2:
				if(tempItem.itemType == 11)
					displayList.addElement(tempItem);
				break;

			case 3:
				if(tempItem.itemType == 12)
					displayList.addElement(tempItem);
				break;

			case 4:
				if(tempItem.itemType == 13)
					displayList.addElement(tempItem);
				break;
			}
		}

		tempItem = null;
	}

	/**
	 * Collects the inventory entries of types 8, 9 and 10, in inventory order.
	 */
	public static void buildConsumableList()
	{
		if(displayList == null)
			displayList = new Vector();
		else
		if(!displayList.isEmpty())
			displayList.removeAllElements();
		for(int idx = 0; idx < inventory.size(); idx++)
		{
			tempItem = (MonsterRecord)inventory.elementAt(idx);
			switch(tempItem.itemType)
			{
			default:
				break;

			case 8:
			case 9:
			case 10:
				displayList.addElement(tempItem);
				break;
			}
		}

		tempItem = null;
	}

	/**
	 * Appends a weapon row to displayList, not to inventory, and ignores -1. Only ids 0 to 40
	 * other than 14, 29 and 40 can add a row. None of those stack, so a repeat adds another row.
	 * Passing 14, 29 or 40 only raises the count of a row already holding that id, up to 99.
	 */
	public static void addWeaponToList(short itemId)
	{
		if(displayList == null)
			displayList = new Vector();
		if(itemId != -1)
		{
			boolean addNew = true;
			enumerator = displayList.elements();
			if(displayList.size() != 0)
			{
				while(enumerator.hasMoreElements()) 
				{
					tempItem = (MonsterRecord)enumerator.nextElement();
					if(itemId != tempItem.recordIndex)
						continue;
					if((itemId > 40 && itemId < 80) || itemId > 95 || itemId == 14 || itemId == 29 || itemId == 40 || itemId == 95)
					{
						addNew = false;
						if(tempItem.count < 99)
							tempItem.count++;
					}
					break;
				}
				if(addNew && itemId >= 0 && itemId <= 40 && itemId != 14 && itemId != 29 && itemId != 40)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord(itemId);
					displayList.addElement(tempItem);
				}
			} else
			if(itemId >= 0 && itemId <= 40 && itemId != 14 && itemId != 29 && itemId != 40)
			{
				tempItem = new MonsterRecord();
				tempItem.loadRecord(itemId);
				displayList.addElement(tempItem);
			}
		}
		tempItem = null;
	}

	/**
	 * Same as addWeaponToList for ids 41 to 61 except 51. All of these stack, so a repeat raises the
	 * listed count, up to 99.
	 */
	public static void addArmorToList(short itemId)
	{
		if(displayList == null)
			displayList = new Vector();
		if(itemId != -1)
		{
			boolean addNew = true;
			if(displayList.size() != 0)
			{
				enumerator = displayList.elements();
				while(enumerator.hasMoreElements()) 
				{
					tempItem = (MonsterRecord)enumerator.nextElement();
					if(itemId != tempItem.recordIndex)
						continue;
					if((itemId > 40 && itemId < 80) || itemId > 95 || itemId == 14 || itemId == 29 || itemId == 40 || itemId == 95)
					{
						addNew = false;
						if(tempItem.count < 99)
							tempItem.count++;
					}
					break;
				}
				if(addNew && itemId >= 41 && itemId <= 62 && itemId != 51 && itemId != 62)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord(itemId);
					displayList.addElement(tempItem);
				}
			} else
			if(itemId >= 41 && itemId <= 62 && itemId != 51 && itemId != 62)
			{
				tempItem = new MonsterRecord();
				tempItem.loadRecord(itemId);
				displayList.addElement(tempItem);
			}
		}
		tempItem = null;
	}

	/**
	 * Appends a helmet row to displayList for ids 63 to 78 other than 71. All ids from 41 to 79
	 * stack, so a repeat raises the existing row's count up to 99. Passing 71 or 79 can only raise
	 * a row that is already there.
	 */
	public static void addHelmetToList(short itemId)
	{
		if(displayList == null)
			displayList = new Vector();
		if(itemId != -1)
		{
			boolean addNew = true;
			if(displayList.size() != 0)
			{
				enumerator = displayList.elements();
				while(enumerator.hasMoreElements()) 
				{
					tempItem = (MonsterRecord)enumerator.nextElement();
					if(itemId != tempItem.recordIndex)
						continue;
					if((itemId > 40 && itemId < 80) || itemId > 95 || itemId == 14 || itemId == 29 || itemId == 40 || itemId == 95)
					{
						addNew = false;
						if(tempItem.count < 99)
							tempItem.count++;
					}
					break;
				}
				if(addNew && itemId >= 63 && itemId <= 79 && itemId != 71 && itemId != 79)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord(itemId);
					displayList.addElement(tempItem);
				}
			} else
			if(itemId >= 63 && itemId <= 79 && itemId != 71 && itemId != 79)
			{
				tempItem = new MonsterRecord();
				tempItem.loadRecord(itemId);
				displayList.addElement(tempItem);
			}
		}
		tempItem = null;
	}

	/**
	 * Appends an accessory row for ids 80 to 94. These ids do not stack, so each call adds a new
	 * row. Id 95 stacks and only raises the count of a row already holding it.
	 */
	public static void addAccessoryToList(short itemId)
	{
		if(displayList == null)
			displayList = new Vector();
		if(itemId != -1)
		{
			boolean addNew = true;
			if(displayList.size() != 0)
			{
				enumerator = displayList.elements();
				while(enumerator.hasMoreElements()) 
				{
					tempItem = (MonsterRecord)enumerator.nextElement();
					if(itemId != tempItem.recordIndex)
						continue;
					if((itemId > 40 && itemId < 80) || itemId > 95 || itemId == 14 || itemId == 29 || itemId == 40 || itemId == 95)
					{
						addNew = false;
						if(tempItem.count < 99)
							tempItem.count++;
					}
					break;
				}
				if(addNew && itemId >= 80 && itemId <= 95 && itemId != 95)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord(itemId);
					displayList.addElement(tempItem);
				}
			} else
			if(itemId >= 80 && itemId <= 95 && itemId != 95)
			{
				tempItem = new MonsterRecord();
				tempItem.loadRecord(itemId);
				displayList.addElement(tempItem);
			}
		}
		tempItem = null;
	}

	/**
	 * Appends a consumable row for ids 96 to 117. All of them stack, so a repeat raises the
	 * existing row's count up to 99 instead of adding a row.
	 */
	public static void addConsumableToList(short itemId)
	{
		if(displayList == null)
			displayList = new Vector();
		if(itemId != -1)
		{
			boolean addNew = true;
			if(displayList.size() != 0)
			{
				enumerator = displayList.elements();
				while(enumerator.hasMoreElements()) 
				{
					tempItem = (MonsterRecord)enumerator.nextElement();
					if(itemId != tempItem.recordIndex)
						continue;
					if((itemId > 40 && itemId < 80) || itemId > 95 || itemId == 14 || itemId == 29 || itemId == 40 || itemId == 95)
					{
						addNew = false;
						if(tempItem.count < 99)
							tempItem.count++;
					}
					break;
				}
				if(addNew && itemId >= 96 && itemId <= 117)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord(itemId);
					displayList.addElement(tempItem);
				}
			} else
			if(itemId >= 96 && itemId <= 117)
			{
				tempItem = new MonsterRecord();
				tempItem.loadRecord(itemId);
				displayList.addElement(tempItem);
			}
		}
		tempItem = null;
	}

	/**
	 * Appends a material row for ids 118 to 145, which stack the same way consumables do.
	 */
	public static void addMaterialToList(short itemId)
	{
		if(displayList == null)
			displayList = new Vector();
		if(itemId != -1)
		{
			boolean addNew = true;
			if(displayList.size() != 0)
			{
				enumerator = displayList.elements();
				while(enumerator.hasMoreElements()) 
				{
					tempItem = (MonsterRecord)enumerator.nextElement();
					if(itemId != tempItem.recordIndex)
						continue;
					if((itemId > 40 && itemId < 80) || itemId > 95 || itemId == 14 || itemId == 29 || itemId == 40 || itemId == 95)
					{
						addNew = false;
						if(tempItem.count < 99)
							tempItem.count++;
					}
					break;
				}
				if(addNew && itemId >= 118 && itemId <= 145)
				{
					tempItem = new MonsterRecord();
					tempItem.loadRecord(itemId);
					displayList.addElement(tempItem);
				}
			} else
			if(itemId >= 118 && itemId <= 145)
			{
				tempItem = new MonsterRecord();
				tempItem.loadRecord(itemId);
				displayList.addElement(tempItem);
			}
		}
		tempItem = null;
	}

	/**
	 * For each of the recipe's three material slots with a non-zero amount, this does three
	 * things. It appends a new record of that material to displayList, adds a fifth of price times
	 * amount to craftCost, and counts one more material kind. Price 100 with amount 3 adds 60, and
	 * price 7 with amount 2 adds 2, since the division truncates. Both totals only grow, so their
	 * starting values are up to the caller.
	 */
	public static void addUpgradeItems(MonsterRecord record)
	{
		if(displayList == null)
			displayList = new Vector();
		if(record != null)
		{
			if(record.materialAmount1 != 0)
			{
				tempItem = new MonsterRecord();
				tempItem.loadRecord(record.materialId1);
				displayList.addElement(tempItem);
				record.craftCost += (short)(tempItem.price * record.materialAmount1 / 5);
				record.materialKinds++;
			}
			if(record.materialAmount2 != 0)
			{
				tempItem = new MonsterRecord();
				tempItem.loadRecord(record.materialId2);
				displayList.addElement(tempItem);
				record.craftCost += (short)(tempItem.price * record.materialAmount2 / 5);
				record.materialKinds++;
			}
			if(record.materialAmount3 != 0)
			{
				tempItem = new MonsterRecord();
				tempItem.loadRecord(record.materialId3);
				displayList.addElement(tempItem);
				record.craftCost += (short)(tempItem.price * record.materialAmount3 / 5);
				record.materialKinds++;
			}
		}
		tempItem = null;
	}

	/**
	 * Equips record on hero, with EventScene.cursorIndex deciding which item types are accepted.
	 * Index 0 accepts types 0, 3, 5 and 7, index 1 accepts 1, 4, 6 and 7, and index 2 accepts 2,
	 * 3, 5 and 7. Types 0 to 2 fill the weapon slot, 3 and 4 the body armor, 5 and 6 the helmet,
	 * and 7 the accessory.
	 */
	public static void equipItem(MonsterRecord record)
	{
		MonsterRecord previous = null;
		switch(EventScene.cursorIndex)
		{
		case 0:
			if(record.itemType == 0)
			{
				previous = hero.weapon;
				hero.weapon = record;
				hero.weaponId = record.recordIndex;
			} else
			if(record.itemType == 3)
			{
				previous = hero.bodyArmor;
				hero.bodyArmor = record;
				hero.bodyArmorId = record.recordIndex;
			} else
			if(record.itemType == 5)
			{
				previous = hero.helmet;
				hero.helmet = record;
				hero.helmetId = record.recordIndex;
			} else
			if(record.itemType == 7)
			{
				previous = hero.accessory;
				hero.accessory = record;
				hero.accessoryId = record.recordIndex;
			}
			break;

		case 1:
			if(record.itemType == 1)
			{
				previous = hero.weapon;
				hero.weapon = record;
				hero.weaponId = record.recordIndex;
			} else
			if(record.itemType == 4)
			{
				previous = hero.bodyArmor;
				hero.bodyArmor = record;
				hero.bodyArmorId = record.recordIndex;
			} else
			if(record.itemType == 6)
			{
				previous = hero.helmet;
				hero.helmet = record;
				hero.helmetId = record.recordIndex;
			} else
			if(record.itemType == 7)
			{
				previous = hero.accessory;
				hero.accessory = record;
				hero.accessoryId = record.recordIndex;
			}
			break;

		case 2:
			if(record.itemType == 2)
			{
				previous = hero.weapon;
				hero.weapon = record;
				hero.weaponId = record.recordIndex;
			} else
			if(record.itemType == 3)
			{
				previous = hero.bodyArmor;
				hero.bodyArmor = record;
				hero.bodyArmorId = record.recordIndex;
			} else
			if(record.itemType == 5)
			{
				previous = hero.helmet;
				hero.helmet = record;
				hero.helmetId = record.recordIndex;
			} else
			if(record.itemType == 7)
			{
				previous = hero.accessory;
				hero.accessory = record;
				hero.accessoryId = record.recordIndex;
			}
			break;

		default:
			break;
		}
		// The replaced piece goes back to the inventory and its bonuses are removed.
		if(previous != null)
		{
			addItemObject(previous);
			hero.maxHp -= previous.hpBonus;
			hero.maxMp -= previous.mpBonus;
			hero.attackPower -= previous.attackBonus;
			hero.defense -= previous.defenseBonus;
			hero.magic -= previous.magicBonus;
			hero.accuracy -= previous.accuracyBonus;
			hero.speed -= previous.speedBonus;
			hero.luck -= previous.luckBonus;
		}
		// The new piece leaves inventory, matched by identity, before its bonuses apply. Current
		// hp and mp are clamped after the new maxima are in place, so a swap that lowers maxHp can
		// also lower hp.
		removeItemObject(record);
		hero.maxHp += record.hpBonus;
		hero.maxMp += record.mpBonus;
		if(hero.hp > hero.maxHp)
			hero.hp = hero.maxHp;
		if(hero.mp > hero.maxMp)
			hero.mp = hero.maxMp;
		hero.attackPower += record.attackBonus;
		hero.defense += record.defenseBonus;
		hero.magic += record.magicBonus;
		hero.accuracy += record.accuracyBonus;
		hero.speed += record.speedBonus;
		hero.luck += record.luckBonus;
	}

	/**
	 * Type 9 items first raise the unit's stats permanently by each non-zero bonus. Every item
	 * then restores hp and mp by its bonus plus bonus * magic / 400, using magic after any type 9
	 * raise. For example, hpBonus 100 with magic 40 restores 100 + 10 = 110. lastHpGain and
	 * lastMpGain keep the full amount even when the cap below trims it.
	 */
	public static void useItem(Unit unit, MonsterRecord record)
	{
		if(record.itemType == 9)
		{
			if(record.hpBonus != 0)
				unit.maxHp += record.hpBonus;
			if(record.mpBonus != 0)
				unit.maxMp += record.mpBonus;
			if(record.attackBonus != 0)
				unit.attackPower += record.attackBonus;
			if(record.defenseBonus != 0)
				unit.defense += record.defenseBonus;
			if(record.magicBonus != 0)
				unit.magic += record.magicBonus;
			if(record.accuracyBonus != 0)
				unit.accuracy += record.accuracyBonus;
			if(record.speedBonus != 0)
				unit.speed += record.speedBonus;
			if(record.luckBonus != 0)
				unit.luck += record.luckBonus;
		}
		unit.lastHpGain = (short)(record.hpBonus + (record.hpBonus * unit.magic) / 400);
		unit.lastMpGain = (short)(record.mpBonus + (record.mpBonus * unit.magic) / 400);
		unit.hp += (short)(record.hpBonus + (record.hpBonus * unit.magic) / 400);
		unit.mp += (short)(record.mpBonus + (record.mpBonus * unit.magic) / 400);
		if(unit.hp > unit.maxHp)
			unit.hp = unit.maxHp;
		if(unit.mp > unit.maxMp)
			unit.mp = unit.maxMp;
		// Consumes one piece from the first inventory entry with this id, which need not be the
		// record that was passed in.
		removeItem(record.recordIndex);
	}

	/**
	 * Does nothing when the target has no upgrades left, and in that case the material is kept.
	 */
	public static void enhanceItem(MonsterRecord target, MonsterRecord material)
	{
		if(target.upgrades < target.maxUpgrades)
		{
			target.upgrades++;
			// Materials 122 to 129, 130 to 137 and 138 to 145 form three tiers, each in the order
			// hp, mp, attack, defense, magic, accuracy, speed, luck. Any other material id still
			// takes an upgrade step and is consumed.
			if(material.recordIndex == 122)
				target.hpBonus += 10;
			else
			if(material.recordIndex == 123)
				target.mpBonus += 12;
			else
			if(material.recordIndex == 124)
				target.attackBonus += 3;
			else
			if(material.recordIndex == 125)
				target.defenseBonus += 2;
			else
			if(material.recordIndex == 126)
				target.magicBonus += 3;
			else
			if(material.recordIndex == 127)
				target.accuracyBonus += 2;
			else
			if(material.recordIndex == 128)
				target.speedBonus += 2;
			else
			if(material.recordIndex == 129)
				target.luckBonus += 2;
			else
			if(material.recordIndex == 130)
				target.hpBonus += 16;
			else
			if(material.recordIndex == 131)
				target.mpBonus += 20;
			else
			if(material.recordIndex == 132)
				target.attackBonus += 5;
			else
			if(material.recordIndex == 133)
				target.defenseBonus += 3;
			else
			if(material.recordIndex == 134)
				target.magicBonus += 5;
			else
			if(material.recordIndex == 135)
				target.accuracyBonus += 3;
			else
			if(material.recordIndex == 136)
				target.speedBonus += 3;
			else
			if(material.recordIndex == 137)
				target.luckBonus += 3;
			else
			if(material.recordIndex == 138)
				target.hpBonus += 22;
			else
			if(material.recordIndex == 139)
				target.mpBonus += 30;
			else
			if(material.recordIndex == 140)
				target.attackBonus += 7;
			else
			if(material.recordIndex == 141)
				target.defenseBonus += 4;
			else
			if(material.recordIndex == 142)
				target.magicBonus += 7;
			else
			if(material.recordIndex == 143)
				target.accuracyBonus += 4;
			else
			if(material.recordIndex == 144)
				target.speedBonus += 4;
			else
			if(material.recordIndex == 145)
				target.luckBonus += 4;
			// Takes the material out by identity, lowering its stack by one or removing its entry.
			removeItemObject(material);
		}
	}

	public void castHealSkill(Unit unit, int skillType)
	{
		// Only skill types 1, 6 and 9 do anything. The caster is party[EventScene.cursorIndex]
		// using skills[selection]. The heal is power plus 2 * magic scaled by the between(9, 11)
		// roll over 10, so magic 20 with a roll of 10 adds power + 40. The caster's mp floors at
		// 0.
		if(skillType == 1 || skillType == 6 || skillType == 9)
		{
			unit.hp += party[EventScene.cursorIndex].skills[selection].basePower + (((2 * party[EventScene.cursorIndex].magic) * Random.between(9, 11)) / 10);
			if(unit.hp > unit.maxHp)
				unit.hp = unit.maxHp;
			party[EventScene.cursorIndex].mp -= party[EventScene.cursorIndex].skills[selection].mpCost;
			if(party[EventScene.cursorIndex].mp < 0)
				party[EventScene.cursorIndex].mp = 0;
		}
	}

	/**
	 * A negative index clears the hint. Any other index must be valid in questLogTexts.
	 */
	public void setHint(int index)
	{
		if(index < 0)
			hintText = null;
		else
			hintText = GameConfigData.questLogTexts[index];
	}

	/**
	 * Draws a width by height window of a sheet. The clip keeps only the window, and the image is
	 * offset so that sheet point srcX, srcY lands on x, y. With srcX 156 and x 205, the whole
	 * sheet is drawn at x 49. The clip is left set, so later direct graphics calls need their own
	 * setClip.
	 */
	public static void drawImageRegion(Image image, int x, int y, int width, int height, int srcX, int srcY)
	{
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 0);
	}

	/**
	 * Resets the clip to the whole 240 by 320 screen first, so an earlier narrow clip cannot cut
	 * the text. Align 0 anchors the text at its top-left corner, and any other value centres it on
	 * x.
	 */
	public static void drawText(String text, int color, Font font, int x, int y, int align)
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(color);
		graphics.setFont(font);
		if(align == 0)
			graphics.drawString(text, x, y, 0);
		else
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Clips to the given box instead, so text positioned partly outside it, as the scrolling
	 * descriptions are, shows only inside the box.
	 */
	public static void drawTextClipped(String text, int color, Font font, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(color);
		graphics.setFont(font);
		graphics.drawString(text, x, y, 0);
	}

	public static void fillRoundRect(int color, int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(color);
		graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/**
	 * A non-zero align centres the rectangle on x, so width 60 at x 120 spans 90 to 150.
	 */
	public static void fillRect(int color, int x, int y, int width, int height, int align)
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(color);
		if(align == 0)
			graphics.fillRect(x, y, width, height);
		else
			graphics.fillRect(x - width / 2, y, width, height);
	}

	public static void drawAnimation(Animation2 animation, int x, int y, int frame, boolean mirror)
	{
		graphics.translate(x, y);
		// With mirror, the animation is mirrored before and flipped back after, so this draw
		// leaves no mirror state behind.
		if(mirror)
			animation.toggleMirror();
		// The clip is set after translate, so it spans one screen size on either side of the
		// origin, and the frame can reach anywhere on screen from x, y.
		graphics.setClip(-240, -320, 480, 640);
		if(frame != -1)
			animation.setFrame(frame);
		animation.paint(graphics);
		if(mirror)
			animation.toggleMirror();
		graphics.translate(-x, -y);
	}

	public void drawBar(int x, int y, Unit unit, int kind)
	{
		// The empty track is row 9 of uiImages[0], and the fill comes from row 3 * kind. The fill
		// width is 58 * value / max, so 30 of 120 hp gives 14 pixels. maxHp, maxMp and nextExp
		// must not be 0.
		drawImageRegion(uiImages[0], x, y, 58, 3, 0, 9);
		switch(kind)
		{
		case 0:
			drawImageRegion(uiImages[0], x, y, (58 * unit.hp) / unit.maxHp, 3, 0, 3 * kind);
			break;

		case 1:
			drawImageRegion(uiImages[0], x, y, (58 * unit.mp) / unit.maxMp, 3, 0, 3 * kind);
			break;

		case 2:
			drawImageRegion(uiImages[0], x, y, (58 * unit.exp) / unit.nextLevelExp, 3, 0, 3 * kind);
			break;

		default:
			break;
		}
	}

	/**
	 * Draws a value and its maximum on either side of the 7-pixel separator at x. The current
	 * value ends at x and the maximum starts at x + 7. Kind 0 shows hp, 1 shows mp and 2 shows
	 * exp; any other kind draws only the separator.
	 */
	public void drawStatValue(int x, int y, Unit unit, int kind)
	{
		drawImageRegion(uiImages[5], x, y, 7, 7, 0, 0);
		switch(kind)
		{
		case 0:
			drawNumberRight(unit.hp, x, y, 0, uiImages[19]);
			drawNumberCentered(unit.maxHp, x + 7, y, 0, uiImages[19]);
			break;

		case 1:
			drawNumberRight(unit.mp, x, y, 0, uiImages[19]);
			drawNumberCentered(unit.maxMp, x + 7, y, 0, uiImages[19]);
			break;

		case 2:
			drawNumberRight(unit.exp, x, y, 0, uiImages[19]);
			drawNumberCentered(unit.nextLevelExp, x + 7, y, 0, uiImages[19]);
			break;

		default:
			break;
		}
	}

	/**
	 * Shows upgrades over maxUpgrades with the same separator layout as drawStatValue. Only kind 0
	 * draws numbers.
	 */
	public void drawUpgradeValue(int x, int y, MonsterRecord record, int kind)
	{
		drawImageRegion(uiImages[5], x, y, 7, 7, 0, 0);
		switch(kind)
		{
		case 0:
			drawNumberRight(record.upgrades, x, y, 0, uiImages[19]);
			drawNumberCentered(record.maxUpgrades, x + 7, y, 0, uiImages[19]);
			break;

		default:
			break;
		}
	}

	public void drawFrame(int x, int y, int width, int height)
	{
		// Each nested fill is one pixel smaller per side, so width and height need to be at least
		// 10 for the last layer to exist. The corners are the four quarters of uiImages[24].
		fillRect(9004355, x, y, width, height, 0);
		fillRect(16721246, x + 1, y + 1, width - 2, height - 2, 0);
		fillRect(1179648, x + 2, y + 2, width - 4, height - 4, 0);
		fillRect(12619629, x + 3, y + 3, width - 6, height - 6, 0);
		fillRect(851968, x + 4, y + 4, width - 8, height - 8, 0);
		fillRect(14330722, x + 5, y + 5, width - 10, height - 10, 0);
		drawImageRegion(uiImages[24], x + 1, y + 1, uiImages[24].getWidth() / 2, uiImages[24].getHeight() / 2, 0, 0);
		drawImageRegion(uiImages[24], (x + width) - uiImages[24].getWidth() / 2 - 1, y + 1, uiImages[24].getWidth() / 2, uiImages[24].getHeight() / 2, uiImages[24].getWidth() / 2, 0);
		drawImageRegion(uiImages[24], x + 1, (y + height) - uiImages[24].getHeight() / 2 - 1, uiImages[24].getWidth() / 2, uiImages[24].getHeight() / 2, 0, uiImages[24].getHeight() / 2);
		drawImageRegion(uiImages[24], (x + width) - uiImages[24].getWidth() / 2 - 1, (y + height) - uiImages[24].getHeight() / 2 - 1, uiImages[24].getWidth() / 2, uiImages[24].getHeight() / 2, uiImages[24].getWidth() / 2, uiImages[24].getHeight() / 2);
	}

	public void drawDarkFrame(int x, int y, int width, int height)
	{
		// Works like drawFrame, with a three-pixel band inside the outer border. Corners use fixed
		// 16-pixel quarters of uiImages[24], so each side must be at least 16.
		fillRect(3747840, x, y, width, height, 0);
		fillRect(15252830, x + 1, y + 1, width - 2, height - 2, 0);
		fillRect(16721246, x + 4, y + 4, width - 8, height - 8, 0);
		fillRect(1179648, x + 5, y + 5, width - 10, height - 10, 0);
		fillRect(12619629, x + 6, y + 6, width - 12, height - 12, 0);
		fillRect(851968, x + 7, y + 7, width - 14, height - 14, 0);
		fillRect(10686804, x + 8, y + 8, width - 16, height - 16, 0);
		drawImageRegion(uiImages[24], x + 4, y + 4, 16, 16, 0, 0);
		drawImageRegion(uiImages[24], (x + width) - 20, y + 4, 16, 16, 16, 0);
		drawImageRegion(uiImages[24], x + 4, (y + height) - 20, 16, 16, 0, 16);
		drawImageRegion(uiImages[24], (x + width) - 20, (y + height) - 20, 16, 16, 16, 16);
	}

	public void drawBottomPanel()
	{
		// A 32-pixel frame at y 230 sits above a 58-pixel dark frame at 262, which ends exactly at
		// the 320-pixel bottom of the screen.
		drawFrame(0, 230, 240, 32);
		drawDarkFrame(0, 262, 240, 58);
	}

	/**
	 * One-line message centred on the screen. The text top sits half a font height above y 160,
	 * which is the middle of the 32-pixel frame at 144. Side arrows appear only in mode 0 states
	 * 40, 21 and 22.
	 */
	public void drawMessage(String message)
	{
		drawFrame(0, 144, 240, 32);
		drawText(message, 0, GameConfigData.smallFont, 120, 160 - GameConfigData.fontHeight / 2, 1);
		if(mode == 0 && (state == 40 || state == 21 || state == 22))
		{
			drawArrow(0, 154, (byte)0);
			drawArrow(228, 154, (byte)1);
		}
	}

	/**
	 * The name starts at x 20. The bar and the level badge follow 5 and 7 pixels past the name
	 * width, which is estimated as length times charWidth.
	 */
	public void drawMonsterInfo(Monster monster)
	{
		drawText(GameConfigData.monsterNames[monster.characterId], 0, GameConfigData.smallFont, 20, (23 - GameConfigData.fontHeight) / 2, 0);
		drawBar(25 + GameConfigData.monsterNames[monster.characterId].length() * GameConfigData.charWidth, 13, monster, 0);
		drawCountBadge(monster.level, 27 + GameConfigData.monsterNames[monster.characterId].length() * GameConfigData.charWidth, 6);
	}

	/**
	 * Coin icon from uiImages[17], with Unit.gold starting 17 pixels to its right.
	 */
	public void drawMoney(int x, int y)
	{
		drawImageRegion(uiImages[17], x, y, uiImages[17].getWidth(), uiImages[17].getHeight(), 0, 0);
		drawNumberCentered(Unit.gold, x + 17, y + 1, 0, uiImages[19]);
	}

	public void drawUnitName(int x, int y, Unit unit)
	{
		drawText(GameConfigData.characterNames[unit.characterId], 0, GameConfigData.smallFont, x, y, 0);
	}

	public void drawPortrait(int x, int y, Unit unit)
	{
		// uiImages[1] holds two 20-pixel rows per portrait, active then inactive. Portrait 2 uses y
		// 80 when active and y 100 otherwise.
		if(unit.active)
			drawImageRegion(uiImages[1], x, y, 58, 20, 0, 20 * unit.characterId * 2);
		else
			drawImageRegion(uiImages[1], x, y, 58, 20, 0, 20 * (unit.characterId * 2 + 1));
	}

	/**
	 * Draws one cell of a frame sheet and centres the icon inside it when one is given. The label
	 * then scrolls within 60 pixels, starting gap pixels to the right of the frame. The label
	 * moves up by half of rowHeight minus frameHeight, so a 12-pixel font beside a 16-pixel frame
	 * lands 2 pixels lower.
	 */
	public void drawIconEntry(int x, int y, Image frame, int frameWidth, int frameHeight, int frameSrcX, int frameSrcY, Image icon, int iconWidth, int iconHeight, int iconSrcX,
			int iconSrcY, String label, byte rowHeight, int gap)
	{
		drawImageRegion(frame, x, y, frameWidth, frameHeight, frameSrcX, frameSrcY);
		if(icon != null)
			drawImageRegion(icon, x + (frameWidth - iconWidth) / 2, y + (frameHeight - iconHeight) / 2, iconWidth, iconHeight, iconSrcX, iconSrcY);
		drawScrollingLine(label, 16179968, x + frameWidth + gap, y - (rowHeight - frameHeight) / 2, 60);
	}

	/**
	 * Fits whole rows into the area and centres the leftover space. Height 115 with 17-pixel rows
	 * gives 6 rows and a top inset of 13 / 2 = 6. A row wider than the area gets an inset of 0
	 * rather than a negative one.
	 */
	public void layoutList(int areaWidth, int areaHeight, int rowWidth, int rowHeight)
	{
		visibleRows = areaHeight / rowHeight;
		listOffsetX = (areaWidth - rowWidth) / 2 < 0 ? 0 : (areaWidth - rowWidth) / 2;
		listOffsetY = areaHeight % rowHeight / 2;
	}

	/**
	 * Draws battle drop rows, each with a name, a marker and dropCount. Rows come from records
	 * starting at top, and record row + top must exist for every row drawn.
	 */
	public void drawList(int x, int y, int count, int selected, int top, MonsterRecord[] records)
	{
		for(int row = 0; row < count; row++)
		{
			// Only the row at selection's screen position gets the 140-pixel highlight. This
			// overload draws no cursor.
			if(row == selected - top)
				fillRoundRect(11691560, x + listOffsetX, y + listOffsetY + row * GameConfigData.paddedLineHeight, 140, GameConfigData.paddedLineHeight, 8, 8);
			drawScrollingLine(GameConfigData.itemNames[records[row + top].nameIndex], 16179968, x + listOffsetX + 2, y + listOffsetY + row * GameConfigData.paddedLineHeight + 1, 60);
			// The fixed offsets place the marker 110 pixels and the count 118 pixels into the row.
			drawImageRegion(uiImages[5], x + listOffsetX + 176 - 36 - 30, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 7) / 2, 7, 7, 7, 0);
			drawNumberCentered(records[row + top].dropCount, x + listOffsetX + 176 - 36 - 22, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 7) / 2, 0, uiImages[19]);
			if(row == visibleRows - 1)
				break;
		}
	}

	/**
	 * Draws skill rows, each with an icon in a frame cell, a scrolling name, and mpCost ending 135
	 * pixels into the row.
	 */
	public void drawList(int x, int y, int count, int selected, int top, Skill[] skills)
	{
		for(int row = 0; row < count; row++)
		{
			if(row == selected - top)
			{
				fillRoundRect(4730117, x + listOffsetX, y + listOffsetY + row * GameConfigData.paddedLineHeight, 140, GameConfigData.paddedLineHeight, 8, 8);
				// The selected row uses the frame cell at srcX 17 and adds the cursor 7 pixels
				// left of the list, bobbing one pixel every three ticks. Other rows use the cell
				// at srcX 0.
				drawIconEntry(x + listOffsetX + 2, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 16) / 2, uiImages[6], 17, 16, 17, 0, uiImages[8], 11, 10,
						skills[row + top].iconIndex * 11, 0, GameConfigData.skillNames[skills[row + top].nameIndex], GameConfigData.fontHeight, 2);
				drawImageRegion(uiImages[11], x - 7 - engine.tick / 3 % 2, y + listOffsetY + row * GameConfigData.paddedLineHeight, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
			}
			else
			{
				drawIconEntry(x + listOffsetX + 2, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 16) / 2, uiImages[6], 17, 16, 0, 0, uiImages[8], 11, 10,
						skills[row + top].iconIndex * 11, 0, GameConfigData.skillNames[skills[row + top].nameIndex], GameConfigData.fontHeight, 2);
			}
			drawNumberRight(skills[row + top].mpCost, x + listOffsetX + 176 - 36 - 5, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
			if(row == visibleRows - 1)
				break;
		}
	}

	/**
	 * Draws item rows from a Vector, starting at index top, and items must hold an entry for each
	 * row drawn. The right-hand column depends on mode, state, the equip tab and tab. It shows a
	 * check mark for worn pieces, the count for the rest, or nothing.
	 */
	public void drawList(int x, int y, int count, int selected, int top, Vector items)
	{
		for(int row = 0; row < count; row++)
		{
			MonsterRecord item = (MonsterRecord)items.elementAt(top + row);
			// The highlight and cursor appear only while highlightedItem is set.
			if(highlightedItem != null && row == selected - top)
			{
				fillRoundRect(4730117, x + listOffsetX, y + listOffsetY + row * GameConfigData.paddedLineHeight, 140, GameConfigData.paddedLineHeight, 8, 8);
				drawIconEntry(x + listOffsetX + 2, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 16) / 2, uiImages[6], 17, 16, 17, 0, uiImages[9], 11, 10,
						item.iconIndex * 11, 0, GameConfigData.itemNames[item.nameIndex], GameConfigData.fontHeight, 2);
				drawImageRegion(uiImages[11], x - 7 - engine.tick / 3 % 2, y + listOffsetY + row * GameConfigData.paddedLineHeight, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
			}
			else
			{
				drawIconEntry(x + listOffsetX + 2, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 16) / 2, uiImages[6], 17, 16, 0, 0, uiImages[9], 11, 10,
						item.iconIndex * 11, 0, GameConfigData.itemNames[item.nameIndex], GameConfigData.fontHeight, 2);
			}
			// A positive requiredLevel draws a level badge 95 pixels into the row.
			if(item.requiredLevel > 0)
				drawCountBadge(item.requiredLevel, x + listOffsetX + 176 - 36 - 45, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 6) / 2);
			// markUp takes precedence over markDown. The arrow is the right or left 5-pixel half
			// of uiImages[2].
			if(item.markUp)
				drawImageRegion(uiImages[2], x + listOffsetX + 11, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 16) / 2 + 6, 5, 7, 5, 0);
			else if(item.markDown)
				drawImageRegion(uiImages[2], x + listOffsetX + 11, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 16) / 2 + 6, 5, 7, 0, 0);
			// Equipment states 11, 60, -8 and -9 pass index 1 to drawEquipRow when the hero's
			// piece for the equip tab is not a base id, and pass 0 when it is. The base ids are
			// 14, 29 and 40 for weapons, 51 and 62 for body armor, 71 and 79 for helmets, and 95
			// for accessories.
			if(mode == 0 && (state == 11 || state == 60 || state == -8 || state == -9))
			{
				switch(EventScene.equipTab)
				{
				case 0:
					if(hero.weaponId != 14 && hero.weaponId != 29 && hero.weaponId != 40)
					{
						drawEquipRow(row, top, x, y, item.count, 1);
						break;
					}
					drawEquipRow(row, top, x, y, item.count, 0);
					break;

				case 1:
					if(hero.bodyArmorId != 51 && hero.bodyArmorId != 62)
					{
						drawEquipRow(row, top, x, y, item.count, 1);
						break;
					}
					drawEquipRow(row, top, x, y, item.count, 0);
					break;

				case 2:
					if(hero.helmetId != 71 && hero.helmetId != 79)
					{
						drawEquipRow(row, top, x, y, item.count, 1);
						break;
					}
					drawEquipRow(row, top, x, y, item.count, 0);
					break;

				case 3:
					if(hero.accessoryId == 95)
					{
						drawEquipRow(row, top, x, y, item.count, 0);
						break;
					}
					drawEquipRow(row, top, x, y, item.count, 1);
					break;

				default:
					break;
				}
			}
			else if(mode == 0 && (state == 12 || state == 13 || state == 14 || state == 15 || state == 16 || state == 17
					|| state == -11 || state == -12 || state == 20 || state == 22 || state == 19 || state == 23 || state == 21
					|| state == -15 || state == -16 || state == -13 || state == -14 || state == 58 || state == 61 || state == 62
					|| state == 24 || state == -17 || state == -18 || state == 25 || state == 63))
			{
				// In these states, tabs 0 to 3 outside the first excluded set count the members,
				// up to partySize, whose piece in that slot is not a base id. drawPartyRow then
				// checks that many leading rows. States in the excluded set show the count, except
				// those also in the second set, which show nothing. Tabs 4 and 5 show either the
				// count or nothing.
				switch(tab)
				{
				case 0:
					if(state != 20 && state != 19 && state != 23 && state != 21 && state != 22 && state != -15 && state != -16
							&& state != 62 && state != -14 && state != -13 && state != 61 && state != 24 && state != -17
							&& state != -18 && state != 25 && state != 63)
					{
						int equipped = 0;
						if(party[0].weaponId != 14 && partySize > 0)
							equipped++;
						if(party[1].weaponId != 29 && partySize > 1)
							equipped++;
						if(party[2].weaponId != 40 && partySize > 2)
							equipped++;
						drawPartyRow(row, top, x, y, item.count, equipped);
						break;
					}
					if(state != 19 && state != 23 && state != 21 && state != -13 && state != -14 && state != 61 && state != 24
							&& state != -17 && state != -18 && state != 25 && state != 63)
						drawNumberRight(item.count, x + listOffsetX + 176 - 36 - 5, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
					break;

				case 1:
					if(state != 20 && state != 19 && state != 23 && state != 21 && state != 22 && state != -15 && state != -16
							&& state != 62 && state != -13 && state != -14 && state != 61 && state != 24 && state != -17
							&& state != -18 && state != 25 && state != 63)
					{
						int equipped = 0;
						if(party[0].bodyArmorId != 51 && partySize > 0)
							equipped++;
						if(party[1].bodyArmorId != 62 && partySize > 1)
							equipped++;
						if(party[2].bodyArmorId != 51 && partySize > 2)
							equipped++;
						drawPartyRow(row, top, x, y, item.count, equipped);
						break;
					}
					if(state != 19 && state != 23 && state != 21 && state != -13 && state != -14 && state != 61 && state != 24
							&& state != -17 && state != -18 && state != 25 && state != 63)
						drawNumberRight(item.count, x + listOffsetX + 176 - 36 - 5, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
					break;

				case 2:
					if(state != 20 && state != 19 && state != 23 && state != 21 && state != 22 && state != -15 && state != -16
							&& state != 62 && state != -13 && state != -14 && state != 61 && state != 24 && state != -17
							&& state != -18 && state != 25 && state != 63)
					{
						int equipped = 0;
						if(party[0].helmetId != 71 && partySize > 0)
							equipped++;
						if(party[1].helmetId != 79 && partySize > 1)
							equipped++;
						if(party[2].helmetId != 71 && partySize > 2)
							equipped++;
						drawPartyRow(row, top, x, y, item.count, equipped);
						break;
					}
					if(state != 19 && state != 23 && state != 21 && state != -13 && state != -14 && state != 61 && state != 24
							&& state != -17 && state != -18 && state != 25 && state != 63)
						drawNumberRight(item.count, x + listOffsetX + 176 - 36 - 5, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
					break;

				case 3:
					if(state != 20 && state != 19 && state != 23 && state != 21 && state != 22 && state != -15 && state != -16
							&& state != 62 && state != -13 && state != -14 && state != 61 && state != 24 && state != -17
							&& state != -18 && state != 25 && state != 63)
					{
						int equipped = 0;
						if(party[0].accessoryId != 95 && partySize > 0)
							equipped++;
						if(party[1].accessoryId != 95 && partySize > 1)
							equipped++;
						if(party[2].accessoryId != 95 && partySize > 2)
							equipped++;
						drawPartyRow(row, top, x, y, item.count, equipped);
						break;
					}
					if(state != 19 && state != 23 && state != 21 && state != -13 && state != -14 && state != 61 && state != 24
							&& state != -17 && state != -18 && state != 25 && state != 63)
						drawNumberRight(item.count, x + listOffsetX + 176 - 36 - 5, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
					break;

				case 4:
				case 5:
					if(state != 19 && state != 23 && state != 21 && state != -13 && state != -14 && state != 61 && state != 24
							&& state != -17 && state != -18 && state != 25 && state != 63)
						drawNumberRight(item.count, x + listOffsetX + 176 - 36 - 5, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
					break;

				default:
					break;
				}
			}
			else
			{
				// Every other mode or state shows the count alone.
				drawNumberRight(item.count, x + listOffsetX + 176 - 36 - 5, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
			}
			if(row == visibleRows - 1)
				break;
		}
	}

	// Shows a check mark on the equipped row, the item count on the rows after it.
	private void drawEquipRow(int row, int top, int x, int y, byte count, int equippedIndex)
	{
		// equippedIndex is the list index of the worn piece. It is 1 when the builder put a spare
		// id entry ahead of that piece and 0 otherwise. Rows before the worn piece show nothing.
		if(row + top == equippedIndex)
			drawImageRegion(uiImages[23], x + listOffsetX + 176 - 36 - 14, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 9) / 2, 9, 9, 0, 0);
		else if(row + top > equippedIndex)
			drawNumberRight(count, x + listOffsetX + 176 - 36 - 5, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
	}

	// Rows held by party members get a check mark, the rest show the item count.
	private void drawPartyRow(int row, int top, int x, int y, byte count, int equippedRows)
	{
		if(row + top < equippedRows)
			drawImageRegion(uiImages[23], x + listOffsetX + 176 - 36 - 14, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 9) / 2, 9, 9, 0, 0);
		else
			drawNumberRight(count, x + listOffsetX + 176 - 36 - 5, y + listOffsetY + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
	}

	public void drawSkillInfo(int x, int y, int width, int height, Skill skill)
	{
		// Only in mode 2 state 33 and mode 0 state 57 does the description scroll. Otherwise a
		// badge from uiImages[15] shows whether the skill is usable in the field or in battle.
		if(mode == 2 && state == 33 || mode == 0 && state == 57)
		{
			// The text's x runs from x + width when scrollTick % 101 is 0 to x minus the text
			// width minus 10 at 100, so the text enters from the right and leaves on the left.
			// With width 156 and a 240-pixel text, scrollTick 50 gives x + 156 - 406 * 50 / 100 =
			// x - 47.
			drawTextClipped(GameConfigData.skillDescriptions[skill.descriptionIndex], 16777215, GameConfigData.smallFont, x + width - (width + GameConfigData.skillDescriptions[skill.descriptionIndex].length() * GameConfigData.charWidth + 10) * (scrollTick % 101) / 100,
					y + (height - GameConfigData.fontHeight) / 2, x, y, width, height);
		}
		else if(!skill.targetsOneAlly && !skill.targetsAllAllies)
			drawImageRegion(uiImages[15], x + width / 2 - 13, y + height / 2 - 6, 25, 13, 0, 0);
		else
			drawImageRegion(uiImages[15], x + width / 2 - 13, y + height / 2 - 6, 25, 13, 0, 13);
	}

	/**
	 * Scrolls the description in mode 2 state 34 and in mode 0 states 58 to 66. Otherwise it shows
	 * the stat grid, inset by 17 pixels across and 1 pixel down.
	 */
	public void drawItemInfo(int x, int y, int width, int height, MonsterRecord record)
	{
		if(mode == 2 && state == 34 || mode == 0 && (state == 58 || state == 59 || state == 60 || state == 61 || state == 62 || state == 63
				|| state == 64 || state == 65 || state == 66))
		{
			drawTextClipped(GameConfigData.itemDescriptions[record.descriptionIndex], 16777215, GameConfigData.smallFont, x + width - (width + GameConfigData.itemDescriptions[record.descriptionIndex].length() * GameConfigData.charWidth + 10) * (scrollTick % 101) / 100,
					y + (height - GameConfigData.fontHeight) / 2, x, y, width, height);
		}
		else
			drawItemStats(record, x + 17, y + 1);
	}

	// Lays the non-zero bonuses out two per row.
	public void drawItemStats(MonsterRecord record, int x, int y)
	{
		if(record != null)
		{
			int slot = 0;
			if(record.hpBonus > 0)
			{
				// slot % 2 picks a column, 70 pixels apart, and slot / 2 a row, 15 pixels down.
				// Each label is the next 13-pixel row of uiImages[4]. Only positive bonuses are
				// shown.
				drawImageRegion(uiImages[4], x + 70 * (slot % 2), y + 15 * (slot / 2), 26, 13, 0, 0);
				drawNumberCentered(record.hpBonus, x + 30 + 70 * (slot % 2), y + 5 + 15 * (slot / 2), 0, uiImages[19]);
				slot++;
			}
			if(record.mpBonus > 0)
			{
				drawImageRegion(uiImages[4], x + 70 * (slot % 2), y + 15 * (slot / 2), 26, 13, 0, 13);
				drawNumberCentered(record.mpBonus, x + 30 + 70 * (slot % 2), y + 5 + 15 * (slot / 2), 0, uiImages[19]);
				slot++;
			}
			if(record.attackBonus > 0)
			{
				drawImageRegion(uiImages[4], x + 70 * (slot % 2), y + 15 * (slot / 2), 26, 13, 0, 26);
				drawNumberCentered(record.attackBonus, x + 30 + 70 * (slot % 2), y + 5 + 15 * (slot / 2), 0, uiImages[19]);
				slot++;
			}
			if(record.defenseBonus > 0)
			{
				drawImageRegion(uiImages[4], x + 70 * (slot % 2), y + 15 * (slot / 2), 26, 13, 0, 39);
				drawNumberCentered(record.defenseBonus, x + 30 + 70 * (slot % 2), y + 5 + 15 * (slot / 2), 0, uiImages[19]);
				slot++;
			}
			if(record.magicBonus > 0)
			{
				drawImageRegion(uiImages[4], x + 70 * (slot % 2), y + 15 * (slot / 2), 26, 13, 0, 52);
				drawNumberCentered(record.magicBonus, x + 30 + 70 * (slot % 2), y + 5 + 15 * (slot / 2), 0, uiImages[19]);
				slot++;
			}
			if(record.accuracyBonus > 0)
			{
				drawImageRegion(uiImages[4], x + 70 * (slot % 2), y + 15 * (slot / 2), 26, 13, 0, 65);
				drawNumberCentered(record.accuracyBonus, x + 30 + 70 * (slot % 2), y + 5 + 15 * (slot / 2), 0, uiImages[19]);
				slot++;
			}
			if(record.speedBonus > 0)
			{
				drawImageRegion(uiImages[4], x + 70 * (slot % 2), y + 15 * (slot / 2), 26, 13, 0, 78);
				drawNumberCentered(record.speedBonus, x + 30 + 70 * (slot % 2), y + 5 + 15 * (slot / 2), 0, uiImages[19]);
				slot++;
			}
			if(record.luckBonus > 0)
			{
				drawImageRegion(uiImages[4], x + 70 * (slot % 2), y + 15 * (slot / 2), 26, 13, 0, 91);
				drawNumberCentered(record.luckBonus, x + 30 + 70 * (slot % 2), y + 5 + 15 * (slot / 2), 0, uiImages[19]);
				slot++;
			}
			// Upgrade progress takes the slot after the last bonus shown. With three bonuses shown
			// it is slot 3, in the right column of the second row, at x + 70, y + 15.
			if(record.maxUpgrades > 0)
			{
				drawImageRegion(uiImages[4], x + 70 * (slot % 2), y + 15 * (slot / 2), 26, 13, 0, 104);
				drawUpgradeValue(x + 47 + 70 * (slot % 2), y + 5 + 15 * (slot / 2), record, 0);
				slot++;
			}
		}
	}

	/**
	 * The icon is drawn 6 pixels below y.
	 */
	public void drawConfirmIcon(int x, int y)
	{
		drawImageRegion(uiImages[14], x, y + 6, uiImages[14].getWidth(), uiImages[14].getHeight(), 0, 0);
	}

	/**
	 * direction chooses the 12-pixel cell of uiImages[3]: 0 picks the first cell and 1 the second.
	 */
	public void drawArrow(int x, int y, byte direction)
	{
		drawImageRegion(uiImages[3], x, y, 12, 12, direction * 12, 0);
	}

	public void drawUnitTitle(Unit unit)
	{
		drawUnitName(20, (23 - GameConfigData.fontHeight) / 2, unit);
	}

	/**
	 * Direction 0 draws the right 5-pixel half of uiImages[12], and any other value draws the left
	 * half.
	 */
	public void drawSmallArrow(int x, int y, int direction)
	{
		if(direction == 0)
			drawImageRegion(uiImages[12], x, y, 5, 7, 5, 0);
		else
			drawImageRegion(uiImages[12], x, y, 5, 7, 0, 0);
	}

	/**
	 * Draws the bottom dark frame raised by offset / divisor and the title frame at the top. It
	 * then draws seven 26-pixel icons, 33 pixels apart starting at x 7. With offset 0 and divisor
	 * 1, the selected icon sits at y + 8 and the others at y + 15. The selected item's label is
	 * centred in the title frame, and the cursor sits 8 pixels left of that icon.
	 */
	public void drawMainMenu(int y, int offset, int divisor)
	{
		drawDarkFrame(0, y - offset / divisor, 240, 58);
		drawDarkFrame(0, 0, 240, 40);
		int gap = 7;
		for(int item = 0; item < 7; item++)
		{
			if(item == EventScene.menuIndex)
			{
				drawImageRegion(menuImages[0], gap + item * (gap + 26), y - (offset - 8) / divisor, 26, 26, item * 26, 0);
				drawText(GameConfigData.partyMenuLabels[item], 16777215, GameConfigData.smallFont, 120, 7 + (26 - GameConfigData.fontHeight) / 2, 1);
			}
			else
			{
				drawImageRegion(menuImages[0], gap + item * (gap + 26), y - (offset - 15) / divisor, 26, 26, item * 26, 0);
			}
		}
		drawImageRegion(uiImages[11], gap - 8 + EventScene.menuIndex * (gap + 26), y - (offset - 8) / divisor, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
	}

	/**
	 * Full-screen help page with the title at the top, the body scrolling through drawTextArea
	 * below it, and a fixed prompt line near the bottom.
	 */
	public void drawHelp()
	{
		drawDarkFrame(0, 0, 240, 320);
		drawText(GameConfigData.helpTitleTexts[helpChapter][helpPage], 16777215, GameConfigData.smallFont, 120, 15, 1);
		drawTextArea(GameConfigData.helpBodyTexts[helpChapter][helpPage], 16777215, 0, 10, 20 + GameConfigData.fontHeight, 220, 280 - 2 * GameConfigData.fontHeight);
		drawText("\u6309\u201c0\u201d\u7ee7\u7eed", 16777215, GameConfigData.smallFont, 120, 320 - GameConfigData.fontHeight - 15, 1);
	}

	// Breaks the text into fixed-width lines and scrolls it up when it does not fit.
	public static void drawTextArea(String text, int color, int unused, int x, int y, int width, int height)
	{
		graphics.setFont(GameConfigData.smallFont);
		graphics.setColor(color);
		int baseOffset = 0;
		int charsPerLine = width / GameConfigData.charWidth;
		int length = text.length();
		// Ceiling division, so 25 characters at 18 per line give 2 lines. Empty text still counts
		// as one line, drawn with length 0.
		int lines = (length - 1) / charsPerLine + 1;
		int visibleLines = height / GameConfigData.paddedLineHeight;
		// Each call advances the shared engine.tick, which also drives the cursors and the other
		// scrolling text. Drawing several text areas in one frame therefore advances it several
		// times.
		engine.tick++;
		// The text moves up one pixel per tick, from height down to minus the text's full height,
		// and then restarts. It moves only when the number of lines exceeds visibleLines.
		int scroll = height - engine.tick % (height + lines * GameConfigData.paddedLineHeight);
		graphics.setClip(x, y, width, height);
		for(int line = 0; line < lines; line++)
		{
			// Every line except the last holds charsPerLine characters, and the last line takes
			// what remains.
			graphics.drawSubstring(text, charsPerLine * line, line < lines - 1 ? charsPerLine : length - charsPerLine * line, x,
					y + (lines > visibleLines ? scroll : baseOffset) + line * GameConfigData.paddedLineHeight, 0);
		}
	}

	/**
	 * Text wider than the box scrolls left one pixel per call, entering from the right edge. Once
	 * the offset reaches the text width plus the box width, it restarts. Text that fits is centred
	 * through drawText, which resets the clip.
	 */
	public static void drawMarquee(String text, int color, int unused, int x, int y, int width)
	{
		graphics.setFont(GameConfigData.smallFont);
		graphics.setColor(color);
		if(width < text.length() * GameConfigData.charWidth)
		{
			marqueeOffset++;
			graphics.setClip(x, y, width, GameConfigData.fontHeight);
			graphics.drawString(text, (x + width) - marqueeOffset, y, 0);
			if(marqueeOffset >= text.length() * GameConfigData.charWidth + width)
				marqueeOffset = 0;
		} else
		{
			drawText(text, color, GameConfigData.smallFont, x + width / 2, y, 1);
		}
	}

	/**
	 * Draws the 176 by 208 panel behind every menu. It has layered borders and three rounded
	 * bands: the header at y 15 (22 tall), the list at 38 (115 tall) and the footer at 154 (44
	 * tall). It also draws the frame corners and, when asked, two page arrows in the bottom
	 * corners.
	 */
	public void drawPanelBase(int x, int y, boolean arrows)
	{
		fillRect(3747840, x, y, 176, 208, 0);
		fillRect(14330722, x + 1, y + 1, 174, 206, 0);
		fillRect(16721246, x + 5, y + 5, 166, 198, 0);
		fillRect(1179648, x + 6, y + 6, 164, 196, 0);
		fillRect(12619629, x + 7, y + 7, 162, 194, 0);
		fillRect(851968, x + 8, y + 8, 160, 192, 0);
		fillRect(14330722, x + 9, y + 9, 158, 190, 0);
		fillRoundRect(10686804, x + 10, y + 15, 156, 22, 8, 8);
		fillRoundRect(10686804, x + 10, y + 38, 156, 115, 8, 8);
		fillRoundRect(10686804, x + 10, y + 154, 156, 44, 8, 8);
		drawImageRegion(uiImages[24], x + 5, y + 5, 16, 16, 0, 0);
		drawImageRegion(uiImages[24], x + 155, y + 5, 16, 16, 16, 0);
		drawImageRegion(uiImages[24], x + 5, y + 187, 16, 16, 0, 16);
		drawImageRegion(uiImages[24], x + 155, y + 187, 16, 16, 16, 16);
		if(arrows)
		{
			drawArrow(x, (y + 208) - 12, (byte)0);
			drawArrow((x + 176) - 12, (y + 208) - 12, (byte)1);
		}
	}

	/**
	 * In mode 0 states 32, 35 and 33, the header and footer describe the member at
	 * EventScene.selectedMember. Otherwise they show the confirm icon, a title, unit's portrait
	 * and the selected skill, so selection must then index one of unit's skills.
	 */
	public void drawSkillPanel(Unit unit, int x, int y)
	{
		drawPanelBase(x, y, true);
		if(mode == 0 && (state == 32 || state == 35 || state == 33))
		{
			drawPortrait(x + 25, y + 16, party[EventScene.selectedMember]);
			drawStatValue(x + 88 + 37, y + 16, party[EventScene.selectedMember], 0);
			drawBar(x + 88 + 12, y + 23, party[EventScene.selectedMember], 0);
			drawStatValue(x + 88 + 37, y + 26, party[EventScene.selectedMember], 1);
			drawBar(x + 88 + 12, y + 33, party[EventScene.selectedMember], 1);
			drawUnitName(x + 18, y + 208 - 54 + (38 - GameConfigData.fontHeight) / 2, party[EventScene.selectedMember]);
			drawCountBadge(party[EventScene.selectedMember].level, x + 88, y + 208 - 37);
		}
		else
		{
			drawConfirmIcon(x + 88 - 36, y + 208 - 13);
			drawImageRegion(uiImages[10], x + 176 - 50, y + 20, 48, 13, 0, 13);
			drawPortrait(x + 25, y + 16, unit);
			drawSkillInfo(x + 10, y + 208 - 56, 156, 38, unit.skills[selection]);
		}
		if(mode != 2)
		{
			// The two side arrows move in opposite directions on each side of the portrait. Mode 2
			// leaves them out.
			drawSmallArrow(x + 15 + cursorOffsets[engine.tick / 4 % 4], y + 23, 0);
			drawSmallArrow(x + 88 - cursorOffsets[engine.tick / 4 % 4], y + 23, 1);
		}
		drawList(x + 10, y + 38, unit.skillCount, selection, scrollTop, unit.skills);
	}

	/**
	 * Lists the hero's four worn pieces in a fixed order: weapon, body armor, helmet, accessory.
	 * Each row gets a slot icon, a name, a level badge if one applies, and a check mark. With
	 * charWidth 12, rows are 16 pixels, and 110 / 16 = 6, so all four rows fit. The selected row
	 * also fills the footer with that piece's info.
	 */
	public void drawEquipPanel(int x, int y)
	{
		byte rowHeight = (byte)(GameConfigData.charWidth + 4);
		drawPanelBase(x, y, true);
		drawConfirmIcon(x + 88 - 36, y + 208 - 13);
		drawPortrait(x + 25, y + 16, party[EventScene.cursorIndex]);
		drawSmallArrow(x + 15 + cursorOffsets[engine.tick / 4 % 4], y + 23, 0);
		drawSmallArrow(x + 88 - cursorOffsets[engine.tick / 4 % 4], y + 23, 1);
		drawImageRegion(uiImages[10], x + 176 - 50, y + 20, 48, 13, 0, 0);
		int maxRows = 110 / rowHeight;
		for(int row = 0; row < 4 && row < maxRows; row++)
		{
			switch(row + scrollTop)
			{
			case 0:
				if(row == selection - scrollTop)
				{
					fillRoundRect(4730117, x + 18, y + 42 + row * rowHeight, 140, rowHeight, 8, 8);
					drawItemInfo(x + 10, y + 208 - 54, 156, 38, hero.weapon);
				}
				drawImageRegion(uiImages[18], x + 20, y + 42 + (rowHeight - 13) / 2 + row * rowHeight, 13, 13, (row + scrollTop) * 13, 0);
				drawScrollingLine(GameConfigData.itemNames[hero.weapon.nameIndex], 16179968, x + 43, y + 42 + (rowHeight - GameConfigData.fontHeight) / 2 + row * rowHeight, 60);
				if(hero.weapon.requiredLevel > 0)
					drawCountBadge(hero.weapon.requiredLevel, x + 176 - 70, y + 42 + (rowHeight - 7) / 2 + row * rowHeight);
				drawImageRegion(uiImages[23], x + 176 - 33, y + 42 + (rowHeight - 9) / 2 + row * rowHeight, 9, 9, 0, 0);
				if(row == selection - scrollTop)
					drawImageRegion(uiImages[11], x + 3 - engine.tick / 3 % 2, y + 42 + row * rowHeight, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
				break;

			case 1:
				if(row == selection - scrollTop)
				{
					fillRoundRect(4730117, x + 18, y + 42 + row * rowHeight, 140, rowHeight, 8, 8);
					drawItemInfo(x + 10, y + 208 - 54, 156, 38, hero.bodyArmor);
				}
				drawImageRegion(uiImages[18], x + 20, y + 42 + (rowHeight - 13) / 2 + row * rowHeight, 13, 13, (row + scrollTop) * 13, 0);
				drawScrollingLine(GameConfigData.itemNames[hero.bodyArmor.nameIndex], 16179968, x + 43, y + 42 + (rowHeight - GameConfigData.fontHeight) / 2 + row * rowHeight, 60);
				if(hero.bodyArmor.requiredLevel > 0)
					drawCountBadge(hero.bodyArmor.requiredLevel, x + 176 - 70, y + 42 + (rowHeight - 7) / 2 + row * rowHeight);
				drawImageRegion(uiImages[23], x + 176 - 33, y + 42 + (rowHeight - 9) / 2 + row * rowHeight, 9, 9, 0, 0);
				if(row == selection - scrollTop)
					drawImageRegion(uiImages[11], x + 3 - engine.tick / 3 % 2, y + 42 + row * rowHeight, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
				break;

			case 2:
				if(row == selection - scrollTop)
				{
					fillRoundRect(4730117, x + 18, y + 42 + row * rowHeight, 140, rowHeight, 8, 8);
					drawItemInfo(x + 10, y + 208 - 54, 156, 38, hero.helmet);
				}
				drawImageRegion(uiImages[18], x + 20, y + 42 + (rowHeight - 13) / 2 + row * rowHeight, 13, 13, (row + scrollTop) * 13, 0);
				drawScrollingLine(GameConfigData.itemNames[hero.helmet.nameIndex], 16179968, x + 43, y + 42 + (rowHeight - GameConfigData.fontHeight) / 2 + row * rowHeight, 60);
				if(hero.helmet.requiredLevel > 0)
					drawCountBadge(hero.helmet.requiredLevel, x + 176 - 70, y + 42 + (rowHeight - 7) / 2 + row * rowHeight);
				drawImageRegion(uiImages[23], x + 176 - 33, y + 42 + (rowHeight - 9) / 2 + row * rowHeight, 9, 9, 0, 0);
				if(row == selection - scrollTop)
					drawImageRegion(uiImages[11], x + 3 - engine.tick / 3 % 2, y + 42 + row * rowHeight, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
				break;

			case 3:
				if(row == selection - scrollTop)
				{
					fillRoundRect(4730117, x + 18, y + 42 + row * rowHeight, 140, rowHeight, 8, 8);
					drawItemInfo(x + 10, y + 208 - 54, 156, 38, hero.accessory);
				}
				drawImageRegion(uiImages[18], x + 20, y + 42 + (rowHeight - 13) / 2 + row * rowHeight, 13, 13, (row + scrollTop) * 13, 0);
				drawScrollingLine(GameConfigData.itemNames[hero.accessory.nameIndex], 16179968, x + 43, y + 42 + (rowHeight - GameConfigData.fontHeight) / 2 + row * rowHeight, 60);
				if(hero.accessory.requiredLevel > 0)
					drawCountBadge(hero.accessory.requiredLevel, x + 176 - 70, y + 42 + (rowHeight - 7) / 2 + row * rowHeight);
				drawImageRegion(uiImages[23], x + 176 - 33, y + 42 + (rowHeight - 9) / 2 + row * rowHeight, 9, 9, 0, 0);
				if(row == selection - scrollTop)
					drawImageRegion(uiImages[11], x + 3 - engine.tick / 3 % 2, y + 42 + row * rowHeight, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Mode 0 states 14 to 17 show the member at EventScene.cursorIndex with hp and mp. Otherwise
	 * the header shows a price and the gold total, and the footer shows the highlighted item. The
	 * list always draws displayList.
	 */
	public void drawItemPanel(int x, int y)
	{
		drawPanelBase(x, y, true);
		if(mode == 0 && (state == 14 || state == 17 || state == 15 || state == 16))
		{
			drawPortrait(x + 25, y + 16, party[EventScene.cursorIndex]);
			drawSmallArrow(x + 15 + cursorOffsets[engine.tick / 4 % 4], y + 23, 0);
			drawSmallArrow(x + 88 - cursorOffsets[engine.tick / 4 % 4], y + 23, 1);
			drawStatValue(x + 88 + 37, y + 16, party[EventScene.cursorIndex], 0);
			drawBar(x + 88 + 12, y + 23, party[EventScene.cursorIndex], 0);
			drawStatValue(x + 88 + 37, y + 26, party[EventScene.cursorIndex], 1);
			drawBar(x + 88 + 12, y + 33, party[EventScene.cursorIndex], 1);
			drawUnitName(x + 18, y + 208 - 54 + (38 - GameConfigData.fontHeight) / 2, party[EventScene.cursorIndex]);
			drawCountBadge(party[EventScene.cursorIndex].level, x + 88, y + 208 - 37);
		}
		else
		{
			drawConfirmIcon(x + 88 - 36, y + 208 - 13);
			// These states show a price label. States 19, 61, 23, 21, -13 and -14 show the full
			// price.
			if(mode == 0 && (state == 20 || state == 22 || state == 62 || state == 19 || state == 61 || state == 23 || state == 21
					|| state == -15 || state == -16 || state == -13 || state == -14))
			{
				drawImageRegion(uiImages[13], x + 20, y + 20, 29, 13, 0, 0);
				if(highlightedItem != null)
				{
					if(state != 20 && state != 22 && state != 62 && state != -15 && state != -16)
					{
						if(state == 19 || state == 61 || state == 23 || state == 21 || state == -13 || state == -14)
							drawNumberCentered(highlightedItem.price, x + 51, y + 25, 0, uiImages[19]);
					}
					else
					{
						// Selling pays a quarter of the price.
						drawNumberCentered(highlightedItem.price / 4, x + 51, y + 25, 0, uiImages[19]);
					}
				}
			}
			drawMoney(x + 176 - 73, y + 22);
			if(highlightedItem != null)
				drawItemInfo(x + 10, y + 208 - 54, 156, 38, highlightedItem);
		}
		fillRoundRect(4730117, x + 18, y + 42, 140, 17, 8, 8);
		// The six tab icons sit 23 pixels apart. The selected tab uses the icon six cells further
		// along in uiImages[18].
		for(int tabIndex = 0; tabIndex < 6; tabIndex++)
			drawImageRegion(uiImages[18], x + 24 + tabIndex * 23, y + 44, 13, 13, (tabIndex + (tabIndex == tab ? 6 : 0)) * 13, 0);
		drawList(x + 10, y + 60, displayList.size(), selection, scrollTop, displayList);
	}

	/**
	 * In craft states 26 to 29 and 64, the list shows craftItem's materialKinds rows from
	 * displayList, starting at scrollTop. Each row is tinted by whether enough is owned and ends
	 * with the amount needed. Other states draw displayList as a normal list.
	 */
	public void drawCraftPanel(int x, int y)
	{
		drawPanelBase(x, y, true);
		drawConfirmIcon(x + 88 - 36, y + 208 - 13);
		if(mode == 0 && (state == 26 || state == 27 || state == 28 || state == 29 || state == 64))
		{
			drawImageRegion(uiImages[13], x + 20, y + 20, 29, 13, 0, 0);
			if(craftItem != null)
				drawNumberCentered(craftItem.craftCost, x + 51, y + 25, 0, uiImages[19]);
		}
		drawMoney(x + 176 - 73, y + 22);
		fillRoundRect(4730117, x + 18, y + 42, 140, 17, 8, 8);
		for(int tabIndex = 0; tabIndex < 6; tabIndex++)
			drawImageRegion(uiImages[18], x + 24 + tabIndex * 23, y + 44, 13, 13, (tabIndex + (tabIndex == tab ? 6 : 0)) * 13, 0);
		if(mode == 0 && (state == 26 || state == 27 || state == 28 || state == 29 || state == 64))
		{
			// This needs craftItem to be set, and displayList must hold materialKinds rows from
			// scrollTop onward.
			for(int row = 0; row < craftItem.materialKinds; row++)
			{
				MonsterRecord item = (MonsterRecord)displayList.elementAt(scrollTop + row);
				// Green when enough of the material is owned, red otherwise.
				if(item.recordIndex == craftItem.materialId1 && countItem(item) >= craftItem.materialAmount1)
					fillRoundRect(33925, x + 18, y + 62 + row * GameConfigData.paddedLineHeight, 140, GameConfigData.paddedLineHeight, 8, 8);
				else if(item.recordIndex == craftItem.materialId1 && countItem(item) < craftItem.materialAmount1)
					fillRoundRect(8006400, x + 18, y + 62 + row * GameConfigData.paddedLineHeight, 140, GameConfigData.paddedLineHeight, 8, 8);
				else if(item.recordIndex == craftItem.materialId2 && countItem(item) >= craftItem.materialAmount2)
					fillRoundRect(33925, x + 18, y + 62 + row * GameConfigData.paddedLineHeight, 140, GameConfigData.paddedLineHeight, 8, 8);
				else if(item.recordIndex == craftItem.materialId2 && countItem(item) < craftItem.materialAmount2)
					fillRoundRect(8006400, x + 18, y + 62 + row * GameConfigData.paddedLineHeight, 140, GameConfigData.paddedLineHeight, 8, 8);
				else if(item.recordIndex == craftItem.materialId3 && countItem(item) >= craftItem.materialAmount3)
					fillRoundRect(33925, x + 18, y + 62 + row * GameConfigData.paddedLineHeight, 140, GameConfigData.paddedLineHeight, 8, 8);
				else if(item.recordIndex == craftItem.materialId3 && countItem(item) < craftItem.materialAmount3)
					fillRoundRect(8006400, x + 18, y + 62 + row * GameConfigData.paddedLineHeight, 140, GameConfigData.paddedLineHeight, 8, 8);
				if(highlightedItem != null && row == selection - scrollTop)
				{
					drawIconEntry(x + 20, y + 62 + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 16) / 2, uiImages[6], 17, 16, 17, 0, uiImages[9], 11, 10,
							item.iconIndex * 11, 0, GameConfigData.itemNames[item.nameIndex], GameConfigData.fontHeight, 2);
					drawImageRegion(uiImages[11], x + 3 - engine.tick / 3 % 2, y + 62 + row * GameConfigData.paddedLineHeight, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
				}
				else
				{
					drawIconEntry(x + 20, y + 62 + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 16) / 2, uiImages[6], 17, 16, 0, 0, uiImages[9], 11, 10,
							item.iconIndex * 11, 0, GameConfigData.itemNames[item.nameIndex], GameConfigData.fontHeight, 2);
				}
				// A row that matches neither of the first two ids is given the third amount.
				if(item.recordIndex == craftItem.materialId1)
					drawNumberRight(craftItem.materialAmount1, x + 176 - 23, y + 62 + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
				else if(item.recordIndex == craftItem.materialId2)
					drawNumberRight(craftItem.materialAmount2, x + 176 - 23, y + 62 + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
				else
					drawNumberRight(craftItem.materialAmount3, x + 176 - 23, y + 62 + row * GameConfigData.paddedLineHeight + (GameConfigData.paddedLineHeight - 8) / 2, 0, uiImages[16]);
			}
		}
		else
		{
			drawList(x + 10, y + 60, displayList.size(), selection, scrollTop, displayList);
		}
		if(highlightedItem != null)
			drawItemInfo(x + 10, y + 208 - 54, 156, 38, highlightedItem);
	}

	/**
	 * Result panel showing portraits of the members still on the map (placed by battleSlot, 49
	 * pixels apart), the experience total, the drop list between two bouncing arrows, and the gold
	 * total.
	 */
	public void drawBattleResult()
	{
		drawPanelBase(32, 56, true);
		for(int i = 0; i < partySize; i++)
		{
			if(party[i].onMap)
				drawPortrait(42 + 49 * party[i].battleSlot, 72, party[i]);
		}
		// The labels come from 13-pixel rows of battleImages[0]: rows 0 and 1 sit above the list,
		// and rows 2 and 3 below it.
		drawImageRegion(battleImages[0], 48, 99, 54, 13, 0, 0);
		drawNumberCentered(Monster.totalExperience, 107, 102, 0, uiImages[16]);
		drawImageRegion(battleImages[0], 48, 114, 54, 13, 0, 13);
		graphics.setClip(0, 0, 240, 320);
		// Transform 5 is Sprite.TRANS_ROT90, which gives the small arrows of uiImages[12] a quarter
		// turn above and below the list.
		graphics.drawRegion(uiImages[12], 5, 0, 5, 7, Sprite.TRANS_ROT90, 116, 123 + cursorOffsets[engine.tick / 4 % 4], 0);
		graphics.drawRegion(uiImages[12], 0, 0, 5, 7, Sprite.TRANS_ROT90, 116, 203 - cursorOffsets[engine.tick / 4 % 4], 0);
		if(GameScene.dropArray != null)
			drawList(42, 128, GameScene.dropArray.length, selection, scrollTop, GameScene.dropArray);
		drawImageRegion(battleImages[0], 48, 223, 54, 13, 0, 26);
		drawNumberCentered(Monster.totalGold, 107, 226, 0, uiImages[16]);
		drawImageRegion(battleImages[0], 148, 223, 54, 13, 0, 39);
	}

	/**
	 * Shows the old level (level - 1) and the new one, eight stat rows with arrows, and a
	 * new-skill line when the level matches any of the five learn levels.
	 */
	public void drawLevelUp(Unit unit)
	{
		drawPanelBase(32, 56, true);
		drawPortrait(57, 72, unit);
		drawCountBadge(unit.level - 1, 122, 80);
		drawSmallArrow(153 + cursorOffsets[engine.tick / 4 % 4], 79, 1);
		drawNumberCentered(unit.level, 162, 79, 0, uiImages[19]);
		drawImageRegion(uiImages[4], 48, 100, 26, 104, 0, 0);
		for(int i = 0; i < 8; i++)
			drawSmallArrow(125 + cursorOffsets[engine.tick / 4 % 4], 104 + i * 13, 1);

		drawStatGains(unit, 118, 103);
		if(unit.level == unit.skill1LearnLevel || unit.level == unit.skill2LearnLevel || unit.level == unit.skill3LearnLevel || unit.level == unit.skill4LearnLevel || unit.level == unit.skill5LearnLevel)
			drawNewSkill(unit, 48, 220);
	}

	// Shows the stats before the level-up (per job) next to the new ones.
	public void drawStatGains(Unit unit, int x, int y)
	{
		// The old value is the current one minus a fixed gain that depends on unitType,
		// right-aligned to end at x. The new value starts 20 pixels to the right. Type 0 with hp
		// 116 shows 100 and 116. An old value below zero draws nothing.
		if(unit.unitType == 0)
		{
			drawNumberRight(unit.hp - 16, x, y + 0, 0, uiImages[16]);
			drawNumberRight(unit.mp - 10, x, y + 13, 0, uiImages[16]);
			drawNumberRight(unit.attackPower - 4, x, y + 26, 0, uiImages[16]);
			drawNumberRight(unit.defense - 3, x, y + 39, 0, uiImages[16]);
			drawNumberRight(unit.magic - 3, x, y + 52, 0, uiImages[16]);
			drawNumberRight(unit.accuracy - 2, x, y + 65, 0, uiImages[16]);
			drawNumberRight(unit.speed - 2, x, y + 78, 0, uiImages[16]);
			drawNumberRight(unit.luck - 3, x, y + 91, 0, uiImages[16]);
		}
		else if(unit.unitType == 1)
		{
			drawNumberRight(unit.hp - 15, x, y + 0, 0, uiImages[16]);
			drawNumberRight(unit.mp - 12, x, y + 13, 0, uiImages[16]);
			drawNumberRight(unit.attackPower - 3, x, y + 26, 0, uiImages[16]);
			drawNumberRight(unit.defense - 2, x, y + 39, 0, uiImages[16]);
			drawNumberRight(unit.magic - 4, x, y + 52, 0, uiImages[16]);
			drawNumberRight(unit.accuracy - 2, x, y + 65, 0, uiImages[16]);
			drawNumberRight(unit.speed - 4, x, y + 78, 0, uiImages[16]);
			drawNumberRight(unit.luck - 2, x, y + 91, 0, uiImages[16]);
		}
		else
		{
			drawNumberRight(unit.hp - 18, x, y + 0, 0, uiImages[16]);
			drawNumberRight(unit.mp - 8, x, y + 13, 0, uiImages[16]);
			drawNumberRight(unit.attackPower - 5, x, y + 26, 0, uiImages[16]);
			drawNumberRight(unit.defense - 3, x, y + 39, 0, uiImages[16]);
			drawNumberRight(unit.magic - 2, x, y + 52, 0, uiImages[16]);
			drawNumberRight(unit.accuracy - 4, x, y + 65, 0, uiImages[16]);
			drawNumberRight(unit.speed - 2, x, y + 78, 0, uiImages[16]);
			drawNumberRight(unit.luck - 1, x, y + 91, 0, uiImages[16]);
		}
		drawNumberCentered(unit.hp, x + 20, y + 0, 0, uiImages[16]);
		drawNumberCentered(unit.mp, x + 20, y + 13, 0, uiImages[16]);
		drawNumberCentered(unit.attackPower, x + 20, y + 26, 0, uiImages[16]);
		drawNumberCentered(unit.defense, x + 20, y + 39, 0, uiImages[16]);
		drawNumberCentered(unit.magic, x + 20, y + 52, 0, uiImages[16]);
		drawNumberCentered(unit.accuracy, x + 20, y + 65, 0, uiImages[16]);
		drawNumberCentered(unit.speed, x + 20, y + 78, 0, uiImages[16]);
		drawNumberCentered(unit.luck, x + 20, y + 91, 0, uiImages[16]);
	}

	/**
	 * Shows the last entry in unit.skills, so the learned skill must already have been appended
	 * when this is drawn.
	 */
	public void drawNewSkill(Unit unit, int x, int y)
	{
		drawIconEntry(x, y, uiImages[6], 17, 16, 17, 0, uiImages[8], 11, 10, unit.skills[unit.skillCount - 1].iconIndex * 11, 0, GameConfigData.skillNames[unit.skills[unit.skillCount - 1].nameIndex],
				GameConfigData.fontHeight, 5);
	}

	public void drawPartyStatus(Unit unit, byte slot)
	{
		if(unit == GameScene.currentUnit)
		{
			System.out.println((new StringBuffer()).append("tempWidth=").append(statusSlotGap).toString());
			fillRect(16777215, statusSlotGap * (slot + 1) + 58 * slot - 2, 270, 62, 24, 0);
		}
		// Slots are 58 pixels wide with statusSlotGap gaps. With 16 they start at 16, 90 and 164, and
		// the third ends at 222.
		drawPortrait(statusSlotGap * (slot + 1) + 58 * slot, 272, unit);
		drawCountBadge(unit.level, statusSlotGap * (slot + 1) + 58 * slot + 30, 272);
		drawBar(statusSlotGap * (slot + 1) + 58 * slot, 298, unit, 0);
		drawBar(statusSlotGap * (slot + 1) + 58 * slot, 308, unit, 1);
		drawStatValue(statusSlotGap * (slot + 1) + 58 * slot + 26, 291, unit, 0);
		drawStatValue(statusSlotGap * (slot + 1) + 58 * slot + 26, 301, unit, 1);
	}

	/**
	 * Status of the member at EventScene.cursorIndex. It shows the name, portrait and level, hp
	 * and mp with bars, the six other stats in 13-pixel rows beside the label strip of
	 * uiImages[4], and exp toward the next level at the bottom.
	 */
	public void drawStatusPanel(int x, int y)
	{
		drawPanelBase(x, y, true);
		drawUnitName(x + 95, y + 15 + (22 - GameConfigData.fontHeight) / 2, party[EventScene.cursorIndex]);
		drawPortrait(x + 25, y + 16, party[EventScene.cursorIndex]);
		drawCountBadge(party[EventScene.cursorIndex].level, x + 55, y + 17);
		drawSmallArrow(x + 15 + cursorOffsets[engine.tick / 4 % 4], y + 23, 0);
		drawSmallArrow(x + 88 - cursorOffsets[engine.tick / 4 % 4], y + 23, 1);
		drawImageRegion(uiImages[4], x + 20, y + 44, 26, 104, 0, 0);
		drawStatValue(x + 88 - 16, y + 47, party[EventScene.cursorIndex], 0);
		drawBar(x + 88 - 41, y + 54, party[EventScene.cursorIndex], 0);
		drawStatValue(x + 88 - 16, y + 58, party[EventScene.cursorIndex], 1);
		drawBar(x + 88 - 41, y + 65, party[EventScene.cursorIndex], 1);
		drawNumberCentered(party[EventScene.cursorIndex].attackPower, x + 88 - 28, y + 73, 0, uiImages[16]);
		drawNumberCentered(party[EventScene.cursorIndex].defense, x + 88 - 28, y + 86, 0, uiImages[16]);
		drawNumberCentered(party[EventScene.cursorIndex].magic, x + 88 - 28, y + 99, 0, uiImages[16]);
		drawNumberCentered(party[EventScene.cursorIndex].accuracy, x + 88 - 28, y + 112, 0, uiImages[16]);
		drawNumberCentered(party[EventScene.cursorIndex].speed, x + 88 - 28, y + 125, 0, uiImages[16]);
		drawNumberCentered(party[EventScene.cursorIndex].luck, x + 88 - 28, y + 138, 0, uiImages[16]);
		drawImageRegion(uiImages[10], x + 28, y + 208 - 42, 48, 13, 0, 39);
		drawStatValue(x + 176 - 68, y + 208 - 42, party[EventScene.cursorIndex], 2);
		drawBar(x + 176 - 92, y + 208 - 35, party[EventScene.cursorIndex], 2);
	}

	/**
	 * Five options in 17-pixel rows starting at y 53. The selected option gets the highlight, the
	 * cursor and a description marquee in the footer.
	 */
	public void drawOptionsPanel(int x, int y)
	{
		drawPanelBase(x, y, true);
		drawImageRegion(uiImages[10], x + 88 - 24, y + 20, 48, 13, 0, 26);
		for(int option = 0; option < 5; option++)
		{
			if(EventScene.menuIndex == option)
			{
				fillRoundRect(4730117, x + 18, y + 53 + option * 17, 140, 17, 8, 8);
				drawImageRegion(uiImages[11], x + 3 - engine.tick / 3 % 2, y + 53 + option * 17, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
				// menuImages[1] holds the five labels in rows 0 to 4 and their highlighted forms
				// in rows 5 to 9.
				drawImageRegion(menuImages[1], x + 88 - 13, y + 55 + option * 17, 26, 13, 0, (option + 5) * 13);
				// The selected option's text comes from optionsMenuLabels, offset by scrollTop.
				drawMarquee(GameConfigData.optionsMenuLabels[option + scrollTop], 0, 0, x + 11, y + 154 + (43 - GameConfigData.fontHeight) / 2, 155);
			}
			else
			{
				drawImageRegion(menuImages[1], x + 88 - 13, y + 55 + option * 17, 26, 13, 0, option * 13);
			}
		}
	}

	public void drawConfirmPanel(int x, int y)
	{
		drawPanelBase(x, y, true);
		// The title is row 7 of menuImages[1]. The two choices use rows 0 and 1 of menuImages[2],
		// highlighted in rows 2 and 3.
		drawImageRegion(menuImages[1], x + 88 - 13, y + 20, 26, 13, 0, 91);
		for(int option = 0; option < 2; option++)
		{
			if(EventScene.menuIndex == option)
			{
				fillRoundRect(4730117, x + 18, y + 74 + option * 17, 140, 17, 8, 8);
				drawImageRegion(uiImages[11], x + 3 - engine.tick / 3 % 2, y + 74 + option * 17, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
				drawImageRegion(menuImages[2], x + 88 - 17, y + 76 + option * 17, 35, 13, 0, (option + 2) * 13);
			}
			else
			{
				drawImageRegion(menuImages[2], x + 88 - 17, y + 76 + option * 17, 35, 13, 0, option * 13);
			}
		}
	}

	public void drawSavePanel(int x, int y)
	{
		drawPanelBase(x, y, true);
		// The title is row 6 of menuImages[1] in mode 0 states 6, 55, -34 and -35 and in mode 1
		// state 3, and row 5 otherwise.
		if(mode == 0 && (state == 6 || state == 55 || state == -34 || state == -35) || mode == 1 && state == 3)
			drawImageRegion(menuImages[1], x + 88 - 13, y + 20, 26, 13, 0, 78);
		else
			drawImageRegion(menuImages[1], x + 88 - 13, y + 20, 26, 13, 0, 65);
		// Each slot is a 33-pixel block with three nested fills, a portrait strip, the slot number
		// cell from uiImages[20], the saved level and the play time.
		for(int slot = 0; slot < 3; slot++)
		{
			graphics.setClip(0, 0, 240, 320);
			fillRect(0, x + 16, y + 46 + 33 * slot, 144, 30, 0);
			fillRect(14133348, x + 17, y + 47 + 33 * slot, 142, 28, 0);
			fillRect(15252830, x + 18, y + 48 + 33 * slot, 140, 26, 0);
			// The slot held in engine.eventScene.cursor gets a darker fill.
			if(slot == engine.eventScene.cursor)
				fillRect(2824458, x + 18, y + 48 + 33 * slot, 140, 26, 0);
			drawImageRegion(uiImages[1], x + 20, y + 51 + slot * 33, 58, 20, 0, 0);
			drawImageRegion(uiImages[20], x + 20, y + 56 + slot * 33, 11, 13, 11 * slot, 0);
			drawCountBadge(Progress.slotLevels[slot], x + 88 - 6, y + 52 + slot * 33);
			drawImageRegion(uiImages[21], x + 88 - 8, y + 60 + slot * 33, 9, 11, 0, 0);
			drawImageRegion(uiImages[22], x + 88 + 19, y + 64 + slot * 33, 3, 5, 0, 0);
			drawImageRegion(uiImages[22], x + 88 + 39, y + 64 + slot * 33, 3, 5, 0, 0);
			// Play time is counted in frames at 25 per second.
			drawNumberPadded((int)(Progress.saveTimes[slot] / 25L % 60L), x + 88 + 58, y + 63 + slot * 33, 1, uiImages[19]);
			drawNumberPadded((int)(Progress.saveTimes[slot] / 1500L % 60L), x + 88 + 38, y + 63 + slot * 33, 1, uiImages[19]);
			// For example, 93750 frames give 1 hour, 93750 / 1500 % 60 = 2 minutes and 93750 / 25
			// % 60 = 30 seconds, each drawn with two digits.
			drawNumberPadded((int)(Progress.saveTimes[slot] / 90000L), x + 88 + 18, y + 63 + slot * 33, 1, uiImages[19]);
		}
		// The cursor sits beside the block at engine.eventScene.cursor.
		drawImageRegion(uiImages[11], x + 9 - engine.tick / 3 % 2, y + 48 + 33 * engine.eventScene.cursor, uiImages[11].getWidth(), uiImages[11].getHeight(), 0, 0);
		if(hintText != null)
		{
			drawTextClipped(hintText, 16777215, GameConfigData.smallFont, x + 10 + 156 - (156 + hintText.length() * GameConfigData.charWidth + 10) * (scrollTick % 101) / 100,
					y + 208 - 54 + (38 - GameConfigData.fontHeight) / 2, x + 10, y + 208 - 54, 156, 38);
		}
	}

	/**
	 * Fills the whole screen white while engine.flashWhite is set, and black otherwise.
	 */
	public void clearScreen()
	{
		if(engine.flashWhite)
			fillRect(16777215, 0, 0, 240, 320, 0);
		else
			fillRect(0, 0, 0, 240, 320, 0);
	}

	public void clearBlack()
	{
		fillRect(0, 0, 0, 240, 320, 0);
	}

	// Digit strips hold 1-9 followed by 0; values below ten get a leading zero.
	public void drawNumberPadded(int value, int x, int y, int spacing, Image digits)
	{
		// Each digit cell is a tenth of the strip width. Values under 10, including 0, get a zero
		// two cells left of x. With spacing 0, 5 shows as 05 and 0 as 00, both ending at x.
		int digitWidth = digits.getWidth() / 10;
		int height = digits.getHeight();
		if(value / 10 == 0)
			drawImageRegion(digits, x - digitWidth - digitWidth, y, digitWidth, height, 9 * digitWidth, 0);
		if(value == 0)
			drawImageRegion(digits, x - digitWidth, y, digitWidth, height, 9 * digitWidth, 0);
		else
		{
			while(value > 0)
			{
				int digit = value % 10;
				value /= 10;
				x -= digitWidth + spacing;
				if(digit != 0)
					drawImageRegion(digits, x, y, digitWidth, height, (digit - 1) * digitWidth, 0);
				else
					drawImageRegion(digits, x, y, digitWidth, height, 9 * digitWidth, 0);
			}
		}
	}

	/**
	 * Right-aligns the number so its last digit ends at x, moving left by digitWidth + spacing per
	 * digit. 0 draws a single zero, and a negative value draws nothing.
	 */
	public void drawNumberRight(int value, int x, int y, int spacing, Image digits)
	{
		int digitWidth = digits.getWidth() / 10;
		int height = digits.getHeight();
		if(value == 0)
			drawImageRegion(digits, x - digitWidth, y, digitWidth, height, 9 * digitWidth, 0);
		else
		{
			while(value > 0)
			{
				int digit = value % 10;
				value /= 10;
				x -= digitWidth + spacing;
				if(digit != 0)
					drawImageRegion(digits, x, y, digitWidth, height, (digit - 1) * digitWidth, 0);
				else
					drawImageRegion(digits, x, y, digitWidth, height, 9 * digitWidth, 0);
			}
		}
	}

	/**
	 * With spacing 0 the first digit starts at x. For 305 with 6-pixel digits, drawX starts at x +
	 * 18, and 5, 0 and 3 land at x + 12, x + 6 and x. A negative value draws nothing.
	 */
	public void drawNumberCentered(int value, int x, int y, int spacing, Image digits)
	{
		int digitWidth = digits.getWidth() / 10;
		int height = digits.getHeight();
		int count = digitCount(value);
		if(value == 0)
			drawImageRegion(digits, x, y, digitWidth, height, 9 * digitWidth, 0);
		else
		{
			int drawX = x + (count + spacing) * digitWidth;
			while(value > 0)
			{
				int digit = value % 10;
				value /= 10;
				drawX -= digitWidth + spacing;
				if(digit != 0)
				{
					drawImageRegion(digits, drawX, y, digitWidth, height, (digit - 1) * digitWidth, 0);
					continue;
				}
				drawImageRegion(digits, drawX, y, digitWidth, height, 9 * digitWidth, 0);
			}
		}
	}

	/**
	 * Number of decimal digits, with 0 and negative values counted as 1.
	 */
	private int digitCount(int value)
	{
		int count = 0;
		while(value > 0)
		{
			value /= 10;
			count++;
		}
		if(count == 0)
			count++;
		return count;
	}

	/**
	 * Badge label from uiImages[7], with the value starting 13 pixels to the right and one pixel
	 * higher.
	 */
	public void drawCountBadge(int value, int x, int y)
	{
		drawImageRegion(uiImages[7], x, y, 10, 6, 0, 0);
		drawNumberCentered(value, x + 13, y - 1, 0, uiImages[19]);
	}

	/**
	 * Chooses the panel for the current slide-in state and draws it at y = 56 - 264 * (10 -
	 * slideStep) / 10. Step 10 is the rest position 56, step 5 gives -76, and step 0 gives -208,
	 * just above the screen. States not listed draw nothing.
	 */
	public void drawPanelSlideIn()
	{
		switch(state)
		{
		case -36:
		case -32:
		case -28:
		case -23:
			drawOptionsPanel(32, 56 - 264 * (10 - slideStep) / 10);
			break;

		case -34:
		case -30:
			drawSavePanel(32, 56 - 264 * (10 - slideStep) / 10);
			break;

		case -26:
			drawConfirmPanel(32, 56 - 264 * (10 - slideStep) / 10);
			break;

		case -21:
		case -17:
			drawCraftPanel(32, 56 - 264 * (10 - slideStep) / 10);
			break;

		case -19:
			drawSkillPanel(party[EventScene.cursorIndex], 32, 56 - 264 * (10 - slideStep) / 10);
			break;

		case -15:
		case -13:
		case -11:
		case -8:
			drawItemPanel(32, 56 - 264 * (10 - slideStep) / 10);
			break;

		case -10:
		case -5:
			drawEquipPanel(32, 56 - 264 * (10 - slideStep) / 10);
			break;

		case -3:
			drawStatusPanel(32, 56 - 264 * (10 - slideStep) / 10);
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the same panels for the slide-out states at y = -208 + 264 * (10 - slideStep) / 10,
	 * mirroring the slide-in path. Step 0 puts the panel at 56 and step 10 at -208.
	 */
	public void drawPanelSlideOut()
	{
		switch(state)
		{
		case -35:
		case -31:
			drawSavePanel(32, -208 + 264 * (10 - slideStep) / 10);
			break;

		case -33:
		case -29:
		case -25:
		case -24:
			drawOptionsPanel(32, -208 + 264 * (10 - slideStep) / 10);
			break;

		case -27:
			drawConfirmPanel(32, -208 + 264 * (10 - slideStep) / 10);
			break;

		case -22:
		case -18:
			drawCraftPanel(32, -208 + 264 * (10 - slideStep) / 10);
			break;

		case -20:
			drawSkillPanel(party[EventScene.cursorIndex], 32, -208 + 264 * (10 - slideStep) / 10);
			break;

		case -16:
		case -14:
		case -12:
		case -9:
			drawItemPanel(32, -208 + 264 * (10 - slideStep) / 10);
			break;

		case -7:
		case -6:
			drawEquipPanel(32, -208 + 264 * (10 - slideStep) / 10);
			break;

		case -4:
			drawStatusPanel(32, -208 + 264 * (10 - slideStep) / 10);
			break;

		default:
			break;
		}
	}

	/**
	 * Players are stopped, not closed, so they can be started again. Any exception ends the loop,
	 * leaving the remaining players as they were.
	 */
	public void stopSounds()
	{
		try
		{
			for(int i = 0; i < soundCount; i++)
			{
				// 400 is Player.STARTED.
				if(players[i] != null && players[i].getState() == Player.STARTED)
					players[i].stop();
			}
			return;
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * Stops all players, then closes and drops the one started last. It then loads sound if
	 * needed, realizes and prefetches it, and starts it with loops passed to setLoopCount. If
	 * loading gives no player, realize throws and the catch returns quietly. Nothing plays in that
	 * case, and currentSound stays at -1 because it is set only after prefetch.
	 */
	public void playSound(int sound, int loops)
	{
		if(!soundEnabled)
			return;
		stopSounds();
		if(GameScreen.currentSound >= 0)
		{
			if(players[GameScreen.currentSound] != null)
				players[GameScreen.currentSound].close();
			players[GameScreen.currentSound] = null;
			GameScreen.currentSound = -1;
			GameScreen.loopCount = loops;
		}
		try
		{
			if(players[sound] == null)
				loadSound(sound);
			players[sound].realize();
			players[sound].prefetch();
			GameScreen.currentSound = sound;
			if(players[sound] != null)
			{
				players[sound].setLoopCount(loops);
				players[sound].start();
			}
			return;
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * Sound n is the MIDI resource at /sound/n.mid.
	 */
	private void loadSound(int index)
	{
		players[index] = createPlayer((new StringBuffer()).append("/sound/").append(index).append(".mid").toString(), "audio/midi");
	}

	/**
	 * Returns null when the stream cannot be read or the player cannot be created, after printing
	 * the error.
	 */
	private Player createPlayer(String path, String contentType)
	{
		InputStream resourceAsStream = getClass().getResourceAsStream(path);
		try
		{
			return Manager.createPlayer(resourceAsStream, contentType);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(MediaException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when the resource cannot be read, which loadImages treats as a slot still
	 * waiting to load.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch(IOException e)
		{
			return null;
		}
	}

	public void setMapMusic(int mapId)
	{
		// Maps a shop number to musicTrack; numbers not listed leave musicTrack unchanged.
		switch(mapId)
		{
		case 1:
		case 2:
		case 3:
		case 21:
		case 22:
		case 23:
			GameScreen.musicTrack = 2;
			break;

		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			GameScreen.musicTrack = 3;
			break;

		case 9:
		case 10:
		case 11:
			GameScreen.musicTrack = 4;
			break;

		case 12:
			GameScreen.musicTrack = 12;
			break;

		case 13:
		case 14:
		case 15:
			GameScreen.musicTrack = 11;
			break;

		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			GameScreen.musicTrack = 13;
			break;

		case 24:
			GameScreen.musicTrack = 1;
			break;

		default:
			break;
		}
	}

	/**
	 * Draws a solid argb colour over the area, alpha included, by building a width * height pixel
	 * array on each call. A full 240 by 320 area needs 76,800 ints.
	 */
	public void fillTranslucentRect(int x, int y, int width, int height, int argb)
	{
		drawRgb(fillArray(new int[width * height], argb), x, y, width, height);
	}

	public static void drawRgb(int pixels[], int x, int y, int width, int height)
	{
		// The scan length equals width, so the array is read as rows of width pixels. The final
		// true makes drawRGB blend by each pixel's alpha.
		graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
	}

	/**
	 * Fills the array in place and returns it, so the result can be passed straight on.
	 */
	public static int[] fillArray(int array[], int value)
	{
		for(int i = 0; i < array.length; i++)
			array[i] = value;

		return array;
	}

	public void openLink()
	{
		try
		{
			engine.midlet.platformRequest("  ");
		}
		catch(ConnectionNotFoundException connectionnotfoundexception)
		{
			connectionnotfoundexception.printStackTrace();
		}
	}

	// Wraps each paragraph by pixel width, leaving room for one wide character.
	public static void drawTextArea(String paragraphs[], int color, int unused, int x, int y, int width, int height)
	{
		graphics.setFont(GameConfigData.smallFont);
		graphics.setColor(color);
		int baseOffset = 0;
		int count = paragraphs.length;
		int lengths[] = new int[count];
		int lineCounts[] = new int[count];
		int totalLines = 0;
		for(int p = 0; p < count; p++)
		{
			lengths[p] = paragraphs[p].length();
			// These line counts are an estimate, total pixel width / width + 1, used only to size
			// the scroll range. The loop below wraps by measuring each character.
			lineCounts[p] = GameConfigData.smallFont.charsWidth(paragraphs[p].toCharArray(), 0, lengths[p]) / width + 1;
			totalLines += lineCounts[p];
		}

		// One less than the number of lines that fit, so the text scrolls as soon as its lines
		// fill the box.
		int visibleLines = height / GameConfigData.paddedLineHeight - 1;
		engine.tick += 0;
		// Reads engine.tick without advancing it, so this text moves only as other code advances
		// the tick.
		int scroll = height - engine.tick % (height + totalLines * GameConfigData.paddedLineHeight);
		graphics.setClip(x, y, width, height);
		int line = 0;
		for(int p = 0; p < paragraphs.length; p++)
		{
			char chars[] = paragraphs[p].toCharArray();
			int start = 0;
			int run = 0;
			while(start + run < chars.length)
			{
				int lineWidth = 0;
				// Adds character widths until the line reaches width minus one wide character. run
				// is incremented before the test, so the character that crosses the limit stays on
				// this line.
				while(start + run < chars.length
						&& (lineWidth += GameConfigData.smallFont.charWidth(chars[start + run++])) < width - GameConfigData.smallFont.charWidth('\u6b63'))
					;
				graphics.drawChars(chars, start, run, x, y + (totalLines > visibleLines ? scroll : baseOffset) + line * GameConfigData.paddedLineHeight, 0);
				start += run;
				run = 0;
				line++;
			}
		}

	}

	/**
	 * Text of at most width / charWidth characters is drawn without moving. Longer text scrolls
	 * left through the window, advancing the shared engine.tick on each call, and loops after
	 * width plus the text's width in pixels.
	 */
	void drawScrollingLine(String text, int color, int x, int y, int width)
	{
		graphics.setFont(GameConfigData.smallFont);
		graphics.setColor(color);
		// With width 60 and charWidth 12, up to 5 characters stay still.
		if(text.length() <= width / GameConfigData.charWidth)
		{
			graphics.setClip(x, y, width, GameConfigData.fontHeight);
			graphics.drawString(text, x, y, 0);
		} else
		{
			graphics.setClip(x, y, width, GameConfigData.fontHeight);
			engine.tick++;
			graphics.drawString(text, (x + width) - engine.tick % (width + text.length() * GameConfigData.charWidth), y, 0);
		}
	}
}
