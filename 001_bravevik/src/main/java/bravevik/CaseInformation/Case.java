package bravevik.CaseInformation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import bravevik.Conversation;
import bravevik.Evidence;
import bravevik.JarVirtualFileSystemSource;
import bravevik.Partner;

import org.newdawn.slick.SlickException;
import org.telrara.jvirtualstream.VirtualFileSystem;
import org.xml.sax.SAXException;

/**
 * The case being played or built: its content and every manager. A case is saved to a folder as
 * CaseXmlFileName with its sprite sheets beside it; that folder made into an archive is the case
 * file the game loads.
 */
public class Case {

    /** Name of the case XML at the root of the case folder and of the case file. */
    public static final String CaseXmlFileName = "case.xml";

    /** Id under which the open case file is registered with VirtualFileSystem. */
    private static final String CaseFileSystemId = "CaseFileSystem";

    private static Case instance;

    public static Case getInstance() {
        if (instance == null) {
            instance = new Case();
        }
        return instance;
    }

    /**
     * A check that a conversation action's target exists, run when the case is saved, since the
     * target may be added after the action. Checks with a notification also set its text.
     */
    private interface DependencyCheck {
        void Run() throws CaseParseException;
    }

    private Content content;
    private SpriteManager spriteManager;
    private AnimationManager animationManager;
    private AudioManager audioManager;
    private DialogCharacterManager dialogCharacterManager;
    private DialogCutsceneManager dialogCutsceneManager;
    private EvidenceManager evidenceManager;
    private FieldCharacterManager fieldCharacterManager;
    private FieldCutsceneManager fieldCutsceneManager;
    private FlagManager flagManager;
    private PartnerManager partnerManager;
    private ArrayList<DependencyCheck> dependencyCheckList;

    /** The case file while playing, the case folder while saving. */
    private String filePath;
    /** Read by the render thread while the loading thread sets it. */
    private volatile String loadStage;
    private volatile boolean isFinished;

    private Case() {
        Reset();
    }

    /**
     * Empties the case, so a new one can be built or loaded.
     */
    public void Reset() {
        content = new Content();
        spriteManager = new SpriteManager();
        animationManager = new AnimationManager();
        audioManager = new AudioManager();
        dialogCharacterManager = new DialogCharacterManager();
        dialogCutsceneManager = new DialogCutsceneManager();
        evidenceManager = new EvidenceManager();
        fieldCharacterManager = new FieldCharacterManager();
        fieldCutsceneManager = new FieldCutsceneManager();
        flagManager = new FlagManager();
        partnerManager = new PartnerManager();
        dependencyCheckList = new ArrayList<DependencyCheck>();
        filePath = null;
        loadStage = "";
        isFinished = false;
    }

    public Content getContent() { return content; }
    public SpriteManager getSpriteManager() { return spriteManager; }
    public AnimationManager getAnimationManager() { return animationManager; }
    public AudioManager getAudioManager() { return audioManager; }
    public DialogCharacterManager getDialogCharacterManager() { return dialogCharacterManager; }
    public DialogCutsceneManager getDialogCutsceneManager() { return dialogCutsceneManager; }
    public EvidenceManager getEvidenceManager() { return evidenceManager; }
    public FieldCharacterManager getFieldCharacterManager() { return fieldCharacterManager; }
    public FieldCutsceneManager getFieldCutsceneManager() { return fieldCutsceneManager; }
    public FlagManager getFlagManager() { return flagManager; }
    public PartnerManager getPartnerManager() { return partnerManager; }

    public String getFilePath() { return filePath; }

    /** Text of the stage being loaded, e.g. "sprite sheets (1 of 3)". */
    public String getLoadStage() { return loadStage; }
    public void setLoadStage(String loadStage) { this.loadStage = loadStage; }

    /** Set by the end-case action when the case is over. */
    public boolean getIsFinished() { return isFinished; }
    public void setIsFinished(boolean isFinished) { this.isFinished = isFinished; }

