/*
 * Runs a turn-based battle between a party and a group of opponents as a per-frame state machine.
 * update reads keys, advances the state field and then rebuilds a draw list, and paint draws the
 * background, that list and the panels for the same state. Party members fill battlers from index
 * 0 up to frontCount, with opponents after them, and every cursor and turn index is either
 * relative to one of those two ranges or offset by frontCount. The party picks actions in states 0
 * to 4, and once all have acted the opponents act in states 5 to 9. A turn ends only when the
 * actor is back at state 0 and the shared effects vector is empty. setup must run before the first
 * update or paint, because both read currentBattler.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

	/**
	 * Phase of the state machine, read by both update and paint: 0 picks a party member, 1 is the
	 * command menu, 2 picks targets, 3 and 4 carry out a party action, 5 to 9 carry out an
	 * opponent's turn, 10 shows the result popup, 11 and 14 are skill lists, 12 and 15 are item
	 * lists, and 13 is the shop.
	 */
	private int state = 0;
	/**
	 * Filled by the static block with two groups of int pairs. Inside each group the first entry
	 * holds one pair, the second two and the third three.
	 */
	public static int[][][][] layoutTable;
	private GameScreen game;
	private Random random = new Random();
	/**
	 * Party members sit at indices 0 to frontCount-1 and opponents at frontCount to
	 * frontCount+backCount-1. addBattler keeps this split, and every elementAt call in this class
	 * relies on it.
	 */
	private Vector battlers = new Vector();
	/**
	 * HitEffects in flight. The resolvers and target selection add to it, updateEffects advances
	 * and removes entries, and a turn cannot end until it is empty.
	 */
	private Vector effects = new Vector();
	/**
	 * Draw list, rebuilt at the end of each update from battlers and effects in insertSorted
	 * order, then painted front to back in that order.
	 */
	private Vector sprites = new Vector();
	/**
	 * The combatant whose turn it is. The party and opponent turn loops reassign it, and
	 * drawStatus shows it in view 0.
	 */
	private Fighter currentBattler;
	/**
	 * The single target, or the entry under the cursor while targets are being chosen. For area
	 * actions it points at a representative entry that drawStatus shows.
	 */
	private Fighter targetBattler;
	private int frontCount = 0;
	private int backCount = 0;
	/**
	 * Index of the acting party member. The opponent logic also reuses it as a random start point
	 * when it picks a party member to hit.
	 */
	private int turnIndex = 0;
	/**
	 * Cursor into the opponent range (offset by frontCount) or the party range (used directly),
	 * depending on targetSide. Opponent turns also reuse it to find the next opponent still to
	 * act.
	 */
	private int cursorIndex = 0;
	/**
	 * 0 aims at the side opposite the actor and 1 at the actor's own side. It chooses both the
	 * resolver branch and which bars drawStatus shows.
	 */
	private int targetSide = 0;
	private Image statusPanelImage;
	private Image barImage;
	private Image menuPanelImage;
	private Image highlightImage;
	private Image arrowImage;
	private Image cursorImage;
	private Image[] pointerImages;
	private Image portraitImage;
	private Image battleBackground;
	private Image skillIcons;
	/**
	 * When a lost battle ends in this mode, restoreParty refills the party before endBattle is
	 * called.
	 */
	private boolean autoMode = false;
	/**
	 * The two flee flags outlive the popup. The outcome is applied only when update sees a key
	 * while messageActive is set.
	 */
	private boolean fled = false;
	private boolean fleeRequested = false;
	/**
	 * Two pages of result text. Page 0 lists experience and level-ups and page 1 lists drops and
	 * gold, with '|' as the line break understood by layoutMessage.
	 */
	private StringBuffer[] logText = new StringBuffer[2];
	private Inventory rewards;
	/**
	 * 0 while page 0 of the result is shown, 1 after the first confirm in state 10.
	 */
	private int messagePhase = 0;
	/**
	 * While set, update does nothing except wait for a key press, and paint draws the popup over
	 * everything else.
	 */
	private boolean messageActive = false;
	private Vector messageLines;
	/**
	 * Colour code for each visible character position, filled by layoutMessage and read in step
	 * with charIndex by the two draw methods.
	 */
	private char[] messageColors;
	private int charIndex = 0;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	/**
	 * Cycles through 0, 1 and 2 to pick from rowOffsets. Multiplied by 15, this spreads successive
	 * damage numbers sideways.
	 */
	private int rowOffsetIndex = 0;
	private int[] rowOffsets = new int[] { -1, 0, 1 };
	private Vector descriptionLines = new Vector();
	/**
	 * 0 when every opponent is dead, 1 when every party member is dead. checkBattleOver sets it
	 * only when it returns true.
	 */
	private int battleResult = 0;
	/**
	 * Set when the battle ends in a party loss, and read from outside this class.
	 */
	boolean battleEnded = false;
	/**
	 * Number of paint calls the shake still lasts. Each paint decrements it and stops the shake at
	 * 0.
	 */
	private int shakeFrames;
	/**
	 * 0 jitters shakeY and any other value jitters shakeX.
	 */
	private int shakeMode;
	private boolean shaking = false;
	private int shakeTick = 0;
	/**
	 * Static offsets at which paint draws the background. They return to 0 when the shake ends.
	 */
	static int shakeX = 0;
	static int shakeY = 0;
	/**
	 * Rectangles are x, y, width and height, in the order drawPanel passes them to fillRoundRect.
	 */
	private int[] panelRect = new int[] { 50, 40, 140, 185 };
	private int[] infoRect = new int[] { 55, 144, 130, 50 };
	private int[] listRect = new int[] { 50, 40, 140, 185 };
	/**
	 * Top-left corners of the three list rows that are visible at any time, matching
	 * visibleRowsCount.
	 */
	private int[][] rowPositions;
	private int[] rowSize;
	private int[] descriptionRect;
	private int[] scrollRect;
	private int selectedIndex;
	private int visibleRowsCount;
	private int scrollOffset;
	/**
	 * Contents depend on the state: ItemEntry skills in states 11 and 14, InventoryEntry in 12 and
	 * 15, and ItemBase in the shop, state 13. Each handler casts to its own type.
	 */
	private Vector itemList;
	private ItemEntry currentSkill;
	private InventoryEntry currentEntry;
	private ItemBase currentItem;
	/**
	 * Menu entry 0 to 6, indexing menuPositions and menuLabels. Entry 3 is the middle button,
	 * drawn with arrowImage and no label.
	 */
	private int menuIndex;
	private int[] statusPanelPos;
	private int[] nameTextPos;
	private int[][] barPositions;
	private int[] barSize;
	private int[] levelPos;
	private int[][] statPositions;
	private String[] statLabels;
	private int[] menuOrigin;
	private int[][] menuPositions;
	private String[] menuLabels;
	/**
	 * Effects marked for removal during the scan in updateEffects. It is emptied at the end of
	 * every call.
	 */
	private Vector removalList;
	/**
	 * Static images are loaded by the constructor and nulled by dispose.
	 */
	static Image attackDownImage;
	static Image defenseUpImage;
	static Image[] digitImages;

	static {
		// Only the shape matters to this class: two groups, each holding one-, two- and three-pair
		// entries.
		BattleScreen.layoutTable = new int[][][][] { new int[][][] { new int[][] { new int[] { 193, 176 } }, new int[][] { new int[] { 193, 121 }, new int[] { 188, 196 } }, new int[][] { new int[] { 196, 105 }, new int[] { 182, 150 }, new int[] { 194, 200 } } }, new int[][][] { new int[][] { new int[] { 33, 153 } }, new int[][] { new int[] { 42, 122 }, new int[] { 30, 195 } }, new int[][] { new int[] { 29, 96 }, new int[] { 44, 148 }, new int[] { 24, 190 } } } };
		BattleScreen.shakeX = 0;
		BattleScreen.shakeY = 0;
	}

	/**
	 * Loads every image the battle draws. An IOException only prints a stack trace, so the image
	 * that failed and every image after it in this block stay null. The background file name
	 * includes GameScreen.map.sceneIndex, so the map must be set before construction.
	 */
	public BattleScreen(final GameScreen game) {
		this.rowPositions = new int[][] { { 60, 52 }, { 60, 82 }, { 60, 112 } };
		this.rowSize = new int[] { 108, 24 };
		this.descriptionRect = new int[] { 55, 144, 130, 75 };
		this.scrollRect = new int[] { 177, 55, 4, 78 };
		this.selectedIndex = 0;
		this.visibleRowsCount = 3;
		this.scrollOffset = 0;
		this.menuIndex = 0;
		this.statusPanelPos = new int[] { 0, 236 };
		this.nameTextPos = new int[] { 107, 254 };
		this.barPositions = new int[][] { { 107, 272 }, { 107, 287 }, { 107, 302 } };
		this.barSize = new int[] { 90, 12 };
		this.levelPos = new int[] { 172, 257 };
		this.statPositions = new int[][] { { 202, 256 }, { 202, 271 }, { 202, 286 }, { 202, 301 } };
		// Four labels, drawn at the four statPositions.
		this.statLabels = new String[] { "\u7b49\u7ea7", "\u751f\u547d", "\u6cd5\u529b", "\u6012\u6c14" };
		this.menuOrigin = new int[] { 55, 167 };
		// Seven button positions for the seven menuLabels. Index 3 is the middle button, which the
		// sideways keys move through.
		this.menuPositions = new int[][] { { 76, 180 }, { 70, 197 }, { 76, 216 }, { 104, 188 }, { 138, 180 }, { 144, 197 }, { 138, 216 } };
		this.menuLabels = new String[] { "\u653b\u51fb", "\u6280\u80fd", "\u9053\u5177", "\u5546", "\u6012\u706d", "\u65a9\u6740", "\u9003\u8dd1" };
		this.removalList = new Vector();
		this.game = game;
		try {
			this.statusPanelImage = Image.createImage("/bk_02.png");
			this.barImage = Image.createImage("/hpmpsp.png");
			this.menuPanelImage = Image.createImage("/bk_03.png");
			this.highlightImage = Image.createImage("/btn_05.png");
			this.arrowImage = Image.createImage("/shang.png");
			this.cursorImage = Image.createImage("/btn_08.png");
			// pointerImages[0] is drawn centred above a party member or an own-side target, and
			// pointerImages[1] beside an opponent target.
			this.pointerImages = new Image[2];
			for (int i = 0; i < this.pointerImages.length; ++i) {
				this.pointerImages[i] = Image.createImage("/zhizhen" + i + ".png");
			}
			this.battleBackground = Image.createImage("/zdbj" + GameScreen.map.sceneIndex + ".png");
			this.portraitImage = Image.createImage("/zdtouxiang.png");
			BattleScreen.digitImages = new Image[2];
			for (int i = 0; i < BattleScreen.digitImages.length; ++i) {
				BattleScreen.digitImages[i] = Image.createImage("/xieshuzi" + i + ".png");
			}
			this.skillIcons = Image.createImage("/skills_ico.png");
			BattleScreen.attackDownImage = Image.createImage("/atkdown.png");
			BattleScreen.defenseUpImage = Image.createImage("/defup.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs at least one party id, because battlers.elementAt(0) throws on an empty vector. A
	 * second call would add to the existing battlers and counts instead of replacing them.
	 */
	public final void setup(final int[] partyIds, final int[] enemyIds, final boolean autoMode) {
		// Because addBattler inserts each party member at index 0, the party ends up reversed: the
		// member at index k is partyIds[length - 1 - k], whose slot argument is k. With partyIds {5, 7,
		// 9}, index 0 holds 9 with slot 0 and index 2 holds 5 with slot 2. Opponents keep their
		// order, so opponent j sits at frontCount + j with slot j.
		for (int i = 0; i < partyIds.length; ++i) {
			System.out.println("mid=" + partyIds[i] + " " + partyIds.length);
			this.addBattler(new Fighter(0, partyIds[i], partyIds.length, partyIds.length - 1 - i));
		}
		for (int j = 0; j < enemyIds.length; ++j) {
			System.out.println("did=" + enemyIds[j] + " " + enemyIds.length);
			this.addBattler(new Fighter(1, enemyIds[j], enemyIds.length, j));
		}
		// Index 0 matches the initial turnIndex of 0.
		this.currentBattler = (Fighter) this.battlers.elementAt(0);
		this.autoMode = autoMode;
	}

	/**
	 * Side 0 is inserted at the front and any other side appended, so the party range and the
	 * opponent range never interleave.
	 */
	private void addBattler(final Fighter combatant) {
		if (combatant.side == 0) {
			++this.frontCount;
			this.battlers.insertElementAt(combatant, 0);
		} else {
			++this.backCount;
			this.battlers.addElement(combatant);
		}
	}

	/**
	 * One frame of logic. Either a pending popup is handled or the state is dispatched, then
	 * effects advance and the draw list is rebuilt. The only exception is the early return taken
	 * when the first skill in the skill list is not learned.
	 */
	public final void update() {
		if (this.messageActive) {
			// Any key closes the popup. If the popup came from a flee attempt, its outcome is
			// applied now.
			if (GameScreen.anyKeyHeld()) {
				if (this.fleeRequested) {
					this.fleeRequested = false;
					if (this.fled) {
						// A successful flee leaves the battle straight away, with no rewards.
						this.game.endBattle();
					} else {
						// A failed flee uses up the member's turn exactly like an action: the
						// acted flag is set and control passes on as after a normal turn.
						this.currentBattler.acted = true;
						this.currentBattler.reset();
						if (this.allAlliesActed()) {
							this.tickPartyBuffs();
							this.state = 5;
							this.cursorIndex = -1;
							// The search starts at -1, so the first match is the lowest index.
							// Combatants with acted set are skipped, as are dead ones. The
							// flag is set when a turn ends and cleared for everyone when a round
							// ends. If no opponent is alive and still to act, this do-while never
							// exits.
							do {
								++this.cursorIndex;
								if (this.cursorIndex == this.backCount) {
									this.cursorIndex = 0;
								}
								this.currentBattler = (Fighter) this.battlers.elementAt(this.frontCount + this.cursorIndex);
							} while (this.currentBattler.acted || this.currentBattler.dead);
						} else {
							// allAlliesActed just returned false, so at least one living, unacted
							// member exists and this loop ends on it.
							this.state = 0;
							do {
								++this.turnIndex;
								if (this.turnIndex == this.frontCount) {
									this.turnIndex = 0;
								}
								this.currentBattler = (Fighter) this.battlers.elementAt(this.turnIndex);
							} while (this.currentBattler.acted || this.currentBattler.dead);
						}
					}
				}
				this.messageActive = false;
			}
		} else {
			switch (this.state) {
				case 0: {
					// In state 0, key 2048 steps backward and 4096 forward through living party
					// members that have not acted, wrapping at either end.
					if (GameScreen.isKeyDown(2048)) {
						do {
							--this.turnIndex;
							if (this.turnIndex < 0) {
								this.turnIndex = this.frontCount - 1;
							}
							this.currentBattler = (Fighter) this.battlers.elementAt(this.turnIndex);
						} while (this.currentBattler.acted || this.currentBattler.dead);
					}
					if (GameScreen.isKeyDown(4096)) {
						do {
							++this.turnIndex;
							if (this.turnIndex == this.frontCount) {
								this.turnIndex = 0;
							}
							this.currentBattler = (Fighter) this.battlers.elementAt(this.turnIndex);
						} while (this.currentBattler.acted || this.currentBattler.dead);
					}
					// Key 32768 opens the command menu for the selected member.
					if (GameScreen.isKeyDown(32768)) {
						this.state = 1;
						break;
					}
					break;
				}

				case 1: {
					// Keys 2048 and 4096 cycle through all seven entries with wrap-around: from 0
					// the first goes to 6, and from 6 the second goes to 0.
					if (GameScreen.isKeyDown(2048)) {
						--this.menuIndex;
						if (this.menuIndex < 0) {
							this.menuIndex = 6;
						}
					}
					if (GameScreen.isKeyDown(4096)) {
						++this.menuIndex;
						if (this.menuIndex > 6) {
							this.menuIndex = 0;
						}
					}
					// Key 8192 moves one column over. Any of entries 4 to 6 jumps to the middle
					// entry 3, 3 jumps to 0, and entries 0 to 2 stay put. Pressing it twice from 5
					// lands on 3 and then 0.
					if (GameScreen.isKeyDown(8192)) {
						if (this.menuIndex > 3) {
							this.menuIndex = 3;
						} else if (this.menuIndex == 3) {
							this.menuIndex = 0;
						}
					}
					// Key 16384 mirrors this: entries 0 to 2 jump to 3, 3 jumps to 4, and entries
					// 4 to 6 stay put.
					if (GameScreen.isKeyDown(16384)) {
						if (this.menuIndex < 3) {
							this.menuIndex = 3;
						} else if (this.menuIndex == 3) {
							this.menuIndex = 4;
						}
					}
					if (GameScreen.isKeyDown(32768)) {
						switch (this.menuIndex) {
							// Plain attack, actionMode 0, on one opponent, targetMode 1. The
							// cursor starts on the living opponent with the lowest index.
							case 0: {
								this.currentBattler.targetMode = 1;
								this.currentBattler.actionMode = 0;
								this.targetSide = 0;
								this.cursorIndex = -1;
								do {
									++this.cursorIndex;
									if (this.cursorIndex == this.backCount) {
										this.cursorIndex = 0;
									}
									this.targetBattler = (Fighter) this.battlers.elementAt(this.frontCount + this.cursorIndex);
								} while (this.targetBattler.dead);
								this.state = 2;
								break;
							}
							case 1: {
								// Magic-costed skill list, state 11, taken from column 0 of this
								// member's cardLists row.
								this.state = 11;
								this.itemList = GameScreen.cardLists[this.currentBattler.typeIndex][0];
								this.selectedIndex = 0;
								this.scrollOffset = 0;
								this.currentSkill = (ItemEntry) this.itemList.elementAt(this.selectedIndex);
								// If the first skill in the list is not learned, the rest of
								// this frame is skipped, including updateEffects and the sprite
								// rebuild at the end of update.
								if (!this.currentSkill.learned) {
									return;
								}
								this.wrapDescription(this.currentSkill.description, this.descriptionRect[2]);
								break;
							}
							case 2: {
								// Items of kind below 9, state 12. On an empty list, currentEntry
								// keeps whatever it held before, and handleItemMenu ignores
								// navigation and selection.
								this.state = 12;
								this.itemList = this.filterItems(0);
								this.selectedIndex = 0;
								this.scrollOffset = 0;
								if (this.itemList.size() > 0) {
									this.currentEntry = (InventoryEntry) this.itemList.elementAt(this.selectedIndex);
									this.wrapDescription(this.currentEntry.item.description, this.descriptionRect[2]);
									break;
								}
								break;
							}
							case 3: {
								// Shop, state 13. Purchases use Hero.gold and go into the same
								// game inventory the item menus read.
								this.state = 13;
								final Vector itemList = new Vector();
								// The shop offers every enemyGroups entry below kind 7, each cast
								// to ItemBase. The list must hold at least one entry, or
								// elementAt(0) throws.
								for (int i = 0; i < GameScreen.enemyGroups.length; ++i) {
									if (GameScreen.enemyGroups[i].kind < 7) {
										itemList.addElement(GameScreen.enemyGroups[i]);
									}
								}
								this.itemList = itemList;
								this.selectedIndex = 0;
								this.scrollOffset = 0;
								this.currentItem = (ItemBase) this.itemList.elementAt(this.selectedIndex);
								// The price is appended to the description so that it wraps with
								// it.
								this.wrapDescription(this.currentItem.description + "\uff0c\u4ef7\u683c\uff1a" + this.currentItem.price, this.descriptionRect[2]);
								break;
							}
							case 4: {
								// Energy-costed skill list, state 14, from column 1 of the same
								// cardLists row. It shares handleSkillMenu with state 11.
								this.state = 14;
								this.itemList = GameScreen.cardLists[this.currentBattler.typeIndex][1];
								this.selectedIndex = 0;
								this.scrollOffset = 0;
								this.currentSkill = (ItemEntry) this.itemList.elementAt(this.selectedIndex);
								this.wrapDescription(this.currentSkill.description, this.descriptionRect[2]);
								break;
							}
							case 5: {
								// Kind-9 items only, state 15. It shares handleItemMenu and its
								// painting with state 12.
								this.state = 15;
								this.itemList = this.filterItems(1);
								this.selectedIndex = 0;
								this.scrollOffset = 0;
								if (this.itemList.size() > 0) {
									this.currentEntry = (InventoryEntry) this.itemList.elementAt(this.selectedIndex);
									this.wrapDescription(this.currentEntry.item.description, this.descriptionRect[2]);
									break;
								}
								break;
							}
							case 6: {
								// The roll Math.abs(nextInt() % 100) is 0 to 99, so 80 to 99
								// succeed, 20 values out of 100. With a roll of 85 the party
								// escapes, and with 40 it does not. Any opponent with hasFrames
								// makes the flee fail whatever the roll.
								if (!this.anyEnemyHasFrames() && Math.abs(this.random.nextInt() % 100) >= 80) {
									this.fleeRequested = true;
									this.fled = true;
									this.showMessage("\u9003\u8dd1\u6210\u529f", 0, true);
									break;
								}
								this.fleeRequested = true;
								this.fled = false;
								this.showMessage("\u9003\u8dd1\u5931\u8d25", 0, true);
								break;
							}
						}
					}
					// Key 524288 leaves the menu for member selection and drops any description
					// text.
					if (GameScreen.isKeyDown(524288)) {
						this.descriptionLines.removeAllElements();
						this.state = 0;
						break;
					}
					break;
				}

				case 2: {
					this.handleTargetSelection();
					break;
				}

				case 3: {
					// Plain attacks wait for the actor's animator to finish. Skills wait instead
					// for effects to empty, including the cast effect queued on confirmation. Both
					// then call moveToTarget and go on to state 4.
					if (this.currentBattler.actionMode == 0) {
						if (this.currentBattler.animator.isFinished()) {
							this.currentBattler.moveToTarget();
							this.state = 4;
							break;
						}
					} else if (this.effects.size() == 0) {
						this.currentBattler.moveToTarget();
						this.state = 4;
						// A skill that is both stackable and usable, meaning an area skill against
						// opponents, also shakes the screen vertically for 8 paint calls.
						if (this.currentBattler.skill != null && this.currentBattler.skill.stackable && this.currentBattler.skill.usable) {
							this.shaking = true;
							this.shakeFrames = 8;
							this.shakeMode = 0;
							break;
						}
						break;
					}
					break;
				}

				case 4: {
					// For the combatant named in this check, a plain attack whose animation has
					// completed queues one extra effect. resolvePartyAction then runs every frame
					// until the turn ends.
					if (this.currentBattler.name.equals("\u7eb3\u82b8") && this.currentBattler.actionMode == 0 && this.currentBattler.isAnimationDone()) {
						final HitEffect newHitEffect = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, "M12");
						newHitEffect.restart(0, 0);
						this.effects.addElement(newHitEffect);
					}
					this.resolvePartyAction();
					break;
				}

				case 5: {
					// The chosen opponent decides only once its own state has returned to 0.
					if (this.currentBattler.state == 0) {
						this.state = 6;
						break;
					}
					break;
				}

				case 6: {
					if (this.currentBattler.hasFrames) {
						// A hasFrames combatant must have at least one skill id, or the modulo throws.
						// A skill index is drawn at random and used only if a 0..99 roll falls
						// under its skillChances entry. Otherwise the turn falls back to a plain
						// attack.
						final int skillIndex = Math.abs(this.random.nextInt() % this.currentBattler.skillIds.length);
						if (Math.abs(this.random.nextInt() % 100) < this.currentBattler.skillChances[skillIndex]) {
							// targetSide is relative to the actor: 0 means the other side and 1
							// its own. This combatant aims its area skills at its own side. The
							// single-target branch below always picks from the party, so it sets
							// targetSide back to 0.
							if (this.currentBattler.name.equals("\u7eb3\u82b8")) {
								this.targetSide = 1;
							} else {
								this.targetSide = 0;
							}
							this.currentSkill = ItemEntry.findSkill(this.currentBattler.skillIds[skillIndex]);
							if (!this.currentSkill.stackable) {
								this.targetSide = 0;
								this.currentBattler.skill = this.currentSkill;
								this.currentBattler.targetMode = 1;
								this.currentBattler.actionMode = 1;
								// Random start, then at least one step, so the first living member
								// after the start, wrapping, becomes the target. With frontCount 3
								// and a start of 2, index 0 is tried first.
								this.turnIndex = Math.abs(this.random.nextInt() % this.frontCount);
								do {
									++this.turnIndex;
									if (this.turnIndex == this.frontCount) {
										this.turnIndex = 0;
									}
									this.targetBattler = (Fighter) this.battlers.elementAt(this.turnIndex);
								} while (this.targetBattler.dead);
								this.currentBattler.addTarget(this.targetBattler);
							} else {
								// Area skills gather every living member of the chosen side.
								// targetBattler is set to battlers index 0 in both branches, which
								// is a party member.
								this.currentBattler.skill = this.currentSkill;
								this.currentBattler.targetMode = 3;
								this.currentBattler.actionMode = 1;
								if (this.targetSide == 0) {
									for (int i = 0; i < this.frontCount; ++i) {
										final Fighter member = (Fighter) this.battlers.elementAt(i);
										if (!member.dead) {
											this.currentBattler.addTarget(member);
										}
									}
									this.targetBattler = (Fighter) this.battlers.elementAt(0);
								} else {
									for (int j = 0; j < this.backCount; ++j) {
										final Fighter enemy = (Fighter) this.battlers.elementAt(j + this.frontCount);
										if (!enemy.dead) {
											this.currentBattler.addTarget(enemy);
										}
									}
									this.targetBattler = (Fighter) this.battlers.elementAt(0);
								}
							}
							// Opponent skills go straight to state 9. Plain attacks pass through
							// states 7 and 8 first.
							this.currentBattler.performAction();
							this.currentBattler.moveToTarget();
							this.state = 9;
							break;
						}
						// The skill roll failed, so the turn falls back to a plain attack on a
						// random living party member.
						this.currentBattler.targetMode = 1;
						this.currentBattler.actionMode = 0;
						this.turnIndex = Math.abs(this.random.nextInt() % this.frontCount);
						do {
							++this.turnIndex;
							if (this.turnIndex == this.frontCount) {
								this.turnIndex = 0;
							}
							this.targetBattler = (Fighter) this.battlers.elementAt(this.turnIndex);
						} while (this.targetBattler.dead);
						this.currentBattler.addTarget(this.targetBattler);
						this.state = 7;
						break;
					} else {
						// Opponents without hasFrames always make a plain attack on a random
						// living party member.
						this.currentBattler.targetMode = 1;
						this.currentBattler.actionMode = 0;
						this.turnIndex = Math.abs(this.random.nextInt() % this.frontCount);
						do {
							++this.turnIndex;
							if (this.turnIndex == this.frontCount) {
								this.turnIndex = 0;
							}
							this.targetBattler = (Fighter) this.battlers.elementAt(this.turnIndex);
						} while (this.targetBattler.dead);
						this.currentBattler.addTarget(this.targetBattler);
						this.state = 7;
						break;
					}
				}

				case 7: {
					// performAction runs exactly once, then state 8 waits for the animator before
					// the opponent moves.
					this.currentBattler.performAction();
					this.state = 8;
					break;
				}

				case 8: {
					if (this.currentBattler.animator.isFinished()) {
						this.currentBattler.moveToTarget();
						this.state = 9;
						break;
					}
					break;
				}

				case 9: {
					// When the attack animation completes, some opponents picked out by name queue
					// an extra visual. One of them does so only at level 56 or 58 and only for
					// plain attacks. resolveAttacks then runs every frame until the turn ends.
					if (this.currentBattler.isAnimationDone()) {
						final HitEffect newHitEffect2;
						if (this.currentBattler.name.equals("\u86ca\u6811")) {
							newHitEffect2 = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, "E14");
							newHitEffect2.restart(2, 0);
							this.effects.addElement(newHitEffect2);
						} else if (this.currentBattler.name.equals("\u86ca\u866b")) {
							newHitEffect2 = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, "E15");
							newHitEffect2.restart(2, 0);
							this.effects.addElement(newHitEffect2);
						} else if (this.currentBattler.name.equals("\u7eb3\u82b8")) {
							if (this.currentBattler.actionMode == 0) {
								final HitEffect newHitEffect3 = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, "M18");
								newHitEffect3.restart(0, 0);
								this.effects.addElement(newHitEffect3);
							}
						} else if (this.currentBattler.name.equals("\u837c\u7efe") && (this.currentBattler.level == 56 || this.currentBattler.level == 58) && this.currentBattler.actionMode == 0) {
							final HitEffect newHitEffect4 = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, "M14");
							newHitEffect4.restart(0, 0);
							this.effects.addElement(newHitEffect4);
						}
					}
					this.resolveAttacks();
					break;
				}

				// The result popup has two pages. The first confirm swaps in logText[1], which
				// holds the drops and gold. The second confirm hands control back through
				// endBattle.
				case 10: {
					if (GameScreen.isKeyDown(32768)) {
						if (this.messagePhase == 0) {
							this.messagePhase = 1;
							this.layoutMessage(this.logText[1].toString(), GameScreen.screenWidth - 50);
							break;
						}
						this.game.endBattle();
						break;
					}
					break;
				}

				// handleSkillMenu tells the two lists apart by reading state, which decides
				// between the magic check and the energy check.
				case 11:
				case 14: {
					this.handleSkillMenu();
					break;
				}

				case 12:
				case 15: {
					this.handleItemMenu();
					break;
				}

				case 13: {
					// Shop navigation follows the same scrolling rule as the item and skill lists.
					// With 5 entries, moving down through 2, 3 and 4 gives scrollOffset 1, 2 and
					// then 2 again, since 2 is not below 5 - 3. Moving back up to 2 and 1 gives 1
					// and 0.
					if (GameScreen.isKeyDown(2048)) {
						if (this.selectedIndex > 0) {
							--this.selectedIndex;
						}
						this.currentItem = (ItemBase) this.itemList.elementAt(this.selectedIndex);
						this.wrapDescription(this.currentItem.description + "\uff0c\u4ef7\u683c\uff1a" + this.currentItem.price, this.descriptionRect[2]);
						if (this.selectedIndex <= this.itemList.size() - 1 - 2 && this.scrollOffset > 0) {
							--this.scrollOffset;
						}
					}
					if (GameScreen.isKeyDown(4096)) {
						if (this.selectedIndex < this.itemList.size() - 1) {
							++this.selectedIndex;
						}
						this.currentItem = (ItemBase) this.itemList.elementAt(this.selectedIndex);
						this.wrapDescription(this.currentItem.description + "\uff0c\u4ef7\u683c\uff1a" + this.currentItem.price, this.descriptionRect[2]);
						if (this.selectedIndex >= 2 && this.scrollOffset < this.itemList.size() - 3) {
							++this.scrollOffset;
						}
					}
					if (GameScreen.isKeyDown(32768)) {
						// Each confirm buys one more unit if gold covers the price. Nothing limits
						// how many are bought.
						if (Hero.gold >= this.currentItem.price) {
							Hero.gold -= this.currentItem.price;
							this.game.inventory.add(this.currentItem);
						} else {
							this.showMessage("\u94b1\u4e0d\u591f", 0, true);
						}
					}
					// Back returns to the command menu, state 1, not to member selection.
					if (GameScreen.isKeyDown(524288)) {
						this.descriptionLines.removeAllElements();
						this.state = 1;
						break;
					}
					break;
				}
			}
		}
		// Runs in every state and even while a popup is open, so effects keep advancing and
		// expiring.
		this.updateEffects();
		// Dead opponents are left out of the draw list, but dead party members are still drawn.
		this.sprites.removeAllElements();
		int k = 0;
		while (k < this.battlers.size()) {
			final Fighter battler = (Fighter) this.battlers.elementAt(k);
			battler.update();
			if (battler.side == 1) {
				if (!battler.dead) {
					insertSorted(this.sprites, battler);
				}
			} else {
				insertSorted(this.sprites, battler);
			}
			++k;
		}
		for (int l = 0; l < this.effects.size(); ++l) {
			insertSorted(this.sprites, (Sprite) this.effects.elementAt(l));
		}
	}

	/**
	 * Any opponent with hasFrames set blocks fleeing, whether it is alive or not.
	 */
	private boolean anyEnemyHasFrames() {
		for (int i = 0; i < this.backCount; ++i) {
			if (((Fighter) this.battlers.elementAt(this.frontCount + i)).hasFrames) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves an opponent's action at hit timing and ends the turn once every effect has gone.
	 * Damage is taken from each target's own pendingDamage field.
	 */
	private void resolveAttacks() {
		// For a plain attack, when the attacker's animation completes, either a miss marker or a
		// hit effect with a damage number is queued. The target is put in state 3 in both cases.
		if (this.currentBattler.actionMode == 0) {
			if (this.currentBattler.isAnimationDone()) {
				if (this.targetBattler.missed) {
					final HitEffect missEffect = new HitEffect(1, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 1, "");
					this.effects.addElement(missEffect);
				} else {
					final HitEffect hitEffect = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, "M11");
					hitEffect.restart(0, 0);
					this.effects.addElement(hitEffect);
					int damage = this.targetBattler.pendingDamage;
					// Damage above 1 gets nextInt() % 2 added, which is -1, 0 or 1 because Java's
					// remainder keeps the sign of nextInt(). A damage of 10 shows and subtracts 9,
					// 10 or 11. A damage of 0 or 1 is never varied.
					if (damage > 1) {
						damage += this.random.nextInt() % 2;
					}
					final HitEffect damageEffect = new HitEffect(1, -damage, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, "");
					this.effects.addElement(damageEffect);
					// HP stops at 0. dead is set later, once the attacker's state is back at 0.
					this.targetBattler.stats.hp -= damage;
					if (this.targetBattler.stats.hp < 0) {
						this.targetBattler.stats.hp = 0;
					}
					// The target gains 5 energy per hit, capped at 100, unless its pendingDamage field is 0.
					if (this.targetBattler.pendingDamage != 0) {
						this.targetBattler.stats.energy += 5;
						if (this.targetBattler.stats.energy > this.targetBattler.stats.maxEnergy) {
							this.targetBattler.stats.energy = this.targetBattler.stats.maxEnergy;
						}
					}
				}
				this.targetBattler.state = 3;
			}
		} else if (this.targetSide == 0) {
			if (this.currentBattler.targetMode == 1) {
				if (this.currentBattler.isAnimationDone()) {
					final HitEffect skillEffect = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, this.currentSkill.iconName);
					skillEffect.restart(0, 0);
					this.effects.addElement(skillEffect);
				}
				// Every effectType 0 effect whose renderer is done triggers a hit here. Damage numbers
				// appended during the loop extend its bound.
				for (int i = 0; i < this.effects.size(); ++i) {
					final HitEffect hitEffect = (HitEffect) this.effects.elementAt(i);
					if (hitEffect.effectType == 0 && hitEffect.renderer.isDone()) {
						// rowOffsetIndex advances before use, cycling 1, 2, 0. Successive damage
						// numbers are therefore shifted by 0, +15 and -15 px from getPosX(): for
						// a width of 100, x is 100, then 115, then 85.
						++this.rowOffsetIndex;
						if (this.rowOffsetIndex > 2) {
							this.rowOffsetIndex = 0;
						}
						final int x = this.targetBattler.getPosX() + 15 * this.rowOffsets[this.rowOffsetIndex];
						int damage = this.targetBattler.pendingDamage;
						if (damage > 1) {
							damage += this.random.nextInt() % 2;
						}
						final HitEffect damageEffect = new HitEffect(1, -damage, x, this.targetBattler.getPosY() + 1, 0, "");
						this.effects.addElement(damageEffect);
						this.targetBattler.stats.hp -= damage;
						if (this.targetBattler.stats.hp < 0) {
							this.targetBattler.stats.hp = 0;
						}
					}
				}
			} else {
				// Area visuals: one named skill shows a single effect at the screen centre on
				// layer 1, four named skills show one layer-1 effect per target, and any other
				// area skill queues no visual here.
				if (this.currentBattler.isAnimationDone()) {
					if (this.currentSkill.name.equals("\u523a\u76ee\u95ea\u8000")) {
						final HitEffect skillEffect = new HitEffect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, this.currentSkill.iconName);
						skillEffect.layer = 1;
						skillEffect.restart(0, 0);
						this.effects.addElement(skillEffect);
					} else if (this.currentSkill.name.equals("\u627c\u6740\u86ca") || this.currentSkill.name.equals("\u5929\u6012") || this.currentSkill.name.equals("\u6bd2\u6c14") || this.currentSkill.name.equals("\u96f7\u7535")) {
						for (int j = 0; j < this.currentBattler.targets.size(); ++j) {
							final Fighter target = (Fighter) this.currentBattler.targets.elementAt(j);
							final HitEffect skillEffect = new HitEffect(0, 0, target.getPosX(), target.getPosY() + 1, 0, this.currentSkill.iconName);
							skillEffect.layer = 1;
							skillEffect.restart(0, 0);
							this.effects.addElement(skillEffect);
						}
					}
				}
				// Area hits are keyed to the first effect in effects only, so all targets take
				// their damage in the same frame at the same row offset.
				if (this.effects.size() > 0) {
					final HitEffect first = (HitEffect) this.effects.elementAt(0);
					if (first.effectType == 0 && first.renderer.isDone()) {
						++this.rowOffsetIndex;
						if (this.rowOffsetIndex > 2) {
							this.rowOffsetIndex = 0;
						}
						for (int k = 0; k < this.currentBattler.targets.size(); ++k) {
							final Fighter target = (Fighter) this.currentBattler.targets.elementAt(k);
							final int x = target.getPosX() + 15 * this.rowOffsets[this.rowOffsetIndex];
							int damage = target.pendingDamage;
							if (damage > 1) {
								damage += this.random.nextInt() % 2;
							}
							final HitEffect damageEffect = new HitEffect(1, -damage, x, target.getPosY() + 1, 0, "");
							this.effects.addElement(damageEffect);
							target.stats.hp -= damage;
							if (target.stats.hp < 0) {
								target.stats.hp = 0;
							}
						}
					}
				}
			}
		} else {
			if (this.currentBattler.isAnimationDone()) {
				for (int l = 0; l < this.currentBattler.targets.size(); ++l) {
					final Fighter target = (Fighter) this.currentBattler.targets.elementAt(l);
					final HitEffect skillEffect = new HitEffect(0, 0, target.getPosX(), target.getPosY() + 1, 0, this.currentSkill.iconName);
					skillEffect.restart(0, 0);
					this.effects.addElement(skillEffect);
				}
			}
			if (this.effects.size() > 0) {
				final HitEffect first = (HitEffect) this.effects.elementAt(0);
				if (first.effectType == 0 && first.renderer.isDone()) {
					++this.rowOffsetIndex;
					if (this.rowOffsetIndex > 2) {
						this.rowOffsetIndex = 0;
					}
					for (int i = 0; i < this.currentBattler.targets.size(); ++i) {
						final Fighter target = (Fighter) this.currentBattler.targets.elementAt(i);
						final int x = target.getPosX() + 15 * this.rowOffsets[this.rowOffsetIndex];
						final HitEffect healEffect = new HitEffect(1, target.hpGain, x, target.getPosY() + 1, 0, "");
						this.effects.addElement(healEffect);
						target.stats.hp += target.hpGain;
						if (target.stats.hp > target.stats.baseHp + target.stats.bonusHp()) {
							target.stats.hp = target.stats.baseHp + target.stats.bonusHp();
						}
					}
				}
			}
		}
		// Party deaths are settled only once the attacker's state is back to 0. A defeated member
		// gets state 4.
		if (this.currentBattler.state == 0) {
			for (int i = 0; i < this.frontCount; ++i) {
				final Fighter member = (Fighter) this.battlers.elementAt(i);
				if (member.stats.hp <= 0 && !member.dead) {
					member.dead = true;
					member.state = 4;
				}
			}
		}
		// The turn ends only when the attacker is back at state 0 and every effect has been
		// removed, so damage numbers finish showing before control moves on.
		if (this.currentBattler.state == 0 && this.effects.size() == 0) {
			this.currentBattler.acted = true;
			this.currentBattler.reset();
			// A win builds the rewards and shows the result in state 10. A loss ends the battle at
			// once, after refilling the party in auto mode.
			if (this.checkBattleOver()) {
				if (this.battleResult == 0) {
					this.finishBattle();
					this.state = 10;
				} else if (!this.autoMode) {
					this.battleEnded = true;
					this.game.endBattle();
				} else {
					this.restoreParty();
					this.battleEnded = true;
					this.game.endBattle();
				}
			} else {
				boolean allEnemiesActed = true;
				int i = 0;
				// allEnemiesActed stays true only if every opponent is dead or has already acted. Otherwise the
				// next living opponent still to act enters state 5.
				while (i < this.backCount) {
					final Fighter enemy = (Fighter) this.battlers.elementAt(this.frontCount + i);
					if (!enemy.dead && !enemy.acted) {
						allEnemiesActed = false;
						break;
					}
					++i;
				}
				if (!allEnemiesActed) {
					this.state = 5;
					this.cursorIndex = -1;
					// Starting from -1, this picks the lowest-index living opponent that has not
					// acted. One exists because allEnemiesActed is false.
					do {
						++this.cursorIndex;
						if (this.cursorIndex == this.backCount) {
							this.cursorIndex = 0;
						}
						this.currentBattler = (Fighter) this.battlers.elementAt(this.frontCount + this.cursorIndex);
					} while (this.currentBattler.acted || this.currentBattler.dead);
				} else {
					// This is the end of a full round. Opponents' seal counters tick down and
					// the acted flags clear on both sides, so the next round starts again with the
					// party.
					for (int j = 0; j < this.backCount; ++j) {
						final Fighter enemy = (Fighter) this.battlers.elementAt(this.frontCount + j);
						if (enemy.sealed) {
							--enemy.sealTurns;
							if (enemy.sealTurns <= 0) {
								enemy.sealed = false;
							}
						}
					}
					for (int j = 0; j < this.battlers.size(); ++j) {
						final Fighter battler = (Fighter) this.battlers.elementAt(j);
						battler.acted = false;
					}
					this.state = 0;
					// After the round reset no one has acted, and checkBattleOver returned false,
					// so a living party member exists and the loop ends.
					do {
						++this.turnIndex;
						if (this.turnIndex == this.frontCount) {
							this.turnIndex = 0;
						}
						this.currentBattler = (Fighter) this.battlers.elementAt(this.turnIndex);
					} while (this.currentBattler.acted || this.currentBattler.dead);
				}
			}
		}
	}

	/**
	 * Resets each party member to base plus bonus HP and magic, revives them and sets state 0.
	 * The energy gauge is left untouched.
	 */
	private void restoreParty() {
		for (int i = 0; i < this.frontCount; ++i) {
			final Fighter member = (Fighter) this.battlers.elementAt(i);
			member.stats.hp = member.stats.baseHp + member.stats.bonusHp();
			member.stats.magic = member.stats.baseMagic + member.stats.bonusMagic();
			member.dead = false;
			member.state = 0;
		}
	}

	/**
	 * Does nothing but print for a loss. For a win it fills both logText pages, grants the rewards
	 * and lays out page 0.
	 */
	private void finishBattle() {
		if (this.battleResult == 0) {
			for (int i = 0; i < this.logText.length; ++i) {
				this.logText[i] = new StringBuffer();
			}
			int exp = 0;
			int gold = 0;
			this.rewards = new Inventory();
			for (int i = 0; i < this.backCount; ++i) {
				final Fighter enemy = (Fighter) this.battlers.elementAt(this.frontCount + i);
				// Experience and gold are summed over every opponent, and each party member then
				// receives the full experience sum rather than a share of it.
				exp += enemy.stats.exp;
				gold += enemy.gold;
				// dropItems and dropChances are parallel arrays, and each slot is rolled on its
				// own. A chance of 30 drops on rolls 0 to 29 out of 0 to 99.
				for (int j = 0; j < enemy.dropItems.length; ++j) {
					final int roll = Math.abs(this.random.nextInt()) % 100;
					if (roll < enemy.dropChances[j]) {
						// Each drop goes both into the game inventory and into rewards. rewards
						// only feeds page 1 of the result.
						this.game.inventory.add(GameScreen.enemyGroups[enemy.dropItems[j]]);
						this.rewards.add(GameScreen.enemyGroups[enemy.dropItems[j]]);
					}
				}
			}
			for (int i = 0; i < this.frontCount; ++i) {
				final Fighter member = (Fighter) this.battlers.elementAt(i);
				member.stats.addExp(exp);
				// The first party member's name goes through displayName, and the others use their
				// raw name.
				if (i == 0) {
					this.logText[0].append(this.displayName(member) + "\u5f97\u5230" + exp + "\u7ecf\u9a8c");
				} else {
					this.logText[0].append(member.name + "\u5f97\u5230" + exp + "\u7ecf\u9a8c");
				}
				if (member.stats.leveledUp) {
					// The leading '|' puts the level-up note on its own line in layoutMessage.
					this.logText[0].append("|(\u5347\u5230" + member.stats.level + "\u7ea7)");
				}
				this.logText[0].append("|");
			}
			// rewards groups duplicate drops, so each distinct item appears once with its count.
			for (int i = 0; i < this.rewards.groupItems.size(); ++i) {
				final InventoryEntry entry = (InventoryEntry) this.rewards.groupItems.elementAt(i);
				this.logText[1].append(entry.item.name + " X " + entry.count + "|");
			}
			this.logText[1].append("\u91d1\u94b1\uff1a" + gold);
			Hero.gold += gold;
			this.messagePhase = 0;
			// Page 0 is shown first. The first confirm in state 10 switches to page 1.
			this.layoutMessage(this.logText[0].toString(), GameScreen.screenWidth - 50);
			return;
		}
		System.out.println("gameover");
	}

	/**
	 * Sets messageActive, calls GameScreen.clearKeys, and lays the text out at screen width minus
	 * 50 whatever width is passed.
	 */
	private void showMessage(final String text, final int width, final boolean modal) {
		this.messageActive = true;
		GameScreen.clearKeys();
		this.layoutMessage(text, GameScreen.screenWidth - 50);
	}

	// Splits the text into lines, remembering colour codes per drawn character.
	private void layoutMessage(final String text, final int maxWidth) {
		this.messageLines = null;
		this.messageLines = new Vector();
		this.messageLines.removeAllElements();
		// First pass: strips every ColorTable code. '|' stays in the stripped text so the wrap
		// loop can break on it.
		final StringBuffer plain = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			if (ColorTable.indexOf(text.charAt(i)) == -1) {
				plain.append(text.charAt(i));
			}
		}
		final String stripped = plain.toString();
		this.messageColors = new char[stripped.length()];
		int pos = 0;
		// Second pass: a colour code is stored at the position of the next visible character. pos
		// skips both codes and '|', so messageColors lines up with the characters the draw methods
		// print.
		for (int i = 0; i < text.length(); ++i) {
			if (ColorTable.indexOf(text.charAt(i)) != -1) {
				this.messageColors[pos] = text.charAt(i);
			} else if (text.charAt(i) != '|') {
				++pos;
			}
		}
		// The width test runs before appending, so a line can end up one character wider than
		// maxWidth - 20. A '|' closes the current line and is dropped.
		final StringBuffer line = new StringBuffer();
		for (int i = 0; i < stripped.length(); ++i) {
			if (GameScreen.font.stringWidth(line.toString()) <= maxWidth - 20 && stripped.charAt(i) != '|') {
				line.append(stripped.charAt(i));
			} else {
				this.messageLines.addElement(line.toString());
				line.delete(0, line.length());
				if (stripped.charAt(i) != '|') {
					line.append(stripped.charAt(i));
				}
			}
		}
		this.messageLines.addElement(line.toString());
		// Text ending in '|', as page 0 of the result does, would otherwise leave an empty last
		// line.
		if (((String) this.messageLines.lastElement()).length() == 0) {
			this.messageLines.removeElement(this.messageLines.lastElement());
		}
		this.charIndex = 0;
		String longest;
		// The box is sized by character count, not pixel width. A longest line of 10 characters
		// with a charWidth of 12 gives a boxWidth of 140. The box is then centred on the screen.
		if (this.messageLines.size() == 1) {
			longest = (String) this.messageLines.elementAt(0);
		} else {
			this.boxWidth = maxWidth;
			longest = "";
			for (int i = 0; i < this.messageLines.size(); ++i) {
				final String candidate = (String) this.messageLines.elementAt(i);
				if (candidate.length() > longest.length()) {
					longest = candidate;
				}
			}
		}
		this.boxWidth = longest.length() * GameScreen.charWidth + 20;
		this.boxHeight = this.messageLines.size() * GameScreen.lineHeight + 10;
		this.boxX = GameScreen.screenWidth / 2 - this.boxWidth / 2;
		this.boxY = GameScreen.screenHeight / 2 - this.boxHeight / 2;
	}

	/**
	 * Each line is centred by its font width. charIndex advances once per drawn character, so a
	 * colour stays in force until the next coded position.
	 */
	private void drawResultMessage(final Graphics graphics) {
		GameScreen.drawPanel(graphics, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		graphics.setColor(16777215);
		this.charIndex = 0;
		for (int i = 0; i < this.messageLines.size(); ++i) {
			final String line = (String) this.messageLines.elementAt(i);
			int x = this.boxX + (this.boxWidth - GameScreen.font.stringWidth(line)) / 2;
			for (int j = 0; j < line.length(); ++j) {
				final char ch = line.charAt(j);
				if (ColorTable.indexOf(this.messageColors[this.charIndex]) != -1) {
					graphics.setColor(ColorTable.colors[ColorTable.indexOf(this.messageColors[this.charIndex])]);
				}
				// Rows are spaced by the font height, starting 6 px below the box top.
				graphics.drawChar(ch, x, this.boxY + 6 + i * GameScreen.font.getHeight(), 0);
				x += graphics.getFont().charWidth(ch);
				++this.charIndex;
			}
		}
	}

	/**
	 * Draws the same way as drawResultMessage. paint calls it last, so the popup covers everything
	 * else.
	 */
	private void drawPopupMessage(final Graphics graphics) {
		GameScreen.drawPanel(graphics, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		graphics.setColor(16777215);
		this.charIndex = 0;
		for (int i = 0; i < this.messageLines.size(); ++i) {
			final String line = (String) this.messageLines.elementAt(i);
			int x = this.boxX + (this.boxWidth - GameScreen.font.stringWidth(line)) / 2;
			for (int j = 0; j < line.length(); ++j) {
				final char ch = line.charAt(j);
				if (ColorTable.indexOf(this.messageColors[this.charIndex]) != -1) {
					graphics.setColor(ColorTable.colors[ColorTable.indexOf(this.messageColors[this.charIndex])]);
				}
				graphics.drawChar(ch, x, this.boxY + 6 + i * GameScreen.font.getHeight(), 0);
				x += graphics.getFont().charWidth(ch);
				++this.charIndex;
			}
		}
	}

	/**
	 * Kind 0 lists inventory entries below item kind 9, and kind 1 lists only item kind 9 entries.
	 */
	private Vector filterItems(final int kind) {
		final Vector result = new Vector();
		for (int i = 0; i < this.game.inventory.groupItems.size(); ++i) {
			final InventoryEntry entry = (InventoryEntry) this.game.inventory.groupItems.elementAt(i);
			if (kind == 0) {
				if (entry.item.kind < 9) {
					result.addElement(entry);
				}
			} else if (kind == 1 && entry.item.kind == 9) {
				result.addElement(entry);
			}
		}
		return result;
	}

	/**
	 * Navigation, selection and scrolling run only on a non-empty list. Back works in every case
	 * and returns to the command menu.
	 */
	private void handleItemMenu() {
		if (this.itemList.size() > 0) {
			if (GameScreen.isKeyDown(2048)) {
				if (this.selectedIndex > 0) {
					--this.selectedIndex;
				}
				this.currentEntry = (InventoryEntry) this.itemList.elementAt(this.selectedIndex);
				this.wrapDescription(this.currentEntry.item.description, this.descriptionRect[2]);
				if (this.selectedIndex <= this.itemList.size() - 1 - 2 && this.scrollOffset > 0) {
					--this.scrollOffset;
				}
			}
			if (GameScreen.isKeyDown(4096)) {
				if (this.selectedIndex < this.itemList.size() - 1) {
					++this.selectedIndex;
				}
				this.currentEntry = (InventoryEntry) this.itemList.elementAt(this.selectedIndex);
				this.wrapDescription(this.currentEntry.item.description, this.descriptionRect[2]);
				if (this.selectedIndex >= 2 && this.scrollOffset < this.itemList.size() - 3) {
					++this.scrollOffset;
				}
			}
			if (GameScreen.isKeyDown(32768) && this.currentEntry != null) {
				// This item fires the first skill of ItemEntry.filterSkills(0, 2) at every living
				// opponent, then goes to target confirmation like an area skill.
				if (this.currentEntry.item.name.equals("\u60ca\u96f7\u7b26")) {
					this.currentSkill = (ItemEntry) ItemEntry.filterSkills(0, 2).elementAt(0);
					this.currentBattler.skill = this.currentSkill;
					this.targetSide = 0;
					this.currentBattler.targetMode = 3;
					this.currentBattler.actionMode = 1;
					for (int i = 0; i < this.backCount; ++i) {
						final Fighter enemy = (Fighter) this.battlers.elementAt(this.frontCount + i);
						if (!enemy.dead) {
							this.currentBattler.addTarget(enemy);
						}
					}
					// Only moves the cursor onto the first living opponent. The targets were
					// already added above.
					this.cursorIndex = -1;
					do {
						++this.cursorIndex;
						if (this.cursorIndex == this.backCount) {
							this.cursorIndex = 0;
						}
						this.targetBattler = (Fighter) this.battlers.elementAt(this.frontCount + this.cursorIndex);
					} while (this.targetBattler.dead);
					this.state = 2;
				} else {
					// Items used on the party: a single target by default, with the exception
					// below.
					this.currentBattler.targetMode = 1;
					if (this.currentEntry.item.name.equals("\u8fd4\u9b42\u4e39")) {
						// targetMode becomes the party size, and every member is added, dead or
						// alive. Whatever the party size, confirm takes the item path, which adds
						// no member twice.
						this.currentBattler.targetMode = this.frontCount;
						for (int i = 0; i < this.frontCount; ++i) {
							final Fighter member = (Fighter) this.battlers.elementAt(i);
							this.currentBattler.addTarget(member);
						}
					}
					this.currentBattler.actionMode = 2;
					this.currentBattler.item = this.currentEntry.item;
					// The cursor starts on the lowest-index living party member.
					this.targetSide = 1;
					this.cursorIndex = -1;
					do {
						++this.cursorIndex;
						if (this.cursorIndex == this.frontCount) {
							this.cursorIndex = 0;
						}
						this.targetBattler = (Fighter) this.battlers.elementAt(this.cursorIndex);
					} while (this.targetBattler.dead);
					this.state = 2;
				}
				// The description is cleared once an item has been chosen, so it does not show
				// during target selection.
				this.descriptionLines.removeAllElements();
			}
		}
		if (GameScreen.isKeyDown(524288)) {
			this.descriptionLines.removeAllElements();
			this.state = 1;
		}
	}

	/**
	 * Runs each frame of state 4 for a party member's action. actionMode 0 is an attack, 1 a skill
	 * against either side, and 2 an item whose effects handleTargetSelection already applied. Once
	 * the actor is back at state 0 and effects is empty, it ends the turn and chooses the next
	 * actor.
	 */
	private void resolvePartyAction() {
		if (this.currentBattler.actionMode == 0) {
			if (this.currentBattler.isAnimationDone()) {
				if (this.targetBattler.missed) {
					final HitEffect missEffect = new HitEffect(1, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 1, "");
					this.effects.addElement(missEffect);
				} else {
					// Unlike the hit effect queued in resolveAttacks, this one is not restarted
					// before it is added.
					final HitEffect hitEffect = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, "M11");
					this.effects.addElement(hitEffect);
					int damage = this.targetBattler.pendingDamage;
					if (damage > 1) {
						damage += this.random.nextInt() % 2;
					}
					final HitEffect damageEffect = new HitEffect(1, -damage, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, "");
					this.effects.addElement(damageEffect);
					this.targetBattler.stats.hp -= damage;
					if (this.targetBattler.stats.hp < 0) {
						this.targetBattler.stats.hp = 0;
					}
					if (this.targetBattler.pendingDamage != 0) {
						// Here the attacker, not the target, gains 5 energy, capped at 100.
						this.currentBattler.stats.energy += 5;
						if (this.currentBattler.stats.energy > this.currentBattler.stats.maxEnergy) {
							this.currentBattler.stats.energy = this.currentBattler.stats.maxEnergy;
						}
					}
				}
				this.targetBattler.state = 3;
			}
		} else if (this.currentBattler.actionMode == 1) {
			if (this.targetSide == 0) {
				if (this.currentBattler.targetMode == 1) {
					if (this.currentBattler.isAnimationDone()) {
						// Two named skills start their first effect beside the caster, its x minus
						// its sprite width, instead of on the target.
						if (!this.currentSkill.name.equals("\u5deb\u86c7\u7d2b\u7634") && !this.currentSkill.name.equals("\u85e4\u8513\u675f\u884c")) {
							final HitEffect skillEffect = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, this.currentSkill.iconName);
							skillEffect.restart(0, 0);
							this.effects.addElement(skillEffect);
						} else {
							final HitEffect skillEffect = new HitEffect(0, 0, this.currentBattler.getPosX() - this.currentBattler.getSpriteWidth(), this.currentBattler.getPosY() + 1, 0, this.currentSkill.iconName);
							skillEffect.restart(0, 0);
							this.effects.addElement(skillEffect);
						}
					}
					if (this.currentSkill.kind == 0) {
						// This named skill is two-phase. When its first effect ends a phase, that
						// effect is replaced by a follow-up placed 10 px past the target's right
						// edge and restarted at phase 1. Damage lands whenever an effect's
						// renderer reports done.
						if (this.currentSkill.name.equals("\u5deb\u86c7\u7d2b\u7634")) {
							for (int i = 0; i < this.effects.size(); ++i) {
								final HitEffect effect = (HitEffect) this.effects.elementAt(i);
								if (effect.effectType == 0) {
									if (effect.renderer.isPhaseEnd()) {
										this.effects.removeElement(effect);
										final HitEffect followUp = new HitEffect(0, 0, this.targetBattler.getPosX() + this.targetBattler.getSpriteWidth() + 10, this.targetBattler.getPosY() + 1, 0, this.currentSkill.iconName);
										followUp.restart(1, 0);
										this.effects.addElement(followUp);
									}
									if (effect.renderer.isDone()) {
										++this.rowOffsetIndex;
										if (this.rowOffsetIndex > 2) {
											this.rowOffsetIndex = 0;
										}
										final int x = this.targetBattler.getPosX() + 15 * this.rowOffsets[this.rowOffsetIndex];
										int damage = this.targetBattler.pendingDamage;
										if (damage > 1) {
											damage += this.random.nextInt() % 2;
										}
										final HitEffect damageEffect = new HitEffect(1, -damage, x, this.targetBattler.getPosY() + 1, 0, "");
										this.effects.addElement(damageEffect);
										this.targetBattler.stats.hp -= damage;
										if (this.targetBattler.stats.hp < 0) {
											this.targetBattler.stats.hp = 0;
										}
									}
								}
							}
						} else {
							for (int i = 0; i < this.effects.size(); ++i) {
								final HitEffect effect = (HitEffect) this.effects.elementAt(i);
								if (effect.effectType == 0 && effect.renderer.isDone()) {
									++this.rowOffsetIndex;
									if (this.rowOffsetIndex > 2) {
										this.rowOffsetIndex = 0;
									}
									final int x = this.targetBattler.getPosX() + 15 * this.rowOffsets[this.rowOffsetIndex];
									int damage = this.targetBattler.pendingDamage;
									if (damage > 1) {
										damage += this.random.nextInt() % 2;
									}
									final HitEffect damageEffect = new HitEffect(1, -damage, x, this.targetBattler.getPosY() + 1, 0, "");
									this.effects.addElement(damageEffect);
									this.targetBattler.stats.hp -= damage;
									if (this.targetBattler.stats.hp < 0) {
										this.targetBattler.stats.hp = 0;
									}
								}
							}
						}
					} else if (this.currentSkill.kind == 1) {
						for (int i = 0; i < this.effects.size(); ++i) {
							final HitEffect effect = (HitEffect) this.effects.elementAt(i);
							if (effect.effectType == 0) {
								if (effect.renderer.isPhaseEnd()) {
									this.effects.removeElement(effect);
									final HitEffect followUp = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, this.currentSkill.iconName);
									followUp.restart(1, 0);
									this.effects.addElement(followUp);
								}
								if (effect.renderer.isDone()) {
									++this.rowOffsetIndex;
									if (this.rowOffsetIndex > 2) {
										this.rowOffsetIndex = 0;
									}
									final int x = this.targetBattler.getPosX() + 15 * this.rowOffsets[this.rowOffsetIndex];
									int damage = this.targetBattler.pendingDamage;
									if (damage > 1) {
										damage += this.random.nextInt() % 2;
									}
									final HitEffect damageEffect = new HitEffect(1, -damage, x, this.targetBattler.getPosY() + 1, 0, "");
									this.effects.addElement(damageEffect);
									this.targetBattler.stats.hp -= damage;
									if (this.targetBattler.stats.hp < 0) {
										this.targetBattler.stats.hp = 0;
									}
								}
							}
						}
					}
				} else {
					// Area skills against opponents: one named skill starts beside the caster, two
					// named skills show one centred layer-1 effect, and two others show one
					// layer-1 effect per target.
					if (this.currentBattler.isAnimationDone()) {
						if (this.currentSkill.name.equals("\u9e23\u866b\u523b\u5370")) {
							final HitEffect skillEffect = new HitEffect(0, 0, this.currentBattler.getPosX() - this.currentBattler.getSpriteWidth(), this.currentBattler.getPosY() + 1, 0, this.currentSkill.iconName);
							skillEffect.restart(0, 0);
							this.effects.addElement(skillEffect);
						} else if (!this.currentSkill.name.equals("\u9b54\u97f3\u704c\u8033") && !this.currentSkill.name.equals("\u523a\u76ee\u95ea\u8000")) {
							if (this.currentSkill.name.equals("\u627c\u6740\u86ca") || this.currentSkill.name.equals("\u5929\u6012")) {
								for (int i = 0; i < this.currentBattler.targets.size(); ++i) {
									final Fighter target = (Fighter) this.currentBattler.targets.elementAt(i);
									final HitEffect skillEffect = new HitEffect(0, 0, target.getPosX(), target.getPosY() + 1, 0, this.currentSkill.iconName);
									skillEffect.layer = 1;
									skillEffect.restart(0, 0);
									this.effects.addElement(skillEffect);
								}
							}
						} else {
							final HitEffect skillEffect = new HitEffect(0, 0, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, this.currentSkill.iconName);
							skillEffect.layer = 1;
							skillEffect.restart(0, 0);
							this.effects.addElement(skillEffect);
						}
					}
					// The skill that starts beside the caster splits into one layer-1 follow-up
					// per target when its first effect ends a phase. Damage then lands on every
					// target when the first effect is done.
					if (this.currentSkill.name.equals("\u9e23\u866b\u523b\u5370")) {
						HitEffect first;
						if (this.effects.size() > 0 && (first = (HitEffect) this.effects.elementAt(0)).effectType == 0) {
							if (first.renderer.isPhaseEnd()) {
								this.effects.removeElement(first);
								for (int i = 0; i < this.currentBattler.targets.size(); ++i) {
									final Fighter target = (Fighter) this.currentBattler.targets.elementAt(i);
									final HitEffect followUp = new HitEffect(0, 0, target.getPosX(), target.getPosY() + 1, 0, this.currentSkill.iconName);
									followUp.layer = 1;
									followUp.restart(1, 0);
									this.effects.addElement(followUp);
								}
							}
							if (first.renderer.isDone()) {
								++this.rowOffsetIndex;
								if (this.rowOffsetIndex > 2) {
									this.rowOffsetIndex = 0;
								}
								for (int i = 0; i < this.currentBattler.targets.size(); ++i) {
									final Fighter target = (Fighter) this.currentBattler.targets.elementAt(i);
									final int x = target.getPosX() + 15 * this.rowOffsets[this.rowOffsetIndex];
									int damage = target.pendingDamage;
									if (damage > 1) {
										damage += this.random.nextInt() % 2;
									}
									final HitEffect damageEffect = new HitEffect(1, -damage, x, target.getPosY() + 1, 0, "");
									this.effects.addElement(damageEffect);
									target.stats.hp -= damage;
									if (target.stats.hp < 0) {
										target.stats.hp = 0;
									}
								}
							}
						}
					} else {
						// Every other area skill deals damage to all targets once the first
						// effect's renderer is done.
						HitEffect first;
						if (this.effects.size() > 0 && ((first = (HitEffect) this.effects.elementAt(0)).effectType == 0 && first.renderer.isDone())) {
							++this.rowOffsetIndex;
							if (this.rowOffsetIndex > 2) {
								this.rowOffsetIndex = 0;
							}
							for (int i = 0; i < this.currentBattler.targets.size(); ++i) {
								final Fighter target = (Fighter) this.currentBattler.targets.elementAt(i);
								final int x = target.getPosX() + 15 * this.rowOffsets[this.rowOffsetIndex];
								int damage = target.pendingDamage;
								if (damage > 1) {
									damage += this.random.nextInt() % 2;
								}
								final HitEffect damageEffect = new HitEffect(1, -damage, x, target.getPosY() + 1, 0, "");
								this.effects.addElement(damageEffect);
								target.stats.hp -= damage;
								if (target.stats.hp < 0) {
									target.stats.hp = 0;
								}
							}
						}
					}
				}
			} else {
				if (this.currentBattler.isAnimationDone()) {
					if (this.currentBattler.targetMode == 1) {
						if (this.currentSkill.name.equals("\u8776\u821e\u6108\u75d5")) {
							final HitEffect skillEffect = new HitEffect(0, 0, this.currentBattler.getPosX() - this.currentBattler.getSpriteWidth(), this.currentBattler.getPosY() + 1, 0, this.currentSkill.iconName);
							skillEffect.restart(0, 0);
							this.effects.addElement(skillEffect);
						} else {
							final HitEffect skillEffect = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, this.currentSkill.iconName);
							skillEffect.restart(0, 0);
							this.effects.addElement(skillEffect);
						}
					} else {
						for (int i = 0; i < this.currentBattler.targets.size(); ++i) {
							final Fighter target = (Fighter) this.currentBattler.targets.elementAt(i);
							// This named skill places its per-target effect one sprite width to
							// the left of each target.
							if (this.currentSkill.name.equals("\u5927\u5730\u6069\u8d50")) {
								final HitEffect skillEffect = new HitEffect(0, 0, target.getPosX() - target.getSpriteWidth(), target.getPosY() + 1, 0, this.currentSkill.iconName);
								skillEffect.restart(0, 0);
								this.effects.addElement(skillEffect);
							} else {
								final HitEffect skillEffect = new HitEffect(0, 0, target.getPosX(), target.getPosY() + 1, 0, this.currentSkill.iconName);
								skillEffect.restart(0, 0);
								this.effects.addElement(skillEffect);
							}
						}
					}
				}
				HitEffect first;
				// Only kinds 0 and 2 change stats here. Support skills of any other kind show
				// their effects but restore nothing.
				if ((this.currentSkill.kind == 0 || this.currentSkill.kind == 2) && this.effects.size() > 0 && (first = (HitEffect) this.effects.elementAt(0)).effectType == 0) {
					if (this.currentSkill.name.equals("\u8776\u821e\u6108\u75d5")) {
						if (first.renderer.isPhaseEnd()) {
							this.effects.removeElement(first);
							final HitEffect followUp = new HitEffect(0, 0, this.targetBattler.getPosX(), this.targetBattler.getPosY() + 1, 0, this.currentSkill.iconName);
							followUp.restart(1, 0);
							this.effects.addElement(followUp);
						}
						if (first.renderer.isDone()) {
							++this.rowOffsetIndex;
							if (this.rowOffsetIndex > 2) {
								this.rowOffsetIndex = 0;
							}
							for (int i = 0; i < this.currentBattler.targets.size(); ++i) {
								final Fighter target = (Fighter) this.currentBattler.targets.elementAt(i);
								final int x = target.getPosX() + 15 * this.rowOffsets[this.rowOffsetIndex];
								final HitEffect healEffect = new HitEffect(1, target.hpGain, x, target.getPosY() + 1, 0, "");
								this.effects.addElement(healEffect);
								// Healing reads each target's own hpGain field and is capped at base
								// plus bonus HP.
								target.stats.hp += target.hpGain;
								if (target.stats.hp > target.stats.baseHp + target.stats.bonusHp()) {
									target.stats.hp = target.stats.baseHp + target.stats.bonusHp();
								}
							}
						}
					} else if (first.renderer.isDone()) {
						++this.rowOffsetIndex;
						if (this.rowOffsetIndex > 2) {
							this.rowOffsetIndex = 0;
						}
						for (int i = 0; i < this.currentBattler.targets.size(); ++i) {
							final Fighter target = (Fighter) this.currentBattler.targets.elementAt(i);
							final int x = target.getPosX() + 15 * this.rowOffsets[this.rowOffsetIndex];
							final HitEffect healEffect = new HitEffect(1, target.hpGain, x, target.getPosY() + 1, 0, "");
							this.effects.addElement(healEffect);
							target.stats.hp += target.hpGain;
							if (target.stats.hp > target.stats.baseHp + target.stats.bonusHp()) {
								target.stats.hp = target.stats.baseHp + target.stats.bonusHp();
							}
							// This branch also restores magic from the target's mpGain,
							// capped at base plus bonus magic.
							target.stats.magic += target.mpGain;
							if (target.stats.magic > target.stats.baseMagic + target.stats.bonusMagic()) {
								target.stats.magic = target.stats.baseMagic + target.stats.bonusMagic();
							}
						}
					}
				}
			}
		}
		// Opponent deaths are settled once the actor's state returns to 0. Unlike party deaths,
		// their state is left unchanged.
		if (this.currentBattler.state == 0) {
			for (int i = 0; i < this.backCount; ++i) {
				final Fighter enemy = (Fighter) this.battlers.elementAt(this.frontCount + i);
				if (enemy.stats.hp <= 0 && !enemy.dead) {
					enemy.dead = true;
				}
			}
		}
		// The turn ends only when the actor is back at state 0 and every effect has been removed.
		if (this.currentBattler.state == 0 && this.effects.size() == 0) {
			this.currentBattler.acted = true;
			this.currentBattler.reset();
			if (this.checkBattleOver()) {
				if (this.battleResult == 0) {
					this.finishBattle();
					this.state = 10;
					return;
				}
				// A loss sets battleEnded only outside auto mode, and refills the party in auto
				// mode. Both paths then call endBattle.
				if (!this.autoMode) {
					this.battleEnded = true;
				} else {
					this.restoreParty();
				}
				this.game.endBattle();
				return;
			}
			// Once the whole party has acted, buffs tick down once and the lowest-index opponent
			// still to act starts. Otherwise the next party member still to act takes over.
			if (this.allAlliesActed()) {
				this.tickPartyBuffs();
				this.state = 5;
				this.cursorIndex = -1;
				do {
					++this.cursorIndex;
					if (this.cursorIndex == this.backCount) {
						this.cursorIndex = 0;
					}
					this.currentBattler = (Fighter) this.battlers.elementAt(this.frontCount + this.cursorIndex);
				} while (this.currentBattler.acted || this.currentBattler.dead);
				return;
			}
			this.state = 0;
			do {
				++this.turnIndex;
				if (this.turnIndex == this.frontCount) {
					this.turnIndex = 0;
				}
				this.currentBattler = (Fighter) this.battlers.elementAt(this.turnIndex);
			} while (this.currentBattler.acted || this.currentBattler.dead);
		}
	}

	// Counts down the party's attack-down and defense-up turns.
	private void tickPartyBuffs() {
		for (int i = 0; i < this.frontCount; ++i) {
			final Fighter member = (Fighter) this.battlers.elementAt(i);
			// A member with 1 turn left loses the buff on this tick. Only reaching 0 or below
			// clears a flag.
			if (member.boosted) {
				--member.boostTurns;
				if (member.boostTurns <= 0) {
					member.boosted = false;
				}
			}
			if (member.defended) {
				--member.defendTurns;
				if (member.defendTurns <= 0) {
					member.defended = false;
				}
			}
		}
	}

	/**
	 * Back returns to the menu and clears targets, skill and item. The key checks below still run
	 * in the same frame, against the cleared fields.
	 */
	private void handleTargetSelection() {
		if (GameScreen.isKeyDown(524288)) {
			this.state = 1;
			this.currentBattler.targets.removeAllElements();
			this.currentBattler.skill = null;
			this.currentBattler.item = null;
			this.targetBattler = null;
			this.currentSkill = null;
		}
		if (this.targetSide == 0) {
			// A single opponent target: 2048 and 4096 cycle through living opponents with
			// wrap-around.
			if (this.currentBattler.targetMode == 1) {
				if (GameScreen.isKeyDown(2048)) {
					do {
						--this.cursorIndex;
						if (this.cursorIndex < 0) {
							this.cursorIndex = this.backCount - 1;
						}
						this.targetBattler = (Fighter) this.battlers.elementAt(this.frontCount + this.cursorIndex);
					} while (this.targetBattler.dead);
				}
				if (GameScreen.isKeyDown(4096)) {
					do {
						++this.cursorIndex;
						if (this.cursorIndex == this.backCount) {
							this.cursorIndex = 0;
						}
						this.targetBattler = (Fighter) this.battlers.elementAt(this.frontCount + this.cursorIndex);
					} while (this.targetBattler.dead);
				}
				if (GameScreen.isKeyDown(32768)) {
					// Category 2 skills spend the whole energy gauge as soon as the target is
					// confirmed.
					if (this.currentBattler.skill != null && this.currentBattler.skill.kind == 2) {
						this.currentBattler.stats.energy = 0;
					}
					// Skills also queue a cast effect. Plain attacks do not, and state 3 waits on
					// the animation for them instead.
					if (this.currentBattler.actionMode == 1) {
						this.currentBattler.addTarget(this.targetBattler);
						this.currentBattler.performAction();
						this.state = 3;
						// Skills queue this effect and move to state 3, which waits for effects to
						// empty. Plain attacks enter state 3 without it and wait on their
						// animation instead.
						final HitEffect castEffect = new HitEffect(2, 1, this.currentBattler.getPosX(), this.currentBattler.getPosY() - 20, 0, "");
						this.effects.addElement(castEffect);
						return;
					}
					if (this.currentBattler.actionMode == 0) {
						this.currentBattler.addTarget(this.targetBattler);
						this.currentBattler.performAction();
						this.state = 3;
						return;
					}
				}
			} else if (GameScreen.isKeyDown(32768)) {
				if (this.currentBattler.skill != null) {
					if (this.currentBattler.skill.kind == 2) {
						this.currentBattler.stats.energy = 0;
					}
					if (this.currentBattler.skill.kind == 3) {
						this.game.inventory.remove(this.currentEntry.item);
					}
				}
				this.currentBattler.performAction();
				this.state = 3;
				final HitEffect castEffect = new HitEffect(2, 1, this.currentBattler.getPosX(), this.currentBattler.getPosY() - 20, 0, "");
				this.effects.addElement(castEffect);
				return;
			}
		} else if (this.currentBattler.targetMode == 1 || this.currentBattler.actionMode == 2) {
			if (GameScreen.isKeyDown(2048)) {
				// One named item and one named skill let the cursor stop on dead members as well.
				// Each of these branches returns, ending input handling for this frame.
				if (this.currentBattler.item != null && this.currentBattler.item.name.equals("\u8fd4\u9b42\u9999")) {
					--this.cursorIndex;
					if (this.cursorIndex < 0) {
						this.cursorIndex = this.frontCount - 1;
					}
					this.targetBattler = (Fighter) this.battlers.elementAt(this.cursorIndex);
					return;
				}
				if (this.currentBattler.skill != null && this.currentBattler.skill.name.equals("\u5f03\u9b42\u86ca")) {
					--this.cursorIndex;
					if (this.cursorIndex < 0) {
						this.cursorIndex = this.frontCount - 1;
					}
					this.targetBattler = (Fighter) this.battlers.elementAt(this.cursorIndex);
					return;
				}
				do {
					--this.cursorIndex;
					if (this.cursorIndex < 0) {
						this.cursorIndex = this.frontCount - 1;
					}
					this.targetBattler = (Fighter) this.battlers.elementAt(this.cursorIndex);
				} while (this.targetBattler.dead);
			}
			if (GameScreen.isKeyDown(4096)) {
				if (this.currentBattler.item != null && this.currentBattler.item.name.equals("\u8fd4\u9b42\u9999")) {
					++this.cursorIndex;
					if (this.cursorIndex == this.frontCount) {
						this.cursorIndex = 0;
					}
					this.targetBattler = (Fighter) this.battlers.elementAt(this.cursorIndex);
					return;
				}
				if (this.currentBattler.skill != null && this.currentBattler.skill.name.equals("\u5f03\u9b42\u86ca")) {
					++this.cursorIndex;
					if (this.cursorIndex == this.frontCount) {
						this.cursorIndex = 0;
					}
					this.targetBattler = (Fighter) this.battlers.elementAt(this.cursorIndex);
					return;
				}
				do {
					++this.cursorIndex;
					if (this.cursorIndex == this.frontCount) {
						this.cursorIndex = 0;
					}
					this.targetBattler = (Fighter) this.battlers.elementAt(this.cursorIndex);
				} while (this.targetBattler.dead);
			}
			if (GameScreen.isKeyDown(32768)) {
				// This skill can only be confirmed on a dead member. Otherwise a popup is shown
				// and selection stays in state 2.
				if (this.currentBattler.skill != null && this.currentBattler.skill.name.equals("\u5f03\u9b42\u86ca")) {
					if (!this.targetBattler.dead) {
						this.showMessage("\u53ea\u80fd\u5bf9\u6b7b\u4ea1\u961f\u53cb\u4f7f\u7528", 0, true);
						return;
					}
					if (this.currentBattler.skill.kind == 2) {
						this.currentBattler.stats.energy = 0;
					}
				}
				if (this.currentBattler.item != null && this.currentBattler.item.name.equals("\u8fd4\u9b42\u9999") && !this.targetBattler.dead) {
					this.showMessage("\u53ea\u80fd\u5bf9\u6b7b\u4ea1\u961f\u53cb\u4f7f\u7528", 0, true);
					return;
				}
				if (this.currentBattler.actionMode == 1) {
					this.currentBattler.addTarget(this.targetBattler);
					this.currentBattler.performAction();
					this.state = 3;
					final HitEffect castEffect = new HitEffect(2, 1, this.currentBattler.getPosX(), this.currentBattler.getPosY() - 20, 0, "");
					this.effects.addElement(castEffect);
					return;
				}
				// Items take effect at once, after performAction, from each target's hpGain,
				// mpGain and energyGain. Each gain is capped, and each nonzero gain queues a
				// number. State 4 then waits for those numbers to expire.
				if (this.currentBattler.actionMode == 2) {
					// The contains check stops the revive-all item, which already added every
					// member, from adding the cursor target a second time.
					if (!this.currentBattler.targets.contains(this.targetBattler)) {
						this.currentBattler.addTarget(this.targetBattler);
					}
					this.currentBattler.performAction();
					for (int i = 0; i < this.currentBattler.targets.size(); ++i) {
						final Fighter target = (Fighter) this.currentBattler.targets.elementAt(i);
						if (target.hpGain != 0) {
							if (this.currentBattler.item.name.equals("\u8fd4\u9b42\u9999")) {
								// Revival restores a percentage of baseHp taken from the target's
								// hpGain field: baseHp 200 with hpGain 50 gives 100 HP, capped at base
								// plus bonus.
								final int amount = target.stats.baseHp * target.hpGain / 100;
								target.stats.hp += amount;
								target.dead = false;
								if (target.stats.hp > target.stats.baseHp + target.stats.bonusHp()) {
									target.stats.hp = target.stats.baseHp + target.stats.bonusHp();
								}
								final HitEffect healEffect = new HitEffect(1, amount, target.getPosX(), target.getPosY() + 1, 0, "");
								this.effects.addElement(healEffect);
							} else {
								target.stats.hp += target.hpGain;
								if (target.stats.hp > target.stats.baseHp + target.stats.bonusHp()) {
									target.stats.hp = target.stats.baseHp + target.stats.bonusHp();
								}
								final HitEffect healEffect = new HitEffect(1, target.hpGain, target.getPosX(), target.getPosY() + 1, 0, "");
								this.effects.addElement(healEffect);
							}
						}
						if (target.mpGain != 0) {
							target.stats.magic += target.mpGain;
							if (target.stats.magic > target.stats.baseMagic + target.stats.bonusMagic()) {
								target.stats.magic = target.stats.baseMagic + target.stats.bonusMagic();
							}
							final HitEffect magicEffect = new HitEffect(1, target.mpGain, target.getPosX(), target.getPosY() + 1, 0, "");
							this.effects.addElement(magicEffect);
						}
						if (target.energyGain != 0) {
							target.stats.energy += target.energyGain;
							if (target.stats.energy > target.stats.maxEnergy) {
								target.stats.energy = target.stats.maxEnergy;
							}
							final HitEffect mpEffect = new HitEffect(1, target.energyGain, target.getPosX(), target.getPosY() + 1, 0, "");
							this.effects.addElement(mpEffect);
						}
					}
					// currentEntry.item is removed from the inventory only after all targets have
					// been processed.
					this.game.inventory.remove(this.currentEntry.item);
					this.state = 4;
					return;
				}
			}
		} else if (GameScreen.isKeyDown(32768)) {
			if (this.currentBattler.skill != null && this.currentBattler.skill.kind == 2) {
				this.currentBattler.stats.energy = 0;
			}
			if (this.currentBattler.actionMode == 1) {
				this.currentBattler.performAction();
				this.state = 3;
				final HitEffect castEffect = new HitEffect(2, 1, this.currentBattler.getPosX(), this.currentBattler.getPosY() - 20, 0, "");
				this.effects.addElement(castEffect);
			}
		}
	}

	/**
	 * Only wraps the description into descriptionLines, and paint draws them. The width test runs
	 * before appending. A '|' forces a break, and a trailing empty line is kept.
	 */
	private void wrapDescription(final String text, final int width) {
		this.descriptionLines.removeAllElements();
		final StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			if (GameScreen.font.stringWidth(line.toString()) <= width - 25 && text.charAt(i) != '|') {
				line.append(text.charAt(i));
			} else {
				this.descriptionLines.addElement(line.toString());
				line.delete(0, line.length());
				if (text.charAt(i) != '|') {
					line.append(text.charAt(i));
				}
			}
		}
		this.descriptionLines.addElement(line.toString());
	}

	/**
	 * Opponents are checked first, so if both sides are wiped out at once the result is a win,
	 * battleResult 0. battleResult is left unchanged when neither side is wiped out and false is
	 * returned.
	 */
	private boolean checkBattleOver() {
		boolean enemiesDead = true;
		boolean partyDead = true;
		for (int i = 0; i < this.backCount; ++i) {
			final Fighter enemy = (Fighter) this.battlers.elementAt(this.frontCount + i);
			if (!enemy.dead) {
				enemiesDead = false;
			}
		}
		if (enemiesDead) {
			this.battleResult = 0;
			return enemiesDead;
		}
		for (int i = 0; i < this.frontCount; ++i) {
			final Fighter member = (Fighter) this.battlers.elementAt(i);
			if (!member.dead) {
				partyDead = false;
			}
		}
		if (partyDead) {
			this.battleResult = 1;
		}
		return partyDead;
	}

	// Keeps sprites ordered by layer, then by y.
	private static int insertSorted(final Vector vector, final Sprite sprite) {
		int i;
		Sprite other;
		// With equal layers, sprites compare by y, and the new sprite goes before any with the same
		// layer and y. Inserting layer 0, y 70 into [(0, 50), (0, 90), (1, 10)] lands at index 1.
		// The insertion index is returned.
		for (i = 0; i < vector.size() && ((other = (Sprite) vector.elementAt(i)).layer == sprite.layer ? other.posY < sprite.posY : other.layer <= sprite.layer); ++i) {
		}
		vector.insertElementAt(sprite, i);
		return i;
	}

	/**
	 * Dead members count as done, so the result is true for an empty party or one where every
	 * member is dead.
	 */
	private boolean allAlliesActed() {
		for (int i = 0; i < this.frontCount; ++i) {
			final Fighter member = (Fighter) this.battlers.elementAt(i);
			if (!member.dead && !member.acted) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws one frame. Background and draw list come first, then the panels for the state, then
	 * any popup. The shake is advanced here, so its length counts paint calls rather than updates.
	 */
	public final void paint(final Graphics graphics) {
		if (this.shaking) {
			++this.shakeTick;
			if (this.shakeMode == 0) {
				if (this.shakeTick % 2 == 0) {
					// Math.abs(nextInt() % 2) is 0 or 1, so the offset is 1 or 2 px, with its sign
					// flipping on alternate paints.
					BattleScreen.shakeY = -(1 + Math.abs(this.random.nextInt() % 2));
				} else {
					BattleScreen.shakeY = 1 + Math.abs(this.random.nextInt() % 2);
				}
			} else if (this.shakeTick % 2 == 0) {
				BattleScreen.shakeX = -(1 + Math.abs(this.random.nextInt() % 2));
			} else {
				BattleScreen.shakeX = 1 + Math.abs(this.random.nextInt() % 2);
			}
			--this.shakeFrames;
			if (this.shakeFrames == 0) {
				BattleScreen.shakeX = 0;
				BattleScreen.shakeY = 0;
				this.shakeTick = 0;
				this.shaking = false;
			}
		}
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (this.state != 4 && this.state != 9) {
			graphics.setColor(0);
		} else {
			graphics.setColor(16777215);
		}
		// Only the background is drawn at the shake offsets here.
		graphics.drawImage(this.battleBackground, BattleScreen.shakeX, BattleScreen.shakeY, 0);
		for (int i = 0; i < this.sprites.size(); ++i) {
			((Sprite) this.sprites.elementAt(i)).paint(graphics);
		}
		switch (this.state) {
			case 0: {
				this.drawStatus(graphics, 0, 0, 0);
				// Pointer 0 is centred above the current member, 45 px plus the pointer's height
				// above posY.
				graphics.drawImage(this.pointerImages[0], this.currentBattler.getPosX() - this.pointerImages[0].getWidth() / 2, this.currentBattler.getPosY() - 45 - this.pointerImages[0].getHeight(), 0);
				break;
			}
			case 1: {
				this.drawStatus(graphics, 0, 0, 0);
				graphics.drawImage(this.menuPanelImage, this.menuOrigin[0], this.menuOrigin[1], 0);
				for (int i = 0; i < this.menuPositions.length; ++i) {
					// Entry 3 draws the cursor image when selected plus the arrow image, with no
					// label. The other entries draw the highlight when selected plus their label.
					if (i == 3) {
						if (this.menuIndex == i) {
							graphics.drawImage(this.cursorImage, this.menuPositions[i][0], this.menuPositions[i][1], 0);
						}
						graphics.drawImage(this.arrowImage, this.menuPositions[i][0] + 8, this.menuPositions[i][1] + 10, 0);
					} else {
						if (this.menuIndex == i) {
							graphics.drawImage(this.highlightImage, this.menuPositions[i][0] - 2, this.menuPositions[i][1], 0);
						}
						GameScreen.textRenderer.drawSmall(graphics, this.menuLabels[i], this.menuPositions[i][0] + 3, this.menuPositions[i][1] + 2, 0);
					}
				}
				break;
			}
			case 2: {
				// View 1 shows the target in the status panel. Opponent targets get pointer 1, 25
				// px right and 25 px up from their position, and own-side targets get pointer 0
				// centred above them.
				this.drawStatus(graphics, 0, 0, 1);
				if (this.targetSide == 0) {
					if (this.currentBattler.targetMode == 1) {
						graphics.drawImage(this.pointerImages[1], this.targetBattler.getPosX() + 25, this.targetBattler.getPosY() - 25, 0);
						break;
					}
					for (int i = 0; i < this.currentBattler.targets.size(); ++i) {
						final Fighter target = (Fighter) this.currentBattler.targets.elementAt(i);
						graphics.drawImage(this.pointerImages[1], target.getPosX() + 25, target.getPosY() - 25, 0);
					}
					break;
				}
				if (this.currentBattler.targetMode == 1) {
					graphics.drawImage(this.pointerImages[0], this.targetBattler.getPosX() - this.pointerImages[0].getWidth() / 2, this.targetBattler.getPosY() - 45 - this.pointerImages[0].getHeight(), 0);
					break;
				}
				for (int i = 0; i < this.currentBattler.targets.size(); ++i) {
					final Fighter target = (Fighter) this.currentBattler.targets.elementAt(i);
					graphics.drawImage(this.pointerImages[0], target.getPosX() - this.pointerImages[0].getWidth() / 2, target.getPosY() - 45 - this.pointerImages[0].getHeight(), 0);
				}
				break;
			}
			case 3:
			case 4:
			case 8:
			case 9: {
				// During skills the screen is filled black and the draw list painted again on top,
				// which hides the background while the skill plays.
				if (this.currentBattler.actionMode == 1) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					for (int i = 0; i < this.sprites.size(); ++i) {
						((Sprite) this.sprites.elementAt(i)).paint(graphics);
					}
					this.drawStatus(graphics, 0, 0, 1);
					break;
				}
				this.drawStatus(graphics, 0, 0, 1);
				break;
			}
			case 5:
			case 6: {
				this.drawStatus(graphics, 0, 0, 0);
				break;
			}
			case 7: {
				this.drawStatus(graphics, 0, 0, 1);
				break;
			}
			case 10: {
				this.drawResultMessage(graphics);
				this.drawStatus(graphics, 0, 0, 0);
				break;
			}
			case 11:
			case 14: {
				// Each row is built from a 12 px left cap, 12 px middle tiles and a right cap
				// taken from the same 12 px source with argument 2. Here segments is (108 - 24) /
				// 12 = 7, so a row spans 12 + 84 + 12 = 108 px, the same as rowSize[0].
				drawPanel(graphics, this.listRect);
				for (int i = 0; i < this.rowPositions.length; ++i) {
					Image image;
					// The selected row uses barImages[1], and rows are matched against
					// selectedIndex after adding scrollOffset.
					if (this.selectedIndex == i + this.scrollOffset) {
						image = this.game.barImages[1];
					} else {
						image = this.game.barImages[0];
					}
					final int segments = (this.rowSize[0] - 24) / 12;
					for (int j = 0; j < segments; ++j) {
						GameScreen.drawImageClipped(graphics, image, 12, 0, 12, image.getHeight(), this.rowPositions[i][0] + 12 + j * 12, this.rowPositions[i][1], 0);
					}
					GameScreen.drawImageClipped(graphics, image, 0, 0, 12, image.getHeight(), this.rowPositions[i][0], this.rowPositions[i][1], 0);
					GameScreen.drawRegionClipped(graphics, image, 0, 0, 12, image.getHeight(), 2, this.rowPositions[i][0] + this.rowSize[0] - 12, this.rowPositions[i][1], 0);
					ItemEntry skill;
					// Only learned entries are drawn, so any other row shows just its frame.
					// Icons are 22×22 cells in skills_ico.png, picked by iconIndex.
					if (this.scrollOffset + i < this.itemList.size() && (skill = (ItemEntry) this.itemList.elementAt(this.scrollOffset + i)).learned) {
						GameScreen.drawImageClipped(graphics, this.skillIcons, 22 * skill.iconIndex, 0, 22, 22, this.rowPositions[i][0] + 6, this.rowPositions[i][1] + 1, 0);
						graphics.setColor(16777215);
						graphics.drawString(skill.name, this.rowPositions[i][0] + 6 + 26, this.rowPositions[i][1] + (this.rowSize[1] - GameScreen.lineHeight) / 2 + 2, 0);
					}
				}
				// The scroll bar is given a total of at least 3 entries, so short lists show a
				// full bar.
				GameScreen.drawScrollBar(graphics, this.scrollRect[0], this.scrollRect[1], this.scrollRect[2], this.scrollRect[3], this.itemList.size() > 3 ? this.itemList.size() : 3, this.visibleRowsCount, this.scrollOffset);
				GameScreen.drawFramedPanel(graphics, 0, 0, this.descriptionRect);
				for (int i = 0; i < this.descriptionLines.size(); ++i) {
					final String line = (String) this.descriptionLines.elementAt(i);
					graphics.setColor(16777215);
					graphics.drawString(line, this.descriptionRect[0] + 4, this.descriptionRect[1] + 3 + i * GameScreen.lineHeight, 0);
				}
				this.drawStatus(graphics, 0, 0, 0);
				break;
			}
			case 12:
			case 15: {
				drawPanel(graphics, this.listRect);
				// An empty list still draws the three row frames and the scroll bar, and a fixed
				// text replaces the description.
				if (this.itemList.size() > 0) {
					for (int i = 0; i < this.rowPositions.length; ++i) {
						Image image;
						if (this.selectedIndex == i + this.scrollOffset) {
							image = this.game.barImages[1];
						} else {
							image = this.game.barImages[0];
						}
						final int segments = (this.rowSize[0] - 24) / 12;
						for (int j = 0; j < segments; ++j) {
							GameScreen.drawImageClipped(graphics, image, 12, 0, 12, image.getHeight(), this.rowPositions[i][0] + 12 + j * 12, this.rowPositions[i][1], 0);
						}
						GameScreen.drawImageClipped(graphics, image, 0, 0, 12, image.getHeight(), this.rowPositions[i][0], this.rowPositions[i][1], 0);
						GameScreen.drawRegionClipped(graphics, image, 0, 0, 12, image.getHeight(), 2, this.rowPositions[i][0] + this.rowSize[0] - 12, this.rowPositions[i][1], 0);
						if (this.scrollOffset + i < this.itemList.size()) {
							final InventoryEntry entry = (InventoryEntry) this.itemList.elementAt(this.scrollOffset + i);
							graphics.setColor(16777215);
							graphics.drawString(entry.item.name + "   x  " + entry.count, this.rowPositions[i][0] + 6, this.rowPositions[i][1] + (this.rowSize[1] - GameScreen.lineHeight) / 2 + 2, 0);
						}
					}
					GameScreen.drawScrollBar(graphics, this.scrollRect[0], this.scrollRect[1], this.scrollRect[2], this.scrollRect[3], this.itemList.size() > 3 ? this.itemList.size() : 3, this.visibleRowsCount, this.scrollOffset);
					GameScreen.drawFramedPanel(graphics, 0, 0, this.descriptionRect);
					for (int i = 0; i < this.descriptionLines.size(); ++i) {
						final String line = (String) this.descriptionLines.elementAt(i);
						graphics.setColor(16777215);
						graphics.drawString(line, this.descriptionRect[0] + 4, this.descriptionRect[1] + 3 + i * GameScreen.lineHeight, 0);
					}
				} else {
					for (int i = 0; i < this.rowPositions.length; ++i) {
						Image image;
						if (this.selectedIndex == i + this.scrollOffset) {
							image = this.game.barImages[1];
						} else {
							image = this.game.barImages[0];
						}
						final int segments = (this.rowSize[0] - 24) / 12;
						for (int j = 0; j < segments; ++j) {
							GameScreen.drawImageClipped(graphics, image, 12, 0, 12, image.getHeight(), this.rowPositions[i][0] + 12 + j * 12, this.rowPositions[i][1], 0);
						}
						GameScreen.drawImageClipped(graphics, image, 0, 0, 12, image.getHeight(), this.rowPositions[i][0], this.rowPositions[i][1], 0);
						GameScreen.drawRegionClipped(graphics, image, 0, 0, 12, image.getHeight(), 2, this.rowPositions[i][0] + this.rowSize[0] - 12, this.rowPositions[i][1], 0);
					}
					GameScreen.drawScrollBar(graphics, this.scrollRect[0], this.scrollRect[1], this.scrollRect[2], this.scrollRect[3], this.itemList.size() > 3 ? this.itemList.size() : 3, this.visibleRowsCount, this.scrollOffset);
					GameScreen.drawFramedPanel(graphics, 0, 0, this.descriptionRect);
					graphics.setColor(16777215);
					graphics.drawString("\u65e0\u9053\u5177", this.descriptionRect[0] + 5, this.descriptionRect[1] + 3, 0);
				}
				this.drawStatus(graphics, 0, 0, 0);
				break;
			}
			case 13: {
				this.drawShop(graphics);
				this.drawStatus(graphics, 0, 0, 0);
				break;
			}
		}
		// The popup is drawn last, over any state's panels.
		if (this.messageActive) {
			this.drawPopupMessage(graphics);
		}
	}

	/**
	 * Shop panel: three rows, each showing an item with the count owned, the scrolling description
	 * in infoRect and the current gold drawn just below it.
	 */
	private void drawShop(final Graphics graphics) {
		drawPanel(graphics, this.panelRect);
		for (int i = 0; i < this.rowPositions.length; ++i) {
			Image image;
			if (this.selectedIndex == i + this.scrollOffset) {
				image = this.game.barImages[1];
			} else {
				image = this.game.barImages[0];
			}
			final int segments = (this.rowSize[0] - 24) / 12;
			for (int j = 0; j < segments; ++j) {
				GameScreen.drawImageClipped(graphics, image, 12, 0, 12, image.getHeight(), this.rowPositions[i][0] + 12 + j * 12, this.rowPositions[i][1], 0);
			}
			GameScreen.drawImageClipped(graphics, image, 0, 0, 12, image.getHeight(), this.rowPositions[i][0], this.rowPositions[i][1], 0);
			GameScreen.drawRegionClipped(graphics, image, 0, 0, 12, image.getHeight(), 2, this.rowPositions[i][0] + this.rowSize[0] - 12, this.rowPositions[i][1], 0);
			if (this.scrollOffset + i < this.itemList.size()) {
				final ItemBase item = (ItemBase) this.itemList.elementAt(this.scrollOffset + i);
				graphics.setColor(16777215);
				graphics.drawString(item.name + " x " + this.countOwned(item), this.rowPositions[i][0] + 6, this.rowPositions[i][1] + (this.rowSize[1] - GameScreen.lineHeight) / 2 + 2, 0);
			}
		}
		GameScreen.drawScrollBar(graphics, this.scrollRect[0], this.scrollRect[1], this.scrollRect[2], this.scrollRect[3], this.itemList.size() > 3 ? this.itemList.size() : 3, this.visibleRowsCount, this.scrollOffset);
		GameScreen.drawFramedPanel(graphics, 0, 0, this.infoRect);
		this.game.drawScrollingText(graphics, this.descriptionLines, this.infoRect[2], this.infoRect[3] - 5, this.infoRect[0] + 4, this.infoRect[1] + 3);
		graphics.setColor(16777215);
		graphics.drawString("\u91d1\u94b1\uff1a" + Hero.gold, this.infoRect[0], this.infoRect[1] + this.infoRect[3], 0);
	}

	/**
	 * Matches by name, not identity, and returns the first matching entry's count, or 0 if there
	 * is none.
	 */
	private int countOwned(final ItemBase item) {
		for (int i = 0; i < this.game.inventory.groupItems.size(); ++i) {
			final InventoryEntry entry = (InventoryEntry) this.game.inventory.groupItems.elementAt(i);
			if (entry.item.name.equals(item.name)) {
				return entry.count;
			}
		}
		return 0;
	}

	/**
	 * Up and down move through the list with the shared scrolling rule. When moving up lands on an
	 * unlearned entry, the method returns before the description, scrolling, confirm or back are
	 * handled.
	 */
	private void handleSkillMenu() {
		if (GameScreen.isKeyDown(2048)) {
			if (this.selectedIndex > 0) {
				--this.selectedIndex;
			}
			this.currentSkill = (ItemEntry) this.itemList.elementAt(this.selectedIndex);
			if (!this.currentSkill.learned) {
				return;
			}
			this.wrapDescription(this.currentSkill.description, this.descriptionRect[2]);
			if (this.selectedIndex <= this.itemList.size() - 1 - 2 && this.scrollOffset > 0) {
				--this.scrollOffset;
			}
		}
		if (GameScreen.isKeyDown(4096)) {
			if (this.selectedIndex < this.itemList.size() - 1) {
				++this.selectedIndex;
			}
			// Moving onto an unlearned entry is undone, so the selection never passes the
			// first such entry. Usable skills must come first in the list.
			this.currentSkill = (ItemEntry) this.itemList.elementAt(this.selectedIndex);
			if (!this.currentSkill.learned) {
				--this.selectedIndex;
				this.currentSkill = (ItemEntry) this.itemList.elementAt(this.selectedIndex);
				return;
			}
			this.wrapDescription(this.currentSkill.description, this.descriptionRect[2]);
			if (this.selectedIndex >= 2 && this.scrollOffset < this.itemList.size() - 3) {
				++this.scrollOffset;
			}
		}
		// State 11 compares the skill's subKind, as its cost, with stats.magic. No magic is taken
		// here.
		if (this.state == 11) {
			if (GameScreen.isKeyDown(32768)) {
				if (!this.currentSkill.learned) {
					this.showMessage("\u6ca1\u6709\u6280\u80fd", 0, true);
					return;
				}
				// The normal skill list checks the cost against stats.magic. The list opened from
				// menu entry 4, state 14, needs a full 100 energy instead.
				if (this.currentBattler.stats.magic >= this.currentSkill.subKind) {
					this.currentBattler.skill = this.currentSkill;
					// A usable skill aims at opponents and an unusable one at the party. A
					// stackable skill takes every living member of that side with targetMode 3,
					// otherwise one target is chosen by cursor.
					if (this.currentSkill.usable) {
						this.targetSide = 0;
						if (!this.currentSkill.stackable) {
							this.currentBattler.targetMode = 1;
							this.currentBattler.actionMode = 1;
							this.cursorIndex = -1;
							do {
								++this.cursorIndex;
								if (this.cursorIndex == this.backCount) {
									this.cursorIndex = 0;
								}
								this.targetBattler = (Fighter) this.battlers.elementAt(this.frontCount + this.cursorIndex);
							} while (this.targetBattler.dead);
							this.state = 2;
						} else {
							this.currentBattler.targetMode = 3;
							this.currentBattler.actionMode = 1;
							for (int i = 0; i < this.backCount; ++i) {
								final Fighter enemy = (Fighter) this.battlers.elementAt(this.frontCount + i);
								if (!enemy.dead) {
									this.currentBattler.addTarget(enemy);
								}
							}
							this.cursorIndex = -1;
							do {
								++this.cursorIndex;
								if (this.cursorIndex == this.backCount) {
									this.cursorIndex = 0;
								}
								this.targetBattler = (Fighter) this.battlers.elementAt(this.frontCount + this.cursorIndex);
							} while (this.targetBattler.dead);
							this.state = 2;
						}
					} else {
						this.targetSide = 1;
						if (!this.currentSkill.stackable) {
							this.currentBattler.targetMode = 1;
							this.currentBattler.actionMode = 1;
							this.cursorIndex = -1;
							do {
								++this.cursorIndex;
								if (this.cursorIndex == this.frontCount) {
									this.cursorIndex = 0;
								}
								this.targetBattler = (Fighter) this.battlers.elementAt(this.cursorIndex);
							} while (this.targetBattler.dead);
							this.state = 2;
						} else {
							this.currentBattler.targetMode = 3;
							this.currentBattler.actionMode = 1;
							for (int i = 0; i < this.frontCount; ++i) {
								final Fighter member = (Fighter) this.battlers.elementAt(i);
								if (!member.dead) {
									this.currentBattler.addTarget(member);
								}
							}
							// With all party members as targets, targetBattler only decides what
							// drawStatus shows.
							this.targetBattler = (Fighter) this.battlers.elementAt(0);
							this.state = 2;
						}
					}
				} else {
					this.showMessage("\u6cd5\u529b\u4e0d\u8db3", 0, true);
				}
			}
		} else if (GameScreen.isKeyDown(32768)) {
			// State 14 requires energy at its maximum before a skill can be chosen.
			if (this.currentBattler.stats.energy >= this.currentBattler.stats.maxEnergy) {
				this.currentBattler.skill = this.currentSkill;
				if (this.currentSkill.usable) {
					this.targetSide = 0;
					if (!this.currentSkill.stackable) {
						this.currentBattler.targetMode = 1;
						this.currentBattler.actionMode = 1;
						this.cursorIndex = -1;
						do {
							++this.cursorIndex;
							if (this.cursorIndex == this.backCount) {
								this.cursorIndex = 0;
							}
							this.targetBattler = (Fighter) this.battlers.elementAt(this.frontCount + this.cursorIndex);
						} while (this.targetBattler.dead);
						this.state = 2;
					} else {
						this.currentBattler.targetMode = 3;
						this.currentBattler.actionMode = 1;
						for (int i = 0; i < this.backCount; ++i) {
							final Fighter enemy = (Fighter) this.battlers.elementAt(this.frontCount + i);
							if (!enemy.dead) {
								this.currentBattler.addTarget(enemy);
							}
						}
						this.cursorIndex = -1;
						do {
							++this.cursorIndex;
							if (this.cursorIndex == this.backCount) {
								this.cursorIndex = 0;
							}
							this.targetBattler = (Fighter) this.battlers.elementAt(this.frontCount + this.cursorIndex);
						} while (this.targetBattler.dead);
						this.state = 2;
					}
				} else {
					this.targetSide = 1;
					if (!this.currentSkill.stackable) {
						this.currentBattler.targetMode = 1;
						this.currentBattler.actionMode = 1;
						this.cursorIndex = -1;
						do {
							++this.cursorIndex;
							if (this.cursorIndex == this.frontCount) {
								this.cursorIndex = 0;
							}
							this.targetBattler = (Fighter) this.battlers.elementAt(this.cursorIndex);
						} while (this.targetBattler.dead);
						this.state = 2;
					} else {
						this.currentBattler.targetMode = 3;
						this.currentBattler.actionMode = 1;
						for (int i = 0; i < this.frontCount; ++i) {
							final Fighter member = (Fighter) this.battlers.elementAt(i);
							if (!member.dead) {
								this.currentBattler.addTarget(member);
							}
						}
						this.targetBattler = (Fighter) this.battlers.elementAt(0);
						this.state = 2;
					}
				}
			} else {
				this.showMessage("\u6012\u6c14\u4e0d\u8db3", 0, true);
			}
			// The description is cleared after any confirm, including one refused for lack of
			// energy.
			this.descriptionLines.removeAllElements();
		}
		if (GameScreen.isKeyDown(524288)) {
			this.descriptionLines.removeAllElements();
			this.state = 1;
		}
	}

	/**
	 * Two nested round rectangles with 12 px corners. The inner one is inset 2 px on every side,
	 * so it is 4 px smaller in width and height.
	 */
	private static void drawPanel(final Graphics graphics, final int[] rect) {
		graphics.setColor(30283);
		graphics.fillRoundRect(rect[0], rect[1], rect[2], rect[3], 12, 12);
		graphics.setColor(417079);
		graphics.fillRoundRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4, 12, 12);
	}

	// view 0 shows the acting combatant, otherwise the current target.
	private void drawStatus(final Graphics graphics, final int offsetX, final int offsetY, final int view) {
		graphics.drawImage(this.statusPanelImage, this.statusPanelPos[0], this.statusPanelPos[1], 0);
		for (int i = 0; i < this.statPositions.length; ++i) {
			GameScreen.textRenderer.drawSmall(graphics, this.statLabels[i], this.statPositions[i][0], this.statPositions[i][1], 0);
		}
		if (view == 0) {
			GameScreen.textRenderer.drawSmall(graphics, this.displayName(this.currentBattler), this.nameTextPos[0], this.nameTextPos[1], 8);
			// A bar fill is barSize[0] * value / max px wide, using integer division: 45 HP of 90
			// fills 45 px of the 90.
			for (int i = 0; i < this.barPositions.length; ++i) {
				// In hpmpsp.png, row 0 is the empty bar, and rows 12, 24 and 36 hold the HP, magic
				// and energy fills.
				GameScreen.drawImageClipped(graphics, this.barImage, 0, 0, this.barSize[0], this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
				// In view 0 a party actor shows all three bars against base plus bonus. An
				// opponent actor shows only the HP bar, measured against baseHp alone.
				if (this.currentBattler.side == 0) {
					if (i == 0) {
						GameScreen.drawImageClipped(graphics, this.barImage, 0, 12, this.barSize[0] * this.currentBattler.stats.hp / (this.currentBattler.stats.baseHp + this.currentBattler.stats.bonusHp()), this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
						// The number is centred on the assumption of 10 px per digit. 450 HP is 30
						// px wide and starts (90 - 30) / 2 = 30 px into the bar.
						GameScreen.drawNumber(graphics, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.currentBattler.stats.hp).length() * 10) / 2, this.barPositions[i][1] + (this.barSize[1] - 12) / 2, this.currentBattler.stats.hp, -1);
					} else if (i == 1) {
						GameScreen.drawImageClipped(graphics, this.barImage, 0, 24, this.barSize[0] * this.currentBattler.stats.magic / (this.currentBattler.stats.baseMagic + this.currentBattler.stats.bonusMagic()), this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
						GameScreen.drawNumber(graphics, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.currentBattler.stats.magic).length() * 10) / 2, this.barPositions[i][1] + (this.barSize[1] - 12) / 2, this.currentBattler.stats.magic, -1);
					} else if (i == 2) {
						GameScreen.drawImageClipped(graphics, this.barImage, 0, 36, this.barSize[0] * this.currentBattler.stats.energy / this.currentBattler.stats.maxEnergy, this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
						GameScreen.drawNumber(graphics, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.currentBattler.stats.energy).length() * 10) / 2, this.barPositions[i][1] + (this.barSize[1] - 12) / 2, this.currentBattler.stats.energy, -1);
					}
				} else if (i == 0) {
					GameScreen.drawImageClipped(graphics, this.barImage, 0, 12, this.barSize[0] * this.currentBattler.stats.hp / this.currentBattler.stats.baseHp, this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
					GameScreen.drawNumber(graphics, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.currentBattler.stats.hp).length() * 10) / 2, this.barPositions[i][1] + (this.barSize[1] - 12) / 2, this.currentBattler.stats.hp, -1);
				}
			}
			// levelPos is where the level number is drawn.
			GameScreen.drawNumber(graphics, this.levelPos[0], this.levelPos[1], this.currentBattler.stats.level, -1);
			// Only a party actor gets the 110 by 110 portrait, whose cell in portraitImage is
			// chosen by typeIndex and drawn at the bottom-left of the screen.
			if (this.currentBattler.side == 0) {
				GameScreen.drawImageClipped(graphics, this.portraitImage, 110 * this.currentBattler.typeIndex, 0, 110, 110, 0, GameScreen.screenHeight - 110, 0);
				return;
			}
		} else {
			GameScreen.textRenderer.drawSmall(graphics, this.displayName(this.targetBattler), this.nameTextPos[0], this.nameTextPos[1], 8);
			// When a party member is the actor, an own-side target (targetSide 1) gets all three
			// bars and the portrait, and an opponent target gets only HP measured against baseHp.
			if (this.currentBattler.side == 0) {
				for (int i = 0; i < this.barPositions.length; ++i) {
					GameScreen.drawImageClipped(graphics, this.barImage, 0, 0, this.barSize[0], this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
					if (this.targetSide == 1) {
						if (i == 0) {
							GameScreen.drawImageClipped(graphics, this.barImage, 0, 12, this.barSize[0] * this.targetBattler.stats.hp / (this.targetBattler.stats.baseHp + this.targetBattler.stats.bonusHp()), this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
							GameScreen.drawNumber(graphics, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetBattler.stats.hp).length() * 10) / 2, this.barPositions[i][1] + (this.barSize[1] - 12) / 2, this.targetBattler.stats.hp, -1);
						} else if (i == 1) {
							GameScreen.drawImageClipped(graphics, this.barImage, 0, 24, this.barSize[0] * this.targetBattler.stats.magic / (this.targetBattler.stats.baseMagic + this.targetBattler.stats.bonusMagic()), this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
							GameScreen.drawNumber(graphics, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetBattler.stats.magic).length() * 10) / 2, this.barPositions[i][1] + (this.barSize[1] - 12) / 2, this.targetBattler.stats.magic, -1);
						} else if (i == 2) {
							GameScreen.drawImageClipped(graphics, this.barImage, 0, 36, this.barSize[0] * this.targetBattler.stats.energy / this.targetBattler.stats.maxEnergy, this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
							GameScreen.drawNumber(graphics, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetBattler.stats.energy).length() * 10) / 2, this.barPositions[i][1] + (this.barSize[1] - 12) / 2, this.targetBattler.stats.energy, -1);
						}
					} else if (i == 0) {
						GameScreen.drawImageClipped(graphics, this.barImage, 0, 12, this.barSize[0] * this.targetBattler.stats.hp / this.targetBattler.stats.baseHp, this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
						GameScreen.drawNumber(graphics, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetBattler.stats.hp).length() * 10) / 2, this.barPositions[i][1] + (this.barSize[1] - 12) / 2, this.targetBattler.stats.hp, -1);
					}
				}
				if (this.targetSide == 1) {
					GameScreen.drawImageClipped(graphics, this.portraitImage, 110 * this.targetBattler.typeIndex, 0, 110, 110, 0, GameScreen.screenHeight - 110, 0);
				}
			} else {
				GameScreen.textRenderer.drawSmall(graphics, this.displayName(this.targetBattler), this.nameTextPos[0], this.nameTextPos[1], 8);
				for (int i = 0; i < this.barPositions.length; ++i) {
					GameScreen.drawImageClipped(graphics, this.barImage, 0, 0, this.barSize[0], this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
					if (i == 0) {
						GameScreen.drawImageClipped(graphics, this.barImage, 0, 12, this.barSize[0] * this.targetBattler.stats.hp / (this.targetBattler.stats.baseHp + this.targetBattler.stats.bonusHp()), this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
						GameScreen.drawNumber(graphics, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetBattler.stats.hp).length() * 10) / 2, this.barPositions[i][1] + (this.barSize[1] - 12) / 2, this.targetBattler.stats.hp, -1);
					} else if (i == 1) {
						GameScreen.drawImageClipped(graphics, this.barImage, 0, 24, this.barSize[0] * this.targetBattler.stats.magic / (this.targetBattler.stats.baseMagic + this.targetBattler.stats.bonusMagic()), this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
						GameScreen.drawNumber(graphics, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetBattler.stats.magic).length() * 10) / 2, this.barPositions[i][1] + (this.barSize[1] - 12) / 2, this.targetBattler.stats.magic, -1);
					} else if (i == 2) {
						GameScreen.drawImageClipped(graphics, this.barImage, 0, 36, this.barSize[0] * this.targetBattler.stats.energy / this.targetBattler.stats.maxEnergy, this.barSize[1], this.barPositions[i][0], this.barPositions[i][1], 0);
						GameScreen.drawNumber(graphics, this.barPositions[i][0] + (this.barSize[0] - String.valueOf(this.targetBattler.stats.energy).length() * 10) / 2, this.barPositions[i][1] + (this.barSize[1] - 12) / 2, this.targetBattler.stats.energy, -1);
					}
				}
				GameScreen.drawImageClipped(graphics, this.portraitImage, 110 * this.targetBattler.typeIndex, 0, 110, 110, 0, GameScreen.screenHeight - 110, 0);
			}
			GameScreen.drawNumber(graphics, this.levelPos[0], this.levelPos[1], this.targetBattler.stats.level, -1);
		}
	}

	// This character's shown name depends on whether every story flag is still clear.
	private String displayName(final Fighter combatant) {
		if (combatant.name.equals("\u666f\u9b42")) {
			boolean allClear = true;
			for (int i = 0; i < GameScreen.tasks.length; ++i) {
				if (GameScreen.tasks[i].state != 0) {
					allClear = false;
					break;
				}
			}
			if (allClear) {
				return "\u666f\u9038";
			}
			return "\u666f\u9b42";
		}
		return combatant.name;
	}

	/**
	 * Advances every effect by one step and marks finished ones, then removes them in a second
	 * pass.
	 */
	private void updateEffects() {
		// effectType 0 effects advance their renderer and are removed when it is over. effectType 1 effects
		// rise 2 px per update (yOffset) and expire below -14, which takes 8 updates from a yOffset of 0. effectType
		// 2 effects expire once inactive.
		for (int i = 0; i < this.effects.size(); ++i) {
			final HitEffect effect = (HitEffect) this.effects.elementAt(i);
			if (effect.effectType == 0) {
				effect.renderer.update();
			} else if (effect.effectType == 1) {
				effect.yOffset -= 2;
				if (effect.yOffset < -14) {
					effect.expired = true;
				}
			} else if (effect.effectType == 2 && !effect.animating) {
				effect.expired = true;
			}
			if (effect.effectType == 0) {
				if (effect.renderer.isFinished()) {
					this.removalList.addElement(effect);
				}
			} else if (effect.expired) {
				this.removalList.addElement(effect);
			}
		}
		// Removal is deferred to this pass so that effects is not changed while it is being
		// scanned. Each listed effect removes its first identical match, and effectType 0 effects also
		// release their animId in ResourceCache.
		for (int i = 0; i < this.removalList.size(); ++i) {
			// The inner scan removes only the first match of each listed effect, then breaks.
			int j = 0;
			while (j < this.effects.size()) {
				if (this.effects.elementAt(j) != this.removalList.elementAt(i)) {
					++j;
					continue;
				}
				final HitEffect effect = (HitEffect) this.effects.elementAt(j);
				if (effect.effectType == 0) {
					ResourceCache.release(effect.animId);
				}
				this.effects.removeElement(effect);
				break;
			}
		}
		this.removalList.removeAllElements();
	}

	/**
	 * Drops image references, static ones included, releases each combatant's animation and
	 * empties battlers, then asks for garbage collection. update and paint cannot be used on this
	 * instance afterwards, because currentBattler and the images are null.
	 */
	public final void dispose() {
		this.statusPanelImage = null;
		this.barImage = null;
		this.menuPanelImage = null;
		this.highlightImage = null;
		this.arrowImage = null;
		this.cursorImage = null;
		for (int i = 0; i < this.pointerImages.length; ++i) {
			this.pointerImages[i] = null;
		}
		this.pointerImages = null;
		this.portraitImage = null;
		this.battleBackground = null;
		BattleScreen.digitImages = null;
		for (int i = 0; i < this.battlers.size(); ++i) {
			((Fighter) this.battlers.elementAt(i)).releaseAnimation();
		}
		this.currentBattler = null;
		this.targetBattler = null;
		this.battlers.removeAllElements();
		BattleScreen.attackDownImage = null;
		BattleScreen.defenseUpImage = null;
		System.gc();
	}
}
