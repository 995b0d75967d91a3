/*
 * Stores a scripted conversation as a flat list of actions and plays it back frame by frame.
 * Builder methods such as ShowDialog, SetFlag or BeginBranchOnFlag append actions, and the End*
 * builders scan backwards to write absolute jump indexes into the matching begin and marker
 * actions. During play, Update executes instant actions back to back until it reaches a continuous
 * one, such as a dialog, character slide or notification, then updates and draws that action every
 * frame until it finishes. All actions share one State whose action index acts as the program
 * counter, and each action writes itself to XML and is rebuilt by GetActionForNextElement.
 */
package bravevik;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseParseException;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.EasingFunctions.EarthquakeEase;
import bravevik.EasingFunctions.EasingFunction;
import bravevik.EasingFunctions.QuadraticEase;
import bravevik.Events.DialogEventListener;
import bravevik.Events.DialogEventProvider;

import org.telrara.jpurewave.SoundSystem;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

public class Conversation
{
    /**
     * Base of every step in actionList. getIsSingleAction is how Update chooses between calling
     * Execute once or making the action current across frames, and SaveToXml must write the
     * element name that GetActionForNextElement tests for, or a saved list cannot be read back.
     */
    protected abstract class Action
    {
        public abstract boolean getIsSingleAction();
        public abstract void SaveToXml(CaseXmlWriter writer) throws IOException;
    }

    /**
     * Runs to completion inside one Execute call during Update's loop. If Execute calls
     * setActionIndex the conversation continues from that index; otherwise Update advances by one,
     * so a jump target is the index of the next action to run, not the one before it.
     */
    protected abstract class SingleAction extends Action
    {
        @Override public boolean getIsSingleAction() { return true; }

        public abstract void Execute(State state);
    }

    /**
     * Spans several frames: Begin starts it, then Conversation.Update and Draw call Update and
     * Draw on it every frame while it is current. The conversation moves past it only once
     * getIsFinished and getIsReadyToHide are both true; if Begin already leaves it finished, the
     * loop carries on to the next action in the same frame.
     */
    protected abstract class ContinuousAction extends Action
    {
        @Override public boolean getIsSingleAction() { return false; }

        /**
         * Stored by Begin; subclasses read and write character ids, animations and the action
         * index through it, so their Update, Reset and event handlers assume Begin has already run
         * at least once.
         */
        protected State state;

        protected boolean isFinished;

        public boolean getIsFinished() { return isFinished; }
        public void setIsFinished(boolean value) { isFinished = value; }

        /**
         * Lets a finished action hold the conversation until it can be hidden; while finished but
         * not ready, Conversation.Update keeps calling this action's Update instead of moving on.
         * ShowDialogAction defers this to its Dialog.
         */
        public boolean getIsReadyToHide() { return true; }

        /**
         * When this is true, Conversation.Update calls GoToNext instead of Begin. GoToNext goes
         * through setActionIndex, which marks the index as set, so Update does not add its own
         * step on top and the action after this one runs next.
         */
        public boolean getShouldSkip() { return false; }
        public void GoToNext(State state) { state.setActionIndex(state.getActionIndex() + 1); }

        public void Begin(State state) throws CaseParseException
        {
            // The state must be stored before Reset runs, because overrides such as
            // ShowDialogAction.Reset write to it; swapping the two lines would make the first
            // Begin of a dialog dereference a null state.
            this.state = state;
            Reset();
        }

        public abstract void Update(GameContainer gc, int delta);

        public abstract void Draw(GameContainer gc, Graphics g) throws SlickException;

        public void Reset()
        {
            setIsFinished(false);
        }
    }

    /**
     * Groups consecutive character changes built by ChangeCharacter so they begin on the same
     * frame and animate together, for example the left and right characters sliding at once. The
     * group finishes only after every member reports finished.
     */
    protected class MultipleCharacterChangeAction extends ContinuousAction
    {
        private ArrayList<CharacterChangeAction> characterChangeList;

        public MultipleCharacterChangeAction()
        {
            characterChangeList = new ArrayList<>();
        }

        public void AddCharacterChange(CharacterChangeAction characterChange)
        {
            characterChangeList.add(characterChange);
        }

        @Override
        public void Begin(State state) throws CaseParseException
        {
            super.Begin(state);

            // Each member gets the same shared state, so a left and a right change write to
            // different slots of it and do not overwrite each other.
            for (int i = 0; i < characterChangeList.size(); i++)
            {
                characterChangeList.get(i).Begin(state);
            }
        }

        @Override
        public void Update(GameContainer gc, int delta)
        {
            // Every member is updated every frame, including ones already finished;
            // CharacterChangeAction.Update returns at once in that case, so the extra calls change
            // nothing. With an empty list the flag stays true and the group finishes on its first
            // Update.
            boolean allCharacterChangesFinished = true;
            for (int i = 0; i < characterChangeList.size(); i++)
            {
                CharacterChangeAction characterChange = characterChangeList.get(i);
                characterChange.Update(gc, delta);

                if (!characterChange.getIsFinished())
                {
                    allCharacterChangesFinished = false;
                }
            }

            if (allCharacterChangesFinished)
            {
                setIsFinished(true);
            }
        }

        @Override
        public void Draw(GameContainer gc, Graphics g)
        {
            // Members draw nothing themselves, so this loop only forwards the call.
            for (int i = 0; i < characterChangeList.size(); i++)
            {
                characterChangeList.get(i).Draw(gc, g);
            }
        }

        @Override
        public void Reset()
        {
            super.Reset();

            if (characterChangeList != null)
            {
                for (int i = 0; i < characterChangeList.size(); i++)
                {
                    characterChangeList.get(i).Reset();
                }
            }
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("MultipleCharacterChangeAction");

            writer.StartElement("CharacterChangeList");

            // Each member is wrapped in an Entry element, which is what the StartList("Entry")
            // loop in the reading constructor walks over.
            for (int i = 0; i < characterChangeList.size(); i++)
            {
                writer.StartElement("Entry");
                characterChangeList.get(i).SaveToXml(writer);
                writer.EndElement();
            }

            writer.EndElement();

            writer.EndElement();
        }

        /**
         * Reads back exactly what SaveToXml writes: the outer element, the CharacterChangeList
         * wrapper, then one CharacterChangeAction per Entry until MoveToNextListItem returns
         * false. The first EndElement closes the list wrapper and the second closes the outer
         * element, mirroring the two EndElement calls on the writing side.
         */
        private MultipleCharacterChangeAction(CaseXmlReader reader)
        {
            characterChangeList = new ArrayList<>();

            reader.StartElement("MultipleCharacterChangeAction");

            reader.StartElement("CharacterChangeList");
            reader.StartList("Entry");

            while (reader.MoveToNextListItem())
            {
                characterChangeList.add(new CharacterChangeAction(reader));
            }

            reader.EndElement();

            reader.EndElement();
        }
    }

    /**
     * Slides the character on one side out and its replacement in. It works only through state,
     * publishing character ids, emotion ids and x-offset easing functions for the current and
     * replacement slots of that side; its own Draw does nothing.
     */
    protected class CharacterChangeAction extends ContinuousAction
    {
        private CharacterPosition position;
        private String characterIdToChangeTo;
        private String initialEmotionId;
        
        /**
         * Both eases span half of Settings.DisplayBounds.getX() over a duration of 250: the out
         * ease moves from 0 toward the edge and the in ease from the edge back to 0. With getX()
         * of 960 on the left, out runs 0 to -480 and in runs -480 to 0; on the right both use
         * +480.
         */
        private EasingFunction characterOutEase;
        private EasingFunction characterInEase;

        public CharacterChangeAction(CharacterPosition position, String characterIdToChangeTo, String initialEmotionId)
        {
            this.position = position;
            this.characterIdToChangeTo = characterIdToChangeTo;
            this.initialEmotionId = initialEmotionId;

            characterOutEase = new QuadraticEase(0.0, position == CharacterPosition.Left ? -Settings.DisplayBounds.getX() / 2.0 : Settings.DisplayBounds.getX() / 2.0, 250);
            characterInEase = new QuadraticEase(position == CharacterPosition.Left ? -Settings.DisplayBounds.getX() / 2.0 : Settings.DisplayBounds.getX() / 2.0, 0.0, 250);
        }

        @Override
        public void Begin(State state) throws CaseParseException
        {
            super.Begin(state);
            
            // Both eases are begun together and both are updated on every frame, so the outgoing
            // and incoming slides run at the same time rather than one after the other.
            characterOutEase.Begin();
            characterInEase.Begin();
            
            // If the character that should show is already showing, then don't animate anything. 
            if ((position == CharacterPosition.Left && Utils.equals(this.state.getLeftCharacterId(), characterIdToChangeTo)) ||
                (position == CharacterPosition.Right && Utils.equals(this.state.getRightCharacterId(), characterIdToChangeTo)))
            {
                // No slide is needed, but the emotion is still applied, so a change to the
                // character already on that side acts as an expression change.
                if (position == CharacterPosition.Left)
                {
                    state.setLeftCharacterId(characterIdToChangeTo);
                    state.setLeftCharacterEmotionId(initialEmotionId);
                }
                else if (position == CharacterPosition.Right)
                {
                    state.setRightCharacterId(characterIdToChangeTo);
                    state.setRightCharacterEmotionId(initialEmotionId);
                }
                
                // Finishing inside Begin lets Conversation.Update go straight on to the next
                // action in the same frame instead of stopping on this one.
                setIsFinished(true);
            }
            else
            {
                // Set up the out ease for the character currently showing.
                // Set up the replacement values
                if (position == CharacterPosition.Left)
                {
                    // The current character keeps its id and slides out on the out ease, while the
                    // new id, emotion and in ease wait in the replacement slots until
                    // SwapCharacters promotes them.
                    this.state.setLeftCharacterXOffsetEasingFunction(characterOutEase);
                    this.state.setLeftReplacementCharacterId(characterIdToChangeTo);
                    this.state.setLeftReplacementCharacterEmotionId(initialEmotionId);
                    this.state.setLeftReplacementCharacterXOffsetEasingFunction(characterInEase);
                }
                else if (position == CharacterPosition.Right)
                {
                    this.state.setRightCharacterXOffsetEasingFunction(characterOutEase);
                    this.state.setRightReplacementCharacterId(characterIdToChangeTo);
                    this.state.setRightReplacementCharacterEmotionId(initialEmotionId);
                    this.state.setRightReplacementCharacterXOffsetEasingFunction(characterInEase);
                }
            }
        }

        @Override
        public void Update(GameContainer gc, int delta)
        {
            if (getIsFinished())
            {
                return;
            }
            
            // With nobody on that side there is nothing to slide out, so the out ease is forced to
            // its end and only the in ease decides how long the change takes.
            if (position == CharacterPosition.Left && Utils.isNullOrEmpty(state.getLeftCharacterId()))
            {
                characterOutEase.Finish();
            }
            else if (position == CharacterPosition.Right && Utils.isNullOrEmpty(state.getRightCharacterId()))
            {
                characterOutEase.Finish();
            }
            
            // The done check runs before this frame's ease updates, so the swap happens on the
            // frame after both eases reach their ends.
            if (characterOutEase.getIsFinished() && characterInEase.getIsFinished())
            {
                setIsFinished(true);
                SwapCharacters();
            }
            else
            {
                characterOutEase.Update(gc, delta);
                characterInEase.Update(gc, delta);
            }
        }

        @Override
        public void Draw(GameContainer gc, Graphics g)
        {

        }

        /**
         * Promotes the staged replacement to the visible character on that side and clears the out
         * ease and replacement slots, so afterwards only the new id and emotion remain. A null
         * target, stored as "None" in XML, leaves the side empty.
         */
        private void SwapCharacters()
        {
            if (position == CharacterPosition.Left)
            {
                state.setLeftCharacterId(characterIdToChangeTo);
                state.setLeftCharacterEmotionId(initialEmotionId);

                state.setLeftCharacterXOffsetEasingFunction(null);
                state.setLeftReplacementCharacterId(null);
                state.setLeftReplacementCharacterXOffsetEasingFunction(null);
                
                if (Utils.isNullOrEmpty(characterIdToChangeTo))
                {
                    characterInEase.Finish();
                    
                    setIsFinished(true);
                }
            }
            else if (position == CharacterPosition.Right)
            {
                state.setRightCharacterId(characterIdToChangeTo);
                state.setRightCharacterEmotionId(initialEmotionId);

                state.setRightCharacterXOffsetEasingFunction(null);
                state.setRightReplacementCharacterId(null);
                state.setRightReplacementCharacterXOffsetEasingFunction(null);
                
                if (!Utils.isNullOrEmpty(characterIdToChangeTo))
                {
                    characterInEase.Finish();
                    
                    setIsFinished(true);
                }
            }
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("CharacterChangeAction");

            // The position is written with name() and read back with CharacterPosition.valueOf, so
            // the stored text must match an enum constant exactly.
            writer.WriteTextElement("Position", position.name());

            writer.WriteTextElement("CharacterIdToChangeTo", characterIdToChangeTo);
            
            writer.WriteTextElement("InitialEmotionId", initialEmotionId);

            writer.EndElement();
        }

