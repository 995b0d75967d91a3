package bravevik;

import bravevik.DialogCutscenes.DialogCutsceneAnimation;
import bravevik.EasingFunctions.EasingFunction;

/**
 * The state a conversation runs on: where it is in its action list, who is on screen with which
 * emotion, and the requests its actions leave for the conversation or the encounter. The encounter
 * hands one State to each conversation it begins, so the characters carry over between them.
 */
public class State
{
    private int actionIndex;
    private int previousActionIndex;
    private int cachedActionIndex = -1;
    private boolean actionIndexSet;

    /**
     * Setting the index marks it as set, so the run loop does not add its own +1 after the action.
     * The index it replaces is kept as the previous one.
     */
    public int getActionIndex() { return actionIndex; }
    public void setActionIndex(int value)
    {
        previousActionIndex = actionIndex;
        actionIndex = value;
        actionIndexSet = true;
    }

    public boolean getActionIndexSet() { return actionIndexSet; }
    public void ClearActionIndexSet() { actionIndexSet = false; }

    /**
     * Keeps the index the last jump left, which is the statement or dialog that sent the run into a
     * wrong-evidence or wrong-partner block.
     */
    public void CachePreviousActionIndex() { cachedActionIndex = previousActionIndex; }

    /**
     * Jumps back to the cached index once, marking the index as set. With nothing cached, as when
     * the run reaches the end of such a block in sequence, the index is left alone, so the run
     * goes on with the next action.
     */
    public void RestoreActionIndexFromCache()
    {
        if (cachedActionIndex >= 0)
        {
            setActionIndex(cachedActionIndex);
            cachedActionIndex = -1;
        }
    }

    private String leftCharacterId;
    public String getLeftCharacterId() { return leftCharacterId; }
    public void setLeftCharacterId(String value) { leftCharacterId = value; }

    private String leftCharacterEmotionId;
    public String getLeftCharacterEmotionId() { return leftCharacterEmotionId; }
    public void setLeftCharacterEmotionId(String value) { leftCharacterEmotionId = value; }

    private EasingFunction leftCharacterXOffsetEasingFunction;
    public EasingFunction getLeftCharacterXOffsetEasingFunction() { return leftCharacterXOffsetEasingFunction; }
    public void setLeftCharacterXOffsetEasingFunction(EasingFunction value) { leftCharacterXOffsetEasingFunction = value; }

    private String rightCharacterId;
    public String getRightCharacterId() { return rightCharacterId; }
    public void setRightCharacterId(String value) { rightCharacterId = value; }

    private String rightCharacterEmotionId;
    public String getRightCharacterEmotionId() { return rightCharacterEmotionId; }
    public void setRightCharacterEmotionId(String value) { rightCharacterEmotionId = value; }

    private EasingFunction rightCharacterXOffsetEasingFunction;
    public EasingFunction getRightCharacterXOffsetEasingFunction() { return rightCharacterXOffsetEasingFunction; }
    public void setRightCharacterXOffsetEasingFunction(EasingFunction value) { rightCharacterXOffsetEasingFunction = value; }

    private String leftReplacementCharacterId;
    public String getLeftReplacementCharacterId() { return leftReplacementCharacterId; }
    public void setLeftReplacementCharacterId(String value) { leftReplacementCharacterId = value; }

    private String leftReplacementCharacterEmotionId;
    public String getLeftReplacementCharacterEmotionId() { return leftReplacementCharacterEmotionId; }
    public void setLeftReplacementCharacterEmotionId(String value) { leftReplacementCharacterEmotionId = value; }

    private EasingFunction leftReplacementCharacterXOffsetEasingFunction;
    public EasingFunction getLeftReplacementCharacterXOffsetEasingFunction() { return leftReplacementCharacterXOffsetEasingFunction; }
    public void setLeftReplacementCharacterXOffsetEasingFunction(EasingFunction value) { leftReplacementCharacterXOffsetEasingFunction = value; }

    private String rightReplacementCharacterId;
    public String getRightReplacementCharacterId() { return rightReplacementCharacterId; }
    public void setRightReplacementCharacterId(String value) { rightReplacementCharacterId = value; }

    private String rightReplacementCharacterEmotionId;
    public String getRightReplacementCharacterEmotionId() { return rightReplacementCharacterEmotionId; }
    public void setRightReplacementCharacterEmotionId(String value) { rightReplacementCharacterEmotionId = value; }

    private EasingFunction rightReplacementCharacterXOffsetEasingFunction;
    public EasingFunction getRightReplacementCharacterXOffsetEasingFunction() { return rightReplacementCharacterXOffsetEasingFunction; }
    public void setRightReplacementCharacterXOffsetEasingFunction(EasingFunction value) { rightReplacementCharacterXOffsetEasingFunction = value; }

