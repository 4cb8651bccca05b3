package unnamed;

/**
 * A notice line a script posts to GameScreen.notices, e.g. "放弃任务：" plus the mission title
 * when op 47 DropMission abandons a mission.
 */
public final class Message {
    public String text;

    public Message(String text) {
        this.text = text;
    }
}
