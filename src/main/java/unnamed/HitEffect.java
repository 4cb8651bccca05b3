/*
 * Short-lived battle effect drawn in one of three ways fixed at construction: an AnimationPlayer
 * animation, a floating damage number or dodge label, or nested filled circles. paint uses
 * BattleScreen's shake offsets in every mode; the circle mode advances one frame per paint call
 * and clears animating after its last pattern row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HitEffect extends Sprite
{
	int effectType;
	String animId;
	AnimationPlayer renderer;
	private int frameTick = 0;
	private int damage;
	private int dodge;
	private int jitter = 0;
	int yOffset = 0;
	boolean expired = false;
	private int[] ringColors = new int[]
	{
		0, 16383224, 16577480, 16291120,
		16740376, 16262656, 13107202, 7405569,
		3145740
	};
	private int[] altColors = new int[]
	{
		0, 16382910, 10877693, 2486452,
		317629, 638463, 364253, 281774,
		3145740
	};
	private int style = 0;
	private int baseSize = 20;
	private int sizeStep = 10;
	private int centerX = 0;
	private int centerY = 0;
	public boolean animating;
	private int frame = 1;
	/**
	 * Each row lists ringColors indices for rings from innermost outward; row k of patternA starts
	 * at index k+1, so colours shift outward while the ring count shrinks.
	 */
	private byte[][] patternA = new byte[][] {
		{1, 2, 3, 4, 5, 6, 7, 8, }, {2, 3, 4, 5, 6, 7, 8, }, {3, 4, 5, 6, 7, 8, }, {4, 5, 6, 7, 8, }, {5, 6, 7, 8, }, {6, 7, 8, }, {7, 8, }, {8, },
	};
	private byte[][] patternB = new byte[][] {
		{1, 2, 3, 4, 5, }, {2, 3, 4, 5, 6, }, {3, 4, 5, 6, 7, }, {4, 5, 6, 7, 8, }, {5, 6, 7, 8, }, {6, 7, 8, }, {7, 8, }, {8, },
	};
	private byte[][] activePattern;

	/**
	 * type picks the effectType: 0 plays an animation named by animId, 1 shows damage from value or a
	 * dodge label, 2 draws rings styled by value.
	 */
	public HitEffect(int type, int value, int effX, int effY, int dodge, String animId)
	{
		effectType = type;
		if (type == 0)
		{
			this.animId = animId;
			this.renderer = new AnimationPlayer(this.animId);
			setPosition(effX, effY);
		}
		else if (type == 1)
		{
			this.damage = value;
			setPosition(effX, effY);
			this.dodge = dodge;
			// nextInt() % 18 ranges from -17 to 17, giving each number its own height offset.
			jitter = GameScreen.random.nextInt() % 18;
		}
		else if (type == 2)
		{
			animating = true;
			centerX = effX;
			centerY = effY;
			style = value;
		}
	}

	/**
	 * Needs a type 0 effect, the only case that creates renderer.
	 */
	public final void restart(int animIndex, int startTick)
	{
		renderer.setAnimation(animIndex);
		frameTick = 0;
	}

	public final void paint(Graphics g)
	{
		if (effectType == 0)
			renderer.draw(g, posX + BattleScreen.shakeX, posY + BattleScreen.shakeY);
		else if (effectType == 1)
		{
			if (dodge == 1)
			{
				GameScreen.textRenderer.drawSmall(g, "躲闪", posX + BattleScreen.shakeX, posY - 50 + yOffset + jitter + BattleScreen.shakeY, 0);
				return;
			}
			int num = damage;
			int x = posX + BattleScreen.shakeX;
			// Text sits 50px above posY, moved by yOffset and jitter.
			int yh = posY - 50 + yOffset + jitter + BattleScreen.shakeY;
			int absNum = Math.abs(num);
			char[] digits = String.valueOf(absNum).toCharArray();
			byte len = (byte)(digits.length);
			// digits are 18px cells; positive values use strip 1, negative values strip 0
			if (num > 0)
			{
				// Centers the digits on x: for 123, len is 3, so cells start at x-27 and step
				// 18px; digits[i]-48 selects the digit's cell.
				for (int i = 0; i < len; i++)
					GameScreen.drawImageClipped(g, BattleScreen.digitImages[1], 18 * (digits[i] - 48), 0, 18, 18, x - 18 * len / 2 + 18 * i, yh, 0);
			}
			else if (num != 0)
			{
				// Negative numbers use the other strip shifted 20px right; zero draws nothing.
				for (int j = 0; j < len; j++)
					GameScreen.drawImageClipped(g, BattleScreen.digitImages[0], 18 * (digits[j] - 48), 0, 18, 18, x + 20 - 18 * len / 2 + 18 * j, yh, 0);
			}
		}
		else if (effectType == 2)
		{
			int originX = posX + BattleScreen.shakeX;
			int originY = posY + BattleScreen.shakeY;
			if (!animating)
				return;
			if (style == 1)
				activePattern = patternA;
			else if (style == 2)
				activePattern = patternB;
			// Drawing largest first keeps smaller circles visible on top; ring i has diameter
			// 20+10i, so i=3 gives 50px.
			for (int i = activePattern[frame].length - 1; i >= 0; i--)
			{
				int size = baseSize + i * sizeStep;
				g.setColor(ringColors[activePattern[frame][i]]);
				g.fillArc(centerX - size / 2 - originX, centerY - size / 2 - originY, size, size, 0, 360);
			}
			// frame starts at 1, so row 0 is never drawn; after row 7 animating goes false and
			// frame returns to 1.
			frame++;
			if (frame >= activePattern.length)
			{
				animating = false;
				frame = 1;
			}
		}
	}

}
