/*
 * Scripts a scene in which field characters, looked up by id from the case's field character
 * manager, are placed and then driven through a list of phases. Begin puts each listed character
 * at its start position and facing, then enters the first phase. Update advances the current phase
 * once per frame and moves on when it is done. MoveToNextPhase sets up each phase as it starts,
 * opening an Encounter for a conversation or setting a walker's state and facing. The characters
 * are shared objects, so the cutscene changes their position, direction and state in place.
 */
package bravevik;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseParseException;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;
import bravevik.FieldCharacters.CharacterDirection;
import bravevik.FieldCharacters.FieldCharacter;
import bravevik.FieldCharacters.FieldCharacterState;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

/**
 * A scene played in a location once it is enabled: field characters placed at their start
 * positions, then phases run one after another. A phase walks a character straight to a
 * position, runs a conversation, or waits. The location starts each enabled cutscene that has not
 * completed, so it plays once.
 */
public class FieldCutscene {

    /** Walking speed in units per second, the same as the player's. */
    private static final int WalkingSpeed = 300;

    private boolean isEnabled;
    /**
     * Set when the last phase ends and never cleared in this class, so it outlasts later calls to
     * Begin, which clears only isFinished.
     */
    private boolean hasCompleted;
    private boolean isFinished;
    private ArrayList<CutsceneCharacter> characterList;
    private ArrayList<Phase> phaseList;
    /**
     * It is -1 only between Begin and its first MoveToNextPhase, and equals the phase count once
     * finished.
     */
    private int phaseIndex;
    /**
     * Time spent in the current wait phase; it is zeroed on each phase change.
     */
    private int msElapsedInPhase;
    /**
     * The running conversation of the current phase, or null during any other phase.
     */
    private Encounter encounter;

