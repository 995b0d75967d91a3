package bravevik.CaseInformation;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import bravevik.PersistentThreads.RenderThread;
import bravevik.Settings;
import bravevik.Sprite;

import org.telrara.jvirtualstream.VirtualFileSystem;
import org.lwjgl.LWJGLException;
import org.newdawn.slick.BigImage;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.geom.Rectangle;
import org.newdawn.slick.opengl.PNGImageData;

/**
 * Loads/saves sprites. A sprite is the combination of an Image and the
 * rectangle that makes up that image. It is what is actually drawn by the
 * drawing methods.
 */
public class SpriteManager {

    // <editor-fold defaultstate="collapsed" desc=" Fields ">
    /**
     * When this class saves, it will combine all the textures of each group onto a single
     * large image, splitting up the sprite as needed.
     */
    private Stack<String> spriteGroupNameStack;

    private HashMap<String, ArrayList<String>> spriteIdListByGroupNameHashMap;

    /**
     * Indexes all the Sprite items in the SpriteManager with their id.
     */
    private HashMap<String, Sprite> spriteByIdHashMap;

    /**
     * Indexes all the OpenGl textures in the SpriteManager with their id.
     * Please use synchronisation logic when accessing this Hashmap, as it is
     * accessed from both the OpenGl rendering thread and the Case loading
     * thread.
     */
    private HashMap<String, Image> textureByIdHashMap;

    /**
     * To re-use the same texture if it is re-added with the same file path, this hashmap will hold
     * a mapping of all textures that were added with a file path.
     */
    private HashMap<String, String> textureIdByFilePathHashMap;

    /**
     * Used for synchronised access to the texturesById hashmap.
     */
    private final Object textureByIdHashMapSyncObject;
    // </editor-fold>

    /**
     * Creates a new instance of SpriteManager
     */
    public SpriteManager() {
        this.textureByIdHashMapSyncObject = new Object();
        this.spriteGroupNameStack = new Stack<String>();
        this.spriteIdListByGroupNameHashMap = new HashMap<String, ArrayList<String>>();
        this.spriteByIdHashMap = new HashMap<String, Sprite>();
        this.textureByIdHashMap = new HashMap<String, Image>();
        this.textureIdByFilePathHashMap = new HashMap<String, String>();
    }

    // <editor-fold defaultstate="collapsed" desc=" Public Methods ">
    /**
     * Loads a texture with the given id from the file path.
     *
     * @param id The id to save the texture as.
     * @param filePath The file path of the texture.
     */
    public void AddTexture(String id, String filePath) throws SlickException, IOException, CaseParseException {
        Sprite sprite = null;
        String existingTextureId = null;

        // Only the first id loaded from a path is recorded for it, so every later id given the
        // same path becomes an alias of that first Sprite.
        if (this.textureIdByFilePathHashMap.containsKey(filePath)) {
            // Re-uses the existing sprite for this file path instead of creating a new one
            existingTextureId = this.textureIdByFilePathHashMap.get(filePath);
            // The alias holds the same Sprite instance, not a copy, so the sheet rectangle set on
            // it at save time applies to every id that shares this file.
            sprite = this.GetSpriteFromId(existingTextureId);
            this.spriteByIdHashMap.put(id, sprite);
            
            return;
        }
        
        // Load the new Sprite from file
        try {
            // Paths are relative to the "data/" folder. A read failure is rethrown as a
            // CaseParseException that names the file.
            spriteByIdHashMap.put(id, new Sprite(ImageIO.read(new File("data/" + filePath))));
        } catch(IOException e) {
            throw new CaseParseException("Image file data/" + filePath + " does not exist.", e);
        }
        
        this.textureIdByFilePathHashMap.put(filePath, id);
    }

    /**
     * Loads a texture with the given id.
     *
     * @param id The id to save the texture as.
     * @param texture The OpenGl texture object.
     */
    public void AddTexture(String id, Image texture) {
        // Locks the same object as GetTextureFromId, because the render thread reads this map
        // while the loading thread fills it.
        synchronized (textureByIdHashMapSyncObject) {
            textureByIdHashMap.put(id, texture);
        }
    }

    public Sprite GetSpriteFromId(String id) {
        return this.spriteByIdHashMap.get(id);
    }

    public Image GetTextureFromId(String id) {
        synchronized (textureByIdHashMapSyncObject) {
            return this.textureByIdHashMap.get(id);
        }
    }