        private CharacterChangeAction(CaseXmlReader reader)
        {
            reader.StartElement("CharacterChangeAction");

            position = CharacterPosition.valueOf(reader.ReadTextElement("Position"));

            // A stored "None" means the position is left empty.
            characterIdToChangeTo = reader.ReadTextElement("CharacterIdToChangeTo");
            if (characterIdToChangeTo.equals("None"))
            {
                characterIdToChangeTo = null;
            }
            
            initialEmotionId = reader.ReadTextElement("InitialEmotionId");

            reader.EndElement();
            
            // The eases are not saved; they are rebuilt from the loaded position in the same way
            // the public constructor builds them, so a loaded action slides the same distance in
            // the same direction.
            characterOutEase = new QuadraticEase(0.0, position == CharacterPosition.Left ? -Settings.DisplayBounds.getX() / 2.0 : Settings.DisplayBounds.getX() / 2.0, 250);
            characterInEase = new QuadraticEase(position == CharacterPosition.Left ? -Settings.DisplayBounds.getX() / 2.0 : Settings.DisplayBounds.getX() / 2.0, 0.0, 250);
        }
    }

    /**
     * Sets the flag on the flag manager of Case.getInstance(), so the flag is not tied to this
     * conversation and BranchOnFlagAction in any conversation sees it.
     */
    protected class SetFlagAction extends SingleAction
    {
        private String flagId;

        public SetFlagAction(String flagId)
        {
            this.flagId = flagId;
        }

        @Override
        public void Execute(State state)
        {
            Case.getInstance().getFlagManager().SetFlag(flagId);
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("SetFlagAction");

            writer.WriteTextElement("FlagId", flagId);

            writer.EndElement();
        }

        private SetFlagAction(CaseXmlReader reader)
        {
            reader.StartElement("SetFlagAction");

            flagId = reader.ReadTextElement("FlagId");

            reader.EndElement();
        }
    }

    /**
     * Jumps to trueIndex or falseIndex depending on the flag. EndBranchOnFlag fills both as the
     * position just after the BranchIfTrue or BranchIfFalse marker, so execution starts on the
     * first action of the chosen branch.
     */
    protected class BranchOnFlagAction extends SingleAction
    {
        private String flagId;

        private int trueIndex;
        public int getTrueIndex() { return trueIndex; }
        public void setTrueIndex(int value) { trueIndex = value; }
        
        private int falseIndex;
        public int getFalseIndex() { return falseIndex; }
        public void setFalseIndex(int value) { falseIndex = value; }

        public BranchOnFlagAction(String flagId)
        {
            this.flagId = flagId;
            
        }

        @Override
        public void Execute(State state)
        {
            // The jump goes through setActionIndex, so Update does not add a step after it.
            if (Case.getInstance().getFlagManager().IsFlagSet(flagId))
            {
                state.setActionIndex(getTrueIndex());
            }
            else
            {
                state.setActionIndex(getFalseIndex());
            }
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BranchOnFlagAction");

            writer.WriteTextElement("FlagId", flagId);

            writer.WriteIntElement("TrueIndex", trueIndex);
            writer.WriteIntElement("FalseIndex", falseIndex);

            writer.EndElement();
        }

        private BranchOnFlagAction(CaseXmlReader reader)
        {
            reader.StartElement("BranchOnFlagAction");

            flagId = reader.ReadTextElement("FlagId");

            trueIndex = reader.ReadIntElement("TrueIndex");
            falseIndex = reader.ReadIntElement("FalseIndex");

            reader.EndElement();
        }
    }
    
    /**
     * Sits at the head of the true branch. Execution only arrives here by falling through from the
     * branch laid out before it, so reaching it means that branch has ended and Execute jumps to
     * endIndex, the EndBranchOnFlagAction, skipping the true branch.
     */
    protected class BranchIfTrueAction extends SingleAction
    {
        private int endIndex;
        public int getEndIndex() { return endIndex; }
        public void setEndIndex(int value) { endIndex = value; }
        
        public BranchIfTrueAction()
        {
            
        }
        
        @Override
        public void Execute(State state)
        {
            state.setActionIndex(getEndIndex());
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BranchIfTrueAction");
            
            writer.WriteIntElement("EndIndex", endIndex);
            
            writer.EndElement();
        }

        private BranchIfTrueAction(CaseXmlReader reader)
        {
            reader.StartElement("BranchIfTrueAction");
            
            endIndex = reader.ReadIntElement("EndIndex");
            
            reader.EndElement();
        }
    }
    
    /**
     * Mirrors BranchIfTrueAction for the false branch: reaching it by falling through ends the
     * preceding branch, and Execute jumps to the EndBranchOnFlagAction position written by
     * EndBranchOnFlag.
     */
    protected class BranchIfFalseAction extends SingleAction
    {
        private int endIndex;
        public int getEndIndex() { return endIndex; }
        public void setEndIndex(int value) { endIndex = value; }
        
        public BranchIfFalseAction()
        {
            
        }
        
        @Override
        public void Execute(State state)
        {
            state.setActionIndex(getEndIndex());
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BranchIfFalseAction");
            
            writer.WriteIntElement("EndIndex", endIndex);
            
            writer.EndElement();
        }

        private BranchIfFalseAction(CaseXmlReader reader)
        {
            reader.StartElement("BranchIfFalseAction");
            
            endIndex = reader.ReadIntElement("EndIndex");
            
            reader.EndElement();
        }
    }
    
    /**
     * No-op marker. Its presence is what EndBranchOnFlag counts when it meets nested blocks during
     * its backward scan.
     */
    protected class EndBranchOnFlagAction extends SingleAction
    {
        public EndBranchOnFlagAction()
        {
            
        }
        
        @Override
        public void Execute(State state)
        {
            
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("EndBranchOnFlagAction");
            
            writer.EndElement();
        }

        private EndBranchOnFlagAction(CaseXmlReader reader)
        {
            reader.StartElement("EndBranchOnFlagAction");
            
            reader.EndElement();
        }
    }

    protected class ShowDialogAction extends ContinuousAction
        implements DialogEventListener
    {
        /**
         * Mouth animation interval: while the speaker is talking, a mouth change is requested each
         * time more than 100 accumulated milliseconds of frame delta have passed.
         */
        private static final double MillisecondsBetweenMouthMovement = 100;

        private CharacterPosition speakerPosition;

        private String rawDialog;

        private String filePath;

        /**
         * Built on the first Begin and kept, so later Begins reuse the same Dialog and only
         * restart it through its Begin; the speaker name chosen at that first Begin stays fixed.
         */
        protected Dialog dialog;

        /**
         * Milliseconds accumulated since the last requested mouth change; only grows while
         * isTalking is true and keeps the remainder after each change.
         */
        private double totalMillisecondsSinceMouthChange;

        private boolean isTalking;

        /**
         * These getters are the hooks subclasses override; their values are only read when the
         * Dialog is built in Begin, so changing them afterwards has no effect on an existing
         * dialog.
         */
        protected boolean getIsInterrogation() { return false; }
        protected boolean getIsPassive() { return false; }
        protected int getDelayBeforeContinuing() { return -1; }

        /**
         * Set from outside; like the getters above it is only read when the Dialog is first
         * created.
         */
        private boolean isInConfrontation;
        public boolean getIsInConfrontation() { return isInConfrontation; }
        public void setIsInConfrontation(boolean value) { isInConfrontation = value; }

        protected boolean getCanNavigateBack() { return false; }
        protected boolean getCanNavigateForward() { return false; }
        protected boolean getShouldPresentEvidenceAutomatically() { return false; }

        public ShowDialogAction()
        {

        }

        public ShowDialogAction(CharacterPosition speakerPosition, String rawDialog, String filePath) throws CaseParseException
        {
            // The check calls the overridable getIsInterrogation, so a speaker of None is refused
            // when that returns true.
            if (speakerPosition == CharacterPosition.None && getIsInterrogation())
            {
                throw new CaseParseException("Cannot have interrogation dialog without a speaker.");
            }

            this.speakerPosition = speakerPosition;

            this.rawDialog = rawDialog;

            this.filePath = filePath;

            isTalking = false;
        }

        @Override
        public boolean getIsReadyToHide()
        {
            // Delegates to the Dialog, which exists only after Begin, so the conversation can hold
            // this action on screen until the dialog allows hiding.
            return dialog.getIsReadyToHide();
        }

        @Override
        public void Begin(State state) throws CaseParseException
        {
            super.Begin(state);

            if (dialog == null)
            {
                // Named speakers take their display name from whichever character currently
                // occupies their side in state, so the character change that brings a speaker on
                // must come before their first line.
                if (speakerPosition != CharacterPosition.None && speakerPosition != CharacterPosition.Unknown)
                {
                    String characterId = (speakerPosition == CharacterPosition.Left) ?
                            state.getLeftCharacterId() :
                            state.getRightCharacterId();

                    dialog = Dialog.CreateForString(
                        Case.getInstance().getDialogCharacterManager().GetCharacterNameFromId(characterId),
                        rawDialog, 
                        filePath, 
                        getDelayBeforeContinuing(),
                        getIsInterrogation(),
                        getIsPassive(),
                        getIsInConfrontation(),
                        getCanNavigateBack(),
                        getCanNavigateForward(),
                        getShouldPresentEvidenceAutomatically());
                }
                else if (speakerPosition == CharacterPosition.Unknown)
                {
                    // Unknown speakers get a placeholder name, and, like speakerless lines, every
                    // mode switch is passed as false whatever the overridden getters return; only
                    // the delay still comes from getDelayBeforeContinuing.
                    dialog = Dialog.CreateForString("????", rawDialog, filePath, getDelayBeforeContinuing(), false, false, false, false, false, false);
                }
                else
                {
                    dialog = Dialog.CreateForString("", rawDialog, filePath, getDelayBeforeContinuing(), false, false, false, false, false, false);
                }
            }

            // Listener registration is paired with ClearListener in Reset; the sender checks in
            // each handler also drop events that come from other dialogs.
            DialogEventProvider.RegisterListener(this);

            dialog.Begin();
        }

        @Override
        public void Update(GameContainer gc, int delta)
        {
            // Handle the clicks to navigate the dialog.
            if (MouseHelper.ClickedAnywhere() &&
                !dialog.HandleClick() &&
                !dialog.getIsAutomatic() &&
                !getShouldPresentEvidenceAutomatically() ||
                dialog.getIsFinished() &&
                (dialog.getIsAutomatic() ||
                 getShouldPresentEvidenceAutomatically()))
            {
                // A passing click or automatic finish only ends the action once the dialog itself
                // has finished; an unconsumed click on an unfinished dialog does nothing here.
                if (dialog.getIsFinished())
                {
                    // Dialog is finished.
                    setIsFinished(true);

                    // Both mouth-off counters start fresh for the next dialog, so an unbalanced
                    // mouth-off event cannot keep the next speaker silent.
                    state.setLeftCharacterMouthOffCount(0);
                    state.setRightCharacterMouthOffCount(0);
                }
            }
            else if (dialog.getIsFinished())
            {
                // The dialog is done but waiting for the player's click: while it waits, a running
                // cutscene animation has its current frame finished on every update.
                if (state.getCurrentAnimation() != null)
                {
                    // Skip to the end of the animation.
                    state.getCurrentAnimation().FinishCurrentFrame();
                }
            }

            // Mouth timing uses the talking state from the previous frame. With a delta of 16 each
            // frame, the timer reaches 112 on the seventh frame, which is over 100, so a change is
            // requested and 12 carries over.
            boolean shouldChangeMouth = false;
            if (isTalking)
            {
                totalMillisecondsSinceMouthChange += delta;
                if (totalMillisecondsSinceMouthChange > MillisecondsBetweenMouthMovement)
                {
                    shouldChangeMouth = true;
                    totalMillisecondsSinceMouthChange -= MillisecondsBetweenMouthMovement;
                }
            }
            else
            {
                totalMillisecondsSinceMouthChange = 0;
            }

            dialog.Update(gc, delta);

            boolean oldIsTalking = isTalking;

            // The speaker talks only while audio plays, the dialog is unfinished and that side's
            // mouth-off counter is zero or below; any speaker other than Left reads the right-hand
            // counter.
            isTalking = !dialog.getIsAudioPaused() &&
                    !dialog.getIsFinished() &&
                    (speakerPosition == CharacterPosition.Left ?
                    state.getLeftCharacterMouthOffCount() <= 0 :
                    state.getRightCharacterMouthOffCount() <= 0);

            // A stop clears the accumulated time, so the next burst of talking starts its interval
            // from zero.
            if (!isTalking)
            {
                // Reset the segment time if the character stopped talking.
                totalMillisecondsSinceMouthChange = 0;
            }
            else if (!oldIsTalking)
            {
                // This is the first time since not talking so move the mouth.
                shouldChangeMouth = true;
            }

            // Only Left and Right speakers publish talking and mouth-change flags; None and
            // Unknown speakers animate no character.
            if (speakerPosition == CharacterPosition.Left)
            {
                state.setIsLeftCharacterTalking(isTalking);
                state.setShouldLeftCharacterChangeMouth(shouldChangeMouth);
            }
            else if (speakerPosition == CharacterPosition.Right)
            {
                state.setIsRightCharacterTalking(isTalking);
                state.setShouldRightCharacterChangeMouth(shouldChangeMouth);
            }
        }

        @Override
        public void Draw(GameContainer gc, Graphics g) throws SlickException
        {
            dialog.Draw(gc, g);
        }

        /**
         * Clears the x-offset easing of both sides, which removes any shake still running, and
         * stops listening for dialog events. It writes to state, so it requires a previous Begin.
         */
        @Override
        public void Reset()
        {
            super.Reset();

            if (dialog != null)
            {
                dialog.Reset();
            }

            totalMillisecondsSinceMouthChange = 0;

            isTalking = false;

            state.setLeftCharacterXOffsetEasingFunction(null);
            state.setRightCharacterXOffsetEasingFunction(null);
            
            DialogEventProvider.ClearListener(this);
        }

        /**
         * Sets the emotion of the speaker's own side; OnDialogOtherEmotionChanged below sets the
         * opposite side instead.
         */
        public void OnDialogSpeakerEmotionChanged(Dialog sender, String newEmotionId)
        {
            if (sender != dialog) { return; }
            
            if (speakerPosition == CharacterPosition.Left)
            {
                state.setLeftCharacterEmotionId(newEmotionId);
            }
            else if (speakerPosition == CharacterPosition.Right)
            {
                state.setRightCharacterEmotionId(newEmotionId);
            }
        }

        public void OnDialogOtherEmotionChanged(Dialog sender, String newEmotionId)
        {
            if (sender != dialog) { return; }
            
            if (speakerPosition == CharacterPosition.Left)
            {
                state.setRightCharacterEmotionId(newEmotionId);
            }
            else if (speakerPosition == CharacterPosition.Right)
            {
                state.setLeftCharacterEmotionId(newEmotionId);
            }
        }

        /**
         * Advances a running cutscene animation by one frame when the dialog asks for it; with no
         * animation the event is ignored.
         */
        public void OnDialogNextFrame(Dialog sender)
        {
            if (sender != dialog) { return; }
            
            if (state.getCurrentAnimation() != null)
            {
                state.getCurrentAnimation().MoveToNextFrame();
            }
        }

        public void OnDialogDirectlyNavigated(Dialog sender, DirectNavigationDirection direction)
        {

        }

        /**
         * Each shake installs a fresh EarthquakeEase from 0 with -50 over 250 on the speaker's
         * side and begins it, replacing whatever x-offset easing that side had.
         */
        public void OnDialogSpeakerStartedShaking(Dialog sender)
        {
            if (sender != dialog) { return; }
            
            if (speakerPosition == CharacterPosition.Left)
            {
                state.setLeftCharacterXOffsetEasingFunction(new EarthquakeEase(0, -50, 250));
                state.getLeftCharacterXOffsetEasingFunction().Begin();
            }
            else if (speakerPosition == CharacterPosition.Right)
            {
                state.setRightCharacterXOffsetEasingFunction(new EarthquakeEase(0, -50, 250));
                state.getRightCharacterXOffsetEasingFunction().Begin();
            }
        }

        /**
         * The counter is a balance rather than a flag: an off event adds one and an on event
         * subtracts one. After two offs and one on it is 1, so the speaker stays silent until a
         * second on brings it back to 0.
         */
        public void OnDialogSpeakerMouthStateChanged(Dialog sender, boolean isMouthOn)
        {
            if (sender != dialog) { return; }
            
            if (speakerPosition == CharacterPosition.Left)
            {
                state.setLeftCharacterMouthOffCount(state.getLeftCharacterMouthOffCount() + (isMouthOn ? -1 : 1));
            }
            else if (speakerPosition == CharacterPosition.Right)
            {
                state.setRightCharacterMouthOffCount(state.getRightCharacterMouthOffCount() + (isMouthOn ? -1 : 1));
            }
        }

        /**
         * Damage events are forwarded only when state holds a current confrontation; otherwise
         * they are ignored.
         */
        public void OnDialogPlayerDamaged(Dialog sender)
        {
            if (sender != dialog) { return; }
            
            if (state.getCurrentConfrontation() != null)
            {
                state.getCurrentConfrontation().DamagePlayer();
            }
        }

        public void OnDialogOpponentDamaged(Dialog sender)
        {
            if (sender != dialog) { return; }
            
            if (state.getCurrentConfrontation() != null)
            {
                state.getCurrentConfrontation().DamageOpponent();
            }
        }

        /**
         * Left empty in this class; MustPresentEvidenceAction overrides the evidence and
         * end-request events to steer the action index.
         */
        public void OnDialogPressForInfoClicked(Dialog sender)
        {

        }

        public void OnDialogUsePartner(Dialog sender)
        {

        }

        public void OnDialogEvidencePresented(Dialog sender, String evidenceId)
        {

        }

        public void OnDialogEndRequested(Dialog sender)
        {

        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            // Subclasses write their own element name and reuse SaveToXmlCore, so the shared
            // fields are written identically for every dialog kind.
            writer.StartElement("ShowDialogAction");

            SaveToXmlCore(writer);

            writer.EndElement();
        }

        protected void SaveToXmlCore(CaseXmlWriter writer) throws IOException
        {
            writer.WriteTextElement("SpeakerPosition", speakerPosition.name());

            writer.WriteTextElement("RawDialog", rawDialog);

            // FilePath is optional: it is written only when set, and LoadFromXmlCore reads it only
            // when the element exists, so a null path survives a round trip.
            if (filePath != null)
            {
                writer.WriteTextElement("FilePath", filePath);
            }
        }

        private ShowDialogAction(CaseXmlReader reader)
        {
            reader.StartElement("ShowDialogAction");

            LoadFromXmlCore(reader);

            reader.EndElement();
        }

        /**
         * Must read fields in the same order SaveToXmlCore writes them: SpeakerPosition,
         * RawDialog, then the optional FilePath.
         */
        protected void LoadFromXmlCore(CaseXmlReader reader)
        {
            speakerPosition = CharacterPosition.valueOf(reader.ReadTextElement("SpeakerPosition"));

            rawDialog = reader.ReadTextElement("RawDialog");

            if (reader.ElementExists("FilePath"))
            {
                filePath = reader.ReadTextElement("FilePath");
            }
        }
    }

