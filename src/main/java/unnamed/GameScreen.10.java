package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import mee.GameMIDlet;

/**
 * Main game canvas. update() advances one tick of dialog, overlays, camera, player input,
 * collision, scrolling, events and shake, and drawScene() renders the frame from the same state.
 */
public final class GameScreen extends Canvas implements Runnable
{

  private static GameMIDlet midlet;
  private static long lastTickTime;
  private boolean paused = false;
  private boolean active = true;
  public static int SCREEN_WIDTH = 240;
  public static int SCREEN_HEIGHT = 320;
  /**
   * Face 0, style 0, size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
   */
  public static final Font font = Font.getFont(0, 0, 8);
  /**
   * Two pixels of spacing are added between text lines.
   */
  public static final int LINE_HEIGHT = font.getHeight() + 2;
  /**
   * Measured with a full-width CJK glyph, so this is the width of one such character rather than a
   * Latin one.
   */
  public static final int CHAR_WIDTH = font.stringWidth("田");
  private static int FRAME_RATE = 10;
  /**
   * With FRAME_RATE 10 this is 100 ms per frame.
   */
  private static int frameTime = 1000 / FRAME_RATE;
  private static int tickCount = 0;
  private static int fpsCount = 0;
  private static int lastFps = 0;
  private static int loopDelay = 2;
  public int state;
  public static int shakeX = 0;
  public static int shakeY = 0;
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int prevScrollX = 0;
  public static int prevScrollY = 0;
  static Random random = new Random();
  private long lastUpdate = 0L;
  private boolean[] menuItemEnabled = new boolean[3];
  private String[] menuItemTexts = new String[3];
  private int textProgress;
  public boolean dialogActive = false;
  private int volume = 100;
  private int menuIndex = 0;
  private int menuCount;
  private int menuColor = menuColors[1];
  private int[][] menuItemPositions = {{28, 49}, {28, 77}, {28, 105}};
  private boolean menuOpen = false;
  public boolean sceneChanged = false;
  private int menuSelection = 0;
  private Menu menu;
  private int menuPage;
  private int menuScroll;
  /**
   * 4800 ints is one 60 x 80 block. drawScene tiles it 4 x 4 to cover the 240 x 320 screen.
   */
  private static int[] pixelBuffer = new int[4800];
  private int fadeLevel;
  private Vector dialogLines;
  private int pageCount;
  private int currentPage;
  private int dialogPortrait;
  private int dialogStyle;
  private static Camera camera;
  public boolean cameraMoving;
  private int cameraTargetX;
  private int cameraTargetY;
  private int cameraMode;
  private static Vector actors = new Vector();
  public int speakerId;
  private Portrait[] portraits;
  private static boolean shaking = false;
  private int shakeTick;
  public static PlayerSprite player;
  public static TileMap map;
  public static Vector pickups = new Vector();
  Inventory inventory;
  private Image buttonImage;
  private Player music;
  public static boolean inputEnabled = true;
  private ScInterpreter scriptEngine;
  public static Treasure[] items;
  public static EnemyGroup[] enemyGroups;
  public static Ability[] abilityRefs;
  public static Task[] tasks;
  public static boolean showOverlayImage = false;
  private int overlayTicks;
  private Image overlayImage;
  public static boolean blackScreen = false;
  public boolean barsAnimating;
  private boolean barsShrinking;
  private int barSpeed;
  private int[] barRange;
  private int[] barTargetRange;
  private int barHeight;
  private int shakeDuration;
  private int shakeAxis;
  private boolean pixelOverlay;