    /**
     * Returns the first id loaded from this path, or null if no texture was ever added from it.
     */
    public String GetTextureIdFromFilePath(String filePath) {
        return this.textureIdByFilePathHashMap.get(filePath);
    }

    /**
     * Starts a group of textures. After calling this method new calls to SaveSpriteIdToCurrentGroup will
     * save the texture id to the list belonging to that group.
     */
    public void StartGroup(String groupName) {
        this.spriteGroupNameStack.push(groupName);
    }

    /**
     * Saves a texture to the current group.
     */
    public void SaveSpriteIdToCurrentGroup(String spriteId) {
        // Ids saved while no group is open are not lost. SaveTextures puts every ungrouped id on
        // the "CommonSprites" sheets.
        if (this.spriteGroupNameStack.empty()) {
            // No group is active, so the texture is not saved to any group
            return;
        }

        // Find the group to save the texture to
        ArrayList<String> spriteIdList = null;
        // Only the innermost open group receives the id. Outer groups on the stack do not get it.
        String currentGroupName = this.spriteGroupNameStack.peek();
        if (this.spriteIdListByGroupNameHashMap.containsKey(currentGroupName)) {
            // Group exists, get it
            spriteIdList = this.spriteIdListByGroupNameHashMap.get(currentGroupName);
        } else {
            // Group does not exist, create it
            spriteIdList = new ArrayList<String>();
            spriteIdListByGroupNameHashMap.put(currentGroupName, spriteIdList);
        }

        // Add the texture
        spriteIdList.add(spriteId);
    }

    public void EndGroup() {
        // StartGroup and EndGroup must be balanced, since popping an empty Stack throws
        // EmptyStackException.
        this.spriteGroupNameStack.pop();
    }

    /**
     * Saves all the currently used textures to new spritesheets, according to the grouping of the
     * textures.
     *
     * @return A hashmap which matches the spritesheet ids to the file paths.
     */
    public HashMap<String, String> SaveTextures() throws SlickException, IOException {
        HashMap<String, String> spriteSheetIdToFilePathHashMap = new HashMap<String, String>();

        // fullIdList contains a list of all textures that are not saved to any
        // group, they will be saved to "CommonSprites" at the end.
        ArrayList<String> fullIdList = new ArrayList<String>(Arrays.asList(
                this.spriteByIdHashMap.keySet().toArray(new String[0])));

        // Save all grouped textures to their respective spritesheets
        String[] textureGroupNames = this.spriteIdListByGroupNameHashMap.keySet().toArray(new String[0]);
        // createDirectory fails if "SpriteSheets" already exists, so saving expects a case folder
        // that has no sheets yet.
        Files.createDirectory(Paths.get(Case.getInstance().getFilePath(), "SpriteSheets"));
        // Groups are visited in HashMap order. Each group's sheets are numbered from 1 under its
        // own name, e.g. "Intro1", "Intro2".
        for (int i = 0; i < textureGroupNames.length; i++) {
            String groupName = textureGroupNames[i];
            ArrayList<String> textureIdList = this.spriteIdListByGroupNameHashMap.get(groupName);

            // Save these textures
            SaveTexturesInGroupName(groupName, textureIdList, spriteSheetIdToFilePathHashMap);

            // Remove these textures
            fullIdList.removeAll(textureIdList);
        }

        // Save ungrouped textures
        SaveTexturesInGroupName("CommonSprites", fullIdList, spriteSheetIdToFilePathHashMap);

        return spriteSheetIdToFilePathHashMap;
    }

