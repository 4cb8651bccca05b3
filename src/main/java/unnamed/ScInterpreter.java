package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Runs compiled .sc scripts one op per call, re-executing the same op while a wait gate holds. The
 * active list and load cache are static, so every interpreter instance shares them.
 */
public final class ScInterpreter
  extends ScriptHost
{
  private GameScreen engine;
  private static Vector activeScripts = new Vector();
  private Stack argStack = new Stack();
  private static Hashtable scriptCache = new Hashtable();
  private Actor currentActor;
  private boolean waitForInput = false;
  /**
   * Maps script directions 0..3 to facing values. Op 7 indexes this only for arguments below 8, so
   * those must be 0..3.
   */
  private int[] directionMap = { 2, 1, 3, 4 };

  public ScInterpreter(GameScreen paramGameScreen)
  {
    engine = paramGameScreen;
    registerNames();
  }

  /**
   * Gives every listed name a zero-valued entry in cacheMap unless a global already exists, so
   * lookups by these names find something before any script sets them.
   */
  private static void registerNames()
  {
    for (int i = 0; i < Names.names.length; i++) {
      Variable localVariable;
      if (World.findGlobalVariable(Names.names[i]) == null) {
        localVariable = new Variable(Names.names[i], 0);
        GameScreen.cacheMap.put(Names.names[i], localVariable);
      }
    }
  }

  /**
   * Starting an already active script does not re-init it or add it twice. Player control
   * (firstStart) is switched off either way.
   */
  public static void startScript(Script paramScript)
  {
    if (!activeScripts.contains(paramScript)) {
      paramScript.isRunning = true;
      paramScript.jumpToMain();
      activeScripts.addElement(paramScript);
    }
    GameScreen.firstStart = false;
  }

  /**
   * Besides leaving the active list, the script loses its variables, so a cached instance restarts
   * with none.
   */
  private static synchronized void stopScript(Script paramScript)
  {
    activeScripts.removeElement(paramScript);
    paramScript.globals.removeAllElements();
  }

  public final void stopAll() {
    currentActor = null;
    // Emptying the cache makes the next loadScript re-read each file from the stream.
    scriptCache.clear();
    for (int i = activeScripts.size() - 1; i >= 0; i--) {
      Script localScript = (Script)activeScripts.elementAt(i);
      stopScript(localScript);
    }
    GameScreen.firstStart = true;
  }

  /**
   * A name without the extension gets it, so "intro" and "intro.sc" share one cache key. A cache
   * hit returns the first loaded instance, keeping the actor and looping flag it was built with.
   */
  public static Script loadScript(String paramString, Actor paramActor, boolean paramBoolean)
  {
    Script localScript = null;
    if (!paramString.endsWith(".sc")) {
      paramString = new StringBuffer().append(paramString).append(".sc").toString();
    }
    if (scriptCache.containsKey(paramString)) {
      return (Script)scriptCache.get(paramString);
    }
    try {
      localScript = new Script(paramActor);
      int i;
      // Any name containing "s1.sc" is marked as a stage script.
      if ((i = paramString.indexOf("s1.sc")) != -1) {
        localScript.isStageScript = true;
      }
      localScript.looping = paramBoolean;
      DataInputStream localDataInputStream;
      // Layout is: short op count, the ops, the entry table, the global variables, the local
      // variables. Every section is read in order, so none may be skipped.
      short s1 = (localDataInputStream = GameUtil.openStream(paramString))
        .readShort();
      localScript.opCount = s1;
      localScript.codes = new short[s1];
      localScript.args = new int[s1][];
      localScript.strings = new String[s1][];

      int k = 0;
      int m = 0;
      for (int n = 0; n < s1; n++)
      {
        int i1 = n;
        short s2 = localDataInputStream.readShort();
        localScript.codes[i1] = s2;
        // The per-opcode tables give fixed operand counts; -1 means the count follows in the
        // stream. The string count comes before the int count, matching these reads.
        int i2 = opDeltas[s2];
        int i3 = opParamCounts[s2];
        if (i2 == -1) {
          i2 = localDataInputStream.readInt();
        }
        localScript.strings[i1] = new String[i2];
        if (i3 == -1) {
          i3 = localDataInputStream.readInt();
        }
        localScript.args[i1] = new int[i3];
        readOperands(localScript, i1, localDataInputStream);
      }
      // Each entry is a UTF name, a byte and a short, keyed by name, so a duplicate name keeps the
      // last one.
      short s3 = localDataInputStream.readShort();
      for (k = 0; k < s3; k++) {
        String str1 = localDataInputStream.readUTF();
        byte b = localDataInputStream.readByte();
        short s4 = localDataInputStream.readShort();
        localScript.labels.put(str1, new ScriptEntry(str1, b, s4));
      }
      // Globals go both into cacheMap, replacing any same-named one, and into this script's
      // variable list.
      short s5 = localDataInputStream.readShort();
      for (k = 0; k < s5; k++) {
        String str2 = localDataInputStream.readUTF();
        int i4 = localDataInputStream.readInt();
        Variable localVariable = new Variable(str2, i4);
        GameScreen.cacheMap.put(str2, localVariable);
        localScript.globals.addElement(localVariable);
      }
      // Locals are kept only in the script's own list.
      short s6 = localDataInputStream.readShort();
      for (k = 0; k < s6; k++) {
        localScript.globals.addElement(new Variable(localDataInputStream.readUTF(), localDataInputStream.readInt()));
      }
      localDataInputStream.close();
      scriptCache.put(paramString, localScript);
      return localScript;
    } catch (IOException localIOException) {
      return localScript;
    }
  }

  /**
   * Strings are read before ints because each op stores its strings ahead of its ints.
   */
  private static void readOperands(Script paramScript, int paramInt, DataInputStream paramDataInputStream) throws IOException {
    for (int i = 0; i < paramScript.strings[paramInt].length; i++)
      paramScript.strings[paramInt][i] = paramDataInputStream.readUTF();
    for (int i = 0; i < paramScript.args[paramInt].length; i++)
      paramScript.args[paramInt][i] = paramDataInputStream.readInt();
  }

  public final void runAll()
  {
    // Player control is back on each frame and stays on only if no running script reaches step's
    // body.
    GameScreen.firstStart = true;
    for (int i = 0; i < activeScripts.size(); i++) {
      Script localScript = (Script)activeScripts.elementAt(i);
      step(localScript);
      // A script that stopped has left the list, and the next one has moved into its place.
      if (!activeScripts.contains(localScript))
        i--;
    }
  }

  private void step(Script paramScript) {
    if (paramScript.isRunning) {
      GameScreen.firstStart = false;
      // Reaching the last op index ends the run without executing that op.
      if (paramScript.currentIndex >= paramScript.opCount - 1) {
        paramScript.isRunning = false;
      } else {
        paramScript.isRunning = true;
        if (paramScript.timer != null)
        {
          // While the timer is waiting, nothing runs until the current time passes the stored
          // deadline.
          if (paramScript.timer.waiting) {
            if (System.currentTimeMillis() <= paramScript.timer.until)
              return;
            paramScript.timer.waiting = true;
          }
        }
        // Each gate below returns before currentIndex advances, so the same op is tried again on
        // the next call.
        if ((waitForInput) && 
          (GameScreen.hasQueuedScenes()))
          return;
        if (engine.cameraMoving)
          return;
        if (GameScreen.backgroundLoaded)
          return;
        if (engine.pathReady)
          return;
        // skipInput lets a script keep running through loading and pending events.
        if (!paramScript.skipInput) {
          if (engine.loading)
            return;
          if (GameScreen.hasPendingEvent())
            return;
        }
        switch (paramScript.codes[paramScript.currentIndex]) {
        case 0: {
          String str1 = paramScript.getString(0);
          int i1 = paramScript.resolveArg(0);
          Variable localVariable;
          if ((localVariable = World.findVariable(paramScript, str1)) == null) {
            Variable newVariable = new Variable(str1, i1);
            GameScreen.cacheMap.put(str1, newVariable);
          } else {
            localVariable.setValue(i1);
          }
          break;
        }
        // Falls through only when the named variable, counter or mission state equals arg 0;
        // otherwise jumps to arg 1. A name found in none of the three always jumps.
        case 1: {
          String name = paramScript.getString(0);
          int i2 = paramScript.resolveArg(0);
          int i3 = paramScript.resolveArg(1);
          Variable localVariable;
          Counter localCounter;
          if ((localVariable = 
            World.findVariable(paramScript, name)) != null) {
            if (localVariable.getValue() != i2) {
              gotoLine(paramScript, i3);
            }
          } else if ((localCounter = 
            World.findCounter(name)) != null) {
            if (localCounter.getValue() != i2)
              gotoLine(paramScript, i3);
          } else {
            Mission localMission = World.findMissionByName(name);
            if (localMission != null)
            {
              if (localMission.state != i2) {
                gotoLine(paramScript, i3);
              }
            }
            else {
              gotoLine(paramScript, i3);
            }
          }
          break;
        }
        // Jumps when the value is at most arg 0, so it falls through only when greater. Lookup
        // order and the unknown-name jump match op 1.
        case 2: {
          String name = paramScript.getString(0);
          int i3 = paramScript.resolveArg(0);
          int i4 = paramScript.resolveArg(1);
          Variable localVariable;
          Counter localCounter;
          if ((localVariable = 
            World.findVariable(paramScript, name)) != null) {
            if (localVariable.getValue() <= i3) {
              gotoLine(paramScript, i4);
            }
          } else if ((localCounter = 
            World.findCounter(name)) != null) {
            if (localCounter.getValue() <= i3)
              gotoLine(paramScript, i4);
          } else {
            Mission localMission = World.findMissionByName(name);
            if (localMission != null)
            {
              if (localMission.state <= i3) {
                gotoLine(paramScript, i4);
              }
            }
            else {
              gotoLine(paramScript, i4);
            }
          }
          break;
        }
        // Jumps when the value is at least arg 0, so it falls through only when smaller.
        case 3: {
          String name = paramScript.getString(0);
          int i4 = paramScript.resolveArg(0);
          int i5 = paramScript.resolveArg(1);
          Variable localVariable;
          Counter localCounter;
          if ((localVariable = 
            World.findVariable(paramScript, name)) != null) {
            if (localVariable.getValue() >= i4) {
              gotoLine(paramScript, i5);
            }
          } else if ((localCounter = 
            World.findCounter(name)) != null) {
            if (localCounter.getValue() >= i4)
              gotoLine(paramScript, i5);
          } else {
            Mission localMission = World.findMissionByName(name);
            if (localMission != null)
            {
              if (localMission.state >= i4) {
                gotoLine(paramScript, i5);
              }
            }
            else {
              gotoLine(paramScript, i5);
            }
          }
          break;
        }
        case 4: {
          // first token names the target, the rest is a postfix expression
          String[] tokens = paramScript.strings[paramScript.currentIndex];
          Stack localStack1 = new Stack();
          Variable localResult;
          localResult = World.findResult(paramScript, tokens[0]);
          for (int i5 = 1; i5 < tokens.length; i5++) {
            String str2 = tokens[i5];
            if (str2.equals("+") || 
              str2.equals("-") || 
              str2.equals("*") || 
              str2.equals("/"))
            {
              // The first pop is the right operand: "10 3 -" gives 7. Division truncates toward
              // zero, and a zero divisor throws ArithmeticException.
              int i8 = resolveValue(paramScript, (String)localStack1.pop());
              int i10 = resolveValue(paramScript, (String)localStack1.pop());
              int i7 = str2.equals("+") ? i10 + i8 : str2.equals("-") ? i10 - i8 : str2.equals("*") ? i10 * i8 : i10 / i8;
              localStack1.push(new Integer(i7).toString());
            } else {
              localStack1.push(str2);
            }
          }
          int i6 = resolveValue(paramScript, (String)localStack1.pop());
          localResult.setValue(i6);
          break;
        }
        case 5: {
          currentActor = 
            ((Actor)GameScreen.findSceneById(paramScript.resolveArg(0)));
          // Offsets to the tile centre: with a tile width of 16, x 32 becomes 40.
          int i6 = paramScript.resolveArg(1) + TileMap.tileWidth / 2;
          int i7 = paramScript.resolveArg(2) + TileMap.tileHeight / 2;
          currentActor.setPosition(i6, i7);
          // An id 0 actor is assumed to be an NpcActor and is also registered with the map.
          if (currentActor.id == 0) {
            NpcActor localNpcActor1 = (NpcActor)currentActor;
            GameScreen.map.addNpc(localNpcActor1);
          }
          break;
        }
        case 6: {
          currentActor = 
            ((Actor)GameScreen.findSceneById(paramScript.resolveArg(0)));
          int i7 = paramScript.resolveArg(1);
          int i9 = paramScript.resolveArg(2);
          break;
        }
        case 7:
          currentActor = 
            ((Actor)GameScreen.findSceneById(paramScript.resolveArg(0)));
          // Values of 8 and above are commands; lower values are directions through directionMap.
          if (paramScript.resolveArg(1) >= 8) {
            currentActor.setCommand(
              paramScript.resolveArg(1));
          } else {
            currentActor.level = 
              directionMap[paramScript.resolveArg(1)];
            currentActor.action = 0;
          }
          break;
        case 8: {
          currentActor = 
            ((Actor)GameScreen.findSceneById(paramScript.resolveArg(0)));
          // Pixel coordinates become tiles by dividing by 16, so 40 gives tile 2.
          int i9 = paramScript.resolveArg(1) / 16;
          int i10 = paramScript.resolveArg(2) / 16;
          currentActor.setTile(i9, i10);
          currentActor.solid = true;
          break;
        }
        case 9: {
          String str1 = paramScript.getString(0);
          // Layer and level are set before loadLevel so the load sees them.
          engine.currentLayer = paramScript.resolveArg(0);
          engine.level = paramScript.resolveArg(1);
          engine.loadLevel(str1);
          break;
        }
        case 10:
          engine.releaseLayers();
          break;
        case 13: {
          int i10 = paramScript.resolveArg(0);
          // Waits arg 0 milliseconds. A script without a timer does not wait at all.
          long l = System.currentTimeMillis() + i10;
          if (paramScript.timer != null) {
            paramScript.timer.waiting = true;
            paramScript.timer.until = l;
          }
          break;
        }
        case 14:
          gotoLine(paramScript, 
            paramScript.resolveArg(0));
          break;
        case 15:
          logUnknownCommand(paramScript);
          break;
        // Only a mission in state 0 is accepted; other states are just printed.
        case 20: {
          int i13 = paramScript.resolveArg(0);
          Mission localMission1 = World.findMission(i13);
          System.out.println(new StringBuffer().append("mission id = ").append(i13).toString());
          System.out.println(new StringBuffer().append("mission state = ").append(localMission1.state).toString());
          if (localMission1.state == 0) {
            localMission1.accept();
            System.out.println(new StringBuffer().append("接受后mission state = ").append(localMission1.state).toString());
          }
          break;
        }
        case 21: {
          int i14 = paramScript.resolveArg(0);
          Mission localMission2;
          if ((localMission2 = 
            World.findMission(i14)) != null) {
            localMission2.complete();
          }
          break;
        }
        case 24:
          placeObject(paramScript);
          break;
        case 27: {
          String str1 = paramScript.getString(0);
          int i15 = paramScript.resolveArg(0);
          int i16 = paramScript.resolveArg(1);
          int i17 = 
            GameScreen.map.mapIdOf(
            new StringBuffer().append(str1).append(".map").toString());
          // The script is stopped here; currentIndex still advances below, but the script is no
          // longer in the active list.
          engine.setCameraTarget(i17, i15, i16, -1);
          stopScript(paramScript);
          break;
        }
        case 28: {
          currentActor = 
            ((Actor)GameScreen.findSceneById(paramScript.resolveArg(0)));
          int i17 = paramScript.resolveArg(1);
          break;
        }
        case 30: {
          String str1 = paramScript.getString(0);
          int i17 = paramScript.resolveArg(0);
          int i18 = paramScript.resolveArg(1);
          Variable localVariable = World.declareVariable(paramScript, str1);
          localVariable.setValue(
            GameUtil.randomRange(
            i17, i18));
          break;
        }
        case 31: {
          int i17 = paramScript.resolveArg(0);
          // Marks the hero unlocked and unlocks it at its own tableLevel; op 32 clears only the
          // flag.
          GameScreen.heroUnlocked[i17] = 1;
          GameScreen.heroes[i17].init(i17, 
            GameScreen.heroes[i17].tableLevel);
          break;
        }
        case 32: {
          int i17 = 
            paramScript.resolveArg(0);
          GameScreen.heroUnlocked[i17] = 0;
          break;
        }
        case 34: {
          int i17 = paramScript.resolveArg(0);
          break;
        }
        case 35: {
          String str1 = paramScript.getString(0);
          engine.showDialog(str1, 0, 0, 0, true);
          break;
        }
        case 37:
          callEngineArgs(paramScript);
          break;
        case 39: {
          int i17 = paramScript.resolveArg(0);
          int i18 = paramScript.resolveArg(1);
          int i19 = paramScript.resolveArg(2);
          break;
        }
        case 42: {
          int i17 = paramScript.resolveArg(0);
          boolean bool = paramScript.resolveArg(1) != 0;
          Actor localActor;
          localActor = (Actor)GameScreen.findSceneById(i17);
          localActor.visible = bool;
          break;
        }
        case 43: {
          int i17 = paramScript.resolveArg(0);
          engine.startTransition(i17);
          break;
        }
        case 44: {
          int i17 = paramScript.resolveArg(0);
          int i11 = paramScript.resolveArg(1);
          break;
        }
        case 46: {
          currentActor = 
            ((Actor)GameScreen.findSceneById(paramScript.resolveArg(0)));
          int i11 = paramScript.resolveArg(1) / 16;
          int i12 = paramScript.resolveArg(2) / 16;
          currentActor.setTile(i11, i12);
          currentActor.solid = false;
          break;
        }
        case 47: {
          int i12 = paramScript.resolveArg(0);
          Mission localMission3;
          if ((localMission3 = 
            World.findMission(i12)) != null) {
            // State 3 is what this op sets when a mission is abandoned. Only missions whose type
            // is not 0 post a message.
            localMission3.state = 3;
            if (localMission3.type != 0)
              GameScreen.mapEvents.addElement(new Message(new StringBuffer().append("放弃任务：").append(localMission3.title).toString()));
          }
          break;
        }
        case 48: {
          int i17 = paramScript.resolveArg(0);
          break;
        }
        case 49: {
          // One flag drives both: looping runs the next op in the same call, and skipInput
          // bypasses the loading and event gates.
          boolean bool = paramScript.resolveArg(0) != 0;
          paramScript.looping = bool;
          paramScript.skipInput = bool;
          break;
        }
        case 50: {
          int i17 = paramScript.resolveArg(0);
          int i13 = paramScript.resolveArg(1);
          int i14 = paramScript.resolveArg(2);
          break;
        }
        // Stops without advancing currentIndex; the next runAll finds it not running and removes
        // it.
        case 52:
          paramScript.isRunning = false;
          return;
        case 54:
          engine.reset();
          engine.busy = true;
          break;
        case 55:
          System.out.println("尚未编写");
          break;
        case 58: {
          boolean bool = paramScript.resolveArg(0) != 0;
          GameScreen.setFastMode(bool);
          break;
        }
        case 59: {
          String str1 = paramScript.getString(0);
          int i14 = paramScript.resolveArg(0);
          int i15 = paramScript.resolveArg(1);
          int i16 = paramScript.resolveArg(2);
          int i17 = paramScript.resolveArg(3);
          // This flag belongs to the interpreter, so while scenes are queued it holds back every
          // script, not just this one.
          waitForInput = (paramScript.resolveArg(4) != 0);
          Task localTask;
          (localTask = new Task(str1, i14))
            .setPosition(i15, i16);
          localTask.runner.setAnimation(i17);
          localTask.status = 0;
          GameScreen.gameObjects.addElement(localTask);
          break;
        }
        case 60: {
          String str1 = paramScript.getString(0);
          int i16 = paramScript.resolveArg(0);
          Variable localVariable1;
          if ((localVariable1 = 
            paramScript.findLocal(str1)) == null) {
            Variable localVariable3 = new Variable(str1, i16);
            // Unlike op 62, the new local goes only into locals.
            paramScript.locals.addElement(localVariable3);
          } else {
            localVariable1.setValue(i16);
          }
          break;
        }
        // Pushes a numeric literal as-is, or else the value of the named variable, which must then
        // exist. argStack is shared by all scripts of this interpreter.
        case 61: {
          String str1 = paramScript.getString(0);
          int i18 = 0;
          try {
            i18 = Integer.parseInt(str1);
          } catch (Exception localException) {
            i18 = World.findVariable(paramScript, str1).getValue();
          }
          argStack.push(new Integer(i18));
          break;
        }
        case 62: {
          String str1 = paramScript.getString(0);
          // Pops the value pushed by op 61 and binds it to a new local, also added to the script's
          // variable list.
          int i20 = ((Integer)argStack.pop()).intValue();
          Variable localVariable4 = new Variable(str1, i20);
          paramScript.locals.addElement(localVariable4);
          paramScript.globals.addElement(localVariable4);
          break;
        }
        case 63:
          // An empty stack ends the script. Otherwise the block is cleared first, and the popped
          // value is taken as the line to resume at.
          if (argStack.isEmpty()) {
            paramScript.isRunning = false;
            break;
          }
          paramScript.popLocals();
          gotoLine(paramScript, ((Integer)argStack.pop()).intValue());
          break;
        case 65: {
          int i20 = paramScript.resolveArg(0);
          Variable localVariable5 = World.declareVariable(paramScript, paramScript.getString(0));
          localVariable5.setValue(0);
          break;
        }
        case 66:
          paramScript.pushLocals();
          break;
        case 67:
          GameScreen.cacheMap.remove(paramScript.getString(0));
          break;
        case 68: {
          int i20 = paramScript.resolveArg(0);
          int i21 = paramScript.resolveArg(1);
          engine.setViewOffset(i20, i21);
          break;
        }
        case 69: {
          int i20 = paramScript.resolveArg(0);
          // Both colours are hex strings: "FF0000" parses to 16711680.
          int i22 = Integer.parseInt(paramScript.getString(0), 16);
          int i23 = Integer.parseInt(paramScript.getString(1), 16);
          engine.startFlash(i20, i22, i23);
          break;
        }
        case 71:
          callEngine(paramScript);
          break;
        default:
          break;
        }
        paramScript.currentIndex += 1;
        if (paramScript.looping)
          step(paramScript);
      }
    }
    else stopScript(paramScript);
  }

  /**
   * Dispatches engine calls by sub-command arg 0; their operands come from the op's strings.
   */
  private void callEngine(Script paramScript)
  {
    switch (paramScript.resolveArg(0)) {
    case 0:
      String str = paramScript.getString(0);
      engine.loadBackground(str);
      break;
    case 1:
      engine.showDialog(
        paramScript.getString(0), 
        paramScript.getString(1), 
        paramScript.getString(2));
      break;
    case 2:
      engine.showMessage(
        paramScript.getString(0), 
        paramScript.getString(1));
      break;
    case 3:
      // Needs at least four string operands, each a decimal integer.
      int[] arrayOfInt = new int[4];
      for (int i = 0; i < arrayOfInt.length; i++) {
        arrayOfInt[i] = Integer.parseInt(paramScript.getString(i));
      }
      engine.setTargetPath(arrayOfInt);
      break;
    case 4:
      // "1" gives (true, 1), "0" gives (false, 0), and any other string gives (false, 1).
      boolean bool = paramScript.getString(0).equals("1");
      int j = paramScript.getString(0).equals("0") ? 0 : 1;
      engine.fillShadow(bool, j);
      break;
    case 5:
      int k = Integer.parseInt(paramScript.getString(0));
      GameScreen.setItemSelected(k);
      break;
    case 6:
      int m;
      // Operand 0 plays sound 1; any other n plays n*10, so 3 plays 30.
      if ((m = Integer.parseInt(paramScript.getString(0))) == 0)
      {
        m = 1; } else {
        m *= 10;
      }
      GameScreen.playSound(m);
      break;
    case 7:
      engine.state = 1511;
      break;
    default:
      break;
    }
  }

  /**
   * The first int is the sequence id and the rest are its arguments: ints [5, 1, 2] call
   * startSequence(5, [1, 2]). At least one int is required.
   */
  private void callEngineArgs(Script paramScript) {
    int i = paramScript.resolveArg(0);
    int[] arrayOfInt = new int[paramScript.args[paramScript.currentIndex].length - 1];
    for (int j = 0; j < arrayOfInt.length; j++) {
      arrayOfInt[j] = paramScript.resolveArg(j + 1);
    }
    engine.startSequence(i, arrayOfInt);
  }

  /**
   * A token starting with a digit or '-' is parsed as a number, so "-3" reads as -3.
   * Names are tried as variable, then counter, else 0.
   */
  private static int resolveValue(Script paramScript, String paramString) {
    if (Character.isDigit(paramString.charAt(0)) || paramString.charAt(0) == '-') {
      return Integer.parseInt(paramString);
    }
    Variable localVariable;
    if ((localVariable = World.findVariable(paramScript, paramString)) != null)
      return localVariable.getValue();
    Counter localCounter;
    if ((localCounter = World.findCounter(paramString)) != null)
      return localCounter.getValue();
    return 0;
  }

  /**
   * Sets currentIndex one short of the target because step adds 1 after every op: gotoLine(s, 12)
   * leaves currentIndex 11, and 12 runs next.
   */
  private static void gotoLine(Script paramScript, int paramInt) {
    paramScript.currentIndex = (paramInt - 1);
    System.out.println(new StringBuffer().append("ScInterPreter.GotoLine()").append(paramScript.currentIndex + 1).toString());
  }

  /**
   * Int operands in order: id, x, y, two values passed through, a flag, a value and a second flag.
   */
  private static void placeObject(Script paramScript) {
    int i = paramScript.resolveArg(0);
    int j = paramScript.resolveArg(1);
    int k = paramScript.resolveArg(2);
    int m = paramScript.resolveArg(3);
    int n = paramScript.resolveArg(4);
    // -1 means pick a random walkable position
    if ((j == -1) || (k == -1)) {
      // Both coordinates are redrawn, even if only one was -1, each in 0 to half the TileMap
      // size minus one, until the map reports the spot walkable.
      while (!GameScreen.map.isWalkable(
        j = 
        GameUtil.nextPositive() % (
        TileMap.width >> 1), 
        k = 
        GameUtil.nextPositive() % (
        TileMap.height >> 1)));
    }
    String str = paramScript.getString(0);
    boolean bool = paramScript.resolveArg(5) != 0;
    int i1 = paramScript.resolveArg(6);
    boolean bool1 = paramScript.resolveArg(7) != 0;
    World.spawnActor(GameScreen.map, j, k, m, n, i, bool, str, i1, bool1);
  }

  private static void logUnknownCommand(Script paramScript) {
    String str1 = paramScript.getString(0);
    String[] arrayOfString = new String[paramScript.strings[paramScript.currentIndex].length - 1];
    for (int i = 0; i < arrayOfString.length; i++) {
      arrayOfString[i] = paramScript.getString(i + 1);
    }

    boolean bool = true;
    String str2;
    for (int j = 0; j < ColorTable.chars.length; j++) {
      if (str1.charAt(0) == ColorTable.chars[j]) {
        bool = false;
        break;
      }
    }
    if (bool)
      str2 = new StringBuffer().append('D').append(str1).toString();
  }
}