  /**
   * Only one of dialog, overlay image, bar animation, camera move or player input is handled per
   * tick, in that priority. The player, map, events and shake still update every tick after that.
   */
  private void update()
  {
    if(dialogActive)
    {
      // 翻页键: 先显示整页文字, 已显示完则翻到下一页
      if(isKeyPressed(32768))
      {
        int pageLength = 0;
        int lastLine;
        // Each dialog page holds two lines, so page p covers lines 2p and 2p+1. With 5 lines, page
        // 2 covers only line 4, so lastLine is clamped to the size.
        if((lastLine = (currentPage << 1) + 2) > dialogLines.size())
        {
          lastLine = dialogLines.size();
        }
        for(int line = currentPage << 1; line < lastLine; line++)
        {
          pageLength += ((String)dialogLines.elementAt(line)).length();
        }
        // The first press reveals the whole page. Setting progress one past the length lets the
        // next press go down the "greater than" branch and turn the page.
        if(textProgress < pageLength)
        {
          textProgress = pageLength + 1;
        } else if(textProgress > pageLength)
        {
          currentPage++;
          textProgress = 0;
          if(currentPage >= pageCount)
          {
            dialogActive = false;
          }
        }
      }
      // This key closes the dialog at once, whatever page is showing.
      if(isKeyPressed(524288))
      {
        dialogActive = false;
        textProgress = 0;
      }
      int progress = textProgress;
      int pageLength = 0;
      int lastLine;
      if((lastLine = (currentPage << 1) + 2) > dialogLines.size())
      {
        lastLine = dialogLines.size();
      }
      for(int line = currentPage << 1; line < lastLine; line++)
      {
        pageLength += ((String)dialogLines.elementAt(line)).length();
      }
      // Once the page is fully revealed, the speaker's portrait stops its talking animation.
      if(progress > pageLength)
      {
        for(int index = 0; index < portraits.length; index++)
        {
          if(portraits[index] != null && portraits[index].characterId == speakerId)
          {
            portraits[index].stopTalking();
          }
        }
      }
      // Only the first two portrait slots are animated here.
      for(int index = 0; index < 2; index++)
      {
        if(portraits[index] != null)
        {
          Portrait portrait = portraits[index];
          if(!Portrait.names[portrait.characterId].equals(""))
          {
            portrait.animation.update();
            if(portrait.idle)
            {
              portrait.animation.reset();
            }
            if(portrait.animation.isFinished())
            {
              portrait.animation.reset();
            }
          }
        }
      }
    } else if(showOverlayImage)
    {
      overlayTicks++;
      // The overlay image stays for 50 update calls, about 5 seconds at 100 ms per frame.
      if(overlayTicks > 50)
      {
        overlayTicks = 0;
        showOverlayImage = false;
        overlayImage = null;
      }
    } else if(barsAnimating)
    {
      // The animation ends only when barHeight lands exactly on the target, so the distance must
      // be a multiple of barSpeed.
      if(barHeight == barTargetRange[1])
      {
        barsAnimating = false;
        barRange = barTargetRange;
      } else if(barsShrinking)
      {
        barHeight -= barSpeed;
      } else
      {
        barHeight += barSpeed;
      }
    } else if(cameraMoving)
    {
      // 镜头以定点数(×1000)逐步逼近目标
      camera.velocityY = (cameraTargetY * 1000 - camera.fixedY) / 20;
      // Fixed point with a factor of 1000, closing 1/20 of the remaining gap each tick. Target 200
      // from 0 gives 200000 / 20 = 10000, which is 10 px on the first step.
      camera.velocityX = (cameraTargetX * 1000 - camera.fixedX) / 20;
      camera.fixedX = camera.fixedX + camera.velocityX;
      camera.fixedY = camera.fixedY + camera.velocityY;
      camera.posX = camera.fixedX / 1000;
      camera.posY = camera.fixedY / 1000;
      // Once within 16 px on both axes, the camera snaps to the target and the move ends.
      if(camera.posX > cameraTargetX - 16 && camera.posX < cameraTargetX + 16 && camera.posY > cameraTargetY - 16 && camera.posY < cameraTargetY + 16)
      {
        cameraMoving = false;
        camera.posX = cameraTargetX;
        camera.posY = cameraTargetY;
      }
      // Scrolling follows the camera only when the map is wider than the screen. The offset is
      // kept within 0 to mapWidth - SCREEN_WIDTH.
      if(TileMap.columns * TileMap.tileWidth > SCREEN_WIDTH)
      {
        if(camera.getCenterX() - scrollX < SCREEN_WIDTH / 2 && camera.velocityX < 0)
        {
          prevScrollX = scrollX;
          // Velocity is in thousandths, so dividing by 1000 gives whole pixels.
          scrollX += camera.velocityX / 1000;
          prevScrollY = scrollY;
          if(scrollX <= 0)
          {
            scrollX = 0;
          }
          map.refreshView();
        }
        if(camera.getCenterX() - scrollX > SCREEN_WIDTH / 2 && camera.velocityX > 0)
        {
          prevScrollX = scrollX;
          scrollX += camera.velocityX / 1000;
          prevScrollY = scrollY;
          if(scrollX >= TileMap.columns * TileMap.tileWidth - SCREEN_WIDTH)
          {
            scrollX = TileMap.columns * TileMap.tileWidth - SCREEN_WIDTH;
          }
          map.refreshView();
        }
      }
      if(TileMap.rows * TileMap.tileHeight > SCREEN_HEIGHT)
      {
        if(camera.getCenterY() - scrollY < SCREEN_HEIGHT / 2 && camera.velocityY < 0)
        {
          prevScrollY = scrollY;
          scrollY += camera.velocityY / 1000;
          prevScrollX = scrollX;
          if(scrollY <= 0)
          {
            scrollY = 0;
          }
          map.refreshView();
        }
        if(camera.getCenterY() - scrollY > SCREEN_HEIGHT / 2 && camera.velocityY > 0)
        {
          prevScrollY = scrollY;
          scrollY += camera.velocityY / 1000;
          prevScrollX = scrollX;
          if(scrollY >= TileMap.rows * TileMap.tileHeight - SCREEN_HEIGHT)
          {
            scrollY = TileMap.rows * TileMap.tileHeight - SCREEN_HEIGHT;
          }
          map.refreshView();
        }
      }
      for(int index = 0; index < actors.size(); index++)
      {
        Actor actor = (Actor)actors.elementAt(index);
        actor.update();
      }
    } else if(inputEnabled)
    {
      // Each direction key zeroes the other axis, so movement is always along a single axis.
      // Direction values 1 to 4 are up, down, left, right.
      if(player.mode == 1)
      {
        if(isKeyHit(2048))
        {
          player.velocityX = 0;
          player.velocityY = -player.speed;
          player.direction = 1;
        }
        if(isKeyUp(2048))
        {
          player.velocityY = 0;
        }
        if(isKeyHit(4096))
        {
          player.velocityX = 0;
          player.velocityY = player.speed;
          player.direction = 2;
        }
        if(isKeyUp(4096))
        {
          player.velocityY = 0;
        }
        if(isKeyHit(8192))
        {
          player.velocityY = 0;
          player.velocityX = -player.speed;
          player.direction = 3;
        }
        if(isKeyUp(8192))
        {
          player.velocityX = 0;
        }
        if(isKeyHit(16384))
        {
          player.velocityY = 0;
          player.velocityX = player.speed;
          player.direction = 4;
        }
        if(isKeyUp(16384))
        {
          player.velocityX = 0;
        }
        if(isKeyPressed(32768))
        {
          // 与身边的角色对话
          for(int index = 1; index < actors.size(); index++)
          {
            Actor actor = (Actor)actors.elementAt(index);
            int playerLeft = player.posX - player.width / 2;
            int playerTop = player.posY - player.height / 2;
            int playerWidth = player.width;
            int playerHeight = player.height;
            int actorLeft = actor.posX - 24;
            int actorTop = actor.posY - 24;
            if(rectsOverlap(playerLeft, playerTop, playerWidth, playerHeight, actorLeft, actorTop, 48, 48) && actor.visible)
            {
              for(int eventIndex = 0; eventIndex < map.events.size(); eventIndex++)
              {
                MapEvent event;
                // Only the first type-2 event bound to this actor starts a script.
                if((event = (MapEvent)map.events.elementAt(eventIndex)).type == 2 && event.actor.id == actor.id)
                {
                  Script script = ScInterpreter.allocScript(event.script, event.actor, false);
                  ScInterpreter.startScript(script);
                  break;
                }
              }
            }
          }
          // 拾取身边的宝物
          for(int index = 0; index < pickups.size(); index++)
          {
            Pickup pickup;
            if((pickup = (Pickup)pickups.elementAt(index)).visible && !pickup.collected)
            {
              int playerLeft = player.posX - 6;
              int playerTop = player.posY - 4;
              int pickupLeft = pickup.posX - 24;
              int pickupTop = pickup.posY - 24;
              // The player's 12 x 8 feet box is tested against a 48 x 48 box around the pickup.
              if(rectsOverlap(playerLeft, playerTop, 12, 8, pickupLeft, pickupTop, 48, 48))
              {
                items[pickup.itemIndex].isPickedUp = true;
                StringBuffer stringBuffer = new StringBuffer();
                for(int effectIndex = 0; effectIndex < items[pickup.itemIndex].effects.length; effectIndex++)
                {
                  // Kind 0 draws from enemyGroups and kind 1 from abilityRefs. Each adds a random
                  // quantity within range1..range2 and appends a "name x n|" line, where "|"
                  // separates dialog lines.
                  if(items[pickup.itemIndex].effects[effectIndex].kind == 0)
                  {
                    int quantity = randomInRange(items[pickup.itemIndex].effects[effectIndex].range1, items[pickup.itemIndex].effects[effectIndex].range2);
                    for(int count = 0; count < quantity; count++)
                    {
                      inventory.add(enemyGroups[items[pickup.itemIndex].effects[effectIndex].order]);
                    }
                    stringBuffer.append(new String(enemyGroups[items[pickup.itemIndex].effects[effectIndex].order].name + " x " + quantity + "|"));
                  } else if(items[pickup.itemIndex].effects[effectIndex].kind == 1)
                  {
                    int quantity = randomInRange(items[pickup.itemIndex].effects[effectIndex].range1, items[pickup.itemIndex].effects[effectIndex].range2);
                    for(int count = 0; count < quantity; count++)
                    {
                      inventory.add(abilityRefs[items[pickup.itemIndex].effects[effectIndex].order]);
                    }
                    stringBuffer.append(new String(abilityRefs[items[pickup.itemIndex].effects[effectIndex].order].name + " x " + quantity + "|"));
                  }
                }
                if(items[pickup.itemIndex].money != 0)
                {
                  Hero.money += items[pickup.itemIndex].money;
                  stringBuffer.append(new String("金钱：" + items[pickup.itemIndex].money));
                }
                showDialog(stringBuffer.toString(), 0, 0, 0, true);
                // Marking the pickup collected keeps it from being taken again on the next press.
                pickup.collected = true;
                pickup.animState = 1;
              }
            }
          }
        }
        if(isKeyPressed(262144))
        {
          // Opens the menu state with paging and selection reset to the top.
          state = 104;
          menuPage = 0;
          menuScroll = 0;
          menuSelection = 0;
          resetCounters();
          if(player != null)
          {
            player.stopAction();
          }
        }
        if(isKeyPressed(256))
        {
          showDialog(currentTaskText(), 0, 0, 0, true);
        }
        if(player.velocityX == 0 && player.velocityY == 0)
        {
          player.animState = 0;
        } else
        {
          player.animState = 1;
        }
      }
    } else if(player.mode == 1 && player.curAction != null)
    {
      if(player != null)
      {
        player.stopAction();
      }
      resetCounters();
    }
    player.update();
    tick();
    updateOverlay();
    updatePickups();
    // Mode 12 skips the map-edge and tile collision checks entirely.
    if(player.mode != 12)
    {
      // Leaving an 8 px margin inside the map bounds reverts the move.
      if(player.posY - 8 >= 0 && player.posY + 8 <= TileMap.getPixelHeight())
      {
        if(player.posX - 8 >= 0 && player.posX + 8 <= TileMap.getPixelWidth())
        {
          // 角色碰撞框四个角所在的图块
          int rightCol = (player.posX + 6) / 16;
          int bottomRow = (player.posY + 4) / 16;
          int rightCol2 = (player.posX + 6) / 16;
          int topRow = (player.posY - 4) / 16;
          int leftCol = (player.posX - 6) / 16;
          int bottomRow2 = (player.posY + 4) / 16;
          int leftCol2 = (player.posX - 6) / 16;
          int topRow2 = (player.posY - 4) / 16;
          if(map.isBlocked(rightCol, bottomRow) || map.isBlocked(rightCol2, topRow) || map.isBlocked(leftCol, bottomRow2) || map.isBlocked(leftCol2, topRow2))
          {
            player.undoMove();
            // 撞到拐角时沿墙滑动
            if(player.velocityX == 0)
            {
              if(player.velocityY < 0)
              {
                if(!map.isBlocked(leftCol2, topRow2))
                {
                  player.posX -= 2;
                  player.shift(0, -2);
                  player.prevX = player.posX;
                  scrollSprites(0, -2);
                } else if(!map.isBlocked(rightCol2, topRow))
                {
                  player.posX += 2;
                  player.shift(0, 2);
                  player.prevX = player.posX;
                  scrollSprites(0, 2);
                }
              } else if(player.velocityY > 0)
              {
                if(!map.isBlocked(leftCol, bottomRow2))
                {
                  player.posX -= 2;
                  player.shift(0, -2);
                  player.prevX = player.posX;
                  scrollSprites(0, -2);
                } else if(!map.isBlocked(rightCol, bottomRow))
                {
                  player.posX += 2;
                  player.shift(0, 2);
                  player.prevX = player.posX;
                  scrollSprites(0, 2);
                }
              }
            } else if(player.velocityY == 0)
            {
              if(player.velocityX < 0)
              {
                if(!map.isBlocked(leftCol2, topRow2))
                {
                  player.posY -= 2;
                  player.shift(1, -2);
                  player.prevY = player.posY;
                  scrollSprites(1, -2);
                } else if(!map.isBlocked(leftCol, bottomRow2))
                {
                  player.posY += 2;
                  player.shift(1, 2);
                  player.prevY = player.posY;
                  scrollSprites(1, 2);
                }
              } else if(player.velocityX > 0)
              {
                if(!map.isBlocked(rightCol2, topRow))
                {
                  player.posY -= 2;
                  player.shift(1, -2);
                  player.prevY = player.posY;
                  scrollSprites(1, -2);
                } else if(!map.isBlocked(rightCol, bottomRow))
                {
                  player.posY += 2;
                  player.shift(1, 2);
                  player.prevY = player.posY;
                  scrollSprites(1, 2);
                }
              }
            }
          }
        } else
        {
          player.undoMove();
        }
      } else
      {
        player.undoMove();
      }
    }
    player.finishMove();
    // Followers, meaning actors with id below 3 and a followTarget, walk only while the player
    // actually moved this tick and stand still otherwise.
    if(player.posX == player.prevX && player.posY == player.prevY)
    {
      for(int index = 1; index < actors.size(); index++)
      {
        Actor actor;
        if((actor = (Actor)actors.elementAt(index)).id < 3 && actor.followTarget != -1)
        {
          actor.velocityX = 0;
          actor.velocityY = 0;
          actor.animState = 0;
        }
      }
    } else
    {
      for(int index = 1; index < actors.size(); index++)
      {
        Actor actor;
        if((actor = (Actor)actors.elementAt(index)).id < 3 && actor.followTarget != -1)
        {
          actor.follow(player, actor.followTarget);
          actor.animState = 1;
        }
      }
    }
    for(int index = 1; index < actors.size(); index++)
    {
      Actor actor = (Actor)actors.elementAt(index);
      actor.update();
    }
    // In camera mode 0 the view scrolls once the player passes the screen centre in the direction
    // of travel, clamped to the map edges.
    if(cameraMode == 0)
    {
      if(TileMap.columns * TileMap.tileWidth > SCREEN_WIDTH)
      {
        if(player.getCenterX() - scrollX < SCREEN_WIDTH / 2 && player.velocityX < 0)
        {
          prevScrollX = scrollX;
          scrollX += player.velocityX;
          prevScrollY = scrollY;
          if(scrollX <= 0)
          {
            scrollX = 0;
          }
          map.refreshView();
        }
        if(player.getCenterX() - scrollX > SCREEN_WIDTH / 2 && player.velocityX > 0)
        {
          prevScrollX = scrollX;
          scrollX += player.velocityX;
          prevScrollY = scrollY;
          if(scrollX >= TileMap.columns * TileMap.tileWidth - SCREEN_WIDTH)
          {
            scrollX = TileMap.columns * TileMap.tileWidth - SCREEN_WIDTH;
          }
          map.refreshView();
        }
      }
      if(TileMap.rows * TileMap.tileHeight > SCREEN_HEIGHT)
      {
        if(player.getCenterY() - scrollY < SCREEN_HEIGHT / 2 && player.velocityY < 0)
        {
          prevScrollY = scrollY;
          scrollY += player.velocityY;
          prevScrollX = scrollX;
          if(scrollY <= 0)
          {
            scrollY = 0;
          }
          map.refreshView();
        }
        if(player.getCenterY() - scrollY > SCREEN_HEIGHT / 2 && player.velocityY > 0)
        {
          prevScrollY = scrollY;
          scrollY += player.velocityY;
          prevScrollX = scrollX;
          if(scrollY >= TileMap.rows * TileMap.tileHeight - SCREEN_HEIGHT)
          {
            scrollY = TileMap.rows * TileMap.tileHeight - SCREEN_HEIGHT;
          }
          map.refreshView();
        }
      }
    }
    map.update();
    if(inputEnabled)
    {
      for(int index = 0; index < map.events.size(); index++)
      {
        MapEvent event = (MapEvent)map.events.elementAt(index);
        // At most one map event fires per tick, because the scan stops at the first one that
        // triggers.
        if(event.trigger())
        {
          break;
        }
      }
    }
    scriptEngine.tick();
    // A scene change during the script tick ends this update, so the signs and shake below do not
    // run against the new scene.
    if(sceneChanged)
    {
      return;
    }
    if(inputEnabled)
    {
      for(int index = 0; index < map.signs.length; index++)
      {
        if(rectsOverlap(player.posX - 6, player.posY - 4, 12, 8, map.signs[index].posX - 8, map.signs[index].posY - 8, 16, 16))
        {
          // The sign message is shown on every tick the player's feet box overlaps the 16 x 16
          // sign area.
          showMessage(map.getText(map.signData[index].textId), map.signData[index].messageType, map.signData[index].messageParam, -1);
        }
      }
    }
    // 屏幕震动
    if(shaking)
    {
      shakeTick++;
      // Axis 0 shakes vertically, any other value horizontally. The offset alternates sign each
      // tick with a magnitude of 1 or 2.
      if(shakeAxis == 0)
      {
        if(shakeTick % 2 == 0)
        {
          shakeY = -(1 + Math.abs(random.nextInt() % 2));
        } else
        {
          shakeY = 1 + Math.abs(random.nextInt() % 2);
        }
      } else if(shakeTick % 2 == 0)
      {
        shakeX = -(1 + Math.abs(random.nextInt() % 2));
      } else
      {
        shakeX = 1 + Math.abs(random.nextInt() % 2);
      }
      shakeDuration--;
      // The shake ends only when the count hits exactly 0, so shakeDuration must start positive.
      if(shakeDuration == 0)
      {
        shakeX = 0;
        shakeY = 0;
        shakeTick = 0;
        shaking = false;
      }
    }
  }