    /**
     * Merges all used textures to as few textures as possible. Then saves these textures as
     * spritesheets.
     */
    public void SaveTexturesInGroupName(String groupName,
            List<String> textureIdList,
            HashMap<String, String> spriteSheetIdToFilePathHashMap) throws IOException {

        int maxWidth = -1;
        int curWidth = 0;
        int maxHeight = -1;
        int curHeight = 0;

        // Packed sheets are capped at 2048x2048. The scratch canvas is always that size and is
        // cropped to the area in use when the sheet is closed.
        int maxAllowedWidth = 2048;
        int maxAllowedHeight = 2048;

        int x, y;

        ArrayList<SpriteIdPair> orderedSpriteList = new ArrayList<SpriteIdPair>();
        Sprite sprite;
        for (int i = 0; i < textureIdList.size(); i++) {
            orderedSpriteList.add(new SpriteIdPair(textureIdList.get(i), this.spriteByIdHashMap.get(textureIdList.get(i))));
        }
        // Widest sprites come first, so each row starts with its widest member. This is a simple
        // shelf packing that fills rows left to right.
        Collections.sort(orderedSpriteList);

        ArrayList<BufferedImage> textureList = new ArrayList<BufferedImage>();
        String spriteSheetTextureIdBase = groupName;
        int spriteSheetNextNumber = 1;

        BufferedImage realResult, result = new BufferedImage(
                2048,
                2048,
                BufferedImage.TYPE_4BYTE_ABGR);
        Graphics realResultGraphics, g = result.getGraphics();

        // Invariant: every textureList.add is paired with exactly one spriteSheetNextNumber++.
        // That keeps the id given to sprites equal to base + (index + 1), which is the name the
        // files are written under below.
        String spriteSheetTextureId = spriteSheetTextureIdBase + spriteSheetNextNumber;
        spriteSheetNextNumber++;
        x = 0;
        y = 0;
        for (int i = 0; i < orderedSpriteList.size(); i++) {
            sprite = orderedSpriteList.get(i).Sprite;

            // A sprite wider or taller than 2048 gets a sheet of its own at its exact size.
            if (sprite.getWidth() > maxAllowedWidth || sprite.getHeight() > maxAllowedHeight) {
                // This sprite is too big for a single spritesheet, save spritesheet

                if (maxWidth > 0 && curHeight > 0) {
                    // The sheet in progress is flushed first, so the oversized sprite takes the
                    // next number after it.
                    realResult = new BufferedImage(maxWidth, curHeight, BufferedImage.TYPE_4BYTE_ABGR);
                    realResultGraphics = realResult.getGraphics();
                    realResultGraphics.drawImage(result, 0, 0, null);

                    textureList.add(realResult);
                    result = new BufferedImage(
                            2048,
                            2048,
                            BufferedImage.TYPE_4BYTE_ABGR);
                    g = result.getGraphics();

                    spriteSheetTextureId = spriteSheetTextureIdBase + spriteSheetNextNumber;
                    spriteSheetNextNumber++;
                    curWidth = 0;
                    curHeight = 0;
                    maxHeight = -1;
                    maxWidth = -1;
                }

                // This sprite is just too big, save it to its own individual file
                sprite.LoadSpriteSheet(spriteSheetTextureId, new Rectangle(0, 0, sprite.getWidth(), sprite.getHeight()));

                // The oversized sprite fills its whole sheet, and its rectangle starts at 0,0.
                realResult = new BufferedImage((int) sprite.getWidth(),
                        (int) sprite.getHeight(),
                        BufferedImage.TYPE_4BYTE_ABGR);
                realResultGraphics = realResult.getGraphics();
                realResultGraphics.drawImage(sprite.getBufferedImage(), 0, 0, null);

                textureList.add(realResult);

                result = new BufferedImage(
                        2048,
                        2048,
                        BufferedImage.TYPE_4BYTE_ABGR);
                g = result.getGraphics();

                spriteSheetTextureId = spriteSheetTextureIdBase + spriteSheetNextNumber;
                spriteSheetNextNumber++;
            } else {
                // This sprite does not need its own file, check if it still fits on the current spritehseet

                // A sprite that would reach below the sheet also breaks the line, and then the
                // sheet, since the new row starts lower still.
                if (x + sprite.getWidth() > maxAllowedWidth || y + sprite.getHeight() > maxAllowedHeight) {
                    // This sprite does not fit in the current spritesheet, break the line
                    x = 0;
                    // A new row starts below the tallest sprite of the finished row. With row
                    // heights 300 and 250, y moves from 0 to 300.
                    y += maxHeight;
                    curHeight += maxHeight;
                    if (curWidth > maxWidth) {
                        maxWidth = curWidth;
                    }
                    curWidth = 0;
                    maxHeight = -1;

                    // If the new row would pass 2048 in height, the sheet is closed. It is cropped
                    // to the widest finished row by the sum of the row heights, e.g. 2000x1200 for
                    // rows 300 and 900 tall.
                    if (y + sprite.getHeight() > maxAllowedHeight) {
                        // This sprite does not fit in the current spritesheet, save the spritesheet and start a new one

                        y = 0;
                        realResult = new BufferedImage(maxWidth, curHeight, BufferedImage.TYPE_4BYTE_ABGR);
                        realResultGraphics = realResult.getGraphics();
                        realResultGraphics.drawImage(result, 0, 0, null);

                        textureList.add(realResult);

                        result = new BufferedImage(
                                2048,
                                2048,
                                BufferedImage.TYPE_4BYTE_ABGR);
                        g = result.getGraphics();

                        spriteSheetTextureId = spriteSheetTextureIdBase + spriteSheetNextNumber;
                        spriteSheetNextNumber++;
                        maxWidth = -1;
                        curHeight = 0;
                    }
                }

                // maxHeight starts at -1, so the first sprite placed in a row always sets it.
                if (sprite.getHeight() > maxHeight) {
                    maxHeight = (int)sprite.getHeight();
                }
                curWidth += sprite.getWidth();

                // Add the sprite to the spritesheet
                g.drawImage(sprite.getBufferedImage(), x, y, null);

                // Load the texture info so it can later be saved in the xml
                sprite.LoadSpriteSheet(spriteSheetTextureId, new Rectangle(x, y, sprite.getWidth(), sprite.getHeight()));

                // Sprites in a row touch, with no padding between them.
                x += sprite.getWidth();
            }
        }

        // The last row is still open here, so its width and height are folded in before the final
        // sheet is cropped and added. A sheet with no sprite in it (maxHeight still -1) is not added.
        if (maxHeight > 0) {
            if (curWidth > maxWidth) {
                maxWidth = curWidth;
            }
            curHeight += maxHeight;
            realResult = new BufferedImage(maxWidth, curHeight, BufferedImage.TYPE_4BYTE_ABGR);
            realResultGraphics = realResult.getGraphics();
            realResultGraphics.drawImage(result, 0, 0, null);

            textureList.add(realResult);
        }

        // Save the textures to files
        BufferedImage texture;
        String textureId, filePath, relativeFilePath;
        for (int i = 0; i < textureList.size(); i++) {
            texture = textureList.get(i);
            // Names come from the list index, matching the ids assigned while packing: index 0
            // becomes "<group>1".
            textureId = spriteSheetTextureIdBase + (i + 1);
            // The regex "\\\\" matches a single backslash, so the stored relative path always uses
            // '/' whatever the platform separator is.
            relativeFilePath = Paths.get("SpriteSheets", textureId + ".png").toString().replaceAll("\\\\", "/");
            filePath = Case.getInstance().getFilePath() + "/" + relativeFilePath;

            ImageIO.write(texture, "png", new File(filePath));

            spriteSheetIdToFilePathHashMap.put(textureId, relativeFilePath);
        }
    }