    /**
     * A dialog whose delay before continuing is supplied by the script; the override feeds it to
     * Dialog.CreateForString, where the base class passes -1.
     */
    protected class ShowDialogAutomaticAction extends ShowDialogAction
        implements DialogEventListener
    {
        private int delayBeforeContinuing;
        @Override protected int getDelayBeforeContinuing() { return delayBeforeContinuing; }

        public ShowDialogAutomaticAction()
        {

        }

        public ShowDialogAutomaticAction(
            CharacterPosition speakerPosition, 
            String rawDialog, 
            String filePath,
            int delayBeforeContinuing) throws CaseParseException
        {
            super(speakerPosition, rawDialog, filePath);

            this.delayBeforeContinuing = delayBeforeContinuing;
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("ShowDialogAutomaticAction");

            SaveToXmlCore(writer);

            // The delay follows the shared fields, and the reading constructor reads it after
            // LoadFromXmlCore for the same reason.
            writer.WriteIntElement("DelayBeforeContinuing", delayBeforeContinuing);

            writer.EndElement();
        }

        private ShowDialogAutomaticAction(CaseXmlReader reader)
        {
            reader.StartElement("ShowDialogAutomaticAction");

            LoadFromXmlCore(reader);

            delayBeforeContinuing = reader.ReadIntElement("DelayBeforeContinuing");

            reader.EndElement();
        }
    }

    /**
     * Dialog that waits for the player to present evidence and then jumps. Its three indexes start
     * at -1 and are filled in by EndMustPresentEvidence.
     */
    protected class MustPresentEvidenceAction extends ShowDialogAction
    {
        private String correctEvidenceId;
        
        private int correctEvidencePresentedIndex;
        public int getCorrectEvidencePresentedIndex() { return correctEvidencePresentedIndex; }
        public void setCorrectEvidencePresentedIndex(int value) { correctEvidencePresentedIndex = value; }
        
        private int wrongEvidencePresentedIndex;
        public int getWrongEvidencePresentedIndex() { return wrongEvidencePresentedIndex; }
        public void setWrongEvidencePresentedIndex(int value) { wrongEvidencePresentedIndex = value; }
        
        private int endRequestedIndex;
        public int getEndRequestedIndex() { return endRequestedIndex; }
        public void setEndRequestedIndex(int value) { endRequestedIndex = value; }

        public MustPresentEvidenceAction(
                String correctEvidenceId, 
                CharacterPosition speakerPosition, 
                String rawDialog, 
                String filePath) throws CaseParseException
        {
            super(speakerPosition, rawDialog, filePath);

            this.correctEvidenceId = correctEvidenceId;

            this.correctEvidencePresentedIndex = -1;
            this.wrongEvidencePresentedIndex = -1;
            this.endRequestedIndex = -1;
        }

        @Override
        protected boolean getShouldPresentEvidenceAutomatically()
        {
            // Returning true makes Update end the action as soon as the dialog finishes, without a
            // click, and passes evidence presentation through to Dialog.CreateForString.
            return true;
        }

        @Override
        public void Begin(State state) throws CaseParseException
        {
            super.Begin(state);

            // With no evidence to present, the action goes straight to the end-requested branch
            // and finishes inside Begin, so Update carries on from that index in the same frame
            // without adding a step.
            if (!Case.getInstance().getEvidenceManager().getHasEvidence())
            {
                this.state.setActionIndex(getEndRequestedIndex());

                setIsFinished(true);
            }
        }
        
        @Override
        public void OnDialogEvidencePresented(Dialog sender, String evidenceId)
        {
            if (sender != dialog) { return; }
            
            // The correct index points at the EndMustPresentEvidenceAction marker, so play
            // continues after the whole block; the wrong index points at
            // BeginWrongEvidencePresentedAction.
            if (Utils.equals(correctEvidenceId, evidenceId))
            {
                state.setActionIndex(getCorrectEvidencePresentedIndex());
            }
            else
            {
                state.setActionIndex(getWrongEvidencePresentedIndex());
            }

            // The evidence has been presented. Don't do anything else.
            setIsFinished(true);
        }

        @Override
        public void OnDialogEndRequested(Dialog sender)
        {
            if (sender != dialog) { return; }
            
            // Jumps to the BeginEndRequestedAction position that EndMustPresentEvidence recorded.
            state.setActionIndex(getEndRequestedIndex());

            // A choice has been made. Don't do anything else.
            setIsFinished(true);
        }

        @Override
        public void Reset()
        {
            super.Reset();
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("MustPresentEvidenceAction");

            SaveToXmlCore(writer);

            writer.EndElement();
        }

        /**
         * Appends the evidence id and three indexes after the shared dialog fields;
         * LoadFromXmlCore reads them back in that same order.
         */
        @Override
        protected void SaveToXmlCore(CaseXmlWriter writer) throws IOException
        {
            super.SaveToXmlCore(writer);

            writer.WriteTextElement("CorrectEvidenceId", correctEvidenceId);
            
            writer.WriteIntElement("CorrectEvidencePresentedIndex", correctEvidencePresentedIndex);
            writer.WriteIntElement("WrongEvidencePresentedIndex", wrongEvidencePresentedIndex);
            writer.WriteIntElement("EndRequestedIndex", endRequestedIndex);
        }

        private MustPresentEvidenceAction(CaseXmlReader reader)
        {
            reader.StartElement("MustPresentEvidenceAction");
            
            LoadFromXmlCore(reader);
            
            reader.EndElement();
        }

        @Override
        protected void LoadFromXmlCore(CaseXmlReader reader)
        {
            super.LoadFromXmlCore(reader);

            correctEvidenceId = reader.ReadTextElement("CorrectEvidenceId");
            
            correctEvidencePresentedIndex = reader.ReadIntElement("CorrectEvidencePresentedIndex");
            wrongEvidencePresentedIndex = reader.ReadIntElement("WrongEvidencePresentedIndex");
            endRequestedIndex = reader.ReadIntElement("EndRequestedIndex");
        }
    }

    /**
     * Jumps to afterWrongEvidencePresentedIndex. The constructor starts it at -1, and only the
     * setter or the XML constructor changes it.
     */
    protected class SkipWrongEvidencePresentedAction extends SingleAction
    {
        private int afterWrongEvidencePresentedIndex;
        public int getAfterWrongEvidencePresentedIndex() { return afterWrongEvidencePresentedIndex; }
        public void setAfterWrongEvidencePresentedIndex(int value) { afterWrongEvidencePresentedIndex = value; }

        public SkipWrongEvidencePresentedAction()
        {
            this.afterWrongEvidencePresentedIndex = -1;
        }

        @Override
        public void Execute(State state)
        {
            state.setActionIndex(getAfterWrongEvidencePresentedIndex());
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("SkipWrongEvidencePresentedAction");

            writer.WriteIntElement("AfterWrongEvidencePresentedIndex", afterWrongEvidencePresentedIndex);

            writer.EndElement();
        }

        private SkipWrongEvidencePresentedAction(CaseXmlReader reader)
        {
            reader.StartElement("SkipWrongEvidencePresentedAction");

            afterWrongEvidencePresentedIndex = reader.ReadIntElement("AfterWrongEvidencePresentedIndex");

            reader.EndElement();
        }
    }
    
    /**
     * Target of the wrong-evidence jump. It has State cache the action index so
     * EndWrongEvidencePresentedAction can restore it after the wrong-evidence lines have played.
     */
    protected class BeginWrongEvidencePresentedAction extends SingleAction
    {

        public BeginWrongEvidencePresentedAction()
        {

        }

        @Override
        public void Execute(State state)
        {
            state.CachePreviousActionIndex();
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BeginWrongEvidencePresentedAction");

            writer.EndElement();
        }

        private BeginWrongEvidencePresentedAction(CaseXmlReader reader)
        {
            reader.StartElement("BeginWrongEvidencePresentedAction");

            reader.EndElement();
        }
    }

    /**
     * Ends the wrong-evidence lines by restoring the index that BeginWrongEvidencePresentedAction
     * cached.
     */
    protected class EndWrongEvidencePresentedAction extends SingleAction
    {
        public EndWrongEvidencePresentedAction()
        {

        }

        @Override
        public void Execute(State state)
        {
            state.RestoreActionIndexFromCache();
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("EndWrongEvidencePresentedAction");

            writer.EndElement();
        }

        private EndWrongEvidencePresentedAction(CaseXmlReader reader)
        {
            reader.StartElement("EndWrongEvidencePresentedAction");

            reader.EndElement();
        }
    }

