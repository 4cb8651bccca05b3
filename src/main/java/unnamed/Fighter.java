/*
 * A battle participant that picks its animation from its side, state and hit points. It resolves
 * its chosen action by writing damage, buffs, seals or gains into the Fighter objects held in
 * targets, and it can walk to an attack spot. The constructor takes party stats from GameScreen's
 * shared heroes and enemy stats from a loaded record, then places the fighter at its layoutTable
 * slot. performAction needs targets filled through addTarget, and it sets the spot that
 * moveToTarget jumps to. update advances the animation each frame and returns finished actions to
 * idle, and reset brings the fighter back to its slot and clears the turn's choices.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One battle participant. side 0 is the party and side 1 the enemy. state picks the animation, and
 * performAction writes results into the targets' fields. posX and posY hold the on-screen
 * position.
 */
public final class Fighter extends Sprite {

	// 当前状态
	public int state;

 
	// 动画资源基名
	private static String[] npcIds = {
		"N00", "N01", "N02"};

	// 敌人动画资源基名
	private static String[] enemyIds = {
		"E01", "E02", "E03", "E04", "E05", "E06",
		"E10", "E11", "E12", "E13", "E14", "E15"};
	
	/*每个角色帧图不同尺寸，攻击时需要向左移动距离的宽度*/
	private int[] attackXOffsets = new int[]{
			65, 65, 0, 60, 0, 120, 50, 90, 90, 110, 0, 0
	};
	
	
	/**
	 * Width and height per party type, indexed by typeIndex. getSpriteWidth and getSpriteHeight
	 * read column 0 and column 1.
	 */
	private static int[][] npcSizes = new int[][]{{35,52},{35,52},{32,52}};//npc图片尺寸

	/**
	 * One width-and-height pair per enemyIds entry, so both arrays must stay the same length and
	 * in the same order.
	 */
	private static int[][] enemySizes = new int[][]{//敌方图片尺寸
		{41,55},{41,55},{35,55},{35,55},{35,58},{52,100},
		{35,55},{35,55},{35,55},{35,55},{35,55},{35,55}};

	//npc伤害除数
	private static int[] npcScales = new int[]{
		         1,		                1,		             1};
	
	
	/**
	 * Divisor applied to normal-attack damage only. Enemies get 1, and every npcScales entry is 1,
	 * so the division currently leaves damage unchanged.
	 */
	private int scale;

	/**
	 * Resource id given to AnimationPlayer, and later to ResourceCache.release.
	 */
	private String unitId; //动画 id

	AnimationPlayer animator; //动画播放器

	/**
	 * Action number last handed to the animator; update compares it with a fresh
	 * computeAnimationIndex to detect a change.
	 */
	private int animIndex = 0; // 当前动作号

	public int typeIndex; // 动画类型下标

	/**
	 * Fighters on this side, counted from 1; sideSize - 1 picks the layoutTable row, and slotIndex
	 * picks the entry in it.
	 */
	private int sideSize; //站位表档次

	private int slotIndex;
	
	public int side = 0; // 阵营：0 我方 / 1 敌方

	/**
	 * Filled by addTarget and emptied by reset. performAction uses element 0 for single-target
	 * actions and every element for area ones.
	 */
	public Vector targets = new Vector(); // 攻击目标

	public int level;

	// 行动模式（0 攻击 / 1 技能 / 2 道具）
	public int actionMode = 0;

	// 攻防增益 / 封锁 / 各持续回合
	public boolean boosted, defended, sealed;
	/**
	 * Chooses between the two seal strengths in computeAttack: true leaves 20% of attack, false
	 * leaves 30%.
	 */
	private boolean areaSealed;
	public int boostTurns, defendTurns, sealTurns;

	// 当前技能/道具
	public ItemEntry skill;
	/**
	 * The item resolved when actionMode is 2.
	 */
	public ItemBase item;

	// 属性
	public Hero stats;

	// 待结算伤害
	public int pendingDamage;

	// 临时加成
	public int hpGain, mpGain, energyGain;

	public String name;
	
    /**
     * Set only for enemy record ids of 54 and above; it switches computeAnimationIndex to the
     * richer action set.
     */
    public boolean hasFrames;
    /**
     * Copied point by point from the template's frameOffsets, with frameY holding the matching y
     * values.
     */
    public int[] frameX;
    public int[] frameY;

    /**
     * Part offsets copied from the template for every enemy; they stay null for party members.
     */
    public int[] partX;
    public int[] partY;

