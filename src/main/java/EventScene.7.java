import java.util.Vector;

public class EventScene extends GameScreen {
    public static byte fileVersion = 0;
    public Vector activeNotes = new Vector<>();
    public Vector overlayEffects = new Vector<>();

    // Moves past finished stage entries and starts every entry whose time window covers the
    // current time; entries marked as joined run together with the entry before them.
    private void updateState() {
        if (stageData.sprites != null) {
            if (stageData.grouped) {
                boolean z = true;
                for (int i = 0; i < stageData.groupSize; i++) {
                    // The group counts as finished only when every entry from left through
                    // left+groupSize-1 is finished; one unfinished entry keeps the whole group.
                    z &= stageData.sprites[stageData.left + i].finished;
                }
                if (z) {
                    for (int i = 0; i < activeNotes.size(); i++) {
                        SpriteAnimation anim = (SpriteAnimation) activeNotes.elementAt(i);
                        SpriteAnimation.frames = null;
                    }
                    for (int i = 0; i < overlayEffects.size(); i++) {
                        SpriteAnimation anim = (SpriteAnimation) overlayEffects.elementAt(i);
                        SpriteAnimation.frames = null;
                    }
                    activeNotes.removeAllElements();
                    overlayEffects.removeAllElements();
                    stageData.left += stageData.groupSize;
                }
                // Reset even when the group is not finished, so the scan below rebuilds the group
                // from left on every call.
                stageData.groupSize = 1;
                stageData.grouped = false;
            } else if (stageData.sprites[stageData.left].finished) {
                for (int i = 0; i < activeNotes.size(); i++) {
                    SpriteAnimation anim = (SpriteAnimation) activeNotes.elementAt(i);
                    SpriteAnimation.frames = null;
                }
                for (int i = 0; i < overlayEffects.size(); i++) {
                    SpriteAnimation anim = (SpriteAnimation) overlayEffects.elementAt(i);
                    SpriteAnimation.frames = null;
                }
                activeNotes.removeAllElements();
                overlayEffects.removeAllElements();
                stageData.left++;
            }
            // Passing the last entry marks the stage loaded, which lets tick move on.
            if (stageData.left >= stageData.sprites.length) {
                stageData.loaded = true;
                return;
            }
            while (stageData.left < stageData.sprites.length) {
                // left+groupSize-1 is the newest entry of the group: left=2, groupSize=3 checks
                // sprites[4]. Both window ends are inclusive.
                if (GameClock.time >= stageData.sprites[stageData.left + stageData.groupSize - 1].startTime
                        && GameClock.time <= stageData.sprites[stageData.left + stageData.groupSize - 1].endTime) {
                    if (!stageData.sprites[stageData.left + stageData.groupSize - 1].finished) {
                        startSprite(stageData.sprites[stageData.left + stageData.groupSize - 1]);
                    }
                    // The length test comes first so that joined is never read past the array end.
                    if (stageData.left + stageData.groupSize == stageData.sprites.length
                            || !stageData.sprites[stageData.left + stageData.groupSize].joined) {
                        return;
                    }
                    stageData.groupSize++;
                    stageData.grouped = true;
                } else {
                    // An entry outside its window is skipped, and a grown group is skipped as a
                    // whole.
                    if (stageData.grouped) {
                        stageData.left += stageData.groupSize;
                        stageData.groupSize = 1;
                        stageData.grouped = false;
                    } else {
                        stageData.left++;
                    }
                    if (stageData.left >= stageData.sprites.length) {
                        stageData.loaded = true;
                        return;
                    }
                }
            }
            return;
        }
    }

    public void tick() {
        updateState();
        if (direction == 46) {
            return;
        }
        if (stageData.loaded) {
            resetBoss();
            navigateStage(direction, (byte) 0);
        }
    }
}