    /**
     * Jumps to afterEndRequestedIndex, which the constructor starts at -1 and only the setter or
     * the XML constructor changes.
     */
    protected class SkipEndRequestedAction extends SingleAction
    {
        private int afterEndRequestedIndex;
        public int getAfterEndRequestedIndex() { return afterEndRequestedIndex; }
        public void setAfterEndRequestedIndex(int value) { afterEndRequestedIndex = value; }

        public SkipEndRequestedAction()
        {
            this.afterEndRequestedIndex = -1;
        }

        @Override
        public void Execute(State state)
        {
            state.setActionIndex(getAfterEndRequestedIndex());
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("SkipEndRequestedAction");

            writer.WriteIntElement("AfterEndRequestedIndex", afterEndRequestedIndex);

            writer.EndElement();
        }

        private SkipEndRequestedAction(CaseXmlReader reader)
        {
            reader.StartElement("SkipEndRequestedAction");

            afterEndRequestedIndex = reader.ReadIntElement("AfterEndRequestedIndex");

            reader.EndElement();
        }
    }
    
    /**
     * Executes nothing; its position is the target that MustPresentEvidenceAction jumps to when
     * the player asks to end.
     */
    protected class BeginEndRequestedAction extends SingleAction
    {

        public BeginEndRequestedAction()
        {

        }

        @Override
        public void Execute(State state)
        {

        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BeginEndRequestedAction");

            writer.EndElement();
        }

        private BeginEndRequestedAction(CaseXmlReader reader)
        {
            reader.StartElement("BeginEndRequestedAction");

            reader.EndElement();
        }
    }

    /**
     * Raises the end request; Update's loop sees it right after this action, marks the
     * conversation finished and replays the background music that was playing when it began.
     */
    protected class EndEndRequestedAction extends SingleAction
    {
        public EndEndRequestedAction()
        {

        }

        @Override
        public void Execute(State state)
        {
            state.setEndRequested(true);
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("EndEndRequestedAction");

            writer.EndElement();
        }

        private EndEndRequestedAction(CaseXmlReader reader)
        {
            reader.StartElement("EndEndRequestedAction");

            reader.EndElement();
        }
    }
    
    /**
     * Executes nothing; EndMustPresentEvidence adds it at the index it gives as the
     * correct-evidence target, so correct evidence resumes play just after the block.
     */
    protected class EndMustPresentEvidenceAction extends SingleAction
    {
        public EndMustPresentEvidenceAction()
        {

        }

        @Override
        public void Execute(State state)
        {

        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("EndMustPresentEvidenceAction");

            writer.EndElement();
        }

        private EndMustPresentEvidenceAction(CaseXmlReader reader)
        {
            reader.StartElement("EndMustPresentEvidenceAction");

            reader.EndElement();
        }
    }

    protected class EnableConversationAction extends SingleAction
    {
        private String conversationId;

        public EnableConversationAction(String conversationId)
        {
            this.conversationId = conversationId;
        }

        @Override
        public void Execute(State state)
        {
            // The conversation is looked up by id through the case content on every Execute, not
            // stored.
            Conversation conversation = Case.getInstance().getContent().GetConversationFromId(conversationId);
            
            // If the conversation is already enabled, just skip to end of the EnableConversationAction.
            // This will prevent the NotificationAction from showing up.
            if (!conversation.getIsEnabled())
            {
                conversation.setIsEnabled(true);
            }
            else
            {
                // From index i this lands on i+2, passing over the action at i+1, which
                // EnableConversation fills with the NotificationAction when notify is true;
                // because the index is set, Update adds no further step.
                state.setActionIndex(state.getActionIndex() + 2);
            }
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("EnableConversationAction");

            writer.WriteTextElement("ConversationId", conversationId);

            writer.EndElement();
        }

        private EnableConversationAction(CaseXmlReader reader)
        {
            reader.StartElement("EnableConversationAction");

            conversationId = reader.ReadTextElement("ConversationId");

            reader.EndElement();
        }
    }

    protected class EnableEvidenceAction extends SingleAction
    {
        private String evidenceId;

        public EnableEvidenceAction(String evidenceId)
        {
            this.evidenceId = evidenceId;
        }

        @Override
        public void Execute(State state)
        {
            // Same skip rule as EnableConversationAction: evidence already enabled jumps two
            // actions ahead, over the notification EnableEvidence may have placed next.
            if (!Case.getInstance().getEvidenceManager().IsEvidenceWithIdEnabled(evidenceId))
            {
                Case.getInstance().getEvidenceManager().EnableEvidenceWithId(evidenceId);
            }
            else
            {
                state.setActionIndex(state.getActionIndex() + 2);
            }
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("EnableEvidenceAction");

            writer.WriteTextElement("EvidenceId", evidenceId);

            writer.EndElement();
        }

        private EnableEvidenceAction(CaseXmlReader reader)
        {
            reader.StartElement("EnableEvidenceAction");

            evidenceId = reader.ReadTextElement("EvidenceId");

            reader.EndElement();
        }
    }

    protected class UpdateEvidenceAction extends SingleAction
    {
        private String evidenceId;
        private String newEvidenceId;

        public UpdateEvidenceAction(
            String evidenceId, 
            String newEvidenceId)
        {
            this.evidenceId = evidenceId;
            this.newEvidenceId = newEvidenceId;
        }

        @Override
        public void Execute(State state)
        {
            // The swap happens only when the old evidence is enabled and the new one is not; any
            // other combination skips two actions ahead, over any notification.
            if (Case.getInstance().getEvidenceManager().IsEvidenceWithIdEnabled(evidenceId) &&
                !Case.getInstance().getEvidenceManager().IsEvidenceWithIdEnabled(newEvidenceId))
            {
                Case.getInstance().getEvidenceManager().DisableEvidenceWithId(evidenceId);
                Case.getInstance().getEvidenceManager().EnableEvidenceWithId(newEvidenceId);
            }
            else
            {
                state.setActionIndex(state.getActionIndex() + 2);
            }
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("UpdateEvidenceAction");

            writer.WriteTextElement("EvidenceId", evidenceId);
            writer.WriteTextElement("NewEvidenceId", newEvidenceId);

            writer.EndElement();
        }

        private UpdateEvidenceAction(CaseXmlReader reader)
        {
            reader.StartElement("UpdateEvidenceAction");

            evidenceId = reader.ReadTextElement("EvidenceId");
            newEvidenceId = reader.ReadTextElement("NewEvidenceId");

            reader.EndElement();
        }
    }

    /**
     * Shows a Notification until it reports finished. The Notification is created on the first
     * Begin from the current text and partner id, so setRawNotificationText has to be called
     * before that first Begin to take effect.
     */
    public class NotificationAction extends ContinuousAction
    {
        private Notification notification;

        private String rawNotificationText;
        public String getRawNotificationText() { return rawNotificationText; }
        public void setRawNotificationText(String value) { rawNotificationText = value; }

        private String partnerId;
        public String getPartnerId() { return partnerId; }
        private void setPartnerId(String value) { partnerId = value; }

        public NotificationAction()
        {

        }

        public NotificationAction(String partnerId) {
            this.partnerId = partnerId;
        }

        @Override
        public void Begin(State state) throws CaseParseException
        {
            super.Begin(state);

            if (notification == null)
            {
                // Later Begins reuse this Notification and only restart it, as ShowDialogAction
                // does with its dialog.
                notification = new Notification(getRawNotificationText(), getPartnerId());
            }

            notification.Begin();
        }

        @Override
        public void Update(GameContainer gc, int delta)
        {
            notification.Update(gc, delta);

            if (notification.getIsFinished())
            {
                setIsFinished(true);
            }
        }

        @Override
        public void Draw(GameContainer gc, Graphics g)
        {
            notification.Draw(gc, g);
        }

        @Override
        public void Reset()
        {
            super.Reset();

            if (notification != null)
            {
                notification.Reset();
            }
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("NotificationAction");

            writer.WriteTextElement("RawNotificationText", rawNotificationText);

            // PartnerId is optional in XML, written only when set and read only when present.
            if (partnerId != null)
            {
                writer.WriteTextElement("PartnerId", partnerId);
            }

            writer.EndElement();
        }

        public NotificationAction(CaseXmlReader reader)
        {
            reader.StartElement("NotificationAction");

            rawNotificationText = reader.ReadTextElement("RawNotificationText");

            if (reader.ElementExists("PartnerId"))
            {
                partnerId = reader.ReadTextElement("PartnerId");
            }

            reader.EndElement();
        }
    }

    /**
     * Starts the given music and records preserveBgm in state; when the conversation runs to its
     * end, Update replays the music that was playing at Begin unless that flag is set.
     */
    protected class PlayBgmAction extends SingleAction
    {
        private String bgmId;
        private boolean preserveBgm;

        public PlayBgmAction(String bgmId, boolean preserveBgm)
        {
            this.bgmId = bgmId;
            this.preserveBgm = preserveBgm;
        }

        @Override
        public void Execute(State state)
        {
            Case.getInstance().getAudioManager().PlayBgmWithId(bgmId);
            state.setPreserveBgm(this.preserveBgm);
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("PlayBgmAction");

            writer.WriteTextElement("BgmId", bgmId);

            writer.WriteBooleanElement("PreserveBgm", preserveBgm);

            writer.EndElement();
        }

        private PlayBgmAction(CaseXmlReader reader)
        {
            reader.StartElement("PlayBgmAction");

            bgmId = reader.ReadTextElement("BgmId");

            preserveBgm = reader.ReadBooleanElement("PreserveBgm");

            reader.EndElement();
        }
    }

    protected class PauseBgmAction extends SingleAction
    {
        public PauseBgmAction()
        {

        }

        @Override
        public void Execute(State state)
        {
            Case.getInstance().getAudioManager().PauseCurrentBgm();
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("PauseBgmAction");

            writer.EndElement();
        }

        private PauseBgmAction(CaseXmlReader reader)
        {
            reader.StartElement("PauseBgmAction");

            reader.EndElement();
        }
    }

    protected class ResumeBgmAction extends SingleAction
    {
        public ResumeBgmAction()
        {

        }

        @Override
        public void Execute(State state)
        {
            Case.getInstance().getAudioManager().ResumeCurrentBgm();
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("ResumeBgmAction");

            writer.EndElement();
        }

        private ResumeBgmAction(CaseXmlReader reader)
        {
            reader.StartElement("ResumeBgmAction");

            reader.EndElement();
        }
    }
    
    protected class StopBgmAction extends SingleAction
    {
        public StopBgmAction()
        {
            
        }
        
        @Override
        public void Execute(State state)
        {
            Case.getInstance().getAudioManager().StopCurrentBgm();
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("StopBgmAction");

            writer.EndElement();
        }

        private StopBgmAction(CaseXmlReader reader)
        {
            reader.StartElement("StopBgmAction");

            reader.EndElement();
        }
    }

    /**
     * Looks the animation up by id, makes it the current animation in state and begins it; dialog
     * events then advance or finish its frames.
     */
    protected class StartAnimationAction extends SingleAction
    {
        private String animationId;

        public StartAnimationAction(String animationId)
        {
            this.animationId = animationId;
        }

        @Override
        public void Execute(State state)
        {
            state.setCurrentAnimation(Case.getInstance().getDialogCutsceneManager().GetAnimationFromId(animationId));
            state.getCurrentAnimation().Begin();
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("StartAnimationAction");

            writer.WriteTextElement("AnimationId", animationId);

            writer.EndElement();
        }

        private StartAnimationAction(CaseXmlReader reader)
        {
            reader.StartElement("StartAnimationAction");

            animationId = reader.ReadTextElement("AnimationId");

            reader.EndElement();
        }
    }

    protected class StopAnimationAction extends SingleAction
    {
        public StopAnimationAction()
        {

        }

        @Override
        public void Execute(State state)
        {
            // Requires a current animation in state; the animation is reset before being dropped
            // so it starts clean when used again.
            state.getCurrentAnimation().Reset();
            state.setCurrentAnimation(null);
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("StopAnimationAction");

            writer.EndElement();
        }

        private StopAnimationAction(CaseXmlReader reader)
        {
            reader.StartElement("StopAnimationAction");

            reader.EndElement();
        }
    }

    /**
     * Checks the current partner against partnerId. A null partnerId always takes the right
     * branch; otherwise a match takes rightIndex and a mismatch wrongIndex, both filled in by
     * EndCheckPartner.
     */
    protected class BeginCheckPartnerAction extends SingleAction
    {
        private String partnerId;
        
        private int rightIndex;
        public int getRightIndex() { return rightIndex; }
        public void setRightIndex(int value) { rightIndex = value; }
        
        private int wrongIndex;
        public int getWrongIndex() { return wrongIndex; }
        public void setWrongIndex(int value) { wrongIndex = value; }

        public BeginCheckPartnerAction(String partnerId)
        {
            this.partnerId = partnerId;

        }

        @Override
        public void Execute(State state)
        {
            if (partnerId == null ||
                Utils.equals(Case.getInstance().getPartnerManager().GetCurrentPartnerId(), partnerId))
            {
                state.setActionIndex(getRightIndex());
            }
            else
            {
                if (partnerId != null)
                {
                    state.setActionIndex(getWrongIndex());
                }
            }
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BeginCheckPartnerAction");

            writer.WriteTextElement("PartnerId", partnerId);

            writer.WriteIntElement("RightIndex", rightIndex);
            writer.WriteIntElement("WrongIndex", wrongIndex);

            writer.EndElement();
        }

        private BeginCheckPartnerAction(CaseXmlReader reader)
        {
            reader.StartElement("BeginCheckPartnerAction");

            partnerId = reader.ReadTextElement("PartnerId");

            rightIndex = reader.ReadIntElement("RightIndex");
            wrongIndex = reader.ReadIntElement("WrongIndex");

            reader.EndElement();
        }
    }

