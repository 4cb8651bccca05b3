/*
 * Loads compiled script files into per-op code, string and int arrays, caches them by file name,
 * and runs the active ones one op at a time. The usual order is loadScript, then startScript to
 * add the script to the shared active list, then runAll once per call from the host, which steps
 * every active script in turn. step holds an op while a timer, animation, camera, background, bar,
 * talk or scripted-walk gate is up, and otherwise runs it and advances currentIndex. Ops share the
 * static active list and cache, GameScreen's variables and playerControl flag, and this instance's
 * argStack, which carries values and return lines between ops 61, 62 and 63.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class ScInterpreter
  extends ScriptHost
{
  /**
   * The screen that display, camera, talk and map ops go through; its flags also gate step.
   */
  private GameScreen engine;
  /**
   * Static, so all interpreters share one active list; runAll walks it in order and stopScript
   * removes from it.
   */
  private static Vector activeScripts = new Vector();
  /**
   * Per instance: op 61 pushes values, op 62 pops one into a new local, and op 63 pops a line to
   * jump back to.
   */
  private Stack argStack = new Stack();
  /**
   * Keyed by file name with ".sc"; a second load of the same file returns the same Script object,
   * with its current index and variables. stopAll empties it so later loads re-read the files.
   */
  private static Hashtable scriptCache = new Hashtable();
  /**
   * Set by the actor ops from operand 0 and cleared by stopAll.
   */
  private Actor currentActor;
  /**
   * Only op 59 sets this, and it is per interpreter, so once on it holds every script stepped here
   * while GameScreen.hasTasks() is true.
   */
  private boolean waitForAnimations = false;
  /**
   * Op 7 indexes this with a direction 0 to 3, so direction 2 gives facing 3.
   */
  private int[] directionMap = { 2, 1, 3, 4 };

  /**
   * Each new interpreter runs the name registration again.
   */
  public ScInterpreter(GameScreen screen)
  {
    engine = screen;
    registerNames();
  }

  /**
   * Gives every listed name a zero-valued entry in variables unless a global already exists, so
   * lookups by these names find something before any script sets them.
   */
  private static void registerNames()
  {
    for (int i = 0; i < Names.names.length; i++) {
      if (World.findGlobalVariable(Names.names[i]) == null) {
        GameScreen.variables.put(Names.names[i], new Variable(Names.names[i], 0));
      }
    }
  }

  /**
   * Starting an already active script does not re-init it or add it twice. Player control
   * (playerControl) is switched off either way.
   */
  public static void startScript(Script script)
  {
    if (!activeScripts.contains(script)) {
      // Marking it running makes step execute ops instead of removing it.
      script.isRunning = true;
      script.jumpToMain();
      activeScripts.addElement(script);
    }
    GameScreen.playerControl = false;
  }

  /**
   * Only the active list and the variables list are touched; locals, currentIndex and any cache
   * entry stay as they were.
   */
  private static synchronized void stopScript(Script script)
  {
    activeScripts.removeElement(script);
    script.variables.removeAllElements();
  }

  /**
   * Clears the cache before stopping, so every later loadScript reads its file again.
   */
  public final void stopAll() {
    currentActor = null;
    scriptCache.clear();
    // Runs backwards because stopScript removes entries; counting forward would skip the element
    // that slides into a removed slot.
    for (int i = activeScripts.size() - 1; i >= 0; i--) {
      Script script = (Script)activeScripts.elementAt(i);
      stopScript(script);
    }
    GameScreen.playerControl = true;
  }

  /**
   * Stream layout: a short op count, then each op's short code with its strings and ints, then
   * labels, then globals, then locals. On an IOException the partly filled script is returned
   * uncached, or null if the constructor itself threw.
   */
  public static Script loadScript(String fileName, Actor owner, boolean looping)
  {
    Script script = null;
    // "boss" and "boss.sc" both become "boss.sc" and so share one cache entry.
    if (!fileName.endsWith(".sc")) {
      fileName = new StringBuffer().append(fileName).append(".sc").toString();
    }
    // A cached script comes back as is; owner and looping from this call are not applied.
    if (scriptCache.containsKey(fileName)) {
      return (Script)scriptCache.get(fileName);
    }
    try {
      script = new Script(owner);
      // Any name containing "s1.sc" matches, so both "s1.sc" and "ms1.sc" become stage scripts.
      if (fileName.indexOf("s1.sc") != -1) {
        script.isStageScript = true;
      }
      script.looping = looping;
      DataInputStream in = GameUtil.openStream(fileName);
      short opCount = in.readShort();
      script.opCount = opCount;
      script.codes = new short[opCount];
      script.args = new int[opCount][];
      script.strings = new String[opCount][];

      int k = 0;
      for (int op = 0; op < opCount; op++)
      {
        short code = in.readShort();
        script.codes[op] = code;
        // The code indexes the count tables directly; a count of -1 means the stream carries it as
        // an int, the string count being read before the int count.
        int stringCount = opStringCounts[code];
        int argCount = opParamCounts[code];
        if (stringCount == -1) {
          stringCount = in.readInt();
        }
        script.strings[op] = new String[stringCount];
        if (argCount == -1) {
          argCount = in.readInt();
        }
        script.args[op] = new int[argCount];
        // The operands follow the counts, so the arrays must already be sized here.
        readOperands(script, op, in);
      }
      // Each label is a UTF name, a kind byte and a short index.
      short entryCount = in.readShort();
      for (k = 0; k < entryCount; k++) {
        String name = in.readUTF();
        byte kind = in.readByte();
        short index = in.readShort();
        script.labels.put(name, new ScriptEntry(name, kind, index));
      }
      // Globals go both into variables, replacing any same-named one, and into this script's
      // variable list.
      short globalCount = in.readShort();
      for (k = 0; k < globalCount; k++) {
        String name = in.readUTF();
        int value = in.readInt();
        Variable localVariable = new Variable(name, value);
        GameScreen.variables.put(name, localVariable);
        script.variables.addElement(localVariable);
      }
      // Locals go only into this script's list, not into GameScreen.variables.
      short localCount = in.readShort();
      for (k = 0; k < localCount; k++) {
        script.variables.addElement(new Variable(in.readUTF(), in.readInt()));
      }
      in.close();
      // Only a file read to the end is cached, so a failed load is retried on the next call.
      scriptCache.put(fileName, script);
      return script;
    } catch (IOException localIOException) {
      return script;
    }
  }

  /**
   * Reads all strings of the op and then all its ints, matching the order they were written in.
   */
  private static void readOperands(Script script, int op, DataInputStream in) throws IOException {
    for (int i = 0; i < script.strings[op].length; i++)
      script.strings[op][i] = in.readUTF();
    for (int i = 0; i < script.args[op].length; i++)
      script.args[op][i] = in.readInt();
  }

  /**
   * size() is re-read on each pass, so a script appended during the loop is stepped in the same
   * call.
   */
  public final void runAll()
  {
    // Player control is back on each frame and stays on only if no running script reaches step's
    // body.
    GameScreen.playerControl = true;
    for (int i = 0; i < activeScripts.size(); i++) {
      Script script = (Script)activeScripts.elementAt(i);
      step(script);
      // A script that stopped has left the list, and the next one has moved into its place.
      if (!activeScripts.contains(script))
        i--;
    }
  }

  /**
   * Runs the op at currentIndex, or, if looping is on, that op and those after it until a gate
   * holds, op 52 returns or the end is reached, each extra op adding one recursive call. A script
   * that is not running is removed here.
   */
  private void step(Script script) {
    if (script.isRunning) {
      // Any running script, even one held by a gate below, keeps player control off for this
      // frame.
      GameScreen.playerControl = false;
      // Once currentIndex reaches opCount - 1 the script is marked not running, and its next step
      // removes it.
      if (script.currentIndex >= script.opCount - 1) {
        script.isRunning = false;
      } else {
        script.isRunning = true;
        if (script.timer != null)
        {
          if (script.timer.waiting) {
            // Holds the op while the deadline set by op 13 has not yet passed.
            if (System.currentTimeMillis() <= script.timer.until)
              return;
            script.timer.waiting = true;
          }
        }
        // Each gate below returns before currentIndex advances, so the same op is tried again on
        // the next call.
        if ((waitForAnimations) && 
          (GameScreen.hasTasks()))
          return;
        if (engine.cameraMoving)
          return;
        if (GameScreen.backgroundLoaded)
          return;
        if (engine.barsMoving)
          return;
        // skipInput lets a script keep running through talking and pending events.
        if (!script.skipInput) {
          if (engine.talking)
            return;
          if (GameScreen.hasScriptedWalk())
            return;
        }
        // Codes without a case do nothing but still advance currentIndex.
        switch (script.codes[script.currentIndex]) {
        // Sets a variable found by World.findVariable, or else creates a global in
        // GameScreen.variables; the new global is not added to this script's variable list.
        case 0: {
          String name = script.getString(0);
          int value = script.resolveArg(0);
          Variable localVariable;
          if ((localVariable = World.findVariable(script, name)) == null) {
            Variable newVariable = new Variable(name, value);
            GameScreen.variables.put(name, newVariable);
          } else {
            localVariable.setValue(value);
          }
          break;
        }
        // Jumps to the line unless the named value equals the operand, looking in variables, then
        // counters, then mission states; an unknown name always jumps. With x = 3, (x, 3, 20) goes
        // on to the next op, while x = 4 jumps to op 20.
        case 1: {
          String name = script.getString(0);
          int value = script.resolveArg(0);
          int line = script.resolveArg(1);
          Variable localVariable;
          Counter localCounter;
          if ((localVariable = 
            World.findVariable(script, name)) != null) {
            if (localVariable.getValue() != value) {
              gotoLine(script, line);
            }
          } else if ((localCounter = 
            World.findCounter(name)) != null) {
            if (localCounter.getValue() != value)
              gotoLine(script, line);
          } else {
            Mission localMission = World.findMissionByName(name);
            if (localMission != null)
            {
              if (localMission.state != value) {
                gotoLine(script, line);
              }
            }
            else {
              gotoLine(script, line);
            }
          }
          break;
        }
        // Jumps when the value is at most the operand, so it goes on only when the value is
        // greater: x = 5 with operand 5 jumps.
        case 2: {
          String name = script.getString(0);
          int value = script.resolveArg(0);
          int line = script.resolveArg(1);
          Variable localVariable;
          Counter localCounter;
          if ((localVariable = 
            World.findVariable(script, name)) != null) {
            if (localVariable.getValue() <= value) {
              gotoLine(script, line);
            }
          } else if ((localCounter = 
            World.findCounter(name)) != null) {
            if (localCounter.getValue() <= value)
              gotoLine(script, line);
          } else {
            Mission localMission = World.findMissionByName(name);
            if (localMission != null)
            {
              if (localMission.state <= value) {
                gotoLine(script, line);
              }
            }
            else {
              gotoLine(script, line);
            }
          }
          break;
        }
        // Jumps when the value is at least the operand, so it goes on only when the value is
        // smaller: x = 2 with operand 5 goes on.
        case 3: {
          String name = script.getString(0);
          int value = script.resolveArg(0);
          int line = script.resolveArg(1);
          Variable localVariable;
          Counter localCounter;
          if ((localVariable = 
            World.findVariable(script, name)) != null) {
            if (localVariable.getValue() >= value) {
              gotoLine(script, line);
            }
          } else if ((localCounter = 
            World.findCounter(name)) != null) {
            if (localCounter.getValue() >= value)
              gotoLine(script, line);
          } else {
            Mission localMission = World.findMissionByName(name);
            if (localMission != null)
            {
              if (localMission.state >= value) {
                gotoLine(script, line);
              }
            }
            else {
              gotoLine(script, line);
            }
          }
          break;
        }
        // Tokens ["hp", "hp", "2", "*", "1", "-"] push "hp" and "2", multiply them into hp * 2,
        // push "1", then subtract, setting hp to hp * 2 - 1. Results are pushed back as strings
        // and read again by resolveValue, which parses a leading '-', so negative results survive.
        case 4: {
          // first token names the target, the rest is a postfix expression
          String[] tokens = script.strings[script.currentIndex];
          Stack stack = new Stack();
          Variable target;
          target = World.findResult(script, tokens[0]);
          for (int i = 1; i < tokens.length; i++) {
            String token = tokens[i];
            if (token.equals("+") || 
              token.equals("-") || 
              token.equals("*") || 
              token.equals("/"))
            {
              int right = resolveValue(script, (String)stack.pop());
              int left = resolveValue(script, (String)stack.pop());
              int result = token.equals("+") ? left + right : token.equals("-") ? left - right : token.equals("*") ? left * right : left / right;
              stack.push(new Integer(result).toString());
            } else {
              stack.push(token);
            }
          }
          int value = resolveValue(script, (String)stack.pop());
          target.setValue(value);
          break;
        }
        // Operands are shifted by half a tile, so with 16-pixel tiles (32, 48) puts the actor at
        // (40, 56).
        case 5: {
          currentActor = 
            GameScreen.findActor(script.resolveArg(0));
          int x = script.resolveArg(1) + TileMap.tileWidth / 2;
          int y = script.resolveArg(2) + TileMap.tileHeight / 2;
          currentActor.setPosition(x, y);
          // An id 0 actor is assumed to be an NpcActor and is also registered with the map.
          if (currentActor.id == 0) {
            GameScreen.map.placeNpc((NpcActor)currentActor);
          }
          break;
        }
        case 6: {
          currentActor = 
            GameScreen.findActor(script.resolveArg(0));
          int i7 = script.resolveArg(1);
          int i9 = script.resolveArg(2);
          break;
        }
        // A value of 8 or more goes to setCommand; below 8 it is a direction turned into a facing
        // through directionMap, and the action is reset to 0.
        case 7:
          currentActor = 
            GameScreen.findActor(script.resolveArg(0));
          if (script.resolveArg(1) >= 8) {
            currentActor.setCommand(
              script.resolveArg(1));
          } else {
            currentActor.facing = 
              directionMap[script.resolveArg(1)];
            currentActor.action = 0;
          }
          break;
        // Pixel operands become tile indices, so with 16-pixel tiles (40, 24) walks to tile (2,
        // 1); this variant marks the actor solid, while op 46 clears it.
        case 8: {
          currentActor = 
            GameScreen.findActor(script.resolveArg(0));
          int tx = script.resolveArg(1) / TileMap.tileWidth;
          int ty = script.resolveArg(2) / TileMap.tileHeight;
          currentActor.walkTo(tx, ty);
          currentActor.solid = true;
          break;
        }
        case 9: {
          String text = script.getString(0);
          // currentSpeaker and speakerPose are set before startTalk so it sees them.
          engine.currentSpeaker = script.resolveArg(0);
          engine.speakerPose = script.resolveArg(1);
          engine.startTalk(text);
          break;
        }
        case 10:
          engine.releasePortraits();
          break;
        // The delay only takes effect for a script with a timer; without one this op changes
        // nothing. A delay of 500 holds the next op for at least 500 ms.
        case 13: {
          int delay = script.resolveArg(0);
          long deadline = System.currentTimeMillis() + delay;
          if (script.timer != null) {
            script.timer.waiting = true;
            script.timer.until = deadline;
          }
          break;
        }
        // An unconditional jump, through gotoLine's index minus one.
        case 14:
          gotoLine(script, 
            script.resolveArg(0));
          break;
        case 15:
          showList(script);
          break;
        // Only a mission in state 0 is accepted; other states are only printed.
        case 20: {
          int missionId = script.resolveArg(0);
          Mission mission = World.findMission(missionId);
          System.out.println(new StringBuffer().append("mission id = ").append(missionId).toString());
          System.out.println(new StringBuffer().append("mission state = ").append(mission.state).toString());
          if (mission.state == 0) {
            mission.accept();
            System.out.println(new StringBuffer().append("接受后mission state = ").append(mission.state).toString());
          }
          break;
        }
        // A mission id with no mission is ignored.
        case 21: {
          int missionId = script.resolveArg(0);
          Mission mission;
          if ((mission = 
            World.findMission(missionId)) != null) {
            mission.complete();
          }
          break;
        }
        case 24:
          placeObject(script);
          break;
        case 27: {
          String mapName = script.getString(0);
          int x = script.resolveArg(0);
          int y = script.resolveArg(1);
          // The map name gets ".map" added before the lookup, so "town" is looked up as
          // "town.map".
          int mapId = 
            GameScreen.map.mapIdOf(
            new StringBuffer().append(mapName).append(".map").toString());
          // The script is stopped here; currentIndex still advances below, but the script is no
          // longer in the active list.
          engine.changeMap(mapId, x, y, -1);
          stopScript(script);
          break;
        }
        case 28: {
          currentActor = 
            GameScreen.findActor(script.resolveArg(0));
          int i17 = script.resolveArg(1);
          break;
        }
        // Stores a random value from GameUtil.randomRange(min, max) into the variable
        // World.declareVariable returns.
        case 30: {
          String name = script.getString(0);
          int min = script.resolveArg(0);
          int max = script.resolveArg(1);
          Variable localVariable = World.declareVariable(script, name);
          localVariable.setValue(
            GameUtil.randomRange(
            min, max));
          break;
        }
        case 31: {
          int hero = script.resolveArg(0);
          // Marks the hero unlocked and unlocks it at its own tableLevel; op 32 clears only the
          // flag.
          GameScreen.heroUnlocked[hero] = 1;
          GameScreen.heroes[hero].init(hero, 
            GameScreen.heroes[hero].tableLevel);
          break;
        }
        case 32: {
          int hero = 
            script.resolveArg(0);
          GameScreen.heroUnlocked[hero] = 0;
          break;
        }
        case 34: {
          int i17 = script.resolveArg(0);
          break;
        }
        case 35: {
          String text = script.getString(0);
          engine.showDialog(text, 0, 0, 0, true);
          break;
        }
        case 37:
          callEngineArgs(script);
          break;
        case 39: {
          int i17 = script.resolveArg(0);
          int i18 = script.resolveArg(1);
          int i19 = script.resolveArg(2);
          break;
        }
        case 42: {
          int actorId = script.resolveArg(0);
          boolean visible = script.resolveArg(1) != 0;
          Actor actor;
          actor = GameScreen.findActor(actorId);
          actor.visible = visible;
          break;
        }
        case 43: {
          int actorId = script.resolveArg(0);
          engine.panCameraTo(actorId);
          break;
        }
        case 44: {
          int i17 = script.resolveArg(0);
          int i11 = script.resolveArg(1);
          break;
        }
        case 46: {
          currentActor = 
            GameScreen.findActor(script.resolveArg(0));
          int tx = script.resolveArg(1) / TileMap.tileWidth;
          int ty = script.resolveArg(2) / TileMap.tileHeight;
          currentActor.walkTo(tx, ty);
          currentActor.solid = false;
          break;
        }
        // Sets the state straight to 3 without calling complete(); a notice is queued only when
        // the mission type is not 0.
        case 47: {
          int missionId = script.resolveArg(0);
          Mission mission;
          if ((mission = 
            World.findMission(missionId)) != null) {
            mission.state = 3;
            if (mission.type != 0)
              GameScreen.notices.addElement(new Message(new StringBuffer().append("放弃任务：").append(mission.title).toString()));
          }
          break;
        }
        case 48: {
          int i17 = script.resolveArg(0);
          break;
        }
        case 49: {
          // One flag drives both: looping runs the next op in the same call, and skipInput
          // bypasses the talking and event gates.
          boolean on = script.resolveArg(0) != 0;
          script.looping = on;
          script.skipInput = on;
          break;
        }
        case 50: {
          int i17 = script.resolveArg(0);
          int i13 = script.resolveArg(1);
          int i14 = script.resolveArg(2);
          break;
        }
        // Stops without advancing currentIndex; the next runAll finds it not running and removes
        // it.
        case 52:
          script.isRunning = false;
          return;
        case 54:
          engine.reset();
          engine.returnedToTitle = true;
          break;
        case 55:
          System.out.println("尚未编写");
          break;
        case 58: {
          boolean fast = script.resolveArg(0) != 0;
          GameScreen.setBlackScreen(fast);
          break;
        }
        case 59: {
          String animId = script.getString(0);
          int i14 = script.resolveArg(0);
          int x = script.resolveArg(1);
          int y = script.resolveArg(2);
          int i17 = script.resolveArg(3);
          waitForAnimations = (script.resolveArg(4) != 0);
          Task task;
          (task = new Task(animId, i14))
            .setPosition(x, y);
          task.runner.setAnimation(i17);
          task.status = 0;
          GameScreen.gameObjects.addElement(task);
          break;
        }
        case 60: {
          String name = script.getString(0);
          int value = script.resolveArg(0);
          Variable variable;
          if ((variable = 
            script.findLocal(name)) == null) {
            Variable newVariable = new Variable(name, value);
            // Unlike op 62, the new local goes only into locals.
            script.locals.addElement(newVariable);
          } else {
            variable.setValue(value);
          }
          break;
        }
        // A token that parses as an int, such as "12" or "-5", is pushed as is; anything else is
        // looked up as a variable and its value is pushed.
        case 61: {
          String token = script.getString(0);
          int value = 0;
          try {
            value = Integer.parseInt(token);
          } catch (Exception localException) {
            value = World.findVariable(script, token).getValue();
          }
          argStack.push(new Integer(value));
          break;
        }
        // argStack is last in, first out, so with several values pushed, the first op 62 binds the
        // last one pushed. The new local also goes into this script's variable list.
        case 62: {
          String name = script.getString(0);
          int value = ((Integer)argStack.pop()).intValue();
          Variable variable = new Variable(name, value);
          script.locals.addElement(variable);
          script.variables.addElement(variable);
          break;
        }
        // With an empty argStack the script stops; otherwise locals saved by op 66 are restored
        // and the top int becomes the line to jump to. Whatever op 61 pushed last and op 62 did
        // not consume is therefore taken as the return line.
        case 63:
          if (argStack.isEmpty()) {
            script.isRunning = false;
            break;
          }
          script.popLocals();
          gotoLine(script, ((Integer)argStack.pop()).intValue());
          break;
        case 65: {
          int i20 = script.resolveArg(0);
          Variable variable = World.declareVariable(script, script.getString(0));
          variable.setValue(0);
          break;
        }
        // Saves the locals for op 63 to restore with popLocals.
        case 66:
          script.pushLocals();
          break;
        // Removes the name only from GameScreen.variables; entries in this script's lists stay.
        case 67:
          GameScreen.variables.remove(script.getString(0));
          break;
        case 68: {
          int offsetX = script.resolveArg(0);
          int offsetY = script.resolveArg(1);
          engine.startShake(offsetX, offsetY);
          break;
        }
        case 69: {
          int duration = script.resolveArg(0);
          // Colours are hex strings, so "FF0000" gives 16711680.
          int color1 = Integer.parseInt(script.getString(0), 16);
          int color2 = Integer.parseInt(script.getString(1), 16);
          engine.startFlash(duration, color1, color2);
          break;
        }
        case 71:
          callEngine(script);
          break;
        default:
          break;
        }
        // Advancing after the switch is why gotoLine stores line - 1.
        script.currentIndex += 1;
        if (script.looping)
          step(script);
      }
    }
    else stopScript(script);
  }

  /**
   * Int operand 0 picks the engine command; the command's own operands are strings, parsed to ints
   * where needed.
   */
  private void callEngine(Script script)
  {
    switch (script.resolveArg(0)) {
    case 0:
      String name = script.getString(0);
      engine.loadBackground(name);
      break;
    case 1:
      engine.showDialog(
        script.getString(0), 
        script.getString(1), 
        script.getString(2));
      break;
    case 2:
      engine.startBattle(
        script.getString(0), 
        script.getString(1));
      break;
    case 3:
      // The four strings must all be decimal ints, or Integer.parseInt throws
      // NumberFormatException.
      int[] target = new int[4];
      for (int i = 0; i < target.length; i++) {
        target[i] = Integer.parseInt(script.getString(i));
      }
      engine.moveBars(target);
      break;
    case 4:
      // Both values come from string 0: "1" gives (true, 1), "0" gives (false, 0), and "2" gives
      // (false, 1).
      boolean fade = script.getString(0).equals("1");
      int mode = script.getString(0).equals("0") ? 0 : 1;
      engine.fillShadow(fade, mode);
      break;
    case 5:
      int index = Integer.parseInt(script.getString(0));
      GameScreen.setItemSelected(index);
      break;
    case 6:
      int amount;
      // Operand 0 raises the level by 1; any other n by n*10, so 3 raises it by 30.
      if ((amount = Integer.parseInt(script.getString(0))) == 0)
      {
        amount = 1; } else {
        amount *= 10;
      }
      GameScreen.raiseLevel(amount);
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
   * openShop(5, [1, 2]). At least one int is required.
   */
  private void callEngineArgs(Script script) {
    int sequenceId = script.resolveArg(0);
    int[] sequenceArgs = new int[script.args[script.currentIndex].length - 1];
    for (int j = 0; j < sequenceArgs.length; j++) {
      sequenceArgs[j] = script.resolveArg(j + 1);
    }
    engine.openShop(sequenceId, sequenceArgs);
  }

  /**
   * A token starting with a digit or '-' is parsed as a number, so "-3" reads as -3.
   * Names are tried as variable, then counter, else 0.
   */
  private static int resolveValue(Script script, String token) {
    // Only the first character is checked, so a token such as "1a" reaches parseInt and throws
    // NumberFormatException.
    if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-') {
      return Integer.parseInt(token);
    }
    Variable localVariable;
    if ((localVariable = World.findVariable(script, token)) != null)
      return localVariable.getValue();
    Counter localCounter;
    if ((localCounter = World.findCounter(token)) != null)
      return localCounter.getValue();
    return 0;
  }

  /**
   * Sets currentIndex one short of the target because step adds 1 after every op: gotoLine(s, 12)
   * leaves currentIndex 11, and 12 runs next.
   */
  private static void gotoLine(Script script, int line) {
    script.currentIndex = (line - 1);
    System.out.println(new StringBuffer().append("ScInterPreter.GotoLine()").append(script.currentIndex + 1).toString());
  }

  /**
   * Int operands are id, x, y, event type, group, visible, facing and solid in that order; string
   * 0 names the object's script.
   */
  private static void placeObject(Script script) {
    int id = script.resolveArg(0);
    int x = script.resolveArg(1);
    int y = script.resolveArg(2);
    int eventType = script.resolveArg(3);
    int group = script.resolveArg(4);
    // -1 means pick a random walkable position
    if ((x == -1) || (y == -1)) {
      // Both coordinates are redrawn, even if only one was -1, each in 0 to half the TileMap
      // size minus one, until the map reports the spot walkable.
      while (!GameScreen.map.isWalkable(
        x = 
        GameUtil.nextPositive() % (
        TileMap.width >> 1), 
        y = 
        GameUtil.nextPositive() % (
        TileMap.height >> 1)));
    }
    String scriptName = script.getString(0);
    boolean visible = script.resolveArg(5) != 0;
    int facing = script.resolveArg(6);
    boolean solid = script.resolveArg(7) != 0;
    // Visible and solid are true for any operand other than 0.
    World.spawnActor(GameScreen.map, x, y, eventType, group, id, visible, scriptName, facing, solid);
  }

  private static void showList(Script script) {
    String str1 = script.getString(0);
    String[] arrayOfString = new String[script.strings[script.currentIndex].length - 1];
    for (int i = 0; i < arrayOfString.length; i++) {
      arrayOfString[i] = script.getString(i + 1);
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