    public int attackSpeed;
    
	public boolean invulnerable = false;
	
	public boolean stunned = false;
	
	// 攻击时移动到的位置
	private int targetX, targetY;

	// 行动顺序
	public int turnOrder;

	// 在闪避事件发生时为true 
	public boolean missed = false;

	// 本回合已行动 / 已阵亡
	public boolean acted, dead;

	// 目标范围：1 单体 / 3 全体 / 队伍人数（道具全队）
	public int targetMode;

	// 敌人技能及其概率(%)，掉落道具及其概率(%)，金钱
	public int[] skillIds, skillChances;
	public int[] dropItems, dropChances;
	public int gold;

	/**
	 * Linear search of enemyIds for the template's typeId. An unmatched id falls back to index 0,
	 * so that enemy uses the first entry's animation, sizes and attack offset.
	 */
	private static int findTypeIndex(EnemyTemplate template) {
		String typeId = template.typeId;
		for (int i = 0; i < enemyIds.length; i++) {
			if (enemyIds[i].equals(typeId)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Caches the index before passing it on, so update does not reset the same action again on the
	 * next frame.
	 */
	private void refreshAnimation() {
		animIndex = computeAnimationIndex();
		animator.setAnimation(animIndex);
	}

	/**
	 * For team 0, type indexes npcIds, heroes, characters and npcScales, so it must be 0 to 2. For
	 * an enemy, type is the record id and is also stored as level. count is 1-based.
	 */
	public Fighter(int team, int type, int count, int slot) {

		side = team;
		this.slotIndex = slot;
		this.sideSize = count;

		// Party members share the Hero object in GameScreen.heroes, so hp and energy written here
		// are seen through that array too.
		if (side == 0) {
			typeIndex = type;
			unitId = npcIds[typeIndex];
			name = GameScreen.characters[typeIndex].title;
			stats = GameScreen.heroes[typeIndex]; // 引用全局
			level = stats.level;
			scale = npcScales[typeIndex];
		} else {
			// An enemy's record id doubles as its level; performAction checks level 56 and 58 to
			// make those enemies attack from their slot.
			level = type;
			scale = 1;
			EnemyTemplate template = GameScreen.loadRecord(type);
			this.typeIndex = findTypeIndex(template);
			unitId = enemyIds[typeIndex];
			name = template.name;
			stats = new Hero();
			stats.init(3, type);
			// Frame offsets exist only for record ids of 54 and above; lower ids keep hasFrames
			// false and use the two-action mapping.
			if(type >= 54) {
                hasFrames = true;
                // 帧图定位点
                frameX = new int[template.frameOffsets.length];
                frameY = new int[template.frameOffsets.length];
                for (int i = 0; i < frameX.length; i++) {
                    frameX[i] = template.frameOffsets[i].x;
                    frameY[i] = template.frameOffsets[i].y;       
                }
            }
          
            partX = new int[template.partOffsets.length];
            partY = new int[template.partOffsets.length];          
            for (int i = 0; i < template.partOffsets.length; i++) {
                partX[i] = template.partOffsets[i].x;
                partY[i] = template.partOffsets[i].y;            
            }
            
            attackSpeed = template.attackSpeed;

            skillIds = template.skillIds;
            skillChances = template.skillChances;
            dropItems = template.dropItems;
            dropChances = template.dropChances;
            gold = template.gold;
		}
		// The animator must exist before refreshAnimation, which calls setAnimation on it.
		animator = new AnimationPlayer(unitId);
		state = 0;
		refreshAnimation();
		// Starts at the layout slot that reset and isAtSlot compare against.
		setPosition(BattleScreen.layoutTable[side][sideSize - 1][slotIndex][0],
					BattleScreen.layoutTable[side][sideSize - 1][slotIndex][1]);	
	}

	/**
	 * The state machine advances only when the animator reports finished. States 0 to 3 and 7 fall
	 * back to idle 0. State 4 becomes 6 for party members but stays 4 for enemies. State 6 returns
	 * to idle only while hp is above 0, so a fallen party member holds that pose.
	 */
	public final void update() {

		// 检测切换状态
		if (animIndex != computeAnimationIndex()) { 
			refreshAnimation();
		}

		animator.update(); 

		if (animator.isFinished()) {
			switch (state) {
				case 0:
				case 1:
				case 2:
				case 3:
					state = 0;
					break;
				case 4:
					if (side == 0)
						state = 6;
					break;
				case 7:
					state = 0;
					break;
				case 6:
					if (stats.hp > 0)
						state = 0;
					break;
				default:
					break;
			}
		}
	}
	
	// 按 side/hasFrames/state/hp 得出当前动作号
	private int computeAnimationIndex() {
		int resultIndex = 0;
		if (side != 1) {
			switch (state) {
				case 0:
				case 3:
					// 血量低于三分之一且在原位时换动作
					if(stats.hp > 0 && 
					stats.hp < (stats.baseHp + stats.bonusHp()) / 3 &&
					isAtSlot()) {
						resultIndex = 12;
						break;
					}
					resultIndex = 8;
					break;
				case 1:
					resultIndex = 10;
					break;
				case 2:
					resultIndex = 11;
					break;
				case 5:
					resultIndex = 9;
					break;
				case 4:
					resultIndex = 13;
					break;
				case 6:
					resultIndex = 14;
					break;
			}
		} else {
			if(hasFrames) {
				switch (state) {
		        case 0: case 3: case 4:
		            // Framed enemies measure against baseHp alone, without any bonus.
		            if (stats.hp > 0 && stats.hp < stats.baseHp / 3 && isAtSlot())
		                resultIndex = 12;
		            else
		            	resultIndex = 8;
		            break;
		        case 1:    resultIndex = 10; break;
		        case 2:    resultIndex = 11; break;
		        case 5:    resultIndex = 9; break;
		        case 7:    resultIndex = 13; break;
				default:
					break;
		        }
			} else {
				switch (state) {
				case 0:
					resultIndex = 0;
					break;
					
				case 1:
					resultIndex = 1;
					break;
					
				case 2:
					resultIndex = 0;
					break;

				case 3:
					resultIndex = 0;
					break;

				case 4:
					resultIndex = 0;
					break;

				case 5:
					resultIndex = 0;
					break;
				}
			}
		}
		return resultIndex;
	}

	/**
	 * Leaves state, buffs, seals, their turn counts and pendingDamage as they are; only position,
	 * targets, the chosen skill or item and the three gains are cleared.
	 */
	public final void reset() {
		posX = BattleScreen.layoutTable[side][sideSize - 1][slotIndex][0];
		posY = BattleScreen.layoutTable[side][sideSize - 1][slotIndex][1];
		targets.removeAllElements();
		skill = null;
		item = null;
		hpGain = 0;
		mpGain = 0;
		energyGain = 0;
	}

	// 是否位于站位原点
	private boolean isAtSlot() {
		return posX == BattleScreen.layoutTable[side][sideSize - 1][slotIndex][0]
				&& posY == BattleScreen.layoutTable[side][sideSize - 1][slotIndex][1];
	}

	/**
	 * Dispatches on actionMode: 0 is a normal attack on the first target, 1 uses skill and 2 uses
	 * item. Results go into the targets' fields for later settlement, and attacks also set targetX
	 * and targetY for moveToTarget.
	 */
	public final void performAction() {
		missed = false;
		if (actionMode == 0) {
			if (side == 0) { 
				// The attack needs at least one target; Vector.elementAt throws on an empty list.
				Fighter t = (Fighter) targets.elementAt(0);
				t.missed = false;
				// The fighter named 纳芸 attacks from its own slot. Others stop 24 px right of the
				// target's posX plus half its width.
				if (!name.equals("纳芸"))  {
					targetX = t.posX+ t.getSpriteWidth()/2 + 24;
					targetY = t.posY+1; 
				} else {
					targetX = posX; targetY = posY;
				}
				// State 5 selects action 9 for the party or a framed enemy while the result is
				// prepared.
				state = 5;
				// 攻击者伤害结算
				int dodgeRate = t.stats.dodge + t.stats.dodgeBonus();
				// The roll falls in the range 0 to 99, and a roll at or above the dodge rate hits.
				// With dodge 15, rolls 15 to 99 hit, which is 85%.
				if ((Math.abs(GameScreen.random.nextInt()) % 100) >= dodgeRate) {
					int critRate = computeCritRate();
					int r = Math.abs(GameScreen.random.nextInt()) % 100; 
					// A critical hit doubles attack before defense is subtracted. With attack 50
					// and defense 30, a crit deals 70 and a normal hit 20.
					if (r < critRate)
						t.pendingDamage = ((computeAttack() << 1) - t.computeDefense()) / scale; // 暴击
					else
						t.pendingDamage = (computeAttack()- t.computeDefense()) / scale;
					// A hit deals at least 1 damage, so within this attack a result of 0 comes
					// only from a miss.
					if (t.pendingDamage <= 0)
						t.pendingDamage = 1;
				} else {
					t.missed = true;
					t.pendingDamage = 0;
				}
			} else {
				Fighter e = (Fighter) targets.elementAt(0);
				e.missed = false;
				// These two names, the fighter named 纳芸, and levels 56 and 58 attack in place;
				// every other enemy moves to the target.
				if (!name.equals("蛊树") && !name.equals("蛊虫") && !name.equals("纳芸") && level != 56 && level != 58) {
					// The attacker's attackXOffsets entry shifts its stop point to the left. The array
					// has one entry per enemyIds entry.
					targetX = e.posX+e.getSpriteWidth()/2 - attackXOffsets[typeIndex]; 
					targetY = e.posY+1;
				} else {
					// 原地攻击
					targetX = posX; targetY = posY;
				}
				state = 5;
				
				// 攻击者伤害结算
				int dodgeRate = e.stats.dodge + e.stats.dodgeBonus();
				if ((Math.abs(GameScreen.random.nextInt()) % 100) >= dodgeRate) {
					int critRate = computeCritRate();
					int r = Math.abs(GameScreen.random.nextInt()) % 100; 
					if (r < critRate)
						e.pendingDamage = ((computeAttack() << 1) - e.computeDefense()) / scale; // 暴击
					else
						e.pendingDamage = (computeAttack()- e.computeDefense()) / scale;
					if (e.pendingDamage <= 0)
						e.pendingDamage = 1;
				} else {
					e.missed = true;
					e.pendingDamage = 0;
				}
			}

		} else if (actionMode == 1) {
			if (side == 0) {
				// Mana is paid before the usable check, on every skill branch.
				stats.magic -= skill.subKind;
				if (skill.usable) {
					// stackable marks the area forms and kind 1 the buff forms. amount then
					// selects the effect: 0 boosts attack, 2 raises defense and 1 seals.
					if (skill.stackable) {// AOE 型主动
						if (skill.kind != 1) {// AOE 攻击
							for (int i = 0; i < targets.size(); i++) {
								Fighter t = (Fighter) targets.elementAt(i);
								// Skill damage skips the dodge roll, the crit roll and scale. For
								// example, attack 80 with effectA 150 gives 120, minus defense 40,
								// for 80 damage.
								t.pendingDamage = (computeAttack() * skill.effectA) / 100 - t.computeDefense();
								if (t.pendingDamage <= 0)
									t.pendingDamage = 1;
							}
						} else {// AOE 增益
							if (skill.amount == 0) {
								for (int i = 0; i < targets.size(); i++) {
									Fighter t = (Fighter) targets.elementAt(i);
									t.boosted = true;
									t.boostTurns = 3;
								}
							} else if (skill.amount == 2) {
								for (int i = 0; i < targets.size(); i++) {
									Fighter t = (Fighter) targets.elementAt(i);
									t.defended = true;
									t.defendTurns = 3;
								}
							} else if (skill.amount == 1) {
								for (int i = 0; i < targets.size(); i++) {
									Fighter t = (Fighter) targets.elementAt(i);
									// AOE seal sets areaSealed, which cuts an enemy's attack to 20%.
									// Single-target seal leaves 30%.
									t.sealed = true; t.areaSealed = true;
									t.sealTurns = 3;
								}
							}
						}
					} else {// 单投型主动
						if (skill.kind != 1) { // 单投攻击
							Fighter t = (Fighter) targets.elementAt(0);
							t.pendingDamage = (computeAttack() * skill.effectA) / 100 - t.computeDefense();
							if (t.pendingDamage <= 0)
								t.pendingDamage = 1;
						} else { // 单投增益
							if (skill.amount == 1) {
								Fighter t = (Fighter) targets.elementAt(0);
								t.sealed = true; t.areaSealed = false;
								t.sealTurns = 3;
							}
						}
					}
				} else { // 被动
					if (skill.stackable) {// AOE 型被动
						if (skill.kind == 1) {
							if (skill.amount == 0) {
								for (int i = 0; i < targets.size(); i++) {
									Fighter t = (Fighter) targets.elementAt(i);
									t.boosted = true;
									t.boostTurns = 3;
								}
							} else if (skill.amount == 2) {
								for (int i = 0; i < targets.size(); i++) {
									Fighter t = (Fighter) targets.elementAt(i);
									t.defended = true;
									t.defendTurns = 3;
								}
							} else if (skill.amount == 1) {
								for (int i = 0; i < targets.size(); i++) {
									Fighter t = (Fighter) targets.elementAt(i);
									t.sealed = true; t.areaSealed = true;
									t.sealTurns = 3;
								}
							}
						} else { // AOE 被动
							if (skill.slot == 0) {
								for (int i = 0; i < targets.size(); i++) {
									Fighter t = (Fighter) targets.elementAt(i);
									// Multiplying before dividing keeps precision. For example, a
									// maximum of 200 hp with effectB 25 gives an hpGain of 50.
									t.hpGain = ((t.stats.baseHp + t.stats.bonusHp()) * skill.effectB / 100);
								}
							} else if (skill.slot == 2) {
								for (int i = 0; i < targets.size(); i++) {
									Fighter t = (Fighter) targets.elementAt(i);
									// Sets both buffs to 2000 and clears the rage gauge.
									t.hpGain = 2000;
									t.mpGain = 2000;
									t.stats.energy = 0;
								}
							}
						}
					} else { // 单投型被动
						if (skill.kind == 1) {
							if (skill.amount == 0) {
								for (int i = 0; i < targets.size(); i++) {
									Fighter t = (Fighter) targets.elementAt(i);
									t.boosted = true;
									// 施放者自身多一回合
									if (t.side == side && t.typeIndex == typeIndex)
										t.boostTurns = 4;
									else
										t.boostTurns = 3;
								}
							} else if (skill.amount == 2) {
								for (int i = 0; i < targets.size(); i++) {
									Fighter t = (Fighter) targets.elementAt(i);
									t.defended = true;
									t.defendTurns = 3;
								}
							} else if (skill.amount == 1) {
								for (int i = 0; i < targets.size(); i++) {
									Fighter t = (Fighter) targets.elementAt(i);
									t.sealed = true; t.areaSealed = false;
									t.sealTurns = 3;
								}
							}
						} else if (skill.slot == 0) {
							for (int i = 0; i < targets.size(); i++) {
								Fighter t = (Fighter) targets.elementAt(i);
								t.hpGain = ((t.stats.baseHp + t.stats.bonusHp()) * skill.effectB / 100);
							}
						}
					}
				}
			} else {
				// Enemy skills cost no mana.
				if (skill.usable) {
					// A single-target enemy skill uses the same damage formula as party skills,
					// with a minimum of 1.
					if (!skill.stackable) {
						Fighter t = (Fighter) targets.elementAt(0);
						t.pendingDamage = (computeAttack() * skill.effectA) / 100 - t.computeDefense();
						if (t.pendingDamage <= 0)
							t.pendingDamage = 1;
					} else if (skill.kind != 1) {// 群体攻击
						for (int i = 0; i < targets.size(); i++) {
							Fighter t = (Fighter) targets.elementAt(i);
							t.pendingDamage = (computeAttack() * skill.effectA) / 100 - t.computeDefense();
							if (t.pendingDamage <= 0)
								t.pendingDamage = 1;
						}
					} else if (skill.amount == 1) {
						for (int i = 0; i < targets.size(); i++) {
							Fighter t = (Fighter) targets.elementAt(i);
							t.sealed = true;
							t.areaSealed = true;
							t.sealTurns = 3;
						}
					}
				} else {
					// A passive enemy skill acts only as an area heal with slot 0; every other
					// passive writes nothing.
					if (skill.stackable && skill.slot == 0) {// 被动增益
						for (int i = 0; i < targets.size(); i++) {
							Fighter t = (Fighter) targets.elementAt(i);
							t.hpGain = (t.stats.baseHp + t.stats.bonusHp()) * skill.effectB / 100;
						}
					}
				}
			}
		} else if (actionMode == 2) {
			// Each nonzero item field overwrites the target's own: hpGain heals, mpGain restores
			// mana and energyGain rage.
			if (item.hpGain != 0)
				for (int i = 0; i < targets.size(); i++)
					((Fighter) targets.elementAt(i)).hpGain = item.hpGain;
			if (item.mpGain != 0)
				for (int i = 0; i < targets.size(); i++)
					((Fighter) targets.elementAt(i)).mpGain = item.mpGain;
			if (item.energyGain != 0)
				for (int i = 0; i < targets.size(); i++)
					((Fighter) targets.elementAt(i)).energyGain = item.energyGain;
			if (item.hpGain != 0)
				for (int i = 0; i < targets.size(); i++)
					((Fighter) targets.elementAt(i)).hpGain = item.hpGain;
		}
	}

	/**
	 * A percentage compared with a roll from 0 to 99, so a rate of 100 or more makes every hit
	 * critical.
	 */
	private int computeCritRate() {
		return stats.critRate + stats.critBonus();
	}

	private int computeAttack() {
		int result = 0;
		// The party boost multiplies attack plus bonus by 140 / 100, so 50 becomes 70. This branch
		// never reads sealed.
		if (side == 0){
			if (!boosted)
				result = stats.attack + stats.attackBonus();
			else
				result = (stats.attack + stats.attackBonus()) * 140 / 100;
		} else {
			// Enemies ignore attackBonus. Sealing scales stats.attack down, so 100 becomes 30, or
			// 20 when areaSealed.
			if (!sealed)
				result = stats.attack;
			else {
				if (!areaSealed)
					result = stats.attack * 30 / 100;
				else
					result = stats.attack * 20 / 100;
			}
		}
		return result;
	}

	private int computeDefense() {
		int result = 0;
		// A defended party member gets defense × 150 / 100, so 40 becomes 60. Enemy defense is
		// used as it is, whatever defended holds.
		if (side == 0){
			if (defended)
				result = stats.defense * 150 / 100;
			else
				result = stats.defense;
		} else
			result = stats.defense;
		return result;
	}

	/**
	 * Appends without checking for duplicates, and a target added twice is processed twice by the
	 * area loops.
	 */
	public final void addTarget(Fighter f) {
		targets.addElement(f);
	}

	/**
	 * Every draw adds BattleScreen's shake offsets. In state 3 the sprite is also nudged 3 px
	 * right for the party and 3 px left for enemies.
	 */
	public final void paint(Graphics g) {

		if (state == 3) {
			if (side == 0)
				animator.draw(g, posX + 3 + BattleScreen.shakeX, posY + BattleScreen.shakeY);
			else
				animator.draw(g, posX - 3 + BattleScreen.shakeX, posY+ BattleScreen.shakeY);
		} else {
			animator.draw(g, posX + BattleScreen.shakeX, posY + BattleScreen.shakeY);
		}

		// 在原位时显示状态图标
		if (posX == BattleScreen.layoutTable[side][sideSize - 1][slotIndex][0]
		 && posY == BattleScreen.layoutTable[side][sideSize - 1][slotIndex][1]) {
			if (side == 1) {
				if (sealed)
					g.drawImage(BattleScreen.attackDownImage, posX - 10 + BattleScreen.shakeX,
							posY - getSpriteHeight()-10 + BattleScreen.shakeY, 0);
			} else if (side == 0 && defended)
				g.drawImage(BattleScreen.defenseUpImage, posX - 10 + BattleScreen.shakeX,
							posY - getSpriteHeight()-10 + BattleScreen.shakeY, 0);
		}
	}

	/**
	 * Only a normal attack jumps to the spot chosen by performAction. Skills and items play state
	 * 2 where the fighter stands.
	 */
	public final void moveToTarget() {
		if(actionMode == 0) {
			posX = targetX; posY = targetY;
		}
		if (actionMode == 0)
			state = 1;
		else
			state = 2;
	}

    private int getSpriteHeight() {
        if(side == 0)
            return npcSizes[typeIndex][1];
        return enemySizes[typeIndex][1];
    }
     
    /**
     * Returns the width from the size table for this side's typeIndex; performAction uses it to
     * place the attack spot.
     */
    public final int getSpriteWidth() {
        if(side == 0)
            return npcSizes[typeIndex][0]; 
        return enemySizes[typeIndex][0];
    }
	
	/**
	 * Frees the cached animation under unitId; the animator is not rebuilt afterwards.
	 */
	public final void releaseAnimation() {
		ResourceCache.release(unitId);
	}
	/**
	 * True on the one update the attack (state 1) or skill (state 2) action reaches its last frame.
	 * Sequences loop, so the idle action that follows must not count as another hit.
	 */
	public final boolean isAnimationDone() {
		return (state == 1 || state == 2) && animator.isDone();
	}
	public final boolean isLastFrame() {
		return animator.isLast();
	}
}