    /**
     * Marker at the head of the right branch. It is reached only by falling through from the
     * branch before it, so it jumps to endIndex, the EndCheckPartnerAction.
     */
    protected class BranchIfRightAction extends SingleAction
    {
        private int endIndex;
        public int getEndIndex() { return endIndex; }
        public void setEndIndex(int value) { endIndex = value; }

        public BranchIfRightAction()
        {
            this.endIndex = -1;
        }

        @Override
        public void Execute(State state)
        {
            state.setActionIndex(getEndIndex());
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BranchIfRightAction");

            writer.WriteIntElement("EndIndex", endIndex);

            writer.EndElement();
        }

        private BranchIfRightAction(CaseXmlReader reader)
        {
            reader.StartElement("BranchIfRightAction");

            endIndex = reader.ReadIntElement("EndIndex");

            reader.EndElement();
        }
    }

    /**
     * Marker at the head of the wrong branch; falling into it ends the preceding branch by jumping
     * to endIndex.
     */
    protected class BranchIfWrongAction extends SingleAction
    {
        private int endIndex;
        public int getEndIndex() { return endIndex; }
        public void setEndIndex(int value) { endIndex = value; }

        public BranchIfWrongAction()
        {
            this.endIndex = -1;
        }

        @Override
        public void Execute(State state)
        {
            state.setActionIndex(getEndIndex());
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BranchIfWrongAction");

            writer.WriteIntElement("EndIndex", endIndex);

            writer.EndElement();
        }

        private BranchIfWrongAction(CaseXmlReader reader)
        {
            reader.StartElement("BranchIfWrongAction");

            endIndex = reader.ReadIntElement("EndIndex");

            reader.EndElement();
        }
    }

    /**
     * No-op marker counted by EndCheckPartner when it meets nested blocks.
     */
    protected class EndCheckPartnerAction extends SingleAction
    {
        public EndCheckPartnerAction()
        {

        }

        @Override
        public void Execute(State state)
        {

        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("EndCheckPartnerAction");

            writer.EndElement();
        }

        private EndCheckPartnerAction(CaseXmlReader reader)
        {
            reader.StartElement("EndCheckPartnerAction");

            reader.EndElement();
        }
    }

    protected class SetPartnerAction extends SingleAction
    {
        private String partnerId;

        public SetPartnerAction(String partnerId)
        {
            this.partnerId = partnerId;
        }

        @Override
        public void Execute(State state)
        {
            // Same skip rule as the enable actions: setting the partner who is already current
            // jumps two actions ahead, over the notification SetPartner may have added.
            if (!Utils.equals(Case.getInstance().getPartnerManager().GetCurrentPartnerId(), partnerId))
            {
                Case.getInstance().getPartnerManager().SetCurrentPartner(partnerId);
            }
            else
            {
                state.setActionIndex(state.getActionIndex() + 2);
            }
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("SetPartnerAction");

            writer.WriteTextElement("PartnerId", partnerId);

            writer.EndElement();
        }

        private SetPartnerAction(CaseXmlReader reader)
        {
            reader.StartElement("SetPartnerAction");

            partnerId = reader.ReadTextElement("PartnerId");

            reader.EndElement();
        }
    }

    /**
     * Multi-way branch on the current partner. EndBranchOnPartner fills indexesByPartnerId with
     * the first action of each partner's branch, noPartnerIndex with the first action of the
     * branch for no partner, and endIndex with the EndBranchOnPartnerAction.
     */
    protected class BeginBranchOnPartnerAction extends SingleAction
    {
        private HashMap<String, Integer> indexesByPartnerId = new HashMap<String, Integer>();
        public HashMap<String, Integer> getIndexesByPartnerId() { return indexesByPartnerId; }
        public void setIndexesByPartnerId(HashMap<String, Integer> value) { indexesByPartnerId = value; }

        private int noPartnerIndex;
        public int getNoPartnerIndex() { return noPartnerIndex; }
        public void setNoPartnerIndex(int value) { noPartnerIndex = value; }

        private int endIndex;
        public int getEndIndex() { return endIndex; }
        public void setEndIndex(int value) { endIndex = value; }

        public BeginBranchOnPartnerAction()
        {
            this.noPartnerIndex = -1;
            this.endIndex = -1;
        }

        @Override
        public void Execute(State state)
        {
            // Get the current partner and use it to indicate what index will be next.
            String currentPartnerId = Case.getInstance().getPartnerManager().GetCurrentPartnerId();
            if (currentPartnerId == null)
            {
                // A negative noPartnerIndex, such as the constructor's -1, means there is no such
                // branch, so the whole block is skipped.
                if (getNoPartnerIndex() >= 0)
                {
                    state.setActionIndex(getNoPartnerIndex());
                }
                else
                {
                    state.setActionIndex(getEndIndex());
                }
            }
            else if (getIndexesByPartnerId().containsKey(currentPartnerId))
            {
                state.setActionIndex(getIndexesByPartnerId().get(currentPartnerId));
            }
            else
            {
                // If none of the listed ids match the current one, just end the branch.
                state.setActionIndex(getEndIndex());
            }
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BeginBranchOnPartnerAction");
            writer.StartElement("IndexesByPartnerId");

            // The HashMap gives keys in no fixed order, but the reading constructor puts every
            // entry back into a map, so the saved order does not matter.
            String[] partnerIds = indexesByPartnerId.keySet().toArray(new String[0]);
            for (int i = 0; i < partnerIds.length; i++)
            {
                writer.StartElement("Entry");

                String partnerId = partnerIds[i];

                writer.WriteTextElement("PartnerId", partnerId);
                writer.WriteIntElement("Index", indexesByPartnerId.get(partnerId));

                writer.EndElement();
            }

            writer.EndElement();

            writer.WriteIntElement("NoPartnerIndex", noPartnerIndex);

            writer.WriteIntElement("EndIndex", endIndex);

            writer.EndElement();
        }

        private BeginBranchOnPartnerAction(CaseXmlReader reader)
        {
            reader.StartElement("BeginBranchOnPartnerAction");
            reader.StartElement("IndexesByPartnerId");
            reader.StartList("Entry");

            while (reader.MoveToNextListItem())
            {
                String partnerId = reader.ReadTextElement("PartnerId");
                int index = reader.ReadIntElement("Index");

                // Each Entry holds a PartnerId then an Index, in the order SaveToXml writes them;
                // a repeated id keeps the later index.
                indexesByPartnerId.put(partnerId, index);
            }

            // Exit indexesByPartnerId.
            reader.EndElement();

            noPartnerIndex = reader.ReadIntElement("NoPartnerIndex");

            endIndex = reader.ReadIntElement("EndIndex");

            reader.EndElement();
        }
    }
    
    /**
     * A null partnerId marks the branch taken when no partner is set; EndBranchOnPartner records
     * it as noPartnerIndex instead of putting it into the map.
     */
    protected class BranchIfPartnerPresentAction extends SingleAction
    {
        private String partnerId;
        public String getPartnerId() { return partnerId; }
        public void setPartnerId(String value) { partnerId = value; }
        
        private int endIndex;
        public int getEndIndex() { return endIndex; }
        public void setEndIndex(int value) { endIndex = value; }
        
        public BranchIfPartnerPresentAction(String partnerId)
        {
            this.partnerId = partnerId;
        }
        
        @Override
        public void Execute(State state)
        {
            // Reaching this marks the end of the branch that was taken, so jump to the end.
            state.setActionIndex(getEndIndex());
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BranchIfPartnerPresentAction");
            
            // The null partner id of the no-partner branch is kept by leaving the element out; the
            // reading constructor then leaves partnerId null.
            if (partnerId != null)
            {
                writer.WriteTextElement("PartnerId", partnerId);
            }
            
            writer.WriteIntElement("EndIndex", endIndex);
            
            writer.EndElement();
        }

        private BranchIfPartnerPresentAction(CaseXmlReader reader)
        {
            reader.StartElement("BranchIfPartnerPresentAction");
            
            if (reader.ElementExists("PartnerId"))
            {
                partnerId = reader.ReadTextElement("PartnerId");
            }
            
            endIndex = reader.ReadIntElement("EndIndex");
            
            reader.EndElement();
        }
    }
    
    /**
     * No-op marker counted by EndBranchOnPartner when it meets nested blocks.
     */
    protected class EndBranchOnPartnerAction extends SingleAction
    {
        public EndBranchOnPartnerAction()
        {
            
        }
        
        @Override
        public void Execute(State state)
        {
            
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("EndBranchOnPartnerAction");
            writer.EndElement();
        }

        private EndBranchOnPartnerAction(CaseXmlReader reader)
        {
            reader.StartElement("EndBranchOnPartnerAction");
            reader.EndElement();
        }
    }

    protected class GoToPresentWrongEvidenceAction extends SingleAction
    {
        public GoToPresentWrongEvidenceAction()
        {

        }

        @Override
        public void Execute(State state)
        {
            // Only raises the request flag on State; the conversation's own Update does not
            // consult it.
            state.setPresentWrongEvidenceRequested(true);
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("GoToPresentWrongEvidenceAction");

            writer.EndElement();
        }

        private GoToPresentWrongEvidenceAction(CaseXmlReader reader)
        {
            reader.StartElement("GoToPresentWrongEvidenceAction");

            reader.EndElement();
        }
    }

    protected class LockConversationAction extends SingleAction
    {
        public LockConversationAction()
        {

        }

        @Override
        public void Execute(State state)
        {
            // Locks the conversation that state names as current, which Begin sets to this
            // conversation.
            state.getCurrentConversation().setIsLocked(true);
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("LockConversationAction");

            writer.EndElement();
        }

        private LockConversationAction(CaseXmlReader reader)
        {
            reader.StartElement("LockConversationAction");

            reader.EndElement();
        }
    }

    protected class UnlockConversationAction extends SingleAction
    {
        private String conversationId;
        private String newConversationId;

        public UnlockConversationAction(
            String conversationId, 
            String newConversationId)
        {
            this.conversationId = conversationId;
            this.newConversationId = newConversationId;
        }

        @Override
        public void Execute(State state)
        {
            Conversation conversation = Case.getInstance().getContent().GetConversationFromId(conversationId);
            Conversation newConversation = Case.getInstance().getContent().GetConversationFromId(newConversationId);
            
            // The locked conversation is marked as unlocked rather than having its lock cleared,
            // and the replacement conversation is enabled.
            conversation.setHasBeenUnlocked(true);
            newConversation.setIsEnabled(true);
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("UnlockConversationAction");

            writer.WriteTextElement("ConversationId", conversationId);
            writer.WriteTextElement("NewConversationId", newConversationId);

            writer.EndElement();
        }

        private UnlockConversationAction(CaseXmlReader reader)
        {
            reader.StartElement("UnlockConversationAction");

            conversationId = reader.ReadTextElement("ConversationId");
            newConversationId = reader.ReadTextElement("NewConversationId");

            reader.EndElement();
        }
    }

    protected class BeginBranchOnConversationStateAction extends SingleAction
    {
        private String conversationId;
        
        private int unlockedIndex;
        public int getUnlockedIndex() { return unlockedIndex; }
        public void setUnlockedIndex(int value) { unlockedIndex = value; }
        
        private int lockedIndex;
        public int getLockedIndex() { return lockedIndex; }
        public void setLockedIndex(int value) { lockedIndex = value; }

        public BeginBranchOnConversationStateAction(String conversationId)
        {
            this.conversationId = conversationId;
        }

        @Override
        public void Execute(State state)
        {
            Conversation conversation = Case.getInstance().getContent().GetConversationFromId(conversationId);
            // Locked counts only while no unlock has happened: a conversation that was locked and
            // later unlocked keeps isLocked true but has hasBeenUnlocked set, so it takes the
            // unlocked branch.
            if (conversation.getIsLocked() && !conversation.getHasBeenUnlocked())
            {
                state.setActionIndex(getLockedIndex());
            }
            else
            {
                state.setActionIndex(getUnlockedIndex());
            }
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BeginBranchOnConversationStateAction");

            writer.WriteTextElement("ConversationId", conversationId);

            writer.WriteIntElement("UnlockedIndex", unlockedIndex);
            writer.WriteIntElement("LockedIndex", lockedIndex);

            writer.EndElement();
        }

        private BeginBranchOnConversationStateAction(CaseXmlReader reader)
        {
            reader.StartElement("BeginBranchOnConversationStateAction");

            conversationId = reader.ReadTextElement("ConversationId");

            unlockedIndex = reader.ReadIntElement("UnlockedIndex");
            lockedIndex = reader.ReadIntElement("LockedIndex");

            reader.EndElement();
        }
    }
    
    /**
     * Marker at the head of the unlocked branch; falling into it ends the preceding branch by
     * jumping to endIndex.
     */
    protected class BranchIfUnlockedAction extends SingleAction
    {
        private int endIndex;
        public int getEndIndex() { return endIndex; }
        public void setEndIndex(int value) { endIndex = value; }
        
        public BranchIfUnlockedAction()
        {
            
        }
        
        @Override
        public void Execute(State state)
        {
            state.setActionIndex(getEndIndex());
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BranchIfUnlockedAction");
            
            writer.WriteIntElement("EndIndex", endIndex);
            
            writer.EndElement();
        }

        private BranchIfUnlockedAction(CaseXmlReader reader)
        {
            reader.StartElement("BranchIfUnlockedAction");
            
            endIndex = reader.ReadIntElement("EndIndex");
            
            reader.EndElement();
        }
    }
    