  private static void updatePickups()
  {
    for(int index = 0; index < pickups.size(); index++)
    {
      Pickup pickup = (Pickup)pickups.elementAt(index);
      pickup.update();
    }
  }

  private static String currentTaskText()
  {
    String currentTask = "无任务";
    // If several tasks have status 1, the last one in the array is shown.
    for(int index = 0; index < tasks.length; index++)
    {
      if(tasks[index].status == 1)
      {
        currentTask = "当前任务：|" + tasks[index].description;
      }
    }
    return currentTask;
  }

  private void drawScene(Graphics graphics)
  {
    map.drawBackground(graphics);
    map.drawForeground(graphics);
    if(inputEnabled && player.getCenterY() + scrollY + scrollY > 45)
    {
      drawPanel(graphics, SCREEN_WIDTH / 2 - (font.stringWidth(map.name) + 16) / 2, 15, font.stringWidth(map.name) + 16, LINE_HEIGHT + 5);
      graphics.setColor(16777215);
      graphics.drawString(map.name, SCREEN_WIDTH / 2 - font.stringWidth(map.name) / 2, 19, 0);
    }
    if(state == 1511)
    {
      // Only the left half of buttonImage is drawn.
      drawImageRegion(graphics, buttonImage, 0, 0, buttonImage.getWidth() / 2, buttonImage.getHeight(), 5, SCREEN_HEIGHT - buttonImage.getHeight() - 5, 0);
    }
    if(pixelOverlay)
    {
      for(int col = 0; col < 4; col++)
      {
        for(int row = 0; row < 4; row++)
        {
          graphics.drawRGB(pixelBuffer, 0, 60, col * 60, row * 80, 60, 80, true);
        }
      }
    }
    if(showOverlayImage)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(overlayImage, 0, 0, 0);
    }
    if(blackScreen)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
    }
    // Bars are not drawn while the full-screen overlay image is up. The dialog is drawn
    // afterwards, so it sits above the bars.
    if(!showOverlayImage)
    {
      // 上下黑边
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, barHeight);
      graphics.fillRect(0, 320 - barHeight, 240, 320);
    }
    if(dialogActive)
    {
      drawDialog(graphics);
    }
  }

  private void stopMusic()
  {
    try
    {
      // State 400 is STARTED. Only a playing player is stopped.
      if(music != null && music.getState() == 400)
      {
        music.stop();
      }
      return;
    } catch(MediaException e)
    {
      e.printStackTrace();
      return;
    }
  }

  private void playMusic()
  {
    try
    {
      if(music == null)
      {
        return;
      }
      // States 100, 200 and 300 are UNREALIZED, REALIZED and PREFETCHED. prefetch() from
      // UNREALIZED realizes implicitly, so the following realize() has no further effect. A
      // started player falls to default and is left alone.
      switch(music.getState())
      {
        case 100:
          music.prefetch();
          music.realize();
          music.start();
          break;
        case 200:
          music.prefetch();
          music.start();
          break;
        case 300:
          music.start();
          return;
        default:
          return;
      }
    } catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}
