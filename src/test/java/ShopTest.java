/*
 * Plays the shop keeper and the smith by walking the leader on map 5 and confirming through their
 * dialogue, then checks gold and inventory after buying, selling and crafting. The openShop helper
 * starts a game, walks along row 18 to the keeper's column, walks up to row 17 and presses up
 * until the bump leaves state 0. It then confirms pages until the shop menu appears. The choose
 * helper moves subSelection to an entry and waits for its list state. Each test sets Unit.gold to
 * a known amount after the shop is open, so the price and cost arithmetic can be asserted exactly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Shop jobs on map 5: the shop keeper (row 16, column 8, shop row 0) buys and sells, the smith
 * (column 10, shop row 4) crafts. Each test walks from the new-game cell (row 18, column 6) to
 * row 17 below the keeper, bumps into him, turns the dialogue and gets the shop menu (state 18)
 * from his script's event 13.
 */
public class ShopTest {

	private static Unit leader() {
		// Party slot 0 is the unit whose pixel x/y the walk helper follows.
		return GameScreen.party[0];
	}

	// Walks the leader with one arrow until it stands on the pixel position (one step is 4 px).
	private static void walk(int keyCode, int x, int y) {
		// One hold moves 4 px, so a 24-px cell takes 6 holds; the 50 bound keeps a blocked path
		// from hanging, and the assertions then report where the leader stopped.
		for (int i = 0; i < 50 && (leader().x != x || leader().y != y); ++i) {
			Host.hold(keyCode, 1);
		}
		assertEquals(x, leader().x);
		assertEquals(y, leader().y);
	}

	// New game, then up to the keeper whose column is given; his script ends in the shop menu.
	private static EventScene openShop(int column) {
		EventScene scene = Host.start().eventScene;
		Host.newGame();
		assertEquals(0, scene.state);
		// Right (-4) along row 18 from column 6 to x = column*24, for example 8*24 = 192 for the
		// keeper.
		walk(-4, column * 24, 18 * 24);
		walk(-1, column * 24, 17 * 24);
		// Pushing up into the keeper starts his script, which takes the scene out of state 0.
		for (int i = 0; i < 20 && scene.state == 0; ++i) {
			Host.hold(-1, 1);
		}
		// Each confirm turns one dialogue page until event 13 shows the menu.
		for (int i = 0; i < 20 && scene.state != 18; ++i) {
			Host.key(-5);
		}
		assertEquals(18, scene.state);
		return scene;
	}

	// Picks buy (0), sell (1) or craft (2) on the shop menu and waits for the list.
	private static void choose(EventScene scene, int entry, int listState) {
		// Down cycles buy, sell and craft, so at most three presses reach any entry.
		for (int i = 0; i < 3 && scene.subSelection != entry; ++i) {
			Host.key(-2);
		}
		Host.key(-5);
		assertTrue(Host.reach(scene, listState, 100));
	}

	@Test
	public void buyTakesThePriceAndAddsThePiece() {
		EventScene scene = openShop(8);
		Unit.gold = 500;
		choose(scene, 0, 19);
		// Tab 1 of the keeper's goods: the body armour of shop row 0.
		Host.key(-4);
		assertEquals(1, scene.tab);
		MonsterRecord item = GameScreen.highlightedItem;
		assertNotNull(item);
		// The highlighted record on tab 1 must fall within ids 41 to 61.
		assertTrue(item.recordIndex >= 41 && item.recordIndex <= 61);
		int price = item.price;
		int before = Host.count(item.recordIndex);
		// The first confirm asks (21), and the second completes the purchase and returns to the
		// list.
		Host.key(-5);
		assertEquals(21, scene.state);
		Host.key(-5);
		assertEquals(19, scene.state);
		assertTrue(price > 0);
		// With price 120, for example, the gold goes from 500 to 380.
		assertEquals(500 - price, Unit.gold);
		assertEquals(before + 1, Host.count(item.recordIndex));
	}

	@Test
	public void sellRemovesThePieceForAQuarterOfThePrice() {
		EventScene scene = openShop(8);
		Unit.gold = 500;
		// The added piece gives the sell list at least one entry.
		GameScreen.addItem((short) 16);
		choose(scene, 1, 20);
		MonsterRecord item = GameScreen.highlightedItem;
		assertNotNull(item);
		int before = Host.count(item.recordIndex);
		Host.key(-5);
		assertEquals(22, scene.state);
		Host.key(-5);
		assertEquals(20, scene.state);
		assertTrue(item.price >= 4);
		// The sale pays price/4 in integer maths, so 130 pays 32; a price of at least 4 makes the
		// payment nonzero.
		assertEquals(500 + item.price / 4, Unit.gold);
		assertEquals(before - 1, Host.count(item.recordIndex));
	}

	@Test
	public void craftTakesMaterialsAndCostAndAddsThePiece() {
		EventScene scene = openShop(10);
		Unit.gold = 500;
		// Materials as the companions' script gives them (event 14 calls addItem).
		GameScreen.addItem((short) 118);
		GameScreen.addItem((short) 118);
		GameScreen.addItem((short) 119);
		// The smith's event 13 (shop row 4) highlights craft.
		assertEquals(2, scene.subSelection);
		choose(scene, 2, 25);
		// The first recipe of row 4: the sword id 2, two ore (118) and one herb (119).
		assertEquals(2, GameScreen.highlightedItem.recordIndex);
		Host.key(-5);
		assertEquals(26, scene.state);
		MonsterRecord recipe = GameScreen.craftItem;
		// The craft screen lists the recipe's two materials.
		assertEquals(2, GameScreen.displayList.size());
		int cost = recipe.craftCost;
		assertTrue(cost > 0);
		int ore = Host.count(118);
		int herb = Host.count(119);
		int swords = Host.count(2);
		Host.key(-5);
		// State 29 is reached at once, with gold and materials already spent and the sword added;
		// the list returns later.
		assertEquals(29, scene.state);
		assertEquals(500 - cost, Unit.gold);
		assertEquals(ore - recipe.materialAmount1, Host.count(118));
		assertEquals(herb - recipe.materialAmount2, Host.count(119));
		assertEquals(swords + 1, Host.count(2));
		assertTrue(Host.reach(scene, 25, 100));
	}

	@Test
	public void buyWithTooLittleGoldIsRefused() {
		EventScene scene = openShop(8);
		// 100 gold is less than the first item's price, so the buy is refused (23) and nothing
		// changes.
		Unit.gold = 100;
		choose(scene, 0, 19);
		MonsterRecord item = GameScreen.highlightedItem;
		assertTrue(item.price > 100);
		int size = GameScreen.inventory.size();
		Host.key(-5);
		assertEquals(23, scene.state);
		assertEquals(100, Unit.gold);
		assertEquals(size, GameScreen.inventory.size());
		assertTrue(Host.reach(scene, 19, 100));
	}
}