    /**
     * Marker at the head of the locked branch; falling into it ends the preceding branch by
     * jumping to endIndex.
     */
    protected class BranchIfLockedAction extends SingleAction
    {
        private int endIndex;
        public int getEndIndex() { return endIndex; }
        public void setEndIndex(int value) { endIndex = value; }
        
        public BranchIfLockedAction()
        {
            
        }
        
        @Override
        public void Execute(State state)
        {
            state.setActionIndex(getEndIndex());
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("BranchIfLockedAction");
            
            writer.WriteIntElement("EndIndex", endIndex);
            
            writer.EndElement();
        }

        private BranchIfLockedAction(CaseXmlReader reader)
        {
            reader.StartElement("BranchIfLockedAction");
            
            endIndex = reader.ReadIntElement("EndIndex");
            
            reader.EndElement();
        }
    }
    
    /**
     * No-op marker counted by EndBranchOnConversationState when it meets nested blocks.
     */
    protected class EndBranchOnConversationStateAction extends SingleAction
    {
        public EndBranchOnConversationStateAction()
        {
            
        }
        
        @Override
        public void Execute(State state)
        {
            
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("EndBranchOnConversationStateAction");
            writer.EndElement();
        }

        private EndBranchOnConversationStateAction(CaseXmlReader reader)
        {
            reader.StartElement("EndBranchOnConversationStateAction");
            reader.EndElement();
        }
    }

    protected class EndCaseAction extends SingleAction
    {
        public EndCaseAction()
        {

        }

        @Override
        public void Execute(State state)
        {
            // Marks the whole case finished; the conversation itself keeps running through its
            // remaining actions.
            Case.getInstance().setIsFinished(true);
        }

        @Override
        public void SaveToXml(CaseXmlWriter writer) throws IOException
        {
            writer.StartElement("EndCaseAction");

            writer.EndElement();
        }

        private EndCaseAction(CaseXmlReader reader)
        {
            reader.StartElement("EndCaseAction");

            reader.EndElement();
        }
    }

    /**
     * The conversation's program. Every stored jump index is an absolute position in it, so
     * actions must not be inserted or removed before already-resolved blocks once the End*
     * builders have filled their indexes.
     */
    protected ArrayList<Action> actionList;
    
    /**
     * The continuous action being updated and drawn this frame, or null while none is current.
     */
    protected ContinuousAction currentContinuousAction;
    /**
     * The most recently finished continuous action; it keeps being updated and drawn after the
     * conversation finishes, and is reset when the next continuous action begins or the
     * conversation resets.
     */
    private ContinuousAction lastContinuousAction;

    /**
     * Music that was playing when Begin ran; it is replayed when the conversation ends unless a
     * PlayBgmAction asked to preserve the new music.
     */
    private String initialBgmId;

    protected String id;
    public String getId() { return id; }
    public void setId(String value) { id = value; }

    protected String name;
    public String getName() { return name; }
    public void setName(String value) { name = value; }

    /**
     * Read when BeginCheckPartner builds its action and on every Begin, so it must be set before
     * the script is built for the check to use it.
     */
    protected String requiredPartnerId;
    public String getRequiredPartnerId() { return requiredPartnerId; }
    public void setRequiredPartnerId(String value) { requiredPartnerId = value; }

    protected boolean isEnabled;
    public boolean getIsEnabled() { return isEnabled; }
    public void setIsEnabled(boolean value) { isEnabled = value; }

    private boolean isLocked;
    public boolean getIsLocked() { return isLocked; }
    public void setIsLocked(boolean value) { isLocked = value; }
    
    /**
     * Set by UnlockConversationAction; BeginBranchOnConversationStateAction treats the
     * conversation as unlocked once this is true, whatever isLocked says.
     */
    private boolean hasBeenUnlocked;
    public boolean getHasBeenUnlocked() { return hasBeenUnlocked; }
    public void setHasBeenUnlocked(boolean value) { hasBeenUnlocked = value; }
    
    /**
     * Set only when play reaches the end of the list without an end request and with the required
     * partner present.
     */
    private boolean hasBeenCompleted;
    public boolean getHasBeenCompleted() { return hasBeenCompleted; }
    private void setHasBeenCompleted(boolean value) { hasBeenCompleted = value; }

    /**
     * Computed at every Begin; when true the conversation can finish but is not recorded as
     * completed.
     */
    private boolean wrongPartnerUsed;
    public boolean getWrongPartnerUsed() { return wrongPartnerUsed; }
    private void setWrongPartnerUsed(boolean value) { wrongPartnerUsed = value; }

    private boolean isFinished;
    public boolean getIsFinished() { return isFinished; }
    private void setIsFinished(boolean value) { isFinished = value; }

    /**
     * The constructor supplies a State so that the first Begin, which resets the old state before
     * replacing it, has one to reset.
     */
    private State state;
    public State getState() { return state; }
    private void setState(State value) { state = value; }

    public Conversation()
    {
        actionList = new ArrayList<>();

        state = new State();

        isEnabled = false;
        
        setHasBeenCompleted(false);
    }

    /**
     * Starts a run: clears the previous run, adopts the caller's State, remembers the music for
     * restoring later and registers this conversation as the current one in state.
     */
    public void Begin(State state)
    {
        // Reset dereferences the old state and then nulls it, so it must run before the new state
        // is assigned.
        Reset();

        this.state = state;

        initialBgmId = SoundSystem.getInstance().getPlayingMusic();

        // Wrong partner means a required partner is set and differs from the current one; a
        // conversation with no required partner never counts as using the wrong one.
        setWrongPartnerUsed(getRequiredPartnerId() != null && !Utils.equals(getRequiredPartnerId(), Case.getInstance().getPartnerManager().GetCurrentPartnerId()));

        state.setCurrentConversation(this);
    }

    /**
     * Drives the action list one frame at a time. For actions [dialog, set flag, dialog] starting
     * at index 0: the first dialog begins and stops the loop; once it is finished and ready to
     * hide, the index moves to 1, the flag is set, the index moves to 2, and the second dialog
     * begins in the same frame.
     */
    public void Update(GameContainer gc, int delta) throws CaseParseException
    {
        // After finishing, the last continuous action keeps running, so its display can complete
        // its own updates while the conversation reports finished.
        if (getIsFinished())
        {
            if (lastContinuousAction != null)
            {
                lastContinuousAction.Update(gc, delta);
            }

            return;
        }

        // The loop only advances when nothing is current or the current action is both finished
        // and ready to hide; a finished action that is not ready stays current and keeps receiving
        // Update below.
        if (currentContinuousAction == null ||
            currentContinuousAction.getIsFinished() &&
            currentContinuousAction.getIsReadyToHide())
        {
            if (currentContinuousAction != null && 
                currentContinuousAction.getIsFinished())
            {
                lastContinuousAction = currentContinuousAction;

                currentContinuousAction = null;

                // The finished action may have jumped, as MustPresentEvidenceAction does; only
                // when it did not is the index stepped past it, and the set flag is cleared either
                // way.
                if (!state.getActionIndexSet())
                {
                    state.setActionIndex(state.getActionIndex() + 1);
                }
                state.ClearActionIndexSet();
            }

            // Instant actions run back to back in one frame; the loop ends at the end of the list,
            // when a continuous action stays unfinished after Begin, or on an end request.
            while (state.getActionIndex() < actionList.size())
            {
                Action currentAction = actionList.get(state.getActionIndex());

                if (currentAction.getIsSingleAction())
                {
                    SingleAction singleAction = (SingleAction)currentAction;

                    singleAction.Execute(state);
                }
                else
                {
                    currentContinuousAction = (ContinuousAction)currentAction;

                    // A skipped continuous action never begins and never becomes the last action;
                    // GoToNext moves past it.
                    if (currentContinuousAction.getShouldSkip())
                    {
                        currentContinuousAction.GoToNext(state);
                    }
                    else 
                    {
                        // The previous continuous action is reset only here, at the moment a new
                        // one begins, so it stays intact until something replaces it.
                        if (lastContinuousAction != null)
                        {
                            lastContinuousAction.Reset();
                        }

                        currentContinuousAction.Begin(state);

                        // An action that finished during Begin, such as a character change to the
                        // character already shown, lets the loop run on in the same frame.
                        if (!currentContinuousAction.getIsFinished())
                        {
                            break;
                        }
                    }
                }

                // After actions are done, check to see if the conversation has been ended 
                // before incrementing.
                if (state.getEndRequested())
                {
                    // This early return leaves state's end request set and restores the initial
                    // music even if a PlayBgmAction asked to preserve the new one.
                    setIsFinished(true);
                    
                    Case.getInstance().getAudioManager().PlayBgmWithId(initialBgmId);

                    return;
                }

                // Increment after the action runs. 
                // If the action modifies the state.getActionIndex(), there's no need to increment
                // since it'll already have that index.
                // It gets set back to false for the next run so that future actions
                // work correctly.
                if (!state.getActionIndexSet())
                {
                    state.setActionIndex(state.getActionIndex() + 1);
                }
                state.ClearActionIndexSet();
            }
        }

        // While the index is inside the list and no end was requested, the current action gets its
        // frame; otherwise the conversation has run out of actions and is wrapped up below.
        if (state.getActionIndex() != actionList.size() &&
            !state.getEndRequested())
        {
            if (currentContinuousAction != null)
            {
                currentContinuousAction.Update(gc, delta);
            }
        }
        else
        {
            // Running off the end after an end request clears the request and does not count as
            // completion; without a request, completion is recorded only with the right partner.
            if (state.getEndRequested())
            {
                state.setEndRequested(false);
            }
            else if (!getWrongPartnerUsed())
            {
                setHasBeenCompleted(true);
            }
            
            if (!state.getPreserveBgm())
            {
                Case.getInstance().getAudioManager().PlayBgmWithId(initialBgmId);
            }

            // The current action is reset here because the next Begin only resets
            // lastContinuousAction.
            if (currentContinuousAction != null)
            {
                currentContinuousAction.Reset();
            }

            setIsFinished(true);
        }
    }

    /**
     * After finishing, only the last continuous action is drawn, matching what Update keeps
     * running.
     */
    public void Draw(GameContainer gc, Graphics g) throws SlickException
    {
        if (getIsFinished())
        {
            if (lastContinuousAction != null)
            {
                lastContinuousAction.Draw(gc, g);
            }

            return;
        }

        if (currentContinuousAction != null)
        {
            currentContinuousAction.Draw(gc, g);
        }
    }

    /**
     * Resets the shared state for the next conversation and then drops it, leaving state null
     * until Begin assigns a new one, so Update must not run between Reset and Begin.
     */
    public void Reset()
    {
        state.ResetForConversation();

        state = null;

        if (lastContinuousAction != null)
        {
            lastContinuousAction.Reset();
        }

        currentContinuousAction = null;

        // lastContinuousAction is reset but kept, so a finished conversation's last action can
        // still be reset when the next continuous action begins.
        setIsFinished(false);
    }

    public void ChangeCharacter(CharacterPosition position, String characterIdToChangeTo, String initialEmotionId)
    {
        // Default to the neutral emotion when none was given.
        if (initialEmotionId == null)
        {
            initialEmotionId = "Neutral";
        }

        MultipleCharacterChangeAction multipleCharacterChange = null;
        
        CharacterChangeAction characterChange = new CharacterChangeAction(position, characterIdToChangeTo, initialEmotionId);

        // A change directly after another change joins the existing group instead of starting a
        // new one. ChangeCharacter(Left), ChangeCharacter(Right) gives one group of two; putting a
        // ShowDialog between them gives two groups of one, played one after the other.
        if (actionList.size() > 0 &&
            (multipleCharacterChange = Utils.as(actionList.get(actionList.size() - 1), MultipleCharacterChangeAction.class)) != null)
        {
            multipleCharacterChange.AddCharacterChange(characterChange);
        }
        else
        {
            multipleCharacterChange = new MultipleCharacterChangeAction();
            multipleCharacterChange.AddCharacterChange(characterChange);
            
            actionList.add(multipleCharacterChange);
        }
    }

    /**
     * Each builder method appends one action, or a fixed pair, to the end of actionList; jump
     * indexes are resolved later by the matching End* method.
     */
    public void ShowDialog(CharacterPosition speakerPosition, String rawDialog, String filePath) throws CaseParseException
    {
        actionList.add(new ShowDialogAction(speakerPosition, rawDialog, filePath));
    }

    public void ShowDialogAutomatic(CharacterPosition speakerPosition, 
                                    String rawDialog, 
                                    String filePath, 
                                    int delayBeforeContinuing) throws CaseParseException
    {
        actionList.add(new ShowDialogAutomaticAction(speakerPosition, rawDialog, filePath, delayBeforeContinuing));
    }

    public void MustPresentEvidence(String correctEvidenceId, CharacterPosition speakerPosition, String rawDialog, String filePath) throws CaseParseException
    {
        actionList.add(new MustPresentEvidenceAction(correctEvidenceId, speakerPosition, rawDialog, filePath));
    }

    /**
     * The Skip action is placed just before the Begin action that serves as the wrong-evidence
     * target, so play coming from above meets the Skip first, while the evidence jump lands
     * directly on Begin.
     */
    public void BeginWrongEvidencePresented()
    {
        actionList.add(new SkipWrongEvidencePresentedAction());

        actionList.add(new BeginWrongEvidencePresentedAction());
    }

    public void EndWrongEvidencePresented()
    {
        actionList.add(new EndWrongEvidencePresentedAction());
    }

    /**
     * Same layout as BeginWrongEvidencePresented: a Skip action followed by the Begin action that
     * serves as the end-requested target.
     */
    public void BeginEndRequested()
    {
        actionList.add(new SkipEndRequestedAction());

        actionList.add(new BeginEndRequestedAction());
    }