    /**
     * Opens the case file, reads its XML into the content and every manager, and has the sprite
     * manager load the sprite sheets. The parts are read in the order SaveToCaseFolder writes them.
     */
    public void LoadFromCaseFile(String filePath) throws CaseParseException, IOException, SlickException {
        Reset();
        this.filePath = filePath;

        setLoadStage("case file");
        JarVirtualFileSystemSource.getInstance().openArchive(filePath);
        if (!JarVirtualFileSystemSource.getInstance().isValid()) {
            throw new CaseParseException("Case file " + filePath + " cannot be opened.");
        }
        VirtualFileSystem.getInstance().addSource(CaseFileSystemId, JarVirtualFileSystemSource.getInstance());
        InputStream inputStream = VirtualFileSystem.getInstance().getInputStreamFromSource(CaseFileSystemId, CaseXmlFileName);
        if (inputStream == null) {
            throw new CaseParseException("Case file " + filePath + " holds no " + CaseXmlFileName + ".");
        }
        CaseXmlReader reader;
        try {
            reader = new CaseXmlReader(inputStream);
        } catch (SAXException | ParserConfigurationException ex) {
            throw new CaseParseException("The XML of case file " + filePath + " cannot be read.", ex);
        } finally {
            inputStream.close();
        }

        reader.StartElement("Case");
        setLoadStage("content");
        content.LoadFromXml(reader);
        setLoadStage("animations");
        animationManager = new AnimationManager(reader);
        setLoadStage("audio");
        audioManager = new AudioManager(reader);
        setLoadStage("dialog characters");
        dialogCharacterManager = new DialogCharacterManager(reader);
        setLoadStage("dialog cutscenes");
        dialogCutsceneManager = new DialogCutsceneManager(reader);
        setLoadStage("evidence");
        evidenceManager = new EvidenceManager(reader);
        setLoadStage("field characters");
        fieldCharacterManager = new FieldCharacterManager(reader);
        setLoadStage("field cutscenes");
        fieldCutsceneManager = new FieldCutsceneManager(reader);
        setLoadStage("flags");
        flagManager = new FlagManager(reader);
        setLoadStage("partners");
        partnerManager = new PartnerManager(reader);
        // Last, because it is the slow part and sets its own stage per sprite sheet.
        spriteManager.LoadFromXml(reader);
        reader.EndElement();
    }

    /**
     * Runs the dependency checks, then writes the case XML to the existing folder, which must not
     * hold a SpriteSheets folder yet. The sprite manager comes last, because it packs the sprites
     * into sheets by the groups the other parts record while they save.
     */
    public void SaveToCaseFolder(String folderPath) throws CaseParseException, IOException, SlickException {
        this.filePath = folderPath;

        for (int i = 0; i < dependencyCheckList.size(); i++) {
            dependencyCheckList.get(i).Run();
        }

        CaseXmlWriter writer = new CaseXmlWriter(Files.newBufferedWriter(Paths.get(folderPath, CaseXmlFileName), StandardCharsets.UTF_8));
        writer.StartElement("Case");
        content.SaveToXml(writer);
        animationManager.SaveToXml(writer);
        audioManager.SaveToXml(writer);
        dialogCharacterManager.SaveToXml(writer);
        dialogCutsceneManager.SaveToXml(writer);
        evidenceManager.SaveToXml(writer);
        fieldCharacterManager.SaveToXml(writer);
        fieldCutsceneManager.SaveToXml(writer);
        flagManager.SaveToXml(writer);
        partnerManager.SaveToXml(writer);
        spriteManager.SaveToXml(writer);
        writer.EndElement();
        writer.Close();
    }

    public void AddEnableConversationDependencyCheck(final String conversationId, final Conversation.NotificationAction notificationAction) {
        dependencyCheckList.add(() -> notificationAction.setRawNotificationText("New conversation: " + GetConversation(conversationId).getName()));
    }

    public void AddEnableEvidenceDependencyCheck(final String evidenceId, final Conversation.NotificationAction notificationAction) {
        dependencyCheckList.add(() -> notificationAction.setRawNotificationText("Evidence added: " + GetEvidence(evidenceId).getName()));
    }

    public void AddUpdateEvidenceDependencyCheck(final String evidenceId, final String newEvidenceId, final Conversation.NotificationAction notificationAction) {
        dependencyCheckList.add(() -> {
            GetEvidence(evidenceId);
            notificationAction.setRawNotificationText("Evidence updated: " + GetEvidence(newEvidenceId).getName());
        });
    }

    public void AddSetPartnerDependencyCheck(final String partnerId, final Conversation.NotificationAction notificationAction) {
        dependencyCheckList.add(() -> {
            Partner partner = partnerManager.GetPartnerFromId(partnerId);
            if (partner == null) {
                throw new CaseParseException("Partner with ID '" + partnerId + "' does not exist.");
            }
            notificationAction.setRawNotificationText("New partner: " + partner.getName());
        });
    }

    public void AddUnlockConversationDependencyCheck(final String conversationId, final String newConversationId, final Conversation.NotificationAction notificationAction) {
        dependencyCheckList.add(() -> {
            GetConversation(newConversationId);
            notificationAction.setRawNotificationText("Conversation unlocked: " + GetConversation(conversationId).getName());
        });
    }

    public void AddBeginBranchOnConversationStateDependencyCheck(final String conversationId) {
        dependencyCheckList.add(() -> GetConversation(conversationId));
    }

    private Conversation GetConversation(String conversationId) throws CaseParseException {
        Conversation conversation = content.GetConversationFromId(conversationId);
        if (conversation == null) {
            throw new CaseParseException("Conversation with ID '" + conversationId + "' does not exist.");
        }
        return conversation;
    }

    private Evidence GetEvidence(String evidenceId) throws CaseParseException {
        Evidence evidence = evidenceManager.GetEvidenceFromId(evidenceId);
        if (evidence == null) {
            throw new CaseParseException("Evidence with ID '" + evidenceId + "' does not exist.");
        }
        return evidence;
    }
}