    /**
     * Saves all textures to spritesheets and then writes the sprites and the
     * spritesheet locations to xml.
     */
    void SaveToXml(CaseXmlWriter writer) throws IOException, SlickException {
        // First, parse all textures and spritesheets
        HashMap<String, String> spriteSheetIdToFilePathHashMap = SaveTextures();

        // Write to the Xml
        writer.StartElement("SpriteManager");

        writer.StartElement("SpriteByIdHashMap");
        String[] ids = this.spriteByIdHashMap.keySet().toArray(new String[0]);
        String id;
        for (int i = 0; i < ids.length; i++) {
            writer.StartElement("Entry");
            id = ids[i];
            writer.WriteTextElement("Id", id);
            System.out.println("Now saving sprite with ID '"+id+"'.");
            this.spriteByIdHashMap.get(id).SaveToXml(writer);
            writer.EndElement();
        }
        writer.EndElement();

        // Despite its name, this is the number of spritesheets, not sprites. LoadFromXml uses it
        // as the total for its progress message.
        writer.WriteIntElement("SpriteCount", spriteSheetIdToFilePathHashMap.size());

        writer.StartElement("SpriteSheetIdToFilePathHashMap");
        String[] spriteSheetIds = spriteSheetIdToFilePathHashMap.keySet().toArray(new String[0]);
        String spriteSheetId;
        for (int i = 0; i < spriteSheetIds.length; i++) {
            writer.StartElement("Entry");
            spriteSheetId = spriteSheetIds[i];
            writer.WriteTextElement("SpriteSheetId", spriteSheetId);
            writer.WriteTextElement("FilePath", spriteSheetIdToFilePathHashMap.get(spriteSheetId));
            writer.EndElement();
        }
        writer.EndElement();

        writer.EndElement();
    }

