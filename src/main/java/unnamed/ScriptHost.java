package unnamed;

public abstract class ScriptHost {
    /**
     * One entry per opcode from 0 to 71, indexed by opcode number. It must stay the same length
     * and order as opParamCounts and the name list in loadNames.
     */
    static int[] opStringCounts = { //各指令的字符串参数个数
//        0   1   2   3   4   5   6   7   8   9
        1,  1,  1,  1,  -1,  0,  0,  0,  0,  1, //0-9
        0,  2,  0,  0,  0, -1,  0,  3,  0,  0, //10-19
        0,  0,  0,  0,  1,  0,  0,  1,  0,  0, //20-29
        1,  0,  0,  0,  0,  1,  0,  0,  1,  0, //30-39
        1,  0,  0,  0,  0,  0,  0,  0,  0,  0, //40-49
        0,  1,  0,  0,  0,  0,  0,  1,  0,  1, //50-59
        1,  1,  1,  0,  1,  1,  0,  1,  0,  2, //60-69
        0, -1,                                 //70-71
    };
    /**
     * Indexed by opcode like opStringCounts. Ops 19, 37 and 55 hold -1 rather than a count, so any
     * reader of this table must handle that value.
     */
    static int[] opParamCounts = { //参数
//          0    1    2    3    4    5    6    7    8    9
         1,   2,   2,   2,   0,   3,   3,   2,   3,   2, //0-9
         0,   0,   0,   1,   1,   0,   0,   0,   0,  -1, //10-19
         1,   1,   1,   3,   8,   0,   2,   2,   2,   3, //20-29
         2,   1,   1,   1,   1,   1,   0,  -1,   6,   3, //30-39
         1,   0,   2,   1,   2,   1,   3,   1,   1,   1, //40-49
         3,   0,   0,   2,   0,  -1,   0,  11,   1,   5, //50-59
         1,   0,   0,   0,   1,   1,   0,   0,   2,   1, //60-69
         1,   1,                                          //70-71
    };

    /**
     * Evaluated once when the interface is initialized. loadNames always returns true, so this is
     * always true.
     */
    public static final boolean initialized = loadNames();

    static boolean loadNames() {
        // Position in this list is the opcode number. A new op must be appended here and given an
        // entry in both tables above.
        String[] names = { //指令名称表
            "DefConst",         //op 0
            "JME",              //op 1
            "JMB",              //op 2
            "JMS",              //op 3
            "Const",            //op 4
            "SetPos",           //op 5
            "MoveChar",         //op 6
            "SetCharDir",       //op 7
            "SetCharLoc",       //op 8
            "ShowTextBox",   // op 9
            "HideTextBox", // op 10
            "ShowStoryScreen", // op 11
            "HideStoryScreen", // op 12
            "Pause", // op 13
            "Goto", // op 14
            "ShowList", // op 15
            "HideList", // op 16
            "ShowChoice", // op 17
            "HideChoice", // op 18
            "ScanInput", // op 19
            "PutMission", // op 20
            "FinishMission", // op 21
            "SetGameState",  // op 22
            "LoadEnemy", // op 23
            "LoadEvent", // op 24
            "Empty",    // op 25
            "MoveFocus",        // op 26
            "LoadMap", // op 27
            "SetNpcStatus", // op 28
            "ChangeAttribute", // op 29
            "Random", // op 30
            "AddTeamate",       // op 31
            "RemoveTeamate",    // op 32
            "SaveGame", // op 33
            "LoadGame", // op 34
            "ShowInfo", // op 35
            "HideInfo", // op 36
            "Shop",     // op 37
            "PLayAnimation", // op 38
            "SetBlockVisible", // op 39
            "PlaySound", // op 40
            "StopSound", // op 41
            "SetNpcVisible", // op 42
            "SetFocusNpc", // op 43
            "SetNpcEmo", // op 44
            "PressKey",   // op 45
            "WalkNpc",  // op 46
            "DropMission", // op 47
            "SwitchHero", // op 48
            "SetMultiCmd", //op49
            "SetWeather", // op 50
            "Trailer", // op 51
            "Break",   // op 52
            "SetNpcAI",  // op 53
            "GameFinish", // op 54
            "Revive",     // op 55
            "GameOver", // op 56
            "AddBullet", // op 57
            "BlackScreen", //op 58
            "PlayUIAnim",   //op 59
            "DefInt",        //op 60
            "Push", //op 61
            "Pop", //op 62
            "Return", //op 63
            "GetOwnerAttr", //op 64
            "GetHeroAttr", //op 65
            "IntoMethod", //op 66
            "ReleaseConst", //op 67
            "Shock", //op 68
            "Splush", //op 69
            "ShutDownMap", //op 70
            "ExtendCmd", //op 71
        };
        return true;
    }

}