    private boolean isLeftCharacterTalking;
    public boolean getIsLeftCharacterTalking() { return isLeftCharacterTalking; }
    public void setIsLeftCharacterTalking(boolean value) { isLeftCharacterTalking = value; }

    private boolean isRightCharacterTalking;
    public boolean getIsRightCharacterTalking() { return isRightCharacterTalking; }
    public void setIsRightCharacterTalking(boolean value) { isRightCharacterTalking = value; }

    private boolean shouldLeftCharacterChangeMouth;
    public boolean getShouldLeftCharacterChangeMouth() { return shouldLeftCharacterChangeMouth; }
    public void setShouldLeftCharacterChangeMouth(boolean value) { shouldLeftCharacterChangeMouth = value; }

    private boolean shouldRightCharacterChangeMouth;
    public boolean getShouldRightCharacterChangeMouth() { return shouldRightCharacterChangeMouth; }
    public void setShouldRightCharacterChangeMouth(boolean value) { shouldRightCharacterChangeMouth = value; }

    private int leftCharacterMouthOffCount;
    public int getLeftCharacterMouthOffCount() { return leftCharacterMouthOffCount; }
    public void setLeftCharacterMouthOffCount(int value) { leftCharacterMouthOffCount = value; }

    private int rightCharacterMouthOffCount;
    public int getRightCharacterMouthOffCount() { return rightCharacterMouthOffCount; }
    public void setRightCharacterMouthOffCount(int value) { rightCharacterMouthOffCount = value; }

    private DialogCutsceneAnimation currentAnimation;
    public DialogCutsceneAnimation getCurrentAnimation() { return currentAnimation; }
    public void setCurrentAnimation(DialogCutsceneAnimation value) { currentAnimation = value; }

    private Conversation currentConversation;
    public Conversation getCurrentConversation() { return currentConversation; }
    public void setCurrentConversation(Conversation value) { currentConversation = value; }

    private Confrontation currentConfrontation;
    public Confrontation getCurrentConfrontation() { return currentConfrontation; }
    public void setCurrentConfrontation(Confrontation value) { currentConfrontation = value; }

    private boolean endRequested;
    public boolean getEndRequested() { return endRequested; }
    public void setEndRequested(boolean value) { endRequested = value; }

    private boolean presentWrongEvidenceRequested;
    public boolean getPresentWrongEvidenceRequested() { return presentWrongEvidenceRequested; }
    public void setPresentWrongEvidenceRequested(boolean value) { presentWrongEvidenceRequested = value; }

    private boolean preserveBgm;
    public boolean getPreserveBgm() { return preserveBgm; }
    public void setPreserveBgm(boolean value) { preserveBgm = value; }

    private DirectNavigationDirection lastNavigationDirection = DirectNavigationDirection.None;
    public DirectNavigationDirection getLastNavigationDirection() { return lastNavigationDirection; }
    public void setLastNavigationDirection(DirectNavigationDirection value) { lastNavigationDirection = value; }

    private State cachedState;

    public State()
    {
    }

    /**
     * Keeps a snapshot of who is on screen with which emotion, for RestoreCachedState.
     */
    public void CacheState()
    {
        cachedState = CreateCachedState();
    }

    /**
     * Puts back the snapshot CacheState took. Nothing happens when none was taken.
     */
    public void RestoreCachedState()
    {
        if (cachedState != null)
        {
            RestoreFromState(cachedState);
        }
    }

    /**
     * A new State holding the characters on each side and their emotions.
     */
    public State CreateCachedState()
    {
        State state = new State();
        state.RestoreFromState(this);
        return state;
    }

    /**
     * Copies the characters on each side and their emotions from the given state. The action
     * index and the requests are left alone.
     */
    public void RestoreFromState(State state)
    {
        leftCharacterId = state.leftCharacterId;
        leftCharacterEmotionId = state.leftCharacterEmotionId;
        rightCharacterId = state.rightCharacterId;
        rightCharacterEmotionId = state.rightCharacterEmotionId;
    }

    /**
     * Clears all that belongs to one run of a conversation. The characters and their emotions stay,
     * so they carry over to the encounter's menu and the next conversation.
     */
    public void ResetForConversation()
    {
        actionIndex = 0;
        previousActionIndex = 0;
        cachedActionIndex = -1;
        actionIndexSet = false;
        isLeftCharacterTalking = false;
        isRightCharacterTalking = false;
        shouldLeftCharacterChangeMouth = false;
        shouldRightCharacterChangeMouth = false;
        leftCharacterMouthOffCount = 0;
        rightCharacterMouthOffCount = 0;
        currentAnimation = null;
        currentConversation = null;
        currentConfrontation = null;
        endRequested = false;
        presentWrongEvidenceRequested = false;
        preserveBgm = false;
        lastNavigationDirection = DirectNavigationDirection.None;
        cachedState = null;
    }
}