    public void EndEndRequested()
    {
        actionList.add(new EndEndRequestedAction());
    }

    /**
     * Resolves a MustPresentEvidence block by scanning back to the nearest
     * MustPresentEvidenceAction. For [0 MustPresent, 1 SkipWrong, 2 BeginWrong, 3 dialog, 4
     * EndWrong, 5 SkipEnd, 6 BeginEnd, 7 dialog, 8 EndEnd], correct becomes 9, wrong 2 and
     * end-requested 6, and EndMustPresentEvidenceAction is added at 9.
     */
    public void EndMustPresentEvidence() throws CaseParseException
    {
        // Fill out all the indexes for the MustPresentEvidenceAction.
        int index = actionList.size();

        BeginWrongEvidencePresentedAction beginWrongEvidencePresentedAction = null;
        int beginWrongEvidencePresentedActionIndex = -1;

        BeginEndRequestedAction beginEndRequestedAction = null;
        int beginEndRequestedActionIndex = -1;

        MustPresentEvidenceAction mustPresentEvidenceAction = null;

        // The scan has no nesting count: it takes the nearest Begin markers above the end of the
        // list and stops at the first MustPresentEvidenceAction it meets.
        for (int i = index - 1; i >= 0 && mustPresentEvidenceAction == null; i--)
        {
            Action action = actionList.get(i);

            // The index is copied on every step until the cast succeeds, after which both the
            // action and its index stay fixed at the nearest match.
            if (beginWrongEvidencePresentedAction == null)
            {
                beginWrongEvidencePresentedAction = Utils.as(action, BeginWrongEvidencePresentedAction.class);
                beginWrongEvidencePresentedActionIndex = i;
            }

            if (beginEndRequestedAction == null)
            {
                beginEndRequestedAction = Utils.as(action, BeginEndRequestedAction.class);
                beginEndRequestedActionIndex = i;
            }

            if (mustPresentEvidenceAction == null)
            {
                mustPresentEvidenceAction = Utils.as(action, MustPresentEvidenceAction.class);
            }
        }

        // Both inner blocks are required; a missing block throws CaseParseException instead of
        // leaving an index at -1.
        if (mustPresentEvidenceAction != null)
        {
            mustPresentEvidenceAction.setCorrectEvidencePresentedIndex(index);

            if (beginWrongEvidencePresentedAction != null)
            {
                mustPresentEvidenceAction.setWrongEvidencePresentedIndex(beginWrongEvidencePresentedActionIndex);

                if (beginEndRequestedAction != null)
                {
                    mustPresentEvidenceAction.setEndRequestedIndex(beginEndRequestedActionIndex);

                    // The correct evidence index points at this action.
                    actionList.add(new EndMustPresentEvidenceAction());
                }
                else
                {
                    throw new CaseParseException("Cannot have MustPresentEvidence without BeginEndRequested appearing within it.");
                }
            }
            else
            {
                throw new CaseParseException("Cannot have MustPresentEvidence without BeginWrongEvidencePresented appearing within it.");
            }
        }
        else
        {
            throw new CaseParseException("Cannot have EndMustPresentEvidence without MustPresentEvidence appearing previously.");
        }
    }

    /**
     * The NotificationAction is always created and handed to Case's dependency check, but it joins
     * the action list only when notify is true.
     */
    public void EnableConversation(String conversationId, boolean notify)
    {
        actionList.add(new EnableConversationAction(conversationId));
        
        NotificationAction notificationAction = new NotificationAction();
        if (notify)
        {
            actionList.add(notificationAction);
        }
        
        Case.getInstance().AddEnableConversationDependencyCheck(conversationId, notificationAction);
    }

    public void EnableEvidence(String evidenceId, boolean notify)
    {
        actionList.add(new EnableEvidenceAction(evidenceId));
        
        NotificationAction notificationAction = new NotificationAction();
        if (notify)
        {
            actionList.add(notificationAction);
        }
        
        Case.getInstance().AddEnableEvidenceDependencyCheck(evidenceId, notificationAction);
    }

    public void UpdateEvidence(
        String evidenceId, 
        String newEvidenceId,
        boolean notify)
    {
        actionList.add(new UpdateEvidenceAction(evidenceId, newEvidenceId));
        
        NotificationAction notificationAction = new NotificationAction();
        if (notify)
        {
            actionList.add(notificationAction);
        }
        
        Case.getInstance().AddUpdateEvidenceDependencyCheck(evidenceId, newEvidenceId, notificationAction);
    }

    public void SetFlag(String flagId)
    {
        actionList.add(new SetFlagAction(flagId));
    }

    /**
     * Opens a flag branch; EndBranchOnFlag later fills its true and false targets.
     */
    public void BeginBranchOnFlag(String flagId)
    {
        actionList.add(new BranchOnFlagAction(flagId));
    }

    public void BranchIfTrue()
    {
        actionList.add(new BranchIfTrueAction());
    }

    public void BranchIfFalse()
    {
        actionList.add(new BranchIfFalseAction());
    }

    /**
     * Resolves the innermost open flag branch by scanning back. For [0 BranchOnFlag, 1
     * BranchIfTrue, 2 true body, 3 BranchIfFalse, 4 false body], trueIndex becomes 2, falseIndex
     * 4, both markers end at 5, and EndBranchOnFlagAction is added at 5; a true run meets the
     * false marker at 3 and jumps to 5.
     */
    public void EndBranchOnFlag()
    {
        int stackLevel = 0;
        
        BranchOnFlagAction branchOnFlagAction = null;
        BranchIfTrueAction branchIfTrueAction = null;
        // A missing marker keeps the list size as its index, so its branch target becomes size +
        // 1, one past the new end marker; with size 5 that is 6, which skips the no-op marker.
        int branchIfTrueIndex = actionList.size();
        
        BranchIfFalseAction branchIfFalseAction = null;
        int branchIfFalseIndex = actionList.size();
        
        for (int i = actionList.size() - 1; branchOnFlagAction == null && i >= 0; i--)
        {
            Action curAction = actionList.get(i);
            
            // Each end marker met during the scan belongs to a nested block; the count rises by
            // one and the markers inside that block are ignored until its BranchOnFlagAction
            // brings the count back down.
            if (EndBranchOnFlagAction.class.isInstance(curAction))
            {
                stackLevel++;
            }
            else if (stackLevel > 0)
            {
                if (BranchOnFlagAction.class.isInstance(curAction))
                {
                    stackLevel--;
                }
            }
            else
            {
                if (branchOnFlagAction == null)
                {
                    branchOnFlagAction = Utils.as(curAction, BranchOnFlagAction.class);
                }
                
                if (branchIfTrueAction == null)
                {
                    branchIfTrueAction = Utils.as(curAction, BranchIfTrueAction.class);
                    
                    if (branchIfTrueAction != null)
                    {
                        branchIfTrueIndex = i;
                    }
                }
                
                if (branchIfFalseAction == null)
                {
                    branchIfFalseAction = Utils.as(curAction, BranchIfFalseAction.class);
                    
                    if (branchIfFalseAction != null)
                    {
                        branchIfFalseIndex = i;
                    }
                }
            }
        }
        
        if (branchOnFlagAction != null)
        {
            int index = actionList.size();
            
            branchOnFlagAction.setTrueIndex(branchIfTrueIndex + 1);
            branchOnFlagAction.setFalseIndex(branchIfFalseIndex + 1);
            
            if (branchIfTrueAction != null)
            {
                branchIfTrueAction.setEndIndex(index);
            }
            
            if (branchIfFalseAction != null)
            {
                branchIfFalseAction.setEndIndex(index);
            }
            
            // Without an open BranchOnFlagAction nothing is filled and no end marker is added.
            actionList.add(new EndBranchOnFlagAction());
        }
    }

    public void PlayBgm(String bgmId)
    {
        actionList.add(new PlayBgmAction(bgmId, false));
    }

    public void PlayBgm(String bgmId, boolean preserveBgm)
    {
        actionList.add(new PlayBgmAction(bgmId, preserveBgm));
    }

    public void PauseBgm()
    {
        actionList.add(new PauseBgmAction());
    }

    public void ResumeBgm()
    {
        actionList.add(new ResumeBgmAction());
    }
    
    public void StopBgm()
    {
        actionList.add(new StopBgmAction());
    }

    public void StartAnimation(String id)
    {
        actionList.add(new StartAnimationAction(id));
    }

    public void StopAnimation()
    {
        actionList.add(new StopAnimationAction());
    }

    public void BeginCheckPartner()
    {
        // The required partner id is copied into the action now, so later changes to
        // requiredPartnerId do not affect checks already built.
        actionList.add(new BeginCheckPartnerAction(getRequiredPartnerId()));
    }

    public void BranchIfRight()
    {
        actionList.add(new BranchIfRightAction());
    }

    public void BranchIfWrong()
    {
        actionList.add(new BranchIfWrongAction());
    }

    /**
     * Same backward scan and index rules as EndBranchOnFlag, applied to BeginCheckPartnerAction
     * and its right and wrong markers; without an open check, nothing is added.
     */
    public void EndCheckPartner()
    {
        int stackLevel = 0;
        
        BeginCheckPartnerAction beginCheckPartnerAction = null;
        
        BranchIfRightAction branchIfRightAction = null;
        int branchIfRightIndex = actionList.size();
        
        BranchIfWrongAction branchIfWrongAction = null;
        int branchIfWrongIndex = actionList.size();
        
        for (int i = actionList.size() - 1; beginCheckPartnerAction == null && i >= 0; i--)
        {
            Action curAction = actionList.get(i);
            
            if (EndCheckPartnerAction.class.isInstance(curAction))
            {
                stackLevel++;
            }
            else if (stackLevel > 0)
            {
                if (BeginCheckPartnerAction.class.isInstance(curAction))
                {
                    stackLevel--;
                }
            }
            else
            {
                if (beginCheckPartnerAction == null)
                {
                    beginCheckPartnerAction = Utils.as(curAction, BeginCheckPartnerAction.class);
                }
                
                if (branchIfRightAction == null)
                {
                    branchIfRightAction = Utils.as(curAction, BranchIfRightAction.class);
                    
                    if (branchIfRightAction != null)
                    {
                        branchIfRightIndex = i;
                    }
                }
                
                if (branchIfWrongAction == null)
                {
                    branchIfWrongAction = Utils.as(curAction, BranchIfWrongAction.class);
                    
                    if (branchIfWrongAction != null)
                    {
                        branchIfWrongIndex = i;
                    }
                }
            }
        }
        
        if (beginCheckPartnerAction != null)
        {
            int index = actionList.size();
            
            beginCheckPartnerAction.setRightIndex(branchIfRightIndex + 1);
            beginCheckPartnerAction.setWrongIndex(branchIfWrongIndex + 1);
            
            if (branchIfRightAction != null)
            {
                branchIfRightAction.setEndIndex(index);
            }
            
            if (branchIfWrongAction != null)
            {
                branchIfWrongAction.setEndIndex(index);
            }
            
            actionList.add(new EndCheckPartnerAction());
        }
    }

    public void SetPartner(String partnerId, boolean notify)
    {
        actionList.add(new SetPartnerAction(partnerId));
        
        // The partner id is passed to the notification, which hands it to its Notification when
        // the notification first begins.
        NotificationAction notificationAction = new NotificationAction(partnerId);
        if (notify)
        {
            actionList.add(notificationAction);
        }
        
        Case.getInstance().AddSetPartnerDependencyCheck(partnerId, notificationAction);
    }

    public void BeginBranchOnPartner()
    {
        actionList.add(new BeginBranchOnPartnerAction());
    }
    
    public void BranchIfPartnerPresent(String partnerId)
    {
        actionList.add(new BranchIfPartnerPresentAction(partnerId));
    }

    /**
     * Resolves the innermost open partner branch. For [0 BeginBranchOnPartner, 1
     * BranchIfPartnerPresent("A"), 2 body, 3 BranchIfPartnerPresent(null), 4 body], the map
     * becomes {A: 2}, noPartnerIndex 4, and every end index 5, where EndBranchOnPartnerAction is
     * added; a partner not in the map jumps to 5.
     */
    public void EndBranchOnPartner() throws CaseParseException
    {
        int stackLevel = 0;
        
        HashMap<String, Integer> indexesByPartnerId = new HashMap<>();
        // With no null-partner marker, noPartnerIndex stays the list size, which is the index the
        // end marker is about to take, so having no partner skips the block.
        int branchIfNoPartnerIndex = actionList.size();
        
        int i;
        for (i = actionList.size() - 1; i >= 0; i--)
        {
            Action curAction = actionList.get(i);
            
            if (EndBranchOnPartnerAction.class.isInstance(curAction))
            {
                stackLevel++;
            }
            
            // A begin marker met while the count is positive closes a nested block; the first one
            // met at count zero is the block being resolved.
            if (BeginBranchOnPartnerAction.class.isInstance(curAction))
            {
                if (stackLevel <= 0)
                {
                    BeginBranchOnPartnerAction beginBranchOnPartnerAction = Utils.as(curAction, BeginBranchOnPartnerAction.class);
                    
                    // This is the matching begin action, so fill in its branch indexes.
                    beginBranchOnPartnerAction.setIndexesByPartnerId(indexesByPartnerId);
                    beginBranchOnPartnerAction.setNoPartnerIndex(branchIfNoPartnerIndex);
                    beginBranchOnPartnerAction.setEndIndex(actionList.size());
                    
                    break;
                }
                else
                {
                    stackLevel--;
                }
            }
            else
            {
                // Markers inside nested blocks are skipped, so only this block's branches are
                // recorded; if two markers name the same partner, the one nearer the top of the
                // list wins because it is met last.
                if (stackLevel == 0)
                {
                    BranchIfPartnerPresentAction branchIfPartnerPresentAction =
                        Utils.as(curAction, BranchIfPartnerPresentAction.class);
                    
                    if (branchIfPartnerPresentAction != null)
                    {
                        if (branchIfPartnerPresentAction.getPartnerId() != null)
                        {
                            indexesByPartnerId.put(branchIfPartnerPresentAction.getPartnerId(), i + 1);
                        }
                        else
                        {
                            branchIfNoPartnerIndex = i + 1;
                        }
                        
                        branchIfPartnerPresentAction.setEndIndex(actionList.size());
                    }
                }
            }
        }
        
        // The loop variable tells whether the scan broke on a begin marker; running off the top of
        // the list means there was none, and that is an error here, unlike the flag and check
        // builders.
        if (i >= 0)
        {
            actionList.add(new EndBranchOnPartnerAction());
        }
        else
        {
            throw new CaseParseException("No BeginBranchOnPartnerAction to accompany EndBranchOnPartnerAction.");
        }
    }