    /**
     * Loads the textures from file and loads them to OpenGl. Then it loads the Sprites into the
     * sprites hashmap.
     */
    public void LoadFromXml(CaseXmlReader reader) throws SlickException, IOException {
        try {
            // Only the sprite and texture maps are replaced. The file-path index and the group
            // data keep their contents.
            this.spriteByIdHashMap = new HashMap<String, Sprite>();
            this.textureByIdHashMap = new HashMap<String, Image>();

            reader.StartElement("SpriteManager");

            reader.StartElement("SpriteByIdHashMap");
            String id;
            Sprite sprite;
            reader.StartList("Entry");
            while (reader.MoveToNextListItem()) {
                id = reader.ReadTextElement("Id");
                sprite = new Sprite(reader);
                this.spriteByIdHashMap.put(id, sprite);
            }
            reader.EndElement();

            int totalSpriteCount = reader.ReadIntElement("SpriteCount");
            int currentSpriteCount = 0;
            Case.getInstance().setLoadStage(
                    "sprite sheets (" + currentSpriteCount + " of " + totalSpriteCount + ")");

            reader.StartElement("SpriteSheetIdToFilePathHashMap");
            String spriteSheetId, filePath;
            reader.StartList("Entry");
            // The shared GL context is made current on this loading thread before any texture is
            // created and is released after the loop. A LWJGLException from either call is only
            // logged.
            if (Settings.UseSharedContext)
                RenderThread.getSharedContext().makeCurrent();
            while (reader.MoveToNextListItem()) {
                spriteSheetId = reader.ReadTextElement("SpriteSheetId");
                filePath = reader.ReadTextElement("FilePath");

                // Load the file to a texture
                if (Settings.UseSharedContext) {
                    PNGImageData imageData = new PNGImageData();
                    InputStream imageStream = VirtualFileSystem.getInstance().getInputStream(filePath);
                    ByteBuffer byteBuffer = imageData.loadImage(imageStream);
                    imageStream.close();
                    // BigImage may split the sheet into several tiles. The whole BigImage is
                    // registered under the sheet id.
                    BigImage bigImage = new BigImage(imageData, byteBuffer, Image.FILTER_LINEAR);
                    AddTexture(spriteSheetId, bigImage);
                    // On non-Mac systems each tile is also handed to the render thread.
                    // FinalizeImagesToLoad then runs once, after all entries.
                    if (!Settings.isMac) {
                        for (int y = 0; y < bigImage.getVerticalImageCount(); y++) {
                            for (int x = 0; x < bigImage.getHorizontalImageCount(); x++) {
                                RenderThread.getInstance().LoadImage(bigImage.getTile(x, y));
                            }
                        }
                    }
                    // Pauses 10 ms and requests a collection after each sheet. An interrupt is
                    // only logged, and loading continues.
                    try {
                        // Sleep for ten milliseconds
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(SpriteManager.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    System.gc();

                    // The progress count advances only on the shared-context path.
                    currentSpriteCount++;
                    Case.getInstance().setLoadStage(
                            "sprite sheets (" + currentSpriteCount + " of " + totalSpriteCount + ")");
                } else {
                    // Without a shared context, the render thread loads the sheet by id and path
                    // itself.
                    RenderThread.getInstance().LoadImage(spriteSheetId, filePath);
                }
            }
            if (!Settings.isMac)
                RenderThread.getInstance().FinalizeImagesToLoad();
            if (Settings.UseSharedContext)
                RenderThread.getSharedContext().releaseContext();
            reader.EndElement();

            reader.EndElement();
        } catch (LWJGLException ex) {
            Logger.getLogger(SpriteManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    // </editor-fold>

    /**
     * Stores an id and a Sprite together, so it is easier to keep them
     * together.
     */
    private class SpriteIdPair implements Comparable<SpriteIdPair> {

        public String Id;
        public Sprite Sprite;

        public SpriteIdPair(String id, Sprite sprite) {
            Id = id;
            Sprite = sprite;
        }

        /**
         * Orders by width descending, with ties broken by height descending. For example, 100x50,
         * 100x80 and 200x10 sort as 200x10, 100x80, 100x50.
         */
        public int compareTo(SpriteIdPair spriteIdPair) {
            if (Sprite.getWidth() != spriteIdPair.Sprite.getWidth()) {
                return (int)(spriteIdPair.Sprite.getWidth() - Sprite.getWidth());
            } else {
                return (int)(spriteIdPair.Sprite.getHeight() - Sprite.getHeight());
            }
        }
    }
}
