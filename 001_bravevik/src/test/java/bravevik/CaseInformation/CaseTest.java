/*
 * Tests the Case singleton. One test saves a built-up case to a folder, packs the folder into an
 * archive and loads it back, checking content, sprites and flags. Other tests cover an empty
 * sprite group, color XML round trips, a save that fails on unknown evidence, and the evidence
 * manager's enabled, visible and combining rules. setUp resets the singleton before each test, so
 * content from one test does not reach the next.
 */
package bravevik.CaseInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

import bravevik.Animation;
import bravevik.Area;
import bravevik.CasePlay;
import bravevik.Conversation;
import bravevik.Evidence;
import bravevik.HiddenForegroundElement;
import bravevik.Location;
import bravevik.Partner;
import bravevik.Settings;
import bravevik.Vector2;
import bravevik.Collisions.HitBox;
import bravevik.FieldCharacters.FieldCharacter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.newdawn.slick.Color;
import org.newdawn.slick.geom.Rectangle;
import org.telrara.jvirtualstream.VirtualFileSystem;
import org.telrara.simplejar.JarBuilder;

public class CaseTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Case is one shared instance, so without this each test would see what earlier tests
        // added.
        Case.getInstance().Reset();
    }

    /**
     * Sprite files are read from data/ under the working folder, so the test puts them there. The
     * opaque sprites fill more than one 2048 pixels high sheet.
     */
    @Test
    public void savedCaseMadeIntoAnArchiveLoadsBackWhole() throws Exception {
        Case c = Case.getInstance();
        File dataFolder = new File("data");
        // mkdir is false when data/ already exists, and that folder is then left in place at the
        // end.
        boolean madeDataFolder = dataFolder.mkdir();
        File backgroundFile = new File(dataFolder, "CaseTestBackground.png");
        File evidenceFile = new File(dataFolder, "CaseTestEvidence.png");
        // Width and height pairs. Their heights are 2000, 10 and 100, which sum to 2110, above one
        // 2048-high sheet. Their opaque area is 4,096,000 + 10,000 + 90,000 = 4,196,000 pixels.
        int[][] opaqueSizes = { { 2048, 2000 }, { 1000, 10 }, { 900, 100 } };
        int opaqueArea = 0;
        try {
            // A new TYPE_INT_ARGB image is all zero, so every pixel is fully transparent and none
            // of them adds to the opaque count below.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB), "png", backgroundFile);
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB), "png", evidenceFile);
            c.getSpriteManager().AddTexture("Background", backgroundFile.getName());
            c.getSpriteManager().AddTexture("Knife", evidenceFile.getName());
            for (int i = 0; i < opaqueSizes.length; i++) {
                BufferedImage image = new BufferedImage(opaqueSizes[i][0], opaqueSizes[i][1], BufferedImage.TYPE_INT_ARGB);
                // Filling the whole image makes each of its pixels count as opaque, so its area is
                // added to opaqueArea.
                image.getGraphics().fillRect(0, 0, opaqueSizes[i][0], opaqueSizes[i][1]);
                File file = new File(dataFolder, "CaseTestOpaque" + i + ".png");
                ImageIO.write(image, "png", file);
                c.getSpriteManager().AddTexture("Opaque" + i, file.getName());
                // All image files are removed before the save, so the saved sheets must come from
                // what the sprite manager already holds and not from data/.
                file.delete();
                opaqueArea += opaqueSizes[i][0] * opaqueSizes[i][1];
            }
        } finally {
            backgroundFile.delete();
            evidenceFile.delete();
            if (madeDataFolder) {
                dataFolder.delete();
            }
        }

        Location location = new Location();
        location.setId("Home");
        location.setBackgroundTextureId("Background");
        location.setAreaHitBox(new HitBox());
        // The required partner "Friend" is read back at the hiddenForegroundElementList check
        // after loading.
        location.AddHiddenForegroundElement(new HiddenForegroundElement(new Vector2(5, 5), null, null, "Friend"));
        c.getContent().AddLocation("Home", location);
        // An entry overwritten with null is left out.
        c.getContent().AddEncounter("Gone", null);
        c.getContent().AddArea("Town", new Area());
        c.getContent().setInitialAreaId("Town");
        c.getContent().setInitialLocationId("Home");
        Animation sparkle = new Animation();
        sparkle.AddFrame(100, "Knife");
        c.getContent().setHiddenElementAnimation(sparkle);
        c.getAnimationManager().AddAnimation("Sparkle", sparkle);

        c.getEvidenceManager().AddEvidence("Knife", new Evidence("Knife", "Knife", "Kitchen knife", ""));
        c.getEvidenceManager().AddEvidence("Spoon", new Evidence("Knife", "Knife", "Spoon", "Blunt."));
        c.getEvidenceManager().AddEvidenceCombination("Spoon", "Knife", new Conversation());
        c.getPartnerManager().AddPartner(new Partner("Friend", "Good Friend"));
        c.getPartnerManager().SetCurrentPartner("Friend");
        c.getFlagManager().SetFlag("Started");

        Conversation conversation = new Conversation();
        conversation.setId("Talk");
        conversation.setName("Small talk & <tea>");
        conversation.EnableEvidence("Knife", true);
        c.getContent().AddConversation("Talk", conversation);

        // Five ids, all the same animation; the same array is passed for both arguments.
        String[] animationIds = new String[] { "Sparkle", "Sparkle", "Sparkle", "Sparkle", "Sparkle" };
        FieldCharacter player = new FieldCharacter("Player", animationIds, animationIds);
        player.setHitBox(new HitBox());
        player.setClickRect(new Rectangle(0, 0, 10, 20));
        c.getFieldCharacterManager().SetPlayerCharacter(player);

        File caseFolder = temporaryFolder.newFolder("case");
        c.SaveToCaseFolder(caseFolder.getPath());
        String xml = new String(Files.readAllBytes(new File(caseFolder, Case.CaseXmlFileName).toPath()), StandardCharsets.UTF_8);
        // The notification text is built from the evidence's third constructor argument, here
        // "Kitchen knife".
        assertTrue(xml.contains("<RawNotificationText>Evidence added: Kitchen knife</RawNotificationText>"));
        int opaque = 0;
        for (File sheet : new File(caseFolder, "SpriteSheets").listFiles()) {
            BufferedImage image = ImageIO.read(sheet);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    // The shift by 24 keeps the alpha byte of the ARGB pixel. The count matches
                    // opaqueArea only if each opaque sprite pixel lands on exactly one sheet and
                    // no other pixel is fully opaque.
                    opaque += image.getRGB(x, y) >>> 24 == 255 ? 1 : 0;
                }
            }
        }
        assertEquals(opaqueArea, opaque);

        String caseFilePath = new File(temporaryFolder.getRoot(), "case.mli").getPath();
        JarBuilder jarBuilder = new JarBuilder(caseFilePath);
        // Counts the process's open file descriptors; the equal count afterwards shows
        // addFolderFromDisk closed every file it opened.
        int openFiles = new File("/proc/self/fd").list().length;
        jarBuilder.addFolderFromDisk(caseFolder.getPath(), "", true);
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        jarBuilder.close();

        boolean useSharedContext = Settings.UseSharedContext;
        // The flag is restored in finally, so a failing load does not leave it changed for later
        // tests.
        Settings.UseSharedContext = false;
        try {
            c.LoadFromCaseFile(caseFilePath);
        } finally {
            Settings.UseSharedContext = useSharedContext;
        }

        assertEquals(caseFilePath, c.getFilePath());
        assertEquals("Home", c.getContent().getInitialLocationId());
        assertNotNull(c.getContent().GetLocationFromId("Home"));
        assertNotNull(c.getContent().GetAreaFromId("Town"));
        // The ampersand and angle brackets check that the name is escaped on writing and unescaped
        // on reading.
        assertEquals("Small talk & <tea>", c.getContent().GetConversationFromId("Talk").getName());
        assertEquals("Friend", ((ArrayList<HiddenForegroundElement>) CasePlay.Get(c.getContent().GetLocationFromId("Home"), "hiddenForegroundElementList")).get(0).getRequiredPartnerId());
        assertNotNull(c.getAnimationManager().GetAnimationFromId("Sparkle"));
        // The evidence ids come back in the order they were added.
        assertEquals(Arrays.asList("Knife", "Spoon"), c.getEvidenceManager().GetIds());
        assertEquals("Blunt.", c.getEvidenceManager().GetDescriptionForId("Spoon"));
        // An empty description comes back as "", not null.
        assertEquals("", c.getEvidenceManager().GetDescriptionForId("Knife"));
        // The combination was added as Spoon then Knife, so this lookup with the order reversed
        // shows that pair order does not matter.
        assertNotNull(c.getEvidenceManager().GetConversationForEvidenceCombination("Knife", "Spoon"));
        // 40 and 6 are the sizes of the PNGs written above (40 by 30 and 8 by 6), so the sprites
        // survive packing into sheets.
        assertEquals(40, (int) c.getSpriteManager().GetSpriteFromId("Background").getWidth());
        assertEquals(6, (int) c.getEvidenceManager().GetSmallSpriteForId("Knife").getHeight());
        assertEquals("Player", c.getFieldCharacterManager().GetPlayerCharacter().getId());
        assertEquals("Good Friend", c.getPartnerManager().GetPartnerFromId(c.getPartnerManager().GetCurrentPartnerId()).getName());
        assertTrue(c.getFlagManager().IsFlagSet("Started"));
        // A flag that was never set reads as false after loading.
        assertFalse(c.getFlagManager().IsFlagSet("Finished"));
        // The packed sheets are read back from the archive through VirtualFileSystem.
        assertNotNull(ImageIO.read(VirtualFileSystem.getInstance().getInputStream("SpriteSheets/LocationHome1.png")));
        assertNotNull(ImageIO.read(VirtualFileSystem.getInstance().getInputStream("SpriteSheets/CommonSprites1.png")));
    }

    @Test
    public void aSpriteGroupWithNoSpriteMakesNoSheet() throws Exception {
        HashMap<String, String> sheets = new HashMap<String, String>();
        // An empty group adds no entry to the map it is given.
        Case.getInstance().getSpriteManager().SaveTexturesInGroupName("Empty", new ArrayList<String>(), sheets);
        assertTrue(sheets.isEmpty());
    }

    @Test
    public void colorsReadBackAsWritten() throws Exception {
        StringWriter xml = new StringWriter();
        CaseXmlWriter writer = new CaseXmlWriter(new BufferedWriter(xml));
        writer.StartElement("Case");
        // All four components differ, so channels swapped on writing or reading would fail the
        // comparison.
        writer.WriteColorElement(new Color(128, 64, 255, 32));
        writer.EndElement();
        // Close flushes the BufferedWriter, so the StringWriter holds the whole document before it
        // is read.
        writer.Close();

        CaseXmlReader reader = new CaseXmlReader(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
        reader.StartElement("Case");
        Color color = reader.ReadColorElement();
        assertEquals(Arrays.asList(128, 64, 255, 32), Arrays.asList(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
    }

    @Test
    public void savingFailsWhenAnActionNamesMissingEvidence() throws Exception {
        Conversation conversation = new Conversation();
        conversation.EnableEvidence("Missing", true);
        // The save must throw CaseParseException with a message that names the missing id; fail()
        // catches a save that returns normally.
        try {
            Case.getInstance().SaveToCaseFolder(temporaryFolder.getRoot().getPath());
            fail();
        } catch (CaseParseException ex) {
            assertTrue(ex.getMessage().contains("Missing"));
        }
    }

    @Test
    public void evidenceIsShownEnabledAndUnhiddenAndCombinesOnlyAsAPair() {
        EvidenceManager evidenceManager = Case.getInstance().getEvidenceManager();
        evidenceManager.AddEvidence("Knife", new Evidence("s", "l", "Knife", "Sharp."));
        evidenceManager.AddEvidence("Spoon", new Evidence("s", "l", "Spoon", "Blunt."));
        evidenceManager.AddEvidence("Fork", new Evidence("s", "l", "Fork", "Pointed."));
        Conversation combination = new Conversation();
        evidenceManager.AddEvidenceCombination("Knife", "Spoon", combination);

        // Added evidence starts disabled, so none counts yet.
        assertFalse(evidenceManager.getHasEvidence());
        evidenceManager.EnableEvidenceWithId("Knife");
        assertTrue(evidenceManager.getHasEvidence());
        // A single enabled item cannot combine; a second one makes a pair.
        assertFalse(evidenceManager.getCanCombineEvidence());
        evidenceManager.EnableEvidenceWithId("Spoon");
        assertTrue(evidenceManager.getCanCombineEvidence());

        evidenceManager.GetEvidenceFromId("Spoon").setIsHidden(true);
        // Hiding changes visibility only; the evidence stays enabled.
        assertTrue(evidenceManager.IsEvidenceWithIdEnabled("Spoon"));
        assertFalse(evidenceManager.IsEvidenceWithIdVisible("Spoon"));
        // With Spoon hidden, only Knife is visible, and one visible item cannot combine.
        assertFalse(evidenceManager.getCanCombineEvidence());

        assertSame(combination, evidenceManager.GetConversationForEvidenceCombination("Spoon", "Knife"));
        // Knife and Fork were never registered as a pair, so no conversation is found.
        assertNull(evidenceManager.GetConversationForEvidenceCombination("Knife", "Fork"));

        evidenceManager.DisableEvidenceWithId("Knife");
        // Spoon is still enabled but hidden, so with Knife disabled no visible evidence is left.
        assertFalse(evidenceManager.getHasEvidence());
    }
}