    public void GoToPresentWrongEvidence()
    {
        actionList.add(new GoToPresentWrongEvidenceAction());
    }

    public void LockConversation()
    {
        actionList.add(new LockConversationAction());
    }

    /**
     * Same pattern as EnableConversation: the notification is always registered with Case but
     * joins the list only when notify is true.
     */
    public void UnlockConversation(String conversationId, String newConversationId, boolean notify)
    {
        actionList.add(new UnlockConversationAction(conversationId, newConversationId));
        
        NotificationAction notificationAction = new NotificationAction();
        if (notify)
        {
            actionList.add(notificationAction);
        }
        
        Case.getInstance().AddUnlockConversationDependencyCheck(conversationId, newConversationId, notificationAction);
    }

    public void BeginBranchOnConversationState(String conversationId)
    {
        actionList.add(new BeginBranchOnConversationStateAction(conversationId));
        
        // Case is told about the referenced conversation when the branch is built, not when it
        // runs.
        Case.getInstance().AddBeginBranchOnConversationStateDependencyCheck(conversationId);
    }

    public void BranchIfUnlocked()
    {
        actionList.add(new BranchIfUnlockedAction());
    }

    public void BranchIfLocked()
    {
        actionList.add(new BranchIfLockedAction());
    }

    /**
     * Same backward scan and index rules as EndBranchOnFlag, applied to the conversation-state
     * branch and its unlocked and locked markers.
     */
    public void EndBranchOnConversationState()
    {
        int stackLevel = 0;
        
        BeginBranchOnConversationStateAction beginBranchOnConversationStateAction = null;
        
        BranchIfUnlockedAction branchIfUnlockedAction = null;
        int branchIfUnlockedIndex = actionList.size();
        
        BranchIfLockedAction branchIfLockedAction = null;
        int branchIfLockedIndex = actionList.size();
        
        for (int i = actionList.size() - 1; beginBranchOnConversationStateAction == null && i >= 0; i--)
        {
            Action curAction = actionList.get(i);
            
            if (EndBranchOnConversationStateAction.class.isInstance(curAction))
            {
                stackLevel++;
            }
            else if (stackLevel > 0)
            {
                if (BeginBranchOnConversationStateAction.class.isInstance(curAction))
                {
                    stackLevel--;
                }
            }
            else
            {
                if (beginBranchOnConversationStateAction == null)
                {
                    beginBranchOnConversationStateAction = Utils.as(curAction, BeginBranchOnConversationStateAction.class);
                }
                
                if (branchIfUnlockedAction == null)
                {
                    branchIfUnlockedAction = Utils.as(curAction, BranchIfUnlockedAction.class);
                    
                    if (branchIfUnlockedAction != null)
                    {
                        branchIfUnlockedIndex = i;
                    }
                }
                
                if (branchIfLockedAction == null)
                {
                    branchIfLockedAction = Utils.as(curAction, BranchIfLockedAction.class);
                    
                    if (branchIfLockedAction != null)
                    {
                        branchIfLockedIndex = i;
                    }
                }
            }
        }
        
        if (beginBranchOnConversationStateAction != null)
        {
            int index = actionList.size();
            
            beginBranchOnConversationStateAction.setUnlockedIndex(branchIfUnlockedIndex + 1);
            beginBranchOnConversationStateAction.setLockedIndex(branchIfLockedIndex + 1);
            
            if (branchIfUnlockedAction != null)
            {
                branchIfUnlockedAction.setEndIndex(index);
            }
            
            if (branchIfLockedAction != null)
            {
                branchIfLockedAction.setEndIndex(index);
            }
            
            actionList.add(new EndBranchOnConversationStateAction());
        }
    }

    public void EndCase()
    {
        actionList.add(new EndCaseAction());
    }

    public void SaveToXml(CaseXmlWriter writer) throws IOException
    {
        writer.StartElement("Conversation");

        SaveToXmlCore(writer);

        writer.EndElement();
    }

    /**
     * Id, Name and RequiredPartnerId are written only when set, and LoadFromXmlCore checks for
     * them, so nulls survive a round trip; IsEnabled and the full action list are always written,
     * while lock, unlock and completion flags are not written.
     */
    protected void SaveToXmlCore(CaseXmlWriter writer) throws IOException
    {
        if (id != null)
        {
            writer.WriteTextElement("Id", id);
        }

        if (name != null)
        {
            writer.WriteTextElement("Name", name);
        }
        
        if (requiredPartnerId != null)
        {
            writer.WriteTextElement("RequiredPartnerId", requiredPartnerId);
        }

        writer.WriteBooleanElement("IsEnabled", isEnabled);

        writer.StartElement("ActionList");

        // Actions are written in list order, which keeps the stored absolute jump indexes valid
        // when the list is read back.
        for (int i = 0; i < actionList.size(); i++)
        {
            writer.StartElement("Entry");

            actionList.get(i).SaveToXml(writer);

            writer.EndElement();
        }

        writer.EndElement();
    }

    /**
     * Picks the class from the element that is present: Conversation, Interrogation or
     * Confrontation. Any other element throws IllegalArgumentException.
     */
    public static Conversation LoadFromXml(CaseXmlReader reader)
    {
        if (reader.ElementExists("Conversation"))
        {
            return new Conversation(reader);
        }
        else if (reader.ElementExists("Interrogation"))
        {
            return new Interrogation(reader);
        }
        else if (reader.ElementExists("Confrontation"))
        {
            return new Confrontation(reader);
        }
        else
        {
            throw new IllegalArgumentException("Invalid conversation type.");
        }
    }

    /**
     * This constructor does not chain to the no-argument one, so Initialize supplies the same
     * starting values before the XML fills in the rest.
     */
    public Conversation(CaseXmlReader reader)
    {
        Initialize();

        reader.StartElement("Conversation");

        LoadFromXmlCore(reader);

        reader.EndElement();
    }

    protected void Initialize()
    {
        actionList = new ArrayList<>();

        state = new State();

        isEnabled = false;
        setHasBeenCompleted(false);
    }

    /**
     * Reads fields in the order SaveToXmlCore writes them; the three text fields are optional,
     * while IsEnabled and ActionList must be present.
     */
    protected void LoadFromXmlCore(CaseXmlReader reader)
    {
        if (reader.ElementExists("Id"))
        {
            id = reader.ReadTextElement("Id");
        }

        if (reader.ElementExists("Name"))
        {
            name = reader.ReadTextElement("Name");
        }
        
        if (reader.ElementExists("RequiredPartnerId"))
        {
            requiredPartnerId = reader.ReadTextElement("RequiredPartnerId");
        }

        isEnabled = reader.ReadBooleanElement("IsEnabled");

        reader.StartElement("ActionList");
        reader.StartList("Entry");

        while (reader.MoveToNextListItem())
        {
            actionList.add(GetActionForNextElement(reader));
        }

        reader.EndElement();
    }

    /**
     * Builds the action for the current list entry by testing each known element name in turn; the
     * actions are inner classes, so they belong to this conversation. A name not tested here
     * throws IllegalArgumentException, so every new action type needs a branch here as well as a
     * SaveToXml.
     */
    protected Action GetActionForNextElement(CaseXmlReader reader)
    {
        if (reader.ElementExists("MultipleCharacterChangeAction"))
        {
            return new MultipleCharacterChangeAction(reader);
        }
        else if (reader.ElementExists("CharacterChangeAction"))
        {
            return new CharacterChangeAction(reader);
        }
        else if (reader.ElementExists("SetFlagAction"))
        {
            return new SetFlagAction(reader);
        }
        else if (reader.ElementExists("BranchOnFlagAction"))
        {
            return new BranchOnFlagAction(reader);
        }
        else if (reader.ElementExists("BranchIfTrueAction"))
        {
            return new BranchIfTrueAction(reader);
        }
        else if (reader.ElementExists("BranchIfFalseAction"))
        {
            return new BranchIfFalseAction(reader);
        }
        else if (reader.ElementExists("EndBranchOnFlagAction"))
        {
            return new EndBranchOnFlagAction(reader);
        }
        else if (reader.ElementExists("ShowDialogAction"))
        {
            return new ShowDialogAction(reader);
        }
        else if (reader.ElementExists("ShowDialogAutomaticAction"))
        {
            return new ShowDialogAutomaticAction(reader);
        }
        else if (reader.ElementExists("MustPresentEvidenceAction"))
        {
            return new MustPresentEvidenceAction(reader);
        }
        else if (reader.ElementExists("SkipWrongEvidencePresentedAction"))
        {
            return new SkipWrongEvidencePresentedAction(reader);
        }
        else if (reader.ElementExists("BeginWrongEvidencePresentedAction"))
        {
            return new BeginWrongEvidencePresentedAction(reader);
        }
        else if (reader.ElementExists("EndWrongEvidencePresentedAction"))
        {
            return new EndWrongEvidencePresentedAction(reader);
        }
        else if (reader.ElementExists("SkipEndRequestedAction"))
        {
            return new SkipEndRequestedAction(reader);
        }
        else if (reader.ElementExists("BeginEndRequestedAction"))
        {
            return new BeginEndRequestedAction(reader);
        }
        else if (reader.ElementExists("EndEndRequestedAction"))
        {
            return new EndEndRequestedAction(reader);
        }
        else if (reader.ElementExists("EndMustPresentEvidenceAction"))
        {
            return new EndMustPresentEvidenceAction(reader);
        }
        else if (reader.ElementExists("EnableConversationAction"))
        {
            return new EnableConversationAction(reader);
        }
        else if (reader.ElementExists("EnableEvidenceAction"))
        {
            return new EnableEvidenceAction(reader);
        }
        else if (reader.ElementExists("UpdateEvidenceAction"))
        {
            return new UpdateEvidenceAction(reader);
        }
        else if (reader.ElementExists("NotificationAction"))
        {
            return new NotificationAction(reader);
        }
        else if (reader.ElementExists("PlayBgmAction"))
        {
            return new PlayBgmAction(reader);
        }
        else if (reader.ElementExists("PauseBgmAction"))
        {
            return new PauseBgmAction(reader);
        }
        else if (reader.ElementExists("ResumeBgmAction"))
        {
            return new ResumeBgmAction(reader);
        }
        else if (reader.ElementExists("StopBgmAction"))
        {
            return new StopBgmAction(reader);
        }
        else if (reader.ElementExists("StartAnimationAction"))
        {
            return new StartAnimationAction(reader);
        }
        else if (reader.ElementExists("StopAnimationAction"))
        {
            return new StopAnimationAction(reader);
        }
        else if (reader.ElementExists("BeginCheckPartnerAction"))
        {
            return new BeginCheckPartnerAction(reader);
        }
        else if (reader.ElementExists("BranchIfRightAction"))
        {
            return new BranchIfRightAction(reader);
        }
        else if (reader.ElementExists("BranchIfWrongAction"))
        {
            return new BranchIfWrongAction(reader);
        }
        else if (reader.ElementExists("EndCheckPartnerAction"))
        {
            return new EndCheckPartnerAction(reader);
        }
        else if (reader.ElementExists("SetPartnerAction"))
        {
            return new SetPartnerAction(reader);
        }
        else if (reader.ElementExists("BeginBranchOnPartnerAction"))
        {
            return new BeginBranchOnPartnerAction(reader);
        }
        else if (reader.ElementExists("BranchIfPartnerPresentAction"))
        {
            return new BranchIfPartnerPresentAction(reader);
        }
        else if (reader.ElementExists("EndBranchOnPartnerAction"))
        {
            return new EndBranchOnPartnerAction(reader);
        }
        else if (reader.ElementExists("GoToPresentWrongEvidenceAction"))
        {
            return new GoToPresentWrongEvidenceAction(reader);
        }
        else if (reader.ElementExists("LockConversationAction"))
        {
            return new LockConversationAction(reader);
        }
        else if (reader.ElementExists("UnlockConversationAction"))
        {
            return new UnlockConversationAction(reader);
        }
        else if (reader.ElementExists("BeginBranchOnConversationStateAction"))
        {
            return new BeginBranchOnConversationStateAction(reader);
        }
        else if (reader.ElementExists("BranchIfUnlockedAction"))
        {
            return new BranchIfUnlockedAction(reader);
        }
        else if (reader.ElementExists("BranchIfLockedAction"))
        {
            return new BranchIfLockedAction(reader);
        }
        else if (reader.ElementExists("EndBranchOnConversationStateAction"))
        {
            return new EndBranchOnConversationStateAction(reader);
        }
        else if (reader.ElementExists("EndCaseAction"))
        {
            return new EndCaseAction(reader);
        }

        throw new IllegalArgumentException("Unknown action type.");
    }
}