    public FieldCutscene(boolean isEnabled) {
        this.isEnabled = isEnabled;
        characterList = new ArrayList<CutsceneCharacter>();
        phaseList = new ArrayList<Phase>();
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean getHasCompleted() {
        return hasCompleted;
    }

    public boolean getIsFinished() {
        return isFinished;
    }

    /**
     * The character is the field character manager's one with this id.
     */
    public void AddCharacter(String characterId, Vector2 position, CharacterDirection direction) {
        characterList.add(new CutsceneCharacter(characterId, position, direction));
    }

    public void AddMovePhase(String characterId, Vector2 targetPosition) {
        phaseList.add(new Phase(characterId, targetPosition, null, 0));
    }

    public void AddConversationPhase(String conversationId) {
        phaseList.add(new Phase(null, null, conversationId, 0));
    }

    /**
     * A duration of 0 or less ends on the first Update.
     */
    public void AddWaitPhase(int msDuration) {
        phaseList.add(new Phase(null, null, null, msDuration));
    }

    /**
     * Begin must run before Update, which reads the phase at phaseIndex. With no phases the
     * cutscene finishes at once and counts as completed.
     */
    public void Begin() {
        isFinished = false;
        for (CutsceneCharacter cutsceneCharacter : characterList) {
            FieldCharacter character = GetCharacter(cutsceneCharacter.characterId);
            character.Begin();
            // Every Begin puts the characters back on their start positions, so each run starts
            // from the same layout.
            character.setPosition(cutsceneCharacter.position);
            character.setDirection(cutsceneCharacter.direction);
        }
        // Starting at -1 lets MoveToNextPhase set up the first phase in the same way as every
        // later one.
        phaseIndex = -1;
        MoveToNextPhase();
    }

    public void Update(GameContainer gc, int delta) throws CaseParseException {
        if (isFinished) {
            return;
        }

        // phaseIndex is in range here, because running past the last phase sets isFinished, which
        // returns above.
        Phase phase = phaseList.get(phaseIndex);
        boolean isPhaseDone;
        if (phase.conversationId != null) {
            encounter.Update(gc, delta);
            isPhaseDone = encounter.getIsFinished();
        } else if (phase.characterId != null) {
            // The last step stops exactly on the target.
            FieldCharacter character = GetCharacter(phase.characterId);
            Vector2 remainingDisplacement = phase.targetPosition.subtract(character.getPosition());
            // Speed times integer milliseconds, divided by 1000.0, gives the distance for this
            // frame: a 16 ms frame covers 4.8 units. With 3 units left, 3 <= 4.8, so the character
            // lands on the target and stands.
            double stepLength = WalkingSpeed * delta / 1000.0;
            isPhaseDone = remainingDisplacement.length() <= stepLength;
            character.setPosition(isPhaseDone ? phase.targetPosition : character.getPosition().add(remainingDisplacement.normalize().scalarMultiply(stepLength)));
            if (isPhaseDone) {
                character.setState(FieldCharacterState.Standing);
            }
        } else {
            // With msDuration 500 and 16 ms frames, the phase ends on the 32nd Update, at 512 ms,
            // because 496 is still short.
            msElapsedInPhase += delta;
            isPhaseDone = msElapsedInPhase >= phase.msDuration;
        }

        // Every placed character is updated each frame, not only the walker, and this happens
        // before the phase changes, so a walker that has just arrived is already set to Standing
        // when its Update runs.
        for (CutsceneCharacter cutsceneCharacter : characterList) {
            GetCharacter(cutsceneCharacter.characterId).Update(gc, delta);
        }

        // The next phase is set up in this same frame, but its work starts on the following
        // Update.
        if (isPhaseDone) {
            MoveToNextPhase();
        }
    }

    /**
     * Draws the characters in z order, then the running conversation over them.
     */
    public void Draw(GameContainer gc, Graphics g, Vector2 offsetVector) throws SlickException {
        ArrayList<FieldCharacter> charactersInZOrder = new ArrayList<FieldCharacter>();
        for (CutsceneCharacter cutsceneCharacter : characterList) {
            charactersInZOrder.add(GetCharacter(cutsceneCharacter.characterId));
        }
        // The sort is ascending, so the lowest GetZOrder is drawn first and ends up underneath.
        Collections.sort(charactersInZOrder, new Comparator<FieldCharacter>() {
            public int compare(FieldCharacter character1, FieldCharacter character2) {
                return character1.GetZOrder() - character2.GetZOrder();
            }
        });
        for (FieldCharacter character : charactersInZOrder) {
            character.Draw(gc, g, offsetVector);
        }

        if (encounter != null) {
            encounter.Draw(gc, g);
        }
    }

    /**
     * The character is looked up on each use rather than stored, so the cutscene always acts on
     * the manager's current object for that id.
     */
    private FieldCharacter GetCharacter(String characterId) {
        return Case.getInstance().getFieldCharacterManager().GetCharacterFromId(characterId);
    }

    /**
     * Running past the last phase finishes the cutscene and marks it completed.
     */
    private void MoveToNextPhase() {
        // The previous conversation's encounter is reset and dropped before the index moves, so
        // Draw stops showing it.
        if (encounter != null) {
            encounter.Reset();
            encounter = null;
        }

        phaseIndex++;
        msElapsedInPhase = 0;
        if (phaseIndex >= phaseList.size()) {
            isFinished = true;
            hasCompleted = true;
            return;
        }

        Phase phase = phaseList.get(phaseIndex);
        // A new Encounter is made and begun for each conversation phase, so Update can run it from
        // the next frame.
        if (phase.conversationId != null) {
            encounter = new Encounter();
            encounter.setOneShotConversation(Case.getInstance().getContent().GetConversationFromId(phase.conversationId));
            encounter.Begin();
        } else if (phase.characterId != null) {
            FieldCharacter character = GetCharacter(phase.characterId);
            character.setState(FieldCharacterState.Walking);
            // Facing comes only from the horizontal part of the move: a target straight above or
            // below keeps the current direction.
            double xDisplacement = phase.targetPosition.getX() - character.getPosition().getX();
            if (xDisplacement != 0) {
                character.setDirection(xDisplacement < 0 ? CharacterDirection.Left : CharacterDirection.Right);
            }
        }
    }

    public void SaveToXml(CaseXmlWriter writer) throws IOException {
        writer.StartElement("FieldCutscene");
        writer.WriteBooleanElement("IsEnabled", isEnabled);

        writer.StartElement("CharacterList");
        for (CutsceneCharacter cutsceneCharacter : characterList) {
            writer.StartElement("Entry");
            writer.WriteTextElement("CharacterId", cutsceneCharacter.characterId);
            writer.StartElement("Position");
            cutsceneCharacter.position.SaveToXml(writer);
            writer.EndElement();
            // The direction is stored by its enum name and read back with valueOf.
            writer.WriteTextElement("Direction", cutsceneCharacter.direction.name());
            writer.EndElement();
        }
        writer.EndElement();

        // Each phase writes only the elements of its kind.
        writer.StartElement("PhaseList");
        for (Phase phase : phaseList) {
            writer.StartElement("Entry");
            if (phase.conversationId != null) {
                writer.WriteTextElement("ConversationId", phase.conversationId);
            } else if (phase.characterId != null) {
                writer.WriteTextElement("CharacterId", phase.characterId);
                writer.StartElement("TargetPosition");
                phase.targetPosition.SaveToXml(writer);
                writer.EndElement();
            } else {
                writer.WriteIntElement("MsDuration", phase.msDuration);
            }
            writer.EndElement();
        }
        writer.EndElement();

        writer.EndElement();
    }

    public FieldCutscene(CaseXmlReader reader) {
        // this(false) creates the empty lists; isEnabled is then set from the file.
        this(false);
        reader.StartElement("FieldCutscene");
        isEnabled = reader.ReadBooleanElement("IsEnabled");

        reader.StartElement("CharacterList");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            String characterId = reader.ReadTextElement("CharacterId");
            reader.StartElement("Position");
            Vector2 position = new Vector2(reader);
            reader.EndElement();
            AddCharacter(characterId, position, CharacterDirection.valueOf(reader.ReadTextElement("Direction")));
        }
        reader.EndElement();

        reader.StartElement("PhaseList");
        reader.StartList("Entry");
        while (reader.MoveToNextListItem()) {
            // The phase kind is told by which element the entry holds, checked in the same order
            // SaveToXml uses: conversation first, then move, otherwise wait.
            if (reader.ElementExists("ConversationId")) {
                AddConversationPhase(reader.ReadTextElement("ConversationId"));
            } else if (reader.ElementExists("CharacterId")) {
                String characterId = reader.ReadTextElement("CharacterId");
                reader.StartElement("TargetPosition");
                AddMovePhase(characterId, new Vector2(reader));
                reader.EndElement();
            } else {
                AddWaitPhase(reader.ReadIntElement("MsDuration"));
            }
        }
        reader.EndElement();

        reader.EndElement();
    }

    /**
     * A start placement, applied to the field character with this id on every Begin.
     */
    private static class CutsceneCharacter {
        private String characterId;
        private Vector2 position;
        private CharacterDirection direction;

        private CutsceneCharacter(String characterId, Vector2 position, CharacterDirection direction) {
            this.characterId = characterId;
            this.position = position;
            this.direction = direction;
        }
    }

    /**
     * A move phase has a character id and target position, a conversation phase a conversation
     * id; a phase with neither waits msDuration.
     */
    private static class Phase {
        private String characterId;
        private Vector2 targetPosition;
        private String conversationId;
        private int msDuration;

        private Phase(String characterId, Vector2 targetPosition, String conversationId, int msDuration) {
            this.characterId = characterId;
            this.targetPosition = targetPosition;
            this.conversationId = conversationId;
            this.msDuration = msDuration;
        }
    }
}
